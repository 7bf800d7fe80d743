import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameFrame extends GameCanvasBase
{
       public static SoundManager soundManager;
       public static boolean paused = false;
       public static boolean paused2 = false;
       public static boolean hasSaved = false;
       public static int cursorX;
       public static int score;
       public static String statusText = null;
       private static int GUTTER = 70;
       public static int lastX;
       public static int animStep = 0;
       public static int selectedIndex = -1;
       public static long lastTickTime = 0L;
       public static long currentTime;
       public static long nextRepaintTime;
       public static boolean introDone = false;
       public static boolean isLoaded = false;
       private static int menuIndex;
       private static int ballCount;
       public static Display display = null;
       private static Image bgImage;
       private static Image backImage;
       public static int bgWidth = 0;
       public static int frameCount = 0;
       public static int currentScreen = -1;
       public static int lastMenuId = -1;
       private static long startTime;
       private static int scrollX = 0;
       private static int anchorY;
       public static String leftLabel;
       public static String rightLabel;
       /**
        * -2 matches no key id (getLabel takes -1 and up), so the first setSoftKeys call always
        * relabels.
        */
       public static int lastMenuKey = -2;
       public static int lastCol = -2;
       public static int posC = -2;
       public static int menuSel = -2;
       public static int cursor = -1;
       public static int hintState = -1;
       public static int messageId;
       public static boolean dialogOpen = false;
       public static boolean canInput = true;
       /**
        * Index of the last menu item; -1 means the list is empty.
        */
       private static int hoverIndex = -1;
       private boolean flagF = false;
       private boolean flagG = false;
       private int fontPad;
       public static boolean drawEnabled = false;

       private static boolean hardMode = false;
       private static Image[][] sprites = new Image[2][1];
       private static Image bannerImage;
       private static Image[] arrowImages = new Image[2];
       public static int levelIndex;
       public static int bonus;
       private static int animValue;
       public static boolean autoFire2 = false;
       public static boolean hintShown = false;
       public static boolean flagL = false;
       public static boolean exitRequested = false;
       private static boolean[] buttonPressed = new boolean[2];
       public static int comboCount3 = 0;
       public static int[] options2;
       public static int[] bubbleQueue;
       private static int[][] cardGrid = new int[4][3];

       public static int animPhase = 0;
       public static int bonus2;
       public static int animTimer;
       public static Image logoImage;
       private static int currentCol;
       private static int currentRow;
       private static int selectedCache;
       private static int cellRow;
       private static int cellMode;
       private static int boxWidth;
       private static int boxHeight;
       private static int[][][] bubbleGrid = (int[][][]) null;
       public static int animationFrame = 0;
       public static int comboCount = 0;
       public static int countC = 0;
       private static Image bgImage2 = null;
       private static Image ballImage = null;
       private static Image[] cellImages = new Image[2];
       private static Image borderImage = null;
       public static int bonusPoints = 0;
       public static int comboCount2 = 0;
       public static boolean introShown = false;
       public static boolean fadeOut = false;
       private static long[][][] bestTimes = (long[][][]) null;
       private static long[][][] fallTimes = (long[][][]) null;
       private static long[][][] bubbleTimes = (long[][][]) null;
       private static boolean isReady = true;
       private static boolean firstRun = false;

       private boolean flagL2 = false;

       private static String[][] keypadLetters;
       /**
        * Built by cycleTapText and never longer than 7 characters.
        */
       private static String playerName;
       private static int tapIndex;
       private static long lastTapTime;
       private static int lastTapKey;
       private static int menuFocus;

       // multi-tap text entry: repeated presses of the same key within a second cycle its letters
       private static void cycleTapText(int tapKey)
       {

           // A press counts as a repeat only if it is on the same key within 1000 ms of the
           // previous press. Each repeat refreshes the timer, so a quick run of presses keeps
           // cycling.
           if ((System.currentTimeMillis() - 1000L) < lastTapTime && lastTapKey == tapKey)
           {
               lastTapTime = System.currentTimeMillis();
               // Drops the letter added by the previous press so the next letter replaces it; the
               // name length does not change while cycling.
               playerName = playerName.substring(0, playerName.length() - 1);
               tapIndex++;
               // Wraps round, e.g. on a key with three letters the index runs 0, 1, 2, 0.
               if (tapIndex >= keypadLetters[tapKey].length)
               {
                   tapIndex = 0;
               }
               playerName = playerName + keypadLetters[tapKey][tapIndex];
           }
           else if (playerName.length() < 7)
           {
               // A new key, or a pause over a second, appends that key's first letter, but only
               // while the name is shorter than 7. At 7 the press is ignored and lastTapKey keeps
               // its old value.
               lastTapKey = tapKey;
               lastTapTime = System.currentTimeMillis();
               tapIndex = 0;
               playerName = playerName + keypadLetters[tapKey][tapIndex];
           }
       }
       private static boolean descending;
       private static int iconWidth;
       private static int iconHeight;
       private static Image menuBg;
       private static Image leftArrowImage;
       private static Image meterNeedle;
       private static Image cursorImage2;
       private static int alignedX;
       private static int cursorIndex;
       private static Image barImage;
       private static Image cursorImage3;
       private static boolean confirmed;
       private static Image logoImage2;
       private static int actorX;
       private static int actorY;
       private static int bannerX;
       private static boolean loaded;
       private static boolean autoPlay;
       private static boolean flagR;

       private int[][][] grid = (int[][][]) null;

       private static int currentLayer;
       private static boolean busy;
       private static boolean isActive;
       private static int eventCount;
       private static boolean autoSave;
       private static int bonusIndex;

       private static long gridTimer;

       public boolean drawPending = false;
       private static boolean backgroundDrawn;
       private static int listStep;

       private static int listGrowth;
       private static int[] itemIds;
       private static String[] itemLabels;

       public static int baseY;
       public static int boardX;

       public boolean gameStarted = false;
       public int highlightIndex = 0;

       /**
        * options2[0] == 1 selects the second image set. Every load here passes options2[2] and
        * options2[7] as the last two arguments.
        */
       private void loadCursorImage()
       {
           cursorImage2 = null;
           // The old image is dropped and FreeMemory is called before loading, so the old and new
           // images are never both held.
           HostGame.FreeMemory();
           if (options2[0] == 1)
           {
               cursorImage2 = loadClippedImage(14, options2[2], options2[7]);
           }
           else
           {
               cursorImage2 = loadClippedImage(12, options2[2], options2[7]);
           }
       }

       private void loadLeftArrowImage()
       {
           leftArrowImage = null;
           HostGame.FreeMemory();
           if (options2[0] == 1)
           {
               leftArrowImage = loadClippedImage(9, options2[2], options2[7]);
           }
           else
           {
               leftArrowImage = loadClippedImage(7, options2[2], options2[7]);
           }
       }

       /**
        * Drops all four menu images and frees memory before loadMenuImages reloads them, so no two
        * copies are held at once.
        */
       private void releaseImages()
       {
           menuBg = null;
           cursorImage2 = null;
           leftArrowImage = null;
           meterNeedle = null;
           HostGame.FreeMemory();
           loadMenuImages();
       }

       /**
        * hoverIndex is the index of the last item, so -1 means an empty list. itemIds and
        * itemLabels must already hold listStep * listGrowth slots.
        */
       private static void addMenuItem(int id, String label)
       {
           hoverIndex++;

           // grow the item arrays by one step when full
           if (hoverIndex >= listGrowth * listStep)
           {
               // Capacity is always listStep * listGrowth. With listStep 4, the arrays grow 4, 8,
               // 12 as item 4, then item 8, is added.
               listGrowth++;

               int[] newItemIds = new int[listStep * listGrowth];
               String[] newItemLabels = new String[listStep * listGrowth];

               // The old arrays are copied at their full length, so they must never be longer than
               // the new capacity.
               System.arraycopy(itemIds, 0, newItemIds, 0, itemIds.length);
               System.arraycopy(itemLabels, 0, newItemLabels, 0, itemLabels.length);

               itemIds = newItemIds;
               itemLabels = newItemLabels;
           }

           itemIds[hoverIndex] = id;
           itemLabels[hoverIndex] = label;
       }

       /**
        * Empties the list by resetting the count only; the arrays keep their size for the next
        * fill.
        */
       private static void clearMenu()
       {
           hoverIndex = -1;
       }

       private static void drawMenuItems(Graphics graphics)
       {
           if (hoverIndex != -1)
           {
               for (int index = 0; index <= hoverIndex; index++)
               {
                   // Items are laid out one lastX apart from boardX, e.g. item 2 at boardX +
                   // 2*lastX.
                   GameCanvasBase.drawText(graphics, itemLabels[index], baseY, boardX + lastX * index, 20);
               }
           }
       }

       /**
        * Eases a value toward zero with a step that shrinks as it nears zero and keeps the sign.
        * The step never exceeds the value, so it never overshoots. For example, 30 goes 19, 12, 7,
        * 4, 2, 1, 0.
        */
       private static int getScrollStep(int value)
       {
           int step = 0;
           boolean negative = false;

           if (value < 0)
           {
               negative = true;
               value = -value;
           }

           if (value == 0)
           {
               step = 0;
           }
           else if (value < 3)
           {
               step = 1;
           }
           else if (value < 6)
           {
               step = 2;
           }
           else if (value < 8)
           {
               step = 3;
           }
           else if (value < 15)
           {
               step = 5;
           }
           else if (value < 20)
           {
               step = 7;
           }
           else if (value < 25)
           {
               step = 9;
           }
           else if (value < 35)
           {
               step = 11;
           }
           else
           {
               step = 15;
           }

           if (negative)
           {
               return -step;
           }
           return step;
       }

       private void updateMenuInput()
       {
           // ballCount is a slide offset that eases back to 0 every call; moving the selection
           // adds or subtracts lastX so the list slides over from its old place.
           ballCount -= getScrollStep(ballCount);

           if (GameCanvasBase.keyTriggered[0])
           {
               // Moving back from the first item wraps to the last one (hoverIndex) without adding
               // any slide offset.
               if (menuIndex > 0)
               {
                   menuIndex--;
                   ballCount += lastX;
               }
               else
               {
                   menuIndex = hoverIndex;
               }
           }

           if (GameCanvasBase.keyTriggered[2])
           {
               // Moving forward from the last item wraps to item 0, also without offset.
               if (menuIndex < hoverIndex)
               {
                   menuIndex++;
                   ballCount -= lastX;
               }
               else
               {
                   menuIndex = 0;
               }
           }

           if (GameCanvasBase.keyDownLatched[5] || GameCanvasBase.keyDownLatched[4])
           {
               // Items are chosen by the id given to addMenuItem, not by position; ids with no
               // case here do nothing.
               switch (itemIds[menuIndex])
               {
               case 0:
                   soundManager.stopSound(-1);
                   if (hardMode)
                   {
                       changeState(14);
                   }
                   else
                   {
                       changeState(15);
                   }
                   break;
               case 1:
                   soundManager.stopSound(-1);
                   changeState(13);
                   break;
               case 2:
                   changeState(27);
                   break;
               case 3:
                   changeState(9);
                   break;
               case 4:
                   cursor = currentScreen;
                   changeState(40);
                   setSoftKeys(1, 2);
                   break;
               case 5:
                   changeState(11);
                   break;
               case 6:
                   HostGame.startGetMoreGames();
                   break;
               case 7:
                   changeState(12);
                   break;
               case 10:
                   break;
               case 11:
                   SoundManager.toggleEnabled();
                   // On screen 9 the looping track 8 follows the toggle; on other screens a
                   // one-shot sound 9 plays only when sound is switched on.
                   if (currentScreen == 9)
                   {
                       if (SoundManager.isEnabled())
                       {
                           soundManager.playSound(8, true);
                       }
                       else
                       {
                           soundManager.stopSound(-1);
                       }
                   }
                   else if (SoundManager.isEnabled())
                   {
                       soundManager.playSound(9, false);
                   }
                   break;
               case 20:
                   changeState(41);
                   break;
               case 21:
                   changeState(42);
                   break;
               case 22:
                   changeState(43);
                   break;
               case 23:
                   changeState(44);
                   break;
               case 24:
                   changeState(45);
                   break;
               case 25:
                   changeState(46);
                   break;
               case 50:
                   saveRecords();
                   endGame();
                   break;
               case 51:

                   // A pending draw is turned into hintShown before resetState, because resetState
                   // does not touch drawPending.
                   if (drawPending)
                   {
                       hintShown = true;
                   }
                   resetState();
                   resetFlags();
                   // A running round is restarted on screen 15: a round that showed the hint
                   // restores scrollX from animValue, while any other round clears this player's
                   // button and starts afresh.
                   if (autoFire2)
                   {
                       if (hintShown)
                       {
                           releaseImages2();
                           changeState(15);
                           scrollX = animValue;
                           flagL = false;
                           exitRequested = false;
                           hintShown = true;
                           restartLevel();
                       }
                       else
                       {
                           releaseImages2();
                           changeState(15);
                           buttonPressed[comboCount3] = false;
                           hintShown = false;
                           flagL = false;
                           exitRequested = false;
                           beginRound();
                       }
                       loadBackground(23 + getBaseState());
                   }
                   else
                   {
                       // With no round running, the images are released and column 1 of every card
                       // row is zeroed before the level restarts.
                       releaseImages2();
                       releaseMenuImages();
                       for (int row = 0; row < cardGrid.length; row++)
                       {
                           cardGrid[row][1] = 0;
                       }
                       restartLevel();
                   }

                   saveRecords();
                   endGame();
                   break;
               case 53:

                   autoSave = false;
                   textLines = null;
                   eventCount = 0;
                   resetRound();
                   endGame();
                   break;
               case 52:

                   // A running round is reset before all state is cleared, and autoFire2 is
                   // cleared again further down.
                   if (autoFire2)
                   {
                       resetRound();
                       autoFire2 = false;
                   }
                   eventCount = 0;
                   resetState();
                   resetFlags();
                   releaseAllImages();
                   HostGame.FreeMemory();
                   // Passing through screen 0 first means the next change runs the screen-0
                   // release branch, which drops logos, backgrounds, menu images, sprites and
                   // cells before menu 5 is set up.
                   changeState(0);
                   changeState(5);
                   dialogOpen = false;
                   if (isMenuState(currentScreen) || currentScreen == 4)
                   {
                       soundManager.playSound(8, true);
                   }
                   autoFire2 = false;
                   hintShown = false;
                   fadeOut = false;
                   canInput = true;
                   introShown = false;
                   comboCount2 = 0;
                   autoPlay = false;
                   flagR = false;
                   scrollX = 0;
                   actorX = 0;
                   actorY = 0;
                   HostGame.FreeMemory();

                   break;

               case 90:
                   destroyGame(true);
                   break;
               case 91:
                   changeState(5);
                   break;
               case 110:
                   SoundManager.setEnabled(true);
                   break;
               case 111:
                   break;
               case 999:

                   // Resuming only replays the menu music outside screen 1013. Soft keys are
                   // restored only when no dialog is left open.
                   paused = false;
                   if (currentScreen == 4)
                   {
                       changeState(4);
                   }
                   if (currentScreen != 1013 && (isMenuState(currentScreen) || currentScreen == 4))
                   {
                       soundManager.playSound(8, true);
                   }
                   if (!dialogOpen)
                   {
                       restoreSoftKeys();
                   }

                   break;
               }
           }

       }

       /**
        * Clears round and grid data only; no images are touched. highlightIndex -1 means nothing
        * is highlighted.
        */
       private void resetState()
       {
           busy = false;
           grid = (int[][][]) null;
           currentLayer = 0;
           clearMessage();
           autoSave = false;
           textLines = null;
           bonusIndex = 0;
           highlightIndex = -1;
           gridTimer = 0L;
           autoPlay = false;
           flagR = false;
           fadeOut = false;
       }

       /**
        * Any id without a case, including -1, gives a null label.
        */
       private static String getLabel(int index)
       {
           switch (index)
           {
           case 0:
               return stringTable[11];
           case 1:
               return stringTable[7];
           case 2:
               return stringTable[6];
           case 3:
               return stringTable[9];
           case 4:
               return stringTable[10];
           case 5:
               return stringTable[44];

           case 10:
               return stringTable[12];
           default:
               return null;
           }
       }

       private void setSoftKeys(int leftKey, int rightKey)
       {
           // Relabels only when the pair differs from the last one shown, but always relabels
           // while paused or while a dialog is open.
           if (paused || dialogOpen || (lastMenuKey != leftKey || lastCol != rightKey))
           {
               leftLabel = getLabel(leftKey);
               rightLabel = getLabel(rightKey);

               lastMenuKey = leftKey;
               lastCol = rightKey;
           }
       }

       /**
        * Stores the current pair for restoreSoftKeys, which reapplies it through the same change
        * check.
        */
       private static void saveSoftKeys()
       {
           posC = lastMenuKey;
           menuSel = lastCol;
       }

       private void restoreSoftKeys()
       {
           setSoftKeys(posC, menuSel);
       }

       private static boolean isMenuState(int id)
       {
           if (id == 5 || id == 11 || id == 1013 || id == 40 || id == 41 || id == 42 || id == 43 || id == 44 || id == 45 || id == 46 || id == 27 || id == 3 || id == 12 || id == 9)
           {
               return true;
           }
           return false;
       }

       private static boolean isShopState(int id)
       {
           if (id == 40 || id == 41 || id == 42 || id == 43 || id == 44 || id == 45 || id == 46)
           {
               return true;
           }
           return false;
       }

       private static boolean isActionState(int id)
       {
           if (id == 13 || id == 15 || id == 16 || id == 17 || id == 18 || id == 19 || id == 20 || id == 21 || id == 22 || id == 23 || id == 24 || id == 25)
           {
               return true;
           }
           return false;
       }

       /**
        * Always 0, so 23 + getBaseState() is 23.
        */
       private static int getBaseState()
       {
           return 0;
       }

       /**
        * Fills cardGrid rows in random order: mode 5 uses 2 slots and every other mode uses 4.
        * Rows that are not used keep -1 in column 0.
        */
       private void assignCards(int mode, int extra)
       {

           for (int k = 0; k < 4; k++)
           {
               cardGrid[k][0] = -1;
               cardGrid[k][1] = 0;
           }

           int used = 0;
           int slotCount;
           if (mode == 5)
           {
               slotCount = 2;
           }
           else
           {
               slotCount = 4;
           }
           // place each card in a random free slot
           for (int card = 0; card < slotCount; card++)
           {
               int slot;
               do
               {
                   // Redraws until a free slot comes up; this needs randomInt(slotCount) to return
                   // values below slotCount, and it always ends because there are exactly
                   // slotCount cards for slotCount slots.
                   slot = randomInt(slotCount);
               }
               while (cardGrid[slot][0] != -1);
               cardGrid[slot][0] = nodeIndexAt(mode, extra, card);
               // bonus records the slot that ended up holding levelIndex. If no card matches,
               // bonus keeps its previous value.
               if (cardGrid[slot][0] == levelIndex)
               {
                   bonus = slot;
               }
           }
       }

       private void loadMenuImages()
       {
           // Reloading releases the current set first.
           if (menuBg != null)
           {
               releaseMenuImages();
           }
           if (options2[0] == 1)
           {
               menuBg = loadClippedImage(13, options2[2], options2[7]);
               iconWidth = menuBg.getWidth();
               iconHeight = menuBg.getHeight() / 1;

               leftArrowImage = loadClippedImage(9, options2[2], options2[7]);

               meterNeedle = loadClippedImage(10, options2[2], options2[7]);

               cursorImage2 = loadClippedImage(14, options2[2], options2[7]);
           }
           else
           {
               menuBg = loadClippedImage(11, options2[2], options2[7]);
               iconWidth = menuBg.getWidth();
               iconHeight = menuBg.getHeight() / 1;

               leftArrowImage = loadClippedImage(7, options2[2], options2[7]);

               meterNeedle = loadClippedImage(8, options2[2], options2[7]);

               cursorImage2 = loadClippedImage(12, options2[2], options2[7]);
           }
       }

       private static void releaseMenuImages()
       {
           menuBg = null;

           leftArrowImage = null;

           meterNeedle = null;

           cursorImage2 = null;
       }

       private void loadBackground()
       {
           loadBackground(24);
           bgWidth = bgImage.getWidth();
           bgWidth = bgWidth;
       }

       public final synchronized void changeState(int newScreen)
       {
           try
           {
               menuIndex = 0;

               // Screen 1 only records the id, skipping the save, release, setup and key reset
               // below.
               if (newScreen == 1)
               {
                   currentScreen = newScreen;
                   return;
               }

               GUTTER = 0;
               // Screens 13, 40 and 11 save the game before anything is released.
               if (newScreen == 13 || newScreen == 40 || newScreen == 11)
               {
                   saveGame();
                   drawEnabled = true;
               }

               lastMenuId = currentScreen;
               // The screen reads 0 for the whole switch, so the repaints below and every setup
               // case see 0, not the old or new id; the new id is stored only at the end.
               currentScreen = 0;
               tickAndRepaint();

               // release resources of the screen being left
               if (!dialogOpen)
               {
                   switch (lastMenuId)
                   {
                   case 15: {
                           // Game images are kept while a round is running (autoFire2 set), so
                           // leaving 15 mid-round and coming back does not reload them.
                           if (!autoFire2)
                           {
                               bgImage = null;
                               bannerImage = null;
                               barImage = null;

                               for (int ri = 0; ri < 1; ri++)
                               {
                                   sprites[0][ri] = null;
                                   sprites[1][ri] = null;
                               }
                               bgImage2 = null;
                               ballImage = null;
                               cellImages[0] = null;
                               cellImages[1] = null;
                               borderImage = null;
                           }
                           break;
                       }
                   case 0:

                       logoImage = null;
                       bgImage = null;
                       releaseMenuImages();
                       barImage = null;

                       for (int ri = 0; ri < 1; ri++)
                       {
                           sprites[0][ri] = null;
                           sprites[1][ri] = null;
                       }
                       arrowImages[0] = null;
                       arrowImages[1] = null;
                       bgImage2 = null;
                       ballImage = null;
                       cellImages[0] = null;
                       cellImages[1] = null;
                       borderImage = null;
                       bannerImage = null;
                       logoImage2 = null;
                       break;
                   case 13:
                       bgImage = null;
                       releaseMenuImages();
                       barImage = null;
                       bannerImage = null;
                       logoImage2 = null;
                       barImage = null;
                       break;
                   case 19:
                   case 16:

                       logoImage = null;
                       bgImage = null;
                       releaseMenuImages();
                       barImage = null;

                       for (int ri = 0; ri < 1; ri++)
                       {
                           sprites[0][ri] = null;
                           sprites[1][ri] = null;
                       }
                       arrowImages[0] = null;
                       arrowImages[1] = null;
                       bgImage2 = null;
                       ballImage = null;
                       cellImages[0] = null;
                       cellImages[1] = null;
                       borderImage = null;
                       resetState();
                       break;
                   case 3:
                       bgImage = null;
                       break;
                   case 14:
                       bgImage = null;
                       bannerImage = null;
                       break;
                   case 22:
                       bubbleGrid = (int[][][]) null;
                       fallTimes = (long[][][]) null;
                       // Each board screen (21 to 25) uses up gameStarted when it is left: if it
                       // was never set, input is turned off; if it was set, it is cleared for the
                       // next board.
                       if (!gameStarted)
                       {
                           canInput = false;
                       }
                       else
                       {
                           gameStarted = false;
                       }
                       break;
                   case 28:

                       backImage = null;
                       break;
                   case 1013:
                       bgImage = null;
                       break;
                   case 24:
                       bubbleGrid = (int[][][]) null;
                       bubbleTimes = (long[][][]) null;
                       if (!gameStarted)
                       {
                           canInput = false;
                       }
                       else
                       {
                           gameStarted = false;
                       }
                       break;
                   case 21:
                       bubbleGrid = (int[][][]) null;
                       bestTimes = (long[][][]) null;
                       if (!gameStarted)
                       {
                           canInput = false;
                       }
                       else
                       {
                           gameStarted = false;
                       }
                       break;
                   case 23:
                       bubbleGrid = (int[][][]) null;
                       if (!gameStarted)
                       {
                           canInput = false;
                       }
                       else
                       {
                           gameStarted = false;
                       }
                       break;
                   case 25:
                       bubbleGrid = (int[][][]) null;
                       if (!gameStarted)
                       {
                           canInput = false;
                       }
                       else
                       {
                           gameStarted = false;
                       }
                       break;
                   case 27:
                       if (hasSaved)
                       {
                           hasSaved = false;
                           soundManager.playSound(8, true);
                       }
                       backImage = null;
                       break;
                   case 4:

                       HostGame.FreeMemory();
                       break;
                   }
               }

               tickAndRepaint();
               HostGame.FreeMemory();

               // GUTTER is zeroed on every change and becomes 50 only when moving from a non-menu
               // screen into a menu screen.
               if (!isMenuState(currentScreen) && isMenuState(newScreen))
               {
                   GUTTER = 50;
               }

               HostGame.FreeMemory();
               tickAndRepaint();

               // set up the screen being entered; only 16 and 17 go on to the shared game setup below
               enterScreen:
               if (!dialogOpen || isShopState(newScreen))
               {
                   switch (newScreen)
                   {
                   case 14:
                       currentCol = bubbleQueue[levelIndex];
                       selectedCache = bubbleQueue[levelIndex];
                       if (bubbleQueue[levelIndex] == 0)
                       {
                           cellMode = 2;
                           currentRow = 0;
                           // Four entries per row, e.g. levelIndex 9 gives cellRow 2.
                           cellRow = levelIndex / 4;
                           cursorX = columnX(currentCol);
                           score = rowY(currentCol, currentRow);
                       }
                       else
                       {
                           cellMode = 0;
                           cellRow = currentRow = parentSlot(bubbleQueue[levelIndex], levelIndex);
                       }

                       // Wide enough for 7 characters, the name limit in cycleTapText, plus
                       // padding. For example, charWidth 5 and fontPad 2 give 7*6 + 4 + 8 = 54.
                       // The height fits 4 text lines plus 8.
                       boxWidth = 7 * (charWidth + 1) + fontPad * 2 + 8;
                       boxHeight = (charHeight + 1) * 4 + 8;
                       loadBackground(4);
                       bannerImage = loadImage(19);
                       setSoftKeys(1, -1);
                       break enterScreen;
                   case 13: {
                           scrollX = 0;
                           loadBackground(23);
                           // Centres the view on the background: bgWidth 480 and scrollOffsetX 240
                           // give 240 - 120 = 120.
                           int startX = bgWidth / 2 - (scrollOffsetX >> 1);
                           actorX = startX;
                           scrollX = startX;
                           anchorY = startX;
                           alignedX = toScreenX(scrollX);
                           loadMenuImages();
                           bannerImage = loadImage(19);
                           logoImage2 = loadImage(15);
                           barImage = loadImage(16);
                           menuFocus = 0;
                           cursorIndex = 0;
                           if (playerName != "")
                           {
                               confirmed = false;
                           }
                           else
                           {
                               confirmed = true;
                           }

                           setSoftKeys(-1, 2);
                           break enterScreen;
                       }
                   case 4: {
                           if (currentScreen != 1)
                           {
                               setScreen(3);
                           }
                           setSoftKeys(1, -1);

                           break enterScreen;
                       }
                   case 15: {
                           // Loads only when no round is running, then marks one as running;
                           // re-entering 15 mid-round reuses the images and the round already in
                           // place.
                           if (!autoFire2)
                           {
                               loadBackground(23 + getBaseState());
                               bannerImage = loadImage(19);
                               barImage = loadImage(16);
                               cursorImage3 = loadImage(17);

                               for (int ri = 0; ri < 1; ri++)
                               {
                                   sprites[0][0] = loadImage(31);
                               }

                               highlightIndex = -1;
                               autoFire2 = true;
                               resetRound();
                           }

                           if (!hintShown)
                           {
                               setSoftKeys(1, 0);
                           }

                           break enterScreen;
                       }
                   case 17:
                       break;
                   case 16:
                       autoPlay = false;
                       loadMenuImages();
                       setSoftKeys(-1, 5);
                       break;
                   case 19:
                       // Standings are sorted and earnings added only when the current level's
                       // queue entry is 5.
                       if (bubbleQueue[levelIndex] == 5)
                       {
                           sortStandings();
                           addRoundEarnings();
                       }

                       setSoftKeys(-1, 0);
                       backgroundDrawn = false;
                       break enterScreen;
                   case 3:
                       loadBackground(4);
                       setSoftKeys(1, -1);
                       break enterScreen;
                   case 25:
                       isReady = true;
                       break enterScreen;
                   case 5:
                       drawPending = false;
                       loadBackground(4);
                       setSoftKeys(1, 2);
                       break enterScreen;
                   case 27:
                       scrollX = 0;
                       resetState();
                       backImage = loadImage(20);
                       if (lastMenuId == 5)
                       {
                           setSoftKeys(-1, 2);
                       }
                       else
                       {
                           setSoftKeys(1, -1);
                       }

                       break enterScreen;
                   case 28:
                       loadBackground(4);
                       backImage = loadImage(21);
                       prepareResults();
                       setSoftKeys(1, -1);
                       break enterScreen;
                   case 12:
                       // Overrides the reset to 0 at the top, so this menu opens on its second
                       // item.
                       menuIndex = 1;

                       setSoftKeys(1, 2);
                       break enterScreen;
                   case 42:
                   case 43:
                   case 44:
                   case 45:
                   case 46:
                       // Screens 42 to 46 map to stringTable[0] to [4], e.g. 44 gives
                       // stringTable[2]. The text is wrapped 8 pixels narrower than scrollOffsetX.
                       wrapText(stringTable[0 + newScreen - 42], scrollOffsetX - 8);
                       setSoftKeys(-1, 2);
                       break enterScreen;
                   case 41:
                       showText(45, scrollOffsetX - 8);
                       setSoftKeys(-1, 2);
                       break enterScreen;
                   case 9:
                       setSoftKeys(1, 2);
                       break enterScreen;
                   case 11:
                       scrollX = 0;
                       showText(44, scrollOffsetX - 8);
                       // getAppProperty reads the MIDlet-Version attribute of the suite.
                       addLine("\nVersion " + ((MIDlet) HostGame.hInstance).getAppProperty("MIDlet-Version"));

                       setSoftKeys(-1, 2);
                       break enterScreen;
                   case 1013:
                       showText(44, scrollOffsetX - 8);
                       // The text offset starts one view width back.
                       lineOffset = -viewWidth;
                       hasSaved = true;
                       soundManager.playSound(8, true);
                       setSoftKeys(-1, 5);
                       break enterScreen;
                   case 1014: {
                           loadMenuImages();
                           loadBackground();
                           int startX = bgWidth / 2 - (scrollOffsetX >> 1);
                           actorX = startX;
                           scrollX = startX;
                           anchorY = startX;
                           alignedX = toScreenX(scrollX);
                           setSoftKeys(1, -1);
                           break enterScreen;
                       }
                   default:
                       break enterScreen;
                   }

                   if (newScreen == 17)
                   {
                       setSoftKeys(-1, 0);
                   }

                   logoImage = loadImage(32);
                   loadBackground();
                   alignedX = 0;

                   for (int ri = 0; ri < 1; ri++)
                   {
                       sprites[0][0] = loadImage(31);
                   }

                   arrowImages[0] = loadImage(30);

                   int mode;
                   // The mode is the queue entry for the current level; parentSlot turns it into
                   // the extra value that assignCards passes to nodeIndexAt.
                   int slotValue = parentSlot(mode = bubbleQueue[levelIndex], levelIndex);

                   assignCards(mode, slotValue);

                   isActive = true;

                   scrollX = 0;
                   actorX = 0;
                   bannerX = 0;
               }

               tickAndRepaint();
               introDone = true;
               // The screen id, frame count and start time are set only after setup, so the first
               // frame of the new screen counts from here.
               currentScreen = newScreen;
               frameCount = 0;
               startTime = System.currentTimeMillis();
               // Clears key state so input from the old screen is not carried into the new one.
               resetAllKeys();
           }
           catch (Exception ex)
           {
           }

           // Reached whether or not setup threw, so these two flags are always cleared. A throw
           // before the assignment above leaves currentScreen at 0.
           drawEnabled = false;
           isLoaded = false;
       }

}
