/*
 * Loads twenty running-figure animations from asset files into bitmaps and draws any of them at a
 * given time, position and scale. The constructor reads each file's header and frames, validates
 * sizes and timing, converts pixels to ARGB, and records the box that encloses all frames of that
 * sprite. get() builds one shared instance on first use. draw() selects a frame by elapsed time
 * and scales it so that box fits 61 by 51 units times scale, keeping the box centred on centerX
 * and its base on feet.
 */
package net.evnelix.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

final class LoadingWarriorSprites {
    /**
     * Equals the number of IDS; draw() accepts sprite indices 0 to 19.
     */
    static final int COUNT = 20;
    private static final String[] IDS = {"003", "004", "005", "006", "007", "015", "016", "017", "021", "022", "023", "024", "026", "028", "029", "031", "034", "036", "040", "043"};
    private static LoadingWarriorSprites cached;
    private final Bitmap[][] frames = new Bitmap[COUNT][]; private final int[][] offsetX = new int[COUNT][], offsetY = new int[COUNT][]; private final int[] centerX = new int[COUNT], bottom = new int[COUNT], height = new int[COUNT], width = new int[COUNT], interval = new int[COUNT];

    private LoadingWarriorSprites(Context context) {
        try {
            for (int s = 0; s < COUNT; s++) {
                try (DataInputStream input = new DataInputStream(new BufferedInputStream(context.getAssets().open("loading/pc-run/enemy" + IDS[s] + ".bin")))) {
                    // Header fields, read big-endian: a fixed magic value, frame count, direction,
                    // a centre x that is replaced below, one skipped int and the frame interval in
                    // milliseconds.
                    if (input.readInt() != 0x4A584C31) throw new IOException("Invalid loading animation"); int count = input.readInt(), direction = input.readInt(); centerX[s] = input.readInt(); input.readInt(); interval[s] = input.readInt();
                    if (count < 2 || count > 120 || direction != 1 || interval[s] < 1 || interval[s] > 1000) throw new IOException("Invalid loading timing");
                    // Intervals from 1 to 9 ms fall back to 80 ms.
                    if (interval[s] < 10) interval[s] = 80;
                    frames[s] = new Bitmap[count]; offsetX[s] = new int[count]; offsetY[s] = new int[count];
                    int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
                    for (int f = 0; f < count; f++) {
                        int w = input.readInt(), h = input.readInt(), x = input.readInt(), y = input.readInt();
                        if (w < 1 || h < 1 || w > 1024 || h > 1024) throw new IOException("Invalid loading frame size");
                        byte[] raw = new byte[w * h * 4]; input.readFully(raw); int[] pixels = new int[w * h];
                        // Bytes are stored R, G, B, A per pixel and repacked as ARGB. Example: 10,
                        // 20, 30, 255 gives 0xFF0A141E.
                        for (int i = 0; i < pixels.length; i++) { int o = i * 4; pixels[i] = (raw[o + 3] & 255) << 24 | (raw[o] & 255) << 16 | (raw[o + 1] & 255) << 8 | raw[o + 2] & 255; }
                        frames[s][f] = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888); offsetX[s][f] = x; offsetY[s][f] = y; minX = Math.min(minX, x); minY = Math.min(minY, y); maxX = Math.max(maxX, x + w); maxY = Math.max(maxY, y + h);
                    }
                    // The file's centre x is replaced with the centre of the union box. Any byte
                    // left after the last frame rejects the file.
                    width[s] = maxX - minX; height[s] = maxY - minY; bottom[s] = maxY; centerX[s] = minX + width[s] / 2; if (input.read() != -1) throw new IOException("Unexpected loading data");
                }
            }
        } catch (IOException error) { throw new IllegalStateException("Cannot load PC running sprites", error); }
    }

    /**
     * Lazy and synchronized, so concurrent first calls load once. A failed load leaves cached
     * null, so the next call tries again.
     */
    static synchronized LoadingWarriorSprites get(Context context) { if (cached == null) cached = new LoadingWarriorSprites(context); return cached; }

    void draw(Canvas canvas, Paint paint, int sprite, float seconds, float centerX, float feet, float scale) {
        // Example: interval 80 ms at 1.0 s gives frame 12, which wraps to frame 4 with 8 frames.
        // Negative times show frame 0.
        int frame = (int) (Math.max(0, seconds) * 1000 / interval[sprite]); frame %= frames[sprite].length; Bitmap bitmap = frames[sprite][frame];
        // Example: a union box of 61 by 102 gives min(0.5, 1.0) = 0.5. Offsets are taken relative
        // to the box centre and bottom, so frames of different sizes stay aligned. The centerX
        // parameter hides the field of the same name.
        float drawScale = Math.min(51f / height[sprite], 61f / width[sprite]) * scale; float left = centerX + (offsetX[sprite][frame] - this.centerX[sprite]) * drawScale, top = feet + (offsetY[sprite][frame] - bottom[sprite]) * drawScale;
        // The caller's paint is left with fill style, white colour and filtering on.
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE); paint.setFilterBitmap(true); canvas.drawBitmap(bitmap, null, new RectF(left, top, left + bitmap.getWidth() * drawScale, top + bitmap.getHeight() * drawScale), paint);
    }
}
