/*
 * A full-screen game canvas that keeps nearly all of its state in static fields and changes it in
 * response to server packets. onServerMessage dispatches on the packet command. It loads
 * downloaded stages, tasks and sprite sheets, merges unit updates into the unit lists and
 * refreshes object positions. It also reads battle records into parallel pending arrays, which
 * applyPendingStates then consumes. Events pass through eventQueue, where a newcomer evicts queued
 * events of a lower group and applies their effects on removal. buildTileImage turns cellData into
 * a background image with one pixel per cell, and pickTileCode chooses a tile index from a 4-bit
 * corner mask through keyMap.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class Dice extends FullCanvas implements Runnable {
	public static boolean running = false;
	public static Dice instance;
	public static Display display;
	public static Config currentMenu;
	public static long lastTick;
	public static Controller audioPlayer;

	public static Pet player;
	public static Vector eventQueue = new Vector();
	public static int selectedIndex = -1;
	public static String statusText = "";

	/**
	 * Index into tileSets whose colour 0 is used for every cell whose low nibble is zero.
	 */
	private static byte baseTile;

	/**
	 * Map size: pickTileCode uses it to detect border cells, and buildTileImage uses it to bound
	 * the background image.
	 */
	private static short mapCols, mapRows;
	public static short cellWidth, cellHeight;
	public static short viewY;
	public static short screenWidth;

	public static Hashtable cache = new Hashtable();
	public static Hashtable cache2 = new Hashtable();
	private static byte[][] cellData;
	private static Image background;

	/**
	 * buildTileImage resets both values: the first to the screen width left after the background,
	 * which counts at most 64 pixels, minus one, and the second to 1.
	 */
	private static int cellWidth2 = 30;
	private static int cellHeight2 = 30;
	/**
	 * ORed into each background pixel so that the high bit of the alpha byte is always set, which
	 * makes every pixel at least half opaque.
	 */
	private static int alphaMask = 0x80000000;
	private static int mode = 0;

	/**
	 * In render mode 0 this and heightLimit cap the background at this many columns and rows of
	 * the map.
	 */
	private static int pressCount;
	private static int heightLimit;
	private static int dotOffsetY;
	/**
	 * Maps the two 2-bit fields of a cell byte, after one is added to each (giving 1 to 4), to
	 * tileSets indices.
	 */
	private static byte[] colorTable;
	public static short currentLevel = -1;
	private static byte lastCommand = -1, renderMode2 = 0;
	public static Actor[] units = null;
	public static Hashtable cooldowns = new Hashtable();
	private static int frameCounter3 = 0;
	public static boolean awaitingInput = false;
	private static int[][] bonusSpawns = null;

	/**
	 * One entry per 4-bit corner mask, so the code passed to pickTileCode must lie in 0 to 15; -1
	 * means the mask has no tile.
	 */
	private static byte[] keyMap = {-1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0,};

	private static TileSet[] tileSets = null;
	public static Hashtable cachedSprites = new Hashtable();
	public static Hashtable scoreTable;

	public static boolean demoMode;
	public static byte difficulty;
	private static Actor defaultUnit;
	public Unit[] animals = null;

	public static int activeMenu;
	public static boolean gameOver;
	/**
	 * Parallel arrays filled by readStageData, with one slot per non-null ally or animal, in
	 * packet order.
	 */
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
	private static byte menuState;
	public static short frameCounter2;
	/**
	 * Holds a command 52 or 67 packet whose flag byte was 1, kept with its read position just past
	 * the flag and the int that follows it.
	 */
	private static Packet dialog;
	private static byte cooldown;

	private static int battleMode;
	private static int battleParam;

	/**
	 * Border cells copy their corner bits onto the missing side: with col 0 and code 4, edgeBits
	 * gains 8, so bits becomes 12 and keyMap[12] gives tile 2.
	 */
	private static byte pickTileCode(int code, int col, int row, LcgRandom rng, TileSet set) {
		int bits = code;

		// Cells on the map border also take the corner bits of the missing neighbours.
		int edgeBits = 0;
		// A zero code skips the border handling and maps to keyMap[0], which is -1, so no tile.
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
		byte tile = keyMap[bits];
		if (tile >= 0) {
			try {
				// Now and then the tile is swapped for one of its variants.
				if (tile < set.children.length && set.children[tile] != null && rng.nextInt(9) < 2) {
					// A single variant is always taken; otherwise the index is drawn from 0 up to
					// length minus 2.
					int idx = (set.children[tile].length == 1) ? 0 : rng.nextInt(set.children[tile].length - 1);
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
		if (renderMode2 == 0) {
			cols = Math.min(mapCols, pressCount);
			rows = Math.min(mapRows, heightLimit);
		} else {
			cols = mapCols;
			rows = mapRows;
			if (cellWidth > cellHeight)
				cols <<= 1;
		}
		int[] map = new int[cols * rows];

		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				if (renderMode2 == 0) {
					try {
						int value = cellData[y][x] & 255;

						// Each cell byte packs two 2-bit set codes and a 4-bit feature. For value
						// 0x5A, tri and ter are both 2 before colorTable, and feat is 10 minus 1,
						// which is 9.
						int tri = (value >> 6) + 1;
						int ter = ((value >> 4) & 3) + 1;
						int feat = value & 15;
						feat--;

						// colorTable is consulted only when a feature exists, so featureless cells
						// keep their raw codes and use baseTile instead.
						if (feat >= 0) {
							tri = colorTable[tri];
							ter = colorTable[ter];
						}

						if (feat < 0) {
							map[y * cols + x] = tileSets[baseTile].getColor(0) | alphaMask;
						} else if (tri == ter) {
							map[y * cols + x] = tileSets[tri].getColor(feat) | alphaMask;
						} else {
							map[y * cols + x] = tileSets[ter].getColor(feat) | alphaMask;
						}
					} catch (RuntimeException ex) {
						ex.printStackTrace();
					}
				} else if (renderMode2 == 1) {
					TileSet sheet = getCachedSprite("stage.p");

					if (cellWidth > cellHeight) {
						// Two neighbouring pixels read the same cell through x / 2, and the manual
						// x++ makes the loop advance two columns per pass.
						map[y * cols + x] = sheet.getColor(cellData[y][x / 2] & 0xff) | alphaMask;
						x++;
						map[y * cols + x] = sheet.getColor(cellData[y][x / 2] & 0xff) | alphaMask;
					}
				}
			}
		}

		// With alpha processing on, the alpha bits set from alphaMask are honoured when drawing.
		// For a screen 176 wide and a background 40 wide, cellWidth2 becomes 135.
		background = Image.createRGBImage(map, cols, rows, true);
		int bgX = (background.getWidth() > 64) ? 64 : background.getWidth();
		cellWidth2 = screenWidth - bgX - 1;
		cellHeight2 = 1;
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

				// removeEvent also applies the evicted event's effect, so eviction is not silent.
				if (queued.group < incomingGroup)
					removeEvent(queued);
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
			ItemInfo z = (ItemInfo) eventQueue.elementAt(i);

			if (z.type == 4) {
				return z;
			}
		}
		return null;
	}

	/**
	 * Slots 0 to 3 of intData carry the id, the two coordinates and the moving flag as 1 or 0.
	 * Queuing goes through enqueueEvent, so lower-group events are evicted.
	 */
	public static void queueStateEvent(short objId, short a, short b, boolean moving) {
		ItemInfo event = new ItemInfo(0, 4, 0);
		event.intData[0] = objId;
		event.intData[1] = a;
		event.intData[2] = b;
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
							// A fresh Controller with empty tables replaces audioPlayer for each
							// stage, seeded with the current time.
							Controller controller = new Controller();
							audioPlayer = controller;
							controller.scriptData = scriptBytes;
							controller.state = -1;
							controller.values = new Object[0];
							controller.handlers = new Object[0];
							controller.params = new Object[0];
							controller.counters = new short[0];
							controller.texts = new String[0];
							controller.results = new Object[0];
							controller.pending = new Object[0];
							controller.extras = new Object[0];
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
								Integer key = new Integer(textKeys[i]);
								cache2.put(key, texts[i]);
							}
							loadMap(stream = new ByteArrayInputStream(stageBytes));
							// Only the low 4 bits of levelId are kept: for example, 0x23 gives 3.
							lastCommand = (byte) (currentMenu.levelId & 0xf);
							currentLevel = currentMenu.levelId;
							enterStage(lastCommand, currentMenu.levelX, currentMenu.levelY, currentMenu.levelFlag);
							Actor self;
							// In demo mode the player's unit is retargeted to the new level when
							// its recorded range differs.
							if (demoMode && (self = findUnitById(player.objectId)).range != currentLevel) {
								setUnitTarget(self, currentLevel, player.posCol, player.posRow);
							}
							setScreen((Config) null);
							// The script bytes are dropped only after the stage has been entered,
							// since enterStage runs with them still set.
							audioPlayer.scriptData = null;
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
							Task task = Task.read(stream = new ByteArrayInputStream(taskBytes));
							if (!audioPlayer.hasTask(task.id, true)) {
								audioPlayer.addTask(task);
							}
							// Ids below taskIdStart only show a fixed message followed by the task
							// name.
							if (task.id < Controller.taskIdStart) {
								showMessage(new StringBuffer()
										.append("\u0421\u043e\u0433\u043b\u0430\u0441\u0435\u043d \u0437\u0430\u0434\u0430\u0447\u0438:")
										.append(task.name).toString(), (byte) 3);
								break;
							}
							if (task.id == 30020) {
								openScreen(36, 0, "");
								break;
							}
							short taskId = task.id;
							// Ids in the range from taskIdStart up to but excluding taskIdEnd are
							// stored as a new record numbered one past the last. scoreTable maps
							// the id to that record, and record 0 is rewritten with the updated
							// index.
							if (taskId >= Controller.taskIdStart && taskId < Controller.taskIdEnd) {
								short recordId = (short) (lastRecordIndex() + 1);
								saveRecord("taskui_data", taskBytes, (byte) recordId);
								scoreTable.put(new Integer(taskId), new Integer(recordId));
								saveRecord("taskui_data", taskIndexBytes(), (byte) 0);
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
								cacheUnitSprite(resourceId, sprite, imageBytes, frameBytes);
								break;
							}
							cacheItemSprite(resourceId, sprite, imageBytes, frameBytes);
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
									if (instance.animals[i] != null && instance.animals[i].spriteId == resourceId) {
										instance.animals[i].sprite = sprite;
									}
								}
								saveSprite(1, resourceId, sprite, imageBytes, frameBytes);
							}
							break;
						}
						default:
							break;
					}
				} catch (Throwable ex) {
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
					// defaultUnit is a reusable scratch object refilled from each packet, and its
					// spare fields are cleared every time.
					defaultUnit.clone(packet);
					defaultUnit.spare = 0;
					defaultUnit.spareFlag = false;
				} catch (IOException ex) {
				}
				if (defaultUnit.objectId == player.objectId) // excluding player from processing
					return;

				Actor actorEntry = getUnitById(defaultUnit.objectId);
				Actor currentAnimal = null;
				if (demoMode)
					currentAnimal = findUnitById(defaultUnit.objectId);
				if (currentAnimal != null) {
					if (actorEntry != null) {
						// A ready update copies the whole unit; otherwise only the level and cell
						// are taken and the old path is dropped.
						if (defaultUnit.ready)
							try {
								actorEntry.copyFrom(defaultUnit, true);
							} catch (IOException ex1) {
							}
						else {
							actorEntry.range = defaultUnit.range;
							actorEntry.col = defaultUnit.col;
							actorEntry.row = defaultUnit.row;
							actorEntry.path = null;
						}
					}
					if (defaultUnit.ready)
						try {
							currentAnimal.copyFrom(defaultUnit, false);
						} catch (IOException ex1) {
						}
					if (actorEntry == null)
						addItem(currentAnimal, true);

					if (defaultUnit.range != currentLevel) {
						// On difficulty 1, a tracked unit with spare 2 that leaves for another
						// level pulls every unit to that level, queues a non-moving state event
						// and closes chat input.
						if (defaultUnit.range != -1 && difficulty == 1 && currentAnimal.spare == 2) {
							currentAnimal.path = null;
							moveAllUnits(defaultUnit.range, defaultUnit.col, defaultUnit.row);
							queueStateEvent(defaultUnit.range, (short) defaultUnit.col, (short) defaultUnit.row, false);
							pollChatInput();
						}
						setUnitTarget(currentAnimal, defaultUnit.range, defaultUnit.col, defaultUnit.row);
					} else {
						if (currentAnimal.range != currentLevel)
							setUnitTarget(currentAnimal, defaultUnit.range, defaultUnit.col, defaultUnit.row);
						// A unit whose spare is not 2 and whose spareFlag is set gets no new path
						// point on this level.
						if (currentAnimal.spare != 2 && currentAnimal.spareFlag)
							return;
						currentAnimal.addPathPoint((short) defaultUnit.col, (short) defaultUnit.row);
					}
				} else {
					if (defaultUnit.range != currentLevel) {
						// unit from other level
						removeItem(defaultUnit.objectId);
					} else {
						if (actorEntry != null) {
							if (defaultUnit.ready)
								try {
									actorEntry.copyFrom(defaultUnit, false);
								} catch (IOException ex1) {
								}
							actorEntry.addPathPoint((short) defaultUnit.col, (short) defaultUnit.row);
						} else if (cachedSprites.size() < 23)
							addItem(defaultUnit, false);
					}
				}
				break;
			}
			case 50:
				// Resets battle state to mode 3, clears the event log and shows a fixed message.
				menuState = 0x6;
				cooldown = 0x0;
				instance.eventLog.removeAllElements();
				battleMode = 0x3;
				showMessage("\u0410\u043d\u043e\u043c\u0430\u043b\u044c\u043d\u0430\u044f \u0431\u043e\u0440\u044c\u0431\u044b \u0441......",
						(byte) 0);
				break;
			case 52:
			case 67:
				if (awaitingInput) {
					pollChatInput();
					setScreen((Config) null);
				}
				// A flag byte of 1 stores the packet for later after skipping one int; otherwise
				// the stage data is read only when the int matches activeMenu.
				if (packet.readByte() == 1) {
					packet.readInt();
					dialog = packet;
					return;
				}
				if (activeMenu == packet.readInt()) {
					readStageData(packet, false);
					return;
				}
				break;
			case 80: {
				short snum = packet.readShort();

				for (int i = 0; i < snum; i++) {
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
		frameCounter2 = packet.readShort();

		if (!skipLog) {
			byte eventCount = packet.readByte();
			instance.eventLog = new Vector(eventCount);

			for (int i = 0; i < eventCount; ++i)
				instance.eventLog.addElement(packet.readIntArray());
		}

		// The packet must hold one record for each non-null ally and animal, because the count is
		// taken locally rather than read.
		int pres = 0;

		for (int i = 0; i < instance.allies.length; ++i)
			if (instance.allies[i] != null)
				pres++;

		for (int i = 0; i < instance.animals.length; ++i) {
			if (instance.animals[i] != null)
				pres++;
		}

		pendingIds = new int[pres];
		pendingX = new int[pres];
		pendingY = new int[pres];
		heights = new int[pres];
		pendingFlip = new boolean[pres];
		pendingLinks = new int[pres];
		names = new String[pres];
		costs2 = new int[pres];
		levels = new int[pres];
		pendingFlags2 = new int[pres];
		enabledFlags2 = new boolean[pres];
		descriptions = new String[pres];

		for (int i = 0; i < pres; i++) {
			byte OBJECT_TYPE = packet.readByte();

			int id = packet.readInt();
			int x1 = packet.readInt();
			int y1 = packet.readInt();
			boolean kind = packet.readBoolean();
			int team = packet.readInt();

			// As the names stand, pendingIds receives the type byte and heights receives the id.
			pendingIds[i] = OBJECT_TYPE;
			pendingX[i] = x1;
			pendingY[i] = y1;
			heights[i] = id;
			pendingFlip[i] = kind;
			pendingLinks[i] = team;
			names[i] = packet.readString();
			int frozen = packet.readInt();
			int defense = packet.readInt();
			int used = packet.readInt();
			boolean b = packet.readBoolean();
			costs2[i] = frozen;
			levels[i] = defense;
			pendingFlags2[i] = used;
			enabledFlags2[i] = b;
			descriptions[i] = packet.readString();

		}

		if (!skipLog) {
			menuState = 0x6;
			battleMode = packet.readByte();
		}

		// battleParam is read only after applyPendingStates, so the gameOver value at that point
		// decides whether the int is present.
		applyPendingStates(skipLog);

		if (!skipLog && battleMode == 1 && !gameOver)
			battleParam = packet.readInt();

		// The player's turn state, and that of its selected unit, is cleared; both must be
		// BattleUnit instances for the casts to succeed.
		player.stepIndex = 0;
		player.selectedItem = null;
		player.targetIndex = -1;
		player.moveDelay = 0;
		((BattleUnit) player).flags = 0;

		if (player.selectedUnit != null) {
			player.selectedUnit.stepIndex = 0;
			player.selectedUnit.selectedItem = null;
			player.selectedUnit.targetIndex = -1;
			player.selectedUnit.moveDelay = 0;
			((BattleUnit) player.selectedUnit).flags = 0;
		}
	}

}
