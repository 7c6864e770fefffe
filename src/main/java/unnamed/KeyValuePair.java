package unnamed;

/**
 * 键值对, Immutable class.
 */
public final class KeyValuePair {

	/**
	 * 键
	 */
	private final String key;

	/**
	 * 值
	 */
	private final String value;

    /**
     * @param key 键
     * @param value 值
     * @throws IllegalArgumentException when <code>key</code> is empty.
     */
	public KeyValuePair(String key, String value) {
		// Only the empty string is rejected; a null key or a null value is accepted.
		if ("".equals(key)) {
			throw new IllegalArgumentException("Invalid key");
		}
		this.key = key;
		this.value = value;
	}

	/**
	 * 取得键
	 */
	public final String getKey() {
		return this.key;
	}

	/**
	 * 取得值
	 */
	public final String getValue() {
		return this.value;
	}

} //# KeyValuePair
