import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameFrame extends GameCanvasBase {
  public static SoundManager soundManager;
  public static boolean paused = false;
  public static boolean showHelp = false;
  public static boolean hasSaved = false;
  public static int lastX;
  public static int yPos = 0;
  public static int ySelect = -1;
  public static long lastTick = 0L;
  public static long curTime;
  public static long diffTime;
  public static boolean resourcesLoaded = false;
  private static int iconColWidth;
  private static int dialogColWidth;
  public static int animTick = 0;
  public static int subDir = 0;
  public static int curFrame = -1;
  public static int previousFrame = -1;
  public static int drumHit;
  private static int offX = 0;
  private static int offY = 0;
  public static int pressX = -2;
  public static int pressY = -2;
  public static int releaseX = -2;
  public static int releaseY = -2;
  public static int selectIndex = -1;
  public static int hint = -1;
  public static int menuScroll;
  public static boolean confirmMode = false;
  public static boolean resumeAvailable = true;
  private boolean repaintQueued = false;
  private boolean painting = false;
  public static final byte[] diffTable = new byte[]{(byte) 0, (byte) 4, (byte) 0, (byte) 3, (byte) 0, (byte) 3, (byte) 1, (byte) 2, (byte) 1, (byte) 4, (byte) 4, (byte) 4, (byte) 4, (byte) 4, (byte) 4, (byte) 4, (byte) 4, (byte) 4, (byte) 4, (byte) 4, (byte) 4, (byte) 4, (byte) 4, (byte) 4};
  public static final byte[][] diffTable2 = new byte[][]{{(byte) 1, (byte) 1, (byte) 1}, {(byte) 1, (byte) 2, (byte) 1}, {(byte) 2, (byte) 2, (byte) 2}, {(byte) 2, (byte) 3, (byte) 2}, {(byte) 3, (byte) 2, (byte) 3}, {(byte) 3, (byte) 3, (byte) 3}};
  private static boolean introShown = false;
  private static Image[][] levelImages = new Image[2][1];
  public static int levelSlot;
  public static int stageIndex;
  private static int walkOffset;
  private static int startIndex;
  private static int starCount;
  private static int progress;
  private static int level;
  public static int[] picks = new int[5];
  public static boolean handActive = false;
  public static boolean resultShown = false;
  public static boolean hitFlag = false;
  public static boolean missFlag = false;
  private static boolean[] inputState = new boolean[2];
  public static int hitCount = 0;
  public static int trackIndex = 0;
  /**
   * Rows follow trackIndex and columns follow the tier. Each value is the hit target shown as
   * remaining.
   */
  public static final int[][] wpm = new int[][]{{18, 30, 44}, {8, 15, 23}, {20, 29, 38}, {18, 34, 42}, {25, 40, 41}};
  /**
   * Indexed [slot][i] = {flag, x}. The entry whose flag is 0 gives the round's start position.
   */
  private static final int[][][] startPositions = new int[][][]{{{1, 0}, {0, 56}, {2, 115}, {3, 160}}, {{0, 0}, {1, 40}, {2, 110}, {3, 160}}};
  public static int[] cat;
  public static int[] linePos;
  public static int lineupCount = 0;
  public static int lineupIndex;
  private static int[][][] slots = (int[][][]) null;
  public static boolean forceOverlay = false;
  public static boolean hideOverlay = false;
  public static int tickCount = 0;
  public static int frameCount = 0;
  public static int delayCount = 0;
  public static boolean pulseActive = true;
  public static boolean pulseFalling = false;
  public static int pulseLevel = 0;
  /**
   * Maps linePos 0 to 5 to tiers 0 to 2. The tier is the column of wpm and the row of
   * spawnPatterns.
   */
  public static int[] tierForLevel = {0, 0, 0, 1, 1, 2};
  public static int patternStep = 0;
  public static int roundIndex = 0;
  public static int patternRow = 0;
  /**
   * Rows run from sparse to dense: 7, 10 and 14 spawn steps out of 16.
   */
  public static final boolean[][] spawnPatterns = {{true, false, true, false, true, false, false, false, true, true, false,
      false, true, false, false, true},
      {true, false, true, false, true, true, false, true, false, true, true, true, false, true, true, false},
      {true, true, true, true, true, true, true, false, true, true, true, true, true, false, true, true}};
  public static boolean resumeBlocked = false;
  public static long timerStart = 0L;
  private static boolean firstRun = true;
  private static boolean menuDirty = false;
  private static boolean redrawAll = true;
  private static String saveData;
  private static boolean showEffects;
  private static boolean introMode;
  private static int[] playerX;
  private static int[] playerYOffset;
  private static boolean playerVisible;
  private static boolean sceneReady;
  private static int dictEntries;
  private static boolean showOverlayPanel;
  private static boolean showSummary;
  public static boolean menuMusicPending;
  public static int leftX;
  public static int topY;

  /**
   * The pause menu wins over the confirm menu, which wins over per-frame drawing. Both menus
   * return early, so the message, overlay, lineup and log layers at the end are skipped for them.
   * An exception anywhere ends this frame's drawing without reaching the caller.
   */
  private void renderState(Graphics g) {
    try {
      clearMenu();
      if (paused) {
        GameCanvasBase.resetTranslation(g);
        drawMenuPanel(g, (int) 48);
        addMenuItem(999, GameCanvasBase.stringTable[43]);
        // resumeAvailable stays false until a gameplay frame (16 to 18) sets it back. Until then
        // the confirm menu offers item 51 instead of 50.
        if (resumeBlocked) {
          resumeAvailable = false;
        }
        drawMenuItems(g);
        // The cursor is drawn only on screens wider than 101 pixels. Frame 40 draws it regardless.
        if (GameCanvasBase.scrollOffsetX > 101) {
          drawCursor(g, topY, leftX + lastX * iconColWidth + GameCanvasBase.charHeight / 2 + dialogColWidth, 6);
        }
        drawTitleBar(g);
        return;
      } else if (confirmMode && !isShopState(curFrame)) {
        drawMenuPanel(g, (int) 11);
        if (resumeAvailable) {
          addMenuItem(50, GameCanvasBase.stringTable[43]);
          if (handActive) {
            addMenuItem(53, GameCanvasBase.stringTable[36]);
          }
        } else {
          addMenuItem(51, GameCanvasBase.stringTable[35]);
        }
        if (SoundManager.isEnabled()) {
          addMenuItem(11, GameCanvasBase.stringTable[40]);
        } else {
          addMenuItem(11, GameCanvasBase.stringTable[41]);
        }
        addMenuItem(4, GameCanvasBase.stringTable[18]);
        addMenuItem(52, GameCanvasBase.stringTable[13]);
        drawMenuItems(g);
        if (GameCanvasBase.scrollOffsetX > 101) {
          drawCursor(g, topY, leftX + lastX * iconColWidth + GameCanvasBase.charHeight / 2 + dialogColWidth, 6);
        }
        drawTitleBar(g);
        return;
      } else {
        switch (curFrame) {
          case 0:
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            break;
          case 1:
          case 4:
            if (!resourcesLoaded) {
                drawLoadingScreen(g);
                break;
            }
            int yEdge = 0;
            drawTransition(g);
            // Frame 1 ends after the progress bar without a title bar. Frame 4 goes on to draw it.
            if (curFrame == 1) {
                // Multiplying before dividing keeps small drumHit values from truncating to 0.
                // With width 176 and drumHit 6 the bar is 88 wide and starts at 44, centred.
                int barW = GameCanvasBase.scrollOffsetX * drumHit / 12;
                // scrollOffsetX is the horizontal extent and viewWidth the vertical one, here and
                // throughout this class.
                g.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                g.setColor(12058631);
                g.fillRect((GameCanvasBase.scrollOffsetX - barW) / 2, GameCanvasBase.viewWidth - (GameCanvasBase.charHeight + 4), barW, GameCanvasBase.charHeight + 4);
                break;
            }
            drawTitleBar(g);
            break;
          case 3:
            drawMenuPanel(g, (int) 37);
            addMenuItem(110, GameCanvasBase.stringTable[40]);
            addMenuItem(111, GameCanvasBase.stringTable[41]);
            drawMenuItems(g);
            if (GameCanvasBase.scrollOffsetX > 101) {
                drawCursor(g, topY, leftX + lastX * iconColWidth + GameCanvasBase.charHeight / 2 + dialogColWidth, 6);
            }
            drawTitleBar(g);
            break;
          case 5:
            // The flag is set on every paint of frame 13, so menu music restarts once each time
            // frame 5 follows it.
            if (menuMusicPending) {
                GameFrame.startSound(8, true);
                menuMusicPending = false;
            }
            drawPanel(g, null, false);
            if (saveData != "") {
                addMenuItem(0, GameCanvasBase.stringTable[43]);
            }
            addMenuItem(1, GameCanvasBase.stringTable[73]);
            addMenuItem(2, GameCanvasBase.stringTable[70]);
            addMenuItem(3, GameCanvasBase.stringTable[28]);
            addMenuItem(4, GameCanvasBase.stringTable[18]);
            addMenuItem(5, GameCanvasBase.stringTable[27]);
            if (HostGame.isGetMoreGamesEnabled) {
                addMenuItem(6, GameCanvasBase.stringTable[79]);
            }
            addMenuItem(7, GameCanvasBase.stringTable[13]);
            drawMenuItems(g);
            if (GameCanvasBase.scrollOffsetX > 101) {
                drawCursor(g, topY, leftX + lastX * iconColWidth + GameCanvasBase.charHeight / 2 + dialogColWidth, 6);
            }
            setSoftKeys(1, 2);
            drawTitleBar(g);
            break;
          case 9:
            drawMenuPanel(g, (int) 28);
            if (SoundManager.isEnabled()) {
                addMenuItem(11, GameCanvasBase.stringTable[40]);
            } else {
                addMenuItem(11, GameCanvasBase.stringTable[41]);
            }
            drawMenuItems(g);
            if (GameCanvasBase.scrollOffsetX > 101) {
                drawCursor(g, topY, leftX + lastX * iconColWidth + GameCanvasBase.charHeight / 2 + dialogColWidth, 6);
            }
            drawTitleBar(g);
            break;
          case 11:
          case 1013:
            if (curFrame == 1013) {
                clearLowerScreen(g);
                drawBackdrop(g, -offX, 0);
            } else {
                drawFullBackground(g);
            }
            drawScrollingText(g);
            drawBanner(g, GameCanvasBase.stringTable[27]);
            drawTitleBar(g);
            break;
          case 12:
            drawMenuPanel(g, (int) 29);
            addMenuItem(90, GameCanvasBase.stringTable[15]);
            addMenuItem(91, GameCanvasBase.stringTable[16]);
            drawMenuItems(g);
            if (GameCanvasBase.scrollOffsetX > 101) {
                drawCursor(g, topY, leftX + lastX * iconColWidth + GameCanvasBase.charHeight / 2 + dialogColWidth, 6);
            }
            drawTitleBar(g);
            break;
          case 13:
            menuMusicPending = true;
            paintMenu(g);
            drawTitleBar(g);
            break;
          case 14:
            drawTree(g);
            drawTitleBar(g);
            break;
          case 15:
            drawResults(g);
            // The prompt is drawn only when the message log is empty, since the log is drawn on
            // top afterwards.
            if (dictEntries == 0) {
                drawResultsPrompt(g);
            }
            drawTitleBar(g);
            break;
          case 16:
          case 17:
          case 18:
            // Entering a gameplay frame makes resume available again after a resumeBlocked pause.
            resumeAvailable = true;
            if (sceneReady) {
                try {
                    drawBackground(g);
                    g.setClip(offX, offY, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                    if (introMode) {
                        for (int i = 0; i < 1; i++) {
                            if (offX >= 0 * GameCanvasBase.scrollOffsetX && offX + GameCanvasBase.scrollOffsetX >= 1 * GameCanvasBase.scrollOffsetX || offX <= 0 * GameCanvasBase.scrollOffsetX && offX + GameCanvasBase.scrollOffsetX * 2 >= 1 * GameCanvasBase.scrollOffsetX) {
                                g.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                                // Anchor 20 is Graphics.TOP | Graphics.LEFT. The image is centred
                                // horizontally and its bottom edge sits on top of the bottom bar.
                                g.drawImage(levelImages[0][0],
                                        (GameCanvasBase.scrollOffsetX >> 1) + 0 * GameCanvasBase.scrollOffsetX - (levelImages[0][0].getWidth() >> 1) - offX,
                                        GameCanvasBase.viewWidth - GameCanvasBase.bottomBarHeight - levelImages[0][0].getHeight(), 20);
                            }
                        }
                    } else if (playerVisible) {
                        drawMeter(g);
                        if (showEffects) {
                            drawPlayerEffects(g);
                        }
                        g.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                        // The player image is chosen by cat[14], centred on its converted x and
                        // bottom-aligned above the bar, plus a per-player vertical offset.
                        g.drawImage(levelImages[0][cat[14]],
                                toScreenX(playerX[cat[14]]) - (levelImages[0][cat[14]].getWidth() >> 1),
                                GameCanvasBase.viewWidth - GameCanvasBase.bottomBarHeight - levelImages[0][cat[14]].getHeight() + playerYOffset[cat[14]], 20);
                    } else {
                        // Separate try blocks let effects still draw when the meter throws.
                        try {
                            drawMeter(g);
                        } catch (Exception e) {}
                        try {
                            drawPlayerEffects(g);
                        } catch (Exception e) {}
                    }
                } catch (Exception e) {}
            } else {
                // Until the scene is ready the view is filled black.
                g.setColor(0);
                g.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                g.fillRect(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
            }
            drawTitleBar(g);
            break;
          case 19:
            if (sceneReady) {
                drawBackground(g);
                g.setClip(offX, offY, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                drawMeter(g);
                drawPlayerEffects(g);
                if (showSummary) {
                    drawSummary(g);
                }
            } else {
                g.setColor(0);
                g.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                g.fillRect(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
            }
            drawTitleBar(g);
            break;
          case 20:
            drawBackground(g);
            g.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
            if (handActive) {
                g.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
                // The player x scales the distance from offX by 3/2. With starCount 124 and offX
                // 20 it is 156.
                g.drawImage(levelImages[0][cat[14]], (starCount - offX) * 3 / 2,
                        GameCanvasBase.viewWidth - GameCanvasBase.bottomBarHeight - levelImages[0][cat[14]].getHeight(), 20);
            }
            if (!handActive) {
                drawMeter(g);
            }
            drawIntroRound(g);
            drawTitleBar(g);
            break;
          case 21:
            drawBackground(g);
            g.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
            if (handActive) {
                if (!resultShown) {
                    int remaining;
                    // Hits still needed are the target in wpm for this track and tier, minus hits
                    // so far, floored at 0. With trackIndex 0 and linePos 3, the tier is 1, so the
                    // target is 30; after 12 hits it shows 18.
                    if ((remaining = wpm[trackIndex][tierForLevel[linePos[levelSlot]]] - hitCount) <= 0) {
                        remaining = 0;
                    }
                    // The zero pad is chosen before the floor, so 7 seconds shows "07" and a clock
                    // still before timerStart shows "00".
                    long seconds = (GameFrame.nowMillis - timerStart) / 1000L;
                    String pad = "";
                    if (seconds < 10L) {
                        pad = "0";
                    }
                    if (seconds <= 0L) {
                        seconds = 0L;
                    }
                    String timeText = new StringBuffer().append(pad).append(seconds).toString();
                    drawInfoBar(g, replaceToken(GameCanvasBase.stringTable[65], "$time$", new StringBuffer().append("").append(timeText).toString()),
                            replaceToken(GameCanvasBase.stringTable[64], "$remaining$", new StringBuffer().append("").append(remaining).toString()),
                            false);
                }
                g.drawImage(levelImages[0][cat[14]], (starCount - offX) * 3 / 2,
                        GameCanvasBase.viewWidth - GameCanvasBase.bottomBarHeight - levelImages[0][cat[14]].getHeight(), 20);
            } else {
                drawMeter(g);
            }
            drawFallingItems(g);
            if (!hideOverlay) {
                drawFallingHud(g);
            }
            drawTitleBar(g);
            break;
          case 22:
            drawBackground(g);
            g.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
            if (handActive) {
                if (!resultShown) {
                    int remaining;
                    if ((remaining = wpm[trackIndex][tierForLevel[linePos[levelSlot]]] - hitCount) <= 0) {
                        remaining = 0;
                    }
                    long seconds = (GameFrame.nowMillis - timerStart) / 1000L;
                    String pad = "";
                    if (seconds < 10L) {
                        pad = "0";
                    }
                    if (seconds <= 0L) {
                        seconds = 0L;
                    }
                    String timeText = new StringBuffer().append(pad).append(seconds).toString();
                    drawInfoBar(g, replaceToken(GameCanvasBase.stringTable[65], "$time$", new StringBuffer().append("").append(timeText).toString()),
                            replaceToken(GameCanvasBase.stringTable[64], "$remaining$", new StringBuffer().append("").append(remaining).toString()),
                            false);
                }
                g.drawImage(levelImages[0][cat[14]], (starCount - offX) * 3 / 2,
                        GameCanvasBase.viewWidth - GameCanvasBase.bottomBarHeight - levelImages[0][cat[14]].getHeight(), 20);
            } else {
                drawMeter(g);
            }
            if (!hideOverlay) {
                drawSortingHud(g);
            }
            drawSortingItems(g);
            drawTitleBar(g);
            break;
          case 23:
            drawBackground(g);
            g.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
            if (handActive) {
                if (!resultShown) {
                    int remaining;
                    if ((remaining = wpm[trackIndex][tierForLevel[linePos[levelSlot]]] - hitCount) <= 0) {
                        remaining = 0;
                    }
                    long seconds = (GameFrame.nowMillis - timerStart) / 1000L;
                    String pad = "";
                    if (seconds < 10L) {
                        pad = "0";
                    }
                    if (seconds <= 0L) {
                        seconds = 0L;
                    }
                    String timeText = new StringBuffer().append(pad).append(seconds).toString();
                    drawInfoBar(g, replaceToken(GameCanvasBase.stringTable[65], "$time$", new StringBuffer().append("").append(timeText).toString()),
                            replaceToken(GameCanvasBase.stringTable[64], "$remaining$", new StringBuffer().append("").append(remaining).toString()),
                            false);
                }
                g.drawImage(levelImages[0][cat[14]], (starCount - offX) * 3 / 2,
                        GameCanvasBase.viewWidth - GameCanvasBase.bottomBarHeight - levelImages[0][cat[14]].getHeight(), 20);
            } else {
                drawMeter(g);
            }
            drawSlotRound(g);
            // forceOverlay shows the slot HUD even while hideOverlay is set.
            if (!hideOverlay || forceOverlay) {
                drawSlotHud(g);
            }
            drawTitleBar(g);
            break;
          case 24:
            drawBackground(g);
            g.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
            if (handActive) {
                if (!resultShown) {
                    int remaining;
                    if ((remaining = wpm[trackIndex][tierForLevel[linePos[levelSlot]]] - hitCount) <= 0) {
                        remaining = 0;
                    }
                    long seconds = (GameFrame.nowMillis - timerStart) / 1000L;
                    String pad = "";
                    if (seconds < 10L) {
                        pad = "0";
                    }
                    if (seconds <= 0L) {
                        seconds = 0L;
                    }
                    String timeText = new StringBuffer().append(pad).append(seconds).toString();
                    drawInfoBar(g, replaceToken(GameCanvasBase.stringTable[65], "$time$", new StringBuffer().append("").append(timeText).toString()),
                            replaceToken(GameCanvasBase.stringTable[64], "$remaining$", new StringBuffer().append("").append(remaining).toString()),
                            false);
                }
                g.drawImage(levelImages[0][cat[14]], (starCount - offX) * 3 / 2,
                        GameCanvasBase.viewWidth - GameCanvasBase.bottomBarHeight - levelImages[0][cat[14]].getHeight(), 20);
            } else {
                drawMeter(g);
            }
            drawCatchRound(g);
            drawTitleBar(g);
            break;
          case 25:
            drawBackground(g);
            g.setClip(0, 0, GameCanvasBase.scrollOffsetX, GameCanvasBase.viewWidth);
            if (handActive) {
                if (!resultShown) {
                    int remaining;
                    if ((remaining = wpm[trackIndex][tierForLevel[linePos[levelSlot]]] - hitCount) <= 0) {
                        remaining = 0;
                    }
                    long seconds = (GameFrame.nowMillis - timerStart) / 1000L;
                    String pad = "";
                    if (seconds < 10L) {
                        pad = "0";
                    }
                    if (seconds <= 0L) {
                        seconds = 0L;
                    }
                    String timeText = new StringBuffer().append(pad).append(seconds).toString();
                    drawInfoBar(g, replaceToken(GameCanvasBase.stringTable[65], "$time$", new StringBuffer().append("").append(timeText).toString()),
                            replaceToken(GameCanvasBase.stringTable[64], "$remaining$", new StringBuffer().append("").append(remaining).toString()),
                            false);
                }
                g.drawImage(levelImages[0][cat[14]], (starCount - offX) * 3 / 2,
                        GameCanvasBase.viewWidth - GameCanvasBase.bottomBarHeight - levelImages[0][cat[14]].getHeight(), 20);
            } else {
                drawMeter(g);
            }
            drawFinalRound(g);
            drawTitleBar(g);
            break;
          case 27:
            drawHighScores(g);
            drawTitleBar(g);
            break;
          case 28:
            drawStats(g);
            drawTitleBar(g);
            break;
          case 40:
            drawPanel(g, GameCanvasBase.stringTable[18], true);
            addMenuItem(20, GameCanvasBase.stringTable[19]);
            addMenuItem(21, GameCanvasBase.stringTable[20]);
            addMenuItem(22, GameCanvasBase.stringTable[21]);
            addMenuItem(23, GameCanvasBase.stringTable[22]);
            addMenuItem(24, GameCanvasBase.stringTable[23]);
            addMenuItem(25, GameCanvasBase.stringTable[24]);
            drawMenuItems(g);
            drawCursor(g, topY, leftX + lastX * iconColWidth + GameCanvasBase.charHeight / 2 + dialogColWidth, 6);
            drawTitleBar(g);
            break;
          case 41:
          case 42:
          case 43:
          case 44:
          case 45:
          case 46:
            drawFullBackground(g);
            drawScrollingText(g);
            // Frames 41 to 46 use entries 19 to 24, the same labels as menu items 20 to 25 of
            // frame 40.
            drawBanner(g, GameCanvasBase.stringTable[19 + curFrame - 41]);
            drawTitleBar(g);
            break;
          case 1014:
            drawBackground(g);
            drawMeter(g);
            drawBanner(g, GameCanvasBase.stringTable[69]);
            drawCoinCounter(g);
            drawTitleBar(g);
            break;
          default: {
            break;
          }
        }
      }
      // Frame 4 and menu frames get no message layer.
      if (!isMenuState(curFrame) && curFrame != 4) {
        drawMessage(g);
      }
      if (showOverlayPanel && !isMenuState(curFrame)) {
        drawOverlayPanel(g);
      }
      // The lineup is drawn only in action states and only while lineupCount is non-zero.
      if (lineupCount != 0 && isActionState(curFrame)) {
        drawLineup(g);
      }
      if (dictEntries != 0 && !isMenuState(curFrame)) {
        drawMessageLog(g);
      }
    } catch (Exception e) {
    }
  }

  // Raises the pulse level to 2, then lowers it back to 0 and stops.
  public static void updatePulse() {
    // Per call the level goes 1, 2, 2, 1, 0 and then stops with pulseActive false. It stays
    // stopped until pulseActive is set again, and the stop leaves pulseLevel 0 and pulseFalling
    // false, ready for a new rise.
    if (pulseActive) {
      if (pulseFalling) {
        pulseLevel--;
        if (pulseLevel <= 0) {
          pulseFalling = false;
          pulseActive = false;
          pulseLevel = 0;
          return;
        }
      } else {
        pulseLevel++;
        if (pulseLevel > 2) {
          pulseFalling = true;
          pulseLevel = 2;
        }
      }
    }
  }

  /**
   * Advances one step of the current pattern row and spawns where the row says so. The row is read
   * at index patternStep, which wraps to 0 after the last entry.
   */
  public final void updateSpawnPattern() {
    if (curFrame == 23) {
      // Each of the 8 slots spawns only while empty. Slots below patternStep - 1 read every second
      // flag, so the index reaches at most 14 of 16.
      for (int i = 0; i < 8; i++) {
        int step = 1;
        if (patternStep - 1 > i) {
          step = 2;
        }
        if (slots[i][0][0] == 0 && spawnPatterns[patternRow][i * step]) {
          spawnInSlot(i);
        }
      }
    } else if (spawnPatterns[patternRow][patternStep]) {
      switch (curFrame) {
        case 21: {
          spawnItem();
          break;
        }
        case 22: {
          spawnItemOfType(GameCanvasBase.randomInt(3));
          break;
        }
        case 24: {
          spawnBonusItem();
          break;
        }
        default:
          break;
      }
    }
    patternStep++;
    // All three rows hold 16 entries, so patternRow can change mid-cycle without pushing
    // patternStep out of range.
    if (patternStep == spawnPatterns[patternRow].length) {
      patternStep = 0;
    }
  }

  /**
   * Picks the spawn pattern row. During a hand, before its result, the row follows the level's
   * tier. Otherwise a stat above its target gives the sparsest row 0, one below gives the densest
   * row 2, and an equal one gives row 1. With stat 3 and target 2 this yields row 0.
   */
  private static void updateDifficulty() {
    int z = 0;
    int w = 0;
    int x = 0;
    if (handActive && !resultShown) {
      patternRow = tierForLevel[linePos[levelSlot]];
      return;
    }
    // diffTable is read only at multiples of 3, so its 24 entries cover getCurrentSound() values 0
    // to 7. Its values 0 to 4 keep picks[] and cat[8..12] in range.
    byte statIndex = diffTable[SoundManager.getCurrentSound() * 3];
    int stat;
    // Once the result is shown, the stat comes from the picks snapshot taken in resetRound, not
    // the live cat value.
    if (resultShown) {
      stat = picks[statIndex];
    } else {
      stat = cat[statIndex + 8];
    }
    // diffTable2 is indexed [linePos][roundIndex]: 6 rows for linePos 0 to 5, 3 columns for
    // roundIndex 0 to 2.
    byte target = diffTable2[linePos[levelSlot]][roundIndex];
    if (stat > target) {
      patternRow = 0;
      return;
    }
    if (stat < target) {
      patternRow = 2;
      return;
    }
    patternRow = 1;
  }

  /**
   * repaint() only queues a paint. With flush, serviceRepaints() waits until pending paints have
   * run.
   */
  public final void refresh(boolean flush) {
    ((Canvas) this).repaint();
    if (flush) {
      ((Canvas) this).serviceRepaints();
    }
  }

  /**
   * Mode 0 sets every input flag. Mode 1 sets this slot and the next to linePos 5, the top tier,
   * and sets all five stats to 3. It needs levelSlot + 1 to be a valid index into linePos.
   */
  private static void applyUnlock(int mode) {
    switch (mode) {
      case 0:
        for (int i = 0; i < inputState.length; i++) {
          inputState[i] = true;
        }
        return;
      case 1:
        cat[13] = 15714;
        linePos[levelSlot] = 5;
        linePos[levelSlot + 1] = 5;
        for (int i = 0; i < 5; i++) {
          cat[8 + i] = 3;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Reduces a magnitude to a step from 1 to 8 and keeps the sign. 25 gives 4 and -7 gives -2. Zero
   * gives 1, never 0. Integer.MIN_VALUE stays negative when negated, so it gives -1.
   */
  private static int quantizeSigned(int value) {
    byte negative = 0;
    if (value < 0) {
      negative = 1;
      value = -value;
    }
    byte step;
    if (value < 4) {
      step = 1;
    } else if (value < 10) {
      step = 2;
    } else if (value < 20) {
      step = 3;
    } else if (value < 30) {
      step = 4;
    } else if (value < 40) {
      step = 5;
    } else if (value < 50) {
      step = 6;
    } else if (value < 60) {
      step = 7;
    } else {
      step = 8;
    }
    if (negative != 0) {
      return -step;
    } else {
      return step;
    }
  }

  private void resetRound() {
    hitFlag = false;
    missFlag = false;
    resultShown = false;
    for (int i = 0; i < 5; i++) {
      // Snapshot of cat[8..12]. updateDifficulty reads it once resultShown is set.
      picks[i] = cat[8 + i];
    }
    int slot = getBaseState();
    // Both startPositions rows have 4 entries, so the length of row 0 also bounds row 1.
    // getBaseState() must return 0 or 1.
    for (int i = 0; i < startPositions[0].length; i++) {
      if (startPositions[slot][i][0] == 0) {
        startIndex = i;
        level = startPositions[slot][i][1];
        // The start x is centred for the player image. With x 56, a width of 176 and an image 40
        // wide, starCount = 56 + 68 = 124. If several entries had flag 0, the last would win.
        starCount = startPositions[slot][i][1] + (GameCanvasBase.scrollOffsetX - levelImages[0][cat[14]].getWidth()) / 2;
        progress = 0;
        walkOffset = 0;
      }
    }
    // Clears both input flags after positions are set, so input applies only to the new round.
    for (int i = 0; i <= 1; i++) {
      inputState[i] = false;
    }
  }

  private static void resetFlags() {
    hitFlag = false;
    missFlag = false;
  }
}
