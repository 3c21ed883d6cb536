import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the suite in MicroEmulator's headless mode and reaches the game's classes through the
 * MIDlet class loader that serves its resources; keys go in the way the phone sends them.
 */
final class Phone {
    /**
     * Negative key codes, as the emulated phone sends them for its arrows, fire and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static ClassLoader loader;

    static void start() throws Exception {
        Headless.main(new String[]{"--appclasspath", "target/classes", "cMIDlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Game classes must be looked up through this loader. The test loader's copies would be
        // other classes with their own statics.
        loader = midlet.getClass().getClassLoader();
    }

    static Class<?> type(String name) throws ClassNotFoundException {
        // The class is initialised, so its static state is set up before any of its fields are
        // read.
        return Class.forName(name, true, loader);
    }

    private static Object field(Class<?> c, Object obj, String name) {
        try {
            Field f = c.getDeclaredField(name);
            // Access checks are turned off so that non-public fields can be read.
            f.setAccessible(true);
            return f.get(obj);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of yielding null.
            throw new AssertionError(e);
        }
    }

    /** A static field of one of the game's classes. */
    static Object get(String cls, String name) {
        try {
            return field(type(cls), null, name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An instance field. getDeclaredField only looks in the object's own class, not in its
     * superclasses.
     */
    static Object get(Object obj, String name) {
        return field(obj.getClass(), obj, name);
    }

    static int i(String cls, String name) {
        // Throws if the field is null or does not hold an Integer.
        return (Integer) get(cls, name);
    }

    static int i(Object obj, String name) {
        return (Integer) get(obj, name);
    }

    static Object call(String cls, String name, Object... args) throws Exception {
        return invoke(type(cls), name, args);
    }

    /** A static method, private ones too, of the given class. */
    static Object invoke(Class<?> cls, String name, Object... args) throws Exception {
        for (Method m : cls.getDeclaredMethods()) {
            // The first method matching by name and argument count is called; overloads that
            // differ only in parameter types are not told apart.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // The receiver is null, so only static methods can be called this way.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int screen() {
        return i("MainCanvas", "escenario");
    }

    static void waitFor(String what, BooleanSupplier done, long millis) throws InterruptedException {
        // The condition is checked before the deadline, so a condition that is met is never
        // failed. The loop polls every 5 ms.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Waits for the game loop to run n more frames. */
    static void frames(int n) throws InterruptedException {
        // Counts from the frame seen now, so n means n more frames.
        long frame = (Long) get("MainCanvas", "nframes_");
        waitFor(n + " frames", () -> (Long) get("MainCanvas", "nframes_") >= frame + n, 5000);
    }

    /** Holds the key down until the game has done what it should with it. */
    static void press(int key, String what, BooleanSupplier done) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Released in finally so that a failed wait does not leave the key held for the next step.
        display.keyPressed(key);
        try {
            waitFor(what, done, 5000);
        } finally {
            display.keyReleased(key);
        }
    }

    /** Waits for a menu on screen whose first line is the given text id, once its opening animation is over. */
    static void menu(int titleId) throws Exception {
        String title = (String) call("TextRenderer", "getText", titleId);
        waitFor("menu " + title, () -> {
            String[] mtx = (String[]) get("MainCanvas", "mtx");
            // mtx is null before any menu exists. menu_state 3 means the opening animation is
            // over, so a menu that is still opening does not match.
            return mtx != null && title.equals(mtx[0]) && i("MainCanvas", "menu_state") == 3;
        }, 10000);
    }

    /** Starts the game, answers the sound question with DISABLE and leaves the title screen. */
    static void toMainMenu() throws Exception {
        start();
        menu(44);
        choose(2);
        waitFor("title screen", () -> screen() == 0, 5000);
        // FIRE on the title screen opens the main menu, screen 4, whose title is text 2.
        press(FIRE, "main menu", () -> screen() == 4);
        menu(2);
    }

    /** From the main menu: PLAY, a driver and a circuit (lines from 1), until the race runs. */
    static void toRace(int driver, int circuit) throws Exception {
        choose(1);
        menu(8);
        choose(driver);
        menu(15);
        choose(circuit);
        waitFor("race", () -> screen() == 5, 10000);
    }

    /** Drives the player's car as a player would: steers for its next waypoint and brakes for sharp turns. */
    static void drive(String what, BooleanSupplier done, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        int steer = 0;
        boolean brake = false;
        long end = System.currentTimeMillis() + millis;
        try {
            while (!done.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out driving until " + what);
                }
                Object car = get("MainCanvas", "player");
                boolean second = i(car, "line") == 1;
                int[] xs = (int[]) get("MainCanvas", second ? "posicionesX2" : "posicionesX");
                int[] ys = (int[]) get("MainCanvas", second ? "posicionesY2" : "posicionesY");
                int n = i(car, "pathIndex");
                // Bearing to the next waypoint. The y difference is flipped because screen y grows
                // downward.
                int angle = (Integer) call("RaceCar", "atan2Degrees", xs[n] - i(car, "hitX"), i(car, "hitY") - ys[n]);
                // Clockwise difference from the heading, from 0 to 359; adding 360 keeps % from
                // going negative. For example, bearing 10 with heading 350 gives 20, so the car
                // steers right.
                int diff = (angle - i(car, "heading") + 360) % 360;
                // The shorter way round, from 0 to 180.
                int turn = Math.min(diff, 360 - diff);
                // Turns of 5 degrees or less need no steering.
                int key = turn <= 5 ? 0 : diff < 180 ? RIGHT : LEFT;
                // Brakes when the turn is over 15 degrees and the speed is above 10*(240/turn)+90.
                // The division is integer: 30 degrees gives 170 and 90 degrees gives 110.
                boolean slow = turn > 15 && i(car, "speed") > 10 * (240 / turn) + 90;
                // Only changes are sent, so a held key stays down between polls.
                if (key != steer) {
                    if (steer != 0) {
                        display.keyReleased(steer);
                    }
                    if (key != 0) {
                        display.keyPressed(key);
                    }
                    steer = key;
                }
                if (slow != brake) {
                    if (slow) {
                        display.keyPressed(FIRE);
                    } else {
                        display.keyReleased(FIRE);
                    }
                    brake = slow;
                }
                Thread.sleep(10);
            }
        } finally {
            // Released however the loop ends, so no key stays down for later steps.
            if (steer != 0) {
                display.keyReleased(steer);
            }
            if (brake) {
                display.keyReleased(FIRE);
            }
        }
    }

    /** Moves the menu arrow to the given line and chooses it. */
    static void choose(int line) throws Exception {
        // The arrow only moves down; lines above are reached by wrapping round.
        while (i("MainCanvas", "cur_choice") != line) {
            int from = i("MainCanvas", "cur_choice");
            press(DOWN, "arrow down", () -> i("MainCanvas", "cur_choice") != from);
        }
        Object before = get("MainCanvas", "mtx");
        int screen = screen();
        // The choice counts as taken once the menu text array is replaced by another object or the
        // screen changes.
        press(FIRE, "choice " + line, () -> get("MainCanvas", "mtx") != before || screen() != screen);
    }
}
