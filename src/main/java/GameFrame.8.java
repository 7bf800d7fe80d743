import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameFrame extends GameCanvasBase
{

	public static SoundManager    soundManager;
	public static boolean         paused             = false;
	public static boolean         paused2            = false;
	private static int            bubbleSize         = 70;
	public static long            currentTime;
	public static long            timeStep;
	public static long            nextRepaintTime;
	private static int            menuIndex;
	private static int            baseY2;
	private static Image          bgImage;
	public static int             bgIndex            = 0;
	public static int             prevBgIndex        = 0;
	public static int             bgWidth            = 0;
	public static int             frameCount         = 0;
	public static int             currentScreen      = -1;
	private static int            scrollX            = 0;
	private static int            scrollY            = 0;
	private static int            hitCount           = 0;
	public static int             cursor             = -1;
	public static int             hintState          = -1;
	public static int             messageId;
	public static boolean         dialogOpen         = false;

	public static boolean         canInput           = true;
	/**
	 * Version tag written first by saveState and compared byte by byte in loadState. A save with
	 * any other tag is rejected, so change it whenever the field layout changes.
	 */
	private static final byte[]   header             =
	{
	        'V', '1', '2'
	                };

	private boolean               firstFrame         = false;
	private boolean               assetsQueued       = false;
	private int                   fontPad;

	private static boolean        hardMode           = false;
	private static Image          bannerImage;

	private static Image[]        arrowImages        = new Image[2];
	public static int             levelIndex;
	public static int             bonus;

	public static int[]           picks              = new int[5];

	public static boolean         autoFire2          = false;
	public static boolean         flagL              = false;

	public static boolean[]       selected           = new boolean[5];
	public static int             aimTarget          = 0;
	public static int             aimRow             = 0;
	public static int             comboCount3        = 0;
	public static long            blinkTimer         = 0;


	public static final int[][] aimTable =
	{
	{ 18, 30, 44 },
	{ 8, 15, 23 },
	{ 20, 29, 38 },
	{ 18, 34, 42 },
	{ 25, 40, 41 }
	};
	private static int            cellCount;
	public static int[] options2;
	public static int[]           bubbleQueue;
	public static int[]           bubbleColors       = new int[6];
	// High score table: contestant names and their scores
	private static String[]       contestantNames    =
	{
	        "Tomas", "Lena", "Marta", "Piet", "Oskar", "Ida", "Rune"
	                };
	private static int[][]        highScores         =
	{
	{ 15000, 0 }, { 14000, 0 }, { 13000, 0 }, { 12000, 0 }, { 11000, 0 },
			{ 10000, 0 }, { 9000, 0 }
	};
	private static int            rank;
	public static int             animPhase          = 0;
	public static int             bonus2;
	public static int             extraBonus;
	public static int             bonusPoints        = 0;
	public static int[]           cardTypeMap        =
	{ 0, 0, 0, 1, 1, 2 };
	public static boolean         introShown         = false;
	public static boolean         fadeOut            = false;
	private String                message;
	private boolean               dirty              = false;
	private int                   msgX               = 0;
	private int                   msgY               = 0;
	private int                   msgMinX            = 0;
	private int                   msgSpeed           = 0;
	private static int            charWidth          = 0;

	private static String         playerName;
	private static int            menuFocus;
	private static int            iconWidth;
	private static int            iconHeight;
	private static Image          menuBg;
	private static Image          leftArrowImage;
	private static Image          meterNeedle;
	private static Image          cursorImage2;
	private static long           pulseTimer;
	private static int            cursorIndex;
	private static Image          barImage;
	private static Image          cursorImage3;
	private static boolean[]      occupied;
	private static int            bonusPoints2;
	private static int            buttonMask;
	private static Image          logoImage2;

	private static int            menuTop;
	private static int            actorX;
	private static int            actorY;
	private static int            bannerX;
	private static int            bannerY;
	private static boolean        loaded;
	private static boolean        autoPlay;
	private static boolean        mirrored;
	private int[][][] grid = null;
	private static int            currentLayer;
	private static boolean        busy;
	private static boolean[]      cellDone;
	private static int[]          cellTimes;
	private static long[]         cellStamps;
	private static int[]          cellCounts;
	private static boolean[]      cellFlags;
	private static boolean        autoSave;
	private static int            bonusIndex;
	private static int            lastBonus;
	private static long           gridTimer;
	private static boolean        backgroundDrawn;

	/**
	 * Serializes the game data into a byte array. Returns null if some error
	 * occurs while writing.
	 * 
	 */
	private static byte[] saveState()
	{
		// The field order here is the file format. loadState reads the same fields in the same
		// order, and array lengths are not stored, so every array must have the same size when
		// saving and when loading.
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			// Program version data code
			dos.write( header, 0, header.length );

			// General data items
			dos.writeBoolean( SoundManager.isEnabled() );
			dos.writeLong( nextRepaintTime );
			dos.writeBoolean( hardMode );

			// Player name, padded with spaces to 7 characters
			char[] name = playerName.toCharArray();
			// Always exactly 7 chars (14 bytes): longer names are cut to 7 and shorter ones
			// padded. loadState drops every space, so spaces inside a name are lost too.
			for( int i = 0; i < 7; i++ )
			{
				if( i >= name.length )
				{
					dos.writeChar( ' ' );
				}
				else
				{
					dos.writeChar( name[i] );
				}
			}

			// Level data
			dos.writeInt( levelIndex );

			for( int i = 0; i < options2.length; i++ )
			{
				dos.writeInt( options2[i] );
			}
			for( int i = 0; i < bubbleQueue.length; i++ )
			{
				dos.writeInt( bubbleQueue[i] );
			}

			for( int i = 0; i < bubbleColors.length; i++ )
			{
				dos.writeInt( bubbleColors[i] );
			}

			for( int i = 0; i < occupied.length; i++ )
			{
				dos.writeBoolean( occupied[i] );
			}

			// Store high scores and contestant names
			for( int i = 0; i < highScores.length; i++ )
			{
				dos.writeInt( highScores[i][0] );
				dos.writeInt( highScores[i][1] );
			}
			// Indexed by highScores.length, so contestantNames needs at least as many entries;
			// each name takes 7 chars like the player name.
			for( int i = 0; i < highScores.length; i++ )
			{
				char[] cName = contestantNames[i].toCharArray();
				for( int j = 0; j < 7; j++ )
				{
					if( j >= cName.length )
					{
						dos.writeChar( ' ' );
					}
					else
					{
						dos.writeChar( cName[j] );
					}
				}
			}

			// The current ranking
			dos.writeInt( rank );

			byte[] ret = baos.toByteArray();
			return ret;
		}
		catch( Exception e )
		{
			// Any exception, such as a null playerName or an unset array, gives null rather than
			// part of the data.
			return null;
		}
	}

	/**
	 * Loads the game state from the byte[] buffer.
	 * 
	 * @param data
	 *            byte array
	 * 
	 * @return true if data were loaded successfully, false otherwise
	 */
	private static synchronized boolean loadState(byte[] data)
	{
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(
					data );
			DataInputStream dis = new DataInputStream( bais );
			byte[] hdr = new byte[header.length];
			// check the header
			dis.read( hdr, 0, header.length );
			for( int i = 0; i < header.length; i++ )
			{
				if( header[i] != hdr[i] )
				{
					return false;
				}
			}

			// General data items
			SoundManager.setEnabled( dis.readBoolean() );
			nextRepaintTime = dis.readLong();
			hardMode = dis.readBoolean();

			// Player name
			playerName = "";
			char currentChar;
			for( int i = 0; i < 7; i++ )
			{
				currentChar = dis.readChar();
				if( currentChar != ' ' )
				{
					playerName += currentChar;
				}
			}

			// Level data
			levelIndex = dis.readInt();

			for( int i = 0; i < options2.length; i++ )
			{
				options2[i] = dis.readInt();
			}
			for( int i = 0; i < bubbleQueue.length; i++ )
			{
				bubbleQueue[i] = dis.readInt();
			}

			for( int i = 0; i < bubbleColors.length; i++ )
			{
				bubbleColors[i] = dis.readInt();
			}

			for( int i = 0; i < occupied.length; i++ )
			{
				occupied[i] = dis.readBoolean();
			}

			// High scores and contestant names
			for( int i = 0; i < highScores.length; i++ )
			{
				highScores[i][0] = dis.readInt();
				highScores[i][1] = dis.readInt();
			}
			for( int i = 0; i < highScores.length; i++ )
			{
				contestantNames[i] = "";
				for( int j = 0; j < 7; j++ )
				{
					currentChar = dis.readChar();
					if( currentChar != ' ' )
					{
						contestantNames[i] += currentChar;
					}
				}
			}

			// The current ranking
			rank = dis.readInt();

			return true;
		}
		catch( Exception e )
		{
		}
		return false;
	}

	// Name of the persistent data store
	private static String getStoreName()
	{
		return "TXF_Data";
	}

	private void showMessage( String msg, boolean repeat, boolean top,
			int speed )
	{
		message = msg;
		dirty = repeat;
		msgSpeed = speed;
		// msgX is fixed point with 8 fraction bits; the text starts 10 px past the right edge.
		msgX = ( screenWidth + 10 ) << 8;
		if( top )
		{
			msgY = 0;
		}
		else
		{
			msgY = ( screenHeight - bottomBarHeight ) - 1;
		}
		// Left limit in whole pixels: the negated text width plus 10. With charWidth 6 and 5
		// characters it is -40.
		msgMinX = ( ( ( charWidth * message.length() ) + 10 ) * -1 );
	}

	private void updateMessage()
	{
		// msgMinX is in whole pixels, so it is shifted to match msgX.
		if( msgX > ( msgMinX << 8 ) )
		{
			// Step in 1/256 px is timeStep * msgSpeed * 65536 / 12800, i.e. msgSpeed pixels per 50
			// ms. With timeStep 50 and msgSpeed 2 that is 512, or 2 px. The int product stays in
			// range only while timeStep * msgSpeed is below 32768.
			msgX -= ( ( ( (int) ( timeStep << 8 ) * ( msgSpeed << 8 ) ) / 12800 ) );
		}
		else if( dirty )
		{
			// A repeating message wraps back to the right edge instead of being cleared.
			msgX = ( screenWidth + 10 ) << 8;
		}
		else
		{
			clearMessage();
		}
	}

	private void clearMessage()
	{
		message = null;
	}

	private void drawMessage( Graphics g )
	{
		if( message != null )
		{
			g.setClip( 0, 0, screenWidth, screenHeight );
			// Converts back to whole pixels; the added 512 moves the text 2 px right.
			GameCanvasBase.drawText( g, message, ( msgX + 512 ) >> 8, msgY,
					Graphics.BOTTOM | Graphics.LEFT );
		}
	}

	private void loadBackground( int n )
	{
		bgImage = loadImage( n );
		bgIndex = n;
		bgWidth = bgImage.getWidth();
		bgImage.getHeight();
	}

	private static void drawBackground( Graphics g )
	{
		if( bgImage == null )
		{
			return;
		}
		int to;
		g.setClip( 0, 0, screenWidth, screenHeight );
		g.setColor( 0xCE, 0xBD, 0x9C );
		// The solid fill shows wherever the image does not reach.
		g.fillRect( 0, 0, screenWidth, screenHeight );
		// tile the background image horizontally
		if( autoPlay )
		{
			// Java % keeps the sign of scrollX. A positive remainder is moved one width left so
			// the first tile starts at or before x = 0. With bgWidth 100 and scrollX 30, tiles go
			// at -70, 30, 130 and so on.
			to = scrollX % bgWidth;
			if( to > 0 )
			{
				to -= bgWidth;
			}
			for( int offset = to; offset < screenWidth; offset += bgWidth )
			{
				g.drawImage( bgImage, offset, scrollY, Graphics.TOP
						| Graphics.LEFT );
			}
			return;
		}
		int startX;
		if( ( currentScreen == 17 )
				|| ( currentScreen == 16 )
				|| ( currentScreen == 18 )
				|| ( currentScreen == 19 ) )
		{
			// Screens 16 to 19 add hitCount to the offset, as toScreenX does.
			startX = -scrollX + hitCount;
		}
		else
		{
			startX = -scrollX;
		}
		if( autoFire2 || ( currentScreen == 13 ) || mirrored )
		{
			// These cases anchor the image bottom to the top of the bottom bar instead of its top
			// to the screen top.
			g.drawImage( bgImage, startX, ( screenHeight - bottomBarHeight ) - scrollY,
					Graphics.BOTTOM | Graphics.LEFT );
			return;
		}
		g.drawImage( bgImage, startX, -scrollY, Graphics.TOP | Graphics.LEFT );
	}

	private void startGame()
	{
		menuIndex = 0;
		// Soft keys are saved only when not paused, so a set saved earlier is kept; endGame
		// restores them.
		if( !paused )
		{
			saveSoftKeys();
		}
		if( fadeOut )
		{
			canInput = false;
		}
		cursor = currentScreen;
		hintState = lastBonus;
		if( bgImage == null )
		{
			prevBgIndex = -1;
		}
		else
		{
			// The old image is dropped and memory freed before image 4 is loaded, so the two are
			// not held together. prevBgIndex -1 tells endGame there is nothing to restore.
			bgImage = null;
			HostGame.FreeMemory();
			prevBgIndex = bgIndex;
		}
		bgImage = loadImage( 4 );
		dialogOpen = true;
		soundManager.stopSound( -1 );
		setSoftKeys( 1, -1 );
	}

	private void endGame()
	{
		bubbleSize = 0;
		if( autoSave )
		{
			bonusIndex = 0;
			showText( messageId );
			lastBonus = hintState;
		}
		restoreSoftKeys();
		if( !fadeOut )
		{
			// Reloads the background noted by startGame; skipped while fadeOut is set.
			if( prevBgIndex != -1 )
			{
				// Restore the original background image
				bgImage = null;
				HostGame.FreeMemory();
				bgImage = loadImage( prevBgIndex );
			}
		}
		dialogOpen = false;
		canInput = true;
		if( ( currentScreen == 13 )
				|| ( currentScreen == 16 ) )
		{
			soundManager.playSound( 8, true );
		}
	}

	private void drawMeter( Graphics g )
	{
		int x;
		if( introShown )
		{
			x = ( toScreenX( actorX ) - ( iconWidth >> 1 ) ) - screenWidth;
		}
		else
		{
			x = toScreenX( actorX ) - ( iconWidth >> 1 );
		}
		// Skips drawing when the meter is fully off screen. introShown moves it one screen width
		// left.
		if( ( x < ( 0 - iconWidth ) ) || ( x > screenWidth ) )
		{
			return;
		}
		int y = ( ( ( baseY2 - iconHeight ) - scrollY ) + actorY ) + 2;
		int bgIndex = options2[1];
		int needleIndex = options2[3];
		int arrowIndex = options2[4];
		int bgIndex2 = options2[6];
		GameCanvasBase.drawTile( g, x + 6, ( ( y - 14 ) + 21 )
				, 1, 2, bgIndex2, 1, cursorImage2 );
		GameCanvasBase.drawTile( g, x, y, 1, 1, 0, bgIndex, menuBg );
		// With no pulse running, each frame has a 1 in 200 chance of starting a 500 ms pulse that
		// shows the odd needle frame.
		if( pulseTimer <= 0 )
		{
			if( GameCanvasBase.randomInt( 200 ) == 0 )
			{
				pulseTimer = 500;
			}
		}
		if( pulseTimer > 0 )
		{
			pulseTimer -= timeStep;
			GameCanvasBase.drawTile( g, x + 31, y + 15, 1, 2, 0,
					( needleIndex * 2 ) + 1, leftArrowImage );
		}
		else
		{
			GameCanvasBase.drawTile( g, x + 31, y + 15, 1, 2, 0,
					needleIndex * 2, leftArrowImage );
		}
		GameCanvasBase.drawTile( g, x + 37, y + 24, 1, 1, 0, arrowIndex,
				meterNeedle );
		// Drawn last so row 0 of cursorImage2 lies over the pieces above. Row 1 was drawn first,
		// behind them.
		GameCanvasBase
				.drawTile( g, x + 6, y - 14, 1, 2, bgIndex2, 0, cursorImage2 );
	}

	private void drawBanner( Graphics g )
	{
		int x = toScreenX( bannerX );
		if( ( ( x - ( arrowImages[0].getWidth() >> 1 ) ) > ( 0 - arrowImages[0]
				.getWidth() ) )
				&& ( ( x - ( arrowImages[0].getWidth() >> 1 ) ) <= screenWidth ) )
		{
			g.setClip( 0, 0, screenWidth, screenHeight );
			g.drawImage( arrowImages[0], x - ( arrowImages[0].getWidth() >> 1 ),
					( ( baseY2 - arrowImages[0].getHeight() ) - bannerY ) + 2,
					Graphics.TOP | Graphics.LEFT );
		}
	}

	private static int toScreenX( int localX )
	{
		// Equals 2 * (localX - scrollX) + hitCount. With localX 100, scrollX 30 and hitCount 0 it
		// gives 140.
		return localX + ( ( localX - scrollX ) - scrollX ) + hitCount;
	}

	private void drawTitle( Graphics g )
	{
		// Names over 7 chars would overflow the box, which is sized for 7 glyphs.
		if( !( playerName.length() <= 7 ) )
		{
			return;
		}
		// Drawn only when menuFocus is 1 or at least 9.
		if( ( menuFocus < 9 ) && ( menuFocus != 1 ) )
		{
			return;
		}
		String enterTxt = new String( playerName );
		// Box width is 7 glyphs with 1 px spacing each, plus an 8 px margin.
		int w = ( 7 ) * ( glyphWidth + 1 ) + 8;
		int h = selectGlyph( 1 );
		int x = ( screenWidth - w ) >> 1;
		int y = menuTop + selectGlyph( 1 ) + 0;
		drawNodeFrame( g, x, y, w, h, 12058631 );
		if( menuFocus == 9 )
		{
			// The cursor takes the slot after the name, so only names shorter than 7 get one. The
			// space keeps the text width steady while the cursor blinks every 600 ms.
			if( enterTxt.length() < 7 )
			{
				// blinking input cursor
				if( ( ( currentTime / 600 ) % 2 ) == 1 )
				{
					enterTxt = enterTxt.concat( "_" );
				}
				else
				{
					enterTxt = enterTxt.concat( " " );
				}
			}
		}
		GameCanvasBase.drawText( g, enterTxt, screenWidth >> 1, y + ( h >> 1 ),
				Graphics.HCENTER | Graphics.VCENTER );
	}

	private void drawScorePanel( Graphics g )
	{
		int width = screenWidth;
		int x = width >> 4;
		int x2 = ( width >> 3 ) * 5;
		// barImage holds 2 rows of tiles, so one row is half its height.
		int rowH = barImage.getHeight() >> 1;
		// Leaves room for 6 rows (the heading plus 5 bars) above one text line and the bottom bar.
		int y = ( ( ( screenHeight - bottomBarHeight ) - charHeight ) - 2 )
				- ( rowH * 6 );
		g.setClip( 0, 0, screenWidth, screenHeight );
		if( currentScreen == 13 )
		{
			GameCanvasBase
					.drawText(
							g,
							stringTable[103] + ": "
									+ bonusPoints2,
							x2 + barImage.getWidth(),
							y + ( rowH / 2 ),
							Graphics.RIGHT | Graphics.VCENTER );
		}
		else if( flagL )
		{
			canInput = true;
			String scoreText;
			// "$score$" is a placeholder replaced by the points earned in the
			// current level
			if( aimTarget >= aimTable[aimRow][cardTypeMap[bubbleQueue[levelIndex]]] )
			{
				scoreText = replaceToken( stringTable[66],
						"$score$", "" + aimTarget );
			}
			else
			{
				scoreText = replaceToken( stringTable[67],
						"$score$", "" + aimTarget );
			}
			GameCanvasBase.drawText( g, scoreText, screenWidth >> 1,
					y + ( rowH / 2 ),
					Graphics.HCENTER | Graphics.VCENTER );
		}
		else
		{
			GameCanvasBase.drawText( g, stringTable[68],
					screenWidth >> 1,
					y + ( rowH / 2 ), Graphics.HCENTER | Graphics.VCENTER );
		}
		y += rowH;
		// options2 needs at least 13 entries for the five bar values read at 8 + i.
		for( int i = 0; i < 5; i++ )
		{
			GameCanvasBase.drawText( g, stringTable[20 + i], x,
					y + ( rowH / 2 ),
					Graphics.LEFT | Graphics.VCENTER );
			GameCanvasBase.drawTile( g, x2, y, 1, 2, 0, 0, barImage );
			// Each bar has 3 segments; segment j is lit once the value reaches j, so values run
			// 0..3.
			for( int j = 1; j <= 3; j++ )
			{
				if( autoFire2 )
				{
					if( picks[i] >= j )
					{
						GameCanvasBase.drawTile( g, x2
								+ ( ( ( j - 1 ) * barImage.getWidth() ) / 3 ), y,
								3, 2, j - 1, 1, barImage );
					}
				}
				else if( options2[8 + i] >= j )
				{
					GameCanvasBase.drawTile( g, x2
							+ ( ( ( j - 1 ) * barImage.getWidth() ) / 3 ), y, 3,
							2, j - 1, 1, barImage );
				}
			}
			if( flagL && ( i == aimRow ) )
			{
				// picks[aimRow] selects the next segment. It blinks while blinkTimer is positive
				// and is drawn steadily once the timer runs out. It must be 0..2 to stay inside
				// the 3 tile columns.
				if( aimTarget >= aimTable[aimRow][cardTypeMap[bubbleQueue[levelIndex]]] )
				{
					if( blinkTimer > 0 )
					{
						if( ( ( currentTime / 600 ) % 2 ) == 1 )
						{
							GameCanvasBase
									.drawTile(
											g,
											x2
													+ ( ( picks[i] * barImage
															.getWidth() ) / 3 ),
											y, 3, 2, picks[i], 1, barImage );
						}
					}
					else
					{
						blinkTimer = 0;
						GameCanvasBase
								.drawTile(
										g,
										x2
												+ ( ( picks[i] * barImage
														.getWidth() ) / 3 ), y,
										3, 2, picks[i], 1, barImage );
					}
				}
			}
			if( ( currentScreen == 15 ) && !flagL && !selected[i] )
			{
				g.setClip( 0, 0, screenWidth, screenHeight );
				g.drawImage( cursorImage3, ( x2 + 10 ) - ( fontPad + 2 ), y
						+ ( rowH / 2 ), Graphics.LEFT | Graphics.VCENTER );
			}
			if( i == cursorIndex && !flagL )
			{
				drawCursor( g, x2 - ( fontPad + 2 ), y + ( rowH / 2 ),
						Graphics.LEFT | Graphics.VCENTER );
			}
			y += rowH;
		}
	}

	private static void drawFlash( Graphics g )
	{
		if( buttonMask != 0 )
		{
			if( ( ( currentTime / 600 ) % 2 ) == 1 )
			{
				int panelHeight = ( screenHeight - bannerImage.getHeight() ) - bottomBarHeight;
				// Bits 1, 2, 4 and 8 light the top, bottom, left and right arrows. bannerImage
				// holds 4 frames side by side, so one arrow is a quarter of its width.
				if( ( buttonMask & 1 ) != 0 )
				{
					GameCanvasBase.drawTile( g, ( screenWidth >> 1 )
							- ( bannerImage.getWidth() >> 3 ), 0, 4, 1, 2, 0,
							bannerImage );
				}
				if( ( buttonMask & 2 ) != 0 )
				{
					GameCanvasBase.drawTile( g, ( screenWidth >> 1 )
							- ( bannerImage.getWidth() >> 3 ), panelHeight, 4,
							1, 3, 0, bannerImage );
				}
				if( ( buttonMask & 4 ) != 0 )
				{
					GameCanvasBase.drawTile( g, 0, panelHeight >> 1, 4, 1, 0, 0,
							bannerImage );
				}
				if( ( buttonMask & 8 ) != 0 )
				{
					GameCanvasBase.drawTile( g, screenWidth
							- ( bannerImage.getWidth() / 4 ), panelHeight >> 1,
							4, 1, 1, 0, bannerImage );
				}
			}
		}
	}

	private static void drawPanels( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		int quarter = screenWidth >> 2;
		int layoutTop = ( ( screenHeight - logoImage2.getHeight() ) - bottomBarHeight ) >> 1;
		GameCanvasBase.drawTile( g, quarter - ( logoImage2.getWidth() >> 2 ),
				layoutTop, 2, 1, 0, 0, logoImage2 );
		GameCanvasBase.drawTile( g, ( quarter * 3 )
				- ( logoImage2.getWidth() >> 2 ),
				layoutTop, 2, 1, 1, 0, logoImage2 );
		// options2[0] == 1 highlights the right panel; any other value highlights the left one.
		if( options2[0] == 1 )
		{
			GameCanvasBase.drawTile( g, ( quarter * 3 )
					- ( bannerImage.getWidth() >> 3 ),
					layoutTop + logoImage2.getHeight(), 4, 1, 2, 0, bannerImage );
			return;
		}
		GameCanvasBase.drawTile( g, quarter - ( bannerImage.getWidth() >> 3 ),
				layoutTop + logoImage2.getHeight(), 4, 1, 2, 0, bannerImage );
	}

	private void rollDice()
	{
		int old;
		GameCanvasBase.seedRandom( System.currentTimeMillis() );
		// The four tile indexes used by drawMeter restart at frame 0.
		options2[1] = ( options2[6] = ( options2[3] = ( options2[4] = 0 ) ) );
		// pick new values that differ from the previous ones
		old = options2[2];
		// Rerolled until it differs from the previous value. This ends because the range holds
		// more than one value.
		do
		{
			options2[2] = GameCanvasBase.randomInt( 6 );
		}
		while( old == options2[2] );
		old = options2[7];
		do
		{
			options2[7] = GameCanvasBase.randomInt( 5 );
		}
		while( old == options2[7] );
		loadMenuImages();
	}

	private static void resetCells()
	{
		// Only the first cellCount entries are cleared, so cellCount must not exceed
		// bubbleQueue.length.
		for( int i = 0; i < cellCount; i++ )
		{
			bubbleQueue[i] = 0;
		}
		for( int i = 0; i < 6; i++ )
		{
			// Colours repeat as 0, 1, 2, 0, 1, 2.
			bubbleColors[i] = i % 3;
		}
	}

	private void loadGrid( int[][][] grid )
	{
		scrollX = 0;
		actorX = 0;
		bannerX = 0;
		System.currentTimeMillis();
		busy = true;
		// Keeps the caller's array, not a copy. The per-cell arrays are all sized from layer 0, so
		// grid needs at least one layer.
		this.grid = grid;
		currentLayer = 0;
		loaded = false;
		cellDone = new boolean[this.grid[currentLayer].length];
		cellTimes = new int[this.grid[currentLayer].length];
		cellStamps = new long[this.grid[currentLayer].length];
		cellCounts = new int[this.grid[currentLayer].length];
		cellFlags = new boolean[this.grid[currentLayer].length];
		for( int i = 0; i < this.grid[currentLayer].length; i++ )
		{
			cellFlags[i] = false;
		}
		gridTimer = 0;
		for( int i = 0; i < this.grid[currentLayer].length; i++ )
		{
			cellDone[i] = false;
		}
	}
}
