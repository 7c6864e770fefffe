/*
 * Holds up to ten PageMeta entries restored from the record "X_DOWNLOAD_DATA". load reads an entry
 * count, then for each entry a name, a pair count stored in position, and that many key/value
 * strings; any failure yields null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class DownloadCache {
    public int count = 0;
    /**
     * The array is fixed at ten and pre-filled by the constructor, so load writes into existing
     * objects; a stored count above ten throws inside load, which then returns null.
     */
    public PageMeta[] entries = new PageMeta[10];

    public DownloadCache() {
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new PageMeta();
        }
    }

    public static DownloadCache load() {
        try {
            byte[] data = com.pellanex.xbrowser.WebUtils.readRecord("X_DOWNLOAD_DATA", false);
            // A missing record means no cache at all, not an empty one.
            if (null == data) {
                return null;
            }

            DownloadCache entries = new DownloadCache();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            entries.count = dataStream.readInt();

            for (int i = 0; i < entries.count; i++) {
                entries.entries[i].name = dataStream.readUTF();
                entries.entries[i].position = dataStream.readInt();
                for (int j = 0; j < entries.entries[i].position; j++) {
                    entries.entries[i].keys[j] = dataStream.readUTF();
                    entries.entries[i].values[j] = dataStream.readUTF();
                }
            }
            System.gc();
            return entries;
        } catch (Exception e) {
            return null;
        }
    }
}
