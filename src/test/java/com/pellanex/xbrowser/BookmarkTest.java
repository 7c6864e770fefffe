package com.pellanex.xbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.TreeSet;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import unnamed.CandidateList;
import unnamed.Settings;
import unnamed.SiteRecord;

public class BookmarkTest {
    @Test
    public void bookmarkAddedInTheDialogIsListedSavedAndComesBackFromTheExport() throws Exception {
        Emu.startHome();
        ListsEmu.menu(1); // home menu: bookmarks
        BookmarkScreen screen = ListsEmu.open(BookmarkScreen.class, true);
        ListsEmu.menu(16); // add: the title field takes the keys first
        ListsEmu.type("2", "22"); // "ab"
        Emu.key(Emu.DOWN); // the address field, "http://"
        ListsEmu.type("222"); // "c"
        Emu.key(Emu.DOWN); // the choice row, on OK
        Emu.key(Emu.FIRE);
        Emu.waitFor("the new bookmark", () -> ListsEmu.siteRecord(1, "http://c") != null);
        assertEquals("ab", ListsEmu.siteRecord(1, "http://c").getUrl()); // the title is kept in url, the address in keyword
        assertTrue(listed(screen).contains("ab http://c"));

        Emu.key(Emu.SOFT_RIGHT); // leaving saves the records
        ListsEmu.open(BrowserCanvas.class, true); // home shows its tip again
        // Re-reads the records from storage, so finding the bookmark afterwards proves it was
        // saved.
        Settings.load();
        assertNotNull("the bookmark was saved", ListsEmu.siteRecord(1, "http://c"));

        ListsEmu.menu(1);
        screen = ListsEmu.open(BookmarkScreen.class, true);
        TreeSet<String> before = listed(screen);
        assertTrue(before.contains("ab http://c"));
        ListsEmu.menu(19); // export
        // The export file lands in the emulator's file system root, under drive c:.
        File export = new File(Emu.fsRoot, "c:/other/go_java/bookmark.export.j2me");
        Emu.waitFor("the export file", () -> export.length() > 0);

        // the new bookmark sorts first (initial 'c'), so it is the selected one
        Emu.key(WebUtils.backKey);
        Emu.key(Emu.LEFT); // from Cancel to Delete
        Emu.key(Emu.FIRE);
        // The lambdas need a final copy of the screen, because screen is assigned again below.
        final BookmarkScreen shown = screen;
        Emu.waitFor("the deletion", () -> listed(shown).size() == before.size() - 1);
        assertNull(ListsEmu.siteRecord(1, "http://c"));

        ListsEmu.menu(20); // import
        // Equal sorted sets after the import show the deleted bookmark came back and nothing else
        // was lost or doubled.
        Emu.waitFor("the import", () -> listed(shown).size() == before.size());
        assertEquals(before, listed(screen));
        assertEquals("ab", ListsEmu.siteRecord(1, "http://c").getUrl());

        // key 1, share (the 4th item): OK sends the SMS, and the list takes keys again
        int sent = Connection.sent.size();
        Emu.key('1');
        Emu.key('4');
        Emu.waitFor("the share form", () -> Emu.field(shown, "shareForm") != null);
        Emu.keys("###55501");
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitFor("the message", () -> Connection.sent.size() == sent + 1);
        // The second element of the last sent entry must start with the share prefix.
        assertTrue(((String[]) Connection.sent.lastElement())[1].startsWith("【网址推荐】"));
        Emu.waitFor("the form closed", () -> Emu.field(shown, "shareForm") == null);

        // with no bookmark left the screen still opens, and takes an address that is only "www"
        Emu.key(Emu.SOFT_RIGHT);
        ListsEmu.open(BrowserCanvas.class, true);
        // Clears the bookmark flag from each record until none is left. siteRecord searches again
        // from index 0 each time, so no record is skipped.
        for (SiteRecord r; (r = ListsEmu.siteRecord(1, null)) != null;) {
            SiteRecord.removeFlag(r, 1);
        }
        ListsEmu.menu(1);
        screen = ListsEmu.open(BookmarkScreen.class, true);
        ListsEmu.menu(16);
        ListsEmu.type("2");
        Emu.key(Emu.DOWN);
        // Three groups on the same key. type pauses between them, so each one gives a "w" instead
        // of cycling the letter.
        ListsEmu.type("9", "9", "9");
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitFor("the new bookmark", () -> ListsEmu.siteRecord(1, "http://www") != null);
        assertTrue(listed(screen).contains("a http://www"));
    }

    /** "title address" of every item in the screen's list. */
    static TreeSet<String> listed(BookmarkScreen screen) {
        // A TreeSet makes comparisons independent of list order, but two identical items count
        // once.
        TreeSet<String> items = new TreeSet<String>();
        try {
            CandidateList list = (CandidateList) Emu.field(screen, "bookmarkList");
            for (int i = 0; i < list.getChildCount(); i++) {
                SiteRecord r = UrlEntryItem.getListener((UrlEntryItem) list.getChild(i));
                items.add(r.getUrl() + " " + r.getKeyword());
            }
        } catch (Exception e) {
            // The reflection failure is rethrown unchecked, so the lambdas in waitFor can call
            // this.
            throw new AssertionError(e);
        }
        return items;
    }
}
