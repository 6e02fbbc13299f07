/*
 * Drives the guild screens: a full-screen guild manager panel, a rank assignment box and a guild
 * creation or camp change sheet, all drawn from layouts read from asset files. `update` polls a
 * tab-separated snapshot from `PreviewActivity` at most every 400 ms and parses it into header
 * fields and member lists. It then rebuilds the visible rows, recomputes which buttons are enabled
 * and redraws. Taps on the panels go through `activate` or the assign box, which call
 * `guildAction` or `guildManage` and then wait for a later snapshot to show the result. `show` and
 * `showCreate` open the screens and `close` or `stop` tear them down.
 */
package net.evnelix.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.evnelix.mobile.preview.R;

/** Owns the guild sheets and forwards every action to the preview activity. */
final class PcGuild {
/**
 * Rank names indexed by a member's figure, from 0 up to 3; the list, the assign box and the
 * buttons all treat figure 3 as the highest rank.
 */
private static final String[] RANKS={"Bang chúng","Đường chủ","Trưởng lão","Bang chủ"};
/**
 * Option labels for the guild settings buttons: slot 0 uses the first list, slot 4 the third, and
 * every other slot the second.
 */
private static final String[][]SETTINGS={{"Hệ thống","Bang chủ","Kết thúc","Ngẫu nhiên"},
 {"Không thiết lập","Tống Kim","Phong Lăng Độ","Nguyệt Ca","Vượt ải","Boss Hoàng Kim","Dã Tẩu","Viêm Đế","Thủ Thành","Vận Tiêu"},
 {"Không thiết lập","Kim Long","Thanh Long","Bạch Long","Hỏa Long","Hắc Long"}};
/**
 * The two control maps are loaded once in the constructor; the dialog fields are cleared whenever
 * their windows close so that reopening starts fresh.
 */
private final PreviewActivity activity;private final PcUiRenderer ui;private final Map<String,PcUi.Control>controls;private final Map<String,PcUi.Control>assignControls;private Dialog dialog,assign;private AlertDialog confirm;
/**
 * `leaders` and `members` are refilled from each snapshot, and `rows` is the slice of them shown
 * on the current tab.
 */
private final List<Member>leaders=new ArrayList<>(),members=new ArrayList<>(),rows=new ArrayList<>();
/**
 * `tab` is 2 for the highest listed rank, 1 for the middle one and 0 for members. `start` is the
 * first row index of the current page. `pending` is nonzero while a management action waits for
 * the server, and `waiting` is set while a query waits. `settingsDirty` stops snapshots from
 * overwriting local edits to `jiyuParam`.
 */
private int tab=2,selected=-1,revision,start,pending,jiyuParam,campCost,noticeCost,leaveCost,leaveRp,leaveHours,listStart,listFigure;private long money,bank,totalEff,lastPoll,queryAt;private int noticeSerial;private boolean ready,known,joined,headKnown,waiting,recruit,requestHead,settingsDirty;private Panel panel;private PcTongCreateSheet createSheet;
private int figure,camp,level,count,managers,directors;private String guild="",master="",title="",announcement="",self="";
/**
 * Fails with IOException if either layout asset is missing or lacks one of the controls the panel
 * code reads without null checks.
 */
PcGuild(PreviewActivity activity)throws IOException{this.activity=activity;ui=new PcUiRenderer(activity.pcSprites());controls=read("UiTongManager.ini");assignControls=read("UiTongAssignBox.ini");for(String n:new String[]{"Main","List","BtnClose","BtnRefresh","TextTongName"})if(!controls.containsKey(n))throw new IOException("Missing guild control "+n);
// Publishes the creation requirements and costs from the parameter file before any screen opens.
// Leave time is stored in seconds and shown in hours, so the default 86400 becomes 24.
PcUi.Control param=read("tong-param.ini").get("Main");if(param==null)throw new IOException("Missing guild parameters");PreviewActivity.guildCreateRequirements(param.number("RequireLv",60),param.number("RequireLeadLv",0),param.number("RequireMn",0));leaveCost=Math.max(0,param.number("LeavMn",100000));leaveRp=param.number("LeaveRp",100);leaveHours=param.number("LeaveTm",86400)/3600;PreviewActivity.guildConfigure(leaveCost);campCost=param.number("Camp",1000000);noticeCost=param.number("SaveJiyu",1000000);PreviewActivity.guildCosts(campCost,noticeCost);
// Every button starts disabled; `buttons()` enables them only after a snapshot reports the guild
// state.
PcUi.bind(controls,"Main",PcUi.Kind.IMAGE,null);for(String n:new String[]{"TitleWindows","TitleTongInfo","TitleTongNotify","TextTongName","TextMasterName","Faction","MemberCount","TongLevel","TotalEff","Money","TitleList","QingXiangTitle","JiyuTitle","NotifyEdit"})PcUi.bind(controls,n,PcUi.Kind.TEXT,"Main");for(String n:new String[]{"BtnClose","BtnRefresh","BtnAssign","BtnDismiss","BtnDemise","BtnLeave","BtnDirectorList","BtnManagerList","BtnMemberList","BtnRecruit","Prev","Next","BtnChangeCamp","BtnChangeTitle","BtnMaleTitle","BtnFemaleTitle","BtnDepositMoney","BtnTakeMoney","SaveSetting","ButtonTongSkill","ButtonTongPhucLoi","ButtonTongNhatKy"})PcUi.bind(controls,n,PcUi.Kind.BUTTON,"Main");for(int i=0;i<5;i++)PcUi.bind(controls,"JiyuPopup"+i,PcUi.Kind.BUTTON,"Main");for(int i=0;i<10;i++)PcUi.bind(controls,"Cell_LifeSkill_"+i,PcUi.Kind.BUTTON,"Main");for(PcUi.Control c:controls.values())if(c.kind==PcUi.Kind.BUTTON)c.enabled=false;PcUi.bind(assignControls,"Main",PcUi.Kind.IMAGE,null);for(String n:new String[]{"TitlePlayerName","PlayerName","ErrorBox","ErrorBox2"})PcUi.bind(assignControls,n,PcUi.Kind.TEXT,"Main");for(String n:new String[]{"BtnDirector","BtnManager","BtnMember","BtnConfirm","BtnCancel"})PcUi.bind(assignControls,n,PcUi.Kind.BUTTON,"Main");}
private Map<String,PcUi.Control>read(String name)throws IOException{try(Reader r=new InputStreamReader(activity.getAssets().open(name),StandardCharsets.UTF_8)){return PcUi.read(r,"");}}

/**
 * Dismisses every open window and drops its reference so that later `show` calls open new ones.
 */
void close(){if(createSheet!=null){createSheet.close();createSheet=null;}if(dialog!=null){dialog.dismiss();dialog=null;panel=null;}if(assign!=null){assign.dismiss();assign=null;}if(confirm!=null){confirm.dismiss();confirm=null;}}
/**
 * Also resets the poll timer and notice serial, so the next snapshot is read at once and a notice
 * still present in it is shown again.
 */
void stop(){close();waiting=false;requestHead=false;lastPoll=0;noticeSerial=0;}
/**
 * Requests the guild head with query 1 so the sheet can learn whether the player already belongs
 * to a guild. The sheet's callback sends action 16 with the chosen name and value.
 */
void showCreate(){if(createSheet!=null)createSheet.close();query(1);createSheet=new PcTongCreateSheet(activity);createSheet.show("",0,0,(n,m)->PreviewActivity.guildAction(16,n,0,0,0,m,0));}
/**
 * Acts as a toggle: a second call closes everything. The dismiss listener clears the fields only
 * when the dismissed dialog is still the current one, so a newer dialog is kept.
 */
void show(){if(dialog!=null){close();return;}lastPoll=0;update();if(!ready)return;settingsDirty=false;tab=2;start=0;selected=-1;requestHead=true;query(1);dialog=open(panel=new Panel());dialog.setOnDismissListener(d->{if(dialog==d){dialog=null;panel=null;}});}
/**
 * The layout is set after `show()` because a window only takes full-screen size once shown; -1 is
 * MATCH_PARENT in both directions.
 */
private Dialog open(View content){Dialog d=new Dialog(activity);d.requestWindowFeature(Window.FEATURE_NO_TITLE);d.setContentView(content);d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));d.show();d.getWindow().setLayout(-1,-1);d.getWindow().setDimAmount(0);return d;}
private void toast(String s){Toast.makeText(activity,s,Toast.LENGTH_LONG).show();}
/**
 * With no target the action applies to the player, using their own figure and position 0. Names
 * are NFC-normalized before sending, and `start` is passed so the server can answer with the same
 * page.
 */
