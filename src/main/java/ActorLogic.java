/*
 * Static rules that work on Actor records kept in GameCanvas.actors, where slot 0 is the player
 * and an actor's typeId is its slot plus one. create gives a blank actor, and setClass or
 * applyDefinition fill it from the GameData tables; setClass also hands out the starting gear
 * through addItem, equipWeapon and useItem. Each frame update moves hostile actors toward the
 * player through walk, and handleMoveKey turns player input into walking, striking or casting.
 * Both paths end in hit, which applies damage, awards experience and removes dead actors. The
 * inventory is a 0-ended list of category << 8 | id codes and the spell list is -1-ended; save and
 * load write and read both in the same fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Static rules for actors: creation, classes, walking, combat, items and saving. Distances are
 * world units (128 per tile), measured along the axes.
 */
public final class ActorLogic {
    // Experience needed to reach each level; level 1 is the start.
    public static int[] levelThresholds = {0, 0, 100, 250, 500, 900, 1400, 2000, 2800, 3800, 5000};

    /**
     * Compared with the axis-sum distance, so in a straight line this is about one and a half
     * tiles.
     */
    private static final int REACH = 200;  // melee range
    /**
     * 640 world units is five tiles of axis-sum distance.
     */
    private static final int SIGHT = 640;  // how far a monster sees the player
    /**
     * Indexed by action - 3 in handleMoveKey; the values are the facing codes that walk turns into
     * axis steps.
     */
    private static final int[] MOVE_DIRS = {4, 3, 1, 2};  // facing for up, down, left, right
    /**
     * Indexed by the weapon row's column 2; each value is the bit number checked in characterTable
     * column 0.
     */
    private static final int[] WEAPON_FLAGS = {14, 5, 6, 7, 8};  // class flag per weapon kind
    private static final int[] ARMOUR_FLAGS = {1, 3, 4};  // class flag per armour weight

    /**
     * Loaded once when the class initialises; getWidth, getHeight and draw all index it by
     * actor.sprite.
     */
    private static LayoutNode sprites = ImageCache.loadMap("/oh_actor.cml");

    public static final Actor create(String name, byte id) {
        Actor actor = new Actor();
        actor.name = name;
        actor.typeId = id;
        // The new int[33] inventory is already 0-ended, but the spell list needs an explicit -1 to
        // read as empty.
        actor.spells[0] = -1;
        return actor;
    }

    /**
     * Stats, skills and the starting weapon and armour of characterTable row classId. Worn armour
     * and held items are cleared with the stats; keep leaves the inventory as it is.
     */
    public static final void setClass(Actor actor, byte classId, boolean keep) {
        // Column use of characterTable here: 0 class flags, 2 health, 3 mana, 4 starting weapon
        // id, 5 starting armour id, 6 to 12 the other stats.
        GameData data = GameCanvas.gameData;
        int[] row = data.characterTable[classId];
        actor.classId = classId;
        actor.health = actor.maxHealth = row[2];
        actor.mana = actor.maxMana = row[3];
        actor.accuracy = row[6];
        actor.attack = row[7];
        actor.defense = row[8];
        actor.agility = row[9];
        actor.magic = row[10];
        actor.resistance = row[11];
        actor.luck = row[12];
        actor.level = 1;
        actor.experience = 0;
        // Writing the terminator at index 0 empties the list; older codes stay in the array but
        // lie past the end.
        if (!keep) {
            actor.inventory[0] = 0;
        }
        // Slots are cleared without touching defense, because defense was just reset from the row.
        for (int i = 0; i < actor.armour.length; i++) {
            actor.armour[i] = 0;
        }
        actor.equippedMain = null;
        actor.equippedOff = null;
        actor.secondaryIcon = -1;
        int count = 0;
        // Copies at most 15 ids so that index 15 is left for the terminator. The class's skill
        // list must hold a -1 or at least 15 ids.
        for (; count < actor.spells.length - 1 && data.skillLists[classId][count] != -1; count++) {
            actor.spells[count] = data.skillLists[classId][count];
        }
        actor.spells[count] = -1;
        // Clearing the spell first makes cycleSelection pick index 0 instead of stepping past the
        // current spell.
        actor.spell = null;
        actor.primaryIcon = -1;
        cycleSelection(actor, true);
        // characterTable columns 4 and 5 must be valid weapon and armour ids. getEntry gives null
        // otherwise, and addItem reads row[0].
        int[] weapon = data.getEntry(4, row[4]);
        addItem(actor, 0, weapon);
        equipWeapon(actor, weapon);
        int[] armour = data.getEntry(1, row[5]);
        addItem(actor, 1, armour);
        // Slots were emptied above, so useItem only adds this armour's defense and subtracts
        // nothing.
        useItem(actor, armour);
    }

