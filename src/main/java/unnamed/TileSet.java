/*
 * Cuts one source image into tiles according to a layout type byte read first from the stream.
 * Type 1 takes equal-sized grid cells. Type 2 takes a separate x, y, width, height region per
 * tile, with optional four-value frame rectangles. Type 3 takes grid cells plus a parent index per
 * tile, from which child lists are built. load fills the public arrays that the getters and draw
 * then read. The meaning of indices depends on type: one cell byte per tile for types 1 and 3,
 * four region bytes per tile for type 2. Any failure during loading is rethrown unchecked.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSet {
  public Image[] tiles;
  private byte[] indices;

  public byte[]  attributes;
  public short   frameRects[][];
  public byte    tileWidth, tileHeight;
  public byte    type;
  public byte[][] children;
  private int[] colors;

  // Bits 3-6 of a tile's attribute index this palette
  public static int[] palette = {0x000000, 0x808080, 0xC0C0C0, 0xFFFFFF,
    0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF,
    0x6FBBF9, 0xFF00FF, 0xFFFF80, 0x00FF80,
    0x80FFFF, 0x8080FF, 0xFF0080, 0xFF8040};

  /**
   * Types 1 and 3 share one tile height, while type 2 reads the fourth region byte as unsigned, so
   * 0 to 255.
   */
  public final int getTileHeight( int i ){
    return (type == 1) ||  (type == 3) ?
       tileHeight :
       indices[(i<<2)+3] & 0xFF;
  }
  public final int getTileWidth( int i ){
    return (type == 1) ||  (type == 3) ?
       tileWidth :
       indices[(i<<2)+2] & 0xFF;
  }

  /**
   * colors is filled only for types 1 and 3, so type 2, unknown types and out-of-range indexes all
   * give 0.
   */
  public final int getColor( int i ){
    return (colors != null  &&  i >= 0  &&  i <= colors.length-1) ?
       (type == 2) ? 0 : colors[i] :
       0;
  }

  public final void draw( Graphics g, int i, int x, int y, int anchor ){
    g.drawImage( tiles[i], x, y, anchor );
  }

  public static TileSet load( Image source, DataInputStream stream, boolean debug ) {
    try {
      TileSet r = new TileSet();
      byte setType = stream.readByte();

      // Read unsigned, so a set holds 0 to 255 tiles.
      int   count = stream.readByte() & 0xFF;
      byte[] indices = null;
      int [] colors = null;
      Image[] tiles = null;

      indices = new byte[count];

      byte[] attributes = null;
      short  frameRects[][] = null;
      r.type = setType;
      tiles = new Image[count];

      // A type other than 1, 2 or 3 returns a set with only type assigned and every array left
      // null.
      if( setType == 1 ) {
        // Equal-sized cells taken from a grid in the source image
        attributes = new byte[count];
        colors = new int[count];
        byte tw = stream.readByte();
        byte th = stream.readByte();
        Image cropped;
        for( int i=0; i<count; i++ ) {
          indices[i] = stream.readByte();
          attributes[i] = stream.readByte();
          // Example: attribute 0x2A shifts to 5 and selects palette[5]; the low two bits are the
          // crop transform.
          colors[i] = palette[ (attributes[i] >> 3) &0xF ];
        }

        int transform = 0, cell = 0;
        // Example: a 64-pixel-wide source with 8-pixel tiles has 8 cells per row, so cell 19 is
        // cut at (24, 16). A tile width of 0 makes this division throw.
        int iw = source.getWidth() / tw; // cells per row
        for( int i=0; i<count; i++ ) {
          cell = indices[i] & 0xFF;
          transform =  (attributes[i] & 0x3);
          int x = cell%iw;
          int y = cell/iw;
          try{
            cropped = Image.createImage( source, x*tw, y*th, tw, th, transform );
            tiles[i] = cropped;
          }catch(Exception e) {
            // a tile that cannot be cut stays null
          }
        }
        r.tiles = tiles;
        r.indices = indices;
        r.tileWidth = tw;
        r.tileHeight = th;
      }
      else
      if( setType == 2 ) {
        // Each tile has its own region: x, y, width, height
        indices = new byte[count<<2];
        byte[] flags = new byte[count];
        frameRects = new short[count][4];
        Image cropped;

        for( int i=0; i<count; i++ ) {
          indices[(i<<2)+0] = stream.readByte();
          indices[(i<<2)+1] = stream.readByte();
          indices[(i<<2)+2] = stream.readByte();
          indices[(i<<2)+3] = stream.readByte();
          // Transform flag
          flags[i] = stream.readByte();
          // A marker of 1 means four signed bytes of frame rectangle follow; any other value
          // leaves that tile's rectangle null.
          if( stream.readByte() == 0x1 ) {
            for( int j=0; j<4; j++ ) {
              frameRects[i][j] = stream.readByte();
            }
          }else
            frameRects[i] = null;
        }
        for( int i=0; i<count; i++ ) {
          // Unlike type 1, a failed crop here is not caught, so it aborts the whole load.
          cropped = Image.createImage( source,
              indices[(i<<2)+0] & 0xFF,
              indices[(i<<2)+1] & 0xFF,
              indices[(i<<2)+2] & 0xFF,
              indices[(i<<2)+3] & 0xFF,
              flags[i]&0x3 );
          tiles[i] = cropped;
        }
        r.tiles = tiles;
        r.indices = indices;
        r.frameRects = frameRects;
      }
      else
      if( setType == 3 ) {
        // Grid cells like type 1, with each tile naming a parent
        attributes = new byte[count];
        colors = new int[count];
        byte parents[] = new byte[count];
        byte[][] children = new byte[count][];
        byte tw = stream.readByte();
        byte th = stream.readByte();
        short s = 0;
        Image cropped;
        for( int i=0; i<count; i++ ) {
          indices[i] = stream.readByte();
          // attribute in the high byte, parent index in the low byte
          s = stream.readShort();
          // Example: 0x1203 gives attribute 0x12 and parent 3; the parent is later compared as
          // unsigned.
          attributes[i] = (byte )(s >> 8);
          colors[i] = palette[ (attributes[i] >> 3) &0xF ];
          parents[i] = (byte )s;
        }
        // Map parameterized children
        for( int i=0; i<count; i++ ) {
          // Children are counted first to size the array exactly, then filled in a second pass.
          // Only tiles at index i or later are scanned, in ascending order, and a tile naming
          // itself is listed as its own child. Example: parents {0, 0, 1} give children {0, 1},
          // {2} and null.
          int c = 0;
          for( int j=i; j<count; j++ ) {
            if( (parents[j] & 0xFF) == i )
              c++;
          }
          if( c > 0 ) {
            children[i] = new byte[c];
            int k=0;
            for( int j=i; j<count; j++ ) {
              if( (parents[j] & 0xFF) == i )
                children[i][k++] = (byte )j;
            }
          }else
            children[i] = null;
        }
        int transform = 0, cell = 0;
        int iw = source.getWidth() / tw; // cells per row
        for( int i=0; i<count; i++ ) {
          cell = indices[i] & 0xFF;
          transform =  (attributes[i] & 0x3);

          int x = cell%iw;
          int y = cell/iw;
          cropped = Image.createImage(
              source, x*tw, y*th, tw, th, transform );
          tiles[i] = cropped;
        }
        r.tiles = tiles;
        r.indices = indices;
        r.tileWidth = tw;
        r.tileHeight = th;
        r.children = children;
      }
      r.attributes = attributes;
      r.colors = colors;
      return r;
    } catch( Throwable t ) { throw rethrow( t ); }
  }

  // Rethrows any exception without declaring it
  private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
    throw (T) thrown;
  }

}
