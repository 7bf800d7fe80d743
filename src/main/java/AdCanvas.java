/*
 * Shows a full-screen, scrollable list of advertisement entries, each an optional image with
 * word-wrapped text below it, plus an about page in the same view. A thread running run() calls
 * show() once, which loads the soft-key image, makes this canvas current and loads the first
 * entry, then repaints in a loop until confirm() sets finished. Key presses move between entries,
 * wrapping at both ends, or scroll. Every content change goes through loadCurrent(), which rewraps
 * the text, reloads the image and resets the scroll through updateScroll(). The launcher's own
 * thread takes a separate path in run() and ends the MIDlet instead.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Display interface for the advertisement.
 */
public final class AdCanvas extends Canvas implements Runnable {
	
	// key codes
	private static final int KEY_UP = KEY_NUM2;
	private static final int KEY_DOWN = KEY_NUM8;
	private static final int KEY_LEFT = KEY_NUM4;
	private static final int KEY_RIGHT = KEY_NUM6;
	/**
	 * Key 5 is grouped with the soft keys in keyPressed and does nothing.
	 */
	private static final int KEY_CLOSE = KEY_NUM5;
	
	/**
	 * mode selects what loadCurrent builds: the current entry's image and text, or the about text
	 * from launcher string 4 with no image.
	 */
	private static final int MODE_ENTRY = 0;
	private static final int MODE_ABOUT = 1;
	
	// array of ad entries
	private AdEntry[] entries;
	
	// wrapped text lines
	private String[] lines;
	
	// views
	private Image contentImage;
	private Image iconsImage;
	private Font font;
	private Image backImage;
	/**
	 * moreImage is only tested for null here. While it is null, the scroll bar spans the whole
	 * height and no more-image is drawn.
	 */
	private Image moreImage;
	
	public MoreGamesLauncher launcher;
	
	// flags
	private boolean finished = false;
	/**
	 * Guards show() so the canvas is set up only once, even if run() is entered again.
	 */
	public boolean shown = false;
	
	// index of the displayed item
	private int index = 0;
	
	// scroll position
	private int scrollY = 0;
	/**
	 * scrollY is the vertical offset of the content: 0 shows its top and -maxScroll its bottom. It
	 * is positive only when updateScroll centres content shorter than the scroll area. maxScroll
	 * is how far the content overhangs that area, and is 0 when it fits.
	 */
	private int maxScroll = 0;
	
	// 0=item page, 1=about page
	private int mode = MODE_ENTRY;
		
	/**
	 * Loads the soft-key image drawn along the bottom edge; its height sets the scroll area and
	 * the paint clip. A failed load leaves backImage null.
	 */
	private void loadBackImage() {
		try {
			backImage = Image.createImage("/ad_sk_back.png");
		} catch (IOException e) {
		}
	}
	
	/**
	 * Constructor.
	 * @param launcher the launcher
	 * @param entries the entries that are linked by this landing page
	 */
	public AdCanvas(MoreGamesLauncher launcher, AdEntry[] entries) {
		this.launcher = launcher;
		this.entries = entries;
		
		try {
			// A failed load leaves iconsImage null, and paint then draws no arrows.
			iconsImage = Image.createImage("/ad_icons.png");
		} catch (IOException e) {
		}
		
		font = Font.getDefaultFont();
	}
	
	private void show() {
		if (!shown) {
			// The back image must exist before loadCurrent runs, because updateScroll reads its
			// height through getScrollArea.
			loadBackImage();
						
			// set full screen
			setFullScreenMode(true);
			
			// set as current
			Display display = Display.getDisplay(MoreGamesLauncher.midlet);
			// Full-screen mode and making the canvas current both come before loadCurrent, so the
			// wrap width and scroll area are measured on the full-screen canvas.
			display.setCurrent(this);
			
			// load the first entry
			loadCurrent();
			
			shown = true;
			
		}
	}
	
