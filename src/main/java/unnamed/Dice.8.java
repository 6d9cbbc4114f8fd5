/*
 * Loads stage packages into shared static state and draws a tile map and the objects on it onto a
 * full-screen canvas. loadStage checks a package header, splits the body into named blobs, turns
 * image and sheet pairs into tile sets, and fills the layer array that paintTile reads.
 * clearStageData runs first so nothing from the previous stage survives. Painting goes through
 * paintScrolledMap, which either keeps a wrapping off-screen buffer current through repaintRegion
 * or redraws the visible cells through paintMapTiles. paintObjects then walks a queue of
 * four-short draw records. clampCamera and updateTriggers use the player position to place the
 * view and to flag nearby hotspots.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so loading, camera and painting share one live stage; viewX and viewY are
 * the map pixel shown at the screen's top-left corner.
 */
public final class Dice extends FullCanvas implements Runnable {

	public static boolean running = false;
	public static long lastTick;

	public static Controller audioPlayer;
	public static Pet player;
	/**
	 * Index into tileSets of the set that paintTile uses for cells with no transition frame, and
	 * underneath partial transitions.
	 */
	private static byte baseTile;
	private static short mapCols, mapRows;
	public static short cellWidth, cellHeight;
	public static short viewX, viewY;
	public static short screenWidth, screenHeight;
	/**
	 * Cached largest camera X and Y; clampCamera recomputes both whenever either is negative.
	 */
	private static short lastX, keyState;
	public static boolean inChat;
	/**
	 * cellData holds one layer byte per cell, indexed [row][col]; dataBuffer, when present, holds
	 * the base-tile frame for the same cell.
	 */
	private static byte[][] cellData, dataBuffer;
	private static Image background;
	private static int mode = 0;
	private static short[][] mapData;
	private static int dotOffsetX, dotOffsetY;
	private static byte[] colorTable;
	/**
	 * currentLevel packs chapterId above the low four bits of the stage byte read by loadStage.
	 */
	public static short currentLevel = -1, chapterId = -1;
	private static byte lastCommand = -1;
	public static byte currentStageIndex = -1, chatChannel = -1, mapY = -1;
	private static byte renderMode2 = 0;
	private static short[][] layerData = null;
	private static Actor[] activeObjects = null;
	public static Actor[] units = null;
	private static Hashtable cacheTable = new Hashtable();
	private static short[][] collisionMap = null;
	private static String[] hotspotTexts = null;
	private static int[][] bonusSpawns = null;
	/**
	 * Each draw record takes four shorts, kind first and index second, so commandCount counts
	 * shorts, not records.
	 */
	private static short[] commandQueue = null;
	private static int commandCount = 0;
	private static boolean bufferEnabled = true;
	private static boolean firstRun = true;
	private static Image background2;
	private static Graphics screenGraphics;
	/**
	 * frameTick, buttonWidth, bonusCount and buttonHeight record the first column, last column,
	 * first row and last row already drawn into background2; cellsWide and cellsHigh give the
	 * buffer's size in cells, bufferWidth and bufferHeight its size in pixels.
	 */
	private static int frameTick, bonusCount, cellsWide, cellsHigh, bufferWidth, bufferHeight;
	private static int buttonWidth, buttonHeight;
	/**
	 * Maps package entry names to raw byte blobs; loadStage swaps each decoded ".p" entry for its
	 * TileSet.
	 */
	static Hashtable effectCache = new Hashtable();
	private static Hashtable spriteCache = new Hashtable();
	private static TileSet[] tileSets = null;
	private static boolean hasCommonSprites = false;
	public static TileSet[] avatars = new TileSet[5];
	public static Vector itemOrder = new Vector();
	public static TileSet[] frameSets;
	public static TileSet itemSprite = null;
	public static Vector deferredCommands;

