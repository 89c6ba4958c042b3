/*
 * One mage game played in five ordered steps: start in level one, walking with walls, a blocking
 * actor, chat, tile events, a door and a story screen, then pickups, then combat with spells,
 * levelling and two deaths, and finally repeated descents to level two, whose map differs each
 * time. pos reads worldPos, where Game.place writes tile × 128 + 64, so shifting right by 7 gives
 * the tile back. topTile reads the last layer of levelLayers as a grid 16 wide, the width used for
 * level one, and every step after the first uses the player the step before left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game played in order: a mage in the keep, then the dungeon below. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    private static int[] pos(Object actor) throws Exception {
        return (int[]) Game.of(actor, "worldPos");
    }

    private static Object actor(int slot) throws Exception {
        return ((Object[]) Game.get("actors"))[slot];
    }

    private static byte topTile(int row, int col) throws Exception {
        Vector layers = (Vector) Game.get("levelLayers");
        // Tile (7, 9) sits at 7 × 16 + 9 = 121.
        return ((byte[]) layers.lastElement())[row * 16 + col];
    }

    // The second goblin strikes a player left with one point of health.
    private static void dieByTheOtherGoblin(Object player) throws Exception {
        // One point of health makes a single strike fatal; the goblin in slot 23 goes to (10, 12)
        // and the player next to it, then the test waits for screen 11.
        Game.set(player, "health", 1);
        Game.place(actor(23), 10, 12);
        Game.place(player, 10, 11);
        Game.waitFor("death", () -> Game.screen() == 11, 10);
    }

    @Test
    public void step1NewGameChoosesAClassAndStartsLevelOne() throws Exception {
        Game.start();
        Game.press('1');
        // FIRE on New Game opens menu level 1, the class list, where RIGHT selects index 1,
        // "Mage".
        Game.press(Game.FIRE);
        assertEquals(1, Game.number(null, "menuLevel"));
        Game.press(Game.RIGHT);
        assertEquals("Mage", ((String[][]) Game.get("menuItems"))[1][1]);
        Game.press(Game.FIRE);
        Game.waitFor("level one", () -> Game.screen() == 0, 60);
        Thread.sleep(500);
        assertEquals(16, Game.number(null, "mapRows"));
        Object player = Game.player();
        assertEquals(2, Game.number(player, "classId"));
        // Spawn is tile (2, 2): 2 × 128 + 64 = 320 on both axes.
        assertArrayEquals(new int[] {320, 320}, pos(player));
        assertEquals(35, Game.number(player, "health"));
        assertEquals(100, Game.number(null, "playerGold"));
    }

    @Test
    public void step2WalkingWallsActorsAndEvents() throws Exception {
        Object player = Game.player();
        // DOWN raises the first coordinate: from 320, over 400 within 800 ms.
        Game.hold(Game.DOWN, 800);
        assertTrue(pos(player)[0] > 400);
        Game.place(player, 1, 1);
        Game.hold(Game.UP, 800);
        // Tile 1's centre is 192 and 192 >> 7 = 1, so the player never left that row.
        assertEquals("the wall stops it", 1, pos(player)[0] >> 7);
        Game.place(player, 2, 4);
        Game.hold(Game.LEFT, 800);
        // The bound works out to 5 × 128 + 64 − 100 = 604.
        assertTrue("the old man stops it", pos(player)[1] <= 5 * 128 + 64 - 100);

        Game.place(player, 2, 4);
        // FIRE beside the old man opens the chat; DOWN scrolls it.
        Game.press(Game.FIRE);
        assertTrue((Boolean) Game.get("chatActive"));
        Game.press(Game.DOWN);
        assertTrue("the chat scrolls", Game.number(null, "chatScrollOffset") > 0);
        Game.press(Game.FIRE);
        // A FIRE within a second of opening leaves the chat up; after a 1000 ms wait it closes.
        assertTrue("a second must pass", (Boolean) Game.get("chatActive"));
        Thread.sleep(1000);
        Game.press(Game.FIRE);
        assertFalse((Boolean) Game.get("chatActive"));

        Game.place(player, 4, 3);
        Game.hold(Game.LEFT, 500);
        assertEquals(Game.text(100), Game.get("messageText"));

        Game.place(player, 8, 6);
        Game.hold(Game.LEFT, 400);
        // Waits for input to be switched off and then back on, the two edges of the camera move.
        Game.waitFor("the camera move", () -> !(Boolean) Game.get("inputEnabled"), 5);
        Game.waitFor("input back", () -> (Boolean) Game.get("inputEnabled"), 5);
        Game.hold(Game.RIGHT, 400);
        assertEquals("leaving the tile", Game.text(101), Game.get("messageText"));

        Game.place(player, 10, 4);
        Game.press(Game.FIRE);
        // blockMap is also 16 wide, so the door cell is 7 × 16 + 9 = 121, cleared in both maps.
        assertEquals("the door opens", 0, ((byte[]) Game.get("blockMap"))[7 * 16 + 9]);
        assertEquals(0, topTile(7, 9));

        Game.place(player, 6, 5);
        Game.hold(Game.LEFT, 400);
        // Walking left from (6, 5) starts screen 10, which returns to play by itself within 60 s.
        assertEquals(10, Game.screen());
        Game.waitFor("the story to end", () -> Game.screen() == 0, 60);
    }

    @Test
    public void step3PickupsGiveGoldAndItems() throws Exception {
        Object player = Game.player();
        Game.place(player, 3, 7);
        // Each FIRE on a pickup follows a pause of just over a second.
        Thread.sleep(1100);
        Game.press(Game.FIRE);
        // The pile gives 50 gold: 100 + 50 = 150, and its top tile is cleared.
        assertEquals(150, Game.number(null, "playerGold"));
        assertEquals("50 Gold", Game.get("messageText"));
        assertEquals(0, topTile(3, 7));

        Game.place(player, 13, 3);
        Thread.sleep(1100);
        Game.press(Game.FIRE);
        assertEquals("the chest stays open", -44, topTile(13, 3));
        assertEquals("Boots", Game.get("messageText"));
        int[] inventory = (int[]) Game.of(player, "inventory");
        // 1 << 8 | 8 is 256 + 8 = 264 for the boots.
        assertEquals(1 << 8 | 8, inventory[2]);
        assertEquals(3, Game.number(null, "pickupDataLength"));
    }

    @Test
    public void step4CombatSpellsExperienceAndDeath() throws Exception {
        Object player = Game.player();
        Object goblin = actor(24);
        Game.place(player, 2, 3);
        Game.press('3');
        assertEquals("the spell costs mana", 35, Game.number(player, "mana"));
        short[] effects = (short[]) Game.stat("ActorPool", "slots");
        int at = 0;
        // Records are 9 shorts long; the mask keeps bits 15–12 and 7–3 and bit 0 of a header, e.g.
        // 0xF002 matches and 0xF001 does not. With no match the index runs past the array and
        // throws.
        while ((effects[at] & 0xF0F9) != 0xF000) {
            at += 9;
        }
        int y = effects[at + 2];
        Thread.sleep(300);
        // Element at + 2 of the record grows within 300 ms, so the spell is moving.
        assertTrue("the spell flies", effects[at + 2] > y);
        Game.place(player, 4, 10);
        Game.waitFor("the goblin to strike", () -> Game.number(player, "health") < 35, 10);
        // The goblin's column ends below 12 × 128 + 64 = 1600, so it came towards the player.
        assertTrue("it walked to the player", pos(goblin)[1] < 12 * 128 + 64);

        int health = Game.number(goblin, "health");
        Game.press(Game.FIRE);
        assertEquals("attack + staff - defence", health - 5, Game.number(goblin, "health"));

        // '7' and '9' step the spell forward to 71 and back to 70.
        Game.press('7');
        assertEquals(71, ((int[]) Game.of(player, "spell"))[1]);
        Game.press('9');
        assertEquals(70, ((int[]) Game.of(player, "spell"))[1]);
        Game.set(player, "experience", 90);
        Game.press('3');
        Game.waitFor("the fire bolt to land", () -> Game.number(goblin, "health") < health - 5, 5);
        Game.press('3');
        Game.waitFor("the goblin to die", () -> actor(24) == null, 5);
        // The kill adds 60 experience, the same as RulesTest's warrior gets: 90 + 60 = 150,
        // reaching level 2 with 45 max health.
        assertEquals(150, Game.number(player, "experience"));
        assertEquals(2, Game.number(player, "level"));
        assertEquals(45, Game.number(player, "maxHealth"));

        dieByTheOtherGoblin(player);
        // SOFT_LEFT after death restarts at spawn with full health, 45 after the level-up.
        Game.press(Game.SOFT_LEFT);
        assertEquals(0, Game.screen());
        assertArrayEquals("back at the spawn point", new int[] {320, 320}, pos(player));
        assertEquals(45, Game.number(player, "health"));

        dieByTheOtherGoblin(player);
        // After the second death SOFT_RIGHT goes to screen 3, and SOFT_RIGHT there returns to
        // play.
        Game.press(Game.SOFT_RIGHT);
        assertEquals("the right soft key goes to the menu", 3, Game.screen());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, Game.screen());
    }

    @Test
    public void step5TheDungeonBelowIsNewEachTime() throws Exception {
        Object player = Game.player();
        Game.place(player, 13, 13);
        Game.waitFor("the please-wait screen", () -> Game.screen() == 15, 20);
        Game.waitFor("level two", () -> Game.screen() == 0, 60);
        // Level two has 24 rows and three layers.
        assertEquals(24, Game.number(null, "mapRows"));
        assertEquals(3, ((Vector) Game.get("levelLayers")).size());
        int monsters = 0;
        for (Object actor : (Object[]) Game.get("actors")) {
            // Counts actors whose sprite is 4 before the removal below clears them.
            monsters += actor != null && Game.number(actor, "sprite") == 4 ? 1 : 0;
        }
        // Clears slots 1 to 24; slot 0 is the player.
        for (int i = 1; i < 25; i++) {
            Game.call("GameCanvas", "removeActor", i);
        }
        assertTrue(monsters > 0);
        assertTrue(Game.number(null, "pickupDataLength") > 0);
        assertArrayEquals(new int[] {320, 320}, pos(player));
        Game.waitFor("the way-up message", () -> Game.text(24).equals(Game.get("messageText")), 5);
        // Cloned so the later comparison still holds if the game refills the same array.
        byte[] first = ((byte[]) Game.get("blockMap")).clone();

        Thread.sleep(1100);
        // FIRE on the arrival tile leads back up to level one, 16 rows.
        Game.press(Game.FIRE);
        Game.waitFor("level one", () -> Game.screen() == 0 && Game.number(null, "mapRows") == 16, 60);
        Game.place(Game.player(), 13, 13);
        Game.waitFor("level two again", () -> Game.screen() == 0 && Game.number(null, "mapRows") == 24, 60);
        // The second visit's map differs from the first.
        assertFalse(java.util.Arrays.equals(first, (byte[]) Game.get("blockMap")));
        assertNotNull(Game.player());
        assertNull(Game.get("errorText"));
    }
}
