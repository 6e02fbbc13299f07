/*
 * Shows an options panel in a full-screen transparent dialog, drawn and hit-tested by hand from a
 * control layout read from the UiOptions.ini asset. The constructor loads the saved visibility
 * flags, brightness, music and sound levels and the mini-skill toggle from private preferences,
 * binds the layout's controls, then calls apply. apply pushes the values to the activity and
 * writes them back. The inner Panel view maps touches from screen pixels into layout units, drags
 * the three sliders and toggles check buttons. Each change goes through apply, so check marks,
 * window brightness, audio and stored preferences stay in step.
 */
package net.evnelix.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class PcOptions {
    private final PreviewActivity activity;
    private final PcUiRenderer ui;
    private final Map<String, PcUi.Control> controls;
    private final SharedPreferences prefs;
    private Dialog dialog;
    /**
     * flags holds two bits: 1 backs CheckHideNpc, 2 backs CheckHidePlayer, and CheckHideAll shows
     * as checked only when both are set (3); brightness, music and sound are percentages that
     * slide keeps within 0 to 100.
     */
    private int flags, brightness, music, sound;
    private boolean hideMiniSkill;

    /**
     * Throws IOException when the asset cannot be read or lacks any of the five controls read by
     * name, so no half-built options object escapes.
     */
    PcOptions(PreviewActivity activity) throws IOException {
        this.activity = activity;
        ui = new PcUiRenderer(activity.pcSprites());
        prefs = activity.getSharedPreferences("pc-options", Context.MODE_PRIVATE);
        hideMiniSkill = prefs.getBoolean("hideMiniSkill", false);
        // Masking with 3 drops any stored bits beyond the two visibility flags, so a stored 7
        // loads as 3.
        flags = prefs.getInt("visibility", 0) & 3;
        // First-run defaults are brightness 50, music 100 and sound 100.
        brightness = prefs.getInt("brightness", 50);
        music = prefs.getInt("music", 100);
        sound = prefs.getInt("sound", 100);
        try (Reader reader = new InputStreamReader(activity.getAssets().open("UiOptions.ini"), StandardCharsets.UTF_8)) {
            controls = PcUi.read(reader, "");
        }
        // Main, CloseBtn and the three slider tracks are later read without null checks
        // (onSizeChanged, slide), so their absence is turned into a load error here.
        if (!controls.containsKey("Main") || !controls.containsKey("CloseBtn")
                || !controls.containsKey("Brightness") || !controls.containsKey("Music")
                || !controls.containsKey("Sound")) throw new IOException("PC option controls missing");
        // Main is bound with no parent, so onDraw's loop skips it and draws it once as the
        // backdrop; the other controls name it as their parent.
        PcUi.bind(controls, "Main", PcUi.Kind.IMAGE, null);
        for (String key : controls.keySet()) {
            if (key.equals("Main")) continue;
            // Every Check* control and CloseBtn becomes a button, but only CloseBtn and the four
            // check buttons that onTouchEvent acts on are enabled.
            if (key.startsWith("Check") || key.equals("CloseBtn")) {
                PcUi.bind(controls, key, PcUi.Kind.BUTTON, "Main");
                controls.get(key).enabled = key.equals("CloseBtn") || key.equals("CheckHideNpc")
                        || key.equals("CheckHidePlayer") || key.equals("CheckHideAll")
                        || key.equals("CheckHideMiniSkill");
            } else if (key.equals("BoxNewOptions")) {
                PcUi.bind(controls, key, PcUi.Kind.IMAGE, "Main");
            } else if (key.equals("TextBoxNewOptions")) {
                PcUi.bind(controls, key, PcUi.Kind.TEXT, "Main");
            }
        }
        // Applying at construction restores saved brightness and volumes before the panel is ever
        // shown.
        apply();
    }

    /**
     * The one sync point: sends flags to PreviewActivity.visualOptions, refreshes check marks from
     * flags and hideMiniSkill, sets window brightness and audio volumes, then queues all five
     * values to preferences; slide calls it on every move event.
     */
    private void apply() {
        PreviewActivity.visualOptions(flags);
        if (controls.containsKey("CheckHideMiniSkill"))
            controls.get("CheckHideMiniSkill").checked = hideMiniSkill;
        for (String name : new String[]{"CheckHideNpc", "CheckHidePlayer", "CheckHideAll"}) {
            PcUi.Control control = controls.get(name);
            // Example: flags 2 checks only CheckHidePlayer; flags 3 checks all three.
            if (control != null) control.checked = name.equals("CheckHideNpc")
                    ? (flags & 1) != 0 : name.equals("CheckHidePlayer")
                    ? (flags & 2) != 0 : flags == 3;
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // A slider at 0 sends 0.01 rather than 0; 50 sends 0.5.
        params.screenBrightness = Math.max(0.01f, brightness / 100f);
        activity.getWindow().setAttributes(params);
        activity.applyAudioVolumes(music, sound);
        prefs.edit().putInt("visibility", flags).putInt("brightness", brightness)
                .putInt("music", music).putInt("sound", sound)
                .putBoolean("hideMiniSkill", hideMiniSkill).apply();
    }

    void show() {
        // Closing first keeps at most one dialog open; each call builds a fresh Panel, whose scale
        // and offsets come from onSizeChanged.
        close();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new Panel());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Does nothing when no dialog is open, so show can call it unconditionally.
     */
    void close() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Draws in layout units under one translate-and-scale transform; pressed holds the button
     * touched on ACTION_DOWN until release, and sliding names the slider being dragged, or null.
     */
    private final class Panel extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float scale, left, top;
        private PcUi.Control pressed;
        private String sliding;

        Panel() {
            super(activity);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            PcUi.Control main = controls.get("Main");
            // Fits Main with 16 layout units of horizontal slack and 24 pixels of vertical slack,
            // centred: a 1080x720 view and a 400x300 Main give scale min(1080/416, 696/300) =
            // 2.32, left 76, top 12; the 0.1 floor keeps scale positive in tiny views.
            scale = Math.max(.1f, Math.min(w / (main.w + 16f), (h - 24f) / main.h));
            left = (w - main.w * scale) / 2f;
            top = (h - main.h * scale) / 2f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            ui.image(canvas, controls.get("Main"), 0, 0);
            for (PcUi.Control control : controls.values()) {
                // Controls without a parent, Main among them, are not drawn by this loop.
                if (control.parent == null) continue;
                if (control.kind == PcUi.Kind.BUTTON) {
                    ui.button(canvas, control);
                    // Buttons without a handled action are drawn dimmed.
                    if (!control.enabled) {
                        paint.setColor(0x88000000);
                        canvas.drawRect(control.x, control.y, control.x + control.w,
                                control.y + control.h, paint);
                    }
                } else if (control.kind == PcUi.Kind.IMAGE) {
                    ui.image(canvas, control, control.x, control.y);
                } else if (control.kind == PcUi.Kind.TEXT) {
                    ui.text(canvas, control, null);
                }
            }
            // Sliders are painted last, over the bound controls.
            slider(canvas, "Brightness", brightness);
            slider(canvas, "Music", music);
            slider(canvas, "Sound", sound);
            canvas.restore();
        }

        /**
         * Draws a 4-unit-high bar at track.y+5, fills its first value percent, and moves the
         * knob's left edge from track.x to track.x+track.w-knob.w; a 200-wide track, 10-wide knob
         * and value 50 fill to track.x+100 and put the knob at track.x+95.
         */
        private void slider(Canvas canvas, String name, int value) {
            PcUi.Control track = controls.get(name), knob = controls.get(name + "_Btn");
            if (track == null) return;
            paint.setColor(0xff292f2d);
            canvas.drawRect(track.x, track.y + 5, track.x + track.w, track.y + 9, paint);
            paint.setColor(0xffd1b15d);
            canvas.drawRect(track.x, track.y + 5, track.x + track.w * value / 100f,
                    track.y + 9, paint);
            if (knob != null) {
                ui.image(canvas, knob, track.x + (track.w - knob.w) * value / 100f, track.y);
            }
        }

        /**
         * Widens each track's hit area by 4 units sideways and 7 vertically; the first match in
         * Brightness, Music, Sound order wins.
         */
        private String sliderAt(float x, float y) {
            for (String name : new String[]{"Brightness", "Music", "Sound"}) {
                PcUi.Control control = controls.get(name);
                if (control != null && x >= control.x - 4 && x < control.x + control.w + 4
                        && y >= control.y - 7 && y < control.y + control.h + 7) return name;
            }
            return null;
        }

        private void slide(String name, float x) {
            PcUi.Control control = controls.get(name);
            // Maps x linearly along the track and clamps, so a drag past either end pins the value
            // at 0 or 100; with track.x 50 and w 200, x 150 gives 50.
            int value = Math.max(0, Math.min(100, Math.round((x - control.x) * 100f / control.w)));
            if (name.equals("Brightness")) brightness = value;
            else if (name.equals("Music")) music = value;
            else sound = value;
            apply();
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Undoes the translate and scale from onDraw so hit tests use layout units.
            float x = (event.getX() - left) / scale, y = (event.getY() - top) / scale;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                sliding = sliderAt(x, y);
                // A down on a slider jumps it to the touch point; otherwise the first button
                // containing the point is marked pressed, disabled ones included.
                if (sliding != null) slide(sliding, x);
                else for (PcUi.Control control : controls.values()) {
                    if (control.kind == PcUi.Kind.BUTTON && control.contains(x, y)) {
                        pressed = control;
                        control.pressed = true;
                        break;
                    }
                }
                invalidate();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                if (sliding != null) slide(sliding, x);
                return true;
            }
            // Other actions, such as extra pointers, are consumed without effect.
            if (event.getActionMasked() != MotionEvent.ACTION_UP
                    && event.getActionMasked() != MotionEvent.ACTION_CANCEL) return true;
            PcUi.Control released = pressed;
            // Activation needs ACTION_UP inside the same button the press began on, so moving off
            // the button or a cancel drops it.
            boolean activate = event.getActionMasked() == MotionEvent.ACTION_UP && released != null
                    && released.contains(x, y);
            if (pressed != null) pressed.pressed = false;
            pressed = null;
            sliding = null;
            if (activate) {
                // Closing returns straight to the system menu without apply, since no value
                // changed.
                if (released.name.equals("CloseBtn")) {
                    close();
                    activity.showSystemMenu();
                    return true;
                }
                if (released.name.equals("CheckHideMiniSkill")) hideMiniSkill = !hideMiniSkill;
                else if (released.name.equals("CheckHideNpc")) flags ^= 1;
                else if (released.name.equals("CheckHidePlayer")) flags ^= 2;
                else if (released.name.equals("CheckHideAll")) flags = flags == 3 ? 0 : 3;
                apply();
            }
            invalidate();
            return true;
        }
    }
}
