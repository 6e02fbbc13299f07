/*
 * Parses two text blobs into plain mutable records and turns them into display text. milestones()
 * reads a whitespace-separated number header and slash-separated reward pages. activities() reads
 * semicolon-separated activity rows, and name, limits, schedule and the icon lookups render each
 * Activity. limits() takes its counters from a map of integer task ids to integer values through
 * used() and reset(), which slice decimal digit groups out of those values with block(). Number
 * text that fails to parse becomes 0 through num() instead of throwing, so bad fields degrade to
 * zero.
 */
package net.evnelix.mobile;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Phân tích dữ liệu mốc hoạt động và danh sách hoạt động. */
final class MocHoatDongData {
    /**
     * PAGE_SIZE sets the length of every per-page array in Milestones and caps the pages read from
     * both blob sections. COLS caps the reward cells kept per page.
     */
    static final int PAGE_SIZE = 8;
    static final int COLS = 5;
    static final int ROWS = 8;

    /**
     * Filled by milestones(); any value the blob does not supply stays 0, and reward cells it does
     * not supply stay null.
     */
    static final class Milestones {
        int points;
        int battlePackDays;
        final int[] target = new int[PAGE_SIZE];
        final int[] normalClaimed = new int[PAGE_SIZE];
        final int[] vipClaimed = new int[PAGE_SIZE];
        /**
         * Array.newInstance with two lengths builds a PAGE_SIZE by COLS String matrix whose cells
         * all start null, the same shape as new String[PAGE_SIZE][COLS].
         */
        final String[][] rewards = (String[][]) Array.newInstance(String.class, PAGE_SIZE, COLS);
    }

    /**
     * One parsed activity row; times starts as an empty array rather than null, so schedule() can
     * test its length directly.
     */
    static final class Activity {
        int id;
        int open;
        int limit;
        int resetLimit;
        int points;
        int[] times = new int[0];
    }

    /**
     * Header tokens are consumed in a fixed order: points, battlePackDays, then a target,
     * normalClaimed, vipClaimed triple for each of the 8 pages, 26 numbers in all. Missing tokens
     * leave fields at 0 and extra tokens are ignored. Example: "120 3 10 1 0 20 0 0" gives points
     * 120, battlePackDays 3, page 0 = 10/1/0, page 1 = 20/0/0.
     */
    static Milestones milestones(String blob) {
        Milestones result = new Milestones();
        String safe = blob == null ? "" : blob;
        // The limit of 2 keeps any later '/' inside the reward section instead of splitting it
        // again.
        String[] parts = safe.split("/", 2);
        // A blank header yields zero tokens instead of the single empty token that splitting an
        // empty string would give.
        String[] header = (parts.length == 0 ? "" : parts[0].trim()).isEmpty()
                ? new String[0]
                : parts[0].trim().split("\\s+");
        int cursor = 0;
        if (cursor < header.length) result.points = num(header[cursor++]);
        if (cursor < header.length) result.battlePackDays = num(header[cursor++]);
        for (int page = 0; page < PAGE_SIZE; page++) {
            if (cursor < header.length) result.target[page] = num(header[cursor++]);
            if (cursor < header.length) result.normalClaimed[page] = num(header[cursor++]);
            if (cursor < header.length) result.vipClaimed[page] = num(header[cursor++]);
        }
        if (parts.length > 1) {
            // The -1 limit keeps trailing empty pages and cells, so positions stay aligned:
            // "a;b|;c" gives rewards[0] = {"a","b",null,null,null} and rewards[1] =
            // {"","c",null,null,null}. Pages past 8 and cells past 5 are dropped.
            String[] pages = parts[1].split("\\|", -1);
            for (int page = 0; page < pages.length && page < PAGE_SIZE; page++) {
                String[] cells = pages[page].split(";", -1);
                for (int cell = 0; cell < cells.length && cell < COLS; cell++) {
                    result.rewards[page][cell] = cells[cell].trim();
                }
            }
        }
        return result;
    }

