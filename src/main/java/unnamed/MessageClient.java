/*
 * Sends queued packets to a server over HTTP and hands the server's answers to Config.eventQueue.
 * Callers queue packets with send, which gives each one an id and, for commands flagged in
 * answeredCommands, records a pending answer. connect starts a worker running run, which wakes
 * every half second and posts all queued packets in one request when something is queued or three
 * seconds have passed. It then reads back message blocks. Answers to tracked commands are
 * delivered only while their id is pending, and checkTimeouts turns entries older than a minute
 * into timeout packets on the same queue.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class MessageClient implements Runnable, PacketHandler {
    /**
     * Written at the start of every outgoing frame and folded into its checksum; readMessages
     * skips the same five bytes on each incoming block.
     */
    private byte[] header = { 0x55, 0x57, 0x41, 0x50, 0x31 };
    /**
     * Stays -1 until the first response block arrives, so frames sent before that carry -1; later
     * blocks never change it.
     */
    private int sessionId = -1;
    private String serverUrl = null;

    /**
     * Set by close; lets the worker return once it is idle or the closing packet has gone out.
     */
    private boolean stopped = false;
    /**
     * Set once a command 91 (0x5B, the packet close queues) has been written, so the finally block
     * can end the worker after that request.
     */
    private boolean closing = false;

    /**
     * Static, so ids keep rising across all clients; enqueue pre-increments it, making 2 the first
     * id handed out.
     */
    private static int messageCounter = 1;

    private Vector outbox = new Vector();
    private byte checksum = 0;
    private long lastPollTime = System.currentTimeMillis();

    /**
     * Maps a message id to {command & 0xff, send time truncated to int}; enqueue adds entries, and
     * a matching answer or checkTimeouts removes them.
     */
    private Hashtable pendingAcks = new Hashtable();
    /**
     * Answers carrying id -1 skip the pending check, so tracked commands with this id are always
     * delivered.
     */
    private static Integer noId = new Integer(-1);

    // one bit per command code (32 codes per entry), set when the server answers that command
    private static int answeredCommands[] = { 260554752, 0, -2081682240, -24963, 50312 };

    /**
     * Tests bit cmd % 32 of entry cmd / 32; command 200, for example, gives entry 6, past the five
     * entries, so no code from 160 up is tracked.
     */
    private static boolean needsAck(Packet packet) {
        int cmd;
        if ((cmd = (packet.command & 0xff)) / 32 >= answeredCommands.length)
            return false;
        if ((answeredCommands[cmd / 32] & (1 << (cmd % 32))) != 0)
            return true;
        return false;
    }

    public MessageClient(String url) {
        try {
            serverUrl = url;
            pendingAcks.clear();
            // A plain GET must return 200 before the client is usable; any failure, including a
            // non-200 status, leaves the constructor unchecked through sneakyThrow.
            HttpConnection connection = Packet.openConnection(serverUrl, ConnectionChecker.useProxy());
            connection.setRequestMethod(HttpConnection.GET);
            int statusCode = connection.getResponseCode();
            connection.close();
            if (statusCode != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void connect() {
        new Thread(this).start();
    }

    // Reports every request whose answer has not arrived within a minute.
    public final void checkTimeouts() {
        if (pendingAcks.size() > 0) {
            Vector expired = new Vector();
            Enumeration keys = pendingAcks.keys();
            // Send stamps are truncated the same way, so the int subtraction still yields elapsed
            // milliseconds while that stays under about 24 days.
            int now = (int) System.currentTimeMillis();
            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                int[] ack = (int[]) pendingAcks.get(key);
                if (ack != null && now - ack[1] > 60000)
                    expired.addElement(key);
            }
            // Expired keys are collected first and removed here, so the Hashtable is not changed
            // while its keys are enumerated.
            for (int i = 0; i < expired.size(); i++) {
                Integer key = (Integer) expired.elementAt(i);
                int[] ack = (int[]) pendingAcks.get(key);
                if (ack == null)
                    continue;
                pendingAcks.remove(key);
                final int messageId = key.intValue();
                final int command = ack[0];
                try {
                    // The timeout is reported as a command -1 packet holding a zero byte and text
                    // naming the command and id, tagged with the original message id.
                    Packet packet = new Packet((byte) -1);
                    packet.writeByte((byte) 0);
                    packet.writeString("Тайм-аут сервера:" + command + " , " + messageId);
                    packet.finish();
                    packet.messageId = messageId;
                    Config.eventQueue.addElement(packet);
                } catch (Exception e) {
                }
            }
        }
    }

    private int enqueue(Packet packet, boolean reliability) {
        synchronized (this) {
            // Past Integer.MAX_VALUE the counter goes negative and is reset to 0, so ids stay
            // non-negative and never equal noId.
            if (++messageCounter < 0) {
                messageCounter = 0;
            }
            packet.messageId = messageCounter;
        }
        // Only flagged commands get a pending entry; others are sent untracked and never time out.
        if (MessageClient.needsAck(packet)) {
            Integer key = new Integer(packet.messageId);
            int[] ack = new int[2];
            ack[0] = packet.command & 0xff;
            ack[1] = (int) System.currentTimeMillis();
            this.pendingAcks.put(key, ack);
        }
        this.outbox.addElement(packet);
        return packet.messageId;
    }

    public final int send(Packet packet) {
        return enqueue(packet, true);
    }

    // Queues the closing packet and lets the worker thread stop afterwards.
    public final void close() {
        enqueue(new Packet((byte) 0x5B), true);
        stopped = true;
    }

    private void updateChecksumInt(int value) {
        // value >> 24 is not cast, but the compound XOR narrows to a byte, so the four bytes are
        // folded in the same big-endian order writeInt uses.
        checksum ^= (value >> 24);
        checksum ^= (byte) (value >> 16);
        checksum ^= (byte) (value >> 8);
        checksum ^= (byte) value;
    }

    private void updateChecksum(byte[] data) {
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                checksum ^= data[i];
            }
        }
    }

    private Packet[] readMessages(DataInputStream stream) throws IOException {
        // Mirrors the frame run writes: five header bytes, session id, message id, four size
        // bytes, message count, the messages, then one trailing checksum byte.
        stream.skipBytes(5);

        int currentSessionId = stream.readInt();
        if (sessionId == -1) {
            sessionId = currentSessionId;
        }

        // Every message in a block takes the block's single message id.
        int messageId = stream.readInt();
        stream.skipBytes(4);
        short numMessages = stream.readShort();
        Packet[] messages = new Packet[numMessages];
        for (int i = 0; i < numMessages; i++) {
            messages[i] = new Packet(stream);
            messages[i].messageId = messageId;
        }

        stream.skipBytes(1);

        return messages;
    }

    public final void run() {
        while (true) {
            DataInputStream inputStream = null;
            DataOutputStream outputStream = null;
            HttpConnection connection = null;
            boolean connected = false;

            try {
                try {
                    Thread.sleep(500);
                    // With nothing queued and under 3000 ms since the last post the pass is
                    // skipped, so an idle client posts about every three seconds.
                    if (outbox.size() == 0 && System.currentTimeMillis() - lastPollTime < 3000) {
                        if (stopped) {
                            return;
                        }
                        continue;
                    }
                    lastPollTime = System.currentTimeMillis();
                    connection = Packet.openConnection(serverUrl, ConnectionChecker.useProxy());
                    connection.setRequestMethod(HttpConnection.POST);
                    connected = true;
                    outputStream = new DataOutputStream(connection.openOutputStream());

                    Packet[] messages;
                    synchronized (outbox) {
                        // With nothing queued, a 0x5A packet holding an int 0 is queued as the
                        // poll, so each request carries at least one frame.
                        if (outbox.size() == 0) {
                            Packet poll = (new Packet((byte) 0x5A));
                            poll.writeInt(0);
                            enqueue(poll, true);
                        }
                        // Copying and emptying under the outbox lock means packets queued from
                        // here on go in the next request.
                        messages = new Packet[outbox.size()];
                        outbox.copyInto(messages);
                        outbox.setSize(0);
                    }

                    for (int i = 0; i < messages.length; i++) {
                        Packet packet = messages[i];
                        packet.finish();
                        short messageCount = 1;

                        // For 10 bytes of data this gives 14 + 1 * 5 + 10 = 29.
                        int dataSize = 14 + messageCount * 5 + packet.data.length;

                        checksum = 0;

                        outputStream.write(header);
                        updateChecksum(header);

                        outputStream.writeInt(sessionId);
                        updateChecksumInt(sessionId);

                        outputStream.writeInt(packet.messageId);
                        updateChecksumInt(packet.messageId);

                        outputStream.writeInt(dataSize);
                        updateChecksumInt(dataSize);

                        outputStream.writeShort(messageCount);
                        // messageCount is 1, so XORing the short directly equals XORing its two
                        // written bytes 0x00 and 0x01.
                        checksum ^= messageCount;

                        outputStream.write(packet.data);
                        updateChecksum(packet.data);

                        outputStream.write(checksum);

                        if (packet.command == 91) {
                            closing = true;
                        }
                    }

                    outputStream.close();
                    outputStream = null;

                    // Reading the status completes the request; the body is then parsed as
                    // repeated blocks until a read fails.
                    int statusCode = connection.getResponseCode();
                    if (statusCode != HttpConnection.HTTP_OK) {
                        throw new IOException();
                    }

                    inputStream = new DataInputStream(connection.openInputStream());
                    try {
                        while (true) {
                            Packet[] answer = readMessages(inputStream);
                            for (int j = 0; j < answer.length; j++) {
                                try {
                                    // A command 91 from the server reports the connection lost and
                                    // ends the worker.
                                    if (answer[j].command == 91) {
                                        Config.showConnectionLost();
                                        handleDisconnect();
                                        return;
                                    }
                                    boolean add = true;
                                    Packet pkt = answer[j];
                                    Integer key = new Integer(pkt.messageId);
                                    // A tracked answer is delivered only if its id is still
                                    // pending, clearing that entry; duplicates and answers
                                    // arriving after checkTimeouts removed the entry are dropped.
                                    if (needsAck(pkt) && key.intValue() != noId.intValue()) {
                                        if (pendingAcks.containsKey(key)) {
                                            pendingAcks.remove(key);
                                        } else {
                                            add = false;
                                        }
                                    }
                                    if (add)
                                        Config.eventQueue.addElement(pkt);
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception endOfResponse) {
                        // the response ends when no further message block can be read
                    }
                } catch (Throwable failure) {
                    // Only an IOException while not stopped ends the worker; other failures are
                    // ignored and the loop tries again on its next pass.
                    if (failure instanceof IOException) {
                        try {
                            if (!stopped) {
                                Config.showConnectionLost();
                                handleDisconnect();
                                return;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                    // Ends the worker when stopped and this pass either opened no connection or
                    // wrote the closing packet; otherwise it continues so a queued close still
                    // gets sent.
                    if (stopped && (!connected || closing)) {
                        return;
                    }
                } catch (Throwable connectionException) {
                }
            }
        }
    }

    private static void handleDisconnect() {
        if (Config.canReconnect) {
            Dice.setScreen(new Config((byte) 5));
        } else {
            Config.showMessage("Забыли связаться с сервером", false);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged; the RuntimeException
        // return type lets callers write throw sneakyThrow(t) to satisfy the compiler.
        throw (T) thrown;
    }
}
