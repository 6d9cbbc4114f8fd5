/*
 * Holds one inventory entry of several kinds and turns it into labels, tooltips, type-tagged byte
 * arrays and use effects. The static tables supply the names and colours that the drawing code
 * looks up by the item's fields. measure returns a tooltip's width, height and row count, and
 * drawTooltip sizes its line array from that count before filling it, so the two must agree on
 * which rows each kind shows. Kinds 0 and 2 get their description through buildDescription, which
 * sends one request per item and files the item in the shared itemRegistry under the returned id.
 * serialize writes kind-specific fields after a type byte, while deserialize reads the type and
 * hands field reading to Pet.readItem.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Inventory item data

public final class Item
{
  public byte kind;            // 0 = consumable, 1 = named item, 2 = other item, 3 = equipment, 99 = money, -1 = empty slot
  public int itemId;           // Item type identifier
  public int subId;            // Second identifier, compared and written for equipment
  public String name;          // Display name
  public int price;
  // Stack count; written after the name in labels
  public short count;
  public boolean locked;
  public boolean usableInBattle; // Flag bit 0 (kinds 0 and 2); a kind 0 item then carries an effect
  public short requiredLevel;  // Minimum pet level to wear equipment
  public short rarity;         // Index into rarityColors (equipment only)
  public byte slot;            // Equipment slot (equipment only)
  public short maxCharge;      // Equipment durability
  public short charge;         // Current charge (equipment charge level)
  public boolean bound;        // Flag shown in tooltips as bound/unbound

  // Full item description
  public String description;
  public int cacheKey = 0;

  public boolean dirty = false;

  // Equipment stats: array of [statType, value] pairs
  // stat types 1-12 have display names in enchantNames;
  // 20 = defense, 21 and 22 = attack bounds, 30 = weapon type
  public short[][] enchants;       // All base stats
  public int setColor;             // Set bonus tooltip color
  public String setBonus;          // Set bonus text
  /**
   * Indexed by stat type minus one, so only stat types 1 to 12 have a name; drawTooltip and
   * measure skip types above 12.
   */
  private static String[] enchantNames;

  static
  {
    // Display names for each enchant stat type (indexed by stat type minus one)
    String[] enchants = new String[12];
    enchants[0] = "\u0424\u0438\u0437\u0438\u0447\u0435\u0441\u043a\u0430\u044f"; // physical
    enchants[0 + 1] = "\u0418\u043d\u0442\u0435\u043b\u043b\u0435\u043a\u0442\u0443\u0430\u043b\u044c\u043d\u0430\u044f"; // intelligent
    enchants[1 + 1] = "\u0421\u0438\u043b\u0430"; // strength
    enchants[2 + 1] = "Agile";
    enchants[3 + 1] = "\u7269\u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u0435"; // physical_attack
    enchants[4 + 1] = "\u9b54\u653b"; // magic_attack
    enchants[5 + 1] = "\u0410\u043d\u0442\u0438\u0432\u0438\u0440\u0443\u0441 \u0432\u043e\u043f\u0440\u043e\u0441"; // antivirus
    enchants[6 + 1] = "\u9b54\u9632"; // magic_defense
    enchants[7 + 1] = "\u0423\u0434\u0430\u0440\u044f\u0442\u044c"; // strike
    enchants[8 + 1] = "\u0423\u043a\u043b\u043e\u043d"; // dodge
    enchants[9 + 1] = "Sharp \u043e\u0431\u044a\u0435\u043a\u0442\u043e\u0432"; // sharp_objects
    enchants[10 + 1] = "Magic \u0431\u0443\u0440\u0438"; // magic_storm
    enchantNames = enchants;
  }

  /**
   * Nine entries, so slot must be 0 to 8 wherever a tooltip is drawn; slot 7 is replaced by a
   * weapon type name.
   */
  public static final String[] slotNames;

  static
  {
    // Equipment slot display names (indexed by slot)
    String[] slots = new String[9];
    slots[0] = "\u0428\u043b\u0435\u043c"; // helmet
    slots[1] = "\u041e\u0436\u0435\u0440\u0435\u043b\u044c\u0435"; // necklace
    slots[2] = "\u0414\u043e\u0441\u043f\u0435\u0445\u0438"; // armor
    slots[3] = "\u041f\u043e\u044f\u0441"; // belt
    slots[3 + 1] = "Splints";
    slots[4 + 1] = "\u041a\u043e\u043b\u044c\u0446\u043e"; // ring
    slots[5 + 1] = "\u041e\u0431\u0443\u0432\u044c"; // shoes
    slots[6 + 1] = "\u041e\u0440\u0443\u0436\u0438\u0435"; // weapon
    slots[7 + 1] = "\u0429\u0438\u0442"; // shield
    slotNames = slots;

  }

  /**
   * Four entries, indexed by the value of stat type 30, so that value must be 0 to 3 for a slot 7
   * item.
   */
  private static String[] weaponTypes;
  static
  {
    // Weapon type names for equipment slot 7
    String[] types = new String[4];
    types[0] = "\u041c\u0435\u0447"; // sword
    types[1] = "Ax";
    types[2] = "\u0413\u0430\u043d\u0430";
    types[2 + 1] = "\u041f\u0430\u043b\u043e\u0447\u043a\u0430";
    weaponTypes = types;
  }

  // Consumable effect: [0]=effect type (0 = HP, 1 = MP, 2 = both), [1]=value
  public int[] effect;

  // Fallback names for kind 0 items, indexed by itemId - 15
  public static final String[] materialNames;

  static
  {
    // 82 entries indexed by itemId minus 15, so a kind 0 item with no name needs an itemId from 15
    // to 96, e.g. itemId 20 reads index 5.
    String[] mats = new String[82];
    mats[0] = "\u041c\u0435\u0434\u043d\u044b\u0435 \u0440\u0443\u0434\u044b"; // copper ore
    mats[0 + 1] = "\u041e\u043b\u043e\u0432\u043e \u0440\u0443\u0434\u0430"; // tin ore
    mats[1 + 1] = "\u0421\u0435\u0440\u0435\u0431\u0440\u044f\u043d\u044b\u0435 \u0440\u0443\u0434\u044b"; // silver
    mats[2 + 1] = "\u0416\u0435\u043b\u0435\u0437\u043d\u0430\u044f \u0440\u0443\u0434\u0430"; // iron ore
    mats[3 + 1] = "\u0417\u043e\u043b\u043e\u0442\u0430\u044f \u0440\u0443\u0434\u0430"; // gold ore
    mats[4 + 1] = "\u041f\u043b\u0430\u0442\u0438\u043d\u043e\u0432\u044b\u0435 \u0440\u0443\u0434\u044b"; // platinum
    mats[5 + 1] = "\u0414\u0440\u0435\u0432\u0435\u0441\u043d\u044b\u0439 \u0434\u0435\u0440\u0435\u0432\u0430 \u0438 \u043a\u0430\u043c\u043d\u044f"; // wood and stone
    mats[6 + 1] = "\u041f\u0435\u0440\u043e\u0432\u0441\u043a\u0438\u0442\u043e\u043f\u043e\u0434\u043e\u0431\u043d\u044b\u0445 \u041a\u0430\u043c\u0435\u043d\u044c"; // perovskite stone
    mats[7 + 1] = "\u0412\u043e\u043b\u044c\u0444\u0440\u0430\u043c\u043e\u0432\u044b\u0435 \u0440\u0443\u0434\u044b"; // wolfram ore
    mats[8 + 1] = "Mithril \u0420\u0443\u0434\u0430"; // mithril ore
    mats[9 + 1] = "\u0420\u0430\u0442\u0442\u0430\u043d"; // rattan
    mats[10 + 1] = "\u0422\u043e\u043f\u043e\u043b\u044c"; // poplar
    mats[11 + 1] = "\u0411\u043e\u043b\u0438\u0433\u043e\u043b\u043e\u0432"; // hemlock
    mats[12 + 1] = "\u041c\u0430\u043a\u0430\u0441\u0441\u0430\u0440"; // makassar
    mats[13 + 1] = "Taxadiene"; // taxadiene
    mats[14 + 1] = "Vanilla"; // vanilla
    mats[15 + 1] = "\u041f\u0430\u0432\u0438\u043b\u044c\u043e\u043d \u041d\u043e\u0447\u043d\u044b\u0435 \u0442\u0440\u0430\u0432\u044b"; // pavilion night herbs
    mats[16 + 1] = "Revive \u0442\u0440\u0430\u0432\u0430"; // revive herb
    mats[17 + 1] = "\u0411\u0438 Youtong \u0444\u0440\u0443\u043a\u0442\u043e\u0432"; // youtong fruit
    mats[18 + 1] = "\u0420\u043e\u0443\u0437 \u0425\u0438\u043f"; // rose hip
    mats[19 + 1] = "\u0411\u0430\u0442\u0442\u0435\u0440\u0444\u043b\u044f\u0439 \u0446\u0432\u0435\u0442\u043e\u043a"; // butterfly flower
    mats[20 + 1] = "\u041b\u0438\u043c\u043e\u043d\u043d\u0430\u044f \u0442\u0440\u0430\u0432\u0430"; // lemon grass
    mats[21 + 1] = "\u041c\u0435\u0447\u0442\u044b \u0442\u0440\u0430\u0432\u0430"; // dreams herb
    mats[22 + 1] = "Thorns \u0442\u0440\u0430\u0432\u0430"; // thorns herb
    mats[23 + 1] = "\u0421\u043e\u043b\u043d\u0446\u0435 \u0442\u0440\u0430\u0432\u0430"; // sun grass
    mats[24 + 1] = "\u041b\u0435\u043d"; // flax
    mats[25 + 1] = "\u0425\u043b\u043e\u043f\u043e\u043a"; // cotton
    mats[26 + 1] = "\u041a\u043e\u043a\u043e\u043d"; // cocoon
    mats[27 + 1] = "\u041f\u043e\u0431\u0435\u0433\u0430\u043c\u0438 \u0431\u0430\u043c\u0431\u0443\u043a\u0430"; // bamboo shoot
    mats[28 + 1] = "\u041f\u0448\u0435\u043d\u0438\u0446\u0430"; // wheat
    mats[29 + 1] = "\u0421\u043e\u0435\u0432\u044b\u0435 \u0431\u043e\u0431\u044b"; // soy beans
    mats[30 + 1] = "\u041a\u0443\u043a\u0443\u0440\u0443\u0437\u0430"; // corn
    mats[31 + 1] = "\u0420\u0430\u0439\u0441"; // rice
    mats[32 + 1] = "\u041e\u0432\u0447\u0438\u043d\u0430"; // sheepskin
    mats[33 + 1] = "\u041a\u043e\u0436\u0430"; // leather
    mats[34 + 1] = "Deerskin"; // deerskin
    mats[35 + 1] = "Melopsittacus"; // melopsittacus
    mats[36 + 1] = "Liuzhou \u0431\u0443\u043c\u0430\u0433\u0438"; // liuzhou paper
    mats[37 + 1] = "Selenastrum"; // selenastrum
    mats[38 + 1] = "\u0428\u0435\u0440\u0441\u0442\u044c"; // wool
    mats[39 + 1] = "\u0412\u043e\u043b\u043e\u0441\u0438\u0441\u0442\u044b\u0439"; // hairy
    mats[40 + 1] = "\u864e\u722a"; // tiger claw
    mats[41 + 1] = "Dragonscale"; // dragonscale
    mats[42 + 1] = "\u0411\u0430\u0440\u0430\u043d\u0438\u043d\u0430"; // mutton
    mats[43 + 1] = "\u0413\u043e\u0432\u044f\u0434\u0438\u043d\u0430"; // beef
    mats[44 + 1] = "\u041e\u043b\u0435\u043d\u0438\u043d\u0430"; // venison
    mats[45 + 1] = "\u0422\u0438\u0433\u0440 \u043c\u044f\u0441\u0430"; // tiger meat
    mats[46 + 1] = "Liuzhou \u043c\u044f\u0441\u0430"; // liuzhou meat
    mats[47 + 1] = "\u041a\u043e\u0440\u0437\u0438\u043d\u0430 \u0440\u044b\u0431\u044b"; // fish basket
    mats[48 + 1] = "\u041b\u0435\u0439"; // lei
    mats[49 + 1] = "\u0422\u0440\u0430\u0432\u0430 \u043a\u0440\u0435\u0432\u0435\u0442\u043e\u043a"; // shrimp grass
    mats[50 + 1] = "\u041e\u043a\u0443\u043d\u044c"; // perch
    mats[51 + 1] = "Crocea"; // crocea
    mats[52 + 1] = "Jellyfish"; // jellyfish
    mats[53 + 1] = "\u041c\u043e\u0440\u0441\u043a\u0430\u044f \u0437\u0432\u0435\u0437\u0434\u0430"; // starfish
    mats[54 + 1] = "Zhenhai"; // zhenhai
    mats[55 + 1] = "\u041c\u043e\u0440\u0441\u043a\u043e\u0439 \u0435\u0436"; // sea urchin
    mats[56 + 1] = "\u0410\u043a\u0443\u043b\u044b"; // shark
    mats[57 + 1] = "\u041c\u0435\u0434\u044c \u0441\u043b\u0438\u0442\u043a\u0430"; // copper ingot
    mats[58 + 1] = "\u041e\u043b\u043e\u0432\u043e \u0447\u0443\u0448\u043a\u0430"; // tin ingot
    mats[59 + 1] = "\u0411\u0440\u043e\u043d\u0437\u043e\u0432\u044b\u0435 \u0441\u043b\u0438\u0442\u043a\u0438"; // bronze ingots
    mats[60 + 1] = "\u94f6\u952d"; // silver ingot
    mats[61 + 1] = "\u0416\u0435\u043b\u0435\u0437\u043d\u044b\u0439 \u0441\u043b\u0438\u0442\u043e\u043a"; // iron ingot
    mats[62 + 1] = "\u0417\u043e\u043b\u043e\u0442\u043e\u0439 \u0441\u043b\u0438\u0442\u043e\u043a"; // gold ingot
    mats[63 + 1] = "\u767d\u91d1\u952d"; // platinum
    mats[64 + 1] = "\u7164\u7cbe"; // charcoal
    mats[65 + 1] = "\u0421\u043b\u0438\u0442\u043a\u0430"; // ingot
    mats[66 + 1] = "\u0422\u0438\u0442\u0430\u043d\u043e\u0432\u044b\u0435 \u0441\u043b\u0438\u0442\u043a\u0438"; // titanium ingots
    mats[67 + 1] = "\u0412\u043e\u043b\u044c\u0444\u0440\u0430\u043c\u043e\u0432\u044b\u0439 \u0441\u043b\u0438\u0442\u043a\u0430"; // wolfram ingot
    mats[68 + 1] = "\u041f\u0435\u0440\u0443\u94f6\u952d"; // peru silver ingot
    mats[69 + 1] = "\u0425\u043b\u043e\u043f\u043e\u043a"; // cotton
    mats[70 + 1] = "\u7c97\u9ebb\u043b\u0438\u043d\u0438\u044f"; // coarse hemp
    mats[71 + 1] = "\u0418\u0437\u044f\u0449\u043d\u044b\u0435 \u0446\u0435\u043f\u043e\u0447\u043a\u0438"; // exquisite chain
    mats[72 + 1] = "\u0428\u0435\u0440\u0441\u0442\u044c"; // wool
    mats[73 + 1] = "Burlap"; // burlap
    mats[74 + 1] = "\u0421\u0430\u0434\u043e\u0432\u044b\u0435"; // gardening
    mats[75 + 1] = "\u0425\u043b\u043e\u043f\u043e\u043a"; // cotton
    mats[76 + 1] = "Sericultural"; // sericultural
    mats[77 + 1] = "\u0428\u0435\u0440\u0441\u0442\u044c"; // wool
    mats[78 + 1] = "\u041a\u0430\u0448\u0435\u043c\u0438\u0440"; // cashmere
    mats[79 + 1] = "\u0424\u043b\u0430\u043d\u0435\u043b\u044c"; // flannel
    mats[80 + 1] = "\u0428\u0435\u043b\u043a"; // silk
    materialNames = mats;
  }

  // Stat type display names
  private static String[] statNames;

  static
  {
    // Indexed by effect[0], so effect types must be 0, 1 or 2.
    String[] names = new String[3];
    names[0] = "\u0416\u0438\u0437\u043d\u044c"; // Health
    names[0 + 1] = "\u041c\u0430\u0433\u0438\u044f"; // Magic
    names[1 + 1] = "\u0416\u0438\u0437\u043d\u0438 \u0438 \u043c\u0430\u0433\u0438\u0438"; // Health and Magic
    statNames = names;
  }

  // Rarity colors (indexed by rarity)
  public static final int[] rarityColors;

  static
  {
    // Six colours, so rarity must be 0 to 5; index 5 is the same value getNameColor uses for
    // equipped items.
    int[] colors = new int[6];
    colors[0] = 16777215; // white
    colors[0 + 1] = 7399792; // green
    colors[1 + 1] = 7322617; // blue
    colors[2 + 1] = 13058047; // purple
    colors[3 + 1] = 16754688; // orange
    colors[4 + 1] = 16776960; // yellow
    rarityColors = colors;
  }

  /**
   * Set by buildDescription once its request is accepted, so each item sends the description
   * request at most once.
   */
  public boolean descriptionLoaded;
  public int usageCount;

  /**
   * Loaded lazily by getEquipIcons; read only through that method so the load happens before first
   * use.
   */
  private static TileSet equipIcons;

  /**
   * Maps the Integer id returned by Dice.sendPacket to the Item whose description was requested,
   * so the item can be found again by that id.
   */
  public static Hashtable itemRegistry = new Hashtable();

  /**
   * Only the kind is set here; every other field keeps its default (null, 0, false) until filled
   * in by the caller.
   */
  public Item(byte kind)
  {
    this.descriptionLoaded = false;
    this.usageCount = 0;

    this.kind = kind;
  }

  /**
   * Returns effect text for consumables that carry an effect, otherwise the stored description for
   * kinds 0 and 2, and an empty string for every other kind.
   */
  private String buildDescription()
  {
    String text = "";
    if ((this.kind == 0) || (this.kind == 2))
    {
      // Builds the text from statNames[effect[0]] and the amount in effect[1], e.g. effect {1, 40}
      // gives the MP name and 40.
      if ((this.kind == 0) && (this.effect != null))
        return new StringBuffer().append("Восстанавливаемость ").append(statNames[this.effect[0]]).append(" ").append(this.effect[1]).append(" Точка").toString();
      // The request is attempted each call until Dice.sendPacket returns an id other than -1; only
      // then are the placeholder text, registry entry and loaded flag set together.
      if (!this.descriptionLoaded)
      {
        Item req = this;
        // Packet 101 arguments: two fixed byte codes around this item's itemId.
        Object[] args = { new Byte((byte)3), new Integer(req.itemId), new Byte((byte)2) };
        int reqId;
        if ((reqId = Dice.sendPacket((byte)101, args, false, 0L)) != -1)
        {
          req.description = "Элементы информации, в настоящее время следующим образом ...";
          itemRegistry.put(new Integer(reqId), req);
          req.descriptionLoaded = true;
        }
      }
      // If the request has never succeeded this is whatever description already holds, which may
      // be null.
      text = this.description;
    }
    return text;
  }

  /**
   * showStats appends the stack count; maxWidth of -1 disables truncation, any other value
   * shortens the label to fit in that many pixels.
   */
  public final String getLabel(boolean showStats, int maxWidth)
  {
    String label;
    if (this.kind == 0)
    {
      // Stores the fallback name on the item, so later calls skip the table lookup.
      if ((this.name == null) || (this.name.length() == 0))
	this.name = materialNames[(this.itemId - 15)];
      label = this.name;
    }
    else {
      // Empty slots and money return fixed text straight away and never get a count suffix or
      // truncation.
      if (this.kind == -1)
	return "Ничего";
      if (this.kind == 99) {
	return new StringBuffer().append("Деньги").append(this.price).append("J").toString();
      }
      label = this.name;
    }
    // Equipment gets no suffix; a positive count is shown as " + n", a zero or negative count is
    // appended directly after the name.
    if (showStats)
      if (this.kind == 3)
      {
	label = new StringBuffer().append(label).append("").toString();
      }
      else if (this.count > 0)
        label = new StringBuffer().append(label).append(" + ").append(this.count).toString();
      else
      {
	label = new StringBuffer().append(label).append(this.count).toString();
      }
    // Cut one character at a time, measuring with ".." attached, then attach ".." once. Example: a
    // 70 px label with maxWidth 50 loses characters until label plus ".." is at most 50 px.
    if (maxWidth != -1)
    {
      int size = Config.font.stringWidth(label);
      boolean truncated = false;
      // The first comparison measures the label alone, so a label that already fits is returned
      // unchanged with no "..".
      while (size > maxWidth)
      {
	label = label.substring(0, label.length() - 1);
        size = Config.font.stringWidth(new StringBuffer().append(label).append("..").toString());
        truncated = true;
      }
      if (truncated)
	label = new StringBuffer().append(label).append("..").toString();
    }
    return label;
  }

  /**
   * Equipped items are always yellow; equipment otherwise uses its rarity colour and all other
   * kinds are white.
   */
  public final int getNameColor(boolean isEquipped)
  {
    int color;
    if (isEquipped)
      color = 16776960;
    else if (this.kind == 3)
      color = rarityColors[this.rarity];
    else {
      color = 16777215;
    }
    return color;
  }

  /**
   * Anchor 20 is TOP|LEFT in the MIDP Graphics constants, so x and y are the label's top-left
   * corner. showPrice is passed on as getLabel's showStats flag.
   */
  public final void drawItem(Graphics g, int x, int y, boolean showPrice, boolean showIcon, int maxWidth, boolean noShadow)
  {
    g.setFont(Config.font);
    int color = getNameColor(false);
    // With an icon the layout is: 5 px gap, slot icon, 5 px, "[", 1 px, label, 2 px, "]".
    if (showIcon)
    {
      // Slot icon followed by the label in square brackets
      x += 5;
      getEquipIcons().draw(g, this.slot, x, y + 1, 20);
      int bracketX = x + (getEquipIcons().getTileWidth(this.slot) + 5);
      g.setColor(16777215);
      g.drawString("[", bracketX, y, 20);
      x = bracketX + (Config.font.stringWidth("[") + 1);
      // Removes the icon width, both gaps, both bracket widths and the 1 px spacing from maxWidth,
      // so the truncated label still leaves room for the closing bracket.
      if (maxWidth != -1)
        maxWidth -= getEquipIcons().getTileWidth(this.slot) + 10 + Config.font.stringWidth("[") + Config.font.stringWidth("]") + 1;
    }
    String label = getLabel(showPrice, maxWidth);
    Dice.drawText(g, label, x, y, 20, color);
    // Placed from the width of the label actually drawn, which may already carry the ".." from
    // truncation.
    if (showIcon)
    {
      int bracketX = x + (Config.font.stringWidth(label) + 2);
      g.setColor(16777215);
      g.drawString("]", bracketX, y, 20);
    }
  }

  /**
   * Returns {width, height, rows}; drawTooltip uses rows as the line-array length for kinds 1, 3
   * and 99 and must write no more lines than counted here.
   */
  public final int[] measure(boolean showStats)
  {
    switch (this.kind)
    {
    case 1:
      return new int[] { Config.font.stringWidth(this.name) + 10, Config.lineHeight * 2, 1 };
    case 3:
    {
      // Only stat types 1 to 12 are listed by name; defense, attack bounds and weapon type are
      // shown on the stat line instead.
      int statCount = 0;
      int rows;
      if (this.enchants != null)
        for (int i = 0; i < this.enchants.length; i++)
          if (this.enchants[i][0] <= 12)
	    statCount++;
      // Two named stats share a line, so this rounds up: 5 stats give 2 + 1 = 3 rows.
      rows = statCount / 2 + statCount % 2;

      // The four fixed rows are name, slot/binding, attack or defense, and required level.
      // Example: 5 stats with showStats and a charge give 3 + 4 + 1 + 1 = 9 rows.
      rows += 4;      if (showStats)
	rows++;
      if (this.maxCharge > 0)
	rows++;
      if (this.setBonus != null)
	rows++;
      int height = rows * Config.lineHeight;
      int nameWidth = Config.font.stringWidth(this.name);
      // Width is at least that of a sample two-column stat line, so paired stats fit even under a
      // short name.
      int statsWidth = Config.font.stringWidth("WWW+100  WWW+100");
      int width = nameWidth > statsWidth ? nameWidth : statsWidth;
      return new int[] { width, height, rows };
    }
    case 0:
    {
      String desc = buildDescription();
      int labelWidth = Config.font.stringWidth(getLabel(false, -1)) + 10;
      int descWidth = Config.font.stringWidth(desc) + 10;
      int width = labelWidth > descWidth ? labelWidth : descWidth;
      // Only a width greater than the screen width is pulled back to screenWidth - 30; a width
      // between the two is kept.
      if (width > Dice.screenWidth)
	width = Dice.screenWidth - 30;
      Vector wrapped;
      Object[] lines = new Object[(wrapped = Dice.wrapMarkup(desc, width, Config.font)).size()];
      wrapped.copyInto(lines);
      // One row for the label plus the row count Dice.countGroups derives from the wrapped
      // description.
      int rows = 1 + Dice.countGroups(lines, 0, -1);
      int height = Config.lineHeight * rows;
      return new int[] { width, height, rows };
    }

    // Rows are name, binding status, the wrapped description and the price line, so the fixed part
    // is 3.
    case 2:
    {
      int nameWidth = Config.font.stringWidth(this.name) + 10;
      int descWidth = Config.font.stringWidth(buildDescription()) + 10;
      // The price is measured with a sample suffix in place of the "Цена:" prefix drawTooltip
      // shows.
      int priceWidth = Config.font.stringWidth(new StringBuffer().append(this.price).append("ppp:").toString()) + 10;
      int width = nameWidth > priceWidth ? nameWidth : priceWidth;
      width = width > descWidth ? width : descWidth;
      if (width > Dice.screenWidth)
	width = Dice.screenWidth - 30;
      Vector wrapped;
      Object[] lines = new Object[(wrapped = Dice.wrapMarkup(this.description, width, Config.font)).size()];
      wrapped.copyInto(lines);
      // The description is wrapped from the field itself; buildDescription has just run on the
      // width line above, so a loaded item has its text set here.
      int rows = 3 + Dice.countGroups(lines, 0, -1);
      int height = Config.lineHeight * rows;
      return new int[] { width, height, rows };
    }

    case 99:
      return new int[] { Config.font.stringWidth(getLabel(false, -1)) + 10, Config.lineHeight * 2, 1 };
    }
    // Kind -1 and any unknown kind measure as zero size with no rows.
    return new int[] { 0, 0, 0 };
  }

  /**
   * With centered set, x and y are replaced by screen-centred values clamped to 0, so a tooltip
   * wider or taller than the screen starts at the top-left corner.
   */
  public final void drawTooltip(Graphics g, int x, int y, boolean showStats, boolean centered)
  {
    int[] dims = measure(showStats);
    int width = dims[0];
    int height = dims[1];
    // extra maps an Integer line index to an Integer colour; lines without an entry are left to
    // Config.drawMenu's default.
    Object[] lines = new Object[dims[2]];
    Hashtable extra = new Hashtable();
    if (centered)
    {
      x = (Dice.screenWidth - width) / 2;
      y = (Dice.screenHeight - height) / 2;
      if (x < 0)
	x = 0;
      if (y < 0)
	y = 0;
    }
    switch (this.kind) {
    case 1:
      lines[0] = getLabel(false, -1);
      extra.put(new Integer(0), new Integer(getNameColor(false)));
      break;
    case 0:
    {
      Vector wrapped;
      Object[] descLines = new Object[(wrapped = Dice.wrapMarkup(buildDescription(), width, Config.font)).size()];
      wrapped.copyInto(descLines);
      // The array from measure is replaced, since the label plus each wrapped description line is
      // the real count.
      lines = new Object[1 + wrapped.size()];
      lines[0] = getLabel(false, -1);
      System.arraycopy(descLines, 0, lines, 1, descLines.length);
      extra.put(new Integer(0), new Integer(getNameColor(false)));
      break;
    }
    case 2:
    {
      Vector wrapped;
      Object[] descLines = new Object[(wrapped = Dice.wrapMarkup(buildDescription(), width, Config.font)).size()];
      wrapped.copyInto(descLines);
      // Layout: name at 0, binding text at 1, description from 2, then the price or an empty line
      // last.
      lines = new Object[3 + wrapped.size()];
      System.arraycopy(descLines, 0, lines, 2, descLines.length);
      lines[0] = getLabel(false, -1);
      lines[1] = (this.bound ? "Был обязательный" : "Без обязательств");
      extra.put(new Integer(0), new Integer(getNameColor(false)));
      // Without showStats the price row is still present but empty, so the row count matches
      // measure either way.
      if (showStats)
        lines[(2 + descLines.length)] = new StringBuffer().append("Цена:").append(this.price).toString();
      else {
        lines[(2 + descLines.length)] = "";
      }
      break;
    }
    case 99:
      lines[0] = getLabel(false, -1);
      extra.put(new Integer(0), new Integer(getNameColor(false)));
      break;
    // Lines are filled in the same order measure counts them: item, slot, optional charge, stat
    // line, stat pairs, optional set bonus, level, optional price.
    case 3:
    {
      int attrCol = 0;
      int lineIdx = 0;
      lines[0] = this;
      extra.put(new Integer(0), new Integer(getNameColor(false)));
      lineIdx++;

      String slotName = slotNames[this.slot];
      // For the weapon slot the slot name is replaced by the weapon type from stat 30, e.g. a
      // value of 1 picks the second weaponTypes entry.
      if (this.slot == 7)
	slotName = weaponTypes[getEnchantValue((byte)30)];
      lines[1] = new StringBuffer().append(slotName).append(this.bound ? "     Был обязательный" : "     Без обязательств").toString();
      lineIdx++;
      // Charge is shown only when maxCharge is positive, matching the extra row measure adds in
      // that case.
      if (this.maxCharge > 0)
      {
	lines[2] = new StringBuffer().append("Автономность:").append(this.charge).append("/").append(this.maxCharge).toString();
	lineIdx++;
      }
      String statLine;
      // Weapons show stat 22 then stat 21 joined by "-"; other slots show stat 20. getEnchantValue
      // returns 0 for a missing stat.
      if (this.slot == 7)
      {
        statLine = new StringBuffer().append("Боевые:").append(getEnchantValue((byte)22)).append("-").append(getEnchantValue((byte)21)).toString();
      }
      else {
        statLine = new StringBuffer().append("Защита:").append(getEnchantValue((byte)20)).toString();
      }
      lines[lineIdx] = statLine;
      lineIdx++;
      // Named stats are laid out two per line
      String currentLabel = "";
      // enchants must not be null here; a value of 0 adds only the stat name with no number.
      for (int j = 0; j < this.enchants.length; j++)
      {
	if (this.enchants[j][0] <= 12)
	  {
          g.setColor(7399792);
          String entry = new StringBuffer().append(currentLabel).append(enchantNames[(this.enchants[j][0] - 1)]).toString();
	  int entryWidth = Config.font.stringWidth(entry);
          if (this.enchants[j][1] > 0)
	  {
            g.setColor(7399792);
            entry = new StringBuffer().append(entry).append("+").append(this.enchants[j][1]).toString();
          }
          else if (this.enchants[j][1] < 0)
	  {
            g.setColor(16742263);
            entry = new StringBuffer().append(entry).append(String.valueOf(this.enchants[j][1])).toString();
          }
	  // Even-numbered stats are held with five spaces of padding; the odd one completes the line.
	  // Example: A+3, B-1, C+2 give "A+3     B-1", then C+2 alone after the loop.
	  if (attrCol % 2 == 0)
	  {
	    entryWidth = Config.font.stringWidth(entry);
            currentLabel = new StringBuffer().append(entry).append("     ").toString();
          }
	  else {
            extra.put(new Integer(lineIdx), new Integer(7399792));
            lines[lineIdx] = entry;
            lineIdx++;

            currentLabel = "";
          }
          attrCol++;
	}
      }
      // An odd number of named stats leaves one held entry that is emitted as its own line.
      if (attrCol % 2 != 0)
      {
        extra.put(new Integer(lineIdx), new Integer(7399792));
        lines[lineIdx] = currentLabel;
        lineIdx++;
      }
      if (this.setBonus != null)
      {
        extra.put(new Integer(lineIdx), new Integer(this.setColor));
        lines[lineIdx] = this.setBonus;
        lineIdx++;
      }
      // This line is coloured red when the player's level is below requiredLevel; otherwise it has
      // no extra colour.
      lines[lineIdx] = new StringBuffer().append("Нужно для сортировки:").append(this.requiredLevel).toString();
      // The level line is red when the player's level is below the required level.
      if (this.requiredLevel > Dice.player.level)
	extra.put(new Integer(lineIdx), new Integer(16711680));
      lineIdx++;
      // The price line, when shown, is the last row and is drawn yellow.
      if (showStats)
      {
        lines[lineIdx] = new StringBuffer().append("Цена:").append(this.price).toString();
	extra.put(new Integer(lineIdx), new Integer(16776960));
      }

      break;
    }
    }
    // Draws the collected lines with their per-line colours at the resolved position.
    Config.drawMenu(g, x, y, lines, extra, null, 0);
  }

  /**
   * Linear search returning the value of the first pair whose type matches, or 0 if none does;
   * enchants must be non-null.
   */
  public final short getEnchantValue(byte attrType)
  {
    for (int i = 0; i < this.enchants.length; i++)
      if (this.enchants[i][0] == attrType)
        return this.enchants[i][1];
    return 0;
  }

  /**
   * Creates a kind -1 placeholder that remembers only which slot it stands for; getLabel gives it
   * fixed text.
   */
  public static Item createSlotItem(byte slotIndex)
  {
    Item item;
    (item = new Item((byte)-1)).slot = slotIndex;
    return item;
  }

  /**
   * Items of different kinds never match; kinds 99 and -1 never match, not even the same object.
   */
  public final boolean equals(Object other)
  {
    if ((other != null) && ((other instanceof Item)))
    {
      Item o;
      if ((o = (Item)other).kind != this.kind)
	return false;
      switch (o.kind) {
      case 1:
	// Named items match by name; this throws if the other item's name is null.
	return o.name.equals(this.name);
      case 0:
        if (o.itemId == this.itemId) return true;
        return false;
      // Kind 2 matches on itemId alone: the case continues into the kind 3 test, which cannot pass
      // once the ids differ.
      case 2:
	if (o.itemId == this.itemId)
	  return true;
      case 3:
        if ((o.itemId == this.itemId) && (o.subId == this.subId)) return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Loads the "equips" tile set on first call and reuses it afterwards.
   */
  private static TileSet getEquipIcons()
  {
    if (equipIcons == null)
      equipIcons = Dice.loadTileSet("equips");
    return equipIcons;
  }

  /**
   * Writes a type byte then kind-specific fields: 1 for money (price), 2 for kind 0, 3 for kind 1,
   * 4 for kind 2, 5 for equipment. The count is cast to a byte, so stack counts above 127 wrap to
   * negative values. An unknown kind writes nothing.
   */
  public static byte[] serialize(Item item)
  {
    // Stays null if writing throws, so callers get null on failure.
    byte[] bytes = null;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);

    try
    {
      // Money writes only its price; equipment writes itemId and subId but no count.
      switch (item.kind) {
      case 1:
        dos.writeByte(3);
        dos.writeUTF(item.name);
        dos.writeByte((byte)item.count);
        break;
      case 0:
        dos.writeByte(2);
        dos.writeInt(item.itemId);
        dos.writeByte((byte)item.count);
        break;
      case 2:
	dos.writeByte(4);
        dos.writeInt(item.itemId);
        dos.writeByte((byte)item.count);
	break;
      case 3:
	dos.writeByte(5);
        dos.writeInt(item.itemId);
        dos.writeInt(item.subId);
	break;

      case 99:
        dos.writeByte(1);
        dos.writeInt(item.price);
      }

      // The return inside try still runs the finally block, so the stream is closed on success as
      // well.
      bytes = bos.toByteArray();
      return bytes;
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        dos.close();
      } catch (Exception e) {
      }
    }
    return bytes;
  }

  public static Item deserialize(byte[] data)
  {
    // Returns null if the type byte is unknown or if reading fails before an item is built.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    Item item = null;
    try {
      byte type = in.readByte();
      // One byte after the type is read and discarded before the fields.
      in.readByte();
      switch (type) {
      case 2:
        item = Pet.readItem(in, (byte)0);
        break;
      case 3:
        item = Pet.readItem(in, (byte)1);
        break;
      case 4:
        item = Pet.readItem(in, (byte)2);
        break;
      case 5:
        item = Pet.readItem(in, (byte)3);
	break;

      case 1:
        // For money one more byte is discarded; the item is created before the price is read, so a
        // failed read returns money with price 0.
        in.readByte();
        item = new Item((byte)99);
        item.price = in.readInt();
      }

    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        in.close();
      } catch (Exception e) {
      }
    }
    return item;
  }

  /**
   * The command is sent to the server before any local change, with usage type 3 for a
   * SpeechBubble target and 1 otherwise.
   */
  public final void use(BattleUnit target)
  {
    int usageType;
    if ((target instanceof SpeechBubble))
      usageType = 3;
    else {
      usageType = 1;
    }
    Dice.sendCommand(this, (byte)usageType, 1);
    if (this.kind == 0)
    {
      Item usable = this;
      // One use consumes one from the stack whatever the effect is.
      usable.count -= 1;
      // Vector.removeElement removes the first element equal by equals, which for kind 0 is the
      // first stack with the same itemId.
      if (usable.count <= 0)
        Dice.player.getItemList(this.kind).removeElement(this);
      // Healing is applied after the stack is updated, so the last unit still heals even though it
      // has left the list.
      int[] amounts; if ((amounts = getEffectAmounts())[0] != 0)
      {
        target.healHp(amounts[0]);
      }
      if (amounts[1] != 0)
	target.healMp(amounts[1]);
      return;
    }
    // A kind 2 item closes the current screen only when a menu is active, menuState is 6 and the
    // usage type is 1.
    if ((this.kind != 2) || (Dice.activeMenu < 0) || (Dice.menuState != 6) || (usageType != 1)) return;
    Dice.setScreen((Config) null);
  }

  /**
   * Returns {hp, mp}; type 0 fills only hp, type 1 only mp, type 2 both with the same value, e.g.
   * {2, 50} gives {50, 50}.
   */
  public final int[] getEffectAmounts()
  {
    int[] amounts = new int[2];
    // A missing effect or an unknown type leaves both amounts at 0, so use applies no healing.
    if (this.effect != null)
      switch (this.effect[0]) {
      case 0:
	amounts[0] = this.effect[1]; break;
      case 1:
	amounts[1] = this.effect[1]; break;
      case 2:
	amounts[0] = this.effect[1];
	amounts[1] = this.effect[1];
      }
    return amounts;
  }
}
