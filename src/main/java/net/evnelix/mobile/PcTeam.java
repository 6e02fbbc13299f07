/*
 * Runs the team management panel: it loads the control layout and the leadership table from
 * assets, mirrors the team state that PreviewActivity.teamSnapshot reports, and sends the user's
 * choices back as numeric codes through PreviewActivity.teamAction. update() is the single place
 * that parses the snapshot. It refreshes members, nearby players, the prompt dialog, notices and
 * the button states, and then redraws the Panel. The Panel draws everything in layout units scaled
 * to the screen and turns touches into selections, scrolling and button activations. show() opens
 * the panel, close() hides it, and stop() also drops any open prompt and forgets which prompts
 * were shown.
 */
package net.evnelix.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.evnelix.mobile.PcUi.Control;
import net.evnelix.mobile.preview.R;

final class PcTeam {
  /**
   * Faction indexes outside 0..length-1 fall back to the last entry, both in the list rows and in
   * the member info dialog.
   */
  private static final String[] FACTIONS = {"TL", "TV", "ĐM", "NĐ", "NM", "TY", "TN", "CB", "VĐ", "CL", "HS", "VH", "TD", "MG", "BĐ", "!!"};
  /**
   * lastPrompt is the id of the last prompt shown, so the same request is not asked twice.
   * promptSerial is the id of the prompt now open, so update() can tell when it has gone from the
   * snapshot. noticeSerial is the last notice id seen, so each notice is toasted once.
   */
  private int lastPrompt, promptSerial, noticeSerial;
  private boolean ready;
  /**
   * A captain of 0 means the player is in no team, and the player leads when captain equals self.
   */
  private int self, captain;
  private boolean open;
  /**
   * pendingUntil is an elapsedRealtime deadline before which every button is disabled.
   */
  private long pendingUntil, leadExp;
  private int leadLevel;
  /**
   * Each entry is {experience threshold, team size limit}, ordered by level, so index i describes
   * level i+1.
   */
  private final List<long[]> leadership = new ArrayList<>();
  private final List<Row> members = new ArrayList<>(), nearby = new ArrayList<>();
  private final Map<String, PcUi.Control> controls;
  private final PreviewActivity activity;
  private final PcUiRenderer ui;
  private Dialog dialog; private AlertDialog prompt;
  private Panel panel;
  /**
   * A value of 0 means nothing is selected; update() resets a selection to 0 when its row
   * disappears.
   */
  private int selectedMember, selectedNearby;
  /**
   * Throws IOException if a required control is missing, the leadership table holds a non-numeric
   * value, or the table has no usable rows, so a PcTeam never exists without these.
   */
  PcTeam(PreviewActivity activity) throws IOException {
    this.activity = activity;
    ui = new PcUiRenderer(activity.pcSprites());
    try (Reader in = new InputStreamReader(activity.getAssets().open("UiTeamManage.ini"), StandardCharsets.UTF_8)) {
      controls = PcUi.read(in, "");
    }
    for (String name : new String[] {"Main", "Cancel", "MemberList", "NearbyList", "CloseTeam"}) {
      if (!controls.containsKey(name)) throw new IOException("Missing team control " + name);
    }
    PcUi.bind(controls, "Main", PcUi.Kind.IMAGE, null);
    for (String name : new String[] {"Title", "MyTeam", "m_TitleNear", "LeaderAbility", "LeaderTeamSize"}) PcUi.bind(controls, name, PcUi.Kind.TEXT, "Main");
    for (String name : new String[] {"Invite", "Kick", "Appoint", "Leave", "Dismiss", "Refresh", "CloseTeam", "Cancel"}) PcUi.bind(controls, name, PcUi.Kind.BUTTON, "Main");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(activity.getAssets().open("team-lead.tsv"), StandardCharsets.ISO_8859_1))) {
      // The first line is a header and is skipped. Lines with fewer than three tab-separated
      // fields are ignored, and columns 1 and 2 become the threshold and the size limit.
      r.readLine(); for (String l; (l = r.readLine()) != null; ) { String[] a = l.split("\t"); if (a.length >= 3) leadership.add(new long[] {Long.parseLong(a[1].trim()), Long.parseLong(a[2].trim())}); }
    } catch (NumberFormatException e) { throw new IOException("Invalid leadership table", e); }
    if (leadership.isEmpty()) throw new IOException("Missing leadership levels");
  }

  /**
   * Parses as long and then narrows to int, so any value outside the int range wraps instead of
   * failing.
   */
  private static int number(String value) { return (int) Long.parseLong(value); }
  void close() { if (dialog != null) { dialog.dismiss(); dialog = null; panel = null; } }
  /**
   * Resetting lastPrompt and promptSerial lets a request that is still pending be prompted again
   * after a restart.
   */
  void stop() { close(); if (prompt != null) { prompt.dismiss(); prompt = null; } lastPrompt = promptSerial = 0; }

  /**
   * Refreshes the state first and opens nothing unless the snapshot says the team feature is
   * ready. The dialog is full screen with a transparent background, so the Panel does its own
   * centring. It then asks for a fresh snapshot with code 1.
   */
  void show() {
    close(); update(); if (!ready) return;
    dialog = new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); panel = new Panel();
    dialog.setContentView(panel); dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.show(); dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    PreviewActivity.teamAction(1, 0);
  }

  /**
   * Codes used here: 1 refresh, 2 toggle the team's open state, 3 invite, 4 leave or dismiss, 5
   * kick, 6 appoint, 7 accept a prompt, 8 decline it. If the request is refused, only a toast is
   * shown and no lock is set.
   */
  private void action(int code, int id) {
    if (!PreviewActivity.teamAction(code, id)) { Toast.makeText(activity, R.string.ui_thao_tac_to_doi_chua_san_sang_hay_lam_moi_danh_sach, Toast.LENGTH_SHORT).show(); return; }
    // Buttons stay disabled for a moment while the action is processed.
    pendingUntil = SystemClock.elapsedRealtime() + 1000; if (code == 3) Toast.makeText(activity, R.string.ui_da_gui_loi_moi_gia_nhap_to_doi, Toast.LENGTH_SHORT).show();
    // enable() compares times only when it is called, so the buttons turn back on at the first
    // updateButtons() run (from update() or another action) after the second has passed.
    updateButtons(); if (panel != null) panel.invalidate();
  }

  /**
   * An empty or null snapshot leaves every field as it was. Row 0 is the header, and each later
   * row is tagged M (member), N (nearby), P (prompt) or E (notice).
   */
  void update() {
    final String[] rows = PreviewActivity.teamSnapshot();
    if (rows == null || rows.length == 0) return;
    final String[] header = rows[0].split("\t");
    // Header fields: ready flag, own id, captain id, open flag, leadership experience, reported
    // leadership level.
    ready = number(header[0]) != 0; self = number(header[1]); captain = number(header[2]);
    open = number(header[3]) != 0; leadExp = Long.parseLong(header[4]); leadLevel = number(header[5]);
    members.clear(); nearby.clear(); boolean promptPresent = false; String[] pending = null;
    for (int i = 1; i < rows.length; i++) {
      // The limit -1 keeps trailing empty fields, so a row ending in an empty name still has index
      // 4.
      final String[] f = rows[i].split("\t", -1);
      if (f[0].equals("M")) members.add(new Row(f));
      else if (f[0].equals("N")) nearby.add(new Row(f));
      else if (f[0].equals("P")) {
        // Field 3 is the ask flag. While the player is in a team, prompts whose flag is 0 are
        // skipped and only join requests remain.
        if (captain != 0 && number(f[3]) == 0) continue;
        int request = number(f[1]) ; if (request == promptSerial) promptPresent = true;
        // Only the first unseen prompt that PreviewActivity does not handle itself is kept; the
        // others wait for a later update.
        if (pending == null && request != lastPrompt && !PreviewActivity.autoHandlesTeamPrompt(request)) pending = f;
      } else if (f[0].equals("E")) {
        int notice = number(f[1]);
        // A notice is toasted only when its id changes, it is nonzero, the feature is ready and
        // the text is non-empty.
        if (notice != noticeSerial) { noticeSerial = notice; if (ready && notice != 0 && !f[2].isEmpty()) Toast.makeText(activity, f[2], Toast.LENGTH_SHORT).show(); }
      }
    }
    // When the feature stops being ready, the panel and prompt close, and noticeSerial is cleared
    // so the next notice counts as new.
    if (!ready) { noticeSerial = 0; stop(); return; }
    // Closes the open prompt once its request is no longer listed, for example after it was
    // answered elsewhere.
    if (prompt != null && !promptPresent) { prompt.dismiss(); prompt = null; }
    if (prompt == null && pending != null) {
      // Setting lastPrompt at once keeps the next update from building the same dialog again.
      // Confirm sends 7, while decline or back sends 8.
      final int id = number(pending[1]); final boolean ask = number(pending[3]) != 0; promptSerial = id; lastPrompt = id;
      prompt = new AlertDialog.Builder(activity).setTitle(R.string.ui_to_doi)
          .setMessage(activity.getString(ask ? R.string.team_join_request : R.string.team_invitation, pending[4]))
          .setPositiveButton(R.string.action_confirm, (x, y) -> { action(7, id); prompt = null; })
          .setNegativeButton(R.string.action_decline, (x, y) -> { action(8, id); prompt = null; }).create();
      prompt.setOnCancelListener(x -> { action(8, id); prompt = null; }); prompt.show();
    }
    // Drops selections whose rows disappeared, so Kick, Appoint and Invite cannot act on players
    // who are gone.
    if (members.stream().noneMatch(row -> row.id == selectedMember)) selectedMember = 0;
    if (nearby.stream().noneMatch(row -> row.id == selectedNearby)) selectedNearby = 0;
    updateButtons(); if (panel != null) panel.invalidate();
  }

  private void enable(String name, boolean enabled) {
    final PcUi.Control c = controls.get(name);
    // Every button also depends on ready and on the post-action lock, whatever the rule passed in.
    if (c != null) c.enabled = ready && enabled && SystemClock.elapsedRealtime() >= pendingUntil;
  }

  private void updateButtons() {
    // Invite needs a nearby selection and either no team or leadership. Kick and Appoint need
    // leadership and a selected member other than oneself. Leave is for non-leader members, while
    // Dismiss is only for the leader.
    boolean leader = captain != 0 && captain == self, joined = captain != 0;
    enable("Invite", selectedNearby != 0 && (!joined || leader));
    enable("Kick", leader && selectedMember != 0 && selectedMember != self);
    enable("Appoint", leader && selectedMember != 0 && selectedMember != self);
    enable("Leave", joined && !leader);
    enable("Dismiss", leader);
    enable("CloseTeam", !joined || leader);
    // Leave and Dismiss share one action code (4), and only the one that fits the player's role is
    // shown.
    controls.get("Leave").visible = !leader;
    controls.get("Dismiss").visible = leader;
    controls.get("CloseTeam").checked = leader && open;
  }

  // Uses the reported level when known, otherwise derives it from the leadership experience.
  private int level() {
    if (leadLevel > 0) return Math.min(leadership.size(), leadLevel);
    if (leadExp <= 0) return 1;
    // For example, with thresholds 100, 300 and 600, an experience of 250 first falls below 300 at
    // index 1 and gives level 2, while 700 passes them all and gives level 3.
    for (int i = 0; i < leadership.size(); i++) if (leadExp < leadership.get(i)[0]) return i + 1;
    return leadership.size();
  }

  /**
   * Refreshes first so the menu reflects the latest snapshot. If several rows share the id, the
   * last one wins, and an id no longer listed opens nothing.
   */
  void memberMenu(int id) {
    update(); Row selected = null; for (Row row : members) if (row.id == id) selected = row;
    if (selected == null) return;
    final Row target = selected;
    final ArrayList<String> choices = new ArrayList<>(); choices.add("Thông tin");
    // Follow is offered for everyone except oneself, and Kick and Appoint only when the player
    // leads and the target is someone else.
    if (id != self) choices.add("Theo sau"); if (captain == self && id != self) { choices.add("Trục xuất"); choices.add("Nhường chức"); }
    // The handler picks its action by comparing label strings, so the labels added above must
    // match the ones compared here and in the code 5/6 choice.
    new AlertDialog.Builder(activity).setTitle(selected.name).setItems(choices.toArray(new String[0]), (dialog, which) -> {
      String action = choices.get(which);
      if (action.equals("Theo sau")) activity.followTeamMember(target.name, id == captain);
      else if (action.equals("Thông tin")) new AlertDialog.Builder(activity).setTitle(target.name).setMessage(activity.getString(R.string.team_member_info, target.level, FACTIONS[target.faction >= 0 && target.faction < FACTIONS.length ? target.faction : FACTIONS.length - 1]))
          .setPositiveButton(R.string.action_close, null).show();
      else new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.team_action_confirm, action, target.name))
          .setNegativeButton(R.string.action_cancel, null).setPositiveButton(R.string.action_confirm, (z, w) -> action(action.equals("Trục xuất") ? 5 : 6, target.id)).show();
    }).show();
  }

  /**
   * Both Leave and Dismiss send code 4, and Refresh re-reads the local snapshot before requesting
   * a new one.
   */
  private void activate(String name) {
    if (name.equals("Cancel")) close();
    else if (name.equals("Refresh")) { update(); action(1, 0); }
    else if (name.equals("Invite")) action(3, selectedNearby);
    else if (name.equals("Kick")) action(5, selectedMember);
    else if (name.equals("Appoint")) action(6, selectedMember);
    else if (name.equals("Leave") || name.equals("Dismiss")) action(4, 0);
    else if (name.equals("CloseTeam")) action(2, 0);
  }

  /**
   * Fields 1 to 4 are id, level, faction and name, and field 0 holds the tag that update() already
   * checked.
   */
  private static final class Row { final int id, level, faction; final String name; Row(String[] f) { id = number(f[1]); level = number(f[2]); faction = number(f[3]); name = f[4]; } }

  /**
   * Draws in the layout units of the ini file, with a uniform scale and offsets so the Main image
   * is centred. Touches are mapped back into the same units.
   */
  private final class Panel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float scale, left, top, startX, startY;
    private boolean dragging, flicking;
    private Control active;
    private int memberOffset, nearOffset;
    private Control pressed;
    private int startOffset;
    private long pressTime;

    Panel() { super(activity); setLayerType(View.LAYER_TYPE_SOFTWARE, null); }

    @Override protected void onSizeChanged(int width, int height, int oldw, int oldh) {
      // Leaves a margin of 16 units across and 24 pixels down. For example, a width of 1080 with
      // Main 524 wide gives 1080/540 = 2, a height of 1920 with Main 400 high gives 1896/400 =
      // 4.74, and the smaller value, 2, is used, so left = (1080 - 1048) / 2 = 16.
      final Control main = controls.get("Main"); scale = Math.min(width / (main.w + 16f), (height - 24f) / main.h);
      left = (width - main.w * scale) / 2f; top = (height - main.h * scale) / 2f;
    }

    /**
     * Each row takes font + 1 units, so a list 120 units high with font 11 holds 10 rows. At least
     * one row is always assumed.
     */
    private int capacity(Control c) { return Math.max(1, (int) c.h / (c.font + 1)); }

    private void rows(Canvas canvas, String name, List<Row> rows, int selectedId) {
      final Control list = controls.get(name); final int capacity = capacity(list), max = Math.max(0, rows.size() - capacity);
      // Writing the clamped offset back means a list that shrank no longer scrolls past its end.
      int offset = name.equals("MemberList") ? (memberOffset = Math.min(memberOffset, max)) : (nearOffset = Math.min(nearOffset, max));
      canvas.save(); canvas.clipRect(list.x, list.y, list.x + list.w, list.y + list.h); paint.setTextSize(list.font); paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
      for (int i = offset; i < Math.min(rows.size(), offset + capacity); i++) {
        // The number shown before each name is the row's position in the whole list, not in the
        // visible window.
        Row row = rows.get(i); float y = list.y + (i - offset) * (list.font + 1);
        if (row.id == selectedId) { paint.setColor(PcUi.rgb(list.value("SelBgColor", "140,121,99"), 0xff8c7963)); canvas.drawRect(list.x, y, list.x + list.w, y + list.font + 1, paint); }
        paint.setColor(PcUi.rgb(list.value(row.id == selectedId ? "SelColor" : "MsgColor", "202,230,171"), Color.WHITE)); paint.setShadowLayer(1, 0, 1, Color.BLACK);
        String faction = FACTIONS[row.faction >= 0 && row.faction < FACTIONS.length ? row.faction : FACTIONS.length - 1];
        // In the nearby list the level and faction column ends where the invite label starts,
        // while in the member list it reaches the right edge.
        float actionX = name.equals("NearbyList") ? controls.get("NearbyListAction").x - list.x : list.w; String suffix = " " + row.level + " " + faction; String label = (i + 1) + " " + row.name;
        // Shorten the name until the row fits in front of the level column.
        while (label.length() > 1 && paint.measureText(label + suffix) > actionX - 4) label = label.substring(0, label.length() - 1);
        // The font ascent is negative, so subtracting it moves the baseline down to where the
        // glyph tops touch y.
        float baseline = y - paint.getFontMetrics().ascent; canvas.drawText(label, list.x + 2, baseline, paint);
        canvas.drawText(suffix, list.x + actionX - paint.measureText(suffix) - 2, baseline, paint);
        // The invite label is grey when the player is in a team but does not lead it, matching the
        // Invite button rule.
        if (name.equals("NearbyList")) { paint.setColor(captain == 0 || captain == self ? 0xffcae6ab : 0xff888888); canvas.drawText("mời nhóm", controls.get("NearbyListAction").x, baseline, paint); }
        paint.clearShadowLayer();
      }
      canvas.restore();
      // The thumb moves from the top of the track (offset 0) to its bottom (offset max). It is
      // drawn only when the list can scroll, so max is never 0 in the division.
      if (name.equals("NearbyList") && max > 0) { Control scroll = controls.get("NearbyScroll"), thumb = controls.get("NearbyScroll_Btn"); if (scroll != null && thumb != null) ui.image(canvas, thumb, scroll.x, scroll.y + (scroll.h - thumb.h) * offset / max); }
    }

    @Override protected void onDraw(Canvas canvas) {
      canvas.save(); canvas.translate(left, top); canvas.scale(scale, scale); ui.image(canvas, controls.get("Main"), 0, 0);
      // With a reported level, progress is measured as the previous level's threshold against this
      // level's. Otherwise the raw experience is used: for thresholds 100 and 300 and experience
      // 250, the result is 25000/300 = 83%.
      int level = level(); long current = leadLevel > 0 ? (level > 1 ? leadership.get(level - 2)[0] : 0) : leadExp, required = leadership.get(level - 1)[0];
      for (Control c : controls.values()) if (c.parent != null) {
        if (c.kind == PcUi.Kind.BUTTON) ui.button(canvas, c);
        else if (c.kind == PcUi.Kind.TEXT) { String text = null; if (c.name.equals("LeaderAbility")) { text = "Tài lãnh đạo: " + level + (level >= 100 ? " (MAX)" : " (" + (required > 0 ? 100 * current / required : 0) + "%)"); } else if (c.name.equals("LeaderTeamSize")) text = "Giới hạn tổ đội: " + leadership.get(level - 1)[1] + " người"; ui.text(canvas, c, text); }
      }
      rows(canvas, "MemberList", members, selectedMember); rows(canvas, "NearbyList", nearby, selectedNearby); canvas.restore();
    }

    private boolean within(Control c, float x, float y) { return c != null && x >= c.x && x < c.x + c.w && y >= c.y && y < c.y + c.h; }
    @Override public boolean onTouchEvent(MotionEvent event) {
      // Reverses the translate and scale of onDraw, so touches and control bounds are compared in
      // layout units.
      float x = (event.getX() - left) / scale, y = (event.getY() - top) / scale;
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        startX = x; startY = y; pressTime = SystemClock.elapsedRealtime(); dragging = flicking = false; pressed = null; active = null;
        // The first button hit in map order takes the touch, and list scrolling is then not
        // considered.
        for (Control c : controls.values()) if (c.kind == PcUi.Kind.BUTTON && ui.hit(c, x, y)) { pressed = c; c.pressed = true; break; }
        // A touch on the scroll track drives the nearby list directly. startOffset falls back to
        // nearOffset when no list is active, and then goes unused.
        if (pressed == null) { if (within(controls.get("NearbyScroll"), x, y)) { active = controls.get("NearbyList"); flicking = true; } else if (within(controls.get("MemberList"), x, y)) active = controls.get("MemberList"); else if (within(controls.get("NearbyList"), x, y)) active = controls.get("NearbyList"); startOffset = active != null && active.name.equals("MemberList") ? memberOffset : nearOffset; }
        invalidate(); return true;
      }
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
        // Movement over 5 layout units turns the press into a drag, and a drag never counts as a
        // tap afterwards.
        if (Math.hypot(x - startX, y - startY) > 5) dragging = true;
        // Flicking maps the finger's height within the list box straight to an offset. Dragging
        // shifts one row for each font + 1 units moved, and moving up scrolls down. Both are
        // clamped to 0..max.
        if (active != null && (dragging || flicking)) { boolean members = active.name.equals("MemberList"); int max = Math.max(0, (members ? PcTeam.this.members : nearby).size() - capacity(active)), offset = flicking ? Math.round(max * (y - active.y) / active.h) : startOffset + Math.round((startY - y) / (active.font + 1)); offset = Math.max(0, Math.min(max, offset)); if (members) memberOffset = offset; else nearOffset = offset; }
        invalidate(); return true;
      }
      if (event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL) return true;
      // Only an ACTION_UP with no drag or flick is a tap, and a cancelled gesture just releases
      // the pressed button.
      boolean tap = event.getActionMasked() == MotionEvent.ACTION_UP && !dragging && !flicking;
      // A button fires only if the finger is still on it when lifted. A list tap selects the row
      // under the finger, and a member held 500 ms or more opens the member menu. A nearby tap at
      // or right of the invite label sends an invite once Invite has been re-enabled for the new
      // selection.
      if (pressed != null) { pressed.pressed = false; Control button = pressed; pressed = null; if (tap && ui.hit(button, x, y)) activate(button.name); }
      else if (tap && active != null && within(active, x, y)) { boolean members = active.name.equals("MemberList"); List<Row> rows = members ? PcTeam.this.members : nearby; int index = (members ? memberOffset : nearOffset) + (int) ((y - active.y) / (active.font + 1)); if (index >= 0 && index < rows.size()) { int id = rows.get(index).id; if (members) { selectedMember = id; if (SystemClock.elapsedRealtime() - pressTime >= 500) memberMenu(selectedMember); } else selectedNearby = id; updateButtons(); if (!members && x >= controls.get("NearbyListAction").x && controls.get("Invite").active()) action(3, selectedNearby); } }
      active = null; invalidate(); return true;
    }
  }
}
