/*
 * The game's screens and the drawing helpers that every class shares. An instance is one screen,
 * made with new Config(kind) and shown through Dice.setScreen, which puts it in Dice.currentMenu.
 * Dice.paint draws it by screenType (and overlayType), and Dice.run hands it the keys by gameMode;
 * the handlers here (advanceLoading, handleKey, updateDigitPicker, run) set allowCache whenever
 * the screen must be repainted, and Dice copies that flag each menu frame.
 * Kinds: 0 the splash and then the first menu (quick login or quick registration, exit);
 * 1 a message that a key closes (showMessage); 2 the loader with its walking character, which
 * requests a map stage, sets up a battle (stages 50 and 52) or returns to the map after one
 * (stage 51); 3 the in-game menu (its members live with initGameMenu); 5 the reconnect screen
 * after a lost connection; 11 the number picker; 12 the text prompt Form of a server event;
 * 20 the hidden worker that watches the stage request of a loader (current).
 * The statics hold the font metrics, the colour tables, the digit and button sheets, and the
 * game-state values that Dice, the script Controller and the session share.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.Enumeration;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import pip.iTimesMIDlet;

public final class Config implements Runnable, CommandListener {

    // ---- drawing ----
    public static Font font;
    public static int fontHeight;
    public static int fontAscent;
    public static int lineHeight;
    public static int rowHeight;
    public static int cjkCharWidth;
    /** Height of a screen's title area; text screens lay out below it. */
    public static int titleHeight;
    /** How far a badge is lifted over a shown name (Actor). */
    public static int bubbleOffset;
    /** Rise of BattleUnit's damage popups, less 5 pixels. */
    public static int popupRise;
    /** 0 accent, 1 outer frame, 2 inner frame, 3 soft-key strip, 4 panel fill, 5 selection, 6 text. */
    public static int[] themeColors = { 0xF0C040, 0x000000, 0xA0B8E0, 0x000000, 0x203860, 0x4070C0, 0xFFFFFF };
    /** The splash fades through these, the first menu keeps the last. */
    public static int[] backgroundColors = { 0x000000, 0x0C1420, 0x182840, 0x243C60, 0x304C78 };
    public static int defaultCharacter = 0;
    /** Digits 0-9, then '/' and '-' (drawSpriteText). */
    public static TileSet digitFont;
    private static TileSet buttonSheet;
    /** Repaint flag: Dice repaints a menu frame only when it is set. */
    public static boolean allowCache = true;

    // ---- first menu, prompt, exit screen ----
    /** Entries of the first menu; [0] becomes quick login when a login is stored (Dice constructor). */
    public static String[] commandLabels = { "\u0411\u044b\u0441\u0442\u0440\u0430\u044f \u0440\u0435\u0433\u0430", "\u0412\u044b\u0445\u043e\u0434" };
    /** Promo text of the exit screen; null shows MainCanvas' own. */
    public static String customText;
    /** Title of the Form on show (the prompt, the chat form). */
    public static String formTitle;

    // ---- the hidden worker ----
    public static final byte STATUS_CONNECTING = 1;
    public static Config current;

    // ---- game state shared with Dice and the Controller ----
    public static int footerScroll;
    public static int footerScrollBack;
    public static int footerScrollMax;
    public static int titleScroll;
    public static int titleScrollBack;
    public static int titleScrollMax;
    public static boolean footerMarquee;
    public static boolean titleMarquee;
    public static int counter2;
    public static String[] pageLines;
    public static int taskCode;
    public static int taskValue;
    public static String footerText;
    public static boolean taskShown;
    public static boolean miniGameOpen;
    public static int cursorRow;
    public static boolean exitRequested;
    public static boolean statsAnswered;
    public static boolean statsRefused;
    public static boolean equipAnswered;
    public static boolean equipRefused;
    public static String requestError;
    public static Item currentObject;
    /** Set while a stage is active (Dice.loadMap), cleared when leaving it. */
    public static boolean stageActive;
    /** The map object whose talk prompt was queued, while the player stays in its talk range (Dice.processCommands). */
    public static Object currentDialog;

    private static final int SPLASH_FRAMES = 20;
    private static final long STAGE_TIMEOUT = 60000L;
    private static final String[] LEFT_KEYS = { null, "\u0414\u0430\u043b\u0435\u0435", null, "\u0414\u0430", null, "\u0412\u044b\u0431\u0440\u0430\u0442\u044c", "OK" };
    private static final String[] RIGHT_KEYS = { null, null, "\u041d\u0430\u0437\u0430\u0434", "\u041d\u0435\u0442", null, "\u0412\u044b\u0445\u043e\u0434", "\u041d\u0430\u0437\u0430\u0434" };

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        fontAscent = font.getBaselinePosition();
        lineHeight = fontHeight + 2;
        rowHeight = fontHeight + 4;
        cjkCharWidth = font.charWidth('\u4e2d');
        titleHeight = fontHeight + 8;
        bubbleOffset = fontHeight;
        popupRise = fontHeight * 2;
    }

    // ---- the screen ----
    byte kind;
    public int gameMode;
    public int screenType;
    public int state;
    /** In state 4, fire closes the screen instead of returning it to state 0. */
    public boolean closesToWorld;
    public int stage;
    public Thread worker;
    public String statusMessage;
    public boolean awaitingReply;
    public int overlayType;
    public int overlayStep;
    public boolean showButtons;
    public int colorIndex;
    public Image splashImage;
    // the loader's walking character
    public int spriteX;
    public int spriteY;
    public int direction;
    public int frameIndex;
    // the loader: level to enter and where (in cells when levelInCells is set), level left; unit fought
    public short levelId;
    public short levelX;
    public short levelY;
    public boolean levelInCells;
    public short leftLevel;
    public int unitIndex;
    public Form form;
    /** Screen shown again when a message or the number picker closes. */
    Config parent;
    private String[] labels;
    private int selection;
    private int ticks;

    public Config(byte kind) {
        this.kind = kind;
        allowCache = true;
        switch (kind) {
        case 0:
            screenType = 0;
            gameMode = 0;
            labels = commandLabels;
            digitFont = Dice.loadTileSet("num");
            try {
                splashImage = Image.createImage("/logo.png");
            } catch (IOException e) {
                splashImage = Image.createImage(1, 1);
            }
            break;
        case 1:
            screenType = 5;
            gameMode = 1;
            break;
        case 2:
            screenType = 2;
            gameMode = 2;
            spriteX = -1;
            spriteY = -1;
            direction = 2;
            statusMessage = "";
            // The walker (either side) is drawn before any stage brought the avatars
            if (Dice.avatars[0] == null)
                Dice.avatars[0] = Dice.loadTileSet("_male");
            if (Dice.avatars[1] == null)
                Dice.avatars[1] = Dice.loadTileSet("_female");
            break;
        case 3:
            initGameMenu();
            break;
        case 5:
            screenType = 1;
            gameMode = 1;
            statusMessage = "\u0421\u0432\u044f\u0437\u044c \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c \u043f\u043e\u0442\u0435\u0440\u044f\u043d\u0430";
            labels = new String[] { "\u041f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f", "\u0412\u044b\u0445\u043e\u0434" };
            break;
        case 11:
            screenType = 11;
            gameMode = 5;
            break;
        case 20:
            current = this;
            break;
        default:
            break;
        }
    }

    // ---- key handlers (Dice.run, by gameMode) ----

    /** Mode 0: the splash fades in, stays a moment, then the first menu takes over. */
    public void advanceLoading() {
        allowCache = true;
        if (colorIndex < backgroundColors.length - 1) {
            colorIndex++;
        } else if (++ticks > SPLASH_FRAMES) {
            screenType = 1;
            gameMode = 1;
        }
    }

    /** Mode 1: the first menu, the reconnect screen, and a closed message. */
    public void handleKey() {
        // the first frame paints the screen (the reconnect screen is shown from the network thread)
        allowCache = ticks++ == 0;
        if (kind == 1) {
            // a message whose state went back to 0: show what was there before it
            allowCache = true;
            Dice.setScreen(parent);
            return;
        }
        if (Dice.wasKeyPressed(0, true)) {
            selection = (selection + labels.length - 1) % labels.length;
            allowCache = true;
        } else if (Dice.wasKeyPressed(1, true)) {
            selection = (selection + 1) % labels.length;
            allowCache = true;
        } else if (Dice.wasKeyPressed(4, true) || Dice.wasKeyPressed(9, true)) {
            allowCache = true;
            if (selection == labels.length - 1) {
                exit();
            } else if (kind == 5) {
                // a fresh session: the old world goes, and login runs again
                if (Dice.player != null)
                    Dice.resetState();
                startSession();
            } else {
                startSession();
            }
        } else if (Dice.wasKeyPressed(10, true)) {
            allowCache = true;
            exit();
        }
    }

    /** Mode 7, a plain panel: fire or the right soft key closes it. */
    public void updatePanel() {
        if (Dice.wasKeyPressed(4, true) || Dice.wasKeyPressed(10, true)) {
            Dice.setScreen(null);
        }
    }

    /** Mode 5: the number picker edits displayValue digit by digit between minValue and maxValue. */
    public void updateDigitPicker() {
        allowCache = false;
        int step = Dice.wasKeyPressed(0, true) ? 1 : Dice.wasKeyPressed(1, true) ? 9 : 0;
        if (step != 0) {
            int[] digits = splitDigits();
            digits[digitCursor] = (digits[digitCursor] + step) % 10;
            displayValue = joinDigits(digits);
            if (displayValue < minValue)
                displayValue = minValue;
            if (displayValue > maxValue)
                displayValue = maxValue;
            allowCache = true;
        } else if (Dice.wasKeyPressed(3, true)) {
            digitCursor = (digitCursor + 1) % splitDigits().length;
            allowCache = true;
        } else if (Dice.wasKeyPressed(2, true)) {
            int n = splitDigits().length;
            digitCursor = (digitCursor + n - 1) % n;
            allowCache = true;
        } else if (Dice.wasKeyPressed(4, true) || Dice.wasKeyPressed(9, true)) {
            // the chosen number stays in displayValue for the screen that opened the picker
            allowCache = true;
            Dice.setScreen(parent);
        } else if (Dice.wasKeyPressed(10, true)) {
            displayValue = 0;
            allowCache = true;
            Dice.setScreen(parent);
        }
    }

    private static void exit() {
        Dice.display.setCurrent(new MainCanvas());
    }

    // ---- the loader and the worker (threads) ----

    public void run() {
        try {
            if (kind == 20) {
                watchStageRequest();
            } else if (stage == 50 || stage == 52) {
                // Stage 50 is a local fight (battle 0); stage 52 is fought on the server, under
                // the opponent's object id, which the rounds (52/67) carry back.
                Dice.instance.spawnMonsters(unitIndex);
                Dice.instance.startBattle(stage == 50 ? 0 : Dice.units[unitIndex].objectId);
                Dice.setScreen(null);
            } else if (stage == 51) {
                // The map and its objects stayed loaded during the fight: leave the battle view
                // (the player and its pet back to their map state).
                Dice.instance.resetBattle();
                Dice.setScreen(null);
            } else {
                // Dice.onServerMessage loads the stage, enters levelId at levelX/levelY, closes
                // this screen and sets loaded (busy off).
                loaded = false;
                busy = true;
                if (current == null) {
                    Config watcher = new Config((byte) 20);
                    watcher.state = STATUS_CONNECTING;
                    watcher.worker = new Thread(watcher);
                    watcher.worker.start();
                }
                requestStage(this);
            }
        } catch (Throwable t) {
            loadFailed();
        }
    }

    /** Kind 20: a stage request that gets no stage within a minute turns its loader into the error stage 10. */
    private void watchStageRequest() throws InterruptedException {
        long since = 0L;
        while (iTimesMIDlet.instance.running && current == this) {
            Thread.sleep(500L);
            if (!busy) {
                since = 0L;
            } else if (since == 0L) {
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > STAGE_TIMEOUT) {
                busy = false;
                since = 0L;
                Config screen = Dice.currentMenu;
                if (screen != null && screen.kind == 2)
                    screen.loadFailed();
            }
        }
    }

    /** Stage 10: Dice waits for a key and then calls endSession(null, false). */
    void loadFailed() {
        statusMessage = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u044e\u0431\u0443\u044e \u043a\u043b\u0430\u0432\u0438\u0448\u0443";
        stage = 10;
        allowCache = true;
    }

    // ---- Forms ----

    /**
     * Kind 12, the server's text prompt: the entered text goes out as a text command (81) and into
     * Dice.statusText, and Dice.paused tells the prompt event to end. The chat form goes to
     * chatCommand, which has Dice.readChatForm read it.
     */
    public void commandAction(Command c, Displayable d) {
        if (kind == 12) {
            if (c.getCommandType() == Command.ITEM) {
                Dice.statusText = ((TextField) form.get(0)).getString();
                Dice.sendPacket((byte) 81, new Object[] { Dice.statusText }, false, 0L);
            }
            Dice.paused = true;
            Dice.display.setCurrent(Dice.instance);
        } else if (!chatCommand(c)) {
            Dice.formSubmitted = c.getCommandType() != Command.BACK;
        }
    }

    // ---- session helpers ----

    /** Exit screen and logout: the connection is closed and the sprite cache saved. */
    public static void resetGame() {
        if (activeConnection != null) {
            activeConnection.close();
            activeConnection = null;
        }
        current = null;
        if (Dice.player != null)
            Dice.resetState();
    }

    /** MessageClient stops after this; its connection is no longer used. */
    public static void showConnectionLost() {
        activeConnection = null;
        current = null;
    }

    /**
     * A message that the fire key dismisses. With close set it closes to the world; otherwise the
     * screen that was showing comes back.
     */
    public static void showMessage(String text, boolean close) {
        Config screen = new Config((byte) 1);
        screen.statusMessage = text;
        screen.state = 4;
        screen.closesToWorld = close;
        screen.parent = close ? null : Dice.currentMenu;
        Dice.setScreen(screen);
    }

    // ---- painting (Dice.paint, by screenType) ----

    /** Screen type 1: the first menu and the reconnect screen (the in-game menu is paintGameMenu's). */
    public void paintMenu(Graphics g) {
        g.setColor(backgroundColors[colorIndex]);
        g.fillRect(0, 0, Dice.screenWidth, Dice.screenHeight);
        if (splashImage != null)
            g.drawImage(splashImage, Dice.screenWidth / 2, Dice.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        String[] head = statusMessage == null ? new String[0] : Dice.wrapLines(statusMessage, Dice.screenWidth - 20, font);
        Object[] rows = new Object[head.length + labels.length];
        System.arraycopy(head, 0, rows, 0, head.length);
        System.arraycopy(labels, 0, rows, head.length, labels.length);
        Hashtable colours = new Hashtable();
        colours.put(new Integer(head.length + selection), new Integer(themeColors[0]));
        drawMenu(g, -1, -1, rows, colours, null, 5);
    }

    /** Screen type 11: the number picker, the digit under digitCursor marked. */
    public void paintInput(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Dice.screenWidth, Dice.screenHeight);
        g.setFont(font);
        if (statusMessage != null)
            Dice.drawText(g, statusMessage, Dice.screenWidth / 2, titleHeight / 2, Graphics.HCENTER | Graphics.TOP, themeColors[6]);
        int[] digits = splitDigits();
        int cw = font.charWidth('0') + 6;
        int x = (Dice.screenWidth - digits.length * cw) / 2;
        int y = (Dice.screenHeight - lineHeight) / 2;
        drawPanel(g, x - 4, y - 4, digits.length * cw + 8, lineHeight + 8, true);
        for (int i = 0; i < digits.length; i++) {
            if (i == digitCursor) {
                g.setColor(themeColors[5]);
                g.fillRect(x + i * cw, y, cw, lineHeight);
            }
            Dice.drawText(g, String.valueOf(digits[i]), x + i * cw + cw / 2, y + 1, Graphics.HCENTER | Graphics.TOP, themeColors[6]);
        }
        drawSoftKeys(g, (byte) 6, true);
    }

    /** Soft-key labels of a set (see drawMenu's modes), over a dark strip when strip is set. */
    public void drawSoftKeys(Graphics g, byte set, boolean strip) {
        drawKeys(g, set, strip);
    }

    private static void drawKeys(Graphics g, int set, boolean strip) {
        String left = LEFT_KEYS[set];
        String right = RIGHT_KEYS[set];
        if (left == null && right == null)
            return;
        g.setFont(font);
        int bottom = Dice.screenHeight - 1;
        if (strip) {
            g.setColor(themeColors[3]);
            g.fillRect(0, bottom - fontHeight - 1, Dice.screenWidth, fontHeight + 2);
        }
        if (left != null)
            Dice.drawText(g, left, 2, bottom, Graphics.LEFT | Graphics.BOTTOM, themeColors[6]);
        if (right != null)
            Dice.drawText(g, right, Dice.screenWidth - 2, bottom, Graphics.RIGHT | Graphics.BOTTOM, themeColors[6]);
    }

    // ---- drawing helpers ----

    /**
     * A framed box of rows at x,y (-1 centres it on that axis). A row is a String, an Item, or a
     * wrapMarkup segment {line, colour, text, x}; segments with the same line share a row. Row
     * colours are keyed by the row's index in rows. An icon sits at the left. Modes: 0 no keys,
     * 1 "next", 2 "back", 3 yes/no, 4 a blinking mark that any key continues, 5 select/exit,
     * 6 OK/back.
     */
    public static void drawMenu(Graphics g, int x, int y, Object[] rows, Hashtable rowColours, TileSet icon, int mode) {
        g.setFont(font);
        int lines = 0;
        int width = 0;
        int segLine = -1;
        for (int i = 0; i < rows.length; i++) {
            Object row = rows[i];
            int w = 0;
            if (row instanceof Object[]) {
                Object[] seg = (Object[]) row;
                int line = ((Integer) seg[0]).intValue();
                if (segLine == -1 || line != segLine)
                    lines++;
                segLine = line;
                w = ((Integer) seg[3]).intValue() + font.stringWidth((String) seg[2]);
            } else {
                lines++;
                segLine = -1;
                if (row instanceof Item)
                    w = font.stringWidth(((Item) row).getLabel(false, -1));
                else if (row != null)
                    w = font.stringWidth(row.toString());
            }
            if (w > width)
                width = w;
        }
        int iconWidth = icon == null ? 0 : icon.getTileWidth(0) + 4;
        int w = width + iconWidth + 12;
        int h = lines * lineHeight + 8;
        if (icon != null && icon.getTileHeight(0) + 8 > h)
            h = icon.getTileHeight(0) + 8;
        if (x == -1)
            x = (Dice.screenWidth - w) / 2;
        if (y == -1)
            y = (Dice.screenHeight - h) / 2;
        drawPanel(g, x, y, w, h, true);
        if (icon != null)
            icon.draw(g, 0, x + 6, y + 4, Graphics.LEFT | Graphics.TOP);
        int tx = x + 6 + iconWidth;
        int ty = y + 4;
        int row = -1;
        segLine = -1;
        for (int i = 0; i < rows.length; i++) {
            Object r = rows[i];
            Integer c = rowColours == null ? null : (Integer) rowColours.get(new Integer(i));
            int colour = c == null ? themeColors[6] : c.intValue();
            if (r instanceof Object[]) {
                Object[] seg = (Object[]) r;
                int line = ((Integer) seg[0]).intValue();
                if (segLine == -1 || line != segLine)
                    row++;
                segLine = line;
                Dice.drawSegment(g, seg, font, tx, ty, row, colour);
                continue;
            }
            row++;
            segLine = -1;
            if (r instanceof Item)
                ((Item) r).drawItem(g, tx, ty + row * lineHeight, false, false, -1, false);
            else if (r != null)
                Dice.drawText(g, r.toString(), tx, ty + row * lineHeight, Graphics.LEFT | Graphics.TOP, colour);
        }
        if (mode == 4) {
            if (Dice.lastTick / 5L % 2L == 0L) {
                g.setColor(themeColors[0]);
                g.fillTriangle(x + w - 11, y + h - 8, x + w - 5, y + h - 8, x + w - 8, y + h - 4);
            }
        } else {
            drawKeys(g, mode, true);
        }
    }

    /** A frame of two lines; with fill set, the inside is filled with the panel colour. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean fill) {
        drawPanel(g, x, y, w, h, fill, themeColors[4]);
    }

    /** A frame of two lines; with fill set, the inside is filled with colour. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean fill, int colour) {
        if (fill) {
            g.setColor(colour);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
        }
        g.setColor(themeColors[1]);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(themeColors[2]);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** A panel with its text centred. */
    public static void drawLabelPanel(Graphics g, int x, int y, int w, int h, String text, boolean fill) {
        drawPanel(g, x, y, w, h, fill);
        g.setFont(font);
        Dice.drawText(g, text, x + w / 2, y + (h - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, themeColors[6]);
    }

    /** Fills a rectangle with a translucent ARGB colour, one pixel row at a time. */
    public static void fillStripedRect(Graphics g, int argb, int x, int y, int w, int h) {
        int[] line = new int[w];
        for (int i = 0; i < w; i++)
            line[i] = argb;
        for (int i = 0; i < h; i++)
            g.drawRGB(line, 0, w, x, y + i, w, 1, true);
    }

    public static void drawShadowedString(Graphics g, String s, int x, int y, int anchor, int colour) {
        g.setColor(0);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }

    /** Draws digits, '/' and '-' from digitFont; the anchor is taken as for drawString. */
    public static void drawSpriteText(String s, Graphics g, int x, int y, int anchor) {
        int cw = digitFont.getTileWidth(0);
        if ((anchor & Graphics.HCENTER) != 0)
            x -= s.length() * cw / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= s.length() * cw;
        int vertical = anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE);
        if (vertical == 0)
            vertical = Graphics.TOP;
        else if (vertical == Graphics.BASELINE)
            vertical = Graphics.BOTTOM;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int frame = ch == '/' ? 10 : ch == '-' ? 11 : ch - '0';
            if (frame >= 0 && frame <= 11)
                digitFont.draw(g, frame, x + i * cw, y, Graphics.LEFT | vertical);
        }
    }

    /** Icon i of the button sheet (3 name marker, 4 and 6 target arrows) at its top-left. */
    public static void drawButton(Graphics g, byte icon, int x, int y) {
        getButtonSheet().draw(g, icon, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public static TileSet getButtonSheet() {
        if (buttonSheet == null)
            buttonSheet = Dice.loadTileSet("btn");
        return buttonSheet;
    }

    // ---- game state ----

    public static void clearStatsAnswer() {
        statsAnswered = false;
        statsRefused = false;
        requestError = null;
    }

    public static void clearEquipAnswer() {
        equipAnswered = false;
        equipRefused = false;
        requestError = null;
    }

    /*
     * The members for the in-game menu (kind 3) and the screens it
     * opens (inventory, stat points, two-tab text viewer), the chat form and the mode-4 page.
     *
     * Screens (gameMode / screenType): 3/3 the four-way menu (paintGameMenu), 4/4 the marquee text
     * page (paintTextPage), 6/6 inventory (paintInventory), 11/7 two-tab text viewer (paintViewer),
     * 8/8 stat points (paintStats). Dice.run reads the keys of each mode.
     */

    

// ----- menu entries: the labels the world hotkeys pass (Dice hotkeyCommands and limitedHotkeyCommands) and the others
    private static final String CMD_CHAT = "\u0418\u043d\u0438\u0446\u0438\u0438\u0440\u043e\u0432\u0430\u043d\u0430 \u0447\u0430\u0442";
    private static final String CMD_REPLY = "\u041e\u0442\u0432\u0435\u0442 \u0442\u0430\u0439\u043d\u0443 \u0447\u0430\u0442";
    private static final String CMD_CHATS = "\u0427\u0430\u0442\u044b";
    private static final String CMD_NEARBY = "\u041d\u0430 \u043b\u043e\u043a\u0435";
    private static final String CMD_BACKPACK = "\u0421\u0442\u0430\u0442\u044c\u0438 \u0440\u044e\u043a\u0437\u0430\u043a";
    private static final String CMD_MAP = "\u041a\u0430\u0440\u0442\u0430 \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0430\u0442\u0435\u043b\u044c";
    private static final String CMD_TITLE = "\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044f";
    private static final String CMD_EQUIPMENT = "\u041e\u0431\u043e\u0440\u0443\u0434\u043e\u0432\u0430\u043d\u0438\u0435";
    private static final String CMD_STATS = "\u0410\u0442\u0440\u0438\u0431\u0443\u0442 \u0442\u043e\u0447\u0435\u043a";
    private static final String CMD_FRIENDS = "\u0414\u0440\u0443\u0437\u044c\u044f";
    private static final String CMD_FOLLOW = "\u0421\u043b\u0435\u0434\u0443\u0439 \u0437\u0430 \u043b\u0438\u0434\u0435\u0440\u043e\u043c";
    private static final String CMD_ALONE = "\u0414\u0435\u0439\u0441\u0442\u0432\u043e\u0432\u0430\u0442\u044c \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u043e";
    private static final String CMD_LEAVE = "\u041f\u043e\u043a\u0438\u043d\u0443\u0442\u044c \u043a\u043e\u043c\u0430\u043d\u0434\u0443";
    private static final String CMD_EXIT = "\u0412\u044b\u0445\u043e\u0434";

    /** Column titles of the four-way menu: up, right, down, left (keys 0, 3, 1, 2). */
    private static final String[] groupTitles = { "\u041f\u0435\u0440\u0441\u043e\u043d\u0430\u0436", "\u041e\u0431\u0449\u0435\u043d\u0438\u0435", "\u041a\u043e\u043c\u0430\u043d\u0434\u0430", "\u0421\u0438\u0441\u0442\u0435\u043c\u0430" };

    /** The menu's four columns; Dice.run runs groupMenus[column][menuRow] through handleCommand. */
    public static String[][] groupMenus = {
        { CMD_BACKPACK, CMD_EQUIPMENT, CMD_STATS },
        { CMD_CHAT, CMD_REPLY, CMD_CHATS, CMD_FRIENDS },
        { CMD_FOLLOW, CMD_ALONE, CMD_LEAVE },
        { CMD_NEARBY, CMD_MAP, CMD_TITLE, CMD_EXIT } };

    /** Inventory tabs (mode 6 wraps tab over these) and the Pet.getItemList kind of each tab. */
    public static String[] categoryNames = { "\u0421\u0442\u0430\u0442\u044c\u0438", "\u041e\u0441\u043e\u0431\u044b\u0435", "\u041e\u0431\u043e\u0440\u0443\u0434\u043e\u0432\u0430\u043d\u0438\u0435" };
    private static final byte[] categoryKinds = { 0, 1, 3 };

    /** Stat screen rows (mode 8 wraps statRow over these): rows 0-3 are the four raisable
     *  baseStats, the rest show Pet.getStat of the id. statLabels runs parallel. */
    public static byte[] statIds = { 0, 1, 2, 3, 15, 16, 6, 9, 10, 11, 12, 13, 14 };
    private static final String[] statLabels = { "\u0424\u0438\u0437\u0438\u0447\u0435\u0441\u043a\u0430\u044f", "\u0418\u043d\u0442\u0435\u043b\u043b\u0435\u043a\u0442\u0443\u0430\u043b\u044c\u043d\u0430\u044f", "\u0421\u0438\u043b\u0430", "\u041b\u043e\u0432\u043a\u043e\u0441\u0442\u044c",
        "HP", "MP", "\u0422\u043e\u0447\u043d\u043e\u0441\u0442\u044c", "\u0423\u043a\u043b\u043e\u043d", "\u041a\u0440\u0438\u0442", "\u0411\u043b\u043e\u043a", "\u041a\u043e\u043d\u0442\u0440\u0430\u0442\u0430\u043a\u0430", "\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c", "\u0423\u0434\u0430\u0447\u0430" };

    /** Tab titles of the text viewer, per viewKind (0 chats, 1 contacts). */
    private static final String[][] viewerTabs = { { "\u041e\u0431\u0449\u0438\u0439", "\u041b\u0438\u0447\u043d\u044b\u0439" }, { "\u0414\u0440\u0443\u0437\u044c\u044f", "\u0417\u043d\u0430\u043a\u043e\u043c\u044b\u0435" } };

    // ----- digit picker of the inventory's discard dialog
    public static int displayValue;
    public static int minValue;
    public static int maxValue;
    public static int digitCursor;

    // ----- instance fields used only by the menu screens
    public int column;
    public int menuRow;
    public int menuFrames;
    public int scrollOffset;
    public int rowCount;
    public byte tab;
    public byte entryIndex;
    public byte actionIndex;
    public byte savedActionIndex;
    public String[] actionLabels = new String[0];
    public boolean actionMenuOpen;
    public boolean pickingCount;
    public boolean showDetails;
    public boolean compareWorn;
    public boolean confirmMenu;
    public byte statRow;
    public byte firstStatRow;
    private byte viewKind;
    private String[] viewRows = new String[0];

    /** Kind 3: the four-way menu with no column open (stage 0). */
    private void initGameMenu() {
        gameMode = 3;
        screenType = 3;
        stage = 0;
        column = 0;
        menuRow = 0;
        menuFrames = 0;
        allowCache = true;
    }

    /** Runs one menu entry, from the menu or a world hotkey (Dice.run). */
    public final void handleCommand(String command) {
        Pet hero = Dice.player;
        if (command.equals(CMD_CHAT) || command.equals(CMD_REPLY)) {
            openChatForm(command.equals(CMD_REPLY));
            Dice.awaitingInput = true;
        } else if (command.equals(CMD_BACKPACK)) {
            openInventory((byte) 0);
        } else if (command.equals(CMD_EQUIPMENT)) {
            openInventory((byte) 2);
        } else if (command.equals(CMD_STATS)) {
            hero.saveStats(1);
            gameMode = 8;
            screenType = 8;
            statRow = 0;
            firstStatRow = 0;
            Dice.setScreen(this);
        } else if (command.equals(CMD_CHATS)) {
            openViewer((byte) 0);
        } else if (command.equals(CMD_FRIENDS)) {
            openViewer((byte) 1);
        } else if (command.equals(CMD_NEARBY)) {
            // other players on the map: full, icon only, hidden
            Dice.viewMode = (Dice.viewMode + 1) % 3;
            Dice.setScreen(null);
        } else if (command.equals(CMD_MAP)) {
            // minimap: shown, hidden, shown with unit dots (Dice.paint)
            Dice.minimapMode = (short) ((Dice.minimapMode + 1) % 3);
            Dice.setScreen(null);
        } else if (command.equals(CMD_TITLE)) {
            // the line shown above names (Actor.draw, Pet.draw)
            Dice.labelMode = (Dice.labelMode + 1) % 5;
            Dice.setScreen(null);
        } else if (command.equals(CMD_FOLLOW) || command.equals(CMD_ALONE) || command.equals(CMD_LEAVE)) {
            if (Dice.inTeam && !Dice.leadsTeam) {
                // packet 44: the order asked for, as Dice.teamOrder holds it: 1 follow the leader,
                // 0 act alone; 2 leave
                byte teamMode = (byte) (command.equals(CMD_FOLLOW) ? 1 : command.equals(CMD_ALONE) ? 0 : 2);
                Dice.sendPacket((byte) 44, new Object[] { new Integer(Dice.teamId), new Integer(0), new Byte(teamMode) }, false, 0L);
                if (teamMode == 2) {
                    Dice.leaveTeam();
                    Dice.teamOrder = 2;
                }
            } else {
                Dice.showMessage("\u0412\u044b \u043d\u0435 \u0432 \u043a\u043e\u043c\u0430\u043d\u0434\u0435", (byte) 0);
            }
            Dice.setScreen(null);
        } else if (command.equals(CMD_EXIT)) {
            Dice.setScreen(null);
            Dice.display.setCurrent(new MainCanvas());
        }
    }

    private void openInventory(byte startTab) {
        gameMode = 6;
        screenType = 6;
        tab = startTab;
        entryIndex = 0;
        actionIndex = 0;
        actionMenuOpen = false;
        pickingCount = false;
        showDetails = false;
        compareWorn = false;
        confirmMenu = false;
        Dice.setScreen(this);
    }

    private void openViewer(byte kind) {
        gameMode = 11;
        screenType = 7;
        viewKind = kind;
        column = 0;
        buildRows(0);
        Dice.setScreen(this);
    }

    /**
     * The chat form: what to say at 0, the channel (or, for a reply, who sent a private line) at
     * 1. Dice.readChatForm reads both by the title; chatCommand sends the line.
     */
    public final void openChatForm(boolean reply) {
        formTitle = reply ? CMD_REPLY : CMD_CHAT;
        form = new Form(formTitle);
        form.append(new TextField("\u0422\u0435\u043a\u0441\u0442:", null, 100, 0));
        ChoiceGroup choice = new ChoiceGroup(reply ? "\u041a\u043e\u043c\u0443:" : "\u041a\u0430\u043d\u0430\u043b:", Choice.EXCLUSIVE);
        if (reply) {
            // private lines, newest first, each sender once
            for (int i = Dice.privateMessages.size() - 1; i >= 0; i--) {
                String sender = ((ItemInfo) Dice.privateMessages.elementAt(i)).stringData[0];
                boolean known = false;
                for (int j = 0; j < choice.size(); j++) {
                    if (choice.getString(j).equals(sender)) {
                        known = true;
                    }
                }
                if (!known) {
                    choice.append(sender, null);
                }
            }
        } else {
            for (int i = 0; i < 4; i++) {
                choice.append(Dice.channelTags[i], null);
            }
        }
        form.append(choice);
        form.addCommand(new Command("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c", Command.OK, 0));
        form.addCommand(new Command("\u0427\u0442\u043e\u0431\u044b \u0432\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f", Command.BACK, 0));
        form.setCommandListener(this);
        Dice.display.setCurrent(form);
    }

    /**
     * Called first by commandAction; false when the form is not the chat form. OK sends the
     * line (channel 0-3 from the choice, or channel 7 to the chosen sender); both commands
     * return to the game.
     */
    public final boolean chatCommand(Command c) {
        if (formTitle == null || !(formTitle.equals(CMD_CHAT) || formTitle.equals(CMD_REPLY))) {
            return false;
        }
        if (c.getCommandType() != Command.BACK) {
            Dice.formSubmitted = true;
            Dice.readChatForm();
            if (Dice.chatText != null && Dice.chatText.length() > 0 && Dice.chatChoice >= 0) {
                if (formTitle.equals(CMD_REPLY)) {
                    sendChat(Dice.chatText, 7, ((ChoiceGroup) form.get(1)).getString(Dice.chatChoice));
                } else {
                    sendChat(Dice.chatText, Dice.chatChoice, null);
                }
            }
        }
        Dice.awaitingInput = false;
        Dice.setScreen(null);
        return true;
    }

    /** The list of the current inventory tab; keeps entryIndex inside it. */
    public final Vector getActiveItems() {
        Vector items = Dice.player.getItemList(categoryKinds[tab]);
        if (entryIndex >= items.size()) {
            entryIndex = (byte) (items.size() - 1);
        }
        if (entryIndex < 0) {
            entryIndex = 0;
        }
        return items;
    }

    /**
     * Opens the action menu of the current item with the labels Dice.run acts on; keeps
     * actionIndex (Dice restores it from savedActionIndex) when it still fits.
     */
    public final void updateActionMenu() {
        Vector v = getActiveItems();
        if (v.size() == 0) {
            actionMenuOpen = false;
            return;
        }
        Item item = (Item) v.elementAt(entryIndex);
        Vector labels = new Vector();
        if (item.kind == 3) {
            labels.addElement("\u041e\u0431\u043e\u0440\u0443\u0434\u043e\u0432\u0430\u043d\u0438\u0435");
        } else {
            if (item.kind == 0 || item.kind == 2) {
                labels.addElement("\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c");
                if (Dice.player.selectedUnit != null) {
                    labels.addElement("\u0423\u0440\u043e\u0432\u0435\u043d\u044c \u0434\u043b\u044f \u043f\u0438\u0442\u043e\u043c\u0446\u0430 \u043a \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044e");
                    labels.addElement("\u0427\u0442\u043e\u0431\u044b \u043f\u0438\u0442\u043e\u043c\u0435\u0446 \u043f\u0438\u0442\u0430\u043d\u0438\u044f");
                }
            }
            labels.addElement("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0432\u0441\u0435");
        }
        labels.addElement("\u041e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f");
        labels.addElement("\u041f\u0440\u043e\u0441\u043c\u043e\u0442\u0440");
        actionLabels = new String[labels.size()];
        labels.copyInto(actionLabels);
        if (actionIndex >= actionLabels.length) {
            actionIndex = 0;
        }
        confirmMenu = false;
        actionMenuOpen = true;
    }

    /** Digits of displayValue, as many as maxValue has, most significant first. */
    public static int[] splitDigits() {
        int count = String.valueOf(maxValue).length();
        int[] digits = new int[count];
        int value = displayValue;
        for (int i = count - 1; i >= 0; i--) {
            digits[i] = value % 10;
            value /= 10;
        }
        return digits;
    }

    public static int joinDigits(int[] digits) {
        int value = 0;
        for (int i = 0; i < digits.length; i++) {
            value = value * 10 + digits[i];
        }
        return value;
    }

    /** Text viewer rows of tab 0 or 1; rowCount is their count. */
    public final void buildRows(int viewerTab) {
        Vector lines = new Vector();
        int width = Dice.screenWidth - 10;
        if (viewKind == 0) {
            Vector log = viewerTab == 0 ? Dice.chatMessages : Dice.privateMessages;
            for (int i = 0; i < log.size(); i++) {
                ItemInfo line = (ItemInfo) log.elementAt(i);
                addLines(lines, new StringBuffer().append(line.stringData[0]).append("\uff1a").append(line.stringData[1]).toString(), width);
            }
        } else {
            Enumeration e = (viewerTab == 0 ? Dice.playerStatuses : Dice.playerNames).elements();
            while (e.hasMoreElements()) {
                Object entry = e.nextElement();
                if (entry instanceof String[]) {
                    String[] status = (String[]) entry;
                    addLines(lines, new StringBuffer().append(status[0]).append(" (").append(status[2]).append(") ").append(status[1]).toString(), width);
                } else {
                    addLines(lines, (String) entry, width);
                }
            }
        }
        viewRows = new String[lines.size()];
        lines.copyInto(viewRows);
        rowCount = viewRows.length;
        scrollOffset = 0;
        allowCache = true;
    }

    private static void addLines(Vector lines, String text, int width) {
        String[] wrapped = Dice.wrapLines(text, width, font);
        for (int i = 0; i < wrapped.length; i++) {
            lines.addElement(wrapped[i]);
        }
    }

    // ----- painting (Dice.paint dispatches on screenType)

    /** screenType 3: the four-way menu; stage 2 runs the open (menuFrames down to 0) or close (-1). */
    public final void paintGameMenu(Graphics g) {
        int w = Dice.screenWidth;
        int h = Dice.screenHeight;
        if (stage == 2) {
            if (menuFrames < 0) {
                Dice.setScreen(null);
                return;
            }
            if (menuFrames == 0) {
                stage = 3;
            } else {
                menuFrames--;
            }
        }
        int cx = w / 2;
        int cy = h / 2;
        int[] xs = { cx, cx + w / 4, cx, cx - w / 4 };
        int[] ys = { cy - 2 * lineHeight, cy, cy + 2 * lineHeight, cy };
        for (int i = 0; i < 4; i++) {
            int tw = font.stringWidth(groupTitles[i]) + 10;
            boolean open = stage != 0 && column == i;
            drawLabelPanel(g, xs[i] - tw / 2, ys[i] - lineHeight / 2, tw, lineHeight + 4, groupTitles[i], open);
        }
        if (stage == 3) {
            drawList(g, groupMenus[column], menuRow, -1, -1);
        }
        drawSoftLabels(g, "\u0412\u044b\u0431\u043e\u0440", "\u041d\u0430\u0437\u0430\u0434");
        allowCache = stage == 2;
    }

    /** screenType 4: the mode-4 page; message and footerText run as marquees, pageLines scrolls. */
    public final void paintTextPage(Graphics g) {
        int w = Dice.screenWidth;
        int h = Dice.screenHeight;
        drawPanel(g, 0, 5, w, titleHeight, true);
        g.setClip(3, 5, w - 6, titleHeight);
        if (statusMessage != null) {
            Dice.drawText(g, statusMessage, 5 - (titleMarquee ? titleScroll : 0), 8, 20, 16777215);
        }
        g.setClip(0, 0, w, h);
        int top = 5 + titleHeight + 8;
        int bottom = h - 3;
        if (footerMarquee && footerText != null) {
            bottom -= lineHeight;
            g.setClip(3, bottom, w - 6, lineHeight);
            Dice.drawText(g, footerText, 5 - footerScroll, bottom, 20, 16777215);
        }
        if (pageLines != null) {
            g.setClip(0, top, w, bottom - top);
            for (int i = 0; i < pageLines.length; i++) {
                Dice.drawText(g, pageLines[i], 5, top + i * lineHeight - scrollOffset, 20, 16777215);
            }
        }
        g.setClip(0, 0, w, h);
    }

    /** screenType 6: inventory tab, items, and the view, compare, action menu and digit picker. */
    public final void paintInventory(Graphics g) {
        int w = Dice.screenWidth;
        int h = Dice.screenHeight;
        Dice.drawText(g, "< " + categoryNames[tab] + " >", w / 2, 2, 17, 16776960);
        Vector v = getActiveItems();
        int top = lineHeight + 4;
        int rows = (h - top - lineHeight - 4) / lineHeight;
        int first = entryIndex >= rows ? entryIndex - rows + 1 : 0;
        drawPanel(g, 0, top - 2, w, rows * lineHeight + 4, false);
        for (int i = first; i < v.size() && i < first + rows; i++) {
            int y = top + (i - first) * lineHeight;
            if (i == entryIndex) {
                g.setColor(themeColors[5]);
                g.fillRect(2, y, w - 4, lineHeight);
            }
            ((Item) v.elementAt(i)).drawItem(g, 5, y + (lineHeight - fontHeight) / 2, true, false, w - 10, false);
        }
        if (v.size() > 0) {
            Item item = (Item) v.elementAt(entryIndex);
            if (showDetails) {
                item.drawTooltip(g, 0, 0, true, true);
            } else if (compareWorn && item.kind == 3 && Dice.player.items[item.slot].kind != -1) {
                // the item now worn in that slot, for comparison
                Dice.player.items[item.slot].drawTooltip(g, 0, 0, true, true);
            }
        }
        if (pickingCount) {
            int[] digits = splitDigits();
            int dw = font.stringWidth("0") + 4;
            int bw = digits.length * dw + font.stringWidth("/" + maxValue) + 12;
            int bx = (w - bw) / 2;
            int by = (h - lineHeight) / 2;
            drawPanel(g, bx, by - 3, bw, lineHeight + 6, true);
            for (int i = 0; i < digits.length; i++) {
                Dice.drawText(g, String.valueOf(digits[i]), bx + 6 + i * dw, by, 20, i == digitCursor ? 16776960 : 16777215);
            }
            Dice.drawText(g, "/" + maxValue, bx + 6 + digits.length * dw, by, 20, 16777215);
        } else if (actionMenuOpen) {
            drawList(g, actionLabels, actionIndex, -1, -1);
        }
        drawSoftLabels(g, "\u0412\u044b\u0431\u043e\u0440", "\u041d\u0430\u0437\u0430\u0434");
    }

    /** screenType 7: the two-tab text viewer of mode 11. */
    public final void paintViewer(Graphics g) {
        int w = Dice.screenWidth;
        int h = Dice.screenHeight;
        drawPanel(g, 0, 0, w, titleHeight, true);
        Dice.drawText(g, viewKind == 0 ? CMD_CHATS : CMD_FRIENDS, w / 2, (titleHeight - fontHeight) / 2, 17, 16777215);
        int tabY = titleHeight + 3;
        for (int i = 0; i < 2; i++) {
            Dice.drawText(g, viewerTabs[viewKind][i], w / 4 + i * w / 2, tabY, 17, i == column ? 16776960 : 8421504);
        }
        int top = tabY + fontAscent + 5 + 6;
        g.setClip(0, top, w, h - 2 - top);
        for (int i = 0; i < viewRows.length; i++) {
            Dice.drawText(g, viewRows[i], 5, top + i * lineHeight - scrollOffset, 20, 16777215);
        }
        g.setClip(0, 0, w, h);
    }

    /** screenType 8: the stat points screen of mode 8, three rows from firstStatRow. */
    public final void paintStats(Graphics g) {
        int w = Dice.screenWidth;
        Pet hero = Dice.player;
        Dice.drawText(g, CMD_STATS + ": " + hero.rankLevel, w / 2, 2, 17, 16776960);
        int top = lineHeight + 6;
        drawPanel(g, 0, top - 3, w, 3 * lineHeight + 6, false);
        for (int row = firstStatRow; row < firstStatRow + 3 && row < statIds.length; row++) {
            int y = top + (row - firstStatRow) * lineHeight;
            if (row == statRow) {
                g.setColor(themeColors[5]);
                g.fillRect(2, y, w - 4, lineHeight);
            }
            String value;
            if (row < 4) {
                value = String.valueOf(hero.baseStats[row]);
                if (hero.baseStats[row] > hero.savedStats[row]) {
                    value = value + " (+" + (hero.baseStats[row] - hero.savedStats[row]) + ")";
                }
                if (row == statRow) {
                    value = "< " + value + " >";
                }
            } else {
                value = String.valueOf(hero.getDisplayStat(statIds[row]));
            }
            Dice.drawText(g, statLabels[row], 5, y, 20, 16777215);
            Dice.drawText(g, value, w - 5, y, 24, 16777215);
        }
        drawSoftLabels(g, "OK", "\u041d\u0430\u0437\u0430\u0434");
    }

    /** A framed list of labels with one selected; x or y of -1 centres it. */
    private static void drawList(Graphics g, String[] labels, int selected, int x, int y) {
        int width = 0;
        for (int i = 0; i < labels.length; i++) {
            width = Math.max(width, font.stringWidth(labels[i]));
        }
        width = Math.min(width + 20, Dice.screenWidth);
        int height = labels.length * lineHeight + 6;
        if (x == -1) {
            x = (Dice.screenWidth - width) / 2;
        }
        if (y == -1) {
            y = (Dice.screenHeight - height) / 2;
        }
        g.setColor(themeColors[4]);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        for (int i = 0; i < labels.length; i++) {
            if (i == selected) {
                g.setColor(themeColors[5]);
                g.fillRect(x + 3, y + 3 + i * lineHeight, width - 6, lineHeight);
            }
            Dice.drawText(g, labels[i], x + 10, y + 3 + i * lineHeight + (lineHeight - fontHeight) / 2, 20, 16777215);
        }
        drawPanel(g, x, y, width, height, false);
    }

    private static void drawSoftLabels(Graphics g, String left, String right) {
        int y = Dice.screenHeight - fontHeight;
        Dice.drawText(g, left, 2, y, 20, 16777215);
        Dice.drawText(g, right, Dice.screenWidth - 2, y, 24, 16777215);
    }

    /*
     * The network and session statics.
     * The connection (MessageClient on the Server-URL application property, PacketSender), the
     * incoming packet queue and its dispatch, quick registration / quick login with the account and
     * the character record, the stage request of the loader, the stat-point and equipment requests,
     * chat, and the server-driven events of Dice.processEventQueue.
     *
     * Packet numbers the present client code does not show (the stub server,
     * stubs/stubserver/GameServer.java, uses the same numbers). None is tracked by MessageClient's
     * ack filter, so their answers pass whatever msgId they carry.
     *   PACKET_REGISTER  client: String deviceCode
     *   PACKET_LOGIN     client: String login, String deviceCode
     *   PACKET_ACCOUNT   server: String login, String account, String nickname (account "" = refused)
     *   PACKET_CHARACTER server: int objectId, short levelId, short cellX, short cellY, byte[] record (Pet.load)
     *   PACKET_STATS     client: int x4 stat gains; server: boolean ok, String error
     *   PACKET_EQUIP     client: int[] itemIds, int[] subIds of Pet.items; server: boolean ok, String error
     *   PACKET_CHAT      client: byte channel, String text, String target;
     *                    server: String sender, String text, byte colour (TileSet.palette index), byte channel
     *   PACKET_EVENT     server: byte eventType, int[] intData, String[] texts (a Dice.processEventQueue event);
     *                    the answer to talk (23) has the same layout
     *   PACKET_UPDATE    server: byte[] the character update: a Pet.applyUpdates batch, then the item
     *                    changes (readInventory, readExtraItems, readNamedItems, readGear, byte counts),
     *                    new companions (readCompanions) and the effect list (readEffects)
     *   PACKET_TEAM      server: byte team order (Dice.teamOrder: 1 follow, 0 alone), byte count, then each
     *                    member leader first: Actor.load's layout, byte teamRole (2 leader), boolean following
     *                    (follows); count 0 = no team
     *   PACKET_FRIEND    server: int id, short level, boolean online (Dice.updatePlayerStatus)
     * The answer to gathering (95) is int spotId, boolean ok; the answer to an item description
     * request (101, Item.buildDescription) is String description.
     */

    

// ----- session -----

    static final byte PACKET_REGISTER = 2;
    static final byte PACKET_LOGIN = 3;
    static final byte PACKET_ACCOUNT = 4;
    static final byte PACKET_CHARACTER = 5;
    static final byte PACKET_STATS = 6;
    static final byte PACKET_EQUIP = 7;
    static final byte PACKET_CHAT = 8;
    static final byte PACKET_EVENT = 9;
    static final byte PACKET_UPDATE = 10;
    static final byte PACKET_TEAM = 13;
    static final byte PACKET_FRIEND = 19;

    /** The server address: application property Server-URL (read when a session starts). */
    public static String url;
    /** The GPRS proxy Packet.openConnection goes through: application property Proxy-Host. */
    public static String proxyHost = "10.0.0.172:80";
    /** The address of the running session; Dice.run drops its last character when networkOk is set. */
    public static String currentHost = "";
    /** Set when the server refuses the login; Dice.run then closes the session. */
    public static boolean networkOk;
    /** The connection; null while there is no session. */
    public static PacketHandler activeConnection;
    /** Packets from MessageClient, drained by Dice.run into handlePacket. */
    public static Vector eventQueue = new Vector();
    /** Stored login (record tag 1); blank means quick registration. */
    public static String login;
    /** The device code, restored or created by the Dice constructor. */
    public static String deviceCode = "";
    public static String account;
    public static String nickname;
    /** Once the character is loaded a lost connection offers the reconnect screen. */
    public static boolean canReconnect;
    public static String sessionInfo = "";
    /** The talk request waiting for its answer: msgId, object id, 60000. */
    public static int[] pendingRequest;
    /** Loader handshake: busy from the stage request until Dice.onServerMessage loads the stage. */
    public static boolean loaded;
    public static boolean busy;
    /** The unit arrays a battle loader (stages 50 and 52) registered, in the order given. */
    public static Vector objectLists = new Vector();

    public static int send(Packet packet) {
        if (activeConnection == null) {
            return -1;
        }
        return activeConnection.send(packet);
    }

    /** Entry 0 of the first menu and the reconnect screen: connect, then register or log in. */
    public static void startSession() {
        try {
            url = setting("Server-URL", "http://127.0.0.1:8080/");
            proxyHost = setting("Proxy-Host", proxyHost);
            currentHost = url;
            networkOk = false;
            activeConnection = new MessageClient(url);
            activeConnection.connect();
            PacketSender.start(activeConnection);
            Packet packet;
            if (login == null || login.trim().length() == 0) {
                packet = new Packet(PACKET_REGISTER);
            } else {
                (packet = new Packet(PACKET_LOGIN)).writeString(login);
            }
            packet.writeString(deviceCode);
            packet.finish();
            send(packet);
        } catch (Throwable t) {
            activeConnection = null;
            showMessage("\u0417\u0430\u0431\u044b\u043b\u0438 \u0441\u0432\u044f\u0437\u0430\u0442\u044c\u0441\u044f \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c", false);
        }
    }

    private static String setting(String key, String fallback) {
        String value = iTimesMIDlet.instance.getAppProperty(key);
        return value == null || value.trim().length() == 0 ? fallback : value.trim();
    }

    /** Logout: packet 91 goes out (MessageClient.close) and the connection is dropped. */
    public static void disconnect() {
        if (activeConnection != null) {
            activeConnection.close();
        }
        activeConnection = null;
        PacketSender.start(null);
        networkOk = false;
        canReconnect = false;
    }

    /** Called by the loader's run(): asks for the stage of loader.levelId (11, type 1). */
    static void requestStage(Config loader) throws IOException {
        Packet packet = new Packet((byte) 11);
        packet.writeString("SE-K700");
        packet.writeShort((short) -1);
        packet.writeShort((short) 1);
        packet.writeShort(loader.levelId);
        packet.finish();
        send(packet);
    }

    /** The loader's error stage (10) after a key: the session ends and the first menu comes back. */
    public static void endSession(Object ref, boolean retry) {
        disconnect();
        Dice.setScreen(new Config((byte) 0));
    }

    public static void addObjectList(BattleUnit[] units) {
        objectLists.addElement(units);
    }

    /** Stat points (Dice.run): the four gains go out and a type 20 event waits for the answer. */
    public static void sendStatPoints(int a, int b, int c, int d) {
        clearStatsAnswer();
        try {
            Packet packet = new Packet(PACKET_STATS);
            packet.writeInt(a);
            packet.writeInt(b);
            packet.writeInt(c);
            packet.writeInt(d);
            packet.finish();
            send(packet);
        } catch (IOException e) {
        }
        Dice.enqueueEvent(new ItemInfo(20, 0, 0));
    }

    /** Equipment change (Dice.run): the equipped items go out and a type 21 event waits for the answer. */
    public static void sendEquipment() {
        clearEquipAnswer();
        Item[] items = Dice.player.items;
        int[] ids = new int[items.length];
        int[] subIds = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            if (items[i].kind != -1) {
                ids[i] = items[i].itemId;
                subIds[i] = items[i].subId;
            }
        }
        try {
            Packet packet = new Packet(PACKET_EQUIP);
            packet.writeIntArray(ids);
            packet.writeIntArray(subIds);
            packet.finish();
            send(packet);
        } catch (IOException e) {
        }
        Dice.enqueueEvent(new ItemInfo(21, 0, 0));
    }

    /** The chat form's line; target names the receiver of a private line (channel 7), else null. */
    static void sendChat(String text, int channel, String target) {
        try {
            Packet packet = new Packet(PACKET_CHAT);
            packet.writeByte((byte) channel);
            packet.writeString(text);
            packet.writeString(target);
            packet.finish();
            send(packet);
        } catch (IOException e) {
        }
    }

    /** One packet from eventQueue (Dice.run). */
    public static void handlePacket(Packet packet) {
        switch (packet.command) {
        case 11:
        case 12:
        case 50:
        case 52:
        case 67:
        case 80:
            Dice.onServerMessage(packet);
            break;
        case -1:
            // MessageClient's timeout: byte 0, text; messageId is the msgId that got no answer
            if (pendingRequest != null && pendingRequest[0] == packet.messageId) {
                pendingRequest = null;
            }
            packet.readByte();
            Dice.showMessage(packet.readString(), (byte) 0);
            break;
        case PACKET_ACCOUNT:
            login = packet.readString();
            account = packet.readString();
            nickname = packet.readString();
            if (account.length() == 0) {
                networkOk = true;
                break;
            }
            Dice.saveTaggedRecord("itimes_data", Dice.encodeUtf(login), (byte) 1);
            Dice.saveTaggedRecord("itimes_data", Dice.encodeUtf(account), (byte) 2);
            break;
        case PACKET_CHARACTER: {
            int objectId = packet.readInt();
            Config loader = new Config((byte) 2);
            loader.levelId = packet.readShort();
            loader.levelX = packet.readShort();
            loader.levelY = packet.readShort();
            loader.levelInCells = true;
            loader.leftLevel = Dice.currentLevel;
            Dice.setupPlayer(0, 0);
            Dice.player.objectId = objectId;
            byte[] record = packet.readBytes();
            Skill.load(packet.readBytes()); // the skill table the record's skill ids refer to
            Dice.player.load(nickname, record);
            canReconnect = true;
            Dice.setScreen(loader);
            break;
        }
        case PACKET_STATS:
            statsAnswered = true;
            statsRefused = !packet.readBoolean();
            requestError = packet.readString();
            break;
        case PACKET_EQUIP:
            equipAnswered = true;
            equipRefused = !packet.readBoolean();
            requestError = packet.readString();
            break;
        case PACKET_CHAT: {
            ItemInfo line = new ItemInfo(1000, 5, 2);
            line.stringData[0] = packet.readString();
            line.stringData[1] = packet.readString();
            line.intData[3] = packet.readByte() & 15;
            line.intData[2] = packet.readByte();
            // private lines (channel 7) are the ones the reply form offers
            Dice.addRecentMessage(line.intData[2] == 7 ? Dice.privateMessages : Dice.chatMessages, line);
            break;
        }
        case 23:
            if (pendingRequest != null && pendingRequest[0] == packet.messageId) {
                pendingRequest = null;
            }
            queueServerEvent(packet);
            break;
        case PACKET_EVENT:
            queueServerEvent(packet);
            break;
        case 95:
            // the gathering may run (type 14 progress event); refused, the progress event of this
            // request (its tag) closes under any key
            packet.readInt();
            Dice.gatherAllowed = packet.readBoolean();
            for (int i = 0; !Dice.gatherAllowed && i < Dice.eventQueue.size(); i++) {
                ItemInfo progress = (ItemInfo) Dice.eventQueue.elementAt(i);
                if (progress.type == 14 && progress.tag == packet.messageId) {
                    progress.intData[1] = 1;
                }
            }
            break;
        case 101: {
            Item item = (Item) Item.itemRegistry.remove(new Integer(packet.messageId));
            if (item != null) {
                item.description = packet.readString();
            }
            break;
        }
        case PACKET_UPDATE:
            applyUpdate(packet.readBytes());
            break;
        case PACKET_TEAM: {
            byte order = packet.readByte();
            int count = packet.readByte();
            if (count == 0) {
                Dice.leaveTeam();
                break;
            }
            for (int i = 0; i < count; i++) {
                Actor member = new Actor((byte) 1);
                member.load(packet);
                member.teamRole = packet.readByte();
                member.following = packet.readBoolean();
                Dice.updateUnit(member);
            }
            Dice.reorderUnits();
            Dice.player.pendingStand = false;
            Dice.inTeam = true;
            Dice.teamOrder = order;
            Dice.leadsTeam = ((Actor) Dice.teamMembers.elementAt(0)).objectId == Dice.player.objectId;
            break;
        }
        case PACKET_FRIEND:
            Dice.updatePlayerStatus(packet.readInt(), packet.readShort(), packet.readBoolean(), true);
            break;
        default:
            break;
        }
    }

    /**
     * The character update: applied to the player, its notices (and the changed items and new
     * companions) shown in the type 4 dialog, or added to the one already queued.
     */
    private static void applyUpdate(byte[] data) {
        Pet hero = Dice.player;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        Vector notices = new Vector();
        try {
            notices = hero.applyUpdates(in);
            Vector[] changes = { hero.readInventory(in, true), hero.readExtraItems(in, true), hero.readNamedItems(in, true),
                    hero.readGear(in, true), hero.readCompanions(in) };
            for (int i = 0; i < changes.length; i++) {
                for (int j = 0; j < changes[i].size(); j++) {
                    notices.addElement(changes[i].elementAt(j));
                }
            }
            hero.readEffects(in);
        } catch (IOException e) {
        }
        if (notices.size() == 0) {
            return;
        }
        ItemInfo dialog = Dice.findActiveEvent(hero.objectId);
        if (dialog == null) {
            dialog = new ItemInfo(4, 1, 0);
            dialog.intData[0] = 5000;
            dialog.objectData = new Object[0];
            Dice.enqueueEvent(dialog);
        }
        Object[] rows = new Object[dialog.objectData.length + notices.size()];
        System.arraycopy(dialog.objectData, 0, rows, 0, dialog.objectData.length);
        for (int i = 0; i < notices.size(); i++) {
            rows[dialog.objectData.length + i] = notices.elementAt(i);
        }
        dialog.objectData = rows;
    }

    /**
     * A server event for Dice.processEventQueue. The packet carries intData in the handler's own
     * order: 3 {options}, 4 and 2 {milliseconds}, 22 {0,0,0,0,inviter id,milliseconds},
     * 23 {milliseconds, team id}, 31 {task id}; texts are the shown lines (25: the prompt title).
     * Types with a script code (7-11, 16-19, 24, 26-30, 33-36, 38-45) take {value} and one text
     * and go through Dice.showMessage, which also requests their task; type 1 pages texts[0].
     */
    private static void queueServerEvent(Packet packet) {
        int type = packet.readByte();
        int[] values = packet.readIntArray();
        String[] texts = packet.readStringArray();
        ItemInfo event = new ItemInfo(type, 6, 0);
        if (event.getCode() != 0) {
            Dice.showMessage(type, values.length > 0 ? values[0] : 0, texts.length > 0 ? texts[0] : "");
            return;
        }
        System.arraycopy(values, 0, event.intData, 0, Math.min(values.length, 6));
        event.stringData = texts;
        event.objectData = texts;
        if (type == 1) {
            Vector segments = Dice.wrapMarkup(texts[0], Dice.screenWidth - 20, font);
            Object[] rows = new Object[segments.size()];
            segments.copyInto(rows);
            event.objectData = new Object[] { null, rows };
            event.intData[0] = 0;
            event.intData[2] = Dice.countGroups(rows, 0, 3);
        } else if (type == 23) {
            Dice.teamId = event.intData[1];
        }
        Dice.enqueueEvent(event);
    }
}
