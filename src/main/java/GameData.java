/*
 * Builds the game's number tables once, from /tables.txt. Each row is filed under its table name
 * in file order, so a row's index is the id other code uses. The same object runs the level
 * script. loadLevel splits the script into a top block and numbered event blocks. update, called
 * each frame, runs commands one at a time until a "wait" or "key" command pauses it, then runs the
 * event blocks queued by triggerEvent in turn. The constructor stores the object in a static
 * field, and the static triggerEvent needs it there.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's tables, read from /tables.txt (a row a line: table name, then numbers), and the
 * level script: a command a line, the top block runs when the level loads and "event N" ... "end"
 * blocks run when triggered. Names in the tables are text ids.
 */
public final class GameData {
    // Table names by getEntry type; the last two are rows per character class.
    private static final String[] TABLES = {"actor", "armor", "item", "", "weapon", "character", "pickup", "shop",
            "skill", "trait", "skills"};
    // Types that findEntry searches, in the order of the inventory categories.
    private static final int[] NAMED = {4, 1, 2, 8};
    /**
     * Set by the constructor. triggerEvent fails until a GameData has been built.
     */
    private static GameData instance = null;

    public int[][] actorTable;
    public int[][] armorTable;
    public int[][] itemTable;
    public int[][] weaponTable;
    public int[][] characterTable;
    public int[][] skillTable;
    public int[][] traitTable;
    public int[][] skillLists;
    /**
     * Indexed like TABLES. Slot 3 has an empty name, and since no word is ever empty, no line
     * fills it.
     */
    private int[][][] tables = new int[TABLES.length][][];

    public boolean loaded = false;
    private GameCanvas canvas = null;
    private Hashtable blocks = null;  // block number to Vector of commands, 0 the top block
    private Vector top = null;
    /**
     * The block being run, with next as the index of its next command; null between blocks.
     */
    private Vector running = null;
    private int next = 0;
    /**
     * Milliseconds still to wait before the next command.
     */
    private int waitTime = 0;
    private boolean waitKey = false;
    private Vector queue = new Vector();  // triggered block numbers

    public GameData(GameCanvas game) {
        canvas = game;
        instance = this;
        // One Vector per table, so rows keep their file order and a row's index is its id.
        Vector[] rows = new Vector[TABLES.length];
        for (int t = 0; t < TABLES.length; t++) {
            rows[t] = new Vector();
        }
        Vector lines = readLines("/tables.txt");
        for (int i = 0; i < lines.size(); i++) {
            String[] words = (String[]) lines.elementAt(i);
            // The table name is dropped, so row[0] is the first number on the line. A word that is
            // not a number throws here, and the constructor does not catch it.
            int[] row = new int[words.length - 1];
            for (int k = 0; k < row.length; k++) {
                row[k] = Integer.parseInt(words[k + 1]);
            }
            for (int t = 0; t < TABLES.length; t++) {
                // Table names are all different, so a line goes into at most one table; lines with
                // unknown names are dropped.
                if (TABLES[t].equals(words[0])) {
                    rows[t].addElement(row);
                }
            }
        }
        for (int t = 0; t < TABLES.length; t++) {
            tables[t] = new int[rows[t].size()][];
            rows[t].copyInto(tables[t]);
        }
        actorTable = tables[0];
        armorTable = tables[1];
        itemTable = tables[2];
        weaponTable = tables[4];
        characterTable = tables[5];
        skillTable = tables[8];
        traitTable = tables[9];
        skillLists = tables[10];
    }

    // The non-empty, non-comment lines of a UTF-8 text resource, split into words.
    private Vector readLines(String path) {
        Vector lines = new Vector();
        String text = "";
        try {
            // Any failure, such as a missing resource, is printed and leaves text empty, so the
            // result is an empty Vector.
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int read;
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            text = new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            System.err.println(path);
            e.printStackTrace();
        }
        int start = 0;
        while (start < text.length()) {
            // Splits on '\n'. The trim then removes a trailing '\r' as well.
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            Vector words = new Vector();
            int from = 0;
            while (from < line.length()) {
                // Splits on single spaces. Runs of spaces give empty pieces, which the next check
                // skips; tabs do not split words.
                int to = line.indexOf(' ', from);
                if (to == -1) {
                    to = line.length();
                }
                if (to > from) {
                    words.addElement(line.substring(from, to));
                }
                from = to + 1;
            }
            String[] array = new String[words.size()];
            words.copyInto(array);
            lines.addElement(array);
        }
        return lines;
    }

