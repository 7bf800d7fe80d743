/*
 * Drives one booted game through a new career, then checks the round screen and its rules by
 * reading and writing GameFrame statics through GameRun. Setup presses keys until career creation
 * ends on the round screen (15). Because methods run in name order, the a-test leaves the practice
 * menu at phase 2 for the b-test, which plays a round and leaves the player through round one. The
 * rule tests then overwrite the shared standings, the player's roundReached entry and a
 * string-table entry on that same game. Through queue, the player's round entry decides how many
 * singers a rule treats: entry 5 is the final with two.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The round screen (15), its scenes (17 to 19), the standings and a secret key sequence, on one
 * boot with a new career. The methods run in name order: the sequence, the round, then the rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {
    private static GameRun game;

    /** New game from the main menu, fire through career creation with a one-letter name and three skill points. */
    @BeforeClass
    public static void newCareer() throws Exception {
        game = GameRun.toMainMenu();
        // Press -2 until the item under menuIndex has id 1; the doc comment above calls that the
        // new game.
        while (((int[]) game.get("GameFrame", "itemIds"))[i("menuIndex")] != 1) {
            game.press(-2);
        }
        // -5 fires the highlighted item; the same key steps through every creation step not
        // handled below.
        game.press(-5);
        // The loop gives up after 30 s, and the waitScreen after it then fails the setup if screen
        // 15 was never reached.
        long end = System.currentTimeMillis() + 30000;
        while (game.screen() != 15 && System.currentTimeMillis() < end) {
            // Screens other than creation (13), such as transitions, are waited out rather than
            // pressed through.
            if (game.screen() != 13) {
                Thread.sleep(100);
            } else if (i("creationStep") == 9 && "".equals(game.get("GameFrame", "playerName"))) {
                game.press('2');
                Thread.sleep(1100);
            } else if (i("creationStep") == 11 && i("pointsLeft") > 0) {
                game.press(-4);
                game.press(-2);
            } else {
                game.press(-5);
            }
        }
        game.waitScreen(15);
    }

    /**
     * Each helper reads a GameFrame static; standings returns the live table, so writes to its
     * rows change the game's own standings.
     */
    private static int i(String name) throws Exception {
        return ((Integer) game.get("GameFrame", name)).intValue();
    }

    private static boolean on(String name) throws Exception {
        return ((Boolean) game.get("GameFrame", name)).booleanValue();
    }

    private static int[][] standings() throws Exception {
        return (int[][]) game.get("GameFrame", "roundStandings");
    }

    @Test
    public void aSecretSequenceCountsBothPracticesDone() throws Exception {
        // The round's song is songMap[0], and its name must appear in the message shown on
        // entering the round screen.
        String song = ((String[]) game.get("SoundManager", "soundNames"))[game.at("GameFrame", "songMap", 0)];
        while (!on("messageVisible")) {
            Thread.sleep(50);
        }
        assertTrue(game.get("GameCanvasBase", "textLines").toString().contains(song));
        while (i("practicePhase") != 2) {
            game.press(-5);
        }
        // done is the game's own array, so the check after the keys sees the change without
        // reading it again.
        boolean[] done = (boolean[]) game.get("GameFrame", "practiceDone");
        assertFalse(done[0] || done[1]);
        // The eight digits are pressed as characters, '0' + k.
        int[] keys = {3, 4, 6, 4, 7, 4, 8, 7};
        for (int k = 0; k < keys.length; k++) {
            game.press('0' + keys[k]);
        }
        assertTrue(done[0] && done[1]);
    }

    @Test
    public void bPlaysARoundFromTheRoundScreenToTheStandings() throws Exception {
        int player = i("playerSlot");
        // careerData[13] is the cash; the end checks it rose by exactly the 5000 prize.
        int cash = game.at("GameFrame", "careerData", 13);
        // -4 steps through the practice menu until spot 3 at phase 2; the next -5 opens a choice
        // box of kind 1, and the one after confirms it into screen 14.
        while (i("practiceSpot") != 3 || i("practicePhase") != 2) {
            game.press(-4);
        }
        game.press(-5);
        assertEquals(1, i("choiceBoxKind"));
        game.press(-5);
        game.waitScreen(14);
        int verdict = -1;
        boolean standingsShown = false;
        Image backdrop = null;
        long end = System.currentTimeMillis() + 60000;
        // The loop ends when screen 19 shows a choice box, or after 60 s, which the verdict and
        // standings asserts then catch.
        while (!(game.screen() == 19 && i("choiceBoxKind") != 0) && System.currentTimeMillis() < end) {
            int screen = game.screen();
            // On screen 14 with treeCursorMode 0 a press moves on towards the performance.
            if (screen == 14 && i("treeCursorMode") == 0) {
                game.press(-5);
            } else if (screen == 20 && ((Boolean) game.get("SoundManager", "isPlaying")).booleanValue()) {
                // the song's end, without playing it through
                game.call(game.get("GameFrame", "soundManager"), "stopSound", new Object[] {Integer.valueOf(-1)});
            } else if (screen == 18 && scoreOf(player) != 5000) {
                // Rows are matched by singer id in column 0, so the player's score becomes 5000
                // wherever the player is placed; this gives the 2400-or-more verdict and the win.
                for (int r = 0; r < 4; r++) {
                    if (standings()[r][0] == player) {
                        standings()[r][1] = 5000;
                    }
                }
            } else if (screen >= 17 && screen <= 19 && (on("messageVisible") || on("summaryShown"))) {
                // The last messageId seen on screen 18 is kept as the verdict; the backdrop is
                // kept only while bgIndex is 22.
                if (screen == 18) {
                    verdict = i("messageId");
                    backdrop = i("bgIndex") == 22 ? (Image) game.get("GameFrame", "bgImage") : backdrop;
                }
                // When the summary shows, the player must be first and the scores must not rise
                // from row to row.
                if (on("summaryShown")) {
                    standingsShown = true;
                    assertEquals(0, i("playerPlace"));
                    assertEquals(player, standings()[0][0]);
                    for (int r = 1; r < 4; r++) {
                        assertTrue(standings()[r - 1][1] >= standings()[r][1]);
                    }
                }
                game.press(-5);
            } else {
                Thread.sleep(50);
            }
        }
        assertTrue("the judge's verdict for a score of 2400 or more", verdict >= 208 && verdict <= 222);
        assertTrue(standingsShown);
        assertTrue("the verdict scene's backdrop is not the font sheet", backdrop.getWidth() != ((Image) game.get("GameCanvasBase", "fontImage")).getWidth());
        assertEquals("through: go on or practise more", 1, i("choiceBoxKind"));
        game.press(-5);
        game.waitScreen(15);
        // Winning moves the player's roundReached entry from 0 to 1.
        assertEquals(1, game.at("GameFrame", "roundReached", player));
        assertEquals(cash + 5000, game.at("GameFrame", "careerData", 13));
    }

    /**
     * Returns -1 when the singer is in none of the four rows.
     */
    private static int scoreOf(int singer) throws Exception {
        for (int r = 0; r < 4; r++) {
            if (standings()[r][0] == singer) {
                return standings()[r][1];
            }
        }
        return -1;
    }

    /**
     * Only the rows given are written, so a three-row call leaves the fourth row as it was.
     */
    private static void setStandings(int[][] rows) throws Exception {
        for (int r = 0; r < rows.length; r++) {
            standings()[r][0] = rows[r][0];
            standings()[r][1] = rows[r][1];
        }
    }

    private static void queue(int value) throws Exception {
        ((int[]) game.get("GameFrame", "roundReached"))[i("playerSlot")] = value;
    }

    /** Singer and score of each row. */
    private static String ranked(int[][] rows) {
        StringBuffer s = new StringBuffer();
        for (int r = 0; r < rows.length; r++) {
            s.append(rows[r][0]).append(' ').append(rows[r][1]).append(", ");
        }
        return s.toString();
    }

    @Test
    public void ruleSortStandingsOrdersByScoreAndFindsThePlayer() throws Exception {
        int p = i("playerSlot");
        // Rival ids are the player's plus 1 to 3, wrapped at 64, so all four differ.
        int a = (p + 1) % 64, b = (p + 2) % 64, c = (p + 3) % 64;
        queue(0);
        setStandings(new int[][] {{a, 500}, {p, 900}, {b, 900}, {c, 100}});
        game.callStatic("GameFrame", "sortStandings", new Object[0]);
        // highest first; of two equal scores the earlier row stays ahead
        assertEquals(ranked(new int[][] {{p, 900}, {b, 900}, {a, 500}, {c, 100}}), ranked(standings()));
        assertEquals(0, i("playerPlace"));
        // the final has two singers: only the first two rows are ordered
        queue(5);
        setStandings(new int[][] {{p, 100}, {a, 200}, {b, 900}, {c, 50}});
        game.callStatic("GameFrame", "sortStandings", new Object[0]);
        assertEquals(ranked(new int[][] {{a, 200}, {p, 100}, {b, 900}, {c, 50}}), ranked(standings()));
        assertEquals(1, i("playerPlace"));
    }

    /** Where a one-step script that walks the actor (action 2 left, 3 right) from one x to another leaves it. */
    private static int walk(int action, int from, int to) throws Exception {
        // A one-step script {action, 0, target x, 0, 0} replaces the grid; the actor then starts
        // at from.
        game.call(game.frame, "loadGrid", new Object[] {new int[][][] {{{action, 0, to, 0, 0}}}});
        game.set("GameFrame", "actorX", Integer.valueOf(from));
        // busy stays set while the step runs; timeStep is set again before each runScript call.
        while (on("busy")) {
            // 50 ms steps of 3 px, which pass the target
            game.set("GameFrame", "timeStep", Long.valueOf(50));
            game.call(game.frame, "runScript", new Object[0]);
        }
        return i("actorX");
    }

    @Test
    public void ruleAWalkEndsOnItsTarget() throws Exception {
        // The last step is what is left of the way.
        assertEquals(30, walk(2, 40, 30));
        assertEquals(50, walk(3, 40, 50));
    }

    @Test
    public void ruleStatsOfACareerWithNoPlaceShowTheTableAsItIs() throws Exception {
        ((int[]) game.get("GameFrame", "careerData"))[13] = 0;
        game.call(game.frame, "changeState", new Object[] {Integer.valueOf(28)});
        assertEquals(-1, i("placement"));
        game.call(game.frame, "drawStats", new Object[] {Image.createImage(128, 160).getGraphics()});
    }

    private static int resultType(int bonus, int first, int second, int third) throws Exception {
        // bonus is stored as playerPlace; the result type comes back in rank.
        game.set("GameFrame", "playerPlace", Integer.valueOf(bonus));
        setStandings(new int[][] {{0, first}, {1, second}, {2, third}});
        game.callStatic("GameFrame", "decideResultType", new Object[0]);
        return i("rank");
    }

    @Test
    public void ruleDecideResultTypeByPlaceAndMargin() throws Exception {
        // winner: under 10% ahead 2, over 20% ahead 0, else 1
        assertEquals(2, resultType(0, 1000, 901, 0));
        assertEquals(1, resultType(0, 1000, 900, 0));
        assertEquals(1, resultType(0, 1000, 800, 0));
        assertEquals(0, resultType(0, 1000, 799, 0));
        // second: third under 10% behind 5, else leader under 10% ahead 3, else 4
        assertEquals(5, resultType(1, 1000, 900, 811));
        assertEquals(3, resultType(1, 1000, 901, 500));
        assertEquals(4, resultType(1, 1000, 900, 500));
        // third and below keep the last result type
        assertEquals(4, resultType(2, 1000, 100, 900));
    }

    private static int rating(int score) throws Exception {
        return ((Integer) game.callStatic("GameFrame", "scoreRating", new Object[] {Integer.valueOf(score)})).intValue();
    }

    @Test
    public void ruleScoreRatingAtItsBounds() throws Exception {
        // The bounds: 18000 and up rate 1, 16000 to 17999 rate 2, 12000 rates 4, below 12000 rates
        // 5, and a negative score rates -1.
        assertEquals(1, rating(18000));
        assertEquals(2, rating(17999));
        assertEquals(2, rating(16000));
        assertEquals(4, rating(12000));
        assertEquals(5, rating(11999));
        assertEquals(5, rating(0));
        assertEquals(-1, rating(-1));
    }

    @Test
    public void ruleBuildMessageFillsTheTokens() throws Exception {
        // Entry 8 is swapped for a token template and restored in finally, so later tests see the
        // table as it was.
        String[] strings = (String[]) game.get("GameCanvasBase", "stringTable");
        String unused = strings[8];
        int p = i("playerSlot");
        int a = (p + 1) % 64, b = (p + 2) % 64, c = (p + 3) % 64;
        String name = (String) game.get("GameFrame", "playerName");
        String[][] names = (String[][]) game.get("GameFrame", "firstNames");
        setStandings(new int[][] {{p, 1200}, {a, 900}, {b, 800}, {c, 700}});
        // With aimRow 1 the $skill$ token is expected as strings[21].
        game.set("GameFrame", "aimRow", Integer.valueOf(1));
        strings[8] = "$name$ $name$ $name$|$judge$|$contestant1$ $cscore1$ $contestant2$ $cscore2$"
                + " $contestant3$ $cscore3$ $contestant4$ $cscore4$|$skill$|$song$ $skill1$ $skill2$";
        try {
            queue(1);
            int song = game.at("GameFrame", "songMap", 1);
            // Only two $name$ tokens are filled and the third is expected to stay. The judge is
            // string 163 plus careerData[14], and rivals are firstNames[id % 2][id / 2]. Scores
            // get a k suffix. The song is songMap[1], and its first two segment skills are
            // strings[20 + segmentSkills].
            String expect = name + " " + name + " $name$|" + strings[163 + game.at("GameFrame", "careerData", 14)] + "|"
                    + name + " 1200k " + names[a % 2][a / 2] + " 900k " + names[b % 2][b / 2] + " 800k "
                    + names[c % 2][c / 2] + " 700k|" + strings[21] + "|"
                    + ((String[]) game.get("SoundManager", "soundNames"))[song] + " "
                    + strings[20 + game.at("GameFrame", "segmentSkills", song * 3)] + " "
                    + strings[20 + game.at("GameFrame", "segmentSkills", song * 3 + 1)];
            assertEquals(expect, game.call(game.frame, "buildMessage", new Object[] {Integer.valueOf(8)}));
            // the final has two singers: the third and fourth tokens stay
            queue(5);
            // With queue at 5, only the first two contestants' tokens are expected to be filled.
            String message = (String) game.call(game.frame, "buildMessage", new Object[] {Integer.valueOf(8)});
            assertTrue(message, message.contains("900k $contestant3$ $cscore3$ $contestant4$ $cscore4$|"));
        } finally {
            strings[8] = unused;
        }
    }
}
