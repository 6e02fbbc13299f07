/*
 * Holds the on-screen settings for scheduled activity check-ins: a list of up to 20 timed entries
 * plus six on/off flags, stored in private SharedPreferences and pushed to
 * PreviewActivity.configureAutoActivity. The constructor binds the page controls, loads the saved
 * flags and entries, then sorts and syncs them. draw paints the form from the current draft fields
 * and list state, and tap routes each touch to the first control it hits. Every change to entries
 * or flags goes through save, which sorts, syncs, persists and finally runs the applyAuto
 * callback.
 */
package net.evnelix.mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import net.evnelix.mobile.preview.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each entry is an int triple {minute of day, activity index, mode plus 101 if team}. The draft
 * fields hour, minute, activityId, mode and teamSetting only become an entry when the add button
 * is tapped.
 */
final class AutoActivitySettings {
    private static final String[] ACTIVITIES = {"N/A", "PLĐ", "VA", "TT"};
    private static final String[] MODES = {"", "thường", "khó", "ác mộng", "siêu kk"};
    private static final String[] KEYS = {
        "AutoBaoDanhCK", "Column_AutoBaoDanh", "AutoBD_TeamCK", "AT_Hh", "AT_Mm",
        "AT_FilterEdit", "AT_FilterPopupBtn", "AT_FilterEdit_Mode", "AT_FilterPopupBtn_Mode",
        "AT_FilterDelBtn", "AT_FilterDelAll", "AT_FilterAddBtn", "AT_FilterListSdw",
        "AT_FilterL", "AT_FilterL_Scroll", "BOT_TKCK", "BOT_VACK", "BOT_PLDCK",
        "BOT_LienDauCK", "BOT_CTCCK", "Guide_HoatDong", "LagTKCK", "UseLagItem_Guide"};

    private final PreviewActivity activity;
    private final SharedPreferences prefs;
    private final Map<String, PcUi.Control> controls;
    private final PcUiRenderer ui;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * flags[0] is the main toggle; flags[1] to flags[5] follow the five BOT_ keys in KEYS order.
     */
    private final int[] flags = new int[6];
    private final ArrayList<int[]> entries = new ArrayList<>();
    /**
     * A shared array supplied by the caller; only slots 17 and 18 are read or toggled here.
     */
    private final int[] values;
    private final Runnable applyAuto;
    /**
     * offset is the first visible list row and selected is the chosen row, with -1 meaning none.
     */
    private int hour = 8, minute = 0, activityId = 0, mode = 0, offset = 0, selected = -1;
    private boolean teamSetting;

    AutoActivitySettings(PreviewActivity activity, Map<String, PcUi.Control> controls, PcUiRenderer ui,
            int[] values, Runnable applyAuto) {
        this.activity = activity;
        this.controls = controls;
        this.ui = ui;
        this.values = values;
        this.applyAuto = applyAuto;
        prefs = activity.getSharedPreferences("pc-auto-activity", Activity.MODE_PRIVATE);
        // Each key is bound under "Page" with a kind chosen by name: seven keys are TEXT, two are
        // WINDOW and the rest are BUTTON.
        for (String key : KEYS) {
            PcUi.Kind kind = key.equals("Column_AutoBaoDanh") || key.equals("AT_Hh") || key.equals("AT_Mm")
                    || key.equals("AT_FilterEdit") || key.equals("AT_FilterEdit_Mode")
                    || key.equals("AT_FilterL") || key.equals("Guide_HoatDong")
                ? PcUi.Kind.TEXT
                : key.equals("AT_FilterListSdw") || key.equals("AT_FilterL_Scroll") ? PcUi.Kind.WINDOW : PcUi.Kind.BUTTON;
            PcUi.bind(controls, key, kind, "Page");
        }
        for (int i = 0; i < flags.length; i++) flags[i] = prefs.getInt("flag" + i, 0);
        // Any malformed JSON drops every loaded entry. Rows past the 20th and rows failing valid
        // are skipped one by one.
        try {
            JSONArray saved = new JSONArray(prefs.getString("entries", "[]"));
            for (int i = 0; i < Math.min(20, saved.length()); i++) {
                int[] row = new int[3];
                JSONArray source = saved.getJSONArray(i);
                row[0] = source.getInt(0); row[1] = source.getInt(1); row[2] = source.getInt(2);
                if (valid(row)) entries.add(row);
            }
        } catch (JSONException e) { entries.clear(); }
        sort();
        sync();
    }

    /**
     * A row must have a time from 0 to 1439, an activity from 1 to 3 (so index 0 is never stored)
     * and a combined mode from 0 to 105.
     */
    private static boolean valid(int[] row) {
        return row.length == 3 && row[0] >= 0 && row[0] < 1440 && row[1] >= 1 && row[1] <= 3
            && row[2] >= 0 && row[2] <= 105;
    }

