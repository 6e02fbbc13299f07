/*
 * Draws PcUi controls onto an Android Canvas: plain, fitted, stretched and partial images, edit
 * fields, wrapped text, checkboxes and buttons, and it hit-tests points against a control's bounds
 * and optionally its pixel alpha. Every bitmap comes from the Sprites source, trying the sprite
 * number first and then an image file name and frame. All methods share one Paint, so each sets
 * the style, color, text size and shadow it needs, and most reset alpha or clear the shadow
 * afterwards. The button overloads lead to a private button method that draws a rounded touch box
 * or the control's image, then hands the caption to buttonLabel.
 */
package net.evnelix.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

final class PcUiRenderer {
	/**
	 * Bitmap source for controls; bitmapFile defaults to null, so an implementation without file
	 * images draws nothing for a control whose sprite number yields no bitmap.
	 */
	interface Sprites {
		Bitmap bitmap(int spr);

		default Bitmap bitmapFile(String fileName, int frame) {
			return null;
		}
	}

	private final Sprites sprites;
	/**
	 * When true, hits ignore transparent pixels, checkboxes grow to 18–24 px, and buttons of at
	 * least 44x24 get rounded boxes with vertically centered labels.
	 */
	private final boolean touchUi;
	/**
	 * Shared by every draw call; settings left by one call carry into the next, which is why each
	 * method sets what it relies on.
	 */
	private final Paint paint = new Paint(
			Paint.ANTI_ALIAS_FLAG);

	PcUiRenderer(Sprites sprites) {
		this(sprites, false);
	}

	PcUiRenderer(Sprites sprites, boolean touchUi) {
		this.sprites = sprites;
		this.touchUi = touchUi;
		// Without filtering, scaled sprites are sampled without smoothing and stay pixel-sharp.
		paint.setFilterBitmap(false);
	}

	/**
	 * The sprite number wins, and the "Image" file name with imageFrame is tried only when that
	 * returns null; a null control yields null.
	 */
	private Bitmap bitmap(PcUi.Control c) {
		if (c == null) {
			return null;
		}
		Bitmap bitmap = sprites.bitmap(c.image());
		return bitmap != null ? bitmap
				: sprites.bitmapFile(
						c.value("Image", ""),
						c.imageFrame());
	}

	/**
	 * Touch UIs and controls without transparentHit accept any point inside the bounds. Otherwise
	 * the point must land on an opaque pixel, measured from the control's top-left: screen
	 * (110,45) on a control at (100,40) samples pixel (5,5). A missing bitmap gives false.
	 */
	boolean hit(PcUi.Control c, float screenX,
			float screenY) {
		if (c == null
				|| !c.contains(screenX, screenY)) {
			return false;
		}
		if (!c.transparentHit || touchUi) {
			return true;
		}
		Bitmap image = bitmap(c);
		if (image == null) {
			return false;
		}
		int x = (int) (screenX - c.x);
		int y = (int) (screenY - c.y);
		// The unsigned shift isolates the alpha byte of the ARGB pixel as 0–255, so only fully
		// transparent pixels miss.
		return x >= 0 && y >= 0
				&& x < image.getWidth()
				&& y < image.getHeight()
				&& (image.getPixel(x, y) >>> 24)
						!= 0;
	}

	/**
	 * Draws at natural size; inactive controls are drawn at alpha 120 unless they define a
	 * DisableFrame number of 0 or more.
	 */
	void image(Canvas canvas, PcUi.Control c,
			float drawX, float drawY) {
		if (c == null || !c.shown()) {
			return;
		}
		Bitmap image = bitmap(c);
		if (image == null) {
			return;
		}
		boolean interactive = c.active()
				|| c.number("DisableFrame", -1) >= 0;
		paint.setColor(0xffffffff);
		paint.setAlpha(interactive ? 255 : 120);
		canvas.drawBitmap(image, drawX, drawY, paint);
		// Back to opaque so the next user of the shared paint is unaffected.
		paint.setAlpha(255);
	}

