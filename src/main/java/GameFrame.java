/*
 * Runs a screen-driven MIDP game. runLoop calls runFrame once per pass. runFrame reads the latched
 * keys and dispatches on currentScreen, and paint hands the same screen id to renderState for
 * drawing. changeState is the single switch between screens: it drops the images of the screen
 * being left, loads those of the screen being entered and resets the keys. Nearly every field is
 * static, so the menus, the knockout tree kept in roundReached, the scripted scenes run by
 * runScript, the five timed key-press boards and the results code all share one pool of state.
 * Settings, career data and high scores are written by saveState and read back by loadState as one
 * record in a RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Builds on GameCanvasBase, whose static helpers (drawText, drawTile, measureText, randomInt, the
 * key arrays, stringTable) are used throughout. Static and instance methods mix freely because
 * almost all state they touch lives in static fields.
 */
public final class GameFrame extends GameCanvasBase {

    /**
     * Set in boot step 12 to the same SoundManager object as soundOutput. Menu code calls it by
     * this name and round code by the other, so both must stay assigned together.
     */
    public static SoundManager soundManager;
    /**
     * When true, renderState draws only the pause overlay, whose single item is 999. runFrame then
     * runs updateMenuInput at 50 ms frames and nothing else. onPause sets it and menu item 999
     * clears it.
     */
    public static boolean paused = false;
    /**
     * On screen 17, once no script is busy, a set flag makes runFrame count alignedX down to 23
     * and then call startLevel with 21 instead of restartLevel.
     */
    public static boolean closing = false;
    /**
     * Set in boot step 1.
     */
    public static boolean introDone = false;
    /**
     * Vertical view origin of the tree screen. paint translates by minus this value on screen 14,
     * so tree drawing uses tree coordinates.
     */
    public static int treeViewY;
    public static int level;
    public static String messageText = null;
    private static int frameDelay = 70;
    public static int state = 0;
    public static int splashIndex = -1;   // fundo carregado atualmente
    /**
     * Time base written by showSplash. Boot steps 5, 7 and 9 wait until 2800 ms have passed since
     * this value.
     */
    public static long lastTickTime = 0L;
    public static long startTime;
    public static long pauseTime;
    public static long elapsedTime;
    public static long lastUpdateTime;
    public static boolean needsRepaint = false;
    public static boolean keyLocked = false;
    /**
     * Indexed [cell % 2][cell / 2] by nodeName and nodeTextAt. Both rows hold 32 names, which
     * covers the 64 tree cells. Cell 13, for example, reads row 1, entry 6. The parity of
     * playerSlot follows careerData[0], so the player's cell sits in the row that matches the
     * chosen panel.
     */
    public static final String[][] firstNames = {{"Amy", "Ruth", "May", "Velvet", "Becca", "Cherry", "Deby", "Eva", "Heather",
            "Isabella", "Beverley", "Jennifer", "Sue", "Jess", "Julia", "Ebony", "Laura", "Elaine", "Lisa", "Nancy",
            "Liza", "Louise", "Maria", "Katie", "Lindsay", "Jody", "Mina", "Sam", "Steph", "Liz", "Vina", "Emma"},
            {"Ben", "Rick", "Carlos", "Nick", "Daniel", "Luke", "Jules", "Gareth", "Shane", "Rodrigo", "Marc", "George",
            "Dave", "Hugh", "Ian", "Ryan", "James", "Kaarlo", "Jason", "Jonny", "Andy", "Kapil", "Lewis", "Robbie",
            "Eddie", "Hong", "Matt", "Paul", "Chris", "Rik", "Bryan", "Simon"}};
    private static int menuX;
    private static int menuY;
    public static Display display = null;
    private static Image bgImage;
    private static Image overlayImage;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int treeViewX = 0;
    public static int cursorY = 0;
    public static int selectedItem = -1;
    public static int lastSelectedItem = -1;
    public static int counter;
    private static long gameStartTime;
    private static int centerY;
    public static String leftSoftKeyText;
    public static String rightSoftKeyText;
    public static int lastMenu = -2;
    public static int lastMenuItem = -2;
    public static int lastSubMenu = -2;
    public static int lastSubMenuItem = -2;
    public static int pendingMenu = -1;
    public static int pendingItem = -1;
    public static int menuItemCount;
    public static boolean vibrationEnabled = false;
    public static boolean soundEnabled = true;
    public static boolean musicPlaying = false;
    private static RecordStore recordStore = null;
    private static final byte[] saveVersion = {86, 49, 50};
    private static int recordId = -1;
    private boolean cursorVisible = false;
    private boolean cursorMoved = false;
    private static Image cursorImage = null;
    private static int cursorFrame;
    private static int cursorTimer;
    public static boolean cursorBlink = false;
    public static final byte[] keyTable = {0, 4, 0, 3, 0, 3, 1, 2, 1, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
    public static final byte[][] difficultyTable = {{1, 1, 1}, {1, 2, 1}, {2, 2, 2}, {2, 3, 2}, {3, 2, 3}, {3, 3, 3}};
    public static String statusText;
    private static boolean imagesLoaded = false;
    private static int[] sizeSteps;
    private static Image[][] characterImages = new Image[2][1];
    private static Image frameImage;
    private static Image[] arrowImages = new Image[2];
    public static int targetX;
    public static int targetY;
    private static int animX;
    private static int animY;
    private static int animFrame;
    private static int animStep;
    private static int animCount;
    public static int[] stageScores = new int[5];
    public static boolean stageStarted = false;
    public static boolean stageCleared = false;
    public static boolean stageFailed = false;
    public static boolean stageSkipped = false;
    public static boolean[] stageUnlocked = new boolean[5];
    private static boolean[] playerReady = new boolean[2];
    public static int combo = 0;
    public static int maxCombo = 0;
    public static int hits = 0;
    public static long comboTime = 0L;
    public static final int[][] stageThresholds = {{18, 30, 44}, {8, 15, 23}, {20, 29, 38}, {18, 34, 42}, {25, 40, 41}};
    private static final int[][][] layoutOffsets = {{{1, 0}, {0, 56}, {2, 115}, {3, 160}}, {{0, 0}, {1, 40}, {2, 110}, {3, 160}}};
    /**
     * Set to 64 in the constructor. It bounds every scan over roundReached, so roundReached must
     * be at least this long.
     */
    private static int cellCount;
    /**
     * Fifteen career values. Entries 1, 3, 4 and 6 are the tile indexes drawActor uses. Entries 2
     * and 7 are the two recolour arguments, kept in 0..5 and 0..4. Entry 0 is the panel choice, 8
     * to 12 are the five stat values, 13 is the accumulated score shown with "k", and 14 indexes
     * sprites, offsetX and the judge string.
     */
    public static int[] careerData;
    public static int[] counters = new int[6];
    private static int gridIndex;
    private static int[] fourColumnX = {6, 34, 61, 95};
    private static int[] threeColumnX = {6, 38, 95};
    private static String[] highScoreNames = {"Brandon", "Shanta", "Carla", "Bryan", "Allan", "Venus", "Joe"};
    /**
     * Seven {score, rating} rows kept in descending score order. The constructor overwrites column
     * 1 with scoreRating of column 0, so 15000 rates 3, 12000 rates 4 and 9000 rates 5.
     */
    private static int[][] highScores = {{15000, 0}, {14000, 0}, {13000, 0}, {12000, 0}, {11000, 0}, {10000, 0}, {9000, 0}};
    private static int highScoreIndex;
    private static int newHighScoreRank;
    private static String[][] songTitles = {{"Your", "Love"}, {"Take Me", "Out"}, {"See My", "Tears"}, {"All I", "Need"},
            {"Like", "A Breeze"}};
    private static String[][] artistInfo = {{"Mylie", "Promises", ""}, {"Leone M", "Beat", "Attack"},
            {"Janette", "Ruby", "True"}, {"Lollo", "Trouble", "Time"}, {"D10", "Heart", "Control"}};
    private static int[] songTargetScores = {18000, 16000, 14000, 12000, 0};
    private static int[] starScores = new int[3];
    private static final int[][] songLengths = {{154, 274, 414}, {100, 210, 300}, {260, 320, 480}, {134, 264, 414},
            {414, 414, 414}};
    private static int songIndex;
    public static int selectedSong = 0;
    public static int songX;
    public static int songY;
    public static Image songImage;
    private static int beatIndex;
    private static int beatTimer;
    private static int beatX;
    private static int beatY;
    private static int beatCount;
    private static long beatStartTime;
    private static int noteIndex;
    private static int noteCount;
    private static int lastNote = -1;
    private static int[][][] noteTracks = null;
    public static boolean songStarted = false;
    public static boolean songEnded = false;
    public static boolean songPaused = false;
    public static int halfScreenWidth = 0;
    public static int missCount = 0;
    private static int hitTimer = 0;
    private static int missTimer = 0;
    public static int feedbackType = 0;
    private static Image hitImage = null;
    private static int hitFrame = 0;
    private static Image missImage = null;
    private static int missFrame = 0;
    private static Image[] danceImages = new Image[2];
    private static int danceFrame = 0;
    private static Image crowdImage = null;
    private static int crowdFrame = 0;
    public static boolean sorted = true;
    public static boolean tutorialShown = false;
    public static int tutorialStep = 0;
    public static boolean tutorialActive = false;
    public static int[] rewardTable = {0, 0, 0, 1, 1, 2};
    public static int rewardX = 0;
    public static int rewardY = 0;
    public static int rewardValue = 0;
    public static final boolean[][] beatPatterns = {{true, false, true, false, true, false, false, false, true, true, false,
            false, true, false, false, true},
            {true, false, true, false, true, true, false, true, false, true, true, true, false, true, true, false},
            {true, true, true, true, true, true, true, false, true, true, true, true, true, false, true, true}};
    public static boolean patternActive = false;
    public static boolean patternDone = false;
    public static long patternTime = 0L;
    private static int patternIndex = 0;
    private static int patternStep = 0;
    private static int patternLength = 0;
    private static long[][][] patternTimes = null;
    private static int patternCount = 0;
    private static long[][][] recordedTimes = null;
    private static long recordStartTime = 0L;
    private static int waveX = 0;
    private static int waveY = 0;
    private static int waveAngle = 0;
    private static int waveSpeed = 0;
    private static int waveHeight = 0;
    private static int waveStep = 0;
    // Tabela de seno de um quarto de volta (0..127)
    private static final byte[] sineTable = {0, 2, 4, 6, 8, 11, 13, 15, 17, 19, 22, 24, 26, 28, 30, 32, 35, 37, 39, 41, 43,
            45, 47, 49, 51, 53, 55, 57, 59, 61, 63, 65, 67, 69, 71, 72, 74, 76, 78, 79, 81, 83, 84, 86, 88, 89, 91, 92,
            94, 95, 97, 98, 100, 101, 102, 104, 105, 106, 107, 108, 109, 111, 112, 113, 114, 115, 116, 116, 117, 118,
            119, 120, 120, 121, 122, 122, 123, 123, 124, 124, 125, 125, 125, 126, 126, 126, 126, 126, 126, 126, 127};
    private static int lightX = 0;
    private static int lightY = 0;
    private static int lightFrame = 0;
    private static long[][][] lightTimes = null;
    private static int lightIndex = 0;
    private static int lastLight = -1;
    private static int spotX = 0;
    private static int spotY = 0;
    private static int spotDx = 0;
    private static int spotDy = 0;
    private static boolean drawBackground = true;
    private static boolean drawOverlay = false;
    private static boolean drawHud = true;
    private static long hudTime = 0L;
    private String inputText;
    private boolean editing = false;
    private int editX = 0;
    private int editY = 0;
    private int editCursor = 0;
    private int editLength = 0;
    private static int keyRepeatCount = 0;
    private static int lastKeyCode = 0;
    /**
     * One row per digit key 0..9. cycleTapText walks a row on repeated taps. Keys 2 to 9 give
     * their letters and then the digit; keys 0 and 1 give only the digit.
     */
    private static final String[][] keypadLetters;
    /**
     * Up to 7 characters. saveState pads it with spaces to 7 and loadState drops every space, so a
     * space inside a name does not survive a reload.
     */
    private static String playerName;
    private static int keyIndex;
    private static long lastKeyTime;
    private static int lastKey;
    private static int charIndex;
    private static int pendingChar;
    private static boolean nameConfirmed;
    private static int popupX;
    private static int popupY;
    private static Image popupImage;
    private static Image popupTopImage;
    private static Image popupMiddleImage;
    private static Image popupBottomImage;
    private static long popupTime;
    private static int popupWidth;
    private static int popupHeight;
    private static Image starImage;
    private static Image emptyStarImage;
    private static int achievementIndex;
    private static int achievementCount;
    private static boolean achievementShown;
    private static Image achievementImage;
    private static int scrollOffset;
    private static int scrollMax;
    private static int scrollSpeed;
    private static int scrollTimer;
    private static boolean scrollUp;
    private static boolean scrollDown;
    private static int[] lineStarts;
    private static int[] lineWidths;
    private static boolean textWrapped;
    private static Image tileImage;
    private static int tileWidth;
    private static int tileHeight;
    private static int tileX;
    private static int tileY;
    private static int tileCols;
    private static int tileRows;
    private int[][][] tileMap = null;
    private static int tileCount;
    private static boolean tilesReady;
    private static boolean[] tileFlags;
    private static int flagCount;
    private static int[] flagIds;
    private static long[] flagTimes;
    private static int[] flagValues;
    private static boolean[] flagStates;
    private static boolean flagsDirty;
    private static int flagIndex;
    private static boolean flagChanged;
    private static int flashX;
    private static int flashY;
    private static long flashTime;
    public boolean flashing = false;
    private static int[][] buttonPositions;
    private static int[][] buttonSizes;
    private static boolean buttonsVisible;
    public static boolean isEmulator;
    public static boolean started;
    public static boolean loading;
    /**
     * Two key sequences matched by matchKeySequence against lastDigitKey. Entries of -1 match a
     * frame where lastDigitKey is -1, so they sit between presses.
     */
    private static final int[][] keySequences;
    /**
     * Progress into each entry of keySequences. The second starts at position 1, and both return
     * to 0 after a completed sequence.
     */
    private int[] sequenceProgress = {0, 1};
    public static boolean showIntro;
    public static long introTime;
    public static int menuTop;
    public static int rowCount;
    public static boolean demoMode;
    public boolean shaking = false;
    public int[][] shakeSteps = {{2, -360}, {3, 360}, {2, -240}, {3, 240}, {2, -120}, {3, 120}};
    public long shakeTime = 0L;
    public int shakeX = 0;
    public int shakeY = 0;
    public boolean shakeEnabled = true;
    public int bounceX = 0;
    public int bounceY = 0;
    public int bounceDuration = 5000;
    public int bounceHeight = 30;
    public int bounceStep = 0;
    public int bounceDirection = 1;
    public int bounceCount = 0;
    public boolean bouncing = false;

    static {
        int[][] layoutTable = {{30, 27, 12, 37, 34, 40}, {7, 8, 9, 16, 9, 17}};
        keypadLetters = new String[][]{{"0"}, {"1"}, {"A", "B", "C", "2"}, {"D", "E", "F", "3"}, {"G", "H", "I", "4"},
                {"J", "K", "L", "5"}, {"M", "N", "O", "6"}, {"P", "Q", "R", "S", "7"}, {"T", "U", "V", "8"},
                {"W", "X", "Y", "Z", "9"}};
        playerName = "";
        keyIndex = 0;
        lastKeyTime = 0L;
        // Starting at -1 means the first tap can never count as a repeat of an earlier key.
        lastTapKey = -1;
        pendingChar = -1;
        popupX = 0;
        popupY = 0;
        popupImage = null;
        popupTopImage = null;
        popupMiddleImage = null;
        popupBottomImage = null;
        popupTime = 0L;
        popupWidth = 0;
        popupHeight = 0;
        // One flag per message that should be shown once. Entries 0 to 4 mark that a stat row's
        // intro message was shown, entry 5 covers choice 2 and entry 6 the closing message after
        // both practice choices. resetData clears them and saveState stores them.
        occupied = new boolean[7];
        achievementCount = 0;
        achievementShown = false;
        achievementImage = null;
        scrollOffset = 0;
        scrollMax = 0;
        scrollSpeed = 0;
        scrollTimer = 0;
        scrollUp = false;
        scrollDown = false;
        // Single-entry arrays indexed by careerData[14]. They hold the player figure's offset set
        // by script action 0, subtype 3.
        offsetX = new int[1];
        offsetY = new int[1];
        textWrapped = false;
        tileImage = null;
        tileWidth = 0;
        tileHeight = 0;
        tileX = 0;
        tileY = 0;
        tileCols = 0;
        tileRows = 0;
        tileCount = 0;
        tilesReady = false;
        tileFlags = null;
        flagCount = 0;
        flagIds = null;
        flagTimes = null;
        flagValues = null;
        flagStates = null;
        flagsDirty = true;
        flagIndex = 0;
        flagChanged = false;
        flashX = 0;
        flashY = 0;
        flashTime = 0L;
        // Script grids for runScript. Each outer entry is a layer, and all cells of a layer run
        // side by side until every one is done. A cell is {action, subtype, argument, value,
        // extra}. This first grid plays the logo animation (action 9), hides the scene, reloads
        // the main background, centres view and pointer on bgWidth/2, then shows texts 116, 117,
        // 119 and 120 one layer at a time.
        startMenuLayout = new int[][][]{{{9, -1, -1, -1, -1}, {0, 4, -99, -1, -1}, {0, 4, -100, -1, -1}, {0, 4, -104, -1, -1},
                {0, 1, -104, -1, -1}}, {{0, 4, -98, -1, -1}}, {{10, 1, 116, -1, -1}}, {{10, 1, 117, -1, -1}},
                {{10, 1, 119, -1, -1}}, {{10, 1, 120, -1, -1}}, {{0, 4, -99, -1, -1}, {9, -1, -1, -1, -1}}};
        // Used by advanceState for a saved player. Notable cells: {11,0,2000} waits 2000 ms,
        // {0,4,-10} switches to the tiled background 22, and {10,3,218,-1,4} shows text 218 with
        // the view snapped to page careerData[14].
        returningPlayerLayout = new int[][][]{{{0, 4, -103, -1, -1}, {9, -1, -1, -1, -1}, {0, 4, -99, -1, -1}, {0, 1, -103, -1, -1}},
                {{0, 4, -98, -1, -1}}, {{10, 1, 116, -1, -1}}, {{10, 1, 121, -1, -1}},
                {{0, 0, -102, -1, -1}, {0, 4, -102, -1, -1}}, {{11, 0, 2000, -1, -1}}, {{0, 4, -10, -1, 4}},
                {{10, 3, 218, -1, 4}}, {{0, 4, -100, -1, -1}, {0, 1, -104, -1, -1}, {0, 4, -104, -1, -1}},
                {{10, 1, 122, -1, -1}}, {{10, 1, 120, -1, -1}}, {{0, 4, -99, -1, -1}, {9, -1, -1, -1, -1}}};
        // Loaded when the tree is left for screen 17. The {10,3,176,-1,4} cell shows text 176,
        // which runScript turns into 175 at level 0, and {10,1,167} shows 167 plus roundReached %
        // 4.
        mainMenuLayout = new int[][][]{{{0, 1, -102, -1, -1}, {0, 4, -103, -1, -1}, {0, 4, -98, -1, -1}},
                {{3, 1, -104, -1, -1}, {2, 4, -104, -1, -1}}, {{10, 1, 167, -1, -1}},
                {{0, 4, -10, -1, 4}, {10, 3, 176, -1, 4}}};
        // Loaded by reset before screen 18. Its {10,3,178,-1,0} cell picks a text from the 178,
        // 193 or 208 block, chosen by the player's standing score.
        transitions = new int[][][]{{{0, 4, -102, -1, -1}, {3, 4, -104, -1, -1}, {0, 1, -103, -1, -1}, {2, 1, -104, -1, -1}},
                {{10, 1, 172, -1, -1}}, {{0, 4, -10, -1, -1}, {10, 3, 178, -1, 0}}};
        // Loaded on screen 18 for levels below 5. The {16,...} cell sorts the standings, chooses
        // rank and shows the summary until a confirm key is pressed.
        defaultLayout = new int[][][]{{{0, 4, -99, -1, -1}, {9, -1, -1, -1, -1}},
                {{0, 4, -100, -1, -1}, {0, 4, -104, -1, -1}, {0, 1, -104, -1, -1}, {0, 4, -98, -1, -1}},
                {{10, 1, 125, -1, -1}}, {{10, 1, 126, -1, -1}}, {{10, 1, 127, -1, -1}}, {{10, 1, 128, -1, -1}},
                {{10, 1, 129, -1, -1}}, {{10, 1, 130, -1, -1}}, {{16, -1, -1, -1, -1}}, {{10, 1, 132, -1, -1}},
                {{10, 1, 131, -1, -1}}, {{0, 4, -99, -1, -1}, {9, -1, -1, -1, -1}}};
        // Used instead of mainMenuLayout when the player has reached column 5 of the tree.
        bonusMenuLayout = new int[][][]{{{0, 4, -99, -1, -1}, {9, -1, -1, -1, -1}},
                {{0, 1, -102, -1, -1}, {0, 4, -103, -1, -1}, {0, 4, -98, -1, -1}},
                {{2, 4, -104, -1, -1}, {3, 1, -104, -1, -1}}, {{10, 1, 167, -1, -1}},
                {{0, 4, -10, -1, -1}, {0, 4, -10, -1, 4}, {10, 3, 176, -1, 4}}};
        // Used instead of defaultLayout when the player has reached column 5, with texts 133 to
        // 140 in their own layers.
        specialLayout = new int[][][]{{{0, 4, -103, -1, -1}, {0, 4, -100, -1, -1}, {0, 1, -103, -1, -1}},
                {{0, 4, -99, -1, -1}, {9, -1, -1, -1, -1}},
                {{0, 4, -100, -1, -1}, {0, 4, -104, -1, -1}, {0, 4, -98, -1, -1}},
                {{0, 1, -104, -1, -1}, {10, 1, 133, -1, -1}}, {{10, 1, 134, -1, -1}}, {{10, 1, 135, -1, -1}},
                {{10, 1, 136, -1, -1}}, {{10, 1, 137, -1, -1}}, {{10, 1, 138, -1, -1}}, {{10, 1, 139, -1, -1}},
                {{10, 1, 140, -1, -1}}, {{0, 4, -99, -1, -1}, {9, -1, -1, -1, -1}}};
        buttonPositions = new int[][]{{9, 67}, {49, 8}, {99, 8}, {248, 8}, {298, 8}, {338, 67}};
        buttonSizes = new int[][]{{8, 46}, {50, 43}, {92, 34}, {451, 34}, {220, 43}, {262, 46}};
        buttonsVisible = false;
        isEmulator = false;
        started = false;
        // loadingFrame cycles through these four strings with step % 4.
        loadingFrames = new String[]{".", "..", "...", "...."};
        loading = false;
        keySequences = new int[][]{{3, -1, 4, -1, 6, -1, 4, -1, 7, -1, 4, -1, 8, -1, 7, -1},
                {5, -1, 2, -1, 7, -1, 8, -1, 5, -1, 3, -1, 8, -1, 3, -1, 5, -1}};
        // Menu item arrays grow in steps of listStep, and listGrowth counts the steps currently
        // allocated; they start with room for 9 items.
        listStep = 9;
        listGrowth = 1;
        itemIds = new int[9];
        itemLabels = new String[9];
        showIntro = true;
        demoMode = false;
    }

    /**
     * Reads the resource tables first, because the sectionTable check and every loadImage call
     * below depend on them. Then fixes screen and font metrics, loads the shared images and builds
     * the tree size tables. Finally it fills careerData defaults and the high-score ratings.
     */
    public GameFrame() {
        isEmulator = true;
        loadIndexTables();
        gameStartTime = System.currentTimeMillis();
        this.initResources();
        // Se o recurso 138 tem o tamanho 39662, reserva um buffer do tamanho do maior dos outros recursos
        if (sectionTable[resourceIndex[138]] == 39662) {
            int largest = 0;

            // The scan starts with entry 0 as the candidate and never compares entry 0 itself
            // against 39662.
            for (int index = 1; index < sectionTable.length; ++index) {
                if (sectionTable[index] > sectionTable[largest] && sectionTable[index] != 39662) {
                    largest = index;
                }
            }

            resourceBuffer = new byte[sectionTable[largest]]; // buffer pegando o maior tamanho conhecido
            HostGame.FreeMemory();
        }

        // Full-screen mode is set before getWidth and getHeight are read, so the stored sizes are
        // those of the full-screen canvas.
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // Offset that toScreenX, drawBackground and the script scroll targets add or subtract, so
        // they all agree on where the screen centre lies.
        halfScreenWidth = screenWidth >> 1;
        logoImage = this.loadImage(5);
        letterSpacing = 1;
        lineSpacing = 1;
        defaultGlyphWidth = 6;
        charHeight = 8;
        fontImage = this.loadImage(47);
        // For example, a 208 px high screen gives a menuTop of 6. Banners, name boxes and counters
        // are all placed relative to it.
        menuTop = screenHeight / 32;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        menuRowHeight = charHeight + 2; // altura da fonte + espaço de respiro
        // The first line of scrolling text starts here. menuTop 6 with charHeight 8 gives 6 + 8 +
        // 4 + 8 = 26.
        textY = menuTop + charHeight + 4 + charHeight;
        softKeyBarImage = this.loadImage(33);
        softKeyBarHeight = softKeyBarImage.getHeight();
        // The bar image's top edge. Message panels and actors are laid out against this y.
        softKeyBarY = screenHeight - softKeyBarHeight;
        // layoutMessage uses this width whenever it is passed -1, so message panels span the full
        // screen.
        defaultWidth = screenWidth;
        menuTextX = (screenWidth - measureText(stringTable[43])) / 2; // centraliza o texto 43 horizontalmente
        // First menu row; with a screen height of 208 the rows start at y 34.
        menuItemsY = screenHeight / 6;
        cursorImage = this.loadImage(6); // sprite do cursor

        cursorWidth = cursorImage.getWidth();
        cursorFrameHeight = cursorImage.getHeight() / 8; // 8 quadros empilhados no atlas
        setSoftKeys(-1, -1);
        tileImage = this.loadImage(18); // tileset principal
        tileWidth = tileImage.getWidth();
        tileHeight = tileImage.getHeight() / 6; // tiles são 6 de altura no atlas

        // Tabela de potências de dois: {16, 8, 4, 2, 1, 1}
        branchCounts = sizeSteps = new int[6];
        sizeSteps[5] = 1;
        sizeSteps[4] = 1;
        for (int i = 3; i >= 0; i--) {
            sizeSteps[i] = sizeSteps[i + 1] * 2;
        }
        // 4 * 16 = 64 cells, which is the length of roundReached.
        cellCount = 4 * sizeSteps[0];
        roundReached = new int[cellCount];
        careerData = new int[15];
        // Same defaults as boot step 3 writes on a fresh install, so a new store and a new object
        // start alike.
        careerData[0] = 0;
        careerData[1] = 5;
        careerData[2] = 2;
        careerData[3] = 1;
        careerData[4] = 0;
        careerData[5] = 2;
        careerData[6] = 4;
        careerData[7] = 1;

        // Column 1 is derived here, so the values written in the initializer are never shown.
        for (int i = 0; i < highScores.length; i++) {
            highScores[i][1] = scoreRating(highScores[i][0]);
        }

    }

    // Avança cada sequência de teclas; ao completar uma, reinicia o progresso e dispara sua ação
    private void matchKeySequence() {
        for (int sequence = 0; sequence < sequenceProgress.length; ++sequence) {
            // sequenceProgress is kept per sequence, so both sequences are checked against the
            // same key on every frame.
            int position = sequenceProgress[sequence];
            if (keySequences[sequence][position] == lastDigitKey) {
                ++position;
                // Reaching past the last index means every entry matched. The return skips the
                // other sequence for this frame.
                if (position > keySequences[sequence].length - 1) {
                    sequenceProgress[sequence] = 0;
                    applyCheat(sequence);
                    return;
                }

                sequenceProgress[sequence] = position;
            } else if ((position <= 0 || keySequences[sequence][position - 1] != lastDigitKey) && lastDigitKey != -1) {
                sequenceProgress[sequence] = 0; // resetar sequência por tecla inválida
            }
        }

    }

    /**
     * Only counter is reset; no other state is touched.
     */
    public static void init() {
        counter = 0;
    }

    /**
     * Swaps the loaded background. Because splashIndex starts at -1, the first call always
     * loads.
     */
    private void showSplash(int background) {
        // Every switch, including one to -1 or to 4 (which load nothing), drops bgImage and
        // restarts lastTickTime.
        if (splashIndex != background) { // impede entrar de novo se já está no mesmo fundo
            bgImage = null; // limpa imagem de fundo para liberar memória
            HostGame.FreeMemory();
            splashIndex = background;
            switch (splashIndex) {
                case 0:
                    loadBackground(0);
                    break;
                case 1:
                    loadBackground(1);
                    break;
                case 2:
                    loadBackground(2);
                    break;
                case 3:
                    loadBackground(3);
                    break;
                // Any other value is still stored in splashIndex and resets the time base, but
                // it loads nothing and leaves bgImage null.
                default:
                    break;
            }
            lastTickTime = System.currentTimeMillis(); // reinicia tempo base
        }
    }


    public static SoundManager soundOutput;
    public static boolean fontSet = false;
    public static boolean ready = false;
    public static boolean disabled = false;
    public static int lives;
    public boolean restartable;
    public static int frameCount;
    public static long currentTime, timeStep;
    public static boolean splashShown = false;
    public static boolean loadingScreenShown = false;
    private static int softKeyBarY;
    public static int menuRowHeight = 0;
    public static int lastY = 0;
    public static int currentScreen = -1;
    public static int initState;
    public static String leftLabel, rightLabel;
    public static int posA = -2;
    public static int posB = -2;
    public static int savedLeftKey = -2;
    private boolean soundChosen = false;
    private boolean freshInstall = false;

    // Font point size.
    private int cursorWidth;

    // Per-row text advance used by the drawing helpers.
    private int cursorFrameHeight;

    private static Image softKeyBarImage = null;

    public static final byte[] segmentSkills = {0, 4, 0, 3, 0, 3, 1, 2, 1, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};

    // Number of nodes in each column of the tournament tree.
    private static int[] branchCounts;

    private static Image[][] sprites = new Image[2][1];

    public static int playerSlot;
    private static int practicePhase, practiceSpot, scrollLimit, animValue;
    public static boolean countdownActive = false;
    private static boolean[] practiceDone = new boolean[2];

    /**
     * Indexed [getBaseState()][practiceSpot]; entry [0] selects the label drawn on the main screen.
     * Indexed [slot][i] = {flag, x}. The entry whose flag is 0 gives the round's start position.
     */
    private static final int[][][] levelTable = {
    {{1,0}, {0,56}, {2,115}, {3,160}},
    {{0,0}, {1,40}, {2,110}, {3,160}}
    };
    public static int[] roundReached;
    public static int viewportX;

    // Tree cursor: current column/row, target column/row and movement mode.
    private static int currentCol, currentRow, targetCol, targetRow, treeCursorMode;
    private static long moveElapsed;

    private static int boxWidth, boxHeight;
    public static int qualityLevel = 0;
    private static int textColumns = 0;
    private static int charWidth = 0;
    private static int buttonMask;
    private static boolean needsReset;
    private static int pressedKey;

    private static final int[][][] startMenuLayout;
    private static final int[][][] returningPlayerLayout;
    private static final int[][][] mainMenuLayout;
    private static final int[][][] bonusMenuLayout;

    private static boolean endingShown;
    public static boolean exitRequested2;
    public static final String[] loadingFrames;
    public static int menuTextX;
    public static int menuCursorX;

    // Boot sequence: runs one step per call and advances initState.
    private void advanceState ()
    {
        try
        {
            switch (initState)
            {
                case 0:
                    try {
                        // The result is discarded, and any exception is swallowed so boot cannot
                        // stop here.
                        HostGame.hInstance.getAppProperty ("MIDlet-Version");
                    } catch (Exception ex) {
                    }
                    break;
                case 1:
                    introDone = true;
                    // Example: menuTextX 200 and cursorWidth 12 give 200 - 16 = 184.
                    menuCursorX = menuTextX - (cursorWidth * 4) / 3;
                    break;

                case 2:
                    {
                        // RecordStore.openRecordStore with create set to false throws when the
                        // store does not exist, so this is false only when no store has ever been
                        // saved.
                        boolean hasRecords = loadRecords();
                        if (!soundChosen && !hasRecords) {
                            // runFrame now runs screen 3 instead of advanceState. After the sound
                            // choice, changeState(1) resumes boot at step 3, because initState is
                            // still incremented below.
                            changeState(3);                     // fresh install
                            // Marks a fresh install so step 3 writes the default careerData values
                            // and saves them.
                            freshInstall = true;
                        }
                        break;
                    }

                case 3:
                    if (freshInstall) {
                        // Writes the same defaults as the constructor, then saves them so the next
                        // start finds a store.
                        careerData[0] = 0; careerData[7] = 1; careerData[2] = 2; careerData[5] = 2;

                        careerData[1] = 5; careerData[3] = 1; careerData[4] = 0; careerData[6] = 4;
                        saveRecords();
                    }
                    setSoftKeys(-1, -1);
                    break;

                case 4:
                    showSplash(0);
                    splashShown = true;
                    break;
                case 5:
                    // Step 5 waits on splash 0, step 7 on splash 1 and step 9 on splash 2, each
                    // for 2800 ms after showSplash reset lastTickTime.
                    if (System.currentTimeMillis() - lastTickTime < 2800L) {
                        return;
                    }
                    break;
                case 6:
                    showSplash(1);
                    break;
                case 7:
                    if (System.currentTimeMillis() - lastTickTime < 2800L) {
                        return;
                    }
                    break;
                case 8:
                    showSplash(2);
                    break;
                case 9:
                    if (System.currentTimeMillis() - lastTickTime < 2800L) {
                        return;
                    }
                    // showSplash loads nothing for 4, and drawSplash then draws a plain white
                    // screen.
                    showSplash(4);
                    break;
                case 10:
                    {
                        int columns = 0;
                        charWidth = GameCanvasBase.measureText("W");
                        while (textColumns < GameCanvasBase.screenWidth) {
                            columns++;
                            textColumns += charWidth;
                        }
                        // textColumns first accumulates pixels, then is overwritten with a column
                        // count: a 176 px width and a 10 px "W" give 18 columns, so textColumns
                        // becomes 20. Relies on textColumns starting at 0.
                        textColumns = columns + 2;
                        break;
                    }

                case 12:
                    // Creating the SoundManager this late keeps it off the earlier boot steps.
                    soundOutput = soundManager = new SoundManager();
                    break;

                case 13:
                    exitRequested2 = false;
                    // Setting ready lets the code below the switch run on this same call, and lets
                    // showNotify and hideNotify call onPause from now on.
                    ready = true;
                    break;

                default:
                    break;
            }
            initState++;

            // Until step 13 has run, each call does one step and nothing more.
            if (!ready)
                return;
            try {
                // Sound 8 is started as boot ends; a failure is ignored so the script still loads.
                soundOutput.playSound(8, true);
            } catch (Exception ex) {}

            // Screen 16 runs the script loaded below; when it finishes, runFrame moves to the
            // title screen 4.
            changeState(16);

            // A non-empty saved name picks the returning-player script; otherwise the first-start
            // script runs.
            if (playerName.length() > 0) {
                loadGrid(returningPlayerLayout);
                return;
            }
            loadGrid(startMenuLayout);
        }
        catch (Exception e) {}
    }

    /**
     * Called last by almost every screen so the bar covers whatever was drawn underneath.
     */
    private static void drawSoftKeyBar(final Graphics g){

        // The tree screen draws with a translation, so it is cleared first to put the bar in
        // screen coordinates.
        GameCanvasBase.resetTranslation(g);

        int halfBarHeight = GameCanvasBase.softKeyBarHeight / 2;

        // Earlier drawing may have left a narrow clip; the full clip lets the bar and labels draw
        // anywhere.
        g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);

        // Anchor 20 is TOP|LEFT, so the image's top edge sits on softKeyBarY.
        g.drawImage(softKeyBarImage, 0, softKeyBarY, 20);

        if (leftLabel != null) {
            // Labels sit 11 px in from each side at softKeyBarY + softKeyBarHeight/2.
            GameCanvasBase.drawText(g, leftLabel, 11, softKeyBarY + halfBarHeight, 6);
        }
        if (rightLabel != null) {
            // Anchor 10 is VCENTER|RIGHT, so the right label ends 11 px in from the right edge.
            GameCanvasBase.drawText(g, rightLabel, GameCanvasBase.screenWidth - 11, softKeyBarY + halfBarHeight, 10);
        }
    }

