package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

/* LzwDecoder: streams made by a minimal encoder with the decoder's rules (12-bit codes, most
 * significant bit first, new entries from 256 up to 4094, 4095 ends the stream) decode to the input. */
public class LzwDecoderTest {

    static byte[] encode(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<Integer, Integer> dict = new HashMap<Integer, Integer>();
        int next = 256, buf = 0, bits = 0;
        int w = in[0] & 0xFF;
        for (int i = 1; i <= in.length + 1; i++) {
            int code;
            if (i < in.length) {
                int c = in[i] & 0xFF;
                Integer k = dict.get(w << 8 | c);
                if (k != null) {
                    w = k;
                    continue;
                }
                if (next <= 4094) {
                    dict.put(w << 8 | c, next++);
                }
                code = w;
                w = c;
            } else {
                code = i == in.length ? w : 4095;
            }
            buf = buf << 12 | code;
            for (bits += 12; bits >= 8; bits -= 8) {
                out.write(buf >> (bits - 8));
            }
        }
        if (bits > 0) {
            out.write(buf << (8 - bits));
        }
        return out.toByteArray();
    }

    private static byte[] decode(byte[] encoded) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new LzwDecoder(new ByteArrayInputStream(encoded), out).decode();
        return out.toByteArray();
    }

    @Test
    public void decodesWhatTheEncoderMade() {
        // runs of one byte hit the code that is not yet in the table
        byte[] runs = "aaaaaaaaaaaaaaaaabababababab\u00ff\u00ff\u00ff".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        assertArrayEquals(runs, decode(encode(runs)));

        // long enough to fill the table, so the last codes use a full dictionary
        byte[] text = new byte[60000];
        Random r = new Random(7);
        for (int i = 0; i < text.length; i++) {
            text[i] = (byte) (r.nextInt(5) * 50);
        }
        assertArrayEquals(text, decode(encode(text)));
    }
}
