/*
 * Exercises the skills window, meridians, life skill, war horse, companion and buff bar through
 * the running preview activity. The Engine stub is primed with answers for snapshots such as
 * skillsSnapshot, serviceSnapshot and inventorySnapshot, and it records calls such as upgradeSkill
 * and serviceAction. Each UI test primes answers and enters the world. It opens a window from the
 * HUD menu, then taps points computed from the same ini assets the windows read. It then checks
 * the drawn texts, dialogs, toasts, preferences and recorded engine calls. The last three tests
 * call the table parsers and grid layout directly.
 */
package net.evnelix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Skills, meridians, life skill, war horse, companion and buff bar as a player meets them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkillsTest {
    // Synced, 5 free points: 101 Liên Hoàn Thương level 3+1 with 150 experience (left hand, wheel),
    // 102 Phong Vân Đao level 2 (right hand), 103 and 210 listed support skills (skills.tsv).
    private static final int[] SKILLS = {1, 5, 0, 0, 1, 0, 101, 3, 1, 150, 0, 1 | 2 | 8,
            102, 2, 0, 0, 0, 1 | 4, 103, 1, 0, 0, 0, 1, 210, 1, 0, 0, 0, 1};
    // The service state header: online, serial 1, in world 7.
    private static final String ONLINE = "1\t1\t0\t0\t0\t0\t0\t7\n";

    // ---- skills window ------------------------------------------------------------------------

    @Test
    public void skillsWindowShowsLearnedSkillsByGroupWithLevelsCooldownAndDamage() throws Exception {
        Engine.answer("skillsSnapshot", SKILLS);
        Engine.answer("skillCooldownSnapshot", new int[] {102, 3000, 5000});
        // The lambda echoes its two arguments. The expected "101/4: 120 - 180" therefore proves
        // the window asks for skill 101 at level 4, its base 3 plus the added 1, not the base
        // level alone.
        Engine.answer("skillDamageDescription", args -> args[0] + "/" + args[1] + ": 120 - 180");
        GameRun.inWorld();
        menu("Kỹ năng");
        // Runs are joined between bars, so an expected "|2|" or "|5|" must be a whole drawn run
        // rather than a digit inside a longer text.
        String seen = texts(panel());
        for (String shown : new String[] {"Thương Pháp", "Đao Pháp", "Hỗ Trợ", "3+1", "|2|", "|3|", "|5|",
                "Liên Hoàn Thương", "Đẳng cấp hiện tại: 4 (3+1)", "150 (16.67%)", "101/4: 120 - 180"}) {
            assertTrue(shown + " in " + seen, seen.contains(shown));
        }
        // Grid rows are seven cells wide, as the layout test shows, so cell 7 is the first cell of
        // the second row, the Đao Pháp row holding 102.
        tapSkills(cell(7));
        seen = texts(panel());
        assertTrue(seen, seen.contains("Phong Vân Đao") && seen.contains("102/2: 120 - 180"));
        // The detail column is replaced, not appended to, when another skill is picked.
        assertFalse(seen, seen.contains("Liên Hoàn Thương"));
    }

    @Test
    public void spendingPointsAsksTheEngineAndRefusesMoreThanTheFreePoints() throws Exception {
        Engine.answer("skillsSnapshot", SKILLS);
        GameRun.inWorld();
        menu("Kỹ năng");
        // Opens the points editor from the detail column of skill 101, which is shown first.
        tapSkills(DETAIL + 20, 95);
        EditText points = GameRun.views(GameRun.top(), EditText.class).get(0);
        points.setText("6");
        // Typing more than the 5 free points held in index 1 of the snapshot is clamped back to 5.
        assertEquals("5", points.getText().toString());
        // Points spent elsewhere meanwhile: 1 is left, so the 5 asked for are refused here.
        int[] fewer = SKILLS.clone();
        fewer[1] = 1;
        Engine.answer("skillsSnapshot", fewer);
        // The wait lets the window pick up the new snapshot before Done is pressed.
        GameRun.idle(300);
        points.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(string(R.string.skills_upgrade_failed), ShadowToast.getTextOfLatestToast());
        // The refusal is decided from the free points alone, so the engine is never asked.
        assertTrue(Engine.calls("upgradeSkill").isEmpty());
        Engine.answer("upgradeSkill", false);
        points.setText("1");
        points.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, Engine.calls("upgradeSkill").size());
        // A false reply from the engine leaves the editor open, so the player can try again.
        assertTrue(points.isShown());
        Engine.answer("upgradeSkill", true);
        points.onEditorAction(EditorInfo.IME_ACTION_DONE);
        GameRun.idle(100);
        // The call carries the skill id and the points asked for.
        assertArrayEquals(new Object[] {101, 1}, Engine.last("upgradeSkill"));
        assertFalse(points.isShown());
    }

    @Test
    public void mainSkillAndWheelSlotAreSetFromTheDetailColumn() throws Exception {
        Engine.answer("skillsSnapshot", SKILLS);
        PreviewActivity activity = GameRun.inWorld();
        menu("Kỹ năng");
        tapSkills(cell(7));
        // The main-skill button both stores the id in the mobile-controls preferences and tells
        // the engine through setAutoMainSkill.
        tapSkills(DETAIL + 20, 131);
        assertEquals(102, controls(activity).getInt("mainSkill", 0));
        assertEquals(102, Engine.last("setAutoMainSkill")[0]);
        assertEquals(activity.getString(R.string.skills_assigned_main, "Phong Vân Đao"),
                ShadowToast.getTextOfLatestToast());
        // The wheel button below it writes the zero-based key slot1, while the toast counts slots
        // from one and says 2.
        tapSkills(DETAIL + 20, 152 + 36 + 15);
        assertEquals(102, controls(activity).getInt("slot1", 0));
        assertEquals(activity.getString(R.string.skills_assigned, "Phong Vân Đao", 2),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyWheelSlotOpensThePickerThatFillsOrClearsIt() throws Exception {
        Engine.answer("skillsSnapshot", SKILLS);
        PreviewActivity activity = GameRun.inWorld();
        // Wheel slot 2 (MobileControls: anchor 128, 64 from the bottom right, slot offset -72, -47,
        // all times the default size 1.1, in the HUD's 1024-wide units). Slot 1 holds 101 by itself.
        PcHud hud = GameRun.hud();
        // HUD coordinates are in 1024-wide units, so each unit is the view width divided by 1024.
        float unit = hud.getWidth() / 1024f;
        // Worked through: x is 1024 − 128 = 896 minus 72 × 1.1 = 79.2, giving 816.8 units; y is 64
        // + 47 × 1.1 = 115.7 units above the bottom. The slot is empty, so the tap opens the
        // picker instead of casting.
        GameRun.tap(hud, (896 - 72 * 1.1f) * unit, hud.getHeight() - (64 + 47 * 1.1f) * unit);
        tapSkills(cell(7));
        // The picker reuses the skills window, so the same wheel button fills the slot that was
        // tapped.
        tapSkills(DETAIL + 20, 152 + 36 + 15);
        assertEquals(102, controls(activity).getInt("slot1", 0));
        assertTrue(texts(panel()).contains("Huỷ kỹ năng (để trống)"));
        tapSkills(DETAIL + 141, 424 - 25);
        // Reading with a default of −1 shows that 0 was written to clear the slot, rather than the
        // key being removed.
        assertEquals(0, controls(activity).getInt("slot1", -1));
        // Clearing the slot also closes the picker.
        assertFalse(texts(GameRun.top()).contains("Huỷ kỹ năng"));
    }

    // ---- meridians ----------------------------------------------------------------------------

    @Test
    public void meridiansOpenOnlyTheNextPointAfterItsConfirm() throws Exception {
        // Meridian state follows the ONLINE header as tab-separated rows, each keyed by its first
        // letter.
        Engine.answer("serviceSnapshot", ONLINE + "C\t12\t3\nK\t1850\t3\t0\nK\t1851\t16\t2");
        PreviewActivity activity = GameRun.inWorld();
        menu("Kinh mạch");
        String seen = texts(panel());
        for (String shown : new String[] {"Chân Nguyên: 12 điểm", "Hộ Mạch Đơn: 3", "3/16", "18/16", "Huyệt 16"}) {
            assertTrue(shown + " in " + seen, seen.contains(shown));
        }
        // Splitting with a limit of −1 keeps trailing empty pieces, so length − 1 counts every
        // "|0/16" run, even one at the very end.
        assertEquals(6, seen.split("\\|0/16", -1).length - 1);
        // Point indices are zero-based, so index 5 is titled Huyệt 6. With only 3 points opened it
        // is not the next one: the confirm button stays hidden and the prerequisite text ends the
        // message.
        tapPoint(5);
        assertEquals("Nhâm Mạch • Huyệt 6", title());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        assertTrue(message().endsWith(activity.getString(R.string.meridian_prerequisite, "").trim()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Index 3 is the fourth point, the next after the 3 already opened, so it can be
        // confirmed.
        tapPoint(3);
        assertTrue(message().startsWith("Huyệt thứ 4 của Nhâm Mạch"));
        GameRun.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The action carries the meridian id 1850 and the one-based point 4.
        assertArrayEquals(new Object[] {5, 1, 1850, 4}, Engine.last("serviceAction"));
        Map<String, PcUi.Control> ini = ini("UiKinhMach", "");
        PcUi.Control tab = ini.get("BtnTab");
        // Switches to the second tab, measured from BtnTab's place in the ini.
        tapWindow("UiKinhMach", tab.x + 50 - 3 + 21, tab.y - 2 + 21);
        tapPoint(15);
        assertEquals("Đốc Mạch • Huyệt 16", title());
        // On Đốc Mạch all 16 points are already open, so the last point reports that it is opened.
        assertTrue(message().endsWith(activity.getString(R.string.meridian_opened, "").trim()));
    }

    // ---- life skill ---------------------------------------------------------------------------

    @Test
    public void lifeSkillCraftsTheChosenQuantityAfterTheLockConfirmAndTakesTheReply() throws Exception {
        // Tinh lực 500; Dược sinh lực learned at level 1 (task 200), Kiếm at level 2 (task 207);
        // 9 Thảo Dược and 2 locked Linh Chi in the bag.
        String state = ONLINE + "V\t131\t500\nV\t200\t10000050\nV\t207\t20000100\n"
                + "M\t2\t101\t9\t0\nM\t2\t102\t2\t1\nL\t0\t0\t0";
        Engine.answer("serviceSnapshot", state);
        PreviewActivity activity = GameRun.inWorld();
        menu("Kỹ năng sống");
        String seen = texts(panel());
        for (String shown : new String[] {"Luyện dược", "Thu thập", "[ Dược sinh lực ] cấp: 1", "50 / 300",
                "Cấp 1 Kim Sang Dược", "Cấp 2 Kim Sang Dược", "9/3", "2/1", "Tinh cần: 20", "Tinh Lực: 500"}) {
            assertTrue(shown + " in " + seen, seen.contains(shown));
        }
        // The quantity is capped at the most that can be crafted. Three 9/3 bundles of Thảo Dược,
        // two 2/1 bundles of locked Linh Chi, and 500 / 20 = 25 crafts of Tinh Lực give a minimum
        // of 2, so three increments stop at 2.
        for (int i = 0; i < 3; i++) tapControl("UiLifeSkill", "Button_TangSoLuong");
        assertTrue(texts(panel()).contains("|2|"));
        tapControl("UiLifeSkill", "Button_CheTao");
        // A locked material raises a confirm saying the product will be locked too.
        assertEquals(string(R.string.ui_nguyen_lieu_dang_bi_khoa_san_pham_tao_ra_cung_se_bi_khoa_tiep_tu), message());
        GameRun.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming does not send at once; the action goes out only after the wait below.
        assertTrue(Engine.calls("serviceAction").isEmpty());
        GameRun.idle(1200);
        assertArrayEquals(new Object[] {7, 7, 60, 2002}, Engine.last("serviceAction"));
        // The craft reply is read from the L row of a later snapshot; changing it makes the
        // success toast appear.
        Engine.answer("serviceSnapshot", state.replace("L\t0\t0\t0", "L\t0\t1\t1"));
        GameRun.idle(300);
        assertEquals(activity.getString(R.string.ui_che_tao_thanh_cong), ShadowToast.getTextOfLatestToast());
        // The second category: its first group, and the gold sword's three tiers at level 2.
        tapWindow("UiLifeSkill", 14 + 82 + 32, 32 + 18);
        seen = texts(panel());
        for (String shown : new String[] {"[ Kiếm ] cấp: 2", "Cấp 1 Phôi Kiếm", "Kiếm Hoàng Kim", "Tỷ lệ: 80%", "Tier: 7-9"}) {
            assertTrue(shown + " in " + seen, seen.contains(shown));
        }
        tapControl("UiLifeSkill", "Select_NhomTrangBi");
        // The group selector opens a list titled with the category, each entry naming a skill and
        // its level.
        assertEquals("Rèn vũ khí", title());
        assertEquals("Kiếm • cấp 2", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        GameRun.idle(100);
        // Choosing the second entry shows Đao at level 0, a skill that has not been learned.
        assertTrue(texts(panel()).contains("[ Đao ] cấp: 0"));
    }

    // ---- war horse ----------------------------------------------------------------------------

    @Test
    public void warHorseShowsItsLevelBrowsesAndSendsTheConfirmedUpgrade() throws Exception {
        Engine.answer("serviceSnapshot", ONLINE + "V\t137\t3\nV\t138\t2500");
        PreviewActivity activity = GameRun.inWorld();
        menu("Trùng sinh");
        String seen = texts(panel());
        // The level and experience come from V rows 137 and 138; 2500 / 4000 = 0.625, shown as
        // 62.50%.
        for (String shown : new String[] {"Ngựa Ô [cấp 3]", "2500/4000", "62.50%"}) {
            assertTrue(shown + " in " + seen, seen.contains(shown));
        }
        tapControl("UiRise", "RightBtn");
        // After RightBtn, the horse picture shows the next horse, one level above the current one.
        tapControl("UiRise", "ObjectChienMa");
        assertEquals("Ngựa Bạch [cấp 4]", title());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tapControl("UiRise", "NangCap");
        assertEquals(activity.getString(R.string.rise_upgrade_confirm, "Ngựa Bạch", 4, 70), message());
        GameRun.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        GameRun.idle(500);
        // The upgrade request carries the current level 3 and experience 2500 from the snapshot,
        // not the browsed horse.
        assertArrayEquals(new Object[] {10, 7, 3, 2500}, Engine.last("serviceAction"));
    }

    // ---- companion ----------------------------------------------------------------------------

    @Test
    public void companionShowsItsStatsSkillsAndBagEquipmentAndSendsItsActions() throws Exception {
        // Companion NPC 1 (Đồng Hành), inner type, level 13 with 500 of 6500 experience, series 2;
        // skills 781 (3+1) and 782 (2); one fitting piece for slot 17 in the bag (item 5001).
        Engine.answer("serviceSnapshot", ONLINE + "V\t64\t10002\nV\t63\t20001\nV\t65\t30040\n"
                + "V\t66\t120000500\nV\t67\t500040\nV\t68\t300020\nQ\t781\t3\t1\t0\nQ\t782\t2\t0\t0\n"
                + "E\t5001\t0\t0\t17\t1\t0\t3\t0\t0\t0");
        // A 7-int header, one 12-int item record filled from index 7, and zero padding after it.
        int[] bag = new int[7 + 12 + 41];
        bag[0] = bag[6] = 1;
        System.arraycopy(new int[] {5001, 0, 0, 17, 0, 1, 3, 0, 0, 1, 10, 0}, 0, bag, 7, 12);
        Engine.answer("inventorySnapshot", bag);
        Engine.answer("skillDamageDescription", "90 - 110");
        PreviewActivity activity = GameRun.inWorld();
        menu("Đồng hành");
        String seen = texts(panel());
        for (String shown : new String[] {"Đồng Hành [cấp 13]", "Loại: Nội Công", "Nhóm: Tấn Công", "500/6500",
                "Thân mật: 40", "Lĩnh ngộ: 3", "SM: 50", "NC: 20", "|4|"}) {
            assertTrue(shown + " in " + seen, seen.contains(shown));
        }
        Map<String, PcUi.Control> ini = ini("UiDongHanh", "");
        String[] start = ini.get("Skill_Setting").value("Start", "").split(",");
        // Adding 18 aims at the centre of the first skill cell from its Start corner.
        float skillX = Integer.parseInt(start[0]) + 18, skillY = Integer.parseInt(start[1]) + 18;
        tapCompanion(skillX, skillY);
        assertTrue(texts(panel()).contains("90 - 110"));
        // The companion skill 781 is described at level 4, its 3 plus 1 added.
        assertTrue(Engine.calls("skillDamageDescription").stream().anyMatch(call -> Arrays.equals(call, new Object[] {781, 4})));
        for (String button : new String[] {"Button_TrieuHoi", "Button_TangQua", "Button_TrucXuat"}) {
            // Each button tap is preceded by an 800 ms wait, so all three actions are expected to
            // be sent.
            GameRun.idle(800);
            tapCompanion(center(ini.get(button))[0], center(ini.get(button))[1]);
        }
        // Only the last button, removal, asks to confirm before it sends.
        assertEquals(activity.getString(R.string.companion_remove_confirm, "Đồng Hành"), message());
        GameRun.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        List<Object[]> sent = Engine.calls("serviceAction");
        assertEquals(3, sent.size());
        // Summon, gift and remove send action codes 3, 2 and 1 in that order.
        for (int i = 0; i < 3; i++) assertArrayEquals(new Object[] {8, 7, 3 - i, 0}, sent.get(i));
        // The empty first equipment slot lists the bag's fitting piece; the one picked is selected
        // in the bag, and its "Trang bị" puts it on the companion's slot 17.
        tapCompanion(skillX, skillY - Integer.parseInt(ini.get("Skill_Setting").value("PaddingItem", "").split(",")[1]));
        assertEquals(string(R.string.ui_trang_bi_dong_hanh), title());
        assertEquals("Vật phẩm 5001", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        GameRun.idle(100);
        View inventory = panel();
        // The equip button's rectangle and the panel's fit are read from the inventory view's own
        // fields, so the tap lands exactly where it is drawn.
        RectF equip = GameRun.field(inventory, "actionRect");
        float scale = GameRun.field(inventory, "scale"), left = GameRun.field(inventory, "left");
        GameRun.tap(inventory, left + equip.centerX() * scale, (float) GameRun.field(inventory, "top") + equip.centerY() * scale);
        Object[] move = Engine.last("equipmentMove");
        // A missing call becomes a null array, so the assertion fails with a message instead of
        // throwing on copyOf.
        assertArrayEquals(new Object[] {5001, 2, 17, 0}, move == null ? null : Arrays.copyOf(move, 4));
    }

    @Test
    public void theDualBoxOpensTheCompanionBesideTheInventory() throws Exception {
        Engine.answer("serviceSnapshot", ONLINE + "V\t64\t10002\nV\t66\t120000500");
        Engine.answer("inventorySnapshot", new int[] {1, 0, 0, 0, 0, 0, 0});
        PreviewActivity activity = GameRun.inWorld();
        menu("Hành trang");
        assertFalse(texts(panel()).contains("Đồng Hành [cấp 13]"));
        closeDialogs();
        menu("Đồng hành");
        PcUi.Control dual = ini("UiDongHanh", "").get("OpenDualStatus");
        tapCompanion(center(dual)[0], center(dual)[1]);
        // The dual box is kept in the activity's own preferences under dongHanhDual.
        assertTrue(activity.getPreferences(0).getBoolean("dongHanhDual", false));
        closeDialogs();
        menu("Hành trang");
        // With the flag set, opening the inventory also draws the companion panel beside it.
        assertTrue(texts(panel()).contains("Đồng Hành [cấp 13]"));
        // A second tap clears the flag, so the inventory opens alone again.
        tapCompanion(center(dual)[0], center(dual)[1]);
        closeDialogs();
        menu("Hành trang");
        assertFalse(texts(panel()).contains("Đồng Hành [cấp 13]"));
    }

    // ---- buff bar -----------------------------------------------------------------------------

    @Test
    public void buffBarShowsTimesDetailsOnTapAndHidesByOption() throws Exception {
        // 103 Hộ Thể Chân Khí level 2 with 910 ticks (50 s) left, and the counter 1976 at 5.
        Engine.answer("miniSkillsSnapshot", new int[] {103, 2, 910, 1976, 3, 5});
        PreviewActivity activity = GameRun.inWorld();
        String seen = texts(GameRun.hud());
        // The buff time and the counter are each drawn as separate runs on the HUD.
        assertTrue(seen, seen.contains("|50s|") && seen.contains("|5 Nội|"));
        Map<String, PcUi.Control> ini = ini("UiMiniSkill", "");
        PcHud hud = GameRun.hud();
        float unit = hud.getWidth() / 1024f;
        String[] start = ini.get("BuffImage").value("StartDiff", "").split(",");
        // The first buff icon lies at Main plus the first StartDiff value. The extra 4 units land
        // inside the icon, not on its edge.
        float buffX = (ini.get("Main").x + Integer.parseInt(start[0]) + 4) * unit;
        float buffY = (ini.get("Main").y + ini.get("BuffImage").number("BuffTop", 0) + 4) * unit;
        GameRun.tap(hud, buffX, buffY);
        assertEquals("Hộ Thể Chân Khí", title());
        assertTrue(message(), message().contains("Phòng thủ: +20%")
                && message().endsWith(activity.getString(R.string.mini_skill_remaining, "", "50s").trim()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The counter's icon, one step to the right, names it from skills.tsv.
        GameRun.tap(hud, buffX + Integer.parseInt(start[1]) * unit, buffY);
        assertEquals("Tích Nội Kình", title());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The options panel's box "Ẩn biểu tượng hiệu ứng", fitted as PcOptions draws it.
        menu("Âm thanh / tùy chọn");
        PcUi.Control options = ini("UiOptions", "").get("Main"), hide = ini("UiOptions", "").get("CheckHideMiniSkill");
        View panel = panel();
        // Reproduces the options panel fit: its width plus 16 against the view width, and the view
        // height less 24 against its height. The smaller ratio wins and the panel is centred.
        float scale = Math.min(panel.getWidth() / (options.w + 16), (panel.getHeight() - 24) / options.h);
        GameRun.tap(panel, (panel.getWidth() - options.w * scale) / 2 + center(hide)[0] * scale,
                (panel.getHeight() - options.h * scale) / 2 + center(hide)[1] * scale);
        closeDialogs();
        seen = texts(GameRun.hud());
        // With the option ticked, the counter text no longer appears on the HUD.
        assertFalse(seen, seen.contains("5 Nội"));
    }

    // ---- rules --------------------------------------------------------------------------------

    @Test
    public void skillDetailsCheckTheirTableAndResolveDamageTokens() throws Exception {
        // Each table breaks one rule that the valid table below keeps: the header version and id,
        // non-negative header numbers, a level within range, unique non-empty numeric levels,
        // complete escapes, and the column count for version 2.
        for (String bad : new String[] {"JXSKILL3\t5\t1\t9\n1\ta", "JXSKILL1\t6\t1\t9\n1\ta",
                "JXSKILL1\t5\t-1\t9", "JXSKILL1\t5\t1\t9\n60\ta", "JXSKILL1\t5\t1\t9\n1\ta\n1\tb",
                "JXSKILL1\t5\t1\t9\n\ta", "JXSKILL1\t5\t1\t9\n1\ta\\t", "JXSKILL1\t5\t1\t9\n1\ta\\",
                "JXSKILL2\t5\t1\t9\n1\ta", "JXSKILL1\t5\t1\t9\nx\ta"}) {
            try {
                new PcSkillDetails(new StringReader(bad), 5);
                fail(bad);
            } catch (IOException expected) {
                // rejected
            }
        }
        // The experience table must be loaded before text() can show a skill experience
        // percentage.
        PcSkillDetails.loadExperience(RuntimeEnvironment.getApplication());
        PcSkillDetails detail = new PcSkillDetails(new StringReader(
                "JXSKILL2\t101\t3\t5\n1\tMột\\nhai\tđạn 1\n4\tBốn \\\\ {damage:101:4}\tđạn 4\n5\tNăm\tđạn 5"), 101);
        // Base 3 plus 1 shows the level-4 row and the next level 5. In the text, \\ becomes a
        // single backslash, and the damage token stays unresolved here.
        assertEquals("Tên\nĐẳng cấp yêu cầu: 3\nĐẳng cấp hiện tại: 4 (3+1)\nKỹ năng tạm thời\n"
                + "Kinh nghiệm kỹ năng: 150 (16.67%)\n\nBốn \\ {damage:101:4}\n\nCấp kế tiếp (5):\nNăm",
                detail.text("Tên", 3, 1, 150, true));
        // At level 0 the maximum 5 from the header is shown, and level 1's row stands in as a
        // preview, with \n split into a line break.
        assertEquals("Tên\nĐẳng cấp yêu cầu: 3\nĐẳng cấp hiện tại: 0/5\nThông tin cấp 1:\n\nMột\nhai",
                detail.text("Tên", 0, 0, 0, false));
        // At the maximum level 5 there is no next level, and the negative experience −3 is shown
        // as 0.
        assertEquals("Tên\nĐẳng cấp yêu cầu: 3\nĐẳng cấp hiện tại: 5/5\nKinh nghiệm kỹ năng: 0 (0.00%)\n\nNăm",
                detail.text("Tên", 5, 0, -3, false));
        // The six-argument form shows the id and the missile column of the effective level 4,
        // falling back to a notice where no row exists.
        assertEquals("Tên #101\n\nđạn 4", detail.text("Tên", 3, 1, 0, false, true));
        assertEquals("Tên #101\n\nChưa có dữ liệu missile cho cấp 2", detail.text("Tên", 2, 0, 0, false, true));
        Engine.answer("skillDamageDescription", args -> "$" + args[0] + "\\" + args[1]);
        // Numeric tokens are replaced through skillDamageDescription, even at level 0. A token
        // with a non-numeric id is left as written.
        assertEquals("A $101\\4 B {damage:x:1} $7\\0",
                PcSkills.resolveSkillText("A {damage:101:4} B {damage:x:1} {damage:7:0}"));
    }

    @Test
    public void lifeRecipesCountWhatCoinAndSharedMaterialsAllowAndEncodeTheCommand() throws Exception {
        PcLifeRecipes data;
        try (Reader in = asset("life-skill.tsv")) {
            data = new PcLifeRecipes(in);
        }
        PcLifeRecipes.Recipe potion = data.recipe(data.group(0, 0), 2), sword = data.recipe(data.group(1, 0), 2);
        Map<String, int[]> bag = new HashMap<>();
        bag.put("2:101", new int[] {9, 0});
        bag.put("2:102", new int[] {5, 1});
        // Bag keys are "kind:id" with {count, locked}, and the limit is the fewest crafts any
        // material, or the coin, allows.
        assertEquals(3, PcLifeRecipes.maximum(potion, 1, 500, bag));
        // At 20 coin per craft, 59 coin covers only 2.
        assertEquals(2, PcLifeRecipes.maximum(potion, 1, 59, bag));
        // A skill level of 0 or below crafts nothing.
        assertEquals(0, PcLifeRecipes.maximum(potion, 0, 500, bag));
        assertEquals(0, PcLifeRecipes.maximum(potion, -1, 500, bag));
        assertEquals(0, PcLifeRecipes.maximum(potion, 1, 19, bag));
        bag.put("2:103", new int[] {100000, 0});
        bag.put("2:104", new int[] {100000, 0});
        bag.put("2:110", new int[] {100000, 0});
        // With ample materials and unlimited coin, the count is capped at 9999.
        assertEquals(9999, PcLifeRecipes.maximum(sword, 1, Integer.MAX_VALUE, bag));
        PcLifeRecipes.Recipe shared = new PcLifeRecipes.Recipe();
        shared.level = 1;
        shared.cost = 1;
        shared.materials = new int[][] {{2, 101, 2}, {2, 101, 1}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
        // Two rows of the same material add up to 3 per craft, so the 9 held give 3 crafts.
        assertEquals(3, PcLifeRecipes.maximum(shared, 0, 100, bag));
        shared.materials = new int[5][3];
        // A recipe with no materials, or with zero cost, yields 0 rather than an unbounded count.
        assertEquals(0, PcLifeRecipes.maximum(shared, 0, 100, bag));
        shared.cost = 0;
        assertEquals(0, PcLifeRecipes.maximum(shared, 0, 100, bag));
        assertEquals(3402, PcLifeRecipes.command(potion, 4, 3));
        assertEquals(302, PcLifeRecipes.command(sword, 3, 3));
        // Refused: an index outside 0 to 4, a quantity of 0, and a quantity over 9999.
        for (int[] bad : new int[][] {{-1, 1}, {5, 1}, {0, 0}, {0, 10000}}) {
            try {
                PcLifeRecipes.command(potion, bad[0], bad[1]);
                fail(Arrays.toString(bad));
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        // A value packs the level times 10,000,000 plus progress. 10000050 in the window gave
        // level 1 with 50, and 25,000,000 gives 2. Null, negative or out-of-range values give −1.
        assertEquals(2, PcLifeRecipes.level(25_000_000));
        assertEquals(-1, PcLifeRecipes.level(null));
        assertEquals(-1, PcLifeRecipes.level(-1));
        assertEquals(-1, PcLifeRecipes.level(1_000_000_000));
        try {
            new PcLifeRecipes(new StringReader("G\t0\t0\t60\t200\tA\nR\t60\t1\t1\t1\t0\t1\t0\t1\t0"
                    + "\t2\t101\t1\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0"));
            fail("one group");
        } catch (IOException expected) {
            // 56 groups are needed
        }
    }

    @Test
    public void skillGridPutsOneGroupPerRowWithSupportLastAndHonoursFixedSlots() {
        Map<Integer, String[]> rows = new HashMap<>();
        int[][] skills = {{9, 200}, {1, 101}, {2, 204}, {3, 101}, {4, 0}, {5, 602}, {6, 501}, {7, 1013}, {1069, 204}};
        List<Integer> ids = new ArrayList<>();
        for (int[] skill : skills) {
            // Column 6 carries the group value the layout sorts by.
            rows.put(skill[0], new String[] {"" + skill[0], "", "", "", "", "", "" + skill[1], "0", "S", "D"});
            ids.add(skill[0]);
        }
        String[] titles = new String[4];
        int[] cells = PcSkillLayout.arrange(ids, rows, false, titles);
        // The support group takes one of the four rows, last; Kiếm Pháp and Khí Tông find none.
        assertArrayEquals(new String[] {"Thương Pháp", "Đao Pháp", "Song Đao", "Hỗ Trợ"}, titles);
        // Row 0 holds the two 101 skills in list order, then an empty cell.
        assertEquals(Arrays.asList(1, 3, 0), Arrays.asList(cells[0], cells[1], cells[2]));
        // Rows are 7 cells wide. 1069 lands at cell 18 in the third row, even though its group
        // value matches skill 2 in the second row, and the support skill 9 starts the last row at
        // cell 21.
        assertEquals(Arrays.asList(2, 0, 5, 1069, 9), Arrays.asList(cells[7], cells[8], cells[14], cells[18], cells[21]));
        assertFalse(Arrays.stream(cells).anyMatch(id -> id == 4 || id == 6 || id == 7));
        ids.remove(Integer.valueOf(6));
        ids.remove(Integer.valueOf(5));
        cells = PcSkillLayout.arrange(ids, rows, false, titles);
        assertArrayEquals(new String[] {"Thương Pháp", "Đao Pháp", "Khí Tông", "Hỗ Trợ"}, titles);
        assertEquals(Arrays.asList(7, 9), Arrays.asList(cells[14], cells[21]));
        // The true form drops the group rows: titles stay empty and ids fill cells in list order.
        cells = PcSkillLayout.arrange(ids, rows, true, titles);
        assertArrayEquals(new String[] {"", "", "", ""}, titles);
        assertEquals(Arrays.asList(9, 1, 2, 3), Arrays.asList(cells[0], cells[1], cells[2], cells[3]));
        PcUi.Control origin = new PcUi.Control("Cell", new LinkedHashMap<>());
        origin.x = 8;
        origin.y = 72;
        // Cell 9 of a 7-wide grid is column 2 of row 1, so it sits 2 × 46 across and 85 down from
        // the origin.
        PcUi.Control ninth = PcSkillLayout.cell(origin, 9);
        assertEquals(8 + 2 * 46, ninth.x, 0);
        assertEquals(72 + 85, ninth.y, 0);
    }

    // ---- helpers ------------------------------------------------------------------------------

    // The detail column's left edge: the grid panel's width (UiSkillsSheet Main).
    private static final float DETAIL = 340;

    // Opens an entry of the HUD menu (its button sits at the bottom right corner).
    private static void menu(String entry) {
        // Opens the menu from the button 30 units in from the bottom right corner, then taps the
        // named entry. The 300 ms wait lets the window open.
        PcHud hud = GameRun.hud();
        float unit = hud.getWidth() / 1024f;
        GameRun.tap(hud, hud.getWidth() - 30 * unit, hud.getHeight() - 30 * unit);
        GameRun.tap(GameRun.find(GameRun.top(), entry));
        GameRun.idle(300);
    }

    private static void closeDialogs() {
        // Dismisses every shown dialog, so the next menu opens a fresh window.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) dialog.dismiss();
        GameRun.idle(200);
    }

    // The window's own view: the content of the topmost dialog.
    private static View panel() {
        return ((android.view.ViewGroup) GameRun.top().findViewById(android.R.id.content)).getChildAt(0);
    }

    // The centre of grid cell i of the skills window, from its three ini files.
    private static float[] cell(int i) throws IOException {
        // Merges the three layouts, with prefixes so their names stay apart. The prefixed names
        // are then bound before a cell is computed from Grid.ImgSkill_Bg.
        Map<String, PcUi.Control> layout = new LinkedHashMap<>(ini("UiSkillsSheet", ""));
        layout.putAll(ini("UiSkillsLive", "Fight."));
        layout.putAll(ini("UiSkillsFightSub", "Grid."));
        PcSkillLayout.bind(layout);
        PcUi.Control cell = PcSkillLayout.cell(layout.get("Grid.ImgSkill_Bg"), i);
        return center(cell);
    }

    private static float[] center(PcUi.Control c) {
        return new float[] {c.x + c.w / 2, c.y + c.h / 2};
    }

    private static void tapSkills(float[] at) throws IOException {
        tapSkills(at[0], at[1]);
    }

    // A point of the skills window: the grid panel and the 280-wide detail column fitted to the
    // view, pinned left and centred vertically, as PcSkills draws it.
    private static void tapSkills(float x, float y) throws IOException {
        PcUi.Control main = ini("UiSkillsSheet", "").get("Main");
        View panel = panel();
        // Worked through: the scale is the smaller of the view width over main width plus 280 and
        // the view height over main height plus 10. x starts at 0, and y is offset so the grid is
        // centred.
        float scale = Math.min(panel.getWidth() / (main.w + 280), panel.getHeight() / (main.h + 10));
        GameRun.tap(panel, x * scale, (panel.getHeight() - main.h * scale) / 2 + y * scale);
    }

    // A point of a window that PcServiceWindow lays out: Main fitted with 8 px margins, centred.
    private static void tapWindow(String file, float x, float y) throws IOException {
        PcUi.Control main = ini(file, "").get("Main");
        View panel = panel();
        // Worked through: with a 16 px total margin, the smaller ratio fits Main, and both axes
        // are centred.
        float scale = Math.min((panel.getWidth() - 16) / main.w, (panel.getHeight() - 16) / main.h);
        GameRun.tap(panel, (panel.getWidth() - main.w * scale) / 2 + x * scale,
                (panel.getHeight() - main.h * scale) / 2 + y * scale);
    }

    private static void tapControl(String file, String name) throws IOException {
        float[] at = center(ini(file, "").get(name));
        tapWindow(file, at[0], at[1]);
    }

    // Point q of the shown meridian: its MerNPoint_q place plus (20, 27), then the 10 px button's centre.
    private static void tapPoint(int q) throws IOException {
        PcUi.Control point = ini("UiKinhMach", "").get("Mer2Point_" + q);
        // The Mer2Point places serve for taps on either tab.
        tapWindow("UiKinhMach", point.x + 25, point.y + 32);
    }

    // A point of the companion panel, drawn 8 left of the inventory's bag and centred on it.
    private static void tapCompanion(float x, float y) throws Exception {
        View panel = panel();
        // The inventory view's scale and origin are read from its fields, since the companion
        // panel is drawn with that same fit.
        float scale = GameRun.field(panel, "scale"), left = GameRun.field(panel, "left"), top = GameRun.field(panel, "top");
        PcUi.Control bag = ini("UiItem", "").get("Main"), main = ini("UiDongHanh", "").get("Main");
        // The companion's right edge is 8 units left of the bag's left edge, and its height is
        // centred on the bag's.
        GameRun.tap(panel, left + (x - main.w - 8) * scale, top + (y + (bag.h - main.h) / 2) * scale);
    }

    private static Map<String, PcUi.Control> ini(String file, String prefix) throws IOException {
        try (Reader in = asset(file + ".ini")) {
            // The prefix is put in front of every control name read from the file.
            return PcUi.read(in, prefix);
        }
    }

    private static Reader asset(String name) throws IOException {
        // Ini and table assets are decoded as UTF-8, so the Vietnamese names compare exactly.
        return new InputStreamReader(RuntimeEnvironment.getApplication().getAssets().open(name),
                StandardCharsets.UTF_8);
    }

    private static SharedPreferences controls(PreviewActivity activity) {
        // The wheel slots and main skill live in the mobile-controls preferences file, apart from
        // the activity's own preferences.
        return activity.getSharedPreferences("mobile-controls", 0);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String title() {
        // String.valueOf turns a missing title into the text "null", so a comparison fails instead
        // of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    private static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    // Every text the view draws, each run between bars.
    private static String texts(View view) {
        // Starting with a bar and closing every run with one lets a search for "|x|" match exactly
        // one drawn run.
        StringBuilder texts = new StringBuilder("|");
        for (String text : GameRun.drawn(view)) texts.append(text).append('|');
        return texts.toString();
    }
}
