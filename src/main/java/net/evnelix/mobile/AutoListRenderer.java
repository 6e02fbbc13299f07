/*
 * Draws a fixed-row-height text list with a backing panel, an optional selected-row highlight and
 * an optional page scrollbar, all on a caller's Canvas and Paint. Colors come from the style
 * control's values, with built-in defaults. draw clamps the requested offset and returns it, so
 * callers can store the offset that was actually used.
 */
package net.evnelix.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.List;

final class AutoListRenderer {
    static final int ROW_HEIGHT = 16;
    private static final int BACKGROUND = 0xe6191d1b;
    private static final int SCROLL_TRACK = 0xff343b39, SCROLL_THUMB = 0xff8b927f;

    private AutoListRenderer() {}

    /**
     * Whole rows only, and never fewer than 1; e.g. a height of 50 gives 3 rows.
     */
    static int visibleRows(PcUi.Control control) {
        return Math.max(1, (int) (control.h / ROW_HEIGHT));
    }

    static int draw(Canvas canvas, Paint paint, PcUi.Control style, PcUi.Control shadow,
            PcUi.Control list, PcUi.Control scroll, List<String> labels, int offset, int selected) {
        if (style == null) style = list;
        int rows = visibleRows(list);
        // With 10 labels and 3 visible rows, the offset is clamped to between 0 and 7.
        int safeOffset = Math.max(0, Math.min(offset, Math.max(0, labels.size() - rows)));
        // Without a shadow control, the panel extends 2 px beyond the list on every side.
        float shadowLeft = shadow == null ? list.x - 2 : shadow.x;
        float shadowTop = shadow == null ? list.y - 2 : shadow.y;
        float shadowRight = shadow == null ? list.x + list.w + 2 : shadow.x + shadow.w;
        float shadowBottom = shadow == null ? list.y + list.h + 2 : shadow.y + shadow.h;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BACKGROUND);
        canvas.drawRect(shadowLeft, shadowTop, shadowRight, shadowBottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(style.borderColor);
        canvas.drawRect(shadowLeft, shadowTop, shadowRight, shadowBottom, paint);
        paint.setStyle(Paint.Style.FILL);
        // Each color is read from the style's value string, with the fallback used where PcUi.rgb
        // cannot use it.
        int selectedBack = PcUi.rgb(style.value("SelItemBgColor", "50,255,50"), 0xff32ff32);
        int selectedText = PcUi.rgb(style.value("SelColor", "236,236,236"), style.color);
        int selectedBorder = PcUi.rgb(style.value("SelBorderColor", "0,0,255"), style.borderColor);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(style.font);
        for (int row = safeOffset; row < Math.min(labels.size(), safeOffset + rows); row++) {
            float y = list.y + (row - safeOffset) * ROW_HEIGHT;
            if (row == selected) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(selectedBack);
                canvas.drawRect(list.x, y, list.x + list.w, y + ROW_HEIGHT, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                paint.setColor(selectedBorder);
                canvas.drawRect(list.x, y, list.x + list.w, y + ROW_HEIGHT, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            paint.setColor(row == selected ? selectedText : style.color);
            // The text baseline sits 13 px into each 16 px row.
            canvas.drawText(labels.get(row), list.x + 2, y + 13, paint);
        }
        if (scroll != null) {
            paint.setColor(SCROLL_TRACK);
            canvas.drawRect(scroll.x, scroll.y, scroll.x + scroll.w, scroll.y + scroll.h, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(style.borderColor);
            canvas.drawRect(scroll.x, scroll.y, scroll.x + scroll.w, scroll.y + scroll.h, paint);
            paint.setStyle(Paint.Style.FILL);
            if (labels.size() > rows) {
                // The thumb scales with the visible share but stays at least 13 px. For example, a
                // 48 px track with 3 of 12 rows would give 12, so 13 is used. At offset 9 the
                // thumb sits 35 px down, the full travel.
                float thumbHeight = Math.max(13.0F, scroll.h * rows / labels.size());
                float thumbY = scroll.y + (scroll.h - thumbHeight) * safeOffset / Math.max(1, labels.size() - rows);
                paint.setColor(SCROLL_THUMB);
                canvas.drawRect(scroll.x + 1, thumbY, scroll.x + scroll.w - 1, thumbY + thumbHeight, paint);
            }
        }
        // The paint is left in FILL style after drawing.
        return safeOffset;
    }
}
