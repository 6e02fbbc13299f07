/*
 * Drives the in-world game under Robolectric with a stub engine and checks the reward window's
 * pages, the battlefield overlay, the strength ranking and the kill-streak digits, then parses the
 * state classes behind them directly. Each test first registers canned snapshots with
 * Engine.answer, enters the world with GameRun.inWorld, opens a HUD menu entry, and reads the
 * drawn text of the top panel as one bar-separated string. Taps are given in design units and
 * scaled through the window's .ini layout, and outgoing requests are checked by scanning the
 * engine's recorded calls. A later answer with a higher revision, followed by GameRun.idle, is
 * what makes an open window redraw. Tests that move the clock replace the default time zone and
 * restore it in finally.
 */
package net.evnelix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import net.evnelix.stubs.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The reward window, the battlefield, the strength ranking and the kill streak. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RewardTest {
    // Attendance: Monday claimed, VIP with 30 days left at 50 xu, 9 points, server date Saturday
    // 14 June 2025 (not claimed yet), Monday's VIP gift taken; daily gifts 120 / 121 (item-names.tsv).
    private static final String ATTENDANCE = "1 0 0 0 0 0 0 0 1 9 30 14 6 2025 1 0 0 0 0 0 0 1 0 0 0 50"
            + "/2,120,0,1|2,121,0,1#2,120,0,2@2,120,0,1;1,1,0,5|2,121,0,1";
    // Spent 250: milestone 100 claimed, 200 open, 500 out of reach.
    private static final String SPENDING = "250 100 1 200 0 500 0/2,120,0,1|2,121,0,2;1,1,0,3|2,122,0,1";
    // 35 activity points: milestone 10 claimed, 30 open, 60 out of reach; no Battle Pack.
    private static final String MILESTONES = "35 0 10 1 0 30 0 0 60 0 0"
            + "/2,120,0,1;2,121,0,1;1,1,0,2;2,122,0,1;2,120,0,5|2,120,0,1;;;2,122,0,1";
    // Ten activities, 13 (Phong Lăng Độ) .. 22; Thủ Thành (15) counts its plays in task 44 and its
    // resets in task 71.
    private static final String ACTIVITIES = "13 1 3 0 10 1930,2130;14 1 1 0 5 0;15 1 5 2 10 2000;16 0 1 0 0;"
            + "17 1 1 0 5 5;18 1 2 0 5 31430;19 1 1 0 5 0;20 1 1 0 5 0;21 1 1 0 5 0;22 1 1 0 5 0";
    // Guild tops, then the masters (this character, Thiếu Hiệp, is top 1), then personal activity
    // (already claimed).
    private static final String RANKS = "0#Bang A,Bang B;0#Bang C;0#Thiếu Hiệp;0#X,Y,Z,W;0#V;1#Q;0#;0#"
            + "/2,122,0,1|2,122,0,1|2,122,0,3";

    /**
     * Builds the rewardSnapshot array: index 0 is the online flag, 1 the world, then five groups
     * of revision, empty slot and data (attendance data at 4, spending at 7, milestones at 10,
     * activities at 13, ranks at 16), and index 20 is the progress value. Every group gets the
     * same revision, so tests that re-answer pass 2 after 1 and the whole window sees a new state.
     */
    private static String[] rewards(String attendance, String spending, String milestones, int revision) {
        return new String[] {"1", "7", "" + revision, "", attendance, "" + revision, "", spending,
                "" + revision, "", milestones, "" + revision, "", ACTIVITIES, "" + revision, "", RANKS,
                "0", "", "", "0"};
    }

    // ---- reward window ------------------------------------------------------------------------

    @Test
    public void attendanceShowsPointsVipAndGiftsAndChecksInOrBuysTheMonth() throws Exception {
        // The snapshot is registered before entering the world so the first read already sees it.
        Engine.answer("rewardSnapshot", rewards(ATTENDANCE, SPENDING, MILESTONES, 1));
        GameRun.inWorld();
        menu("Hoạt động");
        // Opening the page sends this service action; sent matches only a call with exactly these
        // four arguments.
        assertTrue(sent(13, 7, 1, 10));
        String seen = texts(panel());
        for (String shown : new String[] {"Điểm tích lũy: 9", "VIP tháng: 30 ngày · 50 xu", "VIP còn 30 ngày",
                "Ngày 1", "Đủ 7 ngày", "Mốc 7 điểm", "|2|", "|5|"}) {
            assertTrue(shown + " in " + seen, seen.contains(shown));
        }
        // The attendance page loads these sprite ids through pcSpritePixels.
        assertTrue(sprites().containsAll(Arrays.asList(30220, 30221, 30005)));
        // Both taps sit on the same row (y 104) at x 310 and 447 in UiMocNap design units, and
        // each sends its own sub-action under the same action.
        tapHub(310, 104);
        assertTrue(sent(13, 7, 1, 1));
        tapHub(447, 104);
        assertTrue(sent(13, 7, 1, 2));
    }

    @Test
    public void activityPointsClaimUnlockAndPageTheActivityList() throws Exception {
        Engine.answer("rewardSnapshot", rewards(ATTENDANCE, SPENDING, MILESTONES, 1));
        // The V lines give values for tasks 44 and 71, which the Thủ Thành row shows as "Lượt 3/5
        // • làm mới 1/2".
        Engine.answer("serviceSnapshot", "1\t1\t0\t0\t0\t0\t0\t7\nV\t44\t30000000\nV\t71\t100000000");
        GameRun.inWorld();
        menu("Điểm hoạt động");
        String seen = texts(panel());
        for (String shown : new String[] {"Hiện có 35 điểm hoạt động", "Mở khóa Battle Pack", "2. Khi đạt 30 điểm",
                "Đã nhận", "Nhận", "Chưa đạt", "Phong Lăng Độ", "19:30 21:30", "Thủ Thành",
                "Lượt 3/5 • làm mới 1/2", "+10 điểm • 20:00", "Chưa mở", "T3 14:30", "Mở cả ngày", "1/2"}) {
            assertTrue(shown + " in " + seen, seen.contains(shown));
        }
        // Only the first page of activities is drawn, so the last ones appear only after RightBtn;
        // "#66000000" is a filled rectangle that is drawn while the Battle Pack is locked.
        assertFalse(seen.contains("Anh Hùng Tháp"));
        assertTrue(seen.contains("#66000000"));
        PcUi.Control row = ini("UiMocHoatDong").get("RowButton");
        // Milestone rows start at y 114 and 154, 40 apart; adding half the RowButton size hits the
        // button centre. Milestone 10 is already claimed, so its tap sends nothing, while
        // milestone 30 (35 points reached) sends the 1-based row 2.
        tapHub(450 + row.w / 2, 114 + row.h / 2);
        assertFalse(sent(13, 7, 5, 1));
        tapHub(450 + row.w / 2, 154 + row.h / 2);
        assertTrue(sent(13, 7, 5, 2));
        tapControl("UiMocHoatDong", "BattlePack");
        assertTrue(sent(13, 7, 6, 0));
        // Replacing "35 0 " with "35 7 " sets the Battle Pack days field to 7; revision 2 makes
        // the open page redraw as unlocked without the dark overlay.
        Engine.answer("rewardSnapshot", rewards(ATTENDANCE, SPENDING, MILESTONES.replace("35 0 ", "35 7 "), 2));
        GameRun.idle(300);
        seen = texts(panel());
        assertTrue(seen, seen.contains("Đã mở khóa - còn 7 ngày") && !seen.contains("#66000000"));
        // RightBtn moves with the scrolled content, so the scroll returned here is passed on to be
        // subtracted from its y.
        float scroll = scrollDown();
        tapControl("UiMocHoatDong", "RightBtn", scroll);
        seen = texts(panel());
        assertTrue(seen, seen.contains("Anh Hùng Tháp") && seen.contains("2/2") && !seen.contains("Phong Lăng Độ"));
    }

    @Test
    public void combinedRankingClaimsOnlyOnSundayFromTen() throws Exception {
        // clock replaces the default zone; it is saved here and restored in finally so later tests
        // see the real zone.
        TimeZone zone = TimeZone.getDefault();
        try {
            Engine.answer("rewardSnapshot", rewards(ATTENDANCE, SPENDING, MILESTONES, 1));
            GameRun.inWorld();
            // Monday 22:30 on the device: the ranking shows its rows but no claim button.
            clock(Calendar.MONDAY, 22);
            menu("Bảng xếp hạng");
            String seen = texts(panel());
            for (String shown : new String[] {"Top 1 hoạt động bang hội", "[ Top 1 ] cao thủ", "Top 6 - 10 cao thủ",
                    "Top 2 - 5 hoạt động cá nhân", "Bang A Bang B", "Thiếu Hiệp", "X Y", "Z W",
                    "Xếp hạng chốt lúc 22:00 Chủ nhật hằng tuần."}) {
                assertTrue(shown + " in " + seen, seen.contains(shown));
            }
            assertFalse(seen.contains("|Nhận|"));
            // The ranking dialog is dismissed so the next menu press opens a fresh one that reads
            // the revision-2 answer.
            closeDialogs();
            clock(Calendar.SUNDAY, 22);
            Engine.answer("rewardSnapshot", rewards(ATTENDANCE, SPENDING, MILESTONES, 2));
            menu("Bảng xếp hạng");
            seen = texts(panel());
            // Every row not claimed itself has its button (row 5 is claimed).
            assertEquals(7, seen.split("\\|Nhận\\|", -1).length - 1);
            PcUi.Control row = ini("UiBXHTongHop").get("RowButton");
            // Rows start at 94 and are 60 apart with a 5-unit inset; the third row (index 2) is at
            // 94 + 120 + 5 = 219, and its claim sends the 1-based row 3.
            tapHub(445 + row.w / 2, 94 + 2 * 60 + 5 + row.h / 2);
            assertTrue(sent(13, 7, 8, 3));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void spendingMilestonesShowTheSpentAmountAndClaimTheReachedOne() throws Exception {
        Engine.answer("rewardSnapshot", rewards(ATTENDANCE, SPENDING, MILESTONES, 1));
        GameRun.inWorld();
        menu("Mốc nạp");
        // Opening the spending page sends this request.
        assertTrue(sent(13, 7, 2, 0));
        String seen = texts(panel());
        for (String shown : new String[] {"Đã tiêu hao 250 xu", "[Mốc 1] còn tiêu hao 100", "[Mốc 3] còn tiêu hao 500",
                "Đã nhận", "|Nhận|", "Chưa nhận", "|3|"}) {
            assertTrue(shown + " in " + seen, seen.contains(shown));
        }
        PcUi.Control row = ini("UiMocNap").get("RowButton");
        // Rows are 60 apart from y 119: milestone 100 is claimed and sends nothing, milestone 200
        // (250 spent) sends row 2.
        tapHub(445 + row.w / 2, 119 + row.h / 2);
        assertFalse(sent(13, 7, 3, 1));
        tapHub(445 + row.w / 2, 179 + row.h / 2);
        assertTrue(sent(13, 7, 3, 2));
    }

    @Test
    public void aRewardCellShowsItsTooltipAndTheMenuDotFollowsWhatCanBeClaimed() throws Exception {
        // Nothing to claim: today's attendance taken, every reached milestone claimed, no rank claims
        // on a Monday.
        TimeZone zone = TimeZone.getDefault();
        // The zone is saved before clock replaces it, so the finally block can always restore it.
        clock(Calendar.MONDAY, 12);
        try {
            tooltipAndDot();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static void tooltipAndDot() throws Exception {
        // Sets the sixth attendance day (Saturday, the server date) to taken; together with the
        // spending 200 and activity 30 milestones marked claimed, nothing is left to claim.
        String taken = ATTENDANCE.replace("1 0 0 0 0 0 0 0 1 9", "1 0 0 0 0 1 0 0 1 9");
        Engine.answer("rewardSnapshot", rewards(taken, SPENDING.replace("200 0", "200 1"),
                MILESTONES.replace("30 0 0", "30 1 0"), 1));
        GameRun.inWorld();
        View dot = menuDot();
        GameRun.idle(600);
        // With nothing claimable the dot is hidden rather than gone, so the button keeps its
        // layout.
        assertEquals(View.INVISIBLE, dot.getVisibility());
        // Only spending milestone 200 goes back to unclaimed under revision 2, and the dot turns
        // visible on the open menu without reopening it.
        Engine.answer("rewardSnapshot", rewards(taken, SPENDING, MILESTONES.replace("30 0 0", "30 1 0"), 2));
        GameRun.idle(600);
        assertEquals(View.VISIBLE, dot.getVisibility());
        GameRun.tap(GameRun.find(GameRun.top(), "Mốc nạp"));
        GameRun.idle(300);
        // Taps 18 units into the first reward cell at (220, 110) of the spending page, which opens
        // that reward's tooltip.
        tapHub(220 + 18, 110 + 18);
        assertTrue(texts(panel()).contains("Túi Quà Điểm Danh"));
        // The tooltip asks the engine for the item description with these arguments.
        assertArrayEquals(new Object[] {0, 2, 120, 0, 5, 0, false}, Engine.last("lifeSkillItemDescription"));
        // A tap far from the cell, near the lower left, closes the tooltip.
        tapHub(20, 420);
        assertFalse(texts(panel()).contains("Túi Quà Điểm Danh"));
    }

    // ---- battlefield --------------------------------------------------------------------------

    private static final String[] TONG_KIM = {
            "H\t1\t380\t1\t0\tTống Kim\t10\t12\t10800\t0\t0\t150\t1\t4\t7\t0\t9\t0\t0\t0\t0\t0\t0\t0\t0"
                    + "\t1500\t1200\t300\t100\t200\t50",
            "R\t0\t0\tThiếu Hiệp\t1\t0\t150\t1\t4\t7\t0\t9\t0\t0\t0\t2\t0\t1\t0\t0",
            "R\t0\t1\tĐối Thủ\t1\t0\t120\t2\t3\t5\t0\t4\t0\t0\t0\t0\t0\t3\t0\t0",
            "M\t1\tPhe Tống chiếm cờ"};

    @Test
    public void battlefieldOverlayShowsTimerScoresAndNoticesAndOpensItsRanking() throws Exception {
        GameRun.inWorld();
        // Map 100 is not one of the four battlefield maps, so the overlay stays hidden and no
        // score is drawn.
        Engine.answer("missionSnapshot", new String[] {TONG_KIM[0].replace("\t380\t", "\t100\t")});
        GameRun.idle(300);
        assertFalse(texts(GameRun.hud()).contains("1.500"));
        Engine.answer("missionSnapshot", TONG_KIM);
        GameRun.idle(300);
        String seen = texts(GameRun.hud());
        // Scores are drawn with dot grouping, 1500 as "1.500".
        for (String shown : new String[] {"|10:00|", "|1.500|", "|1.200|", "Phe Tống chiếm cờ", "Xếp hạng"}) {
            assertTrue(shown + " in " + seen, seen.contains(shown));
        }
        GameRun.idle(1000);
        // The timer counts down locally: one second of idle takes it from 10:00 to 09:59 with no
        // new snapshot.
        assertTrue(texts(GameRun.hud()).contains("|09:59|"));
        Map<String, PcUi.Control> ini = ini("UiNewsSysMsg");
        PcUi.Control main = ini.get("Main"), rank = ini.get("ViewBXH");
        PcHud hud = GameRun.hud();
        float unit = hud.getWidth() / 1024f;
        // The ViewBXH button sits in the UiNewsSysMsg Main window, which is centred in the
        // 1024-unit design width and moved by its OffsetX; unit turns design units into HUD
        // pixels, e.g. a 2048-pixel-wide HUD gives 2.
        float rankX = ((1024 - main.w) / 2 + main.number("OffsetX", 0) + rank.x + rank.w / 2) * unit;
        float rankY = (main.y + rank.y + rank.h / 2) * unit;
        GameRun.tap(hud, rankX, rankY);
        seen = texts(panel());
        for (String shown : new String[] {"Tống Kim", "Tống: 10 người", "Kim: 12 người", "Còn 10 phút",
                "1. Tống", "Thiếu Hiệp", "2. Kim", "Đối Thủ", "Bang 1: 300"}) {
            assertTrue(shown + " in " + seen, seen.contains(shown));
        }
        // After Back, one tap on the button opens the ranking again.
        ShadowDialog.getLatestDialog().onBackPressed();
        GameRun.idle(300);
        GameRun.tap(hud, rankX, rankY);
        assertTrue(texts(panel()).contains("Đối Thủ"));
        // An empty mission snapshot hides the overlay and also closes the open ranking.
        Engine.answer("missionSnapshot", new String[0]);
        GameRun.idle(300);
        assertFalse(texts(GameRun.top()).contains("Đối Thủ"));
    }

    // ---- strength ranking ---------------------------------------------------------------------

    @Test
    public void strengthRankingListsTheCategoriesAndTheTopTenOfTheChosenOne() throws Exception {
        // The answer depends on the queried category: category 2 gets eleven wealth rows, every
        // other category a header with no rows.
        Engine.answer("rankSnapshot", args -> (Integer) args[0] == 2 ? wealth(11) : new String[] {"1\t1\tx"});
        GameRun.inWorld();
        menu("Hạng thực lực");
        // Opening the ranking queries category 1 first, which has no rows and shows the empty
        // message.
        assertArrayEquals(new Object[] {1}, Engine.last("rankQuery"));
        String seen = texts(panel());
        for (String shown : new String[] {"Bảng xếp hạng thực lực", "Cá nhân", "Đẳng cấp", "Tài phú", "Uy danh",
                "Chưa có dữ liệu bảng xếp hạng."}) {
            assertTrue(shown + " in " + seen, seen.contains(shown));
        }
        // A device has been up longer than the 10 s between two queries of one category.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(10));
        tapRank(2);
        assertArrayEquals(new Object[] {2}, Engine.last("rankQuery"));
        GameRun.idle(300);
        seen = texts(panel());
        // Eleven rows arrive but only ten are listed; bars around each name keep "Người 1" from
        // matching "Người 10".
        assertTrue(seen, seen.contains("|Người 1|") && seen.contains("|Người 10|") && !seen.contains("Người 11"));
        // Row 1 is worth 1000 + 1 vạn at level 90 + 1, drawn as "1,001 vạn / Lv.91".
        assertTrue(seen, seen.contains("1,001 vạn / Lv.91"));
        tapRank(0);
        // Tapping row 0 adds no query, so only the two calls for categories 1 and 2 are recorded.
        assertEquals(2, Engine.calls("rankQuery").size());
        // After Back, one press of the menu entry opens it again.
        ShadowDialog.getLatestDialog().onBackPressed();
        GameRun.idle(300);
        menu("Hạng thực lực");
        assertTrue(texts(panel()).contains("Bảng xếp hạng thực lực"));
    }

    @Test
    public void rankingValuesShowLevelWithProgressWealthOrTheUnit() throws Exception {
        // Every category gets the same three rows; the header echoes the queried category back.
        Engine.answer("rankSnapshot", args -> new String[] {"1\t" + args[0] + "\tx",
                "R\tA\t405\t50\t1\t1", "R\tB\t-1\t2000000000\t0\t0", "R\tC\t12\t-5\t0\t0"});
        GameRun.inWorld();
        menu("Hạng thực lực");
        GameRun.idle(300);
        // Level 5 after 2 rebirths; level 199 of the rebirth below 0 caps at 100 %; no progress below 0.
        String seen = texts(panel());
        for (String shown : new String[] {"Lv.5 - 1% / TS.2", "Lv.199 - 100%", "Lv.12 - 0%"}) {
            assertTrue(shown + " in " + seen, seen.contains(shown));
        }
        tapRank(3);
        GameRun.idle(300);
        seen = texts(panel());
        // Category 3 shows the first value field followed by "điểm", negative values included.
        assertTrue(seen, seen.contains("405 điểm") && seen.contains("-1 điểm"));
    }

    // ---- kill streak --------------------------------------------------------------------------

    @Test
    public void killStreakShowsItsCountWhenTheSerialChanges() throws Exception {
        // Each snapshot is {serial, count}; digits are drawn from per-digit sprite files, so 5
        // loads one digit and 37 loads 3 and 7.
        Engine.answer("lienTramSnapshot", new int[] {1, 5});
        GameRun.inWorld();
        assertTrue(digits().contains("5"));
        Engine.answer("lienTramSnapshot", new int[] {2, 37});
        GameRun.idle(300);
        assertTrue(digits().containsAll(Arrays.asList("3", "7")));
        Engine.answer("lienTramSnapshot", new int[] {2, 48});
        GameRun.idle(300);
        // Serial 2 is unchanged, so count 48 loads no new digit sprites.
        assertFalse(digits().contains("4") || digits().contains("8"));
    }

    // ---- rules --------------------------------------------------------------------------------

    @Test
    public void rewardStateAndTokensParseFieldByField() {
        // An array of 20 nulls reads as offline.
        Engine.answer("rewardSnapshot", new String[20]);
        assertFalse(PcRewardState.read().online);
        String[] snapshot = rewards("a", "b", "c", 3);
        // The world field is trimmed before parsing, a non-number revision at index 14 becomes 0
        // for the combined ranking, and index 20 holds the progress value.
        snapshot[1] = " 9 ";
        snapshot[14] = "x";
        snapshot[20] = "12";
        Engine.answer("rewardSnapshot", snapshot);
        PcRewardState state = PcRewardState.read();
        assertTrue(state.online);
        assertEquals(9, state.world);
        assertEquals(Arrays.asList(3, "a", 3, "b", 3, "c", 3, ACTIVITIES, 0, RANKS, 12),
                Arrays.asList(state.attendance.revision, state.attendance.data, state.mocNap.revision,
                        state.mocNap.data, state.activityMilestone.revision, state.activityMilestone.data,
                        state.activityInfo.revision, state.activityInfo.data, state.combinedRank.revision,
                        state.combinedRank.data, state.daTauProgress));
        // Fields are split on commas and trimmed: genre, detail, locked (1 gives true), count,
        // effect and hours.
        PcRewardWindow.Reward reward = PcRewardWindow.Reward.parse(" 2 , 120 ,1, 3, 1, 50 ");
        assertEquals(Arrays.asList(2, 120, true, 3, 1, 50), Arrays.asList(reward.genre, reward.detail,
                reward.locked, reward.count, reward.effect, reward.hours));
        // With only four fields, hours defaults to 0.
        assertEquals(0, PcRewardWindow.Reward.parse("2,120,0,3").hours);
        // Fewer than four fields, a zero detail, a zero count, a non-number detail or an empty
        // string all give null.
        for (String empty : new String[] {"2,120,0", "2,0,0,3", "2,120,0,0", "2,x,0,3", ""}) {
            assertNull(empty, PcRewardWindow.Reward.parse(empty));
        }
        // The header holds points, Battle Pack days, then target, normal-claimed and VIP-claimed
        // per milestone, with a missing flag read as 0; after the slash, bars split the two reward
        // lists and semicolons split milestones, keeping empty entries.
        MocHoatDongData.Milestones milestones = MocHoatDongData.milestones("35 7 10 1/a;;b|c");
        assertEquals(Arrays.asList(35, 7, 10, 1, 0, "a", "", "b", "c"), Arrays.asList(milestones.points,
                milestones.battlePackDays, milestones.target[0], milestones.normalClaimed[0],
                milestones.vipClaimed[0], milestones.rewards[0][0], milestones.rewards[0][1],
                milestones.rewards[0][2], milestones.rewards[1][0]));
        // Only "12 1 4 2 0 7,930" survives: the four-field record, the id-0 record and the empty
        // ones are dropped, and its 4 and 2 become the play and reset limits.
        List<MocHoatDongData.Activity> list = MocHoatDongData.activities("13 1 3 0;0 1 1 1 1;12 1 4 2 0 7,930;;");
        assertEquals(1, list.size());
        assertEquals("còn 7 phút  09:30", MocHoatDongData.schedule(list.get(0)));
        // With no task values the counts start at 0.
        assertEquals("Lượt 0/4  •  làm mới 0/2", MocHoatDongData.limits(list.get(0), Collections.emptyMap()));
    }

    @Test
    public void missionRecordsNeedTheirFieldsAndOnlyTheFourMapsShow() {
        // The altered opponent row, the short row, the row with "x" and the notice with "x" are
        // all dropped, leaving one row and the notice with serial 2.
        String[] lines = {TONG_KIM[0], TONG_KIM[1], TONG_KIM[2].replace("\t1\t0\t120\t", "\t0\t0\t120\t"),
                "R\t0\t0\tShort\t1", "R\t0\tx\tBad\t1\t0\t1\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0", "M\tx\tBad",
                "M\t2\tTin"};
        Engine.answer("missionSnapshot", lines);
        PcMissionState state = PcMissionState.read();
        assertTrue(state.visible());
        assertEquals(Arrays.asList(380, 1, "Tống Kim", 10800, 1500, 50), Arrays.asList(state.map, state.revision,
                state.name, state.global[2], state.score[0], state.guild[3]));
        assertEquals(1, state.rows.size());
        assertEquals("Thiếu Hiệp", state.rows.get(0).name);
        assertEquals(1, state.notices.size());
        assertEquals(2L, state.notices.get(0).serial);
        // Maps 397, 710 and 885 are shown like 380.
        for (String map : new String[] {"397", "710", "885"}) {
            Engine.answer("missionSnapshot", new String[] {TONG_KIM[0].replace("\t380\t", "\t" + map + "\t")});
            assertTrue(map, PcMissionState.read().visible());
        }
        // A header flag of 0 hides the overlay, and so does a header missing its last field.
        Engine.answer("missionSnapshot", new String[] {TONG_KIM[0].replace("H\t1\t", "H\t0\t")});
        assertFalse(PcMissionState.read().visible());
        Engine.answer("missionSnapshot", new String[] {TONG_KIM[0].substring(0, TONG_KIM[0].lastIndexOf('\t'))});
        assertFalse(PcMissionState.read().visible());
    }

    // ---- helpers ------------------------------------------------------------------------------

    // Sets the default zone so that the device clock reads the coming day of week at hour:30.
    private static void clock(int day, int hour) {
        // Moves a UTC calendar to the given weekday at hour:30 in the current week, adds whole
        // weeks until it is not in the past, then uses the gap as the default zone's offset so
        // local time reads that moment. From Wednesday 10:00 UTC, Monday 22:30 is behind, becomes
        // next Monday, and the offset is about 5 days 12.5 hours; at most 7 days is 604,800,000
        // ms, which still fits the int offset.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar target = (Calendar) now.clone();
        target.set(Calendar.DAY_OF_WEEK, day);
        target.set(Calendar.HOUR_OF_DAY, hour);
        target.set(Calendar.MINUTE, 30);
        while (target.before(now)) target.add(Calendar.DATE, 7);
        TimeZone.setDefault(new SimpleTimeZone((int) (target.getTimeInMillis() - now.getTimeInMillis()), "test"));
    }

    // Eleven wealth rows; row n is worth 1000 + n vạn at level 90 + n.
    private static String[] wealth(int rows) {
        // Slot 0 is the header; rows 1 to rows follow, so the array is one longer than the row
        // count.
        String[] out = new String[rows + 1];
        out[0] = "1\t5\tx";
        for (int n = 1; n <= rows; n++) out[n] = "R\tNgười " + n + "\t" + (1000 + n) + "\t" + (90 + n) + "\t0\t0";
        return out;
    }

    // Whether the code asked the engine to do this service action.
    private static boolean sent(Object... args) {
        // Matches any recorded serviceAction call whose arguments equal these exactly, in any
        // order of calls.
        return Engine.calls("serviceAction").stream().anyMatch(call -> Arrays.equals(call, args));
    }

    private static List<Integer> sprites() {
        // Collects the sprite id, the second argument of each pcSpritePixels call.
        return Engine.calls("pcSpritePixels").stream().map(call -> (Integer) call[1])
                .collect(java.util.stream.Collectors.toList());
    }

    // The kill-streak digits the HUD asked the engine for.
    private static List<String> digits() {
        // Keeps only kill-streak sprite paths, cuts the 19-character folder prefix and the last
        // four characters, and leaves the digit names.
        return Engine.calls("pcSpriteFilePixels").stream().map(call -> String.valueOf(call[1]))
                .filter(path -> path.startsWith("\\spr\\vlcc\\lientram\\"))
                .map(path -> path.substring(19, path.length() - 4)).collect(java.util.stream.Collectors.toList());
    }

    // Opens an entry of the HUD menu (its button sits at the bottom right corner).
    private static void menu(String entry) {
        openMenu();
        GameRun.tap(GameRun.find(GameRun.top(), entry));
        GameRun.idle(300);
    }

    private static void openMenu() {
        PcHud hud = GameRun.hud();
        float unit = hud.getWidth() / 1024f;
        // The menu button is tapped 30 design units in from the bottom-right corner, scaled by HUD
        // width over 1024.
        GameRun.tap(hud, hud.getWidth() - 30 * unit, hud.getHeight() - 30 * unit);
    }

    // The menu opened, its reward dot: the last child of the "Hoạt động" entry's button.
    private static View menuDot() {
        openMenu();
        // Goes from the entry's text up two parents to its button; the dot is the button's last
        // child.
        ViewGroup button = (ViewGroup) GameRun.find(GameRun.top(), "Hoạt động").getParent().getParent();
        return button.getChildAt(button.getChildCount() - 1);
    }

    private static void closeDialogs() {
        // Dismisses every shown dialog, then idles so the dismissals take effect before the next
        // tap.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) dialog.dismiss();
        GameRun.idle(200);
    }

    private static View panel() {
        // The shown page is the first child of the top window's content view.
        return ((ViewGroup) GameRun.top().findViewById(android.R.id.content)).getChildAt(0);
    }

    // The reward window (UiMocNap Main) is scaled as if 430 tall, no less than 0.72, 8 from the top.
    private static float hubScale(View panel) throws IOException {
        PcUi.Control main = ini("UiMocNap").get("Main");
        // Fits UiMocNap Main into the panel with 8 units of margin on each side, using 430 as the
        // height, and never goes below 0.72. For an 800 x 480 panel and a Main width of 600, the
        // width fit is 784 / 600 = 1.31 and the height fit is 464 / 430 = 1.08, so the scale is
        // 1.08.
        return Math.max(0.72f, Math.min((panel.getWidth() - 16f) / main.w, (panel.getHeight() - 16f) / 430f));
    }

    private static void tapHub(float x, float y) throws IOException {
        tapHub(x, y, 0);
    }

    // A point of the shown page, its content scrolled by scroll.
    private static void tapHub(float x, float y, float scroll) throws IOException {
        View panel = panel();
        float scale = hubScale(panel);
        float width = ini("UiMocNap").get("Main").w;
        // x centres the scaled Main width in the panel; y starts 8 pixels down, and scroll is
        // subtracted in design units before scaling.
        GameRun.tap(panel, (panel.getWidth() - width * scale) / 2 + x * scale, 8 + (y - scroll) * scale);
    }

    private static void tapControl(String file, String name) throws IOException {
        tapControl(file, name, 0);
    }

    private static void tapControl(String file, String name, float scroll) throws IOException {
        PcUi.Control c = ini(file).get(name);
        // Taps the centre of the named control of the given .ini file.
        tapHub(c.x + c.w / 2, c.y + c.h / 2, scroll);
    }

    // Drags the page content up as far as it goes; returns how far it scrolled (page units).
    private static float scrollDown() throws IOException {
        View panel = panel();
        float scale = hubScale(panel), x = panel.getWidth() / 2f;
        // All five events share one down time so the panel reads them as a single drag from y 300
        // up to 80.
        long down = SystemClock.uptimeMillis();
        float[] ys = {300, 290, 200, 100, 80};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, ys[i], 0);
            panel.dispatchTouchEvent(event);
            event.recycle();
        }
        GameRun.idle(100);
        // The visible page height in design units is clamped between 146 and Main's height; the
        // scroll is the 220-pixel drag in design units, limited by how far UiMocHoatDong content
        // reaches past that height.
        float bottom = Math.max(146f, Math.min(ini("UiMocNap").get("Main").h, panel.getHeight() / scale - 8f));
        return Math.min((300 - 80) / scale, ini("UiMocHoatDong").get("Main").h - bottom);
    }

    // Taps row n of the strength ranking's category list (IndexList rows are Font + 5 tall).
    private static void tapRank(int n) throws IOException {
        Map<String, PcUi.Control> ini = ini("UiStrengthRank");
        PcUi.Control main = ini.get("Main"), list = ini.get("IndexList");
        View panel = panel();
        // Fits Main with 16 units of width and 24 of height to spare and centres it; row n's
        // centre is (n + 0.5) rows of font + 5 below the list top, e.g. with a font of 12, row 2
        // sits 42.5 units down.
        float scale = Math.min(panel.getWidth() / (main.w + 16), (panel.getHeight() - 24) / main.h);
        GameRun.tap(panel, (panel.getWidth() - main.w * scale) / 2 + (list.x + list.w / 2) * scale,
                (panel.getHeight() - main.h * scale) / 2 + (list.y + (n + 0.5f) * (list.font + 5)) * scale);
    }

    private static Map<String, PcUi.Control> ini(String file) {
        // Loads the named window's controls from its .ini file.
        return GameRun.ini(file + ".ini");
    }

    // Every text the view draws, each run between bars, and "#colour" for each filled rectangle.
    private static String texts(View view) {
        // A leading bar puts every run between bars, so a check like "|Nhận|" matches a whole run
        // only.
        StringBuilder texts = new StringBuilder("|");
        for (String text : GameRun.drawn(view, null, true)) texts.append(text).append('|');
        return texts.toString();
    }
}
