/*
 * Shows a short popup counter: update() polls a snapshot from the activity and restarts the
 * display whenever its serial changes, capping the value at 99. draw() paints the background
 * sprite and one or two animated digit sprites, positioned by UiRankLienTram.ini, whose three
 * controls must exist or construction throws. Each draw requests another invalidate, so the
 * animation keeps running until 100 ticks at 18 per second pass or stop() clears it.
 */
package net.evnelix.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PcRankLienTram {
    /**
     * 100 ticks at 18 Hz is about 5.6 seconds on screen.
     */
    private static final int HEARTBEAT_HZ = 18, TIMEOUT_TICKS = 100, MAX_FRAMES = 64;
    private final PcSprites sprites;
    private final Runnable invalidate;
    private final Map<String, List<Bitmap>> frames = new HashMap<>();
    private final Paint paint = new Paint();
    private final PcUi.Control main, first, second;

    /**
     * lastSerial stops the same snapshot from restarting the animation; value 0 means nothing is
     * drawn.
     */
    private int lastSerial, value;
    private long started;

    PcRankLienTram(PreviewActivity activity, PcSprites sprites, Runnable invalidate) throws IOException {
        this.sprites = sprites;
        this.invalidate = invalidate;
        Map<String, PcUi.Control> controls;
        try (Reader reader = new InputStreamReader(activity.getAssets().open(
                "UiRankLienTram.ini"), StandardCharsets.UTF_8)) {
            controls = PcUi.read(reader, "");
        }
        main = required(controls, "Main");
        first = required(controls, "ImageLienTram1");
        second = required(controls, "ImageLienTram2");
        paint.setFilterBitmap(false);
    }

    private static PcUi.Control required(Map<String, PcUi.Control> controls, String name)
            throws IOException {
        PcUi.Control result = controls.get(name);
        if (result == null) throw new IOException("Missing UiRankLienTram.ini " + name);
        return result;
    }

    void update() {
        int[] snapshot = PreviewActivity.lienTramSnapshot();
        if (snapshot == null || snapshot.length < 2 || snapshot[0] == lastSerial) return;
        lastSerial = snapshot[0];
        // Non-positive counts become 0, which hides the popup; e.g. 150 shows as 99.
        value = snapshot[1] > 0 ? Math.min(99, snapshot[1]) : 0;
        started = SystemClock.elapsedRealtime();
        if (value > 0) invalidate.run();
    }

    /**
     * Cached by lower-cased path; it loads consecutive frames until the first missing one, at most
     * 64, and an empty list is cached too.
     */
    private List<Bitmap> frames(String path) {
        String key = path.toLowerCase(Locale.ROOT);
        List<Bitmap> result = frames.get(key);
        if (result != null) return result;
        result = new ArrayList<>();
        for (int i = 0; i < MAX_FRAMES; i++) {
            Bitmap bitmap = sprites.bitmapFile(path, i);
            if (bitmap == null) break;
            result.add(bitmap);
        }
        frames.put(key, result);
        return result;
    }

    private Bitmap frame(String path, long tick) {
        List<Bitmap> result = frames(path);
        // Advances one frame every 3 ticks, e.g. tick 10 with 4 frames shows frame (10/3) % 4 = 3.
        return result.isEmpty() ? null : result.get((int) ((tick / 3) % result.size()));
    }

    private void image(Canvas canvas, String path, float x, float y, long tick) {
        Bitmap bitmap = frame(path, tick);
        if (bitmap != null) canvas.drawBitmap(bitmap, x, y, paint);
    }

    void draw(Canvas canvas, float dialogRight) {
        if (value <= 0) return;
        // Converts milliseconds to ticks, e.g. 2500 ms gives 2500*18/1000 = 45.
        long tick = Math.max(0, SystemClock.elapsedRealtime() - started)
                * HEARTBEAT_HZ / 1_000L;
        if (tick >= TIMEOUT_TICKS) { value = 0; return; }
        // Keeps the popup inside the dialog's right edge, but never right of its configured x and
        // never below 0.
        float x = Math.min(main.x, Math.max(0, dialogRight - main.w));
        float y = main.y;
        image(canvas, main.value("Image", ""), x, y, tick);
        // Digits drop 10 px onto their resting row over the first ticks, easing out.
        int elapsed = (int) Math.min(14L, 1L + tick);
        // elapsed = tick + 1 capped at 14; at tick 2 the ease gives 10*(1 - (2/3)²) ≈ 5.5,
        // truncated to 5, so the digits sit 5 px below their row, and from elapsed 9 onward they
        // rest on it.
        int baseY = (int) first.y;
        int startY = baseY + 10;
        int stagedY;
        if (elapsed <= 9) {
            float progress = 1 - elapsed / 9.0f;
            stagedY = startY - (int) ((startY - baseY) * (1 - progress * progress));
        } else {
            stagedY = baseY;
        }
        if (value < 10) image(canvas, "\\spr\\vlcc\\lientram\\" + value + ".spr",
                x + first.x, y + stagedY, tick);
        else {
            int ones = value % 10;
            // The tens digit stays on its row unless the ones digit is zero, so 23 animates only
            // the 3, while 20 animates both digits.
            float tensY = ones != 0 ? (float) baseY : stagedY;
            image(canvas, "\\spr\\vlcc\\lientram\\" + (value / 10) + ".spr",
                    x + first.x, y + tensY, tick);
            image(canvas, "\\spr\\vlcc\\lientram\\" + ones + ".spr",
                    x + second.x, y + stagedY, tick);
        }
        // Requests the next frame so the animation continues without external redraws.
        invalidate.run();
    }

    void stop() {
        value = 0;
        started = 0;
    }
}
