/*
 * Draws a sword-and-scroll icon into a caller's canvas, scaling a 64-by-64 design grid to the
 * given bounds. Layers are painted back to front: an octagonal medallion with gold borders, a
 * tilted sword, a scroll over the sword's middle, then a small dot. One reused Paint carries style
 * and shader between steps, so each step resets what it needs.
 */
package net.evnelix.mobile;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

final class WuxiaMenuIcon {
  static void draw(Canvas canvas, RectF bounds, boolean selected) {
    canvas.save();
    canvas.translate(bounds.left, bounds.top);
    // Each axis is scaled on its own, so non-square bounds stretch the icon; 128 by 96 gives
    // factors 2 and 1.5.
    float scale = bounds.width() / 64.0f;
    canvas.scale(scale, bounds.height() / 64.0f);

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);

    Path medallion = new Path();
    medallion.moveTo(20, 3);
    medallion.lineTo(44, 3);
    medallion.lineTo(59, 17);
    medallion.lineTo(59, 44);
    medallion.lineTo(43, 57);
    medallion.lineTo(21, 57);
    medallion.lineTo(5, 44);
    medallion.lineTo(5, 17);
    medallion.close();

    // Only the gradient's top colour depends on selection.
    int outerTop = selected ? 0xff416d56 : 0xff294b3e;
    int outerBottom = 0xff0d201b;
    paint.setShader(new LinearGradient(0, 3, 0, 58, outerTop, outerBottom, Shader.TileMode.CLAMP));
    canvas.drawPath(medallion, paint);
    // The shader must be cleared, or it would override the plain gold colour of the outline.
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2.0f);
    paint.setColor(0xffdabf79);
    canvas.drawPath(medallion, paint);

    canvas.save();
    // Shrinking by 0.86 about (32, 30) traces a thinner inset outline inside the border.
    canvas.scale(0.86f, 0.86f, 32, 30);
    paint.setStrokeWidth(1.0f);
    paint.setColor(0xff8d8054);
    canvas.drawPath(medallion, paint);
    canvas.restore();

    canvas.save();
    // Blade, guard, grip and pommel share one 37 degree turn about (32, 31).
    canvas.rotate(37, 32, 31);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xffdce7d9);
    Path blade = new Path();
    blade.moveTo(32, 6);
    blade.lineTo(35, 14);
    blade.lineTo(35, 43);
    blade.lineTo(29, 43);
    blade.lineTo(29, 14);
    blade.close();
    canvas.drawPath(blade, paint);
    paint.setColor(0xff879c95);
    canvas.drawRect(32, 14, 35, 43, paint);
    paint.setColor(0xffdabf79);
    canvas.drawRoundRect(new RectF(24, 41, 40, 44), 2, 2, paint);
    canvas.drawRect(30, 44, 34, 51, paint);
    paint.setColor(0xffbc493b);
    canvas.drawRoundRect(new RectF(30, 51, 34, 58), 1, 1, paint);
    canvas.restore();

    // The fill style set inside the rotated block persists, since restore resets the canvas, not
    // the paint.
    paint.setColor(0xffe7d7a6);
    canvas.drawRoundRect(new RectF(18, 20, 44, 42), 2, 2, paint);
    paint.setShader(new LinearGradient(18, 0, 44, 0, 0xffc4a366, 0xfff2e5bb, Shader.TileMode.CLAMP));
    canvas.drawRoundRect(new RectF(20, 21, 43, 40), 1, 1, paint);
    paint.setShader(null);
    paint.setColor(0xffaa8746);
    canvas.drawRoundRect(new RectF(16, 18, 21, 44), 2, 2, paint);
    canvas.drawRoundRect(new RectF(42, 18, 47, 44), 2, 2, paint);

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.5f);
    paint.setColor(0xff536148);
    canvas.drawLine(25, 26, 38, 26, paint);
    canvas.drawLine(25, 31, 38, 31, paint);
    canvas.drawLine(25, 36, 34, 36, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xff68a98d);
    // Fill must be restored after the stroked lines above.
    canvas.drawCircle(32, 8, 2, paint);

    // Pairs with the first save, undoing the translate and scale for the caller.
    canvas.restore();
  }
}
