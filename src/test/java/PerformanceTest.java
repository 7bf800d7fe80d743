import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Performing a song: a segment's board judged on the beat, and the rules the boards rest on. */
public class PerformanceTest {
    /**
     * One boot is shared by every test here, so a test that moves the game off its menu, starts a
     * song or sets a flag puts it back before it ends.
     */
    private static GameRun game;

    @BeforeClass
    public static void boot() throws Exception {
        game = GameRun.toMainMenu();
    }

    /**
     * The beat window is the timer's phaseDone flag, read from the timer object itself.
     */
    private static boolean onBeat() throws Exception {
        return ((Boolean) game.fieldOf(game.get("HostGame", "songTimer"), "phaseDone")).booleanValue();
    }

    /** Waits for the beat window to open (true) or close (false). */
    private static void waitBeat(boolean open) throws Exception {
        // One 5 s limit covers both loops, so a window that never changes fails the test instead
        // of hanging it.
        long end = System.currentTimeMillis() + 5000;
        // First let the current state run out, so the wait below ends on a fresh opening or
        // closing edge rather than partway through a window.
        while (onBeat() == open) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
        while (onBeat() != open) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    /** The unanswered falling bubble nearest the bottom (its key picks it), or -1 if none or it is about to land. */
    private static int lowestBubble() throws Exception {
        int[][][] grid = (int[][][]) game.get("GameFrame", "bubbleGrid");
        int found = -1;
        for (int i = 0; i < grid.length; i++) {
            // Element 0 is 1 for a falling bubble and element 1 is -1 while it is unanswered; a
            // larger element 3 is lower on the board.
            if (grid[i][0][0] == 1 && grid[i][0][1] == -1 && (found < 0 || grid[i][0][3] > grid[found][0][3])) {
                found = i;
            }
        }
        // A bubble at 100 or beyond is skipped as about to land, so a press is never sent to one
        // that may be gone before the key arrives.
        return found >= 0 && grid[found][0][3] < 100 ? found : -1;
    }

    /** At the next opening (true) or closing (false) of the beat window with a bubble falling, presses its key. */
    private static int pressOn(boolean beat) throws Exception {
        int column;
        do {
            waitBeat(beat);
        } while ((column = lowestBubble()) < 0);
        // 48 is '0', so element 4 of the bubble is the digit key that answers it.
        game.press(48 + ((int[][][]) game.get("GameFrame", "bubbleGrid"))[column][0][4]);
        return column;
    }

    @Test
    public void aSongSegmentCountsAKeyOnTheBeatAsAHitAndOneOffItAsAMiss() throws Exception {
        // The round's song is song 1, whose first segment is the falling board (mode 3, screen 24).
        ((int[]) game.get("GameFrame", "roundReached"))[0] = 0;
        ((int[]) game.get("GameFrame", "songMap"))[0] = 1;
        // restartLevel shows screen 20 first; the board (24) comes up only when the first segment
        // starts.
        game.call(game.frame, "restartLevel", new Object[0]);
        assertEquals(20, game.screen());
        game.waitScreen(24);
        int[][][] grid = (int[][][]) game.get("GameFrame", "bubbleGrid");

        // A press as the window opens gives an answer state of 0 to 3, which counts as a hit worth
        // 10.
        int hit = pressOn(true);
        assertTrue(grid[hit][0][1] >= 0 && grid[hit][0][1] < 4);
        assertEquals(10, game.at("GameFrame", "segmentScores", 0));

        // A press as the window closes gives a state of 4 or more: the score stays at 10 and the
        // combo bonus drops to 0.
        int miss = pressOn(false);
        assertTrue(grid[miss][0][1] >= 4);
        assertEquals(10, game.at("GameFrame", "segmentScores", 0));
        assertEquals(0, ((Integer) game.get("GameFrame", "comboBonus")).intValue());
        // Stops the song, so later tests on this boot, such as the pattern step test, find nothing
        // playing.
        game.call(game.get("GameFrame", "soundOutput"), "stopSound", new Object[] {Integer.valueOf(-1)});
    }

    @Test
    public void theBoardsReachEveryBubbleTheirKeysAnswer() throws Exception {
        // Sorting (mode 1): a lane has eight slots, and a key finds its kind in any of them.
        int[][][] lanes = new int[3][8][6];
        // Every slot starts unanswered (-1), so the bubble placed in slot 5 is the only one that
        // can match.
        for (int i = 0; i < 24; i++) {
            lanes[i / 8][i % 8][1] = -1;
        }
        lanes[0][5] = new int[] {1, -1, 0, 90, 1, 0};
        game.set("GameFrame", "bubbleGrid", lanes);
        // Key 1 finds the bubble in slot 5 of lane 0 instead of only looking at the front slot,
        // and marks it answered with state 4.
        game.call(game.frame, "fireAt", new Object[] {Integer.valueOf(1), Integer.valueOf(0)});
        assertEquals(4, lanes[0][5][1]);
        // Lineup (mode 4): after the last bubble is answered, a key waits for the next grid.
        game.set("GameFrame", "bubbleGrid", new int[8][1][6]);
        // An index of 8 on an eight-bubble grid means every bubble is answered; the key must wait
        // for the next grid without throwing.
        game.set("GameFrame", "nextBubbleIndex", Integer.valueOf(8));
        game.call(game.frame, "fireAtColor", new Object[] {Integer.valueOf(1)});
        // Clears the grid so that startLevel below builds its own.
        game.set("GameFrame", "bubbleGrid", null);
        // Aim (mode 2): the board starts with the spawn row of its difficulty in place.
        game.call(game.frame, "startLevel", new Object[] {Integer.valueOf(2)});
        int[][][] ring = (int[][][]) game.get("GameFrame", "bubbleGrid");
        // The difficulty picks the spawn row, and each column of the ring is filled exactly where
        // that row is true.
        boolean[] row = ((boolean[][]) game.get("GameFrame", "spawnPatterns"))[((Integer) game.get("GameFrame", "difficulty")).intValue()];
        for (int i = 0; i < ring.length; i++) {
            assertEquals("row " + i, row[i], ring[i][0][0] == 1);
        }
        // Returns to screen 5 and sets digitKeysOnly back to false, leaving the shared boot as the
        // other tests expect.
        game.call(game.frame, "changeState", new Object[] {Integer.valueOf(5)});
        game.set("GameCanvasBase", "digitKeysOnly", Boolean.FALSE);
    }

    private static int judgedRow() throws Exception {
        // updateDifficulty recomputes the row from the skill, round, practice and hint fields set
        // in the test.
        game.callStatic("GameFrame", "updateDifficulty", new Object[0]);
        return ((Integer) game.get("GameFrame", "difficulty")).intValue();
    }

    @Test
    public void theSpawnPatternRowFollowsTheSongSkillAgainstTheSegmentTarget() throws Exception {
        // Song 0's skill is skill 0 (careerData[8]); round entry 0's first segment wants 1.
        game.set("SoundManager", "currentSound", Integer.valueOf(0));
        game.set("GameFrame", "playerSlot", Integer.valueOf(0));
        ((int[]) game.get("GameFrame", "roundReached"))[0] = 0;
        game.set("GameFrame", "segmentsStarted", Integer.valueOf(0));
        game.set("GameFrame", "inPractice", Boolean.FALSE);
        game.set("GameFrame", "hintShown", Boolean.FALSE);
        int[] stats = (int[]) game.get("GameFrame", "careerData");
        // The target is 1, so skill 2 (above it) gives row 0, skill 1 (equal) gives row 1 and
        // skill 0 (below) gives row 2.
        stats[8] = 2;
        assertEquals(0, judgedRow());
        stats[8] = 1;
        assertEquals(1, judgedRow());
        stats[8] = 0;
        assertEquals(2, judgedRow());
        // In a practice the row is the round's tier: entry 3 is tier 1.
        ((int[]) game.get("GameFrame", "roundReached"))[0] = 3;
        game.set("GameFrame", "inPractice", Boolean.TRUE);
        assertEquals(1, judgedRow());
        game.set("GameFrame", "inPractice", Boolean.FALSE);
        ((int[]) game.get("GameFrame", "roundReached"))[0] = 0;
    }

    @Test
    public void thePatternStepWrapsAfterTheRowsSixteenSteps() throws Exception {
        assertFalse(((Boolean) game.callStatic("SoundManager", "isPlaying", new Object[0])).booleanValue());
        // Steps run from 0 to 15: 14 goes to 15, and 15 wraps to 0.
        game.set("GameFrame", "spawnStep", Integer.valueOf(14));
        game.call(game.frame, "advance", new Object[0]);
        assertEquals(15, ((Integer) game.get("GameFrame", "spawnStep")).intValue());
        game.call(game.frame, "advance", new Object[0]);
        assertEquals(0, ((Integer) game.get("GameFrame", "spawnStep")).intValue());
    }

    @Test
    public void magnitudeBucketStepsOneToEightKeepingTheSign() throws Exception {
        // Pairs of input and bucket: 0 to 3 give 1, 4 gives 2, 60 and above stay at 8, and a
        // negative input gives the negated bucket of its size.
        int[][] cases = {{0, 1}, {3, 1}, {4, 2}, {10, 3}, {25, 4}, {59, 7}, {60, 8}, {500, 8}, {-7, -2}, {-60, -8}};
        for (int i = 0; i < cases.length; i++) {
            assertEquals("bucket of " + cases[i][0], cases[i][1],
                ((Integer) game.callStatic("GameFrame", "magnitudeBucket", new Object[] {Integer.valueOf(cases[i][0])})).intValue());
        }
    }

    @Test
    public void theBeatPulseRisesToTwoFallsToZeroAndStops() throws Exception {
        game.set("GameFrame", "pulseActive", Boolean.TRUE);
        game.set("GameFrame", "pulseLevel", Integer.valueOf(0));
        game.set("GameFrame", "pulseFalling", Boolean.FALSE);
        // The level goes 1, 2, 2, 1, 0, 0; the pulse is active for the first four steps and off
        // from the fifth.
        int[] levels = {1, 2, 2, 1, 0, 0};
        for (int i = 0; i < levels.length; i++) {
            game.callStatic("GameFrame", "stepPulse", new Object[0]);
            assertEquals(levels[i], ((Integer) game.get("GameFrame", "pulseLevel")).intValue());
            assertEquals(i < 4, ((Boolean) game.get("GameFrame", "pulseActive")).booleanValue());
        }
    }
}
