/*
 * Base for progression windows: at construction it loads skill, companion, NPC and experience
 * tables from assets into maps and arrays, and it then renders against the latest service state
 * passed to update(). While the window stays open, a 66 ms main-thread loop calls animate() and
 * then invalidate(). dismiss stops that loop, closes any popup and frees the cached portrait. When
 * a skill id is set, the panel is pushed to the left edge and a scrollable description column is
 * drawn to its right; touches on that column scroll the text, toggle the missile text, close it,
 * or send an upgrade request. actor() draws an animated portrait that it fetches from the native
 * service as a pixel array.
 */
package net.evnelix.mobile;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

abstract class PcProgression extends PcServiceWindow {
    PcServices.State state = new PcServices.State();
    /**
     * Rows from skills.tsv keyed by their first column; only rows with at least 10 columns are
     * kept, and columns 7 and 8 are read as icon and name.
     */
    final Map<Integer, String[]> skills = new HashMap<>();
    final Map<Integer, String[]> horses = new HashMap<>();
    final Map<Integer, String> npcNames = new HashMap<>();
    final Map<Integer, PcSkillDetails> details = new HashMap<>();
    /**
     * Filled from "X" rows of companion-data.tsv; an id outside 0..99 makes the constructor throw,
     * as does an id outside 0..4 for seriesIcons.
     */
    final int[] experience = new int[100];
    final int[] seriesIcons = new int[5];
    final ArrayList<Integer> effect = new ArrayList<>();
    final Handler clock = new Handler(Looper.getMainLooper());
    final long epoch = SystemClock.elapsedRealtime();
    /**
     * Reposts itself only while opened() is true, so the loop also ends on its own once the window
     * closes.
     */
    private final Runnable frame = new Runnable() {
        @Override public void run() {
            if (opened()) {
                animate();
                invalidate();
                clock.postDelayed(this, 66);
            }
        }
    };
    Bitmap portrait;
    /**
     * portraitFrame -1 never equals a real tick, because elapsed time is never negative, so the
     * next actor() call always fetches a new image.
     */
    int portraitKey = Integer.MIN_VALUE, portraitFrame = -1;
    /**
     * Width in panel units of the description column drawn to the right of the panel.
     */
    private static final int DESCRIPTION_WIDTH = 280;
    private float skillReferenceWidth;
    private float skillReferenceHeight;
    private final RectF descriptionClose = new RectF();
    private final RectF descriptionToggle = new RectF();
    private final RectF descriptionAdd = new RectF();
    /**
     * Zero means no description is shown; the layout overrides and the overlay then fall back to
     * the plain panel.
     */
    private int descriptionId;
    private boolean descriptionUpgrade, descriptionDrag, descriptionMissiles;
    /**
     * descriptionMax is recomputed on every draw; descriptionY holds the last touch y, so each
     * move scrolls by the difference.
     */
    private float descriptionScroll, descriptionMax, descriptionY, descriptionTextScale = 1;
    AlertDialog popup;

    /**
     * Each companion-data row is tag, id, value; rows with fewer than 3 fields and unknown tags
     * are skipped. Values for S and A are parsed as long and cast, so values up to 32 bits above
     * Integer.MAX_VALUE wrap into int; "H" keeps the whole row.
     */
    PcProgression(PreviewActivity activity, String name) throws IOException {
        super(activity, name);
        PcSkillDetails.loadExperience(activity);
        PcUi.Control sheet = read("UiSkillsSheet").get("Main");
        skillReferenceWidth = sheet.w;
        skillReferenceHeight = sheet.h;
        try (BufferedReader text = reader("skills.tsv")) {
            for (String line; (line = text.readLine()) != null;) {
                String[] item = line.split("\t", -1);
                if (item.length >= 10) skills.put(num(item[0]), item);
            }
        }
        try (BufferedReader text = reader("companion-data.tsv")) {
            for (String line; (line = text.readLine()) != null;) {
                String[] fields = line.split("\t", -1);
                if (fields.length < 3) continue;
                int id = num(fields[1]);
                switch (fields[0]) {
                    case "S": seriesIcons[id] = (int) Long.parseLong(fields[2]); break;
                    case "A": effect.add((int) Long.parseLong(fields[2])); break;
                    case "N": npcNames.put(id, fields[2]); break;
                    case "H": horses.put(id, fields); break;
                    case "X": experience[id] = num(fields[2]); break;
                    default: break;
                }
            }
        }
    }
    /**
     * Opens an asset as UTF-8 text; the caller owns the reader and must close it, as every caller
     * here does with try-with-resources.
     */
    BufferedReader reader(String file) throws IOException {
        return new BufferedReader(new InputStreamReader(activity.getAssets().open(file), StandardCharsets.UTF_8));
    }

