/*
 * Draws an item stack count as white bold right-aligned text with a dark shadow near a slot's
 * bottom-right corner, only when the amount is above 1. The paint's style, alignment, typeface,
 * size, stroke width, color, alpha and antialiasing are saved and put back after drawing.
 */
package net.evnelix.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

final class PcItemStack
{
    private PcItemStack()
    {
    }

    static void draw(Canvas canvas, Paint paint, RectF slot, int amount)
    {
        // Default 11 px text inset 2 px from the right and bottom edges.
        draw(canvas, paint, slot, amount, 11, 2, 2);
    }

    static void draw(Canvas canvas, Paint paint, RectF slot, int amount,
                     float textSize, float right, float bottom)
    {
        if (amount <= 1 || slot == null || slot.isEmpty())
        {
            return;
        }
        Paint.Style style = paint.getStyle();
        Paint.Align align = paint.getTextAlign();
        Typeface typeface = paint.getTypeface();
        float size = paint.getTextSize();
        float width = paint.getStrokeWidth();
        int color = paint.getColor();
        int alpha = paint.getAlpha();
        boolean antiAlias = paint.isAntiAlias();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(textSize);
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(255);
        paint.setAntiAlias(true);
        paint.setShadowLayer(2, 0, 1, 0xFF000000);
        // With RIGHT alignment, x marks the text's right edge, and y is the baseline.
        canvas.drawText(Integer.toString(amount), slot.right - right, slot.bottom - bottom, paint);
        paint.clearShadowLayer();
        paint.setStyle(style);
        paint.setTextAlign(align);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setAntiAlias(antiAlias);
    }
}
