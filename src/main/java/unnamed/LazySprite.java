package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds sprite bytes and builds the TileSet on first use; every call counts a use and sets
 * Dice.entriesChanged.
 */
public final class LazySprite {
    public int useCount = 0;
    public int index;
    public TileSet sprite = null;
    public byte[] dataBytes;
    public byte[] imageBytes;
    public int count;

    public final TileSet getSprite(boolean unused) {
        Dice.entriesChanged = true;
        this.useCount++;
        if (this.sprite == null) {
            Image image = Image.createImage(this.imageBytes, 0, this.imageBytes.length);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.dataBytes));
            try {
                // A failed parse leaves sprite null, and the next call tries again.
                this.sprite = TileSet.load(image, stream, true);
            } catch (Exception ex) {
            }

        }

        return this.sprite;
    }
}
