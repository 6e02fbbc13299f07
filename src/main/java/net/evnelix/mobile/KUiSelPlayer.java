/*
 * Turns a role-list packet into a character picker for entering the game. The constructor parses
 * 42-byte role records and matches a saved role by the Base64 of its raw name bytes, setting both
 * selected and savedIndex. show() enters the saved role directly when one matched, shows a card
 * list when roles exist, and otherwise falls through to onNew(), which opens the native-place
 * creation screen only when there are no roles. The selected field is shared between the
 * constructor, the card click handlers and the enter button.
 */
package net.evnelix.mobile;

import android.app.Dialog;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import net.evnelix.mobile.preview.R;

final class KUiSelPlayer {
    /**
     * Receives the role's index in the packet and its undecoded name bytes; callers treat a
     * non-null string passed to done as an error message and do nothing on null.
     */
    interface SelectHandler {
        void select(int index, byte[] role, Consumer<String> done);
    }

    /**
     * Parallel five-entry tables; every lookup clamps the series byte with Math.min(4, ...), so
     * values above 4 use the last entry.
     */
    private static final String[] SERIES = {"Kim", "Mộc", "Thủy", "Hỏa", "Thổ"}; private static final int[] SERIES_COLOR = {0xFFD7BD55, 0xFF5CA96E, 0xFF54A7C8, 0xFFCF6551, 0xFFAA8757};
    /**
     * selected is the card the enter button acts on and starts at 0; savedIndex stays -1 unless a
     * role matched savedRole.
     */
    private final PreviewActivity activity; private final Dialog dialog; private final String savedRole; private final SelectHandler select; private final KUiSelNativePlace.CreateHandler create; private final Runnable cancel; private final ArrayList<Role> roles = new ArrayList<>(); private int selected; private int savedIndex = -1;

    KUiSelPlayer(PreviewActivity activity, Dialog dialog, byte[] packet, String savedRole, SelectHandler select,
                 KUiSelNativePlace.CreateHandler create, Runnable cancel) {
        this.activity = activity; this.dialog = dialog; this.savedRole = savedRole; this.select = select; this.create = create; this.cancel = cancel;
        // Byte 4 gives the role count, but the loop stops at the first record that would not fit
        // whole. Example: a packet of 89 bytes (5 + 2*42) with count 3 yields two roles. Packets
        // shorter than 5 bytes yield none.
        int count = packet.length < 5 ? 0 : (packet[4] & 0xFF); for (int i = 0; i < count && 5 + (i + 1) * 42 <= packet.length; i++) roles.add(new Role(i, packet));
        if (savedRole != null && !savedRole.isEmpty()) for (int i = 0; i < roles.size(); i++) {
            // The comparison is on NO_WRAP Base64 of the raw bytes, not the decoded name, and the
            // first match wins.
            if (android.util.Base64.encodeToString(roles.get(i).rawName, android.util.Base64.NO_WRAP).equals(savedRole)) { selected = i; savedIndex = i; break; }
        }
    }

    int count() { return roles.size(); }

    /**
     * Enters the saved role, or the first role when none matched. On failure it runs cancel before
     * showing the toast. It returns false only when the list is empty.
     */
    boolean enterExisting() {
        if (roles.isEmpty()) return false;
        Role role = roles.get(savedIndex >= 0 ? savedIndex : 0);
        select.select(role.index, role.rawName, status -> { if (status != null) { cancel.run(); Toast.makeText(activity, status, Toast.LENGTH_LONG).show(); } });
        return true;
    }

    void show() {
        // The card list is skipped entirely when a saved role matched.
        if (savedIndex >= 0 && enterExisting()) return;
        if (!roles.isEmpty()) { dialog.setContentView(build()); return; }
        onNew();
    }

    /**
     * With at least one role, enterExisting() succeeds, so the creation screen opens only for an
     * empty list.
     */
    void onNew() {
        if (enterExisting()) return;
        new KUiSelNativePlace(activity, dialog, cancel, create).show();
    }

