import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the built MIDlet jar in MicroEmulator's Headless mode and plays it through the host's own
 * key path. The game's classes live in the host's MIDlet class loader, so its state is read by
 * reflection.
 */
public final class Phone {
    /**
     * Soft key codes as the host sends them; other keys are passed as their character, so '5' is
     * code 53, the MIDP number key 5.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static final long TIMEOUT = 30000;

    public final Object canvas;
    private final MIDlet midlet;

    private Phone(Object canvas, MIDlet midlet) {
        this.canvas = canvas;
        this.midlet = midlet;
    }

    /** Starts the MIDlet with record stores in memory. */
    public static Phone start() throws Exception {
        // The midlet.jar system property must name the built jar.
        return launch(new String[] {System.getProperty("midlet.jar")});
    }

    /** Starts the MIDlet with record stores kept in files under home, which survive a restart. */
    public static Phone start(File home) throws Exception {
        // Set before launch, since the file record stores go under user.home; the property stays
        // set for the rest of the JVM.
        System.setProperty("user.home", home.getAbsolutePath());
        return launch(new String[] {"--rms", "file", System.getProperty("midlet.jar")});
    }

    private static Phone launch(String[] args) throws Exception {
        Headless.main(args);
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            // Right after Headless.main returns, the MIDlet access and its display may not exist
            // yet.
            Displayable current = MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
            // Matched by name, since the canvas class comes from the MIDlet's class loader and a
            // class literal here would not match it.
            if (current != null && current.getClass().getName().equals("GameCanvas2")) {
                Phone phone = new Phone(current, MIDletBridge.getMIDletAccess().midlet);
                // The canvas can be current before its titleScreen field is set, and toMainMenu
                // reads that field.
                if (phone.part("titleScreen") != null) {
                    return phone;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not show its canvas");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        // The condition is checked before the deadline, so one that already holds returns at once.
        // An exception or failed assertion inside it ends the wait with that failure.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key once the canvas takes input again, and waits until both are handled. */
    public void press(final int key) throws Exception {
        waitFor("the canvas to take key " + key, new Condition() {
            public boolean holds() throws Exception {
                // Every gate must be clear at once; keyHeld is among them, so a press never starts
                // while the last one is still down.
                return ((Number) get(canvas, "warmupCount")).intValue() >= 3 && idle()
                        && !flag("inputBlocked") && !flag("switching") && !flag("paused") && !flag("keyHeld");
            }
        });
        // The host hands keys to the canvas on its own event thread, so each step waits until the
        // canvas has taken it.
        display().keyPressed(key);
        waitFor("key " + key + " to be taken", new Condition() {
            public boolean holds() throws Exception {
                return flag("keyHeld");
            }
        });
        Thread.sleep(40);
        display().keyReleased(key);
        waitFor("key " + key + " to be handled", new Condition() {
            public boolean holds() throws Exception {
                return !flag("keyHeld") && idle();
            }
        });
        // The game loop clears a request just before it acts on it, so the frame that took it
        // has to end before the next look at the game.
        final long frame = ((long[]) get(canvas, "frameTimes"))[0];
        waitFor("the frame that took key " + key + " to end", new Condition() {
            public boolean holds() throws Exception {
                return ((long[]) get(canvas, "frameTimes"))[0] != frame || !flag("running") || flag("destroyed");
            }
        });
    }

    private boolean idle() throws Exception {
        return !flag("selectRequested") && !flag("backRequested");
    }

    private boolean flag(String name) throws Exception {
        return ((Boolean) get(canvas, name)).booleanValue();
    }

    /** On a first run: picks the highlighted language, passes the intro and waits for the main menu. */
    public Object toMainMenu() throws Exception {
        // Only a first run reaches the language list (state 3); with a saved language this wait
        // times out. The first 5 picks the language, the second passes the intro.
        final Object title = part("titleScreen");
        waitFor("the language list", new Condition() {
            public boolean holds() throws Exception {
                return number(title, "state") == 3;
            }
        });
        press('5');
        press('5');
        return waitForMenu();
    }

    public Object waitForMenu() throws Exception {
        waitFor("the main menu", new Condition() {
            public boolean holds() throws Exception {
                Object menu = part("mainMenu");
                // Screen 2 is the main menu, and state 0 its list of entries.
                return screen() == 2 && menu != null && number(menu, "state") == 0;
            }
        });
        return part("mainMenu");
    }

    /** Waits until a screen's state field holds state and the screen takes input again. */
    public void waitForState(final Object screen, final String field, final int state) throws Exception {
        waitFor(field + " " + state, new Condition() {
            public boolean holds() throws Exception {
                return number(screen, field) == state && settled();
            }
        });
    }

    /** Waits for the title that follows a kick, once its soft-key texts are shown. */
    public void waitForTitle(final Object game) throws Exception {
        waitFor("the title after a kick", new Condition() {
            public boolean holds() throws Exception {
                return number(game, "screenState") == 3 && ((Boolean) get(game, "bannerShown")).booleanValue();
            }
        });
    }

    public void waitForEnd() throws Exception {
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() throws Exception {
                return destroyed();
            }
        });
    }

    /** Waits until the puzzle screen is in play (its state 1) with the player standing still. */
    public Object waitForPlay() throws Exception {
        waitFor("play", new Condition() {
            public boolean holds() throws Exception {
                Object game = part("puzzleScreen");
                // Screen 4 is the puzzle screen; cursor state 1 is the player standing still.
                return screen() == 4 && game != null && number(game, "screenState") == 1
                        && number(get(game, "cursor"), "state") == 1 && !flag("inputBlocked");
            }
        });
        return part("puzzleScreen");
    }

    public void pause() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    /** True once the game has ended and the host has dropped the MIDlet's context. */
    public boolean destroyed() throws Exception {
        return flag("destroyed") && MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** True once a screen has finished switching its own state and takes input again. */
    public boolean settled() throws Exception {
        return !flag("inputBlocked") && !flag("paused");
    }

    public int screen() throws Exception {
        return ((Number) get(canvas, "currentScreen")).intValue();
    }

    /** The object held by a field of the canvas, such as "mainMenu" or "puzzleScreen". */
    public Object part(String field) throws Exception {
        return get(canvas, field);
    }

    public int number(Object owner, String field) throws Exception {
        return ((Number) get(owner, field)).intValue();
    }

    public Object get(Object owner, String name) throws Exception {
        // A Class owner reads a static field. Superclasses are searched too, as getDeclaredField
        // sees only a class's own fields.
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public void set(Class owner, String name, byte value) throws Exception {
        // Unlike get, this finds only fields declared on owner itself, and only byte fields.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.setByte(null, value);
    }

    /** A class of the game, as the MIDlet's class loader holds it. */
    public Class game(String name) throws Exception {
        // Loaded through the canvas's loader, so the static fields read or set are the running
        // game's own and not those of a second copy.
        return canvas.getClass().getClassLoader().loadClass(name);
    }

    /** Text entry index of the game's string table in the current language. */
    public String text(int index) throws Exception {
        String[][] strings = (String[][]) get(game("Texts"), "strings");
        // Follows the language in use, so expected texts match whatever was chosen.
        return strings[number(canvas, "languageIndex")][index];
    }
}
