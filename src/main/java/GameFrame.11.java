import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Bubble board drawing, key handling and timing of GameFrame; its other members are declared in the
// other parts of the class.
// Used here, declared in other parts:
//   private static int pickRandomSlot()
//   private static int toZeroBased(int color)
//   private static void handleHit(int column, int row)
//   private static void markCellMissed(int column, int row)
//   private static int sinDegrees(int angle)
//   private int cosDegrees(int angle)
public final class GameFrame extends GameCanvasBase {
    public static SoundManager soundManager;

    private static int bubbleSize = 70;

    public static int animStep = 0;


    public static int selectedIndex = -1;
    public static long timeStep;

    private static int menuIndex;

    private static int ballCount;

    private static int baseY2;
    private static Image bgImage;
    private static long startTime;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int hitCount = 0;
    private static int anchorY;
    public static int posC = -2;
    public static int menuSel = -2;
    private static int hoverIndex = -1;
    private int fontPad;

    private static boolean hardMode = false;
    public static int levelIndex;

    public static boolean autoFire2 = false;

    public static boolean hintShown = false;
    public static boolean flagL = false;

    public static int aimTarget = 0;

    public static int aimRow = 0;

    public static final int[][] aimTable = {{18, 30, 44}, {8, 15, 23}, {20, 29, 38}, {18, 34, 42}, {25, 40, 41}};

    public static int[] bubbleQueue;

    private static int[][] cardGrid = new int[4][3];

    private static int[] roundScores = new int[3];

    /**
     * Indexed [column][row][field]. Field 0 is 1 for a live cell. Field 1 is -1 while the bubble
     * is untouched and is otherwise an animation frame: below 4 it picks a frame of cellImages[0],
     * from 4 up it picks frame value minus 4 of cellImages[1]. Fields 3 to 5 mean different things
     * in the falling, ring and lineup modes.
     */
    private static int[][][] bubbleGrid = (int[][][])null;

    public static boolean aiming = false;

    public static boolean keepCombo = false;


    public static boolean dropping = false;

    public static int comboCount = 0;

    private static int comboBonus = 0;

    private static Image ballImage = null;

    private static int cellSize = 0;

    private static Image[] cellImages = new Image[2];

    private static int cellOffset = 0;

    private static Image borderImage = null;

    private static int borderWidth = 0;

    public static boolean shakeActive = true;

    public static int bonusPoints = 0;

    /**
     * Maps queue entries 0 to 5 onto aimTable columns 0 to 2.
     */
    public static int[] cardTypeMap = {0, 0, 0, 1, 1, 2};

    public static long elapsed = 0L;

    private static int angleDeg = 0;

    private static int boardX3 = 0;
    private static int boardY3 = 0;

    private static int angleStep = 0;
    private static int boardScale = 0;

    private static int colStep = 0;
    private static int columnSpacing = 0;

    private static int boardBottom = 0;


    /**
     * Indexed like bubbleGrid. Field 0 is the spawn time, field 1 the fall duration (a divisor in
     * updateBubblePositions, so it must be nonzero), and field 2 the last computed position.
     */
    private static long[][][] bubbleTimes = (long[][][])null;


    private static int dropRow = -1;
    private static int colorCount = 0;
    private static int centerOffsetX = 0;
    private static int centerOffsetY = 0;
    private static boolean isReady = true;
    private static boolean firstRun = false;

    private static boolean canTap = true;
    private static long idleTime = 0L;

