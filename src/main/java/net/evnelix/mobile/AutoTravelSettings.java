/*
 * Holds the auto-travel and party options for a settings page, draws them onto a Canvas over named
 * PcUi controls, and turns taps into edits. The state is the flags array, the special array, the
 * points and names lists and the follow string. The constructor loads this state from the
 * pc-auto-travel preferences. Each edit ends in save(), which first pushes the state to
 * PreviewActivity.configureAutoTravel through sync() and writes preferences only if that call
 * accepts it. draw() and tap() pick the movement view for tab 5 and the team view for any other
 * tab, and one offset field scrolls whichever list is shown.
 */
package net.evnelix.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.evnelix.mobile.preview.R;

import org.json.JSONArray;
import org.json.JSONException;

final class AutoTravelSettings {
    /**
     * Indexes into flags. The order matches the default values in flags and the persisted keys
     * flag0 to flag13, so renumbering changes what stored values mean.
     */
    private static final int MOVE = 0;
    private static final int FOLLOW = 1;
    private static final int LEADER = 2;
    private static final int RADIUS = 3;
    private static final int PARTY = 4;
    private static final int INVITE = 5;
    private static final int LIST_ONLY = 6;
    private static final int ACCEPT = 7;
    private static final int FOLLOW_PK = 8;
    private static final int SKIP_MONSTERS = 9;
    private static final int FLY_FOLLOW = 10;
    private static final int MOUNT_FOLLOW = 11;
    private static final int MOUNT_REVIVE = 12;
    private static final int NO_RETURN_MNT = 13;
    /**
     * Labels for the values partyMode() returns, indexed 0 to 5. The dialog in tapTeam passes the
     * chosen position straight to setPartyMode.
     */
    private static final String[] PARTY_MODES = {
            "N/A", "Đồng ý tất cả", "Đồng ý theo d.sách",
            "Mời nhóm tất cả", "Mời theo danh sách", "Từ chối tất cả"};
    /**
     * Control ids for the movement view. Each is bound in the constructor, and drawMove and
     * tapMove look them up by these same strings.
     */
    private static final String[] MOVE_CONTROLS = {
            "FollowChecker", "FollowEdit", "FollowPopupBtn", "TheoSauDoiTruongChecker",
            "LenNguaChecker", "FollowPVText", "FollowRadiusEdit", "MoveMpsCK", "MoveMpsShadow",
            "MoveMpsL", "MoveMpsL_Scroll", "MoveMpsGetBtn", "MoveMpsDelAllBtn",
            "BoQuaiTrenDuongDi", "FlyFollowChecker", "AutoLenNgua", "KhongTroLaiDDC",
            "BCGuide", "BCPos", "TrainGuide", "TrainNevelDie"};
    /**
     * Control ids for the team view, bound and looked up the same way as the movement ids.
     */
    private static final String[] TEAM_CONTROLS = {
            "PTChecker", "PTEdit", "PTPopupBtn", "PTListShadow", "PTListL", "PTListL_Scroll",
            "PTListGetBtn", "PTListDelAllBtn", "PK_TheoDoiTruong"};

    final PreviewActivity activity;
    final Runnable changed;
    final Map<String, PcUi.Control> controls;
    final PcUiRenderer ui;
    final SharedPreferences prefs;
    /**
     * Defaults used when a flagN key is absent: RADIUS starts at 600, and PARTY, ACCEPT and
     * MOUNT_FOLLOW start at 1. Toggles store 0 or 1 and flip with ^= 1.
     */
    final int[] flags = {0, 0, 1, 600, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0};
    /**
     * Two three-int blocks, indexes 0 to 2 and 3 to 5, each a point in the same layout as points.
     * A zero first value means the block is unset.
     */
    final int[] special = new int[6];
    /**
     * Up to 35 three-int points, checked with validPoint when loaded and kept free of duplicates
     * by addCurrentPoint.
     */
    final ArrayList<int[]> points = new ArrayList<>();
    /**
     * Up to 35 trimmed, non-empty, distinct names.
     */
    final ArrayList<String> names = new ArrayList<>();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    String follow = "";
    /**
     * First visible row of whichever list is being drawn. drawList, scroll and the delete handlers
     * all update this single field for both views.
     */
    int offset;

