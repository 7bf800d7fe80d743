import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameFrame extends GameCanvasBase {

    //////////////////////////////////////////////////////////////////

    private static Image pauseImage;

    //////////////////////////////////////////////////////////////////

    // GameFrame 游戏画面框架类
    public static int levelIndex;

    public static SoundManager options;

    public static int frameCount = 0;

    public static boolean drawEnabled = false;

    public static boolean introShown = false;

    public static long timeStep;

    ////////////////////////////////////////////////////////////////////

    public static boolean autoFire2 = false;

    public static long elapsed = 0L;

    public static int messageId;

    private static int bannerX;

    private static int bannerY;

    private static int actorX;

    private static int actorY;

    private static int scrollX = 0;

    private static boolean loaded;

    private static long angle = 0L;

    private static int playerHp = 0;

    private static int angleDeg = 0;

    private static int defaultWidth;

    public static int comboCount3 = 0;

    private static boolean completed;

    private static boolean quitPending;

    private static boolean busy;

    private int[][][] grid = null;

    private static int currentLayer;

    private static int[] offsetX;

    private static int[] offsetY;

    private static boolean[] cellDone;

    private static int[] cellTimes;

    private static int bonusIndex;

    private static int stepDelta;

    private static long[] cellStamps;

    private static int[] cellCounts;

    private static boolean autoPlay;

    private static boolean[] cellFlags;

    private static int panelWidth;

    private static int panelHeight;

    private static int panelY;

    private static int panelX;

    private static int baseY2;

    private static boolean isActive;

    private static long gridTimer;

    private static int lastBonus;

    private boolean dirty = false;

    private static int hitCount = 0;

    public static int stageNumber;

    public static int selection = -1;

    public static Display display = null;

    public static int messageIndex = 0;

    public static int bgWidth = 0;

    public static int bgHeight = 0;

    public static int currentScreen = -1;

    public static int previousScreen = -1;

    private static long lastTick;

    public static boolean canInput = true;

    public static boolean paused = false;

    public static String dialogText;

    public static int cardRow;

    private static int animValue;

    public static boolean hintShown = false;

    public static boolean countdownActive = false;

    public static int aimRow = 0;

    public static int aimColumn = 0;

    public static long blinkTimer = 0L;

    public static final int[][] aimTable = {{18, 30, 44}, {8, 15, 23}, {20, 29, 38}, {18, 34, 42}, {25, 40, 41}};

    public static int[] options2;

    public static int[] bubbleQueue;

    public static int[] bubbleColors = new int[6];

    private static int[][] cardGrid = new int[4][3];

    private static int[] roundScores = new int[3];

    public static int animPhase = 0;

    public static int activeCount;

    private static int[][][] bubbleGrid = null;

    public static boolean aiming = false;

    public static boolean keepCombo = false;

    public static int animationFrame = 0;

    public static int comboCount = 0;

    private static int totalPenalty = 0;

    private static int comboBonus = 0;

    public static int roundStage = 0;

    public static int[] cardTypeMap = {0, 0, 0, 1, 1, 2};

    public static int comboCount2 = 0;

    public static int difficulty = 0;

    public static boolean fadeOut = false;

    private static boolean firstRun = true;

    private static int roundBonus;

    private static boolean messageVisible;

    private static boolean backgroundDrawn;

    public boolean drawPending = false;

    public boolean gameStarted = false;

    public int[][] movePatterns = {{2, -360}, {3, 360}, {2, -240}, {3, 240}, {2, -120}, {3, 120}};

    /**
     * 函数：runScript() 函数作用：执行一组动作脚本（action grid），控制动画、文字显示等流程
     * 每帧调用，根据不同的动作类型驱动精灵移动、背景滚动、文字显示等运行时表现
     */
    private void runScript() {
        // Runs one frame of the action script. Each cell of grid[currentLayer] holds action,
        // subtype, argument, value and extra, in that order. The script stays inactive until busy
        // is set.
        if (!busy) {
            return;
        }
        // Cells in a layer run in parallel and finish on their own. The next layer starts only
        // after every cellDone entry in this one is true.
        for (int i = 0; i < grid[currentLayer].length; i++) {
            if (cellDone[i])
                continue;
            int action = grid[currentLayer][i][0];
            int argument = grid[currentLayer][i][2];
            int subtype = grid[currentLayer][i][1];
            int value = grid[currentLayer][i][3];
            int extra = grid[currentLayer][i][4];
            switch (action) {
                case 0:
                    if (subtype != 4) {
                        // Only the scroll subtype (4) understands these control codes. For other
                        // subtypes they become -1.
                        if (argument == -10 || argument == -100 || argument == -11 || argument == -99
                                || argument == -98) {
                            argument = -1;
                        }
                    }
                    // 特殊坐标：-102 左边界，-103 右边界，-104 中点
                    if (argument == -102) {
                        argument = hitCount;
                        // The flag marks the argument as already absolute, so the scroll branch
                        // below does not shift it by hitCount a second time.
                        cellFlags[i] = true;
                    } else if (argument == -103) {
                        argument = bgWidth - hitCount;
                        cellFlags[i] = true;
                    } else if (argument == -104) {
                        argument = bgWidth >> 1;
                        cellFlags[i] = true;
                    }
                    switch (subtype) {
                        case 0:
                            actorX = argument;
                            actorY = value;
                            break;
                        case 1:
                            bannerX = argument;
                            bannerY = value;
                            loaded = true;
                            break;
                        case 3:
                            offsetX[options2[14]] = argument;
                            offsetY[options2[14]] = value;
                            break;
                        case 4:
                            if (argument == -10) {
                                scrollX = GameCanvasBase.scrollOffsetX * 0;
                                loadSceneImage(22);
                                autoPlay = true;
                                quitPending = false;
                                HostGame.FreeMemory();
                            } else if (argument == -100) {
                                loadBackground();
                                autoPlay = false;
                                quitPending = false;
                                HostGame.FreeMemory();
                            } else if (argument == -11) {
                                scrollX = 0;
                                loadSceneImage(23);
                                quitPending = true;
                                loaded = false;
                                HostGame.FreeMemory();
                            } else if (argument == -99) {
                                loaded = false;
                                isActive = false;
                            } else if (argument == -98) {
                                loaded = true;
                                isActive = true;
                            } else {
                                // Plain scroll targets are relative and get shifted by hitCount.
                                // For example, an argument of 100 with a hitCount of 20 gives a
                                // scrollX of 80.
                                if (!cellFlags[i]) {
                                    argument -= hitCount;
                                }
                                scrollX = argument;
                            }
                            break;
                        default:
                            // Unhandled subtypes leave cellDone false, so the cell is visited
                            // again on every frame.
                            continue;
                    }
                    cellDone[i] = true;
                    break;

                // Calls resetAnim exactly once, then waits until animPhase is back to 0.
                case 9:
                    if (!cellFlags[i]) {
                        cellFlags[i] = true;
                        resetAnim();
                    }
                    if (animPhase == 0) {
                        cellDone[i] = true;
                    }
                    break;

                case 10:
                    if (grid[currentLayer][i][1] == 4) {
                        break;
                    }
                    if (!cellFlags[i]) {
                        // Moves 167 on by the queue entry mod 4. A queue entry of 6 gives message
                        // 169.
                        if (argument == 167) {
                            argument += (bubbleQueue[levelIndex] % 4);
                        }
                        // Message 178 picks from a block of 15 per level. The base is 178, 193 or
                        // 208, chosen by the thresholds 1200 and 2400 on cardGrid[cardRow][1]. For
                        // example, level 1, j = 4 and a value of 1500 give 193 + 15 + 4 = 212.
                        if (argument == 178) {
                            int level = extra - 0;
                            int j;
                            if (level == 0) {
                                j = GameCanvasBase.randomInt(15 - 15 * level);
                            } else {
                                j = GameCanvasBase.randomInt(15);
                            }
                            if (cardGrid[cardRow][1] >= 2400) {
                                argument = 208 + 15 * level + j;
                            } else if (cardGrid[cardRow][1] >= 1200) {
                                argument = 193 + 15 * level + j;
                            } else {
                                argument = 178 + 15 * level + j;
                            }
                        }
                        if (argument == 176) {
                            switch (bubbleQueue[levelIndex]) {
                                case 0:
                                    argument = 175;
                                    break;
                            }
                        }
                        showText(argument);
                        cellFlags[i] = true;
                    } else {
                        // Once the message is shown, screen 16 turns pages on its own whenever
                        // gridTimer (6000 ms per page) runs out.
                        switch (grid[currentLayer][i][1]) {
                            case 0:
                                if (currentScreen == 16) {
                                    gridTimer -= timeStep;
                                    if (gridTimer <= 0) {
                                        advanceMessage();
                                    }
                                }
                                break;
                            case 1:
                                loaded = true;
                                if (currentScreen == 16) {
                                    gridTimer -= timeStep;
                                    if (gridTimer <= 0) {
                                        advanceMessage();
                                    }
                                }
                                break;
                            case 3:
                                if (extra == 4) {
                                    extra = options2[14];
                                }
                                // autoPlay pulls the view back to 0. Otherwise, unless quitPending
                                // is set, the view snaps to page extra of width scrollOffsetX. An
                                // extra of 4 means page options2[14].
                                if (autoPlay && scrollX != GameCanvasBase.scrollOffsetX * extra) {
                                    scrollX = GameCanvasBase.scrollOffsetX * 0;
                                } else if (!quitPending && scrollX != GameCanvasBase.scrollOffsetX * extra) {
                                    scrollX = GameCanvasBase.scrollOffsetX * extra;
                                }
                                if (currentScreen == 16) {
                                    gridTimer -= timeStep;
                                    if (gridTimer <= 0) {
                                        advanceMessage();
                                    }
                                }
                                break;
                        }
                    }
                    // On screens other than 16, pressing key 4 or 5 turns the page.
                    if (currentScreen != 16) {
                        if (keyDownLatched[4] || keyDownLatched[5]) {
                            advanceMessage();
                        }
                    }
                    // The cell ends only after advanceMessage has hidden the last page.
                    if (!messageVisible) {
                        cellDone[i] = true;
                    }
                    break;

                // For subtype 0 the first frame only sets the flag. Later frames add timeStep
                // until argument ms have passed, then fall through to case 3 to finish. Subtype 3
                // finishes at once. Any other subtype never finishes.
                case 11:
                    switch (grid[currentLayer][i][1]) {
                        case 0:
                            if (!cellFlags[i]) {
                                cellFlags[i] = true;
                                break;
                            } else {
                                cellStamps[i] += timeStep;
                                if (cellStamps[i] < argument)
                                    break;
                            }
                        case 3:
                            cellDone[i] = true;
                            break;
                    }
                    break;

                // Standings and the result type are computed once. The cell then waits for key 4
                // or 5.
                case 16:
                    if (!cellFlags[i]) {
                        sortStandings();
                        decideResultType();
                        backgroundDrawn = true;
                        cellFlags[i] = true;
                    }
                    if (keyDownLatched[5] || keyDownLatched[4]) {
                        backgroundDrawn = false;
                        cellDone[i] = true;
                    }
                    break;
                case 15:
                    switch (subtype) {
                        case 0:
                            cellDone[i] = true;
                            break;
                        // Clears loaded, then falls through to finish like subtype 3.
                        case 1:
                            loaded = false;
                        case 3:
                            cellDone[i] = true;
                            break;
                    }
                    break;
                // Plain wait of argument ms. With an argument of 500 and a timeStep of 50 it lasts
                // 10 frames.
                case 1:
                    if (!cellFlags[i]) {
                        cellStamps[i] = argument;
                        cellFlags[i] = true;
                    }
                    cellStamps[i] = cellStamps[i] - timeStep;
                    if (cellStamps[i] <= 0 && cellFlags[i]) {
                        cellDone[i] = true;
                    }
                    break;

                // The scroll subtype slides scrollX left toward the target, stepping by
                // magnitudeBucket of the remaining distance. -105 means one scrollOffsetX to the
                // left of where the slide began. Any other negative target finishes the cell, but
                // this frame's step still applies.
                case 2:
                    if (grid[currentLayer][i][1] == 4) {
                        if (!cellFlags[i]) {
                            cellTimes[i] = scrollX;
                            cellFlags[i] = true;
                        }
                        if (argument == -102) {
                            argument = hitCount;
                        } else if (argument == -104) {
                            argument = bgWidth >> 1;
                        } else if (argument == -105) {
                            argument = cellTimes[i] - GameCanvasBase.scrollOffsetX;
                        } else if (argument < 0) {
                            cellDone[i] = true;
                        }
                        scrollX -= magnitudeBucket(scrollX - argument);
                        if (scrollX <= argument) {
                            cellDone[i] = true;
                        }
                        break;
                    }
                    if (!cellFlags[i]) {
                        switch (grid[currentLayer][i][1]) {
                            case 0:
                                cellTimes[i] = actorX;
                                break;
                            case 1:
                                cellTimes[i] = bannerX;
                                break;
                        }
                        cellFlags[i] = true;
                    }
                    if (argument == -102) {
                        argument = hitCount;
                    } else if (argument == -104) {
                        argument = bgWidth >> 1;
                    } else if (argument < 0) {
                        cellDone[i] = true;
                    }
                    // Moves at 70 px per second, truncated per frame. A timeStep of 50 gives 3 px.
                    // Frames shorter than 15 ms give 0 px.
                    stepDelta = (int) (GameFrame.timeStep * 70L / 1000L);
                    cellTimes[i] -= stepDelta;
                    if (cellTimes[i] <= argument) {
                        stepDelta = argument - cellTimes[i];
                        cellDone[i] = true;
                    }
                    // The sway phase advances 180 per second and wraps at 180. A timeStep of 50
                    // adds 9.
                    cellCounts[i] += (int) (GameFrame.timeStep * 180L / 1000L);
                    if (cellCounts[i] >= 180) {
                        cellCounts[i] -= 180;
                    }
                    switch (grid[currentLayer][i][1]) {
                        case 0:
                            actorX -= stepDelta;
                            actorY = getSwayOffset(cellCounts[i]);
                            break;
                        case 1:
                            bannerX -= stepDelta;
                            bannerY = getSwayOffset(cellCounts[i]);
                            break;
                    }
                    break;
                case 3:
                    // Mirror of case 2, moving right. Targets -103, -104 and -105 resolve the same
                    // way, with -105 lying one scrollOffsetX to the right.
                    if (grid[currentLayer][i][1] == 4) {
                        if (!cellFlags[i]) {
                            cellTimes[i] = scrollX;
                            cellFlags[i] = true;
                        }
                        if (argument == -103) {
                            argument = bgWidth - hitCount;
                        } else if (argument == -104) {
                            argument = bgWidth >> 1;
                        } else if (argument == -105) {
                            argument = cellTimes[i] + GameCanvasBase.scrollOffsetX;
                        } else if (argument < 0) {
                            cellDone[i] = true;
                        }
                        scrollX += magnitudeBucket(argument - scrollX);
                        if (scrollX >= argument) {
                            cellDone[i] = true;
                        }
                        break;
                    }
                    if (!cellFlags[i]) {
                        switch (grid[currentLayer][i][1]) {
                            case 0:
                                cellTimes[i] = actorX;
                                break;
                            case 1:
                                cellTimes[i] = bannerX;
                                break;
                        }
                        cellFlags[i] = true;
                    }
                    if (argument == -103) {
                        argument = bgWidth - hitCount;
                    } else if (argument == -104) {
                        argument = bgWidth >> 1;
                    }
                    stepDelta = (int) (GameFrame.timeStep * 70L / 1000L);
                    cellTimes[i] += stepDelta;
                    if (cellTimes[i] >= argument) {
                        stepDelta = cellTimes[i] - argument;
                        cellDone[i] = true;
                    }
                    cellCounts[i] += (int) (GameFrame.timeStep * 180L / 1000L);
                    if (cellCounts[i] >= 180) {
                        cellCounts[i] -= 180;
                    }
                    switch (grid[currentLayer][i][1]) {
                        case 0:
                            actorX += stepDelta;
                            actorY = getSwayOffset(cellCounts[i]);
                            break;
                        case 1:
                            bannerX += stepDelta;
                            bannerY = getSwayOffset(cellCounts[i]);
                            break;
                    }
                    break;
            }
        }
        for (int i = 0; i < grid[currentLayer].length; i++) {
            if (!cellDone[i]) {
                return;
            }
        }

        // Every per-cell array is rebuilt at the new layer's length, so all flags, timers and
        // counters start at zero or false.
        if (currentLayer < grid.length - 1) {
            currentLayer++;
            cellDone = new boolean[grid[currentLayer].length];
            cellTimes = new int[grid[currentLayer].length];
            cellStamps = new long[grid[currentLayer].length];
            cellCounts = new int[grid[currentLayer].length];
            cellFlags = new boolean[grid[currentLayer].length];
            for (int j = 0; j < grid[currentLayer].length; j++) {
                cellFlags[j] = false;
            }
            gridTimer = 0;
        } else {
            // After the last layer the script ends and the grid is released. A new script needs a
            // new grid and busy set to true.
            busy = false;
            grid = null;
            currentLayer = 0;
        }
    }

    /**
     * 函数：getSwayOffset()
     * 计算摆动动画的偏移量。
     */
    private int getSwayOffset(int angle) {
        // Integer division truncates toward zero, so small sine values give an offset of 0. The
        // sign is flipped so the result can be used directly as a y offset.
        return -(sinDegrees(angle) * 2) / 0x7f;
    }

    // 函数：showText()
    private void showText(int textId) {
        patchPalette(-1, -1, -1, textId);
    }

    /**
     * 函数：patchPalette()
     * 函数作用：转交给 layoutMessage() 构建对话框内容及布局尺寸。
     */
    private void patchPalette(int x, int y, int width, int msgId) {
        layoutMessage(x, y, width, msgId);
    }

    /**
     * 函数：layoutMessage()
     * 函数作用：构建游戏对话框内容及布局尺寸。
     */
    private void layoutMessage(int x, int y, int width, int msgId) {
        // Room for four text lines and three gaps, plus 4 px padding on each side. The +4 offsets
        // in paintMessageLog rely on this padding.
        panelHeight = 4 * GameCanvasBase.charHeight
                + 3 * GameCanvasBase.lineSpacing + 8;
        if (width == -1) {
            panelWidth = defaultWidth;
        } else {
            panelWidth = width;
        }
        if (x == -1) {
            // Centres the panel within scrollOffsetX.
            panelX = (GameCanvasBase.scrollOffsetX - panelWidth) >> 1;
        } else {
            panelX = x;
        }
        if (y == -1) {
            // The panel's bottom edge sits on baseY2.
            panelY = baseY2 - panelHeight;
        } else {
            panelY = y;
        }
        lastBonus = 0;
        // Wraps to the inner width, leaving 4 px padding per side.
        GameCanvasBase.wrapText(buildMessage(msgId), panelWidth - 8);
        messageId = msgId;

        // 每页 4 行，统计页数
        while (GameCanvasBase.textLines.size() - bonusIndex * 4 > 0) {
            bonusIndex += 1;
        }
        messageVisible = true;
        gridTimer = 6 * 1000;
        if (currentScreen != 16) {
            setSoftKeys(1, 0);
        }
    }

    /**
     * 函数：paintMessageLog()
     * 函数作用：绘制游戏消息提示框。
     */
    private void paintMessageLog(Graphics g) {
        drawNodeFrame(g, panelX, panelY, panelWidth, panelHeight, 12058631);
        for (int i = 0; i < 4; i++) {
            // Page lastBonus shows lines lastBonus*4 to lastBonus*4+3. Missing lines on a short
            // last page are skipped. Anchor 20 is TOP|LEFT.
            int startIndex = lastBonus * 4 + i;
            if (startIndex >= GameCanvasBase.textLines.size()) {
                continue;
            }

            GameCanvasBase.drawText(g, GameCanvasBase.textLines.elementAt(startIndex)
                            .toString(), panelX + 4, panelY + 4
                            + i * (GameCanvasBase.charHeight + GameCanvasBase.lineSpacing),
                    20);
        }
    }

    // 函数：advanceMessage()
    private static void advanceMessage() {
        lastBonus++;
        gridTimer = 6 * 1000;
        // After the last page the panel is hidden and textLines is dropped. paintMessageLog must
        // not run while messageVisible is false.
        if (lastBonus >= bonusIndex) {
            messageVisible = false;

            GameCanvasBase.textLines = null;
            bonusIndex = 0;
            gridTimer = 0;
        }
    }

    /**
     * 函数：startEffect()
     * 函数作用：启动游戏音效播放。
     */
    private static void startEffect(int noteId) {
        int soundId = noteId + 0;
        GameFrame.options.playSound(soundId, false);
        GameCanvasBase.updateKeyState(GameFrame.bubbleColors[GameFrame.bubbleQueue[GameFrame.levelIndex]]
                + GameFrame.bubbleQueue[GameFrame.levelIndex]);

    }

    /**
     * 函数：paintDialog()
     * 函数作用：绘制游戏系统消息。
     */
    private void paintDialog(Graphics g) {
        if (dialogText == null) {
            return;
        }
        int dialogWidth = GameCanvasBase.measureText(dialogText) + 8;
        int boxHeight = selectGlyph(1);
        int dialogX = (GameCanvasBase.scrollOffsetX - dialogWidth) >> 1;
        // The box's top is placed so that its height sits above the computed line.
        int dialogY = ((2 * GameCanvasBase.viewWidth) / 3) - GameCanvasBase.viewHeight - boxHeight;
        boolean singleLine = true;
        int newlineIndex;
        // Only the first newline splits the text. The box width follows whichever line has more
        // characters, not whichever measures wider. Both lines are centred on scrollOffsetX / 2
        // with anchor 17 (TOP|HCENTER).
        if ((newlineIndex = dialogText.indexOf("\n")) != -1) {
            singleLine = false;
            boxHeight = selectGlyph(2);
            String firstLine = dialogText.substring(0, newlineIndex);
            String secondLine = dialogText.substring(newlineIndex + 1, dialogText.length());
            int lineWidth = dialogWidth;
            int lineX = dialogX;
            if (firstLine.length() > secondLine.length()) {
                lineWidth = GameCanvasBase.measureText(firstLine) + 8;
                lineX = (GameCanvasBase.scrollOffsetX - lineWidth) >> 1;
            } else {
                lineWidth = GameCanvasBase.measureText(secondLine) + 8;
                lineX = (GameCanvasBase.scrollOffsetX - lineWidth) >> 1;
            }
            drawNodeFrame(g, lineX, dialogY, lineWidth, boxHeight, 12058631);
            int lineY = dialogY + 4;
            GameCanvasBase.drawText(g, firstLine, (GameCanvasBase.scrollOffsetX >> 1), lineY, 17);
            lineY += GameCanvasBase.charHeight + GameCanvasBase.lineSpacing;
            GameCanvasBase.drawText(g, secondLine, (GameCanvasBase.scrollOffsetX >> 1), lineY, 17);
        }

        if (singleLine) {
            drawNodeFrame(g, dialogX, dialogY, dialogWidth, boxHeight, 12058631);
            // Anchor 3 (HCENTER|VCENTER) centres the single line inside the box.
            GameCanvasBase.drawText(g, dialogText, (GameCanvasBase.scrollOffsetX >> 1),
                    dialogY + (boxHeight >> 1), 3);
        }

    }

    // 函数：pickRandomSlot()
    private static int pickRandomSlot() {
        int value = -1;
        int range = 9;
        // Returns 1 to range. On screen 25 the range is 3, 6 or 9 by difficulty; elsewhere it is
        // always 9. Any draw outside 0 to 8 returns -1.
        if (GameFrame.currentScreen == 25) {
            if (GameFrame.difficulty == 0) {
                range = 3;
            } else if (GameFrame.difficulty == 1) {
                range = 6;
            } else {
                range = 9;
            }
        }
        switch (GameCanvasBase.randomInt(range)) {
            case 0:
                value = 1;
                break;
            case 1:
                value = 2;
                break;
            case 2:
                value = 3;
                break;
            case 3:
                value = 4;
                break;
            case 4:
                value = 5;
                break;
            case 5:
                value = 6;
                break;
            case 6:
                value = 7;
                break;
            case 7:
                value = 8;
                break;
            case 8:
                value = 9;
                break;
        }
        return value;
    }

    // 函数：toZeroBased()
    private static int toZeroBased(int slotId) {
        // Maps slots 1 to 9 onto 0 to 8. Any other value gives -1.
        int id = -1;
        switch (slotId) {
            case 1:
                id = 0;
                break;
            case 2:
                id = 1;
                break;
            case 3:
                id = 2;
                break;
            case 4:
                id = 3;
                break;
            case 5:
                id = 4;
                break;
            case 6:
                id = 5;
                break;
            case 7:
                id = 6;
                break;
            case 8:
                id = 7;
                break;
            case 9:
                id = 8;
                break;
        }
        return id;
    }

    // 函数：handleHit()
    private static void handleHit(int row, int col) {
        // A hit puts the cell in state 0 with 350 ms left. updateTimers then walks it through
        // states 1 to 3 and clears it.
        GameFrame.bubbleGrid[row][col][1] = 0;
        GameFrame.bubbleGrid[row][col][2] = 350;
        if (GameFrame.autoFire2) {
            GameFrame.comboCount3 += 1;
            return;
        }
        // The combo bonus is capped at 10, so each hit scores from 10 (first hit) up to 19 (tenth
        // hit and later). comboCount2 must be between 1 and 3 to index roundScores.
        if (GameFrame.comboBonus < 10) {
            GameFrame.comboBonus += 1;
        }
        GameFrame.totalPenalty += GameFrame.comboBonus - 1;
        GameFrame.roundScores[GameFrame.comboCount2 - 1] += 10 + GameFrame.comboBonus
                - 1;
    }

    // 函数：markCellMissed()
    private static void markCellMissed(int row, int col) {
        // A miss puts the cell in state 4 for 700 ms. It then passes through state 5 and is
        // cleared.
        GameFrame.bubbleGrid[row][col][1] = 4;
        GameFrame.bubbleGrid[row][col][2] = 700;
        if (!GameFrame.keepCombo) {
            GameFrame.comboBonus = 0;
        }
    }

    public long moveCooldown = 0L;

    public int highlightIndex = 0;

    public int swayPhase = 0;

    public boolean moveReady = true;

    public int moveOriginX = 0;

    public int moveRange = 0;

    public int moveDelayMs = 5000;

    public int moveSpeed = 30;

    public int typeColumn = 0;

    public int rangeColumn = 1;

    public int roundsWon = 0;

    // 函数：updateTimers()
    private void updateTimers() {
        // A skip request returns before any timer below advances for this frame.
        if (keyDownLatched[6]) {
            startGame();
        }
        if (hintShown && keyDownLatched[17]) {
            GameFrame.options.stopSound(-1);
            releaseImages2();
            scrollX = animValue;
            canInput = true;
            gameStarted = true;
            drawPending = false;
            return;
        }
        if (!autoFire2) {
            if (animPhase != 0) {
                advanceAnim();
            }
        }
        // A state of -1 marks an empty cell. When a cell's timer expires, states 3 and 5 clear it;
        // other states step up, getting 350 ms below state 4 and 700 ms from state 4 on. A hit
        // therefore stays visible for 4 × 350 = 1400 ms, and a miss for 2 × 700 = 1400 ms.
        if (bubbleGrid != null) {
            for (int i = 0; i < bubbleGrid.length; i++) {
                for (int j = 0; j < bubbleGrid[i].length; j++) {
                    if (bubbleGrid[i][j][1] == -1) {
                        continue;
                    }
                    bubbleGrid[i][j][2] -= GameFrame.timeStep;
                    if (bubbleGrid[i][j][2] <= 0) {
                        if (bubbleGrid[i][j][1] == 3 || bubbleGrid[i][j][1] == 5) {
                            bubbleGrid[i][j][0] = 0;
                            bubbleGrid[i][j][1] = -1;
                        } else {
                            bubbleGrid[i][j][1] += 1;
                            if (bubbleGrid[i][j][1] < 4) {
                                bubbleGrid[i][j][2] = 350;
                            } else {
                                bubbleGrid[i][j][2] = 700;
                            }
                        }
                    }
                }
            }
        }
        if (!autoFire2) {
            // 0xb4 is 180, the same phase range used for sway in runScript.
            swayPhase += (int) (GameFrame.timeStep * 0xb4 / 1000);
            if (swayPhase >= 0xb4) {
                swayPhase -= 0xb4;
            }
            // Pattern 2 walks the actor and the view left at moveSpeed px per second. It stops
            // past moveOriginX + moveRange (a negative range) or at the hitCount edge. A speed of
            // 30 and a timeStep of 50 give 1 px per frame.
            if (highlightIndex == 2) {
                if (moveReady) {
                    if (actorX >= moveOriginX + moveRange && actorX > hitCount) {
                        actorX -= (int) (GameFrame.timeStep * moveSpeed) / 1000;
                        scrollX -= (int) (GameFrame.timeStep * moveSpeed) / 1000;
                        actorY = getSwayOffset(swayPhase);
                    } else {
                        moveCooldown = moveDelayMs;
                        moveReady = false;
                    }
                }
            }
            // Pattern 3 walks right, up to moveOriginX + moveRange or to bgWidth - hitCount.
            if (highlightIndex == 3) {
                if (moveReady) {
                    if (actorX <= bgWidth - hitCount && actorX <= moveOriginX + moveRange) {
                        actorX += (int) (GameFrame.timeStep * moveSpeed) / 1000;
                        scrollX += (int) (GameFrame.timeStep * moveSpeed) / 1000;
                        actorY = getSwayOffset(swayPhase);
                    } else {
                        moveCooldown = moveDelayMs;
                        moveReady = false;
                    }
                }
            }
            // After moveDelayMs of cooldown, a random row of movePatterns sets the next direction
            // and range, measured from the current actorX.
            if (moveCooldown <= 0 && !moveReady) {
                moveReady = true;
                int moveIndex = GameCanvasBase.randomInt(movePatterns.length);
                highlightIndex = movePatterns[moveIndex][typeColumn];
                moveRange = movePatterns[moveIndex][rangeColumn];
                moveOriginX = actorX;
            }
            if (moveCooldown > 0) {
                moveCooldown -= GameFrame.timeStep;
            }
        }
        animationFrame -= (int) GameFrame.timeStep;
        if (animationFrame <= 0) {
            // While aiming, the counter steps every 300 ms and aiming ends after three steps.
            if (aiming) {
                comboCount += 1;
                if (comboCount >= 3) {
                    GameFrame.aiming = false;
                    animationFrame = 0;
                    GameFrame.comboCount = 0;
                    return;
                }
                animationFrame = 300;
            } else {
                GameFrame.comboCount -= 1;
                animationFrame = 300;
            }
        }
    }

    private void beginRound() {
        // Hands out an 8 s countdown. updateRoundTimer swaps the text at 2 s and at 1 s and starts
        // the level at 0.
        fadeOut = true;
        GameFrame.comboBonus = 0;
        roundBonus = 0;
        loadImages();
        elapsed = 0L;
        angle = 0L;
        playerHp = 0;
        angleDeg = 0;
        comboCount3 = 0;
        countdownActive = true;
        blinkTimer = 8 * 1000L;
        // The "\n" makes paintDialog draw a two-line box. The number comes from aimTable[aimRow],
        // with the column chosen through cardTypeMap.
        dialogText = GameCanvasBase.stringTable[20 + aimRow] + "\n" + GameCanvasBase.stringTable[62] + " " + aimTable[aimRow][GameFrame.cardTypeMap[GameFrame.bubbleQueue[GameFrame.levelIndex]]] + " " + GameCanvasBase.stringTable[63];
        scrollX = animValue;
        setSoftKeys(-1, 10);
        setupRound();
    }

    // 函数：updateRoundTimer()
    private boolean updateRoundTimer() {
        // Returns true only on the frame the countdown runs out, and clears countdownActive then.
        blinkTimer -= timeStep;
        if (blinkTimer <= 0) {
            startLevel(aimRow);
            roundsWon++;
            options.playSound(aimRow + 3, false);
            blinkTimer = 0;
            countdownActive = false;
            return true;
        } else if (blinkTimer <= 1000) {
            dialogText = GameCanvasBase.stringTable[50];
        } else if (blinkTimer <= 2 * 1000) {
            dialogText = GameCanvasBase.stringTable[49];
        }
        return false;
    }

    /**
     * 函数：restartLevel()
     * 函数作用：重新开始游戏关卡，重置画面状态和所有实体状态。
     */
    private void restartLevel() {
        roundBonus = 0;
        GameFrame.fadeOut = true;
        GameFrame.comboBonus = 0;
        if (!GameFrame.autoFire2) {
            releaseImages();
            introShown = true;
        }
        GameFrame.comboCount2 = 0;
        // Reseeds on every restart, so sequences differ between runs.
        GameCanvasBase.seedRandom(System.currentTimeMillis());
        autoPlay = false;
        quitPending = false;
        loadImages();
        changeState(20);
        if (!GameFrame.autoFire2) {
            // Centres the view on the actor using the same hitCount-relative convention runScript
            // uses for scroll targets.
            scrollX = (bgWidth >> 1) - hitCount;
        }
        actorX = bgWidth >> 1;
        actorY = 0;
        elapsed = 0L;
        angle = 0L;
        playerHp = 0;
        angleDeg = 0;
        for (int i = 0; i < 3; i++) {
            GameFrame.roundScores[i] = 0;

        }
        // roundScores is cleared before startEffect runs.
        startEffect(GameFrame.bubbleColors[GameFrame.bubbleQueue[GameFrame.levelIndex]]);
        if (!GameFrame.autoFire2 && !GameFrame.hintShown) {
            highlightIndex = 3;
        }
        setSoftKeys(-1, 10);
    }

}