    // Height of a framed box holding n text lines.
    private static int textBoxHeight(final int lines) {
        // lines rows plus lines-1 gaps plus 8 px padding; with charHeight 12 and lineSpacing 2, one line
        // is 20 and two lines 34.
        return (lines * GameCanvasBase.charHeight + (lines - 1) * GameCanvasBase.lineSpacing) + 8;
    }

    private void drawBanner(final Graphics g, final String s) {
        // Callers such as paintMenu pass null for steps that have no banner text.
        if (s == null) {
            return;
        }
        // Four pixels of padding on each side; drawNodeFrame draws its border inside this width.
        final int width = GameCanvasBase.measureText(s) + 8;
        final int height = textBoxHeight(1);
        // Subtraction binds before the shift, so this centres the box: 176 minus a 60 px box gives
        // x = 58.
        final int x = GameCanvasBase.screenWidth - width >> 1;
        final int y = GameFrame.menuTop;
        drawNodeFrame(g, x, y, width, height, 12058631);
        // Anchor 3 is HCENTER|VCENTER, so the text is centred on the box.
        GameCanvasBase.drawText(g, s, GameCanvasBase.screenWidth >> 1, y + (height >> 1), 3);
    }

    private void drawTwoLineBanner(final Graphics g, final String firstLine, final String secondLine) {
        // autoWidth true sizes the box to the longer of the two lines.
        drawInfoBar(g, firstLine, secondLine, true);
    }

    /**
     * The box is always two lines high and starts at menuTop.
     */
    private void drawInfoBar(final Graphics g, final String firstLine, final String secondLine, final boolean autoWidth) {
        final int firstWidth = GameCanvasBase.measureText(firstLine);
        final int secondWidth = GameCanvasBase.measureText(secondLine);
        final int height = textBoxHeight(2);
        final int y = GameFrame.menuTop;
        int width;
        if (autoWidth) {
            width = ((firstWidth > secondWidth) ? firstWidth : secondWidth);
            width += 8;
        } else {
            // The fixed near-full width keeps the box from resizing while the round HUD's timer
            // text changes.
            width = GameCanvasBase.screenWidth - 2;
        }
        drawNodeFrame(g, GameCanvasBase.screenWidth - width >> 1, y, width, height, 12058631);
        // The first line sits inside the 4 px padding, and the second one row (charHeight +
        // lineSpacing) lower, matching textBoxHeight(2).
        final int lineY = y + 4;
        GameCanvasBase.drawText(g, firstLine, GameCanvasBase.screenWidth >> 1, lineY, Graphics.HCENTER | Graphics.TOP);
        GameCanvasBase.drawText(g, secondLine, GameCanvasBase.screenWidth >> 1, lineY + (GameCanvasBase.charHeight + GameCanvasBase.lineSpacing), Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * x and y are where the image's top-left corner goes. drawTree passes the view origin in tree
     * coordinates, so the fallback fill covers exactly the visible area.
     */
    private static void drawBackdrop(final Graphics g, final int x, final int y) {
        if (GameFrame.bgImage == null) {
            g.setColor(1968750);
            g.setClip(x, y, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            g.fillRect(x, y, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            return;
        }
        g.drawImage(GameFrame.bgImage, x, y, 20);
    }

    /**
     * Only screen 1013 uses this, to black out everything below y 128 before drawing the backdrop.
     */
    private static void clearLowerScreen(final Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        g.fillRect(0, 128, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight - 128);
    }

    /**
     * Without a background image, the whole screen is filled with a flat colour instead.
     */
    private static void drawFullBackground(final Graphics g) {
        if (GameFrame.bgImage == null) {
            g.setColor(1968750);
            g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            return;
        }
        g.drawImage(GameFrame.bgImage, 0, 0, 20);
    }

    private void drawPanel(final Graphics g, final String s, final boolean showBanner) {

        // The first clip leaves out the bottom softKeyBarHeight strip so the background does not cover
        // it; the banner then gets the full area.
        g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight);
        drawFullBackground(g);

        if (showBanner) {
            g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            drawBanner(g, s);
        }
    }

    /**
     * Banner text comes from stringTable[stringId].
     */
    private void drawMenuPanel(final Graphics g, final int stringId) {
        drawPanel(g, GameCanvasBase.stringTable[stringId], true);
    }

    private static String loadingFrame(final int step) {
        // For example, step 6 gives the third frame.
        return loadingFrames[step % 4];
    }

    /**
     * Shown while loadingScreenShown is set, or on screens 1 and 4 before splashShown.
     */
    private void drawLoadingScreen(final Graphics g) {
        final int width = GameCanvasBase.screenWidth;
        final int height = GameCanvasBase.screenHeight;
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(16777215);
        // animStep advances on each draw, so the dots grow by one on every repaint.
        final String text = new StringBuffer().append(GameCanvasBase.stringTable[14]).append(loadingFrame(GameFrame.animStep)).toString();
        GameFrame.animStep++;
        // Nothing is drawn until screenWidth is known.
        if (GameCanvasBase.screenWidth != 0) {
            // The text is left-anchored (anchor 6) at half the width left over by the text with
            // two dots, so the start position stays fixed while the dots change length.
            final int spareWidth = GameCanvasBase.screenWidth - GameCanvasBase.measureText(new StringBuffer().append(GameCanvasBase.stringTable[14]).append("..").toString());
            GameCanvasBase.drawText(g, text, spareWidth / 2, GameCanvasBase.screenHeight / 2, 6);
        }
    }

    /**
     * Shares the instance lock with changeState, showNotify and hideNotify, so a screen change and
     * a draw cannot overlap.
     */
    private synchronized void drawGame(final Graphics g) {
        renderState(g);
    }

    public final void paint(final Graphics g) {
        // fontSet marks that the font has been set, so setFont runs only on the first paint;
        // getFont(64, 0, 8) is the small plain proportional font.
        if (!fontSet) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            fontSet = true;
        }
        GameCanvasBase.resetTranslation(g);

        // Gameplay screens get a black area above the soft-key bar before renderState draws over
        // it.
        if (isActionState(currentScreen) && !isMenuState(currentScreen)) {
            g.setColor(0);
            g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight);
            g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight);
        }

        if (currentScreen == 14) {
            // The tree screen draws in tree coordinates, with treeViewX and treeViewY as the view
            // origin.
            GameCanvasBase.setTranslation(g, -treeViewX, -treeViewY);
        }

        // A failed draw is swallowed, so it leaves a partly drawn frame but does not stop later
        // paints.
        try {
            // loadingScreenShown true shows the loading screen instead of the game.
            if (loadingScreenShown) {
                drawLoadingScreen(g);
            } else {
                drawGame(g);
            }
        } catch (final Exception ex) {
        }
    }

    private void drawCursor(final Graphics g, final int x, final int y, final int anchor) {
        // cursorTimer is advanced by runFrame, so the cursor animates at one frame per 100 ms or
        // slower, at most one frame per draw.
        if (cursorTimer > 100) {
            cursorTimer = 0;
            cursorFrame++;
            if (cursorFrame >= 8) {
                cursorFrame = 0;
            }
        }
        int dx = 0;
        int dy = 0;
        // Bit 0 shifts left by half cursorWidth, bit 1 up by half cursorFrameHeight; the tree passes 6, so
        // only the upward shift applies.
        if ((anchor & 0x1) != 0x0) {
            dx = -cursorWidth / 2;
        }
        if ((anchor & 0x2) != 0x0) {
            dy = -cursorFrameHeight / 2;
        }
        // The 1 and 8 match the eight frames stacked in cursorImage; cursorFrame picks the row.
        GameCanvasBase.drawTile(g, x + dx, y + dy, 1, 8, 0, cursorFrame, cursorImage);
    }

    private void drawSplash(final Graphics g) {
        if (splashIndex == -1) {
            return;
        }
        // Splashes 0 to 2 centre the image on white (anchor 3). Splash 4 is white only. Any other
        // value fills with the current colour and draws the image top-centred (anchor 17).
        switch (splashIndex) {
            case 0: {
                g.setColor(255, 255, 255);
                g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                g.drawImage(GameFrame.bgImage, GameCanvasBase.screenWidth / 2, GameCanvasBase.screenHeight / 2, 3);
                break;
            }
            case 1: {
                g.setColor(255, 255, 255);
                g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                g.drawImage(GameFrame.bgImage, GameCanvasBase.screenWidth / 2, GameCanvasBase.screenHeight / 2, 3);
                break;
            }
            case 2: {
                g.setColor(255, 255, 255);
                g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                g.drawImage(GameFrame.bgImage, GameCanvasBase.screenWidth / 2, GameCanvasBase.screenHeight / 2, 3);
                break;
            }
            case 4: {
                g.setColor(255, 255, 255);
                g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                break;
            }
            default: {
                g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                g.drawImage(GameFrame.bgImage, GameCanvasBase.screenWidth / 2, 0, 17);
                break;
            }
        }
        // Drops bgImage and restarts lastTickTime after this draw, so with splashIndex back at -1
        // the next call returns at the top.
        showSplash(-1);
    }

