/*
 * Holds a value, kind and count, and resolves the position of kind in Pet.effectKinds once on
 * construction.
 */
package unnamed;

final class TypeEntry {
  public int value;
  public byte kind;
  public int count;
  /**
   * Stays 0 when kind is absent.
   */
  public int kindIndex;

  public TypeEntry( Pet owner, int value, byte kind, int count ) {
    this.value = value;
    this.kind = kind;
    this.count = count;
    // Position of kind in the reader's kind table
    for( int i=0; i<Pet.effectKinds.length; i++ ) {
      if( Pet.effectKinds[i] == kind ) {
        kindIndex = i;
        break;
      }
    }
  }

}
