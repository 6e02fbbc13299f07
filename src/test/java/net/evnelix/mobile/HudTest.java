/*
 * Drives the HUD through Robolectric as a player would. Engine.answer sets what each native
 * snapshot returns, GameRun.inWorld brings the activity into the world, and Engine.calls and
 * Engine.last show what the HUD sent back. Taps and touches go to the HUD or to the topmost
 * window. GameRun.idle lets the HUD poll again, so a changed answer only shows after idling.
 * Places are given in layout units and turned into pixels by unit(), and the panel helpers at the
 * end recompute the centred, scaled panels so that taps land on their buttons.
 */
package net.evnelix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.evnelix.mobile.preview.R;
import net.evnelix.stubs.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The in-game HUD, its controls, menus, dialogue, prompts and notices as a player meets them on the
 * engine stand-in. HUD places are in layout units (1024 across) from the asset files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudTest {
    // In world and connected: life 321/400, mana 55/unknown, stamina 7/9, level 12 with 3576 of
    // the 35760 experience level-exp.tsv gives level 12, on map 2, world rank 5.
    private static int[] hud(int connected, int map, int leftSkill) {
        // Index 1 carries the connected flag, 11 the skill in the left hand and 13 the map; the
        // other values stay fixed.
        return new int[] {1, connected, 321, 400, 55, -1, 7, 9, 12, 3576, 0, leftSkill, 0, map, 0, 0, 0, 0, 0, 5};
    }

    // One potion (item 77, potion:0 of item-names.tsv), seven of it, bound to quick slot 9 (Z).
    private static final int[] INVENTORY = {1, 0, 0, 0, 0, 0, 1, 77, 0, 1, 0, 0, 1, 13, 9, 0, 7, 0, 0};

    @Test
    public void showsTheSnapshotTheVersionTheQuickItemsAndALostConnection() throws Exception {
        // The installed-resources file under the app's external files supplies the version the HUD
        // shows.
        File installed = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "pc-data/.resource-installed.tsv");
        installed.getParentFile().mkdirs();
        Files.write(installed.toPath(), "version\t1.2.3\n".getBytes(StandardCharsets.UTF_8));
        Engine.answer("hudSnapshot", hud(1, 2, 0));
        Engine.answer("inventorySnapshot", INVENTORY);
        // Only index 9, the Z slot, has a count.
        Engine.answer("quickItemCounts", new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0});
        GameRun.inWorld();
        List<String> seen = GameRun.drawn(GameRun.hud());
        // 55/— is mana with an unknown maximum, and 10.00% is 3576 of 35760.
        for (String shown : new String[] {"321/400", "55/—", "7/9", "12", "10.00%", "5", "1.2.3", "7", "Z"}) {
            assertTrue(shown + " in " + seen, seen.contains(shown));
        }
        assertFalse(seen.contains("Mất kết nối"));
        // The potion's icon, sprite 30000 of item-names.tsv, was asked of the engine.
        boolean icon = false;
        // The sprite id is the second argument of each pixel request.
        for (Object[] call : Engine.calls("pcSpritePixels")) icon |= call[1].equals(30000);
        assertTrue(icon);

        // Dropping the connected flag shows the lost-connection text once the HUD has polled
        // again.
        Engine.answer("hudSnapshot", hud(0, 2, 0));
        GameRun.idle(300);
        assertTrue(GameRun.drawn(GameRun.hud()).contains("Mất kết nối"));
    }

    @Test
    public void aQuickItemIsUsedByATapAndShownInTheInventoryByALongPress() {
        Engine.answer("inventorySnapshot", INVENTORY);
        GameRun.inWorld();
        // The Z slot: a 42-unit circle 8 units from the right and 208 from the bottom (X = -146).
        float x = 1024 - 146 + 21, y = height() - 250 + 21;
        tap(x, y);
        assertArrayEquals(new Object[] {9}, Engine.last("useQuickItem"));
        // longPress takes pixels, so the layout place is scaled by unit().
        GameRun.longPress(GameRun.hud(), x * unit(), y * unit());
        // The long press opens the inventory without using the item a second time.
        assertEquals(1, Engine.calls("useQuickItem").size());
        View inventory = GameRun.top();
        assertTrue(shows(inventory, "PcInventory$Panel"));
        GameRun.drawn(inventory);
        // Drawing the inventory asks the engine to describe the potion, item 77.
        assertEquals(77, Engine.last("itemDescription")[0]);
    }

    @Test
    public void theBarButtonsRunSitRideTradeSetPkAndAskForTheMarket() {
        // Setting compact to false selects the full PC bar instead of the phone bar.
        prefs().edit().putBoolean("compact", false).commit();
        GameRun.inWorld();
        // The full bar's text row: nine 40-unit buttons from x 407, 41 apart, centred 16 above
        // the bottom (UiToolsControlBar.ini).
        float row = height() - 16;
        // Tools 6, 7 and 8 send player actions 1, 2 and 3, in tap order.
        tap(tool(6), row);
        tap(tool(7), row);
        tap(tool(8), row);
        List<Object[]> actions = Engine.calls("playerAction");
        assertEquals(3, actions.size());
        for (int i = 0; i < 3; i++) assertEquals(i + 1, actions.get(i)[0]);
        // Tool 3 asks the engine to trade.
        tap(tool(3), row);
        assertArrayEquals(new Object[] {7, 0, 0, 0}, Engine.last("playerTradeAction"));
        // Kỳ Trân sits in the right column, pulled up above the Z/X/C strip (UiPlayerBar-VLBD.ini).
        float scale = Math.min(1, height() / 768f);
        float online = Math.min(320 * scale, 518 + height() - 768 - 23);
        // x 992 is Market's 964 plus half its 56 width, and + 10 is half its 20 height.
        tap(992, Math.min(280 * scale, online - 23) + 10);
        assertArrayEquals(new Object[] {6, 0, 0, 0}, Engine.last("serviceAction"));

        // Tool 4 opens the PK mode chooser, and the third mode sends 2 and closes it.
        tap(tool(4), row);
        String[] modes = GameRun.hud().getResources().getStringArray(R.array.pk_modes);
        GameRun.tap(GameRun.find(GameRun.top(), modes[2]));
        assertArrayEquals(new Object[] {2}, Engine.last("playerPkAction"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theMobileMenuShowsItsGridAndEachEntryReachesItsWindow() {
        // What each action of the menu brings up: a text its window (or the HUD, or a toast)
        // shows, or the engine call {native, arguments...} it makes.
        Map<String, Object> reaches = new LinkedHashMap<>();
        reaches.put("Tools.Items", "Khóa đồ");
        reaches.put("Tools.Skills", "Võ công");
        reaches.put("Player.AutoPlay", "THIẾT LẬP AUTO");
        reaches.put("Player.HoatDong", "Quà điểm danh");
        reaches.put("Player.MarketOnline", "Chợ online");
        reaches.put("Player.Market", new Object[] {"serviceAction", 6, 0, 0, 0});
        reaches.put("Tools.Team", "Thành viên tổ đội");
        reaches.put("Tools.Faction", "Thông báo bang");
        reaches.put("Tools.Exchange", new Object[] {"playerTradeAction", 7, 0, 0, 0});
        reaches.put("Tools.PK", "Chế độ PK");
        reaches.put("Player.InputEdit", "Đang tải danh sách kênh chat…");
        reaches.put("Tools.Options", "Ủy thác rời mạng");
        reaches.put("Tools.ItemEx", "Còn 1.5 ngày");
        reaches.put("Tools.Friend", "Cừu nhân");
        reaches.put("Mobile.Layout", "Khóa chỉnh sửa bố cục");
        reaches.put("Mobile.ToggleHud", "Túi đồ");
        reaches.put("Mobile.WorldMap", "[LongMôn]");
        reaches.put("Mobile.StrengthRank", "Bảng xếp hạng thực lực");
        reaches.put("Mobile.MissionRank", "Tống: 10 người");
        reaches.put("Mobile.MocHoatDong", "Mở khóa Battle Pack");
        reaches.put("Mobile.MocNap", "Đã tiêu hao 0 xu");
        reaches.put("Mobile.BXHTongHop", "Xếp hạng chốt lúc 22:00 Chủ nhật hằng tuần.");
        reaches.put("Mobile.ThuongMoc", "Tích lũy chuỗi nhiệm vụ: 0");
        reaches.put("Mobile.Companion", "Đồng Hành [cấp 13]");
        reaches.put("Mobile.TongSkills", "Kỹ năng bang hội");
        reaches.put("Mobile.Rise", "Đột phá");
        reaches.put("Mobile.LifeSkill", "Luyện dược");
        reaches.put("Mobile.Meridians", "Chân Nguyên: 0 điểm");
        reaches.put("Mobile.Sound", "Nhạc nền");
        // The keys must match ACTIONS exactly, so an action added to the menu without an
        // expectation here fails the test.
        assertEquals(MobileMenuConfig.ACTIONS.keySet(), reaches.keySet());
        // A state in which every window has something to show: the bag (not opened out by
        // itself) and its extra page, skills, rewards, a guild, a team, friends, a companion, a
        // battlefield, a world map.
        RuntimeEnvironment.getApplication().getSharedPreferences("inventory-ui", Context.MODE_PRIVATE)
                .edit().putBoolean("expand", false).commit();
        Engine.answer("inventorySnapshot", INVENTORY);
        // The snapshot answers below are given in the raw forms the windows read, so each window
        // the loop opens has content.
        Engine.answer("storageSnapshot", new int[] {9, 0, 0, 129600, 0, 0x70, 1, 1});
        Engine.answer("skillsSnapshot", new int[] {1, 0, 0, 0, 1, 0, 101, 1, 0, 0, 0, 11});
        String[] rewards = new String[21];
        Arrays.fill(rewards, "");
        rewards[0] = "1";
        Engine.answer("rewardSnapshot", rewards);
        Engine.answer("serviceSnapshot", "1\t1\t0\t0\t0\t0\t0\t3\nS\t0\t0\t1\t0\t0\t1\t0\t1\n"
                + "V\t64\t10002\nV\t66\t120000500");
        Engine.answer("guildSnapshot", new String[] {"1\t1" + "\t0".repeat(9) + "\t1\t0\t0\t0\t0\t0", "G\t\t\t\t\tTester"});
        Engine.answer("teamSnapshot", new String[] {"1\t100\t100\t1\t0\t1", "M\t100\t60\t0\tTester"});
        Engine.answer("friendSnapshot", new String[] {"1\tTester\t1"});
        Engine.answer("missionSnapshot", new String[] {"H\t1\t380\t1\t0\tTống Kim\t10\t12" + "\t0".repeat(23)});
        Engine.answer("worldMapSnapshot", "53\n2 LongMôn 0 0;53 2");
        Engine.answer("shopOnlineSnapshot", "1\t1\t1\t3\t0\n");
        GameRun.inWorld();
        // Every label of ACTIONS must be drawn in the opened grid.
        openMenu();
        String grid = GameRun.text(GameRun.top());
        for (String label : MobileMenuConfig.ACTIONS.values()) assertTrue(label, grid.contains(label));
        // The reward dot of Hoạt động stays hidden while nothing can be claimed.
        View dot = null;
        // The dot is taken to be the last view whose class is nested in MobileMenu.
        for (View view : GameRun.views(GameRun.top(), View.class)) {
            if (view.getClass().getName().startsWith("net.evnelix.mobile.MobileMenu$")) dot = view;
        }
        assertEquals(View.INVISIBLE, dot.getVisibility());
        // The grid is closed before the loop reopens it for each entry.
        ShadowDialog.getLatestDialog().dismiss();

        for (Map.Entry<String, Object> entry : reaches.entrySet()) {
            Object[] call = entry.getValue() instanceof Object[] ? (Object[]) entry.getValue() : null;
            // Counting calls and toasts first lets the check see only what this entry's tap
            // caused.
            int calls = call == null ? 0 : Engine.calls((String) call[0]).size(), toasts = ShadowToast.shownToastCount();
            menu(MobileMenuConfig.ACTIONS.get(entry.getKey()));
            GameRun.idle(200);
            if (call != null) {
                Object[] args = Arrays.copyOfRange(call, 1, call.length);
                List<Object[]> made = Engine.calls((String) call[0]);
                // Only the calls made after this entry's tap are searched for the expected
                // arguments.
                assertTrue(entry.getKey(), made.subList(calls, made.size()).stream()
                        .anyMatch(sent -> Arrays.equals(sent, args)));
            } else {
                // The topmost window's texts, else the HUD's, and a toast shown meanwhile.
                View top = GameRun.top();
                // A dialog's own view sits under android.R.id.content; when the top is the HUD's
                // root, the HUD itself is read.
                List<String> seen = new ArrayList<>(GameRun.drawn(top == GameRun.hud().getRootView() ? GameRun.hud()
                        : ((ViewGroup) top.findViewById(android.R.id.content)).getChildAt(0)));
                if (ShadowToast.shownToastCount() > toasts) seen.add(ShadowToast.getTextOfLatestToast());
                assertTrue(entry.getKey() + ": " + seen, seen.contains(entry.getValue()));
            }
            // Every open dialog is closed, so the next entry starts from the plain HUD.
            for (Dialog shown : ShadowDialog.getShownDialogs()) if (shown.isShowing()) shown.dismiss();
        }
    }

    @Test
    public void theLayoutEditorSwitchesToTheFullHudAndCancels() {
        GameRun.inWorld();
        // The compact HUD at the start does not draw the bag label.
        assertFalse(GameRun.drawn(GameRun.hud()).contains("Túi đồ"));
        menu("Bố cục mobile");
        // Picking HUD PC writes compact false at once, before any confirmation.
        GameRun.tap(GameRun.find(GameRun.top(), "HUD PC"));
        assertFalse(prefs().getBoolean("compact", true));
        // Cancelling the editor puts compact back to true.
        GameRun.tap(GameRun.find(GameRun.top(), "Hủy bỏ"));
        assertTrue(prefs().getBoolean("compact", true));
    }

    @Test
    public void theJoystickTargetPickSkillWheelAndRoundButtonsAct() {
        Engine.answer("hudSnapshot", hud(1, 2, 0));
        // Skill 101 castable by the left hand, 102 by the right, both learnt and fit for the wheel.
        Engine.answer("skillsSnapshot", new int[] {1, 0, 0, 0, 1, 0, 101, 1, 0, 0, 0, 11, 102, 1, 0, 0, 0, 13});
        GameRun.inWorld();
        // The first finger lands at x 134, 157 up from the bottom.
        float stickY = height() - 157;
        fingers(MotionEvent.ACTION_DOWN, 104 + 30, stickY);
        assertArrayEquals(new Object[] {667, 0}, Engine.last("mobileJoystick"));
        // The second pointer, index 1, goes down at 512, 200 while the stick is held.
        fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                104 + 30, stickY, 512, 200);
        View root = GameRun.hud().getRootView();
        Object[] target = Engine.last("mobileSelectTarget");
        // The target is sent as a fraction of the root view's size: 512 * unit() pixels over the
        // root width.
        assertEquals(512 * unit() / root.getWidth(), (Float) target[0], 0.001f);
        assertEquals(200 * unit() / root.getHeight(), (Float) target[1], 0.001f);
        fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                104 + 30, stickY, 512, 200);
        // Lifting the last finger resets the stick to 0, 0.
        fingers(MotionEvent.ACTION_UP, 104 + 30, stickY);
        assertArrayEquals(new Object[] {0, 0}, Engine.last("mobileJoystick"));

        // The main wheel button holds the first skill: it is selected, then used once in hand.
        tap(1024 - 128, height() - 64);
        assertArrayEquals(new Object[] {101, false}, Engine.last("selectSkill"));
        // Once skill 101 is reported in the left hand, the next poll attacks with it.
        Engine.answer("hudSnapshot", hud(1, 2, 101));
        GameRun.idle(300);
        assertArrayEquals(new Object[] {false}, Engine.last("mobileAttack"));
        // The wheel, filled anew without the skill in hand, holds each skill on one button only.
        assertArrayEquals(new int[] {102, 0, 0, 0}, GameRun.field(GameRun.field(GameRun.hud(), "mobileControls"), "slots"));
        // Horse and Run (UiJoystickButtons.ini) send their actions; Auto toggles Auto.
        tap(1024 - 275, height() - 110);
        tap(1024 - 320, height() - 110);
        assertEquals(3, Engine.calls("playerAction").get(0)[0]);
        assertEquals(1, Engine.calls("playerAction").get(1)[0]);
        int configured = Engine.calls("configureAuto").size();
        tap(1024 - 60, height() - 180);
        assertEquals(configured + 1, Engine.calls("configureAuto").size());
        // The second configureAuto argument says which state Auto ended in, and the toast must
        // name that state.
        boolean on = (Boolean) Engine.last("configureAuto")[1];
        assertEquals(GameRun.hud().getContext().getString(on ? R.string.joystick_auto_enabled
                : R.string.joystick_auto_disabled), ShadowToast.getTextOfLatestToast());
        // The engine's readiness marks a skill short of mana.
        Engine.answer("skillUiSnapshot", new int[] {1, 101, 2});
        GameRun.idle(300);
        assertTrue(GameRun.drawn(GameRun.hud()).contains("Thiếu lực"));
        // Wheel button 3 is empty (only two skills), so a tap opens the skill picker.
        tap(1024 - 128 - 11, height() - 64 - 98);
        assertTrue(shows(GameRun.top(), "PcSkills"));
    }

    @Test
    public void theSystemMenuOpensHelpOptionsOfflineTrainingAndContinues() {
        GameRun.inWorld();
        menu("Thiết lập");
        // The help window opens at step 1 of 6, and Để sau closes it.
        system("Giúp đỡ");
        assertTrue(GameRun.text(GameRun.top()).contains("Bước 1/6 • Nhận code tân thủ"));
        GameRun.tap(GameRun.find(GameRun.top(), "Để sau"));
        menu("Thiết lập");
        // Offline training is requested of the engine and confirmed with a toast.
        system("Ủy thác rời mạng");
        assertNotNull(Engine.last("requestOffline"));
        assertEquals(GameRun.hud().getContext().getString(R.string.offline_training_requested),
                ShadowToast.getTextOfLatestToast());
        menu("Thiết lập");
        system("Tùy chọn");
        assertTrue(shows(GameRun.top(), "PcOptions$Panel"));
        // The place 200, 266 of UiOptions.ini leads back to the system menu.
        options(200, 266);
        assertTrue(shows(GameRun.top(), "PcSystemMenu$Panel"));
        // Tiếp tục closes the system menu.
        system("Tiếp tục");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theOptionsPanelSetsVisibilityBrightnessAndVolumesAndKeepsThem() {
        GameRun.inWorld();
        menu("Âm thanh / tùy chọn");
        // At x 200, rows 104 and 172 set visibility 1 and 3, and row 206 turns on hideMiniSkill,
        // as the kept value shows.
        options(200, 104);
        assertArrayEquals(new Object[] {1}, Engine.last("visualOptions"));
        options(200, 172);
        assertArrayEquals(new Object[] {3}, Engine.last("visualOptions"));
        options(200, 206);
        // The sliders run from x 120 over 250 units (UiOptions.ini).
        options(120 + 250 * 0.3f, 39);
        assertArrayEquals(new Object[] {30, 100}, Engine.last("audioVolumes"));
        // y 22 sets brightness to 80, and y 56 sets sound to 60.
        options(120 + 250 * 0.8f, 22);
        options(120 + 250 * 0.6f, 56);
        assertArrayEquals(new Object[] {30, 60}, Engine.last("audioVolumes"));
        // Brightness reaches the window as 0.8, the kept 80 over 100.
        assertEquals(0.8f, ((PreviewActivity) GameRun.hud().getContext()).getWindow().getAttributes()
                .screenBrightness, 0.001f);
        // Every choice is kept in pc-options.
        SharedPreferences kept = GameRun.hud().getContext().getSharedPreferences("pc-options", Context.MODE_PRIVATE);
        assertEquals(3, kept.getInt("visibility", 0));
        assertEquals(80, kept.getInt("brightness", 0));
        assertEquals(30, kept.getInt("music", 0));
        assertEquals(60, kept.getInt("sound", 0));
        assertTrue(kept.getBoolean("hideMiniSkill", false));
    }

    @Test
    public void npcDialogueShowsTheChoicesSendsTheAnswerAndOpensTheShop() {
        PreviewActivity activity = GameRun.inWorld();
        // The first string is the NPC's text, and the rest are the choices.
        activity.showNpcDialogue(7, 3, "Lão Bá", new String[] {"Ngươi cần gì?", "Mua thuốc", "Rời đi"});
        GameRun.idle(100);
        String shown = GameRun.text(GameRun.top());
        for (String text : new String[] {"Lão Bá", "Ngươi cần gì?", "Mua thuốc", "Rời đi"}) {
            assertTrue(text, shown.contains(text));
        }
        // Rời đi is choice index 1, counted from 0 after the text.
        GameRun.tap(GameRun.find(GameRun.top(), "Rời đi"));
        assertArrayEquals(new Object[] {7, 1}, Engine.last("npcAnswer"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The engine has opened shop 1 (inventory header: shop serial 1, one shop id: 1).
        Engine.answer("inventorySnapshot", new int[] {1, 1000, 0, 1, 0, 1, 0, 1});
        Engine.answer("shopCatalogData", ("shop\t1\tTạp hóa\t1\ngoods\t1\t0\t1\t0\t0\t1\t0\t0\t100\n")
                .getBytes(StandardCharsets.UTF_8));
        // This dialogue has no text or choices; it ends in the shop window once the catalog has
        // been fetched.
        activity.showNpcDialogue(8, 0x10, "", new String[0]);
        GameRun.idle(100);
        assertNotNull(Engine.last("shopCatalogData"));
        assertTrue(shows(GameRun.top(), "PcShop"));
    }

    @Test
    public void promptsSendTheEnginesAnswerAndRefuseEmptyOrOutOfRangeValues() {
        PreviewActivity activity = GameRun.inWorld();
        // The number before the tab is the prompt id, and it comes back with the answer.
        Engine.answer("inputPromptSnapshot", "5\tTên bang hội");
        GameRun.idle(300);
        assertTrue(GameRun.drawn(GameRun.top()).contains("Tên bang hội"));
        confirm("Giang Hồ");
        assertArrayEquals(new Object[] {5, "Giang Hồ"}, Engine.last("inputString"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The answer stays set, yet the prompt does not return after another poll.
        GameRun.idle(300);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        List<String> given = new ArrayList<>();
        activity.showGetString("Số lượng", "", 0, 3, 50, false, value -> given.add(value));
        GameRun.idle(200);
        // An empty value closes the prompt without giving anything.
        confirm("");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        activity.showGetString("Số lượng", "", 0, 3, 50, false, value -> given.add(value));
        GameRun.idle(200);
        // -5 is refused with a toast, and the prompt stays open for another try.
        confirm("-5");
        assertEquals(activity.getString(R.string.get_string_invalid_number), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // 99 is given as 50, and the prompt closes.
        confirm("99");
        assertEquals(List.of("50"), given);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theBannerAndQuestTrackerNavigateAndTheGuideKeepsItsStepPerCharacter() {
        Engine.answer("hudSnapshot", hud(1, 2, 0));
        // The <enter> in a banner splits it into two drawn lines.
        Engine.answer("notificationSnapshot", new String[] {"H\t1\t0\tChào mừng<enter>đến giang hồ\t1",
                "Q\t12\t0\tGiết 10 con sói"});
        PreviewActivity activity = GameRun.inWorld();
        List<String> seen = GameRun.drawn(GameRun.hud());
        for (String text : new String[] {"Chào mừng", "đến giang hồ", "[ Hướng dẫn tân thủ ]", "[Dã Tẩu]",
                "Giết 10 con sói"}) {
            assertTrue(text + " in " + seen, seen.contains(text));
        }
        // Quest type 12 leads to GuideTarget4 (UiNotiQuest.ini): map 1, tile 230/430, not this map.
        tapText("[Dã Tẩu]");
        // Tiles 230, 430 are sent in world units, 32 per tile.
        assertArrayEquals(new Object[] {1, 230 * 32, 430 * 32}, Engine.last("questMapRequest"));
        // Navigation waits until the player is on map 1.
        assertNull(Engine.last("miniMapNavigate"));
        Engine.answer("hudSnapshot", hud(1, 1, 0));
        GameRun.idle(300);
        assertArrayEquals(new Object[] {1, 230 * 32, 430 * 32}, Engine.last("miniMapNavigate"));

        tapText("[ Hướng dẫn tân thủ ]");
        // › moves the guide to step 2, and the step is saved per character under the identity and
        // the name.
        GameRun.tap(GameRun.find(GameRun.top(), "›"));
        assertTrue(GameRun.text(GameRun.top()).contains("Bước 2/6"));
        assertEquals(1, activity.getSharedPreferences("beginner-walkthrough", Context.MODE_PRIVATE)
                .getInt(activity.beginnerGuideIdentity() + "|Thiếu Hiệp", 0));
        GameRun.tap(GameRun.find(GameRun.top(), "Để sau"));
        // Auto Dã Tẩu's status takes the top of the tracker and stands for the type 12 quest.
        Engine.answer("daTauState", "Nhiệm vụ 3/10");
        GameRun.idle(300);
        seen = GameRun.drawn(GameRun.hud());
        assertTrue(seen.contains("[ Auto Dã Tẩu ]"));
        assertTrue(seen.contains("Nhiệm vụ 3/10"));
        assertFalse(seen.contains("[Dã Tẩu]"));
    }

    @Test
    public void pickupsAndResourceChangesToastAndTheMapCountdownStopsAuto() {
        GameRun.inWorld();
        // Only the item name reaches the toast.
        Engine.answer("pickupNotices", "owner\n3\tKim Sang Dược");
        GameRun.idle(300);
        assertEquals("Đã nhặt: Kim Sang Dược", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        // All-zero changes raise no toast.
        Engine.answer("resourceChanges", new long[] {9, 0, 0, 0, 0});
        GameRun.idle(300);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Silver and experience changes are joined in one toast, with a dot between thousands.
        Engine.answer("resourceChanges", new long[] {9, 1500, 0, 200, 0});
        GameRun.idle(300);
        assertEquals("Ngân lượng +1.500\nKinh nghiệm +200", ShadowToast.getTextOfLatestToast());

        // The countdown answer empties once Auto has been stopped, so the dialog does not open
        // again.
        Engine.answer("autoMapCountdown", args -> Engine.calls("stopAutoForMapCountdown").isEmpty()
                ? "Auto\nRời bản đồ sau 5 giây" : "");
        GameRun.idle(300);
        assertTrue(GameRun.text(GameRun.top()).contains("Rời bản đồ sau 5 giây"));
        // Tắt Auto stops Auto once and closes the countdown.
        GameRun.tap(GameRun.find(GameRun.top(), "Tắt Auto"));
        GameRun.idle(300);
        assertEquals(1, Engine.calls("stopAutoForMapCountdown").size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rasterNameDrawsTheNameForTheEngine() {
        // The result starts with the width and the height, then holds one pixel per cell.
        int[] name = PreviewActivity.rasterName("Thiếu Hiệp");
        int[] shorter = PreviewActivity.rasterName("A");
        assertEquals(22, name[1]);
        assertEquals(2 + name[0] * 22, name.length);
        assertTrue(name[0] > shorter[0]);
        int white = 0;
        // Counts near-opaque white pixels: alpha above 0xc0 with every colour bit set.
        for (int i = 2; i < name.length; i++) if ((name[i] & 0xffffff) == 0xffffff && name[i] >>> 24 > 0xc0) white++;
        assertTrue(white > 20);
        // A very long name is capped at 1024 wide.
        assertEquals(1024, PreviewActivity.rasterName("Thiếu Hiệp".repeat(100))[0]);
    }

    @Test
    public void malformedSnapshotsAreIgnored() {
        GameRun.inWorld();
        // A snapshot that is too short hides the HUD, and a full one shows it again.
        Engine.answer("hudSnapshot", new int[] {1, 1, 100});
        GameRun.idle(300);
        assertEquals(View.GONE, GameRun.hud().getVisibility());
        Engine.answer("hudSnapshot", hud(1, 2, 0));
        GameRun.idle(300);
        assertEquals(View.VISIBLE, GameRun.hud().getVisibility());

        Dialog before = ShadowDialog.getLatestDialog();
        // Prompts with an empty, unreadable or zero id, or with no title, open no dialog.
        for (String prompt : new String[] {"\tTitle", "x\tTitle", "0\tTitle", "7"}) {
            Engine.answer("inputPromptSnapshot", prompt);
            GameRun.idle(250);
        }
        assertTrue(before == ShadowDialog.getLatestDialog());
        int toasts = ShadowToast.shownToastCount();
        // Neither the bad pickup lines nor any of these resource answers raise a toast.
        Engine.answer("pickupNotices", "owner\nx\tBad\n4");
        Engine.answer("resourceChanges", new long[] {9, 0, 0, 0, 0});
        GameRun.idle(250);
        Engine.answer("resourceChanges", new long[] {8, 100, 0, 0, 0});
        GameRun.idle(250);
        Engine.answer("resourceChanges", new long[] {8, 50, 0, 0, 0});
        GameRun.idle(250);
        Engine.answer("resourceChanges", new long[] {8, 60, 0});
        GameRun.idle(250);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Rows with an unreadable number are dropped, while the good row between them is still
        // shown.
        Engine.answer("notificationSnapshot", new String[] {"H\tx\t0\tBad\t1", "H\t2\t0\tTin tốt\t1", "Q\tx\t0\tBad"});
        GameRun.idle(250);
        List<String> seen = GameRun.drawn(GameRun.hud());
        assertTrue(seen.contains("Tin tốt"));
        assertFalse(seen.contains("Bad"));
    }

    // ---------------------------------------------------------------------------------------

    private static SharedPreferences prefs() {
        // The HUD's preference file, which holds compact among other settings.
        return MobileUiPreferences.prefs(RuntimeEnvironment.getApplication());
    }

    private static float unit() {
        // Pixels per layout unit, since the HUD is 1024 units wide.
        return GameRun.hud().getWidth() / 1024f;
    }

    /** The HUD's height in layout units. */
    private static float height() {
        return GameRun.hud().getHeight() / unit();
    }

    private static float tool(int index) {
        // A tool's left edge plus 20, half its 40 width, gives its centre.
        return 407 + 41 * index + 20;
    }

    /** Taps the HUD at a place in layout units. */
    private static void tap(float x, float y) {
        GameRun.tap(GameRun.hud(), x * unit(), y * unit());
    }

    private static void openMenu() {
        // The menu button sits 30 units in from the bottom-right corner.
        tap(1024 - 30, height() - 30);
    }

    private static void menu(String entry) {
        openMenu();
        // The entry is found in the menu that opening it put on top.
        GameRun.tap(GameRun.find(GameRun.top(), entry));
    }

    /** Touches the HUD with one finger, or two (pointer ids 0 and 1), at places in layout units. */
    private static void fingers(int action, float... places) {
        // places holds x, y pairs, one pair per finger.
        int count = places.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow array order, so the second finger is id 1, matching the pointer
            // index in the action.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = places[2 * i] * unit();
            coords[i].y = places[2 * i + 1] * unit();
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // obtain takes pixel coordinates; the event is recycled after dispatch, and the HUD gets
        // 50 ms to react.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        GameRun.hud().dispatchTouchEvent(event);
        event.recycle();
        GameRun.idle(50);
    }

    /** Taps the HUD on a text it draws. */
    private static void tapText(String text) {
        float[] at = drawnAt(GameRun.hud(), text);
        // 4 right of the text's start and 5 above its baseline lands inside the glyphs rather than
        // on their edge.
        tap(at[0] + 4, at[1] - 5);
    }

    /** Taps a button of the system menu by its label, at its place in UiESCDlg.ini. */
    private static void system(String label) {
        View panel = panel("PcSystemMenu$Panel");
        // The panel fits a 1024 by 276 menu into its size less 24 of height, with the scale never
        // below 0.1.
        float scale = Math.max(.1f, Math.min(panel.getWidth() / 1024f, (panel.getHeight() - 24f) / 276f));
        String[] labels = {"Tiếp tục", "Tùy chọn", "Giúp đỡ", "Ủy thác rời mạng", "Thoát trò chơi"};
        int row = List.of(labels).indexOf(label);
        // Buttons are 240 wide and centred, with row centres at 36 + 52 per row down the centred
        // 276.
        GameRun.tap(panel, (panel.getWidth() - 240 * scale) / 2f + 120 * scale,
                (panel.getHeight() - 276 * scale) / 2f + (36 + 52 * row) * scale);
    }

    /** Taps the options panel at a place of UiOptions.ini (Main 400 x 300). */
    private static void options(float x, float y) {
        View panel = panel("PcOptions$Panel");
        // The same fit applies to options: 416 across and 300 high, after 24 is taken off the
        // height.
        float scale = Math.max(.1f, Math.min(panel.getWidth() / 416f, (panel.getHeight() - 24f) / 300f));
        // The 400-wide Main is centred, and the INI place is scaled into it.
        GameRun.tap(panel, (panel.getWidth() - 400 * scale) / 2f + x * scale,
                (panel.getHeight() - 300 * scale) / 2f + y * scale);
    }

    private static View panel(String type) {
        for (View view : GameRun.views(GameRun.top(), View.class)) {
            // The first view whose class name ends with the type wins.
            if (view.getClass().getName().endsWith(type)) return view;
        }
        throw new AssertionError(type + " is not showing");
    }

    /** Whether a view of the type, or drawn by a window of the type (a service window's panel), shows. */
    private static boolean shows(View root, String type) {
        for (View view : GameRun.views(root, View.class)) {
            Object owner = view;
            try {
                // An inner class's view holds its enclosing window in this$0; views without that
                // field stand for themselves.
                java.lang.reflect.Field outer = view.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                owner = outer.get(view);
            } catch (ReflectiveOperationException plain) {
                // a view of its own
            }
            // A match is a view whose class is the type or nested under it, or a view owned by
            // exactly that window.
            if (view.getClass().getName().startsWith("net.evnelix.mobile." + type)
                    || owner.getClass().getName().equals("net.evnelix.mobile." + type)) return true;
        }
        return false;
    }

    /** Types a value into the showing prompt and confirms it from the keyboard. */
    private static void confirm(String value) {
        EditText field = GameRun.views(GameRun.top(), EditText.class).get(0);
        field.setText(value);
        // Done from the keyboard confirms the value as a player's Enter would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        GameRun.idle(100);
    }

    /** Where (x, baseline) the view draws a text, in its drawing units. */
    private static float[] drawnAt(View view, String text) {
        List<float[]> places = new ArrayList<>();
        // drawn fills places in step with the texts, so the first drawn copy of the text gives the
        // place.
        List<String> texts = GameRun.drawn(view, places, false);
        int index = texts.indexOf(text);
        if (index < 0) throw new AssertionError(text + " is not drawn in " + texts);
        return places.get(index);
    }
}
