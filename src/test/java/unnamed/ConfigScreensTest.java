/*
 * Drives the screens of Config inside the running game that Emulator starts, with each test first
 * entering the world and then raising a screen through Dice's event queue, its keys, a direct
 * setScreen or a hand-built server packet. Each test polls Dice's and Config's static fields with
 * Emulator.waitFor until the expected menu kind, stage or map appears, and then asserts on it. All
 * tests share one game and its statics, so a test puts back what it changed and leaves the hero on
 * a map, which lets the next enterWorld return at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The screens of Config driven through Dice's own frame, event and key path. */
public class ConfigScreensTest {

    @Test
    public void aSecondStartOffersQuickLoginForTheStoredLogin() throws Exception {
        Emulator.enterWorld();
        // The running instance and the first label are saved here and restored below, so that
        // later tests keep driving the same game after the extra constructor call.
        Dice running = Dice.instance;
        String before = Config.commandLabels[0];
        // what the MIDlet does on a start: the constructor reads the login the session stored
        new Dice();
        String label = Config.commandLabels[0];
        Dice.instance = running;
        Dice.setScreen(null);
        Config.commandLabels[0] = before;
        // The check runs after the restore, so a failing assertion cannot leave the second Dice or
        // the changed label behind for other tests.
        assertEquals("\u0411\u044b\u0441\u0442\u0440\u044b\u0439 \u0434\u043e\u0441\u0442\u0443\u043f \u043a", label);
    }

