/*
 * Shows a modal prompt that asks for a string or number, either when a new server prompt appears
 * in `poll()` or when callers ask directly through `show` and `showSkillPoints`. The constructor
 * reads the panel's controls from the `UiGetString.ini` asset, binds them under `Main`, and
 * refuses to start if a required one is absent. `show` replaces any open prompt with a fresh
 * `Layer`. That view paints the panel itself in ini units scaled to the screen, hosts the
 * `EditText` and keyboard controls, and turns touches into OK, Cancel or preset actions. `confirm`
 * validates the text, hands it to the callback, and closes only on success; `dialog` and `layer`
 * are the state that `close()` resets.
 */
package net.evnelix.mobile;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.evnelix.mobile.preview.R;

final class PcGetString {
    private final PreviewActivity activity;
    /**
     * Holds the controls keyed by name, kept in the order the ini lists them; `Layer` reads its
     * geometry from here on every layout, draw and touch.
     */
    private final Map<String, PcUi.Control> controls = new LinkedHashMap<>();
    private Dialog dialog;
    private Layer layer;
    /**
     * Serial of the last server prompt already shown; it starts at 0, so the first positive serial
     * opens the dialog and later polls with the same serial do nothing.
     */
    private int seenServerSerial;

    PcGetString(PreviewActivity activity) throws IOException {
        this.activity = activity;
        try (Reader reader = new InputStreamReader(
                activity.getAssets().open("UiGetString.ini"), StandardCharsets.UTF_8)) {
            controls.putAll(PcUi.read(reader, ""));
        }
        PcUi.bind(controls, "Main", PcUi.Kind.WINDOW, null);
        for (String name : new String[] {"Normal", "Adv"}) {
            PcUi.bind(controls, name, PcUi.Kind.IMAGE, "Main");
        }
        PcUi.bind(controls, "Title", PcUi.Kind.TEXT, "Main");
        PcUi.bind(controls, "StringInput", PcUi.Kind.TEXT, "Main");
        PcUi.bind(controls, "OkBtn", PcUi.Kind.BUTTON, "Main");
        PcUi.bind(controls, "CancelBtn", PcUi.Kind.BUTTON, "Main");
        // `Title`, `Normal` and `Adv` may be missing without failing here; `onDraw` skips a null
        // `Title`.
        if (controls.get("Main") == null || controls.get("StringInput") == null
                || controls.get("OkBtn") == null || controls.get("CancelBtn") == null) {
            throw new IOException("Incomplete UiGetString.ini");
        }
    }

    /**
     * Meant to be called repeatedly; it opens a dialog only when the snapshot carries a new
     * positive serial.
     */
    void poll() {
        // The prompt snapshot has the form "<serial>\t<title>".
        String prompt = PreviewActivity.inputPromptSnapshot();
        if (prompt == null) return;
        int tab = prompt.indexOf('\t');
        // -1 means there is no tab and 0 means the serial is empty; both are ignored. For example,
        // "7\tName" gives serial 7 and title "Name".
        if (tab < 1) return;
        int serial;
        try {
            serial = Integer.parseInt(prompt.substring(0, tab));
        } catch (NumberFormatException ignored) {
            return;
        }
        if (serial <= 0 || serial == seenServerSerial) return;
        // The serial is recorded before showing, so a prompt whose answer fails to send is not
        // reopened by the next poll.
        seenServerSerial = serial;
        String title = prompt.substring(tab + 1);
        // Text mode with no minimum and 80 characters at most; a maxNumber of 0 turns off numeric
        // input and range checks.
        show(title.isEmpty() ? activity.getString(R.string.get_string_default_title) : title,
                "", 0, 80, 0, false, value -> {
                    boolean accepted = PreviewActivity.inputString(serial, value);
                    if (!accepted) {
                        Toast.makeText(activity, R.string.get_string_send_failed, Toast.LENGTH_SHORT).show();
                    }
                    // Returning false keeps the dialog open after the failure toast, so the user
                    // can try again.
                    return accepted;
                });
    }

    /**
     * With presets, confirm requires at least 1 and the panel grows to fit a row of quick-pick
     * buttons below the input; the starting value "1" meets that minimum.
     */
    void showSkillPoints(String title, int freePoints, Function<String, Boolean> callback) {
        show(title, "1", 1, 10, freePoints, false, callback, new int[] {5, 10, 15, 20});
    }

    void show(String title, String initialValue, int minLength, int maxLength, long maxNumber,
            boolean readableAsNumber, Function<String, Boolean> onFilled) {
        show(title, initialValue, minLength, maxLength, maxNumber, readableAsNumber, onFilled,
                new int[0]);
    }

