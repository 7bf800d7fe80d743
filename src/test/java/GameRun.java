import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots HostGame as MicroEmulator does (org.microemu.app.Headless, in-memory record store) and
 * reaches into the game's classes, which live in the emulator's MIDlet class loader.
 */
final class GameRun {
    /**
     * The game's classes are loaded through the MIDlet's own loader, not the test's.
     */
    final ClassLoader loader;
    final Canvas frame;

    private GameRun(MIDlet midlet) throws Exception {
        loader = midlet.getClass().getClassLoader();
        frame = (Canvas) get("HostGame", "mainFrame");
    }

    /** Starts the game and waits for the main menu (screen 5), skipping the opening scene (16). */
    static GameRun toMainMenu(String... args) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // Four fixed options, then the caller's, with the MIDlet class last: args + 5 entries.
        String[] all = new String[args.length + 5];
        System.arraycopy(new String[] {"--appclasspath", "target/classes", "--propertiesjad", "popstar.jad"}, 0, all, 0, 4);
        System.arraycopy(args, 0, all, 4, args.length);
        all[all.length - 1] = "HostGame";
        Headless.main(all);
        long end = System.currentTimeMillis() + 30000;
        // Waits for a MIDlet other than one a previous test left current; the 30 s deadline is
        // shared with the menu wait below.
        while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
            pause(end);
        }
        GameRun run = new GameRun(MIDletBridge.getCurrentMIDlet());
        while (run.screen() != 5) {
            // Screens 3 and 4 take fire; the opening scene 16 is skipped with -7.
            if (run.screen() == 3 || run.screen() == 4 || run.screen() == 16) {
                run.press(run.screen() == 16 ? -7 : -5);
            }
            pause(end);
        }
        return run;
    }

    private static void pause(long end) throws InterruptedException {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
        }
        Thread.sleep(50);
    }

    int screen() throws Exception {
        return ((Integer) get("GameFrame", "currentScreen")).intValue();
    }

    /** Waits until the screen number is the one given. */
    void waitScreen(int screen) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (screen() != screen) {
            pause(end);
        }
    }

    /** A key press and release as the phone sends them, held for three frames. */
    void press(int keyCode) throws Exception {
        call(frame, "keyPressed", new Object[] {Integer.valueOf(keyCode)});
        Thread.sleep(220);
        // On a busy machine a frame can outlast that: wait (up to 3 s) until no key is left unread,
        // so the release comes after the frame that reads the press.
        boolean[] unread = (boolean[]) get("GameCanvasBase", "keyStates");
        for (long end = System.currentTimeMillis() + 3000; Arrays.toString(unread).contains("true") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        call(frame, "keyReleased", new Object[] {Integer.valueOf(keyCode)});
        Thread.sleep(150);
    }

    Object get(String cls, String name) throws Exception {
        // A null target: static fields only.
        return field(loader.loadClass(cls), name).get(null);
    }

    /** A field of one of the game's objects, such as HostGame.songTimer or an AdCanvas. */
    Object fieldOf(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    void set(String cls, String name, Object value) throws Exception {
        field(loader.loadClass(cls), name).set(null, value);
    }

    /**
     * Element index of a static int array.
     */
    int at(String cls, String name, int index) throws Exception {
        return Array.getInt(get(cls, name), index);
    }

    Object call(Object target, String name, Object[] args) throws Exception {
        // A Class target means a static call. The first method with the name and argument count is
        // taken, searching up the superclasses, so overloads of equal arity are not told apart.
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object callStatic(String cls, String name, Object[] args) throws Exception {
        return call(loader.loadClass(cls), name, args);
    }

    /**
     * Searches the class and then its superclasses, so an inherited private field is found from a
     * subclass's object.
     */
    private static Field field(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
