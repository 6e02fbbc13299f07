/*
 * Draws the in-game HUD overlay and turns touches on it into game actions. The constructor merges
 * four INI layouts into one ordered control map, checks that required controls exist, and loads
 * the mobile player bar and an experience table. start() schedules a 200 ms refresh that polls the
 * activity, snapshots HUD state, inventory and quick-item counts, updates the sub-overlays and
 * redraws. onDraw paints meters, quick-item slots and the compact shortcut buttons from those
 * snapshots and stores their bounds; onTouchEvent tests those bounds in a fixed priority order,
 * then the sub-overlays, then the controls. The view starts GONE and only the refresh loop started
 * by start() can make it visible.
 */
package net.evnelix.mobile;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import net.evnelix.mobile.preview.R;

/**
 * In-game HUD built from the player, header, tools and mobile INI layouts,
 * with the compact mobile shortcuts and overlays drawn on top.
 */
final class PcHud extends View {
    private final PreviewActivity activity;
    private final PcSprites sprites;
    private final PcUiRenderer ui;
    private final InventoryUi items;
    private final PcChat chat;
    /**
     * Insertion order matters: onDraw iterates in this order and hit() tests it in reverse, so a
     * later control is drawn over earlier ones and wins touches; a control replaced by a later
     * file keeps its first position in the order.
     */
    private final java.util.Map<String, PcUi.Control> controls = new java.util.LinkedHashMap<>();
    /**
     * Layout source for the three Z/X/C slots (Player.Item_9 to Player.Item_11); placeQuickItems
     * reads its Width, Height, Gap, Vertical, X and Y values.
     */
    private final PcUi.Control quickItemsZxc;
    private final Bitmap playerBar;
    /**
     * Level table parsed from level-exp.tsv; PcHudLayout.fullExperience uses it to give the Exp
     * meter its maximum.
     */
    private final long[][] experience;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(1);
    /**
     * Latest PreviewActivity.hudSnapshot(): index 0 nonzero means in world, 1 zero means
     * disconnected, 2/3, 4/5 and 6/7 are life, mana and stamina value/maximum pairs, 8 is level, 9
     * experience, 16 to 18 the run, sit and horse flags, and optional 19 the world rank.
     */
    private int[] state;
    /**
     * Control under the finger since ACTION_DOWN; null when the touch began on the frame or chat
     * input instead.
     */
    private PcUi.Control pressed;
    /**
     * View pixels per layout unit, set in onSizeChanged; touch coordinates are divided by it and
     * the canvas is scaled by it.
     */
    private float scale = 1f;
    private final String version;
    /**
     * Flat inventory snapshot: item rows of 12 ints start at index inventory[5] + 7, and
     * inventory[6] gives the row count (see quickItem).
     */
    private int[] inventory;
    /**
     * Per-slot counts that override a row's own amount when the array covers the slot.
     */
    private int[] quickCounts;
    /**
     * capturing means this view took the current gesture on ACTION_DOWN; the other two flag
     * presses on the compact inventory and menu buttons.
     */
    private boolean capturing, inventoryPressed, menuPressed;
    /**
     * Bounds in layout units, recomputed by each onDraw; touch handling tests the bounds of the
     * last drawn frame.
     */
    private final RectF menuBounds = new RectF(), inventoryBounds = new RectF();
    private final RectF autoBounds = new RectF(), pkBounds = new RectF();
    /**
     * -1 when no shortcut is pressed, 0 for Auto, 1 for PK.
     */
    private int shortcutPressed = -1;
    /**
     * shortcutHeld becomes true once the finger drifts more than 12 units from the down point,
     * which cancels the shortcut tap.
     */
    private boolean shortcutHeld; private float shortcutDownX, shortcutDownY;
    /**
     * Action name captured on ACTION_DOWN: the pressed control's name, or Player.InputEdit for a
     * press on the chat input in the full layout.
     */
    private float downX, downY; private String pressedAction;
    private final PcNewsMessages news;
    private final PcMissionOverlay mission;
    private final PcNotifications notifications;
    private final PcRankLienTram lienTram;
    private final PcMiniSkill miniSkill;
    private final PcTeamBar teamBar;
    private final PcNpcBar npcBar;
    private final PcMiniMap minimap;
    private final MobileControls mobileControls;

    /** Whether a screen point falls on the compact Auto shortcut. */
    boolean autoShortcutContains(float x, float y) {
        // Converts raw screen coordinates into layout units by removing the view's screen offset
        // and dividing by scale; for example view at (0, 100), scale 2 and point (300, 500) give
        // (150, 200).
        int[] location = new int[2]; getLocationOnScreen(location);
        return compact() && autoBounds.contains((x - location[0]) / scale, (y - location[1]) / scale);
    }

    /** Compact layout preference, on by default. */
    private boolean compact() {
        // Read on every call, so toggling the preference from the menu changes drawing and touch
        // handling on the next frame without rebuilding the view.
        return MobileUiPreferences.prefs(activity).getBoolean("compact", true);
    }

    /**
     * In the compact layout every Tools.* control and every Player.* button except Player.HoatDong
     * is hidden; onDraw and hit() both skip hidden controls.
     */
    private boolean hidden(PcUi.Control c) {
        return compact() && (c.name.startsWith("Tools.") || (c.name.startsWith("Player.") && c.kind == PcUi.Kind.BUTTON
                && !c.name.equals("Player.HoatDong")));
    }

    private void openMobileMenu() {
        // Mobile controls are stopped before the menu dialog opens, as the inventory and Auto
        // shortcut paths also do before opening their panels.
        mobileControls.stop();
        try {
            MobileMenuConfig config = MobileMenu.load(activity);
            Bitmap dot = sprites.bitmapFile(config.dotImage, config.dotFrame);
            MobileMenu.show(activity, config, (item) -> {
                // Icon resolution: a builtin: icon yields no bitmap; control:NAME uses that
                // control's HUD icon (8 is the length of "control:"); any other non-empty icon is
                // a sprite file with the item's frame; an empty icon falls back to the control
                // named by the action.
                if (item.icon.startsWith("builtin:")) return null;
                return item.icon.startsWith("control:") ? menuIcon(item.icon.substring(8))
                        : !item.icon.isEmpty() ? sprites.bitmapFile(item.icon, item.frame)
                        : menuIcon(item.action);
            }, dot, activity::menuHasClaimableReward, (action) -> {
                // Mobile.Layout opens the layout preferences and redraws through invalidate;
                // Mobile.ToggleHud flips the compact preference and redraws; every other action
                // goes through activate.
                if (action.equals("Mobile.Layout")) {
                    MobileUiPreferences.show(activity, this::invalidate);
                } else if (action.equals("Mobile.ToggleHud")) {
                    MobileUiPreferences.prefs(activity).edit().putBoolean("compact", !compact()).apply();
                    invalidate();
                } else {
                    activate(action);
                }
            });
        } catch (IOException failure) {
            // A menu configuration that cannot be read is logged and reported with a short toast;
            // no menu is shown.
            Log.e("JX_MENU", "Menu configuration failed", failure);
            Toast.makeText(activity, "Không đọc được cấu hình Menu.", Toast.LENGTH_SHORT).show();
        }
    }