    private void show(String title, String initialValue, int minLength, int maxLength,
            long maxNumber, boolean readableAsNumber, Function<String, Boolean> onFilled, int[] presets) {
        // Only one prompt exists at a time, and a new request discards the previous one without
        // calling its callback.
        close();
        // Clamps the limits: a negative minLength becomes 0, maxLength is forced into 1..80 (200
        // becomes 80, 0 becomes 1), and a negative maxNumber becomes 0, which means text mode.
        layer = new Layer(title, initialValue, Math.max(0, minLength), Math.max(1, Math.min(80, maxLength)),
                Math.max(0L, maxNumber), readableAsNumber, onFilled, presets);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layer);
        dialog.setCanceledOnTouchOutside(false);
        // A back press cancels through `close()`, so the callback is not invoked.
        dialog.setOnCancelListener(value -> close());
        // Clears the field only if it still points at this dialog; `close()` nulls it before
        // dismissing, so a dialog dismissed during replacement cannot clear its successor.
        dialog.setOnDismissListener(value -> {
            if (dialog == value) dialog = null;
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The window stays transparent and undimmed because `Layer` paints its own translucent
            // backdrop over the full screen.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        KeyboardDialogs.fit(dialog);
        // The delayed keyboard request checks this captured layer, so a prompt that was closed or
        // replaced within the 120 ms delay does not raise the keyboard.
        final Layer current = layer;
        current.field.requestFocus();
        current.field.postDelayed(() -> {
            if (layer != current || dialog == null || !dialog.isShowing()) return;
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null) input.showSoftInput(current.field, InputMethodManager.SHOW_IMPLICIT);
        }, 120L);
    }

    void close() {
        Dialog existing = dialog;
        dialog = null;
        if (existing != null) existing.dismiss();
        layer = null;
    }

    /**
     * Full-screen view that draws the panel, buttons and presets itself; only the input field and
     * keyboard controls are real child views.
     */
    private final class Layer extends ViewGroup {
        final EditText field;
        final View keyboardControls;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final String title;
        final int minLength;
        final int maxLength;
        final long maxNumber;
        final Function<String, Boolean> callback;
        final int[] presets;
        /**
         * Set while the watcher rewrites the text, so the nested `afterTextChanged` call that
         * `setText` triggers returns at once.
         */
        boolean changingNumber;
        /**
         * 0 means nothing is pressed, 1 OK, 2 Cancel, and 3 + i preset i.
         */
        int pressed;
        /**
         * `scale`, `left` and `top` are computed in `onLayout` and map between screen pixels and
         * ini units for both drawing and touch hit tests.
         */
        float scale;
        float left;
        float top;

