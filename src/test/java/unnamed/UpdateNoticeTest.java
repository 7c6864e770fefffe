/*
 * Points the browser's user server at a local HttpServer that answers check.php with a canned
 * reply announcing a new version, then runs an update check. The test expects a PopupDialog
 * notice, and expects OK, pressed with FIRE, to add the announced URL to the download manager.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.pellanex.xbrowser.Emu;
import com.sun.net.httpserver.HttpServer;

public class UpdateNoticeTest {
    @Test
    public void anUpdateCheckOffersTheNewVersionAndOkDownloadsIt() throws Exception {
        Emu.startHome();
        // a user server that announces a new version (kind 1) with a link that is not a .jad
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/xmedia/check.php", exchange -> {
            byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root><user><result>1</result><msg>10001</msg></user>"
                    + "<sv><result>1</result><msg>新版本 2.0</msg><url>http://www.example.com/files/sample.bin</url>"
                    + "<desc>更快</desc></sv></root>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Waits until the flag reads true, so the check that the first start triggers has its turn
        // before the host is switched.
        Emu.waitFor("the first start's own check", () -> Settings.firstRun);
        // Host and port only, with no scheme.
        Settings.userServerHost = "127.0.0.1:" + server.getAddress().getPort();
        Settings.firstRun = false; // a later start, as the home page runs it
        new UpdateChecker().checkUpdate();
        Emu.waitFor("the notice", () -> DisplayManager.getCurrentScreen().getOwner() instanceof PopupDialog);
        PopupDialog notice = (PopupDialog) DisplayManager.getCurrentScreen().getOwner();
        assertEquals(1, notice.getSelected()); // OK
        Emu.key(Emu.FIRE);
        // The new entry's title is the announced URL.
        Emu.waitFor("the download of the new version", () -> DownloadManager.getInstance().getEntry(0) != null);
        assertEquals("http://www.example.com/files/sample.bin", DownloadManager.getInstance().getEntry(0).title);
        server.stop(0);
    }
}