	/**
	 * Resolves a (kind, index) pair to a pixel X: kind 0 is the player, kind 1 a layerData column,
	 * kind 2 an active object's column; any other kind yields 0, and the result is narrowed to
	 * short.
	 */
	private static int resolvePixelX(short[] ss){
		short kind = ss[0];
		short index = ss[1];
		short result = 0;
		switch (kind) {
		case 0:
			result = player.x;
			break;
		case 1:
			result = (short)(layerData[index][0] * cellWidth);
			break;
		case 2:
			result = (short)(activeObjects[index].col * cellWidth);
			break;
		}
		return result;
	}


	// Keeps the wrapping off-screen buffer up to date by redrawing only newly exposed
	// columns and rows, then blits it in up to four clipped pieces.
	private void paintScrolledMap(Graphics graphics){
		if(bufferEnabled && background2 != null){
			int firstCol;
			// Each map cell has a fixed slot in the buffer at (col % cellsWide, row % cellsHigh),
			// so a new column only overwrites the column it replaces.
			int lastCol = (firstCol = viewX / cellWidth) + cellsWide - 1;
			int firstRow;
			int lastRow = (firstRow = viewY / cellHeight) + cellsHigh - 1;
			// The first pass clears the buffer and draws the whole visible range so later passes
			// need only patch the edges.
			if(firstRun){
				firstRun = false;
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
				repaintRegion(firstCol, firstRow, lastCol, lastRow);
				frameTick = firstCol;
				buttonWidth = lastCol;
				bonusCount = firstRow;
				buttonHeight = lastRow;
			}
			// Example: moving right from columns 3..12 to 4..13 gives from = 13 and to = 13,
			// redrawing only column 13 into the slot column 3 held. A jump wider than the buffer
			// clamps the range to the new visible columns, so everything is redrawn.
			if(frameTick != firstCol){
				int from, to;
				if(firstCol < frameTick){
					from = firstCol;
					if((to = frameTick - 1) > lastCol){
						to = lastCol;
					}
				}else{
					from = buttonWidth + 1;
					to = lastCol;
					if(from < firstCol){
						from = firstCol;
					}
				}
				// The column pass uses the old row range and runs first, so the row pass that
				// follows covers the updated columns.
				repaintRegion(from, bonusCount, to, buttonHeight);
				frameTick = firstCol;
				buttonWidth = lastCol;
			}
			if(bonusCount != firstRow){
				int from, to;
				if(firstRow < bonusCount){
					from = firstRow;
					if((to = bonusCount - 1) > lastRow){
						to = lastRow;
					}
				}else{
					from = buttonHeight + 1;
					to = lastRow;
					if(from < firstRow){
						from = firstRow;
					}
				}
				repaintRegion(frameTick, from, buttonWidth, to);
				bonusCount = firstRow;
				buttonHeight = lastRow;
			}
			// Offsets of the view's start and end inside the wrapping buffer.
			int offX = viewX % bufferWidth;
			int offEndX = (viewX + screenWidth) % bufferWidth;
			int offY = viewY % bufferHeight;
			int offEndY = (viewY + screenHeight) % bufferHeight;
			// An end offset past the start means no wrap on that axis. Otherwise the view spans
			// the seam and is blitted in pieces. Example: bufferWidth 200, viewX 150, screenWidth
			// 176 gives offX 150 and offEndX 126, so buffer pixels 150..199 fill screen 0..49 and
			// pixels 0..125 fill screen 50..175.
			if(offEndX > offX){
				if(offEndY > offY){
					graphics.drawImage(background2, -offX, -offY, 0);
				}else{
					graphics.setClip(0, 0, screenWidth, bufferHeight - offY);
					graphics.drawImage(background2, -offX, -offY, 0);
					graphics.setClip(0, bufferHeight - offY, screenWidth, offEndY);
					graphics.drawImage(background2, -offX, bufferHeight - offY, 0);
				}
			}else if(offEndY > offY){
				graphics.setClip(0, 0, bufferWidth - offX, screenHeight);
				graphics.drawImage(background2, -offX, -offY, 0);
				graphics.setClip(bufferWidth - offX, 0, offEndX, screenHeight);
				graphics.drawImage(background2, bufferWidth - offX, -offY, 0);
			}else{
				graphics.setClip(0, 0, bufferWidth - offX, bufferHeight - offY);
				graphics.drawImage(background2, -offX, -offY, 0);
				graphics.setClip(bufferWidth - offX, 0, offEndX, bufferHeight - offY);
				graphics.drawImage(background2, bufferWidth - offX, -offY, 0);
				graphics.setClip(0, bufferHeight - offY, bufferWidth - offX, offEndY);
				graphics.drawImage(background2, -offX, bufferHeight - offY, 0);
				graphics.setClip(bufferWidth - offX, bufferHeight - offY, offEndX, offEndY);
				graphics.drawImage(background2, bufferWidth - offX, bufferHeight - offY, 0);
			}
			// Restores the full-screen clip so the object pass that follows is not cut to the last
			// piece.
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}else{
			paintMapTiles(graphics);
		}
	}