        Layer(String title, String initialValue, int minLength, int maxLength, long maxNumber,
                boolean readableAsNumber, Function<String, Boolean> callback, int[] presets) {
            super(activity);
            this.presets = presets;
            this.title = title;
            this.minLength = minLength;
            this.maxLength = maxLength;
            this.maxNumber = maxNumber;
            this.callback = callback;
            setWillNotDraw(false);
            setClickable(true);
            setFocusable(true);

            field = new EditText(activity);
            field.setSingleLine(true);
            field.setText(initialValue == null ? "" : initialValue);
            field.setSelection(field.length());
            field.setTextColor(0xfffffd7a);
            field.setHintTextColor(0xff888888);
            field.setTextSize(14);
            field.setGravity(Gravity.CENTER);
            field.setPadding(8, 0, 8, 0);
            // Stops typing past maxLength; `confirm` checks the length again after trimming.
            field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
            field.setInputType(maxNumber > 0
                    ? InputType.TYPE_CLASS_NUMBER
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // When the flag is set, the typed characters are masked on screen.
            if (readableAsNumber) field.setTransformationMethod(PasswordTransformationMethod.getInstance());
            GradientDrawable box = new GradientDrawable();
            box.setColor(0xee251b19);
            box.setStroke(1, 0xffffd94e);
            box.setCornerRadius(3);
            field.setBackground(box);
            addView(field);
            field.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Both the IME Done action and a hardware Enter key go through the same validation as
            // the OK button.
            field.setOnEditorActionListener((view, action, event) -> {
                if (action == EditorInfo.IME_ACTION_DONE || (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    confirm();
                    return true;
                }
                return false;
            });

            keyboardControls = KeyboardDialogs.controls(field);
            addView(keyboardControls);

            if (maxNumber > 0) {
                field.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence value, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence value, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable value) {
                        // An empty field is left alone so the user can clear it. Example: with
                        // maxNumber 30, typing "45" is replaced by "30" and the cursor moves to
                        // the end. Text that does not parse as a long stays as typed, and
                        // `confirm` rejects it later.
                        if (changingNumber || value.length() == 0) return;
                        try {
                            long typed = Long.parseLong(value.toString());
                            if (typed > maxNumber) {
                                changingNumber = true;
                                field.setText(Long.toString(maxNumber));
                                field.setSelection(field.length());
                                changingNumber = false;
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                });
            }
        }

        /**
         * Without presets the stored control is returned as is. With presets, a new Control built
         * from the same name and properties is adjusted, so the stored entries are never shifted:
         * `Main` grows 24 units taller and both buttons move 24 units down to make room for the
         * preset row.
         */
        private PcUi.Control adjustedControl(String key) {
            PcUi.Control source = controls.get(key);
            if (source == null || presets.length == 0) return source;
            PcUi.Control control = new PcUi.Control(source.name, source.properties);
            if (key.equals("Main")) control.h += 24f;
            if (key.equals("OkBtn") || key.equals("CancelBtn")) control.y += 24f;
            return control;
        }

        /**
         * Splits the input's width into four cells with three 4-unit gaps, 7 units below the
         * input. Example: an input 200 wide at x 10 gives cells 47 wide at x 10, 61, 112 and 163.
         */
        private PcUi.Control preset(int index) {
            PcUi.Control source = adjustedControl("StringInput");
            PcUi.Control value = new PcUi.Control(source.name, source.properties);
            value.w = (source.w - 12f) / 4f;
            value.h = 26f;
            value.x = source.x + index * (value.w + 4f);
            value.y = source.y + source.h + 7f;
            return value;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the whole space it is offered; the keyboard row is exactly 48 dp tall and at
            // most 24 px narrower than the view.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            keyboardControls.measure(
                    MeasureSpec.makeMeasureSpec(width - 24, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(Math.round(48f * getResources().getDisplayMetrics().density),
                            MeasureSpec.EXACTLY));
            PcUi.Control source = adjustedControl("StringInput");
            // The field is sized to its ini box times the same scale the panel uses, so it lines
            // up with the painted frame.
            float scaleFactor = layoutScale(width, height);
            field.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(source.w * scaleFactor)),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(source.h * scaleFactor)),
                            MeasureSpec.EXACTLY));
        }

        /**
         * Fits `Main` into the width minus a 24 px margin and into the height minus 32 px and the
         * 48 dp keyboard row, taking the tighter ratio and never more than 2.15. Example: a 1080
         * px wide view and a 300-unit panel give 3.52 by width, which is capped to 2.15.
         */
        private float layoutScale(int width, int height) {
            PcUi.Control main = adjustedControl("Main");
            return Math.min(2.15f, Math.min((width - 24f) / main.w,
                    (height - 32f - 48f * getResources().getDisplayMetrics().density) / main.h));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            PcUi.Control main = adjustedControl("Main");
            PcUi.Control source = adjustedControl("StringInput");
            scale = layoutScale(r - l, b - t);
            float width = main.w * scale;
            float height = main.h * scale;
            left = (r - l - width) / 2f;
            // Centered vertically, but never more than 24 px from the top, which keeps the panel
            // high on screen.
            top = Math.min(24f, Math.max(0f, ((b - t) - height) / 2f));
            int fieldLeft = Math.round(left + source.x * scale);
            int fieldTop = Math.round(top + source.y * scale);
            field.layout(fieldLeft, fieldTop,
                    fieldLeft + field.getMeasuredWidth(), fieldTop + field.getMeasuredHeight());
            // The keyboard row sits 4 px below the scaled panel, left-aligned with it.
            int keyboardTop = Math.round(top + main.h * scale + 4f);
            keyboardControls.layout(Math.round(left), keyboardTop,
                    Math.round(left) + keyboardControls.getMeasuredWidth(),
                    keyboardTop + keyboardControls.getMeasuredHeight());
        }

        private void centerText(Canvas canvas, String text, PcUi.Control control, int color, float fontSize) {
            paint.setColor(color);
            paint.setTextSize(fontSize);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setShadowLayer(1f, 0f, 1f, Color.BLACK);
            // `ascent` is negative, so subtracting `ascent + descent` places the baseline so that
            // the glyphs sit centered vertically in the box.
            canvas.drawText(text, control.x + (control.w - paint.measureText(text)) / 2f,
                    control.y + (control.h - (paint.ascent() + paint.descent())) / 2f, paint);
            paint.clearShadowLayer();
        }

        private void button(Canvas canvas, PcUi.Control control, String text, boolean down) {
            // Fills first, then strokes a 1 px border inset by half a pixel; the style goes back
            // to FILL for the label and for later drawing that shares this paint.
            paint.setColor(down ? 0xff926d20 : 0xff394a42);
            canvas.drawRoundRect(control.x, control.y, control.x + control.w, control.y + control.h,
                    3f, 3f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(down ? 0xffffdc71 : 0xffb99b54);
            canvas.drawRoundRect(control.x + .5f, control.y + .5f, control.x + control.w - .5f,
                    control.y + control.h - .5f, 3f, 3f, paint);
            paint.setStyle(Paint.Style.FILL);
            centerText(canvas, text, control, Color.WHITE, control.font);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(0x66000000);
            PcUi.Control main = adjustedControl("Main");
            // From here on, drawing is in ini units, so the control coordinates can be used
            // directly.
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            paint.setColor(0xf51a2320);
            canvas.drawRoundRect(0, 0, main.w, main.h, 6, 6, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(0xffa98a43);
            canvas.drawRoundRect(.5f, .5f, main.w - .5f, main.h - .5f, 6, 6, paint);
            paint.setStyle(Paint.Style.FILL);
            PcUi.Control titleControl = adjustedControl("Title");
            if (titleControl != null) centerText(canvas, title, titleControl, 0xffffd94e, titleControl.font);
            button(canvas, adjustedControl("OkBtn"), activity.getString(R.string.action_confirm), pressed == 1);
            button(canvas, adjustedControl("CancelBtn"), activity.getString(R.string.action_cancel), pressed == 2);
            for (int i = 0; i < presets.length; ++i) {
                // Presets above maxNumber are drawn faded at alpha 90, and the touch handler never
                // presses them.
                int save = canvas.saveLayerAlpha(null, presets[i] <= maxNumber ? 255 : 90);
                button(canvas, preset(i), Integer.toString(presets[i]), pressed == 3 + i);
                canvas.restoreToCount(save);
            }
            canvas.restore();
        }

        private boolean hit(PcUi.Control control, float x, float y) {
            return x >= control.x && y >= control.y && x < control.x + control.w
                    && y < control.y + control.h;
        }

        /**
         * Text is trimmed first; an empty value closes the prompt without calling the callback,
         * just like Cancel.
         */
        private void confirm() {
            String value = field.getText().toString().trim();
            if (value.isEmpty()) { close(); return; }
            if (value.length() < minLength) {
                Toast.makeText(activity, R.string.get_string_too_short, Toast.LENGTH_SHORT).show();
                return;
            }
            if (value.length() > maxLength) {
                Toast.makeText(activity, R.string.get_string_too_long, Toast.LENGTH_SHORT).show();
                return;
            }
            if (maxNumber > 0) {
                try {
                    long number = Long.parseLong(value);
                    // Presets raise the lower bound from 0 to 1. Throwing here sends out-of-range
                    // values through the same toast as unparsable ones.
                    if (number < (presets.length > 0 ? 1 : 0) || number > maxNumber) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException ignored) {
                    Toast.makeText(activity, R.string.get_string_invalid_number, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // A callback that returns false or null leaves the dialog open; a null callback simply
            // closes.
            if (callback == null || Boolean.TRUE.equals(callback.apply(value))) close();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Converts the touch into ini units, the space the hit tests and control boxes use.
            float x = (event.getX() - left) / scale;
            float y = (event.getY() - top) / scale;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                pressed = hit(adjustedControl("OkBtn"), x, y) ? 1
                        : hit(adjustedControl("CancelBtn"), x, y) ? 2 : 0;
                // A preset hit overrides the OK or Cancel result; faded presets cannot be pressed.
                for (int i = 0; i < presets.length; ++i) {
                    if (presets[i] <= maxNumber && hit(preset(i), x, y)) pressed = 3 + i;
                }
                invalidate();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                int action = pressed;
                pressed = 0;
                invalidate();
                // An action runs only if the finger is released inside the same control it went
                // down on; otherwise releasing just clears the highlight.
                if (action == 1 && hit(adjustedControl("OkBtn"), x, y)) confirm();
                else if (action == 2 && hit(adjustedControl("CancelBtn"), x, y)) close();
                else if (action >= 3 && action < 3 + presets.length && hit(preset(action - 3), x, y)) {
                    field.setText(Integer.toString(presets[action - 3]));
                    field.setSelection(field.length());
                }
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                pressed = 0;
                invalidate();
            }
            // Consumes every touch, so nothing beneath the full-screen layer receives input while
            // the prompt is open.
            return true;
        }
    }
}
