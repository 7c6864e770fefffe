/*
 * Mutable pair of indexes, current and last, both starting at -1.
 */
package unnamed;

final class Cursor {
   public int index = -1;
   public int lastIndex = -1;
}
