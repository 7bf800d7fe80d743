import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameFrame extends GameCanvasBase
{

    public static SoundManager options;
    public static boolean paused = false;
    public static boolean paused2 = false;
    public static boolean ready = false;
    public static int cursorX, score;
    public static String statusText = null;
    public static int frameCount;
    public static int animStep = 0;
    public static int selectedIndex = -1;
    public static long lastTickTime = 0L;
    public static long currentTime, timeStep;
    public static boolean splashShown = false;
    public static boolean isLoaded = false;
    private static int baseY2;
    public static Display display = null;
    private static Image bgImage;
    public static int lastX = 0;
    public static int lastY = 0;
    public static int currentScreen = -1;
    public static int initState;
    public static String leftLabel, rightLabel;
    public static int posA = -2;
    public static int posB = -2;
    public static int posC = -2;
    public static boolean introDone = false;
    private boolean firstFrame = false;
    private boolean assetsQueued = false;

    // Font point size.
    private int fontPad;

    // Per-row text advance used by the drawing helpers.
    private int itemHeight;

    private static Image titleImage = null;

    private static Image cursorImage = null;
    private static int cursorFrame, cursorTimer;

    public static final byte[] columnMap = {0, 4, 0, 3, 0, 3, 1, 2, 1, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};

    // Number of nodes in each column of the tournament tree.
    private static int[] branchCounts;

    private static Image[][] sprites = new Image[2][1];

    public static int levelIndex;
    private static int frameA, difficulty2, scrollLimit, animValue;
    public static boolean exitRequested = false;
    private static boolean[] buttonPressed = new boolean[2];

    /**
     * Indexed [getBaseState()][difficulty2]; entry [0] selects the label drawn on the main screen.
     */
    private static final int[][][] levelTable = {
    {{1,0}, {0,56}, {2,115}, {3,160}},
    {{0,0}, {1,40}, {2,110}, {3,160}}
    };

    private static int cellCount;
    public static int[] options2;
    public static int[] bubbleQueue;
    public static int viewportX;

    // Tree cursor: current column/row, target column/row and movement mode.
    private static int currentCol, currentRow, selectedCache, cellRow, cellMode;
    private static long moveElapsed;

    private static int boxWidth, boxHeight;
    public static int qualityLevel = 0;
    private static int textOffset = 0;
    private static int charWidth = 0;
    private static String playerName;
    private static int buttonMask;
    private static int menuTop;
    private static boolean needsReset;
    private static Image tileImage;
    private static int tileWidth, tileHeight;
    private static int pressedKey;

    private static final int[][][] startMenuLayout;
    private static final int[][][] errorLayout2;
    private static final int[][][] mainMenuLayout;
    private static final int[][][] bonusMenuLayout;

    private static boolean hasSaved;
    public static boolean exitRequested2;
    public static final String[] loadingFrames;
    public static int baseY;
    public static int boardY;

    // Boot sequence: runs one step per call and advances initState.
    private void advanceState ()
    {
        boolean titleReady = false;
        try
        {
            switch (initState)
            {
                case 0:
                    // Any failure here is ignored and the step still advances.
                    try {
                        ((MIDlet) HostGame.hInstance).getAppProperty ("MIDlet-Version");
                    } catch (Exception ex) {
                    }
                    break;
                case 1:
                    introDone = true;
                    // Example: baseY 200 and fontPad 12 give 200 - 16 = 184.
                    boardY = baseY - (fontPad * 4) / 3;
                    break;

                case 2:
                    {
                        boolean hasRecords = loadRecords();
                        if (!firstFrame && !hasRecords) {
                            changeState(3);                     // fresh install
                            // Marks a fresh install so step 3 writes the default options2 values
                            // and saves them.
                            assetsQueued = true;
                        }
                        break;
                    }

                case 3:
                    // Only on a fresh install; existing records keep their loaded values.
                    if (assetsQueued) {
                        options2[0] = 0; options2[7] = 1; options2[2] = 2; options2[5] = 2;

                        options2[1] = 5; options2[3] = 1; options2[4] = 0; options2[6] = 4;
                        saveRecords();
                    }
                    setSoftKeys(-1, -1);
                    break;

                case 4:
                    setScreen(0);
                    splashShown = true;
                    break;
                case 5:
                    // Holds for 2800 ms after lastTickTime without advancing, leaving the screen
                    // set by the previous step up.
                    if (System.currentTimeMillis() - lastTickTime < 2800L) {
                        return;
                    }
                    break;
                case 6:
                    setScreen(1);
                    break;
                case 7:
                    if (System.currentTimeMillis() - lastTickTime < 2800L) {
                        return;
                    }
                    break;
                case 8:
                    setScreen(2);
                    break;
                case 9:
                    if (System.currentTimeMillis() - lastTickTime < 2800L) {
                        return;
                    }
                    setScreen(4);
                    break;
                case 10:
                    {
                        int columns = 0;
                        charWidth = GameCanvasBase.measureText("W");
                        while (textOffset < GameCanvasBase.scrollOffsetX) {
                            columns++;
                            textOffset += charWidth;
                        }
                        // textOffset first accumulates pixels, then is overwritten with a column
                        // count: a 176 px width and a 10 px "W" give 18 columns, so textOffset
                        // becomes 20. Relies on textOffset starting at 0.
                        textOffset = columns + 2;
                        break;
                    }

                case 12:
                    // Must exist before step 13, which plays sound through it.
                    options = new SoundManager();
                    break;

                case 13:
                    exitRequested2 = false;
                    titleReady = true;
                    break;

                default:
                    break;
            }
            // Reached only when a step finishes; the waiting steps and any exception return before
            // this, so that step runs again on the next call.
            initState++;

            if (!titleReady)
                return;
            // A sound failure is ignored so the state change and menu load still happen.
            try {
                options.playSound(8, true);
            } catch (Exception e_temp) {}

            changeState(16);

            if (playerName != "") {
                loadGrid(errorLayout2);
                return;
            }
            loadGrid(startMenuLayout);
        }
        catch (Exception e) {}
    }

    private static void drawTitleBar(final Graphics p_cannonic){

        GameCanvasBase.resetTranslation(p_cannonic);

        int height2 = GameCanvasBase.viewHeight / 2;

        p_cannonic.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);

        p_cannonic.drawImage(titleImage, 0, baseY2, 20);

        if (leftLabel != null) {
            // Labels sit 11 px in from each side at baseY2 + viewHeight/2.
            GameCanvasBase.drawText(p_cannonic, leftLabel, 11, baseY2 + height2, 6);
        }
        if (rightLabel != null) {
            GameCanvasBase.drawText(p_cannonic, rightLabel, GameCanvasBase.scrollOffsetX - 11, baseY2 + height2, 10);
        }
    }

    // Height of a framed box holding n text lines.
    private static int selectGlyph(final int n) {
        // n lines plus n-1 gaps plus 8 px padding; with charHeight 12 and lineSpacing 2, one line
        // is 20 and two lines 34.
        return (n * GameCanvasBase.charHeight + (n - 1) * GameCanvasBase.lineSpacing) + 8;
    }

    private void drawBanner(final Graphics cannonic, final String s) {
        if (s == null) {
            return;
        }
        final int measureText = GameCanvasBase.measureText(s);
        final int n = measureText + 8;
        final int selectGlyph = selectGlyph(1);
        // Subtraction binds before the shift, so this centres the box: a 176 px view and a 108 px
        // box give x = 34.
        final int n2 = GameCanvasBase.scrollOffsetX - n >> 1;
        final int menuTop2 = GameFrame.menuTop;
        drawNodeFrame(cannonic, n2, menuTop2, n, selectGlyph, 12058631);
        GameCanvasBase.drawText(cannonic, s, GameCanvasBase.scrollOffsetX >> 1, menuTop2 + (selectGlyph >> 1), 3);
    }

    private void drawTwoLineBanner(final Graphics p_cannonic, final String p_km, final String p_ku) {
        drawSizedTwoLineBanner(p_cannonic, p_km, p_ku, true);
    }

    private void drawSizedTwoLineBanner(final Graphics p_cannonic, final String p_km, final String p_ku, final boolean autoWidth) {
        final int p_cannonic2 = GameCanvasBase.measureText(p_km);
        final int sizeoff = GameCanvasBase.measureText(p_ku);
        final int p_km2 = selectGlyph(2);
        final int p_ku2 = GameFrame.menuTop;
        int menuTop;
        if (autoWidth) {
            menuTop = ((p_cannonic2 > sizeoff) ? p_cannonic2 : sizeoff);
            menuTop += 8;
        } else {
            // The fixed width leaves 1 px on each side of the view.
            menuTop = GameCanvasBase.scrollOffsetX - 2;
        }
        final int scrollOffsetX = GameCanvasBase.scrollOffsetX;
        drawNodeFrame(p_cannonic, scrollOffsetX - menuTop >> 1, p_ku2, menuTop, p_km2, 12058631);
        // Both lines start 4 px inside the top edge, the second one line advance below the first.
        final int n = p_ku2 + 4;
        GameCanvasBase.drawText(p_cannonic, p_km, GameCanvasBase.scrollOffsetX >> 1, n, (1 | 16));
        GameCanvasBase.drawText(p_cannonic, p_ku, GameCanvasBase.scrollOffsetX >> 1, n + (GameCanvasBase.charHeight + GameCanvasBase.lineSpacing), (1 | 16));
    }

    private static void drawBackdrop(final Graphics cannonic, final int n, final int n2) {
        if (GameFrame.bgImage == null) {
            cannonic.setColor(1968750);
            cannonic.setClip(n, n2, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
            cannonic.fillRect(n, n2, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
            return;
        }
        cannonic.drawImage(GameFrame.bgImage, n, n2, 20);
    }

    private static void clearLowerScreen(final Graphics p_cannonic) {
        p_cannonic.setColor(0);
        p_cannonic.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
        p_cannonic.fillRect(0, 128, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth - 128);
    }

    private static void drawFullBackground(final Graphics cannonic) {
        // Without bgImage the whole view is filled with a flat colour.
        if (GameFrame.bgImage == null) {
            cannonic.setColor(1968750);
            cannonic.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
            cannonic.fillRect(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
            return;
        }
        cannonic.drawImage(GameFrame.bgImage, 0, 0, 20);
    }

    private void drawPanel(final Graphics cannonic, final String s, final boolean b) {

        // The first clip leaves out the bottom viewHeight strip so the background does not cover
        // it; the banner then gets the full area.
        cannonic.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth - GameCanvasBase.viewHeight);
        drawFullBackground(cannonic);

        if (b) {
            cannonic.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
            drawBanner(cannonic, s);
        }
    }

    private void drawMenuPanel(final Graphics cannonic, final int n) {
        drawPanel(cannonic, GameCanvasBase.stringTable[n], true);
    }

    private static String loadingFrame(final int startLine) {
        // Cycles through four entries; animStep advances once per loading paint.
        return loadingFrames[startLine % 4];
    }

    private void drawLoadingScreen(final Graphics p_cannonic) {
        final int p_km = GameCanvasBase.scrollOffsetX;
        final int p1qb = GameCanvasBase.viewWidth;
        p_cannonic.setClip(0, 0, p_km, p1qb);
        p_cannonic.setColor(0);
        p_cannonic.fillRect(0, 0, p_km, p1qb);
        p_cannonic.setColor(16777215);
        final String kq = new StringBuffer().append(GameCanvasBase.stringTable[14]).append(loadingFrame(GameFrame.animStep)).toString();
        GameFrame.animStep++;
        // Nothing is drawn until scrollOffsetX is known.
        if (GameCanvasBase.scrollOffsetX != 0) {
            // The width is measured with a fixed ".." suffix instead of the current frame, so the
            // text's left edge stays put as the frames change.
            final int sizeoff = GameCanvasBase.scrollOffsetX - GameCanvasBase.measureText(new StringBuffer().append(GameCanvasBase.stringTable[14]).append("..").toString());
            final int startLine2 = (sizeoff - 0) / 2;
            GameCanvasBase.drawText(p_cannonic, kq, startLine2 + 0, GameCanvasBase.viewWidth / 2 + 0, 6);
        }
    }

    private synchronized void drawGame(final Graphics cannonic) {
        renderState(cannonic);
    }

    public final void paint(final Graphics p_cannonic) {
        // paused2 marks that the font has been set, so setFont runs only on the first paint;
        // getFont(64, 0, 8) is the small plain proportional font.
        if (!paused2) {
            p_cannonic.setFont(Font.getFont(64, 0, 8));
            paused2 = true;
        }
        GameCanvasBase.resetTranslation(p_cannonic);

        if (isActionState(currentScreen) && !isMenuState(currentScreen)) {
            p_cannonic.setColor(0);
            p_cannonic.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth - GameCanvasBase.viewHeight);
            p_cannonic.fillRect(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth - GameCanvasBase.viewHeight);
        }

        if (currentScreen == 14) {
            // The tree screen draws in tree coordinates, with cursorX and score as the view
            // origin.
            GameCanvasBase.setTranslation(p_cannonic, -cursorX, -score);
        }

        try {
            // isLoaded true shows the loading screen instead of the game.
            if (isLoaded) {
                drawLoadingScreen(p_cannonic);
            } else {
                drawGame(p_cannonic);
            }
        } catch (final Exception ex) {
        }
    }

    private void drawCursor(final Graphics p_cannonic, final int n, final int n2, final int n3) {
        // Steps through 8 frames, one each time cursorTimer passes 100, then wraps to 0.
        if (cursorTimer > 100) {
            cursorTimer = 0;
            cursorFrame++;
            if (cursorFrame >= 8) {
                cursorFrame = 0;
            }
        }
        int n4 = 0;
        int n5 = 0;
        // Bit 0 shifts left by half fontPad, bit 1 up by half itemHeight; the tree passes 6, so
        // only the upward shift applies.
        if ((n3 & 0x1) != 0x0) {
            n4 = -fontPad / 2;
        }
        if ((n3 & 0x2) != 0x0) {
            n5 = -itemHeight / 2;
        }
        GameCanvasBase.drawTile(p_cannonic, n + n4, n2 + n5, 1, 8, 0, cursorFrame, cursorImage);
    }

    private void drawTransition(final Graphics p_cannonic) {
        if (selectedIndex == -1) {
            return;
        }
        // Cases 0 to 2 draw the same; any other value, 3 included, fills with the current colour
        // and top-centres bgImage.
        switch (selectedIndex) {
            case 0: {
                p_cannonic.setColor(255, 255, 255);
                p_cannonic.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                p_cannonic.fillRect(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                p_cannonic.drawImage(GameFrame.bgImage, GameCanvasBase.scrollOffsetX / 2, GameCanvasBase.viewWidth / 2, 3);
                break;
            }
            case 1: {
                p_cannonic.setColor(255, 255, 255);
                p_cannonic.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                p_cannonic.fillRect(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                p_cannonic.drawImage(GameFrame.bgImage, GameCanvasBase.scrollOffsetX / 2, GameCanvasBase.viewWidth / 2, 3);
                break;
            }
            case 2: {
                p_cannonic.setColor(255, 255, 255);
                p_cannonic.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                p_cannonic.fillRect(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                p_cannonic.drawImage(GameFrame.bgImage, GameCanvasBase.scrollOffsetX / 2, GameCanvasBase.viewWidth / 2, 3);
                break;
            }
            case 4: {
                p_cannonic.setColor(255, 255, 255);
                p_cannonic.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                p_cannonic.fillRect(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                break;
            }
            default: {
                p_cannonic.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                p_cannonic.fillRect(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                p_cannonic.drawImage(GameFrame.bgImage, GameCanvasBase.scrollOffsetX / 2, 0, 17);
                break;
            }
        }
        setScreen(-1);
    }

    // Fills a box and draws its border from the corner/edge strips of tileImage.
    private static void drawNodeFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        // The clip is left narrowed on return, so callers set their own clip before drawing more.
        graphics.setClip(n, n2, n3, n4);
        graphics.setColor(n5);
        // The fill is inset 1 px so the border pieces cover the edge.
        graphics.fillRect(n + 1, n2 + 1, n3 - 2, n4 - 2);
        graphics.setClip(n, n2, n3 >> 1, tileHeight);
        // tileImage holds six tileHeight-high pieces stacked vertically: top-left, top-right,
        // bottom-left, bottom-right, left edge, right edge; each draw is shifted up so only the
        // wanted piece falls inside the clip.
        graphics.drawImage(tileImage, n, n2, 20);
        graphics.setClip(n + (n3 >> 1), n2, n3 >> 1, tileHeight);
        // The right half is shifted so the piece's right edge meets the box's right edge.
        graphics.drawImage(tileImage, n + (n3 >> 1) - (tileWidth - (n3 >> 1)), n2 - tileHeight, 20);
        graphics.setClip(n, n2 + n4 - tileHeight, n3 >> 1, tileHeight);
        graphics.drawImage(tileImage, n, n2 + n4 - tileHeight - 2 * tileHeight, 20);
        graphics.setClip(n + (n3 >> 1), n2 + n4 - tileHeight, n3 >> 1, tileHeight);
        graphics.drawImage(tileImage, n + (n3 >> 1) - (tileWidth - (n3 >> 1)), n2 + n4 - tileHeight - 3 * tileHeight, 20);
        // Middle rows are ceil(n4/tileHeight) minus the top and bottom rows: height 34 with 8 px
        // pieces gives 5 - 2 = 3.
        int numTiles = n4 / tileHeight;
        if (n4 % tileHeight != 0) {
            numTiles++;
        }
        numTiles -= 2;
        for (int i = 0; i < numTiles; ++i) {
            graphics.setClip(n, n2 + tileHeight + i * tileHeight, n3 >> 1, tileHeight);
            graphics.drawImage(tileImage, n, n2 + tileHeight + i * tileHeight - 4 * tileHeight, 20);
            graphics.setClip(n + (n3 >> 1), n2 + tileHeight + i * tileHeight, n3 >> 1, tileHeight);
            graphics.drawImage(tileImage, n + (n3 >> 1) - (tileWidth - (n3 >> 1)), n2 + tileHeight + i * tileHeight - 5 * tileHeight, 20);
        }
    }

    private static String levelLabel(final int n) {
        if (n == 5) {
            return GameCanvasBase.stringTable[59];
        }
        if (n == 4) {
            return GameCanvasBase.stringTable[58];
        }
        if (n == 3) {
            return GameCanvasBase.stringTable[57];
        }
        // Levels 3 to 5 have their own names; others show the prefix and n+1, so level 0 reads as
        // number 1.
        return new StringBuffer().append(GameCanvasBase.stringTable[56]).append(" ").append(n + 1).toString();
    }

    private static String nodeName(final int n) {
        if (n == levelIndex) {
            return playerName;
        }
        // Even and odd indexes read from the two rows of firstNames.
        return firstNames[n % 2][n / 2];
    }

    private static String nodeTextAt(final int n, final int n2, final int n3) {
        int n4 = 0;
        // Only entries whose bubbleQueue value is at least n count, in index order; slot n2*4+n3
        // picks one of four rows per box, so box 1 row 2 is the qualifying entry at count 6.
        // Returns "" when fewer qualify.
        final int n5 = n2 * 4 + n3;
        for (int i = 0; i < GameFrame.cellCount; ++i) {
            if (bubbleQueue[i] >= n) {
                if (n4 == n5) {
                    return (i == levelIndex) ? playerName : firstNames[i % 2][i / 2];
                }
                ++n4;
            }
        }
        return "";
    }

    private static int nodeIndexAt(final int n, final int n2, final int n3) {
        int n4 = 0;
        // Same walk as nodeTextAt, so the cursor lands beside the text this slot shows; returns -1
        // when the slot is empty.
        final int n5 = n2 * 4 + n3;
        for (int i = 0; i < GameFrame.cellCount; ++i) {
            if (bubbleQueue[i] >= n) {
                if (n4 == n5) {
                    return i;
                }
                ++n4;
            }
        }
        return -1;
    }

    private static int parentSlot(final int n, final int n2) {
        // The box index is the row / 4, halved once per column: n=2, n2=13 gives 3, then 1, then
        // 0.
        int n3 = n2 / 4;
        for (int i = 0; i < n; ++i) {
            n3 /= 2;
        }
        return n3;
    }

    private void drawNodeColumn(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        drawNodeFrame(graphics, n3, n4, GameFrame.boxWidth, GameFrame.boxHeight, 12058631);
        // The box number n2+1 is drawn just left of the box.
        GameCanvasBase.drawText(graphics, new StringBuffer().append("").append(n2 + 1).toString(), n3 - 2, n4 + 4, (16 | 8));
        for (int i = 0; i < 4; ++i) {
            final int n5 = n3 + 4;
            // Rows are charHeight+1 apart, four per box, matching nodeTextAt's four slots.
            final int n6 = n4 + 4 + (GameCanvasBase.charHeight + 1) * i;
            final String nodeText = nodeTextAt(n, n2, i);
            GameCanvasBase.drawText(graphics, nodeText, n5, n6, (4 | 16));
            if (nodeIndexAt(n, n2, i) == levelIndex) {
                drawCursor(graphics, n5 + GameCanvasBase.measureText(nodeText) + 2, n6 + GameCanvasBase.charHeight / 2, 6);
            }
        }
    }

    private static int columnX(final int n) {
        // Leaves a 60 px gap between columns for the connectors.
        return n * (GameFrame.boxWidth + 60);
    }

    // Y of a node: the midpoint of the first-column rows it spans.
    private static int rowY(final int n, final int n2) {
        // Column k spans 2^k first-column slots of pitch boxHeight+20, and a node sits at the
        // midpoint; with boxHeight 40 (pitch 60), column 1 row 0 gives (0+60)/2 = 30 and column 2
        // row 1 gives (240+420)/2 = 330.
        if (n == 1) {
            return ((n2 * 2 + 0) * (GameFrame.boxHeight + 20) + (n2 * 2 + 1) * (GameFrame.boxHeight + 20)) / 2;
        }
        if (n == 2) {
            return ((n2 * 4 + 0) * (GameFrame.boxHeight + 20) + (n2 * 4 + 3) * (GameFrame.boxHeight + 20)) / 2;
        }
        if (n == 3) {
            return ((n2 * 8 + 0) * (GameFrame.boxHeight + 20) + (n2 * 8 + 7) * (GameFrame.boxHeight + 20)) / 2;
        }
        // Columns 4 and 5 share the 16-slot span, so their nodes sit at the same heights.
        if (n == 4 || n == 5) {
            return ((n2 * 16 + 0) * (GameFrame.boxHeight + 20) + (n2 * 16 + 15) * (GameFrame.boxHeight + 20)) / 2;
        }
        return (n2 * 1 + 0) * (GameFrame.boxHeight + 20);
    }

    private void updateCursor() {
        switch (cellMode) {
            case 0: {
                GameFrame.cursorX = columnX(currentCol);
                GameFrame.score = rowY(currentCol, currentRow);
                // Moving to a lower column doubles the row (first of the two children), moving to
                // a higher one halves it (the parent): column 2 row 3 goes to column 1 row 6 and
                // back.
                if (GameCanvasBase.keyTriggered[3] && selectedCache > 0) {
                    --selectedCache;
                    cellRow *= 2;
                }
                if (GameCanvasBase.keyTriggered[1] && selectedCache < 5) {
                    ++selectedCache;
                    cellRow /= 2;
                }
                if (GameCanvasBase.keyTriggered[0] && cellRow > 0) {
                    --cellRow;
                }
                if (GameCanvasBase.keyTriggered[2] && cellRow < GameFrame.branchCounts[selectedCache] - 1) {
                    ++cellRow;
                }
                // Bits: 4 lower column, 8 higher column, 1 lower row, 2 higher row, each set when
                // that move exists from the current node.
                buttonMask = 0;
                if (currentCol > 0) {
                    buttonMask |= 4;
                }
                if (currentCol < 5) {
                    buttonMask |= 8;
                }
                if (currentRow > 0) {
                    buttonMask |= 1;
                }
                if (currentRow < GameFrame.branchCounts[selectedCache] - 1) {
                    buttonMask |= 2;
                }
                // A changed target starts the slide in mode 1; currentCol and currentRow change
                // only when it finishes.
                if (currentRow != cellRow || currentCol != selectedCache) {
                    cellMode = 1;
                }
                if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5]) {
                    changeState(17);
                    if (GameFrame.bubbleQueue[GameFrame.levelIndex] == 5) {
                        loadGrid(bonusMenuLayout);
                    } else {
                        loadGrid(mainMenuLayout);
                    }
                }
                break;
            }
            case 1: {
                GameFrame.moveElapsed += GameFrame.timeStep;
                // At 500 ms the move completes and snaps exactly onto the target, so rounding in
                // the slide never accumulates.
                if (GameFrame.moveElapsed >= 500L) {
                    GameFrame.moveElapsed = 0L;
                    cellMode = 0;
                    currentRow = cellRow;
                    currentCol = selectedCache;
                    GameFrame.cursorX = columnX(currentCol);
                    GameFrame.score = rowY(currentCol, currentRow);
                } else {
                    GameFrame.cursorX = columnX(currentCol);
                    GameFrame.score = rowY(currentCol, currentRow);
                    // The distance is multiplied by elapsed ms before dividing by 500, in long
                    // arithmetic, so the slide is linear: 240 px with 250 ms elapsed moves 120 px.
                    GameFrame.cursorX += (int)((columnX(selectedCache) - columnX(currentCol)) * GameFrame.moveElapsed / 500L);
                    GameFrame.score += (int)((rowY(selectedCache, cellRow) - rowY(currentCol, currentRow)) * GameFrame.moveElapsed / 500L);
                }
                buttonMask = 0;
                break;
            }
            case 2: {
                if (GameCanvasBase.keyHeld[4] || GameCanvasBase.keyHeld[5]) {
                    // Holding key 4 or 5 triples the scroll speed.
                    GameFrame.moveElapsed += GameFrame.timeStep * 3L;
                } else {
                    GameFrame.moveElapsed += GameFrame.timeStep;
                }
                GameFrame.cursorX = columnX(currentCol);
                // Mode 2 only scrolls downward, one pixel per 12 ms, and ends by snapping once the
                // target row's y is reached.
                GameFrame.score = rowY(currentCol, currentRow) + (int)GameFrame.moveElapsed / 12;
                if (GameFrame.score >= rowY(selectedCache, cellRow)) {
                    GameFrame.moveElapsed = 0L;
                    cellMode = 0;
                    currentRow = cellRow;
                    currentCol = selectedCache;
                    GameFrame.cursorX = columnX(currentCol);
                    GameFrame.score = rowY(currentCol, currentRow);
                }
                buttonMask = 0;
                break;
            }
            default:
                break;
        }
        // Shifts the view so the cursor box is centred: a 176 px wide view with 60 px boxes lowers
        // cursorX by 58.
        GameFrame.cursorX -= (GameCanvasBase.scrollOffsetX - GameFrame.boxWidth) / 2;
        GameFrame.score -= (GameCanvasBase.viewWidth - GameFrame.boxHeight) / 2;
    }

    private void drawTree(final Graphics cannonic) {
        drawBackdrop(cannonic, GameFrame.cursorX, GameFrame.score);
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < GameFrame.branchCounts[i]; ++j) {
                final int columnX = columnX(i);
                final int rowY = rowY(i, j);
                if (i < 5) {
                    final int columnX2 = columnX(i + 1);
                    final int rowY2 = rowY(i + 1, j / 2);
                    // The clip is the visible area in tree coordinates, since paint translated by
                    // -cursorX, -score.
                    cannonic.setClip(GameFrame.cursorX, GameFrame.score, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                    cannonic.setColor(0, 0, 0);
                    // The connector runs to the parent j/2 in the next column; a dark line above
                    // and below a lighter one make it 3 px thick, and it is drawn before the boxes
                    // so they cover its ends.
                    cannonic.drawLine(columnX + GameFrame.boxWidth, rowY + GameFrame.boxHeight / 2 - 1, columnX2, rowY2 + GameFrame.boxHeight / 2 - 1);
                    cannonic.drawLine(columnX + GameFrame.boxWidth, rowY + GameFrame.boxHeight / 2 + 1, columnX2, rowY2 + GameFrame.boxHeight / 2 + 1);
                    cannonic.setColor(16764244);
                    cannonic.drawLine(columnX + GameFrame.boxWidth, rowY + GameFrame.boxHeight / 2, columnX2, rowY2 + GameFrame.boxHeight / 2);
                }
                // Boxes outside that view are skipped.
                if (columnX + GameFrame.boxWidth > GameFrame.cursorX && columnX < GameFrame.cursorX + GameCanvasBase.scrollOffsetX && rowY + GameFrame.boxHeight > GameFrame.score && rowY < GameFrame.score + GameCanvasBase.viewWidth) {
                    this.drawNodeColumn(cannonic, i, j, columnX, rowY);
                }
            }
        }
        // Banners and the counter below are drawn in screen coordinates.
        GameCanvasBase.resetTranslation(cannonic);
        if (cellMode == 0) {
            drawFlash(cannonic);
            drawBanner(cannonic, levelLabel(currentCol));
        } else if (cellMode == 2) {
            drawBanner(cannonic, GameCanvasBase.stringTable[60]);
        }
        drawCoinCounter(cannonic);
    }

    private void drawCoinCounter(final Graphics cannonic) {
        String s = new StringBuffer().append(GameCanvasBase.stringTable[72]).append(" ").append(GameFrame.options2[13]).toString();
        // The "k" suffix is added only for positive counts; zero shows plainly.
        if (GameFrame.options2[13] > 0) {
            s = new StringBuffer().append(s).append("k").toString();
        }
        final int measureText = GameCanvasBase.measureText(s);
        final int n = measureText + 8;
        final int selectGlyph = selectGlyph(1);
        final int n2 = (GameCanvasBase.scrollOffsetX - n) / 2;
        // Places the counter just above the bottom strip, menuTop px higher.
        final int n3 = GameCanvasBase.viewWidth - selectGlyph - GameCanvasBase.viewHeight - menuTop;
        drawNodeFrame(cannonic, n2, n3, n, selectGlyph, 12058631);
        GameCanvasBase.drawText(cannonic, s, n2 + n / 2, n3 + selectGlyph / 2, 3);
    }

    private static String menuLabel(final int n) {
        switch (n) {
            case 0: {
                return GameCanvasBase.stringTable[77];
            }
            case 1: {
                return GameCanvasBase.stringTable[76];
            }
            case 2: {
                return GameCanvasBase.stringTable[78];
            }
            case 3: {
                return GameCanvasBase.stringTable[80];
            }
            default: {
                return null;
            }
        }
    }

    private void drawMainScreen(final Graphics cannonic) {
        cannonic.setColor(206, 189, 156);
        cannonic.fillRect(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
        cannonic.drawImage(GameFrame.bgImage, -GameFrame.animValue, GameCanvasBase.viewWidth - GameCanvasBase.viewHeight, 36);
        // The sprite moves 1.5 times as fast as the backdrop's offset, giving a parallax effect.
        cannonic.drawImage(GameFrame.sprites[0][GameFrame.options2[14]], (GameFrame.scrollLimit - GameFrame.animValue) * 3 / 2, GameCanvasBase.viewWidth - GameCanvasBase.viewHeight - GameFrame.sprites[0][GameFrame.options2[14]].getHeight(), 20);
        if (GameFrame.frameA == 2) {
            final int baseState = getBaseState();
            // getBaseState must give 0 or 1 and difficulty2 0 to 3 to stay inside levelTable;
            // entry [0] picks the menuLabel case.
            final int n = GameFrame.levelTable[baseState][GameFrame.difficulty2][0];
            final String menuLabel = menuLabel(n);
            switch (n) {
                case 0:
                case 1: {
                    if (GameFrame.buttonPressed[n]) {
                        this.drawTwoLineBanner(cannonic, menuLabel, GameCanvasBase.stringTable[74]);
                        if (pressedKey != 0) {
                            if (!GameFrame.buttonPressed[1] || !GameFrame.buttonPressed[0]) {
                                setSoftKeys(1, 0);
                            }
                        }
                        else {
                            setSoftKeys(-1, 0);
                        }
                        break;
                    }
                    this.drawTwoLineBanner(cannonic, menuLabel, GameCanvasBase.stringTable[75]);
                    if (pressedKey == 0 && currentScreen == 15 && !exitRequested) {
                        setSoftKeys(1, 0);
                    }
                    break;
                }
                case 2: {
                    setSoftKeys(1, 0);
                    drawBanner(cannonic, menuLabel);
                    break;
                }
                case 3: {
                    drawBanner(cannonic, menuLabel);
                    break;
                }
                default:
                    break;
            }
        }
        // The dialog replaces the hints, so the mask is cleared.
        if (exitRequested) {
            buttonMask = 0;
            paintDialog(cannonic);
            return;
        }
        buttonMask = 0;
        // Left and right hints follow the four difficulty2 entries, 0 to 3.
        if (GameFrame.frameA == 2) {
            if (GameFrame.difficulty2 > 0) {
                buttonMask |= 4;
            }
            if (GameFrame.difficulty2 < 3) {
                buttonMask |= 8;
            }
        }
    }
}
