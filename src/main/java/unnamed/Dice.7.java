/*
 * A full-screen game canvas whose static fields hold one level: the tile grid, layer sprites,
 * actors, units, bonus spawns and a shared command queue. drawDialog turns an ItemInfo into text
 * lines, colours and a mode, and hands them to Config.drawMenu. showMessage wraps text into a
 * timed dialog and queues it. buildRenderList fills commandQueue with four-short records for what
 * is visible and passes them to sortTriples. traceMovement clips a move against the map border,
 * blocked cells and the object records in that queue, so it only sees objects queued by the last
 * build.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Dice extends FullCanvas implements Runnable {

    public static boolean running = false;
    private static short elapsedTime;
    /**
     * Drives the blinking and dot animations: (lastTick / 5) % 2 flips between 0 and 1 every five
     * ticks.
     */
    public static long lastTick;
    public static Pet player;
    /**
     * Tile set index checked for a cell whose packed pattern is empty when renderMode2 is 0.
     */
    private static byte baseTile;
    /**
     * Map size in cells; the map spans mapCols * cellWidth by mapRows * cellHeight pixels.
     */
    private static short mapCols;
    private static short mapRows;
    public static short cellWidth;
    public static short cellHeight;
    /**
     * Top-left corner of the viewport in map pixels; buildRenderList derives the visible cell
     * range from it.
     */
    public static short viewX;
    public static short viewY;
    public static short screenWidth;
    public static short screenHeight;
    public static boolean inChat;
    /**
     * Indexed [row][col]. With renderMode2 0 a byte packs colour codes in bits 7-6 and 5-4, each
     * plus 1 giving 1..4, and a pattern in the low nibble, where 0 means none. Otherwise the byte
     * is a tile index in the last tile set.
     */
    private static byte[][] cellData;
    private static boolean shownHintB = false;
    private static boolean shownHintA = false;
    private static byte delay = 20;//current max of monster to show on redraw
    private static int mode = 0;
    /**
     * Subtracted from a grid column and row before cellData is indexed in packed mode.
     */
    private static int dotOffsetX;
    private static int dotOffsetY;
    /**
     * Maps the colour codes 1..4 decoded from cellData to the tile set indexes that isTileFree
     * checks.
     */
    private static byte[] colorTable;
    /**
     * Compared with each item's range so that only objects of this level are queued; it starts at
     * -1.
     */
    public static short currentLevel = -1;
    private static byte renderMode2 = 0;
    /**
     * Each row is {column, row, sprite index} into the "npc.p" sprite set and is queued as record
     * type 1.
     */
    private static short[][] layerData = null;
    private static Actor[] activeObjects = null;
    public static Actor[] units = null;
    private static short[][] collisionMap = null;
    /**
     * Row fields read here: [1] column, [2] row, [4] a type that mapTypeToIndex turns into a
     * frameSets index, and [6] where 0 hides the spawn.
     */
    private static int[][] bonusSpawns = null;
    /**
     * Indexed by dialog.intData[3] for type 12 dialogs, so that value must be 0..4.
     */
    private static int[] levelColors =
            {0xff0000,
             0xff7200,
             0xffff00,
             0x00ff00,
             0x808080
    };
    /**
     * Flat list of records {type, index, key, 0}, written without bounds checks, so it must have
     * room for every visible record. commandCount counts shorts, not records.
     */
    private static short[] commandQueue = null;
    private static int commandCount = 0;
    private static Graphics screenGraphics;

    private static TileSet[] tileSets = null;
    /**
     * Sprite sets compared with actor and unit sprites in buildRenderList to decide when a packet
     * is sent.
     */
    public static TileSet[] equipSlots = new TileSet[5];
    /**
     * Actors scanned both for the nearest kind 1 item and for type 6 draw records.
     */
    public static Vector itemOrder = new Vector();
    /**
     * Animation sets chosen through mapTypeToIndex; frames 0 and 1 alternate with lastTick.
     */
    public static TileSet[] frameSets;
    /**
     * Actors queued as type 7 records, with type 9 for their bubbles.
     */
    public static Vector deferredCommands;

    /**
     * Negative means no menu. When it is not negative, only layer sprites are queued.
     */
    public static int activeMenu;


    /**
     * Chooses the lines, the row colour table, the optional sprite and the mode for
     * Config.drawMenu from dialog.type; types not listed draw nothing.
     */
    private static void drawDialog(Graphics g, ItemInfo dialog) {
        int type = dialog.type;
        g.setFont(Config.font);
        TileSet sprite = null;
        Object[] ms, mm;
        // A flags value of 3 overrides every type and shows only the waiting line.
        if (dialog.flags == 3) {
            Config.drawMenu(g, -1, -1, new String[]{"Жди ...."}, null, null, 0);
            return;
        }

        // Paged list: objectData[0] is the sprite, objectData[1] the items, intData[0] the first
        // shown item and intData[2] the page size. For example, 12 items with first 8 and page
        // size 5 gives endIndex 4, so items 8..11 are shown.
        if (type == 1) {
            sprite = (TileSet) dialog.objectData[0];
            Object[] menu = (Object[]) dialog.objectData[1];
            int endIndex = menu.length - dialog.intData[0];//data[0] = the current item
            if (endIndex > dialog.intData[2]) {
                endIndex = dialog.intData[2];
            }
            mm = new Object[endIndex];
            System.arraycopy(menu, dialog.intData[0], mm, 0, endIndex);
            Config.drawMenu(g, -1, -1, mm, null, sprite, 4);
        } else if (type == 2 || type == 3) {
            ms = dialog.objectData;
            if (type == 3) {
                // Only type 3 is paged, seven rows at a time from intData[2]. For example, 10
                // entries with intData[2] = 5 show min(5, 7) = 5 entries, 5..9.
                if (ms.length > 7) {
                    int end = Math.min(ms.length - dialog.intData[2], 7);
                    mm = new Object[end];
                    System.arraycopy(ms, dialog.intData[2], mm, 0, end);
                    ms = mm;
                }
            }
            int mode;
            if (type == 2) {
                mode = 4;
            } else {
                mode = 1;
            }
            Config.drawMenu(g, -1, -1, ms, null, null, mode);
        } else if (type == 4) {
            // Built in two passes: the first sizes the row array and the second fills it. Row 0 is
            // the header, and h maps a row number to a colour.
            int n = 0;
            int dt = 0;
            g.setFont(Config.font);
            int size = 1;
            // size starts at 1 for the header; an int[] adds a row only when its code is 4..21,
            // and any other object always adds one.
            for (int i = 0; i < dialog.objectData.length; i++) {
                if (dialog.objectData[i] instanceof int[]) {
                    int[] stats = (int[]) dialog.objectData[i];
                    if (stats[0] >= 4 && stats[0] <= 21) {
                        size++;
                    }
                } else {
                    size++;
                }
            }
            Object[] stuff = new Object[size];
            Hashtable h = new Hashtable();
            Object object = null;
            stuff[n++] = "Доступ к:";
            String str = null;
            // Each int[] holds {status code, value}; the code minus 1 indexes Pet.statusLabels.
            for (int i = 0; i < dialog.objectData.length; i++) {
                if (dialog.objectData[i] instanceof int[]) {
                    int[] stats = (int[]) dialog.objectData[i];
                    // Codes 4 and 19 are fixed lines that turn red on alternate five-tick spans:
                    // ticks 5-9 red, 10-14 plain, and so on.
                    if (stats[0] == 4) {
                        stuff[n] = "Поздравляем обновлен!";
                        if ((lastTick / 5) % 2 != 0) {
                            h.put(new Integer(n), new Integer(0xff0000));
                        }
                        n++;
                    } else if (stats[0] == 19) {
                        stuff[n] = "Поздравляем обновление вашего питомца!";
                        if ((lastTick / 5) % 2 != 0) {
                            h.put(new Integer(n), new Integer(0xff0000));
                        }
                        n++;
                    } else {
                        // Codes 17 and 20 show the label alone; the other codes append ":" and the
                        // value.
                        if (stats[0] == 17 | stats[0] == 20) {
                            str = Pet.statusLabels[stats[0] - 1];
                        } else {
                            str = Pet.statusLabels[stats[0] - 1] + ":" + stats[1];
                        }
                        // Codes 9..16 and 21 are blue, and 17 and 20 red; a row with no entry in h
                        // uses drawMenu's default colour.
                        if ((stats[0] >= 9 && stats[0] <= 16) |
                                stats[0] == 21) {
                            h.put(new Integer(n), new Integer(0x0000ff));
                        }
                        if (stats[0] == 17 || stats[0] == 20) {
                            h.put(new Integer(n), new Integer(0xff0000));
                        }
                        stuff[n++] = str;
                    }
                } else if (dialog.objectData[i] instanceof SpeechBubble) {
                    // A SpeechBubble entry is read through its BattleUnit fields and shown as
                    // name, level and "Класс" in red.
                    BattleUnit unit = (SpeechBubble) dialog.objectData[i];
                    str = unit.name + " " + unit.level + "Класс";
                    h.put(new Integer(n), new Integer(0xff0000));
                    stuff[n++] = str;
                } else {
                    stuff[n++] = dialog.objectData[i];
                }
            }
            // Drawn at y 10 rather than -1, which the other dialogs pass.
            Config.drawMenu(g, -1, 10, stuff, h, null, 4);
        } else if ((dialog.type == 37)) {
            // Wraps the single text to the screen width less 20 pixels and shows each wrapped line
            // as a row.
            Vector v = wrapMarkup(dialog.stringData[0], screenWidth - 20, Config.font);
            Object[] menu = new Object[v.size()];
            v.copyInto(menu);
            Config.drawMenu(g, -1, -1, menu, null, null, 0);
        } else if (dialog.type == 6) {
            Config.drawMenu(g, -1, -1, dialog.stringData, null, null, 3);
        } else if (dialog.type == 31) {
            Config.drawMenu(g, -1, -1, new String[]{"Или не согласиться с задачей?"}, null, null, 3);
        } else if (dialog.type == 12) {
            Hashtable ct = new Hashtable();
            for (int z = 0; z < dialog.stringData.length; z++) {
                // Every line gets the same colour from levelColors[intData[3]]; index 0 also
                // selects mode 2 instead of 3.
                ct.put(new Integer(z), new Integer(levelColors[dialog.intData[3]]));
            }
            Config.drawMenu(g, -1, -1, dialog.stringData, ct, null, (dialog.intData[3] == 0 ? 2 : 3));
        } else if (dialog.type == 14) {
            int txt = 0;
            // intData[1] equal to 1 selects mode 4; any other value selects mode 0.
            if (dialog.intData[1] == 1) {
                txt = 4;
            }
            Config.drawMenu(g, -1, -1, dialog.stringData, null, null, txt);
        } else if (dialog.type == 13) {
            String msg = "Телепорт";
            // Appends 0 to 4 dots, changing every five ticks; lastTick 23 gives 23 / 5 = 4, and 4
            // % 5 = 4 dots.
            int max = (int) ((lastTick / 5) % 5);
            for (int l = 0; l < max; l++) {
                msg = msg + ".";
            }
            Config.drawMenu(g, -1, -1, new String[]{msg}, null, null, 0);
        } else if (dialog.type == 20 || dialog.type == 21) {
            // Types 20 and 21 draw nothing until objectData is set, then show its first element as
            // text.
            if (dialog.objectData != null) {
                Config.drawMenu(g, -1, -1, new String[]{dialog.objectData[0].toString()}, null, null, 4);
            }
        } else if (dialog.type == 22) {
            Config.drawMenu(g, -1, -1, dialog.stringData, null, null, 3);
        } else if (dialog.type == 23) {
            Config.drawMenu(g, -1, -1, dialog.stringData, null, null, 3);
        } else if (dialog.type == 32) {
            String t = "Нажмите любую клавишу, чтобы продолжить";
            // Same dot animation with 0 to 3 dots, changing every six ticks.
            int max = (int) ((lastTick / 6) % 4);
            for (int l = 0; l < max; l++) {
                t = t + ".";
            }
            Config.drawMenu(g, -1, -1, new String[]{t}, null, null, 4);
        }
    }

    /**
     * Builds a timed message dialog from text wrapped to 160 pixels; time is in seconds and 0
     * means 3.
     */
    public static void showMessage(String text, byte time) {
        ItemInfo d = new ItemInfo(2, 3, 0);
        if (time == 0) {
            time = 3;
        }
        // Stored in milliseconds, so the default 3 becomes 3000.
        d.intData[0] = time * 1000;
        d.intData[1] = 0;
        Vector v = wrapMarkup(text, 160, Config.font);
        Object[] args = new Object[v.size()];
        v.copyInto(args);
        d.objectData = args;
        // Only queued here; drawing happens later through the dialog path.
        enqueueEvent(d);
    }

    /*
     * Returns how far the box may move towards the given side before it
     * reaches the map border, a blocked tile or a visible object.
     */
    public final int traceMovement(int x, int y, int width, int height, int side, int dist, int px, int py) {
        // dist is the requested step. newSize only shrinks through Math.min, so the result is
        // never larger than dist.
        int newSize = dist;//size is 0 if not used
        // A box outside the map skips all tile and object checks. Only the border on the checked
        // side can give a non-zero result; any other overflow returns 0.
        if (x < 0 || y < 0 ||
                x + width > mapCols * cellWidth ||
                y + height > mapRows * cellHeight) {
            int de = 0;//distance after
            switch (side) {
                case 0: //use Y;
                    if (y < 0) {
                        // For example, y = -3, dist = 8 and py = 20 give 20 - (8 - 3) = 15; a
                        // negative result is clamped to 0 below.
                        de = py - (dist + y);
                    }
                    break;
                case 1: //use Y;
                    if (y + height > mapRows * cellHeight) {
                        de = py + (dist - y);
                    }
                    break;
                case 2: //use X;
                    if (x < 0) {
                        de = px - (dist + x);
                    }
                    break;
                case 3: //use X
                    if (x + width > (mapCols) * cellWidth) {
                        de = px + (dist - x);
                    }
                    break;
            }
            if (de < 0) {
                de = 0;
            }
            return de;
        }
        // Converts the box to a cell range whose end is rounded up and clamped to the last column
        // and row. For example, x = 10, width = 20 and cellWidth = 16 give columns 0..2, and
        // rectsIntersect then drops column 2, which starts at pixel 32.
        short colx = (short) ((short) x / cellWidth);
        short coly = (short) ((short) y / cellHeight);
        int colw = (short) ((short) (x + width) / cellWidth);
        int colh = (short) ((short) (y + height) / cellHeight);
        colw += ((x + width) % cellWidth == 0 ? 0 : 1);
        colh += ((y + height) % cellHeight == 0 ? 0 : 1);
        if (colw >= mapCols) {
            colw = mapCols - 1;
        }
        if (colh >= mapRows) {
            colh = mapRows - 1;

        }
        int px2 = 0;
        int py2 = 0;
        int width2 = 0;
        int height2 = 0;
        for (int y1 = coly; y1 <= colh; y1++) {
            for (int x1 = colx; x1 <= colw; x1++) {
                int objectM = newSize;//sizeM tells how far we can move
                px2 = (x1 * cellWidth);
                py2 = (y1 * cellHeight);
                width2 = cellWidth;
                height2 = cellHeight;
                // Only cells the box actually overlaps can limit the move.
                if (rectsIntersect(px2, py2, width2, height2, x, y, width, height)) {

                    // Packed mode decodes the two colour codes and the pattern the same way the
                    // cellData layout describes.
                    if (renderMode2 == 0) {
                        int x0 = x1 - dotOffsetX, y0 = y1 - dotOffsetY;
                        int data = cellData[y0][x0] & 0xff;
                        int dataA = (((data >> 6) & 0xff) + 1);
                        int dataB = ((((data >> 4) & 0xff) & 3) + 1);
                        int pattern;
                        // A pattern of -1 means a plain cell, so the colour codes are not mapped
                        // and baseTile is checked instead.
                        if ((pattern = (data & 0xf) - 1) >= 0) {
                            dataA = colorTable[dataA];
                            dataB = colorTable[dataB];
                        }
                        boolean m = false;
                        if (pattern < 0) {
                            if (!isTileFree(baseTile, 0)) {
                                m = true;
                            }
                        } else {
                            // When the two colours differ, only the tile set of the second colour
                            // decides whether the cell blocks.
                            if (dataB != dataA) {
                                if (!isTileFree((byte) dataB, pattern)) {
                                    m = true;
                                }
                            } else if (!isTileFree((byte) dataA, pattern)) {
                                m = true;
                            }

                        }
                        if (m == true) {
                            // A blocked cell turns into the gap between that cell and the box at
                            // px, py on the given side.
                            objectM = wallDistance(x0 * cellWidth, y0 * cellHeight, cellWidth, cellHeight, px, py, width, cellHeight, side);
                        }
                    } else {
                        // In the other render mode, the cell byte is a tile index in the last tile
                        // set.
                        if (!isTileFree((byte) (tileSets.length - 1), cellData[y1][x1] & 0xff)) {
                            objectM = wallDistance(px2, py2, width2, height2, px, py, width, height, side);
                        }
                    }
                    newSize = Math.min(newSize, objectM);
                }
            }
        }

        int objectM;
        // Second pass over the queued records; only types 1, 2 and 4 can block, and all other
        // record types are ignored.
        TileSet str = getCachedSprite("npc.p");
        int tx = 0;
        int ty = 0;
        int tw = 0;
        int th = 0;
        int tt;
        for (int key = 0; key < commandCount; key += 4) {
            objectM = newSize;
            boolean check = false;
            int p = commandQueue[key + 1];
            tt = commandQueue[key];
            switch (tt) {
                case 1:
                    int spriteId = layerData[p][2];
                    // Without a hitbox row, a layer sprite blocks only its lower half: the
                    // getAlpha height is halved and anchored to the bottom of its cell row. With a
                    // row, tileColors gives {dx, dy, w, h} relative to the sprite's top-left
                    // corner.
                    if (str.tileColors[spriteId] == null) {
                        tx = layerData[p][0] * cellWidth;
                        ty = (layerData[p][1] + 1) * cellHeight - str.getAlpha(spriteId) / 2;
                        tw = str.getFlag(spriteId);
                        th = str.getAlpha(spriteId) / 2;
                    } else {
                        tx = (int) ((layerData[p][0] * cellWidth) + str.tileColors[spriteId][0]);
                        ty = (int) (((layerData[p][1] + 1) * cellHeight) - str.getAlpha(spriteId)) + str.tileColors[spriteId][1];
                        tw = str.tileColors[spriteId][2];
                        th = str.tileColors[spriteId][3];
                    }
                    if (rectsIntersect(tx, ty, tw, th, x, y, width, height)) {
                        check = true;
                    }
                    break;
                case 2:
                    // Actor bounds are taken as {x, y, w, h} from getBounds.
                    int[] bounds = activeObjects[p].getBounds();
                    tx = bounds[0];
                    ty = bounds[1];
                    tw = bounds[2];
                    th = bounds[3];
                    if (rectsIntersect(tx, ty, tw, th, x, y, width, height)) {
                        check = true;
                    }

                    break;
                case 4:
                    int[] item = bonusSpawns[p];
                    int index = mapTypeToIndex(item[4]);
                    // Uses the same frame, (lastTick / 5) % 2, that is currently shown, so the
                    // hitbox follows the animation.
                    tx = (item[1] * cellWidth) + frameSets[index].tileColors[(int) ((lastTick / 5) % 2)][0];
                    ty = (int) (((item[2] + 1) * cellHeight) - frameSets[index].getAlpha((int) ((lastTick / 5) % 2))) + frameSets[index].tileColors[(int) ((lastTick / 5) % 2)][1];
                    tw = frameSets[index].tileColors[(int) ((lastTick / 5) % 2)][2];
                    th = frameSets[index].tileColors[(int) ((lastTick / 5) % 2)][3];
                    if (rectsIntersect(tx, ty, tw, th, x, y, width, height)) {
                        check = true;
                    }
                    break;
            }
            if (check == true) {
                // An overlapping object clips the move to its gap, just like a blocked cell.
                objectM = wallDistance(tx, ty, tw, th, px, py, width, height, side);
            }
            objectM = Math.min(objectM, newSize);
            if (objectM < newSize) {
                newSize = objectM;
            }
        }
        return newSize;
    }

    /**
     * Gap between box 0 and box 1: side 0 puts box 0 above, 1 below, 2 to the left and 3 to the
     * right. For example, side 2 with x0 = 0, width0 = 16 and x1 = 20 gives 4.
     */
    private static int wallDistance(int x0, int y0, int width0, int height0, int x1, int y1, int width1, int height1, int side) {//collide
        int dist = 0;
        switch (side) {
            case 0: //use Y;
                dist = y1 - (y0 + height0);
                break;
            case 1: //use Y;
                dist = y0 - (y1 + height1);
                break;
            case 2: //use X;
                dist = x1 - (x0 + width0);
                break;
            case 3: //use X
                dist = x0 - (x1 + width1);
                break;
        }
        // Overlapping boxes give a negative gap, which is clamped so that the move is blocked
        // rather than reversed.
        if (dist < 0) {
            return 0;
        }
        return dist;
    }

    /*
     * Computes the rendering pipeline.
     */
    private void buildRenderList() {
        // Counts queued records; it starts at -1 when a menu is open.
        int objectId = 0;//amount of command sets pets/ npc ect
        // Visible cell range, with the start clamped to 0 and the end exclusive and clamped to the
        // map size. For example, viewX 40, screenWidth 176 and cellWidth 16 give columns 2 up to
        // 14.
        short startTX = (short) (viewX / cellWidth);
        startTX = (short) Math.max(0, startTX);
        short startTY = (short) (viewY / cellHeight);
        startTY = (short) Math.max(0, startTY);
        int endTX = (short) ((short) (viewX + screenWidth) / cellWidth) + 1;
        endTX = Math.min(mapCols, endTX);
        int endTY = (short) ((short) (viewY + screenHeight) / cellHeight) + 1;
        endTY = Math.min(mapRows, endTY);
        int c = 0;

        // The player is always the first record (type 0) with key player.y; a selected unit adds a
        // type 8 record with index -1 and its flags in the key slot.
        if (activeMenu < 0) {
            commandQueue[c++] = 0;
            commandQueue[c++] = 0;
            commandQueue[c++] = (short) player.y;
            commandQueue[c++] = 0;
            if (player.selectedUnit != null) {
                objectId++;//commands#
                commandQueue[c++] = 8;
                commandQueue[c++] = -1;
                commandQueue[c++] = (short) player.selectedUnit.flags;
                commandQueue[c++] = 0;
            }
        } else {
            objectId = -1;
        }

        TileSet str = getCachedSprite("npc.p");
        for (int k = 0; k < layerData.length; k++) {
            // Layer sprites are tested as pixel rectangles against the viewport and are queued
            // even while a menu is open.
            if (rectsIntersect(layerData[k][0] * cellWidth,
                    (layerData[k][1] + 1) * cellHeight - str.getAlpha(layerData[k][2]),
                    str.getFlag(layerData[k][2]),
                    str.getAlpha(layerData[k][2]),
                    viewX, viewY,
                    screenWidth, screenHeight)) {
                objectId++;
                commandQueue[c++] = 1;
                commandQueue[c++] = (short) k;
                commandQueue[c++] = (short) ((layerData[k][1] + 1) * cellHeight); // YPOS
                commandQueue[c++] = 0;
            }
        }
        if (activeMenu < 0) {
            /*
             * Render visible items.
             */
            for (int j = 0; j < bonusSpawns.length; j++) {
                int tx = bonusSpawns[j][1];
                int ty = bonusSpawns[j][2];
                if (tx >= startTX && tx < endTX && ty >= startTY && ty < endTY) {
                    // A spawn whose field 6 is 0 is hidden and gets no record.
                    if (bonusSpawns[j][6] == 0) {
                        continue;
                    }
                    objectId++;
                    commandQueue[c++] = 4;
                    commandQueue[c++] = (short) j;
                    commandQueue[c++] = (short) ((bonusSpawns[j][2] + 1) * cellHeight); // y
                    commandQueue[c++] = 0;
                }
            }
            /*
             * Render visible Active Objects.
             */
            for (int j = 0; j < activeObjects.length; j++) {
                Actor actor = activeObjects[j];
                // Reset for every object and set to 1 only when a record is queued, so objects off
                // screen or inactive end at 0.
                actor.spriteId = 0;
                int tx = actor.col;
                int ty = actor.row;
                if (tx >= startTX && tx < endTX && ty >= startTY && ty < endTY) {
                    if (actor.active == false) {
                        continue;
                    }
                    objectId++;
                    commandQueue[c++] = 2;
                    commandQueue[c++] = (short) j;
                    commandQueue[c++] = (short) ((actor.row + 1) * cellHeight);
                    commandQueue[c++] = 0;
                    actor.spriteId = 1;
                    // An object using the sprite of slot 0 or 4 makes a packet with id 11 and op
                    // 4, keyed by packKey on its range.
                    if ((actor.sprite.equals(equipSlots[0]) || actor.sprite.equals(equipSlots[4])) && !shownHintA) {
                        String str1 = "SE-K700";
                        byte id = 11;
                        short op = 4;
                        Object[] data = {str1, new Short((short) -1), new Short(op), new Short(actor.range)};
                        sendPacket(id, data, true, PacketSender.packKey(id, op, actor.range));
                    }
                }
            }
            /*
             * Render visible Units.
             */
            for (int j = 0; j < units.length; j++) {
                Actor actor = units[j];
                int tx = actor.cellX;
                int ty = actor.cellY;
                if (tx >= startTX && tx < endTX && ty >= startTY && ty < endTY) {
                    if (actor.active == false) {
                        continue;
                    }
                    objectId++;
                    commandQueue[c++] = 3;
                    commandQueue[c++] = (short) j;
                    commandQueue[c++] = (short) ((actor.cellY + 1) * cellHeight);
                    commandQueue[c++] = 0;
                    // A unit using the sprite of slot 3 makes a packet whose data holds op 3 but
                    // whose key is built with op + 2, which is 5.
                    if (actor.sprite.equals(equipSlots[3]) && !shownHintB) {
                        String str1 = "SE-K700";
                        byte id = 11;
                        short op = 3;
                        Object[] data = {str1, new Short((short) -1), new Short(op), new Short(actor.spriteId)};
                        sendPacket(id, data, true, PacketSender.packKey(id, (short) (op + 2), actor.spriteId));
                    }
                }
            }
            // Collision entries have no active flag; each visible one becomes a type 5 record.
            for (int j = 0; j < collisionMap.length; j++) {
                int tx = collisionMap[j][0];
                int ty = collisionMap[j][1];
                if (tx >= startTX && tx < endTX && ty >= startTY && ty < endTY) {
                    objectId++;
                    commandQueue[c++] = 5;
                    commandQueue[c++] = (short) j;
                    commandQueue[c++] = (short) ((ty + 1) * cellHeight);
                    commandQueue[c++] = 0;
                }
            }
            // Manhattan-distance threshold for the nearest kind 1 item. For example, the player at
            // (10, 10) and an item at (30, 25) give 20 + 15 = 35 < 50, so emptyId takes that
            // item's objectId.
            int range = 50;
            int count2 = 0;
            Actor.emptyId = -1;
            for (int j = 0; j < itemOrder.size(); j++) {
                Actor o = (Actor) itemOrder.elementAt(j);
                if (o.kind == 1) {
                    int xDis, yDis;
                    if (player.x - o.col > 0) {
                        xDis = player.x - o.col;
                    } else {
                        xDis = o.col - player.x;
                    }
                    if (player.y - o.row > 0) {
                        yDis = player.y - o.row;
                    } else {
                        yDis = o.row - player.y;
                    }
                    // remember the closest object of kind 1
                    if ((xDis + yDis < range)) {
                        range = xDis + yDis;
                        Actor.emptyId = o.objectId;
                    }
                }
                // Only state 0 items on the current level and inside the visible cell range are
                // drawn, as type 6 records.
                if (o.state == 0) {
                    int ii = o.cellX;
                    int j2 = o.cellY;
                    if (o.range != currentLevel) {
                        continue;
                    }
                    if (ii >= startTX && ii < endTX && j2 >= startTY && j2 < endTY) {
                        objectId++;
                        // With delay at 20, the 21st visible item ends the loop, so later items
                        // are neither drawn nor considered for emptyId.
                        if (++count2 > delay) {
                            break;
                        }
                        commandQueue[c++] = 6;
                        commandQueue[c++] = (short) j;
                        commandQueue[c++] = (short) o.row;
                        commandQueue[c++] = 0;
                        // A bubble follows its owner as a type 8 record with the same index and
                        // the bubble type in the key slot.
                        if (o.bubble != null) {
                            objectId++;
                            commandQueue[c++] = 8;
                            commandQueue[c++] = (short) j;
                            commandQueue[c++] = o.bubble.bubbleType;
                            commandQueue[c++] = 0;
                        }
                    }
                }
            }
            for (int j = 0; j < deferredCommands.size(); j++) {
                Actor o = (Actor) deferredCommands.elementAt(j);
                // The entry whose objectId equals player.score is skipped.
                if (o.objectId == player.score || o == null) {
                    continue;
                }
                // Missing cells are filled in once from pixel position, using the horizontal
                // centre: col 40 with width 16 and cellWidth 16 gives (40 + 8) / 16 = 3.
                if (o.cellX == -1) {
                    o.cellX = (byte) ((o.col + (o.getWidth() / 2)) / cellWidth);
                }
                if (o.cellY == -1) {
                    o.cellY = (byte) ((o.row / cellHeight));
                }
                int ii = o.cellX;
                int j2 = o.cellY;
                if (o.range != currentLevel) {
                    continue;
                }
                if (ii >= startTX && ii < endTX && j2 >= startTY && j2 < endTY) {
                    objectId++;
                    // Deferred actors are queued as type 7, and their bubbles as type 9.
                    commandQueue[c++] = 7;
                    commandQueue[c++] = (short) j;
                    commandQueue[c++] = (short) o.row;
                    commandQueue[c++] = 0;
                    if (o.bubble != null) {
                        objectId++;
                        commandQueue[c++] = 9;
                        commandQueue[c++] = (short) j;
                        commandQueue[c++] = o.bubble.bubbleType;
                        commandQueue[c++] = 0;
                    }
                }

            }
        }
        // Only -1 empties the queue, which happens when a menu is open and no layer sprite is
        // visible; in every other case all c shorts are kept.
        if (objectId == -1) {
            commandCount = 0;
        } else {
            commandCount = c;
            // commandCount counts shorts, so shifting right by 2 gives the number of four-short
            // records passed to sortTriples.
            sortTriples(commandQueue, commandCount >> 2);
        }

    }
}
