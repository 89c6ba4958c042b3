import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable {

    /* ------------ state ------------ */
    private boolean levelSelectUnlocked = false;

    private static byte spriteMarginX = 32;
    private static byte spriteMarginY = 16;

    public static byte noKeyCode = 23;
    public static final Random random = new Random();

    // menu
    private static byte[] menuCursors = new byte[8];
    private static byte[] keyBindings = new byte[3];
    private static byte[] keyBindingsTemp = new byte[keyBindings.length];
    private static byte menuLevel = -1;

    // message system
    private static byte messageMode = 0;
    private static int messageTimeout = 0;
    private static int messageElapsed = 0;
    private static int messageColor = 0;
    private static int messageX = 0;
    private static int messageY = 0;
    private static int messageBlinkTimer = 0;
    private static int messageScrollTimer = 0;

    private static int keyMenuIndex = 0;
    private static int promptBlinkTimer = -1;

    public static int pendingKey = -286331154;
    private static boolean promptVisible = true;
    public static short screenWidth = 0;
    public static short screenHeight = 0;
    public static byte mapRows = 0;
    public static byte mapCols = 0;

    public static boolean screenEnabled = true;
    public static byte screenState = -1;
    public static byte previousScreen = -1;
    public static byte[] blockMap = null;
    public static byte[] levelData = null;
    public static boolean pauseToggle = true;

    private static boolean awaitingKeyBinding = false;
    private static boolean messageFlicker = false;
    public static boolean facingRight = true;
    public static Actor[] actors = new Actor[25];

    public static GameCanvas instance = null;
    public static GameData gameData = null;

    public static Vector levelLayers = new Vector();
    private static String[][] menuItems = null;
    private static String[] keyMenuLabels = null;
    private static String[] keyNames = new String[100];
    private static String messageText = null;
    private static String currentLevelName = null;
    private byte[] viewStart = {0, 0};
    private byte[] viewEnd = {0, 0};
    private byte savedScreen = -1;
    private byte inputHandled = 0;
    private byte selectedActorIndex = 0;
    private byte loadProgress = 0;

    private int[] cameraOffset = {0, 0};
    private int[] shakeOffset = {0, 0};
    private int[] shakeVelocity = {0, 0};
    private int[] cameraTarget = {-12345, -12345};

    private short[] tileOffsets = null;
    private byte[] tileFlags = null;
    private byte[] tileActions = null;
    public static byte[] tileInfo = null;
    private int[] pathPoints = new int[50];

    private byte stepCounter = 0;
    private byte pathPointCount = 0;
    private byte carveSteps = 0;
    public static int playerGold = 100;

    private short centerX = 0;
    private short centerY = 0;
    private short tileSpacing = 128;
    private short tileCount = 0;
    private int infoImageFrame = 0;
    private int infoBackColor = 0;
    private int maxActorIndex = 0;
    private boolean inputEnabled = true;
    private boolean gameRunning = true;
    private boolean needsRepaint = true;
    private boolean musicOn = true;
    private long frameTime = 0L;
    private long lastTickTime = 0L;
    private LayoutNode tileSet = null;
    private LayoutNode uiTileSet = null;
    private MenuScreen dialog = null;
    private Actor player = null;
    private Graphics bufferGraphics = null;
    private Image bufferImage = null;
    public static Main midlet = null;
    private static String overlayText = null;
    private static String versionString = null;
    private String errorText = null;
    public static String errorDetail = null;
    private static int[] errorTrace = new int[255];
    private static int errorDepth = 0;
    private int keyPressCount = 0;
    private Vector[] textLines = null;
    private short scrollOffset = 0;
    private short idleTimer = 0;
    private boolean scrollLocked = false;

    private static int[] scratchVector = new int[2];
    public static int bgColor = 0;

    private static short spawnX = 0;
    private static short spawnY = 0;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font messageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public boolean hidden = false;
    private static LayoutNode overlayTileSet = null;
    private short loadingAnimTimer = 0;

    // pickups as (row, col, id) triples
    public static byte[] pickupData = new byte[75];
    public static byte pickupDataLength = 0;
    public static boolean hudEnabled = true;

    private static String[][] infoPages = null;
    private static String[][] weaponPages = null;
    private static String[][] armorPages = null;
    private static String[][] skillPages = null;
    private static String[][] itemPages = null;
    private static String[][] characterPages = null;
    private static String[][] introPages = null;
    private static byte infoPage = 0;
    private static byte infoLine = 0;
    private static short infoTitleId = 0;
    private static boolean infoHasMore = false;
    private static byte previousMenuLevel = 0;
    private static TreeNode activeItemNode = null;
    private static TreeNode activeSpellNode = null;
    private static Image navImage = null;
    private static Image titleImage = null;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static boolean gameStarted = false;

    public int[] cornerTopLeft = {0, 0};
    public int[] cornerTopRight = {0, 0};
    public int[] cornerBottomLeft = {0, 0};
    public int[] cornerBottomRight = {0, 0};
    public int[] isoTopLeft = {0, 0};
    public int[] isoTopRight = {0, 0};
    public int[] isoBottomLeft = {0, 0};
    public int[] isoBottomRight = {0, 0};
    public static String[] primaryStrings;
    public static String[] secondaryStrings;

    private boolean chatAtBottom = false;
    public boolean chatActive = false;
    private Vector chatLines = new Vector();
    private int chatBoxWidth = 0;
    private int chatTextX = 12;
    private int chatTextY = 7;
    private int chatScrollOffset = 0;
    private int chatWrapWidth = 0;
    private int chatBoxHeight = 0;
    private long chatOpenTime = 0L;
    private static String chatSpeaker = null;
    public Image splashImage;
    public String[] splashImagePaths = new String[]{
        "/logo.png",
        "/sp.png",
        "/cp.png"
    };
    public static int splashStage;
    private static int splashStartTick;
    public static int tickCounter;
    public static int splashDuration = 10;

    /* ------------ construction & initialisation ------------ */
    public GameCanvas(Main midletInstance, String initialLevel, String menuLayoutPath, String version) {
        setFullScreenMode(true);
        midlet = midletInstance;
        versionString = version;
        instance = this;
        resetState();
        gameData = new GameData(this);
        setViewport(getWidth(), getHeight());
        ImageCache.clearImages();
        scrollOffset = (short) (screenHeight - (smallBoldFont.getHeight() << 3));
        idleTimer = 0;
        pickupDataLength = 0;
        dialog = new MenuScreen(menuLayoutPath, this);
        overlayTileSet = ImageCache.loadMap("/oh_wait.cml");
        loadLevel(initialLevel);
        loadGame(false);
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
    }

    /* ------------ internal state setup ------------ */
    private static final void resetState() {
        keyBindings[0] = 55;
        keyBindings[1] = 57;
        keyBindings[2] = 51;
        menuLevel = -1;
        messageTimeout = 0;
        messageElapsed = 0;
        messageColor = 0;
        messageMode = 0;
        messageX = -1;
        messageY = -1;
        messageBlinkTimer = 0;
        messageScrollTimer = 0;
        keyMenuIndex = 0;
        promptBlinkTimer = -1;
        playerGold = 100;
        screenWidth = 0;
        screenHeight = 0;
        mapRows = 0;
        mapCols = 0;
        blockMap = null;
        navImage = null;
        awaitingKeyBinding = false;
        messageFlicker = false;
        gameData = null;
        menuItems = null;
        keyMenuLabels = null;
        messageText = null;
        currentLevelName = null;
        for (int i = 0; i < menuCursors.length; ++i) menuCursors[i] = 0;
        for (int i = 0; i < keyBindingsTemp.length; ++i) keyBindingsTemp[i] = 0;
        for (int i = 0; i < actors.length; ++i) actors[i] = null;
        for (int i = 0; i < keyNames.length; ++i) keyNames[i] = null;
        levelLayers.removeAllElements();
    }

    private static void clearTextCaches() {
        infoPages = null;
        weaponPages = null;
        armorPages = null;
        skillPages = null;
        itemPages = null;
        characterPages = null;
        introPages = null;
        System.gc();
    }

    private final void buildMenus() {
        final int MAIN_MENU = 0;
        final int CHARACTER_MENU = 1;
        final int OPTIONS_MENU = 5;
        int characterCount = 0;

        menuItems = new String[][] { null, null,
        	{"Level 1", "Level 2", "Level 3", "Level 4", "Level 5",
        	 "Level 6", "Level 7", "Level 8", "Level 9", "Level 10",
        	 "Level 11", "Level 12" },
        	{"", "", "", "", "", "",
        	 "", "", "", "", "", ""},
        	{ getText(18), getText(19), getText(20) }, null,
        	{ getText(457), getText(458), getText(573), getText(522), getText(459),
        	  getText(460), getText(461), getText(462) }};

        menuItems[MAIN_MENU] = new String[(hasSaveGame() ? 5 : 4) + 1 + (Main.paused ? 1 : 0)];
        menuItems[OPTIONS_MENU] = new String[(hasSaveGame() ? 6 : 5) + 1];
        int index = 0;

        menuItems[MAIN_MENU][index++] = getText(2);
        if (Main.paused) {
            menuItems[MAIN_MENU][index++] = getText(569);
        }

        if (hasSaveGame()) {
            menuItems[MAIN_MENU][index++] = getText(3);
        }

        menuItems[MAIN_MENU][index++] = getText(4) + " " + (musicOn ? getText(306) : getText(307));
        menuItems[MAIN_MENU][index++] = getText(456);
        menuItems[MAIN_MENU][index++] = getText(6);
        menuItems[MAIN_MENU][index] = getText(22);

        index = 0;
        menuItems[OPTIONS_MENU][index++] = getText(21);
        menuItems[OPTIONS_MENU][index++] = getText(2);
        if (hasSaveGame()) {
            menuItems[OPTIONS_MENU][index++] = getText(3);
        }

        menuItems[OPTIONS_MENU][index++] = getText(4) + " " + (musicOn ? getText(306) : getText(307));

        menuItems[OPTIONS_MENU][index++] = getText(456);
        menuItems[OPTIONS_MENU][index++] = getText(6);
        menuItems[OPTIONS_MENU][index] = getText(22);

        for (int i = 0; i < gameData.characterTable.length; ++i) {
            if (gameData.characterTable[i][0] > 0) {
                ++characterCount;
            }
        }

        menuItems[CHARACTER_MENU] = new String[characterCount];
        int i = 0;

        for (int key = 0; key < gameData.characterTable.length; ++key) {
            if (gameData.characterTable[key][0] > 0) {
                menuItems[CHARACTER_MENU][i++] = gameData.nameOf(gameData.characterTable[key][1]);
            }
        }

        keyMenuLabels = new String[]{getText(292), getText(293), getText(463), getText(294)};
        keyNames[1] = getText(281); // Up
        keyNames[6] = getText(282); // Down
        keyNames[2] = getText(283); // Left
        keyNames[5] = getText(284); // Right
        keyNames[8] = getText(285); // Fire
        keyNames[48] = "0";
        keyNames[49] = "1";
        keyNames[50] = "2";
        keyNames[51] = "3";
        keyNames[52] = "4";
        keyNames[53] = "5";
        keyNames[54] = "6";
        keyNames[55] = "7";
        keyNames[56] = "8";
        keyNames[57] = "9";
        keyNames[35] = getText(286); // #
        keyNames[42] = getText(287); // *
    }

    /* ------------ level resources ------------ */
    public final void loadLevel(String levelName) {
        collectGarbage();
        setScreen((byte) 6);
        currentLevelName = levelName;
        blockMap = null;
        tileFlags = null;
        tileActions = null;
        tileInfo = null;
        tileOffsets = null;
        inputEnabled = true;
        gameRunning = true;
        facingRight = true;
        maxActorIndex = 0;
        loadProgress = -1;
        cameraOffset[0] = 0;
        cameraOffset[1] = 0;
        cameraTarget[0] = -12345;
        cameraTarget[1] = -12345;
        shakeOffset[0] = 0;
        shakeOffset[1] = 0;
        shakeVelocity[0] = 0;
        shakeVelocity[1] = 0;
        menuLevel = -1;
        pendingKey = -286331154;
        inputHandled = 0;
        scrollOffset = (short) (screenHeight - (smallBoldFont.getHeight() << 3));
        idleTimer = 0;
        chatActive = false;
        ActorPool.clearAll();

        if (player != null) {
            player.pathCache = null;
        }

        for (int i = 0; i < 25; ++i) {
            actors[i] = null;
        }

        collectGarbage();
        gameData.loadLevel(levelName);
    }

    /* ------------ viewport ------------ */
    public final void setViewport(int width, int height) {
        screenWidth = (short) width;
        screenHeight = (short) height;
        centerX = (short) (screenWidth >> 1);
        centerY = (short) (screenHeight >> 1);
        bufferImage = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    public final int getWidth() {
        return 240;
    }

    public final int getHeight() {
        return 320;
    }

    /* ------------ map building & decoration ------------ */
    private final void buildTileOffsets() {
        int[] world = new int[]{0, 0};
        int[] pixel = new int[]{0, 0};
        int halfMargin = spriteMarginX >> 1;
        needsRepaint = true;

        for (int row = 0; row < mapRows; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                worldToPixel(world, pixel);
                tileOffsets[row * mapCols + col] = (short) (pixel[0] - halfMargin);
                tileOffsets[row * mapCols + tileCount + col] = (short) pixel[1];
                world[1] += tileSpacing;
            }

            world[0] += tileSpacing;
            world[1] = 0;
        }

        for (int i = 1; i < 25; ++i) {
            actors[i] = null;
        }

        if (actors[0] != null) {
            ActorLogic.reset(actors[0]);
            ActorLogic.refreshPosition(actors[0]);
        }

        collectGarbage();
    }

    private static void setTileAt(byte[] map, int row, int col, int tile) {
        int index;
        if ((index = row * mapCols + col) < blockMap.length && index >= 0) {
            map[index] = (byte) tile;
            blockMap[index] = 0;
        }
    }

    // Random walk from start to target, branching off now and then
    private final void carvePath(byte[] map, int[] start, int[] target, int width,
            int initialDirection, int[] params) {
        boolean complete = false;
        int[] segment = new int[]{start[0], start[1]};
        int direction = initialDirection;

        while (!complete) {
            if (random.nextInt() % params[16] == 0 && ++stepCounter < params[15]) {
                int branchDirection;
                while ((branchDirection = Math.abs(random.nextInt()) % 4 + 1) == direction) {
                }

                int randomOffset = Math.abs(random.nextInt() % Math.min(mapRows, mapCols));
                if (branchDirection == 2) {
                    carvePath(map, segment, new int[]{randomOffset, 3}, width, branchDirection, params);
                } else if (branchDirection == 1) {
                    carvePath(map, segment, new int[]{randomOffset, mapCols - 3}, width, branchDirection, params);
                } else if (branchDirection == 3) {
                    carvePath(map, segment, new int[]{mapRows - 3, randomOffset}, width, branchDirection, params);
                } else if (branchDirection == 4) {
                    carvePath(map, segment, new int[]{3, randomOffset}, width, branchDirection, params);
                }
            }

            if (direction == 1 || direction == 2) {
                boolean recordPoint = random.nextInt() % params[19] == 0;
                ++carveSteps;
                for (int i = 0; i < width; ++i) {
                    setTileAt(map, segment[0] + i, segment[1], params[4]);
                }

                if (recordPoint && pathPointCount < 50 && carveSteps > 10) {
                    pathPoints[pathPointCount++] = segment[0] + 1;
                    pathPoints[pathPointCount++] = segment[1];
                }
            } else if (direction == 3 || direction == 4) {
                boolean recordPoint = random.nextInt() % params[19] == 0;
                ++carveSteps;
                for (int i = 0; i < width; ++i) {
                    setTileAt(map, segment[0], segment[1] + i, params[4]);
                }

                if (recordPoint && pathPointCount < 50 && carveSteps > 10) {
                    pathPoints[pathPointCount++] = segment[0];
                    pathPoints[pathPointCount++] = segment[1] + 1;
                }
            }

            while (true) {
                int roll = Math.abs(random.nextInt() % 4);

                if (target[0] < segment[0]) {
                    if (roll == 1) {
                        direction = 2;
                    }

                    if (roll == 2) {
                        direction = 1;
                    }

                    if (roll == 3) {
                        direction = 4;
                    }
                } else if (target[0] > segment[0]) {
                    if (roll == 1) {
                        direction = 2;
                    }

                    if (roll == 2) {
                        direction = 1;
                    }

                    if (roll == 3) {
                        direction = 3;
                    }
                } else if (roll < 2) {
                    direction = 2;
                } else {
                    direction = 1;
                }

                if (direction == 1 && segment[1] < target[1]) {
                    ++segment[1];
                } else if (direction == 3 && segment[0] < target[0]) {
                    ++segment[0];
                } else if (direction == 2 && segment[1] > target[1]) {
                    --segment[1];
                } else {
                    if (direction != 4 || segment[0] <= target[0]) {
                        continue;
                    }

                    --segment[0];
                }

                complete = segment[0] == target[0] && segment[1] == target[1];
                break;
            }
        }

        if (direction == 1 || direction == 2) {
            ++carveSteps;

            for (int i = 0; i < width; ++i) {
                setTileAt(map, segment[0] + i, segment[1], params[4]);
            }
        } else if (direction == 3 || direction == 4) {
            ++carveSteps;

            for (int i = 0; i < width; ++i) {
                setTileAt(map, segment[0], segment[1] + i, params[4]);
            }
        }
    }

    private static void fixWallEdges(byte[] source, byte[] target, int[] params) {
        for (int y = 0; y < mapRows; ++y) {
            for (int x = 0; x < mapCols; ++x) {
                if (y * mapCols + x <= source.length - 1 && y * mapCols + x >= 0 && y * mapCols + (x - 1) <= source.length - 1 && y * mapCols + (x - 1) >= 0 && y * mapCols + (x + 1) <= source.length - 1 && y * mapCols + (x + 1) >= 0 && (y - 1) * mapCols + x <= source.length - 1 && (y - 1) * mapCols + x >= 0 && (y + 1) * mapCols + x <= source.length - 1 && (y + 1) * mapCols + x >= 0 && source[y * mapCols + x] == params[4]) {
                    if (source[y * mapCols + (x - 1)] == params[3]) {
                        if (source[(y - 1) * mapCols + x] == params[3]) {
                            target[y * mapCols + x] = (byte) params[9];
                        } else if (source[(y + 1) * mapCols + x] == params[3]) {
                            target[y * mapCols + x] = (byte) params[10];
                        } else {
                            target[y * mapCols + x] = (byte) params[5];
                        }
                    } else if (source[y * mapCols + (x + 1)] == params[3]) {
                        if (source[(y - 1) * mapCols + x] == params[3]) {
                            target[y * mapCols + x] = (byte) params[11];
                        } else if (source[(y + 1) * mapCols + x] == params[3]) {
                            target[y * mapCols + x] = (byte) params[12];
                        } else {
                            target[y * mapCols + x] = (byte) params[6];
                        }
                    } else if (source[(y + 1) * mapCols + x] == params[3]) {
                        target[y * mapCols + x] = (byte) params[7];
                    } else if (source[(y - 1) * mapCols + x] == params[3]) {
                        target[y * mapCols + x] = (byte) params[8];
                    }
                }
            }
        }

    }

    private static void stampPattern(byte[] map, int[] start, int[] end, int[] params) {
        int length = map.length;
        byte cols = mapCols;
        byte[][] offsets;
        int count = (offsets = new byte[][]{}).length;

        for (int i = 0; i < count; ++i) {
            int row = start[0] + offsets[i][0];
            int col = start[1] + offsets[i][1];
            if (row * cols + col < length && row * cols + col >= 0) {
                map[row * cols + col] = (byte) params[4];
                blockMap[row * cols + col] = 0;
            }
        }

        for (int i = 0; i < count; ++i) {
            int row = end[0] + offsets[i][0];
            int col = end[1] + offsets[i][1];
            if (row * cols + col < length && row * cols + col >= 0) {
                map[row * cols + col] = (byte) params[4];
            }
        }

    }

    public final void generateLevel(int[] params, int[] pickupIds, int startInfo, int exitFlag) {
        int pickupIndex = 0;
        blockMap = null;
        tileFlags = null;
        tileActions = null;
        tileInfo = null;
        tileOffsets = null;
        collectGarbage();

        for (int i = 1; i < actors.length; ++i) {
            actors[i] = null;
        }

        if (player != null) {
            player.pathCache = null;
        }

        stepCounter = 0;
        pathPointCount = 0;
        carveSteps = 0;
        pickupDataLength = 0;
        levelLayers.removeAllElements();
        mapRows = (byte) params[1];
        mapCols = (byte) params[2];
        tileCount = (short) (mapRows * mapCols);
        blockMap = new byte[tileCount];
        tileFlags = new byte[tileCount];
        tileActions = new byte[tileCount];
        tileInfo = new byte[tileCount];
        tileOffsets = new short[tileCount * 2];

        for (int i = 0; i < mapRows; ++i) {
            for (int j = 0; j < mapCols; ++j) {
                tileFlags[i * mapCols + j] = -1;
                tileActions[i * mapCols + j] = -1;
                tileInfo[i * mapCols + j] = -1;
            }
        }

        byte[] backgroundLayer = new byte[tileCount];
        levelLayers.addElement(backgroundLayer);

        for (int i = 0; i < mapRows; ++i) {
            for (int j = 0; j < mapCols; ++j) {
                backgroundLayer[i * mapCols + j] = (byte) params[3];
                blockMap[i * mapCols + j] = 1;
            }
        }

        int[] start = new int[]{2, 2};
        int[] end = new int[]{mapRows - 2, mapCols - 2};
        carvePath(backgroundLayer, start, end, params[14], 1, params);

        stampPattern(backgroundLayer, start, end, params);
        byte[] edgeLayer = new byte[tileCount];
        levelLayers.addElement(edgeLayer);
        fixWallEdges(backgroundLayer, edgeLayer, params);
        byte[] objectLayer = new byte[tileCount];
        levelLayers.addElement(objectLayer);
        objectLayer[start[0] * mapCols + start[1]] = (byte) params[13];
        objectLayer[end[0] * mapCols + end[1]] = (byte) params[13];
        tileFlags[end[0] * mapCols + end[1]] = (byte) exitFlag;
        tileActions[start[0] * mapCols + start[1]] = -2;
        tileFlags[start[0] * mapCols + start[1]] = -2;
        tileInfo[start[0] * mapCols + start[1]] = (byte) startInfo;
        buildTileOffsets();

        for (int point = 0; point < pathPointCount && point < params[18]; point += 2) {
            if (pickupIds[pickupIndex] != 0) {
                addPickup(pickupIds[pickupIndex], false, pathPoints[point], pathPoints[point + 1]);
                ++pickupIndex;
            }

            byte slot;
            for (slot = 2; actors[slot] != null; ++slot) {
            }

            placeActor(
                null,
                gameData.nameOf(gameData.actorTable[params[17]][1]),
                slot,
                pathPoints[point] << 7,
                pathPoints[point + 1] << 7,
                gameData.actorTable[params[17]]);
        }

    }

    public final void clearLayers() {
        levelLayers.removeAllElements();
        needsRepaint = true;
        if (actors[0] != null) {
            ActorLogic.reset(actors[0]);
            ActorLogic.refreshPosition(actors[0]);
        }

    }

    // Layers are run-length encoded column by column; 255 starts a (count, value) run
    public final void decodeLevel(String path) throws Exception {
        blockMap = null;
        tileFlags = null;
        tileActions = null;
        tileInfo = null;
        tileOffsets = null;
        collectGarbage();
        int offset = 0;
        int length = readLevelData(path);
        if (player != null) {
            player.pathCache = null;
        }

        levelLayers.removeAllElements();
        ActorPool.clearAll();
        mapRows = levelData[offset++];
        mapCols = levelData[offset++];
        tileCount = (short) (mapRows * mapCols);
        pickupDataLength = 0;
        blockMap = new byte[tileCount];
        tileFlags = new byte[tileCount];
        tileActions = new byte[tileCount];
        tileInfo = new byte[tileCount];
        tileOffsets = new short[tileCount * 2];

        for (int y = 0; y < mapRows; ++y) {
            for (int x = 0; x < mapCols; ++x) {
                tileFlags[y * mapCols + x] = -1;
                tileActions[y * mapCols + x] = -1;
                tileInfo[y * mapCols + x] = -1;
            }
        }

        int run = 0;
        int value = -1;
        int fill = -1;
        int runLength = 0;

        for (int x = 0; x < mapCols; ++x) {
            for (int y = 0; y < mapRows; ++y) {
                if (value == -1) {
                    value = levelData[offset++] & 255;
                }

                if (value == 255) {
                    if (run == 0) {
                        runLength = levelData[offset++] & 255;
                        fill = levelData[offset++] & 255;
                    }

                    ++run;
                    if (run < runLength) {
                        blockMap[y * mapCols + x] = (byte) fill;
                    } else {
                        blockMap[y * mapCols + x] = (byte) fill;
                        value = -1;
                        run = 0;
                    }
                } else {
                    blockMap[y * mapCols + x] = (byte) value;
                    value = -1;
                    run = 0;
                }
            }
        }

        while (offset < length) {

            byte[] layer = new byte[tileCount];
            levelLayers.addElement(layer);
            int layerRun = 0;
            int layerValue = -1;
            int layerFill = -1;
            int layerRunLength = 0;

            for (int x = 0; x < mapCols; ++x) {
                for (int y = 0; y < mapRows; ++y) {
                    if (layerValue == -1) {
                        layerValue = levelData[offset++] & 255;
                    }

                    if (layerValue == 255) {
                        if (layerRun == 0) {
                            layerRunLength = levelData[offset++] & 255;
                            layerFill = levelData[offset++] & 255;
                        }

                        ++layerRun;
                        if (layerRun < layerRunLength) {
                            layer[y * mapCols + x] = (byte) layerFill;
                        } else {
                            layer[y * mapCols + x] = (byte) layerFill;
                            layerValue = -1;
                            layerRun = 0;
                        }
                    } else {
                        layer[y * mapCols + x] = (byte) layerValue;
                        layerValue = -1;
                        layerRun = 0;
                    }
                }
            }
        }

        levelData = null;
        buildTileOffsets();
    }

    /* ------------ rendering pipeline ------------ */
    private final void renderMap() {
        int tileH = 0;
        if (!needsRepaint) {
            return;
        }
        needsRepaint = false;
        bufferGraphics.setColor(bgColor);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

        for (int layerIndex = 0; layerIndex < levelLayers.size() - 1; layerIndex++) {
            byte[] layer = (byte[]) levelLayers.elementAt(layerIndex);

            for (int y = viewStart[0]; y <= viewEnd[0] && y < mapRows; ++y) {
                for (int x = viewStart[1]; x <= viewEnd[1] && x < mapCols; ++x) {
                    if (y >= 0 && x >= 0) {
                        int screenX = tileOffsets[y * mapCols + x] + cameraOffset[0];
                        int screenY = tileOffsets[y * mapCols + tileCount + x] + cameraOffset[1];
                        if (layer[y * mapCols + x] != 0) {
                            tileH = ImageCache.getNodeHeight(tileSet, layer[y * mapCols + x]);
                        }

                        if (screenX > -spriteMarginX && screenX < screenWidth
                                && screenY > -spriteMarginY
                                && screenY < screenHeight + tileH
                                && layer[y * mapCols + x] != 0) {
                            ImageCache.drawNode(bufferGraphics, tileSet, layer[y * mapCols + x], screenX, screenY);
                        }
                    }
                }
            }
        }

        lastTickTime = System.currentTimeMillis();
    }

    public final void paint(Graphics g) {
        try {
            if (splashStage < 3) {
                drawSplash(g);
                return;
            }
            if (g != backGraphics) {
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (errorText != null) {
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.drawString(errorText, 5, 10, 0);
                g.drawString(errorDetail, 5, 25, 0);
                g.drawString("Press any key 3x to quit...", 5, 40, 0);
                return;
            }

            if (navImage == null) {
                switch (screenState) {
                    case 0: {
                        updateCamera();
                        updateVisibleArea();
                        renderMap();
                        g.drawImage(bufferImage, 0, 0, 0);
                        if (levelLayers.size() == 0) {
                            break;
                        }
                        int tileH = 0;
                        byte[] topLayer = (byte[]) levelLayers.elementAt(levelLayers.size() - 1);
                        for (int y = viewStart[0]; y <= viewEnd[0] && y < mapRows; y++) {
                            for (int x = viewStart[1]; x <= viewEnd[1] && x < mapCols; x++) {
                                if (y >= 0 && x >= 0) {
                                    int screenX = tileOffsets[y * mapCols + x] + cameraOffset[0];
                                    int screenY = tileOffsets[y * mapCols + tileCount + x] + cameraOffset[1];
                                    if (topLayer[y * mapCols + x] != 0) {
                                        tileH = ImageCache.getNodeHeight(tileSet, topLayer[y * mapCols + x]);
                                    }
                                    if (screenX > -spriteMarginX && screenX < screenWidth
                                            && screenY > -spriteMarginY && screenY < screenHeight + tileH) {
                                        if (topLayer[y * mapCols + x] != 0) {
                                            ImageCache.drawNode(g, tileSet, topLayer[y * mapCols + x], screenX, screenY);
                                        }
                                        for (int a = 0; a < actors.length; a++) {
                                            if (actors[a] != null && actors[a].tile[0] == y && actors[a].tile[1] == x) {
                                                ActorLogic.draw(actors[a], g, cameraOffset);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (hudEnabled && player != null) {
                            if (player.state == 0) {
                                int healthWidth = Math.min(70, 70 * player.health / player.maxHealth);
                                int manaWidth = Math.min(70, 70 * player.mana / player.maxMana);
                                g.setColor(16711680);
                                g.fillRect(18, 10, healthWidth, 7);
                                g.setColor(255);
                                g.fillRect(18, 18, manaWidth, 7);
                            }
                            ImageCache.drawNode(g, tileSet, -56, 0, 0);
                            if (player.primaryIcon != -1) {
                                ImageCache.drawNode(g, uiTileSet, player.primaryIcon,
                                        screenWidth - ImageCache.getNodeWidth(uiTileSet, player.primaryIcon) - 2, 2);
                            }
                            if (player.secondaryIcon != -1) {
                                ImageCache.drawNode(g, uiTileSet, player.secondaryIcon,
                                        screenWidth - (ImageCache.getNodeWidth(uiTileSet, player.primaryIcon) << 1) - 4, 2);
                            }
                        }
                        g.setFont(smallBoldFont);
                        g.setColor(16777215);
                        g.drawString(getText(422), 2, screenHeight - smallBoldFont.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                        if (hudEnabled) {
                            g.drawString(getText(421), screenWidth - 2, screenHeight - smallBoldFont.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
                        }
                        g.setFont(smallFont);
                        if (messageText != null) {
                            if (messageText.equals("Jump")) {
                                messageText = "";
                            } else if (messageText.equals("Pull Lever")) {
                                messageText = "";
                            } else if (messageText.equals("Talk")) {
                                messageText = "";
                            } else if (messageText.equals("To Goblin Nest")) {
                                messageText = "\u53bb\u54e5\u5e03\u6797\u5de2\u7a74 ";
                            } else if (messageText.equals("To Prison Sewers")) {
                                messageText = "\u53bb\u76d1\u72f1\u5730\u4e0b\u7ba1\u9053 ";
                            } else if (messageText.equals("To Surface")) {
                                messageText = "";
                            } else if (messageText.equals("Key Acquired")) {
                                messageText = "";
                            } else if (messageText.equals("To Temple")) {
                                messageText = "";
                            }
                            messageY = screenHeight - messageFont.getHeight() - 5;
                            g.setFont(messageFont);
                            g.setColor(0);
                            g.fillRect(0, messageY - 5, screenWidth, screenHeight);
                            if (!messageFlicker) {
                                if (messageX == -1) {
                                    if (messageMode != 0 && messageMode != 1) {
                                        if (messageMode == 2) {
                                            messageX = -messageFont.stringWidth(messageText);
                                        } else if (messageMode == 3) {
                                            messageX = screenWidth;
                                        }
                                    } else {
                                        messageX = (screenWidth >> 1) - (messageFont.stringWidth(messageText) >> 1);
                                    }
                                }
                                g.setColor(messageColor);
                                g.drawString(messageText, messageX, messageY, 0);
                            }
                        }
                        ActorPool.draw(g, cameraOffset);
                        if (chatActive && dialog.active == 0) {
                            drawChatBox(g);
                        }
                        break;
                    }
                    case 3: {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(0);
                        g.setFont(boldFont);
                        if (menuLevel == 5) {
                            overlayText = "";
                        } else {
                            overlayText = null;
                        }
                        if (titleImage != null) {
                            g.drawImage(titleImage, centerX - (titleImage.getWidth() >> 1), 0, 0);
                            if (menuLevel == 1) {
                                g.setColor(1044480);
                                g.drawString(getText(423), (screenWidth >> 1) - (boldFont.stringWidth(getText(423)) >> 1),
                                        titleImage.getHeight() + 1, 0);
                                // result unused
                                if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(7))
                                        || menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(8))
                                        || menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(9))
                                        || menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(10))
                                        || menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(11))
                                        || menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(12))
                                        || menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(13))
                                        || menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(14))
                                        || menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(15))
                                        || !menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(16))) {
                                }
                            }
                        } else if (overlayText != null) {
                            g.setColor(16777215);
                            g.drawString(overlayText, screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
                        }
                        int textY = (titleImage != null ? titleImage.getHeight()
                                : overlayText != null ? g.getFont().getHeight() : 0) + 25;
                        g.setColor(16711680);
                        g.drawString("<<", 0, textY, 0);
                        g.drawString(">>", screenWidth - boldFont.stringWidth(">>"), textY, 0);
                        g.setColor(16777215);
                        int maxWidth = screenWidth - boldFont.stringWidth("<<  >>");
                        if (boldFont.stringWidth(menuItems[menuLevel][menuCursors[menuLevel]]) >= maxWidth
                                && menuItems[menuLevel][menuCursors[menuLevel]].indexOf(' ') != -1) {
                            String firstPart = menuItems[menuLevel][menuCursors[menuLevel]].substring(0,
                                    menuItems[menuLevel][menuCursors[menuLevel]].indexOf(' '));
                            String secondPart = menuItems[menuLevel][menuCursors[menuLevel]].substring(
                                    menuItems[menuLevel][menuCursors[menuLevel]].indexOf(' ') + 1);
                            g.drawString(firstPart, (screenWidth >> 1) - (boldFont.stringWidth(firstPart) >> 1),
                                    textY - (boldFont.getHeight() >> 1), 0);
                            g.drawString(secondPart, (screenWidth >> 1) - (boldFont.stringWidth(secondPart) >> 1),
                                    textY + (boldFont.getHeight() >> 1), 0);
                        } else {
                            g.drawString(menuItems[menuLevel][menuCursors[menuLevel]],
                                    (screenWidth >> 1) - (boldFont.stringWidth(menuItems[menuLevel][menuCursors[menuLevel]]) >> 1),
                                    textY, 0);
                        }
                        g.setFont(smallBoldFont);
                        if (menuLevel != 0) {
                            g.drawString(getText(449), screenWidth - 2, screenHeight - smallBoldFont.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
                        } else if (menuLevel == 0) {
                            g.drawString(getText(22), screenWidth - 2, screenHeight - smallBoldFont.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
                        }
                        g.drawString("", 2, screenHeight - smallBoldFont.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                        g.setFont(boldFont);
                        break;
                    }
                    case 4:
                    case 9:
                    case 10:
                    case 17:
                    case 21:
                    case 23: {
                        g.setFont(smallBoldFont);
                        g.setColor(screenState != 4 && screenState != 21 && screenState != 23 && screenState != 17 ? 15327683 : 0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(screenState != 4 && screenState != 21 && screenState != 23 && screenState != 17 ? 0 : 16777215);
                        boolean skipFirstAdvance = false;
                        if (screenState == 21) {
                            skipFirstAdvance = true;
                            g.setFont(smallFont);
                        }
                        if ((screenState == 23 || screenState == 17) && scrollOffset > 20) {
                            scrollOffset = 20;
                        }
                        if (screenState == 21) {
                            scrollOffset--;
                        }
                        int lineY = 3 + scrollOffset;
                        for (int paragraph = 0; paragraph < textLines.length; paragraph++) {
                            for (int line = 0; line < textLines[paragraph].size(); line++) {
                                int color = screenState != 4 && screenState != 21 && screenState != 23 && screenState != 17 ? 0 : 16777215;
                                int lineX = 2;
                                if (!skipFirstAdvance) {
                                    lineY += smallBoldFont.getHeight() + 1;
                                } else {
                                    skipFirstAdvance = false;
                                }
                                String text;
                                if ((text = (String) textLines[paragraph].elementAt(line)).charAt(1) == '~') {
                                    if (text.charAt(0) == '1') {
                                        g.setFont(smallBoldFont);
                                        color = 11184640;
                                    } else if (text.charAt(0) == '3') {
                                        color = 11141120;
                                        lineX = (screenWidth >> 1) - (smallBoldFont.stringWidth(text.substring(text.indexOf('~') + 1)) >> 1);
                                    }
                                    text = text.substring(text.indexOf('~') + 1);
                                }
                                g.setColor(color);
                                g.drawString(text, lineX, lineY, 0);
                            }
                            if (textLines[paragraph].size() == 0) {
                                lineY += smallBoldFont.getHeight() + 1;
                            }
                        }
                        if (screenState == 23 || screenState == 17) {
                            g.setColor(0);
                            g.setFont(smallBoldFont);
                            g.fillRect(0, 0, screenWidth, smallBoldFont.getHeight() + 20);
                            g.setColor(16777215);
                            g.fillRect(5, 5, screenWidth - 10, smallBoldFont.getHeight() + 10);
                            g.setColor(14483456);
                            g.drawString(getText(infoTitleId), (screenWidth >> 1) - (smallBoldFont.stringWidth(getText(infoTitleId)) >> 1), 10, 0);
                            g.setColor(16777215);
                        }
                        int bottom = screenHeight - smallBoldFont.getHeight();
                        if (screenState == 10 || screenState == 23 || screenState == 4 || screenState == 17) {
                            bottom -= smallBoldFont.getHeight() * 3;
                        }
                        if (screenState == 4 || screenState == 23 || screenState == 17) {
                            g.setColor(0);
                            g.fillRect(0, screenHeight - smallBoldFont.getHeight() - 8, screenWidth, smallBoldFont.getHeight() + 8);
                            g.setColor(16777215);
                            g.setFont(smallBoldFont);
                            if (screenState != 4 && screenState != 23 && screenState != 17) {
                                g.drawString(getText(21), screenWidth - 2, screenHeight - smallBoldFont.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
                            } else {
                                g.drawString(getText(449), screenWidth - 2, screenHeight - smallBoldFont.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
                            }
                            g.setFont(boldFont);
                            int topLimit = 0;
                            if (screenState == 4) {
                                topLimit = screenHeight - (smallBoldFont.getHeight() << 2);
                            } else if (screenState == 23 || screenState == 17) {
                                topLimit = 10;
                            }
                            if (scrollOffset < topLimit) {
                                ImageCache.drawNode(g, uiTileSet, 54, centerX - (ImageCache.getNodeWidth(uiTileSet, 54) >> 1),
                                        screenHeight - smallBoldFont.getHeight() - 7);
                            }
                            if (lineY > bottom) {
                                ImageCache.drawNode(g, uiTileSet, 53, centerX - (ImageCache.getNodeWidth(uiTileSet, 53) >> 1),
                                        screenHeight - smallBoldFont.getHeight() - 5 + ImageCache.getNodeHeight(uiTileSet, 54));
                            }
                            if (screenState == 4) {
                                g.setColor(0);
                                g.setFont(smallBoldFont);
                                g.fillRect(0, 0, screenWidth, smallBoldFont.getHeight() + 20);
                                g.setColor(16777215);
                                g.fillRect(5, 5, screenWidth - 10, smallBoldFont.getHeight() + 10);
                                g.setColor(14483456);
                                g.drawString(getText(6), screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        if (screenState == 10) {
                            g.setColor(15327683);
                            g.fillRect(0, screenHeight - smallBoldFont.getHeight() - 8, screenWidth, smallBoldFont.getHeight() + 8);
                            g.setColor(0);
                            if (scrollOffset < screenHeight - (smallBoldFont.getHeight() << 2)) {
                                ImageCache.drawNode(g, uiTileSet, 54, centerX - (ImageCache.getNodeWidth(uiTileSet, 54) >> 1),
                                        screenHeight - smallBoldFont.getHeight() - 7);
                            }
                            if (lineY > bottom) {
                                ImageCache.drawNode(g, uiTileSet, 53, centerX - (ImageCache.getNodeWidth(uiTileSet, 53) >> 1),
                                        screenHeight - smallBoldFont.getHeight() - 5 + ImageCache.getNodeHeight(uiTileSet, 54));
                            }
                        }
                        if (lineY < bottom) {
                            if (pauseToggle) {
                                pauseToggle = false;
                                break;
                            }
                            pauseToggle = true;
                            if (screenState != 21 && screenState != 23 && screenState != 17) {
                                try {
                                    Thread.sleep(3000L);
                                } catch (Exception e) {
                                }
                            }
                            if (screenState == 23 || screenState == 17) {
                                scrollLocked = true;
                            }
                            if (screenState == 9) {
                                lastTickTime = System.currentTimeMillis();
                                scrollOffset = (short) (screenHeight - (smallBoldFont.getHeight() << 3));
                                idleTimer = 0;
                                menuCursors = new byte[7];
                                if (gameStarted) {
                                    menuLevel = 5;
                                } else {
                                    menuLevel = 0;
                                }
                                for (int i = 0; i < actors.length; i++) {
                                    actors[i] = null;
                                }
                                setScreen((byte) 21);
                                break;
                            }
                            if (screenState == 10) {
                                setScreen((byte) 0);
                                break;
                            }
                            if (screenState == 4) {
                                setScreen((byte) 3);
                                if (gameStarted) {
                                    menuLevel = 5;
                                    break;
                                }
                                menuLevel = 0;
                            }
                            break;
                        }
                        if (screenState != 23 && screenState != 17) {
                            break;
                        }
                        scrollLocked = false;
                        break;
                    }
                    case 5: {
                        g.setColor(0);
                        g.setFont(smallBoldFont);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.fillRect(5, 5, screenWidth - 10, 20);
                        g.setColor(14483456);
                        String title;
                        if (awaitingKeyBinding) {
                            title = getText(424);
                        } else {
                            title = getText(425);
                        }
                        g.drawString(title, (screenWidth >> 1) - (smallBoldFont.stringWidth(title) >> 1), 7, 0);
                        g.setColor(16777215);
                        int y = 30;
                        for (int i = 0; i < keyMenuLabels.length; i++) {
                            int x = 5;
                            if (i != keyMenuIndex) {
                                x = 5 + smallBoldFont.stringWidth("> ");
                            }
                            if (keyMenuLabels[i].equals(getText(294))) {
                                y += smallBoldFont.getHeight();
                            }
                            g.drawString((i == keyMenuIndex ? "> " : "") + keyMenuLabels[i], x, y, 0);
                            y += smallBoldFont.getHeight();
                        }
                        if (!keyMenuLabels[keyMenuIndex].equals(getText(294))) {
                            if (awaitingKeyBinding) {
                                g.setColor(16711680);
                            }
                            g.drawString(keyNames[keyBindingsTemp[keyMenuIndex]],
                                    (screenWidth >> 1) - (smallBoldFont.stringWidth(keyNames[keyBindingsTemp[keyMenuIndex]]) >> 1),
                                    screenHeight - smallBoldFont.getHeight(), 0);
                        }
                        if (!awaitingKeyBinding) {
                            g.drawString(getText(449), screenWidth - 2, screenHeight - smallBoldFont.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
                        }
                        break;
                    }
                    case 6:
                    case 7: {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        String label;
                        if ((label = getText(39)).length() == 0) {
                            label = LangStrings.getLabel((byte) 0);
                        }
                        g.drawString(label + "...", screenWidth / 2 - 30, screenHeight / 2 - 15, 0);
                        break;
                    }
                    case 8: {
                        g.setColor(infoBackColor);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        ImageCache.drawNode(g, uiTileSet, infoImageFrame,
                                centerX - (ImageCache.getNodeWidth(uiTileSet, infoImageFrame) >> 1),
                                centerY - (ImageCache.getNodeHeight(uiTileSet, infoImageFrame) >> 1));
                        if (gameData.loaded) {
                            if (promptVisible) {
                                String prompt = LangStrings.getLabel((byte) 1);
                                g.setFont(smallBoldFont);
                                g.setColor(0);
                                g.drawString(prompt, (screenWidth >> 1) - (smallBoldFont.stringWidth(prompt) >> 1),
                                        centerY + (ImageCache.getNodeHeight(uiTileSet, infoImageFrame) >> 1) + 12, 0);
                            }
                            if (promptBlinkTimer == -1) {
                                promptBlinkTimer = 500;
                            }
                        }
                        break;
                    }
                    case 11:
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.setFont(boldFont);
                        g.drawString(getText(428), (screenWidth >> 1) - (boldFont.stringWidth(getText(428)) >> 1),
                                (screenHeight >> 1) - (boldFont.getHeight() >> 1), 0);
                        g.drawString(getText(426), 2, screenHeight - boldFont.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                        g.drawString(getText(427), screenWidth - 2, screenHeight - boldFont.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
                        break;
                    case 13: {
                        int y = (screenHeight >> 1) - (boldFont.getHeight() >> 1);
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.setFont(boldFont);
                        g.drawString(getText(450), (screenWidth >> 1) - (boldFont.stringWidth(getText(450)) >> 1), y, 0);
                        g.setFont(smallBoldFont);
                        g.drawString(getText(401), (screenWidth >> 1) - (smallBoldFont.stringWidth(getText(401)) >> 1),
                                y + (boldFont.getHeight() << 1), 0);
                        break;
                    }
                    case 14:
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.setFont(boldFont);
                        g.drawString(getText(451), (screenWidth >> 1) - (boldFont.stringWidth(getText(451)) >> 1),
                                (screenHeight >> 1) - (boldFont.getHeight() >> 1), 0);
                        g.drawString(getText(426), 2, screenHeight - boldFont.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                        g.drawString(getText(427), screenWidth - 2, screenHeight - boldFont.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
                        break;
                    case 15:
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.setFont(boldFont);
                        g.drawString("",
                                (screenWidth >> 1) - (boldFont.stringWidth("Please Wait...") >> 1) + 10,
                                (screenHeight >> 1) - (boldFont.getHeight() >> 1), 0);
                        ImageCache.drawNode(g, overlayTileSet, 5,
                                (screenWidth >> 1) - (ImageCache.getNodeWidth(overlayTileSet, 5) >> 1),
                                (screenHeight >> 1) + boldFont.getHeight());
                        break;
                    case 16:
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.setFont(boldFont);
                        g.drawString(getText(455), (screenWidth >> 1) - (boldFont.stringWidth(getText(455)) >> 1),
                                (screenHeight >> 1) - (boldFont.getHeight() >> 1), 0);
                        g.drawString(getText(464), (screenWidth >> 1) - (boldFont.stringWidth(getText(464)) >> 1),
                                (screenHeight >> 1) - (boldFont.getHeight() >> 1) + boldFont.getHeight(), 0);
                        g.drawString(getText(426), 2, screenHeight - boldFont.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                        g.drawString(getText(427), screenWidth - 2, screenHeight - boldFont.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
                        break;
                    case 18: {
                        g.setColor(0);
                        g.setFont(smallBoldFont);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.fillRect(5, 5, screenWidth - 10, smallBoldFont.getHeight() + 10);
                        g.setColor(14483456);
                        g.drawString(getText(infoTitleId), (screenWidth >> 1) - (smallBoldFont.stringWidth(getText(infoTitleId)) >> 1), 10, 0);
                        g.setColor(16777215);
                        int y = 41;
                        int lineIndex;
                        for (lineIndex = infoLine; lineIndex < infoPages[infoPage].length && infoPages[infoPage][lineIndex] != null; lineIndex++) {
                            String line;
                            String fullLine = line = infoPages[infoPage][lineIndex];
                            int cut = line.length();
                            for (; smallBoldFont.stringWidth(line) > screenWidth - 20; line = line.substring(0, cut)) {
                                cut = line.lastIndexOf(' ', cut - 1);
                            }
                            g.drawString(line, 10, y, 0);
                            y += smallBoldFont.getHeight();
                            if (cut < fullLine.length()) {
                                if (y + (smallBoldFont.getHeight() << 1) >= screenHeight) {
                                    break;
                                }
                                g.drawString(fullLine.substring(cut), 15, y, 0);
                                y += smallBoldFont.getHeight();
                            }
                            if (y + (smallBoldFont.getHeight() << 1) >= screenHeight) {
                                break;
                            }
                        }
                        g.drawString(getText(449), screenWidth - 2, screenHeight - smallBoldFont.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
                        if (infoLine != 0) {
                            ImageCache.drawNode(g, uiTileSet, 54, screenWidth - ImageCache.getNodeWidth(uiTileSet, 54) - 2, 35);
                        }
                        if (lineIndex < infoPages[infoPage].length && infoPages[infoPage][lineIndex] != null) {
                            ImageCache.drawNode(g, uiTileSet, 53, screenWidth - ImageCache.getNodeWidth(uiTileSet, 53) - 2,
                                    screenHeight - smallBoldFont.getHeight() - ImageCache.getNodeHeight(uiTileSet, 53)
                                            - ImageCache.getNodeHeight(uiTileSet, 55) - 4);
                            infoHasMore = true;
                        } else {
                            infoHasMore = false;
                        }
                        if (infoTitleId != 573) {
                            ImageCache.drawNode(g, uiTileSet, 56, 2,
                                    screenHeight - smallBoldFont.getHeight() - ImageCache.getNodeHeight(uiTileSet, 53) - 4);
                            ImageCache.drawNode(g, uiTileSet, 55, screenWidth - ImageCache.getNodeWidth(uiTileSet, 55) - 2,
                                    screenHeight - smallBoldFont.getHeight() - ImageCache.getNodeHeight(uiTileSet, 53) - 4);
                        }
                        break;
                    }
                    case 19:
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.setFont(boldFont);
                        g.drawString(getText(475), (screenWidth >> 1) - (boldFont.stringWidth(getText(475)) >> 1),
                                (screenHeight >> 1) - (boldFont.getHeight() >> 1), 0);
                        g.drawString(getText(426), 2, screenHeight - boldFont.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                        g.drawString(getText(427), screenWidth - 2, screenHeight - boldFont.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
                        break;
                    case 20:
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.setFont(smallBoldFont);
                        g.drawString(getText(566), (screenWidth >> 1) - (smallBoldFont.stringWidth(getText(566)) >> 1),
                                (screenHeight >> 1) - (smallBoldFont.getHeight() >> 1), 0);
                        g.drawString(getText(567), screenWidth - 2, screenHeight - smallBoldFont.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
                        break;
                    case 22:
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.setFont(boldFont);
                        if (getText(571).length() == 0) {
                            String text = LangStrings.getLabel((byte) 2);
                            g.drawString(text, (screenWidth >> 1) - (boldFont.stringWidth(text) >> 1),
                                    (screenHeight >> 1) - (boldFont.getHeight() >> 1), 0);
                            g.drawString(LangStrings.getLabel((byte) 4), screenWidth - 2, screenHeight - boldFont.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
                            g.drawString(LangStrings.getLabel((byte) 3), 2, screenHeight - boldFont.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        g.drawString(getText(571), (screenWidth >> 1) - (boldFont.stringWidth(getText(571)) >> 1),
                                (screenHeight >> 1) - (boldFont.getHeight() >> 1), 0);
                        g.drawString("", screenWidth - 2, screenHeight - smallBoldFont.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
                        g.drawString(getText(426), 2, screenHeight - smallBoldFont.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
                if (dialog.active == 1) {
                    dialog.paint(g);
                }
                return;
            }
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(navImage, centerX - (navImage.getWidth() >> 1), centerY - (navImage.getHeight() >> 1), 0);
        } catch (Exception e) {
        }
    }

    /* ------------ coordinate helpers ------------ */
    private static final void screenToTile(int[] screen, int[] tile) {
        pixelToWorld(scratchVector, screen);
        tile[0] = scratchVector[0] >> 7;
        tile[1] = scratchVector[1] >> 7;
    }

    // world coordinates to isometric pixel offsets
    public static final void worldToPixel(int[] world, int[] pixel) {
        pixel[0] = (world[0] - world[1]) >> 3;
        pixel[1] = (world[0] + world[1]) >> 4;
    }

    // inverse of worldToPixel
    public static final void pixelToWorld(int[] world, int[] pixel) {
        world[0] = (pixel[0] << 2) + (pixel[1] << 3);
        world[1] = (pixel[1] << 3) - (pixel[0] << 2);
    }

    /* ------------ main loop ------------ */
    public final void run() {
        initSound();
        int[] pickupPos = new int[2];
        boolean nearPickup = false;
        lastTickTime = System.currentTimeMillis();
        try {
            while (gameRunning) {
                frameTime = System.currentTimeMillis();
                long elapsed = frameTime - lastTickTime;
                lastTickTime = frameTime;
                if (splashStage < 3) {
                    tickCounter++;
                }
                if (splashStage >= 3) {
                    if (hidden) {
                        Thread.sleep(100L);
                        continue;
                    }
                    if (screenState == 12) {
                        return;
                    }
                    if (dialog.active == 1) {
                        dialog.update(elapsed);
                    } else if (screenState != 3 && screenState != 10 && screenState != 9 && screenState != 13 && screenState != 22) {
                        ActorPool.update(elapsed);
                        gameData.update(elapsed);
                    }
                    handleInput(elapsed);
                    if (promptBlinkTimer >= 0) {
                        promptBlinkTimer = (int) (promptBlinkTimer - elapsed);
                        if (promptBlinkTimer <= 0) {
                            promptBlinkTimer = 500;
                            promptVisible = !promptVisible;
                        }
                    }
                    updateMessage(elapsed);
                    for (int index = 0; index <= maxActorIndex && screenState == 0; index++) {
                        if (actors[index] != null) {
                            byte previousEvent = 0;
                            byte previousLastEvent = 0;
                            if (index == 0) {
                                previousEvent = actors[index].tileEvent;
                                previousLastEvent = actors[index].lastTileEvent;
                            }
                            ActorLogic.update(actors[index], elapsed, !chatActive && inputEnabled);
                            if (actors[index] != null && index == 0) {
                                byte event;
                                if ((event = ActorLogic.readTileEvent(actors[index], tileFlags, tileActions)) != previousEvent) {
                                    if (previousLastEvent != 0 && previousLastEvent != -1 && previousLastEvent != -2) {
                                        GameData.triggerEvent((char) previousLastEvent);
                                    }
                                    if (event != 0 && event != -1 && event != -2) {
                                        GameData.triggerEvent((char) event);
                                    } else if (event == -2) {
                                        showMessage(getText(24), 60, 4, 0);
                                    }
                                }
                                if (messageText == null || messageText.equals(getText(363))) {
                                    nearPickup = false;
                                }
                                for (int k = 0; !nearPickup && k < pickupDataLength; k += 3) {
                                    pickupPos[0] = pickupData[k] << 7;
                                    pickupPos[1] = pickupData[k + 1] << 7;
                                    if (Math.abs(ActorLogic.distance(pickupPos, player.worldPos)) < 350) {
                                        showMessage(getText(363), 60, 4, 0);
                                        nearPickup = true;
                                    }
                                }
                                if ((messageText == null || messageText.equals(getText(363))) && !nearPickup) {
                                    showMessage(null, 0, 0, 0);
                                }
                            }
                        }
                    }
                    if (screenState == 9 || screenState == 10 || screenState == 4 || screenState == 21) {
                        if (idleTimer > 100) {
                            scrollOffset--;
                            idleTimer = 0;
                        }
                        idleTimer = (short) (idleTimer + elapsed);
                    }
                    if (screenState == 15) {
                        loadingAnimTimer = (short) (loadingAnimTimer + elapsed);
                        if (loadingAnimTimer >= 200) {
                            ImageCache.advanceFrame(overlayTileSet, 5);
                            loadingAnimTimer = 0;
                        }
                    }
                }
                paint(backGraphics);
                repaint();
                serviceRepaints();
                Thread.sleep(screenState == 21 ? 100L : 10L);
            }
        } catch (Exception e) {
            errorText = "Code: " + errorDetail;
            for (int i = 0; i < errorDepth - 1; i++) {
                errorText = errorText + (i != 0 ? "." : "") + errorTrace[i];
            }
            errorDetail = e.toString();
            repaint();
            serviceRepaints();
            e.printStackTrace();
        }
    }

    private static void updateMessage(long elapsed) {
        if (messageText != null) {
            if (messageMode == 1) {
                if (messageBlinkTimer >= 500) {
                    messageFlicker = !messageFlicker;
                    messageBlinkTimer = 0;
                }
                messageBlinkTimer = (int) (messageBlinkTimer + elapsed);
            } else if (messageMode == 2) {
                if (messageScrollTimer >= 50) {
                    if ((messageX += 2) == -1) {
                        messageX++;
                    }
                    messageScrollTimer = 0;
                }
                messageScrollTimer = (int) (messageScrollTimer + elapsed);
            } else if (messageMode == 3) {
                if (messageScrollTimer >= 50) {
                    if ((messageX -= 2) == -1) {
                        messageX--;
                    }
                    messageScrollTimer = 0;
                }
                messageScrollTimer = (int) (messageScrollTimer + elapsed);
            }
            if (messageElapsed > messageTimeout) {
                messageText = null;
                messageElapsed = 0;
                messageTimeout = 0;
                messageColor = 0;
                messageX = -1;
                messageY = -1;
                return;
            }
            messageElapsed = (int) (messageElapsed + elapsed);
        }
    }

    /* ------------ inventory & shop ------------ */
    private final void openInventory() {
        int inventoryIndex = 0;
        TreeNode[] categories = {new TreeNode(getText(25), null, false), new TreeNode(getText(26), null, false),
                new TreeNode(getText(27), null, false), new TreeNode(getText(394), null, false)};
        TreeNode[] slots = {new TreeNode(getText(28), null, false), new TreeNode(getText(29), null, false),
                new TreeNode(getText(30), null, false), new TreeNode(getText(31), null, false),
                new TreeNode(getText(32), null, false), new TreeNode(getText(33), null, false),
                new TreeNode(getText(34), null, false), new TreeNode(getText(35), null, false)};
        for (int i = 0; i < slots.length; i++) {
            TreeNode slot = slots[i];
            TreeNode parent = categories[1];
            parent.children.addElement(slot);
            slot.parent = parent;
        }
        String className = null;
        if (player.classId == 4) {
            className = getText(12);
        } else if (player.classId == 3) {
            className = getText(11);
        } else if (player.classId == 8) {
            className = getText(16);
        } else if (player.classId == 5) {
            className = getText(13);
        } else if (player.classId == 1) {
            className = getText(9);
        } else if (player.classId == 2) {
            className = getText(10);
        } else if (player.classId == 7) {
            className = getText(15);
        } else if (player.classId == 6) {
            className = getText(14);
        }
        categories[3].infoLines = new String[]{getText(443) + ": ", className,
                getText(17) + ": ", Integer.toString(player.level),
                getText(441) + ": ", Integer.toString(player.experience),
                getText(442) + ": ",
                player.level < ActorLogic.levelThresholds.length - 1
                        ? Integer.toString(ActorLogic.levelThresholds[player.level + 1] - player.experience) : "0",
                getText(415) + ": ", Integer.toString(player.attack * 3),
                getText(416) + ": ", Integer.toString(player.defense * 3),
                getText(417) + ": ", Integer.toString(player.agility * 3),
                getText(418) + ": ", Integer.toString(player.magic * 3),
                getText(419) + ": ", Integer.toString(player.resistance * 3),
                getText(420) + ": ", Integer.toString(player.luck * 3),
                getText(431) + ": ", Integer.toString(player.accuracy * 3),
                getText(432) + ": ", Integer.toString(player.damage * 3),
                getText(563) + ": ", "42",
                getText(562) + ": ", "40",
                getText(38) + ": ", Integer.toString(playerGold)};
        boolean[] slotTaken = {false, false, false, false, false, false, false, false, false};
        boolean anyEquipped = false;
        boolean mainMarked = false;
        boolean offMarked = false;
        if (player != null) {
            for (; player.inventory[inventoryIndex] != 0; inventoryIndex++) {
                int category = player.inventory[inventoryIndex] >> 8 & 0xff;
                int id = player.inventory[inventoryIndex] & 0xff;
                switch (category) {
                    case 0: {
                        int[] entry;
                        if ((entry = gameData.getEntry(4, id))[2] == 4) {
                            TreeNode node = new TreeNode(getText(400) + gameData.nameOf(entry[1]),
                                    getText(432) + ": " + entry[3],
                                    ActorLogic.isEquipped(player, entry, false) && !anyEquipped);
                            node.usable = ActorLogic.canUse(player, 0, entry);
                            TreeNode parent = categories[0];
                            parent.children.addElement(node);
                            node.parent = parent;
                        } else {
                            TreeNode node = new TreeNode(getText(305) + gameData.nameOf(entry[1]),
                                    getText(432) + ": " + entry[3],
                                    ActorLogic.isEquipped(player, entry, false) && !anyEquipped);
                            if (ActorLogic.isEquipped(player, entry, false)) {
                                activeItemNode = node;
                            }
                            node.usable = ActorLogic.canUse(player, 0, entry);
                            TreeNode parent = categories[0];
                            parent.children.addElement(node);
                            node.parent = parent;
                        }
                        anyEquipped |= ActorLogic.isEquipped(player, entry, false);
                        break;
                    }
                    case 1: {
                        int[] entry = gameData.getEntry(1, id);
                        boolean slotEquipped = ActorLogic.isSlotEquipped(player, entry[0]);
                        TreeNode node = new TreeNode(gameData.nameOf(entry[1]),
                                getText(444) + ": " + entry[4],
                                slotEquipped & !slotTaken[entry[3]]);
                        node.usable = ActorLogic.canUse(player, 1, entry);
                        TreeNode parent = slots[entry[3]];
                        parent.children.addElement(node);
                        node.parent = parent;
                        slotTaken[entry[3]] |= slotEquipped;
                        break;
                    }
                    case 2: {
                        int[] entry = gameData.getEntry(2, id);
                        TreeNode node = new TreeNode(gameData.nameOf(entry[1]), null, false);
                        if (entry == player.equippedMain && !mainMarked) {
                            node.selected = true;
                            mainMarked = true;
                        }
                        if (entry == player.equippedOff && !offMarked) {
                            node.selected = true;
                            offMarked = true;
                        }
                        TreeNode parent = categories[2];
                        parent.children.addElement(node);
                        node.parent = parent;
                        break;
                    }
                    default:
                        break;
                }
            }
            for (int i = 0; i < player.spells.length && player.spells[i] != -1; i++) {
                int[] entry = gameData.getEntry(8, player.spells[i]);
                TreeNode node = new TreeNode(getText(304) + gameData.nameOf(entry[1]), null,
                        ActorLogic.isEquipped(player, entry, true));
                TreeNode parent = categories[0];
                parent.children.addElement(node);
                node.parent = parent;
                if (ActorLogic.isEquipped(player, entry, true)) {
                    activeSpellNode = node;
                }
            }
        }
        dialog.setup(new byte[]{15, 16, 17, 18, 19}, categories, null, bufferImage, bufferGraphics);
        needsRepaint = true;
    }

    private final void openShop() {
        TreeNode[] categories = {new TreeNode(getText(36), null, false), new TreeNode(getText(37), null, false)};
        int[] stock = gameData.getEntry(7, 0);
        int pos = 0;
        while (stock[pos] != -1) {
            switch (stock[pos++]) {
                case 0: {
                    int[] entry = gameData.getEntry(4, stock[pos++]);
                    TreeNode node = new TreeNode(gameData.nameOf(entry[1]) + " : " + entry[7] + " " + getText(38),
                            getText(432) + ": " + entry[3], false);
                    node.usable = ActorLogic.canUse(player, 0, entry);
                    TreeNode parent = categories[0];
                    parent.children.addElement(node);
                    node.parent = parent;
                    continue;
                }
                case 1: {
                    int[] entry = gameData.getEntry(1, stock[pos++]);
                    TreeNode node = new TreeNode(gameData.nameOf(entry[1]) + " : " + entry[9] + " " + getText(38),
                            getText(444) + ": " + entry[4], false);
                    node.usable = ActorLogic.canUse(player, 1, entry);
                    TreeNode parent = categories[0];
                    parent.children.addElement(node);
                    node.parent = parent;
                    continue;
                }
                case 2: {
                    int[] entry = gameData.getEntry(2, stock[pos++]);
                    TreeNode node = new TreeNode(gameData.nameOf(entry[1]) + " : " + entry[13] + " " + getText(38), null, false);
                    TreeNode parent = categories[0];
                    parent.children.addElement(node);
                    node.parent = parent;
                    continue;
                }
                case 3: {
                    int[] entry = gameData.getEntry(3, stock[pos++]);
                    TreeNode node = new TreeNode(gameData.nameOf(entry[1]) + " : " + entry[2] + " " + getText(38), null, false);
                    TreeNode parent = categories[0];
                    parent.children.addElement(node);
                    node.parent = parent;
                    continue;
                }
                default:
                    continue;
            }
        }
        if (player != null) {
            for (int i = 0; player.inventory[i] != 0; i++) {
                int category = player.inventory[i] >> 8 & 0xff;
                int id = player.inventory[i] & 0xff;
                switch (category) {
                    case 0: {
                        int[] entry = gameData.getEntry(4, id);
                        TreeNode node = new TreeNode(gameData.nameOf(entry[1]) + " : " + (entry[7] >> 2) + " " + getText(38),
                                getText(432) + ": " + entry[3], false);
                        node.usable = ActorLogic.canUse(player, 0, entry);
                        TreeNode parent = categories[1];
                        parent.children.addElement(node);
                        node.parent = parent;
                        break;
                    }
                    case 1: {
                        int[] entry = gameData.getEntry(1, id);
                        TreeNode node = new TreeNode(gameData.nameOf(entry[1]) + " : " + (entry[9] >> 2) + " " + getText(38),
                                getText(444) + ": " + entry[4], false);
                        node.usable = ActorLogic.canUse(player, 1, entry);
                        TreeNode parent = categories[1];
                        parent.children.addElement(node);
                        node.parent = parent;
                        break;
                    }
                    case 2: {
                        int[] entry = gameData.getEntry(2, id);
                        TreeNode node = new TreeNode(gameData.nameOf(entry[1]) + " : " + (entry[13] >> 2) + " " + getText(38), null, false);
                        TreeNode parent = categories[1];
                        parent.children.addElement(node);
                        node.parent = parent;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        dialog.setup(new byte[]{15, 20, 21}, categories, getText(38) + " : " + playerGold, bufferImage, bufferGraphics);
        needsRepaint = true;
    }

    public final void keyReleased(int keyCode) {
        inputHandled = 1;
    }

    /* ------------ screens ------------ */
    public static final void setScreen(byte screen) {
        if (!screenEnabled) {
            return;
        }
        if (screenState == 12) {
            return;
        }
        if (screenState == 0 || screen == 0) {
            gameStarted = true;
            stopMusic();
        }
        if (screen == 3 && screenState != 3 && screenState != 4 && screenState != 17 && screenState != 18
                && screenState != 23 && screenState != 17 && screenState != 5) {
            playMusic(0, 255);
        }
        if (screen == 1 && screenState != 1) {
            playMusic(0, 255);
        }
        byte previous = screenState;
        screenState = screen;
        if (screenState == 3 && titleImage == null) {
            if (!gameStarted && menuLevel != 4) {
                try {
                    titleImage = Image.createImage("/main.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (previous != 22) {
                titleImage = null;
            }
            collectGarbage();
        }
        if (screenState == 9) {
            gameStarted = false;
            loadTextScreen(getText(547));
            return;
        }
        if (screenState == 4) {
            loadTextScreen(getText(548));
            instance.scrollOffset = (short) (screenHeight - (smallBoldFont.getHeight() << 2));
            instance.idleTimer = 0;
            return;
        }
        if (screenState == 21) {
            loadTextScreen(LangStrings.getContactInfo());
            instance.scrollOffset = 0;
            return;
        }
        if (screenState == 23) {
            loadTextScreen(getText(574));
            instance.scrollOffset = 15;
            instance.scrollLocked = false;
            return;
        }
        if (screenState == 17) {
            loadTextScreen(getText(465));
            instance.scrollOffset = 20;
            instance.scrollLocked = false;
        }
    }

    private static final void loadTextScreen(String text) {
        int start = 0;
        Vector paragraphs = new Vector();
        int index;
        if ((index = text.indexOf("VERSION")) != -1) {
            text = text.substring(0, index) + versionString + text.substring(index + 7);
        }
        int split;
        for (; (split = text.indexOf("\\n", start)) != -1; start = split + 2) {
            paragraphs.addElement(text.substring(start, split));
        }
        paragraphs.addElement(text.substring(start));
        instance.textLines = new Vector[paragraphs.size()];
        for (int i = 0; i < paragraphs.size(); i++) {
            // Each paragraph names its own speaker.
            setChatSpeaker(null);
            instance.textLines[i] = new Vector();
            wrapText((String) paragraphs.elementAt(i), instance.textLines[i], screenWidth - 10);
        }
    }

    public static final void collectGarbage() {
        System.gc();
        Runtime.getRuntime().gc();
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        System.gc();
        Runtime.getRuntime().gc();
    }

    // Maps a game action or key code to an internal command
    private static int mapKey(int key) {
        int command = -1122868;
        if (key != 1 && key != 50) {
            if (key != 6 && key != 56) {
                if (key != 2 && key != 52) {
                    if (key != 5 && key != 54) {
                        if (key != 8 && key != 20 && key != 53) {
                            if (key == keyBindings[0]) {
                                command = 0;
                            } else if (key == keyBindings[1]) {
                                command = 1;
                            } else if (key == keyBindings[2]) {
                                command = 2;
                            }
                        } else {
                            command = 7;
                        }
                    } else {
                        command = 6;
                    }
                } else {
                    command = 5;
                }
            } else {
                command = 4;
            }
        } else {
            command = 3;
        }
        return command;
    }

    public final void keyPressed(int keyCode) {
        pendingKey = keyCode;
        if (errorText != null && ++keyPressCount == 3) {
            quit();
        }
    }

    private static void resetMenuCursors() {
        for (int i = 0; i < menuCursors.length; i++) {
            menuCursors[i] = 0;
        }
        if (gameStarted) {
            menuLevel = 5;
            return;
        }
        menuLevel = 0;
    }

    /* ------------ input ------------ */
    private final void handleInput(long elapsed) {
        if (pendingKey != -286331154 && pendingKey != noKeyCode) {
            int action = pendingKey;
            try {
                action = action >= 0 ? action : getGameAction(action);
            } catch (Exception e) {
            }
            switch (screenState) {
                case 0:
                    if (pendingKey == -7) {
                        if (player != null && hudEnabled) {
                            openInventory();
                            setScreen((byte) 2);
                            pendingKey = -286331154;
                        }
                        break;
                    }
                    if (pendingKey != -6 && pendingKey != -8) {
                        action = mapKey(action);
                        if (!chatActive && dialog.active == 0 && inputEnabled && player != null && player.state == 0) {
                            byte oldEvent = player.tileEvent;
                            byte oldLastEvent = player.lastTileEvent;
                            byte oldActionEvent = player.actionEvent;
                            if (ActorLogic.handleMoveKey(player, action, elapsed)) {
                                pendingKey = -286331154;
                                inputHandled = 0;
                            }
                            if (oldActionEvent != player.actionEvent && player.actionEvent != 0 && player.actionEvent != -1
                                    && player.actionEvent != -2) {
                                GameData.triggerEvent((char) player.actionEvent);
                            }
                            if (action == 0) {
                                ActorLogic.cycleSelection(player, true);
                                pendingKey = -286331154;
                                inputHandled = 0;
                            } else if (action == 1) {
                                ActorLogic.cycleSelection(player, false);
                                pendingKey = -286331154;
                                inputHandled = 0;
                            } else if (action == 7 && player.actionTimer > 1000) {
                                int[] pickupPos = new int[2];
                                for (int i = 0; i < pickupDataLength; i += 3) {
                                    pickupPos[0] = pickupData[i] << 7;
                                    pickupPos[1] = pickupData[i + 1] << 7;
                                    int[] pickup;
                                    if (ActorLogic.distance(pickupPos, player.worldPos) < 350
                                            && (pickup = gameData.getEntry(6, pickupData[i + 2])) != null) {
                                        ActorPool.addSprite(8, pickupPos[0], pickupPos[1] + 128);
                                        byte[] topLayer = (byte[]) levelLayers.elementAt(levelLayers.size() - 1);
                                        if (topLayer[pickupData[i] * mapCols + pickupData[i + 1]] == -45) {
                                            topLayer[pickupData[i] * mapCols + pickupData[i + 1]] = -44;
                                        } else {
                                            topLayer[pickupData[i] * mapCols + pickupData[i + 1]] = 0;
                                        }
                                        for (int j = i; j < pickupDataLength && j < pickupData.length - 3; j += 3) {
                                            pickupData[j] = pickupData[j + 3];
                                            pickupData[j + 1] = pickupData[j + 4];
                                            pickupData[j + 2] = pickupData[j + 5];
                                        }
                                        pickupDataLength -= 3;
                                        if (pickup[2] > 0) {
                                            showMessage(pickup[2] + " " + getText(38), 3, 4, 0);
                                            playerGold += pickup[2];
                                            break;
                                        }
                                        if (pickup[4] > 0) {
                                            int[] item = gameData.getEntry(1, pickup[4]);
                                            showMessage(gameData.nameOf(item[1]), 3, 4, 0);
                                            ActorLogic.addItem(player, 1, item);
                                            break;
                                        }
                                        if (pickup[3] > 0) {
                                            int[] item = gameData.getEntry(4, pickup[3]);
                                            showMessage(gameData.nameOf(item[1]), 3, 4, 0);
                                            ActorLogic.addItem(player, 0, item);
                                            break;
                                        }
                                        if (pickup[5] > 0) {
                                            int[] item = gameData.getEntry(2, pickup[5]);
                                            showMessage(gameData.nameOf(item[1]), 3, 4, 0);
                                            ActorLogic.addItem(player, 2, item);
                                        }
                                        break;
                                    }
                                }
                            }
                            ActorLogic.readTileEvent(player, tileFlags, tileActions);
                            if (player.tileEvent != oldEvent) {
                                if (oldLastEvent != 0 && oldLastEvent != -1 && oldLastEvent != -2) {
                                    GameData.triggerEvent((char) oldLastEvent);
                                } else if (oldLastEvent == -2) {
                                    showMessage(null, 0, 0, 0);
                                }
                                if (player.tileEvent != 0 && player.tileEvent != -1 && player.tileEvent != -2) {
                                    GameData.triggerEvent((char) player.tileEvent);
                                    break;
                                }
                                if (player.tileEvent == -2) {
                                    showMessage(getText(24), 60, 4, 0);
                                }
                            }
                        }
                        break;
                    }
                    buildMenus();
                    menuLevel = 5;
                    for (int i = 0; i < menuCursors.length; i++) {
                        menuCursors[i] = 0;
                    }
                    setScreen((byte) 3);
                    pendingKey = -286331154;
                    break;
                case 1:
                    action = mapKey(action);
                    if (pendingKey != -7 && pendingKey != -8) {
                        if (pendingKey != -6 && dialog.active == 1) {
                            dialog.handleKey((char) action);
                        }
                    } else {
                        dialog.active = 0;
                        setScreen((byte) 3);
                    }
                    inputHandled = 1;
                    break;
                case 2:
                    action = mapKey(action);
                    if (pendingKey != -7 && pendingKey != -8) {
                        if (pendingKey != -6 && dialog.active == 1) {
                            dialog.handleKey((char) action);
                        }
                    } else if (!dialog.goBack()) {
                        dialog.active = 0;
                        setScreen((byte) 0);
                    } else {
                        pendingKey = -286331154;
                    }
                    inputHandled = 1;
                    break;
                case 3:
                    if ((action = mapKey(action)) == 5) {
                        if (--menuCursors[menuLevel] == -1) {
                            menuCursors[menuLevel] = (byte) (menuItems[menuLevel].length - 1);
                        }
                    } else if (action == 6) {
                        if (++menuCursors[menuLevel] == menuItems[menuLevel].length) {
                            menuCursors[menuLevel] = 0;
                        }
                    } else if (pendingKey != -7 && pendingKey != -8 || screenState != 3) {
                        if (action == 7 || pendingKey == -6) {
                            if (menuLevel == 2) {
                                loadProgress = 0;
                                setScreen((byte) 6);
                                repaint();
                                serviceRepaints();
                                for (int i = 0; i < actors.length; i++) {
                                    actors[i] = null;
                                    player = null;
                                }
                                loadLevel(menuItems[3][menuCursors[menuLevel]]);
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].startsWith(getText(4))) {
                                musicOn = !musicOn;
                                if (!musicOn) {
                                    stopMusic();
                                } else {
                                    playMusic(0, 255);
                                }
                                buildMenus();
                                saveGame();
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(19))) {
                                saveGame();
                                menuCursors[menuLevel] = 2;
                                setScreen((byte) 13);
                                pendingKey = -286331154;
                                inputHandled = 0;
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(3))) {
                                clearTextCaches();
                                setScreen((byte) 14);
                                pendingKey = -286331154;
                                inputHandled = 0;
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(21))) {
                                setScreen((byte) 0);
                                hidden = false;
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(2))) {
                                if (hasSaveGame()) {
                                    setScreen((byte) 16);
                                } else {
                                    menuLevel = 1;
                                }
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(6))) {
                                setScreen((byte) 4);
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(456))) {
                                previousMenuLevel = menuLevel;
                                menuLevel = 6;
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(457))) {
                                infoTitleId = 457;
                                infoLine = 0;
                                infoPage = 0;
                                setScreen((byte) 17);
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(458))) {
                                for (int i = 0; i < keyBindingsTemp.length; i++) {
                                    keyBindingsTemp[i] = keyBindings[i];
                                }
                                pendingKey = -286331154;
                                inputHandled = 0;
                                setScreen((byte) 5);
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(573))) {
                                infoTitleId = 573;
                                infoLine = 0;
                                infoPage = 0;
                                infoPages = getIntroPages();
                                setScreen((byte) 23);
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(522))) {
                                infoTitleId = 522;
                                infoLine = 0;
                                infoPage = 0;
                                infoPages = getCharacterPages();
                                setScreen((byte) 18);
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(459))) {
                                infoTitleId = 459;
                                infoLine = 0;
                                infoPage = 0;
                                infoPages = getWeaponPages();
                                setScreen((byte) 18);
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(460))) {
                                infoTitleId = 460;
                                infoLine = 0;
                                infoPage = 0;
                                infoPages = getArmorPages();
                                setScreen((byte) 18);
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(461))) {
                                infoTitleId = 461;
                                infoLine = 0;
                                infoPage = 0;
                                infoPages = getSkillPages();
                                setScreen((byte) 18);
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(462))) {
                                infoTitleId = 462;
                                infoLine = 0;
                                infoPage = 0;
                                infoPages = getItemPages();
                                setScreen((byte) 18);
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(18))) {
                                openShop();
                                setScreen((byte) 1);
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(20))) {
                                setScreen((byte) 0);
                            } else if (menuLevel == 1) {
                                clearTextCaches();
                                if (levelSelectUnlocked) {
                                    menuLevel++;
                                } else {
                                    loadProgress = 0;
                                    setScreen((byte) 6);
                                    repaint();
                                    serviceRepaints();
                                    for (int i = 0; i < actors.length; i++) {
                                        actors[i] = null;
                                        player = null;
                                    }
                                    loadLevel("/level1.scr");
                                }
                                playerGold = 100;
                            } else if (menuItems[menuLevel][menuCursors[menuLevel]].equals(getText(22))) {
                                setScreen((byte) 19);
                            }
                        }
                    } else if (menuLevel == 6) {
                        menuLevel = previousMenuLevel;
                    } else if (menuLevel == 1) {
                        if (gameStarted) {
                            menuLevel = 5;
                        } else {
                            menuLevel = 0;
                        }
                    } else if (menuLevel != 5 && menuLevel != 4) {
                        if (menuLevel == 0) {
                            setScreen((byte) 19);
                        }
                    } else {
                        setScreen((byte) 0);
                        hidden = false;
                    }
                    inputHandled = 1;
                    break;
                case 4:
                case 9:
                case 10:
                case 17:
                case 23: {
                    action = mapKey(action);
                    long step = elapsed / 10L;
                    if (action == 3) {
                        idleTimer = 0;
                        scrollOffset = (short) Math.min(screenHeight - (smallBoldFont.getHeight() << 2), scrollOffset + step);
                    } else if (action == 4 && (screenState != 23 || !scrollLocked) && (screenState != 17 || !scrollLocked)) {
                        idleTimer = 0;
                        scrollOffset = (short) (scrollOffset - step);
                    }
                    if (screenState != 4 && screenState != 23 && screenState != 17 || pendingKey != -7 && pendingKey != -8) {
                        break;
                    }
                    if (screenState != 23 && screenState != 17) {
                        if (gameStarted) {
                            menuLevel = 5;
                        } else {
                            menuLevel = 0;
                        }
                        pendingKey = -286331154;
                        inputHandled = 0;
                    } else {
                        menuLevel = 6;
                        pendingKey = -286331154;
                        inputHandled = 0;
                    }
                    setScreen((byte) 3);
                    break;
                }
                case 5:
                    action = mapKey(action);
                    if (awaitingKeyBinding) {
                        if (pendingKey != -7 && pendingKey != -6) {
                            if (isValidBinding(pendingKey, action)) {
                                keyBindingsTemp[keyMenuIndex] = (byte) pendingKey;
                                if (pendingKey < 0) {
                                    try {
                                        keyBindingsTemp[keyMenuIndex] = (byte) getGameAction(pendingKey);
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                setScreen((byte) 20);
                            }
                            awaitingKeyBinding = false;
                        }
                    } else if (pendingKey != -7 && pendingKey != -8) {
                        if (action == 3) {
                            keyMenuIndex = Math.max(0, keyMenuIndex - 1);
                        } else if (action == 4) {
                            keyMenuIndex = Math.min(keyMenuLabels.length - 1, keyMenuIndex + 1);
                        } else if (action == 7) {
                            if (keyMenuLabels[keyMenuIndex].equals(getText(294))) {
                                for (int i = 0; i < keyBindingsTemp.length; i++) {
                                    keyBindings[i] = keyBindingsTemp[i];
                                }
                                awaitingKeyBinding = false;
                                setScreen((byte) 3);
                                saveGame();
                            } else {
                                awaitingKeyBinding = true;
                            }
                        }
                    } else {
                        setScreen((byte) 3);
                    }
                    inputHandled = 1;
                    break;
                case 11:
                    if (pendingKey != -6 && pendingKey != -5 && pendingKey != 53) {
                        if (pendingKey == -7 || pendingKey == -8) {
                            resetMenuCursors();
                            setScreen((byte) 3);
                        }
                    } else {
                        setScreen((byte) 0);
                    }
                    inputHandled = 1;
                    break;
                case 13:
                    setScreen((byte) 3);
                    inputHandled = 1;
                    break;
                case 14:
                    if (pendingKey != -6 && pendingKey != -5 && pendingKey != 53) {
                        if (pendingKey == -7 || pendingKey == -8) {
                            resetMenuCursors();
                            setScreen((byte) 3);
                            menuCursors[0] = 1;
                        }
                    } else {
                        continueGame();
                    }
                    inputHandled = 1;
                    break;
                case 16:
                    if (pendingKey == -6) {
                        menuLevel = 1;
                        setScreen((byte) 3);
                        pendingKey = -286331154;
                        inputHandled = 0;
                        break;
                    }
                    if (pendingKey != -7 && pendingKey != -8) {
                        break;
                    }
                    setScreen((byte) 3);
                    pendingKey = -286331154;
                    inputHandled = 0;
                    break;
                case 18:
                    action = mapKey(action);
                    if (pendingKey != -7 && pendingKey != -8) {
                        if (action == 5) {
                            infoLine = 0;
                            if (--infoPage < 0) {
                                infoPage = (byte) (infoPages.length - 1);
                            }
                        } else if (action == 6) {
                            infoLine = 0;
                            if (++infoPage > infoPages.length - 1) {
                                infoPage = 0;
                            }
                        } else if (action == 3) {
                            if (--infoLine < 0) {
                                infoLine = 0;
                            }
                        } else if (action == 4 && infoHasMore) {
                            infoLine++;
                        }
                    } else {
                        setScreen((byte) 3);
                    }
                    pendingKey = -286331154;
                    inputHandled = 0;
                    break;
                case 19:
                    if (pendingKey == -6) {
                        quit();
                        break;
                    }
                    if (pendingKey != -7 && pendingKey != -8) {
                        break;
                    }
                    setScreen((byte) 3);
                    pendingKey = -286331154;
                    inputHandled = 0;
                    break;
                case 20:
                    if (pendingKey != -7 && pendingKey != -8) {
                        break;
                    }
                    setScreen((byte) 5);
                    pendingKey = -286331154;
                    inputHandled = 0;
                    break;
                case 22:
                    if (pendingKey == -6) {
                        setScreen(previousScreen);
                        if (previousScreen != 3 && previousScreen != 0) {
                            playMusic(0, 255);
                        }
                        previousScreen = -1;
                        MenuScreen.showOverlay = false;
                        pendingKey = -286331154;
                        inputHandled = 0;
                        break;
                    }
                    if (pendingKey != -7 && pendingKey != -8) {
                        break;
                    }
                    quit();
                    break;
                default:
                    break;
            }
            if (pendingKey == -286331154) {
                return;
            }
            if (dialog.active == 0) {
                gameData.onKey((char) action);
                handleChatKey((char) action);
            }
            if (inputHandled != 0) {
                pendingKey = -286331154;
                inputHandled = 0;
            }
            return;
        }
        inputHandled = 0;
    }

    private final boolean isValidBinding(int keyCode, int command) {
        try {
            keyCode = keyCode >= 0 ? keyCode : getGameAction(keyCode);
        } catch (Exception e) {
        }
        for (int i = 0; i < keyBindingsTemp.length; i++) {
            if (i != keyMenuIndex && keyCode == keyBindingsTemp[i]) {
                return false;
            }
        }
        if (command == 3) {
            return false;
        }
        if (command == 4) {
            return false;
        }
        if (command == 5) {
            return false;
        }
        if (command == 6) {
            return false;
        }
        if (command == 7) {
            return false;
        }
        if (keyCode == -6) {
            return false;
        }
        if (keyCode == -7) {
            return false;
        }
        return true;
    }

    /* ------------ info pages ------------ */
    private static final String[][] getIntroPages() {
        if (introPages != null) {
            return introPages;
        }
        introPages = new String[1][1];
        introPages[0][0] = getText(574);
        return introPages;
    }

    private static final String[][] getCharacterPages() {
        if (characterPages != null) {
            return characterPages;
        }
        characterPages = new String[gameData.characterTable.length - 1][];
        for (int index = 1; index < gameData.characterTable.length; index++) {
            int line = 0;
            characterPages[index - 1] = new String[30];
            characterPages[index - 1][line++] = getText(481) + gameData.nameOf(gameData.characterTable[index][1]);
            characterPages[index - 1][line++] = getText(415) + ": " + gameData.characterTable[index][7] * 3;
            characterPages[index - 1][line++] = getText(416) + ": " + gameData.characterTable[index][8] * 3;
            characterPages[index - 1][line++] = getText(417) + ": " + gameData.characterTable[index][9] * 3;
            characterPages[index - 1][line++] = getText(418) + ": " + gameData.characterTable[index][10] * 3;
            characterPages[index - 1][line++] = getText(419) + ": " + gameData.characterTable[index][11] * 3;
            characterPages[index - 1][line++] = getText(420) + ": " + gameData.characterTable[index][12] * 3;
            characterPages[index - 1][line++] = getText(305)
                    + gameData.nameOf(gameData.weaponTable[gameData.characterTable[index][4]][1]);
            characterPages[index - 1][line++] = getText(499)
                    + gameData.nameOf(gameData.armorTable[gameData.characterTable[index][5]][1]);
            characterPages[index - 1][line++] = getText(538);
            for (int i = 0; i < 15 && gameData.traitTable[index][i] != -1; i++) {
                characterPages[index - 1][line++] = "   " + GameData.traitName(gameData.traitTable[index][i]);
            }
            characterPages[index - 1][line++] = getText(539);
            int i = 0;
            while (i < gameData.skillLists.length) {
                if (gameData.skillLists[index][i] != -1) {
                    characterPages[index - 1][line++] = "   "
                            + gameData.nameOf(gameData.skillTable[gameData.skillLists[index][i]][1]);
                    i++;
                    continue;
                }
                if (i == 0) {
                    characterPages[index - 1][line] = "   " + getText(572);
                }
                break;
            }
        }
        return characterPages;
    }

    private static final String[][] getItemPages() {
        if (itemPages != null) {
            return itemPages;
        }
        itemPages = new String[gameData.itemTable.length - 1][];
        for (int index = 1; index < gameData.itemTable.length; index++) {
            int line = 0;
            itemPages[index - 1] = new String[10];
            itemPages[index - 1][line++] = getText(481) + gameData.nameOf(gameData.itemTable[index][1]);
            itemPages[index - 1][line++] = getText(484) + gameData.itemTable[index][13];
            itemPages[index - 1][line++] = getText(485) + (gameData.itemTable[index][13] >> 2);
            if (gameData.itemTable[index][2] > 0) {
                itemPages[index - 1][line++] = getText(496) + gameData.itemTable[index][2];
            }
            if (gameData.itemTable[index][3] > 0) {
                itemPages[index - 1][line++] = getText(497) + gameData.itemTable[index][3];
            }
            if (gameData.itemTable[index][6] > 0) {
                itemPages[index - 1][line++] = getText(498) + gameData.itemTable[index][6];
            }
            if (gameData.itemTable[index][7] > 0) {
                itemPages[index - 1][line++] = getText(499) + gameData.itemTable[index][7];
            }
            if (gameData.itemTable[index][8] > 0) {
                itemPages[index - 1][line++] = getText(500) + gameData.itemTable[index][8];
            }
            if (gameData.itemTable[index][10] > 0) {
                itemPages[index - 1][line++] = getText(501) + gameData.itemTable[index][10];
            }
            if (gameData.itemTable[index][5] > 0) {
                itemPages[index - 1][line] = getText(502) + gameData.itemTable[index][5] / 1000 + getText(521);
            }
        }
        return itemPages;
    }

    private static final String[][] getSkillPages() {
        String kind = null;
        String target = null;
        if (skillPages != null) {
            return skillPages;
        }
        skillPages = new String[gameData.skillTable.length - 1][];
        for (int index = 1; index < gameData.skillTable.length; index++) {
            if (gameData.skillTable[index][2] == 0) {
                kind = getText(437);
            } else if (gameData.skillTable[index][2] == 3) {
                kind = getText(439);
            } else if (gameData.skillTable[index][2] == 6) {
                kind = getText(503);
            } else if (gameData.skillTable[index][2] == 5) {
                kind = getText(433);
            } else if (gameData.skillTable[index][2] == 4) {
                kind = getText(504);
            } else if (gameData.skillTable[index][2] == 1) {
                kind = getText(437);
            } else if (gameData.skillTable[index][2] == 2) {
                kind = getText(505);
            }
            if (gameData.skillTable[index][7] == 0) {
                target = getText(506);
            } else if (gameData.skillTable[index][7] == 1) {
                target = getText(507);
            } else if (gameData.skillTable[index][7] == 2) {
                target = getText(508);
            } else if (gameData.skillTable[index][7] == 3) {
                target = getText(509);
            } else if (gameData.skillTable[index][7] == 4) {
                target = getText(510);
            }
            skillPages[index - 1] = new String[]{getText(481) + gameData.nameOf(gameData.skillTable[index][1]),
                    getText(511) + kind, getText(512),
                    getText(513) + gameData.skillTable[index][8],
                    getText(514) + gameData.skillTable[index][9],
                    getText(515) + gameData.skillTable[index][10], getText(516),
                    getText(513) + Math.abs(gameData.skillTable[index][3]),
                    getText(514) + Math.abs(gameData.skillTable[index][4]),
                    getText(515) + Math.abs(gameData.skillTable[index][5]), getText(517),
                    getText(513) + gameData.skillTable[index][11],
                    getText(514) + gameData.skillTable[index][12],
                    getText(515) + gameData.skillTable[index][13],
                    getText(518) + gameData.skillTable[index][6] / 1000 + getText(521),
                    getText(519) + target,
                    getText(520) + gameData.skillTable[index][14]};
        }
        return skillPages;
    }

    private static final String[][] getArmorPages() {
        String slotName = null;
        String weight = null;
        int flag = 0;
        if (armorPages != null) {
            return armorPages;
        }
        armorPages = new String[gameData.armorTable.length - 1][];
        for (int index = 1; index < gameData.armorTable.length; index++) {
            int line = 7;
            if (gameData.armorTable[index][3] == 0) {
                slotName = getText(28);
            } else if (gameData.armorTable[index][3] == 1) {
                slotName = getText(29);
            } else if (gameData.armorTable[index][3] == 2) {
                slotName = getText(30);
            } else if (gameData.armorTable[index][3] == 7) {
                slotName = getText(35);
            } else if (gameData.armorTable[index][3] == 3) {
                slotName = getText(31);
            } else if (gameData.armorTable[index][3] == 4) {
                slotName = getText(32);
            } else if (gameData.armorTable[index][3] == 6) {
                slotName = getText(34);
            } else if (gameData.armorTable[index][3] == 5) {
                slotName = getText(33);
            }
            if (gameData.armorTable[index][2] == 2) {
                weight = getText(487);
            } else if (gameData.armorTable[index][2] == 1) {
                weight = getText(488);
            } else if (gameData.armorTable[index][2] == 0) {
                weight = getText(489);
            }
            armorPages[index - 1] = new String[]{getText(481) + gameData.nameOf(gameData.armorTable[index][1]),
                    getText(482) + weight,
                    getText(490) + slotName,
                    getText(483) + gameData.armorTable[index][4],
                    getText(484) + gameData.armorTable[index][9],
                    getText(485) + (gameData.armorTable[index][9] >> 2), getText(486), null, null,
                    null, null, null, null, null, null};
            for (int i = 0; i < gameData.characterTable.length; i++) {
                if (gameData.armorTable[index][2] == 2) {
                    flag = 4;
                } else if (gameData.armorTable[index][2] == 1) {
                    flag = 3;
                } else if (gameData.armorTable[index][2] == 0) {
                    flag = 1;
                }
                if (gameData.hasFlag(gameData.characterTable[i][0], flag)) {
                    armorPages[index - 1][line++] = "   " + gameData.nameOf(gameData.characterTable[i][1]);
                }
            }
        }
        return armorPages;
    }

    private static final String[][] getWeaponPages() {
        String kind = null;
        int flag = 0;
        if (weaponPages != null) {
            return weaponPages;
        }
        weaponPages = new String[gameData.weaponTable.length - 1][];
        for (int index = 1; index < gameData.weaponTable.length; index++) {
            int line = 6;
            if (gameData.weaponTable[index][2] == 0) {
                kind = getText(476);
            } else if (gameData.weaponTable[index][2] == 1) {
                kind = getText(477);
            } else if (gameData.weaponTable[index][2] == 4) {
                kind = getText(478);
            } else if (gameData.weaponTable[index][2] == 2) {
                kind = getText(479);
            } else if (gameData.weaponTable[index][2] == 3) {
                kind = getText(480);
            }
            weaponPages[index - 1] = new String[]{getText(481) + gameData.nameOf(gameData.weaponTable[index][1]),
                    getText(482) + kind,
                    getText(483) + gameData.weaponTable[index][3],
                    getText(484) + gameData.weaponTable[index][7],
                    getText(485) + (gameData.weaponTable[index][7] >> 2), getText(486), null, null,
                    null, null, null, null, null, null};
            for (int i = 0; i < gameData.characterTable.length; i++) {
                if (gameData.weaponTable[index][2] == 0) {
                    flag = 14;
                } else if (gameData.weaponTable[index][2] == 1) {
                    flag = 5;
                } else if (gameData.weaponTable[index][2] == 4) {
                    flag = 8;
                } else if (gameData.weaponTable[index][2] == 2) {
                    flag = 6;
                } else if (gameData.weaponTable[index][2] == 3) {
                    flag = 7;
                }
                if (gameData.hasFlag(gameData.characterTable[i][0], flag)) {
                    weaponPages[index - 1][line++] = "   " + gameData.nameOf(gameData.characterTable[i][1]);
                }
            }
        }
        return weaponPages;
    }

    /* ------------ camera ------------ */
    private final void updateVisibleArea() {
        cornerTopLeft[0] = -cameraOffset[0];
        cornerTopLeft[1] = -cameraOffset[1];
        cornerTopRight[0] = -cameraOffset[0] + screenWidth;
        cornerTopRight[1] = -cameraOffset[1];
        cornerBottomLeft[0] = -cameraOffset[0];
        cornerBottomLeft[1] = -cameraOffset[1] + screenHeight;
        cornerBottomRight[0] = -cameraOffset[0] + screenWidth;
        cornerBottomRight[1] = -cameraOffset[1] + screenHeight;
        screenToTile(cornerTopLeft, isoTopLeft);
        screenToTile(cornerTopRight, isoTopRight);
        screenToTile(cornerBottomLeft, isoBottomLeft);
        screenToTile(cornerBottomRight, isoBottomRight);
        viewStart[0] = (byte) isoTopLeft[0];
        viewStart[1] = (byte) isoTopRight[1];
        viewEnd[0] = (byte) (isoBottomRight[0] + 3);
        viewEnd[1] = (byte) (isoBottomLeft[1] + 3);
    }

    public final void quit() {
        setScreen((byte) 12);
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(2000L);
        } catch (Exception e) {
        }
        gameRunning = false;
        midlet.notifyDestroyed();
    }

    public final void start() {
        gameRunning = true;
        new Thread(this).start();
    }

    /* ------------ actors ------------ */
    public final Actor spawnActor(String name, int x, int y, int[] definition) {
        byte slot;
        for (slot = (byte) (actors.length - 1); slot >= 0 && actors[slot] != null; slot--) {
        }
        return placeActor(null, name, slot, x, y, definition);
    }

    public final Actor placeActor(String speakerName, String name, byte slot, int x, int y, int[] definition) {
        collectGarbage();
        if (slot >= 0 && slot < 25) {
            if (slot == 0 && player != null) {
                actors[slot] = player;
                ActorLogic.reset(player);
            } else {
                actors[slot] = ActorLogic.create(name, (byte) (slot + 1));
                if (slot == 0) {
                    ActorLogic.setClass(actors[slot], (byte) (menuCursors[1] + 1), false);
                }
                ActorLogic.applyDefinition(actors[slot], definition);
                actors[slot].speakerName = speakerName;
            }
            ActorLogic.setPosition(actors[slot], x, y);
            if (slot == 0) {
                player = actors[slot];
                player.facing = (byte) (facingRight ? 1 : 0);
                player.moveState = 0;
                player.targetIndex = -1;
                needsRepaint = true;
                selectedActorIndex = slot;
                cameraOffset[0] = centerX - actors[selectedActorIndex].screenPos[0];
                cameraOffset[1] = centerY - actors[selectedActorIndex].screenPos[1];
            }
            maxActorIndex = Math.max(maxActorIndex, slot);
            lastTickTime = System.currentTimeMillis();
            return actors[slot];
        }
        return null;
    }

    public static final void removeActor(int index) {
        if (actors[index] == null) {
            return;
        }
        if (index == 0) {
            ActorPool.clearAll();
            setScreen((byte) 11);
            ActorLogic.reset(instance.player);
            ActorLogic.setPosition(instance.player, spawnX, spawnY);
            showMessage(null, 0, 0, 0);
            return;
        }
        if (index == instance.selectedActorIndex) {
            setChatSpeaker(null);
        }
        actors[index] = null;
        if (index == instance.maxActorIndex) {
            for (; index > 0 && actors[index] == null; index--) {
            }
            instance.maxActorIndex = index;
        }
        collectGarbage();
    }

    public final void setInputEnabled(boolean enabled) {
        this.inputEnabled = enabled;
        if (enabled) {
            pendingKey = -286331154;
        }
    }

    public final void loadTileSet(String path) {
        tileSet = ImageCache.loadMap(path);
    }

    public final void showInfoScreen(int imageFrame, int backColor) {
        this.infoImageFrame = imageFrame;
        this.infoBackColor = backColor;
        if (imageFrame < 4) {
            return;
        }
        if (imageFrame == 4) {
            setScreen((byte) 21);
            return;
        }
        setScreen((byte) 8);
    }

    public static void setBlocked(int row, int col, boolean blocked) {
        blockMap[row * mapCols + col] = (byte) (blocked ? 1 : 0);
    }

    public final void setLayerTile(int row, int col, int layer, int tile) {
        ((byte[]) levelLayers.elementAt(layer))[row * mapCols + col] = (byte) tile;
        needsRepaint = true;
    }

    public final void centerOn(int worldX, int worldY) {
        int[] pixel = {0, 0};
        worldToPixel(new int[]{worldX, worldY}, pixel);
        cameraOffset[0] = centerX - pixel[0];
        cameraOffset[1] = centerY - pixel[1];
        needsRepaint = true;
        selectedActorIndex = -1;
        setChatSpeaker(null);
    }

    public final void followActor(int index) {
        if (actors[index] == null) {
            return;
        }
        selectedActorIndex = (byte) index;
        needsRepaint = true;
        cameraOffset[0] = centerX - actors[index].screenPos[0];
        cameraOffset[1] = centerY - actors[index].screenPos[1];
        setChatSpeaker(actors[index].speakerName);
    }

    private final void updateCamera() {
        if (selectedActorIndex >= 0 && actors[selectedActorIndex] != null && actors[selectedActorIndex].state == 0) {
            Actor actor = actors[selectedActorIndex];
            if (actor.screenPos[1] - ActorLogic.getHeight(actor) + cameraOffset[1] < 0) {
                needsRepaint = true;
            } else if (actor.screenPos[1] + cameraOffset[1] > screenHeight) {
                needsRepaint = true;
            } else if (actor.screenPos[0] + cameraOffset[0] < 0) {
                needsRepaint = true;
            } else if (actor.screenPos[0] + ActorLogic.getWidth(actor) + cameraOffset[0] > screenWidth) {
                needsRepaint = true;
            }
            if (needsRepaint) {
                cameraOffset[0] = centerX - actor.screenPos[0];
                cameraOffset[1] = centerY - actor.screenPos[1] + ActorLogic.getHeight(actor);
            }
        }
    }

    public final void setTileData(int row, int col, int flag, int action, int info) {
        if (tileFlags != null && tileActions != null && tileInfo != null) {
            tileFlags[row * mapCols + col] = (byte) flag;
            tileActions[row * mapCols + col] = (byte) action;
            tileInfo[row * mapCols + col] = (byte) info;
        }
    }

    public static final int readLevelData(String path) {
        InputStream in = path.getClass().getResourceAsStream(path);
        int length = 0;
        if (levelData == null) {
            levelData = new byte[6144];
        }
        try {
            int read;
            for (; (read = in.read(levelData, length, levelData.length - length)) > 0; length += read) {
            }
            in.close();
        } catch (Exception e) {
            System.err.println(path);
            e.printStackTrace();
        }
        collectGarbage();
        return length;
    }

    public static final void setLoadProgress(int progress) {
        if (screenState == 0) {
            return;
        }
        instance.loadProgress = (byte) progress;
        if (instance.savedScreen == -1) {
            instance.savedScreen = screenState;
        }
        setScreen((byte) 7);
        instance.repaint();
        instance.serviceRepaints();
        if (progress == 100) {
            setScreen(instance.savedScreen);
            instance.loadProgress = -1;
            instance.savedScreen = -1;
        }
    }

    public final void showMainMenu() {
        buildMenus();
        setScreen((byte) 3);
        menuLevel = 0;
    }

    public static final void showMessage(String text, int seconds, int colorId, int mode) {
        messageText = text;
        messageTimeout = seconds * 1000;
        messageMode = (byte) mode;
        messageX = -1;
        messageY = -1;
        messageElapsed = 0;
        messageColor = 0;
        messageFlicker = false;
        messageBlinkTimer = 0;
        messageScrollTimer = 0;
        if (colorId == 0) {
            messageColor = 0;
        }
        if (colorId == 3) {
            messageColor = 255;
        }
        if (colorId == 5) {
            messageColor = 65280;
        }
        if (colorId == 2) {
            messageColor = 16711680;
        }
        if (colorId == 1) {
            messageColor = 16777215;
        }
        if (colorId == 4) {
            messageColor = 16776960;
        }
    }

    public final void loadUiTileSet(String path) {
        uiTileSet = ImageCache.loadMap(path);
    }

    public static void showGameMenu() {
        menuLevel = 4;
        setScreen((byte) 3);
    }

    public static boolean isShopScreen() {
        if (screenState == 1) {
            return true;
        }
        return false;
    }

    public final void onMenuSelect(TreeNode node) {
        String label = node.name;
        if (node.parent.name.equals(getText(36))) {
            int priceStart = label.indexOf(':') + 2;
            int price = Integer.parseInt(label.substring(priceStart, label.indexOf(' ', priceStart)));
            if (playerGold >= price) {
                playerGold -= price;
                int type = gameData.typeOf(label.substring(0, priceStart - 3));
                int[] entry;
                if ((entry = gameData.findEntry(label.substring(0, priceStart - 3))) != null && player != null) {
                    ActorLogic.addItem(player, type, entry);
                    openShop();
                }
            }
            node.selected = false;
            dialog.footer = getText(38) + " : " + playerGold;
            return;
        }
        if (node.parent.name.equals(getText(37))) {
            int priceStart = label.indexOf(':') + 2;
            int price = Integer.parseInt(label.substring(priceStart, label.indexOf(' ', priceStart)));
            if (player != null) {
                int type = gameData.typeOf(label.substring(0, priceStart - 3));
                int[] entry;
                if ((entry = gameData.findEntry(label.substring(0, priceStart - 3))) != null) {
                    ActorLogic.removeItem(player, type, entry);
                }
                if (node.parent.children.indexOf(node) == node.parent.children.size() - 1) {
                    dialog.handleKey('\u0003');
                }
                node.parent.children.removeElement(node);
            }
            playerGold += price;
            node.selected = false;
            dialog.footer = getText(38) + " : " + playerGold;
            return;
        }
        if (node.parent.name.equals(getText(26))) {
            node.selected = false;
            return;
        }
        if (node.parent.name.equals(getText(25))) {
            if (ActorLogic.select(player, label)) {
                if (activeItemNode != null) {
                    activeItemNode.selected = true;
                }
                activeSpellNode = node;
            } else {
                if (activeSpellNode != null) {
                    activeSpellNode.selected = true;
                }
                activeItemNode = node;
            }
            return;
        }
        if (node.parent.name.equals(getText(27))) {
            ActorLogic.equip(player, gameData.findEntry(label));
            return;
        }
        ActorLogic.useItem(player, gameData.findEntry(label));
    }

    /* ------------ persistence ------------ */
    private void saveGame() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            RecordStore store = RecordStore.openRecordStore("", true);
            for (int i = 0; i < keyBindings.length; i++) {
                stream.write(keyBindings[i]);
            }
            stream.write(musicOn ? 0 : 1);
            if (player == null) {
                stream.write(0);
            } else {
                stream.write(1);
                stream.write(currentLevelName.length());
                stream.write(currentLevelName.getBytes());
                ActorLogic.save(player, stream);
            }
            if (store.getNextRecordID() == 1) {
                store.addRecord(stream.toByteArray(), 0, stream.size());
            } else {
                store.setRecord(1, stream.toByteArray(), 0, stream.size());
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean hasSaveGame() {
        boolean saved = false;
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("", false)) != null) {
                byte[] record = store.getRecord(1);
                // skip key bindings and the music flag
                int pos = keyBindings.length;
                pos++;
                saved = record[pos] == 1;
            }
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }

    private void continueGame() {
        loadGame(true);
    }

    private void loadGame(boolean startLevel) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("", false)) != null) {
                byte[] record = store.getRecord(1);
                int pos = 0;
                for (int i = 0; i < keyBindings.length; i++) {
                    keyBindings[i] = record[pos++];
                }
                musicOn = record[pos++] == 0;
                loadProgress = 0;
                setScreen((byte) 6);
                repaint();
                serviceRepaints();
                if (record[pos++] == 1) {
                    byte nameLength = record[pos++];
                    String levelName = new String(record, pos, nameLength);
                    int dataStart = pos + nameLength;
                    if (startLevel) {
                        loadLevel(levelName);
                    } else {
                        currentLevelName = levelName;
                    }
                    player = actors[0] = ActorLogic.load(record, dataStart);
                }
                store.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void addPickup(int id, boolean chest, int row, int col) {
        int index = row * mapCols + col;
        if (pickupDataLength < pickupData.length - 4 && index < tileCount && index >= 0) {
            if (chest) {
                ((byte[]) levelLayers.elementAt(levelLayers.size() - 1))[index] = -45;
            } else {
                ((byte[]) levelLayers.elementAt(levelLayers.size() - 1))[index] = 22;
            }
            pickupData[pickupDataLength++] = (byte) row;
            pickupData[pickupDataLength++] = (byte) col;
            pickupData[pickupDataLength++] = (byte) id;
        }
    }

    /* ------------ sound ------------ */
    private static void initSound() {
        MusicPlayer.loadTracks();
    }

    public static final void playMusic(int track, int volume) {
        if (!instance.musicOn) {
            return;
        }
        MusicPlayer.playTrack(track, volume);
    }

    private static void stopMusic() {
        MusicPlayer.stopTrack();
    }

    public static final void showStory(String text) {
        loadTextScreen(text);
        setScreen((byte) 10);
    }

    public static final void setSpawn(int x, int y) {
        spawnX = (short) x;
        spawnY = (short) y;
    }

    /* ------------ localisation ------------ */
    public static final void loadLanguage(int id) {
        if (id == 65535) {
            id = 0;
        }
        LangStrings lang = new LangStrings();
        if (id == 0) {
            for (int i = 0; i < LangStrings.primaryIndex.length; i++) {
                LangStrings.primaryIndex[i] = -1;
            }
        }
        lang.loadLanguage(id);
        if (primaryStrings == null) {
            primaryStrings = LangStrings.texts;
            return;
        }
        secondaryStrings = LangStrings.texts;
    }

    public static String getText(int id) {
        if (LangStrings.texts == null) {
            return "";
        }
        if (LangStrings.primaryIndex[id] != -1) {
            return primaryStrings[LangStrings.primaryIndex[id]];
        }
        if (LangStrings.secondaryIndex[id] != -1) {
            return secondaryStrings[LangStrings.secondaryIndex[id]];
        }
        return "";
    }

    public static int findTextId(String text) {
        int length = primaryStrings.length;
        for (int i = 1; i < length; i++) {
            if (primaryStrings[i] != null && primaryStrings[i].equals(text)) {
                for (int j = i; j < primaryStrings.length; j++) {
                    if (LangStrings.primaryIndex[j] == i) {
                        return j;
                    }
                }
            }
        }
        return -1;
    }

    /* ------------ chat box ------------ */
    public final void setChatMessage(String text) {
        chatBoxWidth = screenWidth - 10;
        chatWrapWidth = chatBoxWidth - ImageCache.getNodeWidth(uiTileSet, 54) - 35;
        chatBoxHeight = Math.min(screenHeight >> 1, ImageCache.getNodeHeight(uiTileSet, 51)) - 4;
        wrapText(text, chatLines, chatWrapWidth);
    }

    // Substitutes key placeholders, prefixes the speaker and breaks the text into lines
    private static void wrapText(String text, Vector lines, int maxWidth) {
        int lastSpace = 0;
        int lineStart = 0;
        int index;
        if ((index = text.indexOf("ddddd")) != -1) {
            text = text.substring(0, index) + keyNames[8] + text.substring(index + "ddddd".length());
        }
        if ((index = text.indexOf("aaaaa")) != -1) {
            text = text.substring(0, index) + keyNames[keyBindings[2]] + text.substring(index + "aaaaa".length());
        }
        if ((index = text.indexOf("bbbbb")) != -1) {
            text = text.substring(0, index) + keyNames[keyBindings[0]] + text.substring(index + "bbbbb".length());
        }
        if ((index = text.indexOf("ccccc")) != -1) {
            text = text.substring(0, index) + keyNames[keyBindings[1]] + text.substring(index + "ccccc".length());
        }

        if (chatSpeaker != null) {
            text = chatSpeaker + ": " + text;
        } else if (text.indexOf(":") != -1) {
            chatSpeaker = text.substring(0, text.indexOf(":"));
        }

        lines.removeAllElements();

        int pos;
        for (pos = 0; pos < text.length() - 1; ++pos) {
            char ch = text.charAt(pos);
            int width = smallBoldFont.substringWidth(text, lineStart, pos - lineStart + 1);
            if (ch == ' ') {
                lastSpace = pos;
            }
            if (width >= maxWidth) {
                if (!isLetter(ch)) {
                    lines.addElement(text.substring(lineStart, pos + 1));
                    lineStart = pos + 1;
                } else if (lastSpace > 0) {
                    lines.addElement(text.substring(lineStart, lastSpace));
                    lineStart = pos = lastSpace + 1;
                    lastSpace = 0;
                }
            }
        }

        if (pos > lineStart) {
            lines.addElement(text.substring(lineStart, pos + 1));
        }
    }

    public final void openChat() {
        chatScrollOffset = -1;
        chatAtBottom = true;
        chatActive = true;
        chatOpenTime = System.currentTimeMillis();
    }

    private void drawChatBox(Graphics g) {
        boolean firstLineVisible = false;
        boolean fits = true;
        int textX = this.chatTextX;
        int textY = this.chatTextY;
        ImageCache.drawNode(g, uiTileSet, 51, 5, 5);

        int segment;
        for (segment = 0; segment <= (chatBoxWidth - 5 - ImageCache.getNodeWidth(uiTileSet, 51) - ImageCache.getNodeWidth(uiTileSet, 50))
                / ImageCache.getNodeWidth(uiTileSet, 52); ++segment) {
            ImageCache.drawNode(g, uiTileSet, 52,
                    5 + ImageCache.getNodeWidth(uiTileSet, 51) + segment * ImageCache.getNodeWidth(uiTileSet, 52), 5);
        }

        ImageCache.drawNode(g, uiTileSet, 50,
                5 + ImageCache.getNodeWidth(uiTileSet, 51) + segment * ImageCache.getNodeWidth(uiTileSet, 52), 5);
        int segmentCount = segment;
        g.setColor(16777215);
        g.setFont(smallBoldFont);

        int line = 0;
        for (; line < chatLines.size() && fits; fits = (textY += smallBoldFont.getHeight() + 1) - chatScrollOffset
                < this.chatTextY + chatBoxHeight - smallBoldFont.getHeight() - 1, line++) {
            String text = (String) chatLines.elementAt(line);
            if (textY - chatScrollOffset >= this.chatTextY
                    && textY - chatScrollOffset <= this.chatTextY + chatBoxHeight - smallBoldFont.getHeight()) {
                firstLineVisible |= line == 0;
                if (chatSpeaker != null && text.startsWith(chatSpeaker) && line == 0) {
                    String rest = text.substring(chatSpeaker.length() + 2);
                    g.setColor(6684672);
                    g.drawString(chatSpeaker + ": ", textX, textY - chatScrollOffset, 0);
                    g.setColor(16777215);
                    g.drawString(rest, textX + smallBoldFont.stringWidth(chatSpeaker + ": "),
                            textY - chatScrollOffset, 0);
                } else {
                    g.drawString(text, textX, textY - chatScrollOffset, 0);
                }
            }
        }

        chatAtBottom = line == chatLines.size() && fits;
        if (!firstLineVisible) {
            ImageCache.drawNode(g, uiTileSet, 54,
                    5 + ImageCache.getNodeWidth(uiTileSet, 51) + segmentCount * ImageCache.getNodeWidth(uiTileSet, 52)
                            - ImageCache.getNodeWidth(uiTileSet, 54) + 3,
                    8);
        }
        if (!chatAtBottom) {
            ImageCache.drawNode(g, uiTileSet, 53,
                    5 + ImageCache.getNodeWidth(uiTileSet, 51) + segmentCount * ImageCache.getNodeWidth(uiTileSet, 52)
                            - ImageCache.getNodeWidth(uiTileSet, 53) + 3,
                    5 + ImageCache.getNodeHeight(uiTileSet, 51) - ImageCache.getNodeHeight(uiTileSet, 53) - 3);
        }
    }

    private void handleChatKey(int key) {
        if (!chatActive) {
            return;
        }
        if (key == 3 && chatScrollOffset > -1) {
            chatScrollOffset -= 4;
            return;
        }
        if (key == 4 && !chatAtBottom) {
            chatScrollOffset += 4;
            return;
        }
        if (key == 7 && System.currentTimeMillis() - chatOpenTime >= 1000L) {
            chatActive = false;
            player.actionEvent = 0;
            inputHandled = 1;
        }
    }

    public static final void setChatSpeaker(String speaker) {
        chatSpeaker = speaker;
    }

    /* ------------ system events ------------ */
    public final void hideNotify() {
        if (!isLoadingScreen()) {
            MusicPlayer.stopTrack();
            super.hideNotify();
            hidden = true;
            if (screenState != 8 && screenState != 21 && screenState != 15 && screenState != 10) {
                if (screenState != 22) {
                    previousScreen = screenState;
                }
                screenState = 22;
                MenuScreen.showOverlay = true;
            }
        }
    }

    public final void showNotify() {
        if (!isLoadingScreen()) {
            super.showNotify();
            hidden = false;
        }
    }

    public static boolean isLoadingScreen() {
        if (screenState != 6 && screenState != 7 && screenState != 15) {
            return false;
        }
        return true;
    }

    private static boolean isLetter(char ch) {
        int upper = 65;
        for (int lower = 97; lower <= 122 && upper <= 90; lower++, upper++) {
            if (ch == lower || ch == upper) {
                return true;
            }
        }
        return false;
    }

    private void drawSplash(Graphics g) {
        if (splashImage == null) {
            try {
                splashImage = Image.createImage(splashImagePaths[splashStage]);
                splashStartTick = tickCounter;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (splashStage == 0) {
            splashDuration = 30;
        } else if (splashStage == 1) {
            splashDuration = 60;
        } else if (splashStage == 2) {
            splashDuration = 30;
        }

        g.setColor(-1);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        if (tickCounter - splashStartTick >= splashDuration) {
            ++splashStage;
            splashImage = null;
            if (splashStage >= 3) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(16777215);
                g.setFont(smallBoldFont);
                g.drawString("", screenWidth / 2 - 30, screenHeight / 2 - 15, 0);
            }
        }
    }

}
