/*
 * Holds eleven string fields loaded from one stored record and decoded in a single fixed order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import com.pellanex.xbrowser.WebUtils;

public final class AstroData {
	public String version;
	public String url;
	public String title;
	public String author;
	public String description;
	public String icon;
	public String category;
	public String language;
	public String region;
	public String token;
	public String checksum;

	public AstroData() {
		version = null;
		url = null;
		title = null;
		author = null;
		description = null;
		icon = null;
		category = null;
		language = null;
		region = null;
		token = null;
		checksum = null;
	}

	/**
	 * Reads the "X_ASTRO_DATA" record and decodes each field with readUTF in declaration order, so
	 * the writer must use that same order. Returns null when the record is absent or when decoding
	 * throws, for example an EOFException on a truncated record, so callers never receive a
	 * half-filled object.
	 */
	public static AstroData read() {
		try {
			byte[] recordData = WebUtils.readRecord("X_ASTRO_DATA", false);
			if (null == recordData) return null;

			AstroData data = new AstroData();
			ByteArrayInputStream baI = new ByteArrayInputStream(recordData);
			DataInputStream dI = new DataInputStream(baI);

			data.version = dI.readUTF();
			data.url = dI.readUTF();
			data.title = dI.readUTF();
			data.author = dI.readUTF();
			data.description = dI.readUTF();
			data.icon = dI.readUTF();
			data.category = dI.readUTF();
			data.language = dI.readUTF();
			data.region = dI.readUTF();
			data.token = dI.readUTF();
			data.checksum = dI.readUTF();

			return data;
		}
		catch (Exception e) { }
		return null;
	}
}