private boolean send(int action,Member target,int power,int textId){boolean ok=PreviewActivity.guildAction(action,Normalizer.normalize(target==null?self:target.name,Normalizer.Form.NFC),target==null?figure:target.figure,target==null?0:target.pos,power,textId,start);if(!ok)toast(activity.getString(R.string.ui_thao_tac_chua_san_sang_thieu_quyen_hoac_khong_du_ngan_luong_hay_));return ok;}
/**
 * Marks `waiting` and stamps the time only when the request was accepted, so a rejected query
 * never starts the 10-second timeout.
 */
private void query(int action){if(PreviewActivity.guildAction(action,"",0,0,0,0,start)){waiting=true;queryAt=SystemClock.elapsedRealtime();}}
/**
 * The snapshot's first line is the header: ready, known, joined, own figure, camp, level, the
 * three member counts, bank, total effort, revision, head flag, list figure, list start, pending
 * action, money, then optional recruit and settings fields. The following lines are records tagged
 * G for guild info, L for leaders, M for members and E for notices. A notice is shown only when
 * its serial differs from the last one seen and is not 0, so the same notice is not repeated every
 * poll.
 */
void update(){long now=SystemClock.elapsedRealtime();if(now<lastPoll+400)return;lastPoll=now;String[]p=PreviewActivity.guildSnapshot();if(p==null||p.length<2)return;String[]h=p[0].split("\t",-1);ready=h[0].equals("1");if(!ready){stop();return;}int rev=revision;known=h[1].equals("1");joined=h[2].equals("1");figure=Integer.parseInt(h[3]);camp=Integer.parseInt(h[4]);level=Integer.parseInt(h[5]);count=Integer.parseInt(h[6]);managers=Integer.parseInt(h[7]);directors=Integer.parseInt(h[8]);bank=Long.parseLong(h[9]);totalEff=Long.parseLong(h[10]);revision=Integer.parseInt(h[11]);headKnown=h[12].equals("1");listFigure=Integer.parseInt(h[13]);listStart=Integer.parseInt(h[14]);pending=Integer.parseInt(h[15]);money=Long.parseLong(h[16]);recruit=h.length>17&&h[17].equals("1");if(!settingsDirty)jiyuParam=h.length>18?Integer.parseInt(h[18]):0;leaders.clear();members.clear();for(int i=1;i<p.length;i++){String[]s=p[i].split("\t",-1);if(s[0].equals("G")){guild=s[1];master=s[2];title=s[3];announcement=s[4];self=s[5];}else if(s[0].equals("L"))leaders.add(new Member(s));else if(s[0].equals("M"))members.add(new Member(s));else if(s[0].equals("E")){int serial=Integer.parseInt(s[1]);if(serial!=noticeSerial){noticeSerial=serial;if(serial!=0){toast(s[2]);if(createSheet!=null)createSheet.response(s[2]);}}}}
 // Any change of revision counts as the answer to the outstanding query.
 if(rev!=revision)waiting=false;
 // After the head arrives, asks once for the leader list, and only when the player is in a guild.
 if(dialog!=null&&requestHead&&known&&!waiting){requestHead=false;if(joined)query(2);}
 // Gives up after 10 seconds without a revision change and tells the player to refresh.
 if(waiting&&now-queryAt>10000){waiting=false;requestHead=false;toast(activity.getString(R.string.ui_chua_nhan_duoc_du_lieu_bang_hoi_ban_co_the_bam_lam_moi));}
 // The leader tab shows only leaders with figure 2. Other tabs show a page of members only when
 // the list the server sent (`listFigure`) matches the tab, and `start<=members.size()` keeps
 // `subList` in range after the list shrinks.
 rows.clear();if(joined){if(tab==2){for(Member m:leaders)if(m.figure==2)rows.add(m);}else if(listFigure==tab&&start<=members.size()){rows.addAll(members.subList(start,Math.min(members.size(),start+pageSize())));}}
 // Clears the selection when it falls off the rows or the data changed, so an action never targets
 // a different member at the same index.
 if(selected>=rows.size()||rev!=revision)selected=-1;
 if(createSheet!=null)createSheet.update(known,joined,pending,noticeSerial);buttons();if(panel!=null)panel.invalidate();}
