/*
 * Runs the game's frame loop: each pass drains received packets, advances icon blink timers and
 * routes key input to the open menu screen by its gameMode. When no menu is open it updates the
 * player, actors and scripts instead, then draws and sleeps so a frame lasts at least about 75 ms.
 * Nearly all state lives in static fields that other classes such as Config, Pet and Actor read
 * and write. A labeled block lets a processEvent result abandon the update part of a frame, and
 * its finally clause always runs the cooldown, timer and chat updates. Any Throwable from a frame
 * is caught, so the loop keeps going with a repaint.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pip.iTimesMIDlet;

/**
 * A full-screen canvas that is also the Runnable driving the loop; run() reaches the per-instance
 * object arrays through the static instance field.
 */
public final class Dice extends FullCanvas implements Runnable  {

	/**
	 * animals, allies, buildings and altBuildings are each passed to Config.setObjectList when a
	 * load worker starts for stage 50 or 52.
	 */
	public Unit [] animals = null;
	public Pet [] allies = null;
	public SpeechBubble [] buildings = new SpeechBubble [3];
	public SpeechBubble [] altBuildings = new SpeechBubble [3];

	public static boolean running = false;
	public static Dice instance;
	
	public static Display display;
	public static Config currentMenu;
	private static boolean loaded;
	private long lastFrameStamp;
	/**
	 * Wall-clock length of the last completed frame in ms, measured before the sleep; timers use
	 * it with a floor of 75 ms.
	 */
	public static long frameTime;
	private static short elapsedTime;
	/**
	 * Frame counter incremented once per completed pass; on menu modes 6 and 8, lastTick % 5 == 0
	 * allows a redraw every fifth frame even without input.
	 */
	public static long lastTick;
	public static Controller audioPlayer;
	public static Pet player;

	public static Vector eventQueue = new Vector();

	public static int selectedIndex = -1;
	public static String statusText = "";
	public static boolean paused = false;

	private static byte baseTile;
	private static short mapCols;
	public static short cellHeight;
	public static short viewY;
	public static short screenHeight;
	private static short keyState;
	private static boolean connected;
	private static byte[][] cellData;
	public static short cursorRow = (short) 0;
	public static short cursorCol = (short) 0;
	/**
	 * Time of the last sendTimeSeed call; it starts at 0, so the first gameplay frame always
	 * sends.
	 */
	private long lastPeriodicTime;
	
	private static byte delay = 20;
	private static int cellWidth2 = 30;
	private static int cellHeight2 = 30;
	private static int[] alertColors = {255, 16776960};
	private static int highlightColor = 16776960;
	private static int mode = 0;
	private static int blinkCounter = 0;
	private static short[][] mapData;
	private static int heightLimit;
	private static int loadMargin = 1000;
	
	public static short currentLevel = (short) -1;
	private static String playerName = "";

	public static short chapterId = (short) -1;
	
	private static Actor [] activeObjects = null;
	public static Actor [] units = null;
	private static Hashtable cacheTable = new Hashtable();
	static int lastIndex = -1;
	/**
	 * Counts frames 0..5; it makes blinkState true for one frame in every six and clears the
	 * active objects' badge state on that frame.
	 */
	private static int frameCounter3 = 0;
	public static boolean blinkState = false;
	public static boolean awaitingInput = false;

	private static int [] levelColors = {16711680, 16740864, 16776960, 65280, 8421504};
	private static byte [] keyMap = {-1,9,11,1,10,3,-1,5,12,-1,4,7,2,6,8,0};
	private static boolean bufferEnabled = true;
	private static Image background2;

	private static Graphics screenGraphics;	
	private static int frameTick;
	private static int bonusCount;
	private static int cellsWide;
	private static int bufferWidth;

	static Hashtable effectCache = new Hashtable();

	public static TileSet[] equipSlots = new TileSet[5];
	public static TileSet[] avatars = new TileSet[5];

	public static Hashtable cachedSprites = new Hashtable();
	public static Vector itemOrder = new Vector();
	public static Hashtable idCache = new Hashtable();

