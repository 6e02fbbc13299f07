/*
 * Drives the Auto panel with real touches under Robolectric. Each test enters the world through
 * GameRun, opens the panel from the HUD menu and taps controls found by name in the panel window's
 * controls map. It then checks what reached the engine, through Engine.last and Engine.calls, and
 * what was written to SharedPreferences. press() finds a control's centre in panel units, and
 * touchAt() scrolls the page or tab bar to it with swipe() before converting to pixels with the
 * panel's scale, left and top fields. Every tap idles the main looper afterwards, so assertions
 * can read the engine and the preferences straight after a press.
 */
package net.evnelix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import net.evnelix.mobile.preview.R;
import net.evnelix.stubs.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Auto panel as a player meets it: opened from the menu or the joystick's Auto button, its pages
 * touched at the places UiAutoPlayMobile.ini gives their controls.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoPlayTest {
    @Test
    public void panelOpensFromMenuAndJoystickAndSavesWhatIsChanged() throws Exception {
        PreviewActivity activity = GameRun.inWorld();
        openFromMenu();
        assertTrue(activity.autoPlayPanelVisible());
        // The count is taken before both presses, so the check below proves that exactly one push
        // happened, from the checkbox, and none from switching to the Fight page.
        int before = Engine.calls("updateAutoSettings").size();
        press("FightBtn");
        press("AutoAttackCK");
        assertEquals(before + 1, Engine.calls("updateAutoSettings").size());
        // Argument 0 is the settings array, and the toggle left index 0 at 0. The getInt default
        // of 1 makes the next check fail if value0 was never written.
        assertEquals(0, ints("updateAutoSettings", 0)[0]);
        assertEquals(0, prefs("pc-auto-play").getInt("value0", 1));
        // Auto went on at world entry; the panel's button switches it off and on again.
        press("m_ActiveBtn");
        // configureAuto's argument 1 is the on/off switch, and autoState() follows it.
        assertEquals(false, Engine.last("configureAuto")[1]);
        assertFalse(PreviewActivity.autoState());
        press("m_ActiveBtn");
        assertTrue(PreviewActivity.autoState());
        press("CloseText");
        assertFalse(activity.autoPlayPanelVisible());

        // The compact HUD's Auto shortcut opens it, and a tap on the same spot closes it again.
        PcHud hud = GameRun.hud();
        // autoBounds is kept in HUD units, so its centre is multiplied by the HUD's scale to give
        // view pixels.
        RectF shortcut = (RectF) GameRun.field(hud, "autoBounds");
        float scale = (Float) GameRun.field(hud, "scale");
        GameRun.tap(hud, shortcut.centerX() * scale, shortcut.centerY() * scale);
        assertTrue(activity.autoPlayPanelVisible());
        // The second tap is sent to the panel, not the HUD, because the panel now covers that
        // spot. Tapping the same place closes the panel.
        GameRun.tap(panel(), shortcut.centerX() * scale, shortcut.centerY() * scale);
        assertFalse(activity.autoPlayPanelVisible());

        // A long press on the joystick's Auto button opens the panel, while the short taps in the
        // next test only toggle Auto.
        float[] auto = joystickAuto();
        GameRun.longPress(GameRun.hud(), auto[0], auto[1]);
        assertTrue(activity.autoPlayPanelVisible());
    }

    @Test
    public void autoGoesOnAtWorldEntryAndTheJoystickButtonTogglesIt() throws Exception {
        // This is a one-shop catalog in tab-separated lines; the test only checks that it is
        // passed on byte for byte.
        byte[] catalog = "shop\t1\tTiệm thuốc\t1\ngoods\t0\t0\t1\t0\t0\t1\t0\t0\n".getBytes("UTF-8");
        Engine.answer("shopCatalogData", catalog);
        PreviewActivity activity = GameRun.inWorld();
        // The Auto settings were built at world entry and handed the shop catalog on.
        assertArrayEquals(catalog, (byte[]) call("loadAutoShop")[0]);
        assertEquals(true, Engine.last("configureAuto")[1]);
        // The full settings array sent at world entry holds 103 ints, which the clamping test also
        // indexes.
        assertEquals(103, ints("configureAuto", 0).length);
        assertTrue(PreviewActivity.autoState());
        float[] auto = joystickAuto();
        // Each short tap flips Auto and shows the matching toast, as the next lines check.
        GameRun.tap(GameRun.hud(), auto[0], auto[1]);
        assertFalse(PreviewActivity.autoState());
        assertEquals(activity.getString(R.string.joystick_auto_disabled), ShadowToast.getTextOfLatestToast());
        GameRun.tap(GameRun.hud(), auto[0], auto[1]);
        assertTrue(PreviewActivity.autoState());
        assertEquals(activity.getString(R.string.joystick_auto_enabled), ShadowToast.getTextOfLatestToast());
        // Neither short tap opened the panel.
        assertFalse(activity.autoPlayPanelVisible());
    }

    @Test
    public void slotsChooseSkillsAndItemsInTheSkillPicker() throws Exception {
        // The snapshot includes 101, the id that the slot should end up holding.
        Engine.answer("skillsSnapshot", new int[] {1, 0, 0, 0, 0, 0, 101, 10, 0, 0, 0, 7});
        GameRun.inWorld();
        openFromMenu();
        press("FightBtn");
        // The slot's row starts at x 0, y 193 of the Fight page. Tapping it opens the side skill
        // picker, and autoSupportAllowed is asked about skill 101.
        slot(0, 193);
        assertEquals(101, Engine.last("autoSupportAllowed")[0]);
        // The side picker draws into a bitmap of its own, as a device draws each view.
        View picker = shown("PcSkills$Panel");
        picker.draw(new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888)));
        assign();
        // Index 12 of the pushed settings array is the slot that was just assigned.
        assertEquals(101, ints("updateAutoSettings", 0)[12]);
        press("RecoveryBtn");
        // On the Recovery page, the slot at x 3, y 295 of the page takes an item instead of a
        // skill.
        slot(3, 295);
        assign();
        // The first item of group 0 in auto-items.tsv.
        assertEquals(3001, ints("updateAutoSettings", 0)[19]);
        // value19 in pc-auto-play mirrors index 19 of the pushed array.
        assertEquals(3001, prefs("pc-auto-play").getInt("value19", 0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void activityTravelAndTeamPagesPushTheirSettingsAndATeamMemberIsFollowed() throws Exception {
        PreviewActivity activity = GameRun.inWorld();
        // Entries 13 to 15 of this snapshot (53, 2560, 5120) are the values the travel page copies
        // when MoveMpsGetBtn is pressed.
        Engine.answer("hudSnapshot", new int[] {1, 1, 100, 100, 50, 50, 100, 100, 1, 0, 0, 0, 0,
                53, 2560, 5120, 0, 0, 0, 0});
        Engine.answer("autoTravelMapKind", 1);
        // The first line is a header, and each member line ends with the name that the team list
        // and the team bar show.
        Engine.answer("teamSnapshot", new String[] {"1\t7\t9\t1\t0\t10", "M\t9\t10\t0\tĐội Trưởng",
                "M\t7\t10\t1\tThiếu Hiệp"});
        openFromMenu();
        press("HoatDongBtn");
        press("AutoBaoDanhCK");
        // Index 0 of configureAutoActivity's first array is set by AutoBaoDanhCK.
        assertEquals(1, ints("configureAutoActivity", 0)[0]);
        press("AT_FilterEdit");
        // AT_FilterEdit opens a chooser, and picking "VA" selects that activity before it is
        // added.
        GameRun.tap(GameRun.find(GameRun.top(), "VA"));
        press("AT_FilterAddBtn");
        // 08:00, activity 2 (VA), no mode: the list goes to the engine and is saved.
        assertArrayEquals(new int[] {480, 2, 0}, ints("configureAutoActivity", 1));
        // The saved JSON holds the same triple the engine received.
        assertEquals("[[480,2,0]]", prefs("pc-auto-activity").getString("entries", ""));

        press("MovingBtn");
        press("MoveMpsGetBtn");
        // MoveMpsGetBtn copies the HUD's map and position into argument 1 of configureAutoTravel.
        assertArrayEquals(new int[] {53, 2560, 5120}, ints("configureAutoTravel", 1));
        press("TeamBtn");
        press("PTListGetBtn");
        GameRun.tap(GameRun.find(GameRun.top(), "Thiếu Hiệp"));
        // Picking a member from the fetched team list sends the follow list as argument 4.
        assertArrayEquals(new String[] {"Thiếu Hiệp"}, (String[]) Engine.last("configureAutoTravel")[4]);
        press("CloseText");

        // The team bar's first row (the captain), then "Theo sau" in its menu.
        PcHud hud = GameRun.hud();
        // teamBar controls are in bar units, scaled by factor and then by the HUD scale. The tap
        // lands 100 by 45 units into Main: a Main at (10, 20) with factor 1 and scale 2 is tapped
        // at (220, 130).
        Object bar = GameRun.field(hud, "teamBar");
        PcUi.Control main = ((Map<String, PcUi.Control>) GameRun.field(bar, "controls")).get("Main");
        float factor = (Float) GameRun.field(bar, "factor"), scale = (Float) GameRun.field(hud, "scale");
        // The count is taken first to prove that following sends exactly one more configureAuto,
        // and that it turns Auto on.
        int autos = Engine.calls("configureAuto").size();
        GameRun.tap(hud, (main.x + 100 * factor) * scale, (main.y + 45 * factor) * scale);
        GameRun.tap(GameRun.find(GameRun.top(), "Theo sau"));
        // Argument 3 of configureAutoTravel carries the leader to follow, here the captain's name
        // from the team bar's first row.
        assertEquals("Đội Trưởng", Engine.last("configureAutoTravel")[3]);
        assertEquals(autos + 1, Engine.calls("configureAuto").size());
        assertEquals(true, Engine.last("configureAuto")[1]);
        assertEquals(activity.getString(R.string.auto_following, "Đội Trưởng"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lootPageAddsFiltersAndRefusesAZeroValueAndAFullList() throws Exception {
        // Nine saved filters become two ints each, so 18 ints reach the engine at world entry and
        // the list has room for one more.
        prefs("pc-auto-loot").edit()
                .putString("filters", "[[7,5],[8,5],[9,5],[10,5],[11,5],[12,5],[13,5],[14,5],[15,5]]").commit();
        PreviewActivity activity = GameRun.inWorld();
        // Built at world entry with the saved list.
        assertEquals(18, ints("configureAutoLoot", 1).length);
        openFromMenu();
        press("PickBtn");
        int calls = Engine.calls("configureAutoLoot").size();
        // Before any attribute or value is chosen, the add is refused with a toast, and no
        // configureAutoLoot call is made.
        press("LootFilterAddBtn");
        assertEquals(activity.getString(R.string.ui_gia_tri_loc_phai_lon_hon_0), ShadowToast.getTextOfLatestToast());
        assertEquals(calls, Engine.calls("configureAutoLoot").size());

        press("LootFilterEdit");
        GameRun.tap(GameRun.find(GameRun.top(), "Sinh lực tối đa"));
        press("LootValueEdit");
        // The value dialog's first EditText takes the value, and the Save button confirms it.
        GameRun.views(GameRun.top(), EditText.class).get(0).setText("50");
        GameRun.tap(GameRun.find(GameRun.top(), activity.getString(R.string.action_save)));
        press("LootFilterAddBtn");
        int[] items = ints("configureAutoLoot", 1);
        // The tenth filter, attribute 1 with value 50, is appended after the nine saved pairs,
        // giving 20 ints in all.
        assertEquals(20, items.length);
        assertArrayEquals(new int[] {1, 50}, new int[] {items[18], items[19]});
        assertTrue(prefs("pc-auto-loot").getString("filters", "").endsWith("[1,50]]"));

        press("LootFilterEdit");
        GameRun.tap(GameRun.find(GameRun.top(), "Nội lực tối đa"));
        // With ten filters the list is full, so this add is refused. The call count stays at one
        // more than before, and that one call came from the tenth filter.
        press("LootFilterAddBtn");
        assertEquals(activity.getString(R.string.ui_danh_sach_loc_da_day), ShadowToast.getTextOfLatestToast());
        assertEquals(calls + 1, Engine.calls("configureAutoLoot").size());

        press("LootEquipPopupBtn");
        GameRun.tap(GameRun.find(GameRun.top(), "Trang bị đạt bộ lọc"));
        // The equipment popup's choice sets index 4 of the loot values to 2, and value4 stores the
        // same.
        assertEquals(2, ints("configureAutoLoot", 0)[4]);
        assertEquals(2, prefs("pc-auto-loot").getInt("value4", 0));
    }

    @Test
    public void daTauPageRewardPopupAndMilestoneTab() throws Exception {
        // The reward window's state: online, world 3, the Dã Tẩu milestone reply echoing the last
        // request (page of 2, one row: milestone 5, one reward item 2/130).
        Engine.answer("rewardSnapshot", args -> {
            // The answer is built on every read, so the reply always echoes whatever
            // daTauMilestoneAction asked last. Before any request, the milestone fields stay
            // empty.
            Object[] asked = Engine.last("daTauMilestoneAction");
            String[] state = new String[21];
            java.util.Arrays.fill(state, "");
            state[0] = "1";
            state[1] = "3";
            if (asked != null) {
                state[17] = String.valueOf(asked[2]);
                // For the request {3, 1, 1}, this row becomes "1 2 1 1 5 1 2 130 1 0".
                state[19] = asked[1] + " 2 1 " + asked[2] + " 5 1 2 130 1 0";
            }
            state[20] = "3";
            return state;
        });
        GameRun.inWorld();
        openFromMenu();
        press("DaTauBtn");
        press("CheckActiveAutoDaTau");
        // CheckActiveAutoDaTau sets index 0 of the Dã Tẩu settings, and value0 is saved.
        assertEquals(1, ints("configureDaTau", 0)[0]);
        assertEquals(1, prefs("pc-auto-datau").getInt("value0", 0));
        press("CloseText");

        // Idling a second gives the app time to read this state and show the reward window.
        // MoneyBtn then answers 7 with choice 2.
        Engine.answer("daTauRewardState", new int[] {7, 0b101});
        GameRun.idle(1000);
        PcServiceWindow.Panel reward = window(PcDaTauReward.class);
        PcUi.Control money = owner(reward).controls.get("MoneyBtn");
        // Window controls are in window units: the centre is multiplied by the panel's scale and
        // offset by its left and top.
        GameRun.tap(reward, reward.left + (money.x + money.w / 2) * reward.scale,
                reward.top + (money.y + money.h / 2) * reward.scale);
        assertArrayEquals(new Object[] {7, 2}, Engine.last("chooseDaTauReward"));
        assertFalse(reward.isShown());

        // The same HUD menu's "Hoạt động" entry opens the reward hub.
        openFromMenu("Hoạt động");
        PcServiceWindow.Panel hub = window(PcRewardHub.class);
        PcUi.Control tab = owner(hub).controls.get("RewardTab_4");
        GameRun.tap(hub, hub.left + (tab.x + tab.w / 2) * hub.scale, hub.top + (tab.y + tab.h / 2) * hub.scale);
        // Opening tab 4 asks for the first page, and the snapshot lambda echoes this request into
        // its reply.
        assertArrayEquals(new Object[] {3, 1, 1}, Engine.last("daTauMilestoneAction"));
        GameRun.idle(500);
        // The reply has a second page: scroll down to "Sau >" and take it.
        swipe(hub, hub.getWidth() / 2f, hub.getHeight() * 0.8f, 0);
        float scroll = (Float) GameRun.field(owner(hub), "scrollY");
        // (423 + 36, 675 + 13) is the "Sau >" button's centre in hub units; subtracting scrollY
        // maps it into the scrolled view.
        GameRun.tap(hub, hub.left + (423 + 36) * hub.scale, hub.top + (675 + 13 - scroll) * hub.scale);
        // The next page is requested as {3, 2, 2}.
        assertArrayEquals(new Object[] {3, 2, 2}, Engine.last("daTauMilestoneAction"));
    }

    @Test
    public void refusedSettingsAreKeptOutOfStorage() throws Exception {
        PreviewActivity activity = GameRun.inWorld();
        // From here on, every configure and update native returns false, so each change made below
        // must be refused.
        Engine.answer("updateAutoSettings", false);
        Engine.answer("configureAuto", false);
        Engine.answer("configureAutoLoot", false);
        Engine.answer("configureAutoActivity", false);
        openFromMenu();
        press("FightBtn");
        press("AutoAttackCK");
        assertEquals("Không thể áp dụng thiết lập Auto.", ShadowToast.getTextOfLatestToast());
        // A refused change is not written to storage.
        assertFalse(prefs("pc-auto-play").contains("value0"));
        press("m_ActiveBtn");
        assertEquals(activity.getString(R.string.ui_can_vao_the_gioi_va_nhan_vat_con_song),
                ShadowToast.getTextOfLatestToast());
        // When m_ActiveBtn's switch is refused, Auto stays on.
        assertTrue(PreviewActivity.autoState());
        press("HoatDongBtn");
        press("BOT_TKCK");
        assertEquals(activity.getString(R.string.ui_thiet_lap_hoat_dong_khong_hop_le), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("pc-auto-activity").contains("flag1"));
        press("PickBtn");
        press("LootMoneyCK");
        assertEquals(0, ints("configureAutoLoot", 0)[1]);
        assertEquals(activity.getString(R.string.ui_thiet_lap_nhat_do_khong_hop_le), ShadowToast.getTextOfLatestToast());
        // The loot change was sent but refused, so value1 is kept out of pc-auto-loot.
        assertFalse(prefs("pc-auto-loot").contains("value1"));
    }

    @Test
    public void storedValuesOutOfRangeAreClampedOnLoad() throws Exception {
        // These values are seeded before world entry, so they are what the load reads. They clamp
        // to 5, 2 and 0 in the configureAuto array.
        prefs("pc-auto-play").edit().putInt("value58", 9).putInt("value96", 7).putInt("value99", -3).commit();
        prefs("pc-auto-loot").edit().putInt("value4", 5)
                .putString("filters", "[[99,5],[1,0],[2,7],[2,8]]").commit();
        prefs("pc-auto-travel").edit().putInt("flag3", 5000).commit();
        prefs("pc-auto-datau").edit().putInt("value16", 8).commit();
        GameRun.inWorld();
        int[] auto = ints("configureAuto", 0);
        assertArrayEquals(new int[] {5, 2, 0}, new int[] {auto[58], auto[96], auto[99]});
        // A value4 of 5 is brought down to 2.
        assertEquals(2, ints("configureAutoLoot", 0)[4]);
        // An attribute not in auto-filters.tsv, a value of 0 and a repeated attribute are dropped.
        assertArrayEquals(new int[] {2, 7}, ints("configureAutoLoot", 1));
        // flag3 5000 is clamped to 1600 at index 3 of the travel values.
        assertEquals(1600, ints("configureAutoTravel", 0)[3]);
        assertEquals(0, ints("configureDaTau", 0)[16]);
        // The clamped 0 is also written back, because the getInt default of 8 would show through
        // if the key had been removed or left unchanged.
        assertEquals(0, prefs("pc-auto-datau").getInt("value16", 8));
        // The clamped values draw: the combat page shows the modes they index.
        openFromMenu();
        // No assertion follows: the test needs these pages to open and draw with the clamped
        // values without throwing.
        press("ExpandPKBtn");
        press("PickBtn");
    }

    // ---------------------------------------------------------------------------------------------

    private static SharedPreferences prefs(String name) {
        // Robolectric gives each test a fresh application, so values seeded here are the only ones
        // the next inWorld() loads.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static Object[] call(String nativeName) {
        Object[] call = Engine.last(nativeName);
        // When the native was never called, this fails with its name instead of a
        // NullPointerException in the caller.
        assertNotNull(nativeName + " was not called", call);
        return call;
    }

    private static int[] ints(String nativeName, int argument) {
        // A ClassCastException here means that the argument is not an int array.
        return (int[]) call(nativeName)[argument];
    }

    private static void openFromMenu() throws Exception {
        openFromMenu("Auto");
    }

    /** The HUD's menu button, then a menu entry ("Auto" is the action Player.AutoPlay). */
    private static void openFromMenu(String entry) throws Exception {
        PcHud hud = GameRun.hud();
        RectF menu = (RectF) GameRun.field(hud, "menuBounds");
        float scale = (Float) GameRun.field(hud, "scale");
        // menuBounds is in HUD units, so it is scaled to pixels before the tap.
        GameRun.tap(hud, menu.centerX() * scale, menu.centerY() * scale);
        GameRun.tap(GameRun.find(GameRun.top(), entry));
    }

    /** Where the joystick's Auto button sits on the HUD (UiJoystickButtons.ini: 60 / 180 from the corner). */
    private static float[] joystickAuto() throws Exception {
        PcHud hud = GameRun.hud();
        float scale = (Float) GameRun.field(hud, "scale");
        // The button sits 60 units from the right and 180 units from the bottom, kept at least 23
        // units from each edge. A 400 by 300 unit HUD gives (340, 120); at 150 units high, y would
        // be -30 and is raised to 23.
        float width = hud.getWidth() / scale, height = hud.getHeight() / scale;
        float x = Math.max(23, Math.min(width - 23, width - 60));
        float y = Math.max(23, Math.min(height - 23, height - 180));
        return new float[] {x * scale, y * scale};
    }

    /** The showing window of a panel drawn from an ini (PcServiceWindow) of this class. */
    private static PcServiceWindow.Panel window(Class<?> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            // Only panels in showing dialogs count, and the first panel whose owning window is of
            // the type is returned.
            for (PcServiceWindow.Panel panel : GameRun.views(dialog.getWindow().getDecorView(), PcServiceWindow.Panel.class)) {
                if (type.isInstance(owner(panel))) return panel;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not showing");
    }

    /** The showing view of this class name (the Auto panel, the skill picker), in any dialog. */
    private static View shown(String suffix) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The search walks from the newest dialog, so the topmost match wins when a class shows
        // twice.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (!dialogs.get(i).isShowing()) continue;
            for (View view : GameRun.views(dialogs.get(i).getWindow().getDecorView(), View.class)) {
                // Matching by the end of the class name reaches nested classes such as
                // PcAutoPlay$Panel that the test cannot name as types.
                if (view.getClass().getName().endsWith(suffix)) return view;
            }
        }
        throw new AssertionError(suffix + " not showing");
    }

    private static PcServiceWindow owner(PcServiceWindow.Panel panel) {
        try {
            // this$0 holds the enclosing PcServiceWindow of an inner Panel instance, and a
            // reflection failure becomes a test failure.
            return (PcServiceWindow) GameRun.field(panel, "this$0");
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    private static View panel() {
        return shown("PcAutoPlay$Panel");
    }

    @SuppressWarnings("unchecked")
    private static PcUi.Control control(String name) throws Exception {
        PcUi.Control control =
                ((Map<String, PcUi.Control>) GameRun.field(GameRun.field(panel(), "this$0"), "controls")).get(name);
        assertNotNull(name, control);
        return control;
    }

    /** Taps the middle of a control of the panel, scrolling its page or the tab bar to it first. */
    private static void press(String name) throws Exception {
        PcUi.Control c = control(name);
        // A control with a grandparent lies inside a page and scrolls with it; any other control
        // is placed in the frame.
        touchAt(c.x + c.w / 2f, c.y + c.h / 2f, c.parent != null && c.parent.parent != null);
    }

    /** Taps the middle of a 42-unit slot whose row starts at (x, y) of the page. */
    private static void slot(float x, float y) throws Exception {
        PcUi.Control page = control("Page");
        // Slots are 42 units square, so adding 21 reaches the centre. slot(0, 193) taps (page.x +
        // 21, page.y + 214).
        touchAt(page.x + x + 21, page.y + y + 21, true);
    }

    /** Taps the skill picker's assign button ("Gán vào ..."), for the cell it has selected. */
    private static void assign() throws Exception {
        View picker = shown("PcSkills$Panel");
        RectF button = (RectF) GameRun.field(picker, "assignButton");
        float scale = (Float) GameRun.field(picker, "scale");
        // assignButton is in picker units: its centre is scaled, then offset by the picker's left
        // and top pixel fields.
        GameRun.tap(picker, (Float) GameRun.field(picker, "left") + button.centerX() * scale,
                (Float) GameRun.field(picker, "top") + button.centerY() * scale);
    }

    /**
     * Taps the panel at a point in its units: in the page (scrolled) when page is true, else in the
     * frame, where only the tab bar scrolls. Drags the page or the tab bar first when the point is
     * out of sight.
     */
    private static void touchAt(float x, float y, boolean page) throws Exception {
        View panel = panel();
        float scale = (Float) GameRun.field(panel, "scale");
        // A frame point lies on the tab bar when it is left of the page and below the header, and
        // only such points scroll with tabScroll.
        boolean tab = !page && x < AutoMobileLayout.PAGE_X && y > AutoMobileLayout.HEADER_Y;
        if (page || tab) {
            float top = page ? AutoMobileLayout.PAGE_Y : (Float) GameRun.field(panel, "tabTop");
            float bottom = (Float) GameRun.field(panel, "contentBottom");
            float scroll = scroll(panel, page);
            // The current scroll is kept when the scrolled point lies between top + 4 and bottom -
            // 4. Otherwise the target leaves the point 20 units inside the nearer edge: with top
            // 100, bottom 500, scroll 0 and y 600, want is 120 and the point lands at 480.
            float want = y - scroll < top + 4 ? y - top - 20 : y - scroll > bottom - 4 ? y - bottom + 20 : scroll;
            if (want != scroll) {
                // The drag starts 200 units below the panel's top, over the page or the tab
                // column, and moves up by (want - scroll) units.
                float from = (Float) GameRun.field(panel, "top") + 200 * scale;
                float x0 = page ? AutoMobileLayout.PAGE_X + 20 : 40;
                swipe(panel, (Float) GameRun.field(panel, "left") + x0 * scale, from, from - (want - scroll) * scale);
            }
            // y is corrected with the scroll read back after the drag, not with the wanted value.
            y -= scroll(panel, page);
        }
        GameRun.tap(panel, (Float) GameRun.field(panel, "left") + x * scale,
                (Float) GameRun.field(panel, "top") + y * scale);
    }

    private static float scroll(View panel, boolean page) throws Exception {
        return page
                ? ((float[]) GameRun.field(panel, "pageScroll"))[(Integer) GameRun.field(GameRun.field(panel, "this$0"), "page")]
                : (Float) GameRun.field(panel, "tabScroll");
    }

    /** A finger drawn over the view from (x, y0) to (x, y1), in its pixels. */
    private static void swipe(View view, float x, float y0, float y1) {
        // Every event shares one down time, as the events of one gesture do.
        long down = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Steps 1 to 9 each move a ninth of the way, and the up event at step 10 repeats the
            // end point.
            float y = y0 + (y1 - y0) * Math.min(step, 9) / 9f;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        // Idling afterwards lets the drag's effects run and the windows draw before the caller
        // reads scroll fields.
        GameRun.idle(100);
    }
}
