/*
 * Decodes LZW data made of fixed 12-bit codes from the input stream and writes the bytes to the
 * output. decode pulls codes through readCode's bit buffer and turns each into its string with
 * expand, which walks the prefix and suffix chains into stack in reverse. writeByte then emits
 * that string. Codes below 256 are literal bytes, and new dictionary entries take codes from 256
 * up to 4094.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class LzwDecoder {
    private InputStream input = null;
    private OutputStream output = null;
    private int bitCount = 0;
    private int bitBuffer = 0;
    private short stack[] = new short[5021];
    private short prefix[] = new short[5021];
    private short suffix[] = new short[5021];

    public LzwDecoder(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    // 12-bit codes; code 4095 ends the stream
    public final void decode() {
        int index = 0;
        int nextFree = 256;

        short oldCode = readCode();
        short firstChar = oldCode;
        writeByte(oldCode);

        short code;
        while ((code = readCode()) != 4095) {
            // This handles a code that is not defined yet: its string is the previous string plus
            // that string's first byte. That byte goes in stack[0], and the expansion starts at
            // position 1.
            if (code >= nextFree) {
                stack[0] = firstChar;
                index = expand(1, oldCode);
            } else {
                index = expand(0, code);
            }

            // The stack holds the string last byte first, so the top entry is its first byte and
            // output runs from index down to 0.
            firstChar = stack[index];
            while (index >= 0) {
                writeByte(stack[index--]);
            }
            // Once the table is full at 4094, the dictionary stops growing and later codes reuse
            // the existing entries.
            if (nextFree <= 4094) {
                prefix[nextFree] = oldCode;
                suffix[nextFree] = firstChar;
                ++nextFree;
            }
            oldCode = code;
        }

    }

    private int expand(int position, short code) {
        int steps = 0;

        while (code > 255) {
            this.stack[position++] = this.suffix[code];
            code = this.prefix[code];
            if (steps++ >= 4094) {
                System.exit(1);
            }
        }

        this.stack[position] = code;
        return position;
    }

    private short readCode() {
        short codeBits = 12;
        int nextByte = -1;

        // Refills whole bytes into the top of the buffer; a failed read or end of input gives a 0xFF
        // byte, so the codes after the data read as 4095 and end the stream.
        while (this.bitCount <= 24) {
            try {
                nextByte = this.input.read();
            } catch (IOException ex) {
            }

            this.bitBuffer |= (nextByte & 0xFF) << 24 - this.bitCount;
            this.bitCount += 8;
        }

        // Takes the top 12 bits; buffered bytes 0xAB then 0xCD give code 0xABC, and the low 4 bits
        // stay for the next code.
        short code = (short) (this.bitBuffer >>> 32 - codeBits);
        this.bitBuffer <<= codeBits;
        this.bitCount -= codeBits;
        return code;
    }

    private void writeByte(int value) {
        try {
            this.output.write(value);
        } catch (IOException ex) {
        }
    }
}