	void buttonFit(Canvas canvas, PcUi.Control c) {
		if (c == null || !c.shown()
				|| c.w <= 0 || c.h <= 0) {
			return;
		}
		Bitmap image = bitmap(c);
		if (image == null) {
			return;
		}
		// Uses the smaller of the width and height ratios, capped at 1 so the image can shrink but
		// is never enlarged; the result is centered in the control.
		float scale = Math.min(1f, Math.min(
				c.w / image.getWidth(),
				c.h / image.getHeight()));
		float drawWidth = image.getWidth() * scale;
		float drawHeight = image.getHeight() * scale;
		RectF destination = new RectF(
				c.x + (c.w - drawWidth) / 2f,
				c.y + (c.h - drawHeight) / 2f,
				c.x + (c.w + drawWidth) / 2f,
				c.y + (c.h + drawHeight) / 2f);
		boolean interactive = c.active()
				|| c.number("DisableFrame", -1) >= 0;
		paint.setColor(0xffffffff);
		paint.setAlpha(interactive ? 255 : 120);
		canvas.drawBitmap(image, null,
				destination, paint);
		paint.setAlpha(255);
	}

	/**
	 * Stretches the image over the whole control rectangle, ignoring aspect ratio. It then draws
	 * the label with the touch layout (vertically centered, no LabelXOffset) whatever touchUi is,
	 * and still draws it when no bitmap exists.
	 */
	void buttonScaled(Canvas canvas, PcUi.Control c,
			String label) {
		if (c == null || !c.shown()
				|| c.w <= 0 || c.h <= 0) {
			return;
		}
		Bitmap image = bitmap(c);
		if (image != null) {
			boolean interactive = c.active()
					|| c.number("DisableFrame", -1)
							>= 0;
			paint.setColor(0xffffffff);
			paint.setAlpha(interactive ? 255 : 120);
			canvas.drawBitmap(image, null,
					new RectF(c.x, c.y,
							c.x + c.w,
							c.y + c.h),
					paint);
			paint.setAlpha(255);
		}
		buttonLabel(canvas, c, label, null, false,
				true, image);
	}

	/**
	 * Draws only a fraction of the image, like a fill bar, cropping the source and shrinking the
	 * destination along one axis by the same fraction. The fraction is clamped to 0..1, and
	 * nothing is drawn at 0.
	 */
	void imagePart(Canvas canvas, PcUi.Control c,
			float fraction) {
		if (c == null || !c.shown()) {
			return;
		}
		Bitmap image = bitmap(c);
		if (image == null) {
			return;
		}
		float clamped = Math.max(0f,
				Math.min(1f, fraction));
		if (clamped <= 0f) {
			return;
		}
		// PartType picks the visible part: 1 right, 2 top, 3 bottom, otherwise left.
		int type = c.number("PartType", 0);
		int width = image.getWidth();
		int height = image.getHeight();
		// A non-positive control size falls back to the image's natural size.
		float drawWidth = c.w > 0 ? c.w : width;
		float drawHeight = c.h > 0 ? c.h : height;
		Rect source;
		RectF destination;
		if (type == 1) {
			// Keeps the right part and anchors it at the right edge: for a 100 px image and
			// fraction .3, partWidth is 30, the source is x 70..100, and the destination starts at
			// c.x + drawWidth * .7. Math.max(1, …) keeps a tiny fraction from cropping to an empty
			// source.
			int partWidth = Math.max(1,
					Math.round(width * clamped));
			source = new Rect(width - partWidth,
					0, width, height);
			destination = new RectF(
					c.x + drawWidth
							* (1f - clamped),
					c.y,
					c.x + drawWidth,
					c.y + drawHeight);
		} else if (type == 2) {
			int partHeight = Math.max(1,
					Math.round(height * clamped));
			source = new Rect(0, 0, width,
					partHeight);
			destination = new RectF(c.x, c.y,
					c.x + drawWidth,
					c.y + drawHeight * clamped);
		} else if (type == 3) {
			int partHeight = Math.max(1,
					Math.round(height * clamped));
			source = new Rect(0, height - partHeight,
					width, height);
			destination = new RectF(c.x,
					c.y + drawHeight
							* (1f - clamped),
					c.x + drawWidth,
					c.y + drawHeight);
		} else {
			int partWidth = Math.max(1,
					Math.round(width * clamped));
			source = new Rect(0, 0, partWidth,
					height);
			destination = new RectF(c.x, c.y,
					c.x + drawWidth * clamped,
					c.y + drawHeight);
		}
		boolean interactive = c.active()
				|| c.number("DisableFrame", -1) >= 0;
		paint.setColor(0xffffffff);
		paint.setAlpha(interactive ? 255 : 120);
		canvas.drawBitmap(image, source,
				destination, paint);
		paint.setAlpha(255);
	}

