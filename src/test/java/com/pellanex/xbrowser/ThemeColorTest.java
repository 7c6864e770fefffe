/*
 * Mixes a new theme colour with the colour screen's tubes, then checks that it is applied on
 * leaving that screen and stored once the settings are left.
 */
package com.pellanex.xbrowser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Settings;

public class ThemeColorTest {
    @Test
    public void mixedColourIsAppliedAndStoredAsTheTheme() throws Exception {
        Emu.startHome();
        int before = UiTheme.themeIndex; // the default theme 0x2579DA
        ListsEmu.menu(7); // settings
        ListsEmu.open(SettingsScreen.class, false);
        Emu.key(Emu.FIRE); // theme colour
        ThemeColorScreen screen = ListsEmu.open(ThemeColorScreen.class, false);
        Emu.waitFor("the red tube", () -> screen.getOwner() == ThemeColorScreen.getTubes(screen)[0]);
        for (int i = 0; i < 3; i++) {
            Emu.key(Emu.UP); // red + 3
        }
        Emu.key(Emu.RIGHT); // the green tube
        Emu.waitFor("the green tube", () -> screen.getOwner() == ThemeColorScreen.getTubes(screen)[1]);
        Emu.key(Emu.DOWN); // green - 1
        // Each tube step moves one channel by one: red +3 adds 0x030000 and green -1 takes away
        // 0x000100. From 0x2579DA that gives 0x2878DA, which becomes 0xFF2878DA with the alpha
        // byte set.
        int mixed = 0xFF000000 | (before & 0xFFFFFF) + 0x030000 - 0x000100;
        Emu.key(Emu.SOFT_RIGHT); // leave: the preview slides back
        ListsEmu.open(SettingsScreen.class, false);
        assertEquals("applied", mixed, UiTheme.themeIndex);
        Emu.key(Emu.SOFT_RIGHT); // leave the settings
        ListsEmu.open(BrowserCanvas.class, true);
        // Resetting the theme first shows that load brings the mixed value back.
        UiTheme.themeIndex = before;
        Settings.load();
        assertEquals("stored", mixed, UiTheme.themeIndex);
    }
}
