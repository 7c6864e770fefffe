package com.pellanex.xbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.Headless;

import standin.StandInServer;
import unnamed.DisplayManager;
import unnamed.PopupDialog;
import unnamed.Settings;

public class ActivationRetryTest {
    @Test
    public void unreachableUserServerOffersRetryThatActivates() throws Exception {
        int port = Integer.getInteger("http.proxyPort").intValue();
        startWithoutServer(port);
        Emu.waitFor("the retry dialog on the splash", () -> DisplayManager.getDisplayable() != null
                && DisplayManager.getCurrentScreen() instanceof SplashScreen
                && DisplayManager.getCurrentScreen().getOwner() instanceof PopupDialog);
        assertEquals("no user id without activation", -1, Settings.userId);

        StandInServer.start(port);
        Emu.key(Emu.FIRE); // the dialog starts on its first button, retry
        Emu.waitFor("the home page after the retry", Emu::homeShown);
        assertTrue(Settings.userId > 10000);
        assertTrue(Settings.hasSaved);
    }

    /** Starts the MIDlet as Emu.start does, but with nothing listening on the proxy port. */
    private static void startWithoutServer(int port) throws Exception {
        final File jad = File.createTempFile("xbrowser", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(new File("xbrowser.jad").toPath()), "UTF-8");
        Files.write(jad.toPath(), text.replaceAll("127.0.0.1:\\d+", "127.0.0.1:" + port).getBytes("UTF-8"));
        Thread midlet = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                jad.getPath(), "--device", "org/microemu/device/large/device.xml", XBrowser.class.getName()}));
        midlet.setDaemon(true);
        midlet.start();
    }
}
