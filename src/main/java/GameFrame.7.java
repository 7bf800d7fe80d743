import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameFrame extends GameCanvasBase {

    public static int messageId = -1;

    public static int cursor = -1;
    public static int hintState = -1;

    public static int lastMenuId = -1;

    public static boolean ready = false;
    public static SoundManager soundManager;
    public static int menuSel = -2;
    private static RecordStore recordStore = null;

    public static int currentScreen = -1;

    private static int baseY2;
    private static int cellCount;
    public static int textY;

    public static boolean ready2 = false;
    public static int bgIndex = 0;
    public static int prevBgIndex = 0;
    /**
     * Read in groups of three per color index (color * 3 + hit). Values 0..4 select a judgeWeights
     * row and also offset the skill texts from 20.
     */
    public static final byte[] columnMap = {
        0, 4, 0, 3, 0, 3, 1, 2, 1, 4,
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
        4, 4, 4, 4
    };
    private static Image bgImage;

    public static int animStep = 0;

    public static final byte[][] levelRules = {{1, 1, 1}, {1, 2, 1}, {2, 2, 2}, {2, 3, 2}, {3, 2, 3}, {3, 3, 3}};
    private static Image backImage;
    private static Image[][] sprites = new Image[2][1];
    private static Image[] arrowImages=new Image[2];

    public static int levelIndex;
    public static int bonus;
    public static int[] picks = new int[5];
    public static int hintCount = 0;
    public static int skillIndex=0;
    public static int[] options2;
    public static int[] bubbleQueue;
    public static int[] bubbleColors = new int[6];
    
    private static int[][] cardGrid = new int[4][3];

    private static int[] columnsA = {6, 34, 61, 95};
    private static int[] columnsB = {6, 38, 95};

    private static String[] contestantNames = {"Alex", "Robin", "Casey", "Jordan", "Morgan", "Taylor", "Sam"};
    /**
     * Each row holds a score and a placement, where -1 means none.
     */
    private static int[][] highScores = {{15000, 0}, {14000, 0}, {13000, 0}, {12000, 0}, {11000, 0}, {10000, 0}, {9000, 0}};
    private static int placement;
    private static int pairIndex;
    private static String[][] lyricPairs = {{"Your", "Love"}, {"Take Me", "Out"}, {"See My", "Tears"}, {"All I", "Need"},
            {"Like", "A Breeze"}};
    private static String[][] contestantInfo = {{"Mylie", "Promises", ""}, {"Leone M", "Beat", "Attack"},
            {"Janette", "Ruby", "True"}, {"Lollo", "Trouble", "Time"}, {"D10", "Heart", "Control"}};

    private static int[] scoreThresholds = {18000, 16000, 14000, 12000, 0};
    private static int[] roundScores = new int[3];
    /**
     * Rows are selected through columnMap, and columns by difficulty 0..2.
     */
    private static final int[][] judgeWeights = {{154, 274, 414}, {100, 210, 300}, {260, 320, 480}, {134, 264, 414}, {414, 414, 414}};
    private static int rank;
    public static int bonusPoints = 0;
    public static int comboCount2 = 0;
    public static int difficulty=0;

    private static boolean introDone = false;
    private static boolean firstLaunch = true;
    private boolean inputLocked = false;
    private static String playerName;
    private static boolean nameSet;
    private static boolean descending;
    private static boolean[] occupied;
    private static boolean confirmed;
    private static int menuTop;
    private static boolean loaded;
    private static boolean autoPlay;
    private static boolean pendingReset;
    private static boolean busy;
    private static boolean isActive;
    private static boolean stageCleared;
    private static boolean resultsShown;

    private static int menuIndex;
    public static boolean paused = false;

    public static boolean paused2 = false;
    public static boolean dialogOpen = false;
    public static long nextRepaintTime;
    public static long playTime;
    public static int subState;

public final void tickAndRepaint() {
        // Animation advances only once ready2 is set.
        if (ready2) {
            animStep++;

            repaint();
        }

    }

    /**
     * Thresholds are descending, so the first one met decides. For example, 15000 gives 3. Because
     * the last threshold is 0, -1 comes back only for negative scores.
     */
    private static int levelForScore(int score) {
        for (int i = 0; i < scoreThresholds.length; i++) {
            if (score >= scoreThresholds[i]) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Keeps highScores sorted from high to low, with contestantNames as a parallel array. Strict >
     * places a tied score below the existing entries. Inserting shifts the rows down and drops the
     * last one. Returns -1 when the score does not beat any entry, and nothing changes in that
     * case.
     */
    private static int insertHighScore(int score, String name) {
        int insertPos = -1;
        for (int i = 0; i < highScores.length; i++) {
            if (score > highScores[i][0]) {
                insertPos = i;
                break;
            }
        }
        if (insertPos != -1) {
            for (int i = highScores.length - 1; i > insertPos; i--) {
                highScores[i][0] = highScores[i - 1][0];
                highScores[i][1] = highScores[i - 1][1];
                contestantNames[i] = contestantNames[i - 1];
            }
            highScores[insertPos][0] = score;
            // A placement outside 1..contestantInfo.length is stored as -1, and the table draws
            // that as "-".
            if (placement > 0 && placement <= contestantInfo.length) {
                highScores[insertPos][1] = placement;
            } else {
                highScores[insertPos][1] = -1;
            }
            contestantNames[insertPos] = name;
        }
        return insertPos;
    }

    private void drawHighScores(Graphics graphics) {
        int panelW = backImage.getWidth();
        // The back image holds a 15 px header, one 10 px row band and a footer. The row band is
        // drawn once per entry, so seven entries add 60 px to the image height.
        int panelH = backImage.getHeight() + 10 * (highScores.length - 1);
        int panelX = (GameCanvasBase.screenWidth - panelW) / 2;
        // Centers the panel vertically between the title area below menuTop and the top of the
        // soft key bar.
        int panelY = (menuTop + GameCanvasBase.fontHeight + 8 + GameCanvasBase.screenHeight - GameCanvasBase.softBarHeight - panelH) / 2;
        drawPanel(graphics, GameCanvasBase.texts[70], true);
        graphics.setClip(panelX, panelY, panelW, 15);
        graphics.drawImage(backImage, panelX, panelY, 20);
        panelY += 15;
        for (int i = 0; i < highScores.length; i++) {
            graphics.setClip(panelX, panelY, panelW, 10);
            // Shifting the image up by 15 keeps each row showing the same band just below the
            // header.
            graphics.drawImage(backImage, panelX, panelY - 15, 20);
            GameCanvasBase.drawText(graphics, new StringBuffer().append("").append(i + 1).append("").toString(), panelX + columnsA[0], panelY + 5 + 1, 3);
            GameCanvasBase.drawText(graphics, new StringBuffer().append("").append(highScores[i][0]).append("").append("k").append("").toString(), panelX + columnsA[1], panelY + 5 + 1, 3);
            String rankStr;
            int rankVal = highScores[i][1];
            if (rankVal == -1) {
                rankStr = "-";
            } else {
                rankStr = new StringBuffer().append("").append(rankVal).append("").toString();
            }
            GameCanvasBase.drawText(graphics, rankStr, panelX + columnsA[2], panelY + 5 + 1, 3);

            GameCanvasBase.drawText(graphics, new StringBuffer().append("").append(contestantNames[i]).append("").toString(), panelX + columnsA[3], panelY + 5 + 1, 3);
            panelY += 10;
        }
        graphics.setClip(panelX, panelY, panelW, backImage.getHeight() - 10 - 15);
        graphics.drawImage(backImage, panelX, panelY - 15 - 10, 20);
    }

    /**
     * Uses strict > against the descending thresholds, unlike levelForScore. A total of exactly
     * 16000 is not above 16000, so it gets 3. Any total of zero or less gives -1.
     */
    private static int rankForScore() {
        for (int i = 0; i < contestantInfo.length; i++) {
            if (options2[13] > scoreThresholds[i]) {
                return i + 1;
            }
        }
        return -1;
    }

    private void prepareResults() {
        placement = rankForScore();
        pairIndex = GameCanvasBase.randomInt(lyricPairs.length);
    }

    private void drawStandings(Graphics graphics) {
        int panelW = backImage.getWidth();
        // Same slicing as the high score table, but with a 21 px header and 13 px rows.
        int panelH = backImage.getHeight() + 13 * (contestantInfo.length - 1);
        int panelX = (GameCanvasBase.screenWidth - panelW) / 2;
        int panelY = (menuTop + GameCanvasBase.fontHeight + 8 + GameCanvasBase.screenHeight - GameCanvasBase.softBarHeight - panelH) / 2;
        // placement is 1-based, and the player's name and lyric pair appear on that row.
        int playerRow = placement - 1;
        drawPanel(graphics, GameCanvasBase.texts[71], true);
        graphics.setClip(panelX, panelY, panelW, 21);
        graphics.drawImage(backImage, panelX, panelY, 20);
        panelY += 21;
        for (int i = 0; i < contestantInfo.length; i++) {
            graphics.setClip(panelX, panelY, panelW, 13);
            graphics.drawImage(backImage, panelX, panelY - 21, 20);
            GameCanvasBase.drawText(graphics, new StringBuffer().append("").append(i + 1).append("").toString(), panelX + columnsB[0], panelY + 6 + 1, 3);

            // Rows above the player's place come from the table as-is, rows below are shifted down by one
            String nameA;
            if (playerRow > i) {
                nameA = contestantInfo[i][0];
            } else if (playerRow < i) {
                nameA = contestantInfo[i - 1][0];
            } else {
                nameA = playerName;
            }
            GameCanvasBase.drawText(graphics, nameA, panelX + columnsB[1], panelY + 6 + 1, 3);
            String nameB;
            if (playerRow > i) {
                nameB = contestantInfo[i][1];
            } else if (playerRow < i) {
                nameB = contestantInfo[i - 1][1];
            } else {
                nameB = lyricPairs[pairIndex][0];
            }
            GameCanvasBase.drawText(graphics, nameB, panelX + columnsB[2], panelY + 6, 3);

            String nameC;
            if (playerRow > i) {
                nameC = contestantInfo[i][2];
            } else if (playerRow < i) {
                nameC = contestantInfo[i - 1][2];
            } else {
                nameC = lyricPairs[pairIndex][1];
            }
            GameCanvasBase.drawText(graphics, nameC, panelX + columnsB[2], panelY + 6 + GameCanvasBase.fontHeight + 1, 17);
            panelY += 13;
        }
        graphics.setClip(panelX, panelY, panelW, backImage.getHeight() - 13 - 21);
        graphics.drawImage(backImage, panelX, panelY - 21 - 13, 20);
    }

    private void drawContestantPanel(Graphics graphics) {
        int panelW = 12 * (GameCanvasBase.charWidth + 1) + 8;
        int panelH = selectGlyph(4);
        // Wide enough for 12 characters, with 4 px padding on each side.
        int panelX = (GameCanvasBase.screenWidth - panelW) / 2;
        int panelY = GameCanvasBase.screenHeight - GameCanvasBase.softBarHeight - panelH;
        drawNodeFrame(graphics, panelX, panelY, panelW, panelH, 12058631);
        for (int i = 0; i < 4; i++) {
            GameCanvasBase.drawText(graphics, nodeName(cardGrid[i][0]), panelX + 4, panelY + 4 + i * (GameCanvasBase.fontHeight + 1), 20);
            GameCanvasBase.drawText(graphics, new StringBuffer().append("").append(cardGrid[i][1]).append("").append("k").append("").toString(), -4 + panelX + panelW, panelY + 4 + i * (GameCanvasBase.fontHeight + 1), 24);
        }
    }

    private void simulateRound() {
        for (int i = 0; i < 4; i++) {
            if (cardGrid[i][0] == levelIndex) {
                cardGrid[i][1] = 0;
                // The player's entry is the sum of three hits. comboCount2 is set to the hit index
                // before updateJudgement(), and roundScores[hit] is read only after that call.
                for (int hit = 0; hit < 3; hit++) {
                    int colorIndex = bubbleColors[bubbleQueue[levelIndex]];
                    comboCount2 = hit; 
                    updateJudgement();
                    // Each hit's score is roundScores[hit] scaled by 1000 over a judge weight
                    // picked by the color's columnMap row and the difficulty column. For example,
                    // 207 * 1000 / 414 = 500 before the toTicks conversion. Integer division
                    // truncates.
                    int time = roundScores[hit] * 1000 / judgeWeights[columnMap[colorIndex * 3 + hit]][difficulty] ;
                    time = SoundManager.toTicks(time, colorIndex, hit);
                    cardGrid[i][1] += time;
                }
            } else {
                // Computer-controlled contestants get a random score for the stage
                switch (bubbleQueue[levelIndex]) {
                    case 0:
                        cardGrid[i][1] = 750 + GameCanvasBase.randomInt(600);
                        break;
                    case 1:
                        cardGrid[i][1] = 1200 + GameCanvasBase.randomInt(600);
                        break;
                    case 2:
                        cardGrid[i][1] = 1650 + GameCanvasBase.randomInt(600) + 0;
                        break;
                    case 3:
                        cardGrid[i][1] = 2100 + GameCanvasBase.randomInt(600) + 0;
                        break;
                    case 4:
                        cardGrid[i][1] = 2350 + GameCanvasBase.randomInt(300) + 0;
                        break;
                    case 5:
                        cardGrid[i][1] = 2940 + GameCanvasBase.randomInt(120) + 0;
                        break;
                }
            }
        }
    }

    /**
     * Selection sort of cardGrid rows by score, highest first. Only two contestants take part when
     * the queue entry is 5, so only those rows are ordered. Starting maxVal at -1 means any score
     * of zero or more gets picked. On a tie, the earlier row stays ahead. bonus ends up as the
     * player's position after sorting.
     */
    private static void sortStandings() {
        int count;
        int maxIndex;
        int maxVal;
        int[] tmpRow = new int[2];
        if (bubbleQueue[levelIndex] == 5) {
            count = 2;
        } else {
            count = 4;
        }
        for (int i = 0; i < count - 1; i++) {
            maxVal = -1;
            maxIndex = -1;
            for (int j = i; j < count; j++) {
                if (cardGrid[j][1] > maxVal) {
                    maxVal = cardGrid[j][1];
                    maxIndex = j;
                }
            }
            tmpRow[0] = cardGrid[i][0];
            tmpRow[1] = cardGrid[i][1];
            cardGrid[i][0] = cardGrid[maxIndex][0];
            cardGrid[i][1] = cardGrid[maxIndex][1];
            cardGrid[maxIndex][0] = tmpRow[0];
            cardGrid[maxIndex][1] = tmpRow[1];
        }
        for (int i = 0; i < count; i++) {
            if (cardGrid[i][0] == levelIndex) {
                bonus = i;
            }
        }
    }

    /**
     * If the player won, a margin under 10% of the winning score gives rank 2, a margin over 20%
     * gives 0, and anything else gives 1. For example, 2000 against 1850 is a margin of 150, under
     * 200, so rank 2. If the player is second, a gap to third under 10% gives 5, otherwise a gap
     * to the leader under 10% gives 3, otherwise 4. From third place down, rank keeps its previous
     * value.
     */
    private static void decideResultType() {
        if (bonus == 0) {
            if (cardGrid[0][1] - cardGrid[1][1] < cardGrid[0][1] / 10) {
                rank = 2;
            } else if (cardGrid[0][1] - cardGrid[1][1] > cardGrid[0][1] / 5) {
                rank = 0;
            } else {
                rank = 1;
            }
        } else if (bonus == 1) {
            if (cardGrid[1][1] - cardGrid[2][1] < cardGrid[1][1] / 10) {
                rank = 5;
            } else if (cardGrid[0][1] - cardGrid[1][1] < cardGrid[0][1] / 10) {
                rank = 3;
            } else {
                rank = 4;
            }
        }
    }

    private static void addRoundEarnings() {
        // Running total that rankForScore later compares against scoreThresholds.
        options2[13] += cardGrid[bonus][1];
    }    
    
    private void saveGame() {
        isLoaded = true;
        try {
            setSoftKeys(-1, -1);
            repaintNow(false);
            return;
        } catch (Exception ex) {
            return;
        }
    }

       
    
    // Enters the paused state: stops sound and shows the pause soft keys
    public final void startGame2(){
        // Shop screens never pause. Outside them, startTime is reset even when the game is already
        // paused, and the paused flag stops a second call from repeating the rest.
        if (isShopState(currentScreen)) {
            return;
        }
        
        startTime = System.currentTimeMillis();
        if (paused) {
            return;
        }
        paused = true;
                menuIndex = 0;

 
        // Soft keys are saved only when no dialog is open, so the dialog's keys do not overwrite
        // the stored ones.
        if (!dialogOpen) {
            saveSoftKeys();
        }
        if (isActionState(currentScreen) && !dialogOpen) {
            startGame();
        }
        if (currentScreen == 4) 
        {
            // prevBgIndex records the background in use before the screen-4 image replaces
            // bgImage.
            prevBgIndex=bgIndex;
            bgImage=loadImage(4);
        }
         soundManager.stopSound(-1);
        setSoftKeys(1, -1);
        GameCanvasBase.beginKeyFrame();


    }
    
    private static void destroyGame(boolean destroy) {
        HostGame.hInstance.destroyApp(destroy);
        // soundManager is null after this, so nothing may use it afterwards.
        soundManager = null;
    }

    public boolean autoFire = false;
        
        
        public final synchronized void showNotify()


    {
        // After the getMoreActive return, quitPending is set, so every later show or hide
        // notification does nothing.
        if (exitRequested2 || quitPending){}
        else if (HostGame.getMoreActive)
        {   
            HostGame.getMoreActive = false;
            ready = true;
            quitPending=true;
        }
    
        else
        {
            autoFire = false;
           
            if(ready)startGame2();
           
            
        }
    }

    public final synchronized void hideNotify()

    {
         if (exitRequested2 ||quitPending){}
        else
        {   
           autoFire = true;
                if(ready)startGame2();
            }
        
        }
    
    private boolean loadRecords() {
        
        // Opens without creating, so this returns false when no store exists yet.
        openRecordStore(false);
        if (recordStore != null) {
            loadFirstRecord();
            closeStore();
            return true;
        }
        return false;
    }

    private synchronized void saveRecords() 
    {
        openRecordStore(true);
        if(recordStore!=null){
           saveFirstRecord();
        closeStore();
        }
        
    }        
    
    private boolean openRecordStore(boolean create) {
        try {
            recordStore = RecordStore.openRecordStore(getStoreName(), create);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }    
    
    private static void deleteRecords() {
        // In-memory data is cleared even if deleting the store fails.
        resetData();
        try {
            RecordStore.deleteRecordStore("TXF_Data");
        } catch (Exception ex) {
        }
    }

    private static long startTime;
    public static boolean exitRequested2 = false;
    public static boolean quitPending=false;
    /**
     * Clears only the first cellCount queue entries and the first 15 options, so options2 must
     * hold at least 15.
     */
    private static void resetData() {
        playTime = 0L;
        playerName = "";
        for (int i = 0; i < cellCount; i++) {
            bubbleQueue[i] = 0;
        }
        for (int i = 0; i < 15; i++) {
            options2[i] = 0;
        }
        for (int i = 0; i < occupied.length; i++) {
            occupied[i] = false;
        }
    }

    public static boolean isLoaded = false;
    public static long frameDelta;
    public static boolean visible;
    public static void runGameLoop() {
        long then = System.currentTimeMillis();
        while (true) {
            try {
                visible = HostGame.mainFrame.isShown();

                // While paused or hidden, the loop polls every 150 ms instead of running frames.
                // The paused flag clears only once the frame is shown again.
                if (HostGame.boIsPaused) {
                    Thread.sleep(150L);
                    if ((HostGame.mainFrame).isShown()) {
                        HostGame.boIsPaused = false;
                    }                    
                }
                   else 
                {
                if (!(HostGame.mainFrame).isShown()) {
                    // Sound is left alone while getMoreActive is set.
                    if (!HostGame.getMoreActive) {
                        soundManager.stopSound(-1);
                    }
                    Thread.sleep(150L);

                } 
                else 
                {
                    long currentTime = System.currentTimeMillis();
                    // then is updated before the stall check, so one long gap triggers only one
                    // hide/show cycle.
                    frameDelta = currentTime - then;
                    then = currentTime;                    
                    // A long stall on these screens is treated as an interruption: pause via hide/show
                       switch (currentScreen) 
                   {
                       case 5:
                       case 21:
                       case 22:
                       case 23:
                       case 24:
                       case 25:
                          if (frameDelta > 2000L)
                           {
                             HostGame.mainFrame.hideNotify();
                                   HostGame.mainFrame.showNotify();
                           } 
                        break;
                }
                    HostGame.mainFrame.runFrame();
                }
            }}catch (Exception ex) {}}} 

    /**
     * Replaces only the first occurrence of the token. The text is returned unchanged if the token
     * is absent.
     */
    private static String replaceToken(String text, String token2, String replace) {
        String result;
        int index = text.indexOf(token2);
        if (index != -1) {
            result = new StringBuffer().append(text.substring(0, index)).append(replace).append(text.substring(index + token2.length())).toString();
        } else {
            result = text;
        }
        return result;
    }

    /**
     * Each substitution has its own try, so one that fails, such as an out-of-range index, leaves
     * its token in place and the rest still run. $name$ is replaced twice to cover up to two
     * occurrences. $song$ is replaced again further down for a second occurrence.
     */
    private String buildMessage(int pageStartMessage) {
        String message = GameCanvasBase.texts[pageStartMessage];
        try {
            for (int i = 0; i < 2; i++) {
                message = replaceToken(message, "$name$", playerName);
            }
        } catch (Exception ex) {
        }
        try {
            String message2 = GameCanvasBase.texts[163 + options2[14]];
            message = replaceToken(message, "$judge$", message2);
        } catch (Exception ex) {
        }
        try {
            message = replaceToken(message, "$contestant1$", nodeName(cardGrid[0][0]));
        } catch (Exception ex) {
        }
        try {
            message = replaceToken(message, "$contestant2$", nodeName(cardGrid[1][0]));
        } catch (Exception ex) {
        }
        try {
            message = replaceToken(message, "$cscore1$", new StringBuffer().append("").append(cardGrid[0][1]).append("").append("k").append("").toString());
        } catch (Exception ex) {
        }
        try {
            message = replaceToken(message, "$cscore2$", new StringBuffer().append("").append(cardGrid[1][1]).append("").append("k").append("").toString());
        } catch (Exception ex) {
        }
        // Stage 5 has only two contestants, so the third and fourth tokens are left alone there.
        if (bubbleQueue[levelIndex] != 5) {
            try {
                message = replaceToken(message, "$contestant3$", nodeName(cardGrid[2][0]));
            } catch (Exception ex) {
            }
            try {
                message = replaceToken(message, "$contestant4$", nodeName(cardGrid[3][0]));
            } catch (Exception ex) {
            }
            try {
                message = replaceToken(message, "$cscore3$", new StringBuffer().append("").append(cardGrid[2][1]).append("").append("k").append("").toString());
            } catch (Exception ex) {
            }
            try {
                message = replaceToken(message, "$cscore4$", new StringBuffer().append("").append(cardGrid[3][1]).append("").append("k").append("").toString());
            } catch (Exception ex) {
            }
        }
        if (bubbleColors != null) {
            try {
                message = replaceToken(message, "$song$", SoundManager.soundNames[bubbleColors[bubbleQueue[levelIndex]]]);
            } catch (Exception ex) {
            }
        }
        try {
            message = replaceToken(message, "$skill$", GameCanvasBase.texts[20 + skillIndex]);
        } catch (Exception ex) {
        }
        try {
            int cardId = bubbleColors[bubbleQueue[levelIndex]];
            message = replaceToken(message, "$song$", SoundManager.soundNames[cardId]);
            message = replaceToken(message, "$skill1$", GameCanvasBase.texts[20 + columnMap[cardId * 3]]);
            message = replaceToken(message, "$skill2$", GameCanvasBase.texts[20 + columnMap[cardId * 3 + 1]]);
        } catch (Exception ex) {
        }
        return message;
    }

    private static void addLine(String line) {
        GameCanvasBase.textLines.addElement(line);
        GameCanvasBase.textLines.addElement(" ");
        // Every line is followed by a blank spacer line. For short text the scroll limit can come
        // out negative.
        GameCanvasBase.maxScrollY = (GameCanvasBase.textLines.size() + 3) * (GameCanvasBase.fontHeight + GameCanvasBase.lineSpacing) - (GameCanvasBase.screenHeight - GameCanvasBase.softBarHeight);
    }

    /**
     * Only the lines visible at the current scroll offset are drawn, clamped to the start of the
     * list. One extra line covers a partly shown row.
     */
    private static void drawScrollingText(Graphics graphics) {
        int viewH = baseY2 - 1;
        int lineH = GameCanvasBase.fontHeight + GameCanvasBase.lineSpacing;
        int linesPerView = viewH / lineH;
        int offset = GameCanvasBase.scrollY - textY;
        int firstIdx = 0;
        int firstLine = offset / lineH;
        if (0 > firstLine) {
            firstIdx = 0;
        } else {
            firstIdx = firstLine;
        }
        int lastLine = firstIdx + linesPerView + 1;
        if (GameCanvasBase.textLines.size() < lastLine) {
            lastLine = GameCanvasBase.textLines.size();
        }        
            graphics.setColor(255, 255, 255);
                int clipH = GameCanvasBase.screenHeight - GameCanvasBase.softBarHeight;
        graphics.setClip(0, 0, GameCanvasBase.screenWidth, clipH);    
        for (int i = firstIdx; i < lastLine; i++) {
            GameCanvasBase.drawText(graphics, GameCanvasBase.textLines.elementAt(i).toString(), GameCanvasBase.screenWidth / 2, textY + lineH * i - GameCanvasBase.scrollY, 17);
        }
        graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        // Scroll bar track and thumb
        graphics.setColor(0);
        int sbH = GameCanvasBase.screenHeight - 2 - GameCanvasBase.softBarHeight;
        graphics.fillRect(GameCanvasBase.screenWidth - 4, 1, 3, sbH);
        // Thumb height is proportional to the share of lines visible. Its position follows scrollY
        // over maxScrollY.
        int thumbH = sbH * (linesPerView + 1) / GameCanvasBase.textLines.size();
        int thumbY = (sbH - thumbH) * GameCanvasBase.scrollY / GameCanvasBase.maxScrollY;
        graphics.setColor(16777215);
        graphics.fillRect(GameCanvasBase.screenWidth - 4, 1 + thumbY, 3, thumbH);
    }

    private void loadFirstRecord() {
        RecordEnumeration enumeration;
        try {
            if (recordStore.getNumRecords() > 0) {
                // readOffset is reset before loadState reads recordBuffer. A failure leaves the
                // in-memory state unchanged.
                GameCanvasBase.readOffset = -1;
                enumeration = recordStore.enumerateRecords(null, null, false);
                if (enumeration.hasNextElement()) {
                    int id = enumeration.nextRecordId();
                    recordStore.getRecord(id, GameCanvasBase.recordBuffer, 0);
                    loadState(GameCanvasBase.recordBuffer);
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * The store keeps a single record. The first enumerated record is overwritten, or a record is
     * added when the store is empty. Any RMS error is ignored.
     */
    private void saveFirstRecord() {
        byte[] data = saveState();
        RecordEnumeration enumeration;
        try {
            if (recordStore.getNumRecords() > 0) {
                enumeration = recordStore.enumerateRecords(null, null, false);
                if (enumeration.hasNextElement()) {
                    int id = enumeration.nextRecordId();
                    recordStore.setRecord(id, data, 0, data.length);
                }
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }
}
