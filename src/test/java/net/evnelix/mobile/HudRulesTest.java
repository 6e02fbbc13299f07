/*
 * Checks the plain rules under the HUD without Android. PcUi.read turns INI text into scoped
 * controls, and PcUi.bind links them into a tree. PcHudLayout.bind and place move the PC layout to
 * a screen height, and placeMobilePlayerBar lays out the phone bar. PcHudLayout.experience and
 * fullExperience read a tab-separated level table, and MobileMenuConfig.read filters, sorts and
 * clamps menu entries. Each test builds its input as a string and reads the results straight from
 * the returned maps or objects.
 */
package net.evnelix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules the HUD rests on: its INI reading, its placement, its experience table and its menu file. */
public class HudRulesTest {
    /**
     * Reads INI text under a scope that prefixes every section name, so section Main under scope
     * P. becomes key P.Main.
     */
    private static Map<String, PcUi.Control> ini(String text, String scope) throws IOException {
        return PcUi.read(new StringReader(text), scope);
    }

    @Test
    public void iniSectionsKeysAndValuesAreReadAsTheLayoutsAreWritten() throws IOException {
        // The BOM and the ; line are skipped, orphan=1 sits before any section and is dropped, #
        // Width=5 is a comment, =7 has no key, and the second [Main] adds Height to the same
        // control.
        Map<String, PcUi.Control> read = ini("\uFEFF; header\norphan=1\n[Main]\nLEFT = 10\nTop=x\n# Width=5\n"
                + "Width=300\nColor=255,246,108\nBorderColor=256,0,0\nFont=200\n=7\n[Main]\nHeight=40\n"
                + "[Btn]\nDisable=1\nUp=2\nMobileFrame0=11\nMobileFrame2=12\nText=Xin chào\n", "P.");
        // Two keys only, in first-seen order: the repeated [Main] does not make a third entry.
        assertEquals(List.of("P.Main", "P.Btn"), List.copyOf(read.keySet()));
        PcUi.Control main = read.get("P.Main");
        // Keys ignore case, a bad number falls back, a repeated section adds its keys.
        assertEquals(10, main.x, 0);
        // Top=x is not a number, so y falls back to 0.
        assertEquals(0, main.y, 0);
        assertEquals(300, main.w, 0);
        assertEquals(40, main.h, 0);
        // Color 255,246,108 packs as alpha 0xff, then red 0xff, green 0xf6 and blue 0x6c.
        assertEquals(0xfffff66c, main.color);
        // The 256 in BorderColor leaves opaque black rather than any red.
        assertEquals(0xff000000, main.borderColor);
        // Font=200 comes back as 96.
        assertEquals(96, main.font);
        // Seven kept keys: LEFT, Top, Width, Color, BorderColor, Font and the later Height; the
        // commented Width and the keyless =7 are not counted.
        assertEquals(7, main.properties.size());
        PcUi.Control button = read.get("P.Btn");
        // The kind is set by hand here, as bind would set it, before any frames are checked.
        button.kind = PcUi.Kind.BUTTON;
        // Disable=1 turns enabled off.
        assertFalse(button.enabled);
        assertEquals("Xin chào", button.text);
        // Up picks frame 2; checked picks Down (1 by default), which has no sprite, so frame 0's.
        assertEquals(12, button.image());
        button.checked = true;
        assertEquals(11, button.image());
    }

    @Test
    public void bindingPlacesChildrenInTheirParentAndRefusesBrokenTrees() throws IOException {
        Map<String, PcUi.Control> read = ini("[Main]\nLeft=100\nTop=50\n[Box]\nLeft=10\nTop=5\nWidth=20\n"
                + "Height=20\n[Label]\nLeft=2\nTop=3\n", "");
        // Main is the root, and each later bind names a parent that is already bound.
        PcUi.bind(read, "Main", PcUi.Kind.WINDOW, null);
        PcUi.bind(read, "Box", PcUi.Kind.BUTTON, "Main");
        PcUi.bind(read, "Label", PcUi.Kind.TEXT, "Box");
        // Binding a section the file lacks is passed over without an exception.
        PcUi.bind(read, "Absent", PcUi.Kind.TEXT, "Main");
        // Box keeps its own 10 under the window Main at 100, while Label adds its parent Box: x 10
        // + 2 = 12, y 5 + 3 = 8.
        assertEquals(10, read.get("Box").x, 0);
        assertEquals(12, read.get("Label").x, 0);
        assertEquals(8, read.get("Label").y, 0);
        // Box spans x 10 to 30 and y 5 to 25, so the point 15,10 is inside it.
        assertTrue(read.get("Box").contains(15, 10));
        read.get("Main").visible = false;
        // Hiding the root hides every descendant, and a hidden control answers no hit test.
        assertFalse(read.get("Label").shown());
        assertFalse(read.get("Box").contains(15, 10));
        // Making Main a child of its own grandchild Label would close a loop, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> PcUi.bind(read, "Main", PcUi.Kind.WINDOW, "Label"));
        // A parent name absent from the map is refused.
        assertThrows(IllegalArgumentException.class, () -> PcUi.bind(read, "Box", PcUi.Kind.WINDOW, "Nowhere"));
    }

