/*
 * Runs a service window that either gives items (kind 1) or crafts from a recipe, with the
 * player's bag drawn beside it from the UiItem layout. update() keeps a snapshot of the inventory
 * as a flat int array, and draw, touch and returnItem walk it as 12-int item records whose start
 * and count come from its fields 5 and 6. Place 3 is the bag, 14 the give grid and 15 the crafting
 * boxes. Taps move items between the bag and the window through PreviewActivity calls. activate()
 * asks for confirmation and sends the final action only if the inventory still matches the
 * snapshot taken when it was pressed.
 */
package net.evnelix.mobile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.widget.EditText;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import net.evnelix.mobile.preview.R;

/** Service window for giving items or crafting with items placed from the bag. */
final class PcServiceRoom extends PcServiceWindow {
    private static final int GIVE = 1;
    /**
     * Identity of the service session; update() closes the window once any of these stops matching
     * the server state.
     */
    private final int serial, kind, world;
    private final InventoryUi catalog;
    private final Map<String, PcUi.Control> bag;
    private float bagX;
    private PcServices.State state;
    private int[] inventory;
    private int selected, priceVan, priceXu;
    private float descriptionScroll;

    PcServiceRoom(PreviewActivity a, PcServices.State s) throws IOException {
        super(a, s.kind == GIVE ? "UiGive" : "UiCrafting-" + s.recipe);
        state = s; serial = s.serial; kind = s.kind; world = s.world;
        a.ensureCharacterStats(); catalog = new InventoryUi(a); bag = read("UiItem");
        PcUi.bind(bag, "Main", PcUi.Kind.IMAGE, null); PcUi.bind(bag, "ItemBox", PcUi.Kind.GRID, "Main");
        // The bag panel is placed 12 pixels right of the base layout and the window grows to fit
        // it, plus a 28 pixel strip at the bottom for the hint line.
        bagX = width + 12; width += bag.get("Main").w + 12; height = Math.max(height, bag.get("Main").h) + 28;
        bind(PcUi.Kind.TEXT, "PriceTextVan", "PriceTextXu", "Title", "TextEquip", "TextComboNL",
                "TextTheChucNang", "TextBgBox3");
        bind(PcUi.Kind.BUTTON, kind == GIVE ? "Assemble" : "UpgradeBtn", kind == GIVE ? "Close" : "CancleBtn");
        bind(PcUi.Kind.IMAGE, "BgBox3");
        for (String id : new String[]{"PriceTextVan", "PriceTextXu"})
            if (controls.containsKey(id)) controls.get(id).visible = s.title.equals("Chợ Đen");
        update(s);
    }

    void update(PcServices.State s) {
        // Going offline or switching world, serial or kind closes the window; otherwise the
        // inventory snapshot is refreshed.
        state = s; if (!s.online || s.world != world || s.serial != serial || s.kind != kind) dismiss();
        else { inventory = PreviewActivity.inventorySnapshot(); invalidate(); }
    }
    @Override String value(String id) { return id.equals("Title") && kind == GIVE ? state.title : null; }
    @Override void cancel() {
        // A failed cancel request leaves the window open and tells the player why.
        if (PreviewActivity.serviceAction(kind == GIVE ? 2 : 4, serial, 0, 0)) dismiss();
        else toast(activity.getString(R.string.ui_cho_vat_pham_tren_tay_duoc_tra_lai_truoc_khi_dong));
    }

    private int dimension(int i, int axis) {
        // Size of the item in grid cells; axis 0 is width and axis 1 is height, and an item
        // missing from state.items counts as 1x1.
        int[] d = state.items.get(inventory[i]); return d == null ? 1 : Math.max(1, d[axis]);
    }
    private String[] meta(int i) {
        return catalog.metadata.get(catalog.key(inventory[i + 1], inventory[i + 2], inventory[i + 3],
                inventory[i + 4], inventory[i + 5]));
    }
    private RectF itemRect(int i) {
        int place = inventory[i + 6];
        // Crafting items sit in a whole box chosen by the slot in field 7, so slot 0 maps to Box1.
        if (place == 15) {
            PcUi.Control box = controls.get("Box" + (inventory[i + 7] + 1));
            return box == null ? new RectF() : new RectF(box.x, box.y, box.x + box.w, box.y + box.h);
        }
        PcUi.Control c = place == 3 ? bag.get("ItemBox") : controls.get("Items"); if (c == null) return new RectF();
        // Bag items use the ItemBox grid (7x12 by default) shifted by bagX, and given items use
        // the Items grid (7x6). With a 210 pixel wide grid and 7 units a cell is 30 pixels, so a
        // 2-wide item in column 2 starts 60 pixels in and spans 60.
        float cell = c.w / c.number("HUnits", 7), vertical = c.h / c.number("VUnits", place == 3 ? 12 : 6),
                ox = place == 3 ? bagX : 0;
        float left = c.x + ox + inventory[i + 7] * cell, top = c.y + inventory[i + 8] * vertical;
        return new RectF(left, top, left + dimension(i, 0) * cell, top + dimension(i, 1) * vertical);
    }

