/*
 * Robolectric tests that put the game HUD in the world with GameRun, script the Engine stub's
 * answers (news rows, HUD and actor snapshots, map bytes), let the looper run, then check what the
 * HUD or a panel draws and which engine calls a tap produces. Drawn text comes from GameRun.drawn,
 * and small dots come from rects, which records rectangle draws through a capturing Canvas. Taps
 * are given in the HUD's 1024-wide layout units and turned into pixels by tapHud, using the view's
 * scale field read through GameRun.field.
 */
package net.evnelix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import net.evnelix.mobile.preview.R;
import net.evnelix.stubs.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

/** News tickers, minimap, world map and the target bar on the HUD. */
@RunWith(RobolectricTestRunner.class)
public class MapNewsTest {
    private static final String PLAYER = "1001\t500\t1000\t100\t200\t50\t0\t1\t0\t1\t2\t0\t0\t1\t0\tNguoiB\t0";

    // ---------------------------------------------------------------- news

    @Test
    public void newsTickersShowTheSnapshot() {
        GameRun.inWorld();
        // The drawn lines must lose the <color=red> tag and have %d replaced by the row's fourth
        // field, so 30 turns "sau %d giây" into "sau 30 giây".
        Engine.answer("newsSnapshot", new String[] {"1\t0\t0\t2\t0\t0\tBảo trì lúc <color=red>12 giờ",
                "2\t1\t1\t30\t0\t0\tSự kiện sau %d giây"});
        GameRun.idle(100);
        List<String> shown = GameRun.drawn(GameRun.hud());
        assertTrue(shown + "", shown.contains("Bảo trì lúc 12 giờ") && shown.contains("Sự kiện sau 30 giây"));
    }

    @Test
    public void newsRepeatsCountsDownAndKeepsDeadlines() {
        GameRun.inWorld();
        // Deadlines in the rows are wall-clock seconds taken from the shadow clock, while the
        // passes are timed against SystemClock.elapsedRealtime.
        long now = ShadowSystem.currentTimeMillis() / 1000;
        Engine.answer("newsSnapshot", new String[] {"1\t0\t0\t2\t0\t0\tHai lượt",
                "2\t1\t2\t0\t" + (now + 3600) + "\t0\tGiải đấu tối nay", "3\t1\t2\t0\t" + (now - 10) + "\t0\tĐã hết hạn",
                "4\t1\t1\t3\t0\t0\tCòn %d giây"});
        GameRun.idle(100);
        // Taken after the first idle, so each until() offset below counts from when the tickers
        // first drew.
        long arrival = SystemClock.elapsedRealtime();
        // The countdown row starts at its fourth field, 3, and 1.5 s later it must read 2.
        assertTrue(GameRun.drawn(GameRun.hud()).contains("Còn 3 giây"));
        until(arrival + 1500);
        List<String> early = GameRun.drawn(GameRun.hud());
        assertTrue(early + "", early.contains("Hai lượt") && early.contains("Còn 2 giây"));
        // A pass takes some 5 s: the countdown is over after its first, the deadline keeps its
        // message coming, and the two repeats end after the second.
        until(arrival + 6500);
        List<String> later = GameRun.drawn(GameRun.hud());
        assertTrue(later + "", later.contains("Hai lượt") && later.contains("Giải đấu tối nay"));
        assertFalse(later.toString().contains("Còn "));
        until(arrival + 12000);
        assertFalse(GameRun.drawn(GameRun.hud()).contains("Hai lượt"));
        // The row whose deadline is 10 s in the past must never be drawn, not just stop after a
        // pass.
        assertFalse(GameRun.drawn(GameRun.hud()).contains("Đã hết hạn"));
    }

    // ---------------------------------------------------------------- minimap and world map

