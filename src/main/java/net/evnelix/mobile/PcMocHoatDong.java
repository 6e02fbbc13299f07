/*
 * Shows an activity-points window with eight milestone rows, each holding five reward slots (the
 * last two gated by a battle pack), above a paged grid of activities shown eight per page. show()
 * sends a service request and then calls update(), which reads the shared PcRewardState and task
 * map. update() reparses only when a revision number moves or the task map differs, and then
 * refreshes button states and redraws. draw() renders from the parsed milestones, gifts and
 * activities. activate() turns control ids into paging or service actions, and touch() opens
 * details for the reward slot under the point.
 */
package net.evnelix.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** "Mốc hoạt động" window: activity-point milestones, their rewards and the activity list. */
final class PcMocHoatDong extends PcRewardWindow {
    /**
     * Indexed [row][column] and rebuilt whole by parseMilestones; columns 3 and 4 are the VIP
     * slots, drawn shifted and locked without a battle pack.
     */
    private final Reward[][] gifts = new Reward[8][5];
    private final PcUi.Control close, title, current, time, battlePack, left, right;
    private MocHoatDongData.Milestones milestones = new MocHoatDongData.Milestones();
    private List<MocHoatDongData.Activity> activities = Collections.emptyList();
    private Map<Integer, Integer> tasks = Collections.emptyMap();
    /**
     * Both revisions start at -1 so that the first update() parses whatever the state holds,
     * unless a revision is itself -1.
     */
    private int world, page, milestoneRevision = -1, infoRevision = -1;

    PcMocHoatDong(PreviewActivity owner) throws IOException {
        super(owner, "UiMocHoatDong");
        bind(PcUi.Kind.TEXT, "Title", "TichLuyHienTai", "ThoiGian");
        bind(PcUi.Kind.BUTTON, "Close", "BattlePack", "RowButton", "LeftBtn", "RightBtn");
        close = controls.get("Close"); title = controls.get("Title");
        current = controls.get("TichLuyHienTai"); time = controls.get("ThoiGian");
        battlePack = controls.get("BattlePack"); left = controls.get("LeftBtn"); right = controls.get("RightBtn");
        // The template row is hidden and cloned into Claim_0..Claim_7, 40 px apart from y 114;
        // updateButtons(), draw() and activate() look these names up.
        PcUi.Control template = controls.get("RowButton"); if (template != null) template.visible = false;
        for (int i = 0; i < 8; i++) {
            PcUi.Control c = copy("RowButton", "Claim_" + i, 450f, 114 + i * 40);
            if (c != null) { c.kind = PcUi.Kind.BUTTON; c.visible = true; }
        }
        // Gives the claim and paging buttons an enabled state before any milestone data has been
        // parsed.
        updateButtons();
    }

    @Override void show() {
        super.show();
        page = 0;
        // The state is read before the request so the request carries the current world, and
        // update(s) draws what is already held while the reply is pending.
        PcRewardState s = PcRewardState.read(); world = s.world;
        sent(PreviewActivity.serviceAction(13, world, 4, 0));
        update(s);
    }

    void update(PcRewardState s) {
        if (!opened()) return;
        // Losing the online flag closes the window instead of showing stale data.
        if (!s.online) { dismiss(); return; }
        world = s.world;
        boolean changed = false;
        if (s.activityMilestone.revision != milestoneRevision) {
            milestoneRevision = s.activityMilestone.revision;
            parseMilestones(s.activityMilestone.data);
            changed = true;
        }
        if (s.activityInfo.revision != infoRevision) {
            infoRevision = s.activityInfo.revision;
            activities = MocHoatDongData.activities(s.activityInfo.data);
            // Keeps the page in range when the list shrinks: on page 2, a drop to 9 activities
            // gives lastPage 1, so page becomes 1.
            page = Math.min(page, lastPage());
            changed = true;
        }
        Map<Integer, Integer> fresh = PcServices.State.read().tasks;
        // The map is copied so the next equals() check compares against a snapshot taken here.
        if (!fresh.equals(tasks)) { tasks = new HashMap<Integer, Integer>(fresh); changed = true; }
        if (changed) { updateButtons(); invalidate(); }
    }

