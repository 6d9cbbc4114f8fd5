/*
 * Paints one frame of a Nokia full-screen game canvas. The frame is one of three things: a battle
 * view when lastIndex is 0 or more, a scrolling world view with a minimap when it is below 0, or a
 * menu screen held in currentMenu. The battle view caches its static background once in
 * background2. It then layers unit bodies, the focused unit, overlays, markers and lists chosen by
 * gameState. Every path ends in a finally block that draws chat and icons, and any Throwable is
 * swallowed so a failing frame is left partly drawn instead of stopping the painter.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One canvas holds almost all render state in static fields, so paint reads whatever the other
 * methods last wrote into them.
 */
public final class Dice extends FullCanvas implements Runnable {

	public static boolean started = false;
	public static Dice instance;
	/**
	 * When non-null and awaitingReply is false, this menu replaces the game view entirely; when
	 * awaitingReply is true, the game view is drawn under it.
	 */
	public static Config currentMenu;
	public static long currentTime;
	private static short pressedKey;
	public static long lastTick;
	public static Controller audioPlayer;
	/**
	 * While null and no menu is shown, paint draws only a centred waiting message.
	 */
	public static Pet player;
	/**
	 * Only the head element is drawn, as a dialog in the world view; paint never removes it.
	 */
	public static Vector eventQueue = new Vector();

	public static int selectedIndex = -1;
	public static boolean paused = false;

	public static short cellWidth;
	public static short cellHeight;
	public static short viewY;
	public static short screenWidth;
	public static short screenHeight;
	private static short keyState;

	public static Hashtable cache2 = new Hashtable();
	public static short cursorRow = 0;
	public static short difficulty2 = 0;

	private long lastPeriodicTime;
	public static byte selectedSlot;
	/**
	 * Indexed by selectedSlot for the bar under the minimap, so selectedSlot must stay in 0..3.
	 */
	private static int[] colorPalette = { 65331, 16776960, 16750848, 16711680 };
	public static short[] visibilityMap = new short[10];
	public static int frameDelay = 10;
	private static byte minLevel = 1;
	private static byte maxLevel = 20;

	private static Image background;

	/**
	 * With cellHeight2, this is the screen position of the minimap's top-left corner; the caption
	 * also wraps relative to it.
	 */
	private static int cellWidth2 = 30;
	private static int cellHeight2 = 30;

	private static int[] blinkColors = { 0, 16777215 };
	private static int[] colorPalette2 = { 255, 16752640 };
	private static int[] alertColors = { 255, 16776960 };
	private static int[] markerColors = { 16711680, 65280 };
	private static int highlightColor = 16776960;

	/**
	 * Shared blink phase that indexes blinkColors, colorPalette2, alertColors and markerColors,
	 * all of length 2, so it must stay 0 or 1.
	 */
	private static int mode = 0;
	private static int blinkInterval = 4;
	private static int blinkCounter = 0;

	private static short[][] mapTable;
	private static int markerOffsetX;
	private static int markerOffsetY;
	private static byte colorTable[];
	private static String playerName = "";
	/**
	 * Style 0 offsets minimap dots by markerOffsetX/Y, style 1 uses fixed offsets, and any other
	 * value draws no dots.
	 */
	private static byte markerStyle = 0;
	private static Zone[] activeObjects = null;
	public static Zone[] units = null;
	private static short[][] collisionMap = null;
	private static String[] textLines = null;
	static int currentIndex = -1;
	public static boolean blinkState = false;
	private static int[][] gridData = null;
	private static int[] statusColors = { 16711680, 16740864, 16776960, 65280, 8421504 };
	private static int[] thresholds = { 1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927,
			204585, 460316, 1035711, 2330349 };
	private static boolean firstRun = true;
	private static Image background2;
	private static Graphics screenGraphics;
	private static int bufferWidth;
	private static int bufferHeight;
	public static byte buffer[] = new byte[64];
	private static boolean hasCommonSprites = false;
	public static Object[] objectSlots = new Object[5];
	public static TileSet[] avatars = new TileSet[5];
	private static boolean chatActive = false;

	public static boolean demoMode;
	public static boolean finished;
	public static byte difficulty;
	public static Vector deferredCommands;

	/**
	 * X position of the scrolling minimap caption; kept per instance and moved by 2 pixels each
	 * painted frame.
	 */
	private int frameCounter = 0;
	public Unit[] animals = null;
	public Pet[] allies = null;
	public SpeechBubble[] buildings = new SpeechBubble[3];
	public SpeechBubble[] altBuildings = new SpeechBubble[3];

