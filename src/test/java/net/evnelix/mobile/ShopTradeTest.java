/*
 * Exercises the NPC shop, the player market, player trade and the give and crafting rooms. The
 * stub Engine is fed tab-separated snapshots and int arrays, the windows are opened the way the
 * engine would open them, and taps in design coordinates are turned into pixels through each
 * panel's own scale, left and top fields. Outgoing requests are checked with Engine.last and
 * Engine.calls. Server answers arrive as later snapshots (the inventory trailer, the service
 * request id, player trade results) that GameRun.idle lets the UI poll. Helpers build the service
 * header, the inventory with 12-int item records and a 41-int trailer, market listings and trade
 * records. The last group checks the catalog, promotion and formatting rules and that malformed
 * snapshots open nothing.
 */
package net.evnelix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.evnelix.mobile.preview.R;
import net.evnelix.stubs.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The NPC shop (UiShop / UiSuperShop / UiShopPing / UiTradeConfirmWnd), the player market
 * (UiShopOnline), player trade (UiTrade) and the give and crafting rooms (UiGive, UiCrafting-1), driven
 * by touches at the places those files give their controls (design units of each window).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTradeTest {
    /** Shop 3 sells goods 1 (potion:0), 2 (potion:5) and 3 (the sword, priced 2500 by the catalog). */
    private static final String CATALOG = "shop\t3\tTiệm thuốc\t1\t2\t3\n"
            + "goods\t0\t0\t1\t0\t0\t1\t0\t0\ngoods\t1\t0\t1\t1\t0\t1\t0\t0\ngoods\t2\t0\t0\t0\t0\t1\t0\t2500\n";
    /** Where the confirm window puts Increase and OkBtn. */
    private static final float[] INCREASE = {230, 71}, OK = {90, 153};

    // ---- the jobs ----

    @Test
    public void classicShopSellsThroughTheConfirmWindow() {
        // saleType -1 opens the classic shop with the potion (item 301) in bag place 3.
        View shop = shop(-1, 1000, CATALOG, item(301, 0, 1, 0, 3, 0, 0, 3));
        String seen = seen(shop);
        // The 1000 balance is drawn with dot grouping.
        assertTrue(seen, seen.contains("Tiệm thuốc") && seen.contains("1.000 lượng") && seen.contains("Thuế: 5%"));
        at(shop, 35, 59); // the first good, Kim Sang Dược
        View confirm = window();
        assertTrue(seen(confirm).contains("Kim Sang Dược"));
        // One Increase tap raises the count to 2, so the confirm shows 200 at 100 each, and OK
        // sends count 2 at price 100 for shop 3 of serial 9.
        at(confirm, INCREASE[0], INCREASE[1]);
        assertTrue(seen(confirm).contains("200"));
        at(confirm, OK[0], OK[1]);
        assertArrayEquals(new Object[] {9, 3, 0, 2, 100}, Engine.last("shopBuy"));
        // The server's answer arrives in the inventory trailer.
        int[] done = inventory(9, 0, item(301, 0, 1, 0, 3, 0, 0, 5));
        // The trailer is the last 41 ints, so length - 40 is its second int; setting it to 2 is
        // what produces the confirmation toast.
        done[done.length - 40] = 2;
        Engine.answer("inventorySnapshot", done);
        GameRun.idle(300);
        assertEquals(string(R.string.ui_server_da_xac_nhan_giao_dich), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void classicShopBuysBackAndRepairsFromTheBag() {
        View shop = shop(-1, 1000, CATALOG, item(301, 0, 1, 0, 3, 0, 0, 3), item(201, 0, 0, 0, 3, 1, 0, 1));
        // SellBtn switches the bag to sell mode; the bag is drawn beside the shop from x 262.
        at(shop, 182, 455); // SellBtn
        at(shop, 262 + 25, 45); // the potion in the bag beside
        View confirm = window();
        assertTrue(seen(confirm).contains("60")); // a fifth of 100, three of them
        at(confirm, OK[0], OK[1]);
        assertArrayEquals(new Object[] {9, 301}, Engine.last("shopSell"));
        GameRun.idle(700);
        at(shop, 227, 455); // RepairBtn
        at(shop, 262 + 55, 45); // the sword
        confirm = window();
        // A repair confirm shows the server-price text instead of a computed sum.
        assertTrue(seen(confirm).contains(string(R.string.trade_confirm_server_price)));
        at(confirm, OK[0], OK[1]);
        assertArrayEquals(new Object[] {9, 201}, Engine.last("shopRepair"));
    }

    @Test
    public void buyingBeyondTheBalanceIsRefused() {
        // With a balance of 50 the 100 price is refused: no shopBuy is sent and the confirm window
        // stays on top.
        View shop = shop(-1, 50, CATALOG);
        at(shop, 35, 59);
        View confirm = window();
        at(confirm, OK[0], OK[1]);
        assertTrue(Engine.calls("shopBuy").isEmpty());
        assertTrue(window() == confirm);
    }

    @Test
    public void premiumShopBuysThroughTheCartAndAwaitsTheServer() {
        // saleType 0 opens the premium shop with its own heading and card layout.
        View shop = shop(0, 1000, CATALOG);
        String seen = seen(shop);
        assertTrue(seen, seen.contains("Kỳ Trân Các") && seen.contains("Tiệm thuốc") && seen.contains("Ngọc Linh Tán"));
        at(shop, 154, 130); // Buy on the first card
        View cart = window();
        at(cart, 170, 97); // GoodsInfo_AddCount
        assertTrue(seen(cart).contains("800")); // 1000 left less two at 100
        at(cart, 180, 199); // ConfirmBuy
        assertArrayEquals(new Object[] {9, 3, 0, 2, 100}, Engine.last("shopBuy"));
        assertTrue(seen(cart).contains("Đang chờ server xác nhận…"));
        // Request id 1 matches the id shopBuy returned; only with it, plus trailer value 2, does
        // the cart show its done toast and close.
        Engine.answer("serviceSnapshot", service(0, 1000, 1)); // the request id shopBuy gave
        int[] done = inventory(9, 0);
        done[done.length - 40] = 2;
        Engine.answer("inventorySnapshot", done);
        GameRun.idle(300);
        assertEquals(string(R.string.ui_da_mua_xong_gio_hang), ShadowToast.getTextOfLatestToast());
        assertFalse(cart.isShown());
    }

    @Test
    public void promotionPriceAndCountdownAreShown() {
        // 90061 seconds before the end is 86400 + 3600 + 60 + 1, so the countdown reads one day,
        // hour, minute and second.
        long end = ShopPromotion.parseEnd("2030-01-01");
        // The promotion table arrives as ISO-8859-1 bytes: a header row of column names, then one
        // good priced 80 against an original 100.
        Engine.answer("shopPromotionData", ("Name\tA\tB\tC\tD\tE\tF\tShopPrice\tShopOriginalPrice\tShopPromoEnd\n"
                + "x\t0\t0\t0\t0\t0\t0\t80\t100\t2030-01-01\n").getBytes(StandardCharsets.ISO_8859_1));
        Engine.answer("shopUtc", end - 90061);
        View shop = shop(0, 1000, CATALOG);
        String seen = seen(shop);
        assertTrue(seen, seen.contains("Hết KM sau 1d 01h 01m 01s"));
        assertTrue(seen.contains("80 lượng") && seen.contains("100 lượng"));
        // Once the promotion is over the original price is back.
        Engine.answer("shopUtc", end + 1);
        GameRun.idle(300);
        seen = seen(shop);
        assertFalse(seen.contains("80 lượng") || seen.contains("Hết KM"));
    }

    @Test
    public void marketFiltersListsBuysAndSells() {
        // A header plus one listing priced 125345, drawn as "125.345 vạn" on page "1/3".
        Engine.answer("shopOnlineSnapshot", "1\t1\t1\t3\t0\n" + listing(0, 125345, "Bạch Long"));
        Engine.answer("serviceSnapshot", service(-1, 0, 0));
        GameRun.inWorld();
        menu("Cửa hàng");
        View market = window();
        // Opening the market sends a default filter before any choice.
        assertArrayEquals(new Object[] {1, -1, -1, -1, 5, 0, 0, 0}, Engine.last("shopOnlineFilter"));
        String seen = seen(market);
        assertTrue(seen, seen.contains("Kim Sang Dược") && seen.contains("125.345 vạn") && seen.contains("1/3"));
        at(market, 237, 41); // DanhMucPopup
        GameRun.tap(GameRun.find(GameRun.top(), "Dược phẩm"));
        at(market, 383, 41); // SeriesPopup
        GameRun.tap(GameRun.find(GameRun.top(), "Mộc"));
        GameRun.idle(700);
        at(market, 537, 42); // FilterBtn
        // After choosing a category and a series, FilterBtn sends a filter with the new values.
        assertArrayEquals(new Object[] {1, 40, 0, 0, 1, 0, 0, 0}, Engine.last("shopOnlineFilter"));
        GameRun.idle(700);
        at(market, 123, 138); // the price button on the first card
        // The price button opens a confirm; OK sends the buy for listing 0.
        at(window(), OK[0], OK[1]);
        assertArrayEquals(new Object[] {0}, Engine.last("shopOnlineBuy"));
        GameRun.idle(700);
        at(market, 55, 459); // DangBanBtn
        assertEquals(1, Engine.calls("shopOnlineSell").size());
    }

    @Test
    public void tradeInvitationIsAcceptedOrDeclined() {
        GameRun.inWorld();
        // An invitation with id 5 from the named player; the revision is the sum of the flags, so
        // 5 and later 6 count as new states.
        Engine.answer("playerTradeSnapshot", trade(0, 0, 0, 0, 5, "Bạch Long"));
        GameRun.idle(300);
        assertTrue(GameRun.text(GameRun.top()).contains("Bạch Long muốn giao dịch với bạn."));
        GameRun.tap(GameRun.find(GameRun.top(), string(R.string.action_confirm)));
        // Accepting sends the invitation id with 1; declining the next one sends 0.
        assertArrayEquals(new Object[] {2, 5, 1, 0}, Engine.last("playerTradeAction"));
        Engine.answer("playerTradeSnapshot", trade(0, 0, 0, 0, 6, "Bạch Long"));
        GameRun.idle(300);
        GameRun.tap(GameRun.find(GameRun.top(), string(R.string.action_cancel)));
        assertArrayEquals(new Object[] {2, 6, 0, 0}, Engine.last("playerTradeAction"));
    }

    @Test
    public void tradeOffersItemsAndMoneyLocksConfirmsAndCancels() {
        // Two items, the potion and item 401, in the bag.
        Engine.answer("inventorySnapshot", inventory(0, 0, item(301, 0, 1, 0, 3, 0, 0, 4), item(401, 0, 1, 1, 12, 0, 0, 2)));
        GameRun.inWorld();
        Engine.answer("playerTradeSnapshot", trade(1, 0, 0, 0, 0, ""));
        GameRun.idle(300);
        // An active trade snapshot opens the trade panel on its own.
        View trade = panel("PcTrade$Panel");
        String seen = seen(trade);
        // The trade balance uses comma grouping, unlike the shop's dots.
        assertTrue(seen, seen.contains("Bạch Long") && seen.contains("Lượng: 5,000") && seen.contains("300"));
        at(trade, 237, 43); // the potion in the bag box
        // Tapping an item in the bag box offers it at once.
        assertArrayEquals(new Object[] {301, 0, 0}, Engine.last("playerTradeMove"));
        at(trade, 57, 303); // SelfMoney
        List<EditText> fields = GameRun.views(GameRun.top(), EditText.class);
        // SelfMoney opens an input dialog; its confirm sends the typed 1000.
        fields.get(0).setText("1000");
        GameRun.tap(GameRun.find(GameRun.top(), string(R.string.action_confirm)));
        assertArrayEquals(new Object[] {3, 0, 1000, 0}, Engine.last("playerTradeAction"));
        at(trade, 88, 408); // OkBtn: lock
        // OkBtn locks; the next snapshot with both lock flags raises the revision so TradeBtn can
        // confirm.
        assertArrayEquals(new Object[] {4, 0, 0, 0}, Engine.last("playerTradeAction"));
        Engine.answer("playerTradeSnapshot", trade(1, 1, 0, 0, 0, ""));
        GameRun.idle(300);
        at(trade, 246, 408); // TradeBtn: confirm
        assertArrayEquals(new Object[] {5, 0, 0, 0}, Engine.last("playerTradeAction"));
        Engine.answer("playerTradeSnapshot", trade(0, 0, 0, 1, 0, ""));
        GameRun.idle(300);
        // An inactive trade with result 1 shows the success toast and opens the inventory panel.
        assertTrue(ShadowToast.showedToast(string(R.string.trade_success)));
        // panel throws when the inventory panel is not showing, so this line is the check.
        panel("PcInventory$Panel");

        // A new active trade reopens the panel; CancelBtn sends action 6.
        Engine.answer("playerTradeSnapshot", trade(1, 0, 0, 0, 0, ""));
        GameRun.idle(300);
        at(panel("PcTrade$Panel"), 394, 15); // CancelBtn
        assertArrayEquals(new Object[] {6, 0, 0, 0}, Engine.last("playerTradeAction"));
    }

    @Test
    public void giveRoomTakesItemsAndConfirmsOrCloses() {
        Engine.answer("inventorySnapshot", inventory(0, 0, item(301, 0, 1, 0, 3, 0, 0, 4)));
        GameRun.inWorld();
        // This header with a T title line and a D description line opens the give room 11.
        Engine.answer("serviceSnapshot", "1\t11\t1\t0\t0\t-1\t0\t1\nT\tTặng quà\nD\tĐặt vật phẩm muốn tặng.");
        GameRun.idle(300);
        View room = window();
        assertTrue(seen(room).contains("Tặng quà"));
        at(room, 272 + 25, 45); // the potion in the bag beside
        // A tap on a bag item moves it into room 11 by itself.
        assertArrayEquals(new Object[] {11, 301}, Engine.last("serviceAutoMove"));
        GameRun.idle(700);
        at(room, 130, 433); // Assemble
        GameRun.tap(GameRun.find(GameRun.top(), string(R.string.action_confirm)));
        // Assemble asks for confirmation before sending action 1; Close sends action 2.
        assertArrayEquals(new Object[] {1, 11, 0, 0}, Engine.last("serviceAction"));
        at(room, 243, 16); // Close
        assertArrayEquals(new Object[] {2, 11, 0, 0}, Engine.last("serviceAction"));
    }

    @Test
    public void craftingRoomPlacesMaterialsAndCraftsOrCancels() {
        Engine.answer("inventorySnapshot", inventory(0, 0, item(301, 0, 1, 0, 3, 0, 0, 4)));
        GameRun.inWorld();
        // A header for room 12 opens the crafting room with its material boxes.
        Engine.answer("serviceSnapshot", "1\t12\t2\t1\t0\t-1\t0\t1");
        GameRun.idle(300);
        View room = window();
        assertTrue(seen(room).contains("Nguyên liệu"));
        at(room, 272 + 25, 45); // pick the potion
        at(room, 50, 168); // Box2
        // Picking the potion and then tapping Box2 sends one move into the room.
        assertArrayEquals(new Object[] {12, 301, 15, 1, 0}, Engine.last("serviceMove"));
        GameRun.idle(700);
        at(room, 75, 433); // UpgradeBtn
        GameRun.tap(GameRun.find(GameRun.top(), string(R.string.action_confirm)));
        assertArrayEquals(new Object[] {3, 12, 0, 0}, Engine.last("serviceAction"));
        at(room, 185, 433); // CancleBtn
        assertArrayEquals(new Object[] {4, 12, 0, 0}, Engine.last("serviceAction"));
    }

    // ---- the rules they rest on ----

    @Test
    public void catalogLinesAreParsedAndABadCatalogRefused() {
        // An empty goods cell and goods without a catalog row are skipped; a price in the goods line
        // wins over the item's own price.
        View shop = shop(-1, 5000, "shop\t3\tTiệm\t\t9\t1\t3\ngoods\t0\t0\t1\t0\t0\t1\t0\t0\n"
                + "goods\t2\t0\t0\t0\t0\t1\t0\t2500\ngoods\t8\t0\t2\t999\t0\t1\t0\t0\n");
        // Skipped goods close up the list, so the sword sits in the second place and shows the
        // 2500 from its goods line.
        at(shop, 65, 59); // the second place holds the sword
        assertTrue(seen(window()).contains("2.500"));

        // A catalog without goods lines opens no shop.
        Engine.answer("shopCatalogData", "shop\t3\tTiệm\t1\n".getBytes(StandardCharsets.UTF_8));
        ((PreviewActivity) shop.getContext()).showNpcDialogue(9, 0x10, "Tiệm", new String[0]);
        GameRun.idle(100);
        assertEquals(string(R.string.ui_khong_tai_duoc_giao_dien_cua_hang), ShadowToast.getTextOfLatestToast());
        assertFalse(showing("PcServiceWindow$Panel"));
    }

    @Test
    public void promotionTableIsReadByColumnName() {
        // The short row keeps its index with no entry, a non-number price gives 0, a missing
        // original column gives -1, and a day that does not exist gives end 0.
        Map<Integer, ShopPromotion.Entry> table = ShopPromotion.read(
                "a\tb\tc\td\te\tf\tg\tprice\tShopPromoEnd\tShopOriginalPrice\n"
                + "1\t2\t3\t4\t5\t6\t7\t80\t2030-02-30\t100\n"
                + "short\trow\n"
                + "1\t2\t3\t4\t5\t6\t7\tfree\t2030-01-01");
        assertEquals(2, table.size());
        assertEquals(80, table.get(0).current);
        assertEquals(100, table.get(0).original);
        assertEquals(0, table.get(0).end); // no such day
        assertNull(table.get(1)); // the short row keeps its place empty
        assertEquals(0, table.get(2).current);
        assertEquals(-1, table.get(2).original);
        assertEquals(1893430800L + 86400, table.get(2).end); // 2030-01-01 00:00 UTC+7, a day on
        // A header without the promotion columns yields an empty table.
        assertTrue(ShopPromotion.read("a\tb\tc\td\te\tf\tg\th\n1\t2\t3\t4\t5\t6\t7\t8").isEmpty());
        // The colour depends on the seconds left: one day gives one colour, one hour another, and
        // one second under an hour a third.
        assertEquals(0xFFFFD54F, ShopPromotion.color(86400));
        assertEquals(0xFFFF9800, ShopPromotion.color(3600));
        assertEquals(0xFFFF5252, ShopPromotion.color(3599));
    }

    @Test
    public void pricesAndCurrenciesAreFormatted() {
        // Currency 1 is xu; the market shows xu, unknown, vạn and thousands of vạn.
        Engine.answer("shopOnlineSnapshot", "1\t1\t1\t1\t0\n" + listing(0, -30, "A") + listing(1, 0, "B")
                + listing(2, 999, "C") + listing(3, 12000, "D"));
        // Currency 1, written into slot 4 of the inventory, makes the shop show xu.
        View shop = shop(-1, 1000, CATALOG, 1);
        assertTrue(seen(shop).contains("1.000 xu"));
        ((PreviewActivity) shop.getContext()).showShopOnline();
        GameRun.idle(300);
        String seen = seen(window());
        // The market shows -30 as "30 xu", 0 as unknown, 999 in vạn and 12000 with dot grouping.
        for (String price : new String[] {"30 xu", "Chưa rõ giá", "999 vạn", "12.000 vạn"}) {
            assertTrue(price + " in " + seen, seen.contains(price));
        }
    }

    @Test
    public void malformedSnapshotsAreIgnored() {
        GameRun.inWorld();
        // 17 trade fields, a trade with a word for a number, a room header of 7 fields, a parade
        // with no serial: none opens a window.
        Engine.answer("playerTradeSnapshot", String.join("\t", java.util.Collections.nCopies(17, "1")));
        GameRun.idle(300);
        Engine.answer("playerTradeSnapshot", trade(1, 0, 0, 0, 0, "").replaceFirst("\t0\t", "\tx\t"));
        GameRun.idle(300);
        Engine.answer("serviceSnapshot", "1\t11\t1\t0\t0\t-1\t0");
        GameRun.idle(300);
        Engine.answer("paradeSnapshot", "H\t0\t55\t80\t1\t3\t1\t2\t0\tX\tacc\t1\t2\t3\t4\t5\t6");
        GameRun.idle(300);
        assertFalse(showing("PcTrade$Panel") || showing("PcServiceWindow$Panel")
                || GameRun.text(GameRun.top()).contains("muốn giao dịch"));
        // A market snapshot whose header lost a field closes the market.
        Engine.answer("serviceSnapshot", service(-1, 0, 0));
        // A five-field header opens the market; the four-field header that follows closes it.
        Engine.answer("shopOnlineSnapshot", "1\t1\t1\t1\t0");
        menu("Cửa hàng");
        View market = window();
        Engine.answer("shopOnlineSnapshot", "1\t2\t1\t1");
        GameRun.idle(400);
        assertFalse(market.isShown());
    }

    // ---- support ----

    /** Opens the NPC shop as the engine does, classic (saleType -1) or premium (0). */
    private static View shop(int saleType, int balance, String catalog, int[]... bag) {
        // Currency defaults to 0, shown as lượng.
        return shop(saleType, balance, catalog, 0, bag);
    }

    private static View shop(int saleType, int balance, String catalog, int currency, int[]... bag) {
        // Service, inventory and catalog are all answered before the world opens, so the shop
        // reads them when showNpcDialogue opens it.
        Engine.answer("serviceSnapshot", service(saleType, balance, 0));
        int[] state = inventory(9, 1, bag);
        state[4] = currency;
        Engine.answer("inventorySnapshot", state);
        Engine.answer("shopCatalogData", catalog.getBytes(StandardCharsets.UTF_8));
        PreviewActivity activity = GameRun.inWorld();
        activity.showNpcDialogue(9, 0x10, "Tiệm thuốc", new String[0]);
        GameRun.idle(300);
        return window();
    }

    private static String service(int saleType, int balance, int request) {
        // saleType sits at index 5, the balance at 6 and the request id last.
        return "1\t0\t0\t0\t0\t" + saleType + "\t" + balance + "\t1\t0\t0\t5\t10\t" + request;
    }

    /** A snapshot with the shop serial, shop 3 (when shops is 1) and the records, then 41 trailer ints. */
    private static int[] inventory(int serial, int shops, int[]... records) {
        // Layout: 7 header ints, one shop id per shop, 12 ints per record, then the 41-int
        // trailer. With one shop and two records the base is 7 + 1 + 24 = 32 and the length is 73.
        int base = 7 + shops + 12 * records.length;
        int[] state = new int[base + 41];
        state[0] = 1;
        state[1] = 5000;
        state[3] = serial;
        state[5] = shops;
        state[6] = records.length;
        if (shops > 0) state[7] = 3;
        for (int i = 0; i < records.length; i++) System.arraycopy(records[i], 0, state, 7 + shops + 12 * i, 12);
        return state;
    }

    private static int[] item(int id, int nature, int genre, int detail, int place, int x, int y, int count) {
        // A 12-int item record: id, nature, genre, detail, 0, 1, place, x, y, count, 10, 0.
        return new int[] {id, nature, genre, detail, 0, 1, place, x, y, count, 10, 0};
    }

    private static String listing(int view, int price, String seller) {
        // One market line: the view index, the price and the seller's name between fixed fields.
        return "I\t" + view + "\t7\t5\t" + price + "\t0\t1\t0\t0\t0\t1\t0\t20\t" + seller + "\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\n";
    }

    /** playerTradeSnapshot: active, revision, result, target, money..., locks, oks, invitation, balance. */
    private static String trade(int active, int locks, int ok, int result, int invite, String inviter) {
        // The revision is locks + ok + result + invite, so any change of these flags makes a new
        // revision; locks is written twice, once for each side.
        return active + "\t" + (locks + ok + result + invite) + "\t" + result + "\t77\t0\t0\t300\t0\t" + locks + "\t"
                + locks + "\t" + ok + "\t0\t" + invite + "\t0\t5000\t10\tBạch Long\t" + inviter;
    }

    private static void menu(String entry) {
        PcHud hud = GameRun.hud();
        // Reads the HUD's menuBounds and scale by reflection and taps the menu's centre in pixels.
        RectF menu = (RectF) GameRun.field(hud, "menuBounds");
        float scale = (Float) GameRun.field(hud, "scale");
        GameRun.tap(hud, menu.centerX() * scale, menu.centerY() * scale);
        GameRun.tap(GameRun.find(GameRun.top(), entry));
    }

    private static String string(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    /** The topmost .ini window (PcServiceWindow's panel). */
    private static View window() {
        return panel("PcServiceWindow$Panel");
    }

    private static boolean showing(String type) {
        for (View view : GameRun.views(GameRun.top(), View.class)) {
            // Matching on the class-name suffix finds nested types such as "PcTrade$Panel".
            if (view.getClass().getName().endsWith(type)) return true;
        }
        return false;
    }

    private static View panel(String type) {
        for (View view : GameRun.views(GameRun.top(), View.class)) {
            if (view.getClass().getName().endsWith(type)) return view;
        }
        StringBuilder shown = new StringBuilder();
        for (View view : GameRun.views(GameRun.top(), View.class)) shown.append(view.getClass().getName()).append(' ');
        // The failure lists every shown view class and the top text, to show what was on screen
        // instead.
        throw new AssertionError("no " + type + " showing: " + shown + GameRun.text(GameRun.top()));
    }

    /** Taps a panel at design coordinates, through the scale and offset its last frame used. */
    private static void at(View panel, float x, float y) {
        // Uses the scale, left and top the panel stored when it last drew, so the panel must have
        // drawn at least once.
        float scale = (Float) GameRun.field(panel, "scale");
        GameRun.tap(panel, (Float) GameRun.field(panel, "left") + x * scale,
                (Float) GameRun.field(panel, "top") + y * scale);
    }

    /** Every text the view draws in one frame, one per line. */
    private static String seen(View view) {
        // Joins one frame's drawn texts with newlines.
        return String.join("\n", GameRun.drawn(view));
    }
}
