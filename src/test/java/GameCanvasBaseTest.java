import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of GameCanvasBase that every job rests on, run in the booted game's classes. */
public class GameCanvasBaseTest {
    private static GameRun game;

    @BeforeClass
    public static void boot() throws Exception {
        game = GameRun.toMainMenu();
    }

    /** keyTriggered for each of the given ticks of a key held from the first one. */
    private static boolean[] holdFire(int ticks) throws Exception {
        boolean[] triggered = new boolean[ticks];
        boolean[] fire = (boolean[]) game.get("GameCanvasBase", "keyTriggered");
        game.call(game.frame, "keyPressed", new Object[] {Integer.valueOf(-5)});
        for (int t = 0; t < ticks; t++) {
            game.call(game.frame, "updateAllKeys", new Object[0]);
            triggered[t] = fire[4];
            if (t == 0) {
                assertTrue(((boolean[]) game.get("GameCanvasBase", "keyDownLatched"))[4]);
            }
        }
        return triggered;
    }

    @Test
    public void keysTriggerOnThePressTickThenAfterSixTicksAndEveryThree() throws Exception {
        // The game's loop updates the keys under the frame's monitor; holding it keeps the loop out.
        synchronized (game.frame) {
            boolean[] fire = (boolean[]) game.get("GameCanvasBase", "keyTriggered");
            boolean[] latched = (boolean[]) game.get("GameCanvasBase", "keyDownLatched");
            boolean[] held = (boolean[]) game.get("GameCanvasBase", "keyHeld");
            assertArrayEquals(new boolean[] {true, false, false, false, false, false, true, false, false, true,
                false, false, true}, holdFire(13));
            assertTrue(!latched[4] && held[4]);
            // A release ends the hold: no trigger, and the next press starts the delay afresh.
            game.call(game.frame, "keyReleased", new Object[] {Integer.valueOf(-5)});
            game.call(game.frame, "updateAllKeys", new Object[0]);
            assertTrue(!fire[4] && !held[4]);
            assertArrayEquals(new boolean[] {true, false, false, false, false, false, true}, holdFire(7));
            // A press of another key ends the hold of the first; '2' is also up outside digitKeysOnly.
            game.call(game.frame, "keyPressed", new Object[] {Integer.valueOf('2')});
            game.call(game.frame, "updateAllKeys", new Object[0]);
            assertTrue(!held[4] && !fire[4] && fire[8] && fire[0] && latched[0]);
            assertEquals(2, ((Integer) game.get("GameCanvasBase", "lastDigitKey")).intValue());
            game.call(game.frame, "resetAllKeys", new Object[0]);
            // A tap released before an update has read it triggers once on the next update, keeps
            // its digit for that frame, and is not held on the one after.
            game.call(game.frame, "keyPressed", new Object[] {Integer.valueOf('5')});
            game.call(game.frame, "keyReleased", new Object[] {Integer.valueOf('5')});
            game.call(game.frame, "updateAllKeys", new Object[0]);
            assertTrue(fire[4] && latched[4] && fire[11]);
            assertEquals(5, ((Integer) game.get("GameCanvasBase", "lastDigitKey")).intValue());
            game.call(game.frame, "updateAllKeys", new Object[0]);
            assertTrue(!fire[4] && !held[4] && !held[11]);
            assertEquals(-1, ((Integer) game.get("GameCanvasBase", "lastDigitKey")).intValue());
        }
    }

    private static Vector wrap(String text, int maxWidth) throws Exception {
        Vector out = new Vector();
        game.callStatic("GameCanvasBase", "wrapTextInto", new Object[] {text, Integer.valueOf(maxWidth), out, null});
        return out;
    }

    private static int width(String text) throws Exception {
        return ((Integer) game.callStatic("GameCanvasBase", "measureText", new Object[] {text})).intValue();
    }

    @Test
    public void wrapTextBreaksAtNewlinesAtTheLastSpaceAndInsideALongWord() throws Exception {
        // Each glyph is its width plus letterSpacing; 'a' is 6 + 1.
        assertEquals(21, width("aaa"));
        // A newline ends a line, an empty line is kept as " ", "\r" is dropped.
        assertEquals(Arrays.asList("ab", " ", "cd"), wrap("ab\r\n\ncd", 100));
        // A line that reaches the width breaks at its last space, and the break space is dropped.
        assertEquals(Arrays.asList("aaaa bbbb", "cccc"), wrap("aaaa bbbb cccc", width("aaaa bbbb c")));
        // A word with no space is cut where it reaches the width, the overflowing letter included.
        assertEquals(Arrays.asList("abcdefgh", "ij"), wrap("abcdefghij", width("abcdefgh")));
    }

    @Test
    public void randomIntStaysInItsRange() throws Exception {
        boolean[] seen = new boolean[5];
        for (int i = 0; i < 2000; i++) {
            int value = ((Integer) game.callStatic("GameCanvasBase", "randomInt", new Object[] {Integer.valueOf(5)})).intValue();
            assertTrue("randomInt(5) gave " + value, value >= 0 && value < 5);
            seen[value] = true;
        }
        assertArrayEquals(new boolean[] {true, true, true, true, true}, seen);
        assertEquals(0, ((Integer) game.callStatic("GameCanvasBase", "randomInt", new Object[] {Integer.valueOf(1)})).intValue());
        assertEquals(0, ((Integer) game.callStatic("GameCanvasBase", "randomInt", new Object[] {Integer.valueOf(0)})).intValue());
    }

    @Test
    public void crc32IsTheStandardCrcAndContinuesFromAPreviousResult() throws Exception {
        byte[] data = "IHDR\u0000\u0000\u0000\u0080PLTE\u00ff\u0042".getBytes("ISO-8859-1");
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        assertEquals((int) crc.getValue(), crc32(data, 0, data.length, -1));
        int first = crc32(data, 0, 5, -1);
        assertEquals((int) crc.getValue(), crc32(data, 5, data.length - 5, first));
        crc.reset();
        assertEquals((int) crc.getValue(), crc32(data, 0, 0, -1));
    }

    private static int crc32(byte[] data, int start, int length, int seed) throws Exception {
        return ((Integer) game.call(game.frame, "crc32",
            new Object[] {data, Integer.valueOf(start), Integer.valueOf(length), Integer.valueOf(seed)})).intValue();
    }
}
