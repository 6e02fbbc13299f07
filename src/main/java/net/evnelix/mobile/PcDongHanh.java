/*
 * Drives the companion panel: the constructor lays out a grid of ten skill and ten equipment
 * cells, update refreshes companion skills and the cached companion list from each service state,
 * and draw paints the panel from packed task values and equipment. Choosing a companion is
 * asynchronous: a request sets choosing and a timestamp, and a later change of specialReply
 * delivers the list, which is reused for 30 seconds and shown by selectList. Item picks go out
 * through itemSelection, and nothing happens while it is null.
 */
package net.evnelix.mobile;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.evnelix.mobile.preview.R;

final class PcDongHanh extends PcProgression {
    IntConsumer itemSelection;
    /**
     * slots maps each of the ten equipment cells to the position matched against an equipped
     * item's i[7] or a bag item's derived position; a zero in skillIds marks an empty cell.
     */
    final int[] slots={17,23,24,25,26,19,18,21,22,20}, skillIds=new int[10];
    /**
     * cached is the last companion list packet and cacheAt when it arrived; choosing stays true
     * from a request until a reply, the timeout or dismiss.
     */
    String cached=""; long cacheAt,requested; int lastReply; boolean choosing;
    final InventoryUi catalog;

    PcDongHanh(PreviewActivity activity) throws IOException {
        super(activity,"UiDongHanh"); catalog=new InventoryUi(activity);
        bind(PcUi.Kind.TEXT,"Title","Title_TrangBi","Title_KyNang","Title_GhiChu","Title_Name","Title_Exp","Title_ThanMat","Title_LinhNgo","Title_TYPE","Title_TYPE_PK","Title_ThuocTinh_0","Title_ThuocTinh_1","Title_ThuocTinh_2","Title_ThuocTinh_3");
        bind(PcUi.Kind.BUTTON,"CloseBtn","OpenDualStatus","Button_TrucXuat","Button_TangQua","Select_DongHanh","Button_TrieuHoi");
        bind(PcUi.Kind.IMAGE,"Bar_Exp_BG");
        // Cells run five per row in two rows: x is Start plus column times Padding plus row times
        // PaddingGroup. With (23,309), (50,0) and (0,54), cell 8 (column 3, row 1) lands at
        // (174,363) after the nudge.
        int[] s=pair("Skill_Setting","Start",23,309), p=pair("Skill_Setting","Padding",50,0), g=pair("Skill_Setting","PaddingGroup",0,54), e=pair("Skill_Setting","PaddingItem",0,125);
        // columns 3 and 4 get a small extra horizontal nudge
        for (int i=0;i<10;i++){float x=s[0]+i%5*p[0]+i/5*g[0]+(i%5==3?1:i%5==4?3:0);float y=s[1]+i/5*g[1];
            copy("Skill_Icon","Skill"+i,x,y); copy("ItemBox","Equip"+i,x-e[0],y-e[1]+2); copy("Skill_Level","SkillLevel"+i,x-2,y+36); copy("ItemBoxTier","EquipTier"+i,x-e[0]-2,y-e[1]+37);}
        // Clamp the selector's width so it ends at the panel's right edge.
        controls.get("Select_DongHanh").w=Math.min(controls.get("Select_DongHanh").w,width-controls.get("Select_DongHanh").x);
    }

    void update(PcServices.State s){
        // A logout or world change drops the cached list so it is not offered in another world.
        if(!s.online||s.world!=state.world){cached="";cacheAt=0;}
        super.update(s); Arrays.fill(skillIds,0); int n=0;
        // Only ids in the two companion skill ranges with a nonzero level are kept, the first ten
        // in key-set order.
        for(int id:s.skills.keySet()) if((id>=781&&id<=890||id>=901&&id<=1026)&&skill(id)[0]>0&&n<10) skillIds[n++]=id;
        // A changed specialReply marks a new list; it opens at once only if the user is waiting
        // and the panel is open.
        if(lastReply!=s.specialReply){lastReply=s.specialReply;cached=s.companionSelect;cacheAt=SystemClock.elapsedRealtime();if(choosing&&opened()){choosing=false;if(!cached.isEmpty())selectList(cached);}}
        // After five seconds without a reply the wait ends, so the next tap sends a fresh request.
        if(choosing&&SystemClock.elapsedRealtime()-requested>5000){choosing=false;toast(activity.getString(R.string.ui_chua_nhan_duoc_danh_sach_dong_hanh_hay_chon_lai));}
    }