/**
 * A row is the list font size plus 4 px. With a 200 px list and a 16 px font, rows are 20 px tall
 * and a page holds 10; the page size is at least 1.
 */
private int rowHeight(){return controls.get("List").font+4;}private int pageSize(){return Math.max(1,(int)controls.get("List").h/rowHeight());}
private Member selected(){return selected>=0&&selected<rows.size()?rows.get(selected):null;}
/**
 * Buttons missing from the layout are ignored, and nothing enables until the snapshot reports
 * ready.
 */
private void enable(String name,boolean on){PcUi.Control c=controls.get(name);if(c!=null)c.enabled=ready&&on;}
/**
 * `m` requires membership, a known head and no query or action in flight. Bank withdrawals need
 * figure 2 or more and at least 10000 in the bank. Only figure 3 may change settings, camp or
 * recruiting. Figure 2 may assign or expel only members at figure 1 or below. `sel` excludes the
 * player's own row. Next is enabled only while another page exists, so with 10 rows per page and
 * 25 members it is enabled at starts 0 and 10.
 */
private void buttons(){enable("ButtonTongSkill",joined);enable("BtnClose",true);enable("BtnRefresh",!waiting&&pending==0);boolean m=joined&&known&&!waiting&&pending==0;Member s=selected();boolean sel=s!=null&&!s.name.equals(self);for(int i=0;i<5;i++)enable("JiyuPopup"+i,m&&figure==3);for(int i=0;i<10;i++)enable("Cell_LifeSkill_"+i,m);enable("ButtonTongPhucLoi",m);enable("ButtonTongNhatKy",joined);enable("BtnDepositMoney",m&&money>=10000);enable("BtnTakeMoney",m&&figure>=2&&bank>=10000);enable("BtnRecruit",m&&figure==3);controls.get("BtnRecruit").checked=recruit;enable("BtnChangeCamp",m&&figure==3&&bank>=campCost);enable("BtnMaleTitle",m&&figure>=2);enable("BtnFemaleTitle",m&&figure>=2);enable("BtnChangeTitle",m&&s!=null&&s.figure>0&&(figure==3||figure==2&&s.figure==1));enable("SaveSetting",m&&figure==3&&bank>=noticeCost);enable("BtnDirectorList",m);enable("BtnManagerList",m);enable("BtnMemberList",m);enable("BtnAssign",m&&sel&&figure>=2&&(figure==3||s.figure<=1));enable("BtnDismiss",m&&sel&&figure>=2&&s.figure<=1&&money>=leaveCost);enable("BtnDemise",m&&sel&&figure==3);enable("BtnLeave",m&&figure<2&&money>=leaveCost);controls.get("BtnLeave").visible=joined&&figure<2;controls.get("BtnDemise").visible=joined&&figure==3;controls.get("BtnDirectorList").checked=tab==2;controls.get("BtnManagerList").checked=tab==1;controls.get("BtnMemberList").checked=tab==0;enable("Prev",m&&tab!=2&&start>0);enable("Next",m&&tab!=2&&start+pageSize()<(listFigure==tab?members.size():0));}
// Member times are seconds counted from the server's own epoch.
private String lastOnline(Member m){if(m.online)return "online";if(m.joined<=0)return "offline";long seconds=Math.max(0,System.currentTimeMillis()/1000-1451581200L-m.joined);return seconds<60?seconds+"s trước":seconds<3600?seconds/60+"m trước":seconds<86400?seconds/3600+"h trước":seconds/86400+"d trước";}
/**
 * Returns null for controls with no dynamic text. Money is shown raw under 10000 and otherwise in
 * whole units of 10000, so 125000 shows as "12 vạn".
 */
