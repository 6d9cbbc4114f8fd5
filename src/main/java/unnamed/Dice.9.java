/*
 * Loads one stage from a map file held as bytes in effectCache and keeps the whole stage in static
 * fields that other code reads. loadMap reads a header that depends on the first byte: 0 means
 * shape records drawn into a cell grid, 1 means a run-length-packed grid. It then reads paths,
 * units, named objects, bonus spawns and hotspots, and resets the camera limits and queues. For
 * mode 0, buildCells draws the shape records into cellData over a window of pressCount by
 * heightLimit cells that starts at dotOffsetX/dotOffsetY, and it merges each cell through
 * setCellFlags. centerView picks a new window origin from the view position and rebuilds when that
 * origin changes. effectCache, player, tileSets and the sprite caches must be filled before
 * loadMap runs.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * Game Instance
 */
public final class Dice extends FullCanvas implements Runnable {
    //	臨時使用的全域變數

    private static int randomSeed; //遊戲亂數
    //	格線資料(地圖格線)
    private static byte[][] cellData;

    /**
     * Decoration tile index for each cell of the loaded window; buildCells fills it at random when
     * the base tile set has children, and sets it to null otherwise.
     */
    private static byte[][] dataBuffer; //底圖貼圖
    //	私有的============================================
    private static byte[] colorTable;

    /**
     * Mode 0 shape records, each holding type, color, x, y, width and height in cells; buildCells
     * uses them up and then sets this to null.
     */
    private static short[][] mapData;

    /**
     * Holds the map name read from the header; the entry message at the end of loadMap shows it.
     */
    private static String playerName = "";
    /**
     * First byte of the map file: 0 builds cells from shape records, 1 reads a stored cell grid.
     */
    private static byte renderMode2 = 0;
    /**
     * Triples of unsigned bytes from the shared part of the map file, one row per record.
     */
    private static short layerData[][] = null;
    private static byte nameIndex = 0;
    /**
     * Named objects of the current map, also reachable by objectId through cacheTable.
     */
    private static Actor[] activeObjects = null;

    /**
     * Map units in file order; each unit's badgeType holds its own index here.
     */
    public static Actor[] units = null;
    private static Hashtable cacheTable = new Hashtable();

    private static int collision_Switch4Sprite = 0;

    /**
     * One row per hotspot: cell x, cell y, a short, two unsigned bytes, pixel x, pixel y and a
     * zero slot; hotspotTexts runs in parallel by index.
     */
    private static short[][] collisionMap = null;
    private static String[] hotspotTexts = null;

    /**
     * Eight ints per bonus spawn record, unpacked in loadMap.
     */
    private static int[][] bonusSpawns = null;

    /**
     * Allocated at the end of loadMap, with commandCount set to its length.
     */
    private static short[] commandQueue = null;
    private static int commandCount = 0;

    public static Pet player;
    /**
     * createMapImage does nothing while this is false.
     */
    private static boolean bufferEnabled = true; //是否有mapImg

    public static boolean running = false;
    private static Image background2; //地圖影像(緩衝)
    private static Graphics screenGraphics;

    /**
     * Buffer size in cells, set by createMapImage.
     */
    private static int cellsWide; //螢幕可容納的格線數
    private static int cellsHigh;
    /**
     * Buffer size in pixels, equal to cellsWide × cellWidth and cellsHigh × cellHeight.
     */
    private static int bufferWidth; //地圖影像產寬度(relative to cellsWide)
    private static int bufferHeight;

    /**
     * Raw file bytes keyed by file name; loadMap looks up "map_<id>.m" here.
     */
    static Hashtable effectCache = new Hashtable();
    /**
     * Camera position in pixels; centerView turns it into a cell to place the load window.
     */
    public static short viewX;
    public static short viewY;
    public static Vector eventQueue = new Vector();
    public static short screenWidth; //螢幕寬
    public static short screenHeight; //螢幕高
    public static long lastTick;

