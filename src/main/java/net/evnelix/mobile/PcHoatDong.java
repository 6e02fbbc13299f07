/*
 * Shows an activity window whose first tab is attendance: it decodes one server text into daily
 * and weekly reward grids plus claim flags, points, VIP days and a server date, then draws them
 * and opens reward details on touch. show takes the current reward state, sends a service request
 * and calls update. update reparses only when the attendance revision changes. parse fills the
 * arrays and fields that draw, touch and hasClaimableReward read. Full and embedded modes use
 * different layouts, and touch repeats each mode's draw coordinates for its hit tests.
 */
package net.evnelix.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.Calendar;

final class PcHoatDong extends PcRewardWindow {
  /**
   * Parallel to LAYOUTS: selected indexes both, so the two arrays must keep the same order and
   * length.
   */
  private static final String[] TAB_LABELS = {"Điểm danh", "Tống Kim", "Vận Tiêu", "Liên Đấu", "Phong Lăng Độ", "Thủ Thành", "Vượt Ải", "Thiên Bảo Khố", "Dã Tẩu", "Bao Vạn Đồng", "Quà Huy Hoàng"};
  private static final String[] LAYOUTS = {"Layout_DiemDanh", "Layout_TongKim", "Layout_VanTieu", "Layout_LienDau", "Layout_PLD", "Layout_ThuThanh", "Layout_VuotAi", "Layout_TBK", "Layout_DaTau", "Layout_BaoVanDong", "Layout_QuaHuyHoang"};
  /**
   * Eight days with two slots each: the even index is the free reward and the odd index is the VIP
   * reward; index 14/15 is the seven-day entry.
   */
  private final Reward[] daily = new Reward[16];
  /**
   * Four milestones of two rows of four: index = milestone*8 + row*4 + item, and row 1 is the VIP
   * row.
   */
  private final Reward[] weekly = new Reward[32];
  /**
   * Entries 0–6 are weekdays starting Monday; entry 7 is the full-week slot, which counts as
   * reached only when its value is 7.
   */
  private final int[] dayClaim = new int[8];
  private final int[] dayVip = new int[8];
  private final int[] weekVip = new int[4];
  private int point;
  private int vipRemain;
  private int vipPrice;
  private int serverDay;
  private int serverMonth;
  private int serverYear;
  private boolean vip;
  private int selected;
  private int world;
  /**
   * -1 means nothing has been parsed yet, so update always parses the first data and
   * hasClaimableReward reports false until then.
   */
  private int revision = -1;
  private final PcUi.Control close, checkIn, vipButton, pointText, vipRemainText, vipPriceText;

  PcHoatDong(PreviewActivity owner) throws IOException {
    super(owner, "UiHoatDong");
    bind(PcUi.Kind.BUTTON, "CloseBtn", "Tab_Button", "DiemDanhButton", "DangKyGoiThangButton");
    bind(PcUi.Kind.TEXT, "TextDiemTichLuy", "TextThoiGianGoiThang", "TextGiaTheThang", "TextDacQuyenVIP");
    // Every layout image is bound so draw can look up the background for any tab by
    // LAYOUTS[selected].
    for (String layoutName : LAYOUTS) bind(PcUi.Kind.IMAGE, layoutName);
    close = controls.get("CloseBtn"); checkIn = controls.get("DiemDanhButton"); vipButton = controls.get("DangKyGoiThangButton");
    pointText = controls.get("TextDiemTichLuy"); vipRemainText = controls.get("TextThoiGianGoiThang"); vipPriceText = controls.get("TextGiaTheThang");
    PcUi.Control sourceTab = controls.get("Tab_Button");
    // The source tab serves only as a template; the visible tabs are its copies.
    if (sourceTab != null) sourceTab.visible = false;
    if (checkIn != null) {
      // Place the buttons beside the information panel.
      checkIn.x = 250; checkIn.y = 91;
    }
    if (vipButton != null) {
      vipButton.x = 382; vipButton.y = 91;
    }
    for (int i = 0; i < TAB_LABELS.length; i++) {
      // Tab i sits 31 px below the previous one, for example tab 3 at y=178; its key "Tab_3" is
      // parsed back to the index in activate.
      PcUi.Control tab = copy("Tab_Button", "Tab_" + i, 50, 85 + i * 31);
      if (tab != null) {
        tab.kind = PcUi.Kind.BUTTON;
        tab.visible = true;
      }
    }
  }

  @Override void show() {
    super.show();
    PcRewardState state = PcRewardState.read(); world = state.world;
    sent(PreviewActivity.serviceAction(13, world, 1, 10));
    update(state);
  }

