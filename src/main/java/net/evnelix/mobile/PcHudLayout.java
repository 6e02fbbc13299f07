/*
 * Lays out a PC-style HUD as a map of named controls, each name being "Group.Name" and carrying a
 * parent name. bind must run first and registers every control that later lookups need: the player
 * panel, header meters, twelve item slots and toolbar buttons read from Tools.Main. place then
 * turns each control's Left/Top offsets into absolute x/y, drops bottom-anchored controls to the
 * screen bottom and stacks right-side buttons so they clear the quick slots. placeMobilePlayerBar
 * rearranges the bottom bar afterwards. fraction, experience and fullExperience turn experience
 * values and a tab-separated level table into a fill ratio.
 */
package net.evnelix.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class PcHudLayout
{
    /**
     * Each name becomes a BUTTON under Player.Main.
     */
    static final String[] PLAYER_BUTTONS = {
            "Face", "SendBtn", "Market", "MarketOnline", "AutoPlay", "HoatDong",
            "CanLagTauClone", "TapTrungClone", "MsgPing", "TrieuTapDongHanh",
            "UnlockBtn", "Icoin", "Options", "Friend", "ToolsMiniBar"
    };

    /**
     * Each meter gets a WINDOW under Header.Main plus "_Image" and "_Text" children.
     */
    static final String[] METERS = { "Stamina", "Life", "Mana", "Exp", "Level", "WorldSort" };

    static void bind(Map<String, PcUi.Control> ui)
    {
        PcUi.bind(ui, "Player.Main", PcUi.Kind.IMAGE, null);
        PcUi.bind(ui, "Header.Main", PcUi.Kind.IMAGE, null);
        PcUi.bind(ui, "Tools.Main", PcUi.Kind.WINDOW, null);
        for (String name : PLAYER_BUTTONS)
        {
            PcUi.bind(ui, "Player." + name, PcUi.Kind.BUTTON, "Player.Main");
        }
        PcUi.bind(ui, "Player.InputEdit", PcUi.Kind.WINDOW, "Player.Main");
        PcUi.bind(ui, "Player.ChannelBtn", PcUi.Kind.BUTTON, "Player.Main");
        // Item_0..Item_11 are always bound, so later lookups of any of these twelve slots find a
        // control.
        for (int i = 0; i < 12; i++)
        {
            PcUi.bind(ui, "Player.Item_" + i, PcUi.Kind.GRID, "Player.Main");
        }
        for (String name : new String[]{ "LabelLevel", "LabelRank" })
        {
            PcUi.bind(ui, "Header." + name, PcUi.Kind.TEXT, "Header.Main");
        }
        for (String meter : METERS)
        {
            PcUi.bind(ui, "Header." + meter, PcUi.Kind.WINDOW, "Header.Main");
            PcUi.bind(ui, "Header." + meter + "_Image", PcUi.Kind.IMAGE, "Header." + meter);
            PcUi.bind(ui, "Header." + meter + "_Text", PcUi.Kind.TEXT, "Header." + meter);
        }
        // WorldSort is also in METERS, so this binds the same name a second time, now with BUTTON
        // kind.
        PcUi.bind(ui, "Header.WorldSort", PcUi.Kind.BUTTON, "Header.Main");
        PcUi.bind(ui, "Mobile.QuickItemsZXC", PcUi.Kind.WINDOW, null);
        PcUi.Control tools = ui.get("Tools.Main");
        // Tools.Main holds button names under keys "Button0".."Button31"; an empty value skips
        // that index.
        for (int i = 0; i < 32; i++)
        {
            String name = tools.value("Button" + i, "");
            if (!name.isEmpty())
            {
                PcUi.bind(ui, "Tools." + name, PcUi.Kind.BUTTON, "Tools.Main");
            }
        }
    }

    static void place(Map<String, PcUi.Control> ui, float screenH)
    {
        // Screen space left below the player panel, for example 720 - 600 = 120. It is negative
        // when the panel is taller than the screen.
        float inset = screenH - ui.get("Player.Main").h;
        for (PcUi.Control control : ui.values())
        {
            float x = control.number("Left", 0);
            float y = control.number("Top", 0);
            // Offsets are relative, so the absolute position sums Left/Top up the whole parent
            // chain.
            for (PcUi.Control parent = control.parent; parent != null; parent = parent.parent)
            {
                x += parent.number("Left", 0);
                y += parent.number("Top", 0);
            }
            // Tools controls, the player panel and player children sitting at y >= 500 are
            // anchored to the bottom and move down by the inset.
            if (control.name.startsWith("Tools.") || control.name.equals("Player.Main") ||
                    (control.name.startsWith("Player.") && y >= 500))
            {
                y += inset;
            }
            // Right-side player buttons, tested on their own Top < 500, shrink vertically when the
            // screen is shorter than the panel. For example screenH 480 and panel height 600 give
            // a scale of 0.8, so y 300 becomes 240. The scale never exceeds 1.
            if (control.name.startsWith("Player.") && control.kind == PcUi.Kind.BUTTON &&
                    x >= 960 && y >= 100 && control.number("Top", 0) < 500)
            {
                float panelScale = Math.min(1, screenH / ui.get("Player.Main").h);
                y *= panelScale;
            }
            control.x = x;
            control.y = y;
        }
        avoidSideOverlap(ui);
        PcUi.Control activity = ui.get("Player.HoatDong");
        if (activity != null)
        {
            activity.visible = false;
        }
        // These names are not bound here, so each is hidden only if the map holds it.
        for (String name : new String[]{ "MocNap", "MocHoatDong", "BXHTongHop" })
        {
            PcUi.Control control = ui.get("Player." + name);
            if (control != null)
            {
                control.visible = false;
            }
        }
        // AutoPlay is pinned to fixed coordinates after all computed placement, so it ignores its
        // offsets.
        PcUi.Control auto = ui.get("Player.AutoPlay");
        if (auto != null)
        {
            auto.x = 585;
            auto.y = 518;
        }
    }

    static void placeMobilePlayerBar(Map<String, PcUi.Control> ui, float screenH)
    {
        // The bar is 77 px tall and sits at the screen bottom.
        float barY = screenH - 77;
        for (int i = 0; i < 9; i++)
        {
            PcUi.Control slot = ui.get("Player.Item_" + i);
            // Nine slots step 39 px apart; slot 2 lands at x = 129.
            slot.x = 51 + i * 39;
            slot.y = barY + 37;
            slot.visible = true;
        }
        PcUi.Control quick = ui.get("Mobile.QuickItemsZXC");
        // Quick slots 9..11 are sized from Mobile.QuickItemsZXC numbers, with at least 20 px per
        // side and a non-negative gap. X is relative to the panel's width and Y to the screen
        // bottom.
        float width = Math.max(20, quick.number("Width", 32));
        float height = Math.max(20, quick.number("Height", 32));
        float spacing = Math.max(0, quick.number("Gap", 6));
        float startX = ui.get("Player.Main").w + quick.number("X", -40);
        float startY = screenH + quick.number("Y", -256);
        boolean vertical = quick.number("Vertical", 1) != 0;
        for (int i = 9; i < 12; i++)
        {
            PcUi.Control slot = ui.get("Player.Item_" + i);
            int order = i - 9;
            // With the defaults (vertical, 32 px, gap 6), slot 10 sits 38 px below slot 9 and slot
            // 11 sits 76 px below it.
            slot.x = startX + (vertical ? 0 : order * (width + spacing));
            slot.y = startY + (vertical ? order * (height + spacing) : 0);
            slot.w = width;
            slot.h = height;
            slot.visible = true;
        }

        PcUi.Control channel = ui.get("Player.ChannelBtn");
        channel.x = 66;
        channel.y = barY + 13;
        PcUi.Control edit = ui.get("Player.InputEdit");
        edit.x = 87;
        edit.y = barY + 12;
        PcUi.Control face = ui.get("Player.Face");
        face.x = 324;
        face.y = barY + 14;
        PcUi.Control send = ui.get("Player.SendBtn");
        send.x = 345;
        send.y = barY + 13;

        PcUi.Control tools = ui.get("Tools.Main");
        // Children get the same shift as the panel, so they keep their absolute offsets from
        // place.
        float shift = 405 - tools.x;
        tools.x = 405;
        tools.y = barY;
        for (PcUi.Control control : ui.values())
        {
            if (control.parent != tools)
            {
                continue;
            }
            control.x += shift;
            // Children with Top <= 10 form the first row. The rest go to a second row 30 px lower
            // and 2 px further right.
            if (control.number("Top", 0) <= 10)
            {
                control.y = barY + 20;
            }
            else
            {
                control.x += 2;
                control.y = barY + 50;
            }
        }
        for (String name : new String[]{ "CanLagTauClone", "TapTrungClone", "MsgPing", "TrieuTapDongHanh" })
        {
            PcUi.Control control = ui.get("Player." + name);
            if (control != null)
            {
                control.visible = false;
            }
        }
    }

    static void avoidSideOverlap(Map<String, PcUi.Control> ui)
    {
        // Selection uses the control's own Top but its computed x.
        List<PcUi.Control> side = new ArrayList<PcUi.Control>();
        for (PcUi.Control control : ui.values())
        {
            if (control.name.startsWith("Player.") && control.kind == PcUi.Kind.BUTTON &&
                    control.x >= 960 && control.number("Top", 0) >= 100 && control.number("Top", 0) < 500)
            {
                side.add(control);
            }
        }
        // Bottom-most first, so each button is pushed above the one placed before it.
        side.sort(new Comparator<PcUi.Control>() {
                    @Override public int compare(PcUi.Control left, PcUi.Control right)
                    {
                        return Float.compare(right.y, left.y);
                    }
                });
        float ceiling = ui.get("Player.Item_9").y;
        for (PcUi.Control control : side)
        {
            // Keeps a 3 px gap below the ceiling. For example Item_9 at y 400 and a button of
            // height 30 at y 390 gives min(390, 367) = 367, which becomes the next ceiling.
            control.y = Math.min(control.y, ceiling - control.h - 3);
            ceiling = control.y;
        }
    }

    static float fraction(long value, long max)
    {
        // The division is done in double before narrowing, and the result is clamped to [0,1]. For
        // example 50 / 200 = 0.25; max <= 0 gives 0.
        return max > 0 ? Math.max(0, Math.min(1, (float)((double)value / max))) : 0;
    }

    static long[][] experience(Reader source) throws IOException
    {
        List<long[]> rows = new ArrayList<long[]>();
        BufferedReader reader = new BufferedReader(source);
        // The first line is a header and is discarded.
        reader.readLine();
        for (String line = reader.readLine(); line != null; line = reader.readLine())
        {
            // Checked before adding, so at most 1001 data rows are accepted before the exception.
            if (rows.size() > 1000)
            {
                throw new IOException("Experience table budget");
            }
            // The -1 limit keeps trailing empty fields, so column positions stay aligned.
            String[] fields = line.split("\t", -1);
            // The first column is dropped, and an empty line yields an empty row.
            long[] row = new long[Math.max(0, fields.length - 1)];
            for (int i = 1; i < fields.length; i++)
            {
                try
                {
                    // Unparseable fields are left at 0.
                    row[i - 1] = Long.parseLong(fields[i].trim());
                }
                catch (NumberFormatException ignored)
                {
                }
            }
            rows.add(row);
        }
        return rows.toArray(new long[0][]);
    }

    static long fullExperience(long[][] table, int level, int index)
    {
        if (level < 1 || level > table.length || index < 0)
        {
            return 0;
        }
        long[] row = table[level - 1];
        if (row.length == 0)
        {
            return 0;
        }
        // row[0] is a base amount plus the column for index. For example row {1000, 50, 70} with
        // index 1 gives 1070. An index past the row adds nothing.
        return row[0] + (index + 1 < row.length ? row[index + 1] : 0);
    }
}
