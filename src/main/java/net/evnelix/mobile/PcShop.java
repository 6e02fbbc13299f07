/*
 * Runs an in-game shop window whose contents come from an integer snapshot of the shop session and
 * a catalog of goods. The snapshot's header holds the shop serial and currency type, followed by
 * one shop id per category, 12-int bag records, and then trade status fields. When the state's
 * saleType is non-negative the window is a premium shop: goods sit on 3×5 card pages and each
 * purchase goes through a one-item cart window. Otherwise goods are packed into a 7×12 grid beside
 * the player's bag, which also handles selling and repairing. While open, a 200 ms poll re-reads
 * the snapshot and closes the window if the session changes.
 */
package net.evnelix.mobile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evnelix.mobile.preview.R;

final class PcShop extends PcServiceWindow {
  /**
   * One product placed by layout(). box is in window coordinates: a card rectangle in premium mode
   * or grid cells otherwise. price switches between promoPrice and original through
   * refreshPromotion.
   */
  static final class Good {
    int shop, slot, price, original, icon, width, height, page;
    long promoEnd;
    int promoPrice;
    String name, description;
    RectF box;
    String key() { return shop + ":" + slot; }
  }

  /**
   * One basket line. Cart keeps count between 1 and 99.
   */
  static final class Entry {
    Good good;
    int count = 1;
    Entry(Good good) { this.good = good; }
  }