    /* ------------ tables ------------ */
    // Out of range ids give null.
    public int[] getEntry(int type, int id) {
        // Only the id is checked. type must be a valid index into TABLES.
        if (id < 0 || id >= tables[type].length) {
            return null;
        }
        return tables[type][id];
    }

    public String nameOf(int id) {
        return GameCanvas.getText(id);
    }

    public static String traitName(int id) {
        return GameCanvas.getText(id);
    }

    public boolean hasFlag(int flags, int bit) {
        // bit is a bit number, not a mask. For example, flags 32 with bit 5 gives true.
        return (flags >> bit & 1) != 0;
    }

    // The weapon, armour, item or skill row named by this text, or null.
    public int[] findEntry(String name) {
        int found = locate(name);
        // The high byte is the index into NAMED and the low byte is the row, so a matched row must
        // be below 256 to decode correctly.
        return found == -1 ? null : tables[NAMED[found >> 8]][found & 0xff];
    }

    // 0 weapon, 1 armour, 2 item, 3 skill, or -1.
    public int typeOf(String name) {
        int found = locate(name);
        return found == -1 ? -1 : found >> 8;
    }

    // Category << 8 | row of the named entry, or -1.
    private int locate(String name) {
        // The name is first turned into its text id. An unknown name gives -1 and skips the
        // search.
        int id = GameCanvas.findTextId(name);
        for (int c = 0; id != -1 && c < NAMED.length; c++) {
            int[][] table = tables[NAMED[c]];
            // Row 0 is never matched. Column 1 holds the name's text id, and the first match wins
            // in weapon, armour, item, skill order.
            for (int r = 1; r < table.length; r++) {
                if (table[r][1] == id) {
                    return c << 8 | r;
                }
            }
        }
        return -1;
    }

    /* ------------ level script ------------ */
    public void loadLevel(String path) {
        blocks = new Hashtable();
        Vector block = top = new Vector();
        // Lines before any "event" line go to the top block, key 0.
        blocks.put(new Integer(0), top);
        Vector lines = readLines(path);
        for (int i = 0; i < lines.size(); i++) {
            String[] words = (String[]) lines.elementAt(i);
            if (words[0].equals("event")) {
                block = new Vector();
                blocks.put(Integer.valueOf(words[1]), block);
            } else if (words[0].equals("end")) {
                block = top;
            } else {
                block.addElement(words);
            }
        }
        // Starts at the top block with no wait and an empty queue. loaded stays false until the
        // top block runs out or reaches a "key" command.
        running = top;
        next = 0;
        waitTime = 0;
        waitKey = false;
        queue.removeAllElements();
        loaded = false;
    }

    public static void triggerEvent(int event) {
        // The block only runs once the block now running has finished and any earlier queued
        // blocks have run.
        instance.queue.addElement(new Integer(event));
    }

    // A waiting "key" command goes on, and the key is used up.
    public void onKey(char key) {
        if (waitKey) {
            waitKey = false;
            GameCanvas.pendingKey = -286331154;
        }
    }

    // Runs the script until it waits or has nothing left; then the triggered blocks in turn.
    public void update(long elapsed) {
        // If a command loads a new script, blocks changes and the loop stops instead of going on
        // with the old one.
        Hashtable script = blocks;
        if (waitTime > 0) {
            // The wait can go below zero; the loop only needs it at 0 or less.
            waitTime -= elapsed;
        }
        try {
            while (script == blocks && !waitKey && waitTime <= 0) {
                if (running == null || next >= running.size()) {
                    // loaded becomes true when the top block runs out, and stays true afterwards.
                    loaded |= running == top;
                    running = null;
                    if (queue.size() == 0) {
                        return;
                    }
                    // An event number with no block gives null, which the next pass treats as a
                    // finished block.
                    running = (Vector) blocks.get(queue.elementAt(0));
                    queue.removeElementAt(0);
                    next = 0;
                } else {
                    // next is advanced before the command runs, so a command that starts a wait is
                    // not run again when the wait ends.
                    run((String[]) running.elementAt(next++));
                }
            }
        } catch (Exception e) {
            // A failing command ends this frame's run. It has already been consumed, so the next
            // update goes on after it.
            e.printStackTrace();
        }
    }