	/**
	 * Selects the view: 0 or more paints the battle screen, below 0 paints the world map, minimap,
	 * team list and event dialogs.
	 */
	public static int lastIndex;
	public static boolean busy;
	/**
	 * Set once the battle background has been composed into background2; while true the cached
	 * image is simply blitted.
	 */
	private static boolean bufferReady;
	/**
	 * Picks which battle overlays (markers, item list, ability menu, target arrows, dialog) paint
	 * adds.
	 */
	private static byte gameState;
	public static short menuIndex;
	private static byte itemIndex;
	private static byte selectedAbility;
	private static int lastAction;
	private static int menuContext;
	private static byte targetIndex;
	public static boolean canAct;
	public static boolean autoLoad;
	private static boolean confirmPending;
	private static byte clickMode;
	private static int layout;
	/**
	 * Whichever array holds this unit, it is painted after all other bodies so nothing covers it.
	 */
	private static BattleUnit focusedUnit;
	private static String[] itemNames;
	private static String[] itemLabels;
	private static short costBase;
	private static short pageOffset;
	private static short[] costs;
	private static boolean menuOpen;
	public static boolean battleOver;
	public static boolean battleOverEnemy;
	private static String dialogText;
	private static Object[] abilities;
	/**
	 * Shown as a centred panel at the top of the battle view when non-empty.
	 */
	public static String hint;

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
					if (lastIndex >= 0) {
						g.setFont(Config.font);
						if (background2 != null) {
							// Compose map tiles, objects and a striped tint into background2 once;
							// later frames reuse it until bufferReady is cleared.
							if (!bufferReady) {
								paintMapTiles(screenGraphics);
								Dice dc = this;
								Graphics g2 = background2.getGraphics();
								dc.buildRenderList();
								dc.paintObjects(g2);
								Config.fillStripedRect(g2, -1862270977, 0, 0, bufferWidth, bufferHeight);
								bufferReady = true;
							}
							g.drawImage(background2, 0, 0, 0);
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
							if (animals[currZ] != null && animals[currZ].visible) {
								if (animals[currZ] == focusedUnit) {
									tilePaintCurrent = focusedUnit;
								} else
									animals[currZ].paintStatus(g);
							}
							currZ++;
						}
						currZ = 0;
						while (buildings != null && currZ < buildings.length) {
							if (buildings[currZ] != null) {
								if (buildings[currZ] == focusedUnit) {
									tilePaintCurrent = focusedUnit;
								} else
									buildings[currZ].draw(g);
							}
							currZ++;
						}
						currZ = 0;
						while (altBuildings != null && currZ < altBuildings.length) {
							if (altBuildings[currZ] != null) {
								if (altBuildings[currZ] == focusedUnit) {
									tilePaintCurrent = focusedUnit;
								} else
									altBuildings[currZ].draw(g);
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
									allies[i].drawOverlay(g);
								}
							}
						}
						if (animals != null) {
							for (i = 0; i < animals.length; i++) {
								if (animals[i] != null) {
									animals[i].drawOverlay(g);
								}
							}
						}
						if (buildings != null) {
							for (i = 0; i < buildings.length; i++) {
								if (buildings[i] != null) {
									buildings[i].drawOverlay(g);
								}
							}
						}
						if (altBuildings != null) {
							for (int i2 = 0; i2 < altBuildings.length; i2++) {
								if (altBuildings[i2] != null) {
									altBuildings[i2].drawOverlay(g);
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
							g.drawString(hint, screenWidth / 2, 2, 1 | 16);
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
							switch (gameState) {
								case 0:
									drawTargetMarkers(g, menuIndex);
									// The repeat hint needs an idle, unblocked battle with a
									// previous action; it shows when no unit can finish its
									// action, or when menuContext is set. Its y rises by
									// menuIndex.
									if (layout == 0 && !busy && !menuOpen && !battleOver && !battleOverEnemy
											&& lastAction != 0) {
										if (player.selectedUnit == null || !player.selectedUnit.completeAction()) {
											drawText(g, "*\u041e\u0441\u043d\u043e\u0432\u043d\u044b\u0435 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u044e",
													88 - (Config.lineHeight << 1),
													126 - Config.lineHeight - menuIndex, 36, 16776960);
										} else if (0 != menuContext)
											drawText(g, "*\u041e\u0441\u043d\u043e\u0432\u043d\u044b\u0435 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u044e",
													88 - (Config.lineHeight << 1),
													126 - Config.lineHeight - menuIndex, 36, 16776960);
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
								// Targets an enemy among animals, or altBuildings when clickMode
								// is 4; if no candidate follows, the search restarts in animals
								// and clickMode becomes 1.
								case 10: {
									BattleUnit af[] = animals;
									if (clickMode == 4)
										af = altBuildings;
									if ((targetIndex = findNextUnit(af, targetIndex, false, (byte) 0)) == -1) {
										targetIndex = findNextUnit(animals, 0, false, (byte) 0);
										clickMode = 1;
									}
									short posX = af[targetIndex].posX;
									int top = af[targetIndex].posY - af[targetIndex].getFrameHeight(0);
									short frameWidth = af[targetIndex].getFrameWidth(0);
									short f1 = af[targetIndex].getFrameHeight(0);
									// lastTick / 5 % 2 * 5 gives 0 for five ticks and 5 for the
									// next five, so the arrow bounces 5 pixels right of the
									// target's frame.
									Config.drawButton(g, (byte) 4, posX + frameWidth + (int) (lastTick / 5L % 2L) * 5,
											top + (f1 - Config.getButtonSheet().iconHeight(4)) / 2);
									break checkMarkers;
								}
								// Mirror of state 10 for friendly targets: allies or buildings
								// when clickMode is 3, the arrow drawn left of the sprite, and
								// confirmPending passed to the search.
								case 11: {
									BattleUnit bf[] = allies;
									if (clickMode == 3)
										bf = buildings;
									if ((targetIndex = findNextUnit(bf, targetIndex, confirmPending, (byte) 0)) == -1) {
										targetIndex = findNextUnit(allies, 0, confirmPending, (byte) 0);
										clickMode = 0;
									}
									short posX = bf[targetIndex].posX;
									int top = bf[targetIndex].posY - bf[targetIndex].getFrameHeight(0);
									short g1 = bf[targetIndex].getFrameHeight(0);
									Config.drawButton(g, (byte) 6,
											posX - Config.getButtonSheet().iconWidth(6) - (int) (lastTick / 5L % 2L) * 5,
											top + (g1 - Config.getButtonSheet().iconHeight(4)) / 2);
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
									if (player.selectedUnit.isActionUsable() && (lastIndex <= 0 || autoLoad))
										break;
									showMarkers = 0;
									break;
								default:
									break checkMarkers;
							}
							// Even then, markers are hidden while the player is not idle or while
							// a battle is running and canAct is false.
							if (!player.isIdle() || (lastIndex > 0 && !canAct))
								showMarkers = 0;
							if (showMarkers != 0)
								drawTargetMarkers(g, menuIndex);
						}
						// The status bar is always drawn in the battle view, between the base
						// markers and the top-layer lists.
						drawStatusBar(g, 32, 3);
						if (markersOnTop != 0)
							drawTargetMarkers(g, menuIndex);
						if (showAbilities != 0)
							drawMenuPanel(g, abilities, -1, -1, selectedAbility, true);
						// State 5 lists itemLabels scrolled to pageOffset; state 8 lists itemNames
						// with itemIndex selected.
						if (showItems != 0)
							drawList(g, gameState == 5 ? itemLabels : itemNames, -1, -1,
									gameState == 5 ? (int) pageOffset : (int) itemIndex, 0);
						// Blinking arrows beside the list when more entries follow
						if (gameState == 5 && costs.length > costBase) {
							String[] labels = itemLabels;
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
						// unless cursorRow is 3.
						paintScrolledMap(g);
						paintObjects(g);
						if (cursorRow != 3)
							player.drawStatusBar(g);
					}
					// Minimap with the player, other units, objects and obstacles
					if (difficulty2 != 1 && lastIndex < 0 && currentMenu == null) {
						// difficulty2 is 1 hides the whole minimap; above 1 also shows unit dots
						// and badge types 0 and 2.
						short bufferWidth2 = difficulty2;
						g.setColor(highlightColor);
						int x = player.getTileX() + cellWidth2;
						int y = player.getTileY() + cellHeight2;
						int mapX = player.getTileX();
						int mapY = player.getTileY();
						// On screens with wider than tall cells, x coordinates are doubled so the
						// minimap keeps the map's proportions.
						if (cellWidth > cellHeight) {
							x = (player.getTileX() << 1) + cellWidth2;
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
						g.drawRect(cellWidth2 - 1, cellHeight2 - 1, clipW + 1, clipH + 1);
						g.setClip(cellWidth2, cellHeight2, clipW, clipH);
						g.drawImage(background, cellWidth2 - clipX, cellHeight2 - clipY, 20);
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
						if (bufferWidth2 > 1)
							for (int s1 = 0; s1 < units.length; s1++) {
								Zone ag[];
								if ((ag = units)[s1].active && ag[s1].sightRange != 0) {
									x = ag[s1].cellX + cellWidth2;
									y = ag[s1].cellY + cellHeight2;
									g.setColor(16711680);
									if (cellWidth > cellHeight)
										x = (ag[s1].cellX << 1) + cellWidth2;
									int gx = x - clipX;
									int hy = y - clipY;
									if (markerStyle == 0) {
										g.fillRect(gx - markerOffsetX, hy - markerOffsetY, 3, 3);
									} else if (markerStyle == 1) {
										g.fillRect(gx - 2, hy - 2, 3, 3);
									}
								}
							}

						for (int s1 = 0; s1 < activeObjects.length; s1++) {
							Zone af2;
							if ((af2 = activeObjects[s1]).active) {
								x = af2.col + cellWidth2;
								y = af2.row + cellHeight2;
								// Types 0 and 2 are skipped on the plain minimap level; types 1
								// and 3 blink through their two colours. Other types keep the
								// colour left from the previous dot.
								switch (af2.badgeType) {
									case 0:
										if (bufferWidth2 <= 1)
											continue;
										g.setColor(255);
										break;
									case 1:
										g.setColor(colorPalette2[mode]);
										break;
									case 2:
										if (bufferWidth2 <= 1)
											continue;
										g.setColor(8421504);
										break;
									case 3:
										g.setColor(alertColors[mode]);
										break;
								}
								if (cellWidth > cellHeight)
									x = (af2.col << 1) + cellWidth2;
								int gx = x - clipX;
								int hy = y - clipY;
								if (markerStyle == 0) {
									g.fillRect(gx - markerOffsetX, hy - markerOffsetY, 3, 3);
								} else if (markerStyle == 1) {
									g.fillRect(gx - 2, hy - 2, 3, 3);
								}
							}
						}

						// Every entry is drawn; each row holds an x at index 0 and a y at index 1.
						for (int s1 = 0; s1 < collisionMap.length; s1++) {
							x = collisionMap[s1][0] + cellWidth2;
							y = collisionMap[s1][1] + cellHeight2;
							if (cellWidth > cellHeight)
								x = (collisionMap[s1][0] << 1) + cellWidth2;
							int gx = x - clipX;
							int hy = y - clipY;
							g.setColor(markerColors[mode]);
							if (markerStyle == 0) {
								g.fillRect(gx - markerOffsetX, hy - markerOffsetY, 3, 3);
							} else if (markerStyle == 1) {
								g.fillRect(gx - 1, hy - 1, 3, 3);
							}
						}

						// Scrolling caption with the player's cell coordinates
						String objs = new StringBuffer().append(playerName).append("(")
								.append((short) (player.x / cellWidth)).append(" , ")
								.append((short) (player.y / cellHeight)).append(")")
								.toString();
						// The caption moves 2 pixels left per frame and jumps to screenWidth + 10
						// once its right end passes x 20; e.g. on a 176-wide screen a 60-pixel
						// caption resets when frameCounter drops below -40, to 186.
						int tWidth = Config.font.stringWidth(objs);
						if (frameCounter + tWidth < cellWidth2 - 10) {
							frameCounter = screenWidth + 10;
						} else
							frameCounter -= 2;
						// The clip keeps the caption from being drawn left of the minimap's x
						// position.
						g.setClip(cellWidth2, cellHeight2, background.getWidth(),
								background.getHeight());
						drawText(g, objs, frameCounter, 1, 20,
								13421772);
						// A 3-pixel bar under the minimap is filled in the colour for selectedSlot
						// and outlined in black.
						g.setClip(cellWidth2 - 1, cellHeight2 + clipH + 1, clipW + 1, 3);
						g.setColor(colorPalette[selectedSlot]);
						g.fillRect(cellWidth2 - 1, cellHeight2 + clipH + 1, clipW + 1, 3);
						g.setColor(0);
						g.drawRect(cellWidth2 - 1, cellHeight2 + clipH + 1, clipW, 2);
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
							g.drawImage(menu.splashImage, screenWidth / 2, screenHeight / 2, 3);
							break;
						case 1:
							menu.paintMenu(g);
							break;
						case 2: {
							g.setColor(0);
							g.fillRect(0, 0, screenWidth, screenHeight);
							g.setColor(16777215);
							Config.drawMenu(g, -1, -1, wrapLines(menu.message, 160, Config.font), null, null, 4);
							// A character walks across the screen, turning at each pass
							if (menu.spriteX == -1 && menu.spriteY == -1) {
								// A spriteX and spriteY of -1 mark the start of a new pass; the
								// walk starts at the right edge heading left if the last pass went
								// right, otherwise at 0 heading right.
								menu.spriteY = verticalPosition(avatars[0].frameHeight(0), screenHeight);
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
								character = player.characterId;
							}
							// The walker uses the player's character, or the default one when no
							// player exists yet.
							getTileSet(resolveSprite(character, false)).drawFrame(g,
									Pet.animationFrames[menu.direction][menu.frameIndex], menu.spriteX, menu.spriteY, 36);
							menu.frameIndex++;
							if (menu.frameIndex >= Pet.animationFrames[menu.direction].length) {
								menu.frameIndex = 0;
							}
							// Once the sprite is past the right edge or fully off the left edge,
							// the sentinel is restored and the next frame starts the opposite
							// pass.
							if (menu.spriteX > screenWidth || menu.spriteX < -avatars[0].frameWidth(0)) {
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
							menu.paintText(g);
							break;
						case 4:
							menu.paintTable(g);
							break;
						case 5: {
							Vector lines;
							// Message wrapped to the screen width minus 20 pixels and shown as a
							// plain menu.
							Object[] rows = new Object[(lines = splitLines(menu.message, screenWidth - 20, Config.font)).size()];
							lines.copyInto(rows);
							Config.drawMenu(g, -1, -1, rows, null, null, 0);
							break;
						}
						case 6:
							menu.paintForm(g);
							break;
						case 7:
							menu.paintGrid(g);
							break;
						case 8:
							menu.paintPage(g);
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
									Object[] rows = new Object[(lines = splitLines(menu.message, screenWidth - 20, Config.font)).size()];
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
								Config.activeForm.draw(g, 0, 0, false, true);
								if (Config.activeForm.kind != 99 && Config.activeForm.ready
										&& Config.activeForm.stage < 2) {
									Config.activeForm.stage = 2;
								}
							}
							return;
						}
						Vector lines;
						Object[] rows = new Object[(lines = splitLines(menu.message, screenWidth - 20, Config.font)).size()];
						lines.copyInto(rows);
						Config.drawMenu(g, -1, -1, rows, null, null, 4);
					}
					return;
				}
				// Team list and the current team order
				if (demoMode && lastIndex < 0) {
					// Bottom-right box sized for four CJK characters plus 10 pixels of padding.
					int boxWidth = (Config.cjkCharWidth << 2) + 10;
					int boxHeight = Config.lineHeight + 10;
					int boxX = screenWidth - boxWidth;
					int boxY = screenHeight - boxHeight;
					int rowY = 30;
					for (int n = 0; n < deferredCommands.size(); n++) {
						Zone member;
						// The player's own entry is left out; the others are listed from y 30,
						// coloured by state 2, ready, or neither.
						if ((member = (Zone) deferredCommands.elementAt(n)).playerId != player.playerId) {
							int color;
							if (member.state == 2) {
								color = 16742263;
							} else if (member.ready) {
								color = 7322617;
							} else {
								color = 7399792;
							}
							drawText(g, member.name, 4, rowY, 20, color);
							rowY += Config.lineSpacing;
						}
					}
					// The order panel appears only while the round is not finished and difficulty
					// is 0 or 1.
					if (!finished) {
						if (difficulty == 1) {
							Config.drawLabelPanel(g, boxX, boxY, boxWidth, boxHeight,
									"\u0414\u0435\u0439\u0441\u0442\u0432\u043e\u0432\u0430\u0442\u044c \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u043e",
									true);
						} else if (difficulty == 0) {
							Config.drawLabelPanel(g, boxX, boxY, boxWidth, boxHeight,
									"\u0421\u043b\u0435\u0434\u0443\u0439 \u0437\u0430 \u043b\u0438\u0434\u0435\u0440\u043e\u043c",
									true);
						}
					}
				}
				if (eventQueue.size() > 0 && lastIndex < 0) {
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

}
