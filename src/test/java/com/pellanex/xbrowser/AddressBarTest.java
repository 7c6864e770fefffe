package com.pellanex.xbrowser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.DisplayManager;

public class AddressBarTest {
    @Test
    public void typedUrlLoadsInATabAndTextWithoutADotIsSearched() throws Exception {
        Emu.startHome();
        Emu.key(Emu.UP); // from the site list up to the link bar and the address bar
        Emu.key(Emu.UP);
        // "news" has no dot, so the browser searches it instead of opening it as an address.
        ListsEmu.type("66", "33", "9", "7777"); // news
        Emu.key(Emu.FIRE);
        // The typed text ends the search address as its skey parameter.
        Emu.waitFor("the search in a tab", () -> "http://search.example/link2.aspx?id=782&skey=news".equals(ListsEmu.page().getCurrentUrl()));
        // the stand-in has no search site: the load error shows, and the right soft key closes it
        Emu.waitFor("the load error", () -> DisplayManager.getCurrentScreen().getOwner() instanceof PageStatusScreen);
        Emu.key(Emu.SOFT_RIGHT);

        Emu.key('0'); // back to the home page
        Emu.waitFor("the home page", Emu::homeShown);
        Emu.closeTip();
        Emu.key(Emu.SOFT_LEFT); // the menu's first item: enter a URL
        Emu.key(Emu.FIRE);
        ListsEmu.type("9 2 7 1 33 99 2 6 7 555 33 1 222 666 6".split(" ")); // wap.example.com
        Emu.key(Emu.FIRE);
        Emu.waitFor("the page loaded in the tab", () -> "WAP Example".equals(ListsEmu.page().getPage().getTitle()));
        assertEquals("http://wap.example.com", ListsEmu.page().getCurrentUrl());
    }
}