  private final InventoryUi catalog;
  private final boolean premium;
  /**
   * Controls of the bag panel, only set in the regular shop and null in premium mode.
   */
  private final Map<String, PcUi.Control> bag;
  private final List<Good> visible = new ArrayList<>();
  /**
   * Keyed by Good.key(). buyDialog clears it before every put, so it holds at most one entry, and
   * Cart.entry() reads the first one.
   */
  private final LinkedHashMap<String, Entry> basket = new LinkedHashMap<>();
  /**
   * Keyed by the zero-based goods index that good() passes to catalog.goods.
   */
  private final Map<Integer, ShopPromotion.Entry> promotions = new HashMap<>();
  /**
   * Reschedules itself every 200 ms until the window closes. dismiss() removes it, and a stale run
   * stops at the opened() check.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      if (!opened()) return;
      inventory = PreviewActivity.inventorySnapshot();
      state = PcServices.State.read();
      // Going offline, a world change, a short snapshot or a different serial means this shop
      // session is over, so the window closes.
      if (!state.online || state.world != world
          || inventory == null || inventory.length < 7
          || inventory[3] != serial) {
        dismiss();
        return;
      }
      // Trade status and error code follow the bag records.
      int avatar = inventory[5] + 7 + inventory[6] * 12;
      // Both reads need length > avatar + 2. A shorter array yields 0 for both values.
      int status = inventory.length > avatar + 2 ? inventory[avatar + 1] : 0;
      int error = inventory.length > avatar + 2 ? inventory[avatar + 2] : 0;
      // A toast appears only when the status changes, so a status that persists across polls is
      // announced once. noticeStatus starts at 0.
      if (status != noticeStatus) {
        noticeStatus = status;
        if (status == 2) {
          toast(activity.getString(R.string.ui_server_da_xac_nhan_giao_dich));
        } else if (status == 3) {
          toast(errorMessage(error));
        } else if (status == 4) {
          toast(activity.getString(
              R.string.ui_chua_ro_ket_qua_giao_dich_khong_tu_gui_lai_hay_kiem_tra_hanh_tra));
        }
      }
      // Promotions can expire while the window stays open, so prices are re-checked on every poll.
      for (Good good : visible) refreshPromotion(good);
      // update() returns at once unless the cart is waiting for a purchase result.
      if (cart != null) cart.update(status);
      invalidate();
      h.postDelayed(this, 200);
    }
  };

  private final Handler h = new Handler(Looper.getMainLooper());
  private PcServices.State state;
  private int[] inventory;
  private final int world, serial;
  /**
   * tab indexes the category shop ids in the snapshot. categoryStart is the first category shown
   * on the six premium buttons. selected holds the slot of the chosen good, or -1 when none is
   * chosen.
   */
  private int tab, categoryStart, page, pages = 1, selected = -1, noticeStatus;
  private float bagX;
  private Cart cart;
  private PcTradeConfirmWnd tradeConfirm;
  /**
   * Used only in the regular shop. 0 means buy, 1 means sell and 2 means repair, toggled by
   * SellBtn and RepairBtn.
   */
  private int mode;
  private float pageSwipe;
  private boolean productGesture;
  /**
   * Throws IOException when there is no active shop: no snapshot, fewer than 7 ints, or a zero at
   * index 0 or index 3. Controls are bound and copied before layout(), because layout reads the
   * Card and ItemBox controls.
   */
  PcShop(PreviewActivity activity, InventoryUi catalog)
      throws IOException {
    // The layout name depends on saleType, and the super call must come first, so the state is
    // read here before it is stored in the field.
    super(activity, PcServices.State.read().saleType >= 0 ? "UiSuperShop" : "UiShop");
    this.catalog = catalog;
    state = PcServices.State.read();
    premium = state.saleType >= 0;
    inventory = PreviewActivity.inventorySnapshot();
    if (inventory == null || inventory.length < 7 || inventory[0] == 0 || inventory[3] == 0) {
      throw new IOException("No active shop");
    }
    serial = inventory[3];
    world = state.world;
    activity.ensureCharacterStats();
    bind(PcUi.Kind.TEXT, "Title", "ValueMyMoney", "TitleMyMoney",
        "TitleThue", "TitleVatGia", "PageInfo");
    // The last three buttons sit at the same positions but name different controls in each mode.
    bind(PcUi.Kind.BUTTON, "CloseBtn", "LeftBtn", "RightBtn", premium ? "ShoppingCart" : "BuyBtn",
        premium ? "Left" : "SellBtn", premium ? "Right" : "RepairBtn");
    if (premium) {
      bag = null;
      for (String name : new String[] {"ShoppingCart", "Left", "Right"}) {
        controls.get(name).visible = false;
      }
      for (String name : new String[] {"MarketGoods_GoodsName", "MarketGoods_OriginalPrice",
          "MarketGoods_OriginalPrice_Number", "MarketGoods_Price", "MarketGoods_Price_Number"}) {
        // Card labels are drawn as text. Controls with no height get the font size plus 2.
        PcUi.Control text = controls.get(name);
        text.kind = PcUi.Kind.TEXT;
        if (text.h <= 0) text.h = text.font + 2f;
      }
      PcUi.Control sellType = controls.get("SellType");
      sellType.kind = PcUi.Kind.BUTTON;
      // Six category buttons are copied from the SellType template, each 3 px apart. The template
      // itself is then hidden.
      for (int i = 0; i < 6; i++) {
        copy("SellType", "Category" + i, sellType.x + i * (sellType.w + 3), sellType.y);
      }
      sellType.visible = false;
      PcUi.Control grid = controls.get("MarketGoods");
      // Start and Diff from the MarketGoods control give the grid origin and gaps, with the
      // defaults shown when missing.
      String[] margin = grid.value("Start", "18,73").split(",");
      String[] gap = grid.value("Diff", "5,5").split(",");
      // Fifteen cards in 3 columns and 5 rows. For i = 7 the column is 1 and the row is 2, so with
      // the defaults x = 18 + (w + 5) and y = 73 + 2 × (h + 5).
      for (int i = 0; i < 15; i++) {
        float x = num(margin[0]) + i % 3 * (grid.w + num(gap[0]));
        float y = num(margin[1]) + i / 3 * (grid.h + num(gap[1]));
        PcUi.Control card = copy("MarketGoods", "Card" + i, x, y);
        card.kind = PcUi.Kind.IMAGE;
        PcUi.Control buy = controls.get("MarketGoods_Buy");
        // The buy button keeps its offset from the card origin.
        PcUi.Control cardBuy = copy("MarketGoods_Buy", "Buy" + i, x + buy.x, y + buy.y);
        cardBuy.kind = PcUi.Kind.BUTTON;
      }
    } else {
      bind(PcUi.Kind.BUTTON, "RepairBtnAll");
      controls.get("RepairBtnAll").visible = false;
      bag = read("UiItem");
      PcUi.bind(bag, "Main", PcUi.Kind.IMAGE, null);
      PcUi.bind(bag, "ItemBox", PcUi.Kind.GRID, "Main");
      PcUi.bind(bag, "Money", PcUi.Kind.TEXT, "Main");
      PcUi.bind(bag, "Gold", PcUi.Kind.TEXT, "Main");
      // The bag panel sits 12 px to the right of the shop panel and widens the window. The extra
      // 25 px of height holds the help line drawn at height - 23.
      bagX = width + 12;
      width += bag.get("Main").w + 12;
      height = Math.max(height, bag.get("Main").h) + 25;
    }
    if (premium) {
      // Promotion data under the app's pc-data folder is read first. The bundled asset is read
      // only when that yields no entries.
      byte[] real = PreviewActivity.shopPromotionData(
          new java.io.File(activity.getExternalFilesDir(null), "pc-data").getPath());
      if (real != null) promotions.putAll(ShopPromotion.read(
          new String(real, java.nio.charset.StandardCharsets.ISO_8859_1)));
      if (promotions.isEmpty()) {
        try (java.io.InputStream in = activity.getAssets().open("shop-promotions.txt")) {
          ByteArrayOutputStream full = new ByteArrayOutputStream();
          byte[] chunk = new byte[4096];
          // Copies the stream in 4 KB chunks until read() returns -1.
          for (int n; (n = in.read(chunk)) != -1;) full.write(chunk, 0, n);
          promotions.putAll(ShopPromotion.read(full.toString("ISO-8859-1")));
        }
      }
    }
    // Runs last because good() applies the promotions loaded above.
    layout();
  }
  /**
   * Registers this serial with the activity and starts polling. dismiss() undoes this in reverse:
   * it stops the poll first, closes the cart and confirm windows, then clears the registration
   * with 0.
   */
  @Override void show() { super.show(); PreviewActivity.autoShopVisible(serial); h.postDelayed(poll, 200); }
  @Override void dismiss() {
    h.removeCallbacks(poll);
    if (cart != null) { cart.dismiss(); cart = null; }
    if (tradeConfirm != null) { tradeConfirm.dismiss(); tradeConfirm = null; }
    PreviewActivity.autoShopVisible(0);
    super.dismiss();
  }

