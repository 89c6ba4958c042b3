/*
 * Walks the help menu in turn: the scrolling help text, the key set-up with two refusals and one
 * accepted binding, five info tables with wrapping page turns, and the about page. openHelp
 * presses SOFT_RIGHT until the main-menu screen shows menu level 6, then writes the wanted entry
 * straight into menuCursors[6] and confirms with FIRE, so no arrow presses are needed to reach an
 * entry. The one test shares the emulator Game.start leaves running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The help texts scroll, the key set-up binds and refuses keys, the table pages page. */
public class HelpTest {
    // Opens entry index of the help menu.
    private static void openHelp(int index) throws Exception {
        // Stops as soon as screen 3 shows level 6, so a call made while already there presses
        // nothing.
        while (Game.screen() != 3 || Game.number(null, "menuLevel") != 6) {
            Game.press(Game.SOFT_RIGHT);
        }
        ((byte[]) Game.get("menuCursors"))[6] = (byte) index;
        // Because the cursor byte was written directly, this FIRE opens the entry at index.
        Game.press(Game.FIRE);
    }

    private static String firstLine() throws Exception {
        // The first string of the first text block, the page's heading line.
        return (String) ((Vector) ((Vector[]) Game.get("textLines"))[0]).elementAt(0);
    }

    @Test
    public void helpPages() throws Exception {
        Game.start();
        // '1' leaves the info screen; the two RIGHTs and FIRE then open menu level 6.
        Game.press('1');
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(6, Game.number(null, "menuLevel"));

        openHelp(0);
        assertEquals(17, Game.screen());
        assertTrue(((Vector[]) Game.get("textLines")).length > 4);
        // Holding DOWN lowers scrollOffset, so the text has moved up.
        short top = (Short) Game.get("scrollOffset");
        Game.hold(Game.DOWN, 400);
        assertTrue((Short) Game.get("scrollOffset") < top);
        openHelp(2);
        assertEquals(23, Game.screen());

        openHelp(1);
        assertEquals(5, Game.screen());
        // Each refused key leaves the game on screen 20, and SOFT_RIGHT then FIRE start the next
        // try.
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        assertEquals("a direction is refused", 20, Game.screen());
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.FIRE);
        Game.press('9');
        assertEquals("a key in use is refused", 20, Game.screen());
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.FIRE);
        Game.press('1');
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        // After the accepted '1', the three DOWNs and FIRE leave the set-up for screen 3.
        Game.press(Game.FIRE);
        assertEquals(3, Game.screen());
        // The char '1' and the stored byte both widen to long, so this compares 49 with 49.
        assertEquals('1', ((byte[]) Game.get("keyBindings"))[0]);

        String[] titles = {"Name: Warrior", "Name: Long Sword", "Name: Leather Cap", "Name: Fire Bolt", "Name: Ring of Might"};
        int[] pages = {3, 6, 12, 4, 4};
        for (int i = 0; i < titles.length; i++) {
            // Entries 3 to 7 each open an info table on screen 18, checked by page count and first
            // cell.
            openHelp(3 + i);
            assertEquals(18, Game.screen());
            String[][] info = (String[][]) Game.get("infoPages");
            assertEquals(pages[i], info.length);
            assertEquals(titles[i], info[0][0]);
        }
        Game.press(Game.RIGHT);
        assertEquals(1, Game.number(null, "infoPage"));
        // Paging wraps: from page 1, one LEFT gives 0 and the next gives 3, the last of the Ring
        // of Might's four pages.
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals(3, Game.number(null, "infoPage"));

        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(4, Game.screen());
        // The second text block carries the version; the first line ends with the game's title.
        assertEquals("Version 1.0", ((Vector) ((Vector[]) Game.get("textLines"))[1]).elementAt(0));
        assertTrue(firstLine().endsWith("Dungeon Quest"));
    }
}
