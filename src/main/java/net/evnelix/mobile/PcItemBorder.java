/*
 * Draws an animated border around item slots whose type is 0 or 6 and whose quality indexes a
 * color set. Time drives two effects: a two-pixel frame pulsing between two colors, and a trail of
 * points running around the edge with a color gradient. The paint's style, stroke width, color and
 * antialiasing are saved first and restored at the end.
 */
package net.evnelix.mobile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

final class PcItemBorder
{
    /**
     * Indexed by quality. Each entry holds pulse start, pulse end, trail head and trail tail RGB.
     * Row 0 is unreachable because visible requires quality > 0.
     */
    private static final int[][][] COLORS = {
            { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } },
            { { 100, 78, 107 }, { 66, 48, 74 }, { 189, 40, 255 }, { 49, 24, 66 } },
            { { 97, 83, 29 }, { 56, 48, 16 }, { 243, 194, 70 }, { 56, 48, 16 } },
            { { 107, 103, 107 }, { 74, 73, 74 }, { 247, 243, 247 }, { 74, 77, 74 } },
            { { 61, 32, 0 }, { 74, 73, 74 }, { 222, 107, 0 }, { 41, 21, 0 } },
            { { 100, 100, 255 }, { 50, 50, 128 }, { 100, 100, 255 }, { 25, 25, 64 } },
            { { 100, 78, 107 }, { 66, 48, 74 }, { 189, 40, 255 }, { 49, 24, 66 } },
            { { 97, 63, 0 }, { 56, 36, 0 }, { 255, 165, 0 }, { 56, 36, 0 } },
            { { 97, 83, 29 }, { 56, 48, 16 }, { 243, 194, 70 }, { 56, 48, 16 } }
    };

    private PcItemBorder()
    {
    }

    static boolean visible(int type, int quality)
    {
        return (type == 0 || type == 6) && quality > 0 && quality < COLORS.length;
    }

    static void draw(Canvas canvas, Paint paint, float left, float top, float right, float bottom,
                     int type, int quality, long now)
    {
        if (!visible(type, quality) || right <= left || bottom <= top)
        {
            return;
        }
        Paint.Style style = paint.getStyle();
        float width = paint.getStrokeWidth();
        int color = paint.getColor();
        boolean antiAlias = paint.isAntiAlias();
        long tick = now / 55L;
        // One tick is 55 units of now. step cycles 0..15 and colorStep folds it into a ping-pong
        // over 0..8, so step 12 gives 4.
        int step = (int)(tick % 16L);
        int colorStep = step > 8 ? 16 - step : step;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(false);
        paint.setColor(color(COLORS[quality][0], COLORS[quality][1], 8, colorStep));
        canvas.drawRect(left - 1, top - 1, right + 1, bottom + 1, paint);
        canvas.drawRect(left, top, right, bottom, paint);

        int length = Math.max(1, Math.round(right - left));
        int height = Math.max(1, Math.round(bottom - top));
        // For a 40x40 slot the perimeter is 160 and the trail is 80 points, half of it. The
        // gradient of steps = 40 repeats twice along it, and the head advances one point per tick.
        int perimeter = (length + height) << 1;
        int steps = Math.max(1, (length + height) >> 1);
        int head = (int)(tick % perimeter);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(false);
        // The running trail covers half of the border
        for (int i = 0; i < length + height; i++)
        {
            int position = head - i;
            if (position < 0)
            {
                // Wraps negative positions so the trail continues behind the head across the start
                // of the perimeter.
                position = ((position % perimeter) + perimeter) % perimeter;
            }
            int segment = i % steps;
            paint.setColor(color(COLORS[quality][2], COLORS[quality][3], steps, segment));
            // The walk goes along the top left to right, down the right edge, along the bottom
            // right to left, then up the left edge.
            if (position < length)
            {
                canvas.drawPoint(left + position, top, paint);
                continue;
            }
            position -= length;
            if (position < height)
            {
                canvas.drawPoint(right, top + position, paint);
                continue;
            }
            position -= height;
            if (position < length)
            {
                canvas.drawPoint(right - position, bottom, paint);
                continue;
            }
            canvas.drawPoint(left, bottom - (position - length), paint);
        }
        paint.setStyle(style);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        paint.setAntiAlias(antiAlias);
    }

    private static int color(int[] from, int[] to, int steps, int step)
    {
        if (steps <= 0)
        {
            return Color.rgb(from[0], from[1], from[2]);
        }
        // Integer linear interpolation from one color toward the other. For example from 100
        // toward 50 with step 4 of 8 gives 100 - 50*4/8 = 75.
        int red = from[0] - ((from[0] - to[0]) * step / steps);
        int green = from[1] - ((from[1] - to[1]) * step / steps);
        int blue = from[2] - ((from[2] - to[2]) * step / steps);
        return Color.rgb(red, green, blue);
    }
}