    /**
     * task(64) packs the npc id above 10000 and the type code below it. task(66) packs the level
     * above 10^7 and the exp below it: 123004567 gives level 12 (shown as 13) and exp 3004567.
     */
    int npc(){return task(64)/10000;} int level(){return Math.max(0,Math.min(99,task(66)/10000000));}
    String value(String id){switch(id){
        case"Title_Name":return npc()>0?npcNames.getOrDefault(npc(),"NPC "+npc())+" [cấp "+(level()+1)+"]":"";
        case"Title_TYPE":return"Loại: "+typeName(task(64)%10000,new String[]{"Ngoại Công","Nội Công","Hỗ Trợ"});
        case"Title_TYPE_PK":return"Nhóm: "+typeName(task(63)%10000,new String[]{"Tấn Công","Đỡ Đòn","Hỗ Trợ"});
        case"Title_ThanMat":return"Thân mật: "+task(65)%10000; case"Title_LinhNgo":return"Lĩnh ngộ: "+task(65)/10000;
        case"Title_ThuocTinh_0":return"SM: "+task(67)/10000; case"Title_ThuocTinh_1":return"TP: "+task(67)%10000;
        case"Title_ThuocTinh_2":return"SK: "+task(68)/10000; case"Title_ThuocTinh_3":return"NC: "+task(68)%10000;}return null;}
    /**
     * Codes 1 to 3 index the names; no companion or any other code gives "?".
     */
    private String typeName(int v,String[]values){return npc()>0&&v>=1&&v<=3?values[v-1]:"?";}
    int[]equipped(int p){for(int[]i:state.equipment.values()) if(i[6]==2&&i[7]==p)return i;return null;}
    String[]metadata(int[]i){return catalog.metadata.get(catalog.key(i[1],i[2],i[3],i[4],i[5]));}

    /**
     * Summon, gift and remove are disabled with no companion or while a special request is
     * pending.
     */
    void draw(Canvas c){boolean usable=npc()>0&&state.specialPending==0; for(String id:new String[]{"Button_TrieuHoi","Button_TangQua","Button_TrucXuat"})controls.get(id).enabled=usable;
        controls.get("OpenDualStatus").checked=activity.getPreferences(0).getBoolean("dongHanhDual",false);drawBase(c);
        if(npc()>0){actor(c,npc(),-1,0,0,0,new RectF(20,40,87,97));int s=task(63)/10000;if(s>=0&&s<5)icon(c,seriesIcons[s],box(controls.get("ImgSeries")));}
        // At level 99 the bar is full and shows MAX; a zero requirement gives an empty bar instead
        // of a division by zero.
        int exp=task(66)%10000000,need=experience[level()];progress(c,"Bar_Exp",npc()==0?0:level()==99?1:need>0?(float)exp/need:0,npc()==0?"":level()==99?"MAX":exp+"/"+need);
        for(int i=0;i<10;i++){PcUi.Control k=controls.get("Skill"+i);int id=skillIds[i];if(id>0){icon(c,skillIcon(id),box(k));ui.text(c,controls.get("SkillLevel"+i),""+(skill(id)[0]+skill(id)[1]));}
            // The tier is the sum of eq[9]'s two 16-bit halves, halved: t=7 shows 3.5, t=24 shows
            // 12.
            PcUi.Control it=controls.get("Equip"+i);int[]eq=equipped(slots[i]);if(eq!=null){String[]m=metadata(eq);if(m!=null)icon(c,(int)Long.parseLong(m[4]),box(it));int t=(eq[9]&65535)+(eq[9]>>>16);ui.text(c,controls.get("EquipTier"+i),t<20?String.format(Locale.ROOT,"%.1f",t/2f):""+t/2);}}}

