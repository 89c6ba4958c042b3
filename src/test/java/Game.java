import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet once per JVM under MicroEmulator's Headless launcher and
 * reaches the game's classes through the emulator's MIDlet class loader.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static ClassLoader loader;

    /** Starts the MIDlet and waits for the "press any key" screen of the startup script. */
    public static void start() throws Exception {
        if (loader != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"Main"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null, 30);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("the info screen", () -> screen() == 8 && (Boolean) of(get("gameData"), "loaded"), 120);
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    /** A static field of GameCanvas, or an instance field of the running GameCanvas. */
    public static Object get(String field) throws Exception {
        return of(null, field);
    }

    public static Object of(Object object, String field) throws Exception {
        Class<?> c = object == null ? type("GameCanvas") : object.getClass();
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : object == null ? canvas() : object);
    }

    public static void set(Object object, String field, Object value) throws Exception {
        Class<?> c = object == null ? type("GameCanvas") : object.getClass();
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : object == null ? canvas() : object, value);
    }

    /** A static field of any of the game's classes. */
    public static Object stat(String type, String field) throws Exception {
        Field f = type(type).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public static Object canvas() throws Exception {
        Field f = type("GameCanvas").getDeclaredField("instance");
        return f.get(null);
    }

    /** Calls a method by name and argument count: static on a class name, or on an object. */
    public static Object call(Object target, String method, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    public static int number(Object object, String field) throws Exception {
        return ((Number) of(object, field)).intValue();
    }

    public static int screen() throws Exception {
        return number(null, "screenState");
    }

    public static String text(int id) throws Exception {
        return (String) call("GameCanvas", "getText", id);
    }

    /** Presses and releases a key the way the emulator hands them to the canvas. */
    public static void press(int key) throws Exception {
        Object canvas = canvas();
        call(canvas, "keyPressed", key);
        Thread.sleep(60);
        call(canvas, "keyReleased", key);
        Thread.sleep(250);
    }

    /** Holds a key down for ms milliseconds. */
    public static void hold(int key, int ms) throws Exception {
        Object canvas = canvas();
        call(canvas, "keyPressed", key);
        Thread.sleep(ms);
        call(canvas, "keyReleased", key);
        Thread.sleep(100);
    }

    public static Object player() throws Exception {
        return ((Object[]) get("actors"))[0];
    }

    /** Puts an actor on the centre of a tile. */
    public static void place(Object actor, int row, int col) throws Exception {
        call("ActorLogic", "setPosition", actor, (row << 7) + 64, (col << 7) + 64);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, Check check, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
