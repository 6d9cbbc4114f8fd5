/*
 * Static helpers for a full-screen canvas: they detect when the player walks onto a resource spot,
 * load and look up tile sets, lay out and draw text, and supply UTF and random-number utilities.
 * All state is held in static fields, so every call sees the same player, map tables, caches and
 * clock. checkResourceTriggers relies on commandQueue, bonusSpawns, frameSets, player and lastTick
 * having been set first, and it passes the prompt it builds to enqueueEvent. wrapMarkup produces
 * segments of the form {line index, colour or null, text, x offset}; drawSegment draws these and
 * countGroups counts them by line.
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
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pip.iTimesMIDlet;

public final class Dice extends FullCanvas implements Runnable
{

    public static boolean running = false;
    /**
     * Tick counter; spotBounds divides it by 5 and takes the remainder mod 2, so the animation
     * frame changes every 5 ticks.
     */
    public static long lastTick;
    public static Pet player;
    public static short cellWidth;
    public static short cellHeight;
    public static Hashtable cache2 = new Hashtable();
    public static boolean inChat;
    private static byte[][] dataBuffer;
    public static byte selectedSlot;
    /**
     * Chooses the drawOutlinedText style: 2 is shadowed, 3 is plain, and any other value,
     * including the default 1, draws an outline.
     */
    private static byte renderMode = 1;
    private static int frameDelay = 30;
    private static int[] colorPalette = {255, 16752640};
    private static int frameCounter = 0;
    private static short[][] mapData;
    private static Actor[] activeObjects = null;
    public static Actor[] units = null;
    private static int[][] bonusSpawns = null;
    /**
     * Flat list of 4-short records; queueLength counts shorts, not records.
     */
    private static short[] commandQueue = null;
    private static int queueLength = 0;
    /**
     * Also used as the gap sequence for sortTriples, which reads it from index 17 at most down to
     * index 0, where the gap is 1.
     */
    private static int[] scoreThresholds = {1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927,
            204585, 460316, 1035711, 2330349};
    private static Graphics screenGraphics;
    private static int bonusCount;
    static Hashtable effectCache = new Hashtable();
    private static TileSet[] tileSets = null;
    /**
     * Fallback for getSprite when findEntry has nothing; its five slots match type values 0 to 4.
     */
    static public TileSet[] equipSlots = new TileSet[5];
    static public byte[] buffer = new byte[64];
    public static Object slots[] = new Object[5];
    public static Image backImage;
    public static TileSet[] frameSets;
    private static LcgRandom clock;
    private static byte markers[];
    private static byte grid[][];
    private static byte animStep;

    /** Opens a gathering prompt when the player steps onto a resource spot. */
    private static void checkResourceTriggers()
    {
        // Walks the queue one record of four shorts at a time and acts only on code 4, whose
        // second short indexes bonusSpawns.
        if (commandQueue == null)
            return;
        for (int i = 0; i < queueLength; i += 4)
        {
            switch (commandQueue[i])
            {
                case 4:
                {
                    short spot = commandQueue[i + 1];
                    int[] spotRect = spotBounds(spot);
                    int[] previous = player.getPreviousBounds();
                    // Fires only when the player crosses into the spot: the previous bounds miss
                    // it and the current bounds hit it. Standing still on a spot therefore does
                    // not raise a new prompt every tick.
                    if (!rectsIntersect(spotRect[0], spotRect[1], spotRect[2], spotRect[3],
                            previous[0], previous[1], previous[2], previous[3]))
                    {
                        int[] current = player.getBounds();
                        if (rectsIntersect(spotRect[0], spotRect[1], spotRect[2], spotRect[3],
                                current[0], current[1], current[2], current[3]))
                        {
                            player.setState((byte) 0, false);
                            ChatMessage message = new ChatMessage(12, 4, 0);
                            message.intData[0] = bonusSpawns[spot][0];
                            message.intData[1] = bonusSpawns[spot][5];
                            message.intData[2] = bonusSpawns[spot][7];
                            int skillLevel = 0;
                            short skill = player.skillLevels[bonusSpawns[spot][4]];
                            // The level is one more than the index of the first threshold that is
                            // at least the skill value. A skill of -1 leaves the level at 0.
                            if (skill != -1)
                            {
                                for (int j = 0; j < Pet.skillThresholds.length; j++)
                                {
                                    if (Pet.skillThresholds[j] >= skill)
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
                            message.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
                            // Grade 0 selects the first prefix and adds the extra closing line. A
                            // nonzero field 5 appends the parenthesised note. The resource name is
                            // looked up at field 7 minus 15. The text is wrapped to 122 pixels.
                            message.stringData = wrapLines(new StringBuffer()
                                    .append(message.intData[3] == 0 ? "\u0420\u0435\u0441\u044b "
                                    : "\u0421\u043e\u0431\u0440\u0430\u0442\u044c \u0440\u0435\u0441\u044b ")
                                    .append(GameText.resourceNames[message.intData[2] - 15])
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
        bounds[1] = (data[2] + 1) * cellHeight - frameSets[frameSetIndex(data[4])].frameHeight((int) (lastTick / 5L % 2L))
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
		for(int i1 = i; i1 < s.length; i1++) {
			int k1 = ((Integer)((Object[])s[i1])[0]).intValue();
			if(j == -1) {
				groups = 1;
				j = k1;
			}else if (j != k1) {
				groups++;
				j = k1;
             }
            if(groups == p + 1) {
				l = i1 - i;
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
		if(cache2.containsKey(key)) {
			String valueInCache;
			if((valueInCache = (String) cache2.get(key)) == null || valueInCache.trim().length() == 0)
				if(value == null)
					cache2.put(key, "");
				else
					cache2.put(key, value);
		} else
        if(writeToDisk)
			if(value == null || value.trim().length() == 0){
                cache2.put(key, "");
            }else{
				cache2.put(key, value);
            }
	}

	public static void showMessage(int textCode, int x, int y, int align, String message)
    {
		// Stops the player and drops any queued moves before the message is queued.
		player.setState((byte) 0, true);
		player.moveQueue = null;
		ChatMessage chatMsg = new ChatMessage(37, 5, 1);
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
		return (TileSet) effectCache.get(key);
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
                    // equipSlots entry.
                    if(type >= 0 && type < Dice.equipSlots.length){
                        return Dice.equipSlots[type];
                    }else{
                        return null;
                    }
                }
	}
	
	public static void drawSegment(Graphics g, Object[] line, Font font, int x, int y, int line0, int color)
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
		// Passing -1 for line0 uses the segment's own line index. Any other value forces that row,
		// and the row is multiplied by Config.lineHeight.
		g.drawString(text, x + lineX, y + (line0 != -1 ? line0 : lineIndex) * Config.lineHeight, Graphics.LEFT | Graphics.TOP);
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
			char c1 = text.charAt(i);
			if(c1 == '<')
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
			char c2;
			if((c2 = text.charAt(i)) != '\n')
				line = new StringBuffer().append(line).append(c2).toString();
			// A segment is closed when the next character might no longer fit (Config.cjkCharWidth
			// is kept in reserve), on a newline, or at the last character. Only this path advances
			// lineIndex and resets the width.
			if(currentWidth + font.stringWidth(line) + Config.cjkCharWidth < maxWidth && c2 != '\n' && i != text.length() - 1)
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
					// its width counts both characters.
					if(",.?:\"!;，。？：“”！；".indexOf(c) >= 0)
                    {
						w += font.charWidth(text.charAt(i - 1));
						i--;
					}
					String line2 = text.substring(endOfLine, i);
					result.addElement(line2);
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
			String lastLine = text.substring(endOfLine);
			result.addElement(lastLine);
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
		short tempData[] = null;
		int len = count;
		int starti;
		// Picks the largest starting gap from index 7 up while the next gap is at most count/9. A
		// count of 9000 (limit 1000) stops at index 8, gap 1577, and a gap larger than count
		// simply does nothing.
		for(starti = 7; starti < 17 && scoreThresholds[starti] <= len / 9; starti++) {
		}

		for(; starti >= 0; starti--)
        {
			int step = scoreThresholds[starti];
			for(int idx = step; idx < len; idx++)
            {
				tempData = new short[3];
				// Records are four shorts wide, so index idx starts at short idx*4.
				int offset = idx << 2;
				tempData[0] = data[offset];
				tempData[1] = data[offset + 1];
				tempData[2] = data[offset + 2];
				int position;
				for(position = idx - step; position >= 0; position -= step)
                {
					short currData[] = new short[3];
					offset = position << 2;
					currData[0] = data[offset];
					currData[1] = data[offset + 1];
					currData[2] = data[offset + 2];
					// Orders by the third short. Ties are broken by the difference of
					// resolveNegativeIndex on each record.
					int cmp = currData[2] != tempData[2] ? ((int) (currData[2] - tempData[2])) : resolveNegativeIndex(currData) - resolveNegativeIndex(tempData);
					if(cmp <= 0)
						break;
					// Addition binds tighter than the shift, so this is (position + step) * 4.
					int target = position + step << 2;
					data[target] = data[offset];
					data[target + 1] = data[offset + 1];
					data[target + 2] = data[offset + 2];
				}
				offset = position + step << 2;
				data[offset] = tempData[0];
				data[offset + 1] = tempData[1];
				data[offset + 2] = tempData[2];
			}

		}
	}
	
	private static boolean isTileFree(byte tileIdx, int i1)
    {
		// A negative index always counts as free.
		if(i1 < 0)
			return true;
		TileSet tileset = tileSets[tileIdx];
		byte walkability = tileset.attributes[i1];
		// Bit 0x80 of the tile's attribute byte marks it as blocked.
		if((walkability & 0x80) != 0)
			return false;
		return true;
    }
    
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
		// Outlines in colour 0 when renderMode selects the outline style.
		drawOutlinedText(g, text, x, y, anchor, color, 0);
	}
	
	public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int color, int outlineColor) {
		if(Dice.renderMode == 2) {
			Config.drawShadowedString(g, s, x, y, anchor, color);
		} else if(Dice.renderMode == 3) {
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
			String s = dis.readUTF();
			return s;
		}catch(IOException ex){
            
        }
        // Null is returned when the bytes are too short for their length prefix or otherwise
        // unreadable.
        return null;
	}
	
	public static boolean chance(int percent)
    {
		int rand = clock.nextInt(100);
		// Succeeds whenever the draw from clock.nextInt(100) is at most percent.
		if(rand <= percent)
			return true;
		return false;
	}
	
	public static int randomInRange(int min, int max)
    {
		// The remainder can be negative, so its sign is dropped. For min 3 and max 7 the remainder
		// falls in -4..4, becomes 0..4, and the result is 3..7.
		int rand = clock.nextInt() % (max - min + 1);
		if(rand < 0)
			rand = -rand;
		return min + rand;
	}
	
	private static int indexOfMarker()
    {
		// Returns the first index in markers holding animStep, or -1 if none does.
		for(int i = 0; i < markers.length; i++)
			if(markers[i] == animStep)
				return i;

		return -1;
	}
	
	private static int[] findMarker()
    {
		// Scans grid row by row for the first cell equal to animStep.
		for(int i = 0; i < grid.length; i++)
        {
			for(int j = 0; j < grid[i].length; j++)
				if(grid[i][j] == animStep){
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
}
