/*
 * Holds parallel name and value arrays, ten slots each, plus a count.
 */
package unnamed;

public final class StringTable {

   public int count = 0;
   public String[] names = new String[10];
   public String[] values = new String[10];

   public StringTable(NewsData news) {
   }
}