    /** Re-arms bubbles near the cursor angle and misses armed ones the cursor has passed. */
    private void checkBubbleDrops() {
        // Bubble 0 sits at angle 0, so its window wraps around 360 and is tested separately from
        // the loop below.
        if ((angleDeg < 30 || angleDeg > 330) && bubbleGrid[0][0][4] != 1) {
            bubbleGrid[0][0][4] = 1;
        }

        // Bubble 0 counts as passed only while the cursor is between 32 and 59 degrees.
        if (angleDeg > 31 && angleDeg < 60) {
            if (bubbleGrid[0][0][0] == 1 && bubbleGrid[0][0][1] == -1 && bubbleGrid[0][0][4] == 1) {
                // A pending drop is spent on the first armed bubble that is passed. That bubble is
                // disarmed instead of missed, and nothing else is checked this call.
                if (dropping) {
                    dropping = false;
                    bubbleGrid[0][0][4] = 0;
                    return;
                }
                markCellMissed(0, 0);
            }
        }

        for (int c = 1; c < bubbleGrid.length; c++) {
            if (bubbleGrid[c][0][0] == 1 && bubbleGrid[c][0][1] == -1) {
                // The miss is tested before re-arming, so a bubble disarmed by a drop is not
                // missed again until the cursor is back within 30 degrees of it. Example:
                // angleStep 40, c = 2 sits at 80 degrees and is missed once angleDeg reaches 112.
                if (bubbleGrid[c][0][4] == 1 && (c * angleStep + 30 + 1) < angleDeg) {
                    if (dropping) {
                        dropping = false;
                        bubbleGrid[c][0][4] = 0;
                        return;
                    }
                    markCellMissed(c, 0);
                }
            }

            // Strict bounds: with the bubble at 80 degrees it arms for angleDeg 51 to 109.
            if (c * angleStep > (angleDeg - 30)
                    && c * angleStep < (angleDeg + 30)
                    && bubbleGrid[c][0][4] != 1) {
                bubbleGrid[c][0][4] = 1;
            }
        }
    }

    private void drawBubbles(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        int drawX = 0;
        int drawY = 0;
        // In aiming or combo mode every untouched bubble is drawn with frame comboCount in row 9,
        // whatever its value. A negative comboCount hides them.
        if (aiming || keepCombo) {
            for (int i = 0; i < bubbleGrid.length; i++) {
                if (comboCount >= 0
                        && bubbleGrid[i][0][0] == 1
                        && bubbleGrid[i][0][1] == -1) {
                    // The sine and cosine results are divided by 127, so the bubble lies up to
                    // boardScale pixels from (boardX3, boardY3). Example: angle 0, cos 127 and
                    // boardScale 100 give x = boardX3 + 100.
                    drawX = boardX3 + boardScale * cosDegrees(i * angleStep) / 127;
                    drawY = boardY3 + boardScale * sinDegrees(i * angleStep) / 127;
                    GameCanvasBase.drawTile(graphics, drawX, drawY, 3, 10, comboCount, 9, ballImage);
                }
            }
            return;
        }

        for (int i = 0; i < bubbleGrid.length; i++) {
            if (bubbleGrid[i][0][0] == 1 && bubbleGrid[i][0][1] == -1) {
                int bx = boardX3 + boardScale * cosDegrees(i * angleStep) / 127;
                int by = boardY3 + boardScale * sinDegrees(i * angleStep) / 127;
                graphics.setClip(bx, by, cellSize, cellSize);
                if (shakeActive) {
                    GameCanvasBase.drawTile(graphics, bx, by, 3, 10, bonusPoints, toZeroBased(bubbleGrid[i][0][3]), ballImage);
                } else {
                    GameCanvasBase.drawTile(graphics, bx, by, 3, 10, 0, toZeroBased(bubbleGrid[i][0][3]), ballImage);
                }
            } else if (bubbleGrid[i][0][0] == 1) {
                int bx = boardX3 + boardScale * cosDegrees(i * angleStep) / 127;
                int by = boardY3 + boardScale * sinDegrees(i * angleStep) / 127;
                if (bubbleGrid[i][0][1] < 4) {
                    GameCanvasBase.drawTile(
                            graphics,
                            bx - cellOffset,
                            by - cellOffset,
                            4,
                            1,
                            bubbleGrid[i][0][1],
                            0,
                            cellImages[0]);
                    if (comboBonus > 1) {
                        GameCanvasBase.drawText(
                                graphics,
                                new StringBuffer().append("+").append(comboBonus).toString(),
                                bx + (cellSize >> 1),
                                by + (cellSize >> 1),
                                3);
                    }
                } else {
                    GameCanvasBase.drawTile(graphics, bx, by, 3, 10, 0, toZeroBased(bubbleGrid[i][0][3]), ballImage);
                    GameCanvasBase.drawTile(graphics, bx, by, 2, 1, bubbleGrid[i][0][1] - 4, 0, cellImages[1]);
                }
            }
        }
    }

    private void drawCursor(Graphics graphics) {
        // Centres the wider border image on the cell. Example: borderWidth 90 and cellSize 70
        // shift it 10 pixels up and left.
        int pivotOff = (borderWidth - cellSize) >> 1;
        int cx = boardX3 - pivotOff + boardScale * cosDegrees(angleDeg) / 127;
        int cy = boardY3 - pivotOff + boardScale * sinDegrees(angleDeg) / 127;
        graphics.setClip(cx, cy, borderWidth, borderWidth);
        GameCanvasBase.drawTile(graphics, cx, cy, 1, 1, 0, 0, borderImage);
    }

