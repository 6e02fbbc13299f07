/*
 * Robolectric tests that drive the in-world HUD and the social windows the way a player taps them,
 * then check both the text that is drawn and the argument arrays that the stubbed engine recorded.
 * Each test first primes Engine.answer with tab-separated snapshot rows or with lambdas, enters
 * the world through GameRun.inWorld, and then taps HUD rectangles, ini-file controls of the top
 * window, or dialog buttons found by their text. Engine.last and Engine.calls return the arguments
 * of the latest call or of all calls to an engine method. GameRun.idle lets time pass, so
 * snapshots answered after entering the world reach the screen. The helpers at the end turn layout
 * units into touch points through the scale, left and top fields of the HUD or the panel.
 */
package net.evnelix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import net.evnelix.mobile.preview.R;
import net.evnelix.stubs.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Chat, friends, nearby players, guild, guild skills and team as a player meets them. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    private static final String ME = "1\tTester\t1";

    // ---------------------------------------------------------------- chat

    @Test
    public void chatSendsOnTheChosenChannelButNotAnEmptyMessage() {
        // Four channel rows: the picker is expected to leave out the system channel and to label
        // one entry "Môn phái · 5", which carries the trailing 5 of the third row.
        Engine.answer("chatSnapshot", new String[] {"C\t0\t10\t0", "C\t2\t12\t0", "C\t3\t13\t5", "C\t6\t16\t0"});
        GameRun.inWorld();
        Object chat = GameRun.field(GameRun.hud(), "chat");
        tapHud(GameRun.field(chat, "toggle"));
        tapHud(GameRun.field(chat, "channelPicker"));
        assertFalse(GameRun.text(GameRun.top()).contains("Hệ thống"));
        GameRun.tap(GameRun.find(GameRun.top(), "Môn phái · 5"));
        assertTrue(GameRun.drawn(GameRun.hud()).contains("Môn phái"));

        // The compose dialog's spinner should open at index 2, the chosen channel's place in its
        // list, while the send call carries the channel's own number, 3.
        tapHud(GameRun.field(chat, "composeBox"));
        assertEquals(2, GameRun.views(GameRun.top(), Spinner.class).get(0).getSelectedItemPosition());
        EditText editor = GameRun.views(GameRun.top(), EditText.class).get(0);
        // A message of blanks must not reach chatSend, and the dialog must stay open so the text
        // can be fixed.
        editor.setText("   ");
        button(R.string.action_send);
        assertNull(Engine.last("chatSend"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        editor.setText("Ai đi phụ bản?");
        button(R.string.action_send);
        // The text goes out unchanged, with the channel number in front, and only a real send
        // closes the dialog.
        assertArrayEquals(new Object[] {3, "Ai đi phụ bản?"}, Engine.last("chatSend"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void chatPanelTabsShowTheirChannelsAndPrivateMessages() {
        // An M row with an empty name is expected to draw as "[Lỗi] Bảo trì", while the friend
        // snapshot's M row is expected to draw as an outgoing private line to BanC.
        Engine.answer("chatSnapshot", new String[] {"C\t0\t0\t0", "M\t1\t1\t0\t1\tBanA\tPhòng ơi",
                "M\t2\t5\t0\t1\tBanB\tHọp bang", "M\t3\t6\t0\t0\t\tBảo trì"});
        Engine.answer("friendSnapshot", new String[] {ME, "M\t4\t1\t1\tBanC\tTin riêng"});
        GameRun.inWorld();
        Object chat = GameRun.field(GameRun.hud(), "chat");
        tapHud(GameRun.field(chat, "toggle"));
        List<String> all = GameRun.drawn(GameRun.hud());
        // The first tab mixes every channel, the error line and private messages.
        for (String line : new String[] {"BanA: Phòng ơi", "BanB: Họp bang", "[Lỗi] Bảo trì", "[Mật] Bạn → BanC: Tin riêng"}) {
            assertTrue(line + " in " + all, all.contains(line));
        }
        // Tab 3 holds only guild lines and tab 1 only private ones; tapTab turns the index into a
        // sixth of the panel's width.
        tapTab(chat, 3);
        List<String> guild = GameRun.drawn(GameRun.hud());
        assertTrue(guild.contains("BanB: Họp bang"));
        assertFalse(guild.contains("BanA: Phòng ơi") || guild.contains("[Mật] Bạn → BanC: Tin riêng"));
        tapTab(chat, 1);
        List<String> secret = GameRun.drawn(GameRun.hud());
        assertTrue(secret.contains("[Mật] Bạn → BanC: Tin riêng"));
        assertFalse(secret.contains("BanB: Họp bang"));
    }

    // ---------------------------------------------------------------- friends and nearby players

    @Test
    public void friendListsAndAFriendsMenu() {
        // The test expects BanA above BanB, KeThu only in the enemy list, and BanC, filed under
        // the group "Huynh đệ", not in the default list.
        Engine.answer("friendSnapshot", new String[] {ME, "F\t0\t1\t\tBanA", "F\t0\t0\t\tBanB", "F\t1\t1\t\tKeThu",
                "F\t0\t1\tHuynh đệ\tBanC"});
        GameRun.inWorld();
        menu("Bạn bè");
        List<String> friends = GameRun.drawn(panel());
        // The indexOf check proves both that BanA is present and that the order holds, because a
        // missing BanB would give -1.
        assertTrue(friends.indexOf("BanA") >= 0 && friends.indexOf("BanA") < friends.indexOf("BanB"));
        assertFalse(friends.contains("KeThu") || friends.contains("BanC"));
        press("UiChatCentre.ini", "UnitBtnEnemy");
        assertTrue(GameRun.drawn(panel()).contains("KeThu"));
        assertFalse(GameRun.drawn(panel()).contains("BanA"));
        // The test returns to the friend tab before memberRow, so that the row indexes refer to
        // BanA and BanB again.
        press("UiChatCentre.ini", "UnitBtnFriend");

        // Row 1 is BanB; friendAction takes the code, the name, a group name and 0, and the
        // removal sends an empty group.
        memberRow(1);
        GameRun.tap(GameRun.find(GameRun.top(), "Xóa bạn"));
        assertArrayEquals(new Object[] {5, "BanB", "", 0}, Engine.last("friendAction"));
        // "Huynh đệ" is offered as a target because BanC's row names that group, and the move
        // sends it as the third argument.
        memberRow(0);
        GameRun.tap(GameRun.find(GameRun.top(), "Di chuyển"));
        GameRun.tap(GameRun.find(GameRun.top(), "Huynh đệ"));
        assertArrayEquals(new Object[] {6, "BanA", "Huynh đệ", 0}, Engine.last("friendAction"));
    }

    @Test
    public void friendGroupsMadeRenamedAndRemoved() {
        Engine.answer("friendSnapshot", new String[] {ME, "F\t0\t1\t\tBanA"});
        GameRun.inWorld();
        menu("Bạn bè");
        // Creating a group is checked only by its name appearing in the panel, not by any engine
        // call.
        groupAction("Tạo nhóm mới", "Bạn cũ");
        assertTrue(GameRun.drawn(panel()).contains("Bạn cũ"));
        // A second group with the same name is refused with the one toast resource that also
        // covers names that are too long and the ten-group limit.
        groupAction("Tạo nhóm mới", "Bạn cũ");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ui_ten_nhom_trung_qua_dai_hoac_da_du_10_nhom),
                ShadowToast.getTextOfLatestToast());

        // Renaming sends the old name and then the new one, and the panel shows the new name at
        // once.
        groupAction("Đổi tên nhóm", "Bạn mới");
        assertArrayEquals(new Object[] {7, "Bạn cũ", "Bạn mới", 0}, Engine.last("friendAction"));
        assertTrue(GameRun.drawn(panel()).contains("Bạn mới"));
        // Deleting asks for no name, so null skips the editor; afterwards the panel is expected to
        // show "Nhóm Hảo hữu" again.
        groupAction("Xóa nhóm", null);
        assertArrayEquals(new Object[] {8, "Bạn mới", "", 0}, Engine.last("friendAction"));
        assertTrue(GameRun.drawn(panel()).contains("Nhóm Hảo hữu"));
    }

    @Test
    public void friendInvitationsAcceptedOrDeclined() {
        GameRun.inWorld();
        // The snapshot is answered after entering the world, so only the idle wait that follows
        // lets the invitation dialog appear.
        Engine.answer("friendSnapshot", new String[] {ME, "I\t1\tBanMoi"});
        GameRun.idle(600);
        assertTrue(GameRun.text(GameRun.top()).contains("BanMoi muốn kết bạn với bạn."));
        button(R.string.action_confirm);
        assertArrayEquals(new Object[] {3, "BanMoi", "", 0}, Engine.last("friendAction"));

        // BanMoi is still listed, yet the dialog on top is expected to be about BanKhac.
        Engine.answer("friendSnapshot", new String[] {ME, "I\t1\tBanMoi", "I\t2\tBanKhac"});
        GameRun.idle(600);
        assertTrue(GameRun.text(GameRun.top()).contains("BanKhac muốn kết bạn với bạn."));
        button(R.string.action_decline);
        assertArrayEquals(new Object[] {4, "BanKhac", "", 0}, Engine.last("friendAction"));
    }

    @Test
    public void privateChatSendsAndShowsTheConversation() {
        Engine.answer("friendSnapshot", new String[] {ME, "F\t0\t1\t\tBanA"});
        GameRun.inWorld();
        menu("Bạn bè");
        memberRow(0);
        GameRun.tap(GameRun.find(GameRun.top(), "Gửi tin"));
        // The dialog title names the friend picked from the row menu.
        assertTrue(GameRun.text(GameRun.top()).contains("Mật với BanA"));
        EditText editor = GameRun.views(GameRun.top(), EditText.class).get(0);
        editor.setText("Chào bạn");
        button(R.string.action_send);
        assertArrayEquals(new Object[] {9, "BanA", "Chào bạn", 0}, Engine.last("friendAction"));
        // The editor is cleared after sending while the conversation dialog stays open for the
        // next line.
        assertEquals("", editor.getText().toString());

        // In these M rows a third field of 1 is drawn with "Bạn:" and 0 with the friend's name,
        // which gives "Bạn: Chào bạn" and "BanA: Chào lại".
        Engine.answer("friendSnapshot", new String[] {ME, "F\t0\t1\t\tBanA", "M\t1\t1\t1\tBanA\tChào bạn",
                "M\t2\t0\t1\tBanA\tChào lại", "M\t3\t0\t1\tBanB\tĐi săn không?"});
        GameRun.idle(600);
        assertTrue(GameRun.text(GameRun.top()).contains("Bạn: Chào bạn\nBanA: Chào lại\n"));
        // A message from someone other than the open conversation's friend, BanB here, surfaces as
        // a toast.
        assertEquals("BanB: Đi săn không?", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nearbyPlayersAddedInvitedAndBlacklisted() {
        // N rows carry a player id and a name; the invite call later sends the id, 1002, rather
        // than the name.
        Engine.answer("friendSnapshot", new String[] {ME, "N\t1001\tNguoiB", "N\t1002\tNguoiC"});
        GameRun.inWorld();
        menu("Bạn bè");
        press("UiChatCentre.ini", "FindBtn");
        assertTrue(GameRun.drawn(panel()).contains("NguoiB"));
        PcUi.Control list = GameRun.ini("UiSelPlayerNearby.ini").get("PlayerList");
        // The tap lands at half the list's width on its first line, and the actions that follow
        // are expected to target NguoiC.
        tapPanel(list.x + list.w / 2, list.y + list.font / 2f);
        press("UiSelPlayerNearby.ini", "ActionBtn_0");
        assertArrayEquals(new Object[] {2, "NguoiC", "", 0}, Engine.last("friendAction"));
        press("UiSelPlayerNearby.ini", "ActionBtn_1");
        // teamAction takes only the code and the player id, without the trailing zero that
        // friendAction uses.
        assertArrayEquals(new Object[] {3, 1002}, Engine.last("teamAction"));
        assertEquals("Đã gửi lời mời tổ đội.", ShadowToast.getTextOfLatestToast());
        press("UiSelPlayerNearby.ini", "ActionBtn_2");
        assertEquals("Đã thêm NguoiC vào sổ đen.", ShadowToast.getTextOfLatestToast());

        // The nearby window has to be closed before the chat centre's blacklist tab can be
        // pressed.
        press("UiSelPlayerNearby.ini", "Close");
        press("UiChatCentre.ini", "UnitBtnBlackList");
        assertTrue(GameRun.drawn(panel()).contains("NguoiC"));
    }

    @Test
    public void blacklistedSendersRowsAreDropped() {
        Engine.answer("friendSnapshot", new String[] {ME, "N\t1001\tKeXau"});
        GameRun.inWorld();
        menu("Bạn bè");
        press("UiChatCentre.ini", "FindBtn");
        PcUi.Control list = GameRun.ini("UiSelPlayerNearby.ini").get("PlayerList");
        // With a single nearby player, a point 4 units in on the first line picks KeXau.
        tapPanel(list.x + 4, list.y + list.font / 2f);
        press("UiSelPlayerNearby.ini", "ActionBtn_2");
        press("UiSelPlayerNearby.ini", "Close");
        press("UiChatCentre.ini", "CloseBtn");

        // The reset clears the blacklist toast from above, so that the null check sees only toasts
        // caused by the new snapshot.
        ShadowToast.reset();
        // Both a private message and an invitation from the blacklisted name are expected to
        // produce neither a toast nor a dialog.
        Engine.answer("friendSnapshot", new String[] {ME, "M\t5\t0\t1\tKeXau\tMua đồ không?", "I\t3\tKeXau"});
        GameRun.idle(600);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(GameRun.text(GameRun.top()).contains("KeXau"));
    }

    // ---------------------------------------------------------------- guild

    @Test
    public void guildMembersByRankAndAnAssignedRank() {
        // Figure 3 makes Tester the master; the snapshot's 5000000 and 12345 are expected to be
        // drawn as "500 vạn" and "12,345".
        guild(3, 0);
        GameRun.inWorld();
        menu("Bang hội");
        GameRun.idle(1200);
        List<String> info = GameRun.drawn(panel());
        for (String shown : new String[] {"Thiên Hạ", "Tester", "Chính phái", "23", "500 vạn", "12,345", "1. TruongLao", "Trưởng lão"}) {
            assertTrue(shown + " in " + info, info.contains(shown));
        }
        // After Back, the menu opens the guild again at once.
        ShadowDialog.getLatestDialog().onBackPressed();
        GameRun.idle(300);
        menu("Bang hội");
        GameRun.idle(500);
        assertTrue(GameRun.drawn(panel()).contains("1. TruongLao"));
        // The member list sends guildAction code 4, so guild() keeps answering with the DeTu rows;
        // code 3 switches it to DuongChu and DuongPho.
        press("UiTongManager.ini", "BtnMemberList");
        assertEquals(4, Engine.last("guildAction")[0]);
        GameRun.idle(500);
        assertTrue(GameRun.drawn(panel()).contains("2. DeTuB"));
        press("UiTongManager.ini", "BtnManagerList");
        assertEquals(3, Engine.last("guildAction")[0]);
        GameRun.idle(500);
        assertTrue(GameRun.drawn(panel()).contains("1. DuongChu"));

        // Row 0 of the manager list is DuongChu; the title change goes through guildManage, not
        // guildAction.
        guildRow(0);
        press("UiTongManager.ini", "BtnChangeTitle");
        typeAndConfirm("Phó đường");
        assertArrayEquals(new Object[] {14, "DuongChu", 1, 0, 0, "Phó đường"}, Engine.last("guildManage"));
        GameRun.idle(500);
        guildRow(0);
        press("UiTongManager.ini", "BtnAssign");
        press("UiTongAssignBox.ini", "BtnMember");
        press("UiTongAssignBox.ini", "BtnConfirm");
        assertArrayEquals(new Object[] {8, "DuongChu", 1, 0, 0, 0, 0}, Engine.last("guildAction"));
    }

    @Test
    public void guildKickHandOverAndLeave() {
        guild(3, 0);
        GameRun.inWorld();
        menu("Bang hội");
        GameRun.idle(1200);
        press("UiTongManager.ini", "BtnMemberList");
        GameRun.idle(500);
        // Row 1 of the member list is DeTuB, and removing a member needs the explicit confirm
        // button.
        guildRow(1);
        press("UiTongManager.ini", "BtnDismiss");
        button(R.string.action_confirm_explicit);
        assertArrayEquals(new Object[] {6, "DeTuB", 0, 1, 0, 0, 0}, Engine.last("guildAction"));
        press("UiTongManager.ini", "BtnDirectorList");
        GameRun.idle(500);
        guildRow(0);
        press("UiTongManager.ini", "BtnDemise");
        assertTrue(GameRun.text(GameRun.top()).contains("Chuyển chức bang chủ cho TruongLao?"));
        button(R.string.action_confirm_explicit);
        assertArrayEquals(new Object[] {7, "TruongLao", 2, 1, 0, 0, 0}, Engine.last("guildAction"));

        // Answering again with figure 0 makes LaoDai the master, so Tester can now leave; leaving
        // sends the player's own name.
        guild(0, 0);
        GameRun.idle(500);
        press("UiTongManager.ini", "BtnLeave");
        button(R.string.action_confirm_explicit);
        assertArrayEquals(new Object[] {5, "Tester", 0, 0, 0, 0, 0}, Engine.last("guildAction"));
    }

    @Test
    public void guildFundsRecruitTitlesAndWelfare() {
        guild(3, 0);
        // 7 is the world value that the welfare button later sends as the second serviceAction
        // argument.
        Engine.answer("guildWorld", 7);
        GameRun.inWorld();
        menu("Bang hội");
        GameRun.idle(1200);
        press("UiTongManager.ini", "BtnDepositMoney");
        // 20000 is above the 10000 vạn limit, so only a toast appears and guildManage is never
        // called.
        typeAndConfirm("20000");
        assertEquals("Nhập từ 1 đến 10.000 vạn.", ShadowToast.getTextOfLatestToast());
        assertNull(Engine.last("guildManage"));
        typeAndConfirm("5");
        // The amount is typed in vạn and sent multiplied by 10000: 5 becomes 50000, and 2 below
        // becomes 20000.
        assertArrayEquals(new Object[] {9, "Tester", 3, 0, 50000, ""}, Engine.last("guildManage"));
        GameRun.idle(500);
        press("UiTongManager.ini", "BtnTakeMoney");
        typeAndConfirm("2");
        assertArrayEquals(new Object[] {10, "Tester", 3, 0, 20000, ""}, Engine.last("guildManage"));
        GameRun.idle(500);
        press("UiTongManager.ini", "BtnRecruit");
        assertArrayEquals(new Object[] {11, "Tester", 3, 0, 1, ""}, Engine.last("guildManage"));
        GameRun.idle(500);
        press("UiTongManager.ini", "BtnFemaleTitle");
        typeAndConfirm("Nữ hiệp");
        assertArrayEquals(new Object[] {13, "Tester", 3, 0, 1, "Nữ hiệp"}, Engine.last("guildManage"));
        GameRun.idle(500);
        press("UiTongManager.ini", "ButtonTongPhucLoi");
        assertArrayEquals(new Object[] {9, 7, 23, 0}, Engine.last("serviceAction"));
    }

    @Test
    public void guildSettingsPackedInJiyuParam() {
        // Digits from 10^8 down: 3 "Ngẫu nhiên", 1 "Tống Kim", 2 "Phong Lăng Độ", 0, 5 "Hắc Long".
        guild(3, 312050000);
        GameRun.inWorld();
        menu("Bang hội");
        GameRun.idle(1200);
        List<String> shown = GameRun.drawn(panel());
        for (String label : new String[] {"Ngẫu nhiên", "Tống Kim", "Phong Lăng Độ", "Không thiết lập", "Hắc Long"}) {
            assertTrue(label + " in " + shown, shown.contains(label));
        }
        // Nguyệt Ca in slot 3 turns the 10^5 digit from 0 to 3, so 312050000 is saved as 312350000
        // and the lower four digits stay as they are.
        press("UiTongManager.ini", "JiyuPopup3");
        GameRun.tap(GameRun.find(GameRun.top(), "Nguyệt Ca"));
        GameRun.idle(500);
        assertTrue(GameRun.drawn(panel()).contains("Nguyệt Ca"));
        press("UiTongManager.ini", "SaveSetting");
        typeAndConfirm("Tối nay đánh boss");
        assertArrayEquals(new Object[] {15, "Tester", 3, 0, 312350000, "Tối nay đánh boss"}, Engine.last("guildManage"));
    }

    @Test
    public void guildCreatedAfterARefusedNameAndCampChanged() {
        // A header with no guild and a G row holding only the player's name; guildCreateRequest 1
        // makes the next idle open the creation dialog.
        Engine.answer("guildSnapshot", new String[] {"1\t1\t0\t0\t0\t0\t0\t0\t0\t0\t0\t1\t0\t0\t0\t0\t0", "G\t\t\t\t\tTester"});
        GameRun.inWorld();
        Engine.answer("guildCreateRequest", 1);
        GameRun.idle(500);
        // Confirming with an empty name keeps the dialog open on its prompt.
        button(R.string.action_confirm);
        assertTrue(GameRun.text(GameRun.top()).contains("Hãy nhập tên bang hội."));
        GameRun.views(GameRun.top(), EditText.class).get(0).setText("Thiên Hạ");
        GameRun.tap(GameRun.find(GameRun.top(), "Tà phái"));
        // This answer refuses only code 16, so the creation call fails while any other guildAction
        // still succeeds.
        Engine.answer("guildAction", (Engine.Answer) args -> (Integer) args[0] != 16);
        button(R.string.action_confirm);
        // The chosen camp, "Tà phái", travels as 2 in the sixth argument.
        assertArrayEquals(new Object[] {16, "Thiên Hạ", 0, 0, 0, 2, 0}, Engine.last("guildAction"));
        assertTrue(GameRun.text(GameRun.top()).contains("Chưa gửi được yêu cầu. Hãy thử lại."));
        Engine.answer("guildAction", true);
        button(R.string.action_confirm);
        assertTrue(GameRun.text(GameRun.top()).contains("Đã gửi, đang chờ server xác nhận…"));
        // The E row's text is expected to appear in the dialog that is still waiting.
        Engine.answer("guildSnapshot", new String[] {"1\t1\t0\t0\t0\t0\t0\t0\t0\t0\t0\t1\t0\t0\t0\t0\t0", "G\t\t\t\t\tTester",
                "E\t1\tTên bang đã có người dùng."});
        GameRun.idle(600);
        assertTrue(GameRun.text(GameRun.top()).contains("Tên bang đã có người dùng."));
        button(R.string.action_cancel);

        guild(3, 0);
        GameRun.idle(500);
        menu("Bang hội");
        GameRun.idle(1200);
        press("UiTongManager.ini", "BtnChangeCamp");
        // The guild's current camp cannot be chosen again, and "Trung lập" is sent as 3.
        assertFalse(GameRun.find(GameRun.top(), "Chính phái").isEnabled());
        GameRun.tap(GameRun.find(GameRun.top(), "Trung lập"));
        button(R.string.action_confirm);
        assertArrayEquals(new Object[] {12, "Tester", 3, 0, 3, ""}, Engine.last("guildManage"));
    }

    @Test
    public void guildSkillsLoadedUpgradedAndReset() {
        // One string with newline-separated rows; opening the panel is expected to send
        // serviceAction {9, 4, 20, 0} before anything is drawn.
        Engine.answer("serviceSnapshot", "1\t0\t0\t0\t0\t0\t0\t4\nS\t0\t0\t1\t2\t0\t1\t3\t5\nQ\t1800\t3\t0\t0");
        GameRun.inWorld();
        menu("Kỹ năng bang");
        GameRun.idle(800);
        assertArrayEquals(new Object[] {9, 4, 20, 0}, Engine.last("serviceAction"));
        List<String> shown = GameRun.drawn(panel());
        assertTrue(shown + "", shown.contains("22") && shown.contains("2") && shown.contains("3/10"));

        // Fixed points in UiTongSkill.ini units: first a skill cell, then the upgrade control near
        // the top right.
        tapPanel(18 + 22, 84 + 66 + 22);
        assertTrue(GameRun.drawn(panel()).contains("+"));
        tapPanel(600 + 20, 95);
        // The upgrade sends 1800, the first number of the Q row, as its fourth argument.
        assertArrayEquals(new Object[] {9, 4, 21, 1800}, Engine.last("serviceAction"));
        GameRun.idle(800);
        press("UiTongSkill.ini", "ButtonTayTuy");
        GameRun.tap(GameRun.find(GameRun.top(), "Tẩy tủy"));
        assertArrayEquals(new Object[] {9, 4, 22, 0}, Engine.last("serviceAction"));
    }

    // ---------------------------------------------------------------- team

    @Test
    public void teamInviteKickAppointOpenDismissAndLeave() {
        // Captain 100 is the player's own id, so the panel shows the leader's controls.
        Engine.answer("teamSnapshot", team(100, ""));
        GameRun.inWorld();
        menu("Tổ đội");
        assertArrayEquals(new Object[] {1, 0}, Engine.last("teamAction"));
        List<String> shown = GameRun.drawn(panel());
        for (String text : new String[] {"1 Tester", "2 BanA", "1 NguoiB", "mời nhóm", "Giải tán", "Giới hạn tổ đội: 3 người"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // Nearby row 0 is NguoiB, whose id is 200.
        teamRow("NearbyList", 0);
        press("UiTeamManage.ini", "Invite");
        assertArrayEquals(new Object[] {3, 200}, Engine.last("teamAction"));
        assertEquals("Đã gửi lời mời gia nhập tổ đội.", ShadowToast.getTextOfLatestToast());
        // Member row 1 is BanA, id 101, the target of both the kick and the appointment.
        teamRow("MemberList", 1);
        GameRun.idle(1100);
        press("UiTeamManage.ini", "Kick");
        assertArrayEquals(new Object[] {5, 101}, Engine.last("teamAction"));
        GameRun.idle(1100);
        press("UiTeamManage.ini", "Appoint");
        assertArrayEquals(new Object[] {6, 101}, Engine.last("teamAction"));
        GameRun.idle(1100);
        // The leader's open/close box toggles the team's open state; it does not disband it.
        press("UiTeamManage.ini", "CloseTeam");
        assertArrayEquals(new Object[] {2, 0}, Engine.last("teamAction"));
        GameRun.idle(1100);
        press("UiTeamManage.ini", "Dismiss");
        assertArrayEquals(new Object[] {4, 0}, Engine.last("teamAction"));

        // With BanA, 101, as captain the player is an ordinary member, and the panel offers "Rời
        // nhóm" instead.
        Engine.answer("teamSnapshot", team(101, ""));
        GameRun.idle(1100);
        assertTrue(GameRun.drawn(panel()).contains("Rời nhóm"));
        // Counting the calls shows that Leave sends exactly one teamAction, with the same {4, 0}
        // that Dismiss sent.
        int before = Engine.calls("teamAction").size();
        press("UiTeamManage.ini", "Leave");
        assertEquals(before + 1, Engine.calls("teamAction").size());
        assertArrayEquals(new Object[] {4, 0}, Engine.last("teamAction"));
    }

    @Test
    public void teamPromptsAcceptedDeclinedOrLeftToAuto() {
        GameRun.inWorld();
        // Row P 7 with a 1 is expected to read as a join request and to be accepted with {7, 7}.
        Engine.answer("teamSnapshot", team(100, "P\t7\t0\t1\tNguoiC"));
        GameRun.idle(300);
        assertTrue(GameRun.text(GameRun.top()).contains("NguoiC xin gia nhập tổ đội."));
        button(R.string.action_confirm);
        assertArrayEquals(new Object[] {7, 7}, Engine.last("teamAction"));

        // A header with captain 0 and a P row with 0 make an invitation, and declining it sends
        // {8, 8}.
        Engine.answer("teamSnapshot", new String[] {"1\t100\t0\t0\t0\t1", "P\t8\t0\t0\tNguoiD"});
        GameRun.idle(300);
        assertTrue(GameRun.text(GameRun.top()).contains("NguoiD mời bạn vào tổ đội."));
        button(R.string.action_decline);
        assertArrayEquals(new Object[] {8, 8}, Engine.last("teamAction"));

        // When autoHandlesTeamPrompt says true for prompt 9, no dialog appears and no new
        // teamAction is sent, so the last call is still {8, 8}.
        Engine.answer("autoHandlesTeamPrompt", (Engine.Answer) args -> (Integer) args[0] == 9);
        Engine.answer("teamSnapshot", new String[] {"1\t100\t0\t0\t0\t1", "P\t9\t0\t0\tNguoiE"});
        GameRun.idle(300);
        assertFalse(GameRun.text(GameRun.top()).contains("NguoiE"));
        assertArrayEquals(new Object[] {8, 8}, Engine.last("teamAction"));
    }

    @Test
    public void teamBarOnTheHudOpensAMembersMenuToFollow() {
        // The B row adds BanA to the HUD team bar, which is expected to show "Exp +2%" and "55 /
        // —".
        Engine.answer("teamSnapshot", team(100, "B\t101\t0\t300\t1000\t50\t100\t-1\t0"));
        GameRun.inWorld();
        PcHud hud = GameRun.hud();
        List<String> shown = GameRun.drawn(hud);
        assertTrue(shown + "", shown.contains("BanA") && shown.contains("Exp +2%") && shown.contains("55 / —"));
        Object bar = GameRun.field(hud, "teamBar");
        PcUi.Control root = GameRun.ini("UiTeamManageBar.ini").get("Main");
        float factor = GameRun.field(bar, "factor"), scale = GameRun.field(hud, "scale");
        // The point is given in bar units, multiplied by the bar's factor and then by the HUD's
        // scale, to reach BanA's slot below the root control.
        GameRun.tap(hud, (root.x + 60 * factor) * scale, (root.y + (23 + 45 + 20) * factor) * scale);
        GameRun.tap(GameRun.find(GameRun.top(), "Theo sau"));
        assertEquals("Đang theo sau BanA", ShadowToast.getTextOfLatestToast());
        // "Theo sau" turns following on through configureAuto, whose second argument is checked.
        assertEquals(true, Engine.last("configureAuto")[1]);
    }

    // ---------------------------------------------------------------- helpers

    private static String[] team(int captain, String extra) {
        // The header's second field is the player's id, 100, which matches Tester's M row; BanA is
        // 101, NguoiB nearby is 200, and the extra row, possibly empty, is added last.
        return new String[] {"1\t100\t" + captain + "\t1\t0\t1", "M\t100\t60\t0\tTester", "M\t101\t55\t2\tBanA",
                "N\t200\t40\t1\tNguoiB", extra};
    }

    // A guild of which the player (Tester) holds rank figure; the engine answers each list query
    // (3 managers, else members) and moves the revision on with every request.
    private static void guild(int figure, int settings) {
        // LaoDai is master whenever the player's figure is not 3.
        String master = figure == 3 ? "Tester" : "LaoDai";
        Engine.answer("guildSnapshot", args -> {
            // Managers are served only when the latest guildAction code is 3; with no call yet, or
            // any other code, the member rows come back.
            Object[] last = Engine.last("guildAction");
            boolean managers = last != null && (Integer) last[0] == 3;
            int revision = Engine.calls("guildAction").size() + Engine.calls("guildManage").size();
            return new String[] {"1\t1\t1\t" + figure + "\t1\t5\t20\t2\t1\t5000000\t12345\t" + revision + "\t1\t"
                    + (managers ? 1 : 0) + "\t0\t0\t3000000\t0\t" + settings,
                    "G\tThiên Hạ\t" + master + "\t\tChào mừng\tTester", "L\t3\t0\t1\t" + master + "\t\t0\t0",
                    "L\t2\t1\t1\tTruongLao\t\t0\t0",
                    managers ? "M\t1\t0\t1\tDuongChu\t\t0\t0" : "M\t0\t0\t1\tDeTuA\t\t0\t0",
                    managers ? "M\t1\t1\t0\tDuongPho\t\t0\t0" : "M\t0\t1\t0\tDeTuB\t\t0\t0"};
        });
    }

    private static void guildRow(int row) {
        // Rows are font + 4 units tall and row r is tapped at its middle, so with a font of 16,
        // row 1 is tapped 30 units down.
        PcUi.Control list = GameRun.ini("UiTongManager.ini").get("List");
        tapPanel(list.x + 20, list.y + (row + 0.5f) * (list.font + 4));
    }

    private static void teamRow(String name, int row) {
        PcUi.Control list = GameRun.ini("UiTeamManage.ini").get(name);
        // Team lists use rows of font + 1 units.
        tapPanel(list.x + 20, list.y + (row + 0.5f) * (list.font + 1));
    }

    private static void memberRow(int row) {
        // The chat centre's member list uses the same font + 1 row height as the team lists.
        PcUi.Control list = GameRun.ini("UiChatCentre.ini").get("MemberList");
        tapPanel(list.x + 20, list.y + (row + 0.5f) * (list.font + 1));
    }

    // GroupBtn, "Quản lý nhóm", an entry of the group menu, then the name (when one is asked).
    private static void groupAction(String entry, String name) {
        press("UiChatCentre.ini", "GroupBtn");
        button(R.string.ui_quan_ly_nhom);
        GameRun.tap(GameRun.find(GameRun.top(), entry));
        // A null name means the entry opens no editor.
        if (name != null) typeAndConfirm(name);
    }

    private static void typeAndConfirm(String text) {
        // This relies on the top window holding an editor, and it fills only the first one.
        GameRun.views(GameRun.top(), EditText.class).get(0).setText(text);
        button(R.string.action_confirm);
    }

    private static void tapTab(Object chat, int tab) {
        RectF panel = GameRun.field(chat, "panel");
        // The tabs are six equal slots along a strip from 30 to 6 units above the panel's bottom;
        // with a width of 600, tab 3 spans 300 to 400 and is tapped at 350.
        tapHud(new RectF(panel.left + panel.width() * tab / 6f, panel.bottom - 30, panel.left + panel.width() * (tab + 1) / 6f,
                panel.bottom - 6));
    }

    private static void button(int text) {
        // Buttons are found by their resource text, so the lookup follows whatever the app's
        // strings say.
        GameRun.tap(GameRun.find(GameRun.top(), RuntimeEnvironment.getApplication().getString(text)));
    }

    // Opens the HUD's round menu button and picks an entry.
    private static void menu(String entry) {
        tapHud(GameRun.field(GameRun.hud(), "menuBounds"));
        GameRun.tap(GameRun.find(GameRun.top(), entry));
        // The short wait lets the chosen window open and load before the next tap.
        GameRun.idle(300);
    }

    // A rectangle of the HUD, in its layout units, touched in the middle.
    private static void tapHud(RectF area) {
        PcHud hud = GameRun.hud();
        // scale turns HUD layout units into view pixels.
        float scale = GameRun.field(hud, "scale");
        GameRun.tap(hud, area.centerX() * scale, area.centerY() * scale);
    }

    // The middle of an ini control of the window on top.
    private static void press(String file, String control) {
        PcUi.Control c = GameRun.ini(file).get(control);
        // The control's centre is given in ini units, and tapPanel then maps it to the screen.
        tapPanel(c.x + c.w / 2, c.y + c.h / 2);
    }

    // A point of the window on top, in the units of its ini file.
    private static void tapPanel(float x, float y) {
        View panel = panel();
        // The panel's own scale, followed by its left and top offsets, maps ini units to view
        // pixels.
        float scale = GameRun.field(panel, "scale"), left = GameRun.field(panel, "left"), top = GameRun.field(panel, "top");
        GameRun.tap(panel, left + x * scale, top + y * scale);
    }

    private static View panel() {
        // This assumes the top window's content holds the panel as its first child.
        ViewGroup content = GameRun.top().findViewById(android.R.id.content);
        return content.getChildAt(0);
    }

}
