/*
 * Hosts five reward pages behind one tab strip and shows only the selected page, inside a
 * scrollable content band below the tabs. The constructor builds the tabs and badge dots from
 * templates in the UiMocNap layout and creates every page. show and select choose a page and reset
 * the scroll, and update pushes a fresh PcRewardState into all pages. menuHasClaimableReward polls
 * the service in a timed sequence and asks the pages about rewards. Touches go first to the page's
 * detail popup, then to scrolling and page buttons in page coordinates.
 */
package net.evnelix.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.IOException;

import net.evnelix.mobile.preview.R;

final class PcRewardHub extends PcRewardWindow {
    static final int VIEW_DIEM_DANH = 0;
    static final int VIEW_HOAT_DONG = 1;
    static final int VIEW_BXH = 2;
    static final int VIEW_MOC_NAP = 3;
    static final int VIEW_THUONG_MOC = 4;
    static final int VIEW_COUNT = 5;

    /**
     * Top of the content band in panel units; page content is clipped to start here, below the tab
     * strip.
     */
    private static final float CONTENT_TOP = 66f;

    private final String[] labels;
    private final PcServiceWindow[] pages = new PcServiceWindow[VIEW_COUNT];
    private final PcUi.Control[] dots = new PcUi.Control[VIEW_COUNT];
    private final PcUi.Control close;
    private int selected = VIEW_MOC_NAP;
    private float scrollY;
    /**
     * Bottom of the content band, recomputed by viewport; clipping, maxScroll and the detail
     * dimming all use it.
     */
    private float visibleBottom = 652f;
    private int badgeWorld = -1;
    private long badgeCycleAt;
    private int badgeRequest;
    private long badgeRequestAt;
    private boolean dragging;
    private float downX;
    private float downY;
    private float lastY;
    private long downAt;
    private PcUi.Control pagePressed;

    PcRewardHub(PreviewActivity activity) throws IOException {
        super(activity, "UiMocNap");
        bind(PcUi.Kind.BUTTON, "Close", "RowButton");
        bind(PcUi.Kind.IMAGE, "RewardTabDot");
        close = controls.get("Close");
        if (close != null) {
            close.x = 496;
            close.y = 5;
        }
        PcUi.Control template = controls.get("RowButton");
        if (template != null) template.visible = false;
        PcUi.Control dotTemplate = controls.get("RewardTabDot");
        labels = new String[] {
            activity.getString(R.string.reward_tab_attendance),
            activity.getString(R.string.reward_tab_activity),
            activity.getString(R.string.reward_tab_rank),
            activity.getString(R.string.reward_tab_spending),
            activity.getString(R.string.reward_tab_milestone)
        };
        if (dotTemplate != null) dotTemplate.visible = false;
        // Tabs are 90 wide on a 94-unit pitch starting at x 29, so tab 4 spans 405 to 495. Each
        // dot sits in its tab's top-right 12 units and stays hidden until draw finds that page
        // claimable. A missing template leaves the tab or dot null, and draw skips it.
        for (int i = 0; i < VIEW_COUNT; i++) {
            PcUi.Control tab = copy("RowButton", "RewardTab_" + i, 29 + i * 94, 34);
            if (tab != null) {
                tab.kind = PcUi.Kind.BUTTON;
                tab.visible = true;
                tab.w = 90f;
                tab.h = 27f;
                dots[i] = copy("RewardTabDot", "RewardTabDot_" + i, tab.x + tab.w - 12f, tab.y);
                if (dots[i] != null) {
                    dots[i].kind = PcUi.Kind.IMAGE;
                    dots[i].visible = false;
                }
            }
        }
        // Every entry must be a PcRewardWindow subclass, because select, draw and drawOverlay cast
        // each page to it and update casts each slot to its own class.
        pages[VIEW_DIEM_DANH] = new PcHoatDong(activity);
        pages[VIEW_HOAT_DONG] = new PcMocHoatDong(activity);
        pages[VIEW_BXH] = new PcBXHTongHop(activity);
        pages[VIEW_MOC_NAP] = new PcMocNap(activity);
        pages[VIEW_THUONG_MOC] = new PcDaTauMilestones(activity);
        for (PcServiceWindow page : pages) page.attach(this::invalidate, this::dismiss);
    }

    /**
     * On a fresh open this also schedules show on the other pages at 900 ms steps, skipping the
     * selected one. With selected 3, pages 0, 1 and 2 come at 900, 1800 and 2700 ms, and the loop
     * stops before index 4. Each callback checks opened, so a hub closed in the meantime starts
     * nothing.
     */
    void show(int view) {
        boolean was = opened();
        if (!was) super.show();
        select(view);
        if (was) return;
        long delay = 900L;
        for (int index = 0; index < VIEW_COUNT - 1; index++) {
            if (index == selected) continue;
            int page = index;
            activity.getWindow().getDecorView().postDelayed(() -> {
                if (opened()) pages[page].show();
            }, delay);
            delay += 900L;
        }
    }