    private void handleAimKeys() {
        // Positions are brought up to date before keys are read, so a bubble that reached
        // boardBottom this frame is missed and cannot be matched.
        updateBubblePositions();
        if (GameCanvasBase.keyDownLatched[7] ) dropColorBubble(1);
        if (GameCanvasBase.keyDownLatched[8] ) dropColorBubble(2);
        if (GameCanvasBase.keyDownLatched[9] ) dropColorBubble(3);
        if (GameCanvasBase.keyDownLatched[10] ) dropColorBubble(4);
        if (GameCanvasBase.keyDownLatched[11] ) dropColorBubble(5);
        if (GameCanvasBase.keyDownLatched[12] ) dropColorBubble(6);
        if (GameCanvasBase.keyDownLatched[13] ) dropColorBubble(7);
        if (GameCanvasBase.keyDownLatched[14] ) dropColorBubble(8);
        if (GameCanvasBase.keyDownLatched[15] ) dropColorBubble(9);
    }

    private void spawnBubble2() {
        int xPos = GameCanvasBase.randomInt(9);
        int colorId = pickRandomSlot();
        int loop = 0;
        // The body runs once, so if the random column is already live, no bubble is spawned this
        // call.
        while (loop < 1) {
            if (bubbleGrid[xPos][0][0] == 0) {
                bubbleGrid[xPos][0][0] = 1;
                bubbleGrid[xPos][0][1] = -1;
                bubbleGrid[xPos][0][3] = -40;
                // In this mode field 4 holds the value that dropColorBubble matches against the
                // key.
                bubbleGrid[xPos][0][4] = colorId;
                bubbleGrid[xPos][0][5] = 1;
                bubbleTimes[xPos][0][0] = elapsed;
                bubbleTimes[xPos][0][1] = HostGame.mp.speedFactor * (HostGame.mp.tickOffset + 8L) * 1000L / HostGame.mp.tickRate - elapsed;
                bubbleTimes[xPos][0][2] = 0L;
            }
            loop++;
        }
    }

    private void updateBubblePositions() {
        // each live bubble moves down by the share of its fall time that has passed
        for (int jj = 0; jj < bubbleGrid.length; jj++) {
            for (int k = 0; k < bubbleGrid[jj].length; k++) {
                if (bubbleGrid[jj][k][0] == 1) {
                    // Fixed point with 8 fraction bits, divided before multiplying, so progress
                    // moves in steps of 1/256. Example: 500 of 1000 passed gives 128000 / 1000 =
                    // 128, and with boardBottom 200 that is 128 * 240 >> 8 = 120. The subtraction
                    // binds tighter than the shift.
                    bubbleTimes[jj][k][2] = ((elapsed - bubbleTimes[jj][k][0] << 8)
                            / bubbleTimes[jj][k][1]
                            * (boardBottom + Math.abs(-40))) >> 8;
                    bubbleGrid[jj][k][3] = (int)bubbleTimes[jj][k][2];
                    // A bubble counts as missed only once, while field 5 is 1 and it is still
                    // untouched.
                    if (bubbleGrid[jj][k][3] >= boardBottom
                            && bubbleGrid[jj][k][5] == 1
                            && bubbleGrid[jj][k][1] == -1) {
                        markCellMissed(jj, k);
                    }
                }
            }
        }
    }

    /**
     * Takes the matching bubble lowest on screen (largest field 3) above boardBottom. Rows are
     * scanned from the bottom index up, and on equal height the first one found stays.
     */
    private void dropColorBubble(int colorType) {
        int topX0 = -1;
        int topY0 = -1;
        for (int m = 0; m < bubbleGrid.length; m++) {
            for (int n = bubbleGrid[m].length - 1; n >= 0; n--) {
                if (bubbleGrid[m][n][0] == 1
                        && bubbleGrid[m][n][1] == -1
                        && bubbleGrid[m][n][3] < boardBottom
                        && bubbleGrid[m][n][4] == colorType) {
                    if (topX0 == -1) {
                        topX0 = m;
                        topY0 = n;
                    } else if (bubbleGrid[m][n][3] > bubbleGrid[topX0][topY0][3]) {
                        topX0 = m;
                        topY0 = n;
                    }
                }
            }
        }
        if (topX0 == -1) {
            return;
        }
        // A match in row 0 is a hit or a miss, depending on autoDrop.
        if (topY0 == 0) {
            if (HostGame.mp.autoDrop) {
                handleHit(topX0, topY0);
            } else {
                markCellMissed(topX0, topY0);
            }
            return;
        }
        // For a deeper row, autoDrop removes the cell without a hit; otherwise row 0 of that
        // column is marked missed, not the row that was found.
        if (HostGame.mp.autoDrop) {
            bubbleGrid[topX0][topY0][0] = 0;
        } else {
            markCellMissed(topX0, 0);
        }
    }

