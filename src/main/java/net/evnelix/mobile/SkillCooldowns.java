/*
 * Keeps per-skill cooldowns pulled from PreviewActivity.skillCooldownSnapshot and paints a
 * shrinking dark sweep with a countdown over a slot. update must be called to refresh the table;
 * draw only reads it and works out the remaining time from the clock.
 */
package net.evnelix.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Skill cooldown timers reported by the engine, drawn over skill slots. */
final class SkillCooldowns {
  /**
   * Skill id to {absolute end time in uptime ms, total cooldown ms}.
   */
  private final Map<Integer, long[]> timers = new HashMap<>();
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  void update() {
    int[] snapshot = PreviewActivity.skillCooldownSnapshot();
    long now = SystemClock.uptimeMillis();
    timers.clear();
    if (snapshot == null) return;
    // The snapshot is flat triples of id, remaining ms and total ms; a trailing partial triple is
    // ignored, and the earlier clear makes skills missing from the snapshot stop showing.
    for (int offset = 0; offset + 2 < snapshot.length; offset += 3)
      timers.put(snapshot[offset],
          new long[]{now + snapshot[offset + 1], snapshot[offset + 2]});
  }

  boolean draw(Canvas canvas, int skill, RectF slot, boolean circular) {
    return draw(canvas, skill, slot, circular, 0);
  }

  boolean draw(Canvas canvas, int skill, RectF slot, boolean circular,
      long alsoVisibleWhileTotalAtLeastMs) {
    long[] timer = timers.get(skill);
    long remainingMs = timer == null ? 0 : timer[0] - SystemClock.uptimeMillis();
    // Nothing is drawn when the cooldown is over or unknown, or when its total is below the
    // caller's threshold.
    if (remainingMs <= 0
        || timer[1] < alsoVisibleWhileTotalAtLeastMs) return false;
    float fraction = Math.min(1f,
        remainingMs / (float) Math.max(1, timer[1]));
    canvas.save();
    // Confine the overlay to the slot bounds.
    canvas.clipRect(slot);
    if (circular) {
      Path circle = new Path();
      circle.addOval(slot, Path.Direction.CW);
      canvas.clipPath(circle);
    }
    paint.setColor(0xB9000000);
    paint.setStyle(Paint.Style.FILL);
    float radius =
        (float) Math.hypot(slot.width(), slot.height());
    canvas.drawArc(new RectF(slot.centerX() - radius,
            slot.centerY() - radius, slot.centerX() + radius,
            slot.centerY() + radius),
        -90f, 360f * fraction, true, paint);
    paint.setColor(0xFFFFFFFF);
    paint.setTextSize(Math.max(10f, slot.height() * .26f));
    paint.setTextAlign(Paint.Align.CENTER);
    // Under one second shows tenths, e.g. 300 ms as 0.3; otherwise whole seconds rounded up, e.g.
    // 1200 ms as 2.
    String label = remainingMs < 1000
        ? String.format(Locale.ROOT, "%.1f", remainingMs / 1000f)
        : Long.toString((remainingMs + 999) / 1000);
    canvas.drawText(label, slot.centerX(),
        slot.centerY() + paint.getTextSize() * .35f, paint);
    canvas.restore();
    return true;
  }
}
