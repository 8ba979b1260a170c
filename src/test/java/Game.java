import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, presses its keys and reads its state by
 * reflection: the game's classes load only through the emulator's own class loader.
 */
public class Game {

    /**
     * Device key codes for the arrows and soft keys; digits are passed as their characters, as in
     * press('7').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Set by launch; every helper reads through it.
     */
    static MIDlet midlet;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Launches the MIDlet with the given descriptor and waits until its canvas is shown. */
    static void launch(String jad) throws Exception {
        // the test data in target/test-classes joins the MIDlet's own resources
        Headless.main(new String[] {"--appclasspath", "target/test-classes", "--propertiesjad", jad,
            "lemonySnicket"});
        // Headless.main can return before the MIDlet exists, and onGameThread needs its display.
        await("the MIDlet starts", () -> {
            midlet = MIDletBridge.getCurrentMIDlet();
            return midlet != null && midlet.getClass().getName().equals("lemonySnicket")
                    && get("display") != null;
        });
    }

    /** Launches the shipped game and waits for the title to turn into the main menu. */
    static void launchToMenu(String jad) throws Exception {
        launch(jad);
        awaitState(3);
    }

    static void await(String what, Condition condition) throws Exception {
        // Polls every 10 ms for up to 40 seconds, then fails the test.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(10);
        }
    }

    static void awaitState(int state) throws Exception {
        await("screenState is " + state, () -> num("menuScreen.screenState") == state);
        // the frame that set the state may still be running
        onGameThread(() -> { });
    }

    static Object get(String path) throws Exception {
        return get(midlet, path);
    }

    static Object get(Object root, String path) throws Exception {
        Object value = root;
        // Numeric segments index arrays; all others are public fields.
        for (String name : path.split("\\.")) {
            if (value.getClass().isArray()) {
                value = java.lang.reflect.Array.get(value, Integer.parseInt(name));
            } else {
                // For a static field the Class passed to Field.get is ignored.
                value = field(value instanceof Class ? (Class<?>) value : value.getClass(), name).get(value);
            }
        }
        return value;
    }

    static int num(String path) throws Exception {
        Object value = get(path);
        // Booleans become 1 or 0 so flags compare as ints; a null value throws.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    /** A game class as the emulator loaded it, for its static fields. */
    static Class<?> type(String name) throws Exception {
        // The game's classes must come from the emulator's loader, or their statics would be a
        // second copy.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    static Object stat(String className, String path) throws Exception {
        return get(type(className), path);
    }

    /** Sets a field on the game's event thread, between two frames. */
    static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        // A path without a dot names a field of the MIDlet itself.
        Object owner = dot < 0 ? midlet : get(path.substring(0, dot));
        Field f = field(owner.getClass(), path.substring(dot + 1));
        // Set between frames so a frame never sees half a change.
        onGameThread(() -> f.set(owner, value));
    }

    /** Calls a method of the object at path on the game's event thread and returns its result. */
    static Object call(String path, String method, Object... args) throws Exception {
        return invoke(get(path), method, args);
    }

    /** Calls a method of the object, or a static one of the class, on the game's event thread. */
    static Object invoke(Object target, String method, Object... args) throws Exception {
        Class<?> owner = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : owner.getMethods()) {
            // Takes the first public method with that name and argument count; overloads of equal
            // count are not told apart.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                Object[] result = new Object[1];
                // Method.invoke unboxes primitive arguments; the array carries the result out of
                // the lambda.
                onGameThread(() -> result[0] = m.invoke(target, args));
                return result[0];
            }
        }
        throw new NoSuchMethodException(method);
    }

    interface Action {
        void run() throws Exception;
    }

    static void onGameThread(Action action) throws Exception {
        Exception[] failure = new Exception[1];
        CountDownLatch done = new CountDownLatch(1);
        ((Display) get("display")).callSerially(() -> {
            try {
                action.run();
            } catch (Exception e) {
                failure[0] = e;
            }
            done.countDown();
        });
        // Waits up to 20 seconds, then rethrows any failure on the test thread.
        if (!done.await(20, TimeUnit.SECONDS)) {
            fail("the game's event thread did not answer");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, and returns once the game has handled both. */
    static void press(int... keyCodes) throws Exception {
        for (int key : keyCodes) {
            keys().keyPressed(key);
            keys().keyReleased(key);
            // An empty action returns only once the press and release are handled.
            onGameThread(() -> { });
        }
    }

    /** Holds a key until the condition holds, then releases it. */
    static void hold(int key, String what, Condition until) throws Exception {
        keys().keyPressed(key);
        try {
            await(what, until);
        } finally {
            keys().keyReleased(key);
            onGameThread(() -> { });
        }
    }

    /** Starts a new game from the main menu and waits until the level has its player. */
    static void startNewGame() throws Exception {
        set("menuScreen.selectedIndex", (byte) 1);
        press(SOFT_LEFT);
        awaitState(5);
        press(SOFT_LEFT);
        awaitLevel();
    }

    static int x() throws Exception {
        return num("menuScreen.level.player.posX");
    }

    static int y() throws Exception {
        return num("menuScreen.level.player.posY");
    }

    static boolean notified() throws Exception {
        return num("menuScreen.level.showingNotification") == 1;
    }

    /** Record 1 of a record store, as the game saved it. */
    static byte[] record(String store) throws Exception {
        // false: opening a missing store throws instead of making it. Record ids start at 1.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** Closes chapter 1's two opening notifications. */
    static void dismissWelcome() throws Exception {
        press(SOFT_LEFT);
        await("the second welcome", () -> notified());
        press(SOFT_LEFT);
    }

    /** Waits until a level has started, its opening wipe is over and it shows its first notice. */
    static void awaitLevel() throws Exception {
        awaitState(1);
        // All four must hold at once: started, opened, no wipe and a notice shown.
        await("the level draws", () -> num("menuScreen.level.levelStarted") == 1
                && num("menuScreen.level.opened") == 1 && num("menuScreen.wiping") == 0
                && notified());
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        // getField finds public fields only, inherited ones included.
        Field f = owner.getField(name);
        f.setAccessible(true);
        return f;
    }
}
