/*
 * Three ordered steps on one mage game: the inventory, a merchant's shop and a save, then Continue
 * loading that save. step1 gives the player three entries with ActorLogic.addItem and drives the
 * inventory dialog; step2 buys, sells and saves; step3 changes gold and experience after the save
 * and checks that Continue brings back the saved values. page() takes the dialog's page index,
 * picks that entry of menuItems and returns its children, so node(i) is row i of the page on show.
 * choose moves only with DOWN, so it relies on DOWN bringing selectedItem to the index.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In order: the inventory, the merchant's game menu with shop and save, Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InventoryTest {
    private static Object dialog() throws Exception {
        // Read again on each call, so a dialog opened later is seen.
        return Game.get("dialog");
    }

    // The nodes of the page the inventory or shop shows.
    private static Vector page() throws Exception {
        Object[] menus = (Object[]) Game.of(dialog(), "menuItems");
        return (Vector) Game.of(menus[Game.number(dialog(), "page")], "children");
    }

    private static Object node(int index) throws Exception {
        return page().elementAt(index);
    }

    // Moves down the list to the entry and takes it.
    private static void choose(int index) throws Exception {
        while (Game.number(dialog(), "selectedItem") != index) {
            // Each press moves the selection one row; FIRE is pressed only once the index is
            // reached.
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    private static int gold() throws Exception {
        return Game.number(null, "playerGold");
    }

    @Test
    public void step1InventoryChoosesWeaponSpellArmourAndItem() throws Exception {
        Game.start();
        Game.press('1');
        // FIRE on New Game, RIGHT to the class list's second entry ("Mage" in PlayTest) and FIRE
        // to start.
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitFor("level one", () -> Game.screen() == 0, 60);
        Thread.sleep(500);
        Object player = Game.player();
        Object data = Game.get("gameData");
        // Each call gives the player one table row, taken with getEntry(type, id).
        Game.call("ActorLogic", "addItem", player, 0, Game.call(data, "getEntry", 4, 1));
        Game.call("ActorLogic", "addItem", player, 1, Game.call(data, "getEntry", 1, 3));
        Game.call("ActorLogic", "addItem", player, 2, Game.call(data, "getEntry", 2, 1));

        Game.press(Game.SOFT_RIGHT);
        assertEquals(2, Game.screen());
        assertEquals("Staff: Oak Staff", Game.of(node(0), "name"));
        assertEquals("Weapon: Long Sword", Game.of(node(1), "name"));
        // The sword is listed but marked unusable for this class.
        assertFalse("a mage cannot use a sword", (Boolean) Game.of(node(1), "usable"));
        choose(1);
        assertEquals(44, ((int[]) Game.of(player, "weapon"))[1]);
        // Choosing a spell leaves the weapon slot as it was, as the next assertion checks.
        choose(3);
        assertEquals(71, ((int[]) Game.of(player, "spell"))[1]);
        assertEquals("the weapon stays", 44, ((int[]) Game.of(player, "weapon"))[1]);
        assertFalse((Boolean) Game.of(node(2), "selected"));

        // RIGHT turns the dialog to its next page, here eight rows long.
        Game.press(Game.RIGHT);
        assertEquals(8, page().size());
        choose(1);
        assertEquals("Leather Vest", Game.of(node(1), "name"));
        int defence = Game.number(player, "defense");
        // A second choose(1) on the same row puts the vest on; defence rises by exactly one.
        choose(1);
        assertEquals("the vest is one better than the robe", defence + 1, Game.number(player, "defense"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(2, Game.screen());

        Game.press(Game.RIGHT);
        int attack = Game.number(player, "attack");
        // The ring adds 3 to attack and sets the secondary icon to 61.
        choose(0);
        assertEquals(attack + 3, Game.number(player, "attack"));
        assertEquals(61, Game.number(player, "secondaryIcon"));

        Game.press(Game.RIGHT);
        Object[] menus = (Object[]) Game.of(dialog(), "menuItems");
        // infoLines are filled when the dialog opens, so they keep the attack read before the ring
        // went on.
        String[] stats = (String[]) Game.of(menus[3], "infoLines");
        assertEquals("Mage", stats[1]);
        assertEquals("as it was when opened", Integer.toString(attack * 3), stats[9]);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, Game.screen());
    }

    @Test
    public void step2MerchantShopBuysSellsAndSaves() throws Exception {
        Object player = Game.player();
        // Tile (5, 2) is world (704, 320), beside the merchant; FIRE then opens menu level 4.
        Game.place(player, 5, 2);
        Game.press(Game.FIRE);
        assertEquals(3, Game.screen());
        assertEquals(4, Game.number(null, "menuLevel"));
        Game.press(Game.FIRE);
        assertEquals(1, Game.screen());
        assertEquals("Gold : 100", Game.of(dialog(), "footer"));

        // The first row costs more than 100 gold, so gold and the footer stay as they were.
        choose(0);
        assertEquals("too dear", 100, gold());
        // The dagger costs 30, so gold goes 100 − 30 = 70 and the footer follows.
        choose(1);
        assertEquals("Dagger : 30 Gold", Game.of(node(1), "name"));
        assertEquals(70, gold());
        assertEquals("Gold : 70", Game.of(dialog(), "footer"));
        int[] inventory = (int[]) Game.of(player, "inventory");
        assertEquals(3, inventory[5]);

        Game.press(Game.RIGHT);
        assertEquals("Dagger : 7 Gold", Game.of(node(5), "name"));
        // Selling gives back 7: 70 + 7 = 77, and the inventory entry drops to 0.
        choose(5);
        assertEquals(77, gold());
        assertEquals(0, inventory[5]);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(3, Game.screen());

        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(13, Game.screen());
        Game.press(Game.FIRE);
        // After the save the level 4 cursor rests on "Return", which the next FIRE takes.
        assertEquals("Return", ((String[][]) Game.get("menuItems"))[4][((byte[]) Game.get("menuCursors"))[4]]);
        Game.press(Game.FIRE);
        assertEquals(0, Game.screen());
    }

    @Test
    public void step3ContinueLoadsTheSavedGame() throws Exception {
        Object player = Game.player();
        // Changed after the save, so a correct load must bring back 77 gold and 0 experience.
        Game.set(null, "playerGold", 5);
        Game.set(player, "experience", 40);
        Game.press(Game.SOFT_LEFT);
        assertEquals(5, Game.number(null, "menuLevel"));
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        // With a save present, New Game asks first; SOFT_RIGHT declines and RIGHT, FIRE reach
        // Continue.
        assertEquals("a new game over a save asks first", 16, Game.screen());
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(14, Game.screen());
        Game.press(Game.FIRE);
        // The player check matters because the actors array is refilled while the level loads.
        Game.waitFor("the saved level", () -> Game.screen() == 0 && Game.player() != null
                && Game.number(null, "mapRows") == 16, 60);
        Object saved = Game.player();
        assertEquals(77, gold());
        assertEquals(0, Game.number(saved, "experience"));
        assertEquals(2, Game.number(saved, "classId"));
        assertEquals(71, ((int[]) Game.of(saved, "spell"))[1]);
        assertEquals(149, ((int[]) Game.of(saved, "equippedMain"))[1]);
        assertEquals(3, ((int[]) Game.of(saved, "armour"))[1]);
        // 1 << 8 | 3 is 256 + 3 = 259.
        assertEquals(1 << 8 | 3, ((int[]) Game.of(saved, "inventory"))[3]);
        assertNull(Game.get("errorText"));
    }
}