    private PcUi.Control control(String key) { return controls.get(key); }

    private boolean inside(PcUi.Control control, float x, float y) {
        return control != null && x >= control.x && y >= control.y
            && x < control.x + control.w && y < control.y + control.h;
    }

    /**
     * Text and window controls accept any point inside their bounds. Buttons must also pass
     * ui.hit.
     */
    private boolean hit(String key, float x, float y) {
        PcUi.Control control = control(key);
        return inside(control, x, y) && (control.kind == PcUi.Kind.TEXT
            || control.kind == PcUi.Kind.WINDOW || ui.hit(control, x, y));
    }

    private void field(Canvas canvas, String key, String value) {
        PcUi.Control control = control(key);
        paint.setColor(0xff202526);
        canvas.drawRect(control.x, control.y, control.x + control.w, control.y + control.h, paint);
        ui.editText(canvas, control, value);
    }

    private void button(Canvas canvas, String key, boolean checked) {
        PcUi.Control control = control(key);
        control.checked = checked;
        ui.checkbox(canvas, control);
    }

    private String label(int[] row) {
        // row[2] holds the mode, plus 101 for team entries
        int team = row[2] / 101, stored = row[2] % 101;
        return String.format(Locale.US, "%02d:%02d  %s  %s  %s", row[0] / 60, row[0] % 60,
            ACTIVITIES[row[1]], team != 0 ? "đ.đội" : "c.nhân", MODES[Math.min(4, stored)]);
    }

    private void sort() {
        // entries at minute 0 sort last
        entries.sort((a, b) -> Integer.compare(a[0] == 0 ? 1440 : a[0], b[0] == 0 ? 1440 : b[0]));
    }

    /**
     * The entries are flattened into one array of consecutive triples, e.g. two entries give six
     * ints. The result is whatever configureAutoActivity returns.
     */
    private boolean sync() {
        int[] data = new int[entries.size() * 3];
        for (int i = 0; i < entries.size(); i++) System.arraycopy(entries.get(i), 0, data, i * 3, 3);
        return PreviewActivity.configureAutoActivity(flags, data);
    }

    private void save() {
        sort();
        // If the configuration is rejected, the in-memory change stays but nothing is written and
        // applyAuto does not run.
        if (!sync()) {
            Toast.makeText(activity, R.string.ui_thiet_lap_hoat_dong_khong_hop_le, Toast.LENGTH_LONG).show();
            return;
        }
        JSONArray saved = new JSONArray();
        for (int[] row : entries) {
            JSONArray item = new JSONArray();
            for (int value : row) item.put(value);
            saved.put(item);
        }
        SharedPreferences.Editor editor = prefs.edit().putString("entries", saved.toString());
        for (int i = 0; i < flags.length; i++) editor.putInt("flag" + i, flags[i]);
        editor.apply();
        applyAuto.run();
    }

    void draw(Canvas canvas) {
        button(canvas, "AutoBaoDanhCK", flags[0] != 0);
        ui.text(canvas, control("Column_AutoBaoDanh"), null);
        field(canvas, "AT_Hh", String.format(Locale.US, "%02d", hour));
        field(canvas, "AT_Mm", String.format(Locale.US, "%02d", minute));
        field(canvas, "AT_FilterEdit", ACTIVITIES[activityId]);
        ui.button(canvas, control("AT_FilterPopupBtn"));
        field(canvas, "AT_FilterEdit_Mode", MODES[mode]);
        ui.button(canvas, control("AT_FilterPopupBtn_Mode"));
        button(canvas, "AutoBD_TeamCK", teamSetting);
        ui.button(canvas, control("AT_FilterAddBtn"));
        ui.button(canvas, control("AT_FilterDelBtn"));
        ui.button(canvas, control("AT_FilterDelAll"));
        PcUi.Control shadow = control("AT_FilterListSdw"), list = control("AT_FilterL");
        PcUi.Control scroll = control("AT_FilterL_Scroll");
        ArrayList<String> labels = new ArrayList<>();
        for (int[] row : entries) labels.add(label(row));
        // The renderer returns the clamped offset, so later taps page and select against the same
        // rows that were drawn.
        offset = AutoListRenderer.draw(canvas, paint, list, shadow, list, scroll, labels, offset, selected);
        ui.text(canvas, control("Guide_HoatDong"), null);
        for (String key : new String[] {"BOT_TKCK", "BOT_VACK", "BOT_PLDCK", "BOT_LienDauCK", "BOT_CTCCK"})
            button(canvas, key, flags[java.util.Arrays.asList(KEYS).indexOf(key) - 14] != 0);
        button(canvas, "UseLagItem_Guide", values[18] != 0);
        button(canvas, "LagTKCK", values[17] != 0);
    }