  /**
   * Picks a message by code, clamped to 0–13. A negative code gives the first message and any code
   * above 13 gives the last.
   */
  static String errorMessage(int code) {
    return new String[] { "Server chưa xác nhận kết quả.", "Hành trang không đủ chỗ.",
        "Không đủ tiền.", "Không đủ xu.", "Không đủ Phúc Duyên.", "Không đủ danh vọng.",
        "Không đủ tích lũy.", "Không đủ điểm liên đấu.", "Không đủ uy danh.",
        "Không đủ điểm hoạt động.", "Không đủ xu khóa.", "Cần khoảng trống 3 × 3.",
        "Vật phẩm bị khóa hoặc chồng quá 100.", "Không thể giao dịch khi chiến đấu." }
        [Math.max(0, Math.min(13, code))];
  }

  /**
   * Names the currency given by inventory[4]. A type outside the table gets a generic points
   * label.
   */
  String unit() {
    String[] labels = {"lượng", "xu", "Phúc Duyên", "danh vọng", "tích lũy",
        "liên đấu", "uy danh", "hoạt động", "vạn lượng", "xu khóa"};
    int type = inventory[4];
    return type >= 0 && type < labels.length ? labels[type] : "điểm";
  }
  /**
   * Adds thousands grouping in the Vietnamese locale.
   */
  String amount(long value) { return String.format(Locale.forLanguageTag("vi-VN"), "%,d", value); }

  /**
   * Returns null when the goods record or its metadata is missing. Metadata index 2 is the name, 3
   * the original price, 4 the icon, 5 and 6 the size, and 7 an optional description. A promotion
   * may replace the end time, the original price (if ≥ 0) and the price (if > 0).
   */
  private Good good(int shop, int slot, int index) {
    String[] object = catalog.goods.get(index);
    if (object == null) return null;
    String[] item = catalog.goodsMeta(object);
    if (item == null) return null;
    Good good = new Good();
    good.shop = shop;
    good.slot = slot;
    good.price = catalog.goodsPrice(object);
    good.original = num(item[3]);
    // Parsing as long accepts values above Integer.MAX_VALUE. The cast keeps their low 32 bits.
    good.icon = (int) Long.parseLong(item[4]);
    // Clamping to 1–7 by 1–12 keeps every good within one empty grid page, which lets the packing
    // loop in layout() end.
    good.width = Math.max(1, Math.min(7, num(item[5])));
    good.height = Math.max(1, Math.min(12, num(item[6])));
    good.name = item[2];
    good.description = item.length > 7 ? clean(item[7]) : "";
    ShopPromotion.Entry promo = promotions.get(index);
    if (promo != null) {
      good.promoEnd = promo.end;
      if (promo.original >= 0) good.original = promo.original;
      if (promo.current > 0) good.price = promo.current;
    }
    // Keeps the promotional price so refreshPromotion can switch back and forth between it and the
    // original.
    good.promoPrice = good.price;
    refreshPromotion(good);
    return good;
  }

  private long shopNow() {
    // Uses the activity's shop clock in seconds when it is positive. Otherwise it falls back to
    // device time in seconds.
    long server = PreviewActivity.shopUtc();
    return server > 0 ? server : System.currentTimeMillis() / 1000;
  }

  private void refreshPromotion(Good good) {
    // promoEnd 0 means no end time. Once the end time is reached the original price applies.
    good.price = good.promoEnd > 0 && shopNow() >= good.promoEnd
        ? good.original : good.promoPrice;
  }

