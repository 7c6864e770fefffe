package com.pellanex.xbrowser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SearchTest {
    @Test
    public void searchOpensTheEngineUrlWithTheEncodedKeyword() throws Exception {
        Emu.startHome();
        Emu.key('#');
        Emu.key('5'); // advanced search
        ListsEmu.open(SearchEngineScreen.class, false);
        Emu.key(Emu.FIRE); // edit the keyword
        // The "11" group gives the comma.
        ListsEmu.type("2", "11", "22"); // "a,b"
        Emu.key(Emu.FIRE);
        // FIRE after the third DOWN picks that row's engine. The other DOWNs walk on to the search
        // button.
        for (int i = 0; i < 7; i++) { // YY, YY MP3, Google; then Baidu WAP, Baidu, yicha, the search button
            Emu.key(Emu.DOWN);
            if (i == 2) {
                Emu.key(Emu.FIRE);
            }
        }
        Emu.key(Emu.FIRE);
        ListsEmu.open(BrowserCanvas.class, false);
        Emu.waitFor("the search page", () -> ListsEmu.pageUrl() != null);
        // The comma is sent percent-encoded, in lower case: %2c.
        assertEquals("http://links.example/link2.aspx?id=479&skey=a%2cb", ListsEmu.pageUrl());
    }
}