    @Test
    public void theHotspotEventLoadsTheOtherMapThroughTheLoader() throws Exception {
        Emulator.enterWorld();
        final short from = Dice.currentLevel;
        // XOR with 3 swaps the two low bits 01 and 10, so level 0x11 leads to 0x12 and 0x12 leads
        // back to 0x11, with the upper bits left alone.
        final short to = (short) (from ^ 3); // map 1 <-> map 2 of the chapter, as the hotspots lead
        Dice.showMessage("one", (byte) 3); // timed messages, a lower group: the level change evicts them all
        Dice.showMessage("two", (byte) 3);
        Dice.queueStateEvent(to, (short) 2, (short) 8, true);
        Object[] queued = Dice.eventQueue.toArray();
        // Right after queueStateEvent, every event still in the queue must be of type 0, so
        // neither message queued above may remain.
        for (int i = 0; i < queued.length; i++) {
            assertEquals(0, ((ItemInfo) queued[i]).type);
        }
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.currentMenu != null && Dice.currentMenu.kind == 2;
            }
        });
        waitForMap(to);
        // the worker watched the request and the handshake ended
        assertNotNull(Config.current);
        assertTrue(Config.current.worker.isAlive());
        assertTrue(!Config.busy);
        // Going back to the starting map lets the next test's enterWorld find the hero in the
        // world as expected.
        Dice.queueStateEvent(from, (short) 3, (short) 3, true);
        waitForMap(from);
    }

    @Test
    public void aStageThatFailsToLoadShowsTheLoadersErrorAtOnce() throws Exception {
        Emulator.enterWorld();
        final short level = Dice.currentLevel;
        // Because & binds tighter than |, this keeps every bit above the low four and sets the map
        // number to 3, so level 0x21 becomes 0x23.
        Dice.queueStateEvent((short) (level & ~15 | 3), (short) 3, (short) 3, true); // the chapter has no map 3
        // waitFor gives up after 20 seconds, so passing here shows that stage 10 appears without
        // the loader's own long wait.
        Emulator.waitFor(new Emulator.Condition() { // well before the loader's minute
            public boolean holds() {
                return Dice.currentMenu != null && Dice.currentMenu.kind == 2 && Dice.currentMenu.stage == 10;
            }
        });
        assertTrue(!Config.busy);
        Emulator.press(Emulator.FIRE); // any key: the session ends and the first menu comes back
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // gameMode 1 is the same first menu that enterWorld waits for before it presses
                // fire.
                return Dice.currentMenu != null && Dice.currentMenu.gameMode == 1;
            }
        });
        Emulator.press(Emulator.FIRE); // quick login again
        waitForMap(level);
    }

    /**
     * All three parts must hold together, because the level number can change before the loader
     * has finished and closed its menu.
     */
    static void waitForMap(final short level) throws InterruptedException {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.currentMenu == null && Dice.currentLevel == level && Config.loaded;
            }
        });
    }

    @Test
    public void aMonsterEncounterLoadsTheBattleAndStage51ReturnsToTheMap() throws Exception {
        Emulator.enterWorld();
        // A type-5 event with intData[0] set to 0, queued directly. The battle counts as running
        // once activeMenu is non-negative and no Config menu is open.
        ItemInfo encounter = new ItemInfo(5, 1, 0);
        encounter.intData[0] = 0;
        Dice.enqueueEvent(encounter);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.activeMenu >= 0 && Dice.currentMenu == null;
            }
        });
        // the battle's end shows the loader at stage 51
        Config back = new Config((byte) 2);
        back.stage = 51;
        Dice.setScreen(back);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.activeMenu == -1 && Dice.currentMenu == null;
            }
        });
        // Leftover events are cleared, because other tests wait for an empty queue.
        Dice.eventQueue.removeAllElements();
    }

    @Test
    public void aLostConnectionOffersReconnectAndFireLogsInAgain() throws Exception {
        Emulator.enterWorld();
        Dice.requestTask((short) 30021); // two tasks in the world's controller
        Dice.requestTask((short) 30022);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.taskEngine.hasTask(30021, true) && Dice.taskEngine.hasTask(30022, true);
            }
        });
        // This keeps the controller that holds the two tasks, so the final assertion can check
        // that same object after the new login.
        Controller tasks = Dice.taskEngine;
        // a server that answers the connect and then goes away
        HttpServer gone = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gone.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        });
        gone.start();
        // requests go through the proxy setting (Packet.openConnection), so both name the gone server
        Config.proxyHost = "127.0.0.1:" + gone.getAddress().getPort();
        MessageClient client = new MessageClient("http://" + Config.proxyHost + "/");
        // The server stops before connect(), so the client's request finds nothing listening.
        gone.stop(0);
        // The old connection is closed and the failing client is put in its place, so the game's
        // normal failure path runs on it.
        Config.activeConnection.close();
        Config.activeConnection = client;
        client.connect();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Kind 5 is the screen shown after the failure. At that point the connection field
                // has already been cleared to null.
                return Dice.currentMenu != null && Dice.currentMenu.kind == 5;
            }
        });
        assertEquals(null, Config.activeConnection);
        // Fire on that screen logs in again. The wait uses the same in-world condition as
        // enterWorld.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.currentMenu == null && Dice.player != null && Dice.currentLevel >= 0;
            }
        });
        assertNotNull(Config.activeConnection);
        assertEquals(0, tasks.taskIds.length); // the old world's tasks all went with it
    }

    @Test
    public void theServerPromptFormSendsItsTextAndReturnsToTheGame() throws Exception {
        Emulator.enterWorld();
        // event 25 with its title, as the server's packet 9 carries it
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream fields = new DataOutputStream(body);
        fields.writeByte(2);
        fields.writeByte(25);
        fields.writeByte(20);
        fields.writeShort(0);
        fields.writeByte(23);
        fields.writeShort(1);
        fields.writeUTF("Password");
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(packet);
        out.writeByte(9);
        // The length counts the whole packet: 1 command byte, 4 length bytes and 1 more byte make
        // the +6, so 18 + 6 = 24.
        out.writeInt(body.size() + 6);
        out.writeByte(3);
        out.write(body.toByteArray());
        // The packet is queued on Config.eventQueue, where the connection puts the packets it
        // reads.
        Config.eventQueue.addElement(new Packet(new DataInputStream(new ByteArrayInputStream(packet.toByteArray()))));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.display.getCurrent() instanceof Form;
            }
        });
        Form form = (Form) Dice.display.getCurrent();
        assertEquals("Password", form.getTitle());
        ((TextField) form.get(0)).setString("open");
        // the phone's soft key on the form's ITEM command
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector list = (Vector) commands.invoke(form);
        Command ok = null;
        for (int i = 0; i < list.size(); i++) {
            if (((Command) list.elementAt(i)).getCommandType() == Command.ITEM) {
                ok = (Command) list.elementAt(i);
            }
        }
        // commandAction is sent through the emulator's display access, the same path a soft-key
        // press takes.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(ok, form);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Once the queue is empty, the form's text must have reached statusText and the
                // game canvas must be current again.
                return Dice.eventQueue.size() == 0;
            }
        });
        assertEquals("open", Dice.statusText);
        assertSame(Dice.instance, Dice.display.getCurrent());
    }
}
