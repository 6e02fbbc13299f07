/*
 * Builds an Esc menu from the UiESCDlg.ini asset and shows it in a full-screen dialog with a
 * transparent background, where a custom view scales the Main image to fit and draws its child
 * buttons over it. The constructor parses and binds the controls once, and show() opens a new
 * dialog each time. A completed tap on a button closes the dialog before calling the matching
 * activity action. Pressed state is kept on the shared control objects, so Panel sets it on touch
 * down and clears it on release or cancel.
 */
package net.evnelix.mobile;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** In-game system (Esc) menu dialog, laid out from the PC UI definition and drawn over a transparent window. */
final class PcSystemMenu {
    private final PreviewActivity activity;
    private final PcUiRenderer renderer;
    private final Map<String, PcUi.Control> controls;
    private Dialog dialog;

    /**
     * Throws IOException if the asset cannot be read or if any of the five menu buttons is
     * missing; each one is bound as a button under Main and enabled.
     */
    PcSystemMenu(PreviewActivity activity) throws IOException {
        this.activity = activity;
        this.renderer = new PcUiRenderer(activity.pcSprites());
        try (Reader r = new InputStreamReader(activity.getAssets().open("UiESCDlg.ini"), StandardCharsets.UTF_8)) {
            controls = PcUi.read(r, "");
        }
        PcUi.bind(controls, "Main", PcUi.Kind.IMAGE, null);
        for (String n : new String[]{"ExitGame", "GameHelp", "Options", "Offline", "ContinueGame"}) {
            if (!controls.containsKey(n)) throw new IOException("Missing PC system control: " + n);
            PcUi.bind(controls, n, PcUi.Kind.BUTTON, "Main");
            controls.get(n).enabled = true;
        }
    }

    void show() {
        // Dismisses any open dialog first, so repeated calls leave only one menu showing.
        close();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new Panel());
        // Color 0 is fully transparent, so only what Panel draws is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    void close() {
        if (dialog != null) { dialog.dismiss(); dialog = null; }
    }

    private final class Panel extends View {
        private float scale, left, top, downX, downY;
        private PcUi.Control pressed;
        private final Paint shade = new Paint();
        Panel() { super(activity); setLayerType(View.LAYER_TYPE_SOFTWARE, null); }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            PcUi.Control m = controls.get("Main");
            // Uses the smaller of width over 1024 and height minus 24 over Main's height, with a
            // floor of 0.1. For example, w=2048, h=1000 and m.h=400 give min(2.0, 2.44)=2.0, and
            // if m.w=800 then left=224.
            scale = Math.max(0.1f, Math.min(w / 1024f, (h - 24f) / m.h));
            left = (w - m.w * scale) / 2f;
            top = (h - m.h * scale) / 2f;
        }

        @Override protected void onDraw(Canvas c) {
            c.save();
            c.translate(left, top); c.scale(scale, scale);
            renderer.image(c, controls.get("Main"), 0, 0);
            // Draws only buttons that have a parent, and covers disabled ones with a roughly 60%
            // black overlay.
            for (PcUi.Control b : controls.values()) if (b.parent != null && b.kind == PcUi.Kind.BUTTON) {
                renderer.button(c, b);
                if (!b.enabled) {
                    shade.setColor(0x99000000);
                    c.drawRect(b.x, b.y, b.x + b.w, b.y + b.h, shade);
                }
            }
            c.restore();
        }

        private PcUi.Control hit(float x, float y) {
            // Returns the first button in map iteration order whose bounds contain the
            // layout-space point, or null.
            for (PcUi.Control b : controls.values()) if (b.kind == PcUi.Kind.BUTTON && b.contains(x, y)) return b;
            return null;
        }

        private void clearPressed() {
            if (pressed != null) pressed.pressed = false;
            pressed = null;
            invalidate();
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Reverses onDraw's translate and scale so touches match control coordinates; with
            // left=224 and scale=2, a screen x of 424 becomes 100.
            float x = (e.getX() - left) / scale, y = (e.getY() - top) / scale;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pressed = hit(x, y); downX = x; downY = y;
                    if (pressed != null) pressed.pressed = true;
                    invalidate(); return true;
                case MotionEvent.ACTION_UP:
                    // A tap counts only if released on the same button without dragging away.
                    boolean fire = pressed != null && pressed.active() && hit(x, y) == pressed
                            && Math.hypot(x - downX, y - downY) < 12;
                    // Holds the control in a local because clearPressed nulls the field. The drag
                    // limit of 12 is in layout units, which is 24 screen pixels at scale 2.
                    PcUi.Control b = pressed;
                    clearPressed();
                    if (fire) {
                        close();
                        // ContinueGame matches no branch, so tapping it only closes the menu.
                        if (b.name.equals("ExitGame")) activity.leaveGame();
                        else if (b.name.equals("GameHelp")) activity.showBeginnerGuide();
                        else if (b.name.equals("Options")) activity.showOptions();
                        else if (b.name.equals("Offline")) activity.startOfflineTraining();
                    }
                    return true;
                // A cancelled gesture removes the highlight without firing any action.
                case MotionEvent.ACTION_CANCEL:
                    clearPressed();
                    return true;
            }
            return true;
        }
    }
}