private String value(String n){switch(n){case "TextTongName":return known?joined?guild:"—":"Đang tải…";case "TextMasterName":return joined?master:"";case "Faction":return joined?camp==1?"Chính phái":camp==3?"Trung lập":camp==2?"Tà phái":"":"";case "MemberCount":return joined?""+(count+managers+directors):"";case "TongLevel":return joined?""+level:"";case "TotalEff":return joined?String.format(Locale.ROOT,"%,d",totalEff):"";case "Money":return joined?(bank<10000?bank+" lượng":bank/10000+" vạn"):"";case "NotifyEdit":return joined?announcement:(known?"Bạn chưa gia nhập bang hội.":"Đang chờ thông tin từ server.");}return null;}
/**
 * On success, records the action as pending so the management buttons stay disabled until a
 * snapshot reports `pending` as 0. Saving the settings (action 15) also lets snapshots update
 * `jiyuParam` again.
 */
private boolean manage(int action,Member target,int power,String value){boolean ok=PreviewActivity.guildManage(action,target==null?self:target.name,target==null?figure:target.figure,target==null?0:target.pos,power,value);if(ok){if(action==15)settingsDirty=false;pending=action;buttons();if(panel!=null)panel.invalidate();}else toast("Chưa thể thực hiện. Kiểm tra quyền, ngân quỹ và dữ liệu bang hội.");return ok;}
/**
 * The positive button's listener is replaced once the dialog shows, so a value the predicate
 * rejects keeps the dialog open. Blank input just closes it.
 */
