/*
 * Mutable holder for a page's name, a position and six paired key and value slots.
 */
package unnamed;

public final class PageMeta {
	public String name = null;
	public int position = 0;
	public String[] keys = new String[6];
	public String[] values = new String[6];
}
