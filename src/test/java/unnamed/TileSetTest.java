package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/* TileSet: a type 3 set records, for each tile, the tiles that name it as their parent. */
public class TileSetTest {

    @Test
    public void parentsPastIndex127GetTheirChildren() throws Exception {
        Emulator.start(); // images need the emulator's device
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(3);
        out.writeByte(130);         // count
        out.writeByte(1);           // cell width
        out.writeByte(1);           // cell height
        for (int i = 0; i < 130; i++) {
            out.writeByte(i);       // cell i of a 130 x 1 image
            out.writeShort(i == 1 ? 0 : i == 129 ? 128 : 255); // attribute 0, parent
        }
        TileSet set = TileSet.load(Image.createImage(130, 1), new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), true);
        assertArrayEquals(new byte[] {1}, set.children[0]);
        assertArrayEquals(new byte[] {(byte) 129}, set.children[128]);
    }
}