private void edit(String title,String value,boolean number,Predicate<String>ok){EditText input=new EditText(activity);input.setText(value);input.setInputType(number?InputType.TYPE_CLASS_NUMBER:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);confirm=KeyboardDialogs.builder(activity).setTitle(title).setView(input).setNegativeButton(R.string.action_cancel,null).setPositiveButton(R.string.action_confirm,null).create();confirm.setOnShowListener(d->confirm.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String s=input.getText().toString().trim();if(s.isEmpty())confirm.dismiss();else if(ok.test(s))confirm.dismiss();}));confirm.show();}
/**
 * Reads one decimal digit of `jiyuParam` and clamps it to the slot's labels; slot 4 uses power
 * 10^4, so it reads `(jiyuParam/10000)%10`.
 */
private String settingLabel(int index){String[]labels=SETTINGS[index==0?0:index==4?2:1];int value=(jiyuParam/settingPower(index))%10;return labels[Math.min(labels.length-1,Math.max(0,value))];}
// Each setting slot is one decimal digit of jiyuParam.
private static int settingPower(int index){int power=1;for(int i=index;i<8;i++)power*=10;return power;}
/**
 * Branches that leave this screen return early; the others fall through to the shared refresh at
 * the end. A settings choice replaces a single digit in place: choosing 5 where the digit at power
 * 10^4 is 3 adds 2*10000. Money amounts are typed in units of 10000, limited to 1 to 10000 units
 * and to the player's money or the bank, so 3 becomes 30000 and the int cast cannot overflow.
 * Leave sends action 5 for the player, dismiss action 6 and demise action 7 for the selected
 * member. Tab changes query lists 2, 3 and 4, and Prev and Next force an immediate poll.
 */
