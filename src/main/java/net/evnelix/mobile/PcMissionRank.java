/*
 * Shows a full-screen modal ranking board over the activity, drawn by hand on a custom view. The
 * constructor loads layout numbers from the Main section of the UiRankTongKim.ini asset. toggle
 * opens the board with a fresh PcMissionState snapshot, or closes it if it is already open. update
 * is meant to be called repeatedly while the board is open: it closes the board once the snapshot
 * is no longer visible, and otherwise redraws only when the revision or map changes. The Panel
 * scales the fixed-size layout to the screen, scrolls it by drag and closes on a tap near its
 * top-right corner.
 */
package net.evnelix.mobile;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class PcMissionRank {
    private final PreviewActivity activity;
    private final PcUi.Control config;
    /**
     * Starts as an empty state so the panel never reads null; it is replaced by each snapshot that
     * brings a new revision or map.
     */
    private PcMissionState state = new PcMissionState();
    private Dialog dialog;
    private Panel panel;
    /**
     * -1 marks that no snapshot has been taken yet; stop restores it.
     */
    private int revision = -1;

    /**
     * Throws when the asset can't be read or has no Main section, so a constructed instance always
     * has a non-null config.
     */
    PcMissionRank(PreviewActivity activity) throws IOException {
        this.activity = activity;
        Map<String, PcUi.Control> map;
        try (Reader reader = new InputStreamReader(activity.getAssets().open(
                "UiRankTongKim.ini"), StandardCharsets.UTF_8)) {
            map = PcUi.read(reader, "");
        }
        config = map.get("Main");
        if (config == null) throw new IOException("Missing UiRankTongKim Main");
    }

    /**
     * A call while the board is open closes it instead. The window is untitled, transparent,
     * full-screen and lightly dimmed, and touches outside it don't cancel it.
     */
    void toggle() {
        if (dialog != null) {
            close();
            return;
        }
        state = PcMissionState.read();
        revision = state.revision;
        panel = new Panel();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(panel);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(false);
        // Only the current dialog clears the field, so Back leaves the next toggle free to open it.
        dialog.setOnDismissListener(d -> { if (dialog == d) dialog = null; });
        dialog.show();
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setDimAmount(0.25f);
    }

    /**
     * Does nothing while closed. Comparing the map as well as the revision makes a map switch
     * redraw even when the revision number is unchanged.
     */
    void update() {
        if (dialog == null) return;
        PcMissionState next = PcMissionState.read();
        if (!next.visible()) {
            close();
            return;
        }
        if (next.revision != revision || next.map != state.map) {
            revision = next.revision;
            state = next;
            if (panel != null) panel.invalidate();
        }
    }

    /**
     * Dropping panel as well keeps update from invalidating a view that is no longer shown.
     */
    void close() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            panel = null;
        }
    }

    void stop() {
        close();
        revision = -1;
    }

    private final class Panel extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float left;
        private float top;
        private float scale;
        /**
         * Vertical scroll in layout units. It is applied after scaling, so the content slides
         * under a fixed panel origin.
         */
        private float offset;
        private float lastY;
        /**
         * downY is where the press started and decides between tap and drag; lastY gives the
         * per-move delta.
         */
        private float downY;
        private boolean moved;

        Panel() {
            super(activity);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        /**
         * Floors the configured height at 26, so a small or missing value can't make rows
         * unreadably thin.
         */
        private int rowHeight() {
            return Math.max(26, config.number("RowHeight", 30));
        }

        private int valueFont() {
            return Math.max(12, config.number("ValueFont", 13));
        }

        /**
         * 206 fixed units of header and footer plus at least ten rows, e.g. 3 rows at the default
         * height give 206 + 10*30 = 506.
         */
        private float contentHeight() {
            int rows = Math.max(10, state.rows.size());
            return 174 + 32 + rows * rowHeight();
        }

        /**
         * Fits config.w and the smaller of config.h and the content height inside the margins,
         * capped at MaxScale (at least 1) and floored at 0.2. E.g. a 1000x600 view, margin 18,
         * config.w 600, height 506: min(964/600=1.61, 564/506=1.11) gives 1.11. The panel is
         * centred horizontally and vertically but never starts above the margin.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            float screenMargin = Math.max(8, config.number("Margin", 18));
            float contentHeight = Math.min(config.h, contentHeight());
            scale = Math.max(.2f, Math.min(Math.max(1, config.number("MaxScale", 2)),
                    Math.min((w - screenMargin * 2) / config.w, (h - screenMargin * 2) / contentHeight)));
            left = (w - config.w * scale) / 2;
            top = Math.max(screenMargin, (h - contentHeight * scale) / 2);
        }

        /**
         * y is the top of the text box; subtracting the negative ascent moves it to the baseline.
         * The alignment picks the left, centre or right edge of the x..x+w box. Because p is
         * shared with the shape drawing, the typeface and shadow are set on every call.
         */
        private void label(Canvas c, String text, float x, float y, float w, float size, int color,
                           Paint.Align align) {
            p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            p.setTextSize(size);
            p.setColor(color);
            p.setTextAlign(align);
            p.setShadowLayer(1f, 0, 1, 0xff000000);
            if (align == Paint.Align.CENTER) x += w / 2;
            else if (align == Paint.Align.RIGHT) x += w;
            c.drawText(text, x, y - p.getFontMetrics().ascent, p);
            p.clearShadowLayer();
        }

        /**
         * Row 0 is the header, drawn in gold with no stripe, and odd rows get a translucent
         * stripe. Text is centred vertically, and left-aligned cells get a 5-unit inset.
         */
        private void cell(Canvas c, String text, float x, float y, float w, int row,
                          Paint.Align align) {
            int h = rowHeight();
            int size = valueFont();
            if ((row & 1) != 0) {
                p.setColor(0x302f5146);
                c.drawRect(x, y, x + w, y + h - 2, p);
            }
            label(c, text, x + (align == Paint.Align.LEFT ? 5 : 0), y + Math.max(2, (h - size) / 2 - 1),
                    w - (align == Paint.Align.LEFT ? 5 : 0), size,
                    row == 0 ? 0xffffd35e : 0xffeeeeee, align);
        }

        @Override
        protected void onDraw(Canvas c) {
            // The background spans at least config.h even when the content is shorter.
            float total = Math.max(config.h, contentHeight());
            c.save();
            c.translate(left, top);
            c.scale(scale, scale);
            c.translate(0, -offset);

            p.setColor(0xf2111a19);
            c.drawRoundRect(new RectF(0, 0, config.w, total), 7, 7, p);
            // The border is inset by half a unit so the 1-unit stroke lies inside the rounded
            // fill.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1);
            p.setColor(0xffb39149);
            c.drawRoundRect(new RectF(.5f, .5f, config.w - .5f, total - .5f), 7, 7, p);
            p.setStyle(Paint.Style.FILL);

            String mapName = state.name.isEmpty() ? "BẢNG XẾP HẠNG CHIẾN TRƯỜNG" : state.name;
            label(c, mapName, 18, 10, config.w - 36, config.number("TitleFont", 24), 0xffffd970,
                    Paint.Align.CENTER);
            p.setColor(0xff9a8149);
            c.drawRect(18, 46, config.w - 18, 47, p);

            // On MAP_BOSS_HK the two sides get generic labels; every other map uses the fixed side
            // names.
            String first = state.map == PcMissionState.MAP_BOSS_HK ? "Phe 1" : "Tống";
            String second = state.map == PcMissionState.MAP_BOSS_HK ? "Phe 2" : "Kim";
            int summaryFont = Math.max(config.number("Font", 14), valueFont());
            label(c, first + ": " + state.global[0] + " người", 25, 54, 190, summaryFont,
                    0xff7ed7ff, Paint.Align.LEFT);
            label(c, second + ": " + state.global[1] + " người", 220, 54, 190, summaryFont,
                    0xffff8c74, Paint.Align.LEFT);
            // Round the remaining time up to whole minutes.
            int minutes = state.global[2] > 0 ? (state.global[2] + 1079) / 1080 : 0;
            // E.g. global[2] = 1081 gives (1081+1079)/1080 = 2 minutes; zero or a negative value
            // leaves the text empty.
            label(c, minutes > 0 ? "Còn " + minutes + " phút" : "", 420, 54, 150, summaryFont,
                    0xffffdf75, Paint.Align.RIGHT);
            // These self indices are the same value slots that the table columns read from each
            // row.
            label(c, "Cá nhân: " + state.self[2] + " điểm   |   Hạ người: " + state.self[5] +
                            "   |   Hạ NPC: " + state.self[7] + "   |   Liên trảm: " + state.self[4] +
                            "   |   Tử vong: " + state.self[3], 24, 78, config.w - 48, summaryFont,
                    0xffd8e8dc, Paint.Align.LEFT);

            String[] headers = {"Hạng/Phe", "Nhân vật", "Tích lũy", "Hạ người", "Hạ NPC",
                    "Liên trảm", "Vật phẩm", "Cờ/Hệ", "Tử vong"};
            // The nine columns total 624 units starting at x = 18, in the same order as headers
            // and values.
            float[] widths = {68, 122, 64, 62, 56, 58, 68, 64, 62};
            float x = 18;
            float y = 108;
            for (int index = 0; index < headers.length; index++) {
                cell(c, headers[index], x, y, widths[index], 0, Paint.Align.CENTER);
                x += widths[index];
            }
            y += rowHeight();
            // rank is the position in snapshot order, not a parsed value, and it also drives the
            // stripes, so ranks 1, 3, 5 are striped.
            int rank = 1;
            for (PcMissionState.Row row : state.rows) {
                // On the boss map the side column shows value[1] counted from one.
                String side = state.map == PcMissionState.MAP_BOSS_HK
                        ? "Bang " + (row.value[1] + 1)
                        : row.group == 0 ? "Tống" : "Kim";
                String[] values = {rank + ". " + side, row.name, String.valueOf(row.value[2]),
                        String.valueOf(row.value[5]), String.valueOf(row.value[7]),
                        String.valueOf(row.value[4]), String.valueOf(row.value[11]),
                        String.valueOf(row.value[13]), String.valueOf(row.value[3])};
                x = 18;
                for (int index = 0; index < values.length; index++) {
                    cell(c, values[index], x, y, widths[index], rank,
                            index == 1 ? Paint.Align.LEFT : Paint.Align.CENTER);
                    x += widths[index];
                }
                y += rowHeight();
                rank++;
            }
            // An empty table shows a placeholder and leaves more room above the totals line than
            // the 10-unit gap after rows.
            if (state.rows.isEmpty()) {
                label(c, "Chưa có dữ liệu xếp hạng.", 18, y + 12, config.w - 36, summaryFont,
                        0xffbbbbbb, Paint.Align.CENTER);
                y += 36;
            } else {
                y += 10;
            }
            // Sorts guild indices by total, highest first. The sort is stable, so ties keep index
            // order: totals {5,9,9,0} print Bang 2, Bang 3, Bang 1, Bang 4.
            List<Integer> order = Arrays.asList(0, 1, 2, 3);
            order.sort((a, b) -> Integer.compare(state.guild[b], state.guild[a]));
            StringBuilder totals = new StringBuilder("Tổng tích lũy bang: ");
            for (int i = 0; i < order.size(); i++) {
                if (i > 0) totals.append("   •   ");
                int guild = order.get(i);
                totals.append("Bang ").append(guild + 1).append(": ").append(state.guild[guild]);
            }
            label(c, totals.toString(), 24, y, config.w - 48, valueFont(), 0xffffd970,
                    Paint.Align.CENTER);

            // Its hit area in onTouchEvent is wider: x from config.w-90 to config.w, y from 0 to
            // 48.
            label(c, "Đóng", config.w - 74, 12, 54, summaryFont, 0xffffffff, Paint.Align.CENTER);
            c.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Undoes the draw transform to get layout coordinates, adding offset because the
            // content was shifted up by it.
            float x = (e.getX() - left) / scale;
            float y = (e.getY() - top) / scale + offset;
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downY = lastY = e.getY();
                moved = false;
                return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dy = e.getY() - lastY;
                if (Math.abs(e.getY() - downY) > 8) moved = true;
                // Dragging down (positive dy) lowers offset. The clamp keeps it between 0 and the
                // content height minus the visible layout height plus twice the top margin.
                offset = Math.max(0, Math.min(Math.max(0, contentHeight() - getHeight() / scale +
                        top / scale * 2), offset - dy / scale));
                lastY = e.getY();
                invalidate();
                return true;
            }
            // A press counts as a tap only if the finger never strayed more than 8 pixels from
            // where it went down.
            if (e.getActionMasked() == MotionEvent.ACTION_UP && !moved &&
                    x >= config.w - 84 - 6 && x <= config.w && y >= 0 && y <= 48) close();
            return true;
        }
    }
}
