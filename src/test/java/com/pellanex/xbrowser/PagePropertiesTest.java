/*
 * Loads the WAP example page by typing its address, then opens page properties from the '1' menu
 * and closes them with FIRE.
 */
package com.pellanex.xbrowser;

import org.junit.Test;

import unnamed.DisplayManager;

public class PagePropertiesTest {
    @Test
    public void pagePropertiesShowFromTheLinkMenu() throws Exception {
        Emu.startHome();
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        // Each space-separated group is one letter. Where two groups share a key, as with 666 then
        // 6, type waits past the multi-tap window so they stay two letters.
        ListsEmu.type("9 2 7 1 33 99 2 6 7 555 33 1 222 666 6".split(" ")); // wap.example.com
        Emu.key(Emu.FIRE);
        Emu.waitFor("the page", () -> "WAP Example".equals(ListsEmu.page().getPage().getTitle()));

        Emu.key('1'); // the '1' menu
        Emu.key('7'); // page navigation
        Emu.key('7'); // page properties
        Emu.waitFor("the page properties", () -> DisplayManager.getCurrentScreen().getOwner() instanceof PageStatusScreen);
        Emu.key(Emu.FIRE); // its close button
        Emu.waitFor("the properties closed", () -> !(DisplayManager.getCurrentScreen().getOwner() instanceof PageStatusScreen));
    }
}
