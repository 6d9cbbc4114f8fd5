/*
 * Exercises the in-game menu and the screens it opens inside the running game, after each test's
 * setup has entered the world, waited for a quiet game canvas and put the packet recorder in front
 * of the connection. A test opens an entry with the left soft key and a group arrow, or with a
 * hotkey, then drives it with Emulator.press. It reads the packets the game sent from the recorder
 * and waits for the test server's answers to change the game's statics. The teardown puts the real
 * connection back. Tests that change shared statics, such as display modes or team members,
 * restore them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The in-game menu (Config kind 3) and the screens it opens, in the running game against the
 * stand-in: the left soft key or a world hotkey opens an entry, the keys drive it through Dice.run,
 * and the packets it sends are read off the session's connection on their way to the server.
 */
public class GameMenuTest {

    @Before
    public void enterWorldAndRecordPackets() throws Exception {
        Emulator.enterWorld();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // All three conditions are needed so that the keys reach Dice's own canvas rather
                // than a leftover menu, form or queued event.
                return Dice.currentMenu == null && Dice.eventQueue.size() == 0 && Dice.display.getCurrent() == Dice.instance;
            }
        });
        Emulator.recordPackets();
    }

    @After
    public void stopRecording() {
        Emulator.stopRecording();
    }

    @Test
    public void discardingTwoOfAStackSendsTheItemOperationAndLeavesTheRest() throws Exception {
        openEntry(Emulator.UP, 0); // Персонаж: backpack
        // gameMode 6 is the screen the backpack entry opens.
        assertEquals(6, Dice.currentMenu.gameMode);
        Item herb = (Item) Dice.currentMenu.getActiveItems().elementAt(0);
        int before = herb.count;
        Emulator.press(Emulator.FIRE);
        chooseAction("\u041e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f");
        // The amount picker starts at 1, and UP raises it to 2.
        Emulator.press(Emulator.UP); // the digit picker: 1 -> 2
        assertEquals(2, Config.displayValue);
        Emulator.press(Emulator.FIRE);
        Packet op = lastSent(33);
        // Packet 33 carries an operation byte, a second byte, the item id and the amount. The
        // local stack drops by 2 without waiting for the server.
        assertArrayEquals(new int[] { 2, 0, herb.itemId, 2 }, new int[] { op.readByte(), op.readByte(), op.readInt(), op.readInt() });
        assertEquals(before - 2, herb.count);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertNull(Dice.currentMenu);
    }

    @Test
    public void aPotionIsUsedOnThePetAndFedToIt() throws Exception {
        Emulator.press('3'); // hotkey: backpack
        Vector items = Dice.currentMenu.getActiveItems();
        // The potion is the last backpack item. The UP below relies on moving from the first row
        // to the last.
        Item potion = (Item) items.elementAt(items.size() - 1);
        int before = potion.count;
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        chooseAction("\u0423\u0440\u043e\u0432\u0435\u043d\u044c \u0434\u043b\u044f \u043f\u0438\u0442\u043e\u043c\u0446\u0430 \u043a \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044e");
        Packet use = lastSent(33);
        assertEquals(3, use.readByte()); // use on a companion
        assertEquals(before - 1, potion.count);
        final SpeechBubble pet = Dice.player.selectedUnit;
        // The pet's satiety is saved here so the wait below can see the server's update raise it
        // by exactly 10.
        final int satiety = pet.satiety;
        Emulator.press(Emulator.FIRE);
        chooseAction("\u0427\u0442\u043e\u0431\u044b \u043f\u0438\u0442\u043e\u043c\u0435\u0446 \u043f\u0438\u0442\u0430\u043d\u0438\u044f");
        Packet feed = lastSent(0x8b);
        assertEquals(pet.id, feed.readInt());
        assertEquals(potion.itemId, feed.readInt());
        Emulator.press(Emulator.RIGHT_SOFT);
        // the server's character update: the pet fed, one potion taken, the change shown
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return pet.satiety == satiety + 10;
            }
        });
        // The stack falls by 2 in all: one for the use above and one for the feeding that the
        // server confirmed.
        assertEquals(before - 2, potion.count);
        // The change shown on the hero is a notice whose item has the potion's name and a count of
        // -1.
        ItemInfo notices = Dice.findActiveEvent(Dice.player.objectId);
        assertEquals(potion.name, ((Item) notices.objectData[0]).name);
        assertEquals(-1, ((Item) notices.objectData[0]).count);
    }

    @Test
    public void equippingASpareItemSendsTheEquipmentAndTheServerTakesIt() throws Exception {
        openEntry(Emulator.UP, 1); // Персонаж: equipment
        Item cap = (Item) Dice.currentMenu.getActiveItems().elementAt(0);
        Emulator.press(Emulator.FIRE);
        chooseAction("\u041e\u0431\u043e\u0440\u0443\u0434\u043e\u0432\u0430\u043d\u0438\u0435");
        assertNull(Dice.currentMenu);
        // The item goes into its slot at once. The equipment packet is an int array indexed by
        // slot.
        assertSame(cap, Dice.player.items[cap.slot]);
        assertEquals(cap.itemId, lastSent(Config.PACKET_EQUIP).readIntArray()[cap.slot]);
        waitForAnswer(21);
        // Once event 21 has left the queue, the same object must still be in the slot, which shows
        // the server's answer did not undo the change.
        assertSame(cap, Dice.player.items[cap.slot]); // accepted: not rolled back
    }

    @Test
    public void confirmedStatPointsAreSentAndKept() throws Exception {
        openEntry(Emulator.UP, 2); // Персонаж: stat points
        assertEquals(8, Dice.currentMenu.gameMode);
        final Pet hero = Dice.player;
        final int strength = hero.baseStats[0];
        final int free = hero.rankLevel;
        // RIGHT adds one point to the first stat, and the left soft key confirms and closes the
        // menu.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT_SOFT);
        assertNull(Dice.currentMenu);
        Packet stats = lastSent(Config.PACKET_STATS);
        // The stats packet carries four ints, the points added to each stat, so only the first is
        // 1.
        assertArrayEquals(new int[] { 1, 0, 0, 0 }, new int[] { stats.readInt(), stats.readInt(), stats.readInt(), stats.readInt() });
        waitForAnswer(20);
        assertEquals(strength + 1, hero.baseStats[0]);
        // After the answer, the first base stat has gained one and rankLevel, the pool of free
        // points, has lost one.
        assertEquals(free - 1, hero.rankLevel);
    }

    @Test
    public void theSystemEntriesAndTheirHotkeysToggleTheDisplaySettings() throws Exception {
        // The three modes are saved so they can be restored at the end, because they are statics
        // that other tests also see.
        int view = Dice.viewMode, map = Dice.minimapMode, label = Dice.labelMode;
        openEntry(Emulator.LEFT, 0); // Система: players on the map
        Emulator.press('7'); // minimap
        Emulator.press('9'); // the line above names
        // The view and minimap modes cycle through 3 values and the label mode through 5, so each
        // press moves one step with wrap-around.
        assertEquals((view + 1) % 3, Dice.viewMode);
        assertEquals((map + 1) % 3, Dice.minimapMode);
        assertEquals((label + 1) % 5, Dice.labelMode);
        assertNull(Dice.currentMenu);
        Dice.viewMode = view;
        Dice.minimapMode = (short) map;
        Dice.labelMode = label;
    }

    @Test
    public void teamOrdersOutsideATeamSendNothing() throws Exception {
        openEntry(Emulator.DOWN, 0); // Команда: follow the leader
        assertNull(Dice.currentMenu);
        // Outside a team, the follow order closes the menu without sending packet 44.
        assertEquals(0, countSent(44));
    }

    @Test
    public void twoTeamsAreJoinedFollowedAndLeftInTurn() throws Exception {
        // The loop runs twice so that joining, acting alone and leaving are checked again after a
        // first leave. The second team's orders must go out the same way as the first's.
        for (int team = 0; team < 2; team++) { // the second team's orders go out as the first's
            Emulator.press(Emulator.FIRE); // touch the other player beside the hero: its team question
            waitForEvent(23);
            Emulator.press('1');
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return Dice.inTeam && Dice.teamMembers.size() == 2;
                }
            });
            Actor leader = (Actor) Dice.teamMembers.elementAt(0);
            assertEquals("Wanderer", leader.name);
            // The second member is the hero, marked as following, and teamOrder 1 matches that.
            assertTrue(((Actor) Dice.teamMembers.elementAt(1)).following); // the hero follows
            assertEquals(1, Dice.teamOrder);
            waitForEvent(22);
            // Event 22 is refused with '9' before RIGHT_SOFT, so that the soft key reaches the
            // follower's order rather than the question.
            Emulator.press('9'); // refuse the leader's invitation
            Emulator.press(Emulator.RIGHT_SOFT); // a follower's one key: act alone
            Packet order = lastSent(44);
            // Packet 44 carries the team id, two zero ints and a zero byte for "act alone".
            // teamOrder then drops to 0 once this takes effect.
            assertArrayEquals(new int[] { Dice.teamId, 0, 0 }, new int[] { order.readInt(), order.readInt(), order.readByte() });
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return Dice.teamOrder == 0;
                }
            });
            openEntry(Emulator.DOWN, 2); // Команда: leave
            assertEquals(0, Dice.teamMembers.size());
            assertTrue(!Dice.inTeam);
        }
    }

    @Test
    public void aFollowerThirdInALargeTeamMovesBehindTheLeaderAndNoMemberIsLost() throws Exception {
        // Four members are added in the order updateUnit would append them, with only the third
        // following.
        Actor[] team = new Actor[4];
        for (int i = 0; i < team.length; i++) {
            team[i] = new Actor((byte) 1);
        }
        team[2].following = true;
        for (int i = 0; i < team.length; i++) { // the team's members as updateUnit appends them
            Dice.teamMembers.addElement(team[i]);
        }
        try {
            Dice.reorderUnits();
            // reorderUnits must move the follower to just behind the leader, keep the others in
            // their order and keep all four members.
            assertArrayEquals(new Object[] { team[0], team[2], team[1], team[3] }, Dice.teamMembers.toArray());
        } finally {
            // teamMembers is a shared static, so the finally block empties it even when the
            // assertion fails.
            Dice.teamMembers.removeAllElements();
        }
    }

    @Test
    public void anItemsDescriptionComesFromTheServer() throws Exception {
        Emulator.press('3'); // hotkey: backpack
        final Item herb = (Item) Dice.currentMenu.getActiveItems().elementAt(0);
        Emulator.press(Emulator.FIRE);
        // The chosen action asks the server for the description. The wait accepts it only once the
        // text starts with the item's name and a colon.
        chooseAction("\u041f\u0440\u043e\u0441\u043c\u043e\u0442\u0440");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return herb.description != null && herb.description.startsWith(herb.name + ":");
            }
        });
        // itemRegistry must still be empty after the description arrives.
        assertTrue(Item.itemRegistry.isEmpty());
        // Two right soft presses back out of the description and then out of the menu.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.RIGHT_SOFT);
    }

    @Test
    public void theChatViewerAndTheFriendsListHaveTwoTabs() throws Exception {
        Emulator.press('*'); // hotkey: chats
        // The chats hotkey opens gameMode 11, and RIGHT switches to the second tab, column 1.
        assertEquals(11, Dice.currentMenu.gameMode);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Dice.currentMenu.column);
        Emulator.press(Emulator.RIGHT_SOFT);
        openEntry(Emulator.RIGHT, 3); // Общение: friends, one from the character record
        assertEquals(11, Dice.currentMenu.gameMode);
        assertTrue(Dice.currentMenu.rowCount > 0);
        // The friend with id 0x10001 comes from the character record, and its status strings are
        // checked at index 1.
        assertEquals("\u041e\u043d\u043b\u0430\u0439\u043d", ((String[]) Dice.playerStatuses.get(new Integer(0x10001)))[1]); // Wanderer walks the hero's level
        Emulator.press(Emulator.RIGHT_SOFT);
        assertNull(Dice.currentMenu);
    }

    @Test
    public void aChatLineGoesOutAndComesBackIntoTheTicker() throws Exception {
        Emulator.press('0'); // hotkey: start a chat
        // nanoTime makes the line unique, so waitForLine cannot match a line left by an earlier
        // test.
        submitChat("hello " + System.nanoTime());
        Packet chat = lastSent(Config.PACKET_CHAT);
        // A public line is sent as mode byte 0 followed by the text. The wait passes once the
        // server echoes that text into chatMessages.
        assertEquals(0, chat.readByte());
        final String text = chat.readString();
        waitForLine(Dice.chatMessages, text);
    }

    @Test
    public void aPrivateLineIsAnsweredToItsSender() throws Exception {
        // The line comes from a second session that posts straight to the test server, so it
        // reaches this game only as the server's delivery.
        String other = otherPlayerSays("psst " + System.nanoTime(), Config.nickname);
        waitForLine(Dice.privateMessages, "psst");
        Emulator.press('#'); // hotkey: reply to a private line
        // The reply form's choice group, at index 1, must offer the sender's nickname as its first
        // choice.
        assertEquals(other, ((ChoiceGroup) ((Form) Dice.display.getCurrent()).get(1)).getString(0));
        submitChat("hi back");
        Packet chat = lastSent(Config.PACKET_CHAT);
        // A private line is sent as mode byte 7, then the text, then the recipient's nickname.
        assertArrayEquals(new Object[] { new Byte((byte) 7), "hi back", other }, new Object[] { new Byte(chat.readByte()), chat.readString(), chat.readString() });
    }

    @Test
    public void exitShowsTheExitScreen() throws Exception {
        openEntry(Emulator.LEFT, 3); // Система: exit
        assertTrue(Dice.display.getCurrent() instanceof MainCanvas);
        // The game canvas is made current again so that later tests send their keys to Dice.
        Dice.display.setCurrent(Dice.instance); // its own keys end the program
    }

    // ---- helpers ----

    /** Left soft key, the group's arrow, then down to the entry and fire. */
    private static void openEntry(int groupKey, int entry) throws Exception {
        // The wait for stage 3 makes sure the group is open before the DOWN presses, so they move
        // within its entries.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(groupKey);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.currentMenu.stage == 3;
            }
        });
        for (int i = 0; i < entry; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** In the open item action menu, moves to the label and fires it. */
    private static void chooseAction(String label) throws Exception {
        // Each DOWN moves actionIndex one row, and the loop stops on the first label that matches
        // exactly.
        while (!Dice.currentMenu.actionLabels[Dice.currentMenu.actionIndex].equals(label)) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** Types into the chat form on show and sends it with its soft key. */
    private static void submitChat(String text) throws Exception {
        // The chat form must already be on screen when this runs.
        Form form = (Form) Dice.display.getCurrent();
        ((TextField) form.get(0)).setString(text);
        // what the phone does on the soft key of the form's OK command (its lists are package-private)
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector) commands.invoke(form);
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            // The listener gets every OK command on the form, as the phone would for the soft key
            // bound to it.
            if (c.getCommandType() == Command.OK) {
                ((CommandListener) listener.invoke(form)).commandAction(c, form);
            }
        }
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Sending is complete once the game canvas is current again and awaitingInput is
                // clear.
                return Dice.display.getCurrent() == Dice.instance && !Dice.awaitingInput;
            }
        });
    }

    /** Waits until the server's answer closed the event (20 stats, 21 equipment) that waited for it. */
    private static void waitForAnswer(final int type) throws Exception {
        // The condition holds once no event of this type is left anywhere in the queue, which
        // means the server's answer has been handled.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                for (int i = 0; i < Dice.eventQueue.size(); i++) {
                    if (((ItemInfo) Dice.eventQueue.elementAt(i)).type == type) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    private static void waitForEvent(final int type) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Only the front of the queue is checked, because that is the event the next key
                // press acts on.
                return Dice.eventQueue.size() > 0 && ((ItemInfo) Dice.eventQueue.elementAt(0)).type == type;
            }
        });
    }

    private static void waitForLine(final Vector log, final String text) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                for (int i = 0; i < log.size(); i++) {
                    // Field 1 of each log entry holds the line's text, and a prefix match allows
                    // for any text appended after it.
                    if (((ItemInfo) log.elementAt(i)).stringData[1].startsWith(text)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private Packet lastSent(int command) {
        Packet p = Emulator.lastSent(command);
        if (p == null) {
            // Fails with the command number, instead of a NullPointerException later when a field
            // is read.
            throw new AssertionError("packet " + command + " not sent");
        }
        return p;
    }

    private int countSent(int command) {
        int n = 0;
        for (int i = 0; i < Emulator.sent.size(); i++) {
            // The command is compared as a byte, as Emulator.lastSent does, so values above 127,
            // such as 0x8b, still match.
            if (((Packet) Emulator.sent.elementAt(i)).command == (byte) command) {
                n++;
            }
        }
        return n;
    }

    /** A second player on the stand-in registers and sends a private line; returns its nickname. */
    private static String otherPlayerSays(String text, String to) throws Exception {
        Packet register = new Packet(Config.PACKET_REGISTER);
        register.writeString("second phone");
        // Session -1 is used for the registration, and the answer supplies the new session id that
        // is read below.
        DataInputStream answer = post(-1, register);
        answer.skipBytes(5);
        int session = answer.readInt();
        // The 5 bytes before the session and these 17 bytes (4+4+2+6+1) are skipped unread. Each
        // of the next two fields is a short length, its bytes and one more byte, and the nickname
        // follows as UTF.
        answer.skipBytes(4 + 4 + 2 + 6 + 1); // to the account packet's first field
        answer.skipBytes(answer.readUnsignedShort() + 1); // login
        answer.skipBytes(answer.readUnsignedShort() + 1); // account
        String nickname = answer.readUTF();
        Packet chat = new Packet(Config.PACKET_CHAT);
        chat.writeByte((byte) 7);
        chat.writeString(text);
        chat.writeString(to);
        post(session, chat);
        return nickname;
    }

    /** One block of the client's framing to the stand-in; the answer's stream. */
    private static DataInputStream post(int session, Packet packet) throws Exception {
        // finish() completes the packet's data before its bytes are copied into the block.
        packet.finish();
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(block);
        // writeBytes writes one byte per character, so this marker takes 5 bytes.
        out.writeBytes("UWAP1");
        out.writeInt(session);
        out.writeInt(1);
        // The length counts the 19-byte header (5+4+4+4+2) plus the packet, but not the trailing
        // zero byte.
        out.writeInt(19 + packet.data.length);
        out.writeShort(1);
        out.write(packet.data);
        out.writeByte(0);
        // The request goes straight to the test server's port, outside the game's connection, so
        // the recorder never sees it.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + Emulator.port + "/").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.getOutputStream().write(block.toByteArray());
        return new DataInputStream(http.getInputStream());
    }
}
