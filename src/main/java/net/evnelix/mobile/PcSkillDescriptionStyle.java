/*
 * Applies colour and bold spans line by line to a skill tooltip, tracking where each line starts
 * in the whole string. Line prefixes pick each line's colour, and the first line is styled as a
 * title. A latched flag or a failed required-level check can override that colour. Lines left in
 * the default colour can then get extra accents on a skill name or on the value after a colon.
 */
package net.evnelix.mobile;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

final class PcSkillDescriptionStyle {
    static final int PANEL_WIDTH = 280;
    static final float FONT_SIZE = 11f;

    static CharSequence format(String text) {
        return format(text, PreviewActivity.skillTooltipPlayerLevel());
    }

    static CharSequence format(String text, int playerLevel) {
        SpannableString styled = new SpannableString(text);
        int offset = 0;
        boolean next = false;
        int index = 0;
        // The -1 limit keeps trailing empty lines, so every newline is counted and the offsets
        // stay aligned with the original text.
        for (String line : text.split("\n", -1)) {
            String trimmed = line.trim();
            // Every line from the next-level block onward is highlighted.
            if (trimmed.startsWith("Cấp kế tiếp") || trimmed.startsWith("Thông tin cấp 1:")) next = true;
            boolean unmet = false;
            if (line.startsWith("Đẳng cấp yêu cầu:") || line.startsWith("Yêu cầu đẳng cấp:")) {
                try {
                    // Parses everything after the first colon. For example, "Đẳng cấp yêu cầu: 50"
                    // with playerLevel 40 sets unmet, while a non-numeric value leaves unmet
                    // false.
                    unmet = playerLevel < Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
                } catch (NumberFormatException e) {
                    unmet = false;
                }
            }
            int color;
            if (index == 0) color = 0xffffdf45;
            else if (line.startsWith("Đẳng cấp hiện tại")
                    || line.startsWith("Kinh mạch hiện tại"))
                color = 0xff8d8dff;
            else if (line.startsWith("[ Tầng") || line.startsWith("Cấp kế tiếp"))
                color = 0xff69a9ff;
            else if (line.contains("(Nội công)") || line.contains("(Ngoại công)")
                    || line.startsWith("Ngũ hành kỳ năng"))
                color = 0xff74ed53;
            else color = 0xffffffff;
            // This override runs after the prefix choice, so it beats every other colour,
            // including the title's. It also turns off the accents below, which apply only to
            // 0xffffffff lines.
            if (next || unmet) color = 0xffff5555;
            if (!line.isEmpty()) {
                styled.setSpan(new ForegroundColorSpan(color),
                        offset, offset + line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (index == 0 && !line.isEmpty()) {
                styled.setSpan(new StyleSpan(Typeface.BOLD), offset,
                        offset + line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // For a line like "Kỹ năng X +10%", the span starts 8 characters in, just past the "Kỹ
            // năng " prefix, and stops at the last " +", so only the name is coloured. The tail
            // must match " +", an optional sign, digits and "%".
            if (!next && color == 0xffffffff && line.startsWith("Kỹ năng ")) {
                int marker = line.lastIndexOf(" +");
                if (marker > 8 && line.substring(marker).matches(" [+][+-]?[0-9]+%")) {
                    styled.setSpan(new ForegroundColorSpan(0xff198dfa),
                            offset + 8, offset + marker, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            int separator = line.indexOf(':');
            if (separator >= 0 && color == 0xffffffff) {
                int accent = line.startsWith("Nhận hỗ trợ") ? 0xffff55e6
                        : line.startsWith("Tổng sát thương") ? 0xffffff55
                        : line.startsWith("Hỏa sát") ? 0xffff795a
                        : line.startsWith("Băng sát") ? 0xff66eaff
                        : line.startsWith("Lôi sát") ? 0xffffdc65
                        : line.startsWith("Độc sát") ? 0xff7cef72
                        : 0xffffdf88;
                styled.setSpan(new ForegroundColorSpan(accent), offset + separator + 1,
                        offset + line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The extra one accounts for the newline that split removed.
            offset += line.length() + 1;
            index++;
        }
        return styled;
    }
}
