/*
 * Builds EtfFile images byte by byte in the layout that EtfFile.read parses: a header with
 * version, width, height and two strings, an optional string table, and an id table in which each
 * id has a length-prefixed blob. One test reads a file with and without the string table. The
 * other reads through a stream that returns one byte per read, so that short reads must be joined
 * into whole fields and blobs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

/* EtfFile: reads the header, the optional string table and the id table with its blobs. */
public class EtfFileTest {

    /**
     * Lengths under 128 fit in one byte with its top bit clear. Longer ones become a short with
     * 0x8000 set, so 200 is written as 0x80C8 and the reader can tell the two forms apart from the
     * first byte. The characters then follow as two bytes each.
     */
    private static void string(DataOutputStream out, String s) throws IOException {
        if (s.length() < 128) {
            out.writeByte(s.length());
        } else {
            out.writeShort(0x8000 | s.length());
        }
        out.writeChars(s);
    }

    private static byte[] file(String[] strings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x45544600);
        out.writeShort(1);
        out.writeShort(3);              // version
        out.writeInt(0);
        out.writeShort(176);            // width
        out.writeShort(208);            // height
        out.writeShort(0);
        string(out, "Quest one");
        string(out, "note");
        out.writeShort(0);
        if (strings != null) {
            int size = 0;
            for (int i = 0; i < strings.length; i++) {
                // The table size counts each prefix and two bytes per character. For the test's
                // strings: "go north" is 1+16, the 200-char string is 2+400 and "" is 1, so the
                // total is 420.
                size += (strings[i].length() < 128 ? 1 : 2) + 2 * strings[i].length();
            }
            out.writeShort(0x5354);
            out.writeShort(strings.length);
            out.writeShort(size);
            for (int i = 0; i < strings.length; i++) {
                string(out, strings[i]);
            }
        }
        out.writeShort(0x4354);
        out.writeShort(2);
        // The size is 15: the first entry's int id, short length and 3 blob bytes, then the second
        // entry's int id and its zero length.
        out.writeShort(4 + 2 + 3 + 4 + 2 + 0);
        // 70000 is outside the short range and -5 is negative, so the ids must be read as signed
        // ints.
        out.writeInt(70000);
        out.writeShort(3);
        out.write(new byte[] {9, 8, 7});
        out.writeInt(-5);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    private static void assertIdTable(EtfFile f) {
        assertArrayEquals(new int[] {70000, -5}, f.ids);
        assertArrayEquals(new byte[] {9, 8, 7}, (byte[]) f.blobs[0]);
        assertEquals(0, ((byte[]) f.blobs[1]).length);
    }

    @Test
    public void readsHeaderStringsAndIds() throws IOException {
        char[] longText = new char[200];
        java.util.Arrays.fill(longText, '\u0416');
        // The 200-character string forces the two-byte length prefix, and the empty string checks
        // a zero-length entry.
        String[] strings = {"go north", new String(longText), ""};
        EtfFile f = EtfFile.read(new ByteArrayInputStream(file(strings)));
        assertEquals(3, f.version);
        assertEquals(176, f.width);
        assertEquals(208, f.height);
        assertEquals("Quest one", f.title);
        assertArrayEquals(strings, f.strings);
        assertIdTable(f);

        // With null, no string table is written, and the reader must still return an empty array
        // rather than null.
        f = EtfFile.read(new ByteArrayInputStream(file(null)));
        assertEquals(0, f.strings.length);
        assertIdTable(f);
    }

    @Test
    public void readsWholeBlobsFromAStreamThatGivesOneByteAtATime() throws IOException {
        // as a network stream may: each read returns fewer bytes than asked
        EtfFile f = EtfFile.read(new FilterInputStream(new ByteArrayInputStream(file(null))) {
            // Capping every read at one byte means a single read call can never fill a blob, so
            // the reader has to keep reading until each blob is full.
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertIdTable(f);
    }
}
