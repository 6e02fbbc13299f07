/*
 * Runs the war horse panel: the live level and experience come from two task counters, a preview
 * lets the player browse each level's horse, and an upgrade button starts a confirmed upgrade. The
 * confirm handler copies level, experience and world into the confirmed fields and starts the
 * effect. animate() sends the request only when the effect ends and that copy still matches the
 * live state, while update() and dismiss() stop a playing effect. viewLevel is the browsed level
 * and snaps back to the live level on show() and whenever level or experience changes.
 */
package net.evnelix.mobile;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Locale;

import net.evnelix.mobile.preview.R;

/** War horse panel: level, experience, preview and upgrade. */
final class PcRise extends PcProgression {
    /**
     * -1 means no level has been browsed yet, so the next update() sets it to the live level.
     */
    int viewLevel = -1;
    final InventoryUi catalog;
    int confirmedLevel;
    int confirmedExp;
    int confirmedWorld;
    long effectStart;
    boolean playing;

    PcRise(PreviewActivity a) throws IOException {
        super(a, "UiRise");
        catalog = new InventoryUi(a);
        bind(PcUi.Kind.TEXT, "Title", "TitleChienMa", "ExpChienMa");
        bind(PcUi.Kind.BUTTON, "CloseBtn", "LayNgua", "NangCap", "LeftBtn", "RightBtn");
        bind(PcUi.Kind.IMAGE, "ExpBar_Bg");
        controls.get("LayNgua").visible = false;
        PcUi.Control row = controls.get("EquipBoxLayout"), box = controls.get("EquipBox");
        // Lays out five copies of EquipBox in a row from EquipBoxLayout; with row.x 10, box width
        // 40 and the default spacing 3 they land at x 10, 53, 96, 139 and 182.
        for (int i = 0; i < 5; i++) {
            PcUi.Control c = copy("EquipBox", "Equip" + i,
                    row.x + i * (box.w + row.number("Spacing", 3)), row.y);
            c.kind = PcUi.Kind.IMAGE; c.enabled = false;
        }
    }

    int exp() { return task(138); }
    /**
     * Clamped to 0..17 so it always indexes a row of horses, even when the task value is out of
     * range.
     */
    int level() { return Math.max(0, Math.min(17, task(137))); }

    @Override void show() { viewLevel = level(); super.show(); }

    @Override void update(PcServices.State s) {
        int oldLevel = level(), oldExp = exp();
        super.update(s);
        // Old values are read before super.update so that a real level or experience change can be
        // detected and the preview reset to it.
        if (viewLevel < 0 || oldLevel != level() || oldExp != exp()) viewLevel = level();
        if (playing && (level() != confirmedLevel || exp() != confirmedExp
                || state.world != confirmedWorld)) playing = false;
    }

    @Override String value(String id) {
        return id.equals("TitleChienMa") ? horses.get(level())[3] + " [cấp " + level() + "]"
                : id.equals("ExpChienMa") ? exp() + "/" + horses.get(level())[2] : null;
    }

