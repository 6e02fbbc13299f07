/*
 * Parses a tab-separated shop table into per-row promotion entries and formats a promotion's
 * remaining time for display. read finds the optional original-price and end-date columns by
 * header name, while the current price always comes from the eighth column. text and color turn a
 * seconds-remaining value into a label and a colour.
 */
package net.evnelix.mobile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class ShopPromotion {
  static final class Entry {
    int current;
    /**
     * -1 means no original price was found or parsed; an end of 0 means no valid end date.
     */
    int original = -1;
    long end;
  }

  static Map<Integer, Entry> read(String text) {
    HashMap<Integer, Entry> result = new HashMap<>();
    String[] lines = text.split("\\r?\\n", -1);
    if (lines.length < 2) return result;
    String[] header = lines[0].split("\\t", -1);
    int original = -1;
    int promotionEnd = -1;
    for (int column = 0; column < header.length; ++column) {
      if (header[column].equals("ShopOriginalPrice")) original = column;
      if (header[column].equals("ShopPromoEnd")) promotionEnd = column;
    }
    // Without either promotion column no entries are produced, even if prices are present.
    if (original < 0 && promotionEnd < 0) return result;
    for (int line = 1; line < lines.length; ++line) {
      String[] values = lines[line].split("\\t", -1);
      // Short rows are skipped but still use up an index, since keys are the line number minus
      // one.
      if (values.length < 8) continue;
      Entry entry = new Entry();
      try {
        entry.current = Integer.parseInt(values[7]);
      } catch (NumberFormatException ignored) {
      }
      if (original >= 0 && original < values.length)
        try {
          entry.original = Integer.parseInt(values[original]);
        } catch (NumberFormatException ignored) {
        }
      if (promotionEnd >= 0 && promotionEnd < values.length)
        entry.end = parseEnd(values[promotionEnd]);
      result.put(line - 1, entry);
    }
    return result;
  }

  static long parseEnd(String value) {
    if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return 0;
    try {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
      format.setLenient(false);
      format.setTimeZone(TimeZone.getTimeZone("GMT+07:00"));
      // The date is read as midnight at UTC+7 and one day is added, so the promotion lasts through
      // that whole day; the result is in epoch seconds.
      return format.parse(value).getTime() / 1000 + 86400;
    } catch (ParseException ignored) {
      return 0;
    }
  }

  static String text(long remaining) {
    // e.g. 90061 seconds formats as 1d 01h 01m 01s.
    return String.format(Locale.ROOT, "H\u1ebft KM sau %dd %02dh %02dm %02ds",
        remaining / 86400, remaining / 3600 % 24, remaining / 60 % 60,
        remaining % 60);
  }

  static int color(long remaining) {
    // At least a day left gives amber, at least an hour orange, anything shorter red.
    return remaining >= 86400
        ? 0xFFFFD54F
        : remaining >= 3600 ? 0xFFFF9800 : 0xFFFF5252;
  }
}
