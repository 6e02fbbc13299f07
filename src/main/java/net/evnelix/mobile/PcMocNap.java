/*
 * Shows a spending-milestone window with eight rows, each holding a target, a claimed flag and up
 * to five rewards, all parsed from one string in the shared reward state. show() sends a service
 * request and calls update(), which reparses and redraws only when the data's revision changes.
 * parse() also sets each claim button's enabled state, while draw() and touch() share the row
 * geometry.
 */
package net.evnelix.mobile;

import android.graphics.Canvas;
import android.graphics.Color;

import java.io.IOException;
import java.util.Locale;

/** "Mốc nạp" window: spending milestones and their rewards. */
final class PcMocNap extends PcRewardWindow {
    private final Reward[][] gifts = new Reward[8][5];
    /**
     * Parallel per-row arrays, reset to 0 at the start of each parse.
     */
    private final int[] target = new int[8], claimed = new int[8];
    private final String[] labels = new String[8];
    private final PcUi.Control close, title, current, time;
    /**
     * A revision of -1 makes the first update() parse, unless the state's revision is itself -1.
     */
    private int world, spent, revision = -1;

    PcMocNap(PreviewActivity owner) throws IOException {
        super(owner, "UiMocNap");
        bind(PcUi.Kind.TEXT, "Title", "TichLuyHienTai", "ThoiGian");
        bind(PcUi.Kind.BUTTON, "Close", "RowButton");
        close = controls.get("Close"); title = controls.get("Title");
        current = controls.get("TichLuyHienTai"); time = controls.get("ThoiGian");
        PcUi.Control template = controls.get("RowButton"); if (template != null) template.visible = false;
        for (int i = 0; i < 8; i++) {
            PcUi.Control c = copy("RowButton", "Claim_" + i, 445, 119 + i * 60);
            if (c != null) { c.kind = PcUi.Kind.BUTTON; c.visible = true; }
        }
    }

    @Override void show() {
        super.show();
        PcRewardState s = PcRewardState.read(); world = s.world;
        sent(PreviewActivity.serviceAction(13, world, 2, 0));
        update(s);
    }

    void update(PcRewardState s) {
        if (!opened()) return;
        if (!s.online) { dismiss(); return; }
        world = s.world;
        // An unchanged revision skips parsing and redrawing, though world is still refreshed.
        if (s.mocNap.revision == revision) return;
        revision = s.mocNap.revision; parse(s.mocNap.data); invalidate();
    }

    private void parse(String raw) {
        // Resets every row first, so fields missing from a short string read as 0, "" or no
        // reward.
        for (int i = 0; i < 8; i++) { target[i] = claimed[i] = 0; labels[i] = ""; for (int j = 0; j < 5; j++) gifts[i][j] = null; }
        // The string is split at the first "/" into numbers and rewards: "500 100 1 1000 0/..."
        // gives spent 500, row 0 a target of 100 already claimed, and row 1 a target of 1000 not
        // claimed.
        String[] sections = raw.split("/", 2), values = split(sections.length > 0 ? sections[0] : "", "\\s+");
        // spent is not reset above, so it is replaced only when at least one number is present.
        int cursor = 0; if (values.length > 0) spent = PcRewardState.num(values[cursor++]);
        for (int i = 0; i < 8; i++) {
            if (cursor < values.length) target[i] = PcRewardState.num(values[cursor++]);
            if (cursor < values.length) claimed[i] = PcRewardState.num(values[cursor++]);
            labels[i] = "[Mốc " + (i + 1) + "] còn tiêu hao " + String.format(Locale.ROOT, "%,d", target[i]);
        }
        if (sections.length > 1) {
            String[] rows = split(sections[1], "\\|");
            // Reward rows are split by "|" and items by ";"; entries beyond 8 rows or 5 items are
            // ignored.
            for (int i = 0; i < rows.length && i < 8; i++) {
                String[] items = split(rows[i], ";");
                for (int j = 0; j < items.length && j < 5; j++) gifts[i][j] = Reward.parse(items[j]);
            }
        }
        // A claim needs a positive target, spending at or above it, and no earlier claim.
        for (int i = 0; i < 8; i++) { PcUi.Control c = controls.get("Claim_" + i); if (c != null) c.enabled = target[i] > 0 && spent >= target[i] && claimed[i] == 0; }
    }

    private String buttonLabel(int index) {
        // Checks the spending first, so a row below its target reads "Chưa nhận" whatever its
        // claimed flag.
        return spent < target[index] ? "Chưa nhận" : claimed[index] != 0 ? "Đã nhận" : "Nhận";
    }

    @Override boolean hasClaimableReward() {
        for (int i = 0; i < target.length; i++) if (target[i] > 0 && spent >= target[i] && claimed[i] == 0) return true;
        return false;
    }

    @Override void draw(Canvas canvas) {
        if (!embedded()) { root(canvas); ui.text(canvas, title, null); ui.button(canvas, close); }
        ui.text(canvas, current, "Đã tiêu hao " + String.format(Locale.ROOT, "%,d", spent) + " xu");
        ui.text(canvas, time, null);
        for (int row = 0; row < 8; row++) {
            float y = 115 + row * 60;
            label(canvas, labels[row], 20, y, 190, 24, 12, Color.WHITE);
            float ratio = target[row] <= 0 ? 0 : Math.min(1f, spent / (float) target[row]);
            paint.setColor(0xFF292D27); canvas.drawRect(20, y + 25, 112, y + 30, paint);
            paint.setColor(0xFF56A73D); canvas.drawRect(20, y + 25, 20 + 92 * ratio, y + 30, paint);
            // Icons sit 45 px apart and start 5 px above the row label; the whole row greys out
            // once claimed.
            for (int col = 0; col < 5; col++) reward(canvas, gifts[row][col], 220 + col * 45, y - 5, claimed[row] != 0);
            PcUi.Control btn = controls.get("Claim_" + row);
            if (btn != null) { ui.button(canvas, btn, buttonLabel(row)); claimableDot(canvas, btn, btn.active()); }
        }
    }

    @Override void activate(String id) {
        if (id.equals("Close")) { dismiss(); return; }
        if (id.startsWith("Claim_")) {
            int row = num(id.substring(6)); PcUi.Control c = controls.get(id);
            // Sends the row as a 1-based number, and only while the button is active.
            if (row >= 0 && row < 8 && c.active()) sent(PreviewActivity.serviceAction(13, world, 3, row + 1));
        }
    }

    @Override void touch(float x, float y, boolean down) {
        for (int row = 0; row < 8; row++) for (int col = 0; col < 5; col++) {
            // The hit box top at 110 + row * 60 matches the icon drawn at y - 5 in draw().
            Reward item = gifts[row][col]; float ix = 220 + col * 45, iy = 110 + row * 60;
            if (item != null && x >= ix && x < ix + 37 && y >= iy && y < iy + 37) { details(item); return; }
        }
    }
}
