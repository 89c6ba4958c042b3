/*
 * Runs the game as a MIDlet by driving one shared GameCanvas through the app lifecycle. The first
 * start builds the canvas, shows it and starts its loop, and later starts unhide it. Pausing hides
 * it and stops the music, and destroying asks it to quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主类
 */

public class Main extends MIDlet {
    private static GameCanvas engine = null;  //游戏引擎
    public static boolean paused = false;  //是否暂停

    /**
     * 启动游戏app
     */
    public final void startApp() {
        // The engine is null only before the first start, so a resume reuses the existing canvas
        // instead of building a new one.
        if (engine == null) {
            //开启游戏引擎
            engine = new GameCanvas(this, "/startup.scr", "/oh_menu.cml", "1.0");
            //展示引擎画面
            Display.getDisplay(this).setCurrent(engine);

            //启动引擎循环
            engine.start();
            return;
        }

        if (!GameCanvas.isLoadingScreen()) {
            engine.hidden = false;
        }
    }

    public final void pauseApp() {
        if (engine == null) {
            return;
        }
        if (!GameCanvas.isLoadingScreen()) {
            engine.hidden = true;
            // The emulator pauses without hiding the canvas; the pause screen comes from there.
            engine.hideNotify();
        }
        MusicPlayer.stopTrack();
    }

    public final void destroyApp(boolean unconditional) {
        engine.quit();
    }


}
