/*
 * Draws a progress bar near the bottom of the view with a warrior sprite running at its filled
 * edge and an optional file label at its right end. The shown fraction eases toward the value from
 * setProgress, or creeps up along a curve when no total is known. finish animates it to full and
 * runs a callback once. begin picks a warrior and restarts the timing, and each frame schedules
 * the next while the window is visible, so no outside ticks are needed.
 */
package net.evnelix.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.concurrent.ThreadLocalRandom;

/** Animated loading bar with a running warrior sprite and byte-based progress. */
final class WuxiaLoadingView extends View {
  /**
   * chooseWarrior keeps one bit per entry in an int, so this list can hold at most 31 names.
   */
  private static final String[] WARRIORS = {
      "enemy003", "enemy004", "enemy005", "enemy006", "enemy007",
      "enemy015", "enemy016", "enemy017", "enemy021", "enemy022",
      "enemy023", "enemy024", "enemy026", "enemy028", "enemy029",
      "enemy031", "enemy034", "enemy036", "enemy040", "enemy043",
  };
  private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final TextPaint labelPaint =
      new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final LoadingWarriorSprites warriors;
  private int warrior;
  private long started;
  private long finishAt;
  private long finishDuration;
  private float progress;
  private float finishFrom;
  /**
   * Target fraction from the last setProgress, already scaled to 0..0.9; -1 means no known total.
   */
  private float measured = -1f;
  /**
   * Non-null while the finish animation runs; it is cleared before it runs, so it fires once.
   */
  private Runnable completed;
  private String downloadLabel = "";

