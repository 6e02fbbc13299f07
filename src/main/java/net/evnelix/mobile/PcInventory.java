/*
 * Shows a full-screen dialog that draws the character's bag, equipment and an optional middle
 * panel (expanded bag, storage pages or a companion panel) from INI layouts, and turns taps and
 * drags into requests to PreviewActivity. All drawing and hit testing read one flat int snapshot:
 * a header, then 12-int item records starting at 5 + 2 + state[5], then status fields, walked by
 * helpers such as find, hit and dimension. show() takes the first snapshot, builds the Panel view
 * and starts two main-thread loops: refresh polls new snapshots every 150 ms and animate redraws
 * every 33 ms, until close() or dismissal stops them. Moves are only requested here; the drawn
 * grid changes when a later snapshot differs.
 */
package net.evnelix.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evnelix.mobile.preview.R;

/** Inventory, equipment and storage panel drawn from the UiItem/UiStatus layouts. */
final class PcInventory {
    /**
     * Names of equipment slots, indexed by an equipped record's x field (state[index + 7]);
     * drawCharacter and hitEquipment prefix them with "Status." to find the matching UiStatus
     * control, so slot 7 is "Ring1" and slot 8 "Ring2". The order must stay as it is because
     * useSelected maps item kinds to these indices.
     */
    private static final String[] SLOTS = {
        "Cap", "Cloth", "Sash", "Weapon", "Shoes", "Bangle", "Necklace", "Ring1",
        "Ring2", "Pendant", "Horse", "Mask", "Mantle", "Signet", "Shipin", "Hoods", "Cloak"
    };

    private final PreviewActivity activity;
    /**
     * Main-looper handler that runs the refresh and animate loops and the deferred equip posted by
     * continuePendingEquip, so their work runs on the UI thread alongside touch handling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PcBreakItem breakItem;

    /**
     * Supplies item names, stack limits and metadata rows, each looked up by the five key fields
     * at record offsets 1 to 5.
     */
    private final InventoryUi catalog;
    /**
     * Controls from UiItem (no prefix) and UiStatus (prefixed "Status.") merged by the constructor
     * into one map; the bag grid is its "ItemBox" control.
     */
    private final Map<String, PcUi.Control> layout = new HashMap<>();
    /**
     * Per item id, whether itemDetails judged that equipment unusable; rebuilt by
     * refreshEquipmentUsability whenever a new snapshot arrives and read only to tint cells dark
     * red in drawItems.
     */
    private final Map<Integer, Boolean> unusableEquipment = new HashMap<>();
    private PcSprites sprites;
    /**
     * The renderer asks this class for sprites through bitmap(int), so layout images and item
     * icons resolve through the same sprites object.
     */
    private final PcUiRenderer ui = new PcUiRenderer(this::bitmap);
    /**
     * Layout of the middle panel (UiExpandItem or UiStoreBox) loaded by showStorage; it is cleared
     * and refilled on each call and consulted only while extraPlace is not 0.
     */
    private final Map<String, PcUi.Control> extra = new HashMap<>();
    private PcDongHanh companion;
    /**
     * elapsedRealtime of the last accepted storage request and, in lastInventoryAction, of the
     * last accepted sort request (inventoryAction version 1); both throttle repeats to one per
     * second.
     */
    private long lastStorageAction;
    private long lastInventoryAction;
    private Dialog dialog;
    private Panel panel;
    /**
     * Latest inventory snapshot. Header: state[0] nonzero marks it valid, state[1] bag money,
     * state[2] storage money, state[5] count of ints skipped before the records, state[6] record
     * count. Each record holds id, five catalog key fields (offset 1 quality, offset 2 kind: 0
     * equipment, 1/5/6 usable by useMedicine), place (1 hand, 2 equipped, 3 bag, 4 expanded bag,
     * 5..10 storage, 13 quick slot), x, y, stack count, durability (0 is reported as broken) and a
     * flag that blocks dropping.
     */
    private int[] state;
    /**
     * Storage snapshot: storage[0] is the first argument of serviceAction, storage[3] the expanded
     * bag's remaining seconds, storage[5] a bitmask with bit n set when place n is open, and
     * storage[6] and storage[7] must both be nonzero for any middle panel to open.
     */
    private int[] storage;
    /** 0 = inventory only; 4 = expanded bag; 5..10 = storage pages. */
    private int extraPlace;
    /**
     * stallOpen mirrors bit 0 of inventoryUiState; shopName keeps the last stall text so
     * MakeStallBtn can resend it; priceMode makes bag taps open the price prompt instead of plain
     * selection.
     */
    private boolean stallOpen;
    private String shopName = "";
    private boolean priceMode;
    private String characterName = "";
    /**
     * Id of the selected item, 0 for none. Drawing, the tooltip and every tooltip button act on
     * this id and look it up again with find, because record positions can shift between
     * snapshots.
     */
    private int selected;
    /**
     * Id of an item waiting to be equipped once the hand item has been put away, with the
     * elapsedRealtime deadline after which continuePendingEquip gives up; 0 means nothing waits.
     */
    private int pendingEquip;
    private long pendingEquipUntil;
    private PcItemDetails itemDetails;
    private PcStatus status;
    /**
     * Polling loop started by show(). Each pass re-reads both snapshots, closes the panel when the
     * inventory snapshot turns invalid, and redraws only when storage, stall state, status or
     * inventory changed. It reschedules itself only while the dialog is showing, so dismissal ends
     * it.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (dialog == null || !dialog.isShowing()) return;
            int[] next = PreviewActivity.inventorySnapshot();
            // A null snapshot, one shorter than the 7-int header, or state[0] equal to 0 closes
            // the whole panel.
            if (next == null || next.length < 7 || next[0] == 0) { close(); return; }
            int[] nextStorage = PreviewActivity.storageSnapshot();
            // Storage snapshots compare by content, and null against null counts as unchanged.
            boolean changed = !Arrays.equals(storage, nextStorage); storage = nextStorage;
            boolean nextStall = (PreviewActivity.inventoryUiState() & 1) != 0;
            if (nextStall != stallOpen) {
                stallOpen = nextStall;
                if (stallOpen) {
                    // Opening a stall turns price mode off, and a nonempty stall name from
                    // PreviewActivity replaces the saved one.
                    priceMode = false;
                    String name = PreviewActivity.inventoryStallName();
                    if (name != null && !name.isEmpty()) shopName = name;
                }
                changed = true;
            }
            // A null snapshot or storage[6] equal to 0 means storage is no longer available, so the
            // open page is dropped and the bag shown alone.
            if (extraPlace != 0 && (storage == null || storage[6] == 0)) { extraPlace = 0; selected = 0; }
            changed |= status.refresh();
            if (!Arrays.equals(state, next)) {
                state = next;
                // Usability depends only on the snapshot, so it is rebuilt just when the snapshot
                // differs and before the redraw that uses it.
                refreshEquipmentUsability();
                changed = true;
            }
            // Called on every pass, changed or not, so a waiting equip resumes or times out even
            // without a new snapshot.
            if (panel != null) panel.continuePendingEquip();
            if (changed) panel.invalidate();
            handler.postDelayed(this, 150);
        }
    };
    /**
     * Redraw loop at about 30 frames per second, needed because item borders are drawn from the
     * current uptime; it stops once the dialog is gone.
     */
    private final Runnable animate = new Runnable() {
        @Override public void run() {
            if (dialog == null || !dialog.isShowing()) return;
            if (panel != null) panel.invalidate();
            handler.postDelayed(this, 33);
        }
    };
    /**
     * Full-screen view that draws everything in layout units and maps touches back into them. The
     * bag panel sits at the origin; the character panel and the middle panel sit at negative x to
     * its left, at characterX and extraX. Footer button rects are rebuilt in every onDraw and
     * tested in onTouchEvent.
     */
    private final class Panel extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * scale, left and top map view pixels to layout units: a touch at pixel px becomes (px -
         * left) / scale. characterX/Y, downX/Y and all hit tests use layout units.
         */
        private float scale, left, top, characterX, characterY, downX, downY;
        /**
         * grabX/grabY is the cell offset of the finger inside the grabbed item, so targetX = gx -
         * grabX keeps the item under the same point while dragging; dragId is the grabbed item's
         * id, 0 when the press began on empty space.
         */
        private int grabX, grabY, dragId, targetX, targetY, dragPlace = 3, targetPlace = 3;
        /**
         * Origin of the middle storage panel relative to the bag panel, set by drawStorage; touch
         * handling relies on the values from the last frame.
         */
        private float extraX, extraY;
        private float pointerX, pointerY;
        private boolean dragging, statusScrolled, extraPressed;
        /**
         * Hit areas of the tooltip footer buttons; onDraw empties them every frame and tooltip
         * fills only those it draws, so a button not on screen cannot be tapped.
         */
        private RectF actionRect = new RectF();
        private RectF splitRect = new RectF();
        private RectF dropRect = new RectF();
        private RectF quickRect = new RectF();
        private RectF transferRect = new RectF();
        /**
         * When a press starts inside the tooltip, the whole gesture goes to scrolling or its
         * buttons; tooltipScroll stays within 0..tooltipMaxScroll as reported by PcItemTooltip.
         */
        private boolean tooltipTouch, tooltipMoved;
        private float tooltipScroll, tooltipMaxScroll;
        /** Tie the detailed panel to one selected inventory item, then allow touch scrolling. */
        private int tooltipItem;
        private float tooltipDownY;
        /**
         * Control under the finger at ACTION_DOWN; it fires on ACTION_UP only if the finger is
         * still over it.
         */
        private PcUi.Control pressedControl;
        /**
         * A gesture that starts inside the companion panel stays with it until up or cancel; it
         * counts as a tap when released within 7 units of the press.
         */
        private float companionDownX, companionDownY;
        private boolean companionGesture;