	/**
	 * Draws every visible cell straight to the screen. The start cell is clamped to 0, and the end
	 * is exclusive, reaching one cell past the screen edge but capped at the map size.
	 */
	private void paintMapTiles(Graphics graphics){
		paint: {
			short vx, vy;
			{
				short startCol = (short)((vx = viewX) / cellWidth);
				short startRow = (short)((vy = viewY) / cellHeight);
				if(startCol < 0){
					startCol = 0;
				}
				if(startRow < 0){
					startRow = 0;
				}
				short endX, endY;
				int endCol = Math.min(mapCols, (short)((endX = (short)(viewX + screenWidth)) / cellWidth) + 1);
				int endRow = Math.min(mapRows, (short)((endY = (short)(viewY + screenHeight)) / cellHeight) + 1);
				short viewXCopy = viewX;
				short viewYCopy = viewY;
				short scrollX = viewXCopy;
				int rowEnd = endRow;
				int colEnd = endCol;
				short rowStart = startRow;
				short colStart = startCol;
				Graphics drawTarget = graphics;
				Dice self = this;
				TileSet tileSet = null;
				// Mode 0 draws layered cells through paintTile; mode 1 draws each cellData byte as
				// a frame of "stage.p".
				if(self.renderMode2 == 0){
					centerView();
				}else if(self.renderMode2 == 1){
					tileSet = Dice.getCachedSprite("stage.p");
				}
				int row = rowStart;
				while(true){
					if(row >= rowEnd){
						// The labeled break leaves both loops once every row is done.
						break paint;
					}
					int col = colStart;
					while(true){
						if(col >= colEnd){
							break;
						}
						if(col >= 0 && row >= 0 && col < Dice.mapCols && row < Dice.mapRows){
							int px = col * Dice.cellWidth - scrollX;
							int py = row * Dice.cellHeight - viewYCopy;
							if(self.renderMode2 == 0){
								paintTile(drawTarget, px, py, col, row);
							}else if(self.renderMode2 == 1){
								tileSet.draw(drawTarget, self.cellData[row][col] & 255, px, py, 20);
							}
						}
						col++;
					}
					row++;
				}
			}
		}
	}

	/**
	 * Bounds are inclusive, and cells outside the map are skipped. Each cell is drawn at its
	 * wrapped slot in the buffer, not at its screen position.
	 */
	private void repaintRegion(int x1, int y1, int x2, int y2){
		TileSet tileSet = null;
		if(renderMode2 == 0){
			centerView();
		}else if(renderMode2 == 1){
			tileSet = getCachedSprite("stage.p");
		}
		for(int x = x1; x <= x2; x++){
			if(x < 0 || x >= mapCols){
				continue;
			}
			int px = x % cellsWide * cellWidth;
			for(int y = y1; y <= y2; y++){
				if(y < 0 || y >= mapRows){
					continue;
				}
				int py = y % cellsHigh * cellHeight;
				if(renderMode2 == 0){
					paintTile(screenGraphics, px, py, x, y);
				}else if(renderMode2 == 1){
					tileSet.draw(screenGraphics, cellData[y][x] & 255, px, py, 20);
				}
			}
		}
	}

