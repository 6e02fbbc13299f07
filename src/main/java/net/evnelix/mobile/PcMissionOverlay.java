/*
 * Shows a centred mission panel with two scores, a timer and a rank button, with up to three timed
 * notices beneath it. update() reads PcMissionState and resets everything on a map change. It
 * derives a countdown in seconds from the state's tick values and queues notices by rising serial.
 * draw() and touch() then use the state stored at the end of update(). Construction fails with
 * IOException if UiNewsSysMsg.ini or any of six required controls is missing.
 */
package net.evnelix.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

final class PcMissionOverlay {

    /**
     * A queued notice together with the elapsedRealtime instant at which it expires.
     */
    private static final class Timed {
        long serial;
        String text;
        long until;
    }

    private final PreviewActivity activity;
    private final PcSprites sprites;
    private final PcUiRenderer ui;
    private final Map<String, PcUi.Control> controls;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Timed> messages = new ArrayList<>();

    private PcMissionState state = new PcMissionState();
    /**
     * elapsedRealtime of the last whole-second countdown step; any remainder under a second
     * carries over to the next update().
     */
    private long tick;
    private int revision = -1;
    /**
     * Highest notice serial already queued, so each notice is added at most once.
     */
    private long lastNotice;
    private int countdown;
    /**
     * Tick value the countdown was last started from, or -1 before any.
     */
    private int duration = -1;

    PcMissionOverlay(PreviewActivity activity) throws IOException {
        this.activity = activity;
        sprites = activity.pcSprites();
        ui = new PcUiRenderer(sprites);
        try (Reader reader = new InputStreamReader(
                activity.getAssets().open("UiNewsSysMsg.ini"), StandardCharsets.UTF_8)) {
            controls = PcUi.read(reader, "");
        }
        for (String id : new String[] {
                "Main", "ImgHead", "ViewBXH", "TextCenter", "TextNumLeft", "TextNumRight"
        }) {
            if (!controls.containsKey(id)) {
                throw new IOException("Missing UiNewsSysMsg " + id);
            }
        }
        PcUi.bind(controls, "Main", PcUi.Kind.WINDOW, null);
        PcUi.bind(controls, "ImgHead", PcUi.Kind.IMAGE, "Main");
        PcUi.bind(controls, "ViewBXH", PcUi.Kind.BUTTON, "Main");
        for (String id : new String[] {
                "TextCenter", "TextNumLeft", "TextNumRight", "TextLeft", "TextRight"
        }) {
            PcUi.bind(controls, id, PcUi.Kind.TEXT, "Main");
        }
    }

    /**
     * update() also calls this on a map change; lastNotice goes back to 0 there, so serials seen
     * on the old map can be queued again.
     */
    void stop() {
        messages.clear();
        revision = -1;
        lastNotice = 0;
        countdown = 0;
        duration = -1;
    }

    void update() {
        PcMissionState next = PcMissionState.read();
        long now = SystemClock.elapsedRealtime();
        // A map change runs stop() first, so the revision check below compares against -1.
        if (next.map != state.map) {
            stop();
            tick = now;
        }
        if (next.revision != revision) {
            revision = next.revision;
            // Maps 380 and 885 restart the countdown whenever global[2] changes, at 18 ticks per
            // second. Map 397 starts a fixed 72*60 = 4320 ticks (240 s) once after each reset.
            if ((next.map == 380 || next.map == 885) && next.global[2] != duration) {
                duration = next.global[2];
                countdown = Math.max(0, duration / 18);
                tick = now;
            } else if (next.map == 397 && duration < 0) {
                duration = 72 * 60;
                countdown = duration / 18;
                tick = now;
            }
        }
        for (PcMissionState.Notice notice : next.notices) {
            if (notice.serial <= lastNotice) {
                continue;
            }
            Timed timed = new Timed();
            timed.serial = notice.serial;
            timed.text = notice.text;
            // Each new notice expires ShowInterval ms after now, 6000 by default.
            timed.until = now + controls.get("Main").number("ShowInterval", 6_000);
            messages.add(timed);
            lastNotice = notice.serial;
        }
        // Only the newest three notices are kept, and then expired ones are dropped.
        while (messages.size() > 3) {
            messages.remove(0);
        }
        messages.removeIf(timed -> timed.until <= now);
        // Counts down only while the panel is visible and not on map 710. tick advances by the
        // seconds used, so 2500 ms elapsed removes 2 seconds and leaves 500 ms pending.
        if (next.visible() && next.map != 710 && countdown > 0
                && now - tick >= 1_000) {
            int elapsed = (int) ((now - tick) / 1_000);
            countdown = Math.max(0, countdown - elapsed);
            tick += elapsed * 1_000L;
        }
        state = next;
    }