    /**
     * Out-of-range numbers land on the first or last page. Details are cleared on every page, so
     * an old popup does not return when its tab is chosen again. clampScroll runs after show
     * because the new page's content height sets the range.
     */
    private void select(int view) {
        selected = Math.max(0, Math.min(VIEW_COUNT - 1, view));
        scrollY = 0;
        clearPagePress();
        for (PcServiceWindow page : pages) ((PcRewardWindow) page).clearDetails();
        pages[selected].show();
        clampScroll();
        invalidate();
    }

    /**
     * Ignored while closed, and going offline dismisses the hub. Scroll is clamped afterwards
     * because new data can shrink the page.
     */
    void update(PcRewardState state) {
        if (!opened()) return;
        if (!state.online) { dismiss(); return; }
        ((PcHoatDong) pages[VIEW_DIEM_DANH]).update(state);
        ((PcMocHoatDong) pages[VIEW_HOAT_DONG]).update(state);
        ((PcBXHTongHop) pages[VIEW_BXH]).update(state);
        ((PcMocNap) pages[VIEW_MOC_NAP]).update(state);
        ((PcDaTauMilestones) pages[VIEW_THUONG_MOC]).update(state);
        clampScroll();
    }

    /**
     * Works while closed and reads a fresh snapshot. Polling restarts every 15 s or when the world
     * changes, and each restart allows up to four requests of types 1, 4, 7 and 2 in that order. A
     * failed send retries the same type after the wait, and sending happens only while the hub is
     * closed. Four of the five pages are consulted.
     */
    boolean menuHasClaimableReward() {
        PcRewardState state = PcRewardState.read();
        if (!state.online) return false;
        long now = SystemClock.elapsedRealtime();
        if (badgeWorld != state.world || badgeCycleAt == 0L || now - badgeCycleAt >= 15_000L) {
            badgeWorld = state.world;
            badgeCycleAt = now;
            badgeRequest = 0;
            badgeRequestAt = 0;
        }
        if (!opened() && badgeRequest < 4 && now >= badgeRequestAt) {
            int[] types = { 1, 4, 7, 2 };
            int type = types[badgeRequest];
            int detail = type == 1 ? 10 : 0;
            boolean sent = PreviewActivity.serviceAction(13, state.world, type, detail);
            // Request the badge sources one after another, at most one attempt per second.
            badgeRequestAt = now + 1_000L;
            if (sent) badgeRequest++;
        }
        boolean claimable = false;
        // Each page is fed the state before it is asked, so its answer reflects this snapshot even
        // though update returns early while closed.
        if (state.attendance.revision > 0 && !state.attendance.data.isEmpty()) { ((PcHoatDong) pages[VIEW_DIEM_DANH]).update(state); claimable |= ((PcRewardWindow) pages[VIEW_DIEM_DANH]).hasClaimableReward(); }
        if (state.activityMilestone.revision > 0 && !state.activityMilestone.data.isEmpty()) { ((PcMocHoatDong) pages[VIEW_HOAT_DONG]).update(state); claimable |= ((PcRewardWindow) pages[VIEW_HOAT_DONG]).hasClaimableReward(); }
        if (state.combinedRank.revision > 0 && !state.combinedRank.data.isEmpty()) { ((PcBXHTongHop) pages[VIEW_BXH]).update(state); claimable |= ((PcRewardWindow) pages[VIEW_BXH]).hasClaimableReward(); }
        if (state.mocNap.revision > 0 && !state.mocNap.data.isEmpty()) { ((PcMocNap) pages[VIEW_MOC_NAP]).update(state); claimable |= ((PcRewardWindow) pages[VIEW_MOC_NAP]).hasClaimableReward(); }
        return claimable;
    }

    @Override float panelTop(int width, float scale) { return 8f; }
    /**
     * Fits the panel within 8-unit margins, taking its height as 430, but never below 0.72. A
     * 360-high screen gives 344/430 = 0.8 if the width allows, while 300 high would give 0.67 and
     * is raised to 0.72.
     */
    @Override float panelScale(int width, int height) {
        float available = Math.min((width - 16f) / this.width, (height - 16f) / 430f);
        return Math.max(0.72f, available);
    }
    @Override float panelLeft(int width, float scale) { return (width - this.width * scale) / 2f; }

    @Override void viewport(float width, float height) {
        visibleBottom = Math.max(146f, Math.min(this.height, height - 8f));
        clampScroll();
    }
    /**
     * Page content starts at y 0, so a 900-tall page with visibleBottom 600 can scroll at most
     * 300.
     */
    private float maxScroll() { return Math.max(0f, pages[selected].contentHeight() - visibleBottom); }
    private void clampScroll() { scrollY = Math.max(0f, Math.min(scrollY, maxScroll())); }

