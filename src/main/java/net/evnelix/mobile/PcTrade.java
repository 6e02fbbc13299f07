/*
 * Shows a player-to-player trade window as a full-screen dialog, driven by tab-separated state
 * strings passed to poll. The constructor loads the layout from UiTrade.ini and the item-text data
 * from two other assets. poll parses each string and opens the dialog when a trade becomes active.
 * It repaints the dialog on later active updates, and closes it with a result toast once the trade
 * ends. Panel draws the layout scaled to fit and rereads item positions from PreviewActivity's
 * inventory snapshot on each draw. It turns taps into lock, confirm, cancel, currency or item-move
 * requests sent through PreviewActivity's static methods, and the latest State is shared between
 * poll and Panel.
 */
package net.evnelix.mobile;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evnelix.mobile.preview.R;

final class PcTrade {
    /**
     * Action codes passed as the first argument of PreviewActivity.playerTradeAction.
     */
    private static final int START = 1, REPLY = 2, MONEY = 3, LOCK = 4,
            CONFIRM = 5, CANCEL = 6;
    private final PreviewActivity activity;
    private final InventoryUi catalog;
    private final PcSprites sprites;
    private final PcItemDetails itemDetails;
    private final PcUiRenderer ui;
    private final Map<String, PcUi.Control> controls;
    /**
     * dialog is null whenever no trade window is showing, and state holds the last successfully
     * parsed message, which Panel reads on every draw.
     */
    private Dialog dialog; private Panel panel; private State state;
    /**
     * lastResult holds the result already announced, so a result is toasted once; it resets to 0
     * while a trade is active.
     */
    private int lastRevision, lastResult;

    PcTrade(PreviewActivity activity) throws IOException {
        this.activity = activity; catalog = activity.itemCatalog();
        sprites = activity.pcSprites(); ui = new PcUiRenderer(sprites, true);
        try (Reader r = new InputStreamReader(activity.getAssets()
                .open("UiTrade.ini"), StandardCharsets.UTF_8)) {
            controls = PcUi.read(r, "");
        }
        // Main is bound as the root image and every other id is bound under Main with its kind.
        PcUi.bind(controls, "Main", PcUi.Kind.IMAGE, null);
        for (String id : new String[] {"Title", "TitleFeeTradeXu",
                "TakewithXu", "TakewithMoney", "SelfMoney", "SelfXu", "InfoText",
                "OtherName", "OtherMoney", "OtherXu"}) {
            PcUi.bind(controls, id, PcUi.Kind.TEXT, "Main");
        }
        for (String id : new String[] {"TakewithItemsBox", "SelfItemsBox",
                "OtherItemsBox"}) PcUi.bind(controls, id, PcUi.Kind.GRID, "Main");
        for (String id : new String[] {"OkBtn", "TradeBtn", "CancelBtn"}) {
            PcUi.bind(controls, id, PcUi.Kind.BUTTON, "Main");
        }
        PcUi.Control main = controls.get("Main");
        // Without the root and the carry grid the layout is unusable, so construction fails with
        // an IOException.
        if (main == null || controls.get("TakewithItemsBox") == null) {
            throw new IOException("UiTrade layout");
        }
        // Main sits at the origin, so every control coordinate is in layout units that onDraw
        // later scales. The two action buttons are then pinned 54 units above Main's bottom edge,
        // 144 wide, at x 16 and 174, leaving a 14-unit gap.
        main.y = 0; main.x = 0;
        PcUi.Control ok = controls.get("OkBtn"), trade = controls.get("TradeBtn");
        ok.x = 16; ok.y = main.h - 54; ok.w = 144; ok.h = 44;
        trade.x = 174; trade.y = ok.y; trade.w = 144; trade.h = 44;
        // Both readers are closed as soon as PcItemDetails has been built from them.
        try (Reader item = new InputStreamReader(activity.getAssets()
                     .open("item-magic-desc.ini"), StandardCharsets.UTF_8);
             Reader skill = new InputStreamReader(activity.getAssets()
                     .open("skills.tsv"), StandardCharsets.UTF_8)) {
            itemDetails = new PcItemDetails(item, skill);
        }
    }

