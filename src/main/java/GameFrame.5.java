import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameFrame extends GameCanvasBase 
{
	public static SoundManager options;
	public static boolean paused;
	public static boolean paused2;
	public static int score;
	/**
	 * Frame length in milliseconds for the sleep at the end of runFrame. runFrame sets it to 50
	 * while paused or while a dialog is open.
	 */
	private static int bubbleSize = 70;
	public static int animStep;
	public static int selectedIndex = -1;
	public static long lastTime, currentTime, timeStep, nextRepaintTime;
	private static int menuIndex;
	public static Display display;
	public static int bgWidth;
	public static int frameCount;
	public static int currentScreen = -1;
	public static int lastMenuId = -1;
	private static long startTime;
	private static int scrollX;
	private static int anchorY;

	public static int lastMenuKey = -2;
	public static int lastCol = -2;
	public static int posC = -2;
	public static int menuSel = -2;

	public static int cursor = -1;
	public static boolean dialogOpen;
	public static boolean canInput = true;
	private static RecordStore recordStore;
	private static int hoverIndex = -1;
	private boolean firstFrame;
	private boolean assetsQueued;
	private static int cursorTimer;

	/**
	 * Three entries per colour. processChoice reads only the first two, as column indexes 0..4.
	 */
	public static final byte[] columnMap =
	{
		0,
		4,
		0,
		3,
		0,
		3,
		1,
		2,
		1,
		4,
		4,
		4,
		4,
		4,
		4,
		4,
		4,
		4,
		4,
		4,
		4,
		4,
		4,
		4
	};
	private static boolean hardMode;
	public static int levelIndex;
	public static int bonus;
	private static int frameA;
	private static int difficulty2;
	private static int frameB;
	private static int animValue;
	public static int[] picks = new int[5];
	public static boolean hintShown;

	public static boolean exitRequested;
	public static boolean[] selected = new boolean[5];
	private static boolean[] buttonPressed = new boolean[2];
	public static int aimTarget, aimRow, comboCount3;
	/**
	 * Indexed [state][difficulty2] as {choice for processChoice, target for animValue}. For
	 * example, state 1 step 1 gives choice 1 at 0x28.
	 */
	private static final int[][][] levelTable =
	{
		{
			{
				1,
				0
			},
			{
				0,
				0x38
			},
			{
				2,
				0x73
			},
			{
				3,
				0xA0
			}
		},
		{
			{
				0,
				0
			},
			{
				1,
				0x28
			},
			{
				2,
				0x6E
			},
			{
				3,
				0xA0
			}
		}
	};
	private static int cellCount;
	public static int[] options2;
	public static int[] bubbleQueue;
	public static int[] bubbleColors = new int[6];
	private static int[][] cardGrid = new int[4][3];
	private static int menuCursor;
	private static int rank;
	public static int animPhase;
	public static int bonus2;
	public static int animTimer;
	public static Image logoImage;
	private static int pendingLevel = -1;
	public static int comboCount;
	public static int countC;
	public static int bonusPoints;
	public static boolean closing;
	private static String playerName;
	private static int menuFocus;
	private static int prevNameState;
	private static boolean completed;
	private static boolean descending;
	private static int alignedX;
	private static int cursorIndex;
	private static boolean[] occupied;
	private static int bonusPoints2;
	private static int buttonMask;
	private static boolean confirmed;
	private static boolean entryFlag;
	private static boolean resultFlag;
	private static boolean busy;
	private static int eventCount;
	private static boolean autoSave;
	private static int lastBonus;
	private static int bonusIndex;
	public boolean drawPending = false;
	private static final int[][][] defaultLayout;
	private static final int[][][] specialLayout;
	private static boolean layoutFlag;
	private static int[] itemIds;
	public static boolean resetRequested;

	/**
	 * Choices 0 and 1 do nothing once their buttonPressed flag is set; choice 3 checks both flags.
	 */
	private void processChoice(int param1)
	{
		switch (param1)
		{
			case 0:
				if (!buttonPressed[0])
				{
					int queueEntry = bubbleQueue[levelIndex];
					int color = bubbleColors[queueEntry];
					// With three entries per colour, color must be at most 7 to stay within the 24
					// entries of columnMap.
					int first = columnMap[color * 3 + 0];
					int second = columnMap[color * 3 + 1];
					// Prefer the first column of the pair if free, else the second if free. If
					// both are taken, use the one with fewer picks, ties going to the second.
					if (!occupied[first])
					{
						aimRow = first;
					}
					else if (occupied[second])
					{
						int firstPicks = picks[first];
						int secondPicks = picks[second];
						// Both columns are full at 3 picks, so fall back to the column whose
						// options2[8 + column] is lowest and below 3. If none is below 3, aimRow
						// keeps its previous value.
						if (firstPicks == 3 && secondPicks == 3)
						{
							int lowest = 3;
							int column = 0;
							while (column < 5)
							{
								if (options2[8 + column] < lowest)
								{
									aimRow = column;
									lowest = options2[8 + column];
								}
								column++;
							}
						}
						else if (firstPicks < secondPicks)
						{
							aimRow = first;
						}
						else
						{
							aimRow = second;
						}
					}
					else
					{
						aimRow = second;
					}
					clearMessage();
					comboCount3 = 0;
					showText(144);
					eventCount = 6;
				}
				break;
			case 1:
				if (buttonPressed[1])
				{
					break;
				}
				int entry = bubbleQueue[levelIndex];
				int pairColor = bubbleColors[entry];
				int firstColumn = columnMap[pairColor * 3 + 0];
				int secondColumn = columnMap[pairColor * 3 + 1];
				int index = 0;
				while (index < 5)
				{
					selected[index] = false;
					index++;
				}
				// Both free: offer both. Otherwise, if choice 0 was used, offer whichever of the
				// pair is free. Failing that, offer every occupied column with fewer than 3 picks.
				if (!occupied[firstColumn] && !occupied[secondColumn])
				{
					selected[firstColumn] = true;
					selected[secondColumn] = true;
				}
				else if (buttonPressed[0] && !occupied[firstColumn])
				{
					selected[firstColumn] = true;
				}
				else if (buttonPressed[0] && !occupied[secondColumn])
				{
					selected[secondColumn] = true;
				}
				else
				{
					index = 0;
					while (index < 5)
					{
						if (occupied[index] && picks[index] < 3)
						{
							selected[index] = true;
						}
						index++;
					}
				}
				// The scan has no bound, so at least one column must have been selected above.
				cursorIndex = 0;
				while (!selected[cursorIndex])
				{
					cursorIndex++;
				}
				clearMessage();
				eventCount = 4;
				setSoftKeys(1, 2);
				break;
			case 2:
				clearMessage();
				// occupied[5] records that this choice was taken once; the second time, the level
				// restarts.
				if (!occupied[5])
				{
					occupied[5] = true;
					layoutMessage(-1, -1, -1, 0x5);
					eventCount = 5;
				}
				else
				{
					scrollX = animValue;
					hintShown = true;
					drawPending = true;
					restartLevel();
				}
				break;
			case 3:
				clearMessage();
				if (buttonPressed[0] && buttonPressed[1])
				{
					menuCursor = 0;
					setSoftKeys(1, 2);
					eventCount = 1;
					return;
				}
				setSoftKeys(1, -1);
				layoutMessage(-1, -1, -1, 0x59);
				eventCount = 5;
				break;
			default:
				return;
		}
	}

	/**
	 * Text id for intro slot 0..2, or -1 when the slot has nothing to show. Slot 0 is used only
	 * for non-zero queue entries and slot 1 only for zero ones. Slot 0 picks from a block of ids
	 * starting at 0x91 + rank * 3.
	 */
	private static int choiceIdFor(int slot)
	{
		int choiceId;
		switch (slot)
		{
			case 0:
				if (bubbleQueue[levelIndex] != 0)
				{
					choiceId = 0x91 + rank * 3 + GameCanvasBase.randomInt(3);
				}
				else
				{
					return -1;
				}
				break;
			case 1:
				if (bubbleQueue[levelIndex] == 0)
				{
					choiceId = 0x8D;
				}
				else
				{
					return -1;
				}
				break;
			case 2:
				return 0x8F;
			default:
				return -1;
		}
		return choiceId;
	}

	/**
	 * frameA 0 shows one intro text per frame for slots 0..2, then moves to 2. Step 2 waits for
	 * input, and step 1 moves animValue to the chosen row's target before returning to 2.
	 */
	private void updateMenu()
	{
		int state = getBaseState();
		if (exitRequested)
		{
			if (updateRoundTimer())
			{
				// comboCount3 must be 0 or 1 to index buttonPressed.
				buttonPressed[comboCount3] = true;
			}
		}
		else if (frameA == 0)
		{
			if (!autoSave)
			{
				if (frameB < 3)
				{
					// An exception is ignored so that frameB still advances and the intro cannot
					// stall.
					try
					{
						// Called twice. Slot 0 may return a different id the second time because
						// of randomInt, but whether it is -1 depends only on bubbleQueue.
						if (choiceIdFor(frameB) != -1)
						{
							showText(choiceIdFor(frameB));
						}
					}
					catch (Exception ignored)
					{
					}
					frameB++;
				}
				else
				{
					frameA = 2;
				}
			}
			else if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				advanceMessage();
			}
		}
		else if (frameA == 2)
		{
			drawPending = false;
			canInput = true;
			if (GameCanvasBase.keyDownLatched[3] && difficulty2 > 0)
			{
				difficulty2 -= 1;
				frameA = 1;
			}
			if (GameCanvasBase.keyDownLatched[1] && difficulty2 < 3)
			{
				difficulty2 += 1;
				frameA = 1;
			}
			if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				// The levelTable row comes from getBaseState(), which must be 0 or 1; the checks
				// above keep difficulty2 within 0..3.
				processChoice(levelTable[state][difficulty2][0]);
			}
		}
		else if (frameA == 1)
		{
			animValue -= magnitudeBucket(animValue - levelTable[state][difficulty2][1]);
			if (animValue == levelTable[state][difficulty2][1])
			{
				frameA = 2;
				switch (levelTable[state][difficulty2][0])
				{
				case 0:
					showMessage(GameCanvasBase.stringTable[0x52], true, false, 2);
					return;
				case 1:
					showMessage(GameCanvasBase.stringTable[0x51], true, false, 2);
					return;
				case 2:
					showMessage(GameCanvasBase.stringTable[0x53], true, false, 2);
					return;
				case 3:
					showMessage(GameCanvasBase.stringTable[0x54], true, false, 2);
					return;
				default:
					return;
				}
			}
			else
			{
				return;
			}
		}
	}

	private void updateNameEntry()
	{
		// completed is true only on the first frame after menuFocus changes, so each step's setup
		// runs once. descending records that the change went to a higher step.
		if (menuFocus > prevNameState)
		{
			descending = true;
			completed = true;
		}
		else if (menuFocus < prevNameState)
		{
			descending = false;
			completed = true;
		}
		else
		{
			completed = false;
		}
		prevNameState = menuFocus;
		switch (menuFocus)
		{
		case 0:
			if (playerName != "")
			{
				buttonMask = 0;
				menuFocus = 1;
				return;
			}
			else
			{
				confirmed = true;
				menuFocus = 2;
				break;
			}
		case 1:
			if (completed)
			{
				showMessage(GameCanvasBase.stringTable[0x5A], true, false, 2);
				setSoftKeys(1, 4);
			}
			if (GameCanvasBase.keyDownLatched[5])
			{
				confirmed = true;
				resetSelection();
				saveRecords();
				menuFocus = 2;
				clearMessage();
			}
			if (GameCanvasBase.keyDownLatched[6])
			{
				changeState(5);
				clearMessage();
				break;
			}
			else
			{
				break;
			}
		case 2:
			if (completed)
			{
				confirmed = true;
				showMessage(GameCanvasBase.stringTable[0x5B], true, false, 2);
				buttonMask = 0;
				levelIndex = 0;
				setSoftKeys(1, 2);
			}
			if (GameCanvasBase.keyDownLatched[6])
			{
				clearMessage();
				playerName = "";
				changeState(5);
			}
			if (GameCanvasBase.keyDownLatched[3] || GameCanvasBase.keyDownLatched[1])
			{
				if (options2[0] == 1)
				{
					options2[0] = 0;
				}
				else
				{
					options2[0] = 1;
				}
			}
			if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				loadMenuImages();
				// The parity of levelIndex follows options2[0]: even when 0, odd when 1.
				levelIndex = 2 * GameCanvasBase.randomInt(cellCount / 2);
				if (options2[0] == 1)
				{
					levelIndex++;
				}
				// Three points to spend in step 11 across options2[8..12], which start at 0.
				bonusPoints2 = 3;
				for (int i1 = 0; i1 < 5; i1++)
				{
					options2[8 + i1] = 0;
				}
				rollDice();
				layoutMessage(-1,-1,-1, 0x56);
				menuFocus = 3;
				confirmed = false;
				break;
			}
			else
			{
				break;
			}
		case 3:
			if (completed)
			{
				clearMessage();
				setSoftKeys(1, -1);
			}
			if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				// Pages through the text until bonusIndex reaches lastBonus, then clears it and
				// moves on.
				bonusIndex++;
				if (bonusIndex >= lastBonus)
				{
					lastBonus = 0;
					autoSave = false;
					GameCanvasBase.textLines = null;
					menuFocus = 4;
					break;
				}
				break;
			}
			else
			{
				break;
			}
		case 4:
			if (completed)
			{
				showMessage(GameCanvasBase.stringTable[0x5D], true, false, 2);
				buttonMask = 12;
				setSoftKeys(1, 2);
			}
			if (GameCanvasBase.keyDownLatched[6])
			{
				menuFocus = 2;
			}
			if (GameCanvasBase.keyDownLatched[3])
			{
				// options2[2] wraps within 0..5 here, and options2[7] within 0..4 in step 8.
				options2[2]--;
				if (options2[2] < 0)
				{
					options2[2] = 5;
				}
				loadMenuImages();
			}
			if (GameCanvasBase.keyDownLatched[1])
			{
				options2[2]++;
				if (options2[2] >= 6)
				{
					options2[2] = 0;
				}
				loadMenuImages();
			}
			if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				menuFocus = 8;
				break;
			}
			else
			{
				break;
			}
		case 8:
			if (completed)
			{
				showMessage(GameCanvasBase.stringTable[0x62], true, false, 2);
				buttonMask = 12;
			}
			if (GameCanvasBase.keyDownLatched[6])
			{
				menuFocus = 4;
			}
			if (GameCanvasBase.keyDownLatched[3])
			{
				options2[7]--;
				if (options2[7] < 0)
				{
					options2[7] = 4;
				}
				applySelectedOption();
				refreshOptionPreview();
			}
			if (GameCanvasBase.keyDownLatched[1])
			{
				options2[7]++;
				if (options2[7] > 4)
				{
					options2[7] = 0;
				}
				applySelectedOption();
				refreshOptionPreview();
			}
			if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				menuFocus = 9;
				break;
			}
			else
			{
				break;
			}
		case 9:
			setSoftKeys(1, 2);
			if (completed)
			{
				showMessage(GameCanvasBase.stringTable[0x63], true, false, 2);
				buttonMask = 0;
			}
			if (GameCanvasBase.keyDownLatched[6])
			{
				clearMessage();
				GameCanvasBase.compactMode = false;
				menuFocus = 8;
				return;
			}
			if (!completed)
			{
				alignedX = 0;
			}
			GameCanvasBase.compactMode = true;
			// New taps are accepted only while the name has 7 characters or fewer.
			if (playerName.length() <= 7)
			{
				// Key 16 feeds tap group 0, and keys 7 to 15 feed groups 1 to 9.
				if (GameCanvasBase.keyDownLatched[16])
				{
					cycleTapText(0);
				}
				if (GameCanvasBase.keyDownLatched[7])
				{
					cycleTapText(1);
				}
				if (GameCanvasBase.keyDownLatched[8])
				{
					cycleTapText(2);
				}
				if (GameCanvasBase.keyDownLatched[9])
				{
					cycleTapText(3);
				}
				if (GameCanvasBase.keyDownLatched[10])
				{
					cycleTapText(4);
				}
				if (GameCanvasBase.keyDownLatched[11])
				{
					cycleTapText(5);
				}
				if (GameCanvasBase.keyDownLatched[12])
				{
					cycleTapText(6);
				}
				if (GameCanvasBase.keyDownLatched[13])
				{
					cycleTapText(7);
				}
				if (GameCanvasBase.keyDownLatched[14])
				{
					cycleTapText(8);
				}
				if (GameCanvasBase.keyDownLatched[15])
				{
					cycleTapText(9);
				}
			}
			if ((GameCanvasBase.keyDownLatched[18] || GameCanvasBase.keyDownLatched[3]) && playerName.length() > 0)
			{
				playerName = playerName.substring(0, playerName.length() - 1);
			}
			// A name needs at least one character to go on. compactMode is cleared on both ways
			// out of this step.
			if (playerName.length() >= 1 && (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5]))
			{
				GameCanvasBase.compactMode = false;
				menuFocus = 10;
				anchorY += 23;
			}
			break;
		case 10:
			scrollX += magnitudeBucket(anchorY - scrollX);
			// Arriving from step 9 (descending) continues to 11; arriving back from 11 returns to
			// 9.
			if (scrollX == anchorY)
			{
				if (descending)
				{
					menuFocus = 11;
				}
				else
				{
					menuFocus = 9;
				}
			}
			break;
		case 11:
			if (completed)
			{
				showMessage(GameCanvasBase.stringTable[0x64], true, false, 2);
				setSoftKeys(1, 2);
			}
			if (GameCanvasBase.keyDownLatched[6])
			{
				anchorY = bgWidth / 2 - (GameCanvasBase.scrollOffsetX >> 1);
				menuFocus = 10;
			}
			if (GameCanvasBase.keyDownLatched[0])
			{
				cursorIndex--;
				if (cursorIndex < 0)
				{
					cursorIndex = 4;
				}
			}
			if (GameCanvasBase.keyDownLatched[2])
			{
				cursorIndex++;
				if (cursorIndex > 4)
				{
					cursorIndex = 0;
				}
			}
			if (GameCanvasBase.keyDownLatched[3] && options2[8 + cursorIndex] > 0)
			{
				options2[8 + cursorIndex]--;
				bonusPoints2++;
			}
			// Each of the five values can rise only to 1, and points move one for one, so
			// bonusPoints2 plus options2[8..12] stays 3.
			if (GameCanvasBase.keyDownLatched[1] && options2[8 + cursorIndex] < 1 && bonusPoints2 > 0)
			{
				options2[8 + cursorIndex]++;
				bonusPoints2--;
			}
			if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				// Unspent points show a notice in step 12 and then return to 11. Confirmation in
				// step 13 follows only when none are left.
				if (bonusPoints2 > 0)
				{
					layoutMessage(-1,-1,-1, 0x57);
					menuFocus = 12;
					break;
				}
				else
				{
					menuFocus = 13;
					break;
				}
			}
			else
			{
				break;
			}
		case 12:
			if (completed)
			{
				clearMessage();
				setSoftKeys(1, -1);
			}
			if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				bonusIndex++;
				if (bonusIndex >= lastBonus)
				{
					lastBonus = 0;
					autoSave = false;
					GameCanvasBase.textLines = null;
					menuFocus = 11;
					break;
				} else {
					break;
				}
			}
			else
			{
				break;
			}
		case 13:
			if (completed)
			{
				showMessage(GameCanvasBase.stringTable[0x65], true, false, 2);
			}
			if (GameCanvasBase.keyDownLatched[6])
			{
				menuFocus = 11;
			}
			if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				hardMode = false;
				options2[14] = GameCanvasBase.randomInt(1);
				resetCells();
				saveRecords();
				clearMessage();
				options.stopSound(-1);
				changeState(15);
			}
			else
			{
				break;
			}
			break;
		}
		// Limited to steps 3..8 because in step 9 key 16 is a tap key for the name.
		if (GameCanvasBase.keyDownLatched[16] && menuFocus < 9 && menuFocus > 2)
		{
			rollDice();
		}
	}

	private void runFrame()
	{
		if (resetRequested)
		{
			resetRequested = false;
			startGame();
		}
		int screen = currentScreen;
		try
		{
			lastTime = currentTime;
			currentTime = System.currentTimeMillis();
			timeStep = currentTime - lastTime;
			// Keep the frame step between 16 and 200 ms
			if (timeStep > 200L)
			{
				timeStep = 200L;
			}
			if (timeStep < 16L)
			{
				timeStep = 16L;
			}
			// Because of the clamp above, a long stall advances nextRepaintTime and cursorTimer by
			// at most 200 ms.
			nextRepaintTime += timeStep;
			frameCount++;
			updateAllKeys();
			matchKeySequence();
			cursorTimer = (int) (cursorTimer + timeStep);
			if (paused)
			{
				bubbleSize = 50;
				updateMenuInput();
			}
			else if (dialogOpen && !isShopState(currentScreen))
			{
				bubbleSize = 50;
				
				// Left or right on the item with id 11 toggles sound, playing a sample when it
				// turns on.
				if (itemIds[menuIndex] == 11 && (keyDownLatched[3] || keyDownLatched[1]))
				{
					SoundManager.toggleEnabled();
					if (SoundManager.isEnabled())
					{
						options.playSound(9, false);
					}
					else
					{
						options.stopSound(-1);
					}
				}
				updateMenuInput();
		     } else {
				updateMessage();
				switch (currentScreen)
				{
		         case 1:
					advanceState();
		          
		            break;
		          
		         case 3:
		    		if (keyDownLatched[0])
		      	     {
		      	        menuIndex--;
		      	        // menuIndex wraps between 0 (sound on) and 1 (sound off).
		      	        if (menuIndex < 0)
		      	        {
		      	           menuIndex = 1;
		      	        }
		      	     }
		      	     else if (keyDownLatched[2])
		      	     {
		      	        menuIndex++;
		      	        if (menuIndex > 1)
		      	        {
		      	           menuIndex = 0;
		      	        }
		      	     }
		    		
					if ((keyDownLatched[5]) || (keyDownLatched[4]))
					{
						switch (menuIndex)
						{
					        case 0:
					        	SoundManager.setEnabled( true );
					        	break;
					        case 1:
					        	SoundManager.setEnabled( false );
					        	break;
						}
						
						firstFrame = true;

						changeState(1);
					}
					break;
					
		         case 4:
		        	 if ((keyDownLatched[4]) || (keyDownLatched[5]))
		             {
		               changeState(5);
		             }
		            
		            break;
		            
		         case 5:
		        	 if (keyDownLatched[6])
			         {
		               changeState(4);
		             }
			         updateMenuInput();
		            
		            break;
				case 9:
					if (keyDownLatched[6])
					{
				    	saveRecords();
						changeState(5);
					}
					
			        if (itemIds[menuIndex] == 11 && (keyDownLatched[3] || keyDownLatched[1]))
			        {
			        	 SoundManager.toggleEnabled();
			           
			           if (currentScreen == 9)
			           {
			              if (SoundManager.isEnabled())
			              {
			                 options.playSound(8, true);
			              }
			              else {
			                 options.stopSound(-1);
			              }
			           }
			        }
			        
					updateMenuInput();

					break;
				case 11:
					if (keyDownLatched[6] || keyDownLatched[4])
					{
						changeState(5);
					}
					
					/** Scrolling from button presses */
					
					if ((keyDownLatched[2] || keyHeld[2]) && lineOffset < textHeight)
					{
						lineOffset += charHeight + lineSpacing;
						if (lineOffset > textHeight)
						{
							lineOffset = textHeight;
						}
					}
					
					if ((keyDownLatched[0] || keyHeld[0]) && lineOffset > 0)
					{
						lineOffset -= charHeight + lineSpacing;
					}
					break;
				case 12:
					if (keyDownLatched[6])
					{
						changeState(5);
					}
					updateMenuInput();
					break;
				case 13:
					updateNameEntry();
					break;
				case 14:
					updateCursor();
					break;
				case 15:
					hintShown = false;
		            if (eventCount != 0)
		            {
		            	updateInput2();
		            }
		            else
		            {
						if (keyDownLatched[6])
						{
							startGame();
						}
		               updateMenu();
		            }
		            break;
				case 16:
		            if (busy)
		            {
		            	runScript();
		            }
		            else
		            {
		               changeState(4);
		            }
		            if (keyDownLatched[6])
		            {
		            	resetState();
		               changeState(4);
		            } 
		            break;
		        case 17:
		            if (busy)
		            {
		            	runScript();
		            }
		            else if (closing)
		            {
		               if (alignedX > 23)
		               {
		                  // Fixed point with 8 fraction bits, moving 0.08 px per ms. timeStep 200
		                  // gives 16 px and timeStep 16 gives 1 px. The cast to int happens before
		                  // the final shift.
		                  alignedX -= (int) ((timeStep << 8) * 0x400L / 0x3200L) >> 8;
		               }
		               else
		               {
		                  pendingLevel = 21;
		                  startLevel(pendingLevel);
		                  closing = false;
		               }
		            }
		            else{
		            	restartLevel();
		            }
		            if (keyDownLatched[6])
		            	startGame();
		            
		            
		            break; 
		         case 18:
		            if (busy)
		            {
		            	runScript();
		            }
		            else
		            {
		               changeState(19);
		               if (bubbleQueue[levelIndex] == 5)
		               {
		                  loadGrid(specialLayout);
		               }
		               else{
		                  loadGrid(defaultLayout);
		               }
		            }
		            if (keyDownLatched[6])
		            	startGame();
		            
		            
		            break;
		        case 19:
		            if (busy)
		            {
		            	runScript();
		            }
		            else if (eventCount != 0)
		            {
		            	updateInput2();
		            }
		            else if (bubbleQueue[levelIndex] < 5)
		            {
		               // eventCount is 1 when levelIndex matches cardGrid[0][0] or cardGrid[1][0],
		               // otherwise 2.
		               if (cardGrid[0][0] == levelIndex || cardGrid[1][0] == levelIndex)
		               {
		                  eventCount = 1;
		               }
		               else{
		                  eventCount = 2;
		               }
		               menuCursor = 0;
		            }
		            else if (cardGrid[0][0] == levelIndex)
		            {
		            	changeState(28);
		            }
		            else{
		            	changeState(1014);
		            }
		            if (keyDownLatched[6])
		            	startGame();
		            
		            
		            break; 
		            
		         case 20:
					updateTimers();
					updateAngle();
					break;
		         case 21:
					updateTimers();
					handleKeyShots();
					handleBonusKey();
					break;
		         case 22:
					updateTimers();
					handleInput();
					handleBonusKey();
					break;
		         case 23:
					updateTimers();
					processKeys();
					handleBonusKey();
					break;
		         case 24:
					updateTimers();
					handleAimKeys();
					handleBonusKey();
					break;
		         case 25:
					updateTimers();
					updateInput();
					handleBonusKey();
					break;
		         case 27:
		            if (lastMenuId == 5)
		            {
		                if (keyDownLatched[6])
		                {
		                	changeState(5);
		                }
		            }
		            else if ((keyDownLatched[4]) || (keyDownLatched[5]))
		            {
		               changeState(5);
		            }
		            break;
		         case 28:
		            if ((keyDownLatched[4]) || (keyDownLatched[5]))
		            {
		               changeState(1014);
		            }
		            break;
		            
		         case 40:
					if (keyDownLatched[6])
					{
						if (dialogOpen)
						{
							setSoftKeys(1, -1);
						}
						changeState(cursor);
					}
					updateMenuInput();
					break;
		         case 41:
		         case 42:
		         case 43:
		         case 44:
		         case 45:
		         case 46:
					
					/** Pressing the soft key returns to screen 40 */
					
					if (keyDownLatched[6] || keyDownLatched[4])
					{
						changeState(40);
						setSoftKeys(1, 2);
					}
					// Moving down clamps at textHeight. Moving up stops once the offset reaches 0
					// or below.
					if ((keyDownLatched[2] || keyHeld[2]) && lineOffset < textHeight)
					{
						lineOffset += charHeight + lineSpacing;
						if (lineOffset > textHeight)
						{
							lineOffset = textHeight;
						}
					}
					if ((keyDownLatched[0] || keyHeld[0]) && lineOffset > 0)
					{
						lineOffset -= charHeight + lineSpacing;
					}
				    break;
		         case 1013:
					if (keyHeld[0])
					{
						if (lineOffset > 0)
						{
							lineOffset -= 4;
						}
					}
					else
					{
						// Scrolls 2 per frame, or 6 while key 2 or 4 is held, so the speed follows
						// the frame rate rather than timeStep.
						lineOffset += 2;
						if (keyHeld[2] || keyHeld[4])
						{
							lineOffset += 4;
						}
					}
					// Leaves once the offset passes the full height of all text lines.
					if (lineOffset >= textLines.size() * (charHeight + lineSpacing))
					{
						changeState(27);
					}
					if (keyDownLatched[6])
					{
						changeState(27);
					}
				    break;
		         case 1014:
					if (scrollX == anchorY)
					{
						if ((keyDownLatched[4]) || (keyDownLatched[5]))
						{
							anchorY = bgWidth - scrollOffsetX;
						}
					}
					else
					{
						scrollX += magnitudeBucket(anchorY - scrollX);
						// The score is inserted only on the frame the scroll arrives, and the
						// state then leaves 1014, so it happens once.
						if (scrollX == anchorY)
						{
							insertHighScore(options2[13], playerName);
							resetSelection();
							saveRecords();
							changeState(1013);
						}
					}
					break;
		         default:
						break;
		        }

				if (animPhase != 0)
				{
					advanceAnim();
				}
		   }
		   
		   // Only when the screen did not change this frame; a state switch skips both the sleep
		   // and the repaint.
		   if (screen == currentScreen)
		   {
				long time;
				 
				// Sleep out the rest of the frame interval
				if ((time = System.currentTimeMillis()) > startTime + bubbleSize) {
					      startTime = time;
				} else {
					   Thread.sleep((int) (bubbleSize - (time - startTime)));
					   startTime = System.currentTimeMillis();
				}
				
				if ( !SoundManager.isPlaying() ) {
					repaintNow(true);
				}
		   }
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Starts the title sequence: phase 1 slides in, 2 holds, 3 slides out, then 0 stops runFrame
	 * from calling advanceAnim.
	 */
	private static void resetAnim()
	{
		animPhase = 1;
		animTimer = 0;
	}

	private static void advanceAnim()
	{
		animTimer = (int) (animTimer + timeStep);
		// Each phase lasts just over 800 ms. The timer is reset rather than reduced, so any
		// overshoot is dropped. The switch happens here, so paintTitle sees animTimer at most 800
		// and its ratios stay within 0..1.
		switch (animPhase)
		{
		case 1:
			if (animTimer > 800)
			{
				animTimer = 0;
				animPhase = 2;
			}
			return;
			
		case 2:
			if (animTimer > 800)
			{
				animTimer = 0;
				animPhase = 3;
			}
			return;
			
		case 3:
			if (animTimer > 800)
			{
				animTimer = 0;
				animPhase = 0;
			}
		}
	}

	private static void paintTitle(Graphics grx)
	{
		int frame = 0;
		int width = logoImage.getWidth();
		int height = logoImage.getHeight() / 1;
		// The subtraction binds before the shift, so this centres the logo. With scrollOffsetX 176
		// and width 100, left is 38 and travel is 138.
		int left = GameCanvasBase.scrollOffsetX - width >> 1;
		int travel = GameCanvasBase.scrollOffsetX - left;
		int top = GameCanvasBase.viewHeight - height >> 1;
		switch (animPhase)
		{
		case 1:
			// Slides in from the left over 800 ms. x runs from left - travel to left: -100 at t=0
			// and 38 at t=800 with the numbers above.
			bonus2 = left + travel * animTimer / 800 - travel;
			break;
		case 2:
			bonus2 = left;
			frame = 0;
			break;
		case 3:
			// Slides out to the right. At t=800, x reaches left + travel, which equals
			// scrollOffsetX.
			bonus2 = left + travel * animTimer / 800;
			for (frame = 0 + 1 * animTimer / 800; frame >= 1; frame--);
			break;
		default:
			break;
		}
		GameCanvasBase.drawTile(grx, bonus2, top, 1, 1, 0, frame, logoImage);
	}
}
