/*
 * Draws an item tooltip panel onto an Android Canvas and reports its bounds and scroll state. draw
 * sizes the width, wraps each body line into rows, and re-slices colour markup so each row keeps
 * its colours. It then paints the frame, icon, title, star row, clipped scrolling rows and a
 * scrollbar thumb. Markup of the form <color=...> is parsed in both sliceMarkup and text, and both
 * resolve colours through markupColor. Every helper mutates the shared Paint, so its colour, size
 * and typeface are left changed after a call.
 */
package net.evnelix.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PcItemTooltip {
    /**
     * Outcome of draw: the panel bounds, the scroll offset after clamping to [0, maxScroll], and
     * the largest usable scroll, which the caller passes back on the next draw.
     */
    static final class Result {
        final RectF rect;
        final float scroll;
        final float maxScroll;
        Result(RectF rect, float scroll, float maxScroll) {
            this.rect = rect;
            this.scroll = scroll;
            this.maxScroll = maxScroll;
        }
    }

    // Resolves a named colour or an "r,g,b" triple; anything else yields the fallback.
    private static int markupColor(String name, int fallback) {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "red": return Color.RED;
            case "green": return Color.GREEN;
            case "yellow": return Color.YELLOW;
            case "white": return Color.WHITE;
            case "metal": return 0xFFF6FF75;
            case "wood": return 0xFF00FF78;
            case "water": return 0xFF4E7CFF;
            case "fire": return 0xFFFF5A00;
            case "earth": return 0xFFFECFB3;
        }
        // Only a three-part split with all parts numeric reaches Color.rgb, so "10,20" or "a,b,c"
        // fall through to the fallback.
        try {
            String[] rgb = name.split(",");
            if (rgb.length == 3) {
                return Color.rgb(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
            }
        } catch (NumberFormatException ignored) {}
        return fallback;
    }

    // Returns the visible characters in [start, end), each prefixed with its explicit colour tag.
    private static String sliceMarkup(String line, int start, int end, int fallback) {
        // Only visible characters advance textIndex, so start and end are positions in the
        // tag-free text; a '<' with no later '>' counts as a visible character.
        StringBuilder out = new StringBuilder();
        int color = fallback;
        int textIndex = 0;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '<') {
                int close = line.indexOf('>', i);
                if (close >= 0) {
                    String tag = line.substring(i + 1, close);
                    // A bare <color> tag resets to the fallback, and any other tag is dropped
                    // without changing the colour.
                    if (tag.equals("color")) color = fallback;
                    else if (tag.startsWith("color=")) color = markupColor(tag.substring(6), fallback);
                    i = close;
                    continue;
                }
            }
            if (textIndex >= start && textIndex < end) {
                // Each emitted character carries its own <color=r,g,b> prefix, so a slice always
                // starts in the right colour even when its opening tag lies before start.
                out.append("<color=")
                        .append(Color.red(color)).append(',')
                        .append(Color.green(color)).append(',')
                        .append(Color.blue(color)).append('>')
                        .append(line.charAt(i));
            }
            textIndex++;
        }
        return out.toString();
    }

    private static void text(Canvas canvas, Paint paint, String text, float centerX, float baseline,
                             int size, int fallback) {
        // The alignment is saved here and restored at the end, but the colour, size, typeface and
        // style set below stay on the paint.
        Paint.Align align = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(fallback);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        paint.setShadowLayer(1f, 0f, 1f, Color.BLACK);
        if (text.contains("<color")) {
            // The visible width is measured on the cleaned text, so the coloured pieces drawn
            // left-aligned from centerX minus half that width end up centred like plain text.
            float width = paint.measureText(PcItemDetails.clean(text));
            paint.setTextAlign(Paint.Align.LEFT);
            float left = centerX - width / 2f;
            int color = fallback;
            for (int i = 0; i < text.length(); ) {
                if (text.charAt(i) == '<') {
                    int close = text.indexOf('>', i);
                    if (close >= 0) {
                        String tag = text.substring(i + 1, close);
                        if (tag.equals("color")) color = fallback;
                        else if (tag.startsWith("color=")) color = markupColor(tag.substring(6), fallback);
                        i = close + 1;
                        continue;
                    }
                }
                // Each piece runs to the next '<'. For rows built by sliceMarkup, that means one
                // character per drawText, because every character has its own tag.
                int next = text.indexOf('<', i + 1);
                if (next < 0) next = text.length();
                String piece = text.substring(i, next);
                paint.setColor(color);
                canvas.drawText(piece, left, baseline, paint);
                left += paint.measureText(piece);
                i = next;
            }
        } else {
            canvas.drawText(text, centerX, baseline, paint);
        }
        paint.clearShadowLayer();
        paint.setTextAlign(align);
    }

    private static void frame(Canvas canvas, Paint paint, float left, float top, float right,
                              float bottom) {
        // Draws a translucent fill, then nested outlines inset by 0, 1, 3 and 5 pixels, and leaves
        // the paint in FILL style for later fills.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(226, 0, 30, 19));
        canvas.drawRect(left, top, right, bottom, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.BLACK);
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setColor(0xFF636963);
        canvas.drawRect(left + 1f, top + 1f, right - 1f, bottom - 1f, paint);
        paint.setColor(0xFF313C39);
        canvas.drawRect(left + 3f, top + 3f, right - 3f, bottom - 3f, paint);
        paint.setColor(0xFF425552);
        canvas.drawRect(left + 5f, top + 5f, right - 5f, bottom - 5f, paint);
        // Alternating dashes along the top and bottom edges
        for (float x = left + 8f; x < right - 8f; x += 8f) {
            // Dashes are 4 px long every 8 px from left+8 and alternate colour by tile parity; for
            // example x = left+16 gives tile 2, so it uses the first colour.
            int tile = (int) (x - left) / 8;
            paint.setColor((tile & 1) == 0 ? 0xFF877E3B : 0xFF2E5C3F);
            canvas.drawLine(x, top + 2f, Math.min(x + 4f, right - 8f), top + 2f, paint);
            canvas.drawLine(x, bottom - 2f, Math.min(x + 4f, right - 8f), bottom - 2f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    private static void wrap(Paint paint, List<String> target, String text, float width) {
        paint.setTextSize(13f);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        String rest = text.trim();
        while (!rest.isEmpty()) {
            // breakText can return 0 for a very narrow width, and the floor of 1 keeps the loop
            // moving forward.
            int count = Math.max(1, paint.breakText(rest, true, Math.max(1f, width), null));
            if (count < rest.length()) {
                // The search starts at count itself, so a space that did not fit is still a valid
                // break point; a space at index 0 is ignored and the hard break is kept.
                int space = rest.lastIndexOf(' ', count);
                if (space > 0) count = space;
            }
            target.add(rest.substring(0, count).trim());
            rest = rest.substring(count).trim();
        }
    }

    static Result draw(Canvas canvas, Paint paint, String title, int titleColor,
                       List<PcItemDetails.Line> lines, float x, float desiredY, float desiredWidth,
                       float maxHeight, float scroll, Bitmap icon, boolean level,
                       PcSprites sprites) {
        String customTitle = title;
        // Append the first positive line level unless the title already carries one
        if (level && !title.matches("(?is).*\\[c\u1ea5p\\s+\\d+\\].*")) {
            for (PcItemDetails.Line line : lines) {
                if (line.level > 0) {
                    customTitle = title + " [c\u1ea5p " + line.level + "]";
                    break;
                }
            }
        }
        int color = titleColor;
        // Later lines override earlier ones, so the last line with a nonzero titleColor wins.
        for (PcItemDetails.Line line : lines) if (line.titleColor != 0) color = line.titleColor;

        paint.setTextSize(13f);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        float measured = 0f;
        boolean attributes = false;
        // Only attribute and set-member lines count towards the measured width, each
        // newline-separated part measured on its own.
        for (PcItemDetails.Line line : lines) {
            if (line.attribute || line.setMember) {
                attributes = true;
                for (String part : PcItemDetails.clean(line.text).split("\n")) {
                    measured = Math.max(measured, paint.measureText(part.trim()));
                }
            }
        }
        float width = desiredWidth;
        if (attributes) {
            // Example: a widest part of 250.4 px gives ceil 251 + 22 = 273, which is above the 220
            // minimum, so the width is 273.
            width = Math.max(220f, (float) Math.ceil(measured) + 22f);
            for (PcItemDetails.Line line : lines) {
                if (line.stars > 0) {
                    // The star row needs 19 + visible*21 pixels; for 7 stars, (7+1)/2 = 4 sprites
                    // gives 103.
                    width = Math.max(width, 19 + ((line.stars + 1) / 2) * 21);
                }
            }
            Rect clip = canvas.getClipBounds();
            // The width is capped to the clip width minus 16, and x is shifted so the panel keeps
            // an 8-pixel margin inside the clip.
            width = Math.min(width, Math.max(1, clip.width() - 16));
            x = Math.max(clip.left + 8, Math.min(x, clip.right - 8 - width));
        }
        float y = desiredY;

        List<PcItemDetails.Line> wrapped = new ArrayList<>();
        int stars = 0;
        for (PcItemDetails.Line line : lines) stars = Math.max(stars, line.stars);
        for (PcItemDetails.Line line : lines) {
            List<String> rows = new ArrayList<>();
            for (String part : PcItemDetails.clean(line.text).split("\n")) {
                // Rows are wrapped to width - 22, which matches the 11-pixel text inset on each
                // side used when drawing.
                wrap(paint, rows, part, width - 22f);
            }
            if (line.maxLines > 0 && rows.size() > line.maxLines) {
                String last = rows.get(line.maxLines - 1);
                // Code points are removed from the end of the last kept row until the row plus an
                // ellipsis fits, so surrogate pairs are never split.
                while (!last.isEmpty() && paint.measureText(last + "\u2026") > width - 22f) {
                    last = last.substring(0, last.offsetByCodePoints(last.length(), -1));
                }
                rows = new ArrayList<>(rows.subList(0, line.maxLines));
                rows.set(line.maxLines - 1, last.trim() + "\u2026");
            }
            String clean = PcItemDetails.clean(line.text);
            int cleanIndex = 0;
            for (String row : rows) {
                String out = row;
                if (line.text.contains("<color")) {
                    // Each row is found in the cleaned text after the previous match, and that
                    // visible range is re-cut from the markup so the row keeps its colours. If the
                    // row is not found, as with an ellipsised row, it is drawn uncoloured.
                    int found = clean.indexOf(row, cleanIndex);
                    if (found >= 0) {
                        out = sliceMarkup(line.text, found, found + row.length(), line.color);
                        cleanIndex = found + row.length();
                    }
                }
                wrapped.add(new PcItemDetails.Line(out, line.color));
            }
        }

        paint.setTextSize(14f);
        paint.setTypeface(Typeface.MONOSPACE);
        // A leveled title too wide for one row takes two title rows, so the content starts at 46
        // instead of 28.
        float contentOffset = level && paint.measureText(customTitle) > width - 22f ? 46f : 28f;
        float starOffset = stars > 0 ? 24f : 0f;
        float minHeight = contentOffset + starOffset + 8f;
        // Example: offset 28, no stars and 10 rows gives 36 + 180 = 216; with maxHeight 150 the
        // height is 150, the view is 114 and maxScroll is 180 - 114 = 66.
        float height = Math.max(minHeight, Math.min(maxHeight, Math.max(minHeight,
                contentOffset + starOffset + 8f + wrapped.size() * 18f)));
        float view = Math.max(1f, height - contentOffset - starOffset - 8f);
        float maxScroll = Math.max(0f, wrapped.size() * 18f - view);
        scroll = Math.max(0f, Math.min(scroll, maxScroll));
        RectF rect = new RectF(x, y, x + width, y + height);

        frame(canvas, paint, rect.left, rect.top, rect.right, rect.bottom);

        if (icon != null) {
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(icon, x + 8f, y + 8f, paint);
        }

        float textLeft = x + 11f;
        float textWidth = Math.max(1f, width - 22f);
        paint.setTextSize(14f);
        paint.setTypeface(Typeface.MONOSPACE);
        String drawTitle = customTitle.replace('\n', ' ').trim();
        List<String> titleRows = new ArrayList<>();
        // A leveled title may use two rows and a plain title one; the last allowed row is
        // ellipsised instead of wrapped.
        int titleLimit = level ? 2 : 1;
        while (!drawTitle.isEmpty() && titleRows.size() < titleLimit) {
            if (titleRows.size() == titleLimit - 1) {
                titleRows.add(TextUtils.ellipsize(drawTitle, new TextPaint(paint), textWidth,
                        TextUtils.TruncateAt.END).toString());
                break;
            }
            int count = Math.max(1, paint.breakText(drawTitle, true, textWidth, null));
            if (count < drawTitle.length()) {
                int space = drawTitle.lastIndexOf(' ', count);
                if (space > 0) count = space;
            }
            titleRows.add(drawTitle.substring(0, count).trim());
            drawTitle = drawTitle.substring(count).trim();
        }
        for (int i = 0; i < titleRows.size(); i++) {
            text(canvas, paint, titleRows.get(i), textLeft + textWidth / 2f,
                    y + 21f + i * 18, 14, color);
        }

        if (stars > 0) {
            // Half the star count picks the sprite tier, rounded down to 10, 9, 7, 6 or 5, and
            // anything below 5 uses tier 1; for example 13 stars gives rank 6.
            int rank = stars / 2;
            int spriteRank = rank >= 10 ? 10 : rank >= 9 ? 9 :
                    rank >= 7 ? 7 : rank >= 6 ? 6 : rank >= 5 ? 5 : 1;
            int visible = (stars + 1) / 2;
            // The sprites are 18 px wide with a 3 px gap, so the row spans visible*21 - 3 pixels
            // and is centred in the panel.
            float startX = x + (width - (visible * 21 - 3)) / 2f;
            for (int i = 0; i < visible; i++) {
                // An odd star count ends with a half-star sprite
                boolean half = i * 2 + 1 == stars;
                Bitmap bitmap = sprites.bitmapFile(String.format(Locale.ROOT,
                        "\\spr\\item\\equip\\itemtips\\%02d%s.spr", spriteRank,
                        half ? "_2" : ""), 0);
                if (bitmap != null) {
                    paint.setColor(Color.WHITE);
                    canvas.drawBitmap(bitmap, null,
                            new RectF(startX + i * 21, y + contentOffset + 2f,
                                    startX + i * 21 + 18, y + contentOffset + 20f), paint);
                }
            }
        }

        canvas.save();
        // The clip keeps scrolled rows inside the frame and below the title and star area; save
        // and restore undo it before the scrollbar is drawn.
        canvas.clipRect(x + 6f, y + contentOffset + starOffset, x + width - 6f,
                y + height - 7f);
        for (int i = 0; i < wrapped.size(); i++) {
            PcItemDetails.Line line = wrapped.get(i);
            text(canvas, paint, line.text, rect.centerX(),
                    y + contentOffset + starOffset + 14f + i * 18f - scroll, 13, line.color);
        }
        canvas.restore();

        if (maxScroll > 0f) {
            // The thumb length is proportional to view over content, with a minimum of 12 px.
            // Using the numbers above, 114*114/180 ≈ 72.2, and the thumb travels (114 - 72.2) *
            // scroll / 66.
            float thumb = Math.max(12f, view * view / (wrapped.size() * 18f));
            float thumbY = y + contentOffset + starOffset + (view - thumb) * scroll / maxScroll;
            paint.setColor(0xFFFFDB4A);
            canvas.drawRect(x + width - 5f, thumbY, x + width - 2f, thumbY + thumb, paint);
        }
        return new Result(rect, scroll, maxScroll);
    }

    static void button(Canvas canvas, Paint paint, RectF rect, String text) {
        // Draws a filled box with an outer outline and an outline inset by 2 px, then centres the
        // label with its baseline 4 px below the vertical centre in a fixed colour.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(238, 18, 47, 35));
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(0xFF636963);
        canvas.drawRect(rect, paint);
        paint.setColor(0xFF425552);
        canvas.drawRect(rect.left + 2f, rect.top + 2f, rect.right - 2f, rect.bottom - 2f, paint);
        paint.setStyle(Paint.Style.FILL);
        text(canvas, paint, text, rect.centerX(), rect.centerY() + 4f, 13, 0xFFD7D39A);
    }
}
