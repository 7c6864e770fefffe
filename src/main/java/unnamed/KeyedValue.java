/*
 * Mutable key/value pair; the ContentPage argument is accepted but not stored.
 */
package unnamed;

public final class KeyedValue {
	public String key;
	public Object value;

	private KeyedValue(ContentPage page, String key, Object value) {
		this.key = key;
		this.value = value;
	}

	KeyedValue(ContentPage page, String key, Object value, EmptyHolder2 marker) {
		this(page, key, value);
	}
}
