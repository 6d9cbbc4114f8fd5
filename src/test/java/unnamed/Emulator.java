package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Vector;

/**
 * Test helper: starts the game-server stand-in on a free loopback port and the real MIDlet in
 * MicroEmulator's headless mode, once per test JVM, with the settings pointing at that port. Tests
 * then drive the running game with the phone's keys and wait for what it does.
 */
final class Emulator {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static int port;
    /** What the game sent while recordPackets is on, oldest first. */
    static final Vector sent = new Vector();
    private static PacketHandler real;
    private static PacketHandler recorder;
    private static boolean started;

    interface Condition {
        boolean holds();
    }

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        stubserver.GameServer.main(new String[] { String.valueOf(port) });
        File jad = File.createTempFile("game", ".jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game,,pip.iTimesMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.0\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "Server-URL: http://127.0.0.1:" + port + "/\nProxy-Host: 127.0.0.1:" + port + "\n");
        out.close();
        System.setProperty("java.awt.headless", "true");
        final String[] args = { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "pip.iTimesMIDlet" };
        Thread phone = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        phone.setDaemon(true);
        phone.start();
        waitFor(new Condition() {
            public boolean holds() {
                // The MIDlet exists only once the emulator's device is up; Dice's statics need it.
                return pip.iTimesMIDlet.instance != null && pip.iTimesMIDlet.instance.running;
            }
        });
    }

    /** From the first screen, through quick registration or login, into the world map. */
    static void enterWorld() throws Exception {
        start();
        if (Dice.player != null && Dice.currentLevel >= 0) {
            return;
        }
        waitFor(new Condition() {
            public boolean holds() {
                return Dice.currentMenu != null && Dice.currentMenu.gameMode == 1;
            }
        });
        press(FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                return Dice.currentMenu == null && Dice.player != null && Dice.currentLevel >= 0;
            }
        });
    }

    static void press(int keyCode) throws InterruptedException {
        Dice.instance.keyPressed(keyCode);
        Thread.sleep(120);
        Dice.instance.keyReleased(keyCode);
        Thread.sleep(200);
    }

    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /** A packet from the server with this command and body, queued as the connection queues what it reads. */
    static void receive(byte command, byte[] body) throws Exception {
        Packet packet = new Packet(command);
        packet.writeBytes(body);
        packet.finish();
        Config.eventQueue.addElement(new Packet(packet.data, 0, packet.data.length));
    }

    /** Puts a handler in front of the live connection that keeps a copy of every packet sent. */
    static void recordPackets() {
        sent.removeAllElements();
        real = Config.activeConnection;
        recorder = new PacketHandler() {
            public int send(Packet packet) {
                sent.addElement(new Packet(packet.data, 0, packet.data.length));
                return real.send(packet);
            }
            public void close() {
                real.close();
            }
            public void connect() {
                real.connect();
            }
            public void checkTimeouts() {
                real.checkTimeouts();
            }
        };
        Config.activeConnection = recorder;
    }

    static void stopRecording() {
        if (Config.activeConnection == recorder) {
            Config.activeConnection = real;
        }
    }

    /** The last packet sent with this command, ready to read from its first field; null if none. */
    static Packet lastSent(int command) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            Packet p = (Packet) sent.elementAt(i);
            if (p.command == (byte) command) {
                return new Packet(p.data, 0, p.data.length);
            }
        }
        return null;
    }
}
