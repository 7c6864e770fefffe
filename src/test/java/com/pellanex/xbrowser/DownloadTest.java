/*
 * Drives two downloads through the emulated browser and checks the files left under the emulator's
 * file system root. The first download saves a page link through the link menu. The second comes
 * from a local RangeServer that stalls after 50000 bytes; it is paused from the downloads screen,
 * so its progress goes into a .cfg beside the file, and is then resumed by a DownloadManager
 * rebuilt after the singleton is cleared. Bytes on disk are compared with the source, and the .cfg
 * must be gone once a download completes.
 */
package com.pellanex.xbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

import unnamed.CandidateList;
import unnamed.DownloadManager;
import unnamed.UpdateInfo;

public class DownloadTest {
    static final String DIR = "c:/other/go_java/downloads/";

    @Test
    public void savedTargetEndsWholeOnDiskAndAPausedOneResumesFromItsCfg() throws Exception {
        Emu.startHome();
        HistoryTest.visit("http://www.example.com/");
        Emu.key(Emu.DOWN); // from "WAP card" to "Download sample.bin"
        Emu.key('1'); // the link menu
        Emu.key('4'); // save target as
        Emu.waitFor("the download", () -> entry(0) != null && entry(0).status == 100);
        UpdateInfo sample = entry(0);
        assertEquals("file:///" + DIR + "sample.bin", sample.summary);
        assertArrayEquals(Files.readAllBytes(new File("stubs/site/www.example.com/files/sample.bin").toPath()),
                Files.readAllBytes(new File(Emu.fsRoot, DIR + "sample.bin").toPath()));
        assertFalse(new File(Emu.fsRoot, DIR + "sample.bin.cfg").exists());

        // The body is 153600 bytes, so it spans bytes 0 to 153599, the span that the .cfg line and
        // the resumed request both name.
        byte[] body = new byte[150 * 1024]; // one byte-range slice (SliceLen 200 KB)
        new Random(7).nextBytes(body);
        RangeServer server = new RangeServer(body, 50000);
        String url = "http://127.0.0.1:" + server.socket.getLocalPort() + "/big.bin";
        DownloadManager.getInstance().addDownload(new boolean[1], url, null, null, true, true); // as save target as
        // Entry 0 is now the new download, so the newest entry takes index 0. The server sends
        // 50000 bytes and then holds the connection open, so the count stops there.
        Emu.waitFor("the first 50000 bytes", () -> entry(0).resource.getDownloadedBytes() == 50000);

        ListsEmu.menu(10); // downloads
        DownloadScreen screen = ListsEmu.open(DownloadScreen.class, true);
        CandidateList finished = (CandidateList) Emu.field(screen, "taskList");
        assertEquals(1, finished.getChildCount());
        assertEquals(sample, HistoryEntryItem.getEntry((HistoryEntryItem) finished.getChild(0)));
        assertEquals(1, ((CandidateList) Emu.field(screen, "fileList")).getChildCount());
        Emu.key(Emu.FIRE); // pause the selected download
        Emu.waitFor("the pause", () -> entry(0).resource.getState() == 2);
        File cfg = new File(Emu.fsRoot, DIR + "big.bin.cfg");
        // The slice line gives the first byte, the last byte and the bytes done: here 0, 153599
        // and 50000.
        assertTrue(new String(Files.readAllBytes(cfg.toPath())).contains("Slice:\n0/153599/50000\n"));

        // next run: the manager is shut down as XBrowser.shutdown does, then built again from its records
        DownloadManager.getInstance().shutdown();
        // Clearing the private static singleton makes the next getInstance build a new manager, so
        // the resumed state cannot come from the live objects of this run.
        Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Closing the stalled socket ends the first connection, so the resumed transfer has to
        // open a new one.
        server.cut();
        Emu.key(Emu.SOFT_RIGHT);
        ListsEmu.open(BrowserCanvas.class, false);
        ListsEmu.menu(10);
        screen = ListsEmu.open(DownloadScreen.class, true);
        assertEquals(1, ((CandidateList) Emu.field(screen, "fileList")).getChildCount());
        assertEquals(null, entry(0).resource);
        Emu.key(Emu.FIRE); // resume
        Emu.waitFor("the rest", () -> entry(0).status == 100);
        // This time serve sees first 50000, not 0, so it sends all 103600 remaining bytes and
        // closes.
        assertEquals("bytes=50000-153599", server.ranges.lastElement());
        assertArrayEquals(body, Files.readAllBytes(new File(Emu.fsRoot, DIR + "big.bin").toPath()));
        assertFalse(cfg.exists());
    }

    static UpdateInfo entry(int i) {
        return DownloadManager.getInstance().getEntry(i);
    }

    /** Serves one body with byte ranges; a range from 0 stops after stallAt bytes until cut. */
    static class RangeServer extends Thread {
        /**
         * Port 0 lets the system pick a free port, which getLocalPort reads back; the socket
         * listens on loopback only.
         */
        final ServerSocket socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        final Vector<String> ranges = new Vector<String>();
        final Vector<Socket> stalled = new Vector<Socket>();
        final byte[] body;
        final int stallAt;

        RangeServer(byte[] body, int stallAt) throws Exception {
            this.body = body;
            this.stallAt = stallAt;
            setDaemon(true);
            start();
        }

        void cut() throws Exception {
            for (Socket s : stalled) {
                s.close();
            }
        }

        public void run() {
            try {
                while (true) {
                    // Requests are served one at a time, and a stalled request returns at once, so
                    // it does not block the next accept. Any exception ends both the loop and the
                    // server.
                    serve(socket.accept());
                }
            } catch (Exception e) {
            }
        }

        void serve(Socket s) throws Exception {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            String line, range = null;
            while ((line = in.readLine()) != null && line.length() > 0) {
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            ranges.add(range);
            // Drops the six characters of "bytes=", so "bytes=50000-153599" gives first 50000 and
            // last 153599.
            String[] span = range.substring(6).split("-");
            int first = Integer.parseInt(span[0]), last = Integer.parseInt(span[1]);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 206 Partial Content\r\nAccept-Ranges: bytes\r\nContent-Range: bytes " + first + "-" + last
                    + "/" + body.length + "\r\nContent-Length: " + (last - first + 1) + "\r\nConnection: close\r\n\r\n")
                    .getBytes("ISO-8859-1"));
            // A request from 0 that reaches past stallAt gets only stallAt bytes, while its
            // Content-Length promises the whole span, so the client keeps waiting until cut closes
            // the socket.
            if (first == 0 && last >= stallAt) {
                out.write(body, 0, stallAt);
                out.flush();
                stalled.add(s);
                return;
            }
            out.write(body, first, last - first + 1);
            s.close();
        }
    }
}