    // Fills a box and draws its border from the corner/edge strips of tileImage.
    private static void drawNodeFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        // The fill is inset 1 px, so the border pieces drawn below can cover the outer pixel ring.
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        // tileImage holds six rows of border pieces: 0 and 1 are the top-left and top-right
        // corners, 2 and 3 the bottom corners, 4 and 5 the left and right middles. Each draw
        // shifts the image up by k tile heights so row k shows through the clip.
        graphics.setClip(x, y, width >> 1, tileHeight);
        graphics.drawImage(tileImage, x, y, 20);
        graphics.setClip(x + (width >> 1), y, width >> 1, tileHeight);
        // Right-half pieces are offset so the image's right edge meets the box's right edge: x +
        // width - tileWidth. For example, width 60 with tileWidth 80 puts the image at x - 20.
        graphics.drawImage(tileImage, x + (width >> 1) - (tileWidth - (width >> 1)), y - tileHeight, 20);
        graphics.setClip(x, y + height - tileHeight, width >> 1, tileHeight);
        graphics.drawImage(tileImage, x, y + height - tileHeight - 2 * tileHeight, 20);
        graphics.setClip(x + (width >> 1), y + height - tileHeight, width >> 1, tileHeight);
        graphics.drawImage(tileImage, x + (width >> 1) - (tileWidth - (width >> 1)), y + height - tileHeight - 3 * tileHeight, 20);
        // Middle rows are ceil(height/tileHeight) minus the top and bottom rows: height 34 with 8 px
        // pieces gives 5 - 2 = 3.
        int numTiles = height / tileHeight;
        if (height % tileHeight != 0) {
            numTiles++;
        }
        numTiles -= 2;
        // Each middle row repeats pieces 4 and 5 down the sides, one tileHeight apart.
        for (int i = 0; i < numTiles; ++i) {
            graphics.setClip(x, y + tileHeight + i * tileHeight, width >> 1, tileHeight);
            graphics.drawImage(tileImage, x, y + tileHeight + i * tileHeight - 4 * tileHeight, 20);
            graphics.setClip(x + (width >> 1), y + tileHeight + i * tileHeight, width >> 1, tileHeight);
            graphics.drawImage(tileImage, x + (width >> 1) - (tileWidth - (width >> 1)), y + tileHeight + i * tileHeight - 5 * tileHeight, 20);
        }
    }

    /**
     * Called with the tree cursor's column, 0 to 5.
     */
    private static String levelLabel(final int column) {
        if (column == 5) {
            return GameCanvasBase.stringTable[59];
        }
        if (column == 4) {
            return GameCanvasBase.stringTable[58];
        }
        if (column == 3) {
            return GameCanvasBase.stringTable[57];
        }
        // Levels 3 to 5 have their own names; others show the prefix and column+1, so level 0 reads as
        // number 1.
        return new StringBuffer().append(GameCanvasBase.stringTable[56]).append(" ").append(column + 1).toString();
    }

    private static String nodeName(final int index) {
        // The player's own cell shows the entered name instead of a table entry.
        if (index == playerSlot) {
            return playerName;
        }
        // For example, cell 13 reads firstNames[1][6].
        return firstNames[index % 2][index / 2];
    }

    private static String nodeTextAt(final int column, final int box, final int row) {
        int count = 0;
        // Only entries whose roundReached value is at least column count, in index order; slot box*4+row
        // picks one of four rows per box, so box 1 row 2 is the qualifying entry at count 6.
        // Returns "" when fewer qualify.
        final int slot = box * 4 + row;
        for (int i = 0; i < GameFrame.cellCount; ++i) {
            if (roundReached[i] >= column) {
                if (count == slot) {
                    // Same name rule as nodeName, written out in place.
                    return (i == playerSlot) ? playerName : firstNames[i % 2][i / 2];
                }
                ++count;
            }
        }
        return "";
    }

    /**
     * Same scan as nodeTextAt, returning the cell index instead of its name, or -1 when fewer
     * cells qualify. assignCards uses it to fill roundStandings.
     */
    private static int nodeIndexAt(final int column, final int box, final int row) {
        int count = 0;
        final int slot = box * 4 + row;
        for (int i = 0; i < GameFrame.cellCount; ++i) {
            if (roundReached[i] >= column) {
                if (count == slot) {
                    return i;
                }
                ++count;
            }
        }
        return -1;
    }

    private static int parentSlot(final int column, final int index) {
        // The box index is the row / 4, halved once per column: column=2, index=13 gives 3, then 1, then
        // 0.
        int box = index / 4;
        for (int i = 0; i < column; ++i) {
            box /= 2;
        }
        return box;
    }

    /**
     * Draws a box of four names for one tree node at (x, y) in tree coordinates.
     */
    private void drawNodeBox(final Graphics graphics, final int column, final int box, final int x, final int y) {
        drawNodeFrame(graphics, x, y, GameFrame.boxWidth, GameFrame.boxHeight, 12058631);
        // The box number box+1 is drawn just left of the box.
        GameCanvasBase.drawText(graphics, new StringBuffer().append("").append(box + 1).toString(), x - 2, y + 4, Graphics.TOP | Graphics.RIGHT);
        for (int i = 0; i < 4; ++i) {
            final int nameX = x + 4;
            // Rows are charHeight + 1 apart, which matches boxHeight = (charHeight + 1) * 4 + 8
            // set on entering screen 14.
            final int nameY = y + 4 + (GameCanvasBase.charHeight + 1) * i;
            final String nodeText = nodeTextAt(column, box, i);
            GameCanvasBase.drawText(graphics, nodeText, nameX, nameY, Graphics.LEFT | Graphics.TOP);
            // The cursor marks the player's row. nodeIndexAt repeats the scan of nodeTextAt to
            // find the cell index.
            if (nodeIndexAt(column, box, i) == playerSlot) {
                drawCursor(graphics, nameX + GameCanvasBase.measureText(nodeText) + 2, nameY + GameCanvasBase.charHeight / 2, 6);
            }
        }
    }

    private static int columnX(final int column) {
        // The 60 px gap between columns leaves room for the connecting lines drawn by drawTree.
        return column * (GameFrame.boxWidth + 60);
    }

    // Y of a node: the midpoint of the first-column rows it spans.
    private static int rowY(final int column, final int row) {
        if (column == 1) {
            // With boxHeight 44 the row pitch is 64, so column 1, row 1 spans column-0 rows 2 and
            // 3 (y 128 and 192) and gets y 160.
            return ((row * 2 + 0) * (GameFrame.boxHeight + 20) + (row * 2 + 1) * (GameFrame.boxHeight + 20)) / 2;
        }
        if (column == 2) {
            return ((row * 4 + 0) * (GameFrame.boxHeight + 20) + (row * 4 + 3) * (GameFrame.boxHeight + 20)) / 2;
        }
        if (column == 3) {
            return ((row * 8 + 0) * (GameFrame.boxHeight + 20) + (row * 8 + 7) * (GameFrame.boxHeight + 20)) / 2;
        }
        // Columns 4 and 5 each have a single node, so both use the span of all 16 column-0 rows.
        if (column == 4 || column == 5) {
            return ((row * 16 + 0) * (GameFrame.boxHeight + 20) + (row * 16 + 15) * (GameFrame.boxHeight + 20)) / 2;
        }
        // Column 0 rows simply stack one pitch apart: row 3 with boxHeight 44 is at y 192.
        return (row * 1 + 0) * (GameFrame.boxHeight + 20);
    }

    private void updateCursor() {
        // Mode 0 takes input, mode 1 animates a move over 500 ms, and mode 2 slowly scrolls down
        // to the player's box on the first visit.
        switch (treeCursorMode) {
            case 0: {
                // The view sits on the current node; the shift at the end of this method centres
                // it.
                GameFrame.treeViewX = columnX(currentCol);
                GameFrame.treeViewY = rowY(currentCol, currentRow);
                if (GameCanvasBase.keyTriggered[3] && targetCol > 0) {
                    --targetCol;
                    // The column to the left has twice as many nodes, so the row doubles: row 5 in
                    // column 1 becomes row 10 in column 0.
                    targetRow *= 2;
                }
                if (GameCanvasBase.keyTriggered[1] && targetCol < 5) {
                    ++targetCol;
                    // The column to the right has half as many nodes, so the row halves with
                    // integer division: row 5 becomes row 2.
                    targetRow /= 2;
                }
                if (GameCanvasBase.keyTriggered[0] && targetRow > 0) {
                    --targetRow;
                }
                // branchCounts of targetCol bounds the row, so a column change earlier in this
                // frame already applies.
                if (GameCanvasBase.keyTriggered[2] && targetRow < GameFrame.branchCounts[targetCol] - 1) {
                    ++targetRow;
                }
                // Bits 4 and 8 show the left and right hints, bits 1 and 2 the up and down hints,
                // as drawFlash reads them.
                buttonMask = 0;
                if (currentCol > 0) {
                    buttonMask |= 4;
                }
                if (currentCol < 5) {
                    buttonMask |= 8;
                }
                if (currentRow > 0) {
                    buttonMask |= 1;
                }
                // The down hint is bounded by targetCol's node count.
                if (currentRow < GameFrame.branchCounts[targetCol] - 1) {
                    buttonMask |= 2;
                }
                // Any target change starts the 500 ms move on the next frame.
                if (currentRow != targetRow || currentCol != targetCol) {
                    treeCursorMode = 1;
                }
                if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5]) {
                    changeState(17);
                    // A player who has reached column 5 gets the bonus script instead of the main
                    // one.
                    if (GameFrame.roundReached[GameFrame.playerSlot] == 5) {
                        loadGrid(bonusMenuLayout);
                    } else {
                        loadGrid(mainMenuLayout);
                    }
                }
                break;
            }
            case 1: {
                GameFrame.moveElapsed += GameFrame.timeStep;
                if (GameFrame.moveElapsed >= 500L) {
                    GameFrame.moveElapsed = 0L;
                    treeCursorMode = 0;
                    currentRow = targetRow;
                    currentCol = targetCol;
                    GameFrame.treeViewX = columnX(currentCol);
                    GameFrame.treeViewY = rowY(currentCol, currentRow);
                } else {
                    GameFrame.treeViewX = columnX(currentCol);
                    GameFrame.treeViewY = rowY(currentCol, currentRow);
                    // Linear interpolation: at 250 ms of 500 the view is halfway between the two
                    // nodes.
                    GameFrame.treeViewX += (int)((columnX(targetCol) - columnX(currentCol)) * GameFrame.moveElapsed / 500L);
                    GameFrame.treeViewY += (int)((rowY(targetCol, targetRow) - rowY(currentCol, currentRow)) * GameFrame.moveElapsed / 500L);
                }
                buttonMask = 0;
                break;
            }
            case 2: {
                if (GameCanvasBase.keyHeld[4] || GameCanvasBase.keyHeld[5]) {
                    // Holding a confirm key makes the scroll three times faster.
                    GameFrame.moveElapsed += GameFrame.timeStep * 3L;
                } else {
                    GameFrame.moveElapsed += GameFrame.timeStep;
                }
                GameFrame.treeViewX = columnX(currentCol);
                // The view moves down moveElapsed / 12 px, about 83 px per second at normal speed.
                // A target 192 px below takes 2304 ms.
                GameFrame.treeViewY = rowY(currentCol, currentRow) + (int)GameFrame.moveElapsed / 12;
                // The comparison uses the unshifted y; the centring shift is applied only after
                // this switch.
                if (GameFrame.treeViewY >= rowY(targetCol, targetRow)) {
                    GameFrame.moveElapsed = 0L;
                    treeCursorMode = 0;
                    currentRow = targetRow;
                    currentCol = targetCol;
                    GameFrame.treeViewX = columnX(currentCol);
                    GameFrame.treeViewY = rowY(currentCol, currentRow);
                }
                buttonMask = 0;
                break;
            }
            default:
                break;
        }
        // Shifts the view so the cursor box is centred: a 176 px wide view with 60 px boxes lowers
        // treeViewX by 58.
        GameFrame.treeViewX -= (GameCanvasBase.screenWidth - GameFrame.boxWidth) / 2;
        GameFrame.treeViewY -= (GameCanvasBase.screenHeight - GameFrame.boxHeight) / 2;
    }

    private void drawTree(final Graphics g) {
        // Drawn in tree coordinates at the view origin, so it fills the visible area under the
        // translation set by paint.
        drawBackdrop(g, GameFrame.treeViewX, GameFrame.treeViewY);
        // Every column from 0 to 5 is visited. Lines are drawn for every node, but boxes only for
        // nodes that overlap the view.
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < GameFrame.branchCounts[i]; ++j) {
                final int columnX = columnX(i);
                final int rowY = rowY(i, j);
                if (i < 5) {
                    final int columnX2 = columnX(i + 1);
                    // A node's parent in the next column is row j / 2.
                    final int rowY2 = rowY(i + 1, j / 2);
                    // The clip is the visible area in tree coordinates, since paint translated by
                    // -treeViewX, -treeViewY.
                    g.setClip(GameFrame.treeViewX, GameFrame.treeViewY, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                    g.setColor(0, 0, 0);
                    g.drawLine(columnX + GameFrame.boxWidth, rowY + GameFrame.boxHeight / 2 - 1, columnX2, rowY2 + GameFrame.boxHeight / 2 - 1);
                    g.drawLine(columnX + GameFrame.boxWidth, rowY + GameFrame.boxHeight / 2 + 1, columnX2, rowY2 + GameFrame.boxHeight / 2 + 1);
                    g.setColor(16764244);
                    g.drawLine(columnX + GameFrame.boxWidth, rowY + GameFrame.boxHeight / 2, columnX2, rowY2 + GameFrame.boxHeight / 2);
                }
                // Rectangle overlap test in tree coordinates, so off-screen boxes skip drawNodeBox
                // and its two name scans per row.
                if (columnX + GameFrame.boxWidth > GameFrame.treeViewX && columnX < GameFrame.treeViewX + GameCanvasBase.screenWidth && rowY + GameFrame.boxHeight > GameFrame.treeViewY && rowY < GameFrame.treeViewY + GameCanvasBase.screenHeight) {
                    this.drawNodeBox(g, i, j, columnX, rowY);
                }
            }
        }
        // The banner and the counter below are drawn in screen coordinates.
        GameCanvasBase.resetTranslation(g);
        if (treeCursorMode == 0) {
            drawFlash(g);
            // In mode 0 the banner names the current column. Mode 2 shows string 60 during the
            // first scroll, and mode 1 shows no banner.
            drawBanner(g, levelLabel(currentCol));
        } else if (treeCursorMode == 2) {
            drawBanner(g, GameCanvasBase.stringTable[60]);
        }
        drawCoinCounter(g);
    }

    private void drawCoinCounter(final Graphics g) {
        // careerData[13] holds the running total, which earns the "k" suffix only once it is
        // positive: 2400 shows as 2400k, 0 as 0.
        String s = new StringBuffer().append(GameCanvasBase.stringTable[72]).append(" ").append(GameFrame.careerData[13]).toString();
        if (GameFrame.careerData[13] > 0) {
            s = new StringBuffer().append(s).append("k").toString();
        }
        final int width = GameCanvasBase.measureText(s) + 8;
        final int height = textBoxHeight(1);
        final int x = (GameCanvasBase.screenWidth - width) / 2;
        // The box sits menuTop pixels above the soft-key bar.
        final int y = GameCanvasBase.screenHeight - height - GameCanvasBase.softKeyBarHeight - menuTop;
        drawNodeFrame(g, x, y, width, height, 12058631);
        GameCanvasBase.drawText(g, s, x + width / 2, y + height / 2, 3);
    }

    /**
     * Choices 0 to 3 come from levelTable column 0; any other value has no label.
     */
    private static String menuLabel(final int choice) {
        switch (choice) {
            case 0: {
                return GameCanvasBase.stringTable[77];
            }
            case 1: {
                return GameCanvasBase.stringTable[76];
            }
            case 2: {
                return GameCanvasBase.stringTable[78];
            }
            case 3: {
                return GameCanvasBase.stringTable[80];
            }
            default: {
                return null;
            }
        }
    }

    private void drawResults(final Graphics g) {
        // The hub screen fills with a flat colour, then draws the background bottom-aligned
        // (anchor 36, BOTTOM|LEFT) at the bar's top edge, scrolled left by animValue.
        g.setColor(206, 189, 156);
        g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        g.drawImage(GameFrame.bgImage, -GameFrame.animValue, GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight, 36);
        // The player figure moves one and a half times faster than the background as animValue
        // changes: scrollLimit 124 with animValue 56 puts it at 102.
        g.drawImage(GameFrame.sprites[0][GameFrame.careerData[14]], (GameFrame.scrollLimit - GameFrame.animValue) * 3 / 2, GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight - GameFrame.sprites[0][GameFrame.careerData[14]].getHeight(), 20);
        if (GameFrame.practicePhase == 2) {
            // getBaseState must give 0 or 1 and practiceSpot 0 to 3 to stay inside levelTable;
            // entry [0] picks the menuLabel case.
            final int choice = GameFrame.levelTable[getBaseState()][GameFrame.practiceSpot][0];
            final String menuLabel = menuLabel(choice);
            switch (choice) {
                case 0:
                case 1: {
                    // Choices 0 and 1 show string 74 once their practice round is done, otherwise
                    // string 75.
                    if (GameFrame.practiceDone[choice]) {
                        this.drawTwoLineBanner(g, menuLabel, GameCanvasBase.stringTable[74]);
                        if (pressedKey != 0) {
                            if (!GameFrame.practiceDone[1] || !GameFrame.practiceDone[0]) {
                                setSoftKeys(1, 0);
                            }
                        }
                        else {
                            setSoftKeys(-1, 0);
                        }
                        break;
                    }
                    this.drawTwoLineBanner(g, menuLabel, GameCanvasBase.stringTable[75]);
                    if (pressedKey == 0 && currentScreen == 15 && !countdownActive) {
                        setSoftKeys(1, 0);
                    }
                    break;
                }
                case 2: {
                    // Choice 2 always offers soft keys 1 and 0; choice 3 leaves the keys as they
                    // were.
                    setSoftKeys(1, 0);
                    drawBanner(g, menuLabel);
                    break;
                }
                case 3: {
                    drawBanner(g, menuLabel);
                    break;
                }
                default:
                    break;
            }
        }
        if (countdownActive) {
            // During the countdown the arrow hints are cleared and paintDialog draws the countdown
            // text.
            buttonMask = 0;
            paintDialog(g);
            return;
        }
        buttonMask = 0;
        // Left and right hints follow the four practiceSpot entries, 0 to 3.
        if (GameFrame.practicePhase == 2) {
            if (GameFrame.practiceSpot > 0) {
                buttonMask |= 4;
            }
            if (GameFrame.practiceSpot < 3) {
                buttonMask |= 8;
            }
        }
    }

    public static int stateValue = 0;
    public static int previousScreen = -1;
    public static int screenParam;
    public static int pendingOption = -2;
    /**
     * Saved with the career. When true, menu item 0 resumes on the tree (14) rather than the hub
     * (15). It is set when the hub is left through the confirm box.
     */
    private static boolean hardMode = false;
    public static int levelCount;
    /**
     * Copy of careerData[8..12] taken in resetRound. A passed hub round raises one entry, and the
     * confirm box on screen 15 copies all five back to careerData before saving.
     */
    public static int[] picks = new int[5];
    /**
     * True while the player is in the hub. It changes what changeState releases, how screens 20 to
     * 25 draw the player, and whether handleHit counts roundPoints or segmentScores.
     */
    public static boolean inPractice = false;
    /**
     * Marks a run-through started from hub choice 2. updateDifficulty then reads picks instead of
     * careerData, and the round HUD is hidden.
     */
    public static boolean hintShown = false;
    /**
     * Set by reset when a hub round ends. It makes choice box 4 show the result panel, and
     * drawScorePanel draws the pass or fail text.
     */
    public static boolean showingResult = false;
    /**
     * Which of the five stat rows choice box 4 lets the cursor land on; processChoice sets them
     * for choice 1.
     */
    public static boolean[] offered = new boolean[5];
    /**
     * Hits counted during a hub round; handleHit adds one per hit while inPractice.
     */
    public static int roundPoints = 0;
    /**
     * Stat row 0..4 of the current hub round. It picks the aimTable row, the text for $skill$ and
     * the sound aimRow + 3.
     */
    public static int aimRow = 0;
    public static int activeChoice = 0;
    /**
     * Counts down 8000 ms before a hub round starts, and 3000 ms for the blinking new segment on
     * the result panel.
     */
    public static long blinkTimer = 0L;
    /**
     * Rows are picked by aimRow (0..4) and columns by cardTypeMap (0..2), so both indices must
     * stay inside those ranges.
     * Each value is the hit target shown as remaining.
     */
    public static final int[][] aimTable = { { 18, 30, 44 }, { 8, 15, 23 }, { 20, 29, 38 }, { 18, 34, 42 }, { 25, 40, 41 } };
    /**
     * Four {cell index, score, unused} rows for the contestants of the current box. Unused rows
     * hold -1 in column 0.
     */
    private static int[][] roundStandings = new int[4][3];

    /**
     * Cursor of choice boxes 1 and 2.
     */
    private static int menuCursor;
    /**
     * 1 to 3 while the logo animation runs, 0 when idle. advanceAnim moves it every 800 ms.
     */
    public static int animPhase = 0;
    public static int animLimit;
    /**
     * Counts down 300 ms steps in updateTimers that drive comboCount.
     */
    public static int animationFrame = 0;
    /**
     * Maps a roundReached value 0..5 to an aimTable column, so queue values above 5 would overrun
     * this array.
     * The same tier 0..2 is the row of spawnPatterns.
     */
    public static int[] cardTypeMap = { 0, 0, 0, 1, 1, 2 };

    /**
     * Step of the character creation screen 13, run by updateNameEntry and drawn by paintMenu.
     */
    private static int creationStep;
    private static boolean descending;

    /**
     * Each entry marks a once-only message as shown; see the static initializer.
     */
    private static boolean[] occupied;

    /**
     * When set, screens 16 to 18 draw the pointer arrow through drawPlayerEffects.
     */
    private static boolean loaded;
    /**
     * Which choice box is open: 0 none, 1 two options (strings 51, 52), 2 three options (53 to
     * 55), 3 a notice that becomes box 1, 4 stat selection or round result, 5 paged message, 6
     * message followed by starting or introducing a row.
     */
    private static int choiceBoxKind;
    private static boolean messageVisible;
    /**
     * Number of four-line pages of the current message, counted up by layoutMessage.
     */
    private static int messagePageCount;
    private static int messagePage;

    /**
     * Row cursor for the score panel in creation step 11 and choice box 4.
     */
    private static int cursorIndex;

    /**
     * While true, paintMenu shows the two panels to choose between instead of the actor and name
     * box.
     */
    private static boolean confirmed;

    public boolean drawPending = false;

    private static boolean layoutReady;

    // State Paint method
    private void paintMenu(final Graphics graphics) {
        this.drawBackground(graphics);
        if (GameFrame.confirmed) {
            GameFrame.drawPanels(graphics);
        }
        else {
            this.drawActor(graphics);
            this.drawNameEntry(graphics);
            if (GameFrame.creationStep == 11 || GameFrame.creationStep == 12) {
                this.drawScorePanel(graphics);
            }
        }
        GameFrame.drawFlash(graphics);
        String string = null;
        switch (GameFrame.creationStep) {
            case 1: {
                string = GameFrame.stringTable[106];
                break;
            }
            case 2: {
                string = GameFrame.stringTable[107];
                break;
            }
            case 3:
            case 4: {
                string = GameFrame.stringTable[108];
                break;
            }
            case 8: {
                string = GameFrame.stringTable[112];
                break;
            }
            case 9: {
                string = GameFrame.stringTable[113];
                break;
            }
            case 11:
            case 12: {
                string = GameFrame.stringTable[114];
                break;
            }
            case 13: {
                string = GameFrame.stringTable[115];
                break;
            }
        }
        this.drawBanner(graphics, string);
        // Steps 3 and 12 page through a message built by layoutMessage, so its panel is drawn over
        // the scene.
        if (GameFrame.creationStep == 12 || GameFrame.creationStep == 3) {
            this.paintMessageLog(graphics);
        }
    }

    // update Menu Items method
    private void updateEventMenu() {
        switch (GameFrame.choiceBoxKind) {
            case 1: {
                // The cursor stops at the ends instead of wrapping.
                if (GameFrame.keyDownLatched[2] && GameFrame.menuCursor < 1) {
                    ++GameFrame.menuCursor;
                }
                if (GameFrame.keyDownLatched[0] && GameFrame.menuCursor > 0) {
                    --GameFrame.menuCursor;
                }
                // Only on screen 15 and only while showingResult is clear, key 6 closes this menu without
                // acting.
                if (GameFrame.currentScreen == 15 && !GameFrame.showingResult && GameFrame.keyDownLatched[6]) {
                    this.setSoftKeys(1, 0);
                    GameFrame.choiceBoxKind = 0;
                }
                if (GameFrame.keyDownLatched[4] || GameFrame.keyDownLatched[5]) {
                    GameFrame.choiceBoxKind = 0;
                    switch (GameFrame.menuCursor) {
                        case 0: {
                            // On the hub, option 0 commits the stats and opens the tree; on screen
                            // 19 it banks the round and goes back to the hub.
                            if (GameFrame.currentScreen == 15) {
                                // picks is copied into careerData[8..12] before saveRecords, so
                                // careerData needs at least 13 entries.
                                for (int index = 0; index < 5; ++index) {
                                    GameFrame.careerData[8 + index] = GameFrame.picks[index];
                                }
                                // Saved as true, so continuing from the main menu reopens the
                                // tree.
                                GameFrame.hardMode = true;
                                this.saveRecords();
                                GameFrame.inPractice = false;
                                GameFrame.hintShown = false;
                                this.changeState(14);
                            }
                            else {
                                // Adds the player's standing score, moves every box's top two up
                                // the tree, and saves before returning to the hub.
                                GameFrame.addRoundEarnings();
                                this.advanceWinners();
                                GameFrame.hardMode = false;
                                this.saveRecords();
                                this.changeState(15);
                            }
                            break;
                        }
                        case 1: {
                            // Option 1 on the hub resets the hub round; elsewhere it replays the
                            // scene via screen 17.
                            if (GameFrame.currentScreen == 15) {
                                this.resetRound();
                            }
                            else {
                                this.changeState(17);
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 2: {
                if (GameFrame.keyDownLatched[2] && GameFrame.menuCursor < 2) {
                    ++GameFrame.menuCursor;
                }
                if (GameFrame.keyDownLatched[0] && GameFrame.menuCursor > 0) {
                    --GameFrame.menuCursor;
                }
                if (GameFrame.keyDownLatched[4] || GameFrame.keyDownLatched[5]) {
                    GameFrame.choiceBoxKind = 0;
                    switch (GameFrame.menuCursor) {
                        case 0: {
                            // Passing through screen 0 releases everything screen 19 held before
                            // 17 loads its scene again.
                            this.changeState(0);
                            this.changeState(17);
                            // Column 1 of every roundStandings row is cleared before a layout is loaded.
                            // A queue value of 5 selects the bonus layout.
                            for (int i = 0; i < GameFrame.roundStandings.length; ++i) {
                                GameFrame.roundStandings[i][1] = 0;
                            }
                            if (GameFrame.roundReached[GameFrame.playerSlot] == 5) {
                                this.loadGrid(GameFrame.bonusMenuLayout);
                                break;
                            }
                            this.loadGrid(GameFrame.mainMenuLayout);
                            break;
                        }
                        case 1: {
                            // Option 1 returns to the main menu and option 2 to the final screen
                            // 1014.
                            this.changeState(5);
                            break;
                        }
                        case 2: {
                            this.changeState(1014);
                            break;
                        }
                    }
                }
                break;
            }
            case 3: {
                if (GameFrame.keyDownLatched[4] || GameFrame.keyDownLatched[5]) {
                    // The notice closes into the two-option box with the cursor on the first
                    // option.
                    GameFrame.menuCursor = 0;
                    GameFrame.choiceBoxKind = 0;
                    this.setSoftKeys(1, 2);
                    GameFrame.choiceBoxKind = 1;
                }
                break;
            }
            case 4: {
                if (GameFrame.showingResult) {
                    this.setSoftKeys(1, -1);
                    GameFrame.blinkTimer -= GameFrame.timeStep;
                    if (!GameFrame.keyDownLatched[4] && !GameFrame.keyDownLatched[5]) {
                        // Without a confirm key this returns early, so the cursor keys below are
                        // ignored while showingResult is set, but blinkTimer still counts down each
                        // update.
                        return;
                    }
                    GameFrame.showingResult = false;
                    GameFrame.choiceBoxKind = 0;
                    // The threshold comes from the aim row and the card type of the current level.
                    // For example, aimRow 1 with a queue value of 3 gives cardTypeMap[3] = 1, so
                    // aimTable[1][1] = 15, and an roundPoints of 15 or more adds one to picks[1].
                    if (GameFrame.roundPoints >= GameFrame.aimTable[GameFrame.aimRow][GameFrame.cardTypeMap[GameFrame.roundReached[GameFrame.playerSlot]]]) {
                        ++GameFrame.picks[GameFrame.aimRow];
                    }
                    // Shown once, the first time a result closes after both practice choices are
                    // done.
                    if (!GameFrame.occupied[6] && GameFrame.practiceDone[1] && GameFrame.practiceDone[0]) {
                        GameFrame.occupied[6] = true;
                        this.layoutMessage(-1, -1, -1, 88);
                        GameFrame.choiceBoxKind = 5;
                    }
                    this.setSoftKeys(1, 0);
                    return;
                }
                else {
                    this.setSoftKeys(1, 2);
                    if (GameFrame.keyDownLatched[6]) {
                        GameFrame.choiceBoxKind = 0;
                        this.setSoftKeys(1, 0);
                    }
                }
                if (GameFrame.keyDownLatched[0]) {
                    // The do-while skips rows that are not offered and wraps from 0 to 4. At least
                    // one row must be offered, or the loop never ends.
                    do {
                        --GameFrame.cursorIndex;
                        if (GameFrame.cursorIndex < 0) {
                            GameFrame.cursorIndex = 4;
                        }
                    } while (!GameFrame.offered[GameFrame.cursorIndex]);
                }
                if (GameFrame.keyDownLatched[2]) {
                    do {
                        ++GameFrame.cursorIndex;
                        if (GameFrame.cursorIndex > 4) {
                            GameFrame.cursorIndex = 0;
                        }
                    } while (!GameFrame.offered[GameFrame.cursorIndex]);
                }
                if (GameFrame.keyDownLatched[4] || GameFrame.keyDownLatched[5]) {
                    GameFrame.aimRow = GameFrame.cursorIndex;
                    GameFrame.activeChoice = 1;
                    // The first choice of a row shows its intro message (text 0 to 4) through box
                    // 5. Choosing it again starts the round at once.
                    if (GameFrame.occupied[GameFrame.aimRow]) {
                        this.beginRound();
                        GameFrame.choiceBoxKind = 0;
                    }
                    else {
                        GameFrame.occupied[GameFrame.aimRow] = true;
                        this.layoutMessage(-1, -1, -1, 0 + GameFrame.aimRow);
                        GameFrame.choiceBoxKind = 5;
                    }
                }
                break;
            }
            case 5: {
                this.setSoftKeys(1, -1);
                if (GameFrame.keyDownLatched[4] || GameFrame.keyDownLatched[5]) {
                    // Each confirm advances one message. Once messagePage reaches messagePageCount the
                    // sequence closes and element 0 of the levelTable entry picks what follows.
                    ++GameFrame.messagePage;
                    if (GameFrame.messagePage >= GameFrame.messagePageCount) {
                        GameFrame.messageVisible = false;
                        GameFrame.textLines = null;
                        GameFrame.messagePageCount = 0;
                        GameFrame.choiceBoxKind = 0;
                        final int row = GameFrame.getBaseState();
                        // levelTable has two rows and four columns, so levelTableRow() must return
                        // 0..1 and practiceSpot must be 0..3.
                        switch (GameFrame.levelTable[row][GameFrame.practiceSpot][0]) {
                            case 0:
                            case 1: {
                                if (GameFrame.practiceDone[1] && GameFrame.practiceDone[0]) {
                                    this.setSoftKeys(1, 0);
                                    break;
                                }
                                this.beginRound();
                                break;
                            }
                            case 2: {
                                GameFrame.scrollX = GameFrame.animValue;
                                GameFrame.hintShown = true;
                                this.drawPending = true;
                                this.restartLevel();
                                break;
                            }
                            case 3: {
                                this.setSoftKeys(1, 2);
                                GameFrame.menuCursor = 0;
                                GameFrame.choiceBoxKind = 0;
                                GameFrame.choiceBoxKind = 1;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 6: {
                this.setSoftKeys(1, -1);
                if (GameFrame.keyDownLatched[4] || GameFrame.keyDownLatched[5]) {
                    // Pages through the message shown by processChoice; once it closes, the code
                    // below either starts the round or introduces the row.
                    GameFrame.advanceMessage();
                }
                // While messageVisible is set the message sequence is still running, so occupying the
                // row waits for a later update.
                if (GameFrame.messageVisible) {
                    break;
                }
                if (GameFrame.occupied[GameFrame.aimRow]) {
                    this.beginRound();
                    break;
                }
                GameFrame.occupied[GameFrame.aimRow] = true;
                this.layoutMessage(-1, -1, -1, 0 + GameFrame.aimRow);
                GameFrame.choiceBoxKind = 5;
                break;
            }
        }
    }

    // paint Menu Items method
    private void drawEventMenu(final Graphics graphics) {
        int widest = 0;
        switch (GameFrame.choiceBoxKind) {
            case 1: {
                for (int i = 0; i < 2; ++i) {
                    final int width = this.measureText(GameFrame.stringTable[51 + i]);
                    if (width > widest) {
                        widest = width;
                    }
                }
                // Width is the widest label plus one and a half cursorWidth plus 8 of border. For
                // example, a label of 60 with cursorWidth 8 gives 60 + 12 + 8 = 80; 3 * cursorWidth / 2
                // uses integer division.
                final int fitWidth = widest + 3 * this.cursorWidth / 2 + 8;
                final int fitHeight = this.textBoxHeight(2);
                final int boxX = (GameFrame.screenWidth - fitWidth) / 2;
                // Boxes 1 and 2 sit directly on top of the soft-key bar.
                final int boxY = GameFrame.screenHeight - GameFrame.softKeyBarHeight - fitHeight;
                this.drawNodeFrame(graphics, boxX, boxY, fitWidth, fitHeight, 12058631);
                for (int j = 0; j < 2; ++j) {
                    if (j == GameFrame.menuCursor) {
                        // Rows are charHeight + 1 apart after a 4-pixel inset, and the cursor sits
                        // at the row's vertical middle. For example, charHeight 10 with j = 1
                        // gives boxY + 4 + 11 + 5.
                        this.drawCursor(graphics, boxX + 4, boxY + 4 + j * (1 + this.charHeight) + this.charHeight / 2, 6);
                    }
                    this.drawText(graphics, GameFrame.stringTable[51 + j], boxX + 4 + this.cursorWidth * 3 / 2, boxY + 4 + j * (1 + this.charHeight), 20);
                }
                break;
            }
            case 2: {
                for (int i = 0; i < 3; ++i) {
                    final int width = this.measureText(GameFrame.stringTable[53 + i]);
                    if (width > widest) {
                        widest = width;
                    }
                }
                final int fitWidth = widest + 3 * this.cursorWidth / 2 + 8;
                final int fitHeight = this.textBoxHeight(3);
                final int boxX = (GameFrame.screenWidth - fitWidth) / 2;
                final int boxY = GameFrame.screenHeight - GameFrame.softKeyBarHeight - fitHeight;
                this.drawNodeFrame(graphics, boxX, boxY, fitWidth, fitHeight, 12058631);
                for (int j = 0; j < 3; ++j) {
                    if (j == GameFrame.menuCursor) {
                        this.drawCursor(graphics, boxX + 4, boxY + 4 + j * (1 + this.charHeight) + this.charHeight / 2, 6);
                    }
                    // Labels start one and a half cursor widths in, leaving room for the cursor on
                    // the left.
                    this.drawText(graphics, GameFrame.stringTable[53 + j], boxX + 4 + this.cursorWidth * 3 / 2, boxY + 4 + j * (1 + this.charHeight), 20);
                }
                break;
            }
            case 3: {
                final int fitWidth = this.measureText(GameFrame.stringTable[61]) + 8;
                final int fitHeight = this.textBoxHeight(1);
                final int boxX = (GameFrame.screenWidth - fitWidth) / 2;
                // The notice box is centred in the area above the soft-key bar.
                final int boxY = (GameFrame.screenHeight - GameFrame.softKeyBarHeight - fitHeight) / 2;
                this.drawNodeFrame(graphics, boxX, boxY, fitWidth, fitHeight, 12058631);
                this.drawText(graphics, GameFrame.stringTable[61], boxX + fitWidth / 2, boxY + fitHeight / 2, 3);
                break;
            }
            case 4: {
                this.drawScorePanel(graphics);
                break;
            }
            case 5: {
                this.paintMessageLog(graphics);
                break;
            }
        }
    }

  public static boolean showHelp = false;
  public static int yPos = 0;
  public static int ySelect = -1;
  public static long lastTick = 0L;
  public static long curTime;
  public static long diffTime;
  public static int animTick = 0;
  public static int subDir = 0;
  public static int previousFrame = -1;
  public static int pressX = -2;
  public static int pressY = -2;
  public static int releaseX = -2;
  public static int releaseY = -2;
  public static int selectIndex = -1;
  public static int hint = -1;
  public static int menuScroll;
  private boolean repaintQueued = false;
  private boolean painting = false;
  private static boolean introShown = false;
  public static int stageIndex;
  public static int lineupCount = 0;
  public static int lineupIndex;
  public static int tickCount = 0;
  public static int delayCount = 0;
  public static boolean pulseFalling = false;
  /**
   * While set, the pause overlay clears canInput, so the in-game menu offers item 51 instead of
   * 50.
   */
  public static boolean resumeNeeded = false;
  /**
   * Subtracted from elapsed to show the seconds in the hub HUD.
   */
  public static long timerStart = 0L;
  private static boolean menuDirty = false;
  private static boolean redrawAll = true;
  /**
   * Set on every paint of screen 13, so arriving at the main menu afterwards starts sound 8 once.
   */
  public static boolean menuMusicPending;

  private void renderState(Graphics g) {
    try {
      // Menu items are rebuilt on every paint. updateMenuInput reads itemIds at menuIndex from the
      // list built by the most recent paint, so both must agree on the items.
      clearMenu();
      if (paused) {
        GameCanvasBase.resetTranslation(g);
        drawMenuPanel(g, 48);
        addMenuItem(999, GameCanvasBase.stringTable[43]);
        // canInput stays false until a gameplay frame (16 to 18) sets it back. Until then
        // the confirm menu offers item 51 instead of 50.
        if (resumeNeeded) {
          canInput = false;
        }
        drawMenuItems(g);
        // Screens 101 px wide or narrower show no cursor.
        if (GameCanvasBase.screenWidth > 101) {
          drawCursor(g, menuCursorX, menuItemsY + menuRowHeight * menuIndex + GameCanvasBase.charHeight / 2 + menuSlideOffset, 6);
        }
        drawSoftKeyBar(g);
        return;
      } else if (dialogOpen && !isShopState(currentScreen)) {
        drawMenuPanel(g, 11);
        // Item 50 (resume) needs canInput; without it only item 51 (restart) is offered. Item 53
        // appears only in the hub, and 11, 4 and 52 always.
        if (canInput) {
          addMenuItem(50, GameCanvasBase.stringTable[43]);
          if (inPractice) {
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
        if (GameCanvasBase.screenWidth > 101) {
          drawCursor(g, menuCursorX, menuItemsY + menuRowHeight * menuIndex + GameCanvasBase.charHeight / 2 + menuSlideOffset, 6);
        }
        drawSoftKeyBar(g);
        return;
      } else {
        switch (currentScreen) {
          case 0:
            // Screen 0 is the blank frame changeState shows while it swaps resources.
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            break;
          case 1:
          case 4:
            if (!splashShown) {
                drawLoadingScreen(g);
                break;
            }
            int yEdge = 0;
            drawSplash(g);
            // Frame 1 ends after the loading bar without the soft-key bar. Frame 4 goes on to draw it.
            if (currentScreen == 1) {
                // Multiplying before dividing keeps small initState values from truncating to 0.
                // With width 176 and initState 6 the bar is 88 wide and starts at 44, centred.
                int barW = GameCanvasBase.screenWidth * initState / 12;
                // screenWidth is the horizontal extent and screenHeight the vertical one, here and
                // throughout this class.
                g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                g.setColor(12058631);
                g.fillRect((GameCanvasBase.screenWidth - barW) / 2, GameCanvasBase.screenHeight - (GameCanvasBase.charHeight + 4), barW, GameCanvasBase.charHeight + 4);
                break;
            }
            drawSoftKeyBar(g);
            break;
          case 3:
            drawMenuPanel(g, 37);
            addMenuItem(110, GameCanvasBase.stringTable[40]);
            addMenuItem(111, GameCanvasBase.stringTable[41]);
            drawMenuItems(g);
            if (GameCanvasBase.screenWidth > 101) {
                drawCursor(g, menuCursorX, menuItemsY + menuRowHeight * menuIndex + GameCanvasBase.charHeight / 2 + menuSlideOffset, 6);
            }
            drawSoftKeyBar(g);
            break;
          case 5:
            if (menuMusicPending) {
                // Sound 8 restarts once after leaving character creation, then the flag is
                // cleared.
                GameFrame.soundManager.playSound(8, true);
                menuMusicPending = false;
            }
            drawPanel(g, null, false);
            // Item ids map in updateMenuInput: 0 continues (tree or hub), 1 goes to 13, 2 to 27, 3
            // to 9, 4 to help 40, 5 to 11, 6 opens the more-games link, and 7 goes to the exit
            // confirm 12.
            if (playerName.length() > 0) {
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
            if (GameCanvasBase.screenWidth > 101) {
                drawCursor(g, menuCursorX, menuItemsY + menuRowHeight * menuIndex + GameCanvasBase.charHeight / 2 + menuSlideOffset, 6);
            }
            setSoftKeys(1, 2);
            drawSoftKeyBar(g);
            break;
          case 9:
            drawMenuPanel(g, 28);
            // The item id stays 11 whatever the state; only its label changes.
            if (SoundManager.isEnabled()) {
                addMenuItem(11, GameCanvasBase.stringTable[40]);
            } else {
                addMenuItem(11, GameCanvasBase.stringTable[41]);
            }
            drawMenuItems(g);
            if (GameCanvasBase.screenWidth > 101) {
                drawCursor(g, menuCursorX, menuItemsY + menuRowHeight * menuIndex + GameCanvasBase.charHeight / 2 + menuSlideOffset, 6);
            }
            drawSoftKeyBar(g);
            break;
          case 11:
          case 1013:
            if (currentScreen == 1013) {
                // Screen 1013 scrolls the backdrop with scrollX and blacks out the lower part;
                // screen 11 shows the static full background.
                clearLowerScreen(g);
                drawBackdrop(g, -scrollX, 0);
            } else {
                drawFullBackground(g);
            }
            drawScrollingText(g);
            drawBanner(g, GameCanvasBase.stringTable[27]);
            drawSoftKeyBar(g);
            break;
          case 12:
            drawMenuPanel(g, 29);
            // Item 90 ends the application and item 91 returns to the menu.
            addMenuItem(90, GameCanvasBase.stringTable[15]);
            addMenuItem(91, GameCanvasBase.stringTable[16]);
            drawMenuItems(g);
            if (GameCanvasBase.screenWidth > 101) {
                drawCursor(g, menuCursorX, menuItemsY + menuRowHeight * menuIndex + GameCanvasBase.charHeight / 2 + menuSlideOffset, 6);
            }
            drawSoftKeyBar(g);
            break;
          case 13:
            menuMusicPending = true;
            paintMenu(g);
            drawSoftKeyBar(g);
            break;
          case 14:
            drawTree(g);
            drawSoftKeyBar(g);
            break;
          case 15:
            drawResults(g);
            if (choiceBoxKind == 0) {
                drawFlash(g);
            }
            drawSoftKeyBar(g);
            break;
          case 16:
          case 17:
          case 18:
            // Entering a gameplay frame makes resume available again after a resumeNeeded pause.
            canInput = true;
            if (sceneVisible) {
                try {
                    drawBackground(g);
                    g.setClip(scrollX, scrollY, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                    // The tiled judge scene draws sprites[0][0] centred on the screen, above the
                    // soft-key bar.
                    if (judgeSceneShown) {
                        for (int i = 0; i < 1; i++) {
                            if (scrollX >= 0 * GameCanvasBase.screenWidth && scrollX + GameCanvasBase.screenWidth >= 1 * GameCanvasBase.screenWidth || scrollX <= 0 * GameCanvasBase.screenWidth && scrollX + GameCanvasBase.screenWidth * 2 >= 1 * GameCanvasBase.screenWidth) {
                                g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                                g.drawImage(sprites[0][0],
                                        (GameCanvasBase.screenWidth >> 1) + 0 * GameCanvasBase.screenWidth - (sprites[0][0].getWidth() >> 1) - scrollX,
                                        GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight - sprites[0][0].getHeight(), 20);
                            }
                        }
                    } else if (flagR) {
                        drawActor(g);
                        if (loaded) {
                            drawPlayerEffects(g);
                        }
                        g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                        // The player image is chosen by careerData[14], centred on its converted x and
                        // bottom-aligned above the bar, plus a per-player vertical offset.
                        g.drawImage(sprites[0][careerData[14]],
                                toScreenX(offsetX[careerData[14]]) - (sprites[0][careerData[14]].getWidth() >> 1),
                                GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight - sprites[0][careerData[14]].getHeight() + offsetY[careerData[14]], 20);
                    } else {
                        try {
                            drawActor(g);
                        } catch (Exception e) {}
                        try {
                            drawPlayerEffects(g);
                        } catch (Exception e) {}
                    }
                } catch (Exception e) {}
            } else {
                g.setColor(0);
                g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                // With the scene hidden, only the logo animation is shown while animPhase is
                // running.
                if (animPhase != 0) paintTitle(g);
            }
            drawSoftKeyBar(g);
            break;
          case 19:
            if (sceneVisible) {
                drawBackground(g);
                g.setClip(scrollX, scrollY, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                drawActor(g);
                drawPlayerEffects(g);
                // The standings panel appears once the script's action 16 sets summaryShown.
                if (summaryShown) {
                    drawSummary(g);
                }
            } else {
                g.setColor(0);
                g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                if (animPhase != 0) paintTitle(g);
            }
            drawSoftKeyBar(g);
            break;
          case 20:
            drawBackground(g);
            g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            // Before a hub round, the player figure is drawn at the same spot drawResults uses;
            // outside the hub the actor is drawn instead.
            if (inPractice) {
                g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                // The player x scales the distance from scrollX by 3/2. With scrollLimit 124 and scrollX
                // 20 it is 156.
                g.drawImage(sprites[0][careerData[14]], (scrollLimit - scrollX) * 3 / 2,
                        GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight - sprites[0][careerData[14]].getHeight(), 20);
            }
            if (!inPractice) {
                drawActor(g);
            }
            paintDialog(g);
            drawSoftKeyBar(g);
            break;
          case 21:
            drawBackground(g);
            g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            if (inPractice) {
                if (!hintShown) {
                    int remaining;
                    // Hits still needed are the target in aimTable for this track and tier, minus hits
                    // so far, floored at 0. With aimRow 0 and roundReached 3, the tier is 1, so the
                    // target is 30; after 12 hits it shows 18.
                    if ((remaining = aimTable[aimRow][cardTypeMap[roundReached[playerSlot]]] - roundPoints) <= 0) {
                        remaining = 0;
                    }
                    long seconds = (GameFrame.elapsed - timerStart) / 1000L;
                    String pad = "";
                    // The pad is chosen before clamping, so 7 shows as "07" and a negative count
                    // shows as "00".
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
                g.drawImage(sprites[0][careerData[14]], (scrollLimit - scrollX) * 3 / 2,
                        GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight - sprites[0][careerData[14]].getHeight(), 20);
            } else {
                drawActor(g);
            }
            // Items are drawn before the rings, so the rings lie on top; rings are hidden once
            // segmentEnding is set.
            drawRingItems(g);
            if (!segmentEnding) {
                drawRings(g);
            }
            drawSoftKeyBar(g);
            break;
          case 22:
            drawBackground(g);
            g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            if (inPractice) {
                if (!hintShown) {
                    int remaining;
                    if ((remaining = aimTable[aimRow][cardTypeMap[roundReached[playerSlot]]] - roundPoints) <= 0) {
                        remaining = 0;
                    }
                    long seconds = (GameFrame.elapsed - timerStart) / 1000L;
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
                g.drawImage(sprites[0][careerData[14]], (scrollLimit - scrollX) * 3 / 2,
                        GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight - sprites[0][careerData[14]].getHeight(), 20);
            } else {
                drawActor(g);
            }
            if (!segmentEnding) {
                // Lane markers are hidden once segmentEnding is set; items are always drawn.
                drawSortingHud(g);
            }
            drawSortingItems(g);
            drawSoftKeyBar(g);
            break;
          case 23:
            drawBackground(g);
            g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            if (inPractice) {
                if (!hintShown) {
                    int remaining;
                    if ((remaining = aimTable[aimRow][cardTypeMap[roundReached[playerSlot]]] - roundPoints) <= 0) {
                        remaining = 0;
                    }
                    long seconds = (GameFrame.elapsed - timerStart) / 1000L;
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
                g.drawImage(sprites[0][careerData[14]], (scrollLimit - scrollX) * 3 / 2,
                        GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight - sprites[0][careerData[14]].getHeight(), 20);
            } else {
                drawActor(g);
            }
            drawSlotRound(g);
            // aiming shows the slot HUD even while segmentEnding is set.
            if (!segmentEnding || aiming) {
                drawSlotHud(g);
            }
            drawSoftKeyBar(g);
            break;
          case 24:
            drawBackground(g);
            g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            if (inPractice) {
                if (!hintShown) {
                    int remaining;
                    if ((remaining = aimTable[aimRow][cardTypeMap[roundReached[playerSlot]]] - roundPoints) <= 0) {
                        remaining = 0;
                    }
                    long seconds = (GameFrame.elapsed - timerStart) / 1000L;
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
                g.drawImage(sprites[0][careerData[14]], (scrollLimit - scrollX) * 3 / 2,
                        GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight - sprites[0][careerData[14]].getHeight(), 20);
            } else {
                drawActor(g);
            }
            // The catch board draws its falling items over the actor or player figure.
            drawCatchRound(g);
            drawSoftKeyBar(g);
            break;
          case 25:
            drawBackground(g);
            g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            if (inPractice) {
                if (!hintShown) {
                    int remaining;
                    if ((remaining = aimTable[aimRow][cardTypeMap[roundReached[playerSlot]]] - roundPoints) <= 0) {
                        remaining = 0;
                    }
                    long seconds = (GameFrame.elapsed - timerStart) / 1000L;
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
                g.drawImage(sprites[0][careerData[14]], (scrollLimit - scrollX) * 3 / 2,
                        GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight - sprites[0][careerData[14]].getHeight(), 20);
            } else {
                drawActor(g);
            }
            // The lineup board draws its numbered grid last, over the scene.
            drawLineup(g);
            drawSoftKeyBar(g);
            break;
          case 27:
            drawHighScores(g);
            drawSoftKeyBar(g);
            break;
          case 28:
            drawStats(g);
            drawSoftKeyBar(g);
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
            // The help menu draws its cursor on any screen width.
            drawCursor(g, menuCursorX, menuItemsY + menuRowHeight * menuIndex + GameCanvasBase.charHeight / 2 + menuSlideOffset, 6);
            drawSoftKeyBar(g);
            break;
          case 41:
          case 42:
          case 43:
          case 44:
          case 45:
          case 46:
            drawFullBackground(g);
            drawScrollingText(g);
            // Screens 41 to 46 use banners 19 to 24; screen 43, for example, shows
            // stringTable[21].
            drawBanner(g, GameCanvasBase.stringTable[19 + currentScreen - 41]);
            drawSoftKeyBar(g);
            break;
          case 1014:
            drawBackground(g);
            drawActor(g);
            // The final screen shows string 69 and the total score counter.
            drawBanner(g, GameCanvasBase.stringTable[69]);
            drawCoinCounter(g);
            drawSoftKeyBar(g);
            break;
          default: {
            break;
          }
        }
      }
      // Overlays follow in order: ticker, message panel, lineup, choice box. Each later one lies
      // on top of the earlier ones.
      if (!isMenuState(currentScreen) && currentScreen != 4) {
        drawMessage(g);
      }
      if (messageVisible && !isMenuState(currentScreen)) {
        paintMessageLog(g);
      }
      if (lineupCount != 0 && isActionState(currentScreen)) {
        drawLineup(g);
      }
      if (choiceBoxKind != 0 && !isMenuState(currentScreen)) {
        drawEventMenu(g);
      }
    } catch (Exception e) {
    }
  }

  // Raises the pulse level to 2, then lowers it back to 0 and stops.
  public static void stepPulse() {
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
   * at index spawnStep, which wraps to 0 after the last entry.
   */
  public final void advance() {
    if (currentScreen == 23) {
      // Each of the 8 bubbleGrid spawns only while empty. Slots below spawnStep - 1 read every second
      // flag, so the index reaches at most 14 of 16.
      for (int i = 0; i < 8; i++) {
        int step = 1;
        if (spawnStep - 1 > i) {
          step = 2;
        }
        // Cleared slots have field 0 set to 0, so only empty slots can be refilled.
        if (bubbleGrid[i][0][0] == 0 && spawnPatterns[difficulty][i * step]) {
          initRow(i);
        }
      }
    } else if (spawnPatterns[difficulty][spawnStep]) {
      switch (currentScreen) {
        case 21: {
          spawnItem();
          break;
        }
        case 22: {
          // The lane comes from randomInt(3), matching the three lanes startLevel builds for mode
          // 1.
          spawnItemInLane(GameCanvasBase.randomInt(3));
          break;
        }
        case 24: {
          spawnCatchItem();
          break;
        }
        default:
          break;
      }
    }
    spawnStep++;
    // All three rows hold 16 entries, so difficulty can change mid-cycle without pushing
    // spawnStep out of range.
    if (spawnStep == spawnPatterns[difficulty].length) {
      spawnStep = 0;
    }
  }

  private static void updateDifficulty() {
    int z = 0;
    int w = 0;
    int x = 0;
    if (inPractice && !hintShown) {
      // A hub round uses the tier directly: roundReached 4 maps through cardTypeMap to difficulty
      // 1.
      difficulty = cardTypeMap[roundReached[playerSlot]];
      return;
    }
    // segmentSkills is read only at multiples of 3, so its 24 entries cover getCurrentSound() values 0
    // to 7. Its values 0 to 4 keep picks[] and careerData[8..12] in range.
    byte statIndex = segmentSkills[SoundManager.getCurrentSound() * 3];
    int stat;
    // Once the result is shown, the stat comes from the picks snapshot taken in resetRound, not
    // the live careerData value.
    if (hintShown) {
      stat = picks[statIndex];
    } else {
      stat = careerData[statIndex + 8];
    }
    // levelRules is indexed [roundReached][segmentsStarted]: 6 rows for roundReached 0 to 5, 3 columns for
    // segmentsStarted 0 to 2.
    byte target = levelRules[roundReached[playerSlot]][segmentsStarted];
    // Beating the target picks the sparse row 0 of spawnPatterns, matching it picks row 1, and
    // falling short picks the dense row 2. For example, roundReached 2 and segmentsStarted 1 give
    // target 2, so a stat of 3 gives difficulty 0.
    if (stat > target) {
      difficulty = 0;
      return;
    }
    if (stat < target) {
      difficulty = 2;
      return;
    }
    difficulty = 1;
  }

  public final void repaintNow(boolean flush) {
    // serviceRepaints blocks until pending paints finish, so runFrame draws each frame before it
    // returns.
    repaint();
    if (flush) {
      serviceRepaints();
    }
  }

  /**
   * Mode 0 sets every input flag. Mode 1 sets this slot and the next to roundReached 5, the top tier,
   * and sets all five stats to 3. It needs playerSlot + 1 to be a valid index into roundReached.
   */
  private static void applyCheat(int mode) {
    switch (mode) {
      case 0:
        for (int i = 0; i < practiceDone.length; i++) {
          practiceDone[i] = true;
        }
        return;
      case 1:
        // Sets the total score directly alongside the tree and stat changes.
        careerData[13] = 15714;
        roundReached[playerSlot] = 5;
        roundReached[playerSlot + 1] = 5;
        for (int i = 0; i < 5; i++) {
          careerData[8 + i] = 3;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Signed easing step for scroll and slide values: distance 3 gives 1, 25 gives 4, and 100 gives
   * 8. For any nonzero distance the step never exceeds it, so repeated steps land exactly on the
   * target. A distance of 0 still returns 1, so callers test for equality first.
   */
  private static int magnitudeBucket(int value) {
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
    showingResult = false;
    countdownActive = false;
    hintShown = false;
    for (int i = 0; i < 5; i++) {
      // Snapshot of careerData[8..12]. updateDifficulty reads it once hintShown is set.
      picks[i] = careerData[8 + i];
    }
    int slot = getBaseState();
    // Both levelTable rows have 4 entries, so the length of row 0 also bounds row 1.
    // getBaseState() must return 0 or 1.
    for (int i = 0; i < levelTable[0].length; i++) {
      if (levelTable[slot][i][0] == 0) {
        practiceSpot = i;
        animValue = levelTable[slot][i][1];
        // The start x is centred for the player image. With x 56, a width of 176 and an image 40
        // wide, scrollLimit = 56 + 68 = 124. If several entries had flag 0, the last would win.
        scrollLimit = levelTable[slot][i][1] + (GameCanvasBase.screenWidth - sprites[0][careerData[14]].getWidth()) / 2;
        introSlot = 0;
        practicePhase = 0;
      }
    }
    for (int i = 0; i <= 1; i++) {
      practiceDone[i] = false;
    }
  }

  /**
   * Clears the result and countdown flags without touching the rest of the round.
   */
  private static void resetFlags() {
    showingResult = false;
    countdownActive = false;
  }

	/**
	 * Target frame length that runFrame sleeps out: 16 ms after most changeState calls, 50 ms on
	 * menus and while paused.
	 */
	private static int frameMillis = 70;
	/**
	 * totalPlayTime grows by the clamped timeStep each frame and is saved with the career.
	 */
	public static long lastTime, totalPlayTime;
	/**
	 * Selected menu row. changeState, onPause and openPauseMenu reset it to 0.
	 */
	private static int menuIndex;
	/**
	 * Width of the last background loaded; scroll limits and the centre targets are derived from
	 * it.
	 */
	public static int bgWidth;
	public static int lastScreen = -1;
	/**
	 * Where the view slides to on screens 13 and 1014; scrollX eases toward it with
	 * magnitudeBucket.
	 */
	private static int scrollTarget;

	/**
	 * Label ids last passed to setSoftKeys; saveSoftKeys copies them before a pause.
	 */
	public static int lastLeftKey = -2;
	public static int lastRightKey = -2;
	public static int savedRightKey = -2;

	/**
	 * Screen to go back to from help 40, and the screen on which the in-game menu was opened.
	 */
	public static int returnScreen = -1;
	public static boolean dialogOpen;
	/**
	 * True lets the in-game menu offer resume (50); false offers only restart (51).
	 */
	public static boolean canInput = true;
	private static int lastItemIndex = -1;
	/**
	 * Row of roundStandings holding playerSlot, set by assignCards and sortStandings.
	 */
	public static int playerPlace;
	private static int introSlot;
	/**
	 * Song index for each roundReached value; resetCells fills it with 0, 1, 2, 0, 1, 2.
	 */
	public static int[] songMap = new int[6];
	/**
	 * Result type 0 to 5 from decideResultType. choiceIdFor turns it into text 145 + rank * 3 + a
	 * random 0 to 2, and it is saved with the career.
	 */
	private static int rank;
	public static int logoX;
	public static int animTimer;
	public static Image logoImage;
	private static int pendingLevel = -1;
	public static int comboCount;
	public static int countC;
	public static int pulseLevel;
	private static int prevNameState;
	private static boolean stepEntered;
	private static int alignedX;
	/**
	 * Points still to spend in creation step 11; it starts at 3.
	 */
	private static int pointsLeft;
	private static boolean entryFlag;
	private static boolean resultFlag;
	/**
	 * True while a script grid runs; runScript clears it when the last layer finishes.
	 */
	private static boolean busy;
	private static final int[][][] defaultLayout;
	private static final int[][][] specialLayout;
	private static boolean layoutFlag;
	private static int[] itemIds;
	/**
	 * runFrame opens the in-game menu at the start of the next frame when this is set.
	 */
	public static boolean resetRequested;

	/**
	 * Choices 0 and 1 do nothing once their practiceDone flag is set; choice 3 checks both flags.
	 */
	private void processChoice(int choice)
	{
		switch (choice)
		{
			case 0:
				if (!practiceDone[0])
				{
					// The level's song gives the two stat rows it tests, read from segmentSkills
					// at song * 3 and song * 3 + 1.
					int queueEntry = roundReached[playerSlot];
					int song = songMap[queueEntry];
					// With three entries per song, song must be at most 7 to stay within the 24
					// entries of segmentSkills.
					int first = segmentSkills[song * 3 + 0];
					int second = segmentSkills[song * 3 + 1];
					// occupied[row] means the row's intro message was already shown. An unshown
					// first row is taken first, then an unshown second row, and then the row with
					// fewer picks.
					if (!occupied[first])
					{
						aimRow = first;
					}
					else if (occupied[second])
					{
						int firstPicks = picks[first];
						int secondPicks = picks[second];
						// Both columns are full at 3 picks, so fall back to the column whose
						// careerData[8 + column] is lowest and below 3. If none is below 3, aimRow
						// keeps its previous value.
						if (firstPicks == 3 && secondPicks == 3)
						{
							int lowest = 3;
							int column = 0;
							while (column < 5)
							{
								if (careerData[8 + column] < lowest)
								{
									aimRow = column;
									lowest = careerData[8 + column];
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
					// Text 144 plays first; box 6 then introduces the row or starts the round once
					// the message closes.
					clearMessage();
					activeChoice = 0;
					showText(144);
					choiceBoxKind = 6;
				}
				break;
			case 1:
				if (practiceDone[1])
				{
					break;
				}
				int entry = roundReached[playerSlot];
				int pairSong = songMap[entry];
				int firstColumn = segmentSkills[pairSong * 3 + 0];
				int secondColumn = segmentSkills[pairSong * 3 + 1];
				int index = 0;
				while (index < 5)
				{
					offered[index] = false;
					index++;
				}
				// A fresh song offers both rows. After choice 0 is done, only a row not yet
				// introduced is offered. Otherwise every introduced row below 3 picks is offered.
				if (!occupied[firstColumn] && !occupied[secondColumn])
				{
					offered[firstColumn] = true;
					offered[secondColumn] = true;
				}
				else if (practiceDone[0] && !occupied[firstColumn])
				{
					offered[firstColumn] = true;
				}
				else if (practiceDone[0] && !occupied[secondColumn])
				{
					offered[secondColumn] = true;
				}
				else
				{
					index = 0;
					while (index < 5)
					{
						if (occupied[index] && picks[index] < 3)
						{
							offered[index] = true;
						}
						index++;
					}
				}
				// The scan has no bound, so at least one column must have been offered above.
				cursorIndex = 0;
				while (!offered[cursorIndex])
				{
					cursorIndex++;
				}
				clearMessage();
				choiceBoxKind = 4;
				setSoftKeys(1, 2);
				break;
			case 2:
				clearMessage();
				// The first visit shows message 5; later visits start the run-through straight
				// away.
				if (!occupied[5])
				{
					occupied[5] = true;
					layoutMessage(-1, -1, -1, 0x5);
					choiceBoxKind = 5;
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
				// With both practice rounds done the hub can be left through the confirm box;
				// otherwise message 89 is shown.
				if (practiceDone[0] && practiceDone[1])
				{
					menuCursor = 0;
					setSoftKeys(1, 2);
					choiceBoxKind = 1;
					return;
				}
				setSoftKeys(1, -1);
				layoutMessage(-1, -1, -1, 0x59);
				choiceBoxKind = 5;
				break;
			default:
				return;
		}
	}

	private static int choiceIdFor(int slot)
	{
		int choiceId;
		switch (slot)
		{
			case 0:
				if (roundReached[playerSlot] != 0)
				{
					// For example, rank 5 with a random 2 gives 145 + 15 + 2 = 162.
					choiceId = 0x91 + rank * 3 + GameCanvasBase.randomInt(3);
				}
				else
				{
					return -1;
				}
				break;
			case 1:
				if (roundReached[playerSlot] == 0)
				{
					// Slot 1 shows text 141 only at level 0; slot 2 shows text 143 at every level.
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
	 * practicePhase 0 shows one intro text per frame for slots 0..2, then moves to 2. Step 2 waits for
	 * input, and step 1 moves animValue to the chosen row's target before returning to 2.
	 */
	private void updateMenu()
	{
		// getBaseState returns 0, so levelTable row 0 is always used here.
		int state = getBaseState();
		if (countdownActive)
		{
			// Only the countdown runs while it is active; the phases below wait for it to finish.
			if (updateRoundTimer())
			{
				// activeChoice must be 0 or 1 to index practiceDone.
				practiceDone[activeChoice] = true;
			}
		}
		else if (practicePhase == 0)
		{
			if (!messageVisible)
			{
				if (introSlot < 3)
				{
					// An exception is ignored so that introSlot still advances and the intro cannot
					// stall.
					try
					{
						// Called twice. Slot 0 may return a different id the second time because
						// of randomInt, but whether it is -1 depends only on roundReached.
						if (choiceIdFor(introSlot) != -1)
						{
							showText(choiceIdFor(introSlot));
						}
					}
					catch (Exception ignored)
					{
					}
					introSlot++;
				}
				else
				{
					practicePhase = 2;
				}
			}
			else if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				advanceMessage();
			}
		}
		else if (practicePhase == 2)
		{
			drawPending = false;
			canInput = true;
			if (GameCanvasBase.keyDownLatched[3] && practiceSpot > 0)
			{
				practiceSpot -= 1;
				practicePhase = 1;
			}
			if (GameCanvasBase.keyDownLatched[1] && practiceSpot < 3)
			{
				practiceSpot += 1;
				practicePhase = 1;
			}
			if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				// The levelTable row comes from getBaseState(), which must be 0 or 1; the checks
				// above keep practiceSpot within 0..3.
				processChoice(levelTable[state][practiceSpot][0]);
			}
		}
		else if (practicePhase == 1)
		{
			// Subtracting the bucket of the signed distance moves toward the target: animValue 0
			// with target 56 gives bucket -7, so animValue becomes 7.
			animValue -= magnitudeBucket(animValue - levelTable[state][practiceSpot][1]);
			if (animValue == levelTable[state][practiceSpot][1])
			{
				practicePhase = 2;
				switch (levelTable[state][practiceSpot][0])
				{
				case 0:
					// Arriving at a spot starts a ticker naming it: strings 82, 81, 83 or 84 for
					// choices 0 to 3.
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
		// stepEntered is true only on the first frame after creationStep changes, so each step's setup
		// runs once. descending records that the change went to a higher step.
		if (creationStep > prevNameState)
		{
			descending = true;
			stepEntered = true;
		}
		else if (creationStep < prevNameState)
		{
			descending = false;
			stepEntered = true;
		}
		else
		{
			stepEntered = false;
		}
		prevNameState = creationStep;
		switch (creationStep)
		{
		// A saved name first asks whether to overwrite it (step 1); otherwise creation starts at
		// step 2.
		case 0:
			if (playerName.length() > 0)
			{
				buttonMask = 0;
				creationStep = 1;
				return;
			}
			else
			{
				confirmed = true;
				creationStep = 2;
				break;
			}
		case 1:
			if (stepEntered)
			{
				showMessage(GameCanvasBase.stringTable[0x5A], true, false, 2);
				setSoftKeys(1, 4);
			}
			// Key 5 discards the save and starts a fresh career.
			if (GameCanvasBase.keyDownLatched[5])
			{
				confirmed = true;
				deleteSaveData();
				saveRecords();
				creationStep = 2;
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
			if (stepEntered)
			{
				confirmed = true;
				showMessage(GameCanvasBase.stringTable[0x5B], true, false, 2);
				buttonMask = 0;
				playerSlot = 0;
				setSoftKeys(1, 2);
			}
			if (GameCanvasBase.keyDownLatched[6])
			{
				clearMessage();
				playerName = "";
				changeState(5);
			}
			// Left or right toggles careerData[0] between 0 and 1, which drawPanels highlights.
			if (GameCanvasBase.keyDownLatched[3] || GameCanvasBase.keyDownLatched[1])
			{
				if (careerData[0] == 1)
				{
					careerData[0] = 0;
				}
				else
				{
					careerData[0] = 1;
				}
			}
			if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				// Images are loaded for the chosen panel before the random look is applied.
				loadMenuImages();
				// The parity of playerSlot follows careerData[0]: even when 0, odd when 1.
				playerSlot = 2 * GameCanvasBase.randomInt(cellCount / 2);
				if (careerData[0] == 1)
				{
					playerSlot++;
				}
				// Three points to spend in step 11 across careerData[8..12], which start at 0.
				pointsLeft = 3;
				// The five stats start at 0 so the three points of step 11 are the only ones
				// spent.
				for (int i = 0; i < 5; i++)
				{
					careerData[8 + i] = 0;
				}
				randomizeAppearance();
				// Text 86 is laid out as pages for step 3 to show.
				layoutMessage(-1,-1,-1, 0x56);
				creationStep = 3;
				confirmed = false;
				break;
			}
			else
			{
				break;
			}
		case 3:
			if (stepEntered)
			{
				clearMessage();
				setSoftKeys(1, -1);
			}
			if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				// Pages through the text until messagePageCount reaches messagePage, then clears it and
				// moves on.
				messagePage++;
				if (messagePage >= messagePageCount)
				{
					messagePageCount = 0;
					messageVisible = false;
					GameCanvasBase.textLines = null;
					creationStep = 4;
					break;
				}
				break;
			}
			else
			{
				break;
			}
		case 4:
			if (stepEntered)
			{
				showMessage(GameCanvasBase.stringTable[0x5D], true, false, 2);
				buttonMask = 12;
				setSoftKeys(1, 2);
			}
			if (GameCanvasBase.keyDownLatched[6])
			{
				creationStep = 2;
			}
			if (GameCanvasBase.keyDownLatched[3])
			{
				// careerData[2] wraps within 0..5 here, and careerData[7] within 0..4 in step 8.
				careerData[2]--;
				if (careerData[2] < 0)
				{
					careerData[2] = 5;
				}
				loadMenuImages();
			}
			if (GameCanvasBase.keyDownLatched[1])
			{
				careerData[2]++;
				if (careerData[2] >= 6)
				{
					careerData[2] = 0;
				}
				loadMenuImages();
			}
			if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				creationStep = 8;
				break;
			}
			else
			{
				break;
			}
		case 8:
			if (stepEntered)
			{
				showMessage(GameCanvasBase.stringTable[0x62], true, false, 2);
				buttonMask = 12;
			}
			if (GameCanvasBase.keyDownLatched[6])
			{
				creationStep = 4;
			}
			if (GameCanvasBase.keyDownLatched[3])
			{
				careerData[7]--;
				if (careerData[7] < 0)
				{
					careerData[7] = 4;
				}
				// Only the hair and eye layers are reloaded for a careerData[7] change.
				applySelectedOption();
				refreshOptionPreview();
			}
			if (GameCanvasBase.keyDownLatched[1])
			{
				careerData[7]++;
				if (careerData[7] > 4)
				{
					careerData[7] = 0;
				}
				applySelectedOption();
				refreshOptionPreview();
			}
			if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				creationStep = 9;
				break;
			}
			else
			{
				break;
			}
		case 9:
			setSoftKeys(1, 2);
			if (stepEntered)
			{
				showMessage(GameCanvasBase.stringTable[0x63], true, false, 2);
				buttonMask = 0;
			}
			if (GameCanvasBase.keyDownLatched[6])
			{
				clearMessage();
				GameCanvasBase.digitKeysOnly = false;
				creationStep = 8;
				return;
			}
			if (!stepEntered)
			{
				alignedX = 0;
			}
			// Digit-only key handling stays on through step 9 and is cleared on both exits.
			GameCanvasBase.digitKeysOnly = true;
			if (playerName.length() <= 7)
			{
				// Key indexes 7 to 15 feed keypadLetters rows 1 to 9, and index 16 feeds row 0.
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
				// Key 18 or key 3 removes the last character.
				playerName = playerName.substring(0, playerName.length() - 1);
			}
			// A name needs at least one character to go on. digitKeysOnly is cleared on both ways
			// out of this step.
			if (playerName.length() >= 1 && (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5]))
			{
				GameCanvasBase.digitKeysOnly = false;
				creationStep = 10;
				// The view slides 23 px right through step 10 before the stats step.
				scrollTarget += 23;
			}
			break;
		case 10:
			// Slides by magnitudeBucket steps, which never overshoot, so equality is eventually
			// reached.
			scrollX += magnitudeBucket(scrollTarget - scrollX);
			if (scrollX == scrollTarget)
			{
				// descending is true when coming up from step 9, so the slide goes on to 11;
				// coming back from 11 it returns to 9.
				if (descending)
				{
					creationStep = 11;
				}
				else
				{
					creationStep = 9;
				}
			}
			break;
		case 11:
			if (stepEntered)
			{
				showMessage(GameCanvasBase.stringTable[0x64], true, false, 2);
				setSoftKeys(1, 2);
			}
			if (GameCanvasBase.keyDownLatched[6])
			{
				// Going back slides the view to the background's centre before returning to name
				// entry.
				scrollTarget = bgWidth / 2 - (GameCanvasBase.screenWidth >> 1);
				creationStep = 10;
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
			if (GameCanvasBase.keyDownLatched[3] && careerData[8 + cursorIndex] > 0)
			{
				careerData[8 + cursorIndex]--;
				pointsLeft++;
			}
			// Each of the five values can rise only to 1, and points move one for one, so
			// pointsLeft plus careerData[8..12] stays 3.
			if (GameCanvasBase.keyDownLatched[1] && careerData[8 + cursorIndex] < 1 && pointsLeft > 0)
			{
				careerData[8 + cursorIndex]++;
				pointsLeft--;
			}
			if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				// Unspent points show message 87 and return here; with all points spent, step 13
				// asks for confirmation.
				if (pointsLeft > 0)
				{
					layoutMessage(-1,-1,-1, 0x57);
					creationStep = 12;
					break;
				}
				else
				{
					creationStep = 13;
					break;
				}
			}
			else
			{
				break;
			}
		case 12:
			if (stepEntered)
			{
				clearMessage();
				setSoftKeys(1, -1);
			}
			if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				messagePage++;
				if (messagePage >= messagePageCount)
				{
					messagePageCount = 0;
					messageVisible = false;
					GameCanvasBase.textLines = null;
					creationStep = 11;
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
			if (stepEntered)
			{
				showMessage(GameCanvasBase.stringTable[0x65], true, false, 2);
			}
			if (GameCanvasBase.keyDownLatched[6])
			{
				creationStep = 11;
			}
			if (GameCanvasBase.keyDownLatched[4] || GameCanvasBase.keyDownLatched[5])
			{
				hardMode = false;
				// careerData[14] indexes sprites, which hold one image per row, so it must come
				// out as 0.
				careerData[14] = GameCanvasBase.randomInt(1);
				// A new career clears the tree and resets the song map before saving.
				resetCells();
				saveRecords();
				clearMessage();
				soundOutput.stopSound(-1);
				// Creation ends in the hub, screen 15.
				changeState(15);
			}
			else
			{
				break;
			}
			break;
		}
		// In steps 3 to 8, digit 0 rerolls the look.
		if (GameCanvasBase.keyDownLatched[16] && creationStep < 9 && creationStep > 2)
		{
			randomizeAppearance();
		}
	}

	private void runFrame()
	{
		if (resetRequested)
		{
			// Handled here rather than where it is requested, so the menu opens at the start of a
			// frame.
			resetRequested = false;
			openPauseMenu();
		}
		// The screen id at the start of the frame. The sleep and repaint at the end run only if no
		// changeState happened during it.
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
			// Because of the clamp above, a long stall advances totalPlayTime and cursorTimer by
			// at most 200 ms.
			totalPlayTime += timeStep;
			frameCount++;
			// Keys are latched before any handler reads keyDownLatched, and matchKeySequence then
			// sees the same frame's digit.
			updateAllKeys();
			matchKeySequence();
			// The cursor animation in drawCursor reads this total.
			cursorTimer = (int) (cursorTimer + timeStep);
			if (paused)
			{
				frameMillis = 50;
				updateMenuInput();
			}
			else if (dialogOpen && !isShopState(currentScreen))
			{
				frameMillis = 50;
				
				// Left or right on the sound item toggles sound at once; sound 9 plays once as
				// feedback when it is switched on.
				if (itemIds[menuIndex] == 11 && (keyDownLatched[3] || keyDownLatched[1]))
				{
					SoundManager.toggleEnabled();
					if (SoundManager.isEnabled())
					{
						soundOutput.playSound(9, false);
					}
					else
					{
						soundOutput.stopSound(-1);
					}
				}
				updateMenuInput();
		     } else {
				// The ticker scrolls on every frame outside pause and the in-game menu.
				updateMessage();
				switch (currentScreen)
				{
		         case 1:
					advanceState();
		          
		            break;
		          
		         case 3:
		    		// The two sound options wrap in both directions.
		    		if (keyDownLatched[0])
		      	     {
		      	        menuIndex--;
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
						
						// Marks that sound was chosen, so boot step 2 no longer treats the missing
						// store as a fresh install.
						soundChosen = true;

						// Boot resumes at step 3, which writes and saves the defaults.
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
				    	// Leaving options saves the sound setting with the career.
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
			                 soundOutput.playSound(8, true);
			              }
			              else {
			                 soundOutput.stopSound(-1);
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
					
					if ((keyDownLatched[2] || keyHeld[2]) && lineOffset < maxLineOffset)
					{
						// Each held frame scrolls down one text row, clamped at maxLineOffset.
						lineOffset += charHeight + lineSpacing;
						if (lineOffset > maxLineOffset)
						{
							lineOffset = maxLineOffset;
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
		            if (choiceBoxKind != 0)
		            {
		            	updateEventMenu();
		            }
		            else
		            {
						if (keyDownLatched[6])
						{
							openPauseMenu();
						}
		               updateMenu();
		            }
		            break;
				case 16:
		            // Screen 16 plays the boot script, then moves to the title screen 4; key 6
		            // skips the script.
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
		            	// Once the menu script has finished and closing is clear, the round is set
		            	// up.
		            	restartLevel();
		            }
		            if (keyDownLatched[6])
		            	openPauseMenu();
		            
		            
		            break; 
		         case 18:
		            if (busy)
		            {
		            	runScript();
		            }
		            else
		            {
		               // After the results script, screen 19 shows the standings; at level 5 it
		               // uses the special script.
		               changeState(19);
		               if (roundReached[playerSlot] == 5)
		               {
		                  loadGrid(specialLayout);
		               }
		               else{
		                  loadGrid(defaultLayout);
		               }
		            }
		            if (keyDownLatched[6])
		            	openPauseMenu();
		            
		            
		            break;
		        case 19:
		            if (busy)
		            {
		            	runScript();
		            }
		            else if (choiceBoxKind != 0)
		            {
		            	updateEventMenu();
		            }
		            else if (roundReached[playerSlot] < 5)
		            {
		               // choiceBoxKind is 1 when playerSlot matches roundStandings[0][0] or roundStandings[1][0],
		               // otherwise 2.
		               if (roundStandings[0][0] == playerSlot || roundStandings[1][0] == playerSlot)
		               {
		                  choiceBoxKind = 1;
		               }
		               else{
		                  choiceBoxKind = 2;
		               }
		               menuCursor = 0;
		            }
		            else if (roundStandings[0][0] == playerSlot)
		            {
		            	// At the final, the winner sees the stats screen 28 and everyone else the
		            	// end screen 1014.
		            	changeState(28);
		            }
		            else{
		            	changeState(1014);
		            }
		            if (keyDownLatched[6])
		            	openPauseMenu();
		            
		            
		            break; 
		            
		         case 20:
					// Screen 20 runs the timers and the rotation angle only, with no board keys
					// read.
					updateTimers();
					updateAngle();
					break;
		         case 21:
					updateTimers();
					// Each board first runs the shared timers, then its own keys; digit 0 ends the
					// board early through handleBonusKey.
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
					handleCatchKeys();
					handleBonusKey();
					break;
		         case 25:
					updateTimers();
					updateInput();
					handleBonusKey();
					break;
		         case 27:
		            // Opened from the menu, only key 6 leaves; opened after a game, a confirm key
		            // returns to the menu.
		            if (lastScreen == 5)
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
						// Help opened from the in-game menu restores that menu's soft keys on
						// return.
						if (dialogOpen)
						{
							setSoftKeys(1, -1);
						}
						changeState(returnScreen);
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
					// Moving down clamps at maxLineOffset. Moving up stops once the offset reaches 0
					// or below.
					if ((keyDownLatched[2] || keyHeld[2]) && lineOffset < maxLineOffset)
					{
						lineOffset += charHeight + lineSpacing;
						if (lineOffset > maxLineOffset)
						{
							lineOffset = maxLineOffset;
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
						// Credits scroll 2 px per frame by themselves and 4 px more while key 2 or
						// 4 is held.
						lineOffset += 2;
						if (keyHeld[2] || keyHeld[4])
						{
							lineOffset += 4;
						}
					}
					// Once the offset passes the last line the high-score table follows.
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
					if (scrollX == scrollTarget)
					{
						if ((keyDownLatched[4]) || (keyDownLatched[5]))
						{
							// The first confirm sends the view to the right end of the background.
							scrollTarget = bgWidth - screenWidth;
						}
					}
					else
					{
						scrollX += magnitudeBucket(scrollTarget - scrollX);
						if (scrollX == scrollTarget)
						{
							// Reaching the end records the score, wipes the career and saves the
							// cleared state before the credits.
							insertHighScore(careerData[13], playerName);
							deleteSaveData();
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
					// The logo animation advances on every screen while a phase is set.
					advanceAnim();
				}
		   }
		   
		   if (screen == currentScreen)
		   {
				long time;
				 
				// Sleep out the rest of the frame interval
				if ((time = System.currentTimeMillis()) > startTime + frameMillis) {
					      startTime = time;
				} else {
					   // Sleeps the remainder: with frameMillis 50 and 20 ms already used, it
					   // sleeps 30 ms.
					   Thread.sleep((int) (frameMillis - (time - startTime)));
					   startTime = System.currentTimeMillis();
				}
				
				// Frames repaint here only while SoundManager.isPlaying() returns false.
				if ( !SoundManager.isPlaying() ) {
					repaintNow(true);
				}
		   }
		}
		catch (Exception ignored)
		{
		}
	}

	private static void resetAnim()
	{
		// Starts phase 1; runScript's action 9 waits for advanceAnim to bring the phase back to 0.
		animPhase = 1;
		animTimer = 0;
	}

	private static void advanceAnim()
	{
		// Phases 1, 2 and 3 each last just over 800 ms, so the whole animation takes about 2400
		// ms. Time beyond 800 in a phase is dropped when the phase changes.
		animTimer = (int) (animTimer + timeStep);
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
		// The logo image holds a single frame, so its full height is used.
		int height = logoImage.getHeight() / 1;
		// The subtraction binds before the shift, so this centres the logo. With screenWidth 176
		// and width 100, left is 38 and travel is 138.
		int left = GameCanvasBase.screenWidth - width >> 1;
		int travel = GameCanvasBase.screenWidth - left;
		int top = GameCanvasBase.screenHeight - height >> 1;
		switch (animPhase)
		{
		case 1:
			// Slides in from the left: at 0 ms the logo is one travel length left of its rest
			// spot, and at 800 ms it reaches left.
			logoX = left + travel * animTimer / 800 - travel;
			break;
		case 2:
			logoX = left;
			frame = 0;
			break;
		case 3:
			// Slides out to the right. At t=800, x reaches left + travel, which equals
			// screenWidth.
			logoX = left + travel * animTimer / 800;
			// The empty loop leaves frame at 0 in every case.
			for (frame = 0 + 1 * animTimer / 800; frame >= 1; frame--);
			break;
		default:
			break;
		}
		GameCanvasBase.drawTile(grx, logoX, top, 1, 1, 0, frame, logoImage);
	}

       /**
        * Slide offset added to the menu cursor's y. updateMenuInput eases it back to 0, so items
        * stay put while the cursor glides.
        */
       private static int menuSlideOffset;
       private static Image backImage;
       /**
        * Page of the open message when the in-game menu opened; closePauseMenu restores it.
        */
       public static int savedMessagePage = -1;
       /**
        * Id of the message last laid out, so closePauseMenu can rebuild it.
        */
       public static int messageId;
       private boolean flagF = false;
       private boolean flagG = false;
       public static boolean drawEnabled = false;
       /**
        * Four arrow frames side by side; drawFlash and drawPanels pick one with drawTile.
        */
       private static Image directionArrowsImage;
       /**
        * Board cells per mode as [column][row][field]. Field 0 is live, 1 the state (-1 waiting, 0
        * to 3 hit frames, 4 and 5 miss frames), 2 the milliseconds left in that state, 3 a
        * position, ring size or value, 4 a kind or grid column, 5 a flag or grid row. Hit states
        * last 350 ms each and miss states 700 ms, so either plays out in 1400 ms before
        * updateTimers frees the cell.
        */
       private static int[][][] bubbleGrid = null;
       private static Image laneMarkerImage = null;
       private static Image ballImage = null;
       private static Image[] cellImages = new Image[2];
       private static Image borderImage = null;
       /**
        * Number of startLevel calls since restartLevel, 1 to 3 during play; handleHit indexes
        * segmentScores with it minus one.
        */
       public static int segmentsStarted = 0;
       public static boolean songInProgress = false;
       /**
        * Per cell {spawn time, span, progress} in milliseconds.
        */
       private static long[][][] ringTimes = null;
       private static long[][][] fallTimes = null;
       private static long[][][] bubbleTimes = null;
       /**
        * Set when screen 25 is entered or a lineup is cleared; updateInput then builds a new grid.
        */
       private static boolean needsNewGrid = true;

       private boolean flagL2 = false;
       private static int tapIndex;
       private static long lastTapTime;
       private static int lastTapKey;

       // multi-tap text entry: repeated presses of the same key within a second cycle its letters
       private static void cycleTapText(int tapKey)
       {

           // A repeat of the same key within 1000 ms replaces the last character with the next one
           // in the row. Key 2 tapped five times gives A, B, C, 2 and then A again.
           if ((System.currentTimeMillis() - 1000L) < lastTapTime && lastTapKey == tapKey)
           {
               lastTapTime = System.currentTimeMillis();
               playerName = playerName.substring(0, playerName.length() - 1);
               tapIndex++;
               if (tapIndex >= keypadLetters[tapKey].length)
               {
                   tapIndex = 0;
               }
               playerName = playerName + keypadLetters[tapKey][tapIndex];
           }
           else if (playerName.length() < 7)
           {
               lastTapKey = tapKey;
               lastTapTime = System.currentTimeMillis();
               tapIndex = 0;
               playerName = playerName + keypadLetters[tapKey][tapIndex];
           }
       }
       private static int singerWidth;
       private static int singerHeight;
       private static Image singerBodyImage;
       private static Image singerEyesImage;
       private static Image singerMouthImage;
       private static Image singerHairImage;
       private static Image barImage;
       private static Image practiceMarkerImage;
       private static Image singerChoiceImage;
       /**
        * Actor position in background coordinates; toScreenX converts x for drawing and actorY is
        * a sway offset.
        */
       private static int actorX;
       private static int actorY;
       private static int pointerX;
       /**
        * While set, drawBackground tiles the image horizontally, and the text cells pull the view
        * back to 0.
        */
       private static boolean judgeSceneShown;
       private static boolean flagR;

       /**
        * Script grid run by runScript; null when no script is loaded.
        */
       private int[][][] grid = null;

       private static int currentLayer;
       /**
        * When false, scene screens draw black with the logo animation instead of the scene.
        */
       private static boolean sceneVisible;

       /**
        * Milliseconds left on the current message page; screen 16 turns the page when it runs out.
        */
       private static long messagePageTimer;
       private static boolean summaryShown;
       private static int listStep;

       private static int listGrowth;
       private static String[] itemLabels;
       public static int menuItemsY;

       public boolean runThroughSkipped = false;
       /**
        * 2 walks the actor left, 3 walks it right, -1 means no walk. updateTimers picks a new
        * value from movePatterns after each cooldown.
        */
       public int moveType = 0;

       /**
        * careerData[0] == 1 selects the second image set. Every load here passes careerData[2] and
        * careerData[7] as the last two arguments.
        */
       private void applySelectedOption()
       {
           // Dropping the old image before loading keeps only one copy in memory at a time.
           singerHairImage = null;
           HostGame.FreeMemory();
           if (careerData[0] == 1)
           {
               // Reloads only the layer held in singerHairImage, image 14 or 12 by panel.
               singerHairImage = loadRecoloredImage(14, careerData[2], careerData[7]);
           }
           else
           {
               singerHairImage = loadRecoloredImage(12, careerData[2], careerData[7]);
           }
       }

       private void refreshOptionPreview()
       {
           // Reloads only the layer held in singerEyesImage, image 9 or 7 by panel.
           singerEyesImage = null;
           HostGame.FreeMemory();
           if (careerData[0] == 1)
           {
               singerEyesImage = loadRecoloredImage(9, careerData[2], careerData[7]);
           }
           else
           {
               singerEyesImage = loadRecoloredImage(7, careerData[2], careerData[7]);
           }
       }

       /**
        * Drops all four look layers, then reloads them with loadMenuImages.
        */
       private void releaseImages()
       {
           singerBodyImage = null;
           singerHairImage = null;
           singerEyesImage = null;
           singerMouthImage = null;
           HostGame.FreeMemory();
           loadMenuImages();
       }

       /**
        * lastItemIndex is the index of the last item, so -1 means an empty list. itemIds and
        * itemLabels must already hold listStep * listGrowth slots.
        */
       private static void addMenuItem(int id, String label)
       {
           lastItemIndex++;

           // grow the item arrays by one step when full
           if (lastItemIndex >= listGrowth * listStep)
           {
               // The tenth item (lastItemIndex 9) with listStep 9 grows both arrays to 18;
               // existing entries are copied across.
               listGrowth++;

               int[] newItemIds = new int[listStep * listGrowth];
               String[] newItemLabels = new String[listStep * listGrowth];

               System.arraycopy(itemIds, 0, newItemIds, 0, itemIds.length);
               System.arraycopy(itemLabels, 0, newItemLabels, 0, itemLabels.length);

               itemIds = newItemIds;
               itemLabels = newItemLabels;
           }

           itemIds[lastItemIndex] = id;
           itemLabels[lastItemIndex] = label;
       }

       private static void clearMenu()
       {
           // Only the count is reset; the old labels stay in the arrays until overwritten.
           lastItemIndex = -1;
       }

       private static void drawMenuItems(Graphics graphics)
       {
           if (lastItemIndex != -1)
           {
               for (int index = 0; index <= lastItemIndex; index++)
               {
                   // Items are laid out one menuRowHeight apart from menuItemsY, e.g. item 2 at menuItemsY +
                   // 2*menuRowHeight.
                   GameCanvasBase.drawText(graphics, itemLabels[index], menuTextX, menuItemsY + menuRowHeight * index, 20);
               }
           }
       }

       /**
        * Eases a slide offset back to 0 without overshooting: an offset of 10 goes to 5, 3, 1 and
        * 0 on successive calls.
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
           // menuSlideOffset is a slide offset that eases back to 0 every call; moving the selection
           // adds or subtracts menuRowHeight so the list slides over from its old place.
           menuSlideOffset -= getScrollStep(menuSlideOffset);

           if (GameCanvasBase.keyTriggered[0])
           {
               // Moving back from the first item wraps to the last one (lastItemIndex) without adding
               // any slide offset.
               if (menuIndex > 0)
               {
                   menuIndex--;
                   menuSlideOffset += menuRowHeight;
               }
               else
               {
                   menuIndex = lastItemIndex;
               }
           }

           if (GameCanvasBase.keyTriggered[2])
           {
               if (menuIndex < lastItemIndex)
               {
                   menuIndex++;
                   menuSlideOffset -= menuRowHeight;
               }
               else
               {
                   menuIndex = 0;
               }
           }

           if (GameCanvasBase.keyDownLatched[5] || GameCanvasBase.keyDownLatched[4])
           {
               // itemIds comes from the list renderState rebuilt on the last paint.
               switch (itemIds[menuIndex])
               {
               case 0:
                   soundManager.stopSound(-1);
                   // hardMode chooses between the tree and the hub when continuing a career.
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
                   // Help returns to the screen it was opened from.
                   returnScreen = currentScreen;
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
                   // On the options screen the toggle starts or stops sound 8; elsewhere sound 9
                   // plays once when sound turns on.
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
                   // Resume saves first, then closes the menu and restores soft keys and
                   // background.
                   saveRecords();
                   closePauseMenu();
                   break;
               case 51:

                   // A pending run-through counts as one, so the restart replays the run-through.
                   if (drawPending)
                   {
                       hintShown = true;
                   }
                   resetState();
                   resetFlags();
                   if (inPractice)
                   {
                       if (hintShown)
                       {
                           releaseRoundImages();
                           changeState(15);
                           scrollX = animValue;
                           showingResult = false;
                           countdownActive = false;
                           hintShown = true;
                           restartLevel();
                       }
                       else
                       {
                           releaseRoundImages();
                           changeState(15);
                           // Restarting a practice round clears its done flag and runs the
                           // countdown again.
                           practiceDone[activeChoice] = false;
                           hintShown = false;
                           showingResult = false;
                           countdownActive = false;
                           beginRound();
                       }
                       // The hub background is reloaded after the round images were released.
                       loadBackground(23 + getBaseState());
                   }
                   else
                   {
                       releaseRoundImages();
                       releaseMenuImages();
                       // Outside the hub the round starts over with all scores cleared.
                       for (int row = 0; row < roundStandings.length; row++)
                       {
                           roundStandings[row][1] = 0;
                       }
                       restartLevel();
                   }

                   saveRecords();
                   closePauseMenu();
                   break;
               case 53:

                   // Returns to the hub spot, closing any message and choice box.
                   messageVisible = false;
                   textLines = null;
                   choiceBoxKind = 0;
                   resetRound();
                   closePauseMenu();
                   break;
               case 52:

                   // A running round is reset before all state is cleared, and inPractice is
                   // cleared again further down.
                   if (inPractice)
                   {
                       // A hub round is reset before the general clean-up below.
                       resetRound();
                       inPractice = false;
                   }
                   choiceBoxKind = 0;
                   resetState();
                   resetFlags();
                   releaseAllImages();
                   HostGame.FreeMemory();
                   // Passing through screen 0 releases the images of the screen being left before
                   // the menu loads.
                   changeState(0);
                   changeState(5);
                   dialogOpen = false;
                   // Screen 5 is a menu state, so sound 8 starts here.
                   if (isMenuState(currentScreen) || currentScreen == 4)
                   {
                       soundManager.playSound(8, true);
                   }
                   inPractice = false;
                   hintShown = false;
                   songInProgress = false;
                   canInput = true;
                   introShown = false;
                   segmentsStarted = 0;
                   judgeSceneShown = false;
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

                   paused = false;
                   if (currentScreen == 4)
                   {
                       // Re-entering the title screen reloads its splash after the pause backdrop
                       // replaced it.
                       changeState(4);
                   }
                   if (currentScreen != 1013 && (isMenuState(currentScreen) || currentScreen == 4))
                   {
                       soundManager.playSound(8, true);
                   }
                   // Soft keys saved by onPause are restored unless the in-game menu is still
                   // open.
                   if (!dialogOpen)
                   {
                       restoreSoftKeys();
                   }

                   break;
               }
           }

       }

       /**
        * Clears round and grid data only; no images are touched. moveType -1 means nothing
        * is highlighted.
        */
       private void resetState()
       {
           // Clears the script and the message state; no images are touched.
           busy = false;
           grid = null;
           currentLayer = 0;
           clearMessage();
           messageVisible = false;
           textLines = null;
           messagePageCount = 0;
           moveType = -1;
           messagePageTimer = 0L;
           judgeSceneShown = false;
           flagR = false;
           songInProgress = false;
       }

       /**
        * Soft-key label ids. -1 and any unlisted id give null, which drawSoftKeyBar leaves blank.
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
           // Labels are refreshed only when the ids change, except while paused or in the in-game
           // menu, so per-frame calls cost little.
           if (paused || dialogOpen || (lastLeftKey != leftKey || lastRightKey != rightKey))
           {
               leftLabel = getLabel(leftKey);
               rightLabel = getLabel(rightKey);

               lastLeftKey = leftKey;
               lastRightKey = rightKey;
           }
       }

       private static void saveSoftKeys()
       {
           savedLeftKey = lastLeftKey;
           savedRightKey = lastRightKey;
       }

       private void restoreSoftKeys()
       {
           setSoftKeys(savedLeftKey, savedRightKey);
       }

       private static boolean isMenuState(int id)
       {
           // Menu screens run at 50 ms frames, restart sound 8 and skip the ticker and choice box
           // overlays.
           if (id == 5 || id == 11 || id == 1013 || id == 40 || id == 41 || id == 42 || id == 43 || id == 44 || id == 45 || id == 46 || id == 27 || id == 3 || id == 12 || id == 9)
           {
               return true;
           }
           return false;
       }

       private static boolean isShopState(int id)
       {
           // Help screens keep their own drawing and input while the in-game menu is open.
           if (id == 40 || id == 41 || id == 42 || id == 43 || id == 44 || id == 45 || id == 46)
           {
               return true;
           }
           return false;
       }

       private static boolean isActionState(int id)
       {
           // Gameplay screens: paint clears the area above the bar for them, and onPause opens the
           // in-game menu on them.
           if (id == 13 || id == 15 || id == 16 || id == 17 || id == 18 || id == 19 || id == 20 || id == 21 || id == 22 || id == 23 || id == 24 || id == 25)
           {
               return true;
           }
           return false;
       }

       private static int getBaseState()
       {
           // Always 0, so levelTable row 0 and background 23 are used.
           return 0;
       }

       /**
        * Fills roundStandings rows in random order: mode 5 uses 2 slots and every other mode uses 4.
        * Rows that are not used keep -1 in column 0.
        */
       private void assignCards(int mode, int extra)
       {

           for (int k = 0; k < 4; k++)
           {
               roundStandings[k][0] = -1;
               roundStandings[k][1] = 0;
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
                   // Rejection sampling over the free rows; with fewer cards placed than rows, one
                   // row is always free.
                   slot = randomInt(slotCount);
               }
               while (roundStandings[slot][0] != -1);
               // Card number card in box extra of column mode.
               roundStandings[slot][0] = nodeIndexAt(mode, extra, card);
               // playerPlace records the slot that ended up holding playerSlot. If no card matches,
               // playerPlace keeps its previous value.
               if (roundStandings[slot][0] == playerSlot)
               {
                   playerPlace = slot;
               }
           }
       }

       private void loadMenuImages()
       {
           // Existing layers are dropped before the new set loads.
           if (singerBodyImage != null)
           {
               releaseMenuImages();
           }
           // Panel 1 uses images 13, 9, 10 and 14, and panel 0 uses 11, 7, 8 and 12, each
           // recoloured with careerData[2] and careerData[7].
           if (careerData[0] == 1)
           {
               singerBodyImage = loadRecoloredImage(13, careerData[2], careerData[7]);
               singerWidth = singerBodyImage.getWidth();
               singerHeight = singerBodyImage.getHeight();

               singerEyesImage = loadRecoloredImage(9, careerData[2], careerData[7]);

               singerMouthImage = loadRecoloredImage(10, careerData[2], careerData[7]);

               singerHairImage = loadRecoloredImage(14, careerData[2], careerData[7]);
           }
           else
           {
               singerBodyImage = loadRecoloredImage(11, careerData[2], careerData[7]);
               singerWidth = singerBodyImage.getWidth();
               singerHeight = singerBodyImage.getHeight();

               singerEyesImage = loadRecoloredImage(7, careerData[2], careerData[7]);

               singerMouthImage = loadRecoloredImage(8, careerData[2], careerData[7]);

               singerHairImage = loadRecoloredImage(12, careerData[2], careerData[7]);
           }
       }

       private static void releaseMenuImages()
       {
           singerBodyImage = null;

           singerEyesImage = null;

           singerMouthImage = null;

           singerHairImage = null;
       }

       private void loadBackground()
       {
           // Image 24 is the wide scene background used by the scripts and the final screen.
           loadBackground(24);
           bgWidth = bgImage.getWidth();
           bgWidth = bgWidth;
       }

       public final synchronized void changeState(int newScreen)
       {
           try
           {
               menuIndex = 0;

               // Boot re-entry switches immediately, so boot can resume from the sound screen
               // without loading anything.
               if (newScreen == 1)
               {
                   currentScreen = newScreen;
                   return;
               }

               frameMillis = 16;
               // Screens 13, 40 and 11 show the loading screen before anything is released.
               if (newScreen == 13 || newScreen == 40 || newScreen == 11)
               {
                   showLoadingScreen();
                   drawEnabled = true;
               }

               lastScreen = currentScreen;
               // Screen 0 is shown in between, so a paint during the swap draws a blank frame and
               // runFrame has no handler for it.
               currentScreen = 0;
               tickAndRepaint();

               // release resources of the screen being left
               if (!dialogOpen)
               {
                   switch (lastScreen)
                   {
                   case 15: {
                           // Game images are kept while a round is running (inPractice set), so
                           // leaving 15 mid-round and coming back does not reload them.
                           if (!inPractice)
                           {
                               bgImage = null;
                               directionArrowsImage = null;
                               barImage = null;

                               for (int ri = 0; ri < 1; ri++)
                               {
                                   sprites[0][ri] = null;
                                   sprites[1][ri] = null;
                               }
                               laneMarkerImage = null;
                               ballImage = null;
                               cellImages[0] = null;
                               cellImages[1] = null;
                               borderImage = null;
                           }
                           break;
                       }
                   // Screen 0 is left when a caller switches through it first, so it drops nearly
                   // every image.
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
                       laneMarkerImage = null;
                       ballImage = null;
                       cellImages[0] = null;
                       cellImages[1] = null;
                       borderImage = null;
                       directionArrowsImage = null;
                       singerChoiceImage = null;
                       break;
                   // Leaving character creation drops the look layers and its panel images.
                   case 13:
                       bgImage = null;
                       releaseMenuImages();
                       barImage = null;
                       directionArrowsImage = null;
                       singerChoiceImage = null;
                       barImage = null;
                       break;
                   case 19:
                   // Leaving a scene screen drops its images and clears the script and message
                   // state.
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
                       laneMarkerImage = null;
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
                       directionArrowsImage = null;
                       break;
                   case 22:
                       bubbleGrid = null;
                       fallTimes = null;
                       // Each board screen (21 to 25) uses up runThroughSkipped when it is left: if it
                       // was never set, input is turned off; if it was set, it is cleared for the
                       // next board.
                       if (!runThroughSkipped)
                       {
                           canInput = false;
                       }
                       else
                       {
                           runThroughSkipped = false;
                       }
                       break;
                   case 28:

                       backImage = null;
                       break;
                   // Leaving the credits drops the background.
                   case 1013:
                       bgImage = null;
                       break;
                   case 24:
                       bubbleGrid = null;
                       bubbleTimes = null;
                       if (!runThroughSkipped)
                       {
                           canInput = false;
                       }
                       else
                       {
                           runThroughSkipped = false;
                       }
                       break;
                   case 21:
                       bubbleGrid = null;
                       ringTimes = null;
                       if (!runThroughSkipped)
                       {
                           canInput = false;
                       }
                       else
                       {
                           runThroughSkipped = false;
                       }
                       break;
                   case 23:
                       bubbleGrid = null;
                       if (!runThroughSkipped)
                       {
                           canInput = false;
                       }
                       else
                       {
                           runThroughSkipped = false;
                       }
                       break;
                   case 25:
                       bubbleGrid = null;
                       if (!runThroughSkipped)
                       {
                           canInput = false;
                       }
                       else
                       {
                           runThroughSkipped = false;
                       }
                       break;
                   // Leaving the high scores after the ending restarts sound 8 once.
                   case 27:
                       if (endingShown)
                       {
                           endingShown = false;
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

               // The frame length drops to 16 ms (timeStep's floor, so game time keeps pace with
               // real time) on every change and becomes 50 only when moving into a menu screen.
               if (!isMenuState(currentScreen) && isMenuState(newScreen))
               {
                   frameMillis = 50;
               }

               HostGame.FreeMemory();
               tickAndRepaint();

               // set up the screen being entered; only 16 and 17 go on to the shared game setup below
               enterScreen:
               if (!dialogOpen || isShopState(newScreen))
               {
                   switch (newScreen)
                   {
                   // Entering the tree places the cursor on the player's column.
                   case 14:
                       currentCol = roundReached[playerSlot];
                       targetCol = roundReached[playerSlot];
                       if (roundReached[playerSlot] == 0)
                       {
                           treeCursorMode = 2;
                           // The first visit scrolls from the top of column 0 down to the player's
                           // box.
                           currentRow = 0;
                           // Four entries per row, e.g. playerSlot 9 gives targetRow 2.
                           targetRow = playerSlot / 4;
                           treeViewX = columnX(currentCol);
                           treeViewY = rowY(currentCol, currentRow);
                       }
                       else
                       {
                           treeCursorMode = 0;
                           // Later visits start on the player's box in its current column.
                           targetRow = currentRow = parentSlot(roundReached[playerSlot], playerSlot);
                       }

                       // Wide enough for 7 characters, the name limit in cycleTapText, plus
                       // padding. For example, charWidth 5 and cursorWidth 2 give 7*6 + 4 + 8 = 54.
                       // The height fits 4 text lines plus 8.
                       boxWidth = 7 * (charWidth + 1) + cursorWidth * 2 + 8;
                       boxHeight = (charHeight + 1) * 4 + 8;
                       loadBackground(4);
                       directionArrowsImage = loadImage(19);
                       setSoftKeys(1, -1);
                       break enterScreen;
                   // Character creation starts centred on background 23 with all its images
                   // loaded.
                   case 13: {
                           scrollX = 0;
                           loadBackground(23);
                           // Centres the view on the background: bgWidth 480 and screenWidth 240
                           // give 240 - 120 = 120.
                           int startX = bgWidth / 2 - (screenWidth >> 1);
                           actorX = startX;
                           scrollX = startX;
                           scrollTarget = startX;
                           alignedX = toScreenX(scrollX);
                           loadMenuImages();
                           directionArrowsImage = loadImage(19);
                           singerChoiceImage = loadImage(15);
                           barImage = loadImage(16);
                           creationStep = 0;
                           cursorIndex = 0;
                           // A saved name hides the panels until the overwrite question is
                           // answered.
                           if (playerName.length() > 0)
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
                           // The title reloads splash 3 unless boot just showed splash 4.
                           if (lastScreen != 1)
                           {
                               showSplash(3);
                           }
                           setSoftKeys(1, -1);

                           break enterScreen;
                       }
                   case 15: {
                           // The first entry into the hub loads its images and places the player
                           // at the start spot; returns during a hub round keep them.
                           if (!inPractice)
                           {
                               loadBackground(23 + getBaseState());
                               directionArrowsImage = loadImage(19);
                               barImage = loadImage(16);
                               practiceMarkerImage = loadImage(17);

                               for (int ri = 0; ri < 1; ri++)
                               {
                                   sprites[0][0] = loadImage(31);
                               }

                               moveType = -1;
                               inPractice = true;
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
                   // Screens 16 and 17 go on to the shared scene setup after these lines.
                   case 16:
                       judgeSceneShown = false;
                       loadMenuImages();
                       setSoftKeys(-1, 5);
                       break;
                   case 19:
                       // At the final the standings are sorted and banked here, since
                       // advanceWinners is not used for it.
                       if (roundReached[playerSlot] == 5)
                       {
                           sortStandings();
                           addRoundEarnings();
                       }

                       setSoftKeys(-1, 0);
                       summaryShown = false;
                       break enterScreen;
                   case 3:
                       loadBackground(4);
                       setSoftKeys(1, -1);
                       break enterScreen;
                   case 25:
                       needsNewGrid = true;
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
                       if (lastScreen == 5)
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
                       // The stats screen uses background 4 with panel image 21, and ranks the
                       // player first.
                       backImage = loadImage(21);
                       prepareResults();
                       setSoftKeys(1, -1);
                       break enterScreen;
                   case 12:
                       // The exit confirm opens on item 91, which returns to the menu.
                       menuIndex = 1;

                       setSoftKeys(1, 2);
                       break enterScreen;
                   case 42:
                   case 43:
                   case 44:
                   case 45:
                   case 46:
                       // Screens 42 to 46 map to stringTable[0] to [4], e.g. 44 gives
                       // stringTable[2]. The text is wrapped 8 pixels narrower than screenWidth.
                       wrapText(stringTable[0 + newScreen - 42], screenWidth - 8);
                       setSoftKeys(-1, 2);
                       break enterScreen;
                   case 41:
                       showText(45, screenWidth - 8);
                       setSoftKeys(-1, 2);
                       break enterScreen;
                   case 9:
                       setSoftKeys(1, 2);
                       break enterScreen;
                   case 11:
                       scrollX = 0;
                       showText(44, screenWidth - 8);
                       // The about text ends with the version read from the MIDlet-Version
                       // property.
                       addLine("\nVersion " + HostGame.hInstance.getAppProperty("MIDlet-Version"));

                       setSoftKeys(-1, 2);
                       break enterScreen;
                   case 1013:
                       showText(44, screenWidth - 8);
                       // The credits start one screen below the top and scroll up.
                       lineOffset = -screenHeight;
                       endingShown = true;
                       soundManager.playSound(8, true);
                       setSoftKeys(-1, 5);
                       break enterScreen;
                   case 1014: {
                           loadMenuImages();
                           loadBackground();
                           int startX = bgWidth / 2 - (screenWidth >> 1);
                           actorX = startX;
                           scrollX = startX;
                           scrollTarget = startX;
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

                   // Shared setup for screens 16 and 17: logo, scene background, player sprite,
                   // pointer arrow, and the player's box.
                   logoImage = loadImage(32);
                   loadBackground();
                   alignedX = 0;

                   for (int ri = 0; ri < 1; ri++)
                   {
                       sprites[0][0] = loadImage(31);
                   }

                   arrowImages[0] = loadImage(30);

                   int mode;
                   // mode is the player's column and slotValue the box: column 2 with playerSlot
                   // 13 gives box 0.
                   int slotValue = parentSlot(mode = roundReached[playerSlot], playerSlot);

                   assignCards(mode, slotValue);

                   sceneVisible = true;

                   scrollX = 0;
                   actorX = 0;
                   pointerX = 0;
               }

               tickAndRepaint();
               splashShown = true;
               // The new id is published only after loading, so runFrame and paint see it once its
               // resources exist.
               currentScreen = newScreen;
               frameCount = 0;
               startTime = System.currentTimeMillis();
               // Keys are reset so the press that caused the change is not read again on the new
               // screen.
               resetAllKeys();
           }
           catch (Exception ex)
           {
           }

           // Cleared even when an exception skipped the rest of the switch.
           drawEnabled = false;
           loadingScreenShown = false;
       }

    public static int textY;

    /**
     * Background last loaded by loadBackground; onPause and openPauseMenu save it so it can be
     * restored.
     */
    public static int bgIndex = 0;
    public static int prevBgIndex = 0;

    /**
     * Indexed [roundReached][segmentsStarted]; updateDifficulty compares a stat with the entry.
     */
    public static final byte[][] levelRules = {{1, 1, 1}, {1, 2, 1}, {2, 2, 2}, {2, 3, 2}, {3, 2, 3}, {3, 3, 3}};
    public static int hintCount = 0;

    /**
     * X offsets within the high-score panel of the rank, score, rating and name columns.
     */
    private static int[] highScoreColumnX = {6, 34, 61, 95};
    /**
     * X offsets within the stats panel of the rank, name and two-line title columns.
     */
    private static int[] statsColumnX = {6, 38, 95};

    /**
     * Names parallel to highScores; insertHighScore shifts both together.
     */
    private static String[] highScorePlayers = {"Alex", "Robin", "Casey", "Jordan", "Morgan", "Taylor", "Sam"};
    /**
     * 1-based place from rankForScore, or -1; insertHighScore stores it as the rating.
     */
    private static int placement;
    private static int pairIndex;
    /**
     * Two-line title shown on the player's row of the stats screen, picked by pairIndex.
     */
    private static String[][] lyricPairs = {{"Your", "Love"}, {"Take Me", "Out"}, {"See My", "Tears"}, {"All I", "Need"},
            {"Like", "A Breeze"}};
    private static String[][] contestantInfo = {{"Mylie", "Promises", ""}, {"Leone M", "Beat", "Attack"},
            {"Janette", "Ruby", "True"}, {"Lollo", "Trouble", "Time"}, {"D10", "Heart", "Control"}};

    /**
     * Descending score limits shared by scoreRating and rankForScore.
     */
    private static int[] scoreThresholds = {18000, 16000, 14000, 12000, 0};
    /**
     * Points earned in each of the three segments, added to by handleHit and read by
     * simulateRound.
     */
    private static int[] segmentScores = new int[3];
    /**
     * Rows are selected through segmentSkills, and columns by difficulty 0..2.
     */
    private static final int[][] judgeWeights = {{154, 274, 414}, {100, 210, 300}, {260, 320, 480}, {134, 264, 414}, {414, 414, 414}};
    /**
     * 0 to 2; selects the spawnPatterns row and the judgeWeights column.
     */
    public static int difficulty=0;
    private static boolean firstLaunch = true;
    private boolean inputLocked = false;
    private static boolean nameSet;
    private static boolean pendingReset;
    private static boolean resultsShown;
    public static long playTime;
    public static int subState;

public final void tickAndRepaint() {
        // Animation advances only once splashShown is set.
        if (splashShown) {
            animStep++;

            repaint();
        }

    }

    private static int scoreRating(int score) {
        // The first threshold at or below the score decides: 17000 rates 2 and 500 rates 5. A
        // negative score matches none and gives -1.
        for (int i = 0; i < scoreThresholds.length; i++) {
            if (score >= scoreThresholds[i]) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Keeps highScores sorted from high to low, with highScorePlayers as a parallel array. Strict >
     * places a tied score below the existing entries. Inserting shifts the rows down and drops the
     * last one. Returns -1 when the score does not beat any entry, and nothing changes in that
     * case.
     */
    private static int insertHighScore(int score, String name) {
        int insertPos = -1;
        for (int i = 0; i < highScores.length; i++) {
            // Strict > puts the new score after equal ones: 14500 into the defaults lands at index
            // 1.
            if (score > highScores[i][0]) {
                insertPos = i;
                break;
            }
        }
        if (insertPos != -1) {
            for (int i = highScores.length - 1; i > insertPos; i--) {
                highScores[i][0] = highScores[i - 1][0];
                highScores[i][1] = highScores[i - 1][1];
                highScorePlayers[i] = highScorePlayers[i - 1];
            }
            highScores[insertPos][0] = score;
            // Only places 1 to 5 are stored; anything else becomes -1, which drawHighScores shows
            // as "-".
            if (placement > 0 && placement <= contestantInfo.length) {
                highScores[insertPos][1] = placement;
            } else {
                highScores[insertPos][1] = -1;
            }
            highScorePlayers[insertPos] = name;
        }
        return insertPos;
    }

    private void drawHighScores(Graphics graphics) {
        int panelW = backImage.getWidth();
        // backImage holds a 15 px header, one 10 px row and a footer, so each extra entry adds 10
        // px.
        int panelH = backImage.getHeight() + 10 * (highScores.length - 1);
        int panelX = (GameCanvasBase.screenWidth - panelW) / 2;
        // Centres the panel between the banner's bottom (menuTop + charHeight + 8) and the
        // soft-key bar.
        int panelY = (menuTop + GameCanvasBase.charHeight + 8 + GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight - panelH) / 2;
        drawPanel(graphics, GameCanvasBase.stringTable[70], true);
        graphics.setClip(panelX, panelY, panelW, 15);
        graphics.drawImage(backImage, panelX, panelY, 20);
        panelY += 15;
        for (int i = 0; i < highScores.length; i++) {
            graphics.setClip(panelX, panelY, panelW, 10);
            // Drawing the image 15 px higher shows its row strip inside this 10 px clip, repeating
            // it for every entry.
            graphics.drawImage(backImage, panelX, panelY - 15, 20);
            // Text sits at the row's middle plus 1 px, anchored HCENTER|VCENTER.
            GameCanvasBase.drawText(graphics, new StringBuffer().append("").append(i + 1).append("").toString(), panelX + highScoreColumnX[0], panelY + 5 + 1, 3);
            GameCanvasBase.drawText(graphics, new StringBuffer().append("").append(highScores[i][0]).append("").append("k").append("").toString(), panelX + highScoreColumnX[1], panelY + 5 + 1, 3);
            String rankStr;
            int rankVal = highScores[i][1];
            if (rankVal == -1) {
                rankStr = "-";
            } else {
                rankStr = new StringBuffer().append("").append(rankVal).append("").toString();
            }
            GameCanvasBase.drawText(graphics, rankStr, panelX + highScoreColumnX[2], panelY + 5 + 1, 3);

            GameCanvasBase.drawText(graphics, new StringBuffer().append("").append(highScorePlayers[i]).append("").toString(), panelX + highScoreColumnX[3], panelY + 5 + 1, 3);
            panelY += 10;
        }
        graphics.setClip(panelX, panelY, panelW, backImage.getHeight() - 10 - 15);
        // The footer clip shows what lies below the header and the single row.
        graphics.drawImage(backImage, panelX, panelY - 15 - 10, 20);
    }

    /**
     * Uses strict > against the descending thresholds, unlike scoreRating. A total of exactly
     * 16000 is not above 16000, so it gets 3. Any total of zero or less gives -1.
     */
    private static int rankForScore() {
        // For example, a total of 16500 is above 16000 but not 18000, so it returns 2.
        for (int i = 0; i < contestantInfo.length; i++) {
            if (careerData[13] > scoreThresholds[i]) {
                return i + 1;
            }
        }
        return -1;
    }

    private void prepareResults() {
        placement = rankForScore();
        // Chosen once per visit so the title does not change between paints.
        pairIndex = GameCanvasBase.randomInt(lyricPairs.length);
    }

    private void drawStats(Graphics graphics) {
        int panelW = backImage.getWidth();
        // Same slicing as drawHighScores with a 21 px header and 13 px rows.
        int panelH = backImage.getHeight() + 13 * (contestantInfo.length - 1);
        int panelX = (GameCanvasBase.screenWidth - panelW) / 2;
        int panelY = (menuTop + GameCanvasBase.charHeight + 8 + GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight - panelH) / 2;
        // placement is 1-based, and the player's name and lyric pair appear on that row. With no
        // place (-1) the table is shown as it is.
        int playerRow = placement > 0 ? placement - 1 : contestantInfo.length;
        drawPanel(graphics, GameCanvasBase.stringTable[71], true);
        graphics.setClip(panelX, panelY, panelW, 21);
        graphics.drawImage(backImage, panelX, panelY, 20);
        panelY += 21;
        for (int i = 0; i < contestantInfo.length; i++) {
            graphics.setClip(panelX, panelY, panelW, 13);
            graphics.drawImage(backImage, panelX, panelY - 21, 20);
            GameCanvasBase.drawText(graphics, new StringBuffer().append("").append(i + 1).append("").toString(), panelX + statsColumnX[0], panelY + 6 + 1, 3);

            // Rows above the player's place come from the table as-is, rows below are shifted down by one
            String artistName;
            // With placement 2, row 0 shows contestant 0, row 1 the player, and row 2 contestant
            // 1, so the last contestant drops off.
            if (playerRow > i) {
                artistName = contestantInfo[i][0];
            } else if (playerRow < i) {
                artistName = contestantInfo[i - 1][0];
            } else {
                artistName = playerName;
            }
            GameCanvasBase.drawText(graphics, artistName, panelX + statsColumnX[1], panelY + 6 + 1, 3);
            String titleLine1;
            if (playerRow > i) {
                titleLine1 = contestantInfo[i][1];
            } else if (playerRow < i) {
                titleLine1 = contestantInfo[i - 1][1];
            } else {
                titleLine1 = lyricPairs[pairIndex][0];
            }
            GameCanvasBase.drawText(graphics, titleLine1, panelX + statsColumnX[2], panelY + 6, 3);

            String titleLine2;
            if (playerRow > i) {
                titleLine2 = contestantInfo[i][2];
            } else if (playerRow < i) {
                titleLine2 = contestantInfo[i - 1][2];
            } else {
                titleLine2 = lyricPairs[pairIndex][1];
            }
            GameCanvasBase.drawText(graphics, titleLine2, panelX + statsColumnX[2], panelY + 6 + GameCanvasBase.charHeight + 1, 17);
            panelY += 13;
        }
        graphics.setClip(panelX, panelY, panelW, backImage.getHeight() - 13 - 21);
        graphics.drawImage(backImage, panelX, panelY - 21 - 13, 20);
    }

    private void drawSummary(Graphics graphics) {
        // Wide enough for 12 characters plus padding.
        int panelW = 12 * (GameFrame.charWidth + 1) + 8;
        int panelH = textBoxHeight(4);
        int panelX = (GameCanvasBase.screenWidth - panelW) / 2;
        int panelY = GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight - panelH;
        drawNodeFrame(graphics, panelX, panelY, panelW, panelH, 12058631);
        for (int i = 0; i < 4; i++) {
            GameCanvasBase.drawText(graphics, nodeName(roundStandings[i][0]), panelX + 4, panelY + 4 + i * (GameCanvasBase.charHeight + 1), 20);
            // Scores are right-aligned with anchor 24, TOP|RIGHT, 4 px inside the box.
            GameCanvasBase.drawText(graphics, new StringBuffer().append("").append(roundStandings[i][1]).append("").append("k").append("").toString(), -4 + panelX + panelW, panelY + 4 + i * (GameCanvasBase.charHeight + 1), 24);
        }
    }

    private void simulateRound() {
        for (int i = 0; i < 4; i++) {
            // The player's total is rebuilt from the three segment scores; every other contestant
            // gets a random score.
            if (roundStandings[i][0] == playerSlot) {
                roundStandings[i][1] = 0;
                // The player's entry is the sum of three hits. segmentsStarted is set to the hit index
                // before updateDifficulty(), and segmentScores[hit] is read only after that call.
                for (int hit = 0; hit < 3; hit++) {
                    int songId = songMap[roundReached[playerSlot]];
                    segmentsStarted = hit; 
                    updateDifficulty();
                    // Each hit's score is segmentScores[hit] scaled by 1000 over a judge weight
                    // picked by the color's segmentSkills row and the difficulty column. For example,
                    // 207 * 1000 / 414 = 500 before the toTicks conversion. Integer division
                    // truncates.
                    int time = segmentScores[hit] * 1000 / judgeWeights[segmentSkills[songId * 3 + hit]][difficulty] ;
                    time = SoundManager.toTicks(time, songId, hit);
                    roundStandings[i][1] += time;
                }
            } else {
                // Computer-controlled contestants get a random score for the stage
                switch (roundReached[playerSlot]) {
                    // Each level raises the base, and later levels narrow the random spread, so
                    // computer scores grow over the tree.
                    case 0:
                        roundStandings[i][1] = 750 + GameCanvasBase.randomInt(600);
                        break;
                    case 1:
                        roundStandings[i][1] = 1200 + GameCanvasBase.randomInt(600);
                        break;
                    case 2:
                        roundStandings[i][1] = 1650 + GameCanvasBase.randomInt(600);
                        break;
                    case 3:
                        roundStandings[i][1] = 2100 + GameCanvasBase.randomInt(600);
                        break;
                    case 4:
                        roundStandings[i][1] = 2350 + GameCanvasBase.randomInt(300);
                        break;
                    case 5:
                        roundStandings[i][1] = 2940 + GameCanvasBase.randomInt(120);
                        break;
                }
            }
        }
    }

    /**
     * Selection sort of roundStandings rows by score, highest first. Only two contestants take part when
     * the queue entry is 5, so only those rows are ordered. Starting maxVal at -1 means any score
     * of zero or more gets picked. On a tie, the earlier row stays ahead. playerPlace ends up as the
     * player's position after sorting.
     */
    private static void sortStandings() {
        int count;
        int maxIndex;
        int maxVal;
        int[] tmpRow = new int[2];
        // At the final only two rows take part, so only those are ordered.
        if (roundReached[playerSlot] == 5) {
            count = 2;
        } else {
            count = 4;
        }
        for (int i = 0; i < count - 1; i++) {
            maxVal = -1;
            maxIndex = -1;
            for (int j = i; j < count; j++) {
                if (roundStandings[j][1] > maxVal) {
                    maxVal = roundStandings[j][1];
                    maxIndex = j;
                }
            }
            tmpRow[0] = roundStandings[i][0];
            tmpRow[1] = roundStandings[i][1];
            roundStandings[i][0] = roundStandings[maxIndex][0];
            roundStandings[i][1] = roundStandings[maxIndex][1];
            roundStandings[maxIndex][0] = tmpRow[0];
            roundStandings[maxIndex][1] = tmpRow[1];
        }
        for (int i = 0; i < count; i++) {
            if (roundStandings[i][0] == playerSlot) {
                playerPlace = i;
            }
        }
    }

    private static void decideResultType() {
        // The winner's margin under a tenth of its score gives 2, over a fifth gives 0, otherwise
        // 1. For example, 2000 against 1850 leaves 150, under 200, so rank is 2.
        if (playerPlace == 0) {
            if (roundStandings[0][1] - roundStandings[1][1] < roundStandings[0][1] / 10) {
                rank = 2;
            } else if (roundStandings[0][1] - roundStandings[1][1] > roundStandings[0][1] / 5) {
                rank = 0;
            } else {
                rank = 1;
            }
        } else if (playerPlace == 1) {
            // Second place close behind gives 5 when near third, 3 when near first, otherwise 4.
            // Lower places leave rank unchanged.
            if (roundStandings[1][1] - roundStandings[2][1] < roundStandings[1][1] / 10) {
                rank = 5;
            } else if (roundStandings[0][1] - roundStandings[1][1] < roundStandings[0][1] / 10) {
                rank = 3;
            } else {
                rank = 4;
            }
        }
    }

    private static void addRoundEarnings() {
        // Adds the score in row playerPlace of the current standings.
        careerData[13] += roundStandings[playerPlace][1];
    }    
    
    private void showLoadingScreen() {
        // The flag makes paint show the loading screen; changeState clears it once the switch
        // ends.
        loadingScreenShown = true;
        try {
            setSoftKeys(-1, -1);
            // Repaint is requested without waiting, so loading starts at once.
            repaintNow(false);
            return;
        } catch (Exception ex) {
            return;
        }
    }

       
    
    // Enters the paused state: stops sound and shows the pause soft keys
    public final void onPause(){
        // Help screens are not paused, so their text stays open.
        if (isShopState(currentScreen)) {
            return;
        }
        
        // Resets the frame clock so the next sleep is measured from now.
        startTime = System.currentTimeMillis();
        if (paused) {
            return;
        }
        paused = true;
                menuIndex = 0;

 
        if (!dialogOpen) {
            // Soft keys are saved once, before the pause keys replace them.
            saveSoftKeys();
        }
        if (isActionState(currentScreen) && !dialogOpen) {
            openPauseMenu();
        }
        // The title keeps its background index and shows image 4 behind the pause overlay.
        if (currentScreen == 4) 
        {
            prevBgIndex=bgIndex;
            bgImage=loadImage(4);
        }
         soundManager.stopSound(-1);
        setSoftKeys(1, -1);
        // Clears held keys so nothing pressed before the pause acts afterwards.
        GameCanvasBase.releaseAllKeys();


    }
    
    private static void destroyGame(boolean destroy) {
        // The application is told to end before the sound reference is dropped.
        HostGame.hInstance.destroyApp(destroy);
        soundManager = null;
    }

    public boolean isHidden = false;
        
        
        public final synchronized void showNotify()


    {
        // After the getMoreActive return, moreGamesReady is set, so every later show or hide
        // notification does nothing.
        if (exitRequested2 || moreGamesReady){}
        else if (HostGame.getMoreActive)
        {   
            HostGame.getMoreActive = false;
            ready = true;
            moreGamesReady=true;
        }
    
        else
        {
            isHidden = false;
           
            // Regaining visibility also pauses, so play resumes from the pause menu.
            if(ready)onPause();
           
            
        }
    }

    public final synchronized void hideNotify()

    {
         if (exitRequested2 ||moreGamesReady){}
        else
        {   
           // Marking the canvas hidden lets reset keep a run-through's flag while in the
           // background.
           isHidden = true;
                if(ready)onPause();
            }
        
        }
    
    private boolean loadRecords() {
        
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
        // create true makes the store on the first save.
        openRecordStore(true);
        if(recordStore!=null){
           saveFirstRecord();
        closeStore();
        }
        
    }        
    
    private boolean openRecordStore(boolean create) {
        try {
            // Opens the single store named by getStoreName; failure leaves recordStore null.
            recordStore = RecordStore.openRecordStore(getStoreName(), create);
            return true;
        } catch (Exception ex) {
            recordStore = null;
            return false;
        }
    }

    private static void closeStore() {
        try {
            // Failures on close are ignored.
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }    
    
    private static void deleteSaveData() {
        // Memory is cleared first, so the wipe holds even when deleting the store fails, for
        // example when it does not exist.
        resetData();
        try {
            RecordStore.deleteRecordStore("TXF_Data");
        } catch (Exception ex) {
        }
    }
    public static boolean moreGamesReady=false;
    /**
     * Clears only the first cellCount queue entries and the first 15 options, so careerData must
     * hold at least 15.
     */
    private static void resetData() {
        playTime = 0L;
        playerName = "";
        // Only cellCount tree entries and 15 career values are cleared, and all once-only message
        // flags.
        for (int i = 0; i < cellCount; i++) {
            roundReached[i] = 0;
        }
        for (int i = 0; i < 15; i++) {
            careerData[i] = 0;
        }
        for (int i = 0; i < occupied.length; i++) {
            occupied[i] = false;
        }
    }
    public static long frameDelta;
    public static boolean visible;
    public static void runLoop() {
        // Each pass runs at most one frame; runFrame sleeps out the frame time itself.
        long then = System.currentTimeMillis();
        while (true) {
            try {
                visible = HostGame.mainFrame.isShown();

                // While the host reports a pause, the loop polls every 150 ms until the frame is
                // shown again.
                if (HostGame.boIsPaused) {
                    Thread.sleep(150L);
                    if ((HostGame.mainFrame).isShown()) {
                        HostGame.boIsPaused = false;
                    }                    
                }
                   else 
                {
                if (!(HostGame.mainFrame).isShown()) {
                    // A hidden frame stops sound, unless the more-games link is active, and idles.
                    if (!HostGame.getMoreActive) {
                        soundManager.stopSound(-1);
                    }
                    Thread.sleep(150L);

                } 
                else 
                {
                    long currentTime = System.currentTimeMillis();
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
                          // A gap over 2000 ms on the menu or a board is treated as an
                          // interruption, and the hide and show calls pause the game.
                          if (frameDelta > 2000L)
                           {
                             HostGame.mainFrame.hideNotify();
                                   HostGame.mainFrame.showNotify();
                           } 
                        break;
                }
                    // An exception in a pass is swallowed and the loop carries on with the next
                    // one.
                    HostGame.mainFrame.runFrame();
                }
            }}catch (Exception ex) {}}} 

    private static String replaceToken(String text, String token, String replace) {
        String result;
        // Only the first occurrence is replaced: "$a$ $a$" with "x" gives "x $a$".
        int index = text.indexOf(token);
        if (index != -1) {
            result = new StringBuffer().append(text.substring(0, index)).append(replace).append(text.substring(index + token.length())).toString();
        } else {
            result = text;
        }
        return result;
    }

    private String buildMessage(int msgId) {
        String message = GameCanvasBase.stringTable[msgId];
        try {
            // Two passes replace up to two occurrences of the name token.
            for (int i = 0; i < 2; i++) {
                message = replaceToken(message, "$name$", playerName);
            }
        } catch (Exception ex) {
        }
        try {
            // Each token is filled in its own try block, so a failing lookup leaves only that
            // token unreplaced.
            message = replaceToken(message, "$judge$", GameCanvasBase.stringTable[163 + careerData[14]]);
        } catch (Exception ex) {
        }
        try {
            message = replaceToken(message, "$contestant1$", nodeName(roundStandings[0][0]));
        } catch (Exception ex) {
        }
        try {
            message = replaceToken(message, "$contestant2$", nodeName(roundStandings[1][0]));
        } catch (Exception ex) {
        }
        try {
            message = replaceToken(message, "$cscore1$", new StringBuffer().append("").append(roundStandings[0][1]).append("").append("k").append("").toString());
        } catch (Exception ex) {
        }
        try {
            message = replaceToken(message, "$cscore2$", new StringBuffer().append("").append(roundStandings[1][1]).append("").append("k").append("").toString());
        } catch (Exception ex) {
        }
        // At the final only two contestants exist, so tokens 3 and 4 are left as they are.
        if (roundReached[playerSlot] != 5) {
            try {
                message = replaceToken(message, "$contestant3$", nodeName(roundStandings[2][0]));
            } catch (Exception ex) {
            }
            try {
                message = replaceToken(message, "$contestant4$", nodeName(roundStandings[3][0]));
            } catch (Exception ex) {
            }
            try {
                message = replaceToken(message, "$cscore3$", new StringBuffer().append("").append(roundStandings[2][1]).append("").append("k").append("").toString());
            } catch (Exception ex) {
            }
            try {
                message = replaceToken(message, "$cscore4$", new StringBuffer().append("").append(roundStandings[3][1]).append("").append("k").append("").toString());
            } catch (Exception ex) {
            }
        }
        if (songMap != null) {
            try {
                message = replaceToken(message, "$song$", SoundManager.soundNames[songMap[roundReached[playerSlot]]]);
            } catch (Exception ex) {
            }
        }
        try {
            message = replaceToken(message, "$skill$", GameCanvasBase.stringTable[20 + aimRow]);
        } catch (Exception ex) {
        }
        // A second $song$ token is filled here too.
        try {
            int songId = songMap[roundReached[playerSlot]];
            message = replaceToken(message, "$song$", SoundManager.soundNames[songId]);
            message = replaceToken(message, "$skill1$", GameCanvasBase.stringTable[20 + segmentSkills[songId * 3]]);
            message = replaceToken(message, "$skill2$", GameCanvasBase.stringTable[20 + segmentSkills[songId * 3 + 1]]);
        } catch (Exception ex) {
        }
        return message;
    }

    private static void addLine(String line) {
        GameCanvasBase.textLines.addElement(line);
        GameCanvasBase.textLines.addElement(" ");
        // Adds room for three more rows than the text has. With 20 lines, 10 px rows and 180 px
        // visible, maxLineOffset is 230 - 180 = 50.
        GameCanvasBase.maxLineOffset = (GameCanvasBase.textLines.size() + 3) * (GameCanvasBase.charHeight + GameCanvasBase.lineSpacing) - (GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight);
    }

    private static void drawScrollingText(Graphics graphics) {
        // The text area ends 1 px above the soft-key bar.
        int viewH = softKeyBarY - 1;
        int lineH = GameCanvasBase.charHeight + GameCanvasBase.lineSpacing;
        int linesPerView = viewH / lineH;
        int offset = GameCanvasBase.lineOffset - textY;
        int firstIdx = 0;
        // Lines above the view are skipped; a negative first line starts the loop at 0.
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
                int clipH = GameCanvasBase.screenHeight - GameCanvasBase.softKeyBarHeight;
        graphics.setClip(0, 0, GameCanvasBase.screenWidth, clipH);    
        for (int i = firstIdx; i < lastLine; i++) {
            // Lines are placed at textY plus their row, moved up by lineOffset, and centred with
            // anchor 17 (TOP|HCENTER).
            GameCanvasBase.drawText(graphics, GameCanvasBase.textLines.elementAt(i).toString(), GameCanvasBase.screenWidth / 2, textY + lineH * i - GameCanvasBase.lineOffset, 17);
        }
        graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        // Scroll bar track and thumb
        graphics.setColor(0);
        int sbH = GameCanvasBase.screenHeight - 2 - GameCanvasBase.softKeyBarHeight;
        graphics.fillRect(GameCanvasBase.screenWidth - 4, 1, 3, sbH);
        // Thumb height is proportional to the share of lines visible. Its position follows lineOffset
        // over maxLineOffset.
        int thumbH = sbH * (linesPerView + 1) / GameCanvasBase.textLines.size();
        int thumbY = GameCanvasBase.maxLineOffset > 0 ? (sbH - thumbH) * GameCanvasBase.lineOffset / GameCanvasBase.maxLineOffset : 0;
        graphics.setColor(16777215);
        graphics.fillRect(GameCanvasBase.screenWidth - 4, 1 + thumbY, 3, thumbH);
    }

    private void loadFirstRecord() {
        RecordEnumeration enumeration;
        try {
            if (recordStore.getNumRecords() > 0) {
                // loadedPakIndex is reset before loadState reads resourceBuffer. A failure leaves the
                // in-memory state unchanged.
                GameCanvasBase.loadedPakIndex = -1;
                enumeration = recordStore.enumerateRecords(null, null, false);
                if (enumeration.hasNextElement()) {
                    int id = enumeration.nextRecordId();
                    // The record is copied into resourceBuffer at offset 0, so the buffer must be
                    // at least the record's size.
                    recordStore.getRecord(id, GameCanvasBase.resourceBuffer, 0);
                    loadState(GameCanvasBase.resourceBuffer);
                }
                enumeration.destroy();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void saveFirstRecord() {
        // A null result from saveState makes data.length throw inside the try below, so nothing is
        // written.
        byte[] data = saveState();
        RecordEnumeration enumeration;
        try {
            if (recordStore.getNumRecords() > 0) {
                enumeration = recordStore.enumerateRecords(null, null, false);
                if (enumeration.hasNextElement()) {
                    int id = enumeration.nextRecordId();
                    // The first record is overwritten in place, so the store keeps a single save.
                    recordStore.setRecord(id, data, 0, data.length);
                }
                enumeration.destroy();
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

	/**
	 * Written first by saveState and compared byte by byte by loadState.
	 */
	private static final byte[]   header             =
	{
	        'V', '1', '2'
	                };
	public static int             extraBonus;
	private String                message;
	private boolean               msgRepeat              = false;
	/**
	 * Ticker x in 8.8 fixed point; the low 8 bits are the fraction.
	 */
	private int                   msgX               = 0;
	private int                   msgY               = 0;
	/**
	 * Left limit in whole pixels, shifted to fixed point when compared.
	 */
	private int                   msgMinX            = 0;
	private int                   msgSpeed           = 0;
	/**
	 * Remaining milliseconds of the actor's blink frame.
	 */
	private static long           pulseTimer;
	private static int            pointerY;
	/**
	 * Per-cell state of the current script layer: done flags, start positions, timers, sway phases
	 * and once-only flags. loadGrid and the layer change rebuild them.
	 */
	private static boolean[]      cellDone;
	private static int[]          cellPositions;
	private static long[]         cellTimers;
	private static int[]          cellSwayPhases;
	private static boolean[]      cellFlags;

	/**
	 * Serializes the game data into a byte array. Returns null if some error
	 * occurs while writing.
	 * 
	 */
	private static byte[] saveState()
	{
		try
		{
			// The layout is fixed and must match loadState field for field: header 3 bytes, sound
			// 1, play time 8, hardMode 1, name 14, slot 4, career 60, tree 256, song map 24, flags
			// 7, scores 56, names 98, rank 4, which is 536 bytes.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			// Program version data code
			dos.write( header, 0, header.length );

			// General data items
			dos.writeBoolean( SoundManager.isEnabled() );
			dos.writeLong( totalPlayTime );
			dos.writeBoolean( hardMode );

			// Player name, padded with spaces to 7 characters
			char[] name = playerName.toCharArray();
			// writeChar writes two bytes per character; names over 7 characters lose the rest.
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
			dos.writeInt( playerSlot );

			// Every array is written by its current length, so changing any length changes the
			// record layout.
			for( int i = 0; i < careerData.length; i++ )
			{
				dos.writeInt( careerData[i] );
			}
			for( int i = 0; i < roundReached.length; i++ )
			{
				dos.writeInt( roundReached[i] );
			}

			for( int i = 0; i < songMap.length; i++ )
			{
				dos.writeInt( songMap[i] );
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
			// Indexed by highScores.length, so highScorePlayers needs at least as many entries;
			// each name takes 7 chars like the player name.
			for( int i = 0; i < highScores.length; i++ )
			{
				char[] cName = highScorePlayers[i].toCharArray();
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

			return baos.toByteArray();
		}
		catch( Exception e )
		{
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
			// Fields are read in the order saveState writes them. A failure part-way leaves the
			// fields already read changed and returns false.
			totalPlayTime = dis.readLong();
			hardMode = dis.readBoolean();

			// Player name
			playerName = "";
			char currentChar;
			for( int i = 0; i < 7; i++ )
			{
				currentChar = dis.readChar();
				if( currentChar != ' ' )
				{
					// Padding spaces are dropped, and so is any space inside the name.
					playerName += currentChar;
				}
			}

			// Level data
			playerSlot = dis.readInt();

			for( int i = 0; i < careerData.length; i++ )
			{
				careerData[i] = dis.readInt();
			}
			for( int i = 0; i < roundReached.length; i++ )
			{
				roundReached[i] = dis.readInt();
			}

			for( int i = 0; i < songMap.length; i++ )
			{
				songMap[i] = dis.readInt();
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
				highScorePlayers[i] = "";
				for( int j = 0; j < 7; j++ )
				{
					currentChar = dis.readChar();
					if( currentChar != ' ' )
					{
						highScorePlayers[i] += currentChar;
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
		// The same store name is used by deleteSaveData.
		return "TXF_Data";
	}

	private void showMessage( String msg, boolean repeat, boolean top,
			int speed )
	{
		message = msg;
		msgRepeat = repeat;
		msgSpeed = speed;
		// The ticker starts 10 px off the right edge, in fixed point.
		msgX = ( screenWidth + 10 ) << 8;
		if( top )
		{
			msgY = charHeight;
		}
		else
		{
			msgY = ( screenHeight - softKeyBarHeight ) - 1;
		}
		// Estimated width of the text, negated, so it scrolls fully off the left edge: 20
		// characters at width 6 give -130.
		msgMinX = ( ( ( charWidth * message.length() ) + 10 ) * -1 );
	}

	private void updateMessage()
	{
		if( msgX > ( msgMinX << 8 ) )
		{
			// Speed 2 with a 50 ms frame moves 512 fixed-point units, which is 2 px per frame or
			// 40 px per second.
			msgX -= ( ( ( (int) ( timeStep << 8 ) * ( msgSpeed << 8 ) ) / 12800 ) );
		}
		else if( msgRepeat )
		{
			// A repeating ticker restarts from the right; a one-shot ticker is cleared.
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
			// Adds 2 px before dropping the fraction, and anchors the text by its bottom-left
			// corner.
			GameCanvasBase.drawText( g, message, ( msgX + 512 ) >> 8, msgY,
					Graphics.BOTTOM | Graphics.LEFT );
		}
	}

	private void loadBackground( int n )
	{
		bgImage = loadImage( n );
		// Remembered so the pause menu can reload this background afterwards.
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
		int firstTileX;
		g.setClip( 0, 0, screenWidth, screenHeight );
		g.setColor( 0xCE, 0xBD, 0x9C );
		g.fillRect( 0, 0, screenWidth, screenHeight );
		// tile the background image horizontally
		if( judgeSceneShown )
		{
			// Tiles start at or left of 0: bgWidth 100 and scrollX 30 give a first tile at -70,
			// then 30 and 130.
			firstTileX = scrollX % bgWidth;
			if( firstTileX > 0 )
			{
				firstTileX -= bgWidth;
			}
			for( int offset = firstTileX; offset < screenWidth; offset += bgWidth )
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
			// Screens 16 to 19 add halfScreenWidth to the offset, as toScreenX does.
			startX = -scrollX + halfScreenWidth;
		}
		else
		{
			startX = -scrollX;
		}
		if( inPractice || ( currentScreen == 13 ) || flagR )
		{
			// In the hub, creation and the player scene the image's bottom is anchored on the
			// soft-key bar's top.
			g.drawImage( bgImage, startX, ( screenHeight - softKeyBarHeight ) - scrollY,
					Graphics.BOTTOM | Graphics.LEFT );
			return;
		}
		// Other screens draw the background from the top edge, scrolled by scrollX and scrollY.
		g.drawImage( bgImage, startX, -scrollY, Graphics.TOP | Graphics.LEFT );
	}

	private void openPauseMenu()
	{
		menuIndex = 0;
		// Soft keys are saved only when not paused, so a set saved earlier is kept; closePauseMenu
		// restores them.
		if( !paused )
		{
			saveSoftKeys();
		}
		if( songInProgress )
		{
			// During a song the menu offers restart instead of resume.
			canInput = false;
		}
		returnScreen = currentScreen;
		// Saved so closePauseMenu can return to the same page.
		savedMessagePage = messagePage;
		if( bgImage == null )
		{
			prevBgIndex = -1;
		}
		else
		{
			// The old image is dropped and memory freed before image 4 is loaded, so the two are
			// not held together. prevBgIndex -1 tells closePauseMenu there is nothing to restore.
			bgImage = null;
			HostGame.FreeMemory();
			prevBgIndex = bgIndex;
		}
		// Image 4 is the backdrop of the in-game menu.
		bgImage = loadImage( 4 );
		dialogOpen = true;
		soundManager.stopSound( -1 );
		setSoftKeys( 1, -1 );
	}

	private void closePauseMenu()
	{
		frameMillis = 16;
		if( messageVisible )
		{
			// layoutMessage counts pages by adding to messagePageCount and resets messagePage, so
			// the count is zeroed first and the saved page is restored afterwards.
			messagePageCount = 0;
			showText( messageId );
			messagePage = savedMessagePage;
		}
		restoreSoftKeys();
		if( !songInProgress )
		{
			// Reloads the background noted by openPauseMenu; skipped while songInProgress is set.
			if( prevBgIndex != -1 )
			{
				// Restore the original background image
				bgImage = null;
				HostGame.FreeMemory();
				bgImage = loadImage( prevBgIndex );
			}
		}
		dialogOpen = false;
		// Resume is possible again once the menu is closed.
		canInput = true;
		if( ( currentScreen == 13 )
				|| ( currentScreen == 16 ) )
		{
			// Screens 13 and 16 restart sound 8, since opening the menu stopped it.
			soundManager.playSound( 8, true );
		}
	}

	private void drawActor( Graphics g )
	{
		int x;
		if( introShown )
		{
			// After restartLevel the actor is drawn one screen further left.
			x = ( toScreenX( actorX ) - ( singerWidth >> 1 ) ) - screenWidth;
		}
		else
		{
			x = toScreenX( actorX ) - ( singerWidth >> 1 );
		}
		// An actor fully off-screen is not drawn.
		if( ( x < ( 0 - singerWidth ) ) || ( x > screenWidth ) )
		{
			return;
		}
		// The figure's bottom rests on the soft-key bar with 2 px overlap, raised by scrollY and
		// moved by the sway in actorY.
		int y = ( ( ( softKeyBarY - singerHeight ) - scrollY ) + actorY ) + 2;
		int bgIndex = careerData[1];
		int needleIndex = careerData[3];
		int arrowIndex = careerData[4];
		int bgIndex2 = careerData[6];
		// Row 1 of the hair image is drawn first, behind the body.
		GameCanvasBase.drawTile( g, x + 6, ( ( y - 14 ) + 21 )
				, 1, 2, bgIndex2, 1, singerHairImage );
		GameCanvasBase.drawTile( g, x, y, 1, 1, 0, bgIndex, singerBodyImage );
		if( pulseTimer <= 0 )
		{
			// When randomInt(200) returns 0, a 500 ms blink frame starts; it counts down by
			// timeStep on each draw.
			if( GameCanvasBase.randomInt( 200 ) == 0 )
			{
				pulseTimer = 500;
			}
		}
		if( pulseTimer > 0 )
		{
			pulseTimer -= timeStep;
			// Eye frames come in pairs: needleIndex * 2 is open, plus one is the blink.
			GameCanvasBase.drawTile( g, x + 31, y + 15, 1, 2, 0,
					( needleIndex * 2 ) + 1, singerEyesImage );
		}
		else
		{
			GameCanvasBase.drawTile( g, x + 31, y + 15, 1, 2, 0,
					needleIndex * 2, singerEyesImage );
		}
		GameCanvasBase.drawTile( g, x + 37, y + 24, 1, 1, 0, arrowIndex,
				singerMouthImage );
		// Drawn last so row 0 of singerHairImage lies over the pieces above. Row 1 was drawn first,
		// behind them.
		GameCanvasBase
				.drawTile( g, x + 6, y - 14, 1, 2, bgIndex2, 0, singerHairImage );
	}

	private void drawPlayerEffects( Graphics g )
	{
		int x = toScreenX( pointerX );
		// The arrow is drawn only while it overlaps the screen horizontally.
		if( ( ( x - ( arrowImages[0].getWidth() >> 1 ) ) > ( 0 - arrowImages[0]
				.getWidth() ) )
				&& ( ( x - ( arrowImages[0].getWidth() >> 1 ) ) <= screenWidth ) )
		{
			g.setClip( 0, 0, screenWidth, screenHeight );
			g.drawImage( arrowImages[0], x - ( arrowImages[0].getWidth() >> 1 ),
					( ( softKeyBarY - arrowImages[0].getHeight() ) - pointerY ) + 2,
					Graphics.TOP | Graphics.LEFT );
		}
	}

	private static int toScreenX( int localX )
	{
		// Equals 2 * (localX - scrollX) + halfScreenWidth. With localX 100, scrollX 30 and halfScreenWidth 0 it
		// gives 140.
		return localX + ( ( localX - scrollX ) - scrollX ) + halfScreenWidth;
	}

	private void drawNameEntry( Graphics g )
	{
		if( !( playerName.length() <= 7 ) )
		{
			return;
		}
		// Drawn only when creationStep is 1 or at least 9.
		if( ( creationStep < 9 ) && ( creationStep != 1 ) )
		{
			return;
		}
		String enterTxt = new String( playerName );
		// Wide enough for 7 glyphs plus padding, placed one banner height below menuTop.
		int w = ( 7 ) * ( glyphWidth + 1 ) + 8;
		int h = textBoxHeight( 1 );
		int x = ( screenWidth - w ) >> 1;
		int y = menuTop + textBoxHeight( 1 );
		drawNodeFrame( g, x, y, w, h, 12058631 );
		if( creationStep == 9 )
		{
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
		// Labels start at a sixteenth of the width and bars at five eighths: 176 px gives 11 and
		// 110.
		int x = width >> 4;
		int barX = ( width >> 3 ) * 5;
		// The bar image holds two rows, empty and filled, so a row is half its height.
		int rowH = barImage.getHeight() >> 1;
		// Six rows (header plus five bars) end just above the soft-key bar, leaving charHeight + 2
		// below them.
		int y = ( ( ( screenHeight - softKeyBarHeight ) - charHeight ) - 2 )
				- ( rowH * 6 );
		g.setClip( 0, 0, screenWidth, screenHeight );
		if( currentScreen == 13 )
		{
			// During creation the header shows the points left to spend.
			GameCanvasBase
					.drawText(
							g,
							stringTable[103] + ": "
									+ pointsLeft,
							barX + barImage.getWidth(),
							y + ( rowH / 2 ),
							Graphics.RIGHT | Graphics.VCENTER );
		}
		else if( showingResult )
		{
			canInput = true;
			String scoreText;
			// "$score$" is a placeholder replaced by the points earned in the
			// current level
			if( roundPoints >= aimTable[aimRow][cardTypeMap[roundReached[playerSlot]]] )
			{
				scoreText = replaceToken( stringTable[66],
						"$score$", "" + roundPoints );
			}
			else
			{
				scoreText = replaceToken( stringTable[67],
						"$score$", "" + roundPoints );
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
		// careerData needs at least 13 entries for the five bar values read at 8 + i.
		for( int i = 0; i < 5; i++ )
		{
			GameCanvasBase.drawText( g, stringTable[20 + i], x,
					y + ( rowH / 2 ),
					Graphics.LEFT | Graphics.VCENTER );
			GameCanvasBase.drawTile( g, barX, y, 1, 2, 0, 0, barImage );
			// Each bar has three segments, and segment j is filled when the value is at least j.
			// The hub uses picks; creation uses careerData.
			for( int j = 1; j <= 3; j++ )
			{
				if( inPractice )
				{
					if( picks[i] >= j )
					{
						GameCanvasBase.drawTile( g, barX
								+ ( ( ( j - 1 ) * barImage.getWidth() ) / 3 ), y,
								3, 2, j - 1, 1, barImage );
					}
				}
				else if( careerData[8 + i] >= j )
				{
					GameCanvasBase.drawTile( g, barX
							+ ( ( ( j - 1 ) * barImage.getWidth() ) / 3 ), y, 3,
							2, j - 1, 1, barImage );
				}
			}
			// On a pass, the segment at position picks[i] (the one about to be earned) blinks
			// while blinkTimer runs, then stays solid.
			if( showingResult && ( i == aimRow ) )
			{
				if( roundPoints >= aimTable[aimRow][cardTypeMap[roundReached[playerSlot]]] )
				{
					if( blinkTimer > 0 )
					{
						if( ( ( currentTime / 600 ) % 2 ) == 1 )
						{
							GameCanvasBase
									.drawTile(
											g,
											barX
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
										barX
												+ ( ( picks[i] * barImage
														.getWidth() ) / 3 ), y,
										3, 2, picks[i], 1, barImage );
					}
				}
			}
			// In the hub, rows that cannot be chosen get a marker left of their bar.
			if( ( currentScreen == 15 ) && !showingResult && !offered[i] )
			{
				g.setClip( 0, 0, screenWidth, screenHeight );
				g.drawImage( practiceMarkerImage, ( barX + 10 ) - ( cursorWidth + 2 ), y
						+ ( rowH / 2 ), Graphics.LEFT | Graphics.VCENTER );
			}
			if( i == cursorIndex && !showingResult )
			{
				drawCursor( g, barX - ( cursorWidth + 2 ), y + ( rowH / 2 ),
						Graphics.LEFT | Graphics.VCENTER );
			}
			y += rowH;
		}
	}

	private static void drawFlash( Graphics g )
	{
		if( buttonMask != 0 )
		{
			// Hints flash on for 600 ms and off for 600 ms.
			if( ( ( currentTime / 600 ) % 2 ) == 1 )
			{
				// The bottom arrow sits just above the soft-key bar; the side arrows are placed at
				// half that height.
				int bottomArrowY = ( screenHeight - directionArrowsImage.getHeight() ) - softKeyBarHeight;
				// Bits 1, 2, 4 and 8 light the top, bottom, left and right arrows. directionArrowsImage
				// holds 4 frames side by side, so one arrow is a quarter of its width.
				if( ( buttonMask & 1 ) != 0 )
				{
					GameCanvasBase.drawTile( g, ( screenWidth >> 1 )
							- ( directionArrowsImage.getWidth() >> 3 ), 0, 4, 1, 2, 0,
							directionArrowsImage );
				}
				if( ( buttonMask & 2 ) != 0 )
				{
					GameCanvasBase.drawTile( g, ( screenWidth >> 1 )
							- ( directionArrowsImage.getWidth() >> 3 ), bottomArrowY, 4,
							1, 3, 0, directionArrowsImage );
				}
				if( ( buttonMask & 4 ) != 0 )
				{
					GameCanvasBase.drawTile( g, 0, bottomArrowY >> 1, 4, 1, 0, 0,
							directionArrowsImage );
				}
				if( ( buttonMask & 8 ) != 0 )
				{
					GameCanvasBase.drawTile( g, screenWidth
							- ( directionArrowsImage.getWidth() / 4 ), bottomArrowY >> 1,
							4, 1, 1, 0, directionArrowsImage );
				}
			}
		}
	}

	private static void drawPanels( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		// The two panels are centred on the first and third quarters of the width.
		int quarter = screenWidth >> 2;
		int layoutTop = ( ( screenHeight - singerChoiceImage.getHeight() ) - softKeyBarHeight ) >> 1;
		// singerChoiceImage holds both panels side by side; frame 0 is drawn left and frame 1
		// right.
		GameCanvasBase.drawTile( g, quarter - ( singerChoiceImage.getWidth() >> 2 ),
				layoutTop, 2, 1, 0, 0, singerChoiceImage );
		GameCanvasBase.drawTile( g, ( quarter * 3 )
				- ( singerChoiceImage.getWidth() >> 2 ),
				layoutTop, 2, 1, 1, 0, singerChoiceImage );
		// careerData[0] == 1 highlights the right panel; any other value highlights the left one.
		if( careerData[0] == 1 )
		{
			GameCanvasBase.drawTile( g, ( quarter * 3 )
					- ( directionArrowsImage.getWidth() >> 3 ),
					layoutTop + singerChoiceImage.getHeight(), 4, 1, 2, 0, directionArrowsImage );
			return;
		}
		GameCanvasBase.drawTile( g, quarter - ( directionArrowsImage.getWidth() >> 3 ),
				layoutTop + singerChoiceImage.getHeight(), 4, 1, 2, 0, directionArrowsImage );
	}

	private void randomizeAppearance()
	{
		int old;
		// Seeded from the clock so each roll differs.
		GameCanvasBase.seedRandom( System.currentTimeMillis() );
		// The four tile indexes used by drawActor restart at frame 0.
		careerData[1] = ( careerData[6] = ( careerData[3] = ( careerData[4] = 0 ) ) );
		// pick new values that differ from the previous ones
		old = careerData[2];
		do
		{
			careerData[2] = GameCanvasBase.randomInt( 6 );
		}
		while( old == careerData[2] );
		old = careerData[7];
		do
		{
			careerData[7] = GameCanvasBase.randomInt( 5 );
		}
		while( old == careerData[7] );
		// The new colours are applied by reloading the four layers.
		loadMenuImages();
	}

	private static void resetCells()
	{
		// Only the first cellCount entries are cleared, so cellCount must not exceed
		// roundReached.length.
		for( int i = 0; i < cellCount; i++ )
		{
			roundReached[i] = 0;
		}
		for( int i = 0; i < 6; i++ )
		{
			// The song map becomes 0, 1, 2, 0, 1, 2.
			songMap[i] = i % 3;
		}
	}

	private void loadGrid( int[][][] grid )
	{
		scrollX = 0;
		actorX = 0;
		pointerX = 0;
		System.currentTimeMillis();
		busy = true;
		this.grid = grid;
		currentLayer = 0;
		loaded = false;
		// Per-cell arrays are sized to layer 0; runScript rebuilds them for each later layer.
		cellDone = new boolean[this.grid[currentLayer].length];
		cellPositions = new int[this.grid[currentLayer].length];
		cellTimers = new long[this.grid[currentLayer].length];
		cellSwayPhases = new int[this.grid[currentLayer].length];
		cellFlags = new boolean[this.grid[currentLayer].length];
		for( int i = 0; i < this.grid[currentLayer].length; i++ )
		{
			cellFlags[i] = false;
		}
		messagePageTimer = 0;
		for( int i = 0; i < this.grid[currentLayer].length; i++ )
		{
			cellDone[i] = false;
		}
	}



    private static Image pauseImage;

    /**
     * Round clock in milliseconds that spawn and fall times are measured against; reset to 0 when
     * a round starts.
     */
    public static long elapsed = 0L;

    private static long angle = 0L;

    private static int turnCount = 0;

    private static int angleDeg = 0;

    /**
     * Default message panel width, set to the screen width in the constructor.
     */
    private static int defaultWidth;

    private static int[] offsetX;

    private static int[] offsetY;

    /**
     * Pixels moved this frame by a walk cell, trimmed on the last step so the walk lands on its
     * target.
     */
    private static int stepDelta;

    /**
     * Size and position of the message panel, set by layoutMessage and used by paintMessageLog.
     */
    private static int panelWidth;

    private static int panelHeight;

    private static int panelY;

    private static int panelX;

    public static int stageNumber;

    public static int selection = -1;

    public static int messageIndex = 0;

    public static int bgHeight = 0;

    /**
     * Countdown text drawn by paintDialog; a newline splits it into two lines.
     */
    public static String dialogText;

    /**
     * When set, text cells do not snap the view to a page.
     */
    private static boolean skipPageSnap;


    public static int aimColumn = 0;

    public static int activeCount;

    /**
     * Set at the start of modes 2 and 4; updateTimers clears it after three 300 ms flash steps.
     */
    public static boolean aiming = false;

    /**
     * While set, the boards draw the flash frame instead of live items.
     */
    public static boolean segmentEnding = false;

    private static int totalComboBonus = 0;

    /**
     * Hits in a row, capped at 10; markCellMissed resets it.
     */
    private static int comboBonus = 0;

    public static int roundStage = 0;

    private static int roundBonus;


    /**
     * {moveType, range} pairs picked at random by updateTimers: type 2 walks left by up to the
     * negative range, type 3 right by up to the positive range.
     */
    public int[][] movePatterns = {{2, -360}, {3, 360}, {2, -240}, {3, 240}, {2, -120}, {3, 120}};

    /**
     * 函数：runScript() 函数作用：执行一组动作脚本（action grid），控制动画、文字显示等流程
     * 每帧调用，根据不同的动作类型驱动精灵移动、背景滚动、文字显示等运行时表现
     */
    private void runScript() {
        if (!busy) {
            return;
        }
        // Cells of one layer all run each frame; finished cells are skipped.
        for (int i = 0; i < grid[currentLayer].length; i++) {
            if (cellDone[i])
                continue;
            int action = grid[currentLayer][i][0];
            int argument = grid[currentLayer][i][2];
            int subtype = grid[currentLayer][i][1];
            int value = grid[currentLayer][i][3];
            int extra = grid[currentLayer][i][4];
            switch (action) {
                case 0:
                    // Scene codes mean something only for subtype 4; other subtypes treat them as
                    // -1.
                    if (subtype != 4) {
                        if (argument == -10 || argument == -100 || argument == -11 || argument == -99
                                || argument == -98) {
                            argument = -1;
                        }
                    }
                    // 特殊坐标：-102 左边界，-103 右边界，-104 中点
                    if (argument == -102) {
                        argument = halfScreenWidth;
                        // The flag marks the argument as already absolute, so the scroll branch
                        // below does not shift it by halfScreenWidth a second time.
                        cellFlags[i] = true;
                    } else if (argument == -103) {
                        argument = bgWidth - halfScreenWidth;
                        cellFlags[i] = true;
                    } else if (argument == -104) {
                        argument = bgWidth >> 1;
                        cellFlags[i] = true;
                    }
                    switch (subtype) {
                        case 0:
                            // Subtype 0 places the actor, 1 the pointer, 3 the player figure's
                            // offset, and 4 changes the scene or scroll.
                            actorX = argument;
                            actorY = value;
                            break;
                        case 1:
                            pointerX = argument;
                            pointerY = value;
                            loaded = true;
                            break;
                        case 3:
                            offsetX[careerData[14]] = argument;
                            offsetY[careerData[14]] = value;
                            break;
                        case 4:
                            // -10 tiles background 22, -100 restores the main scene, -11 loads
                            // background 23, -99 hides the scene and -98 shows it.
                            if (argument == -10) {
                                scrollX = 0;
                                loadBackground(22);
                                judgeSceneShown = true;
                                skipPageSnap = false;
                                HostGame.FreeMemory();
                            } else if (argument == -100) {
                                loadBackground();
                                judgeSceneShown = false;
                                skipPageSnap = false;
                                HostGame.FreeMemory();
                            } else if (argument == -11) {
                                scrollX = 0;
                                loadBackground(23);
                                skipPageSnap = true;
                                loaded = false;
                                HostGame.FreeMemory();
                            } else if (argument == -99) {
                                loaded = false;
                                sceneVisible = false;
                            } else if (argument == -98) {
                                loaded = true;
                                sceneVisible = true;
                            } else {
                                // Plain scroll targets are relative and get shifted by halfScreenWidth.
                                // For example, an argument of 100 with a halfScreenWidth of 20 gives a
                                // scrollX of 80.
                                if (!cellFlags[i]) {
                                    argument -= halfScreenWidth;
                                }
                                scrollX = argument;
                            }
                            break;
                        // An unlisted subtype continues without marking the cell done.
                        default:
                            continue;
                    }
                    cellDone[i] = true;
                    break;

                case 9:
                    // The logo animation starts once, and the cell ends when animPhase returns to
                    // 0, about 2400 ms later.
                    if (!cellFlags[i]) {
                        cellFlags[i] = true;
                        resetAnim();
                    }
                    if (animPhase == 0) {
                        cellDone[i] = true;
                    }
                    break;

                case 10:
                    if (grid[currentLayer][i][1] == 4) {
                        break;
                    }
                    if (!cellFlags[i]) {
                        // For example, level 2 shows text 169.
                        if (argument == 167) {
                            argument += (roundReached[playerSlot] % 4);
                        }
                        // Message 178 picks from a block of 15 per level. The base is 178, 193 or
                        // 208, chosen by the thresholds 1200 and 2400 on roundStandings[cardRow][1]. For
                        // example, level 1, j = 4 and a value of 1500 give 193 + 15 + 4 = 212.
                        if (argument == 178) {
                            int level = extra;
                            int j;
                            if (level == 0) {
                                j = GameCanvasBase.randomInt(15 - 15 * level);
                            } else {
                                j = GameCanvasBase.randomInt(15);
                            }
                            if (roundStandings[playerPlace][1] >= 2400) {
                                argument = 208 + 15 * level + j;
                            } else if (roundStandings[playerPlace][1] >= 1200) {
                                argument = 193 + 15 * level + j;
                            } else {
                                argument = 178 + 15 * level + j;
                            }
                        }
                        // At level 0 text 176 becomes 175.
                        if (argument == 176) {
                            switch (roundReached[playerSlot]) {
                                case 0:
                                    argument = 175;
                                    break;
                            }
                        }
                        // The message is laid out once; later frames only page it.
                        showText(argument);
                        cellFlags[i] = true;
                    } else {
                        // Once the message is shown, screen 16 turns pages on its own whenever
                        // messagePageTimer (6000 ms per page) runs out.
                        switch (grid[currentLayer][i][1]) {
                            case 0:
                                if (currentScreen == 16) {
                                    messagePageTimer -= timeStep;
                                    if (messagePageTimer <= 0) {
                                        advanceMessage();
                                    }
                                }
                                break;
                            case 1:
                                loaded = true;
                                if (currentScreen == 16) {
                                    messagePageTimer -= timeStep;
                                    if (messagePageTimer <= 0) {
                                        advanceMessage();
                                    }
                                }
                                break;
                            case 3:
                                if (extra == 4) {
                                    extra = careerData[14];
                                }
                                // judgeSceneShown pulls the view back to 0. Otherwise, unless skipPageSnap
                                // is set, the view snaps to page extra of width screenWidth. An
                                // extra of 4 means page careerData[14].
                                if (judgeSceneShown && scrollX != GameCanvasBase.screenWidth * extra) {
                                    scrollX = 0;
                                } else if (!skipPageSnap && scrollX != GameCanvasBase.screenWidth * extra) {
                                    scrollX = GameCanvasBase.screenWidth * extra;
                                }
                                if (currentScreen == 16) {
                                    messagePageTimer -= timeStep;
                                    if (messagePageTimer <= 0) {
                                        advanceMessage();
                                    }
                                }
                                break;
                        }
                    }
                    // Outside screen 16 pages turn on a confirm key instead of the timer.
                    if (currentScreen != 16) {
                        if (keyDownLatched[4] || keyDownLatched[5]) {
                            advanceMessage();
                        }
                    }
                    // The cell ends once the last page has closed.
                    if (!messageVisible) {
                        cellDone[i] = true;
                    }
                    break;

                case 11:
                    switch (grid[currentLayer][i][1]) {
                        case 0:
                            // The first frame only marks the cell; the wait counts from the next
                            // one. {11,0,2000} ends after about 2000 ms, falling into the subtype
                            // 3 branch to finish.
                            if (!cellFlags[i]) {
                                cellFlags[i] = true;
                                break;
                            } else {
                                cellTimers[i] += timeStep;
                                if (cellTimers[i] < argument)
                                    break;
                            }
                        case 3:
                            cellDone[i] = true;
                            break;
                    }
                    break;

                case 16:
                    // Sorting and choosing the rank happen once; a confirm key closes the summary
                    // and ends the cell.
                    if (!cellFlags[i]) {
                        sortStandings();
                        decideResultType();
                        summaryShown = true;
                        cellFlags[i] = true;
                    }
                    if (keyDownLatched[5] || keyDownLatched[4]) {
                        summaryShown = false;
                        cellDone[i] = true;
                    }
                    break;
                case 15:
                    switch (subtype) {
                        case 0:
                            cellDone[i] = true;
                            break;
                        case 1:
                            loaded = false;
                        case 3:
                            cellDone[i] = true;
                            break;
                    }
                    break;
                case 1:
                    // Action 1 waits argument milliseconds, counted down by timeStep.
                    if (!cellFlags[i]) {
                        cellTimers[i] = argument;
                        cellFlags[i] = true;
                    }
                    cellTimers[i] = cellTimers[i] - timeStep;
                    if (cellTimers[i] <= 0 && cellFlags[i]) {
                        cellDone[i] = true;
                    }
                    break;

                // The scroll subtype slides scrollX left toward the target, stepping by
                // magnitudeBucket of the remaining distance. -105 means one screenWidth to the
                // left of where the slide began. Any other negative target finishes the cell, but
                // this frame's step still applies.
                case 2:
                    if (grid[currentLayer][i][1] == 4) {
                        if (!cellFlags[i]) {
                            cellPositions[i] = scrollX;
                            cellFlags[i] = true;
                        }
                        if (argument == -102) {
                            argument = halfScreenWidth;
                        } else if (argument == -104) {
                            argument = bgWidth >> 1;
                        } else if (argument == -105) {
                            argument = cellPositions[i] - GameCanvasBase.screenWidth;
                        } else if (argument < 0) {
                            cellDone[i] = true;
                        }
                        scrollX -= magnitudeBucket(scrollX - argument);
                        if (scrollX <= argument) {
                            cellDone[i] = true;
                        }
                        break;
                    }
                    if (!cellFlags[i]) {
                        switch (grid[currentLayer][i][1]) {
                            case 0:
                                cellPositions[i] = actorX;
                                break;
                            case 1:
                                cellPositions[i] = pointerX;
                                break;
                        }
                        cellFlags[i] = true;
                    }
                    if (argument == -102) {
                        argument = halfScreenWidth;
                    } else if (argument == -104) {
                        argument = bgWidth >> 1;
                    } else if (argument < 0) {
                        cellDone[i] = true;
                    }
                    // Walks move 70 px per second: a 50 ms frame moves 3 px.
                    stepDelta = (int) (GameFrame.timeStep * 70L / 1000L);
                    cellPositions[i] -= stepDelta;
                    if (cellPositions[i] <= argument) {
                        stepDelta -= argument - cellPositions[i];
                        cellDone[i] = true;
                    }
                    // The sway phase turns 180 degrees per second and wraps at 180, giving a bob
                    // through getSwayOffset.
                    cellSwayPhases[i] += (int) (GameFrame.timeStep * 180L / 1000L);
                    if (cellSwayPhases[i] >= 180) {
                        cellSwayPhases[i] -= 180;
                    }
                    switch (grid[currentLayer][i][1]) {
                        case 0:
                            actorX -= stepDelta;
                            actorY = getSwayOffset(cellSwayPhases[i]);
                            break;
                        case 1:
                            pointerX -= stepDelta;
                            pointerY = getSwayOffset(cellSwayPhases[i]);
                            break;
                    }
                    break;
                case 3:
                    // Mirror of case 2, moving right. Targets -103, -104 and -105 resolve the same
                    // way, with -105 lying one screenWidth to the right.
                    if (grid[currentLayer][i][1] == 4) {
                        if (!cellFlags[i]) {
                            cellPositions[i] = scrollX;
                            cellFlags[i] = true;
                        }
                        if (argument == -103) {
                            argument = bgWidth - halfScreenWidth;
                        } else if (argument == -104) {
                            argument = bgWidth >> 1;
                        } else if (argument == -105) {
                            argument = cellPositions[i] + GameCanvasBase.screenWidth;
                        } else if (argument < 0) {
                            cellDone[i] = true;
                        }
                        scrollX += magnitudeBucket(argument - scrollX);
                        if (scrollX >= argument) {
                            cellDone[i] = true;
                        }
                        break;
                    }
                    if (!cellFlags[i]) {
                        switch (grid[currentLayer][i][1]) {
                            case 0:
                                cellPositions[i] = actorX;
                                break;
                            case 1:
                                cellPositions[i] = pointerX;
                                break;
                        }
                        cellFlags[i] = true;
                    }
                    if (argument == -103) {
                        argument = bgWidth - halfScreenWidth;
                    } else if (argument == -104) {
                        argument = bgWidth >> 1;
                    }
                    stepDelta = (int) (GameFrame.timeStep * 70L / 1000L);
                    cellPositions[i] += stepDelta;
                    if (cellPositions[i] >= argument) {
                        stepDelta -= cellPositions[i] - argument;
                        cellDone[i] = true;
                    }
                    cellSwayPhases[i] += (int) (GameFrame.timeStep * 180L / 1000L);
                    if (cellSwayPhases[i] >= 180) {
                        cellSwayPhases[i] -= 180;
                    }
                    switch (grid[currentLayer][i][1]) {
                        case 0:
                            actorX += stepDelta;
                            actorY = getSwayOffset(cellSwayPhases[i]);
                            break;
                        case 1:
                            pointerX += stepDelta;
                            pointerY = getSwayOffset(cellSwayPhases[i]);
                            break;
                    }
                    break;
            }
        }
        // The layer ends only when every cell is done.
        for (int i = 0; i < grid[currentLayer].length; i++) {
            if (!cellDone[i]) {
                return;
            }
        }

        // Moving to the next layer rebuilds the per-cell arrays for its size and restarts the page
        // timer.
        if (currentLayer < grid.length - 1) {
            currentLayer++;
            cellDone = new boolean[grid[currentLayer].length];
            cellPositions = new int[grid[currentLayer].length];
            cellTimers = new long[grid[currentLayer].length];
            cellSwayPhases = new int[grid[currentLayer].length];
            cellFlags = new boolean[grid[currentLayer].length];
            for (int j = 0; j < grid[currentLayer].length; j++) {
                cellFlags[j] = false;
            }
            messagePageTimer = 0;
        } else {
            // After the last layer the script ends and runFrame's screen logic moves on.
            busy = false;
            grid = null;
            currentLayer = 0;
        }
    }

    /**
     * 函数：getSwayOffset()
     * 计算摆动动画的偏移量。
     */
    private int getSwayOffset(int angle) {
        // Phases 0 to 180 give 0, -1 or -2: phase 60 gives -218 / 127 = -1, and phase 90 gives -2.
        return -(sinDegrees(angle) * 2) / 0x7f;
    }

    // 函数：showText()
    private void showText(int textId) {
        // Lays out the message with the default size and place.
        showTextAt(-1, -1, -1, textId);
    }

    /**
     * 函数：showTextAt()
     * 函数作用：转交给 layoutMessage() 构建对话框内容及布局尺寸。
     */
    private void showTextAt(int x, int y, int width, int msgId) {
        layoutMessage(x, y, width, msgId);
    }

    /**
     * 函数：layoutMessage()
     * 函数作用：构建游戏对话框内容及布局尺寸。
     */
    private void layoutMessage(int x, int y, int width, int msgId) {
        // Four lines of text plus 8 px of padding.
        panelHeight = 4 * GameCanvasBase.charHeight
                + 3 * GameCanvasBase.lineSpacing + 8;
        if (width == -1) {
            panelWidth = defaultWidth;
        } else {
            panelWidth = width;
        }
        if (x == -1) {
            // Centres the panel within screenWidth.
            panelX = (GameCanvasBase.screenWidth - panelWidth) >> 1;
        } else {
            panelX = x;
        }
        if (y == -1) {
            // The panel's bottom edge sits on softKeyBarY.
            panelY = softKeyBarY - panelHeight;
        } else {
            panelY = y;
        }
        messagePage = 0;
        // Text is wrapped 8 px narrower than the panel, matching the 4 px inset paintMessageLog
        // uses.
        GameCanvasBase.wrapText(buildMessage(msgId), panelWidth - 8);
        messageId = msgId;

        // 每页 4 行，统计页数
        while (GameCanvasBase.textLines.size() - messagePageCount * 4 > 0) {
            messagePageCount += 1;
        }
        messageVisible = true;
        // Screen 16 turns pages automatically every 6000 ms.
        messagePageTimer = 6 * 1000;
        if (currentScreen != 16) {
            // Other screens show the page-turn soft keys.
            setSoftKeys(1, 0);
        }
    }

    /**
     * 函数：paintMessageLog()
     * 函数作用：绘制游戏消息提示框。
     */
    private void paintMessageLog(Graphics g) {
        // The panel frame is drawn first, then up to four lines of the current page.
        drawNodeFrame(g, panelX, panelY, panelWidth, panelHeight, 12058631);
        for (int i = 0; i < 4; i++) {
            // Page messagePage shows lines messagePage*4 to messagePage*4+3. Missing lines on a short
            // last page are skipped. Anchor 20 is TOP|LEFT.
            int startIndex = messagePage * 4 + i;
            if (startIndex >= GameCanvasBase.textLines.size()) {
                continue;
            }

            GameCanvasBase.drawText(g, GameCanvasBase.textLines.elementAt(startIndex)
                            .toString(), panelX + 4, panelY + 4
                            + i * (GameCanvasBase.charHeight + GameCanvasBase.lineSpacing),
                    20);
        }
    }

    // 函数：advanceMessage()
    private static void advanceMessage() {
        messagePage++;
        // Each page gets a fresh 6000 ms.
        messagePageTimer = 6 * 1000;
        if (messagePage >= messagePageCount) {
            messageVisible = false;

            GameCanvasBase.textLines = null;
            messagePageCount = 0;
            messagePageTimer = 0;
        }
    }

    /**
     * 函数：startEffect()
     * 函数作用：启动游戏音效播放。
     */
    private static void startEffect(int noteId) {
        // Plays the sound once, then passes the song and level to updateKeyState.
        GameFrame.soundOutput.playSound(noteId, false);
        GameCanvasBase.updateKeyState(GameFrame.songMap[GameFrame.roundReached[GameFrame.playerSlot]]
                + GameFrame.roundReached[GameFrame.playerSlot]);

    }

    /**
     * 函数：paintDialog()
     * 函数作用：绘制游戏系统消息。
     */
    private void paintDialog(Graphics g) {
        if (dialogText == null) {
            return;
        }
        int dialogWidth = GameCanvasBase.measureText(dialogText) + 8;
        int boxHeight = textBoxHeight(1);
        int dialogX = (GameCanvasBase.screenWidth - dialogWidth) >> 1;
        // The box sits at two thirds of the height, raised by the soft-key bar and its own height:
        // 208, 20 and 20 give 98.
        int dialogY = ((2 * GameCanvasBase.screenHeight) / 3) - GameCanvasBase.softKeyBarHeight - boxHeight;
        boolean singleLine = true;
        int newlineIndex;
        // Only the first newline splits the text. The box width follows whichever line has more
        // characters, not whichever measures wider. Both lines are centred on screenWidth / 2
        // with anchor 17 (TOP|HCENTER).
        if ((newlineIndex = dialogText.indexOf("\n")) != -1) {
            singleLine = false;
            boxHeight = textBoxHeight(2);
            String firstLine = dialogText.substring(0, newlineIndex);
            String secondLine = dialogText.substring(newlineIndex + 1, dialogText.length());
            int lineWidth = dialogWidth;
            int lineX = dialogX;
            if (firstLine.length() > secondLine.length()) {
                lineWidth = GameCanvasBase.measureText(firstLine) + 8;
                lineX = (GameCanvasBase.screenWidth - lineWidth) >> 1;
            } else {
                lineWidth = GameCanvasBase.measureText(secondLine) + 8;
                lineX = (GameCanvasBase.screenWidth - lineWidth) >> 1;
            }
            drawNodeFrame(g, lineX, dialogY, lineWidth, boxHeight, 12058631);
            int lineY = dialogY + 4;
            GameCanvasBase.drawText(g, firstLine, (GameCanvasBase.screenWidth >> 1), lineY, 17);
            lineY += GameCanvasBase.charHeight + GameCanvasBase.lineSpacing;
            GameCanvasBase.drawText(g, secondLine, (GameCanvasBase.screenWidth >> 1), lineY, 17);
        }

        if (singleLine) {
            drawNodeFrame(g, dialogX, dialogY, dialogWidth, boxHeight, 12058631);
            GameCanvasBase.drawText(g, dialogText, (GameCanvasBase.screenWidth >> 1),
                    dialogY + (boxHeight >> 1), 3);
        }

    }

    // 函数：pickRandomSlot()
    private static int pickRandomSlot() {
        int value = -1;
        int range = 9;
        // On the lineup board the value range grows with difficulty: 3, 6 or 9. Other boards
        // always use 9.
        if (GameFrame.currentScreen == 25) {
            if (GameFrame.difficulty == 0) {
                range = 3;
            } else if (GameFrame.difficulty == 1) {
                range = 6;
            } else {
                range = 9;
            }
        }
        // Adds 1 to the random result; a result outside 0..8 leaves -1.
        switch (GameCanvasBase.randomInt(range)) {
            case 0:
                value = 1;
                break;
            case 1:
                value = 2;
                break;
            case 2:
                value = 3;
                break;
            case 3:
                value = 4;
                break;
            case 4:
                value = 5;
                break;
            case 5:
                value = 6;
                break;
            case 6:
                value = 7;
                break;
            case 7:
                value = 8;
                break;
            case 8:
                value = 9;
                break;
        }
        return value;
    }

    // 函数：toZeroBased()
    private static int toZeroBased(int slotId) {
        // Maps 1 to 9 onto ball rows 0 to 8; any other value gives -1.
        int id = -1;
        switch (slotId) {
            case 1:
                id = 0;
                break;
            case 2:
                id = 1;
                break;
            case 3:
                id = 2;
                break;
            case 4:
                id = 3;
                break;
            case 5:
                id = 4;
                break;
            case 6:
                id = 5;
                break;
            case 7:
                id = 6;
                break;
            case 8:
                id = 7;
                break;
            case 9:
                id = 8;
                break;
        }
        return id;
    }

    // 函数：handleHit()
    private static void handleHit(int row, int col) {
        // State 0 starts the hit animation, and updateTimers steps it every 350 ms.
        GameFrame.bubbleGrid[row][col][1] = 0;
        GameFrame.bubbleGrid[row][col][2] = 350;
        if (GameFrame.inPractice) {
            GameFrame.roundPoints += 1;
            return;
        }
        // The combo bonus is capped at 10, so each hit scores from 10 (first hit) up to 19 (tenth
        // hit and later). segmentsStarted must be between 1 and 3 to index segmentScores.
        if (GameFrame.comboBonus < 10) {
            GameFrame.comboBonus += 1;
        }
        GameFrame.totalComboBonus += GameFrame.comboBonus - 1;
        GameFrame.segmentScores[GameFrame.segmentsStarted - 1] += 10 + GameFrame.comboBonus
                - 1;
    }

    // 函数：markCellMissed()
    private static void markCellMissed(int row, int col) {
        // State 4 starts the 700 ms miss animation.
        GameFrame.bubbleGrid[row][col][1] = 4;
        GameFrame.bubbleGrid[row][col][2] = 700;
        if (!GameFrame.segmentEnding) {
            // Misses after a segment has ended do not break the combo.
            GameFrame.comboBonus = 0;
        }
    }

    public long moveCooldown = 0L;

    public int swayPhase = 0;

    public boolean moveReady = true;

    public int moveOriginX = 0;

    public int moveRange = 0;

    /**
     * Milliseconds the actor rests after a walk before a new pattern is picked.
     */
    public int moveDelayMs = 5000;

    public int moveSpeed = 30;

    public int typeColumn = 0;

    public int rangeColumn = 1;

    public int roundsStarted = 0;

    // 函数：updateTimers()
    private void updateTimers() {
        // Key 6 opens the in-game menu from any board.
        if (keyDownLatched[6]) {
            openPauseMenu();
        }
        // Key 17 during a run-through stops the sound and marks it skipped, so leaving the board
        // keeps input enabled.
        if (hintShown && keyDownLatched[17]) {
            GameFrame.soundOutput.stopSound(-1);
            releaseRoundImages();
            scrollX = animValue;
            canInput = true;
            runThroughSkipped = true;
            drawPending = false;
            return;
        }
        if (!inPractice) {
            if (animPhase != 0) {
                advanceAnim();
            }
        }
        if (bubbleGrid != null) {
            for (int i = 0; i < bubbleGrid.length; i++) {
                for (int j = 0; j < bubbleGrid[i].length; j++) {
                    // Waiting cells are skipped; every other cell counts down its state time.
                    if (bubbleGrid[i][j][1] == -1) {
                        continue;
                    }
                    bubbleGrid[i][j][2] -= GameFrame.timeStep;
                    if (bubbleGrid[i][j][2] <= 0) {
                        // States 3 and 5 end their animations and free the cell.
                        if (bubbleGrid[i][j][1] == 3 || bubbleGrid[i][j][1] == 5) {
                            bubbleGrid[i][j][0] = 0;
                            bubbleGrid[i][j][1] = -1;
                        } else {
                            bubbleGrid[i][j][1] += 1;
                            if (bubbleGrid[i][j][1] < 4) {
                                bubbleGrid[i][j][2] = 350;
                            } else {
                                bubbleGrid[i][j][2] = 700;
                            }
                        }
                    }
                }
            }
        }
        if (!inPractice) {
            // The actor's walk sway turns 180 degrees per second.
            swayPhase += (int) (GameFrame.timeStep * 0xb4 / 1000);
            if (swayPhase >= 0xb4) {
                swayPhase -= 0xb4;
            }
            // Pattern 2 walks the actor and the view left at moveSpeed px per second. It stops
            // past moveOriginX + moveRange (a negative range) or at the halfScreenWidth edge. A speed of
            // 30 and a timeStep of 50 give 1 px per frame.
            if (moveType == 2) {
                if (moveReady) {
                    if (actorX >= moveOriginX + moveRange && actorX > halfScreenWidth) {
                        actorX -= (int) (GameFrame.timeStep * moveSpeed) / 1000;
                        scrollX -= (int) (GameFrame.timeStep * moveSpeed) / 1000;
                        actorY = getSwayOffset(swayPhase);
                    } else {
                        moveCooldown = moveDelayMs;
                        moveReady = false;
                    }
                }
            }
            // Pattern 3 walks right, up to moveOriginX + moveRange or to bgWidth - halfScreenWidth.
            if (moveType == 3) {
                if (moveReady) {
                    if (actorX <= bgWidth - halfScreenWidth && actorX <= moveOriginX + moveRange) {
                        actorX += (int) (GameFrame.timeStep * moveSpeed) / 1000;
                        scrollX += (int) (GameFrame.timeStep * moveSpeed) / 1000;
                        actorY = getSwayOffset(swayPhase);
                    } else {
                        moveCooldown = moveDelayMs;
                        moveReady = false;
                    }
                }
            }
            // After the cooldown a new random walk starts from the actor's current x.
            if (moveCooldown <= 0 && !moveReady) {
                moveReady = true;
                int moveIndex = GameCanvasBase.randomInt(movePatterns.length);
                moveType = movePatterns[moveIndex][typeColumn];
                moveRange = movePatterns[moveIndex][rangeColumn];
                moveOriginX = actorX;
            }
            if (moveCooldown > 0) {
                moveCooldown -= GameFrame.timeStep;
            }
        }
        animationFrame -= (int) GameFrame.timeStep;
        if (animationFrame <= 0) {
            // While aiming, comboCount steps 0, 1, 2 every 300 ms as the flash frame, and aiming
            // ends on reaching 3.
            if (aiming) {
                comboCount += 1;
                if (comboCount >= 3) {
                    GameFrame.aiming = false;
                    animationFrame = 0;
                    GameFrame.comboCount = 0;
                    return;
                }
                animationFrame = 300;
            } else {
                // Outside aiming comboCount keeps falling every 300 ms, so the board drawers that
                // need comboCount >= 0 stop drawing the flash.
                GameFrame.comboCount -= 1;
                animationFrame = 300;
            }
        }
    }

    private void beginRound() {
        songInProgress = true;
        GameFrame.comboBonus = 0;
        roundBonus = 0;
        loadImages();
        elapsed = 0L;
        angle = 0L;
        turnCount = 0;
        angleDeg = 0;
        roundPoints = 0;
        countdownActive = true;
        // The countdown lasts 8000 ms before updateRoundTimer starts the board.
        blinkTimer = 8 * 1000L;
        // Two lines: the stat name, then string 62, the target from aimTable and string 63.
        dialogText = GameCanvasBase.stringTable[20 + aimRow] + "\n" + GameCanvasBase.stringTable[62] + " " + aimTable[aimRow][GameFrame.cardTypeMap[GameFrame.roundReached[GameFrame.playerSlot]]] + " " + GameCanvasBase.stringTable[63];
        scrollX = animValue;
        setSoftKeys(-1, 10);
        setupRound();
    }

    private void setupRound() {
        choiceBoxKind = 0;
    }

    // 函数：updateRoundTimer()
    private boolean updateRoundTimer() {
        // blinkTimer drops by timeStep each frame.
        blinkTimer -= timeStep;
        if (blinkTimer <= 0) {
            // At zero the board for the chosen row starts and sound aimRow + 3 plays once.
            startLevel(aimRow);
            roundsStarted++;
            soundOutput.playSound(aimRow + 3, false);
            blinkTimer = 0;
            countdownActive = false;
            return true;
        } else if (blinkTimer <= 1000) {
            // The last second shows string 50 and the second before it string 49.
            dialogText = GameCanvasBase.stringTable[50];
        } else if (blinkTimer <= 2 * 1000) {
            dialogText = GameCanvasBase.stringTable[49];
        }
        return false;
    }

    /**
     * 函数：restartLevel()
     * 函数作用：重新开始游戏关卡，重置画面状态和所有实体状态。
     */
    private void restartLevel() {
        roundBonus = 0;
        GameFrame.songInProgress = true;
        GameFrame.comboBonus = 0;
        // Outside the hub the look layers are reloaded and the actor starts one screen to the
        // left.
        if (!GameFrame.inPractice) {
            releaseImages();
            introShown = true;
        }
        GameFrame.segmentsStarted = 0;
        // Reseeding makes each performance's random spawns differ.
        GameCanvasBase.seedRandom(System.currentTimeMillis());
        judgeSceneShown = false;
        skipPageSnap = false;
        loadImages();
        // Screen 20 shows the scene before the first board.
        changeState(20);
        if (!GameFrame.inPractice) {
            // Centres the view on the actor using the same halfScreenWidth-relative convention runScript
            // uses for scroll targets.
            scrollX = (bgWidth >> 1) - halfScreenWidth;
        }
        // The actor starts at the background's centre.
        actorX = bgWidth >> 1;
        actorY = 0;
        elapsed = 0L;
        angle = 0L;
        turnCount = 0;
        angleDeg = 0;
        for (int i = 0; i < 3; i++) {
            GameFrame.segmentScores[i] = 0;

        }
        // segmentScores is cleared before startEffect runs.
        startEffect(GameFrame.songMap[GameFrame.roundReached[GameFrame.playerSlot]]);
        if (!GameFrame.inPractice && !GameFrame.hintShown) {
            // A performance starts with the actor walking right.
            moveType = 3;
        }
        setSoftKeys(-1, 10);
    }

	public static boolean dropping = false;
	private static int targetHeight = 0;
	/**
	 * Size of one ball frame: the ball image holds three frames across.
	 */
	private static int cellSize = 0;
	/**
	 * Offset that centres the hit image, taller than a cell, over the cell.
	 */
	private static int cellOffset = 0;
	private static int borderWidth = 0;

	/**
	 * While true, waiting items pulse using pulseLevel.
	 */
	public static boolean pulseActive = true;
	/**
	 * Position in the current spawnPatterns row; advance wraps it at 16.
	 */
	public static int spawnStep = 0;
	/**
	 * One row per difficulty, 16 entries each.
	 * Rows run from sparse to dense: 7, 10 and 14 spawn steps out of 16.
	 */
	public static final boolean[][] spawnPatterns = { { true, false, true, false, true, false, false, false, true, true,
			false, false, true, false, false, true }, { true, false, true, false, true, true, false, true, false, true,
					true, true, false, true, true, false }, { true, true, true, true, true, true, true, false, true,
							true, true, true, true, false, true, true } };

	private static int ringGridX = 0;
	private static int ringGridY = 0;
	private static int ringStartSize = 0;
	private static int bottomY = 0;

	private static int circleX = 0;
	private static int circleY = 0;
	private static int angleStep = 0;
	private static int circleRadius = 0;
	private static int firstColumnX = 0;
	private static int columnSpacing = 0;
	private static int boardBottom = 0;

	private static int radius = 0;
	private static int gridSize = 0;
	private static int offsetRem = 0;
	private static int centerOffsetX = 0;
	private static int centerOffsetY = 0;
	private static boolean gridJustBuilt = true;
	private boolean inputHeld = false;
	private static boolean redrawPending;

	public final void startLevel(int mode) {
		segmentEnding = false;
		aiming = false;
		comboBonus = 0;
		// Difficulty is chosen before segmentsStarted rises, so the first segment reads levelRules
		// column 0.
		updateDifficulty();
		updateKeyState(difficulty + songMap[roundReached[playerSlot]] + mode);
		switch (mode) {
		case 0:
			alignedX = 23;
			digitKeysOnly = true;
			// Rings start half a screen wide and shrink toward the cell size.
			ringStartSize = screenWidth >> 1;
			bubbleGrid = new int[3][3][4];
			ringTimes = new long[3][3][3];
			// The 3x3 grid ends one cell from the right edge: 176 px with 30 px cells gives x 56.
			ringGridX = screenWidth - 3 * cellSize - cellSize;
			// Subtraction binds before the shift, centring the grid above the soft-key bar.
			ringGridY = screenHeight - 3 * cellSize - softKeyBarHeight >> 1;
			changeState(21 + mode);
			break;
		case 1:
			digitKeysOnly = true;
			// Items fall in three lanes toward a line two cells above the bottom.
			bottomY = screenHeight - (cellSize << 1);
			bubbleGrid = new int[3][8][6];
			fallTimes = new long[3][8][3];
			changeState(21 + mode);
			break;
		case 2:
			borderImage = loadImage(29);
			borderWidth = borderImage.getWidth();
			digitKeysOnly = true;
			bubbleGrid = new int[8][1][5];
			// Eight slots on a circle whose radius leaves a cell and 15 px of margin.
			circleRadius = (screenWidth >> 1) - cellSize;
			circleRadius -= 15;
			circleX = circleRadius + (screenWidth - (circleRadius << 1) >> 2);
			circleY = (screenHeight >> 1) - softKeyBarHeight;
			// Eight slots give 45 degrees between neighbours.
			angleStep = 360 / bubbleGrid.length;
			if (mode == 2) {
				// The first eight entries of the difficulty's pattern choose which slots start
				// filled.
				for (int i = 0; i < bubbleGrid.length; i++)
					if (spawnPatterns[difficulty][i])
						initRow(i);
			}
			aiming = true;
			dropping = true;
			comboCount = 0;
			animationFrame = 300;
			changeState(21 + mode);
			break;
		case 3:
			digitKeysOnly = true;
			// firstColumnX is always half of columnSpacing.
			firstColumnX = (screenWidth - cellSize) / 9 >> 1;
			// Nine columns across the width: 176 with 30 px cells gives a spacing of 16, starting
			// at 8.
			columnSpacing = (screenWidth - cellSize) / 9;
			boardBottom = screenHeight;
			bubbleGrid = new int[9][1][6];
			bubbleTimes = new long[9][1][3];
			changeState(21 + mode);
			break;
		case 4:
			digitKeysOnly = true;
			// For example, 176 px, 30 px cells and a 20 px bar give radius 63, a 4x4 grid, 3 px of
			// leftover and an x offset of 28.
			radius = screenWidth - cellSize - softKeyBarHeight >> 1;
			bubbleGrid = new int[8][1][6];
			gridSize = radius * 2 / cellSize;
			offsetRem = radius * 2 % cellSize >> 1;
			centerOffsetX = (screenWidth >> 1) - radius + offsetRem;
			centerOffsetY = (screenHeight >> 1) - radius + offsetRem;
			needsNewGrid = true;
			changeState(21 + mode);
			aiming = true;
			comboCount = 0;
			animationFrame = 300;
			break;
		}
		// Each board restarts its pattern and counts as one more segment.
		spawnStep = 0;
		segmentsStarted++;
	}

	public final void reset(){
		digitKeysOnly = false;
		if (inPractice) {
			// A finished run-through returns to the hub and clears its flag unless the canvas is
			// hidden.
			if (hintShown && !dialogOpen) {
				if (!isHidden)
					hintShown = false;
				setSoftKeys(1, 0);
			} else {
				// A finished practice round opens the result panel with a 3000 ms blink.
				showingResult = true;
				choiceBoxKind = 4;
				blinkTimer = 3000L;
			}
			resetState();
			releaseRoundImages();
			HostGame.FreeMemory();
			changeState(15);
		} else {
			// A performance ends only when the song has stopped, the intro flag is set and no menu
			// is open.
			if (SoundManager.getPlayState() == 0 && introShown && !dialogOpen) {
				simulateRound();
				// This runs on GameTimer's thread: the script goes in before the screen changes,
				// since runFrame leaves 18 at once while no script is busy.
				loadGrid(transitions);
				changeState(18);
			}
		}
		// Round images and flags are released on every path.
		releaseRoundImages();
		digitKeysOnly = false;
		introShown = false;
		songInProgress = false;
	}

	private void loadImages() {
		if (!inPractice) {
			bgImage = null;
			HostGame.FreeMemory();
			loadBackground();
			loadMenuImages();
			loaded = false;
		}
		ballImage = loadImage(25);
		// cellSize is derived here, so board layouts depend on this image.
		cellSize = ballImage.getWidth() / 3;
		cellImages[0] = loadImage(26);
		cellImages[1] = loadImage(27);
		cellOffset = cellImages[0].getHeight() - cellSize >> 1;
		borderImage = loadImage(29);
		borderWidth = borderImage.getWidth();
		laneMarkerImage = loadImage(28);
		targetHeight = laneMarkerImage.getHeight();
	}

	private static void releaseRoundImages() {
		laneMarkerImage = null;
		ballImage = null;
		cellImages[0] = null;
		cellImages[1] = null;
		borderImage = null;
		HostGame.FreeMemory();
	}

	private static void releaseAllImages() {
		backImage = null;
		for (int i = 0; i < sprites.length; i++)
			for (int j = 0; j < sprites[i].length; j++)
				sprites[i][j] = null;
		directionArrowsImage = null;
		arrowImages[0] = null;
		arrowImages[1] = null;
		laneMarkerImage = null;
		ballImage = null;
		for (int i = 0; i < cellImages.length; i++)
			cellImages[i] = null;
		borderImage = null;
		singerBodyImage = null;
		barImage = null;
		practiceMarkerImage = null;
		singerChoiceImage = null;
		HostGame.FreeMemory();
	}

	private void advanceWinners() {
		int stage = roundReached[playerSlot];
		// The first two rows of the player's sorted box move up a column.
		roundReached[roundStandings[0][0]]++;
		roundReached[roundStandings[1][0]]++;
		// Every other box in the column gets four cards with scores of 0. sortStandings keeps that
		// random order, so the cards in rows 0 and 1 advance. A raised cell still counts at column
		// stage, so box positions stay stable while the loop runs.
		for (int j = 0; j < branchCounts[stage]; j++)
			if (j != parentSlot(stage, playerSlot)) {
				assignCards(stage, j);
				sortStandings();
				addRoundEarnings();
				roundReached[roundStandings[0][0]]++;
				roundReached[roundStandings[1][0]]++;
			}
	}

	private void handleKeyShots() {
		// Digit keys map onto the 3x3 grid like a phone keypad: 1 is column 0 row 0, and 9 is
		// column 2 row 2.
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
		updateRings();
	}

	private static void spawnItem() {
		int cx = randomInt(3);
		int cy = randomInt(3);
		// walk forward to the next free cell
		while (bubbleGrid[cx][cy][0] == 1) {
			cx = (cx + 1) % bubbleGrid.length;
			if (cx == 0)
				cy = (cy + 1) % bubbleGrid[cx].length;
		}
		bubbleGrid[cx][cy][0] = 1;
		bubbleGrid[cx][cy][1] = -1;
		bubbleGrid[cx][cy][3] = ringStartSize;
		ringTimes[cx][cy][0] = elapsed;
		// The ring shrinks from now until the time given by songTimer count + 4 cycles.
		ringTimes[cx][cy][1] = HostGame.songTimer.cycleLength * (HostGame.songTimer.count + 4L) * 1000L / HostGame.songTimer.timeScale - elapsed;
	}

	private void updateRings() {
		for (int i = 0; i < bubbleGrid.length; i++)
			for (int j = 0; j < bubbleGrid[i].length; j++) {
				if (bubbleGrid[i][j][0] == 1 && bubbleGrid[i][j][1] == -1) {
					// A ring shrunk 15 px below the cell size is a miss.
					if (bubbleGrid[i][j][3] <= cellSize - 15
							&& bubbleGrid[i][j][0] == 1 && bubbleGrid[i][j][1] == -1)
						markCellMissed(i, j);
					if (bubbleGrid[i][j][3] > cellSize - 15) {
						// Fixed-point progress with 8 fractional bits, e.g. 1000 of a 2000 ms span
						// gives (1000<<8)/2000 = 128, and with ringStartSize 120 it gives 128*120>>8 =
						// 60, so the ring shrinks to 60. The span in ringTimes[..][1] must not be
						// zero or the division throws.
						ringTimes[i][j][2] = (elapsed - ringTimes[i][j][0] << 8) / ringTimes[i][j][1] * ringStartSize >> 8;
						bubbleGrid[i][j][3] = ringStartSize - (int) ringTimes[i][j][2];
					}
				}
			}
	}

	private static void drawRings(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = bubbleGrid.length - 1; i >= 0; i--)
			for (int j = 0; j < bubbleGrid[i].length; j++)
				if (bubbleGrid[i][j][0] == 1 && bubbleGrid[i][j][1] == -1) {
					int ringSize;
					// Rings are never drawn smaller than a cell.
					if (bubbleGrid[i][j][3] <= cellSize)
						ringSize = cellSize;
					else
						ringSize = bubbleGrid[i][j][3];
					g.setColor(0);
					// Two dark arcs, 1 px outside and inside, outline the coloured ring.
					g.drawArc(
							ringGridX + i * cellSize - (ringSize >> 1) + (cellSize >> 1) + 1,
							ringGridY + j * cellSize - (ringSize >> 1) + (cellSize >> 1) + 1,
							ringSize - 3, ringSize - 3, 0, 360);
					g.drawArc(
							ringGridX + i * cellSize - (ringSize >> 1) + (cellSize >> 1) - 1,
							ringGridY + j * cellSize - (ringSize >> 1) + (cellSize >> 1) - 1,
							ringSize + 1, ringSize + 1, 0, 360);
					if (pulseActive)
						g.setColor(16775011);
					else
						g.setColor(16722209);
					g.drawArc(
							ringGridX + i * cellSize - (ringSize >> 1) + (cellSize >> 1),
							ringGridY + j * cellSize - (ringSize >> 1) + (cellSize >> 1),
							ringSize - 1, ringSize - 1, 0, 360);
				}
	}

	private void dropCell(int col, int row) {
		int ringSize;
		if (bubbleGrid[col][row][0] == 1 && bubbleGrid[col][row][1] == -1) {
			ringSize = bubbleGrid[col][row][3];
			// A hit needs the ring within 10 px of the cell size and songTimer.phaseDone: with 30
			// px cells, sizes 20 to 40.
			if (ringSize >= cellSize - 10 && ringSize <= cellSize + 10 && HostGame.songTimer.phaseDone) {
				handleHit(col, row);
				updateRings();
			} else {
				markCellMissed(col, row);
				updateRings();
			}
		}
	}

	private static void drawRingItems(Graphics g) {
		int i;
		int j;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(255, 255, 255);
		for (i = 0; i < bubbleGrid.length; i++)
			for (j = bubbleGrid[i].length - 1; j >= 0; j--)
				if (segmentEnding) {
					if (comboCount >= 0 && bubbleGrid[i][j][0] == 1
							&& bubbleGrid[i][j][1] == -1)
						drawTile(g, ringGridX + i * cellSize, ringGridY + j * cellSize, 3, 10, comboCount, 9, ballImage);
				} else if (bubbleGrid[i][j][0] == 1 && bubbleGrid[i][j][1] == -1) {
					if (pulseActive)
						drawTile(g, ringGridX + i * cellSize, ringGridY + j * cellSize, 3, 10, pulseLevel, j * 3 + i, ballImage);
					else
						drawTile(g, ringGridX + i * cellSize, ringGridY + j * cellSize, 3, 10, 0, j * 3 + i, ballImage);
				} else if (bubbleGrid[i][j][0] == 1 && bubbleGrid[i][j][1] != -1) {
					if (bubbleGrid[i][j][1] < 4) {
						drawTile(g, ringGridX + i * cellSize - cellOffset, ringGridY + j * cellSize - cellOffset, 4, 1, bubbleGrid[i][j][1], 0, cellImages[0]);
						if (comboBonus > 1)
							drawText(g, "+" + comboBonus, ringGridX + i * cellSize + (cellSize >> 1), ringGridY + j * cellSize + (cellSize >> 1), 3);
					} else {
						drawTile(g, ringGridX + i * cellSize, ringGridY + j * cellSize, 3, 10, 0, j * 3 + i, ballImage);
						drawTile(g, ringGridX + i * cellSize, ringGridY + j * cellSize, 2, 1, bubbleGrid[i][j][1] - 4, 0, cellImages[1]);
					}
				}
	}

	private void handleInput() {
		updateFallTimes();
		// Digit d fires kind d in lane (d - 1) % 3, so lane 0 takes 1, 4 and 7.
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

	private static void spawnItemInLane(int col) {
		for (int i = 0; i < bubbleGrid[col].length; i++)
			if (bubbleGrid[col][i][0] == 0 && bubbleGrid[col][i][1] == -1) {
				bubbleGrid[col][i][0] = 1;
				bubbleGrid[col][i][1] = -1;
				bubbleGrid[col][i][3] = -40;
				int j = randomInt(3);
				// The lane limits the kind to its three digits: lane 1 gives 2, 5 or 8.
				switch (col) {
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
				// The fall lasts from now until the time of songTimer count + 12 cycles.
				fallTimes[col][i][1] = HostGame.songTimer.cycleLength * (HostGame.songTimer.count + 12L) * 1000L / HostGame.songTimer.timeScale - elapsed;
				fallTimes[col][i][2] = 0L;
				break;
			}
	}

	private void updateFallTimes() {
		for (int i = 0; i < bubbleGrid.length; i++)
			for (int j = 0; j < bubbleGrid[i].length; j++)
				if (bubbleGrid[i][j][0] == 1) {
					// Fixed-point progress times the fall distance, bottomY + 40 + half a marker:
					// halfway down a 200 px distance puts it at 100.
					fallTimes[i][j][2] = (elapsed - fallTimes[i][j][0] << 8) / fallTimes[i][j][1] * (bottomY + 40 + (targetHeight >> 1)) >> 8;
					bubbleGrid[i][j][3] = (int) fallTimes[i][j][2];
					// The target flag is set once the item's bottom comes within a quarter marker
					// height of bottomY.
					if (bubbleGrid[i][j][3] + targetHeight >= bottomY - (targetHeight >> 2) && bubbleGrid[i][j][5] != 1 && bubbleGrid[i][j][1] == -1)
						bubbleGrid[i][j][5] = 1;
					// Falling past bottomY without a press is a miss.
					if (bubbleGrid[i][j][3] > bottomY && bubbleGrid[i][j][1] == -1)
						markCellMissed(i, j);
				}
	}

	// picks the bubble of the given kind that has fallen furthest in the lane
	private void fireAt(int kind, int col) {
		int bestRow = -1;
		boolean unchanged = false;
		// Repeats until a full pass makes no change, leaving bestRow at the largest [3] among matching
		// cells.
		while (!unchanged) {
			unchanged = true;
			for (int i = 0; i < bubbleGrid[col].length; i++) {
				if (bubbleGrid[col][i][1] != -1 || bubbleGrid[col][i][0] != 1 || bubbleGrid[col][i][4] != kind)
					continue;
				if (bestRow == -1) {
					bestRow = i;
					unchanged = false;
				} else if (bubbleGrid[col][i][3] > bubbleGrid[col][bestRow][3]) {
					bestRow = i;
					unchanged = false;
				}
			}
		}
		if (bestRow == -1)
			return;
		// Items in the target zone score only while songTimer.phaseDone; a press outside the zone
		// is a miss.
		if (bubbleGrid[col][bestRow][5] == 1 && bubbleGrid[col][bestRow][1] == -1) {
			if (HostGame.songTimer.phaseDone)
				handleHit(col, bestRow);
			else
				markCellMissed(col, bestRow);
		} else if (bubbleGrid[col][bestRow][1] == -1)
			markCellMissed(col, bestRow);
	}

	private static void drawSortingHud(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < 3; i++)
			g.drawImage(laneMarkerImage, (i + i + 1) * (screenWidth / 6), bottomY, 3);
	}

	private void drawSortingItems(Graphics g) {
		for (int i = bubbleGrid.length - 1; i >= 0; i--)
			for (int j = bubbleGrid[i].length - 1; j >= 0; j--)
				if (segmentEnding) {
					if (comboCount >= 0 && bubbleGrid[i][j][0] == 1 && bubbleGrid[i][j][1] == -1)
						drawTile(g, (i + i + 1) * (screenWidth / 6) - (cellSize >> 1), bubbleGrid[i][j][3], 3, 10, comboCount, 9, ballImage);
				} else if (bubbleGrid[i][j][0] == 1 && bubbleGrid[i][j][1] == -1) {
					if (pulseActive)
						drawTile(g, (i + i + 1) * (screenWidth / 6) - (cellSize >> 1), bubbleGrid[i][j][3], 3, 10, pulseLevel, toZeroBased(bubbleGrid[i][j][4]), ballImage);
					else
						drawTile(g, (i + i + 1) * (screenWidth / 6) - (cellSize >> 1), bubbleGrid[i][j][3], 3, 10, 0, toZeroBased(bubbleGrid[i][j][4]), ballImage);
				} else if (bubbleGrid[i][j][0] == 1) {
					if (bubbleGrid[i][j][1] < 4) {
						drawTile(g, (i + i + 1) * (screenWidth / 6) - (cellSize >> 1) - cellOffset, bubbleGrid[i][j][3] - cellOffset, 4, 1, bubbleGrid[i][j][1], 0, cellImages[0]);
						if (comboBonus > 1)
							drawText(g, "+" + comboBonus, (i + i + 1) * (screenWidth / 6), bubbleGrid[i][j][3] + cellOffset, 3);
					} else {
						drawTile(g, (i + i + 1) * (screenWidth / 6) - (cellSize >> 1), bubbleGrid[i][j][3], 3, 10, 0, toZeroBased(bubbleGrid[i][j][4]), ballImage);
						drawTile(g, (i + i + 1) * (screenWidth / 6) - (cellSize >> 1), bubbleGrid[i][j][3], 2, 1, bubbleGrid[i][j][1] - 4, 0, cellImages[1]);
					}
				}
	}

	private void processKeys() {
		// The angle is updated first, so drops and checks use this frame's rotation.
		updateAngle();
		// Sweep misses are checked only after the aiming flash and before the segment ends.
		if (!aiming && !segmentEnding)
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
		// The slot waits with a random value and starts unarmed.
		bubbleGrid[col][0][0] = 1;
		bubbleGrid[col][0][1] = -1;
		bubbleGrid[col][0][3] = pickRandomSlot();
		bubbleGrid[col][0][4] = 0;
	}

	// sine of an angle in degrees, looked up in a quarter-wave table
	private static int sinDegrees(int deg) {
		boolean negative = false;
		// Any angle is brought into 0..359, folded into the quarter wave, and the sign restored:
		// 200 gives -sineTable[20] = -43. The table has 91 entries for 0 to 90.
		while (deg >= 360)
			deg -= 360;
		while (deg < 0)
			deg += 360;
		if (deg >= 180) {
			negative = true;
			deg -= 180;
		}
		if (deg > 90)
			deg = 90 - (deg - 90);
		return negative ? -sineTable[deg] : sineTable[deg];
	}

	private int cosDegrees(int deg) {
		// Cosine is the sine 90 degrees later: 0 gives 127.
		return sinDegrees(deg + 90);
	}

	private void tryDropAt(int slot) {
		// Only the first armed slot counts: its value with phaseDone hits, its value without it
		// misses, and any other key does nothing.
		for (int i = 0; i < bubbleGrid.length; i++) {
			if (bubbleGrid[i][0][0] == 1 && bubbleGrid[i][0][1] == -1 && bubbleGrid[i][0][4] == 1) {
				if (bubbleGrid[i][0][3] == slot && HostGame.songTimer.phaseDone) {
					handleHit(i, 0);
					return;
				}
				if (bubbleGrid[i][0][3] != slot)
					return;
				markCellMissed(i, 0);
				return;
			}
		}

	}

	// rotation angle in degrees derived from the elapsed time, one turn per 16 beats
	private static void updateAngle() {
		// One full turn takes 16 cycles, with elapsed shifted by 500 ms: an 8000 ms turn at
		// elapsed 1500 gives 90 degrees.
		angle = (elapsed + 5L * 100L << 8) / (HostGame.songTimer.cycleLength * 16L * 1000L / HostGame.songTimer.timeScale) * 360L >> 8;
		// turnCount counts whole turns and rises at most once per call, so angleDeg can exceed 359
		// for a frame after a jump of more than one turn.
		if (angle - turnCount * 360 >= 360L)
			turnCount++;
		angleDeg = (int) (angle - turnCount * 360);
	}

	private static int[][][] transitions;



    /**
     * Index of the next bubble to press on the lineup board.
     */
    private static int nextBubbleIndex = -1;
    /**
     * Time since the lineup grid was built.
     */
    private static long idleTime = 0L;

    /** Re-arms bubbles near the cursor angle and misses armed ones the cursor has passed. */
    private void checkBubbleDrops() {
        // Slot 0 is re-armed while the cursor is within 30 degrees of 0.
        if ((angleDeg < 30 || angleDeg > 330) && bubbleGrid[0][0][4] != 1) {
            bubbleGrid[0][0][4] = 1;
        }

        if (angleDeg > 31 && angleDeg < 60) {
            if (bubbleGrid[0][0][0] == 1 && bubbleGrid[0][0][1] == -1 && bubbleGrid[0][0][4] == 1) {
                // While dropping is set, the first armed slot the cursor passes is disarmed
                // instead of missed, once.
                if (dropping) {
                    dropping = false;
                    bubbleGrid[0][0][4] = 0;
                    return;
                }
                markCellMissed(0, 0);
            }
        }

        for (int c = 1; c < bubbleGrid.length; c++) {
            if (bubbleGrid[c][0][0] == 1 && bubbleGrid[c][0][1] == -1) {
                // Slot c sits at c * 45 degrees and is missed once the cursor is past c * 45 + 31:
                // slot 2 is missed after 121.
                if (bubbleGrid[c][0][4] == 1 && (c * angleStep + 30 + 1) < angleDeg) {
                    if (dropping) {
                        dropping = false;
                        bubbleGrid[c][0][4] = 0;
                        return;
                    }
                    markCellMissed(c, 0);
                }
            }

            // Slots are armed while the cursor is within 30 degrees of them.
            if (c * angleStep > (angleDeg - 30)
                    && c * angleStep < (angleDeg + 30)
                    && bubbleGrid[c][0][4] != 1) {
                bubbleGrid[c][0][4] = 1;
            }
        }
    }

    private void drawSlotRound(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        int drawX = 0;
        int drawY = 0;
        if (aiming || segmentEnding) {
            for (int i = 0; i < bubbleGrid.length; i++) {
                if (comboCount >= 0
                        && bubbleGrid[i][0][0] == 1
                        && bubbleGrid[i][0][1] == -1) {
                    // The sine and cosine results are divided by 127, so the bubble lies up to
                    // circleRadius pixels from (circleX, circleY). Example: angle 0, cos 127 and
                    // circleRadius 100 give x = circleX + 100.
                    drawX = circleX + circleRadius * cosDegrees(i * angleStep) / 127;
                    drawY = circleY + circleRadius * sinDegrees(i * angleStep) / 127;
                    GameCanvasBase.drawTile(graphics, drawX, drawY, 3, 10, comboCount, 9, ballImage);
                }
            }
            return;
        }

        for (int i = 0; i < bubbleGrid.length; i++) {
            if (bubbleGrid[i][0][0] == 1 && bubbleGrid[i][0][1] == -1) {
                int bx = circleX + circleRadius * cosDegrees(i * angleStep) / 127;
                int by = circleY + circleRadius * sinDegrees(i * angleStep) / 127;
                // Each item is clipped to its own cell while drawn.
                graphics.setClip(bx, by, cellSize, cellSize);
                if (pulseActive) {
                    GameCanvasBase.drawTile(graphics, bx, by, 3, 10, pulseLevel, toZeroBased(bubbleGrid[i][0][3]), ballImage);
                } else {
                    GameCanvasBase.drawTile(graphics, bx, by, 3, 10, 0, toZeroBased(bubbleGrid[i][0][3]), ballImage);
                }
            } else if (bubbleGrid[i][0][0] == 1) {
                int bx = circleX + circleRadius * cosDegrees(i * angleStep) / 127;
                int by = circleY + circleRadius * sinDegrees(i * angleStep) / 127;
                if (bubbleGrid[i][0][1] < 4) {
                    GameCanvasBase.drawTile(
                            graphics,
                            bx - cellOffset,
                            by - cellOffset,
                            4,
                            1,
                            bubbleGrid[i][0][1],
                            0,
                            cellImages[0]);
                    if (comboBonus > 1) {
                        GameCanvasBase.drawText(
                                graphics,
                                new StringBuffer().append("+").append(comboBonus).toString(),
                                bx + (cellSize >> 1),
                                by + (cellSize >> 1),
                                3);
                    }
                } else {
                    GameCanvasBase.drawTile(graphics, bx, by, 3, 10, 0, toZeroBased(bubbleGrid[i][0][3]), ballImage);
                    GameCanvasBase.drawTile(graphics, bx, by, 2, 1, bubbleGrid[i][0][1] - 4, 0, cellImages[1]);
                }
            }
        }
    }

    private void drawSlotHud(Graphics graphics) {
        // Centres the ring image on the cell under the cursor angle.
        int pivotOff = (borderWidth - cellSize) >> 1;
        int cx = circleX - pivotOff + circleRadius * cosDegrees(angleDeg) / 127;
        int cy = circleY - pivotOff + circleRadius * sinDegrees(angleDeg) / 127;
        graphics.setClip(cx, cy, borderWidth, borderWidth);
        GameCanvasBase.drawTile(graphics, cx, cy, 1, 1, 0, 0, borderImage);
    }

    private void handleCatchKeys() {
        updateBubblePositions();
        // Digits 1 to 9 pick the colour to catch.
        if (GameCanvasBase.keyDownLatched[7] ) dropColorBubble(1);
        if (GameCanvasBase.keyDownLatched[8] ) dropColorBubble(2);
        if (GameCanvasBase.keyDownLatched[9] ) dropColorBubble(3);
        if (GameCanvasBase.keyDownLatched[10] ) dropColorBubble(4);
        if (GameCanvasBase.keyDownLatched[11] ) dropColorBubble(5);
        if (GameCanvasBase.keyDownLatched[12] ) dropColorBubble(6);
        if (GameCanvasBase.keyDownLatched[13] ) dropColorBubble(7);
        if (GameCanvasBase.keyDownLatched[14] ) dropColorBubble(8);
        if (GameCanvasBase.keyDownLatched[15] ) dropColorBubble(9);
    }

    private void spawnCatchItem() {
        int xPos = GameCanvasBase.randomInt(9);
        int colorId = pickRandomSlot();
        int loop = 0;
        // One attempt per spawn: if the random column is taken, nothing spawns.
        while (loop < 1) {
            if (bubbleGrid[xPos][0][0] == 0) {
                bubbleGrid[xPos][0][0] = 1;
                bubbleGrid[xPos][0][1] = -1;
                bubbleGrid[xPos][0][3] = -40;
                bubbleGrid[xPos][0][4] = colorId;
                bubbleGrid[xPos][0][5] = 1;
                bubbleTimes[xPos][0][0] = elapsed;
                // The fall lasts from now until the time of songTimer count + 8 cycles.
                bubbleTimes[xPos][0][1] = HostGame.songTimer.cycleLength * (HostGame.songTimer.count + 8L) * 1000L / HostGame.songTimer.timeScale - elapsed;
                bubbleTimes[xPos][0][2] = 0L;
            }
            loop++;
        }
    }

    private void updateBubblePositions() {
        // each live bubble moves down by the share of its fall time that has passed
        for (int jj = 0; jj < bubbleGrid.length; jj++) {
            for (int k = 0; k < bubbleGrid[jj].length; k++) {
                if (bubbleGrid[jj][k][0] == 1) {
                    bubbleTimes[jj][k][2] = ((elapsed - bubbleTimes[jj][k][0] << 8)
                            / bubbleTimes[jj][k][1]
                            * (boardBottom + 40)) >> 8;
                    bubbleGrid[jj][k][3] = (int)bubbleTimes[jj][k][2];
                    if (bubbleGrid[jj][k][3] >= boardBottom
                            && bubbleGrid[jj][k][5] == 1
                            && bubbleGrid[jj][k][1] == -1) {
                        markCellMissed(jj, k);
                    }
                }
            }
        }
    }

    private void dropColorBubble(int colorType) {
        int bestCol = -1;
        int bestRow = -1;
        // Picks the lowest item of the colour (largest y) that is still above the board bottom.
        for (int m = 0; m < bubbleGrid.length; m++) {
            for (int n = bubbleGrid[m].length - 1; n >= 0; n--) {
                if (bubbleGrid[m][n][0] == 1
                        && bubbleGrid[m][n][1] == -1
                        && bubbleGrid[m][n][3] < boardBottom
                        && bubbleGrid[m][n][4] == colorType) {
                    if (bestCol == -1) {
                        bestCol = m;
                        bestRow = n;
                    } else if (bubbleGrid[m][n][3] > bubbleGrid[bestCol][bestRow][3]) {
                        bestCol = m;
                        bestRow = n;
                    }
                }
            }
        }
        if (bestCol == -1) {
            return;
        }
        // Row 0 items score with phaseDone and miss without it.
        if (bestRow == 0) {
            if (HostGame.songTimer.phaseDone) {
                handleHit(bestCol, bestRow);
            } else {
                markCellMissed(bestCol, bestRow);
            }
            return;
        }
        if (HostGame.songTimer.phaseDone) {
            bubbleGrid[bestCol][bestRow][0] = 0;
        } else {
            markCellMissed(bestCol, 0);
        }
    }

    private void drawCatchRound(Graphics g) {
        for (int i = 0; i < bubbleGrid.length; i++) {
            for (int j = bubbleGrid[i].length - 1; j >= 0; j--) {
                if (segmentEnding) {
                    if (comboCount >= 0
                            && bubbleGrid[i][j][0] == 1
                            && bubbleGrid[i][j][1] == -1) {
                        GameCanvasBase.drawTile(
                                g,
                                firstColumnX + i * columnSpacing,
                                bubbleGrid[i][j][3],
                                3,
                                10,
                                comboCount,
                                9,
                                ballImage);
                    }
                } else if (bubbleGrid[i][j][0] == 1 && bubbleGrid[i][j][1] == -1) {
                    g.setColor(255, 255, 255);
                    g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                    if (pulseActive) {
                        GameCanvasBase.drawTile(
                                g,
                                firstColumnX + i * columnSpacing,
                                bubbleGrid[i][j][3],
                                3,
                                10,
                                pulseLevel,
                                toZeroBased(bubbleGrid[i][j][4]),
                                ballImage);
                    } else {
                        GameCanvasBase.drawTile(
                                g,
                                firstColumnX + i * columnSpacing,
                                bubbleGrid[i][j][3],
                                3,
                                10,
                                0,
                                toZeroBased(bubbleGrid[i][j][4]),
                                ballImage);
                    }
                } else if (bubbleGrid[i][j][0] == 1) {
                    if (bubbleGrid[i][j][1] < 4) {
                        GameCanvasBase.drawTile(
                                g,
                                firstColumnX + i * columnSpacing - cellOffset,
                                bubbleGrid[i][j][3] - cellOffset,
                                4,
                                1,
                                bubbleGrid[i][j][1],
                                0,
                                cellImages[0]);
                        if (comboBonus > 1) {
                            GameCanvasBase.drawText(
                                    g,
                                    new StringBuffer().append("+").append(comboBonus).toString(),
                                    firstColumnX + i * columnSpacing + cellOffset,
                                    bubbleGrid[i][j][3] + cellOffset,
                                    3);
                        }
                    } else {
                        GameCanvasBase.drawTile(
                                g,
                                firstColumnX + i * columnSpacing,
                                bubbleGrid[i][j][3],
                                3,
                                10,
                                0,
                                toZeroBased(bubbleGrid[i][j][4]),
                                ballImage);
                        GameCanvasBase.drawTile(
                                g,
                                firstColumnX + i * columnSpacing,
                                bubbleGrid[i][j][3],
                                2,
                                1,
                                bubbleGrid[i][j][1] - 4,
                                0,
                                cellImages[1]);
                    }
                }
            }
        }
    }

    private void updateInput() {
        updateLineupState();
        // The state update runs first, so a finished grid is rebuilt before keys are read.
        if (needsNewGrid) {
            initGrid();
        }
        // Digits 1 to 9 answer the next value in the lineup.
        if (GameCanvasBase.keyDownLatched[7] ) fireAtColor(1);
        if (GameCanvasBase.keyDownLatched[8] ) fireAtColor(2);
        if (GameCanvasBase.keyDownLatched[9] ) fireAtColor(3);
        if (GameCanvasBase.keyDownLatched[10] ) fireAtColor(4);
        if (GameCanvasBase.keyDownLatched[11] ) fireAtColor(5);
        if (GameCanvasBase.keyDownLatched[12] ) fireAtColor(6);
        if (GameCanvasBase.keyDownLatched[13] ) fireAtColor(7);
        if (GameCanvasBase.keyDownLatched[14] ) fireAtColor(8);
        if (GameCanvasBase.keyDownLatched[15] ) fireAtColor(9);
    }

    /**
     * Lineup mode: fields 4 and 5 are the column and row on a gridSize by gridSize board, and
     * field 3 is the value to press. Rejection sampling only ends if gridSize is at least 3 and
     * gridSize * gridSize - 4 is at least bubbleGrid.length.
     */
    private void initGrid() {
        nextBubbleIndex = 0;
        int gridCol = -1;
        int gridRow = -1;
        int n = 0;
        while (n < bubbleGrid.length) {
            int isValid = 0;
            while (isValid == 0) {
                // Rolls grid positions until one is off the corners and not already taken.
                gridCol = GameCanvasBase.randomInt(gridSize);
                gridRow = GameCanvasBase.randomInt(gridSize);
                // the corners of the grid are never used
                if (gridCol == 0) {
                    if (gridRow == 0) {
                        isValid = 0;
                        continue;
                    }
                    if (gridRow == gridSize - 1) {
                        isValid = 0;
                        continue;
                    }
                    isValid = 1;
                } else if (gridCol == gridSize - 1) {
                    if (gridRow == 0) {
                        isValid = 0;
                        continue;
                    }
                    if (gridRow == gridSize - 1) {
                        isValid = 0;
                        continue;
                    }
                    isValid = 1;
                } else {
                    isValid = 1;
                }
                if (n == 0) {
                    isValid = 1;
                } else {
                    // a cell already taken by an earlier bubble is rolled again
                    for (int z = 0; z < n; z++) {
                        if (bubbleGrid[z][0][4] == gridCol && bubbleGrid[z][0][5] == gridRow) {
                            isValid = 0;
                            break;
                        }
                    }
                }
            }
            bubbleGrid[n][0][0] = 1;
            bubbleGrid[n][0][1] = -1;
            bubbleGrid[n][0][3] = pickRandomSlot();
            bubbleGrid[n][0][4] = gridCol;
            bubbleGrid[n][0][5] = gridRow;
            n++;
        }
        // Sorting by value lets fireAtColor walk nextBubbleIndex upward, so values must be pressed in
        // ascending order.
        sortBubbles();
        needsNewGrid = false;
        // gridJustBuilt and idleTime start a new round. updateLineupState clears gridJustBuilt on its next call,
        // which enables the highlight in drawLineup.
        gridJustBuilt = true;
        idleTime = 0L;
    }

    /**
     * Bubble sort on field 3 over row 0 only. Whole cells are swapped, and passes repeat until one
     * makes no swap. sorted is the no-swap flag, and equal values keep their order.
     */
    private static void sortBubbles() {
        sorted = false;
        while (!sorted) {
            sorted = true;
            for (int x = 0; x < bubbleGrid.length - 1; x++) {
                int[] temp = new int[bubbleGrid[x][0].length];
                if (bubbleGrid[x][0][3] > bubbleGrid[x + 1][0][3]) {
                    for (int j = 0; j < bubbleGrid[x][0].length; j++) {
                        temp[j] = bubbleGrid[x][0][j];
                        bubbleGrid[x][0][j] = bubbleGrid[x + 1][0][j];
                        bubbleGrid[x + 1][0][j] = temp[j];
                    }
                    sorted = false;
                }
            }
        }
    }

    private static void updateLineupState() {
        idleTime += timeStep;
        // idleTime is never negative after adding timeStep, so the flag clears on the first call.
        if (idleTime >= 0L) {
            gridJustBuilt = false;
        }
        // A round ends only after every bubble has been answered and every hit or miss has played
        // out (updateTimers clears the cell). The next updateInput then builds a new grid before
        // reading keys.
        if (nextBubbleIndex >= bubbleGrid.length) {
            for (int m = 0; m < bubbleGrid.length; m++) {
                for (int n = 0; n < bubbleGrid[m].length; n++) {
                    if (bubbleGrid[m][n][1] != -1) {
                        return;
                    }
                }
            }
            needsNewGrid = true;
        }
    }

    /**
     * Only the bubble at nextBubbleIndex can be answered. A key that does not match its value does
     * nothing.
     */
    private void fireAtColor(int slot) {
        // Once every bubble is answered, keys wait for the next round's grid.
        if (nextBubbleIndex >= bubbleGrid.length) {
            return;
        }
        // Pressing the next value with phaseDone hits; pressing it without phaseDone misses.
        // Either way the lineup moves on.
        if (bubbleGrid[nextBubbleIndex][0][3] == slot && HostGame.songTimer.phaseDone) {
            handleHit(nextBubbleIndex, 0);
            if (nextBubbleIndex < bubbleGrid.length) {
                nextBubbleIndex++;
            }
        } else if (bubbleGrid[nextBubbleIndex][0][3] == slot) {
            markCellMissed(nextBubbleIndex, 0);
            if (nextBubbleIndex < bubbleGrid.length) {
                nextBubbleIndex++;
            }
        }
    }

    private void drawLineup(Graphics graphics) {
        if (aiming || segmentEnding) {
            // A negative comboCount hides the flash.
            if (comboCount < 0) {
                return;
            }
            for (int i = 0; i < bubbleGrid.length; i++) {
                if (bubbleGrid[i][0][0] == 1 && bubbleGrid[i][0][1] == -1) {
                    GameCanvasBase.drawTile(
                            graphics,
                            centerOffsetX + bubbleGrid[i][0][4] * cellSize,
                            centerOffsetY + bubbleGrid[i][0][5] * cellSize,
                            3,
                            10,
                            comboCount,
                            9,
                            ballImage);
                }
            }
        } else {
            // Starting at 9 finds the lowest value still waiting.
            int lowestValue = 9;
            int highlightDone = 0;
            for (int i = 0; i < bubbleGrid.length; i++) {
                if (lowestValue > bubbleGrid[i][0][3] && bubbleGrid[i][0][0] == 1 && bubbleGrid[i][0][1] == -1) {
                    lowestValue = bubbleGrid[i][0][3];
                }
            }
            // only the first live bubble with the lowest value is highlighted
            highlightDone = 0;
            for (int i = 0; i < bubbleGrid.length; i++) {
                if (bubbleGrid[i][0][0] == 1 && bubbleGrid[i][0][1] == -1) {
                    // The highlight needs gridJustBuilt to be false, so it is not shown on the frame the
                    // grid was built.
                    if (pulseActive && !gridJustBuilt && bubbleGrid[i][0][3] == lowestValue && highlightDone == 0) {
                        GameCanvasBase.drawTile(
                                graphics,
                                centerOffsetX + bubbleGrid[i][0][4] * cellSize,
                                centerOffsetY + bubbleGrid[i][0][5] * cellSize,
                                3,
                                10,
                                pulseLevel,
                                toZeroBased(bubbleGrid[i][0][3]),
                                ballImage);
                        highlightDone = 1;
                    } else {
                        GameCanvasBase.drawTile(
                                graphics,
                                centerOffsetX + bubbleGrid[i][0][4] * cellSize,
                                centerOffsetY + bubbleGrid[i][0][5] * cellSize,
                                3,
                                10,
                                0,
                                toZeroBased(bubbleGrid[i][0][3]),
                                ballImage);
                    }
                } else if (bubbleGrid[i][0][0] == 1) {
                    if (bubbleGrid[i][0][1] < 4) {
                        GameCanvasBase.drawTile(
                                graphics,
                                centerOffsetX + bubbleGrid[i][0][4] * cellSize - cellOffset,
                                centerOffsetY + bubbleGrid[i][0][5] * cellSize - cellOffset,
                                4,
                                1,
                                bubbleGrid[i][0][1],
                                0,
                                cellImages[0]);
                        if (comboBonus > 1) {
                            GameCanvasBase.drawText(
                                    graphics,
                                    new StringBuffer().append("+").append(comboBonus).toString(),
                                    centerOffsetX + bubbleGrid[i][0][4] * cellSize + (cellSize >> 1),
                                    centerOffsetY + bubbleGrid[i][0][5] * cellSize + (cellSize >> 1),
                                    3);
                        }
                    } else {
                        GameCanvasBase.drawTile(
                                graphics,
                                centerOffsetX + bubbleGrid[i][0][4] * cellSize,
                                centerOffsetY + bubbleGrid[i][0][5] * cellSize,
                                3,
                                10,
                                0,
                                toZeroBased(bubbleGrid[i][0][3]),
                                ballImage);
                        GameCanvasBase.drawTile(
                                graphics,
                                centerOffsetX + bubbleGrid[i][0][4] * cellSize,
                                centerOffsetY + bubbleGrid[i][0][5] * cellSize,
                                2,
                                1,
                                bubbleGrid[i][0][1] - 4,
                                0,
                                cellImages[1]);
                    }
                }
            }
        }
    }

    private void handleBonusKey() {
        // Digit 0 ends the board at once.
        if (GameCanvasBase.keyDownLatched[16] ) {
            completeLevel();
        }
    }

    private static void completeLevel() {
        if (inPractice) {
            // Example: roundReached[playerSlot] = 4 maps through cardTypeMap to column 1, and
            // aimRow 0 then gives 30. aimRow must be 0 to 4, and queue entries 0 to 5.
            roundPoints = aimTable[aimRow][cardTypeMap[roundReached[playerSlot]]];
        } else {
            // Any of the four roundStandings rows whose first entry equals playerSlot sets all three
            // round scores to 1000.
            for (int m = 0; m < 4; m++) {
                if (roundStandings[m][0] == playerSlot) {
                    for (int n = 0; n < 3; n++) {
                        segmentScores[n] = 1000;
                    }
                }
            }
        }
        // The sound is stopped and the play state set back to 0.
        GameFrame.soundManager.stopSound(-1);
        SoundManager.hasTiming = false;
        SoundManager.playState = 0;
    }
}
