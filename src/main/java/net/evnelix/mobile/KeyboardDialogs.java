/*
 * Adds on-screen keyboard handling to dialogs. builder() returns an AlertDialog.Builder subclass
 * whose setView(View) finds every EditText, records its starting text, and appends a row with a
 * numeric/text toggle and a hide-keyboard button. The positive-button overloads wrap their
 * listener so it runs only when at least one editor has non-blank text, with blank editors first
 * reset to their starting text. create() switches the window to resize for the keyboard and pins
 * it to the top once it is attached. fit() instead pads a dialog's content view by the area the
 * keyboard and system bars cover, and recomputes this on each layout pass.
 */
package net.evnelix.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

final class KeyboardDialogs {
    private KeyboardDialogs() {}

    /**
     * editors and initial belong to one builder and are read later by guarded() and create(), so
     * setView can be called before or after the button setters.
     */
    static AlertDialog.Builder builder(Context context) {
        return new AlertDialog.Builder(context) {
            final List<EditText> editors = new ArrayList<>();
            // Index-aligned with editors: initial.get(i) is the text editor i had when setView
            // ran.
            final List<String> initial = new ArrayList<>();

            @Override
            public AlertDialog.Builder setView(View view) {
                // Depth-first, so editor order follows the view tree.
                collect(view, editors);
                // Views without an EditText pass through unchanged, with no control row.
                if (editors.isEmpty()) return super.setView(view);
                for (EditText editor : editors) {
                    initial.add(editor.getText().toString());
                    editor.setOnEditorActionListener((v, actionId, event) -> {
                        // An editor action on a blank field only hides the keyboard and is
                        // consumed. This covers any IME action other than unspecified, or a
                        // hardware Enter key. Everything else returns false so default handling
                        // continues.
                        if (editor.getText().toString().trim().isEmpty()
                                && (actionId != EditorInfo.IME_ACTION_UNSPECIFIED
                                || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            hide(editor);
                            return true;
                        }
                        return false;
                    });
                }

                LinearLayout content = new LinearLayout(context);
                content.setOrientation(LinearLayout.VERTICAL);
                content.addView(view);
                // controls() is only reached with a non-empty list, which it requires.
                content.addView(controls(editors.toArray(new EditText[0])));
                return super.setView(content);
            }

            private DialogInterface.OnClickListener guarded(DialogInterface.OnClickListener onClick) {
                return (dialog, which) -> {
                    boolean hasText = false;
                    // Whitespace-only text counts as blank.
                    for (EditText editor : editors) hasText |= !editor.getText().toString().trim().isEmpty();
                    // Example: editors "abc" and "  " (started as "x"): hasText is true, the
                    // second is reset to "x", then onClick runs. If both are blank, onClick is
                    // skipped.
                    if (editors.isEmpty() || hasText) {
                        // Ô bỏ trống được trả về giá trị ban đầu.
                        for (int i = 0; i < editors.size(); i++) {
                            if (editors.get(i).getText().toString().trim().isEmpty()) {
                                editors.get(i).setText(initial.get(i));
                            }
                        }
                        if (onClick != null) onClick.onClick(dialog, which);
                    }
                };
            }

            @Override
            public AlertDialog.Builder setPositiveButton(int text,
                                                         DialogInterface.OnClickListener onClick) {
                // Both overloads wrap the listener, so the guard applies whichever one the caller
                // uses.
                return super.setPositiveButton(text, guarded(onClick));
            }

            @Override
            public AlertDialog.Builder setPositiveButton(CharSequence text,
                                                         DialogInterface.OnClickListener onClick) {
                return super.setPositiveButton(text, guarded(onClick));
            }

            @Override
            public AlertDialog create() {
                AlertDialog dialog = super.create();
                // The listener waits for attachment because resizing and gravity act on the shown
                // window. It removes itself on detach, so a reattached dialog is not adjusted
                // again.
                dialog.getWindow().getDecorView().addOnAttachStateChangeListener(
                        new View.OnAttachStateChangeListener() {
                            @Override public void onViewAttachedToWindow(View v) {
                                if (!editors.isEmpty()) {
                                    resize(dialog.getWindow());
                                    dialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                                }
                            }
                            @Override public void onViewDetachedFromWindow(View v) {
                                v.removeOnAttachStateChangeListener(this);
                            }
                        });
                return dialog;
            }
        };
    }

    /**
     * Recurses through ViewGroups only. An EditText's own children, if any, are not searched.
     */
    private static void collect(View view, List<EditText> editors) {
        if (view instanceof EditText) editors.add((EditText) view);
        else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), editors);
        }
    }

    /**
     * Works only while the editor is attached, since it uses the editor's window token.
     */
    static void hide(EditText editor) {
        InputMethodManager imm = (InputMethodManager)
                editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
    }

    private static int keyboardType(EditText editor, boolean numeric) {
        // A password field is recognised by its transformation method, so masking survives the
        // keyboard switch.
        boolean password = editor.getTransformationMethod()
                instanceof PasswordTransformationMethod;
        // Numeric mode gives a number keyboard. Text mode disables suggestions. Either mode adds
        // the matching password variation when needed.
        return numeric
                ? EditorInfo.TYPE_CLASS_NUMBER | (password ? EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD : 0)
                : EditorInfo.TYPE_CLASS_TEXT
                | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | (password ? EditorInfo.TYPE_TEXT_VARIATION_PASSWORD : 0);
    }

    static View controls(EditText... editors) {
        // editors must hold at least one entry; an empty call fails on this index.
        Context context = editors[0].getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // Single-element array so the click lambda can flip the mode. Every editor starts numeric.
        boolean[] numeric = {true};
        for (EditText editor : editors) editor.setRawInputType(keyboardType(editor, true));

        Button mode = new Button(context);
        mode.setText("ABC");
        Button hide = new Button(context);
        hide.setText("Ẩn bàn phím");

        mode.setOnClickListener(v -> {
            numeric[0] = !numeric[0];
            // The label names the mode a click switches to: "ABC" while numeric.
            mode.setText(numeric[0] ? "ABC" : "123");
            for (EditText editor : editors) {
                editor.setRawInputType(keyboardType(editor, numeric[0]));
                if (editor.hasFocus()) {
                    InputMethodManager imm = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // Only the focused editor needs restartInput for the running keyboard to
                        // pick up the new type; the others take it on their next focus.
                        imm.restartInput(editor);
                        imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        });
        hide.setOnClickListener(v -> {
            for (EditText editor : editors) hide(editor);
        });
        row.addView(mode);
        row.addView(hide);
        return row;
    }

    private static void resize(Window window) {
        if (window == null) return;
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps only the state bits of the current mode and replaces the adjust bits with
        // ADJUST_RESIZE.
        int mode = window.getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;
        window.setSoftInputMode(mode | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    static void fit(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        resize(window);

        View root = window.findViewById(android.R.id.content);
        if (root == null) return;
        // The original padding is the baseline that every inset is added to, so repeated passes do
        // not accumulate.
        int left = root.getPaddingLeft(), top = root.getPaddingTop();
        int right = root.getPaddingRight(), bottom = root.getPaddingBottom();
        ViewTreeObserver.OnGlobalLayoutListener listener = () -> {
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible); // Chừa chỗ cho bàn phím và thanh hệ thống.
            if (visible.isEmpty() || root.getHeight() == 0) return;
            int[] location = new int[2];
            root.getLocationOnScreen(location);
            // Example: root at y 0 with height 2000, visible frame from 60 to 1200: topInset 60,
            // bottomInset 800. The bottom inset is capped at the root's height.
            int topInset = Math.max(0, visible.top - location[1]);
            int bottomInset = Math.min(root.getHeight(), Math.max(0,
                    location[1] + root.getHeight() - visible.bottom));
            // Padding is set only when it changes, because setPadding triggers another layout and
            // would otherwise re-enter this listener endlessly.
            if (root.getPaddingTop() != top + topInset
                    || root.getPaddingBottom() != bottom + bottomInset) {
                root.setPadding(left, top + topInset, right, bottom + bottomInset);
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) {
                // The observer may have died after detaching; removing from a dead observer
                // throws.
                if (v.getViewTreeObserver().isAlive()) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                }
                v.removeOnAttachStateChangeListener(this);
            }
        });
        // Forces a layout pass so the listener computes insets at least once.
        root.requestLayout();
    }
}
