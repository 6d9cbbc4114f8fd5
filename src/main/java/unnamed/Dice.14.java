/*
 * Runs the battle screen of a full-screen game canvas and keeps the game's shared state in static
 * fields, with monsters, party and pets held per instance. startBattle resets the battle state and
 * swaps map graphics for battle graphics, spawnMonsters fills the monster slots from the zone's
 * spawn table and the "m.d" templates, and checkBattleOutcome then decides win, loss or continue.
 * confirmCommand moves battleState on from the command that was picked, while the skill and item
 * helpers fill the lists that the menus show and clamp their cursors. The drawing methods share
 * battleIcons, a blink phase taken from tick, and menuMode, which selects both the command ring
 * and the bitmask that disables its icons. battleIcons must be loaded, by startBattle or
 * drawStatusBar, before drawCommandRing runs.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class Dice extends FullCanvas implements Runnable {
    public static boolean gameStarted = false;
    public static Display display;
    public static long currentTime;
    public static long tick;
    public static Hero player;
    private static byte mode;
    public static short screenWidth;
    public static short screenHeight;
    private static short pressedKey;
    public static int frameDelay = 10;
    private static int[] textColors = {0, 16777215};
    private static int[] highlightColors = {255, 16752640};
    private static int counter = 0;
    public static Zone[] zones = null;
    public static boolean formSubmitted = false;
    public static String chatText = null;
    private static int scrollX;
    private static int scrollY;
    private static int scrollWidth;
    private static int scrollHeight;
    /**
     * Maps resource names to their raw contents; spawnMonsters casts the "m.d" entry to byte[] and
     * parses it.
     */
    static Hashtable resources = new Hashtable<>();
    public static Object[] layers = new Object[5];
    /**
     * Five slots per sprite kind; startBattle fills avatar and weapon slots 0 and 1 and clears
     * body slots 0 and 1.
     */
    public static SpriteSheet[] bodySprites = new SpriteSheet[5];
    public static SpriteSheet[] avatarSprites = new SpriteSheet[5];
    public static SpriteSheet[] weaponSprites = new SpriteSheet[5];
    public static SpriteSheet mapSprite;
    public static SpriteSheet uiSprite;
    public static SpriteSheet tileSprite;
    public static Hashtable effects = new Hashtable<>();
    public static Vector animations = new Vector<>();
    public static SpriteSheet deathSprite = null;
    public static SpriteSheet effectSprite = null;
    public static SpriteSheet[] spellSprites;
    public static SpriteSheet bgSprite = null;
    public static Image lockImage = null;
    public static Image[] images = null;
    public static int chatChoice;
    public Monster[] monsters = null;
    public Hero[] party = null;
    public Pet[] pets = new Pet[3];
    private static SpriteSheet battleIcons;
    /**
     * Indexed by the blink phase (tick / 5) % 2, so it needs at least two frames.
     */
    private static byte[] selectionFrames;
    /**
     * Indexed by player.heroType to pick the hero's icon frame in the status bar.
     */
    private static byte[] heroIcons;
    private static String[] commands;
    /**
     * Bitmask for the main ring: bits 1, 2, 8, 4 and 0x10 lock icons 0, 1, 2, 3 and 4, as
     * isCommandDisabled maps them.
     */
    public static byte disabledCommands;
    /**
     * Bitmask for the small ring: bits 1, 2 and 0x20 lock icons 0, 1 and 10.
     */
    public static byte disabledAltCommands;
    /**
     * Negative outside battle; drawStatusBar then shows hp/mp rather than battleHp/battleMp.
     */
    public static int battleIndex;
    private static boolean battleOver;
    /**
     * Shown code sets 1 at battle start, 2 after a confirmed command, 3 for one command and 13
     * while a refusal message waits.
     */
    private static byte battleState;
    private static byte prevBattleState;
    public static short battleTimer;
    private static byte defaultCommand;
    private static byte selectedCommand;
    private static byte skillCursor;
    private static byte itemCursor;
    private static byte turnStep;
    public static short roundCount;
    public static boolean hudVisible;
    public static boolean inputEnabled;
    /**
     * 0 selects the five-icon command ring, any other value the three-icon ring.
     */
    private static int menuMode;
    private static String[] skillLabels;
    private static short[] skillValues;
    private static boolean commandsEnabled;
    public static boolean messagePending;
    private static String message;
    private static Object[] usableItems;
    private static int skillListWidth;
    /**
     * First visible row of the last list drawn, recomputed on every drawList call.
     */
    private static int listTop;

    // 1 when every monster is down, 2 when the whole party is down, 3 while the fight goes on
    public final byte checkBattleOutcome() {
        // Each flag starts at 1 and drops to 0 at the first living member; null slots count as
        // down, so an all-null monster array yields 1.
        int monstersDown = 1;
        int partyDown = 1;
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i] != null && !monsters[i].isDead()) {
                monstersDown = 0;
                break;
            }
        }
        for (int i = 0; i < party.length; i++) {
            if (party[i] != null && !party[i].isDead()) {
                partyDown = 0;
                break;
            }
        }
        // Monsters are tested first, so if both sides fall together the result is a win (1).
        if (monstersDown != 0) {
            return 1;
        }
        if (partyDown != 0) {
            return 2;
        }
        return 3;
    }

    private void confirmCommand() {
        // Keeps the state being left so that a later step can return to it.
        prevBattleState = battleState;
        // 2 is the default next state; the branches below only override it or leave it as it is.
        battleState = 2;
        if (commandsEnabled) {
            Object target = null;
            // Only the main ring is handled; in the other mode the state simply becomes 2.
            if (menuMode == 0) {
                selectedCommand = defaultCommand;
                String command;
                // For this command all three guards must pass, which need player level 11 or more,
                // a pet count below petCapacity and bit 8 clear; any failure posts a message,
                // switches to state 13 and returns.
                if ((command = commands[getCommandIndex()]).equals("\u041b\u043e\u0432\u0438\u0442\u044c")) {
                    if (player.level < 11) {
                        message = "\u0414\u0438\u0430\u043b\u043e\u0433?";
                        messagePending = true;
                        battleState = 13;
                        return;
                    }
                    if (player.pets.size() == player.petCapacity) {
                        message = "\u0416\u0438\u0432\u043e\u0442\u043d\u044b\u0435 \u043a\u043e\u043b\u043e\u043d\u043a\u0435 \u043f\u043e\u043b\u043d\u043e\u0439";
                        messagePending = true;
                        battleState = 13;
                        return;
                    }
                    if ((disabledCommands & 8) != 0) {
                        message = "\u0414\u0438\u0430\u043b\u043e\u0433?";
                        messagePending = true;
                        battleState = 13;
                        return;
                    }
                } else {
                    if (command.equals("\u0420\u0435\u043a\u0432\u0438\u0437\u0438\u0442")) {
                        // The usable-item list is refreshed and the menu reset before the entry at
                        // itemCursor is read.
                        collectUsableItems();
                        resetMenu();
                        Item item;
                        if ((item = (Item) player.items.elementAt(itemCursor)).count <= 1) {
                            messagePending = true;
                        }
                        // Bit 4 locks this command, so state 13 replaces the default 2.
                        if ((disabledCommands & 4) != 0) {
                            message = "\u0414\u0438\u0430\u043b\u043e\u0433?";
                            messagePending = true;
                            battleState = 13;
                        }
                        return;
                    }
                    if (command.equals("\u041e\u0431\u043e\u0440\u043e\u043d\u0430")) {
                        battleState = 3;
                        return;
                    }
                    // "Esc" is refused only while bit 0x10 is set; otherwise the state stays at 2.
                    if (command.equals("Esc") && (disabledCommands & 0x10) != 0) {
                        message = "\u0414\u0438\u0430\u043b\u043e\u0433?";
                        messagePending = true;
                        battleState = 13;
                    }
                }
            }
        }
    }

    public static byte[] readAll(DataInputStream stream) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int total = 0;
            // Reads in 64-byte chunks until read returns -1, and so gathers the whole stream
            // whatever its length.
            byte[] buffer = new byte[64];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            byte[] data = out.toByteArray();
            out.close();
            return data;
        } catch (Throwable error) {
            // Any failure, checked or not, goes through rethrow and the result is thrown, so the
            // method itself declares no exception.
            throw rethrow(error);
        }
    }

    // parts: bit 1 draws the player's numbers, bit 2 the pet's; anchor 16 is the top edge, 32 the bottom
    public static void drawStatusBar(Graphics graphics, int anchor, int parts) {
        int x = 0;
        int y = 0;
        graphics.setFont(Gfx.font);
        // Any other anchor leaves y at 0, which is the same as the top edge.
        if (anchor == 16) {
            y = 0;
        } else if (anchor == 32) {
            y = screenHeight - 28;
        }
        // Loaded on first use, so the bar can be drawn before startBattle has run.
        if (battleIcons == null) {
            battleIcons = loadSprite("battleIcon");
        }
        // The panel is always 176 px wide and 28 px tall, whatever the screen width.
        Gfx.drawPanel(graphics, 0, y, 176, 28, true, 10027009);
        if ((parts & 1) != 0) {
            // Icons are centred (anchor 6) on y + 14, the bar's vertical middle; the text lines
            // sit at y + 9 and y + 19.
            battleIcons.drawFrame(graphics, heroIcons[player.heroType], 5, y + 14, 6);
            battleIcons.drawFrame(graphics, 11, 23, y + 14, 6);
            y += 9;
            int hp;
            int mp;
            // In battle the current values come from battleHp and battleMp; the figure after each
            // slash is stats[15] or stats[16].
            if (battleIndex >= 0) {
                hp = player.battleHp;
                mp = ((Fighter) player).battleMp;
            } else {
                hp = player.hp;
                mp = player.mp;
            }
            Gfx.drawSpriteText(new StringBuffer().append(hp).append("/").append(((Fighter) player).stats[15]).toString(), graphics, 31, y, 6);
            y += 10;
            Gfx.drawSpriteText(new StringBuffer().append(mp).append("/").append(((Fighter) player).stats[16]).toString(), graphics, 31, y, 6);
        }
        // The pet block appears only if a pet exists and, in battle, only while the pet is active.
        if ((parts & 2) != 0 && player.pet != null && (battleIndex < 0 || battleIndex >= 0 && player.pet.isActive())) {
            int petX;
            // With the player block drawn, the pet column starts at 89, right of the player's
            // numbers; alone, it takes the left edge at 5.
            if ((parts & 1) != 0) {
                petX = 89;
            } else {
                petX = 5;
            }
            // y was advanced by the player block, so it is set back to the bar's top before the
            // pet row is laid out.
            if (anchor == 16) {
                y = 0;
            } else if (anchor == 32) {
                y = screenHeight - 28;
            }
            battleIcons.drawFrame(graphics, 7, petX, y + 14, 6);
            petX += 18;
            battleIcons.drawFrame(graphics, 11, petX, y + 14, 6);
            petX += 8;
            y += 9;
            int hp;
            int mp;
            if (battleIndex >= 0) {
                hp = player.pet.battleHp;
                mp = ((Fighter) player.pet).battleMp;
            } else {
                hp = player.pet.hp;
                mp = player.pet.mp;
            }
            String hpText = new StringBuffer().append(hp).append("/").append(((Fighter) player.pet).stats[15]).toString();
            String mpText = new StringBuffer().append(mp).append("/").append(((Fighter) player.pet).stats[16]).toString();
            Gfx.drawSpriteText(hpText, graphics, petX, y, 6);
            y += 10;
            Gfx.drawSpriteText(mpText, graphics, petX, y, 6);
            // The loyalty text has room only when the player block is absent. For example, petX
            // ends at 5 + 18 + 8 = 31; for "120/150" with 5-px digits the width is 35, so the text
            // starts at 31 + 5 + 35 = 71.
            if ((parts & 1) == 0) {
                int hpWidth = hpText.length() * Gfx.digitFont.frameWidth(0);
                int mpWidth = mpText.length() * Gfx.digitFont.frameWidth(0);
                int textX = petX + (5 + (hpWidth > mpWidth ? hpWidth : mpWidth));
                if (anchor == 16) {
                    y = 0;
                } else if (anchor == 32) {
                    y = screenHeight - 28;
                }
                // Anchor 20 is TOP|LEFT, so the text top is set to leave the glyphs ending 26 px
                // below the bar's top.
                int textY = y + (26 - Gfx.fontHeight);
                graphics.setFont(Gfx.font);
                drawOutlinedText(graphics,
                        new StringBuffer().append("\u041b\u043e\u044f\u043b\u044c\u043d\u043e\u0441\u0442\u044c:")
                        .append(player.pet.loyalty).toString(), textX, textY, 20, 0, 16777215);
            }
        }
    }

    // direction: 0 keeps the index if it fits, else takes the first fitting one; 1 searches forward, 2 backward
    private static byte findTarget(Fighter[] fighters, int index, boolean includeDown, byte direction) {
        // fighters[index] is read first, so index must be in range for every direction.
        byte found = -1;
        if (includeDown) {
            if (fighters[index] != null) {
                found = (byte) index;
            }
        } else if (fighters[index] != null && !fighters[index].isDead() && !fighters[index].isGone()) {
            found = (byte) index;
        }
        // Direction 0 keeps a valid index; otherwise it scans forward from slot 0.
        if (direction == 0) {
            if (found == index) {
                return found;
            }
            index = 0;
        }
        int i = index;
        int step = 1;
        if (direction == 1) {
            i++;
        } else if (direction == 2) {
            i--;
            step = -1;
        }
        // Direction 2 scans toward 0, the others toward the end. For example, with length 3, index
        // 1 and direction 2, only slot 0 is tried; if it fails, the result is 1 when slot 1 itself
        // qualifies and -1 otherwise.
        for (; direction != 1 && direction != 0 ? i >= 0 : i < fighters.length; i += step) {
            if (fighters[i] != null) {
                if (includeDown) {
                    return (byte) i;
                }
                if (!fighters[i].isDead() && !fighters[i].isGone()) {
                    return (byte) i;
                }
            }
        }
        // Reached when the scan finds nothing, so it returns the starting slot if that qualified,
        // else -1.
        return found;
    }

    private void drawCommandRing(Graphics graphics, int spread) {
        int[] xs;
        int[] ys;
        int[] icons;
        // The five icons form a square of half-side spread around (88, 126) with icon 0 in the
        // middle; the other mode puts three icons in a row.
        if (menuMode == 0) {
            xs = new int[5];
            ys = new int[5];
            icons = new int[5];
            xs[0] = 88 - spread;
            ys[0] = 126 - spread;
            icons[0] = 1;
            xs[1] = 88 + spread;
            ys[1] = 126 - spread;
            icons[1] = 3;
            xs[2] = 88 - spread;
            ys[2] = 126 + spread;
            icons[2] = 2;
            xs[3] = 88 + spread;
            ys[3] = 126 + spread;
            icons[3] = 4;
            xs[4] = 88;
            ys[4] = 126;
            icons[4] = 0;
        } else {
            xs = new int[3];
            ys = new int[3];
            icons = new int[3];
            xs[0] = 88 - spread;
            ys[0] = 126;
            icons[0] = 1;
            xs[1] = 88 + spread;
            ys[1] = 126;
            icons[1] = 10;
            xs[2] = 88;
            ys[2] = 126;
            icons[2] = 0;
        }
        for (int i = 0; i < icons.length; i++) {
            // Anchor 3 is HCENTER|VCENTER, so every coordinate is an icon centre.
            battleIcons.drawFrame(graphics, icons[i], xs[i], ys[i], 3);
            // selectedCommand holds an icon id, not a slot number; the highlight frame alternates
            // every 5 ticks.
            if (selectedCommand == icons[i]) {
                int phase = (int) (tick / 5L) % 2;
                byte frame = selectionFrames[phase];
                battleIcons.drawFrame(graphics, frame, xs[i], ys[i], 3);
            }
            // The lock image is drawn last so that it covers both the icon and the highlight.
            if (isCommandDisabled(icons[i])) {
                graphics.drawImage(lockImage, xs[i], ys[i], 3);
            }
        }
    }

    private static boolean isCommandDisabled(int icon) {
        boolean disabled = false;
        // The bit order differs from the icon order: icon 2 uses bit 8 and icon 3 uses bit 4.
        if (menuMode == 0) {
            switch (icon) {
                case 0:
                    if ((disabledCommands & 1) != 0) {
                        disabled = true;
                    }
                    break;
                case 1:
                    if ((disabledCommands & 2) != 0) {
                        disabled = true;
                    }
                    break;
                case 2:
                    if ((disabledCommands & 8) != 0) {
                        disabled = true;
                    }
                    break;
                case 3:
                    if ((disabledCommands & 4) != 0) {
                        disabled = true;
                    }
                    break;
                case 4:
                    if ((disabledCommands & 0x10) != 0) {
                        disabled = true;
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (icon) {
                case 0:
                    if ((disabledAltCommands & 1) != 0) {
                        disabled = true;
                    }
                    break;
                case 1:
                    if ((disabledAltCommands & 2) != 0) {
                        disabled = true;
                    }
                    break;
                case 10:
                    if ((disabledAltCommands & 0x20) != 0) {
                        disabled = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return disabled;
    }

    public static void drawMenu(Graphics graphics, Object[] entries, int x, int y, int selected, int unused) {
        // Forwards with details off, so Item entries are drawn with their short names.
        drawList(graphics, entries, x, y, selected, false);
    }

    // x or y of -1 centres the box on that axis; rows that do not fit scroll with blinking arrows
    private static void drawList(Graphics graphics, Object[] entries, int x, int y, int selected, boolean details) {
        int width = 0;
        int unusedValue = 0;
        int visibleRows = -1;
        int centerY = 0;
        int centerX = 0;
        // Only String and Item entries add width or get drawn; entries of other types leave a
        // blank row.
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] instanceof String) {
                int stringWidth = Gfx.font.stringWidth((String) entries[i]);
                if (width < stringWidth) {
                    width = stringWidth;
                }
            } else if (entries[i] instanceof Item) {
                Item item = (Item) entries[i];
                int stringWidth = Gfx.font.stringWidth(item.getName(details, -1));
                if (width < stringWidth) {
                    width = stringWidth;
                }
            }
        }
        // The 30 px cover the 15 px text indent on each side.
        width += 30;
        int lineHeight = Gfx.lineHeight;
        // The 6 px leave a 3 px border above and below the rows.
        int height = entries.length * lineHeight + 6;
        if (y == -1) {
            centerY = 1;
            y = (screenHeight - height) / 2;
        }
        if (y < 0) {
            y = 0;
        }
        if (x == -1) {
            centerX = 1;
            x = (screenWidth - width) / 2;
        }
        if (x < 0) {
            x = 0;
        }
        if (x + width > screenWidth) {
            width = screenWidth - x;
        }
        // The bottom 20 px of the screen stay free, and the height is cut to whole rows. For
        // example, with screenHeight 208, y 150 and lineHeight 16: (208 - 150 - 20) = 38 becomes
        // 32, which gives 2 visible rows and a height of 38.
        if (y + height > screenHeight - 20) {
            if ((height = (screenHeight - y - 20) / lineHeight * lineHeight) > screenHeight - 20) {
                height = (screenHeight - 20) / lineHeight * lineHeight;
            }
            visibleRows = height / lineHeight;
            height += 6;
            if (y + height > screenHeight) {
                y = screenHeight - height;
            }
            if (centerY != 0) {
                y = (screenHeight - height) / 2;
            }
        }
        if (visibleRows == -1) {
            visibleRows = entries.length;
        }
        // listTop restarts at 0 on every call and is then pushed just far enough to show the
        // selected row: selected 5 with 2 visible rows gives listTop 4.
        listTop = 0;
        if (selected == 0) {
            listTop = 0;
        } else if (selected >= listTop + visibleRows) {
            listTop = selected - visibleRows + 1;
        } else if (selected < listTop) {
            listTop = selected;
        }
        int upArrowY = -1;
        int downArrowY = -1;
        // Arrow room is added to the width only once, even when both arrows show, and a centred
        // box is re-centred for the new width.
        if (listTop > 0) {
            upArrowY = y + 4 + (int) (tick / 5L) % 2 * 5;
            width += uiSprite.frameWidth(6) + 4;
            if (centerX != 0) {
                x = (screenWidth - width) / 2;
            }
        }
        if (listTop + visibleRows < entries.length) {
            downArrowY = y + height - 4 - (int) (tick / 5L) % 2 * 5;
            if (upArrowY == -1) {
                width += uiSprite.frameWidth(6) + 4;
            }
            if (centerX != 0) {
                x = (screenWidth - width) / 2;
            }
        }
        // The background is filled first and the panel frame drawn last, so the frame sits over
        // the selection bar and the rows.
        graphics.setColor(Gfx.colors[4]);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setFont(Gfx.font);
        for (int row = listTop; row < listTop + visibleRows; row++) {
            if (row == selected) {
                graphics.setColor(Gfx.colors[5]);
                int barY = y + lineHeight * (row - listTop) + 3;
                int barHeight = lineHeight;
                // The bar grows by 3 px into the border on the first visible row and downward on
                // the last, so it meets the frame.
                if (row == listTop) {
                    barY -= 3;
                    barHeight += 3;
                } else if (row == listTop + visibleRows - 1) {
                    barHeight += 3;
                }
                graphics.fillRect(x + 3, barY, width - 6, barHeight);
            }
            if (entries[row] instanceof String) {
                drawOutlinedText(graphics, entries[row].toString(), x + 15,
                        y + lineHeight * (row - listTop) + 3 + (Gfx.lineHeight - Gfx.fontHeight) / 2, 20, 0,
                        16777215);
            } else if (entries[row] instanceof Item) {
                Item item;
                (item = (Item) entries[row])
                        .draw(graphics, x + 15, y + lineHeight * (row - listTop) + 3 + (Gfx.lineHeight - Gfx.fontHeight) / 2, details, false, width - 6, false);
            }
        }
        if (upArrowY != -1) {
            // Anchor 24 is RIGHT|TOP and 40 is RIGHT|BOTTOM; the arrows bob by 5 px on the same
            // blink phase.
            uiSprite.drawFrame(graphics, 6, x + width - 4, upArrowY, 24);
        }
        if (downArrowY != -1) {
            uiSprite.drawFrame(graphics, 7, x + width - 4, downArrowY, 40);
        }
        Gfx.drawPanel(graphics, x, y, width, height, false, 0);
    }

    // rolls each spawn slot of the zone against its chance and copies the monster templates from "m.d"
    public final void spawnMonsters(int zoneIndex) {
        try {
            monsters = new Monster[3];
            Zone zone = zones[zoneIndex];
            int[] spawned = new int[3];
            // Each row of the spawn table holds a template id and a chance, and the slot spawns
            // when the roll does not exceed that chance.
            for (int i = 0; i < zone.spawnTable.length; i++) {
                int roll;
                if ((roll = random(0, 100)) <= zone.spawnTable[i][1]) {
                    spawned[i] = zone.spawnTable[i][0];
                } else {
                    spawned[i] = -1;
                }
            }
            ByteArrayInputStream stream = new ByteArrayInputStream((byte[]) resources.get("m.d"));
            DataInputStream input;
            byte count;
            // The resource starts with a count byte followed by that many monster records, and it
            // is parsed again on every call.
            Monster[] templates = new Monster[count = (input = new DataInputStream(stream)).readByte()];
            for (int i = 0; i < count; i++) {
                templates[i] = new Monster();
                templates[i].load(input);
            }
            int spawnedCount = 0;
            for (int i = 0; i < monsters.length; i++) {
                if (spawned[i] >= 0) {
                    spawnedCount++;
                    // Each slot gets its own copy built from the template, so damage in one fight
                    // does not touch the shared templates.
                    monsters[i] = new Monster(templates[spawned[i]]);
                    monsters[i].typeId = (byte) spawned[i];
                    monsters[i].setSlot((byte) (i + 1));
                }
            }
            // A lone monster is moved to slot 2, wherever it was rolled.
            if (spawnedCount == 1) {
                for (int i = 0; i < monsters.length; i++) {
                    if (monsters[i] != null) {
                        monsters[i].setSlot((byte) 2);
                    }
                }
            }
            // Pets line up with their owners' party slots; a pet that is missing or inactive
            // leaves its slot null.
            for (int i = 0; i < party.length; i++) {
                if (party[i] != null && party[i] instanceof Hero) {
                    if (party[i].pet != null && party[i].pet.isActive()) {
                        pets[i] = party[i].pet;
                    } else {
                        pets[i] = null;
                    }
                }
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public final void startBattle(int index) {
        // The previous target is cleared and the map-only sprites are dropped before the battle
        // sprites are loaded.
        Hero.battleTarget = null;
        spellSprites = new SpriteSheet[4];
        tileSprite = null;
        uiSprite = null;
        mapSprite = null;
        bgSprite = null;
        effectSprite = loadSprite("effect.p");
        deathSprite = loadSprite("die.p");
        avatarSprites[0] = loadSprite("da_male");
        avatarSprites[1] = loadSprite("da_female");
        weaponSprites[0] = loadSprite("da_male_weapon");
        weaponSprites[1] = loadSprite("da_female_weapon");
        // Pose and facing 2 are set for both the player and the pet so that they look the same
        // when the battle starts.
        player.setPose((byte) 2);
        player.setFacing((byte) 2);
        if (player.pet != null) {
            player.pet.setPose((byte) 2);
            player.pet.setFacing((byte) 2);
        }
        // Every per-battle field goes back to its start value here, so a new fight inherits
        // nothing from the last one.
        battleState = 1;
        turnStep = 0;
        battleTimer = 0;
        selectedCommand = defaultCommand;
        battleIndex = index;
        battleOver = false;
        roundCount = 0;
        hudVisible = true;
        inputEnabled = true;
        battleIcons = loadSprite("battleIcon");
        bodySprites[0] = null;
        bodySprites[1] = null;
        effects.clear();
        animations.removeAllElements();
        // Each zone is reset with the current time and this canvas.
        if (zones != null) {
            for (int i = 0; i < zones.length; i++) {
                zones[i].reset(currentTime, this);
            }
        }
    }

    // takes over the text and choice of the chat form once it was submitted
    public static void readChatForm() {
        // The form is read at most once per submission, and the flag is cleared even when the
        // shown form is not the chat form.
        if (formSubmitted) {
            Displayable current;
            if ((current = display.getCurrent()) instanceof Form) {
                Form form = (Form) current;
                // Only the two chat titles are accepted; such a form must hold a TextField at
                // index 0 and a ChoiceGroup at index 1.
                if (Gfx.formTitle != null
                        && (Gfx.formTitle.equals("\u0418\u043d\u0438\u0446\u0438\u0438\u0440\u043e\u0432\u0430\u043d\u0430 \u0447\u0430\u0442")
                        || Gfx.formTitle.equals("\u041e\u0442\u0432\u0435\u0442 \u0442\u0430\u0439\u043d\u0443 \u0447\u0430\u0442"))) {
                    String text = ((TextField) form.get(0)).getString().trim();
                    int selectedIndex = ((ChoiceGroup) form.get(1)).getSelectedIndex();
                    chatText = text;
                    chatChoice = selectedIndex;
                }
            }
            formSubmitted = false;
        }
    }

    private static void collectUsableItems() {
        Vector vector = new Vector<>();
        for (int i = 0; i < player.items.size(); i++) {
            Item item = (Item) player.items.elementAt(i);
            // Only items marked usableInBattle and of type 0 are kept, in inventory order.
            if (item.usableInBattle && item.type == 0) {
                vector.addElement(item);
            }
        }
        usableItems = new Object[vector.size()];
        vector.copyInto(usableItems);
        // An empty list also resets the cursor to 0, since 0 >= 0.
        if (itemCursor >= usableItems.length) {
            itemCursor = 0;
        }
    }

    private static void loadPetSkills() {
        // Without a pet both lists are empty, so the menu has nothing to show.
        if (player.pet == null) {
            skillValues = new short[0];
            skillLabels = new String[0];
            return;
        }
        skillValues = new short[player.pet.skillIds.length];
        skillLabels = new String[player.pet.skillIds.length];
        if (skillCursor >= skillValues.length) {
            skillCursor = 0;
        }
        for (int i = 0; i < player.pet.skillIds.length; i++) {
            short skill = player.pet.skillIds[i];
            skillValues[i] = (short) skill;
            skillLabels[i] = new StringBuffer().append(i + 1).append(".").append(Skills.getName(player.pet, skillValues[i], (byte) 1, false))
                    .toString();
            int labelWidth;
            // The width is measured with an extra "9." prefix plus 5 px of slack, and
            // skillListWidth only ever grows here.
            if ((labelWidth = Gfx.font.stringWidth(new StringBuffer().append("9.").append(skillLabels[i]).toString()) + 5) > skillListWidth) {
                skillListWidth = labelWidth;
            }
        }
    }

    private static void loadPlayerSkills() {
        skillValues = new short[player.skills.length];
        skillLabels = new String[player.skills.length];
        if (skillCursor >= skillValues.length) {
            skillCursor = 0;
        }
        for (int i = 0; i < player.skills.length; i++) {
            // The shown value is skills[i][4] minus the gap between skills[i][1] and skills[i][2]:
            // with 30, 5 and 2 it is 30 - 3 = 27.
            int skill = player.skills[i][4] - (player.skills[i][1] - player.skills[i][2]);
            skillValues[i] = (short) skill;
            // The final flag passed to Skills.getName is true for the player and false in
            // loadPetSkills.
            skillLabels[i] = new StringBuffer().append(i + 1).append(".").append(Skills.getName(player, skillValues[i], (byte) 1, true))
                    .toString();
            int labelWidth;
            if ((labelWidth = Gfx.font.stringWidth(new StringBuffer().append("9.").append(skillLabels[i]).toString()) + 5) > skillListWidth) {
                skillListWidth = labelWidth;
            }
        }
    }
}