	/**
	 * Single line with newlines flattened to spaces, inset 3 px from the left and vertically
	 * centered. The clip starts at the inset, so text past the right edge is cut off.
	 */
	void editText(Canvas canvas, PcUi.Control c,
			String value) {
		if (c == null || !c.shown()
				|| c.w <= 0 || c.h <= 0) {
			return;
		}
		paint.setTextSize(c.font);
		paint.setTypeface(Typeface.create(
				"sans-serif", Typeface.NORMAL));
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setColor(c.color);
		paint.setShadowLayer(1f, 0f, 1f,
				c.borderColor);
		Paint.FontMetrics metrics =
				paint.getFontMetrics();
		// Centers the glyph box: with ascent -11 and descent 3, the baseline sits 4 px below the
		// control's middle.
		float baseline = c.y + c.h / 2f
				- (metrics.ascent
						+ metrics.descent) / 2f;
		canvas.save();
		canvas.clipRect(c.x + 3f, c.y,
				c.x + c.w, c.y + c.h);
		canvas.drawText(
				GameBranding.display(value).replace(
						'\n', ' '),
				c.x + 3f, baseline, paint);
		canvas.restore();
		paint.clearShadowLayer();
	}

	/**
	 * overrideText replaces c.text when non-null. valign 1 centers the block and 2 bottom-aligns
	 * it, any other value top-aligns; halign does the same for each line horizontally. Lines
	 * advance by font + 1 px.
	 */
	void text(Canvas canvas, PcUi.Control c,
			String overrideText) {
		if (c == null || !c.shown()
				|| c.w <= 0 || c.h <= 0) {
			return;
		}
		String value = GameBranding.display(overrideText != null
				? overrideText : c.text);
		paint.setTextSize(c.font);
		paint.setTypeface(Typeface.create(
				"sans-serif", Typeface.NORMAL));
		paint.setColor(c.color);
		paint.setShadowLayer(1f, 0f, 1f,
				c.borderColor);

		List<String> lines =
				new ArrayList<>();
		if (!c.multiline) {
			lines.add(value.replace('\n', ' '));
		} else {
			// Word-wrap each paragraph to the control width.
			for (String input
					: value.split("\n", -1)) {
				String line = "";
				for (String word
						: input.split("\\s+")) {
					String next = line.isEmpty()
							? word
							: line + " " + word;
					// A line breaks only once it already holds a word, so a single word wider than
					// the control stays on its own line and is clipped.
					if (!line.isEmpty()
							&& paint.measureText(next)
								> c.w) {
						lines.add(line);
						line = word;
					} else {
						line = next;
					}
				}
				lines.add(line);
			}
		}

		// Capping at c.h keeps an overflowing block from starting above the control when centered
		// or bottom-aligned. For example, 3 lines at font 12 give 39 px, and in a 60 px control
		// with valign 1 the first line starts 10.5 px down.
		float blockHeight =
				c.multiline
				? Math.min(c.h, lines.size()
						* (c.font + 1)) : c.font + 1;
		float lineTop = c.y + (c.valign == 1
				? (c.h - blockHeight) / 2f
				: c.valign == 2
				? c.h - blockHeight : 0f);
		Paint.FontMetrics metrics =
				paint.getFontMetrics();
		canvas.save();
		canvas.clipRect(c.x, c.y,
				c.x + c.w, c.y + c.h);
		for (String line : lines) {
			float width = paint.measureText(line);
			// Lines wider than the control fall back to the left edge so their start stays
			// visible.
			float x = c.x + (c.halign == 1
					? Math.max(0f,
							(c.w - width) / 2f)
					: c.halign == 2
					? Math.max(0f,
							c.w - width) : 0f);
			// lineTop is the top of each line; subtracting the negative ascent moves the
			// text down into the line.
			canvas.drawText(line, x,
					lineTop - metrics.ascent,
					paint);
			lineTop += c.font + 1;
		}
		canvas.restore();
		paint.clearShadowLayer();
	}

