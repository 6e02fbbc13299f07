/*
 * Parses the mobile menu INI into clamped layout settings and an ordered list of menu entries.
 * read passes the parsed controls to the private constructor, which clamps the Main and
 * RewardTabDot values into fixed ranges and keeps each enabled control whose Action is a key of
 * ACTIONS. rows then packs those entries into 12-column rows for MobileMenu, and ACTIONS also
 * supplies each entry's default tip.
 */
package net.evnelix.mobile;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MobileMenuConfig {
    static final String FILE = "UiMobileMenu.ini";
    /**
     * Keeps insertion order; a control whose Action is not a key here never becomes an entry.
     */
    static final Map<String, String> ACTIONS = new LinkedHashMap<>();

    static {
        String[] keys = {"Tools.Items", "Tools.Skills", "Player.AutoPlay", "Player.HoatDong", "Player.MarketOnline",
                "Player.Market", "Tools.Team", "Tools.Faction", "Tools.Exchange", "Tools.PK", "Player.InputEdit",
                "Tools.Options", "Tools.ItemEx", "Tools.Friend", "Mobile.Layout", "Mobile.ToggleHud"};
        String[] labels = {"Hành trang", "Kỹ năng", "Auto", "Hoạt động", "Cửa hàng", "Kỳ Trân Các",
                "Tổ đội", "Bang hội", "Giao dịch", "PK", "Chat", "Thiết lập", "Hành trang mở rộng",
                "Bạn bè", "Bố cục mobile", "Hiện / thu gọn HUD"};
        // keys and labels are parallel arrays of equal length, paired by index.
        for (int i = 0; i < keys.length; i++) {
            ACTIONS.put(keys[i], labels[i]);
        }
        ACTIONS.put("Mobile.WorldMap", "Bản đồ");
        ACTIONS.put("Mobile.StrengthRank", "Hạng thực lực");
        ACTIONS.put("Mobile.MissionRank", "Hạng chiến trường");
        ACTIONS.put("Mobile.MocHoatDong", "Điểm hoạt động");
        ACTIONS.put("Mobile.MocNap", "Mốc nạp");
        ACTIONS.put("Mobile.BXHTongHop", "Bảng xếp hạng");
        ACTIONS.put("Mobile.ThuongMoc", "Thưởng Dã Tẩu");
        ACTIONS.put("Mobile.Companion", "Đồng hành");
        ACTIONS.put("Mobile.TongSkills", "Kỹ năng bang");
        ACTIONS.put("Mobile.Rise", "Trùng sinh");
        ACTIONS.put("Mobile.LifeSkill", "Kỹ năng sống");
        ACTIONS.put("Mobile.Meridians", "Kinh mạch");
        ACTIONS.put("Mobile.Sound", "Âm thanh / tùy chọn");
    }

    final int width;
    final int rowHeight;
    final int padding;
    final int gap;
    final int iconSize;
    final int textSize;
    final int breakpoint;
    final String dotImage;
    final int dotFrame;
    final int dotSize;
    final List<Entry> entries = new ArrayList<>();

    static final class Entry {
        final String action;
        final String text;
        final String icon;
        final String tip;
        final int order;
        final int col;
        final int colSmall;
        final int frame;

        /**
         * Text is kept as written while Action and Icon are trimmed; Tip defaults to the ACTIONS
         * label, or to the action itself. Col defaults to 4 of 12 columns and ColSmall to the
         * clamped Col, so Col 20 with no ColSmall spans 12 in both layouts.
         */
        Entry(PcUi.Control item, int defaultOrder) {
            action = item.value("Action", "").trim();
            text = item.value("Text", "");
            icon = item.value("Icon", "").trim();
            tip = item.value("Tip", ACTIONS.getOrDefault(action, action));
            order = item.number("Order", defaultOrder);
            col = bound(item, "Col", 4, 1, 12);
            colSmall = bound(item, "ColSmall", col, 1, 12);
            frame = bound(item, "Frame", 0, 0, 255);
        }

        int span(boolean small) {
            return small ? colSmall : col;
        }
    }

    /**
     * A missing Main or RewardTabDot control gives every fallback through bound. Each kept
     * control's default order is its position among kept controls times 10 (0, 10, 20), so an
     * explicit Order of 15 lands between the second and third; List.sort is stable, so equal
     * orders keep iteration order. An empty result throws IOException.
     */
    private MobileMenuConfig(Map<String, PcUi.Control> controls) throws IOException {
        PcUi.Control main = controls.get("Main");
        width = bound(main, "WidthDp", 700, 180, 1600);
        rowHeight = bound(main, "RowHeightDp", 52, 44, 160);
        padding = bound(main, "PaddingDp", 12, 0, 48);
        gap = bound(main, "GapDp", 8, 0, 32);
        iconSize = bound(main, "IconSizeDp", 30, 12, 96);
        textSize = bound(main, "TextSize", 14, 10, 28);
        breakpoint = bound(main, "SmallBreakpointDp", 600, 0, 1600);
        PcUi.Control reward = controls.get("RewardTabDot");
        dotImage = reward != null ? reward.value("Image", "\\spr\\vlcc\\icon\\red_dot.spr") : "\\spr\\vlcc\\icon\\red_dot.spr";
        dotFrame = bound(reward, "Frame", 1, 0, 255);
        dotSize = bound(reward, "SizeDp", 12, 4, 32);
        for (PcUi.Control control : controls.values()) {
            if (ACTIONS.containsKey(control.value("Action", "").trim()) && control.number("Enabled", 1) != 0) {
                entries.add(new Entry(control, entries.size() * 10));
            }
        }
        entries.sort(Comparator.comparingInt(entry -> entry.order));
        if (entries.isEmpty()) {
            throw new IOException("No supported menu entries");
        }
    }

    static MobileMenuConfig read(Reader reader) throws IOException {
        return new MobileMenuConfig(PcUi.read(reader, ""));
    }

    /**
     * A null item yields the fallback, and the result is clamped into low..high, so WidthDp 2000
     * becomes 1600 and WidthDp 100 becomes 180.
     */
    private static int bound(PcUi.Control item, String key, int fallback, int low, int high) {
        int value = item != null ? item.number(key, fallback) : fallback;
        return Math.max(low, Math.min(high, value));
    }

    // Packs entries into rows of 12 grid columns
    List<List<Entry>> rows(boolean small) {
        List<List<Entry>> result = new ArrayList<>();
        // used starts full so the first entry opens a row; a row closes when the next span would
        // pass 12, so spans 4, 4, 6, 4 give rows [4, 4] and [6, 4].
        int used = 12;
        List<Entry> current = null;
        for (Entry item : entries) {
            int span = item.span(small);
            if (current == null || used + span > 12) {
                current = new ArrayList<>();
                result.add(current);
                used = 0;
            }
            current.add(item);
            used += span;
        }
        return result;
    }
}
