/*
 * Holds one skill's per-level description texts, parsed from a tab-separated detail stream, and
 * builds the tooltip text for a slot level. A static table of the experience needed per skill and
 * level is loaded once from an asset and shared by all instances. The tooltip uses the prefixes
 * that PcSkillDescriptionStyle checks for, such as the required-level line and the "Cấp kế tiếp"
 * and "Thông tin cấp 1:" headers, so the styler can highlight them.
 */
package net.evnelix.mobile;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class PcSkillDetails {
    /**
     * Maps a skill id to a map from level to the experience needed; only loadExperience fills it.
     */
    private static final Map<Integer, Map<Integer, Long>> experience = new HashMap<>();

    static synchronized void loadExperience(Context context) throws IOException {
        // Loads only once, and synchronized stops concurrent callers from filling the map twice.
        // An asset with no valid rows leaves the map empty, so it is read again on the next call.
        if (!experience.isEmpty()) return;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("skill-experience.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t");
                // Rows without exactly three tab-separated fields are skipped, but a bad number
                // throws NumberFormatException out of this method.
                if (fields.length != 3) continue;
                experience.computeIfAbsent(Integer.parseInt(fields[0]),
                        unused -> new HashMap<>())
                        .put(Integer.parseInt(fields[1]), Long.parseLong(fields[2]));
            }
        }
    }

    final int id, required, maximum;
    final Map<Integer, String> levels = new HashMap<>();
    final Map<Integer, String> missiles = new HashMap<>();

    /**
     * Expects a header of four tab-separated fields (JXSKILL1 or JXSKILL2, id, required level,
     * maximum level), then one record per level. Any malformed input ends in an IOException, and
     * number errors are wrapped into one.
     */
    PcSkillDetails(Reader source, int expectedId) throws IOException {
        BufferedReader reader = new BufferedReader(source);
        String first = reader.readLine();
        String[] head = first == null ? new String[0] : first.split("\t", -1);
        try {
            if (head.length != 4 || !head[0].equals("JXSKILL1") && !head[0].equals("JXSKILL2")) {
                throw new IOException("Skill detail header");
            }
            id = Integer.parseInt(head[1]); required = Integer.parseInt(head[2]);
            maximum = Integer.parseInt(head[3]);
            if (id != expectedId || required < 0 || maximum < 0) {
                throw new IOException("Skill detail identity");
            }
            String line; int total = 0;
            while ((line = reader.readLine()) != null) {
                total += line.length();
                // Caps the summed line lengths, not counting newlines, at 1,048,576 characters.
                if (total > 1_048_576) throw new IOException("Skill detail budget");
                int tab = line.indexOf('\t');
                // Rejects empty lines and lines that begin with a tab, since these have no level
                // number.
                if (tab <= 0) throw new IOException("Skill detail record");
                String[] row = line.split("\t", -1);
                // JXSKILL2 records carry a third, missile column, while JXSKILL1 records hold only
                // the level and the text.
                if (row.length != (head[0].equals("JXSKILL2") ? 3 : 2)) {
                    throw new IOException("Skill detail columns");
                }
                int level = Integer.parseInt(row[0]);
                // Levels must be 1 to 59 and unique. For a repeated level, put returns the earlier
                // text, which triggers the error.
                if (level < 1 || level >= 60 || levels.put(level, unescape(row[1])) != null) {
                    throw new IOException("Skill detail level");
                }
                if (row.length == 3) missiles.put(level, unescape(row[2]));
            }
        } catch (NumberFormatException exception) {
            throw new IOException("Skill detail number", exception);
        }
    }

    /**
     * Allows only two escapes: backslash-n becomes a newline and a double backslash becomes one
     * backslash. For example, a\nb becomes "a", a newline, then "b". A trailing lone backslash or
     * any other escape throws.
     */
    static String unescape(String value) throws IOException {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char next = value.charAt(i);
            if (next == '\\') {
                if (++i == value.length()) throw new IOException("Truncated skill text");
                next = value.charAt(i);
                if (next == 'n') next = '\n';
                else if (next != '\\') throw new IOException("Skill text escape");
            }
            output.append(next);
        }
        return output.toString();
    }

    String text(String name, int slot, int bonus, int effectiveExperience, boolean temporary) {
        return text(name, slot, bonus, effectiveExperience, temporary, false);
    }

    String text(String name, int slot, int bonus, int effectiveExperience,
            boolean temporary, boolean missile) {
        // Slot 0 shows the level 1 data; otherwise any bonus levels are added to the slot.
        int level = slot == 0 ? 1 : slot + bonus;
        if (missile) {
            return name + " #" + id + "\n\n"
                    + missiles.getOrDefault(level, "Chưa có dữ liệu missile cho cấp " + level);
        }
        int shownLevel = slot + bonus;
        StringBuilder text = new StringBuilder(name).append('\n');
        if (required > 0) text.append("Đẳng cấp yêu cầu: ").append(required).append('\n');
        text.append("Đẳng cấp hiện tại: ").append(shownLevel);
        // Slot 5 with bonus 2 reads "7 (5+2)", and with bonus -1 it reads "4 (5-1)" because the
        // negative number prints its own sign. With no bonus and a maximum of 20, it reads "5/20".
        if (bonus != 0) text.append(" (").append(slot).append(bonus > 0 ? "+" : "").append(bonus).append(')');
        else if (maximum > 0) text.append('/').append(maximum);
        if (temporary) text.append("\nKỹ năng tạm thời");
        Map<Integer, Long> needed = experience.get(id);
        // The percentage uses the experience needed at the current slot; for example, 250 against
        // 1000 gives " (25.00%)". Locale.ROOT keeps the decimal point as '.'.
        if (needed != null && slot > 0 && slot < 20) {
            long maximumExperience = needed.getOrDefault(slot, 0L);
            text.append("\nKinh nghiệm kỹ năng: ")
                    .append(Math.max(0, effectiveExperience));
            if (maximumExperience > 0) {
                text.append(String.format(Locale.ROOT, " (%.2f%%)",
                        Math.max(0, effectiveExperience) * 100.0 / maximumExperience));
            }
        } else if (effectiveExperience > 0) {
            text.append("\nKinh nghiệm: ").append(effectiveExperience);
        }
        int actual = slot == 0 ? 1 : shownLevel;
        String current = levels.get(actual);
        // This header makes the styler highlight all the level 1 text after it.
        if (slot == 0) text.append("\nThông tin cấp 1:");
        text.append("\n\n").append(current == null
                ? "Chưa có dữ liệu chi tiết cho cấp " + actual : current);
        // The next level is shown only while the base slot, not the boosted level, is below the
        // maximum, and only if that level's text was loaded.
        if (slot > 0 && slot < maximum && levels.containsKey(shownLevel + 1)) {
            text.append("\n\nCấp kế tiếp (").append(shownLevel + 1)
                    .append("):\n").append(levels.get(shownLevel + 1));
        }
        return text.toString();
    }
}