    /**
     * actorTable row: 2 kind, 3 side, 4 sprite; a class-less actor also takes 5 health, 6 attack,
     * 7 defense and 8 experience (what it is worth).
     */
    public static final void applyDefinition(Actor actor, int[] row) {
        actor.kind = (byte) row[2];
        actor.side = (byte) row[3];
        actor.sprite = (byte) row[4];
        // Only class-less actors (monsters) take stats from the row, so a classed actor keeps what
        // setClass gave it.
        if (actor.classId == 0) {
            actor.health = actor.maxHealth = row[5];
            actor.attack = row[6];
            actor.defense = row[7];
            actor.experience = row[8];
        }
    }

    public static final void setPosition(Actor actor, int x, int y) {
        actor.worldPos[0] = x;
        actor.worldPos[1] = y;
        refreshPosition(actor);
    }

    public static final void refreshPosition(Actor actor) {
        // >> 7 divides by 128. For example, world position 300 falls in tile 2. Call this after
        // any change to worldPos so tile and screenPos agree with it.
        actor.tile[0] = actor.worldPos[0] >> 7;
        actor.tile[1] = actor.worldPos[1] >> 7;
        GameCanvas.worldToPixel(actor.worldPos, actor.screenPos);
    }

    // Standing, no target, timers and tile events cleared; a dead actor comes back whole.
    public static final void reset(Actor actor) {
        // hit sets state 1 on death, so either check brings a killed actor back at full health and
        // mana.
        if (actor.state != 0 || actor.health <= 0) {
            actor.health = actor.maxHealth;
            actor.mana = actor.maxMana;
        }
        actor.state = 0;
        actor.moveState = 0;
        actor.targetIndex = -1;
        actor.actionTimer = 0;
        actor.actionEvent = 0;
        actor.tileEvent = 0;
        actor.lastTileEvent = 0;
    }

    /**
     * A hostile actor that sees the player pursues it, walks to it and strikes in reach once a
     * second.
     */
    public static final void update(Actor actor, long elapsed, boolean allowed) {
        // The timer grows on every call, even when the actor does nothing else, so a strike can
        // come as soon as it passes 1000 ms.
        actor.actionTimer += elapsed;
        Actor player = GameCanvas.actors[0];
        if (!allowed || player == null || actor == player || actor.kind == 1 || actor.side == player.side) {
            return;
        }
        int dist = distance(actor.worldPos, player.worldPos);
        // A target is only taken when the actor has none. pursue stores the target's slot, which
        // for the player (typeId 1) is 0.
        if (actor.targetIndex == -1 && dist < SIGHT) {
            pursue(actor, player, true);
        }
        // Only an actor whose target is the player goes on to strike or walk.
        if (actor.targetIndex != 0) {
            return;
        }
        if (dist < REACH) {
            if (actor.actionTimer > 1000) {
                strike(actor, player);
            }
            return;
        }
        int dx = player.worldPos[0] - actor.worldPos[0];
        int dy = player.worldPos[1] - actor.worldPos[1];
        // Monsters move elapsed / 5 units, capped at 32; a 50 ms frame gives 10 units, and 200 ms
        // gives the cap.
        int step = (int) Math.min(32, elapsed / 5);
        // Tries the longer axis first and the other when blocked. With dx 300 and dy -50 it tries
        // facing 3 (+x), then facing 2 (-y).
        if (Math.abs(dx) > Math.abs(dy)) {
            if (!walk(actor, dx > 0 ? 3 : 4, step)) {
                walk(actor, dy > 0 ? 1 : 2, step);
            }
        } else if (!walk(actor, dy > 0 ? 1 : 2, step)) {
            walk(actor, dx > 0 ? 3 : 4, step);
        }
    }

