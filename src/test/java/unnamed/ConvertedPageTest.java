/*
 * Starts a local HTTP server and makes it the browser's conversion host, so every converted page,
 * form post and image package the browser asks for reaches serve. serve logs each request as one
 * line in requests and builds a reply from the path and the decoded url parameter. Each test opens
 * pages with gotoBrowserScreen, waits with waitForPage until the visible tab shows the expected
 * title and has finished loading, then checks the page's widgets and the request log. The server
 * and the host setting are made once for the class, so the tests share the server and the log.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.pellanex.xbrowser.Emu;
import com.pellanex.xbrowser.XBrowser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.StandInServer.El;
import standin.StandInServer.Out;

/**
 * Pages through the conversion server: a server started here on 127.0.0.1 stands for ServerHost and answers
 * convert.cgi/submit.cgi with page streams written by this test (with the stand-in's stream writer), and the image
 * package of the page.
 */
public class ConvertedPageTest {
    static final List<String> requests = new Vector<String>();
    /**
     * The lock a /slow request waits on for up to 10 s; a thread that notifies it ends the wait
     * sooner.
     */
    static final Object slow = new Object();

    @BeforeClass
    public static void startWithThisServerAsServerHost() throws Exception {
        // Port 0 lets the system pick a free port, which is read back on the host line below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ConvertedPageTest::serve);
        // A cached pool gives each request its own thread, so a reply held back on /slow does not
        // hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Emu.startHome();
        Settings.serverHost = Settings.primaryHost = "127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void streamGivesTextLinkImageAndFormWhoseSubmitGoesThroughSubmitCgi() throws Exception {
        open("http://www.site.test/a");
        ContentPage page = page();
        assertEquals("Hello world", ((TextItem) page.getChild(1)).getText());
        assertEquals("http://www.site.test/b", ((TextItem) page.getChild(2)).getLabel());
        ImageBlock image = (ImageBlock) page.getChild(3);
        // The image block only reaches 48 by 24 once the package from /p/1.pkg.s has been fetched
        // and read, so the test waits instead of checking at once.
        Emu.waitFor("the image from the package", () -> image.getWidth() == 48 && image.getHeight() == 24);
        OptionButton input = (OptionButton) page.getChild(4);
        MenuItem2 submit = (MenuItem2) page.getChild(5);
        assertEquals("q", input.getLabel());
        assertEquals("the fields belong to the form", page.findScript(input), page.findScript(submit));

        // At most ten DOWN presses to reach the submit button; if the focus never gets there, the
        // wait for the result page fails.
        for (int i = 0; i < 10 && page.getFocusedWidget() != submit; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        waitForPage("s");
        // The form post goes to submit.cgi with the form's action URL and the field values abc and
        // Search from serve, escaped with lowercase hex such as %3a and %3d. The body is logged
        // undecoded.
        assertTrue(requests.toString(), requests.contains("POST /cgi-bin/submit.cgi url=http%3a//www.site.test/s"
                + "&charset=noencoding&method=post&postdata=q%3dabc%26go%3dSearch&protocal=www&uid=" + Settings.userId));
    }

    @Test
    public void gzipReplyIsReadAndBackAndForwardUseThePageAndImageCaches() throws Exception {
        open("http://www.site.test/a2");
        open("http://www.site.test/gz");
        assertEquals("packed text", ((TextItem) page().getChild(1)).getText());
        // Clearing the log here means the assertion below sees only requests made by Back and
        // Forward.
        requests.clear();
        Emu.key('7');
        waitForPage("a2");
        ImageBlock cached = (ImageBlock) page().getChild(3);
        Emu.waitFor("the cached image", () -> cached.getWidth() == 48 && cached.getHeight() == 24);
        Emu.key('9');
        waitForPage("gz");
        // An empty log shows that the page, its image and the forward page all came from the
        // caches.
        assertEquals("read from the caches", "[]", requests.toString());
        Emu.key('*'); // refresh asks the converter again
        Emu.waitFor("the reload", () -> requests.contains("GET /cgi-bin/convert.cgi url=http://www.site.test/gz"));
        waitForPage("gz");
    }

    @Test
    public void anErrorStatusBecomesTheErrorPanelAndThePageStays() throws Exception {
        open("http://www.site.test/a3");
        // /missing matches no branch in serve, so the reply is a stream holding only the 404
        // status, sent with HTTP 200.
        XBrowser.self.gotoBrowserScreen(0, "http://www.site.test/missing", 0); // status 404 from the converter
        Emu.waitFor("the error panel", () -> statusPanel() != null && !tab().isLoading());
        // The error text is the third child of the content page inside the status panel.
        assertEquals("连接异常", ((TextItem) ((ContentPage) statusPanel().getChild(0)).getChild(2)).getText());
        assertTrue(requests.contains("GET /cgi-bin/convert.cgi url=http://www.site.test/missing"));
        // The failed load leaves the page opened before it, titled a3, in the tab.
        assertEquals("a3", page().getTitle());
        // Closing the panel keeps it from covering the screen in the tests that follow.
        close("PageStatusScreen");
    }

    /**
     * The page served for a URL is titled with the URL's last segment, as page() in this class
     * builds it, so that segment is the title to wait for.
     */
    static void open(String url) throws InterruptedException {
        XBrowser.self.gotoBrowserScreen(0, url, 0);
        waitForPage(url.substring(url.lastIndexOf('/') + 1));
    }

    static void waitForPage(String title) throws InterruptedException {
        Emu.waitFor(title, () -> title.equals(page().getTitle()) && !tab().isLoading());
    }

    /**
     * Finds the visible ContentPage on the current screen whose listener is a PageController and
     * returns that controller; the loop has no bound and ends only at a match.
     */
    static PageController tab() {
        WidgetContainer2 canvas = DisplayManager.getCurrentScreen();
        for (int i = 0; ; i++) {
            Widget w = canvas.getWidget(i);
            if (w instanceof ContentPage && w.isVisible() && w.getListener2() instanceof PageController) {
                return (PageController) w.getListener2();
            }
        }
    }

    static ContentPage page() {
        return tab().getPage();
    }

    /** The page status panel when it is shown, else null. */
    static WidgetContainer statusPanel() {
        return overlay("PageStatusScreen");
    }

    static WidgetContainer overlay(String className) {
        // Overlays are matched by simple class name, and the first match is returned.
        ObjectList overlays = DisplayManager.getCurrentScreen().floatingWidgets;
        for (int i = 0; i < overlays.size(); i++) {
            if (overlays.get(i).getClass().getSimpleName().equals(className)) {
                return (WidgetContainer) overlays.get(i);
            }
        }
        return null;
    }

    /** Closes an overlay with the right soft key, which it takes once it is shown (not while it slides in). */
    static void close(String className) throws InterruptedException {
        // Tries for about 3 s: up to 30 rounds 100 ms apart, pressing the key only while the
        // overlay owns the screen.
        for (int i = 0; i < 30 && overlay(className) != null; i++) {
            if (DisplayManager.getCurrentScreen().getOwner() == overlay(className)) {
                Emu.key(Emu.SOFT_RIGHT);
            }
            Thread.sleep(100);
        }
        assertNull(overlay(className));
    }

    static void serve(HttpExchange x) throws java.io.IOException {
        String query = x.getRequestURI().getRawQuery();
        byte[] body = read(x.getRequestBody());
        String path = x.getRequestURI().getPath();
        String url = query != null && query.startsWith("url=") ? URLDecoder.decode(query.replaceAll("&.*", "").substring(4), "UTF-8") : "";
        requests.add(x.getRequestMethod() + " " + path + (url.length() > 0 ? " url=" + url : "")
                + (body.length > 0 ? " " + new String(body, "UTF-8") : ""));
        byte[] reply;
        // Path checks come before the url checks. This branch answers the image package request
        // with the logo PNG's bytes after fixed header values written with Out.
        if (path.equals("/p/1.pkg.s")) {
            byte[] png = Files.readAllBytes(new File("stubs/site/www.example.com/img/logo.png").toPath());
            Out o = new Out();
            o.i32(1);
            o.write(1);
            o.i32(1);
            o.i32(1);
            o.i32(png.length);
            o.write(png, 0, png.length);
            reply = o.toByteArray();
        } else if (path.endsWith("submit.cgi")) {
            reply = page("http://www.site.test/s", text("thanks"));
        } else if (url.matches(".*/a\\d?")) {
            El paragraph = new El(19, false, null);
            paragraph.kids.add(text("Hello world"));
            El form = new El(8, false, null, 70, "http://www.site.test/s", 71, "post");
            form.kids.add(new El(9, true, null, 27, 0, 9, "q", 8, "abc", 61, 10));
            form.kids.add(new El(9, true, null, 27, 5, 9, "go", 8, "Search"));
            reply = page(url, paragraph, new El(21, true, "Next", 3, "http://www.site.test/b"),
                    new El(22, true, null, 0, 1, 2, "logo", 4, "logo.png"), form);
        } else if (url.endsWith("/gz")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(zipped);
            gz.write(page(url, text("packed text")));
            gz.close();
            x.getResponseHeaders().add("Content-Encoding", "gzip");
            reply = zipped.toByteArray();
        } else if (url.endsWith("/slow")) {
            // The reply is held until slow is notified or 10 s pass; the log line then shows when
            // it was sent.
            synchronized (slow) {
                try {
                    slow.wait(10000);
                } catch (InterruptedException e) {
                }
            }
            requests.add("slow reply sent");
            reply = page(url, text("late"));
        } else {
            Out o = new Out();
            o.i32(404);
            reply = o.toByteArray();
        }
        // The HTTP status is always 200; any error status travels inside the stream itself.
        x.sendResponseHeaders(200, reply.length);
        OutputStream out = x.getResponseBody();
        out.write(reply);
        out.close();
    }

    static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads one byte at a time until end of stream (-1); an empty body gives an empty array.
        for (int c = in.read(); c >= 0; c = in.read()) {
            b.write(c);
        }
        return b.toByteArray();
    }

    static El text(String s) {
        return new El(20, true, s);
    }

    /** Status 200, the header (title = the URL's last segment, URL, link base, image base /p/, charset), one card. */
    static byte[] page(String url, El... kids) {
        El card = new El(3, false, null, 100, 1);
        card.kids.addAll(Arrays.asList(kids));
        Out o = new Out();
        o.page(url.substring(url.lastIndexOf('/') + 1), url, "/p/", card);
        return o.toByteArray();
    }
}
