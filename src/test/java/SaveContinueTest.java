/*
 * Points the emulator's home at a fresh temporary directory by reflection and boots with a file
 * record store, so a second GameRun started in the same test reads the record the first one wrote.
 * The home is put back after the class. One test pauses and resumes the game, builds a contestant
 * through round one, saves from the in-game menu, boots again and checks the career and tree. The
 * other round-trips saveState through loadState, including a rejected record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Config;

/** The game on a file record store in a temporary home, so that a second start reads what the first saved. */
public class SaveContinueTest {
    private static Field home;
    private static Object homeBefore;
    private static GameRun game;

    @BeforeClass
    public static void boot() throws Exception {
        // meHome is a static of Config; its old value is kept so the other test classes get their
        // home back.
        home = Config.class.getDeclaredField("meHome");
        home.setAccessible(true);
        homeBefore = home.get(null);
        // A new temporary directory each run, so no save from an earlier run is read.
        home.set(null, new File(Files.createTempDirectory("popstar").toFile(), ".microemulator"));
        game = GameRun.toMainMenu("--rms", "file");
    }

    @AfterClass
    public static void restoreHome() throws Exception {
        home.set(null, homeBefore);
    }

    private static boolean flag(GameRun run, String name) throws Exception {
        return ((Boolean) run.get("GameFrame", name)).booleanValue();
    }

    @Test
    public void aCareerSavedMidContestContinuesAfterARestart() throws Exception {
        // hInstance is the MIDlet; pausing must set paused and drop the current player, and
        // resuming must bring the player back.
        Object midlet = game.get("HostGame", "hInstance");
        game.call(midlet, "pauseApp", new Object[0]);
        assertTrue(flag(game, "paused"));
        assertNull(game.get("SoundManager", "currentPlayer"));
        game.call(midlet, "startApp", new Object[0]);
        // the pause menu's items are filled when it is painted
        for (long end = System.currentTimeMillis() + 5000; game.at("GameFrame", "itemIds", 0) != 999 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        game.press(-5); // resume (item 999)
        assertFalse(flag(game, "paused"));
        assertNotNull(game.get("SoundManager", "currentPlayer"));

        // a contestant through round one, as the round screen leaves the career before the tree
        game.set("GameFrame", "playerName", "ZOE");
        game.set("GameFrame", "playerSlot", Integer.valueOf(10));
        ((int[]) game.get("GameFrame", "roundReached"))[10] = 1;
        game.set("GameFrame", "hardMode", Boolean.TRUE);
        game.press(-5); // Continue
        game.waitScreen(14);
        game.press(-5);
        game.waitScreen(17);
        // -7 opens the dialog, and -5 on its first item saves and closes it.
        game.press(-7); // the in-game menu
        assertTrue(flag(game, "dialogOpen"));
        game.press(-5); // continue (item 50) saves
        assertFalse(flag(game, "dialogOpen"));

        // The second boot uses the same home, so it reads the record saved above.
        GameRun again = GameRun.toMainMenu("--rms", "file");
        assertEquals("ZOE", again.get("GameFrame", "playerName"));
        again.press(-5); // Continue
        again.waitScreen(14);
        assertEquals(1, again.at("GameFrame", "roundReached", 10));
        // the tree: round two holds the contestant alone, round one the rivals' names too
        assertEquals("ZOE", again.callStatic("GameFrame", "nodeTextAt", new Object[] {Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(0)}));
        assertEquals("Luke", again.callStatic("GameFrame", "nodeTextAt", new Object[] {Integer.valueOf(0), Integer.valueOf(2), Integer.valueOf(3)}));
        assertEquals(1, ((Integer) again.get("GameFrame", "currentCol")).intValue());
        // -4 is held for 700 ms, and the repeats must move currentCol past 1.
        again.press(-4); // towards the next round (frames run unpaced here, so a held key repeats)
        Thread.sleep(700);
        assertTrue(((Integer) again.get("GameFrame", "currentCol")).intValue() > 1);
    }

    @Test
    public void saveStateRoundTripsAndRefusesAnotherVersion() throws Exception {
        // The state before the test is restored in finally.
        byte[] before = (byte[]) game.callStatic("GameFrame", "saveState", new Object[0]);
        try {
            game.set("GameFrame", "playerName", "ABCDEFG");
            byte[] full = (byte[]) game.callStatic("GameFrame", "saveState", new Object[0]);
            game.set("GameFrame", "playerName", "AB");
            game.set("GameFrame", "playerSlot", Integer.valueOf(7));
            byte[] shortName = (byte[]) game.callStatic("GameFrame", "saveState", new Object[0]);
            // A seven-letter and a two-letter name give records of equal length, so the name takes
            // a fixed-size space.
            assertEquals(full.length, shortName.length);

            game.set("GameFrame", "playerSlot", Integer.valueOf(3));
            // playerSlot 3 differs from the 7 in shortName, so the check after loading it shows
            // the slot came from the record.
            assertEquals(Boolean.TRUE, game.callStatic("GameFrame", "loadState", new Object[] {full}));
            assertEquals("ABCDEFG", game.get("GameFrame", "playerName"));
            assertEquals(Boolean.TRUE, game.callStatic("GameFrame", "loadState", new Object[] {shortName}));
            assertEquals("AB", game.get("GameFrame", "playerName"));
            assertEquals(7, ((Integer) game.get("GameFrame", "playerSlot")).intValue());
            assertArrayEquals(shortName, (byte[]) game.callStatic("GameFrame", "saveState", new Object[0]));

            // Changing the first byte makes loadState return false and leaves the name unchanged.
            full[0] = 'X';
            assertEquals(Boolean.FALSE, game.callStatic("GameFrame", "loadState", new Object[] {full}));
            assertEquals("AB", game.get("GameFrame", "playerName"));
        } finally {
            game.callStatic("GameFrame", "loadState", new Object[] {before});
        }
    }
}