  /**
   * Rebuilds the goods of the current tab and resets selection and page count. With no categories,
   * nothing is shown. Shop record entries from index 3 on are 1-based goods indices, and the
   * cursor, capped at 256, becomes the slot.
   */
  private void layout() {
    visible.clear();
    selected = -1;
    pages = 1;
    int count = inventory[5];
    if (count == 0) return;
    tab = Math.max(0, Math.min(tab, count - 1));
    String[] shop = catalog.shops.get(inventory[tab + 7]);
    if (shop == null) return;
    boolean[][] used = new boolean[12][7];
    PcUi.Control box = controls.get("ItemBox");
    int i = 0;
    int pageIndex = 0;
    for (int cursor = 0; cursor < shop.length - 3 && cursor < 256; cursor++) {
      Good good = good(inventory[tab + 7], cursor, num(shop[cursor + 3]) - 1);
      if (good == null) continue;
      if (premium) {
        // i counts only goods that exist, so gaps in the catalog do not leave empty cards. For i =
        // 17 the good goes on page 1, Card2.
        good.page = i / 15;
        PcUi.Control card = controls.get("Card" + i % 15);
        good.box = new RectF(card.x, card.y, card.x + card.w, card.y + card.h);
        i++;
      } else {
        // Pack goods into a 7×12 grid, starting a new page when nothing fits.
        boolean found = false;
        // First fit, scanning rows from the top and cells from the left. If a good fits nowhere,
        // the occupancy grid is cleared and the next page begins. Because sizes are clamped, an
        // empty page always fits a good.
        while (!found) {
          for (int y = 0; y <= 12 - good.height && !found; y++) {
            for (int x = 0; x <= 7 - good.width && !found; x++) {
              boolean free = true;
              for (int yy = y; yy < y + good.height; yy++) {
                for (int xx = x; xx < x + good.width; xx++) {
                  if (used[yy][xx]) free = false;
                }
              }
              if (free) {
                for (int yy = y; yy < y + good.height; yy++) {
                  for (int xx = x; xx < x + good.width; xx++) used[yy][xx] = true;
                }
                float squareW = box.w / 7, squareH = box.h / 12;
                good.box = new RectF(
                    box.x + x * squareW, box.y + y * squareH,
                    box.x + (x + good.width) * squareW, box.y + (y + good.height) * squareH);
                good.page = pageIndex;
                found = true;
              }
            }
          }
          if (!found) {
            used = new boolean[12][7];
            pageIndex++;
          }
        }
      }
      // The page count is the highest page used plus one.
      pages = Math.max(pages, good.page + 1);
      visible.add(good);
    }
    // Keeps the current page in range when a category has fewer pages.
    page = Math.max(0, Math.min(page, pages - 1));
  }

  @Override void beginGesture(float x, float y) {
    pageSwipe = 0;
    // In premium mode, swipes count inside the main panel width, below the 40 px title strip and
    // above the bottom 45 px. In the regular shop only the goods grid counts.
    productGesture = premium
        ? x >= 0 && x <= controls.get("Main").w
            && y > 40 && y < height - 45
        : controls.get("ItemBox").contains(x, y);
  }

  @Override void scroll(float dx, float dy) {
    if (!productGesture) return;
    // Vertical drag builds up until it reaches 64 px, then turns one page and starts again.
    // Dragging up (negative dy) moves to the next page, so one long drag can turn several pages.
    pageSwipe += dy;
    if (Math.abs(pageSwipe) < 64) return;
    page = Math.max(0, Math.min(pages - 1, page + (pageSwipe < 0 ? 1 : -1)));
    pageSwipe = 0;
    selected = -1;
    invalidate();
  }

  /**
   * Returns null for keys it does not handle. The Title text comes from this method only in the
   * regular shop, taken from field 2 of the current shop record.
   */
  @Override String value(String k) {
    return k.equals("TitleThue") ? "Thuế: " + state.tax + "%"
        : k.equals("TitleVatGia") ? "Vật giá: " + state.inflation + "%"
        : k.equals("ValueMyMoney") ? amount(state.balance) + " " + unit()
        : k.equals("PageInfo") ? (page + 1) + "/" + pages
        : k.equals("Title") && !premium
            ? (inventory[5] > 0 ? (catalog.shops.get(inventory[tab + 7]) == null ? "Cửa hàng"
            : catalog.shops.get(inventory[tab + 7])[2]) : "Cửa hàng") : null;
  }

