import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameFrame extends GameCanvasBase {
    public static SoundManager soundManager;
    public static boolean paused = false;
    public static boolean closing = false;
    public static boolean introDone = false;
    public static int score;
    public static int level;
    public static String messageText = null;
    private static int frameDelay = 70;
    public static int lineHeight;
    public static int state = 0;
    public static int selectedIndex = -1;   // fundo carregado atualmente
    public static long lastTickTime = 0L;
    public static long startTime;
    public static long pauseTime;
    public static long elapsedTime;
    public static long lastUpdateTime;
    public static boolean needsRepaint = false;
    public static boolean keyLocked = false;
    /**
     * Two groups of 32 names each.
     */
    public static final String[][] characterNames = {{"Amy", "Ruth", "May", "Velvet", "Becca", "Cherry", "Deby", "Eva", "Heather",
            "Isabella", "Beverley", "Jennifer", "Sue", "Jess", "Julia", "Ebony", "Laura", "Elaine", "Lisa", "Nancy",
            "Liza", "Louise", "Maria", "Katie", "Lindsay", "Jody", "Mina", "Sam", "Steph", "Liz", "Vina", "Emma"},
            {"Ben", "Rick", "Carlos", "Nick", "Daniel", "Luke", "Jules", "Gareth", "Shane", "Rodrigo", "Marc", "George",
            "Dave", "Hugh", "Ian", "Ryan", "James", "Kaarlo", "Jason", "Jonny", "Andy", "Kapil", "Lewis", "Robbie",
            "Eddie", "Hong", "Matt", "Paul", "Chris", "Rik", "Bryan", "Simon"}};
    private static int menuX;
    private static int menuY;
    private static int softKeyBarY;
    public static Display display = null;
    private static Image bgImage;
    private static Image overlayImage;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static int selectedItem = -1;
    public static int lastSelectedItem = -1;
    public static int counter;
    private static long gameStartTime;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int halfScreenWidth = 0;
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
    private int cursorWidth;
    private int cursorHeight;
    private static Image softKeyBarImage = null;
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
    private static int cellCount;
    public static int[] stageParams;
    public static int[] options2;
    public static int[] counters = new int[6];
    private static int[][] grid = new int[4][3];
    private static int gridIndex;
    private static int[] fourColumnX = {6, 34, 61, 95};
    private static int[] threeColumnX = {6, 38, 95};
    private static String[] highScoreNames = {"Brandon", "Shanta", "Carla", "Bryan", "Allan", "Venus", "Joe"};
    /**
     * Each row is {score, rating}. The rating is filled in by the constructor.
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
    public static int hitCount = 0;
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
    public static boolean firstRun = true;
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
    private static final String[][] keypadLetters;
    private static String playerName;
    private static int keyIndex;
    private static long lastKeyTime;
    private static int lastKey;
    private static int charIndex;
    private static int pendingChar;
    private static boolean keyHeld;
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
    private static boolean[] achievements;
    private static int achievementIndex;
    private static int achievementCount;
    private static boolean achievementShown;
    private static Image achievementImage;
    private static int margin;
    private static int scrollOffset;
    private static int scrollMax;
    private static int scrollSpeed;
    private static int scrollTimer;
    private static boolean scrollUp;
    private static boolean scrollDown;
    private static int[] lineStarts;
    private static int[] lineWidths;
    private static boolean textWrapped;
    private static int textWidth;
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
    private static final int[][][] introScript;
    private static final int[][][] tutorialScript;
    private static final int[][][] winScript;
    private static final int[][][] loseScript;
    private static final int[][][] unlockScript;
    private static final int[][][] retryScript;
    private static final int[][][] endingScript;
    private static int[][] buttonPositions;
    private static int[][] buttonSizes;
    private static boolean buttonsVisible;
    public static boolean isEmulator;
    public static boolean started;
    public static final String[] loadingDots;
    public static boolean loading;
    private static final int[][] keySequences;
    /**
     * The second sequence starts at position 1, so its opening 5 is not needed until a miss resets
     * it to 0.
     */
    private int[] sequenceProgress = {0, 1};
    private static int slotCount;
    private static int slotIndex;
    private static int[] slotValues;
    private static String[] slotNames;
    public static boolean showIntro;
    public static long introTime;
    public static int menuTop;
    public static int centeredTextX;
    public static int rowHeight;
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
        // Indexed by key digit. Each entry lists the key's letters and then the digit itself. Keys
        // 7 and 9 hold five entries, and keys 0 and 1 hold only their digit.
        keypadLetters = new String[][]{{"0"}, {"1"}, {"A", "B", "C", "2"}, {"D", "E", "F", "3"}, {"G", "H", "I", "4"},
                {"J", "K", "L", "5"}, {"M", "N", "O", "6"}, {"P", "Q", "R", "S", "7"}, {"T", "U", "V", "8"},
                {"W", "X", "Y", "Z", "9"}};
        playerName = "";
        keyIndex = 0;
        lastKeyTime = 0L;
        lastKey = -1;
        pendingChar = -1;
        keyHeld = false;
        popupX = 0;
        popupY = 0;
        popupImage = null;
        popupTopImage = null;
        popupMiddleImage = null;
        popupBottomImage = null;
        popupTime = 0L;
        popupWidth = 0;
        popupHeight = 0;
        achievements = new boolean[7];
        achievementCount = 0;
        achievementShown = false;
        achievementImage = null;
        scrollOffset = 0;
        scrollMax = 0;
        scrollSpeed = 0;
        scrollTimer = 0;
        scrollUp = false;
        scrollDown = false;
        lineStarts = new int[1];
        lineWidths = new int[1];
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
        introScript = new int[][][]{{{9, -1, -1, -1, -1}, {0, 4, -99, -1, -1}, {0, 4, -100, -1, -1}, {0, 4, -104, -1, -1},
                {0, 1, -104, -1, -1}}, {{0, 4, -98, -1, -1}}, {{10, 1, 116, -1, -1}}, {{10, 1, 117, -1, -1}},
                {{10, 1, 119, -1, -1}}, {{10, 1, 120, -1, -1}}, {{0, 4, -99, -1, -1}, {9, -1, -1, -1, -1}}};
        tutorialScript = new int[][][]{{{0, 4, -103, -1, -1}, {9, -1, -1, -1, -1}, {0, 4, -99, -1, -1}, {0, 1, -103, -1, -1}},
                {{0, 4, -98, -1, -1}}, {{10, 1, 116, -1, -1}}, {{10, 1, 121, -1, -1}},
                {{0, 0, -102, -1, -1}, {0, 4, -102, -1, -1}}, {{11, 0, 2000, -1, -1}}, {{0, 4, -10, -1, 4}},
                {{10, 3, 218, -1, 4}}, {{0, 4, -100, -1, -1}, {0, 1, -104, -1, -1}, {0, 4, -104, -1, -1}},
                {{10, 1, 122, -1, -1}}, {{10, 1, 120, -1, -1}}, {{0, 4, -99, -1, -1}, {9, -1, -1, -1, -1}}};
        winScript = new int[][][]{{{0, 1, -102, -1, -1}, {0, 4, -103, -1, -1}, {0, 4, -98, -1, -1}},
                {{3, 1, -104, -1, -1}, {2, 4, -104, -1, -1}}, {{10, 1, 167, -1, -1}},
                {{0, 4, -10, -1, 4}, {10, 3, 176, -1, 4}}};
        loseScript = new int[][][]{{{0, 4, -102, -1, -1}, {3, 4, -104, -1, -1}, {0, 1, -103, -1, -1}, {2, 1, -104, -1, -1}},
                {{10, 1, 172, -1, -1}}, {{0, 4, -10, -1, -1}, {10, 3, 178, -1, 0}}};
        unlockScript = new int[][][]{{{0, 4, -99, -1, -1}, {9, -1, -1, -1, -1}},
                {{0, 4, -100, -1, -1}, {0, 4, -104, -1, -1}, {0, 1, -104, -1, -1}, {0, 4, -98, -1, -1}},
                {{10, 1, 125, -1, -1}}, {{10, 1, 126, -1, -1}}, {{10, 1, 127, -1, -1}}, {{10, 1, 128, -1, -1}},
                {{10, 1, 129, -1, -1}}, {{10, 1, 130, -1, -1}}, {{16, -1, -1, -1, -1}}, {{10, 1, 132, -1, -1}},
                {{10, 1, 131, -1, -1}}, {{0, 4, -99, -1, -1}, {9, -1, -1, -1, -1}}};
        retryScript = new int[][][]{{{0, 4, -99, -1, -1}, {9, -1, -1, -1, -1}},
                {{0, 1, -102, -1, -1}, {0, 4, -103, -1, -1}, {0, 4, -98, -1, -1}},
                {{2, 4, -104, -1, -1}, {3, 1, -104, -1, -1}}, {{10, 1, 167, -1, -1}},
                {{0, 4, -10, -1, -1}, {0, 4, -10, -1, 4}, {10, 3, 176, -1, 4}}};
        endingScript = new int[][][]{{{0, 4, -103, -1, -1}, {0, 4, -100, -1, -1}, {0, 1, -103, -1, -1}},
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
        loadingDots = new String[]{".", "..", "...", "...."};
        loading = false;
        // Each sequence alternates a digit with -1. The first has 16 entries and the second 18, so
        // both end on a -1.
        keySequences = new int[][]{{3, -1, 4, -1, 6, -1, 4, -1, 7, -1, 4, -1, 8, -1, 7, -1},
                {5, -1, 2, -1, 7, -1, 8, -1, 5, -1, 3, -1, 8, -1, 3, -1, 5, -1}};
        slotCount = 9;
        slotIndex = 1;
        slotValues = new int[slotCount];
        slotNames = new String[slotCount];
        showIntro = true;
        demoMode = false;
    }

    public GameFrame() {
        // Set here on every construction, replacing the false from the static block.
        isEmulator = true;
        loadIndexTables();
        gameStartTime = System.currentTimeMillis();
        this.initResources();
        // Se o recurso 138 tem o tamanho 39662, reserva um buffer do tamanho do maior dos outros recursos
        if (sectionTable[resourceIndex[138]] == 39662) {
            int largest = 0;

            // Starts at 1 because index 0 is already the first candidate.
            for (int index = 1; index < sectionTable.length; ++index) {
                // Strict > keeps the earliest index on ties. Any section from index 1 on with
                // exactly 39662 bytes is passed over, so the buffer is sized by the others.
                if (sectionTable[index] > sectionTable[largest] && sectionTable[index] != 39662) {
                    largest = index;
                }
            }

            resourceBuffer = new byte[sectionTable[largest]]; // buffer pegando o maior tamanho conhecido
            HostGame.FreeMemory();
        }

        // Full-screen mode can enlarge the canvas, so the size is read only after switching to it.
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // For example, a width of 240 gives 120.
        halfScreenWidth = screenWidth >> 1;
        logoImage = this.loadImage(5);
        borderSize = 3;
        fontPad = 1;
        lineSpacing = 1;
        SYS_FONT_WIDTH = 6;
        SYS_FONT_HEIGHT = 8;
        // For example, a height of 320 gives a margin of 10.
        margin = screenHeight / 32;
        // Proportional face, plain style, small size.
        fontNormal = Font.getFont(64, 0, 8);
        lineHeight = SYS_FONT_HEIGHT + 2; // altura da fonte + espaço de respiro
        // With the 8 px font this is margin + 20. For example, a margin of 10 gives 30.
        menuTop = margin + SYS_FONT_HEIGHT + 4 + SYS_FONT_HEIGHT;
        softKeyBarImage = this.loadImage(33);
        softKeyBarHeight = softKeyBarImage.getHeight();
        // Anchors the bar to the bottom edge. This needs the bar image loaded first, since its
        // height comes from it.
        softKeyBarY = screenHeight - softKeyBarHeight;
        textWidth = screenWidth;
        // Goes negative when the text is wider than the screen.
        centeredTextX = (screenWidth - measureText(texts[43])) / 2; // centraliza o texto 43 horizontalmente
        // Integer division drops the remainder. For example, 320 gives 53, so six rows fill 318
        // px.
        rowHeight = screenHeight / 6;
        cursorImage = this.loadImage(6); // sprite do cursor

        cursorWidth = cursorImage.getWidth();
        cursorHeight = cursorImage.getHeight() / 8; // 8 quadros empilhados no atlas
        setSoftKeys(-1, -1);
        tileImage = this.loadImage(18); // tileset principal
        tileWidth = tileImage.getWidth();
        // The atlas holds six tiles stacked vertically. For example, 96 px tall gives 16 px per
        // tile.
        tileHeight = tileImage.getHeight() / 6; // tiles são 6 de altura no atlas

        // Tabela de potências de dois: {16, 8, 4, 2, 1, 1}
        sizeSteps = new int[6];
        sizeSteps[5] = 1;
        sizeSteps[4] = 1;
        // Indexes 4 and 5 are preset to 1, so doubling from index 3 down gives 2, 4, 8, 16.
        for (int i = 3; i >= 0; i--) {
            sizeSteps[i] = sizeSteps[i + 1] * 2;
        }
        // 4 * 16 = 64 cells, which is the length of options2.
        cellCount = 4 * sizeSteps[0];
        options2 = new int[cellCount];
        // Only the first eight of the 15 slots are set here. The rest stay 0.
        stageParams = new int[15];
        stageParams[0] = 0;
        stageParams[1] = 5;
        stageParams[2] = 2;
        stageParams[3] = 1;
        stageParams[4] = 0;
        stageParams[5] = 2;
        stageParams[6] = 4;
        stageParams[7] = 1;

        for (int i = 0; i < highScores.length; i++) {
            // Column 1 starts as 0 in every row and is filled from the score in column 0, so each
            // seeded rating matches its score.
            highScores[i][1] = scoreRating(highScores[i][0]);
        }

    }

    // Avança cada sequência de teclas; ao completar uma, reinicia o progresso e dispara sua ação
    private void matchKeySequence() {
        for (int sequence = 0; sequence < sequenceProgress.length; ++sequence) {
            int position = sequenceProgress[sequence];
            // Entries of -1 match only when lastDigitKey is -1, so each digit must be followed by
            // a -1 reading before the next digit can count.
            if (keySequences[sequence][position] == lastDigitKey) {
                ++position;
                // Completing a sequence resets only that sequence and returns at once, so later
                // sequences do not see this key. For example, the first sequence completes when
                // position reaches 16, its length.
                if (position > keySequences[sequence].length - 1) {
                    sequenceProgress[sequence] = 0;
                    initStage(sequence);
                    return;
                }

                sequenceProgress[sequence] = position;
            } else if ((position <= 0 || keySequences[sequence][position - 1] != lastDigitKey) && lastDigitKey != -1) {
                sequenceProgress[sequence] = 0; // resetar sequência por tecla inválida
            }
        }

    }

    public static void resetCounter() {
        counter = 0;
    }

    /**
     * Swaps the loaded background. Because selectedIndex starts at -1, the first call always
     * loads.
     */
    private void changeBackground(int background) {
        if (selectedIndex != background) { // impede entrar de novo se já está no mesmo fundo
            bgImage = null; // limpa imagem de fundo para liberar memória
            // Dropping the old reference before freeing memory and loading lets the old image be
            // reclaimed before the new one is read.
            HostGame.FreeMemory();
            selectedIndex = background;
            switch (selectedIndex) {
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
                // Any other value is still stored in selectedIndex and resets the time base, but
                // it loads nothing and leaves bgImage null.
                default:
                    break;
            }
            lastTickTime = System.currentTimeMillis(); // reinicia tempo base
        }
    }

}