	// The cell byte holds two 2-bit layer selectors (bits 7-6 and 5-4) and a 4-bit transition frame.
	private static void paintTile(Graphics graphics, int px, int py, int col, int row){
		byte tileByte;
		int layer1 = (((tileByte = cellData[row - dotOffsetY][col - dotOffsetX]) & 255) >> 6) + 1;
		int layer2 = ((tileByte & 255) >> 4 & 3) + 1;
		int code = (tileByte & 15) - 1;
		TileSet defaultSet = tileSets[baseTile];
		byte extra = 0;
		if(dataBuffer != null){
			extra = dataBuffer[row - dotOffsetY][col - dotOffsetX];
		}
		// With no transition only the base tile is drawn, using the frame from dataBuffer or frame
		// 0.
		if(code < 0){
			defaultSet.draw(graphics, extra, px, py, 20);
			return;
		}
		byte idA = colorTable[layer1];
		byte idB = colorTable[layer2];
		TileSet setA = tileSets[idA];
		TileSet setB = tileSets[idB];
		try{
			// With one set on both layers, the base tile goes underneath and that set's transition
			// frame on top. Otherwise frame 0 of the first set lies under the second set's frame.
			// Code 0 skips the underlay.
			if(idA == idB){
				if(code != 0){
					defaultSet.draw(graphics, extra, px, py, 20);
				}
				setA.draw(graphics, code, px, py, 20);
				return;
			}
			if(code != 0){
				setA.draw(graphics, 0, px, py, 20);
			}
			setB.draw(graphics, code, px, py, 20);
			return;
		}catch (Throwable ex){
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Record kinds: 0 player, 1 npc frame from layerData, 2 active object, 3 unit, 4 bonus, 5
	 * hotspot, 6 and 7 actors from itemOrder and deferredCommands, 8 and 9 their bubbles.
	 */
	private void paintObjects(Graphics graphics){
		if(commandQueue == null){
			return;
		}
		TileSet npcSet = getCachedSprite("npc.p");
		for(int idx = 0; idx < commandCount; idx += 4){
			switch (commandQueue[idx]) {
			case 0:
				player.draw(graphics, viewX, viewY);
				break;
			case 1:{
				short index = commandQueue[idx + 1];
				int x = layerData[index][0] * cellWidth - viewX;
				int y = layerData[index][1] * cellHeight - viewY;
				// Anchor 36 is bottom-left, so the npc stands on the lower edge of its cell.
				npcSet.draw(graphics, layerData[index][2], x, y + cellHeight, 36);
				break;
				}
			case 2:{
				Actor actor;
				(actor = activeObjects[commandQueue[idx + 1]]).draw(graphics);
				break;
				}
			case 3:{
				Actor actor;
				(actor = units[commandQueue[idx + 1]]).draw(graphics);
				break;
				}
			case 4:{
				short index = commandQueue[idx + 1];
				int x = bonusSpawns[index][1] * cellWidth - viewX;
				int y = (bonusSpawns[index][2] + 1) * cellHeight - viewY;
				// The bonus frame alternates between 0 and 1 every five ticks; it is centred in
				// its cell using the frame's getFlag and getAlpha values.
				int frame = (int)(lastTick / 5L % 2L);
				int drawX = x + (cellWidth - frameSets[mapTypeToIndex(bonusSpawns[index][4])].getFlag(frame)) / 2;
				int drawY = y + (cellHeight - frameSets[mapTypeToIndex(bonusSpawns[index][4])].getAlpha(frame)) / 2;
				frameSets[mapTypeToIndex(bonusSpawns[index][4])].draw(graphics, frame, drawX, drawY, 36);
				break;
				}
			case 5:{
				short index = commandQueue[idx + 1];
				int x = collisionMap[index][0] * cellWidth - viewX - (itemSprite.getFlag(0) - cellWidth) / 2;
				int y = collisionMap[index][1] * cellHeight - viewY - (itemSprite.getAlpha(0) - cellHeight) / 2;
				itemSprite.draw(graphics, (int)(lastTick / 5L % 2L), x, y, 20);
				// The label shows only while updateTriggers has set column 7. It takes the second
				// colour when the hotspot's chapter, the high bits of column 2, is not the current
				// chapterId.
				if(collisionMap[index][7] == 1){
					int color = 7399792;
					int chapter;
					if((chapter = collisionMap[index][2] >> 4) != Dice.chapterId){
						color = 7322617;
					}
					int stringWidth = Config.font.stringWidth(hotspotTexts[index]);
					int labelY;
					// The label stays at least 10 pixels from the top and inside the screen
					// horizontally, allowing for the 8-pixel panel padding.
					if((labelY = y - (Config.rowHeight + 10)) < 10){
						labelY = 10;
					}
					int labelX;
					if((labelX = x + itemSprite.getFlag(0) / 2 - stringWidth / 2) < 0){
						labelX = 0;
					}
					if(labelX + stringWidth + 8 > screenWidth){
						labelX = screenWidth - stringWidth - 8;
					}
					graphics.setFont(Config.font);
					Config.drawPanel(graphics, labelX - 4, labelY, stringWidth + 8, Config.rowHeight + 2, false);
					drawText(graphics, hotspotTexts[index], labelX, labelY + (Config.rowHeight + 2) / 2 - Config.lineHeight / 2, 20, color);
				}
				break;
				}
			case 6:{
				short index = commandQueue[idx + 1];
				// Indices past the vector's end are skipped, so stale records draw nothing.
				if(index < itemOrder.size()){
					Actor actor;
					(actor = (Actor)itemOrder.elementAt(index)).draw(graphics);
				}
				break;
				}
			case 7:{
				short index = commandQueue[idx + 1];
				Actor actor;
				if(index < deferredCommands.size() && (actor = (Actor)deferredCommands.elementAt(index)) != null){
					actor.draw(graphics);
				}
				break;
				}
			case 8:{
				short index = commandQueue[idx + 1];
				// Index -1 is reserved for the player's selected unit.
				if(index == -1){
					player.selectedUnit.draw(graphics);
					break;
				}
				if(index < itemOrder.size()){
					Actor actor;
					(actor = (Actor)itemOrder.elementAt(index)).bubble.draw(graphics, true);
				}
				break;
				}
			case 9:{
				short index = commandQueue[idx + 1];
				Actor actor;
				if(index < deferredCommands.size() && (actor = (Actor)deferredCommands.elementAt(index)).bubble != null){
					actor.bubble.draw(graphics, true);
				}
				break;
				}
			default:
				break;
			}
		}
	}


	/**
	 * Columns 5 and 6 of a hotspot row hold its pixel position, and columns 2 to 4 the event it
	 * raises. Distance uses the player's horizontal centre but top Y.
	 */
	private static void updateTriggers(){
		for(int idx = 0; idx < collisionMap.length; idx++){
			short actionType = collisionMap[idx][2];
			short actionArg = collisionMap[idx][3];
			short actionArg2 = collisionMap[idx][4];
			int playerCenterX = player.getX() + player.getWidth() / 2;
			short playerCenterY = player.getY();
			int distSq;
			// within 50 pixels the hotspot label is shown
			if((distSq = (playerCenterX - collisionMap[idx][5]) * (playerCenterX - collisionMap[idx][5])
					+ (playerCenterY - collisionMap[idx][6]) * (playerCenterY - collisionMap[idx][6])) < 2500){
				collisionMap[idx][7] = 1;
			}else{
				collisionMap[idx][7] = 0;
			}
			int[] rect;
			// Overlap with a one-cell box at the hotspot queues its event on every call while the
			// player stays inside.
			if(rectsIntersect((rect = player.getRect())[0], rect[1], rect[2], rect[3], collisionMap[idx][5], collisionMap[idx][6], cellWidth, cellHeight)){
				queueStateEvent(actionType, actionArg, actionArg2, true);
			}
		}
	}

	/**
	 * Centres the view on the player with fixed offsets, then clamps it to 0 and to the map's
	 * pixel size minus the screen size. On a map narrower than the screen the limit stays
	 * negative, so it is recomputed each call and the view is set to it.
	 */
	private static void clampCamera(){
		viewX = (short)(player.x - screenWidth / 2 + 12);
		viewY = (short)(player.y - screenHeight / 2 - 20);
		if(viewX < 0){
			viewX = 0;
		}
		if(viewY < 0){
			viewY = 0;
		}
		if(lastX < 0 || keyState < 0){
			lastX = (short)(cellWidth * mapCols - screenWidth & 65535);
			keyState = (short)(cellHeight * mapRows - screenHeight & 65535);
		}
		if(viewX > lastX){
			viewX = lastX;
		}
		if(viewY > keyState){
			viewY = keyState;
		}
	}

	/**
	 * The 12-byte header carries three magic bytes, a status byte that must be 0, and at offsets 4
	 * to 7 the total length including the header. The body is read whole and then parsed from
	 * memory.
	 */
	private static void loadStage(InputStream stream){
		try{
			clearStageData();
			effectCache.clear();
			spriteCache.clear();
			tileSets = null;
			DataInputStream input = null;
			byte[] header = new byte[12];
			Object placeholder = null;
			byte[] magic = new byte[]{82, 80, 71};
			try{
				input = new DataInputStream(stream);
				input.readFully(header);
				for(int idx = 0; idx < magic.length; idx++){
					if(header[idx] != magic[idx]){
						throw new IOException("Invalid Package File");
					}
				}
				if(header[3] != 0){
					throw new IOException("Error Return Code");
				}
				int totalLength;
				byte[] body = new byte[(totalLength = (int)readUnsignedInt(header, 4, 4)) - 12];
				input.readFully(body);
				input.close();
				input = new DataInputStream(new ByteArrayInputStream(body));
				input.readShort();
				int unusedCount = 0;
				Dice.chapterId = input.readShort();
				input.readUTF();
				input.readByte();
				Dice.currentStageIndex = lastCommand = input.readByte();
				// Example: chapterId 3 and stage byte 0x12 give currentLevel 3 << 4 | 2 = 50.
				Dice.currentLevel = (short)(Dice.chapterId << 4 | lastCommand & 15);
				Dice.chatChannel = input.readByte();
				Dice.mapY = input.readByte();
				input.readShort();
				short stringCount;
				// A name table is followed by one length-prefixed blob per name, in the same
				// order.
				String[] names = new String[stringCount = input.readShort()];
				Object placeholder2 = null;
				for(int idx = 0; idx < stringCount; idx++){
					names[idx] = input.readUTF();
				}
				effectCache.clear();
				spriteCache.clear();
				for(int idx = 0; idx < stringCount; idx++){
					short blobSize;
					byte[] blob = new byte[blobSize = input.readShort()];
					input.readFully(blob);
					effectCache.put(names[idx], blob);
				}
				input.close();
				tileSets = new TileSet[stringCount];
				int tileCount = 0;
				for(int idx = 0; idx < stringCount; idx++){
					String name;
					// A ".p" image needs a matching ".s" sheet. If decoding fails, both raw blobs
					// stay cached and the entry is skipped.
					if((name = names[idx]).endsWith(".p")){
						String baseName = name.substring(0, name.indexOf(".p"));
						String sheetName = new StringBuffer().append(baseName).append(".s").toString();
						byte[] tileBytes = (byte[])effectCache.get(name);
						byte[] sheetBytes = (byte[])effectCache.get(sheetName);
						DataInputStream sheetStream = new DataInputStream(new ByteArrayInputStream(sheetBytes));
						try{
							Image image;
							TileSet tileSet = TileSet.load(image = Image.createImage(tileBytes, 0, tileBytes.length), sheetStream, true);
							effectCache.remove(name);
							effectCache.remove(sheetName);
							effectCache.put(name, tileSet);
							// "l<n>.p" entries are the numbered tile layers
							if(name.startsWith("l")){
								String stem, digits;
								// For example, "l7.p" fills tileSets[7]; tileCount counts only
								// these layer entries.
								int tileIndex = Integer.parseInt(digits = (stem = name.substring(0, name.indexOf(".p"))).substring(1));
								tileSets[tileIndex] = tileSet;
								tileCount++;
							}
						}catch (Throwable throwable){
							try{
								sheetStream.close();
								continue;
							}catch (Exception e){
								continue;
							}
						}
						try{
							sheetStream.close();
						}catch (Exception ignored) {}
					}else if(name.endsWith(".etf")){
						byte[] etfBytes = (byte[])effectCache.get(name);
						EtfFile etf = EtfFile.read(new ByteArrayInputStream(etfBytes));
						audioPlayer.load(etf);
					}
				}
				// "stage.p" takes the slot after the counted layers, and the array is trimmed to
				// layers plus that slot.
				tileSets[tileCount] = getCachedSprite("stage.p");
				if(++tileCount > 0){
					TileSet[] trimmed = new TileSet[tileCount];
					System.arraycopy(tileSets, 0, trimmed, 0, trimmed.length);
					tileSets = trimmed;
				}else{
					tileSets = null;
				}
				// A "_common" set serves both avatars; otherwise male and female are taken from
				// the package or loaded with loadSpriteSet.
				avatars = new TileSet[5];
				if(getCachedSprite("_common.p") != null){
					avatars[0] = getCachedSprite("_common.p");
					avatars[1] = avatars[0];
					hasCommonSprites = true;
				}else{
					hasCommonSprites = false;
					if(getCachedSprite("_male.p") != null){
						avatars[0] = getCachedSprite("_male.p");
						hasCommonSprites = true;
					}else{
						avatars[0] = loadSpriteSet("_male");
					}
					if(getCachedSprite("_female.p") != null){
						avatars[1] = getCachedSprite("_female.p");
						hasCommonSprites = true;
					}else{
						avatars[1] = loadSpriteSet("_female");
					}
				}
				// Actors kept from earlier stages resolve their sprites again against the new
				// caches.
				for(int idx = 0; idx < itemOrder.size(); idx++){
					Actor actor;
					(actor = (Actor)itemOrder.elementAt(idx)).sprite = loadSprite(resolveSide(actor.spriteId, false));
				}
				for(int idx = 0; idx < deferredCommands.size(); idx++){
					Actor actor;
					(actor = (Actor)deferredCommands.elementAt(idx)).sprite = loadSprite(resolveSide(actor.spriteId, false));
				}
				if(player != null){
					player.onEvolve();
				}
			}catch (IOException ex){
				throw ex;
			}finally{
				if(input != null){
					try{
						input.close();
					}catch (IOException ex){}
				}
			}
		}catch (Throwable undeclared){
			// Any failure, checked or not, leaves through rethrow$.
			throw rethrow$(undeclared);
		}
	}

	/**
	 * Drops per-stage map, object and queue data. effectCache is not touched here; loadStage
	 * clears it itself.
	 */
	private static void clearStageData(){
		spriteCache.clear();
		cellData = null;
		dataBuffer = null;
		background = null;
		mapData = null;
		layerData = null;
		activeObjects = null;
		units = null;
		cacheTable.clear();
		collisionMap = null;
		bonusSpawns = null;
		commandQueue = null;
		commandCount = 0;
	}
}
