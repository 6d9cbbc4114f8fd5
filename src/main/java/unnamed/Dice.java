/*
 * Holds the game's global state in static fields on a full-screen canvas, with static helpers that
 * other game code calls. The constructor registers the single instance, fixes the screen size,
 * restores the login and device string from tagged records, and builds the first menu. A central
 * piece is the ordered Actor list in deferredCommands: element 0 leads, and updateUnitMovement
 * walks the rest so each follower trails the one before it. updateUnit, setUnitTarget,
 * moveAllUnits and reorderUnits edit that list. applySettings turns the numeric scores array into
 * option fields, and serializeScores packs scoreTable into bytes. loadSprite decodes avatar images
 * on first use.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dice extends FullCanvas implements Runnable
{
    public static boolean running = false;

    /**
     * Assigned in the constructor. setupPlayer writes instance.allies, so a Dice must be
     * constructed before setupPlayer is called.
     */
    public static Dice instance;

    public static Display display;

    public static Config currentMenu;

    private static boolean loaded;

    public static long frameTime;

    private static short elapsedTime;

    public static long lastTick;

    public static Controller audioPlayer;

    /**
     * Created by setupPlayer. setUnitTarget, rebuildUnitMap and updateUnitMovement compare unit
     * ids with player.score, so this must be set before any of them run.
     */
    public static Pet player;

    public static Vector eventQueue = new Vector();

    public static int selectedIndex = -1;

    public static String statusText = "";

    public static boolean paused = false;

    private static byte baseTile;

    private static short mapCols;

    private static short mapRows;

    public static short cellWidth;

    public static short cellHeight;

    public static short viewX;

    public static short viewY;

    public static short screenWidth;

    public static short screenHeight;

    private static short lastX;

    private static short keyState;

    public static Hashtable cache = new Hashtable();

    public static Hashtable cache2 = new Hashtable();

    private static int currentId;

    private static boolean connected;

    public static boolean inChat;

    private static byte[][] cellData;

    private static byte[][] dataBuffer;

    private long lastFrameStamp;

    public static short cursorRow = 0;

    public static short difficulty2 = 0;

    private static boolean shownHintB = false;

    private static boolean shownHintA = false;

    public static boolean autoAim = false;

    private static boolean busy = false;

    public static short cursorCol = 0;

    public static short sfxVolume = 0;

    private long lastPeriodicTime;

    public static byte selectedSlot;

    private static int[] colorPalette = { 65331, 16776960, 16750848, 16711680 };

    /**
     * Ten option values. applySettings reads indexes 1 to 9 and never reads index 0.
     */
    public static short[] scores = new short[10];

    public static int frameDelay = 10;

    private static byte renderMode = 1;

    /**
     * Derived from scores[9] in applySettings: values 1 to 4 give 5, 10, 15 and 20, and 0 gives
     * 20.
     */
    private static byte delay = 20;

    private static Image background;

    private static int cellWidth2 = 30;

    private static int cellHeight2 = 30;

    private static int[] blinkColors = new int[] { 0, 16777215 };

    private static int[] colorPalette2 = new int[] { 255, 16752640 };

    private static int[] alertColors = new int[] { 255, 16776960 };

    private static int[] markerColors = new int[] { 16711680, 65280 };

    private static int highlightColor = 16776960;

    private static int alphaMask = Integer.MIN_VALUE;

    private static int mode = 0;

    private static int blinkInterval = 4;

    private static int blinkCounter = 0;

    private static short[][] mapData;

    private static int randomSeed;

    private static int pressCount;

    private static int heightLimit;

    private static int loadMargin = 1000;

    private static int dotOffsetX;

    private static int dotOffsetY;

    private static byte[] colorTable;

    public static short currentLevel = -1;

    private static String playerName = "";

    public static short chapterId = -1;

    private static byte lastCommand = -1;

    public static byte currentStageIndex = -1;

    public static byte chatChannel = -1;

    public static byte mapY = -1;

    private static byte renderMode2 = 0;

    private static short[][] layerData = null;

    private static byte nameIndex = 0;

    private static Actor[] activeObjects = null;

    public static Actor[] units = null;

    public static Hashtable cooldowns = new Hashtable();

    private static Hashtable cacheTable = new Hashtable();

    private static String[] statusLabels = new String[] { " [Свободный]", " [Безопасные районы]", " [Борьба за регион]" };

    private static short[][] collisionMap = null;

    private static String[] hotspotTexts = null;

    static int lastIndex = -1;

    private static int frameCounter3 = 0;

    public static boolean blinkState = false;

    public static boolean awaitingInput = false;

    public static String chatMessage = null;

    private static String[] localizedMenuA = new String[] { "Инициирована чат", "На локе", "", "Статьи рюкзак", "", "", "", "Карта переключатель", "", "Изменение названия", "Ответ тайну чат", "Чаты" };

    private static String[] localizedMenuB = new String[] { "Инициирована чат", "", "", "", "", "", "", "Карта переключатель", "", "Изменение названия", "Ответ тайну чат", "" };

    private static int[][] bonusSpawns = null;

    private static int[] levelColors = new int[] { 16711680, 16740864, 16776960, 65280, 8421504 };

    private static short[] commandQueue = null;

    private static int commandCount = 0;

    private static byte[] keyMap = new byte[] { -1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0 };

    private static int[] scoreThresholds = new int[] { 1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316, 1035711, 2330349 };

    private static boolean bufferEnabled = true;

    private static boolean firstRun = true;

    private static Image background2;

    private static Graphics screenGraphics;

    private static int frameTick;

    private static int bonusCount;

    private static int cellsWide;

    private static int cellsHigh;

    private static int bufferWidth;

    private static int bufferHeight;

    private static int buttonWidth;

    private static int buttonHeight;

    static Hashtable effectCache = new Hashtable();

    private static Hashtable spriteCache = new Hashtable();

    private static TileSet[] tileSets = null;

    public static TileSet[] equipSlots = new TileSet[5];

    /**
     * Per-index side overrides read by resolveSide. A positive entry n selects side n - 1, and
     * zero or a negative entry falls back to index parity.
     */
    public static byte[] buffer = new byte[64];

    private static boolean hasCommonSprites = false;

    /**
     * Each non-null entry is an Object[] whose element 0 holds image bytes and element 1 holds
     * frame data bytes. loadSprite decodes it into the avatars entry with the same index.
     */
    public static Object[] slots = new Object[5];

    public static TileSet[] avatars = new TileSet[5];

    public static TileSet[] attackSprites = new TileSet[5];

    public static TileSet[] badges = new TileSet[5];

    public static Image backImage;

    public static TileSet blastSprite;

    public static TileSet hoverSprite;

    public static TileSet cursorSprite;

    /**
     * Maps an Integer object id to its Actor. rebuildUnitMap clears it and fills it again through
     * addItem.
     */
    public static Hashtable cachedSprites = new Hashtable();

    public static Vector itemOrder = new Vector();

    public static Hashtable idCache = new Hashtable();

    public static Hashtable playerNames = new Hashtable();

    public static boolean hasUpdate = false;

    public static TileSet deathSprite = null;

    public static TileSet effectSprite = null;

    public static TileSet[] frameSets;

    public static TileSet itemSprite = null;

    public static TileSet prevSprite = null;

    public static Image mapImage = null;

    public static Image overlayImage = null;

    public static int activeCount = 0;

    public static Image[] tileImages = null;

    private static byte[] channelStates = new byte[3];

    public static short[] iconWidths = new short[3];

    private static long[] iconTimeouts = new long[3];

    private static long[] iconDurations = new long[3];

    public static byte[] recordKinds = new byte[] { 1, 1, 1, 2, 2, 2, 2, 2 };

    public static byte[] keyCodes = new byte[] { 3, 7, 8, 5, 15, 13, 4, 9 };

    public static boolean[] enabledFlags = new boolean[] { true, true, true, true, true, true, false, true };

    public static Vector events = new Vector();

    public static Vector completedTasks = new Vector();

    private static String[] labels = null;

    private static boolean chatActive = false;

    private static int chatColor;

    private static int chatScrollY;

    private static int chatTicks;

    public static int chatChoice;

    public static Vector eventQueue2 = new Vector(5);

    public static final String[] channelTags = new String[] { "[Мир]", "[Лока]", "[Ассоциация]", "[Команда]", "[Команда]", "[Круг]", "[Система]", "[私聊]" };

    static long lastCycle;

    static long heldKeys;

    public static boolean debugMode = false;

    private static LcgRandom clock = new LcgRandom(System.currentTimeMillis());

    private static LazySprite[] actors = new LazySprite[8];

    private static byte entryCount = -1;

    public static boolean batchMode = false;

    /**
     * Integer keys mapped to Integer values. serializeScores and findMaxValue both narrow these to
     * short, so only values within the short range survive unchanged.
     */
    public static Hashtable scoreTable = new Hashtable();

    public static boolean playerTurn = false;

    public static boolean finished = false;

    public static byte difficulty = 2;

    public static int lastPressedKey = -1;

    public static int cardIndex = -1;

    /**
     * Ordered Actor list. Index 0 is the leader used by updateUnitMovement, and new units from
     * updateUnit are appended at the end.
     */
    public static Vector deferredCommands = new Vector();

    private static int emptyMarker = -999;

    private int frameCounter = 0;

    private static Actor defaultUnit = new Actor((byte) 1);

    public Animal[] animals = null;

    public Pet[] allies = null;

    public Slot[] leftSlots = new Slot[3];

    public Slot[] rightSlots = new Slot[3];

    private static TileSet toolsImage;

    private static byte[] fieldBase = new byte[] { 5, 6 };

    private static byte[] fieldEnemy = new byte[] { 8, 9 };

    private static String[] buttonLabels = null;

    private static byte[] markers = null;

    private static byte[][] grid = null;

    public static byte actionMask = -1;

    public static byte actionMaskAlt = -1;

    public static int activeMenu = -1;

    public static int captureId = 0;

    public static boolean gameOver = false;

    private static int[] pendingIds;

    private static int[] pendingX;

    private static int[] pendingY;

    private static int[] heights;

    private static boolean[] pendingFlip;

    private static int[] pendingLinks;

    private static String[] names;

    private static int[] costs2;

    private static int[] levels;

    private static int[] pendingFlags2;

    private static boolean[] enabledFlags2;

    private static String[] descriptions;

    private static boolean bufferReady;

    private static byte menuState;

    private static byte filterMode;

    public static short menuOffset = 0;

    private static byte cursorMode = 0;

    private static byte animPhase = 0;

    private static byte animStep = 0;

    private static byte listIndex = 0;

    private static byte animCount = 0;

    private static byte animIndex = 0;

    private static int lastMenu;

    private static int menuIndex;

    private static byte editing;

    private static byte lastOtherIndex;

    private static byte lastAction = 0;

    public static short frameCounter2 = 0;

    private static Packet dialog;

    private static boolean foundAvailable;

    public static boolean updated;

    public static boolean autoLoad;

    private static byte actionType = 0;

    private static boolean confirmPending = false;

    private static byte clickMode = 0;

    private static byte cooldown = 0;

    private static int activeIndex;

    private static int layout = 0;

    private static BattleUnit focusedUnit;

    private static int battleMode;

    private static int pendingStep;

    private static String[] itemNames;

    private static String[] itemLabels;

    private static short pageNum = 0;

    private static short costBase = 0;

    private static short pageOffset = 0;

    private static short[] costs;

    private static boolean hasMenu = false;

    public static boolean inputLocked = false;

    private static boolean confirming = false;

    private static short currentValue = 0;

    private static boolean selecting = false;

    public static boolean battleOver = false;

    public static boolean battleOverEnemy = false;

    public static short resultCode = 1;

    public static short actionCount = 0;

    private static String dialogText;

    private static Object[] abilities;

    public static String hint;

    private static boolean autoNext;

    private static boolean autoNextForced;

    private static int maxLabelWidth = 0;

    private static int menuX;

    private Vector eventLog = new Vector();

    private static Hashtable moveScores = new Hashtable();

    static
    {
        String[] queueOptions = { "Закрыть", "Обычные", "Очередность" };
    }

    /**
     * Copies the scores array into live settings. Out-of-range entries get defaults: a difficulty
     * outside 0..2 becomes 0, and a zero render mode becomes 1. A nonzero scores[9] outside 1..4
     * matches no case and leaves delay at its previous value.
     */
    public static void applySettings()
    {
        cursorRow = scores[1];
        difficulty2 = (short)((scores[2] >= 0 && scores[2] <= 2) ? scores[2] : 0);
        shownHintB = (scores[3] == 1);
        shownHintA = autoAim = (scores[4] == 1);
        busy = (scores[5] == 1);
        cursorCol = scores[6];
        sfxVolume = scores[7];
        if (scores[8] == 0L)
        {
            renderMode = 1;
        }
        else
        {
            renderMode = (byte)scores[8];
        }
        if (scores[9] != 0L)
        {
            // Each step adds 5 to the delay. For example, scores[9] = 3 selects case 3, so delay
            // becomes 15.
            switch (scores[9])
            {
            case 1:
                delay = 5;
                break;
            case 2:
                delay = 10;
                break;
            case 3:
                delay = 15;
                break;
            case 4:
                delay = 20;
                break;
            }
        }
        else
        {
            delay = 20;
        }
    }

    /**
     * Picks a side value for an index. When strict is false and hasCommonSprites is set, the
     * buffer is skipped and parity decides. For example, index 5 gives 5 & 1 = 1. Otherwise
     * buffer[2] = 2 gives 1, while buffer[3] = 0 falls back to parity and also gives 1. The index
     * must be below 64, the length of buffer.
     */
    public static int resolveSide(int index, boolean strict)
    {
        if (!strict && hasCommonSprites)
        {
            return index & 1;
        }
        if (buffer[index] > 0)
        {
            return buffer[index] - 1;
        }
        return index & 1;
    }

    /**
     * Decodes the avatar for a slot only once, on first request. If decoding throws, the exception
     * is swallowed and avatars[index] stays null. The method then returns null, and the next call
     * tries the decode again. The index must be 0 to 4.
     */
    public static TileSet loadSprite(int index)
    {
        if (avatars[index] == null && slots[index] != null)
        {
            Object[] parts = (Object[])slots[index];
            byte[] imageBytes = (byte[])parts[0];
            byte[] dataBytes = (byte[])parts[1];
            try
            {
                avatars[index] = TileSet.load(Image.createImage(imageBytes, 0, imageBytes.length), new DataInputStream(new ByteArrayInputStream(dataBytes)), true);
            }
            catch (Exception e)
            {
            }
        }
        return avatars[index];
    }

    /**
     * Linear scan of deferredCommands that returns the first Actor with a matching objectId, or
     * null when none matches.
     */
    public static Actor findUnitById(int objectId)
    {
        Actor found = null;
        for (int i = 0; i < deferredCommands.size(); i++)
        {
            Actor candidate = (Actor)deferredCommands.elementAt(i);
            if (candidate.objectId == objectId)
            {
                found = candidate;
                break;
            }
        }
        return found;
    }

    /**
     * Merges by objectId. For a known unit it copies only the spare, name, sprite, bubble and
     * spriteId fields, and keeps the existing position, level and path. An unknown unit is
     * appended, so it becomes the last follower.
     */
    public static void updateUnit(Actor unit)
    {
        Actor existing = findUnitById(unit.objectId);
        if (existing != null)
        {
            existing.spare = unit.spare;
            existing.spareFlag = unit.spareFlag;
            existing.name = unit.name;
            existing.sprite = unit.sprite;
            existing.bubble = unit.bubble;
            existing.spriteId = unit.spriteId;
            return;
        }
        deferredCommands.addElement(unit);
    }

    /**
     * When src is on a level other than currentLevel, src's id is removed through removeItem and
     * dst is left unchanged. Otherwise dst takes src's position and level.
     */
    public static void copyUnitState(Actor dst, Actor src)
    {
        if (src.range != currentLevel)
        {
            removeItem(src.objectId);
            return;
        }
        // Clearing spare, spareFlag and path means dst no longer follows, and any route it had
        // must be worked out again.
        dst.spare = 0;
        dst.spareFlag = false;
        dst.col = src.col;
        dst.row = src.row;
        dst.cellX = src.cellX;
        dst.cellY = src.cellY;
        dst.range = src.range;
        dst.path = null;
    }

    /**
     * Swaps the second and third units when the third follows (spareFlag) and the second does not.
     * This places a following unit directly behind the leader. Only the first three elements are
     * put back after removeAllElements, so after a swap the list holds exactly three units.
     */
    public static void reorderUnits()
    {
        if (deferredCommands.size() >= 3)
        {
            Actor first = (Actor)deferredCommands.elementAt(0);
            Actor second = (Actor)deferredCommands.elementAt(1);
            Actor third = (Actor)deferredCommands.elementAt(2);
            if (!second.spareFlag && third.spareFlag)
            {
                deferredCommands.removeAllElements();
                deferredCommands.addElement(first);
                deferredCommands.addElement(third);
                deferredCommands.addElement(second);
            }
        }
    }

    /**
     * Sends a unit to a cell on the given level. cellX and cellY are set to -1 and path to null,
     * so any earlier pixel position or route is dropped. The speech bubble moves with the unit,
     * except for the unit whose id equals player.score.
     */
    public static void setUnitTarget(Actor unit, short range, int col, int row)
    {
        unit.range = range;
        unit.col = col;
        unit.row = row;
        unit.cellX = -1;
        unit.cellY = -1;
        unit.path = null;
        if (unit.bubble != null && unit.objectId != player.score)
        {
            unit.bubble.bubbleCol = (short)col;
            unit.bubble.bubbleRow = (short)row;
        }
    }

    /**
     * Rebuilds cachedSprites and itemOrder from deferredCommands and leaves out the player's own
     * unit. For each unit, the Actor already in cachedSprites under that id is preferred over the
     * list's copy. Those lookups must finish before clear() runs, because clearing first would
     * lose the mapped Actors and keep only the list copies.
     */
    private static void rebuildUnitMap()
    {
        Vector rebuilt = new Vector();
        for (int i = 0; i < deferredCommands.size(); i++)
        {
            Actor unit = (Actor)deferredCommands.elementAt(i);
            Actor mapped = getUnitById(unit.objectId);
            if (unit.objectId != player.score)
            {
                if (mapped != null)
                {
                    rebuilt.addElement(mapped);
                }
                else
                {
                    rebuilt.addElement(unit);
                }
            }
        }
        cachedSprites.clear();
        itemOrder.removeAllElements();
        for (int i = 0; i < rebuilt.size(); i++)
        {
            Actor unit = (Actor)rebuilt.elementAt(i);
            addItem(unit, true);
        }
    }

    /**
     * Retargets only units whose spareFlag is set. Other units in the list keep their current
     * targets.
     */
    public static void moveAllUnits(short range, int col, int row)
    {
        for (int i = 0; i < deferredCommands.size(); i++)
        {
            Actor unit = (Actor)deferredCommands.elementAt(i);
            if (unit.spareFlag)
            {
                setUnitTarget(unit, range, col, row);
            }
        }
    }

    /**
     * Moves the chain of followers behind the leader. The list must not be empty, since
     * elementAt(0) is read unguarded. When finished is set, the leader's cell is first synced to
     * the player's coordinates. Otherwise nothing moves while the leader is on another level than
     * currentLevel. Units without spareFlag are skipped and never become the reference for the
     * next unit.
     */
    private static void updateUnitMovement()
    {
        Actor leader = (Actor)deferredCommands.elementAt(0);
        if (finished)
        {
            leader.col = player.x;
            leader.row = player.y;
        }
        else if (leader.range != currentLevel)
        {
            return;
        }
        for (int i = 1; i < deferredCommands.size(); i++)
        {
            Actor follower = (Actor)deferredCommands.elementAt(i);
            if (follower.spareFlag)
            {
                follower.path = null;
                // A follower on a different level, or a leader with level -1, cannot walk along.
                // It is retargeted to the leader's cell, or left alone when the leader's level is
                // -1.
                if (follower.range != leader.range || leader.range == -1)
                {
                    if (leader.range != -1)
                    {
                        setUnitTarget(follower, leader.range, leader.col, leader.row);
                    }
                }
                else
                {
                    Object placeholder = null;
                    int index = 0;
                    int[] pos;
                    byte dir;
                    // The position to follow is the player's hit point and direction when the
                    // leader is the player, and otherwise the leader's anchor and facing.
                    if (leader.objectId == player.score)
                    {
                        pos = player.getHitPoint();
                        dir = player.direction;
                    }
                    else
                    {
                        pos = leader.getAnchor();
                        dir = leader.facing;
                    }
                    // The player's pet teleports when its squared distance to the target exceeds
                    // (screenWidth / 2) squared. With a width of 176 that limit is 88 * 88 = 7744,
                    // so a gap of 90 pixels on one axis (8100) triggers the jump. A gap of 80
                    // (6400) walks.
                    if (follower.objectId == player.score)
                    {
                        int dx;
                        int slotA = 0;
                        int slotB = 0;
                        int dy;
                        // Too far from the leader: jump straight to it instead of walking
                        if ((dx = player.x - pos[0]) * dx + (dy = player.y - pos[1]) * dy > screenWidth / 2 * (screenWidth / 2))
                        {
                            player.x = (short)pos[0];
                            player.y = (short)pos[1];
                            player.direction = dir;
                            if (player.frameSet != Pet.moveFrameSets[dir])
                            {
                                player.frameSet = Pet.moveFrameSets[dir];
                            }
                            // Dropping the move queue stops the pet from continuing an old route.
                            // background2 is nulled after the jump and clampCamera is called, both
                            // because the view shifts.
                            player.moveQueue = null;
                            background2 = null;
                            clampCamera();
                        }
                        else if (player.moveTo(pos[0], pos[1]))
                        {
                            if (player.frameSet != Pet.moveFrameSets[player.direction])
                            {
                                player.frameSet = Pet.moveFrameSets[player.direction];
                            }
                        }
                        else if (player.frameSet != Pet.idleFrameSets[player.direction])
                        {
                            player.frameSet = Pet.idleFrameSets[player.direction];
                        }
                    }
                    else if (follower.moveToward(pos[0], pos[1]))
                    {
                        if (follower.frames != Pet.moveFrameSets)
                        {
                            follower.setFrames(Pet.moveFrameSets);
                        }
                    }
                    else if (follower.frames != Pet.idleFrameSets)
                    {
                        follower.setFrames(Pet.idleFrameSets);
                    }
                    // The next follower trails this one rather than the original leader, which
                    // makes the units form a queue.
                    leader = follower;
                }
            }
        }
    }

    /**
     * Returns null when no Actor is cached under the id.
     */
    public static Actor getUnitById(int id)
    {
        return (Actor)cachedSprites.get(new Integer(id));
    }

    /**
     * Screen size is fixed at 176 by 208 here, not taken from the canvas. The last tapped position
     * and key state start at -1.
     */
    public Dice()
    {
        instance = this;
        screenWidth = 176;
        screenHeight = 208;
        lastX = -1;
        keyState = -1;
        byte[] data;
        // When the login record exists, the first command label depends on whether the stored
        // login has non-blank text. When the record is missing, the label is not changed.
        if ((data = readTaggedRecord("itimes_data", (byte)1)) != null)
        {
            if ((Config.login = decodeUtf(data)) != null && Config.login.trim().length() > 0)
            {
                Config.commandLabels[0] = "Быстрый доступ к";
            }
            else
            {
                Config.commandLabels[0] = "Быстрая рега";
            }
        }
        // A blank padText is restored from its record. On a first run no record exists, so the
        // current time is used as the value and saved, and later runs read back the same string.
        // This assumes padText is non-null.
        if (Config.padText.trim().length() == 0)
        {
            byte[] stored;
            if ((stored = readTaggedRecord("itimes_dc",
                                           (byte)1)) != null)
            {
                Config.padText = decodeUtf(stored);
            }
            else
            {
                saveTaggedRecord("itimes_dc",
                                 encodeUtf(Config.padText =
                                           String.valueOf(System.
                    currentTimeMillis())),
                                 (byte)1);
            }
        }
        // Built last, so the menu sees the login and labels set above.
        currentMenu = new Config((byte)0);
    }

    /**
     * Starts from 0, so an empty table or one holding only negative values returns 0. The winning
     * value is narrowed to short.
     */
    private static short findMaxValue()
    {
        short max = 0;
        Enumeration values = scoreTable.elements();
        while (values.hasMoreElements())
        {
            Integer value;
            if ((value = (Integer)values.nextElement()).intValue() > max)
            {
                max = (short)value.intValue();
            }
        }
        return max;
    }

    /**
     * Layout is a short count followed by key and value shorts for each entry, in Hashtable
     * enumeration order. For example, one entry 7 mapped to 300 gives the shorts 1, 7 and 300.
     * Values outside the short range wrap.
     */
    public static byte[] serializeScores()
    {
        short count = (short)scoreTable.size();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeShort(count);
            Enumeration keys = scoreTable.keys();
            while (keys.hasMoreElements())
            {
                Integer key = (Integer)keys.nextElement();
                Integer score = (Integer)scoreTable.get(key);
                short keyShort = (short)key.intValue();
                short valueShort = (short)score.intValue();
                out.writeShort(keyShort);
                out.writeShort(valueShort);
            }
            // The finally block still closes the stream after this return. Any exception skips the
            // return here, and the method returns null instead.
            return bytes.toByteArray();
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try
            {
                out.close();
            }
            catch (Exception ignored)
            {
            }
        }
        return null;
    }

    /**
     * Takes avatars[0] as it stands without calling loadSprite, so loadSprite(0) must have
     * succeeded earlier for the pet to get an image. The allies array has three slots with the
     * player first.
     */
    public static void setupPlayer(int x, int y)
    {
        player = new Pet(avatars[0], (short)x, (short)y);
        instance.allies = new Pet[]
                          {
                          player, null, null};
    }

    /**
     * Loads the "buf" set into Pet, then the frame sets named "res0.p" to "res3.p".
     */
    public static void loadResources()
    {
        Pet.bufferTiles = loadSpriteSet("buf");
        try
        {
            // An exception inside the loop leaves the remaining frameSets entries null and is
            // ignored. The cursor sprite below is loaded either way.
            frameSets = new TileSet[4];
            for (int i = 0; i < frameSets.length; i++)
            {
                frameSets[i] = loadSpriteSet("res" + i + ".p");
            }
        }
        catch (Exception ex)
        {
        }
        cursorSprite = loadSpriteSet("!");
    }
}