private void activate(String n){if(n.startsWith("Cell_LifeSkill_")){close();activity.showLifeSkill();return;}else if(n.startsWith("JiyuPopup")){int i=Integer.parseInt(n.substring(9));String[]options=SETTINGS[i==0?0:i==4?2:1];confirm=new AlertDialog.Builder(activity).setTitle("Thiết lập bang hội").setItems(options,(d,which)->{int power=settingPower(i);jiyuParam+=(which-(jiyuParam/power)%10)*power;settingsDirty=true;if(panel!=null)panel.invalidate();}).show();return;}else if(n.equals("ButtonTongNhatKy")){try{activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(activity.getString(R.string.guild_logs_url))));}catch(ActivityNotFoundException e){toast("Không có trình duyệt để mở nhật ký.");}return;}else if(n.equals("ButtonTongPhucLoi")){if(!PreviewActivity.serviceAction(9,PreviewActivity.guildWorld(),23,0))toast("Chưa thể xem phúc lợi bang hội.");return;}else if(n.equals("BtnDepositMoney")||n.equals("BtnTakeMoney")){boolean deposit=n.equals("BtnDepositMoney");edit(deposit?"Gửi ngân quỹ (vạn)":"Rút ngân quỹ (vạn)","1",true,s->{long wan;try{wan=Long.parseLong(s);if(wan<1||wan>10000){toast("Nhập từ 1 đến 10.000 vạn.");return false;}}catch(NumberFormatException e){return false;}long amount=wan*10000;if(amount<=0||amount>100000000L||amount>(deposit?money:bank)){toast("Số tiền không hợp lệ; tối đa 10.000 vạn mỗi lần.");return false;}return manage(deposit?9:10,null,(int)amount,"");});return;}else if(n.equals("BtnRecruit")){manage(11,null,recruit?0:1,"");return;}else if(n.equals("BtnChangeCamp")){if(createSheet!=null)createSheet.close();createSheet=new PcTongCreateSheet(activity);createSheet.show(guild,camp,campCost,(s,v)->PreviewActivity.guildManage(12,self,figure,0,v,""));return;}else if(n.equals("BtnMaleTitle")||n.equals("BtnFemaleTitle")||n.equals("BtnChangeTitle")){Member target=n.equals("BtnChangeTitle")?selected():null;int power=n.equals("BtnFemaleTitle")?1:0;edit("Đổi danh hiệu (4–12 byte)",target!=null?target.title:"",false,s->manage(target==null?13:14,target,power,s));return;}else if(n.equals("SaveSetting")){edit("Thông báo bang — phí "+noticeCost/10000+" vạn",announcement,false,s->manage(15,null,jiyuParam,s));return;}else if(n.equals("ButtonTongSkill")){close();activity.showTongSkills();return;}else if(n.equals("BtnClose")){close();return;}else if(n.equals("BtnRefresh")){selected=-1;tab=2;start=0;requestHead=true;query(1);}else if(n.equals("BtnDirectorList")||n.equals("BtnManagerList")||n.equals("BtnMemberList")){tab=n.equals("BtnDirectorList")?2:n.equals("BtnManagerList")?1:0;start=0;selected=-1;query(tab==2?2:tab==1?3:4);}else if(n.equals("Prev")||n.equals("Next")){start+=n.equals("Next")?pageSize():-pageSize();selected=-1;lastPoll=0;update();}else if(n.equals("BtnAssign")){Member s=selected();if(s!=null)assign=open(new AssignPanel(s));}else if(n.equals("BtnDismiss")||n.equals("BtnDemise")||n.equals("BtnLeave")){Member s=selected();int action=n.equals("BtnLeave")?5:n.equals("BtnDismiss")?6:7;confirm=new AlertDialog.Builder(activity).setTitle(R.string.ui_bang_hoi).setMessage(action==5?"Rời bang "+guild+"?\nPhí: "+leaveCost+" lượng, "+leaveRp+" điểm cống hiến. Thời gian chờ gia nhập bang khác: "+leaveHours+" giờ.":action==6?"Trục xuất "+s.name+"?\nPhí: "+leaveCost+" lượng.":"Chuyển chức bang chủ cho "+s.name+"?").setPositiveButton(R.string.action_confirm_explicit,(d,w)->send(action,action==5?null:s,0,0)).setNegativeButton(R.string.ui_huy_bo,null).show();}
 // Pushes the new state to the create sheet, then recomputes the buttons and redraws after any
 // change made above.
 if(createSheet!=null)createSheet.update(known,joined,pending,noticeSerial);buttons();if(panel!=null)panel.invalidate();}