    /**
     * Rebuilds all stage state from one map file. editorMode says that startX/startY are cells
     * (scaled by cell size) rather than pixels. Any failure, including a short or missing file,
     * goes out through rethrow$.
     */
    public static void loadMap(int mapId, short startX, short startY, boolean editorMode) {
        try {
            // Old stage data is cleared first, because every collection below is replaced or
            // refilled.
            clearStageData();
            // For example, mapId 3 looks up "map_3.m".
            String fileName = new StringBuffer().append("map_").append(mapId)
                    .append(".m").toString();
            // If the name has no entry, get gives null and the stream constructor throws, and the
            // catch at the end passes that on.
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream((byte[]) effectCache.get(fileName)));
            //讀取地圖資料
            if ((renderMode2 = dataInputStream.readByte()) == 0) {
                mapCols = (short) dataInputStream.readByte();
                mapRows = (short) dataInputStream.readByte();
                playerName = dataInputStream.readUTF(); //地圖名稱
                // This short is read and thrown away to stay aligned with the file layout.
                dataInputStream.readShort();
                // The seed goes into the static field after the shape records are read; buildCells
                // seeds its generator from it, so the same seed and window always give the same
                // decoration.
                int randomSeed = dataInputStream.readInt(); //亂數種子
                baseTile = dataInputStream.readByte(); //底圖編號
                short tileCount = dataInputStream.readShort(); //底圖數量
                TileSet t = getCachedSprite(new StringBuffer().append("l").append(baseTile).append(".p").toString());
                // The masks read the tile set sizes as unsigned values.
                cellWidth = (short) (t.tileWidth & 255);
                cellHeight = (short) (t.tileHeight & 255);
                // The window is the screen in cells plus loadMargin on each side. With a 176-pixel
                // screen and 16-pixel cells that is 11 + 2000 = 2011, which the clamps below cut
                // to the map size, so normally the window is the whole map.
                pressCount = screenWidth / cellWidth + (Dice.loadMargin << 1);
                heightLimit = screenHeight / cellHeight + (Dice.loadMargin << 1);

                if (pressCount > mapCols) {
                    pressCount = mapCols;
                }

                if (heightLimit > mapRows) {
                    heightLimit = mapRows;
                }

                // One row of six unsigned bytes per shape record; the comments give the meaning of
                // each field.
                short mapData[][] = new short[tileCount][6]; //底圖設定

                for (int i = 0; i < tileCount; i++) {
                    if (i < 1000) {
                        mapData[i][0] = (short) ((byte) dataInputStream.readByte() & 255); //型態(矩形/三角形)
                        mapData[i][1] = (short) ((byte) dataInputStream.readByte() & 255); //底圖
                        mapData[i][2] = (short) ((byte) dataInputStream.readByte() & 255); //X
                        mapData[i][3] = (short) ((byte) dataInputStream.readByte() & 255); //Y
                        mapData[i][4] = (short) ((byte) dataInputStream.readByte() & 255); //寬(W)
                        mapData[i][5] = (short) ((byte) dataInputStream.readByte() & 255); //高(H)
                    }
                }

                // Both fields are set only after the whole table is read, so a failed read leaves
                // the old values in place.
                Dice.mapData = mapData;
                Dice.randomSeed = randomSeed;
            } else if (renderMode2 == 1) {
                //底圖圖檔寬高
                TileSet t = getCachedSprite("stage.p");
                // In mode 1 the cell size comes from the shared "stage.p" tile set and is not
                // masked.
                cellWidth = (short) t.tileWidth;
                cellHeight = (short) t.tileHeight;
                mapCols = (short) dataInputStream.readByte();
                mapRows = (short) dataInputStream.readByte();
                playerName = dataInputStream.readUTF(); //地圖名稱
                // Mode 1 fills the whole map at once, indexed [row][column].
                cellData = new byte[mapRows][mapCols];
                // The packed grid is stored with a short length prefix, followed by exactly that
                // many bytes.
                byte[] array = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(array);
                boolean[] tmp1 = new boolean[256];
                ByteArrayOutputStream bOS4Decompressor = new ByteArrayOutputStream();
                int rt;
                for (int j = 0; j < array.length; j++) {
                    // Bytes below 208 are literal cell values and are copied as they are.
                    rt = (int) array[j] & 0xff; //還原用
                    if (rt < 208) {
                        bOS4Decompressor.write(rt);
                        tmp1[rt & 0xff] = true;
                    } else {
                        // run-length entry: repeat the next byte (rt - 205) times
                        rt -= 205;
                        // Skip the value byte so the loop goes on after it. For example, 210
                        // followed by 7 writes the value 7 five times.
                        j++;
                        byte b2 = array[j];
                        tmp1[b2 & 0xff] = true;
                        for (int i2 = 0; i2 < rt; i2++) {
                            bOS4Decompressor.write(b2);
                        }
                    }
                }
                // The unpacked bytes must number at least mapRows × mapCols, or the copy below
                // throws.
                byte[] array2 = bOS4Decompressor.toByteArray();

                for (short i = 0; i < mapRows; i++) {
                    for (short j = 0; j < mapCols; j++) {
                        // Row-major order: with 20 columns, row 2 column 3 comes from index 43.
                        cellData[i][j] = (byte) (array2[i * mapCols + j]);
                    }
                }
            }

            // From here on the layout is the same for both modes.
            short i, pathCount = dataInputStream.readShort();
            layerData = new short[pathCount][3];

            for (i = 0; i < pathCount; i++) {
                layerData[i][0] = (short) ((byte) dataInputStream.readByte() & 255);
                layerData[i][1] = (short) ((byte) dataInputStream.readByte() & 255);
                layerData[i][2] = (short) ((byte) dataInputStream.readByte() & 255);
            }
            // The count variable is reused here, now as the number of units.
            pathCount = dataInputStream.readShort();
            units = new Actor[pathCount];
            for (i = 0; i < pathCount; i++) {
                Actor cooldown = new Actor((byte) 0);
                // The actor's kind decides the record format: kind 0 is read field by field below,
                // and any other kind reads itself through load.
                if (cooldown.kind == 0) {
                    cooldown.objectId = dataInputStream.readInt();
                    cooldown.spriteId = dataInputStream.readShort();
                    cooldown.markerType = dataInputStream.readByte();
                    // Bit 0 makes the unit idle and also active; bit 7 alone makes it active.
                    cooldown.idle = (cooldown.markerType & 1) != 0;
                    cooldown.active = cooldown.idle || (cooldown.markerType & 128) != 0;
                    Integer count;
                    // cooldowns maps objectId to a count that lasts across map loads. A positive
                    // count keeps the unit inactive, and an entry of zero or less is removed.
                    if (cooldowns != null && (count = (Integer) cooldowns.get(new Integer(cooldown.objectId))) != null) {
                        if (count.intValue() > 0) {
                            cooldown.active = false;
                        } else {
                            cooldowns.remove(new Integer(cooldown.objectId));
                        }
                    }
                    cooldown.offsetTable = dataInputStream.readShort();
                    // A stored 0 means the default value 240.
                    if (cooldown.offsetTable == 0) {
                        cooldown.offsetTable = 240;
                    }
                    cooldown.cellX = dataInputStream.readByte();
                    cooldown.cellY = dataInputStream.readByte();
                    // col is the pixel x of the left edge and row is the bottom edge. For example,
                    // cellY 4 with 16-pixel cells gives 80.
                    cooldown.col = cooldown.cellX * cellWidth;
                    cooldown.row = (cooldown.cellY + 1) * cellHeight;
                    cooldown.tag = dataInputStream.readByte();
                    // The upper bits give the body width and the low 3 bits give the range, both
                    // in half cells. For example, 26 gives 3 and 2, which is 24 and 16 pixels with
                    // 16-pixel cells.
                    byte packedSize = dataInputStream.readByte();
                    cooldown.bodyWidth = (byte) (packedSize >> 3);
                    cooldown.range = (byte) (packedSize & 7);
                    cooldown.bodyWidth = (short) (cooldown.bodyWidth * cellWidth / 2);
                    cooldown.range = (short) (cooldown.range * cellWidth / 2);
                    cooldown.attributes = new byte[4];
                    dataInputStream.read(cooldown.attributes);
                    byte waypointCount;
                    // A path list is created only when the file lists waypoints.
                    if ((waypointCount = dataInputStream.readByte()) != 0) {
                        cooldown.path = new Vector();
                    }
                    for (int k = 0; k < waypointCount; k++) {
                        // The high byte is the cell x and the low byte the cell y, both signed and
                        // scaled to pixels. For example, 0x0305 gives (48, 80) with 16-pixel
                        // cells.
                        short waypoint = dataInputStream.readShort();
                        cooldown.addWaypoint((short) ((byte) (waypoint >> 8) * cellWidth),
                                (short) ((byte) waypoint * cellHeight));
                    }
                    // A single waypoint gives no movement, so the path is dropped.
                    if (waypointCount == 1) {
                        cooldown.path = null;
                    }
                    if (cooldown.path != null) {
                        // a path that ends where it starts is walked as a loop
                        if (((Integer) cooldown.path.elementAt(0)).intValue()
                                == ((Integer) cooldown.path.elementAt(cooldown.path.size() - 1)).intValue()) {
                            cooldown.pathMode = 0;
                        } else {
                            cooldown.pathMode = 1;
                        }
                        // Walking begins at the second waypoint, going forward.
                        cooldown.pathIndex = 1;
                        cooldown.pathDirection = 1;
                    }
                    // There are three fixed reward slots; each entry read holds a byte and a
                    // short.
                    cooldown.rewards = new short[3][2];
                    byte rewardCount = dataInputStream.readByte();
                    for (int k = 0; k < rewardCount; k++) {
                        cooldown.rewards[k][0] = (short) dataInputStream.readByte();
                        cooldown.rewards[k][1] = dataInputStream.readShort();
                    }
                } else {
                    cooldown.load((DataReader) (Object) dataInputStream);
                }
                // Unit sprites come from sprite group 3, keyed by spriteId.
                TileSet t2 = getSprite((short) 3, cooldown.spriteId);
                cooldown.sprite = t2;
                if (cooldown.kind == 1) {
                    cooldown.setFrames(Pet.defaultFrames);
                }
                cooldown.badgeType = i;
                units[i] = cooldown;
            }

            // Created here on the first load, so the cooldown lookup above works on later loads.
            if (cooldowns == null) {
                cooldowns = new Hashtable();
            }
            int j, k, dropCount = dataInputStream.readShort();
            activeObjects = new Actor[dropCount];
            // Replaced on each load, so lookups by objectId see only this map's objects.
            cacheTable = new Hashtable();

            for (j = 0; j < dropCount; j++) {
                Actor unit = new Actor((byte) 2);
                unit.objectId = dataInputStream.readInt();
                // For these objects range holds the sprite id passed to getSprite.
                unit.range = dataInputStream.readShort();
                unit.name = dataInputStream.readUTF();
                // Unlike units, these positions stay in raw byte units and are not scaled to
                // pixels.
                unit.col = dataInputStream.readByte();
                unit.row = dataInputStream.readByte();
                unit.offsetTable = dataInputStream.readShort();
                unit.tag = dataInputStream.readByte();
                unit.markerType = dataInputStream.readByte();
                unit.idle = (unit.markerType & 1) != 0;
                unit.active = (unit.markerType & 128) != 0;
                unit.frame = 0;
                // Tag 6 objects use sprite group 4. Any other tag takes its group from bits 13–15
                // of objectId. For example, 0x12005 splits into 5, 1 and 1.
                if (unit.tag == 6) {
                    TileSet t2 = getSprite((short) 4, unit.range);
                    unit.sprite = t2;
                } else {
                    short[] b = new short[3];
                    b[0] = (short) (unit.objectId & 8191);
                    b[1] = (short) ((unit.objectId & 65535) >> 13);
                    b[2] = (short) ((unit.objectId >> 16));
                    TileSet t2 = getSprite(b[1], unit.range);
                    unit.sprite = t2;
                }

                // Text after the first '&' is split off. For example, "Door&Open" gives name
                // "Door" and extraText "Open".
                int words = unit.name.indexOf("&");

                if (words >= 0) {
                    unit.extraText = unit.name.substring(words + 1);
                    unit.name = unit.name.substring(0, words);
                }

                activeObjects[j] = unit;
                Integer key = new Integer(unit.objectId);
                cacheTable.put(key, activeObjects[j]);
            }

            // The record count is a short, and each record is unpacked into eight ints.
            bonusSpawns = new int[dataInputStream.readShort()][8];
            for (short q = 0; q < bonusSpawns.length; q++) {
                bonusSpawns[q][0] = dataInputStream.readInt();
                bonusSpawns[q][1] = ((byte) dataInputStream.readByte()) & 255;
                bonusSpawns[q][2] = ((byte) dataInputStream.readByte()) & 255;
                bonusSpawns[q][3] = ((byte) dataInputStream.readByte()) & 255;
                bonusSpawns[q][4] = ((byte) dataInputStream.readByte()) & 255;
                // The flag byte is split: bit 4 goes to slot 5, bit 7 to slot 6, and the low
                // nibble stays in slot 4. For example, 147 gives 3, 1 and 1.
                bonusSpawns[q][5] = (bonusSpawns[q][4] & 16) == 0 ? 0 : 1;
                bonusSpawns[q][6] = (bonusSpawns[q][4] & 128) == 0 ? 0 : 1;
                bonusSpawns[q][4] = bonusSpawns[q][4] & 15;
                bonusSpawns[q][7] = dataInputStream.readByte() & 255;
                bonusSpawns[q][6] = 0;
                // The last two bytes of each record are skipped.
                dataInputStream.skip(2);
            }
            // The hotspot count is an unsigned byte. With none, an empty array keeps
            // collisionMap.length usable in the sizing below.
            if ((pathCount = (short) (dataInputStream.readByte() & 255)) > 0) {
                collisionMap = new short[pathCount][8];
                hotspotTexts = new String[pathCount];
                for (k = 0; k < pathCount; k++) {
                    collisionMap[k][0] = (short) (dataInputStream.readByte() & 255);
                    collisionMap[k][1] = (short) (dataInputStream.readByte() & 255);
                    collisionMap[k][2] = (short) (dataInputStream.readShort());
                    collisionMap[k][3] = (short) (dataInputStream.readByte() & 255);
                    collisionMap[k][4] = (short) (dataInputStream.readByte() & 255);
                    // The cell position is also stored in pixels, so later reads need not
                    // multiply.
                    collisionMap[k][5] = (short) (collisionMap[k][0] * cellWidth);
                    collisionMap[k][6] = (short) (collisionMap[k][1] * cellHeight);
                    collisionMap[k][7] = 0;
                    hotspotTexts[k] = dataInputStream.readUTF();
                }
            } else {
                collisionMap = new short[0][0];
            }

            if (renderMode2 == 0) {
                try {
                    // If the color table can't be read, a fixed table of 0 to 10 is used.
                    colorTable = new byte[((byte) dataInputStream.readByte())];
                    dataInputStream.read(colorTable);
                } catch (Exception e) {
                    colorTable = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
                }

                // Draws the shape records from the map origin; with the clamped window this covers
                // the whole map.
                buildCells(0, 0);
            }

            // Selects the label appended to the map name in the entry message.
            nameIndex = dataInputStream.readByte();
            buildTileImage();
            // The old offscreen image and command buffer are dropped, so nothing drawn for the
            // previous map is kept.
            background2 = null;
            commandQueue = null;
            commandCount = 0;
            eventQueue.removeAllElements();
            // Largest camera offsets in pixels: map size minus screen size, cut to 16 bits. For
            // example, 40 columns × 16 − 176 = 464.
            lastX = (short) (cellWidth * mapCols - screenWidth & 65535);
            keyState = (short) (cellHeight * mapRows - screenHeight & 65535);

            if (editorMode) {
                // In editor mode the start position is given in cells; otherwise it is already in
                // pixels.
                player.x = (short) (startX * cellWidth);
                player.y = (short) (startY * cellHeight);
            } else {
                player.x = startX;
                player.y = startY;
            }

            // The camera is clamped after the player is placed, so the view starts inside the map
            // limits.
            clampCamera();
            clearKeyState();
            elapsedTime = 10001;
            // The entry message is the map name followed by the label picked by nameIndex.
            showMessage(new StringBuffer(String.valueOf(playerName)).append(statusLabels[nameIndex]).toString(), (byte) 5);
            player.displayTime = 5000;
            // A selected unit takes its two values from the player's getHitPoint result.
            if (player.selectedUnit != null) {
                int rn_st[] = player.getHitPoint();
                player.selectedUnit.rank = (short) rn_st[0];
                player.selectedUnit.state = (short) rn_st[1];
            }
            Config.debugMode = true;
            // Four slots per loaded item plus 54 fixed ones. For example, 2 layer rows, 3 objects,
            // 5 units, no spawns and 1 hotspot give 4 × 65 = 260.
            commandCount = 4 * (2 + layerData.length + activeObjects.length + units.length + bonusSpawns.length + collisionMap.length + 46 + 6);
            commandQueue = new short[commandCount];
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    private static short elapsedTime;
    private static int mode = 0;

    private static byte baseTile;
    private static short mapCols;
    private static short mapRows;
    public static short cellWidth;
    public static short cellHeight;
    public static Hashtable cooldowns = new Hashtable();
    private static boolean firstRun = true;

    private static int pressCount;
    private static int heightLimit;

    /**
     * Cells kept loaded on each side of the view; because it is so large, the window normally
     * covers the whole map.
     */
    private static int loadMargin = 1000;
    /**
     * Map cell at the top-left of the loaded window; cellData and dataBuffer are indexed relative
     * to it.
     */
    private static int dotOffsetX;
    private static int dotOffsetY;

    /**
     * Highest camera offsets, set in loadMap.
     */
    private static short lastX;
    private static short keyState;

    /**
     * Sizes the offscreen buffer to the screen plus one cell, and one more cell on each axis the
     * cell size doesn't divide evenly. For example, 176/16 gives 12 columns, and 180/16 gives 13.
     */
    private static void createMapImage() {
        if (bufferEnabled) {
            // Memory is collected before allocating a buffer that may be large.
            System.gc();

            cellsWide = screenWidth / cellWidth + 1;
            cellsHigh = screenHeight / cellHeight + 1;

            if (screenWidth % cellWidth != 0) {
                cellsWide++;
            }

            if (screenHeight % cellHeight != 0) {
                cellsHigh++;
            }

            bufferWidth = cellsWide * cellWidth;
            bufferHeight = cellsHigh * cellHeight;
            background2 = Image.createImage(bufferWidth, bufferHeight);
            screenGraphics = background2.getGraphics();
            // Marks the new buffer as not yet drawn.
            firstRun = true;
        }
    }

    /**
     * Indexed by baseTile and by colorTable entries; it must be filled before buildCells runs.
     */
    private static TileSet tileSets[] = null;

    /**
     * Keeps the current window while the view cell lies between 1 and 2 × loadMargin − 2 cells
     * from its origin; otherwise it moves the origin to loadMargin cells before the view, clamped
     * at 0. For example, viewX 320 with 16-pixel cells is cell 20, which stays inside a window at
     * 0.
     */
    private static void centerView() {
        int i = dotOffsetX, j = dotOffsetY;
        int k = viewX / cellWidth, l = viewY / cellHeight;
        if ((k - dotOffsetX < (loadMargin << 1) - 1) && (k - dotOffsetX >= 1)) {
        } else {
            i = k - loadMargin;
        }
        if ((l - dotOffsetY < (loadMargin << 1) - 1) && (l - dotOffsetY >= 1)) {
        } else {
            j = l - loadMargin;
        }
        if (i < 0) {
            i = 0;
        }
        if (j < 0) {
            j = 0;
        }
        // If either axis moved, both origins are worked out again from the view, so the rebuilt
        // window is centered on both axes.
        if (i != dotOffsetX || j != dotOffsetY) {
            i = k - loadMargin;
            j = l - loadMargin;
            if (i < 0) {
                i = 0;
            }
            if (j < 0) {
                j = 0;
            }
            buildCells(i, j);
            buildTileImage();
        }
    }

    /**
     * Fills cellData for the window at (p, q) from the mode 0 shape records, then turns the corner
     * flags into tile codes. p and q are reused as loop counters once the origin is stored.
     */
    private static void buildCells(int p, int q) {
        LcgRandom rand = new LcgRandom(randomSeed);
        dotOffsetX = p;
        dotOffsetY = q;
        cellData = new byte[heightLimit][pressCount];
        p = 0;
        // Decoration is used only when the base tile set is type 3 and has at least one child.
        TileSet t = tileSets[baseTile];
        if (t.type == 3) {
            for (q = 0; q < t.children.length; q++) {
                if (t.children[q] != null) {
                    p = 1;
                    break;
                }
            }
        }

        if (p != 0) {
            dataBuffer = new byte[heightLimit][pressCount];
            t = tileSets[baseTile];

            for (p = 0; p < heightLimit; p++) {
                for (q = 0; q < pressCount; q++) {
                    int roll;
                    if (t.children[0] != null) {
                        // A cell gets a decoration on 2 of the 9 possible rolls; the rest stay 0.
                        if ((roll = rand.nextInt(9)) < 2) {
                            roll = t.children[0].length == 1 ? 0 : rand.nextInt(t.children[0].length - 1);
                            dataBuffer[p][q] = t.children[0][roll];
                        }
                    }
                }
            }
        } else {
            dataBuffer = null;
        }

        // m holds the shape's pixel bounds, n the current cell's bounds, and o the cell clipped to
        // the shape.
        int m[] = new int[4];
        int n[] = new int[4];
        int o[] = new int[4];

        for (p = 0; p < mapData.length; p++) {
            short shapeType = mapData[p][0], colorCode = mapData[p][1];
            // position of the color in the color table; unknown colors map to 0
            for (q = 0; q < colorTable.length && colorTable[q] != colorCode; q++) {
            }

            // The color is turned into its index in the table. A color not found maps to 0, and
            // index 5 or above gives -1, which skips the shape. For example, table {3, 7, …} and
            // color 7 give 1.
            colorCode = q >= colorTable.length ? 0 : q >= 5 ? (short) (-1) : (short) q;
            short baseX = mapData[p][2], baseY = mapData[p][3], spanX = mapData[p][4], spanY = mapData[p][5];
            if (colorCode != -1 && rectsIntersect(baseX, baseY, spanX, spanY, dotOffsetX, dotOffsetY, pressCount, heightLimit)) {
                if (shapeType == 0) {
                    // A rectangle runs from the center of its first cell to the center of its
                    // last, so the border cells are only partly covered. For example, baseX 2,
                    // spanX 3 and 16-pixel cells give 40 to 88.
                    m[0] = baseX * cellWidth + cellWidth / 2;
                    m[1] = baseY * cellHeight + cellHeight / 2;
                    m[2] = m[0] + spanX * cellWidth;
                    m[3] = m[1] + spanY * cellHeight;
                    for (int k = baseY; k <= baseY + spanY; k++) {
                        for (int j = baseX; j <= baseX + spanX; j++) {
                            n[0] = j * cellWidth;
                            n[1] = k * cellHeight;
                            n[2] = n[0] + cellWidth;
                            n[3] = n[1] + cellHeight;
                            for (int l = 0; l < o.length; l++) {
                                o[l] = n[l];
                            }
                            if (o[0] < m[0]) {
                                o[0] = m[0];
                            }
                            if (o[1] < m[1]) {
                                o[1] = m[1];
                            }
                            if (o[2] > m[2]) {
                                o[2] = m[2];
                            }
                            if (o[3] > m[3]) {
                                o[3] = m[3];
                            }
                            // drop the corner flags on each side the cell was clipped
                            int edges = 15;
                            // Clipping the left side leaves 5, the top keeps bits 0–1, the right
                            // keeps 1 and 3, and the bottom keeps 2–3. For example, the top-left
                            // cell ends with 5 & 3 = 1, and inner cells keep 15.
                            if (o[0] - n[0] != 0) {
                                edges = 5;
                            }
                            if (o[1] - n[1] != 0) {
                                edges &= 3;
                            }
                            if (o[2] - n[2] != 0) {
                                edges &= 10;
                            }
                            if (o[3] - n[3] != 0) {
                                edges &= 12;
                            }
                            // The target and source cells are the same here, so the new flags
                            // merge with what is already in the cell.
                            setCellFlags(j, k, j, k, (short) (colorCode << 8 | edges));
                        }
                    }
                } else if (shapeType == 1) {
                    // Shape type 1 is drawn as rows that widen by two cells each. For example,
                    // with spanX and spanY of 5, rows 0–2 start at baseX + 2, + 1 and + 0 and are
                    // 2, 4 and 6 cells wide.
                    for (int k = 0; k < (spanY + 1) / 2; k++) {
                        int l = baseX + (spanX + 1) / 2 - (k + 1);
                        for (int step = 0; step < k + 1 << 1; step++) {
                            byte edgeFlags = 0;
                            // The end cells of a row get partial flags (1 and 2, then 7 and 11
                            // just inside); inner cells get 15.
                            if (step == 0) {
                                edgeFlags = 1;
                            } else if (step == (k + 1 << 1) - 1) {
                                edgeFlags = 2;
                            } else if (step == 1) {
                                edgeFlags = 7;
                            } else if (step == (k + 1 << 1) - 2) {
                                edgeFlags = 11;
                            } else {
                                edgeFlags = 15;
                            }
                            setCellFlags(l, baseY + k, l, baseY + k, (short) (colorCode << 8 | edgeFlags));
                            l++;
                        }
                    }

                    // The lower half mirrors the upper: it runs from row spanY back to the middle,
                    // and each row is narrower the lower it lies, using the flag set 4, 8, 13 and
                    // 14.
                    for (int k = spanY; k >= (spanY + 1) / 2; k--) {
                        int l = baseX + k - (spanY + 1) / 2;
                        for (int step = 0; step < spanY - k + 1 << 1; step++) {
                            byte edgeFlags = 0;
                            if (step == 0) {
                                edgeFlags = 4;
                            } else if (step == (spanY - k + 1 << 1) - 1) {
                                edgeFlags = 8;
                            } else if (step == 1) {
                                edgeFlags = 13;
                            } else if (step == (spanY - k + 1 << 1) - 2) {
                                edgeFlags = 14;
                            } else {
                                edgeFlags = 15;
                            }
                            setCellFlags(l, baseY + k, l, baseY + k, (short) (colorCode << 8 | edgeFlags));
                            l++;
                        }
                    }
                }
            }
        }

        // Second pass: every flagged cell gets a tile code (plus 1, capped at 15) in its low
        // nibble in place of the corner flags, with its layer bits kept. A cell that throws keeps
        // its old value.
        for (p = 0; p < cellData.length; p++) {
            for (q = 0; q < cellData[p].length; q++) {
                try {
                    if ((cellData[p][q] & 15) != 0) {
                        int firstLayer = (cellData[p][q] & 255) >> 6,
                                secondLayer = (cellData[p][q] & 255) >> 4 & 3;
                        // Out-of-range layer indices fall back to 0.
                        if (firstLayer >= tileSets.length) {
                            firstLayer = 0;
                        }
                        if (secondLayer >= tileSets.length) {
                            secondLayer = 0;
                        }
                        // Layer n uses the tile set named by colorTable[n + 1].
                        TileSet T1 = tileSets[colorTable[firstLayer + 1]];
                        TileSet T2 = tileSets[colorTable[secondLayer + 1]];
                        int edges = cellData[p][q] & 15;
                        int tileCode = 0;

                        if (edges > 0) {
                            tileCode = pickTileCode(edges, q + dotOffsetX, p + dotOffsetY, rand, T1);
                        }
                        // When the two layers differ, the code from the second layer's tile set
                        // replaces the first.
                        if (secondLayer != firstLayer) {
                            tileCode = pickTileCode(edges, q + dotOffsetX, p + dotOffsetY, rand, T2);
                        }
                        tileCode++;

                        if (tileCode > 15) {
                            tileCode = 15;
                        }
                        cellData[p][q] = (byte) (firstLayer << 6 | secondLayer << 4 | (tileCode & 15));
                    }
                } catch (Throwable throwable) {

                }
            }

        }
        // The shape records are released once drawn.
        mapData = null;
    }

    /**
     * Writes only when both the target and the source cell lie inside the window. The new color
     * always becomes the second layer. Flags are ORed with the old ones only when the new layer
     * matches the layer already there, and otherwise the old second layer moves to first. For
     * example, an empty cell given color 2 and edges 5 becomes 85, and then edges 10 of the same
     * color make it 95.
     */
    private static void setCellFlags(int col, int row, int srcCol, int srcRow, short cellFlag) {
        if (col >= dotOffsetX
                && col < dotOffsetX + pressCount
                && row >= dotOffsetY
                && row < dotOffsetY + heightLimit
                && srcCol >= dotOffsetX
                && srcCol < dotOffsetX + pressCount
                && srcRow >= dotOffsetY
                && srcRow < dotOffsetY + heightLimit) {
            byte targetRow[] = cellData[row - dotOffsetY];
            int target = col - dotOffsetX;
            byte source = cellData[srcRow - dotOffsetY][srcCol - dotOffsetX];
            // cell byte: bits 6-7 first layer, bits 4-5 second layer, bits 0-3 corner flags
            int firstLayer = (source & 255) >> 6;
            int secondLayer = (source & 255) >> 4 & 3;
            int oldFlags = source & 15;
            int layer = cellFlag >> 8;
            int newFlags = cellFlag & 255;
            // An empty cell takes the new layer as both layers.
            if (oldFlags == 0) {
                firstLayer = layer - 1;
            } else if (firstLayer == secondLayer) {
                if (layer - 1 == firstLayer) {
                    newFlags |= oldFlags;
                }
            } else if (layer - 1 == secondLayer) {
                newFlags |= oldFlags;
            } else {
                firstLayer = secondLayer;
            }
            targetRow[target] = (byte) (firstLayer << 6 | layer - 1 << 4 | newFlags & 15);
        }
    }
}
