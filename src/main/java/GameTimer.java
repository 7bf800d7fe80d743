/**
 * Drives gameplay from the clock while a song plays, on its own thread that never exits.
 * initTiming copies the song's length, time scale and start offset from GameFrame.soundOutput and
 * arms resetPending. Each pass of run() then measures elapsed time from startTime and walks
 * SoundManager.segmentTimes to set countdown dialog text, start the level for each of three
 * segments and switch state when a segment ends. The same pass counts periodic ticks, each costing
 * a life while play is outside screen 20 and no segment is ending. When nothing plays, it resets
 * the frame once after a song and polls every 100 ms.
 */
public final class GameTimer
implements Runnable
{

	public GameFrame frame;
	/**
	 * When false, every finished song resets the frame; when true, only a frame with restartable
	 * set is reset.
	 */
	public static boolean allowReset;
	public boolean resetPending;
	public long startTime;
	public long nowTime;
	/**
	 * stepSent is true from a segment's start (startLevel) until its end (changeState(20)), so
	 * each of those calls happens once per segment.
	 */
	public boolean stepSent;
	public long cycleLength;
	public long timeScale;
	/**
	 * count is odd and advances by 2, so the ticks fall at odd multiples of cycleLength × 1000 /
	 * timeScale ms.
	 */
	public long count;
	/**
	 * phaseDone rises a quarter unit before each tick and phaseStarted rises at the tick; both
	 * clear half a unit after it.
	 */
	public boolean phaseDone;
	public boolean phaseStarted;

	public GameTimer(GameFrame gameframe)
	{
		resetPending = false;
		// -1 marks that there is no song timing; run() returns startTime to -1 whenever nothing
		// plays.
		startTime = -1L;
		nowTime = -1L;
		stepSent = false;
		phaseDone = false;
		phaseStarted = false;
		frame = gameframe;
	}

	public final void updateClock()
	{
		nowTime = cycleLength + startTime;
	}

	public final void initTiming()
	{
		// Without song timing, or while paused, all fields keep their values and no reset is
		// armed.
		if(!SoundManager.hasTiming || GameFrame.paused)
		{
			return;
		}
		cycleLength = GameFrame.soundOutput.totalLength;
		timeScale = GameFrame.soundOutput.timeScale;
		// Moves startTime back by the output's start offset so elapsed time counts from the song's
		// start.
		startTime = System.currentTimeMillis() - GameFrame.soundOutput.startOffset;
		GameFrame.elapsed = 0L;
		// Armed so that, once playback stops, run() resets the frame a single time.
		resetPending = true;
		stepSent = false;
		count = 1L;
	}

	public final void run()
	{
		do
		{
			if(SoundManager.isPlaying())
			{
				try
				{
					nowTime = System.currentTimeMillis();
					GameFrame.elapsed = nowTime - startTime;
					// After the song's length has passed, SoundManager's timing and playing flags
					// are cleared; the rest of this pass still runs.
					if(nowTime - startTime >= GameFrame.soundOutput.totalLength)
					{
						SoundManager.hasTiming = false;
						SoundManager.playState = 0;
						SoundManager.isPlaying = false;
					}
					
					// While an ad is showing and not done, only the 300 ms warning before
					// segmentTimes[1] can fire. All step and hint branches below are skipped.
					if(GameFrame.inPractice && !GameFrame.hintShown){
						if(!GameFrame.segmentEnding && nowTime - startTime < SoundManager.segmentTimes[1] && nowTime - startTime >= SoundManager.segmentTimes[1] - 300L) {
							GameFrame.segmentEnding = true;
							GameFrame.comboCount = 2;
							GameFrame.animationFrame = 300;
						}
					} else if(nowTime - startTime >= SoundManager.segmentTimes[5] && stepSent) {
						stepSent = false;
						frame.changeState(20);
					}
					
					else if(!GameFrame.segmentEnding && nowTime - startTime < SoundManager.segmentTimes[5] && nowTime - startTime >= SoundManager.segmentTimes[5] - 300L)
					{
						GameFrame.segmentEnding = true;
						GameFrame.comboCount = 2;
						GameFrame.animationFrame = 300;
					} else
					if(nowTime - startTime >= SoundManager.segmentTimes[4] && !stepSent && nowTime - startTime < SoundManager.segmentTimes[5])
					{
						GameFrame.dialogText = null;
						stepSent = true;
						// The index is 3 * trackIndex + 2, the third of three sound ids per track.
						// The branches for segmentTimes[2] and [0] use +1 and +0.
						frame.startLevel(GameFrame.segmentSkills[3 * GameFrame.songMap[GameFrame.roundReached[GameFrame.playerSlot]] + 2]);
					} else
					if(nowTime - startTime >= SoundManager.segmentTimes[4] - 1000L && nowTime - startTime < SoundManager.segmentTimes[4])
					{
						GameFrame.dialogText = GameCanvasBase.stringTable[50];
					} else
					if(nowTime - startTime >= SoundManager.segmentTimes[4] - 2000L && nowTime - startTime < SoundManager.segmentTimes[4])
					{
						GameFrame.dialogText = GameCanvasBase.stringTable[49];
					} else
					if(nowTime - startTime >= SoundManager.segmentTimes[4] - 4000L && nowTime - startTime < SoundManager.segmentTimes[4])
					{
						GameFrame.dialogText = GameCanvasBase.stringTable[20 + GameFrame.segmentSkills[3 * GameFrame.songMap[GameFrame.roundReached[GameFrame.playerSlot]] + 2]];
					} else
					
					if(nowTime - startTime >= SoundManager.segmentTimes[3] && stepSent && nowTime - startTime < SoundManager.segmentTimes[4]) {
						stepSent = false;
						frame.changeState(20);
					}
					else if(!GameFrame.segmentEnding && nowTime - startTime < SoundManager.segmentTimes[3] && nowTime - startTime >= SoundManager.segmentTimes[3] - 300L)
					{
						GameFrame.segmentEnding = true;
						GameFrame.comboCount = 2;
						GameFrame.animationFrame = 300;
					} else
					if(nowTime - startTime >= SoundManager.segmentTimes[2] && !stepSent && nowTime - startTime < SoundManager.segmentTimes[3])
					{
						GameFrame.dialogText = null;
						stepSent = true;
						frame.startLevel(GameFrame.segmentSkills[3 * GameFrame.songMap[GameFrame.roundReached[GameFrame.playerSlot]] + 1]);
					} else
					if(nowTime - startTime >= SoundManager.segmentTimes[2] - 1000L && nowTime - startTime < SoundManager.segmentTimes[2])
					{
						GameFrame.dialogText = GameCanvasBase.stringTable[50];
					} else
					if(nowTime - startTime >= SoundManager.segmentTimes[2] - 2000L && nowTime - startTime < SoundManager.segmentTimes[2])
					{
						GameFrame.dialogText = GameCanvasBase.stringTable[49];
					} else
					if(nowTime - startTime >= SoundManager.segmentTimes[2] - 4000L && nowTime - startTime < SoundManager.segmentTimes[2])
					{
						GameFrame.dialogText = GameCanvasBase.stringTable[20 + GameFrame.segmentSkills[3 * GameFrame.songMap[GameFrame.roundReached[GameFrame.playerSlot]] + 1]];
					} else if(nowTime - startTime >= SoundManager.segmentTimes[1] && stepSent && nowTime - startTime < SoundManager.segmentTimes[2]) {
						stepSent = false;
						frame.changeState(20);
					} 
					else if(!GameFrame.segmentEnding && nowTime - startTime < SoundManager.segmentTimes[1] && nowTime - startTime >= SoundManager.segmentTimes[1] - 300L)
					{
						GameFrame.segmentEnding = true;
						GameFrame.comboCount = 2;
						GameFrame.animationFrame = 300;
					} else
					if(nowTime - startTime >= SoundManager.segmentTimes[0] && !stepSent && nowTime - startTime < SoundManager.segmentTimes[1])
					{
						GameFrame.dialogText = null;
						stepSent = true;
						frame.startLevel(GameFrame.segmentSkills[3 * GameFrame.songMap[GameFrame.roundReached[GameFrame.playerSlot]]]);
					} else
					if(nowTime - startTime < SoundManager.segmentTimes[0] - 2000L)
					{
						GameFrame.dialogText = GameCanvasBase.stringTable[20 + GameFrame.segmentSkills[3 * GameFrame.songMap[GameFrame.roundReached[GameFrame.playerSlot]]]];
					} else
					if(nowTime - startTime < SoundManager.segmentTimes[0] - 1000L)
					{
						GameFrame.dialogText = GameCanvasBase.stringTable[49];
					} else
					if(nowTime - startTime < SoundManager.segmentTimes[0])
					{
						GameFrame.dialogText = GameCanvasBase.stringTable[50];
					}
					
						
						// Worked example with cycleLength 500 and timeScale 1000 (500 ms unit):
						// for count 1, phaseDone sets at elapsed 275 (375 less the 100 ms lead)
						// and the tick fires at 400. count then becomes 3, the flags clear at 750
						// (500 + 250), and the next tick fires at 1400.
						if(nowTime - startTime + 100L >= (cycleLength * count * 1000L) / timeScale - (cycleLength * 1000L) / timeScale / 4L && !phaseDone)
					{
						phaseDone = true;
					}
					if(nowTime - startTime + 100L >= (cycleLength * count * 1000L) / timeScale)
					{
						count += 2L;
						phaseStarted = true;
						if(GameFrame.currentScreen != 20 && !GameFrame.segmentEnding)
						{
							// A life is lost on each tick unless the screen is 20 or a segment is
							// ending.
							GameFrame.lives--;
						}
						GameFrame.pulseActive = true;
						frame.repaintNow(true);
						frame.advance();
					}
					if(nowTime - startTime >= (cycleLength * (count - 2L) * 1000L) / timeScale + (cycleLength * 1000L) / timeScale / 2L && phaseStarted)
					{
						phaseDone = false;
						phaseStarted = false;
					}
					
					
					// Every playing pass ends by advancing the pulse and repainting; this branch
					// never sleeps while a song plays.
					GameFrame.stepPulse();
					frame.repaintNow(true);
				}
				catch(Exception exception)
				{
					// Any exception is stored as text in GameFrame.errorLog and the loop carries
					// on.
					GameFrame.errorLog = " " + exception.toString();
				}
			} else
			{
				try
				{
					if(resetPending)
					{
						resetPending = false;
						// resetPending is cleared before the reset, so the reset happens once per
						// song.
						if(!allowReset || frame.restartable)
						{
							frame.reset();
						}
					}
					if(startTime != -1L)
					{
						startTime = -1L;
					}
					// Idle polling interval; an interrupted sleep is ignored, as is any error from
					// the reset.
					Thread.sleep(100L);
				}
				catch(Exception ignored) { }
			}
		} while(true);
	}

    
}
