/*
 * One test: from "New Game", LEFT wraps to the last entry "Exit" and two RIGHTs reach "Music on";
 * FIRE turns music off and the choice is written to the record store. Exit then asks first,
 * SOFT_RIGHT cancels back to the menu, and SOFT_LEFT confirms and stops the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The main menu moves with LEFT/RIGHT, music on/off is kept, Exit asks and quits. */
public class MenuTest {
    private static String item() throws Exception {
        String[][] menus = (String[][]) Game.get("menuItems");
        // The label under the cursor of menu level 0.
        return menus[0][((byte[]) Game.get("menuCursors"))[0]];
    }

    @Test
    public void menuMusicAndExit() throws Exception {
        Game.start();
        Game.press('1');
        Game.waitFor("the main menu", () -> Game.screen() == 3, 10);
        assertEquals("New Game", item());
        Game.press(Game.LEFT);
        assertEquals("Exit", item());
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals("Music on", item());

        Game.press(Game.FIRE);
        assertEquals("Music off", item());
        assertFalse((Boolean) Game.get("musicOn"));
        // the record store keeps it for the next start: key bindings, then 1 for music off
        RecordStore store = RecordStore.openRecordStore("", false);
        // Record ids start at 1, so this reads byte 3 of the store's first record.
        assertEquals(1, store.getRecord(1)[3]);
        store.closeRecordStore();

        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals("Exit", item());
        Game.press(Game.FIRE);
        assertEquals(19, Game.screen());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(3, Game.screen());
        Game.press(Game.FIRE);
        assertEquals(19, Game.screen());
        Game.press(Game.SOFT_LEFT);
        // Confirming goes to screen 12, and gameRunning turns false shortly after.
        assertEquals(12, Game.screen());
        Game.waitFor("the MIDlet to end", () -> !(Boolean) Game.get("gameRunning"), 10);
        // The text table can still be read once the game has stopped.
        assertTrue(Game.text(475).length() > 0);
    }
}
