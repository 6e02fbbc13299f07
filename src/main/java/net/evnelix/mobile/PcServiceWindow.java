/*
 * Loads a panel layout from an `.ini` asset and shows it as a full-screen dialog, or hands redraw
 * and close requests to a host after `attach`. The constructor needs a `Main` control, and that
 * control's size is the panel's logical size. The inner `Panel` view scales and centres that
 * logical area when drawing. It maps touches back into it and passes them to subclass hooks:
 * `beginGesture`, `scroll`, `activate` for buttons and `touch` for empty space. `sent` and `ready`
 * share the `throttle` deadline, which holds back repeated actions for 700 ms after a successful
 * send.
 */
package net.evnelix.mobile;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.evnelix.mobile.preview.R;

abstract class PcServiceWindow {
    final PreviewActivity activity;
    final PcSprites sprites;
    final PcUiRenderer ui;
    Dialog dialog;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Controls keyed by name, as parsed from the layout; `copy` adds entries at runtime and
     * `drawBase` draws every entry that has a parent.
     */
    final Map<String, PcUi.Control> controls;
    Panel panel;
    float width;
    float height;
    private boolean embedded;
    private Runnable embeddedInvalidate;
    private Runnable embeddedDismiss;
    /**
     * `elapsedRealtime` deadline before which `ready` is false; it starts at 0, so actions are
     * allowed at once.
     */
    long throttle;

    /**
     * Throws `IOException` when the asset cannot be opened or when the layout has no `Main`
     * control.
     */
    PcServiceWindow(PreviewActivity activity, String layout) throws IOException {
        this.activity = activity;
        sprites = activity.pcSprites();
        ui = new PcUiRenderer(sprites);
        controls = read(layout);
        // `Main` is bound with a null parent, so `drawBase` skips it in its child loop and draws
        // it first on its own.
        PcUi.bind(controls, "Main", PcUi.Kind.IMAGE, null);
        PcUi.Control main = controls.get("Main");
        if (main == null) throw new IOException("Missing " + layout + " Main");
        width = main.w;
        height = main.h;
    }

    Map<String, PcUi.Control> read(String layout) throws IOException {
        try (Reader reader = new InputStreamReader(activity.getAssets().open(layout + ".ini"), StandardCharsets.UTF_8)) {
            return PcUi.read(reader, "");
        }
    }

    /**
     * Parents each named control to `Main` with the given kind; names the layout lacks are
     * skipped. A TEXT control without a height gets font + 2, so font 12 gives height 14.
     */
    void bind(PcUi.Kind kind, String... names) {
        for (String name : names) {
            PcUi.bind(controls, name, kind, "Main");
            PcUi.Control control = controls.get(name);
            if (control != null && kind == PcUi.Kind.TEXT && control.h <= 0)
                control.h = control.font + 2;
        }
    }

    /**
     * After this, `show`, `dismiss` and `invalidate` call the host's callbacks instead of managing
     * a dialog, and `opened` reports true.
     */
    void attach(Runnable invalidate, Runnable dismiss) {
        embedded = true;
        embeddedInvalidate = invalidate;
        embeddedDismiss = dismiss;
    }

    void detach() {
        embedded = false;
        embeddedInvalidate = null;
        embeddedDismiss = null;
    }

    boolean embedded() {
        return embedded;
    }

    abstract void draw(Canvas canvas);

    abstract void activate(String name);

    /**
     * Text that `drawBase` shows in TEXT controls; null by default.
     */
    String value(String name) {
        return null;
    }

    void touch(float x, float y, boolean longPress) {
    }

    void beginGesture(float x, float y) {
    }

    void scroll(float dx, float dy) {
    }

    float contentHeight() {
        return height;
    }

    /**
     * Called on every `Panel` draw with the view size in logical (unscaled) units.
     */
    void viewport(float width, float height) {
    }

    void drawOverlay(Canvas canvas) {
    }

    boolean overlayTouch(MotionEvent event, float x, float y) {
        return false;
    }

