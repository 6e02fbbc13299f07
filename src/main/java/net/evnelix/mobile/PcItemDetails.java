/*
 * Builds tooltip lines for an item from tab-separated item text, where each row's first cell is a
 * tag such as I, K, E, A, T, D, U, S, B, R or M. The constructor fills three lookup maps from an
 * INI-style text and a tab-separated skill table. format expands a template's #-tokens using up to
 * three numbers and an element state. lines walks the rows, adding header lines directly and
 * collecting component lines in a second list that is appended afterwards. previewLines reads
 * durability before calling lines, while addStars, action and expiry work without the loaded maps.
 */
package net.evnelix.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Renders item metadata text as item tooltip lines. */
final class PcItemDetails {
    /**
     * Shared colors, kept as signed ints and passed unchanged into Line; other color literals
     * appear inline in lines and expiry.
     */
    static final int WHITE = -1118482, BLUE = -7692801, GREEN = -11477648, RED = -49072,
            GOLD = -9398, GREY = -7171436;
    /**
     * Templates from the Descript section, keyed by entry name as written; the section name itself
     * is matched case-insensitively.
     */
    private final Map<String, String> formats = new HashMap<>();
    /**
     * Skill table column 0 mapped to column 8, both as strings; skill() looks entries up by
     * absolute decimal value.
     */
    private final Map<String, String> skills = new HashMap<>();
    /**
     * Every non-Descript entry, keyed "Section/key"; an entry 3=x under [SetNames] becomes
     * "SetNames/3", and entries before any header get the key "/3".
     */
    private final Map<String, String> display = new HashMap<>();
    /**
     * Matches '#', a type letter, an optional modifier and an optional sign; because space is
     * allowed in both optional groups, "#d %" takes the space as its modifier, so the rendered
     * number is followed directly by '%'.
     */
    private static final Pattern TOKEN = Pattern.compile("#([a-zA-Z])([123A679D ]?)([+~ -]?)");

    PcItemDetails(Reader descript, Reader skillSettings) throws IOException {
        BufferedReader format = new BufferedReader(descript);
        String section = "";
        for (String line; (line = format.readLine()) != null;) {
            // Removes BOM characters before trimming, so a header on the first line is still
            // recognized.
            line = line.replace("\ufeff", "").trim();
            // A header line must contain ']', otherwise substring throws and construction fails.
            if (line.startsWith("[")) section = line.substring(1, line.indexOf(']'));
            else {
                int separator = line.indexOf('=');
                // Lines without '=' or starting with '=' are ignored; a repeated key overwrites
                // the earlier value.
                if (separator > 0) {
                    String entryKey = line.substring(0, separator).trim();
                    Map<String, String> destination = section.equalsIgnoreCase("Descript") ? formats : display;
                    String storedKey = section.equalsIgnoreCase("Descript") ? entryKey : section + "/" + entryKey;
                    destination.put(storedKey, line.substring(separator + 1).trim());
                }
            }
        }
        BufferedReader skill = new BufferedReader(skillSettings);
        for (String line; (line = skill.readLine()) != null;) {
            // The -1 limit keeps trailing empty cells, so a row whose ninth cell is empty still
            // has nine cells and stores an empty name.
            String[] cells = line.split("\t", -1);
            if (cells.length > 8) skills.put(cells[0], cells[8]);
        }
    }

