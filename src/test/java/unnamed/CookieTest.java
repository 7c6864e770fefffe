/*
 * Serves small WML cards from a local server and logs the Cookie header of every request. /set
 * returns one cookie with an expiry and one without, a later request shows both sent back, and
 * after the cookie store is loaded again only the expiring one is sent. The WAP relay is turned
 * off so the browser fetches these pages directly from this server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import com.pellanex.xbrowser.Emu;
import com.pellanex.xbrowser.XBrowser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Cookies of WML pages fetched directly from a server started here on 127.0.0.1: kept across requests, and across
 * a restart (the cookie store saved and loaded again) when they carry an expiry.
 */
public class CookieTest {
    /**
     * One entry per request; with no Cookie header, String.valueOf turns the null into the text
     * "null".
     */
    static final List<String> cookies = new Vector<String>();

    @Test
    public void cookiesAreSentBackAndTheLastingOnesSurviveALoad() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", CookieTest::serve);
        server.start();
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        Emu.startHome();
        // Without this, the pages would be fetched through the conversion server instead of from
        // this server.
        Settings.wapRelay = false; // "WAP relay: off"

        XBrowser.self.gotoBrowserScreen(0, site + "/set", 0);
        BrowseTest.waitForPage("set");
        XBrowser.self.gotoBrowserScreen(0, site + "/show1", 0);
        BrowseTest.waitForPage("show1");
        // Both cookies come back in the order they were set, each written as name=value followed
        // by ';'.
        assertEquals("keep=1;session=2;", cookies.get(cookies.size() - 1));

        // Loading the store again keeps only cookies with an expiry, so the session cookie is
        // dropped.
        CookieHttpClient.loadCookies(); // as at the next start (Settings.load)
        XBrowser.self.gotoBrowserScreen(0, site + "/show2", 0);
        BrowseTest.waitForPage("show2");
        assertEquals("keep=1;", cookies.get(cookies.size() - 1));
        server.stop(0);
    }

    static void serve(HttpExchange x) throws java.io.IOException {
        // The path without its leading slash becomes the card title, which is what waitForPage
        // waits for.
        String name = x.getRequestURI().getPath().substring(1);
        cookies.add(String.valueOf(x.getRequestHeaders().getFirst("Cookie")));
        if (name.equals("set")) {
            x.getResponseHeaders().add("Set-Cookie", "keep=1; expires=Wed, 01-Jan-2031 10:30:00 GMT; path=/");
            x.getResponseHeaders().add("Set-Cookie", "session=2; path=/");
        }
        byte[] reply = ("<?xml version=\"1.0\"?>\n<wml><card title=\"" + name + "\"><p>" + name + "</p></card></wml>")
                .getBytes("UTF-8");
        x.getResponseHeaders().add("Content-Type", "text/vnd.wap.wml");
        x.sendResponseHeaders(200, reply.length);
        OutputStream out = x.getResponseBody();
        out.write(reply);
        out.close();
    }
}
