/*
 * Picks a font size in the settings list and checks that it takes effect and is stored only after
 * the settings screen is left. It then checks that key 3 in settings leaves the home page and that
 * key 0 returns to it.
 */
package com.pellanex.xbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import unnamed.Settings;

public class SettingsTest {
    @Test
    public void fontSizeChosenInItsListIsStoredWhenLeavingAndKey0GoesHome() throws Exception {
        Emu.startHome();
        assertEquals("small", 2, Settings.fontSize);
        ListsEmu.menu(7); // settings
        ListsEmu.open(SettingsScreen.class, false);
        for (int i = 0; i < 3; i++) { // theme colour, background, night mode, font size
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE); // its choices: large, medium, small
        // Two steps up from small reach large, which is stored as 0.
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.SOFT_RIGHT); // back to the groups
        assertEquals("not applied before leaving", 2, Settings.fontSize);
        Emu.key(Emu.SOFT_RIGHT); // leave
        ListsEmu.open(BrowserCanvas.class, true);
        assertEquals(0, Settings.fontSize);
        // Restoring the old value before load shows that the 0 comes from the stored settings, not
        // from the field.
        Settings.fontSize = 2;
        Settings.load();
        assertEquals("stored", 0, Settings.fontSize);

        ListsEmu.menu(7);
        ListsEmu.open(SettingsScreen.class, false);
        Emu.keys("3"); // the tabs, with the address bar open
        Emu.waitFor("the address bar", () -> ListsEmu.screen().getOwner() == UiTheme.contentPanel);
        // Soft right is pressed until the address bar is gone, however many presses that takes.
        while (ListsEmu.screen().getOwner() == UiTheme.contentPanel) {
            Emu.key(Emu.SOFT_RIGHT);
        }
        assertFalse(Emu.homeShown());
        ListsEmu.menu(7);
        ListsEmu.open(SettingsScreen.class, false);
        Emu.keys("0"); // home
        Emu.waitFor("the home page", Emu::homeShown);
    }
}