    void poll(String data) {
        // Null, short or non-numeric messages are ignored, and the previous state stays in place.
        State next = State.parse(data); if (next == null) return;
        state = next;
        if (next.active) {
            lastResult = 0;
            // The first active message opens the window; later ones only repaint it.
            if (dialog == null || !dialog.isShowing()) show();
            else if (panel != null) panel.invalidate();
        } else if (dialog != null && dialog.isShowing()) {
            // The trade has already ended, so the window closes without sending a cancel request.
            close(false);
            // Result 1 is announced as success and reopens the inventory; any other nonzero result
            // is announced as cancelled, and 0 shows nothing.
            if (next.result != 0 && next.result != lastResult) {
                lastResult = next.result;
                Toast.makeText(activity, next.result == 1
                        ? R.string.trade_success : R.string.trade_cancelled,
                        Toast.LENGTH_SHORT).show();
                if (next.result == 1) activity.showInventory();
            }
        }
        lastRevision = next.revision;
    }

    void close(boolean serverCancel) {
        // The field is cleared before dismissing, so the dismiss listener's identity check fails
        // harmlessly and onDraw stops scheduling repaints.
        Dialog active = dialog; dialog = null;
        if (active != null) active.dismiss();
        // A CANCEL request is sent only on request and only while the last known state was active.
        if (serverCancel && state != null && state.active) {
            PreviewActivity.playerTradeAction(CANCEL, 0, 0, 0);
        }
    }

    private void show() {
        // The inventory is closed first, because this window replaces it on screen.
        activity.closeInventoryForService();
        panel = new Panel(); dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(panel); dialog.setCanceledOnTouchOutside(false);
        // Cancelling the dialog also cancels an active trade.
        dialog.setOnCancelListener(d -> close(true));
        // The field is cleared only if it still refers to this dialog, so a newer window opened
        // meanwhile is not forgotten.
        dialog.setOnDismissListener(d -> { if (dialog == d) dialog = null; });
        dialog.show();
        Window window = dialog.getWindow();
        // Transparent background, no dimming and full-screen size let Panel center and scale the
        // layout itself.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    private static String money(int v) {
        // Negative values are shown as 0 and thousands are grouped with commas, e.g. 1234567
        // becomes "1,234,567".
        return NumberFormat.getIntegerInstance(Locale.US).format(Math.max(0, v));
    }

