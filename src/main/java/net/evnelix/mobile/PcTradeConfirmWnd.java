/*
 * Shows a confirmation window for buying, selling, repairing, buying from a player or reclaiming
 * one item, and hands the chosen quantity to a Submit callback. The static factories choose the
 * action and price data, and the constructor binds the window's controls and runs configure, which
 * sets what is visible for that action. value supplies text to the base drawing, draw re-clamps
 * the quantity on every frame and paints the price itself, and activate and touch change the
 * quantity or submit it. A negative balance means no spending limit, and a non-null customPrice
 * replaces the computed total.
 */
package net.evnelix.mobile;

import android.graphics.Canvas;
import android.graphics.Typeface;
import android.widget.EditText;

import java.io.IOException;
import java.util.Locale;

import net.evnelix.mobile.preview.R;

final class PcTradeConfirmWnd extends PcServiceWindow {
    enum Action { BUY, SALE, REPAIR, BUY_PLAYER, RECLAIM }
    /**
     * Receives the quantity to commit; returning true closes the window, while false leaves it
     * open.
     */
    interface Submit { boolean run(int quantity); }

    private final Action action;
    private final Submit submit;
    private final String itemName;
    private final long unitPrice;
    private final String customPrice;
    private final String unit;
    /**
     * Funds available for a purchase; every factory except buy passes -1, which clamp and
     * canSubmit treat as unlimited.
     */
    private final long balance;
    private int quantity = 1;

    private PcTradeConfirmWnd(PreviewActivity activity, Action action, String itemName, long unitPrice,
            String customPrice, String unit, long balance, Submit submit) throws IOException {
        super(activity, "UiTradeConfirmWnd");
        this.action = action;
        // Null name and unit become empty strings so value and configure never see null; a
        // negative unit price is floored to 0, which also removes the balance limit in clamp.
        this.itemName = itemName == null ? "" : itemName;
        this.unitPrice = Math.max(0, unitPrice);
        this.customPrice = customPrice;
        this.unit = unit == null ? "" : unit;
        this.balance = balance;
        this.submit = submit;
        bind(PcUi.Kind.TEXT, "Title", "ItemName", "TextLeft", "BuyNumber", "TextLeft2", "Price", "MoneyUnit", "TextPriceDesc");
        bind(PcUi.Kind.BUTTON, "Increase", "Decrease", "OkBtn", "CancelBtn");
        configure();
    }

    static PcTradeConfirmWnd buy(PreviewActivity activity, String itemName, long price, String unit,
            long balance, Submit submit) throws IOException {
        return new PcTradeConfirmWnd(activity, Action.BUY, itemName, price, null, unit, balance, submit);
    }

    static PcTradeConfirmWnd sale(PreviewActivity activity, String itemName, long price, String unit,
            Submit submit) throws IOException {
        // A negative price means the server sets it: the stored unit price becomes 0, and the
        // Price text is replaced by the server-price string.
        return new PcTradeConfirmWnd(activity, Action.SALE, itemName, Math.max(0, price),
                price < 0 ? activity.getString(R.string.trade_confirm_server_price) : null, unit, -1, submit);
    }

    static PcTradeConfirmWnd repair(PreviewActivity activity, String itemName, String unit, Submit submit)
            throws IOException {
        return new PcTradeConfirmWnd(activity, Action.REPAIR, itemName, 0,
                activity.getString(R.string.trade_confirm_server_price), unit, -1, submit);
    }

    static PcTradeConfirmWnd fixed(PreviewActivity activity, Action action, String itemName, String price,
            String unit, Submit submit) throws IOException {
        return new PcTradeConfirmWnd(activity, action, itemName, 0, price, unit, -1, submit);
    }

    private void configure() {
        // Repair and reclaim act on a single item, so the quantity row is hidden; only buying lets
        // the player change the quantity.
        boolean count = action != Action.REPAIR && action != Action.RECLAIM;
        boolean adjust = action == Action.BUY;
        controls.get("TextLeft").visible = count;
        controls.get("BuyNumber").visible = count;
        controls.get("Increase").visible = adjust;
        controls.get("Decrease").visible = adjust;
        // The tax note appears only for purchases whose unit text contains this phrase, compared
        // in lower case.
        controls.get("TextPriceDesc").visible = action == Action.BUY
                && unit.toLowerCase(java.util.Locale.ROOT).contains("hoạt động");
        controls.get("TextLeft2").visible = action != Action.RECLAIM;
        controls.get("Price").visible = action != Action.RECLAIM;
        controls.get("MoneyUnit").visible = action != Action.RECLAIM && !unit.isEmpty();
        clamp();
    }

    private boolean editable() { return action == Action.BUY; }

    private void clamp() {
        // At most 99; when buying, also no more than the balance can pay for.
        int limit = editable() && unitPrice > 0 && balance >= 0
                ? (int) Math.min(99, balance / unitPrice) : 99;
        // The lower bound is 1 unless the limit is 0. Example: a balance of 1000 at price 300
        // gives limit 3, so a quantity of 5 drops to 3; a balance of 200 gives limit 0 and
        // quantity 0, which makes canSubmit fail.
        quantity = Math.max(limit == 0 ? 0 : 1, Math.min(limit, quantity));
    }