  @Override void draw(Canvas canvas) {
    if (premium) {
      // Visibility and checked state are set before drawBase so the base drawing reflects them. A
      // card is filled only if a good on this page has its box at that card's position, the same
      // match used by the Buy buttons.
      for (int i = 0; i < 6; i++) {
        PcUi.Control button = controls.get("Category" + i);
        button.visible = categoryStart + i < inventory[5];
        button.checked = categoryStart + i == tab;
      }
      for (int i = 0; i < 15; i++) {
        final int slot = i;
        boolean exists = visible.stream().anyMatch(item -> item.page == page
            && item.box.left == controls.get("Card" + slot).x
            && item.box.top == controls.get("Card" + slot).y);
        controls.get("Card" + i).visible = exists;
        controls.get("Buy" + i).visible = exists;
      }
    }
    drawBase(canvas);
    if (premium) {
      // Labels are drawn over the buttons drawBase has just drawn.
      for (int i = 0; i < 6 && categoryStart + i < inventory[5]; i++) {
        String[] shop = catalog.shops.get(inventory[categoryStart + 7 + i]);
        PcUi.Control button = controls.get("Category" + i);
        ui.button(canvas, button, shop == null ? "Danh mục" : shop[2]);
      }
    }
    for (Good item : visible) {
      if (item.page != page) continue;
      RectF box = item.box;
      if (!premium) {
        icon(canvas, item.icon, box);
        if (selected == item.slot) outline(canvas, box, Color.YELLOW);
        continue;
      }
      // Translating to the card origin lets the card-relative MarketGoods_* controls be drawn at
      // their own offsets.
      canvas.save();
      canvas.translate(box.left, box.top);
      PcUi.Control slot = controls.get("MarketGoods_ItemBox");
      icon(canvas, item.icon, new RectF(slot.x, slot.y, slot.x + slot.w, slot.y + slot.h));
      long remaining = item.promoEnd - shopNow();
      // A countdown replaces the name only while the item is discounted and the promotion is still
      // running.
      if (item.price < item.original && remaining > 0) {
        PcUi.Control title = controls.get("MarketGoods_GoodsName");
        label(canvas, ShopPromotion.text(remaining), title.x, title.y, 172, 14, 12,
            ShopPromotion.color(remaining));
      } else {
        ui.text(canvas, controls.get("MarketGoods_GoodsName"), item.name);
      }
      ui.text(canvas, controls.get("MarketGoods_OriginalPrice"), "Giá gốc:");
      ui.text(canvas, controls.get("MarketGoods_OriginalPrice_Number"),
          amount(item.original) + " " + unit());
      ui.text(canvas, controls.get("MarketGoods_Price"), "Giá thực:");
      ui.text(canvas, controls.get("MarketGoods_Price_Number"),
          amount(item.price) + " " + unit());
      canvas.restore();
    }
    if (!premium) {
      ui.image(canvas, bag.get("Main"), bagX, 0);
      canvas.save();
      canvas.translate(bagX, 0);
      ui.text(canvas, bag.get("Money"),
          inventory[1] < 10000 ? inventory[1] + " lượng"
              : inventory[1] / 10000 + " vạn " + inventory[1] % 10000);
      int avatar = inventory[5] + 7 + inventory[6] * 12;
      ui.text(canvas, bag.get("Gold"), avatar + 4 < inventory.length
          ? Integer.toString(inventory[avatar + 4]) : "0");
      canvas.restore();
      // Each bag record has 12 ints: item id at 0, catalog key at 1–5, location at 6 (3 = bag),
      // cell x and y at 7 and 8, a sale-price input at 9, a field at 10 checked by repairAll, and
      // a flag at 11 that greys the item out and blocks its sale.
      int base = inventory[5] + 7, end = base + inventory[6] * 12;
      for (int i = base; i < end; i += 12) {
        if (inventory[i + 6] != 3) continue;
        String[] item = catalog.metadata.get(catalog.key(
            inventory[i + 1], inventory[i + 2], inventory[i + 3], inventory[i + 4],
            inventory[i + 5]));
        if (item == null) continue;
        RectF slot = bagRect(i);
        icon(canvas, (int) Long.parseLong(item[4]), slot);
        // Flagged items are not dimmed in repair mode, because repair does not check that flag.
        if (mode != 2 && inventory[i + 11] != 0) {
          paint.setColor(0x99000000);
          canvas.drawRect(slot, paint);
          outline(canvas, slot, 0xff555555);
        }
      }
      String help = mode == 1 ? "Chạm vật phẩm trong túi để bán."
          : mode == 2 ? "Chạm trang bị trong túi để sửa."
          : "Chạm hàng bên trái để mua · chạm hành trang bên phải để bán.";
      label(canvas, help, 0, height - 23, width, 22, 12, 0xffffdc82);
      // Shown only when there is more than one category. It sits over the top-left strip that
      // touch() opens as a category picker.
      if (inventory[5] > 1) {
        label(canvas, "Danh mục " + (tab + 1) + "/" + inventory[5] + " (chạm tên để đổi)",
            0, 26, 223, 14, 10, 0xffffffff);
      }
    }
  }

  private RectF bagRect(int i) {
    PcUi.Control box = bag.get("ItemBox");
    // Size comes from state.items and defaults to one cell when the shape is unknown. The
    // rectangle is shifted by bagX into the bag panel.
    int[] shape = state.items.get(inventory[i]);
    float cellW = box.w / 7, cellH = box.h / 12;
    float x = bagX + box.x + inventory[i + 7] * cellW;
    float y = box.y + inventory[i + 8] * cellH;
    return new RectF(x, y, x + (shape == null ? 1 : shape[0]) * cellW,
        y + (shape == null ? 1 : shape[1]) * cellH);
  }

