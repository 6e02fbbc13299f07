/*
 * Shows a row of up to 20 effect icons with their remaining time, and opens a description dialog
 * when one is tapped. The constructor loads layout from UiMiniSkill.ini, or uses built-in
 * geometry, and reads two TSV tables. update() takes a flat snapshot from PreviewActivity and
 * records when it was taken. draw() and describe() count remaining time down from that moment, and
 * touch() hit-tests with the same slot positions draw() uses. stop() clears effects, press state
 * and any open dialog.
 */
package net.evnelix.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.evnelix.mobile.preview.R;

final class PcMiniSkill {

    private final PreviewActivity activity;
    private final PcSprites sprites;
    /**
     * Effect id to {display code, sprite id}, read from mini-skills.tsv; update() keeps only
     * effects whose ids appear here.
     */
    private final Map<Integer, int[]> mapping = new HashMap<>();
    /**
     * Effect id to the name in column 8 of skills.tsv; describe() builds a label from the id when
     * no name is stored.
     */
    private final Map<Integer, String> names = new HashMap<>();
    /**
     * Per-id cache of parsed skill-details files, filled on first tap by describe().
     */
    private final Map<Integer, PcSkillDetails> details = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Current effects as {id, second value, remaining ticks} triples in snapshot order; the list
     * index is the slot position.
     */
    private final ArrayList<int[]> effects = new ArrayList<>();
    private final PcUi.Control root;
    private final PcUi.Control icon;
    private final PcUi.Control time;
    private final int start;
    private final int step;
    private final int iconTop;
    private final int timeTop;

    /**
     * uptimeMillis when the current snapshot was taken; ticks() measures elapsed time from here.
     */
    private long sampled;
    private AlertDialog tooltip;
    private boolean hidden;
    private boolean captured;
    /**
     * Effect id, not index, pressed at ACTION_DOWN, or -1; the dialog opens on release only if the
     * same id is still under the finger.
     */
    private int pressed = -1;

