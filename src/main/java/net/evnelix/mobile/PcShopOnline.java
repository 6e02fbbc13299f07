/*
 * A market browsing window: it polls a text snapshot from PreviewActivity, draws up to 15 listing
 * cards in a three-column grid, and sends page, filter, sell and buy requests through
 * PreviewActivity's static calls. The constructor loads the layout controls, the name arrays, the
 * item detail tables and the magic filter list, then makes 15 positioned copies of the buy-button
 * template. show() asks for page 1 and starts a 250 ms poll on the main looper, and dismiss()
 * stops it. The filter choices made in the dialogs only take effect when request() next sends
 * them.
 */
package net.evnelix.mobile;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.evnelix.mobile.preview.R;

final class PcShopOnline extends PcServiceWindow {
    // Filter arguments for each category entry, passed to shopOnlineFilter.
    private static final int[][] CATEGORY = {
            {-1,-1,-1},{-2,-1,-1},{40,0,0},{6,0,0},{4,0,0},{20,0,0},{20,0,1},
            {20,0,2},{20,0,3},{20,0,4},{20,0,5},{20,0,6},{20,0,7},{20,0,8},
            {20,0,9},{20,0,10},{20,1,0},{20,1,1},{20,1,2},{20,1,6},
            {20,2,-1},{20,3,-1},{20,4,-1},{20,5,-1},{20,6,-1},{20,7,-1},{20,8,-1},{20,9,-1}
    };
    private final InventoryUi catalog;
    private final PcItemDetails itemDetails;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PcUi.Control card, itemBg, itemBox, name, itemInfo, buyTemplate;
    private final String[] categories, seriesNames;
    private final ArrayList<Integer> magicIds = new ArrayList<>();
    private final ArrayList<String> magicNames = new ArrayList<>();
    private State state = new State();
    private PcTradeConfirmWnd tradeConfirm;
    /**
     * These are the current filter choices, shown by value() and read by request(). series starts
     * at index 5 of seriesNames; value() clamps it to the array's length.
     */
    private int category, series = 5, level, magicType, magicValue, itemCode;
    private final float startX, startY, diffX, diffY, cardW, cardH;
    /**
     * Starts at -1 so that the first poll reporting any other revision stores the new state and
     * repaints.
     */
    private int lastRevision = -1;
    /**
     * The poll stops without reposting once the window is closed. It dismisses the window when the
     * snapshot reports offline, repaints only when the revision changes, and otherwise schedules
     * itself again after 250 ms.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (!opened()) return;
            State next = State.read();
            if (!next.online) { dismiss(); return; }
            if (next.revision != lastRevision) {
                lastRevision = next.revision;
                state = next;
                invalidate();
            }
            handler.postDelayed(this, 250);
        }
    };

    /**
     * Throws IOException if item-magic-desc.ini or skills.tsv cannot be opened. A failure reading
     * auto-filters.tsv is swallowed, and the magic list then keeps only its "all" entry.
     */
    PcShopOnline(PreviewActivity a) throws java.io.IOException {
        super(a, "UiShopOnline");
        catalog = a.itemCatalog();
        categories = a.getResources().getStringArray(R.array.shop_online_categories);
        seriesNames = a.getResources().getStringArray(R.array.shop_online_series);
        try (java.io.Reader meta = new java.io.InputStreamReader(a.getAssets().open("item-magic-desc.ini"),
                java.nio.charset.StandardCharsets.UTF_8);
             java.io.Reader skill = new java.io.InputStreamReader(a.getAssets().open("skills.tsv"),
                     java.nio.charset.StandardCharsets.UTF_8)) {
            itemDetails = new PcItemDetails(meta, skill);
        }
        bind(PcUi.Kind.TEXT,"Title","PageInfo","DanhMucTxt","DanhMucEdit","SeriesTxt","SeriesEdit","LevelTxt","LevelEdit","FltMA1Txt","FltMA1Edit","FltVA1Txt","FltVA1Edit","TxtFilter");
        bind(PcUi.Kind.IMAGE,"BgTxtFilter");
        bind(PcUi.Kind.BUTTON,"LeftBtn","RightBtn","CloseBtn","DanhMucPopup","SeriesPopup","LevelPopup","FltMA1Popup","DangBanBtn","FilterBtn","MarketGoods_Buy");
        card=controls.get("MarketGoods"); itemBg=controls.get("MarketGoods_ItemBg");
        itemBox=controls.get("MarketGoods_ItemBox"); name=controls.get("MarketGoods_GoodsName");
        itemInfo=controls.get("MarketGoods_ItemInfo"); buyTemplate=controls.get("MarketGoods_Buy");
        // The name control is one text line high.
        name.h = name.font + 2;
        // PageInfo is pinned to a fixed x and width, and is made at least one text line high.
        PcUi.Control info=controls.get("PageInfo"); info.x=479; info.w=33; info.h=Math.max(info.h,info.font+2);
        float[] start=pair(card.value("Start","18,90"),18,90), diff=pair(card.value("Diff","5,5"),5,5);
        startX=start[0]; startY=start[1]; diffX=diff[0]; diffY=diff[1]; cardW=card.w; cardH=card.h;
        buyTemplate.visible=false;
        // Slot i goes in column i%3 and row i/3. Slot 7, for example, sits at
        // startX+1*(cardW+diffX) and startY+2*(cardH+diffY). Each copy is offset by the template's
        // own position within a card, so draw() can use it at absolute coordinates.
        for (int i=0;i<15;i++) {
            float x=startX+(i%3)*(cardW+diffX), y=startY+(i/3)*(cardH+diffY);
            copy("MarketGoods_Buy","Buy"+i,x+buyTemplate.x,y+buyTemplate.y).visible=false;
        }
        // magicIds and magicNames are parallel lists. Index 0 holds id 0, shown as "all".
        magicIds.add(0); magicNames.add(a.getString(R.string.shop_online_all));
        try (java.io.BufferedReader r=new java.io.BufferedReader(new java.io.InputStreamReader(a.getAssets().open("auto-filters.tsv"), java.nio.charset.StandardCharsets.UTF_8))) {
            for (String line; (line=r.readLine())!=null;) {
                String[] p=line.split("\t",2);
                // Each line is split at its first tab only. A line whose id field is not positive
                // is skipped.
                if (p.length==2 && num(p[0])>0) { magicIds.add(num(p[0])); magicNames.add(p[1]); }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Any failure, such as a missing comma or a non-numeric part, returns the given defaults.
     */
    private static float[] pair(String source,float x,float y){ try { String[] p=source.split(","); return new float[]{Float.parseFloat(p[0].trim()),Float.parseFloat(p[1].trim())}; } catch (Exception ignored){ return new float[]{x,y}; } }
    /**
     * The state is read at once so the first frame has data. removeCallbacks before post keeps a
     * single poll loop running when show() is called again.
     */
    @Override void show(){
        super.show(); state=State.read();
        if (!request(1)) toast(activity.getString(R.string.shop_online_not_ready));
        handler.removeCallbacks(refresh); handler.post(refresh);
    }
    /**
     * Closes any open trade confirmation so that it cannot buy after the window has gone.
     */
    @Override void dismiss(){ handler.removeCallbacks(refresh); if (tradeConfirm!=null){tradeConfirm.dismiss();tradeConfirm=null;} super.dismiss(); }

    private String metaName(Item item){ return catalog.name(item.nature,item.genre,item.detail,item.particular,item.level); }
    /**
     * The icon id is field 4 of the catalog metadata, parsed as a long and cast to int. A missing
     * entry, a short entry or an unparsable field gives 0.
     */
    private int metaIcon(Item item){ String[] m=catalog.metadata.get(catalog.key(item.nature,item.genre,item.detail,item.particular,item.level)); try{return m==null||m.length<5?0:(int)Long.parseLong(m[4]);}catch(Exception e){return 0;} }
    /**
     * A negative price is a xu amount shown as its absolute value, and 0 is shown as unknown.
     * Below 1000 it is shown in van. Otherwise it is split by 1000: 12500 gives 12 and 500,
     * formatted with shop_online_price_k_van, while 3000 gives 3 with no remainder, formatted with
     * shop_online_price_kvan.
     */
    private String price(Item item){
        if(item.price<0) return activity.getString(R.string.shop_online_price_xu,-item.price);
        if(item.price==0) return activity.getString(R.string.shop_online_unknown_price);
        if(item.price<1000) return activity.getString(R.string.shop_online_price_van,item.price);
        int van=item.price/1000,le=item.price%1000;
        return le==0?activity.getString(R.string.shop_online_price_kvan,van):activity.getString(R.string.shop_online_price_k_van,van,le);
    }

    /**
     * Returns null for ids it does not supply.
     */
    @Override String value(String id){
        if(id.equals("Title")) return activity.getString(R.string.shop_online_title);
        if(id.equals("PageInfo")) return state.page+"/"+state.pages;
        if(id.equals("DanhMucEdit")) return categories[Math.min(category,categories.length-1)];
        if(id.equals("SeriesEdit")) return seriesNames[Math.min(series,seriesNames.length-1)];
        if(id.equals("LevelEdit")) return level==0?activity.getString(R.string.shop_online_all):Integer.toString(level);
        // If magicType is not in the list, indexOf gives -1 and the "all" label is shown.
        if(id.equals("FltMA1Edit")) return magicNames.get(Math.max(0,magicIds.indexOf(magicType)));
        if(id.equals("FltVA1Edit")) return Integer.toString(magicValue);
        if(id.equals("TxtFilter")) return itemCode==0?"...":Integer.toString(itemCode);
        return null;
    }

    /**
     * The snapshot is re-read on every frame. All 15 buy buttons are hidden first and shown again
     * only for occupied slots, so a button left from an earlier page cannot be tapped. While a
     * request is pending, paging, filtering, selling and buying are disabled.
     */
    @Override void draw(Canvas c){
        state=State.read();
        PcUi.Control l=controls.get("LeftBtn"),r=controls.get("RightBtn"); l.enabled=!state.pending&&state.page>1; r.enabled=!state.pending&&state.page<state.pages;
        controls.get("FilterBtn").enabled=!state.pending; controls.get("DangBanBtn").enabled=!state.pending;
        for(int i=0;i<15;i++) controls.get("Buy"+i).visible=false;
        drawBase(c); ui.button(c,controls.get("FilterBtn"),activity.getString(R.string.shop_online_filter));
        for(Item item:state.items.values()){
            float x=startX+(item.view%3)*(cardW+diffX), y=startY+(item.view/3)*(cardH+diffY);
            // Translating to the card origin lets the card-relative control coordinates be drawn
            // directly. restore() comes before the buy button because the copies already hold
            // absolute positions.
            c.save(); c.translate(x,y); ui.image(c,card,0,0); ui.image(c,itemBg,itemBg.x,itemBg.y);
            icon(c,metaIcon(item),new RectF(itemBox.x,itemBox.y,itemBox.x+Math.max(36,itemBox.w),itemBox.y+Math.max(36,itemBox.h)));
            ui.text(c,name,metaName(item));
            // Genre 0 shows the series name, with the index clamped to 0..4, plus the level. Any
            // other genre shows the stack count, at least 1.
            String info=item.genre==0?activity.getString(R.string.shop_online_equipment_summary,seriesNames[Math.max(0,Math.min(4,item.series))],item.level):activity.getString(R.string.shop_online_stack_summary,Math.max(1,item.stack));
            ui.text(c,itemInfo,info); c.restore();
            PcUi.Control buy=controls.get("Buy"+item.view); buy.visible=true; buy.enabled=!state.pending;
            // Prices in xu (negative) are drawn in red, all others in yellow.
            ui.button(c,buy,price(item),item.price<0?0xFFFF7373:0xFFFFEF53);
        }
        if(state.pending) label(c,activity.getString(R.string.shop_online_waiting),350,62,210,18,11,0xFFFFFF00);
    }

    private boolean request(int page){ int[] entry=CATEGORY[Math.min(category,CATEGORY.length-1)]; int subtype=entry[1]; return PreviewActivity.shopOnlineFilter(page,entry[0],entry[0]==4||entry[0]==6?itemCode:subtype,entry[2],series,level,magicType,magicValue); }
    /**
     * CloseBtn works at any time. Every other action first needs ready(). For "BuyN" buttons the
     * slot number is taken from the text after "Buy".
     */
    @Override void activate(String id){
        if(id.equals("CloseBtn")) dismiss();
        else if(!ready()) return;
        else if(id.equals("LeftBtn") && state.page>1) sent(request(state.page-1));
        else if(id.equals("RightBtn") && state.page<state.pages) sent(request(state.page+1));
        else if(id.equals("FilterBtn")) sent(request(1));
        else if(id.equals("DangBanBtn")) sent(PreviewActivity.shopOnlineSell());
        else if(id.startsWith("Buy")) buy(num(id.substring(3)));
        else if(id.equals("DanhMucPopup")) chooseCategory();
        else if(id.equals("SeriesPopup")) chooseSeries();
        else if(id.equals("LevelPopup")) chooseLevel();
        else if(id.equals("FltMA1Popup")) chooseMagic();
    }
    /**
     * Taps on edit fields open their pickers or a number prompt. Otherwise, the first card under
     * the point opens its details in a dialog with a buy button.
     */
    @Override void touch(float x,float y,boolean longPress){
        if(hit("DanhMucEdit",x,y))chooseCategory(); else if(hit("SeriesEdit",x,y))chooseSeries(); else if(hit("LevelEdit",x,y))chooseLevel(); else if(hit("FltMA1Edit",x,y))chooseMagic(); else if(hit("FltVA1Edit",x,y))numberInput(false); else if(hit("TxtFilter",x,y))numberInput(true);
        else for(Item item:state.items.values()){ float ix=startX+(item.view%3)*(cardW+diffX), iy=startY+(item.view/3)*(cardH+diffY); if(new RectF(ix,iy,ix+cardW,iy+cardH).contains(x,y)){ KeyboardDialogs.builder(activity).setTitle(metaName(item)).setMessage(details(item)).setNegativeButton(R.string.action_close,null).setPositiveButton(R.string.action_buy,(d,w)->buy(item.view)).show(); break; } }
    }
    /**
     * The description is field 7 of the catalog metadata, or empty if that field is absent. Each
     * detail line keeps its own colour. A gold seller-and-price line follows, set off by a blank
     * line when details exist.
     */
    private CharSequence details(Item item){
        String[] meta=catalog.metadata.get(catalog.key(item.nature,item.genre,item.detail,item.particular,item.level));
        String description=meta!=null&&meta.length>7?meta[7]:"";
        List<PcItemDetails.Line> lines=itemDetails.lines(PreviewActivity.shopOnlineItemDescription(item.view),item.genre,item.nature,Math.max(1,item.stack),-1,false,description);
        android.text.SpannableStringBuilder text=new android.text.SpannableStringBuilder();
        for(PcItemDetails.Line line:lines){
            if(text.length()>0)text.append('\n');
            int start=text.length();
            text.append(PcItemDetails.clean(line.text));
            text.setSpan(new android.text.style.ForegroundColorSpan(line.color),start,text.length(),android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if(text.length()>0)text.append("\n\n");
        int start=text.length();
        text.append(activity.getString(R.string.shop_online_seller_price,item.seller,price(item)));
        text.setSpan(new android.text.style.ForegroundColorSpan(0xFFFFDB4A),start,text.length(),android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
    /**
     * The hit test uses a half-open rectangle. A control that is not found never counts as hit.
     */
    private boolean hit(String id,float x,float y){ PcUi.Control c=controls.get(id); return c!=null&&x>=c.x&&y>=c.y&&x<c.x+c.w&&y<c.y+c.h; }
    private void chooseCategory(){ KeyboardDialogs.builder(activity).setTitle(R.string.shop_online_category).setSingleChoiceItems(categories,category,(d,w)->{category=w;d.dismiss();invalidate();}).show(); }
    private void chooseSeries(){ KeyboardDialogs.builder(activity).setTitle(R.string.shop_online_series_label).setSingleChoiceItems(seriesNames,series,(d,w)->{series=w;d.dismiss();invalidate();}).show(); }
    /**
     * Levels run from 0 ("all") to 10, so the picker index is the level itself.
     */
    private void chooseLevel(){ String[] levels=new String[11]; levels[0]=activity.getString(R.string.shop_online_all); for(int i=1;i<levels.length;i++)levels[i]=Integer.toString(i); KeyboardDialogs.builder(activity).setTitle(R.string.shop_online_level).setSingleChoiceItems(levels,level,(d,w)->{level=w;d.dismiss();invalidate();}).show(); }
    /**
     * The chosen index is mapped back to its magic id through the parallel list.
     */
    private void chooseMagic(){ String[] labels=magicNames.toArray(new String[0]); int checked=Math.max(0,magicIds.indexOf(magicType)); KeyboardDialogs.builder(activity).setTitle(R.string.shop_online_magic).setSingleChoiceItems(labels,checked,(d,w)->{magicType=magicIds.get(w);d.dismiss();invalidate();}).show(); }
    /**
     * On confirm, a negative entry is stored as 0.
     */
    private void numberInput(boolean code){ EditText field=new EditText(activity); field.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); field.setText(Integer.toString(code?itemCode:magicValue)); field.selectAll(); KeyboardDialogs.builder(activity).setTitle(code?R.string.shop_online_item_code:R.string.shop_online_min_value).setView(field).setNegativeButton(R.string.action_cancel,null).setPositiveButton(R.string.action_confirm_explicit,(d,w)->{ int value=Math.max(0,num(field.getText().toString())); if(code)itemCode=value; else magicValue=value; invalidate(); }).show(); }
    /**
     * An empty slot or a pending request does nothing. A listing the player sold themselves opens
     * a reclaim confirmation with no price shown. The confirm callback sends the buy, reports the
     * result through sent(), and replaces any confirmation still open.
     */
    private void buy(int view){ Item item=state.items.get(view); if(item==null||state.pending)return; boolean mine=activity.isOwnMarketSeller(item.seller); try { PcTradeConfirmWnd dialog=PcTradeConfirmWnd.fixed(activity,mine?PcTradeConfirmWnd.Action.RECLAIM:PcTradeConfirmWnd.Action.BUY_PLAYER,metaName(item),mine?"":price(item),"",ok->{boolean sent=PreviewActivity.shopOnlineBuy(view); sent(sent); return sent;}); if(tradeConfirm!=null)tradeConfirm.dismiss(); tradeConfirm=dialog; dialog.show(); } catch(IOException e){ toast(activity.getString(R.string.trade_confirm_ui_error)); } }

    /**
     * The first snapshot line holds tab fields for online, revision, page, pages and pending; page
     * and pages are at least 1. Each following line that starts with "I" and has at least 26
     * fields holds slot, random, itemIndex, price, nature, genre, detail, particular, series,
     * level, luck, stack, seller and then 12 magic values. Slots outside 0..14 are dropped. A
     * later line with the same slot replaces an earlier one, and the TreeMap keeps slot order. An
     * empty snapshot or a short header gives an offline default, which makes the poll dismiss the
     * window.
     */
    static final class State{ boolean online,pending; int revision,page=1,pages=1; final Map<Integer,Item> items=new TreeMap<>(); static State read(){ State s=new State(); String raw=PreviewActivity.shopOnlineSnapshot(); if(raw==null||raw.isEmpty())return s; String[] lines=raw.split("\n"),meta=lines[0].split("\t",-1); if(meta.length<5)return s; s.online=n(meta[0])!=0; s.revision=n(meta[1]); s.page=Math.max(1,n(meta[2])); s.pages=Math.max(1,n(meta[3])); s.pending=n(meta[4])!=0; for(int i=1;i<lines.length;i++){ String[] p=lines[i].split("\t",-1); if(p.length<26||!p[0].equals("I"))continue; Item item=new Item(); item.view=n(p[1]); item.random=n(p[2]); item.itemIndex=n(p[3]); item.price=n(p[4]); item.nature=n(p[5]); item.genre=n(p[6]); item.detail=n(p[7]); item.particular=n(p[8]); item.series=n(p[9]); item.level=n(p[10]); item.luck=n(p[11]); item.stack=n(p[12]); item.seller=p[13]; for(int k=0;k<12;k++)item.magic[k]=n(p[14+k]); if(item.view>=0&&item.view<15)s.items.put(item.view,item);} return s; } static int n(String v){return num(v);} }
    /**
     * view is the grid slot 0..14. A negative price means xu.
     */
    static final class Item{ int view,random,itemIndex,price,nature,genre,detail,particular,series,level,luck,stack; String seller=""; final int[] magic=new int[12]; }
}