/**
 * Parsed from fields 1 to 7 of an L or M record, in the order figure, position, online flag, name,
 * title, join time and effort.
 */
private static final class Member{final int figure,pos;final boolean online;final String name,title;final long joined;final int effort;Member(String[]s){figure=Integer.parseInt(s[1]);pos=Integer.parseInt(s[2]);online=s[3].equals("1");name=s[4];title=s[5];joined=Long.parseLong(s[6]);effort=Integer.parseInt(s[7]);}}
/**
 * Software layer rendering and a single pressed control make sure a tap starts and ends on the
 * same button.
 */
private class Panel extends View{final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);float scale,left,top;PcUi.Control pressed;Panel(){super(activity);setLayerType(LAYER_TYPE_SOFTWARE,null);}
/**
 * Fits the Main image into the view, leaving 16 px of horizontal and 24 px of vertical margin, and
 * centres it.
 */
@Override protected void onSizeChanged(int w,int h,int ow,int oh){PcUi.Control main=controls.get("Main");scale=Math.min(w/(main.w+16f),(h-24f)/main.h);left=(w-main.w*scale)/2;top=(h-main.h*scale)/2;}
/**
 * Draws only child controls over the Main image; settings buttons show the label for their current
 * digit instead of a fixed caption.
 */
@Override protected void onDraw(Canvas canvas){canvas.save();canvas.translate(left,top);canvas.scale(scale,scale);ui.image(canvas,controls.get("Main"),0,0);for(PcUi.Control c:controls.values())if(c.parent!=null){if(c.kind==PcUi.Kind.BUTTON){if(c.name.startsWith("JiyuPopup"))ui.button(canvas,c,settingLabel(Integer.parseInt(c.name.substring(9))));else ui.button(canvas,c);}else if(c.kind==PcUi.Kind.TEXT)ui.text(canvas,c,value(c.name));}
 // The clip keeps long names and extra rows inside the list area.
 PcUi.Control list=controls.get("List");paint.setTextSize(list.font);paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));canvas.save();canvas.clipRect(list.x,list.y,list.x+list.w,list.y+list.h);
 // Numbers rows from `start`, so page two begins at `start+1`. A blank title falls back to the
 // rank name. Each of the three columns is clipped on its own, and text is placed at `y-ascent` so
 // its top lines up with the row.
 for(int i=0;i<rows.size();i++){Member m=rows.get(i);float y=list.y+i*rowHeight();if(i==selected){paint.setColor(PcUi.rgb(list.value("SelItemBgColor","110,110,90"),0xff6e6e5a));canvas.drawRect(list.x,y,list.x+list.w,y+rowHeight(),paint);}paint.setColor(PcUi.rgb(list.value(m.online?"Color":"ColorOff","0,146,152"),0xffffff00));String[]texts={start+i+1+". "+m.name,m.title.isEmpty()?RANKS[m.figure]:m.title,lastOnline(m)};float[]x={list.x+3,list.x+132,list.x+246},w={126,110,90};for(int c=0;c<3;c++){canvas.save();canvas.clipRect(x[c],y,x[c]+w[c],y+rowHeight());canvas.drawText(texts[c],x[c],y-paint.getFontMetrics().ascent,paint);canvas.restore();}}
 // Undoes the list clip and then the panel transform, in that order.
 canvas.restore();canvas.restore();}
/**
 * Touches are mapped back into layout coordinates. Only the first button under the finger is
 * captured on down, and any press returns true so the later up event arrives.
 */
