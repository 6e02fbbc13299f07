/*
 * Base for reward pages: it parses reward tokens, draws reward cells and claim dots, and runs a
 * scrollable item-detail popup. details fills the popup. drawRewardDetails paints it and records
 * its rectangle and scroll range, which overlayTouch then uses, so the popup has to be drawn
 * before drags on it scroll. hasClaimableReward here always returns false and is overridden by the
 * pages.
 */
package net.evnelix.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

abstract class PcRewardWindow extends PcServiceWindow {
    static final class Reward {
        int genre, detail, count, effect, hours;
        boolean locked;

        /**
         * Fields are genre, detail, locked flag and count, then optional effect and hours. "1, 10,
         * 0, 5" gives an unlocked count of 5 with no effect or expiry. Fewer than four fields, or
         * a detail or count of 0 or less, returns null.
         */
        static Reward parse(String token) {
            String[] parts = token.trim().split("\\s*,\\s*");
            if (parts.length < 4) return null;
            Reward reward = new Reward();
            reward.genre = n(parts, 0);
            reward.detail = n(parts, 1);
            reward.locked = n(parts, 2) != 0;
            reward.count = n(parts, 3);
            reward.effect = n(parts, 4);
            reward.hours = n(parts, 5);
            return reward.detail > 0 && reward.count > 0 ? reward : null;
        }

        static int n(String[] parts, int index) {
            try { return index < parts.length ? Integer.parseInt(parts[index]) : 0; }
            catch (Exception ignored) { return 0; }
        }
    }

    private final InventoryUi catalog;
    private final PcItemDetails itemDetails;
    private final String rewardDotImage;
    private final int rewardDotFrame;
    private final int rewardDotWidth;
    private final int rewardDotHeight;
    private Bitmap rewardDotBitmap;
    private Reward detailItem;
    private String detailTitle = "";
    private List<PcItemDetails.Line> detailLines = Collections.emptyList();
    private final RectF detailRect = new RectF();
    private float detailScroll;
    private float detailLastY;
    private float detailMaxScroll;
    private boolean detailTouch;

    PcRewardWindow(PreviewActivity activity, String file) throws IOException {
        super(activity, file);
        catalog = activity.itemCatalog();
        PcUi.Control sourceDot = controls.get("RewardTabDot");
        // Pages without the dot take it from UiMocNap. With no dot anywhere the image is empty and
        // claimableDot draws nothing. Sizes default to 12 and stay at least 1.
        if (sourceDot == null) sourceDot = read("UiMocNap").get("RewardTabDot");
        rewardDotImage = sourceDot == null ? "" : sourceDot.value("Image", "");
        rewardDotFrame = sourceDot == null ? 0 : sourceDot.number("Frame", 0);
        rewardDotWidth = sourceDot == null ? 12 : Math.max(1, sourceDot.number("Width", 12));
        rewardDotHeight = sourceDot == null ? 12 : Math.max(1, sourceDot.number("Height", 12));
        // Both readers close once PcItemDetails is built; a missing asset throws out of the
        // constructor.
        try (InputStreamReader item = new InputStreamReader(activity.getAssets().open("item-magic-desc.ini"),
                StandardCharsets.UTF_8);
             InputStreamReader skill = new InputStreamReader(activity.getAssets().open("skills.tsv"),
                 StandardCharsets.UTF_8)) {
            itemDetails = new PcItemDetails(item, skill);
        }
    }

    void root(Canvas canvas) {
        ui.image(canvas, controls.get("Main"), 0, 0);
    }

    boolean hasClaimableReward() { return false; }

    /**
     * The sprite loads on first use and is tried again on the next call if that load fails. The
     * dot aligns to the control's top-right corner.
     */
    void claimableDot(Canvas canvas, PcUi.Control dot, boolean claimable) {
        if (claimable && dot != null && dot.shown() && !rewardDotImage.isEmpty()) {
            if (rewardDotBitmap == null) rewardDotBitmap = sprites.bitmapFile(rewardDotImage, rewardDotFrame);
            if (rewardDotBitmap == null) return;
            float dx = dot.x + dot.w - rewardDotWidth;
            float dy = dot.y;
            ui.icon(canvas, rewardDotBitmap, new RectF(dx, dy, dx + rewardDotWidth, dy + rewardDotHeight));
        }
    }

    /**
     * The fallback applies per coordinate: a value of "40" keeps the default y.
     */
    int[] pair(PcUi.Control row, String key, int x, int y) {
        String[] parts = row.value(key, x + "," + y).split(",");
        return new int[] { parts.length > 0 ? num(parts[0]) : x, parts.length > 1 ? num(parts[1]) : y };
    }

    /**
     * The limit -1 keeps trailing empty fields, so "a;;" split on ";" gives three parts. The
     * delimiter is a regular expression.
     */
    static String[] split(String value, String delimiter) {
        if (value == null || value.isEmpty()) return new String[0];
        return value.split(delimiter, -1);
    }

    private int rewardLevel(Reward reward) {
        return reward != null && reward.genre == 1 ? 1 : 0;
    }