    void activate(String id){
        if(id.equals("CloseBtn")){dismiss();return;}
        if(id.equals("OpenDualStatus")){activity.getPreferences(0).edit().putBoolean("dongHanhDual",!controls.get(id).checked).apply();return;}
        // A list under 30 seconds old is reused; otherwise a single request is sent, and later
        // taps wait for it.
        if(id.equals("Select_DongHanh")){long n=SystemClock.elapsedRealtime();if(!cached.isEmpty()&&n-cacheAt<30000)selectList(cached);else if(!choosing){choosing=true;requested=n;send(8,4,0);}return;}
        int action=id.equals("Button_TrieuHoi")?3:id.equals("Button_TangQua")?2:id.equals("Button_TrucXuat")?1:0;
        // Only removal asks for confirmation; summon and gift send their action code directly.
        if(action>0){if(action==1)popup=new AlertDialog.Builder(activity).setTitle(R.string.ui_huy_bo_dong_hanh).setMessage(activity.getString(R.string.companion_remove_confirm,npcNames.getOrDefault(npc(),activity.getString(R.string.companion_current)))).setNegativeButton(R.string.ui_giu_lai,null).setPositiveButton(R.string.ui_huy_bo,(d,w)->send(8,1,0)).show();else send(8,action,0);}
    }
    /**
     * After a seven-character prefix come the current index and then id, npc, level triples.
     * current counts triples from 1, skipped ones included, so 2 marks the triple at p[4]. Any
     * parse error shows the invalid-list toast.
     */
    void selectList(String packet){try{String[]p=packet.substring(7).split(",",-1);int current=num(p[0]);ArrayList<String>l=new ArrayList<>();ArrayList<Integer>r=new ArrayList<>();for(int i=1;i+2<p.length;i+=3){int id=num(p[i]);if(id>0){r.add(id);l.add("Cấp "+p[i+2]+" "+npcNames.getOrDefault(num(p[i+1]),"NPC "+p[i+1])+(current==(i+2)/3?" ✓":""));}}if(r.isEmpty()){toast(activity.getString(R.string.ui_chua_co_dong_hanh_de_chon));return;}
            // Picking sends the companion id and clears the cache, so the next open fetches a
            // fresh list.
            popup=new AlertDialog.Builder(activity).setTitle(R.string.ui_chon_dong_hanh).setItems(l.toArray(new String[0]),(d,w)->{send(8,5,r.get(w));cached="";}).setNegativeButton(R.string.action_close,null).show();}catch(RuntimeException e){toast(activity.getString(R.string.ui_danh_sach_dong_hanh_khong_hop_le));}}
    void touch(float x,float y,boolean pressed){int[]eq;for(int i=0;i<10;i++){if(box(controls.get("Skill"+i)).contains(x,y)&&skillIds[i]>0){skillDialog(skillIds[i],false);return;}if(box(controls.get("Equip"+i)).contains(x,y)){eq=equipped(slots[i]);if(eq!=null){selectItem(eq[0]);return;}
            // Candidates need b[6]==3 and b[2]==0. Their position comes from metadata field 8 when
            // b[1]>=2, otherwise from b[3], and is -1 without metadata.
            ArrayList<String>l=new ArrayList<>();ArrayList<int[]>c=new ArrayList<>();for(int[]b:state.equipment.values()){if(b[6]!=3||b[2]!=0)continue;String[]m=metadata(b);int pp=b[1]>=2?m!=null&&m.length>8?num(m[8]):-1:b[3];if(pp==slots[i]){c.add(b);l.add(m==null?"Vật phẩm "+b[0]:m[2]);}}
            if(c.isEmpty())toast(activity.getString(R.string.ui_khong_co_trang_bi_phu_hop_trong_hanh_trang));else popup=new AlertDialog.Builder(activity).setTitle(R.string.ui_trang_bi_dong_hanh).setItems(l.toArray(new String[0]),(d,w)->selectItem(c.get(w)[0])).setNegativeButton(R.string.action_close,null).show();return;}}}
    /**
     * Clears any pending list wait and closes the catalog before the base dismiss.
     */
    private void selectItem(int item){if(itemSelection!=null)itemSelection.accept(item);}void dismiss(){choosing=false;if(catalog!=null)catalog.close();super.dismiss();}
}