    private void parseMilestones(String data) {
        milestones = MocHoatDongData.milestones(data);
        // A null reward string is parsed as "", so every cell gets whatever Reward.parse returns
        // for an empty entry.
        for (int r = 0; r < 8; r++) for (int c = 0; c < 5; c++)
            gifts[r][c] = Reward.parse(
                    milestones.rewards[r][c] == null ? "" : milestones.rewards[r][c]);
    }

    /**
     * Java integer division truncates toward zero, so 0 activities gives (-1)/8 = 0 and one page;
     * 17 activities gives 16/8 = 2, which is pages 0 to 2.
     */
    private int lastPage() { return Math.max(0, (activities.size() - 1) / 8); }

    private void updateButtons() {
        for (int r = 0; r < 8; r++) {
            PcUi.Control c = controls.get("Claim_" + r);
            // Uses the same rule as hasClaimableReward: a positive target, enough points, and a
            // normal reward not yet claimed.
            if (c != null) c.enabled = milestones.target[r] > 0
                && milestones.points >= milestones.target[r] && milestones.normalClaimed[r] == 0;
        }
        if (left != null) left.enabled = page > 0;
        if (right != null) right.enabled = page < lastPage();
    }

    private String buttonLabel(int index) {
        // A target of zero or less counts as not reached, so such a row never offers a claim.
        if (milestones.target[index] <= 0 || milestones.points < milestones.target[index]) return "Chưa đạt";
        return milestones.normalClaimed[index] != 0 ? "Đã nhận" : "Nhận";
    }

    @Override boolean hasClaimableReward() {
        for (int i = 0; i < 8; i++) if (milestones.target[i] > 0
            && milestones.points >= milestones.target[i] && milestones.normalClaimed[i] == 0)
            return true;
        return false;
    }

    @Override void draw(Canvas canvas) {
        if (!embedded()) {
            root(canvas); ui.text(canvas, title, "Thưởng Hoạt Động"); ui.button(canvas, close);
        }
        // Locale.ROOT with %,d groups digits with commas on any device locale, so 12345 shows as
        // "12,345".
        ui.text(canvas, current, "Hiện có " + String.format(Locale.ROOT, "%,d", milestones.points) + " điểm hoạt động");
        ui.text(canvas, time, "- làm mới mỗi tuần -");
        ui.button(canvas, battlePack, milestones.battlePackDays > 0
                ? "Đã mở khóa - còn " + milestones.battlePackDays + " ngày" : "Mở khóa Battle Pack");
        for (int r = 0; r < 8; r++) {
            float y = 105 + r * 40;
            label(canvas, (r + 1) + ". Khi đạt " + String.format(Locale.ROOT, "%,d", milestones.target[r]) + " điểm", 20, y, 205, 21, 12, Color.WHITE);
            // The progress bar fills 92 px in proportion, capped at full; 150 points against a
            // target of 200 gives 0.75, or 69 px.
            float ratio = milestones.target[r] <= 0 ? 0 : Math.min(1f,
                    milestones.points / (float) milestones.target[r]);
            paint.setColor(0xFF292D27); canvas.drawRect(20, y + 25, 112, y + 30, paint);
            paint.setColor(0xFF56A73D); canvas.drawRect(20, y + 25, 20 + 92 * ratio, y + 30, paint);
            for (int c = 0; c < 5; c++) {
                // Free columns 0 to 2 grey out by normalClaimed, and VIP columns 3 and 4 by
                // vipClaimed.
                boolean vip = c > 2, claimed = vip ? milestones.vipClaimed[r] != 0 : milestones.normalClaimed[r] != 0;
                float x = reward(230, c, vip);
                reward(canvas, gifts[r][c], x, y, claimed);
                // Empty VIP cells get no lock overlay.
                if (vip && milestones.battlePackDays <= 0 && gifts[r][c] != null)
                    lockBadge(canvas, x, y);
            }
            PcUi.Control btn = controls.get("Claim_" + r);
            if (btn != null) { ui.button(canvas, btn, buttonLabel(r)); claimableDot(canvas, btn, btn.active()); }
        }
        drawActivities(canvas);
        ui.button(canvas, left); ui.button(canvas, right);
        label(canvas, (page + 1) + "/" + (lastPage() + 1), 435, 611, 30, 20, 11, 0xFFD7CFAF);
    }