    /**
     * The page draws clipped and shifted by scrollY, and the tab strip band and rule are painted
     * after it.
     */
    @Override void draw(Canvas canvas) {
        root(canvas);
        canvas.save();
        canvas.clipRect(0f, CONTENT_TOP, width, visibleBottom);
        canvas.translate(0f, -scrollY);
        pages[selected].draw(canvas);
        canvas.restore();
        paint.setColor(0xEE101914); canvas.drawRect(5f, 28f, width - 5f, 66f, paint);
        paint.setColor(0xFF84784F); canvas.drawRect(5f, 65f, width - 5f, 66f, paint);
        for (int index = 0; index < VIEW_COUNT; index++) {
            PcUi.Control tab = controls.get("RewardTab_" + index);
            if (tab != null) { tab.checked = index == selected; ui.buttonScaled(canvas, tab, labels[index]); }
            PcUi.Control dot = dots[index];
            if (dot != null) {
                dot.visible = ((PcRewardWindow) pages[index]).hasClaimableReward();
                if (dot.visible) {
                    Bitmap badge = sprites.bitmapFile(dot.value("Image", ""), dot.number("Frame", 0));
                    ui.icon(canvas, badge, new RectF(dot.x, dot.y, dot.x + dot.w, dot.y + dot.h));
                }
            }
        }
        ui.button(canvas, close);
        float max = maxScroll();
        // The thumb is the track length times the visible share of the content, and at least 28.
        // With visibleBottom 600 and content 900, the track runs from 70 to 596 and the thumb is
        // 526 × 534/834 ≈ 337. At scrollY 150 of 300, its top is about 70 + 189 × 0.5 ≈ 165.
        if (max > 0f) {
            float track = visibleBottom - 4f, top = 70f;
            float thumb = Math.max(28f, (track - top) * (visibleBottom - CONTENT_TOP) / (pages[selected].contentHeight() - CONTENT_TOP));
            float thumbTop = top + (track - top - thumb) * (scrollY / max);
            paint.setColor(0x553D4F46); canvas.drawRoundRect(new RectF(width - 7f, top, width - 3f, track), 2f, 2f, paint);
            paint.setColor(0xFFB7A76B); canvas.drawRoundRect(new RectF(width - 7f, thumbTop, width - 3f, thumbTop + thumb), 2f, 2f, paint);
        }
    }

    @Override void drawOverlay(Canvas canvas) {
        ((PcRewardWindow) pages[selected]).drawRewardDetails(canvas, visibleBottom);
    }

    /**
     * The ten-character prefix RewardTab_ is cut off to get the index; RewardTabDot_ names do not
     * match it.
     */
    @Override void activate(String name) {
        if ("Close".equals(name)) dismiss();
        else if (name.startsWith("RewardTab_")) select(num(name.substring(10)));
    }

    @Override void scroll(float dx, float dy) { scrollY -= dy; clampScroll(); }

    private boolean childButton(PcUi.Control c) {
        return c.kind == PcUi.Kind.BUTTON && c.shown() && c.active()
            && !c.name.equals("Close") && !c.name.equals("CloseBtn") && !c.name.startsWith("Tab_");
    }

    private void clearPagePress() {
        if (pagePressed != null) pagePressed.pressed = false;
        pagePressed = null;
    }

    /**
     * Touches outside the content band return false. Inside it, y is shifted by scrollY into page
     * coordinates.
     */
    @Override boolean overlayTouch(MotionEvent event, float x, float y) {
        if (pages[selected].overlayTouch(event, x, y)) return true;
        if (y < CONTENT_TOP || y > visibleBottom) return false;
        float cy = y + scrollY;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = x; lastY = y; downY = y; downAt = SystemClock.elapsedRealtime(); dragging = false;
            clearPagePress();
            for (PcUi.Control c : pages[selected].controls.values()) {
                if (childButton(c) && c.contains(x, cy)) { pagePressed = c; c.pressed = true; break; }
            }
            invalidate();
            return true;
        case MotionEvent.ACTION_MOVE:
            if (Math.hypot(x - downX, y - downY) > 7.0) dragging = true;
            if (dragging) { clearPagePress(); scrollY -= y - lastY; clampScroll(); }
            lastY = y;
            invalidate();
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // A tap is an UP without a drag. A held button activates only if the finger is still
            // on it. With no held button, the page gets a touch that counts as long after 500 ms.
            // A cancel does neither.
            boolean tap = event.getActionMasked() == MotionEvent.ACTION_UP && !dragging;
            PcUi.Control target = pagePressed;
            clearPagePress();
            if (tap && target != null && target.contains(x, cy)) {
                pages[selected].activate(target.name);
            } else if (tap && target == null) {
                pages[selected].touch(x, cy, SystemClock.elapsedRealtime() - downAt > 500L);
            }
            invalidate();
            return true;
        default: return true;
        }
    }
}
