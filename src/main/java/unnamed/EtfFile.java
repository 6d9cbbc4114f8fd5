/*
 * Parses a binary stream into a header, an optional string table and a required table of integer
 * ids, each paired with a byte blob, and exposes the result through public fields. read checks a
 * magic number and the section tags, and decodes text through readString. It also checks that each
 * table's declared byte size matches what was consumed. Any failure, including a malformed layout
 * or a truncated stream, leaves read as an unchecked throw through rethrow.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class EtfFile {
	public short   version;
	public short   width;
	public short   height;

	public String  title;
	public String[] strings;
	public int[]   ids;
	public Object[] blobs;

	public static EtfFile read( InputStream stream ) {
		return read( new DataInputStream( stream ) );
	}
	public static EtfFile read( DataInputStream stream ) {
		try {
			EtfFile r = new EtfFile();

			// Header
			if( stream.readInt() != 0x45544600 ) {
				throw new IOException( "Invalid ETF file!" );
			}
			// Unnamed header fields here and below are read only to advance the stream.
			stream.readShort();
			r.version = stream.readShort();
			stream.readInt();
			r.width = stream.readShort();
			r.height = stream.readShort();
			stream.readShort();
			r.title = readString( stream );
			readString( stream );
			stream.readShort();

			int    i;
			short  n;
			short  tag;

			// Optional string table
			if( (tag = stream.readShort()) == 0x5354 ) {
				if( (n = stream.readShort()) <= 0 )
					throw new IOException( "Invalid ETF file!" );
				r.strings = new String[n];

				i = 0;
				// Byte size of the string data
				short stringBytes = stream.readShort();
				// Each string costs its length prefix plus two bytes per char, so a 3-char string
				// subtracts 1 + 6 = 7. A leftover size or a string count other than n is rejected
				// afterwards.
				while( stringBytes > 0 ) {
					String key = readString( stream );
					// Length prefix takes one byte below 128 chars, two otherwise
					if( key.length() < 128 ) {
						stringBytes -= 1;
					} else {
						stringBytes -= 2;
					}
					r.strings[i++] = key;
					stringBytes -= (key.length()*2);
				}
				if( stringBytes != 0 || i != r.strings.length )
					throw new IOException( "Invalid ETF file!" );

				tag = stream.readShort();
			} else {
				r.strings = new String[0];
			}

			// ID table with one data blob per id
			if( tag != 0x4354 ) {
				throw new IOException( "Invalid ETF file!" );
			}

			if( (n = stream.readShort()) <= 0 )
				throw new IOException( "Invalid ETF file!" );
			r.ids = new int[n];
			r.blobs = new Object[n];

			short idTableSize = stream.readShort();

			i = 0;
			byte[] blob = null;
			short k = 0;
			while( idTableSize > 0 ) {
				r.ids[i] = stream.readInt();

				idTableSize -= 4;
				// Length refers to the data blob only
				if( (k = stream.readShort()) < 0 )
					throw new IOException( "Invalid ETF file!" );
				// Example: a 10-byte blob consumes 4 + 2 + 10 = 16 bytes of the declared table
				// size.
				idTableSize -= ( 2 + k );

				blob = new byte[k];
				stream.readFully(blob);
				r.blobs[i++] = blob;
			}
			if( idTableSize != 0  ||  i != r.ids.length )
				throw new IOException( "Invalid ETF file!" );

			return r;
		} catch( Throwable t ) { throw rethrow( t ); }
	}
	private static String readString( DataInputStream stream ) throws IOException {
		int k = 0;
		// One length byte, or two when the high bit is set
		if( ((k= stream.readByte()) & 0x80) != 0 ) {
			// Example: bytes 0x81 0x05 give ((0x81 & 0x7F) << 8) + 5 = 261 chars.
			k = ((k& 0x7F) << 8) + ( stream.readByte() & 0xFF );
		}
		char c[] = new char[k];
		for( int i = 0; i<k; i++ ) {
			c[i] = stream.readChar();
		}
		return new String( c );
	}
	// Rethrows any exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
		throw (T) thrown;
	}
}