    @Override void show() { super.show(); clock.post(frame); }
    /**
     * portraitFrame is reset after the bitmap is recycled so that a reopened window fetches a
     * fresh portrait and does not draw a recycled one.
     */
    @Override void dismiss() {
        descriptionId = 0;
        clock.removeCallbacks(frame);
        if (popup != null) { popup.dismiss(); popup = null; }
        super.dismiss();
        if (portrait != null) { portrait.recycle(); portrait = null; }
        portraitFrame = -1;
    }
    void update(PcServices.State value) {
        // The check runs before state is replaced, so a world change is detected against the old
        // world; going offline also closes the window.
        if (opened() && (!value.online || value.world != state.world)) dismiss();
        state = value; invalidate();
    }
    int task(int id) { return state.tasks.getOrDefault(id, 0); }
    /**
     * Unknown skills get a fresh three-zero array; index 0 is compared with detail.maximum in
     * drawOverlay.
     */
    int[] skill(int id) { return state.skills.getOrDefault(id, new int[3]); }
    String skillName(int id) { String[] value = skills.get(id); return value == null ? "Kỹ năng " + id : value[8]; }
    int skillIcon(int id) { String[] value = skills.get(id); return value == null ? 0 : (int) Long.parseLong(value[7]); }
    /**
     * Caches per id, including null when the file is missing or unreadable; containsKey tells a
     * cached null apart from an unloaded id, so a failed read is not retried.
     */
    PcSkillDetails detail(int id) {
        if (!details.containsKey(id))
            try (Reader text = reader("skill-details/" + id + ".tsv")) {
                details.put(id, new PcSkillDetails(text, id));
            } catch (IOException ignored) { details.put(id, null); }
        return details.get(id);
    }
    void clearSkillDescription() { descriptionId = 0; }
    /**
     * Text scales so that the sheet plus the column fits the screen, e.g. a 400x300 sheet on a
     * 1360x620 screen gives min(1360/680, 620/310) = 2.
     */
    @Override void viewport(float screenWidth, float screenHeight) {
        descriptionTextScale = Math.min(
                screenWidth / (skillReferenceWidth + DESCRIPTION_WIDTH),
                screenHeight / (skillReferenceHeight + 10));
    }
    void skillDialog(int id, boolean upgrade) {
        descriptionId = id;
        descriptionUpgrade = upgrade;
        descriptionScroll = 0;
        invalidate();
    }
    /**
     * With a description open, the panel must fit together with the 280-unit column across the
     * width and 8 units of margin above and below.
     */
    @Override float panelScale(int screenWidth, int screenHeight) {
        return descriptionId == 0 ? super.panelScale(screenWidth, screenHeight)
                : Math.min(screenWidth / (width + DESCRIPTION_WIDTH), (screenHeight - 16) / height);
    }
    @Override float panelLeft(int screenWidth, float scale) {
        return descriptionId == 0 ? super.panelLeft(screenWidth, scale) : 0;
    }
    /**
     * Draws in panel units starting at x = width, which is the space panelScale reserved.
     */
    @Override void drawOverlay(Canvas canvas) {
        if (descriptionId == 0) return;
        float column = width;
        int[] current = skill(descriptionId);
        PcSkillDetails detail = detail(descriptionId);
        paint.setColor(0xd51a2c20);
        canvas.drawRoundRect(column, 0, column + DESCRIPTION_WIDTH, height, 5, 5, paint);
        Bitmap bitmap = sprites.bitmap(skillIcon(descriptionId));
        if (bitmap != null) {
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(bitmap, null, new RectF(column + 5, 8, column + 35, 38), paint);
        }
        descriptionToggle.set(column + 5, 44, column + 35, 74);
        descriptionClose.set(column + 5, height - 36, column + 35, height - 6);
        descriptionButton(canvas, descriptionToggle, descriptionMissiles ? "M✓" : "M", true);
        descriptionButton(canvas, descriptionClose, "×", true);
        // Cleared on every draw so that a hidden add button cannot still be hit by a touch.
        descriptionAdd.setEmpty();
        // Shown only in upgrade mode, when details exist and the level is below the maximum; it is
        // greyed out while a request is pending.
        if (descriptionUpgrade && detail != null && current[0] < detail.maximum) {
            descriptionAdd.set(column + 5, 80, column + 35, 110);
            descriptionButton(canvas, descriptionAdd, "+", state.specialPending == 0);
        }
        String text = detail == null
                ? skillName(descriptionId)
                : detail.text(skillName(descriptionId), current[0], current[1], current[2], false,
                descriptionMissiles);
        // Runs of blank or whitespace-only lines collapse to a single newline before the text is
        // styled.
        text = PcSkills.resolveSkillText(text).replaceAll("[\\t ]*\\r?\\n(?:[\\t ]*\\r?\\n)+", "\n").trim();
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(11 * descriptionTextScale);
        textPaint.setColor(Color.WHITE);
        textPaint.setShadowLayer(1.2f * descriptionTextScale, descriptionTextScale,
                descriptionTextScale, Color.BLACK);
        CharSequence formattedText = PcSkillDescriptionStyle.format(text);
        // Text width is 232, filling x 40..272 of the column and leaving 272..275 for the scroll
        // bar.
        StaticLayout layout = StaticLayout.Builder.obtain(formattedText, 0, formattedText.length(), textPaint, 232)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false)
                .setLineSpacing(descriptionTextScale, 1).build();
        // Scroll is clamped on every draw because the text height can shrink, for example after
        // the missile toggle.
        descriptionMax = Math.max(0, layout.getHeight() - (height - 16));
        descriptionScroll = Math.max(0, Math.min(descriptionScroll, descriptionMax));
        canvas.save();
        canvas.clipRect(column + 40, 8, column + 232 + 40, height - 8);
        canvas.translate(column + 40, 8 - descriptionScroll);
        layout.draw(canvas);
        canvas.restore();
        if (descriptionMax > 0) {
            // Thumb length is visible² / total with a minimum of 20; with a visible height of 300
            // and text 600 tall, bar = 150, and at full scroll y = 8 + 150 = 158.
            float bar = Math.max(20, (height - 16.0f) * (height - 16.0f) / layout.getHeight());
            float y = 8 + (height - 16.0f - bar) * descriptionScroll / descriptionMax;
            paint.setColor(0xff9b8a5b);
            canvas.drawRect(column + 232 + 40, y, column + DESCRIPTION_WIDTH - 5, y + bar, paint);
        }
    }
    private void descriptionButton(Canvas canvas, RectF rect, String value, boolean active) {
        paint.setColor(active ? 0xff695531 : 0xff353535);
        canvas.drawRoundRect(rect, 3, 3, paint);
        paint.setTextSize(13);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setColor(active ? 0xffffe798 : Color.GRAY);
        // Centres the label vertically by offsetting the baseline by half of ascent plus descent.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        canvas.drawText(value, rect.centerX() - paint.measureText(value) / 2,
                rect.centerY() - (metrics.ascent + metrics.descent) / 2, paint);
    }
    /**
     * A gesture is claimed only if its down event lands inside the column; moves scroll only right
     * of the 40-unit button strip, and the lift point acts as a click on whichever button it falls
     * in.
     */
    @Override boolean overlayTouch(MotionEvent event, float x, float y) {
        if (descriptionId == 0) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            descriptionDrag = x >= width && x <= width + DESCRIPTION_WIDTH;
            descriptionY = y;
        }
        if (!descriptionDrag) return false;
        if (action == MotionEvent.ACTION_MOVE) {
            if (x >= width + 40)
                descriptionScroll = Math.max(0, Math.min(descriptionMax, descriptionScroll + descriptionY - y));
            descriptionY = y;
            invalidate();
        }
        if (action == MotionEvent.ACTION_UP) {
            descriptionDrag = false;
            if (descriptionClose.contains(x, y)) descriptionId = 0;
            else if (descriptionToggle.contains(x, y)) {
                descriptionMissiles = !descriptionMissiles; descriptionScroll = 0;
            } else if (descriptionAdd.contains(x, y) && state.specialPending == 0)
                send(9, 21, descriptionId);
            invalidate();
        } else if (action == MotionEvent.ACTION_CANCEL) descriptionDrag = false;
        return true;
    }

    /**
     * Does nothing unless ready(); on success specialPending holds the serial, which disables the
     * add button until the state sets it back to 0.
     */
    void send(int serial, int kind, int a) {
        if (!ready()) return;
        boolean ok = PreviewActivity.serviceAction(serial, state.world, kind, a);
        sent(ok);
        if (ok) state.specialPending = serial;
    }
    /**
     * Reads an "x,y" property of a control; it returns the defaults when the control is missing or
     * the value does not split into exactly two parts.
     */
    int[] pair(String name, String key, int x, int y) {
        PcUi.Control control = controls.get(name);
        if (control == null) return new int[]{x, y};
        String[] value = control.value(key, x + "," + y).split(",");
        return value.length == 2 ? new int[]{num(value[0]), num(value[1])} : new int[]{x, y};
    }
    RectF box(PcUi.Control control) { return new RectF(control.x, control.y, control.x + control.w, control.y + control.h); }
    /**
     * The track is clipped to ratio clamped to 0..1, so the image is revealed from the left in
     * proportion; the caption is a text copy placed relative to the track and sized to it.
     */
    void progress(Canvas canvas, String name, float ratio, String text) {
        PcUi.Control track = controls.get(name), image = controls.get(name + "_Image"),
                value = controls.get(name + "_Text");
        if (track == null) return;
        canvas.save();
        canvas.clipRect(track.x, track.y, track.x + track.w * Math.max(0, Math.min(1, ratio)),
                track.y + track.h);
        if (image != null) ui.image(canvas, image, track.x, track.y);
        canvas.restore();
        if (value != null) {
            PcUi.Control caption = new PcUi.Control(value.name, value.properties);
            caption.kind = PcUi.Kind.TEXT;
            caption.x = track.x + value.x;
            caption.y = track.y + value.y;
            caption.w = track.w;
            caption.h = track.h;
            ui.text(canvas, caption, text);
        }
    }
    void actor(Canvas canvas, int stand, int second, int part, float x, float y, RectF area) {
        // Milliseconds since the window was created, wrapped to int; tick counts 66 ms steps to
        // match the redraw loop.
        int time = (int) ((SystemClock.elapsedRealtime() - epoch) % 2147483647);
        int tick = time / 66;
        // stand and second are combined into one key so that a change in either refetches the
        // image.
        int key = stand * 10007 + second;
        if (portraitFrame != tick || portraitKey != key) {
            portraitFrame = tick;
            portraitKey = key;
            int[] pixels = PreviewActivity.serviceActorPixels(new File(activity.getExternalFilesDir(null),
                    "pc-data").getAbsolutePath(), stand, second, time, part);
            if (pixels == null && portrait != null) { portrait.recycle(); portrait = null; }
            // The array is width, height, then width*height ARGB pixels; a null result drops the
            // image, while a malformed one keeps the previous image.
            if (pixels != null && pixels.length >= 2 && pixels.length == pixels[0] * pixels[1] + 2) {
                if (portrait != null) portrait.recycle();
                portrait = Bitmap.createBitmap(pixels, 2, pixels[0], pixels[0], pixels[1],
                        Bitmap.Config.ARGB_8888);
            }
        }
        if (portrait != null) {
            paint.setColor(Color.WHITE);
            // Without an area the image is drawn at a fixed offset; with one it is scaled to fit
            // and centred, e.g. a 200x200 image in a 100x200 area gives ratio 0.5, drawn as
            // 100x100.
            if (area == null) canvas.drawBitmap(portrait, x - 150, y - 180, paint);
            else {
                float ratio = Math.min(area.width() / portrait.getWidth(),
                        area.height() / portrait.getHeight());
                float actorWidth = portrait.getWidth() * ratio;
                float actorHeight = portrait.getHeight() * ratio;
                canvas.drawBitmap(portrait, null, new RectF(area.centerX() - actorWidth / 2,
                        area.centerY() - actorHeight / 2, area.centerX() + actorWidth / 2,
                        area.centerY() + actorHeight / 2), paint);
            }
        }
    }
    /**
     * Called on each 66 ms frame before invalidate; the default does nothing.
     */
    void animate() {}
}
