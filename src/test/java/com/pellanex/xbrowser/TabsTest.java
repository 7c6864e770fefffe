package com.pellanex.xbrowser;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import unnamed.DisplayManager;
import unnamed.PageController;
import unnamed.PopupDialog;

public class TabsTest {
    @Test
    public void secondTabOpensTheFirstClosesInTheGridAndNoMoreThanEightOpen() throws Exception {
        Emu.startHome();
        PageController first = ListsEmu.page();
        newTab();
        PageController second = ListsEmu.page();
        assertNotSame("the new tab is the current one", first, second);
        Emu.key('3'); // the next tab: back to the first
        Emu.waitFor("the first tab current", () -> ListsEmu.page() == first);
        pressUntil("the address bar to close", Emu.SOFT_RIGHT, () -> owner() != UiTheme.contentPanel);
        Emu.key('#');
        Emu.key('3'); // switch windows: the tab grid, on the current tab
        // the clear key closes it, once confirmed
        pressUntil("the close question", -8, () -> owner() instanceof PopupDialog);
        Emu.key(Emu.LEFT);
        // FIRE is pressed until the dialog is gone, because the dialog ignores keys while it is
        // sliding in.
        pressUntil("the close confirmed", Emu.FIRE, () -> !(owner() instanceof PopupDialog));
        Emu.key(Emu.FIRE); // opens the tab the grid is on now
        Emu.waitFor("the second tab current", () -> ListsEmu.page() == second);
        pressUntil("the address bar to close", Emu.SOFT_RIGHT, () -> owner() != UiTheme.contentPanel);

        // One tab is left after the close. Seven more make eight.
        for (int tabs = 1; tabs < 8; tabs++) {
            PageController before = ListsEmu.page();
            newTab();
            assertNotSame("tab " + (tabs + 1) + " opens", before, ListsEmu.page());
        }
        PageController eighth = ListsEmu.page();
        Emu.key('#');
        Emu.key('1');
        // No wait here: the 300 ms pause inside key is the only time the refused tab gets to
        // appear.
        assertSame("a ninth tab is refused", eighth, ListsEmu.page());
    }

    /** '#' then '1' (new window), then leaves the address bar it opens. */
    private static void newTab() throws InterruptedException {
        Emu.key('#');
        Emu.key('1');
        pressUntil("the address bar to close", Emu.SOFT_RIGHT, () -> owner() != UiTheme.contentPanel);
    }

    private static Object owner() {
        return DisplayManager.getCurrentScreen().getOwner();
    }

    /** Dialogs and bars take no keys while they slide in, so the key is pressed until it has done its work. */
    private static void pressUntil(String what, int key, BooleanSupplier done) throws InterruptedException {
        // Presses the key inside the poll. Each try takes at least 350 ms, and the 20 s limit of
        // waitFor bounds the whole loop.
        Emu.waitFor(what, () -> {
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Emu.key(key);
            } catch (InterruptedException e) {
                // BooleanSupplier cannot throw a checked exception, so the interrupt is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            return false;
        });
    }
}