  @Override void activate(String k) {
    if (k.equals("CloseBtn")) dismiss();
    else if (k.equals("LeftBtn") || k.equals("RightBtn")) {
      page = Math.max(0, Math.min(pages - 1, page + (k.equals("LeftBtn") ? -1 : 1)));
      selected = -1;
    } else if (k.startsWith("Category")) {
      // "Category" is 8 characters, so the suffix is the button number, offset by categoryStart.
      tab = categoryStart + num(k.substring(8));
      page = 0;
      layout();
    } else if (k.equals("Left") || k.equals("Right")) {
      // Keeps the window of six within the categories. With 9 categories categoryStart stays
      // between 0 and 3.
      categoryStart = Math.max(0, Math.min(Math.max(0, inventory[5] - 6),
          categoryStart + (k.equals("Left") ? -1 : 1)));
    } else if (k.equals("SellBtn")) mode = mode == 1 ? 0 : 1;
    else if (k.equals("RepairBtn")) mode = mode == 2 ? 0 : 2;
    else if (k.equals("RepairBtnAll")) repairAll();
    else if (k.equals("ShoppingCart")) {
      try {
        if (cart == null) cart = new Cart();
        cart.show();
      } catch (IOException ex) {
        toast(activity.getString(R.string.ui_khong_tai_duoc_gio_hang));
      }
    }
    else if (premium && k.startsWith("Buy")) {
      // Finds the good on this page whose box sits at the card's position and opens it in the
      // cart.
      PcUi.Control card = controls.get("Card" + num(k.substring(3)));
      for (Good item : visible) {
        if (item.page == page && item.box.left == card.x && item.box.top == card.y) {
          buyDialog(item, true);
          return;
        }
      }
    } else if (k.equals("BuyBtn")) {
      // BuyBtn acts on the good chosen by a previous touch and shows a prompt when none is chosen.
      for (Good item : visible) {
        if (item.slot == selected) {
          buyDialog(item, false);
          return;
        }
      }
      toast(activity.getString(R.string.ui_chon_vat_pham_can_mua));
    }
  }

  @Override void touch(float x, float y, boolean longPress) {
    // In the regular shop with several categories, a tap in the top-left strip opens a list of
    // category names. Choosing one resets to page 0 and rebuilds the layout.
    if (!premium && y < 40 && x < 223 && inventory[5] > 1) {
      String[] names = new String[inventory[5]];
      for (int i = 0; i < names.length; i++) {
        String[] shop = catalog.shops.get(inventory[i + 7]);
        names[i] = shop == null ? "Danh mục" : shop[2];
      }
      KeyboardDialogs.builder(activity).setItems(names, (dialog, which) -> {
        tab = which;
        page = 0;
        layout();
        invalidate();
      }).show();
      return;
    }
    // A tap on a good selects it and opens a purchase: the cart in premium mode, a confirm window
    // otherwise.
    for (Good item : visible) {
      if (item.page == page && item.box.contains(x, y)) {
        selected = item.slot;
        buyDialog(item, premium);
        return;
      }
    }
    if (premium) return;
    int base = inventory[5] + 7, end = base + inventory[6] * 12;
    for (int i = base; i < end; i += 12) {
      // Only bag items (location 3) are hit-tested. A tap that hits a flagged item, or an item
      // that cannot be repaired, is still used up by the return.
      if (inventory[i + 6] != 3 || !bagRect(i).contains(x, y)) continue;
      int item = inventory[i];
      String name = catalog.name(inventory[i + 1], inventory[i + 2], inventory[i + 3],
          inventory[i + 4], inventory[i + 5]);
      if (mode == 2) {
        if (inventory[i + 2] == 0) openConfirm(PcTradeConfirmWnd.Action.REPAIR, name, item, -1);
      }
      else if (inventory[i + 11] == 0) {
        int price = catalog.salePrice(inventory[i + 1], inventory[i + 2], inventory[i + 3],
            inventory[i + 4], inventory[i + 5], inventory[i + 9], inventory[4]);
        openConfirm(PcTradeConfirmWnd.Action.SALE, name, item, price);
      }
      return;
    }
  }