    @Test
    public void thePcLayoutFollowsTheScreenAndTheMobileBarPlacesItsSlots() throws IOException {
        // Main declares the 768-high design that placement compares the screen with.
        StringBuilder player = new StringBuilder("[Main]\nWidth=1024\nHeight=768\n");
        // Slots 0 to 8 sit on the bottom row at 728, and slots 9 to 11 in the right column at 518.
        for (int i = 0; i < 12; i++) player.append("[Item_").append(i).append("]\nTop=").append(i < 9 ? 728 : 518).append('\n');
        player.append("[ChannelBtn]\n[InputEdit]\n[Face]\n[SendBtn]\n[Icoin]\nLeft=500\nTop=700\n"
                + "[Market]\nLeft=964\nTop=280\nWidth=56\nHeight=20\n[MarketOnline]\nLeft=964\nTop=320\n"
                + "Width=56\nHeight=20\n[HoatDong]\nTop=10\n[AutoPlay]\n[MsgPing]\nTop=100\n");
        // Each file is read under its own scope and merged into one map, so the same section name,
        // Main, can stand for Player, Header and Tools.
        Map<String, PcUi.Control> ui = new LinkedHashMap<>(ini(player.toString(), "Player."));
        ui.putAll(ini("[Main]\n", "Header."));
        ui.putAll(ini("[Main]\nLeft=100\nButton0=Run\nButton1=Sit\n[Run]\nLeft=5\nTop=4\n[Sit]\nLeft=40\n"
                + "Top=30\n", "Tools."));
        // Width 10 and Gap -3 fall below the bar's minimums, and X and Y are offsets from the
        // right and bottom edges.
        ui.putAll(ini("[QuickItemsZXC]\nWidth=10\nGap=-3\nVertical=0\nX=-100\nY=-60\n", "Mobile."));
        // bind must run first, linking the merged controls before place moves them.
        PcHudLayout.bind(ui);

        PcHudLayout.place(ui, 460);
        // Bottom controls move up by 768 - 460; the right column shrinks to the screen and stacks
        // above slot 9 with 3 units between.
        assertEquals(392, ui.get("Player.Icoin").y, 0.01);
        // 518 - (768 - 460) = 210 for the first slot of the right column.
        assertEquals(210, ui.get("Player.Item_9").y, 0.01);
        // MarketOnline, 20 high, stacks above slot 9 at 210 - 3 - 20 = 187, and Market goes
        // another 23 higher to 164.
        assertEquals(187, ui.get("Player.MarketOnline").y, 0.01);
        assertEquals(164, ui.get("Player.Market").y, 0.01);
        // Run's Left 5 is added to the Left 100 of Tools Main.
        assertEquals(105, ui.get("Tools.Run").x, 0.01);
        // HoatDong is hidden by place even though its section gives it a Top.
        assertFalse(ui.get("Player.HoatDong").visible);
        // AutoPlay has no Left or Top in its file, yet lands at 585, 518.
        assertEquals(585, ui.get("Player.AutoPlay").x, 0);
        assertEquals(518, ui.get("Player.AutoPlay").y, 0);

        PcHudLayout.placeMobilePlayerBar(ui, 460);
        // The bar is 77 high: slots every 39 from 51, Z/X/C from the mobile file (size at least
        // 20, gap at least 0), tools moved to x 405 in two rows.
        assertEquals(168, ui.get("Player.Item_3").x, 0);
        assertEquals(420, ui.get("Player.Item_3").y, 0);
        // Slot 10 is the second of Z/X/C: with width 10 raised to 20 and gap -3 raised to 0, x is
        // 1024 - 100 + 20 = 944, and y is 460 - 60 = 400.
        assertEquals(944, ui.get("Player.Item_10").x, 0);
        assertEquals(400, ui.get("Player.Item_10").y, 0);
        assertEquals(20, ui.get("Player.Item_10").w, 0);
        assertEquals(32, ui.get("Player.Item_10").h, 0);
        assertEquals(345, ui.get("Player.SendBtn").x, 0);
        assertEquals(396, ui.get("Player.SendBtn").y, 0);
        // Run sits 5 right of the tools' new x 405.
        assertEquals(410, ui.get("Tools.Run").x, 0.01);
        assertEquals(403, ui.get("Tools.Run").y, 0);
        assertEquals(447, ui.get("Tools.Sit").x, 0.01);
        assertEquals(433, ui.get("Tools.Sit").y, 0);
        // MsgPing is hidden once the mobile bar is placed.
        assertFalse(ui.get("Player.MsgPing").visible);
    }

