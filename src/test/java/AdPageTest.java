/*
 * Drives the ad page of a booted game and reads its state by reflection. The first test steps the
 * main menu down to its sixth item and opens the page with fire. It then checks that left and
 * right cycle through three entries and wrap, that up and down scroll a long description, and that
 * select sets the page's finished flag and ends the MIDlet. The second test builds a page with no
 * entries and calls its wrapText directly. Name order runs it after the MIDlet has ended, so it
 * uses only the game's class loader and reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The "More games" page (issue 10): AdCanvas run by the MoreGamesLauncher stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdPageTest {
    /**
     * Booted once by boot before the first test and shared by both tests.
     */
    private static GameRun game;

    @BeforeClass
    public static void boot() throws Exception {
        game = GameRun.toMainMenu();
    }

    /**
     * Field.get boxes an int field to Integer, which is unboxed here, so use this only on int
     * fields.
     */
    private static int number(Object target, String name) throws Exception {
        return ((Integer) game.fieldOf(target, name)).intValue();
    }

    /**
     * Calls the page's keyPressed directly rather than through the display, so the effect can be
     * asserted as soon as the call returns.
     */
    private static void key(Object page, int keyCode) throws Exception {
        game.call(page, "keyPressed", new Object[] {Integer.valueOf(keyCode)});
    }

    /**
     * Rejoins the wrapped lines with single spaces so the result can be compared to the
     * descriptor's text; an empty lines array would throw at lines[0].
     */
    private static String joined(Object page) throws Exception {
        String[] lines = (String[]) game.fieldOf(page, "lines");
        StringBuffer text = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            text.append(' ').append(lines[i]);
        }
        return text.toString();
    }

    @Test
    public void opensFromTheMainMenuBrowsesScrollsAndSelectEndsTheMidlet() throws Exception {
        // Kept so the end of the test can tell that the emulator's current MIDlet has changed.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Index 5 exists only once lastItemIndex reaches 6, so this waits up to 5 s for it while
        // screen 5 is shown.
        for (long end = System.currentTimeMillis() + 5000; game.screen() == 5 && ((Integer) game.get("GameFrame", "lastItemIndex")).intValue() < 6 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50); // the menu's items are known once it is painted
        }
        // At most 20 steps down; the asserts below fail if the cursor never lands on item 5.
        for (int i = 0; i < 20 && ((Integer) game.get("GameFrame", "menuIndex")).intValue() != 5; i++) {
            game.press(-2);
        }
        assertEquals(5, ((Integer) game.get("GameFrame", "menuIndex")).intValue());
        assertEquals(6, game.at("GameFrame", "itemIds", 5));
        game.press(-5);
        Displayable page = null;
        // Polls for up to 20 s; any Displayable that is not an AdCanvas, or not yet flagged shown,
        // counts as not there.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (page == null || !Boolean.TRUE.equals(game.fieldOf(page, "shown")))) {
            Thread.sleep(100);
            page = Display.getDisplay(midlet).getCurrent();
            page = page != null && page.getClass().getName().equals("AdCanvas") ? page : null;
        }
        assertNotNull("the ad page is shown", page);

        assertEquals(0, number(page, "index"));
        assertNotNull("the image placeholder", game.fieldOf(page, "contentImage"));
        assertEquals(midlet.getAppProperty("NAMCO-AD-Desc0"), joined(page));
        // Right (-4) moves to entry 1, whose description is long enough to make maxScroll
        // positive.
        key(page, -4);
        assertEquals(1, number(page, "index"));
        assertEquals(midlet.getAppProperty("NAMCO-AD-Desc1"), joined(page));
        assertTrue("the long text scrolls", number(page, "maxScroll") > 0);
        // Down (-2) scrolls the text up into negative scrollY; up (-1) brings it back to 0.
        key(page, -2);
        assertTrue(number(page, "scrollY") < 0);
        key(page, -1);
        assertEquals(0, number(page, "scrollY"));
        // Two lefts from entry 1 go 1 to 0 to 2, so there are three entries and left wraps from 0
        // to the last.
        key(page, -3);
        key(page, -3);
        assertEquals("left wraps to the last entry", 2, number(page, "index"));
        key(page, -4);
        assertEquals("right wraps to the first entry", 0, number(page, "index"));

        // The next key acts as select only if it equals the launcher's keySelect.
        assertEquals(-5, ((Integer) game.get("MoreGamesLauncher", "keySelect")).intValue());
        key(page, -5);
        assertEquals(Boolean.TRUE, game.fieldOf(page, "finished"));
        // Waits up to 10 s for the emulator to report a different current MIDlet.
        end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue("select ends the MIDlet", MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void wrapsAtUnderscoresFirstAndGivesAWideWordItsOwnLine() throws Exception {
        // The first public constructor takes null and an empty AdEntry array, which is enough to
        // reach wrapText and the page's font.
        Object page = game.loader.loadClass("AdCanvas").getConstructors()[0]
                .newInstance(new Object[] {null, Array.newInstance(game.loader.loadClass("AdEntry"), 0)});
        Font font = (Font) game.fieldOf(page, "font");
        // At width 1000 the whole text fits on one line, and the underscore still comes out as a
        // space.
        Object[] wide = {"one_two", font, Integer.valueOf(1000)};
        assertArrayEquals(new String[] {"one two"}, (String[]) game.call(page, "wrapText", wide));
        // The width fits "one_two thr" but not "one_two three", so the first break goes at the
        // underscore rather than the space, giving "one", "two three", "four five".
        Object[] preferred = {"one_two three four_five", font, Integer.valueOf(font.stringWidth("one_two thr"))};
        assertArrayEquals(new String[] {"one", "two three", "four five"}, (String[]) game.call(page, "wrapText", preferred));
        // The width is that of "extraordin", narrower than the whole word, which is kept whole on
        // a line of its own instead of being cut.
        Object[] tooWide = {"a extraordinarily b", font, Integer.valueOf(font.stringWidth("extraordin"))};
        assertArrayEquals(new String[] {"a", "extraordinarily", "b"}, (String[]) game.call(page, "wrapText", tooWide));
    }
}
