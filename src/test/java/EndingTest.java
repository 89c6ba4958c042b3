/*
 * Drives one run of the game from New Game through level loading, a pause and resume, the descent
 * to level two, the ending story and the credits. Each step relies on the state the step before it
 * left, which the NAME_ASCENDING order keeps. A background thread polls the screen state and the
 * overlay tile set's current frame every 2 ms into two shared static vectors, so screens too brief
 * for one check are still recorded. Game.start returns at once when the MIDlet is already running,
 * so only its first call boots the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** In order: loading screens, pause and resume, the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {
    /**
     * Static so the watcher thread and the test methods share them; Vector's methods are
     * synchronized, and only the watcher adds.
     */
    private static final Vector seen = new Vector();
    /**
     * watch clears only seen, so frames keeps every frame logged on screen 15 by any watcher in
     * this class.
     */
    private static final Vector frames = new Vector();

    // Notes each screen shown, and the overlay animation's frames on screen 15.
    private static Thread watch() {
        seen.removeAllElements();
        // The loop has no exit condition: interrupt() makes Thread.sleep throw
        // InterruptedException, and the catch turns that into a return. A failing reflection read
        // ends the thread the same way.
        Thread watcher = new Thread(() -> {
            try {
                while (true) {
                    Object screen = Game.get("screenState");
                    if (!seen.contains(screen)) {
                        seen.addElement(screen);
                    }
                    Object frame = Game.of(Game.stat("GameCanvas", "overlayTileSet"), "currentFrame");
                    // The frame is read on every pass but stored only while screen 15 shows, and
                    // each value only once.
                    if (Game.screen() == 15 && !frames.contains(frame)) {
                        frames.addElement(frame);
                    }
                    Thread.sleep(2);
                }
            } catch (Exception e) {
                return;
            }
        });
        watcher.start();
        return watcher;
    }

    @Test
    public void step1LoadingALevelShowsProgress() throws Exception {
        Game.start();
        Game.press('1');
        Game.press(Game.FIRE);
        // Started between the two FIRE presses, so the loading screens the second press leads to
        // are caught.
        Thread watcher = watch();
        Game.press(Game.FIRE);
        Game.waitFor("level one", () -> Game.screen() == 0, 60);
        watcher.interrupt();
        // Loading passes through screens 6 and 7 before play resumes on screen 0.
        assertTrue(seen.contains((byte) 6));
        assertTrue(seen.contains((byte) 7));
        assertEquals("Loading", Game.text(39));
    }

    @Test
    public void step2PauseShowsResumeAndGoesBack() throws Exception {
        // Gives the level a moment to settle before the pause.
        Thread.sleep(500);
        // what the emulator does when its window is minimised and restored
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(22, Game.screen());
        // Null is the state MusicPlayer.stopTrack leaves in its static player field.
        assertNull("the music stops", Game.stat("MusicPlayer", "player"));
        assertTrue((Boolean) Game.get("hidden"));
        MIDletBridge.getMIDletAccess().startApp();
        Game.press(Game.SOFT_LEFT);
        assertEquals("back to play", 0, Game.screen());
    }

    @Test
    public void step3TheWayOnEndsTheGame() throws Exception {
        Thread watcher = watch();
        // Tile centres are tile × 128 + 64, so (13, 13) is world (1728, 1728).
        Game.place(Game.player(), 13, 13);
        // Level two is told apart by its 24 map rows; level one has 16.
        Game.waitFor("level two", () -> Game.screen() == 0 && Game.number(null, "mapRows") == 24, 60);
        watcher.interrupt();
        assertTrue("the please-wait screen", seen.contains((byte) 15));
        assertEquals("its animation runs through its four frames", 4, frames.size());

        // Clears slots 1 to 24 and leaves slot 0, the one Game.player reads.
        for (int i = 1; i < 25; i++) {
            Game.call("GameCanvas", "removeActor", i);
        }
        Game.place(Game.player(), 22, 22);
        Game.waitFor("the ending story", () -> Game.screen() == 9, 10);
        Thread.sleep(500);
        Vector[] lines = (Vector[]) Game.get("textLines");
        assertEquals("1~The End", lines[0].elementAt(0));
        // Holding DOWN for 1500 ms moves the story on until the credits appear.
        Game.hold(Game.DOWN, 1500);
        Game.waitFor("the credits", () -> Game.screen() == 21, 30);
        Thread.sleep(500);
        lines = (Vector[]) Game.get("textLines");
        assertEquals(11, lines.length);
        // The credits return to the main menu without a key press; menu level 0 is the list that
        // menuItems[0] holds.
        Game.waitFor("the main menu", () -> Game.screen() == 3, 40);
        assertEquals(0, Game.number(null, "menuLevel"));
    }
}
