/*
 * Drives the title, main menu and menu screens of a booted game with key presses and reads their
 * state by reflection. It checks high-score insertion and storage, the cursor's wrap-around, the
 * bounds of help-text scrolling, and a walk into each menu item and back. Helpers wait until a
 * menu is painted before relying on its item count, then step the cursor down to an item and
 * choose it. All tests share one game and start from the screen the previous one left. Name order
 * runs the score, wrap and scroll tests before the walk.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The title, the main menu and its screens (issue 6). The walk runs last: it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static GameRun game;

    @BeforeClass
    public static void boot() throws Exception {
        game = GameRun.toMainMenu();
    }

    /**
     * Reads an int static of the named game class.
     */
    private int value(String cls, String name) throws Exception {
        return ((Integer) game.get(cls, name)).intValue();
    }

    /** Holds a key for the given time, so that it repeats. */
    private void hold(int keyCode, int millis) throws Exception {
        // Unlike GameRun.press, the key stays down the whole time so it repeats; the 150 ms pause
        // after release matches GameRun.press.
        game.call(game.frame, "keyPressed", new Object[] {Integer.valueOf(keyCode)});
        Thread.sleep(millis);
        game.call(game.frame, "keyReleased", new Object[] {Integer.valueOf(keyCode)});
        Thread.sleep(150);
    }

    /** Moves the cursor down to the given item of the menu shown and chooses it with fire. */
    private void choose(int item, int screen) throws Exception {
        choose(item, -5, screen);
    }

    /** The same with the given key: fire (-5) or the left soft key (-6). */
    private void choose(int item, int key, int screen) throws Exception {
        // Waits up to 5 s for the target item to exist, since the cursor can only land on a
        // painted item.
        for (long end = System.currentTimeMillis() + 5000; value("GameFrame", "lastItemIndex") < item && System.currentTimeMillis() < end; ) {
            Thread.sleep(50); // the menu's items are known once it is painted
        }
        // Down steps round the menu; the steps themselves are menuWrapsAroundAtBothEnds' part.
        for (int i = 0; i < 20 && value("GameFrame", "menuIndex") != item; i++) {
            game.press(-2);
        }
        // Fails before the key is pressed if 20 steps did not reach the item, rather than choosing
        // the wrong one.
        assertEquals(item, value("GameFrame", "menuIndex"));
        game.press(key);
        // waitScreen fails after 20 s if the choice did not lead to the expected screen.
        game.waitScreen(screen);
    }

    /** Waits until the menu shown is painted with the given number of items; gives their ids. */
    private int[] painted(int items) throws Exception {
        // Waits for exactly items - 1, not at least, so a menu of another length fails the assert.
        for (long end = System.currentTimeMillis() + 5000; value("GameFrame", "lastItemIndex") != items - 1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(items - 1, value("GameFrame", "lastItemIndex"));
        return (int[]) game.get("GameFrame", "itemIds");
    }

    private void assertScore(int row, int score, String name) throws Exception {
        // A row's score is column 0 of its highScores row; the names live in the parallel
        // highScorePlayers array.
        assertEquals(score, ((int[][]) game.get("GameFrame", "highScores"))[row][0]);
        assertEquals(name, ((String[]) game.get("GameFrame", "highScorePlayers"))[row]);
    }

    private int insert(int score, String name) throws Exception {
        // insertHighScore returns the row the score took, or -1 when it did not get into the
        // table.
        return ((Integer) game.callStatic("GameFrame", "insertHighScore", new Object[] {Integer.valueOf(score), name})).intValue();
    }

    @Test
    public void highScoreTakesItsRankPushesTheRestDownAndIsStored() throws Exception {
        assertEquals(0, insert(20000, "Top"));
        assertScore(0, 20000, "Top");
        assertScore(1, 15000, "Alex");
        assertScore(6, 10000, "Taylor");
        // 12500 falls between 13000 at row 3 and 12000 at row 4, so it takes row 4; 12000 and
        // 11000 move to rows 5 and 6 and 10000 drops off the seven rows.
        assertEquals(4, insert(12500, "Mid"));
        assertScore(3, 13000, "Casey");
        assertScore(4, 12500, "Mid");
        assertScore(5, 12000, "Jordan");
        assertScore(6, 11000, "Morgan");
        // 11500 beats only row 6, so it replaces 11000 there.
        assertEquals(6, insert(11500, "Last"));
        assertScore(5, 12000, "Jordan");
        assertScore(6, 11500, "Last");
        // An equal score does not displace the one already at that rank; both these calls return
        // -1 and leave the table as it was.
        assertEquals(-1, insert(11500, "Tie"));
        assertEquals(-1, insert(100, "Low"));
        assertScore(6, 11500, "Last");

        // Saves the table, then spoils it in memory with a new top score; loadRecords must return
        // true and bring back the saved rows.
        game.call(game.frame, "saveRecords", new Object[0]);
        insert(99999, "Gone");
        assertEquals(Boolean.TRUE, game.call(game.frame, "loadRecords", new Object[0]));
        assertScore(0, 20000, "Top");
        assertScore(6, 11500, "Last");
    }

    @Test
    public void menuWrapsAroundAtBothEnds() throws Exception {
        // A fresh main menu has seven items with the cursor on the first.
        painted(7);
        assertEquals(0, value("GameFrame", "menuIndex"));
        // Up (-1) from item 0 goes to the last item, 6, and down (-2) from there returns to 0.
        game.press(-1);
        assertEquals(6, value("GameFrame", "menuIndex"));
        game.press(-2);
        assertEquals(0, value("GameFrame", "menuIndex"));
    }

    @Test
    public void textScrollsWithinItsBounds() throws Exception {
        // Item 3 opens screen 40, and its item 0 opens text screen 41, whose positive
        // maxLineOffset means the text can scroll.
        choose(3, 40);
        choose(0, 41);
        int maxLineOffset = value("GameCanvasBase", "maxLineOffset");
        assertTrue(maxLineOffset > 0);
        // Four seconds of repeat reach the end, and lineOffset stops at maxLineOffset instead of
        // passing it.
        hold(-2, 4000);
        assertEquals(maxLineOffset, value("GameCanvasBase", "lineOffset"));
        // Back at the top, lineOffset ends at 0 or above it by less than one line, which is
        // charHeight + lineSpacing.
        hold(-1, 4000);
        int offset = value("GameCanvasBase", "lineOffset");
        assertTrue("offset " + offset, offset <= 0 && offset > -(value("GameCanvasBase", "charHeight") + value("GameCanvasBase", "lineSpacing")));
        game.press(-7);
        game.waitScreen(40);

        // Item 1's text fits, so maxLineOffset is negative and holding down leaves lineOffset at
        // 0.
        choose(1, 42);
        assertTrue(value("GameCanvasBase", "maxLineOffset") < 0);
        hold(-2, 1000);
        assertEquals(0, value("GameCanvasBase", "lineOffset"));
        game.press(-7);
        game.waitScreen(40);
        game.press(-7);
        game.waitScreen(5);
    }

    @Test
    public void walksTheMainMenuIntoEachScreenAndBack() throws Exception {
        game.press(-7);
        game.waitScreen(4);
        game.press(-5);
        game.waitScreen(5);
        // With an empty playerName there are seven items; any non-empty name adds a Continue item
        // with id 0, making eight, and clearing the name brings back seven.
        int[] ids = painted(7);
        assertEquals("no Continue without a career", 1, ids[0]);
        assertEquals("More games from the descriptor", 6, ids[5]);
        game.set("GameFrame", "playerName", "A");
        assertEquals("Continue with a career", 0, painted(8)[0]);
        game.set("GameFrame", "playerName", "");
        painted(7);

        choose(1, 27);
        game.press(-7);
        game.waitScreen(5);

        // Item 2 opens screen 9, where each fire toggles sound. Off stops the menu music and
        // clears the player; on restarts sound 8, whose player state 400 is MMAPI's
        // Player.STARTED.
        choose(2, 9);
        game.press(-5);
        assertEquals(Boolean.FALSE, game.callStatic("SoundManager", "isEnabled", new Object[0]));
        assertNull("menu music stopped", game.get("SoundManager", "currentPlayer"));
        game.press(-5);
        assertEquals(Boolean.TRUE, game.callStatic("SoundManager", "isEnabled", new Object[0]));
        assertEquals(8, value("SoundManager", "currentSoundId"));
        assertEquals(400, ((Integer) game.call(game.get("SoundManager", "currentPlayer"), "getState", new Object[0])).intValue());
        // -3 turns sound off again; it is kept in the record store, so forcing it on and reloading
        // must bring back off.
        game.press(-3);
        assertEquals(Boolean.FALSE, game.callStatic("SoundManager", "isEnabled", new Object[0]));
        game.press(-7);
        game.waitScreen(5);
        game.callStatic("SoundManager", "setEnabled", new Object[] {Boolean.TRUE});
        game.call(game.frame, "loadRecords", new Object[0]);
        assertEquals("sound off kept in the store", Boolean.FALSE, game.callStatic("SoundManager", "isEnabled", new Object[0]));

        // The help list is chosen with the left soft key; its six topics open screens 41 to 46 in
        // order, each with more than two lines.
        choose(3, -6, 40);
        for (int topic = 0; topic < 6; topic++) {
            choose(topic, 41 + topic);
            assertTrue(((Vector) game.get("GameCanvasBase", "textLines")).size() > 2);
            game.press(-7);
            game.waitScreen(40);
        }
        game.press(-7);
        game.waitScreen(5);

        // Item 4 opens screen 11, whose text includes the version line; fire returns to the menu.
        choose(4, 11);
        Vector lines = (Vector) game.get("GameCanvasBase", "textLines");
        assertTrue(lines.contains("\nVersion 1.0.0"));
        game.press(-5);
        game.waitScreen(5);

        // The exit question on screen 12 opens on item 1, and fire there returns to the menu
        // without exiting.
        choose(6, 12);
        assertEquals("the exit question opens on no", 1, value("GameFrame", "menuIndex"));
        game.press(-5);
        game.waitScreen(5);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // On the second visit the cursor goes up to item 0, and fire there must end the MIDlet
        // within 10 s.
        choose(6, 12);
        while (value("GameFrame", "menuIndex") != 0) {
            game.press(-1);
        }
        game.press(-5);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue("yes ends the MIDlet", MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