    /**
     * Does nothing without a state or after the own offer is locked. The two fields are prefilled
     * with the current offer, and their hints show the available totals.
     */
    private void editMoney() {
        if (state == null || state.selfLock) return;
        LinearLayout row = new LinearLayout(activity);
        row.setPadding(32, 8, 32, 0); row.setOrientation(LinearLayout.VERTICAL);
        EditText bac = new EditText(activity), xu = new EditText(activity);
        // Input type 2 is the numeric keyboard class.
        bac.setInputType(2); xu.setInputType(2);
        bac.setHint(activity.getString(R.string.trade_money_max, money(state.balance)));
        xu.setHint(activity.getString(R.string.trade_xu_max, money(state.xu)));
        bac.setText(Integer.toString(state.selfMoney));
        xu.setText(Integer.toString(state.selfXu));
        row.addView(bac); row.addView(xu);
        KeyboardDialogs.builder(activity).setTitle(R.string.trade_offer_currency)
                .setView(row).setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_confirm, (d, which) -> {
                    // A request is sent only when both amounts are between 0 and the available
                    // totals. For example, with a balance of 500, entering 600 shows the failure
                    // toast without sending anything.
                    int b = number(bac), x = number(xu);
                    if (b < 0 || x < 0 || b > state.balance || x > state.xu
                            || !PreviewActivity.playerTradeAction(MONEY, 0, b, x)) {
                        Toast.makeText(activity, R.string.trade_action_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /**
     * Blank, non-numeric or out-of-range text yields 0, so an emptied field offers nothing.
     */
    private static int number(EditText edit) {
        try { return Integer.parseInt(edit.getText().toString().trim()); }
        catch (Exception ignored) { return 0; }
    }

    // Snapshot: 7 header ints, data[5] extra ints, then data[6] items of 12 ints each.
    private List<Item> items() {
        int[] data = PreviewActivity.inventorySnapshot(); List<Item> out = new ArrayList<>();
        // Returns an empty list when no snapshot is available or its header is incomplete.
        if (data == null || data.length < 7) return out;
        // For example, data[5] = 3 and data[6] = 2 put the first item at index 10 and the end at
        // 34.
        int p = 7 + data[5], end = p + 12 * data[6];
        // Reading stops at the declared end or the array end, whichever comes first, so a
        // truncated last record is dropped.
        while (p + 11 < end && p + 11 < data.length) {
            Item item = new Item(); item.id = data[p]; item.nature = data[p + 1];
            item.genre = data[p + 2]; item.detail = data[p + 3];
            item.particular = data[p + 4]; item.level = data[p + 5];
            item.place = data[p + 6]; item.x = data[p + 7]; item.y = data[p + 8];
            item.count = data[p + 9]; item.durability = data[p + 10];
            item.locked = data[p + 11];
            // Grid footprint comes from metadata columns 5 and 6; items without metadata stay 1x1.
            String[] meta = catalog.metadata.get(catalog.key(item.nature, item.genre,
                    item.detail, item.particular, item.level));
            if (meta != null) {
                item.w = num(meta, 5, 1); item.h = num(meta, 6, 1);
            }
            out.add(item); p += 12;
        }
        return out;
    }

    private int num(String[] meta, int index, int fallback) {
        // Values below 1 are raised to 1; a missing column or unparsable text gives the fallback.
        try { return Math.max(1, Integer.parseInt(meta[index])); }
        catch (Exception ignored) { return fallback; }
    }

    // First free top-left cell in the target box where the item fits.
    private int[] free(List<Item> all, int box, Item moving) {
        // The own-offer box (11) is 4 rows high and the carry box is 12; both are 7 columns wide.
        int height = box == 11 ? 4 : 12;
        // The scan is row by row, so the result is the topmost, then leftmost, free position.
        for (int y = 0; y < height; y++) for (int x = 0; x < 7; x++) {
            // Positions where the item would overhang the box are skipped.
            if (x + moving.w > 7 || y + moving.h > height) continue;
            boolean blocked = false;
            for (Item other : all) {
                // This is a half-open rectangle overlap test that ignores the item itself. For
                // example, another item at x 2 with width 2 does not block a width-1 item at x 4,
                // since 4 < 4 is false.
                if (other.id != moving.id && other.place == box
                        && x < other.x + other.w && other.x < x + moving.w
                        && y < other.y + other.h && other.y < y + moving.h) {
                    blocked = true; break;
                }
            }
            if (!blocked) return new int[] {x, y};
        }
        // null means the item fits nowhere in the box.
        return null;
    }

    private void move(Item item) {
        if (state == null || state.selfLock) return;
        // Carry items go to the own offer, and offered items go back to carry, using a fresh
        // snapshot so occupancy is current.
        List<Item> all = items(); int box = item.place == 3 ? 11 : 3;
        int[] slot = free(all, box, item);
        if (slot == null) {
            // The message names the destination that is full.
            Toast.makeText(activity, box == 3 ? R.string.ui_hanh_trang_khong_du_cho
                    : R.string.trade_offer_full, Toast.LENGTH_SHORT).show(); return;
        }
        if (!PreviewActivity.playerTradeMove(item.id, slot[0], slot[1])) {
            Toast.makeText(activity, R.string.trade_action_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a read-only dialog with the item's name and its description lines, each cleaned and
     * joined by newlines. Count is floored at 1, and metadata column 7 is passed when present.
     */
    private void details(Item item) {
        String name = catalog.name(item.nature, item.genre, item.detail,
                item.particular, item.level);
        String[] meta = catalog.metadata.get(catalog.key(item.nature, item.genre,
                item.detail, item.particular, item.level));
        List<PcItemDetails.Line> lines = itemDetails.lines(
                PreviewActivity.itemDescription(item.id), item.genre, item.nature,
                Math.max(1, item.count), item.durability, item.locked != 0,
                meta != null && meta.length > 7 ? meta[7] : "");
        StringBuilder text = new StringBuilder();
        for (PcItemDetails.Line line : lines) {
            if (text.length() > 0) text.append('\n');
            text.append(PcItemDetails.clean(line.text));
        }
        // An item with no lines shows a placeholder message instead of an empty body.
        if (text.length() == 0) {
            text.append(activity.getString(R.string.trade_item_no_details));
        }
        KeyboardDialogs.builder(activity).setTitle(name).setMessage(text)
                .setPositiveButton(R.string.action_close, null).show();
    }

    /**
     * One snapshot record; w and h default to a 1x1 footprint when metadata is missing.
     */
    private final class Item {
        int id, nature, genre, detail, particular, level, place, x, y, w = 1,
                h = 1, count, durability, locked;
    }

    /**
     * One parsed poll message; field order follows the tab-separated columns in parse.
     */
    static final class State {
        boolean active, selfLock, otherLock, selfOk, otherOk;
        int revision, result, target, selfMoney, selfXu, otherMoney, otherXu,
                inviteSerial, inviteNpc, balance, xu;
        String targetName = "", inviteName = "";
        static State parse(String data) {
            // Limit -1 keeps trailing empty fields, so a message ending in an empty invite name
            // still has 18 parts.
            if (data == null) return null; String[] p = data.split("\t", -1);
            if (p.length < 18) return null;
            try {
                // Flags are true for any text other than "0".
                State s = new State(); s.active = !p[0].equals("0");
                s.revision = Integer.parseInt(p[1]); s.result = Integer.parseInt(p[2]);
                s.target = Integer.parseInt(p[3]); s.selfMoney = Integer.parseInt(p[4]);
                s.selfXu = Integer.parseInt(p[5]); s.otherMoney = Integer.parseInt(p[6]);
                s.otherXu = Integer.parseInt(p[7]); s.selfLock = !p[8].equals("0");
                s.otherLock = !p[9].equals("0"); s.selfOk = !p[10].equals("0");
                s.otherOk = !p[11].equals("0"); s.inviteSerial = Integer.parseInt(p[12]);
                s.inviteNpc = Integer.parseInt(p[13]); s.balance = Integer.parseInt(p[14]);
                s.xu = Integer.parseInt(p[15]); s.targetName = p[16]; s.inviteName = p[17];
                return s;
            } catch (NumberFormatException ignored) { return null; }
        }
    }

    private final class Panel extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * scale, left and top are set by onDraw and reused by onTouchEvent; pressed is 0 for none,
         * 1 for OK, 2 for Trade and 3 for Cancel.
         */
        private float scale, left, top; private int pressed;
        Panel() { super(activity); setLayerType(LAYER_TYPE_SOFTWARE, null); }
        private PcUi.Control c(String id) { return controls.get(id); }
        private void label(Canvas c, String id, String text, int color) {
            PcUi.Control t = c(id); if (t == null) return;
            paint.setTextSize(t.font); paint.setColor(color);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setShadowLayer(1, 0, 1, Color.BLACK);
            // Centers the text in the control; the baseline uses (ascent + descent) / 2 because
            // ascent is negative.
            float x = t.x + (t.w - paint.measureText(text)) / 2;
            float y = t.y + (t.h - (paint.getFontMetrics().ascent
                    + paint.getFontMetrics().descent)) / 2;
            c.drawText(text, x, y, paint); paint.clearShadowLayer();
        }
        private RectF cell(PcUi.Control box, Item item) {
            // For example, a carry box 280 wide and 240 high gives 40 by 20 cells, so an item at x
            // 2, y 3 with width 2 spans 80 to 160 across and 60 to 80 down from the box origin.
            float cw = box.w / 7f, ch = box.h / (item.place == 3 ? 12f : 4f);
            return new RectF(box.x + item.x * cw, box.y + item.y * ch,
                    box.x + (item.x + item.w) * cw, box.y + (item.y + item.h) * ch);
        }
        private PcUi.Control grid(int place) {
            // Place 3 is carry, 11 is the own offer, and anything else is the partner's grid.
            return c(place == 3 ? "TakewithItemsBox" : place == 11
                    ? "SelfItemsBox" : "OtherItemsBox");
        }
        private void drawItems(Canvas c, List<Item> all) {
            for (Item item : all) {
                if (item.place != 3 && item.place != 11 && item.place != 12) continue;
                RectF r = cell(grid(item.place), item);
                paint.setColor(0x301d332c); c.drawRect(r.left + 1, r.top + 1,
                        r.right - 1, r.bottom - 1, paint);
                String[] meta = catalog.metadata.get(catalog.key(item.nature,
                        item.genre, item.detail, item.particular, item.level));
                Bitmap icon = null;
                if (meta != null && meta.length > 4) {
                    // The icon id is metadata column 4, parsed as a long and then cast; unparsable
                    // text leaves the icon null.
                    try { icon = sprites.bitmap((int) Long.parseLong(meta[4])); }
                    catch (NumberFormatException ignored) { }
                }
                ui.icon(c, icon, r);
                PcItemBorder.draw(c, paint, r.left + 1, r.top + 1, r.right - 1,
                        r.bottom - 1, item.genre, item.nature, SystemClock.uptimeMillis());
                PcItemStack.draw(c, paint, r, item.count);
            }
        }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c); PcUi.Control main = c("Main");
            // The layout is scaled uniformly to fit and then centered. For example, a 1080x1920
            // view with a 540x400 Main gives scale 2, left 0 and top 560.
            scale = Math.min(getWidth() / main.w, getHeight() / main.h);
            left = (getWidth() - main.w * scale) / 2f;
            top = (getHeight() - main.h * scale) / 2f;
            c.save(); c.translate(left, top); c.scale(scale, scale);
            ui.image(c, main, 0, 0);
            State s = state;
            if (s != null) {
                label(c, "Title", activity.getString(R.string.trade_title), 0xfffffd7a);
                label(c, "OtherName", s.targetName.isEmpty()
                        ? activity.getString(R.string.trade_partner) : s.targetName, 0xffdaffa5);
                label(c, "OtherMoney", money(s.otherMoney), 0xffdaffa5);
                label(c, "OtherXu", money(s.otherXu), 0xffff6b6b);
                label(c, "SelfMoney", money(s.selfMoney), 0xffdaffa5);
                label(c, "SelfXu", money(s.selfXu), 0xffff6b6b);
                label(c, "TakewithMoney", activity.getString(R.string.trade_balance_silver,
                        money(s.balance)), 0xffdaffa5);
                label(c, "TakewithXu", activity.getString(R.string.trade_balance_xu,
                        money(s.xu)), 0xffff6b6b);
                // Status precedence is: confirmed, then locked (by both or only self), then the
                // move hint.
                String status = s.selfOk ? activity.getString(R.string.trade_wait_partner)
                        : s.selfLock ? (s.otherLock ? activity.getString(R.string.trade_both_locked)
                        : activity.getString(R.string.trade_you_locked))
                        : activity.getString(R.string.trade_move_hint);
                label(c, "InfoText", status, s.selfLock ? 0xfffffd7a : 0xffffffff);
                drawItems(c, items());
            }
            PcUi.Control ok = c("OkBtn"), trade = c("TradeBtn"),
                    cancel = c("CancelBtn");
            // OK shows as checked once locked and is enabled only before that; Trade is enabled
            // only when both sides are locked and this side has not yet confirmed.
            ok.checked = s != null && s.selfLock; ok.enabled = s != null && !s.selfLock;
            trade.checked = s != null && s.selfOk;
            trade.enabled = s != null && s.selfLock && s.otherLock && !s.selfOk;
            ok.pressed = pressed == 1;
            trade.pressed = pressed == 2;
            cancel.pressed = pressed == 3;
            // A dark strip from 8 to 324 sits behind both action buttons, which span 16 to 318.
            paint.setColor(0xff192821); c.drawRect(8, main.h - 58, 324, main.h - 4, paint);
            tradeButton(c, ok, s != null && s.selfLock ? "Đã khóa" : "Khóa đề nghị");
            tradeButton(c, trade, s != null && s.selfOk ? "Đang chờ" : "Xác nhận");
            ui.button(c, cancel, "");
            c.restore();
            // Repaints keep running only while the window is showing, so snapshot changes and
            // border effects appear without a new poll.
            if (dialog != null && dialog.isShowing()) postInvalidateDelayed(55L);
        }
        private void tradeButton(Canvas c, PcUi.Control button, String text) {
            RectF r = new RectF(button.x, button.y, button.x + button.w, button.y + button.h);
            // Disabled buttons are grey, pressed ones brown, and the rest green.
            paint.setColor(button.enabled ? button.pressed ? 0xff706038 : 0xff33584b : 0xff303934);
            c.drawRoundRect(r, 5, 5, paint);
            paint.setTextSize(14); paint.setColor(button.enabled ? 0xffffdf91 : 0xff909c91);
            c.drawText(text, r.centerX() - paint.measureText(text) / 2,
                    r.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
        }
        private Item hitItem(float x, float y) {
            // Uses a fresh snapshot and returns the first drawn item whose cell contains the
            // point.
            for (Item item : items()) {
                if ((item.place == 3 || item.place == 11 || item.place == 12)
                        && cell(grid(item.place), item).contains(x, y)) return item;
            }
            return null;
        }
        @Override public boolean onTouchEvent(MotionEvent e) {
            // Reverses onDraw's translate and scale, so touches are compared in layout units.
            float x = (e.getX() - left) / scale, y = (e.getY() - top) / scale;
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A button press is only recorded on down; its action fires on up only if the same
                // button is still under the finger, so sliding off does nothing.
                pressed = ui.hit(c("OkBtn"), x, y) ? 1 : ui.hit(c("TradeBtn"), x, y)
                        ? 2 : ui.hit(c("CancelBtn"), x, y) ? 3 : 0;
                invalidate(); return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                int down = pressed; pressed = 0;
                if (down == 1 && ui.hit(c("OkBtn"), x, y)) {
                    if (!PreviewActivity.playerTradeAction(LOCK, 0, 0, 0)) {
                        Toast.makeText(activity, R.string.trade_action_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                } else if (down == 2 && ui.hit(c("TradeBtn"), x, y)) {
                    if (!PreviewActivity.playerTradeAction(CONFIRM, 0, 0, 0)) {
                        Toast.makeText(activity, R.string.trade_action_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                } else if (down == 3 && ui.hit(c("CancelBtn"), x, y)) close(true);
                else if (c("SelfMoney").contains(x, y) || c("SelfXu").contains(x, y)) {
                    editMoney();
                } else {
                    Item item = hitItem(x, y);
                    if (item != null) {
                        // Partner items only show details; own carry and offer items switch
                        // between the two boxes.
                        if (item.place == 12) details(item); else move(item);
                    }
                }
                invalidate(); return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture clears the pressed highlight without acting.
                pressed = 0; invalidate();
            }
            return true;
        }
    }
}
