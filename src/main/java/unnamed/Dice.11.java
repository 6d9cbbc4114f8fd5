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
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
  * Класс, управляющий игровой логикой
  */
public final class Dice extends FullCanvas implements Runnable {

	public static boolean running = false;

	public static Dice instance;
	/**
	 * Zeroed by sendResetRequest when the pet's position is saved.
	 */
	private static short stepCount;
	public static Controller controller;
	public static Pet pet;

	public static String statusText = "";
	public static short height;
	public static short width;
	public static short verticalOffset;

	public static Hashtable imageCache = new Hashtable();
	public static Hashtable cachedSounds = new Hashtable();

	private static byte[][] grid;

	public static byte slotCount;
	private static int[] colors = new int[] { 0x00FF33, 0xFFFF00, 0xFF9900, 0xFF0000 };

	public static short[] scores = new short[10];

	private static int tickInterval = 30;
	private static int tickCount = 0;

	public static short currentLevel = -1;
	private static Actor levelActors[] = null;
	public static Actor sceneActors[] = null;

	/**
	 * Searched by findItem; processCommands checks the entry stored under an actor's objectId.
	 */
	private static Hashtable actorTable = new Hashtable();

	private static int elapsed = 0;

	private static int sq[][] = null;

	// Команды: по 4 значения на команду
	private static short[] commands = null;

	private static int commandCount = 0;

	private static Graphics screenGraphics;
	private static int frameCount;

	/**
	 * Keyed by objectId and kept in step with cacheList: addItem puts the same copy into both, and
	 * removeItem takes it out of both.
	 */
	public static Hashtable cache = new Hashtable();
	public static Vector cacheList = new Vector();

	/**
	 * Sprite cache of up to eight slots, since clearEntries clears indices 0 to 7. Slots 0 to
	 * lastEntryIndex are filled, and after sortEntries they run from most used to least used.
	 */
	private static LazySprite actors[];
	// Индекс последней занятой ячейки кэша спрайтов, -1 — кэш пуст
	private static byte lastEntryIndex;
	/**
	 * Set by addEntry whenever the cache is touched and cleared by sortEntries, so sorting only
	 * runs after a change.
	 */
	public static boolean batchMode;
	/**
	 * Maps a task id to the tag byte of its record in the "taskui_data" store, as read by
	 * loadTask.
	 */
	public static Hashtable scoreTable;

	public Animal animals[] = null;
	public SpeechBubble animalPartners[] = new SpeechBubble[3];

	public static byte actionMask;
	public static byte actionMaskAlt;

	/**
	 * Parallel arrays: entry i of every pending array belongs to the id in pendingIds[i].
	 * applyPendingStates consumes them and sets pendingIds back to null.
	 */
	private static int[] pendingIds;
	private static int[] pendingX;
	private static int[] pendingY;
	/**
	 * The low byte is the unit's action, and bits 16 and up become actionMask for the pet;
	 * 0x00030007 gives action 7 and actionMask 3. pendingFlags2 is packed the same way for the
	 * partner and actionMaskAlt.
	 */
	private static int[] heights;
	private static boolean[] pendingFlip;
	private static int[] pendingLinks;
	private static String[] names;
	private static int[] costs2;
	private static int[] levels;
	private static int[] pendingFlags2;
	private static boolean[] enabledFlags2;
	private static String[] descriptions;
	public static boolean canAct;
	public static boolean autoLoad;
	/**
	 * Index into sceneActors of the actor whose objectId sendSaveRequest reports.
	 */
	private static int activeIndex;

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
			// An id of 3 picks units[2] and unitPartners[2]; an id of -1 picks animals[0] and
			// animalPartners[0].
			if ((targetId = pendingIds[index]) > 0) {
				unit = instance.units[targetId - 1];
				partner = instance.unitPartners[targetId - 1];
			} else if (targetId < 0) {
				unit = instance.animals[-targetId - 1];
				partner = instance.animalPartners[-targetId - 1];
			}

			unit.hp = pendingX[index];
			unit.mp = pendingY[index];
			unit.currentAction = heights[index] & 0xFF;
			unit.label = Dice.names[index];

			if (partner != null) {
				partner.hp = costs2[index];
				partner.mp = Dice.levels[index];
				partner.currentAction = pendingFlags2[index] & 0xFF;
				partner.label = Dice.descriptions[index];
			}

