package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Controller (Dice.taskEngine) in the running game against the stand-in: a task UI is asked for
 * by an event (Dice.showMessage, as a map object's talk does), arrives from the server, runs under
 * Dice's keys until it is closed, and a chosen answer goes out in packet 0x37. Packets are read
 * off the session's connection on their way to the server. The stand-in's task files hold two
 * entries, "Yes" (id 1, code blob {1}) and "No" (id 0, no blob).
 */
public class ControllerTest {

    @Before
    public void enterWorldAndRecordPackets() throws Exception {
        Emulator.enterWorld();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.currentMenu == null && Dice.eventQueue.size() == 0;
            }
        });
        Emulator.recordPackets();
    }

    @After
    public void stopRecording() {
        Emulator.stopRecording();
    }

    @Test
    public void aTaskArrivesRunsUnderTheKeysAndClosesWithNoAnswer() throws Exception {
        assertFalse(Dice.taskEngine.hasTask(30016, true));
        Dice.showMessage(30, 7, ""); // event type 30 has task code 30016
        Packet request = Emulator.lastSent(11);
        assertEquals("SE-K700", request.readString());
        assertEquals(-1, request.readShort());
        assertEquals(2, request.readShort());
        assertEquals(30016, request.readShort());
        waitForTaskUi(true);
        assertEquals(0, Config.cursorRow);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Config.cursorRow);
        Emulator.press(Emulator.DOWN); // the last entry: the cursor stays
        assertEquals(1, Config.cursorRow);
        Emulator.press(Emulator.UP);
        assertEquals(0, Config.cursorRow);
        Emulator.press(Emulator.RIGHT_SOFT);
        waitForTaskUi(false);
        assertEquals(-1, Config.cursorRow); // closed with no choice
        Thread.sleep(300);
        assertNull(Emulator.lastSent(0x37)); // nothing to report
    }

    @Test
    public void aChoiceGoesOutInTheSnapshotOfPacket0x37() throws Exception {
        Dice.showMessage(7, 6, ""); // the signpost's talk: type 7, task 30001, param its object id
        waitForTaskUi(true);
        Emulator.press(Emulator.FIRE); // "Yes"
        waitForTaskUi(false);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.lastSent(0x37) != null;
            }
        });
        Packet state = Emulator.lastSent(0x37);
        assertEquals(Dice.currentLevel, state.readShort());
        assertEquals(Dice.player.x, state.readShort());
        assertEquals(Dice.player.y, state.readShort());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(state.readBytes()));
        assertFalse(state.readBoolean());
        int rows = in.readShort();
        boolean found = false;
        for (int i = 0; i < rows; i++) {
            short id = in.readShort();
            int param = in.readInt();
            int entry = in.readInt();
            byte[] blob = new byte[in.readShort()];
            in.readFully(blob);
            if (id == 30001) {
                found = true;
                assertEquals(6, param);
                assertEquals(1, entry);
                assertArrayEquals(new byte[] {1}, blob);
            }
        }
        assertTrue(found);
        assertEquals(-1, in.read());
    }

    @Test
    public void tasksBelowTaskIdStartAreOnlyAcceptedAndThoseInRangeAreStoredAndLoadedBack() throws Exception {
        // The Elder's talk, queued as Dice.processCommands queues it: fire sends packet 23, the
        // stand-in offers task 105 (event 31) and the left soft key accepts it.
        ItemInfo talk = new ItemInfo(6, 2, 0);
        talk.intData[1] = 5;
        talk.stringData = new String[] {"?"};
        Dice.enqueueEvent(talk);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.eventQueue.size() > 0 && ((ItemInfo) Dice.eventQueue.elementAt(0)).type == 31;
            }
        });
        Emulator.press(Emulator.LEFT_SOFT);
        waitForTask(105);
        assertNull(Dice.taskRecords.get(new Integer(105)));
        Emulator.waitFor(new Emulator.Condition() { // only the timed message shows
            public boolean holds() {
                return Dice.eventQueue.size() == 0;
            }
        });

        for (int id = 30017; id <= 30018; id++) {
            assertTrue(Dice.requestTask((short) id) > 0);
            waitForTask(id);
            Integer tag = (Integer) Dice.taskRecords.get(new Integer(id));
            assertNotNull(tag);
            assertEquals(id, EtfFile.read(new ByteArrayInputStream(Dice.readTaggedRecord("taskui_data", (byte) tag.intValue()))).version);
        }
        Emulator.sent.removeAllElements();
        assertEquals(-1, Dice.requestTask((short) 30017)); // from the store, no request
        assertNull(Emulator.lastSent(11));
    }

    // ---- helpers ----

    private static void waitForTaskUi(final boolean shown) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Config.taskShown == shown && (shown || Dice.eventQueue.size() == 0);
            }
        });
    }

    private static void waitForTask(final int id) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.taskEngine.hasTask(id, true);
            }
        });
    }

}