	/**
	 * A null control passes an empty label, and the private button returns before using it.
	 */
	void button(Canvas canvas, PcUi.Control c) {
		button(canvas, c, c == null ? ""
				: c.value("Label", ""));
	}

	void button(Canvas canvas, PcUi.Control c,
			String label) {
		button(canvas, c, label, null, false);
	}

	void button(Canvas canvas, PcUi.Control c,
			String label, Integer forcedColor) {
		button(canvas, c, label, forcedColor, false);
	}

	void checkbox(Canvas canvas, PcUi.Control c) {
		checkbox(canvas, c, c == null ? ""
				: c.value("Label", ""));
	}

	void checkbox(Canvas canvas, PcUi.Control c,
			String label) {
		if (c == null || !c.shown()) {
			return;
		}
		// Box size follows the control height within fixed bounds: a 20 px high control gives 13
		// px without touch UI and 18 px with it.
		float size = touchUi
				? Math.max(18f,
						Math.min(24f, c.h - 4f))
				: Math.max(10f,
						Math.min(13f, c.h - 2f));
		float top = c.y + (c.h - size) / 2f;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xff111614);
		canvas.drawRect(c.x, top,
				c.x + size, top + size, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1f);
		paint.setColor(c.active()
				? 0xffb4bba8 : 0xff555955);
		canvas.drawRect(c.x + .5f, top + .5f,
				c.x + size - .5f,
				top + size - .5f, paint);
		if (c.checked) {
			paint.setStrokeWidth(2f);
			paint.setColor(0xffcf493e);
			Path check = new Path();
			check.moveTo(c.x + 2f,
					top + size * .55f);
			check.lineTo(c.x + size * .43f,
					top + size - 2f);
			check.lineTo(c.x + size - 2f,
					top + 2f);
			canvas.drawPath(check, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(c.font);
		paint.setTypeface(Typeface.create(
				"sans-serif", Typeface.NORMAL));
		// The color key follows state (disabled, checked, normal), and PcUi.rgb falls back to
		// c.color when the key is empty.
		paint.setColor(PcUi.rgb(c.value(!c.active()
				? "DisableColor" : c.checked
				? "SelectColor" : "Color", ""), c.color));
		paint.setShadowLayer(1f, 0f, 1f,
				c.borderColor);
		Paint.FontMetrics metrics =
				paint.getFontMetrics();
		float textX = c.x + size + 3f;
		// Touch centers the text vertically; otherwise the text's top sits LabelYOffset below the
		// control's top.
		float baseline = touchUi
				? c.y + (c.h - (metrics.ascent
						+ metrics.descent)) / 2f
				: c.y + c.number("LabelYOffset", 0)
					- metrics.ascent;
		// The clip widens to fit the whole label past the control width, but never beyond the
		// parent's right edge.
		float clipRight = c.x + c.w;
		clipRight = Math.max(clipRight,
				paint.measureText(label)
					+ textX + 2f);
		if (c.parent != null) {
			clipRight = Math.min(clipRight,
					c.parent.x + c.parent.w);
		}
		canvas.save();
		canvas.clipRect(c.x, c.y,
				clipRight, c.y + c.h);
		canvas.drawText(label, textX, baseline, paint);
		canvas.restore();
		paint.clearShadowLayer();
	}

	/**
	 * Centers the image at natural size, floored to whole pixels so unfiltered sprites stay
	 * aligned, and clips it to the destination.
	 */
	void icon(Canvas canvas, Bitmap image,
			RectF destination) {
		if (image == null) {
			return;
		}
		float destinationX = (float) Math.floor(
				destination.centerX()
						- image.getWidth() / 2f);
		float destinationY = (float) Math.floor(
				destination.centerY()
						- image.getHeight() / 2f);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xffffffff);
		paint.setAlpha(255);
		canvas.save();
		canvas.clipRect(destination);
		canvas.drawBitmap(image,
				destinationX, destinationY, paint);
		canvas.restore();
	}