			// With resetProgress, the displayed hp and mp jump straight to the new values, and any
			// nonzero action also becomes the speech index.
			if (resetProgress) {
				unit.displayHp = unit.hp;
				unit.displayMp = unit.mp;
				if (unit.currentAction != 0) {
					unit.speechIndex = (byte) unit.currentAction;
				}

				if (partner != null) {
					partner.displayHp = partner.hp;
					partner.displayMp = partner.mp;
					if (partner.currentAction != 0) {
						partner.speechIndex = (byte) partner.currentAction;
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
			if (unit == pet) {
				if (Dice.pendingLinks[index] != 0) {
					// старшие 16 бит — id предмета, младшие — количество
					int entryId = Dice.pendingLinks[index] >> 16;
					short amount = (short) (Dice.pendingLinks[index] & 0xFFFF);
					Item item = new Item((byte) 0);
					item.itemId = entryId;
					// The amount is stored negated, so a link of 0x00050003 adds an item with id 5
					// and amount -3.
					item.amount = (short) -amount;
					pet.addItem(item);
				}

				Dice.actionMask = (byte) (heights[index] >> 16);
				Dice.actionMaskAlt = (byte) (Dice.pendingFlags2[index] >> 16);
				Dice.canAct = Dice.pendingFlip[index];
				Dice.autoLoad = Dice.enabledFlags2[index];
			}
		}

		// Cleared so the same pending batch is never applied twice.
		pendingIds = null;
	}

	private static void removeItem(int objectId) {
		// For an unknown id Hashtable.remove returns null, and removing null from cacheList finds
		// nothing, so both stay unchanged.
		Actor removed = (Actor) cache.remove(new Integer(objectId));
		cacheList.removeElement(removed);
	}

	public static void addItem(Actor source, boolean copySpare) {
		// Stores a copy filled by setData from source, not source itself, keyed by the source's
		// objectId. spare and spareFlag are copied only when copySpare is set.
		Actor copy = new Actor((byte) 1);
		try {
			copy.setData(source, true);
		} catch (IOException e)
		{
		}
		if(copySpare) {
			copy.spare = source.spare;
			copy.spareFlag = source.spareFlag;
		}

		cache.put(new Integer(source.objectId), copy);
		cacheList.addElement(copy);
	}

	private static EtfFile loadTask(short taskId) {
		EtfFile ui = null;
		Integer key = new Integer(taskId);
		// Returns null when the task id has no entry in scoreTable, when the tagged record is
		// missing, or when EtfFile.read throws.
		Integer etfOffset = (Integer) Dice.scoreTable.get(key);

		if (etfOffset != null) {
			// The stored value is narrowed to a byte because record tags are single bytes, and it
			// must match the tag saveTaggedRecord wrote.
			byte rs[]  = Dice.readTaggedRecord("taskui_data", (byte) etfOffset.intValue());

			try {
				ui = EtfFile.read(new DataInputStream(new ByteArrayInputStream(rs)));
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
			Dice.controller.showUi(cached);
			// Returns -1 here and on a send failure, and the packet size otherwise, so callers
			// cannot tell those two cases apart by the result.
			return -1;
		}
		Packet nsg = new Packet((byte) 11);
		try {
			nsg.writeString("SE-K700");
			nsg.writeShort((short) -1);
			nsg.writeShort((short) 2);
			nsg.writeShort(taskId);
			nsg.finish();
			Config.send(nsg);
			return nsg.size;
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
		Packet nsg = new Packet((byte) -79);
		try {
			nsg.writeBytes(buf);
			nsg.finish();
			Config.send(nsg);
			return nsg.size;
		} catch (IOException e) {
			return -1;
		}
	}

	public static int sendResetRequest() {
		// The pet's position and level are saved locally before the request goes out, so they
		// match what the packet reports.
		Dice.stepCount = 0;
		Dice.pet.savedX = Dice.pet.x;
		Dice.pet.savedY = Dice.pet.y;
		Dice.pet.savedLevel = Dice.currentLevel;
		Packet nsg = new Packet((byte) 12);
		try {
			nsg.writeShort(Dice.currentLevel);
			nsg.writeInt(Dice.pet.getX());
			nsg.writeInt(Dice.pet.getY());
			nsg.writeBoolean(true);
			nsg.finish();
			Config.send(nsg);
			return nsg.size;
		} catch (IOException e) {
			return -1;
		}
	}

	private int sendSaveRequest(byte id) {
		// Packet body: id; pet hp (-1 when dead); pet mp; the selected unit's hp and mp (-1 hp
		// when dead, 0 and 0 when there is none); the active scene actor's objectId; the animal
		// count; a rank and status per animal; then the packed stats.
		Packet nsg = new Packet((byte) 34);
		try {
			nsg.writeByte(id);

			if (Dice.pet.isDead())
				nsg.writeInt(-1);
			else
				nsg.writeInt(Dice.pet.hp);

			nsg.writeInt(Dice.pet.mp);

			if (Dice.pet.selectedUnit != null) {
				if (Dice.pet.selectedUnit.isDead())
					nsg.writeInt(-1);
				else
					nsg.writeInt(Dice.pet.selectedUnit.hp);
				nsg.writeInt(Dice.pet.selectedUnit.mp);
			} else {
				nsg.writeInt(0);
				nsg.writeInt(0);
			}

			nsg.writeInt(Dice.sceneActors[Dice.activeIndex].objectId);

			// Non-null animals are counted first because the count byte must come before their
			// entries.
			byte c = 0;
			for (int i = 0; i < animals.length; i++) {
				if (animals[i] != null) c++;
			}
			nsg.writeByte(c);

			for (int i = 0; i < animals.length; i++) {
				if (animals[i] != null) {
					nsg.writeInt(animals[i].rank);
					// Status is 1 when dead, 3 when not idle and ready, and 2 otherwise.
					if (animals[i].isDead())
						nsg.writeByte((byte) 0x01);
					else if (!animals[i].isIdle() && animals[i].isReady())
						nsg.writeByte((byte) 0x03);
					else
						nsg.writeByte((byte) 0x02);
				}
			}

			// Четыре 16-битных значения, упакованные в один long
			long v = 0;
			{
				// stats[0] ends up in the top 16 bits, so stats 1, 2, 3, 4 give
				// 0x0001000200030004. Masking with 0xFFFF stops a negative stat from filling the
				// higher bits.
				v = v | (((BattleUnit) Dice.pet).stats[0] & 0xFFFF);
				v = v << 16;
				v = v | (((BattleUnit) Dice.pet).stats[1] & 0xFFFF);
				v = v << 16;
				v = v | (((BattleUnit) Dice.pet).stats[2] & 0xFFFF);
				v = v << 16;
				v = v | (((BattleUnit) Dice.pet).stats[3] & 0xFFFF);
			}
			nsg.writeLong(v);

			nsg.finish();
			Config.send(nsg);
			return nsg.size;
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

	private static LazySprite addEntry(int count, int index, TileSet tileset, byte[] bimgs, byte[] bdata) {
		batchMode = true;

		// The same (count, index) pair reuses the cached entry and only raises its useCount.
		LazySprite entry = findEntry(count, index);
		if (entry != null) {
			entry.useCount++;
			return entry;
		}

		// кэш заполнен: освобождаем две последние ячейки
		if (lastEntryIndex == 7) {
			// When all eight slots are full, the last two are dropped, and after sortEntries those
			// are the least used. The new entry then goes into slot 6.
			actors[lastEntryIndex] = null;
			lastEntryIndex--;
			actors[lastEntryIndex] = null;
			lastEntryIndex--;
		}

		lastEntryIndex++;
		entry = new LazySprite();
		entry.index = index;
		entry.count = count;
		entry.sprite = tileset;
		entry.useCount = 1;
		entry.imageBytes = bimgs;
		entry.dataBytes = bdata;
		actors[lastEntryIndex] = entry;
		return entry;
	}

	// Поиск одного из записанных в кеше спрайтов
	private static LazySprite findEntry(int anchor, int spriteId) {
		// Linear scan over the filled slots; when lastEntryIndex is -1 the loop never runs and the
		// result is null.
		for (int i = 0; i <= lastEntryIndex; i++) {
			if (actors[i].index == spriteId && actors[i].count == anchor) {
				return actors[i];
			}
		}
		return null;
	}

	// Сортировка спрайтов по числу использований (по убыванию)
	private static void sortEntries() {
		if (!batchMode)
			return;
		try {
			// Swaps whenever a later slot has more uses, so slot 0 ends up with the highest
			// useCount.
			for (int i = 0; i <= lastEntryIndex; i++) {
				for (int j = i + 1; j <= lastEntryIndex; j++) {
					if (actors[j].useCount > actors[i].useCount) {
						LazySprite entry = actors[j];
						actors[j] = actors[i];
						actors[i] = entry;
					}
				}
			}
		} catch (NullPointerException e) {
		}
		batchMode = false;
	}

	// Очистка списка спрайтов
	private static void clearEntries() {
		for (int i = 0; i < 8; i++) {
			actors[i] = null;
		}
		lastEntryIndex = -1;
		batchMode = false;
	}

	// Сериализация кэша спрайтов
	private static byte[] serializeEntries() {
		// Layout: one byte lastEntryIndex, then for each entry its index, count, image length,
		// image bytes, data length and data bytes. The tileset and useCount are not written, and
		// an empty cache writes only the byte -1.
		ByteArrayOutputStream outArray = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(outArray);
		try {
			os.writeByte(lastEntryIndex);
			for (int i = 0; i <= lastEntryIndex; i++) {
				LazySprite entry = actors[i];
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
			lastEntryIndex = in.readByte();
			for (int i = 0; i <= lastEntryIndex; i++) {
				actors[i] = new LazySprite();
				LazySprite entry = actors[i];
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
			} catch (Exception ex2) {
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
		} catch (Exception ex3) {
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex5) {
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
		} catch (Exception ex3) {
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex5) {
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
			byte sdata[] = new byte[data.length + 1];
			System.arraycopy(data, 0, sdata, 1, data.length);
			sdata[0] = id;
			if (key == -1)
				rs.addRecord(sdata, 0, sdata.length);
			else
				rs.setRecord(key, sdata, 0, sdata.length);
			return true;
		} catch (Exception ex3) {
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex5) {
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
				byte rdata[] = new byte[result.length - 1];
				System.arraycopy(result, 1, rdata, 0, result.length - 1);
				result = rdata;
			}
			return result;
		} catch (Exception ex3) {
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex5) {
				}
			}
		}
	}

	public static Actor findItem(int objectId) {
		// Searches actorTable, not cache; an unknown id yields null.
		Actor found = (Actor) actorTable.get(new Integer(objectId));
		if(found!=null) return found;
		return null;
	}

	public static int[] getInflatedBounds(Actor d) {
		int [] rect = d.getBounds();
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
		if (commands == null) return;
		// Each command takes four shorts, and commandCount counts shorts, not commands. Only
		// opcode 2 is handled, and its second short indexes levelActors.
		for (int g = 0; g < commandCount; g += 4) {
			boolean ok = false;
			switch (commands[g]) {
			 case 2:
				 short index = commands[g + 1];
				 Actor actor = Dice.levelActors[index];
				 Actor cached;
				 // показываем диалог, когда питомец рядом с объектом, но не касается его
				 if ((cached = findItem(actor.objectId)) != null && cached.active && cached.spriteId != 0) {
					 int iRect[] = getInflatedBounds(cached);
					 int pRect[] = pet.getBodyBounds();
					 int nRect[];
					 // The pet's body must lie outside the inflated bounds while its near bounds
					 // overlap them, meaning the pet is close but not touching.
					 if (!rectsIntersect(iRect[0], iRect[1], iRect[2], iRect[3], pRect[0], pRect[1], pRect[2], pRect[3]) &&
							 rectsIntersect(iRect[0], iRect[1], iRect[2], iRect[3],
							 (nRect = pet.getNearBounds())[0], nRect[1], nRect[2], nRect[3])) {
						 ok = true;
					 }
				 }
				 if (ok == false) break;
				 String s = new StringBuffer().append("И").append(actor.name).append("Диалог?").toString();
				 // A dialog is queued only when no other dialog is open, and the pet's mode is set
				 // to 0 first.
				 if (Config.currentDialog == null) {
					 pet.setMode((byte) 0, false);
					 ItemInfo iv = new ItemInfo(6, 2, 0);
					 iv.intData[0] = actor.tag;
					 iv.intData[1] = actor.objectId;
					 int bRect[] = getInflatedBounds(actor);
					 iv.setRange(bRect[0], bRect[1], bRect[2], bRect[3]);
					 // The actor's own text takes priority over the generated prompt; lines are
					 // wrapped to width 122 in Config.font.
					 iv.stringData = wrapLines(actor.extraText != null ? actor.extraText : s, 122, Config.font);
					 switch (actor.tag) {
					// Tags 2 and 3 also get one option string that starts with the first two
					// characters of the actor's name, so such names must be at least two
					// characters long.
					case 2:
					case 3:
						iv.objectData = new String[1];
						iv.objectData[0] = new StringBuffer().append(actor.name.substring(0, 2)).append("Навыки обучения").toString();
						break;
					default:
						break;
					 }
					 enqueueEvent(iv);
				 }
				 break;
			 default:
				 break;
			}
		}
	}

}