  /**
   * A negative price means the price could not be read. cartOnly replaces the basket with this
   * single good and opens the cart. Otherwise the confirm window passes its count to shopBuy, and
   * a nonzero request id counts as sent.
   */
  private void buyDialog(Good good, boolean cartOnly) {
    if (good.price < 0) {
      toast(activity.getString(R.string.ui_chua_doc_duoc_gia_vat_pham));
      return;
    }
    if (cartOnly) {
      basket.clear();
      basket.put(good.key(), new Entry(good));
      try {
        if (cart == null) cart = new Cart();
        cart.show();
      } catch (IOException ex) {
        toast(activity.getString(R.string.ui_khong_tai_duoc_gio_hang));
      }
      return;
    }
    try {
      showConfirm(PcTradeConfirmWnd.buy(activity, good.name, good.price, unit(),
          state.balance, count -> sendTrade(PreviewActivity.shopBuy(
              serial, good.shop, good.slot, count, good.price) != 0)));
    } catch (IOException ex) {
      toast(activity.getString(R.string.trade_confirm_ui_error));
    }
  }
  /**
   * Reports the outcome through sent() and passes it back to the confirm window.
   */
  private boolean sendTrade(boolean ok) {
    sent(ok);
    return ok;
  }

  /**
   * amount is the sale price. Repair confirms ignore it, and -1 is passed for them.
   */
  private void openConfirm(PcTradeConfirmWnd.Action action, String name, int item, int amount) {
    try {
      showConfirm(action == PcTradeConfirmWnd.Action.SALE
          ? PcTradeConfirmWnd.sale(activity, name, amount, unit(),
              ignored -> sendTrade(PreviewActivity.shopSell(serial, item)))
          : PcTradeConfirmWnd.repair(activity, name, unit(),
              ignored -> sendTrade(PreviewActivity.shopRepair(serial, item))));
    } catch (IOException ex) {
      toast(activity.getString(R.string.trade_confirm_ui_error));
    }
  }

  /**
   * Keeps at most one confirm window open by closing any earlier one.
   */
  private void showConfirm(PcTradeConfirmWnd action) {
    if (tradeConfirm != null) tradeConfirm.dismiss();
    tradeConfirm = action;
    action.show();
  }
  private void repairAll() {
    // Collects records with location 2, x below 10 and field 10 non-negative. The confirm dialog
    // then repairs them one at a time.
    ArrayList<Integer> equipped = new ArrayList<>();
    int base = inventory[5] + 7, end = base + inventory[6] * 12;
    for (int i = base; i < end; i += 12) {
      if (inventory[i + 6] == 2 && inventory[i + 7] < 10 && inventory[i + 10] >= 0) {
        equipped.add(inventory[i]);
      }
    }
    KeyboardDialogs.builder(activity)
        .setMessage(R.string.ui_sua_cac_trang_bi_dang_mac_phi_do_server_tinh_theo_do_ben)
        .setNegativeButton(R.string.action_cancel, null)
        .setPositiveButton(R.string.action_repair, (d, w) -> repairNext(equipped, 0)).show();
  }
  /**
   * Sends one repair every 600 ms and stops at the end of the list, on the first failed send, or
   * when the window closes.
   */
  private void repairNext(List<Integer> items, int index) {
    if (!opened() || index >= items.size()) return;
    if (!PreviewActivity.shopRepair(serial, items.get(index))) {
      toast(activity.getString(R.string.ui_khong_gui_duoc_yeu_cau_sua_do));
      return;
    }
    h.postDelayed(() -> repairNext(items, index + 1), 600);
  }

  /**
   * Window for the single basket entry. While awaiting is set, editing is blocked between sending
   * a purchase and the server's reply or the timeout.
   */
  private final class Cart extends PcServiceWindow {
    int request;
    long sentAt;
    boolean awaiting;
    Cart() throws IOException {
      super(PcShop.this.activity, "UiShopPing");
      bind(PcUi.Kind.TEXT, "Title", "TotalCostTitleText", "TotalSaveTitleText",
          "OwnTitleText", "TotalCostValueText", "TotalSaveValueText", "OwnValueText");
      bind(PcUi.Kind.BUTTON, "CloseBtn", "ConfirmBuy");
      bind(PcUi.Kind.IMAGE, "GoodsInfo");
      bind(PcUi.Kind.TEXT, "GoodsInfo_GoodsName", "GoodsInfo_TotalPrice", "GoodsInfo_CountEdit");
      bind(PcUi.Kind.BUTTON, "GoodsInfo_DelItem", "GoodsInfo_AddCount", "GoodsInfo_DelCount");
    }

    @Override float panelScale(int available, int screenHeight) {
      // Limits the cart's scale to at most 1.35.
      return Math.min(1.35f, super.panelScale(available, screenHeight));
    }