	public static Image[] tileImages = null;
	
	/**
	 * Per-icon state for three channels: 0 is inactive, and the loop alternates an active icon
	 * between 1 and 2.
	 */
	private static byte [] channelStates = new byte [3];
	/**
	 * Remaining display time per icon in ms, reduced each frame until deactivateIcon is called.
	 */
	private static long [] iconTimeouts = new long [3];
	/**
	 * The iconTimeouts value at the icon's last toggle; the gap between the two fields decides
	 * when the next toggle happens.
	 */
	private static long [] iconDurations = new long [3];
	
	public static byte [] keyCodes = {3, 7, 8, 5, 15, 13, 4, 9};
	private static boolean chatActive = false;
	/**
	 * heldKeys holds a copy of lastCycle taken at the start of each frame, before lastCycle is
	 * masked.
	 */
	static long lastCycle;
	static long heldKeys;
	public static boolean debugMode;
	
	private static byte entryCount;

	public static boolean batchMode;
	public static boolean demoMode;
	public static boolean finished;
	public static byte difficulty;
	public static int cardIndex;
	
	/**
	 * Actors updated every gameplay frame after the cached sprites; the loop rereads size() on
	 * each pass.
	 */
	public static Vector deferredCommands;

	private static byte[] dataBytes;
	public static byte actionMask;
	public static byte actionMaskAlt;
	/**
	 * When zero or more, the gameplay branch calls tick() instead of the actor updates, and no
	 * render list is built.
	 */
	public static int activeMenu;
	public static int activeItem;
	public static boolean refreshPending;
	private static int[] valueTable;
	private static byte phase;
	private static byte subPhase;
	private static byte stepCount;
	private static boolean pendingRedraw;
	public static boolean canAct;
	public static boolean autoLoad;
	private static boolean pendingSave;
	private static boolean pendingReset;
	private static boolean pendingExit;
	private static boolean pendingSync;