    @Override void draw(Canvas c) {
        drawBase(c); ui.image(c, bag.get("Main"), bagX, 0);
        String hint = state.pending ? "Đang chờ server xác nhận…" : kind == GIVE
                ? "Chạm vật phẩm để tự đưa vào/lấy ra. Giữ để xem thông tin."
                : selected != 0 ? "Chạm ô đích để đặt vật phẩm. Giữ để xem thông tin."
                : "Chọn đồ trong hành trang → chạm ô nguyên liệu. Chạm đồ trong ô để lấy ra.";
        label(c, hint, 0, height - 25, width, 25, 12, 0xffffdc82);
        PcUi.Control list = controls.get(kind == GIVE ? "ContentList" : "GuideList");
        if (list != null) {
            String text = kind == GIVE ? state.text
                    : controls.containsKey("RuleInfo") ? controls.get("RuleInfo").value("Tip", "") : "";
            c.save(); c.clipRect(list.x, list.y, list.x + list.w, list.y + list.h);
            label(c, text, list.x, list.y - descriptionScroll, list.w, 1500, list.font, 0xffffd94e);
            c.restore();
        }
        if (state.title.equals("Chợ Đen")) for (String id : new String[]{"PriceEditVan", "PriceEditXu"}) {
            PcUi.Control ed = controls.get(id); if (ed == null) continue;
            outline(c, new RectF(ed.x, ed.y, ed.x + ed.w, ed.y + ed.h), Color.GRAY);
            label(c, "" + (id.endsWith("Van") ? priceVan : priceXu), ed.x, ed.y, ed.w, ed.h, 12, Color.WHITE);
        }
        if (inventory == null) return;
        // Records start 7 ints after the offset in field 5 and there are field 6 of them, each 12
        // ints long.
        int first = inventory[5] + 7, last = first + inventory[6] * 12;
        for (int i = first; i < last; i += 12) {
            // Only bag items and items already placed in this kind of window are drawn.
            int place = inventory[i + 6]; if (place != 3 && place != (kind == GIVE ? 14 : 15)) continue;
            RectF r = itemRect(i); String[] d = meta(i); if (d != null && d.length > 4) icon(c, (int) Long.parseLong(d[4]), r);
            PcItemStack.draw(c, paint, r, inventory[i + 9]);
            if (inventory[i] == selected) outline(c, r, Color.YELLOW);
        }
    }
    /**
     * dy is subtracted so that dragging up scrolls the text down, and the offset is clamped to
     * 0..1000.
     */
    @Override void scroll(float x, float dy) { descriptionScroll = Math.max(0, Math.min(1000, descriptionScroll - dy)); }

    private void returnItem(int source) {
        int width = dimension(source, 0), height = dimension(source, 1);
        // First-fit search of the 7x12 bag grid, row by row and then column by column: a 2x3 item
        // tries rows 0..9 and columns 0..5.
        for (int y = 0; y <= 12 - height; y++) for (int x = 0; x <= 7 - width; x++) {
            boolean fit = true; int i = inventory[5] + 7, last = i + inventory[6] * 12;
            while (i < last) {
                // Strict interval overlap on both axes, so items that only share an edge still
                // fit. The source item is never in place 3, so it cannot block itself.
                if (inventory[i + 6] == 3 && x < inventory[i + 7] + dimension(i, 0)
                        && inventory[i + 7] < x + width && y < inventory[i + 8] + dimension(i, 1)
                        && inventory[i + 8] < y + height) { fit = false; break; }
                i += 12;
            }
            if (fit) {
                sent(PreviewActivity.inventoryMove(inventory[source], x, y, width, height));
                selected = 0; return;
            }
        }
        toast(activity.getString(R.string.ui_hanh_trang_khong_con_du_cho_trong));
    }