    private boolean canSubmit() {
        // Repair and reclaim pass with any quantity because activate always submits 1 for them;
        // every other action needs at least one item.
        if (submit == null || action != Action.REPAIR && action != Action.RECLAIM && quantity <= 0) {
            return false;
        }
        // Only purchases check funds, and a zero price or a negative balance skips that check.
        return action != Action.BUY || unitPrice == 0 || balance < 0 || unitPrice * quantity <= balance;
    }

    private String title() {
        switch (action) {
            case BUY: return activity.getString(R.string.trade_confirm_buy_title);
            case SALE: return activity.getString(R.string.trade_confirm_sale_title);
            case REPAIR: return activity.getString(R.string.trade_confirm_repair_title);
            case BUY_PLAYER: return activity.getString(R.string.trade_confirm_buy_title);
            case RECLAIM: default: return activity.getString(R.string.trade_confirm_reclaim_title);
        }
    }

    private String amount(long value) {
        // Groups thousands with the vi-VN locale's separator, so 1234567 shows as 1.234.567.
        return String.format(java.util.Locale.forLanguageTag("vi-VN"), "%,d", value);
    }

    /**
     * Caps the base panel scale at 2x.
     */
    @Override float panelScale(int w, int h) { return Math.min(2.0f, super.panelScale(w, h)); }

    @Override String value(String id) {
        if (id.equals("Title")) return title();
        if (id.equals("ItemName")) return itemName;
        if (id.equals("TextLeft")) return activity.getString(R.string.trade_confirm_quantity);
        if (id.equals("BuyNumber")) return Integer.toString(quantity);
        if (id.equals("TextLeft2")) return activity.getString(action == Action.SALE
                ? R.string.trade_confirm_receive : R.string.trade_confirm_total);
        // The total is unit price times quantity unless a fixed price text or server price text
        // was given.
        if (id.equals("Price")) return customPrice == null ? amount(unitPrice * quantity) : customPrice;
        if (id.equals("MoneyUnit")) return unit;
        if (id.equals("TextPriceDesc")) return activity.getString(R.string.trade_confirm_activity_tax);
        return null;
    }

    @Override void draw(Canvas canvas) {
        // Clamping again before drawing keeps the shown quantity and the OK state in line with the
        // current limits.
        clamp();
        boolean ready = canSubmit();
        controls.get("OkBtn").enabled = ready;
        PcUi.Control price = controls.get("Price");
        boolean priceVisible = price.visible;
        // Price is hidden while the base draws so it is not painted twice; it is then restored and
        // drawn here in a colour that shows whether the trade can go through.
        price.visible = false;
        drawBase(canvas);
        price.visible = priceVisible;
        if (priceVisible) {
            String text = value("Price");
            paint.setTextSize(price.font);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setColor(ready ? PcUi.rgb(price.value("Color", "255,246,108"), 0xfffff66c)
                    : PcUi.rgb(price.value("CantBuyColor", "166,164,164"), 0xffa6a4a4));
            paint.setShadowLayer(1, 0, 1, price.borderColor);
            // Right-aligns the text inside the control; text wider than the box starts at the left
            // edge and is cut off by the clip.
            float x = price.x + Math.max(0, price.w - paint.measureText(text));
            // Font ascent is negative, so this puts the top of the text at the control's top edge.
            float baseline = price.y - paint.getFontMetrics().ascent;
            canvas.save();
            canvas.clipRect(price.x, price.y, price.x + price.w, price.y + price.h);
            canvas.drawText(text, x, baseline, paint);
            canvas.restore();
            paint.clearShadowLayer();
        }
    }

    @Override void activate(String id) {
        // The callback's result decides whether the window closes after OK.
        if (id.equals("CancelBtn")) dismiss();
        else if (id.equals("Increase") && editable()) { quantity++; clamp(); }
        else if (id.equals("Decrease") && editable()) { quantity--; clamp(); }
        else if (id.equals("OkBtn") && canSubmit()
                && submit.run(action == Action.REPAIR || action == Action.RECLAIM ? 1 : quantity)) dismiss();
    }

    @Override void touch(float x, float y, boolean down) {
        PcUi.Control quantityControl = controls.get("BuyNumber");
        // Tapping the quantity while buying opens a numeric dialog; on confirm the entered number
        // is clamped and the window is redrawn.
        if (editable() && quantityControl != null && quantityControl.contains(x, y)) {
            EditText input = new EditText(activity);
            input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            input.setText(Integer.toString(quantity));
            input.selectAll();
            KeyboardDialogs.builder(activity)
                    .setTitle(R.string.trade_confirm_quantity_title)
                    .setView(input)
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.action_confirm_explicit, (d, w) -> {
                        quantity = num(input.getText().toString());
                        clamp();
                        invalidate();
                    }).show();
        }
    }
}
