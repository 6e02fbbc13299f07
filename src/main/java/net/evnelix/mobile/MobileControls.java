/*
 * Draws and drives on-screen touch controls over the game view: a joystick, a wheel of five skill
 * buttons (one main button plus four slots), and three utility buttons whose offsets and icons
 * come from an ini asset. The owning view calls draw to lay out and paint them, routes
 * MotionEvents through touch, and feeds each hud array to update. Hit testing and touch reuse the
 * canvas size and joystick centre recorded by the last draw, so draw must run before touches are
 * meaningful. update refreshes the eligible skills, readiness and saved slot choices, keeps
 * resending a held stick, and confirms a pending skill switch. Slot choices persist in a private
 * SharedPreferences file, while positions and sizes come from MobileUiPreferences.
 */
package net.evnelix.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.evnelix.mobile.preview.R;

/** On-screen joystick plus configurable skill wheel. */
final class MobileControls {
  /**
   * Indices returned by hit for utility buttons start here, after skill buttons 0..4, so
   * UTILITY[i] is reported as UTILITY_BASE + i.
   */
  private static final int UTILITY_BASE = 5;
  private static final int SLOT_COUNT = 4;
  /**
   * Keys looked up in the parsed ini controls; their order is the utility index used by
   * utilityActive and activateUtility (0 horse, 1 auto, 2 run).
   */
  private static final String[] UTILITY = {"Horse", "Auto", "Run"};
  private final PreviewActivity activity;
  private final PcSprites sprites;
  private final Runnable redraw;
  private final Runnable cancelMiniMapNavigation;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Skill id to sprite index, taken from the eighth column of skills.tsv.
   */
  private final Map<Integer, Integer> icons = new HashMap<>();
  /**
   * Currently eligible skill ids mapped to their flag word, rebuilt on every update; insertion
   * order follows the snapshot and drives the default slot fill and the skillId fallback.
   */
  private final Map<Integer, Integer> options = new LinkedHashMap<>();
  private final Map<Integer, String> names = new HashMap<>();
  private final Map<String, PcUi.Control> utility = new LinkedHashMap<>();
  /**
   * Mirrors the saved slot0..slot3 values; entry i belongs to wheel button i + 1.
   */
  private final int[] slots = new int[SLOT_COUNT];
  private final SharedPreferences prefs;
  private int[] hud;
  private int mainSkill;
  /**
   * Skill id requested through selectSkill and still awaited in the hud before the attack fires; 0
   * means nothing is pending.
   */
  private int pending;
  private boolean pendingRight;
  private long pendingUntil;
  /**
   * Joystick centre computed in draw; dx and dy below are the stick offset in unscaled units,
   * clamped to a radius of 45.
   */
  private float jx;
  private float jy;
  private float dx;
  private float dy;
  private float width;
  private float height;
  /**
   * True while the current gesture began on a control; once false, touch declines events until the
   * next ACTION_DOWN.
   */
  private boolean captured;
  private final Runnable hold = this::handleHold;
  /**
   * Pointer ids, -1 when free; button holds the hit index of the pressed button.
   */
  private int stick = -1;
  private boolean longPressed;
  private int buttonPointer = -1;
  private int button = -1;
  private boolean stickMoved;

  private final SkillCooldowns cooldowns = new SkillCooldowns();
  /**
   * Skill id to readiness state from skillUiSnapshot; state 2 draws the "Thiếu lực" overlay and
   * any other nonzero state draws a cross.
   */
  private final Map<Integer, Integer> readiness = new HashMap<>();
  private boolean fighting;
  /**
   * Uptime in milliseconds before which horse taps are ignored and the sweep overlay is drawn.
   */
  private long horseCooldownUntil;

