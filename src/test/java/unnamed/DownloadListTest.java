/*
 * Opens the apps page and fires the download tile, whose empty list fetches its data. It checks
 * the saved cache and the list texts against the served data, then fires the focused link and
 * checks that a download entry appears for its URL.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.pellanex.xbrowser.Emu;

public class DownloadListTest {
    @Test
    public void theListFillsItsCategoriesAndALinkStartsADownload() throws Exception {
        AppsPage.open();
        UpdateScreen downloads = AppsPage.tile(UpdateScreen.class);
        Emu.key(Emu.FIRE); // the empty list fetches
        // Done once the record is stored and animFrame is back at -1; both must hold before the
        // cache is read.
        Emu.waitFor("the download list", () -> AppsPage.record("X_DOWNLOAD_DATA") != null
                && Emu.field(downloads, "animFrame").equals(-1));

        DownloadCache cache = DownloadCache.load();
        assertEquals(2, cache.count);
        // The second category, 铃声, holds one link, whose key and value are the file name and its
        // URL.
        assertEquals("铃声", cache.entries[1].name);
        assertEquals(1, cache.entries[1].position);
        assertEquals("beep.wav", cache.entries[1].keys[0]);
        assertEquals("http://www.example.com/sound/beep.wav", cache.entries[1].values[0]);
        // Each category name is followed by its links, shown as "name -> url".
        assertEquals(Arrays.asList("文件", "sample.bin -> http://www.example.com/files/sample.bin", "铃声",
                "beep.wav -> http://www.example.com/sound/beep.wav"),
                AppsPage.texts((ContentPage) Emu.field(downloads, "list")));

        assertEquals("the first link has the focus", "sample.bin", downloads.getTitle());
        Emu.key(Emu.FIRE);
        // Firing the first link adds entry 0 to the download manager; the test waits for it to
        // appear.
        Emu.waitFor("the download", () -> DownloadManager.getInstance().getEntry(0) != null);
        assertEquals("http://www.example.com/files/sample.bin", DownloadManager.getInstance().getEntry(0).url);
    }
}
