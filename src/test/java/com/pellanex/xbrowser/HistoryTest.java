package com.pellanex.xbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import unnamed.ObjectList;
import unnamed.PageController;
import unnamed.Settings;
import unnamed.SiteRecord;

public class HistoryTest {
    @Test
    public void deletingTheNewestEntryRemovesItFromTheRecords() throws Exception {
        Emu.startHome();
        visit("http://www.example.com/");
        visit("http://wap.example.com/");
        ListsEmu.menu(4); // history
        HistoryScreen screen = ListsEmu.open(HistoryScreen.class, false);

        // newest first: item 0 is the last stored record
        ObjectList records = (ObjectList) Emu.field(screen, "historyRecords");
        assertEquals(2, records.size());
        // Index 1 is the newer of the two visits, wap.example.com.
        assertEquals("http://wap.example.com/", ((SiteRecord) records.get(1)).getKeyword());
        // The back key asks whether to delete the selected entry, which is the newest one.
        Emu.key(WebUtils.backKey);
        Emu.key(Emu.LEFT); // from Cancel to Delete
        Emu.key(Emu.FIRE);
        Emu.waitFor("the deletion", () -> ListsEmu.siteRecord(2, "http://wap.example.com/") == null);

        Emu.key(Emu.SOFT_RIGHT); // leaving saves the records
        ListsEmu.open(BrowserCanvas.class, false);
        // Re-reads the records, so the checks below see what was stored, not what is in memory.
        Settings.load();
        assertNull(ListsEmu.siteRecord(2, "http://wap.example.com/"));
        assertNotNull(ListsEmu.siteRecord(2, "http://www.example.com/"));
    }

    /** Opens the page as a bookmark or history entry does, and waits for its history record. */
    static void visit(String url) throws Exception {
        XBrowser.self.gotoBrowserScreen(0, url, 0);
        Emu.waitFor(url, () -> ListsEmu.siteRecord(2, url) != null);
        PageController page = ListsEmu.page();
        Emu.waitFor(url + " to load", () -> !page.isLoading());
    }
}
