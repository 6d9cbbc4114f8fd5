/*
 * Keeps the player character's state and runs it on the map and in battle. load parses a whole
 * binary profile into stats, equipment, item lists, skills and companions, and it also writes
 * shared Dice settings. It must run first, because it creates the lists and the companion table
 * that applyUpdates and the item readers fill. applyUpdates then patches fields from update
 * batches and passes companion codes to applyCompanionUpdate. recalcStats rebuilds stats from
 * baseStats, equipment enchants (through applyEquipment) and up to three status effects, then
 * clamps hp and mp. Each tick steps the animation and the movement for the current state and keeps
 * the selected companion beside the pet, while draw and drawTopBar paint the sprite, the labels
 * and the status bar.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pet extends BattleUnit
{
	// The player's own object id on the map, compared with Actor.objectId
	public int objectId;
	// Position and level remembered when a save request goes out
	public short savedX;
	public short savedY;
	public short savedLevel;
	// Countdown in milliseconds that Dice steps down each frame, -1 when idle; monsters start no chase while it runs
	public int delayTimer = -1;
	// Set when the team is left or the map is reset, cleared when a team is joined; blocks the team-order key in team mode
	public boolean pendingStand;
	public boolean dirty;
	public static BattleUnit battleTarget;
	/**
	 * Movement state read by tick, handleInput and setState: 0 stands, 1 walks 5 pixels a tick in
	 * the faced direction, 4 is battle and 5 follows path. Other values run no movement branch in
	 * tick.
	 */
	protected byte state;
	/**
	 * State held before battle so that leaveBattle can return to it. enterBattle stores it only
	 * when the pet is not already in state 4, so a second call cannot overwrite it with 4.
	 */
	private byte savedState;
	public TileSet sprite;
	private TileSet weaponSprite;
	/**
	 * Map position. x is the sprite's left edge and y is the feet line, so the centre is x plus
	 * half the frame width, and the collision box from getRect runs one cell up from y.
	 */
	protected short x;
	protected short y;
	/**
	 * Position at the start of the last tick, read by getPrevRect.
	 */
	private short lastX;
	private short lastY;
	protected short bonusDefense;
	protected short baseAttack;
	protected short baseDefense;
	/**
	 * Facing, used as the row index into walkFrames and standFrames. In tick's walking step, 0
	 * moves up (y falls), 1 moves down, 2 moves left and 3 moves right.
	 */
	public byte direction;
	public byte kind;
	public short kindId;
	public short level;
	public int power;
	public int maxPower;
	public int trainRemaining;
	private int training;
	public short weight;
	/**
	 * Colour of the name label. Update code 65 replaces it, and draw falls back to the default
	 * colour when it is 0.
	 */
	private int nameColor = 16776960;
	/**
	 * When non-zero, draw puts Dice.bubbleIcon before the name and widens the label by
	 * Dice.iconWidth. Update code 66 sets it.
	 */
	private byte nameBadge = 0;
	/**
	 * Companion that tick keeps beside the pet. It is chosen by id at the end of load and cleared
	 * when code 53 removes that companion.
	 */
	public SpeechBubble selectedUnit;
	/**
	 * Companions keyed by Integer id. load creates the table, readCompanions fills it and update
	 * code 53 removes entries.
	 */
	public Hashtable units;
	public short maxCompanions;
	public byte rankLevel;
	/**
	 * Four bytes unpacked in load from the low 32 bits of a long, with index 0 taken from the
	 * lowest byte. Update code 37 zeroes them.
	 */
	public byte[] paramsBytes;
	public byte trust;
	/**
	 * Eight values that load reads in order and that update codes 29 to 36 replace one by one.
	 */
	public short[] params = new short[8];
	public int baseValue = 100;
	public String tag = "";
	private String displayName = "";
	private String title = "";
	public byte happiness;
	public static final String[] associationRanks = { "\u0421\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442 \u043d\u0435\u0442 \u0430\u0441\u0441\u043e\u0446\u0438\u0430\u0446\u0438\u0438",
			"\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c",
			"\u042d\u043b\u0438\u0442\u043d\u044b\u0435",
			"\u0412\u0438\u0446\u0435-\u043f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442",
			"\u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442",
			"\u041a\u043e\u043d\u0444\u0430\u0439\u043d\u043c\u0435\u043d\u0442\u0430 \u0432" };
	public static final String[] professionNames = { "\u041d\u0430\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u0435",
			"\u0417\u043e\u043b\u043e\u0442\u043e", "\u041f\u043e\u0440\u0442\u043d\u0438\u0445\u0430",
			"\u0421\u0431\u043e\u0440", "\u041e\u0445\u043e\u0442\u0430", "\u0413\u043e\u0440\u043d\u043e\u0435",
			"\u041a\u0443\u0445\u043d\u044f", "\u0420\u044b\u0431\u0430\u043b\u043a\u0430" };
	public static final short[] rankThresholds = { 40, 75, 110, 140, 170, 195, 220, 240, 260, 275, 285 };
	/**
	 * Attributes before equipment, in the order strength, agility, vitality, intellect, as load
	 * fills them. Effects of kinds 8 to 11 add straight into these slots.
	 */
	public short[] baseStats = new short[4];
	/**
	 * Snapshot taken by saveStats. restoreStats reads the five-entry form back and then sets this
	 * to null.
	 */
	public int[] savedStats;
	public int selectedIndex = -1;
	public short[][] skillTable;
	public Vector inventory;
	public Vector namedItems;
	public Vector gear;
	/**
	 * Nine equipment slots indexed by Item.slot. load replaces empty slots with
	 * Item.createSlotItem results, so later loops such as findItem and restoreEquipment read slot
	 * fields without a null test.
	 */
	public Item[] items = new Item[9];
	/**
	 * Copy of the slot array taken by saveEquipment. It is non-null only until restoreEquipment
	 * rolls the slots back.
	 */
	private Item[] savedItems;
	public static final byte[][] walkFrames;
	public static final byte[][] standFrames;
	private static byte[][] actionFrames;
	public static final byte[][] weaponFrames;
	/**
	 * Waypoints packed with x in the high 16 bits and y in the low 16 bits. Element 0 is the start
	 * position added by addPathPoint, and tick walks the rest in state 5.
	 */
	public Vector path;
	/**
	 * Next waypoint to reach. tick adds pathStep on arrival and drops the path when the index
	 * equals the path size.
	 */
	private int pathIndex;
	private byte pathStep;
	/**
	 * When set, state 5 ends with a forced return to state 0 once the path is done or absent. tick
	 * clears it in states 0 and 1.
	 */
	public boolean move;
	public static final byte[] effectKinds;
	public static TileSet effectTiles;
	/**
	 * Up to three active effects. readEffects fills the first free slot, and drawTopBar draws one
	 * icon per occupied slot at the matching effectSlotX.
	 */
	private TypeEntry[] statusEffects = new TypeEntry[3];
	public static final String[] statNames;
	private static Image topbarImage;
	private static byte[] effectSlotX;
	public static final int[] hpBarColors;
	public static final int[] mpBarColors;

	static {
		// One row per direction with eight steps, each frame held for two ticks. The pose frame 0,
		// 3, 6 or 9 alternates with two stride frames.
		walkFrames = new byte[][] { { 0, 0, 1, 1, 0, 0, 2, 2 }, { 3, 3, 4, 4, 3, 3, 5, 5 }, { 6, 6, 7, 7, 6, 6, 8, 8 },
				{ 9, 9, 10, 10, 9, 9, 11, 11 } };
		// The first frame of each walk row, held still.
		standFrames = new byte[][] { { 0 }, { 3 }, { 6 }, { 9 } };
		// Row 0 is the battle idle loop set on entering battle; other rows are played by
		// playAnimation with the row index, so the index passed must stay below the row count.
		actionFrames = new byte[][] { { 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4 }, { 3 }, { 5 }, { 3 }, { 1 },
				{ 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1 } };
		// Row 0 is used when no weapon is equipped. setState picks the row as enchant type 30 of
		// slot 7 plus 1, so that value must stay within 0 to 3 for the five rows.
		weaponFrames = new byte[][] { { 0, 0, 0, 0, 0, 0 }, { 1, 1, 2, 2, 2, 2 }, { 3, 3, 4, 4, 4, 4 }, { 5, 5, 6, 6, 6, 6 },
				{ 7, 7, 8, 8, 8, 8 } };
		// Lists the effect kinds that applyEffect and readEffects handle; kinds 8 to 11 map to
		// baseStats slots 0 to 3.
		effectKinds = new byte[] { 8, 10, 11, 9, 13, 20, 17, 16, 21, 22, 14, 20, 19, 18, 23 };
		statNames = new String[] { "\u041f\u043e\u043b", "Image",
				"\u0420\u0435\u0438\u043d\u043a\u0430\u0440\u043d\u0430\u0446\u0438\u044f \u041f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u043e\u0432",
				"\u041e\u0446\u0435\u043d\u043a\u0430", "\u041e\u043f\u044b\u0442",
				"\u0417\u043e\u043b\u043e\u0442\u0430\u044f \u043c\u043e\u043d\u0435\u0442\u0430",
				"\u0410\u0442\u0440\u0438\u0431\u0443\u0442 \u0442\u043e\u0447\u0435\u043a",
				"\u0411\u043e\u0440\u044c\u0431\u0430 \u0441 \u043c\u0430\u0441\u0442\u0435\u0440\u0441\u0442\u0432\u043e\u043c \u0442\u043e\u0447\u0435\u043a",
				"\u041d\u0430\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u0435 \u043a\u0432\u0430\u043b\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u0438",
				"Proficiency \u0437\u043e\u043b\u043e\u0442\u043e",
				"\u041f\u043e\u0448\u0438\u0432 \u043d\u0430\u0432\u044b\u043a\u0438",
				"\u0421\u0431\u043e\u0440 \u043d\u0430\u0432\u044b\u043a\u0438",
				"\u041e\u0445\u043e\u0442\u043d\u0438\u0447\u044c\u0438 \u043d\u0430\u0432\u044b\u043a\u0438",
				"\u0413\u043e\u0440\u043d\u043e\u0435 \u043d\u0430\u0432\u044b\u043a\u0438",
				"\u0413\u043e\u0442\u043e\u0432\u0438\u043c \u043d\u0430\u0432\u044b\u043a\u0438",
				"\u0420\u044b\u0431\u0430\u043b\u043a\u0430 \u043d\u0430\u0432\u044b\u043a\u0438",
				"\u041f\u0430\u043a\u0435\u0442\u044b \u044f\u0432\u043b\u044f\u044e\u0442\u0441\u044f \u043f\u043e\u043b\u043d\u043e\u043f\u0440\u0430\u0432\u043d\u044b\u043c\u0438",
				"Pet \u043e\u043f\u044b\u0442", "Pet \u0440\u0435\u0439\u0442\u0438\u043d\u0433",
				"\u0416\u0438\u0432\u043e\u0442\u043d\u044b\u0435 \u043a\u043e\u043b\u043e\u043d\u043a\u0435 \u043f\u043e\u043b\u043d\u043e\u0439",
				"\u0427\u0435\u0441\u0442\u044c \u041e\u0447\u043a\u0438" };
		// Icon x positions for the three effect slots, 13 pixels apart, before the top bar shift
		// is applied.
		effectSlotX = new byte[] { 51, 64, 77 };
		// Colours of the three one-pixel rows of each bar, top row first.
		hpBarColors = new int[] { 16768220, 16718105, 13304613 };
		mpBarColors = new int[] { 13235967, 3640319, 2110570 };
	}

	/**
	 * The first call seeds the path with the current position as element 0 and starts at index 1,
	 * so walking heads for the first added point. Example: x 100 and y 200 pack to 100 << 16 | 200
	 * = 6553800, which tick splits back with >> 16 and & 0xffff.
	 */
	public final void addPathPoint(final short px, final short py) {
		if (this.path == null) {
			this.path = new Vector<>();
			this.path.addElement(new Integer(this.x << 16 | this.y));
			this.pathIndex = 1;
			this.pathStep = 1;
		}
		this.path.addElement(new Integer(px << 16 | py));
	}
	/**
	 * Moves at most 5 pixels per axis toward a target measured from the centre-bottom point,
	 * scaling the shorter axis so the step follows the line. Example: centre (100,50) and target
	 * (120,60) give distX 20 ≥ distY 10, so stepY = 10 * (50000 / 20) / 10000 = 2 and the pet
	 * moves (5,2). It returns true only when both steps are zero, that is when the pet already
	 * stood on the target before the call.
	 */
	public final boolean moveToward(int tx, int ty) {
		int cx = this.x + this.getWidth() / 2;
		short cy = this.y;
		int stepX = 5;
		int stepY = 5;
		final int distX = Math.abs(tx - cx);
		final int distY = Math.abs(ty - cy);
		// Scaling by 10000 keeps the ratio in integer maths. The checks against 0 keep each
		// divisor non-zero.
		if (distX >= distY && distX != 0) {
			stepY = distY * (5 * 10000 / Math.abs(distX)) / 10000;
		}
		if (distX < distY && distY != 0) {
			stepX = distX * (stepY * 10000 / Math.abs(distY)) / 10000;
		}
		// Near the target the step is cut to the remaining distance, so the pet lands exactly on
		// the target instead of overshooting it.
		if (Math.abs(distX) < stepX) {
			stepX = Math.abs(distX);
		}
		if (Math.abs(distY) < stepY) {
			stepY = Math.abs(distY);
		}
		if (tx - cx < 0) {
			stepX = -stepX;
		}
		if (ty - cy < 0) {
			stepY = -stepY;
		}
		this.x += stepX;
		this.y += stepY;
		final int offX = tx - cx;
		final int offY = ty - cy;
		// Facing follows the larger offset, and a tie with non-zero offsets picks up or down.
		// Resetting currentFrame on a change restarts the frame on the new row.
		byte direction = this.direction;
		if (Math.abs(offX) > Math.abs(offY)) {
			if (offX > 0) {
				direction = 3;
			}
			else if (offX < 0) {
				direction = 2;
			}
		}
		else if (offY > 0) {
			direction = 1;
		}
		else if (offY < 0) {
			direction = 0;
		}
		if (direction != this.direction) {
			this.direction = direction;
			this.currentFrame = 0;
		}
		return stepX == 0 && stepY == 0;
	}
	/**
	 * Moves entries toward slot 0 so that the top bar icons and the free-slot search start from
	 * the left. Example: [null, A, B] becomes [A, null, B] by the first check and [A, B, null] by
	 * the second.
	 */
	private void compactEffects() {
		if (this.statusEffects[0] == null && this.statusEffects[1] != null) {
			this.statusEffects[0] = this.statusEffects[1];
			this.statusEffects[1] = null;
		}
		if (this.statusEffects[1] == null && this.statusEffects[2] != null) {
			this.statusEffects[1] = this.statusEffects[2];
			this.statusEffects[2] = null;
		}
		if (this.statusEffects[0] == null && this.statusEffects[2] != null) {
			this.statusEffects[0] = this.statusEffects[2];
			this.statusEffects[2] = null;
		}
	}
	/**
	 * Adds an effect's amount into the matching stat. Kinds 8 to 11 change baseStats and so
	 * persist across recalcStats; the others change derived stats and are reapplied by
	 * recalcStats. Kind 14 sets stats[16] instead of adding to it.
	 */
	private void applyEffect(final TypeEntry typeEntry) {
		switch (typeEntry.kind) {
			case 8:
			case 9:
			case 10:
			case 11:
				this.baseStats[typeEntry.kind - 8] += typeEntry.count;
				return;
			case 13:
				super.stats[15] += typeEntry.count;
				return;
			case 14:
				super.stats[16] = typeEntry.count;
				return;
			case 16:
				super.stats[4] += typeEntry.count;
				super.stats[5] += typeEntry.count;
				return;
			case 17:
				super.stats[6] += typeEntry.count;
				return;
			case 18:
				super.stats[7] += typeEntry.count;
				super.stats[8] += typeEntry.count;
				return;
			case 19:
				super.stats[9] += typeEntry.count;
				return;
			case 20:
				super.stats[10] += typeEntry.count;
				super.stats[11] += typeEntry.count;
				return;
			case 21:
				super.stats[12] += typeEntry.count;
				return;
			case 22:
				super.stats[13] += typeEntry.count;
				return;
			case 23:
				super.stats[14] += typeEntry.count;
				break;
			default:
				break;
		}
	}
	/**
	 * Starts standing in state 0, facing direction 0, with no skills and battle mode 0. Stats,
	 * items and lists stay empty until load runs.
	 */
	public Pet(final TileSet sprite, final short x, final short y) {
		this.sprite = sprite;
		this.direction = 0;
		this.frameSeq = Pet.standFrames[this.direction];
		this.setFrame((byte)0);
		this.x = x;
		this.y = y;
		this.state = 0;
		this.skillCodes = new short[0];
		super.mode = 0;
	}
	/**
	 * While dying, the shared death sprite replaces the pet's own sprite. getWidth and getHeight
	 * make the same switch, so sizes match what is drawn.
	 */
	public final TileSet getSprite() {
		if (this.dying) {
			return Dice.deathSprite;
		}
		return this.sprite;
	}
	/**
	 * Parses a whole profile record in fixed field order. Every read shifts the position of the
	 * next one, so the byte layout must match this sequence exactly. The method also writes shared
	 * Dice state: player statuses and names, option values, quick-slot bindings and dataPending.
	 */
	public final void load(final String name, final byte[] buf) {
		this.name = name;
		final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(buf));
		try {
			this.kind = dataInputStream.readByte();
			this.kindId = dataInputStream.readShort();
			// The sprite is resolved from kindId at once. The byte after kindId is read and
			// discarded.
			this.sprite = Dice.loadSprite(Dice.resolveSide(this.kindId, false));
			dataInputStream.readByte();
			this.level = dataInputStream.readShort();
			this.power = dataInputStream.readInt();
			this.maxPower = dataInputStream.readInt();
			this.trainRemaining = dataInputStream.readInt();
			this.training = dataInputStream.readInt();
			final short strength = dataInputStream.readShort();
			final short agility = dataInputStream.readShort();
			final short vitality = dataInputStream.readShort();
			final short intellect = dataInputStream.readShort();
			final long exp = dataInputStream.readLong();
			final int hp = dataInputStream.readInt();
			final int mp = dataInputStream.readInt();
			this.weight = dataInputStream.readShort();
			this.baseStats[0] = strength;
			this.baseStats[1] = agility;
			this.baseStats[2] = vitality;
			this.baseStats[3] = intellect;
			// initStats takes baseStats in the order 2, 0, 3, 1, not in index order.
			this.initStats((byte)0, this.level, vitality, strength, intellect, agility, exp, hp, mp);
			this.rankLevel = dataInputStream.readByte();
			this.paramsBytes = new byte[4];
			// One long carries trust in bits 32 to 39 and the four paramsBytes in bits 0 to 31,
			// with the lowest byte going into index 0. Example: 0x0504030201 gives trust 5 and
			// paramsBytes {1, 2, 3, 4}.
			final long packed = dataInputStream.readLong();
			this.trust = (byte)(packed >> 32 & 0xFFL);
			this.paramsBytes[3] = (byte)(packed >> 24 & 0xFFL);
			this.paramsBytes[2] = (byte)(packed >> 16 & 0xFFL);
			this.paramsBytes[1] = (byte)(packed >> 8 & 0xFFL);
			this.paramsBytes[0] = (byte)(packed & 0xFFL);
			// Skill codes are read before rebuildSkillTable, which needs them together with
			// Skill.findSkill to build its rows.
			final short skillCount = dataInputStream.readShort();
			this.skillCodes = new short[skillCount];
			for (int i = 0; i < skillCount; ++i) {
				this.skillCodes[i] = dataInputStream.readShort();
			}
			this.rebuildSkillTable();
			for (int j = 0; j < this.params.length; ++j) {
				this.params[j] = dataInputStream.readShort();
			}
			final short itemCount = dataInputStream.readShort();
			// Each equipment item is placed by its own slot byte, so the slot must lie within 0 to
			// 8. A later item with the same slot replaces an earlier one.
			for (int k = 0; k < itemCount; ++k) {
				final Item item = readItem(dataInputStream, (byte)3);
				this.items[item.slot] = item;
			}
			for (int l = 0; l < this.items.length; ++l) {
				if (this.items[l] == null) {
					this.items[l] = Item.createSlotItem((byte)l);
				}
			}
			// Equipment is applied after initStats with the hp and mp read above, so the enchant
			// bonuses stack on the loaded base values.
			this.applyEquipment(this.items, false, hp, mp);
			// The three lists must exist before the readers run, because addItem reaches them
			// through getItemList.
			this.inventory = new Vector<>();
			this.namedItems = new Vector<>();
			this.gear = new Vector<>();
			this.readInventory(dataInputStream, false);
			this.readExtraItems(dataInputStream, false);
			this.readNamedItems(dataInputStream, false);
			this.readGear(dataInputStream, false);
			final byte statusCount = dataInputStream.readByte();
			for (int n = 0; n < statusCount; ++n) {
				final Integer playerId = new Integer(dataInputStream.readInt());
				final String playerName = dataInputStream.readUTF();
				Dice.putPlayerStatus(playerId, dataInputStream.readShort(), playerName);
			}
			final byte nameCount = dataInputStream.readByte();
			for (int n = 0; n < nameCount; ++n) {
				Dice.putPlayerName(new Integer(dataInputStream.readInt()), dataInputStream.readUTF());
			}
			// As many option shorts are read as Dice.optionValues holds, and applySettings then
			// acts on them.
			for (int n = 0; n < Dice.optionValues.length; ++n) {
				Dice.optionValues[n] = dataInputStream.readShort();
			}
			Dice.applySettings();
			// Sixteen bytes hold pairs: the even byte of pair n goes to recordKinds[n] and the odd
			// byte to keyCodes[n]. Only recordKinds.length pairs are used.
			final byte[] quickSlots = new byte[16];
			dataInputStream.readFully(quickSlots);
			for (int n = 0; n < Dice.recordKinds.length; ++n) {
				Dice.recordKinds[n] = quickSlots[n << 1];
				Dice.keyCodes[n] = quickSlots[(n << 1) + 1];
			}
			// A UTF string is read and discarded before the tag.
			dataInputStream.readUTF();
			this.tag = dataInputStream.readUTF();
			this.happiness = dataInputStream.readByte();
			this.units = new Hashtable<>();
			// maxCompanions is read before the companions; applyUpdates uses it to size its buffer of
			// changed companions.
			this.maxCompanions = dataInputStream.readByte();
			this.readCompanions(dataInputStream);
			// Only an id present in units selects a companion. Otherwise selectedUnit keeps its
			// earlier value.
			final int companionId = dataInputStream.readInt();
			final SpeechBubble companion;
			if ((companion = (SpeechBubble)this.units.get(new Integer(companionId))) != null) {
				this.selectedUnit = companion;
			}
			Dice.dataPending = false;
			// displayName and title are optional trailing fields. A record that ends early leaves
			// them as they were without aborting the load.
			try {
				this.displayName = dataInputStream.readUTF();
				this.title = dataInputStream.readUTF();
			}
			catch (Exception ex) {}
			// Effects start empty after each load, and only readEffects fills them again.
			this.statusEffects = new TypeEntry[3];
		}
		catch (Exception ex) {
			// a truncated record keeps whatever was read so far
		}
		finally {
			try {
				dataInputStream.close();
			}
			catch (Exception ex) {}
		}
	}
	/**
	 * Reads a count, then that many code-and-payload entries, and patches fields in place. Results
	 * go into the returned list either as int pairs {noticeType, value} or as Strings. Stat
	 * rebuilds and companion refreshes wait until every entry is read, so a batch costs one
	 * recalcStats and one reapplyStats per companion. Most payloads are one int; codes 61 to 64
	 * carry a UTF string, and companion codes carry an id first.
	 */
	public final Vector applyUpdates(final DataInputStream dataInputStream) throws IOException {
		final byte count = dataInputStream.readByte();
		final Vector notices = new Vector<>();
		boolean statsChanged = false;
		// Holds the ids of companions changed by this batch, each once, sized by maxCompanions (the most
		// companions the pet keeps).
		final int[] touched = new int[this.maxCompanions];
		int touchedCount = 0;
		for (int i = 0; i < count; ++i) {
			final byte code;
			switch (code = dataInputStream.readByte()) {
				case 1: {
					// Sets kind and copies the same value into kindId without reloading the
					// sprite. Code 2 is the code that reloads it.
					this.kind = (byte)dataInputStream.readInt();
					this.kindId = this.kind;
					break;
				}
				case 2: {
					this.kindId = (short)dataInputStream.readInt();
					this.reloadSprite();
					break;
				}
				case 3: {
					dataInputStream.readInt();
					break;
				}
				case 4: {
					final int value = dataInputStream.readInt();
					// Level notices carry the change, not the new value: going from 10 to 12
					// queues {4, 2}.
					notices.addElement(new int[] { 4, value - this.level });
					this.level = (short)value;
					break;
				}
				case 5: {
					this.power = dataInputStream.readInt();
					break;
				}
				case 6: {
					final int value = dataInputStream.readInt();
					notices.addElement(new int[] { 6, value });
					// Codes 6 and 7 add their payload instead of replacing the field, and report
					// it as notice types 6 and 21.
					this.trainRemaining += value;
					break;
				}
				case 7: {
					final int training = dataInputStream.readInt();
					this.training += training;
					notices.addElement(new int[] { 21, training });
					break;
				}
				case 8: {
					final int value = dataInputStream.readInt();
					// Codes 8 to 11 replace baseStats slots 0 to 3, the same slots that effect
					// kinds 8 to 11 add into. They only flag a rebuild, which runs once after the
					// loop.
					this.baseStats[0] = (short)value;
					statsChanged = true;
					break;
				}
				case 9: {
					final int value = dataInputStream.readInt();
					this.baseStats[1] = (short)value;
					statsChanged = true;
					break;
				}
				case 10: {
					final int value = dataInputStream.readInt();
					this.baseStats[2] = (short)value;
					statsChanged = true;
					break;
				}
				case 11: {
					final int value = dataInputStream.readInt();
					this.baseStats[3] = (short)value;
					statsChanged = true;
					break;
				}
				case 12: {
					this.experience = dataInputStream.readInt();
					break;
				}
				case 13: {
					final int value = dataInputStream.readInt();
					// hp and mp changes are deltas. The deferred recalcStats clamps the results to
					// the maxima.
					this.hp += value;
					statsChanged = true;
					break;
				}
				case 14: {
					final int value = dataInputStream.readInt();
					this.mp += value;
					statsChanged = true;
					break;
				}
				case 15: {
					final int value = dataInputStream.readInt();
					// Rank notices also carry the change, as type 7.
					notices.addElement(new int[] { 7, value - this.rankLevel });
					this.rankLevel = (byte)value;
					break;
				}
				case 16: {
					dataInputStream.readInt();
					break;
				}
				case 17: {
					dataInputStream.readInt();
					break;
				}
				case 18: {
					dataInputStream.readInt();
					break;
				}
				case 19: {
					dataInputStream.readInt();
					break;
				}
				case 20: {
					dataInputStream.readInt();
					break;
				}
				case 21: {
					dataInputStream.readInt();
					break;
				}
				case 22: {
					dataInputStream.readInt();
					break;
				}
				case 23: {
					dataInputStream.readInt();
					break;
				}
				case 24: {
					dataInputStream.readInt();
					break;
				}
				case 25: {
					final int value = dataInputStream.readInt();
					notices.addElement(new int[] { 5, value });
					break;
				}
				case 26: {
					this.maxPower = dataInputStream.readInt();
					break;
				}
				case 27: {
					this.weight = (short)dataInputStream.readInt();
					break;
				}
				case 28: {
					final int value = dataInputStream.readInt();
					notices.addElement(new int[] { 8, value - this.trust });
					this.trust = (byte)value;
					break;
				}
				case 29: {
					final int value = dataInputStream.readInt();
					// Codes 29 to 36 replace params[0] to params[7] and report types 9 to 16. The
					// reported number is the new value when the old one was negative; otherwise it
					// is the change, plus one when the new value is negative. Example: old 5 and
					// new -1 give -6 + 1 = -5; old -1 and new 3 give 3.
					final int[] notice = new int[] { 9, value - this.params[0] };
					notices.addElement(notice);
					if (this.params[0] < 0) {
						notice[1] = value;
					}
					else if (value < 0) {
						notice[1]++;
					}
					this.params[0] = (short)value;
					break;
				}
				case 30: {
					final int value = dataInputStream.readInt();
					final int[] notice = new int[] { 10, value - this.params[1] };
					notices.addElement(notice);
					if (this.params[1] < 0) {
						notice[1] = value;
					}
					else if (value < 0) {
						notice[1]++;
					}
					this.params[1] = (short)value;
					break;
				}
				case 31: {
					final int value = dataInputStream.readInt();
					final int[] notice = new int[] { 11, value - this.params[2] };
					notices.addElement(notice);
					if (this.params[2] < 0) {
						notice[1] = value;
					}
					else if (value < 0) {
						notice[1]++;
					}
					this.params[2] = (short)value;
					break;
				}
				case 32: {
					final int value = dataInputStream.readInt();
					final int[] notice = new int[] { 12, value - this.params[3] };
					notices.addElement(notice);
					if (this.params[3] < 0) {
						notice[1] = value;
					}
					else if (value < 0) {
						notice[1]++;
					}
					this.params[3] = (short)value;
					break;
				}
				case 33: {
					final int value = dataInputStream.readInt();
					final int[] notice = new int[] { 13, value - this.params[4] };
					notices.addElement(notice);
					if (this.params[4] < 0) {
						notice[1] = value;
					}
					else if (value < 0) {
						notice[1]++;
					}
					this.params[4] = (short)value;
					break;
				}
				case 34: {
					final int value = dataInputStream.readInt();
					final int[] notice = new int[] { 14, value - this.params[5] };
					notices.addElement(notice);
					if (this.params[5] < 0) {
						notice[1] = value;
					}
					else if (value < 0) {
						notice[1]++;
					}
					this.params[5] = (short)value;
					break;
				}
				case 35: {
					final int value = dataInputStream.readInt();
					final int[] notice = new int[] { 15, value - this.params[6] };
					notices.addElement(notice);
					if (this.params[6] < 0) {
						notice[1] = value;
					}
					else if (value < 0) {
						notice[1]++;
					}
					this.params[6] = (short)value;
					break;
				}
				case 36: {
					final int value = dataInputStream.readInt();
					final int[] notice = new int[] { 16, value - this.params[7] };
					notices.addElement(notice);
					if (this.params[7] < 0) {
						notice[1] = value;
					}
					else if (value < 0) {
						notice[1]++;
					}
					this.params[7] = (short)value;
					break;
				}
				case 37: {
					dataInputStream.readInt();
					// Clears paramsBytes and all skills, then rebuilds the now empty skill table.
					for (int j = 0; j < this.paramsBytes.length; ++j) {
						this.paramsBytes[j] = 0;
					}
					this.skillCodes = new short[0];
					this.rebuildSkillTable();
					break;
				}
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
				case 51:
				case 52: {
					final int companionId;
					// A code sent for a companion the pet does not own still consumes its fields,
					// and nothing is recorded. An id already recorded is not recorded again.
					if ((companionId = this.applyCompanionUpdate(code, dataInputStream, notices)) != -1) {
						int k = 0;
						while (k < touchedCount && touched[k] != companionId) {
							++k;
						}
						if (k == touchedCount) {
							touched[touchedCount] = companionId;
							touchedCount++;
						}
					}
					break;
				}
				case 53: {
					// Reads the companion id and a second int that is discarded, drops the
					// companion from units and marks the companion list stale. It also clears
					// selectedUnit when that pointed at this companion.
					final int value = dataInputStream.readInt();
					dataInputStream.readInt();
					this.getCompanion(value);
					this.units.remove(new Integer(value));
					Dice.companionListValid = false;
					if (this.selectedUnit != null && this.selectedUnit.id == value) {
						this.selectedUnit = null;
					}
					break;
				}
				case 54: {
					// The new limit sizes the touched buffer from the next batch on.
					this.maxCompanions = (short)dataInputStream.readInt();
					break;
				}
				case 61: {
					this.title = dataInputStream.readUTF();
					notices.addElement("\u041d\u0430\u0433\u0440\u0430\u0434\u044b:" + this.title);
					break;
				}
				case 62: {
					this.displayName = dataInputStream.readUTF();
					notices.addElement("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435:" + this.displayName);
					break;
				}
				case 63: {
					// Account and nickname are stored in Config and saved under the same record
					// name with tags 2 and 3. The nickname also becomes the pet's name.
					Config.account = dataInputStream.readUTF();
					Dice.saveTaggedRecord("itimes_data", Dice.encodeUtf(Config.account), (byte)2);
					break;
				}
				case 64: {
					Config.nickname = dataInputStream.readUTF();
					this.name = Config.nickname;
					Dice.saveTaggedRecord("itimes_data", Dice.encodeUtf(Config.nickname), (byte)3);
					break;
				}
				case 65: {
					this.nameColor = dataInputStream.readInt();
					break;
				}
				case 66: {
					this.nameBadge = (byte)dataInputStream.readInt();
					break;
				}
				case 100: {
					dataInputStream.readInt();
					// Codes 100 and 101 discard their payload and only queue notice types 17 and
					// 20 with value 0.
					notices.addElement(new int[] { 17, 0 });
					break;
				}
				case 101: {
					dataInputStream.readInt();
					notices.addElement(new int[] { 20, 0 });
					break;
				}
				default:
					break;
			}
		}
		// One rebuild after the batch covers every base stat, hp or mp change above.
		if (statsChanged) {
			this.recalcStats();
		}
		// Each changed companion is refreshed once.
		for (int k = 0; k < touchedCount; ++k) {
			this.getCompanion(touched[k]).reapplyStats();
		}
		return notices;
	}
	/**
	 * Indices 0 to 5, 7, 8, 15 and 16 read stats directly, while 6 and 9 to 14 go through the
	 * combat getters, and any other index gives 0. recalcStats treats 15 and 16 as the hp and mp
	 * maxima.
	 */
	public final int getStat(final int index) {
		switch (index) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
			case 8:
			case 15:
			case 16:
				return super.stats[index];
			case 6:
				return this.getPhysicalAttack();
			case 9:
				return this.getMagicAttack();
			case 10:
				return this.getEvade();
			case 11:
				return this.getBlock();
			case 12:
				return this.getDefense();
			case 13:
				return this.getAccuracy();
			case 14:
				return this.getEvasion();
			default:
				return 0;
		}
	}
	/**
	 * Modes 10 to 12 replace the plain stat with a rating against a same-level dummy Unit whose
	 * four attributes all equal level + level / 4 (25 at level 20). Modes 10 and 11 give this
	 * pet's two hit chances. Mode 12 is 100 minus the mean of the dummy's two chances against the
	 * pet: chances 70 and 50 give (200 - 120) / 2 = 40.
	 */
	public final int getDisplayStat(final int mode) {
		int rating;
		switch (mode) {
			case 10:
			case 11:
			case 12: {
				// rated against a generic opponent of the same level
				final BattleUnit battleUnit = new Unit();
				final int baseValue = this.level + this.level / 4;
				battleUnit.initStats((byte)0, this.level, baseValue, baseValue, baseValue, baseValue, 0L, 0, 0);
				this.setTarget(battleUnit, 0, 0);
				if (mode == 10) {
					rating = this.computeHitChance(0);
				}
				else if (mode == 11) {
					rating = this.computeHitChance(1);
				}
				else {
					battleUnit.setTarget(this, 0, 0);
					rating = (200 - (battleUnit.computeHitChance(0) + battleUnit.computeHitChance(1))) / 2;
				}
				// The target fields are cleared afterwards so the dummy is not left as the pet's
				// battle target.
				this.target = null;
				this.targetSlot = -1;
				this.targetSide = 0;
				break;
			}
			default: {
				rating = this.getStat(mode);
				break;
			}
		}
		return rating;
	}
	/**
	 * Reads one item in the wire layout chosen by kind: 0 is a stackable with a byte id, 1 is a
	 * named stack, 2 is a stackable with an int id, and 3 is equipment. An IOException is printed
	 * and passed on to the caller; an unknown kind returns null.
	 */
	public static Item readItem(final DataInputStream dataInputStream, final byte kind) throws IOException {
		Item item = null;
		try {
			switch (kind) {
				case 0: {
					(item = new Item((byte)0)).itemId = dataInputStream.readByte() & 0xFF;
					item.price = dataInputStream.readInt();
					item.name = dataInputStream.readUTF();
					// Flag bit 0 marks the item as usable in battle and means an effect type byte
					// and an int amount follow. Bit 7 marks the item locked.
					final byte flags = dataInputStream.readByte();
					item.usableInBattle = (flags & 0x1) != 0;
					item.locked = (flags & 0x80) != 0;
					if (item.usableInBattle) {
						item.effect = new int[2];
						item.effect[0] = dataInputStream.readByte();
						item.effect[1] = dataInputStream.readInt();
					}
					item.count = dataInputStream.readByte();
					break;
				}
				case 1: {
					(item = new Item((byte)1)).name = dataInputStream.readUTF();
					item.count = dataInputStream.readByte();
					break;
				}
				case 2: {
					(item = new Item((byte)2)).itemId = dataInputStream.readInt();
					item.price = dataInputStream.readInt();
					item.name = dataInputStream.readUTF();
					final byte f = dataInputStream.readByte();
					item.usableInBattle = (f & 0x1) != 0;
					item.locked = (f & 0x80) != 0;
					item.count = dataInputStream.readByte();
					break;
				}
				case 3: {
					(item = new Item((byte)3)).itemId = dataInputStream.readInt();
					item.subId = dataInputStream.readInt();
					item.name = dataInputStream.readUTF();
					dataInputStream.readByte();
					item.requiredLevel = (short)(dataInputStream.readByte() & 0xFF);
					item.rarity = (short)(dataInputStream.readByte() & 0xFF);
					item.slot = dataInputStream.readByte();
					item.maxCharge = dataInputStream.readShort();
					item.charge = dataInputStream.readShort();
					item.price = dataInputStream.readInt();
					item.locked = (dataInputStream.readByte() & 0x80) != 0;
					dataInputStream.readByte();
					final byte attributeCount;
					final short[][] attributes = new short[attributeCount = dataInputStream.readByte()][2];
					for (int i = 0; i < attributeCount; ++i) {
						attributes[i][0] = dataInputStream.readByte();
						attributes[i][1] = dataInputStream.readShort();
					}
					item.enchants = attributes;
					// order attributes by their type
					for (int j = 0; j < item.enchants.length; ++j) {
						for (int k = 0; k < item.enchants.length; ++k) {
							if (item.enchants[k][0] > item.enchants[j][0]) {
								final short[] array = item.enchants[k];
								item.enchants[k] = item.enchants[j];
								item.enchants[j] = array;
							}
						}
					}
					item.setColor = dataInputStream.readInt();
					item.setBonus = dataInputStream.readUTF();
					// A blank set-bonus text becomes null, so callers only need to test for null.
					if (item.setBonus != null && item.setBonus.trim().length() == 0) {
						item.setBonus = null;
					}
					break;
				}
				default: {
					break;
				}
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}
		return item;
	}
	/**
	 * The count is a byte when byteCount is true and a short otherwise, matching two wire forms. Each read
	 * item is merged by addItem; only items with a non-zero count go into the returned list of
	 * changes. The inventory is re-sorted by id afterwards.
	 */
	public final Vector readInventory(final DataInputStream dataInputStream, final boolean byteCount) throws IOException {
		// A byte count is sign-extended, so a value above 127 reads as negative and the loop then
		// runs zero times.
		final short count = byteCount ? (short)dataInputStream.readByte() : dataInputStream.readShort();
		final Vector changes = new Vector<>(count);
		for (int i = 0; i < count; ++i) {
			final Item item = readItem(dataInputStream, (byte)0);
			this.addItem(item);
			if (item.count != 0) {
				changes.addElement(item);
			}
		}
		// Only this reader sorts. Items from readExtraItems land in the same inventory list but
		// are not re-sorted.
		this.sortInventory();
		return changes;
	}
	/**
	 * Reads stackables with int ids (kind 2). getItemList sends them to the same inventory Vector
	 * as kind 0.
	 */
	public final Vector readExtraItems(final DataInputStream dataInputStream, final boolean byteCount) throws IOException {
		final short count = byteCount ? (short)dataInputStream.readByte() : dataInputStream.readShort();
		final Vector changes = new Vector<>(count);
		for (int i = 0; i < count; ++i) {
			final Item item = readItem(dataInputStream, (byte)2);
			this.addItem(item);
			if (item.count != 0) {
				changes.addElement(item);
			}
		}
		return changes;
	}
	/**
	 * Named stacks (kind 1) merge by name into namedItems.
	 */
	public final Vector readNamedItems(final DataInputStream dataInputStream, final boolean byteCount) throws IOException {
		final short count = byteCount ? (short)dataInputStream.readByte() : dataInputStream.readShort();
		final Vector changes = new Vector<>(count);
		for (int i = 0; i < count; ++i) {
			final Item item = readItem(dataInputStream, (byte)1);
			this.addItem(item);
			if (item.count != 0) {
				changes.addElement(item);
			}
		}
		return changes;
	}
	/**
	 * Unlike the other readers, this one puts every equipment item into the returned list,
	 * including removals with a negative count.
	 */
	public final Vector readGear(final DataInputStream dataInputStream, final boolean byteCount) throws IOException {
		final short count = byteCount ? (short)dataInputStream.readByte() : dataInputStream.readShort();
		final Vector changes = new Vector<>(count);
		for (int i = 0; i < count; ++i) {
			final Item item = readItem(dataInputStream, (byte)3);
			this.addItem(item);
			changes.addElement(item);
		}
		return changes;
	}
	/**
	 * Each entry is an id, a kind and an amount. Kind -1 removes the effect with that id, and any
	 * other kind adds a new effect.
	 */
	public final void readEffects(final DataInputStream dataInputStream) throws IOException {
		final byte count = dataInputStream.readByte();
		for (int i = 0; i < count; ++i) {
			final int effectId = dataInputStream.readInt();
			final byte effectKind = dataInputStream.readByte();
			final int amount = dataInputStream.readInt();
			if (effectKind == -1) {
				// kind -1 removes the effect with this id
				for (int k = 0; k < this.statusEffects.length; ++k) {
					if (this.statusEffects[k] != null && this.statusEffects[k].value == effectId) {
						// Only kinds 8 to 11 are undone by hand, because they live in baseStats;
						// other kinds vanish when recalcStats rebuilds the derived stats without
						// them.
						if (this.statusEffects[k].kind <= 11) {
							this.baseStats[this.statusEffects[k].kind - 8] -= this.statusEffects[k].count;
						}
						this.statusEffects[k] = null;
						this.compactEffects();
						this.recalcStats();
						break;
					}
				}
			}
			else {
				// The new effect takes the first free slot; when all three slots are taken it is
				// dropped and nothing changes. applyEffect alters baseStats for kinds 8 to 11
				// before recalcStats, while kinds above 11 are added again inside recalcStats.
				final TypeEntry effect = new TypeEntry(this, effectId, effectKind, amount);
				for (int k = 0; k < this.statusEffects.length; ++k) {
					if (this.statusEffects[k] == null) {
						this.statusEffects[k] = effect;
						this.applyEffect(effect);
						this.recalcStats();
						break;
					}
				}
				this.compactEffects();
			}
		}
	}
	/**
	 * Each companion reads its own fields through SpeechBubble.load and is stored in units under
	 * its id, so a repeated id replaces the earlier entry. units must already exist, which load
	 * arranges.
	 */
	public final Vector readCompanions(final DataInputStream dataInputStream) throws IOException {
		final byte count = dataInputStream.readByte();
		final Vector companions = new Vector<>(count);
		for (int i = 0; i < count; ++i) {
			final SpeechBubble companion;
			(companion = new SpeechBubble(this)).load(dataInputStream);
			this.units.put(new Integer(companion.id), companion);
			companions.addElement(companion);
		}
		return companions;
	}
	/**
	 * Returns null for an id the pet does not hold. applyCompanionUpdate relies on that to skip
	 * unknown ids.
	 */
	public final SpeechBubble getCompanion(final int id) {
		return (SpeechBubble)this.units.get(new Integer(id));
	}
	/**
	 * Returns the companion id when the change needs its stats refreshed after the batch, and -1
	 * otherwise. An unknown id returns -1 after reading the id and the code's payload (a string for
	 * code 40, an int for the others), so the next code is read from its place.
	 */
	private int applyCompanionUpdate(final byte code, final DataInputStream dataInputStream, final Vector notices) throws IOException {
		final int id = dataInputStream.readInt();
		final SpeechBubble companion = this.getCompanion(id);
		int result = -1;
		if (companion == null) {
			if (code == 40) {
				dataInputStream.readUTF();
			}
			else {
				dataInputStream.readInt();
			}
			return -1;
		}
		// Experience and the four attribute codes return the id, so the caller refreshes that
		// companion's stats. Name, satiety, intimacy, loyalty, hp, mp and battle-count codes
		// return -1.
		switch (code) {
			case 40:
				companion.name = dataInputStream.readUTF();
				break;
			case 41: {
				final int delta = dataInputStream.readInt();
				companion.expPoints += delta;
				notices.addElement(new int[] { 19, companion.expPoints });
				result = id;
				break;
			}
			case 42: {
				final int delta = dataInputStream.readInt();
				companion.satiety += delta;
				break;
			}
			case 43: {
				final int delta = dataInputStream.readInt();
				companion.intimacy += delta;
				break;
			}
			case 44: {
				final int delta = dataInputStream.readInt();
				// Compares fight ability, join ability and loyalty level before and after the
				// change and builds one message from all the transitions. Losing either ability
				// also marks the companion list stale. A change that crosses no threshold shows
				// nothing.
				final boolean couldFight = companion.canFight();
				final boolean couldJoin = companion.canJoinBattle();
				final byte oldLoyalty = companion.getLoyaltyLevel();
				companion.loyalty += delta;
				final boolean canFight = companion.canFight();
				final boolean canJoin = companion.canJoinBattle();
				final byte newLoyalty = companion.getLoyaltyLevel();
				String message = "";
				if (oldLoyalty != newLoyalty) {
					message = message + companion.name + " \u0412\u0435\u0440\u043d\u043e\u0441\u0442\u044c" + SpeechBubble.loyaltyNames[newLoyalty] + "\n";
				}
				if (couldFight && !canFight) {
					message = message + companion.name + " \u0418 \u043a\u043e\u043c\u0431\u0430\u0442\u0430\u043d\u0442\u043e\u0432 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c";
					Dice.companionListValid = false;
				}
				if (couldJoin && !canJoin) {
					message = message + companion.name + " \u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u043f\u0440\u0438\u043d\u044f\u0442\u044c \u0443\u0447\u0430\u0441\u0442\u0438\u0435 \u0432 \u0431\u043e\u0440\u044c\u0431\u0435 \u0441";
					Dice.companionListValid = false;
				}
				if (!message.equals("")) {
					Dice.showMessage(message, (byte)10);
				}
				break;
			}
			case 45: {
				final int delta = dataInputStream.readInt();
				companion.stats[1] += delta;
				result = id;
				break;
			}
			case 46: {
				final int delta = dataInputStream.readInt();
				companion.stats[0] += delta;
				result = id;
				break;
			}
			case 47: {
				final int delta = dataInputStream.readInt();
				companion.stats[2] += delta;
				result = id;
				break;
			}
			case 48: {
				final int delta = dataInputStream.readInt();
				companion.stats[3] += delta;
				result = id;
				break;
			}
			case 49: {
				final int delta = dataInputStream.readInt();
				companion.hp += delta;
				break;
			}
			case 50: {
				final int delta = dataInputStream.readInt();
				companion.mp += delta;
				break;
			}
			case 51: {
				final int delta = dataInputStream.readInt();
				companion.battleCount += delta;
				// Each code 51 counts as one event, so three in a batch produce a single notice
				// {18, 3} whatever their deltas.
				final int[] entry = new int[] { 18, 1 };
				boolean merged = false;
				// merge into an already queued notice of the same type
				for (int i = 0; i < notices.size(); ++i) {
					final Object element;
					final int[] queued;
					if ((element = notices.elementAt(i)) instanceof int[] && (queued = (int[])element)[0] == 18) {
						queued[1]++;
						merged = true;
						break;
					}
				}
				if (!merged) {
					notices.addElement(entry);
				}
				break;
			}
			case 52:
				// Code 52 sets the battle count outright, where code 51 adds to it.
				companion.battleCount = dataInputStream.readInt();
				break;
			default:
				break;
		}
		return result;
	}
	/**
	 * Merges one incoming item. Non-equipment adds its count to the stack found by findItem and
	 * removes that stack when it falls to 0 or below, for example 5 plus -5. Equipment with a
	 * negative count removes the matching piece, and other equipment is appended as the same
	 * object. A new stack is appended as a copy only when its count is positive, so a removal for
	 * a stack the pet lacks does nothing.
	 */
	public final void addItem(final Item item) {
		Item stack = null;
		if (item.kind != 3) {
			stack = this.findItem(item, false);
		}
		if (stack != null && item.kind != 3) {
			stack.count += item.count;
			if (stack.count <= 0) {
				this.getItemList(item.kind).removeElement(stack);
			}
		}
		else if (item.kind == 3 && item.count < 0) {
			final Item existing;
			if ((existing = this.findItem(item, false)) != null) {
				this.getItemList(item.kind).removeElement(existing);
				return;
			}
		}
		else {
			if (item.kind == 3) {
				this.getItemList(item.kind).addElement(item);
				return;
			}
			if (item.count > 0) {
				final Item copy = new Item(item.kind);
				copy.itemId = item.itemId;
				copy.price = item.price;
				copy.name = item.name;
				copy.usableInBattle = item.usableInBattle;
				copy.locked = item.locked;
				copy.count = item.count;
				copy.effect = item.effect;
				this.getItemList(copy.kind).addElement(copy);
				return;
			}
		}
	}
	/**
	 * Compares each position with every later one and swaps so the smaller itemId moves forward,
	 * which gives ascending ids.
	 */
	private void sortInventory() {
		for (int i = 0; i < this.inventory.size(); ++i) {
			for (int j = i; j < this.inventory.size(); ++j) {
				final Item item = (Item)this.inventory.elementAt(i);
				final Item item2 = (Item)this.inventory.elementAt(j);
				if (item.itemId > item2.itemId) {
					this.inventory.setElementAt(item2, i);
					this.inventory.setElementAt(item, j);
				}
			}
		}
	}
	/**
	 * Kinds 0 and 2 share the inventory list. Unknown kinds return null.
	 */
	public final Vector getItemList(final int kind) {
		switch (kind) {
			case 0:
				return this.inventory;
			case 1:
				return this.namedItems;
			case 2:
				return this.inventory;
			case 3:
				return this.gear;
			default:
				return null;
		}
	}
	/**
	 * Kind 2 is skipped because it returns the same list as kind 0 and would count the inventory
	 * twice.
	 */
	public final int getItemCount() {
		int count = 0;
		for (int i = 0; i < 4; ++i) {
			final Vector list;
			if (i != 2 && (list = this.getItemList(i)) != null) {
				count += list.size();
			}
		}
		return count;
	}
	/**
	 * When needCount is true, a stack matches only if it holds at least the requested count. Equipment is
	 * searched in gear first and then in the equipped slots, skipping placeholders of kind -1.
	 */
	public final Item findItem(final Item item, final boolean needCount) {
		// Kinds 0 and 2 match by itemId in the shared inventory, kind 1 matches by name, and kind
		// 3 matches by itemId and subId.
		if (item == null) {
			return null;
		}
		switch (item.kind) {
			case 0: {
				for (int i = 0; i < this.inventory.size(); ++i) {
					final Item candidate;
					if ((candidate = (Item)this.inventory.elementAt(i)).itemId == item.itemId && (!needCount || candidate.count >= item.count)) {
						return candidate;
					}
				}
				break;
			}
			case 1: {
				for (int j = 0; j < this.namedItems.size(); ++j) {
					final Item candidate;
					if ((candidate = (Item)this.namedItems.elementAt(j)).name.equals(item.name) && (!needCount || candidate.count >= item.count)) {
						return candidate;
					}
				}
				break;
			}
			case 2: {
				for (int i = 0; i < this.inventory.size(); ++i) {
					final Item candidate;
					if ((candidate = (Item)this.inventory.elementAt(i)).itemId == item.itemId && (!needCount || candidate.count >= item.count)) {
						return candidate;
					}
				}
				break;
			}
			case 3: {
				for (int k = 0; k < this.gear.size(); ++k) {
					final Item candidate;
					if ((candidate = (Item)this.gear.elementAt(k)).itemId == item.itemId && candidate.subId == item.subId) {
						return candidate;
					}
				}
				for (int l = 0; l < this.items.length; ++l) {
					final Item candidate;
					if ((candidate = this.items[l]).itemId == item.itemId && candidate.subId == item.subId && candidate.kind != -1) {
						return candidate;
					}
				}
				break;
			}
			default:
				break;
		}
		return null;
	}
	/**
	 * Groups skillCodes by Skill.group and keeps the code with the highest power in each group. It
	 * then writes one row per group: the group, the power twice, a 1-based row number and the
	 * chosen skill code. Rows fill from the last index down, in the order the Hashtable enumerates
	 * its keys.
	 */
	public final void rebuildSkillTable() {
		for (int i = 0; i < this.skillCodes.length; ++i) {
			for (int j = i; j < this.skillCodes.length - 1; ++j) {
				if (this.skillCodes[i] > this.skillCodes[j]) {
					final short swap = this.skillCodes[i];
					this.skillCodes[i] = this.skillCodes[j];
					this.skillCodes[j] = swap;
				}
			}
		}
		// keep only the highest level skill of each group
		final Hashtable bestByGroup = new Hashtable<>();
		for (int k = 0; k < this.skillCodes.length; ++k) {
			final Skill skill = Skill.findSkill(this.skillCodes[k]);
			final Integer group = new Integer(skill.group);
			final Integer skillLevel = new Integer(skill.power);
			if (!bestByGroup.containsKey(group)) {
				bestByGroup.put(group, skill);
			}
			else {
				final Skill current;
				if ((current = (Skill)bestByGroup.get(group)).power < skillLevel.intValue()) {
					bestByGroup.put(group, skill);
				}
			}
		}
		this.skillTable = new short[bestByGroup.size()][5];
		int row = bestByGroup.size() - 1;
		final Enumeration keys = bestByGroup.keys();
		while (keys.hasMoreElements()) {
			final Integer group = (Integer)keys.nextElement();
			final Skill best = (Skill)bestByGroup.get(group);
			this.skillTable[row][0] = (short)group.intValue();
			this.skillTable[row][1] = best.power;
			this.skillTable[row][2] = this.skillTable[row][1];
			this.skillTable[row][3] = (short)(row + 1);
			this.skillTable[row][4] = best.skillCode;
			--row;
		}
	}
	/**
	 * Sums the four base attributes of usable gear, reinitialises stats with them, then adds each
	 * item's derived bonuses. Items with no durability left still count in slots 1, 4 and 5.
	 * hp and mp are passed on to initStats.
	 */
	private void applyEquipment(final Item[] equipped, final boolean b, final int hp, final int mp) {
		// The attribute totals start from the current stats 0 to 3, read in the 2, 0, 3, 1 order
		// that initStats takes. This call must therefore follow an initStats with the base values,
		// as recalcStats and load arrange.
		int vitality = this.getStat(2);
		int intellect = this.getStat(3);
		int strength = this.getStat(0);
		int agility = this.getStat(1);
		for (int i = 0; i < equipped.length; ++i) {
			final Item item;
			if ((item = equipped[i]) != null && item.kind != -1 && (item.charge > 0 || item.slot == 1 || item.slot == 5 || item.slot == 4)) {
				vitality += item.getEnchantValue((byte)1);
				intellect += item.getEnchantValue((byte)2);
				strength += item.getEnchantValue((byte)3);
				agility += item.getEnchantValue((byte)4);
			}
		}
		this.initStats(super.mode, this.level, vitality, strength, intellect, agility, this.experience, hp, mp);
		for (int j = 0; j < equipped.length; ++j) {
			final Item item;
			if ((item = equipped[j]) != null && item.kind != -1 && (item.charge > 0 || item.slot == 1 || item.slot == 5 || item.slot == 4)) {
				// Enchant types map to stats as follows: 22 and 5 to stat 4; 21 and 5 to stat 5; 6
				// to stats 7 and 8; 7 to 6; 8 to 9; 9 to 10 and 11; 10 to 12; 11 to 13; 12 to 14;
				// 20 to gearAttackBonus.
				super.stats[4] += item.getEnchantValue((byte)22);
				super.stats[5] += item.getEnchantValue((byte)21);
				// This assignment leaves bonusSlotK unchanged.
				super.bonusSlotK = super.bonusSlotK;
				super.gearAttackBonus += item.getEnchantValue((byte)20);
				super.stats[4] += item.getEnchantValue((byte)5);
				super.stats[5] += item.getEnchantValue((byte)5);
				super.stats[7] += item.getEnchantValue((byte)6);
				super.stats[8] += item.getEnchantValue((byte)6);
				super.stats[6] += item.getEnchantValue((byte)7);
				super.stats[9] += item.getEnchantValue((byte)8);
				super.stats[10] += item.getEnchantValue((byte)9);
				super.stats[11] += item.getEnchantValue((byte)9);
				super.stats[12] += item.getEnchantValue((byte)10);
				super.stats[13] += item.getEnchantValue((byte)11);
				super.stats[14] += item.getEnchantValue((byte)12);
			}
		}
	}
	/**
	 * Orders items by kind, highest first. Among equipment it orders by slot, highest first, and
	 * then by rarity, highest first. Example: kinds [0, 3, 1] become [3, 0, 1] and then [3, 1, 0].
	 */
	public static void sortItems(final Item[] array) {
		for (int i = 0; i < array.length; ++i) {
			for (int j = i + 1; j < array.length; ++j) {
				final Item item = array[j];
				final Item item2 = array[i];
				if ((item2.kind != item.kind ? item.kind - item2.kind
						: item2.kind == 3 && item.kind == 3 ? item2.slot != item.slot ? item.slot - item2.slot : item.rarity - item2.rarity : 0) > 0) {
					final Item swap = array[i];
					array[i] = array[j];
					array[j] = swap;
				}
			}
		}
	}
	/**
	 * step indexes the current frameSeq and must be below its length; tick wraps frameIndex to
	 * keep it so.
	 */
	public final void setFrame(final byte step) {
		this.currentFrame = this.frameSeq[step];
	}
	/**
	 * displayHp and displayMp start equal to the real values, and then setState(4) swaps in the
	 * battle sprites and the idle animation. The side argument is not read.
	 */
	public final void enterBattle(final byte side) {
		this.facing = 2;
		if (this.state != 4) {
			this.savedState = this.state;
		}
		this.displayHp = this.hp;
		super.displayMp = this.mp;
		this.setState((byte)4, false);
	}
	/**
	 * Resets the battle animation fields and returns to the state saved by enterBattle, and
	 * setState then reloads the map sprite because the state leaves 4. If the saved state is 5
	 * while Dice.activeMenu is 0 or more, setState returns early and the pet stays in state 4.
	 */
	public final void leaveBattle() {
		this.setFrames(Pet.standFrames[this.direction]);
		this.pendingAction = 0;
		this.effects.clear();
		this.dying = false;
		this.showBars = true;
		this.setState(this.savedState, false);
		this.clearEffects();
		this.resetPose();
		this.firstActionTick = true;
		this.actionState = 0;
	}
	/**
	 * actionIndex is set first because getStepY reads it instead of its argument. Example: slot 1
	 * puts the pet at x screenWidth - 25 and y 60, and slot 0 at x screenWidth - 30 and y 10.
	 */
	public final void setBattleSlot(final byte slot) {
		this.actionIndex = slot;
		this.posX = this.getStepX(slot);
		this.posY = this.getStepY(slot);
	}
	/**
	 * Fills Dice.bodySprites and Dice.weaponSprites for the resolved index only when the slot is
	 * empty, so each set is built once. Indexes 0 and 1 load fixed tilesets. Other indexes build
	 * from Dice.avatarData, using the image and layout bytes at entries 2 and 3 for the body and
	 * at 6 and 7 for the weapon. A failed build leaves the slot null, and the next call tries
	 * again.
	 */
	public static void loadSprites(final int appearance) {
		final int spriteIndex = Dice.resolveSide(appearance, true);
		if (Dice.bodySprites[spriteIndex] == null) {
			if (spriteIndex == 0) {
				Dice.bodySprites[spriteIndex] = Dice.loadTileSet("da_male");
			}
			else if (spriteIndex == 1) {
				Dice.bodySprites[spriteIndex] = Dice.loadTileSet("da_female");
			}
			else {
				final Object[] entry = (Object[])Dice.avatarData[spriteIndex];
				final byte[] imageBytes = (byte[])entry[2];
				final byte[] layoutBytes = (byte[])entry[3];
				try {
					Dice.bodySprites[spriteIndex] = TileSet.load(Image.createImage(imageBytes, 0, imageBytes.length), new DataInputStream(new ByteArrayInputStream(layoutBytes)), true);
				}
				catch (Exception ex) {}
			}
		}
		if (Dice.weaponSprites[spriteIndex] == null) {
			if (spriteIndex == 0) {
				Dice.weaponSprites[spriteIndex] = Dice.loadTileSet("da_male_weapon");
				return;
			}
			if (spriteIndex == 1) {
				Dice.weaponSprites[spriteIndex] = Dice.loadTileSet("da_female_weapon");
				return;
			}
			final Object[] entry = (Object[])Dice.avatarData[spriteIndex];
			final byte[] imageBytes = (byte[])entry[6];
			final byte[] layoutBytes = (byte[])entry[7];
			try {
				Dice.weaponSprites[spriteIndex] = TileSet.load(Image.createImage(imageBytes, 0, imageBytes.length), new DataInputStream(new ByteArrayInputStream(layoutBytes)), true);
			}
			catch (Exception ex) {}
		}
	}
	/**
	 * A move from state 5 to 0 is ignored unless forced, so a plain request cannot cut path
	 * walking short. Entering 4 stops running, loads the battle sprites and picks the weapon frame
	 * row. Leaving 4 restores the map sprite and the walk frames.
	 */
	public final void setState(final byte newState, final boolean force) {
		if (this.state == 5 && newState == 0 && !force) {
			return;
		}
		if (newState == 4 && this.state != 4) {
			Dice.running = false;
			final short appearance = this.kindId;
			loadSprites(appearance);
			final int spriteIndex = Dice.resolveSide(appearance, true);
			this.sprite = Dice.bodySprites[spriteIndex];
			this.weaponSprite = Dice.weaponSprites[spriteIndex];
			this.setFrames(Pet.actionFrames[0]);
			if (this.items == null) {
				this.setCounterFrames(Pet.weaponFrames[0]);
			}
			else {
				// The weapon row is enchant type 30 of slot 7 plus 1, so a value of 2 picks
				// weaponFrames[3]. An empty or placeholder slot picks row 0.
				final Item item = this.items[7];
				int weaponIndex = 0;
				if (item != null && item.kind != -1) {
					weaponIndex = item.getEnchantValue((byte)30) + 1;
				}
				this.setCounterFrames(Pet.weaponFrames[weaponIndex]);
			}
		}
		else if (this.state == 4 && newState != 4) {
			// Returning to state 5 while a menu is open leaves the pet in battle state with its
			// battle sprite.
			if (newState == 5 && Dice.activeMenu >= 0) {
				return;
			}
			this.sprite = Dice.loadSprite(Dice.resolveSide(this.kindId, false));
			this.setFrames(Pet.walkFrames[this.direction]);
			this.currentFrame = 0;
		}
		this.state = newState;
		// Only state 0 resets to the stand frames here. States 1 and 5 keep whatever frameSeq the
		// caller or tick sets.
		if (newState == 0) {
			this.setFrames(Pet.standFrames[this.direction]);
		}
	}
	public final void reloadSprite() {
		this.sprite = Dice.loadSprite(Dice.resolveSide(this.kindId, false));
		// The cached portrait is cleared so the next getPlayerPortrait rebuilds it with the new look.
		Dice.backImage = null;
	}
	/**
	 * Plays row n of actionFrames without changing state, and is ignored while dying.
	 */
	public final void setState(final int n) {
		this.playAnimation(n, false);
	}
	/**
	 * force lets a row play even while dying.
	 */
	public final void playAnimation(final int animation, final boolean force) {
		if (force || !this.dying) {
			this.setFrames(Pet.actionFrames[animation]);
		}
	}
	public final short getX() {
		return this.x;
	}
	public final short getY() {
		return this.y;
	}
	public final int[] getCenter() {
		return new int[] { this.x + this.getWidth() / 2, this.y };
	}
	/**
	 * Uses the horizontal centre: x 40, width 20 and cellWidth 16 give (40 + 10) / 16 = 3.
	 * getTileY uses the feet line.
	 */
	public final short getTileX() {
		return (short)((this.x + this.getWidth() / 2) / Dice.cellWidth);
	}
	public final short getTileY() {
		return (short)(this.y / Dice.cellHeight);
	}
	public final short getWidth() {
		if (this.dying) {
			return (short)Dice.deathSprite.getTileWidth(this.currentFrame);
		}
		return (short)this.sprite.getTileWidth(this.currentFrame);
	}
	public final short getHeight() {
		if (this.dying) {
			return (short)Dice.deathSprite.getTileHeight(this.currentFrame);
		}
		return (short)this.sprite.getTileHeight(this.currentFrame);
	}
	/**
	 * Returns the width of frame 0 whatever index is passed, so battle drawing anchors on a fixed
	 * width instead of the current frame's width.
	 */
	public final short getFrameWidth(final int index) {
		if (this.dying) {
			return (short)Dice.deathSprite.getTileWidth(0);
		}
		return (short)this.sprite.getTileWidth(0);
	}
	public final short getFrameHeight(final int index) {
		if (this.dying) {
			return (short)Dice.deathSprite.getTileHeight(0);
		}
		return (short)this.sprite.getTileHeight(0);
	}
	public final short getStepX(final int slot) {
		// Battle positions sit at the right edge, with even slots 5 pixels further left, and stack
		// down 50 pixels per slot. getStepY uses the stored actionIndex, not its argument.
		return (short)(Dice.screenWidth - (25 + (1 - slot % 2) * 5));
	}
	public final short getStepY(final int slot) {
		return (short)(10 + 50 * this.actionIndex);
	}
	/**
	 * Starts at the centre of the feet and shifts by facing: direction 0 adds half the height to
	 * y, 1 subtracts it, 2 adds width + 2 to x and 3 subtracts it.
	 */
	public final int[] getHitPoint() {
		final int[] point = { this.x + this.getWidth() / 2, this.y };
		switch (this.direction) {
			case 0:
				point[1] += this.getHeight() / 2;
				break;
			case 1:
				point[1] -= this.getHeight() / 2;
				break;
			case 2:
				point[0] += this.getWidth() + 2;
				break;
			case 3:
				point[0] -= this.getWidth() + 2;
				break;
			default:
				break;
		}
		return point;
	}
	/**
	 * Draws the map status bar: hp and mp bars, portrait, bar frame image, effect icons, level and
	 * a power line. Dice.topBarMode 0 draws everything. Mode 1 hides the bars, icons and level and
	 * clips the frame image to its left 25 pixels. Mode 2 shifts the bar 25 pixels left and hides
	 * the portrait. Anchor 20 is Graphics.TOP | Graphics.LEFT.
	 */
	public final void drawTopBar(final Graphics graphics) {
		if (this.state == 4) {
			return;
		}
		// The frame image is loaded once and cached in a static field. If loading fails, the bar
		// is skipped and loading is tried again on the next call.
		if (Pet.topbarImage == null) {
			try {
				Pet.topbarImage = Image.createImage("/topbar.png");
			}
			catch (IOException ex) {}
		}
		if (Pet.topbarImage != null) {
			int shift = 0;
			if (Dice.topBarMode == 2) {
				shift = 25;
			}
			// Bars are 42 pixels long at full value, so hp 50 of 200 gives 10 pixels. Stats 15 and
			// 16 must be positive here, since they are the divisors.
			final int hpWidth = this.hp * 42 / this.getStat(15);
			final int mpWidth = this.mp * 42 / this.getStat(16);
			if (Dice.topBarMode != 1) {
				if (hpWidth != 0) {
					for (int i = 0; i < 3; ++i) {
						graphics.setColor(Pet.hpBarColors[i]);
						graphics.drawLine(48 - shift, 3 + i, 48 - shift + hpWidth, 3 + i);
					}
				}
				if (mpWidth != 0) {
					for (int j = 0; j < 3; ++j) {
						graphics.setColor(Pet.mpBarColors[j]);
						graphics.drawLine(48 - shift, 9 + j, 48 - shift + mpWidth, 9 + j);
					}
				}
			}
			if (Dice.topBarMode != 2) {
				graphics.drawImage(Dice.getPlayerPortrait(), 3, 1, 20);
			}
			// The clip limits only the frame image and is reset to the full screen afterwards.
			// Mode 0 never narrows it.
			if (Dice.topBarMode == 2) {
				graphics.setClip(0, 0, Pet.topbarImage.getWidth() - shift, 20);
			}
			else if (Dice.topBarMode == 1) {
				graphics.setClip(0, 0, 25, Pet.topbarImage.getHeight());
			}
			graphics.drawImage(Pet.topbarImage, 0 - shift, 0, 20);
			if (Dice.topBarMode != 0) {
				graphics.setClip(0, 0, Dice.screenWidth, Dice.screenHeight);
			}
			if (Dice.topBarMode != 1) {
				for (int k = 0; k < this.statusEffects.length; ++k) {
					if (this.statusEffects[k] != null) {
						final TypeEntry effect = this.statusEffects[k];
						Pet.effectTiles.draw(graphics, effect.kindIndex, Pet.effectSlotX[k] - shift, 14, 20);
					}
				}
				// The level digits are centred in a box three digit tiles wide that starts at x
				// 29. Example: two digits 6 pixels wide take 12 pixels of an 18-pixel box, so they
				// start at 29 + 3 = 32.
				final String value = String.valueOf(this.level);
				final int digitsWidth = value.length() * Config.digitFont.getTileWidth(0);
				final int digitX = 29 - shift + (Config.digitFont.getTileWidth(0) * 3 - digitsWidth) / 2;
				for (int l = 0; l < value.length(); ++l) {
					final String digit = value.substring(l, l + 1);
					Config.digitFont.draw(graphics, Integer.parseInt(digit), digitX + l * Config.digitFont.getTileWidth(0), 4, 20);
				}
				graphics.setColor(16777215);
				// The power line is up to 19 pixels long: power * 19 / maxPower.
				graphics.fillRect(27 - shift, 16, this.power * 19 / this.maxPower, 1);
			}
		}
	}
	/**
	 * In battle the pet draws at posX and posY, anchored bottom-right (40 is BOTTOM | RIGHT) at
	 * posX plus the frame-0 width, with a weapon overlay during an attack and paintSprite on top.
	 * On the map it draws a name label, an optional second line and the sprite at its feet, with
	 * an optional marker above them.
	 */
	public final void draw(final Graphics graphics, final short offsetX, final short offsetY) {
		if (this.state == 4) {
			if (this.dying) {
				Dice.deathSprite.draw(graphics, this.currentFrame, this.posX, this.posY, 36);
			}
			else {
				this.sprite.draw(graphics, this.currentFrame, this.posX + this.getFrameWidth(0), this.posY, 40);
				// The weapon is placed from the body frame's rect and the weapon frame's rect.
				// When either rect is null, the weapon is drawn at 0, 0.
				if (this.stepIndex != -1) {
					final short[] bodyAnchor = this.sprite.frameRects[this.currentFrame];
					final short[] weaponAnchor = this.weaponSprite.frameRects[this.hitFrame];
					int weaponX = 0;
					int weaponY = 0;
					if (bodyAnchor != null && weaponAnchor != null) {
						weaponX = this.posX + this.getFrameWidth(0) - this.getWidth() + bodyAnchor[0] + bodyAnchor[2];
						weaponY = this.posY - this.getHeight() + bodyAnchor[1] - weaponAnchor[1];
					}
					this.weaponSprite.draw(graphics, this.hitFrame, weaponX, weaponY, 24);
				}
			}
			this.paintSprite(graphics);
			return;
		}
		// Labels are placed relative to Dice.viewX and Dice.viewY and centred on the frame-0
		// width. Anchor 36 is BOTTOM | LEFT.
		int nameY = this.y - Dice.viewY - this.sprite.getTileHeight(0);
		int labelWidth;
		if (this.nameBadge != 0) {
			labelWidth = Config.font.stringWidth(this.name) + Dice.iconWidth;
		}
		else {
			labelWidth = Config.font.stringWidth(this.name);
		}
		int labelX = this.x - Dice.viewX - (labelWidth - this.sprite.getTileWidth(0)) / 2;
		if (this.nameBadge != 0) {
			graphics.drawImage(Dice.bubbleIcon, labelX, nameY, 36);
			labelX += Dice.iconWidth;
		}
		graphics.setFont(Config.font);
		Dice.drawText(graphics, this.name, labelX, nameY, 36, (this.nameColor == 0) ? 16776960 : this.nameColor);
		// Dice.labelMode picks the second line: 0 shows the tag in angle brackets when it is not
		// empty, 1 shows displayName, 2 shows title and 3 shows title with training in
		// parentheses.
		String secondLine = "";
		if (Dice.labelMode == 0) {
			if (!this.tag.equals("")) {
				secondLine = "<" + this.tag + ">";
			}
		}
		else if (Dice.labelMode == 1) {
			secondLine = this.displayName;
		}
		else if (Dice.labelMode == 2) {
			secondLine = this.title;
		}
		else if (Dice.labelMode == 3) {
			secondLine = this.title + "(" + this.training + ")";
		}
		// A second line is drawn lineHeight - 2 above the name, and labelX and labelWidth switch
		// to that line so the marker centres over it.
		if (!secondLine.equals("")) {
			nameY -= Config.lineHeight - 2;
			final int lineX = this.x - Dice.viewX - (Config.font.stringWidth(secondLine) - this.sprite.getTileWidth(0)) / 2;
			graphics.setColor(16776960);
			graphics.drawString(secondLine, lineX, nameY, 36);
			labelWidth = Config.font.stringWidth(secondLine);
			labelX = this.x - Dice.viewX - (labelWidth - this.sprite.getTileWidth(0)) / 2;
		}
		this.sprite.draw(graphics, this.currentFrame, this.x - offsetX, this.y - offsetY, 36);
		if (Dice.showMarker) {
			// the marker bobs up and down with the tick counter
			final int markerY = (int)((nameY - (Config.font.getHeight() + 6)) + (Dice.lastTick / 3L % 2L << 1));
			Config.drawButton(graphics, (byte)3, labelX + (labelWidth - 6) / 2, markerY);
		}
	}
	/**
	 * Mode 0 snapshots all 17 values from getStat. Any other mode stores the four base attributes
	 * and rankLevel, the layout that restoreStats reads back.
	 */
	public final void saveStats(final int mode) {
		if (mode == 0) {
			this.savedStats = new int[17];
			for (int i = 0; i < this.savedStats.length; ++i) {
				this.savedStats[i] = this.getStat(i);
			}
			return;
		}
		this.savedStats = new int[5];
		this.savedStats[0] = this.baseStats[0];
		this.savedStats[1] = this.baseStats[1];
		this.savedStats[2] = this.baseStats[2];
		this.savedStats[3] = this.baseStats[3];
		this.savedStats[4] = this.rankLevel;
	}
	/**
	 * Needs a five-entry snapshot from saveStats. The message appears only when a base attribute
	 * differed, so a rank change alone is restored silently. Stats are not rebuilt here.
	 */
	public final void restoreStats() {
		boolean changed = false;
		for (int i = 0; i < 4; ++i) {
			if (this.baseStats[i] != this.savedStats[i]) {
				changed = true;
				break;
			}
		}
		this.baseStats[0] = (short)this.savedStats[0];
		this.baseStats[1] = (short)this.savedStats[1];
		this.baseStats[2] = (short)this.savedStats[2];
		this.baseStats[3] = (short)this.savedStats[3];
		this.rankLevel = (byte)this.savedStats[4];
		this.savedStats = null;
		if (changed) {
			Dice.showMessage("\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u0431\u044b\u043b\u0438 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u044b", (byte)3);
		}
	}
	public final void saveEquipment() {
		this.savedItems = new Item[this.items.length];
		System.arraycopy(this.items, 0, this.savedItems, 0, this.items.length);
	}
	/**
	 * Puts back the slots saved by saveEquipment and rebalances gear: every real item now equipped
	 * goes into gear, then every saved item is taken out. An item equipped in both snapshots is
	 * added and removed again, so it stays out of gear. changed compares slot references.
	 */
	public final void restoreEquipment() {
		if (this.savedItems != null) {
			boolean changed = false;
			for (int i = 0; i < this.items.length; ++i) {
				if (this.items[i] != this.savedItems[i]) {
					changed = true;
					break;
				}
			}
			for (int j = 0; j < this.items.length; ++j) {
				if (this.items[j].kind != -1) {
					this.gear.addElement(this.items[j]);
				}
			}
			for (int k = 0; k < this.savedItems.length; ++k) {
				this.gear.removeElement(this.savedItems[k]);
			}
			System.arraycopy(this.savedItems, 0, this.items, 0, this.items.length);
			this.savedItems = null;
			this.recalcStats();
			if (changed) {
				Dice.showMessage("\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430", (byte)3);
			}
		}
	}
	/**
	 * Advances one frame: records the previous position, steps the frame loop, runs the movement
	 * branch for the current state and then moves the selected companion.
	 */
	public final void tick(final long time, final Dice dice) {
		this.lastX = this.x;
		this.lastY = this.y;
		++this.frameIndex;
		if (this.frameIndex >= this.frameSeq.length) {
			this.frameIndex = 0;
		}
		this.setFrame(this.frameIndex);
		if (this.state == 0 || this.state == 1) {
			this.move = false;
		}
		switch (this.state) {
			case 1: {
				// Walking moves 5 pixels a tick, and traceMovement may shorten the step to the
				// free distance.
				int dx = 0;
				int dy = 0;
				switch (this.direction) {
					case 0:
						dx = 0;
						dy = -5;
						break;
					case 1:
						dx = 0;
						dy = 5;
						break;
					case 2:
						dx = -5;
						dy = 0;
						break;
					case 3:
						dx = 5;
						dy = 0;
						break;
					default:
						break;
				}
				final short step;
				// traceMovement returns how far the pet may move, 0 when fully blocked; the box
				// tested is one tile tall above the feet.
				if ((step = (short)dice.traceMovement(dx + this.x, dy + this.y - Dice.cellHeight, this.getWidth(), Dice.cellHeight, this.direction, 5, this.x, this.y - Dice.cellHeight)) == 0) {
					// blocked ahead: try to slide along one of the two perpendicular directions
					dx = 0;
					dy = 0;
					int firstDx = 0;
					int firstDy = 0;
					int secondDx = 0;
					int secondDy = 0;
					byte firstDirection = this.direction;
					byte secondDirection = this.direction;
					// Up and down try left first and right second; left and right try up first and
					// down second, each probing 15 pixels. The pet slides at most 2 pixels toward
					// the side with more room, so first 10 and second 0 gives 2 pixels in the
					// first direction. Equal results, including both 0, leave the pet still.
					switch (this.direction) {
						case 0:
							firstDirection = 2;
							break;
						case 1:
							firstDirection = 2;
							break;
						case 2:
							firstDirection = 0;
							break;
						case 3:
							firstDirection = 0;
							break;
						default:
							break;
					}
					switch (firstDirection) {
						case 0:
							firstDx = 0;
							firstDy = -15;
							break;
						case 1:
							firstDx = 0;
							firstDy = 15;
							break;
						case 2:
							firstDx = -15;
							firstDy = 0;
							break;
						case 3:
							firstDx = 15;
							firstDy = 0;
							break;
						default:
							break;
					}
					final short firstStep = (short)dice.traceMovement(firstDx + this.x, firstDy + this.y - Dice.cellHeight, this.getWidth(), Dice.cellHeight, firstDirection, 15, this.x, this.y - Dice.cellHeight);
					switch (this.direction) {
						case 0:
							secondDirection = 3;
							break;
						case 1:
							secondDirection = 3;
							break;
						case 2:
							secondDirection = 1;
							break;
						case 3:
							secondDirection = 1;
							break;
						default:
							break;
					}
					switch (secondDirection) {
						case 0:
							secondDx = 0;
							secondDy = -15;
							break;
						case 1:
							secondDx = 0;
							secondDy = 15;
							break;
						case 2:
							secondDx = -15;
							secondDy = 0;
							break;
						case 3:
							secondDx = 15;
							secondDy = 0;
							break;
						default:
							break;
					}
					final short secondStep = (short)dice.traceMovement(secondDx + this.x, secondDy + this.y - Dice.cellHeight, this.getWidth(), Dice.cellHeight, secondDirection, 15, this.x, this.y - Dice.cellHeight);
					if (firstStep != secondStep) {
						if (firstStep > secondStep) {
							final short min = (short)Math.min(firstStep, 2);
							switch (firstDirection) {
								case 0:
									dx = 0;
									dy = -min;
									break;
								case 1:
									dx = 0;
									dy = min;
									break;
								case 2:
									dx = -min;
									dy = 0;
									break;
								case 3:
									dx = min;
									dy = 0;
									break;
								default:
									break;
							}
						}
						else {
							final short min = (short)Math.min(secondStep, 2);
							switch (secondDirection) {
								case 0:
									dx = 0;
									dy = -min;
									break;
								case 1:
									dx = 0;
									dy = min;
									break;
								case 2:
									dx = -min;
									dy = 0;
									break;
								case 3:
									dx = min;
									dy = 0;
									break;
								default:
									break;
							}
						}
					}
				}
				else {
					switch (this.direction) {
						case 0:
							dx = 0;
							dy = -step;
							break;
						case 1:
							dx = 0;
							dy = step;
							break;
						case 2:
							dx = -step;
							dy = 0;
							break;
						case 3:
							dx = step;
							dy = 0;
							break;
						default:
							break;
					}
				}
				this.x += dx;
				this.y += dy;
				break;
			}
			case 4: {
				// During an attack, stepIndex walks counterFrames into hitFrame and stops on the
				// last entry. Past the halfway point the pet moves 3 pixels a tick, left when
				// facing is 2 and right otherwise.
				if (this.stepIndex != -1) {
					this.hitFrame = this.counterFrames[this.stepIndex];
					if (this.stepIndex < this.counterFrames.length - 1) {
						++this.stepIndex;
						if (this.stepIndex > this.counterFrames.length / 2) {
							if (this.facing == 2) {
								this.posX -= 3;
								break;
							}
							this.posX += 3;
						}
					}
				}
				break;
			}
			case 5: {
				if (this.path != null) {
					// The walk row for the current facing is set each tick, because moveToward may
					// have changed the direction.
					if (this.frameSeq != Pet.walkFrames[this.direction]) {
						this.frameSeq = Pet.walkFrames[this.direction];
					}
					final int centerX = this.x + this.getWidth() / 2;
					final short y = this.y;
					// path points pack x in the high and y in the low 16 bits
					final int point = ((Integer)this.path.elementAt(this.pathIndex)).intValue();
					final int targetX = (point >> 16) + this.getWidth() / 2;
					final int targetY = point & 0xffff;
					// Arrival is tested by exact equality, which moveToward reaches because it
					// clamps its last step. The next waypoint is taken on the following tick.
					if (targetX - centerX == 0 && targetY - y == 0) {
						this.pathIndex += this.pathStep;
						if (this.pathIndex == this.path.size()) {
							this.path = null;
							this.frameSeq = Pet.standFrames[this.direction];
							if (this.move) {
								this.setState((byte)0, true);
								this.move = false;
							}
						}
						break;
					}
					this.moveToward(targetX, targetY);
					break;
				}
				// With no path, a set move flag forces the return to standing, which setState
				// would otherwise refuse for a move from 5 to 0.
				if (this.move) {
					this.setState((byte)0, true);
					this.move = false;
				}
				break;
			}
			default:
				break;
		}
		if (this.selectedUnit != null && this.state != 4) {
			// The follow point is one width right of centre when facing 0 or 1, one width left
			// when facing 2 or 3, and half a height below the feet. An x below 5 moves the point
			// right of the pet, and an x within 5 pixels of the view's right edge moves it left.
			// Near the bottom edge it goes half a height above the feet instead.
			final int[] followPoint = { this.x + this.getWidth() / 2, this.y };
			switch (this.direction) {
				case 0:
				case 1:
					followPoint[0] += this.getWidth();
					if (followPoint[0] < 5) {
						followPoint[0] = this.x + this.getWidth() / 2 + this.getWidth();
					}
					if (followPoint[0] - Dice.viewX > Dice.screenWidth - 5) {
						followPoint[0] = this.x + this.getWidth() / 2 - this.getWidth();
					}
					followPoint[1] += this.getHeight() / 2;
					if (followPoint[1] - Dice.viewY > Dice.screenHeight - 5) {
						followPoint[1] = this.y - this.getHeight() / 2;
					}
					break;
				case 2:
				case 3:
					followPoint[0] -= this.getWidth();
					if (followPoint[0] < 5) {
						followPoint[0] = this.x + this.getWidth() / 2 + this.getWidth();
					}
					if (followPoint[0] - Dice.viewX > Dice.screenWidth - 5) {
						followPoint[0] = this.x + this.getWidth() / 2 - this.getWidth();
					}
					followPoint[1] += this.getHeight() / 2;
					if (followPoint[1] - Dice.viewY > Dice.screenHeight - 5) {
						followPoint[1] = this.y - this.getHeight() / 2;
					}
					break;
				default:
					break;
			}
			final int dx;
			final int dy;
			// too far away: jump straight to the follow point
			if ((dx = this.selectedUnit.x - followPoint[0]) * dx + (dy = this.selectedUnit.y - followPoint[1]) * dy > Dice.screenWidth * Dice.screenWidth) {
				this.selectedUnit.x = (short)followPoint[0];
				this.selectedUnit.y = (short)followPoint[1];
				return;
			}
			this.selectedUnit.followTo(followPoint[0], followPoint[1]);
			this.selectedUnit.animate();
		}
	}
	/**
	 * Sets facing and walk or stand state from the direction keys, and does nothing in battle.
	 * While Dice.running is set, the current facing counts as pressed. When several keys report,
	 * the last one checked wins.
	 */
	public final void handleInput() {
		byte pressed = -1;
		if (this.state != 4) {
			if (Dice.running) {
				pressed = this.direction;
			}
			else {
				if (Dice.wasKeyPressed(0, false)) {
					pressed = 0;
				}
				if (Dice.wasKeyPressed(1, false)) {
					pressed = 1;
				}
				if (Dice.wasKeyPressed(2, false)) {
					pressed = 2;
				}
				if (Dice.wasKeyPressed(3, false)) {
					pressed = 3;
				}
			}
			// A key for a new direction only turns the pet, stopping it if it was walking;
			// pressing the faced direction again starts walking. Example: standing and facing 0, a
			// press of 2 turns the pet to 2, and another press of 2 walks it left.
			if (pressed != -1) {
				if (this.state == 1) {
					if (this.direction != pressed) {
						this.state = 0;
						this.setFrames(Pet.standFrames[pressed]);
					}
				}
				else if (this.state == 0 && this.direction == pressed) {
					this.state = 1;
					this.setFrames(Pet.walkFrames[pressed]);
				}
				if (this.direction != pressed) {
					if (this.frameSeq == Pet.walkFrames[this.direction]) {
						this.setFrames(Pet.walkFrames[pressed]);
					}
					else {
						this.setFrames(Pet.standFrames[pressed]);
					}
				}
				this.direction = pressed;
				return;
			}
			// With no key the pet stops and shows its stand pose, except in state 5, where path
			// walking continues.
			if (this.state != 5) {
				if (this.state != 0) {
					this.setFrames(Pet.standFrames[this.direction]);
				}
				this.state = 0;
				this.setFrame((byte)0);
			}
		}
	}
	/**
	 * The box is one cell tall and ends at the feet, the same box tick passes to traceMovement.
	 */
	public final int[] getRect() {
		return new int[] { this.x, this.y - Dice.cellHeight, this.getWidth(), Dice.cellHeight };
	}
	/**
	 * getRect grown by 10 pixels on each side, twice a walking step, so a pet walking toward an
	 * object overlaps its bounds before touching them.
	 */
	public final int[] getNearBounds() {
		final int[] rect = this.getRect();
		rect[0] -= 10;
		rect[1] -= 10;
		rect[2] += 20;
		rect[3] += 20;
		return rect;
	}
	/**
	 * The same box at the position held before the last tick's movement.
	 */
	public final int[] getPrevRect() {
		return new int[] { this.lastX, this.lastY - Dice.cellHeight, this.getWidth(), Dice.cellHeight };
	}
	/**
	 * Rebuilds stats from the base stats, equipment and the derived effects (kinds above 11).
	 * Kinds 8 to 11 are already inside baseStats. hp and mp are kept, then clamped to the new maxima.
	 */
	public final void recalcStats() {
		// hp and mp are held in locals, written back after the rebuild and then clamped, so hp 300
		// with a new maximum of 250 becomes 250.
		final int hp = this.hp;
		final int mp = this.mp;
		this.initStats((byte)0, this.level, this.baseStats[2], this.baseStats[0], this.baseStats[3], this.baseStats[1], this.experience, this.hp, this.mp);
		// gearAttackBonus is zeroed because applyEquipment only adds to it. Without this, each
		// rebuild would stack the bonus again.
		super.gearAttackBonus = 0;
		this.applyEquipment(this.items, false, this.hp, this.mp);
		for (int i = 0; i < this.statusEffects.length; ++i) {
			if (this.statusEffects[i] != null && this.statusEffects[i].kind > 11) {
				this.applyEffect(this.statusEffects[i]);
			}
		}
		this.hp = hp;
		this.mp = mp;
		if (this.hp > super.stats[15]) {
			this.hp = super.stats[15];
		}
		if (this.mp > super.stats[16]) {
			this.mp = super.stats[16];
		}
	}
}