    @Override void touch(float x, float y, boolean longPress) {
        if (inventory == null || !ready()) return;
        if (state.title.equals("Chợ Đen")) {
            for (String id : new String[]{"PriceEditVan", "PriceEditXu"}) {
                PcUi.Control ed = controls.get(id);
                if (ed != null && ed.contains(x, y)) {
                    // Input type 2 is the plain number class, so only digits can be typed.
                    EditText input = new EditText(activity); input.setInputType(2); input.setText("" + (id.endsWith("Van") ? priceVan : priceXu));
                    KeyboardDialogs.builder(activity).setTitle(id.endsWith("Van") ? R.string.service_price_van_title : R.string.service_price_coin_title).setView(input)
                            .setNegativeButton(R.string.action_cancel, null).setPositiveButton(R.string.ui_dat_gia, (d, w) -> { if (id.endsWith("Van")) { priceVan = num(input.getText().toString()); priceXu = 0; } else { priceXu = num(input.getText().toString()); priceVan = 0; } invalidate(); }).show();
                    return;
                }
            }
        }
        int first = inventory[5] + 7, last = first + inventory[6] * 12;
        for (int i = first; i < last; i += 12) {
            int place = inventory[i + 6];
            if ((place == 3 || place == (kind == GIVE ? 14 : 15)) && itemRect(i).contains(x, y)) {
                if (longPress) {
                    KeyboardDialogs.builder(activity).setMessage(PreviewActivity.itemDescription(inventory[i]))
                            .setPositiveButton(R.string.action_close, null).show();
                    return;
                }
                // Give mode moves a tapped bag item automatically; crafting mode only selects it
                // and waits for a tap on a box. Tapping a placed item sends it back to the bag.
                if (place == 3) {
                    if (kind == GIVE) { sent(PreviewActivity.serviceAutoMove(serial, inventory[i])); selected = 0; }
                    else selected = inventory[i];
                } else returnItem(i);
                invalidate(); return;
            }
        }
        if (selected == 0) return;
        if (kind == GIVE) {
            PcUi.Control box = controls.get("Items");
            if (box != null && x >= box.x && x < box.x + box.w && y >= box.y && y < box.y + box.h) {
                float cell = box.w / box.number("HUnits", 7);
                float vertical = box.h / box.number("VUnits", 6);
                // The tap is turned into a grid cell; a tap 95 pixels into a grid with 30 pixel
                // cells lands in column 3.
                sent(PreviewActivity.serviceMove(serial, selected, 14, (int) ((x - box.x) / cell),
                        (int) ((y - box.y) / vertical)));
                selected = 0;
            }
            return;
        }
        for (int slot = 0; slot < 4; slot++) {
            PcUi.Control box = controls.get("Box" + (slot + 1));
            if (box != null && x >= box.x && x < box.x + box.w && y >= box.y && y < box.y + box.h) {
                // Crafting places the selected item into the tapped box, slots 0..3 for
                // Box1..Box4.
                sent(PreviewActivity.serviceMove(serial, selected, 15, slot, 0));
                selected = 0;
                return;
            }
        }
    }
    @Override void activate(String id) {
        // Close and cancel work even while a request is pending, so the window can always be left.
        if (id.equals("Close") || id.equals("CancleBtn")) { cancel(); return; }
        if (!ready() || state.pending) return;
        // Snapshot taken before the dialog opens; confirming compares it with the live inventory
        // so that a change made meanwhile is never sent.
        int[] original = inventory == null ? new int[0] : inventory.clone();
        String message = kind == GIVE ? "Giao các vật phẩm đang đặt trong ô?"
                : "Tiến hành chế tạo với các nguyên liệu hiện tại?";
        // The lock warning is added once when any tracked item has a nonzero third field.
        for (int[] data : state.items.values()) if (data[2] != 0) { message += "\nVật phẩm khóa có thể khiến thành phẩm bị khóa."; break; }
        KeyboardDialogs.builder(activity).setTitle(kind == GIVE ? state.title : "Chế tạo").setMessage(message)
                .setNegativeButton(R.string.action_cancel, null).setPositiveButton(R.string.action_confirm, (d, w) ->
                { if (Arrays.equals(original, PreviewActivity.inventorySnapshot())) sent(PreviewActivity.serviceAction(kind == GIVE ? 1 : 3, serial, priceVan, priceXu));
                  else toast(activity.getString(R.string.ui_vat_pham_da_thay_doi_hay_kiem_tra_lai)); }).show();
    }
}