    AutoTravelSettings(PreviewActivity activity, Runnable changed,
                       Map<String, PcUi.Control> controls, PcUiRenderer ui) {
        this.activity = activity;
        this.changed = changed;
        this.controls = controls;
        this.ui = ui;
        prefs = activity.getSharedPreferences("pc-auto-travel", Context.MODE_PRIVATE);
        // The LinkedHashSet keeps declaration order and drops any id listed twice, so each control
        // is bound once.
        LinkedHashSet<String> bound = new LinkedHashSet<>();
        Collections.addAll(bound, MOVE_CONTROLS);
        Collections.addAll(bound, TEAM_CONTROLS);
        for (String id : bound) {
            // Ids matched here are bound as TEXT and those matched by window as WINDOW. Every
            // other id, checkboxes included, becomes BUTTON, and hit() treats TEXT and WINDOW as
            // hit anywhere inside their bounds.
            boolean text = id.equals("FollowEdit") || id.equals("FollowPVText")
                    || id.equals("FollowRadiusEdit") || id.equals("MoveMpsL")
                    || id.equals("BCGuide") || id.equals("TrainGuide")
                    || id.equals("PTEdit") || id.equals("PTListL");
            boolean window = id.equals("MoveMpsShadow") || id.equals("MoveMpsL_Scroll")
                    || id.equals("PTListShadow") || id.equals("PTListL_Scroll");
            PcUi.bind(controls, id, text ? PcUi.Kind.TEXT : window
                    ? PcUi.Kind.WINDOW : PcUi.Kind.BUTTON, "Page");
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i] = prefs.getInt("flag" + i, flags[i]);
        }
        // The stored radius is clamped like typed input, so 2000 becomes 1600 and -5 becomes 0.
        flags[RADIUS] = Math.max(0, Math.min(1600, flags[RADIUS]));
        follow = prefs.getString("follow", "");
        for (int i = 0; i < special.length; i++) special[i] = prefs.getInt("special" + i, 0);
        // Both lists are capped at 35 entries on load, matching the limits enforced when adding.
        // Invalid points and blank or repeated names are dropped.
        try {
            JSONArray storedPoints = new JSONArray(prefs.getString("points", "[]"));
            JSONArray storedNames = new JSONArray(prefs.getString("names", "[]"));
            for (int i = 0; i < Math.min(35, storedPoints.length()); i++) {
                int[] point = new int[3];
                JSONArray value = storedPoints.getJSONArray(i);
                point[0] = value.getInt(0);
                point[1] = value.getInt(1);
                point[2] = value.getInt(2);
                if (validPoint(point)) points.add(point);
            }
            for (int i = 0; i < Math.min(35, storedNames.length()); i++) {
                String value = storedNames.getString(i).trim();
                if (!value.isEmpty() && !names.contains(value)) names.add(value);
            }
        } catch (JSONException ignored) {
            // A malformed JSON value discards both lists, including entries added before the
            // failure, while flags and special keep their loaded values.
            points.clear();
            names.clear();
        }
        // A stored block is cleared if its map does not report the needed kind bit: bit 2 for the
        // first block and bit 4 for the second. These are the same bits toggleSpecial checks when
        // setting the blocks.
        if ((PreviewActivity.autoTravelMapKind(special[0]) & 2) == 0) {
            Arrays.fill(special, 0, 3, 0);
        }
        if ((PreviewActivity.autoTravelMapKind(special[3]) & 4) == 0) {
            Arrays.fill(special, 3, 6, 0);
        }
        // Pushes the loaded state to PreviewActivity right away. The result is not checked here.
        sync();
    }

    /**
     * Accepts only three-value points whose values are all above zero.
     */
    private static boolean validPoint(int[] point) {
        return point.length == 3 && point[0] > 0 && point[1] > 0 && point[2] > 0
                && point[1] <= Integer.MAX_VALUE && point[2] <= Integer.MAX_VALUE;
    }

    /**
     * Flattens points into one array of length 3 × size, so two points give six ints with the
     * second point at indexes 3 to 5. Returns whether configureAutoTravel accepted the whole
     * state.
     */
    boolean sync() {
        int[] coordinates = new int[points.size() * 3];
        for (int i = 0; i < points.size(); i++) {
            System.arraycopy(points.get(i), 0, coordinates, i * 3, 3);
        }
        return PreviewActivity.configureAutoTravel(
                flags, coordinates, special, follow, names.toArray(new String[0]));
    }

    /**
     * Single commit path for every edit. If sync() rejects the state, nothing is written and
     * changed is not run, but the in-memory fields keep the edit.
     */
    void save() {
        if (!sync()) {
            Toast.makeText(activity, R.string.ui_ten_hoac_toa_do_khong_hop_le_voi_ban_pc, Toast.LENGTH_LONG).show();
            return;
        }
        JSONArray translatedPoints = new JSONArray();
        JSONArray translatedNames = new JSONArray();
        for (int[] point : points) {
            JSONArray value = new JSONArray();
            for (int item : point) value.put(item);
            translatedPoints.put(value);
        }
        for (String value : names) translatedNames.put(value);
        // Points are stored as a JSON array of three-int arrays and names as a JSON array of
        // strings, the shapes the constructor reads back.
        SharedPreferences.Editor editor = prefs.edit()
                .putString("follow", follow).putString("points", translatedPoints.toString())
                .putString("names", translatedNames.toString());
        for (int i = 0; i < flags.length; i++) editor.putInt("flag" + i, flags[i]);
        for (int i = 0; i < special.length; i++) editor.putInt("special" + i, special[i]);
        // apply() queues the write asynchronously, and changed runs right after it is queued.
        editor.apply();
        changed.run();
    }

    /**
     * fixed sets LEADER and clears FOLLOW, otherwise the reverse, so the two flags are always set
     * as a pair. A null value clears the name.
     */
    void follow(String value, boolean fixed) {
        follow = value == null ? "" : value.trim();
        flags[FOLLOW] = fixed ? 0 : 1;
        flags[LEADER] = fixed ? 1 : 0;
        save();
    }

    private PcUi.Control control(String id) {
        return controls.get(id);
    }

    /**
     * Right and bottom edges are exclusive, so a control at x 10 with width 20 takes taps from 10
     * up to but not including 30. A missing control never matches.
     */
    private boolean inside(PcUi.Control item, float x, float y) {
        return item != null && x >= item.x && y >= item.y
                && x < item.x + item.w && y < item.y + item.h;
    }

    /**
     * TEXT and WINDOW controls count as hit anywhere in their rectangle. Other kinds must also
     * pass ui.hit.
     */
    private boolean hit(String id, float x, float y) {
        PcUi.Control item = control(id);
        return inside(item, x, y) && (item.kind == PcUi.Kind.TEXT
                || item.kind == PcUi.Kind.WINDOW || ui.hit(item, x, y));
    }

    private void field(Canvas canvas, PcUi.Control item, String value) {
        paint.setColor(0xff202526);
        canvas.drawRect(item.x, item.y, item.x + item.w, item.y + item.h, paint);
        ui.editText(canvas, item, value);
    }

    /**
     * Stores the value on the control before drawing so ui.checkbox renders the current state.
     */
    private void checked(Canvas canvas, String id, boolean value) {
        PcUi.Control item = control(id);
        item.checked = value;
        ui.checkbox(canvas, item);
    }

    /**
     * Divides the second and third values by 256 and 512 with integer division, so {3, 51200,
     * 102400} shows as 3:200/200.
     */
    private String pointLabel(int[] point) {
        return point[0] + ":" + point[1] / 256 + "/" + point[2] / 512;
    }

    /**
     * index must be 0 or 3, the start of a block. An unset block shows the placeholder text
     * instead of numbers.
     */
    private String specialLabel(int index) {
        return special[index] == 0 ? "Không thiết lập"
                : special[index] + ":" + special[index + 1] / 256
                + "/" + special[index + 2] / 512;
    }

    private int visibleRows(PcUi.Control list) {
        return AutoListRenderer.visibleRows(list);
    }

    /**
     * AutoListRenderer returns the offset to keep, which is stored back into the shared field.
     */
    private void drawList(Canvas canvas, PcUi.Control shadow, PcUi.Control list,
                          PcUi.Control scroll, List<String> values) {
        offset = AutoListRenderer.draw(canvas, paint, control("AT_FilterL"), shadow, list,
                scroll, values, offset, -1);
    }

    private void drawMove(Canvas canvas) {
        checked(canvas, "FollowChecker", flags[FOLLOW] != 0);
        field(canvas, control("FollowEdit"), follow.isEmpty() ? "Không thiết lập" : follow);
        ui.button(canvas, control("FollowPopupBtn"));
        checked(canvas, "TheoSauDoiTruongChecker", flags[LEADER] != 0);
        checked(canvas, "LenNguaChecker", flags[MOUNT_FOLLOW] != 0);
        ui.text(canvas, control("FollowPVText"), null);
        field(canvas, control("FollowRadiusEdit"), Integer.toString(flags[RADIUS]));
        checked(canvas, "MoveMpsCK", flags[MOVE] != 0);
        ArrayList<String> labels = new ArrayList<>();
        for (int[] point : points) labels.add(pointLabel(point));
        drawList(canvas, control("MoveMpsShadow"), control("MoveMpsL"),
                control("MoveMpsL_Scroll"), labels);
        ui.button(canvas, control("MoveMpsGetBtn"));
        ui.button(canvas, control("MoveMpsDelAllBtn"));
        checked(canvas, "BoQuaiTrenDuongDi", flags[SKIP_MONSTERS] != 0);
        checked(canvas, "FlyFollowChecker", flags[FLY_FOLLOW] != 0);
        checked(canvas, "AutoLenNgua", flags[MOUNT_REVIVE] != 0);
        checked(canvas, "KhongTroLaiDDC", flags[NO_RETURN_MNT] != 0);
        ui.text(canvas, control("BCGuide"), null);
        // BCPos and TrainNevelDie show as checked when their special block is set, with the
        // block's coordinates as the label.
        control("BCPos").checked = special[0] != 0;
        ui.checkbox(canvas, control("BCPos"), specialLabel(0));
        ui.text(canvas, control("TrainGuide"), null);
        control("TrainNevelDie").checked = special[3] != 0;
        ui.checkbox(canvas, control("TrainNevelDie"), specialLabel(3));
    }

    /**
     * Folds ACCEPT, INVITE and LIST_ONLY into one PARTY_MODES index, checked in priority order.
     * ACCEPT 3 wins over invite, so ACCEPT 3 with INVITE 1 still gives 5, and INVITE 1 with
     * LIST_ONLY 1 gives 4. Any other unmatched combination gives 0.
     */
    private int partyMode() {
        if (flags[ACCEPT] == 3) return 5;
        if (flags[INVITE] != 0) return flags[LIST_ONLY] != 0 ? 4 : 3;
        if (flags[ACCEPT] == 2) return 2;
        if (flags[ACCEPT] == 1) return 1;
        return 0;
    }

    private void setPartyMode(int mode) {
        // Clears all three flags first so each mode writes exactly one pattern, which partyMode()
        // reads back. Mode 0 leaves all three at zero.
        flags[ACCEPT] = 0;
        flags[LIST_ONLY] = 0;
        flags[INVITE] = 0;
        if (mode == 1) flags[ACCEPT] = 1;
        else if (mode == 2) flags[ACCEPT] = 2;
        else if (mode == 3) flags[INVITE] = 1;
        else if (mode == 4) {
            flags[INVITE] = 1;
            flags[LIST_ONLY] = 1;
        } else if (mode == 5) flags[ACCEPT] = 3;
        save();
    }

    private void drawTeam(Canvas canvas) {
        checked(canvas, "PTChecker", flags[PARTY] != 0);
        field(canvas, control("PTEdit"), PARTY_MODES[partyMode()]);
        ui.button(canvas, control("PTPopupBtn"));
        ui.button(canvas, control("PTListGetBtn"));
        ui.button(canvas, control("PTListDelAllBtn"));
        checked(canvas, "PK_TheoDoiTruong", flags[FOLLOW_PK] != 0);
        drawList(canvas, control("PTListShadow"), control("PTListL"),
                control("PTListL_Scroll"), names);
    }

    /**
     * Tab 5 draws the movement view, and every other tab value draws the team view.
     */
    void draw(Canvas canvas, int tab) {
        if (tab == 5) drawMove(canvas);
        else drawTeam(canvas);
    }

    interface StringResult {
        void done(String value);
    }

    private void input(String title, String value, boolean numeric, StringResult result) {
        // The numeric input type only limits the keyboard, so callers still parse and validate the
        // text. Cancel does nothing, and Save passes the trimmed text to result.
        EditText editor = new EditText(activity);
        editor.setSingleLine(true);
        editor.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        editor.setText(value);
        editor.selectAll();
        KeyboardDialogs.builder(activity).setTitle(title).setView(editor)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_save, (dialog, which) ->
                        result.done(editor.getText().toString().trim()))
                .show();
    }

    private ArrayList<String> playerNames() {
        ArrayList<String> result = new ArrayList<>();
        // Reads tab-separated rows and keeps field 4 of rows whose field 0 is M or N, skipping
        // empty and repeated names. The -1 limit keeps trailing empty fields, so a row ending in
        // tabs still counts toward the five fields.
        String[] snapshot = PreviewActivity.teamSnapshot();
        if (snapshot != null) {
            for (String line : snapshot) {
                String[] field = line.split("\t", -1);
                if (field.length >= 5 && (field[0].equals("M") || field[0].equals("N"))
                        && !field[4].isEmpty() && !result.contains(field[4])) result.add(field[4]);
            }
        }
        return result;
    }

    private void chooseFollow() {
        // The list holds the placeholder, then the current names, then the manual entry. Index 0
        // clears, the last index prompts, and any index between picks a name.
        ArrayList<String> items = new ArrayList<>();
        items.add("Không thiết lập");
        items.addAll(playerNames());
        items.add("Nhập tên...");
        KeyboardDialogs.builder(activity).setTitle(R.string.ui_thiet_lap_theo_sau)
                .setItems(items.toArray(new String[0]), (dialog, index) -> {
                    if (index == 0) {
                        follow = "";
                        // Clearing the name also turns FOLLOW off, while LEADER is left as it was.
                        flags[FOLLOW] = 0;
                        save();
                    } else if (index == items.size() - 1) {
                        input("Tên nhân vật", follow, false, value -> {
                            // An empty entry leaves the current setting untouched.
                            if (!value.isEmpty()) {
                                follow = value;
                                flags[FOLLOW] = 1;
                                save();
                            }
                        });
                    } else {
                        follow = items.get(index);
                        flags[FOLLOW] = 1;
                        save();
                    }
                }).show();
    }

    private void chooseParty() {
        // Manual entry goes first, so names start at index 1. addName does the trimming, duplicate
        // and 35-name checks for both paths.
        ArrayList<String> items = playerNames();
        items.add(0, "Nhập tên...");
        KeyboardDialogs.builder(activity).setTitle(R.string.ui_them_danh_sach_to_doi)
                .setItems(items.toArray(new String[0]), (dialog, index) -> {
                    if (index == 0) input("Tên nhân vật", "", false, this::addName);
                    else addName(items.get(index));
                }).show();
    }

    /**
     * Blank and duplicate names are ignored silently. Only the 35-name limit shows a message.
     */
    private void addName(String value) {
        value = value.trim();
        if (value.isEmpty() || names.contains(value)) return;
        if (names.size() >= 35) {
            Toast.makeText(activity, R.string.ui_toi_da_35_ten, Toast.LENGTH_SHORT).show();
            return;
        }
        names.add(value);
        save();
    }

    /**
     * Returns null when the HUD snapshot is missing, shorter than 16 ints or has zero at index 0.
     * Otherwise it copies indexes 13 to 15 as a point.
     */
    private int[] currentPoint() {
        int[] state = PreviewActivity.hudSnapshot();
        if (state == null || state.length < 16 || state[0] == 0) return null;
        return new int[] {state[13], state[14], state[15]};
    }

    private void addCurrentPoint() {
        int[] point = currentPoint();
        if (point == null)
        {
            Toast.makeText(activity, R.string.ui_chua_co_toa_do_nhan_vat, Toast.LENGTH_SHORT).show();
            return;
        }
        // The point's map, taken from its first value, must report bit 1 before the point can be
        // added to the list.
        if ((PreviewActivity.autoTravelMapKind(point[0]) & 1) == 0) {
            Toast.makeText(activity, R.string.ui_ban_do_nay_khong_cho_phep_thiet_lap_toa_do_auto, Toast.LENGTH_LONG).show();
            return;
        }
        // Duplicates are detected by comparing all three values.
        for (int[] existing : points) {
            if (Arrays.equals(existing, point))
            {
                Toast.makeText(activity, R.string.ui_toa_do_nay_da_co_trong_danh_sach, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (points.size() >= 35) {
            Toast.makeText(activity, R.string.ui_toi_da_35_toa_do, Toast.LENGTH_SHORT).show();
            return;
        }
        points.add(point);
        save();
    }

    /**
     * offset here is the block start, 0 or 3, not the list scroll field it shadows. A set block is
     * cleared on tap, and an unset one is filled from the current position if its map reports one
     * of the allowedKinds bits.
     */
    private void toggleSpecial(int offset, int allowedKinds, String rejection) {
        if (special[offset] != 0) {
            Arrays.fill(special, offset, offset + 3, 0);
            save();
            return;
        }
        int[] point = currentPoint();
        if (point == null) {
            Toast.makeText(activity, R.string.ui_chua_co_toa_do_nhan_vat, Toast.LENGTH_SHORT).show();
            return;
        }
        int kind = PreviewActivity.autoTravelMapKind(point[0]);
        if ((kind & allowedKinds) == 0) {
            Toast.makeText(activity, rejection, Toast.LENGTH_LONG).show();
            return;
        }
        System.arraycopy(point, 0, special, offset, 3);
        save();
    }

    /**
     * Tapping the upper half pages up by one screen and the lower half pages down, clamped to the
     * ends. With 20 rows and 8 visible, offset goes 0, 8, 12 and then stops, since 12 is count
     * minus visible. Nothing moves when all rows fit.
     */
    private void scroll(float y, PcUi.Control control, int count, int visible) {
        if (count <= visible) return;
        offset = y < control.y + control.h / 2f ? Math.max(0, offset - visible)
                : Math.min(count - visible, offset + visible);
    }

    private boolean tapMove(float x, float y) {
        // Parallel arrays: the flag at each index is toggled by the control at the same index, so
        // both arrays must stay in step.
        int[] flagIds = {FOLLOW, LEADER, MOUNT_FOLLOW, MOVE, SKIP_MONSTERS, FLY_FOLLOW,
                MOUNT_REVIVE, NO_RETURN_MNT};
        String[] flagControls = {"FollowChecker", "TheoSauDoiTruongChecker", "LenNguaChecker",
                "MoveMpsCK", "BoQuaiTrenDuongDi", "FlyFollowChecker", "AutoLenNgua",
                "KhongTroLaiDDC"};
        // Checks run in order and the first hit wins, returning true so the caller stops there.
        for (int i = 0; i < flagIds.length; i++) {
            if (hit(flagControls[i], x, y)) {
                flags[flagIds[i]] ^= 1;
                save();
                return true;
            }
        }
        if (hit("FollowEdit", x, y) || hit("FollowPopupBtn", x, y)) {
            chooseFollow();
            return true;
        }
        if (hit("FollowRadiusEdit", x, y)) {
            // Non-numeric text is ignored without saving. Numbers are clamped, so 2500 saves as
            // 1600.
            input("Phạm vi theo sau (0–1600)", Integer.toString(flags[RADIUS]), true,
                    value -> {
                        try {
                            flags[RADIUS] = Math.max(0, Math.min(1600, Integer.parseInt(value)));
                            save();
                        } catch (NumberFormatException ignored) {
                        }
                    });
            return true;
        }
        if (hit("MoveMpsGetBtn", x, y)) {
            addCurrentPoint();
            return true;
        }
        if (hit("MoveMpsDelAllBtn", x, y)) {
            // Asks for confirmation before clearing, and resets offset so the empty list is not
            // left scrolled.
            KeyboardDialogs.builder(activity).setMessage(R.string.ui_xoa_tat_ca_toa_do_di_chuyen)
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.action_delete, (dialog, which) -> {
                        points.clear();
                        offset = 0;
                        save();
                    }).show();
            return true;
        }
        PcUi.Control list = control("MoveMpsL");
        if (inside(list, x, y)) {
            // Rows are 16 px high
            int row = offset + (int) ((y - list.y) / 16.0F);
            if (row < points.size()) {
                KeyboardDialogs.builder(activity)
                        .setMessage(activity.getString(R.string.auto_delete_entry_confirm, pointLabel(points.get(row))))
                        .setNegativeButton(R.string.action_cancel, null)
                        .setPositiveButton(R.string.action_delete, (dialog, which) -> {
                            // row is captured when the dialog opens. The offset is then clamped so
                            // the list does not scroll past its new end, so 10 points with 8
                            // visible and offset 2 become 9 points with offset 1.
                            points.remove(row);
                            offset = Math.min(offset, Math.max(0, points.size() - visibleRows(list)));
                            save();
                        }).show();
            }
            return true;
        }
        PcUi.Control scroll = control("MoveMpsL_Scroll");
        if (inside(scroll, x, y)) {
            scroll(y, scroll, points.size(), visibleRows(list));
            return true;
        }
        // Bit 2 and bit 4 are the same kind bits the constructor requires when reloading these
        // blocks.
        if (hit("BCPos", x, y)) {
            toggleSpecial(0, 2,
                    "Chỉ thiết lập được tại bản đồ Bí Cảnh.");
            return true;
        }
        if (hit("TrainNevelDie", x, y)) {
            toggleSpecial(3, 4,
                    "Chỉ thiết lập được tại bản đồ luyện công.");
            return true;
        }
        // false tells the caller the tap landed on no handled control.
        return false;
    }

    private boolean tapTeam(float x, float y) {
        if (hit("PTChecker", x, y)) {
            flags[PARTY] ^= 1;
            save();
            return true;
        }
        if (hit("PTEdit", x, y) || hit("PTPopupBtn", x, y)) {
            KeyboardDialogs.builder(activity).setTitle(R.string.ui_thiet_lap_to_doi)
                    .setSingleChoiceItems(PARTY_MODES, partyMode(), (dialog, index) -> {
                        setPartyMode(index);
                        dialog.dismiss();
                    }).show();
            return true;
        }
        if (hit("PTListGetBtn", x, y)) {
            chooseParty();
            return true;
        }
        if (hit("PTListDelAllBtn", x, y)) {
            // Unlike the point list, the name list is cleared without confirmation.
            names.clear();
            offset = 0;
            save();
            return true;
        }
        if (hit("PK_TheoDoiTruong", x, y)) {
            flags[FOLLOW_PK] ^= 1;
            save();
            return true;
        }
        PcUi.Control list = control("PTListL");
        if (inside(list, x, y)) {
            // Uses the same 16 px row mapping as the point list and shares the single offset
            // field.
            int row = offset + (int) ((y - list.y) / 16.0F);
            if (row < names.size()) {
                KeyboardDialogs.builder(activity)
                        .setMessage(activity.getString(R.string.auto_remove_name_confirm, names.get(row)))
                        .setNegativeButton(R.string.action_cancel, null)
                        .setPositiveButton(R.string.action_delete, (dialog, which) -> {
                            names.remove(row);
                            // Clamps the offset after removal so the shorter list does not scroll
                            // past its end.
                            offset = Math.min(offset, Math.max(0, names.size() - visibleRows(list)));
                            save();
                        }).show();
            }
            return true;
        }
        PcUi.Control scroll = control("PTListL_Scroll");
        if (inside(scroll, x, y)) {
            scroll(y, scroll, names.size(), visibleRows(list));
            return true;
        }
        return false;
    }

    /**
     * Tab 5 routes to tapMove and every other tab to tapTeam, matching draw().
     */
    boolean tap(int tab, float x, float y) {
        if (tab == 5) return tapMove(x, y);
        return tapTeam(x, y);
    }
}