	/**
	 * One iteration equals one frame; the outer try/catch/finally keeps a single failing frame
	 * from ending the loop, and its finally pads the frame to 75 ms.
	 */
	public final void run() {
		long endTime = System.currentTimeMillis();
		
		while (iTimesMIDlet.instance.running) {
			try {
				heldKeys = lastCycle;
				// Keep only the odd-position bits
				lastCycle &= 0xAAAAAAAAAAAAAAAAL;
				long startTime = System.currentTimeMillis();
				
				// Defaults to repaint this frame; a menu frame overrides it with Config.allowCache
				// at the end of the dispatch.
				loaded = true;

				// Cleared at the start of every frame; if anything during the frame sets it, the
				// block after the update sends a snapshot packet.
				Controller.snapshotPending = false;
				
				// Labeled so the gameplay branch can break out early after processEvent; the
				// finally below still runs on that break.
				frameUpdate: {
					try {
						
						// Lets an open connection poll before the queued packets are drained.
						if(Config.activeConnection != null) {
							Config.activeConnection.check();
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
								
								// A sent packet matches when its size equals the received packet's
								// size; only the first match is removed, so each received packet
								// drops at most one sent entry.
								if (nextPacket.size != index.size) {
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
						
						for (int i = 0; i < channelStates.length; i++) {
							if (channelStates[i] != 0) {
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
									if (channelStates[i] == 1) {
										channelStates[i] = 2;
									} else {
										channelStates[i] = 1;
									}
									iconDurations[i] = iconTimeouts[i];
								}
							}
						}
				
						if (frameCounter3 == 0) {
							blinkState = false;
						}
				
						frameCounter3 = frameCounter3 + 1;
						if (frameCounter3 > 5) {
							// Reset the counter
							frameCounter3 = 0;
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
						if (player != null && player.targetValue != 0 &&
								player.recalcBonuses() == player.targetValue) {
							// Activated only when it is off, so its timer isn't restarted each
							// frame; in every other case it is deactivated each frame.
							if(channelStates[2] == 0)
								activateIcon((byte) 2);
						} else {
							deactivateIcon((byte) 2);
						}
				
						if (currentMenu != null) {
							// processEvent(true) may close the menu, so currentMenu is checked
							// again before use.
							processEvent(true);
							if (currentMenu != null) {
								Config currentScreen = currentMenu;
								
								// State 4 skips mode handling: key 4 closes a charging screen or
								// returns the screen to state 0.
								if (currentScreen.state == 4) {
									if (wasKeyPressed(4, true)) {
										if (currentScreen.charging) {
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
					
										Config screen3 = currentScreen;
						
										// Stage 10 waits for any held key, then calls
										// Config.loadResource(null, false).
										if (currentScreen.stage == 10) {
											if (anyKeyHeld()) {
												Config.loadResource(null, false);
											}
											break;
										}
										// The worker thread starts only once per screen; a
										// non-null worker stops a restart on later frames.
										if (screen3.worker == null) {
											screen3.worker = new Thread(screen3);
											screen3.worker.start();
											// Stages 50 and 52 set both action masks (0 for stage
											// 50, -1 with all bits set for 52), enable canAct and
											// autoLoad and register the four object arrays; other
											// stages only get a different status message.
											if(screen3.stage == 50 ||
													screen3.stage == 52) {
												screen3.statusMessage = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0431\u043e\u044f ......";
												if(screen3.stage == 50) {
													actionMask = 0;
													actionMaskAlt = 0;
												}
												else {
													actionMask = (byte) -1;
													actionMaskAlt = (byte) -1;
												}
												canAct = true;
												autoLoad = true;
												Config.setObjectList(instance.allies);
												Config.setObjectList(instance.buildings);
												Config.setObjectList(instance.animals);
												Config.setObjectList(instance.altBuildings);
												
											}
											else {
												screen3.statusMessage = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043a\u0430\u0440\u0442\u044b ...";
											}
											
										}
										break;
									case 3:
					
										Config screen = currentScreen;
							
										// Key 10 backs out: from stage 3 to stage 0, otherwise to
										// stage 2 with bonusCount -1.
										if (wasKeyPressed(10, true)) {
											if(screen.stage == 3) {
												screen.stage = 0;
											}
											else {
												screen.stage = 2;
												screen.bonusCount = -1;
											}
											Config.allowCache = true;
										} else if (wasKeyPressed(9, true) ||
												wasKeyPressed(4, true)) {
											if(screen.stage == 3) {
												// In stage 3 the confirm keys run the entry at
												// cursor2 in the column posX of Config.groupMenus.
												screen.handleCommand(Config.groupMenus[screen.posX][screen.cursor2]);
											}
											Config.allowCache = true;
										} else if (wasKeyPressed(0, true) ||
												wasKeyPressed(13, true)) {
											// In stage 3 the cursor wraps: with a four-entry
											// column, moving back from 0 gives 3. Outside stages 2
											// and 3 these keys instead pick column 0 and enter
											// stage 2 with bonusCount 3.
											if(screen.stage == 3) {
												screen.cursor2--;
												if(screen.cursor2 < 0) {
													screen.cursor2 = Config.groupMenus[screen.posX].length-1;
												}
											}
											else if(screen.stage != 2) {
												screen.posX = 0;
												screen.cursor2 = 0;
												screen.stage = 2;
												screen.bonusCount = 3;
											}
											Config.allowCache = true;
										} else if (wasKeyPressed(1, true) ||
												wasKeyPressed(19, true)) {
											// Moves forward with wrap from the last entry to 0;
											// outside stages 2 and 3 it picks column 2 instead.
											if(screen.stage == 3) {
												screen.cursor2++;
												if(screen.cursor2 > Config.groupMenus[screen.posX].length-1) {
													screen.cursor2 = 0;
												}
											}
											else if(screen.stage != 2) {
												screen.posX = 2;
												screen.cursor2 = 0;
												screen.stage = 2;
												screen.bonusCount = 3;
											}
											Config.allowCache = true;
										} else if (wasKeyPressed(3, true) ||
												wasKeyPressed(17, true)) {
											// Keys 3/17 pick column 1 and keys 2/15 pick column 3,
											// both only outside stages 2 and 3.
											if(screen.stage != 3 && screen.stage != 2) {
												screen.posX = 1;
												screen.cursor2 = 0;
												screen.stage = 2;
												screen.bonusCount = 3;
											}
											Config.allowCache = true;
										} else if (wasKeyPressed(2, true) ||
												wasKeyPressed(15, true)) {
											if(screen.stage != 3 && screen.stage != 2) {
												screen.posX = 3;
												screen.cursor2 = 0;
												screen.stage = 2;
												screen.bonusCount = 3;
											}
											Config.allowCache = true;
										}
										break;
									case 4:
										Config gameScreen = currentScreen;
										
										// damageBonus moves by 1 per frame between 0 and
										// maxScrollX, with defenseBonus as the direction flag;
										// with a maximum of 3 it runs 0,1,2,3,3,2,1,0,0,1...,
										// since each end is clamped and shown twice.
										if(Config.critFlag) {
											// Oscillate between 0 and the maximum
											if(Config.defenseBonus == 0)
											{
												Config.damageBonus++;
												if(Config.damageBonus > Config.maxScrollX) {
													Config.damageBonus = Config.maxScrollX;
													Config.defenseBonus = 1;
												}
											} else {
												Config.damageBonus--;
												if(Config.damageBonus < 0) {
													Config.damageBonus = 0;
													Config.defenseBonus = 0;
												}
											}
										}
										// The same back-and-forth for hpValue between 0 and
										// expValue, with mpValue as the direction flag.
										if(Config.clipTitle) {
											// Oscillate between 0 and the maximum
											if(Config.mpValue == 0)
											{
												Config.hpValue++;
												if(Config.hpValue > Config.expValue) {
													Config.hpValue = Config.expValue;
													Config.mpValue = 1;
												}
											} else {
												Config.hpValue--;
												if(Config.hpValue < 0) {
													Config.hpValue = 0;
													Config.mpValue = 0;
												}
											}
										}
						
										// Scrolls text 10 px per key press, clamped to 0 and to
										// maxTextScroll; e.g. screenHeight 208 and cellHeight2 20
										// give a 172 px area, so 20 lines of 12 px allow at most
										// 68, giving offsets 0,10,...,60,68.
										if(Config.counter2 == 1 || Config.genderSuffixes != null) {
											if (wasKeyPressed(0, true)) {
												if (gameScreen.scrollOffset2 > 0) {
													gameScreen.scrollOffset2 -= 10;
													gameScreen.scrollOffset2 = (gameScreen.scrollOffset2 > 0) ? gameScreen.scrollOffset2 : 0;
													Config.allowCache = true;
												}
											} else if (wasKeyPressed(1, true)) {
												int textAreaHeight = screenHeight - 5 - Config.cellHeight2 - 8 - 3;
												int maxTextScroll = Config.genderSuffixes.length * Config.lineHeight - textAreaHeight;
							
												if(gameScreen.scrollOffset2 < maxTextScroll) {
													gameScreen.scrollOffset2 += 10;
													gameScreen.scrollOffset2 = Math.min(gameScreen.scrollOffset2, maxTextScroll);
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
										// hoverCount picks the digit, keys 0/1 change it with wrap
										// (9 to 0, 0 to 9), and keys 3/2 move hoverCount with wrap
										// over the digit count.
										if(currentScreen.hasEntries && itemScreen.dialogTextMode) {
											if (wasKeyPressed(0, true)) {
												int [] digits = Config.splitDigitsOfE();
												digits[Config.hoverCount]++ ;
												if(digits[Config.hoverCount] > 9) {
													digits[Config.hoverCount] = 0;
												}
												Config.displayValue = Config.joinDigits(digits);
												// Raising a digit clamps the joined value to
												// counterValue; lowering also clamps it up to
												// hoverX. For example, a joined 25 with counterValue
												// 20 becomes 20.
												if(Config.displayValue > Config.counterValue) {
													Config.displayValue = Config.counterValue;
												}
											} else
											if (wasKeyPressed(1, true)) {
												int [] digits = Config.splitDigitsOfE();
												digits[Config.hoverCount]-- ;
												if(digits[Config.hoverCount] < 0) {
													digits[Config.hoverCount] = 9;
												}
												Config.displayValue = Config.joinDigits(digits);
												if(Config.displayValue < Config.hoverX) {
													Config.displayValue = Config.hoverX;
												}
												if(Config.displayValue > Config.counterValue) {
													Config.displayValue = Config.counterValue;
												}
											} else
											if (wasKeyPressed(3, true)) {
												int [] digits = Config.splitDigitsOfE();
												Config.hoverCount++;
												if(Config.hoverCount == digits.length) {
													Config.hoverCount = 0;
												}
											} else
											if (wasKeyPressed(2, true)) {
												int [] digits = Config.splitDigitsOfE();
												Config.hoverCount--;
												if(Config.hoverCount < 0) {
													Config.hoverCount = digits.length-1;
												}
											}
											// Without a confirm key (9 or 4) the frame ends here,
											// and key 10 also leaves the dialog.
											if (!wasKeyPressed(9, true) && !wasKeyPressed(4, true)) {
												if (wasKeyPressed(10, true)) {
													itemScreen.dialogTextMode = false;
												}
												break;
											}
											Vector v = itemScreen.getActiveItems();
											
											if(v.size() > 0) {
												// On confirm, the amount is sent as command type 2,
												// and the player gets a copy of the item whose bonus
												// is minus that amount; entryIndex must be inside
												// the active list.
												Item selectedItem = (Item) v.elementAt(itemScreen.entryIndex);
												
												sendCommand(selectedItem, (byte) 2, Config.displayValue);
												Item newItem = new Item(selectedItem.kind);
												newItem.itemId = selectedItem.itemId;
												newItem.name = selectedItem.name;
												newItem.subId = selectedItem.subId;
												newItem.bonus = (short) -Config.displayValue;
												player.addItem(newItem);
												
											}
											
											itemScreen.hasEntries = false;
											itemScreen.dialogTextMode = false;
											break;
										}
										
										// With no key acting, this screen redraws only every fifth
										// frame; each handled key below sets allowCache to true.
										Config.allowCache = ((lastTick % 5L) == 0L);
										// The keys are tested in order, and each branch ends with
										// break, so at most one navigation key acts per frame.
										if(!wasKeyPressed(9, true) && !wasKeyPressed(4, true)) {
											if(wasKeyPressed(0, true)) {
												if(itemScreen.hasEntries) {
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
												if(itemScreen.hasEntries) {
													itemScreen.hasEntries = false;
													itemScreen.actionIndex = 0;
												}
												Config.allowCache = true;
												break;
											}
											// Key 22 toggles animating2 and hides help, only while
											// no action menu is open.
											if(wasKeyPressed(22, true)) {
												if(!itemScreen.hasEntries) {
													itemScreen.animating2 = !itemScreen.animating2;
													itemScreen.showHelp = false;
												}
												Config.allowCache = true;
												break;
											}
											if (wasKeyPressed(3, true)) {
												itemScreen.tab++;
												if(itemScreen.tab == Config.categoryNames.length) {
													itemScreen.tab = 0;
												}
												if(itemScreen.hasEntries) {
													itemScreen.hasEntries = false;
													itemScreen.actionIndex = 0;
												}
												Config.allowCache = true;
												break;
											}
											if (wasKeyPressed(1, true)) {
												if(itemScreen.hasEntries) {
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
											// is open. In the confirmation submenu (flashing), it
											// restores the earlier action index from fadeLevel and
											// rebuilds the menu.
											if (wasKeyPressed(10, true)) {
												if(itemScreen.hasEntries) {
													if(!itemScreen.flashing) {
														itemScreen.hasEntries = false;
													} else {
														itemScreen.actionIndex = itemScreen.fadeLevel;
														itemScreen.updateActionMenu();
													}
												} else {
													setScreen( null );
												}
												Config.allowCache = true;
												break;
											}
											// Key 21 toggles help only for a kind 3 item at the
											// current entry.
											if(wasKeyPressed(21, true)) {
												if(!itemScreen.hasEntries) {
													itemScreen.animating2 = false;
													Vector v = itemScreen.getActiveItems();
													if(v.size() > 0) {
														Item currentItem = (Item) v.elementAt(itemScreen.entryIndex);
														if(currentItem.kind == 3) {
															itemScreen.showHelp = !itemScreen.showHelp;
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
										if(itemScreen.hasEntries) {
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
													itemScreen.hasEntries = false;
												} else if(menuLabel.equals("\u0423\u0440\u043e\u0432\u0435\u043d\u044c \u0434\u043b\u044f \u043f\u0438\u0442\u043e\u043c\u0446\u0430 \u043a \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044e")) {
													currentItem.use(player.selectedUnit);
													itemScreen.hasEntries = false;
												} else if(menuLabel.equals("\u0427\u0442\u043e\u0431\u044b \u043f\u0438\u0442\u043e\u043c\u0435\u0446 \u043f\u0438\u0442\u0430\u043d\u0438\u044f")) {
													// Sends packet type 0x8b carrying the selected
													// unit's id and the item's id.
													int unitId = player.selectedUnit.unitId;
													Object [] params = new Object [] {new Integer(unitId), new Integer(currentItem.itemId)};
													byte packetTypeB5 = (byte) 0x8b;
													sendPacket(packetTypeB5, params, false, 0L);
													Config.allowCache = true;
													itemScreen.hasEntries = false;
												} else if(menuLabel.equals("\u041e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f")) {
													// Kind 3 items open a two-entry confirmation
													// submenu, with the current action index saved in
													// fadeLevel. Other items open the digit dialog with
													// range 1 to the item's bonus, e.g. bonus 12 allows
													// 1 to 12.
													if(currentItem.kind == 3) {
														itemScreen.actionLabels = new String [] {"\u041e\u0442\u043c\u0435\u043d\u0430 \u043e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f", "\u041e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u043e \u043e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f"};
														itemScreen.fadeLevel = itemScreen.actionIndex;
														itemScreen.actionIndex = 0;
														itemScreen.flashing = true;
													} else {
														int counterElement = (int) currentItem.bonus;
														int currentIndex = 1;
														Config.displayValue = currentIndex;
														Config.hoverX = currentIndex;
														Config.counterValue = counterElement;
														Config.hoverCount = 0;
														itemScreen.dialogTextMode = true;
													}
													
												} else if(menuLabel.equals("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0432\u0441\u0435")) {
													itemScreen.actionLabels = new String [] {"\u041e\u0442\u043c\u0435\u043d\u0430 \u043e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f", "\u041e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u043e \u043e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f"};
													itemScreen.fadeLevel = itemScreen.actionIndex;
													itemScreen.actionIndex = 0;
													itemScreen.flashing = true;
												} else if (menuLabel.equals("\u041f\u0440\u043e\u0441\u043c\u043e\u0442\u0440")) {
													itemScreen.hasEntries = false;
													itemScreen.animating2 = !itemScreen.animating2;
													itemScreen.showHelp = false;
													Config.allowCache = true;
												} else if (menuLabel.equals("\u041e\u0431\u043e\u0440\u0443\u0434\u043e\u0432\u0430\u043d\u0438\u0435")) {
													// For kind 3, the item moves into player.items at
													// its slot, the previously held item returns to the
													// list unless its kind is -1, a request is sent and
													// the screen closes.
													if(currentItem.kind == 3) {
														player.saveItems();
														if( player.items[currentItem.slot].kind != -1 ) {
															v.addElement( player.items[currentItem.slot] );
														}
														player.items[currentItem.slot] = currentItem;
														v.removeElement( currentItem );
														Config.sendRequest();
														setScreen( null );
													}
													itemScreen.hasEntries = false;
													itemScreen.showHelp = false;
													itemScreen.animating2 = false;
													Config.allowCache = true;
												} else if (menuLabel.equals("\u041e\u0442\u043c\u0435\u043d\u0430 \u043e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f")) {
													itemScreen.actionIndex = itemScreen.fadeLevel;
													itemScreen.updateActionMenu();
												} else if (menuLabel.equals("\u041e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u043e \u043e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f")) {
													// The second entry sends command type 2: for kind 3
													// with displayValue, adding a copy with bonus -1;
													// otherwise with the item's whole bonus, removing it
													// from the list.
													if(currentItem.kind == 3) {
														sendCommand(currentItem, (byte) 2, Config.displayValue);
														Item newItem = new Item(currentItem.kind);
														newItem.itemId = currentItem.itemId;
														newItem.subId = currentItem.subId;
														newItem.name = currentItem.name;
														newItem.bonus = -1;
														player.addItem(newItem);
														itemScreen.hasEntries = false;
														itemScreen.dialogTextMode = false;
													} else {
														sendCommand(currentItem, (byte) 2, currentItem.bonus);
														v.removeElement(currentItem);
													}
													itemScreen.actionIndex = itemScreen.fadeLevel;
													itemScreen.updateActionMenu();
													itemScreen.hasEntries = false;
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
										// A stat screen: chatFilter is the selected row over
										// Config.categoryIds and chatMode is the first row of a
										// three-row window.
										Config levelScreen = currentScreen;
										
										Config.allowCache = ((lastTick % 5L) == 0L);
										
										if(wasKeyPressed(10, true)) {
											setScreen( null );
											Config.allowCache =  true;
											player.restoreStats();
											player.recalcAll();
										} else if(wasKeyPressed(0, true)) {
											levelScreen.chatFilter--;
											if(levelScreen.chatFilter < 0) {
												levelScreen.chatFilter = (byte) (Config.categoryIds.length - 1);
											}
											// Keep the cursor inside the three visible rows
											if(levelScreen.chatFilter < levelScreen.chatMode) {
												levelScreen.chatMode = levelScreen.chatFilter;
											}
											else if(levelScreen.chatFilter-3 >= levelScreen.chatMode) {
												levelScreen.chatMode = (byte) ((levelScreen.chatFilter-3)+1);
											}
											Config.allowCache =  true;
										} else if(wasKeyPressed(1, true)) {
											levelScreen.chatFilter++;
											if(levelScreen.chatFilter >= Config.categoryIds.length) {
												levelScreen.chatFilter = (byte) (0);
											}
											// Moving forward from 2 to 3 with chatMode 0 gives 3
											// >= 3, so chatMode becomes 1 and rows 1 to 3 show.
											if(levelScreen.chatFilter >= levelScreen.chatMode+3) {
												levelScreen.chatMode = (byte) ((levelScreen.chatFilter-3)+1);
											}
											else if(levelScreen.chatFilter < levelScreen.chatMode) {
												levelScreen.chatMode = levelScreen.chatFilter;
											}
											Config.allowCache =  true;
										} else if(wasKeyPressed(2, true)) {
											// Only the first four rows are stats; lowering refunds
											// a point but never goes below savedStats, and raising
											// needs a free skillPoint.
											if(levelScreen.chatFilter < 4) {
												Pet hero = player;
												if(hero.stats2[levelScreen.chatFilter] > hero.savedStats[levelScreen.chatFilter]) {
													hero.stats2[levelScreen.chatFilter]--;
													hero.skillPoints++;
													hero.recalcAll();
												}
												Config.allowCache =  true;
											}
										} else if(wasKeyPressed(3, true)) {
											if(levelScreen.chatFilter < 4) {
												Pet hero = player;
												if(hero.skillPoints != 0) {
													hero.stats2[levelScreen.chatFilter]++;
													hero.skillPoints--;
													hero.recalcAll();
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
											Config.sendCommand(
													hero.stats2[0]-hero.savedStats[0],
													hero.stats2[1]-hero.savedStats[1],
													hero.stats2[2]-hero.savedStats[2],
													hero.stats2[3]-hero.savedStats[3]);
										}
										
										break;
									case 11:
										// Scrolls 20 px per key, with a limit from menuCursor
										// lines times lineHeight minus the visible area; keys 2/3
										// switch posX between 0 and 1 and rebuild the rows.
										Config screen222 = currentScreen;
										if (wasKeyPressed(0, true)) {
											if (screen222.scrollOffset2 > 0) {
												screen222.scrollOffset2 -= 20;
												screen222.scrollOffset2 = (screen222.scrollOffset2 > 0) ? screen222.scrollOffset2 : 0;
											}
										} else if (wasKeyPressed(1, true)) {
											int textAreaHeight = screenHeight - Config.cellHeight2 - 3 - Config.fontAscent - 5 - 6 - 2;
											int maxTextScroll = screen222.menuCursor * Config.lineHeight - textAreaHeight;
											if(screen222.scrollOffset2 < maxTextScroll) {
												screen222.scrollOffset2 += 20;
												screen222.scrollOffset2 = Math.min(screen222.scrollOffset2, maxTextScroll);
											}
										}
										else if(wasKeyPressed(2, true)) {
											if(screen222.posX == 1 ) {
												screen222.posX = 0;
												screen222.buildRows(screen222.posX);
											}
										} else if(wasKeyPressed(3, true)) {
											if(screen222.posX == 0 ) {
												screen222.posX = 1;
												screen222.buildRows(screen222.posX);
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
							loaded = Config.allowCache;
						} else if (!awaitingInput) {
							if (activeMenu >= 0) {
								tick();
							} else {
								byte event2 ;
								// Results 1 and 3 end the update part of the frame at once; result
								// 2 only skips sendPendingRequests.
								if((event2 = processEvent(false)) == 1 || event2 == 3) {
									break frameUpdate;
								}
								if(event2 != 2) {
									sendPendingRequests();
								}
					
								// The audio player skips frames in demo mode while not finished
								// and difficulty is nonzero; the same condition at the triggers
								// step suppresses triggers, commands and the script.
								if(demoMode == true && finished == false && difficulty != 0) {
									audioPlayer.setSkipFrames( true );
								}
								else {
									audioPlayer.setSkipFrames( false );
								}
								
								// Update order is player, active objects, units, cached sprites
								// whose spare is 0, demo movement, then deferred actors; the
								// camera is clamped after all of them have moved.
								player.update(frameTime, this);
						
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
					
								Enumeration enumeration5 = cachedSprites.elements();
								while(enumeration5.hasMoreElements()) {
									Actor actor = (Actor) enumeration5.nextElement();
									if (actor.spare == 0) {
										actor.update(frameTime, this);
									}
								}
					
								if(demoMode == true) {
									updateUnitMovement();
								}
								
								for (int i = 0; i < deferredCommands.size(); i++) {
									Actor actor2 = (Actor) deferredCommands.elementAt(i);
									actor2.update(frameTime, this);
								}
					
								clampCamera();
								if(demoMode == false || finished == true || difficulty == 0) {
									updateTriggers();
									processCommands();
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
						tickFrameTimers();
						updateChat();
					}
				}

				if (Controller.snapshotPending) {
					// Sends packet 0x37 with the level, the player's x and y, the audio snapshot
					// bytes and false, then pauses 50 ms.
					byte [] mem = audioPlayer.snapshot();
					Config.exitRequested = false;	
					Object [] params = new Object [] {new Short( currentLevel ), new Short( player.x ), new Short( player.y ), mem, new Boolean( false )};
					byte packetType = (byte) 0x37;
					sendPacket(packetType, params, false, 0L);
					try {
						Thread.sleep(50L);
					} catch (InterruptedException e) {}
				}
				
				if(loaded || chatActive) {
					// The render list is rebuilt only with no menu open (or one awaiting a reply)
					// and when activeMenu is negative.
					if(currentMenu == null || currentMenu.awaitingReply) {
						if (activeMenu < 0) {
							buildRenderList();
						}
					}
					// The map image is made only in debug mode and only while background2 is null.
					if(bufferEnabled && background2 == null) {
						if( Config.debugMode == true) {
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
				if(bufferEnabled && background2 == null) {
					if( Config.debugMode == true) {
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


}
