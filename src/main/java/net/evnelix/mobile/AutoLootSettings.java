/*
 * Provides the settings page for automatic item pickup. The constructor binds the page's controls,
 * reads attribute names from the auto-filters.tsv asset, and restores saved toggles and filters
 * from SharedPreferences before pushing them through sync. draw paints the current state and
 * stores the list scroll offset that AutoListRenderer returns. tap maps a touch to the first
 * matching control and changes state; toggles, mode and filter edits then go through save, which
 * writes preferences only when configureAutoLoot accepts the new setting. attribute, amount,
 * offset and selected are shared between draw and tap and live only in memory.
 */
package net.evnelix.mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.IntConsumer;

import net.evnelix.mobile.preview.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Settings page for picking up items. values holds {pick on, money, medicine, other items,
 * equipment mode}; the filter list holds {attribute id from auto-filters.tsv, minimum value}
 * pairs, at most 10. Both are pushed to configureAutoLoot on construction and on every change.
 */
final class AutoLootSettings {
    /**
     * Index of the equipment mode inside values; values[MODE] in turn indexes MODES, so it must
     * stay within 0..2.
     */
    private static final int MODE = 4;
    private static final int MAX_FILTERS = 10;
    private static final String[] MODES = {"Không nhặt", "Tất cả trang bị", "Trang bị đạt bộ lọc"};
    /**
     * Order matters: indices 0..3 are the toggles stored in values[0..3].
     */
    private static final String[] KEYS = {
        "LootCK", "LootMoneyCK", "LootMedicineCK", "LootOtherCK", "LootEquipTxt", "LootEquipEdit",
        "LootEquipPopupBtn", "LootFilterGuide", "LootFilterEdit", "LootFilterPopupBtn",
        "LootValueEdit", "LootFilterAddBtn", "LootFilterDelBtn", "LootFilterListSdw", "LootFilterL",
        "LootFilterL_Scroll"};

    private final PreviewActivity activity;
    private final SharedPreferences prefs;
    private final Map<String, PcUi.Control> controls;
    private final PcUiRenderer ui;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Defaults: pick up on, with money, medicine and every equipment.
    private final int[] values = {1, 1, 1, 0, 1};
    private final ArrayList<int[]> filters = new ArrayList<>();
    private final ArrayList<Integer> attributeIds = new ArrayList<>();
    private final ArrayList<String> attributeNames = new ArrayList<>();
    /**
     * attribute indexes attributeIds and attributeNames in step. amount is the minimum for the
     * next added filter. offset is the first visible list row, and selected is a filter index or
     * -1 for none.
     */
    private int attribute, amount, offset, selected = -1;