    private void drawBubbleGrid(Graphics g) {
        for (int i = 0; i < bubbleGrid.length; i++) {
            // Rows are drawn from the last index down, so lower-indexed rows paint over higher
            // ones.
            for (int j = bubbleGrid[i].length - 1; j >= 0; j--) {
                if (keepCombo) {
                    if (comboCount >= 0
                            && bubbleGrid[i][j][0] == 1
                            && bubbleGrid[i][j][1] == -1) {
                        GameCanvasBase.drawTile(
                                g,
                                colStep + i * columnSpacing,
                                bubbleGrid[i][j][3],
                                3,
                                10,
                                comboCount,
                                9,
                                ballImage);
                    }
                } else if (bubbleGrid[i][j][0] == 1 && bubbleGrid[i][j][1] == -1) {
                    g.setColor(255, 255, 255);
                    g.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                    if (shakeActive) {
                        GameCanvasBase.drawTile(
                                g,
                                colStep + i * columnSpacing,
                                bubbleGrid[i][j][3],
                                3,
                                10,
                                bonusPoints,
                                toZeroBased(bubbleGrid[i][j][4]),
                                ballImage);
                    } else {
                        GameCanvasBase.drawTile(
                                g,
                                colStep + i * columnSpacing,
                                bubbleGrid[i][j][3],
                                3,
                                10,
                                0,
                                toZeroBased(bubbleGrid[i][j][4]),
                                ballImage);
                    }
                } else if (bubbleGrid[i][j][0] == 1) {
                    if (bubbleGrid[i][j][1] < 4) {
                        GameCanvasBase.drawTile(
                                g,
                                colStep + i * columnSpacing - cellOffset,
                                bubbleGrid[i][j][3] - cellOffset,
                                4,
                                1,
                                bubbleGrid[i][j][1],
                                0,
                                cellImages[0]);
                        if (comboBonus > 1) {
                            GameCanvasBase.drawText(
                                    g,
                                    new StringBuffer().append("+").append(comboBonus).toString(),
                                    colStep + i * columnSpacing + cellOffset,
                                    bubbleGrid[i][j][3] + cellOffset,
                                    3);
                        }
                    } else {
                        GameCanvasBase.drawTile(
                                g,
                                colStep + i * columnSpacing,
                                bubbleGrid[i][j][3],
                                3,
                                10,
                                0,
                                toZeroBased(bubbleGrid[i][j][4]),
                                ballImage);
                        GameCanvasBase.drawTile(
                                g,
                                colStep + i * columnSpacing,
                                bubbleGrid[i][j][3],
                                2,
                                1,
                                bubbleGrid[i][j][1] - 4,
                                0,
                                cellImages[1]);
                    }
                }
            }
        }
    }

    private void updateInput() {
        updateTimers2();
        if (isReady) {
            initGrid();
        }
        if (GameCanvasBase.keyDownLatched[7] ) fireAtColor(1);
        if (GameCanvasBase.keyDownLatched[8] ) fireAtColor(2);
        if (GameCanvasBase.keyDownLatched[9] ) fireAtColor(3);
        if (GameCanvasBase.keyDownLatched[10] ) fireAtColor(4);
        if (GameCanvasBase.keyDownLatched[11] ) fireAtColor(5);
        if (GameCanvasBase.keyDownLatched[12] ) fireAtColor(6);
        if (GameCanvasBase.keyDownLatched[13] ) fireAtColor(7);
        if (GameCanvasBase.keyDownLatched[14] ) fireAtColor(8);
        if (GameCanvasBase.keyDownLatched[15] ) fireAtColor(9);
    }