    /**
     * Each ';' row needs at least five whitespace tokens: id, open, limit, resetLimit, points,
     * plus an optional sixth comma list of times. Shorter rows and rows whose id parses to 0 or
     * less are skipped. Example: "12 1 5 2 10 1900,2030" gives id 12, open 1, limit 5, resetLimit
     * 2, points 10, times {1900, 2030}.
     */
    static List<Activity> activities(String blob) {
        List<Activity> result = new ArrayList<>();
        if (blob == null || blob.trim().isEmpty()) return result;
        for (String row : blob.split(";")) {
            String[] cols = row.trim().split("\\s+");
            if (cols.length < 5) continue;
            Activity item = new Activity();
            item.id = num(cols[0]);
            item.open = num(cols[1]);
            item.limit = num(cols[2]);
            item.resetLimit = num(cols[3]);
            item.points = num(cols[4]);
            // Tokens after the sixth are ignored, and a time entry that does not parse becomes 0.
            if (cols.length > 5 && !cols[5].isEmpty()) {
                String[] times = cols[5].split(",");
                item.times = new int[times.length];
                for (int i = 0; i < times.length; i++) {
                    item.times[i] = num(times[i]);
                }
            }
            if (item.id > 0) result.add(item);
        }
        return result;
    }

    /**
     * Fixed lookup; any id without a case, such as 31, 32 or 39, falls back to "Hoạt động "
     * followed by the number.
     */
    static String name(int id) {
        switch (id) {
            case 11: return "Bao Vạn Đồng";
            case 12: return "Dã Tẩu";
            case 13: return "Phong Lăng Độ";
            case 14: return "Boss Sát Thủ";
            case 15: return "Thủ Thành";
            case 16: return "Vượt Ải";
            case 17: return "Thiên Bảo Khố";
            case 18: return "Liên Đấu";
            case 19: return "Vận Tiêu";
            case 20: return "Bang Chiến";
            case 21: return "Anh Hùng Tháp";
            case 22: return "Đoán Hoa Đăng";
            case 23: return "Nguyệt Ca Đảo";
            case 24: return "Tống Kim";
            case 25: return "Tống Kim Bang";
            case 26: return "Boss Tiểu HK";
            case 27: return "Viêm Đế";
            case 28: return "Survivor";
            case 29: return "Ngũ Hành Trận";
            case 30: return "Boss Trung HK";
            case 33: return "Boss Đại HK";
            case 34: return "Quà Huy Hoàng";
            case 35: return "Linh Lung Tháp";
            case 36: return "Boss Bang Hội";
            case 37: return "Sư Đồ Thiệp";
            case 38: return "Quà Hoàng Kim";
            case 40: return "Top Hoạt Động";
            case 41: return "Câu Cá";
            case 42: return "Cẩm Nang HK";
            case 43: return "Thiết La Hán";
            case 44: return "Tẩy Tủy Kinh";
            case 45: return "Kiếm Hiệp Mật Tịch";
            case 46: return "TTK - Cày Chay";
            case 47: return "VLMT - Cày Chay";
            case 48: return "Trùng Sinh";
            case 49: return "Full Boss Xanh";
            case 50: return "Kết Hôn";
            case 51: return "Linh Thạch";
            case 52: return "Đồ Phổ HK";
            case 53: return "Mặt Nạ";
            case 54: return "Mật Tịch";
            case 55: return "Chợ Đen";
            case 56: return "Chiến Ấn";
            case 57: return "Trang Sức";
            case 58: return "Đồ Tím";
            case 59: return "Đổi Phái";
            case 60: return "Chuyển Giới";
            case 61: return "Shop Hoạt Động";
            case 62: return "Rương Vô Hạn";
            case 63: return "Hoàng Kim Môn Phái";
            default: return "Hoạt động " + id;
        }
    }

    /**
     * Returns "Chưa mở" early when open is 0 or less. When used() has a counter (>= 0), it shows
     * counterLabel, used and limit: id 19 with used 2 and limit 5 gives "Lượt 2/5". Otherwise it
     * shows limit-only text, or the unlimited text when limit is 0 or less.
     */
    static String limits(Activity item, Map<Integer, Integer> played) {
        if (item.open <= 0) return "Chưa mở";
        int used = used(item.id, played);
        int remaining = reset(item.id, played);
        String text;
        if (used >= 0) {
            text = counterLabel(item.id) + " " + used + "/" + item.limit;
        } else if (item.limit > 0) {
            text = "Giới hạn " + item.limit + " lần";
        } else {
            text = "Không giới hạn";
        }
        // With resetLimit 3, a reset() result of 1 appends "  •  làm mới 1/3". When reset() is -1,
        // only "  •  làm mới 3" is appended.
        if (item.resetLimit > 0) {
            text += "  •  làm mới " + (remaining >= 0 ? remaining + "/" : "") + item.resetLimit;
        }
        return text;
    }