	private void button(Canvas canvas,
			PcUi.Control c, String label,
			Integer forcedColor, boolean forceLeft) {
		if (c == null || !c.shown()) {
			return;
		}
		// Only touch UIs with controls of at least 44x24 get the drawn box; smaller ones and
		// non-touch UIs use the control's image.
		boolean androidTouch = touchUi
				&& c.w >= 44f && c.h >= 24f;
		if (androidTouch) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(c.checked || c.pressed
					? 0xff705426 : 0xff263a36);
			canvas.drawRoundRect(new RectF(
					c.x, c.y,
					c.x + c.w, c.y + c.h),
					3f, 3f, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1f);
			paint.setColor(c.checked || c.pressed
					? 0xffffbd3c : 0xff789083);
			// A half-pixel inset keeps the 1 px stroke inside the control bounds.
			canvas.drawRoundRect(new RectF(
					c.x + .5f, c.y + .5f,
					c.x + c.w - .5f,
					c.y + c.h - .5f),
					3f, 3f, paint);
			paint.setStyle(Paint.Style.FILL);
		} else {
			image(canvas, c, c.x, c.y);
		}
		buttonLabel(canvas, c, label, forcedColor,
				forceLeft, androidTouch, bitmap(c));
	}

	/**
	 * Size comes from the control, else from the bitmap; if both are zero nothing is drawn. Color
	 * comes from forcedColor, else from the same state keys as checkboxes, with pressed counting
	 * as selected. Text is centered by measured width plus LabelXOffset (non-touch), or placed 18
	 * px in when forceLeft is set.
	 */
	private void buttonLabel(Canvas canvas,
			PcUi.Control c, String label,
			Integer forcedColor, boolean forceLeft,
			boolean androidTouch, Bitmap bitmap) {
		if (label.isEmpty()) {
			return;
		}
		float drawWidth = c.w > 0 ? c.w
				: bitmap == null ? 0
				: bitmap.getWidth();
		float drawHeight = c.h > 0 ? c.h
				: bitmap == null ? 0
				: bitmap.getHeight();
		if (drawWidth <= 0 || drawHeight <= 0) {
			return;
		}
		paint.setTextSize(c.font);
		paint.setTypeface(Typeface.create(
				"sans-serif", Typeface.NORMAL));
		paint.setColor(forcedColor != null
				? forcedColor :
				PcUi.rgb(c.value(!c.active()
				? "DisableColor" : c.pressed || c.checked
				? "SelectColor" : "Color", ""),
				c.color));
		paint.setShadowLayer(1f, 0f, 1f,
				c.borderColor);

		float textX;
		if (forceLeft) {
			textX = c.x + 18f;
		} else {
			textX = c.x + (drawWidth
					- paint.measureText(label)) / 2f;
			textX += androidTouch ? 0
					: c.number("LabelXOffset", 0);
		}
		float baseline = androidTouch
				? c.y + (drawHeight - (
						paint.getFontMetrics().ascent
						+ paint.getFontMetrics().descent)) / 2f
				: c.y + c.number("LabelYOffset", 0)
					- paint.getFontMetrics().ascent;
		// Normally clipped to the draw width; only forceLeft lets a long label spill right, up to
		// the parent's edge.
		float clipRight = c.x + drawWidth;
		if (forceLeft) {
			clipRight = Math.max(clipRight,
					paint.measureText(label)
					+ textX + 2f);
			if (c.parent != null) {
				clipRight = Math.min(clipRight,
						c.parent.x + c.parent.w);
			}
		}
		canvas.save();
		canvas.clipRect(c.x, c.y, clipRight,
				c.y + drawHeight);
		canvas.drawText(label, textX, baseline, paint);
		canvas.restore();
		paint.clearShadowLayer();
	}
}
