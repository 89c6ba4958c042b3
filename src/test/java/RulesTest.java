/*
 * Calls the game's rules directly rather than through key presses: table lookups on gameData, and
 * ActorLogic on heroes built with create and setClass. data() calls Game.start, so any test here
 * can run first; hero(classId) builds a fresh actor each time, so changes to one hero never reach
 * the next. Only the strike test puts an actor into the shared actors array, in slot 5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the game rests on: tables and names, items, spells and strikes. */
public class RulesTest {
    private static Object data() throws Exception {
        Game.start();
        return Game.get("gameData");
    }

    private static Object row(int type, int id) throws Exception {
        return Game.call(data(), "getEntry", type, id);
    }

    private static Object hero(int classId) throws Exception {
        // create takes a name and a byte; setClass then gives the actor that class's statistics.
        Object actor = Game.call("ActorLogic", "create", "Hero", (byte) 1);
        Game.call("ActorLogic", "setClass", actor, (byte) classId, false);
        return actor;
    }

    @Test
    public void tablesFindRowsByName() throws Exception {
        Object data = data();
        // findEntry hands back the very row object getEntry(1, 4) holds.
        assertSame(row(1, 4), Game.call(data, "findEntry", "Chain Mail"));
        assertEquals(1, Game.call(data, "typeOf", "Chain Mail"));
        // typeOf gives the table a name lives in, and −1 for a name in none.
        assertEquals(2, Game.call(data, "typeOf", "Ring of Might"));
        assertEquals(3, Game.call(data, "typeOf", "Ice Shard"));
        assertNull(Game.call(data, "findEntry", "Nothing at all"));
        assertEquals(-1, Game.call(data, "typeOf", "Nothing at all"));
        // Table 4 has no id 7, so getEntry returns null.
        assertNull(row(4, 7));
        // Row 1 of traitTable ends with −1.
        assertArrayEquals(new int[] {90, 91, -1}, ((int[][]) Game.of(data, "traitTable"))[1]);
        assertTrue((Boolean) Game.call(data, "hasFlag", 16506, 14));
        assertFalse((Boolean) Game.call(data, "hasFlag", 322, 14));
    }

    @Test
    public void itemsComeOffWhenSoldAndEachHandHoldsOne() throws Exception {
        Object mage = hero(2);
        int defence = Game.number(mage, "defense");
        Object robe = row(1, 11);
        // Adding a second robe and removing one leaves defence unchanged; only the second removal
        // takes 1 off and empties armour[1].
        Game.call("ActorLogic", "addItem", mage, 1, robe);
        Game.call("ActorLogic", "removeItem", mage, 1, robe);
        assertEquals("a second robe is still worn", defence, Game.number(mage, "defense"));
        Game.call("ActorLogic", "removeItem", mage, 1, robe);
        assertEquals(defence - 1, Game.number(mage, "defense"));
        assertEquals(0, ((int[]) Game.of(mage, "armour"))[1]);

        int attack = Game.number(mage, "attack");
        int health = Game.number(mage, "maxHealth");
        // Of the three rows equipped, (2, 3) ends in equippedMain and the might ring's +3 attack
        // is gone, while (2, 2) still adds 20 max health.
        Game.call("ActorLogic", "equip", mage, row(2, 1));
        Game.call("ActorLogic", "equip", mage, row(2, 2));
        Game.call("ActorLogic", "equip", mage, row(2, 3));
        assertEquals("the warding ring took the might ring's hand", attack, Game.number(mage, "attack"));
        assertSame(row(2, 3), Game.of(mage, "equippedMain"));
        assertEquals("the amulet is still held", health + 20, Game.number(mage, "maxHealth"));
        // Adding and then removing the held row takes it off: equippedMain goes to null and
        // secondaryIcon to −1.
        Game.call("ActorLogic", "addItem", mage, 2, row(2, 3));
        Game.call("ActorLogic", "removeItem", mage, 2, row(2, 3));
        assertNull(Game.of(mage, "equippedMain"));
        assertEquals(-1, Game.number(mage, "secondaryIcon"));
    }

    @Test
    public void spellsCycleBothWaysAndNeedMana() throws Exception {
        Object mage = hero(2);
        assertEquals(70, ((int[]) Game.of(mage, "spell"))[1]);
        // Cycling is circular: backwards from 70 gives 72, forwards from 72 gives 70.
        Game.call("ActorLogic", "cycleSelection", mage, false);
        assertEquals("back from the first is the last", 72, ((int[]) Game.of(mage, "spell"))[1]);
        Game.call("ActorLogic", "cycleSelection", mage, true);
        assertEquals(70, ((int[]) Game.of(mage, "spell"))[1]);
        Game.set(mage, "mana", 4);
        // The key is handled, returning true, but with 4 mana the cast is skipped and mana stays
        // 4.
        assertTrue((Boolean) Game.call("ActorLogic", "handleMoveKey", mage, 2, 10L));
        assertEquals("too little mana casts nothing", 4, Game.number(mage, "mana"));
        // A fresh class-1 hero's spell is 70, no cycling involved.
        assertEquals("a class without other spells keeps its one", 70,
                ((int[]) Game.of(hero(1), "spell"))[1]);
    }

    @Test
    public void aStrikeDoesAtLeastOneDamageAndAKillGivesExperience() throws Exception {
        Object warrior = hero(1);
        Object[] actors = (Object[]) Game.get("actors");
        Object goblin = Game.call("ActorLogic", "create", "Goblin", (byte) 6);
        // The goblin goes into slot 5 of the shared actors array, where the warrior's strike looks
        // for it.
        Game.call("ActorLogic", "applyDefinition", goblin, row(0, 2));
        Game.set(goblin, "defense", 50);
        actors[5] = goblin;
        // With defence 50 the strike still takes one point, leaving health 29.
        assertTrue((Boolean) Game.call("ActorLogic", "handleMoveKey", warrior, 7, 10L));
        assertEquals(29, Game.number(goblin, "health"));
        Game.set(goblin, "defense", 0);
        Game.set(goblin, "health", 10);
        // With defence 0 and 10 health the strike kills, clearing slot 5 and giving the warrior 60
        // experience.
        Game.call("ActorLogic", "handleMoveKey", warrior, 7, 10L);
        assertNull("the dead goblin is removed", actors[5]);
        assertEquals(60, Game.number(warrior, "experience"));
        // With slot 5 empty this strike hits nothing, so experience stays 60.
        Game.call("ActorLogic", "handleMoveKey", warrior, 7, 10L);
        assertEquals(60, Game.number(warrior, "experience"));
    }
}