    private static int world(String tile) {
        // A tile number is turned into the world position of that tile's centre: tile 3 gives 3 *
        // 128 + 64 = 448.
        return (Integer.parseInt(tile) << 7) + 64;
    }

    private static int[] numbers(String[] words, int from, int to) {
        // Parses words[from] up to, but not including, words[to].
        int[] values = new int[to - from];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(words[from + i]);
        }
        return values;
    }

    // One command: its name, then numbers (tiles as row and column) or a resource path.
    private void run(String[] c) throws Exception {
        String name = c[0];
        // For these commands the second word is a path, so n is empty. Every other command must
        // have only numbers after its name.
        int[] n = numbers(c, 1, name.equals("tiles") || name.equals("ui") || name.equals("map")
                || name.equals("level") ? 1 : c.length);
        if (name.equals("lang")) {
            GameCanvas.loadLanguage(n[0]);
        } else if (name.equals("tiles")) {
            canvas.loadTileSet(c[1]);
        } else if (name.equals("ui")) {
            canvas.loadUiTileSet(c[1]);
        } else if (name.equals("map")) {
            canvas.decodeLevel(c[1]);
        } else if (name.equals("dungeon")) {
            // dungeon startEvent exitEvent, 20 parameters, pickup ids ended by 0
            canvas.generateLevel(numbers(c, 3, 23), numbers(c, 23, c.length), n[0], n[1]);
        } else if (name.equals("clear")) {
            canvas.clearLayers();
        } else if (name.equals("actor")) {
            // actor slot row col actorRow [speakerText]
            canvas.placeActor(c.length > 5 ? nameOf(n[4]) : null, nameOf(actorTable[n[3]][1]), (byte) n[0],
                    world(c[2]), world(c[3]), actorTable[n[3]]);
        } else if (name.equals("spawn")) {
            canvas.spawnActor(nameOf(actorTable[n[2]][1]), world(c[1]), world(c[2]), actorTable[n[2]]);
        } else if (name.equals("remove")) {
            GameCanvas.removeActor(n[0]);
        } else if (name.equals("input")) {
            canvas.setInputEnabled(n[0] != 0);
        } else if (name.equals("info")) {
            canvas.showInfoScreen(n[0], n[1]);
        } else if (name.equals("block")) {
            GameCanvas.setBlocked(n[0], n[1], n[2] != 0);
        } else if (name.equals("tile")) {
            canvas.setLayerTile(n[0], n[1], n[2], n[3]);
        } else if (name.equals("center")) {
            canvas.centerOn(world(c[1]), world(c[2]));
        } else if (name.equals("follow")) {
            canvas.followActor(n[0]);
        } else if (name.equals("tiledata")) {
            canvas.setTileData(n[0], n[1], n[2], n[3], n[4]);
        } else if (name.equals("mainmenu")) {
            canvas.showMainMenu();
        } else if (name.equals("gamemenu")) {
            GameCanvas.showGameMenu();
        } else if (name.equals("msg")) {
            GameCanvas.showMessage(nameOf(n[0]), n[1], n[2], n[3]);
        } else if (name.equals("pickup")) {
            canvas.addPickup(n[0], n[1] != 0, n[2], n[3]);
        } else if (name.equals("music")) {
            GameCanvas.playMusic(n[0], n[1]);
        } else if (name.equals("story")) {
            GameCanvas.showStory(nameOf(n[0]));
        } else if (name.equals("setspawn")) {
            GameCanvas.setSpawn(world(c[1]), world(c[2]));
        } else if (name.equals("chat")) {
            GameCanvas.setChatSpeaker(nameOf(n[0]));
            canvas.setChatMessage(nameOf(n[1]));
            canvas.openChat();
        } else if (name.equals("screen")) {
            GameCanvas.setScreen((byte) n[0]);
        } else if (name.equals("level")) {
            canvas.loadLevel(c[1]);
        } else if (name.equals("wait")) {
            // Milliseconds; update stops running commands until they have been counted down.
            waitTime = n[0];
        } else if (name.equals("key")) {
            waitKey = true;
            // A key wait inside the top block already counts the level as loaded, before the rest
            // of the top block runs.
            loaded |= running == top;
        }
    }
}