    private void drawActivities(Canvas canvas) {
        int first = page * 8;
        for (int i = 0; i < 8; i++) {
            int index = first + i; if (index >= activities.size()) break;
            MocHoatDongData.Activity a = activities.get(index);
            // Two columns 245 px apart and rows 45 px apart; slot i = 5 lands at x 265, y 535.
            float x = 20 + (i % 2) * 245; float y = 445 + (i / 2) * 45; RectF square = new RectF(x, y, x + 37, y + 37);
            paint.setColor(a.open > 0 ? 0xCC07100E : 0xCC242424); canvas.drawRect(square, paint); outline(canvas, square, a.open > 0 ? 0xFF887842 : 0xFF555555);
            int detail = MocHoatDongData.iconDetail(a.id);
            if (detail > 0) {
                Reward icon = new Reward(); icon.genre = MocHoatDongData.iconGenre(a.id); icon.detail = detail; icon.count = 1;
                // Falls back to a numbered badge when the id has no icon mapping or no bitmap
                // loads.
                Bitmap bitmap = rewardIcon(icon); if (bitmap != null) ui.icon(canvas, bitmap, square); else activityBadge(canvas, a.id, square, a.open > 0);
            } else activityBadge(canvas, a.id, square, a.open > 0);
            int color = a.open > 0 ? 0xFF0DFF00 : 0xFF777777; int limit = a.open > 0 ? 0xFFFFEBD6 : 0xFF707070;
            label(canvas, MocHoatDongData.name(a.id), x + 42, y - 2, 198, 17, 12, color);
            label(canvas, MocHoatDongData.limits(a, tasks), x + 42, y + 12, 198, 17, 11, limit);
            label(canvas, MocHoatDongData.schedule(a), x + 42, y + 25, 198, 17, 10, limit);
        }
    }

    private void activityBadge(Canvas canvas, int id, RectF square, boolean open) {
        paint.setColor(open ? 0xFF316B58 : 0xFF4A4A4A);
        canvas.drawCircle(square.centerX(), square.centerY(), 15, paint);
        paint.setColor(Color.WHITE); paint.setTextSize(11);
        String text = Integer.toString(id);
        // Centres the id text horizontally by its measured width and vertically by half the font
        // ascent.
        canvas.drawText(text, square.centerX() - paint.measureText(text) / 2,
                square.centerY() - paint.getFontMetrics().ascent / 2 - 2, paint);
    }

    private void lockBadge(Canvas canvas, float x, float y) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(0x66000000);
        canvas.drawRect(x, y, x + 37, y + 37, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); paint.setColor(0xFF7A7352);
        // The style is restored to FILL because draw() and activityBadge() set only the colour
        // before filling shapes.
        canvas.drawRect(x + 1, y + 1, x + 36, y + 36, paint); paint.setStyle(Paint.Style.FILL);
    }

    @Override void activate(String id) {
        if (id.equals("Close")) { dismiss(); return; }
        if (id.equals("BattlePack")) {
            sent(PreviewActivity.serviceAction(13, world, 6, 0)); return;
        }
        // Paging calls updateButtons so the arrows disable at either end.
        if (id.equals("LeftBtn")) { if (page > 0) { --page; updateButtons(); invalidate(); } return; }
        if (id.equals("RightBtn")) { if (page < lastPage()) { ++page; updateButtons(); invalidate(); } return; }
        if (id.startsWith("Claim_")) {
            int row = num(id.substring(6)); PcUi.Control c = controls.get(id);
            // Sends a 1-based row number, and only while the button is active.
            if (row >= 0 && row < 8 && c != null && c.active())
                sent(PreviewActivity.serviceAction(13, world, 5, row + 1));
        }
    }

    @Override void touch(float x, float y, boolean down) {
        for (int r = 0; r < 8; r++) for (int c = 0; c < 5; c++) {
            // Uses the same slot geometry as draw(), so the hit boxes match the drawn 37 px icons.
            float ix = reward(230, c, c > 2), iy = 105 + r * 40; Reward item = gifts[r][c];
            if (item != null && x >= ix && x < ix + 37 && y >= iy && y < iy + 37) { details(item); return; }
        }
    }

    private float reward(float start, int column, boolean vip) {
        // VIP columns get an extra 15 px gap; column 3 starts at 230 + 120 + 15 = 365.
        return start + column * 40 + (vip ? 15 : 0);
    }
}
