/*
 * Shows task-chain milestones one page at a time: up to ten rows, each with up to six rewards,
 * plus previous and next buttons cloned from a hidden row template. show and the page buttons send
 * a numbered page request. update receives the shared reward state, closes the window when
 * offline, and re-parses the milestone text only when its revision changes. parse accepts a reply
 * only if it echoes the latest request number and is fully well formed, then replaces the stored
 * rows. draw and touch read those rows with the same row and column geometry.
 */
package net.evnelix.mobile;

import android.graphics.Canvas;

import java.io.IOException;
import java.util.Locale;

/** Paged list of task-chain milestones and their rewards. */
final class PcDaTauMilestones extends PcRewardWindow {
    private static final int ROWS = 10;
    private static final int COLS = 6;
    private final int[] milestones = new int[ROWS];
    private final Reward[][] rewards = new Reward[ROWS][COLS];
    /**
     * Number of rewards in each row, 0..COLS. Columns beyond it are neither drawn nor hit-tested.
     */
    private final int[] counts = new int[ROWS];
    private final PcUi.Control previous;
    private final PcUi.Control next;

    private int world;
    private int completed;
    private int rowCount;
    private int page = 1;
    private int pages = 1;
    /**
     * Incremented for each request and compared with the number echoed in replies, so a reply to
     * an older page request is ignored.
     */
    private int requestId;
    /**
     * Revision last seen in the shared state. It starts at -1, and update parses only when the
     * state's revision differs.
     */
    private int revision = -1;

    PcDaTauMilestones(PreviewActivity activity) throws IOException {
        super(activity, "UiMocNap");
        bind(PcUi.Kind.BUTTON, "RowButton");
        PcUi.Control template = controls.get("RowButton");
        // The template is hidden, and the two copies are placed at fixed positions and explicitly
        // made visible buttons.
        if (template != null) template.visible = false;
        previous = copy("RowButton", "DaTauPrevious", 344, 675);
        next = copy("RowButton", "DaTauNext", 423, 675);
        if (previous != null) {
            previous.kind = PcUi.Kind.BUTTON;
            previous.visible = true;
        }
        if (next != null) {
            next.kind = PcUi.Kind.BUTTON;
            next.visible = true;
        }
    }

    @Override
    void show() {
        super.show();
        PcRewardState state = PcRewardState.read();
        world = state.world;
        request(page);
        update(state);
    }

    private void request(int value) {
        // The target is clamped to 1..pages, but page itself changes only when a matching reply is
        // parsed. The counter wraps from Integer.MAX_VALUE to 1, so it never turns zero or
        // negative.
        int target = Math.max(1, Math.min(pages, value));
        requestId = requestId == Integer.MAX_VALUE ? 1 : requestId + 1;
        sent(PreviewActivity.daTauMilestoneAction(world, target, requestId));
    }

    void update(PcRewardState state) {
        if (!opened()) return;
        if (!state.online) {
            dismiss();
            return;
        }
        world = state.world;
        completed = Math.max(0, state.daTauProgress);
        // The revision is recorded before parsing, so a reply that parse rejects is not retried
        // until the revision changes again.
        if (state.daTauMilestone.revision != revision) {
            revision = state.daTauMilestone.revision;
            parse(state.daTauMilestone.data);
        }
        updateButtons();
        invalidate();
    }