    /**
     * The key uses level 1 for genre 1 and level 0 otherwise.
     */
    private String[] rewardMeta(Reward reward) {
        return reward == null ? null : catalog.metadata.get(
            catalog.key(0, reward.genre, reward.detail, 0, rewardLevel(reward)));
    }

    Bitmap rewardIcon(Reward reward) {
        String[] meta = rewardMeta(reward);
        // Fewer than five fields or a non-numeric fifth field yields no icon.
        if (meta == null || meta.length < 5) return null;
        try { return sprites.bitmap((int) Long.parseLong(meta[4])); }
        catch (Exception ignored) { return null; }
    }

    /**
     * Draws a 37-unit cell, outlined gold when effect is positive. done adds a veil and a check,
     * then the paint is set back to fill.
     */
    void reward(Canvas canvas, Reward reward, float x, float y, boolean done) {
        if (reward == null) return;
        RectF cell = new RectF(x, y, x + 37f, y + 37f);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xAA07100E); canvas.drawRect(cell, paint);
        outline(canvas, cell, reward.effect > 0 ? 0xFFFFCC45 : 0xFF82785B);
        Bitmap icon = rewardIcon(reward);
        if (icon != null) ui.icon(canvas, icon, cell);
        PcItemStack.draw(canvas, paint, cell, reward.count);
        if (done) {
            paint.setColor(0x88000000); canvas.drawRect(cell, paint);
            paint.setColor(0xFF55FF66); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3f);
            Path mark = new Path();
            mark.moveTo(x + 8f, y + 20f); mark.lineTo(x + 16f, y + 28f); mark.lineTo(x + 31f, y + 9f);
            canvas.drawPath(mark, paint); paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * The title comes from meta[2] or a fixed fallback. An expiry line is added when hours is
     * positive, and the popup scroll starts at the top.
     */
    void details(Reward reward) {
        if (reward == null) return;
        String[] meta = rewardMeta(reward);
        detailItem = reward;
        detailTitle = meta == null || meta.length <= 2 || meta[2].isEmpty() ? "Thông tin vật phẩm" : meta[2];
        String requirement = meta == null || meta.length <= 7 ? "" : meta[7];
        String description = PreviewActivity.lifeSkillItemDescription(
            0, reward.genre, reward.detail, rewardLevel(reward), 5, 0, reward.locked);
        detailLines = itemDetails.lines(description == null ? "" : description, reward.genre, 0,
            Math.max(1, reward.count), -1, reward.locked, requirement);
        if (reward.hours > 0) detailLines.add(new PcItemDetails.Line(
            "Hạn sử dụng sau khi nhận: " + duration(reward.hours), 0xFFFFDB4A));
        detailScroll = 0f;
        invalidate();
    }

    /**
     * 50 gives "2 ngày 2 giờ", 48 gives "2 ngày" and 5 gives "5 giờ".
     */
    private static String duration(int hours) {
        int days = hours / 24;
        int rest = hours % 24;
        if (days > 0 && rest > 0) return days + " ngày " + rest + " giờ";
        if (days > 0) return days + " ngày";
        return hours + " giờ";
    }

    /**
     * A null detailItem hides the popup; the title and lines stay but go unused.
     */
    void clearDetails() {
        detailItem = null;
        detailRect.setEmpty();
        detailMaxScroll = 0;
        detailScroll = 0;
        detailTouch = false;
    }

    /**
     * The tooltip is at most 320 wide and 24 narrower than the page, so a 300-wide page gets 276
     * at x 12.
     */
    void drawRewardDetails(Canvas canvas, float viewportBottom) {
        if (detailItem == null) return;
        paint.setColor(0x88000000); canvas.drawRect(0, 0, width, viewportBottom, paint);
        float tooltipWidth = Math.min(320f, width - 24f);
        PcItemTooltip.Result result = PcItemTooltip.draw(canvas, paint, detailTitle, 0xFFEEEEEE,
            detailLines, (width - tooltipWidth) / 2f, 12f, tooltipWidth,
            Math.max(92f, viewportBottom - 24f), detailScroll, rewardIcon(detailItem),
            detailItem.genre == 0, sprites);
        detailRect.set(result.rect);
        detailScroll = result.scroll;
        detailMaxScroll = result.maxScroll;
    }

    @Override void drawOverlay(Canvas canvas) { drawRewardDetails(canvas, height); }

    /**
     * While a popup is open, every event is consumed. A down outside it closes the popup, and
     * dragging up scrolls it within 0..detailMaxScroll.
     */
    @Override boolean overlayTouch(MotionEvent event, float x, float y) {
        if (detailItem == null) return false;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            if (!detailRect.contains(x, y)) { clearDetails(); invalidate(); return true; }
            detailTouch = true; detailLastY = y; return true;
        case MotionEvent.ACTION_MOVE:
            if (detailTouch) {
                detailScroll = Math.max(0, Math.min(detailMaxScroll, detailScroll + detailLastY - y));
                detailLastY = y; invalidate();
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            detailTouch = false; return true;
        default: return true;
        }
    }
}