	public final void run() {
		try
		{
		    // the launcher's own thread ends the midlet after a delay
		    if(Thread.currentThread() == launcher.thread)
		    {
			// Exceptions from the sleep or from notifyDestroyed are dropped, and this thread
			// returns without showing the canvas.
			try {
				Thread.sleep(1500);
				MoreGamesLauncher.midlet.notifyDestroyed();
			} catch(Exception e) { }
			return;
		    }
		    
		    // show the canvas
		    show();
		    
		    // start the update loop
		    while (!finished) {
				// Repaints as fast as it can. serviceRepaints blocks until paint finishes, so each
				// pass draws one frame, and the arrow blink follows the clock read in paint. The
				// loop ends only when confirm sets finished.
				repaint();
				serviceRepaints();
		    }
		    
		    // free the images
		    if(finished) releaseImages();	    
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
	
	/**
	 * Drops the content and icon images so they can be collected once the ad view closes;
	 * backImage stays referenced.
	 */
	private void releaseImages() {
	    contentImage = null;
	    iconsImage = null;
	}
	
	/**
	 * Acts only in entry mode. Stepping left from the first entry wraps to the last: with 3
	 * entries, index 0 becomes 2.
	 */
	private void showPrevious() {
		if (mode == MODE_ENTRY) {
			index--;
			if (index < 0)
				index = entries.length - 1;
			loadCurrent();
		}
	}
	
	/**
	 * Mirror of showPrevious: stepping past the last entry wraps to index 0.
	 */
	private void showNext() {
		if (mode == MODE_ENTRY) {
			index++;
			if (index >= entries.length)
				index = 0;
			loadCurrent();
		}
	}
	
	private void loadCurrent() {
		// The old image and lines are dropped and a collection is requested before the new image
		// is created, so both are not held at once.
		contentImage = null;
		lines = null;
		System.gc();

		if (mode == MODE_ENTRY) {
			// reload the text and image
			try {
				// Text is wrapped only once the canvas has a width. Wrapping to 7/8 of that width
				// leaves side margins: 240 px gives 210 px lines. Any exception leaves lines null,
				// so only the image shows.
				if (entries[index].text != null && getWidth() > 0) {
					// wrap the text
					lines = wrapText(entries[index].text, font, (getWidth() * 7) / 8);
				}
			} catch (Exception e) {
			}
			
			try {
				if (entries[index].imagePath != null) {
					// load the image
					contentImage = Image.createImage(entries[index].imagePath);
				}
			} catch (IOException e) {
			}
			
		} else if (mode == MODE_ABOUT) {
			// load about text
			lines = wrapText(MoreGamesLauncher.getString(4), font, (getWidth() * 7) / 8);
		}

		// reset scroll
		updateScroll();
	}
	
	/**
	 * Moves the content down by a tenth of the scroll area (30 px for a 300 px area), stopping at
	 * 0, the top. Does nothing when the content fits, so a centring offset from updateScroll is
	 * kept.
	 */
	private void scrollDown() {
		if (maxScroll > 0) {
			scrollY += getScrollArea() / 10;
			if (scrollY > 0)
				scrollY = 0;
		}
	}
	
	/**
	 * Moves the content up by the same step, stopping at -maxScroll, where the content's bottom
	 * meets the soft-key strip.
	 */
	private void scrollUp() {
		if (maxScroll > 0) {
			scrollY -= getScrollArea() / 10;
			if (scrollY < -maxScroll)
				scrollY = -maxScroll;
		}
	}
				
	/**
	 * The digit keys are tested before getGameAction, so they keep their meaning even where the
	 * device maps them to other game actions. scrollDown moves the content down, revealing earlier
	 * text, which is why it is bound to up.
	 */
	public final void keyPressed(int key) {
		if (key == KEY_LEFT) {
			showPrevious();
		} else if (key == KEY_RIGHT) {
			showNext();
		} else if (key == KEY_UP) {
			scrollDown();
		} else if (key == KEY_DOWN) {
			scrollUp();
		} else if (key == MoreGamesLauncher.keyLeftSoft || key == MoreGamesLauncher.keyRightSoft || key == KEY_CLOSE) {
			// ignored
		} else if (key == MoreGamesLauncher.keySelect) {
			confirm();
		} else {
			
			// try game actions
			int action = getGameAction(key);
			if (action == LEFT)
				showPrevious();
			if (action == RIGHT)
				showNext();
			if (action == UP)
				scrollDown();
			if (action == DOWN)
				scrollUp();
		}
	}
	
	/**
	 * In entry mode this ends the run loop, which then frees the images. In about mode,
	 * decrementing mode returns to the entry page (1 to 0) and reloads it.
	 */
	private void confirm() {
		if (mode == MODE_ENTRY) {
			finished = true;
		} else {
			mode--;
			loadCurrent();
		}
	}
	
	
	/**
	 * Splits text into lines no wider than maxW, breaking at spaces. It uses two passes that must
	 * follow the same rules: the first counts lines to size the array, the second fills it. A line
	 * ends at the previous word once adding the current word reaches maxW; a single word that is
	 * too wide is kept whole. Null text throws inside the try and yields the one-element array
	 * holding an empty string.
	 */
	private String[] wrapText(String text, Font font, int maxW) {
	   
    String[] Phrase = new String[1];
    Phrase[0] = "";
    try
    {
      if (font.stringWidth(text) <= maxW)
      {
        Phrase = new String[1];
        Phrase[0] = replaceUnderscores(text);
      }
      else
      {
      	  // first pass: count the lines
      	  int lineStart = 0, lineNum = 0, wordEnd = 0;
          while (wordEnd < text.length()) {
              int wordEndOld = wordEnd;
              wordEnd = text.indexOf(' ', wordEndOld + 1);
              if (wordEnd == -1) {
                  wordEnd = text.length();
              }
              // Example at 10 px per character with maxW 60 on "aa bb cc": "aa" and "aa bb" (50
              // px) fit, but "aa bb cc" (80 px) does not. The line therefore ends at index 5,
              // lineStart moves past the space to 6, and the scan restarts there. "cc" fits and is
              // counted after the loop, giving 2 lines.
              if (font.substringWidth(text, lineStart, wordEnd - lineStart) >= maxW) {
                  if (wordEndOld <= lineStart) {
                      wordEndOld = wordEnd;
                  }
                  // An underscore inside the line being closed moves the break to that underscore,
                  // which is dropped. Underscores thus act as forced break points, but are checked
                  // only when a line overflows.
                  int underScorePos = text.substring(lineStart, wordEndOld).indexOf('_');
                  if (underScorePos != -1) {
                      wordEndOld = lineStart + underScorePos;
                  }
                  lineStart = wordEndOld + 1;
                  wordEnd = lineStart;
                  lineNum++;
              }
          }
          // Text left after the last break forms one more line.
          if (lineStart < text.length()) {
              lineNum++;
          }
    
    
          Phrase = new String[lineNum];

      // second pass: fill the lines
      int startIx = 0;
      wordEnd = 0;
      lineNum = 0;
      while (wordEnd < text.length())
      {
        int wordEndOld = wordEnd;
        wordEnd = text.indexOf(' ', wordEndOld + 1);
        if (wordEnd == -1) {
          wordEnd = text.length();
        }
        int width = font.substringWidth(text, startIx, wordEnd - startIx);
        if (width >= maxW)
        {
          if (wordEndOld <= startIx) {
            wordEndOld = wordEnd;
          }
          Phrase[lineNum] = text.substring(startIx, wordEndOld);
          int underScorePos = Phrase[lineNum].indexOf('_');
          if (underScorePos != -1)
          {
            wordEndOld = startIx + underScorePos;
            Phrase[lineNum] = text.substring(startIx, wordEndOld);
          }
          startIx = wordEndOld + 1;
          wordEnd = startIx;
          lineNum++;
        }
      }
      if ((startIx < text.length()))
      {
        // Only this last line and the single-line case go through replaceUnderscores; earlier
        // lines end before their first underscore.
        Phrase[lineNum] = replaceUnderscores(text.substring(startIx));
      }
      }
    }
    catch (NullPointerException e) { }
    return Phrase;
  }
	
	/**
	 * Replaces every underscore with a space, one at a time: "a_b_c" becomes "a b c".
	 */
	private static String replaceUnderscores(String string) {
		int p;
		while ((p = string.indexOf('_')) != -1) {
			String p1 = (p > 0) ? string.substring(0, p) : "";
			String p2 = string.substring(p + 1);
			string = p1 + ' ' + p2;
		}
		return string;
	}

	
	public final void paint(Graphics g) {
		
		long time = System.currentTimeMillis();
		
		// clear background
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		
		int y = getHeight();
		int x = getWidth();
		
		// Content is clipped above the soft-key strip, so the scrolled image and text never draw
		// over it.
		g.setClip(0, 0, getWidth(), getHeight()-backImage.getHeight());

		// draw the image
		if (contentImage != null) {
			g.drawImage(contentImage, getWidth()/2 - contentImage.getWidth()/2, scrollY, Graphics.LEFT | Graphics.TOP);
		}
		
		// draw the text
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				int size = font.stringWidth(lines[i]);
				// Each line is centred on its own width and placed below the image, one font
				// height apart, all shifted by scrollY.
				g.drawString(lines[i], getWidth()/2 - size/2, scrollY + (contentImage != null ? contentImage.getHeight() : 0) + i * font.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
		}
		
		// draw scrollbars
		if (maxScroll > 0) {
			int totalHeight = getHeight();
			
			if (moreImage != null && entries[index].moreImagePath != null) {
				totalHeight = getScrollArea();
			}
			
			// Bar length and position scale with the visible fraction. With totalHeight 300 and
			// maxScroll 300, the bar is 150 px long, and at scrollY -150 it starts at 75 + 1 = 76.
			int barLength = totalHeight * totalHeight / (maxScroll + totalHeight);
			int barPos = totalHeight * (-scrollY) / (maxScroll + totalHeight);
			barPos += 1;
			int barWidth = 2;
			int barX = getWidth()-barWidth;
			
			g.setClip(0, 0, getWidth(), totalHeight);
			
			g.setColor(0x3388);
			g.fillRect(barX, 0, barWidth, totalHeight);
			
			g.setColor(0xbbff);
			g.fillRect(barX, barPos, barWidth, barLength);
		}
		
		
		g.setColor(0xffffff);
		
		// draw arrows
		if (iconsImage != null) {
			int iconSize = iconsImage.getHeight();
			
			if (mode == MODE_ENTRY && entries.length > 1) {
				// Bit 10 of the clock flips every 1024 ms, so each arrow shifts one pixel back and
				// forth; adding 500 shifts the phase. Only the low bits survive the int cast,
				// which is enough for this bit.
				int arrowTime = (int) time + 500;
				int arrowLeft = 0;
				int leftX = 1-((arrowTime >> 10) & 1);
				int leftY = y/2;
				int arrowRight = 0;
				// The right arrow moves 2 px left when the 2 px scroll bar is shown.
				if (maxScroll > 0)
					arrowRight += 2;
				int rightX = x-arrowRight-iconSize;
				int rightY = y/2;
				int arrowSpacing = 1;
				
				// blinking offset of the right arrow
				int rightAnimX = rightX - arrowSpacing + ((arrowTime >> 10) & 1);
				
				// iconsImage is a strip of square frames, each iconSize wide. Each clip shows one
				// column, and drawing the strip at an offset picks a frame: frames 0 and 1 at the
				// left edge, frames 2 and 3 at the right. The first of each pair is centred
				// vertically and the second sits just above it.
				g.setClip(0, leftY-iconSize, iconSize, 2 * iconSize);
				g.drawImage(iconsImage, leftX - arrowLeft * iconSize, leftY, Graphics.LEFT | Graphics.TOP);
				g.drawImage(iconsImage, -(arrowLeft + 1) * iconSize, leftY-iconSize, Graphics.LEFT | Graphics.TOP);
							
				g.setClip(rightX, rightY-iconSize, iconSize, 2 * iconSize);
				g.drawImage(iconsImage, rightAnimX - 2 * iconSize, rightY, Graphics.LEFT | Graphics.TOP);
				g.drawImage(iconsImage, rightX - 3 * iconSize, rightY-iconSize, Graphics.LEFT | Graphics.TOP);
			}
		}
		
		// soft keys
		g.setClip(0, 0, getWidth(), getHeight());
				
		if (backImage != null)
			g.drawImage(backImage, 0, y-backImage.getHeight(), Graphics.LEFT | Graphics.TOP);
		
		if (moreImage != null && entries[index].moreImagePath != null)
			g.drawImage(moreImage, x-moreImage.getWidth(), y-moreImage.getHeight(), Graphics.LEFT | Graphics.TOP);
	}
	
	// called when the screen size changes
	public final void sizeChanged(int w, int h) {
		// Rewraps the text for the new width and recomputes the scroll limits; the entry index and
		// mode stay the same.
		loadCurrent();
	}
	
	/**
	 * Called after every load. Content height is the image height plus one font height per line.
	 * With a 280 px scroll area, 200 px of content gives maxScroll 0 and scrollY 40, centring it;
	 * 400 px gives maxScroll 120, with scrolling from 0 to -120.
	 */
	private void updateScroll() {
		// set the initial position
		scrollY = 0;
		
		// get the content height
		int contentHeight = 0;
		if (contentImage != null)
			contentHeight += contentImage.getHeight();
		if (lines != null)
			contentHeight += lines.length * font.getHeight();
			
		maxScroll = contentHeight - getScrollArea();
		
		if (maxScroll < 0) {
			maxScroll = 0;
			
			// center the text
			scrollY = (getScrollArea() - contentHeight) / 2;
		}
	}
	
	/**
	 * Screen height minus the soft-key strip; used for the scroll limits, the step size and
	 * centring.
	 */
	private int getScrollArea() {
		return getHeight() - backImage.getHeight();
	}
}
