package com.pellanex.xbrowser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.StandInServer;
import unnamed.DisplayManager;
import unnamed.HelpDialog;
import unnamed.WidgetContainer2;

/**
 * Test support: runs the browser once per test JVM in MicroEmulator's headless device (large
 * device, xbrowser.jad), with the stand-in server on the port that http.proxyPort names, and hands
 * keys to it the way the emulator does.
 */
public final class Emu {
    /**
     * Key codes for the arrows, fire and soft keys. Digits and '#' are sent as their char values.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Non-null once start has run. Every later test in the same JVM reuses the running browser and
     * inherits its state.
     */
    private static StandInServer server;

    /** MicroEmulator's JSR-75 file system root; it holds the drive folders c: and e: that the code names. */
    public static File fsRoot;

    /** Starts the stand-in server and the MIDlet, and waits for the home page. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = StandInServer.start(port());
        launch();
        waitFor("the home page", () -> homeShown());
    }

    /** The stand-in server's port: the proxy port of this JVM. */
    public static int port() {
        // The http.proxyPort system property must be set for the test JVM; without it this line
        // throws.
        return Integer.getInteger("http.proxyPort").intValue();
    }

    /** Starts the MIDlet without waiting for it; the stand-in server is left to the caller. */
    public static void launch() throws Exception {
        int port = port();
        // xbrowser.jad with ServerHost and UserServerHost pointed at this JVM's stand-in server
        final File jad = File.createTempFile("xbrowser", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(new File("xbrowser.jad").toPath()), "UTF-8");
        Files.write(jad.toPath(), text.replaceAll("127.0.0.1:\\d+", "127.0.0.1:" + port).getBytes("UTF-8"));
        new File("target").mkdirs();
        // A new home directory for each launch, so no records or files carry over from another
        // JVM.
        File home = Files.createTempDirectory(new File("target").toPath(), "emu-home").toFile();
        fsRoot = new File(home, ".microemulator/filesystem");
        new File(fsRoot, "c:").mkdirs();
        new File(fsRoot, "e:").mkdirs();
        // Set before the emulator thread starts, so the emulator's files land under the new home.
        System.setProperty("user.home", home.getPath());
        Thread midlet = new Thread() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", jad.getPath(),
                        "--device", "org/microemu/device/large/device.xml", XBrowser.class.getName()});
            }
        };
        // A daemon thread, so the running MIDlet does not keep the JVM alive after the tests.
        midlet.setDaemon(true);
        midlet.start();
    }

    /** Starts the browser and closes the home page's first-visit help tip. */
    public static void startHome() throws Exception {
        start();
        closeTip();
    }

    /** Waits for the first-visit tip of the current screen and closes it with the right soft key. */
    public static void closeTip() throws InterruptedException {
        // A screen that shows no tip makes this time out after 20 s.
        waitFor("the tip", () -> DisplayManager.getCurrentScreen().getOwner() instanceof HelpDialog);
        key(SOFT_RIGHT);
        waitFor("the tip to close", () -> !(DisplayManager.getCurrentScreen().getOwner() instanceof HelpDialog));
    }

    /** A field of the program's object, private or not, for what a screen shows but does not hand out. */
    public static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean homeShown() {
        if (XBrowser.self == null || DisplayManager.getDisplayable() == null) {
            return false;
        }
        WidgetContainer2 screen = DisplayManager.getCurrentScreen();
        return screen instanceof BrowserCanvas && ((BrowserCanvas) screen).getCurrentScreen() instanceof HomeScreen;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms and fails if the condition is still false after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Presses and releases a key, then lets the game loop run a few frames. */
    public static void key(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        // Each key costs at least 300 ms. This pause is part of every multi-tap timing.
        Thread.sleep(300);
    }

    public static void keys(String digits) throws InterruptedException {
        for (int i = 0; i < digits.length(); i++) {
            // The char is passed as its code, so '5' becomes 53.
            key(digits.charAt(i));
        }
    }
}
