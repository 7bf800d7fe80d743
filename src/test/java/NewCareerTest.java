/*
 * Plays through creating a new career with key presses, then clears the in-memory career and
 * checks that loadRecords restores its name, slot, first career value and skill points from the
 * record store. A second test calls the multi-tap entry directly. It sets its last key, time and
 * cycle index by reflection to check cycling, the one-second timeout and the seven-letter limit,
 * and puts the player name back afterwards. Both tests share one booted game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class NewCareerTest {
    private static GameRun game;

    @BeforeClass
    public static void boot() throws Exception {
        game = GameRun.toMainMenu();
    }

    /**
     * creationStep is the part of the creation screen that has focus.
     */
    private int focus() throws Exception {
        return ((Integer) game.get("GameFrame", "creationStep")).intValue();
    }

    private Object name() throws Exception {
        return game.get("GameFrame", "playerName");
    }

    @Test
    public void aContestantMadeWithTheKeysIsSaved() throws Exception {
        // An empty name that is its own String, as read back on a phone, is no saved career.
        game.set("GameFrame", "playerName", new String());
        game.press(-5); // New game
        game.waitScreen(13);
        // Waits up to 2 s for the step to leave 0; step 2 shows that no overwrite question was
        // asked for the empty name.
        for (int i = 0; i < 40 && focus() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("no overwrite question", 2, focus());
        game.press(-4); // male
        assertEquals(1, game.at("GameFrame", "careerData", 0));
        game.press(-5);
        assertEquals(1, ((Integer) game.get("GameFrame", "playerSlot")).intValue() % 2);
        // Fire pages through the intro while the step stays 3, at most ten times.
        for (int i = 0; i < 10 && focus() == 3; i++) {
            game.press(-5); // the intro's pages
        }
        game.press(-5); // skin
        game.press(-5); // hair
        assertEquals(9, focus());
        // 7, 2 and 6 give P, A and M; '#' must remove the M, and 3 adds D, so the name ends as
        // PAD.
        game.press('7');
        game.press('2');
        game.press('6');
        game.press('#');
        game.press('3');
        assertEquals("PAD", name());
        game.press(-5);
        // Waits up to 5 s for step 11, the skill points.
        for (int i = 0; i < 100 && focus() != 11; i++) {
            Thread.sleep(50);
        }
        // Three points are spent: the second right on the first skill adds nothing, down moves to
        // the next skill, and the fourth skill gets none because none are left; so skills end as
        // 1, 1, 1, 0, 0.
        game.press(-4);
        game.press(-4); // one point a skill at most
        game.press(-2);
        game.press(-4);
        game.press(-2);
        game.press(-4);
        game.press(-2);
        game.press(-4); // no points left
        game.press(-3); // nothing to take back here
        assertEquals(0, ((Integer) game.get("GameFrame", "pointsLeft")).intValue());
        game.press(-5);
        game.press(-5);
        game.waitScreen(15);

        // Clears the name, slot and first skill in memory, so each assert below passes only if
        // loadRecords restores it from the store.
        int playerSlot = ((Integer) game.get("GameFrame", "playerSlot")).intValue();
        game.set("GameFrame", "playerName", "");
        game.set("GameFrame", "playerSlot", Integer.valueOf(0));
        ((int[]) game.get("GameFrame", "careerData"))[8] = 0;
        game.call(game.frame, "loadRecords", new Object[0]);
        assertEquals("PAD", name());
        assertEquals(playerSlot, ((Integer) game.get("GameFrame", "playerSlot")).intValue());
        int[] skills = {1, 1, 1, 0, 0};
        for (int i = 0; i < 5; i++) {
            assertEquals(skills[i], game.at("GameFrame", "careerData", 8 + i));
        }
        assertEquals(1, game.at("GameFrame", "careerData", 0));
    }

    private void tap(int key) throws Exception {
        game.callStatic("GameFrame", "cycleTapText", new Object[] {Integer.valueOf(key)});
    }

    @Test
    public void multiTapCyclesWithinASecondAndStopsAtSevenLetters() throws Exception {
        Object saved = name();
        try {
            game.set("GameFrame", "playerName", "");
            game.set("GameFrame", "lastTapKey", Integer.valueOf(-1));
            // Five quick taps of 2 cycle A, B, C, the digit 2 and back to A in the same place.
            String[] cycle = {"A", "B", "C", "2", "A"};
            for (int i = 0; i < cycle.length; i++) {
                tap(2);
                assertEquals(cycle[i], name());
            }
            // Backdating the last tap by 1001 ms ends the cycle, so the next 2 appends a new A; a
            // different key appends at once.
            game.set("GameFrame", "lastTapTime", Long.valueOf(System.currentTimeMillis() - 1001));
            tap(2);
            assertEquals("AA", name());
            tap(3);
            assertEquals("AAD", name());

            // At seven letters a new key appends nothing, but a repeat of key 7 within the second
            // still replaces the last letter, stepping from tapIndex 0 to Q.
            game.set("GameFrame", "playerName", "ABCDEFG");
            game.set("GameFrame", "lastTapKey", Integer.valueOf(-1));
            tap(4);
            assertEquals("ABCDEFG", name());
            game.set("GameFrame", "lastTapKey", Integer.valueOf(7));
            game.set("GameFrame", "lastTapTime", Long.valueOf(System.currentTimeMillis()));
            game.set("GameFrame", "tapIndex", Integer.valueOf(0));
            tap(7);
            assertEquals("ABCDEFQ", name());
        } finally {
            // Restores the name whatever happens, so the other test sees the value it started
            // with.
            game.set("GameFrame", "playerName", saved);
        }
    }
}
