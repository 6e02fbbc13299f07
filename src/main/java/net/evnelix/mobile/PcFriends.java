/*
 * Shows the in-game friends window and its dialogs on Android, driven by a tab-separated text
 * snapshot that PreviewActivity.friendSnapshot returns. Each update() call parses that snapshot
 * into friend rows, nearby players, private messages, one pending invite and a notice, then
 * refreshes whichever dialogs are open. Every change the user asks for goes out through action(),
 * which hands a numeric type to PreviewActivity.friendAction. Group names and the blacklist are
 * kept only on the device, in SharedPreferences keys scoped to the current role. The Panel view
 * draws the window from the UiChatCentre.ini layout and maps touches back into that layout's
 * coordinates.
 */
package net.evnelix.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evnelix.mobile.preview.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state belongs to one PreviewActivity, and the methods call Android dialog and toast APIs, so
 * they are meant to run on the UI thread.
 */
final class PcFriends {
    /**
     * Indexed by list number: 0 and 1 are lists kept by the host side, and 2 is the blacklist,
     * which exists only in the local preferences.
     */
    private static final String[] UNITS = {"Hảo hữu", "Cừu nhân", "Sổ đen"};
    /**
     * One row in the member list: list index, online flag, group name ("" is the default group)
     * and player name.
     */
    private static final class Entry {
        final int unit; final boolean online; final String group, name;
        Entry(int u, boolean o, String g, String n) { unit = u; online = o; group = g; name = n; }
    }
    final PreviewActivity activity;
    private final SharedPreferences prefs;
    private final PcUiRenderer ui;
    private final Map<String, PcUi.Control> controls;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Nearby player names in snapshot order. Each value comes from parsing a long and casting it
     * to int, so values past the int range wrap.
     */
    final LinkedHashMap<String, Integer> nearby = new LinkedHashMap<>();
    /**
     * Maps each blacklisted name to its local group, with "" meaning the default group.
     */
    private final Map<String, String> blacklist = new LinkedHashMap<>();
    /**
     * Custom group names, one ordered set per list index. Both loading and the snapshot merge cap
     * each set at 9 names.
     */
    private final List<LinkedHashSet<String>> groups = Arrays.asList(new LinkedHashSet<String>(), new LinkedHashSet<String>(), new LinkedHashSet<String>());
    private final List<String[]> messages = new ArrayList<>();
    /**
     * role is the player the snapshot reports. It scopes the preference keys, and an empty value
     * means no snapshot is ready. conversation is the name of the open chat, or "".
     */
    private String role = "", group = "", selected = "", conversation = "";
    /**
     * lastMessage, lastInvite and noticeSerial hold the highest serials already handled, so the
     * same row does not raise a toast or dialog twice.
     */
    private int unit, lastMessage, lastInvite, noticeSerial; private boolean ready;
    private Dialog dialog; private Panel panel; private AlertDialog extra, invitation, chat; private TextView history;
    private PcNearby nearbyUi;
    PcFriends(PreviewActivity owner) throws IOException {
        activity = owner;
        ui = new PcUiRenderer(owner.pcSprites()); prefs = owner.getSharedPreferences("pc-friends", 0);
        // The layout must load or the constructor throws, and it requires the five controls
        // checked below.
        try (Reader reader = new InputStreamReader(owner.getAssets().open("UiChatCentre.ini"), StandardCharsets.UTF_8)) { controls = PcUi.read(reader, ""); }
        for (String name : new String[]{"Main", "GroupBtn", "MemberList", "CloseBtn", "FindBtn"}) if (!controls.containsKey(name)) throw new IOException("Missing friend control " + name);
        PcUi.bind(controls, "Main", PcUi.Kind.IMAGE, null); PcUi.bind(controls, "Title", PcUi.Kind.TEXT, "Main");
        for (String name : new String[]{"GroupBtn", "FindBtn", "CloseBtn", "Invisible", "UnitBtnFriend", "UnitBtnEnemy", "UnitBtnBlackList", "UnitBtnOther"}) {
            PcUi.bind(controls, name, PcUi.Kind.BUTTON, "Main"); PcUi.Control c = controls.get(name);
            // A button with no width or height in the layout takes the size of its sprite bitmap,
            // so it can still be drawn and hit-tested.
            if (c != null) { Bitmap b = owner.pcSprites().bitmap(c.image()); if (b != null) { if (c.w <= 0) c.w = b.getWidth(); if (c.h <= 0) c.h = b.getHeight(); } }
        }
        controls.get("Invisible").enabled = false;
    }
    /**
     * For example, role "abc" gives the key "abc.black", so each role keeps its own blacklist and
     * groups.
     */
    private String key(String suffix) { return role + "." + suffix; }
    private void loadLocal() {
        // Clears everything first, so a failed parse leaves only the entries read before the
        // error.
        blacklist.clear(); for (Set<String> value : groups) value.clear();
        try {
            JSONObject black = new JSONObject(prefs.getString(key("black"), "{}")); Iterator<String> i = black.keys();
            while (i.hasNext()) { String name = i.next(); blacklist.put(name, black.getString(name)); }
            // Reads at most 9 names per list, which matches the cap used when merging groups from
            // the snapshot.
            for (int unit = 0; unit < 3; ++unit) { JSONArray array = new JSONArray(prefs.getString(key("groups" + unit), "[]")); for (int j = 0; j < array.length() && j < 9; ++j) groups.get(unit).add(array.getString(j)); }
        } catch (JSONException error) { Log.e("JX_FRIEND", "Local friend settings", error); }
        unit = 0; group = ""; selected = "";
    }
    /**
     * Does nothing without a role, so no data is ever written under a key that starts with ".".
     */
    private void saveLocal() {
        if (role.isEmpty()) return; SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key("black"), new JSONObject(blacklist).toString());
        for (int unit = 0; unit < 3; ++unit) editor.putString(key("groups" + unit), new JSONArray(groups.get(unit)).toString());
        editor.apply();
    }
    void close() { if (dialog != null) { dialog.dismiss(); dialog = null; panel = null; } }
    void stop() { close(); if (invitation != null) { invitation.dismiss(); invitation = null; } if (extra != null) { extra.dismiss(); extra = null; } if (chat != null) { chat.dismiss(); chat = null; } history = null; conversation = ""; if (nearbyUi != null) nearbyUi.close(); }
    void toggle() { if (dialog != null) close(); else show(); }
    void show() {
        // update() runs first, so ready reflects the latest snapshot. Any old dialog is dropped
        // before a full-screen, transparent, undimmed one is built.
        update(); if (!ready) return; close(); dialog = new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); panel = new Panel(); dialog.setContentView(panel);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); dialog.show(); dialog.getWindow().setLayout(-1, -1); dialog.getWindow().setDimAmount(0);
    }
    boolean action(int type, String target, String text, int list) {
        // Both strings are converted to NFC before queueing. A false return means the request was
        // refused, and the user sees a toast.
        boolean queued = PreviewActivity.friendAction(type, Normalizer.normalize(target, Normalizer.Form.NFC), Normalizer.normalize(text, Normalizer.Form.NFC), list);
        if (!queued) Toast.makeText(activity, R.string.ui_thao_tac_chua_san_sang_hoac_noi_dung_khong_phu_hop_bang_ma_pc, Toast.LENGTH_SHORT).show();
        return queued;
    }
    void update() {
        // A null or empty snapshot leaves all the current state and dialogs as they are.
        String[] data = PreviewActivity.friendSnapshot(); if (data == null || data.length == 0) return;
        String[] header = data[0].split("\t", -1); ready = header[0].equals("1");
        // When the snapshot is not ready, all dialogs close and the role and serials reset, so the
        // next ready snapshot is treated as a new role.
        if (!ready) { stop(); role = ""; lastMessage = 0; lastInvite = 0; noticeSerial = 0; return; }
        // On a role change, the open dialogs close and that role's local blacklist and groups
        // reload before any rows are read.
        if (!role.equals(header[1])) { stop(); role = header[1]; loadLocal(); lastMessage = 0; lastInvite = 0; noticeSerial = 0; }
        if (header[2].equals("0")) PreviewActivity.friendAction(1, "", "", 0);
        // Entries, nearby players and messages are rebuilt from scratch on every call, so a row
        // missing from the snapshot disappears.
        entries.clear(); nearby.clear(); messages.clear(); String[] firstInvite = null; boolean groupsChanged = false;
        // Rows: F friend, N nearby player, M private message, I friend invite, E notice
        for (int index = 1; index < data.length; ++index) {
            // The limit of 6 keeps any tabs after the fifth field inside the last field, so
            // message text can contain tabs.
            String[] f = data[index].split("\t", 6);
            switch (f[0]) {
                case "F": {
                    int listIndex = Integer.parseInt(f[1]); entries.add(new Entry(listIndex, f[2].equals("1"), f[3], f[4]));
                    // A group name seen on a friend row is added to the local set while that set
                    // has room. groupsChanged turns true only if the name is new, and then the
                    // sets are saved.
                    if (!f[3].isEmpty() && groups.get(listIndex).size() < 9) groupsChanged |= groups.get(listIndex).add(f[3]);
                    break;
                }
                case "N": nearby.put(f[2], (int) Long.parseLong(f[1])); break;
                // Rows from blacklisted senders are dropped entirely. A toast appears only for
                // rows with a new serial whose f[2] is "0" and whose sender is not the open chat,
                // and lastMessage advances for every new serial.
                case "M": if (!blacklist.containsKey(f[4])) { messages.add(f); int serial = Integer.parseInt(f[1]); if (serial > lastMessage) { if (f[2].equals("0") && !f[4].equals(conversation)) Toast.makeText(activity, f[4] + ": " + f[5], Toast.LENGTH_LONG).show(); lastMessage = serial; } } break;
                // Only the first invite with a serial above lastInvite from a name not on the
                // blacklist is kept. Later invites wait for another update.
                case "I": if (firstInvite == null) { int serial = Integer.parseInt(f[1]); if (serial > lastInvite && !blacklist.containsKey(f[2])) firstInvite = f; } break;
                // Any change of serial is recorded, but a toast appears only for a nonzero serial
                // that has text.
                case "E": { int serial = Integer.parseInt(f[1]); if (serial != noticeSerial) { noticeSerial = serial; if (serial != 0 && f.length > 2) Toast.makeText(activity, f[2], Toast.LENGTH_SHORT).show(); } break; }
            }
        }
        if (groupsChanged) saveLocal();
        // Only one invitation dialog exists at a time. lastInvite advances as soon as it is shown,
        // and cancelling the dialog sends the same action type as declining.
        if (invitation == null && firstInvite != null) {
            String name = firstInvite[2]; lastInvite = Integer.parseInt(firstInvite[1]);
            invitation = KeyboardDialogs.builder(activity).setTitle(R.string.ui_hao_huu).setMessage(name + " muốn kết bạn với bạn.")
                .setPositiveButton(R.string.action_confirm, (ignored, button) -> { action(3, name, "", 0); invitation = null; })
                .setNegativeButton(R.string.action_decline, (ignored, button) -> { action(4, name, "", 0); invitation = null; }).create();
            invitation.setOnCancelListener(ignored -> { action(4, name, "", 0); invitation = null; }); invitation.show();
        }
        if (history != null) renderHistory(); if (panel != null) panel.invalidate();
        if (nearbyUi != null) nearbyUi.refresh();
    }
    private List<Entry> visibleEntries() {
        List<Entry> result = new ArrayList<>();
        // The blacklist list is built from the local map, with every row offline. The other lists
        // filter the snapshot entries by list index and group.
        if (unit == 2) { for (Map.Entry<String, String> e : blacklist.entrySet()) if (e.getValue().equals(group)) result.add(new Entry(2, false, group, e.getKey())); }
        else for (Entry entry : entries) if (entry.unit == unit && entry.group.equals(group)) result.add(entry);
        // Sorting on !online puts online rows first, because false sorts before true, and names
        // then sort in ascending order.
        result.sort(Comparator.comparing((Entry e) -> !e.online).thenComparing(e -> e.name)); return result;
    }
    private String groupLabel(String value) { return value.isEmpty() ? "Nhóm " + UNITS[unit] : value; }
    private void chooseGroup() {
        // Index 0 is always the default group "", followed by the custom groups in insertion
        // order.
        List<String> values = new ArrayList<>(); values.add(""); values.addAll(groups.get(unit));
        extra = KeyboardDialogs.builder(activity).setTitle(UNITS[unit]).setItems(values.stream().map(this::groupLabel).toArray(String[]::new), (ignored, index) -> {
                group = values.get(index); selected = ""; if (panel != null) { panel.offset = 0; panel.invalidate(); } })
            .setNeutralButton(R.string.ui_quan_ly_nhom, (ignored, index) -> groupMenu()).create(); extra.show();
    }
    private void groupMenu() {
        // Item 0 creates a group, 1 renames it and 2 deletes it. The default group offers only
        // creation.
        String[] options = group.isEmpty() ? new String[]{"Tạo nhóm mới"} : new String[]{"Tạo nhóm mới", "Đổi tên nhóm", "Xóa nhóm"};
        extra = KeyboardDialogs.builder(activity).setTitle(groupLabel(group)).setItems(options, (ignored, index) -> {
                // The group and list are captured at tap time, so the callbacks still act on them
                // if the panel changes meanwhile.
                String source = group; int list = unit;
                if (index < 2) input(index == 0 ? "Tạo nhóm mới" : "Đổi tên nhóm", index == 0 ? "" : source, name -> {
                    // Rejects a name that is empty, longer than 31 chars or already used, and
                    // rejects creation once the list already has 9 groups.
                    if (name.isEmpty() || name.length() > 31 || groups.get(list).contains(name) || index == 0 && groups.get(list).size() >= 9) { Toast.makeText(activity, R.string.ui_ten_nhom_trung_qua_dai_hoac_da_du_10_nhom, Toast.LENGTH_SHORT).show(); return; }
                    // On lists 0 and 1, a rename is first queued to the host, and the local set
                    // stays unchanged if that is refused. Blacklist renames are local only and
                    // also relabel every member.
                    if (index == 1 && list < 2 && !action(7, source, name, list)) return;
                    if (index == 1) { groups.get(list).remove(source); if (list == 2) blacklist.replaceAll((k, v) -> v.equals(source) ? name : v); }
                    groups.get(list).add(name); group = name; saveLocal(); update();
                });
                else {
                    // Deleting a group moves blacklisted members back to the default group. On the
                    // other lists, the host must accept the request first.
                    if (list < 2 && !action(8, source, "", list)) return;
                    if (list == 2) blacklist.replaceAll((k, v) -> v.equals(source) ? "" : v);
                    groups.get(list).remove(source); group = ""; saveLocal(); update();
                }
            }).create(); extra.show();
    }
    interface TextAction { void run(String value); }
    void input(String title, String initial, TextAction action) {
        EditText edit = new EditText(activity); edit.setSingleLine(true); edit.setText(initial); edit.selectAll(); edit.setInputType(InputType.TYPE_CLASS_TEXT);
        // The entered text is trimmed and converted to NFC before the callback runs. Cancel sends
        // no callback.
        extra = KeyboardDialogs.builder(activity).setTitle(title).setView(edit).setPositiveButton(R.string.action_confirm, (ignored, index) -> action.run(Normalizer.normalize(edit.getText().toString().trim(), Normalizer.Form.NFC)))
            .setNegativeButton(R.string.action_cancel, null).create();
        extra.show(); edit.requestFocus(); extra.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    void addBlack(String name) {
        // Ignores an empty name and the player's own role. A name already on the blacklist is
        // moved back to the default group.
        if (name.isEmpty() || name.equals(role)) return; blacklist.put(name, ""); saveLocal(); update(); Toast.makeText(activity, activity.getString(R.string.friends_blacklist_added, name), Toast.LENGTH_SHORT).show();
    }
    private void friendMenu(Entry entry) {
        selected = entry.name;
        // Item 0 opens a chat, 1 removes the entry and 2 moves it. Blacklist entries change only
        // locally, while other lists send an action and wait for the next snapshot.
        extra = KeyboardDialogs.builder(activity).setTitle(entry.name).setItems(new String[]{"Gửi tin", "Xóa bạn", "Di chuyển"}, (ignored, index) -> {
                if (index == 0) showChat(entry.name);
                else if (index == 1) { if (entry.unit == 2) { blacklist.remove(entry.name); saveLocal(); update(); } else action(5, entry.name, "", entry.unit); }
                else {
                    List<String> values = new ArrayList<>(); values.add(""); values.addAll(groups.get(entry.unit));
                    extra = KeyboardDialogs.builder(activity).setTitle(R.string.ui_chuyen_nhom).setItems(values.stream().map(v -> v.isEmpty() ? "Nhóm " + UNITS[entry.unit] : v).toArray(String[]::new), (ignoredGroup, groupIndex) -> {
                            String target = values.get(groupIndex);
                            if (entry.unit == 2) { blacklist.put(entry.name, target); saveLocal(); update(); } else action(6, entry.name, target, entry.unit);
                        }).create(); extra.show();
                }
            }).create(); extra.show();
    }
    private void renderHistory() {
        StringBuilder text = new StringBuilder();
        // Only rows for the open conversation are shown. row[2] equal to "1" picks the own-side
        // label, and a row[3] other than "1" adds the failed-send marker.
        for (String[] row : messages) if (row[4].equals(conversation)) text.append(row[2].equals("1") ? "Bạn" : row[4]).append(row[3].equals("1") ? ": " : " (gửi thất bại): ").append(row[5]).append("\n");
        // The text is replaced only when it differs, so repeated updates do not reset the view
        // while nothing new has arrived.
        if (history != null && !history.getText().toString().equals(text.toString())) history.setText(text);
    }
    void showChat(String name) {
        if (name.isEmpty()) return;
        // conversation is set before rendering, and it also stops message toasts for this sender.
        if (chat != null) chat.dismiss(); conversation = name;
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(16, 8, 16, 8);
        ScrollView scroll = new ScrollView(activity); history = new TextView(activity); history.setTextIsSelectable(true); scroll.addView(history); layout.addView(scroll, new LinearLayout.LayoutParams(-1, 180));
        EditText edit = new EditText(activity); edit.setHint("Nhập tin riêng"); edit.setSingleLine(true); layout.addView(edit);
        // The one-slot array lets the dismiss listener compare against this exact dialog.
        renderHistory(); AlertDialog[] holder = new AlertDialog[1];
        holder[0] = KeyboardDialogs.builder(activity).setTitle(activity.getString(R.string.friends_private_chat_title, name)).setView(layout)
            .setPositiveButton(R.string.action_send, null).setNegativeButton(R.string.action_close, null).create();
        chat = holder[0];
        // The identity check stops an older chat's dismiss callback from clearing the state of the
        // chat that replaced it.
        chat.setOnDismissListener(ignored -> { if (chat == holder[0]) { history = null; chat = null; conversation = ""; } });
        // The send listener is attached after show() and replaces the default button handling, so
        // the dialog stays open. The input clears only when the message was queued.
        chat.show(); chat.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> { String text = edit.getText().toString(); if (!text.isEmpty() && action(9, name, text, 0)) edit.setText(""); });
    }
    /**
     * The nearby panel is created once and reused. A layout read error shows a toast instead.
     */
    private void showNearby() { try { if (nearbyUi == null) nearbyUi = new PcNearby(this); nearbyUi.show(); } catch (IOException error) { Log.e("JX_FRIEND", "Nearby panel", error); Toast.makeText(activity, R.string.ui_khong_doc_duoc_giao_dien_tim_ban, Toast.LENGTH_SHORT).show(); } }
    private void activate(String name) {
        switch (name) {
            case "UnitBtnFriend": unit = 0; group = ""; break; case "UnitBtnEnemy": unit = 1; group = ""; break; case "UnitBtnBlackList": unit = 2; group = ""; break; case "UnitBtnOther":
                // Here the unit changes later, inside the list callback, which does its own
                // redraw.
                extra = KeyboardDialogs.builder(activity).setTitle(R.string.ui_danh_sach).setItems(UNITS, (ignored, index) -> { unit = index; group = ""; if (panel != null) panel.invalidate(); }).create(); extra.show(); break;
            case "GroupBtn": chooseGroup(); break; case "CloseBtn": close(); break; case "FindBtn": showNearby(); break;
        }
        // Every activation scrolls the member list back to the top.
        if (panel != null) { panel.offset = 0; panel.invalidate(); }
    }
    private final class Panel extends View {
        /**
         * offset is the first visible row, and start is the offset at touch-down. list records
         * whether the touch began inside the member list.
         */
        float scale, left, top; PcUi.Control pressed; float downX, downY; long downTime; int offset, start; boolean dragged, list; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Panel() { super(activity); setLayerType(View.LAYER_TYPE_SOFTWARE, null); }
        /**
         * The layout is fitted into the view, with the 1024 width as the reference. For example,
         * w=2048, h=1000 and main.h=476 give scale=min(2, 976/476)=2. The panel sits 8 px from the
         * right edge and at least 12 px from the top.
         */
        @Override protected void onSizeChanged(int w, int h, int old, int oldH) { PcUi.Control main = controls.get("Main"); scale = Math.min(w / 1024f, (h - 24f) / main.h); left = w - main.w * scale - 8f; top = Math.max(12f, (h - main.h * scale) / 2f); }
        @Override protected void onDraw(Canvas canvas) {
            // The list-tab checked flags are set from unit before the buttons draw.
            canvas.save(); canvas.translate(left, top); canvas.scale(scale, scale); ui.image(canvas, controls.get("Main"), 0, 0); controls.get("UnitBtnFriend").checked = unit == 0; controls.get("UnitBtnEnemy").checked = unit == 1; controls.get("UnitBtnBlackList").checked = unit == 2;
            for (PcUi.Control control : controls.values()) if (control.parent != null) { if (control.kind == PcUi.Kind.TEXT) ui.text(canvas, control, null); else if (control.kind == PcUi.Kind.BUTTON) ui.button(canvas, control, control.name.equals("GroupBtn") ? groupLabel(group) : control.value("Label", "")); }
            // Each row is font+1 units tall. For example, list.h=240 and font=11 give 20 visible
            // rows. The offset is clamped to the range from 0 to rows minus visible.
            PcUi.Control list = controls.get("MemberList"); List<Entry> rows = visibleEntries(); int visible = Math.max(1, (int) list.h / (list.font + 1)); offset = Math.max(0, Math.min(offset, Math.max(0, rows.size() - visible)));
            canvas.save(); canvas.clipRect(list.x, list.y, list.x + list.w, list.y + list.h); paint.setTextSize(list.font);
            // The selected name gets a background bar. Text is drawn from the baseline, so y minus
            // the ascent puts the top of the glyph at the row top.
            for (int i = offset; i < Math.min(rows.size(), offset + visible); ++i) { Entry entry = rows.get(i); float y = list.y + (i - offset) * (list.font + 1f); if (entry.name.equals(selected)) { paint.setColor(PcUi.rgb(list.value("SelItemBgColor", "0,50,0"), 0xff003200)); canvas.drawRect(list.x, y, list.x + list.w, y + list.font + 1, paint); } paint.setColor(entry.online ? list.color : PcUi.rgb(list.value("OfflineColor", "0,135,133"), 0xff008785)); paint.setShadowLayer(1, 0, 1, 0xff000000); canvas.drawText(entry.name, list.x, y - paint.getFontMetrics().ascent, paint); paint.clearShadowLayer(); }
            canvas.restore();
            // The slider moves along the track in proportion to offset over the largest possible
            // offset. It is drawn only when both controls exist.
            if (rows.size() > visible) { PcUi.Control track = controls.get("FriendScroll"), slider = controls.get("FriendScroll_Btn"); if (track != null && slider != null) ui.image(canvas, slider, track.x, track.y + (track.h - slider.h) * offset / (rows.size() - visible)); }
            canvas.restore();
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // Touch points are converted into layout coordinates, the inverse of the translate and
            // scale used in onDraw.
            float x = (event.getX() - left) / scale, y = (event.getY() - top) / scale; PcUi.Control list = controls.get("MemberList");
            // On down, the start point and time are recorded, and the first button that contains
            // the point is marked pressed.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = x; downY = y; downTime = event.getEventTime(); start = offset; dragged = false; pressed = null; this.list = x >= list.x && x < list.x + list.w && y >= list.y && y < list.y + list.h; for (PcUi.Control c : controls.values()) if (c.kind == PcUi.Kind.BUTTON && c.contains(x, y)) { pressed = c; c.pressed = true; break; } invalidate(); return true; }
            // A move beyond 5 layout units counts as a drag. Dragging scrolls one row per font+1
            // units, and onDraw clamps the upper bound.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) { if (Math.hypot(x - downX, y - downY) > 5) dragged = true; if (this.list && dragged) offset = Math.max(0, start + Math.round((downY - y) / (list.font + 1))); invalidate(); return true; }
            if (event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL) return true;
            boolean tap = event.getActionMasked() == MotionEvent.ACTION_UP && !dragged;
            // A tap activates the button only if the finger lifts inside it. Holding GroupBtn for
            // more than 500 ms opens the group menu instead.
            if (pressed != null) { pressed.pressed = false; if (tap && pressed.contains(x, y)) { if (pressed.name.equals("GroupBtn") && event.getEventTime() - downTime > 500L) groupMenu(); else activate(pressed.name); } pressed = null; }
            else if (tap && this.list) { List<Entry> rows = visibleEntries(); int row = offset + (int) ((y - list.y) / (list.font + 1)); if (row >= 0 && row < rows.size()) friendMenu(rows.get(row)); }
            // Every touch event is consumed, so nothing passes through the panel.
            invalidate(); return true;
        }
    }
}