    @Override void animate() {
        // The effect lasts 66 ms per frame, at least 66 ms and at most 5000 ms: 20 frames give
        // 1320 ms and 100 frames hit the 5000 ms cap.
        if (playing && SystemClock.elapsedRealtime() - effectStart
                >= Math.min(5000, Math.max(66, effect.size() * 66))) {
            playing = false;
            if (level() == confirmedLevel && exp() == confirmedExp && state.world == confirmedWorld)
                send(10, confirmedLevel, confirmedExp);
        }
    }
    @Override void draw(Canvas c) {
        controls.get("LeftBtn").enabled = !playing && viewLevel > 0;
        // Browsing stops at 16 because the upgrade target is never above 17; viewLevel can still
        // be 17 when the live level is 17.
        controls.get("RightBtn").enabled = !playing && viewLevel < 16;
        controls.get("NangCap").enabled = !playing && state.specialPending == 0 && level() < 17;
        drawBase(c);
        // A needed value of 0 shows an empty bar instead of dividing by zero; exp 250 of 1000
        // fills 0.25 and reads "25.00%".
        int needed = num(horses.get(level())[2]); progress(c, "ExpBar", needed > 0 ? (float) exp() / needed : 0,
                String.format(Locale.ROOT, "%.2f%%", needed > 0 ? exp() * 100.0 / needed : 0));

        String[] selected = horses.get(viewLevel); String[] item = catalog.metadata.get("horse:" + selected[4]);
        if (item != null) icon(c, (int) Long.parseLong(item[4]), box(controls.get("ObjectChienMa")));
        PcUi.Control pad = controls.get("Preview"); int facing = pad == null ? -1 : pad.number("Direction", -1);
        int rotateMs = pad == null ? 8000 : pad.number("RotationMs", 8000);
        // With no fixed Direction, the facing cycles through 0..63 once per rotation period, which
        // is at least 1000 ms; 10000 ms elapsed with an 8000 ms period gives 2000 * 64 / 8000 =
        // 16.
        if (facing < 0) facing = (int) ((SystemClock.elapsedRealtime() - epoch)
                % Math.max(1000, rotateMs) * 64L / Math.max(1000, rotateMs));
        if (viewLevel < 17) actor(c, -1, num(selected[5]), facing, pad == null ? 150 : pad.number("X", 150),
                pad == null ? 211 : pad.number("Y", 211), null);
        PcUi.Control content = controls.get("ContentList"); label(c, "Dưới ngựa vẫn được +100% chỉ số\nTrừ thuộc tính tốc độ di chuyển",
                content.x, content.y, content.w, content.h, 12, 0xffbedcbe);
        if (!playing || effect.isEmpty()) return;
        PcUi.Control fx = controls.get("UpgradeEffect");
        // The frame index advances every 66 ms and is held at the last frame until animate() ends
        // the effect.
        Bitmap b = sprites.bitmap(effect.get(Math.min(effect.size() - 1, (int) ((SystemClock.elapsedRealtime() - effectStart) / 66))));
        if (b != null) { paint.setColor(Color.WHITE); c.drawBitmap(b, fx.x, fx.y, paint); }
    }

    @Override void activate(String id) {
        if (id.equals("CloseBtn")) dismiss();
        else if (id.equals("LeftBtn") && viewLevel > 0) viewLevel--;
        else if (id.equals("RightBtn") && viewLevel < 16) viewLevel++;
        else if (id.equals("NangCap") && !playing && level() < 17) {
            int expectedLevel = level(), expectedExp = exp(), expectedWorld = state.world;
            // The last number falls by 10 per current level and never drops below 25: level 3
            // gives 70, and level 8 gives 25, not 20.
            popup = new AlertDialog.Builder(activity).setTitle(R.string.ui_dot_pha_chien_ma).setMessage(activity.getString(R.string.rise_upgrade_confirm, horses.get(expectedLevel + 1)[3], expectedLevel + 1, Math.max(25, 100 - expectedLevel * 10)))
                    .setNegativeButton(R.string.action_cancel, null).setPositiveButton(R.string.ui_dot_pha, (d, w) -> {
                        // The dialog can stay open while the state changes, so the handler checks
                        // again against the values captured when the button was pressed.
                        if (!opened() || level() != expectedLevel || exp() != expectedExp
                                || state.world != expectedWorld || state.specialPending != 0) {
                            toast(activity.getString(R.string.ui_thong_tin_chien_ma_da_thay_doi)); return;
                        }
                        confirmedLevel = expectedLevel; confirmedExp = expectedExp;
                        confirmedWorld = expectedWorld; effectStart = SystemClock.elapsedRealtime(); playing = true;
                    }).show();
        }
    }

    @Override void touch(float x, float y, boolean long_press) {
        if (box(controls.get("ObjectChienMa")).contains(x, y)) {
            String[] h = horses.get(viewLevel); String[] item = catalog.metadata.get("horse:" + h[4]);
            if (item != null) popup = new AlertDialog.Builder(activity).setTitle(h[3] + " [cấp " + viewLevel + "]")
                    .setMessage(clean(item[7])).setPositiveButton(R.string.action_close, null).show();
        }
    }
    /**
     * Clearing playing here keeps animate() from sending a pending upgrade after the panel is
     * closed.
     */
    @Override void dismiss() { playing = false; super.dismiss(); }
}