    /**
     * 3 to 6 walk while the key is held (leaving the last action), 7 strikes or else reads the
     * action event under the actor, 2 casts the selected spell. Returns true when the key is used
     * up.
     */
    public static final boolean handleMoveKey(Actor actor, int action, long elapsed) {
        if (action >= 3 && action <= 6) {
            actor.actionEvent = 0;
            // The player steps elapsed * 3 / 10, capped at 32, so a 50 ms frame moves 15 units.
            // Returning false keeps the key alive while it is held.
            walk(actor, MOVE_DIRS[action - 3], (int) Math.min(32, elapsed * 3 / 10));
            return false;
        }
        if (action == 7) {
            Actor target = null;
            // The loop does not stop at a match, so of several foes in reach the one in the
            // highest slot is struck.
            for (int i = 0; i < GameCanvas.actors.length; i++) {
                Actor other = GameCanvas.actors[i];
                if (other != null && other != actor && other.kind != 1 && other.side != actor.side
                        && distance(actor.worldPos, other.worldPos) < REACH) {
                    target = other;
                }
            }
            if (target != null) {
                strike(actor, target);
            } else if (GameCanvas.tileInfo != null) {
                // With no foe in reach, the action event of the tile under the actor is read from
                // tileInfo at row * mapCols + col.
                actor.actionEvent = GameCanvas.tileInfo[actor.tile[0] * GameCanvas.mapCols + actor.tile[1]];
            }
            return true;
        }
        if (action == 2) {
            // Column 9 of the skill row is its mana cost. Without enough mana nothing happens, but
            // the key is still used up.
            if (actor.spell != null && actor.mana >= actor.spell[9]) {
                actor.mana -= actor.spell[9];
                ActorPool.addActorAtState(0, actor.facing, actor);
            }
            return true;
        }
        return false;
    }

    /**
     * self targets target; chase leaves the walking to update, otherwise self's spell has
     * reached target and the hit lands now.
     */
    public static final void pursue(Actor self, Actor target, boolean chase) {
        // targetIndex holds the target's slot, typeId - 1.
        self.targetIndex = (byte) (target.typeId - 1);
        if (!chase && self.spell != null) {
            // Spell damage is magic plus the size of skill column 3, less resistance. Magic 5,
            // column 3 of -8 and resistance 3 give 10.
            hit(self, target, self.magic + Math.abs(self.spell[3]) - target.resistance);
        }
    }

    // One step in a facing direction; walls (blockMap), the map's edge and other actors stop it.
    private static boolean walk(Actor actor, int dir, int step) {
        // Facing and moveState change even when the step is then refused.
        actor.facing = (byte) dir;
        actor.moveState = 1;
        int[] next = {actor.worldPos[0], actor.worldPos[1]};
        // Facing 3 and 4 move along worldPos[0], and odd facings add. For example, facing 4 with
        // step 20 from (300, 500) tries (280, 500).
        next[dir > 2 ? 0 : 1] += (dir & 1) == 1 ? step : -step;
        int row = next[0] >> 7;
        int col = next[1] >> 7;
        // The explicit checks for negative positions are needed because >> 7 of a small negative
        // value gives -1, not a row outside the map.
        if (GameCanvas.blockMap == null || next[0] < 0 || next[1] < 0 || row >= GameCanvas.mapRows
                || col >= GameCanvas.mapCols || GameCanvas.blockMap[row * GameCanvas.mapCols + col] != 0) {
            return false;
        }
        // A step is refused only if it ends within 100 units of another actor and also brings it
        // closer, so actors that overlap can still move apart.
        for (int i = 0; i < GameCanvas.actors.length; i++) {
            Actor other = GameCanvas.actors[i];
            if (other != null && other != actor && distance(next, other.worldPos) < 100
                    && distance(next, other.worldPos) < distance(actor.worldPos, other.worldPos)) {
                return false;
            }
        }
        setPosition(actor, next[0], next[1]);
        return true;
    }

    private static void strike(Actor attacker, Actor target) {
        // Resetting the timer is what spaces the strikes from update by more than 1000 ms.
        attacker.actionTimer = 0;
        // The music argument depends on whether the target is the player (typeId 1).
        GameCanvas.playMusic(target.typeId == 1 ? 2 : 1, 1);
        // Physical damage is attack plus weapon damage, less the target's defense. 8 + 4 - 5 deals
        // 7, and a result of 0 or less still deals 1 in hit.
        hit(attacker, target, attacker.attack + attacker.damage - target.defense);
    }

