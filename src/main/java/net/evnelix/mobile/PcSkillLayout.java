/*
 * Places skill ids into a 4-by-7 grid of icon cells, grouping them into rows by a group name
 * looked up from a numeric value in each skill's record. arrange either copies the ids in their
 * given order or builds up to four group rows in first-seen order. In the second case, the "Hỗ
 * Trợ" group moves to the row after the others and certain ids are pinned to fixed cells. cell
 * turns a slot index into a positioned copy of a template control, and bind passes the window's
 * control names, kinds and parents to PcUi.bind.
 */
package net.evnelix.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class PcSkillLayout {
    static final int ROWS = 4, COLUMNS = 7;
    static final int CELL_WIDTH = 46, ROW_HEIGHT = 85;
    /**
     * Entries match NAMES by index, so both arrays must keep the same length and order. The 21st
     * entry maps to "Hỗ Trợ", the same name that group returns for unknown values.
     */
    private static final int[][] GROUPS = {
            {101, 104, 801, 804}, {204, 205, 102, 105, 203, 208, 401, 404, 601, 603,
            802, 805, 1001, 1004}, {602, 604}, {501, 504, 901, 903, 1005, 1002},
            {1011, 1012}, {1013}, {103, 106}, {201, 206},
            {202, 207, 902, 904}, {402, 405, 502, 505, 702, 704},
            {701, 703}, {301, 302}, {303}, {304}, {403, 803, 1003, 1010}, {1014},
            {2012}, {1301, 1302}, {2011, 2013, 2016}, {1015, 1016},
            {9999, 200, 305, 306, 503, 1006, 1007, 1008, 1009, 2014, 2015,
                    2018, 2019}, {2017}, {2021, 2022}, {2031, 2032}};
    private static final String[] NAMES = {
            "Thương Pháp", "Đao Pháp", "Song Đao", "Kiếm Pháp", "Kiếm Khí",
            "Khí Tông", "Chùy Pháp", "Côn Pháp", "Quyền Pháp", "Chưởng Pháp",
            "Bổng Pháp", "Phi Đao Tiêu", "Tụ Tiễn", "Hãm Tĩnh", "Bùa Chú",
            "Vòng Sáng", "Thuẫn", "Cầm Pháp", "Đại Đao", "Trợ Công",
            "Hỗ Trợ", "HT chủ động", "Thiên La", "Tử Dương"};

    /**
     * Each parent is bound before its children, and RestoreBtn is hidden when present.
     */
    static void bind(Map<String, PcUi.Control> controls) {
        PcUi.bind(controls, "Main", PcUi.Kind.IMAGE, null);
        String[] primary = {"Title", "CloseBtn", "ButtonTongSkill", "ButtonLifeSkill", "RestoreBtn"};
        for (String name : primary) {
            PcUi.bind(controls, name, name.equals("Title") ? PcUi.Kind.TEXT : PcUi.Kind.BUTTON, "Main");
        }
        if (controls.containsKey("RestoreBtn")) controls.get("RestoreBtn").visible = false;
        PcUi.bind(controls, "Fight.Main", PcUi.Kind.WINDOW, "Main");
        for (String name : new String[]{"TitleRemainPoint", "RemainPoint"}) {
            PcUi.bind(controls, "Fight." + name, PcUi.Kind.TEXT, "Fight.Main");
        }
        PcUi.bind(controls, "Grid.Main", PcUi.Kind.WINDOW, "Fight.Main");
        for (String name : new String[]{"Skill_Icon", "ImgSkill_Bg", "GroupSkill", "SkillModeCK"}) {
            PcUi.bind(controls, "Grid." + name, name.equals("SkillModeCK")
                    ? PcUi.Kind.BUTTON : PcUi.Kind.IMAGE, "Grid.Main");
        }
    }

    /**
     * The column is slot % 7 and the row is slot / 7. For example, slot 9 lands at column 2, row
     * 1, offset 92 and 85 from the template.
     */
    static PcUi.Control cell(PcUi.Control origin, int slot) {
        PcUi.Control copy = new PcUi.Control(origin.name, origin.properties);
        copy.parent = origin.parent;
        copy.kind = origin.kind;
        copy.x = origin.x + slot % COLUMNS * CELL_WIDTH;
        copy.y = origin.y + slot / COLUMNS * ROW_HEIGHT;
        return copy;
    }

    /**
     * Takes the group value from a skill record, not the skill id, and returns the name of the
     * first group that contains it.
     */
    static String group(int skill) {
        for (int group = 0; group < GROUPS.length; group++) {
            for (int id : GROUPS[group]) if (id == skill) return NAMES[group];
        }
        return "Hỗ Trợ";
    }

    /**
     * Returns 28 skill ids in cell order, with 0 for empty cells. It also writes each used row's
     * group name into groups, which needs at least ROWS entries and is cleared first.
     */
    static int[] arrange(List<Integer> ids, Map<Integer, String[]> rows,
            boolean original, String[] groups) {
        int[] arranged = new int[ROWS * COLUMNS];
        Arrays.fill(groups, "");
        int row = 0;
        if (original) {
            for (; row < Math.min(arranged.length, ids.size()); row++) {
                arranged[row] = ids.get(row);
            }
            return arranged;
        }
        List<String> active = new ArrayList<>();
        for (int id : ids) {
            String[] record = rows.get(id);
            // Skills with no record, or whose record[6] is 0, are left out. record[6] must parse
            // as an integer, or NumberFormatException escapes.
            if (record == null || Integer.parseInt(record[6]) == 0) continue;
            String group = group(Integer.parseInt(record[6]));
            if (!active.contains(group)) active.add(group);
            // The break caps the rows at four, counting "Hỗ Trợ". That group is removed next and
            // later gets the row after the others if one is left.
            if (active.size() == ROWS) break;
        }
        boolean support = active.remove("Hỗ Trợ");
        int phaseSlot = 11, attackSlot = 14;
        // If none of 1069, 1070 or 1071 is present, the Tụ Tiễn run starts at cell 16 instead of
        // 14.
        if (!ids.contains(1069) && !ids.contains(1070) && !ids.contains(1071)) attackSlot += 2;
        // Both runs start at cell 18 in row 2, and hold keeps whichever skill reaches a cell
        // first.
        int swordSlot = 18, assistSlot = 18;
        for (String current : active) {
            groups[row] = current;
            int slot = row * COLUMNS;
            for (int skill : ids) {
                String[] record = rows.get(skill);
                if (record == null || Integer.parseInt(record[6]) == 0) continue;
                int parsed = Integer.parseInt(record[6]);
                String skillGroup = group(parsed);
                // Some skills occupy fixed slots instead of following their group's row.
                if (skill == 1069) hold(arranged, 18, skill);
                else if (skill == 1070) hold(arranged, 19, skill);
                else if (skill == 1071) hold(arranged, 20, skill);
                else if ((skill == 47 || skill == 341 || skill == 342)
                        && current.equals("Phi Đao Tiêu")) hold(arranged, phaseSlot++, skill);
                else if ((skill == 1374 || skill == 1375 || skill == 1378)
                        && current.equals("Kiếm Khí")) hold(arranged, swordSlot++, skill);
                else if ((skill == 54 || skill == 58 || skill == 302)
                        && current.equals("Tụ Tiễn")) hold(arranged, attackSlot++, skill);
                else if ((skill == 1935 || skill == 1937 || skill == 1941)
                        && current.equals("Trợ Công")) hold(arranged, assistSlot++, skill);
                else if (current.equals(skillGroup)
                        || skill == 10 && parsed == 204 && current.equals("Côn Pháp")) {
                    // A row takes at most seven skills. The slot still advances when hold finds
                    // the cell already taken by a pinned skill.
                    if (slot < (row + 1) * COLUMNS) hold(arranged, slot++, skill);
                }
            }
            row++;
        }
        if (support && row < ROWS) {
            groups[row] = "Hỗ Trợ";
            int slot = row * COLUMNS;
            for (int skill : ids) {
                String[] record = rows.get(skill);
                if (record != null && Integer.parseInt(record[6]) != 0
                        && group(Integer.parseInt(record[6])).equals("Hỗ Trợ")) {
                    // Unlike the group rows, this run is not bounded to its row and may continue
                    // into the following rows; hold drops anything past cell 27.
                    hold(arranged, slot++, skill);
                }
            }
        }
        return arranged;
    }

    /**
     * Writes only into an empty cell inside the array, so out-of-range slots and second claims on
     * a cell are ignored.
     */
    private static void hold(int[] arranged, int slot, int skill) {
        if (slot >= 0 && slot < arranged.length && arranged[slot] == 0) arranged[slot] = skill;
    }
}