  /**
   * Registers both skill catalogs with PreviewActivity and throws IOException if either load
   * reports failure, then restores saved choices, reads icons and names, parses the utility
   * controls, and requires all three UTILITY keys to be present.
   */
  MobileControls(
      PreviewActivity activity, PcSprites sprites, Runnable redraw, Runnable cancelMiniMapNavigation)
      throws IOException {
    this.activity = activity;
    this.sprites = sprites;
    this.redraw = redraw;
    this.cancelMiniMapNavigation = cancelMiniMapNavigation;
    prefs = activity.getSharedPreferences("mobile-controls", Context.MODE_PRIVATE);
    if (!PreviewActivity.loadSkills(asset("skills.tsv"))
        || !PreviewActivity.loadCastSkills(asset("skill-cast.tsv"))) {
      throw new IOException("Mobile skill catalog");
    }
    mainSkill = prefs.getInt("mainSkill", 0);
    for (int i = 0; i < SLOT_COUNT; i++) slots[i] = prefs.getInt("slot" + i, 0);
    try (BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(activity.getAssets().open("skills.tsv"), StandardCharsets.UTF_8))) {
      String row;
      while ((row = reader.readLine()) != null) {
        // The -1 limit keeps trailing empty fields, so a row with an empty name still has nine
        // parts; shorter rows are skipped, and a non-numeric id or icon column throws
        // NumberFormatException out of the constructor.
        String[] parts = row.split("\t", -1);
        if (parts.length >= 9) {
          int id = Integer.parseInt(parts[0]);
          // Parsed as long and then narrowed, so a value above Integer.MAX_VALUE wraps to a
          // negative int instead of failing.
          icons.put(id, (int) Long.parseLong(parts[7]));
          names.put(id, parts[8]);
        }
      }
    }
    try (Reader reader =
        new InputStreamReader(activity.getAssets().open("UiJoystickButtons.ini"), StandardCharsets.UTF_8)) {
      utility.putAll(PcUi.read(reader, ""));
    }
    SharedPreferences layout = MobileUiPreferences.prefs(activity);
    // Layout defaults are written only when absent, by negating the ini offsets: Horse X of -265
    // becomes utilityRight 265, and utilityBottom is raised to at least 25.
    if (!layout.contains("utilityRight")) {
      layout
          .edit()
          .putInt("utilityRight", -utility.get("Horse").number("X", -265))
          .putInt("utilityBottom", Math.max(25, -utility.get("Horse").number("Y", -20)))
          .apply();
    }
    if (!layout.contains("quickAutoRight")) {
      layout
          .edit()
          .putInt("quickAutoRight", -utility.get("Auto").number("X", -60))
          .putInt("quickAutoBottom", -utility.get("Auto").number("Y", -180))
          .apply();
    }
    for (String key : UTILITY) {
      if (!utility.containsKey(key)) {
        throw new IOException("Joystick utility button: " + key);
      }
      PcUi.bind(utility, key, PcUi.Kind.BUTTON, null);
    }
  }

  boolean fighting() {
    return fighting;
  }

  /**
   * Reads the whole asset into memory in 8 KB chunks; read returns -1 at the end of the stream,
   * which ends the loop.
   */
  private byte[] asset(String name) throws IOException {
    try (InputStream input = activity.getAssets().open(name);
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[8192];
      int n;
      while ((n = input.read(chunk)) >= 0) output.write(chunk, 0, n);
      return output.toByteArray();
    }
  }

  void update(int[] hud) {
    int[] skillUi = PreviewActivity.skillUiSnapshot();
    fighting = skillUi.length > 0 && skillUi[0] != 0;
    readiness.clear();
    // skillUi[0] is the fighting flag, followed by id/state pairs; an odd trailing element is
    // ignored because the loop needs i + 1 in range.
    for (int i = 1; i + 1 < skillUi.length; i += 2) readiness.put(skillUi[i], skillUi[i + 1]);
    cooldowns.update();
    // Preferences are re-read on every update so that choices saved by choose take effect; slots
    // keep their in-memory value when no key is saved.
    mainSkill = prefs.getInt("mainSkill", 0);
    for (int i = 0; i < SLOT_COUNT; i++) slots[i] = prefs.getInt("slot" + i, slots[i]);
    this.hud = hud;
    // Layout assumed here: a 6-int header, then 6-int records whose field 0 is the id, field 1
    // marks eligibility when positive, and field 5 holds the flags; a length of 18 yields records
    // at 6 and 12.
    int[] raw = PreviewActivity.skillsSnapshot();
    options.clear();
    if (raw != null && raw.length >= 6) {
      for (int i = 6; i + 5 < raw.length; i += 6) {
        if (raw[i + 1] > 0) {
          options.put(raw[i], raw[i + 5]);
        }
      }
    }
    // Only when header word 4 is nonzero are saved ids that dropped out of options cleared, both
    // in memory and in preferences, and all removals share one editor.
    if (raw != null && raw.length >= 6 && raw[4] != 0) {
      android.content.SharedPreferences.Editor pruned = null;
      if (mainSkill != 0 && !options.containsKey(mainSkill)) {
        mainSkill = 0;
        (pruned = prefs.edit()).remove("mainSkill");
      }
      for (int i = 0; i < SLOT_COUNT; i++) {
        int id = slots[i];
        if (id != 0 && !options.containsKey(id)) {
          slots[i] = 0;
          pruned = pruned == null ? prefs.edit() : pruned;
          pruned.remove("slot" + i);
        }
      }
      if (pruned != null) pruned.apply();
    }
    // Until the wheel is configured, fill the slots with the first eligible skills.
    if (!prefs.contains("slot0") && !prefs.getBoolean("configured", false) && !options.isEmpty()) {
      int slot = 0;
      for (int id : options.keySet()) {
        if (id == hud[11] || id == KHINH_CONG_SKILL || (options.get(id) & 8) == 0) continue;
        slots[slot++] = id;
        if (slot == SLOT_COUNT) break;
      }
      // The slots the fill does not reach are emptied, so no skill stays on two buttons.
      while (slot < SLOT_COUNT) slots[slot++] = 0;
    }
    // Resolved after slots and options are refreshed, so the auto main skill follows the same
    // fallback chain as the main button.
    PreviewActivity.setAutoMainSkill(skillId(0));
    // A zero hud[1] or a non-positive hud[2] is treated as unable to act, so all input is reset
    // and the joystick is zeroed.
    if (hud[1] == 0 || hud[2] <= 0) {
      stop();
      return;
    }
    // Resent on every update, so a held direction keeps being reported even when no MOVE events
    // arrive.
    if (stick >= 0) sendStick();
    if (pending != 0) {
      // The switch succeeds once the requested side's hud slot shows the skill; after the 1800 ms
      // deadline it is dropped with a toast.
      int ready = hud[pendingRight ? 12 : 11];
      if (ready == pending) {
        PreviewActivity.mobileAttack(pendingRight);
        pending = 0;
      } else if (SystemClock.uptimeMillis() > pendingUntil) {
        pending = 0;
        Toast.makeText(activity, R.string.ui_chua_doi_duoc_ky_nang, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Clears every touch state and cancels queued hold and redraw callbacks; longPressed is left as
   * is.
   */
  void stop() {
    stick = -1;
    stickMoved = false;
    button = -1;
    buttonPointer = -1;
    captured = false;
    dx = dy = 0;
    pending = 0;
    handler.removeCallbacks(hold);
    handler.removeCallbacks(redraw);
    PreviewActivity.mobileJoystick(0, 0);
  }

  private int option(String key, int fallback) {
    return MobileUiPreferences.prefs(activity).getInt(key, fallback);
  }

  private float moveSize() {
    return option("moveSize", 100) / 100f;
  }

  private float size() {
    return option("skillSize", 110) / 100f;
  }

  /**
   * The anchor is clamped between 115 and width − 95 scaled units; for a width of 800, size 1.1
   * and skillRight 128, it lands at min(695.5, 672) = 672, so button 1 sits at 672 − 82 × 1.1 =
   * 581.8.
   */
  private float bx(int index) {
    float baseX =
        Math.max(size() * 115f, Math.min(width - size() * 95f, width - option("skillRight", 128)));
    return baseX + SKILL_X[index] * size();
  }

  /**
   * Same clamping vertically, with a 125-unit top margin and a 54-unit bottom margin.
   */
  private float by(int index) {
    float baseY =
        Math.max(size() * 125f, Math.min(height - size() * 54f, height - option("skillBottom", 64)));
    return baseY + SKILL_Y[index] * size();
  }

  private float radius(int index) {
    return (index == 0 ? 39 : 27) * size();
  }

  /**
   * Auto is placed on its own, kept radius + 5 inside the edges; Horse and Run move as a pair
   * anchored on Horse, with Run offset by the ini spread and the bounds narrowed so both stay on
   * screen.
   */
  private float utilityX(PcUi.Control control) {
    if (control == utility.get("Auto")) {
      float r = utilityRadius(control) + 5;
      return Math.max(r, Math.min(width - r, width - option("quickAutoRight", 60)));
    }
    PcUi.Control horse = utility.get("Horse");
    PcUi.Control run = utility.get("Run");
    float xa = horse.number("X", -265);
    float xb = run.number("X", -310);
    // For Horse X −265 and Run X −310 the spread is −45; with radius 18 the margin is 23, so the
    // lower bound becomes 68 and Run is drawn 45 units left of Horse.
    float spread = xb - xa;
    float margin = Math.max(utilityRadius(horse), utilityRadius(run)) + 5;
    float lowerBound = margin - Math.min(0, spread);
    float upperBound = width - margin - Math.max(0, spread);
    float anchor = Math.max(lowerBound, Math.min(upperBound, width - option("utilityRight", 265)));
    return anchor + (control == run ? spread : 0);
  }

  private float utilityY(PcUi.Control control) {
    if (control == utility.get("Auto")) {
      float r = utilityRadius(control) + 5;
      return Math.max(r, Math.min(height - r, height - option("quickAutoBottom", 180)));
    }
    PcUi.Control horse = utility.get("Horse");
    PcUi.Control run = utility.get("Run");
    float ya = horse.number("Y", -20);
    float yb = run.number("Y", -20);
    float spread = yb - ya;
    float margin = Math.max(utilityRadius(horse), utilityRadius(run)) + 5;
    float lowerBound = margin - Math.min(0, spread);
    float upperBound = height - margin - Math.max(0, spread);
    float anchor = Math.max(lowerBound, Math.min(upperBound, height - option("utilityBottom", 25)));
    return anchor + (control == run ? spread : 0);
  }

  private float utilityRadius(PcUi.Control c) {
    // The ini radius is clamped to 12..26, with 18 used when it is missing.
    return Math.max(12, Math.min(26, c.number("Radius", 18)));
  }

  /**
   * Lit state per utility index: hud[18] for horse, autoState for auto, hud[16] for run; all are
   * off before the first update.
   */
  private boolean utilityActive(int index) {
    if (hud == null) return false;
    if (index == 0) return hud[18] != 0;
    if (index == 1) return PreviewActivity.autoState();
    return hud[16] != 0;
  }

  /**
   * Skill buttons are tested before utility buttons with 5 units of slack, so on overlap a skill
   * wins; returns -1 on a miss.
   */
  private int hit(float x, float y) {
    for (int i = 0; i <= 4; i++) {
      if (Math.hypot(x - bx(i), y - by(i)) <= radius(i) + 5f) return i;
    }
    for (int i = 0; i < UTILITY.length; i++) {
      PcUi.Control control = utility.get(UTILITY[i]);
      if (Math.hypot(x - utilityX(control), y - utilityY(control)) <= utilityRadius(control) + 5f) {
        return UTILITY_BASE + i;
      }
    }
    return -1;
  }

  void draw(Canvas canvas, float width, float height) {
    this.width = width;
    this.height = height;
    // The joystick centre is clamped so the 64-unit scaled base stays on screen.
    jx = Math.max(moveSize() * 64f, Math.min(width - moveSize() * 64f, option("moveX", 104)));
    jy =
        Math.max(
            moveSize() * 64f, Math.min(height - moveSize() * 64f, height - option("moveBottom", 157)));
    // All controls share one alpha layer: an opacity of 90 gives 90 × 255 / 100 = 229, and the
    // final restore composites it.
    int opacity = option("opacity", 90) * 255 / 100;
    canvas.saveLayerAlpha(0, 0, width, height, opacity);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0x63302624);  // Joystick background.
    canvas.drawCircle(jx, jy, 58f * moveSize(), paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.3f);
    paint.setColor(0xaaa99a73);
    canvas.drawCircle(jx, jy, 58f * moveSize(), paint);
    canvas.drawCircle(jx, jy, 50f * moveSize(), paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(stick >= 0 ? 0xbbe2d5a9 : 0x88978d79);  // Joystick stick.
    // The knob offset is multiplied by moveSize because dx and dy are stored unscaled.
    canvas.drawCircle(jx + dx * moveSize(), jy + dy * moveSize(), 25f * moveSize(), paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(0xbbeddfb3);
    canvas.drawCircle(jx + dx * moveSize(), jy + dy * moveSize(), 25f * moveSize(), paint);
    paint.setStyle(Paint.Style.FILL);
    for (int i = 0; i <= 4; i++) {
      float x = bx(i);
      float y = by(i);
      float r = radius(i);
      int id = skillId(i);
      paint.setColor(i == button ? 0xd0775d28 : (i == 0 ? 0xd01a3435 : 0xb0182528));
      canvas.drawCircle(x, y, r, paint);
      Bitmap icon = sprites.bitmap(icons.getOrDefault(id, 0));
      if (icon != null) {
        canvas.save();
        Path clip = new Path();
        clip.addCircle(x, y, r - 4f, Path.Direction.CW);
        canvas.clipPath(clip);
        // Icons of skills that are not currently eligible are dimmed.
        paint.setAlpha(options.containsKey(id) ? 225 : 85);
        canvas.drawBitmap(icon, null, new RectF(x - r + 6, y - r + 6, x + r - 6, y + r - 6), paint);
        paint.setAlpha(255);
        canvas.restore();
      } else {
        paint.setColor(i == 0 ? 0xffbceee8 : 0xff9cb8b3);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(i == 0 ? 22f : 28f);
        canvas.drawText("+", x, y + 9, paint);
      }
      int readyState = readiness.getOrDefault(id, 0);
      if (id != 0 && readyState != 0) {
        paint.setColor(readyState == 2 ? 0x99153370 : 0xa0000000);
        canvas.drawCircle(x, y, r - 3f, paint);
        paint.setColor(readyState == 2 ? 0xff9bd9ff : 0xffc0c0c0);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(readyState == 2 ? 10f : 22f);
        canvas.drawText(readyState == 2 ? "Thiếu lực" : "×", x, y + 6f, paint);
      }
      // While cooldowns.draw returns true, a redraw is queued 33 ms ahead; removing the earlier
      // callback first keeps only one queued.
      if (cooldowns.draw(
          canvas, id, new RectF(x - r + 3, y - r + 3, x + r - 3, y + r - 3), true, 1000)) {
        handler.removeCallbacks(redraw);
        handler.postDelayed(redraw, 33);
      }
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(i == button ? 3f : (i == 0 ? 2.5f : 1.5f));
      paint.setColor(i == button ? 0xffffc34d : (i == 0 ? 0xff70d9d3 : 0xcc789a95));
      canvas.drawCircle(x, y, r, paint);
      canvas.drawCircle(x, y, r - (i == 0 ? 5 : 3), paint);
      paint.setStyle(Paint.Style.FILL);
      if (i > 0) {
        paint.setTextSize(9f);
        paint.setColor(0xffeee2ba);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(Integer.toString(i), x, y + r - 4, paint);
      }
    }
    for (int i = 0; i < UTILITY.length; i++) {
      PcUi.Control control = utility.get(UTILITY[i]);
      float x = utilityX(control);
      float y = utilityY(control);
      float r = utilityRadius(control);
      boolean active = utilityActive(i);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(
          button == UTILITY_BASE + i ? 0xd0775d28 : (active ? 0xd0184544 : 0xb0182528));
      canvas.drawCircle(x, y, r, paint);
      control.checked = active;
      control.pressed = button == UTILITY_BASE + i;
      Bitmap icon = sprites.bitmap(control.image());
      if (icon != null) {
        canvas.save();
        Path clip = new Path();
        clip.addCircle(x, y, r - 3f, Path.Direction.CW);
        canvas.clipPath(clip);
        paint.setAlpha(235);
        canvas.drawBitmap(icon, null, new RectF(x - r + 4, y - r + 4, x + r - 4, y + r - 4), paint);
        paint.setAlpha(255);
        canvas.restore();
      } else {
        paint.setColor(0xffd9eee8);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(10f);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Vertically centres the label using the font ascent and descent.
        canvas.drawText(
            control.value("Label", UTILITY[i]), x, y - (metrics.ascent + metrics.descent) / 2f, paint);
      }
      if (i == 0 && drawHorseCooldown(canvas, x, y, r)) {
        handler.removeCallbacks(redraw);
        handler.postDelayed(redraw, 33);
      }
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(button == UTILITY_BASE + i ? 2.5f : 1.5f);
      paint.setColor(button == UTILITY_BASE + i ? 0xffffc34d : (active ? 0xff70d9d3 : 0xcc789a95));
      canvas.drawCircle(x, y, r, paint);
      canvas.drawCircle(x, y, r - 3f, paint);
      paint.setStyle(Paint.Style.FILL);
    }
    canvas.restore();
  }

  /**
   * Returns false once the cooldown has expired; otherwise it draws a dark pie that starts at the
   * top and shrinks clockwise with the remaining time, and asks for a redraw.
   */
  private boolean drawHorseCooldown(Canvas canvas, float x, float y, float r) {
    long remainingMs = horseCooldownUntil - SystemClock.uptimeMillis();
    if (remainingMs <= 0) return false;
    float ratio = Math.min(1f, remainingMs / (float) HORSE_COOLDOWN_MS);
    RectF oval = new RectF(x - r + 3, y - r + 3, x + r - 3, y + r - 3);
    canvas.save();
    Path clip = new Path();
    clip.addOval(oval, Path.Direction.CW);
    canvas.clipPath(clip);
    paint.setColor(0xb9000000);
    paint.setStyle(Paint.Style.FILL);
    // Using the oval's diagonal as the pie radius makes the clipped pie fill the whole circle.
    float fill = (float) Math.hypot(oval.width(), oval.height());
    canvas.drawArc(
        new RectF(x - fill, y - fill, x + fill, y + fill), -90f, 360f * ratio, true, paint);
    paint.setColor(0xffffffff);
    paint.setTextSize(Math.max(10f, oval.height() * 0.26f));
    paint.setTextAlign(Paint.Align.CENTER);
    // Seconds are rounded up: 2001 ms shows 3 and 1000 ms shows 1.
    canvas.drawText(Long.toString((remainingMs + 999) / 1000), x, y + paint.getTextSize() * .35f, paint);
    canvas.restore();
    return true;
  }

  /**
   * Offsets under the deadzone send zero; the first send past it in each stick gesture cancels
   * minimap navigation once. The full radius of 45 maps to 1000, so a dx of 22.5 sends 500.
   */
  private void sendStick() {
    float length = (float) Math.hypot(dx, dy);
    if (length < option("deadzone", 9)) {
      PreviewActivity.mobileJoystick(0, 0);
      return;
    }
    if (!stickMoved) {
      stickMoved = true;
      cancelMiniMapNavigation.run();
    }
    PreviewActivity.mobileJoystick(
        Math.round(dx / 45f * 1000f), Math.round(dy / 45f * 1000f));
  }

  /**
   * Converts to unscaled units and clamps to radius 45; a raw offset of (60, 80) has length 100
   * and becomes (27, 36).
   */
  private void moveStick(float x, float y) {
    dx = (x - jx) / moveSize();
    dy = (y - jy) / moveSize();
    float length = (float) Math.hypot(dx, dy);
    if (length > 45f) {
      dx *= 45f / length;
      dy *= 45f / length;
    }
    sendStick();
    redraw.run();
  }

  /**
   * Runs 550 ms after a press if the finger is still down: skill buttons open the chooser and Auto
   * opens auto-play. longPressed blocks the tap on release, and stop also frees buttonPointer.
   */
  private void handleHold() {
    if (buttonPointer < 0) return;
    int current = button;
    if (current >= 0 && current <= 4) {
      longPressed = true;
      stop();
      choose(current);
    } else if (current == UTILITY_BASE + 1) {
      longPressed = true;
      stop();
      activity.showAutoPlay();
    }
  }

  boolean touch(MotionEvent event, float scale) {
    int action = event.getActionMasked();
    int pointer = event.getActionIndex();
    int id = event.getPointerId(pointer);
    // Coordinates are divided by scale into the same space that draw lays out.
    float x = event.getX(pointer) / scale;
    float y = event.getY(pointer) / scale;
    if (action == MotionEvent.ACTION_DOWN) {
      // Capture is decided only on the first finger: within 72 scaled units of the joystick or on
      // any button. Otherwise false is returned so the caller can handle the gesture.
      captured = Math.hypot(x - jx, y - jy) < moveSize() * 72f || hit(x, y) >= 0;
      if (!captured) return false;
    }
    if (!captured) return false;
    // A second finger landing off every control while the stick is held selects a target, using
    // unscaled raw coordinates normalised by the decor view size.
    if (action == MotionEvent.ACTION_POINTER_DOWN
        && stick >= 0
        && hit(x, y) < 0
        && Math.hypot(x - jx, y - jy) >= moveSize() * 72f) {
      View root = activity.getWindow().getDecorView();
      if (root.getWidth() > 0 && root.getHeight() > 0) {
        PreviewActivity.mobileSelectTarget(event.getX(pointer) / root.getWidth(), event.getY(pointer) / root.getHeight());
      }
    }
    switch (action) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        // Only one stick finger and one button finger are tracked at a time; further fingers are
        // consumed without effect.
        if (stick < 0 && Math.hypot(x - jx, y - jy) < moveSize() * 72f) {
          stick = id;
          stickMoved = false;
          moveStick(x, y);
        } else if (buttonPointer < 0) {
          int index = hit(x, y);
          if (index >= 0) {
            button = index;
            buttonPointer = id;
            longPressed = false;
            // The hold timer is armed only for skill buttons and Auto.
            if (index <= 4 || index == UTILITY_BASE + 1) {
              handler.postDelayed(hold, 550);
            }
            redraw.run();
          }
        }
        return true;
      case MotionEvent.ACTION_MOVE:
        // Only the stick finger is tracked on moves; a button finger that slides off is caught at
        // release by the hit comparison.
        int stickPointer = event.findPointerIndex(stick);
        if (stickPointer >= 0) moveStick(event.getX(stickPointer) / scale, event.getY(stickPointer) / scale);
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        if (id == stick) {
          stick = -1;
          stickMoved = false;
          dx = dy = 0;
          PreviewActivity.mobileJoystick(0, 0);
        }
        if (id == buttonPointer) {
          handler.removeCallbacks(hold);
          int pressed = button;
          buttonPointer = -1;
          button = -1;
          // A tap fires only if no long press happened and the finger lifts over the same control
          // it pressed.
          if (!longPressed && pressed == hit(x, y)) {
            if (pressed <= 4) activate(pressed);
            else activateUtility(pressed - UTILITY_BASE);
          }
        }
        // Capture ends only when the last finger lifts.
        if (action == MotionEvent.ACTION_UP) captured = false;
        redraw.run();
        return true;
      case MotionEvent.ACTION_CANCEL:
        stop();
        redraw.run();
        return true;
      default:
        return true;
    }
  }

  /**
   * Button 0 maps to mainSkill and buttons 1..4 map to slot0..slot3.
   */
  private String key(int index) {
    return index == 0 ? "mainSkill" : "slot" + (index - 1);
  }

  /**
   * A saved preference wins; slots otherwise use the in-memory fill. The main button falls back to
   * the current left skill if it is eligible, then to the first eligible skill, then to 0.
   */
  int skillId(int index) {
    if (prefs.contains(key(index))) return prefs.getInt(key(index), 0);
    if (index > 0) return slots[index - 1];
    if (hud != null && options.containsKey(hud[11])) return hud[11];
    return options.keySet().stream().findFirst().orElse(0).intValue();
  }

  /**
   * An empty button opens the chooser; ineligible skills and skills with neither flag bit 2 nor 4
   * only toast. Bit 4 picks the right side (hud[12]). A skill already on that side attacks at
   * once; otherwise the switch is awaited by update.
   */
  private void activate(int index) {
    if (hud == null || hud[1] == 0 || hud[2] <= 0) return;
    int id = skillId(index);
    if (id == 0) {
      choose(index);
      return;
    }
    if (!options.containsKey(id)) {
      Toast.makeText(activity, R.string.ui_ky_nang_khong_phu_hop_joystick, Toast.LENGTH_SHORT).show();
      return;
    }
    int flags = options.getOrDefault(id, 0);
    if ((flags & 6) == 0) {
      Toast.makeText(activity, R.string.ui_ky_nang_khong_san_sang, Toast.LENGTH_SHORT).show();
      return;
    }
    boolean right = (flags & 4) != 0;
    int current = hud[right ? 12 : 11];
    if (current == id) {
      PreviewActivity.mobileAttack(right);
    } else if (PreviewActivity.selectSkill(id, right)) {
      pending = id;
      pendingRight = right;
      pendingUntil = SystemClock.uptimeMillis() + 1800;
    }
  }

  /**
   * Horse taps are ignored while its cooldown runs; auto toggles through the activity, while horse
   * and run send player actions 3 and 1. The cooldown starts only after a successful horse action.
   */
  private void activateUtility(int index) {
    if (hud == null || hud[1] == 0 || hud[2] <= 0) return;
    if (index == 0 && SystemClock.uptimeMillis() < horseCooldownUntil) return;
    boolean handled;
    if (index == 1) {
      handled = activity.toggleAutoQuick();
    } else {
      handled = PreviewActivity.playerAction(index == 0 ? 3 : 1);
    }
    if (!handled) {
      Toast.makeText(
              activity,
              index == 1
                  ? R.string.ui_can_vao_the_gioi_va_nhan_vat_con_song
                  : R.string.joystick_action_unavailable,
              Toast.LENGTH_SHORT)
          .show();
    } else if (index == 0) {
      horseCooldownUntil = SystemClock.uptimeMillis() + HORSE_COOLDOWN_MS;
    } else if (index == 1) {
      Toast.makeText(
              activity,
              PreviewActivity.autoState()
                  ? R.string.joystick_auto_enabled
                  : R.string.joystick_auto_disabled,
              Toast.LENGTH_SHORT)
          .show();
    }
    redraw.run();
  }

  /**
   * The chosen id is saved and marks the wheel as configured, which stops the default fill; a new
   * main skill also updates the auto main skill. Any pending switch is dropped.
   */
  private void choose(int index) {
    stop();
    String title = index == 0 ? "Ô chính" : "Ô " + index;
    activity.chooseJoystickSkill(
        title,
        skillId(index),
        index > 0,
        id -> {
          prefs.edit().putInt(key(index), id).putBoolean("configured", true).apply();
          if (index == 0) PreviewActivity.setAutoMainSkill(id);
          pending = 0;
          redraw.run();
        });
  }

  /**
   * Excluded from the default slot fill.
   */
  private static final int KHINH_CONG_SKILL = 210;
  private static final float SKILL_RIGHT = 128;
  private static final float SKILL_BOTTOM = 64;

  // Skill-button offsets from the wheel anchor.
  private static final float[] SKILL_X = {0, -82, -72, -10, 58};
  /**
   * Both arrays are indexed by wheel button 0..4 and multiplied by size() in bx and by, so index 0
   * sits on the anchor.
   */
  private static final float[] SKILL_Y = {0, 20, -47, -89, -52};

  /**
   * Horse cooldown length, also the denominator of the sweep ratio.
   */
  private static final long HORSE_COOLDOWN_MS = 3_000L;

}
