/*
 * Two public strings; the loader argument is not stored.
 */
package unnamed;

final class StringPair {
	public String first;
	public String second;

	public StringPair(WmlLoader loader, String first, String second) {
		this.first = first;
		this.second = second;
	}
}