    /**
     * Dismisses any earlier dialog first so that only one is showing. Back press goes to `cancel`,
     * touches outside do not close it, and the layout is set to match the parent after `show`.
     */
    void show() {
        if (embedded) {
            invalidate();
            return;
        }
        dismiss();
        dialog = new Dialog(activity) {
            @Override
            public void onBackPressed() {
                PcServiceWindow.this.cancel();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        panel = new Panel();
        dialog.setContentView(panel);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * When embedded, only the host callback runs; `dialog` and `panel` are left as they are.
     */
    void dismiss() {
        if (embedded) {
            if (embeddedDismiss != null) embeddedDismiss.run();
            return;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        panel = null;
    }

    /**
     * Run on back press; by default it is the same as `dismiss`.
     */
    void cancel() {
        dismiss();
    }

    void invalidate() {
        if (embedded) {
            if (embeddedInvalidate != null) embeddedInvalidate.run();
        } else if (panel != null) panel.invalidate();
    }

    /**
     * An embedded window counts as opened whatever the host does with it.
     */
    boolean opened() {
        return embedded || dialog != null && dialog.isShowing();
    }

    void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    boolean ready() {
        return SystemClock.elapsedRealtime() >= throttle;
    }

    /**
     * On success, blocks further actions for 700 ms and redraws. On failure it only shows a toast
     * and leaves the deadline unchanged.
     */
    void sent(boolean ok) {
        if (ok) {
            throttle = SystemClock.elapsedRealtime() + 700;
            invalidate();
        } else {
            toast(activity.getString(R.string.ui_thao_tac_chua_san_sang_hoac_du_lieu_da_thay_doi));
        }
    }

    /**
     * Any parse failure, including null or non-numeric text, gives 0.
     */
    static int num(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * `<enter>` is turned into a newline before every other `<...>` tag is stripped, so
     * `"A<enter><b>B"` becomes `"A\nB"`.
     */
    static String clean(String text) {
        return text.replace("<enter>", "\n").replaceAll("<[^>]*>", "");
    }

    /**
     * Returns null if `source` is missing. The copy takes the source's properties and kind, but
     * has the given position and `Main` as parent. It replaces any control already stored under
     * `target`.
     */
    PcUi.Control copy(String source, String target, float x, float y) {
        PcUi.Control original = controls.get(source);
        if (original == null) return null;
        PcUi.Control copy = new PcUi.Control(target, original.properties);
        copy.x = x;
        copy.y = y;
        copy.parent = controls.get("Main");
        copy.kind = original.kind;
        controls.put(target, copy);
        return copy;
    }

    /**
     * Draws text with word wrap, clipped to the box, advancing size + 2 pixels per line. A word
     * wider than the box goes on its own line and is clipped.
     */
    void label(Canvas canvas, String text, float left, float top, float width, float height, int size, int color) {
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setShadowLayer(1, 0, 1, Color.BLACK);
        canvas.save();
        canvas.clipRect(left, top, left + width, top + height);
        // `ascent` is negative, so this places the first baseline just below `top`.
        float y = top - paint.getFontMetrics().ascent;
        // The -1 limit keeps trailing empty strings, so each newline, including a final one, moves
        // down a line.
        for (String line : clean(text).split("\n", -1)) {
            String current = "";
            for (String word : line.split("\\s+")) {
                String candidate = current.isEmpty() ? word : current + " " + word;
                if (paint.measureText(candidate) > width && !current.isEmpty()) {
                    canvas.drawText(current, left, y, paint);
                    current = word;
                    y += size + 2;
                } else current = candidate;
            }
            canvas.drawText(current, left, y, paint);
            y += size + 2;
        }
        canvas.restore();
        // The shared paint is reused by other helpers, so the shadow must not carry over.
        paint.clearShadowLayer();
    }

    /**
     * Fits the sprite into the box keeping its aspect ratio, never enlarges it, and centres it. A
     * 64x32 sprite in a 32x32 box gets scale 0.5 and is drawn 32x16 in the middle.
     */
    void icon(Canvas canvas, int index, RectF destination) {
        Bitmap bitmap = sprites.bitmap(index);
        if (bitmap == null) return;
        float scale = Math.min(destination.width() / bitmap.getWidth(), destination.height() / bitmap.getHeight());
        scale = Math.min(1, scale);
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(bitmap, null, new RectF(destination.centerX() - width / 2, destination.centerY() - height / 2,
                destination.centerX() + width / 2, destination.centerY() + height / 2), paint);
    }

    void outline(Canvas canvas, RectF rect, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(color);
        canvas.drawRect(rect, paint);
        // Restores FILL so that later users of the shared paint draw filled shapes.
        paint.setStyle(Paint.Style.FILL);
    }

    void drawBase(Canvas canvas) {
        ui.image(canvas, controls.get("Main"), 0, 0);
        for (PcUi.Control control : controls.values()) {
            if (control.parent == null) continue;
            if (control.kind == PcUi.Kind.BUTTON) ui.button(canvas, control);
            else if (control.kind == PcUi.Kind.TEXT) ui.text(canvas, control, value(control.name));
            else if (control.kind == PcUi.Kind.IMAGE) ui.image(canvas, control, control.x, control.y);
        }
    }

    /**
     * Leaves 8 pixels on each side. A 1080x720 view with an 800x600 panel gives min(1064/800,
     * 704/600) ≈ 1.17, so the panel can also be enlarged.
     */
    float panelScale(int viewWidth, int viewHeight) {
        return Math.min(1.0f * (viewWidth - 16) / width,
                1.0f * (viewHeight - 16) / height);
    }

    float panelLeft(int viewWidth, float scale) {
        return (viewWidth - width * scale) / 2;
    }

    float panelTop(int viewHeight, float scale) {
        return (viewHeight - height * scale) / 2;
    }

    final class Panel extends View {
        float scale;
        float left;
        float top;
        float downX;
        float downY;
        float lastY;
        float lastX;
        long downAt;
        boolean drag;
        PcUi.Control pressed;

        Panel() {
            super(activity);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The 0.1 floor keeps the scale positive for tiny or zero-size views, because touch
            // mapping divides by it.
            scale = Math.max(.1f, panelScale(getWidth(), getHeight()));
            left = panelLeft(getWidth(), scale);
            top = panelTop(getHeight(), scale);
            viewport(getWidth() / scale, getHeight() / scale);
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            PcServiceWindow.this.draw(canvas);
            PcServiceWindow.this.drawOverlay(canvas);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Undoes the translate and scale from `onDraw` so that handlers get layout
            // coordinates.
            float x = (event.getX() - left) / scale;
            float y = (event.getY() - top) / scale;
            // The overlay gets first claim on every event, ahead of press and drag handling.
            if (overlayTouch(event, x, y)) return true;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = x;
                lastX = x;
                lastY = y;
                downY = y;
                downAt = SystemClock.elapsedRealtime();
                drag = false;
                pressed = null;
                beginGesture(x, y);
                // The 44 dp hit slop is divided by the scale so that it stays the same physical
                // size at any zoom.
                pressed = MobileTouch.button(controls.values(), x, y,
                        44 * getResources().getDisplayMetrics().density / scale);
                if (pressed != null) pressed.pressed = true;
                invalidate();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Movement past 7 logical units from the down point turns the gesture into a drag
                // until the next down; only then is it passed to `scroll`.
                if (Math.hypot(x - downX, y - downY) > 7) drag = true;
                if (drag) scroll(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            }
            // Other actions, such as extra pointers, are consumed but ignored.
            if (event.getActionMasked() != MotionEvent.ACTION_UP
                    && event.getActionMasked() != MotionEvent.ACTION_CANCEL) return true;
            boolean click = event.getActionMasked() == MotionEvent.ACTION_UP && !drag;
            PcUi.Control control = pressed;
            if (control != null) {
                pressed = null;
                control.pressed = false;
                // A button activates only on a non-drag release that is still over the same
                // button. Cancel or drag just clears the pressed look.
                if (click && control == MobileTouch.button(controls.values(), x, y, 44 * getResources().getDisplayMetrics().density / scale))
                    activate(control.name);
            } else if (click) {
                // Holding longer than 500 ms before release counts as a long press.
                touch(x, y, SystemClock.elapsedRealtime() - downAt > 500);
            }
            invalidate();
            return true;
        }
    }
}