    private Bitmap menuIcon(String controlName) {
        PcUi.Control control = controls.get(controlName);
        if (control == null) return null;
        // The frame index is the PK mode clamped to 0..3 for Tools.PK, otherwise the control's Up
        // value; for example PK mode 5 uses frame 3.
        int index = controlName.equals("Tools.PK")
                ? Math.max(0, Math.min(3, PreviewActivity.playerPkMode()))
                : control.number("Up", 0);
        Bitmap bitmap = null;
        try {
            // The MobileFrame<index> sprite id is tried first; if it does not parse or yields no
            // bitmap, the control's Image file at the same frame is used.
            bitmap = sprites.bitmap((int) Long.parseLong(control.value("MobileFrame" + index, "0")));
        } catch (NumberFormatException ignored) { }
        return bitmap != null ? bitmap : sprites.bitmapFile(control.value("Image", ""), index);
    }

    /**
     * Runs on the main looper; each pass polls the activity's services, takes a fresh HUD snapshot
     * and, when in world, updates every sub-overlay before redrawing.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            activity.pollServices();
            activity.pollTeam(); activity.pollFriends(); activity.pollGuild();
            activity.pollStrengthRank(); activity.pollMissionRank();
            state = PreviewActivity.hudSnapshot();
            activity.autoEnableOnWorldEntry(state);
            // At least 19 entries are required because indexes up to 18 are read below.
            boolean inWorld = state != null && state.length >= 19 && state[0] != 0;
            // Leaving the world hides the whole HUD and stops the mobile controls; the inventory
            // and quick-count snapshots are then left as they were.
            setVisibility(inWorld ? VISIBLE : GONE); if (!inWorld) mobileControls.stop();
            if (inWorld) {
                chat.update(); news.update(); mission.update(); notifications.update();
                lienTram.update(); teamBar.update(); npcBar.update();
                miniSkill.update();
                mobileControls.update(state);
                minimap.update(state);
                // Toggle buttons mirror the snapshot flags so their checked look follows the game
                // state rather than local taps.
                controls.get("Tools.Run").checked = state[16] != 0;
                controls.get("Tools.Sit").checked = state[17] != 0;
                controls.get("Tools.Horse").checked = state[18] != 0;
                controls.get("Tools.Exchange").checked = PreviewActivity.playerTradeWilling();
                int mode = PreviewActivity.playerPkMode();
                // A PK mode outside 0..3 shows frame 0.
                controls.get("Tools.PK").frame = mode >= 0 && mode < 4 ? mode : 0;
                inventory = PreviewActivity.inventorySnapshot();
                quickCounts = PreviewActivity.quickItemCounts();
                invalidate();
            }
            // Rescheduled whether or not the player is in world, so the HUD reappears on entry;
            // the loop ends only when stop() or start() removes the callback.
            handler.postDelayed(this, 200);
        }
    };
    /**
     * A separate handler for the quick-item long press, so release() can cancel just that
     * callback.
     */
    private final Handler itemHoldHandler = new Handler(Looper.getMainLooper());
    private final Runnable itemHold = this::showHeldItem;

