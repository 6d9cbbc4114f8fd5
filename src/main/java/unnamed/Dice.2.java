/*
 * Central canvas that holds the game's shared static state and turns device key events into a
 * bitmask of pending and held inputs. keyPressed and keyReleased translate key codes through
 * mapKeyToAction and mapSpecialKey into slot indexes 0 to 22, and each slot owns two bits of
 * lastCycle. wasKeyPressed tests heldKeys and consumes bits from lastCycle. keyPressed also runs a
 * double-tap check that toggles running while no menu is open and the player is in state 0 or 1.
 * resetState tears down level, cache, sprite, input and audio state, calls processDeferred to
 * merge queued unit updates, then requests garbage collection and sleeps for a second.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Dice extends FullCanvas implements Runnable {
    public static boolean running;
    /**
     * Must be set before any key event or resetState call, since mapKeyToAction calls
     * getGameAction on it and resetState calls resetState2 through it.
     */
    public static Dice instance;
    public static Config currentMenu;
    public static long frameTime;
    public static long lastTick;
    public static Controller audioPlayer;
    public static Pet player;
    public static Vector eventQueue;
    public static boolean paused;
    public static short viewY;
    public static Hashtable cache;
    public static Hashtable cache2;
    public static boolean styleFlag;
    public static int activeMenu;
    public static boolean pendingEmpty;
    /**
     * Time of the last press handled by the running check; a repeat of the same key within 1000 ms
     * of this time starts running.
     */
    private long lastFrameStamp;
    private static byte[][] rawData;
    private static boolean busy;
    private static Image background;
    private static int cellWidth2;
    private static int mode;
    private static short[][] mapData;
    public static short currentLevel;
    public static short chapterId;
    private static short[][] layerData;
    private static Actor[] activeObjects;
    private static Hashtable cacheTable;
    private static short[][] collisionMap;
    private static int frameCounter3;
    public static boolean blinkState;
    public static boolean awaitingInput;
    private static int[][] bonusSpawns;
    private static short[] commandQueue;
    private static int commandCount;
    static Hashtable effectCache;
    private static Hashtable spriteCache;
    private static TileSet[] tileSets;
    public static byte[] buffer;
    private static boolean hasCommonSprites;
    public static Object[] slots;
    public static TileSet[] attackSprites;
    public static TileSet[] badges;
    public static Image backImage;
    public static Hashtable cachedSprites;
    public static Vector itemOrder;
    public static Hashtable idCache;
    public static Hashtable playerNames;
    public static boolean hasUpdate;
    private static byte[] channelStates;
    public static Vector events;
    public static Vector completedTasks;
    private static String[] labels;
    private static boolean chatActive;
    /**
     * Key bitmask written by keyPressed and keyReleased: slot n uses bit 2n as pending and bit
     * 2n+1 as held, so slot 22 reaches bit 45, still inside the long.
     */
    static long lastCycle;
    /**
     * Bitmask that wasKeyPressed and anyKeyHeld read; clearKeyState zeroes it together with
     * lastCycle.
     */
    static long heldKeys;
    private static LazySprite[] actors;
    private static byte entryCount;
    public static byte refreshCounter;
    public static int pendingReset;
    public static int cardIndex;
    public static Vector deferredCommands;
    /**
     * Key code of the previous press for the double-tap check; after running stops it holds -999,
     * so the next press only arms the check again.
     */
    private static int emptyMarker;

    static {
        running = false;
        eventQueue = new Vector();
        paused = false;
        cache = new Hashtable();
        cache2 = new Hashtable();
        busy = false;
        cellWidth2 = 30;
        mode = 0;
        currentLevel = (short) -1;
        chapterId = (short) -1;
        layerData = null;
        activeObjects = null;
        cacheTable = new Hashtable();
        collisionMap = null;
        frameCounter3 = 0;
        blinkState = false;
        awaitingInput = false;
        bonusSpawns = null;
        commandQueue = null;
        commandCount = 0;
        effectCache = new Hashtable();
        spriteCache = new Hashtable();
        tileSets = null;
        buffer = new byte[64];
        hasCommonSprites = false;
        slots = new Object[5];
        attackSprites = new TileSet[5];
        badges = new TileSet[5];
        cachedSprites = new Hashtable();
        itemOrder = new Vector();
        idCache = new Hashtable();
        playerNames = new Hashtable();
        hasUpdate = false;
        channelStates = new byte[3];
        events = new Vector();
        completedTasks = new Vector();
        labels = null;
        chatActive = false;
    }

    /**
     * The 'cache' record is saved before any of the tables below are cleared, and resetState2 runs
     * before that save.
     */
    public static void resetState() {
        Config.debugMode = false;
        instance.resetState2();

        eventQueue.removeAllElements();
        saveRecord("cache", serializeEntries());

        entryCount = -1;
        actors = new LazySprite[8];
        player = null;
        effectCache.clear();
        spriteCache.clear();
        rawData = null;
        collisionMap = null;
        tileSets = null;
        layerData = null;
        chapterId = (short) -1;
        currentLevel = (short) -1;
        commandQueue = null;
        commandCount = 0;
        activeObjects = null;
        mapData = null;
        cacheTable.clear();
        bonusSpawns = null;
        cache.clear();
        cache2.clear();
        // resetState always ends a battle as over, with battleOverEnemy false.
        battleOver = true;
        battleOverEnemy = false;
        processDeferred();

        cachedSprites.clear();
        itemOrder.removeAllElements();
        idCache.clear();
        hasUpdate = false;
        playerNames.clear();
        background = null;
        backImage = null;
        buffer = new byte[64];
        hasCommonSprites = false;
        slots = new Object[5];
        attackSprites = new TileSet[5];
        badges = new TileSet[5];
        frameCounter3 = 0;
        blinkState = false;
        awaitingInput = false;
        events.removeAllElements();
        completedTasks.removeAllElements();
        labels = null;
        chatActive = false;
        Config.pendingRequest = null;

        // Each pass drops entry idx from every parallel array of the controller and shrinks table
        // by one copy, so all arrays keep matching lengths; the loop bound is read again from the
        // shorter table on every pass.
        if (audioPlayer != null) {
            Controller audio = audioPlayer;
            for (int idx = 0; idx < audio.table.length; idx++) {
                audio.xs = Controller.removeAt(audio.xs, idx);
                audio.ys = Controller.removeAt(audio.ys, idx);
                audio.ids = Controller.removeAt(audio.ids, idx);

                short[] newTable;
                for (int shift = idx; shift < audio.table.length - 1; shift++) {
                    audio.table[shift] = audio.table[shift + 1];
                }
                newTable = new short[audio.table.length - 1];
                System.arraycopy(audio.table, 0, newTable, 0, audio.table.length - 1);
                audio.table = newTable;

                audio.levels = Controller.removeAt(audio.levels, idx);
                audio.states = Controller.removeAt(audio.states, idx);
                audio.timers = Controller.removeAt(audio.timers, idx);
                audio.flags = Controller.removeAt(audio.flags, idx);
            }
        }
        // Calls deactivateIcon for each channel index 0 to 2.
        for (int i = 0; i < channelStates.length; i++) {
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
    public static void processDeferred() {
        awaitingInput = false;
        styleFlag = false;
        pendingEmpty = false;
        refreshCounter = (byte) 2;
        pendingReset = -1;
        cardIndex = -1;

        for (int i = 0; i < deferredCommands.size(); i++) {
            Actor unit;
            Actor existing;
            if ((existing = getUnitById((unit = (Actor) deferredCommands.elementAt(i)).objectId)) != null) {
                copyUnitState(existing, unit);
            }
        }
        deferredCommands.removeAllElements();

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
        if (activeMenu >= 0 && keyCode >= 48 && keyCode <= 57) {
            return -1;
        }
        int gameAction;
        if ((gameAction = instance.getGameAction(keyCode)) == 1) {
            return 0;
        }
        if (gameAction == 6) {
            return 1;
        }
        if (gameAction == 2) {
            return 2;
        }
        if (gameAction == 5) {
            return 3;
        }
        if (gameAction == 8) {
            return 4;
        }
        if (gameAction == 9) {
            return 5;
        }
        if (gameAction == 10) {
            return 6;
        }
        if (gameAction == 11) {
            return 7;
        }
        if (gameAction == 12) {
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
            case 35:
                return 21;
            case 42:
                return 22;
            default:
                if (keyCode >= 48 && keyCode <= 57) {
                    return 11 + (keyCode - 48);
                }
                return -1;
        }
    }

    // Each key owns two bits: the upper one is held while the key is down,
    // the lower one stays set until the press is consumed.
    protected final void keyPressed(int keyCode) {
        try {
            int action = mapKeyToAction(keyCode);
            // While busy, any key cancels running and skips the double-tap logic, but its bits are
            // still set below.
            if (busy) {
                running = false;
            } else if (currentMenu == null && (player.state == 1 || player.state == 0)) {
                if (running) {
                    // Any key while running stops running.
                    running = false;
                    if (player.state == 1) {
                        player.setState((byte) 0, false);
                    }
                    emptyMarker = -999;
                } else {
                    // A second press of the same direction within one second starts running.
                    if (action >= 0 && action <= 3
                            && emptyMarker == keyCode
                            && System.currentTimeMillis() - lastFrameStamp < 1000L) {
                        running = true;
                    }
                    emptyMarker = keyCode;
                }
                lastFrameStamp = System.currentTimeMillis();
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
    public CoinGallery[] coinGallery = new CoinGallery[3];
    public static boolean battleOver;
    public static boolean battleOverEnemy;
}