    private void text(Canvas canvas, String value, float x, float y, int size, int color,
            Paint.Align align) {
        paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setTextAlign(align);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        canvas.drawText(value, x, y - paint.getFontMetrics().ascent, paint);
        paint.clearShadowLayer();
    }

    /**
     * The panel is centred in width, plus OffsetX, and drawn translated so control coordinates are
     * panel-relative. Notices are drawn after restore in screen coordinates, 18 units per row. A
     * countdown of 245 displays 04:05, and map 710 shows a fixed label instead.
     */
    void draw(Canvas canvas, float width) {
        if (!state.visible()) {
            return;
        }
        PcUi.Control main = controls.get("Main");
        PcUi.Control rank = controls.get("ViewBXH");
        float x = (width - main.w) / 2f + main.number("OffsetX", 0);
        float y = main.y;
        String timer = state.map == 710 ? "Quân Sư"
            : String.format(java.util.Locale.ROOT, "%02d:%02d", countdown / 60, countdown % 60);
        canvas.save();
        canvas.translate(x, y);
        Bitmap head = sprites.bitmapFile(
            controls.get("ImgHead").value("Image", ""), 0);
        // Without the head image, a translucent rounded rectangle is drawn as the panel
        // background.
        if (head != null) {
            canvas.drawBitmap(head, controls.get("ImgHead").x, controls.get("ImgHead").y, paint);
        } else {
            paint.setColor(0xAA080F12);
            canvas.drawRoundRect(new RectF(0, 0, main.w, main.h), 8, 8, paint);
        }
        ui.text(canvas, controls.get("TextNumLeft"), score(state.score[0]));
        ui.text(canvas, controls.get("TextCenter"), timer);
        ui.text(canvas, controls.get("TextNumRight"), score(state.score[1]));
        // Map 710 shows side labels instead of the rank button; map 397 shows neither.
        if (state.map == 710) {
            ui.text(canvas, controls.get("TextLeft"), "Bên");
            ui.text(canvas, controls.get("TextRight"), "Đối thủ");
        } else if (state.map != 397) {
            ui.button(canvas, rank);
        }
        canvas.restore();
        int row = 0;
        for (Timed timed : messages) {
            text(canvas, timed.text, width / 2f,
                y + main.h + 4 + row * 18,
                main.number("Font", 12),
                PcUi.rgb(main.value("TextColor", "255,217,78"), 0xFFFFD94E),
                Paint.Align.CENTER);
            row++;
        }
    }

    /**
     * Groups digits with the vi-VN locale's separators.
     */
    private static String score(int value) {
        return NumberFormat.getIntegerInstance(new Locale("vi", "VN")).format(value);
    }

    /**
     * Uses the same panel origin as draw() to find the ViewBXH rectangle. It consumes every event
     * inside that rectangle and opens the rank view only on ACTION_UP. Maps 710 and 397 draw no
     * button, so no events are taken there.
     */
    boolean touch(MotionEvent event, float scale, float width) {
        if (!state.visible() || state.map == 710 || state.map == 397) {
            return false;
        }
        PcUi.Control main = controls.get("Main");
        PcUi.Control rank = controls.get("ViewBXH");
        float x = event.getX() / scale;
        float y = event.getY() / scale;
        float panelX = (width - main.w) / 2f + main.number("OffsetX", 0);
        if (x < panelX + rank.x || x >= panelX + rank.x + rank.w
                || y < main.y + rank.y || y >= main.y + rank.y + rank.h) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            activity.showMissionRank();
        }
        return true;
    }
}