  void update(PcRewardState state) {
    if (!opened()) return;
    // An offline state closes the window instead of redrawing it.
    if (!state.online) { dismiss(); return; }
    world = state.world;
    // Skipping a repeated revision avoids reparsing and redrawing unchanged data.
    if (state.attendance.revision == revision) return;
    revision = state.attendance.revision;
    parse(state.attendance.data);
    invalidate();
  }

  private void parse(String data) {
    // The arrays are cleared first so slots that are absent from the new data draw empty.
    for (int i = 0; i < daily.length; i++) daily[i] = null;
    for (int i = 0; i < weekly.length; i++) weekly[i] = null;
    for (int i = 0; i < dayClaim.length; i++) dayClaim[i] = 0;
    for (int i = 0; i < dayVip.length; i++) dayVip[i] = 0;
    for (int i = 0; i < weekVip.length; i++) weekVip[i] = 0;
    // Limit 2 splits only at the first "/", so any later "/" stays in the reward section. The
    // scalar section holds up to 23 numbers: 8 day claims, VIP flag, points, VIP days, day, month,
    // year, 7 day-VIP flags, 4 week-VIP flags and price. Reading stops quietly when the tokens run
    // out.
    String[] sections = data.split("/", 2); String[] scalar = split(sections.length > 0 ? sections[0] : "", "\\s+"); int p = 0;
    for (int i = 0; i < 8 && p < scalar.length; i++) dayClaim[i] = PcRewardState.num(scalar[p++]);
    if (p < scalar.length) vip = PcRewardState.num(scalar[p++]) != 0;
    if (p < scalar.length) point = PcRewardState.num(scalar[p++]);
    if (p < scalar.length) vipRemain = PcRewardState.num(scalar[p++]);
    // Server date as day, month, year.
    if (p < scalar.length) serverDay = PcRewardState.num(scalar[p++]);
    if (p < scalar.length) serverMonth = PcRewardState.num(scalar[p++]);
    if (p < scalar.length) serverYear = PcRewardState.num(scalar[p++]);
    for (int i = 0; i < 7 && p < scalar.length; i++) dayVip[i] = PcRewardState.num(scalar[p++]);
    for (int i = 0; i < 4 && p < scalar.length; i++) weekVip[i] = PcRewardState.num(scalar[p++]);
    if (p < scalar.length) vipPrice = PcRewardState.num(scalar[p++]);
    if (sections.length < 2) return;
    // "@" separates the daily group (first) from the weekly milestone group (second).
    String[] rewardGroups = split(sections[1], "@");
    if (rewardGroups.length > 0) {
      String[] days = split(rewardGroups[0], "#");
      for (int day = 0; day < days.length && day < 8; day++) {
        // Each day is "free|vip", so day 3's VIP reward lands at daily[7].
        String[] pair = split(days[day], "\\|");
        for (int j = 0; j < pair.length && j < 2; j++) daily[day * 2 + j] = Reward.parse(pair[j]);
      }
    }
    if (rewardGroups.length > 1) {
      String[] milestones = split(rewardGroups[1], "#");
      for (int milestone = 0; milestone < milestones.length && milestone < 4; milestone++) {
        String[] pair = split(milestones[milestone], "\\|");
        for (int j = 0; j < pair.length && j < 2; j++) {
          // Each half of a milestone lists up to four rewards split by ";". For example, the third
          // VIP item of milestone 2 goes to weekly[2*8+4+2] = weekly[22].
          String[] rewards = split(pair[j], ";");
          for (int k = 0; k < rewards.length && k < 4; k++) weekly[milestone * 8 + j * 4 + k] = Reward.parse(rewards[k]);
        }
      }
    }
  }

  /**
   * A slot is checked only if its day was claimed. Free slots need nothing more. The seven-day VIP
   * slot needs only the VIP flag, and other VIP slots also need that day's VIP flag.
   */
  private boolean dailyChecked(int index) {
    int day = index / 2;
    if (dayClaim[day] == 0) return false;
    if (day == 7) return dayClaim[day] == 7 && (index % 2 == 0 || vip);
    return index % 2 == 0 || vip && dayVip[day] != 0;
  }

  /** True when today's attendance, by server date if valid, is not yet claimed. */
  @Override boolean hasClaimableReward() {
    if (revision < 0) return false;
    Calendar calendar = Calendar.getInstance();
    // A range check comes first, then non-lenient parsing; getTime throws for dates such as 31
    // February, and the code falls back to the device date.
    if (serverYear >= 2000 && serverMonth >= 1 && serverMonth <= 12 && serverDay >= 1 && serverDay <= 31) {
      try {
        calendar.clear(); calendar.setLenient(false);
        calendar.set(serverYear, serverMonth - 1, serverDay);
        calendar.getTime();
      } catch (IllegalArgumentException ignored) {
        calendar = Calendar.getInstance();
      }
    }
    // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (+5)%7 maps Monday to 0 and Sunday to 6;
    // the seven-day entry 7 is never tested here.
    int day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    return dayClaim[day] == 0;
  }

