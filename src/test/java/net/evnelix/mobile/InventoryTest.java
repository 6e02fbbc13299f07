/*
 * Robolectric tests that open the game's bag panel through the HUD or the activity with canned
 * engine answers, tap and drag at design coordinates, then check the text the panel draws and the
 * last arguments recorded for each engine call. Every test follows the same path: Engine.answer
 * sets what a query returns, GameRun drives the UI and idles so the panels pick the answers up,
 * and Engine.last or Engine.calls reads back what the UI sent. The helpers at the end build int
 * snapshots in the layout the panel reads, turn grid cells into design points, and turn design
 * points into touches through each panel's left, top and scale fields. One activity is cached
 * across helper calls within a test and dropped after each test.
 */
package net.evnelix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import net.evnelix.stubs.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The bag, the character panel, storage and item actions, driven by touches at the places
 * UiItem.ini, UiStatus.ini, UiStoreBox.ini, UiExpandItem.ini and UiBreakItem.ini give their controls.
 * Coordinates are design units from the bag's top-left; the character panel sits 308 units to the
 * left of it, a storage page 248 units.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InventoryTest {
    /**
     * Both offsets are negative because the character panel and the storage page are drawn to the
     * left of the bag's origin, so a control at x on those panels is tapped at STATUS + x or PAGE
     * + x.
     */
    private static final float STATUS = -308, PAGE = -248;

    // ---- the jobs ----

    @Test
    public void hudButtonOpensBagEquipmentMoneyAndCharacterPages() {
        // The potion lies in the bag (place 3) with a count of 5, which is the "5" expected below,
        // and the sword is already worn (place 2), so both icons get requested.
        Engine.answer("inventorySnapshot", inventory(123456, 77, 0, 0,
                item(301, 0, 1, 0, 3, 2, 1, 5), item(201, 0, 0, 0, 2, 3, 0, 1)));
        Engine.answer("statusSnapshot", "known\t1\nrankId\t2");
        GameRun.inWorld();
        PcHud hud = GameRun.hud();
        RectF bag = (RectF) GameRun.field(hud, "inventoryBounds");
        float scale = (Float) GameRun.field(hud, "scale");
        // The HUD bounds are in design units, so the centre is multiplied by the HUD's scale to
        // reach view pixels.
        GameRun.tap(hud, bag.centerX() * scale, bag.centerY() * scale);
        View panel = panel("PcInventory$Panel");
        // The text is captured once here so that every expected string is checked against the same
        // frame.
        String seen = seen(panel);
        // Bag count, money in vạn, gold from the trailer, name, title, level, life and strength.
        for (String shown : new String[] {"5", "12 vạn 3456", "77", "Thiếu Hiệp", "Hiệp Khách", "30", "500", "20"}) {
            // Whole lines are compared rather than substrings, so "5" must be drawn as a line of
            // its own and is not matched inside "500" or the money line.
            assertTrue(shown + " in " + seen, lines(seen).contains(shown));
        }
        // The potion's and the worn sword's icons were asked for.
        assertTrue(spriteAsked(30000));
        assertTrue(spriteAsked(33000));
        // The character panel's tab buttons sit on the same row at y 443, so only the x offset
        // picks the page.
        at(panel, STATUS + 69, 443); // Button_PageOffence
        assertTrue(seen(panel).contains("Lực tay"));
        at(panel, STATUS + 189, 443); // Button_PagePoint
        assertTrue(seen(panel).contains("Cày điểm"));
    }

    @Test
    public void attributePointsAreAddedThroughThePanelDialog() {
        Engine.answer("statusSnapshot", "known\t1\nattributePoints\t5\nattributeRevision\t0");
        // The snapshot answer is set first because opening the panel reads it; the potion record
        // is only there so the bag is not empty.
        View panel = open(item(301, 0, 1, 0, 3, 0, 0, 1));
        at(panel, STATUS + 56, 228 + 35); // AddStrength on PageBaseInfo
        type("3");
        // The first argument identifies strength and the second is the typed amount, so a typed 3
        // must arrive as {0, 3}.
        assertArrayEquals(new Object[] {0, 3}, Engine.last("addAttribute"));
        assertTrue(seen(panel).contains("Đang chờ cộng điểm…"));
    }

    @Test
    public void maskButtonTogglesTheMask() {
        View panel = open(item(301, 0, 1, 0, 3, 0, 0, 1));
        at(panel, STATUS + 234, 443); // MaskFeature
        assertArrayEquals(new Object[] {4}, Engine.last("playerAction"));
    }

    @Test
    public void swordIsEquippedFromTheBagAndTakenOffAgain() {
        View panel = open(item(201, 0, 0, 0, 3, 0, 0, 1));
        // Cell (0, 1) is the sword's bag position from its record, and tapping it opens the
        // tooltip whose action button is then tapped.
        at(panel, cellX(0), cellY(1));
        tapRect(panel, "actionRect");
        assertArrayEquals(new Object[] {201, 2, 3, 0, 0, 0, 1, 3}, Engine.last("equipmentMove"));
        // The new snapshot moves the sword to place 2, so after the idle the weapon slot holds it
        // and its tooltip offers removal.
        Engine.answer("inventorySnapshot", inventory(0, 0, 0, 0, item(201, 0, 0, 0, 2, 3, 0, 1)));
        GameRun.idle(300);
        at(panel, STATUS + 28, 124); // Weapon slot
        assertTrue(seen(panel).contains("Tháo trang bị"));
        tapRect(panel, "actionRect");
        assertArrayEquals(new Object[] {201, 3, 0, 0, 0, 0, 1, 3}, Engine.last("equipmentMove"));
    }

    @Test
    public void potionIsUsedFromItsTooltip() {
        View panel = open(item(301, 0, 1, 0, 3, 2, 3, 4));
        // cellX(2) = 85 and cellY(3) = 135 land on the centre of the cell the potion's record
        // places it in.
        at(panel, cellX(2), cellY(3));
        assertTrue(seen(panel).contains("Kim Sang Dược"));
        assertTrue(seen(panel).contains("Sử dụng"));
        tapRect(panel, "actionRect");
        assertArrayEquals(new Object[] {301}, Engine.last("useMedicine"));

        // A snapshot that ends right after the records carries no pending state, so the potion is used.
        panel = show(Arrays.copyOf(inventory(1000, 0, 0, 0, item(302, 0, 1, 0, 3, 2, 3, 4)), 7 + 12));
        at(panel, cellX(2), cellY(3));
        tapRect(panel, "actionRect");
        assertArrayEquals(new Object[] {302}, Engine.last("useMedicine"));
    }

    @Test
    public void itemIsDroppedAndAHeldItemDeleted() {
        View panel = open(item(301, 0, 1, 0, 3, 0, 0, 5));
        at(panel, cellX(0), cellY(0));
        tapRect(panel, "dropRect");
        // Dropping asks for confirmation in a new top window, so the button is found there by its
        // label before the action is recorded.
        GameRun.tap(GameRun.find(GameRun.top(), "Vứt"));
        // The first value of inventoryUiAction picks the action (9 for dropping), followed by the
        // item id, an amount and a text that this action leaves empty.
        assertArrayEquals(new Object[] {9, 301, 0, ""}, Engine.last("inventoryUiAction"));

        panel = open(item(302, 0, 1, 0, 1, 0, 0, 1));
        // Item 302 is at place 1 rather than the bag, which makes it the item in hand, so the
        // delete control acts on it without selecting a cell first.
        at(panel, 261, 208); // HuyVatPham, with an item in hand
        GameRun.tap(GameRun.find(GameRun.top(), "Xóa vĩnh viễn"));
        assertArrayEquals(new Object[] {8, 302, 0, ""}, Engine.last("inventoryUiAction"));
    }

    @Test
    public void stackIsSplitAndAnAmountOutOfRangeRefused() {
        View panel = open(item(301, 0, 1, 0, 3, 0, 0, 5));
        at(panel, cellX(0), cellY(0));
        tapRect(panel, "splitRect");
        View split = panel("PcBreakItem$Panel");
        at(split, 166, 72); // StringInput
        type("0");
        // A zero amount is refused, so the prompt stays up and the next type call still finds an
        // EditText to fill.
        assertFalse(GameRun.views(GameRun.top(), EditText.class).isEmpty()); // still asking
        type("3");
        at(split, 75, 134); // OkBtn
        // A split is action 7 with the amount 3 in the third position; the fourth value is "0"
        // here, unlike the empty text of other actions.
        assertArrayEquals(new Object[] {7, 301, 3, "0"}, Engine.last("inventoryUiAction"));
    }

    @Test
    public void itemIsPutOnAQuickKeyAndAHeldItemReturnedToTheBag() {
        View panel = open(item(301, 0, 1, 0, 3, 0, 0, 5));
        at(panel, cellX(0), cellY(0));
        tapRect(panel, "quickRect");
        // Choosing a quick key first checks whether the item may go there, and only then shows the
        // key picker.
        assertEquals(301, Engine.last("itemCanShortKey")[0]);
        GameRun.tap(GameRun.find(GameRun.top(), "Phím 1\nTrống"));
        assertArrayEquals(new Object[] {301, 0}, Engine.last("quickMove"));

        // An item left in hand is selected on opening; its button puts it in the first free cell.
        panel = open(item(301, 0, 1, 0, 3, 0, 0, 5), item(302, 0, 1, 0, 1, 0, 0, 1));
        assertTrue(seen(panel).contains("Cất hành trang"));
        tapRect(panel, "quickRect");
        // The held item 302 goes back to the bag at the first free cell, (1, 0), since the potion
        // fills (0, 0).
        assertArrayEquals(new Object[] {302, 1, 0, 1, 1}, Engine.last("inventoryMove"));
    }

    @Test
    public void draggingStacksMovesAndStoresItems() {
        View panel = open(item(301, 0, 1, 0, 3, 0, 0, 5), item(303, 0, 1, 0, 3, 1, 0, 3));
        // Both records have genre 1, and dropping one stack on the other is first checked with
        // inventoryCanStack and then sent as inventoryStack with the same arguments.
        drag(panel, cellX(0), cellY(0), cellX(1), cellY(0));
        assertArrayEquals(new Object[] {301, 303, 50}, Engine.last("inventoryCanStack"));
        assertArrayEquals(new Object[] {301, 303, 50}, Engine.last("inventoryStack"));
        // Cell (3, 2) is empty, so the drop becomes a plain inventoryMove to x 3, y 2.
        drag(panel, cellX(0), cellY(0), cellX(3), cellY(2));
        assertArrayEquals(new Object[] {301, 3, 2, 1, 1}, Engine.last("inventoryMove"));

        Engine.answer("storageSnapshot", storage(0, 0));
        openStorageFromTheWindow(panel);
        // The target is the centre of column 2, row 1 of the storage page grid, 248 units left of
        // the bag, and those two indexes appear as the last two values of storageMove.
        drag(panel, cellX(0), cellY(0), PAGE + 15 + 30 * 2 + 15, 30 + 30 + 15);
        assertArrayEquals(new Object[] {301, 5, 2, 1}, Engine.last("storageMove"));
    }

    @Test
    public void storagePagesTurnArrangeAndCollect() {
        Engine.answer("storageSnapshot", storage(0, 0));
        View panel = open(item(301, 0, 1, 0, 3, 0, 0, 5));
        openStorageFromTheWindow(panel);
        assertTrue(seen(panel).contains("Rương chứa đồ"));
        // Turning right moves from the main chest to the first expansion page, which changes the
        // drawn title.
        at(panel, PAGE + 215, 409); // RightBtn
        assertTrue(seen(panel).contains("Rương mở rộng 1"));
        at(panel, PAGE + 93, 441); // AutoSortBtn
        // The service calls share one shape: a request kind, the 9 that storage(...) puts first in
        // its answer, a command and a page argument.
        assertArrayEquals(new Object[] {11, 9, 801, 0}, Engine.last("serviceAction"));
        GameRun.idle(1000);
        at(panel, PAGE + 203, 441); // AutoCollectLagBtn
        assertArrayEquals(new Object[] {11, 9, 802, 0}, Engine.last("serviceAction"));
    }

    @Test
    public void storageMoneyGoesOutAndIn() {
        Engine.answer("storageSnapshot", storage(0, 0));
        View panel = open(item(301, 0, 1, 0, 3, 0, 0, 5));
        openStorageFromTheWindow(panel);
        // Withdrawal goes through the storage page's own money button and deposit through the
        // bag's, and the third service value tells them apart (0 out, 1 in).
        at(panel, PAGE + 170, 409); // the page's GetMoneyBtn: withdraw
        type("500");
        assertArrayEquals(new Object[] {12, 9, 0, 500}, Engine.last("serviceAction"));
        GameRun.idle(1000);
        at(panel, 261, 48); // the bag's GetMoneyBtn: deposit
        type("1000");
        assertArrayEquals(new Object[] {12, 9, 1, 1000}, Engine.last("serviceAction"));
    }

    @Test
    public void hudMenuOpensTheExpandedBag() {
        Engine.answer("inventorySnapshot", inventory(0, 0, 0, 0, item(301, 0, 1, 0, 3, 0, 0, 1)));
        Engine.answer("storageSnapshot", storage(0, 0));
        GameRun.inWorld();
        PcHud hud = GameRun.hud();
        RectF menu = (RectF) GameRun.field(hud, "menuBounds");
        float scale = (Float) GameRun.field(hud, "scale");
        // The menu's bounds are in design units like the bag button's, so the same scale
        // conversion applies.
        GameRun.tap(hud, menu.centerX() * scale, menu.centerY() * scale);
        GameRun.tap(GameRun.find(GameRun.top(), "Hành trang mở rộng"));
        View panel = panel("PcInventory$Panel");
        assertTrue(seen(panel).contains("Còn 1.5 ngày"));
        // This AutoSortBtn sits at a different place than the storage page's, and its request
        // carries -2 as the page, unlike the 0 sent from the storage window.
        at(panel, PAGE + 65, 412); // AutoSortBtn of the expanded bag
        assertArrayEquals(new Object[] {11, 9, 801, -2}, Engine.last("serviceAction"));
    }

    @Test
    public void engineOpensTheStoragePageItNames() {
        Engine.answer("inventorySnapshot", inventory(0, 0, 0, 0, item(301, 0, 1, 0, 3, 0, 0, 1)));
        GameRun.inWorld();
        // No tap opens storage here; the panel takes up the page this answer names once the idle
        // lets it poll.
        Engine.answer("storageSnapshot", storage(4, 6));
        GameRun.idle(400);
        assertTrue(seen(panel("PcInventory$Panel")).contains("Rương mở rộng 1"));

        // Without a storage snapshot the page is dropped and the bag drawn alone.
        Engine.answer("storageSnapshot", (Object) null);
        GameRun.idle(400);
        assertFalse(seen(panel("PcInventory$Panel")).contains("Rương mở rộng 1"));
    }

    @Test
    public void aBagShownAgainWhileOpenKeepsDrawingTheEnginesSnapshots() {
        int[] potions = item(301, 0, 1, 0, 3, 0, 0, 5);
        // The panel is shown twice with the same state to cover a repeated show, which must not
        // stop later snapshots from being drawn.
        show(inventory(61234, 0, 0, 0, potions));
        View panel = show(inventory(61234, 0, 0, 0, potions));
        Engine.answer("inventorySnapshot", inventory(98765, 0, 0, 0, potions));
        GameRun.idle(400);
        // 98765 is drawn as "9 vạn 8765": the part above ten thousand, the word, then the
        // remainder.
        assertTrue(lines(seen(panel)).contains("9 vạn 8765"));
    }

    @Test
    public void stallIsPreparedNamedAndItemsPriced() {
        View panel = open(item(301, 0, 1, 0, 3, 0, 0, 5));
        at(panel, 261, 240); // MakeAdvBtn
        // The stall button prepares the trade before asking for a name, and the typed name arrives
        // as action 5 in the text position.
        assertNotNull(Engine.last("inventoryPrepareTrade"));
        type("Bán thuốc rẻ");
        assertArrayEquals(new Object[] {5, 0, 0, "Bán thuốc rẻ"}, Engine.last("inventoryUiAction"));
        at(panel, 261, 272); // MarkPriceBtn
        // In pricing mode, tapping a cell asks for a price instead of opening the tooltip, and the
        // price arrives as action 4 with the item id.
        at(panel, cellX(0), cellY(0));
        type("1500");
        assertArrayEquals(new Object[] {4, 301, 1500, ""}, Engine.last("inventoryUiAction"));
    }

    @Test
    public void anotherPlayersEquipmentIsShownWithItsTooltip() {
        GameRun.inWorld();
        Engine.answer("paradeSnapshot", "H\t7\t55\t80\t1\t3\t1\t2\t0\tBạch Long\tacc\t10\t20\t30\t40\t900\t800\n"
                + "I\t3\t201\t0\t0\t0\t0\t1\t1\t0\t0\t0\t0" + "\t0".repeat(16));
        Engine.answer("paradeItemDescription", "I\t0\t9");
        GameRun.idle(400);
        View panel = panel("PcServiceWindow$Panel");
        String seen = seen(panel);
        assertTrue(seen, seen.contains("Bạch Long") && seen.contains("Cấp 80 SM 10 TP 20 SK 30 NC 40"));
        // The slot lies 54 units below the row at 134, and 24 is added on each axis to hit its
        // centre.
        at(panel, 40 + 24, 134 + 54 + 24); // Weapon, slot 3
        // Tapping the slot asks the engine for that slot's description, and its answer drives the
        // level shown in the tooltip.
        assertEquals(3, Engine.last("paradeItemDescription")[0]);
        assertTrue(seen(panel).contains("Trường Kiếm [cấp 9]"));
    }

    // ---- the rules they rest on ----

    @Test
    public void snapshotRecordsAndTrailerAreReadInPlace() {
        // Two shop ids move the records; the trailer's gold and pending state follow the records.
        int[] state = inventory(20000, 5, 1, 2, item(301, 0, 1, 0, 3, 0, 0, 7));
        View panel = show(state);
        String seen = seen(panel);
        assertTrue(seen, lines(seen).containsAll(Arrays.asList("7", "2 vạn 0", "5", "Đang chờ server…")));
        at(panel, cellX(0), cellY(0));
        tapRect(panel, "actionRect");
        // While the pending flag is set the action button does nothing, so no useMedicine call is
        // recorded.
        assertNull(Engine.last("useMedicine")); // refused while the server confirms
    }

    @Test
    public void malformedRowsAreLeftOutAndAnEmptySnapshotCloses() {
        int[] off = item(305, 0, 1, 0, 3, 9, 0, 2);          // outside the 7 x 12 grid
        int[] unknown = item(306, 0, 2, 999, 3, 4, 4, 6);     // no catalog row
        View panel = open(item(301, 0, 1, 0, 3, 0, 0, 4), off, unknown);
        String seen = seen(panel);
        // Counts 4 and 6 are drawn, so the unknown record stays in the grid, but the off-grid
        // record's count 2 is absent.
        assertTrue(lines(seen).contains("4") && lines(seen).contains("6") && !lines(seen).contains("2"));
        at(panel, cellX(4), cellY(4));
        // The record without a catalog row still gets a tooltip, with a placeholder name.
        assertTrue(seen(panel).contains("Vật phẩm chưa có tên"));
        // Seven zeros form a header with the valid flag cleared and no records, and the open panel
        // must close on it.
        Engine.answer("inventorySnapshot", new int[] {0, 0, 0, 0, 0, 0, 0});
        GameRun.idle(300);
        assertFalse(panel.isShown());
    }

    @Test
    public void equipmentGoesToItsSlotUnlessBrokenOrUnfit() {
        // A ring goes to Ring2, or to Ring1 while Ring2 is taken; a gold item's slot comes from its
        // catalog row (7 = Cap).
        int[] ring = item(211, 0, 0, 3, 3, 0, 0, 1);
        int[] worn = item(212, 0, 0, 3, 2, 8, 0, 1);
        int[] gold = item(213, 2, 0, 1, 3, 2, 0, 1);
        View panel = open(ring, gold);
        equip(panel, 0, 0);
        // The ring goes to slot 8 while the gold item's slot 7 comes from its catalog row, so the
        // two moves end in different slots.
        assertArrayEquals(new Object[] {211, 2, 8, 0, 0, 0, 1, 1}, Engine.last("equipmentMove"));
        equip(panel, 2, 0);
        assertArrayEquals(new Object[] {213, 2, 0, 0, 2, 0, 2, 2}, Engine.last("equipmentMove"));
        Engine.answer("inventorySnapshot", inventory(0, 0, 0, 0, ring, worn));
        GameRun.idle(300);
        equip(panel, 0, 0);
        assertArrayEquals(new Object[] {211, 2, 7, 0, 0, 0, 1, 1}, Engine.last("equipmentMove"));

        int moves = Engine.calls("equipmentMove").size();
        int[] broken = item(211, 0, 0, 3, 3, 0, 0, 1);
        // Index 10 holds durability in the record layout, so 0 makes the ring broken and equipping
        // it must send nothing.
        broken[10] = 0;
        Engine.answer("inventorySnapshot", inventory(0, 0, 0, 0, broken));
        GameRun.idle(300);
        equip(panel, 0, 0);
        Engine.answer("inventorySnapshot", inventory(0, 0, 0, 0, ring));
        // A level requirement of 90 is above the level 30 the trailer gives, so equipping shows a
        // toast and the count of moves stays unchanged.
        Engine.answer("itemDescription", "R\trequirelevel\t90\t0\t0\t0");
        GameRun.idle(300);
        equip(panel, 0, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Yêu cầu cấp: 90"));
        assertEquals(moves, Engine.calls("equipmentMove").size());
    }

    // ---- support ----

    /** Opens the inventory as the engine does (showInventory) with this snapshot. */
    private static View open(int[]... records) {
        return show(inventory(1000, 0, 0, 0, records));
    }

    /**
     * The snapshot is answered before showInventory, so the first frame already draws it; the idle
     * lets the panel lay out before its fields are read.
     */
    private static View show(int[] state) {
        Engine.answer("inventorySnapshot", state);
        PreviewActivity activity = activity();
        activity.showInventory();
        GameRun.idle(300);
        return panel("PcInventory$Panel");
    }

    /**
     * The activity is cached so helper calls within one test reuse it; it is not final because
     * forget() clears it after each test.
     */
    private static PreviewActivity activity;

    private static PreviewActivity activity() {
        // A destroyed activity is replaced with a new one, so a test that closed it can still call
        // open or show.
        if (activity == null || activity.isDestroyed()) activity = GameRun.inWorld();
        return activity;
    }

    @org.junit.After
    public void forget() {
        activity = null;
    }

    /** A header (valid, money, storage money 0, no shop, currency 0, shop ids, records) and trailer. */
    static int[] inventory(int money, int gold, int pending, int shopIds, int[]... records) {
        // The header has 7 entries, then the shop ids, then 12 entries per record, with the
        // trailer after them; with no shop ids and two records, base is 31 and the array is 72
        // long.
        int base = 7 + shopIds + 12 * records.length;
        int[] state = new int[base + 41];
        state[0] = 1;
        state[1] = money;
        state[5] = shopIds;
        state[6] = records.length;
        // The 12-entry records are copied back to back right after the shop ids, which remain
        // zero.
        for (int i = 0; i < records.length; i++) System.arraycopy(records[i], 0, state, 7 + shopIds + 12 * i, 12);
        state[base + 3] = pending;
        state[base + 4] = gold;
        // The first test expects 500, 30 and 20 to be drawn, which come from the entries at base +
        // 6, base + 13 and base + 29.
        state[base + 6] = 500;
        state[base + 8] = 300;
        state[base + 13] = 30;
        state[base + 14] = 5;
        for (int i = 0; i < 4; i++) state[base + 29 + i] = 20 + i;
        return state;
    }

    /** One record: id, nature, genre, detail, particular 0, level 1, place, x, y, count, durability 10. */
    static int[] item(int id, int nature, int genre, int detail, int place, int x, int y, int count) {
        // The record is 12 entries long to match the stride that inventory() copies with; its last
        // entry is always 0.
        return new int[] {id, nature, genre, detail, 0, 1, place, x, y, count, 10, 0};
    }

    private static int[] storage(int serial, int page) {
        // The second and third values give the serial and page that the panel uses to choose the
        // storage page to open.
        return new int[] {9, serial, page, 129600, 0, 0x30 | 0x40, 1, 1};
    }

    private static float cellX(int x) {
        // Bag cells are 30 units wide starting 10 units in, and 15 more reaches the centre, so
        // cell 0 is at 25 and cell 3 at 115.
        return 10 + 30 * x + 15;
    }

    private static float cellY(int y) {
        // Rows start 30 units down, so row 0 is centred at 45 and row 2 at 105.
        return 30 + 30 * y + 15;
    }

    private static void openStorageFromTheWindow(View panel) {
        at(panel, 261, 80); // OpenBoxBtn
        // The box button shows a chooser in a new top window, and the chest entry is picked from
        // it by its label.
        GameRun.tap(GameRun.find(GameRun.top(), "Rương chứa đồ"));
        GameRun.idle(200);
    }

    private static void equip(View panel, int x, int y) {
        at(panel, cellX(x), cellY(y));
        tapRect(panel, "actionRect");
    }

    /** The view of this class in the topmost window. */
    static View panel(String type) {
        for (View view : GameRun.views(GameRun.top(), View.class)) {
            // Matching on the end of the class name lets nested classes such as PcInventory$Panel
            // be found without naming their outer package.
            if (view.getClass().getName().endsWith(type)) return view;
        }
        // When no match is found, every view class and the window's text are put into the error,
        // so a failing test shows what opened instead.
        StringBuilder shown = new StringBuilder();
        for (View view : GameRun.views(GameRun.top(), View.class)) shown.append(view.getClass().getName()).append(' ');
        throw new AssertionError("no " + type + " showing: " + shown + GameRun.text(GameRun.top()));
    }

    /** Taps a panel at design coordinates, through the scale and offset its last frame used. */
    static void at(View panel, float x, float y) {
        // left, top and scale are read again on every tap, so taps follow the layout of the frame
        // drawn last, even after it changes.
        GameRun.tap(panel, (Float) GameRun.field(panel, "left") + x * (Float) GameRun.field(panel, "scale"),
                (Float) GameRun.field(panel, "top") + y * (Float) GameRun.field(panel, "scale"));
    }

    private static void tapRect(View panel, String name) {
        RectF rect = (RectF) GameRun.field(panel, name);
        // An empty rect means its control is hidden, and failing here names the control rather
        // than tapping the centre of nothing.
        assertFalse(name + " not shown", rect.isEmpty());
        at(panel, rect.centerX(), rect.centerY());
    }

    /** Drags a finger across the panel between two design points. */
    static void drag(View panel, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 5; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Positions stop at step 4, so the up event lands on the same point as the final move;
            // a drag from 25 to 55 passes 25, 32.5, 40, 47.5, 55 and 55.
            float x = x0 + (x1 - x0) * Math.min(step, 4) / 4, y = y0 + (y1 - y0) * Math.min(step, 4) / 4;
            float scale = (Float) GameRun.field(panel, "scale");
            int[] at = new int[2];
            // The event goes to the root view, so the panel's place in the window is added to its
            // own offset and scale.
            panel.getLocationInWindow(at);
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    at[0] + (Float) GameRun.field(panel, "left") + x * scale,
                    at[1] + (Float) GameRun.field(panel, "top") + y * scale, 0);
            panel.getRootView().dispatchTouchEvent(event);
            // Each obtained event is recycled after dispatch, and the short idle lets the panel
            // handle it before the next step.
            event.recycle();
            GameRun.idle(50);
        }
        GameRun.idle(100);
    }

    /** Types into the prompt now showing and presses the keyboard's done key. */
    static void type(String text) {
        List<EditText> fields = GameRun.views(GameRun.top(), EditText.class);
        assertFalse("no prompt showing", fields.isEmpty());
        // Only the first EditText in the top window is filled, so a prompt with several fields
        // gets only its first one.
        fields.get(0).setText(text);
        // Sending the done action stands in for the keyboard, which is what submits the prompt in
        // these tests.
        fields.get(0).onEditorAction(EditorInfo.IME_ACTION_DONE);
        GameRun.idle(100);
    }

    /** Every text the view draws in one frame, one per line. */
    static String seen(View view) {
        // Each call captures a new frame, so a string checked after an action reflects the state
        // after that action.
        return String.join("\n", GameRun.drawn(view));
    }

    static List<String> lines(String seen) {
        return Arrays.asList(seen.split("\n"));
    }

    private static boolean spriteAsked(int id) {
        // Only the second argument of each pcSpritePixels call is compared with the id.
        return Engine.calls("pcSpritePixels").stream().anyMatch(call -> (int) call[1] == id);
    }
}