@Override public boolean onTouchEvent(MotionEvent e){float x=(e.getX()-left)/scale,y=(e.getY()-top)/scale;if(e.getActionMasked()==MotionEvent.ACTION_DOWN){pressed=null;for(PcUi.Control c:controls.values())if(c.kind==PcUi.Kind.BUTTON&&ui.hit(c,x,y)){pressed=c;c.pressed=true;break;}invalidate();return true;}
 // A button fires only if the finger is still on it when lifted. A tap on the list selects a row,
 // and a tap below the last row clears the selection.
 if(e.getActionMasked()==MotionEvent.ACTION_UP){if(pressed!=null){pressed.pressed=false;PcUi.Control c=pressed;pressed=null;if(ui.hit(c,x,y))activate(c.name);}else{PcUi.Control list=controls.get("List");if(x>=list.x&&x<list.x+list.w&&y>=list.y&&y<list.y+list.h){int i=(int)((y-list.y)/rowHeight());selected=i>=rows.size()?-1:i;buttons();}}invalidate();return true;}
 // A cancelled gesture releases the pressed button without activating it.
 if(e.getActionMasked()==MotionEvent.ACTION_CANCEL){if(pressed!=null)pressed.pressed=false;pressed=null;invalidate();}return true;}}
/**
 * `rank` is -1 until a rank button is tapped.
 */
private final class AssignPanel extends View{final Member member;float scale,left,top;int rank=-1;AssignPanel(Member m){super(activity);member=m;setLayerType(LAYER_TYPE_SOFTWARE,null);}
/**
 * Scaled like the main panel but capped at 2.5 so the small box is not blown up on large screens.
 */
@Override protected void onSizeChanged(int w,int h,int ow,int oh){PcUi.Control main=assignControls.get("Main");scale=Math.min(2.5f,Math.min(w/(main.w+16f),(h-24f)/main.h));left=(w-main.w*scale)/2;top=(h-main.h*scale)/2;}
/**
 * Enabled and checked states are worked out while drawing: only figure 3 may pick the top rank.
 * Confirm needs a chosen rank that differs from the current one, or a member whose position is not
 * 0, and no pending action.
 */
@Override protected void onDraw(Canvas canvas){canvas.save();canvas.translate(left,top);canvas.scale(scale,scale);ui.image(canvas,assignControls.get("Main"),0,0);for(PcUi.Control c:assignControls.values())if(c.parent!=null){if(c.kind==PcUi.Kind.TEXT)ui.text(canvas,c,c.name.equals("PlayerName")?member.name:c.name.equals("ErrorBox")?"Hiện tại: "+RANKS[member.figure]:c.name.equals("ErrorBox2")?(rank<0?"Chưa chọn chức vị":"Bổ nhiệm: "+RANKS[rank]):null);else if(c.kind==PcUi.Kind.BUTTON){int target=c.name.equals("BtnDirector")?2:c.name.equals("BtnManager")?1:c.name.equals("BtnMember")?0:-1;c.enabled=target!=2||figure==3;c.checked=target>=0&&rank==target;if(c.name.equals("BtnConfirm"))c.enabled=rank>=0&&(rank!=member.figure||member.pos!=0)&&pending==0;ui.button(canvas,c,target>=0?RANKS[target]:c.value("Label",""));}}canvas.restore();}
/**
 * Acts only on finger lift. Confirm sends action 8 with the chosen rank and closes the box only if
 * the send was accepted, while any other rank button just changes the selection.
 */
@Override public boolean onTouchEvent(MotionEvent e){if(e.getActionMasked()!=MotionEvent.ACTION_UP)return true;float x=(e.getX()-left)/scale,y=(e.getY()-top)/scale;for(PcUi.Control c:assignControls.values())if(c.kind==PcUi.Kind.BUTTON&&ui.hit(c,x,y)){if(c.name.equals("BtnCancel")){assign.dismiss();assign=null;}else if(c.name.equals("BtnConfirm")){if(send(8,member,rank,0)){assign.dismiss();assign=null;}}else rank=c.name.equals("BtnDirector")?2:c.name.equals("BtnManager")?1:0;invalidate();break;}return true;}}
}
