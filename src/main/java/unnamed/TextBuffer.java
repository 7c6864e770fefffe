/*
 * Holds parallel title and URL arrays of five slots each, with count starting at zero.
 */
package unnamed;

public final class TextBuffer {

    public String[] titles;
    public String[] urls;
    public int count;

    public TextBuffer(NewsData data) {
        count = 0;
        titles = new String[5];
        urls = new String[5];
    }
}
