/*
 * Record of a code, a high, a low and an optional name; the store argument is unused.
 */
package unnamed;

public final class WeatherEntry {
	public int code;
	public int high;
	public int low;
	public String name = null;

	public WeatherEntry(WeatherStore store) {
	}
}
