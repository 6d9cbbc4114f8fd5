package unnamed;

/** Linear congruential generator using the same constants as java.util.Random,
  so a given seed always yields the same sequence.
*/
public final class LcgRandom {

	private long seed;
	public LcgRandom(){
		this( System.currentTimeMillis() );
	}
	public LcgRandom( long seed ){
		setSeed( seed );
	}
	private synchronized void setSeed( long value ){
		// The seed is scrambled and kept to 48 bits, so equal inputs give equal sequences.
		seed = (value ^ 0x5DEECE66DL) & ((1L << 48) - 1);
	}
	private synchronized int next( int bits ) {
		return (int)( (seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1)) >>> (48 - bits) );
	}
	public final int nextInt() {
		return next( 32 );
	}
	// Get a bounded random number
	public final int nextInt( int n ) {
		if (n <= 0) throw new IllegalArgumentException( "n must be positive" );
		if ((n & -n) == n)  // i.e., n is a power of 2
			return (int)((n * (long)next( 31 )) >> 31);
		int bits, val;
		do {
			bits = next( 31 );
			val = bits % n;
		} while (bits - val + (n-1) < 0);
		return val;
	}
}