    /**
     * Lineup mode: fields 4 and 5 are the column and row on a colorCount by colorCount board, and
     * field 3 is the value to press. Rejection sampling only ends if colorCount is at least 3 and
     * colorCount * colorCount - 4 is at least bubbleGrid.length.
     */
    private void initGrid() {
        dropRow = 0;
        int startColor = -1;
        int randomizer = -1;
        int n = 0;
        while (n < bubbleGrid.length) {
            int isValid = 0;
            while (isValid == 0) {
                startColor = GameCanvasBase.randomInt(colorCount);
                randomizer = GameCanvasBase.randomInt(colorCount);
                // the corners of the grid are never used
                if (startColor == 0) {
                    if (randomizer == 0) {
                        isValid = 0;
                        continue;
                    }
                    if (randomizer == colorCount - 1) {
                        isValid = 0;
                        continue;
                    }
                    isValid = 1;
                } else if (startColor == colorCount - 1) {
                    if (randomizer == 0) {
                        isValid = 0;
                        continue;
                    }
                    if (randomizer == colorCount - 1) {
                        isValid = 0;
                        continue;
                    }
                    isValid = 1;
                } else {
                    isValid = 1;
                }
                if (n == 0) {
                    isValid = 1;
                } else {
                    // a cell already taken by an earlier bubble is rolled again
                    for (int z = 0; z < n; z++) {
                        if (bubbleGrid[z][0][4] == startColor && bubbleGrid[z][0][5] == randomizer) {
                            isValid = 0;
                            break;
                        }
                    }
                }
            }
            bubbleGrid[n][0][0] = 1;
            bubbleGrid[n][0][1] = -1;
            bubbleGrid[n][0][3] = pickRandomSlot();
            bubbleGrid[n][0][4] = startColor;
            bubbleGrid[n][0][5] = randomizer;
            n++;
        }
        // Sorting by value lets fireAtColor walk dropRow upward, so values must be pressed in
        // ascending order.
        sortBubbles();
        isReady = false;
        // canTap and idleTime start a new round. updateTimers2 clears canTap on its next call,
        // which enables the highlight in drawLineup.
        canTap = true;
        idleTime = 0L;
    }

    /**
     * Bubble sort on field 3 over row 0 only. Whole cells are swapped, and passes repeat until one
     * makes no swap. firstRun is the no-swap flag, and equal values keep their order.
     */
    private static void sortBubbles() {
        firstRun = false;
        while (!firstRun) {
            firstRun = true;
            for (int x = 0; x < bubbleGrid.length - 1; x++) {
                int[] temp = new int[bubbleGrid[x][0].length];
                if (bubbleGrid[x][0][3] > bubbleGrid[x + 1][0][3]) {
                    for (int j = 0; j < bubbleGrid[x][0].length; j++) {
                        temp[j] = bubbleGrid[x][0][j];
                        bubbleGrid[x][0][j] = bubbleGrid[x + 1][0][j];
                        bubbleGrid[x + 1][0][j] = temp[j];
                    }
                    firstRun = false;
                }
            }
        }
    }

    private static void updateTimers2() {
        idleTime += timeStep;
        if (idleTime >= 0L) {
            canTap = false;
        }
        // A round ends only after every bubble has been answered and every cell has left the
        // untouched state. The next updateInput then builds a new grid before reading keys.
        if (dropRow >= bubbleGrid.length) {
            for (int m = 0; m < bubbleGrid.length; m++) {
                for (int n = 0; n < bubbleGrid[m].length; n++) {
                    if (bubbleGrid[m][n][1] != -1) {
                        return;
                    }
                }
            }
            isReady = true;
        }
    }

    /**
     * Only the bubble at dropRow can be answered. A key that does not match its value does
     * nothing.
     */
    private void fireAtColor(int colorFilter) {
        if (bubbleGrid[dropRow][0][3] == colorFilter && HostGame.mp.autoDrop) {
            handleHit(dropRow, 0);
            if (dropRow < bubbleGrid.length) {
                dropRow++;
            }
        } else if (bubbleGrid[dropRow][0][3] == colorFilter) {
            markCellMissed(dropRow, 0);
            if (dropRow < bubbleGrid.length) {
                dropRow++;
            }
        }
    }

