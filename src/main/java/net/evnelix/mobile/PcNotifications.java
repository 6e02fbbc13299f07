/*
 * Draws two overlays on the game canvas: a timed info banner and a scrollable quest panel, both
 * fed by snapshots polled from PreviewActivity. The constructor loads layout controls from two INI
 * assets, an optional id-to-text table from external storage and a level experience table.
 * update() rebuilds the banner and quest entries and retries a pending map navigation. drawQuest()
 * lays out wrapped lines and records a guide key per row in targets; touch() maps a tapped row
 * back to that key, and guide() uses it to navigate or reopen the beginner walkthrough. stop()
 * resets the per-session state.
 */
package net.evnelix.mobile;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class PcNotifications {
    private static final int REFERENCE_WIDTH = 1024;
    private final PcUiRenderer ui;
    /**
     * Indexed by the quest type of "Q" records; only types 1 to 29 are accepted, and types 1 to 9
     * get an empty title.
     */
    private static final String[] TITLES={"","","","","","","","","","","Bang Chiến","Bao Vạn Đồng","Dã Tẩu","Phong Lăng Độ","Sát Thủ","Thủ Thành","Vượt ải","Thiên Bảo Khố","Liên Đấu","Vận Tiêu","Bang Chiến","Anh Hùng Tháp","Đoán Hoa Đăng","Nguyệt Ca Đảo","Tống Kim","Tống Kim Bang Hội","Boss Tiểu HK","Viêm Đế","Kiếm Hiệp Survivor","Ngũ Hành Trận"};
    private final PreviewActivity activity; private final PcBeginnerGuide walkthrough; private final Runnable invalidate; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); private final Map<Integer,String> names=new HashMap<>();
    /**
     * targets runs parallel to the lines built by the last drawQuest: 0 means no action, -1
     * reopens the walkthrough, and other values name a GuideTarget section.
     */
    private PcUi.Control infoMain,infoTitle,questMain,questContent,questScroll; private final ArrayList<Entry> questEntries=new ArrayList<>(); private final ArrayList<Integer> targets=new ArrayList<>(); private Map<String,PcUi.Control> guideTargets; private long[][] levelExp; private long[] exp=new long[0]; private int serverLevel=-1; private String auto="";
    /**
     * rev starts at -1 so the first revision seen is applied; the pending fields hold a navigation
     * deferred until the player reaches pendingMap.
     */
    private int rev=-1; private long serial; private String info=""; private long until; private boolean guide,open,dragging; private float x,y,h,scroll,max,lastY,downY; private int pendingMap,pendingX,pendingY; private long pendingUntil,pendingMovement;
    private static final int MAX_RESOURCE_FILE=8*1024*1024;

    /**
     * Any of the five required controls missing throws here, so a bad asset fails construction
     * instead of failing later during drawing.
     */
    PcNotifications(PreviewActivity activity,PcSprites sprites,Runnable invalidate)throws IOException{this.activity=activity;ui=new PcUiRenderer(sprites);this.invalidate=invalidate;Map<String,PcUi.Control> info=read("UiNotiInfo.ini"),quests=read("UiNotiQuest.ini");infoMain=req(info,"Main","UiNotiInfo");infoTitle=req(info,"Title","UiNotiInfo");questMain=req(quests,"Main","UiNotiQuest");questContent=req(quests,"ContentList","UiNotiQuest");questScroll=req(quests,"ContentListScroll","UiNotiQuest");loadRes();
 // guideTargets reuses the quest INI map, so the GuideTarget and QuestGuideTargets sections are
 // read from UiNotiQuest.ini; the expanded state is restored from preferences.
 try(Reader reader=new InputStreamReader(activity.getAssets().open("level-exp.tsv"),StandardCharsets.ISO_8859_1)){levelExp=PcHudLayout.experience(reader);} walkthrough=new PcBeginnerGuide(activity,this::guide,invalidate); guideTargets=quests; open=MobileUiPreferences.prefs(activity).getBoolean("questExpanded",false);}

    private Map<String,PcUi.Control> read(String n)throws IOException{try(Reader x=new InputStreamReader(activity.getAssets().open(n),StandardCharsets.UTF_8)){return PcUi.read(x,"");}}
    private static PcUi.Control req(Map<String,PcUi.Control>m,String k,String f)throws IOException{PcUi.Control c=m.get(k);if(c==null)throw new IOException("Missing "+f+" "+k);return c;}
    /**
     * Null becomes "", enter and br tags become newlines, and color, bclr and pic tags are removed
     * before trimming.
     */
    private static String clean(String s){return s==null?"":s.replaceAll("(?i)<(?:enter|br)>","\n").replaceAll("(?i)<(?:color(?:=[^>]*)?|bclr(?:=[^>]*)?|pic=[^>]*)>","").trim();}
    /**
     * The whole file, capped at 8 MiB, is read into memory and split on '\n'; the first tab
     * separates a numeric id from its text, trailing CR and NUL bytes are trimmed, and lines
     * without a tab or with a bad id are skipped. A later duplicate id overwrites an earlier one,
     * and an IO error keeps whatever was parsed. For example, "12\tHello\r" stores id 12 as
     * "Hello".
     */
    private void loadRes(){/* String table from pc-data/settings/StringResource.txt, one "id<TAB>text" entry per line. */ try{File d=activity.getExternalFilesDir(null); if(d==null)return; File f=new File(new File(d,"pc-data"),"settings/StringResource.txt"); if(!f.isFile()||f.length()<=0||f.length()>MAX_RESOURCE_FILE)return; try(InputStream in=new BufferedInputStream(new FileInputStream(f)); ByteArrayOutputStream buffer=new ByteArrayOutputStream((int)f.length())){byte[] chunk=new byte[16*1024]; for(int n;(n=in.read(chunk))!=-1;)buffer.write(chunk,0,n); byte[] b=buffer.toByteArray(); for(int p=0;p<b.length;){int e=p;while(e<b.length&&b[e]!='\n')e++;int tab=p;while(tab<e&&b[tab]!=9)tab++;if(tab<e)try{int id=Integer.parseInt(new String(b,p,tab-p,StandardCharsets.US_ASCII).trim());int va=tab+1,vb=e;while(vb>va&&(b[vb-1]=='\r'||b[vb-1]==0))vb--;names.put(id,clean(PreviewActivity.legacyName(Arrays.copyOfRange(b,va,vb))));}catch(NumberFormatException ignored){}p=e+1;}}}catch(IOException ignored){}}
    /**
     * Id 0 uses the inline name; an unknown id yields "" through clean(null), so that message is
     * dropped by the callers.
     */
    private String text(int id,String name){String v=id==0?name:names.get(id);return clean(v);}

    /**
     * exp is rebuilt only when hud[10] changes, indexed directly by level, so index 0 stays
     * unused. When the auto text goes from empty to non-empty, the panel opens at the top; any
     * change to it repaints.
     */
    void update(){int[] hud=PreviewActivity.hudSnapshot(); if(hud!=null&&hud.length>10&&serverLevel!=hud[10]){serverLevel=hud[10];exp=new long[levelExp.length+1];for(int level=1;level<exp.length;level++)exp[level]=PcHudLayout.fullExperience(levelExp,level,serverLevel);} String nextAuto=PreviewActivity.daTauState(exp); if(nextAuto==null)nextAuto=""; if(!nextAuto.equals(auto)){boolean started=auto.isEmpty()&&!nextAuto.isEmpty(); auto=nextAuto; if(started){open=true;scroll=0;} invalidate.run();}
     // A pending navigation is dropped after its deadline or once the movement stamp changes;
     // otherwise it is retried when hud[13] equals the target map, and it is cleared on success.
     if(pendingMap>0){long now=SystemClock.elapsedRealtime(); if(now>pendingUntil||PreviewActivity.questMovementStamp()!=pendingMovement)pendingMap=0; else if(hud!=null&&hud.length>13&&hud[0]!=0&&hud[1]!=0&&hud[13]==pendingMap&&PreviewActivity.miniMapNavigate(pendingMap,pendingX,pendingY))pendingMap=0;}
    // While hud[8] is at or below 30 and the walkthrough is incomplete, every update forces the
    // panel open and scrolls it to the top.
    if(hud!=null&&hud.length>8&&hud[0]!=0&&hud[1]!=0){boolean ready=walkthrough.bind(); guide=true; if(ready&&hud[8]<=30&&!walkthrough.complete()){open=true;scroll=0;invalidate.run();}}
    // A null snapshot returns here, leaving the banner and quest list as they were.
    String[] lines=PreviewActivity.notificationSnapshot();if(lines==null)return;long now=SystemClock.elapsedRealtime();int nextRev=rev;boolean changed=false;ArrayList<Entry> next=new ArrayList<>();
    // An "H" record shows a banner only when its serial is newer than the last one seen, so
    // replayed snapshots do not flash again. The banner lasts at least 1000 questScroll. The quest list is
    // replaced only when the revision field changes. Malformed numeric fields skip just that one
    // line.
    for(String line:lines){String[] f=line.split("\t",-1);try{if(f.length>=5&&f[0].equals("H")){long value=Long.parseLong(f[1]);nextRev=Integer.parseInt(f[4]);if(value>serial){String msg=text(Integer.parseInt(f[2]),f[3]);serial=value;if(!msg.isEmpty()){info=msg;until=now+Math.max(1000,infoMain.number("ShowInterval",5556));}}} else if(f.length>=4&&f[0].equals("Q")){int type=Integer.parseInt(f[1]);String msg=text(Integer.parseInt(f[2]),f[3]);if(type>0&&type<TITLES.length&&!msg.isEmpty())next.add(new Entry(type,msg));}}catch(NumberFormatException e){}}
    // The list is swapped only on a new revision, so changed "Q" lines under an unchanged revision
    // are ignored; when several "H" lines appear, the last one's revision wins.
    if(nextRev!=rev){rev=nextRev;questEntries.clear();questEntries.addAll(next);scroll=0;changed=true;}if(changed)invalidate.run();}

    /**
     * names, exp, serverLevel and serial survive, so a banner whose serial is not newer than one
     * already shown stays hidden after a restart.
     */
    void stop(){auto="";walkthrough.close();info="";until=0;questEntries.clear();rev=-1;guide=false;dragging=false;open=false;targets.clear();max=0;scroll=0;}
    /**
     * The expanded state is persisted so the constructor can restore it.
     */
    void toggleQuest(){open=!open;MobileUiPreferences.prefs(activity).edit().putBoolean("questExpanded",open).apply();dragging=false;invalidate.run();}
    void showBeginnerGuide(){walkthrough.show();}
    /**
     * The panel has content from the auto text, an unfinished walkthrough or any quest entry.
     */
    private boolean hasQuest(){return !auto.isEmpty()||(guide&&!walkthrough.complete())||!questEntries.isEmpty();}
    boolean questVisible(){return open;}

    /**
     * Nothing is drawn when the panel is collapsed or has no content.
     */
    void drawQuest(Canvas c,float screenWidth,float screenHeight){if(!open||!hasQuest())return;
     x=questMain.number("AnchorRight",0)!=0?screenWidth-questMain.number("Right",29)-questMain.w:questMain.x;y=questMain.y;SharedPreferences prefs=MobileUiPreferences.prefs(activity);
     // The stored left edge is clamped so the full panel width stays on screen.
     x=Math.max(0,Math.min(screenWidth-questMain.w,prefs.getInt("questLeft",0)));
     // The top edge defaults to 46 and is clamped to at most screenHeight-115.
     y=Math.max(0,Math.min(screenHeight-115,prefs.getInt("questTop",46)));
     // Height is between 60 and the control's height and leaves 55 units below; for a screen 600
     // high with y=46 the cap is 499. Text width is the content width minus 16, at least 20.
     h=Math.max(60,Math.min(questMain.h,screenHeight-y-55));float lx=x+questContent.x,ly=y+questContent.y,tw=Math.max(20,questContent.w-16);int bg=PcUi.rgb(questMain.value("BackgroundColor","8,15,18"),0xff080f12);int alpha=Math.max(0,Math.min(255,questMain.number("BackgroundAlpha",150)));
     // The configured alpha replaces the color's alpha byte; the default 150 gives 0x96xxxxxx.
     paint.setStyle(Paint.Style.FILL);paint.setColor((bg&0xffffff)|(alpha<<24));c.drawRoundRect(new RectF(x,y,x+questMain.w,y+h),5,5,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1);paint.setColor(PcUi.rgb(questMain.value("BorderColor","88,110,94"),0xff586e5e));c.drawRoundRect(new RectF(x+.5f,y+.5f,x+questMain.w-.5f,y+h-.5f),5,5,paint);
     paint.setStyle(Paint.Style.FILL);paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));paint.setTextSize(questContent.font);paint.setShadowLayer(1,0,1,0xff000000);ArrayList<Line> lines=new ArrayList<>();
     int color=PcUi.rgb(questContent.value("TitleColor","255,217,78"),0xffffd94e),msg=PcUi.rgb(questContent.value("MsgColor","255,0,0"),0xffff0000);
     // The auto block's header, body and trailing blank all map to 0, so tapping them does
     // nothing.
     targets.clear();if(!auto.isEmpty()){wrap(lines,"[ Auto Dã Tẩu ]",color,tw);for(String part:auto.split("\n"))wrap(lines,part,0xffe8eddc,tw);lines.add(new Line("",msg));while(targets.size()<lines.size())targets.add(0);}
     // Walkthrough rows map to -1 so a tap reopens it; its trailing blank maps to 0.
     if(guide&&!walkthrough.complete()){wrap(lines,"[ H\u01b0\u1edbng d\u1eabn t\u00e2n th\u1ee7 ]",color,tw);wrap(lines,walkthrough.summary(),msg,tw);while(targets.size()<lines.size())targets.add(-1);lines.add(new Line("",msg));targets.add(0);}
     // Type 12 is hidden while auto text is shown. Each entry's title and wrapped rows take the
     // QuestGuideTargets value keyed by its type, and its blank row takes 0, so targets stays
     // index-aligned with lines.
     for(Entry e:questEntries){if(e.index==12&&!auto.isEmpty())continue;int first=lines.size();lines.add(new Line("["+TITLES[e.index]+"]",color));for(String part:e.text.split("\n",-1))wrap(lines,part,msg,tw);int target=0;PcUi.Control map=guideTargets.get("QuestGuideTargets");if(map!=null)target=map.number(Integer.toString(e.index),0);while(targets.size()<lines.size())targets.add(target);lines.add(new Line("",msg));targets.add(0);}
     // Example: 20 lines of 15 units in a 200-high panel give max=100, so scroll is clamped to
     // 0..100; text is clipped at the panel's bottom.
     float lineHeight=Math.max(12,questContent.number("LineHeight",questContent.font+3));max=Math.max(0,lines.size()*lineHeight-h);scroll=Math.max(0,Math.min(scroll,max));c.save();c.clipRect(lx,ly,lx+tw,y+h);float baseline=ly-scroll-paint.getFontMetrics().ascent;for(Line value:lines){paint.setColor(value.color);c.drawText(value.text,lx,baseline,paint);baseline+=lineHeight;}c.restore();paint.clearShadowLayer();
     // The thumb is proportional to the visible share: bh=190, h=200 and max=100 give a thumb of
     // about 126.7, moving from by to by+63.3 as scroll runs from 0 to 100.
     if(max>0){float bx=x+questMain.w-Math.max(4,questScroll.w/2f),by=y+5,bh=h-10;float thumb=Math.max(22,bh*h/(h+max)),ty=by+(bh-thumb)*scroll/max;paint.setColor(0x884b554e);c.drawRoundRect(new RectF(bx-2,by,bx+2,by+bh),2,2,paint);paint.setColor(0xffb49b61);c.drawRoundRect(new RectF(bx-3,ty,bx+3,ty+thumb),3,3,paint);}}

    /**
     * Greedy wrapping by measured width; a single word wider than the limit still gets its own
     * line, and empty text adds one blank line.
     */
    private void wrap(ArrayList<Line>out,String text,int color,float width){if(text.isEmpty()){out.add(new Line("",color));return;}String line="";for(String word:text.trim().split("\\s+")){String candidate=line.isEmpty()?word:line+" "+word;if(!line.isEmpty()&&paint.measureText(candidate)>width){out.add(new Line(line,color));line=word;}else line=candidate;}if(!line.isEmpty())out.add(new Line(line,color));}
    /**
     * Compact mode shows at most 3 wrapped lines within 300 units and appends an ellipsis when
     * more were cut.
     */
    void drawInfo(Canvas c,float sw){if(info.isEmpty()||SystemClock.elapsedRealtime()>=until)return;boolean compact=MobileUiPreferences.prefs(activity).getBoolean("compact",true);if(compact){float width=Math.min(300,sw-20);paint.setTypeface(Typeface.DEFAULT);paint.setTextSize(13);paint.setTextAlign(Paint.Align.LEFT);ArrayList<Line>lines=new ArrayList<>();for(String part:info.split("\n"))wrap(lines,part,infoTitle.color,width-24);int visible=Math.min(3,lines.size());paint.setColor(0xe51a2925);c.drawRoundRect(new RectF(10,94,width+10,94+visible*18+16),7,7,paint);paint.setColor(infoTitle.color);for(int i=0;i<visible;i++){String line=lines.get(i).text;if(i==visible-1&&lines.size()>visible)line+="\u2026";c.drawText(line,22,114+i*18,paint);}return;}
     // The full banner is centered relative to the 1024-wide reference layout and draws the text
     // as one line clipped to the title rectangle.
     float bx=Math.max(0f,infoMain.x+(sw-REFERENCE_WIDTH)/2f),by=infoMain.y;ui.image(c,infoMain,bx,by);paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));paint.setTextSize(infoTitle.font);paint.setTextAlign(Paint.Align.CENTER);paint.setColor(infoTitle.color);paint.setShadowLayer(1,0,1,infoTitle.borderColor);float textX=infoTitle.x+bx+infoTitle.w/2f,textY=infoTitle.y+by+(infoTitle.h-(paint.getFontMetrics().ascent+paint.getFontMetrics().descent))/2f;c.save();c.clipRect(infoTitle.x+bx,infoTitle.y+by,bx+infoTitle.x+infoTitle.w,by+infoTitle.y+infoTitle.h);c.drawText(info,textX,textY,paint);c.restore();paint.clearShadowLayer();paint.setTextAlign(Paint.Align.LEFT);}

    /**
     * Touch coordinates are divided by scale into canvas units. A down outside the panel is not
     * consumed, and moving more than 6 units marks a drag and suppresses the tap. The row uses the
     * same line height as drawing and the targets from the last draw.
     */
    boolean touch(MotionEvent event,float scale){if(!open||!hasQuest())return false;float px=event.getX()/scale,py=event.getY()/scale;int action=event.getActionMasked();boolean inside=px>=x&&px<x+questMain.w&&py>=y&&py<y+h;if(action==MotionEvent.ACTION_DOWN){if(!inside)return false;dragging=true;dragged=false;lastY=py;downY=py;return true;}if(!dragging)return false;if(Math.abs(py-downY)>6)dragged=true;if(action==MotionEvent.ACTION_MOVE){scroll=Math.max(0,Math.min(max,scroll-(py-lastY)));lastY=py;invalidate.run();}if(action==MotionEvent.ACTION_UP&&inside&&!dragged){int row=(int)Math.floor((py-y-questContent.y+scroll)/Math.max(12,questContent.number("LineHeight",questContent.font+3)));if(row>=0&&row<targets.size())guide(targets.get(row));}if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL)dragging=false;return true;}
    /**
     * Set when the finger moved more than 6 units since ACTION_DOWN, so ACTION_UP treats the
     * gesture as a scroll instead of a tap.
     */
    private boolean dragged;
    /**
     * Keys 1 to 30 select GuideTarget sections. Coordinates are multiplied by 32; the 0x03FFFFFF
     * limit keeps that product at most 0x7FFFFFE0, inside int range. If already on the map or the
     * HUD is unavailable, it navigates directly; otherwise it requests the map change and keeps a
     * pending target for 45 seconds.
     */
    private void guide(int key){if(key==-1){walkthrough.show();return;}if(key<1||key>30)return;PcUi.Control target=guideTargets.get("GuideTarget"+key);if(target==null)return;int map=target.number("map_id",0),wx=target.number("x",0),wy=target.number("y",0);if(map>0&&wx>0&&wy>0&&wx<=0x03FFFFFF&&wy<=0x03FFFFFF){pendingMap=0;int[] hud=PreviewActivity.hudSnapshot();if(hud==null||hud.length<=13||hud[0]==0||hud[1]==0||hud[13]==map){if(PreviewActivity.miniMapNavigate(map,wx*32,wy*32))return;}else{PreviewActivity.miniMapCancel();int px=wx*32,py=wy*32;if(PreviewActivity.questMapRequest(map,px,py)){pendingMap=map;pendingX=px;pendingY=py;pendingUntil=SystemClock.elapsedRealtime()+45000;pendingMovement=PreviewActivity.questMovementStamp();Toast.makeText(activity,"\u0110ang chuy\u1ec3n t\u1edbi b\u1ea3n \u0111\u1ed3 "+map+" \u0111\u1ec3 t\u00ecm "+target.value("npc_name","NPC"),Toast.LENGTH_SHORT).show();return;}}Toast.makeText(activity,"Chưa thể tìm đường tới "+target.value("npc_name","NPC"),Toast.LENGTH_SHORT).show();}else Toast.makeText(activity,"Chưa cấu hình vị trí: "+target.value("npc_name",""),Toast.LENGTH_SHORT).show();}

    /**
     * One quest record: its type, which indexes TITLES and the guide targets, and its cleaned
     * message.
     */
    private static final class Entry {
        final int index;
        final String text;

        Entry(int index, String text) {
            this.index = index;
            this.text = text;
        }
    }

    /**
     * One drawn row of text with its color; rows are rebuilt on every draw.
     */
    private static final class Line {
        final String text;
        final int color;

        Line(String text, int color) {
            this.text = text;
            this.color = color;
        }
    }
}