    AutoLootSettings(PreviewActivity activity, Map<String, PcUi.Control> controls, PcUiRenderer ui)
            throws IOException {
        this.activity = activity;
        this.controls = controls;
        this.ui = ui;
        // Keys used in this file: "value0".."value4" for values and "filters" for the JSON list.
        prefs = activity.getSharedPreferences("pc-auto-loot", Activity.MODE_PRIVATE);
        for (String key : KEYS) {
            // The kind comes from the key alone. For example, "LootEquipEdit" ends in Edit and
            // becomes TEXT, "LootFilterL_Scroll" becomes WINDOW, and "LootFilterAddBtn" falls
            // through to BUTTON. hit counts TEXT and WINDOW controls by their bounds alone.
            PcUi.Kind kind = key.endsWith("Edit") || key.endsWith("Txt") || key.equals("LootFilterGuide")
                    || key.equals("LootFilterL")
                ? PcUi.Kind.TEXT
                : key.equals("LootFilterListSdw") || key.equals("LootFilterL_Scroll") ? PcUi.Kind.WINDOW : PcUi.Kind.BUTTON;
            PcUi.bind(controls, key, kind, "Page");
        }
        // Lines are "id<TAB>name" with a positive id, as PcShopOnline reads the same file.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                activity.getAssets().open("auto-filters.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // The limit of 2 keeps any later tabs inside the name, so "12\tA\tB" gives id 12
                // and name "A\tB". A line with no tab has one part and is skipped.
                String[] parts = line.split("\t", 2);
                try {
                    // A non-numeric id throws and only that line is skipped. An id of 0 or less is
                    // never added, so both lists stay the same length.
                    if (parts.length == 2 && Integer.parseInt(parts[0]) > 0) {
                        attributeIds.add(Integer.parseInt(parts[0]));
                        attributeNames.add(parts[1]);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Keys that were never saved keep the defaults above.
        for (int i = 0; i < values.length; i++) values[i] = prefs.getInt("value" + i, values[i]);
        // The mode indexes MODES when drawn, so a bad stored value is clamped.
        values[MODE] = Math.max(0, Math.min(MODES.length - 1, values[MODE]));
        try {
            // A missing entry reads as "[]". Any malformed row makes the whole list empty rather
            // than partly loaded.
            JSONArray saved = new JSONArray(prefs.getString("filters", "[]"));
            // Saved rows past the tenth are ignored.
            for (int i = 0; i < saved.length() && filters.size() < MAX_FILTERS; i++) {
                JSONArray source = saved.getJSONArray(i);
                int[] row = {source.getInt(0), source.getInt(1)};
                // Attributes no longer in the list, values of 0 or less and repeats are dropped.
                if (attributeIds.contains(row[0]) && row[1] > 0 && find(row[0]) < 0) filters.add(row);
            }
        } catch (JSONException e) { filters.clear(); }
        // The result is not checked here, so a restored setting that configureAutoLoot rejects is
        // still shown on the page.
        sync();
    }

    /**
     * Linear search over at most MAX_FILTERS rows. Returns the row holding that attribute id, or
     * -1.
     */
    private int find(int id) {
        for (int i = 0; i < filters.size(); i++) if (filters.get(i)[0] == id) return i;
        return -1;
    }

    private PcUi.Control control(String key) { return controls.get(key); }

    /**
     * The rectangle is half-open, so a point on the right or bottom edge misses. A null control
     * never matches.
     */
    private boolean inside(PcUi.Control control, float x, float y) {
        return control != null && x >= control.x && y >= control.y
            && x < control.x + control.w && y < control.y + control.h;
    }

    /**
     * TEXT and WINDOW controls match on bounds alone; buttons must also pass ui.hit.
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

    /**
     * checked is set on the shared control right before drawing, so the checkbox always reflects
     * values.
     */
    private void button(Canvas canvas, String key, boolean checked) {
        PcUi.Control control = control(key);
        control.checked = checked;
        ui.checkbox(canvas, control);
    }

    /**
     * An id missing from the asset list is shown as its number, for example 57 shows as "57".
     */
    private String name(int id) {
        int index = attributeIds.indexOf(id);
        return index < 0 ? Integer.toString(id) : attributeNames.get(index);
    }

    /**
     * Flattens the filters into pairs, so two filters give four ints.
     */
    private boolean sync() {
        int[] items = new int[filters.size() * 2];
        for (int i = 0; i < filters.size(); i++) System.arraycopy(filters.get(i), 0, items, i * 2, 2);
        // For example, filters [3,50] and [7,10] become {3,50,7,10}. The boolean from
        // configureAutoLoot decides whether save writes to preferences.
        return PreviewActivity.configureAutoLoot(values, items);
    }

    private void save() {
        // A rejected setting is kept in memory but not written.
        if (!sync()) {
            Toast.makeText(activity, R.string.ui_thiet_lap_nhat_do_khong_hop_le, Toast.LENGTH_LONG).show();
            return;
        }
        // Each filter is stored as an [id, value] array, for example [[3,50],[7,10]], which is the
        // shape the constructor reads back.
        JSONArray saved = new JSONArray();
        for (int[] row : filters) {
            JSONArray item = new JSONArray();
            for (int value : row) item.put(value);
            saved.put(item);
        }
        SharedPreferences.Editor editor = prefs.edit().putString("filters", saved.toString());
        for (int i = 0; i < values.length; i++) editor.putInt("value" + i, values[i]);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    void draw(Canvas canvas) {
        // KEYS[0..3] draw as checkboxes checked when their value is non-zero.
        for (int i = 0; i < 4; i++) button(canvas, KEYS[i], values[i] != 0);
        ui.text(canvas, control("LootEquipTxt"), null);
        field(canvas, "LootEquipEdit", MODES[values[MODE]]);
        ui.button(canvas, control("LootEquipPopupBtn"));
        ui.text(canvas, control("LootFilterGuide"), null);
        // With no attributes loaded the field is blank; otherwise attribute is always a valid
        // index, because choose only hands back positions from attributeNames.
        field(canvas, "LootFilterEdit", attributeIds.isEmpty() ? "" : attributeNames.get(attribute));
        ui.button(canvas, control("LootFilterPopupBtn"));
        field(canvas, "LootValueEdit", Integer.toString(amount));
        ui.button(canvas, control("LootFilterAddBtn"));
        ui.button(canvas, control("LootFilterDelBtn"));
        ArrayList<String> labels = new ArrayList<>();
        for (int[] row : filters) labels.add(name(row[0]) + "  ≥ " + row[1]);
        PcUi.Control list = control("LootFilterL");
        // The returned offset is kept, because tap converts a touch into a row using the offset
        // from the last draw.
        offset = AutoListRenderer.draw(canvas, paint, list, control("LootFilterListSdw"), list,
            control("LootFilterL_Scroll"), labels, offset, selected);
    }

    /**
     * The dialog has no buttons: picking an item passes its index to setter and closes the dialog
     * at once.
     */
    private void choose(int title, String[] items, int checked, IntConsumer setter) {
        KeyboardDialogs.builder(activity)
            .setTitle(title)
            .setSingleChoiceItems(items, checked, (dialog, which) -> { setter.accept(which); dialog.dismiss(); })
            .show();
    }

    /**
     * The first matching control wins. The attribute and value only shape the next added filter
     * and are not saved.
     */
    boolean tap(float x, float y) {
        // XOR switches a 0/1 toggle, and the change is saved immediately.
        for (int i = 0; i < 4; i++) if (hit(KEYS[i], x, y)) { values[i] ^= 1; save(); return true; }
        if (hit("LootEquipEdit", x, y) || hit("LootEquipPopupBtn", x, y)) {
            // The lambda runs only once the user picks an item, so the save happens then, not on
            // this tap.
            choose(R.string.ui_loai_trang_bi_can_nhat, MODES, values[MODE], v -> { values[MODE] = v; save(); });
            return true;
        }
        if (hit("LootFilterEdit", x, y) || hit("LootFilterPopupBtn", x, y)) {
            choose(R.string.ui_thuoc_tinh_loc_do, attributeNames.toArray(new String[0]), attribute, v -> attribute = v);
            return true;
        }
        if (hit("LootValueEdit", x, y)) {
            EditText input = new EditText(activity);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The current value is pre-selected so that typing replaces it.
            input.setText(Integer.toString(amount)); input.selectAll();
            KeyboardDialogs.builder(activity)
                .setTitle("Giá trị tối thiểu").setView(input)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_save, (dialog, which) -> {
                    // Clamped to 0..1,000,000, so "2500000" becomes 1000000. Empty text or a
                    // number too big for an int throws, and amount stays unchanged.
                    try { amount = Math.max(0, Math.min(1000000, Integer.parseInt(input.getText().toString()))); }
                    catch (NumberFormatException ignored) {}
                }).show();
            return true;
        }
        if (hit("LootFilterAddBtn", x, y)) {
            // The tap is consumed even when there is nothing to add.
            if (attributeIds.isEmpty()) return true;
            if (amount <= 0) {
                Toast.makeText(activity, R.string.ui_gia_tri_loc_phai_lon_hon_0, Toast.LENGTH_SHORT).show();
                return true;
            }
            // An attribute already in the list takes the new value instead of a second row.
            int id = attributeIds.get(attribute), index = find(id);
            if (index >= 0) filters.get(index)[1] = amount;
            else if (filters.size() >= MAX_FILTERS) {
                Toast.makeText(activity, R.string.ui_danh_sach_loc_da_day, Toast.LENGTH_SHORT).show();
                return true;
            } else filters.add(new int[] {id, amount});
            // The selection is cleared because rows may have shifted.
            selected = -1; save(); return true;
        }
        if (hit("LootFilterDelBtn", x, y)) {
            // The bounds check keeps an old selection from removing the wrong row or throwing.
            if (selected >= 0 && selected < filters.size()) { filters.remove(selected); selected = -1; save(); }
            return true;
        }
        PcUi.Control list = control("LootFilterL");
        if (inside(list, x, y)) {
            // The row comes from the offset of the last draw; a tap below the last row clears the
            // selection.
            int index = offset + (int) ((y - list.y) / AutoListRenderer.ROW_HEIGHT);
            selected = index < filters.size() ? index : -1;
            return true;
        }
        PcUi.Control scroll = control("LootFilterL_Scroll");
        if (inside(scroll, x, y)) {
            int rows = AutoListRenderer.visibleRows(list);
            // The upper half pages up and the lower half pages down by one screen of rows. With 10
            // filters, 4 visible rows and offset 4, the lower half gives min(6, 8) = 6.
            offset = y < scroll.y + scroll.h / 2f ? Math.max(0, offset - rows)
                : Math.min(Math.max(0, filters.size() - rows), offset + rows);
            return true;
        }
        // False leaves the touch for the caller to handle.
        return false;
    }
}
