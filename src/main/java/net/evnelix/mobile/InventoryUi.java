/*
 * Loads an item catalog from a tab-separated asset and uses it to turn numeric item descriptors
 * into names, stack limits and prices for the inventory and shop screens. The constructor fills
 * the lookup maps once. Opening the shop re-reads shop and goods rows from ShopCatalog and swaps
 * them in only when both sets are non-empty. Each show call first closes the previous window, shop
 * panel and refresh loop. A main-thread runnable re-renders the latest inventory snapshot every
 * 500 ms while the dialog is showing, decoding a flat int array: a seven-value header, shop ids,
 * twelve-value item records, then a trade state and error code.
 */
package net.evnelix.mobile;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.evnelix.mobile.preview.R;

final class InventoryUi {
    /**
     * Keyed by "type:row" and holding the full catalog row; shops and goods are keyed by numeric
     * id, seeded from the asset and replaced when the shop opens.
     */
    final Map<String,String[]>metadata=new HashMap<>();
    final Map<Integer,String[]>shops=new HashMap<>(),goods=new HashMap<>();
    /**
     * Indexed by the item category in key(), so category 2 gives "armor".
     */
    private final static String[]EQUIPMENT={"meleeweapon","rangeweapon","armor","ring","amulet","boot","belt","helm","cuff","pendant","horse","mask","mantle","signet","shipin","hoods","cloak"};
    /**
     * Indexed by the trade error code; codes outside the range fall back to entry 0.
     */
    private final static String[]ERRORS={"Server chưa xác nhận kết quả.","Hành trang không đủ chỗ trống.","Không đủ tiền.","Không đủ xu.","Không đủ điểm Phúc Duyên.","Không đủ danh vọng.","Không đủ điểm tích lũy.","Không đủ điểm liên đấu.","Không đủ uy danh.","Không đủ điểm hoạt động.","Không đủ xu khóa.","Cần một khoảng trống 3 × 3 trong hành trang.","Vật phẩm bị khóa hoặc chồng vật phẩm vượt giới hạn bán.","Không thể giao dịch khi đang chiến đấu."};
    private final Handler handler=new Handler(Looper.getMainLooper());
    private final PreviewActivity activity;
    private final Map<String,String>names=new HashMap<>();
    private final Map<String,Integer>prices=new HashMap<>(),maxStacks=new HashMap<>();
    private PcInventory pc;private PcShop pcShop;
    private String catalogError;private boolean shopMode;private int tab,filter=3,shopSerial;private int[]last;
    private AlertDialog dialog;private TextView balance;private LinearLayout rows;
    /**
     * Reschedules itself only if the dialog is still showing after render, because render may
     * close it; close() also removes any pending run.
     */
    private final Runnable refresh=new Runnable(){public void run(){if(dialog==null||!dialog.isShowing())return;render(PreviewActivity.inventorySnapshot());if(dialog!=null&&dialog.isShowing())handler.postDelayed(this,500);}};
    InventoryUi(PreviewActivity activity){
        this.activity=activity;
        try(BufferedReader reader=new BufferedReader(new InputStreamReader(activity.getAssets().open("item-names.tsv"),StandardCharsets.UTF_8))){
            for(String line;(line=reader.readLine())!=null;){
                String[]f=line.split("\t",-1);
                if(f.length<3)continue;
                // Stack rows key on their second and third fields and need a fourth for the limit;
                // other rows key on the first two fields with an optional price in the fourth. A
                // malformed number throws out of the loop, keeping the rows already read and
                // setting catalogError.
                if(f[0].equals("stack")){if(f.length>=4)maxStacks.put(f[1]+":"+f[2],Integer.parseInt(f[3]));}
                else if(f[0].equals("shop"))shops.put(Integer.parseInt(f[1]),f);
                else if(f[0].equals("goods"))goods.put(Integer.parseInt(f[1]),f);
                else{metadata.put(f[0]+":"+f[1],f);names.put(f[0]+":"+f[1],f[2]);if(f.length>3)prices.put(f[0]+":"+f[1],number(f,3));}
            }
        }catch(Exception e){catalogError="Chưa tải được danh mục vật phẩm.";}
    }
    /**
     * Tears down in order: auto-shop flag, shop panel, inventory window, pending refresh, dialog.
     * The PcInventory instance is kept for reuse.
     */
    void close(){PreviewActivity.autoShopVisible(0);if(pcShop!=null){pcShop.dismiss();pcShop=null;}if(pc!=null)pc.close();handler.removeCallbacks(refresh);if(dialog!=null){dialog.dismiss();dialog=null;}}
    /**
     * Creates the inventory window once and opens it only if needed before showing the companion;
     * layout errors are only logged.
     */
    void showCompanion(PcDongHanh companion){try{if(pc==null)pc=new PcInventory(activity,this);if(!pc.opened())pc.show();pc.showCompanion(companion);}catch(IOException e){Log.e("JX_INVENTORY","Companion layout",e);}}
    void showStorage(int tabZeroBased){show(false);if(pc!=null)pc.showStorage(tabZeroBased);}
    void showItem(int selectionOffset){show(false);if(pc!=null)pc.selectItem(selectionOffset);}
    void show(boolean shop){
        close();
        // The companion view opens only if the inventory window actually opened.
        if(!shop){try{if(pc==null)pc=new PcInventory(activity,this);pc.show();if(pc.opened())activity.showCompanionIfDual();}catch(Exception e){Toast.makeText(activity,R.string.ui_khong_tai_duoc_giao_dien_hanh_trang,Toast.LENGTH_LONG).show();Log.e("JX_INVENTORY","Assets",e);}return;}
        try{
            // The catalog is refreshed before the panel is built, so a failed or empty catalog
            // shows the error toast and no panel.
            refreshShopCatalog();
            pcShop=new PcShop(activity,this);pcShop.show();
            Log.i("JX_SERVICE","Server shop opened");
        }catch(Exception e){Toast.makeText(activity,R.string.ui_khong_tai_duoc_giao_dien_cua_hang,Toast.LENGTH_LONG).show();Log.e("JX_SHOP","Assets",e);}
    }
    private void refreshShopCatalog()throws IOException{
        Map<Integer,String[]>nextShops=new HashMap<>(),nextGoods=new HashMap<>();
        try(BufferedReader reader=new BufferedReader(new InputStreamReader(new ByteArrayInputStream(ShopCatalog.load(activity)),StandardCharsets.UTF_8))){
            for(String line;(line=reader.readLine())!=null;){
                String[]f=line.split("\t",-1);
                if(f.length<3)continue;
                if(f[0].equals("shop"))nextShops.put(Integer.parseInt(f[1]),f);
                else if(f[0].equals("goods"))nextGoods.put(Integer.parseInt(f[1]),f);
            }
        }
        // Throwing before clear() keeps the previous shop and goods maps when the fetched catalog
        // lacks either kind of row.
        if(nextShops.isEmpty()||nextGoods.isEmpty())throw new IOException("Empty shop catalog");
        shops.clear();shops.putAll(nextShops);
        goods.clear();goods.putAll(nextGoods);
    }
    String[]goodsMeta(String[]row){return metadata.get(key(number(row,2),number(row,3),number(row,4),number(row,5),number(row,6)));}
    /**
     * A positive price in field 8 wins. Otherwise the catalog row's fourth field is used, read as
     * 0 if absent, or -1 when there is no catalog row.
     */
    int goodsPrice(String[]row){int price=number(row,8);return (price>0)?price:(goodsMeta(row)==null?-1:number(goodsMeta(row),3));}
    int salePrice(int kind,int item,int category,int index,int star,int quantity,int consignment){
        String[]row=metadata.get(key(kind,item,category,index,star));
        if(row==null||row.length<4)return -1;
        // A fifth of the catalog price per unit; types 0 and 8 add the sale inflation percentage.
        long price=(long)(Math.max(0,number(row,3))/5)*Math.max(1,quantity);
        if(consignment==0||consignment==8)price+=price*Math.max(0,PreviewActivity.shopSaleInflation())/100L;
        // With catalog price 1000 and quantity 3, the price is 200 × 3 = 600; with 20% inflation
        // and type 8 it becomes 600 + 120 = 720. Totals above Integer.MAX_VALUE are clamped.
        return price>Integer.MAX_VALUE?Integer.MAX_VALUE:(int)price;
    }
    String key(int kind,int item,int category,int index,int star){
        String base=""; int row=category;
        // Ordinary equipment with category 0, index 3 and star 2 gives "meleeweapon:31";
        // categories above 10 use the index alone. Potions fold category and star, so category 2
        // and star 1 give "potion:10".
        if(item==0){if(kind==2)base="goldequip";else if(kind==3)base="platinaequip";else if(category>=0&&category<EQUIPMENT.length){base=EQUIPMENT[category];row=category<=10?index*10+star-1:index;}}
        else if(item==1){base="potion";row=category*5+star-1;}
        else if(item==2)base="eventitem";else if(item==4)base="questkey";else if(item==5)base="townportal";else if(item==6)base="magicscript";
        return base+":"+row;
    }
    /**
     * Items with no stack row get a limit of 1.
     */
    int maxStack(int kind,int item,int category,int index,int star){return maxStacks.getOrDefault(key(kind,item,category,index,star),1);}
    String name(int kind,int item,int category,int index,int star){String value=names.get(key(kind,item,category,index,star));return value==null||value.isEmpty()?"Vật phẩm chưa có tên":value;}
    /**
     * Missing fields and unparsable text both read as 0, so callers cannot tell a missing value
     * from a real zero.
     */
    private static int number(String[]fields,int index){try{return Integer.parseInt(fields[index]);}catch(Exception e){return 0;}}
    private void text(String heading,String detail){TextView view=new TextView(activity);view.setTextSize(18);view.setPadding(0,12,0,12);view.setText(heading+"\n"+detail);rows.addView(view);}
    private String money(int value){return String.format(Locale.forLanguageTag("vi-VN"),"%,d",value);}
    /**
     * The trade state follows the item records. With 2 shop ids and 3 items, base = 7 + 2 + 36 =
     * 45, so the state is at 46 and the error at 47. States 1–4 map to waiting, updated, error and
     * unknown; any other state, or a short array, adds nothing.
     */
    private String feedback(int[]values){int base=7+values[5]+values[6]*12;if(base+2>=values.length)return"";int state=values[base+1],error=values[base+2];if(state==1)return"\nĐang chờ server xác nhận…";if(state==2)return"\nServer đã cập nhật vật phẩm sau giao dịch.";if(state==3)return"\n"+ERRORS[error<0||error>=ERRORS.length?0:error];if(state==4)return"\nChưa xác định kết quả. Hãy đăng nhập lại để đồng bộ trước khi giao dịch tiếp.";return"";}
    private void render(int[]values){
        if(rows==null||values==null||values.length<7)return;
        // A zero in the first slot, or a shop serial that no longer matches in shop mode, closes
        // the window.
        if(values[0]==0||(shopMode&&values[3]!=shopSerial)){close();return;}
        // Rebuilds only when the snapshot differs from the last one. In inventory mode each
        // 12-value record holds item type fields at +1..+5, the filter value at +6, quantity at
        // +9, durability at +10 (shown for item type 0) and a sale lock at +11. Filter 0 shows
        // all, 5 shows values 5–10, and others need an exact match. In shop mode the tab picks a
        // shop id from the header, its fields from 3 on are 1-based goods indices, and values[4]
        // selects the currency unit.
        if(!Arrays.equals(last,values)){last=values;balance.setText(activity.getString(R.string.inventory_balance,money(values[1]),money(values[2]),feedback(values)));rows.removeAllViews();if(catalogError!=null)text(catalogError,"");int count=0;if(!shopMode){int itemBase=7+values[5];for(int row=itemBase,end=row+values[6]*12;row+11<end&&row+11<values.length;row+=12){int category=values[row+6];if(filter!=0&&(filter==5?(category<5||category>10):category!=filter))continue;count++;String detail="Số lượng: "+Math.max(1,values[row+9]);if(values[row+2]==0&&values[row+10]>=0)detail+=" · Độ bền: "+values[row+10];if(values[row+11]!=0)detail+=" · Khóa bán";text(name(values[row+1],values[row+2],values[row+3],values[row+4],values[row+5]),detail);}}else{String[]shop=tab<values[5]?shops.get(values[7+tab]):null;if(shop!=null)for(int i=3;i<shop.length;i++){if(shop[i].isEmpty())continue;int index=number(shop,i);if(index<0)continue;String[]good=goods.get(index>0?index-1:0);if(good==null||good.length<8)continue;count++;String label=name(number(good,2),number(good,3),number(good,4),number(good,5),number(good,6));String meta=key(number(good,2),number(good,3),number(good,4),number(good,5),number(good,6));Integer global=prices.get(meta);int price=number(good,8)>0?number(good,8):(global==null?-1:global);String[]units={"lượng","xu","điểm Phúc Duyên","danh vọng","điểm tích lũy","điểm liên đấu","uy danh","điểm hoạt động","vạn lượng","xu khóa"};int currency=values[4];String unit=currency>=0&&currency<units.length?units[currency]:"điểm";text(label,price<0?"Chưa có giá":"Giá: "+money(price)+" "+unit);}text("Danh mục cửa hàng","Auto có thể mua thuốc đã thiết lập khi cửa hàng này đang mở.");}if(count==0)text("Chưa có vật phẩm","");}
    }
}
