/*
 * MIDlet entry point. The constructor builds the GameFrame canvas, shows it and initialises it.
 * The first startApp then starts two threads: one running GameFrame.runLoop and a maximum-priority
 * GameTimer. Later startApp calls, and both pause paths, call mainFrame.onPause, and the pause
 * paths record in resumeNeeded whether input was blocked. isGetMoreGamesEnabled records whether
 * the application descriptor carries ad properties; startGetMoreGames opens a MoreGamesLauncher
 * over mainFrame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HostGame extends MIDlet
implements Runnable
{

	private static Thread loopThread;
	public static Thread songTimerThread;
	public static GameTimer songTimer;
	public static boolean boIsPaused = true;
	public static boolean boIsStarted = false;
	public static GameFrame mainFrame = null;
	public static HostGame hInstance;
	public static boolean boStarting = false;
	
	public static MIDlet midlet;
	public static boolean getMoreActive = false;
	public static boolean isGetMoreGamesEnabled;

	public HostGame()
	throws IOException
	{
		FreeMemory();
		mainFrame = new GameFrame();
		
		isGetMoreGamesEnabled = checkGetMoreStatus();
		midlet = this;
		
		GameFrame.display = Display.getDisplay(this);
		GameFrame.display.setCurrent(mainFrame);
		hInstance = this;
		GameFrame.init();
		FreeMemory();
		
	}
	
	public static void startGetMoreGames() {
		String disclaimerLang = "en";
		
		// getMoreActive is set and moreGamesReady cleared before launching, and both stay that way
		// if launch throws.
		getMoreActive = true;
		GameFrame.moreGamesReady = false;
		MoreGamesLauncher launcher = new MoreGamesLauncher(midlet, -6, -7, 4, 0x07, 0, 4, 1, disclaimerLang);
		
		try {
			launcher.launch(mainFrame);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	

	public boolean checkGetMoreStatus()
	{
		boolean hasAds = false;

		// Returns true when either ad property is present in the application descriptor; true
		// enables the more-games entry.
		if (getAppProperty("NAMCO-AD-Img0") != null)
			hasAds = true;
		else if (getAppProperty("NAMCO-AD-Desc0") != null)
			hasAds = true;

		return hasAds;
	}


	/**
	 * Requests a collection, then returns the free heap in bytes.
	 */
	public static long FreeMemory()
	{
		Runtime.getRuntime().gc();
		return Runtime.getRuntime().freeMemory();
	}

	public void startApp()
	{
		boIsPaused = false;
		FreeMemory();
		try
		{
			// Only the first start creates the threads; a later start reuses them.
			if(!boIsStarted)
			{
				boIsStarted = true;
				GameFrame.display = Display.getDisplay(this);
				mainFrame.changeState(1);
				loopThread = new Thread(this);
				loopThread.start();
				try {
					songTimer = new GameTimer(mainFrame);
					songTimerThread = new Thread(songTimer);
					// Maximum priority lets the timer thread be scheduled ahead of the game loop
					// thread.
					songTimerThread.setPriority(Thread.MAX_PRIORITY);
					songTimerThread.start();
				} catch(Exception e) { System.out.println(e); }
			}
			else
			{
				mainFrame.onPause();
			}
			GameFrame.display.setCurrent(mainFrame);
			boStarting = true;
			boIsPaused = false;
		}

		catch(Exception ex)
		{
			return;
		}
	}

	public void pauseApp()
	{
		if( mainFrame != null && GameFrame.display != null)
		{
			// The display is released while paused; startApp makes mainFrame current again.
			GameFrame.display.setCurrent(null);
		}
		mainFrame.onPause();
		boIsPaused = true;
		// resumeNeeded is the inverse of canInput at the moment of pausing.
		if(GameFrame.canInput)
		{
			GameFrame.resumeNeeded = false;
		}
		else
		{
			GameFrame.resumeNeeded = true;
		}
	}

	/**
	 * Same steps as pauseApp, except the display keeps showing mainFrame.
	 */
	public static void manualPauseApp()
	{
		mainFrame.onPause();
		boIsPaused = true;
		if(GameFrame.canInput)
		{
			GameFrame.resumeNeeded = false;
		}
		else
		{
			GameFrame.resumeNeeded = true;
		}
	}


	/**
	 * notifyDestroyed is called whatever the value of unconditional.
	 */
	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	public void run()
	{
		GameFrame.runLoop();
	}
}