    // Shows the hit on the target; a target at no health is removed and the player gains its worth.
    private static void hit(Actor attacker, Actor target, int amount) {
        // Every hit removes at least 1 health, whatever the defense.
        target.health -= Math.max(1, amount);
        ActorPool.addActor(9, target);
        if (target.health > 0) {
            return;
        }
        target.state = 1;
        // Only the player, typeId 1, gains the experience a target is worth.
        if (attacker.typeId == 1) {
            attacker.experience += target.experience;
            // levelThresholds[level + 1] is the experience for the next level, and the loop can
            // rise several levels at once, up to 10. At level 1 with 260 experience it passes 100
            // and 250 and stops at level 3, below 500.
            while (attacker.level < levelThresholds.length - 1 && attacker.experience >= levelThresholds[attacker.level + 1]) {
                attacker.level++;
                // Each level adds 10 max health and 5 max mana and refills both to the new
                // maximum.
                attacker.health = attacker.maxHealth += 10;
                attacker.mana = attacker.maxMana += 5;
                attacker.attack++;
                attacker.defense++;
                attacker.magic++;
                GameCanvas.showMessage(GameCanvas.getText(17) + " " + attacker.level, 3, 5, 0);
            }
        }
        // The dead actor's slot is typeId - 1.
        GameCanvas.removeActor(target.typeId - 1);
    }

    // Enter event from flags and leave event from actions, for the tile under the actor.
    public static final byte readTileEvent(Actor actor, byte[] flags, byte[] actions) {
        int index = actor.tile[0] * GameCanvas.mapCols + actor.tile[1];
        // actions is indexed with the same guard, so it must be at least as long as flags. With no
        // flags or an index off the map, the previous tileEvent is returned unchanged.
        if (flags != null && index >= 0 && index < flags.length) {
            actor.tileEvent = flags[index];
            actor.lastTileEvent = actions[index];
        }
        return actor.tileEvent;
    }

