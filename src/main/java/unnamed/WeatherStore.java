/*
 * Fixed pool of five WeatherEntry objects created up front, of which the first size are in use.
 * save serialises count, an empty string, size and those entries into the X_WEATHER_DATA record,
 * writing null names as empty strings. Static setSize and getSize give other classes access to
 * size.
 */
package unnamed;

import com.pellanex.xbrowser.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

final class WeatherStore {
	public int count;
	private String label = null;
	private int size = 0;
	private WeatherEntry[] entries = new WeatherEntry[5];

	public WeatherStore(WeatherLoader loader) {
		for (int i = 0; i < this.entries.length; ++i) {
			this.entries[i] = new WeatherEntry(this);
		}

	}

	public final WeatherEntry getEntry(int index) {
		// Returns null for an index of 5 or more.
		return index < this.entries.length ? this.entries[index] : null;
	}

	public final void save() {
		try {
			ByteArrayOutputStream stream;
			DataOutputStream out = new DataOutputStream(stream = new ByteArrayOutputStream());
			out.writeInt(this.count);
			out.writeUTF("");
			out.writeInt(this.size);

			// Only the first size entries are written; entries beyond that stay in memory but are
			// not saved.
			for (int i = 0; i < this.size; ++i) {
				out.writeInt(this.entries[i].code);
				out.writeInt(this.entries[i].high);
				out.writeInt(this.entries[i].low);
				out.writeUTF(this.entries[i].name == null ? "" : this.entries[i].name);
			}

			WebUtils.writeRecord("X_WEATHER_DATA", stream.toByteArray(), true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	static int setSize(WeatherStore store, int size) {
		return store.size = size;
	}

	static int getSize(WeatherStore store) {
		return store.size;
	}
}
