/*
 * Drives the emulated game through session start and server messages, then checks the state held
 * in static fields of Config, Dice, PacketSender and ConnectionChecker. Private fields are reached
 * by reflection. Any Config value a test changes is restored in a finally block, because later
 * tests share these statics. Updates go in through Emulator.receive and are polled for with
 * Emulator.waitFor. Two tests bind loopback servers on a free port to act as a host that fails or
 * stays silent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SessionTest {
    @Test
    public void quickRegistrationLoadsTheCharacterAndTheStage() throws Exception {
        Emulator.enterWorld();
        assertTrue(Dice.player.objectId != 0);
        assertEquals(Config.nickname, Dice.player.name);
        // The records tagged 2 and 1 in "itimes_data" hold the account and the login as UTF bytes.
        assertEquals(Config.account, Dice.decodeUtf(Dice.readTaggedRecord("itimes_data", (byte) 2)));
        assertEquals(Config.login, Dice.decodeUtf(Dice.readTaggedRecord("itimes_data", (byte) 1)));
        assertTrue(Config.stageActive); // loadMap ran
        assertTrue(Config.sessionInfo.indexOf("level " + Dice.currentLevel) >= 0);
        assertTrue(Config.activeConnection instanceof MessageClient);
        // The handler field is static, hence get(null). The identity check shows PacketSender uses
        // the very client stored in Config.activeConnection.
        Field handler = PacketSender.class.getDeclaredField("handler");
        handler.setAccessible(true);
        assertTrue(handler.get(null) == Config.activeConnection);
    }

    @Test
    public void aCharacterUpdateStoresTheNicknameAndItsEffectRaisesBlock() throws Exception {
        Emulator.enterWorld();
        final Pet hero = Dice.player;
        // Indices 11 and 7 are read as block and defence. The effect must raise the first by its
        // amount and leave the second unchanged.
        final int block = hero.stats[11], defence = hero.stats[7];
        ByteArrayOutputStream update = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(update);
        // Body as written here: an entry count, then the entries (code 64 carries a UTF string),
        // then five zero bytes for the empty sections, then the effect count and each effect's int
        // id, kind byte and int amount.
        out.writeByte(1);
        out.writeByte(64); // the nickname
        out.writeUTF(Config.nickname);
        out.write(new byte[5]); // no item changes, no new companions
        out.writeByte(1); // one effect: id, kind 20 (block and evade, as equipment attribute 9), amount
        out.writeInt(77);
        out.writeByte(20);
        out.writeInt(5);
        Emulator.receive(Config.PACKET_UPDATE, update.toByteArray());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                byte[] stored = Dice.readTaggedRecord("itimes_data", (byte) 3);
                return stored != null && Config.nickname.equals(Dice.decodeUtf(stored)) && hero.stats[11] == block + 5;
            }
        });
        assertEquals(defence, hero.stats[7]);
        // After reset the same stream writes a fresh body. Six zero bytes stand for the empty
        // entry count and the five empty sections, so the effect list follows directly.
        update.reset();
        out.write(new byte[6]);
        out.writeByte(1); // the effect ends
        out.writeInt(77);
        // Kind -1 with amount 0 on id 77 ends the effect, so block returns to its earlier value.
        out.writeByte(-1);
        out.writeInt(0);
        Emulator.receive(Config.PACKET_UPDATE, update.toByteArray());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return hero.stats[11] == block;
            }
        });
    }

    @Test
    public void aServerThatDoesNotAnswer200IsRefused() throws Exception {
        Emulator.start();
        // Port 0 lets the system choose a free port. The handler answers every request with status
        // 500 and no body, which a length of -1 gives.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        });
        server.start();
        String proxy = Config.proxyHost;
        try {
            // the proxy path (ConnectionChecker's pick) and the direct one both lead to this server
            Config.proxyHost = "127.0.0.1:" + server.getAddress().getPort();
            new MessageClient("http://" + Config.proxyHost + "/");
            fail("no exception for a 500 answer");
        } catch (Exception expected) {
            // Any exception is caught, and the assertion makes one that is not an IOException fail
            // the test too.
            assertTrue(expected instanceof IOException);
        } finally {
            Config.proxyHost = proxy;
            server.stop(0);
        }
    }

    @Test
    public void aConnectionCheckThatGotNoAnswerIsNotRepeated() throws Exception {
        Emulator.enterWorld(); // the session start ran the check
        // Accepts connections into its backlog but never reads or writes, so a request opens a
        // connection and gets no answer.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Field done = ConnectionChecker.class.getDeclaredField("done");
        done.setAccessible(true);
        String url = Config.url, proxy = Config.proxyHost;
        try {
            // as after a check that neither connection answered, with a host that still does not answer
            done.set(null, Boolean.FALSE);
            Config.proxyHost = "127.0.0.1:" + silent.getLocalPort();
            Config.url = "http://" + Config.proxyHost + "/";
            long start = System.currentTimeMillis();
            ConnectionChecker.useProxy();
            // The call must return within 5 seconds, not wait for the silent host.
            assertTrue(System.currentTimeMillis() - start < 5000);
        } finally {
            done.set(null, Boolean.TRUE);
            Config.url = url;
            Config.proxyHost = proxy;
            silent.close();
        }
    }

    @Test
    public void anUnansweredRequestBecomesATimeoutMessage() throws Exception {
        Emulator.enterWorld();
        MessageClient client = new MessageClient(Config.url);
        Field acks = MessageClient.class.getDeclaredField("pendingAcks");
        acks.setAccessible(true);
        // a talk request (23) sent 61 seconds ago with msgId 4242
        ((Hashtable) acks.get(client)).put(new Integer(4242), new int[] { 23, (int) System.currentTimeMillis() - 61000 });
        Config.pendingRequest = new int[] { 4242, 5, 60000 };
        // The wait below expects checkTimeouts to clear pendingRequest and to queue a message
        // event for the request.
        client.checkTimeouts();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Config.pendingRequest == null && timeoutMessage() != null;
            }
        });
        assertNull(Config.pendingRequest);
        // Then the message event has to leave the queue again.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return timeoutMessage() == null;
            }
        });
    }

    /** The queued message event whose text names the timed-out request, or null. */
    private static ItemInfo timeoutMessage() {
        // Looks for the first type-2 event whose data, rendered by deepToString, contains request
        // type 23 and msgId 4242 in that exact text form.
        for (int i = 0; i < Dice.eventQueue.size(); i++) {
            ItemInfo event = (ItemInfo) Dice.eventQueue.elementAt(i);
            if (event.type == 2 && event.objectData != null && Arrays.deepToString(event.objectData).indexOf("23 , 4242") >= 0) {
                return event;
            }
        }
        return null;
    }
}
