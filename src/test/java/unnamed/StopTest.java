package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.pellanex.xbrowser.Emu;
import com.pellanex.xbrowser.XBrowser;

/**
 * Stop while the conversion server has not answered. (In its own JVM: a stopped request makes CookieHttpClient
 * try its other connection mode, the cmwap gateway, which the stand-in answers, and keep that mode.)
 */
public class StopTest {
    @Test
    public void stopLeavesTheShownPage() throws Exception {
        ConvertedPageTest.startWithThisServerAsServerHost();
        ConvertedPageTest.open("http://www.site.test/a");
        XBrowser.self.gotoBrowserScreen(0, "http://www.site.test/slow", 0);
        Emu.waitFor("the slow request", () -> ConvertedPageTest.requests.contains("GET /cgi-bin/convert.cgi url=http://www.site.test/slow"));
        // At most ten presses, so a stop that never takes effect fails the assertion instead of
        // looping forever.
        for (int i = 0; i < 10 && ConvertedPageTest.tab().isLoading(); i++) {
            Emu.key(Emu.SOFT_RIGHT); // the first press closes the address bar, the next one stops
        }
        assertFalse("stopped", ConvertedPageTest.tab().isLoading());
        // The held slow reply is released only after the stop, so it arrives late.
        synchronized (ConvertedPageTest.slow) {
            ConvertedPageTest.slow.notifyAll();
        }
        Emu.waitFor("the slow reply", () -> ConvertedPageTest.requests.contains("slow reply sent"));
        // This leaves time for the late reply to be applied. The shown page must still be a.
        Thread.sleep(1000);
        assertEquals("a", ConvertedPageTest.page().getTitle());
    }
}