    /**
     * Throws IOException when an asset is missing or a required control, the Z/X/C layout or the
     * player bar image is absent, so a half-built HUD is never returned.
     */
    PcHud(PreviewActivity activity) throws IOException {
        super(activity);
        this.activity = activity;
        SharedPreferences preferences = MobileUiPreferences.prefs(activity);
        // Seeds leftButtonsX once from the moveX preference (default 104); later draws read
        // leftButtonsX only.
        if (!preferences.contains("leftButtonsX")) {
            preferences.edit().putInt("leftButtonsX", preferences.getInt("moveX", 104)).apply();
        }
        sprites = activity.pcSprites();
        ui = new PcUiRenderer(sprites);
        items = activity.itemCatalog();
        version = activity.resourceVersionLabel();
        chat = new PcChat(activity, this::invalidate);
        news = new PcNewsMessages(activity, this::invalidate);
        mission = new PcMissionOverlay(activity);
        notifications = new PcNotifications(activity, sprites, this::invalidate);
        lienTram = new PcRankLienTram(activity, sprites, this::invalidate);
        miniSkill = new PcMiniSkill(activity, sprites);
        teamBar = new PcTeamBar(activity);
        npcBar = new PcNpcBar(activity, this::invalidate);
        minimap = new PcMiniMap(activity, sprites, this::invalidate,
                notifications::toggleQuest, notifications::questVisible);
        mobileControls = new MobileControls(activity, sprites, this::invalidate,
                minimap::cancelFlagNavigation);
        activity.ensureCharacterStats();
        // Later files override controls of the same name, so they load in order.
        String[] files = {"UiPlayerBar-VLBD", "UiHeaderControlBar", "UiToolsControlBar",
                "UiPlayerBarMobile"};
        String[] prefixes = {"Player.", "Header.", "Tools.", "Mobile."};
        // files[i] is read with prefixes[i], so each control name carries its file's prefix; a
        // missing asset throws out of the constructor.
        for (int index = 0; index < files.length; index++) {
            try (Reader reader = new InputStreamReader(activity.getAssets().open(files[index] + ".ini"),
                    StandardCharsets.UTF_8)) { controls.putAll(PcUi.read(reader, prefixes[index])); }
        }
        // Binding runs only after all four files are merged, so it sees the final overrides.
        PcHudLayout.bind(controls);
        quickItemsZxc = controls.get("Mobile.QuickItemsZXC");
        // These controls are read later without null checks (Player.Main in onSizeChanged,
        // Header.Main in frameHit, the Tools ones for icons), so construction fails early if any
        // is missing.
        for (String name : new String[]{"Player.Main", "Header.Main", "Tools.Main",
                "Tools.Items", "Tools.ItemEx", "Tools.Skills", "Tools.Exchange",
                "Tools.PK", "Tools.Options"}) {
            if (!controls.containsKey(name)) throw new IOException("Missing HUD control " + name);
        }
        if (quickItemsZxc == null) throw new IOException("Missing mobile Z/X/C quick-item layout");
        playerBar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ui_player_bar_main_mobile);
        if (playerBar == null) throw new IOException("Mobile player bar image");
        // The assignment disables every button not in this list, whatever the INI files said.
        for (PcUi.Control c : controls.values()) if (c.kind == PcUi.Kind.BUTTON)
            c.enabled = c.name.equals("Header.WorldSort") || c.name.equals("Player.SendBtn")
                    || c.name.equals("Player.ChannelBtn") || c.name.equals("Player.Market")
                    || c.name.equals("Player.MarketOnline") || c.name.equals("Player.AutoPlay") || c.name.equals("Player.HoatDong")
                    || c.name.equals("Tools.Items") || c.name.equals("Tools.ItemEx") || c.name.equals("Tools.Status")
                    || c.name.equals("Tools.Skills") || c.name.equals("Tools.Exchange") || c.name.equals("Tools.PK")
                    || c.name.equals("Tools.Options") || c.name.equals("Tools.Run") || c.name.equals("Tools.Sit")
                    || c.name.equals("Tools.Horse") || c.name.equals("Tools.Team") || c.name.equals("Tools.Friend")
                    || c.name.equals("Tools.Faction");
        // Read as ISO-8859-1, so every byte maps to one char for the table parser.
        try (Reader reader = new InputStreamReader(activity.getAssets().open("level-exp.tsv"),
                StandardCharsets.ISO_8859_1)) { experience = PcHudLayout.experience(reader); }
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // Stays GONE until the first refresh finds the player in world.
        setVisibility(GONE);
    }

    /**
     * Removing the callback first keeps repeated start() calls from running two refresh loops.
     */
    void start() { handler.removeCallbacks(refresh); handler.post(refresh); PreviewActivity.setHudReady(true); }
    void showBeginnerGuide() { notifications.showBeginnerGuide(); }

    /**
     * Clears every press flag and the captured gesture so nothing stays highlighted or
     * half-pressed after the HUD is resumed.
     */
    void stop() { shortcutPressed = -1; menuPressed = false; inventoryPressed = false; chat.stop(); news.stop(); mission.stop(); notifications.stop();
            lienTram.stop(); miniSkill.stop(); mobileControls.stop(); minimap.stop();
            handler.removeCallbacks(refresh); pressed = null; capturing = false; }

    @Override protected void onSizeChanged(int width, int height, int old, int oldHeight) {
        // Scale maps the Player.Main layout width onto the view width; for example a 1600 px view
        // over an 800-unit Player.Main gives scale 2.
        scale = width / controls.get("Player.Main").w;
        // View height in layout units (720 px / 2 = 360); the 0.01 floor avoids dividing by zero
        // if Player.Main has zero width.
        float unit = height / Math.max(scale, 0.01f);
        PcHudLayout.place(controls, unit);
        PcHudLayout.placeMobilePlayerBar(controls, unit);
    }

    private void image(Canvas canvas, PcUi.Control c) { ui.image(canvas, c, c.x, c.y); }

    private void text(Canvas canvas, PcUi.Control c, String override) {
        if (c == null) return;
        // Sized controls use the renderer's boxed text; zero-size controls draw one line whose
        // top, not baseline, sits at c.y.
        if (c.w > 0 && c.h > 0) { ui.text(canvas, c, override); return; }
        paint.setColor(c.color); paint.setTextSize(c.font);
        paint.setShadowLayer(1, 0, 1, 0xff000000);
        canvas.drawText(override == null ? c.text : override, c.x,
                c.y - paint.getFontMetrics().ascent, paint); paint.clearShadowLayer();
    }

    /** Draws a header bar cropped to value/maximum and its aligned label. */
    private void meter(Canvas canvas, String name, long value, long maximum, String label) {
        PcUi.Control bar = controls.get("Header." + name + "_Image");
        // The bar image is cropped to PcHudLayout.fraction(value, maximum) of its width.
        if (bar != null && bar.w > 0 && bar.h > 0)
            ui.imagePart(canvas, bar, PcHudLayout.fraction(value, maximum));
        PcUi.Control textControl = controls.get("Header." + name + "_Text");
        if (textControl == null || !textControl.shown() || textControl.w <= 0 || textControl.h <= 0) return;
        paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(textControl.font); paint.setColor(textControl.color);
        paint.setShadowLayer(1, 0, 1, textControl.borderColor);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float fontHeight = textControl.font + 1;
        // Vertical alignment uses font + 1 as the line height: 1 centers, 2 bottom-aligns,
        // anything else top-aligns; for example h 20 and font 11 centered put the line top 4 units
        // down.
        float baseline = textControl.y + (textControl.valign == 1 ? (textControl.h - fontHeight) / 2f :
                textControl.valign == 2 ? textControl.h - fontHeight : 0) - metrics.ascent;
        float width = paint.measureText(label), x = textControl.x;
        // Horizontal offsets are clamped at 0, so text wider than its box starts at the left edge
        // instead of spilling left.
        if (textControl.halign == 1) x += Math.max(0, (textControl.w - width) / 2f);
        else if (textControl.halign == 2) x += Math.max(0, textControl.w - width);
        // Clip the text to its box, widened to fit the glyph extents.
        canvas.save();
        // The clip is widened by 1 unit sideways and out to the font's top and bottom so the
        // glyphs and their shadow are not cut at the box edge.
        canvas.clipRect(textControl.x - 1, Math.min(textControl.y, baseline + metrics.top - 1),
                textControl.x + textControl.w + 1,
                Math.max(textControl.y + textControl.h, baseline + metrics.bottom + 2));
        canvas.drawText(label, x, baseline, paint); canvas.restore();
        paint.clearShadowLayer();
    }

    /** Returns the inventory offset of the row bound to a quick slot, or -1. */
    private int quickItem(int slot) {
        // Fewer than 7 entries means no header, so no slot is bound.
        if (inventory == null || inventory.length < 7) return -1;
        // Walks at most inventory[6] rows of 12 ints and stops before a row that would run past
        // the array; for example inventory[5] = 3 and inventory[6] = 2 test rows at 10 and 22.
        for (int row = inventory[5] + 7; row + 11 < inventory.length
                && row < inventory[5] + 7 + inventory[6] * 12; row += 12) {
            // A row is bound to the slot when field +6 is 13, field +7 equals the slot number and
            // field +8 is 0.
            if (inventory[row + 6] == 13 && inventory[row + 7] == slot && inventory[row + 8] == 0) return row;
        }
        return -1;
    }

    private void icon(Canvas canvas, PcUi.Control c, int sourceIndex) {
        Bitmap bitmap = sprites.bitmap(sourceIndex); if (bitmap == null) return;
        // The scale is capped at 1, so sprites shrink to fit the cell but are never enlarged, and
        // are centered in it.
        float value = Math.min(1f, Math.min(c.w / bitmap.getWidth(), c.h / bitmap.getHeight()));
        float drawnWidth = bitmap.getWidth() * value, drawnHeight = bitmap.getHeight() * value;
        paint.setColor(0xffffffff);
        paint.setAlpha(255);
        canvas.drawBitmap(bitmap, null, new RectF(c.x + (c.w - drawnWidth) / 2,
                c.y + (c.h - drawnHeight) / 2, c.x + (c.w + drawnWidth) / 2,
                c.y + (c.h + drawnHeight) / 2), paint);
    }

    private void quickItemFrame(Canvas canvas, PcUi.Control c) {
        float centerX = c.x + c.w / 2, centerY = c.y + c.h / 2;
        float radius = Math.min(c.w, c.h) / 2;
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        // A pressed slot gets a warmer fill and a thicker gold ring; an inner ring 3 units in is
        // drawn with the same stroke.
        paint.setColor(c.pressed ? 0xd0775d28 : 0xb0182528);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(c.pressed ? 3f : 1.5f);
        paint.setColor(c.pressed ? 0xffffc34d : 0xcc789a95);
        canvas.drawCircle(centerX, centerY, radius, paint);
        canvas.drawCircle(centerX, centerY, Math.max(1f, radius - 3f), paint);
        paint.setStyle(Paint.Style.FILL);
    }
    private boolean quickItemIcon(Canvas canvas, PcUi.Control c, int spriteId) {
        Bitmap bitmap = sprites.bitmap(spriteId);
        if (bitmap == null) return false;
        float centerX = c.x + c.w / 2, centerY = c.y + c.h / 2;
        float radius = Math.min(c.w, c.h) / 2;
        canvas.save();
        Path clip = new Path();
        // Icons are clipped to a circle 4 units inside the frame so they stay within the rings.
        clip.addCircle(centerX, centerY, Math.max(1f, radius - 4f), Path.Direction.CW);
        canvas.clipPath(clip);
        // Fits the icon into the diameter minus 12 without enlarging; for example a 42-unit slot
        // gives radius 21 and size 30, so a 40-pixel sprite is scaled by 0.75.
        float size = Math.max(1f, radius * 2f - 12f);
        float value = Math.min(1f, Math.min(size / bitmap.getWidth(),
                size / bitmap.getHeight()));
        float drawnWidth = bitmap.getWidth() * value;
        float drawnHeight = bitmap.getHeight() * value;
        // Slight transparency for the icon, reset to opaque before returning so later draws are
        // unaffected.
        paint.setAlpha(225);
        canvas.drawBitmap(bitmap, null, new RectF(centerX - drawnWidth / 2,
                centerY - drawnHeight / 2, centerX + drawnWidth / 2,
                centerY + drawnHeight / 2), paint);
        paint.setAlpha(255);
        canvas.restore();
        return true;
    }

    private void quickItemEmpty(Canvas canvas, PcUi.Control c) {
        float centerX = c.x + c.w / 2, centerY = c.y + c.h / 2;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(22f);
        paint.setColor(0xff9cb8b3);
        canvas.drawText("+", centerX, centerY + 7f, paint);
    }

    private void quickItemKey(Canvas canvas, PcUi.Control c, String key) {
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(9f);
        paint.setColor(0xffeee2ba);
        paint.setShadowLayer(2f, 0, 1, 0xff000000);
        canvas.drawText(key, c.x + 6, c.y + c.h - 5, paint);
        paint.clearShadowLayer();
    }

    /** Width from the leftmost visible Z/X/C slot to the right edge, plus a margin. */
    float inventoryRightInset() {
        // Returns 0 before the first layout; otherwise the pixel width from the leftmost shown
        // Z/X/C slot to the right edge plus 8 layout units, placing the slots first since this can
        // be called outside onDraw.
        if (scale <= 0f || getWidth() <= 0) return 0f;
        placeQuickItems();
        float left = getWidth();
        for (int slot = 9; slot < 12; slot++) {
            PcUi.Control control = controls.get("Player.Item_" + slot);
            if (control != null && control.shown()) left = Math.min(left, control.x * scale);
        }
        return getWidth() - left + 8f * scale;
    }

    private void placeQuickItems() {
        // Width and height have a floor of 20 units and the gap a floor of 0, whatever the INI
        // says.
        float width = Math.max(20, quickItemsZxc.number("Width", 42));
        float height = Math.max(20, quickItemsZxc.number("Height", 42));
        float gap = Math.max(0, quickItemsZxc.number("Gap", 6));
        boolean vertical = quickItemsZxc.number("Vertical", 1) != 0;
        float boundsWidth = vertical ? width : width * 3 + gap * 2;
        float boundsHeight = vertical ? height * 3 + gap * 2 : height;
        SharedPreferences quickPrefs = MobileUiPreferences.prefs(activity);
        // On first use, the INI X and Y (negative offsets from the right and bottom) become stored
        // margins; for example X -50 with a vertical 42-wide block gives right 8, and Y -346 with
        // a 138-high block (3 × 42 + 2 × 6) gives bottom 208.
        if (!quickPrefs.contains("quickItemsRight")) {
            quickPrefs.edit()
                    .putInt("quickItemsRight", Math.max(0, Math.round(
                            -quickItemsZxc.number("X", -50) - boundsWidth)))
                    .putInt("quickItemsBottom", Math.max(0, Math.round(
                            -quickItemsZxc.number("Y", -346) - boundsHeight)))
                    .apply();
        }
        float right = quickPrefs.getInt("quickItemsRight", 8);
        float bottom = quickPrefs.getInt("quickItemsBottom", 208);
        // The max keeps the block off the left and top edges on small screens; the min keeps it
        // inside the right and bottom edges even for a negative stored margin.
        float left = Math.max(0, Math.min(getWidth() / scale - boundsWidth,
                getWidth() / scale - boundsWidth - right));
        float top = Math.max(0, Math.min(getHeight() / scale - boundsHeight,
                getHeight() / scale - boundsHeight - bottom));
        // Vertical stacks Z, X, C from the top; horizontal lays them left to right with the same
        // gap.
        for (int index = 0; index < 3; index++) {
            PcUi.Control quickItem = controls.get("Player.Item_" + (9 + index));
            quickItem.x = left + (vertical ? 0 : index * (width + gap));
            quickItem.y = top + (vertical ? index * (height + gap) : 0);
            quickItem.w = width;
            quickItem.h = height;
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        placeQuickItems();
        // Placement runs before this check so inventoryRightInset and touch tests see current slot
        // positions even while out of world.
        if (state == null || state[0] == 0) return;
        canvas.save(); canvas.scale(scale, scale);
        // The full-layout player bar sits at the bottom edge; the compact layout skips it.
        if (!compact()) canvas.drawBitmap(playerBar, 0, getHeight() / scale - playerBar.getHeight(), paint);
        image(canvas, controls.get("Header.Main"));
        for (PcUi.Control c : controls.values()) {
            if (c.parent == null || hidden(c)) continue;
            if (c.kind == PcUi.Kind.BUTTON) {
                // Buttons directly under Tools.Main whose Top is at most 10 are drawn with
                // buttonFit; every other button uses the normal button drawing.
                if (c.parent == controls.get("Tools.Main") && c.number("Top", 0) <= 10)
                    ui.buttonFit(canvas, c); else ui.button(canvas, c);
            }
        }
        text(canvas, controls.get("Header.LabelLevel"), null);
        text(canvas, controls.get("Header.LabelRank"), null);
        // A negative stamina or mana maximum shows a dash in place of the maximum.
        meter(canvas, "Stamina", state[6], state[7], state[6] + "/" + (state[7] < 0 ? "—" : state[7]));
        meter(canvas, "Life", state[2], state[3], state[2] + "/" + state[3]);
        meter(canvas, "Mana", state[4], state[5], state[4] + "/" + (state[5] < 0 ? "—" : state[5]));
        // Experience is shown as a percentage of the level's full amount; for example 1234 of 5000
        // gives "24.68%", and Locale.ROOT keeps the decimal point regardless of device locale; a
        // non-positive total shows a dash.
        long experienceTotal = PcHudLayout.fullExperience(experience, state[8], state[10]);
        meter(canvas, "Exp", state[9], experienceTotal,
                experienceTotal > 0 ? String.format(java.util.Locale.ROOT, "%.2f%%", state[9] * 100d / experienceTotal) : "—");
        text(canvas, controls.get("Header.Level_Text"), Integer.toString(state[8]));
        // World rank above 1000 shows "?", 1 to 1000 shows the number, and zero, negative or a
        // missing index 19 shows a dash.
        text(canvas, controls.get("Header.WorldSort_Text"), state.length > 19 && state[19] > 1000
                ? "?" : state.length > 19 && state[19] > 0 ? Integer.toString(state[19]) : "—");
        // Frames are drawn in their own pass so icons, counts and key letters all land on top of
        // them.
        for (int slot = 9; slot < 12; slot++) {
            PcUi.Control quickItem = controls.get("Player.Item_" + slot);
            if (quickItem == null || !quickItem.shown()) continue;
            quickItemFrame(canvas, quickItem);
        }
        // The compact layout draws only Z/X/C (9 to 11); the full layout also draws slots 0 to 8
        // with square icons and their own count offsets.
        for (int slot = compact() ? 9 : 0; slot < 12; slot++) {
            PcUi.Control quickItem = controls.get("Player.Item_" + slot);
            if (quickItem == null || !quickItem.shown()) continue;
            int index = quickItem(slot);
            if (index >= 0) {
                // The item key comes from row fields +1 to +5; metadata entry 4 holds the sprite
                // id, and an unparsable id just skips the icon.
                String[] details = items.metadata.get(items.key(inventory[index + 1], inventory[index + 2],
                        inventory[index + 3], inventory[index + 4], inventory[index + 5]));
                if (details != null && details.length > 4) try {
                    int spriteId = (int) Long.parseLong(details[4]);
                    if (slot < 9) icon(canvas, quickItem, spriteId);
                    else quickItemIcon(canvas, quickItem, spriteId);
                } catch (NumberFormatException ignored) { }
                // The count is still drawn when the icon is missing.
                int amount = quickCounts != null && quickCounts.length > slot ? quickCounts[slot] : inventory[index + 9];
                PcItemStack.draw(canvas, paint, new RectF(quickItem.x, quickItem.y,
                        quickItem.x + quickItem.w, quickItem.y + quickItem.h), amount,
                        slot < 9 ? 10f : 9f, slot < 9 ? 2f : 6f, slot < 9 ? 2f : 5f);
            } else if (slot >= 9) quickItemEmpty(canvas, quickItem);
        }
        String[] quickItemKeys = {"Z", "X", "C"};
        for (int slot = 9; slot < 12; slot++) {
            PcUi.Control quickItem = controls.get("Player.Item_" + slot);
            if (quickItem == null || !quickItem.shown()) continue;
            quickItemKey(canvas, quickItem, quickItemKeys[slot - 9]);
        }
        // A zero connection flag draws a red status message at the top left.
        if (state[1] == 0) { paint.setColor(0xffff0000); paint.setTextSize(13); canvas.drawText("Mất kết nối", 8, 18, paint); }
        mobileControls.draw(canvas, getWidth() / scale, getHeight() / scale);
        notifications.drawQuest(canvas, getWidth() / scale, getHeight() / scale);
        minimap.draw(canvas, getWidth() / scale);
        miniSkill.draw(canvas);
        teamBar.draw(canvas, getHeight() / scale);
        // Compact mode passes no channel button to the chat.
        chat.draw(canvas, compact() ? null : controls.get("Player.ChannelBtn"),
                controls.get("Player.InputEdit"), getWidth() / scale, getHeight() / scale);
        npcBar.draw(canvas);
        mission.draw(canvas, getWidth() / scale);
        news.draw(canvas);
        notifications.drawInfo(canvas, getWidth() / scale);
        lienTram.draw(canvas, getWidth() / scale);
        paint.setStyle(Paint.Style.FILL); paint.setAlpha(255); paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(9); paint.setColor(0xccdce7ea); paint.setShadowLayer(2, 0, 1, 0xff000000);
        // The resource version label sits at the top left when non-empty.
        if (!version.isEmpty()) canvas.drawText(version, 2, 1 - paint.getFontMetrics().top, paint);
        paint.clearShadowLayer();
        // The menu button is at least 44 layout units, or 44 dp in layout units if that is larger,
        // and sits 8 units from the bottom-right corner.
        float menuSize = Math.max(44f, getResources().getDisplayMetrics().density * 44f / scale),
                inventorySize = menuSize;
        menuBounds.set(getWidth() / scale - menuSize - 8f, getHeight() / scale - menuSize - 8f,
                getWidth() / scale - 8f, getHeight() / scale - 8f);
        WuxiaMenuIcon.draw(canvas, menuBounds, menuPressed);
        // The full layout clears the inventory, Auto and PK bounds and their press state, so the
        // touch tests in onTouchEvent cannot hit them.
        if (compact()) {
            // For example an 800-unit-wide view with 44-unit buttons gives half 22, rightAnchor
            // 770 and step 52, so the saved X is clamped to 30..614.
            float half = inventorySize / 2f, rightAnchor = getWidth() / scale - half - 8f;
            float buttonStep = menuSize + 8f;
            // The inventory button's saved X is clamped so that it and the two shortcuts to its
            // right, one button step apart, stay on screen and left of the menu button.
            float inventoryX = Math.max(half + 8f, Math.min(rightAnchor - buttonStep * 3f,
                    MobileUiPreferences.prefs(activity).getInt("leftButtonsX", 104)));
            // The saved bottom margin is clamped so the button stays fully on screen.
            float bottomAnchor = Math.max(0f, Math.min(
                    getHeight() / scale - inventorySize, MobileUiPreferences.prefs(activity).getInt("leftButtonsBottom", 8)));
            inventoryBounds.set(inventoryX - half, getHeight() / scale - inventorySize - bottomAnchor,
                    inventoryX + half, getHeight() / scale - bottomAnchor);
            paint.setColor(inventoryPressed ? 0xff365b4d : 0xe61b302b);
            canvas.drawOval(inventoryBounds, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f);
            paint.setColor(0xffc6af70); canvas.drawOval(inventoryBounds, paint);
            paint.setStyle(Paint.Style.FILL);
            // Uses the Tools.Items icon; without one a small drawn bag shape stands in.
            Bitmap inventoryIcon = menuIcon("Tools.Items");
            if (inventoryIcon != null) {
                float availableSize = inventorySize - 12f;
                float value = Math.min(availableSize / inventoryIcon.getWidth(),
                        availableSize / inventoryIcon.getHeight());
                float drawnWidth = inventoryIcon.getWidth() * value,
                        drawnHeight = inventoryIcon.getHeight() * value;
                canvas.drawBitmap(inventoryIcon, null, new RectF(inventoryX - drawnWidth / 2f,
                        inventoryBounds.centerY() - drawnHeight / 2f, inventoryX + drawnWidth / 2f,
                        inventoryBounds.centerY() + drawnHeight / 2f), paint);
            } else {
                paint.setColor(0xffead18b);
                canvas.drawRoundRect(new RectF(inventoryX - 10, inventoryBounds.centerY() - 8,
                        inventoryX + 10, inventoryBounds.centerY() + 12), 5, 5, paint);
                paint.setColor(0xff264838);
                canvas.drawLine(inventoryX - 8, inventoryBounds.centerY() - 3,
                        inventoryX + 8, inventoryBounds.centerY() - 3, paint);
            }
            // Auto sits one button step right of the inventory button and PK two steps right.
            autoBounds.set(inventoryBounds);
            autoBounds.offset(buttonStep, 0);
            pkBounds.set(autoBounds);
            pkBounds.offset(buttonStep, 0);
            // The Auto ring lights while the auto-play panel is visible; the PK ring lights for
            // any mode above 0.
            drawShortcut(canvas, autoBounds, "Player.AutoPlay", "Auto", shortcutPressed == 0,
                    activity.autoPlayPanelVisible());
            drawShortcut(canvas, pkBounds, "Tools.PK", "PK", shortcutPressed == 1,
                    PreviewActivity.playerPkMode() > 0);
        } else { inventoryBounds.setEmpty(); autoBounds.setEmpty(); pkBounds.setEmpty(); inventoryPressed = false; shortcutPressed = -1; }
        canvas.restore();
    }

    private void drawShortcut(Canvas canvas, RectF bounds, String control,
            String label, boolean pressing, boolean enabled) {
        // Ring stroke and color show whether the feature is on; the icon is raised 3 units and
        // inset more vertically to leave room for the label under it.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressing ? 0xff365b4d : 0xe61b302b);
        canvas.drawOval(bounds, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(enabled ? 2.5f : 1.5f);
        paint.setColor(enabled ? 0xff71e0b5 : 0xffc6af70);
        canvas.drawOval(bounds, paint);
        paint.setStyle(Paint.Style.FILL);
        Bitmap icon = menuIcon(control);
        if (icon != null) {
            float value = Math.min((bounds.width() - 14f) / icon.getWidth(),
                    (bounds.height() - 18f) / icon.getHeight());
            float drawnWidth = icon.getWidth() * value, drawnHeight = icon.getHeight() * value;
            canvas.drawBitmap(icon, null, new RectF(bounds.centerX() - drawnWidth / 2f,
                    bounds.centerY() - drawnHeight / 2f - 3, bounds.centerX() + drawnWidth / 2f,
                    bounds.centerY() + drawnHeight / 2f - 3), paint);
        }
        paint.setTextSize(9f); paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xffffe4a3); paint.setShadowLayer(2, 0, 1, 0xff000000);
        canvas.drawText(label, bounds.centerX(), bounds.bottom - 4, paint);
        paint.clearShadowLayer(); paint.setTextAlign(Paint.Align.LEFT);
    }

    private PcUi.Control hit(float x, float y) {
        java.util.List<PcUi.Control> ordered = new ArrayList<>(controls.values());
        java.util.Collections.reverse(ordered); // later controls are tested first
        // Reversed order makes later, top-drawn controls win overlaps; only shown, non-hidden
        // buttons and grids with a parent qualify, and in the compact layout slots 0 to 8 are
        // skipped since they are not drawn; the right and bottom edges are exclusive.
        for (PcUi.Control c : ordered)
            if (c.parent != null && (c.kind == PcUi.Kind.BUTTON || c.kind == PcUi.Kind.GRID)
                    && c.shown() && !hidden(c)
                    && !(compact() && c.name.matches("Player.Item_[0-8]"))
                    && x >= c.x && y >= c.y && x < c.x + c.w && y < c.y + c.h) return c;
        return null;
    }

    /** True on an opaque pixel of the player bar or header, or on the chat input in the full layout. */
    private boolean frameHit(float x, float y) {
        // Pixels with alpha above 32 (of 255) count as opaque; coordinates are truncated to whole
        // pixels in each image.
        float barTop = getHeight() / scale - playerBar.getHeight(), interiorY = y - barTop;
        int bitmapX = (int) x, bitmapY = (int) interiorY;
        if (!compact() && bitmapX >= 0 && bitmapY >= 0 && bitmapX < playerBar.getWidth()
                && bitmapY < playerBar.getHeight() && (playerBar.getPixel(bitmapX, bitmapY) >>> 24) > 32)
            return true;
        // Tests the Header.Main image at its control position; a control without a bitmap is
        // skipped.
        for (String name : new String[]{"Header.Main"}) {
            PcUi.Control control = controls.get(name);
            Bitmap bitmap = sprites.bitmap(control.image());
            if (bitmap == null) continue;
            bitmapX = (int) (x - control.x); bitmapY = (int) (y - control.y);
            if (bitmapX >= 0 && bitmapY >= 0 && bitmapX < bitmap.getWidth()
                    && bitmapY < bitmap.getHeight() && (bitmap.getPixel(bitmapX, bitmapY) >>> 24) > 32)
                return true;
        }
        // In the compact layout the chat input does not count as frame.
        return !compact() && inside(controls.get("Player.InputEdit"), x, y);
    }

    private boolean inside(PcUi.Control control, float x, float y) {
        return control != null && x >= control.x && y >= control.y && x < control.x + control.w
                && y < control.y + control.h;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Touches are handled in priority order: compact Auto/PK shortcuts, compact inventory
        // button, menu button, the sub-overlays, then controls and frame; false is returned only
        // when nothing claims the gesture, so it reaches the views beneath.
        float screenX = event.getX() / scale, screenY = event.getY() / scale;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && compact() && (autoBounds.contains(screenX, screenY)
                || pkBounds.contains(screenX, screenY))) {
            // A down on either shortcut claims the gesture and records which one and where it
            // started.
            shortcutPressed = autoBounds.contains(screenX, screenY) ? 0 : 1;
            shortcutHeld = false; shortcutDownX = screenX; shortcutDownY = screenY; invalidate(); return true;
        }
        int shortcut = shortcutPressed;
        if (shortcut >= 0) {
            RectF active = shortcut == 0 ? autoBounds : pkBounds;
            // Moving more than 12 layout units turns the press into a drag, which cancels the tap.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.hypot(screenX - shortcutDownX,
                    screenY - shortcutDownY) > 12) shortcutHeld = true;
            // Only an UP inside the same shortcut without a drag acts: Auto stops the mobile
            // controls and toggles the auto-play panel, PK opens the mode dialog; CANCEL just
            // clears the press.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                shortcutPressed = -1; if (event.getActionMasked() == MotionEvent.ACTION_UP &&
                        !shortcutHeld && compact() && active.contains(screenX, screenY)) {
                    if (shortcut == 0) { mobileControls.stop(); activity.toggleAutoPlayPanel(); } else showPkModes();
                }
                invalidate();
            }
            // While a shortcut is pressed every event is consumed, so nothing beneath reacts.
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && compact()
                && inventoryBounds.contains(screenX, screenY)) {
            inventoryPressed = true; invalidate(); return true;
        }
        // Events other than UP and CANCEL are consumed without redrawing; an UP inside the button
        // opens the inventory after stopping the mobile controls.
        if (inventoryPressed) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                inventoryPressed = false;
                if (compact() && inventoryBounds.contains(screenX, screenY)) {
                    mobileControls.stop();
                    activity.showInventory();
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                inventoryPressed = false;
            } else return true;
            invalidate(); return true;
        }
        // The menu opens only when the UP also lands inside the button.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && menuBounds.contains(screenX, screenY)) {
            menuPressed = true; return true;
        }
        if (menuPressed) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                menuPressed = false;
                if (menuBounds.contains(screenX, screenY)) openMobileMenu();
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) menuPressed = false;
            return true;
        }
        // Each sub-overlay gets the event in turn and the first that returns true consumes it.
        if (notifications.touch(event, scale)) return true;
        if (mission.touch(event, scale, getWidth() / scale)) return true;
        if (npcBar.touch(event, scale)) return true;
        if (chat.touch(event, scale, controls.get("Player.InputEdit"), getHeight() / scale)) return true;
        if (teamBar.touch(event, scale)) return true;
        if (miniSkill.touch(event, scale)) return true;
        if (mobileControls.touch(event, scale)) return true;
        if (minimap.touch(event, scale)) return true;
        float x = event.getX() / scale, y = event.getY() / scale;
        // The gesture is captured when the down lands on a control or on an opaque part of the
        // frame; otherwise false lets it fall through.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pressed = hit(x, y);
            capturing = pressed != null || frameHit(x, y);
            if (!capturing) return false;
            downX = x; downY = y;
            // Reserve the chat surface for text editing only in the full layout.
            pressedAction = pressed != null ? pressed.name
                    : compact() || !inside(controls.get("Player.InputEdit"), x, y) ? null
                    : "Player.InputEdit";
            // Quick-item slots arm a long-press timer using the system long-press timeout;
            // showHeldItem runs if it is not cancelled.
            if (pressedAction != null && pressedAction.startsWith("Player.Item_"))
                itemHoldHandler.postDelayed(itemHold, ViewConfiguration.getLongPressTimeout());
            if (pressed != null && pressed.active()) pressed.pressed = true;
            invalidate();
            return true;
        }
        // A drag of more than 12 units cancels the pending long press.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.hypot(x - downX, y - downY) > 12)
            itemHoldHandler.removeCallbacks(itemHold);
        if (!capturing) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) { release(); return true; }
        // Only UP goes on to decide a click; other captured events are consumed.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
        PcUi.Control released = hit(x, y);
        String action = pressedAction;
        // A click is either a full-layout chat-input press released still inside the input, or an
        // active control released over the same control; both also need less than 12 units of
        // movement.
        boolean clicked = compact() || !"Player.InputEdit".equals(action) ? false
                : inside(controls.get("Player.InputEdit"), x, y);
        clicked = clicked || (pressed != null && pressed.active() && released == pressed)
                ? Math.hypot(x - downX, y - downY) < 12 : false;
        // Press state is cleared before the action runs, so it is reset even if the action opens a
        // dialog.
        release();
        if (clicked) activate(action);
        return true;
    }

    private void showHeldItem() {
        if (pressedAction == null || !pressedAction.startsWith("Player.Item_")) return;
        int row = quickItem(Integer.parseInt(pressedAction.substring("Player.Item_".length())));
        // release() drops the captured gesture, so the following UP returns early and does not
        // also use the item; the row's first field is passed as the item id.
        if (row >= 0) { int id = inventory[row]; release(); activity.showItemDetails(id); }
    }

    private void release() {
        // Cancels the long-press timer too, so a release never leaves a pending item-details
        // popup.
        itemHoldHandler.removeCallbacks(itemHold);
        if (pressed != null) pressed.pressed = false;
        pressed = null; pressedAction = null; capturing = false; invalidate();
    }

    private void activate(String action) {
        // Dispatches by control or menu action name; an unknown name does nothing.
        if (action.equals("Player.InputEdit")) chat.compose();
        else if (action.equals("Player.ChannelBtn")) chat.chooseChannel();
        else if (action.equals("Player.SendBtn")) chat.sendOrCompose();
        else if (action.equals("Tools.Run") || action.equals("Tools.Sit") || action.equals("Tools.Horse")) {
            // Run, Sit and Horse send command types 1, 2 and 3; a refused Sit while the horse flag
            // is set gets its own toast.
            int commandType = action.equals("Tools.Run") ? 1 : action.equals("Tools.Sit") ? 2 : 3;
            if (!PreviewActivity.playerAction(commandType))
                Toast.makeText(activity, action.equals("Tools.Sit") && state[18] != 0
                        ? "Không thể ngồi khi đang cưỡi ngựa." : "Thao tác chưa sẵn sàng.", Toast.LENGTH_SHORT).show();
        }
        else if (action.equals("Tools.Items") || action.equals("Tools.Status")) activity.showInventory();
        else if (action.equals("Tools.ItemEx")) activity.showExpandItem();
        else if (action.equals("Tools.Exchange")) { if (!PreviewActivity.playerTradeAction(7, 0, 0, 0)) Toast.makeText(activity, R.string.trade_action_failed, Toast.LENGTH_SHORT).show(); }
        else if (action.equals("Tools.PK")) showPkModes();
        else if (action.equals("Player.Market")) { boolean sent = PreviewActivity.serviceAction(6, 0, 0, 0);
                // The request result is logged and a refusal is reported with a toast.
                Log.i("JX_SERVICE", "SuperShop request queued=" + sent);
                if (!sent) Toast.makeText(activity, R.string.ui_chua_the_mo_ky_tran_cac, Toast.LENGTH_SHORT).show(); }
        else if (action.equals("Player.MarketOnline")) activity.showShopOnline();
        else if (action.equals("Player.AutoPlay")) activity.showAutoPlay();
        else if (action.equals("Tools.Skills")) activity.showSkills();
        else if (action.equals("Tools.Faction")) activity.showGuild();
        else if (action.equals("Tools.Friend")) activity.showFriends();
        else if (action.equals("Tools.Team")) activity.showTeam();
        else if (action.equals("Header.WorldSort")) activity.showStrengthRank();
        else if (action.equals("Player.HoatDong")) activity.showHoatDong();
        else if (action.equals("Tools.Options")) activity.showSystemMenu();
        else if (action.equals("Mobile.WorldMap")) activity.showWorldMap();
        else if (action.equals("Mobile.StrengthRank")) activity.showStrengthRank();
        else if (action.equals("Mobile.MissionRank")) activity.showMissionRank();
        else if (action.equals("Mobile.MocHoatDong")) activity.showMocHoatDong();
        else if (action.equals("Mobile.MocNap")) activity.showMocNap();
        else if (action.equals("Mobile.BXHTongHop")) activity.showBXHTongHop();
        else if (action.equals("Mobile.ThuongMoc")) activity.showThuongMoc();
        else if (action.equals("Mobile.Companion")) activity.showCompanion();
        else if (action.equals("Mobile.TongSkills")) activity.showTongSkills();
        else if (action.equals("Mobile.Rise")) activity.showRise();
        else if (action.equals("Mobile.LifeSkill")) activity.showLifeSkill();
        else if (action.equals("Mobile.Meridians")) activity.showMeridians();
        else if (action.equals("Mobile.Sound")) activity.showOptions();
        else if (action.startsWith("Player.Item_")) {
            // An unbound slot is ignored; a bound one asks the game to use the item and toasts on
            // refusal.
            if (quickItem(Integer.parseInt(action.substring("Player.Item_".length()))) < 0) return;
            if (!PreviewActivity
                    .useQuickItem(Integer.parseInt(action.substring("Player.Item_".length()))))
                Toast.makeText(activity, R.string.ui_vat_pham_chua_san_sang, Toast.LENGTH_SHORT).show();
        }
    }

    /** Shows the PK modes; the dialog stays open when a change is refused. */
    private void showPkModes() {
        // The current mode is preselected only when it indexes the list; choosing it again just
        // closes the dialog, and another mode closes it only if the change is accepted.
        final int mode = PreviewActivity.playerPkMode();
        final String[] modes = activity.getResources().getStringArray(R.array.pk_modes);
        new android.app.AlertDialog.Builder(activity)
                .setTitle(R.string.pk_mode_title)
                .setSingleChoiceItems(modes, mode >= 0 && mode < modes.length ? mode : -1,
                        (dialog, selected) -> {
                            if (selected == mode || PreviewActivity.playerPkAction(selected)) {
                                dialog.dismiss();
                            } else {
                                Toast.makeText(activity, R.string.pk_mode_failed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
                .setNegativeButton(R.string.action_cancel, null).show();
    }
}
