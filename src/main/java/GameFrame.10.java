import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameFrame extends GameCanvasBase {

	public static SoundManager options;

	public static boolean hasSaved = false;
	public static int score;
	public static String statusText = null;

	private static int bubbleSize = 70;
	public static int animStep = 0;
	public static int selectedIndex = -1;

	public static Display display = null;

	private static Image bgImage;
	private static Image backImage;

	public static int initState;
	private static long startTime;

	private static int scrollX = 0;
	private static int scrollY = 0;

	public static int lastMenuKey = -2;
	public static int lastCol = -2;
	public static int cursor = -1;
	public static boolean dialogOpen = false;

	private boolean firstFrame = false;
	private boolean assetsQueued = false;

	private static int[] branchCounts;
	private static Image[][] sprites = new Image[2][1];
	private static Image bannerImage;
	private static Image[] arrowImages = new Image[2];

	public static int levelIndex;
	public static boolean autoFire2 = false;
	public static boolean hintShown = false;
	public static boolean flagL = false;
	public static long blinkTimer = 0L;

	public static int[] bubbleQueue;
	public static int[] bubbleColors = new int[6];

	private static int[][] cardGrid = new int[4][3];
	/**
	 * Cell fields: [0] is 1 while the cell is live, [1] stays -1 until the cell is judged, [3] is
	 * ring size, fall position or slot depending on mode, [4] is the key kind, [5] becomes 1 once
	 * a falling cell is inside the hit zone.
	 */
	private static int[][][] bubbleGrid = (int[][][]) null;

	public static boolean aiming = false;
	public static boolean keepCombo = false;
	public static boolean dropping = false;

	public static int animationFrame = 0;
	public static int comboCount = 0;
	private static int comboBonus = 0;
	public static int countC = 0;

	private static Image bgImage2 = null;
	private static int headerHeight = 0;
	private static Image ballImage = null;
	private static int cellSize = 0;
	private static Image[] cellImages = new Image[2];
	private static int cellOffset = 0;
	private static Image borderImage = null;
	private static int borderWidth = 0;

	public static boolean shakeActive = true;
	public static int bonusPoints = 0;
	public static int frameIndex = 0;
	public static int comboCount2 = 0;

	public static int difficulty = 0;
	/**
	 * One row per difficulty, 16 entries each.
	 */
	public static final boolean[][] layoutMask = { { true, false, true, false, true, false, false, false, true, true,
			false, false, true, false, false, true }, { true, false, true, false, true, true, false, true, false, true,
					true, true, false, true, true, false }, { true, true, true, true, true, true, true, false, true,
							true, true, true, true, false, true, true } };
	public static boolean introShown = false;
	public static boolean fadeOut = false;
	public static long elapsed = 0L;

	private static int boardX2 = 0;
	private static int boardY2 = 0;
	private static int centerX = 0;
	private static long[][][] bestTimes = (long[][][]) null;
	private static int bottomY = 0;
	private static long[][][] fallTimes = (long[][][]) null;
	private static long angle = 0L;
	private static int playerHp = 0;
	private static int angleDeg = 0;

	private static int boardX3 = 0;
	private static int boardY3 = 0;
	private static int angleStep = 0;
	private static int boardScale = 0;
	private static int colStep = 0;
	private static int columnSpacing = 0;
	private static int boardBottom = 0;

	private static long[][][] bubbleTimes = (long[][][]) null;

	private static int radius = 0;
	private static int colorCount = 0;
	private static int offsetRem = 0;
	private static int centerOffsetX = 0;
	private static int centerOffsetY = 0;

	private static boolean isReady = true;
	private static boolean canTap = true;
	private boolean inputHeld = false;
	private static boolean redrawPending;

	public final void startLevel(int mode) {
		keepCombo = false;
		aiming = false;
		comboBonus = 0;
		updateJudgement();
		updateKeyState(difficulty + bubbleColors[bubbleQueue[levelIndex]] + mode);
		switch (mode) {
		case 0:
			alignedX = 23;
			compactMode = true;
			centerX = scrollOffsetX >> 1;
			bubbleGrid = new int[3][3][4];
			bestTimes = new long[3][3][3];
			boardX2 = scrollOffsetX - 3 * cellSize - cellSize;
			// The shift applies to the whole difference, which centres the three rows vertically.
			boardY2 = viewWidth - 3 * cellSize - viewHeight >> 1;
			// Each mode enters its own state, 21 to 25.
			changeState(21 + mode);
			break;
		case 1:
			compactMode = true;
			bottomY = viewWidth - (cellSize << 1);
			bubbleGrid = new int[3][8][6];
			fallTimes = new long[3][8][3];
			changeState(21 + mode);
			break;
		case 2:
			borderImage = loadImage(29);
			borderWidth = borderImage.getWidth();
			compactMode = true;
			bubbleGrid = new int[8][1][5];
			boardScale = (scrollOffsetX >> 1) - cellSize;
			boardScale -= 15;
			boardX3 = boardScale + (scrollOffsetX - (boardScale << 1) >> 2);
			boardY3 = (viewWidth >> 1) - viewHeight;
			// 8 rows give 45 degrees between neighbours.
			angleStep = 360 / bubbleGrid.length;
			if (mode == 23) {
				for (int i = 0; i < bubbleGrid.length; i++)
					if (layoutMask[difficulty][i])
						initRow(i);
			}
			aiming = true;
			dropping = true;
			comboCount = 0;
			animationFrame = 300;
			changeState(21 + mode);
			break;
		case 3:
			compactMode = true;
			// colStep is always half of columnSpacing.
			colStep = (scrollOffsetX - cellSize) / 9 >> 1;
			columnSpacing = (scrollOffsetX - cellSize) / 9;
			boardBottom = viewWidth;
			bubbleGrid = new int[9][1][6];
			bubbleTimes = new long[9][1][3];
			changeState(21 + mode);
			break;
		case 4:
			compactMode = true;
			radius = scrollOffsetX - cellSize - viewHeight >> 1;
			bubbleGrid = new int[8][1][6];
			colorCount = radius * 2 / cellSize;
			// Half the space left after whole cells centres them in the circle, e.g. radius 100
			// and cellSize 30 give 6 cells and an offset of 10.
			offsetRem = radius * 2 % cellSize >> 1;
			centerOffsetX = (scrollOffsetX >> 1) - radius + offsetRem;
			centerOffsetY = (viewWidth >> 1) - radius + offsetRem;
			isReady = true;
			changeState(21 + mode);
			aiming = true;
			comboCount = 0;
			animationFrame = 300;
			break;
		}
		frameIndex = 0;
		comboCount2++;
	}

	public final void update(){
		compactMode = false;
		if (autoFire2) {
			if (hintShown && !dialogOpen) {
				if (!autoFire)
					hintShown = false;
				setSoftKeys(1, 0);
			} else {
				flagL = true;
				eventCount = 4;
				blinkTimer = 3000L;
			}
			resetState();
			releaseImages2();
			HostGame.FreeMemory();
			changeState(15);
		} else {
			if (SoundManager.getPlayState() == 0 && introShown && !dialogOpen) {
				simulateRound();
				changeState(18);
				loadGrid(transitions);
			}
		}
		releaseImages2();
		compactMode = false;
		introShown = false;
		fadeOut = false;
	}

	private void loadImages() {
		if (!autoFire2) {
			bgImage = null;
			HostGame.FreeMemory();
			loadBackground();
			loadMenuImages();
			loaded = false;
		}
		ballImage = loadImage(25);
		// The ball sheet has three frames across, so one frame width sets the cell size.
		cellSize = ballImage.getWidth() / 3;
		cellImages[0] = loadImage(26);
		cellImages[1] = loadImage(27);
		// Centres the larger result image over a cell, e.g. height 40 and cellSize 30 give 5.
		cellOffset = cellImages[0].getHeight() - cellSize >> 1;
		borderImage = loadImage(29);
		borderWidth = borderImage.getWidth();
		bgImage2 = loadImage(28);
		headerHeight = bgImage2.getHeight();
	}

	private static void releaseImages2() {
		bgImage2 = null;
		ballImage = null;
		cellImages[0] = null;
		cellImages[1] = null;
		borderImage = null;
		// References are cleared before FreeMemory so the images can be reclaimed.
		HostGame.FreeMemory();
	}

	private static void releaseAllImages() {
		backImage = null;
		for (int i = 0; i < sprites.length; i++)
			for (int j = 0; j < sprites[i].length; j++)
				sprites[i][j] = null;
		bannerImage = null;
		arrowImages[0] = null;
		arrowImages[1] = null;
		bgImage2 = null;
		ballImage = null;
		for (int i = 0; i < cellImages.length; i++)
			cellImages[i] = null;
		borderImage = null;
		menuBg = null;
		barImage = null;
		cursorImage3 = null;
		logoImage2 = null;
		HostGame.FreeMemory();
	}

	private void rotateColors() {
		int i = bubbleQueue[levelIndex];
		bubbleQueue[cardGrid[0][0]]++;
		bubbleQueue[cardGrid[1][0]]++;
		for (int j = 0; j < branchCounts[i]; j++)
			if (j != parentSlot(i, levelIndex)) {
				assignCards(i, j);
				sortStandings();
				addRoundEarnings();
				bubbleQueue[cardGrid[0][0]]++;
				bubbleQueue[cardGrid[1][0]]++;
			}
	}

	private void handleKeyShots() {
		// Keys 7 to 15 map row by row onto the 3x3 grid: index k gives column (k-7)%3 and row
		// (k-7)/3.
		if (keyDownLatched[7])
			dropCell(0, 0);
		if (keyDownLatched[8])
			dropCell(1, 0);
		if (keyDownLatched[9])
			dropCell(2, 0);
		if (keyDownLatched[10])
			dropCell(0, 1);
		if (keyDownLatched[11])
			dropCell(1, 1);
		if (keyDownLatched[12])
			dropCell(2, 1);
		if (keyDownLatched[13])
			dropCell(0, 2);
		if (keyDownLatched[14])
			dropCell(1, 2);
		if (keyDownLatched[15])
			dropCell(2, 2);
		updateFalling();
	}

	private static void spawnBubble() {
		int cx = randomInt(3);
		int cy = randomInt(3);
		// walk forward to the next free cell
		while (bubbleGrid[cx][cy][0] == 1) {
			// Steps across columns first and moves to the next row only when the column index
			// wraps to 0.
			cx = (cx + 1) % bubbleGrid.length;
			if (cx == 0)
				cy = (cy + 1) % bubbleGrid[cx].length;
		}
		bubbleGrid[cx][cy][0] = 1;
		bubbleGrid[cx][cy][1] = -1;
		bubbleGrid[cx][cy][3] = centerX;
		bestTimes[cx][cy][0] = elapsed;
		// Span in ms from now until the moment of beat+4, so a ring takes four beats to close to
		// nothing.
		bestTimes[cx][cy][1] = HostGame.mp.beatTicks * (HostGame.mp.beat + 4L) * 1000L / HostGame.mp.tickRate - elapsed;
	}

	private void updateFalling() {
		for (int i = 0; i < bubbleGrid.length; i++)
			for (int j = 0; j < bubbleGrid[i].length; j++) {
				if (bubbleGrid[i][j][0] == 1 && bubbleGrid[i][j][1] == -1) {
					if (bubbleGrid[i][j][3] <= cellSize - 15
							&& bubbleGrid[i][j][0] == 1 && bubbleGrid[i][j][1] == -1)
						markCellMissed(i, j);
					if (bubbleGrid[i][j][3] > cellSize - 15) {
						// Fixed-point progress with 8 fractional bits, e.g. 1000 of a 2000 ms span
						// gives (1000<<8)/2000 = 128, and with centerX 120 it gives 128*120>>8 =
						// 60, so the ring shrinks to 60. The span in bestTimes[..][1] must not be
						// zero or the division throws.
						bestTimes[i][j][2] = (elapsed - bestTimes[i][j][0] << 8) / bestTimes[i][j][1] * centerX >> 8;
						bubbleGrid[i][j][3] = centerX - (int) bestTimes[i][j][2];
					}
				}
			}
	}

	private static void paintShots(Graphics g) {
		g.setClip(0, 0, scrollOffsetX, viewWidth);
		// Columns are painted from last to first, so column 0 ends up on top.
		for (int i = bubbleGrid.length - 1; i >= 0; i--)
			for (int j = 0; j < bubbleGrid[i].length; j++)
				if (bubbleGrid[i][j][0] == 1 && bubbleGrid[i][j][1] == -1) {
					int k;
					// Rings are never drawn smaller than one cell, even though judging continues
					// down to cellSize - 15.
					if (bubbleGrid[i][j][3] <= cellSize)
						k = cellSize;
					else
						k = bubbleGrid[i][j][3];
					g.setColor(0);
					// Two black arcs, 1 pixel out and 1 pixel in, outline the coloured ring drawn
					// last.
					g.drawArc(
							boardX2 + i * cellSize - (k >> 1) + (cellSize >> 1) + 1,
							boardY2 + j * cellSize - (k >> 1) + (cellSize >> 1) + 1,
							k - 3, k - 3, 0, 360);
					g.drawArc(
							boardX2 + i * cellSize - (k >> 1) + (cellSize >> 1) - 1,
							boardY2 + j * cellSize - (k >> 1) + (cellSize >> 1) - 1,
							k + 1, k + 1, 0, 360);
					if (shakeActive)
						g.setColor(16775011);
					else
						g.setColor(16722209);
					g.drawArc(
							boardX2 + i * cellSize - (k >> 1) + (cellSize >> 1),
							boardY2 + j * cellSize - (k >> 1) + (cellSize >> 1),
							k - 1, k - 1, 0, 360);
				}
	}

	private void dropCell(int col, int row) {
		int j;
		if (bubbleGrid[col][row][0] == 1 && bubbleGrid[col][row][1] == -1) {
			j = bubbleGrid[col][row][3];
			// The hit window is a ring size within 10 of cellSize, and the press must also land on
			// the beat.
			if (j >= cellSize - 10 && j <= cellSize + 10 && HostGame.mp.onBeat) {
				handleHit(col, row);
				updateFalling();
			} else {
				markCellMissed(col, row);
				updateFalling();
			}
		}
	}

	private static void paintGrid(Graphics g) {
		int i;
		int j;
		g.setClip(scrollX, scrollY, scrollOffsetX, viewWidth);
		g.setColor(255, 255, 255);
		for (i = 0; i < bubbleGrid.length; i++)
			for (j = bubbleGrid[i].length - 1; j >= 0; j--)
				if (keepCombo) {
					if (comboCount >= 0 && bubbleGrid[i][j][0] == 1
							&& bubbleGrid[i][j][1] == -1)
						drawTile(g, boardX2 + i * cellSize, boardY2 + j * cellSize, 3, 10, comboCount, 9, ballImage);
				} else if (bubbleGrid[i][j][0] == 1 && bubbleGrid[i][j][1] == -1) {
					if (shakeActive)
						drawTile(g, boardX2 + i * cellSize, boardY2 + j * cellSize, 3, 10, bonusPoints, j * 3 + i, ballImage);
					else
						drawTile(g, boardX2 + i * cellSize, boardY2 + j * cellSize, 3, 10, 0, j * 3 + i, ballImage);
				} else if (bubbleGrid[i][j][0] == 1 && bubbleGrid[i][j][1] != -1) {
					// Results 0 to 3 use frames of the first sheet, and from 4 up the second sheet
					// is drawn over the ball at frame result-4.
					if (bubbleGrid[i][j][1] < 4) {
						drawTile(g, boardX2 + i * cellSize - cellOffset, boardY2 + j * cellSize - cellOffset, 4, 1, bubbleGrid[i][j][1], 0, cellImages[0]);
						if (comboBonus > 1)
							drawText(g, "+" + comboBonus, boardX2 + i * cellSize + (cellSize >> 1), boardY2 + j * cellSize + (cellSize >> 1), 3);
					} else {
						drawTile(g, boardX2 + i * cellSize, boardY2 + j * cellSize, 3, 10, 0, j * 3 + i, ballImage);
						drawTile(g, boardX2 + i * cellSize, boardY2 + j * cellSize, 2, 1, bubbleGrid[i][j][1] - 4, 0, cellImages[1]);
					}
				}
	}

	private void handleInput() {
		// Positions and hit-zone flags are refreshed before the keys are judged in this frame.
		updateFallTimes();
		if (keyDownLatched[7])
			fireAt(1, 0);
		if (keyDownLatched[8])
			fireAt(2, 1);
		if (keyDownLatched[9])
			fireAt(3, 2);
		if (keyDownLatched[10])
			fireAt(4, 0);
		if (keyDownLatched[11])
			fireAt(5, 1);
		if (keyDownLatched[12])
			fireAt(6, 2);
		if (keyDownLatched[13])
			fireAt(7, 0);
		if (keyDownLatched[14])
			fireAt(8, 1);
		if (keyDownLatched[15])
			fireAt(9, 2);
	}

	private static void addRow(int col) {
		for (int i = 0; i < bubbleGrid[col].length; i++)
			if (bubbleGrid[col][i][0] == 0 && bubbleGrid[col][i][1] == -1) {
				bubbleGrid[col][i][0] = 1;
				bubbleGrid[col][i][1] = -1;
				bubbleGrid[col][i][3] = -40;
				int j = randomInt(3);
				switch (col) {
				// Kinds follow the keypad: lane col gets col+1, col+4 or col+7, matching the
				// kind/lane pairs handleInput passes to fireAt.
				case 0:
					switch (j) {
					case 0:
						bubbleGrid[col][i][4] = 1;
						break;
					case 1:
						bubbleGrid[col][i][4] = 4;
						break;
					case 2:
						bubbleGrid[col][i][4] = 7;
						break;
					}
					break;
				case 1:
					switch (j) {
					case 0:
						bubbleGrid[col][i][4] = 2;
						break;
					case 1:
						bubbleGrid[col][i][4] = 5;
						break;
					case 2:
						bubbleGrid[col][i][4] = 8;
						break;
					}
					break;
				case 2:
					switch (j) {
					case 0:
						bubbleGrid[col][i][4] = 3;
						break;
					case 1:
						bubbleGrid[col][i][4] = 6;
						break;
					case 2:
						bubbleGrid[col][i][4] = 9;
						break;
					}
					break;
				}
				bubbleGrid[col][i][5] = 0;
				fallTimes[col][i][0] = elapsed;
				// Span in ms from now until beat+12; updateFallTimes divides by it, so it must
				// stay nonzero.
				fallTimes[col][i][1] = HostGame.mp.beatTicks * (HostGame.mp.beat + 12L) * 1000L / HostGame.mp.tickRate - elapsed;
				fallTimes[col][i][2] = 0L;
				// Only the first free slot in the lane is filled; a full lane adds nothing.
				break;
			}
	}

	private void updateFallTimes() {
		for (int i = 0; i < bubbleGrid.length; i++)
			for (int j = 0; j < bubbleGrid[i].length; j++)
				if (bubbleGrid[i][j][0] == 1) {
					// Path length adds 40 because cells start at -40, plus half the header, so
					// progress 256 puts the cell below bottomY.
					fallTimes[i][j][2] = (elapsed - fallTimes[i][j][0] << 8) / fallTimes[i][j][1] * (bottomY + Math.abs(-40) + (headerHeight >> 1)) >> 8;
					bubbleGrid[i][j][3] = (int) fallTimes[i][j][2];
					// A cell enters the hit zone once its bottom edge passes a quarter header
					// above bottomY; only cells in the zone can be hit by fireAt.
					if (bubbleGrid[i][j][3] + headerHeight >= bottomY - (headerHeight >> 2) && bubbleGrid[i][j][5] != 1 && bubbleGrid[i][j][1] == -1)
						bubbleGrid[i][j][5] = 1;
					if (bubbleGrid[i][j][3] > bottomY && bubbleGrid[i][j][1] == -1)
						markCellMissed(i, j);
				}
	}

	// picks the bubble of the given kind that has fallen furthest in the lane
	private void fireAt(int kind, int col) {
		int j = -1;
		boolean flag = false;
		// Repeats until a full pass makes no change, leaving j at the largest [3] among matching
		// cells.
		while (!flag) {
			flag = true;
			for (int i = 0; i < bubbleGrid.length; i++) {
				if (bubbleGrid[col][i][1] != -1 || bubbleGrid[col][i][0] != 1 || bubbleGrid[col][i][4] != kind)
					continue;
				if (j == -1) {
					j = i;
					flag = false;
				} else if (bubbleGrid[col][i][3] > bubbleGrid[col][j][3]) {
					j = i;
					flag = false;
				}
			}
		}
		if (j == -1)
			return;
		// Pressing before the cell reaches the hit zone is a miss, and inside the zone only a
		// press on the beat scores.
		if (bubbleGrid[col][j][5] == 1 && bubbleGrid[col][j][1] == -1) {
			if (HostGame.mp.onBeat)
				handleHit(col, j);
			else
				markCellMissed(col, j);
		} else if (bubbleGrid[col][j][1] == -1)
			markCellMissed(col, j);
	}

	private static void paintHeader(Graphics g) {
		g.setClip(0, 0, scrollOffsetX, viewWidth);
		for (int i = 0; i < 3; i++)
			g.drawImage(bgImage2, (i + i + 1) * (scrollOffsetX / 6), bottomY + 0, 3);
	}

	private void paintCellsAngled(Graphics g) {
		for (int i = bubbleGrid.length - 1; i >= 0; i--)
			for (int j = bubbleGrid[i].length - 1; j >= 0; j--)
				if (keepCombo) {
					if (comboCount >= 0 && bubbleGrid[i][j][0] == 1 && bubbleGrid[i][j][1] == -1)
						drawTile(g, (i + i + 1) * (scrollOffsetX / 6) - (cellSize >> 1), bubbleGrid[i][j][3], 3, 10, comboCount, 9, ballImage);
				} else if (bubbleGrid[i][j][0] == 1 && bubbleGrid[i][j][1] == -1) {
					if (shakeActive)
						drawTile(g, (i + i + 1) * (scrollOffsetX / 6) - (cellSize >> 1), bubbleGrid[i][j][3], 3, 10, bonusPoints, toZeroBased(bubbleGrid[i][j][4]), ballImage);
					else
						drawTile(g, (i + i + 1) * (scrollOffsetX / 6) - (cellSize >> 1), bubbleGrid[i][j][3], 3, 10, 0, toZeroBased(bubbleGrid[i][j][4]), ballImage);
				} else if (bubbleGrid[i][j][0] == 1) {
					if (bubbleGrid[i][j][1] < 4) {
						drawTile(g, (i + i + 1) * (scrollOffsetX / 6) - (cellSize >> 1) - cellOffset, bubbleGrid[i][j][3] - cellOffset, 4, 1, bubbleGrid[i][j][1], 0, cellImages[0]);
						if (comboBonus > 1)
							drawText(g, "+" + comboBonus, (i + i + 1) * (scrollOffsetX / 6), bubbleGrid[i][j][3] + cellOffset, 3);
					} else {
						drawTile(g, (i + i + 1) * (scrollOffsetX / 6) - (cellSize >> 1), bubbleGrid[i][j][3], 3, 10, 0, toZeroBased(bubbleGrid[i][j][4]), ballImage);
						drawTile(g, (i + i + 1) * (scrollOffsetX / 6) - (cellSize >> 1), bubbleGrid[i][j][3], 2, 1, bubbleGrid[i][j][1] - 4, 0, cellImages[1]);
					}
				}
	}

	private void processKeys() {
		// The angle is updated before any key is judged.
		updateAngle();
		if (!aiming && !keepCombo)
			checkBubbleDrops();
		if (keyDownLatched[7])
			tryDropAt(1);
		if (keyDownLatched[8])
			tryDropAt(2);
		if (keyDownLatched[9])
			tryDropAt(3);
		if (keyDownLatched[10])
			tryDropAt(4);
		if (keyDownLatched[11])
			tryDropAt(5);
		if (keyDownLatched[12])
			tryDropAt(6);
		if (keyDownLatched[13])
			tryDropAt(7);
		if (keyDownLatched[14])
			tryDropAt(8);
		if (keyDownLatched[15])
			tryDropAt(9);
	}

	private void initRow(int col) {
		bubbleGrid[col][0][0] = 1;
		bubbleGrid[col][0][1] = -1;
		bubbleGrid[col][0][3] = pickRandomSlot();
		bubbleGrid[col][0][4] = 0;
	}

	// sine of an angle in degrees, looked up in a quarter-wave table
	private static int sinDegrees(int deg) {
		boolean negative = false;
		// Reduces any angle into 0..359 before the half-turn sign split.
		while (deg >= 360)
			deg -= 360;
		while (deg < 0)
			deg += 360;
		if (deg >= 180) {
			negative = true;
			deg -= 180;
		}
		// Mirrors 91..179 onto 89..1, so sineTable needs entries 0 through 90.
		if (deg > 90)
			deg = 90 - (deg - 90);
		return negative ? -sineTable[deg] : sineTable[deg];
	}

	private int cosDegrees(int deg) {
		// Cosine is the sine shifted a quarter turn.
		return sinDegrees(deg + 90);
	}

	/**
	 * Only the first live cell with kind 1 is judged. A key for another slot is ignored, while the
	 * matching key off the beat counts as a miss.
	 */
	private void tryDropAt(int col) {
		for (int i = 0; i < bubbleGrid.length; i++) {
			if (bubbleGrid[i][0][0] == 1 && bubbleGrid[i][0][1] == -1 && bubbleGrid[i][0][4] == 1) {
				if (bubbleGrid[i][0][3] == col && HostGame.mp.onBeat) {
					handleHit(i, 0);
					return;
				}
				if (bubbleGrid[i][0][3] != col)
					return;
				markCellMissed(i, 0);
				return;
			}
		}

	}

	// rotation angle in degrees derived from the elapsed time, one turn per 16 beats
	private static void updateAngle() {
		// The 500 ms lead is added before the 8-bit shift. Example: 500 ms beats make a 16-beat
		// turn 8000 ms, so elapsed 3500 gives (4000<<8)/8000 = 128 and 128*360>>8 = 180 degrees.
		angle = (elapsed + 5L * 100L << 8) / (HostGame.mp.beatTicks * 16L * 1000L / HostGame.mp.tickRate) * 360L >> 8;
		// playerHp counts whole turns and rises at most once per call, so angleDeg can exceed 359
		// for a frame after a jump of more than one turn.
		if (angle - playerHp * 360 >= 360L)
			playerHp++;
		angleDeg = (int) (angle - playerHp * 360);
	}

	private static Image menuBg;
	private static int alignedX;
	private static Image barImage;
	private static Image cursorImage3;
	private static Image logoImage2;
	private static boolean loaded;
	private static int eventCount;

	private static int[][][] transitions;
	 
	 public boolean autoFire=false;

}