    /**
     * The typed number is clamped to 0..max, e.g. 75 for minutes becomes 59. Empty or unparsable
     * input, including values too large for an int, leaves the value unchanged.
     */
    private void number(String title, int value, int max, IntConsumer setter) {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(Integer.toString(value)); input.selectAll();
        KeyboardDialogs.builder(activity)
            .setTitle(title).setView(input)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_save, (dialog, which) -> {
                try { setter.accept(Math.max(0, Math.min(max, Integer.parseInt(input.getText().toString())))); }
                catch (NumberFormatException ignored) {}
            }).show();
    }

    private void choose(String title, String[] values, int checked, IntConsumer setter) {
        KeyboardDialogs.builder(activity)
            .setTitle(title)
            .setSingleChoiceItems(values, checked, (dialog, which) -> { setter.accept(which); dialog.dismiss(); })
            .show();
    }

    /**
     * Controls are tested in a fixed order and the first hit wins. Checkbox toggles save at once,
     * while the time, activity, mode and team fields only change the draft.
     */
    boolean tap(float x, float y) {
        if (hit("AutoBaoDanhCK", x, y)) { flags[0] ^= 1; save(); return true; }
        for (int i = 0; i < 5; i++) if (hit(KEYS[15 + i], x, y)) { flags[1 + i] ^= 1; save(); return true; }
        if (hit("LagTKCK", x, y)) { values[17] ^= 1; save(); return true; }
        if (hit("UseLagItem_Guide", x, y)) { values[18] ^= 1; save(); return true; }
        if (hit("AT_Hh", x, y)) { number("Giờ báo danh", hour, 23, v -> hour = v); return true; }
        if (hit("AT_Mm", x, y)) { number("Phút báo danh", minute, 59, v -> minute = v); return true; }
        if (hit("AT_FilterEdit", x, y) || hit("AT_FilterPopupBtn", x, y)) {
            choose("Hoạt động", ACTIVITIES, activityId, v -> activityId = v); return true;
        }
        if (hit("AT_FilterEdit_Mode", x, y) || hit("AT_FilterPopupBtn_Mode", x, y)) {
            choose("Độ khó", MODES, mode, v -> mode = v); return true;
        }
        if (hit("AutoBD_TeamCK", x, y)) { teamSetting = !teamSetting; return true; }
        if (hit("AT_FilterAddBtn", x, y)) {
            // Activity 0 is refused, and so is 00:00, because a time of 0 is what sort pushes to
            // the end.
            if (activityId == 0 || hour == 0 && minute == 0) {
                Toast.makeText(activity, R.string.ui_hay_chon_thoi_gian_va_hoat_dong, Toast.LENGTH_SHORT).show();
                return true;
            }
            // For example, 08:30 gives 510. An existing entry at the same minute blocks the add
            // whatever its activity.
            int time = hour * 60 + minute;
            for (int[] row : entries) if (row[0] == time) {
                Toast.makeText(activity, R.string.ui_thoi_gian_nay_da_co_hoat_dong, Toast.LENGTH_SHORT).show();
                return true;
            }
            if (entries.size() >= 20) {
                Toast.makeText(activity, R.string.ui_toi_da_20_lich_bao_danh, Toast.LENGTH_SHORT).show();
                return true;
            }
            // Team entries store 101 plus mode, so mode 2 as a team entry becomes 103. That is how
            // label and valid expect the value.
            entries.add(new int[] {time, activityId, (teamSetting ? 101 : 0) + mode});
            selected = -1; save(); return true;
        }
        if (hit("AT_FilterDelBtn", x, y)) {
            if (selected >= 0 && selected < entries.size()) { entries.remove(selected); selected = -1; save(); }
            return true;
        }
        if (hit("AT_FilterDelAll", x, y)) {
            KeyboardDialogs.builder(activity)
                .setMessage(R.string.ui_xoa_toan_bo_lich_bao_danh)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_delete, (dialog, which) -> {
                    entries.clear(); selected = -1; offset = 0; save();
                }).show();
            return true;
        }
        PcUi.Control list = control("AT_FilterL");
        if (inside(list, x, y)) {
            // Rows are 16 px tall. With offset 2, a tap 40 px below the list top selects row 2 + 2
            // = 4, and a row past the end clears the selection.
            int index = offset + (int) ((y - list.y) / AutoListRenderer.ROW_HEIGHT);
            selected = index < entries.size() ? index : -1;
            return true;
        }
        PcUi.Control scroll = control("AT_FilterL_Scroll");
        if (inside(scroll, x, y)) {
            int rows = AutoListRenderer.visibleRows(list);
            // A tap in the top half pages up by one screen of rows, and one in the bottom half
            // pages down. For example, with 12 entries and 3 rows, the offset stops at 9.
            offset = y < scroll.y + scroll.h / 2f ? Math.max(0, offset - rows)
                : Math.min(Math.max(0, entries.size() - rows), offset + rows);
            return true;
        }
        return false;
    }
}
