package com.pellanex.xbrowser;

import java.io.File;
import java.lang.reflect.Field;

import unnamed.DisplayManager;
import unnamed.HelpDialog;
import unnamed.PageController;
import unnamed.RotaryMenu;
import unnamed.WidgetContainer2;

/**
 * Test support for the lists screens: starts the browser with Emu (JSR-75 file system on a fresh
 * root with the drives c: and e: that Settings.basePath names) and walks the screens with keys.
 */
final class ListsEmu {
    /** Root of the emulated file system: file:///c:/x is fsRoot/c:/x. */
    static File fsRoot;

    static synchronized void start() throws Exception {
        if (fsRoot == null) {
            Emu.start();
            fsRoot = Emu.fsRoot;
            closeTip();
        }
    }

    static WidgetContainer2 screen() {
        return DisplayManager.getCurrentScreen();
    }

    /** Waits for the first-visit tip of the current screen and closes it with the right soft key. */
    static void closeTip() throws InterruptedException {
        Emu.waitFor("the tip", () -> screen().getOwner() instanceof HelpDialog);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor("the tip to close", () -> !(screen().getOwner() instanceof HelpDialog));
    }

    /** Waits for a screen of the class to take keys, closing its tip when it shows one. */
    static <T> T open(Class<T> type, boolean tip) throws InterruptedException {
        Emu.waitFor(type.getSimpleName(), () -> type.isInstance(screen()) && screen().getEnabled());
        if (tip) {
            closeTip();
        }
        return type.cast(screen());
    }

    /** Opens the left-soft-key menu, turns it right to the item and fires it. */
    static void menu(int item) throws InterruptedException {
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("the menu", () -> screen().getOwner() instanceof RotaryMenu);
        RotaryMenu menu = (RotaryMenu) screen().getOwner();
        while (menu.layoutText() != item) {
            int before = menu.layoutText();
            Emu.key(Emu.RIGHT);
            Emu.waitFor("menu item " + item, () -> menu.layoutText() != before);
        }
        Emu.key(Emu.FIRE);
    }

    /** Types text with the multi-tap keys: a group of presses of one key per element. */
    static void type(String... groups) throws InterruptedException {
        for (String group : groups) {
            Emu.keys(group);
            Thread.sleep(900); // past the 800 ms multi-tap window
        }
    }

    /** The page of the current tab. */
    static PageController page() throws Exception {
        return (PageController) field(XBrowser.self.getBrowserScreen().homeScreen, "activeTab");
    }

    /** The address of the current tab's page, null while there is none. */
    static String pageUrl() {
        try {
            return page().getCurrentUrl();
        } catch (Exception e) {
            return null;
        }
    }

    /** A private field of a screen, for what the screen shows but does not hand out. */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