    PcMiniSkill(PreviewActivity activity, PcSprites sprites) throws IOException {
        this.activity = activity;
        this.sprites = sprites;
        Map<String, PcUi.Control> controls = new LinkedHashMap<>();
        // A missing or unreadable ini leaves controls empty, and the null check below then
        // switches to the fallback geometry.
        try (Reader reader = new InputStreamReader(
                activity.getAssets().open("UiMiniSkill.ini"), StandardCharsets.UTF_8)) {
            controls = PcUi.read(reader, "");
        } catch (IOException error) {
            Log.w("JX_HUD", "UiMiniSkill.ini unavailable; using built-in mobile geometry", error);
        }
        PcUi.Control main = controls.get("Main");
        PcUi.Control image = controls.get("BuffImage");
        PcUi.Control remaining = controls.get("txtBuffTime");
        // If any one of the three controls is missing, all three are replaced together, so the
        // geometry comes from a single source.
        if (main == null || image == null || remaining == null) {
            Log.w("JX_HUD", "UiMiniSkill.ini incomplete; using built-in mobile geometry");
            main = fallback("Main",
                    "Left", "0", "Top", "0", "Width", "500", "Height", "50");
            image = fallback("BuffImage", "Width", "24", "Height", "24",
                    "StartDiff", "4,27", "BuffTop", "20", "txtBuffTop", "44");
            remaining = fallback("txtBuffTime", "Width", "26", "Height", "12", "Font", "12");
        }
        root = main;
        icon = image;
        time = remaining;
        // StartDiff is offset,spacing: slot i starts at root.x + start + i * step, so with the
        // default 4,27 slot 2 begins 58 units right of the panel.
        String[] steps = icon.value("StartDiff", "4,27").split(",");
        start = Integer.parseInt(steps[0]);
        step = Integer.parseInt(steps[1]);
        iconTop = icon.number("BuffTop", 20);
        timeTop = icon.number("txtBuffTop", 44);

        try (BufferedReader reader = reader("mini-skills.tsv")) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] cells = line.split("\t");
                // Columns are id, display code and sprite id; the sprite id goes through
                // Long.parseLong and an int cast, so values above Integer.MAX_VALUE wrap into the
                // int range instead of failing.
                mapping.put(Integer.parseInt(cells[0]), new int[]{
                    Integer.parseInt(cells[1]), (int) Long.parseLong(cells[2])
                });
            }
        }
        try (BufferedReader reader = reader("skills.tsv")) {
            for (String line; (line = reader.readLine()) != null; ) {
                // The -1 limit keeps trailing empty cells, so a row with an empty name still has
                // nine cells; shorter rows are ignored.
                String[] cells = line.split("\t", -1);
                if (cells.length >= 9) {
                    names.put(Integer.parseInt(cells[0]), cells[8]);
                }
            }
        }
    }

    /**
     * Builds a control from alternating key/value arguments and stores the keys lower-cased; a
     * trailing unpaired argument is dropped.
     */
    private static PcUi.Control fallback(String name, String... values) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) {
            map.put(values[i].toLowerCase(java.util.Locale.ROOT), values[i + 1]);
        }
        return new PcUi.Control(name, map);
    }

    private BufferedReader reader(String path) throws IOException {
        return new BufferedReader(new InputStreamReader(
                activity.getAssets().open(path), StandardCharsets.UTF_8));
    }

    void stop() {
        effects.clear();
        pressed = -1;
        captured = false;
        if (tooltip != null) {
            tooltip.dismiss();
            tooltip = null;
        }
    }

    /**
     * Reads the snapshot as flat triples and ignores a trailing incomplete one. Unmapped ids are
     * skipped and at most 20 effects are kept; a null snapshot leaves the list empty.
     */
    void update() {
        hidden = activity.getSharedPreferences("pc-options", Context.MODE_PRIVATE)
            .getBoolean("hideMiniSkill", false);
        int[] snapshot = PreviewActivity.miniSkillsSnapshot();
        sampled = SystemClock.uptimeMillis();
        effects.clear();
        if (snapshot == null) {
            return;
        }
        for (int i = 0; i + 2 < snapshot.length && effects.size() < 20; i += 3) {
            if (mapping.containsKey(snapshot[i])) {
                effects.add(new int[] { snapshot[i], snapshot[i + 1], snapshot[i + 2] });
            }
        }
    }

    // Remaining time in game ticks (18 per second), counted down since the last snapshot.
    private int ticks(int[] effect) {
        // The two special ids and negative values are returned unchanged rather than counted down;
        // for example 540 ticks sampled 5000 ms ago gives 540 - 90 = 450.
        if (effect[0] == 1976 || effect[0] == 1883 || effect[2] < 0) {
            return effect[2];
        }
        return Math.max(0, effect[2]
            - (int) ((SystemClock.uptimeMillis() - sampled) * 18L / 1000L));
    }

    /**
     * The two special ids show their raw count with a fixed suffix; any other value picks a unit
     * by its size.
     */
    private String duration(int[] effect) {
        int left = ticks(effect);
        int display = mapping.get(effect[0])[0];
        if (effect[0] == 1976) {
            return left + " Nội";
        }
        if (effect[0] == 1883) {
            return left + " Âm";
        }
        // Up to 180 ticks (10 s), the value rounds up to whole seconds with a floor of 1s, e.g.
        // 100 ticks gives (100+17)/18 = 6s; display code 2 or a negative value shows N/A instead.
        if (left <= 180) {
            return display == 2 || left < 0 ? "N/A" : Math.max(1, (left + 17) / 18) + "s";
        }
        // Below 1080 ticks (one minute), seconds are truncated, e.g. 900 gives 50s.
        if (left < 1_080) {
            return left / 18 + "s";
        }
        // Below 64800 ticks (one hour), whole minutes are shown, e.g. 5000 / 1080 gives 4m.
        if (left < 64_800) {
            return left / 1_080 + "m";
        }
        // Whole minutes divided by 60 give fractional hours, e.g. 100000 ticks is 92 minutes,
        // shown as 1.5h.
        if (left < 1_555_200) {
            return String.format(java.util.Locale.ROOT, "%.1fh", left / 1_080 / 60f);
        }
        // 25920 ticks is 24 minutes, so dividing by 60 again gives days, e.g. 2000000 ticks gives
        // 77, shown as 1.3d.
        return String.format(java.util.Locale.ROOT, "%.1fd", left / 25_920 / 60f);
    }

    void draw(Canvas canvas) {
        if (hidden) {
            return;
        }
        for (int i = 0; i < effects.size(); i++) {
            int[] effect = effects.get(i);
            int[] skill = mapping.get(effect[0]);
            float left = root.x + start + i * step;
            float top = root.y + iconTop;
            // An effect that has counted down to zero is skipped but keeps its slot, so later
            // icons don't shift until the next update().
            if (effect[2] >= 0 && ticks(effect) == 0
                    && effect[0] != 1976 && effect[0] != 1883) {
                continue;
            }
            Bitmap bitmap = sprites.bitmap(skill[1]);
            paint.setColor(Color.WHITE);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null,
                    new RectF(left, top, left + icon.w, top + icon.h), paint);
            } else {
                paint.setColor(0x99303030);
                canvas.drawRect(left, top, left + icon.w, top + icon.h, paint);
                paint.setColor(Color.WHITE);
                paint.setTextSize(13);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("?", left + icon.w / 2f, top + 17, paint);
            }
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(time.font);
            // Display code 1 draws the time in red, and any other code in green.
            paint.setColor(skill[0] == 1 ? 0xFFFF0000 : 0xFF37E73F);
            paint.setShadowLayer(1, 0, 1, Color.BLACK);
            // Subtracting the negative ascent puts the top of the text at timeTop.
            canvas.drawText(duration(effect), left + time.w / 2f,
                root.y + timeTop - paint.getFontMetrics().ascent, paint);
            paint.clearShadowLayer();
        }
    }

    /**
     * Returns the slot under a point in unscaled layout units, or -1. The box is at least one slot
     * spacing wide and spans from the icon top to the bottom of the time text.
     */
    private int hit(float x, float y) {
        if (hidden) {
            return -1;
        }
        for (int i = 0; i < effects.size(); i++) {
            float left = root.x + start + i * step;
            if (x >= left && x < left + Math.max(icon.w, step)
                    && y >= root.y + iconTop && y < root.y + timeTop + time.h) {
                return i;
            }
        }
        return -1;
    }

    /**
     * ACTION_DOWN on a slot captures the gesture, and every later event is consumed while it stays
     * captured. ACTION_UP opens the dialog only when it lands on an effect with the pressed id.
     */
    boolean touch(MotionEvent event, float scale) {
        int action = event.getActionMasked();
        float x = event.getX() / scale;
        float y = event.getY() / scale;
        if (action == MotionEvent.ACTION_DOWN) {
            int index = hit(x, y);
            captured = index >= 0;
            pressed = captured ? effects.get(index)[0] : -1;
            return captured;
        }
        if (!captured) {
            return false;
        }
        if (action == MotionEvent.ACTION_UP) {
            int index = hit(x, y);
            captured = false;
            if (index >= 0 && effects.get(index)[0] == pressed) {
                describe(effects.get(index));
            }
            pressed = -1;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            captured = false;
            pressed = -1;
        }
        return true;
    }

    /**
     * If the details file can't be read, the body holds only the name and the effect's second
     * value. Any earlier dialog is dismissed first, so only one is open at a time.
     */
    private void describe(int[] effect) {
        String name = names.getOrDefault(effect[0], "Kỹ năng " + effect[0]);
        String body;
        try {
            PcSkillDetails detail = details.get(effect[0]);
            if (detail == null) {
                try (Reader reader = reader("skill-details/" + effect[0] + ".tsv")) {
                    detail = new PcSkillDetails(reader, effect[0]);
                }
                details.put(effect[0], detail);
            }
            body = PcSkills.resolveSkillText(detail.text(name, effect[1], 0, 0, false));
        } catch (IOException error) {
            body = name + "\nCấp " + effect[1];
        }
        if (tooltip != null) {
            tooltip.dismiss();
        }
        tooltip = new AlertDialog.Builder(activity)
            .setTitle(name)
            .setMessage(new SpannableStringBuilder(PcSkillDescriptionStyle.format(body))
                .append("\n\n").append(activity.getString(
                    R.string.mini_skill_remaining, "", duration(effect)).trim()))
            .setPositiveButton(R.string.action_close, null)
            .show();
    }
}