    /**
     * Points are prefixed only when positive. An empty times list gives the no-schedule text, and
     * a first entry of 0 gives the all-day text whatever follows it.
     */
    static String schedule(Activity item) {
        String text = item.points > 0 ? "+" + item.points + " điểm  •  " : "";
        if (item.times.length == 0) return text + "Không có lịch";
        if (item.times[0] == 0) return text + "Mở cả ngày";
        StringBuilder out = new StringBuilder(text);
        for (int i = 0; i < item.times.length; i++) {
            if (i > 0) out.append("  ");
            int value = item.times[i];
            // Entries up to 10 print as minutes left, so 7 gives "còn 7 phút". Larger entries are
            // read as an optional day above 10000 plus HHMM: 21930 gives day 2, hour 19, minute
            // 30, printed "T2 19:30". 80800 gives day 8, printed "CN 08:00", and 1905 has no day,
            // giving "19:05".
            if (value <= 10) {
                out.append("còn ").append(value).append(" phút");
                continue;
            }
            int day = value >= 10000 ? value / 10000 : 0;
            int hour = value / 100 % 100;
            int minute = value % 100;
            if (day > 0) {
                out.append(day >= 8 ? "CN" : "T" + day).append(' ');
            }
            if (hour < 10) out.append('0');
            out.append(hour).append(':');
            if (minute < 10) out.append('0');
            out.append(minute);
        }
        return out.toString();
    }

    /**
     * Fixed numeric lookup by activity id; ids without a case, such as 11 or 40, return 0.
     */
    static int iconDetail(int id) {
        switch (id) {
            case 12: return 3201;
            case 13: return 489;
            case 14: return 2899;
            case 15: return 493;
            case 16: return 490;
            case 17: return 491;
            case 18: return 492;
            case 19: return 494;
            case 20: return 1944;
            case 21: return 496;
            case 22: return 1860;
            case 23: return 497;
            case 24: return 1961;
            case 25: return 1943;
            case 26: return 1024;
            case 27: return 498;
            case 28: return 499;
            case 29: return 500;
            case 30: return 1021;
            case 33: return 1022;
            case 34: return 907;
            case 35: return 488;
            case 36: return 2907;
            case 37: return 400;
            case 38: return 908;
            case 41: return 4537;
            case 42: return 3542;
            case 43: return 23;
            case 44: return 22;
            case 45: return 26;
            case 46: return 1792;
            case 47: return 1791;
            case 48: return 1831;
            case 49: return 2898;
            case 50: return 501;
            case 51: return 3124;
            case 52: return 2014;
            case 53: return 4601;
            case 54: return 4839;
            case 55: return 1904;
            case 56: return 1889;
            case 57: return 556;
            case 58: return 4858;
            case 59: return 4715;
            case 60: return 4835;
            case 61: return 2900;
            case 62: return 4801;
            case 63: return 4713;
            default: return 0;
        }
    }

    /**
     * Returns 4 for ids 13, 15–19, 21, 23, 27–29 and 35, and 6 for every other id.
     */
    static int iconGenre(int id) {
        return id == 27 || id == 28 || id == 29 || (id >= 15 && id <= 19)
                || id == 13 || id == 35 || id == 21 || id == 23 ? 4 : 6;
    }

    /**
     * Label that limits() puts before the used/limit figures, with "Lượt" for every id not listed.
     */
    private static String counterLabel(int id) {
        switch (id) {
            case 21: return "Tầng";
            case 14: case 26: case 30: case 33: case 36: return "Tham gia";
            case 34: case 38:
            case 41: case 42: case 43: case 44: case 45: case 46: case 47: return "Đã dùng";
            case 48: return "Trùng Sinh";
            default: return "Lượt";
        }
    }

