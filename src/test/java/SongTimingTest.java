import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** A performed song through the media stand-in, timed by GameTimer (HostGame.songTimer). */
public class SongTimingTest {
    private static GameRun game;

    @BeforeClass
    public static void boot() throws Exception {
        game = GameRun.toMainMenu();
    }

    /** A field of GameTimer (HostGame.songTimer), a boolean as 0 or 1. */
    private static long timer(String name) throws Exception {
        Object value = game.fieldOf(game.get("HostGame", "songTimer"), name);
        // A boolean field reads as 1 or 0, so it can be stored with the counters as a Long.
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).longValue();
    }

    /**
     * GameTimer's time of its last pass, the beat count, the beat window, the screen and the hint,
     * or null unless its thread waits (in a repaint, between the steps of a pass).
     */
    private static Object[] pass() throws Exception {
        Thread timer = (Thread) game.get("HostGame", "songTimerThread");
        // The fields are read only while the timer thread waits, and the state is checked again
        // after reading, so all the values come from one pass.
        if (timer.getState() != Thread.State.WAITING) {
            return null;
        }
        Object[] seen = {Long.valueOf(timer("nowTime")), Long.valueOf(timer("count")), Long.valueOf(timer("phaseDone")),
            Integer.valueOf(game.screen()), game.get("GameFrame", "dialogText")};
        return timer.getState() == Thread.State.WAITING ? seen : null;
    }

    @Test
    public void aPerformedSongStartsItsBoardOnTimeCountsItsBeatsAndStopsWithoutAnEarlyEnd() throws Exception {
        // Contest songs are 0-2; song 2's first segment starts soonest (segmentTimes[0] = 8420 ms).
        int song = 2;
        // timing[0] * 1000 / timing[1] is the beat length in ms, timing[2] is how early the start
        // may be recorded, and timing[3] is when the first segment begins.
        long[] timing = SoundManager.soundTimings[song];
        // A segment's board is screen 21 plus its skill, and the hint that comes before it is the
        // string one index lower.
        int board = 21 + game.at("GameFrame", "segmentSkills", 3 * song);
        String[] strings = (String[]) game.get("GameCanvasBase", "stringTable");
        // The performance plays songMap[roundReached[playerSlot]]; both indices are 0 here.
        Array.setInt(game.get("GameFrame", "songMap"), 0, song);
        long before = System.currentTimeMillis();
        synchronized (game.frame) {
            game.call(game.frame, "restartLevel", new Object[0]);
        }
        // STARTED came from the stand-in's start() and started the timing.
        assertEquals(Boolean.TRUE, game.get("SoundManager", "isPlaying"));
        assertEquals(1, ((Integer) game.get("SoundManager", "playState")).intValue());
        long start = timer("startTime");
        // The recorded start may lie up to timing[2] ms before the call and never after it
        // returns.
        assertTrue(start >= before - timing[2] && start <= System.currentTimeMillis());
        assertEquals(1, timer("count"));

        // Each pass of GameTimer is checked on its own clock (nowTime), seen while it waits for a
        // repaint: the host's serviceRepaints, which paces the passes, sometimes holds one a while.
        long ms = timing[0] * 1000 / timing[1];
        // Holds the time of the last pass seen, measured from the start; until one is seen it is
        // the start itself.
        long lastPass = start;
        int checked = 0;
        int opened = 0;
        long lastCount = 1;
        // Runs 3 s past the first segment's start, so the switch to the board is also checked.
        while (System.currentTimeMillis() - start < timing[3] + 3000) {
            Object[] seen = pass();
            Thread.sleep(1);
            // Reads the pass twice, 1 ms apart, and uses it only if both reads match, so a pass
            // caught while changing is dropped.
            if (seen == null || !Arrays.equals(seen, pass())) {
                continue;
            }
            long t = ((Long) seen[0]).longValue() - start;
            // Before the first pass, or inside changeState (screen 0 until the switch is done).
            if (t < 0 || ((Integer) seen[3]).intValue() == 0) {
                // A negative time means the timer has not passed since the start; screen 0 means a
                // screen change is still under way.
                continue;
            }
            // The countdown hints, in the same windows as before the later segments, then the
            // first segment's board at segmentTimes[0].
            Object hint = t >= timing[3] ? null : strings[t < timing[3] - 2000 ? board - 1 : t < timing[3] - 1000 ? 49 : 50];
            assertEquals("hint at " + t + " ms", hint, seen[4]);
            assertEquals("screen at " + t + " ms", t < timing[3] ? 20 : board, ((Integer) seen[3]).intValue());
            // The n-th beat boundary falls at ms * (2n - 1), reached 100 ms early; the window opens
            // a quarter of ms before that and closes half of ms after the boundary.
            long count = 1;
            boolean open = false;
            // Example with a 500 ms beat: boundary c = 1 is at 500, so from t = 275 the window is
            // open with count 1, from t = 400 the count is 3, and from t = 750 the window is
            // closed.
            for (long c = 1; t + 100 >= c * timing[0] * 1000 / timing[1] - ms / 4; c += 2) {
                long boundary = c * timing[0] * 1000 / timing[1];
                count += t + 100 >= boundary ? 2 : 0;
                open = t < boundary + ms / 2;
            }
            // A pass is checked only if it comes within 150 ms of the previous pass seen, so a
            // pass held by serviceRepaints is never judged on a stale count.
            if (t - (lastPass - start) < 150) {
                assertEquals("beat count at " + t + " ms", count, seen[1]);
                assertEquals("beat window at " + t + " ms", open ? 1L : 0L, seen[2]);
                checked++;
                opened += open ? 1 : 0;
            }
            lastPass = start + t;
            lastCount = count;
        }
        // At least six passes must have been checked, at least one of them with the window open,
        // and the count must have gone past 15.
        assertTrue(checked + " passes checked, " + opened + " in the window", checked > 5 && opened > 0 && lastCount > 15);

        // Stopping mid-way: STOPPED ends the timing (playState 0) and is no early end (no pause).
        game.call(game.get("GameFrame", "soundOutput"), "stopSound", new Object[] {Integer.valueOf(-1)});
        assertEquals(Boolean.FALSE, game.get("SoundManager", "isPlaying"));
        assertEquals(0, ((Integer) game.get("SoundManager", "playState")).intValue());
        // Waits so that an early-end pause would have had time to show up.
        Thread.sleep(500);
        assertEquals(Boolean.FALSE, game.get("GameFrame", "paused"));
        assertEquals(-1, timer("startTime"));
    }

    @Test
    public void toTicksMapsASegmentOnto30000TicksAndAZeroLengthSegmentThrows() {
        // Song 0, segment 0 spans 9600 to 40800 ms, segment 1 50400 to 81600.
        assertEquals(15000, SoundManager.toTicks(15600, 0, 0));
        // The time is taken from the segment start: 15600 of 31200 ms is 15000 ticks, and the full
        // 31200 ms is 30000.
        assertEquals(30000, SoundManager.toTicks(31200, 0, 0));
        assertEquals(3000, SoundManager.toTicks(3120, 0, 1));
        // Song 3 has one segment, 0 to 48000 ms; its segments 1 and 2 have no length.
        assertEquals(30000, SoundManager.toTicks(48000, 3, 0));
        // A segment with no length divides by zero, and the integer division throws
        // ArithmeticException instead of returning ticks.
        try {
            SoundManager.toTicks(1000, 3, 1);
            fail("a zero-length segment gave ticks");
        } catch (ArithmeticException expected) {
        }
    }
}
