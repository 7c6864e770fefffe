package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetSocketAddress;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.pellanex.xbrowser.Emu;
import com.pellanex.xbrowser.XBrowser;
import com.sun.net.httpserver.HttpServer;

public class ActivationTest {
    /**
     * The HTTP server's thread writes this count and the test thread reads it; volatile lets the
     * test see the update.
     */
    static volatile int asked;

    @Test
    public void aMalformedReplyLeavesTheIdUnsetAndARetrySetsAndStoresIt() throws Exception {
        Emu.start(); // first start, activated by the stand-in
        String standIn = Settings.userServerHost;
        // a user server whose reply is not well formed, after the user id
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/xmedia/check.php", exchange -> {
            // The closing tag </usr> does not match <user>, which is what makes the reply
            // malformed.
            byte[] body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root><user><result>1</result><msg>777</msg></usr></root>"
                    .getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            asked++;
        });
        server.start();

        // a start without a saved activation, as the first one was
        Settings.userId = -1;
        Settings.hasSaved = false;
        Settings.userServerHost = "127.0.0.1:" + server.getAddress().getPort();
        // With the id cleared and the saved flag off, the splash screen activates again, this time
        // against the local server.
        XBrowser.self.gotoSplashScreen();
        Emu.waitFor("the offer to retry", () -> DisplayManager.getCurrentScreen().getOwner() instanceof PopupDialog);
        assertTrue(asked > 0);
        assertEquals(-1, Settings.userId);
        assertFalse(Settings.hasSaved);

        Settings.userServerHost = standIn;
        Emu.key(Emu.FIRE); // retry
        Emu.waitFor("the activation", () -> Settings.hasSaved);
        assertTrue("a new id from the stand-in", Settings.userId > 10001);
        server.stop(0);

        // save writes the settings record, and the first int of record 1 is the user id.
        Settings.save(); // as the exit does
        RecordStore store = RecordStore.openRecordStore("USERINFO", false);
        assertEquals(Settings.userId, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
    }
}