    @Override void dismiss() { awaiting = false; super.dismiss(); }
    Entry entry() { return basket.isEmpty() ? null : basket.values().iterator().next(); }
    long total() {
      long sum = 0;
      // Multiplying as long prevents overflow: 99 × 30,000,000 does not fit in an int.
      for (Entry item : basket.values()) sum += item.count * (long) item.good.price;
      return sum;
    }
    @Override String value(String k) {
      // TotalSaveValueText shows the basket total. OwnValueText shows balance minus total, which
      // is negative when funds are short.
      if (k.equals("TotalCostValueText")) return amount(state.balance) + " " + unit();
      if (k.equals("TotalSaveValueText")) return amount(total());
      return k.equals("OwnValueText") ? amount(state.balance - total()) : null;
    }
    @Override void draw(Canvas canvas) {
      Entry entry = entry();
      boolean enabled = entry != null;
      for (String name : new String[]{
        "GoodsInfo", "GoodsInfo_DelItem", "GoodsInfo_AddCount", "GoodsInfo_DelCount",
        "GoodsInfo_GoodsName", "GoodsInfo_TotalPrice", "GoodsInfo_CountEdit"}) {
        PcUi.Control control = controls.get(name);
        control.visible = enabled;
        control.enabled = enabled && !awaiting;
      }
      // Confirm is disabled with no entry, while waiting, with a count of zero or less, or when
      // the total exceeds the balance.
      controls.get("ConfirmBuy").enabled = !enabled || awaiting
          || entry.count <= 0 || total() > state.balance
          ? false : true;
      drawBase(canvas);
      if (enabled) {
        PcUi.Control item = controls.get("GoodsInfo_ItemBox");
        icon(canvas, entry.good.icon, new RectF(item.x, item.y, item.x + item.w, item.y + item.h));
        ui.text(canvas, controls.get("GoodsInfo_GoodsName"), entry.good.name);
        ui.text(canvas, controls.get("GoodsInfo_CountEdit"), Integer.toString(entry.count));
        ui.text(canvas, controls.get("GoodsInfo_TotalPrice"), amount(entry.good.price));
      }
      if (awaiting)
        label(canvas, "Đang chờ server xác nhận…", 14, 15, 325, 18, 12, 0xffffff00);
    }
    @Override void touch(float x, float y, boolean longPress) {
      Entry entry = entry();
      PcUi.Control quantity = controls.get("GoodsInfo_CountEdit");
      // Only a tap on the count field opens the numeric editor. The entered value is clamped to
      // 1–99.
      if (entry == null || awaiting || quantity == null
          || !quantity.contains(x, y)) return;
      EditText input = new EditText(activity);
      input.setInputType(InputType.TYPE_CLASS_NUMBER);
      input.setText(Integer.toString(entry.count));
      input.selectAll();
      KeyboardDialogs.builder(activity).setTitle(R.string.trade_confirm_quantity_title)
          .setView(input)
          .setNegativeButton(R.string.action_cancel, null)
          .setPositiveButton(R.string.action_confirm_explicit, (dialog, which) -> {
            entry.count = Math.max(1, Math.min(99, num(input.getText().toString())));
            invalidate();
          }).show();
    }
    @Override void activate(String k) {
      if (k.equals("CloseBtn")) { dismiss(); return; }
      if (awaiting) return;
      Entry entry = entry();
      if (entry == null) return;
      // Deleting the only entry empties the basket and closes the cart.
      if (k.equals("GoodsInfo_DelItem")) { basket.clear(); dismiss(); }
      else if (k.equals("GoodsInfo_AddCount")) entry.count = Math.min(99, entry.count + 1);
      else if (k.equals("GoodsInfo_DelCount")) entry.count = Math.max(1, entry.count - 1);
      else if (k.equals("ConfirmBuy")) {
        if (total() > state.balance) {
          toast(activity.getString(R.string.shop_insufficient_currency, unit()));
          return;
        }
        // Buys at the price shown. A request id of 0 means the purchase was not sent, so nothing
        // is awaited.
        request = PreviewActivity.shopBuy(serial, entry.good.shop,
            entry.good.slot, entry.count, entry.good.price);
        if (request == 0) {
          toast(activity.getString(R.string.ui_dung_mua_kiem_tra_so_du_cho_trong_va_trang_thai_cua_hang));
          return;
        }
        awaiting = true;
        // Starts the 12 s timeout that update() checks.
        sentAt = SystemClock.elapsedRealtime();
      }
    }
    /**
     * Called on every poll. Success needs status 2 together with a matching trade request id; it
     * then empties the basket and closes the cart. A matching failure status (3 or 4), or 12000 ms
     * without an answer, only clears awaiting, so the basket stays for another try.
     */
    void update(int status) {
      if (!awaiting) return;
      if (status == 2 && state.tradeRequest == request) {
        basket.clear();
        awaiting = false;
        toast(activity.getString(R.string.ui_da_mua_xong_gio_hang));
        dismiss();
      } else if ((status == 3 && state.tradeRequest == request)
          || (status == 4 && state.tradeRequest == request)
          || SystemClock.elapsedRealtime() - sentAt > 12000) awaiting = false;
      invalidate();
    }
  }
}