    /**
     * Most ids read one digit group of a packed task value through block(), and several ids share
     * a task at different positions. With {44: 123456789}, id 15 reads group 2 of width 1 and gets
     * 2, and id 16 gets 3. Ids 21, 22, 41 and 42 take the whole task value, 35 is fixed at 0, and
     * any other id returns -1, which limits() reads as having no counter.
     */
    static int used(int id, Map<Integer, Integer> played) {
        if (id == 15) return block(played, 44, 1, 2);
        if (id == 12) return block(played, 31, 3, 1);
        if (id == 16) return block(played, 44, 1, 3);
        if (id == 17) return block(played, 44, 1, 6);
        if (id == 18) return block(played, 29, 2, 6);
        if (id == 19) return block(played, 44, 1, 1);
        if (id == 20) return block(played, 69, 1, 5);
        if (id == 21) return task(played, 107);
        if (id == 22) return task(played, 60);
        if (id == 23) return block(played, 69, 1, 1);
        if (id == 14) return block(played, 29, 2, 4);
        if (id == 26) return block(played, 69, 1, 4);
        if (id == 27) return block(played, 69, 1, 2);
        if (id == 28) return block(played, 44, 1, 4);
        if (id == 29) return block(played, 44, 1, 5);
        if (id == 43 || id == 44) return block(played, 22, 2, 1);
        if (id == 45) return block(played, 22, 2, 2);
        if (id == 46) return block(played, 22, 2, 3);
        if (id == 47) return block(played, 22, 2, 4);
        if (id == 24) return block(played, 44, 1, 8);
        if (id == 25) return block(played, 69, 1, 3);
        if (id == 34) return block(played, 83, 1, 1);
        if (id == 35) return 0;
        if (id == 36) return block(played, 29, 2, 2);
        if (id == 38) return block(played, 83, 1, 2);
        if (id == 41) return task(played, 59);
        if (id == 42) return task(played, 58);
        if (id == 13) return block(played, 44, 1, 7);
        return -1;
    }

    /**
     * Eight ids each read a different single digit of task 71. Ids 21, 35 and 29 return 0, and all
     * others return -1, so limits() omits the remaining figure for them.
     */
    static int reset(int id, Map<Integer, Integer> played) {
        if (id == 15) return block(played, 71, 1, 1);
        if (id == 12) return block(played, 71, 1, 2);
        if (id == 17) return block(played, 71, 1, 6);
        if (id == 16) return block(played, 71, 1, 5);
        if (id == 19) return block(played, 71, 1, 3);
        if (id == 13) return block(played, 71, 1, 4);
        if (id == 14) return block(played, 71, 1, 7);
        if (id == 28) return block(played, 71, 1, 8);
        if (id == 21 || id == 35 || id == 29) return 0;
        return -1;
    }

    /**
     * An absent key counts as 0, not as unknown.
     */
    private static int task(Map<Integer, Integer> played, int id) {
        Integer value = played.get(id);
        return value == null ? 0 : value;
    }

    /** Lấy một nhóm chữ số (độ rộng {@code width}, thứ tự {@code block}) của giá trị task đệm đủ 9 chữ số. */
    private static int block(Map<Integer, Integer> played, int id, int width, int block) {
        // Negative values or values above nine digits give 0. Zero-padding to 9 digits counts
        // groups from the left of a fixed width: 4056 becomes "000004056", so width 1 block 6
        // reads "4" and width 2 block 4 reads "05", which is 5. A group reaching past the ninth
        // digit returns the whole unsliced value.
        int value = task(played, id);
        if (value < 0 || value > 999999999) return 0;
        String padded = String.format(Locale.ROOT, "%09d", value);
        int start = (block - 1) * width;
        if (start < 0 || start + width > padded.length()) return value;
        return num(padded.substring(start, start + width));
    }

    /**
     * Trims before parsing. Any exception, whether from null, non-digit text or digits beyond int
     * range, returns 0.
     */
    private static int num(String text) {
        try { return Integer.parseInt(text.trim()); }
        catch (Exception ignored) { return 0; }
    }
}
