/*
 * Holds one parsed snapshot of battlefield mission data and builds it from the lines
 * PreviewActivity.missionSnapshot returns. read returns a new object on every call, so callers can
 * compare it with an older one. visible gates display on the ready flag and the four listed map
 * ids.
 */
package net.evnelix.mobile;

import java.util.ArrayList;

final class PcMissionState {
    static final int MAP_TONG_KIM = 380;
    static final int MAP_LIEN_DAU = 397;
    static final int MAP_LOI_DAI = 710;
    static final int MAP_BOSS_HK = 885;

    static final class Row {
        int group;
        String name = "";
        final int[] value = new int[16];
    }

    static final class Notice {
        long serial;
        String text = "";
    }

    boolean ready;
    int map;
    int revision;
    int group;
    String name = "";
    final int[] global = new int[3];
    final int[] self = new int[16];
    final int[] score = new int[2];
    final int[] guild = new int[4];
    final ArrayList<Row> rows = new ArrayList<>();
    final ArrayList<Notice> notices = new ArrayList<>();

    boolean visible() {
        return ready && (map == MAP_TONG_KIM || map == MAP_LIEN_DAU || map == MAP_LOI_DAI
                || map == MAP_BOSS_HK);
    }

    /**
     * A null snapshot yields an empty state, which is never visible because ready stays false. A
     * bad number in an H line leaves the fields parsed before it set; a bad R or M line is dropped
     * because it is only added after all of its parses.
     */
    static PcMissionState read() {
        PcMissionState state = new PcMissionState();
        String[] snapshot = PreviewActivity.missionSnapshot();
        if (snapshot == null) return state;
        // Each line is a tab-separated record: "H" header, "R" rank row or "M" notice.
        for (String line : snapshot) {
            // A limit of -1 keeps trailing empty fields, so an empty name or text still counts
            // toward the length checks.
            String[] field = line.split("\t", -1);
            try {
                // 31 is the tag, five fields and 3+16+2+4 = 25 numbers, which fill fields 6
                // through 30.
                if (field.length >= 31 && field[0].equals("H")) {
                    state.ready = "1".equals(field[1]);
                    state.map = Integer.parseInt(field[2]);
                    state.revision = Integer.parseInt(field[3]);
                    state.group = Integer.parseInt(field[4]);
                    state.name = field[5];
                    int index = 6;
                    for (int i = 0; i < 3; i++) state.global[i] = Integer.parseInt(field[index++]);
                    for (int i = 0; i < 16; i++) state.self[i] = Integer.parseInt(field[index++]);
                    for (int i = 0; i < 2; i++) state.score[i] = Integer.parseInt(field[index++]);
                    for (int i = 0; i < 4; i++) state.guild[i] = Integer.parseInt(field[index++]);
                } else if (field.length >= 20 && field[0].equals("R")) {
                    Row row = new Row();
                    row.group = Integer.parseInt(field[2]);
                    row.name = field[3];
                    for (int i = 0; i < 16; i++) {
                        row.value[i] = Integer.parseInt(field[i + 4]);
                    }
                    // Rows whose value[0] is zero are not kept; field 1 of an R line is never
                    // read.
                    if (row.value[0] != 0) state.rows.add(row);
                } else if (field.length >= 3 && field[0].equals("M")) {
                    Notice notice = new Notice();
                    notice.serial = Long.parseLong(field[1]);
                    notice.text = field[2];
                    state.notices.add(notice);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return state;
    }
}