  private boolean weeklyChecked(int index) {
    int group = index / 8;
    // Milestone g unlocks at (g+1)*7 points, so 15 points reach groups 0 and 1 only.
    if (point < (group + 1) * 7) return false;
    return (index % 8) < 4 || vip && weekVip[group] != 0;
  }

  /**
   * Embedded mode uses a fixed 590 px content height; otherwise the window height is used.
   */
  @Override float contentHeight() { return embedded() ? 590 : height; }

  @Override void draw(Canvas canvas) {
    if (embedded()) { drawAttendance(canvas); return; }
    root(canvas); ui.image(canvas, controls.get(LAYOUTS[selected]), 0, 0); ui.button(canvas, close);
    for (int i = 0; i < TAB_LABELS.length; i++) { PcUi.Control tab = controls.get("Tab_" + i); tab.checked = i == selected; ui.button(canvas, tab, TAB_LABELS[i]); }
    // Only the attendance tab has content; the other tabs show just their background layout.
    if (selected != 0) return;
    ui.button(canvas, checkIn, "Điểm danh"); ui.button(canvas, vipButton, vipRemain > 0 ? "VIP còn " + vipRemain + " ngày" : "Kích hoạt ngay");
    ui.text(canvas, pointText, "Tích Lũy: " + point + " điểm");
    ui.text(canvas, vipRemainText, "Vip Tháng: " + vipRemain + " ngày");
    ui.text(canvas, vipPriceText, vipPrice + " xu");
    PcUi.Control detail = controls.get("TextDacQuyenVIP");
    if (detail != null) {
      String[] lines = {"[ Đặc quyền VIP tháng ]", "Thêm rất nhiều quà khi điểm danh", "Bán rác, mở shop, mở rương tái chế không còn phí", "Auto Dã Tẩu nhanh hơn"};
      for (int i = 0; i < lines.length; i++) featureLine(canvas, detail, lines[i], detail.y + 18 * i);
    }
    for (int i = 0; i < 16; i++) {
      // Free slots form a block of four per row and VIP slots sit 271 px to the right. For
      // example, i=9 (day 4, VIP) gives x=476, y=371; touch repeats these formulas.
      float x = 205 + (i / 2) % 4 * 45 + (i % 2) * 271, y = 323 + (i / 2) / 4 * 48;
      reward(canvas, daily[i], x, y, dailyChecked(i)); if (i % 2 == 1 && daily[i] != null) vipBadge(canvas, x, y);
    }
    for (int i = 0; i < 32; i++) {
      // Each milestone takes two rows, and milestones sit 165 px apart side by side. For example,
      // i=22 gives x=418, y=505.
      float x = 10 + (i % 4) * 39 + (i / 4) / 2 * 165, y = 458 + ((i / 4) % 2) * 47;
      reward(canvas, weekly[i], x, y, weeklyChecked(i)); if (i % 8 >= 4 && weekly[i] != null) vipBadge(canvas, x, y);
    }
    claimableDot(canvas, checkIn, hasClaimableReward());
  }

  /** Compact attendance view used when the window is embedded. */
  private void drawAttendance(Canvas canvas) {
    label(canvas, "Điểm tích lũy: " + point, 20, 70, 210, 22, 14, 0xFFFFD94E);
    label(canvas, "VIP tháng: " + vipRemain + " ngày · " + vipPrice + " xu", 20, 93, 220, 20, 12, 0xFFD7CFAF);
    ui.button(canvas, checkIn, "Điểm danh"); ui.button(canvas, vipButton, vipRemain > 0 ? "VIP còn " + vipRemain + " ngày" : "Kích hoạt VIP");
    label(canvas, "Quà điểm danh", 20, 125, 480, 22, 14, 0xFF62FC03);
    for (int i = 0; i < 8; i++) {
      // Four days per 125 px row, with rewards 20 px below the label; touch uses y=174, which is
      // 154+20, so the two must change together.
      float x = 20 + (i % 4) * 125, y = 154 + (i / 4) * 78;
      label(canvas, i == 7 ? "Đủ 7 ngày" : "Ngày " + (i + 1), x, y, 112, 18, 11, 0xFFFFFFFF);
      for (int j = 0; j < 2; j++) { int index = i * 2 + j; float rx = x + j * 42, ry = y + 20; reward(canvas, daily[index], rx, ry, dailyChecked(index)); if (j == 1 && daily[index] != null) vipBadge(canvas, rx, ry); }
    }
    label(canvas, "Quà tích lũy tuần", 20, 315, 480, 22, 14, 0xFF00FEEA);
    for (int milestone = 0; milestone < 4; milestone++) {
      // Milestones form a 2×2 grid; reward rows start 20 px below the label and are 42 px apart,
      // matching the 364 origin in touch.
      float x = 20 + (milestone % 2) * 250, y = 344 + (milestone / 2) * 105;
      label(canvas, "Mốc " + ((milestone + 1) * 7) + " điểm", x, y, 220, 18, 11, 0xFFFFFFFF);
      for (int row = 0; row < 2; row++) for (int item = 0; item < 4; item++) {
        int index = milestone * 8 + row * 4 + item; float rx = x + item * 42, ry = y + 20 + row * 42;
        reward(canvas, weekly[index], rx, ry, weeklyChecked(index)); if (row == 1 && weekly[index] != null) vipBadge(canvas, rx, ry);
      }
    }
    claimableDot(canvas, checkIn, hasClaimableReward());
  }

