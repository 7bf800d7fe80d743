import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener
{
    public static int loadedCount = 0;
    public static int currentSound;
    
    /**
     * The timing data for the first eight sounds: total length, time scale,
     * start offset and six segment boundaries
     */
    public static final long soundTimings[][] = new long[][] {
	//Fools Gold timing data
	{136800, 228100, 0, 9600, 40800, 50400, 81600, 91200, 124800},
	//Disco Doll timing data
	{137500, 253950, 0, 8720, 43640, 52360, 86320, 96000, 130640},
	//Heavenly Kiss timing data
	{124474, 238900, 0, 8420, 40000, 48420, 80000, 88420, 120000},
	//Groove Machine timing data
	{48000, 114550, 0, 0, 48000, 48000, 48000, 48000, 48000},
	//Alien Town timing data
	{42500, 68500, 0, 0, 42500, 42500, 42500, 42500, 42500},
	//Plastic Fantastic timing data
	{44000, 88000, 0, 0, 44000, 44000, 44000, 44000, 44000},
	//Fire At Dawn timing data
	{54500, 136000, 0, 0, 54500, 54500, 54500, 54500, 54500},
	//Cactus Park timing data
	{54750, 105200, 500, 0, 54750, 54750, 54750, 54750, 54750}
    };
    public static long[] segmentTimes = new long[6];
    
    /**
     * The timing data that needs to be used for sequencing
     */
    public long totalLength;
    public long timeScale, startOffset;
    public static boolean isPlaying = false;
    public static boolean hasTiming = false;
    public static int playState = 0;
    
    private static boolean enabled = true;

    /**
     * The sound files that can be played
     */
    public static SoundData sounds[] = null;
    
    public static final String soundNames[] = new String[] {
	"Fools Gold", "Disco Doll", "Heavenly Kiss",
	"Groove Machine", "Alien Town", "Plastic Fantastic",
	"Fire At Dawn", "Cactus Park", "Rock Rocket", "Sunshine Nation"
    };
    
    /**
     * Players for the sound effects that are kept in memory rather than
     * loaded/unloaded constantly
     */
    public static Player cachedPlayers[] = null;
    public static Player currentPlayer = null;
    public static final int cachedSoundIds[] = new int[0];
    public static int currentSoundId = -1;
    /**
     * Whether the sound is set to loop or not
     */
    public static boolean looping = false;
    public long startTime;
    public long lastStopTime;
    private int soundIndex;
    
    private static int getSegmentLength(int pSound, int pSubsection)
    {
	// Segment pSubsection spans the pair of boundaries starting at column 3 + 2*pSubsection, so
	// only subsections 0 to 2 fit in the nine-column rows; subsection 1 of Fools Gold is 81600 -
	// 50400 = 31200.
	return (int)(soundTimings[pSound][3 + (pSubsection * 2) + 1] - soundTimings[pSound][3 + (pSubsection * 2)]);
    }
    
    /**
     * Calculates and returns how many ticks would have passed given
     * pElapsed, relative to the length of the given segment of the sound
     */
    public static int toTicks(int pElapsed, int pSound, int pSubsection)
    {
	int ticks = 0;
	
	// Maps elapsed time onto a 0..30000 tick range over one segment, so a segment end gives 30000;
	// e.g. Fools Gold segment 0 is 40800-9600 = 31200 long, so 15600 elapsed gives 15000 ticks. Segments
	// of length zero, as in Groove Machine onward, divide by zero and throw ArithmeticException.
	ticks = (pElapsed * 30000) / getSegmentLength(pSound, pSubsection);
	
	return ticks;
    }
    
    /**
     * Creates each of the sound files from their resource ids
     */
    private void loadAllSounds() 
    {
	// One failing createSound stops the rest from loading, and the exception is dropped.
	try
	{
	    createSound(0, 1, 43);
	    createSound(1, 1, 42);
	    createSound(2, 1, 41);
	    createSound(3, 1, 35);
	    createSound(4, 1, 36);
	    createSound(5, 1, 37);
	    createSound(6, 1, 38);
	    createSound(7, 1, 39);
	    createSound(8, 1, 40);
	    createSound(9, 1, 34);
	} 
	catch(Exception e) 
	{
	}
    }
    
    /**
     * Creates the SoundManager
     */
    public SoundManager() 
    {
	// Caches must exist before loading, since createSound stores into sounds and cachedPlayers.
	initCaches();
	
	loadAllSounds();
    }
    
    /**
     * Searches for pId in pArray and returns the index of the first occurrence
     * (linear searching, not very efficient)
     * @param pId the id to search for
     * @param pArray the array to search through
     * @return the index of pId in array or -1 if not found
     */
    private static int indexOf(final int pId, final int pArray[]) 
    {
	for(int i = 0; i < pArray.length; i++) 
	{
	    if(pId == pArray[i])
		return i;
	}
	
	return -1;
    }
    
    public static boolean isEnabled() 
    {
	return enabled;
    }
    
    public static void setEnabled(boolean pEnabled) 
    {
	enabled = pEnabled;
    }
    
    public static void toggleEnabled() 
    {
	setEnabled(!enabled);
    }

    public final void playerUpdate(final Player player, final String event, final Object eventData) 
    {
	// Events are compared by reference against the PlayerListener constants, so only those exact
	// String instances match.
	if(event == PlayerListener.STARTED)
	{
	    isPlaying = true;
	    playState = 1;
	    
	    // Starting playback resets the game clock, so game timing is anchored to when audio
	    // actually begins rather than when play was requested.
	    HostGame.songTimer.initTiming();
	}
	

        if(event == PlayerListener.END_OF_MEDIA)
        {
	    long currentTime = System.currentTimeMillis();

            // check for premature completion
            if(soundIndex < 8 && lastStopTime == 0 && (currentTime - startTime < totalLength - 4000) && GameFrame.ready)
	    {
		switch(GameFrame.currentScreen) 
		{
		    default:
		    break;

		    case 5:
		    case 21:
		    case 22:
		    case 23:
		    case 24:
		    case 25:
			HostGame.mainFrame.onPause();
			break;
		}

		return;
            }

	    // reset state
            isPlaying = false;
            playState = 0;

            // Looping players are kept open after end of media so the loop can continue; only
            // one-shot players are released here.
            if(looping == false) {
                releaseCurrentPlayer();
            }
        }

	if(event == PlayerListener.STOPPED)
	{
	    isPlaying = false;
	    // The clock is brought up to date on stop so time spent paused is accounted for.
	    HostGame.songTimer.updateClock();
	    playState = 0;
	}
    }
    
    /**
     * Initializes caches for {@link #cachedPlayers} and {@link #sounds}
     */
    private static void initCaches() 
    {
	cachedPlayers = new Player[cachedSoundIds.length];
	sounds = new SoundData[10];
    }
    
    /**
     * Releases all the resources used by {@link #currentPlayer}
     * unless {@link #currentSoundId} is a cached sound effect, in which case
     * it is rewound
     */
    private static void releaseCurrentPlayer() {
	if(currentPlayer != null)
	{
	    //Do not close the player if its a cached sound effect!
	    int position = -1;
	    // Only players not in cachedSoundIds are closed; cachedSoundIds is empty, so every player
	    // is always closed here.
	    if((position = indexOf(currentSoundId, cachedSoundIds)) == -1)
	    {
		currentPlayer.close();
		currentPlayer = null;
		try {
		    // Closing and then collecting and sleeping briefly gives the device time to free audio
		    // memory before another player is created.
		    Runtime.getRuntime().gc();
		    Thread.sleep(50);
		} catch(Exception ex) {
		    GameFrame.errorLog += "<E>sleep: " + ex.toString() + ", ";
		} 
	    }
	    //Cached player, just rewind it!
	    else
	    {
		try {
		    // Cached players are rewound instead of closed so they can be started again without
		    // rebuilding.
		    currentPlayer.setMediaTime(0L);
		}
                catch(MediaException mex)
                {
                    
                }
		catch(Exception ex) {
		    GameFrame.errorLog += "<E>ClearUpCurrentPlayer->setMediaTime(0) : " + ex.toString();
		}
	    }
	}
    }

    /**
     * Creates a player to play pData, sets it's loop mode depending on pLoop
     * @param pData The sound data which contains the bytes for the music/effect
     * of mimetype pData.getMimeType()
     * @param pLoop If pLoop is true, the player's loop count is set to 255,
     * otherwise it will be only be played once
     */
    private Player createPlayer(SoundData pData, boolean pLoop) {
	try {
	    try {
		//Creates a new Player to play pData with the mimetype it was
		//originally assigned
		currentPlayer = Manager.createPlayer(new ByteArrayInputStream(pData.data), pData.getMimeType());
		// The listener is registered on every player so playerUpdate sees its events regardless of
		// pLoop.
		currentPlayer.addPlayerListener(this);
		//Set the looping state of the player & currentPlayer depending on pLoop
		if(pLoop) {
		    looping = true;
		    //Add us as a listener to the Player
		    currentPlayer.addPlayerListener(this);
		} else {
		    looping = false;
		}
	    } catch (Exception e) {
		GameFrame.errorLog += "<E_X>" + e.toString();
	    }
	    //Realizing the player gets resources into memory
	    try {
		currentPlayer.realize();
		try {
		    // The volume control is only asked for once realize has left the player in a usable
		    // state; any failure here leaves the default volume.
		    if(currentPlayer.getState() != Player.CLOSED && currentPlayer.getState() != Player.UNREALIZED)
		    {
			VolumeControl vc = (VolumeControl)currentPlayer.getControl("VolumeControl");
			vc.setLevel(50);
		    }
		} catch(Exception e) {}
		
	    } catch(MediaException pmex) {
		GameFrame.errorLog += "<E>playFile()->realize()" + ": " + pmex.toString();
	    }
	    catch(Exception e) {
		GameFrame.errorLog += "<E>playFile()->realize()" + ": " + e.toString();
	    }
	    //Prefetching makes the player more responsive
	    try {
		currentPlayer.prefetch();
		if(looping)
		    currentPlayer.setLoopCount(255);
	    } catch(MediaException pmex) {
		GameFrame.errorLog += "<E>playFile()->prefetch()" + " failed in playFile(): " + pmex.toString();
	    } catch(Exception e) {
		GameFrame.errorLog += "<E>playFile()->prefetch()" + " failed in playFile(): " + e.toString();
	    }
	    //Start the Player
	    try {
		currentPlayer.start();
	    } catch(MediaException pmex) {
		GameFrame.errorLog += "<E>playFile()->start()" + ": " + pmex.toString();
	    } catch(Exception e) {
		GameFrame.errorLog += "<E>playFile()->start()" + ": " + e.toString();
	    }
	    // Each step logs its own failure and carries on, so a player can be returned even when
	    // realize, prefetch or start failed; null is only returned if an error escapes those
	    // handlers.
	    return currentPlayer;
	} catch(Exception e) {
	    GameFrame.errorLog += "playFile(" + pData + ", " + pLoop + "); Exception: " + e.toString();
	    return null;
	}
    }
    
    /**
     * Resets the currentPlayer so that it is positioned at the beginning of the
     * track, keeps the same looping state
     */
    private static boolean restartCurrentPlayer() 
    {
	try {
	    currentPlayer.stop();
	} catch(Exception ex) {
	}
	
	try {
	    currentPlayer.realize();
	} catch(Exception ex) {
	    GameFrame.errorLog = "pCurrentPlayer.realize(): " + ex.toString();	    
	}
	
	try {
	    currentPlayer.setMediaTime(0);
	} catch(Exception ex) {
	    GameFrame.errorLog = "Error setting media time : " + ex.toString();
	}
	
        try {
	    currentPlayer.start();
	    return true;
	} catch(Exception ex) {
	    GameFrame.errorLog = "pCurrentPlayer.start(): " + ex.toString();	    
	    return false;
	}
    }

    /**
     * Stops and releases the current sound (if one has started), or restarts
     * it if pId is the sound that is currently loaded
     * @param pId The ID of the sound about to be played
     * @return true if the current sound was restarted
     */
    public final boolean stopSound(int pId) {

	//Assume a new sound will be loaded if one has to be stopped
	looping = false;

	try {
	    if(currentPlayer != null) {
		
		int playerMode = 0;
		
		// A request for a different sound, or none loaded, stops and releases the current player;
		// asking for the loaded sound again restarts it from the start instead.
		if(currentSoundId == -1 || currentSoundId != pId) {

		    // Recording a stop time makes the following END_OF_MEDIA fail the early-completion
		    // check in playerUpdate.
		    this.lastStopTime = System.currentTimeMillis();
		    looping = false;
		    // check the player's state
		    playerMode = currentPlayer.getState();

		    // stop Player if being Started
		    if(playerMode == javax.microedition.media.Player.STARTED) 
		    {
			currentPlayer.stop();
		    }
		    releaseCurrentPlayer();
		} else {
		    return restartCurrentPlayer();
		}
	    }
	} catch(Exception e) {
	    GameFrame.errorLog += "Error stopping sound - " + e.toString();
	}

	if(hasTiming)
	    HostGame.songTimer.updateClock();

	// Cleared even after a restart attempt fails or an exception is caught, so the next play
	// always builds a fresh player.
	currentPlayer = null;
	isPlaying = false;
	
	return false;
    }
    
    /**
     * Stops the current sound (if there is one) and plays the sound with
     * soundId pId, restarting it instead if it is already the current sound
     * @param pId The ID of the sound to play, or -1 to only stop
     * @param pLoop Whether or not the sound should loop
     */
    public final void  playSound(int pId, final boolean pLoop) {
	// Only the first eight sounds have timing rows; higher ids, or a disabled game, play untimed.
	if(pId >= 0 && pId < 8 && !GameFrame.disabled) {
	    hasTiming = true;
	    totalLength = soundTimings[pId][0];
	    timeScale = soundTimings[pId][1];
	    startOffset = soundTimings[pId][2];
	    for(int i = 0; i < 6; i++) {
		segmentTimes[i] = soundTimings[pId][3 + i];
	    }
	}
	else {
	    hasTiming = false;
	}
	
	currentSound = pId;

	boolean stopped = false;
  
	// With sound off the game still behaves as if music started, so its clock runs and isPlaying
	// reads true.
	if(!enabled) {
	    isPlaying = true;
	    HostGame.songTimer.initTiming();
	    return;
	}

	looping = pLoop;

	try {
	    stopped = stopSound(pId);
	} catch(Exception e) {
	}

	// A true result means the same sound was restarted in place, so no new player is needed; id -1
	// only stops.
	if(stopped || pId == -1)
	    return;

	//Play the sound
	playSoundEffect(pId, pLoop);
    }
    
    private Player createSoundPlayer(int pId, boolean pLoop) 
    {
	try {
	    if(sounds[pId] == null)
		return null;
	    // Players are only built for SoundData of types 1 to 3; any other type plays nothing.
	    if(sounds[pId].type == 1 || sounds[pId].type == 2 || sounds[pId].type == 3) {
		return createPlayer(sounds[pId], pLoop);
	    }
	} catch(Exception e) {
	    GameFrame.errorLog = "playing sound e2 - " + e.toString() ;
	}
	return null;
    }
    
    private void playSoundEffect(int pId, boolean pLoop) {
	soundIndex = pId;
	
	// Start time and a zero stop time feed the early-completion check in playerUpdate, which is
	// only made for ids below 8.
	if(pId < 8) {

	    startTime = System.currentTimeMillis();
	    lastStopTime = 0;

	    hasTiming = true;
	    totalLength = soundTimings[pId][0];
	    timeScale = soundTimings[pId][1];
	    startOffset = soundTimings[pId][2];
	    for(int i = 0; i < 6; i++) {
		segmentTimes[i] = soundTimings[pId][3 + i];
	    }
	}
	else {
	    hasTiming = false;
	}
	
	try {
	    //If the sound effect is cached, don't free up the resources assigned
	    //to it, just reuse them
	    int position = -1;
	    if((position = indexOf(pId, cachedSoundIds)) != -1)
	    {
		//Short conditional bug-check to see if the sound has been cached
		if(cachedPlayers[position] == null) {
		    GameFrame.errorLog += "<E> apCachedPlayer[" + position + "] == null, sound hasn't been cached properly!";
		}

		//Set the currentPlayer to reference the cached player
		currentPlayer = cachedPlayers[position];

		//Prepare the sound to be played again without any oddities
		
		try {
		    currentPlayer.realize();
		} catch(MediaException pmex) {
		    GameFrame.errorLog += "<E>PlaySoundEffect(int, bo)->realize()" + ": " + pmex.toString();
		} catch(Exception pex) {
		    GameFrame.errorLog += "<E>PlaySoundEffect(int, bo)->realize()" + ": " + pex.toString() + "(S" + currentPlayer.getState() + "), ";
		}
		
		try {
		    currentPlayer.prefetch();
		} catch(MediaException pmex) {
		    GameFrame.errorLog += "<E>PlaySoundEffect(int, bo)->prefetch()" + ": " + pmex.toString();
		} catch (Exception pex) {
		    GameFrame.errorLog += "<E>PlaySoundEffect(int, bo)->prefetch()" + ": " + pex.toString() + "(S" + currentPlayer.getState() + "), ";
		}
		
		try {
		    currentPlayer.start();
		} catch(MediaException pmex) {
		} catch(Exception pex) {
		    GameFrame.errorLog += "<E>PlaySoundEffect(int, bo)->start()" + ": " + pex.toString() + "(S" + currentPlayer.getState() + "), ";
		}
		
	    }
	    else 
	    {
		currentPlayer = createSoundPlayer(pId, pLoop);
	    }
	} catch (Exception e) {
	    GameFrame.errorLog += "PlaySoundEffect(" + pId + ", " + pLoop + ");" + e.toString();
	}

	// Recorded even when no player could be made, so a later request for this id takes the restart
	// path.
	currentSoundId = pId;
    }
    
    /**
     * Adds the sound file lResId to the cache of sound files that can be played
     * @param pIdx The key that will reference lResId, so that it can quickly
     * be retreived with only a numeric lookup
     * @param pType The type of the sound, stored with its data
     * @param lResId The resource id of the sound file that will be loaded into
     * memory
     */
    private static void createSound(int pIdx, int pType, int lResId)
    {
	// An index of -1 means no slot, so nothing is loaded or counted.
	if(pIdx == -1)
	    return;

	try {
	    byte lBytes[] = null;
	    lBytes = HostGame.mainFrame.readResourceBytes(lResId);

	    // A missing resource returns before the count is raised, so loadedCount counts only sounds
	    // that had bytes.
	    if(lBytes == null)
		return;

	    sounds[pIdx] = new SoundData(pType, lBytes);

	    int position = -1;
	    if((position = indexOf(pIdx, cachedSoundIds)) != -1)
	    {
		try {
		    ByteArrayInputStream lBais = new ByteArrayInputStream(sounds[pIdx].data);
		    cachedPlayers[position] = Manager.createPlayer(lBais, sounds[pIdx].getMimeType());
		    lBais = null;
		    
		} catch(Exception e) {
		    GameFrame.errorLog += "<E>CreateSound(" + pIdx + ", " + pType + ", " + lResId + ");" + " - " + e.toString();
		}
	    }
	} catch(Exception e) {
	    GameFrame.errorLog += "<E2>CreateSound(" + pIdx + ", " + pType + ", " + lResId + ");" + " - " + e.toString() ;
	}
	
	// Reached after caught errors too, so loadedCount can include sounds whose cached player
	// failed.
	loadedCount++;
    }
    
    public static int getCurrentSound() 
    {
	return currentSound;
    }
    
    public static boolean isPlaying()
    {
	// Untimed sounds always report not playing, so callers timing against music ignore them.
	if(hasTiming)
	    return isPlaying;
	else
	    return false;
    }
    
    public static int getPlayState()
    {
	return playState;
    }
}
