/*
 * Holds shared canvas state in static fields and runs several pieces of gameplay logic on it:
 * building a numbered skill list for the player, resetting per-encounter collections, resolving
 * one round of a four-group slot battle, and sending a reposition request when the player is
 * blocked or outside the map. Outgoing actions become ItemInfo objects placed on the shared
 * eventQueue through enqueueEvent, while position requests go through sendRequest. resolveMoves
 * publishes its slot arrays to Skill's static fields for the length of a round. Its finally block
 * expires the scores that rememberScore stored, finishes every unit's turn and then clears those
 * fields, so rememberScore only has an effect while a round is running.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Dice extends FullCanvas implements Runnable {
    public static Dice instance;

    /**
     * Fixed 64-byte scratch array shared through a static field.
     */
    public static byte[] buffer = new byte[64];

    public static boolean running = false;
    public static long lastTick;
    public static Controller audioPlayer;

    /**
     * Pending ItemInfo events; showNotify scans it and casts each element to ItemInfo.
     */
    public static Vector eventQueue = new Vector();

    public static Pet player;

    private static short mapCols;
    private static short mapRows;
    public static short cellWidth;
    public static short cellHeight;

    private static int mode = 0;

    public static short currentLevel = -1;
    public static short chapterId  = -1;
    public static byte currentStageIndex  = -1;
    public static byte chatChannel = -1;
    public static byte mapY = -1;
    /**
     * Indexed directly by sendItemUse, which only queues an event when the indexed entry is
     * non-null.
     */
    public static Actor[] units = null;
    public static Hashtable cooldowns = new Hashtable();

    private static Image background2;

    private static int buttonHeight;

    /**
     * Five entries; getPlayerPortrait treats an entry as an Object[] whose element 4 holds encoded
     * image bytes.
     */
    public static Object[] slots = new Object[5];

    public static Image backImage;
    private static long[] iconTimeouts = new long[3];
    /**
     * Eight flags, all true except index 6.
     */
    public static boolean[] enabledFlags = new boolean[] { true, true, true, true, true, true, false, true };

    public Unit[] animals = null;

    /**
     * resetState2 rebuilds this as three entries with the player in slot 0.
     */
    public Pet[] allies = null;

    /**
     * Three entries, each released and then replaced by resetState2.
     */
    public SpeechBubble[] buildings = new SpeechBubble[3];

    public SpeechBubble[] altBuildings = new SpeechBubble[3];

    private static TileSet bannerSprite;
    public static int activeMenu;
    public static int captureId;
    public static boolean gameOver;
    private static byte listIndex;
    private static byte animCount;
    private static String[] itemNames;
    private static short[] costs;
    /**
     * Widest skill label measured so far; buildMenu only ever raises it and nothing here lowers
     * it.
     */
    private static int maxLabelWidth;
    private static int menuX;
    /**
     * Collects output from the Skill calls of one round; cleared when each resolveMoves call
     * starts.
     */
    private Vector eventLog = new Vector();
    /**
     * Maps a BattleUnit to an Integer resistance recorded during the current round; cleared at the
     * start of resolveMoves and read back in its finally block.
     */
    private static Hashtable moveScores;

    /**
     * Builds parallel costs and itemNames arrays from row listIndex of the player's skill table:
     * column 1 gives the count, column 4 the id of the last entry and column 2 minus one gives
     * animCount. With count 3 and column 4 equal to 10, costs becomes [8, 9, 10] and the labels
     * read "1.", "2.", "3." followed by each skill description.
     */
    private static void buildMenu() {
        short itemCount = player.skillTable[listIndex][1];
        short writeIndex = player.skillTable[listIndex][4];
        animCount = (byte) (player.skillTable[listIndex][2] - 1);

        costs = new short[itemCount];
        itemNames = new String[itemCount];

        int i = itemCount;

        // Filled from the last entry backwards, ids counting down from the table's start id
        while (i > 0) {
            costs[i - 1] = writeIndex;
            writeIndex--;

            itemNames[i - 1] = new StringBuffer().append(i).append(".").append(Skill.describe(player, costs[i - 1], (byte) 1, true)).toString();
            int width;
            // Measured with an extra "9." prefix and 5 pixels of padding, so the width leaves room
            // for a label number.
            if ((width = Config.font.stringWidth(new StringBuffer().append("9.").append(itemNames[i - 1]).toString()) + 5) > maxLabelWidth) {
                maxLabelWidth = width;
            }

            i--;
        }
    }

    /**
     * Queues an event of type 5 carrying the slot index in intData[0]; an empty slot queues
     * nothing.
     */
    public static final void sendItemUse(int itemIndex) {
        if (units[itemIndex] != null) {
            ItemInfo info;
            (info = new ItemInfo(5, 1, 0)).intData[0] = itemIndex;

            enqueueEvent(info);
        }
    }

    /**
     * Releases every ally's selected unit and every building before swapping in fresh arrays, so
     * objects held by the old arrays are let go first.
     */
    public final void resetState2() {
        activeMenu = -1;
        
        background2 = null;

        int i = 0;
        while (i < allies.length) {
            if (allies[i] != null) {
                allies[i].completeAction();
                if (allies[i].selectedUnit != null) {
                    allies[i].selectedUnit.release();
                }
            }
            i++;
        }

        i = 0;
        while (i < buildings.length) {
            if (buildings[i] != null) {
                buildings[i].release();
            }
            i++;
        }

        allies = new Pet[] { player, null, null };
        buildings = new SpeechBubble[3];
        altBuildings = new SpeechBubble[3];

        // Checked before gameOver is cleared below; swapping the two steps would stop the player
        // from being marked dirty after a game over.
        if (gameOver) {
            player.dirty = true;
        }
        animals = null;
        costs = null;
        itemNames = null;
        gameOver = false;
        captureId = 0;
        bannerSprite = null;
    }

    /**
     * Maps a slot group to its array: 0 to me, 1 to my2, 2 to op1, 3 to op2; any other group
     * yields null. The index must be valid for the chosen array.
     */
    private static BattleUnit selectCandidate(int slotType, int slotIndex, BattleUnit[] me, BattleUnit[] my2, BattleUnit[] op1, BattleUnit[] op2) {
        BattleUnit candidate = null;

        switch (slotType) {
        case 0:
            candidate = me[slotIndex];
            break;
        case 2:
            candidate = op1[slotIndex];
            break;
        case 1:
            candidate = my2[slotIndex];
            break;
        case 3:
            candidate = op2[slotIndex];
        }

        return candidate;
    }

    /**
     * Groups 0 and 2 form one side; resolveMoves calls them with the argument order as given and
     * swaps the order for groups 1 and 3.
     */
    private static boolean isSideA(int slotType) {
        return slotType == 0 || slotType == 2;
    }

    /**
     * Resolves one round in stages and returns true as soon as one stage reports success. It first
     * gives immediate actions to units in zone 0, then sorts all slots and runs lane, immediate
     * and skill actions for units outside zone 0. Finally it checks whether either of the first
     * two groups has only magic-action units left, returning true if so.
     */
    private boolean resolveMoves(BattleUnit[] self, BattleUnit[] allySlots, BattleUnit[] ownerSlots, BattleUnit[] foeSlots, int roundNo) {
        try {
            Skill.selfSlots = self;
            Skill.ownerSlots = ownerSlots;
            Skill.allySlots = allySlots;
            Skill.foeSlots = foeSlots;

            // Skill calls append to eventLog, so the previous round's entries are removed first.
            eventLog.removeAllElements();

            moveScores.clear();

            // Each entry holds the slot group (0..3) and the index within that group
            int[][] entries = new int[self.length + allySlots.length + ownerSlots.length + foeSlots.length][2];

            int total;
            int offset = total = 0;
            // Each unit's lane is set to its index within its own group; the four loops give lanes
            // starting at 0 in every group.
            while (total < self.length) {
                entries[total][0] = 0;
                entries[total][1] = total;
                if (self[total] != null) {
                    (self[total]).lane = total;
                }
                total++;
            }

            offset += self.length;

            int start = offset;
            while (start < offset + allySlots.length) {
                entries[start][0] = 1;
                entries[start][1] = start - offset;
                if (allySlots[start - offset] != null) {
                    (allySlots[start - offset]).lane = start - offset;
                }
                start++;
            }

            start = offset + allySlots.length;

            int idx = start;
            while (idx < start + ownerSlots.length) {
                entries[idx][0] = 2;
                entries[idx][1] = idx - start;
                if (ownerSlots[idx - start] != null) {
                    (ownerSlots[idx - start]).lane = idx - start;
                }
                idx++;
            }

            start += ownerSlots.length;

            idx = start;
            while (idx < start + foeSlots.length) {
                entries[idx][0] = 3;
                entries[idx][1] = idx - start;
                if (foeSlots[idx - start] != null) {
                    (foeSlots[idx - start]).lane = idx - start;
                }
                idx++;
            }

            boolean found = false;
            int outer = 0;
            while (outer < entries.length) {
                boolean isOwner = isSideA(entries[outer][0]);
                BattleUnit candidate;
                // Only units in zone 0 that are not in a magic action take part in this first
                // stage.
                if ((candidate = selectCandidate(entries[outer][0], entries[outer][1], self, allySlots, ownerSlots, foeSlots)) != null && (candidate.zone == 0 && !candidate.isMagicAction())) {
                    if (isOwner) {
                        // Groups 1 and 3 get the pairs swapped (ally before self, foe before
                        // owner), so Skill always receives the acting unit's own side first.
                        found = Skill.tryImmediateAction(candidate, self, allySlots, ownerSlots, foeSlots);
                    } else {
                        found = Skill.tryImmediateAction(candidate, allySlots, self, foeSlots, ownerSlots);
                    }

                    if (found) {
                        break;
                    }
                }
                outer++;
            }

            if (found) {
                return true;
            }
            // Order by resistance, empty slots last, ties broken at random
            int i = 0;
            while (i < entries.length - 1) {
                for (int j = i; j < entries.length; j++) {
                    // Entry i is fetched again for each j because earlier swaps in this pass may
                    // have replaced it.
                    BattleUnit first = selectCandidate(entries[i][0], entries[i][1], self, allySlots, ownerSlots, foeSlots);
                    BattleUnit second = selectCandidate(entries[j][0], entries[j][1], self, allySlots, ownerSlots, foeSlots);
                    if (first != null && second != null) {
                        int scoreA = first.getResistance();
                        int scoreB = second.getResistance();
                        if (scoreA < scoreB) {
                            int[] swap;
                            // When both units are usable, or both are not, the lower-resistance
                            // entry moves back. When only the first is unusable it moves back.
                            // When only the second is unusable, the order stays, so usable units
                            // are not pushed behind unusable ones.
                            if (first.isActionUsable() && second.isActionUsable() || !first.isActionUsable() && !second.isActionUsable()) {
                                swap = entries[i];
                                entries[i] = entries[j];
                                entries[j] = swap;
                            } else if (!first.isActionUsable()) {
                                swap = entries[i];
                                entries[i] = entries[j];
                                entries[j] = swap;
                            }
                        } else if (scoreA == scoreB && chance(50)) {
                            int[] swap = entries[i];
                            entries[i] = entries[j];
                            entries[j] = swap;
                        }
                    } else if (first == null) {
                        int[] swap = entries[i];
                        entries[i] = entries[j];
                        entries[j] = swap;
                    }
                }
                i++;
            }

            found = false;
            i = 0;
            while (i < entries.length) {
                boolean isOwner = isSideA(entries[i][0]);
                BattleUnit candidate;
                if ((candidate = selectCandidate(entries[i][0], entries[i][1], self, allySlots, ownerSlots, foeSlots)) != null) {
                    // Units in zone 0 were handled in the first stage, and units in a magic action
                    // are skipped.
                    if (candidate.zone != 0 && !candidate.isMagicAction()) {
                        if (isOwner) {
                            found = Skill.tryLaneAction(candidate, entries[i][1], self, allySlots, ownerSlots, foeSlots, eventLog);
                        } else {
                            found = Skill.tryLaneAction(candidate, entries[i][1], allySlots, self, foeSlots, ownerSlots, eventLog);
                        }

                        // If the lane action put the unit into a magic action, nothing more is
                        // tried for it this round.
                        if (candidate.isMagicAction()) {
                            i++;
                            continue;
                        }

                        // An unusable action falls back to an immediate action before the unit's
                        // skill is tried.
                        if (!candidate.isActionUsable()) {
                            if (isOwner) {
                                found = Skill.tryImmediateAction(candidate, self, allySlots, ownerSlots, foeSlots);
                            } else {
                                found = Skill.tryImmediateAction(candidate, allySlots, self, foeSlots, ownerSlots);
                            }

                            if (found) {
                                break;
                            }
                        }

                        if (isOwner) {
                            found = Skill.performSkill(candidate, self, allySlots, ownerSlots, foeSlots, eventLog, roundNo);
                        } else {
                            found = Skill.performSkill(candidate, allySlots, self, foeSlots, ownerSlots, eventLog, roundNo);
                        }

                        if (found) {
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }
                }
                i++;
            }

            if (found) {
                return true;
            }
            // True when group 0 has no unit outside a magic action, which includes a group that is
            // empty or all null.
            boolean stable = true;
            i = 0;
            while (i < self.length) {
                if (self[i] != null && !self[i].isMagicAction()) {
                    stable = false;
                    break;
                }
                i++;
            }

            if (stable) {
                return true;
            }
            stable = true;
            i = 0;
            while (i < allySlots.length) {
                if (allySlots[i] != null && !allySlots[i].isMagicAction()) {
                    stable = false;
                    break;
                }
                i++;
            }

            if (stable) {
                return true;
            }
            return false;
        } finally {
            // Runs on every return and on exceptions: each remembered unit expires effects with
            // its stored resistance, and only then does every non-null unit in all four groups
            // finish its turn.
            Enumeration actors = moveScores.keys();

            while (actors.hasMoreElements()) {
                BattleUnit actor = (BattleUnit) actors.nextElement();
                Integer resistance = (Integer) moveScores.get(actor);
                actor.expireEffects(eventLog, resistance.intValue());
            }

            int i = 0;
            while (i < self.length) {
                BattleUnit unit;
                if ((unit = self[i]) != null) {
                    unit.finishTurn(eventLog);
                }
                i++;
            }

            i = 0;
            while (i < allySlots.length) {
                BattleUnit unit;
                if ((unit = allySlots[i]) != null) {
                    unit.finishTurn(eventLog);
                }
                i++;
            }

            i = 0;
            while (i < ownerSlots.length) {
                BattleUnit unit;
                if ((unit = ownerSlots[i]) != null) {
                    unit.finishTurn(eventLog);
                }
                i++;
            }

            i = 0;
            while (i < foeSlots.length) {
                BattleUnit unit;
                if ((unit = foeSlots[i]) != null) {
                    unit.finishTurn(eventLog);
                }
                i++;
            }

            // Cleared last so the expire and finish calls above still run with the shared arrays
            // in place.
            Skill.selfSlots = null;
            Skill.ownerSlots = null;
            Skill.allySlots = null;
            Skill.foeSlots = null;
        }
    }

    /**
     * Stores the unit's resistance for the end-of-round expiry. A flee always stores it; otherwise
     * the unit needs a current or pending action or more than two effects, and must not be in a
     * magic action. A second call for the same unit replaces the earlier value.
     */
    public static void rememberScore(BattleUnit actor, int resistance, boolean isFlee) {
        if (isFlee || (actor.getCurrentAction() != 0 || actor.getPendingAction() != 0 || actor.effects.size() > 2) && !actor.isMagicAction()) {
            moveScores.put(actor, new Integer(resistance));
        }
    }

    protected final void hideNotify() {
    }

    /**
     * While a menu is active, removes the first queued event of type 32 and stops; later events of
     * that type stay queued.
     */
    protected final void showNotify() {
        int i;
        if (activeMenu > -1) {
            for (i = 0; i < eventQueue.size(); ++i) {
                ItemInfo event;
                if ((event = (ItemInfo) eventQueue.elementAt(i)).type == 32) {
                    removeEvent(event);
                    return;
                }
            }
        }

    }

    /**
     * Loads the portrait on first use and keeps it. resolveSide result 0 or 1 picks a bundled
     * resource; any other result indexes slots and decodes the bytes in element 4 of that entry,
     * so it must be below the five entries of slots.
     */
    public static final Image getPlayerPortrait() {
        if (backImage == null) {
            short species = 0;
            if (player != null) {
                // Species 0 is used when there is no player.
                species = player.speciesId;
            }

            try {
                byte[] imageData;

                if (backImage == null) {
                    int side;
                    if ((side = resolveSide(species, false)) == 0) {
                        backImage = Image.createImage("/dh_male.png");
                    } else if (side == 1) {
                        backImage = Image.createImage("/dh_female.png");
                    } else {
                        Object[] slot = (Object[]) slots[side];

                        backImage = Image.createImage(imageData = (byte[]) slot[4], 0, imageData.length);
                    }
                }
            } catch (IOException e) {
                // An IOException leaves backImage null, so the next call tries to load again.
                ;
            }
        }

        return backImage;
    }

    /**
     * Maps a hint id to an icon index and shows a message only for known ids; unknown ids keep -1
     * and show nothing. The id is a signed byte, so ids above 127 appear as negative case labels.
     */
    public static void showHint(byte id, int defaultIconIndex) {
        int iconIdx = -1;
        String title = "";
        switch(id) {
        case 57:
            iconIdx = 44;
            break;
        case 68:
            iconIdx = 43;
            break;
        case 85:
            iconIdx = 30;
            break;
        case 100:
            iconIdx = 8;
            // Id 100 is the only case that supplies a title; all others send an empty string.
            title = "Обучения жизненным навыкам";
            break;
        case 105:
            iconIdx = 9;
            break;
        case 111:
            iconIdx = 27;
            break;
        case 117:
            iconIdx = 26;
            break;
        case 122:
            iconIdx = 28;
            break;
        case 125:
            iconIdx = 29;
            break;
        case -114:
            iconIdx = 39;
            break;
        default:
            break;
        }

        if (iconIdx > 0) {
            showMessage(iconIdx, defaultIconIndex, title);
        }
    }

    /**
     * Queues an event carrying param in intData[0], zero in intData[1] and the message as a
     * one-element string array. When audioPlayer.wasPressed reports false for the event's code,
     * requestTask runs for that code first; the event is queued in either case.
     */
    public static void showMessage(int code, int param, final String message) {
        ItemInfo event;
        (event = new ItemInfo(code, 2, 0)).intData[0] = param;
        event.intData[1] = 0;
        event.objectData = new String[] { message };
        int eventCode = event.getCode();

        if (!audioPlayer.wasPressed(eventCode, false)) {
            requestTask((short) eventCode);
        }

        enqueueEvent(event);
    }

    /**
     * Does nothing unless a player exists and currentLevel is positive.
     */
    public static void sendMoveRequest() {
        if (player != null && currentLevel > 0) {
            int msgCode = 4000;

            String hint = "Место рассчитано, подождите ......";

            // Outside the map's tile bounds or at negative pixel coordinates, the fallback request
            // packs chapterId into the high bits and the low four bits of currentStageIndex into
            // the low bits: chapter 3 with stage 2 gives 3 << 4 | 2 = 50.
            if (player.getTileX() > mapCols || player.getTileY() > mapRows || player.x < 0 || player.y < 0) {
                sendRequest(msgCode, (short) (chapterId << 4 | currentStageIndex & 15), (int) chatChannel, (int) mapY, hint);
                return;
            }

            // When a probe at the player's own position reports a hit, a request with the current
            // tile is sent only if the player has a move queue; otherwise a notice is shown and
            // nothing is sent.
            if (isCellOccupied(player.x, player.y)) {
                if (player.moveQueue != null) {
                    sendRequest(msgCode, currentLevel, (int) player.getTileX(), (int) player.getTileY(), hint);
                    return;
                }

                showNotice("Вы не застряли", (byte) 1);
                return;
            }

            // Search rings of growing radius around the player's tile for a free cell
            boolean found = false;
            short tileX = player.getTileX();
            short tileY = player.getTileY();
            int cellX = 0;
            int cellY = tileY;
            int k = 1;

            while (k < 5) {
                for (cellX = tileX - k; cellX <= tileX + k; ++cellX) {
                    for (cellY = tileY - k; cellY <= tileY + k; ++cellY) {
                        // Both offsets must reach k while the loops stop at k, so only the four
                        // corner cells of each ring pass; for k = 1 the first cell tried is one
                        // tile up and left. The cell is converted to pixels by multiplying by the
                        // cell size.
                        if (Math.abs(cellX - tileX) >= k && Math.abs(cellY - tileY) >= k && isCellOccupied(cellX * cellWidth, cellY * cellHeight)) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }
                }

                if (found) {
                    break;
                }

                ++k;
            }

            if (found) {
                sendRequest(msgCode, currentLevel, (int) cellX, (int) cellY, hint);
            } else {
                // When no ring up to radius 4 finds a match, the packed chapter and stage request
                // is sent, as for an off-map player.
                sendRequest(msgCode, (short) (chapterId << 4 | currentStageIndex & 15), (int) chatChannel, (int) mapY, hint);
            }
        }
    }

    /**
     * Runs four traceMovement probes from one cell height above the given point, each with the
     * player's width, a cell's height and the loop index as direction. Probe 1 is shifted up 5
     * pixels and probe 2 left 5 pixels. The method returns true as soon as any probe returns more
     * than 1.
     */
    private static boolean isCellOccupied(int px, int py) {
        boolean result = false;
        int i = 0;
        while (i <= 3) {
            int ox = 0;
            int oy = 0;

            switch (i) {
            case 1:
                oy = -5;
                break;
            case 2:
            case 6:
                ox = -5;
            }

            int count;
            if ((count = instance.traceMovement(ox + px, oy + py - (int) cellHeight, player.getWidth(), cellHeight, i, 5, px, py - (int) cellHeight)) > 1) {
                result = true;
                break;
            }

            i++;
        }

        return result;
    }
}