    @Test
    public void theExperienceTableGivesEachLevelItsTotalAndHasABudget() throws IOException {
        // The header line is skipped. Level 1 has base 100 and two extra columns, level 2 has an
        // unreadable base and one extra column, and the blank line adds nothing.
        long[][] table = PcHudLayout.experience(new StringReader("Level\tExp\tR1\n1\t100\t20\t30\n2\tx\t5\n\n"));
        assertEquals(3, table.length);
        // The third argument picks an extra column: column 0 gives 100 + 20 = 120, column 1 gives
        // 100 + 30 = 130, and a column the row lacks adds nothing.
        assertEquals(120, PcHudLayout.fullExperience(table, 1, 0));
        assertEquals(130, PcHudLayout.fullExperience(table, 1, 1));
        assertEquals(100, PcHudLayout.fullExperience(table, 1, 5));
        // Level 2's unreadable base counts as 0, leaving only its extra 5.
        assertEquals(5, PcHudLayout.fullExperience(table, 2, 0));
        // Levels past the table and a negative column both give 0.
        assertEquals(0, PcHudLayout.fullExperience(table, 3, 0));
        assertEquals(0, PcHudLayout.fullExperience(table, 4, 0));
        assertEquals(0, PcHudLayout.fullExperience(table, 1, -1));
        // fraction divides and caps at 1: 50/200 = 0.25, 300/200 stops at 1, and a zero total
        // gives 0.
        assertEquals(0.25f, PcHudLayout.fraction(50, 200), 0);
        assertEquals(1f, PcHudLayout.fraction(300, 200), 0);
        assertEquals(0f, PcHudLayout.fraction(5, 0), 0);
        // The reader has a budget: it accepts 1001 data lines and throws on one more.
        String rows = "1\t1\n".repeat(1001);
        assertEquals(1001, PcHudLayout.experience(new StringReader("h\n" + rows)).length);
        assertThrows(IOException.class, () -> PcHudLayout.experience(new StringReader("h\n" + rows + "1\t1\n")));
    }

    @Test
    public void theMenuFileKeepsSupportedEntriesInOrderAndClampsItsSizes() throws IOException {
        // Each section after Main is one entry. B's action is unknown, D is disabled, and E's
        // action has spaces around it.
        MobileMenuConfig menu = MobileMenuConfig.read(new StringReader("[Main]\nWidthDp=5000\nTextSize=2\n"
                + "[A]\nAction=Tools.PK\nCol=6\n[B]\nAction=Nope\n[C]\nAction=Tools.Items\nOrder=-1\nCol=20\n"
                + "ColSmall=0\n[D]\nAction=Mobile.Sound\nEnabled=0\n[E]\nAction= Mobile.Layout \nCol=6\n"));
        // WidthDp 5000 is cut to 1600 and TextSize 2 is raised to 10, while the row height and dot
        // image keep their defaults.
        assertEquals(1600, menu.width);
        assertEquals(10, menu.textSize);
        assertEquals(52, menu.rowHeight);
        assertEquals("\\spr\\vlcc\\icon\\red_dot.spr", menu.dotImage);
        // B and D are dropped, leaving three entries.
        assertEquals(3, menu.entries.size());
        // C's Order -1 puts it before A and E, which keep their file order.
        assertEquals("Tools.Items", menu.entries.get(0).action);
        assertEquals("Tools.PK", menu.entries.get(1).action);
        assertEquals("Mobile.Layout", menu.entries.get(2).action);
        // A sets no tip key, yet its tip is PK.
        assertEquals("PK", menu.entries.get(1).tip);
        // Col 20 is cut to 12 and ColSmall 0 is raised to 1.
        assertEquals(12, menu.entries.get(0).col);
        assertEquals(1, menu.entries.get(0).colSmall);
        // With C at 12 columns and A and E at 6 each, the wide layout needs two rows.
        assertEquals(2, menu.rows(false).size());
        assertEquals(2, menu.rows(true).get(0).size());
        // A file whose every entry is unsupported fails to read, instead of giving an empty menu.
        assertThrows(IOException.class, () -> MobileMenuConfig.read(new StringReader("[Main]\n[X]\nAction=Nope\n")));
    }
}
