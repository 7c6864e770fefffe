package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pellanex.xbrowser.Emu;
import com.pellanex.xbrowser.XBrowser;

/**
 * Browsing the stand-in's pages from the program's start: a WML card fetched directly while the WAP relay is off,
 * a link to a www. page (through the conversion server), back and forward, a WML form, and the history records.
 */
public class BrowseTest {
    @Test
    public void wmlCardLinkBackForwardFormAndHistory() throws Exception {
        Emu.startHome();
        // with the WAP relay on (the default) the card comes through the conversion server: its anchor is a button
        XBrowser.self.gotoBrowserScreen(0, "http://wap.example.com/", 0);
        waitForPage("WAP Example");
        ContentPage page = ConvertedPageTest.page();
        // A MenuItem2 as the last child shows that the card came through the conversion server,
        // which turns the anchor into a button.
        assertTrue(page.getChild(page.getChildCount() - 1) instanceof MenuItem2);

        Settings.wapRelay = false; // "WAP relay: off" in the settings screen: fetched directly, read by WmlLoader
        XBrowser.self.gotoBrowserScreen(0, "http://wap.example.com/", 0);
        waitForPage("WAP Example");
        page = ConvertedPageTest.page();
        assertEquals("Welcome to the stand-in's WAP card. 欢迎。", ((TextItem) page.getChild(1)).getText());
        TextItem link = (TextItem) page.getChild(2);
        assertEquals("http://www.example.com/", link.getLabel());
        // The input widget is found through the page's variable q, not by position.
        OptionButton input = (OptionButton) page.findVariable("q").value;
        assertTrue(page.indexOfChild(input) > 0);

        // follow the link; a www. page goes through the conversion server
        assertEquals(link, page.getFocusedWidget());
        // FIRE follows the focused widget, so the link must already have the focus.
        Emu.key(Emu.FIRE);
        waitForPage("Example 示例");
        assertTrue(ConvertedPageTest.page().getChild(2) instanceof ImageBlock);
        // '7' goes back and '9' forward, as the titles awaited after each show.
        Emu.key('7');
        waitForPage("WAP Example");
        Emu.key('9');
        waitForPage("Example 示例");
        Emu.key('7');
        waitForPage("WAP Example");

        // the card's form: type "a" into q, then the Search anchor sends q=a
        page = ConvertedPageTest.page();
        OptionButton q = (OptionButton) page.findVariable("q").value;
        // At most ten presses, so an input that never gets the focus fails the test instead of
        // hanging it.
        for (int i = 0; i < 10 && page.getFocusedWidget() != q; i++) {
            Emu.key(Emu.DOWN);
        }
        // FIRE opens the editor, '2' types "a", and FIRE confirms it.
        Emu.key(Emu.FIRE);
        Emu.key('2');
        Emu.key(Emu.FIRE);
        // moveUp returns the field's text here.
        assertEquals("a", q.moveUp());
        // The Search anchor is known by this label.
        for (int i = 0; i < 10 && !"#@[wml_submit]@#".equals(page.getFocusedLabel()); i++) {
            Emu.key(Emu.DOWN);
        }
        assertEquals("#@[wml_submit]@#", page.getFocusedLabel());
        Emu.key(Emu.FIRE);
        waitForPage("Echo");
        assertTrue(texts(ConvertedPageTest.page()).contains("|q = a|"));

        // the visited pages are history records, also after a save and load
        Settings.save();
        Settings.load();
        // In a history record, title holds the requested URL (as history() matches it) and url
        // holds the page title; category keeps the posted data.
        assertEquals("WAP Example", history("http://wap.example.com/").url);
        assertEquals("http://www.example.com/", history("http://www.example.com/").keyword);
        SiteRecord submitted = history("http://wap.example.com/echo");
        assertEquals("Echo", submitted.url);
        assertEquals("q=a", submitted.category);

        // typed "a a&$q": the space is sent as '+', the piece after '&' has no '=' and is dropped, the '$' is kept
        XBrowser.self.gotoBrowserScreen(0, "http://wap.example.com/", 0);
        waitForPage("WAP Example");
        page = ConvertedPageTest.page();
        q = (OptionButton) page.findVariable("q").value;
        for (int i = 0; i < 10 && page.getFocusedWidget() != q; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        // The first 2 types "a", 0 a space, and the last 2 "a".
        Emu.keys("202"); // 0 is the space
        Emu.key(Emu.FIRE);
        assertEquals("a a", q.moveUp());
        // setText puts in '&' and '$', which the keypad sequence above does not type.
        q.setText("a a&$q");
        for (int i = 0; i < 10 && !"#@[wml_submit]@#".equals(page.getFocusedLabel()); i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        waitForPage("Echo");
        assertTrue(texts(ConvertedPageTest.page()).contains("|q = a a|"));
    }

    static void waitForPage(String title) throws InterruptedException {
        // The title alone is not enough: the tab can still be loading, and back and forward can
        // return to a page with the same title.
        Emu.waitFor(title, () -> title.equals(ConvertedPageTest.page().getTitle()) && !ConvertedPageTest.tab().isLoading());
    }

    static String texts(ContentPage page) {
        StringBuffer b = new StringBuffer("|");
        for (int i = 0; i < page.getChildCount(); i++) {
            // Only text items are added, each followed by '|'; items "x" and "y" give "|x|y|".
            b.append(page.getChild(i) instanceof TextItem ? ((TextItem) page.getChild(i)).getText() + "|" : "");
        }
        return b.toString();
    }

    /** The history record (flag 2) of a requested URL; its url field is the page title. */
    static SiteRecord history(String url) {
        // The scan stops at the first null index, so a record after a gap is never found; bit 2 of
        // the flags marks a history record.
        for (int i = 0; SiteRecord.getRecord(i) != null; i++) {
            SiteRecord r = SiteRecord.getRecord(i);
            if (url.equals(r.title) && (r.getFlags() & 2) != 0) {
                return r;
            }
        }
        throw new AssertionError("no history record for " + url);
    }
}
