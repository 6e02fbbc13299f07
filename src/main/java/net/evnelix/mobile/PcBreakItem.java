/*
 * Shows a full-screen dialog for choosing how many items to split off a stack, drawn by an inner
 * View over controls loaded from UiBreakItem.ini. The constructor reads and binds the layout once.
 * show resets the amount, its upper bound and the split-all flag, then opens a new dialog holding
 * a fresh Panel. Panel draws the Main window scaled and centered, maps touches back into layout
 * units using the offset and scale from its last draw, and turns releases on controls into edits
 * or a call to PreviewActivity.breakItem. close and the dismiss listener both clear the dialog and
 * panel references.
 */
package net.evnelix.mobile;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Dialog for splitting an item stack, laid out from UiBreakItem.ini. */
final class PcBreakItem {
    private final PreviewActivity activity;
    private final PcUiRenderer ui;
    /**
     * Controls keyed by their ini name. The constructor fails unless Main, StringInput, OkBtn and
     * CancelBtn are present, so Panel looks those four up without null checks.
     */
    private final Map<String, PcUi.Control> controls = new LinkedHashMap<>();
    private Dialog dialog;
    private Panel panel;

    private int itemId;
    private String itemName = "";
    /**
     * Chosen amount, kept within 1..max by show, both step buttons and the text prompt.
     */
    private int number;
    /**
     * Upper bound for number, set by show to one less than the stack size.
     */
    private int max;
    /**
     * Copied into SplitAllCK's checked state on each draw and passed to breakItem together with
     * number.
     */
    private boolean splitAll;

    PcBreakItem(PreviewActivity activity) throws IOException {
        this.activity = activity;
        PcSprites sprites = activity.pcSprites();
        ui = new PcUiRenderer(sprites::bitmap);
        try (Reader input = new InputStreamReader(activity.getAssets().open("UiBreakItem.ini"), StandardCharsets.UTF_8)) {
            controls.putAll(PcUi.read(input, ""));
        }
        // Main is bound as the window with no parent, and the text and button controls are bound
        // with Main as their parent.
        PcUi.bind(controls, "Main", PcUi.Kind.WINDOW, null);
        for (String name : new String[] {"Title", "ItemName", "TextLeft", "StringInput"}) PcUi.bind(controls, name, PcUi.Kind.TEXT, "Main");
        for (String name : new String[] {"Increase", "Decrease", "SplitAllCK", "OkBtn", "CancelBtn"}) {
            PcUi.bind(controls, name, PcUi.Kind.BUTTON, "Main");
        }
        // Only these four controls are required. A missing one makes construction throw
        // IOException rather than letting a null control reach onDraw.
        if (findControl("Main") == null || findControl("StringInput") == null
                || findControl("OkBtn") == null || findControl("CancelBtn") == null) {
            throw new IOException("Incomplete UiBreakItem.ini");
        }
    }

    private PcUi.Control findControl(String name) {
        return controls.get(name);
    }