    @Test
    public void minimapShowsActorsAndPlacesAFlagOnTheBigMap() throws Exception {
        int[] owner = {4000, 8000};
        // A lambda answer is evaluated on each snapshot, so changing owner later moves the player
        // without re-registering the answer.
        Engine.answer("hudSnapshot", (Engine.Answer) args -> new int[] {1, 1, 100, 100, 50, 50, 100, 100, 1, 0, 0, 0, 0,
                2, owner[0], owner[1], 0, 0, 0, 0});
        // Positions are in world units: 4160 is 160 right of the player (10 pixels at 16 units),
        // and 3840,8320 is 160 left and 320 down (10 pixels each way).
        Engine.answer("miniMapActors", new int[] {2, 4000, 8000, 0, 4160, 8000, 1, 3840, 8320, 3});
        Engine.answer("miniMapData", map("Thôn Nhỏ", 4320, 8320, "Tiệm thuốc"));
        GameRun.inWorld();
        ((ExecutorService) staticField(PcMiniMap.class, "loader")).submit(() -> { }).get();
        GameRun.idle(100);
        List<String> shown = GameRun.drawn(GameRun.hud());
        assertTrue(shown + "", shown.contains("Thôn Nhỏ") && shown.contains("15/15") && shown.contains("Tiệm thuốc"));
        // The map area is centred on the player (image pixel 250,250 = world 4000,8000; a pixel is
        // 16 world units across and 32 down): self in the middle, the teammate 10 pixels right, the
        // fighting NPC 10 left and 10 down.
        PcUi.Control area = GameRun.ini("UiMiniMapSmall.ini").get("MapRect");
        // The -1 expects each dot's left and top to sit one unit before the centre it marks.
        int x = Math.round(area.x + area.w / 2) - 1, y = Math.round(area.y + area.h / 2) - 1;
        List<String> dots = rects(GameRun.hud());
        // Colours are ARGB as Integer.toHexString prints them, so full alpha gives eight digits.
        assertTrue(dots + "", dots.contains(x + "," + y + " ffffffff") && dots.contains(x + 10 + "," + y + " ff00ff00")
                && dots.contains(x - 10 + "," + (y + 10) + " ffff3c3c"));

        tapMap("UiMiniMapSmall.ini", "MapRect", 0, 0);
        assertTrue(GameRun.drawn(GameRun.hud()).contains("[2] Thôn Nhỏ"));
        // On the big map the view starts at the image's left edge, so a tap 40 right of the area's
        // middle lands 40 pixels right of the player: world 4640,8000.
        area = GameRun.ini("UiMiniMapBig.ini").get("MapRect");
        // The player is image pixel 250 while the area's middle is area.w / 2 from its left, so
        // 250 - area.w / 2 reaches the player and 40 more is 40 × 16 = 640 world units: 4000 + 640
        // = 4640.
        tapMap("UiMiniMapBig.ini", "MapRect", 250 - area.w / 2 + 40, 0);
        assertArrayEquals(new Object[] {2, 4640, 8000}, Engine.last("miniMapNavigate"));
        assertEquals(0, Engine.calls("miniMapCancel").size());
        // The next snapshots put the player 20 units short of the flag, and within 300 ms the HUD
        // must cancel the navigation exactly once.
        owner[0] = 4620;
        GameRun.idle(300);
        assertEquals(1, Engine.calls("miniMapCancel").size());

        tapMap("UiMiniMapBig.ini", "ScenePosY", 0, 0);
        EditText entry = GameRun.views(GameRun.top(), EditText.class).get(0);
        // The entry comes pre-filled in cell units: 18 × 256 = 4608, just below both 4620 and
        // 4640.
        assertEquals("18/15", entry.getText().toString());
        entry.setText("20/30");
        GameRun.tap(GameRun.find(GameRun.top(), RuntimeEnvironment.getApplication().getString(R.string.ui_danh_dau)));
        // Typed cells go back to world units the same way: 20 × 256 = 5120 and 30 × 512 = 15360.
        assertArrayEquals(new Object[] {2, 20 * 256, 30 * 512}, Engine.last("miniMapNavigate"));
    }

