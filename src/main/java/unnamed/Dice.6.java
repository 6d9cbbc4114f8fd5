/*
 * Drives a full-screen game canvas whose state is held in static fields that the rest of the
 * program shares: the display, the player, the unit array, timing values and a queue of pending
 * ItemInfo events. Each call to processEventQueue handles only the event at the head of
 * eventQueue, dispatching on its type. Timed events count their own fields down by the frame time,
 * with a floor of 75 ms per call. Key-driven events wait for wasKeyPressed and then remove
 * themselves. Resource events wait on audioPlayer.isReady, and many handlers send packets through
 * sendPacket or move to another Config screen through setScreen.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class Dice extends FullCanvas implements Runnable {

    public static boolean running = false;
    public static Dice instance;
    public static Display display;
    public static long frameTime;
    public static long lastFrameTime;
    public static AudioPlayer audioPlayer;
    public static Player player;
    /**
     * Holds ItemInfo events. Only element 0 is ever handled, so an event that never removes itself
     * blocks every event queued behind it.
     */
    public static Vector eventQueue = new Vector();
    /**
     * Set by type-3 events to the digit the player chose, with 1 to 9 for keys 12 to 20 and 0 for
     * key 11.
     */
    public static int selectedIndex = -1;
    public static String statusText = "";
    public static boolean paused = false;
    public static short cellWidth;
    public static short cellHeight;
    private static short lastX;
    private static short keyState;
    public static Hashtable resourceTable = new Hashtable();
    /**
     * Set by a confirmed type-12 event and then sent in the type 97 packets of the type-14 and
     * type-15 events that follow it.
     */
    private static int currentId;
    /**
     * True when the confirmed type-12 event had intData[1] equal to 1. While inChat is true, it
     * lets the progress event hand off to a type-15 event at once. Type 15 clears it.
     */
    private static boolean connected;
    public static boolean inChat;
    private static int frameDelay = 30;
    private static int frameCounter = 0;
    public static short currentLevel = -1;
    public static Actor[] units = null;
    static int lastIndex = -1;
    /**
     * Rows whose column 0 is compared with currentId. When a type-14 progress event completes,
     * column 6 of every matching row is set to 0.
     */
    private static int[][] bonusSpawns = null;
    private static Image background2;
    private static Graphics bufferGraphics;
    public static boolean demoMode;
    public static boolean finished;
    public static byte difficulty;
    public static int lastPressedKey;
    public static int activeMenu;
    /**
     * Set to intData[4] of a type-22 event when key 18 accepts it.
     */
    public static int captureId;
    /**
     * Set to the unit index of the last type-5 event handled.
     */
    private static int activeIndex;

    // Runs the event at the head of the queue and returns its state
    // (3 while it still waits for its resource).
    private static byte processEventQueue(boolean flag) {
        // An open menu (activeMenu above -1) freezes all event handling until it closes.
        if(eventQueue.size() == 0 || activeMenu > -1)
            return 0;
        ItemInfo pendingEvent = (ItemInfo)eventQueue.elementAt(0);
        // When flag is true, only events marked special run. Any other head event returns 0
        // untouched and stays in place.
        if(flag && !pendingEvent.special)
            return 0;
        // Only events that have not started (flags 0) are checked against the player's bounds.
        // Once a resource event sets flags to 1 or 3, it runs to its end even if the player walks
        // out of its range.
        if(pendingEvent.flags == 0) {
            int ai[];
            if((ai = pendingEvent.range) != null) {
                int ai1[] = player.getBounds();
                if(!rectsIntersect(ai[0], ai[1], ai[2], ai[3], ai1[0], ai1[1], ai1[2], ai1[3])) {
                    removeEvent(pendingEvent);
                    return 0;
                }
            }
        }
        switch(pendingEvent.type) {
        case 0: // '\0'
            Config configC;
            (configC = new Config((byte)2)).leftSlot = currentLevel;
            configC.activeRecord = (short)pendingEvent.intData[0];
            // If the target is the current level, no screen change happens. Instead a type-13
            // event with counter 10 is queued. It moves the player on its 6th call, when the
            // counter reads 5, and removes itself on its 11th call, when the counter drops to -1.
            if(configC.leftSlot == configC.activeRecord) {
                ItemInfo scrollEvent;
                (scrollEvent = new ItemInfo(13, 3, 0)).intData[0] = pendingEvent.intData[1];
                scrollEvent.intData[1] = pendingEvent.intData[2];
                scrollEvent.intData[2] = 10;
                enqueueEvent(scrollEvent);
            } else {
                // Two negative cell values mean no target cell, so channel and dragSlot become -1
                // and autoRepeat keeps its default.
                if(pendingEvent.intData[1] < 0 && pendingEvent.intData[2] < 0) {
                    configC.channel = -1;
                    configC.dragSlot = -1;
                } else {
                    configC.channel = (short)pendingEvent.intData[1];
                    configC.dragSlot = (short)pendingEvent.intData[2];
                    configC.autoRepeat = pendingEvent.intData[3] == 1;
                }
                byte abyte0[] = audioPlayer.getData();
                Config.exitRequested = false;
                // Sends the current level, the player position and the audio data before leaving
                // the level, so these reflect where the player stood.
                Object aobj[] = {new Short(currentLevel), new Short(player.x), new Short(player.y), abyte0, new Boolean(false)};
                sendPacket((byte)55, aobj, false, 0L);
                try {
                    // Blocks the calling thread for 50 ms before the screen is switched. An
                    // interruption only shortens the wait.
                    Thread.sleep(50L);
                }
                catch(InterruptedException interruptedexception) {
                }
                rebuildUnitMap();
                Config.debugMode = false;
                setScreen(configC);
                // Brings the canvas back to the front after setScreen, so the new Config state is
                // drawn on it.
                display.setCurrent(instance);
            }
            removeEvent(pendingEvent);
            break;

        case 1: // '\001'
            if(wasKeyPressed(4, true) || wasKeyPressed(9, true)) {
                // Type 1 pages through the array in objectData[1]. intData[0] is the first shown
                // index and intData[2] the count on the current page. With 8 items and 3 per page,
                // k goes 3, then 6, then 9, and 9 is at least 8, so the event ends.
                int k = pendingEvent.intData[0] + pendingEvent.intData[2];
                pendingEvent.intData[2] = countPageItems((Object[])pendingEvent.objectData[1], k, 3);
                if(k >= ((Object[])pendingEvent.objectData[1]).length) {
                    removeEvent(pendingEvent);
                    clearKeyState();
                } else {
                    pendingEvent.intData[0] = k;
                }
            }
            break;

        case 2: // '\002'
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

        case 3: // '\003'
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

        case 4: // '\004'
            if(wasKeyPressed(4, true) || wasKeyPressed(9, true) || pendingEvent.intData[0] < 0) {
                removeEvent(pendingEvent);
                clearKeyState();
            } else {
                pendingEvent.intData[0] -= frameTime > 75L ? frameTime : 75L;
            }
            break;

        case 5: // '\005'
            activeIndex = pendingEvent.intData[0];
            Config configC1 = new Config((byte)2);
            // An idle unit, or demo mode with a nonzero difficulty after finished, opens sub-state
            // 52. Every other unit opens sub-state 50.
            if(units[pendingEvent.intData[0]].idle || demoMode && difficulty != 0 && finished)
                configC1.subState = 52;
            else
                configC1.subState = 50;
            configC1.unitIndex = pendingEvent.intData[0];
            setScreen(configC1);
            removeEvent(pendingEvent);
            break;

        case 6: // '\006'
            if(wasKeyPressed(4, true) || wasKeyPressed(9, true)) {
                removeEvent(pendingEvent);
                clearKeyState();
                Actor actor;
                // Records the looked-up index in lastIndex whether or not the item is idle. Only
                // idle items lead to info or a request.
                if((actor = findItem(lastIndex = pendingEvent.intData[1])).idle) {
                    if(actor.tag == 1) {
                        showInfo(7, pendingEvent.intData[1], "");
                    } else {
                        int l = pendingEvent.intData[1];
                        // The local array is the same array as Config.pendingRequest. It holds the
                        // sendPacket result, the item index and 60000.
                        int ai1[] = Config.pendingRequest = new int[3];
                        Object aobj[] = {new Integer(l)};
                        ai1[0] = sendPacket((byte)23, aobj, false, 0L);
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

        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
        case 24: // '\030'
        case 26: // '\032'
        case 27: // '\033'
        case 28: // '\034'
        case 29: // '\035'
        case 30: // '\036'
        case 33: // '!'
        case 34: // '"'
        case 35: // '#'
        case 36: // '$'
        case 38: // '&'
        case 39: // '\''
        case 40: // '('
        case 41: // ')'
        case 42: // '*'
        case 43: // '+'
        case 44: // ','
        case 45: // '-'
            // All these types share one handler. Each waits until audioPlayer reports the event's
            // code ready.
            int code = pendingEvent.getCode();
            if(audioPlayer.isReady(code, false)) {
                pendingEvent.flags = 1;
                // intData[1] marks that setup is done, so Config receives the code, experience and
                // text only on the first ready call and not on every frame.
                if(pendingEvent.intData[1] == 0) {
                    Config.requestTimeout = code;
                    Config.animating = true;
                    Config.experience = pendingEvent.intData[0];
                    Config.defaultText = (String)pendingEvent.objectData[0];
                    pendingEvent.intData[1] = 1;
                }
                if(!Config.critFlag && !Config.clipTitle)
                    Config.allowCache = false;
                // The event stays at the head, calling update each frame, until Config.animating
                // turns false.
                if(Config.animating)
                    audioPlayer.update(false);
                else
                    removeEvent(pendingEvent);
            } else {
                // Not ready: flags 3 keeps the event at the head, skips the range check on
                // retries, and returns 3 to the caller.
                pendingEvent.flags = 3;
                return 3;
            }
            break;

        case 12: // '\f'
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
                    Object aobj13[] = {new Integer(pendingEvent.intData[0])};
                    progressEvent.tag = sendPacket((byte)95, aobj13, false, 0L);
                    inChat = false;
                }
            } else
            if(wasKeyPressed(10, true)) {
                removeEvent(pendingEvent);
                clearKeyState();
            }
            break;

        case 13: // '\r'
            // Teleports the player on the call where the counter reads 5. The player is placed at
            // the cell coordinates times the cell size. The cached background and the lastX and
            // keyState values are reset so they are rebuilt for the new position.
            if(pendingEvent.intData[2] == 5) {
                lastX = -1;
                keyState = -1;
                background2 = null;
                player.x = (short)(pendingEvent.intData[0] * cellWidth);
                player.y = (short)(pendingEvent.intData[1] * cellHeight);
                clampCamera();
            }
            pendingEvent.intData[2]--;
            if(pendingEvent.intData[2] < 0)
                removeEvent(pendingEvent);
            break;

        case 14: // '\016'
            // While inChat, progress runs. When the event is not in chat and intData[1] is not 1,
            // it returns 0 and waits without changing anything.
            if(inChat) {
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
                int k2;
                if((k2 = pendingEvent.intData[0] * 100 / 5000) > 100)
                    k2 = 100;
                pendingEvent.stringData[1] = (new StringBuffer()).append("").append(k2).append("%").toString();
                // After more than 5000 ms, it reports the collection and clears column 6 of the
                // matching spawn rows. It completes without the type-15 hand-off.
                if(pendingEvent.intData[0] > 5000) {
                    Object aobj6[] = {new Integer(currentId), new Integer(500)};
                    sendPacket((byte)97, aobj6, false, 0L);
                    for(int j5 = 0; j5 < bonusSpawns.length; j5++)
                        if(bonusSpawns[j5][0] == currentId)
                            bonusSpawns[j5][6] = 0;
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

        case 15: // '\017'
            if(audioPlayer.isReady(30006, false)) {
                pendingEvent.flags = 1;
                // On the first ready call, it sets Config.exitRequested2. The event then waits
                // until that flag is cleared before it sends the result with Config.cursorRow and
                // ends.
                if(pendingEvent.intData[0] == 0) {
                    Config.exitRequested2 = true;
                    pendingEvent.intData[0] = 1;
                }
                Config.allowCache = false;
                audioPlayer.update(false);
                if(!Config.exitRequested2) {
                    Object aobj1[] = {new Integer(currentId), new Integer(Config.cursorRow)};
                    sendPacket((byte)97, aobj1, false, 0L);
                    connected = false;
                    removeEvent(pendingEvent);
                }
            } else {
                pendingEvent.flags = 3;
                return 3;
            }
            break;

        case 20: // '\024'
            // Types 20 and 21 run in two phases. A null objectData means the event is still
            // waiting for Config to finish. A non-null objectData means an error is on show, and
            // the cache is cleared each call until a held key removes the event.
            if(pendingEvent.objectData != null) {
                if(anyKeyHeld())
                    removeEvent(pendingEvent);
                Config.clearItemCache();
                break;
            }
            if(!Config.mustReload)
                break;
            // On this path the player's stats are restored and recalculated, and
            // Config.deleteError is kept in objectData for display. The other path removes the
            // event and shows a success message.
            if(Config.itemLoaded) {
                pendingEvent.objectData = new Object[] {
                    Config.deleteError
                };
                player.restoreStats();
                player.recalcAll();
                player.savedStats = null;
            } else {
                player.savedStats = null;
                removeEvent(pendingEvent);
                Config.clearItemCache();
                showMessage("Изменения были успешными", (byte)3);
            }
            break;

        case 21: // '\025'
            if(pendingEvent.objectData != null) {
                if(anyKeyHeld())
                    removeEvent(pendingEvent);
                Config.clearMapCache();
                break;
            }
            if(!Config.mapLoaded)
                break;
            // Mirrors type 20, but restores the player's items and uses the map cache flags.
            if(Config.needsSync) {
                pendingEvent.objectData = new Object[] {
                    Config.deleteError
                };
                player.restoreItems();
                player.recalcAll();
                player.savedStats = null;
            } else {
                player.savedStats = null;
                removeEvent(pendingEvent);
                Config.clearMapCache();
                showMessage("Был успешно установлен", (byte)3);
            }
            break;

        case 22: // '\026'
            // Unlike types 2 and 4, this type subtracts first and tests afterwards. intData[5] is
            // the time left and intData[4] the id sent with either reply.
            if(frameTime < 75L)
                pendingEvent.intData[5] -= 75;
            else
                pendingEvent.intData[5] -= frameTime;
            if(wasKeyPressed(18, true)) {
                Object aobj7[] = {new Integer(pendingEvent.intData[4]), new Short(player.level2)};
                sendPacket((byte)64, aobj7, false, 0L);
                captureId = pendingEvent.intData[4];
                removeEvent(pendingEvent);
                clearKeyState();
            } else
            if(wasKeyPressed(20, true) || pendingEvent.intData[5] < 0) {
                removeEvent(pendingEvent);
                clearKeyState();
                Object aobj8[] = {new Byte((byte)0), "Я был занят", new Integer(pendingEvent.intData[4])};
                sendPacket((byte)63, aobj8, false, 0L);
            }
            break;

        case 23: // '\027'
            if(frameTime < 75L)
                pendingEvent.intData[0] -= 75;
            else
                pendingEvent.intData[0] -= frameTime;
            // The timeout is tested before the keys, so a key pressed on the expiring call is
            // ignored and the refusal with status 1 is sent.
            if(pendingEvent.intData[0] < 0) {
                Object aobj9[] = {new Integer(lastPressedKey), new Byte((byte)1), "Не удается"};
                sendPacket((byte)41, aobj9, false, 0L);
                removeEvent(pendingEvent);
                clearKeyState();
            } else
            if(wasKeyPressed(12, true)) {
                // Key 12 answers with status 0 and then also calls sendResetRequest. Key 13
                // answers with status 1.
                Object aobj10[] = {new Integer(lastPressedKey), new Byte((byte)0), ""};
                sendPacket((byte)41, aobj10, false, 0L);
                sendResetRequest();
                removeEvent(pendingEvent);
                clearKeyState();
            } else
            if(wasKeyPressed(13, true)) {
                Object aobj11[] = {new Integer(lastPressedKey), new Byte((byte)1), ""};
                sendPacket((byte)41, aobj11, false, 0L);
                removeEvent(pendingEvent);
                clearKeyState();
            }
            break;

        case 25: // '\031'
            // intData[0] separates the first call, which builds and shows the input form, from
            // later calls. Those later calls wait for paused to become true and then remove the
            // event.
            if(pendingEvent.intData[0] == 0) {
                pendingEvent.intData[0] = 1;
                paused = false;
                Config configC2 = new Config((byte)12);
                Config.serverAddress = pendingEvent.stringData[0];
                configC2.form = new Form(Config.serverAddress);
                // The text field accepts up to 200 characters with no constraint flags. The two
                // commands use the MIDP ITEM (8) and BACK (2) types, and configC2 receives them.
                configC2.form.append(new TextField("Пожалуйста, введите:", null, 200, 0));
                configC2.form.addCommand(new Command("Достиг", 8, 0));
                configC2.form.addCommand(new Command("Чтобы вернуться", 2, 0));
                configC2.form.setCommandListener(configC2);
                statusText = "";
                display.setCurrent(configC2.form);
                break;
            }
            if(paused)
                removeEvent(pendingEvent);
            break;

        case 31: // '\037'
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

        case 32: // ' '
            if(anyKeyHeld())
                removeEvent(pendingEvent);
            break;

        case 37: // '%'
            // After the countdown ends, the event is removed and its state event queued. In demo
            // mode at difficulty 1 before finished, it stays instead: it resends packet 44 each
            // time intData[0] passes -4000, which takes 54 calls at 75 ms, and counts those
            // resends in intData[4].
            pendingEvent.intData[0] -= frameTime > 75L ? frameTime : 75L;
            if(pendingEvent.intData[0] < 0 && (finished || !demoMode || difficulty != 1)) {
                removeEvent(pendingEvent);
                queueStateEvent((short)pendingEvent.intData[1], (short)pendingEvent.intData[2], (short)pendingEvent.intData[3], true);
            } else
            if(pendingEvent.intData[4] >= 2) {
                String s = "Вы должны покинуть команду";
                if(finished)
                    s = (new StringBuffer()).append(s).append("Ваша команда была распущена").toString();
                else
                    player.pendingStand = true;
                Object aobj1[] = {new Integer(lastPressedKey), new Integer(0), new Byte((byte)2)};
                sendPacket((byte)44, aobj1, false, 0L);
                processDeferred();
                difficulty = 2;
                showMessage(s, (byte)0);
            } else
            if(pendingEvent.intData[0] < -4000) {
                Object aobj2[] = {new Integer(lastPressedKey), new Integer(0), new Byte((byte)0)};
                sendPacket((byte)44, aobj2, false, 0L);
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

}