  WuxiaLoadingView(Context context) {
    super(context);
    warriors = LoadingWarriorSprites.get(context);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  void setDownloadLabel(String text) {
    downloadLabel = text == null ? "" : text;
    invalidate();
  }

  private void chooseWarrior() {
    // Draw warriors without replacement from a persisted bag, avoiding the
    // previously shown one; the bag refills once it is empty.
    SharedPreferences prefs = getContext()
        .getSharedPreferences("loading-warriors-pc20", Context.MODE_PRIVATE);
    // Bit i set means warrior i has not been shown this round; 20 warriors give a mask of 0xFFFFF.
    int full = (1 << WARRIORS.length) - 1;
    int remaining = prefs.getInt("remaining", full) & full;
    int previous = prefs.getInt("previous", -1);
    if (remaining == 0) remaining = full;
    // The previous warrior is excluded only when another one remains, so a lone remaining bit can
    // still be drawn.
    int eligible = previous < 0 || previous >= WARRIORS.length
        || Integer.bitCount(remaining) <= 1
        ? remaining : remaining & ~(1 << previous);
    int choice = java.util.concurrent.ThreadLocalRandom.current()
        .nextInt(Integer.bitCount(eligible));
    // Walks the set bits in order and stops at the choice-th one; e.g. eligible 0b1011 with choice
    // 2 selects index 3.
    for (int scan = 0; scan < WARRIORS.length; ++scan)
      if ((eligible & (1 << scan)) != 0 && choice-- == 0) {
        warrior = scan;
        break;
      }
    remaining &= ~(1 << warrior);
    prefs.edit().putInt("remaining", remaining).putInt("previous", warrior).apply();
    Log.i("JX_LOADING", "Warrior: " + WARRIORS[warrior]);
  }

  void setProgress(long done, long total) {
    // Leave the final 10% to the finish animation.
    measured = total <= 0 ? -1f : Math.max(0f, Math.min(1f, (float) ((double) done / total))) * .90f;
    invalidate();
  }

  void begin() {
    chooseWarrior();
    started = SystemClock.uptimeMillis();
    progress = 0f;
    measured = -1f;
    downloadLabel = "";
    resume();
  }

  void resume() {
    // Cancels any pending finish without resetting the bar.
    completed = null;
    finishAt = 0;
    invalidate();
  }

  void finish(Runnable next) {
    // Ignored while a finish is already pending, so the first callback wins.
    if (completed != null) return;
    downloadLabel = "";
    completed = next;
    finishFrom = progress;
    long now = SystemClock.uptimeMillis();
    finishAt = now;
    // The finish uses what is left of 1.2 s since begin, but at least 0.4 s; e.g. finishing 300 ms
    // after begin animates for 900 ms.
    finishDuration = Math.max(400, 1200 - (now - started));
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (!isShown()) return;
    float w = getWidth(), h = getHeight(), dp = getResources()
        .getDisplayMetrics().density;
    float left = w * .10f, right = w * .90f, y = h - Math.max(28, 28 * dp);
    float s = Math.min(w / 1000f, h / 500f);
    float height = Math.max(6f, 10 * s);
    long now = SystemClock.uptimeMillis();
    long elapsed = now - started;
    float seconds = elapsed / 1000f;
    if (completed == null) {
      // Each frame closes 15% of the gap to the measured target; without one, the curve 0.9 × (1 −
      // e^(−t/2)) reaches about 0.57 at 2 s, never passes 0.9, and never lowers progress.
      if (measured >= 0) progress += (measured - progress) * .15f;
      else progress = Math.max(progress, .9f
          * (1f - (float) Math.exp(-seconds / 2f)));
    } else {
      float t = Math.min(1f, (now - finishAt) / (float) finishDuration);
      progress = finishFrom + (1f - finishFrom) * t;
      // The callback runs 120 ms after the bar reaches full, and that frame returns without
      // drawing or scheduling another.
      if (now - finishAt >= finishDuration + 120) {
        Runnable next = completed;
        completed = null;
        next.run();
        return;
      }
    }
    float fill = left + (right - left) * progress;
    ink.setStyle(Paint.Style.FILL);
    ink.setColor(0xFF161916);
    canvas.drawRoundRect(left, y, right, y + height, height / 2, height / 2, ink);
    ink.setShader(new LinearGradient(left, y, Math.max(left + 1, fill), y, new int[]{0xFFB5B7A9, 0xFFF2F0DC}, null, Shader.TileMode.CLAMP));
    canvas.drawRoundRect(left, y, Math.max(left + 1, fill), y + height, height / 2, height / 2, ink);
    ink.setShader(null);
    ink.setStyle(Paint.Style.STROKE);
    ink.setStrokeWidth(Math.max(1, s));
    ink.setColor(0xFFB7B9A4);
    canvas.drawRoundRect(left, y, right, y + height, height / 2, height / 2, ink);
    // Small rotated squares just past each end of the bar, drawn with the stroke style set above.
    for (float x : new float[]{left - 9 * s, right + 9 * s}) {
      canvas.save();
      canvas.rotate(45, x, y + height / 2);
      canvas.drawRect(x - 5 * s, y + height / 2 - 5 * s, x + 5 * s,
          y + height / 2 + 5 * s, ink);
      canvas.restore();
    }
    warriors.draw(canvas, ink, warrior, seconds, fill, y - 2 * s, s);
    if (!downloadLabel.isEmpty()) {
      labelPaint.setTextSize(10 * s);
      Paint.FontMetrics measuredLabel = labelPaint.getFontMetrics();
      // Rescales the text so the font's ascent-to-descent height is 90% of the bar height.
      labelPaint.setTextSize(labelPaint.getTextSize() * height * .9f
          / (measuredLabel.descent - measuredLabel.ascent));
      Paint.FontMetrics labelMetrics = labelPaint.getFontMetrics();
      labelPaint.setTextAlign(Paint.Align.RIGHT);
      labelPaint.setShadowLayer(2 * s, 0f, 0f, 0xFF000000);
      // The label is cut in the middle to fit 24% of the bar width.
      String label = android.text.TextUtils.ellipsize(downloadLabel,
          labelPaint, (right - left) * .24f,
          android.text.TextUtils.TruncateAt.MIDDLE).toString();
      float labelX = right - 8 * s;
      float labelY = y + height / 2
          - (labelMetrics.ascent + labelMetrics.descent) / 2f;
      // Drawing a black stroke first and the fill on top gives the text an outline.
      labelPaint.setStyle(Paint.Style.STROKE);
      labelPaint.setStrokeWidth(2 * s);
      labelPaint.setColor(0xFF000000);
      canvas.drawText(label, labelX, labelY, labelPaint);
      labelPaint.setStyle(Paint.Style.FILL);
      labelPaint.setColor(0xFFEEE8DC);
      canvas.drawText(label, labelX, labelY, labelPaint);
    }
    // Animation continues only while the window is visible; the setters' invalidate calls trigger
    // a frame that resumes it.
    if (getWindowVisibility() == VISIBLE) postInvalidateOnAnimation();
  }
}