  private void vipBadge(Canvas canvas, float x, float y) {
    // The paint is copied here and restored at the end so the badge's fill, bold font and
    // centering do not carry over to later drawing.
    Paint saved = new Paint(paint); paint.clearShadowLayer(); paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFF6B3910); canvas.drawRoundRect(x, y, x + 21, y + 11, 2, 2, paint); paint.setColor(0xFFFFDC72);
    paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(9); paint.setTextAlign(Paint.Align.CENTER);
    // Subtracting half of ascent+descent centers the text vertically on the badge's middle line.
    canvas.drawText("VIP", x + 10.5f, y + 5.5f - (paint.ascent() + paint.descent()) / 2, paint); paint.set(saved);
  }

  private void featureLine(Canvas canvas, PcUi.Control c, String text, float y) {
    paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    float size = c.font; paint.setTextSize(size);
    // Too-wide text scales the font by width/measured; for example, size 14 with text 200 px wide
    // in a 160 px control becomes 11.2.
    if (paint.measureText(text) > c.w) { size *= c.w / paint.measureText(text); paint.setTextSize(size); }
    paint.setColor(c.color); paint.setShadowLayer(1, 0, 1, 0xFF000000);
    // Text is centered horizontally, and subtracting the ascent puts the top of the glyphs at y.
    canvas.drawText(text, c.x + (c.w - paint.measureText(text)) / 2, y - paint.getFontMetrics().ascent, paint);
    paint.clearShadowLayer();
  }

  @Override void activate(String key) {
    // The key is the control name; the digits after "Tab_" pick the tab, and the other buttons
    // send service requests for the current world.
    if (key.equals("CloseBtn")) dismiss();
    else if (key.startsWith("Tab_")) { selected = num(key.substring(4)); invalidate(); }
    else if (key.equals("DiemDanhButton")) sent(PreviewActivity.serviceAction(13, world, 1, 1));
    else if (key.equals("DangKyGoiThangButton")) sent(PreviewActivity.serviceAction(13, world, 1, 2));
  }

  @Override void touch(float x, float y, boolean release) {
    // Each hit box is 37×37 px and matches a reward drawn by drawAttendance; the first match opens
    // details and stops the search.
    if (embedded()) {
      for (int i = 0; i < 8; i++) for (int j = 0; j < 2; j++) {
        float sx = 20 + (i % 4) * 125 + j * 42, sy = 174 + (i / 4) * 78; Reward r = daily[i * 2 + j];
        if (r != null && x >= sx && x < sx + 37 && y >= sy && y < sy + 37) { details(r); return; }
      }
      for (int m = 0; m < 4; m++) for (int row = 0; row < 2; row++) for (int item = 0; item < 4; item++) {
        float sx = 20 + (m % 2) * 250 + item * 42, sy = 364 + (m / 2) * 105 + row * 42; Reward r = weekly[m * 8 + row * 4 + item];
        if (r != null && x >= sx && x < sx + 37 && y >= sy && y < sy + 37) { details(r); return; }
      }
      return;
    }
    // In the full layout, rewards are hit-tested only on the attendance tab, using the same
    // formulas as draw.
    if (selected != 0) return;
    for (int i = 0; i < 16; i++) { Reward r = daily[i]; float sx = 205 + (i / 2) % 4 * 45 + (i % 2) * 271, sy = 323 + (i / 2) / 4 * 48; if (r != null && x >= sx && x < sx + 37 && y >= sy && y < sy + 37) { details(r); return; } }
    for (int i = 0; i < 32; i++) { Reward r = weekly[i]; float sx = 10 + (i % 4) * 39 + (i / 4) / 2 * 165, sy = 458 + ((i / 4) % 2) * 47; if (r != null && x >= sx && x < sx + 37 && y >= sy && y < sy + 37) { details(r); return; } }
  }
}
