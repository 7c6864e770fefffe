/*
 * Pairs a key with its text and the font metrics used to draw it; the loader argument is not kept.
 */
package unnamed;

final class LabelEntry {
    public TextMetrics font;
    public String text;
    public String key;

    public LabelEntry(WmlLoader loader, String name, TextMetrics textMetrics, String str) {
        this.key = name;
        this.font = textMetrics;
        this.text = str;
    }
}
