/*
 * Loads window layouts from INI text into named controls and links those controls into a parent
 * tree for drawing and hit testing. read turns each section into a Control keyed by scope plus
 * section name, with lowercase property keys. bind then assigns a kind and a parent and computes
 * the position, so parents must be bound before their children. bindInventory applies this to the
 * inventory and status windows and then places a few buttons at fixed spacing. Colours come from
 * "r,g,b" strings through rgb.
 */
package net.evnelix.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class PcUi {
    enum Kind { WINDOW, IMAGE, TEXT, BUTTON, GRID }

    /**
     * Style values such as font, colours and alignment are parsed once in the constructor;
     * position, kind, parent and state flags stay mutable so bind and the windows can change them.
     */
    static final class Control {
        final String name, text;
        final Map<String, String> properties;
        float x, y, w, h;
        int frame = -1;
        Kind kind = Kind.WINDOW; Control parent;
        boolean visible = true, enabled, pressed, checked;
        final int font, halign, valign, color, borderColor;
        final boolean multiline, dummy, transparentHit;

        Control(String name, Map<String, String> p) {
            this.name = name; this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(p));
            x = number("Left", 0); y = number("Top", 0); w = number("Width", 0); h = number("Height", 0);
            // Font size is held between 1 and 96; a missing or non-numeric value gives 12.
            font = Math.max(1, Math.min(96, number("Font", 12)));
            halign = number("HAlign", 0); valign = number("VAlign", 0);
            color = rgb(value("Color", "255,255,255"), 0xffffffff);
            borderColor = rgb(value("BorderColor", "0,0,0"), 0xff000000);
            multiline = number("MultiLine", 0) != 0; dummy = number("DummyWnd", 0) != 0;
            transparentHit = number("Trans", 0) != 0; enabled = number("Disable", 0) == 0;
            text = value("Text", "");
        }
        /**
         * Lookups lowercase the key to match how read stores keys, so "Left" finds an entry
         * written as "LEFT=".
         */
        String value(String key, String fallback) { return properties.getOrDefault(key.toLowerCase(Locale.ROOT), fallback); }
        /**
         * Missing, blank or non-numeric values return the fallback.
         */
        int number(String key, int fallback) { try { return Integer.parseInt(value(key, "").trim()); } catch (NumberFormatException e) { return fallback; } }
        /**
         * Buttons use the forced frame when it is set, otherwise Down (default 1) when pressed or
         * checked and Up (default 0) when not; other kinds use Frame. A disabled button switches
         * to DisableFrame when that value is 0 or more.
         */
        int imageFrame() { int i = kind == Kind.BUTTON ? (frame >= 0 ? frame : pressed || checked ? number("Down", 1) : number("Up", 0)) : number("Frame", 0);
            return kind == Kind.BUTTON && !active() && number("DisableFrame", -1) >= 0 ? number("DisableFrame", -1) : i; }
        /**
         * Falls back to MobileFrame0 when the chosen frame has no entry. Parsing as long and then
         * truncating lets unsigned 32-bit values fit in an int, and a non-number gives 0.
         */
        int image() { try { return (int)Long.parseLong(value("MobileFrame" + imageFrame(), value("MobileFrame0", "0"))); } catch (NumberFormatException e) { return 0; } }
        /**
         * A control is shown, or active, only if every ancestor is too.
         */
        boolean shown() { return visible && (parent == null || parent.shown()); }
        boolean active() { return enabled && (parent == null || parent.active()); }
        /**
         * Hits use a half-open box, so a point on the right or bottom edge misses; dummy controls
         * never take touches.
         */
        boolean contains(float px, float py) { return shown() && active() && !dummy && px >= x && py >= y && px < x + w && py < y + h; }
    }

    /**
     * Needs exactly three comma-separated parts, each 0 to 255, or it returns the fallback; for
     * example "255,246,108" gives 0xfffff66c. OR-ing the parts yields a negative number if any
     * part is negative.
     */
    static int rgb(String text, int fallback) {
        String[] parts = text.split(",");
        if (parts.length != 3) return fallback;
        try {
            int r = Integer.parseInt(parts[0].trim());
            int g = Integer.parseInt(parts[1].trim());
            int b = Integer.parseInt(parts[2].trim());
            if ((r | g | b) < 0 || r > 255 || g > 255 || b > 255) return fallback;
            return 0xff000000 | r << 16 | g << 8 | b;
        } catch (NumberFormatException e) { return fallback; }
    }

    static Map<String, Control> read(Reader input, String scope) throws IOException {
        BufferedReader reader = new BufferedReader(input);
        Map<String, Map<String, String>> sections = new LinkedHashMap<>();
        Map<String, String> current = null;
        String line; int read = 0;
        while ((line = reader.readLine()) != null) {
            // Caps the total line characters at 1 MiB, not counting line breaks.
            read += line.length(); if (read > 1_048_576) throw new IOException("INI too large");
            line = line.replace("\uFEFF", "").trim();
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) continue;
            // Repeated section names merge into one map, and a later duplicate key overwrites the
            // earlier value.
            if (line.startsWith("[") && line.endsWith("]")) {
                current = sections.computeIfAbsent(line.substring(1, line.length() - 1).trim(), key -> new LinkedHashMap<>());
            } else {
                int eq = line.indexOf('=');
                // Keys are lowercased for Control lookups; lines before the first section, and
                // lines with no key before '=', are dropped.
                if (current != null && eq > 0) current.put(line.substring(0, eq).trim().toLowerCase(Locale.ROOT), line.substring(eq + 1).trim());
            }
        }
        // Each map key and control name carries the scope prefix, so callers look controls up with
        // that prefix.
        Map<String, Control> controls = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> entry : sections.entrySet())
            controls.put(scope + entry.getKey(), new Control(scope + entry.getKey(), entry.getValue()));
        return controls;
    }

    static void bind(Map<String, Control> controls, String id, Kind kind, String parent) {
        // An absent control is skipped silently, but a named parent that is absent throws, as does
        // a loop in the parent chain.
        Control c = controls.get(id); if (c == null) return;
        c.kind = kind; c.parent = parent == null ? null : controls.get(parent);
        if (parent != null && c.parent == null) throw new IllegalArgumentException("Missing parent: " + parent);
        Set<Control> seen = new HashSet<>(); for (Control p = c; p != null; p = p.parent) if (!seen.add(p)) throw new IllegalArgumentException("INI control cycle");
        // Position is recomputed from Left/Top on every call, so binding the same control again
        // replaces offsets rather than adding to them. Example: a parent at (10,20) that sits
        // under a root, plus a child with Left=5 and Top=3, puts the child at (15,23); children of
        // a root keep their own Left/Top.
        c.x = c.number("Left", 0); c.y = c.number("Top", 0);
        // Below the top level, positions are relative to the parent.
        if (c.parent != null && c.parent.parent != null) { c.x += c.parent.x; c.y += c.parent.y; }
    }

    static void bindInventory(Map<String, Control> c) {
        // Roots are bound first, then every other control as a plain window under its root, so the
        // typed binds that follow override kind and parent. Because each bind resets position, the
        // layout adjustments further down must run last.
        bind(c, "Main", Kind.IMAGE, null); bind(c, "Status.Main", Kind.IMAGE, null);
        for (String id : new ArrayList<>(c.keySet())) if (!id.equals("Main") && !id.equals("Status.Main"))
            bind(c, id, Kind.WINDOW, id.startsWith("Status.") ? "Status.Main" : "Main");
        for (String id : new String[]{"Title","Money","Gold","Status.Title","Status.Name","Status.Level","Status.Life","Status.Mana","Status.XungHieu","Status.Prestige","Status.FuYuan","Status.PKValue","Status.WorldRank","Status.TransLifeText"})
            bind(c, id, Kind.TEXT, id.startsWith("Status.") ? "Status.Main" : "Main");
        bind(c, "ItemBox", Kind.GRID, "Main");
        for (String id : new String[]{"CloseBtn","GetMoneyBtn","OpenBoxBtn","OpenShopBtn","RuongVoHan","HuyVatPham","XepDoBtn","MakeAdvBtn","MakeStallBtn","MarkPriceBtn","TipBtn"})
            bind(c, id, Kind.BUTTON, "Main");
        // Page containers are bound before the texts and buttons inside them, so their absolute
        // position is ready to be added.
        bind(c, "Status.PageBaseInfo", Kind.IMAGE, "Status.Main"); bind(c, "Status.Page", Kind.IMAGE, "Status.Main");
        for (String id : new String[]{"FactionIcon","TransLife"}) bind(c, "Status." + id, Kind.IMAGE, "Status.Main");
        for (String id : new String[]{"Button_PageBaseInfo","Button_PageOffence","Button_PageDefnce","Button_PageHideProp","Button_PagePoint","Close","LockInOutEquip","Utils_Button","ChienMa_Button","KinhMach_Button","DongHanh_Button","CheTao_Button","BtnLock","BtnBind","BtnUnBind","MaskFeature"})
            bind(c, "Status." + id, Kind.BUTTON, "Status.Main");
        Control parentButton = c.get("Status.ChienMa_Button"), settingButton = c.get("Status.Setting_Button");
        // Places KinhMach, DongHanh and CheTao in a row to the right of ChienMa_Button, spaced by
        // Setting_Button's PADDING_LEFT or by 40; with 40 they sit 40, 80 and 120 to the right.
        if (parentButton != null) { int pad = settingButton != null ? settingButton.number("PADDING_LEFT", 40) : 40;
            for (int i = 0; i < 3; i++) { Control button = c.get("Status." + new String[]{"KinhMach_Button","DongHanh_Button","CheTao_Button"}[i]);
                if (button != null) { button.x = parentButton.x + (i + 1) * pad; button.y = parentButton.y; } } }
        String[] tabs = {"Button_PageBaseInfo","Button_PageOffence","Button_PageDefnce","Button_PageHideProp","Button_PagePoint"};
        // Tabs after the first sit 40 apart on the first tab's row, overriding their INI
        // positions; none of them moves if the first tab is absent.
        Control firstTab = c.get("Status." + tabs[0]); for (int i = 1; i < tabs.length; i++) { Control tab = c.get("Status." + tabs[i]);
            if (tab != null && firstTab != null) { tab.x = firstTab.x + i * 40; tab.y = firstTab.y; } }
        for (String id : new String[]{"Exp","RemainPoint","Strength","Dexterity","Vitality","Energy","Damage","Damage2","TextDamage","TextDamage2","Attack","Defense","MoveSpeed","AttackSpeed","ResistPhy","ResistCold","ResistLighting","ResistFire","ResistPoison","ResistPhyPlus","ResistColdPlus","ResistLightingPlus","ResistFirePlus","ResistPoisonPlus"})
            bind(c, "Status." + id, Kind.TEXT, "Status.PageBaseInfo");
        for (String id : new String[]{"AddStrength","AddDexterity","AddVitality","AddEnergy","ResitTipBtn"})
            bind(c, "Status." + id, Kind.BUTTON, "Status.PageBaseInfo");
    }
}