    private void drawLineup(Graphics graphics) {
        if (aiming || keepCombo) {
            if (comboCount < 0) {
                return;
            }
            for (int i = 0; i < bubbleGrid.length; i++) {
                if (bubbleGrid[i][0][0] == 1 && bubbleGrid[i][0][1] == -1) {
                    GameCanvasBase.drawTile(
                            graphics,
                            centerOffsetX + bubbleGrid[i][0][4] * cellSize,
                            centerOffsetY + bubbleGrid[i][0][5] * cellSize,
                            3,
                            10,
                            comboCount,
                            9,
                            ballImage);
                }
            }
        } else {
            // Starts at 9, so a value above 9 is never taken as the lowest.
            int lowestZ = 9;
            int v = 0;
            for (int i = 0; i < bubbleGrid.length; i++) {
                if (lowestZ > bubbleGrid[i][0][3] && bubbleGrid[i][0][0] == 1 && bubbleGrid[i][0][1] == -1) {
                    lowestZ = bubbleGrid[i][0][3];
                }
            }
            // only the first live bubble with the lowest value is highlighted
            v = 0;
            for (int i = 0; i < bubbleGrid.length; i++) {
                if (bubbleGrid[i][0][0] == 1 && bubbleGrid[i][0][1] == -1) {
                    // The highlight needs canTap to be false, so it is not shown on the frame the
                    // grid was built.
                    if (shakeActive && !canTap && bubbleGrid[i][0][3] == lowestZ && v == 0) {
                        GameCanvasBase.drawTile(
                                graphics,
                                centerOffsetX + bubbleGrid[i][0][4] * cellSize,
                                centerOffsetY + bubbleGrid[i][0][5] * cellSize,
                                3,
                                10,
                                bonusPoints,
                                toZeroBased(bubbleGrid[i][0][3]),
                                ballImage);
                        v = 1;
                    } else {
                        GameCanvasBase.drawTile(
                                graphics,
                                centerOffsetX + bubbleGrid[i][0][4] * cellSize,
                                centerOffsetY + bubbleGrid[i][0][5] * cellSize,
                                3,
                                10,
                                0,
                                toZeroBased(bubbleGrid[i][0][3]),
                                ballImage);
                    }
                } else if (bubbleGrid[i][0][0] == 1) {
                    if (bubbleGrid[i][0][1] < 4) {
                        GameCanvasBase.drawTile(
                                graphics,
                                centerOffsetX + bubbleGrid[i][0][4] * cellSize - cellOffset,
                                centerOffsetY + bubbleGrid[i][0][5] * cellSize - cellOffset,
                                4,
                                1,
                                bubbleGrid[i][0][1],
                                0,
                                cellImages[0]);
                        if (comboBonus > 1) {
                            GameCanvasBase.drawText(
                                    graphics,
                                    new StringBuffer().append("+").append(comboBonus).toString(),
                                    centerOffsetX + bubbleGrid[i][0][4] * cellSize + (cellSize >> 1),
                                    centerOffsetY + bubbleGrid[i][0][5] * cellSize + (cellSize >> 1),
                                    3);
                        }
                    } else {
                        GameCanvasBase.drawTile(
                                graphics,
                                centerOffsetX + bubbleGrid[i][0][4] * cellSize,
                                centerOffsetY + bubbleGrid[i][0][5] * cellSize,
                                3,
                                10,
                                0,
                                toZeroBased(bubbleGrid[i][0][3]),
                                ballImage);
                        GameCanvasBase.drawTile(
                                graphics,
                                centerOffsetX + bubbleGrid[i][0][4] * cellSize,
                                centerOffsetY + bubbleGrid[i][0][5] * cellSize,
                                2,
                                1,
                                bubbleGrid[i][0][1] - 4,
                                0,
                                cellImages[1]);
                    }
                }
            }
        }
    }

    private void handleBonusKey() {
        if (GameCanvasBase.keyDownLatched[16] ) {
            applyLevel();
        }
    }

    private static void applyLevel() {
        if (autoFire2) {
            // Example: bubbleQueue[levelIndex] = 4 maps through cardTypeMap to column 1, and
            // aimRow 0 then gives 30. aimRow must be 0 to 4, and queue entries 0 to 5.
            aimTarget = aimTable[aimRow][cardTypeMap[bubbleQueue[levelIndex]]];
        } else {
            // Any of the four cardGrid rows whose first entry equals levelIndex sets all three
            // round scores to 1000.
            for (int m = 0; m < 4; m++) {
                if (cardGrid[m][0] == levelIndex) {
                    for (int n = 0; n < 3; n++) {
                        roundScores[n] = 1000;
                    }
                }
            }
        }
        // The sound reset runs on both branches.
        GameFrame.soundManager.stopSound(-1);
        SoundManager.hasTiming = false;
        SoundManager.playState = 0;
    }
}