    public static final int distance(int[] a, int[] b) {
        // Sum of the axis gaps: (0, 0) to (100, 50) is 150.
        return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]);
    }

    public static final int getWidth(Actor actor) {
        return ImageCache.getNodeWidth(sprites, actor.sprite);
    }

    public static final int getHeight(Actor actor) {
        return ImageCache.getNodeHeight(sprites, actor.sprite);
    }

    // The sprite stands with its feet on screenPos.
    public static final void draw(Actor actor, Graphics g, int[] camera) {
        // Half the width is taken off x to centre the sprite, and the full height is taken off y
        // so it rises above its feet.
        ImageCache.drawNode(g, sprites, actor.sprite, actor.screenPos[0] + camera[0] - (getWidth(actor) >> 1),
                actor.screenPos[1] + camera[1] - getHeight(actor));
    }

    /* ------------ items ------------ */
    // category 0 weapon, 1 armour, 2 item; row[0] is the row's id
    public static final void addItem(Actor actor, int category, int[] row) {
        // Finds the terminator. A code is added only while a slot remains for a new terminator, so
        // at most 32 items fit, and further ones are dropped silently.
        int i = 0;
        for (; actor.inventory[i] != 0; i++) {
        }
        if (i < actor.inventory.length - 1) {
            // For example, armour (category 1) id 5 is stored as 261.
            actor.inventory[i] = category << 8 | row[0];
            actor.inventory[i + 1] = 0;
        }
    }

    // Removes one; what was in use is put away when no other is left.
    public static final void removeItem(Actor actor, int category, int[] row) {
        int code = category << 8 | row[0];
        int i = 0;
        // Stops at the first matching code, or at the terminator if there is none.
        for (; actor.inventory[i] != 0 && actor.inventory[i] != code; i++) {
        }
        // Shifts every later code left by one, terminator included, which removes exactly one
        // copy.
        for (; actor.inventory[i] != 0; i++) {
            actor.inventory[i] = actor.inventory[i + 1];
        }
        // If another copy of the same code is still held, what is in use stays in use.
        for (i = 0; actor.inventory[i] != 0; i++) {
            if (actor.inventory[i] == code) {
                return;
            }
        }
        // Weapons are matched by the row reference. Armour is matched by the id in its slot
        // (column 3), with column 4 as its defense.
        if (category == 0 && row == actor.weapon) {
            actor.weapon = null;
            actor.damage = 0;
        } else if (category == 1 && actor.armour[row[3]] == row[0]) {
            actor.armour[row[3]] = 0;
            actor.defense -= row[4];
        } else if (category == 2 && (row == actor.equippedMain || row == actor.equippedOff)) {
            applyBonus(actor, row, -1);
            if (row == actor.equippedMain) {
                actor.equippedMain = null;
                actor.secondaryIcon = -1;
            } else {
                actor.equippedOff = null;
            }
        }
    }

    public static final boolean isEquipped(Actor actor, int[] row, boolean spell) {
        // Compares row references, so the row must come from the same table array that was
        // equipped.
        return row == (spell ? actor.spell : actor.weapon);
    }

    public static final boolean isSlotEquipped(Actor actor, int armourId) {
        for (int i = 0; i < actor.armour.length; i++) {
            if (actor.armour[i] == armourId) {
                return true;
            }
        }
        return false;
    }

    // Whether the actor's class may use the weapon (by kind) or armour (by weight).
    public static final boolean canUse(Actor actor, int category, int[] row) {
        GameData data = GameCanvas.gameData;
        // Bit flags of the actor's class, from characterTable column 0. For example, a weapon of
        // kind 1 needs bit 5.
        int flags = data.characterTable[actor.classId][0];
        if (category == 0) {
            return data.hasFlag(flags, WEAPON_FLAGS[row[2]]);
        }
        // Items (category 2) and any other category are always usable.
        return category != 1 || data.hasFlag(flags, ARMOUR_FLAGS[row[2]]);
    }

    // A spell label selects the spell and returns true; a weapon label equips it.
    public static final boolean select(Actor actor, String label) {
        // Text 304 marks spell labels. Any other label has its text-400 prefix removed if it has
        // one, or else as many characters as the text-305 prefix, before the weapon is looked up
        // by name.
        String prefix = GameCanvas.getText(304);
        if (label.startsWith(prefix)) {
            actor.spell = GameCanvas.gameData.findEntry(label.substring(prefix.length()));
            actor.primaryIcon = 60;
            return true;
        }
        prefix = GameCanvas.getText(label.startsWith(GameCanvas.getText(400)) ? 400 : 305);
        equipWeapon(actor, GameCanvas.gameData.findEntry(label.substring(prefix.length())));
        return false;
    }

    private static void equipWeapon(Actor actor, int[] row) {
        actor.weapon = row;
        // Weapon column 3 is its damage, which strike adds to attack.
        actor.damage = row[3];
    }

    // Items 149 and 151 go to the main hand, 150 and 152 to the other; bonuses last while held.
    public static final void equip(Actor actor, int[] row) {
        // Column 1 of an item row is its name text id, which decides the hand.
        boolean main = row[1] == 149 || row[1] == 151;
        int[] old = main ? actor.equippedMain : actor.equippedOff;
        if (old != null) {
            // The old item's bonus is taken off before the new one is added, so bonuses of one
            // hand never stack.
            applyBonus(actor, old, -1);
        }
        applyBonus(actor, row, 1);
        if (main) {
            actor.equippedMain = row;
            actor.secondaryIcon = 61;
        } else {
            actor.equippedOff = row;
        }
    }

    // itemTable: 2 health, 3 mana, 6 attack, 7 defense, 8 agility, 10 magic
    private static void applyBonus(Actor actor, int[] row, int sign) {
        actor.maxHealth += sign * row[2];
        actor.maxMana += sign * row[3];
        actor.attack += sign * row[6];
        actor.defense += sign * row[7];
        actor.agility += sign * row[8];
        actor.magic += sign * row[10];
        // Taking a bonus off can leave health above the maximum, so it is clamped. Max 50 and
        // health 50 lose a +10 item to give 40 and 40. Adding a bonus never raises the current
        // value.
        actor.health = Math.min(actor.health, actor.maxHealth);
        actor.mana = Math.min(actor.mana, actor.maxMana);
    }

    // Puts on the armour in its slot, taking off what was there.
    public static final void useItem(Actor actor, int[] row) {
        int slot = row[3];
        if (actor.armour[slot] != 0) {
            // Armour ids index armorTable directly, so the old armour's defense is read from its
            // row's column 4.
            actor.defense -= GameCanvas.gameData.armorTable[actor.armour[slot]][4];
        }
        actor.armour[slot] = row[0];
        actor.defense += row[4];
    }

    public static final void cycleSelection(Actor actor, boolean forward) {
        int count = 0;
        int current = 0;
        // Counts the spell list and finds where the selected spell sits in it.
        for (; actor.spells[count] != -1; count++) {
            if (actor.spell != null && actor.spell[0] == actor.spells[count]) {
                current = count;
            }
        }
        // With no skills the selection is left as it is.
        if (count == 0) {
            return;
        }
        if (actor.spell != null) {
            // Going back adds count - 1 instead of subtracting 1, so the modulo never sees a
            // negative value. With count 3 at index 0, going back gives 2. When no spell is
            // selected, index 0 is taken without stepping.
            current = (current + (forward ? 1 : count - 1)) % count;
        }
        actor.spell = GameCanvas.gameData.getEntry(8, actor.spells[current]);
        actor.primaryIcon = 60;
    }

    /* ------------ saving ------------ */
    public static final void save(Actor actor, ByteArrayOutputStream stream) throws IOException {
        // The field order here must match load exactly.
        DataOutputStream out = new DataOutputStream(stream);
        out.writeUTF(actor.name);
        out.writeByte(actor.classId);
        out.writeByte(actor.kind);
        out.writeByte(actor.side);
        out.writeByte(actor.sprite);
        int[] stats = {actor.health, actor.maxHealth, actor.mana, actor.maxMana, actor.level, actor.experience,
                actor.attack, actor.defense, actor.agility, actor.magic, actor.resistance, actor.luck,
                actor.accuracy, actor.damage, GameCanvas.playerGold};
        for (int i = 0; i < stats.length; i++) {
            out.writeInt(stats[i]);
        }
        // The loop runs once more after the last code, so the 0 terminator is written too.
        // writeShort keeps the category byte and the id byte.
        for (int i = 0; i == 0 || actor.inventory[i - 1] != 0; i++) {
            out.writeShort(actor.inventory[i]);
        }
        // Writes up to and including the -1 terminator, one byte per skill id.
        for (int i = 0; i == 0 || actor.spells[i - 1] != -1; i++) {
            out.writeByte(actor.spells[i]);
        }
        for (int i = 0; i < actor.armour.length; i++) {
            out.writeByte(actor.armour[i]);
        }
        int[][] rows = {actor.weapon, actor.spell, actor.equippedMain, actor.equippedOff};
        for (int i = 0; i < rows.length; i++) {
            // Only the id of each row (column 0) is written; 0 means none, which savedRow turns
            // back into null.
            out.writeByte(rows[i] == null ? 0 : rows[i][0]);
        }
        // The DataOutputStream wraps the caller's stream, so it is flushed rather than closed.
        out.flush();
    }

    public static final Actor load(byte[] record, int offset) throws IOException {
        // offset skips the leading bytes of the record that belong to something else.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record, offset, record.length - offset));
        // A loaded actor is always the player, typeId 1 (slot 0).
        Actor actor = create(in.readUTF(), (byte) 1);
        actor.classId = in.readByte();
        actor.kind = in.readByte();
        actor.side = in.readByte();
        actor.sprite = in.readByte();
        actor.health = in.readInt();
        actor.maxHealth = in.readInt();
        actor.mana = in.readInt();
        actor.maxMana = in.readInt();
        actor.level = in.readInt();
        actor.experience = in.readInt();
        actor.attack = in.readInt();
        actor.defense = in.readInt();
        actor.agility = in.readInt();
        actor.magic = in.readInt();
        actor.resistance = in.readInt();
        actor.luck = in.readInt();
        actor.accuracy = in.readInt();
        actor.damage = in.readInt();
        GameCanvas.playerGold = in.readInt();
        // Reads up to and including the terminator, as save wrote it.
        for (int i = 0; i == 0 || actor.inventory[i - 1] != 0; i++) {
            actor.inventory[i] = in.readShort();
        }
        for (int i = 0; i == 0 || actor.spells[i - 1] != -1; i++) {
            actor.spells[i] = in.readByte();
        }
        for (int i = 0; i < actor.armour.length; i++) {
            actor.armour[i] = in.readByte();
        }
        // Table types are 4 for weapon, 8 for skill and 2 for the two held items, matching the
        // order of rows in save.
        actor.weapon = savedRow(4, in.readByte());
        actor.spell = savedRow(8, in.readByte());
        actor.equippedMain = savedRow(2, in.readByte());
        actor.equippedOff = savedRow(2, in.readByte());
        // The icons are set back to the values that select, cycleSelection and equip give them.
        actor.primaryIcon = actor.spell == null ? -1 : 60;
        actor.secondaryIcon = actor.equippedMain == null ? -1 : 61;
        return actor;
    }

    // Id 0 stands for none.
    private static int[] savedRow(int type, int id) {
        return id == 0 ? null : GameCanvas.gameData.getEntry(type, id);
    }
}
