/*
 * Builds and shows a dialog of switches and sliders that edit HUD layout values in a private
 * SharedPreferences file, and runs the caller's Runnable after each change so the caller can
 * re-lay out its controls. The public show copies every stored entry first. That snapshot travels
 * through the private show into restore, which rolls the layout keys back on cancel. Each slider
 * comes from add, which maps its progress onto a min..max range and writes the value at once, so
 * the apply button has nothing left to save.
 */
package net.evnelix.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class MobileUiPreferences {
    /**
     * Only these keys are written back by restore, and other entries in the file are left alone.
     * Every key the dialog edits appears here, so Cancel and Default reach all of them.
     */
    private static final String[] LAYOUT_KEYS = {
            "compact", "layoutLocked", "skillSize", "moveSize", "moveX", "moveBottom", "skillRight",
            "skillBottom", "opacity", "deadzone", "leftButtonsX", "leftButtonsBottom",
            "utilityRight", "utilityBottom", "quickItemsRight", "quickItemsBottom", "quickAutoRight",
            "quickAutoBottom", "chatCenterX", "chatBottom", "questLeft", "questTop"
    };
    /**
     * Each call opens the same named file in private mode, so the caller and this dialog read and
     * write one shared store.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mobile-ui-layout", Context.MODE_PRIVATE);
    }
    static void show(Activity activity, Runnable apply) {
        // The snapshot is copied into a new HashMap because the map from getAll must not be
        // modified, and the copy keeps the values from opening time while the dialog edits the
        // file.
        show(activity, apply, new HashMap<>(prefs(activity).getAll()));
    }
    /**
     * For each layout key, writes back a Boolean or Integer from the map, or removes the key when
     * the map holds nothing usable, so later reads fall back to their defaults. An empty map
     * therefore clears every layout key.
     */
    private static void restore(SharedPreferences prefs, Map<String, Object> values) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : LAYOUT_KEYS) {
            Object v = values.get(key);
            if (v instanceof Boolean) {
                editor.putBoolean(key, (Boolean) v);
            } else if (v instanceof Integer) {
                editor.putInt(key, (Integer) v);
            } else {
                editor.remove(key);
            }
        }
        // apply updates the in-memory values at once, so the Runnable that runs next already sees
        // them.
        editor.apply();
    }
    private static void show(Activity activity, Runnable apply, Map<String, Object> saved) {
        SharedPreferences prefs = prefs(activity);
        LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL);
        // pad is 10dp in pixels; at density 2.0 it is 20 px, and the switches get a 60 px minimum
        // height.
        int pad = (int) (10 * activity.getResources().getDisplayMetrics().density); panel.setPadding(pad, pad, pad, pad);
        Switch compact = new Switch(activity); compact.setText("HUD PC"); compact.setMinHeight(pad * 3);
        compact.setChecked(prefs.getBoolean("compact", true)); panel.addView(compact);
        // The switch is saved and applied immediately, like the sliders, so Cancel must restore it
        // from the snapshot.
        compact.setOnCheckedChangeListener((b, on) -> { prefs.edit().putBoolean("compact", on).apply(); apply.run(); });
        Switch layoutLock = new Switch(activity); layoutLock.setText("Kh\u00f3a ch\u1ec9nh s\u1eeda b\u1ed1 c\u1ee5c"); layoutLock.setMinHeight(pad * 3);
        layoutLock.setChecked(prefs.getBoolean("layoutLocked", true)); panel.addView(layoutLock);
        // Locking saves the flag and enables or disables each SeekBar that is a direct child of
        // the panel, which is where add puts them. It does not run apply because no layout value
        // changes.
        layoutLock.setOnCheckedChangeListener((b, locked) -> {
            prefs.edit().putBoolean("layoutLocked", locked).apply();
            for (int i = 0; i < panel.getChildCount(); i++) {
                if (panel.getChildAt(i) instanceof SeekBar) panel.getChildAt(i).setEnabled(!locked);
            }
        });

        section(activity, panel, "Joystick di chuy\u1ec3n v\u00e0 k\u1ef9 n\u0103ng");
        // Arguments after the key are min, max and default; skillSize spans 85..135 with default
        // 110, giving a bar with max 50 that starts at progress 25.
        add(activity, panel, prefs, "K\u00edch th\u01b0\u1edbc \u00f4 k\u1ef9 n\u0103ng (%)", "skillSize", 85, 135, 110, apply);
        add(activity, panel, prefs, "K\u00edch th\u01b0\u1edbc joystick di chuy\u1ec3n (%)", "moveSize", 80, 130, 100, apply);
        add(activity, panel, prefs, "Joystick di chuy\u1ec3n: c\u00e1ch tr\u00e1i", "moveX", 65, 210, 104, apply);
        add(activity, panel, prefs, "Joystick di chuy\u1ec3n: c\u00e1ch \u0111\u00e1y", "moveBottom", 90, 230, 157, apply);
        add(activity, panel, prefs, "C\u1ee5m k\u1ef9 n\u0103ng: c\u00e1ch ph\u1ea3i", "skillRight", 105, 230, 128, apply);
        add(activity, panel, prefs, "C\u1ee5m k\u1ef9 n\u0103ng: c\u00e1ch \u0111\u00e1y", "skillBottom", 55, 170, 64, apply);
        add(activity, panel, prefs, "\u0110\u1ed9 trong su\u1ed1t joystick (%)", "opacity", 35, 100, 90, apply);
        add(activity, panel, prefs, "V\u00f9ng ch\u1ebft joystick", "deadzone", 5, 20, 9, apply);
        section(activity, panel, "C\u1ee5m tr\u00e1i: H\u00e0nh trang \u00b7 AutoPlay \u00b7 PK");
        add(activity, panel, prefs, "T\u00e2m n\u00fat H\u00e0nh trang: c\u00e1ch tr\u00e1i", "leftButtonsX", 30, 700, 104, apply);
        add(activity, panel, prefs, "M\u00e9p d\u01b0\u1edbi c\u1ee5m: c\u00e1ch \u0111\u00e1y", "leftButtonsBottom", 0, 350, 8, apply);
        section(activity, panel, "C\u1ee5m ph\u1ea3i: Ng\u1ef1a \u00b7 \u0110i/Ch\u1ea1y");
        add(activity, panel, prefs, "T\u00e2m n\u00fat Ng\u1ef1a: c\u00e1ch ph\u1ea3i", "utilityRight", 30, 700, 265, apply);
        add(activity, panel, prefs, "T\u00e2m c\u1ee5m: c\u00e1ch \u0111\u00e1y", "utilityBottom", 25, 350, 25, apply);
        section(activity, panel, "C\u1ee5m ph\u00edm v\u1eadt ph\u1ea9m: Z \u00b7 X \u00b7 C");
        add(activity, panel, prefs, "M\u00e9p ph\u1ea3i c\u1ee5m: c\u00e1ch ph\u1ea3i", "quickItemsRight", 0, 700, 8, apply);
        add(activity, panel, prefs, "M\u00e9p d\u01b0\u1edbi c\u1ee5m: c\u00e1ch \u0111\u00e1y", "quickItemsBottom", 0, 500, 208, apply);
        section(activity, panel, "N\u00fat Auto nhanh: b\u1eadt/t\u1eaft Auto");
        add(activity, panel, prefs, "T\u00e2m n\u00fat: c\u00e1ch ph\u1ea3i", "quickAutoRight", 25, 700, 60, apply);
        add(activity, panel, prefs, "T\u00e2m n\u00fat: c\u00e1ch \u0111\u00e1y", "quickAutoBottom", 25, 500, 180, apply);
        section(activity, panel, "Khung chat");
        add(activity, panel, prefs, "T\u00e2m ngang m\u00e0n h\u00ecnh (%)", "chatCenterX", 0, 100, 50, apply);
        add(activity, panel, prefs, "M\u00e9p d\u01b0\u1edbi: c\u00e1ch \u0111\u00e1y", "chatBottom", 0, 500, 6, apply);
        section(activity, panel, "Khung nhi\u1ec7m v\u1ee5");
        add(activity, panel, prefs, "M\u00e9p tr\u00e1i: c\u00e1ch tr\u00e1i", "questLeft", 0, 1200, 0, apply);
        add(activity, panel, prefs, "M\u00e9p tr\u00ean: c\u00e1ch tr\u00ean", "questTop", 0, 600, 46, apply);
        ScrollView scroll = new ScrollView(activity); scroll.addView(panel);
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 lets the scroll area take whatever height the action row
        // leaves, so the buttons stay visible below a long list.
        content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout actions = new LinearLayout(activity); actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(pad/2, 0, pad/2, pad/2);
        content.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button mDefault = action(activity, actions, "M\u1eb7c \u0111\u1ecbnh");
        Button dCancel = action(activity, actions, "H\u1ee7y b\u1ecf");
        Button dApply = action(activity, actions, "\u00c1p d\u1ee5ng");
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setView(content, 0, 0, 0, 0);
        // Clears the layout keys, applies them, then rebuilds the dialog so the controls show the
        // defaults. The first snapshot is passed on, so Cancel in the new dialog still returns to
        // the state before the first opening. Dismiss does not fire the cancel listener.
        mDefault.setOnClickListener(v -> {
            restore(prefs, Collections.emptyMap());
            apply.run();
            dialog.dismiss();
            show(activity, apply, saved);
        });
        dCancel.setOnClickListener(v -> { restore(prefs, saved); apply.run(); dialog.dismiss(); });
        // Values were already saved as they changed, so applying only closes the dialog.
        dApply.setOnClickListener(v -> dialog.dismiss());
        // Back-key cancellation rolls back exactly like the cancel button.
        dialog.setOnCancelListener(v -> { restore(prefs, saved); apply.run(); });
        // Without this, a stray tap outside the panel would cancel and undo every edit.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The window is sized after show so it has been created and these settings take effect.
        Window window = dialog.getWindow();
        if (window != null) {
            View root = activity.getWindow().getDecorView();
            float density = activity.getResources().getDisplayMetrics().density;
            int screenW = root.getWidth();
            int screenH = root.getHeight();
            // The decor view can report zero size before its first layout, so the display metrics
            // are used instead.
            if (screenW <= 0) {
                screenW = activity.getResources().getDisplayMetrics().widthPixels;
            }
            if (screenH <= 0) {
                screenH = activity.getResources().getDisplayMetrics().heightPixels;
            }
            int panelW = (int) (320 * density);
            // Width is 320dp capped at 36% of the screen; at density 3 on a 2400 px screen, 960 is
            // capped to 864.
            panelW = Math.min(panelW, (int) (screenW * 0.36f));
            GradientDrawable tintedBackdrop = new GradientDrawable();
            tintedBackdrop.setColor(0xFF1B2420);
            tintedBackdrop.setCornerRadius(10 * density);
            // 165 is also the alpha that onStopTrackingTouch restores after a drag.
            tintedBackdrop.setAlpha(165);
            window.setBackgroundDrawable(tintedBackdrop);
            // The backdrop is kept on the panel so sliders can fade it while dragging.
            panel.setTag(tintedBackdrop); window.setGravity(Gravity.CENTER);
            window.setLayout(panelW, (int) (screenH * 0.88f));
            // Dimming is turned off so the HUD behind the panel stays fully visible while it is
            // being adjusted.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams wa = window.getAttributes();
            wa.dimAmount = 0f;
            window.setAttributes(wa);
        }
    }
    private static Button action(Activity activity, LinearLayout parent, String text) {
        Button button = new Button(activity); button.setText(text); button.setAllCaps(false); button.setTextSize(12);
        button.setSingleLine(true); button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(0, 0, 0, 0);
        // Equal weights, zero minimum width and zero padding let the three buttons share a narrow
        // panel evenly at 48dp height.
        parent.addView(button, new LinearLayout.LayoutParams(0, (int) (48 * activity.getResources().getDisplayMetrics().density), 1));
        return button;
    }
    private static void setBackdropAlpha(LinearLayout panel, int alpha) {
        Object tag = panel.getTag();
        // When the tag holds no Drawable, which happens when the window was null, the fade does
        // nothing.
        if (tag instanceof Drawable) { ((Drawable) tag).setAlpha(alpha); }
    }
    private static void section(Activity activity, LinearLayout panel, String title) {
        TextView header = new TextView(activity); header.setText(title); header.setTextSize(17); header.setTypeface(null, Typeface.BOLD);
        // These paddings are raw pixels, not dp.
        header.setPadding(0, 24, 0, 8); panel.addView(header);
    }
    private static void add(Activity activity, LinearLayout body, SharedPreferences prefs, String title, String key, int min, int max, int def, Runnable apply) {
        TextView label = new TextView(activity); int v = prefs.getInt(key, def); label.setText(title + ": " + v);
        label.setTextSize(15); label.setPadding(0, 12, 0, 0); body.addView(label);
        // Sliders start disabled unless the lock flag is stored as false, since the lock defaults
        // to on.
        SeekBar seek = new SeekBar(activity); seek.setEnabled(!prefs.getBoolean("layoutLocked", true));
        // The bar runs from 0 to max - min, so progress is the offset of the value above min.
        seek.setMax(max - min); seek.setProgress(v - min); seek.setMinimumHeight((int) (48 * activity.getResources().getDisplayMetrics().density)); body.addView(seek);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean user) {
                // Only user drags write values; programmatic progress changes are ignored.
                if (!user) return;
                // The stored value is min plus progress; for deadzone (5..20), progress 4 stores
                // 9.
                prefs.edit().putInt(key, min + progress).apply();
                label.setText(title + ": " + (min + progress)); apply.run();
            }
            @Override public void onStartTrackingTouch(SeekBar s) {
                // body is the panel holding the backdrop tag; it fades to 95 during a drag so the
                // controls behind show through.
                setBackdropAlpha(body, 95);
            }
            @Override public void onStopTrackingTouch(SeekBar s) {
                setBackdropAlpha(body, 165);
            }
        });
    }
}
