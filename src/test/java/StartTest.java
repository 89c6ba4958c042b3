/*
 * Starts the game, checks the info screen's state, then presses a key and checks the main menu's
 * screen, level and items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Splash, the startup script's info screen, then any key opens the main menu. */
public class StartTest {
    @Test
    public void anyKeyOnTheInfoScreenOpensTheMainMenu() throws Exception {
        Game.start();
        assertEquals(3, Game.number(null, "splashStage"));
        assertEquals(57, Game.number(null, "infoImageFrame"));
        Game.press('1');
        // Polls until screen() returns 3, giving up after 10 under the label "the main menu".
        Game.waitFor("the main menu", () -> Game.screen() == 3, 10);
        assertEquals(0, Game.number(null, "menuLevel"));
        assertNotNull(Game.get("titleImage"));
        String[][] menus = (String[][]) Game.get("menuItems");
        assertEquals("New Game", menus[0][0]);
        // Only the prefix is checked, so any text after "Music" passes.
        assertTrue(((String) menus[0][1]).startsWith("Music"));
    }
}
