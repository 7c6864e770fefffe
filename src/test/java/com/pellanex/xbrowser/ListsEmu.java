package com.pellanex.xbrowser;

import unnamed.DisplayManager;
import unnamed.PageController;
import unnamed.RotaryMenu;
import unnamed.SiteRecord;
import unnamed.WidgetContainer2;

/**
 * Test support for the screens' tests: walks the screens with keys.
 */
final class ListsEmu {
    static WidgetContainer2 screen() {
        return DisplayManager.getCurrentScreen();
    }

    /** Waits for a screen of the class to take keys, closing its tip when it shows one. */
    static <T> T open(Class<T> type, boolean tip) throws InterruptedException {
        // A screen that is not enabled is still sliding in and would lose the keys.
        Emu.waitFor(type.getSimpleName(), () -> type.isInstance(screen()) && screen().getEnabled());
        if (tip) {
            Emu.closeTip();
        }
        return type.cast(screen());
    }

    /** Opens the left-soft-key menu, turns it right to the item and fires it. */
    static void menu(int item) throws InterruptedException {
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("the menu", () -> screen().getOwner() instanceof RotaryMenu);
        RotaryMenu menu = (RotaryMenu) screen().getOwner();
        // layoutText() is compared with the wanted item. Each turn waits for it to change, so no
        // key is lost while the menu is animating.
        while (menu.layoutText() != item) {
            int before = menu.layoutText();
            Emu.key(Emu.RIGHT);
            Emu.waitFor("menu item " + item, () -> menu.layoutText() != before);
        }
        Emu.key(Emu.FIRE);
    }

    /**
     * Types text with the multi-tap keys, one letter a group ("9", "2", "7" is w a p). Before a group
     * on the key just used, and after the last group, it waits past the 800 ms multi-tap window.
     */
    static void type(String... groups) throws InterruptedException {
        // Starts at 0, so the first group never waits.
        char last = 0;
        for (String group : groups) {
            // A group on the same key as the last one would keep cycling the same letter. Waiting
            // 900 ms, past the 800 ms window, commits that letter first.
            if (group.charAt(0) == last) {
                Thread.sleep(900);
            }
            Emu.keys(group);
            last = group.charAt(0);
        }
        // Commits the last letter before the caller's next key.
        Thread.sleep(900);
    }

    /** The page of the current tab, null while there is none. */
    static PageController page() {
        BrowserCanvas browser = XBrowser.self.getBrowserScreen();
        return browser == null ? null : browser.homeScreen.getTabList();
    }

    /** The address of the current tab's page, null while there is none. */
    static String pageUrl() {
        PageController page = page();
        return page == null ? null : page.getCurrentUrl();
    }

    /** The record with this flag (1 bookmark, 2 history) and this address (any when null), or null. */
    static SiteRecord siteRecord(int flag, String address) {
        SiteRecord r;
        // Stops at the first index where getRecord returns null.
        for (int i = 0; (r = SiteRecord.getRecord(i)) != null; i++) {
            // Flags are bits: a record can be a bookmark and a history entry at the same time.
            if ((r.getFlags() & flag) == flag && (address == null || address.equals(r.getKeyword()))) {
                return r;
            }
        }
        return null;
    }
}