    @Test
    public void worldMapShowsTheCurrentMapAndTheHoldingGuilds() {
        Engine.answer("serviceSnapshot", "1\t0\t0\t0\t0\t0\t0\t0");
        Engine.answer("worldMapSnapshot", "53\n1 ThiênHạ 0 0 2 LongMôn 0 0;53 1 80 2 99 1");
        GameRun.inWorld();
        menu("Bản đồ");
        List<String> shown = GameRun.drawn(panel());
        assertTrue(shown + "", shown.contains("[LongMôn]"));
        // The holding guild appears in the answer once and must be drawn only once.
        assertEquals(1, shown.stream().filter("[ThiênHạ]"::equals).count());
        List<Integer> sprites = new ArrayList<>();
        for (Object[] call : Engine.calls("pcSpritePixels")) sprites.add((Integer) call[1]);
        assertTrue(sprites.contains(50020) || sprites.contains(50021));
        GameRun.tap(panel());
        // A tap anywhere on the panel is expected to close its dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---------------------------------------------------------------- target bar

    @Test
    public void targetBarOpensAnNpcsDialogue() {
        Engine.answer("npcBarSnapshot", "7\t1\t1\t0\t0\t0\t-1\t-1\t0\t3\t0\t0\t0\t0\t0\tThầy thuốc\t0");
        GameRun.inWorld();
        assertTrue(GameRun.drawn(GameRun.hud()).contains("Đối Thoại"));
        action(0);
        // The row's first field is the id handed to npcDialogue.
        assertArrayEquals(new Object[] {7}, Engine.last("npcDialogue"));
    }

    @Test
    public void targetBarActsOnAPlayer() {
        Engine.answer("npcBarSnapshot", PLAYER);
        GameRun.inWorld();
        List<String> shown = GameRun.drawn(GameRun.hud());
        for (String text : new String[] {"NguoiB", "50% / 500", "50", "Mật", "Kết bạn", "Mời đội", "Theo sau", "Giao dịch", "Xem đồ"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        action(1);
        // Each action index follows the order of the buttons from the bar's last drawing, so
        // action(1) is the second button.
        assertArrayEquals(new Object[] {2, "NguoiB", "", 0}, Engine.last("friendAction"));
        action(2);
        assertArrayEquals(new Object[] {3, 1001}, Engine.last("teamAction"));
        action(3);
        assertArrayEquals(new Object[] {1001}, Engine.last("followPlayer"));
        assertEquals("Đang theo sau NguoiB", ShadowToast.getTextOfLatestToast());
        action(4);
        assertArrayEquals(new Object[] {1, 1001, 0, 0}, Engine.last("playerTradeAction"));
        action(5);
        assertArrayEquals(new Object[] {1001, "NguoiB"}, Engine.last("viewPlayerItems"));
        action(0);
        // The whisper action opens a dialog instead of calling the engine straight away; only Send
        // produces friendAction.
        assertTrue(GameRun.text(GameRun.top()).contains("Mật với NguoiB"));
        GameRun.views(GameRun.top(), EditText.class).get(0).setText("Chào");
        GameRun.tap(GameRun.find(GameRun.top(), RuntimeEnvironment.getApplication().getString(R.string.action_send)));
        assertArrayEquals(new Object[] {9, "NguoiB", "Chào", 0}, Engine.last("friendAction"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void targetBarRowsParsed() {
        // A name starting with "-" is a description; the name comes from companion-data.tsv (N 1).
        Engine.answer("npcBarSnapshot", "9\t1\t2\t0\t0\t10\t-1\t-1\t0\t2\t0\t0\t0\t0\t0\t-Hộ vệ\t1");
        GameRun.inWorld();
        List<String> shown = GameRun.drawn(GameRun.hud());
        assertTrue(shown + "", shown.contains("Đồng Hành") && shown.contains("Hộ vệ") && !shown.contains("Theo sau"));
        // This row has 15 fields against the 17 of the one above, and the bar must drop it and
        // stop showing the earlier companion.
        Engine.answer("npcBarSnapshot", "9\t1\t2\t0\t0\t10\t-1\t-1\t0\t2\t0\t0\t0\t0\tNguoiX");
        GameRun.idle(300);
        assertFalse(GameRun.drawn(GameRun.hud()).contains("NguoiX") || GameRun.drawn(GameRun.hud()).contains("Đồng Hành"));
    }

    // ---------------------------------------------------------------- helpers

    private static void until(long time) {
        while (SystemClock.elapsedRealtime() < time) GameRun.idle(50);
    }

    // A map: origin 0,0, its name and one named point, no image.
    private static byte[] map(String name, int x, int y, String point) {
        // The 28 fixed bytes are seven little-endian ints: origin x and y, title length, point
        // count, point x and y, and label length.
        byte[] title = name.getBytes(StandardCharsets.UTF_8), label = point.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(28 + title.length + label.length).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(0)
                .putInt(title.length).put(title).putInt(1).putInt(x).putInt(y).putInt(label.length).put(label).array();
    }

    // Touches an action button of the target bar (as placed by its last drawing).
    private static void action(int index) {
        // The rectangles are in layout units, so tapHud scales them; they hold only after the bar
        // has been drawn at least once.
        RectF[] actions = GameRun.field(GameRun.field(GameRun.hud(), "npcBar"), "actions");
        tapHud(actions[index].centerX(), actions[index].centerY());
    }

    // A control of a minimap file, touched dx,dy from its middle (the panel's Left counts from the
    // right of a 1024 layout).
    private static void tapMap(String file, String control, float dx, float dy) {
        java.util.Map<String, PcUi.Control> map = GameRun.ini(file);
        PcUi.Control panel = map.get("MiniMap"), c = map.get(control);
        // The HUD's width in layout units; when it is wider than 1024 the panel shifts right, so
        // for 1280 units it starts 256 further along.
        float width = GameRun.hud().getWidth() / (float) GameRun.field(GameRun.hud(), "scale");
        tapHud(width - 1024 + panel.x + c.x + c.w / 2 + dx, panel.y + c.y + c.h / 2 + dy);
    }

    private static void menu(String entry) {
        RectF button = GameRun.field(GameRun.hud(), "menuBounds");
        tapHud(button.centerX(), button.centerY());
        // Picks the menu entry by its text in the window that tapping the button opened, then
        // idles 300 ms for the panel to appear.
        GameRun.tap(GameRun.find(GameRun.top(), entry));
        GameRun.idle(300);
    }

    // A point of the HUD in its layout units (1024 across).
    private static void tapHud(float x, float y) {
        float scale = GameRun.field(GameRun.hud(), "scale");
        GameRun.tap(GameRun.hud(), x * scale, y * scale);
    }

    private static View panel() {
        ViewGroup content = GameRun.top().findViewById(android.R.id.content);
        // The panel is taken to be the first child of the top window's content view.
        return content.getChildAt(0);
    }

    private static Object staticField(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A static field has no instance, so null is passed to get.
        return field.get(null);
    }

    // The small rectangles the view draws: "left,top colour" in its own (untransformed) units.
    private static List<String> rects(View view) {
        List<String> rects = new ArrayList<>();
        draw(view, new Canvas() {
            @Override public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                // Only shapes up to 4 by 4 are kept, so backgrounds and bars do not hide the dots;
                // coordinates are taken before any canvas transform.
                if (right - left <= 4 && bottom - top <= 4) {
                    rects.add(Math.round(left) + "," + Math.round(top) + " " + Integer.toHexString(paint.getColor()));
                }
            }
        });
        return rects;
    }

    private static void draw(View view, Canvas canvas) {
        // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out gets a 1
        // by 1 bitmap.
        canvas.setBitmap(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888));
        view.draw(canvas);
    }
}
