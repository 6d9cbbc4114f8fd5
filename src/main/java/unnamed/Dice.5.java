/*
 * Runs the shared static state of a full-screen canvas game: it times resync requests and unit
 * cooldowns, serialises values into typed packets, keeps player status tables, draws status icons
 * and scrolls chat messages through a strip at the bottom of the screen. updateChat pulls unshown
 * messages from events and then completedTasks, wraps them into labels and advances chatScrollY,
 * which drawChat reads to place each line. sendPacket either sends a packet now through
 * Config.send or puts it on PacketSender.outgoing. Timers run on frameTime, and any frame shorter
 * than 75 counts as 75.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: chat ticker, packet serialization, status icons and message queues.
public final class Dice
  extends FullCanvas
  implements Runnable
{
  public static boolean running = false;
  
  public static Dice instance;
  
  public static Display display;
  
  public static Config currentMenu;
  
  private static boolean loaded;
  
  public static long frameTime;
  
  /**
   * Running total of frame time, at least 75 per frame, that tickFrameTimers compares against
   * 10000.
   */
  private static short simSpeed;
  
  public static long timeStamp;
  
  public static Controller audioPlayer;
  
  public static Pet player;
  
  public static short cellWidth;
  
  public static short cellHeight;
  
  public static short screenWidth;
  
  public static Hashtable cache = new Hashtable();
  
  public static short cursorRow = 0;
  
  private static int highlightColor = 16776960;
  
  private static int selectionIndex = 0;
  
  public static short currentLevel = -1;
  
  public static Actor[] units = null;
  
  /**
   * Keyed by Integer object id; the value is the time left before the matching unit in units is
   * started again. A value of -2 restarts the unit without moving it.
   */
  public static Hashtable cooldowns = new Hashtable();
  
  private static int animFrame = 0;
  
  private static int[][] cellGrid = null;
  
  private static int[] levelColors = new int[]{16711680, 16740864, 16776960, 65280, 8421504};
  
  public static Hashtable idCache = new Hashtable();
  
  public static Hashtable playerNames = new Hashtable();
  
  public static Image[] tileImages = null;
  
  /**
   * Per-icon state, indexed 0 to 2 like iconWidths, iconTimeouts and tileImages; 0 hides the icon
   * and 1 draws it.
   */
  private static byte[] channelStates = new byte[3];
  
  public static short[] iconWidths = new short[3];
  
  private static long[] iconTimeouts = new long[3];
  
  private static long[] iconDurations = new long[3];
  
  /**
   * Parallel to keyCodes: sendRecordTable pairs entry i of each array, so both must keep the same
   * length of 8.
   */
  public static byte[] recordKinds = new byte[]{1, 1, 1, 2, 2, 2, 2, 2};
  
  public static byte[] keyCodes = new byte[]{3, 7, 8, 5, 15, 13, 4, 9};
  
  /**
   * Queues of ItemInfo chat messages; intData[4] marks whether a message has already been shown.
   */
  public static Vector events = new Vector();
  
  public static Vector completedTasks = new Vector();
  
  /**
   * Wrapped lines of the chat message now scrolling; null means no message is on screen and the
   * next one may be taken.
   */
  private static String[] labels = null;
  
  private static boolean chatActive = false;
  
  private static int chatColor;
  
  private static int chatScrollY;
  
  private static int chatTicks;
  
  public static boolean demoMode;
  
  public static boolean finished;
  
  public static byte difficulty;
  
  public static int lastPressedKey;
  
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
   * Does nothing unless Config.debugMode is set. With 75-unit frames, simSpeed passes 10000 on the
   * 134th call (134 × 75 = 10050).
   */
  private static void tickFrameTimers()
  {
    if (!Config.debugMode) {
      return;
    }
    boolean needsReset = false;
    // Resync after 10 seconds of accumulated time or when the player drifts from its anchor
    if (((simSpeed = (short)(int)(simSpeed + (frameTime < 75L ? 75L : frameTime))) > 10000) || (
      Math.abs(player.anchorX - player.x) > 50) || (
      Math.abs(player.anchorY - player.y) > 50) || 
      player.level != currentLevel) {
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
      int count = amount;
      byte op = action;
      Item target = item;
      Packet packet;
      (packet = new Packet((byte)33)).writeByte(op);
      switch (target.kind)
      {
      case 0: 
        packet.writeByte((byte)0);
        packet.writeInt(target.itemId);
        packet.writeInt(count);
        break;
      case 1: 
        packet.writeByte((byte)1);
        packet.writeString(target.name);
        packet.writeInt(count);
        break;
      case 2: 
        packet.writeByte((byte)2);
        packet.writeInt(target.itemId);
        packet.writeInt(count);
        break;
      case 3: 
        packet.writeByte((byte)3);
        packet.writeInt(target.itemId);
        packet.writeInt(target.subId);
        break;
      default:
        break;
      }
      Packet sent = packet;
      packet.finish();
      Config.send(sent);
      result = sent.size;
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
          Packet longOut = packet;
          // Tag 21 marks a long[], and each element takes 8 bytes.
          packet.writer.writeByte(21);
          if ((longs = (long[])value) == null)
          {
            longOut.writer.writeByte(0);
            longOut.writer.writeByte(0);
          }
          else
          {
            longOut.writer.writeByte((byte)(longs.length >> 8));
            longOut.writer.writeByte((byte)longs.length);
            for (int j = 0; j < longs.length; j++)
            {
              longOut.writer.writeByte((byte)(int)(longs[j] >> 56));
              longOut.writer.writeByte((byte)(int)(longs[j] >> 48));
              longOut.writer.writeByte((byte)(int)(longs[j] >> 40));
              longOut.writer.writeByte((byte)(int)(longs[j] >> 32));
              longOut.writer.writeByte((byte)(int)(longs[j] >> 24));
              longOut.writer.writeByte((byte)(int)(longs[j] >> 16));
              longOut.writer.writeByte((byte)(int)(longs[j] >> 8));
              longOut.writer.writeByte((byte)(int)longs[j]);
            }
          }
          // Array branches write to the writer directly, so they must raise itemCount themselves
          // as the typed write methods do.
          longOut.itemCount++;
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
          Packet shortOut = packet;
          // Tag 22 marks a short[], and each element takes 2 bytes.
          packet.writer.writeByte(22);
          if ((shorts = (short[])value) == null)
          {
            shortOut.writer.writeByte(0);
            shortOut.writer.writeByte(0);
          }
          else
          {
            shortOut.writer.writeByte((byte)(shorts.length >> 8));
            shortOut.writer.writeByte((byte)shorts.length);
            for (int k = 0; k < shorts.length; k++)
            {
              shortOut.writer.writeByte((byte)(shorts[k] >> 8));
              shortOut.writer.writeByte((byte)shorts[k]);
            }
          }
          shortOut.itemCount++;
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
          Packet boolOut = packet;
          // Tag 17 marks a boolean[], and each flag takes one byte, 1 or 0.
          packet.writer.writeByte(17);
          if ((flags = (boolean[])value) == null)
          {
            boolOut.writer.writeByte(0);
            boolOut.writer.writeByte(0);
          }
          else
          {
            boolOut.writer.writeByte((byte)(flags.length >> 8));
            boolOut.writer.writeByte((byte)flags.length);
            for (int m = 0; m < flags.length; m++) {
              boolOut.writer.writeByte(flags[m] ? 1 : 0);
            }
          }
          boolOut.itemCount++;
        }
        else
        {
          Packet out;
          if ((value instanceof Character))
          {
            char c = ((Character)value).charValue();
            out = packet;
            // Tag 3 marks a single char; shifting by '\b' is a shift by 8, so the high byte is
            // written first.
            packet.writer.writeByte(3);
            out.writer.writeByte((byte)(c >> '\b'));
            out.writer.writeByte((byte)c);
            out.itemCount++;
          }
          else if ((value instanceof char[]))
          {
            char[] chars;
            Packet charOut = packet;
            // Tag 19 marks a char[], and each char takes 2 bytes.
            packet.writer.writeByte(19);
            if ((chars = (char[])value) == null)
            {
              charOut.writer.writeByte(0);
              charOut.writer.writeByte(0);
            }
            else
            {
              charOut.writer.writeByte((byte)(chars.length >> 8));
              charOut.writer.writeByte((byte)chars.length);
              for (int n = 0; n < chars.length; n++)
              {
                charOut.writer.writeByte((byte)(chars[n] >> '\b'));
                charOut.writer.writeByte((byte)chars[n]);
              }
            }
            charOut.itemCount++;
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
              out = packet;
              // Tag 23 marks a String[]; null entries are written as empty strings with writeUTF.
              packet.writer.writeByte(23);
              if ((strings = (String[])value) == null)
              {
                out.writer.writeByte(0);
                out.writer.writeByte(0);
              }
              else
              {
                out.writer.writeByte((byte)(strings.length >> 8));
                out.writer.writeByte((byte)strings.length);
                for (int s = 0; s < strings.length; s++) {
                  out.writer.writeUTF(strings[s] == null ? "" : strings[s]);
                }
              }
              out.itemCount++;
            }
          }
        }
      }
      // The packet is finished before it is queued, so a queued packet is already complete.
      packet.finish();
      if (queue)
      {
        packet.key = queueKey;
        Packet queued = packet;
        // A packet is queued only if an equal one is not already waiting or sent and a connection
        // exists. Either way the caller gets -1, the same value as an IOException.
        if ((!PacketSender.outgoing.contains(queued)) && (!PacketSender.sentPackets.contains(queued)) && (
          Config.activeConnection != null)) {
          PacketSender.outgoing.addElement(queued);
        }
        return -1;
      }
      Config.send(packet);
      return packet.size;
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
   * events before completedTasks, then scrolls it one pixel per call until it has moved off the
   * top.
   */
  private static void updateChat()
  {
    if (!Config.debugMode) {
      return;
    }
    if (labels == null)
    {
      Object pending = null;
      ItemInfo message;
      if (((message = takeUnsentMessage(events)) == null) && (
        (message = takeUnsentMessage(completedTasks)) == null)) {
        if (chatActive)
        {
          // Set only when the last message finishes and nothing more is waiting.
          loaded = true;
          chatActive = false;
          return;
        }
        chatActive = false;
        return;
      }
      // The sender and the text are joined by a separator character and wrapped to 20 pixels
      // narrower than the screen. The colour is looked up in TileSet.palette using intData[3].
      labels = wrapLines(new StringBuffer().append(message.stringData[0]).append("\uff1a").append(message.stringData[1]).toString(), screenWidth - 20, Config.font);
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
    if (chatScrollY > labels.length * Config.font.getHeight()) {
      labels = null;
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
    idCache.put(playerId, new String[] { name, "Offline", String.valueOf(level) });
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
    if ((status = (String[])idCache.get(key)) != null)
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
      Object current = null;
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
   * The icon must be 0 to 2 and tileImages must be loaded, because the reserved width is read from
   * the icon's image.
   */
  public static void activateIcon(byte icon)
  {
    channelStates[icon] = 1;
    iconTimeouts[icon] = 300000L;
    iconDurations[icon] = 300000L;
    iconWidths[icon] = ((short)tileImages[icon].getWidth());
  }
  
  public static void deactivateIcon(byte icon)
  {
    channelStates[icon] = 0;
    iconTimeouts[icon] = 0L;
    iconDurations[icon] = 0L;
    iconWidths[icon] = 0;
  }
  
  // Icons are laid out from the right edge; state 1 means the icon is currently drawn
  private static void drawIcons(Graphics graphics)
  {
    // Each active icon reserves its width plus 2 pixels, leftwards from the right edge. With
    // widths 16 and 20, the icons sit at screenWidth-18 and screenWidth-40. Anchor 20 is TOP|LEFT.
    int offset = 0;
    for (int j = 0; j < channelStates.length; j++) {
      if (channelStates[j] != 0)
      {
        offset += iconWidths[j] + 2;
        if (channelStates[j] == 1) {
          graphics.drawImage(tileImages[j], screenWidth - offset, 0, 20);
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
    if (labels != null)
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
      int count = labels.length;
      for (int line = 0; line < count; line++)
      {
        int y;
        // Lines more than one font height above the strip, or below the screen, are skipped.
        if (((y = top - chatScrollY + line * Config.font.getHeight()) <= maxY)&&(y >= minY))
        {
          graphics.setColor(chatColor);
          graphics.drawString(labels[line], 9, y, 20);
        }
      }
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }
  
  /**
   * In demo mode with debug on, key 10 sends a type 44 packet with the last pressed key. Its final
   * byte is 0 for difficulty 1 and 1 for difficulty 0, and nothing is sent for other difficulties.
   * Outside demo mode, after the game is finished, or at difficulty 0, keys 11 and up run the
   * entries of localizedMenuA, key 4 sends a touch command, key 9 opens a new menu and the player
   * reads input. Otherwise only localizedMenuB commands are handled.
   */
  private static void sendPendingRequests()
  {
    if (demoMode)
      if (Config.debugMode)
        if (wasKeyPressed(10, true))
          if (!player.pendingStand) {
            if (!finished) {
              if (difficulty == 1)
              {
                Object[] args;
                int i = 44;
                sendPacket((byte)44, args = new Object[] { new Integer(lastPressedKey), new Integer(0), new Byte((byte)0) }, false, 0L);
              }
              else if (difficulty == 0)
              {
                Object[] args;
                int i = 44;
                sendPacket((byte)44, args = new Object[] { new Integer(lastPressedKey), new Integer(0), new Byte((byte)1) }, false, 0L);
              }
            }
          }
    if ((!demoMode) || (finished) || (difficulty == 0))
    {
      for (int j = 0; j < localizedMenuA.length; j++)
      {
        String command;
        if (wasKeyPressed(11 + j, true)) {
          // An empty entry means that key has no command.
          if (!(command = localizedMenuA[j]).equals(""))
          {
            Config config;
            (config = new Config((byte)3)).handleCommand(command);
          }
        }
      }
      if (wasKeyPressed(4, true)) {
        // The touch command is sent only for a positive Actor.emptyId.
        if (Actor.emptyId > 0)
        {
          Object[] args;
          int k = 81;
          sendPacket((byte)81, args = new Object[] { new StringBuffer().append("touch ").append(String.valueOf(Actor.emptyId)).toString() }, false, 0L);
        }
      }
      if (wasKeyPressed(9, true))
      {
        Config config;
        setScreen(config = new Config((byte)3));
      }
      if (player != null) {
        player.updateInput();
      }
    }
    else
    {
      for (int j = 0; j < localizedMenuB.length; j++)
      {
        String command;
        if (wasKeyPressed(11 + j, true)) {
          if (!(command = localizedMenuB[j]).equals(""))
          {
            Config config;
            (config = new Config((byte)3)).handleCommand(command);
          }
        }
      }
    }
  }
}
