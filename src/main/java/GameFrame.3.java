import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameFrame extends GameCanvasBase
{
    public static SoundManager options;
    public static boolean paused2 = false;
    public static int stateValue = 0;
    public static long timeStep;
    public static Display display = null;
    public static int currentScreen = -1;
    public static int previousScreen = -1;
    public static int screenParam;
    private static int scrollX = 0;
    public static int pendingOption = -2;
    public static int selectedItem = -1;
    private int fontPad;
    private static boolean hardMode = false;
    public static int levelIndex;
    public static int levelCount;

    private static int difficulty2;
    private static int targetScroll;
    public static int[] picks = new int[5];
    public static boolean autoFire2 = false;
    public static boolean hintShown = false;
    public static boolean flagL = false;
    public static boolean[] selected = new boolean[5];
    private static boolean[] buttonPressed = new boolean[2];
    public static int aimTarget = 0;
    public static int aimRow = 0;
    public static int comboCount3 = 0;
    public static long blinkTimer = 0L;
    /**
     * Rows are picked by aimRow (0..4) and columns by cardTypeMap (0..2), so both indices must
     * stay inside those ranges.
     */
    public static final int[][] aimTable = { { 18, 30, 44 }, { 8, 15, 23 }, { 20, 29, 38 }, { 18, 34, 42 }, { 25, 40, 41 } };
    public static int[] options2;
    public static int[] bubbleQueue;
    private static int[][] cardGrid = new int[4][3];

    private static int menuCursor;
    public static int animPhase = 0;
    public static int animStep;
    public static int animLimit;
    public static int animationFrame = 0;
    /**
     * Maps a bubbleQueue value 0..5 to an aimTable column, so queue values above 5 would overrun
     * this array.
     */
    public static int[] cardTypeMap = { 0, 0, 0, 1, 1, 2 };

    private static int menuFocus;
    private static boolean descending;

    /**
     * Entries 0..4 mark aim rows already used; entry 6 marks the one-time message.
     */
    private static boolean[] occupied;

    private static boolean loaded;
    private static int eventCount;
    private static boolean autoSave;
    private static int bonusIndex;
    private static int lastBonus;

    // indexed by levelTableRow() and difficulty2; element 0 selects the follow-up action
    private static final int[][][] levelTable = {
        { {1,0}, {0,56}, {2,115}, {3,160} },
        { {0,0}, {1,40}, {2,110}, {3,160} }
    };

    private static final int[][][] mainMenuLayout;

    private static final int[][][] bonusMenuLayout;

    private static int cursorIndex;

    private static boolean confirmed;

    public boolean drawPending = false;

    private static boolean layoutReady;

    // State Paint method
    private void paintMenu(final Graphics graphics) {
        this.drawBackground(graphics);
        // When confirmed, the panels replace the meter and title.
        if (GameFrame.confirmed) {
            GameFrame.drawPanels(graphics);
        }
        else {
            this.drawMeter(graphics);
            this.drawTitle(graphics);
            if (GameFrame.menuFocus == 11 || GameFrame.menuFocus == 12) {
                this.drawScorePanel(graphics);
            }
        }
        GameFrame.drawFlash(graphics);
        // Focus values without a case leave string null for drawBanner.
        String string = null;
        switch (GameFrame.menuFocus) {
            case 1: {
                string = GameFrame.stringTable[106];
                break;
            }
            case 2: {
                string = GameFrame.stringTable[107];
                break;
            }
            case 3:
            case 4: {
                string = GameFrame.stringTable[108];
                break;
            }
            case 8: {
                string = GameFrame.stringTable[112];
                break;
            }
            case 9: {
                string = GameFrame.stringTable[113];
                break;
            }
            case 11:
            case 12: {
                string = GameFrame.stringTable[114];
                break;
            }
            case 13: {
                string = GameFrame.stringTable[115];
                break;
            }
        }
        this.drawBanner(graphics, string);
        // Focus 12 and 3 also show the message log on top of the banner.
        if (GameFrame.menuFocus == 12 || GameFrame.menuFocus == 3) {
            this.paintMessageLog(graphics);
        }
    }

    // update Menu Items method
    private void updateInput2() {
        switch (GameFrame.eventCount) {
            case 1: {
                // Two entries, so the cursor is kept within 0..1; index 2 moves forward and index
                // 0 moves back.
                if (GameFrame.keyDownLatched[2] && GameFrame.menuCursor < 1) {
                    ++GameFrame.menuCursor;
                }
                if (GameFrame.keyDownLatched[0] && GameFrame.menuCursor > 0) {
                    --GameFrame.menuCursor;
                }
                // Only on screen 15 and only while flagL is clear, key 6 closes this menu without
                // acting.
                if (GameFrame.currentScreen == 15 && !GameFrame.flagL && GameFrame.keyDownLatched[6]) {
                    this.setSoftKeys(1, 0);
                    GameFrame.eventCount = 0;
                }
                if (GameFrame.keyDownLatched[4] || GameFrame.keyDownLatched[5]) {
                    GameFrame.eventCount = 0;
                    switch (GameFrame.menuCursor) {
                        case 0: {
                            if (GameFrame.currentScreen == 15) {
                                // picks is copied into options2[8..12] before saveRecords, so
                                // options2 needs at least 13 entries.
                                for (int index = 0; index < 5; ++index) {
                                    GameFrame.options2[8 + index] = GameFrame.picks[index];
                                }
                                // hardMode is set before saveRecords is called here and in the
                                // other branch.
                                GameFrame.hardMode = true;
                                this.saveRecords();
                                GameFrame.autoFire2 = false;
                                GameFrame.hintShown = false;
                                this.changeState(14);
                            }
                            else {
                                GameFrame.addRoundEarnings();
                                this.rotateColors();
                                GameFrame.hardMode = false;
                                this.saveRecords();
                                this.changeState(15);
                            }
                            break;
                        }
                        case 1: {
                            if (GameFrame.currentScreen == 15) {
                                this.resetRound();
                            }
                            else {
                                this.changeState(17);
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 2: {
                // Three entries here, so the cursor is kept within 0..2.
                if (GameFrame.keyDownLatched[2] && GameFrame.menuCursor < 2) {
                    ++GameFrame.menuCursor;
                }
                if (GameFrame.keyDownLatched[0] && GameFrame.menuCursor > 0) {
                    --GameFrame.menuCursor;
                }
                if (GameFrame.keyDownLatched[4] || GameFrame.keyDownLatched[5]) {
                    GameFrame.eventCount = 0;
                    switch (GameFrame.menuCursor) {
                        case 0: {
                            this.changeState(0);
                            this.changeState(17);
                            // Column 1 of every cardGrid row is cleared before a layout is loaded.
                            // A queue value of 5 selects the bonus layout.
                            for (int i = 0; i < GameFrame.cardGrid.length; ++i) {
                                GameFrame.cardGrid[i][1] = 0;
                            }
                            if (GameFrame.bubbleQueue[GameFrame.levelIndex] == 5) {
                                this.loadGrid(GameFrame.bonusMenuLayout);
                                break;
                            }
                            this.loadGrid(GameFrame.mainMenuLayout);
                            break;
                        }
                        case 1: {
                            this.changeState(5);
                            break;
                        }
                        case 2: {
                            this.changeState(1014);
                            break;
                        }
                    }
                }
                break;
            }
            case 3: {
                if (GameFrame.keyDownLatched[4] || GameFrame.keyDownLatched[5]) {
                    // Resets the cursor so the reopened two-entry menu starts on its first entry.
                    GameFrame.menuCursor = 0;
                    GameFrame.eventCount = 0;
                    this.setSoftKeys(1, 2);
                    GameFrame.eventCount = 1;
                }
                break;
            }
            case 4: {
                if (GameFrame.flagL) {
                    this.setSoftKeys(1, -1);
                    GameFrame.blinkTimer -= GameFrame.timeStep;
                    if (!GameFrame.keyDownLatched[4] && !GameFrame.keyDownLatched[5]) {
                        // Without a confirm key this returns early, so the cursor keys below are
                        // ignored while flagL is set, but blinkTimer still counts down each
                        // update.
                        return;
                    }
                    GameFrame.flagL = false;
                    GameFrame.eventCount = 0;
                    // The threshold comes from the aim row and the card type of the current level.
                    // For example, aimRow 1 with a queue value of 3 gives cardTypeMap[3] = 1, so
                    // aimTable[1][1] = 15, and an aimTarget of 15 or more adds one to picks[1].
                    if (GameFrame.aimTarget >= GameFrame.aimTable[GameFrame.aimRow][GameFrame.cardTypeMap[GameFrame.bubbleQueue[GameFrame.levelIndex]]]) {
                        ++GameFrame.picks[GameFrame.aimRow];
                    }
                    // Slot 6 of occupied is a one-time flag for message 88, separate from the five
                    // aim rows, so occupied needs at least seven entries.
                    if (!GameFrame.occupied[6] && GameFrame.buttonPressed[1] && GameFrame.buttonPressed[0]) {
                        GameFrame.occupied[6] = true;
                        this.layoutMessage(-1, -1, -1, 88);
                        GameFrame.eventCount = 5;
                    }
                    this.setSoftKeys(1, 0);
                    return;
                }
                else {
                    this.setSoftKeys(1, 2);
                    if (GameFrame.keyDownLatched[6]) {
                        GameFrame.eventCount = 0;
                        this.setSoftKeys(1, 0);
                    }
                }
                if (GameFrame.keyDownLatched[0]) {
                    do {
                        --GameFrame.cursorIndex;
                        if (GameFrame.cursorIndex < 0) {
                            GameFrame.cursorIndex = 4;
                        }
                    } while (!GameFrame.selected[GameFrame.cursorIndex]);
                }
                if (GameFrame.keyDownLatched[2]) {
                    do {
                        ++GameFrame.cursorIndex;
                        if (GameFrame.cursorIndex > 4) {
                            GameFrame.cursorIndex = 0;
                        }
                    } while (!GameFrame.selected[GameFrame.cursorIndex]);
                }
                if (GameFrame.keyDownLatched[4] || GameFrame.keyDownLatched[5]) {
                    GameFrame.aimRow = GameFrame.cursorIndex;
                    GameFrame.comboCount3 = 1;
                    // Choosing an already used row restarts the level; otherwise the row is marked
                    // and its message (0..4) starts under event 5.
                    if (GameFrame.occupied[GameFrame.aimRow]) {
                        this.restartLevel();
                        GameFrame.eventCount = 0;
                    }
                    else {
                        GameFrame.occupied[GameFrame.aimRow] = true;
                        this.layoutMessage(-1, -1, -1, 0 + GameFrame.aimRow);
                        GameFrame.eventCount = 5;
                    }
                }
                break;
            }
            case 5: {
                this.setSoftKeys(1, -1);
                if (GameFrame.keyDownLatched[4] || GameFrame.keyDownLatched[5]) {
                    // Each confirm advances one message. Once lastBonus reaches bonusIndex the
                    // sequence closes and element 0 of the levelTable entry picks what follows.
                    ++GameFrame.lastBonus;
                    if (GameFrame.lastBonus >= GameFrame.bonusIndex) {
                        GameFrame.autoSave = false;
                        GameFrame.currentMessage = null;
                        GameFrame.bonusIndex = 0;
                        GameFrame.eventCount = 0;
                        final int row = GameFrame.levelTableRow();
                        // levelTable has two rows and four columns, so levelTableRow() must return
                        // 0..1 and difficulty2 must be 0..3.
                        switch (GameFrame.levelTable[row][GameFrame.difficulty2][0]) {
                            case 0:
                            case 1: {
                                if (GameFrame.buttonPressed[1] && GameFrame.buttonPressed[0]) {
                                    this.setSoftKeys(1, 0);
                                    break;
                                }
                                this.restartLevel();
                                break;
                            }
                            case 2: {
                                // The scroll jumps straight to the target before beginScroll runs.
                                GameFrame.scrollX = GameFrame.targetScroll;
                                GameFrame.hintShown = true;
                                this.drawPending = true;
                                this.beginScroll();
                                break;
                            }
                            case 3: {
                                this.setSoftKeys(1, 2);
                                GameFrame.menuCursor = 0;
                                GameFrame.eventCount = 0;
                                GameFrame.eventCount = 1;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 6: {
                this.setSoftKeys(1, -1);
                if (GameFrame.keyDownLatched[4] || GameFrame.keyDownLatched[5]) {
                    GameFrame.advanceMessage();
                }
                // While autoSave is set the message sequence is still running, so occupying the
                // row waits for a later update.
                if (GameFrame.autoSave) {
                    break;
                }
                if (GameFrame.occupied[GameFrame.aimRow]) {
                    this.restartLevel();
                    break;
                }
                GameFrame.occupied[GameFrame.aimRow] = true;
                this.layoutMessage(-1, -1, -1, 0 + GameFrame.aimRow);
                GameFrame.eventCount = 5;
                break;
            }
        }
    }

    // paint Menu Items method
    private void paintMenuItems(final Graphics graphics) {
        // This holds the widest measured label, starting at zero.
        int string = 0;
        switch (GameFrame.eventCount) {
            case 1: {
                for (int i = 0; i < 2; ++i) {
                    final int j = this.measureText(GameFrame.stringTable[51 + i]);
                    if (j > string) {
                        string = j;
                    }
                }
                // Width is the widest label plus one and a half fontPad plus 8 of border. For
                // example, a label of 60 with fontPad 8 gives 60 + 12 + 8 = 80; 3 * fontPad / 2
                // uses integer division.
                final int fitWidth = string + 3 * this.fontPad / 2 + 8;
                final int stringIndex = this.selectGlyph(2);
                // Centred horizontally; the box bottom sits on top of the bottom bar.
                final int delta1 = (GameFrame.viewWidth - fitWidth) / 2;
                final int atY1 = GameFrame.viewHeight - GameFrame.bottomBarHeight - stringIndex;
                this.drawNodeFrame(graphics, delta1, atY1, fitWidth, stringIndex, 12058631);
                for (int j = 0; j < 2; ++j) {
                    if (j == GameFrame.menuCursor) {
                        // Rows are charHeight + 1 apart after a 4-pixel inset, and the cursor sits
                        // at the row's vertical middle. For example, charHeight 10 with j = 1
                        // gives atY1 + 4 + 11 + 5.
                        this.drawCursor(graphics, delta1 + 4, atY1 + 4 + j * (1 + this.charHeight) + this.charHeight / 2, 6);
                    }
                    this.drawText(graphics, GameFrame.stringTable[51 + j], delta1 + 4 + this.fontPad * 3 / 2, atY1 + 4 + j * (1 + this.charHeight), 20);
                }
                break;
            }
            case 2: {
                for (int i = 0; i < 3; ++i) {
                    final int j = this.measureText(GameFrame.stringTable[53 + i]);
                    if (j > string) {
                        string = j;
                    }
                }
                final int fitWidth = string + 3 * this.fontPad / 2 + 8;
                final int stringIndex = this.selectGlyph(3);
                final int delta1 = (GameFrame.viewWidth - fitWidth) / 2;
                final int atY1 = GameFrame.viewHeight - GameFrame.bottomBarHeight - stringIndex;
                this.drawNodeFrame(graphics, delta1, atY1, fitWidth, stringIndex, 12058631);
                for (int j = 0; j < 3; ++j) {
                    if (j == GameFrame.menuCursor) {
                        this.drawCursor(graphics, delta1 + 4, atY1 + 4 + j * (1 + this.charHeight) + this.charHeight / 2, 6);
                    }
                    this.drawText(graphics, GameFrame.stringTable[53 + j], delta1 + 4 + this.fontPad * 3 / 2, atY1 + 4 + j * (1 + this.charHeight), 20);
                }
                break;
            }
            case 3: {
                final int fitWidth = this.measureText(GameFrame.stringTable[61]) + 8;
                final int stringIndex = this.selectGlyph(1);
                final int delta1 = (GameFrame.viewWidth - fitWidth) / 2;
                // Unlike the list boxes, this box is centred vertically in the area above the
                // bottom bar.
                final int atY1 = (GameFrame.viewHeight - GameFrame.bottomBarHeight - stringIndex) / 2;
                this.drawNodeFrame(graphics, delta1, atY1, fitWidth, stringIndex, 12058631);
                this.drawText(graphics, GameFrame.stringTable[61], delta1 + fitWidth / 2, atY1 + stringIndex / 2, 3);
                break;
            }
            case 4: {
                this.drawScorePanel(graphics);
                break;
            }
            case 5: {
                this.paintMessageLog(graphics);
                break;
            }
        }
    }

}
