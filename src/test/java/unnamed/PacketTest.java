/*
 * Writes one packet with command 0x21 and eight fields of every writer type. It then checks that a
 * Packet read back from the framed bytes gives the command, the item count and each field in
 * order. The compressed case builds its frame from the plain one: the 5 header bytes are dropped,
 * the body is LZW-encoded with the test encoder, and a flag is set in the length word. Two such
 * frames are read back to back from one stream.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/* Packet: typed fields written and framed by finish() read back, in order, from a Packet built
 * from the stream the way MessageClient reads a reply, plain or LZW-compressed. */
public class PacketTest {

    /**
     * Eight writes, matching the itemCount of 8 that assertFields checks.
     */
    private static Packet written() throws IOException {
        Packet p = new Packet((byte) 0x21);
        p.writeBoolean(true);
        p.writeByte((byte) -7);
        p.writeInt(-123456789);
        p.writeShort((short) -2);
        p.writeString("h\u00e9llo \u0436");
        p.writeBytes(new byte[] {1, -2, 3});
        p.writeIntArray(new int[] {0x7fffffff, -1, 258});
        p.writeByte((byte) 99);
        p.finish();
        return p;
    }

    /**
     * Reads each field with the same type and in the same order that written() used.
     */
    private static void assertFields(Packet r) {
        assertEquals(0x21, r.command);
        assertEquals(8, r.itemCount);
        assertTrue(r.readBoolean());
        assertEquals(-7, r.readByte());
        assertEquals(-123456789, r.readInt());
        assertEquals(-2, r.readShort());
        assertEquals("h\u00e9llo \u0436", r.readString());
        assertArrayEquals(new byte[] {1, -2, 3}, r.readBytes());
        assertArrayEquals(new int[] {0x7fffffff, -1, 258}, r.readIntArray());
        assertEquals(99, r.readByte());
    }

    private static Packet read(byte[] bytes) {
        return new Packet(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void plainPacketReadsBack() throws IOException {
        Packet p = written();
        Packet r = read(p.data);
        assertArrayEquals(p.data, r.data);
        assertFields(r);
    }

    @Test
    public void compressedPacketReadsBack() throws IOException {
        byte[] plain = written().data;
        // The first 5 bytes are the command byte and the 4-byte length word, as the frame below
        // rebuilds them, so only the body after them is encoded.
        byte[] body = new byte[plain.length - 5];
        System.arraycopy(plain, 5, body, 0, body.length);
        byte[] codes = LzwDecoderTest.encode(body);

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frame);
        out.writeByte(0x21);
        // The top byte 0x01 marks the body as compressed. The rest is the frame length counting
        // the 5 header bytes: 20 code bytes give 0x01000019.
        out.writeInt(0x01000000 | (5 + codes.length));
        out.write(codes);
        // twice, as two packets of one reply: the first leaves the second's bytes in the stream
        out.write(frame.toByteArray());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame.toByteArray()));
        for (int i = 0; i < 2; i++) {
            Packet r = new Packet(in);
            // Each decompressed packet's data equals the whole plain frame, header included.
            assertArrayEquals(plain, r.data);
            assertFields(r);
        }
    }
}