    /** Puts a star row on top for star-level items; the series comes from the row when source is 2 or more. */
    static void addStars(List<Line> lines, String text, String[] row, int requiredClass, int series, int source) {
        // Star rows are only produced for requiredClass 0.
        if (requiredClass != 0) return;
        if (source >= 2) {
            if (row == null || row.length <= 8) return;
            try {
                // For source 2 or more the series argument is discarded and replaced by row[8]; a
                // missing or unparsable cell adds nothing.
                series = Integer.parseInt(row[8]);
            } catch (NumberFormatException ignored) { return; }
        }
        // Same 17..26 range that lines uses for pcStarLevels.
        if (series >= 17 && series <= 26) {
            for (String entry : text.split("\n")) {
                if (entry.startsWith("L\t")) try {
                    long rawLevels = Long.parseLong(entry.substring(2));
                    // Adds the low and high 16-bit halves, capped at 20; 0x00050003 gives 3 + 5 =
                    // 8 stars.
                    int stars = (int) Math.min(20L, (rawLevels & 0xffff) + (rawLevels >>> 16 & 0xffff));
                    if (stars > 0) {
                        Line star = new Line("", GOLD);
                        star.stars = stars;
                        // Index 0 puts the star row above every existing line.
                        lines.add(0, star);
                    }
                    // Only the first parsable L row counts, even when it yields zero stars;
                    // unparsable L rows are skipped and the next one is tried.
                    return;
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    /**
     * For requiredClass 0, place 2 gives the unequip label and place 3 or 4 the equip label; other
     * classes only get a label for classes 1, 5 or 6 at place 3 or 4, else "".
     */
    static String action(int requiredClass, int place) {
        String label = "";
        if (requiredClass == 0) {
            if (place == 2) label = "Tháo trang bị";
            else if (place == 3 || place == 4) label = "Trang bị";
            return label;
        }
        return (place == 3 || place == 4) && (requiredClass == 1 || requiredClass == 5 || requiredClass == 6)
                ? "Sử dụng" : label;
    }

    /**
     * Zero maps to the built-in wording; otherwise the sign is dropped, and an unknown id falls
     * back to its digits, so -42 with no entry gives "42".
     */
    String skill(long reference) {
        return reference == 0 ? "vốn có" : skills.getOrDefault(Long.toString(Math.abs(reference)),
                Long.toString(Math.abs(reference)));
    }

    /**
     * Returns the first R row whose sixth cell is "0", rendered with the default state; rows with
     * non-numeric cells are skipped, and "" means every requirement is met.
     */
    String unmetRequirement(String text) {
        for (String row : text.split("\\n")) {
            String[] cells = row.split("\\t", -1);
            if (cells.length >= 6 && cells[0].equals("R") && "0".equals(cells[5])) try {
                return format(cells[1], Integer.parseInt(cells[2]), Integer.parseInt(cells[3]), Integer.parseInt(cells[4]));
            } catch (NumberFormatException ignored) {}
        }
        return "";
    }

    boolean unusableEquipment(String text, int group) {
        // Group 0 counts as unusable regardless of requirements.
        return group == 0 || !unmetRequirement(text).isEmpty();
    }

    /**
     * State 5 lies outside 0..4, so state-indexed tokens render empty and the D modifier never
     * quarters.
     */
    String format(String key, int first, int second, int third) { return format(key, first, second, third, 5); }

    String format(String key, int first, int second, int third, int state) {
        if (key.equals("crafting_empty")) return "Chưa khảm nạm";
        if (key.equals("addskill_v")) {
            // first packs level * 10000 + skill id; the loop takes the highest level it exceeds,
            // so 30042 gives skill 42 at +3, while 20000 gives skill 10000 at +1 and any value up
            // to 10000 gives "".
            for (int level = 10; level > 0; level--) if (first > level * 10000) return "Kỹ năng [ "
                    + skill(first - level * 10000) + " ] +" + level + " cấp";
            return "";
        }
        String value = formats.get(key);
        // A missing or blank template falls back to "key: first".
        if (value == null || value.trim().isEmpty()) return key + ": " + first;
        if (value.trim().equals("-1")) return "";
        // clean runs first, so <enter> becomes a newline and other tags are removed before tokens
        // are matched.
        Matcher token = TOKEN.matcher(clean(value));
        StringBuffer rendered = new StringBuffer();
        while (token.find()) {
            char type = token.group(1).charAt(0), modifier = token.group(2).isEmpty() ? ' ' : token.group(2).charAt(0);
            String sign = token.group(3);
            // No modifier, '1' or space uses first; for third = 1030, '6' gives 1030 / 256 = 4 and
            // '9' gives 1030 % 256 = 6; D quarters only the two listed keys under state 0 or 1.
            long number = first;
            if (modifier == '2') number = second; else if (modifier == '3') number = third;
            else if (modifier == 'A') number /= 256; else if (modifier == '6') number = third / 256;
            else if (modifier == '7') number %= 256; else if (modifier == '9') number = third % 256;
            else if (modifier == 'D' && ((state == 0 && key.equals("series_dmgphysic_enhance_v"))
                    || (state == 1 && (key.equals("series_dmgphysic_enhance_v") || key.equals("series_dmgmagic_enhance_v")))))
                number /= 4;
            String text;
            switch (type) {
                case 'd': case 'n': case 'p':
                    // '~' negates before formatting and before the '+' check, so "#d~+" with 7
                    // renders -7 without a plus.
                    if (sign.equals("~")) number = -number;
                    text = type == 'p' ? String.format(Locale.ROOT, "%.2f", number / 100.0)
                            : Long.toString(type == 'n' ? number / 5 : number);
                    if (sign.equals("+") && number > 0) text = "+" + text; break;
                // 27 renders as 1.5.
                case 'f': text = String.format(Locale.ROOT, "%.1f", number / 18.0); break;
                case 'x': text = number == 0 ? "Nam" : "Nữ"; break;
                case 's': { String[] names = {"Kim", "Mộc", "Thủy", "Hỏa", "Thổ"}; text = number >= 0 && number < 5 ? names[(int) number] : "Vô hệ"; break; }
                case 'm': { String[] names = {"Thiếu Lâm phái", "Thiên Vương Bang", "Đường Môn", "Ngũ Độc Giáo", "Nga My phái", "Thúy Yên môn", "Cái Bang", "Thiên Nhẫn Giáo", "Võ Đang phái", "Côn Lôn phái", "Hoa Sơn phái", "Võ Hồn", "Tiêu Dao", "Minh Giáo", "Bá Đao"}; text = number >= 0 && number < 15 ? names[(int) number] : "Không môn phái"; break; }
                case 'w': {
                    String[] names = {"trường kiếm", "đơn đao", "côn bổng", "thương kích", "song chùy", "song đao", "triền thủ", "thuẫn", "đại đao", "triền thủ"};
                    long weaponType = Math.abs(number);
                    // The sign is ignored, so -203 selects index 3; only 100, 102, 103 and
                    // 200..209 have names.
                    text = weaponType >= 200 && weaponType < 210 ? names[(int) weaponType - 200] : weaponType == 100 ? "phi tiêu" :
                            weaponType == 102 ? "phi đao" : weaponType == 103 ? "tụ tiễn" : "ngoại công"; break;
                }
                // These state-indexed letters ignore the numbers and pick a word by the element
                // state; each table is ordered differently, so one state yields a different word
                // per letter, and states outside 0..4 render empty.
                case 'b': text = state >= 0 && state < 5 ? new String[]{"tê liệt", "thọ thương", "làm choáng", "đóng băng", "định thân"}[state] : ""; break;
                case 'c': text = state >= 0 && state < 5 ? new String[]{"làm choáng", "đóng băng", "thọ thương", "định thân", "tê liệt"}[state] : ""; break;
                case 'o': text = state >= 0 && state < 5 ? new String[]{"định thân", "làm choáng", "tê liệt", "thọ thương", "đóng băng"}[state] : ""; break;
                case 'y': text = state >= 0 && state < 5 ? new String[]{"thọ thương", "định thân", "đóng băng", "tê liệt", "làm choáng"}[state] : ""; break;
                case 'r': text = state >= 0 && state < 5 ? new String[]{"Kháng độc", "Kháng lôi", "Kháng hỏa", "Phòng thủ vật lý", "Kháng băng"}[state] : ""; break;
                case 'u': text = state >= 0 && state < 5 ? new String[]{"phòng thủ vật lý", "kháng độc", "kháng băng", "kháng hỏa", "kháng lôi"}[state] : ""; break;
                case 'i': text = state >= 0 && state < 5 ? new String[]{"mộc", "thổ", "hỏa", "kim", "thủy"}[state] : ""; break;
                case 'z': text = state >= 0 && state < 5 ? new String[]{"hỏa", "kim", "thổ", "thủy", "mộc"}[state] : ""; break;
                case 'e': text = state >= 0 && state < 5 ? new String[]{"Sát thương vật lý", "Độc sát", "Băng sát", "Hỏa sát", "Lôi sát"}[state] : ""; break;
                case 'h': text = state >= 0 && state < 5 ? new String[]{"Kháng hỏa", "Phòng thủ vật lý", "Kháng lôi", "Kháng băng", "Kháng độc"}[state] : ""; break;
                // Zero renders as the bare built-in wording, without brackets.
                case 'l': text = number == 0 ? "vốn có" : "[ " + skill(number) + " ]"; break;
                // A non-positive value suppresses the whole line, not just the token; 't' shows
                // nothing but still hides the line at zero.
                case 'v': if (number <= 0) return ""; text = "+" + number; break;
                case 't': if (number <= 0) return ""; text = ""; break;
                // An unknown letter discards any text already rendered and returns the plain
                // fallback.
                default: return key + ": " + first;
            }
            // quoteReplacement keeps '$' and '\' in names and skill text literal.
            token.appendReplacement(rendered, Matcher.quoteReplacement(text));
        }
        token.appendTail(rendered);
        return rendered.toString().trim();
    }

    static String clean(String description) {
        // <enter> is replaced first so the tag strip does not remove it; "<b>Hi<enter>yo" becomes
        // "Hi\nyo".
        return description.replace("<enter>", "\n").replaceAll("<[^>]*>", "");
    }
    /**
     * Seconds are scaled to milliseconds and formatted in the JVM default time zone.
     */
    static String date(long value) { return new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ROOT).format(new Date(value * 1000)); }

    static void expiry(List<Line> lines, long offset, long now) {
        if (offset <= 0) return;
        final long epoch = 1451581200L;
        // offset counts seconds from the fixed base; remaining is in days and is negative once
        // expired.
        long end = offset + epoch; double remaining = (end - now) / 86400.0;
        // Nothing is shown while 180 or more days remain.
        if (remaining >= 180) return;
        if (remaining < 0) lines.add(new Line("[ Đã Hết Hạn ]", RED));
        lines.add(new Line("HSD: " + date(end), -42496));
        // Picks days, then hours, then minutes; remaining 0.25 gives "còn 6.0 giờ", and -0.01
        // gives 14.4 minutes in the expired wording.
        double amount = Math.abs(remaining); String unit = amount >= 1 ? "ngày" : amount * 24 >= 1 ? "giờ" : "phút";
        if (!(amount >= 1)) amount = amount * 24 >= 1 ? amount * 24 : amount * 1440;
        // At exactly zero remaining, the expired wording appears with 0.0 minutes but without the
        // red tag line.
        lines.add(new Line(remaining > 0 ? String.format(Locale.ROOT, "còn %.1f %s", amount, unit)
                : String.format(Locale.ROOT, "[ Đã Hết Hạn %.1f %s trước ]", amount, unit), -42496));
    }

    static final class Line {
        /**
         * maxLines 2 marks the description so lines can find and move it; titleColor carries the
         * star-series quality on an empty title line.
         */
        final String text; final int color; boolean attribute, setMember; int level, stars, maxLines, titleColor;
        Line(String text, int color) { this.text = text; this.color = color; }
    }

    /** Reads the current durability from the item text before building the lines. */
    List<Line> previewLines(String text, int requiredClass, int myClass, int count,
            boolean bound, String description) {
        // The last parsable D row wins; with none, -1 makes lines show the indestructible text.
        int durability = -1;
        for (String row : text.split("\n")) {
            String[] cells = row.split("\t", -1);
            if (cells.length > 1 && cells[0].equals("D")) try {
                durability = Integer.parseInt(cells[1]);
            } catch (NumberFormatException ignored) {}
        }
        // lines reads the same D cell as the maximum, so D\t50 renders as 50 / 50.
        return lines(text, requiredClass, myClass, count, durability, bound, description);
    }

    /** Converts tab-separated item rows into display lines. */
    List<Line> lines(String text, int requiredClass, int myClass, int count, int durability,
            boolean bound, String description) {
        List<Line> output = new ArrayList<>();
        if (count > 1) output.add(new Line("Số lượng: " + count, WHITE));
        // Skipped when "K\t" appears anywhere, since K rows add their own lock note.
        if (bound && !text.contains("K\t")) output.add(new Line("Vật phẩm đã bị khóa", RED));
        if (description != null && !description.isEmpty()) {
            Line line = new Line(clean(description), WHITE);
            line.maxLines = requiredClass == 0 ? 2 : 0;
            output.add(line);
        }
        // The last parsable C and L rows win; a bad value leaves the earlier one.
        int series = -1;
        long rawLevels = 0;
        for (String row : text.split("\n")) {
            try {
                if (row.startsWith("C\t")) series = Integer.parseInt(row.substring(2));
                if (row.startsWith("L\t")) rawLevels = Long.parseLong(row.substring(2));
            } catch (NumberFormatException ignored) {}
        }
        boolean pcStarLevels = series >= 17 && series <= 26;
        int quality = GOLD;
        if (pcStarLevels) {
            // Truncated mean of the two halves; 0x00070004 gives 5, the second tier.
            int averageStars = (int) (((rawLevels & 0xffff) + (rawLevels >>> 16 & 0xffff)) / 2);
            quality = averageStars < 5 ? -10197761 : averageStars < 7 ? -5628161 :
                    averageStars < 10 ? -23296 : -256;
            Line title = new Line("", WHITE);
            title.titleColor = quality;
            output.add(title);
        }

        // Keeps expiry, set, requirement and formatted rows in source order so they follow all
        // directly added lines.
        List<Line> orderedComponents = new ArrayList<>();
        int classElement = 5, level;
        for (String row : text.split("\n")) {
            String[] cells = row.split("\t", -1);
            try {
                if (cells[0].equals("I") && requiredClass == 0) {
                    Line line = new Line("", WHITE);
                    line.level = Integer.parseInt(cells[2]);
                    output.add(line);
                    int element = Integer.parseInt(cells[1]);
                    // An out-of-range element is still stored, which disables A rows, but adds no
                    // element line.
                    classElement = element;
                    String[] names = {"Kim", "Mộc", "Thủy", "Hỏa", "Thổ"};
                    if (element >= 0 && element < 5) output.add(new Line(display.getOrDefault(
                            "Elements/" + element,
                            "Thuộc tính ngũ hành: " + names[element]), WHITE));
                    continue;
                }
                if (cells[0].equals("K")) {
                    int lockState = Integer.parseInt(cells[1]);
                    String note = lockState == -3 ? "Đã đính kèm theo nhân vật" : lockState == -2 ? "Đã khóa bảo hiểm vĩnh viễn" :
                            lockState == -1 ? "Đã khóa bảo hiểm" : "";
                    // A future unlock time replaces the note; a past one leaves it empty, so
                    // nothing is added.
                    if (lockState == 1 && cells.length > 2) {
                        long unlockTime = 1451581200L + Long.parseLong(cells[2]);
                        if (unlockTime > System.currentTimeMillis() / 1000) note = "Thời gian mở khóa: " + date(unlockTime);
                    }
                    // Lock notes go to index 0, above the quantity line.
                    if (!note.isEmpty()) output.add(0, new Line(note, -16711936));
                    continue;
                }
                if (cells[0].equals("E")) {
                    expiry(orderedComponents, Long.parseLong(cells[1]), System.currentTimeMillis() / 1000);
                    continue;
                }
                if (cells[0].equals("A") && classElement >= 0 && classElement < 5) {
                    int attribute = Integer.parseInt(cells[1]), item = Integer.parseInt(cells[2]);
                    String member = "NeedEq" + attribute;
                    // A\t3\t7 looks up "ActiveEquip/NeedEq31"; attributes from 17 read the
                    // ActiveEquip_DH section.
                    if (attribute == 3) member += item == 7 ? "1" : "2";
                    String element = display.getOrDefault("ActiveEquip/NeedSr" + classElement, "");
                    String set = display.getOrDefault((attribute >= 17 ? "ActiveEquip_DH/" : "ActiveEquip/") + member, "");
                    // Rows whose element or set name is missing are dropped silently.
                    if (element.isEmpty() || set.isEmpty()) continue;
                    String requirement = "Cần hệ " + element + " của " + set + " để kích hoạt thuộc tính ẩn";
                    orderedComponents.add(new Line(requirement, WHITE));
                    continue;
                }
                if (cells[0].equals("T")) {
                    level = Integer.parseInt(cells[2]);
                    String name = display.get("SetNames/" + cells[1]);
                    if (name == null) continue;
                    int color = level == 2 ? -539814 : level == 1 ? -16711936 : -16758016;
                    Line line = new Line(name, color);
                    line.setMember = true;
                    orderedComponents.add(line);
                    continue;
                }
                if (cells[0].equals("D")) {
                    int maximumDurability = Integer.parseInt(cells[1]);
                    // A negative current or maximum shows the indestructible text; the current
                    // value is capped at the maximum and shown in red at zero.
                    String durabilityText = durability < 0 || maximumDurability < 0 ? "Không thể phá hủy" :
                            "Độ bền: " + Math.min(durability, maximumDurability) + " / " + maximumDurability;
                    output.add(new Line(durabilityText, durability == 0 ? RED : WHITE));
                    continue;
                }
                if (cells[0].equals("U")) {
                    output.add(new Line("Đang chờ dữ liệu thuộc tính từ server.", GREY));
                    continue;
                }
                if (cells[0].equals("S")) { output.add(new Line("[ " + cells[1] + " ]", GREEN)); continue; }
                // Remaining rows need a tag, key, three numbers and a satisfied flag.
                if (cells.length < 6) continue;
                // B and R rows with a zero value are hidden, except sex, series and faction requirements.
                if ((cells[0].equals("B") || cells[0].equals("R")) && Integer.parseInt(cells[2]) == 0
                        && !cells[1].equals("requiresex") && !cells[1].equals("requireseries")
                        && !cells[1].equals("requiremenpai")) continue;
                String line = format(cells[1], Integer.parseInt(cells[2]), Integer.parseInt(cells[3]),
                        Integer.parseInt(cells[4]), classElement);
                if (line.isEmpty()) continue;
                boolean satisfied = cells[5].equals("1");
                // R rows show white or red by the flag; satisfied M rows are gold for myClass 2 or
                // more, else blue; unsatisfied M rows are grey.
                int color = cells[0].equals("R") ? (satisfied ? WHITE : RED)
                        : cells[0].equals("M") ? (satisfied ? (myClass >= 2 ? GOLD : BLUE) : GREY) : WHITE;
                // Star-series items recolor satisfied M rows with the title's quality color.
                if (cells[0].equals("M") && pcStarLevels && satisfied) color = quality;
                Line component = new Line(line, color);
                component.attribute = true;
                orderedComponents.add(component);
            } catch (NumberFormatException ignored) {}
        }
        output.addAll(orderedComponents);
        // Moves the description right after the last element line, or to the top if there is none.
        if (requiredClass == 0) {
            Line descriptionLine = null;
            for (Line candidate : output) if (candidate.maxLines == 2) { descriptionLine = candidate; break; }
            if (descriptionLine != null) {
                output.remove(descriptionLine);
                int insertAt = -1;
                // The last line whose cleaned text starts with the element prefix wins; a display
                // override without that prefix sends the description to index 0, above lock notes.
                for (int i = 0; i < output.size(); i++) if (clean(output.get(i).text).startsWith("Thuộc tính ngũ hành:")) insertAt = i;
                output.add(insertAt >= 0 ? insertAt + 1 : 0, descriptionLine);
            }
        }
        return output;
    }
}