        Panel() {
            super(activity);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        /**
         * The bag (place 3) uses the main layout's ItemBox; every other place uses the middle
         * panel's ItemBox, so a side place must only be passed while extra is loaded.
         */
        private PcUi.Control grid(int place) {
            return (place == 3 ? layout : extra).get("ItemBox");
        }

        /**
         * Cell width in layout units is the grid width divided by HUnits (7 when absent); a
         * 175-wide grid gives 25 per cell.
         */
        private float cellW(int place) {
            PcUi.Control grid = grid(place);
            return grid.w / grid.number("HUnits", 7);
        }

        private float cellH(int place) {
            PcUi.Control grid = grid(place);
            return grid.h / grid.number("VUnits", 12);
        }

        /**
         * Returns the index of the first record in place whose footprint covers cell (x, y), or
         * -1. A 2x3 item at (1, 4) answers for x 1..2 and y 4..6.
         */
        private int hit(int place, int x, int y) {
            int end = 5 + 2 + state[5] + state[6] * 12;
            for (int index = 5 + 2 + state[5]; index + 11 < end; index += 12) {
                if (state[index + 6] == place && x >= state[index + 7]
                        && x < state[index + 7] + dimension(index, 5) && y >= state[index + 8]
                        && y < state[index + 8] + dimension(index, 6)) return index;
            }
            return -1;
        }

        /**
         * Stack limit from the catalog, looked up by the record's five key fields.
         */
        private int maxStack(int index) {
            return catalog.maxStack(state[index + 1], state[index + 2],
                    state[index + 3], state[index + 4], state[index + 5]);
        }

        /** Only one-cell items stack by dragging. */
        private boolean stackable(int first, int second) {
            // An item never stacks onto a missing record, onto itself or onto a record with the
            // same id; the catalog limit must exceed 1, both items must be 1x1, and
            // PreviewActivity decides last.
            if (first < 0 || second < 0 || first == second || state[first] == state[second]) return false;
            int max = maxStack(first);
            return max > 1 && dimension(first, 5) == 1 && dimension(first, 6) == 1
                    && dimension(second, 5) == 1 && dimension(second, 6) == 1
                    && PreviewActivity.inventoryCanStack(state[first], state[second], max);
        }

        /**
         * Decides whether item id may land with its top-left at (x, y) in place. A side place
         * needs its bit in storage[5], and the footprint must fit the 7x12 grid. At most one other
         * item may overlap, and only if it sits exactly at (x, y) and accepts a stack; two
         * overlaps or an offset overlap reject. The item's own record is skipped, so shifting it
         * by one cell across its old area is allowed.
         */
        private boolean clear(int place, int id, int x, int y) {
            int current = find(id); if (current < 0) return false;
            int width = dimension(current, 5), height = dimension(current, 6);
            if (place != 3 && (storage == null || (storage[5] & (1 << place)) == 0)) return false;
            if (x < 0 || y < 0 || x + width > 7 || y + height > 12) return false;
            int stack = -1;
            int end = 5 + 2 + state[5] + state[6] * 12;
            for (int index = 5 + 2 + state[5]; index + 11 < end;
                    index += 12) {
                if (state[index] == id || state[index + 6] != place) continue;
                if (x >= state[index + 7] + dimension(index, 5) || state[index + 7] >= x + width
                        || y >= state[index + 8] + dimension(index, 6)
                        || state[index + 8] >= y + height) continue;
                if (stack >= 0) return false;
                stack = index;
            }
            return stack < 0 || x == state[stack + 7] && y == state[stack + 8]
                    && stackable(current, stack);
        }

        /**
         * Sends the drop that clear approved: if the record under (x, y) accepts a stack the items
         * merge, otherwise the item moves. While a middle panel is open every move goes through
         * storageMove with the target place, moves within the bag included; without one
         * inventoryMove also gets the size. Returns whether the request was accepted.
         */
        private boolean move(int current, int place, int x, int y) {
            int stack = hit(place, x, y);
            if (stackable(current, stack)) {
                return PreviewActivity.inventoryStack(state[current], state[stack],
                        maxStack(current));
            }
            return extraPlace != 0
                    ? PreviewActivity.storageMove(state[current], place, x, y)
                    : PreviewActivity.inventoryMove(state[current], x, y,
                    dimension(current, 5), dimension(current, 6));
        }

        /**
         * Moves the selected item between the bag and the open middle panel: a bag item goes to
         * extraPlace, anything else to the bag. Cells are scanned row by row from (0, 0) and the
         * first one clear accepts is used, which can mean stacking onto a matching item. One toast
         * reports a refused request, another a closed page or no room.
         */
        private void transfer() {
            int source = find(selected);
            if (source < 0) return;
            int place = state[source + 6] == 3 ? extraPlace : 3;
            for (int y = 0; y < 12; ++y) for (int x = 0; x < 7; ++x) {
                if (clear(place, selected, x, y)) {
                    if (!move(source, place, x, y)) {
                        Toast.makeText(activity, R.string.ui_chua_the_chuyen_do_hay_cho_server_dong_bo,
                                Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }
            Toast.makeText(activity, R.string.ui_ngan_do_chua_mo_hoac_khong_du_cho,
                    Toast.LENGTH_SHORT).show();
        }

        /**
         * Cell size of the main bag grid, equal to cellW(3) and cellH(3).
         */
        private float cellW() { PcUi.Control g = layout.get("ItemBox"); return g.w / g.number("HUnits", 7); }
        private float cellH() { PcUi.Control g = layout.get("ItemBox"); return g.h / g.number("VUnits", 12); }

        /**
         * Draws shadowed sans-serif text; the shadow is cleared afterwards because paint is shared
         * by all drawing in this view.
         */
        private void text(Canvas canvas, String value, float x, float y, int size, int color) {
            paint.setColor(color); paint.setTextSize(size);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setShadowLayer(1f, 0, 1f, 0xff000000); canvas.drawText(value, x, y, paint); paint.clearShadowLayer();
        }

        private void tipButton(Canvas canvas, RectF rect, String label) {
            PcItemTooltip.button(canvas, paint, rect, label);
        }

        /**
         * Lays out the desktop each frame. Scale is the smaller of the height ratio and the width
         * ratio over bag, character panel and middle panel: 700 units of height against a 500-high
         * desktop and 900 of width against 558 give min(1.4, 1.61) = 1.4. The bag is right-aligned
         * against the reserved inset and centred vertically; every other part is drawn to its left
         * in the same scaled canvas, with character and storage first, then bag, drag preview,
         * status lines, companion and the tooltip on top.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            PcUi.Control main = layout.get("Main");
            PcUi.Control grid = layout.get("ItemBox");
            // Keep the inventory clear of the floating dock even if the panel is
            // shown directly instead of through PreviewActivity.showInventory().
            float reservedRight = Math.max(8f, activity.inventoryRightInset());
            float availableW = Math.max(1f, getWidth() - reservedRight - 16f);
            float availableH = getHeight() - 16f;
            // The desktop height grows to the companion panel's height when that is taller than
            // the bag.
            float desktopH = Math.max(main.h,
                    companion == null ? 0f : companion.height);
            scale = Math.min(availableH / desktopH, availableW / (main.w
                    + layout.get("Status.Main").w + middleWidth() + 8f));
            left = getWidth() - reservedRight - main.w * scale;
            top = (getHeight() - main.h * scale) / 2f;
            canvas.save();
            canvas.translate(left, top); canvas.scale(scale, scale);
            // With bitmap filtering off, scaled sprites keep hard pixel edges.
            paint.setFilterBitmap(false);
            drawCharacter(canvas);
            if (extraPlace != 0) drawStorage(canvas);
            ui.image(canvas, main, 0, 0);
            // MakeAdvBtn appears only while no stall is open and MakeStallBtn only while one is;
            // their checked flags are recomputed every frame from stallOpen and priceMode.
            for (String name : new String[]{"CloseBtn", "GetMoneyBtn",
                    "OpenBoxBtn", "OpenShopBtn", "RuongVoHan", "HuyVatPham",
                    "XepDoBtn", "MakeAdvBtn", "MakeStallBtn", "MarkPriceBtn", "TipBtn"}) {
                PcUi.Control button = layout.get(name);
                if (button == null || name.equals("MakeAdvBtn") && stallOpen
                        || name.equals("MakeStallBtn") && !stallOpen) continue;
                if (name.equals("MakeStallBtn")) button.checked = stallOpen;
                if (name.equals("MarkPriceBtn")) button.checked = priceMode;
                ui.button(canvas, button);
            }
            paint.setAlpha(255);
            ui.text(canvas, layout.get("Title"), null);
            drawItems(canvas, 3);
            // Bag money below 10000 reads in plain units; larger sums split into vạn and
            // remainder, so 123456 shows as "12 vạn 3456".
            ui.text(canvas, layout.get("Money"),
                    state[1] < 10000 ? state[1] + " lượng"
                            : state[1] / 10000 + " vạn " + state[1] % 10000);
            // During a drag the target footprint is outlined green when clear accepts it and red
            // otherwise, in the target grid's coordinates, and the item sprite follows the finger
            // at 180 alpha, 12 units above it so the finger does not cover it.
            if (dragging) {
                int current = find(dragId);
                if (current >= 0) {
                    PcUi.Control targetGrid = grid(targetPlace);
                    float originX = targetPlace == 3 ? 0f : extraX;
                    float originY = targetPlace == 3 ? 0f : extraY;
                    boolean allowed = clear(targetPlace, dragId, targetX, targetY);
                    paint.setColor(allowed ? 0xff00ff00 : 0xffff0000);
                    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f);
                    canvas.drawRect(originX + targetGrid.x + targetX * cellW(targetPlace),
                            originY + targetGrid.y + targetY * cellH(targetPlace),
                            originX + targetGrid.x + (targetX + dimension(current, 5))
                                    * cellW(targetPlace),
                            originY + targetGrid.y + (targetY + dimension(current, 6))
                                    * cellH(targetPlace), paint);
                    paint.setStyle(Paint.Style.FILL);
                    String[] metadata = metadata(current);
                    Bitmap bitmap = metadata != null && metadata.length > 4
                            ? bitmap((int) Long.parseLong(metadata[4])) : null;
                    if (bitmap != null) {
                        paint.setColor(0xffffffff); paint.setAlpha(180);
                        canvas.drawBitmap(bitmap, pointerX - bitmap.getWidth() / 2f,
                                pointerY - bitmap.getHeight() - 12f, paint);
                        paint.setAlpha(255);
                    }
                }
            }
            // Status fields follow the last item record. statusStart + 3 holds the pending-operation
            // state (1 waiting, 3 unconfirmed, 4 rejected) and statusStart + 4 holds gold. Each read
            // is guarded by state.length because an older snapshot may end right after the
            // records.
            int statusStart = 5 + 2 + state[5] + state[6] * 12;
            int pendingField = statusStart + 3, goldField = statusStart + 4;
            if (goldField < state.length) {
                ui.text(canvas, layout.get("Gold"), Integer.toString(state[goldField]));
            }
            if (pendingField < state.length && state[pendingField] == 1) {
                text(canvas, "Đang chờ server…", 10, 402, 10, 0xffffff00);
            }
            if (pendingField < state.length && state[pendingField] == 3) {
                text(canvas, "Chưa xác nhận. Hãy đăng nhập lại.", 10, 402, 10, 0xffffff00);
            }
            if (pendingField < state.length && state[pendingField] == 4) {
                text(canvas, "Server từ chối. Đã trả lại vật phẩm.", 10, 402, 10, 0xffffff00);
            }
            if (companion != null) {
                canvas.save();
                canvas.translate(-companion.width - 8f, (main.h - companion.height) / 2f);
                companion.viewport(getWidth() / scale, getHeight() / scale);
                companion.draw(canvas);
                companion.drawOverlay(canvas);
                canvas.restore();
            }
            // All footer hit areas reset before the tooltip runs, so when no tooltip is drawn (no
            // selection, dragging or price mode) none of its buttons can be tapped.
            actionRect.setEmpty(); splitRect.setEmpty(); dropRect.setEmpty();
            quickRect.setEmpty();
            transferRect.setEmpty();
            tooltipRect.setEmpty();
            int selectedRecord = find(selected);
            if (selectedRecord >= 0 && !dragging && !priceMode) {
                tooltip(canvas, selectedRecord);
            }
            canvas.restore();
        }

        /**
         * Draws every record of one place into its grid. Records whose footprint would leave the
         * 7x12 grid are skipped. Each item gets a tint (dark red when unusable, otherwise its
         * quality colour at low alpha), its sprite centred in the footprint or a grey "?" box when
         * the bitmap is missing, the animated border, the stack count and a yellow outline when
         * selected.
         */
        private void drawItems(Canvas canvas, int place) {
            PcUi.Control grid = grid(place);
            int end = 5 + 2 + state[5] + state[6] * 12;
            for (int index = 5 + 2 + state[5]; index + 11 < end; index += 12)
                if (state[index + 6] == place) {
                int w = dimension(index, 5), h = dimension(index, 6), x = state[index + 7],
                        y = state[index + 8];
                if (x < 0 || y < 0 || x + w > 7 || y + h > 12) continue;
                float ix = grid.x + x * cellW(place), iy = grid.y + y * cellH(place);
                paint.setColor(unusableEquipment.getOrDefault(state[index], false)
                        ? Color.argb(150, 44, 0, 0) : color(index) & 0x00ffffff | 0x25000000);
                canvas.drawRect(ix + 1, iy + 1, ix + cellW(place) * w - 1,
                        iy + cellH(place) * h - 1, paint);
                String[] metadata = metadata(index);
                // Metadata offset 4 is the sprite id; 0 is passed when the row is missing or
                // short.
                int image = metadata != null && metadata.length > 4 ? (int) Long.parseLong(metadata[4]) : 0;
                Bitmap bitmap = bitmap(image);
                if (bitmap != null) {
                    paint.setColor(0xffffffff);
                    canvas.drawBitmap(bitmap, ix + (cellW(place) * w - bitmap.getWidth()) / 2f,
                            iy + (cellH(place) * h - bitmap.getHeight()) / 2f, paint);
                } else {
                    paint.setColor(0xff888888);
                    canvas.drawRect(ix + 5, iy + 5, ix + cellW(place) * w - 5,
                            iy + cellH(place) * h - 5, paint);
                    text(canvas, "?", ix + 8, iy + 22, 16, 0xffffffff);
                }
                PcItemBorder.draw(canvas, paint, ix + 1, iy + 1,
                        ix + cellW(place) * w - 1, iy + cellH(place) * h - 1,
                        state[index + 2], state[index + 1], SystemClock.uptimeMillis());
                PcItemStack.draw(canvas, paint,
                        new RectF(ix, iy, ix + cellW(place) * w, iy + cellH(place) * h),
                        state[index + 9]);
                if (state[index] == selected) { paint.setColor(0xffffff00); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1f); canvas.drawRect(ix+1,iy+1,ix+w*cellW(place)-1,iy+h*cellH(place)-1,paint); paint.setStyle(Paint.Style.FILL); }
            }
        }

        private final RectF tooltipRect = new RectF();

        /**
         * Draws the selected item's detail panel and its footer buttons. It is anchored at the
         * bag's right edge for equipped items and at the character panel otherwise, then clamped
         * to the visible area. Buttons are counted first so the text area can be shortened by
         * their rows: three buttons need (3 + 1) / 2 = 2 rows. The scroll resets whenever the
         * selection changes.
         */
        private void tooltip(Canvas canvas, int index) {
            float width = Math.min(300f, getWidth() / scale - 16f);
            float y = Math.max(characterY + 8f, - top / scale + 8f);
            float anchorX = state[index + 6] == 2
                    ? layout.get("Main").w + 8f : characterX + 4f;
            float x = Math.max(-left / scale + 8f,
                    Math.min(anchorX, (getWidth() - left) / scale - width - 8f));
            if (tooltipItem != selected) {
                tooltipItem = selected;
                tooltipScroll = 0f;
            }
            String[] metadata = metadata(index);
            List<PcItemDetails.Line> lines = itemDetails.lines(PreviewActivity.itemDescription(selected),
                    state[index + 2], state[index + 1],
                    Math.max(1, state[index + 9]), state[index + 10],
                    state[index + 11] != 0, metadata != null && metadata.length > 7 ? metadata[7] : "");
            PcItemDetails.addStars(lines, PreviewActivity.itemDescription(selected),
                    metadata, state[index + 2], state[index + 3], state[index + 1]);
            String action = PcItemDetails.action(state[index + 2], state[index + 6]);
            boolean hasAction = !action.isEmpty();
            // Transfer appears only with a middle panel open and the item in the bag or on the
            // shown page; quick handling applies to hand (1) and quick-slot (13) items and to bag
            // items PreviewActivity allows; split needs more than one unit in the bag or expanded
            // bag; drop needs a bag item whose offset-11 flag is 0.
            boolean hasTransfer = extraPlace != 0
                    && (state[index + 6] == 3
                    || state[index + 6] == extraPlace);
            boolean hasQuick = state[index + 6] == 1 || state[index + 6] == 13
                    || state[index + 6] == 3
                    && PreviewActivity.itemCanShortKey(selected);
            boolean hasSplit = state[index + 9] > 1
                    && (state[index + 6] == 3 || state[index + 6] == 4);
            boolean hasDrop = state[index + 6] == 3 && state[index + 11] == 0;
            int buttons = hasAction ? 1 : 0;
            if (hasDrop) buttons++;
            if (hasSplit) buttons++;
            if (hasQuick) buttons++;
            if (hasTransfer) buttons++;
            // Buttons are at least 44 dp tall on screen, converted to layout units and never below
            // 40; at density 2 and scale 1.5 that is 58.7 units.
            float minButtonHeight = Math.max(40f,
                    44f * getResources().getDisplayMetrics().density / scale);
            float actionHeight = ((buttons + 1) / 2) * minButtonHeight;
            // Quality 1 gets a fixed light blue title instead of color(index).
            int stateColor = state[index + 1] == 1 ? 0xff8a9dff : color(index);
            PcItemTooltip.Result result = PcItemTooltip.draw(canvas, paint,
                    catalog.name(state[index + 1],
                            state[index + 2], state[index + 3], state[index + 4],
                            state[index + 5]), stateColor, lines, x, y, width,
                    Math.min(layout.get("Status.Main").h - 24f,
                            (getHeight() - top) / scale - y - 8f) - actionHeight,
                    tooltipScroll, metadata != null && metadata.length > 4
                            ? sprites.bitmap((int) Long.parseLong(metadata[4])) : null,
                    state[index + 2] == 0, sprites);
            tooltipScroll = result.scroll;
            tooltipMaxScroll = result.maxScroll;
            // The stored rect includes the footer, so taps on footer buttons count as tooltip
            // touches.
            tooltipRect.set(result.rect.left, result.rect.top, result.rect.right,
                    result.rect.bottom + actionHeight);
            // Two buttons per row, each half of the tooltip width after 20 units of margins and
            // gap.
            float buttonWidth = (result.rect.width() - 20f) / 2f;
            int slot = 0;
            if (hasAction) {
                footerButton(canvas, actionRect, action, result.rect.left, result.rect.bottom,
                        buttonWidth, minButtonHeight, 0);
                slot++;
            }
            if (hasDrop) {
                footerButton(canvas, dropRect, "Vứt", result.rect.left, result.rect.bottom,
                        buttonWidth, minButtonHeight, slot);
                slot++;
            }
            if (hasSplit) {
                footerButton(canvas, splitRect, "Tách vật phẩm", result.rect.left, result.rect.bottom,
                        buttonWidth, minButtonHeight, slot);
                slot++;
            }
            if (hasQuick) {
                footerButton(canvas, quickRect,
                        state[index + 6] == 1 ? "Cất hành trang" : "Phím tắt",
                        result.rect.left, result.rect.bottom, buttonWidth, minButtonHeight, slot);
                slot++;
            }
            if (hasTransfer) {
                String label = state[index + 6] == 3
                        ? extraPlace == 4 ? "Cất túi phụ" : "Cất vào rương" : "Cất hành trang";
                footerButton(canvas, transferRect, label, result.rect.left, result.rect.bottom,
                        buttonWidth, minButtonHeight, slot);
            }
        }

        /** Lays out a tooltip button two per row below the tooltip and draws it. */
        private void footerButton(Canvas canvas, RectF rect, String label, float originX, float originY,
                float width, float height, int slot) {
            // Slot 3 lands in the right column of the second row: x = originX + 8 + (4 + width), y
            // = originY + height + 3, and the rect is 6 units shorter than its row.
            float x = originX + 8f + slot % 2 * (4f + width);
            float y = originY + slot / 2 * height + 3f;
            rect.set(x, y, width + x, height + y - 6f);
            tipButton(canvas, rect, label);
        }

        /**
         * Drops the selected bag item after a confirmation naming the item and its whole stack.
         * The id is captured before the dialog opens, so a selection change meanwhile does not
         * change the target; the selection clears only when action 9 is accepted.
         */
        private void dropSelected() {
            int index = find(selected);
            if (index < 0 || state[index + 6]!=3 || state[index + 11]!=0) return;
            int id = selected;
            String itemName = catalog.name(state[index + 1],
                    state[index + 2], state[index + 3], state[index + 4], state[index + 5]);
            new AlertDialog.Builder(activity)
                    .setTitle("Vứt vật phẩm")
                    .setMessage("Vứt " + itemName
                            + (state[index + 9] > 1 ? " (toàn bộ "
                            + state[index + 9] + " vật phẩm)" : "")
                            + " xuống đất?")
                    .setNegativeButton("Hủy", null)
                    .setPositiveButton("Vứt", (dialog, button) -> {
                        if (!inventoryAction(9, id, 0, "")) {
                            Toast.makeText(activity, "Không thể vứt vật phẩm lúc này.",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        selected = 0;
                        invalidate();
                    })
                    .show();
        }

        /**
         * Opens the split dialog with the stack size as the available amount; single items are
         * ignored.
         */
        private void splitSelected() {
            int index = find(selected);
            if (index < 0 || state[index + 9] <= 1) return;
            breakItem.show(selected, catalog.name(state[index + 1],
                    state[index + 2], state[index + 3], state[index + 4],
                    state[index + 5]), state[index + 9]);
        }

        /**
         * Draws the middle panel left of the bag at extraX (its width plus an 8-unit gap),
         * vertically centred, and keeps these offsets for touch handling. The expanded bag shows
         * days left, so storage[3] = 129600 gives "Còn 1.5 ngày"; storage pages show their page
         * name and storage money. A page whose bit is clear in storage[5] gets a translucent blue
         * overlay.
         */
        private void drawStorage(Canvas canvas) {
            PcUi.Control main = extra.get("Main");
            extraX = -main.w - 8f; extraY = (layout.get("Main").h - main.h) / 2f;
            canvas.save(); canvas.translate(extraX, extraY); ui.image(canvas, main, 0, 0);
            drawItems(canvas, extraPlace);
            for (PcUi.Control button : extra.values()) if (button.kind == PcUi.Kind.BUTTON) {
                // OpenExItem's checked state mirrors the saved auto-expand preference.
                if (button.name.equals("OpenExItem")) button.checked = autoExpand();
                ui.button(canvas, button);
            }
            if (extraPlace == 4) ui.text(canvas, extra.get("Title"),
                    storage[3] > 0 ? String.format(Locale.ROOT, "Còn %.1f ngày",
                            storage[3] / 86400.0) : "Đã hết hạn");
            else {
                ui.text(canvas, extra.get("CurPage"), extraPlace == 5 ? "Rương chứa đồ"
                        : "Rương mở rộng " + (extraPlace - 5));
                ui.text(canvas, extra.get("Money"),
                        state[2] / 10000 + " vạn " + state[2] % 10000);
            }
            if ((storage[5] & (1 << extraPlace)) == 0) {
                PcUi.Control grid = extra.get("ItemBox"); paint.setColor(0x551079a5);
                canvas.drawRect(grid.x, grid.y, grid.x + grid.w, grid.y + grid.h, paint);
            }
            canvas.restore();
        }

        /**
         * Handles a middle-panel button. LeftBtn and RightBtn page within 5..10 through
         * showStorage. The stack and sort buttons send storage commands 800 to 803 with the page
         * as extraPlace - 6, so the first page sends -1 and the expanded bag sorts with -2.
         * OpenExItem flips the preference show() reads, and GetMoneyBtn opens the withdraw prompt.
         */
        private void extraClick(PcUi.Control button) {
            switch (button.name) {
                // Closing the middle panel also drops the selection, which may belong to the
                // hidden page.
                case "CloseBtn": extraPlace=0; selected=0; break;
                case "LeftBtn": showStorage(Math.max(5, extraPlace - 1)); break;
                case "RightBtn": showStorage(Math.min(10, extraPlace + 1)); break;
                case "AutoStackBtn":
                    storageAction(11, 800, extraPlace - 6);
                    break;
                case "AutoSortBtn":
                    storageAction(11, 801, extraPlace == 4 ? -2 : extraPlace - 6);
                    break;
                case "AutoCollectStackBtn": storageAction(11, 803, 0); break;
                case "AutoCollectLagBtn": storageAction(11, 802, 0); break;
                case "OpenExItem":
                    activity.getSharedPreferences("inventory-ui", Context.MODE_PRIVATE)
                            .edit().putBoolean("expand", !autoExpand()).apply();
                    break;
                case "GetMoneyBtn": money(false); break;
            }
        }

        /**
         * Draws the character panel left of the middle panel and puts each equipped record (place
         * 2) into the slot control named by SLOTS[x]; records with x outside SLOTS or without a
         * control are not drawn. The origin is saved in characterX/Y for hit testing.
         */
        private void drawCharacter(Canvas canvas) {
            PcUi.Control main = layout.get("Status.Main");
            if (main == null) return;
            characterX = -main.w - 8f - middleWidth();
            characterY = (layout.get("Main").h - main.h) / 2f;
            canvas.save(); canvas.translate(characterX, characterY);
            status.draw(canvas, state, characterName);
            int end = 5 + 2 + state[5] + state[6] * 12;
            for (int index = 5 + 2 + state[5]; index + 11 < end; index += 12) {
                int place = state[index + 7];
                if (state[index + 6] != 2 || place < 0 || place >= SLOTS.length) continue;
                PcUi.Control slot = layout.get("Status." + SLOTS[place]);
                if (slot == null) continue;
                String[] metadata = metadata(index);
                Bitmap bitmap = metadata != null && metadata.length > 4
                        ? bitmap((int) Long.parseLong(metadata[4])) : null;
                if (bitmap != null) { paint.setColor(0xffffffff); canvas.drawBitmap(bitmap, slot.x+(slot.w-bitmap.getWidth())/2f, slot.y+(slot.h-bitmap.getHeight())/2f, paint); }
                PcItemBorder.draw(canvas, paint, slot.x + 1, slot.y + 1,
                        slot.x + slot.w - 1, slot.y + slot.h - 1,
                        state[index + 2], state[index + 1], SystemClock.uptimeMillis());
                if (selected == state[index]) { paint.setColor(0xffffff00); paint.setStyle(Paint.Style.STROKE); canvas.drawRect(slot.x,slot.y,slot.x+slot.w,slot.y+slot.h,paint); paint.setStyle(Paint.Style.FILL); }
            }
            canvas.restore();
        }

        private void statusText(Canvas canvas, String name, String value, boolean number) {
            ui.text(canvas, layout.get("Status." + name), value);
        }

        /**
         * First equipped record whose slot index equals place, or -1 when the slot is empty.
         */
        private int equipped(int place) {
            int end = 5 + 2 + state[5] + state[6] * 12;
            for (int index = 5 + 2 + state[5]; index + 11 < end; index += 12)
                if (state[index + 6] == 2 && state[index + 7] == place) return index;
            return -1;
        }

        /**
         * Maps a point in layout units to the equipped record in the slot under it; an empty slot
         * answers -1 like a miss, so onTouchEvent then treats the tap as a tap on the character
         * panel.
         */
        private int hitEquipment(float x, float y) {
            for (int place = 0; place < SLOTS.length; ++place) {
                PcUi.Control control = layout.get("Status." + SLOTS[place]);
                if (control != null && x >= characterX + control.x
                        && x < characterX + control.x + control.w
                        && y >= characterY + control.y
                        && y < characterY + control.y + control.h) {
                    return equipped(place);
                }
            }
            return -1;
        }

        /** Whether an item of the given size fits in the bag at x, y, ignoring one item. */
        private boolean room(int x, int y, int width, int height, int ignored) {
            // Only bag records (place 3) are obstacles, and overlap uses half-open ranges, so
            // items that merely share an edge do not collide.
            if (x < 0 || y < 0 || x + width > 7 || y + height > 12) return false;
            int end = 5 + 2 + state[5] + state[6] * 12;
            for (int index = 5 + 2 + state[5];
                    index + 11 < end; index += 12) {
                if (state[index] == ignored || state[index + 6] != 3) continue;
                if (x < state[index + 7] + dimension(index, 5)
                        && state[index + 7] < x + width
                        && y < state[index + 8] + dimension(index, 6)
                        && state[index + 8] < y + height) return false;
            }
            return true;
        }

        /**
         * First bag cell, rows top to bottom and each row left to right, where the source record's
         * size fits while ignoring item ignored; null when no such cell exists.
         */
        private int[] freeCell(int source, int ignored) {
            int width = dimension(source, 5), height = dimension(source, 6);
            for (int y = 0; y < 12; ++y) for (int x = 0; x < 7; ++x) {
                if (room(x, y, width, height, ignored)) return new int[]{x, y};
            }
            return null;
        }

        /**
         * Index of the first record in the hand (place 1), or -1.
         */
        private int handItem() {
            int end = 5 + 2 + state[5] + state[6] * 12;
            for (int index = 5 + 2 + state[5];
                    index + 11 < end; index += 12) {
                if (state[index + 6] == 1) return index;
            }
            return -1;
        }

        /**
         * Resumes an equip that waited for the hand to empty. It gives up after the deadline,
         * waits while the hand is occupied or the server is busy (pending state 1), and drops the
         * request on state 3. Otherwise it clears pendingEquip first, so later polls cannot repeat
         * it, and posts useSelected after checking the item still exists.
         */
        private void continuePendingEquip() {
            if (pendingEquip == 0) return;
            if (SystemClock.elapsedRealtime() > pendingEquipUntil) {
                pendingEquip = 0;
                Toast.makeText(activity, R.string.inventory_hand_recovery_timeout,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            int pendingField = 5 + 2 + state[5] + state[6] * 12 + 3;
            if (handItem() >= 0 || pendingField >= state.length || state[pendingField] == 1) return;
            if (state[pendingField] == 3) {
                pendingEquip = 0;
                Toast.makeText(activity, R.string.ui_hay_cho_server_xac_nhan_thao_tac_truoc,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            int waitingId = pendingEquip; pendingEquip = 0;
            // The hand is free again: equip the waiting item on the next main-loop pass.
            handler.post(() -> {
                if (dialog != null && dialog.isShowing() && find(waitingId) >= 0) {
                    selected = waitingId; useSelected(); if (panel != null) panel.invalidate();
                }
            });
        }

        /**
         * Puts a hand or quick-slot item back at the first bag cell where it fits, ignoring its
         * own footprint.
         */
        private void returnQuickItem(int id) {
            int current = find(id);
            if (current < 0 || state[current + 6] != 13
                    && state[current + 6] != 1) return;
            int[] cell = freeCell(current, id);
            if (cell == null) {
                Toast.makeText(activity, R.string.ui_hanh_trang_khong_du_cho,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (!PreviewActivity.inventoryMove(id, cell[0], cell[1],
                    dimension(current, 5), dimension(current, 6))) {
                Toast.makeText(activity, R.string.ui_chua_the_lay_ra_hay_cho_server_dong_bo,
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Footer quick button: a hand item goes back to the bag, a quick-slot item opens its
         * action dialog, and a bag item allowed a shortcut opens the slot picker.
         */
        private void quickSelected() {
            int current = find(selected);
            if (current < 0) return;
            if (state[current + 6] == 1) {
                returnQuickItem(selected);
            } else if (state[current + 6] == 13) {
                quickItemActions(selected);
            } else if (state[current + 6] == 3 && PreviewActivity.itemCanShortKey(selected)) {
                chooseQuickSlot(selected);
            }
        }

        private String quickItemName(int current) {
            return catalog.name(state[current + 1], state[current + 2],
                    state[current + 3], state[current + 4], state[current + 5]);
        }

        /**
         * Shows a quick-slot item's description and two choices; the dialog is kept in a
         * one-element array so the callback can dismiss the dialog that show returns. Button 0
         * opens the slot picker and any other button returns the item to the bag.
         */
        private void quickItemActions(int id) {
            int current = find(id);
            if (current < 0 || state[current + 6] != 13) return;
            String[] metadata = metadata(current);
            List<PcItemDetails.Line> lines = itemDetails.lines(
                    PreviewActivity.itemDescription(id), state[current + 2],
                    state[current + 1], Math.max(1, state[current + 9]),
                    state[current + 10], state[current + 11] != 0,
                    metadata != null && metadata.length > 7 ? metadata[7] : "");
            StringBuilder description = new StringBuilder();
            for (PcItemDetails.Line line : lines) {
                if (description.length() > 0) description.append('\n');
                description.append(line.text);
            }
            final AlertDialog[] holder = {null};
            holder[0] = NpcChoiceDialog.show(activity, quickItemName(current),
                    new String[]{description.toString(), "Đổi vị trí",
                            "Đưa về hành trang"}, true, true, false, false, (button) -> {
                holder[0].dismiss();
                if (button == 0) chooseQuickSlot(id); else returnQuickItem(id);
            });
        }

        /**
         * Builds a 12-cell shortcut picker. keys gives the slot number behind each cell and
         * keyNames the label of that number, so cell 0 shows "Z" (slot 9) and cell 3 shows "1"
         * (slot 0). labels[0] is the header and labels[i + 1] belongs to cell i. Each cell's
         * occupant id and sprite come from the quick-slot record (place 13) with that slot number;
         * tapping an occupied cell opens that item's actions instead of moving id.
         */
        private void chooseQuickSlot(int id) {
            if (find(id) < 0) return;
            final int[] keys = {9, 10, 11, 0, 1, 2, 3, 4, 5, 6, 7, 8};
            final int[] itemIds = new int[12];
            final String[] keyNames = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "Z", "X", "C"};
            String[] labels = new String[13];
            labels[0] = "Chọn ô trống để đặt vật phẩm. Chạm ô đã có vật phẩm để xem thông tin và quản lý.";
            Bitmap[] images = new Bitmap[12];
            for (int index = 0; index < 12; ++index) {
                labels[index + 1] = "Phím " + keyNames[keys[index]] + "\nTrống";
                int current = 5 + 2 + state[5];
                int end = current + state[6] * 12;
                while (current + 11 < end) {
                    if (state[current + 6] == 13 && state[current + 7] == keys[index]) {
                        itemIds[index] = state[current];
                        labels[index + 1] = "Phím " + keyNames[keys[index]] + "\n"
                                + quickItemName(current) + " ×"
                                + Math.max(1, state[current + 9]);
                        String[] metadata = metadata(current);
                        if (metadata != null && metadata.length > 4) {
                            try {
                                images[index] = bitmap((int) Long.parseLong(metadata[4]));
                            } catch (NumberFormatException ignored) {
                                // Invalid metadata leaves the slot without an image.
                            }
                        }
                        break;
                    }
                    current += 12;
                }
            }
            final AlertDialog[] holder = {null};
            holder[0] = NpcChoiceDialog.showGrid(activity, "Vị trí phím tắt", labels, images, (slot) -> {
                holder[0].dismiss();
                int occupant = itemIds[slot];
                if (occupant != 0) { quickItemActions(occupant); return; }
                if (!PreviewActivity.quickMove(id, keys[slot])) {
                    Toast.makeText(activity,
                            R.string.ui_o_da_co_vat_pham_hoac_server_chua_san_sang,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Uses, equips or unequips the selected item. Nothing is sent while the server is busy
         * (pending state 1 or 3). Kinds 1, 5 and 6 go to useMedicine. For kind 0, an equipped item
         * moves to the first free bag cell, while a bag item must meet its requirement and not be
         * broken before it is sent to the slot mapped from its magic source. Any refused request
         * ends in one shared toast.
         */
        private void useSelected() {
            int index = find(selected); if (index < 0) return;
            // This read is guarded by state.length as onDraw's is, because the snapshot may end
            // right after the records.
            int pendingField = 5 + 2 + state[5] + state[6] * 12 + 3;
            if (pendingField < state.length
                    && (state[pendingField] == 1 || state[pendingField] == 3)) {
                Toast.makeText(activity, R.string.ui_hay_cho_server_xac_nhan_thao_tac_truoc,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            boolean requested = false;
            if (state[index + 2] == 1 || state[index + 2] == 5 || state[index + 2] == 6) {
                requested = PreviewActivity.useMedicine(selected);
            } else if (state[index + 2] == 0) {
                if (status.equipmentLocked()) {
                    Toast.makeText(activity, R.string.ui_hay_bo_chon_khoa_thao_trang_bi_truoc,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (state[index + 6] != 2) {
                    String requirement = itemDetails.unmetRequirement(
                            PreviewActivity.itemDescription(selected));
                    if (!requirement.isEmpty()) {
                        Toast.makeText(activity,
                                activity.getString(R.string.inventory_equip_requirement_failed, requirement),
                                Toast.LENGTH_LONG).show(); return;
                    }
                    if (state[index + 10] == 0) {
                        Toast.makeText(activity, R.string.inventory_equip_broken,
                                Toast.LENGTH_LONG).show(); return;
                    }
                }
                // Another item in the hand must go to the bag before equipping; the selected item
                // itself being in the hand does not block.
                int stored = handItem();
                if (stored >= 0 && state[stored] != selected) {
                    // Put the item held in hand back into the bag first; the equip
                    // continues once the hand is free.
                    int[] cell = freeCell(stored, state[stored]);
                    if (cell == null) {
                        Toast.makeText(activity, R.string.ui_hanh_trang_khong_du_cho,
                                Toast.LENGTH_SHORT).show(); return;
                    }
                    if (!PreviewActivity.inventoryMove(state[stored], cell[0], cell[1],
                            dimension(stored, 5), dimension(stored, 6))) {
                        Toast.makeText(activity, R.string.ui_chua_the_thuc_hien_hay_cho_server_dong_bo,
                                Toast.LENGTH_SHORT).show(); return;
                    }
                    // The equip resumes from continuePendingEquip once the hand empties, or is
                    // abandoned after 6 seconds.
                    pendingEquip = selected;
                    pendingEquipUntil = SystemClock.elapsedRealtime() + 6000L;
                    return;
                }
                int width = dimension(index, 5), height = dimension(index, 6);
                // An equipped item goes back to the first bag cell where it fits.
                if (state[index + 6] == 2) {
                    int[] empty = freeCell(index, selected);
                    if (empty == null) {
                        Toast.makeText(activity, R.string.ui_hanh_trang_khong_du_cho,
                                Toast.LENGTH_SHORT).show(); return;
                    }
                    requested = PreviewActivity.equipmentMove(selected, 3, empty[0], empty[1],
                            empty[0], empty[1], width, height);
                } else {
                    String[] metadata = metadata(index);
                    // The magic source picks the target slot: offset 3 for quality below 2,
                    // metadata[8] otherwise (an unparsable value reads as 0). normalFields turns
                    // it into a SLOTS index, e.g. 0 and 1 give 3 (Weapon), 2 gives 1 (Cloth), 7
                    // gives 0 (Cap). A short metadata row or a value outside 0..26 stops without a
                    // request.
                    int magicSource = state[index + 3];
                    if (state[index + 1] >= 2) {
                        if (metadata == null || metadata.length < 9) return;
                        magicSource = num(metadata[8]);
                    }
                    int[] normalFields = {3,3,1,8,6,4,2,0,5,9,10,11,12,13,14,15,16,17,18,19,20,
                            21,22,23,24,25,26};
                    if (magicSource < 0 || magicSource >= 27) return;
                    int mappedPlace = normalFields[magicSource];
                    // A ring goes to the Ring2 slot, or to Ring1 when only Ring2 is taken.
                    if (magicSource == 3 && equipped(8) >= 0 && equipped(7) < 0) mappedPlace = 7;
                    if (mappedPlace >= 27) return;
                    // The previously equipped item takes the cell the new item leaves; if it does
                    // not fit there, ignoring the new item, it goes to the first free bag cell,
                    // and with none nothing is sent.
                    int old = equipped(mappedPlace), destX = state[index + 7], destY = state[index + 8];
                    if (old >= 0 && !room(destX, destY, dimension(old, 5),
                            dimension(old, 6), selected)) {
                        int[] empty = freeCell(old, selected);
                        if (empty == null) {
                            Toast.makeText(activity, R.string.ui_khong_du_cho_tra_trang_bi_cu_ve_tui,
                                    Toast.LENGTH_SHORT).show(); return;
                        }
                        destX = empty[0]; destY = empty[1];
                    }
                    requested = PreviewActivity.equipmentMove(selected, 2, mappedPlace, 0,
                            destX, destY, width, height);
                }
            }
            if (!requested) Toast.makeText(activity, R.string.ui_chua_the_thuc_hien_hay_cho_server_dong_bo,
                    Toast.LENGTH_SHORT).show();
        }

        /** Called after an item tap in onTouchEvent. */
        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        /**
         * Converts the touch into layout units and routes it by priority: tooltip first, then the
         * companion panel, then buttons, drags and taps on the bag, middle and character panels.
         * Each tooltip button fires only when press and release both fall inside it and the
         * content was not scrolled.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            float x = (event.getX() - left) / scale, y = (event.getY() - top) / scale;
            pointerX = x; pointerY = y;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A press inside the tooltip while an item is selected claims the whole gesture.
                tooltipTouch = selected != 0 && tooltipRect.contains(x, y);
                tooltipMoved = false;
                tooltipDownY = y;
                if (tooltipTouch) {
                    downX = x;
                    downY = y;
                    return true;
                }
            }
            if (tooltipTouch) {
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    // A 4-unit dead zone keeps taps from scrolling; past it the scroll follows the
                    // finger, clamped to 0..tooltipMaxScroll.
                    if (Math.abs(y - tooltipDownY) > 4f) tooltipMoved = true;
                    if (tooltipMoved) {
                        tooltipScroll = Math.max(0f, Math.min(tooltipMaxScroll,
                                tooltipScroll + tooltipDownY - y));
                        tooltipDownY = y;
                        invalidate();
                    }
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    tooltipTouch = false;
                    // Matching tooltipItem to selected ties each button to the tooltip that was
                    // actually drawn.
                    if (!tooltipMoved && tooltipItem == selected
                            && dropRect.contains(downX, downY) && dropRect.contains(x, y)) {
                        dropSelected();
                    }
                    if (!tooltipMoved && tooltipItem == selected
                            && transferRect.contains(downX, downY) && transferRect.contains(x, y)) {
                        transfer();
                    }
                    if (!tooltipMoved && tooltipItem == selected
                            && quickRect.contains(downX, downY) && quickRect.contains(x, y)) {
                        quickSelected();
                    }
                    if (!tooltipMoved && tooltipItem == selected
                            && splitRect.contains(downX, downY) && splitRect.contains(x, y)) {
                        splitSelected();
                    }
                    if (!tooltipMoved && tooltipItem == selected
                            && actionRect.contains(downX, downY) && actionRect.contains(x, y)) {
                        useSelected();
                    }
                    invalidate();
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    tooltipTouch = false;
                }
                return true;
            }
            // The attached companion panel gets touches before the inventory.
            if (companion != null) {
                // Companion coordinates undo the translate used for it in onDraw.
                float companionX = x + companion.width + 8f;
                float companionY = y - (layout.get("Main").h - companion.height) / 2f;
                if (companion.overlayTouch(event, companionX, companionY)) {
                    invalidate(); return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    companionGesture = companionX >= 0 && companionX < companion.width
                            && companionY >= 0 && companionY < companion.height;
                    companionDownX = companionX;
                    companionDownY = companionY;
                }
                if (companionGesture) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        companionGesture = false;
                        // A release within 7 units is a tap: a control found by MobileTouch.button
                        // with a 44 dp allowance is activated, otherwise the point goes to touch;
                        // either way the inventory selection clears.
                        if (Math.hypot(companionX - companionDownX, companionY - companionDownY) < 7) {
                            PcUi.Control button = MobileTouch.button(
                                    companion.controls.values(), companionX, companionY,
                                    44f * getResources().getDisplayMetrics().density / scale);
                            selected = 0;
                            if (button != null) companion.activate(button.name);
                            else companion.touch(companionX, companionY, false);
                        }
                    } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        companionGesture = false;
                    }
                    invalidate(); return true;
                }
            }
            PcUi.Control main = layout.get("Main"), box = layout.get("ItemBox");
            // Points between extraX and the bag's left edge belong to the middle panel; everything
            // else uses the bag grid.
            int place = PcInventory.this.extraPlace != 0 && x >= extraX && x < 0
                    ? PcInventory.this.extraPlace : 3;
            PcUi.Control grid = grid(place);
            float interiorX = x - (place == 3 ? 0 : extraX);
            float interiorY = y - (place == 3 ? 0 : extraY);
            // floor keeps points left of or above the grid negative; a plain int cast would turn
            // -0.5 into cell 0.
            int gx = (int) Math.floor((interiorX - grid.x) / cellW(place));
            int gy = (int) Math.floor((interiorY - grid.y) / cellH(place));
            targetPlace = place;
            switch (event.getActionMasked()) {
                // Press order: the bag's close button, then middle-panel buttons (only for points
                // on that panel), then the character panel's close button and controls, then the
                // bag buttons, skipping whichever stall button is hidden. The press also records
                // the item under the finger for a possible drag.
                case MotionEvent.ACTION_DOWN:
                    pressedControl = null;
                    extraPressed = false;
                    PcUi.Control close = layout.get("CloseBtn");
                    PcUi.Control statusClose = layout.get("Status.Close");
                    if (PcInventory.this.ui.hit(close, x, y)) pressedControl = close;
                    else if (PcInventory.this.extraPlace != 0) for (PcUi.Control button : PcInventory.this.extra.values()) if (button.kind == PcUi.Kind.BUTTON && PcInventory.this.ui.hit(button, interiorX, interiorY) && place != 3) {
                        pressedControl = button; extraPressed = true; break;
                    }
                    if (pressedControl == null) {
                        if (PcInventory.this.ui.hit(statusClose,x-characterX,y-characterY)) pressedControl=statusClose; else pressedControl=status.hit(x-characterX,y-characterY);
                    }
                    if (pressedControl == null) for (String name : new String[]{"OpenBoxBtn","OpenShopBtn","GetMoneyBtn","XepDoBtn","MarkPriceBtn","MakeAdvBtn","MakeStallBtn","HuyVatPham","RuongVoHan"}) if ((!name.equals("MakeAdvBtn") || !stallOpen) && (!name.equals("MakeStallBtn") || stallOpen) && PcInventory.this.ui.hit(PcInventory.this.layout.get(name), x, y)) { pressedControl = PcInventory.this.layout.get(name); break; }
                    if (pressedControl != null) { pressedControl.pressed = true; invalidate(); }
                    downX = x; downY = y; dragging = false; statusScrolled = false; dragId = 0;
                    int pressed = hit(place, gx, gy);
                    // Pressing cell (3, 5) on an item whose origin is (2, 4) gives a grab offset
                    // of (1, 1).
                    if (pressed >= 0) { dragPlace = place; dragId = state[pressed]; grabX = gx - state[pressed + 7]; grabY = gy - state[pressed + 8]; }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (pressedControl != null) {
                        boolean extraControl=extraPressed || pressedControl.name.startsWith("Status.");
                        pressedControl.pressed = PcInventory.this.ui.hit(pressedControl, x-(extraPressed?extraX:extraControl?characterX:0), y-(extraPressed?extraY:extraControl?characterY:0));
                        invalidate(); return true;
                    }
                    // A vertical move over 8 units is first offered to the status panel's scroll;
                    // if it scrolls, the start point resets and no drag is started.
                    if (Math.abs(y - downY) > 8f && status.scroll(x-characterX,downY-characterY,downY-y)) { statusScrolled = true; downY = y; invalidate(); return true; }
                    // A drag begins after 8 units of movement from a press on an item, and never
                    // in price mode.
                    if (!priceMode && dragId != 0 && Math.hypot(x - downX, y - downY) > 8) dragging = true;
                    targetX = gx - grabX; targetY = gy - grabY; invalidate(); return true;
                case MotionEvent.ACTION_CANCEL:
                    if (pressedControl != null) pressedControl.pressed = false;
                    pressedControl = null; dragging = false; dragId = 0; invalidate(); return true;
                // Release order: pressed control, status scroll, drag drop, tooltip action button,
                // price-mode tap, equipment slot, empty character area, points outside all panels
                // (closes), then bag or middle-panel selection.
                case MotionEvent.ACTION_UP:
                    if (pressedControl != null) {
                        boolean extraControl=extraPressed || pressedControl.name.startsWith("Status.");
                        boolean clicked=PcInventory.this.ui.hit(pressedControl, x-(extraPressed?extraX:extraControl?characterX:0), y-(extraPressed?extraY:extraControl?characterY:0));
                        PcUi.Control clickedControl=pressedControl; pressedControl.pressed = false; pressedControl = null; invalidate(); if (clicked) {
                            if (extraPressed) { extraClick(clickedControl); invalidate(); return true; }
                            if (inventoryButton(clickedControl)) { invalidate(); return true; }
                            // Option 0 opens storage page 5, option 1 the expanded bag (4), option
                            // 2 closes the middle panel.
                            if (clickedControl.name.equals("OpenBoxBtn")) new AlertDialog.Builder(activity)
                                    .setTitle(R.string.ui_ngan_do)
                                    .setItems(new String[]{"Rương chứa đồ","Hành trang mở rộng","Thông tin nhân vật"},
                                            (dialog, option) -> {
                                                if (option == 2) { extraPlace = 0;
                                                    selected = 0; invalidate(); }
                                                else showStorage(option == 0 ? 5 : 4);
                                            })
                                    .show();
                            else if (clickedControl.name.equals("GetMoneyBtn")) {
                                // Deposits need an open storage page (place 5 or above), not the
                                // expanded bag.
                                if (extraPlace>=5) money(true);
                                else Toast.makeText(activity, R.string.ui_mo_ruong_truoc_khi_gui_tien,
                                        Toast.LENGTH_SHORT).show();
                            }
                            else if (clickedControl.name.equals("CloseBtn")||clickedControl.name.equals("Status.Close")) {
                                // Closing is refused while price mode is on.
                                if (priceMode) Toast.makeText(activity,
                                        R.string.ui_hay_tat_che_do_dinh_gia_truoc,
                                        Toast.LENGTH_SHORT).show();
                                else close();
                            }
                            else status.click(clickedControl);
                        }
                        return true;
                    }
                    if (statusScrolled) { statusScrolled=false; return true; }
                    if (dragging) {
                        // A drop is sent only when the target is clear and differs from the item's
                        // current place or cell; afterwards, accepted or not, the dragged item
                        // becomes the selection.
                        targetX = gx - grabX; targetY = gy - grabY; int dragRecord = PcInventory.this.find(dragId);
                        if (dragRecord >= 0 && clear(targetPlace,dragId, targetX, targetY)
                                && (targetPlace!=state[dragRecord+6]||targetX!=state[dragRecord+7]||targetY!=state[dragRecord+8])
                                && !move(dragRecord,targetPlace, targetX, targetY)) {
                            Toast.makeText(activity, R.string.ui_chua_the_chuyen_vat_pham_hay_cho_server_dong_bo,
                                    Toast.LENGTH_SHORT).show();
                        }
                        dragging = false;
                        selected = dragId; invalidate(); return true;
                    }
                    if (actionRect.contains(x, y) && actionRect.contains(downX, downY)) {
                        useSelected();
                        invalidate();
                        return true;
                    }
                    if (priceMode) {
                        int clicked = place == 3 ? hit(3, gx, gy) : -1;
                        // In price mode only bag items can be priced; any other tap clears the
                        // selection.
                        if (clicked >= 0) { selected = state[clicked]; promptPrice(clicked); }
                        else selected = 0;
                        invalidate(); return true;
                    }
                    int equipment = this.hitEquipment(x, y);
                    if (equipment >= 0) { selected=state[equipment]; invalidate(); return true; }
                    // A tap on the character panel that misses every filled slot clears the
                    // selection.
                    if (x>=characterX&&x<characterX+layout.get("Status.Main").w&&y>=characterY&&y<=characterY+layout.get("Status.Main").h) { selected=0; invalidate(); return true; }
                    // Taps left of characterX, right of the bag, or above or below the bag close
                    // the inventory.
                    if (x<characterX||y<0||x>main.w||y>main.h) { close(); return true; }
                    int selectedItem = hit(place, gx, gy); selected = selectedItem >= 0 ? state[selectedItem] : 0;
                    invalidate(); performClick(); return true;
            }
            return true;
        }
    }

    /**
     * Loads UiItem and UiStatus into layout and the description and skill tables into itemDetails,
     * then keeps only the listed buttons enabled. It fails with IOException when an asset cannot
     * be read or the layout lacks Main or ItemBox, which onDraw and onTouchEvent use without null
     * checks.
     */
    PcInventory(PreviewActivity activity, InventoryUi catalog) throws IOException {
        this.activity=activity; this.catalog=catalog; breakItem=new PcBreakItem(activity); activity.ensureCharacterStats();
        for (String name : new String[]{"UiItem", "UiStatus"}) {
            try (Reader stream = new InputStreamReader(activity.getAssets().open(name + ".ini"),
                    StandardCharsets.UTF_8)) {
                layout.putAll(PcUi.read(stream, name.equals("UiStatus") ? "Status." : ""));
            }
        }
        try (Reader descriptions = new InputStreamReader(activity.getAssets().open("item-magic-desc.ini"),
                StandardCharsets.UTF_8);
             Reader skills = new InputStreamReader(activity.getAssets().open("skills.tsv"),
                     StandardCharsets.UTF_8)) {
            itemDetails = new PcItemDetails(descriptions, skills);
        }
        // Only buttons with an implemented action stay enabled; the others remain
        // visible but do not take taps.
        PcUi.bindInventory(layout);
        for (PcUi.Control control : layout.values()) {
            if (control.kind == PcUi.Kind.BUTTON) {
                // A button stays enabled only if bindInventory left it enabled and its name is on
                // this list.
                control.enabled = control.enabled && (control.name.equals("CloseBtn")
                        || control.name.equals("Status.Close") || control.name.equals("OpenBoxBtn")
                        || control.name.equals("OpenShopBtn") || control.name.equals("GetMoneyBtn")
                        || control.name.equals("XepDoBtn")
                        || control.name.equals("MarkPriceBtn")
                        || control.name.equals("MakeAdvBtn") || control.name.equals("MakeStallBtn")
                        || control.name.equals("HuyVatPham") || control.name.equals("RuongVoHan"));
            }
        }
        if (layout.containsKey("Status.Button_PageBaseInfo")) layout.get("Status.Button_PageBaseInfo").checked=true;
        sprites=activity.pcSprites();
        status=new PcStatus(activity,layout,ui,sprites,()->{ if (panel!=null) panel.invalidate(); });
        if (!layout.containsKey("Main") || !layout.containsKey("ItemBox")) {
            throw new IOException("Inventory layout");
        }
    }

    boolean opened() { return this.dialog != null && this.dialog.isShowing(); }
    /**
     * Attaching a companion replaces any previous one and closes the middle storage panel, since
     * both occupy the space between the character panel and the bag. Its callbacks redraw this
     * view and call closeCompanion.
     */
    void showCompanion(PcDongHanh value) {
        if (this.companion == value) return; closeCompanion(); companion = value;
        extraPlace = 0; selected = 0;
        // Items picked in the companion panel become the inventory selection.
        companion.itemSelection = this::selectItem;
        companion.attach(() -> { if (panel!=null) panel.invalidate(); }, this::closeCompanion);
        companion.show(); if (this.panel != null) this.panel.invalidate();
    }
    private void closeCompanion() {
        // The field is cleared before teardown, so when the close callback given to attach runs
        // again it finds no companion and does nothing more.
        PcDongHanh old = companion; companion = null;
        if (old != null) {
            old.itemSelection = null;
            old.detach(); old.dismiss();
        }
        if (this.panel != null) this.panel.invalidate();
    }
    /** Width of the panel shown between the character and the bag, plus its gap. */
    private float middleWidth() {
        // A 300-wide companion reserves 308 units; with neither companion nor middle panel nothing
        // is reserved.
        if (this.companion == null && extraPlace == 0) return 0f;
        return ((this.companion != null ? this.companion.width : extra.get("Main").w) + 8f);
    }
    /**
     * The auto-expand preference defaults to true, so show() opens the expanded bag until the user
     * turns it off.
     */
    private boolean autoExpand() { return activity.getSharedPreferences("inventory-ui", Context.MODE_PRIVATE).getBoolean("expand", true); }
    /** place: 4 = expanded bag, 5..10 = storage pages. */
    void showStorage(int place) {
        // Opens a middle panel after checking the storage snapshot: storage[6] and storage[7] must
        // be nonzero, and storage pages also need bit 5 (0x20) of storage[5]. The place is clamped
        // to 4..10, the companion closed and the matching layout loaded, with Main as the
        // background image and each other control typed by its name. A failed load leaves
        // extraPlace at 0.
        storage = PreviewActivity.storageSnapshot();
        if (storage == null || storage.length < 8 || storage[7] == 0
                || storage[6] == 0) {
            Toast.makeText(activity, R.string.ui_khong_the_mo_ngan_do_o_ban_do_nay,
                    Toast.LENGTH_SHORT).show(); return;
        }
        if (place >= 5 && (storage[5] & 0x20) == 0) {
            Toast.makeText(activity,
                    R.string.ui_chi_mo_ruong_o_trang_thai_phi_chien_dau_hoac_khi_co_the_thang,
                    Toast.LENGTH_LONG).show(); return;
        }
        closeCompanion(); extraPlace = Math.max(4, Math.min(10, place)); selected = 0;
        extra.clear();
        // The expanded bag uses UiExpandItem; storage pages use UiStoreBox.
        String asset = extraPlace == 4 ? "UiExpandItem" : "UiStoreBox";
        try (Reader stream = new InputStreamReader(activity.getAssets().open(asset + ".ini"),
                StandardCharsets.UTF_8)) {
            extra.putAll(PcUi.read(stream, ""));
            PcUi.bind(extra, "Main", PcUi.Kind.IMAGE, null);
            for (String name : new ArrayList<>(extra.keySet())) if (!name.equals("Main")) {
                PcUi.bind(extra, name, name.equals("ItemBox") ? PcUi.Kind.GRID
                        : name.endsWith("Btn") || name.equals("OpenExItem")
                        ? PcUi.Kind.BUTTON : PcUi.Kind.TEXT, "Main");
            }
        } catch (IOException error) { extraPlace = 0; Log.e("JX_INVENTORY","Storage layout",error); }
        if (panel != null) panel.invalidate();
    }
    /**
     * Sends a storage service request at most once per second; throttled calls return silently and
     * only an accepted request restarts the window.
     */
    private void storageAction(int version, int command, int place) {
        long now=SystemClock.elapsedRealtime();
        if (now - lastStorageAction < 1000) return;
        if (storage==null || !PreviewActivity.serviceAction(version,storage[0], command,place)) {
            Toast.makeText(activity,
                    R.string.ui_chua_the_thuc_hien_kiem_tra_quyen_mo_ngan_do_va_cho_server_dong_,
                    Toast.LENGTH_LONG).show();
        }
        else lastStorageAction=now;
    }
    /**
     * Asks for an amount and sends storage action 12 with 1 to deposit or 0 to withdraw; input
     * that does not parse reads as 0 and, like any value of 0 or less, is refused.
     */
    private void money(boolean deposit) {
        activity.showGetString(activity.getString(deposit ? R.string.inventory_deposit_title
                : R.string.inventory_withdraw_title), "", 1, 10,
                Integer.MAX_VALUE, false, (text) -> { int value=num(text); if (value<=0) return false;
                storageAction(12,deposit?1:0,value); return true; });
    }
    /**
     * Parses a decimal int, giving 0 when parsing throws, null input included.
     */
    private static int num(String value){try{return Integer.parseInt(value);}catch(Exception ignored){return 0;}}

    /**
     * Closes the companion, stops both loops, cancels any waiting equip and the split dialog, then
     * dismisses the dialog. Each step tolerates nothing being open, so show() can call it first
     * unconditionally.
     */
    void close() {
        closeCompanion();
        handler.removeCallbacks(refresh);
        handler.removeCallbacks(animate); pendingEquip = 0; breakItem.close();
        if (dialog != null) { dialog.dismiss(); dialog = null; }
    }

    /**
     * Selects an item by id for the companion panel and clears the companion's skill description
     * first.
     */
    void selectItem(int id) {
        if (companion != null) companion.clearSkillDescription();
        selected = id; if (this.panel != null) this.panel.invalidate();
    }

    /**
     * Opens the panel from fresh snapshots after closing any earlier one. With an invalid
     * inventory snapshot nothing is shown. The hand item is preselected, the dialog fills the
     * window with a transparent, undimmed background, the expanded bag opens when auto-expand is
     * on, and both loops start.
     */
    void show() {
        close();
        extraPlace = 0; priceMode = false;
        stallOpen = (PreviewActivity.inventoryUiState() & 1) != 0;
        if (stallOpen) { String name = PreviewActivity.inventoryStallName(); if (name != null && !name.isEmpty()) shopName=name; }
        storage = PreviewActivity.storageSnapshot(); state = PreviewActivity.inventorySnapshot();
        status.refresh();
        selected = 0; pendingEquip = 0; characterName = PreviewActivity.characterName();
        if (state == null || state.length < 7 || state[0] == 0) return;
        refreshEquipmentUsability();
        // Preselect the item held in hand.
        int end = 5 + 2 + state[5] + state[6] * 12;
        for (int index = 5 + 2 + state[5]; index + 11 < end; index += 12)
            if (state[index + 6] == 1) { selected = state[index]; break; }
        panel = new Panel(); dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setContentView(panel);
        Window window=dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0)); window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Only the current dialog stops the loops; an older dialog's late dismiss leaves them running.
        dialog.setOnDismissListener((DialogInterface value) -> { if (dialog != value) return; closeCompanion(); handler.removeCallbacks(refresh); handler.removeCallbacks(animate);});
        dialog.show(); window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (autoExpand()) showStorage(4);
        handler.postDelayed(refresh, 150); handler.post(animate);
    }

    private Bitmap bitmap(int image) {
        return this.sprites.bitmap(image);
    }

    /**
     * Sends an inventory UI action; only version 1 (sort) is throttled to one per second, and only
     * an accepted sort restarts that window. Null text is sent as "".
     */
    private boolean inventoryAction(int version, int first, int second, String text) {
        long now=SystemClock.elapsedRealtime(); if (version==1&&now-lastInventoryAction<1000) return false;
        boolean ok=PreviewActivity.inventoryUiAction(version,first,second,text==null?"":text);
        if (ok&&version==1) lastInventoryAction=now; return ok;
    }

    /**
     * Checks that trading can start, then asks for the stall text prefilled with the last one;
     * text under 4 characters after trimming is refused, and only an accepted action 5 saves the
     * name and leaves price mode.
     */
    private void promptStallName() {
        if (!PreviewActivity.inventoryPrepareTrade()) { Toast.makeText(activity, R.string.ui_trang_thai_hien_tai_khong_the_tien_hanh_bay_ban, Toast.LENGTH_SHORT).show(); return; }
        activity.showGetString(activity.getString(R.string.ui_nhap_loi_rao_4_16_ky_tu), shopName, 4, 16, 0,false,(text) -> {
            String value=text.trim(); if(value.length()<4){Toast.makeText(activity, R.string.ui_loi_rao_phai_dai_tu_4_den_16_ky_tu,Toast.LENGTH_LONG).show();return false;}
            if(!inventoryAction(5,0,0,value)){Toast.makeText(activity, R.string.ui_chua_the_mo_quay_hay_cho_server_dong_bo,Toast.LENGTH_SHORT).show();return false;}
            shopName=value; priceMode=false; return true;
        });
    }
    /**
     * Asks a price for a bag item and sends action 4 with its id. Input must parse as a long from
     * 1 to Integer.MAX_VALUE, so "3000000000" is refused before the int cast; the id is captured
     * so the request targets the tapped item.
     */
    private void promptPrice(final int index) {
        if (index < 0 || state[index + 6] != 3) return; final int handle = state[index];
        String[] metadata = metadata(index); String name = metadata != null && metadata.length > 0 ? catalog.name(state[index+1],state[index+2],state[index+3],state[index+4],state[index+5]) : "vật phẩm";
        activity.showGetString(activity.getString(R.string.inventory_mark_price_title, name), "", 1, 10,
                Integer.MAX_VALUE, false,(value) -> { long price=0; try { price=Long.parseLong(value); } catch(Exception ignored) {} if(price<=0||price>Integer.MAX_VALUE){Toast.makeText(activity, R.string.ui_gia_ban_khong_hop_le,Toast.LENGTH_SHORT).show();return false;} if(!inventoryAction(4,handle,(int)price,"")){Toast.makeText(activity, R.string.ui_khong_the_dinh_gia_vat_pham_nay,Toast.LENGTH_SHORT).show();return false;}
            return true;});
    }

    /**
     * Runs the bag toolbar buttons, returning true for names it handles and false so the caller
     * tries other handlers. Most actions are refused in price mode. HuyVatPham permanently deletes
     * the hand item after confirmation (action 8) when one exists, otherwise sends action 2;
     * MarkPriceBtn toggles price mode only while no stall is open; MakeStallBtn asks for a name
     * when none is saved.
     */
    private boolean inventoryButton(PcUi.Control control) {
        switch (control.name) {
            case "XepDoBtn":
                if (!inventoryAction(1, 0,0,"")) Toast.makeText(activity, R.string.ui_chua_the_xep_do_hay_cho_server_dong_bo,Toast.LENGTH_SHORT).show();
                return true;
            case "HuyVatPham":
                if (panel != null && state != null && panel.handItem() >= 0) {
                    final int handleItem = state[panel.handItem()];
                    new android.app.AlertDialog.Builder(activity)
                        .setTitle("Xóa vật phẩm trên tay")
                        .setMessage("Xóa vĩnh viễn toàn bộ vật phẩm đang kẹt trên tay (ID: " + handleItem + ")? Không thể khôi phục.")
                        .setPositiveButton("Xóa vĩnh viễn", (t, w) -> {
                            if (!inventoryAction(8, handleItem, 0, ""))
                                Toast.makeText(activity, "Chưa thể xóa. Hãy kết thúc giao dịch và chờ thao tác hiện tại hoàn tất.", Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(activity, "Đã gửi yêu cầu xóa. Đang chờ server xác nhận.", Toast.LENGTH_LONG).show();
                        })
                        .setNegativeButton(R.string.action_cancel, null).show();
                    return true;
                }
                if (priceMode) Toast.makeText(activity, R.string.ui_hay_tat_che_do_dinh_gia_truoc,Toast.LENGTH_SHORT).show();
                else if (!inventoryAction(2, 0,0,"")) Toast.makeText(activity, R.string.ui_chua_the_mo_huy_vat_pham,Toast.LENGTH_SHORT).show();
                return true;
            case "RuongVoHan":
                if (priceMode) Toast.makeText(activity, R.string.ui_hay_tat_che_do_dinh_gia_truoc,Toast.LENGTH_SHORT).show();
                else if (!inventoryAction(3, 0,0,"")) Toast.makeText(activity, R.string.ui_chua_the_mo_ruong_vo_han,Toast.LENGTH_SHORT).show();
                return true;
            case "OpenShopBtn":
                if (priceMode) Toast.makeText(activity, R.string.ui_hay_tat_che_do_dinh_gia_truoc,Toast.LENGTH_SHORT).show();
                else if (!inventoryAction(6, 0,0,"")) Toast.makeText(activity, R.string.ui_chua_the_mo_cua_hang_o_trang_thai_hien_tai,Toast.LENGTH_SHORT).show();
                return true;
            case "MarkPriceBtn":
                if (stallOpen) Toast.makeText(activity, R.string.ui_hay_dong_quay_truoc_khi_dinh_gia,Toast.LENGTH_SHORT).show();
                else if (!priceMode && !PreviewActivity.inventoryPrepareTrade()) Toast.makeText(activity, R.string.ui_trang_thai_hien_tai_khong_the_tien_hanh_bay_ban,Toast.LENGTH_SHORT).show();
                else { priceMode=!priceMode; selected=0; Toast.makeText(activity, priceMode?"Chạm vật phẩm trong hành trang để đặt giá.":"Đã tắt chế độ định giá.",Toast.LENGTH_SHORT).show(); }
                return true;
            case "MakeAdvBtn": promptStallName(); return true;
            case "MakeStallBtn":
                if (shopName.isEmpty()) promptStallName();
                else if (!inventoryAction(5,0,0,shopName)) Toast.makeText(activity, R.string.ui_chua_the_cap_nhat_quay_bay_ban,Toast.LENGTH_SHORT).show();
                return true;
            default: return false;
        }
    }
    /**
     * Catalog row for a record, looked up by its five key fields; null when the catalog has none.
     */
    private String[] metadata(int index) { return catalog.metadata.get(catalog.key(state[index+1],state[index+2],state[index+3],state[index+4],state[index+5])); }
    /**
     * Metadata offset 5 is width and 6 height, clamped to 1..7 and 1..12; a missing row, a short
     * row or an unparsable value gives 1, since num returns 0 and is raised to 1.
     */
    private int dimension(int index,int offset){String[] metadata=metadata(index);return metadata!=null&&metadata.length>offset?Math.max(1,Math.min(offset==5?7:12,num(metadata[offset]))):1;}

    /**
     * Quality colour from offset 1: 1 purple, 2 gold, 3 light grey, anything else white.
     */
    private int color(int index) { if (state[index+1]==2)return Color.rgb(243,194,70); if(state[index+1]==3)return Color.rgb(240,240,240); return state[index+1]==1?Color.rgb(188,40,255):Color.WHITE; }

    /**
     * Rebuilds the unusable-equipment map for each kind-0 record from its description and
     * durability.
     */
    private void refreshEquipmentUsability() {
        unusableEquipment.clear();
        int end = 5 + 2 + state[5] + state[6] * 12;
        for (int index = 5 + 2 + state[5]; index + 11 < end;
                index += 12) {
            if (state[index + 2] == 0) {
                unusableEquipment.put(state[index], itemDetails.unusableEquipment(
                        PreviewActivity.itemDescription(state[index]), state[index + 10]));
            }
        }
    }

    /**
     * Index of the first record whose id matches, or -1 when the snapshot has none.
     */
    private int find(int id) { int end=5+2+state[5]+state[6]*12; for(int i=5+2+state[5];i+11<end;i+=12) if(state[i]==id)return i; return -1; }
}