    private View build() {
        // compact chooses the smaller size in each pair below.
        boolean compact = LoginScene.compact(activity); FrameLayout root = LoginScene.base(activity); LinearLayout panel = LoginScene.panel(activity); panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.addView(LoginScene.title(activity, activity.getString(R.string.select_player_title)), new LinearLayout.LayoutParams(-1, LoginScene.dp(activity, compact ? 42 : 56)));
        TextView guide = LoginScene.text(activity, activity.getString(R.string.select_player_guide), compact ? 12 : 14, 0xFFCBD8D3); guide.setGravity(Gravity.CENTER); panel.addView(guide, new LinearLayout.LayoutParams(-1, LoginScene.dp(activity, compact ? 24 : 30)));
        LinearLayout list = new LinearLayout(activity); list.setGravity(Gravity.CENTER); list.setPadding(0, LoginScene.dp(activity, compact ? 4 : 8), 0, LoginScene.dp(activity, compact ? 4 : 8));
        java.util.ArrayList<LinearLayout> cards = new java.util.ArrayList<>();
        for (int i = 0; i < roles.size(); i++) {
            Role role = roles.get(i); LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER); card.setPadding(LoginScene.dp(activity, compact ? 8 : 12), LoginScene.dp(activity, compact ? 8 : 14), LoginScene.dp(activity, compact ? 8 : 12), LoginScene.dp(activity, compact ? 7 : 12));
            // Gender 0 picks the first glyph and any other value picks the second; the circle
            // colour comes from the clamped series.
            TextView icon = LoginScene.text(activity, role.gender == 0 ? "侠" : "女", compact ? 27 : 34, -1); icon.setGravity(Gravity.CENTER); icon.setTypeface(Typeface.DEFAULT_BOLD); icon.setBackground(LoginScene.oval(SERIES_COLOR[Math.min(4, role.series)]));
            card.addView(icon, new LinearLayout.LayoutParams(LoginScene.dp(activity, compact ? 56 : 72), LoginScene.dp(activity, compact ? 56 : 72)));
            TextView name = LoginScene.text(activity, role.name, compact ? 17 : 20, 0xFFFFDD82); name.setGravity(Gravity.CENTER); name.setTypeface(Typeface.DEFAULT_BOLD); card.addView(name, new LinearLayout.LayoutParams(-1, LoginScene.dp(activity, compact ? 30 : 38)));
            String info = activity.getString(R.string.select_player_info, role.level, SERIES[Math.min(4, role.series)], role.gender == 0 ? activity.getString(R.string.gender_male) : activity.getString(R.string.gender_female));
            TextView meta = LoginScene.text(activity, info, compact ? 11 : 13, 0xFFD4DDD9);
            meta.setGravity(Gravity.CENTER); card.addView(meta, new LinearLayout.LayoutParams(-1, LoginScene.dp(activity, compact ? 38 : 48)));
            // The cards list is captured by reference and filled as the loop runs, so by the time
            // a click happens it holds every card and all highlights can be repainted.
            int cardIndex = i; card.setOnClickListener(v -> { selected = cardIndex; for (int j = 0; j < cards.size(); j++) cards.get(j).setBackground(LoginScene.card(j == selected)); }); cards.add(card);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LoginScene.dp(activity, compact ? 156 : 205), 1); lp.setMargins(LoginScene.dp(activity, compact ? 3 : 6), 0, LoginScene.dp(activity, compact ? 3 : 6), 0); list.addView(card, lp);
        }
        // Initial highlight matches selected, which is the saved index or 0.
        for (int i = 0; i < cards.size(); i++) cards.get(i).setBackground(LoginScene.card(i == selected)); panel.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView status = LoginScene.text(activity, "", compact ? 11 : 13, 0xFFFFCC63); status.setGravity(Gravity.CENTER); panel.addView(status, new LinearLayout.LayoutParams(-1, LoginScene.dp(activity, compact ? 22 : 28)));
        LinearLayout commands = new LinearLayout(activity); commands.setGravity(Gravity.CENTER); Button enter = LoginScene.button(activity, R.string.select_player_enter); Button back = LoginScene.button(activity, R.string.action_back);
        back.setOnClickListener(v -> cancel.run());
        // Both command buttons are disabled while the request runs. On a non-null message they are
        // re-enabled and the message is shown; on null they stay disabled.
        enter.setOnClickListener(v -> { Role role = roles.get(selected); setEnabled(commands, false); status.setText(R.string.select_player_entering); select.select(role.index, role.rawName, msg -> { if (msg != null) { status.setText(msg); setEnabled(commands, true); } }); });
        for (Button b : new Button[]{enter, back}) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LoginScene.dp(activity, compact ? 40 : 48), 1); lp.setMargins(LoginScene.dp(activity, compact ? 3 : 5), 0, LoginScene.dp(activity, compact ? 3 : 5), 0); commands.addView(b, lp); }
        panel.addView(commands, new LinearLayout.LayoutParams(-1, LoginScene.dp(activity, compact ? 44 : 52))); LoginScene.attach(activity, root, panel); return root;
    }

    /**
     * Only direct children are touched, which here are the enter and back buttons.
     */
    private static void setEnabled(LinearLayout parent, boolean enabled) {
        for (int i = 0; i < parent.getChildCount(); i++) parent.getChildAt(i).setEnabled(enabled);
    }

    /**
     * Record layout: a zero-terminated name of up to 32 bytes, gender at +32, series at +33, then
     * faction and level as little-endian ints at +34 and +38.
     */
    static final class Role {
        final int index; final String name; final byte[] rawName; final int gender; final int series; final int faction; final int level;
        Role(int index, byte[] packet) {
            // The scan stops at the first zero byte or after 32 bytes, so rawName holds 0 to 32
            // bytes.
            this.index = index; int offset = 5 + index * 42; int nameEnd = offset; while (nameEnd < offset + 32 && packet[nameEnd] != 0) nameEnd++;
            rawName = java.util.Arrays.copyOfRange(packet, offset, nameEnd); name = PreviewActivity.decodeLegacy(rawName); gender = packet[offset + 32] & 0xFF; series = packet[offset + 33] & 0xFF;
            // Bytes are assembled low first. Example: 2C 01 00 00 gives 0x012C = 300.
            faction = packet[offset + 34] & 0xFF | ((packet[offset + 35] & 0xFF) << 8) | ((packet[offset + 36] & 0xFF) << 16) | ((packet[offset + 37] & 0xFF) << 24);
            level = packet[offset + 38] & 0xFF | ((packet[offset + 39] & 0xFF) << 8) | ((packet[offset + 40] & 0xFF) << 16) | ((packet[offset + 41] & 0xFF) << 24);
        }
    }
}
