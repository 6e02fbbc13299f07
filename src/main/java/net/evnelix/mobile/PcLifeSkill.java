/*
 * Runs a crafting window over recipes read from life-skill.tsv: the user picks a category tab, a
 * group, a recipe level, one of five series and a quantity, and the window sends craft requests
 * through PreviewActivity.serviceAction. Each update(PcServices.State) replaces the shared state
 * that drives learned levels, energy, owned materials and the craftable maximum, and it also
 * advances a phase cycle. Phase 0 is idle, phase 1 waits one second before sending, and phase 2
 * waits for lifeReply to change or for ten seconds to pass. draw, touch and activate all read the
 * same category, groupIndex and level. A tooltip opened by touch is scrolled or closed by
 * overlayTouch.
 */
package net.evnelix.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnelix.mobile.preview.R;

/**
 * Window whose fields hold the current selection, the craft cycle and the open tooltip; it is
 * rebuilt from state on every update and draw.
 */
final class PcLifeSkill extends PcServiceWindow {
    /**
     * Labels for the series selector, indexed by series, which only the single-choice dialog sets,
     * so it stays within 0 to 4.
     */
    private static final String[] SERIES = {"Kim", "Mộc", "Thủy", "Hỏa", "Thổ"};
    private final PcLifeRecipes data;
    private final InventoryUi catalog;
    private final PcItemDetails itemDetails;
    /**
     * Replaced whole on each update; this default only serves until the first update arrives.
     */
    private PcServices.State state = new PcServices.State();
    /**
     * phase is 0 idle, 1 counting down and 2 awaiting a reply. reply is the lifeReply seen before
     * sending, remaining is the units still to craft, and world is captured on show.
     */
    private int category, groupIndex, level = 1, series, quantity = 1, phase, reply, remaining, world;
    /**
     * elapsedRealtime timestamp at which the current phase began, used for the one-second send
     * delay and the ten-second reply timeout.
     */
    private long started;
    /**
     * True while the locked-material warning is open, so busy() blocks other input until that
     * dialog is dismissed.
     */
    private boolean confirmation;
    private float listScroll;
    private List<PcItemDetails.Line> tooltipLines = Collections.emptyList();
    private String tooltipTitle; private Bitmap tooltipIcon; private boolean tooltipEquipment;
    private int tooltipTitleColor; private final RectF tooltipRect = new RectF();
    private float tooltipScroll, tooltipLastY, tooltipMaxScroll; private boolean tooltipTouch;
    PcLifeSkill(PreviewActivity activity) throws IOException {
        super(activity, "UiLifeSkill"); activity.ensureCharacterStats(); catalog = new InventoryUi(activity);
        // Recipes, item descriptions and skills come from bundled assets; any open or parse
        // IOException propagates out of the constructor.
        try (Reader reader = new InputStreamReader(activity.getAssets().open("life-skill.tsv"),StandardCharsets.UTF_8)) { data = new PcLifeRecipes(reader); }
        try (Reader descriptions = new InputStreamReader(activity.getAssets().open("item-magic-desc.ini"),StandardCharsets.UTF_8);
             Reader skills = new InputStreamReader(activity.getAssets().open("skills.tsv"),StandardCharsets.UTF_8)) {
            itemDetails = new PcItemDetails(descriptions, skills);
        }
        // The grouped ids are registered by kind so the base window can draw and hit-test them as
        // text, buttons or images.
        bind(PcUi.Kind.TEXT,"Title","Title_Series","Title_NhomTrangBi","Title_ExpProgess","Title_ExpNhanDuoc","Title_TinhLuc","Title_HoatLuc","Title_RecipeCost","Edit_SoLuong");
        bind(PcUi.Kind.BUTTON,"CloseBtn","Select_Series","Select_NhomTrangBi","Button_GiamSoLuong","Button_TangSoLuong","Button_CheTao");
        bind(PcUi.Kind.IMAGE,"Item_Lock");
        PcUi.Control categories = controls.get("DanhMucSetting"), source = controls.get("Button_DanhMuc");
        // columns is forced to at least 1 because i/columns and i%columns divide by it. With four
        // columns and a gap of 4, tab 5 lands in column 1, row 1.
        int columns = Math.max(1,categories.number("COL_NUM",4)), gap = categories.number("PADDING",4);
        for (int i = 0; i < 8; i++) {
            float x = source.x + (i%columns)*(source.w+gap), y = source.y + (i/columns)*(source.h+gap);
            // Eight category tabs are cloned from one template button, offset by the template's
            // size plus the gap.
            copy("Button_DanhMuc","Category"+i,x,y).kind = PcUi.Kind.BUTTON;
            copy("Title_DanhMuc","CategoryText"+i,x+categories.number("LEFT_TEXT",5),y+categories.number("TOP_TEXT",5)).kind = PcUi.Kind.TEXT;
        }
        // Three copies of each product label sit 68 px apart, the same row pitch that draw uses
        // for icons and touch uses for hit-testing.
        for (int row = 0; row < 3; row++) for (String id : new String[]{"Title_Item_Name","Title_Item_Rate","Title_Item_Tier"}) {
            PcUi.Control label = controls.get(id); copy(id,id+row,label.x,label.y+row*68).kind = PcUi.Kind.TEXT;
        }
        // Five material counters sit 41 px apart, matching the 41 px slot width and the 205 px hit
        // area in touch.
        for (int i = 0; i < 5; i++) { PcUi.Control stack = controls.get("Stack_NguyenLeu"); copy("Stack_NguyenLeu","MaterialCount"+i,stack.x+i*41f,stack.y).kind = PcUi.Kind.TEXT; }
    }
    private PcLifeRecipes.Group group() { return data.group(category,groupIndex); }
    private PcLifeRecipes.Recipe recipe() { return data.recipe(group(),level); }
    /**
     * The learned level is derived from the group's task value and is 0 when the task is absent.
     */
    private int learned() { return PcLifeRecipes.level(state.tasks.getOrDefault(group().task,0)); }
    /**
     * Energy is task 131 for category 0 and task 132 otherwise, the same values shown by
     * Title_TinhLuc and Title_HoatLuc.
     */
    private int energy() { return state.tasks.getOrDefault(category == 0 ? 131 : 132, 0); }
    /**
     * Craftable count for the current recipe given learned level, energy and owned materials. It
     * caps quantity and enables the craft and increase buttons.
     */
    private int maximum() { return PcLifeRecipes.maximum(recipe(),learned(),energy(),state.materials); }
    /**
     * Any active phase, a pending server craft or the open confirmation dialog freezes the
     * controls.
     */
    private boolean busy() { return phase != 0 || state.lifePending || confirmation; }
    private void clearTooltip() { tooltipTitle=null; tooltipLines=Collections.emptyList(); tooltipRect.setEmpty(); tooltipMaxScroll=0f; tooltipScroll=0f; tooltipTouch=false; }
    /**
     * Chooses the highest level that both has a recipe and is at most learned+1. With learned 3
     * and recipes on every level, level becomes 4; if none qualify, it stays 1. Quantity and
     * scroll reset too.
     */
    private void selectGroup() { clearTooltip(); level = 1; for (int i = 1; i <= 9; i++) if (i <= learned()+1 && data.recipe(group(),i) != null) level = i; quantity = 1; listScroll = 0; clamp(); }
    /**
     * Quantity is raised to 1 before being capped by maximum, then floored at 0. With maximum 5, 0
     * becomes 1 and 12 becomes 5; with maximum 0, the result is 0.
     */
    private void clamp() { quantity = Math.max(0, Math.min(Math.max(1,quantity), maximum())); }
    /**
     * Captures the world on opening so update can close the window when the world changes.
     */
    @Override void show() { super.show(); world = state.world; selectGroup(); }
    /**
     * Resetting phase and remaining here stops any running craft cycle, so a later reply is
     * ignored.
     */
    @Override void dismiss() { clearTooltip(); phase = 0; remaining = 0; confirmation = false; super.dismiss(); }
    void update(PcServices.State next) {
        state = next; if (!opened()) return;
        // The window closes when offline, after a world change, or when the service kind is 1 or
        // 2.
        if (!next.online || next.world != world || next.kind == 1 || next.kind == 2) { dismiss(); return; }
        // A reply is recognised only by lifeReply differing from the value captured just before
        // sending.
        if (phase == 2 && next.lifeReply != reply) {
            reply = next.lifeReply; if (next.lifeResult == 1) {
                // Category 0 finishes after one success. For other categories, remaining drops by
                // one; for example 3 becomes 2, and if maximum is now 1, quantity and remaining
                // become 1 and phase 1 restarts.
                remaining = category == 0 ? 0 : remaining - 1;
                if (remaining > 0 && maximum() > 0) { quantity = remaining = Math.min(remaining,maximum()); phase = 1; started = SystemClock.elapsedRealtime(); }
                else { phase = 0; remaining = 0; toast(activity.getString(R.string.ui_che_tao_thanh_cong)); }
            } else { phase = 0; remaining = 0; toast(activity.getString(R.string.ui_server_chua_chap_nhan_che_tao_kiem_tra_nguyen_lieu_va_diem_nghe)); }
        }
        // After ten seconds in phase 2 the cycle is abandoned, so a late reply no longer changes
        // anything.
        if (phase == 2 && SystemClock.elapsedRealtime()-started >= 10000) { phase = 0; remaining = 0; toast(activity.getString(R.string.ui_chua_nhan_ket_qua_che_tao_dang_cho_server_khong_gui_lai)); }
        // After the one-second delay, craftability is checked again. Category 0 aborts when
        // remaining exceeds maximum instead of shrinking it.
        if (phase == 1 && SystemClock.elapsedRealtime()-started >= 1000) {
            // reply is captured before sending, so the next change in lifeReply counts as this
            // request's answer. The command carries the recipe, series and remaining count.
            if (maximum() < 1 || category == 0 && remaining > maximum()) { phase = 0; remaining = 0; }
            else { reply = next.lifeReply; if (PreviewActivity.serviceAction(7,world,group().parti,PcLifeRecipes.command(recipe(),series,remaining))) { phase = 2; started = SystemClock.elapsedRealtime(); } else { phase = 0; remaining = 0; toast(activity.getString(R.string.ui_du_lieu_da_thay_doi_hoac_chua_the_che_tao)); } }
        }
        // Quantity is clamped only while idle, so the count shown during a cycle is not changed by
        // state updates.
        if (phase == 0) clamp(); invalidate();
    }
    /**
     * Maps an item genre to a metadata section, and any genre not listed falls to townportal. The
     * key is section:detail, and a missing entry yields null.
     */
    private String[] metadata(int genre, int detail) { String section = genre == 4 ? "questkey" : genre == 6 ? "magicscript" : genre == 1 ? "potion" : genre == 2 ? "eventitem" : "townportal"; return catalog.metadata.get(section+":"+detail); }
    /**
     * Recipes with a positive row use the goldequip entry at row-2; the rest look up by genre and
     * detail.
     */
    private String[] product() { PcLifeRecipes.Recipe recipe = recipe(); return recipe == null ? null : recipe.row > 0 ? catalog.metadata.get("goldequip:"+(recipe.row-2)) : metadata(recipe.genre,recipe.detail); }
    /**
     * Field 2 holds the display name; a placeholder text is shown when the metadata is missing.
     */
    private String name(String[] item) { return item == null ? "Chưa có dữ liệu vật phẩm" : item[2]; }
    /**
     * Field 4 holds the icon id as a decimal number. Rows with five or fewer fields draw nothing.
     */
    private void item(Canvas canvas,String[] item,PcUi.Control source,float offsetX,float offsetY) { if (item != null && item.length > 4) icon(canvas,(int)Long.parseLong(item[4]),new RectF(source.x+offsetX,source.y+offsetY,source.x+offsetX+source.w,source.y+offsetY+source.h)); }
    /**
     * owned[0] is the held count; a missing entry counts as 0.
     */
    private int count(int[] item) { int[] owned = state.materials.get(PcLifeRecipes.key(item[0],item[1])); return owned == null ? 0 : owned[0]; }
    /**
     * Needs are summed across slots that repeat the same material, so slots needing 2 and 3
     * require 5. The result is true if any material is missing, short or has a nonzero owned[1].
     */
    private boolean locked() { PcLifeRecipes.Recipe recipe = recipe(); if (recipe == null) return false; for (int[] item : recipe.materials) if (item[2] > 0) { int[] owned = state.materials.get(PcLifeRecipes.key(item[0],item[1])); int needed = 0; for (int[] candidate : recipe.materials) if (candidate[0] == item[0] && candidate[1] == item[1]) needed += candidate[2]; if (owned == null || owned[0] < needed || owned[1] != 0) return true; } return false; }
    /**
     * Supplies the text for bound text controls by id; returning null leaves other ids to the base
     * window.
     */
    @Override String value(String id) {
        PcLifeRecipes.Recipe recipe = recipe();
        if (id.equals("Title_Series")) return "Ngũ Hành: "+SERIES[series];
        if (id.equals("Title_NhomTrangBi")) return group().name;
        if (id.equals("Title_TinhLuc")) return "Tinh Lực: "+state.tasks.getOrDefault(131,0);
        if (id.equals("Title_HoatLuc")) return "Hoạt Lực: "+state.tasks.getOrDefault(132,0);
        if (id.equals("Title_ExpProgess")) return "[ "+group().name+" ] cấp: "+Math.max(0,learned());
        // Experience is shown only for levels at or above learned+1. With learned 3, level 4 shows
        // recipe.exp and level 2 shows 0.
        if (id.equals("Title_ExpNhanDuoc")) return "Exp: "+(recipe == null || level < learned()+1 ? 0 : recipe.exp);
        if (id.equals("Title_RecipeCost")) return (category == 0 ? "Tinh cần: " : "Hoạt cần: ")+(recipe == null ? 0 : recipe.cost);
        if (id.equals("Edit_SoLuong")) return ""+quantity;
        // The numeric suffix after CategoryText selects the short name for that tab.
        if (id.startsWith("CategoryText")) return data.shortNames[num(id.substring(12))];
        // Without a recipe a zero triple is used, so every counter shows an empty string.
        if (id.startsWith("MaterialCount")) { int[] material = recipe == null ? new int[3] : recipe.materials[num(id.substring(13))]; return material[2] > 0 ? count(material)+"/"+material[2] : ""; }
        // The row is the id's last digit. Rows 1 and 2 stay blank unless row > 0, and the rate is
        // 100% for recipes without tier rows.
        if (id.startsWith("Title_Item_")) { int row = num(id.substring(id.length()-1)); if (recipe == null || row > 0 && recipe.row <= 0) return ""; if (id.startsWith("Title_Item_Name")) return name(product()); if (id.startsWith("Title_Item_Rate")) return "Tỷ lệ: "+(recipe.row > 0 ? data.tiers[level][row][0] : 100)+"%"; if (id.startsWith("Title_Item_Tier")) return recipe.row > 0 ? "Tier: "+data.tiers[level][row][1]+"-"+data.tiers[level][row][2] : ""; }
        return null;
    }
    /**
     * Draws with a copy whose color property is overridden, leaving the shared source control's
     * properties untouched.
     */
    private void tinted(Canvas canvas,PcUi.Control source,String value,String color) { Map<String,String> properties = new HashMap<>(source.properties); properties.put("color",color); PcUi.Control copy = new PcUi.Control(source.name,properties); copy.x = source.x; copy.y = source.y; copy.w = source.w; copy.h = source.h; ui.text(canvas,copy,value); }
    /**
     * Fills the tooltip fields that draw reads; a null metadata row leaves the current tooltip
     * unchanged.
     */
    private void itemInfo(String[] fields,String description,int genre,int rarity,int stack,boolean lock,String additional) {
        if (fields == null) return;
        // Field 7, when present, is the item's extra info. The additional text is appended on a
        // new line, or used alone when field 7 is empty.
        String info = fields.length > 7 ? fields[7] : "";
        if (additional != null && !additional.isEmpty()) info = info.isEmpty() ? additional : info+"\n"+additional;
        tooltipIcon = fields.length > 4 ? sprites.bitmap((int)Long.parseLong(fields[4])) : null;
        tooltipEquipment = genre == 0; tooltipTitle = name(fields);
        // Rarity 1 and 2 get distinct title colors; every other rarity uses light grey.
        tooltipTitleColor = rarity == 1 ? 0xff8a9dff : rarity == 2 ? 0xffffdb4a : 0xffeeeeee;
        // A null description becomes empty and the stack is at least 1 before the detail lines are
        // built.
        tooltipLines = itemDetails.previewLines(description == null ? "" : description, genre, rarity, Math.max(1,stack), lock, info);
        tooltipScroll=0f; invalidate();
    }
    /**
     * Gold equipment products use rarity 2, stack 1 and the tier row's rate and range. Other
     * products pass their genre, rarity 0 and the recipe's stack.
     */
    private void productInfo(int row) { PcLifeRecipes.Recipe recipe = recipe(); if (recipe == null) return; String[] fields = product(); if (recipe.row > 0) itemInfo(fields,PreviewActivity.lifeSkillItemDescription(2,0,recipe.row-2,level,series,data.tiers[level][row][2],locked()),0,2,1,locked(),"Tỷ lệ: "+data.tiers[level][row][0]+"%\nTier: "+data.tiers[level][row][1]+"-"+data.tiers[level][row][2]); else itemInfo(fields,PreviewActivity.lifeSkillItemDescription(0,recipe.genre,recipe.detail,level,series,0,locked()),recipe.genre,0,Math.max(1,recipe.stack),locked(),""); }
    /**
     * Ignores empty or out-of-range slots. The need is summed over duplicate slots, while the lock
     * flag comes from owned[1] alone.
     */
    private void materialInfo(int slot) { PcLifeRecipes.Recipe recipe = recipe(); if (recipe == null || slot < 0 || slot >= 5 || recipe.materials[slot][2] <= 0) return; int[] material = recipe.materials[slot]; String[] fields = metadata(material[0],material[1]); int needed = 0; for (int[] item : recipe.materials) if (item[0] == material[0] && item[1] == material[1]) needed += item[2]; int[] owned = state.materials.get(PcLifeRecipes.key(material[0],material[1])); boolean locked = owned != null && owned[1] != 0; itemInfo(fields,PreviewActivity.lifeSkillItemDescription(0,material[0],material[1],0,5,0,locked),material[0],0,Math.max(1,count(material)),locked,"Đang có: "+count(material)+" / Cần: "+needed); }
    /**
     * The fill is clipped to amount clamped between 0 and 1 of the bar width. The label is drawn
     * translated to the bar's origin.
     */
    private void progress(Canvas canvas,String id,float amount,String text) { PcUi.Control source = controls.get(id), image = controls.get(id+"_Image"); if (source == null) return; canvas.save(); canvas.clipRect(source.x,source.y,source.x+source.w*Math.max(0f,Math.min(1f,amount)),source.y+source.h); ui.image(canvas,image,source.x,source.y); canvas.restore(); if (!text.isEmpty()) { PcUi.Control label = controls.get(id+"_Text"); canvas.save(); canvas.translate(source.x,source.y); ui.text(canvas,label,text); canvas.restore(); } }
    /**
     * Button states are recomputed on every frame from busy(), maximum(), quantity and locked()
     * before anything is drawn.
     */
    @Override void draw(Canvas canvas) {
        boolean enabled = !busy();
        for (String id : new String[]{"Select_Series","Select_NhomTrangBi"}) controls.get(id).enabled = enabled;
        controls.get("Button_CheTao").enabled = enabled && maximum() > 0; controls.get("Button_GiamSoLuong").enabled = enabled && quantity > 1; controls.get("Button_TangSoLuong").enabled = enabled && quantity < maximum(); controls.get("Item_Lock").visible = locked();
        // Tabs are switched to WINDOW for drawBase and back to BUTTON afterwards, then drawn with
        // icon 0 when selected and icon 1 otherwise.
        for (int i = 0; i < 8; i++) { PcUi.Control tab = controls.get("Category"+i); tab.enabled = enabled; tab.kind = PcUi.Kind.WINDOW; }
        drawBase(canvas);
        for (int i = 0; i < 8; i++) { PcUi.Control tab = controls.get("Category"+i); tab.kind = PcUi.Kind.BUTTON; icon(canvas,data.icons[i][i == category ? 0 : 1],new RectF(tab.x,tab.y,tab.x+tab.w,tab.y+tab.h)); }
        // Only levels that have a recipe take a 22 px row, so the scroll range depends on the
        // group.
        PcUi.Control list = controls.get("ContentList"); int rows = 0; for (int i = 1; i <= 9; i++) if (data.recipe(group(),i) != null) rows++;
        // Scroll is clamped to content height minus list height. For example, 7 rows is 154 px,
        // and in a 100 px list the maximum scroll is 54.
        listScroll = Math.max(0f,Math.min(listScroll,Math.max(0f,rows*22f-list.h))); canvas.save(); canvas.clipRect(list.x,list.y,list.x+list.w,list.y+list.h);
        // Levels above learned+1 are greyed, the selected level is highlighted, and the rest use
        // the normal color.
        for (int i = 1, drawn = 0; i <= 9; i++) { PcLifeRecipes.Recipe recipe = data.recipe(group(),i); if (recipe == null) continue; float y = list.y+drawn++*22f-listScroll; if (i == level) { paint.setColor(0x997e715a); canvas.drawRect(list.x,y,list.x+list.w,y+22f,paint); } label(canvas,"Cấp "+i+"   "+name(recipe.row > 0 ? catalog.metadata.get("goldequip:"+(recipe.row-2)) : metadata(recipe.genre,recipe.detail)),list.x+2,y+2,list.w-4,22f,12,i > learned()+1 ? 0xff737272 : i == level ? 0xfffffd7a : 0xffbedcbe); }
        // Tiered recipes draw three product icons 68 px apart. A material's counter turns red when
        // the owned count is below its summed need.
        canvas.restore(); PcLifeRecipes.Recipe recipe = recipe(); if (recipe != null) { int products = recipe.row > 0 ? 3 : 1; for (int i = 0; i < products; i++) item(canvas,product(),controls.get("Object_Item"),0,i*68); for (int i = 0; i < 5; i++) if (recipe.materials[i][2] > 0) { item(canvas,metadata(recipe.materials[i][0],recipe.materials[i][1]),controls.get("Object_NguyenLeu"),i*41,0); int needed = 0; for (int[] item : recipe.materials) if (item[0] == recipe.materials[i][0] && item[1] == recipe.materials[i][1]) needed += item[2]; if (count(recipe.materials[i]) < needed) tinted(canvas,controls.get("MaterialCount"+i),value("MaterialCount"+i),"255,0,0"); }
            if (energy() < recipe.cost) tinted(canvas,controls.get("Title_RecipeCost"),value("Title_RecipeCost"),"255,0,0");
            if (recipe.row > 0) { PcUi.Control seriesIcon = controls.get("Title_Item_Series"); icon(canvas,data.seriesIcons[series],new RectF(seriesIcon.x,seriesIcon.y,seriesIcon.x+seriesIcon.w,seriesIcon.y+seriesIcon.h)); } }
        // Progress is the task value modulo 10,000,000, shown against the threshold for learned+1
        // clamped to 1 through 9.
        int experience = state.tasks.getOrDefault(group().task,0)%10000000, next = data.experience[Math.min(9,Math.max(1,learned()+1))];
        // At learned level 9 or above, the bar is full and shows the maximum label; a threshold of
        // zero or less gives an empty bar.
        progress(canvas,"Bar_ExpProgess",learned() >= 9 ? 1f : next <= 0 ? 0f : experience/(float)next,learned() >= 9 ? "Tối đa" : experience+" / "+next);
        // In phase 1 the bar fills over one second; in phase 2 it is full and the waiting label is
        // shown.
        progress(canvas,"Bar_CheTao",phase == 1 ? (SystemClock.elapsedRealtime()-started)/1000f : phase == 2 ? 1f : 0f,phase == 2 || state.lifePending ? "Đang chờ server…" : "");
        // The tooltip is centred at 288 px wide. Its rectangle and scroll limits are stored for
        // overlayTouch.
        if (tooltipTitle != null) { PcItemTooltip.Result result = PcItemTooltip.draw(canvas,paint,tooltipTitle,tooltipTitleColor,tooltipLines,(width-288f)/2f,12f,288f,height-24f,tooltipScroll,tooltipIcon,tooltipEquipment,sprites); tooltipRect.set(result.rect); tooltipScroll = result.scroll; tooltipMaxScroll = result.maxScroll; }
    }
    /**
     * Dragging moves the list opposite to dy; draw clamps the result.
     */
    @Override void scroll(float dx,float dy) { if (!busy()) listScroll -= dy; }
    @Override void touch(float x,float y,boolean released) {
        if (busy()) return;
        PcUi.Control list = controls.get("ContentList");
        // The row counts only existing recipes. With recipes on levels 1, 3, 5 and 6, row 2
        // selects level 5.
        if (x >= list.x && x < list.x+list.w && y >= list.y && y < list.y+list.h) { int row = (int)((y-list.y+listScroll)/22); for (int i = 1; i <= 9; i++) if (data.recipe(group(),i) != null && row-- == 0) { level = i; quantity = 1; clamp(); return; } }
        if (controls.get("Edit_SoLuong").contains(x,y)) {
            // The entry is parsed with num and then clamped, so out-of-range input ends up between
            // 0 and maximum.
            EditText input = new EditText(activity); input.setInputType(InputType.TYPE_CLASS_NUMBER); input.setText(""+quantity);
            KeyboardDialogs.builder(activity).setTitle(activity.getString(R.string.life_quantity_title,maximum())).setView(input)
                    .setNegativeButton(R.string.action_cancel,null).setPositiveButton(R.string.action_select,(dialog,which) -> { quantity = num(input.getText().toString()); clamp(); invalidate(); }).show();
            return;
        }
        PcUi.Control item = controls.get("Object_Item");
        PcLifeRecipes.Recipe recipe = recipe();
        if (recipe != null && x >= item.x && x < item.x+item.w && y >= item.y) {
            // Rows are 68 px apart, and a tap in the gap below an icon's height hits nothing.
            int row = (int)((y-item.y)/68);
            if (row >= 0 && row < (recipe.row > 0 ? 3 : 1) && y-item.y-row*68 < item.h) { productInfo(row); return; }
        }
        PcUi.Control materials = controls.get("Object_NguyenLeu");
        // The slot is x/41 inside a 205 px strip, which keeps it between 0 and 4.
        if (recipe != null && x >= materials.x && x < materials.x+205 && y >= materials.y && y < materials.y+materials.h) { int slot = (int)((x-materials.x)/41); if (recipe.materials[slot][2] > 0) materialInfo(slot); }
    }
    /**
     * Consumes every event while a tooltip is open. A press outside closes it, and a drag scrolls
     * it by the finger's movement within 0 and tooltipMaxScroll.
     */
    @Override boolean overlayTouch(MotionEvent event, float x, float y) { if (tooltipTitle == null) return false; int action = event.getActionMasked(); if (action == MotionEvent.ACTION_DOWN) { if (!tooltipRect.contains(x,y)) { clearTooltip(); invalidate(); return true; } tooltipTouch = true; tooltipLastY = y; return true; } if (action == MotionEvent.ACTION_MOVE && tooltipTouch) { tooltipScroll = Math.max(0f,Math.min(tooltipMaxScroll,tooltipScroll+tooltipLastY-y)); tooltipLastY = y; invalidate(); return true; } if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) tooltipTouch = false; return true; }
    @Override void activate(String id) {
        // Close is handled before the busy check, so it works during a craft cycle.
        if (id.equals("CloseBtn")) { dismiss(); return; }
        if (busy()) return;
        // A new tab resets the group to index 0 before choosing a level.
        if (id.startsWith("Category")) { category = num(id.substring(8)); groupIndex = 0; selectGroup(); return; }
        if (id.equals("Select_Series")) { KeyboardDialogs.builder(activity).setTitle(R.string.ui_ngu_hanh).setSingleChoiceItems(SERIES,series,(dialog,which) -> { series = which; dialog.dismiss(); invalidate(); }).show(); return; }
        if (id.equals("Select_NhomTrangBi")) {
            // The chosen list index becomes groupIndex, the same index passed with category to
            // data.group.
            List<PcLifeRecipes.Group> groups = new ArrayList<>(); for (PcLifeRecipes.Group item : data.groups) if (item.category == category) groups.add(item);
            String[] names = new String[groups.size()]; for (int i = 0; i < names.length; i++) names[i] = groups.get(i).name+" • cấp "+Math.max(0,PcLifeRecipes.level(state.tasks.getOrDefault(groups.get(i).task,0)));
            KeyboardDialogs.builder(activity).setTitle(data.names[category]).setSingleChoiceItems(names,groupIndex,(dialog,which) -> { groupIndex = which; selectGroup(); dialog.dismiss(); invalidate(); }).show(); return;
        }
        if (id.equals("Button_GiamSoLuong")) { quantity--; clamp(); return; }
        if (id.equals("Button_TangSoLuong")) { quantity++; clamp(); return; }
        // A locked recipe first asks for confirmation. Confirming calls start, and dismissing
        // either way clears the busy flag.
        if (id.equals("Button_CheTao") && maximum() > 0) { if (locked()) { confirmation = true; KeyboardDialogs.builder(activity).setMessage(R.string.ui_nguyen_lieu_dang_bi_khoa_san_pham_tao_ra_cung_se_bi_khoa_tiep_tu).setNegativeButton(R.string.action_decline,null).setPositiveButton(R.string.action_confirm,(dialog,which) -> start()).setOnDismissListener(dialog -> { confirmation = false; invalidate(); }).show(); } else start(); }
    }
    /**
     * Nothing starts when quantity is 0 or a server craft is still pending. Otherwise remaining
     * takes the quantity and phase 1's one-second delay begins.
     */
    private void start() { clamp(); if (quantity > 0 && !state.lifePending) { remaining = quantity; phase = 1; started = SystemClock.elapsedRealtime(); invalidate(); } }
}