    private void parse(String data) {
        // Format: page, pages, row count and echoed request number, then per row a milestone and a
        // reward count, then four numbers per reward: genre, detail, count and a 0/1 locked flag.
        // Example: "1 3 1 7 50 1 2 100 5 0" is page 1 of 3 with one row for request 7, where
        // milestone 50 holds one unlocked reward of genre 2, detail 100, count 5.
        String[] tokens = data == null ? new String[0] : data.trim().split("\\s+");
        // Null or blank data yields fewer than four tokens and leaves the stored rows untouched.
        if (tokens.length < 4) return;
        int index = 0;
        int parsedPage = num(tokens[index++]);
        int parsedPages = num(tokens[index++]);
        int parsedRows = num(tokens[index++]);
        int echoedRequest = num(tokens[index++]);
        if (echoedRequest != requestId || parsedPage < 1 || parsedPages < 1 || parsedPage > parsedPages
                || parsedRows < 0 || parsedRows > ROWS) return;
        // Rows are built in temporary arrays, and any bad or missing token returns early. The
        // stored rows are therefore replaced all at once or not at all.
        int[] nextMilestones = new int[ROWS];
        int[] nextCounts = new int[ROWS];
        Reward[][] nextRewards = new Reward[ROWS][COLS];
        for (int row = 0; row < parsedRows; row++) {
            if (index + 1 >= tokens.length) return;
            nextMilestones[row] = num(tokens[index++]);
            nextCounts[row] = num(tokens[index++]);
            if (nextMilestones[row] <= 0 || nextCounts[row] < 0 || nextCounts[row] > COLS) return;
            for (int column = 0; column < nextCounts[row]; column++) {
                if (index + 3 >= tokens.length) return;
                Reward reward = new Reward();
                reward.genre = num(tokens[index++]);
                reward.detail = num(tokens[index++]);
                reward.count = num(tokens[index++]);
                int locked = num(tokens[index++]);
                if (reward.genre < 0 || reward.detail <= 0 || reward.count <= 0
                        || locked != 0 && locked != 1) return;
                reward.locked = locked != 0;
                nextRewards[row][column] = reward;
            }
        }
        // Leftover tokens also reject the reply, so the token count must match exactly (10 in the
        // example above).
        if (index != tokens.length) return;
        System.arraycopy(nextMilestones, 0, milestones, 0, ROWS);
        System.arraycopy(nextCounts, 0, counts, 0, ROWS);
        for (int row = 0; row < ROWS; row++) System.arraycopy(nextRewards[row], 0, rewards[row], 0, COLS);
        page = parsedPage;
        pages = parsedPages;
        rowCount = parsedRows;
    }

    private void updateButtons() {
        if (previous != null) previous.enabled = page > 1;
        if (next != null) next.enabled = page < pages;
    }

    @Override
    void draw(Canvas canvas) {
        label(canvas, "Tích lũy chuỗi nhiệm vụ: " + String.format(Locale.ROOT, "%,d", completed),
                18, 70, 315, 24, 14, 0xFF6DFF6F);
        label(canvas, "Trang " + page + " / " + pages, 348, 70, 158, 24, 12, 0xFFFFD94E);
        for (int row = 0; row < rowCount; row++) {
            float y = 100 + row * 57F;
            boolean complete = completed >= milestones[row];
            label(canvas, "Mốc " + milestones[row] + " nhiệm vụ", 18, y, 155, 20, 12,
                    complete ? 0xFF7CFF7D : 0xFFFFFFFF);
            // A row counts as complete once the accumulated count reaches its milestone. The bar
            // is 132 wide, so 30 done of 50 fills 0.6 * 132 = 79.2.
            float ratio = milestones[row] <= 0 ? 0F : Math.min(1F, completed / (float) milestones[row]);
            paint.setColor(0xFF292D27); canvas.drawRect(18, y + 24, 150, y + 30, paint);
            paint.setColor(0xFF56A73D); canvas.drawRect(18, y + 24, 18 + ratio * 132, y + 30, paint);
            for (int column = 0; column < counts[row]; column++) {
                reward(canvas, rewards[row][column], 177 + column * 43F, y - 5, complete);
            }
            label(canvas, complete ? "Đã đạt" : "Chưa đạt", 438, y + 5, 70, 20, 11,
                    complete ? 0xFF7CFF7D : 0xFFB0B0B0);
        }
        label(canvas, "Quà tự động trao khi đạt mốc.", 18, 676, 305, 22, 11, 0xFFD7CFAF);
        ui.button(canvas, previous, "< Trước");
        ui.button(canvas, next, "Sau >");
    }

    @Override void activate(String key) {
        // The buttons only send a request. The shown page changes when the reply arrives through
        // update.
        if ("DaTauPrevious".equals(key) && page > 1) request(page - 1);
        else if ("DaTauNext".equals(key) && page < pages) request(page + 1);
    }

    @Override
    void touch(float x, float y, boolean hover) {
        // Hit boxes match draw: 37-unit squares at x 177 plus 43 per column and y 95 plus 57 per
        // row, which is draw's row y minus 5. The first reward found has its details shown.
        for (int row = 0; row < rowCount; row++) {
            for (int column = 0; column < counts[row]; column++) {
                float iconX = 177 + column * 43F;
                float iconY = 95 + row * 57F;
                Reward reward = rewards[row][column];
                if (reward != null && x >= iconX && x < iconX + 37 && y >= iconY && y < iconY + 37) {
                    details(reward);
                    return;
                }
            }
        }
    }

    @Override
    float contentHeight() {
        return 710;
    }
}
