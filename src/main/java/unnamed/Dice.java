/*
 * Holds the game's global state in static fields on a full-screen canvas, with static helpers that
 * other game code calls. The constructor registers the single instance, fixes the screen size,
 * restores the login and device string from tagged records, and builds the first menu. A central
 * piece is the ordered Actor list in teamMembers: element 0 leads, and updateUnitMovement
 * walks the rest so each follower trails the one before it. updateUnit, setUnitTarget,
 * moveAllUnits and reorderUnits edit that list. applySettings turns the numeric optionValues array into
 * option fields, and serializeTaskRecords packs taskRecords into bytes. loadSprite decodes avatar images
 * on first use.
 *
 * Nearly all state, render state included, is held in static fields, so loading, the camera and
 * painting share one live stage and paint reads whatever the other methods last wrote; viewX and
 * viewY are the map pixel shown at the screen's top-left corner. The canvas is also the Runnable
 * driving the loop; run() reaches the per-instance object arrays through the static instance
 * field, and tick reads and writes the shared state through it.
 *
 * Класс, управляющий игровой логикой.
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
import pip.iTimesMIDlet;
import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;

public final class Dice extends FullCanvas implements Runnable
{
    public static boolean running = false;

    /**
     * Assigned in the constructor. setupPlayer writes instance.allies, so a Dice must be
     * constructed before setupPlayer is called. It must also be set before any key event or
     * resetState call, since mapKeyToAction calls getGameAction on it and resetState calls
     * resetBattle through it.
     */
    public static Dice instance;

    public static Display display;

    /**
     * How other players are shown on the map: 0 in full, 1 with only their icon (the name and
     * labels hidden), 2 with their sprites hidden.
     */
    public static int viewMode;

    /**
     * Which line is shown above a name: 0 to 3 pick a label, 4 none.
     */
    public static int labelMode;

    /**
     * The badge drawn before the name of an object that has an icon, and its width. The art is a
     * blank placeholder.
     */
    public static Image bubbleIcon = Image.createImage(8, 8);
    public static int iconWidth = 8;

    public static boolean showMarker;

    /**
     * Cleared when the player's pets change, so that a shown pet list is rebuilt.
     */
    public static boolean companionListValid;

    /**
     * Cleared once the character record has been read.
     */
    public static boolean dataPending;

    /**
     * When non-null and awaitingReply is false, this menu replaces the game view entirely; when
     * awaitingReply is true, the game view is drawn under it.
     */
    public static Config currentMenu;

    private static boolean needsRepaint;

    /**
     * Wall-clock length of the last completed frame in ms, measured before the sleep; timers use
     * it with a floor of 75 ms.
     */
    public static long frameTime;

    private static short elapsedTime;

    /**
     * Frame counter incremented once per completed pass; on menu modes 6 and 8, lastTick % 5 == 0
     * allows a redraw every fifth frame even without input. It also drives the blinking and dot
     * animations: (lastTick / 5) % 2 flips between 0 and 1 every five ticks.
     */
    public static long lastTick;

    public static Controller taskEngine;

    /**
     * Created by setupPlayer. setUnitTarget, rebuildUnitMap and updateUnitMovement compare unit ids
     * with player.objectId, so this must be set before any of them run. While null and no menu is
     * shown, paint draws only a centred waiting message.
     */
    public static Pet player;

    /**
     * Pending ItemInfo events; showNotify scans it and casts each element to ItemInfo. Only element
     * 0 is ever handled, so an event that never removes itself blocks every event queued behind it.
     * Only the head element is drawn, as a dialog in the world view; paint never removes it.
     */
    public static Vector eventQueue = new Vector();

    /**
     * Set by type-3 events to the digit the player chose, with 1 to 9 for keys 12 to 20 and 0 for
     * key 11.
     */
    public static int selectedIndex = -1;

    public static String statusText = "";

    public static boolean paused = false;

    /**
     * Index into tileSets of the set that paintTile uses for cells with no transition frame, and
     * underneath partial transitions; its colour 0 is used for every cell whose low nibble is zero.
     * When mapFormat is 0, it is also the tile set checked for a cell whose packed pattern is
     * empty.
     */
    private static byte baseTile;

    /**
     * Map size in cells; the map spans mapCols * cellWidth by mapRows * cellHeight pixels.
     * pickTileCode uses it to detect border cells, and buildTileImage uses it to bound the
     * background image.
     */
    private static short mapCols;

    private static short mapRows;

    public static short cellWidth;

    public static short cellHeight;

    /**
     * Top-left corner of the viewport, that is the camera position, in map pixels; buildRenderList
     * derives the visible cell range from it, and centerView turns it into a cell to place the load
     * window.
     */
    public static short viewX;

    public static short viewY;

    //螢幕寬
    public static short screenWidth;

    //螢幕高
    public static short screenHeight;

    /**
     * Cached largest camera X and Y, the highest camera offsets, set in loadMap; clampCamera
     * recomputes both whenever either is negative.
     */
    private static short maxViewX;

    private static short maxViewY;

    public static Hashtable cache = new Hashtable();

    public static Hashtable textCache = new Hashtable();

    /**
     * Set by a confirmed type-12 event and then sent in the type 97 packets of the type-14 and
     * type-15 events that follow it.
     */
    private static int currentId;

    /**
     * True when the confirmed type-12 event had intData[1] equal to 1. While gatherAllowed is true, it
     * lets the progress event hand off to a type-15 event at once. Type 15 clears it.
     */
    private static boolean connected;

    public static boolean gatherAllowed;

    /**
     * cellData holds one layer byte per cell, indexed [row][col]; dataBuffer, when present, holds
     * the base-tile frame for the same cell. With mapFormat 0 a byte packs colour codes in bits 7-6
     * and 5-4, each plus 1 giving 1..4, and a pattern in the low nibble, where 0 means none.
     * Otherwise the byte is a tile index in the last tile set.
     */
    //	格線資料(地圖格線)
    private static byte[][] cellData;

        /**
         * Decoration tile index for each cell of the loaded window; buildCells fills it at random when
         * the base tile set has children, and sets it to null otherwise.
         */
    //底圖貼圖
    private static byte[][] dataBuffer;

    /**
     * Time of the last press handled by the running check; a repeat of the same key within 1000 ms
     * of this time starts running.
     */
    private long lastTapTime;

    public static short topBarMode = 0;

    public static short minimapMode = 0;

    static boolean noUnitSpriteRequests = false;

    private static boolean noObjectSpriteRequests = false;

    public static boolean autoAim = false;

    private static boolean runDisabled = false;

    public static short cursorCol = 0;

    public static short sfxVolume = 0;

    /**
     * Time of the last sendTimeSeed call; it starts at 0, so the first gameplay frame always
     * sends.
     */
    private long lastPeriodicTime;

    public static byte selectedSlot;

    /**
     * Indexed by selectedSlot for the bar under the minimap, so selectedSlot must stay in 0..3.
     */
    private static int[] colorPalette = { 65331, 16776960, 16750848, 16711680 };

    /**
     * Ten option values. applySettings reads indexes 1 to 9 and never reads index 0.
     */
    public static short[] optionValues = new short[10];

    public static int frameDelay = 10;

    /**
     * Chooses the drawOutlinedText style: 2 is shadowed, 3 is plain, and any other value,
     * including the default 1, draws an outline.
     */
    private static byte textStyle = 1;

    /**
     * Derived from optionValues[9] in applySettings: values 1 to 4 give 5, 10, 15 and 20, and 0 gives
     * 20.
     */
    //current max of monster to show on redraw
    private static byte maxVisibleItems = 20;

    private static Image background;

    /**
     * With minimapY, this is the screen position of the minimap's top-left corner; the caption also
     * wraps relative to it. buildTileImage resets both values: the first to the screen width left
     * after the background, which counts at most 64 pixels, minus one, and the second to 1.
     */
    private static int minimapX = 30;

    private static int minimapY = 30;

    private static int[] blinkColors = new int[] { 0, 16777215 };

    private static int[] badgeColors = new int[] { 255, 16752640 };

    private static int[] alertColors = new int[] { 255, 16776960 };

    private static int[] markerColors = new int[] { 16711680, 65280 };

    private static int highlightColor = 16776960;

    /**
     * ORed into each background pixel so that the high bit of the alpha byte is always set, which
     * makes every pixel at least half opaque.
     */
    private static int alphaMask = Integer.MIN_VALUE;

    /**
     * Shared blink phase that indexes blinkColors, badgeColors, alertColors and markerColors,
     * all of length 2, so it must stay 0 or 1.
     */
    private static int mode = 0;

    private static int blinkInterval = 4;

    private static int blinkCounter = 0;

    /**
     * Mode 0 shape records, each holding type, color, x, y, width and height in cells; buildCells
     * uses them up and then sets this to null.
     */
    private static short[][] mapData;

        //	臨時使用的全域變數
    //遊戲亂數
    private static int randomSeed;

    /**
     * In render mode 0 this and windowRows cap the background at this many columns and rows of
     * the map.
     */
    private static int windowCols;

    private static int windowRows;

    /**
     * Cells kept loaded on each side of the view; because it is so large, the window normally
     * covers the whole map.
     */
    private static int loadMargin = 1000;

    /**
     * Map cell at the top-left of the loaded window; cellData and dataBuffer are indexed relative
     * to it. In packed mode it is subtracted from a grid column and row before cellData is indexed.
     */
    private static int windowLeft;

    private static int windowTop;

    /**
     * Maps the colour codes 1..4 decoded from cellData to the tile set indexes that isTileFree
     * checks.
     */
    //	私有的============================================
    /**
     * Maps the two 2-bit fields of a cell byte, after one is added to each (giving 1 to 4), to
     * tileSets indices.
     */
    private static byte[] colorTable;

    /**
     * Compared with each item's range so that only objects of this level are queued; it starts at
     * -1. currentLevel packs chapterId above the low four bits of the stage byte read by loadStage.
     */
    public static short currentLevel = -1;

    /**
     * Holds the map name read from the header; the entry message at the end of loadMap shows it.
     */
    private static String mapName = "";

    public static short chapterId = -1;

    private static byte stageNumber = -1;

    public static byte currentStageIndex = -1;

    public static byte chatChannel = -1;

    public static byte mapY = -1;

    /**
     * First byte of the map file: 0 builds cells from shape records, 1 reads a stored cell grid.
     */
    private static byte mapFormat = 0;

    /**
     * Triples of unsigned bytes from the shared part of the map file, one row per record. Each row
     * is {column, row, sprite index} into the "npc.p" sprite set and is queued as record type 1.
     */
    private static short[][] layerData = null;

    private static byte zoneType = 0;

    /**
     * Named objects of the current map, also reachable by objectId through cacheTable.
     */
    private static Actor[] activeObjects = null;

    /**
     * Map units in file order; each unit's badgeType holds its own index here. Indexed directly by
     * sendItemUse, which only queues an event when the indexed entry is non-null. The battle code
     * consults it only when a battle ends with outcome 1 in state 6: the unit is found by
     * activeIndex for local battles or by objectId == targetId for others, then deactivated.
     */
    public static Actor[] units = null;

    /**
     * Maps an Integer objectId to the time left before the matching unit in units is started again,
     * an Integer of cooldownSeconds * 1000, filled in state 6 for non-idle units; cooldownSeconds
     * 30 stores 30000. A value of -2 restarts the unit without moving it.
     */
    public static Hashtable cooldowns = new Hashtable();

    /**
     * Searched by findItem; processCommands checks the entry stored under an actor's objectId.
     */
    private static Hashtable cacheTable = new Hashtable();

    private static String[] statusLabels = new String[] { " [Свободный]", " [Безопасные районы]", " [Борьба за регион]" };

    /**
     * One row per hotspot: cell x, cell y, a short, two unsigned bytes, pixel x, pixel y and a
     * zero slot; hotspotTexts runs in parallel by index.
     */
    private static short[][] hotspots = null;

    private static String[] hotspotTexts = null;

    static int lastIndex = -1;

    /**
     * Counts frames 0..5; it makes blinkState true for one frame in every six and clears the
     * active objects' badge state on that frame.
     */
    private static int blinkTimer = 0;

    public static boolean blinkState = false;

    /**
     * Set when a chat form is opened from state 0 or 12; while it is true, keys 11 and 21 open no
     * further form, and tick never clears it.
     */
    public static boolean awaitingInput = false;

    public static String chatMessage = null;

    private static String[] hotkeyCommands = new String[] { "Инициирована чат", "На локе", "", "Статьи рюкзак", "", "", "", "Карта переключатель", "", "Изменение названия", "Ответ тайну чат", "Чаты" };

    private static String[] limitedHotkeyCommands = new String[] { "Инициирована чат", "", "", "", "", "", "", "Карта переключатель", "", "Изменение названия", "Ответ тайну чат", "" };

    /**
     * Eight ints per bonus spawn record, unpacked in loadMap. Row fields read here: [1] column, [2]
     * row, [4] a type that mapTypeToIndex turns into a frameSets index, and [6] where 0 hides the
     * spawn. Column 0 of each row is compared with currentId; when a type-14 progress event
     * completes, column 6 of every matching row is set to 0.
     */
    private static int[][] bonusSpawns = null;

    /**
     * Indexed by dialog.intData[3] for type 12 dialogs, so that value must be 0..4.
     */
    private static int[] levelColors = new int[] { 16711680, 16740864, 16776960, 65280, 8421504 };

    /**
     * Flat list of records {type, index, key, 0}, four shorts each, written without bounds checks,
     * so it must have room for every visible record. renderListLength counts shorts, not records.
     * Allocated at the end of loadMap, with renderListLength set to its length.
     */
    // Команды: по 4 значения на команду
    /**
     * Flat list of 4-short records; renderListLength counts shorts, not records.
     */
    private static short[] renderList = null;

    private static int renderListLength = 0;

    /**
     * One entry per 4-bit corner mask, so the code passed to pickTileCode must lie in 0 to 15; -1
     * means the mask has no tile.
     */
    private static byte[] cornerTiles = new byte[] { -1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0 };

    /**
     * Also used as the gap sequence for sortTriples, which reads it from index 17 at most down to
     * index 0, where the gap is 1.
     */
    private static int[] scoreThresholds = new int[] { 1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316, 1035711, 2330349 };

        /**
         * createMapImage does nothing while this is false.
         */
    //是否有mapImg
    private static boolean bufferEnabled = true;

    private static boolean firstRun = true;

    //地圖影像(緩衝)
    private static Image mapBuffer;

    private static Graphics screenGraphics;

    /**
     * drawnFirstCol, drawnLastCol, drawnFirstRow and drawnLastRow record the first column, last column,
     * first row and last row already drawn into mapBuffer; cellsWide and cellsHigh give the
     * buffer's size in cells, bufferWidth and bufferHeight its size in pixels.
     */
    private static int drawnFirstCol;

    private static int drawnFirstRow;

        /**
         * Buffer size in cells, set by createMapImage.
         */
    //螢幕可容納的格線數
    private static int cellsWide;

    private static int cellsHigh;

        /**
         * Buffer size in pixels, equal to cellsWide × cellWidth and cellsHigh × cellHeight.
         */
    //地圖影像產寬度(relative to cellsWide)
    private static int bufferWidth;

    private static int bufferHeight;

    private static int drawnLastCol;

    private static int drawnLastRow;

    /**
     * Maps package entry names to raw byte blobs, the raw file bytes keyed by file name; loadMap
     * looks up "map_<id>.m" here, and loadStage swaps each decoded ".p" entry for its TileSet.
     */
    static Hashtable fileCache = new Hashtable();

    private static Hashtable spriteCache = new Hashtable();

    /**
     * Indexed by baseTile and by colorTable entries; it must be filled before buildCells runs.
     */
    private static TileSet[] tileSets = null;

    /**
     * Fallback for getSprite when findEntry has nothing; its five slots match type values 0 to 4.
     * These sprite sets are also compared with actor and unit sprites in buildRenderList to decide
     * when a packet is sent.
     */
    public static TileSet[] placeholderSprites = new TileSet[5];

    /**
     * Per-index side overrides read by resolveSide, in a fixed 64-byte scratch array shared through
     * a static field. A positive entry n selects side n - 1, and zero or a negative entry falls
     * back to index parity.
     */
    public static byte[] sideOverrides = new byte[64];

    private static boolean hasCommonSprites = false;

    /**
     * Five entries. Each non-null entry is an Object[] whose element 0 holds image bytes and
     * element 1 holds frame data bytes; loadSprite decodes it into the avatars entry with the same
     * index. getPlayerPortrait treats an entry as an Object[] whose element 4 holds encoded image
     * bytes.
     */
    public static Object[] avatarData = new Object[5];

    public static TileSet[] avatars = new TileSet[5];

    public static TileSet[] attackSprites = new TileSet[5];

    public static TileSet[] badges = new TileSet[5];

    public static Image backImage;

    public static TileSet blastSprite;

    public static TileSet hoverSprite;

    public static TileSet cursorSprite;

    /**
     * Maps an Integer object id to its Actor, kept in step with itemOrder: addItem puts the same
     * copy into both, and removeItem takes it out of both. rebuildUnitMap clears it and fills it
     * again through addItem.
     */
    public static Hashtable actorsById = new Hashtable();

    /**
     * Actors scanned both for the nearest kind 1 item and for type 6 draw records.
     */
    public static Vector itemOrder = new Vector();

    public static Hashtable playerStatuses = new Hashtable();

    public static Hashtable playerNames = new Hashtable();

    public static boolean hasUpdate = false;

    public static TileSet deathSprite = null;

    public static TileSet effectSprite = null;

    /**
     * Animation sets chosen through mapTypeToIndex; frames 0 and 1 alternate with lastTick.
     */
    public static TileSet[] frameSets;

    public static TileSet itemSprite = null;

    public static TileSet prevSprite = null;

    public static Image mapImage = null;

    public static Image overlayImage = null;

    public static int activeCount = 0;

    public static Image[] iconImages = null;

    /**
     * Per-icon state for three channels, indexed 0 to 2 like iconWidths, iconTimeouts and
     * iconImages. 0 is inactive and hides the icon, 1 draws it, and the loop alternates an active
     * icon between 1 and 2.
     */
    private static byte[] iconStates = new byte[3];

    public static short[] iconWidths = new short[3];

    /**
     * Remaining display time per icon in ms, reduced each frame until deactivateIcon is called.
     */
    private static long[] iconTimeouts = new long[3];

    /**
     * The iconTimeouts value at the icon's last toggle; the gap between the two fields decides
     * when the next toggle happens.
     */
    private static long[] iconDurations = new long[3];

    /**
     * Parallel to keyCodes: sendRecordTable pairs entry i of each array, so both must keep the same
     * length of 8.
     */
    public static byte[] recordKinds = new byte[] { 1, 1, 1, 2, 2, 2, 2, 2 };

    public static byte[] keyCodes = new byte[] { 3, 7, 8, 5, 15, 13, 4, 9 };

    /**
     * Eight flags, all true except index 6.
     */
    public static boolean[] enabledFlags = new boolean[] { true, true, true, true, true, true, false, true };

    /**
     * Queues of ItemInfo chat messages; intData[4] marks whether a message has already been shown.
     */
    public static Vector chatMessages = new Vector();

    public static Vector privateMessages = new Vector();

    /**
     * Wrapped lines of the chat message now scrolling; null means no message is on screen and the
     * next one may be taken.
     */
    private static String[] chatLines = null;

    private static boolean chatActive = false;

    private static int chatColor;

    private static int chatScrollY;

    private static int chatTicks;

    public static int chatChoice;

    public static Vector eventQueue2 = new Vector(5);

    public static final String[] channelTags = new String[] { "[Мир]", "[Лока]", "[Ассоциация]", "[Команда]", "[Команда]", "[Круг]", "[Система]", "[私聊]" };

    /**
     * Key bitmask written by keyPressed and keyReleased: slot n uses bit 2n as pending and bit 2n+1
     * as held, so slot 22 reaches bit 45, still inside the long. heldKeys holds a copy of lastCycle
     * taken at the start of each frame, before lastCycle is masked.
     */
    static long lastCycle;

    /**
     * Bitmask that wasKeyPressed and anyKeyHeld read; clearKeyState zeroes it together with
     * lastCycle.
     */
    static long heldKeys;

    public static boolean debugMode = false;

    private static LcgRandom lcgRandom = new LcgRandom(System.currentTimeMillis());

    /**
     * Sprite cache of up to eight slots, since clearEntries clears indices 0 to 7. Slots 0 to
     * entryCount are filled, and after sortEntries they run from most used to least used.
     */
    private static LazySprite[] spriteEntries = new LazySprite[8];

    // Индекс последней занятой ячейки кэша спрайтов, -1 — кэш пуст
    private static byte entryCount = -1;

    /**
     * Set by addEntry whenever the cache is touched and cleared by sortEntries, so sorting only
     * runs after a change.
     */
    public static boolean entriesChanged = false;

    /**
     * Integer keys mapped to Integer values: each task id maps to the tag byte of its record in the
     * "taskui_data" store, as read by loadTask. serializeTaskRecords and findMaxValue both narrow
     * these to short, so only values within the short range survive unchanged.
     */
    public static Hashtable taskRecords = new Hashtable();

    public static boolean playerTurn = false;

    public static boolean leadsTeam = false;

    public static byte teamOrder = 2;

    public static int teamId = -1;

    public static int cardIndex = -1;

    /**
     * Ordered Actor list. Index 0 is the leader used by updateUnitMovement, and new units from
     * updateUnit are appended at the end. The actors are updated every gameplay frame after the
     * cached sprites, and the loop rereads size() on each pass. They are queued as type 7 records,
     * with type 9 for their bubbles.
     */
    public static Vector teamMembers = new Vector();

    /**
     * Key code of the previous press for the double-tap check; after running stops it holds -999,
     * so the next press only arms the check again.
     */
    private static int lastTapKey = -999;

    private static Actor incomingActor = new Actor((byte) 1);

    /**
     * resetBattle rebuilds this as three entries with the player in slot 0.
     */
    public Pet[] allies = null;

    private static TileSet toolsImage;

    private static byte[] fieldBase = new byte[] { 5, 6 };

    private static byte[] fieldEnemy = new byte[] { 8, 9 };

    /**
     * Parallel to markers: slot b shows buttonLabels[b], and key 11 + b chooses markers[b]. Null
     * entries are empty slots that the key loop skips.
     */
    private static String[] buttonLabels = null;

    /**
     * Action code for each label slot, -1 for empty slots; grid holds the same codes arranged for
     * cursor movement.
     */
    private static byte[] markers = null;

    /**
     * Rows of action codes for state 0 cursor movement; selectedButton is the highlighted code and
     * findMarker returns its [row, column].
     */
    private static byte[][] grid = null;

    public static byte actionMask = -1;

    public static byte actionMaskAlt = -1;

    /**
     * Selects the view: 0 or more paints the battle screen, below 0 paints the world map, minimap,
     * team list and event dialogs. Negative means no menu. When zero or more, the gameplay branch
     * calls tick() instead of the actor updates and no render list is built, and buildRenderList
     * queues only layer sprites. Zero makes state 4 resolve the turn locally through resolveMoves;
     * any other value sends the turn with sendPacket and waits in state 12.
     */
    public static int activeMenu = -1;

    /**
     * Set to intData[4] of a type-22 event when key 18 accepts it.
     */
    public static int captureId = 0;

    public static boolean gameOver = false;

    /**
     * Parallel arrays filled by readStageData, with one slot per non-null ally or animal, in packet
     * order: entry i of every pending array belongs to the id in pendingIds[i]. applyPendingStates
     * consumes them and sets pendingIds back to null.
     */
    private static int[] pendingIds;

    private static int[] pendingHp;

    private static int[] pendingMp;

    /**
     * The low byte is the unit's action, and bits 16 and up become actionMask for the pet;
     * 0x00030007 gives action 7 and actionMask 3. pendingPartnerActions is packed the same way for the
     * partner and actionMaskAlt.
     */
    private static int[] pendingActions;

    private static boolean[] pendingCanAct;

    private static int[] pendingItems;

    private static String[] pendingLabels;

    private static int[] pendingPartnerHp;

    private static int[] pendingPartnerMp;

    private static int[] pendingPartnerActions;

    private static boolean[] pendingAutoLoad;

    private static String[] pendingPartnerLabels;

    /**
     * Set once the battle background has been composed into mapBuffer; while true the cached
     * image is simply blitted.
     */
    private static boolean bufferReady;

    /**
     * Current step of the battle menu state machine in tick; states 0 to 16 are handled, any other
     * value does nothing.
     */
    static byte menuState;

    private static byte filterMode;

    /**
     * Slide offset of the command panel: state 15 adds 8 per frame up to 24, state 16 adds 12 up to
     * 36, each taking three frames from zero.
     */
    public static short menuOffset = 0;

    /**
     * Last button code chosen for the player; state 6 copies it back into selectedButton so the next turn
     * highlights the same button.
     */
    private static byte playerButton = 0;

    /**
     * Companion counterpart of playerButton, copied into selectedButton when state 3 switches to the
     * companion menu.
     */
    private static byte companionButton = 0;

    private static byte selectedButton = 0;

    /**
     * Absolute position in skillIds in state 5; the page is pageNum and the row within the page is
     * pageOffset.
     */
    private static byte skillIndex = 0;

    /**
     * Highlighted row in the state 8 list, wrapping at both ends of skillIds.
     */
    private static byte listRow = 0;

    /**
     * Highlighted entry of readyItems in state 9; states 4 and 11 read the Item at this position.
     */
    private static byte abilityIndex = 0;

    /**
     * Player's chosen action: a skill id from skillIds, or a negative code set by the menu: -1 after
     * "Боевые", -2 items, -3 "Esc", -4 when no action is usable, -5 "Ловить".
     */
    private static int playerAction;

    /**
     * Companion counterpart of playerAction; "Оборона" and an unusable companion both set -4.
     */
    private static int companionAction;

    /**
     * Remembered skill list position for the player, restored into skillIndex when state 5 opens and
     * when a new turn starts in state 6.
     */
    private static byte playerSkillIndex;

    private static byte companionSkillIndex;

    /**
     * Index of the highlighted unit in target pickers 10 and 11; reset to 0 when it is out of range
     * for the array being shown.
     */
    private static byte targetIndex = 0;

    /**
     * Turn counter: state 4 sends turnCounter + 1, state 6 increments it for local battles, and
     * it returns to 0 when a battle ends.
     */
    public static short turnCounter = 0;

    /**
     * Holds a command 52 or 67 packet whose flag byte was 1, kept with its read position just past
     * the flag and the int that follows it. tick hands it to readStageData and clears it before any
     * other work of the frame.
     */
    private static Packet pendingPacket;

    /**
     * False when every grid code is flagged, which makes state 0 ignore all keys for that frame.
     */
    private static boolean foundAvailable;

    public static boolean updated;

    public static boolean autoLoad;

    /**
     * Passed to setTarget: 2 for enemy targets in state 10, 1 for own-side targets in state 11, 0
     * when no target is picked.
     */
    private static byte targetSide = 0;

    /**
     * Set for skill class 2 from Skill.analyze, passed to findNextUnit in state 11, and cleared at
     * the start of each turn.
     */
    private static boolean confirmPending = false;

    /**
     * Chooses the array of a target picker: 4 makes state 10 use enemyPets and 3 makes state 11
     * use allyPets; other values fall back to animals or allies.
     */
    private static byte targetGroup = 0;

    private static byte cooldown = 0;

    /**
     * Index into units of the actor whose objectId sendSaveRequest reports; set to the unit index
     * of the last type-5 event handled.
     */
    private static int activeIndex;

    /**
     * 0 while the player's command is chosen, 1 while the companion's is chosen; most states branch
     * on it to pick which fields to write.
     */
    private static int menuOwner = 0;

    /**
     * Actor of the eventLog record being replayed; it keeps the previous record's unit when a
     * record's group number matches no branch. Whichever array holds this unit, it is painted after
     * all other bodies so nothing covers it.
     */
    static BattleUnit focusedUnit;

    /**
     * Nonzero when local resolution reports the battle finished; state 6 then leaves the battle
     * screen after the replay.
     */
    private static int battleResult;

    private static int pendingStep;

    /**
     * Full skill labels parallel to skillIds; state 5 copies one page of them into pageLabels.
     */
    private static String[] skillLabels;

    private static String[] pageLabels;

    private static short pageNum = 0;

    /**
     * Rows per skill page, capped at skillIds.length and at 9 so number keys 12 to 20 can reach every
     * row.
     */
    private static short pageSize = 0;

    private static short pageOffset = 0;

    /**
     * Skill ids of the current list, filled by buildAltEntryList or buildEntryList before states 5
     * and 8 read it.
     */
    private static short[] skillIds;

    /**
     * While true, tick sets autoNext and autoNextForced every frame, so target pickers confirm
     * without a key press.
     */
    private static boolean autoConfirm = false;

    public static boolean inputLocked = false;

    private static boolean confirming = false;

    private static boolean selecting = false;

    public static boolean battleOver = false;

    public static boolean battleOverEnemy = false;

    public static short resultCode = 1;

    /**
     * Counts allies updated this frame; it is compared with 1 straight after the ally loop and then
     * reset to 0.
     */
    public static short actionCount = 0;

    private static String dialogText;

    /**
     * Filled by collectReadyItems; states 4, 9 and 11 cast its entries to Item.
     */
    private static Object[] readyItems;

    /**
     * Text for the event being replayed, set in state 6 and cleared when a command menu is rebuilt.
     * It is shown as a centred panel at the top of the battle view when non-empty.
     */
    public static String hint;

    /**
     * Lets the enemy picker confirm with no key; set when exactly one enemy counts as present or
     * when autoConfirm is on.
     */
    private static boolean autoNext;

    /**
     * Lets the own-side picker confirm with no key; set only while autoConfirm is on.
     */
    private static boolean autoNextForced;

    /**
     * Widest skill label measured so far; buildMenu only ever raises it and nothing here lowers
     * it.
     */
    private static int maxLabelWidth = 0;

    private static int menuX;

    /**
     * Replay queue of int[] records that collects output from the Skill calls of one round; it is
     * cleared when each resolveMoves call starts. In a record, [0] and [1] give the actor's group
     * and index, [2] and [3] the counter unit's, [4] an action code, [5] an effect kind, [6] and
     * [7] flags, and [9] to [15] values passed into unit events.
     */
    private Vector eventLog = new Vector();

    /**
     * Maps a BattleUnit to an Integer resistance recorded during the current round; cleared at the
     * start of resolveMoves and read back in its finally block.
     */
    private static Hashtable resistances = new Hashtable();

    static
    {
        String[] queueOptions = { "Закрыть", "Обычные", "Очередность" };
    }

    /**
     * Copies the optionValues array into live settings. Out-of-range entries get defaults: a minimap mode
     * outside 0..2 becomes 0, and a zero render mode becomes 1. A nonzero optionValues[9] outside 1..4
     * matches no case and leaves maxVisibleItems at its previous value.
     */
    public static void applySettings()
    {
        topBarMode = optionValues[1];
        minimapMode = (short)((optionValues[2] >= 0 && optionValues[2] <= 2) ? optionValues[2] : 0);
        noUnitSpriteRequests = (optionValues[3] == 1);
        noObjectSpriteRequests = autoAim = (optionValues[4] == 1);
        runDisabled = (optionValues[5] == 1);
        cursorCol = optionValues[6];
        sfxVolume = optionValues[7];
        if (optionValues[8] == 0L)
        {
            textStyle = 1;
        }
        else
        {
            textStyle = (byte)optionValues[8];
        }
        if (optionValues[9] != 0L)
        {
            // Each step adds 5 to maxVisibleItems. For example, optionValues[9] = 3 selects case 3, so maxVisibleItems
            // becomes 15.
            switch (optionValues[9])
            {
            case 1:
                maxVisibleItems = 5;
                break;
            case 2:
                maxVisibleItems = 10;
                break;
            case 3:
                maxVisibleItems = 15;
                break;
            case 4:
                maxVisibleItems = 20;
                break;
            }
        }
        else
        {
            maxVisibleItems = 20;
        }
    }

    /**
     * Picks a side value for an index. When strict is false and hasCommonSprites is set, the
     * sideOverrides table is skipped and parity decides. For example, index 5 gives 5 & 1 = 1. Otherwise
     * sideOverrides[2] = 2 gives 1, while sideOverrides[3] = 0 falls back to parity and also gives 1. The index
     * must be below 64, the length of sideOverrides.
     */
    public static int resolveSide(int index, boolean strict)
    {
        if (!strict && hasCommonSprites)
        {
            return index & 1;
        }
        if (sideOverrides[index] > 0)
        {
            return sideOverrides[index] - 1;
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
        if (avatars[index] == null && avatarData[index] != null)
        {
            Object[] parts = (Object[])avatarData[index];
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
     * Linear scan of teamMembers that returns the first Actor with a matching objectId, or
     * null when none matches.
     */
    public static Actor findUnitById(int objectId)
    {
        Actor found = null;
        for (int i = 0; i < teamMembers.size(); i++)
        {
            Actor candidate = (Actor)teamMembers.elementAt(i);
            if (candidate.objectId == objectId)
            {
                found = candidate;
                break;
            }
        }
        return found;
    }

    /**
     * Merges by objectId. For a known unit it copies only the teamRole, name, sprite, bubble and
     * spriteId fields, and keeps the existing position, level and path. An unknown unit is
     * appended, so it becomes the last follower.
     */
    public static void updateUnit(Actor unit)
    {
        Actor existing = findUnitById(unit.objectId);
        if (existing != null)
        {
            existing.teamRole = unit.teamRole;
            existing.following = unit.following;
            existing.name = unit.name;
            existing.sprite = unit.sprite;
            existing.bubble = unit.bubble;
            existing.spriteId = unit.spriteId;
            return;
        }
        teamMembers.addElement(unit);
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
        // Clearing teamRole, following and path means dst no longer follows, and any route it had
        // must be worked out again.
        dst.teamRole = 0;
        dst.following = false;
        dst.col = src.col;
        dst.row = src.row;
        dst.cellX = src.cellX;
        dst.cellY = src.cellY;
        dst.range = src.range;
        dst.path = null;
    }

    /**
     * Swaps the second and third units when the third follows (following set) and the second does not.
     * This places a following unit directly behind the leader; the units after the third keep
     * their places.
     */
    public static void reorderUnits()
    {
        if (teamMembers.size() >= 3)
        {
            Actor second = (Actor)teamMembers.elementAt(1);
            Actor third = (Actor)teamMembers.elementAt(2);
            if (!second.following && third.following)
            {
                teamMembers.setElementAt(third, 1);
                teamMembers.setElementAt(second, 2);
            }
        }
    }

    /**
     * Sends a unit to a cell on the given level. cellX and cellY are set to -1 and path to null,
     * so any earlier pixel position or route is dropped. The speech bubble moves with the unit,
     * except for the unit whose id equals player.objectId.
     */
    public static void setUnitTarget(Actor unit, short range, int col, int row)
    {
        unit.range = range;
        unit.col = col;
        unit.row = row;
        unit.cellX = -1;
        unit.cellY = -1;
        unit.path = null;
        if (unit.bubble != null && unit.objectId != player.objectId)
        {
            unit.bubble.x = (short)col;
            unit.bubble.y = (short)row;
        }
    }

    /**
     * Rebuilds actorsById and itemOrder from teamMembers and leaves out the player's own
     * unit. For each unit, the Actor already in actorsById under that id is preferred over the
     * list's copy. Those lookups must finish before clear() runs, because clearing first would
     * lose the mapped Actors and keep only the list copies.
     */
    private static void rebuildUnitMap()
    {
        Vector rebuilt = new Vector();
        for (int i = 0; i < teamMembers.size(); i++)
        {
            Actor unit = (Actor)teamMembers.elementAt(i);
            Actor mapped = getUnitById(unit.objectId);
            if (unit.objectId != player.objectId)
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
        actorsById.clear();
        itemOrder.removeAllElements();
        for (int i = 0; i < rebuilt.size(); i++)
        {
            Actor unit = (Actor)rebuilt.elementAt(i);
            addItem(unit, true);
        }
    }

    /**
     * Retargets only units whose following is set. Other units in the list keep their current
     * targets.
     */
    public static void moveAllUnits(short range, int col, int row)
    {
        for (int i = 0; i < teamMembers.size(); i++)
        {
            Actor unit = (Actor)teamMembers.elementAt(i);
            if (unit.following)
            {
                setUnitTarget(unit, range, col, row);
            }
        }
    }

    /**
     * Moves the chain of followers behind the leader. The list must not be empty, since
     * elementAt(0) is read unguarded. When leadsTeam is set, the leader's cell is first synced to
     * the player's coordinates. Otherwise nothing moves while the leader is on another level than
     * currentLevel. Units without following are skipped and never become the reference for the
     * next unit.
     */
    private static void updateUnitMovement()
    {
        Actor leader = (Actor)teamMembers.elementAt(0);
        if (leadsTeam)
        {
            leader.col = player.x;
            leader.row = player.y;
        }
        else if (leader.range != currentLevel)
        {
            return;
        }
        for (int i = 1; i < teamMembers.size(); i++)
        {
            Actor follower = (Actor)teamMembers.elementAt(i);
            if (follower.following)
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
                    int[] pos;
                    byte dir;
                    // The position to follow is the player's hit point and direction when the
                    // leader is the player, and otherwise the leader's anchor and facing.
                    if (leader.objectId == player.objectId)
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
                    if (follower.objectId == player.objectId)
                    {
                        int dx;
                        int dy;
                        // Too far from the leader: jump straight to it instead of walking
                        if ((dx = player.x - pos[0]) * dx + (dy = player.y - pos[1]) * dy > screenWidth / 2 * (screenWidth / 2))
                        {
                            player.x = (short)pos[0];
                            player.y = (short)pos[1];
                            player.direction = dir;
                            if (player.frameSeq != Pet.walkFrames[dir])
                            {
                                player.frameSeq = Pet.walkFrames[dir];
                            }
                            // Dropping the move queue stops the pet from continuing an old route.
                            // mapBuffer is nulled after the jump and clampCamera is called, both
                            // because the view shifts.
                            player.path = null;
                            mapBuffer = null;
                            clampCamera();
                        }
                        else if (player.moveToward(pos[0], pos[1]))
                        {
                            if (player.frameSeq != Pet.walkFrames[player.direction])
                            {
                                player.frameSeq = Pet.walkFrames[player.direction];
                            }
                        }
                        else if (player.frameSeq != Pet.standFrames[player.direction])
                        {
                            player.frameSeq = Pet.standFrames[player.direction];
                        }
                    }
                    else if (follower.moveToward(pos[0], pos[1]))
                    {
                        if (follower.frames != Pet.walkFrames)
                        {
                            follower.setFrames(Pet.walkFrames);
                        }
                    }
                    else if (follower.frames != Pet.standFrames)
                    {
                        follower.setFrames(Pet.standFrames);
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
        return (Actor)actorsById.get(new Integer(id));
    }

    /**
     * Screen size is fixed at 176 by 208 here, not taken from the canvas. The camera limits maxViewX
     * and maxViewY start at -1, so clampCamera computes them.
     */
    public Dice()
    {
        instance = this;
        screenWidth = 176;
        screenHeight = 208;
        maxViewX = -1;
        maxViewY = -1;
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
        // A blank deviceCode is restored from its record. On a first run no record exists, so the
        // current time is used as the value and saved, and later runs read back the same string.
        // This assumes deviceCode is non-null.
        if (Config.deviceCode.trim().length() == 0)
        {
            byte[] stored;
            if ((stored = readTaggedRecord("itimes_dc",
                                           (byte)1)) != null)
            {
                Config.deviceCode = decodeUtf(stored);
            }
            else
            {
                saveTaggedRecord("itimes_dc",
                                 encodeUtf(Config.deviceCode =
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
        Enumeration values = taskRecords.elements();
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
    public static byte[] serializeTaskRecords()
    {
        short count = (short)taskRecords.size();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeShort(count);
            Enumeration keys = taskRecords.keys();
            while (keys.hasMoreElements())
            {
                Integer key = (Integer)keys.nextElement();
                Integer recordId = (Integer)taskRecords.get(key);
                short keyShort = (short)key.intValue();
                short valueShort = (short)recordId.intValue();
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
        Pet.effectTiles = loadTileSet("buf");
        try
        {
            // An exception inside the loop leaves the remaining frameSets entries null and is
            // ignored. The cursor sprite below is loaded either way.
            frameSets = new TileSet[4];
            for (int i = 0; i < frameSets.length; i++)
            {
                frameSets[i] = loadTileSet("res" + i + ".p");
            }
        }
        catch (Exception ex)
        {
        }
        cursorSprite = loadTileSet("!");
        // the blinking mark of a hotspot (paintObjects)
        itemSprite = cursorSprite;
        // getSprite's placeholder until a map sprite arrives; buildRenderList requests it meanwhile
        TileSet waiting = loadTileSet("_male");
        for (int i = 0; i < placeholderSprites.length; i++)
            placeholderSprites[i] = waiting;
    }

    /*
     * Central canvas that holds the game's shared static state and turns device key events into a
     * bitmask of pending and held inputs. keyPressed and keyReleased translate key codes through
     * mapKeyToAction and mapSpecialKey into slot indexes 0 to 22, and each slot owns two bits of
     * lastCycle. wasKeyPressed tests heldKeys and consumes bits from lastCycle. keyPressed also runs a
     * double-tap check that toggles running while no menu is open and the player is in state 0 or 1.
     * resetState tears down level, cache, sprite, input and task-engine state, calls leaveTeam to
     * merge the team members into known units, then requests garbage collection and sleeps for a second.
     */

    public static boolean inTeam;
    private static byte[][] rawData;

    static {
        running = false;
        eventQueue = new Vector();
        paused = false;
        cache = new Hashtable();
        textCache = new Hashtable();
        runDisabled = false;
        minimapX = 30;
        mode = 0;
        currentLevel = (short) -1;
        chapterId = (short) -1;
        layerData = null;
        activeObjects = null;
        cacheTable = new Hashtable();
        hotspots = null;
        blinkTimer = 0;
        blinkState = false;
        awaitingInput = false;
        bonusSpawns = null;
        renderList = null;
        renderListLength = 0;
        fileCache = new Hashtable();
        spriteCache = new Hashtable();
        tileSets = null;
        sideOverrides = new byte[64];
        hasCommonSprites = false;
        avatarData = new Object[5];
        attackSprites = new TileSet[5];
        badges = new TileSet[5];
        actorsById = new Hashtable();
        itemOrder = new Vector();
        playerStatuses = new Hashtable();
        playerNames = new Hashtable();
        hasUpdate = false;
        iconStates = new byte[3];
        chatMessages = new Vector();
        privateMessages = new Vector();
        chatLines = null;
        chatActive = false;
    }

    /**
     * The 'cache' record is saved before any of the tables below are cleared, and resetBattle runs
     * before that save.
     */
    public static void resetState() {
        Config.stageActive = false;
        instance.resetBattle();

        eventQueue.removeAllElements();
        saveRecord("cache", serializeEntries());

        entryCount = -1;
        spriteEntries = new LazySprite[8];
        player = null;
        fileCache.clear();
        spriteCache.clear();
        rawData = null;
        hotspots = null;
        tileSets = null;
        layerData = null;
        chapterId = (short) -1;
        currentLevel = (short) -1;
        renderList = null;
        renderListLength = 0;
        activeObjects = null;
        mapData = null;
        cacheTable.clear();
        bonusSpawns = null;
        cache.clear();
        textCache.clear();
        // resetState always ends a battle as over, with battleOverEnemy false.
        battleOver = true;
        battleOverEnemy = false;
        leaveTeam();

        actorsById.clear();
        itemOrder.removeAllElements();
        playerStatuses.clear();
        hasUpdate = false;
        playerNames.clear();
        background = null;
        backImage = null;
        sideOverrides = new byte[64];
        hasCommonSprites = false;
        avatarData = new Object[5];
        attackSprites = new TileSet[5];
        badges = new TileSet[5];
        blinkTimer = 0;
        blinkState = false;
        awaitingInput = false;
        chatMessages.removeAllElements();
        privateMessages.removeAllElements();
        chatLines = null;
        chatActive = false;
        Config.pendingRequest = null;

        // Each pass drops entry idx from every parallel array of the controller and shrinks table
        // by one copy, so all arrays keep matching lengths; going from the last entry down, no
        // entry moves into an index still to be dropped.
        if (taskEngine != null) {
            Controller engine = taskEngine;
            for (int idx = engine.taskIds.length - 1; idx >= 0; idx--) {
                engine.entryLabels = Controller.removeAt(engine.entryLabels, idx);
                engine.entryBlobs = Controller.removeAt(engine.entryBlobs, idx);
                engine.entryIds = Controller.removeAt(engine.entryIds, idx);

                short[] newTable;
                for (int shift = idx; shift < engine.taskIds.length - 1; shift++) {
                    engine.taskIds[shift] = engine.taskIds[shift + 1];
                }
                newTable = new short[engine.taskIds.length - 1];
                System.arraycopy(engine.taskIds, 0, newTable, 0, engine.taskIds.length - 1);
                engine.taskIds = newTable;

                engine.taskTitles = Controller.removeAt(engine.taskTitles, idx);
                engine.results = Controller.removeAt(engine.results, idx);
                engine.pending = Controller.removeAt(engine.pending, idx);
                engine.shownValues = Controller.removeAt(engine.shownValues, idx);
            }
        }
        // Calls deactivateIcon for each channel index 0 to 2.
        for (int i = 0; i < iconStates.length; i++) {
            deactivateIcon((byte) i);
        }

        // Requests collection of the references dropped above, then pauses the calling thread for
        // one second; an interrupt only ends the pause early.
        System.gc();

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Resets menu and input flags, then pairs each queued Actor with the live unit of the same
     * objectId from getUnitById and passes both to copyUnitState. Queued entries with no live
     * match are discarded when the vector is emptied.
     */
    public static void leaveTeam() {
        awaitingInput = false;
        inTeam = false;
        leadsTeam = false;
        teamOrder = (byte) 2;
        teamId = -1;
        cardIndex = -1;

        for (int i = 0; i < teamMembers.size(); i++) {
            Actor unit;
            Actor existing;
            if ((existing = getUnitById((unit = (Actor) teamMembers.elementAt(i)).objectId)) != null) {
                copyUnitState(existing, unit);
            }
        }
        teamMembers.removeAllElements();

        if (player != null) {
            // Only set when a player exists; resetState nulls player before calling this, so it is
            // skipped there.
            player.pendingStand = true;
        }
    }

    public static void clearKeyState() {
        heldKeys = 0L;
        lastCycle = 0L;
    }

    /**
     * Maps MIDP game actions to slots: UP 0, DOWN 1, LEFT 2, RIGHT 3, FIRE 4, GAME_A to GAME_D 5
     * to 8; any other action gives -1.
     */
    private static int mapKeyToAction(int keyCode) {
        // With a menu open, digit keys skip game-action mapping so they reach only mapSpecialKey
        // as slots 11 to 20.
        if (activeMenu >= 0 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return -1;
        }
        int gameAction;
        if ((gameAction = instance.getGameAction(keyCode)) == UP) {
            return 0;
        }
        if (gameAction == DOWN) {
            return 1;
        }
        if (gameAction == LEFT) {
            return 2;
        }
        if (gameAction == RIGHT) {
            return 3;
        }
        if (gameAction == FIRE) {
            return 4;
        }
        if (gameAction == GAME_A) {
            return 5;
        }
        if (gameAction == GAME_B) {
            return 6;
        }
        if (gameAction == GAME_C) {
            return 7;
        }
        if (gameAction == GAME_D) {
            return 8;
        }
        return -1;
    }

    /**
     * Soft keys -6 and -7 become slots 9 and 10, and '0' to '9' become 11 to 20; for example '7',
     * code 55, gives 11 + 7 = 18. '#' gives 21 and '*' gives 22.
     */
    private static int mapSpecialKey(int keyCode) {
        switch (keyCode) {
            case -7:
                return 10;
            case -6:
                return 9;
            case KEY_POUND:
                return 21;
            case KEY_STAR:
                return 22;
            default:
                if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                    return 11 + (keyCode - KEY_NUM0);
                }
                return -1;
        }
    }

    // Each key owns two bits: the upper one is held while the key is down,
    // the lower one stays set until the press is consumed.
    protected final void keyPressed(int keyCode) {
        try {
            int action = mapKeyToAction(keyCode);
            // While runDisabled is set, any key cancels running and skips the double-tap logic, but its bits are
            // still set below.
            if (runDisabled) {
                running = false;
            } else if (currentMenu == null && (player.state == 1 || player.state == 0)) {
                if (running) {
                    // Any key while running stops running.
                    running = false;
                    if (player.state == 1) {
                        player.setState((byte) 0, false);
                    }
                    lastTapKey = -999;
                } else {
                    // A second press of the same direction within one second starts running.
                    if (action >= 0 && action <= 3
                            && lastTapKey == keyCode
                            && System.currentTimeMillis() - lastTapTime < 1000L) {
                        running = true;
                    }
                    lastTapKey = keyCode;
                }
                lastTapTime = System.currentTimeMillis();
            }
            if (action >= 0) {
                // Sets both bits of the slot; action 2 sets 3 << 4, which is bits 4 and 5.
                lastCycle |= 3L << (action << 1);
            }
            int specialAction;
            // One key can set two slots: outside a menu, a digit that the device maps to a game
            // action sets both that action and its digit slot.
            if ((specialAction = mapSpecialKey(keyCode)) >= 0) {
                lastCycle |= 3L << (specialAction << 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Release example: slot 2 clears only bit 5 (2 << 4) and leaves pending bit 4 for
     * wasKeyPressed to consume.
     */
    protected final void keyReleased(int keyCode) {
        try {
            int action;
            if ((action = mapKeyToAction(keyCode)) >= 0) {
                lastCycle &= ~(2L << (action << 1));
            }
            int specialAction;
            if ((specialAction = mapSpecialKey(keyCode)) >= 0) {
                lastCycle &= ~(2L << (specialAction << 1));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Tests the slot's two bits in heldKeys but clears them in lastCycle, and clears only when
     * clear is true and a bit was set; slot 4 uses the mask 3 << 8 = 0x300.
     */
    public static final boolean wasKeyPressed(int keyIndex, boolean clear) {
        long mask = 3L << (keyIndex << 1);
        boolean held = (heldKeys & mask) != 0L;
        if (clear && held) {
            lastCycle &= ~mask;
        }
        return held;
    }

    /**
     * True if any slot has either bit set in heldKeys, so a pending press counts as well as a held
     * key.
     */
    public static final boolean anyKeyHeld() {
        return heldKeys != 0L;
    }

    /**
     * Three entries per canvas instance; each element starts null.
     */
    public SpeechBubble[] coinGallery = new SpeechBubble[3];

    /*
     * Paints one frame of a Nokia full-screen game canvas. The frame is one of three things: a battle
     * view when activeMenu is 0 or more, a scrolling world view with a minimap when it is below 0, or a
     * menu screen held in currentMenu. The battle view caches its static background once in
     * mapBuffer. It then layers unit bodies, the focused unit, overlays, markers and lists chosen by
     * menuState. Every path ends in a finally block that draws chat and icons, and any Throwable is
     * swallowed so a failing frame is left partly drawn instead of stopping the painter.
     */


	public static boolean started = false;
	public static long currentTime;
	private static short pressedKey;
	public static short[] visibilityMap = new short[10];
	private static byte minLevel = 1;
	private static byte maxLevel = 20;

	private static short[][] mapTable;
	private static int markerOffsetX;
	private static int markerOffsetY;
	/**
	 * Style 0 offsets minimap dots by markerOffsetX/Y, style 1 uses fixed offsets, and any other
	 * value draws no dots.
	 */
	private static byte markerStyle = 0;
	private static String[] textLines = null;
	static int currentIndex = -1;
	private static int[][] gridData = null;
	private static int[] statusColors = { 16711680, 16740864, 16776960, 65280, 8421504 };
	private static int[] thresholds = { 1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927,
			204585, 460316, 1035711, 2330349 };
	public static Object[] objectSlots = new Object[5];
	/**
	 * The four unit groups: animals, allies, allyPets and enemyPets. Every frame tick rewrites each
	 * element's lane to its array index, and state 6 addresses them by group number and index from
	 * eventLog records. Each is passed to Config.addObjectList when a load worker starts for stage
	 * 50 or 52.
	 */
	public Unit[] animals = null;
	/**
	 * Three entries, each released and then replaced by resetBattle.
	 */
	public SpeechBubble[] allyPets = new SpeechBubble[3];
	public SpeechBubble[] enemyPets = new SpeechBubble[3];
	private static byte itemIndex;
	private static byte selectedAbility;
	public static boolean canAct;

	/**
	 * The outer try catches every Throwable, so a missing image or bad index only cuts the frame
	 * short and never propagates out of paint.
	 */
	public final void paint(Graphics g) {
		try {
			// Reset the clip and clear to black first, because the minimap and caption code below
			// leave narrower clips behind.
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			try {
				// awaitingReply lets a pending menu keep the game view visible beneath it instead
				// of a blank screen.
				if (currentMenu == null || currentMenu.awaitingReply) {
					if (player == null) {
						Config.drawMenu(g, -1, -1, wrapLines("\u0416\u0434\u0438 ....", 160, Config.font), null, null, 0);
						return;
					}
					if (activeMenu >= 0) {
						g.setFont(Config.font);
						if (mapBuffer != null) {
							// Compose map tiles, objects and a striped tint into mapBuffer once;
							// later frames reuse it until bufferReady is cleared.
							if (!bufferReady) {
								paintMapTiles(screenGraphics);
								Dice dc = this;
								Graphics g2 = mapBuffer.getGraphics();
								dc.buildRenderList();
								dc.paintObjects(g2);
								Config.fillStripedRect(g2, -1862270977, 0, 0, bufferWidth, bufferHeight);
								bufferReady = true;
							}
							g.drawImage(mapBuffer, 0, 0, 0);
						} else {
							paintScrolledMap(g);
						}
						// The focused unit is drawn last so it ends up on top
						BattleUnit tilePaintCurrent = null;
						// If the focused unit appears in more than one array, the last match wins,
						// but it is skipped in every array so it is drawn exactly once.
						int currZ = 0;
						while (allies != null && currZ < allies.length) {
							if (allies[currZ] != null) {
								if (allies[currZ] == focusedUnit) {
									tilePaintCurrent = focusedUnit;
								} else
									allies[currZ].draw(g, (short) 0, (short) 0);
							}
							currZ++;
						}
						currZ = 0;
						while (animals != null && currZ < animals.length) {
							if (animals[currZ] != null && animals[currZ].canAct) {
								if (animals[currZ] == focusedUnit) {
									tilePaintCurrent = focusedUnit;
								} else
									animals[currZ].paintStatus(g);
							}
							currZ++;
						}
						currZ = 0;
						while (allyPets != null && currZ < allyPets.length) {
							if (allyPets[currZ] != null) {
								if (allyPets[currZ] == focusedUnit) {
									tilePaintCurrent = focusedUnit;
								} else
									allyPets[currZ].draw(g);
							}
							currZ++;
						}
						currZ = 0;
						while (enemyPets != null && currZ < enemyPets.length) {
							if (enemyPets[currZ] != null) {
								if (enemyPets[currZ] == focusedUnit) {
									tilePaintCurrent = focusedUnit;
								} else
									enemyPets[currZ].draw(g);
							}
							currZ++;
						}
						// Pet is tested before Unit, so a focused object that is both is painted
						// as a Pet.
						if (tilePaintCurrent != null) {
							if (tilePaintCurrent instanceof Pet) {
								((Pet) tilePaintCurrent).draw(g, (short) 0, (short) 0);
							} else if (tilePaintCurrent instanceof Unit) {
								((Unit) tilePaintCurrent).paintStatus(g);
							} else if (tilePaintCurrent instanceof SpeechBubble) {
								((SpeechBubble) tilePaintCurrent).draw(g);
							}
						}
						// Overlays run in a second pass after every body, so status overlays are
						// never hidden under another unit's sprite.
						int i;
						if (allies != null) {
							for (i = 0; i < allies.length; i++) {
								if (allies[i] != null) {
									allies[i].paintOverlay(g);
								}
							}
						}
						if (animals != null) {
							for (i = 0; i < animals.length; i++) {
								if (animals[i] != null) {
									animals[i].paintOverlay(g);
								}
							}
						}
						if (allyPets != null) {
							for (i = 0; i < allyPets.length; i++) {
								if (allyPets[i] != null) {
									allyPets[i].paintOverlay(g);
								}
							}
						}
						if (enemyPets != null) {
							for (int i2 = 0; i2 < enemyPets.length; i2++) {
								if (enemyPets[i2] != null) {
									enemyPets[i2].paintOverlay(g);
								}
							}
						}

						if (hint != null && !hint.equals("")) {
							// Panel is the text width plus 4 pixels and is centred; the string
							// uses HCENTER|TOP anchoring at the screen's mid x.
							int width = Config.font.stringWidth(hint) + 4;
							int height = Config.lineHeight;
							Config.drawPanel(g, (screenWidth - width) / 2, 1, width, height, false);
							g.setColor(0);
							g.drawString(hint, screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
						}
						// Flags set inside the switch; markers, items and abilities are drawn only
						// after the status bar, so these stay above it.
						int showMarkers = 1;
						int markersOnTop = 0;
						int showAbilities = 0;
						int showItems = 0;
						// A labelled break skips the idle check below; a plain break (states 1,
						// 14, 15, 16) falls through to it.
						checkMarkers: {
							switch (menuState) {
								case 0:
									drawCommandRing(g, menuOffset);
									// The repeat hint needs an idle, unblocked battle with a
									// previous action; it shows when no unit can finish its
									// action, or when companionAction is set. Its y rises by
									// menuOffset.
									if (menuOwner == 0 && !gameOver && !confirming && !battleOver && !battleOverEnemy
											&& playerAction != 0) {
										if (player.selectedUnit == null || !player.selectedUnit.canFight()) {
											drawText(g, "*\u041e\u0441\u043d\u043e\u0432\u043d\u044b\u0435 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u044e",
													88 - (Config.lineHeight << 1),
													126 - Config.lineHeight - menuOffset, 36, 16776960);
										} else if (0 != companionAction)
											drawText(g, "*\u041e\u0441\u043d\u043e\u0432\u043d\u044b\u0435 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u044e",
													88 - (Config.lineHeight << 1),
													126 - Config.lineHeight - menuOffset, 36, 16776960);
									}
									break checkMarkers;
								case 1:
								case 15:
									break;
								case 5:
								case 8:
									markersOnTop = 1;
									showItems = 1;
									break checkMarkers;
								case 9:
									markersOnTop = 1;
									showAbilities = 1;
									break checkMarkers;
								// Targets an enemy among animals, or enemyPets when targetGroup
								// is 4; if no candidate follows, the search restarts in animals
								// and targetGroup becomes 1.
								case 10: {
									BattleUnit targets[] = animals;
									if (targetGroup == 4)
										targets = enemyPets;
									if ((targetIndex = findTarget(targets, targetIndex, false, (byte) 0)) == -1) {
										targetIndex = findTarget(animals, 0, false, (byte) 0);
										targetGroup = 1;
										targets = animals;
									}
									short posX = targets[targetIndex].posX;
									int top = targets[targetIndex].posY - targets[targetIndex].getFrameHeight(0);
									short frameWidth = targets[targetIndex].getFrameWidth(0);
									short frameHeight = targets[targetIndex].getFrameHeight(0);
									// lastTick / 5 % 2 * 5 gives 0 for five ticks and 5 for the
									// next five, so the arrow bounces 5 pixels right of the
									// target's frame.
									Config.drawButton(g, (byte) 4, posX + frameWidth + (int) (lastTick / 5L % 2L) * 5,
											top + (frameHeight - Config.getButtonSheet().getTileHeight(4)) / 2);
									break checkMarkers;
								}
								// Mirror of state 10 for friendly targets: allies or allyPets
								// when targetGroup is 3, the arrow drawn left of the sprite, and
								// confirmPending passed to the search.
								case 11: {
									BattleUnit targets[] = allies;
									if (targetGroup == 3)
										targets = allyPets;
									if ((targetIndex = findTarget(targets, targetIndex, confirmPending, (byte) 0)) == -1) {
										targetIndex = findTarget(allies, 0, confirmPending, (byte) 0);
										targetGroup = 0;
										targets = allies;
									}
									short posX = targets[targetIndex].posX;
									int top = targets[targetIndex].posY - targets[targetIndex].getFrameHeight(0);
									short frameHeight = targets[targetIndex].getFrameHeight(0);
									Config.drawButton(g, (byte) 6,
											posX - Config.getButtonSheet().getTileWidth(6) - (int) (lastTick / 5L % 2L) * 5,
											top + (frameHeight - Config.getButtonSheet().getTileHeight(4)) / 2);
									break checkMarkers;
								}
								case 12:
									Config.drawMenu(g, -1, -1, new String[] { "\u0416\u0434\u0438 ...." }, null, null, 0);
									break checkMarkers;
								case 13:
									Config.drawMenu(g, -1, -1, wrapLines(dialogText,
											screenWidth, Config.font), null, null, 4);
									break checkMarkers;
								case 14:
								// Markers stay on only if the selected unit's action is usable and
								// either no battle index is set or autoLoad is on.
								case 16:
									if (player.selectedUnit.isActionUsable() && (activeMenu <= 0 || autoLoad))
										break;
									showMarkers = 0;
									break;
								default:
									break checkMarkers;
							}
							// Even then, markers are hidden while the player is not idle or while
							// a battle is running and canAct is false.
							if (!player.isActionUsable() || (activeMenu > 0 && !canAct))
								showMarkers = 0;
							if (showMarkers != 0)
								drawCommandRing(g, menuOffset);
						}
						// The status bar is always drawn in the battle view, between the base
						// markers and the top-layer lists.
						drawStatusBar(g, 32, 3);
						if (markersOnTop != 0)
							drawCommandRing(g, menuOffset);
						if (showAbilities != 0)
							drawList(g, readyItems, -1, -1, selectedAbility, true);
						// State 5 lists pageLabels scrolled to pageOffset; state 8 lists skillLabels
						// with itemIndex selected.
						if (showItems != 0)
							drawMenu(g, menuState == 5 ? pageLabels : skillLabels, -1, -1,
									menuState == 5 ? (int) pageOffset : (int) itemIndex, 0);
						// Blinking arrows beside the list when more entries follow
						if (menuState == 5 && skillIds.length > pageSize) {
							String[] labels = pageLabels;
							int panelWidth = 0;
							// Panel width is the widest label up to the first null plus 30,
							// centred and clamped to the screen; e.g. a widest label of 90 on a
							// 176-wide screen gives width 120, left 28, right 148.
							for (int n = 0; n < labels.length && labels[n] != null; n++) {
								int stringWidth = Config.font.stringWidth(labels[n]);
								if (panelWidth < stringWidth)
									panelWidth = stringWidth;
							}
							panelWidth += 30;
							int left;
							if ((left = (screenWidth - panelWidth) / 2) < 0)
								left = 0;
							int right;
							if ((right = panelWidth + left) > screenWidth)
								right = screenWidth;
							// The colour flashes on one tick in every 20.
							if (lastTick % 20L == 0L)
								g.setColor(16382714);
							else
								g.setColor(Config.themeColors[0]);
							// Six growing vertical lines make a left-pointing triangle at the left
							// edge; six shrinking lines make a right-pointing one ending at right
							// - 2.
							for (int n = 0; n < 6; n++) {
								g.drawLine(left + 1 + n, screenHeight / 2 - n, left + 1 + n, screenHeight / 2 + n);
								g.drawLine(right - 7 + n, screenHeight / 2 - 5 + n, right - 7 + n,
										screenHeight / 2 + 5 - n);
							}
						}
					} else {
						// World view: scrolled map and objects, with the player's status bar
						// unless topBarMode is 3.
						paintScrolledMap(g);
						paintObjects(g);
						if (topBarMode != 3)
							player.drawTopBar(g);
					}
					// Minimap with the player, other units, objects and obstacles
					if (minimapMode != 1 && activeMenu < 0 && currentMenu == null) {
						// minimapMode is 1 hides the whole minimap; above 1 also shows unit dots
						// and badge types 0 and 2.
						short minimapLevel = minimapMode;
						g.setColor(highlightColor);
						int x = player.getTileX() + minimapX;
						int y = player.getTileY() + minimapY;
						int mapX = player.getTileX();
						int mapY = player.getTileY();
						// On screens with wider than tall cells, x coordinates are doubled so the
						// minimap keeps the map's proportions.
						if (cellWidth > cellHeight) {
							x = (player.getTileX() << 1) + minimapX;
							mapX = player.getTileX() << 1;
						}
						// A 64 by 64 window is centred on the player and pushed back inside the
						// image; e.g. a 100 by 80 minimap with the player at (90, 10) gives clipX
						// 100 - 64 = 36 and clipY -22 raised to 0.
						int clipX = mapX - 32;
						int clipY = mapY - 32;
						if (mapX + 32 > background.getWidth())
							clipX = background.getWidth() - 64;
						if (mapY + 32 > background.getHeight())
							clipY = background.getHeight() - 64;
						if (clipX < 0)
							clipX = 0;
						if (clipY < 0)
							clipY = 0;
						// Images smaller than 64 pixels are shown whole, so the window never
						// exceeds the image.
						int clipW = background.getWidth() > 64 ? 64
								: background.getWidth();
						int clipH = background.getHeight() > 64 ? 64
								: background.getHeight();
						g.drawRect(minimapX - 1, minimapY - 1, clipW + 1, clipH + 1);
						g.setClip(minimapX, minimapY, clipW, clipH);
						g.drawImage(background, minimapX - clipX, minimapY - clipY, Graphics.TOP | Graphics.LEFT);
						// The short-circuit means mode only advances every blinkInterval frames;
						// with 4 and 2 colours the phase flips every 4 paints.
						if (++blinkCounter % blinkInterval == 0
								&& ++mode >= blinkColors.length)
							mode = 0;
						g.setColor(blinkColors[mode]);
						// Player dot, drawn 3 by 3 in the current blink colour at its position
						// relative to the window.
						if (markerStyle == 0) {
							g.fillRect(x - markerOffsetX - clipX, y - markerOffsetY - clipY, 3, 3);
						} else if (markerStyle == 1) {
							g.fillRect(x - clipX - 1, y - clipY - 2, 3, 3);
						}
						// Only active units with a non-zero sightRange get a dot.
						if (minimapLevel > 1)
							for (int s1 = 0; s1 < units.length; s1++) {
								if (units[s1].active && units[s1].sightRange != 0) {
									x = units[s1].cellX + minimapX;
									y = units[s1].cellY + minimapY;
									g.setColor(16711680);
									if (cellWidth > cellHeight)
										x = (units[s1].cellX << 1) + minimapX;
									int dotX = x - clipX;
									int dotY = y - clipY;
									if (markerStyle == 0) {
										g.fillRect(dotX - markerOffsetX, dotY - markerOffsetY, 3, 3);
									} else if (markerStyle == 1) {
										g.fillRect(dotX - 2, dotY - 2, 3, 3);
									}
								}
							}

						for (int s1 = 0; s1 < activeObjects.length; s1++) {
							Actor obj;
							if ((obj = activeObjects[s1]).active) {
								x = obj.col + minimapX;
								y = obj.row + minimapY;
								// Types 0 and 2 are skipped on the plain minimap level; types 1
								// and 3 blink through their two colours. Other types keep the
								// colour left from the previous dot.
								switch (obj.badgeType) {
									case 0:
										if (minimapLevel <= 1)
											continue;
										g.setColor(255);
										break;
									case 1:
										g.setColor(badgeColors[mode]);
										break;
									case 2:
										if (minimapLevel <= 1)
											continue;
										g.setColor(8421504);
										break;
									case 3:
										g.setColor(alertColors[mode]);
										break;
								}
								if (cellWidth > cellHeight)
									x = (obj.col << 1) + minimapX;
								int dotX = x - clipX;
								int dotY = y - clipY;
								if (markerStyle == 0) {
									g.fillRect(dotX - markerOffsetX, dotY - markerOffsetY, 3, 3);
								} else if (markerStyle == 1) {
									g.fillRect(dotX - 2, dotY - 2, 3, 3);
								}
							}
						}

						// Every entry is drawn; each row holds an x at index 0 and a y at index 1.
						for (int s1 = 0; s1 < hotspots.length; s1++) {
							x = hotspots[s1][0] + minimapX;
							y = hotspots[s1][1] + minimapY;
							if (cellWidth > cellHeight)
								x = (hotspots[s1][0] << 1) + minimapX;
							int dotX = x - clipX;
							int dotY = y - clipY;
							g.setColor(markerColors[mode]);
							if (markerStyle == 0) {
								g.fillRect(dotX - markerOffsetX, dotY - markerOffsetY, 3, 3);
							} else if (markerStyle == 1) {
								g.fillRect(dotX - 1, dotY - 1, 3, 3);
							}
						}

						// Scrolling caption with the player's cell coordinates
						String caption = new StringBuffer().append(mapName).append("(")
								.append((short) (player.x / cellWidth)).append(" , ")
								.append((short) (player.y / cellHeight)).append(")")
								.toString();
						// The caption moves 2 pixels left per frame and jumps to screenWidth + 10
						// once its right end passes x 20; e.g. on a 176-wide screen a 60-pixel
						// caption resets when captionX drops below -40, to 186.
						int tWidth = Config.font.stringWidth(caption);
						if (captionX + tWidth < minimapX - 10) {
							captionX = screenWidth + 10;
						} else
							captionX -= 2;
						// The clip keeps the caption from being drawn left of the minimap's x
						// position.
						g.setClip(minimapX, minimapY, background.getWidth(),
								background.getHeight());
						drawText(g, caption, captionX, 1, 20,
								13421772);
						// A 3-pixel bar under the minimap is filled in the colour for selectedSlot
						// and outlined in black.
						g.setClip(minimapX - 1, minimapY + clipH + 1, clipW + 1, 3);
						g.setColor(colorPalette[selectedSlot]);
						g.fillRect(minimapX - 1, minimapY + clipH + 1, clipW + 1, 3);
						g.setColor(0);
						g.drawRect(minimapX - 1, minimapY + clipH + 1, clipW, 2);
						// Restore the full clip for the menu, dialog and chat drawing that
						// follows.
						g.setClip(0, 0, screenWidth, screenHeight);
					}
				}
				// Everything below this block is skipped while a menu is open, because each menu
				// path returns; the finally block still runs.
				if (currentMenu != null) {
					Config menu = currentMenu;
					g.setFont(Config.font);
					switch (menu.screenType) {
						case 0:
							g.setColor(Config.backgroundColors[menu.colorIndex]);
							g.fillRect(0, 0, screenWidth, screenHeight);
							// Anchor 3 is HCENTER|VCENTER, so the splash image is centred on the
							// screen.
							g.drawImage(menu.splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
							break;
						case 1:
							menu.paintMenu(g);
							break;
						case 2: {
							g.setColor(0);
							g.fillRect(0, 0, screenWidth, screenHeight);
							g.setColor(16777215);
							Config.drawMenu(g, -1, -1, wrapLines(menu.statusMessage, 160, Config.font), null, null, 4);
							// A character walks across the screen, turning at each pass
							if (menu.spriteX == -1 && menu.spriteY == -1) {
								// A spriteX and spriteY of -1 mark the start of a new pass; the
								// walk starts at the right edge heading left if the last pass went
								// right, otherwise at 0 heading right.
								menu.spriteY = verticalPosition(avatars[0].getTileHeight(0), screenHeight);
								if (menu.direction == 3) {
									menu.spriteX = screenWidth;
									menu.direction = 2;
								} else {
									menu.spriteX = 0;
									menu.direction = 3;
								}
							}
							// The sprite moves 5 pixels per paint.
							if (menu.direction == 2) {
								menu.spriteX -= 5;
							} else {
								menu.spriteX += 5;
							}
							int character;
							if (player == null) {
								character = Config.defaultCharacter;
							} else {
								character = player.kindId;
							}
							// The walker uses the player's character, or the default one when no
							// player exists yet.
							loadSprite(resolveSide(character, false)).draw(g,
									Pet.walkFrames[menu.direction][menu.frameIndex], menu.spriteX, menu.spriteY, 36);
							menu.frameIndex++;
							if (menu.frameIndex >= Pet.walkFrames[menu.direction].length) {
								menu.frameIndex = 0;
							}
							// Once the sprite is past the right edge or fully off the left edge,
							// the sentinel is restored and the next frame starts the opposite
							// pass.
							if (menu.spriteX > screenWidth || menu.spriteX < -avatars[0].getTileWidth(0)) {
								menu.spriteX = -1;
								menu.spriteY = -1;
								menu.frameIndex = 0;
							}
							// Fixed text drawn near the bottom-right corner, inset by one CJK
							// character width and one line height.
							drawText(g, "wap.mobile.example", screenWidth - Config.cjkCharWidth,
									screenHeight - Config.lineHeight, 40, 16777142);
							break;
						}
						case 3:
							menu.paintGameMenu(g);
							break;
						case 4:
							menu.paintTextPage(g);
							break;
						case 5: {
							Vector lines;
							// Message wrapped to the screen width minus 20 pixels and shown as a
							// plain menu.
							Object[] rows = new Object[(lines = wrapMarkup(menu.statusMessage, screenWidth - 20, Config.font)).size()];
							lines.copyInto(rows);
							Config.drawMenu(g, -1, -1, rows, null, null, 0);
							break;
						}
						case 6:
							menu.paintInventory(g);
							break;
						case 7:
							menu.paintViewer(g);
							break;
						case 8:
							menu.paintStats(g);
							break;
						case 11:
							menu.paintInput(g);
							break;
						default:
							break;
					}
					// Overlay types 1 and 5 draw the wrapped message over the screen; type 2 draws
					// it only at step 1, with soft keys if enabled; type 3 draws the active form.
					if (menu.overlayType != 0) {
						if (menu.overlayType != 1 && menu.overlayType != 5) {
							if (menu.overlayType == 2) {
								if (menu.overlayStep == 1) {
									Vector lines;
									Object[] rows = new Object[(lines = wrapMarkup(menu.statusMessage, screenWidth - 20, Config.font)).size()];
									lines.copyInto(rows);
									Config.drawMenu(g, -1, -1, rows, null, null, 4);
									if (menu.showButtons) {
										menu.drawSoftKeys(g, (byte) 2, true);
									}
								}
								return;
							}
							if (menu.overlayType == 3) {
								// A ready form whose kind is not 99 is moved to stage 2 the first
								// time it is painted here.
								Config.currentObject.drawTooltip(g, 0, 0, false, true);
								if (Config.currentObject.kind != 99 && Config.currentObject.descriptionLoaded
										&& Config.currentObject.usageCount < 2) {
									Config.currentObject.usageCount = 2;
								}
							}
							return;
						}
						Vector lines;
						Object[] rows = new Object[(lines = wrapMarkup(menu.statusMessage, screenWidth - 20, Config.font)).size()];
						lines.copyInto(rows);
						Config.drawMenu(g, -1, -1, rows, null, null, 4);
					}
					return;
				}
				// Team list and the current team order
				if (inTeam && activeMenu < 0) {
					// Bottom-right box sized for four CJK characters plus 10 pixels of padding.
					int boxWidth = (Config.cjkCharWidth << 2) + 10;
					int boxHeight = Config.lineHeight + 10;
					int boxX = screenWidth - boxWidth;
					int boxY = screenHeight - boxHeight;
					int rowY = 30;
					for (int n = 0; n < teamMembers.size(); n++) {
						Actor member;
						// The player's own entry is left out; the others are listed from y 30,
						// coloured by state 2, ready, or neither.
						if ((member = (Actor) teamMembers.elementAt(n)).objectId != player.objectId) {
							int color;
							if (member.state == 2) {
								color = 16742263;
							} else if (member.ready) {
								color = 7322617;
							} else {
								color = 7399792;
							}
							drawText(g, member.name, 4, rowY, 20, color);
							rowY += Config.lineHeight;
						}
					}
					// The order panel appears only while the player does not lead the team and teamOrder
					// is 0 or 1.
					if (!leadsTeam) {
						if (teamOrder == 1) {
							Config.drawLabelPanel(g, boxX, boxY, boxWidth, boxHeight,
									"\u0414\u0435\u0439\u0441\u0442\u0432\u043e\u0432\u0430\u0442\u044c \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u043e",
									true);
						} else if (teamOrder == 0) {
							Config.drawLabelPanel(g, boxX, boxY, boxWidth, boxHeight,
									"\u0421\u043b\u0435\u0434\u0443\u0439 \u0437\u0430 \u043b\u0438\u0434\u0435\u0440\u043e\u043c",
									true);
						}
					}
				}
				if (eventQueue.size() > 0 && activeMenu < 0) {
					ItemInfo info = (ItemInfo) eventQueue.elementAt(0);
					g.setClip(0, 0, screenWidth, screenHeight);
					drawDialog(g, info);
				}
			} finally {
				// Runs even after the early returns above, so chat and icons are painted on every
				// frame, menus included.
				if (chatActive) {
					drawChat(g);
				}
				drawIcons(g);
			}
			return;
		} catch (Throwable th) {
			return;
		}
	}

    /*
     * Runs the game's frame loop: each pass drains received packets, advances icon blink timers and
     * routes key input to the open menu screen by its gameMode. When no menu is open it updates the
     * player, actors and scripts instead, then draws and sleeps so a frame lasts at least about 75 ms.
     * Nearly all state lives in static fields that other classes such as Config, Pet and Actor read
     * and write. A labeled block lets a processEvent result abandon the update part of a frame, and
     * its finally clause always runs the cooldown, timer and chat updates. Any Throwable from a frame
     * is caught, so the loop keeps going with a repaint.
     */


	private static byte[] dataBytes;
	public static int activeItem;
	public static boolean refreshPending;
	private static int[] valueTable;
	private static byte phase;
	private static byte subPhase;
	private static boolean pendingRedraw;
	private static boolean pendingSave;
	private static boolean pendingExit;
	private static boolean pendingSync;

	/**
	 * One iteration equals one frame; the outer try/catch/finally keeps a single failing frame
	 * from ending the loop, and its finally pads the frame to 75 ms.
	 */
	public final void run() {
		
		while (iTimesMIDlet.instance.running) {
			try {
				heldKeys = lastCycle;
				// Keep only the odd-position bits
				lastCycle &= 0xAAAAAAAAAAAAAAAAL;
				long startTime = System.currentTimeMillis();
				
				// Defaults to repaint this frame; a menu frame overrides it with Config.allowCache
				// at the end of the dispatch.
				needsRepaint = true;

				// Cleared at the start of every frame; if anything during the frame sets it, the
				// block after the update sends a snapshot packet.
				Controller.snapshotPending = false;
				
				// Labeled so the gameplay branch can break out early after processEvent; the
				// finally below still runs on that break.
				frameUpdate: {
					try {
						
						// Lets an open connection report timed-out requests before the queue is drained.
						if(Config.activeConnection != null) {
							Config.activeConnection.checkTimeouts();
						}
						// lastIndex is reset before sortEntries runs each frame.
						lastIndex = -1;
						sortEntries();
						
						// Drains the queue first in, first out: take element 0 and remove it,
						// until the queue is empty.
						while( Config.eventQueue.size() > 0 ) {
							Packet currentPacket = (Packet) Config.eventQueue.elementAt(0);
							Config.eventQueue.removeElementAt( 0 );
							Packet index = currentPacket;
							// Drop the first sent packet that matches the received one
							for (int packetIndex = 0; packetIndex < PacketSender.sentPackets.size(); packetIndex++) {
								Packet nextPacket = (Packet)PacketSender.sentPackets.elementAt(packetIndex);
								
								// A sent packet matches when its message id equals the received packet's
								// message id; only the first match is removed, so each received packet
								// drops at most one sent entry.
								if (nextPacket.messageId != index.messageId) {
									continue;
								}
								
								PacketSender.sentPackets.removeElementAt(packetIndex);
								break;
							}
							// Handled after the sent list is pruned, so the handler sees the list
							// without the matched entry.
							Config.handlePacket( currentPacket );
							// After a packet leaves networkOk set, the last character of
							// currentHost is dropped and the connection closed, e.g. "abc" becomes
							// "ab"; an empty host would make substring throw, and the outer catch
							// ends the frame.
							if (Config.networkOk) {
								Config.currentHost = Config.currentHost.substring(0, Config.currentHost.length() - 1);
								Config.disconnect();
							}

						}
						
						for (int i = 0; i < iconStates.length; i++) {
							if (iconStates[i] != 0) {
								// Each frame takes off at least 75 ms, so a 40 ms frame still
								// counts as 75.
								iconTimeouts[i] -= frameTime > 75L ? frameTime : 75L;
								// Worked case: with both values starting at 2000 and short frames,
								// after seven frames the timeout is 1475, the gap 525 reaches 500,
								// the icon flips between 1 and 2, and the duration resets to 1475.
								if (iconTimeouts[i] <= 0L) {
									deactivateIcon((byte) i);
								} else if (iconDurations[i] - iconTimeouts[i] >= 500L) {
									// Toggle the icon every 500 ms
									if (iconStates[i] == 1) {
										iconStates[i] = 2;
									} else {
										iconStates[i] = 1;
									}
									iconDurations[i] = iconTimeouts[i];
								}
							}
						}
				
						if (blinkTimer == 0) {
							blinkState = false;
						}
				
						blinkTimer = blinkTimer + 1;
						if (blinkTimer > 5) {
							// Reset the counter
							blinkTimer = 0;
							blinkState = true;
							// On the frame blinkState turns true, every active object's badgeType
							// and frameCursor are reset to 0.
							if (activeObjects != null) {
								for (int i = 0; i < activeObjects.length; i++) {
									Actor obj = activeObjects[i];
									obj.badgeType = 0;
									obj.frameCursor = 0;
								}
							}
						}
				
						// Icon 2 stays on while a nonzero targetValue equals recalcBonuses(); the
						// && means recalcBonuses runs only when targetValue is nonzero.
						if (player != null && player.weight != 0 &&
								player.getItemCount() == player.weight) {
							// Activated only when it is off, so its timer isn't restarted each
							// frame; in every other case it is deactivated each frame.
							if(iconStates[2] == 0)
								activateIcon((byte) 2);
						} else {
							deactivateIcon((byte) 2);
						}
				
						if (currentMenu != null) {
							// processEvent(true) may close the menu, so currentMenu is checked
							// again before use.
							processEventQueue(true);
							if (currentMenu != null) {
								Config currentScreen = currentMenu;
								
								// State 4 skips mode handling: key 4 closes a closesToWorld screen or
								// returns the screen to state 0.
								if (currentScreen.state == 4) {
									if (wasKeyPressed(4, true)) {
										if (currentScreen.closesToWorld) {
											setScreen( null );
										} else {
											currentScreen.state = 0;
										}
									}
								} else switch(currentScreen.gameMode) {
									case 0:
										currentScreen.advanceLoading();
										break;
									case 1:
										currentScreen.handleKey();
										
										break;
									case 2:
					
										Config loader = currentScreen;
						
										// Stage 10 waits for any held key, then calls
										// Config.endSession(null, false).
										if (currentScreen.stage == 10) {
											if (anyKeyHeld()) {
												Config.endSession(null, false);
											}
											break;
										}
										// The worker thread starts only once per screen; a
										// non-null worker stops a restart on later frames.
										if (loader.worker == null) {
											loader.worker = new Thread(loader);
											loader.worker.start();
											// Stages 50 and 52 set both action masks (0 for stage
											// 50, -1 with all bits set for 52), enable canAct and
											// autoLoad and register the four object arrays; other
											// stages only get a different status message.
											if(loader.stage == 50 ||
													loader.stage == 52) {
												loader.statusMessage = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0431\u043e\u044f ......";
												if(loader.stage == 50) {
													actionMask = 0;
													actionMaskAlt = 0;
												}
												else {
													actionMask = (byte) -1;
													actionMaskAlt = (byte) -1;
												}
												canAct = true;
												autoLoad = true;
												Config.addObjectList(instance.allies);
												Config.addObjectList(instance.allyPets);
												Config.addObjectList(instance.animals);
												Config.addObjectList(instance.enemyPets);
												
											}
											else {
												loader.statusMessage = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043a\u0430\u0440\u0442\u044b ...";
											}
											
										}
										break;
									case 3:
					
										Config screen = currentScreen;
							
										// Key 10 backs out: from stage 3 to stage 0, otherwise to
										// stage 2 with menuFrames -1.
										if (wasKeyPressed(10, true)) {
											if(screen.stage == 3) {
												screen.stage = 0;
											}
											else {
												screen.stage = 2;
												screen.menuFrames = -1;
											}
											Config.allowCache = true;
										} else if (wasKeyPressed(9, true) ||
												wasKeyPressed(4, true)) {
											if(screen.stage == 3) {
												// In stage 3 the confirm keys run the entry at
												// menuRow in the column of Config.groupMenus.
												screen.handleCommand(Config.groupMenus[screen.column][screen.menuRow]);
											}
											Config.allowCache = true;
										} else if (wasKeyPressed(0, true) ||
												wasKeyPressed(13, true)) {
											// In stage 3 the cursor wraps: with a four-entry
											// column, moving back from 0 gives 3. Outside stages 2
											// and 3 these keys instead pick column 0 and enter
											// stage 2 with menuFrames 3.
											if(screen.stage == 3) {
												screen.menuRow--;
												if(screen.menuRow < 0) {
													screen.menuRow = Config.groupMenus[screen.column].length-1;
												}
											}
											else if(screen.stage != 2) {
												screen.column = 0;
												screen.menuRow = 0;
												screen.stage = 2;
												screen.menuFrames = 3;
											}
											Config.allowCache = true;
										} else if (wasKeyPressed(1, true) ||
												wasKeyPressed(19, true)) {
											// Moves forward with wrap from the last entry to 0;
											// outside stages 2 and 3 it picks column 2 instead.
											if(screen.stage == 3) {
												screen.menuRow++;
												if(screen.menuRow > Config.groupMenus[screen.column].length-1) {
													screen.menuRow = 0;
												}
											}
											else if(screen.stage != 2) {
												screen.column = 2;
												screen.menuRow = 0;
												screen.stage = 2;
												screen.menuFrames = 3;
											}
											Config.allowCache = true;
										} else if (wasKeyPressed(3, true) ||
												wasKeyPressed(17, true)) {
											// Keys 3/17 pick column 1 and keys 2/15 pick column 3,
											// both only outside stages 2 and 3.
											if(screen.stage != 3 && screen.stage != 2) {
												screen.column = 1;
												screen.menuRow = 0;
												screen.stage = 2;
												screen.menuFrames = 3;
											}
											Config.allowCache = true;
										} else if (wasKeyPressed(2, true) ||
												wasKeyPressed(15, true)) {
											if(screen.stage != 3 && screen.stage != 2) {
												screen.column = 3;
												screen.menuRow = 0;
												screen.stage = 2;
												screen.menuFrames = 3;
											}
											Config.allowCache = true;
										}
										break;
									case 4:
										Config gameScreen = currentScreen;
										
										// titleScroll moves by 1 per frame between 0 and
										// titleScrollMax, with titleScrollBack as the direction flag;
										// with a maximum of 3 it runs 0,1,2,3,3,2,1,0,0,1...,
										// since each end is clamped and shown twice.
										if(Config.titleMarquee) {
											// Oscillate between 0 and the maximum
											if(Config.titleScrollBack == 0)
											{
												Config.titleScroll++;
												if(Config.titleScroll > Config.titleScrollMax) {
													Config.titleScroll = Config.titleScrollMax;
													Config.titleScrollBack = 1;
												}
											} else {
												Config.titleScroll--;
												if(Config.titleScroll < 0) {
													Config.titleScroll = 0;
													Config.titleScrollBack = 0;
												}
											}
										}
										// The same back-and-forth for footerScroll between 0 and
										// footerScrollMax, with footerScrollBack as the direction flag.
										if(Config.footerMarquee) {
											// Oscillate between 0 and the maximum
											if(Config.footerScrollBack == 0)
											{
												Config.footerScroll++;
												if(Config.footerScroll > Config.footerScrollMax) {
													Config.footerScroll = Config.footerScrollMax;
													Config.footerScrollBack = 1;
												}
											} else {
												Config.footerScroll--;
												if(Config.footerScroll < 0) {
													Config.footerScroll = 0;
													Config.footerScrollBack = 0;
												}
											}
										}
						
										// Scrolls text 10 px per key press, clamped to 0 and to
										// maxTextScroll; e.g. screenHeight 208 and Config.titleHeight 20
										// give a 172 px area, so 20 lines of 12 px allow at most
										// 68, giving offsets 0,10,...,60,68.
										if(Config.counter2 == 1 || Config.pageLines != null) {
											if (wasKeyPressed(0, true)) {
												if (gameScreen.scrollOffset > 0) {
													gameScreen.scrollOffset -= 10;
													gameScreen.scrollOffset = (gameScreen.scrollOffset > 0) ? gameScreen.scrollOffset : 0;
													Config.allowCache = true;
												}
											} else if (wasKeyPressed(1, true)) {
												int textAreaHeight = screenHeight - 5 - Config.titleHeight - 8 - 3;
												int maxTextScroll = Config.pageLines.length * Config.lineHeight - textAreaHeight;
							
												if(gameScreen.scrollOffset < maxTextScroll) {
													gameScreen.scrollOffset += 10;
													gameScreen.scrollOffset = Math.min(gameScreen.scrollOffset, maxTextScroll);
													Config.allowCache = true;
												}
											}
										}
										// In state 3, a redraw is requested only while the current
										// object is not kind 99, its description is loaded and
										// usageCount is under 2.
										if(gameScreen.state != 0) {
											if(gameScreen.state == 3) {
												if( Config.currentObject.kind != 99 ) {
													if( Config.currentObject.descriptionLoaded ) {
														if( Config.currentObject.usageCount < 2) {
															Config.allowCache = true;
														}
													}
												}
											}
										}
										break;
									case 5:
										currentScreen.updateDigitPicker();
										break;
									case 6:
										Config itemScreen = currentScreen;
										// The digit dialog edits displayValue one digit at a time:
										// digitCursor picks the digit, keys 0/1 change it with wrap
										// (9 to 0, 0 to 9), and keys 3/2 move digitCursor with wrap
										// over the digit count.
										if(currentScreen.actionMenuOpen && itemScreen.pickingCount) {
											if (wasKeyPressed(0, true)) {
												int [] digits = Config.splitDigits();
												digits[Config.digitCursor]++ ;
												if(digits[Config.digitCursor] > 9) {
													digits[Config.digitCursor] = 0;
												}
												Config.displayValue = Config.joinDigits(digits);
												// Raising a digit clamps the joined value to
												// maxValue; lowering also clamps it up to
												// minValue. For example, a joined 25 with maxValue
												// 20 becomes 20.
												if(Config.displayValue > Config.maxValue) {
													Config.displayValue = Config.maxValue;
												}
											} else
											if (wasKeyPressed(1, true)) {
												int [] digits = Config.splitDigits();
												digits[Config.digitCursor]-- ;
												if(digits[Config.digitCursor] < 0) {
													digits[Config.digitCursor] = 9;
												}
												Config.displayValue = Config.joinDigits(digits);
												if(Config.displayValue < Config.minValue) {
													Config.displayValue = Config.minValue;
												}
												if(Config.displayValue > Config.maxValue) {
													Config.displayValue = Config.maxValue;
												}
											} else
											if (wasKeyPressed(3, true)) {
												int [] digits = Config.splitDigits();
												Config.digitCursor++;
												if(Config.digitCursor == digits.length) {
													Config.digitCursor = 0;
												}
											} else
											if (wasKeyPressed(2, true)) {
												int [] digits = Config.splitDigits();
												Config.digitCursor--;
												if(Config.digitCursor < 0) {
													Config.digitCursor = digits.length-1;
												}
											}
											// Without a confirm key (9 or 4) the frame ends here,
											// and key 10 also leaves the dialog.
											if (!wasKeyPressed(9, true) && !wasKeyPressed(4, true)) {
												if (wasKeyPressed(10, true)) {
													itemScreen.pickingCount = false;
												}
												break;
											}
											Vector v = itemScreen.getActiveItems();
											
											if(v.size() > 0) {
												// On confirm, the amount is sent as command type 2,
												// and the player gets a copy of the item whose count
												// is minus that amount; entryIndex must be inside
												// the active list.
												Item selectedItem = (Item) v.elementAt(itemScreen.entryIndex);
												
												sendCommand(selectedItem, (byte) 2, Config.displayValue);
												Item newItem = new Item(selectedItem.kind);
												newItem.itemId = selectedItem.itemId;
												newItem.name = selectedItem.name;
												newItem.subId = selectedItem.subId;
												newItem.count = (short) -Config.displayValue;
												player.addItem(newItem);
												
											}
											
											itemScreen.actionMenuOpen = false;
											itemScreen.pickingCount = false;
											break;
										}
										
										// With no key acting, this screen redraws only every fifth
										// frame; each handled key below sets allowCache to true.
										Config.allowCache = ((lastTick % 5L) == 0L);
										// The keys are tested in order, and each branch ends with
										// break, so at most one navigation key acts per frame.
										if(!wasKeyPressed(9, true) && !wasKeyPressed(4, true)) {
											if(wasKeyPressed(0, true)) {
												if(itemScreen.actionMenuOpen) {
													itemScreen.actionIndex--;
													if(itemScreen.actionIndex < 0) {
														itemScreen.actionIndex = (byte) (itemScreen.actionLabels.length - 1);
													}
												} else {
													// Wraps to the last entry; an empty list gives -1,
													// which the later check raises to 0.
													itemScreen.entryIndex--;
													
													if(itemScreen.entryIndex < 0) {
														itemScreen.entryIndex = (byte) (itemScreen.getActiveItems().size() - 1);
														if(itemScreen.entryIndex >= itemScreen.getActiveItems().size()) {
															itemScreen.entryIndex = (byte) (itemScreen.getActiveItems().size() - 1);
														}
														if(itemScreen.entryIndex < 0) {
															itemScreen.entryIndex = (byte) 0;
														}
													}
												}
												Config.allowCache = true;
												break;
											}
											// Tabs wrap over Config.categoryNames; changing tabs
											// closes an open action menu and resets its index.
											if (wasKeyPressed(2, true)) {
												itemScreen.tab--;
												if(itemScreen.tab < 0) {
													itemScreen.tab = (byte) (Config.categoryNames.length - 1);
												}
												if(itemScreen.actionMenuOpen) {
													itemScreen.actionMenuOpen = false;
													itemScreen.actionIndex = 0;
												}
												Config.allowCache = true;
												break;
											}
											// Key 22 toggles showDetails and clears compareWorn, only while
											// no action menu is open.
											if(wasKeyPressed(22, true)) {
												if(!itemScreen.actionMenuOpen) {
													itemScreen.showDetails = !itemScreen.showDetails;
													itemScreen.compareWorn = false;
												}
												Config.allowCache = true;
												break;
											}
											if (wasKeyPressed(3, true)) {
												itemScreen.tab++;
												if(itemScreen.tab == Config.categoryNames.length) {
													itemScreen.tab = 0;
												}
												if(itemScreen.actionMenuOpen) {
													itemScreen.actionMenuOpen = false;
													itemScreen.actionIndex = 0;
												}
												Config.allowCache = true;
												break;
											}
											if (wasKeyPressed(1, true)) {
												if(itemScreen.actionMenuOpen) {
													itemScreen.actionIndex++;
													if(itemScreen.actionIndex == itemScreen.actionLabels.length) {
														itemScreen.actionIndex = 0;
													}
												} else {
													itemScreen.entryIndex++;
													if(itemScreen.entryIndex == itemScreen.getActiveItems().size()) {
														itemScreen.entryIndex = 0;
													}
												}
												Config.allowCache = true;
												break;
											}
											// Key 10 closes the whole screen when no action menu
											// is open. In the confirmation submenu (confirmMenu), it
											// restores the earlier action index from savedActionIndex and
											// rebuilds the menu.
											if (wasKeyPressed(10, true)) {
												if(itemScreen.actionMenuOpen) {
													if(!itemScreen.confirmMenu) {
														itemScreen.actionMenuOpen = false;
													} else {
														itemScreen.actionIndex = itemScreen.savedActionIndex;
														itemScreen.updateActionMenu();
													}
												} else {
													setScreen( null );
												}
												Config.allowCache = true;
												break;
											}
											// Key 21 toggles compareWorn only for a kind 3 item at the
											// current entry.
											if(wasKeyPressed(21, true)) {
												if(!itemScreen.actionMenuOpen) {
													itemScreen.showDetails = false;
													Vector v = itemScreen.getActiveItems();
													if(v.size() > 0) {
														Item currentItem = (Item) v.elementAt(itemScreen.entryIndex);
														if(currentItem.kind == 3) {
															itemScreen.compareWorn = !itemScreen.compareWorn;
														}
													}
												}
												Config.allowCache = true;
											}
											break;
										}
										// A confirm key with the action menu open runs the
										// selected label; with it closed, updateActionMenu is
										// called.
										if(itemScreen.actionMenuOpen) {
											Vector v = itemScreen.getActiveItems();
											if(v.size() > 0) {
												Item currentItem = (Item) v.elementAt(itemScreen.entryIndex);
												// The action is chosen by comparing the label text
												// with fixed strings, so labels built by
												// updateActionMenu must match these literals
												// exactly.
												String menuLabel = (String) itemScreen.actionLabels[itemScreen.actionIndex];
												if(menuLabel.equals("\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c")) {
													// The first two labels call use() on the player or
													// on the player's selected unit and close the menu.
													currentItem.use(player);
													itemScreen.actionMenuOpen = false;
												} else if(menuLabel.equals("\u0423\u0440\u043e\u0432\u0435\u043d\u044c \u0434\u043b\u044f \u043f\u0438\u0442\u043e\u043c\u0446\u0430 \u043a \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044e")) {
													currentItem.use(player.selectedUnit);
													itemScreen.actionMenuOpen = false;
												} else if(menuLabel.equals("\u0427\u0442\u043e\u0431\u044b \u043f\u0438\u0442\u043e\u043c\u0435\u0446 \u043f\u0438\u0442\u0430\u043d\u0438\u044f")) {
													// Sends packet type 0x8b carrying the selected
													// unit's id and the item's id.
													int unitId = player.selectedUnit.id;
													Object [] params = new Object [] {new Integer(unitId), new Integer(currentItem.itemId)};
													sendPacket((byte) 0x8b, params, false, 0L);
													Config.allowCache = true;
													itemScreen.actionMenuOpen = false;
												} else if(menuLabel.equals("\u041e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f")) {
													// Kind 3 items open a two-entry confirmation
													// submenu, with the current action index saved in
													// savedActionIndex. Other items open the digit dialog with
													// range 1 to the item's count, e.g. count 12 allows
													// 1 to 12.
													if(currentItem.kind == 3) {
														itemScreen.actionLabels = new String [] {"\u041e\u0442\u043c\u0435\u043d\u0430 \u043e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f", "\u041e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u043e \u043e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f"};
														itemScreen.savedActionIndex = itemScreen.actionIndex;
														itemScreen.actionIndex = 0;
														itemScreen.confirmMenu = true;
													} else {
														int counterElement = currentItem.count;
														int currentIndex = 1;
														Config.displayValue = currentIndex;
														Config.minValue = currentIndex;
														Config.maxValue = counterElement;
														Config.digitCursor = 0;
														itemScreen.pickingCount = true;
													}
													
												} else if(menuLabel.equals("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0432\u0441\u0435")) {
													itemScreen.actionLabels = new String [] {"\u041e\u0442\u043c\u0435\u043d\u0430 \u043e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f", "\u041e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u043e \u043e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f"};
													itemScreen.savedActionIndex = itemScreen.actionIndex;
													itemScreen.actionIndex = 0;
													itemScreen.confirmMenu = true;
												} else if (menuLabel.equals("\u041f\u0440\u043e\u0441\u043c\u043e\u0442\u0440")) {
													itemScreen.actionMenuOpen = false;
													itemScreen.showDetails = !itemScreen.showDetails;
													itemScreen.compareWorn = false;
													Config.allowCache = true;
												} else if (menuLabel.equals("\u041e\u0431\u043e\u0440\u0443\u0434\u043e\u0432\u0430\u043d\u0438\u0435")) {
													// For kind 3, the item moves into player.items at
													// its slot, the previously held item returns to the
													// list unless its kind is -1, a request is sent and
													// the screen closes.
													if(currentItem.kind == 3) {
														player.saveEquipment();
														if( player.items[currentItem.slot].kind != -1 ) {
															v.addElement( player.items[currentItem.slot] );
														}
														player.items[currentItem.slot] = currentItem;
														v.removeElement( currentItem );
														Config.sendEquipment();
														setScreen( null );
													}
													itemScreen.actionMenuOpen = false;
													itemScreen.compareWorn = false;
													itemScreen.showDetails = false;
													Config.allowCache = true;
												} else if (menuLabel.equals("\u041e\u0442\u043c\u0435\u043d\u0430 \u043e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f")) {
													itemScreen.actionIndex = itemScreen.savedActionIndex;
													itemScreen.updateActionMenu();
												} else if (menuLabel.equals("\u041e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u043e \u043e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f")) {
													// The second entry sends command type 2: for kind 3
													// with displayValue, adding a copy with count -1;
													// otherwise with the item's whole count, removing it
													// from the list.
													if(currentItem.kind == 3) {
														sendCommand(currentItem, (byte) 2, Config.displayValue);
														Item newItem = new Item(currentItem.kind);
														newItem.itemId = currentItem.itemId;
														newItem.subId = currentItem.subId;
														newItem.name = currentItem.name;
														newItem.count = -1;
														player.addItem(newItem);
														itemScreen.actionMenuOpen = false;
														itemScreen.pickingCount = false;
													} else {
														sendCommand(currentItem, (byte) 2, currentItem.count);
														v.removeElement(currentItem);
													}
													itemScreen.actionIndex = itemScreen.savedActionIndex;
													itemScreen.updateActionMenu();
													itemScreen.actionMenuOpen = false;
												}
											}
										} else {
											itemScreen.updateActionMenu();
										}
										
										Config.allowCache = true;
										break;
									case 7:
										currentScreen.updatePanel();
										break;
									case 8:
										// A stat screen: statRow is the selected row over
										// Config.statIds and firstStatRow is the first row of a
										// three-row window.
										Config levelScreen = currentScreen;
										
										Config.allowCache = ((lastTick % 5L) == 0L);
										
										if(wasKeyPressed(10, true)) {
											setScreen( null );
											Config.allowCache =  true;
											player.restoreStats();
											player.recalcStats();
										} else if(wasKeyPressed(0, true)) {
											levelScreen.statRow--;
											if(levelScreen.statRow < 0) {
												levelScreen.statRow = (byte) (Config.statIds.length - 1);
											}
											// Keep the cursor inside the three visible rows
											if(levelScreen.statRow < levelScreen.firstStatRow) {
												levelScreen.firstStatRow = levelScreen.statRow;
											}
											else if(levelScreen.statRow-3 >= levelScreen.firstStatRow) {
												levelScreen.firstStatRow = (byte) ((levelScreen.statRow-3)+1);
											}
											Config.allowCache =  true;
										} else if(wasKeyPressed(1, true)) {
											levelScreen.statRow++;
											if(levelScreen.statRow >= Config.statIds.length) {
												levelScreen.statRow = (byte) (0);
											}
											// Moving forward from 2 to 3 with firstStatRow 0 gives 3
											// >= 3, so firstStatRow becomes 1 and rows 1 to 3 show.
											if(levelScreen.statRow >= levelScreen.firstStatRow+3) {
												levelScreen.firstStatRow = (byte) ((levelScreen.statRow-3)+1);
											}
											else if(levelScreen.statRow < levelScreen.firstStatRow) {
												levelScreen.firstStatRow = levelScreen.statRow;
											}
											Config.allowCache =  true;
										} else if(wasKeyPressed(2, true)) {
											// Only the first four rows are stats; lowering refunds
											// a point but never goes below savedStats, and raising
											// needs a free skillPoint.
											if(levelScreen.statRow < 4) {
												Pet hero = player;
												if(hero.baseStats[levelScreen.statRow] > hero.savedStats[levelScreen.statRow]) {
													hero.baseStats[levelScreen.statRow]--;
													hero.rankLevel++;
													hero.recalcStats();
												}
												Config.allowCache =  true;
											}
										} else if(wasKeyPressed(3, true)) {
											if(levelScreen.statRow < 4) {
												Pet hero = player;
												if(hero.rankLevel != 0) {
													hero.baseStats[levelScreen.statRow]++;
													hero.rankLevel--;
													hero.recalcStats();
												}
												Config.allowCache =  true;
											}
										} else if(wasKeyPressed(9, true)) {
											// Accepting closes the screen and sends the four gains
											// since the save, e.g. saved 5 and current 7 sends 2.
											// Key 10 instead restores the stats.
											setScreen( null );
											Config.allowCache =  true;
											
											Pet hero = player;
											Config.sendStatPoints(
													hero.baseStats[0]-hero.savedStats[0],
													hero.baseStats[1]-hero.savedStats[1],
													hero.baseStats[2]-hero.savedStats[2],
													hero.baseStats[3]-hero.savedStats[3]);
										}
										
										break;
									case 11:
										// Scrolls 20 px per key, with a limit from rowCount
										// lines times lineHeight minus the visible area; keys 2/3
										// switch column between 0 and 1 and rebuild the rows.
										Config textScreen = currentScreen;
										if (wasKeyPressed(0, true)) {
											if (textScreen.scrollOffset > 0) {
												textScreen.scrollOffset -= 20;
												textScreen.scrollOffset = (textScreen.scrollOffset > 0) ? textScreen.scrollOffset : 0;
											}
										} else if (wasKeyPressed(1, true)) {
											int textAreaHeight = screenHeight - Config.titleHeight - 3 - Config.fontAscent - 5 - 6 - 2;
											int maxTextScroll = textScreen.rowCount * Config.lineHeight - textAreaHeight;
											if(textScreen.scrollOffset < maxTextScroll) {
												textScreen.scrollOffset += 20;
												textScreen.scrollOffset = Math.min(textScreen.scrollOffset, maxTextScroll);
											}
										}
										else if(wasKeyPressed(2, true)) {
											if(textScreen.column == 1 ) {
												textScreen.column = 0;
												textScreen.buildRows(textScreen.column);
											}
										} else if(wasKeyPressed(3, true)) {
											if(textScreen.column == 0 ) {
												textScreen.column = 1;
												textScreen.buildRows(textScreen.column);
											}
										} else if(wasKeyPressed(10, true)) {
											setScreen( null );
											
										}
										
										break;
									default:
										break;
								}
							}
							// On menu frames a repaint happens only when a handler or the
							// every-fifth-frame rule set allowCache.
							needsRepaint = Config.allowCache;
						} else if (!awaitingInput) {
							if (activeMenu >= 0) {
								tick();
							} else {
								byte eventResult ;
								// Results 1 and 3 end the update part of the frame at once; result
								// 2 only skips handleHotkeys.
								if((eventResult = processEventQueue(false)) == 1 || eventResult == 3) {
									break frameUpdate;
								}
								if(eventResult != 2) {
									handleHotkeys();
								}
					
								// The task engine skips frames in a team the player does not lead
								// while teamOrder is nonzero; the same condition at the triggers
								// step suppresses triggers, commands and the script.
								if(inTeam == true && leadsTeam == false && teamOrder != 0) {
									taskEngine.setSkipFrames( true );
								}
								else {
									taskEngine.setSkipFrames( false );
								}
								
								// Update order is player, active objects, units, cached sprites
								// whose teamRole is 0, demo movement, then deferred actors; the
								// camera is clamped after all of them have moved.
								player.tick(frameTime, this);
						
								if (activeObjects != null) {
									for (int i = 0; i < activeObjects.length; i++) {
										activeObjects[i].update(frameTime, this);
									}
								}				
						
								if (units != null) {
									for (int i = 0; i < units.length; i++) {
										units[i].update(frameTime, this);
									}
								}
					
								Enumeration enumeration = actorsById.elements();
								while(enumeration.hasMoreElements()) {
									Actor actor = (Actor) enumeration.nextElement();
									if (actor.teamRole == 0) {
										actor.update(frameTime, this);
									}
								}
					
								if(inTeam == true) {
									updateUnitMovement();
								}
								
								for (int i = 0; i < teamMembers.size(); i++) {
									Actor deferred = (Actor) teamMembers.elementAt(i);
									deferred.update(frameTime, this);
								}
					
								clampCamera();
								if(inTeam == false || leadsTeam == true || teamOrder == 0) {
									updateTriggers();
									processCommands();
									checkResourceTriggers();
									runScript();
								}		
							}
							
							// 3 * 60 * 1000 is 180000 ms between time-seed sends.
							long now = System.currentTimeMillis();
	
							// Runs at most once every 3 minutes
							if (now - this.lastPeriodicTime > 3 * 60 * 1000) {
								this.lastPeriodicTime = now;
								sendTimeSeed();
							}
						}
					} finally {
						// Runs even when the frame breaks out early or throws, so cooldowns, frame
						// timers and chat always advance once per frame.
						updateCooldowns();
						checkResync();
						updateChat();
					}
				}

				if (Controller.snapshotPending) {
					// Sends packet 0x37 with the level, the player's x and y, the task snapshot
					// bytes and false, then pauses 50 ms.
					byte [] taskData = taskEngine.snapshot();
					Config.exitRequested = false;	
					Object [] params = new Object [] {new Short( currentLevel ), new Short( player.x ), new Short( player.y ), taskData, new Boolean( false )};
					sendPacket((byte) 0x37, params, false, 0L);
					try {
						Thread.sleep(50L);
					} catch (InterruptedException e) {}
				}
				
				if(needsRepaint || chatActive) {
					// The render list is rebuilt only with no menu open (or one awaiting a reply)
					// and when activeMenu is negative.
					if(currentMenu == null || currentMenu.awaitingReply) {
						if (activeMenu < 0) {
							buildRenderList();
						}
					}
					// The map image is made only in debug mode and only while mapBuffer is null.
					if(bufferEnabled && mapBuffer == null) {
						if( Config.stageActive == true) {
							createMapImage();
						}
					}
					
					repaint();
					// serviceRepaints waits for the paint to finish, so the frameTime measured
					// next includes drawing.
					serviceRepaints();
					
				}
				lastTick++;
				frameTime = System.currentTimeMillis() - startTime;
				
				// delayTimer counts down by at least 75 ms per frame, and -1 means idle; e.g. 200
				// with 40 ms frames goes 125, 50, -25, then is set to -1.
				if(player != null && player.delayTimer != -1) {
					if(frameTime < 75L) {
						player.delayTimer -= 75L;
					}
					else {
						player.delayTimer -= frameTime;
					}
					if(player.delayTimer <= 0) {
						player.delayTimer = -1;
					}
					
				}
			} catch (Throwable e) {
				// A failed frame still repaints; frameTime keeps the previous frame's value
				// because the measurement was skipped.
				if(bufferEnabled && mapBuffer == null) {
					if( Config.stageActive == true) {
						createMapImage();
					}
				}
				
				repaint();
			} finally {
				// Pads each frame to 75 ms, e.g. a 30 ms frame sleeps 45 ms; slower frames sleep 1
				// ms so other threads still get to run.
				if (frameTime < 75L) {
					// 75L == Limits framerate to 20 FPS
					try {
						Thread.sleep(75L - frameTime);
					}
					catch (InterruptedException e) {
						// ignore
					}
				}
				else {
					try {
						Thread.sleep(1L);
					}
					catch (InterruptedException e) {
						// ignore
					}
				}
			}
		}
		
	}

    /*
     * Runs the shared static state of a full-screen canvas game: it times resync requests and unit
     * cooldowns, serialises values into typed packets, keeps player status tables, draws status icons
     * and scrolls chat messages through a strip at the bottom of the screen. updateChat pulls unshown
     * messages from chatMessages and then privateMessages, wraps them into chatLines and advances chatScrollY,
     * which drawChat reads to place each line. sendPacket either sends a packet now through
     * Config.send or puts it on PacketSender.outgoing. Timers run on frameTime, and any frame shorter
     * than 75 counts as 75.
     */
// Main game canvas: chat ticker, packet serialization, status icons and message queues.

  
  /**
   * Running total of frame time, at least 75 per frame, that checkResync compares against
   * 10000.
   */
  private static short resyncTimer;
  
  public static long timeStamp;
  
  private static int selectionIndex = 0;
  
  private static int animFrame = 0;
  
  private static int[][] cellGrid = null;
  
  /**
   * Shows the canvas first if something else is current, so the new screen is drawn on a visible
   * canvas.
   */
  public static void setScreen(Config screen)
  {
    if (instance != null && !instance.isShown()) {
      display.setCurrent(instance);
    }
    currentMenu = screen;
    System.gc();
  }
  
  /**
   * Does nothing unless Config.stageActive is set. With 75-unit frames, resyncTimer passes 10000 on the
   * 134th call (134 × 75 = 10050).
   */
  private static void checkResync()
  {
    if (!Config.stageActive) {
      return;
    }
    boolean needsReset = false;
    // Resync after 10 seconds of accumulated time or when the player drifts from its anchor
    if (((resyncTimer = (short)(resyncTimer + (frameTime < 75L ? 75L : frameTime))) > 10000) || (
      Math.abs(player.savedX - player.x) > 50) || (
      Math.abs(player.savedY - player.y) > 50) || 
      player.savedLevel != currentLevel) {
      needsReset = true;
    }
    if (needsReset) {
      sendResetRequest();
    }
  }
  
  /**
   * Works in two passes: first it counts down every positive cooldown, then it restarts each unit
   * whose cooldown has reached zero or below and drops its entry. Entries that match no unit stay
   * in the table.
   */
  private static void updateCooldowns()
  {
    if (cooldowns == null) {
      return;
    }
    for (Enumeration keys = cooldowns.keys(); keys.hasMoreElements();)
    {
      Integer key = (Integer)keys.nextElement();
      int remaining;
      if ((remaining = ((Integer)
        cooldowns.get(key)).intValue()) > 0) {
        // Only the value of a key that already exists is replaced, so the table's key set stays
        // the same while it is being enumerated.
        cooldowns.put(key, new Integer((int)(remaining - (
          frameTime < 75L ? 75L : 
          frameTime))));
      }
    }
    Vector path;
    for (int j = 0; (units != null) && (j < units.length); j++)
    {
      Actor actor;
      Integer cooldown;
      int remaining;
      if (((actor = units[j]) != null) && (
        (cooldown = (Integer)cooldowns.get(new Integer(actor.objectId))) != null) && (
        (remaining = cooldown.intValue()) <= 0))
      {
        actor.active = true;
        // Restarts path following at step 1, with element 0 taken as the start point.
        actor.pathIndex = 1;
        actor.pathStep = 1;
        if ((path = actor.path) != null)
        {
          // -2 keeps the current position instead of jumping back to the path start
          if (remaining != -2)
          {
            int start;
            // Each path point is packed as column in the high 16 bits and row in the low 16;
            // 0x00050003 gives col 5 and row 3.
            actor.col = ((start = ((Integer)path.elementAt(0)).intValue()) >> 16);
            actor.row = (start & 0xFFFF);
          }
          // The cell is recomputed only when cellWidth is non-zero, which avoids a division by
          // zero before the cell size is known.
          if (cellWidth != 0)
          {
            actor.cellX = ((byte)(actor.col / cellWidth));
            actor.cellY = ((byte)(actor.row / cellHeight));
          }
        }
        cooldowns.remove(new Integer(actor.objectId));
      }
    }
  }
  
  /**
   * Builds a type 33 packet: the action byte, then a kind tag and fields that depend on item.kind.
   * Kind 1 sends the name instead of an id, and kind 3 sends subId instead of the amount. Any
   * other kind sends only the action. Returns the sent size, or -1 on IOException.
   */
  public static int sendCommand(Item item, byte action, int amount)
  {
    int result = -1;
    try
    {
      Packet packet;
      (packet = new Packet((byte)33)).writeByte(action);
      switch (item.kind)
      {
      case 0: 
        packet.writeByte((byte)0);
        packet.writeInt(item.itemId);
        packet.writeInt(amount);
        break;
      case 1: 
        packet.writeByte((byte)1);
        packet.writeString(item.name);
        packet.writeInt(amount);
        break;
      case 2: 
        packet.writeByte((byte)2);
        packet.writeInt(item.itemId);
        packet.writeInt(amount);
        break;
      case 3: 
        packet.writeByte((byte)3);
        packet.writeInt(item.itemId);
        packet.writeInt(item.subId);
        break;
      default:
        break;
      }
      packet.finish();
      Config.send(packet);
      result = packet.messageId;
    }
    catch (IOException e){}
    return result;
  }
  
  // Writes each value with its type tag; queued packets are handed to PacketSender instead of sent now.
  public static int sendPacket(byte type, Object[] values, boolean queue, long queueKey)
  {
    Packet packet = new Packet(type);
    try
    {
      for (int i = 0; i < values.length; i++)
      {
        Object value;
        if ((value = values[i]) instanceof Long)
        {
          packet.writeLong(((Long)value).longValue());
        }
        else if ((value instanceof long[]))
        {
          long[] longs;
          // Tag 21 marks a long[], and each element takes 8 bytes.
          packet.writer.writeByte(21);
          if ((longs = (long[])value) == null)
          {
            packet.writer.writeByte(0);
            packet.writer.writeByte(0);
          }
          else
          {
            packet.writer.writeByte((byte)(longs.length >> 8));
            packet.writer.writeByte((byte)longs.length);
            for (int j = 0; j < longs.length; j++)
            {
              packet.writer.writeByte((byte)(longs[j] >> 56));
              packet.writer.writeByte((byte)(longs[j] >> 48));
              packet.writer.writeByte((byte)(longs[j] >> 40));
              packet.writer.writeByte((byte)(longs[j] >> 32));
              packet.writer.writeByte((byte)(longs[j] >> 24));
              packet.writer.writeByte((byte)(longs[j] >> 16));
              packet.writer.writeByte((byte)(longs[j] >> 8));
              packet.writer.writeByte((byte)longs[j]);
            }
          }
          // Array branches write to the writer directly, so they must raise itemCount themselves
          // as the typed write methods do.
          packet.itemCount++;
        }
        else if ((value instanceof Integer))
        {
          packet.writeInt(((Integer)value).intValue());
        }
        else if ((value instanceof int[]))
        {
          packet.writeIntArray((int[])value);
        }
        else if ((value instanceof Short))
        {
          packet.writeShort(((Short)value).shortValue());
        }
        else if ((value instanceof short[]))
        {
          short[] shorts;
          // Tag 22 marks a short[], and each element takes 2 bytes.
          packet.writer.writeByte(22);
          if ((shorts = (short[])value) == null)
          {
            packet.writer.writeByte(0);
            packet.writer.writeByte(0);
          }
          else
          {
            packet.writer.writeByte((byte)(shorts.length >> 8));
            packet.writer.writeByte((byte)shorts.length);
            for (int k = 0; k < shorts.length; k++)
            {
              packet.writer.writeByte((byte)(shorts[k] >> 8));
              packet.writer.writeByte((byte)shorts[k]);
            }
          }
          packet.itemCount++;
        }
        else if ((value instanceof Byte))
        {
          packet.writeByte(((Byte)value).byteValue());
        }
        else if ((value instanceof byte[]))
        {
          packet.writeBytes((byte[])value);
        }
        else if ((value instanceof Boolean))
        {
          packet.writeBoolean(((Boolean)value).booleanValue());
        }
        else if ((value instanceof boolean[]))
        {
          boolean[] flags;
          // Tag 17 marks a boolean[], and each flag takes one byte, 1 or 0.
          packet.writer.writeByte(17);
          if ((flags = (boolean[])value) == null)
          {
            packet.writer.writeByte(0);
            packet.writer.writeByte(0);
          }
          else
          {
            packet.writer.writeByte((byte)(flags.length >> 8));
            packet.writer.writeByte((byte)flags.length);
            for (int m = 0; m < flags.length; m++) {
              packet.writer.writeByte(flags[m] ? 1 : 0);
            }
          }
          packet.itemCount++;
        }
        else
        {
          if ((value instanceof Character))
          {
            char c = ((Character)value).charValue();
            // Tag 3 marks a single char; the high byte is
            // written first.
            packet.writer.writeByte(3);
            packet.writer.writeByte((byte)(c >> 8));
            packet.writer.writeByte((byte)c);
            packet.itemCount++;
          }
          else if ((value instanceof char[]))
          {
            char[] chars;
            // Tag 19 marks a char[], and each char takes 2 bytes.
            packet.writer.writeByte(19);
            if ((chars = (char[])value) == null)
            {
              packet.writer.writeByte(0);
              packet.writer.writeByte(0);
            }
            else
            {
              packet.writer.writeByte((byte)(chars.length >> 8));
              packet.writer.writeByte((byte)chars.length);
              for (int n = 0; n < chars.length; n++)
              {
                packet.writer.writeByte((byte)(chars[n] >> 8));
                packet.writer.writeByte((byte)chars[n]);
              }
            }
            packet.itemCount++;
          }
          else if ((value instanceof String))
          {
            packet.writeString((String)value);
          }
          else
          {
            String[] strings;
            if ((value instanceof String[]))
            {
              // Tag 23 marks a String[]; null entries are written as empty strings with writeUTF.
              packet.writer.writeByte(23);
              if ((strings = (String[])value) == null)
              {
                packet.writer.writeByte(0);
                packet.writer.writeByte(0);
              }
              else
              {
                packet.writer.writeByte((byte)(strings.length >> 8));
                packet.writer.writeByte((byte)strings.length);
                for (int s = 0; s < strings.length; s++) {
                  packet.writer.writeUTF(strings[s] == null ? "" : strings[s]);
                }
              }
              packet.itemCount++;
            }
          }
        }
      }
      // The packet is finished before it is queued, so a queued packet is already complete.
      packet.finish();
      if (queue)
      {
        packet.key = queueKey;
        // A packet is queued only if an equal one is not already waiting or sent and a connection
        // exists. Either way the caller gets -1, the same value as an IOException.
        if ((!PacketSender.outgoing.contains(packet)) && (!PacketSender.sentPackets.contains(packet)) && (
          Config.activeConnection != null)) {
          PacketSender.outgoing.addElement(packet);
        }
        return -1;
      }
      Config.send(packet);
      return packet.messageId;
    }
    catch (IOException e)
    {
      return -1;
    }
  }
  
  /**
   * Interleaves the two parallel tables into 16 bytes of pairs, so the table starts 1,3,1,7 and
   * sends it as one type 73 packet. Send errors are ignored.
   */
  public static void sendRecordTable()
  {
    byte[] table = new byte[16];
    for (int i = 0; i < recordKinds.length; i++)
    {
      table[(i << 1)] = recordKinds[i];
      table[((i << 1) + 1)] = keyCodes[i];
    }
    try
    {
      Packet packet;
      (packet = new Packet((byte)73)).writeBytes(table);
      packet.finish();
      Config.send(packet);
    }
    catch (IOException e) {}
  }
  
  /**
   * Runs only in debug mode. When no message is showing it takes the first unshown one, checking
   * chatMessages before privateMessages, then scrolls it one pixel per call until it has moved off the
   * top.
   */
  private static void updateChat()
  {
    if (!Config.stageActive) {
      return;
    }
    if (chatLines == null)
    {
      ItemInfo message;
      if (((message = takeUnsentMessage(chatMessages)) == null) && (
        (message = takeUnsentMessage(privateMessages)) == null)) {
        if (chatActive)
        {
          // Set only when the last message finishes and nothing more is waiting.
          needsRepaint = true;
          chatActive = false;
          return;
        }
        chatActive = false;
        return;
      }
      // The sender and the text are joined by a separator character and wrapped to 20 pixels
      // narrower than the screen. The colour is looked up in TileSet.palette using intData[3].
      chatLines = wrapLines(new StringBuffer().append(message.stringData[0]).append("\uff1a").append(message.stringData[1]).toString(), screenWidth - 20, Config.font);
      chatColor = TileSet.palette[message.intData[3]];
      // Starting negative puts the first line about half a font height above the bottom edge,
      // because drawChat draws at top minus chatScrollY and top is 36 above the bottom.
      chatScrollY = (-36 + Config.font.getHeight() / 2);
      chatTicks = 0;
      chatActive = true;
    }
    // chatTicks is reset every time, so this branch runs on every call.
    if (++chatTicks > 0)
    {
      chatTicks = 0;
      chatScrollY++;
    }
    // The message is released once its last line has scrolled past the strip top, and the next
    // call takes a new one.
    if (chatScrollY > chatLines.length * Config.font.getHeight()) {
      chatLines = null;
    }
  }
  
  /**
   * Drops the oldest entry only when the list already has more than 20, so the list settles at 21
   * entries.
   */
  public static void addRecentMessage(Vector messages, ItemInfo message)
  {
    if (messages.size() > 20) {
      messages.removeElementAt(0);
    }
    messages.addElement(message);
  }
  
  /**
   * Each status is a three-element array of name, status text and level, and starts out as
   * "Offline".
   */
  public static void putPlayerStatus(Integer playerId, short level, String name)
  {
    playerStatuses.put(playerId, new String[] { name, "Offline", String.valueOf(level) });
  }
  
  public static void putPlayerName(Integer playerId, String name)
  {
    playerNames.put(playerId, name);
  }
  
  /**
   * Changes only ids already added through putPlayerStatus; unknown ids are ignored. The level is
   * replaced only when updateLevel is true.
   */
  public static void updatePlayerStatus(int playerId, short level, boolean online, boolean updateLevel)
  {
    Integer key = new Integer(playerId);
    String[] status;
    if ((status = (String[])playerStatuses.get(key)) != null)
    {
      if (online) {
        status[1] = "\u041e\u043d\u043b\u0430\u0439\u043d";
      } else {
        status[1] = "Offline";
      }
      if (updateLevel) {
        status[2] = String.valueOf(level);
      }
    }
  }
  
  /**
   * Walks the keys or values in Hashtable enumeration order to the given position. An index at or
   * past the size, or a negative index, gives null.
   */
  public static Object getEntryAt(Hashtable table, int index, boolean useKeys)
  {
    Object result = null;
    if (index < table.size())
    {
      Enumeration entries;
      if (useKeys) {
        entries = table.keys();
      } else {
        entries = table.elements();
      }
      int i = 0;
      while (entries.hasMoreElements())
      {
        Object entry = entries.nextElement();
        if (i == index) {
          return entry;
        }
        i++;
      }
      return result;
    }
    return result;
  }
  
  /**
   * The icon must be 0 to 2 and iconImages must be loaded, because the reserved width is read from
   * the icon's image.
   */
  public static void activateIcon(byte icon)
  {
    iconStates[icon] = 1;
    iconTimeouts[icon] = 300000L;
    iconDurations[icon] = 300000L;
    iconWidths[icon] = ((short)iconImages[icon].getWidth());
  }
  
  public static void deactivateIcon(byte icon)
  {
    iconStates[icon] = 0;
    iconTimeouts[icon] = 0L;
    iconDurations[icon] = 0L;
    iconWidths[icon] = 0;
  }
  
  // Icons are laid out from the right edge; state 1 means the icon is currently drawn
  private static void drawIcons(Graphics graphics)
  {
    // Each active icon reserves its width plus 2 pixels, leftwards from the right edge. With
    // widths 16 and 20, the icons sit at screenWidth-18 and screenWidth-40.
    int offset = 0;
    for (int j = 0; j < iconStates.length; j++) {
      if (iconStates[j] != 0)
      {
        offset += iconWidths[j] + 2;
        if (iconStates[j] == 1) {
          graphics.drawImage(iconImages[j], screenWidth - offset, 0, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }
  
  /**
   * Returns the first message whose intData[4] is 0 and sets that flag to 1, so each message is
   * shown only once. Returns null if all have been shown.
   */
  private static ItemInfo takeUnsentMessage(Vector messages)
  {
    ItemInfo info = null;
    for (int i = 0; i < messages.size(); i++) {
      if ((info = (ItemInfo)messages.elementAt(i)).intData[4] == 0)
      {
        info.intData[4] = 1;
        break;
      }
      info = null;
    }
    return info;
  }
  
  /**
   * Always draws the 36-pixel background strip. Text is clipped to a 32-pixel band inside it, and
   * the caller's clip is put back afterwards.
   */
  private void drawChat(Graphics graphics)
  {
    int top = getHeight() - 36;
    Config.fillStripedRect(graphics, -1610612736, 0, top, screenWidth, 36);
    if (chatLines != null)
    {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(0, top + 2, screenWidth, 32);
      graphics.setFont(Config.font);
      int minY = top - Config.font.getHeight();
      int maxY = getHeight();
      graphics.setFont(Config.font);
      int count = chatLines.length;
      for (int line = 0; line < count; line++)
      {
        int y;
        // Lines more than one font height above the strip, or below the screen, are skipped.
        if (((y = top - chatScrollY + line * Config.font.getHeight()) <= maxY)&&(y >= minY))
        {
          graphics.setColor(chatColor);
          graphics.drawString(chatLines[line], 9, y, Graphics.TOP | Graphics.LEFT);
        }
      }
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }
  
  /**
   * In a team with debug on, key 10 sends a type 44 packet with teamId. Its final
   * byte is 0 for team order 1 and 1 for team order 0, and nothing is sent for other orders.
   * Outside a team, as its leader, or at team order 0, keys 11 and up run the
   * entries of hotkeyCommands, key 4 sends a touch command, key 9 opens a new menu and the player
   * reads input. Otherwise only the limitedHotkeyCommands entries are handled.
   */
  private static void handleHotkeys()
  {
    if (inTeam)
      if (Config.stageActive)
        if (wasKeyPressed(10, true))
          if (!player.pendingStand) {
            if (!leadsTeam) {
              if (teamOrder == 1)
              {
                sendPacket((byte)44, new Object[] { new Integer(teamId), new Integer(0), new Byte((byte)0) }, false, 0L);
              }
              else if (teamOrder == 0)
              {
                sendPacket((byte)44, new Object[] { new Integer(teamId), new Integer(0), new Byte((byte)1) }, false, 0L);
              }
            }
          }
    if ((!inTeam) || (leadsTeam) || (teamOrder == 0))
    {
      for (int j = 0; j < hotkeyCommands.length; j++)
      {
        String command;
        if (wasKeyPressed(11 + j, true)) {
          // An empty entry means that key has no command.
          if (!(command = hotkeyCommands[j]).equals(""))
          {
            new Config((byte)3).handleCommand(command);
          }
        }
      }
      if (wasKeyPressed(4, true)) {
        // The touch command is sent only for a positive Actor.nearestId.
        if (Actor.nearestId > 0)
        {
          sendPacket((byte)81, new Object[] { new StringBuffer().append("touch ").append(String.valueOf(Actor.nearestId)).toString() }, false, 0L);
        }
      }
      if (wasKeyPressed(9, true))
      {
        setScreen(new Config((byte)3));
      }
      if (player != null) {
        player.handleInput();
      }
    }
    else
    {
      for (int j = 0; j < limitedHotkeyCommands.length; j++)
      {
        String command;
        if (wasKeyPressed(11 + j, true)) {
          if (!(command = limitedHotkeyCommands[j]).equals(""))
          {
            new Config((byte)3).handleCommand(command);
          }
        }
      }
    }
  }

    /*
     * Drives a full-screen game canvas whose state is held in static fields that the rest of the
     * program shares: the display, the player, the unit array, timing values and a queue of pending
     * ItemInfo events. Each call to processEventQueue handles only the event at the head of
     * eventQueue, dispatching on its type. Timed events count their own fields down by the frame time,
     * with a floor of 75 ms per call. Key-driven events wait for wasKeyPressed and then remove
     * themselves. Resource events wait on taskEngine.isReady, and many handlers send packets through
     * sendPacket or move to another Config screen through setScreen.
     */

    public static long lastFrameTime;
    public static Hashtable resourceTable = new Hashtable();
    /**
     * X position of the scrolling minimap caption; kept per instance and moved by 2 pixels each
     * painted frame.
     */
    private static int captionX = 0;
    private static Graphics bufferGraphics;

    // Runs the event at the head of the queue and returns its state
    // (3 while it still waits for its resource).
    private static byte processEventQueue(boolean specialOnly) {
        // An open menu (activeMenu above -1) freezes all event handling until it closes.
        if(eventQueue.size() == 0 || activeMenu > -1)
            return 0;
        ItemInfo pendingEvent = (ItemInfo)eventQueue.elementAt(0);
        // When specialOnly is true, only events with a script code (hasCode) run. Any other head event returns 0
        // untouched and stays in place.
        if(specialOnly && !pendingEvent.hasCode)
            return 0;
        // Only events that have not started (flags 0) are checked against the player's bounds.
        // Once a resource event sets flags to 1 or 3, it runs to its end even if the player walks
        // out of its range.
        if(pendingEvent.flags == 0) {
            int eventRange[];
            if((eventRange = pendingEvent.range) != null) {
                // the near bounds: a talk event (6) opens while they, not the body, reach the object
                int nearBounds[] = player.getNearBounds();
                if(!rectsIntersect(eventRange[0], eventRange[1], eventRange[2], eventRange[3], nearBounds[0], nearBounds[1], nearBounds[2], nearBounds[3])) {
                    removeEvent(pendingEvent);
                    return 0;
                }
            }
        }
        switch(pendingEvent.type) {
        case 0:
            Config loader;
            (loader = new Config((byte)2)).leftLevel = currentLevel;
            loader.levelId = (short)pendingEvent.intData[0];
            // If the target is the current level, no screen change happens. Instead a type-13
            // event with counter 10 is queued. It moves the player on its 6th call, when the
            // counter reads 5, and removes itself on its 11th call, when the counter drops to -1.
            if(loader.leftLevel == loader.levelId) {
                ItemInfo scrollEvent;
                (scrollEvent = new ItemInfo(13, 3, 0)).intData[0] = pendingEvent.intData[1];
                scrollEvent.intData[1] = pendingEvent.intData[2];
                scrollEvent.intData[2] = 10;
                enqueueEvent(scrollEvent);
            } else {
                // Two negative cell values mean no target cell, so channel and dragSlot become -1
                // and autoRepeat keeps its default.
                if(pendingEvent.intData[1] < 0 && pendingEvent.intData[2] < 0) {
                    loader.levelX = -1;
                    loader.levelY = -1;
                } else {
                    loader.levelX = (short)pendingEvent.intData[1];
                    loader.levelY = (short)pendingEvent.intData[2];
                    loader.levelInCells = pendingEvent.intData[3] == 1;
                }
                byte taskData[] = taskEngine.snapshot();
                Config.exitRequested = false;
                // Sends the current level, the player position and the task data before leaving
                // the level, so these reflect where the player stood.
                Object args[] = {new Short(currentLevel), new Short(player.x), new Short(player.y), taskData, new Boolean(false)};
                sendPacket((byte)55, args, false, 0L);
                try {
                    // Blocks the calling thread for 50 ms before the screen is switched. An
                    // interruption only shortens the wait.
                    Thread.sleep(50L);
                }
                catch(InterruptedException e) {
                }
                rebuildUnitMap();
                Config.stageActive = false;
                setScreen(loader);
                // Brings the canvas back to the front after setScreen, so the new Config state is
                // drawn on it.
                display.setCurrent(instance);
            }
            removeEvent(pendingEvent);
            break;

        case 1:
            if(wasKeyPressed(4, true) || wasKeyPressed(9, true)) {
                // Type 1 pages through the array in objectData[1]. intData[0] is the first shown
                // index and intData[2] the count on the current page. With 8 items and 3 per page,
                // k goes 3, then 6, then 9, and 9 is at least 8, so the event ends.
                int k = pendingEvent.intData[0] + pendingEvent.intData[2];
                pendingEvent.intData[2] = countGroups((Object[])pendingEvent.objectData[1], k, 3);
                if(k >= ((Object[])pendingEvent.objectData[1]).length) {
                    removeEvent(pendingEvent);
                    clearKeyState();
                } else {
                    pendingEvent.intData[0] = k;
                }
            }
            break;

        case 2:
            if(wasKeyPressed(9, true) || wasKeyPressed(4, true) || pendingEvent.intData[0] < 0) {
                removeEvent(pendingEvent);
                clearKeyState();
            } else {
                // Counts down intData[0] in milliseconds by at least 75 per call. The below-zero
                // test runs before the subtraction, so 1000 ms at 50 ms frames takes 14
                // subtractions and ends on the 15th call.
                pendingEvent.intData[0] -= frameTime > 75L ? frameTime : 75L;
            }
            break;

        case 3:
            if(wasKeyPressed(12, true)) {
                // A digit key only selects if it is within the option count in intData[0].
                // Otherwise the event stays and waits for another key.
                if(pendingEvent.intData[0] >= 1) {
                    selectedIndex = 1;
                    removeEvent(pendingEvent);
                }
            } else
            if(wasKeyPressed(13, true)) {
                if(pendingEvent.intData[0] >= 2) {
                    selectedIndex = 2;
                    removeEvent(pendingEvent);
                }
            } else
            if(wasKeyPressed(14, true)) {
                if(pendingEvent.intData[0] >= 3) {
                    selectedIndex = 3;
                    removeEvent(pendingEvent);
                }
            } else
            if(wasKeyPressed(15, true)) {
                if(pendingEvent.intData[0] >= 4) {
                    selectedIndex = 4;
                    removeEvent(pendingEvent);
                }
            } else
            if(wasKeyPressed(16, true)) {
                if(pendingEvent.intData[0] >= 5) {
                    selectedIndex = 5;
                    removeEvent(pendingEvent);
                }
            } else
            if(wasKeyPressed(17, true)) {
                if(pendingEvent.intData[0] >= 6) {
                    selectedIndex = 6;
                    removeEvent(pendingEvent);
                }
            } else
            if(wasKeyPressed(18, true)) {
                if(pendingEvent.intData[0] >= 7) {
                    selectedIndex = 7;
                    removeEvent(pendingEvent);
                }
            } else
            if(wasKeyPressed(19, true)) {
                if(pendingEvent.intData[0] >= 8) {
                    selectedIndex = 8;
                    removeEvent(pendingEvent);
                }
            } else
            if(wasKeyPressed(20, true)) {
                if(pendingEvent.intData[0] >= 9) {
                    selectedIndex = 9;
                    removeEvent(pendingEvent);
                }
            } else
            if(wasKeyPressed(11, true)) {
                if(pendingEvent.intData[0] >= 10) {
                    selectedIndex = 0;
                    removeEvent(pendingEvent);
                }
            } else
            if(wasKeyPressed(9, true))
                if(pendingEvent.intData[3] == 1) {
                    pendingEvent.intData[3] = 0;
                    pendingEvent.intData[2] = 0;
                } else
                if(pendingEvent.objectData.length > 7)
                    if(pendingEvent.intData[2] + 7 < pendingEvent.objectData.length)
                        pendingEvent.intData[2] += 7;
                    else
                        pendingEvent.intData[3] = 1;
            break;

        case 4:
            if(wasKeyPressed(4, true) || wasKeyPressed(9, true) || pendingEvent.intData[0] < 0) {
                removeEvent(pendingEvent);
                clearKeyState();
            } else {
                pendingEvent.intData[0] -= frameTime > 75L ? frameTime : 75L;
            }
            break;

        case 5:
            activeIndex = pendingEvent.intData[0];
            Config battleLoader = new Config((byte)2);
            // An idle unit, or a team leader with a nonzero teamOrder, opens sub-state
            // 52. Every other unit opens sub-state 50.
            if(units[pendingEvent.intData[0]].idle || inTeam && teamOrder != 0 && leadsTeam)
                battleLoader.stage = 52;
            else
                battleLoader.stage = 50;
            battleLoader.unitIndex = pendingEvent.intData[0];
            setScreen(battleLoader);
            removeEvent(pendingEvent);
            break;

        case 6:
            if(wasKeyPressed(4, true) || wasKeyPressed(9, true)) {
                removeEvent(pendingEvent);
                clearKeyState();
                Actor actor;
                // Records the looked-up index in lastIndex whether or not the item is idle. Only
                // idle items lead to info or a request.
                if((actor = findItem(lastIndex = pendingEvent.intData[1])).idle) {
                    if(actor.tag == 1) {
                        showMessage(7, pendingEvent.intData[1], "");
                    } else {
                        int l = pendingEvent.intData[1];
                        // The local array is the same array as Config.pendingRequest. It holds the
                        // sendPacket result, the item index and 60000.
                        int request[] = Config.pendingRequest = new int[3];
                        Object args[] = {new Integer(l)};
                        request[0] = sendPacket((byte)23, args, false, 0L);
                        Config.pendingRequest[1] = l;
                        Config.pendingRequest[2] = 60000;
                    }
                }
            } else
            if(wasKeyPressed(10, true)) {
                removeEvent(pendingEvent);
                clearKeyState();
            }
            break;

        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 16:
        case 17:
        case 18:
        case 19:
        case 24:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 33:
        case 34:
        case 35:
        case 36:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
            // All these types share one handler. Each waits until taskEngine reports the event's
            // code ready.
            int code = pendingEvent.getCode();
            if(taskEngine.hasTask(code, false)) {
                pendingEvent.flags = 1;
                // intData[1] marks that setup is done, so Config receives the code, experience and
                // text only on the first ready call and not on every frame.
                if(pendingEvent.intData[1] == 0) {
                    Config.taskCode = code;
                    Config.taskShown = true;
                    Config.taskValue = pendingEvent.intData[0];
                    Config.footerText = (String)pendingEvent.objectData[0];
                    pendingEvent.intData[1] = 1;
                }
                if(!Config.titleMarquee && !Config.footerMarquee)
                    Config.allowCache = false;
                // The event stays at the head, calling update each frame, until Config.taskShown
                // turns false.
                if(Config.taskShown)
                    taskEngine.update(false);
                else
                    removeEvent(pendingEvent);
            } else {
                // Not ready: flags 3 keeps the event at the head, skips the range check on
                // retries, and returns 3 to the caller.
                pendingEvent.flags = 3;
                return 3;
            }
            break;

        case 12:
            if(wasKeyPressed(4, true) || wasKeyPressed(9, true)) {
                removeEvent(pendingEvent);
                clearKeyState();
                // A nonzero intData[3] starts a collection. It queues a type-14 progress event
                // over the same range and stores the packet 95 result in that event's tag.
                if(pendingEvent.intData[3] != 0) {
                    ItemInfo progressEvent;
                    (progressEvent = new ItemInfo(14, 2, 0)).intData[0] = 0;
                    progressEvent.intData[1] = 0;
                    progressEvent.stringData = new String[] {
                        "Собрано ......", ""
                    };
                    int range[] = pendingEvent.range;
                    progressEvent.setRange(range[0], range[1], range[2], range[3]);
                    enqueueEvent(progressEvent);
                    currentId = pendingEvent.intData[0];
                    connected = pendingEvent.intData[1] == 1;
                    Object args[] = {new Integer(pendingEvent.intData[0])};
                    progressEvent.tag = sendPacket((byte)95, args, false, 0L);
                    gatherAllowed = false;
                }
            } else
            if(wasKeyPressed(10, true)) {
                removeEvent(pendingEvent);
                clearKeyState();
            }
            break;

        case 13:
            // Teleports the player on the call where the counter reads 5. The player is placed at
            // the cell coordinates times the cell size. The cached background and the maxViewX and
            // maxViewY values are reset so they are rebuilt for the new position.
            if(pendingEvent.intData[2] == 5) {
                maxViewX = -1;
                maxViewY = -1;
                mapBuffer = null;
                player.x = (short)(pendingEvent.intData[0] * cellWidth);
                player.y = (short)(pendingEvent.intData[1] * cellHeight);
                clampCamera();
            }
            pendingEvent.intData[2]--;
            if(pendingEvent.intData[2] < 0)
                removeEvent(pendingEvent);
            break;

        case 14:
            // While gatherAllowed, progress runs. When gathering is not allowed and intData[1] is not 1,
            // it returns 0 and waits without changing anything.
            if(gatherAllowed) {
                if(connected) {
                    removeEvent(pendingEvent);
                    pendingEvent.flags = 1;
                    clearKeyState();
                    requestTask((short)30006);
                    ItemInfo waitEvent;
                    (waitEvent = new ItemInfo(15, 1, 0)).intData[0] = 0;
                    enqueueEvent(waitEvent);
                    break;
                }
                // Adds the elapsed time, at least 75 ms per call. The percentage is the time over
                // 5000 ms, capped at 100, so 2600 ms shows 52%.
                pendingEvent.intData[0] += frameTime > 75L ? frameTime : 75L;
                int percent;
                if((percent = pendingEvent.intData[0] * 100 / 5000) > 100)
                    percent = 100;
                pendingEvent.stringData[1] = (new StringBuffer()).append("").append(percent).append("%").toString();
                // After more than 5000 ms, it reports the collection and clears column 6 of the
                // matching spawn rows. It completes without the type-15 hand-off.
                if(pendingEvent.intData[0] > 5000) {
                    Object args[] = {new Integer(currentId), new Integer(500)};
                    sendPacket((byte)97, args, false, 0L);
                    for(int j = 0; j < bonusSpawns.length; j++)
                        if(bonusSpawns[j][0] == currentId)
                            bonusSpawns[j][6] = 0;
                    removeEvent(pendingEvent);
                    clearKeyState();
                }
            } else
            if(pendingEvent.intData[1] == 1) {
                if(anyKeyHeld()) {
                    removeEvent(pendingEvent);
                    clearKeyState();
                }
            } else {
                return 0;
            }
            break;

        case 15:
            if(taskEngine.hasTask(30006, false)) {
                pendingEvent.flags = 1;
                // On the first ready call, it sets Config.miniGameOpen. The event then waits
                // until that flag is cleared before it sends the result with Config.cursorRow and
                // ends.
                if(pendingEvent.intData[0] == 0) {
                    Config.miniGameOpen = true;
                    pendingEvent.intData[0] = 1;
                }
                Config.allowCache = false;
                taskEngine.update(false);
                if(!Config.miniGameOpen) {
                    Object args[] = {new Integer(currentId), new Integer(Config.cursorRow)};
                    sendPacket((byte)97, args, false, 0L);
                    connected = false;
                    removeEvent(pendingEvent);
                }
            } else {
                pendingEvent.flags = 3;
                return 3;
            }
            break;

        case 20:
            // Types 20 and 21 run in two phases. A null objectData means the event is still
            // waiting for Config to finish. A non-null objectData means an error is on show, and
            // the answer is cleared each call until a held key removes the event.
            if(pendingEvent.objectData != null) {
                if(anyKeyHeld())
                    removeEvent(pendingEvent);
                Config.clearStatsAnswer();
                break;
            }
            if(!Config.statsAnswered)
                break;
            // On this path the player's stats are restored and recalculated, and
            // Config.requestError is kept in objectData for display. The other path removes the
            // event and shows a success message.
            if(Config.statsRefused) {
                pendingEvent.objectData = new Object[] {
                    Config.requestError
                };
                player.restoreStats();
                player.recalcStats();
                player.savedStats = null;
            } else {
                player.savedStats = null;
                removeEvent(pendingEvent);
                Config.clearStatsAnswer();
                showMessage("Изменения были успешными", (byte)3);
            }
            break;

        case 21:
            if(pendingEvent.objectData != null) {
                if(anyKeyHeld())
                    removeEvent(pendingEvent);
                Config.clearEquipAnswer();
                break;
            }
            if(!Config.equipAnswered)
                break;
            // Mirrors type 20, but restores the player's items and uses the equipment answer flags.
            if(Config.equipRefused) {
                pendingEvent.objectData = new Object[] {
                    Config.requestError
                };
                player.restoreEquipment();
                player.recalcStats();
                player.savedStats = null;
            } else {
                player.savedStats = null;
                removeEvent(pendingEvent);
                Config.clearEquipAnswer();
                showMessage("Был успешно установлен", (byte)3);
            }
            break;

        case 22:
            // Unlike types 2 and 4, this type subtracts first and tests afterwards. intData[5] is
            // the time left and intData[4] the id sent with either reply.
            if(frameTime < 75L)
                pendingEvent.intData[5] -= 75;
            else
                pendingEvent.intData[5] -= frameTime;
            if(wasKeyPressed(18, true)) {
                Object args[] = {new Integer(pendingEvent.intData[4]), new Short(player.level)};
                sendPacket((byte)64, args, false, 0L);
                captureId = pendingEvent.intData[4];
                removeEvent(pendingEvent);
                clearKeyState();
            } else
            if(wasKeyPressed(20, true) || pendingEvent.intData[5] < 0) {
                removeEvent(pendingEvent);
                clearKeyState();
                Object args[] = {new Byte((byte)0), "Я был занят", new Integer(pendingEvent.intData[4])};
                sendPacket((byte)63, args, false, 0L);
            }
            break;

        case 23:
            if(frameTime < 75L)
                pendingEvent.intData[0] -= 75;
            else
                pendingEvent.intData[0] -= frameTime;
            // The timeout is tested before the keys, so a key pressed on the expiring call is
            // ignored and the refusal with status 1 is sent.
            if(pendingEvent.intData[0] < 0) {
                Object args[] = {new Integer(teamId), new Byte((byte)1), "Не удается"};
                sendPacket((byte)41, args, false, 0L);
                removeEvent(pendingEvent);
                clearKeyState();
            } else
            if(wasKeyPressed(12, true)) {
                // Key 12 answers with status 0 and then also calls sendResetRequest. Key 13
                // answers with status 1.
                Object args[] = {new Integer(teamId), new Byte((byte)0), ""};
                sendPacket((byte)41, args, false, 0L);
                sendResetRequest();
                removeEvent(pendingEvent);
                clearKeyState();
            } else
            if(wasKeyPressed(13, true)) {
                Object args[] = {new Integer(teamId), new Byte((byte)1), ""};
                sendPacket((byte)41, args, false, 0L);
                removeEvent(pendingEvent);
                clearKeyState();
            }
            break;

        case 25:
            // intData[0] separates the first call, which builds and shows the input form, from
            // later calls. Those later calls wait for paused to become true and then remove the
            // event.
            if(pendingEvent.intData[0] == 0) {
                pendingEvent.intData[0] = 1;
                paused = false;
                Config inputScreen = new Config((byte)12);
                Config.formTitle = pendingEvent.stringData[0];
                inputScreen.form = new Form(Config.formTitle);
                // The text field accepts up to 200 characters with no constraint flags. The two
                // commands use the MIDP ITEM (8) and BACK (2) types, and inputScreen receives them.
                inputScreen.form.append(new TextField("Пожалуйста, введите:", null, 200, 0));
                inputScreen.form.addCommand(new Command("Достиг", 8, 0));
                inputScreen.form.addCommand(new Command("Чтобы вернуться", 2, 0));
                inputScreen.form.setCommandListener(inputScreen);
                statusText = "";
                display.setCurrent(inputScreen.form);
                break;
            }
            if(paused)
                removeEvent(pendingEvent);
            break;

        case 31:
            if(wasKeyPressed(9, true)) {
                // Key 9 caches the string for this id and requests the task with the same id. Key
                // 10 only dismisses the event.
                cacheString(pendingEvent.intData[0], null, true);
                requestTask((short)pendingEvent.intData[0]);
                removeEvent(pendingEvent);
                clearKeyState();
            } else
            if(wasKeyPressed(10, true)) {
                removeEvent(pendingEvent);
                clearKeyState();
            }
            break;

        case 32:
            if(anyKeyHeld())
                removeEvent(pendingEvent);
            break;

        case 37:
            // After the countdown ends, the event is removed and its state event queued. In a
            // team at order 1 that the player does not lead, it stays instead: it resends packet 44 each
            // time intData[0] passes -4000, which takes 54 calls at 75 ms, and counts those
            // resends in intData[4].
            pendingEvent.intData[0] -= frameTime > 75L ? frameTime : 75L;
            if(pendingEvent.intData[0] < 0 && (leadsTeam || !inTeam || teamOrder != 1)) {
                removeEvent(pendingEvent);
                queueStateEvent((short)pendingEvent.intData[1], (short)pendingEvent.intData[2], (short)pendingEvent.intData[3], true);
            } else
            if(pendingEvent.intData[4] >= 2) {
                String s = "Вы должны покинуть команду";
                if(leadsTeam)
                    s = (new StringBuffer()).append(s).append("Ваша команда была распущена").toString();
                else
                    player.pendingStand = true;
                Object args[] = {new Integer(teamId), new Integer(0), new Byte((byte)2)};
                sendPacket((byte)44, args, false, 0L);
                leaveTeam();
                teamOrder = 2;
                showMessage(s, (byte)0);
            } else
            if(pendingEvent.intData[0] < -4000) {
                Object args[] = {new Integer(teamId), new Integer(0), new Byte((byte)0)};
                sendPacket((byte)44, args, false, 0L);
                pendingEvent.intData[0] = -1;
                pendingEvent.intData[4]++;
            }
            break;

        default:
            break;
        }
        // A removed event still returns its flags, so the caller sees 1 for a finished resource
        // event and 0 for most others.
        return pendingEvent.flags;
    }

    /*
     * A full-screen game canvas whose static fields hold one level: the tile grid, layer sprites,
     * actors, units, bonus spawns and a shared command queue. drawDialog turns an ItemInfo into text
     * lines, colours and a mode, and hands them to Config.drawMenu. showMessage wraps text into a
     * timed dialog and queues it. buildRenderList fills renderList with four-short records for what
     * is visible and passes them to sortTriples. traceMovement clips a move against the map border,
     * blocked cells and the object records in that queue, so it only sees objects queued by the last
     * build.
     */



    /**
     * Chooses the lines, the row colour table, the optional sprite and the mode for
     * Config.drawMenu from dialog.type; types not listed draw nothing.
     */
    private static void drawDialog(Graphics g, ItemInfo dialog) {
        int type = dialog.type;
        g.setFont(Config.font);
        TileSet sprite = null;
        Object[] entries, page;
        // A flags value of 3 overrides every type and shows only the waiting line.
        if (dialog.flags == 3) {
            Config.drawMenu(g, -1, -1, new String[]{"Жди ...."}, null, null, 0);
            return;
        }
        // A task UI that the script engine runs is drawn in place of the event's own lines.
        if (Config.taskShown || Config.miniGameOpen) {
            taskEngine.draw(g);
            return;
        }

        // Paged list: objectData[0] is the sprite, objectData[1] the items, intData[0] the first
        // shown item and intData[2] the page size. For example, 12 items with first 8 and page
        // size 5 gives endIndex 4, so items 8..11 are shown.
        if (type == 1) {
            sprite = (TileSet) dialog.objectData[0];
            Object[] menu = (Object[]) dialog.objectData[1];
            int endIndex = menu.length - dialog.intData[0];//data[0] = the current item
            if (endIndex > dialog.intData[2]) {
                endIndex = dialog.intData[2];
            }
            page = new Object[endIndex];
            System.arraycopy(menu, dialog.intData[0], page, 0, endIndex);
            Config.drawMenu(g, -1, -1, page, null, sprite, 4);
        } else if (type == 2 || type == 3) {
            entries = dialog.objectData;
            if (type == 3) {
                // Only type 3 is paged, seven rows at a time from intData[2]. For example, 10
                // entries with intData[2] = 5 show min(5, 7) = 5 entries, 5..9.
                if (entries.length > 7) {
                    int end = Math.min(entries.length - dialog.intData[2], 7);
                    page = new Object[end];
                    System.arraycopy(entries, dialog.intData[2], page, 0, end);
                    entries = page;
                }
            }
            int mode;
            if (type == 2) {
                mode = 4;
            } else {
                mode = 1;
            }
            Config.drawMenu(g, -1, -1, entries, null, null, mode);
        } else if (type == 4) {
            // Built in two passes: the first sizes the row array and the second fills it. Row 0 is
            // the header, and colors maps a row number to a colour.
            int n = 0;
            g.setFont(Config.font);
            int size = 1;
            // size starts at 1 for the header; an int[] adds a row only when its code is 4..21,
            // and any other object always adds one.
            for (int i = 0; i < dialog.objectData.length; i++) {
                if (dialog.objectData[i] instanceof int[]) {
                    int[] stats = (int[]) dialog.objectData[i];
                    if (stats[0] >= 4 && stats[0] <= 21) {
                        size++;
                    }
                } else {
                    size++;
                }
            }
            Object[] lines = new Object[size];
            Hashtable colors = new Hashtable();
            lines[n++] = "Доступ к:";
            String str = null;
            // Each int[] holds {status code, value}; the code minus 1 indexes Pet.statusLabels.
            for (int i = 0; i < dialog.objectData.length; i++) {
                if (dialog.objectData[i] instanceof int[]) {
                    int[] stats = (int[]) dialog.objectData[i];
                    // Codes 4 and 19 are fixed lines that turn red on alternate five-tick spans:
                    // ticks 5-9 red, 10-14 plain, and so on.
                    if (stats[0] == 4) {
                        lines[n] = "Поздравляем обновлен!";
                        if ((lastTick / 5) % 2 != 0) {
                            colors.put(new Integer(n), new Integer(0xff0000));
                        }
                        n++;
                    } else if (stats[0] == 19) {
                        lines[n] = "Поздравляем обновление вашего питомца!";
                        if ((lastTick / 5) % 2 != 0) {
                            colors.put(new Integer(n), new Integer(0xff0000));
                        }
                        n++;
                    } else {
                        // Codes 17 and 20 show the label alone; the other codes append ":" and the
                        // value.
                        if (stats[0] == 17 | stats[0] == 20) {
                            str = Pet.statNames[stats[0] - 1];
                        } else {
                            str = Pet.statNames[stats[0] - 1] + ":" + stats[1];
                        }
                        // Codes 9..16 and 21 are blue, and 17 and 20 red; a row with no entry in colors
                        // uses drawMenu's default colour.
                        if ((stats[0] >= 9 && stats[0] <= 16) |
                                stats[0] == 21) {
                            colors.put(new Integer(n), new Integer(0x0000ff));
                        }
                        if (stats[0] == 17 || stats[0] == 20) {
                            colors.put(new Integer(n), new Integer(0xff0000));
                        }
                        lines[n++] = str;
                    }
                } else if (dialog.objectData[i] instanceof SpeechBubble) {
                    // A SpeechBubble entry is read through its BattleUnit fields and shown as
                    // name, level and "Класс" in red.
                    BattleUnit unit = (SpeechBubble) dialog.objectData[i];
                    str = unit.name + " " + unit.level + "Класс";
                    colors.put(new Integer(n), new Integer(0xff0000));
                    lines[n++] = str;
                } else {
                    lines[n++] = dialog.objectData[i];
                }
            }
            // Drawn at y 10 rather than -1, which the other dialogs pass.
            Config.drawMenu(g, -1, 10, lines, colors, null, 4);
        } else if ((dialog.type == 37)) {
            // Wraps the single text to the screen width less 20 pixels and shows each wrapped line
            // as a row.
            Vector v = wrapMarkup(dialog.stringData[0], screenWidth - 20, Config.font);
            Object[] menu = new Object[v.size()];
            v.copyInto(menu);
            Config.drawMenu(g, -1, -1, menu, null, null, 0);
        } else if (dialog.type == 6) {
            Config.drawMenu(g, -1, -1, dialog.stringData, null, null, 3);
        } else if (dialog.type == 31) {
            Config.drawMenu(g, -1, -1, new String[]{"Или не согласиться с задачей?"}, null, null, 3);
        } else if (dialog.type == 12) {
            Hashtable colors = new Hashtable();
            for (int z = 0; z < dialog.stringData.length; z++) {
                // Every line gets the same colour from levelColors[intData[3]]; index 0 also
                // selects mode 2 instead of 3.
                colors.put(new Integer(z), new Integer(levelColors[dialog.intData[3]]));
            }
            Config.drawMenu(g, -1, -1, dialog.stringData, colors, null, (dialog.intData[3] == 0 ? 2 : 3));
        } else if (dialog.type == 14) {
            int menuMode = 0;
            // intData[1] equal to 1 selects mode 4; any other value selects mode 0.
            if (dialog.intData[1] == 1) {
                menuMode = 4;
            }
            Config.drawMenu(g, -1, -1, dialog.stringData, null, null, menuMode);
        } else if (dialog.type == 13) {
            String msg = "Телепорт";
            // Appends 0 to 4 dots, changing every five ticks; lastTick 23 gives 23 / 5 = 4, and 4
            // % 5 = 4 dots.
            int max = (int) ((lastTick / 5) % 5);
            for (int l = 0; l < max; l++) {
                msg = msg + ".";
            }
            Config.drawMenu(g, -1, -1, new String[]{msg}, null, null, 0);
        } else if (dialog.type == 20 || dialog.type == 21) {
            // Types 20 and 21 draw nothing until objectData is set, then show its first element as
            // text.
            if (dialog.objectData != null) {
                Config.drawMenu(g, -1, -1, new String[]{dialog.objectData[0].toString()}, null, null, 4);
            }
        } else if (dialog.type == 22) {
            Config.drawMenu(g, -1, -1, dialog.stringData, null, null, 3);
        } else if (dialog.type == 23) {
            Config.drawMenu(g, -1, -1, dialog.stringData, null, null, 3);
        } else if (dialog.type == 32) {
            String t = "Нажмите любую клавишу, чтобы продолжить";
            // Same dot animation with 0 to 3 dots, changing every six ticks.
            int max = (int) ((lastTick / 6) % 4);
            for (int l = 0; l < max; l++) {
                t = t + ".";
            }
            Config.drawMenu(g, -1, -1, new String[]{t}, null, null, 4);
        }
    }

    /**
     * Builds a timed message dialog from text wrapped to 160 pixels; time is in seconds and 0
     * means 3.
     */
    public static void showMessage(String text, byte time) {
        ItemInfo d = new ItemInfo(2, 3, 0);
        if (time == 0) {
            time = 3;
        }
        // Stored in milliseconds, so the default 3 becomes 3000.
        d.intData[0] = time * 1000;
        d.intData[1] = 0;
        Vector v = wrapMarkup(text, 160, Config.font);
        Object[] args = new Object[v.size()];
        v.copyInto(args);
        d.objectData = args;
        // Only queued here; drawing happens later through the dialog path.
        enqueueEvent(d);
    }

    /*
     * Returns how far the box may move towards the given side before it
     * reaches the map border, a blocked tile or a visible object.
     */
    public final int traceMovement(int x, int y, int width, int height, int side, int dist, int px, int py) {
        // dist is the requested step. step only shrinks through Math.min, so the result is
        // never larger than dist.
        int step = dist;//size is 0 if not used
        // A box outside the map skips all tile and object checks. Only the border on the checked
        // side can give a non-zero result; any other overflow returns 0.
        if (x < 0 || y < 0 ||
                x + width > mapCols * cellWidth ||
                y + height > mapRows * cellHeight) {
            int borderStep = 0;//distance after
            switch (side) {
                case 0: //use Y;
                    if (y < 0) {
                        // For example, y = -3, dist = 8 and py = 20 give 20 - (8 - 3) = 15; a
                        // negative result is clamped to 0 below.
                        borderStep = py - (dist + y);
                    }
                    break;
                case 1: //use Y;
                    if (y + height > mapRows * cellHeight) {
                        borderStep = py + (dist - y);
                    }
                    break;
                case 2: //use X;
                    if (x < 0) {
                        borderStep = px - (dist + x);
                    }
                    break;
                case 3: //use X
                    if (x + width > (mapCols) * cellWidth) {
                        borderStep = px + (dist - x);
                    }
                    break;
            }
            if (borderStep < 0) {
                borderStep = 0;
            }
            return borderStep;
        }
        // Converts the box to a cell range whose end is rounded up and clamped to the last column
        // and row. For example, x = 10, width = 20 and cellWidth = 16 give columns 0..2, and
        // rectsIntersect then drops column 2, which starts at pixel 32.
        short colx = (short) ((short) x / cellWidth);
        short coly = (short) ((short) y / cellHeight);
        int colw = (short) ((short) (x + width) / cellWidth);
        int colh = (short) ((short) (y + height) / cellHeight);
        colw += ((x + width) % cellWidth == 0 ? 0 : 1);
        colh += ((y + height) % cellHeight == 0 ? 0 : 1);
        if (colw >= mapCols) {
            colw = mapCols - 1;
        }
        if (colh >= mapRows) {
            colh = mapRows - 1;

        }
        int cellPx = 0;
        int cellPy = 0;
        int cellW = 0;
        int cellH = 0;
        for (int y1 = coly; y1 <= colh; y1++) {
            for (int x1 = colx; x1 <= colw; x1++) {
                int limit = step;//limit tells how far we can move
                cellPx = (x1 * cellWidth);
                cellPy = (y1 * cellHeight);
                cellW = cellWidth;
                cellH = cellHeight;
                // Only cells the box actually overlaps can limit the move.
                if (rectsIntersect(cellPx, cellPy, cellW, cellH, x, y, width, height)) {

                    // Packed mode decodes the two colour codes and the pattern the same way the
                    // cellData layout describes.
                    if (mapFormat == 0) {
                        int x0 = x1 - windowLeft, y0 = y1 - windowTop;
                        int data = cellData[y0][x0] & 0xff;
                        int dataA = (((data >> 6) & 0xff) + 1);
                        int dataB = ((((data >> 4) & 0xff) & 3) + 1);
                        int pattern;
                        // A pattern of -1 means a plain cell, so the colour codes are not mapped
                        // and baseTile is checked instead.
                        if ((pattern = (data & 0xf) - 1) >= 0) {
                            dataA = colorTable[dataA];
                            dataB = colorTable[dataB];
                        }
                        boolean m = false;
                        if (pattern < 0) {
                            if (!isTileFree(baseTile, 0)) {
                                m = true;
                            }
                        } else {
                            // When the two colours differ, only the tile set of the second colour
                            // decides whether the cell blocks.
                            if (dataB != dataA) {
                                if (!isTileFree((byte) dataB, pattern)) {
                                    m = true;
                                }
                            } else if (!isTileFree((byte) dataA, pattern)) {
                                m = true;
                            }

                        }
                        if (m == true) {
                            // A blocked cell turns into the gap between that cell and the box at
                            // px, py on the given side.
                            limit = wallDistance(cellPx, cellPy, cellW, cellH, px, py, width, height, side);
                        }
                    } else {
                        // In the other render mode, the cell byte is a tile index in the last tile
                        // set.
                        if (!isTileFree((byte) (tileSets.length - 1), cellData[y1][x1] & 0xff)) {
                            limit = wallDistance(cellPx, cellPy, cellW, cellH, px, py, width, height, side);
                        }
                    }
                    step = Math.min(step, limit);
                }
            }
        }

        int limit;
        // Second pass over the queued records; only types 1, 2 and 4 can block, and all other
        // record types are ignored.
        TileSet str = getCachedSprite("npc.p");
        int tx = 0;
        int ty = 0;
        int tw = 0;
        int th = 0;
        int tt;
        for (int key = 0; key < renderListLength; key += 4) {
            limit = step;
            boolean check = false;
            int p = renderList[key + 1];
            tt = renderList[key];
            switch (tt) {
                case 1:
                    int spriteId = layerData[p][2];
                    // Without a hitbox row, a layer sprite blocks only its lower half: the
                    // getTileHeight height is halved and anchored to the bottom of its cell row. With a
                    // row, frameRects gives {dx, dy, w, h} relative to the sprite's top-left
                    // corner.
                    if (str.frameRects[spriteId] == null) {
                        tx = layerData[p][0] * cellWidth;
                        ty = (layerData[p][1] + 1) * cellHeight - str.getTileHeight(spriteId) / 2;
                        tw = str.getTileWidth(spriteId);
                        th = str.getTileHeight(spriteId) / 2;
                    } else {
                        tx = (layerData[p][0] * cellWidth) + str.frameRects[spriteId][0];
                        ty = (((layerData[p][1] + 1) * cellHeight) - str.getTileHeight(spriteId)) + str.frameRects[spriteId][1];
                        tw = str.frameRects[spriteId][2];
                        th = str.frameRects[spriteId][3];
                    }
                    if (rectsIntersect(tx, ty, tw, th, x, y, width, height)) {
                        check = true;
                    }
                    break;
                case 2:
                    // Actor bounds are taken as {x, y, w, h} from getBounds.
                    int[] bounds = activeObjects[p].getBounds();
                    tx = bounds[0];
                    ty = bounds[1];
                    tw = bounds[2];
                    th = bounds[3];
                    if (rectsIntersect(tx, ty, tw, th, x, y, width, height)) {
                        check = true;
                    }

                    break;
                case 4:
                    int[] item = bonusSpawns[p];
                    int index = frameSetIndex(item[4]);
                    // Uses the same frame, (lastTick / 5) % 2, that is currently shown, so the
                    // hitbox follows the animation.
                    tx = (item[1] * cellWidth) + frameSets[index].frameRects[(int) ((lastTick / 5) % 2)][0];
                    ty = (((item[2] + 1) * cellHeight) - frameSets[index].getTileHeight((int) ((lastTick / 5) % 2))) + frameSets[index].frameRects[(int) ((lastTick / 5) % 2)][1];
                    tw = frameSets[index].frameRects[(int) ((lastTick / 5) % 2)][2];
                    th = frameSets[index].frameRects[(int) ((lastTick / 5) % 2)][3];
                    if (rectsIntersect(tx, ty, tw, th, x, y, width, height)) {
                        check = true;
                    }
                    break;
            }
            if (check == true) {
                // An overlapping object clips the move to its gap, just like a blocked cell.
                limit = wallDistance(tx, ty, tw, th, px, py, width, height, side);
            }
            limit = Math.min(limit, step);
            if (limit < step) {
                step = limit;
            }
        }
        return step;
    }

    /**
     * Gap between box 0 and box 1: side 0 puts box 0 above, 1 below, 2 to the left and 3 to the
     * right. For example, side 2 with x0 = 0, width0 = 16 and x1 = 20 gives 4.
     */
    private static int wallDistance(int x0, int y0, int width0, int height0, int x1, int y1, int width1, int height1, int side) {//collide
        int dist = 0;
        switch (side) {
            case 0: //use Y;
                dist = y1 - (y0 + height0);
                break;
            case 1: //use Y;
                dist = y0 - (y1 + height1);
                break;
            case 2: //use X;
                dist = x1 - (x0 + width0);
                break;
            case 3: //use X
                dist = x0 - (x1 + width1);
                break;
        }
        // Overlapping boxes give a negative gap, which is clamped so that the move is blocked
        // rather than reversed.
        if (dist < 0) {
            return 0;
        }
        return dist;
    }

    /*
     * Computes the rendering pipeline.
     */
    private void buildRenderList() {
        // Counts queued records; it starts at -1 when a menu is open.
        int objectId = 0;//amount of command sets pets/ npc ect
        // Visible cell range, with the start clamped to 0 and the end exclusive and clamped to the
        // map size. For example, viewX 40, screenWidth 176 and cellWidth 16 give columns 2 up to
        // 14.
        short startTX = (short) (viewX / cellWidth);
        startTX = (short) Math.max(0, startTX);
        short startTY = (short) (viewY / cellHeight);
        startTY = (short) Math.max(0, startTY);
        int endTX = (short) ((short) (viewX + screenWidth) / cellWidth) + 1;
        endTX = Math.min(mapCols, endTX);
        int endTY = (short) ((short) (viewY + screenHeight) / cellHeight) + 1;
        endTY = Math.min(mapRows, endTY);
        int c = 0;

        // The player is always the first record (type 0) with key player.y; a selected unit adds a
        // type 8 record with index -1 and its y in the key slot.
        if (activeMenu < 0) {
            renderList[c++] = 0;
            renderList[c++] = 0;
            renderList[c++] = player.y;
            renderList[c++] = 0;
            if (player.selectedUnit != null) {
                objectId++;//commands#
                renderList[c++] = 8;
                renderList[c++] = -1;
                renderList[c++] = player.selectedUnit.y;
                renderList[c++] = 0;
            }
        } else {
            objectId = -1;
        }

        TileSet str = getCachedSprite("npc.p");
        for (int k = 0; k < layerData.length; k++) {
            // Layer sprites are tested as pixel rectangles against the viewport and are queued
            // even while a menu is open.
            if (rectsIntersect(layerData[k][0] * cellWidth,
                    (layerData[k][1] + 1) * cellHeight - str.getTileHeight(layerData[k][2]),
                    str.getTileWidth(layerData[k][2]),
                    str.getTileHeight(layerData[k][2]),
                    viewX, viewY,
                    screenWidth, screenHeight)) {
                objectId++;
                renderList[c++] = 1;
                renderList[c++] = (short) k;
                renderList[c++] = (short) ((layerData[k][1] + 1) * cellHeight); // YPOS
                renderList[c++] = 0;
            }
        }
        if (activeMenu < 0) {
            /*
             * Render visible items.
             */
            for (int j = 0; j < bonusSpawns.length; j++) {
                int tx = bonusSpawns[j][1];
                int ty = bonusSpawns[j][2];
                if (tx >= startTX && tx < endTX && ty >= startTY && ty < endTY) {
                    // A spawn whose field 6 is 0 is hidden and gets no record.
                    if (bonusSpawns[j][6] == 0) {
                        continue;
                    }
                    objectId++;
                    renderList[c++] = 4;
                    renderList[c++] = (short) j;
                    renderList[c++] = (short) ((bonusSpawns[j][2] + 1) * cellHeight); // y
                    renderList[c++] = 0;
                }
            }
            /*
             * Render visible Active Objects.
             */
            for (int j = 0; j < activeObjects.length; j++) {
                Actor actor = activeObjects[j];
                // Reset for every object and set to 1 only when a record is queued, so objects off
                // screen or inactive end at 0.
                actor.spriteId = 0;
                int tx = actor.col;
                int ty = actor.row;
                if (tx >= startTX && tx < endTX && ty >= startTY && ty < endTY) {
                    if (actor.active == false) {
                        continue;
                    }
                    objectId++;
                    renderList[c++] = 2;
                    renderList[c++] = (short) j;
                    renderList[c++] = (short) ((actor.row + 1) * cellHeight);
                    renderList[c++] = 0;
                    actor.spriteId = 1;
                    // An object using the sprite of slot 0 or 4 makes a packet with id 11 and op
                    // 4, keyed by packKey on its range.
                    if ((actor.sprite.equals(placeholderSprites[0]) || actor.sprite.equals(placeholderSprites[4])) && !noObjectSpriteRequests) {
                        String model = "SE-K700";
                        byte id = 11;
                        short op = 4;
                        Object[] data = {model, new Short((short) -1), new Short(op), new Short(actor.range)};
                        sendPacket(id, data, true, PacketSender.packKey(id, op, actor.range));
                    }
                }
            }
            /*
             * Render visible Units.
             */
            for (int j = 0; j < units.length; j++) {
                Actor actor = units[j];
                int tx = actor.cellX;
                int ty = actor.cellY;
                if (tx >= startTX && tx < endTX && ty >= startTY && ty < endTY) {
                    if (actor.active == false) {
                        continue;
                    }
                    objectId++;
                    renderList[c++] = 3;
                    renderList[c++] = (short) j;
                    renderList[c++] = (short) ((actor.cellY + 1) * cellHeight);
                    renderList[c++] = 0;
                    // A unit using the sprite of slot 3 makes a packet whose data holds op 3 but
                    // whose key is built with op + 2, which is 5.
                    if (actor.sprite.equals(placeholderSprites[3]) && !noUnitSpriteRequests) {
                        String model = "SE-K700";
                        byte id = 11;
                        short op = 3;
                        Object[] data = {model, new Short((short) -1), new Short(op), new Short(actor.spriteId)};
                        sendPacket(id, data, true, PacketSender.packKey(id, (short) (op + 2), actor.spriteId));
                    }
                }
            }
            // Collision entries have no active flag; each visible one becomes a type 5 record.
            for (int j = 0; j < hotspots.length; j++) {
                int tx = hotspots[j][0];
                int ty = hotspots[j][1];
                if (tx >= startTX && tx < endTX && ty >= startTY && ty < endTY) {
                    objectId++;
                    renderList[c++] = 5;
                    renderList[c++] = (short) j;
                    renderList[c++] = (short) ((ty + 1) * cellHeight);
                    renderList[c++] = 0;
                }
            }
            // Manhattan-distance threshold for the nearest kind 1 item. For example, the player at
            // (10, 10) and an item at (30, 25) give 20 + 15 = 35 < 50, so nearestId takes that
            // item's objectId.
            int range = 50;
            int shownItems = 0;
            Actor.nearestId = -1;
            for (int j = 0; j < itemOrder.size(); j++) {
                Actor o = (Actor) itemOrder.elementAt(j);
                if (o.kind == 1) {
                    int xDis, yDis;
                    if (player.x - o.col > 0) {
                        xDis = player.x - o.col;
                    } else {
                        xDis = o.col - player.x;
                    }
                    if (player.y - o.row > 0) {
                        yDis = player.y - o.row;
                    } else {
                        yDis = o.row - player.y;
                    }
                    // remember the closest object of kind 1
                    if ((xDis + yDis < range)) {
                        range = xDis + yDis;
                        Actor.nearestId = o.objectId;
                    }
                }
                // Only state 0 items on the current level and inside the visible cell range are
                // drawn, as type 6 records.
                if (o.state == 0) {
                    int tx = o.cellX;
                    int ty = o.cellY;
                    if (o.range != currentLevel) {
                        continue;
                    }
                    if (tx >= startTX && tx < endTX && ty >= startTY && ty < endTY) {
                        objectId++;
                        // With maxVisibleItems at 20, the 21st visible item ends the loop, so later items
                        // are neither drawn nor considered for nearestId.
                        if (++shownItems > maxVisibleItems) {
                            break;
                        }
                        renderList[c++] = 6;
                        renderList[c++] = (short) j;
                        renderList[c++] = (short) o.row;
                        renderList[c++] = 0;
                        // A bubble follows its owner as a type 8 record with the same index and
                        // the bubble type in the key slot.
                        if (o.bubble != null) {
                            objectId++;
                            renderList[c++] = 8;
                            renderList[c++] = (short) j;
                            renderList[c++] = o.bubble.y;
                            renderList[c++] = 0;
                        }
                    }
                }
            }
            for (int j = 0; j < teamMembers.size(); j++) {
                Actor o = (Actor) teamMembers.elementAt(j);
                // The entry whose objectId equals player.objectId is skipped.
                if (o.objectId == player.objectId || o == null) {
                    continue;
                }
                // Missing cells are filled in once from pixel position, using the horizontal
                // centre: col 40 with width 16 and cellWidth 16 gives (40 + 8) / 16 = 3.
                if (o.cellX == -1) {
                    o.cellX = (byte) ((o.col + (o.getWidth() / 2)) / cellWidth);
                }
                if (o.cellY == -1) {
                    o.cellY = (byte) ((o.row / cellHeight));
                }
                int tx = o.cellX;
                int ty = o.cellY;
                if (o.range != currentLevel) {
                    continue;
                }
                if (tx >= startTX && tx < endTX && ty >= startTY && ty < endTY) {
                    objectId++;
                    // Deferred actors are queued as type 7, and their bubbles as type 9.
                    renderList[c++] = 7;
                    renderList[c++] = (short) j;
                    renderList[c++] = (short) o.row;
                    renderList[c++] = 0;
                    if (o.bubble != null) {
                        objectId++;
                        renderList[c++] = 9;
                        renderList[c++] = (short) j;
                        renderList[c++] = o.bubble.y;
                        renderList[c++] = 0;
                    }
                }

            }
        }
        // Only -1 empties the queue, which happens when a menu is open and no layer sprite is
        // visible; in every other case all c shorts are kept.
        if (objectId == -1) {
            renderListLength = 0;
        } else {
            renderListLength = c;
            // renderListLength counts shorts, so shifting right by 2 gives the number of four-short
            // records passed to sortTriples.
            sortTriples(renderList, renderListLength >> 2);
        }

    }

    /*
     * Loads stage packages into shared static state and draws a tile map and the objects on it onto a
     * full-screen canvas. loadStage checks a package header, splits the body into named blobs, turns
     * image and sheet pairs into tile sets, and fills the layer array that paintTile reads.
     * clearStageData runs first so nothing from the previous stage survives. Painting goes through
     * paintScrolledMap, which either keeps a wrapping off-screen buffer current through repaintRegion
     * or redraws the visible cells through paintMapTiles. paintObjects then walks a queue of
     * four-short draw records. clampCamera and updateTriggers use the player position to place the
     * view and to flag nearby hotspots.
     */


	/**
	 * Resolves a (kind, index) pair to a pixel X: kind 0 is the player, kind 1 a layerData column,
	 * kind 2 an active object's column; any other kind yields 0, and the result is narrowed to
	 * short.
	 */
	private static int resolvePixelX(short[] record){
		short kind = record[0];
		short index = record[1];
		short result = 0;
		switch (kind) {
		case 0:
			result = player.x;
			break;
		case 1:
			result = (short)(layerData[index][0] * cellWidth);
			break;
		case 2:
			result = (short)(activeObjects[index].col * cellWidth);
			break;
		}
		return result;
	}


	// Keeps the wrapping off-screen buffer up to date by redrawing only newly exposed
	// columns and rows, then blits it in up to four clipped pieces.
	private void paintScrolledMap(Graphics graphics){
		if(bufferEnabled && mapBuffer != null){
			int firstCol;
			// Each map cell has a fixed slot in the buffer at (col % cellsWide, row % cellsHigh),
			// so a new column only overwrites the column it replaces.
			int lastCol = (firstCol = viewX / cellWidth) + cellsWide - 1;
			int firstRow;
			int lastRow = (firstRow = viewY / cellHeight) + cellsHigh - 1;
			// The first pass clears the buffer and draws the whole visible range so later passes
			// need only patch the edges.
			if(firstRun){
				firstRun = false;
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
				repaintRegion(firstCol, firstRow, lastCol, lastRow);
				drawnFirstCol = firstCol;
				drawnLastCol = lastCol;
				drawnFirstRow = firstRow;
				drawnLastRow = lastRow;
			}
			// Example: moving right from columns 3..12 to 4..13 gives from = 13 and to = 13,
			// redrawing only column 13 into the slot column 3 held. A jump wider than the buffer
			// clamps the range to the new visible columns, so everything is redrawn.
			if(drawnFirstCol != firstCol){
				int from, to;
				if(firstCol < drawnFirstCol){
					from = firstCol;
					if((to = drawnFirstCol - 1) > lastCol){
						to = lastCol;
					}
				}else{
					from = drawnLastCol + 1;
					to = lastCol;
					if(from < firstCol){
						from = firstCol;
					}
				}
				// The column pass uses the old row range and runs first, so the row pass that
				// follows covers the updated columns.
				repaintRegion(from, drawnFirstRow, to, drawnLastRow);
				drawnFirstCol = firstCol;
				drawnLastCol = lastCol;
			}
			if(drawnFirstRow != firstRow){
				int from, to;
				if(firstRow < drawnFirstRow){
					from = firstRow;
					if((to = drawnFirstRow - 1) > lastRow){
						to = lastRow;
					}
				}else{
					from = drawnLastRow + 1;
					to = lastRow;
					if(from < firstRow){
						from = firstRow;
					}
				}
				repaintRegion(drawnFirstCol, from, drawnLastCol, to);
				drawnFirstRow = firstRow;
				drawnLastRow = lastRow;
			}
			// Offsets of the view's start and end inside the wrapping buffer.
			int offX = viewX % bufferWidth;
			int offEndX = (viewX + screenWidth) % bufferWidth;
			int offY = viewY % bufferHeight;
			int offEndY = (viewY + screenHeight) % bufferHeight;
			// An end offset past the start means no wrap on that axis. Otherwise the view spans
			// the seam and is blitted in pieces. Example: bufferWidth 200, viewX 150, screenWidth
			// 176 gives offX 150 and offEndX 126, so buffer pixels 150..199 fill screen 0..49 and
			// pixels 0..125 fill screen 50..175.
			if(offEndX > offX){
				if(offEndY > offY){
					graphics.drawImage(mapBuffer, -offX, -offY, 0);
				}else{
					graphics.setClip(0, 0, screenWidth, bufferHeight - offY);
					graphics.drawImage(mapBuffer, -offX, -offY, 0);
					graphics.setClip(0, bufferHeight - offY, screenWidth, offEndY);
					graphics.drawImage(mapBuffer, -offX, bufferHeight - offY, 0);
				}
			}else if(offEndY > offY){
				graphics.setClip(0, 0, bufferWidth - offX, screenHeight);
				graphics.drawImage(mapBuffer, -offX, -offY, 0);
				graphics.setClip(bufferWidth - offX, 0, offEndX, screenHeight);
				graphics.drawImage(mapBuffer, bufferWidth - offX, -offY, 0);
			}else{
				graphics.setClip(0, 0, bufferWidth - offX, bufferHeight - offY);
				graphics.drawImage(mapBuffer, -offX, -offY, 0);
				graphics.setClip(bufferWidth - offX, 0, offEndX, bufferHeight - offY);
				graphics.drawImage(mapBuffer, bufferWidth - offX, -offY, 0);
				graphics.setClip(0, bufferHeight - offY, bufferWidth - offX, offEndY);
				graphics.drawImage(mapBuffer, -offX, bufferHeight - offY, 0);
				graphics.setClip(bufferWidth - offX, bufferHeight - offY, offEndX, offEndY);
				graphics.drawImage(mapBuffer, bufferWidth - offX, bufferHeight - offY, 0);
			}
			// Restores the full-screen clip so the object pass that follows is not cut to the last
			// piece.
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}else{
			paintMapTiles(graphics);
		}
	}

	/**
	 * Draws every visible cell straight to the screen. The start cell is clamped to 0, and the end
	 * is exclusive, reaching one cell past the screen edge but capped at the map size.
	 */
	private void paintMapTiles(Graphics graphics){
		paint: {
			{
				short startCol = (short)(viewX / cellWidth);
				short startRow = (short)(viewY / cellHeight);
				if(startCol < 0){
					startCol = 0;
				}
				if(startRow < 0){
					startRow = 0;
				}
				int endCol = Math.min(mapCols, (short)((short)(viewX + screenWidth) / cellWidth) + 1);
				int endRow = Math.min(mapRows, (short)((short)(viewY + screenHeight) / cellHeight) + 1);
				short viewLeft = viewX;
				short viewTop = viewY;
				TileSet tileSet = null;
				// Mode 0 draws layered cells through paintTile; mode 1 draws each cellData byte as
				// a frame of "stage.p".
				if(mapFormat == 0){
					centerView();
				}else if(mapFormat == 1){
					tileSet = Dice.getCachedSprite("stage.p");
				}
				int row = startRow;
				while(true){
					if(row >= endRow){
						// The labeled break leaves both loops once every row is done.
						break paint;
					}
					int col = startCol;
					while(true){
						if(col >= endCol){
							break;
						}
						if(col >= 0 && row >= 0 && col < Dice.mapCols && row < Dice.mapRows){
							int px = col * Dice.cellWidth - viewLeft;
							int py = row * Dice.cellHeight - viewTop;
							if(mapFormat == 0){
								paintTile(graphics, px, py, col, row);
							}else if(mapFormat == 1){
								tileSet.draw(graphics, cellData[row][col] & 255, px, py, 20);
							}
						}
						col++;
					}
					row++;
				}
			}
		}
	}

	/**
	 * Bounds are inclusive, and cells outside the map are skipped. Each cell is drawn at its
	 * wrapped slot in the buffer, not at its screen position.
	 */
	private void repaintRegion(int x1, int y1, int x2, int y2){
		TileSet tileSet = null;
		if(mapFormat == 0){
			centerView();
		}else if(mapFormat == 1){
			tileSet = getCachedSprite("stage.p");
		}
		for(int x = x1; x <= x2; x++){
			if(x < 0 || x >= mapCols){
				continue;
			}
			int px = x % cellsWide * cellWidth;
			for(int y = y1; y <= y2; y++){
				if(y < 0 || y >= mapRows){
					continue;
				}
				int py = y % cellsHigh * cellHeight;
				if(mapFormat == 0){
					paintTile(screenGraphics, px, py, x, y);
				}else if(mapFormat == 1){
					tileSet.draw(screenGraphics, cellData[y][x] & 255, px, py, 20);
				}
			}
		}
	}

	// The cell byte holds two 2-bit layer selectors (bits 7-6 and 5-4) and a 4-bit transition frame.
	private static void paintTile(Graphics graphics, int px, int py, int col, int row){
		byte tileByte;
		int layer1 = (((tileByte = cellData[row - windowTop][col - windowLeft]) & 255) >> 6) + 1;
		int layer2 = ((tileByte & 255) >> 4 & 3) + 1;
		int code = (tileByte & 15) - 1;
		TileSet defaultSet = tileSets[baseTile];
		byte extra = 0;
		if(dataBuffer != null){
			extra = dataBuffer[row - windowTop][col - windowLeft];
		}
		// With no transition only the base tile is drawn, using the frame from dataBuffer or frame
		// 0.
		if(code < 0){
			defaultSet.draw(graphics, extra, px, py, 20);
			return;
		}
		byte idA = colorTable[layer1];
		byte idB = colorTable[layer2];
		TileSet setA = tileSets[idA];
		TileSet setB = tileSets[idB];
		try{
			// With one set on both layers, the base tile goes underneath and that set's transition
			// frame on top. Otherwise frame 0 of the first set lies under the second set's frame.
			// Code 0 skips the underlay.
			if(idA == idB){
				if(code != 0){
					defaultSet.draw(graphics, extra, px, py, 20);
				}
				setA.draw(graphics, code, px, py, 20);
				return;
			}
			if(code != 0){
				setA.draw(graphics, 0, px, py, 20);
			}
			setB.draw(graphics, code, px, py, 20);
			return;
		}catch (Throwable ex){
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Record kinds: 0 player, 1 npc frame from layerData, 2 active object, 3 unit, 4 bonus, 5
	 * hotspot, 6 and 7 actors from itemOrder and teamMembers, 8 and 9 their bubbles.
	 */
	private void paintObjects(Graphics graphics){
		if(renderList == null){
			return;
		}
		TileSet npcSet = getCachedSprite("npc.p");
		for(int idx = 0; idx < renderListLength; idx += 4){
			switch (renderList[idx]) {
			case 0:
				player.draw(graphics, viewX, viewY);
				break;
			case 1:{
				short index = renderList[idx + 1];
				int x = layerData[index][0] * cellWidth - viewX;
				int y = layerData[index][1] * cellHeight - viewY;
				// Anchor 36 is bottom-left, so the npc stands on the lower edge of its cell.
				npcSet.draw(graphics, layerData[index][2], x, y + cellHeight, 36);
				break;
				}
			case 2:{
				Actor actor;
				(actor = activeObjects[renderList[idx + 1]]).draw(graphics);
				break;
				}
			case 3:{
				units[renderList[idx + 1]].draw(graphics);
				break;
				}
			case 4:{
				short index = renderList[idx + 1];
				int x = bonusSpawns[index][1] * cellWidth - viewX;
				int y = (bonusSpawns[index][2] + 1) * cellHeight - viewY;
				// The bonus frame alternates between 0 and 1 every five ticks; it is centred in
				// its cell using the frame's getTileWidth and getTileHeight values.
				int frame = (int)(lastTick / 5L % 2L);
				int drawX = x + (cellWidth - frameSets[frameSetIndex(bonusSpawns[index][4])].getTileWidth(frame)) / 2;
				int drawY = y + (cellHeight - frameSets[frameSetIndex(bonusSpawns[index][4])].getTileHeight(frame)) / 2;
				frameSets[frameSetIndex(bonusSpawns[index][4])].draw(graphics, frame, drawX, drawY, 36);
				break;
				}
			case 5:{
				short index = renderList[idx + 1];
				int x = hotspots[index][0] * cellWidth - viewX - (itemSprite.getTileWidth(0) - cellWidth) / 2;
				int y = hotspots[index][1] * cellHeight - viewY - (itemSprite.getTileHeight(0) - cellHeight) / 2;
				itemSprite.draw(graphics, (int)(lastTick / 5L % 2L), x, y, 20);
				// The label shows only while updateTriggers has set column 7. It takes the second
				// colour when the hotspot's chapter, the high bits of column 2, is not the current
				// chapterId.
				if(hotspots[index][7] == 1){
					int color = 7399792;
					if((hotspots[index][2] >> 4) != Dice.chapterId){
						color = 7322617;
					}
					int stringWidth = Config.font.stringWidth(hotspotTexts[index]);
					int labelY;
					// The label stays at least 10 pixels from the top and inside the screen
					// horizontally, allowing for the 8-pixel panel padding.
					if((labelY = y - (Config.rowHeight + 10)) < 10){
						labelY = 10;
					}
					int labelX;
					if((labelX = x + itemSprite.getTileWidth(0) / 2 - stringWidth / 2) < 0){
						labelX = 0;
					}
					if(labelX + stringWidth + 8 > screenWidth){
						labelX = screenWidth - stringWidth - 8;
					}
					graphics.setFont(Config.font);
					Config.drawPanel(graphics, labelX - 4, labelY, stringWidth + 8, Config.rowHeight + 2, false);
					drawText(graphics, hotspotTexts[index], labelX, labelY + (Config.rowHeight + 2) / 2 - Config.lineHeight / 2, 20, color);
				}
				break;
				}
			case 6:{
				short index = renderList[idx + 1];
				// Indices past the vector's end are skipped, so stale records draw nothing.
				if(index < itemOrder.size()){
					((Actor)itemOrder.elementAt(index)).draw(graphics);
				}
				break;
				}
			case 7:{
				short index = renderList[idx + 1];
				Actor actor;
				if(index < teamMembers.size() && (actor = (Actor)teamMembers.elementAt(index)) != null){
					actor.draw(graphics);
				}
				break;
				}
			case 8:{
				short index = renderList[idx + 1];
				// Index -1 is reserved for the player's selected unit.
				if(index == -1){
					player.selectedUnit.draw(graphics);
					break;
				}
				if(index < itemOrder.size()){
					((Actor)itemOrder.elementAt(index)).bubble.draw(graphics, true);
				}
				break;
				}
			case 9:{
				short index = renderList[idx + 1];
				Actor actor;
				if(index < teamMembers.size() && (actor = (Actor)teamMembers.elementAt(index)).bubble != null){
					actor.bubble.draw(graphics, true);
				}
				break;
				}
			default:
				break;
			}
		}
	}


	/**
	 * Columns 5 and 6 of a hotspot row hold its pixel position, and columns 2 to 4 the event it
	 * raises. Distance uses the player's horizontal centre but top Y.
	 */
	private static void updateTriggers(){
		for(int idx = 0; idx < hotspots.length; idx++){
			short actionType = hotspots[idx][2];
			short actionArg = hotspots[idx][3];
			short actionArg2 = hotspots[idx][4];
			int playerCenterX = player.getX() + player.getWidth() / 2;
			short playerCenterY = player.getY();
			int distSq;
			// within 50 pixels the hotspot label is shown
			if((distSq = (playerCenterX - hotspots[idx][5]) * (playerCenterX - hotspots[idx][5])
					+ (playerCenterY - hotspots[idx][6]) * (playerCenterY - hotspots[idx][6])) < 2500){
				hotspots[idx][7] = 1;
			}else{
				hotspots[idx][7] = 0;
			}
			int[] rect;
			// Overlap with a one-cell box at the hotspot queues its event on every call while the
			// player stays inside.
			if(rectsIntersect((rect = player.getRect())[0], rect[1], rect[2], rect[3], hotspots[idx][5], hotspots[idx][6], cellWidth, cellHeight)){
				queueStateEvent(actionType, actionArg, actionArg2, true);
			}
		}
	}

	/**
	 * Centres the view on the player with fixed offsets, then clamps it to 0 and to the map's
	 * pixel size minus the screen size. On a map narrower than the screen the limit stays
	 * negative, so it is recomputed each call and the view is set to it.
	 */
	private static void clampCamera(){
		viewX = (short)(player.x - screenWidth / 2 + 12);
		viewY = (short)(player.y - screenHeight / 2 - 20);
		if(viewX < 0){
			viewX = 0;
		}
		if(viewY < 0){
			viewY = 0;
		}
		if(maxViewX < 0 || maxViewY < 0){
			maxViewX = (short)(cellWidth * mapCols - screenWidth & 65535);
			maxViewY = (short)(cellHeight * mapRows - screenHeight & 65535);
		}
		if(viewX > maxViewX){
			viewX = maxViewX;
		}
		if(viewY > maxViewY){
			viewY = maxViewY;
		}
	}

	/**
	 * The 12-byte header carries three magic bytes, a status byte that must be 0, and at offsets 4
	 * to 7 the total length including the header. The body is read whole and then parsed from
	 * memory.
	 */
	private static void loadStage(InputStream stream){
		try{
			clearStageData();
			fileCache.clear();
			spriteCache.clear();
			tileSets = null;
			DataInputStream input = null;
			byte[] header = new byte[12];
			byte[] magic = new byte[]{82, 80, 71};
			try{
				input = new DataInputStream(stream);
				input.readFully(header);
				for(int idx = 0; idx < magic.length; idx++){
					if(header[idx] != magic[idx]){
						throw new IOException("Invalid Package File");
					}
				}
				if(header[3] != 0){
					throw new IOException("Error Return Code");
				}
				byte[] body = new byte[(int)readUnsignedInt(header, 4, 4) - 12];
				input.readFully(body);
				input.close();
				input = new DataInputStream(new ByteArrayInputStream(body));
				input.readShort();
				Dice.chapterId = input.readShort();
				input.readUTF();
				input.readByte();
				Dice.currentStageIndex = stageNumber = input.readByte();
				// Example: chapterId 3 and stage byte 0x12 give currentLevel 3 << 4 | 2 = 50.
				Dice.currentLevel = (short)(Dice.chapterId << 4 | stageNumber & 15);
				Dice.chatChannel = input.readByte();
				Dice.mapY = input.readByte();
				input.readShort();
				short stringCount;
				// A name table is followed by one length-prefixed blob per name, in the same
				// order.
				String[] names = new String[stringCount = input.readShort()];
				for(int idx = 0; idx < stringCount; idx++){
					names[idx] = input.readUTF();
				}
				fileCache.clear();
				spriteCache.clear();
				for(int idx = 0; idx < stringCount; idx++){
					byte[] blob = new byte[input.readShort()];
					input.readFully(blob);
					fileCache.put(names[idx], blob);
				}
				input.close();
				tileSets = new TileSet[stringCount];
				int tileCount = 0;
				for(int idx = 0; idx < stringCount; idx++){
					String name;
					// A ".p" image needs a matching ".s" sheet. If decoding fails, both raw blobs
					// stay cached and the entry is skipped.
					if((name = names[idx]).endsWith(".p")){
						String baseName = name.substring(0, name.indexOf(".p"));
						String sheetName = new StringBuffer().append(baseName).append(".s").toString();
						byte[] tileBytes = (byte[])fileCache.get(name);
						byte[] sheetBytes = (byte[])fileCache.get(sheetName);
						DataInputStream sheetStream = new DataInputStream(new ByteArrayInputStream(sheetBytes));
						try{
							TileSet tileSet = TileSet.load(Image.createImage(tileBytes, 0, tileBytes.length), sheetStream, true);
							fileCache.remove(name);
							fileCache.remove(sheetName);
							fileCache.put(name, tileSet);
							// "l<n>.p" entries are the numbered tile layers
							if(name.startsWith("l")){
								// For example, "l7.p" fills tileSets[7]; tileCount counts only
								// these layer entries.
								int tileIndex = Integer.parseInt(name.substring(0, name.indexOf(".p")).substring(1));
								tileSets[tileIndex] = tileSet;
								tileCount++;
							}
						}catch (Throwable throwable){
							try{
								sheetStream.close();
								continue;
							}catch (Exception e){
								continue;
							}
						}
						try{
							sheetStream.close();
						}catch (Exception ignored) {}
					}else if(name.endsWith(".etf")){
						byte[] etfBytes = (byte[])fileCache.get(name);
						EtfFile etf = EtfFile.read(new ByteArrayInputStream(etfBytes));
						taskEngine.addTask(etf);
					}
				}
				// "stage.p" takes the slot after the counted layers, and the array is trimmed to
				// layers plus that slot.
				tileSets[tileCount] = getCachedSprite("stage.p");
				if(++tileCount > 0){
					TileSet[] trimmed = new TileSet[tileCount];
					System.arraycopy(tileSets, 0, trimmed, 0, trimmed.length);
					tileSets = trimmed;
				}else{
					tileSets = null;
				}
				// A "_common" set serves both avatars; otherwise male and female are taken from
				// the package or loaded with loadSpriteSet.
				avatars = new TileSet[5];
				if(getCachedSprite("_common.p") != null){
					avatars[0] = getCachedSprite("_common.p");
					avatars[1] = avatars[0];
					hasCommonSprites = true;
				}else{
					hasCommonSprites = false;
					if(getCachedSprite("_male.p") != null){
						avatars[0] = getCachedSprite("_male.p");
						hasCommonSprites = true;
					}else{
						avatars[0] = loadTileSet("_male");
					}
					if(getCachedSprite("_female.p") != null){
						avatars[1] = getCachedSprite("_female.p");
						hasCommonSprites = true;
					}else{
						avatars[1] = loadTileSet("_female");
					}
				}
				// Actors kept from earlier stages resolve their sprites again against the new
				// caches.
				for(int idx = 0; idx < itemOrder.size(); idx++){
					Actor actor;
					(actor = (Actor)itemOrder.elementAt(idx)).sprite = loadSprite(resolveSide(actor.spriteId, false));
				}
				for(int idx = 0; idx < teamMembers.size(); idx++){
					Actor actor;
					(actor = (Actor)teamMembers.elementAt(idx)).sprite = loadSprite(resolveSide(actor.spriteId, false));
				}
				if(player != null){
					player.reloadSprite();
				}
			}catch (IOException ex){
				throw ex;
			}finally{
				if(input != null){
					try{
						input.close();
					}catch (IOException ex){}
				}
			}
		}catch (Throwable undeclared){
			// Any failure, checked or not, leaves through rethrow$.
			throw rethrow(undeclared);
		}
	}

	/**
	 * Drops per-stage map, object and queue data. fileCache is not touched here; loadStage
	 * clears it itself.
	 */
	private static void clearStageData(){
		spriteCache.clear();
		cellData = null;
		dataBuffer = null;
		background = null;
		mapData = null;
		layerData = null;
		activeObjects = null;
		units = null;
		cacheTable.clear();
		hotspots = null;
		bonusSpawns = null;
		renderList = null;
		renderListLength = 0;
	}

    /*
     * Loads one stage from a map file held as bytes in fileCache and keeps the whole stage in static
     * fields that other code reads. loadMap reads a header that depends on the first byte: 0 means
     * shape records drawn into a cell grid, 1 means a run-length-packed grid. It then reads paths,
     * units, named objects, bonus spawns and hotspots, and resets the camera limits and queues. For
     * mode 0, buildCells draws the shape records into cellData over a window of windowCols by
     * windowRows cells that starts at windowLeft/windowTop, and it merges each cell through
     * setCellFlags. centerView picks a new window origin from the view position and rebuilds when that
     * origin changes. fileCache, player, tileSets and the sprite caches must be filled before
     * loadMap runs.
     */


    private static int collision_Switch4Sprite = 0;

    /**
     * Rebuilds all stage state from one map file. editorMode says that startX/startY are cells
     * (scaled by cell size) rather than pixels. Any failure, including a short or missing file,
     * goes out through rethrow$.
     */
    public static void loadMap(int mapId, short startX, short startY, boolean editorMode) {
        try {
            // Old stage data is cleared first, because every collection below is replaced or
            // refilled.
            clearStageData();
            // For example, mapId 3 looks up "map_3.m".
            String fileName = new StringBuffer().append("map_").append(mapId)
                    .append(".m").toString();
            // If the name has no entry, get gives null and the stream constructor throws, and the
            // catch at the end passes that on.
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream((byte[]) fileCache.get(fileName)));
            //讀取地圖資料
            if ((mapFormat = dataInputStream.readByte()) == 0) {
                mapCols = (short) dataInputStream.readByte();
                mapRows = (short) dataInputStream.readByte();
                mapName = dataInputStream.readUTF(); //地圖名稱
                // This short is read and thrown away to stay aligned with the file layout.
                dataInputStream.readShort();
                // The seed goes into the static field after the shape records are read; buildCells
                // seeds its generator from it, so the same seed and window always give the same
                // decoration.
                int randomSeed = dataInputStream.readInt(); //亂數種子
                baseTile = dataInputStream.readByte(); //底圖編號
                short tileCount = dataInputStream.readShort(); //底圖數量
                TileSet t = getCachedSprite(new StringBuffer().append("l").append(baseTile).append(".p").toString());
                // The masks read the tile set sizes as unsigned values.
                cellWidth = (short) (t.tileWidth & 255);
                cellHeight = (short) (t.tileHeight & 255);
                // The window is the screen in cells plus loadMargin on each side. With a 176-pixel
                // screen and 16-pixel cells that is 11 + 2000 = 2011, which the clamps below cut
                // to the map size, so normally the window is the whole map.
                windowCols = screenWidth / cellWidth + (Dice.loadMargin << 1);
                windowRows = screenHeight / cellHeight + (Dice.loadMargin << 1);

                if (windowCols > mapCols) {
                    windowCols = mapCols;
                }

                if (windowRows > mapRows) {
                    windowRows = mapRows;
                }

                // One row of six unsigned bytes per shape record; the comments give the meaning of
                // each field.
                short mapData[][] = new short[tileCount][6]; //底圖設定

                for (int i = 0; i < tileCount; i++) {
                    if (i < 1000) {
                        mapData[i][0] = (short) (dataInputStream.readByte() & 255); //型態(矩形/三角形)
                        mapData[i][1] = (short) (dataInputStream.readByte() & 255); //底圖
                        mapData[i][2] = (short) (dataInputStream.readByte() & 255); //X
                        mapData[i][3] = (short) (dataInputStream.readByte() & 255); //Y
                        mapData[i][4] = (short) (dataInputStream.readByte() & 255); //寬(W)
                        mapData[i][5] = (short) (dataInputStream.readByte() & 255); //高(H)
                    }
                }

                // Both fields are set only after the whole table is read, so a failed read leaves
                // the old values in place.
                Dice.mapData = mapData;
                Dice.randomSeed = randomSeed;
            } else if (mapFormat == 1) {
                //底圖圖檔寬高
                TileSet t = getCachedSprite("stage.p");
                // In mode 1 the cell size comes from the shared "stage.p" tile set and is not
                // masked.
                cellWidth = t.tileWidth;
                cellHeight = t.tileHeight;
                mapCols = (short) dataInputStream.readByte();
                mapRows = (short) dataInputStream.readByte();
                mapName = dataInputStream.readUTF(); //地圖名稱
                // Mode 1 fills the whole map at once, indexed [row][column].
                cellData = new byte[mapRows][mapCols];
                // The packed grid is stored with a short length prefix, followed by exactly that
                // many bytes.
                byte[] packed = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(packed);
                boolean[] usedValues = new boolean[256];
                ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
                int rt;
                for (int j = 0; j < packed.length; j++) {
                    // Bytes below 208 are literal cell values and are copied as they are.
                    rt = packed[j] & 0xff; //還原用
                    if (rt < 208) {
                        unpacked.write(rt);
                        usedValues[rt & 0xff] = true;
                    } else {
                        // run-length entry: repeat the next byte (rt - 205) times
                        rt -= 205;
                        // Skip the value byte so the loop goes on after it. For example, 210
                        // followed by 7 writes the value 7 five times.
                        j++;
                        byte value = packed[j];
                        usedValues[value & 0xff] = true;
                        for (int n = 0; n < rt; n++) {
                            unpacked.write(value);
                        }
                    }
                }
                // The unpacked bytes must number at least mapRows × mapCols, or the copy below
                // throws.
                byte[] cells = unpacked.toByteArray();

                for (short i = 0; i < mapRows; i++) {
                    for (short j = 0; j < mapCols; j++) {
                        // Row-major order: with 20 columns, row 2 column 3 comes from index 43.
                        cellData[i][j] = cells[i * mapCols + j];
                    }
                }
            }

            // From here on the layout is the same for both modes.
            short i, pathCount = dataInputStream.readShort();
            layerData = new short[pathCount][3];

            for (i = 0; i < pathCount; i++) {
                layerData[i][0] = (short) (dataInputStream.readByte() & 255);
                layerData[i][1] = (short) (dataInputStream.readByte() & 255);
                layerData[i][2] = (short) (dataInputStream.readByte() & 255);
            }
            // The count variable is reused here, now as the number of units.
            pathCount = dataInputStream.readShort();
            units = new Actor[pathCount];
            for (i = 0; i < pathCount; i++) {
                Actor unit = new Actor((byte) 0);
                // The actor's kind decides the record format: kind 0 is read field by field below,
                // and any other kind reads itself through load.
                if (unit.kind == 0) {
                    unit.objectId = dataInputStream.readInt();
                    unit.spriteId = dataInputStream.readShort();
                    unit.markerType = dataInputStream.readByte();
                    // Bit 0 makes the unit idle and also active; bit 7 alone makes it active.
                    unit.idle = (unit.markerType & 1) != 0;
                    unit.active = unit.idle || (unit.markerType & 128) != 0;
                    Integer count;
                    // cooldowns maps objectId to a count that lasts across map loads. A positive
                    // count keeps the unit inactive, and an entry of zero or less is removed.
                    if (cooldowns != null && (count = (Integer) cooldowns.get(new Integer(unit.objectId))) != null) {
                        if (count.intValue() > 0) {
                            unit.active = false;
                        } else {
                            cooldowns.remove(new Integer(unit.objectId));
                        }
                    }
                    unit.cooldownSeconds = dataInputStream.readShort();
                    // A stored 0 means the default value 240.
                    if (unit.cooldownSeconds == 0) {
                        unit.cooldownSeconds = 240;
                    }
                    unit.cellX = dataInputStream.readByte();
                    unit.cellY = dataInputStream.readByte();
                    // col is the pixel x of the left edge and row is the bottom edge. For example,
                    // cellY 4 with 16-pixel cells gives 80.
                    unit.col = unit.cellX * cellWidth;
                    unit.row = (unit.cellY + 1) * cellHeight;
                    unit.tag = dataInputStream.readByte();
                    // The upper bits give the body width and the low 3 bits give the range, both
                    // in half cells. For example, 26 gives 3 and 2, which is 24 and 16 pixels with
                    // 16-pixel cells.
                    byte packedSize = dataInputStream.readByte();
                    unit.sightRange = (byte) (packedSize >> 3);
                    unit.range = (byte) (packedSize & 7);
                    unit.sightRange = (short) (unit.sightRange * cellWidth / 2);
                    unit.range = (short) (unit.range * cellWidth / 2);
                    unit.zone = new byte[4];
                    dataInputStream.read(unit.zone);
                    byte waypointCount;
                    // A path list is created only when the file lists waypoints.
                    if ((waypointCount = dataInputStream.readByte()) != 0) {
                        unit.path = new Vector();
                    }
                    for (int k = 0; k < waypointCount; k++) {
                        // The high byte is the cell x and the low byte the cell y, both signed and
                        // scaled to pixels. For example, 0x0305 gives (48, 80) with 16-pixel
                        // cells.
                        short waypoint = dataInputStream.readShort();
                        unit.addPathPoint((short) ((byte) (waypoint >> 8) * cellWidth),
                                (short) ((byte) waypoint * cellHeight));
                    }
                    // A single waypoint gives no movement, so the path is dropped.
                    if (waypointCount == 1) {
                        unit.path = null;
                    }
                    if (unit.path != null) {
                        // a path that ends where it starts is walked as a loop
                        if (((Integer) unit.path.elementAt(0)).intValue()
                                == ((Integer) unit.path.elementAt(unit.path.size() - 1)).intValue()) {
                            unit.pathLoop = 0;
                        } else {
                            unit.pathLoop = 1;
                        }
                        // Walking begins at the second waypoint, going forward.
                        unit.pathIndex = 1;
                        unit.pathStep = 1;
                    }
                    // There are three fixed reward slots; each entry read holds a byte and a
                    // short.
                    unit.spawnTable = new short[3][2];
                    byte rewardCount = dataInputStream.readByte();
                    for (int k = 0; k < rewardCount; k++) {
                        unit.spawnTable[k][0] = dataInputStream.readByte();
                        unit.spawnTable[k][1] = dataInputStream.readShort();
                    }
                } else {
                    unit.load((Packet) (Object) dataInputStream);
                }
                // Unit sprites come from sprite group 3, keyed by spriteId.
                unit.sprite = getSprite((short) 3, unit.spriteId);
                if (unit.kind == 1) {
                    unit.setFrames(Pet.standFrames);
                }
                unit.badgeType = i;
                units[i] = unit;
            }

            // Created here on the first load, so the cooldown lookup above works on later loads.
            if (cooldowns == null) {
                cooldowns = new Hashtable();
            }
            int j, k, dropCount = dataInputStream.readShort();
            activeObjects = new Actor[dropCount];
            // Replaced on each load, so lookups by objectId see only this map's objects.
            cacheTable = new Hashtable();

            for (j = 0; j < dropCount; j++) {
                Actor unit = new Actor((byte) 2);
                unit.objectId = dataInputStream.readInt();
                // For these objects range holds the sprite id passed to getSprite.
                unit.range = dataInputStream.readShort();
                unit.name = dataInputStream.readUTF();
                // Unlike units, these positions stay in raw byte units and are not scaled to
                // pixels.
                unit.col = dataInputStream.readByte();
                unit.row = dataInputStream.readByte();
                unit.cooldownSeconds = dataInputStream.readShort();
                unit.tag = dataInputStream.readByte();
                unit.markerType = dataInputStream.readByte();
                unit.idle = (unit.markerType & 1) != 0;
                unit.active = (unit.markerType & 128) != 0;
                unit.frame = 0;
                // Tag 6 objects use sprite group 4. Any other tag takes its group from bits 13–15
                // of objectId. For example, 0x12005 splits into 5, 1 and 1.
                if (unit.tag == 6) {
                    unit.sprite = getSprite((short) 4, unit.range);
                } else {
                    short[] b = new short[3];
                    b[0] = (short) (unit.objectId & 8191);
                    b[1] = (short) ((unit.objectId & 65535) >> 13);
                    b[2] = (short) ((unit.objectId >> 16));
                    unit.sprite = getSprite(b[1], unit.range);
                }

                // Text after the first '&' is split off. For example, "Door&Open" gives name
                // "Door" and extraText "Open".
                int amp = unit.name.indexOf("&");

                if (amp >= 0) {
                    unit.extraText = unit.name.substring(amp + 1);
                    unit.name = unit.name.substring(0, amp);
                }

                activeObjects[j] = unit;
                cacheTable.put(new Integer(unit.objectId), activeObjects[j]);
            }

            // The record count is a short, and each record is unpacked into eight ints.
            bonusSpawns = new int[dataInputStream.readShort()][8];
            for (short q = 0; q < bonusSpawns.length; q++) {
                bonusSpawns[q][0] = dataInputStream.readInt();
                bonusSpawns[q][1] = dataInputStream.readByte() & 255;
                bonusSpawns[q][2] = dataInputStream.readByte() & 255;
                bonusSpawns[q][3] = dataInputStream.readByte() & 255;
                bonusSpawns[q][4] = dataInputStream.readByte() & 255;
                // The flag byte is split: bit 4 goes to slot 5, bit 7 to slot 6, and the low
                // nibble stays in slot 4. For example, 147 gives 3, 1 and 1.
                bonusSpawns[q][5] = (bonusSpawns[q][4] & 16) == 0 ? 0 : 1;
                bonusSpawns[q][6] = (bonusSpawns[q][4] & 128) == 0 ? 0 : 1;
                bonusSpawns[q][4] = bonusSpawns[q][4] & 15;
                bonusSpawns[q][7] = dataInputStream.readByte() & 255;
                // The last two bytes of each record are skipped.
                dataInputStream.skip(2);
            }
            // The hotspot count is an unsigned byte. With none, an empty array keeps
            // hotspots.length usable in the sizing below.
            if ((pathCount = (short) (dataInputStream.readByte() & 255)) > 0) {
                hotspots = new short[pathCount][8];
                hotspotTexts = new String[pathCount];
                for (k = 0; k < pathCount; k++) {
                    hotspots[k][0] = (short) (dataInputStream.readByte() & 255);
                    hotspots[k][1] = (short) (dataInputStream.readByte() & 255);
                    hotspots[k][2] = dataInputStream.readShort();
                    hotspots[k][3] = (short) (dataInputStream.readByte() & 255);
                    hotspots[k][4] = (short) (dataInputStream.readByte() & 255);
                    // The cell position is also stored in pixels, so later reads need not
                    // multiply.
                    hotspots[k][5] = (short) (hotspots[k][0] * cellWidth);
                    hotspots[k][6] = (short) (hotspots[k][1] * cellHeight);
                    hotspots[k][7] = 0;
                    hotspotTexts[k] = dataInputStream.readUTF();
                }
            } else {
                hotspots = new short[0][0];
            }

            if (mapFormat == 0) {
                try {
                    // If the color table can't be read, a fixed table of 0 to 10 is used.
                    colorTable = new byte[dataInputStream.readByte()];
                    dataInputStream.read(colorTable);
                } catch (Exception e) {
                    colorTable = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
                }

                // Draws the shape records from the map origin; with the clamped window this covers
                // the whole map.
                buildCells(0, 0);
            }

            // Selects the label appended to the map name in the entry message.
            zoneType = dataInputStream.readByte();
            buildTileImage();
            // The old offscreen image and command buffer are dropped, so nothing drawn for the
            // previous map is kept.
            mapBuffer = null;
            renderList = null;
            renderListLength = 0;
            eventQueue.removeAllElements();
            // Largest camera offsets in pixels: map size minus screen size, cut to 16 bits. For
            // example, 40 columns × 16 − 176 = 464.
            maxViewX = (short) (cellWidth * mapCols - screenWidth & 65535);
            maxViewY = (short) (cellHeight * mapRows - screenHeight & 65535);

            if (editorMode) {
                // In editor mode the start position is given in cells; otherwise it is already in
                // pixels.
                player.x = (short) (startX * cellWidth);
                player.y = (short) (startY * cellHeight);
            } else {
                player.x = startX;
                player.y = startY;
            }

            // The camera is clamped after the player is placed, so the view starts inside the map
            // limits.
            clampCamera();
            clearKeyState();
            elapsedTime = 10001;
            // The entry message is the map name followed by the label picked by zoneType.
            showMessage(new StringBuffer(String.valueOf(mapName)).append(statusLabels[zoneType]).toString(), (byte) 5);
            player.delayTimer = 5000;
            // A selected unit takes its two values from the player's getHitPoint result.
            if (player.selectedUnit != null) {
                int hitPoint[] = player.getHitPoint();
                player.selectedUnit.x = (short) hitPoint[0];
                player.selectedUnit.y = (short) hitPoint[1];
            }
            Config.stageActive = true;
            // Four slots per loaded item plus 54 fixed ones. For example, 2 layer rows, 3 objects,
            // 5 units, no spawns and 1 hotspot give 4 × 65 = 260.
            renderListLength = 4 * (2 + layerData.length + activeObjects.length + units.length + bonusSpawns.length + hotspots.length + 46 + 6);
            renderList = new short[renderListLength];
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Sizes the offscreen buffer to the screen plus one cell, and one more cell on each axis the
     * cell size doesn't divide evenly. For example, 176/16 gives 12 columns, and 180/16 gives 13.
     */
    private static void createMapImage() {
        if (bufferEnabled) {
            // Memory is collected before allocating a buffer that may be large.
            System.gc();

            cellsWide = screenWidth / cellWidth + 1;
            cellsHigh = screenHeight / cellHeight + 1;

            if (screenWidth % cellWidth != 0) {
                cellsWide++;
            }

            if (screenHeight % cellHeight != 0) {
                cellsHigh++;
            }

            bufferWidth = cellsWide * cellWidth;
            bufferHeight = cellsHigh * cellHeight;
            mapBuffer = Image.createImage(bufferWidth, bufferHeight);
            screenGraphics = mapBuffer.getGraphics();
            // Marks the new buffer as not yet drawn.
            firstRun = true;
        }
    }

    /**
     * Keeps the current window while the view cell lies between 1 and 2 × loadMargin − 2 cells
     * from its origin; otherwise it moves the origin to loadMargin cells before the view, clamped
     * at 0. For example, viewX 320 with 16-pixel cells is cell 20, which stays inside a window at
     * 0.
     */
    private static void centerView() {
        int i = windowLeft, j = windowTop;
        int k = viewX / cellWidth, l = viewY / cellHeight;
        if ((k - windowLeft < (loadMargin << 1) - 1) && (k - windowLeft >= 1)) {
        } else {
            i = k - loadMargin;
        }
        if ((l - windowTop < (loadMargin << 1) - 1) && (l - windowTop >= 1)) {
        } else {
            j = l - loadMargin;
        }
        if (i < 0) {
            i = 0;
        }
        if (j < 0) {
            j = 0;
        }
        // If either axis moved, both origins are worked out again from the view, so the rebuilt
        // window is centered on both axes.
        if (i != windowLeft || j != windowTop) {
            i = k - loadMargin;
            j = l - loadMargin;
            if (i < 0) {
                i = 0;
            }
            if (j < 0) {
                j = 0;
            }
            buildCells(i, j);
            buildTileImage();
        }
    }

    /**
     * Fills cellData for the window at (p, q) from the mode 0 shape records, then turns the corner
     * flags into tile codes. p and q are reused as loop counters once the origin is stored.
     */
    private static void buildCells(int p, int q) {
        LcgRandom rand = new LcgRandom(randomSeed);
        windowLeft = p;
        windowTop = q;
        cellData = new byte[windowRows][windowCols];
        p = 0;
        // Decoration is used only when the base tile set is type 3 and has at least one child.
        TileSet t = tileSets[baseTile];
        if (t.type == 3) {
            for (q = 0; q < t.children.length; q++) {
                if (t.children[q] != null) {
                    p = 1;
                    break;
                }
            }
        }

        if (p != 0) {
            dataBuffer = new byte[windowRows][windowCols];
            t = tileSets[baseTile];

            for (p = 0; p < windowRows; p++) {
                for (q = 0; q < windowCols; q++) {
                    int roll;
                    if (t.children[0] != null) {
                        // A cell gets a decoration on 2 of the 9 possible rolls; the rest stay 0.
                        if ((roll = rand.nextInt(9)) < 2) {
                            roll = t.children[0].length == 1 ? 0 : rand.nextInt(t.children[0].length);
                            dataBuffer[p][q] = t.children[0][roll];
                        }
                    }
                }
            }
        } else {
            dataBuffer = null;
        }

        // shape holds the shape's pixel bounds, cell the current cell's bounds, and clip the cell
        // clipped to the shape.
        int shape[] = new int[4];
        int cell[] = new int[4];
        int clip[] = new int[4];

        for (p = 0; p < mapData.length; p++) {
            short shapeType = mapData[p][0], colorCode = mapData[p][1];
            // position of the color in the color table; unknown colors map to 0
            for (q = 0; q < colorTable.length && colorTable[q] != colorCode; q++) {
            }

            // The color is turned into its index in the table. A color not found maps to 0, and
            // index 5 or above gives -1, which skips the shape. For example, table {3, 7, …} and
            // color 7 give 1.
            colorCode = q >= colorTable.length ? 0 : q >= 5 ? (short) (-1) : (short) q;
            short baseX = mapData[p][2], baseY = mapData[p][3], spanX = mapData[p][4], spanY = mapData[p][5];
            if (colorCode != -1 && rectsIntersect(baseX, baseY, spanX, spanY, windowLeft, windowTop, windowCols, windowRows)) {
                if (shapeType == 0) {
                    // A rectangle runs from the center of its first cell to the center of its
                    // last, so the border cells are only partly covered. For example, baseX 2,
                    // spanX 3 and 16-pixel cells give 40 to 88.
                    shape[0] = baseX * cellWidth + cellWidth / 2;
                    shape[1] = baseY * cellHeight + cellHeight / 2;
                    shape[2] = shape[0] + spanX * cellWidth;
                    shape[3] = shape[1] + spanY * cellHeight;
                    for (int k = baseY; k <= baseY + spanY; k++) {
                        for (int j = baseX; j <= baseX + spanX; j++) {
                            cell[0] = j * cellWidth;
                            cell[1] = k * cellHeight;
                            cell[2] = cell[0] + cellWidth;
                            cell[3] = cell[1] + cellHeight;
                            for (int l = 0; l < clip.length; l++) {
                                clip[l] = cell[l];
                            }
                            if (clip[0] < shape[0]) {
                                clip[0] = shape[0];
                            }
                            if (clip[1] < shape[1]) {
                                clip[1] = shape[1];
                            }
                            if (clip[2] > shape[2]) {
                                clip[2] = shape[2];
                            }
                            if (clip[3] > shape[3]) {
                                clip[3] = shape[3];
                            }
                            // drop the corner flags on each side the cell was clipped
                            int edges = 15;
                            // Clipping the left side leaves 5, the top keeps bits 0–1, the right
                            // keeps 1 and 3, and the bottom keeps 2–3. For example, the top-left
                            // cell ends with 5 & 3 = 1, and inner cells keep 15.
                            if (clip[0] - cell[0] != 0) {
                                edges = 5;
                            }
                            if (clip[1] - cell[1] != 0) {
                                edges &= 3;
                            }
                            if (clip[2] - cell[2] != 0) {
                                edges &= 10;
                            }
                            if (clip[3] - cell[3] != 0) {
                                edges &= 12;
                            }
                            // The target and source cells are the same here, so the new flags
                            // merge with what is already in the cell.
                            setCellFlags(j, k, j, k, (short) (colorCode << 8 | edges));
                        }
                    }
                } else if (shapeType == 1) {
                    // Shape type 1 is drawn as rows that widen by two cells each. For example,
                    // with spanX and spanY of 5, rows 0–2 start at baseX + 2, + 1 and + 0 and are
                    // 2, 4 and 6 cells wide.
                    for (int k = 0; k < (spanY + 1) / 2; k++) {
                        int l = baseX + (spanX + 1) / 2 - (k + 1);
                        for (int step = 0; step < k + 1 << 1; step++) {
                            byte edgeFlags = 0;
                            // The end cells of a row get partial flags (1 and 2, then 7 and 11
                            // just inside); inner cells get 15.
                            if (step == 0) {
                                edgeFlags = 1;
                            } else if (step == (k + 1 << 1) - 1) {
                                edgeFlags = 2;
                            } else if (step == 1) {
                                edgeFlags = 7;
                            } else if (step == (k + 1 << 1) - 2) {
                                edgeFlags = 11;
                            } else {
                                edgeFlags = 15;
                            }
                            setCellFlags(l, baseY + k, l, baseY + k, (short) (colorCode << 8 | edgeFlags));
                            l++;
                        }
                    }

                    // The lower half mirrors the upper: it runs from row spanY back to the middle,
                    // and each row is narrower the lower it lies, using the flag set 4, 8, 13 and
                    // 14.
                    for (int k = spanY; k >= (spanY + 1) / 2; k--) {
                        int l = baseX + k - (spanY + 1) / 2;
                        for (int step = 0; step < spanY - k + 1 << 1; step++) {
                            byte edgeFlags = 0;
                            if (step == 0) {
                                edgeFlags = 4;
                            } else if (step == (spanY - k + 1 << 1) - 1) {
                                edgeFlags = 8;
                            } else if (step == 1) {
                                edgeFlags = 13;
                            } else if (step == (spanY - k + 1 << 1) - 2) {
                                edgeFlags = 14;
                            } else {
                                edgeFlags = 15;
                            }
                            setCellFlags(l, baseY + k, l, baseY + k, (short) (colorCode << 8 | edgeFlags));
                            l++;
                        }
                    }
                }
            }
        }

        // Second pass: every flagged cell gets a tile code (plus 1, capped at 15) in its low
        // nibble in place of the corner flags, with its layer bits kept. A cell that throws keeps
        // its old value.
        for (p = 0; p < cellData.length; p++) {
            for (q = 0; q < cellData[p].length; q++) {
                try {
                    if ((cellData[p][q] & 15) != 0) {
                        int firstLayer = (cellData[p][q] & 255) >> 6,
                                secondLayer = (cellData[p][q] & 255) >> 4 & 3;
                        // Out-of-range layer indices fall back to 0.
                        if (firstLayer >= tileSets.length) {
                            firstLayer = 0;
                        }
                        if (secondLayer >= tileSets.length) {
                            secondLayer = 0;
                        }
                        // Layer n uses the tile set named by colorTable[n + 1].
                        TileSet firstSet = tileSets[colorTable[firstLayer + 1]];
                        TileSet secondSet = tileSets[colorTable[secondLayer + 1]];
                        int edges = cellData[p][q] & 15;
                        int tileCode = 0;

                        if (edges > 0) {
                            tileCode = pickTileCode(edges, q + windowLeft, p + windowTop, rand, firstSet);
                        }
                        // When the two layers differ, the code from the second layer's tile set
                        // replaces the first.
                        if (secondLayer != firstLayer) {
                            tileCode = pickTileCode(edges, q + windowLeft, p + windowTop, rand, secondSet);
                        }
                        tileCode++;

                        if (tileCode > 15) {
                            tileCode = 15;
                        }
                        cellData[p][q] = (byte) (firstLayer << 6 | secondLayer << 4 | (tileCode & 15));
                    }
                } catch (Throwable throwable) {

                }
            }

        }
        // The shape records are released once drawn.
        mapData = null;
    }

    /**
     * Writes only when both the target and the source cell lie inside the window. The new color
     * always becomes the second layer. Flags are ORed with the old ones only when the new layer
     * matches the layer already there, and otherwise the old second layer moves to first. For
     * example, an empty cell given color 2 and edges 5 becomes 85, and then edges 10 of the same
     * color make it 95.
     */
    private static void setCellFlags(int col, int row, int srcCol, int srcRow, short cellFlag) {
        if (col >= windowLeft
                && col < windowLeft + windowCols
                && row >= windowTop
                && row < windowTop + windowRows
                && srcCol >= windowLeft
                && srcCol < windowLeft + windowCols
                && srcRow >= windowTop
                && srcRow < windowTop + windowRows) {
            byte targetRow[] = cellData[row - windowTop];
            int target = col - windowLeft;
            byte source = cellData[srcRow - windowTop][srcCol - windowLeft];
            // cell byte: bits 6-7 first layer, bits 4-5 second layer, bits 0-3 corner flags
            int firstLayer = (source & 255) >> 6;
            int secondLayer = (source & 255) >> 4 & 3;
            int oldFlags = source & 15;
            int layer = cellFlag >> 8;
            int newFlags = cellFlag & 255;
            // An empty cell takes the new layer as both layers.
            if (oldFlags == 0) {
                firstLayer = layer - 1;
            } else if (firstLayer == secondLayer) {
                if (layer - 1 == firstLayer) {
                    newFlags |= oldFlags;
                }
            } else if (layer - 1 == secondLayer) {
                newFlags |= oldFlags;
            } else {
                firstLayer = secondLayer;
            }
            targetRow[target] = (byte) (firstLayer << 6 | layer - 1 << 4 | newFlags & 15);
        }
    }

    /*
     * A full-screen game canvas that keeps nearly all of its state in static fields and changes it in
     * response to server packets. onServerMessage dispatches on the packet command. It loads
     * downloaded stages, tasks and sprite sheets, merges unit updates into the unit lists and
     * refreshes object positions. It also reads battle records into parallel pending arrays, which
     * applyPendingStates then consumes. Events pass through eventQueue, where a newcomer evicts queued
     * events of a lower group and applies their effects on removal. buildTileImage turns cellData into
     * a background image with one pixel per cell, and pickTileCode chooses a tile index from a 4-bit
     * corner mask through cornerTiles.
     */

	private static int battleParam;

	/**
	 * Border cells copy their corner bits onto the missing side: with col 0 and code 4, edgeBits
	 * gains 8, so bits becomes 12 and cornerTiles[12] gives tile 2.
	 */
	private static byte pickTileCode(int code, int col, int row, LcgRandom rng, TileSet set) {
		int bits = code;

		// Cells on the map border also take the corner bits of the missing neighbours.
		int edgeBits = 0;
		// A zero code skips the border handling and maps to cornerTiles[0], which is -1, so no tile.
		if (bits != 0) {
			if (col == 0) {
				if ((bits & 4) != 0)
					edgeBits |= 8;
				if ((bits & 1) != 0)
					edgeBits |= 2;
			}
			if (col == mapCols - 1) {
				if ((bits & 8) != 0)
					edgeBits |= 4;
				if ((bits & 2) != 0)
					edgeBits |= 1;
			}
			if (row == 0) {
				if ((bits & 2) != 0)
					edgeBits |= 8;
				if ((bits & 1) != 0)
					edgeBits |= 4;
			}
			if (row == mapRows - 1) {
				if ((bits & 8) != 0)
					edgeBits |= 2;
				if ((bits & 4) != 0)
					edgeBits |= 1;
			}
			bits |= edgeBits;
		}
		byte tile = cornerTiles[bits];
		if (tile >= 0) {
			try {
				// Now and then the tile is swapped for one of its variants.
				if (tile < set.children.length && set.children[tile] != null && rng.nextInt(9) < 2) {
					// A single variant is always taken; otherwise the index is drawn from 0 up to
					// length minus 1.
					int idx = (set.children[tile].length == 1) ? 0 : rng.nextInt(set.children[tile].length);
					tile = set.children[tile][idx];
				}
			} catch (Exception ignored) {
			}
		}
		return tile;
	}


	private static void buildTileImage() {
		int cols, rows;

		// Mode 0 draws one pixel per map cell. Mode 1 draws from the stage.p sheet, with twice as
		// many columns when cells are wider than tall.
		if (mapFormat == 0) {
			cols = Math.min(mapCols, windowCols);
			rows = Math.min(mapRows, windowRows);
		} else {
			cols = mapCols;
			rows = mapRows;
			if (cellWidth > cellHeight)
				cols <<= 1;
		}
		int[] map = new int[cols * rows];

		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				if (mapFormat == 0) {
					try {
						int value = cellData[y][x] & 255;

						// Each cell byte packs two 2-bit set codes and a 4-bit feature. For value
						// 0x5A, firstLayer and secondLayer are both 2 before colorTable, and feature is
						// 10 minus 1, which is 9.
						int firstLayer = (value >> 6) + 1;
						int secondLayer = ((value >> 4) & 3) + 1;
						int feature = value & 15;
						feature--;

						// colorTable is consulted only when a feature exists, so featureless cells
						// keep their raw codes and use baseTile instead.
						if (feature >= 0) {
							firstLayer = colorTable[firstLayer];
							secondLayer = colorTable[secondLayer];
						}

						if (feature < 0) {
							map[y * cols + x] = tileSets[baseTile].getColor(0) | alphaMask;
						} else if (firstLayer == secondLayer) {
							map[y * cols + x] = tileSets[firstLayer].getColor(feature) | alphaMask;
						} else {
							map[y * cols + x] = tileSets[secondLayer].getColor(feature) | alphaMask;
						}
					} catch (RuntimeException ex) {
						ex.printStackTrace();
					}
				} else if (mapFormat == 1) {
					TileSet sheet = getCachedSprite("stage.p");

					if (cellWidth > cellHeight) {
						// Two neighbouring pixels read the same cell through x / 2, and the manual
						// x++ makes the loop advance two columns per pass.
						map[y * cols + x] = sheet.getColor(cellData[y][x / 2] & 0xff) | alphaMask;
						x++;
						map[y * cols + x] = sheet.getColor(cellData[y][x / 2] & 0xff) | alphaMask;
					} else {
						map[y * cols + x] = sheet.getColor(cellData[y][x] & 0xff) | alphaMask;
					}
				}
			}
		}

		// With alpha processing on, the alpha bits set from alphaMask are honoured when drawing.
		// For a screen 176 wide and a background 40 wide, minimapX becomes 135.
		background = Image.createRGBImage(map, cols, rows, true);
		int bgX = (background.getWidth() > 64) ? 64 : background.getWidth();
		minimapX = screenWidth - bgX - 1;
		minimapY = 1;
	}

	/**
	 * Adds an event to the queue. Queued events of a lower group are removed first;
	 * a second event of type 5 is dropped.
	 *
	 * @param info The event to add to the queue.
	 */
	public static void enqueueEvent(ItemInfo info) {
		// A second type-5 event is rejected as soon as one is found, even if lower-group events
		// have already been removed in this pass.
		if (eventQueue.size() > 0) {
			byte incomingGroup = info.group;

			for (int i = 0; i < eventQueue.size(); i++) {
				ItemInfo queued = (ItemInfo) eventQueue.elementAt(i);

				if (queued.type == 5 && info.type == 5) {
					return;
				}

				// removeEvent also applies the evicted event's effect, so eviction is not silent;
				// the next event moves up into index i, so i is checked again.
				if (queued.group < incomingGroup) {
					removeEvent(queued);
					i--;
				}
			}
		}
		eventQueue.addElement(info);
	}

	/**
	 * Returns true when any queued event's group is at least the given event's group; an empty
	 * queue gives false.
	 */
	public static boolean hasQueuedEventAtPriority(ItemInfo info) {
		if (eventQueue.size() > 0) {
			byte highestGroup = info.group;

			for (int i = 0; i < eventQueue.size(); i++) {
				ItemInfo queued = (ItemInfo) eventQueue.elementAt(i);

				if (queued.group >= highestGroup)
					return true;
			}
		}
		return false;
	}

	/**
	 * The effect runs after removal, so applyEffect sees a queue that no longer contains the
	 * object.
	 */
	private static void removeEvent(ItemInfo object) {
		eventQueue.removeElement(object);
		ItemInfo.applyEffect(object);
	}

	/**
	 * Returns the first queued event of type 4, or null when there is none.
	 */
	public static ItemInfo findActiveEvent(int objId) {
		for (int i = 0; i < eventQueue.size(); ++i) {
			ItemInfo event = (ItemInfo) eventQueue.elementAt(i);

			if (event.type == 4) {
				return event;
			}
		}
		return null;
	}

	/**
	 * Slots 0 to 3 of intData carry the id, the two coordinates and the moving flag as 1 or 0.
	 * Queuing goes through enqueueEvent, so lower-group events are evicted.
	 */
	public static void queueStateEvent(short objId, short x, short y, boolean moving) {
		ItemInfo event = new ItemInfo(0, 4, 0);
		event.intData[0] = objId;
		event.intData[1] = x;
		event.intData[2] = y;
		event.intData[3] = (moving ? 1 : 0);
		enqueueEvent(event);
	}

	public static void onServerMessage(Packet packet) {
		switch (packet.command) {
			case 11: {
				// Downloaded resource: stage data, task or sprite sheet.
				ByteArrayInputStream stream = null;
				// Every resource starts with its id and type; the rest of the packet is laid out
				// according to the type.
				short resourceId = packet.readShort();
				short resourceType = packet.readShort();
				try {
					switch (resourceType) {
						case 1: {
							byte[] stageBytes = packet.readBytes();
							byte[] scriptBytes = packet.readBytes();
							// A fresh Controller with empty tables replaces taskEngine for each
							// stage, seeded with the current time.
							Controller controller = new Controller();
							taskEngine = controller;
							controller.scriptData = scriptBytes;
							controller.selectedRow = -1;
							controller.entryLabels = new Object[0];
							controller.entryBlobs = new Object[0];
							controller.entryIds = new Object[0];
							controller.taskIds = new short[0];
							controller.taskTitles = new String[0];
							controller.results = new Object[0];
							controller.pending = new Object[0];
							controller.shownValues = new Object[0];
							controller.random = new Random(System.currentTimeMillis());
							short[] keys = packet.readShortArray();
							short[] textKeys = packet.readShortArray();
							String[] texts = packet.readStringArray();
							Config.sessionInfo = packet.readString();
							for (int i = 0; i < keys.length; i++) {
								Integer key = new Integer(keys[i]);
								cache.put(key, key);
							}
							// textKeys and texts are parallel, so texts must have at least as many
							// entries as textKeys.
							for (int i = 0; i < textKeys.length; i++) {
								textCache.put(new Integer(textKeys[i]), texts[i]);
							}
							loadStage(stream = new ByteArrayInputStream(stageBytes));
							// Only the low 4 bits of levelId are kept: for example, 0x23 gives 3.
							stageNumber = (byte) (currentMenu.levelId & 0xf);
							currentLevel = currentMenu.levelId;
							loadMap(stageNumber, currentMenu.levelX, currentMenu.levelY, currentMenu.levelInCells);
							Actor self;
							// In a team the player's unit is retargeted to the new level when
							// its recorded range differs.
							if (inTeam && (self = findUnitById(player.objectId)).range != currentLevel) {
								setUnitTarget(self, currentLevel, player.x, player.y);
							}
							setScreen((Config) null);
							// The script bytes are dropped only after the stage has been entered,
							// since loadStage runs with them still set.
							taskEngine.scriptData = null;
							Config.loaded = true;
							Config.busy = false;
							// When no screen is showing, a new loader screen is started on its own
							// thread in the connecting state.
							if (Config.current == null) {
								Config loader = new Config((byte) 20);
								loader.state = Config.STATUS_CONNECTING;
								if (loader.worker == null) {
									loader.worker = new Thread(loader);
									loader.worker.start();
								}
							}
							break;
						}
						case 2: {
							byte[] taskBytes = packet.readBytes();
							EtfFile task = EtfFile.read(stream = new ByteArrayInputStream(taskBytes));
							if (!taskEngine.hasTask(task.version, true)) {
								taskEngine.addTask(task);
							}
							// Ids below taskIdStart only show a fixed message followed by the task
							// name.
							if (task.version < Controller.taskIdStart) {
								showMessage(new StringBuffer()
										.append("\u0421\u043e\u0433\u043b\u0430\u0441\u0435\u043d \u0437\u0430\u0434\u0430\u0447\u0438:")
										.append(task.title).toString(), (byte) 3);
								break;
							}
							if (task.version == 30020) {
								showMessage(36, 0, "");
								break;
							}
							short taskId = task.version;
							// Ids in the range from taskIdStart up to but excluding taskIdEnd are
							// stored as a new record numbered one past the last. taskRecords maps
							// the id to that record, and record 0 is rewritten with the updated
							// index.
							if (taskId >= Controller.taskIdStart && taskId < Controller.taskIdEnd) {
								short recordId = (short) (findMaxValue() + 1);
								saveTaggedRecord("taskui_data", taskBytes, (byte) recordId);
								taskRecords.put(new Integer(taskId), new Integer(recordId));
								saveTaggedRecord("taskui_data", serializeTaskRecords(), (byte) 0);
							}
							break;
						}
						case 3:
						case 4: {
							byte[] imageBytes = packet.readBytes();
							Image image = Image.createImage(stream = new ByteArrayInputStream(imageBytes));
							byte[] frameBytes = packet.readBytes();
							TileSet sprite = TileSet.load(image, new DataInputStream(new ByteArrayInputStream(frameBytes)), true);
							// Type 3 sheets go to unit sprites and type 4 sheets go to item
							// sprites.
							if (resourceType == 3) {
								assignLinkSprites(resourceId, sprite, imageBytes, frameBytes);
								break;
							}
							assignSprites(resourceId, sprite, imageBytes, frameBytes);
							break;
						}
						case 5: {
							byte[] imageBytes = packet.readBytes();
							Image image = Image.createImage(stream = new ByteArrayInputStream(imageBytes));
							byte[] frameBytes = packet.readBytes();
							TileSet sprite = TileSet.load(image, new DataInputStream(new ByteArrayInputStream(frameBytes)), true);
							// The sprite is attached to every animal with a matching spriteId, and
							// it is saved only when an animal list exists.
							if (instance.animals != null) {
								for (int i = 0; i < instance.animals.length; i++) {
									if (instance.animals[i] != null && instance.animals[i].monsterId == resourceId) {
										instance.animals[i].sprite = sprite;
									}
								}
								addEntry(1, resourceId, sprite, imageBytes, frameBytes);
							}
							break;
						}
						default:
							break;
					}
				} catch (Throwable ex) {
					// A stage that fails to load puts its loader in the error stage at once, as a
					// stage that never comes does after the loader's wait.
					if (resourceType == 1 && currentMenu != null && currentMenu.kind == 2) {
						Config.busy = false;
						currentMenu.loadFailed();
					}
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (Exception ex) {
						}
					}
				}
				break;
			}
			case 12: {
				try {
					// incomingActor is a reusable scratch object refilled from each packet, and its
					// the team fields are cleared every time.
					incomingActor.load(packet);
					incomingActor.teamRole = 0;
					incomingActor.following = false;
				} catch (Exception ex) {
					return;
				}
				if (incomingActor.objectId == player.objectId) // excluding player from processing
					return;

				Actor actorEntry = getUnitById(incomingActor.objectId);
				Actor currentAnimal = null;
				if (inTeam)
					currentAnimal = findUnitById(incomingActor.objectId);
				if (currentAnimal != null) {
					if (actorEntry != null) {
						// A ready update copies the whole unit; otherwise only the level and cell
						// are taken and the old path is dropped.
						if (incomingActor.ready)
							try {
								actorEntry.copyFrom(incomingActor, true);
							} catch (Exception ex) {
							}
						else {
							actorEntry.range = incomingActor.range;
							actorEntry.col = incomingActor.col;
							actorEntry.row = incomingActor.row;
							actorEntry.path = null;
						}
					}
					if (incomingActor.ready)
						try {
							currentAnimal.copyFrom(incomingActor, false);
						} catch (Exception ex) {
						}
					if (actorEntry == null)
						addItem(currentAnimal, true);

					if (incomingActor.range != currentLevel) {
						// On team order 1, a tracked unit with teamRole 2 that leaves for another
						// level pulls every unit to that level, queues a non-moving state event
						// and closes chat input.
						if (incomingActor.range != -1 && teamOrder == 1 && currentAnimal.teamRole == 2) {
							currentAnimal.path = null;
							moveAllUnits(incomingActor.range, incomingActor.col, incomingActor.row);
							queueStateEvent(incomingActor.range, (short) incomingActor.col, (short) incomingActor.row, false);
							readChatForm();
						}
						setUnitTarget(currentAnimal, incomingActor.range, incomingActor.col, incomingActor.row);
					} else {
						if (currentAnimal.range != currentLevel)
							setUnitTarget(currentAnimal, incomingActor.range, incomingActor.col, incomingActor.row);
						// A unit whose teamRole is not 2 and whose following is set gets no new path
						// point on this level.
						if (currentAnimal.teamRole != 2 && currentAnimal.following)
							return;
						currentAnimal.addPathPoint((short) incomingActor.col, (short) incomingActor.row);
					}
				} else {
					if (incomingActor.range != currentLevel) {
						// unit from other level
						removeItem(incomingActor.objectId);
					} else {
						if (actorEntry != null) {
							if (incomingActor.ready)
								try {
									actorEntry.copyFrom(incomingActor, false);
								} catch (Exception ex) {
								}
							actorEntry.addPathPoint((short) incomingActor.col, (short) incomingActor.row);
						} else if (actorsById.size() < 23)
							addItem(incomingActor, false);
					}
				}
				break;
			}
			case 50:
				// Resets battle state to mode 3, clears the event log and shows a fixed message.
				menuState = 0x6;
				cooldown = 0x0;
				instance.eventLog.removeAllElements();
				battleResult = 0x3;
				showMessage("\u0410\u043d\u043e\u043c\u0430\u043b\u044c\u043d\u0430\u044f \u0431\u043e\u0440\u044c\u0431\u044b \u0441......",
						(byte) 0);
				break;
			case 52:
			case 67:
				if (awaitingInput) {
					readChatForm();
					setScreen((Config) null);
				}
				// A flag byte of 1 stores the packet for later after skipping one int; otherwise
				// the stage data is read only when the int matches activeMenu.
				if (packet.readByte() == 1) {
					packet.readInt();
					pendingPacket = packet;
					return;
				}
				if (activeMenu == packet.readInt()) {
					readStageData(packet, false);
					return;
				}
				break;
			case 80: {
				short objectCount = packet.readShort();

				for (int i = 0; i < objectCount; i++) {
					boolean objMove = packet.readByte() == 1;

					int objId = packet.readInt();
					// The object type sits in bits 13 to 15 of the id: 0x4005 gives 2, an event
					// object.
					byte objType = (byte) ((objId >> 13) & 7);

					int packedCoord = packet.readInt();
					// x is in the high 16 bits and y in the low 16 bits: 0x00A00050 gives 160 and
					// 80, which with 16-pixel cells is column 10, row 5. A zero coordinate leaves
					// positions unchanged.
					int x = (packedCoord >> 16) & 65535;
					int y = (packedCoord >> 0) & 65535;

					final byte OBJECT_MOVE = 0x0;
					final byte OBJECT_ACTION = 0x1;
					final byte OBJECT_EVENT = 0x2;

					switch (objType) {
						case OBJECT_EVENT:
							for (int j = 0; j < bonusSpawns.length; j++) {
								if (bonusSpawns[j][0] == objId) {
									bonusSpawns[j][6] = objMove ? 1 : 0;

									if (x > 0 && y > 0) {
										bonusSpawns[j][1] = x / cellWidth;
										bonusSpawns[j][2] = y / cellHeight;
									}
								}
							}
							break;
						case OBJECT_MOVE: {
							Actor actor;
							if ((actor = findItem(objId)) != null)
								actor.active = objMove;
							if (x > 0 && y > 0) {
								if (actor != null) {
									actor.col = x / cellWidth;
									actor.row = y / cellHeight;
								}
							}
							break;
						}
						case OBJECT_ACTION: {
							Actor actorEntry = null;
							for (int j = 0; j < units.length; j++) {
								if (units[j].objectId == objId) {
									actorEntry = units[j];
									break;
								}
							}
							if (x > 0 && y > 0) {
								if (actorEntry != null) {
									// Action objects store the raw coordinates, without dividing
									// by the cell size.
									actorEntry.col = x;
									actorEntry.row = y;
								}
							}
							// Idle actors take the move flag directly; busy actors that receive a
							// move get a cooldown of -2.
							if (actorEntry != null && actorEntry.idle) {
								actorEntry.active = (objMove);
							} else if (actorEntry != null && objMove) {
								cooldowns.put(new Integer(actorEntry.objectId), new Integer(-2));
							}
							break;
						}
						default:
							break;
					}
				}
				break;
			}
			default:
				break;
		}
	}

	private static void readStageData(Packet packet, boolean skipLog) {
		turnCounter = packet.readShort();

		if (!skipLog) {
			byte eventCount = packet.readByte();
			instance.eventLog = new Vector(eventCount);

			for (int i = 0; i < eventCount; ++i)
				instance.eventLog.addElement(packet.readIntArray());
		}

		// The packet must hold one record for each non-null ally and animal, because the count is
		// taken locally rather than read.
		int recordCount = 0;

		for (int i = 0; i < instance.allies.length; ++i)
			if (instance.allies[i] != null)
				recordCount++;

		for (int i = 0; i < instance.animals.length; ++i) {
			if (instance.animals[i] != null)
				recordCount++;
		}

		pendingIds = new int[recordCount];
		pendingHp = new int[recordCount];
		pendingMp = new int[recordCount];
		pendingActions = new int[recordCount];
		pendingCanAct = new boolean[recordCount];
		pendingItems = new int[recordCount];
		pendingLabels = new String[recordCount];
		pendingPartnerHp = new int[recordCount];
		pendingPartnerMp = new int[recordCount];
		pendingPartnerActions = new int[recordCount];
		pendingAutoLoad = new boolean[recordCount];
		pendingPartnerLabels = new String[recordCount];

		for (int i = 0; i < recordCount; i++) {
			byte type = packet.readByte();

			int id = packet.readInt();
			int x1 = packet.readInt();
			int y1 = packet.readInt();
			boolean flip = packet.readBoolean();
			int team = packet.readInt();

			// As the names stand, pendingIds receives the type byte and pendingActions receives the id.
			pendingIds[i] = type;
			pendingHp[i] = x1;
			pendingMp[i] = y1;
			pendingActions[i] = id;
			pendingCanAct[i] = flip;
			pendingItems[i] = team;
			pendingLabels[i] = packet.readString();
			int frozen = packet.readInt();
			int defense = packet.readInt();
			int used = packet.readInt();
			boolean b = packet.readBoolean();
			pendingPartnerHp[i] = frozen;
			pendingPartnerMp[i] = defense;
			pendingPartnerActions[i] = used;
			pendingAutoLoad[i] = b;
			pendingPartnerLabels[i] = packet.readString();

		}

		if (!skipLog) {
			menuState = 0x6;
			battleResult = packet.readByte();
		}

		// battleParam is read only after applyPendingStates, so the gameOver value at that point
		// decides whether the int is present.
		applyPendingStates(skipLog);

		if (!skipLog && battleResult == 1 && !gameOver)
			battleParam = packet.readInt();

		// The player's turn state, and that of its selected unit, is cleared; both must be
		// BattleUnit instances for the casts to succeed.
		player.stepIndex = 0;
		player.target = null;
		player.targetSlot = -1;
		player.targetSide = 0;
		((BattleUnit) player).castCost = 0;

		if (player.selectedUnit != null) {
			player.selectedUnit.stepIndex = 0;
			player.selectedUnit.target = null;
			player.selectedUnit.targetSlot = -1;
			player.selectedUnit.targetSide = 0;
			((BattleUnit) player.selectedUnit).castCost = 0;
		}
	}

    /*
     * Holds the game's shared state in static fields, along with the code around it. That code applies
     * unit states sent by the server, builds outgoing packets, keeps a small eight-slot sprite cache,
     * stores data in record stores and raises dialogs when the pet is near an object. Incoming unit
     * values wait in the parallel pending arrays until applyPendingStates copies them onto units,
     * animals and their partners and then drops them. Sprite entries come in through addEntry, are
     * ordered by sortEntries, and round-trip through serializeEntries and deserializeEntries, which
     * share one byte layout. processCommands walks the flat commands array and, for an actor the pet
     * stands next to, queues a dialog event built from that actor's data.
     */

	/**
	 * Unused: sendResetRequest zeroes resyncTimer, the total checkResync keeps.
	 */
	private static short stepCount;
	public static short height;
	public static short width;
	public static short verticalOffset;

	public static Hashtable imageCache = new Hashtable();
	public static Hashtable cachedSounds = new Hashtable();

	public static byte slotCount;
	private static int[] colors = new int[] { 0x00FF33, 0xFFFF00, 0xFF9900, 0xFF0000 };

	private static int tickInterval = 30;
	private static int tickCount = 0;

	private static int elapsed = 0;

	private static int sq[][] = null;
	private static int frameCount;
	public SpeechBubble animalPartners[] = new SpeechBubble[3];

	// Положительный id — юнит, отрицательный — животное
	private static void applyPendingStates(boolean resetProgress) {
		// A null pendingIds means nothing has arrived since the last call, so the method does
		// nothing.
		if (Dice.pendingIds == null)
			return;

		for (int index = 0; index < Dice.pendingIds.length; ++index) {
			BattleUnit unit = null;
			BattleUnit partner = null;

			int targetId;
			// An id of 3 picks allies[2] and allyPets[2]; an id of -1 picks animals[0] and
			// enemyPets[0].
			if ((targetId = pendingIds[index]) > 0) {
				unit = instance.allies[targetId - 1];
				partner = instance.allyPets[targetId - 1];
			} else if (targetId < 0) {
				unit = instance.animals[-targetId - 1];
				partner = instance.enemyPets[-targetId - 1];
			}

			unit.hp = pendingHp[index];
			unit.mp = pendingMp[index];
			unit.currentAction = pendingActions[index] & 0xFF;
			unit.label = Dice.pendingLabels[index];

			if (partner != null) {
				partner.hp = pendingPartnerHp[index];
				partner.mp = Dice.pendingPartnerMp[index];
				partner.currentAction = pendingPartnerActions[index] & 0xFF;
				partner.label = Dice.pendingPartnerLabels[index];
			}

			// With resetProgress, the displayed hp and mp jump straight to the new values, and any
			// nonzero action also becomes the speech index.
			if (resetProgress) {
				unit.displayHp = unit.hp;
				unit.displayMp = unit.mp;
				if (unit.currentAction != 0) {
					unit.talkStep = (byte) unit.currentAction;
				}

				if (partner != null) {
					partner.displayHp = partner.hp;
					partner.displayMp = partner.mp;
					if (partner.currentAction != 0) {
						partner.talkStep = (byte) partner.currentAction;
					}
				}

				// Action 0xC starts the death sequence and hides the bars.
				if (unit.currentAction == 0xC) {
					unit.startDeath();
					unit.showBars = false;
				}

				if (partner != null && partner.currentAction == 0xC) {
					partner.startDeath();
					partner.showBars = false;
				}
			}

			// Only the pet's entry carries an item change, the two action masks and the two flags.
			if (unit == player) {
				if (Dice.pendingItems[index] != 0) {
					// старшие 16 бит — id предмета, младшие — количество
					int entryId = Dice.pendingItems[index] >> 16;
					short amount = (short) (Dice.pendingItems[index] & 0xFFFF);
					Item item = new Item((byte) 0);
					item.itemId = entryId;
					// The amount is stored negated, so a link of 0x00050003 adds an item with id 5
					// and amount -3.
					item.count = (short) -amount;
					player.addItem(item);
				}

				Dice.actionMask = (byte) (pendingActions[index] >> 16);
				Dice.actionMaskAlt = (byte) (Dice.pendingPartnerActions[index] >> 16);
				Dice.canAct = Dice.pendingCanAct[index];
				Dice.autoLoad = Dice.pendingAutoLoad[index];
			}
		}

		// Cleared so the same pending batch is never applied twice.
		pendingIds = null;
	}

	private static void removeItem(int objectId) {
		// For an unknown id Hashtable.remove returns null, and removing null from itemOrder finds
		// nothing, so both stay unchanged.
		Actor removed = (Actor) actorsById.remove(new Integer(objectId));
		itemOrder.removeElement(removed);
	}

	public static void addItem(Actor source, boolean copySpare) {
		// Stores a copy filled by copyFrom from source, not source itself, keyed by the source's
		// objectId. teamRole and following are copied only when copySpare is set.
		Actor copy = new Actor((byte) 1);
		try {
			copy.copyFrom(source, true);
		} catch (Exception e)
		{
		}
		if(copySpare) {
			copy.teamRole = source.teamRole;
			copy.following = source.following;
		}

		actorsById.put(new Integer(source.objectId), copy);
		itemOrder.addElement(copy);
	}

	private static EtfFile loadTask(short taskId) {
		EtfFile ui = null;
		Integer key = new Integer(taskId);
		// Returns null when the task id has no entry in taskRecords, when the tagged record is
		// missing, or when EtfFile.read throws.
		Integer etfOffset = (Integer) Dice.taskRecords.get(key);

		if (etfOffset != null) {
			// The stored value is narrowed to a byte because record tags are single bytes, and it
			// must match the tag saveTaggedRecord wrote.
			byte record[]  = Dice.readTaggedRecord("taskui_data", (byte) etfOffset.intValue());

			try {
				ui = EtfFile.read(new DataInputStream(new ByteArrayInputStream(record)));
			} catch (Exception ex) {
				ui = null;
			}
		}
		return ui;
	}

	public static int requestTask(short taskId) {
		// A task with a stored UI is shown at once and no request is sent.
		EtfFile cached = Dice.loadTask(taskId);
		if (cached != null) {
			Dice.taskEngine.addTask(cached);
			// Returns -1 here and on a send failure, and the packet's message id otherwise, so callers
			// cannot tell those two cases apart by the result.
			return -1;
		}
		Packet packet = new Packet((byte) 11);
		try {
			packet.writeString("SE-K700");
			packet.writeShort((short) -1);
			packet.writeShort((short) 2);
			packet.writeShort(taskId);
			packet.finish();
			Config.send(packet);
			return packet.messageId;
		} catch (IOException e) {
			return -1;
		}
	}

	private static int sendTimeSeed() {
		// Packs the current time in milliseconds into eight bytes, most significant first, and
		// sends them as the packet body.
		long ms = System.currentTimeMillis();
		byte buf[] = new byte[8];
		buf[0] = (byte) (ms >> 56);
		buf[1] = (byte) (ms >> 48);
		buf[2] = (byte) (ms >> 40);
		buf[3] = (byte) (ms >> 32);
		buf[4] = (byte) (ms >> 24);
		buf[5] = (byte) (ms >> 16);
		buf[6] = (byte) (ms >> 8);
		buf[7] = (byte) ms;
		Packet packet = new Packet((byte) -79);
		try {
			packet.writeBytes(buf);
			packet.finish();
			Config.send(packet);
			return packet.messageId;
		} catch (IOException e) {
			return -1;
		}
	}

	public static int sendResetRequest() {
		// The pet's position and level are saved locally before the request goes out, so they
		// match what the packet reports.
		Dice.resyncTimer = 0;
		Dice.player.savedX = Dice.player.x;
		Dice.player.savedY = Dice.player.y;
		Dice.player.savedLevel = Dice.currentLevel;
		Packet packet = new Packet((byte) 12);
		try {
			packet.writeShort(Dice.currentLevel);
			packet.writeInt(Dice.player.getX());
			packet.writeInt(Dice.player.getY());
			packet.writeBoolean(true);
			packet.finish();
			Config.send(packet);
			return packet.messageId;
		} catch (IOException e) {
			return -1;
		}
	}

	private int sendSaveRequest(byte id) {
		// Packet body: id; pet hp (-1 when dead); pet mp; the selected unit's hp and mp (-1 hp
		// when dead, 0 and 0 when there is none); the active scene actor's objectId; the animal
		// count; a rank and status per animal; then the packed stats.
		Packet packet = new Packet((byte) 34);
		try {
			packet.writeByte(id);

			if (Dice.player.isKnockedOut())
				packet.writeInt(-1);
			else
				packet.writeInt(Dice.player.hp);

			packet.writeInt(Dice.player.mp);

			if (Dice.player.selectedUnit != null) {
				if (Dice.player.selectedUnit.isKnockedOut())
					packet.writeInt(-1);
				else
					packet.writeInt(Dice.player.selectedUnit.hp);
				packet.writeInt(Dice.player.selectedUnit.mp);
			} else {
				packet.writeInt(0);
				packet.writeInt(0);
			}

			packet.writeInt(Dice.units[Dice.activeIndex].objectId);

			// Non-null animals are counted first because the count byte must come before their
			// entries.
			byte c = 0;
			for (int i = 0; i < animals.length; i++) {
				if (animals[i] != null) c++;
			}
			packet.writeByte(c);

			for (int i = 0; i < animals.length; i++) {
				if (animals[i] != null) {
					packet.writeInt(animals[i].rank);
					// Status is 1 when dead, 3 when not idle and ready, and 2 otherwise.
					if (animals[i].isKnockedOut())
						packet.writeByte((byte) 0x01);
					else if (animals[i].isCaptured())
						packet.writeByte((byte) 0x03);
					else
						packet.writeByte((byte) 0x02);
				}
			}

			// Четыре 16-битных значения, упакованные в один long
			long v = 0;
			{
				// stats[0] ends up in the top 16 bits, so stats 1, 2, 3, 4 give
				// 0x0001000200030004. Masking with 0xFFFF stops a negative stat from filling the
				// higher bits.
				v = v | (((BattleUnit) Dice.player).stats[0] & 0xFFFF);
				v = v << 16;
				v = v | (((BattleUnit) Dice.player).stats[1] & 0xFFFF);
				v = v << 16;
				v = v | (((BattleUnit) Dice.player).stats[2] & 0xFFFF);
				v = v << 16;
				v = v | (((BattleUnit) Dice.player).stats[3] & 0xFFFF);
			}
			packet.writeLong(v);

			packet.finish();
			Config.send(packet);
			return packet.messageId;
		} catch (IOException e) {
			return -1;
		}
	}

	// Always reads the four bytes at offsets 4..7 as an unsigned big-endian value
	private static long readUnsignedInt(byte[] data, int startIndex, int numBytes) {
		long result = 0;
		for (int i = 0; i < 4; i++) {
			// Shift the accumulated value left by 8 bits
			// and add the next byte
			result = (result << 8) + (data[4 + i] & 0xFF);
		}
		return result;
	}

	private static LazySprite addEntry(int count, int index, TileSet tileset, byte[] imageBytes, byte[] dataBytes) {
		entriesChanged = true;

		// The same (count, index) pair reuses the cached entry and only raises its useCount.
		LazySprite entry = findEntry(count, index);
		if (entry != null) {
			entry.useCount++;
			return entry;
		}

		// кэш заполнен: освобождаем две последние ячейки
		if (entryCount == 7) {
			// When all eight slots are full, the last two are dropped, and after sortEntries those
			// are the least used. The new entry then goes into slot 6.
			spriteEntries[entryCount] = null;
			entryCount--;
			spriteEntries[entryCount] = null;
			entryCount--;
		}

		entryCount++;
		entry = new LazySprite();
		entry.index = index;
		entry.count = count;
		entry.sprite = tileset;
		entry.useCount = 1;
		entry.imageBytes = imageBytes;
		entry.dataBytes = dataBytes;
		spriteEntries[entryCount] = entry;
		return entry;
	}

	// Поиск одного из записанных в кеше спрайтов
	private static LazySprite findEntry(int count, int index) {
		// Linear scan over the filled slots; when entryCount is -1 the loop never runs and the
		// result is null.
		for (int i = 0; i <= entryCount; i++) {
			if (spriteEntries[i].index == index && spriteEntries[i].count == count) {
				return spriteEntries[i];
			}
		}
		return null;
	}

	// Сортировка спрайтов по числу использований (по убыванию)
	private static void sortEntries() {
		if (!entriesChanged)
			return;
		try {
			// Swaps whenever a later slot has more uses, so slot 0 ends up with the highest
			// useCount.
			for (int i = 0; i <= entryCount; i++) {
				for (int j = i + 1; j <= entryCount; j++) {
					if (spriteEntries[j].useCount > spriteEntries[i].useCount) {
						LazySprite entry = spriteEntries[j];
						spriteEntries[j] = spriteEntries[i];
						spriteEntries[i] = entry;
					}
				}
			}
		} catch (NullPointerException e) {
		}
		entriesChanged = false;
	}

	// Очистка списка спрайтов
	private static void clearEntries() {
		for (int i = 0; i < 8; i++) {
			spriteEntries[i] = null;
		}
		entryCount = -1;
		entriesChanged = false;
	}

	// Сериализация кэша спрайтов
	private static byte[] serializeEntries() {
		// Layout: one byte entryCount, then for each entry its index, count, image length,
		// image bytes, data length and data bytes. The tileset and useCount are not written, and
		// an empty cache writes only the byte -1.
		ByteArrayOutputStream outArray = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(outArray);
		try {
			os.writeByte(entryCount);
			for (int i = 0; i <= entryCount; i++) {
				LazySprite entry = spriteEntries[i];
				try {
					os.writeInt(entry.index);
					os.writeInt(entry.count);
					os.writeInt(entry.imageBytes.length);
					os.write(entry.imageBytes);
					os.writeInt(entry.dataBytes.length);
					os.write(entry.dataBytes);
				} catch (Exception e) {
				}
			}
			return outArray.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				os.close();
			} catch (IOException e) {
			}
		}
	}

	// Десериализация кэша спрайтов из байтового массива
	public static void deserializeEntries(byte[] data) {
		if (data == null)
			return;
		ByteArrayInputStream inArray = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(inArray);
		// Existing slots are dropped before reading the serializeEntries layout. No tileset is
		// restored for the rebuilt entries.
		clearEntries();
		try {
			entryCount = in.readByte();
			for (int i = 0; i <= entryCount; i++) {
				spriteEntries[i] = new LazySprite();
				LazySprite entry = spriteEntries[i];
				try {
					entry.index = in.readInt();
					entry.count = in.readInt();
					entry.imageBytes = new byte[in.readInt()];
					in.read(entry.imageBytes);
					entry.dataBytes = new byte[in.readInt()];
					in.read(entry.dataBytes);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException ex) {
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
			}
		}
	}

	// Сохранение записи
	private static boolean saveRecord(String name, byte[] data) {
		RecordStore rs = null;
		try {
			// Overwrites the first non-empty record, or adds one if there is none; opening with
			// true creates the store if needed. Returns false on any exception, and the store is
			// always closed.
			rs = RecordStore.openRecordStore(name, true);
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			int id = -1;
			while (e.hasNextElement()) {
				int c;
				byte rec[] = rs.getRecord(c = e.nextRecordId());
				if (rec.length <= 0)
					continue;
				id = c;
				break;
			}
			e.destroy();
			if (id == -1)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(id, data, 0, data.length);
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}

	// Запись является первым массивом байт в попавшейся под руку записи
	public static byte[] readRecord(String name) {
		RecordStore rs = null;
		byte result[] = null;
		try {
			// Opening with false throws when the store does not exist, which ends in a null
			// result; the first non-empty record is returned.
			rs = RecordStore.openRecordStore(name, false);
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				byte rec[] = e.nextRecord();
				if (rec.length <= 0)
					continue;
				result = rec;
				break;
			}
			e.destroy();
			return result;
		} catch (Exception ex) {
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}

	// СОХРАНЕНИЕ ЗАПИСИ ПО ID
	public static boolean saveTaggedRecord(String name, byte[] data, byte id) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			int key = -1;
			while (e.hasNextElement()) {
				int c;
				byte rec[] = rs.getRecord(c = e.nextRecordId());
				// Records whose first byte differs from id are skipped, so each tag keeps a single
				// record that is updated in place.
				if (rec.length <= 0 || rec[0] != id)
					continue;
				key = c;
				break;
			}
			e.destroy();
			// The tag is put in front of the data: data {7, 8} with id 3 is stored as {3, 7, 8}.
			byte tagged[] = new byte[data.length + 1];
			System.arraycopy(data, 0, tagged, 1, data.length);
			tagged[0] = id;
			if (key == -1)
				rs.addRecord(tagged, 0, tagged.length);
			else
				rs.setRecord(key, tagged, 0, tagged.length);
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}

	// ЧТЕНИЕ ЗАПИСИ ПО ID
	public static byte[] readTaggedRecord(String name, byte tag) {
		RecordStore rs = null;
		byte result[] = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				byte rec[] = e.nextRecord();
				if (rec.length <= 0 || rec[0] != tag)
					continue;
				result = rec;
				break;
			}
			e.destroy();
			// изымаем первый байт - id записи
			if (result != null) {
				// Strips the tag, so the caller gets back exactly the bytes saveTaggedRecord was
				// given.
				byte untagged[] = new byte[result.length - 1];
				System.arraycopy(result, 1, untagged, 0, result.length - 1);
				result = untagged;
			}
			return result;
		} catch (Exception ex) {
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}

	public static Actor findItem(int objectId) {
		// Searches cacheTable, not cache; an unknown id yields null.
		Actor found = (Actor) cacheTable.get(new Integer(objectId));
		if(found!=null) return found;
		return null;
	}

	public static int[] getInflatedBounds(Actor actor) {
		int [] rect = actor.getBounds();
		// Grows the bounds by 5 on each side, so {10, 20, 30, 40} becomes {5, 15, 40, 50}; the
		// array returned by getBounds is changed and returned.
		rect[0] -= 5;
		rect[1] -= 5;
		rect[2] += 10;
		rect[3] += 10;
		return rect;
	}

	/**
	  * Обработка списка команд
	  */
	private static void processCommands() {
		if (renderList == null) return;
		// the object whose dialog was opened, while the player stays in its talk range
		Object open = null;
		// Each command takes four shorts, and renderListLength counts shorts, not commands. Only
		// opcode 2 is handled, and its second short indexes activeObjects.
		for (int g = 0; g < renderListLength; g += 4) {
			boolean ok = false;
			switch (renderList[g]) {
			 case 2:
				 short index = renderList[g + 1];
				 Actor actor = Dice.activeObjects[index];
				 Actor cached;
				 // показываем диалог, когда питомец рядом с объектом, но не касается его
				 if ((cached = findItem(actor.objectId)) != null && cached.active && cached.spriteId != 0) {
					 int itemRect[] = getInflatedBounds(cached);
					 int playerRect[] = player.getRect();
					 int nearRect[];
					 // The pet's body must lie outside the inflated bounds while its near bounds
					 // overlap them, meaning the pet is close but not touching.
					 if (!rectsIntersect(itemRect[0], itemRect[1], itemRect[2], itemRect[3], playerRect[0], playerRect[1], playerRect[2], playerRect[3]) &&
							 rectsIntersect(itemRect[0], itemRect[1], itemRect[2], itemRect[3],
							 (nearRect = player.getNearBounds())[0], nearRect[1], nearRect[2], nearRect[3])) {
						 ok = true;
					 }
				 }
				 if (ok == false) break;
				 if (actor == Config.currentDialog) open = actor;
				 String s = new StringBuffer().append("И").append(actor.name).append("Диалог?").toString();
				 // A dialog is queued only when no other dialog is open, and the pet's mode is set
				 // to 0 first. Open means a queued event of the dialog's group, a talk (23) still
				 // waiting for its answer, or an object whose prompt was queued while the player
				 // stays in its talk range (currentDialog).
				 if (Config.currentDialog == null && Config.pendingRequest == null && !hasQueuedEventAtPriority(new ItemInfo(6, 0, 0))) {
					 player.setState((byte) 0, false);
					 ItemInfo prompt = new ItemInfo(6, 2, 0);
					 prompt.intData[0] = actor.tag;
					 prompt.intData[1] = actor.objectId;
					 int promptRect[] = getInflatedBounds(actor);
					 prompt.setRange(promptRect[0], promptRect[1], promptRect[2], promptRect[3]);
					 // The actor's own text takes priority over the generated prompt; lines are
					 // wrapped to width 122 in Config.font.
					 prompt.stringData = wrapLines(actor.extraText != null ? actor.extraText : s, 122, Config.font);
					 switch (actor.tag) {
					// Tags 2 and 3 also get one option string that starts with the first two
					// characters of the actor's name, so such names must be at least two
					// characters long.
					case 2:
					case 3:
						prompt.objectData = new String[1];
						prompt.objectData[0] = new StringBuffer().append(actor.name.substring(0, 2)).append("Навыки обучения").toString();
						break;
					default:
						break;
					 }
					 enqueueEvent(prompt);
					 open = Config.currentDialog = actor;
				 }
				 break;
			 default:
				 break;
			}
		}
		// out of its talk range (or out of view) the object may open a dialog again
		Config.currentDialog = open;
	}

    /*
     * Static helpers for a full-screen canvas: they detect when the player walks onto a resource spot,
     * load and look up tile sets, lay out and draw text, and supply UTF and random-number utilities.
     * All state is held in static fields, so every call sees the same player, map tables, caches and
     * clock. checkResourceTriggers relies on renderList, bonusSpawns, frameSets, player and lastTick
     * having been set first, and it passes the prompt it builds to enqueueEvent. wrapMarkup produces
     * segments of the form {line index, colour or null, text, x offset}; drawSegment draws these and
     * countGroups counts them by line.
     */

    private static int queueLength = 0;

    /** Opens a gathering prompt when the player steps onto a resource spot. */
    private static void checkResourceTriggers()
    {
        // Walks the queue one record of four shorts at a time and acts only on code 4, whose
        // second short indexes bonusSpawns.
        if (renderList == null)
            return;
        // renderListLength: the queue's length, which buildRenderList sets (queueLength stays 0)
        for (int i = 0; i < renderListLength; i += 4)
        {
            switch (renderList[i])
            {
                case 4:
                {
                    short spot = renderList[i + 1];
                    int[] spotRect = spotBounds(spot);
                    int[] previous = player.getPrevRect();
                    // Fires only when the player crosses into the spot: the previous bounds miss
                    // it and the current bounds hit it. Standing still on a spot therefore does
                    // not raise a new prompt every tick.
                    if (!rectsIntersect(spotRect[0], spotRect[1], spotRect[2], spotRect[3],
                            previous[0], previous[1], previous[2], previous[3]))
                    {
                        int[] current = player.getRect();
                        if (rectsIntersect(spotRect[0], spotRect[1], spotRect[2], spotRect[3],
                                current[0], current[1], current[2], current[3]))
                        {
                            player.setState((byte) 0, false);
                            ItemInfo message = new ItemInfo(12, 4, 0);
                            message.intData[0] = bonusSpawns[spot][0];
                            message.intData[1] = bonusSpawns[spot][5];
                            message.intData[2] = bonusSpawns[spot][7];
                            int skillLevel = 0;
                            short skill = player.params[bonusSpawns[spot][4]];
                            // The level is one more than the index of the first threshold that is
                            // at least the skill value. A skill of -1 leaves the level at 0.
                            if (skill != -1)
                            {
                                for (int j = 0; j < Pet.rankThresholds.length; j++)
                                {
                                    if (Pet.rankThresholds[j] >= skill)
                                    {
                                        skillLevel = j + 1;
                                        break;
                                    }
                                }
                            }
                            // Field 3 of the spot is compared with the level, and the result is
                            // clamped to 0..4. For example, level 3 against field 3 value 2 gives
                            // grade 2, while level 1 against 3 gives -1, which is clamped to 0.
                            int grade = skillLevel - bonusSpawns[spot][3] + 1;
                            if (grade < 0)
                                grade = 0;
                            if (grade > 4)
                                grade = 4;
                            message.intData[3] = grade;
                            int[] bounds = spotBounds(spot);
                            message.setRange(bounds[0], bounds[1], bounds[2], bounds[3]);
                            // Grade 0 selects the first prefix and adds the extra closing line. A
                            // nonzero field 5 appends the parenthesised note. The resource name is
                            // looked up at field 7 minus 15. The text is wrapped to 122 pixels.
                            message.stringData = wrapLines(new StringBuffer()
                                    .append(message.intData[3] == 0 ? "\u0420\u0435\u0441\u044b "
                                    : "\u0421\u043e\u0431\u0440\u0430\u0442\u044c \u0440\u0435\u0441\u044b ")
                                    .append(Item.materialNames[message.intData[2] - 15])
                                    .append(message.intData[3] == 0 ? "" : "\uff1f")
                                    .append(message.intData[1] == 0 ? ""
                                    : "(\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e\u0441\u0442\u044c \u0438\u0433\u0440\u0430\u0442\u044c \u0432 \u0438\u0433\u0440\u044b)")
                                    .append(message.intData[3] == 0
                                    ? "\n\u041d\u0430\u0432\u044b\u043a\u043e\u0432 \u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043a\u043b\u0430\u0441\u0441\u043e\u0432"
                                    : "").toString(), 122, Config.font);
                            enqueueEvent(message);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Maps a spot's field 4 to an index into frameSets. Type 5 and any unlisted value both map to
     * 0.
     */
    private static int frameSetIndex(int skillType)
    {
        switch (skillType)
        {
            case 3:
                return 1;
            case 4:
                return 2;
            case 5:
                return 0;
            case 7:
                return 3;
            default:
                return 0;
        }
    }

    /** Hit area of a resource spot, widened by a margin on every side. */
    private static int[] spotBounds(int spot)
    {
        int[] data = bonusSpawns[spot];
        int[] bounds = new int[4];
        int margin = 5;
        // Type 7 spots get a 15-pixel margin instead of 5.
        if (data[4] == 7)
            margin = 15;
        bounds[0] = data[1] * cellWidth + frameSets[frameSetIndex(data[4])].frameRects[(int) (lastTick / 5L % 2L)][0];
        // The frame is bottom-aligned to the spot's cell: its top is the cell's lower edge minus
        // the frame height, then shifted by the frame's own y offset.
        bounds[1] = (data[2] + 1) * cellHeight - frameSets[frameSetIndex(data[4])].getTileHeight((int) (lastTick / 5L % 2L))
                + frameSets[frameSetIndex(data[4])].frameRects[(int) (lastTick / 5L % 2L)][1];
        bounds[2] = frameSets[frameSetIndex(data[4])].frameRects[(int) (lastTick / 5L % 2L)][2];
        bounds[3] = frameSets[frameSetIndex(data[4])].frameRects[(int) (lastTick / 5L % 2L)][3];
        // The margin is added on each side. With a margin of 5, column 2, cellWidth 16, frame x
        // offset 3 and width 20, this gives x = 32 + 3 - 5 = 30 and width 30.
        bounds[0] -= margin;
        bounds[1] -= margin;
        bounds[2] += margin << 1;
        bounds[3] += margin << 1;
        return bounds;
    }

	/**
	 * Counts how many elements from index i cover p distinct consecutive keys, where each element
	 * is an Object[] whose first item is an Integer key, such as wrapMarkup's line index. Keys
	 * [0,0,1,2,2] with i 0 and p 2 stop at index 3 and return 3. If the stopping element is the
	 * last one, or p+1 keys are never reached, it returns everything left, so keys [0,0,1,2]
	 * return 4.
	 */
	public static int countGroups(Object s[], int i, int p) {
		int groups = 0;
		int j = -1;
		int l = -1;
		for(int n = i; n < s.length; n++) {
			int key = ((Integer)((Object[])s[n])[0]).intValue();
			if(j == -1) {
				groups = 1;
				j = key;
			}else if (j != key) {
				groups++;
				j = key;
             }
            if(groups == p + 1) {
				l = n - i;
				break;
            }
		}
		if(l != -1 && l + i + 1 != s.length)
			return l;
		else
			return s.length - i;
	}

	public static void cacheString(int index, String value, boolean writeToDisk)
    {
		Integer key = new Integer(index);
		// An existing entry is replaced only when it is blank, so non-blank cached text is never
		// overwritten. A null value is stored as an empty string.
		if(textCache.containsKey(key)) {
			String valueInCache;
			if((valueInCache = (String) textCache.get(key)) == null || valueInCache.trim().length() == 0)
				if(value == null)
					textCache.put(key, "");
				else
					textCache.put(key, value);
		} else
        if(writeToDisk)
			if(value == null || value.trim().length() == 0){
                textCache.put(key, "");
            }else{
				textCache.put(key, value);
            }
	}

	public static void showMessage(int textCode, int x, int y, int align, String message)
    {
		// Stops the player and drops any queued moves before the message is queued.
		player.setState((byte) 0, true);
		player.path = null;
		ItemInfo chatMsg = new ItemInfo(37, 5, 1);
		chatMsg.intData[0]      = 4000;
		chatMsg.intData[1]      = x;
		chatMsg.intData[2]      = y;
		chatMsg.intData[3]      = align;
		chatMsg.intData[4]      = 0;
		chatMsg.stringData[0]   = message;
		enqueueEvent(chatMsg);
	}
	
	
	public static TileSet loadTileSet(String imageName){
        TileSet tileSet = null;
        
        DataInputStream dataInputStream = null;
        String imagePng;
        String imageText;
        // Strips everything from the first ".p" onward, so "hero" and "hero.p" both load the image
        // "/hero.p" and the data stream "/hero.s" from the MIDlet's class resources.
        if (imageName.endsWith(".p"))
        {
            imageText = imageName.substring(0, imageName.indexOf(".p"));
            imagePng = new StringBuffer().append(imageText).append(".s").toString();
            imageName = new StringBuffer().append(imageText).append(".p").toString();
        }
        else
        {
            imagePng = new StringBuffer().append(imageName).append(".s").toString();
            imageName = new StringBuffer().append(imageName).append(".p").toString();
        }
		try{
			Image image = Image.createImage(new StringBuffer().append("/").append(imageName).toString());
			Class type = iTimesMIDlet.instance.getClass();
			dataInputStream = new DataInputStream(type.getResourceAsStream(new StringBuffer().append("/").append(imagePng).toString()));
			// Any failure while opening or parsing the resources is swallowed, and the method then
			// returns null.
			tileSet = TileSet.load(image, dataInputStream, true);
        }catch(Exception ex){
            
        }

		return tileSet;
	}
	
	private static TileSet getCachedSprite(String key)
    {
		// Returns null when the key is absent, because Hashtable.get does that.
		return (TileSet) fileCache.get(key);
	}
	
	private static void assignSprites(short oldId, TileSet sprite, byte lowerBody[], byte upperBody[])
    {
		for(int i = 0; i < activeObjects.length; i++)
        {
			// Every object whose range matches gets the sprite, and addEntry is called once per
			// match: with type 4 for kind 6 and type 0 otherwise.
			if(activeObjects[i].range == oldId)
            {
				activeObjects[i].sprite = sprite;
				if(activeObjects[i].kind == 6)
					addEntry(4, oldId, sprite, lowerBody, upperBody);
				else
					addEntry(0, oldId, sprite, lowerBody, upperBody);
			}
		}

	}
	
	private static void assignLinkSprites(short spriteId, TileSet sprite, byte lowerBody[], byte upperBody[])
    {
		for(int i = 0; i < units.length; i++)
			if(units[i].spriteId == spriteId)
            {
				units[i].sprite = sprite;
				// Registers under type 3 once for each unit whose spriteId matches.
				addEntry(3, spriteId, sprite, lowerBody, upperBody);
			}

	}
	
	/** 获取资源 */
	public static TileSet getSprite(short type, short id) {
    		LazySprite lazyImage = findEntry(type, id);
                if(lazyImage != null){
                    return lazyImage.getSprite(true);
                }else{
                    // In this fallback id is ignored, and only type values 0 to 4 return an
                    // placeholderSprites entry.
                    if(type >= 0 && type < Dice.placeholderSprites.length){
                        return Dice.placeholderSprites[type];
                    }else{
                        return null;
                    }
                }
	}
	
	public static void drawSegment(Graphics g, Object[] line, Font font, int x, int y, int row, int color)
    {
		int alpha = 0;
		int originColor = 0;
		int y1 = 0;
        g.setFont(font);
		// The segment layout comes from wrapMarkup. A null colour falls back to the color
		// argument.
		int lineIndex = ((Integer)line[0]).intValue();
		int lineColor = line[1] != null ? ((Integer)line[1]).intValue() : color;
		String text = (String)line[2];
		int lineX = ((Integer)line[3]).intValue();
		g.setColor(lineColor);
		// Passing -1 for row uses the segment's own line index. Any other value forces that row,
		// and the row is multiplied by Config.lineHeight.
		g.drawString(text, x + lineX, y + (row != -1 ? row : lineIndex) * Config.lineHeight, Graphics.LEFT | Graphics.TOP);
	}
	
	public static Vector wrapMarkup(String text, int maxWidth, Font font)
    {
		Vector result = new Vector();
		int len = text.length();
		Integer lineColor = null;
		int lineIndex = 0;
		int currentWidth = 0;
		String line = "";
		Object word = null;
		Object[] segment;
		for(int i = 0; i < len; i++)
        {
			char ch = text.charAt(i);
			if(ch == '<')
            {
				// A "<c" tag collects characters up to '>' as hex, so "<cff0000>" sets the colour
				// to 0xFF0000. The loop leaves i on '>', and continue then steps past it.
				if(text.charAt(i + 1) == 'c')
                {
					i += 2;
					String colorStr = "";
					for (;
                            text.charAt(i) != '>';
                            i++){

						colorStr = new StringBuffer().append(colorStr).append(text.charAt(i)).toString();
					}

					// Text gathered before the tag is emitted in the old colour. currentWidth
					// advances by that text's width, so the next segment on the same line starts
					// after it.
					if(!line.equals(""))
					{
						segment = new Object[4];
						segment[0] = new Integer(lineIndex);
						segment[1] = lineColor;
						segment[2] = line;
						segment[3] = new Integer(currentWidth);
						currentWidth += font.stringWidth(line);
						result.addElement(segment);
					}
					lineColor = new Integer(Integer.parseInt(colorStr, 16));
					line = "";
					continue;
				}
				if(text.charAt(i + 1) == '/')
                {
					// Any "</" tag is assumed to be four characters long: i moves to its '>' and
					// continue skips it. The colour is then reset to null, which means the
					// caller's default.
					i += 3;
					if(!line.equals(""))
					{
						segment = new Object[4];
						segment[0] = new Integer(lineIndex);
						segment[1] = lineColor;
						segment[2] = line;
						segment[3] = new Integer(currentWidth);
						currentWidth += font.stringWidth(line);
						line = "";
						result.addElement(segment);
					}
					lineColor = null;
					continue;
				}
			}
			char c;
			if((c = text.charAt(i)) != '\n')
				line = new StringBuffer().append(line).append(c).toString();
			// A segment is closed when the next character might no longer fit (Config.cjkCharWidth
			// is kept in reserve), on a newline, or at the last character. Only this path advances
			// lineIndex and resets the width.
			if(currentWidth + font.stringWidth(line) + Config.cjkCharWidth < maxWidth && c != '\n' && i != text.length() - 1)
				continue;
			segment = new Object[4];
			segment[0] = new Integer(lineIndex);
			segment[1] = lineColor;
			segment[2] = line;
			segment[3] = new Integer(currentWidth);
			currentWidth = 0;
			line = "";
			result.addElement(segment);
			lineIndex++;
		}

		return result;
	}
	
	public static String[] wrapLines(String text, int maxWidth, Font font)
    {
		Vector result = new Vector();
		int endOfLine = 0;
		int lineWidth = 0;
		int len = text.length();
		String[] lines;
		for(int i = 0; i < len; i++)
        {
			char c;
			if((c = text.charAt(i)) != '\n')
            {
				int w;
				// Greedy wrapping by character width. A character that would overflow a non-empty
				// line starts the next line.
				if((w = font.charWidth(c)) + lineWidth > maxWidth && lineWidth != 0)
                {
					// When that character is listed punctuation, the preceding character is moved
					// down with it. i steps back so the new line starts one character earlier, and
					// its width counts that character; the punctuation's is added when the loop
					// reaches it again.
					if(",.?:\"!;，。？：“”！；".indexOf(c) >= 0)
                    {
						w = font.charWidth(text.charAt(i - 1));
						i--;
					}
					result.addElement(text.substring(endOfLine, i));
					endOfLine = i;
					lineWidth = w;
				} else
                {
					lineWidth += w;
				}
				continue;
			}
			// A newline ends the line, and a '\r' directly before it is dropped from the text.
			if(i > 0 && text.charAt(i - 1) == '\r')
				result.addElement(text.substring(endOfLine, i - 1));
			else
				result.addElement(text.substring(endOfLine, i));
			endOfLine = i + 1;
			lineWidth = 0;
		}

		// Trailing text is emitted only when it has width, so text ending in '\n' gets no empty
		// last line. An empty line between two newlines is still emitted as "".
		if(lineWidth > 0)
		{
			result.addElement(text.substring(endOfLine));
		}
		lines = new String[result.size()];
		result.copyInto(lines);
		return lines;
	}
	
	private static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
		boolean intersect = false;
		int ix1 = x1 > x2 ? x1 : x2;
		int iy1 = y1 > y2 ? y1 : y2;
		int ix2 = x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2;
		int iy2 = y1 + h1 < y2 + h2 ? y1 + h1 : y2 + h2;
		// The comparisons are strict, so rectangles that only share an edge do not intersect. For
		// example, (0,0,10,10) and (10,0,5,5) give ix1 = ix2 = 10, which returns false.
		if(iy1 < iy2 && ix1 < ix2)
			intersect = true;
		return intersect;
	}
	
	/** Shell sort over records of four shorts, keyed on the third value. */
	private void sortTriples(short data[], int count)
    {
		short inserted[] = null;
		int len = count;
		int gapIndex;
		// Picks the largest starting gap from index 7 up while the next gap is at most count/9. A
		// count of 9000 (limit 1000) stops at index 8, gap 1577, and a gap larger than count
		// simply does nothing.
		for(gapIndex = 7; gapIndex < 17 && scoreThresholds[gapIndex] <= len / 9; gapIndex++) {
		}

		for(; gapIndex >= 0; gapIndex--)
        {
			int step = scoreThresholds[gapIndex];
			for(int idx = step; idx < len; idx++)
            {
				inserted = new short[3];
				// Records are four shorts wide, so index idx starts at short idx*4.
				int offset = idx << 2;
				inserted[0] = data[offset];
				inserted[1] = data[offset + 1];
				inserted[2] = data[offset + 2];
				int position;
				for(position = idx - step; position >= 0; position -= step)
                {
					short current[] = new short[3];
					offset = position << 2;
					current[0] = data[offset];
					current[1] = data[offset + 1];
					current[2] = data[offset + 2];
					// Orders by the third short. Ties are broken by the difference of
					// resolvePixelX on each record.
					int cmp = current[2] != inserted[2] ? (current[2] - inserted[2]) : resolvePixelX(current) - resolvePixelX(inserted);
					if(cmp <= 0)
						break;
					// Addition binds tighter than the shift, so this is (position + step) * 4.
					int target = position + step << 2;
					data[target] = data[offset];
					data[target + 1] = data[offset + 1];
					data[target + 2] = data[offset + 2];
				}
				offset = position + step << 2;
				data[offset] = inserted[0];
				data[offset + 1] = inserted[1];
				data[offset + 2] = inserted[2];
			}

		}
	}
	
	private static boolean isTileFree(byte setIndex, int tileIndex)
    {
		// A negative index always counts as free.
		if(tileIndex < 0)
			return true;
		TileSet tileset = tileSets[setIndex];
		byte walkability = tileset.attributes[tileIndex];
		// Bit 0x80 of the tile's attribute byte marks it as blocked.
		if((walkability & 0x80) != 0)
			return false;
		return true;
    }
    
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
		// Outlines in colour 0 when textStyle selects the outline style.
		drawOutlinedText(g, text, x, y, anchor, color, 0);
	}
	
	public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int color, int outlineColor) {
		if(Dice.textStyle == 2) {
			Config.drawShadowedString(g, s, x, y, anchor, color);
		} else if(Dice.textStyle == 3) {
			g.setColor(color);
			g.drawString(s, x, y, anchor);
		} else {
			// The outline is drawn at four offsets around the point (x+1, y), and the fill is then
			// drawn at that point. Outlined text therefore sits one pixel right of x.
			g.setColor(outlineColor);
			g.drawString(s, x, y, anchor);
			g.drawString(s, x + 2, y, anchor);
			g.drawString(s, x + 1, y - 1, anchor);
			g.drawString(s, x + 1, y + 1, anchor);
			g.setColor(color);
			g.drawString(s, x + 1, y, anchor);
		}

	}
	
	public static byte[] encodeUtf(String s)
    {
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// writeUTF puts a two-byte length before the modified UTF-8 bytes, so "hi" becomes 0,
			// 2, 'h', 'i'. decodeUtf expects that prefix.
			dos.writeUTF(s);
			return baos.toByteArray();
		}catch(IOException ex){
            
        }
        // Reached only when the stream throws.
        return null;
	}
	
	public static String decodeUtf(byte[] data)
    {
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			return dis.readUTF();
		}catch(IOException ex){
            
        }
        // Null is returned when the bytes are too short for their length prefix or otherwise
        // unreadable.
        return null;
	}
	
	public static boolean chance(int percent)
    {
		int rand = lcgRandom.nextInt(100);
		// Succeeds whenever the draw from lcgRandom.nextInt(100) is below percent.
		if(rand < percent)
			return true;
		return false;
	}
	
	public static int randomInRange(int min, int max)
    {
		// The remainder can be negative, so its sign is dropped. For min 3 and max 7 the remainder
		// falls in -4..4, becomes 0..4, and the result is 3..7.
		int rand = lcgRandom.nextInt() % (max - min + 1);
		if(rand < 0)
			rand = -rand;
		return min + rand;
	}
	
	private static int indexOfMarker()
    {
		// Returns the first index in markers holding selectedButton, or -1 if none does.
		for(int i = 0; i < markers.length; i++)
			if(markers[i] == selectedButton)
				return i;

		return -1;
	}
	
	private static int[] findMarker()
    {
		// Scans grid row by row for the first cell equal to selectedButton.
		for(int i = 0; i < grid.length; i++)
        {
			for(int j = 0; j < grid[i].length; j++)
				if(grid[i][j] == selectedButton){
                    return (new int[] {
                        i, j
                    }
                    );
                }

		}

		// When nothing matches, {0, 0} is returned, which is indistinguishable from a real match
		// in the first cell.
		return (new int[] {
            0, 0
        }
        );
	}

    /*
     * Runs the per-frame logic of a turn-based battle screen in tick, which first advances every unit
     * group (allies, animals, allyPets, enemyPets) and then runs one step of a state machine keyed
     * by menuState. States 1 and 14 build the command menu for the player or the companion
     * (player.units), and states 15 and 16 slide it in. State 0 reads grid navigation and button keys,
     * states 5, 8 and 9 browse skill and item lists, and states 10 and 11 pick a target. States 2 and
     * 3 check and commit the choice, and state 4 resolves it locally or sends it as a packet. States 6
     * and 7 replay the eventLog records one at a time. The menuOwner field (0 player, 1 companion)
     * decides which group of static fields each choice is written to.
     */

   public static long i;
   /**
    * States 10 and 11 return to this state when key 10 cancels target selection.
    */
   private static byte prevMenuState;
   /**
    * Index of the next eventLog record to replay; when it equals eventLog.size() the replay ends
    * and it resets to 0.
    */
   private static byte replayIndex;
   private static int targetId;
   private static boolean ownSidePicked;
   private static short rememberedSlot;
   
   // Advances the battle screen by one frame: animates all units, then runs one step of the menu state machine.
   private void tick()
   {
      // Applying the queued packet first lets this frame's animation and menu logic already see
      // its data.
      if(this.pendingPacket != null)
      {
         this.readStageData(this.pendingPacket, true);
         this.pendingPacket = null;
      }
      
      this.player.handleInput();
      // Counts animals and enemyPets entries for which isOutOfFight() is false; exactly one
      // such entry turns on autoNext below, so the enemy picker selects it without a key.
      int count = 0;
      if(this.animals != null)
      {
         for(int n = 0; n < this.animals.length; n++)
         {
            if(this.animals[n] != null && !this.animals[n].isOutOfFight())
               count++;
         }
      }
      if(this.enemyPets != null)
      {
         for(int n = 0; n < this.enemyPets.length; n++)
         {
            if(this.enemyPets[n] != null && !this.enemyPets[n].isOutOfFight())
               count++;
         }
      }
      if(this.allies != null)
      {
         for(int n = 0; n < this.allies.length; n++)
         {
            if(this.allies[n] != null)
            {
               this.allies[n].lane = n;
               this.allies[n].tick(frameTime, this);
               this.allies[n].showName = false;
               this.actionCount++;
            }
         }
      }
      
      // With exactly one ally present, inputLocked set and activeMenu 0, the battle is flagged
      // over with resultCode 1; clearing inputLocked stops this from firing again.
      if(1 == this.actionCount)
      {
         if(this.inputLocked)
         {
            if(activeMenu == 0)
            {
               this.battleOver = true;
               this.resultCode = 1;
               this.inputLocked = false;
            }
         }
      }
      
      // Reset here so the count above only reflects the current frame's allies.
      this.actionCount = 0;
      if(this.animals != null)
      {
         for(int n = 0; n < this.animals.length; n++)
         {
            if(this.animals[n] != null)
            {
               this.animals[n].lane = n;

               Unit animal;

               animal = this.animals[n];

               // frameIndex cycles through frameSeq; with 4 frames it runs 0, 1, 2, 3, 0.
               animal.frameIndex++;
               if(animal.frameIndex == animal.frameSeq.length)
                  animal.frameIndex = 0;

               animal.healMp(animal.frameIndex);

               // While stepIndex is not -1, hitFrame follows counterFrames one step per frame and
               // stops at the last entry. In the second half the unit moves 3 per frame, left when
               // facing is 2. With 6 frames it moves on the steps to 4 and 5 only.
               if(animal.counterFrames != null && animal.stepIndex != -1)
               {
                  animal.hitFrame = animal.counterFrames[animal.stepIndex];
                  if(animal.stepIndex < animal.counterFrames.length - 1)
                  {
                     animal.stepIndex++;
                     if(animal.stepIndex > animal.counterFrames.length / 2)
                     {
                        if(animal.facing == 2)
                           animal.posX -= 3;
                        else
                           animal.posX += 3;
                     }
                  }
               }
               // autoNext still holds the previous frame's value here, so name highlights survive
               // while the previous frame was auto-selecting.
               if(!autoNext)
                  this.animals[n].showName = false;
            }
         }
      }
      if(this.allyPets != null)
      {
         for(int n = 0; n < this.allyPets.length; n++)
         {
            if(this.allyPets[n] != null)
            {
               this.allyPets[n].lane = n;
               this.allyPets[n].animate();
               this.allyPets[n].showName = false;
            }
         }
      }
      if(this.enemyPets != null)
      {
         for(int n = 0; n < this.enemyPets.length; n++)
         {
            if(this.enemyPets[n] != null)
            {
               this.enemyPets[n].lane = n;
               this.enemyPets[n].animate();
               if(!autoNext)
                  this.enemyPets[n].showName = false;
            }
         }
      }
      
      // Both flags are recomputed every frame before the state machine reads them; state 0 clears
      // them again when a button is chosen.
      autoNext = false;
      autoNextForced = false;
      if(count == 1)
         autoNext = true;
         
      if(this.autoConfirm)
      {
         autoNext = true;
         autoNextForced = true;
      }
      
      String msg = null;
      switch(this.menuState)
      {
         // Command menu input. If the highlighted code is flagged, the first unflagged code in row
         // order is taken; with none left, foundAvailable stays false and no key is handled. A
         // null grid skips this check.
         case 0:
            this.foundAvailable = false;
            if(isCommandDisabled(this.selectedButton) && grid != null)
            {
               for(int row = 0; row < grid.length; row++)
               {
                  for(int col = 0; col < grid[row].length; col++)
                  {
                     if(!isCommandDisabled(grid[row][col]))
                     {
                        this.selectedButton = grid[row][col];
                        this.foundAvailable = true;
                        break;
                     }
                  }
                  if(this.foundAvailable)
                     break;
               }
            }
            else
               this.foundAvailable = true;

            if(this.foundAvailable)
            {
               // Key 11 + b chooses slot b directly, skipping null labels and flagged codes; if
               // several such keys register in one frame, the last slot wins.
               for(int b = 0; b < buttonLabels.length; b++)
               {
                  if(buttonLabels[b] == null)
                     continue;

                  if(wasKeyPressed(11 + b, true) && !isCommandDisabled(markers[b]))
                  {
                     this.selectedButton = markers[b];
                     msg = buttonLabels[b];

                     this.autoNext = false;
                     this.autoNextForced = false;
                     this.confirming = true;
                     this.autoConfirm = false;
                     // Only the over flag of the side being commanded is cleared.
                     if(0 == this.menuOwner)
                        this.battleOver = false;
                     else
                        this.battleOverEnemy = false;
                  }
               }

               // Key 4 confirms the highlighted code; indexOfMarker maps selectedButton back to its
               // label slot.
               if(wasKeyPressed(4, true))
               {
                  msg = buttonLabels[indexOfMarker()];
                  this.autoNext = false;
                  this.autoNextForced = false;
                  this.confirming = true;
                  this.autoConfirm = false;
                  if(0 == this.menuOwner)
                     this.battleOver = false;
                  else
                     this.battleOverEnemy = false;
               }
               else if(wasKeyPressed(0, true))
               {
                  // Moves to an earlier row with wraparound and takes the first unflagged code of
                  // the first row that has one. Setting row back to cur[0] on success ends the loop, as
                  // does a full circle. In {{1,3},{0},{2,4}} from row 0 this lands on 2.
                  if(grid.length > 1)
                  {
                     int[] cur = this.findMarker();
                     int row = cur[0];

                     while(true)
                     {
                        row--;
                        if(row < 0)
                           row = grid.length - 1;

                        for(int v = 0; v < grid[row].length; v++)
                        {
                           if(!isCommandDisabled(grid[row][v]))
                           {
                              this.selectedButton = grid[row][v];
                              row = cur[0];
                              break;
                           }
                        }
                        if(row == cur[0])
                           break;
                     }
                  }
               }
               else if(wasKeyPressed(1, true))
               {
                  // Mirror of the previous branch, moving to later rows; from row 2 of
                  // {{1,3},{0},{2,4}} it wraps to row 0 and takes 1 if unflagged.
                  if(grid.length > 1)
                  {
                     int[] cur = this.findMarker();
                     int row = cur[0];

                     while(true)
                     {
                        row++;
                        if(row >= grid.length)
                           row = 0;

                        for(int v = 0; v < grid[row].length; v++)
                        {
                           if(!isCommandDisabled(grid[row][v]))
                           {
                              this.selectedButton = grid[row][v];
                              row = cur[0];
                              break;
                           }
                        }
                        if(row == cur[0])
                           break;
                     }
                  }
               }
               else if(wasKeyPressed(2, true))
               {
                  // Scans left from the current column; after a row change col is the row's
                  // length, so the scan starts at its last column. In {{1,3},{0},{2,4}} from code 0
                  // this lands on 3, and from 4 on 2.
                  int[] cur = this.findMarker();
                  int row = cur[0];
                  int col = cur[1];
                  boolean found = false;

                  while(true)
                  {
                     for(int v = col - 1; v >= 0; v--)
                     {
                        if(!isCommandDisabled(grid[row][v]))
                        {
                           this.selectedButton = grid[row][v];
                           found = true;
                           break;
                        }
                     }

                     if(found)
                        break;

                     row--;
                     if(row < 0)
                        row = grid.length - 1;
                     col = grid[row].length;

                     if(row == cur[0])
                        break;
                  }
               }
               else if(wasKeyPressed(3, true))
               {
                  // Scans right from the current column; after a row change col is -1 and the
                  // scan starts at column 0. In {{1,3},{0},{2,4}} from code 3 this lands on 0.
                  int[] cur = this.findMarker();
                  int row = cur[0];
                  int col = cur[1];
                  boolean found = false;
                  while(true)
                  {
                     for(int v = col + 1; v < grid[row].length; v++)
                     {
                        if(!isCommandDisabled(grid[row][v]))
                        {
                           this.selectedButton = grid[row][v];
                           found = true;
                           break;
                        }
                     }

                     if(found)
                        break;

                     row++;
                     if(row >= grid.length)
                        row = 0;
                     col = -1;

                     if(row == cur[0])
                        break;
                  }
               }
               else if(wasKeyPressed(10, true))
               {
                  // Key 10 restarts the player's menu: state 1 rebuilds the labels and the panel
                  // slides in again from offset 0.
                  this.menuState = 1;
                  this.menuOwner = 0;
                  this.menuOffset = 0;
                  this.selectedButton = 1;
                  break;
               }
               else if(wasKeyPressed(22, true))
               {
                  // Key 22 repeats the previous command, but shows the "Диалог?" prompt instead
                  // while a choice is in progress, a side is flagged over, playerAction is 0, or
                  // gameOver is set.
                  if(this.confirming || this.battleOver || this.battleOverEnemy || playerAction == 0 || gameOver)
                  {
                     this.dialogText = "Диалог?";
                     this.menuState = 13;
                     break;
                  }

                  // The prompt is also shown when the companion can act but companionAction is still 0.
                  if(player.units != null)
                  {
                     if(player.selectedUnit.canFight() && 0 == companionAction)
                     {
                        this.dialogText = "Диалог?";
                        this.menuState = 13;
                        break;
                     }
                  }

                  // autoConfirm keeps both auto flags on in later frames and targetIndex starts the
                  // picker at the last chosen unit; confirmCommand is then called with playerAction
                  // left as it was.
                  autoConfirm = true;

                  targetIndex = (byte) rememberedSlot;
                  autoNext = true;
                  autoNextForced = true;
                  this.confirmCommand();
                  return;
               }

               // msg is non-null only when a button was chosen this frame; its code is remembered
               // per side for the next turn's highlight.
               if(msg != null)
               {
                  if(this.menuOwner == 0)
                     playerButton = this.selectedButton;
                  else
                     companionButton = this.selectedButton;

                  if(msg.equals("Боевые"))
                  {
                     if(this.menuOwner == 0)
                        playerAction = -1;
                     else
                        companionAction = -1;

                     this.confirmCommand();
                     return;
                  }
                  else if(msg.equals("Навыки"))
                  {
                     this.menuState = 5;
                     if(this.menuOwner == 0)
                        this.loadPlayerSkills();
                     else
                        this.loadPetSkills();

                     this.clearKeyState();

                     if(skillIds.length == 0)
                     {
                        this.dialogText = "Не использовать навыки";
                        this.menuState = 13;
                        return;
                     }

                     // Rows that fit below a 20-pixel header and one and a half rows of margin;
                     // with screenHeight 208 and rowHeight 20 this gives (208 - 20 - 30) / 20 = 7.
                     pageSize = (short)((screenHeight - 20 - ((Config.rowHeight / 2) * 3)) / Config.rowHeight);

                     if(skillIds.length <= pageSize)
                        pageSize = (short) skillIds.length;
                     if(pageSize >= 9)
                        pageSize = 9;

                     pageLabels = new String[pageSize];

                     // Each side resumes at its own last list position; one past the end of a
                     // shorter list falls back to 0.
                     if(this.menuOwner == 0)
                        skillIndex = playerSkillIndex;
                     else
                        skillIndex = companionSkillIndex;

                     if(skillIndex >= skillIds.length)
                        skillIndex = 0;
                     // With skillIndex 10 and pageSize 7, pageNum is 1 and pageOffset 3.
                     pageNum = (short)(skillIndex / pageSize);
                     pageOffset = (short)(skillIndex - (pageSize * pageNum));

                     for(int n = 0; n < pageSize; n++)
                     {
                        if(pageSize * pageNum + n >= skillLabels.length)
                           break;

                        pageLabels[n] = skillLabels[pageSize * pageNum + n];

                        int idx = 0;
                        // A label with a dot at index 1 or later gets its prefix replaced by the
                        // row number on the page, so "15.Name" on row 2 shows as "3.Name".
                        if((idx = pageLabels[n].indexOf('.')) >= 1)
                           pageLabels[n] = ((n + 1) + pageLabels[n].substring(idx));

                     }
                     return;
                  }
                  else if(msg.equals("Реквизит"))
                  {
                     this.abilityIndex = 0;
                     this.playerAction = -2;
                     this.menuState = 9;
                     this.collectUsableItems();
                     this.clearKeyState();
                     if(this.readyItems.length == 0)
                     {
                        this.dialogText = "Нет доступных элементов";
                        this.menuState = 13;
                        return;
                     }
                     return;
                  }
                  else if(msg.equals("Ловить"))
                  {
                     playerAction = -5;
                     if(this.player.units.size() == this.player.maxCompanions)
                     {
                        this.dialogText = "Животные колонке полной";
                        this.menuState = 13;
                        return;
                     }

                     this.confirmCommand();
                     return;
                  }
                  else if(msg.equals("Esc"))
                  {
                     playerAction = -3;
                     this.confirmCommand();
                     return;
                  }
                  else if(msg.equals("Оборона"))
                  {
                     this.companionAction = -4;
                     this.menuState = 3;
                     this.targetSide = 0;
                     return;
                  }
                  else if(msg.equals("Выкл"))
                  {
                     this.dialogText = "Диалог?";
                     this.menuState = 13;
                     return;
                  }
               }
               else
               {
                  if(wasKeyPressed(11, true))
                  {
                     if(!awaitingInput)
                     {
                        Config screen = new Config((byte) 3);
                        screen.openChatForm(false);
                        awaitingInput = true;
                     }
                  }
                  else if(wasKeyPressed(21, true))
                  {
                     if(!awaitingInput)
                     {
                        Config screen = new Config((byte) 3);
                        screen.openChatForm(true);
                        awaitingInput = true;
                     }
                  }
               }
            }
            return;
         // Builds the player's command menu, or skips it when the player cannot act or a non-local
         // battle has canAct false: then the player commits -4 with no target and battleOver set.
         case 1:
            this.hint = null;
            if(!this.player.isActionUsable() || (activeMenu > 0 && !canAct))
            {
               this.menuState = 3;
               this.targetSide = 0;
               this.playerAction = -4;
               this.battleOver = true;
            }
            else
            {
               // Below level 11, or in gameOver, the fourth label is "Выкл" instead of "Ловить".
               if(this.player.level < 11 || gameOver)
               {
                  this.buttonLabels = new String[] { null, "Навыки", null, "Реквизит", null, "Боевые", null, "Выкл", null, "Esc" };
               }
               else
                  this.buttonLabels = new String[] { null, "Навыки", null, "Реквизит", null, "Боевые", null, "Ловить", null, "Esc" };

               // Code 1 sits under "Навыки", 3 under "Реквизит", 0 under "Боевые", 2 under the
               // fourth label and 4 under "Esc"; grid arranges them as the rows {1,3}, {0}, {2,4}.
               this.markers = new byte[] { -1, 1, -1, 3, -1, 0, -1, 2, -1, 4 };
               this.grid = new byte[][] { { 1, 3 }, { 0 }, { 2, 4 } };
               this.menuState = 15;
            }
            return;
         // Checks the chosen action with Skill.analyze for the side in menuOwner, using playerAction for
         // the player and companionAction for the companion.
         case 2:
            BattleUnit myself = null;
            int targetIdx = playerAction;
            if (menuOwner == 0)
            {
               myself = this.player;
            }
            else
            {
               myself = this.player.selectedUnit;
               targetIdx = this.companionAction;
            }
            int[] res = Skill.analyze(myself, targetIdx);

            // res[0] equal to 1 commits with chosen action -4 and no target.
            if(res[0] == 1)
            {
               this.menuState = 3;

               this.targetSide = 0;
               myself.setChosenAction(-4);
               return;
            }

            // res[2] above zero shows "Менее магии!" and clears autoConfirm, so an automatic repeat
            // stops here.
            if(res[2] > 0)
            {
               this.dialogText = "Менее магии!";
               this.menuState = 13;
               this.autoConfirm = false;
               return;
            }
            
            // res[3] picks the target mode: 0 enemy picker, 1 and 2 own-side picker (2 also sets
            // confirmPending), 3 the companion targets the player, 9 no target; other values leave
            // menuState at 2.
            switch(res[3])
            {
               case 0:
                  this.menuState = 10;
                  // After an own-side pick ownSidePicked is true, so the enemy picker starts at 0
                  // rather than the remembered rememberedSlot; the player side then clears the
                  // flag.
                  if(!this.ownSidePicked)
                     this.targetIndex = (byte) this.rememberedSlot;
                  else
                     this.targetIndex = 0;

                  if (menuOwner == 0)
                     this.ownSidePicked = false;
                  this.targetSide = 2;
               break;
               case 1:
                  this.menuState = 11;
                  this.targetIndex = 0;
                  // The first own-side pick starts at 0 and sets ownSidePicked; later ones start at
                  // the remembered rememberedSlot.
                  if(!this.ownSidePicked)
                     this.ownSidePicked = true;
                  else
                     this.targetIndex = (byte) this.rememberedSlot;

                  this.targetSide = 1;
               break;
               case 2:
                  this.menuState = 11;
                  this.targetIndex = 0;
                  if(!this.ownSidePicked)
                     this.ownSidePicked = true;
                  else
                     this.targetIndex = (byte) this.rememberedSlot;
                  this.targetSide = 1;
                  this.confirmPending = true;
               break;
               case 3:
                  this.menuState = 3;
                  this.targetSide = 1;
                  this.player.selectedUnit.setTarget(this.player, this.player.lane, this.targetSide);
               break;
               case 9:
                  this.menuState = 3;
                  this.targetSide = 0;
               break;
               default:
               break;
            }
            return;
         // Commits the choice. For the player, a positive skill id also writes the skill's
         // power into skillTable at the skill's list position.
         case 3:
            if (menuOwner == 0)
            {
               this.player.setChosenAction(playerAction);
               if(playerAction > 0)
               {
                  Skill skill = Skill.findSkill(playerAction);
                  this.player.skillTable[this.skillIndex][2] = skill.power;
               }
               // If the companion can act next, an automatic repeat switches to it and calls
               // confirmCommand at once; otherwise state 14 builds its menu with its own
               // highlight and list position restored.
               if(this.player.selectedUnit != null && this.player.selectedUnit.canFight())
               {
                  if(this.autoConfirm)
                  {
                     this.menuOwner = 1;
                     this.menuOffset = 0;
                     this.confirmCommand();
                  }
                  else
                  {
                     this.menuState = 14;
                     this.menuOwner = 1;
                     this.selectedButton = this.companionButton;
                     this.skillIndex = this.companionSkillIndex;
                     this.menuOffset = 0;
                  }
                  return;
               }
               this.menuState = 4;
            }
            else
            {
               this.player.selectedUnit.setChosenAction(this.companionAction);
               this.menuState = 4;
            }
            return;
         // Finishes the turn. Local battles resolve it through resolveMoves, whose result sets
         // battleResult, then replay from state 6.
         case 4:
         {
            if(this.activeMenu == 0)
            {
               if(resolveMoves(this.allies, this.animals, this.allyPets, this.enemyPets, this.turnCounter))
                  this.battleResult = 1;
               else
                  this.battleResult = 0;

               this.menuState = 6;
               return;
            }
            // Target codes: 0 means none; an own-side target (targetSide 1) is 1 + slot, or 11 +
            // slot when its mode is 3; an enemy (targetSide 2) is negated, using 11 + slot when
            // its mode is 4. An enemy in slot 2 with another mode gives -3.
            byte petTarget = 0;
            byte playerTarget = 0;
            int selectedAction = this.player.chosenAction;
            int petAction = this.player.selectedUnit == null ? 0 : this.player.selectedUnit.chosenAction;

            if(this.player.targetSide == 1)
            {
               if(this.player.target.mode == 3)
                  playerTarget = (byte)(11 + this.player.targetSlot);
               else
                  playerTarget = (byte)(1 + this.player.targetSlot);
            }
            else if (this.player.targetSide == 2)
            {
               if(this.player.target.mode == 4)
                  playerTarget = (byte) -(11 + this.player.targetSlot);
               else
                  playerTarget = (byte) -(1 + this.player.targetSlot);
            }


            // The companion's target is encoded only when it completed an action; otherwise
            // petTarget stays 0.
            if(this.player.selectedUnit != null && this.player.selectedUnit.canFight())
            {
               if(this.player.selectedUnit.targetSide == 1)
               {
                  if(this.player.selectedUnit.target.mode == 3)
                     petTarget = (byte)(11 + this.player.selectedUnit.targetSlot);
                  else
                     petTarget = (byte)(1 + this.player.selectedUnit.targetSlot);
               }
               else if(this.player.selectedUnit.targetSide == 2)
               {
                  if(this.player.selectedUnit.target.mode == 4)
                     petTarget = (byte) -(11 + this.player.selectedUnit.targetSlot);
                  else
                     petTarget = (byte) -(1 + this.player.selectedUnit.targetSlot);
               }
            }

            // Item use: the item id goes into the upper 16 bits, the chosen action into the lower ones
            if(this.player.chosenAction == -2)
              selectedAction = ( ((Item) readyItems[abilityIndex]).itemId << 16 | ((short) this.player.chosenAction & 0xFFFF) );


            // The packet type depends only on gameOver.
            byte packetType;
            if(this.gameOver)
               packetType = 66;
            else
               packetType = 51;

            // Fields in order: activeMenu, the next turn number, the player's action (with an
            // item, itemId 7 and chosen action -2 give 7 << 16 | 0xFFFE = 524286), the player target code,
            // the companion chosen action (0 without one), and its target code.
            Object[] params = new Object[] { new Integer(activeMenu), new Short((short)(this.turnCounter + 1)), new Integer(selectedAction), new Byte(playerTarget), new Integer(petAction), new Byte(petTarget) };

            this.sendPacket(packetType, params, false, 0l);
            if(this.player.chosenAction == -2)
            {
               Item item = (Item)readyItems[abilityIndex];
               if(item.count <= 1)
                  this.battleOver = true;
            }
            // tick never leaves state 12 itself; there only keys 11 and 21 are handled.
            this.menuState = 12;
            return;
         }
         // Skill list browsing. Single steps wrap at both ends and move the page; with pageSize 7,
         // going up from skillIndex 7 gives 6 and page 0.
         case 5:
            if(wasKeyPressed(0, true))
            {
               skillIndex--;
               if(skillIndex < pageNum * pageSize)
                  pageNum--;
               if(skillIndex < 0)
               {
                  skillIndex = (byte)(skillIds.length - 1);
                  pageNum = (short)(skillIndex / pageSize);
               }
            }
            else if(wasKeyPressed(1, true))
            {
               skillIndex++;
               if(skillIndex >= pageSize * (pageNum + 1))
                  pageNum++;
               if(skillIndex >= skillIds.length)
               {
                  skillIndex = 0;
                  pageNum = 0;
               }
            }
            else if(wasKeyPressed(2, true))
            {
               // Jumps one page back, only when not on the first page.
               if(skillIndex >= pageSize)
               {
                  skillIndex -= pageSize;
                  pageNum--;
               }
            }
            else if(wasKeyPressed(3, true))
            {
               // Jumps one page forward, clamped to the last entry: with 10 skills, pageSize 7 and
               // skillIndex 2, it ends at 9 on page 1.
               if(skillIds.length != pageSize && skillIndex < skillIds.length - 1)
               {
                  skillIndex += pageSize;
                  pageNum++;

                  if(skillIndex >= skillIds.length - 1)
                  {
                     skillIndex = (byte)(skillIds.length - 1);
                     pageNum = (short)(skillIndex / pageSize);
                  }
               }
            }
            else if(wasKeyPressed(10, true))
            {
               // Returns to the command menu without rebuilding it; the panel keeps its offset.
               menuState = 0;
            }
            else if(wasKeyPressed(9, true) || wasKeyPressed(4, true))
            {
               // Confirm writes the entry and position to the fields of the side in menuOwner before
               // confirmCommand.
               if(this.menuOwner == 0)
               {
                  this.playerSkillIndex = this.skillIndex;
                  this.playerAction = skillIds[this.skillIndex];
               }
               else
               {
                  this.companionSkillIndex = skillIndex;
                  this.companionAction = skillIds[this.skillIndex];
               }
               this.confirmCommand();
            }
            else if(menuState == 5 && wasKeyPressed(11, true) && this.menuOwner == 0)
            {
               menuState = 8;
               buildMenu();
            }
            // The visible page is relabeled every frame so it follows paging done above.
            this.pageLabels = new String[pageSize];
            for(int n = 0; n < pageSize; n++)
            {
               if(pageSize * pageNum + n >= skillLabels.length)
                  break;

               pageLabels[n] = skillLabels[pageSize * pageNum + n];

               int idx = 0;
               if((idx = pageLabels[n].indexOf('.')) >= 1)
                  pageLabels[n] = ((n + 1) + pageLabels[n].substring(idx));

            }
            pageOffset = (short)(skillIndex - (pageSize * pageNum));
            // Number keys pick an entry on the current page directly
            for(int n = 0; n < skillIds.length; n++)
            {
               if(n >= 9)
                  break;
               if(n < pageSize)
               {
                  if(n >= 9)
                     break;
                  if((pageSize * pageNum + n) > skillIds.length - 1)
                     break;
                  if(wasKeyPressed(12 + n, true))
                  {
                     if(n <= skillIds.length)
                     {
                        pageNum = (short)(skillIndex / pageSize);
                        skillIndex = (byte)(pageSize * pageNum + n);
                        pageOffset = (short)(skillIndex - (pageSize * pageNum));

                        if(this.menuOwner == 0)
                        {
                           this.playerSkillIndex = this.skillIndex;
                           this.playerAction = skillIds[this.skillIndex];
                        }
                        else
                        {
                           this.companionSkillIndex = skillIndex;
                           this.companionAction = skillIds[this.skillIndex];
                        }
                        this.confirmCommand();
                        return;
                     }
                     else
                        break;
                  }
               }
               else
                  break;
            }
            return;
         // Replays eventLog records. When all are played, it resets the turn fields and, unless
         // the battle ended, rebuilds the player's menu via state 1.
         case 6:
            if(this.replayIndex == eventLog.size())
            {
               this.replayIndex = 0;
               if(this.activeMenu == 0)
                  this.turnCounter++;

               this.menuOffset = 0;
               this.menuState = 1;
               this.autoConfirm = false;
               this.confirming = false;
               this.selectedButton = this.playerButton;
               this.skillIndex = this.playerSkillIndex;
               this.confirmPending = false;
               this.menuOwner = 0;

               // A finished battle takes its outcome from checkBattleOutcome (also sent
               // with sendSaveRequest) for local battles, or from battleResult itself otherwise.
               if(this.battleResult != 0)
               {
                  this.turnCounter = 0;
                  byte outcome = 0;

                  if(this.activeMenu == 0)
                  {
                     outcome = Dice.this.checkBattleOutcome();
                     this.sendSaveRequest(outcome);
                  }
                  else
                     outcome = (byte) this.battleResult;

                  // Outcome 1 outside gameOver deactivates the opponent, records a cooldown if it
                  // is not idle, and sets a 3000 delayTimer; outcomes 2 to 4 set 5000, and other
                  // outcomes leave delayTimer unchanged.
                  if(outcome == 1)
                  {
                     if(!this.gameOver)
                     {
                        if(this.activeMenu == 0)
                        {
                           this.units[this.activeIndex].active = false;
                           if(!this.units[this.activeIndex].idle)
                              this.cooldowns.put(new Integer(this.units[this.activeIndex].objectId), new Integer(this.units[this.activeIndex].cooldownSeconds * 1000));
                        }
                        else
                        {
                           // The scan stops early only after a match that gets a cooldown, so idle
                           // matches are deactivated and the search continues.
                           for(int b = 0; b < this.units.length; b++)
                           {
                              if(this.units[b].objectId == this.targetId)
                              {
                                 this.units[b].active = false;

                                 if(!this.units[b].idle)
                                 {
                                    this.cooldowns.put(new Integer(this.units[b].objectId), new Integer(this.units[b].cooldownSeconds * 1000));
                                    break;
                                 }
                              }
                           }
                        }
                        this.player.delayTimer = 3000;
                     }
                  }
                  else if(outcome == 2)
                     this.player.delayTimer = 5000;
                  else if(outcome == 3)
                     this.player.delayTimer = 5000;
                  else if(outcome == 4)
                     this.player.delayTimer = 5000;
                  // Reloads both avatar sprite sets and leaves the battle screen for a Config
                  // screen at stage 51.
                  this.avatars[0] = loadTileSet("_male.p");
                  this.avatars[1] = loadTileSet("_female.p");
                  Config screen = new Config((byte) 2);
                  screen.stage = 51;
                  Dice.this.setScreen(screen);
                  return;
               }
               return;
            }

            // Group numbers: 1 animals, 0 and 2 allies, 3 allyPets, 4 enemyPets; [0],[1] pick
            // the actor and [2],[3] the counter unit, which stays null for any other group.
            int[] prog = (int[]) eventLog.elementAt(this.replayIndex);
            if (prog[0] == 1)
               focusedUnit = this.animals[prog[1]];
            else if (prog[0] == 0)
               focusedUnit = this.allies[prog[1]];
            else if (prog[0] == 2)
               focusedUnit = this.allies[prog[1]];
            else if (prog[0] == 3)
               focusedUnit = this.allyPets[prog[1]];
            else if (prog[0] == 4)
               focusedUnit = this.enemyPets[prog[1]];

            BattleUnit counterUnit = null;
            if (prog[2] == 1)
               counterUnit = this.animals[prog[3]];
            else if (prog[2] == 0)
               counterUnit = this.allies[prog[3]];
            else if (prog[2] == 2)
               counterUnit = this.allies[prog[3]];
            else if (prog[2] == 3)
               counterUnit = this.allyPets[prog[3]];
            else if (prog[2] == 4)
               counterUnit = this.enemyPets[prog[3]];

            // Action code -3 gets a fixed text, otherwise a non-empty actor label is used, then a
            // skill description for positive codes, else an empty hint.
            if(prog[4] == -3)
            {
               this.hint = "Является ли бежать";
            }
            else if(focusedUnit != null && focusedUnit.label.length() > 0)
               this.hint = focusedUnit.label;
            else if(prog[4] > 0)
               this.hint = Skill.describe(this.player, prog[4], (byte)0, true);
            else
               this.hint = "";

            // When flag [6] is 0, an event of type 2 aimed at the counter unit is queued before
            // the effect events.
            if (prog[6] == 0)
            {
               focusedUnit.addEvent(BattleUnit.makeEvent((byte)2, new Object[] { counterUnit }));
            }
            // -8 sets the actor's talkStep from [10]; -7 queues a type 7 event with the
            // absolute value of [12] as text, one of two values chosen by whether [11] is 1, and
            // [12], [10] and [13].
            switch(prog[4])
            {
               case -8:
                  focusedUnit.talkStep = (byte)prog[10];
                  break;
               case -7:
                  focusedUnit.addEvent(BattleUnit.makeEvent((byte)7, new Object[] { String.valueOf(Math.abs(prog[12])), new Integer(prog[11] == 1 ? 16711680 : 16776960), new Integer(prog[12]), new Integer(prog[10]), new Integer(255), new Integer(prog[13]) }));  
                  break;
            }
            // Effect kind [5] chooses which BattleUnit events are queued; kind 11 queues none.
            switch(prog[5])
            {
               case 2:
                  // Besides the miss or empty type 7 event, [10] up to 6 adds a type 6 event, and
                  // [10] equal to 15 adds type 100 with 2 and then type 9.
                  if (prog[9] == 1) // miss
                  {
                     counterUnit.addFloatingText("miss", 255);
                  }
                  else
                  {
                     counterUnit.addEvent(BattleUnit.makeEvent((byte)7, new Object[] { "",
                              new Integer(0),
                             new Integer(0),
                             new Integer(0) }));
                  }
                  
                  if(prog[10] <= 6)
                     focusedUnit.addEvent(BattleUnit.makeEvent((byte)6, new Object[] { new Byte((byte)prog[5]), counterUnit, new Integer(prog[10]) }));
                  if(prog[10] == 15)
                  {
                     focusedUnit.addEvent(BattleUnit.makeEvent((byte)100, new Object[] { new Integer(2) }));
                     focusedUnit.addEvent(BattleUnit.makeEvent((byte)9, new Object[] { counterUnit }));
                  }
                  break;
               case 3:
                  // Kind 3 is queued on the counter unit rather than the actor, with [14] and
                  // [15].
                  counterUnit.addEvent(BattleUnit.makeEvent((byte)6, new Object[] { new Byte((byte)prog[5]), new Integer(prog[14]), new Integer(0x00FF00), new Integer(prog[15]), new Integer(255) }));
                  break;
               case 12:
                  focusedUnit.addEvent(BattleUnit.makeEvent((byte)7, new Object[] { String.valueOf(Math.abs(prog[12])),
                           new Integer(prog[11] == 1 ? 16711680 : 16776960),
                           new Integer(prog[12]),
                           new Integer(prog[10]) }));
                  break;
               case 4:
                  focusedUnit.addEvent(BattleUnit.makeEvent((byte)6, new Object[] { new Byte((byte)104), counterUnit }));
                  break;
               case 5:
                  focusedUnit.addEvent(BattleUnit.makeEvent((byte)6, new Object[] { new Byte((byte)105), counterUnit, new Integer(prog[10]), new Integer(prog[9]) }));
                  break;
               case 11:
                  break;
               case 1:
                  focusedUnit.addEvent(BattleUnit.makeEvent((byte)1, new Object[] { counterUnit, new Integer(prog[9]), new Integer(prog[11]), new Integer(prog[14]), new Integer(prog[15]), new Integer(prog[10]) }));
                  break;
               case 0:
                  focusedUnit.addEvent(BattleUnit.makeEvent((byte)0, new Object[] { counterUnit, new Integer(prog[9]), new Integer(prog[11]), new Integer(prog[14]), new Integer(prog[15]), new Integer(prog[10]) }));
                  break;
               case 13:
                  focusedUnit.addEvent(BattleUnit.makeEvent((byte)6, new Object[] { new Byte((byte)prog[5]), new Integer(prog[9]) }));
                  break;
               // Unlisted kinds pass the kind byte with [12] and [13] to a type 6 event.
               default:
                  focusedUnit.addEvent(BattleUnit.makeEvent((byte)6, new Object[] { new Byte((byte)prog[5]), new Integer(prog[12]), new Integer(prog[13]) }));
                  break;
            }

            // When flag [7] is 0, events 100 with 5 and then 3 follow the effect.
            if(prog[7] == 0)
            {
               focusedUnit.addEvent(BattleUnit.makeEvent((byte)100, new Object[] { new Integer(5) }));
               focusedUnit.addEvent(BattleUnit.makeEvent((byte)3, null));
            }
            // State 7 waits until every queued event has played before the next record.
            this.menuState = 7;
            return;
         // All four unit arrays must be non-null here, since their lengths are read without
         // checks; one unit still busy keeps the state waiting.
         case 7:
            boolean ready = true;
            for(int n = 0; n < this.allies.length; n++)
            {
               if(this.allies[n] != null)
               {
                  if(!this.allies[n].processActions())
                     ready = false;
               }
            }
            for(int n = 0; n < this.animals.length; n++)
            {
               if(this.animals[n] != null)
               {
                  if(!this.animals[n].processActions())
                     ready = false;
               }
            }
            for(int n = 0; n < this.allyPets.length; n++)
            {
               if(this.allyPets[n] != null)
               {
                  if(!this.allyPets[n].processActions())
                     ready = false;
               }
            }
            for(int n = 0; n < this.enemyPets.length; n++)
            {
               if(this.enemyPets[n] != null)
               {
                  if(!this.enemyPets[n].processActions())
                     ready = false;
               }
            }

            if(!ready)
               return;

            // All animations finished: move on to the next logged event
            this.replayIndex++;
            this.menuState = 6;
            return;
         // Second skill list, reached from state 5: rows wrap at both ends of skillIds, key 10
         // rebuilds the list and goes back to state 5, and confirm commits the highlighted skill.
         case 8:
            if(wasKeyPressed(0, true))
            {
               this.listRow--;
               if(this.listRow < 0)
                  this.listRow = (byte)(this.skillIds.length - 1);
            }
            else if(wasKeyPressed(1, true))
            {
               this.listRow++;
               if(this.listRow == this.skillIds.length)
                  this.listRow = 0;
            }
            else
            {
               if(wasKeyPressed(10, true))
               {
                  this.menuState = 5;
                  if(this.menuOwner == 0)
                     this.loadPlayerSkills();
                  else
                     this.loadPetSkills();
               }
               else if(wasKeyPressed(9, true) || wasKeyPressed(4, true))
               {
                  if(this.menuOwner == 0)
                     this.playerAction = skillIds[this.listRow];
                  else
                     this.companionAction = skillIds[this.listRow];

                  this.confirmCommand();
               }
            }

            // Key 12 + n picks row n directly for n from 0 to 9.
            for(int n = 0; n < skillIds.length; n++)
            {
               if(n > 9)
                  break;
               if(wasKeyPressed(12 + n, true))
               {
                  if(n <= skillIds.length)
                  {
                     this.listRow = (byte) n;
                     if(this.menuOwner == 0)
                        this.playerAction = skillIds[this.listRow];
                     else
                        this.companionAction = skillIds[this.listRow];

                     this.confirmCommand();
                     return;
                  }
                  else
                     break;
               }
            }
            return;
         // Item list: wraps at both ends, key 10 returns to the command menu, and confirm calls
         // confirmCommand with abilityIndex as the item.
         case 9:
            if(wasKeyPressed(0, true))
            {
               this.abilityIndex--;
               if(this.abilityIndex < 0)
                  this.abilityIndex = (byte)(this.readyItems.length - 1);
            }
            else if(wasKeyPressed(1, true))
            {
               this.abilityIndex++;
               if(this.abilityIndex == this.readyItems.length)
                  this.abilityIndex = 0;
            }
            else if(wasKeyPressed(10, true))
            {
               this.menuState = 0;
               return;
            }
            else if(wasKeyPressed(9, true) || wasKeyPressed(4, true))
            {
               this.confirmCommand();
               return;
            }
            return;
         // Slides the player's panel in 8 per frame: 8, 16, 24, then state 0.
         case 15:
            this.menuOffset += 8;
            if(this.menuOffset >= 24)
            {
               this.menuOffset = 24;
               this.menuState = 0;
            }
            return;
         // Slides the companion's panel in 12 per frame: 12, 24, 36, then state 0.
         case 16:
            this.menuOffset += 12;
            if(this.menuOffset >= 36)
            {
               this.menuOffset = 36;
               this.menuState = 0;
            }
            return;
         // Enemy target picker over animals, or enemyPets when targetGroup is 4.
         case 10:
            BattleUnit[] objs = this.animals;
            if(targetGroup == 4)
               objs = this.enemyPets;

            if(this.targetIndex >= objs.length)
               this.targetIndex = 0;

            // Direction 0 settles targetIndex on a selectable unit from its current value; 2 and 1
            // step to the previous and next one.
            this.targetIndex = findTarget(objs, this.targetIndex, false, (byte)0);
            // The result is used as an index directly, so the chosen array must hold at least one
            // selectable unit here.
            objs[this.targetIndex].showName = true;
            if(wasKeyPressed(0, true) || wasKeyPressed(13, true))
               this.targetIndex = findTarget(objs, this.targetIndex, false, (byte) 2);
            else if(wasKeyPressed(1, true) || wasKeyPressed(19, true))
               this.targetIndex = findTarget(objs, this.targetIndex, false, (byte) 1);
            else if(wasKeyPressed(3, true) || wasKeyPressed(17, true))
            {
               // Switches to enemyPets only if it has a selectable unit; otherwise it stays
               // with animals.
               targetGroup = 4;

               if (findTarget(this.enemyPets, this.targetIndex, false, (byte)0) == -1)
               {
                  targetGroup = 1;
                  this.targetIndex = findTarget(this.animals, this.targetIndex, false, (byte)0);
               }
            }
            else if(wasKeyPressed(2, true) || wasKeyPressed(15, true))
            {
               // Back to animals; the array switch takes effect next frame, when objs is chosen
               // again.
               targetGroup = 1;
            }
            else if(wasKeyPressed(10, true))
            {
               this.targetIndex = 0;
               this.menuState = prevMenuState;
               return;
            }
            else if(wasKeyPressed(9, true) || wasKeyPressed(4, true) || wasKeyPressed(16, true) || autoNext)
            {
               if(this.menuOwner == 0)
               {
                  // Capture checks in order: the target's level must be at least 11, a capturable
                  // state or a capturable pet, and a level not above player.level; any failure shows a
                  // prompt and keeps the turn open.
                  if(playerAction == -5)
                  {
                     if(objs[this.targetIndex].level < 11)
                     {
                        this.dialogText = "Не удается захватить менее 10 ПЭТ";
                        this.menuState = 13;
                        return;
                     }
                     if(objs[this.targetIndex] instanceof Unit)
                     {
                        if (((Unit) objs[this.targetIndex]).state == 0)
                        {
                           this.dialogText = "Цель не может захватить";
                           this.menuState = 13;
                           return;
                        }

                        if(objs[this.targetIndex].level > this.player.level)
                        {
                           this.dialogText = "Не удается сохранить уровень выше, чем свое собственное домашнее животное";
                           this.menuState = 13;
                           return;
                        }
                     }
                     else if(objs[this.targetIndex] instanceof SpeechBubble)
                     {
                        if (((SpeechBubble) objs[this.targetIndex]).capturable == 0)
                        {
                           this.dialogText = "Цель не может захватить";
                           this.menuState = 13;
                           return;
                        }

                        if(objs[this.targetIndex].level > this.player.level)
                        {
                           this.dialogText = "Не удается сохранить уровень выше, чем свое собственное домашнее животное";
                           this.menuState = 13;
                           return;
                        }
                     }
                  }
                  // rememberedSlot is remembered so a repeated command and the next picker start at
                  // this unit.
                  this.rememberedSlot = targetIndex;
                  this.player.setTarget(objs[this.targetIndex], this.targetIndex, this.targetSide);
               }
               else
                  this.player.selectedUnit.setTarget(objs[this.targetIndex], this.targetIndex, this.targetSide);

               this.menuState = 3;
            }
            return;
         // Own-side picker over allies, or allyPets when targetGroup is 3, mirroring state 10 with
         // the side keys swapped.
         case 11:
            BattleUnit[] pets = this.allies;
            if(targetGroup == 3)
               pets = this.allyPets;

            if(this.targetIndex >= pets.length)
               this.targetIndex = 0;

            this.targetIndex = findTarget(pets, this.targetIndex, this.confirmPending, (byte)0);
            pets[this.targetIndex].showName = true;

            if(wasKeyPressed(0, true) || wasKeyPressed(13, true))
               this.targetIndex = findTarget(pets, this.targetIndex, this.confirmPending, (byte) 2);
            else if(wasKeyPressed(1, true) || wasKeyPressed(19, true))
               this.targetIndex = findTarget(pets, this.targetIndex, this.confirmPending, (byte) 1);
            else if(wasKeyPressed(2, true) || wasKeyPressed(15, true))
            {
               targetGroup = 3;

               if (findTarget(this.allyPets, this.targetIndex, this.confirmPending, (byte)0) == -1)
               {
                  targetGroup = 0;
                  this.targetIndex = findTarget(this.allies, this.targetIndex, this.confirmPending, (byte)0);
               }
            }
            else if(wasKeyPressed(3, true) || wasKeyPressed(17, true))
            {
               targetGroup = 0;
            }
            else if(wasKeyPressed(10, true))
            {
               this.targetIndex = 0;
               this.menuState = prevMenuState;
               return;
            }
            else if(wasKeyPressed(9, true) || wasKeyPressed(4, true) || wasKeyPressed(16, true) || autoNextForced)
            {
               if (this.menuOwner == 0)
               {
                  this.rememberedSlot = targetIndex;
                  this.player.setTarget(pets[this.targetIndex], this.targetIndex, this.targetSide);
               }
               else
               {
                  this.rememberedSlot = targetIndex;
                  this.player.selectedUnit.setTarget(pets[this.targetIndex], this.targetIndex, this.targetSide);
               }

               // The player's item is applied to the chosen unit through setUsedItem before
               // committing; count 1 or less also sets battleOver.
               if(this.menuOwner == 0 && playerAction == -2)
               {
                  pets[this.targetIndex].setUsedItem((Item)this.readyItems[this.abilityIndex]);
                  Item item = (Item)this.readyItems[this.abilityIndex];
                  if(item.count <= 1)
                     this.battleOver = true;
               }

               this.menuState = 3;
            }
            return;
         case 12:
            if(wasKeyPressed(11, true))
            {
               if(!awaitingInput)
               {
                  Config screen = new Config((byte) 3);
                  screen.openChatForm(false);
                  awaitingInput = true;
                  return;
               }
            }
            else if(wasKeyPressed(21, true))
            {
               if(!awaitingInput)
               {
                  Config screen = new Config((byte) 3);
                  screen.openChatForm(true);
                  awaitingInput = true;
                  return;
               }
            }
            return;
         // Keeps a prompt up until a key is held, then returns to the command menu (or state 14
         // for the companion); the break leads to clearKeyState, so that key is not read again
         // next frame.
         case 13:
            if(this.anyKeyHeld())
            {
               // From offset 24 this gives 32, clamped back to 24, so the player's panel stays
               // fully shown.
               this.menuOffset += 8;
               if(this.menuOffset >= 24)
               {
                  this.menuOffset = 24;
                  this.menuState = 0;
               }
               if(1 == menuOwner)
                  this.menuState = 14;
               break;
            }
            return;
         // Builds the companion's menu, or commits -4 with no target when it cannot act or a
         // non-local battle has autoLoad off; battleOverEnemy is then set unless the companion is
         // dying.
         case 14:
            this.hint = null;
            if(!this.player.selectedUnit.isActionUsable() || (activeMenu > 0 && !autoLoad))
            {
               this.menuState = 3;
               this.targetSide = 0;
               this.companionAction = -4;
               this.battleOverEnemy = true;
               if(this.player.selectedUnit.dying)
               {
                  this.battleOverEnemy = false;
               }
               return;
            }
            // "Оборона" has code 10, and all three codes sit in one grid row {1,0,10}, so only the
            // side keys move between them.
            this.buttonLabels = new String[] { null, "Навыки", null, "Оборона", null, "Боевые" };
            this.markers = new byte[] { -1, 1, -1, 10, -1, 0 };
            this.grid = new byte[][] { { 1, 0, 10 } };
            this.menuState = 16;
            return;
         default:
            return;
      }
      // Reached only through a break from the switch, so keys read this frame are cleared before
      // the next one.
      clearKeyState();
   }

    /*
     * Runs the battle screen of a full-screen game canvas and keeps the game's shared state in static
     * fields, with animals, allies and allyPets held per instance. startBattle resets the battle state and
     * swaps map graphics for battle graphics, spawnMonsters fills the monster slots from the zone's
     * spawn table and the "m.d" templates, and checkBattleOutcome then decides win, loss or continue.
     * confirmCommand moves menuState on from the command that was picked, while the skill and item
     * helpers fill the lists that the menus show and clamp their cursors. The drawing methods share
     * battleIcons, a blink phase taken from lastTick, and menuOwner, which selects both the command ring
     * and the bitmask that disables its icons. battleIcons must be loaded, by startBattle or
     * drawStatusBar, before drawCommandRing runs.
     */

    public static boolean gameStarted = false;
    private static int[] textColors = {0, 16777215};
    private static int[] highlightColors = {255, 16752640};
    private static int counter = 0;
    public static boolean formSubmitted = false;
    public static String chatText = null;
    private static int scrollX;
    private static int scrollY;
    private static int scrollWidth;
    private static int scrollHeight;
    public static Object[] layers = new Object[5];
    /**
     * Five slots per sprite kind; startBattle fills avatar and weapon slots 0 and 1 and clears
     * body slots 0 and 1.
     */
    public static TileSet[] bodySprites = new TileSet[5];
    public static TileSet[] avatarSprites = new TileSet[5];
    public static TileSet[] weaponSprites = new TileSet[5];
    public static TileSet mapSprite;
    public static TileSet uiSprite;
    public static TileSet tileSprite;
    public static Hashtable effects = new Hashtable<>();
    public static Vector animations = new Vector<>();
    public static TileSet[] spellSprites;
    public static TileSet bgSprite = null;
    public static Image lockImage = Image.createImage(8, 8);
    public static Image[] images = null;
    private static TileSet battleIcons;
    /**
     * Indexed by the blink phase (lastTick / 5) % 2, so it needs at least two frames.
     */
    private static byte[] selectionFrames = {8, 9};
    /**
     * Indexed by player.kind to pick the hero's icon frame in the status bar.
     */
    private static byte[] heroIcons = {5, 6};
    public static short battleTimer;
    private static byte defaultCommand;
    private static byte turnStep;
    public static short roundCount;
    public static boolean hudVisible;
    public static boolean inputEnabled;
    private static boolean commandsEnabled;
    public static boolean messagePending;
    private static int skillListWidth;
    /**
     * First visible row of the last list drawn, recomputed on every drawList call.
     */
    private static int listTop;

    // 1 when every monster is down, 2 when the whole allies is down, 3 while the fight goes on
    public final byte checkBattleOutcome() {
        // Each flag starts at 1 and drops to 0 at the first living member; null slots count as
        // down, so an all-null monster array yields 1.
        int monstersDown = 1;
        int partyDown = 1;
        for (int i = 0; i < animals.length; i++) {
            if (animals[i] != null && !animals[i].isKnockedOut()) {
                monstersDown = 0;
                break;
            }
        }
        for (int i = 0; i < allies.length; i++) {
            if (allies[i] != null && !allies[i].isKnockedOut()) {
                partyDown = 0;
                break;
            }
        }
        // Monsters are tested first, so if both sides fall together the result is a win (1).
        if (monstersDown != 0) {
            return 1;
        }
        if (partyDown != 0) {
            return 2;
        }
        return 3;
    }

    private void confirmCommand() {
        // Keeps the state being left so that a later step can return to it.
        prevMenuState = menuState;
        // 2 is the default next state; the branches below only override it or leave it as it is.
        menuState = 2;
        if (commandsEnabled) {
            Object target = null;
            // Only the main ring is handled; in the other mode the state simply becomes 2.
            if (menuOwner == 0) {
                selectedButton = defaultCommand;
                String command;
                // For this command all three guards must pass, which need player level 11 or more,
                // a pet count below player.mood and bit 8 clear; any failure posts a dialogText,
                // switches to state 13 and returns.
                if ((command = buttonLabels[indexOfMarker()]).equals("\u041b\u043e\u0432\u0438\u0442\u044c")) {
                    if (player.level < 11) {
                        dialogText = "\u0414\u0438\u0430\u043b\u043e\u0433?";
                        messagePending = true;
                        menuState = 13;
                        return;
                    }
                    if (player.units.size() == player.maxCompanions) {
                        dialogText = "\u0416\u0438\u0432\u043e\u0442\u043d\u044b\u0435 \u043a\u043e\u043b\u043e\u043d\u043a\u0435 \u043f\u043e\u043b\u043d\u043e\u0439";
                        messagePending = true;
                        menuState = 13;
                        return;
                    }
                    if ((actionMask & 8) != 0) {
                        dialogText = "\u0414\u0438\u0430\u043b\u043e\u0433?";
                        messagePending = true;
                        menuState = 13;
                        return;
                    }
                } else {
                    if (command.equals("\u0420\u0435\u043a\u0432\u0438\u0437\u0438\u0442")) {
                        // The usable-item list is refreshed and the menu reset before the entry at
                        // abilityIndex is read.
                        collectUsableItems();
                        clearKeyState();
                        Item item;
                        if ((item = (Item) player.inventory.elementAt(abilityIndex)).count <= 1) {
                            messagePending = true;
                        }
                        // Bit 4 locks this command, so state 13 replaces the default 2.
                        if ((actionMask & 4) != 0) {
                            dialogText = "\u0414\u0438\u0430\u043b\u043e\u0433?";
                            messagePending = true;
                            menuState = 13;
                        }
                        return;
                    }
                    if (command.equals("\u041e\u0431\u043e\u0440\u043e\u043d\u0430")) {
                        menuState = 3;
                        return;
                    }
                    // "Esc" is refused only while bit 0x10 is set; otherwise the state stays at 2.
                    if (command.equals("Esc") && (actionMask & 0x10) != 0) {
                        dialogText = "\u0414\u0438\u0430\u043b\u043e\u0433?";
                        messagePending = true;
                        menuState = 13;
                    }
                }
            }
        }
    }

    public static byte[] readAll(DataInputStream stream) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int total = 0;
            // Reads in 64-byte chunks until read returns -1, and so gathers the whole stream
            // whatever its length.
            byte[] buffer = new byte[64];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            byte[] data = out.toByteArray();
            out.close();
            return data;
        } catch (Throwable error) {
            // Any failure, checked or not, goes through rethrow and the result is thrown, so the
            // method itself declares no exception.
            throw rethrow(error);
        }
    }

    // parts: bit 1 draws the player's numbers, bit 2 the pet's; anchor 16 is the top edge, 32 the bottom
    public static void drawStatusBar(Graphics graphics, int anchor, int parts) {
        int x = 0;
        int y = 0;
        graphics.setFont(Config.font);
        // Any other anchor leaves y at 0, which is the same as the top edge.
        if (anchor == 16) {
            y = 0;
        } else if (anchor == 32) {
            y = screenHeight - 28;
        }
        // Loaded on first use, so the bar can be drawn before startBattle has run.
        if (battleIcons == null) {
            battleIcons = loadTileSet("battleIcon");
        }
        // The panel is always 176 px wide and 28 px tall, whatever the screen width.
        Config.drawPanel(graphics, 0, y, 176, 28, true, 10027009);
        if ((parts & 1) != 0) {
            // Icons are centred (anchor 6) on y + 14, the bar's vertical middle; the text lines
            // sit at y + 9 and y + 19.
            battleIcons.draw(graphics, heroIcons[player.kind], 5, y + 14, Graphics.LEFT | Graphics.VCENTER);
            battleIcons.draw(graphics, 11, 23, y + 14, Graphics.LEFT | Graphics.VCENTER);
            y += 9;
            int hp;
            int mp;
            // In battle the current values come from displayHp and displayMp; the figure after each
            // slash is stats[15] or stats[16].
            if (activeMenu >= 0) {
                hp = player.displayHp;
                mp = ((BattleUnit) player).displayMp;
            } else {
                hp = player.hp;
                mp = player.mp;
            }
            Config.drawSpriteText(new StringBuffer().append(hp).append("/").append(((BattleUnit) player).stats[15]).toString(), graphics, 31, y, 6);
            y += 10;
            Config.drawSpriteText(new StringBuffer().append(mp).append("/").append(((BattleUnit) player).stats[16]).toString(), graphics, 31, y, 6);
        }
        // The pet block appears only if a pet exists and, in battle, only while the pet is active.
        if ((parts & 2) != 0 && player.selectedUnit != null && (activeMenu < 0 || activeMenu >= 0 && player.selectedUnit.canJoinBattle())) {
            int petX;
            // With the player block drawn, the pet column starts at 89, right of the player's
            // numbers; alone, it takes the left edge at 5.
            if ((parts & 1) != 0) {
                petX = 89;
            } else {
                petX = 5;
            }
            // y was advanced by the player block, so it is set back to the bar's top before the
            // pet row is laid out.
            if (anchor == 16) {
                y = 0;
            } else if (anchor == 32) {
                y = screenHeight - 28;
            }
            battleIcons.draw(graphics, 7, petX, y + 14, Graphics.LEFT | Graphics.VCENTER);
            petX += 18;
            battleIcons.draw(graphics, 11, petX, y + 14, Graphics.LEFT | Graphics.VCENTER);
            petX += 8;
            y += 9;
            int hp;
            int mp;
            if (activeMenu >= 0) {
                hp = player.selectedUnit.displayHp;
                mp = ((BattleUnit) player.selectedUnit).displayMp;
            } else {
                hp = player.selectedUnit.hp;
                mp = player.selectedUnit.mp;
            }
            String hpText = new StringBuffer().append(hp).append("/").append(((BattleUnit) player.selectedUnit).stats[15]).toString();
            String mpText = new StringBuffer().append(mp).append("/").append(((BattleUnit) player.selectedUnit).stats[16]).toString();
            Config.drawSpriteText(hpText, graphics, petX, y, 6);
            y += 10;
            Config.drawSpriteText(mpText, graphics, petX, y, 6);
            // The loyalty text has room only when the player block is absent. For example, petX
            // ends at 5 + 18 + 8 = 31; for "120/150" with 5-px digits the width is 35, so the text
            // starts at 31 + 5 + 35 = 71.
            if ((parts & 1) == 0) {
                int hpWidth = hpText.length() * Config.digitFont.getTileWidth(0);
                int mpWidth = mpText.length() * Config.digitFont.getTileWidth(0);
                int textX = petX + (5 + (hpWidth > mpWidth ? hpWidth : mpWidth));
                if (anchor == 16) {
                    y = 0;
                } else if (anchor == 32) {
                    y = screenHeight - 28;
                }
                // Anchor 20 is TOP|LEFT, so the text top is set to leave the glyphs ending 26 px
                // below the bar's top.
                int textY = y + (26 - Config.fontHeight);
                graphics.setFont(Config.font);
                drawOutlinedText(graphics,
                        new StringBuffer().append("\u041b\u043e\u044f\u043b\u044c\u043d\u043e\u0441\u0442\u044c:")
                        .append(player.selectedUnit.loyalty).toString(), textX, textY, Graphics.LEFT | Graphics.TOP, 0, 16777215);
            }
        }
    }

    // direction: 0 keeps the index if it fits, else takes the first fitting one; 1 searches forward, 2 backward
    private static byte findTarget(BattleUnit[] fighters, int index, boolean includeDown, byte direction) {
        // fighters[index] is read first, so index must be in range for every direction.
        byte found = -1;
        if (includeDown) {
            if (fighters[index] != null) {
                found = (byte) index;
            }
        } else if (fighters[index] != null && !fighters[index].isOutOfFight()) {
            found = (byte) index;
        }
        // Direction 0 keeps a valid index; otherwise it scans forward from slot 0.
        if (direction == 0) {
            if (found == index) {
                return found;
            }
            index = 0;
        }
        int i = index;
        int step = 1;
        if (direction == 1) {
            i++;
        } else if (direction == 2) {
            i--;
            step = -1;
        }
        // Direction 2 scans toward 0, the others toward the end. For example, with length 3, index
        // 1 and direction 2, only slot 0 is tried; if it fails, the result is 1 when slot 1 itself
        // qualifies and -1 otherwise.
        for (; direction != 1 && direction != 0 ? i >= 0 : i < fighters.length; i += step) {
            if (fighters[i] != null) {
                if (includeDown) {
                    return (byte) i;
                }
                if (!fighters[i].isOutOfFight()) {
                    return (byte) i;
                }
            }
        }
        // Reached when the scan finds nothing, so it returns the starting slot if that qualified,
        // else -1.
        return found;
    }

    private void drawCommandRing(Graphics graphics, int spread) {
        int[] xs;
        int[] ys;
        int[] icons;
        // The five icons form a square of half-side spread around (88, 126) with icon 0 in the
        // middle; the other mode puts three icons in a row.
        if (menuOwner == 0) {
            xs = new int[5];
            ys = new int[5];
            icons = new int[5];
            xs[0] = 88 - spread;
            ys[0] = 126 - spread;
            icons[0] = 1;
            xs[1] = 88 + spread;
            ys[1] = 126 - spread;
            icons[1] = 3;
            xs[2] = 88 - spread;
            ys[2] = 126 + spread;
            icons[2] = 2;
            xs[3] = 88 + spread;
            ys[3] = 126 + spread;
            icons[3] = 4;
            xs[4] = 88;
            ys[4] = 126;
            icons[4] = 0;
        } else {
            xs = new int[3];
            ys = new int[3];
            icons = new int[3];
            xs[0] = 88 - spread;
            ys[0] = 126;
            icons[0] = 1;
            xs[1] = 88 + spread;
            ys[1] = 126;
            icons[1] = 10;
            xs[2] = 88;
            ys[2] = 126;
            icons[2] = 0;
        }
        for (int i = 0; i < icons.length; i++) {
            // Anchor 3 is HCENTER|VCENTER, so every coordinate is an icon centre.
            battleIcons.draw(graphics, icons[i], xs[i], ys[i], Graphics.HCENTER | Graphics.VCENTER);
            // selectedButton holds an icon id, not a slot number; the highlight frame alternates
            // every 5 ticks.
            if (selectedButton == icons[i]) {
                int phase = (int) (lastTick / 5L) % 2;
                byte frame = selectionFrames[phase];
                battleIcons.draw(graphics, frame, xs[i], ys[i], Graphics.HCENTER | Graphics.VCENTER);
            }
            // The lock image is drawn last so that it covers both the icon and the highlight.
            if (isCommandDisabled(icons[i])) {
                graphics.drawImage(lockImage, xs[i], ys[i], Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    private static boolean isCommandDisabled(int icon) {
        boolean disabled = false;
        // The bit order differs from the icon order: icon 2 uses bit 8 and icon 3 uses bit 4.
        if (menuOwner == 0) {
            switch (icon) {
                case 0:
                    if ((actionMask & 1) != 0) {
                        disabled = true;
                    }
                    break;
                case 1:
                    if ((actionMask & 2) != 0) {
                        disabled = true;
                    }
                    break;
                case 2:
                    if ((actionMask & 8) != 0) {
                        disabled = true;
                    }
                    break;
                case 3:
                    if ((actionMask & 4) != 0) {
                        disabled = true;
                    }
                    break;
                case 4:
                    if ((actionMask & 0x10) != 0) {
                        disabled = true;
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (icon) {
                case 0:
                    if ((actionMaskAlt & 1) != 0) {
                        disabled = true;
                    }
                    break;
                case 1:
                    if ((actionMaskAlt & 2) != 0) {
                        disabled = true;
                    }
                    break;
                case 10:
                    if ((actionMaskAlt & 0x20) != 0) {
                        disabled = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return disabled;
    }

    public static void drawMenu(Graphics graphics, Object[] entries, int x, int y, int selected, int unused) {
        // Forwards with details off, so Item entries are drawn with their short names.
        drawList(graphics, entries, x, y, selected, false);
    }

    // x or y of -1 centres the box on that axis; rows that do not fit scroll with blinking arrows
    private static void drawList(Graphics graphics, Object[] entries, int x, int y, int selected, boolean details) {
        int width = 0;
        int unusedValue = 0;
        int visibleRows = -1;
        int centerY = 0;
        int centerX = 0;
        // Only String and Item entries add width or get drawn; entries of other types leave a
        // blank row.
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] instanceof String) {
                int stringWidth = Config.font.stringWidth((String) entries[i]);
                if (width < stringWidth) {
                    width = stringWidth;
                }
            } else if (entries[i] instanceof Item) {
                Item item = (Item) entries[i];
                int stringWidth = Config.font.stringWidth(item.getLabel(details, -1));
                if (width < stringWidth) {
                    width = stringWidth;
                }
            }
        }
        // The 30 px cover the 15 px text indent on each side.
        width += 30;
        int lineHeight = Config.lineHeight;
        // The 6 px leave a 3 px border above and below the rows.
        int height = entries.length * lineHeight + 6;
        if (y == -1) {
            centerY = 1;
            y = (screenHeight - height) / 2;
        }
        if (y < 0) {
            y = 0;
        }
        if (x == -1) {
            centerX = 1;
            x = (screenWidth - width) / 2;
        }
        if (x < 0) {
            x = 0;
        }
        if (x + width > screenWidth) {
            width = screenWidth - x;
        }
        // The bottom 20 px of the screen stay free, and the height is cut to whole rows. For
        // example, with screenHeight 208, y 150 and lineHeight 16: (208 - 150 - 20) = 38 becomes
        // 32, which gives 2 visible rows and a height of 38.
        if (y + height > screenHeight - 20) {
            if ((height = (screenHeight - y - 20) / lineHeight * lineHeight) > screenHeight - 20) {
                height = (screenHeight - 20) / lineHeight * lineHeight;
            }
            visibleRows = height / lineHeight;
            height += 6;
            if (y + height > screenHeight) {
                y = screenHeight - height;
            }
            if (centerY != 0) {
                y = (screenHeight - height) / 2;
            }
        }
        if (visibleRows == -1) {
            visibleRows = entries.length;
        }
        // listTop restarts at 0 on every call and is then pushed just far enough to show the
        // selected row: selected 5 with 2 visible rows gives listTop 4.
        listTop = 0;
        if (selected == 0) {
            listTop = 0;
        } else if (selected >= listTop + visibleRows) {
            listTop = selected - visibleRows + 1;
        } else if (selected < listTop) {
            listTop = selected;
        }
        int upArrowY = -1;
        int downArrowY = -1;
        // Arrow room is added to the width only once, even when both arrows show, and a centred
        // box is re-centred for the new width.
        if (listTop > 0) {
            upArrowY = y + 4 + (int) (lastTick / 5L) % 2 * 5;
            width += uiSprite.getTileWidth(6) + 4;
            if (centerX != 0) {
                x = (screenWidth - width) / 2;
            }
        }
        if (listTop + visibleRows < entries.length) {
            downArrowY = y + height - 4 - (int) (lastTick / 5L) % 2 * 5;
            if (upArrowY == -1) {
                width += uiSprite.getTileWidth(6) + 4;
            }
            if (centerX != 0) {
                x = (screenWidth - width) / 2;
            }
        }
        // The background is filled first and the panel frame drawn last, so the frame sits over
        // the selection bar and the rows.
        graphics.setColor(Config.themeColors[4]);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setFont(Config.font);
        for (int row = listTop; row < listTop + visibleRows; row++) {
            if (row == selected) {
                graphics.setColor(Config.themeColors[5]);
                int barY = y + lineHeight * (row - listTop) + 3;
                int barHeight = lineHeight;
                // The bar grows by 3 px into the border on the first visible row and downward on
                // the last, so it meets the frame.
                if (row == listTop) {
                    barY -= 3;
                    barHeight += 3;
                } else if (row == listTop + visibleRows - 1) {
                    barHeight += 3;
                }
                graphics.fillRect(x + 3, barY, width - 6, barHeight);
            }
            if (entries[row] instanceof String) {
                drawOutlinedText(graphics, entries[row].toString(), x + 15,
                        y + lineHeight * (row - listTop) + 3 + (Config.lineHeight - Config.fontHeight) / 2, Graphics.LEFT | Graphics.TOP, 0,
                        16777215);
            } else if (entries[row] instanceof Item) {
                Item item;
                (item = (Item) entries[row])
                        .drawItem(graphics, x + 15, y + lineHeight * (row - listTop) + 3 + (Config.lineHeight - Config.fontHeight) / 2, details, false, width - 6, false);
            }
        }
        if (upArrowY != -1) {
            // Anchor 24 is RIGHT|TOP and 40 is RIGHT|BOTTOM; the arrows bob by 5 px on the same
            // blink phase.
            uiSprite.draw(graphics, 6, x + width - 4, upArrowY, Graphics.RIGHT | Graphics.TOP);
        }
        if (downArrowY != -1) {
            uiSprite.draw(graphics, 7, x + width - 4, downArrowY, Graphics.RIGHT | Graphics.BOTTOM);
        }
        Config.drawPanel(graphics, x, y, width, height, false, 0);
    }

    // rolls each spawn slot of the zone against its chance and copies the monster templates from "m.d"
    public final void spawnMonsters(int zoneIndex) {
        try {
            animals = new Unit[3];
            Actor zone = units[zoneIndex];
            int[] spawned = new int[3];
            // Each row of the spawn table holds a template id and a chance, and the slot spawns
            // when the roll does not exceed that chance.
            for (int i = 0; i < zone.spawnTable.length; i++) {
                int roll;
                if ((roll = randomInRange(0, 100)) <= zone.spawnTable[i][1]) {
                    spawned[i] = zone.spawnTable[i][0];
                } else {
                    spawned[i] = -1;
                }
            }
            ByteArrayInputStream stream = new ByteArrayInputStream((byte[]) fileCache.get("m.d"));
            DataInputStream input;
            byte count;
            // The resource starts with a count byte followed by that many monster records, and it
            // is parsed again on every call.
            Unit[] templates = new Unit[count = (input = new DataInputStream(stream)).readByte()];
            for (int i = 0; i < count; i++) {
                templates[i] = new Unit();
                templates[i].load(input);
            }
            int spawnedCount = 0;
            for (int i = 0; i < animals.length; i++) {
                if (spawned[i] >= 0) {
                    spawnedCount++;
                    // Each slot gets its own copy built from the template, so damage in one fight
                    // does not touch the shared templates.
                    animals[i] = new Unit(templates[spawned[i]]);
                    animals[i].rank = (byte) spawned[i];
                    animals[i].setSlot((byte) (i + 1));
                }
            }
            // A lone monster is moved to slot 2, wherever it was rolled.
            if (spawnedCount == 1) {
                for (int i = 0; i < animals.length; i++) {
                    if (animals[i] != null) {
                        animals[i].setSlot((byte) 2);
                    }
                }
            }
            // Pets line up with their owners' allies slots; a pet that is missing or inactive
            // leaves its slot null.
            for (int i = 0; i < allies.length; i++) {
                if (allies[i] != null && allies[i] instanceof Pet) {
                    if (allies[i].selectedUnit != null && allies[i].selectedUnit.canJoinBattle()) {
                        allyPets[i] = allies[i].selectedUnit;
                    } else {
                        allyPets[i] = null;
                    }
                }
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public final void startBattle(int index) {
        // The previous target is cleared and the map-only sprites are dropped before the battle
        // sprites are loaded.
        Pet.battleTarget = null;
        spellSprites = new TileSet[4];
        tileSprite = null;
        uiSprite = null;
        mapSprite = null;
        bgSprite = null;
        effectSprite = loadTileSet("effect.p");
        deathSprite = loadTileSet("die.p");
        avatarSprites[0] = loadTileSet("da_male");
        avatarSprites[1] = loadTileSet("da_female");
        weaponSprites[0] = loadTileSet("da_male_weapon");
        weaponSprites[1] = loadTileSet("da_female_weapon");
        // Pose and facing 2 are set for both the player and the pet so that they look the same
        // when the battle starts.
        player.enterBattle((byte) 2);
        player.setBattleSlot((byte) 2);
        if (player.selectedUnit != null) {
            player.selectedUnit.enterBattle((byte) 2);
            player.selectedUnit.setBattleSlot((byte) 2);
        }
        // Every per-battle field goes back to its start value here, so a new fight inherits
        // nothing from the last one.
        menuState = 1;
        turnStep = 0;
        battleTimer = 0;
        selectedButton = defaultCommand;
        activeMenu = index;
        targetId = index;
        battleOver = false;
        roundCount = 0;
        hudVisible = true;
        inputEnabled = true;
        battleIcons = loadTileSet("battleIcon");
        bodySprites[0] = null;
        bodySprites[1] = null;
        effects.clear();
        animations.removeAllElements();
        // Each zone is reset with the current time and this canvas.
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                units[i].update(frameTime, this);
            }
        }
    }

    // takes over the text and choice of the chat form once it was submitted
    public static void readChatForm() {
        // The form is read at most once per submission, and the flag is cleared even when the
        // shown form is not the chat form.
        if (formSubmitted) {
            Displayable current;
            if ((current = display.getCurrent()) instanceof Form) {
                Form form = (Form) current;
                // Only the two chat titles are accepted; such a form must hold a TextField at
                // index 0 and a ChoiceGroup at index 1.
                if (Config.formTitle != null
                        && (Config.formTitle.equals("\u0418\u043d\u0438\u0446\u0438\u0438\u0440\u043e\u0432\u0430\u043d\u0430 \u0447\u0430\u0442")
                        || Config.formTitle.equals("\u041e\u0442\u0432\u0435\u0442 \u0442\u0430\u0439\u043d\u0443 \u0447\u0430\u0442"))) {
                    String text = ((TextField) form.get(0)).getString().trim();
                    int selectedIndex = ((ChoiceGroup) form.get(1)).getSelectedIndex();
                    chatText = text;
                    chatChoice = selectedIndex;
                }
            }
            formSubmitted = false;
        }
    }

    private static void collectUsableItems() {
        Vector vector = new Vector<>();
        for (int i = 0; i < player.inventory.size(); i++) {
            Item item = (Item) player.inventory.elementAt(i);
            // Only items marked usableInBattle and of type 0 are kept, in inventory order.
            if (item.usableInBattle && item.kind == 0) {
                vector.addElement(item);
            }
        }
        readyItems = new Object[vector.size()];
        vector.copyInto(readyItems);
        // An empty list also resets the cursor to 0, since 0 >= 0.
        if (abilityIndex >= readyItems.length) {
            abilityIndex = 0;
        }
    }

    private static void loadPetSkills() {
        // Without a pet both lists are empty, so the menu has nothing to show.
        if (player.selectedUnit == null) {
            skillIds = new short[0];
            skillLabels = new String[0];
            return;
        }
        skillIds = new short[player.selectedUnit.skillCodes.length];
        skillLabels = new String[player.selectedUnit.skillCodes.length];
        if (skillIndex >= skillIds.length) {
            skillIndex = 0;
        }
        for (int i = 0; i < player.selectedUnit.skillCodes.length; i++) {
            skillIds[i] = player.selectedUnit.skillCodes[i];
            skillLabels[i] = new StringBuffer().append(i + 1).append(".").append(Skill.describe(player.selectedUnit, skillIds[i], (byte) 1, false))
                    .toString();
            int labelWidth;
            // The width is measured with an extra "9." prefix plus 5 px of slack, and
            // skillListWidth only ever grows here.
            if ((labelWidth = Config.font.stringWidth(new StringBuffer().append("9.").append(skillLabels[i]).toString()) + 5) > skillListWidth) {
                skillListWidth = labelWidth;
            }
        }
    }

    private static void loadPlayerSkills() {
        skillIds = new short[player.skillTable.length];
        skillLabels = new String[player.skillTable.length];
        if (skillIndex >= skillIds.length) {
            skillIndex = 0;
        }
        for (int i = 0; i < player.skillTable.length; i++) {
            // The shown value is skillTable[i][4] minus the gap between skillTable[i][1] and
            // skillTable[i][2]: with 30, 5 and 2 it is 30 - 3 = 27.
            int skill = player.skillTable[i][4] - (player.skillTable[i][1] - player.skillTable[i][2]);
            skillIds[i] = (short) skill;
            // The final flag passed to Skill.describe is true for the player and false in
            // loadPetSkills.
            skillLabels[i] = new StringBuffer().append(i + 1).append(".").append(Skill.describe(player, skillIds[i], (byte) 1, true))
                    .toString();
            int labelWidth;
            if ((labelWidth = Config.font.stringWidth(new StringBuffer().append("9.").append(skillLabels[i]).toString()) + 5) > skillListWidth) {
                skillListWidth = labelWidth;
            }
        }
    }

    /*
     * Holds shared canvas state in static fields and runs several pieces of gameplay logic on it:
     * building a numbered skill list for the player, resetting per-encounter collections, resolving
     * one round of a four-group slot battle, and sending a reposition request when the player is
     * blocked or outside the map. Outgoing actions become ItemInfo objects placed on the shared
     * eventQueue through enqueueEvent, while position requests go through sendResetRequest. resolveMoves
     * publishes its slot arrays to Skill's static fields for the length of a round. Its finally block
     * expires the scores that rememberScore stored, finishes every unit's turn and then clears those
     * fields, so rememberScore only has an effect while a round is running.
     */


    private static TileSet bannerSprite;

    /**
     * Builds parallel skillIds and skillLabels arrays from row skillIndex of the player's skill table:
     * column 1 gives the count, column 4 the id of the last entry and column 2 minus one gives
     * listRow. With count 3 and column 4 equal to 10, skillIds becomes [8, 9, 10] and the labels
     * read "1.", "2.", "3." followed by each skill description.
     */
    private static void buildMenu() {
        short itemCount = player.skillTable[skillIndex][1];
        short writeIndex = player.skillTable[skillIndex][4];
        listRow = (byte) (player.skillTable[skillIndex][2] - 1);

        skillIds = new short[itemCount];
        skillLabels = new String[itemCount];

        int i = itemCount;

        // Filled from the last entry backwards, ids counting down from the table's start id
        while (i > 0) {
            skillIds[i - 1] = writeIndex;
            writeIndex--;

            skillLabels[i - 1] = new StringBuffer().append(i).append(".").append(Skill.describe(player, skillIds[i - 1], (byte) 1, true)).toString();
            int width;
            // Measured with an extra "9." prefix and 5 pixels of padding, so the width leaves room
            // for a label number.
            if ((width = Config.font.stringWidth(new StringBuffer().append("9.").append(skillLabels[i - 1]).toString()) + 5) > maxLabelWidth) {
                maxLabelWidth = width;
            }

            i--;
        }
    }

    /**
     * Queues an event of type 5 carrying the slot index in intData[0]; an empty slot queues
     * nothing.
     */
    public static final void sendItemUse(int itemIndex) {
        if (units[itemIndex] != null) {
            ItemInfo info;
            (info = new ItemInfo(5, 1, 0)).intData[0] = itemIndex;

            enqueueEvent(info);
        }
    }

    /**
     * Releases every ally's selected unit and every building before swapping in fresh arrays, so
     * objects held by the old arrays are let go first.
     */
    public final void resetBattle() {
        activeMenu = -1;
        
        mapBuffer = null;

        int i = 0;
        while (i < allies.length) {
            if (allies[i] != null) {
                allies[i].leaveBattle();
                if (allies[i].selectedUnit != null) {
                    allies[i].selectedUnit.release();
                }
            }
            i++;
        }

        i = 0;
        while (i < allyPets.length) {
            if (allyPets[i] != null) {
                allyPets[i].release();
            }
            i++;
        }

        allies = new Pet[] { player, null, null };
        allyPets = new SpeechBubble[3];
        enemyPets = new SpeechBubble[3];

        // Checked before gameOver is cleared below; swapping the two steps would stop the player
        // from being marked dirty after a game over.
        if (gameOver) {
            player.dirty = true;
        }
        animals = null;
        skillIds = null;
        skillLabels = null;
        gameOver = false;
        captureId = 0;
        bannerSprite = null;
    }

    /**
     * Maps a slot group to its array: 0 to self, 1 to allySlots, 2 to ownerSlots, 3 to foeSlots;
     * any other group yields null. The index must be valid for the chosen array.
     */
    private static BattleUnit selectCandidate(int slotType, int slotIndex, BattleUnit[] self, BattleUnit[] allySlots, BattleUnit[] ownerSlots, BattleUnit[] foeSlots) {
        BattleUnit candidate = null;

        switch (slotType) {
        case 0:
            candidate = self[slotIndex];
            break;
        case 2:
            candidate = ownerSlots[slotIndex];
            break;
        case 1:
            candidate = allySlots[slotIndex];
            break;
        case 3:
            candidate = foeSlots[slotIndex];
        }

        return candidate;
    }

    /**
     * Groups 0 and 2 form one side; resolveMoves calls them with the argument order as given and
     * swaps the order for groups 1 and 3.
     */
    private static boolean isSideA(int slotType) {
        return slotType == 0 || slotType == 2;
    }

    /**
     * Resolves one round in stages and returns true as soon as one stage reports success. It first
     * gives immediate actions to units with chosen action 0, then sorts all slots and runs lane, immediate
     * and skill actions for units with any other chosen action. Finally it checks whether either of the first
     * two groups has only units out of the fight left, returning true if so.
     */
    private boolean resolveMoves(BattleUnit[] self, BattleUnit[] allySlots, BattleUnit[] ownerSlots, BattleUnit[] foeSlots, int roundNo) {
        try {
            Skill.selfSlots = self;
            Skill.ownerSlots = ownerSlots;
            Skill.allySlots = allySlots;
            Skill.foeSlots = foeSlots;

            // Skill calls append to eventLog, so the previous round's entries are removed first.
            eventLog.removeAllElements();

            resistances.clear();

            // Each entry holds the slot group (0..3) and the index within that group
            int[][] entries = new int[self.length + allySlots.length + ownerSlots.length + foeSlots.length][2];

            int total;
            int offset = total = 0;
            // Each unit's lane is set to its index within its own group; the four loops give lanes
            // starting at 0 in every group.
            while (total < self.length) {
                entries[total][0] = 0;
                entries[total][1] = total;
                if (self[total] != null) {
                    (self[total]).lane = total;
                }
                total++;
            }

            offset += self.length;

            int start = offset;
            while (start < offset + allySlots.length) {
                entries[start][0] = 1;
                entries[start][1] = start - offset;
                if (allySlots[start - offset] != null) {
                    (allySlots[start - offset]).lane = start - offset;
                }
                start++;
            }

            start = offset + allySlots.length;

            int idx = start;
            while (idx < start + ownerSlots.length) {
                entries[idx][0] = 2;
                entries[idx][1] = idx - start;
                if (ownerSlots[idx - start] != null) {
                    (ownerSlots[idx - start]).lane = idx - start;
                }
                idx++;
            }

            start += ownerSlots.length;

            idx = start;
            while (idx < start + foeSlots.length) {
                entries[idx][0] = 3;
                entries[idx][1] = idx - start;
                if (foeSlots[idx - start] != null) {
                    (foeSlots[idx - start]).lane = idx - start;
                }
                idx++;
            }

            boolean found = false;
            int outer = 0;
            while (outer < entries.length) {
                boolean isOwner = isSideA(entries[outer][0]);
                BattleUnit candidate;
                // Only units with chosen action 0 that are not out of the fight take part in this first
                // stage.
                if ((candidate = selectCandidate(entries[outer][0], entries[outer][1], self, allySlots, ownerSlots, foeSlots)) != null && (candidate.chosenAction == 0 && !candidate.isOutOfFight())) {
                    if (isOwner) {
                        // Groups 1 and 3 get the pairs swapped (ally before self, foe before
                        // owner), so Skill always receives the acting unit's own side first.
                        found = Skill.planAction(candidate, self, allySlots, ownerSlots, foeSlots);
                    } else {
                        found = Skill.planAction(candidate, allySlots, self, foeSlots, ownerSlots);
                    }

                    if (found) {
                        break;
                    }
                }
                outer++;
            }

            if (found) {
                return true;
            }
            // Order by resistance, empty slots last, ties broken at random
            int i = 0;
            while (i < entries.length - 1) {
                for (int j = i; j < entries.length; j++) {
                    // Entry i is fetched again for each j because earlier swaps in this pass may
                    // have replaced it.
                    BattleUnit first = selectCandidate(entries[i][0], entries[i][1], self, allySlots, ownerSlots, foeSlots);
                    BattleUnit second = selectCandidate(entries[j][0], entries[j][1], self, allySlots, ownerSlots, foeSlots);
                    if (first != null && second != null) {
                        int scoreA = first.getResistance();
                        int scoreB = second.getResistance();
                        if (scoreA < scoreB) {
                            int[] swap;
                            // When both units are usable, or both are not, the lower-resistance
                            // entry moves back. When only the first is unusable it moves back.
                            // When only the second is unusable, the order stays, so usable units
                            // are not pushed behind unusable ones.
                            if (first.isActionUsable() && second.isActionUsable() || !first.isActionUsable() && !second.isActionUsable()) {
                                swap = entries[i];
                                entries[i] = entries[j];
                                entries[j] = swap;
                            } else if (!first.isActionUsable()) {
                                swap = entries[i];
                                entries[i] = entries[j];
                                entries[j] = swap;
                            }
                        } else if (scoreA == scoreB && chance(50)) {
                            int[] swap = entries[i];
                            entries[i] = entries[j];
                            entries[j] = swap;
                        }
                    } else if (first == null) {
                        int[] swap = entries[i];
                        entries[i] = entries[j];
                        entries[j] = swap;
                    }
                }
                i++;
            }

            found = false;
            i = 0;
            while (i < entries.length) {
                boolean isOwner = isSideA(entries[i][0]);
                BattleUnit candidate;
                if ((candidate = selectCandidate(entries[i][0], entries[i][1], self, allySlots, ownerSlots, foeSlots)) != null) {
                    // Units with chosen action 0 were handled in the first stage, and units out of the fight
                    // are skipped.
                    if (candidate.chosenAction != 0 && !candidate.isOutOfFight()) {
                        if (isOwner) {
                            found = Skill.triggerSkill(candidate, entries[i][1], self, allySlots, ownerSlots, foeSlots, eventLog);
                        } else {
                            found = Skill.triggerSkill(candidate, entries[i][1], allySlots, self, foeSlots, ownerSlots, eventLog);
                        }

                        // If the lane action put the unit out of the fight, nothing more is
                        // tried for it this round.
                        if (candidate.isOutOfFight()) {
                            i++;
                            continue;
                        }

                        // An unusable action falls back to an immediate action before the unit's
                        // skill is tried.
                        if (!candidate.isActionUsable()) {
                            if (isOwner) {
                                found = Skill.planAction(candidate, self, allySlots, ownerSlots, foeSlots);
                            } else {
                                found = Skill.planAction(candidate, allySlots, self, foeSlots, ownerSlots);
                            }

                            if (found) {
                                break;
                            }
                        }

                        if (isOwner) {
                            found = Skill.performSkill(candidate, self, allySlots, ownerSlots, foeSlots, eventLog, roundNo);
                        } else {
                            found = Skill.performSkill(candidate, allySlots, self, foeSlots, ownerSlots, eventLog, roundNo);
                        }

                        if (found) {
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }
                }
                i++;
            }

            if (found) {
                return true;
            }
            // True when group 0 has no unit still in the fight, which includes a group that is
            // empty or all null.
            boolean stable = true;
            i = 0;
            while (i < self.length) {
                if (self[i] != null && !self[i].isOutOfFight()) {
                    stable = false;
                    break;
                }
                i++;
            }

            if (stable) {
                return true;
            }
            stable = true;
            i = 0;
            while (i < allySlots.length) {
                if (allySlots[i] != null && !allySlots[i].isOutOfFight()) {
                    stable = false;
                    break;
                }
                i++;
            }

            if (stable) {
                return true;
            }
            return false;
        } finally {
            // Runs on every return and on exceptions: each remembered unit expires effects with
            // its stored resistance, and only then does every non-null unit in all four groups
            // finish its turn.
            Enumeration actors = resistances.keys();

            while (actors.hasMoreElements()) {
                BattleUnit actor = (BattleUnit) actors.nextElement();
                Integer resistance = (Integer) resistances.get(actor);
                actor.expireEffects(eventLog, resistance.intValue());
            }

            int i = 0;
            while (i < self.length) {
                BattleUnit unit;
                if ((unit = self[i]) != null) {
                    unit.finishTurn(eventLog);
                }
                i++;
            }

            i = 0;
            while (i < allySlots.length) {
                BattleUnit unit;
                if ((unit = allySlots[i]) != null) {
                    unit.finishTurn(eventLog);
                }
                i++;
            }

            i = 0;
            while (i < ownerSlots.length) {
                BattleUnit unit;
                if ((unit = ownerSlots[i]) != null) {
                    unit.finishTurn(eventLog);
                }
                i++;
            }

            i = 0;
            while (i < foeSlots.length) {
                BattleUnit unit;
                if ((unit = foeSlots[i]) != null) {
                    unit.finishTurn(eventLog);
                }
                i++;
            }

            // Cleared last so the expire and finish calls above still run with the shared arrays
            // in place.
            Skill.selfSlots = null;
            Skill.ownerSlots = null;
            Skill.allySlots = null;
            Skill.foeSlots = null;
        }
    }

    /**
     * Stores the unit's resistance for the end-of-round expiry. A flee always stores it; otherwise
     * the unit needs a current or pending action or more than two effects, and must not be out of
     * the fight. A second call for the same unit replaces the earlier value.
     */
    public static void rememberScore(BattleUnit actor, int resistance, boolean isFlee) {
        if (isFlee || (actor.getCurrentAction() != 0 || actor.getPendingAction() != 0 || actor.effects.size() > 2) && !actor.isOutOfFight()) {
            resistances.put(actor, new Integer(resistance));
        }
    }

    protected final void hideNotify() {
    }

    /**
     * While a menu is active, removes the first queued event of type 32 and stops; later events of
     * that type stay queued.
     */
    protected final void showNotify() {
        int i;
        if (activeMenu > -1) {
            for (i = 0; i < eventQueue.size(); ++i) {
                ItemInfo event;
                if ((event = (ItemInfo) eventQueue.elementAt(i)).type == 32) {
                    removeEvent(event);
                    return;
                }
            }
        }

    }

    /**
     * Loads the portrait on first use and keeps it. resolveSide result 0 or 1 picks a bundled
     * resource; any other result indexes avatarData and decodes the bytes in element 4 of that entry,
     * so it must be below the five entries of avatarData.
     */
    public static final Image getPlayerPortrait() {
        if (backImage == null) {
            short species = 0;
            if (player != null) {
                // Species 0 is used when there is no player.
                species = player.kindId;
            }

            try {
                byte[] imageData;

                if (backImage == null) {
                    int side;
                    if ((side = resolveSide(species, false)) == 0) {
                        backImage = Image.createImage("/dh_male.png");
                    } else if (side == 1) {
                        backImage = Image.createImage("/dh_female.png");
                    } else {
                        Object[] slot = (Object[]) avatarData[side];

                        backImage = Image.createImage(imageData = (byte[]) slot[4], 0, imageData.length);
                    }
                }
            } catch (IOException e) {
                // An IOException leaves backImage null, so the next call tries to load again.
                ;
            }
        }

        return backImage;
    }

    /**
     * Maps a hint id to an icon index and shows a message only for known ids; unknown ids keep -1
     * and show nothing. The id is a signed byte, so ids above 127 appear as negative case labels.
     */
    public static void showHint(byte id, int defaultIconIndex) {
        int iconIdx = -1;
        String title = "";
        switch(id) {
        case 57:
            iconIdx = 44;
            break;
        case 68:
            iconIdx = 43;
            break;
        case 85:
            iconIdx = 30;
            break;
        case 100:
            iconIdx = 8;
            // Id 100 is the only case that supplies a title; all others send an empty string.
            title = "Обучения жизненным навыкам";
            break;
        case 105:
            iconIdx = 9;
            break;
        case 111:
            iconIdx = 27;
            break;
        case 117:
            iconIdx = 26;
            break;
        case 122:
            iconIdx = 28;
            break;
        case 125:
            iconIdx = 29;
            break;
        case -114:
            iconIdx = 39;
            break;
        default:
            break;
        }

        if (iconIdx > 0) {
            showMessage(iconIdx, defaultIconIndex, title);
        }
    }

    /**
     * Queues an event carrying param in intData[0], zero in intData[1] and the message as a
     * one-element string array. When taskEngine.hasTask reports false for the event's code,
     * requestTask runs for that code first; the event is queued in either case.
     */
    public static void showMessage(int code, int param, final String message) {
        ItemInfo event;
        (event = new ItemInfo(code, 2, 0)).intData[0] = param;
        event.intData[1] = 0;
        event.objectData = new String[] { message };
        int eventCode = event.getCode();

        if (!taskEngine.hasTask(eventCode, false)) {
            requestTask((short) eventCode);
        }

        enqueueEvent(event);
    }

    /**
     * Does nothing unless a player exists and currentLevel is positive.
     */
    public static void sendMoveRequest() {
        if (player != null && currentLevel > 0) {
            int msgCode = 4000;

            String hint = "Место рассчитано, подождите ......";

            // Outside the map's tile bounds or at negative pixel coordinates, the fallback request
            // packs chapterId into the high bits and the low four bits of currentStageIndex into
            // the low bits: chapter 3 with stage 2 gives 3 << 4 | 2 = 50.
            if (player.getTileX() > mapCols || player.getTileY() > mapRows || player.x < 0 || player.y < 0) {
                showMessage(msgCode, (short) (chapterId << 4 | currentStageIndex & 15), chatChannel, mapY, hint);
                return;
            }

            // When a probe at the player's own position reports a hit, a request with the current
            // tile is sent only if the player has a move queue; otherwise a notice is shown and
            // nothing is sent.
            if (isCellOccupied(player.x, player.y)) {
                if (player.path != null) {
                    showMessage(msgCode, currentLevel, player.getTileX(), player.getTileY(), hint);
                    return;
                }

                showMessage("Вы не застряли", (byte) 1);
                return;
            }

            // Search rings of growing radius around the player's tile for a free cell
            boolean found = false;
            short tileX = player.getTileX();
            short tileY = player.getTileY();
            int cellX = 0;
            int cellY = tileY;
            int k = 1;

            while (k < 5) {
                for (cellX = tileX - k; cellX <= tileX + k; ++cellX) {
                    for (cellY = tileY - k; cellY <= tileY + k; ++cellY) {
                        // Both offsets must reach k while the loops stop at k, so only the four
                        // corner cells of each ring pass; for k = 1 the first cell tried is one
                        // tile up and left. The cell is converted to pixels by multiplying by the
                        // cell size.
                        if (Math.abs(cellX - tileX) >= k && Math.abs(cellY - tileY) >= k && isCellOccupied(cellX * cellWidth, cellY * cellHeight)) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }
                }

                if (found) {
                    break;
                }

                ++k;
            }

            if (found) {
                showMessage(msgCode, currentLevel, cellX, cellY, hint);
            } else {
                // When no ring up to radius 4 finds a match, the packed chapter and stage request
                // is sent, as for an off-map player.
                showMessage(msgCode, (short) (chapterId << 4 | currentStageIndex & 15), chatChannel, mapY, hint);
            }
        }
    }

    /**
     * Runs four traceMovement probes from one cell height above the given point, each with the
     * player's width, a cell's height and the loop index as direction. Probe 1 is shifted up 5
     * pixels and probe 2 left 5 pixels. The method returns true as soon as any probe returns more
     * than 1.
     */
    private static boolean isCellOccupied(int px, int py) {
        boolean result = false;
        int i = 0;
        while (i <= 3) {
            int ox = 0;
            int oy = 0;

            switch (i) {
            case 1:
                oy = -5;
                break;
            case 2:
            case 6:
                ox = -5;
            }

            if (instance.traceMovement(ox + px, oy + py - cellHeight, player.getWidth(), cellHeight, i, 5, px, py - cellHeight) > 1) {
                result = true;
                break;
            }

            i++;
        }

        return result;
    }

    // Steps the stage script once per frame.
    private static void runScript() {
        taskEngine.step();
    }

    // Throws any Throwable without declaring it; callers write "throw rethrow(e)".
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Bottom edge (anchor 36) for a sprite of the given height walking in the lower quarter of the
    // screen, below the centred loader message.
    private static int verticalPosition(int height, int screenHeight) {
        return screenHeight * 3 / 4 + height / 2;
    }
}
