/*
 * Tests activation retry: with no server listening at launch, the splash shows a popup dialog and
 * the user id stays -1; once a server starts, firing the dialog's first button reaches the home
 * page with a saved user id.
 */
package com.pellanex.xbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.StandInServer;
import unnamed.DisplayManager;
import unnamed.PopupDialog;
import unnamed.Settings;

public class ActivationRetryTest {
    @Test
    public void unreachableUserServerOffersRetryThatActivates() throws Exception {
        Emu.launch();
        Emu.waitFor("the retry dialog on the splash", () -> DisplayManager.getDisplayable() != null
                && DisplayManager.getCurrentScreen() instanceof SplashScreen
                && DisplayManager.getCurrentScreen().getOwner() instanceof PopupDialog);
        assertEquals("no user id without activation", -1, Settings.userId);

        // Started only after the dialog appears, so the attempt made at launch fails first.
        StandInServer.start(Emu.port());
        Emu.key(Emu.FIRE); // the dialog starts on its first button, retry
        Emu.waitFor("the home page after the retry", Emu::homeShown);
        assertTrue(Settings.userId > 10000);
        assertTrue(Settings.hasSaved);
    }
}