    void show(int id, String name, int count) {
        // Nothing opens for an invalid id or a stack of one or fewer, because no amount in
        // 1..count-1 would exist. Any earlier dialog is closed first, so a single one is open at a
        // time.
        if (id <= 0 || count <= 1) return;
        close();
        itemId = id;
        itemName = name == null ? "" : name;
        // Example: a stack of 5 gives max 4, so the amount ranges over 1..4.
        max = count - 1;
        number = 1;
        splitAll = false;
        panel = new Panel();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(panel);
        dialog.setCanceledOnTouchOutside(false);
        // The listener can run after show has stored a newer dialog. Comparing with done keeps
        // that newer reference from being cleared.
        dialog.setOnDismissListener(done -> {
            if (dialog == done) {
                dialog = null;
            }
            panel = null;
        });
        dialog.show();
        // The window is made transparent, undimmed and sized to match its parent (-1), so Panel
        // covers the whole screen and draws its own shade.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(-1, -1);
        }
    }

    void close() {
        // The field is cleared before dismiss, so the listener's identity check finds no match and
        // callers see the dialog as gone at once.
        Dialog value = dialog;
        dialog = null;
        if (value != null) value.dismiss();
        panel = null;
    }

    private final class Panel extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * left, top and scale are written by onDraw and read by onTouchEvent to convert screen
         * points into Main's layout units.
         */
        float left;
        float top;
        float scale;
        /**
         * Control that received ACTION_DOWN. A click needs the release to land over this same
         * control.
         */
        PcUi.Control pressed;

        Panel() {
            super(activity);
            setClickable(true);
        }

        private float layoutScale() {
            PcUi.Control main = findControl("Main");
            // Fits Main into the view with a 12 px margin on each side and caps the result at
            // 2.35. Example: a 1080x720 view and a 300x200 Main give min(3.52, 3.48) = 3.48, which
            // is capped to 2.35.
            return Math.min(2.35F, Math.min((getWidth() - 24F) / main.w, (getHeight() - 24F) / main.h));
        }

        private void center(Canvas canvas, String text, PcUi.Control control, int color, float size) {
            if (control == null) return;
            paint.setTextSize(size);
            paint.setColor(color);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setShadowLayer(1, 0, 1, Color.BLACK);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Horizontal centering uses the measured text width. The baseline sits at y + (h -
            // ascent - descent) / 2, and because ascent is negative this centers the glyph box.
            // Example: h 20, ascent -11 and descent 3 put the baseline 14 below the top.
            canvas.drawText(text, control.x + (control.w - paint.measureText(text)) / 2F,
                    control.y + ((control.h - metrics.ascent - metrics.descent) / 2F), paint);
            paint.clearShadowLayer();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(0x55000000);
            PcUi.Control main = findControl("Main");
            // Scale and offsets are recomputed on every draw, so size changes are picked up.
            // Everything after the transform is drawn in Main's unscaled coordinates.
            scale = layoutScale();
            left = (getWidth() - main.w * scale) / 2F;
            top = (getHeight() - main.h * scale) / 2F;
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            paint.setColor(0xF2192420);
            canvas.drawRoundRect(0, 0, main.w, main.h, 6, 6, paint);
            ui.image(canvas, main, 0, 0);
            center(canvas, "Tách vật phẩm", findControl("Title"), 0xFFFFD96A, 14);
            center(canvas, itemName, findControl("ItemName"), 0xFFFFFFFF, 12);
            ui.text(canvas, findControl("TextLeft"), "Số lượng:");
            PcUi.Control value = findControl("StringInput");
            // The amount box gets a filled background and a stroke inset by half a pixel, so the
            // line falls inside the box. Style returns to FILL because later calls share the
            // paint.
            paint.setColor(0xFF101613); canvas.drawRect(value.x, value.y, value.x + value.w, value.y + value.h, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(0xFFB69A55);
            canvas.drawRect(value.x + .5F, value.y + .5F, value.x + value.w - .5F, value.y + value.h - .5F, paint);
            paint.setStyle(Paint.Style.FILL);
            center(canvas, Integer.toString(number), value, 0xFFFFF071, 12);
            // The checkbox state is copied from splitAll here, so click only has to flip the
            // field.
            findControl("SplitAllCK").checked = splitAll;
            ui.checkbox(canvas, findControl("SplitAllCK"), "Tách tất cả");
            ui.button(canvas, findControl("Increase"), "+");
            ui.button(canvas, findControl("Decrease"), "\u2212");
            ui.button(canvas, findControl("OkBtn"), "Xác nhận");
            ui.button(canvas, findControl("CancelBtn"), "Hủy bỏ");
            canvas.restore();
        }

        private boolean hit(PcUi.Control control, float x, float y) {
            return control != null && control.contains(x, y);
        }

        private void editNumber() {
            // Opens the activity's text prompt, prefilled with the current amount and given the
            // digit count of max (3 for 120). The callback returns false for text that is not an
            // integer or lies outside 1..max. It returns true after storing the value and
            // redrawing.
            activity.showGetString("Số lượng tách", Integer.toString(number), 1,
                    Math.max(1, Integer.toString(max).length()), max, false, text -> {
                try {
                    int value = Integer.parseInt(text);
                    if (value < 1 || value > max) return false;
                    number = value;
                    invalidate();
                    return true;
                } catch (Exception ignored) {
                    return false;
                }
            });
        }

        private void click(PcUi.Control control) {
            // Increase stops at max, while Decrease wraps from 1 to max (with max 4, Decrease at 1
            // gives 4). Cancel and OK return without invalidate. A rejected OK keeps the dialog
            // open and shows a toast.
            if (control == findControl("Increase")) number = number < max ? number + 1 : max;
            else if (control == findControl("Decrease")) number = number > 1 ? number - 1 : max;
            else if (control == findControl("SplitAllCK")) splitAll = !splitAll;
            else if (control == findControl("StringInput")) editNumber();
            else if (control == findControl("CancelBtn")) {
                close();
                return;
            } else if (control == findControl("OkBtn")) {
                if (PreviewActivity.breakItem(itemId, number, splitAll)) close();
                else Toast.makeText(activity, "Chưa thể tách vật phẩm. Hãy chờ server đồng bộ.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            invalidate();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Points are mapped back through the last draw's offset and scale, so they compare
            // directly with control rectangles.
            float x = (event.getX() - left) / scale;
            float y = (event.getY() - top) / scale;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                pressed = null;
                // On down, the first control in this order whose rectangle holds the point is
                // marked pressed for highlighting. A down anywhere else still consumes the
                // gesture.
                for (String name : new String[] {"Increase", "Decrease", "SplitAllCK",
                        "StringInput", "OkBtn", "CancelBtn"}) {
                    if (hit(findControl(name), x, y)) {
                        pressed = findControl(name);
                        break;
                    }
                }
                if (pressed != null) pressed.pressed = true;
                invalidate();
                return true;
            }
            // A cancelled gesture only clears the highlight and never clicks.
            if (action == MotionEvent.ACTION_CANCEL) {
                if (pressed != null) pressed.pressed = false;
                pressed = null;
                invalidate();
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                PcUi.Control target = pressed;
                if (target != null) target.pressed = false;
                pressed = null;
                invalidate();
                // On release, the click fires only while the point is still over the pressed
                // control. Otherwise a release outside Main's bounds closes the dialog, and
                // anything else is ignored. Other actions such as moves are consumed unchanged.
                if (target != null && hit(target, x, y)) click(target);
                else if (x < 0 || y < 0 || x >= findControl("Main").w || y >= findControl("Main").h) close();
                return true;
            }
            return true;
        }
    }
}
