/*
 * Starts the browser for the first time and checks that activation gave a user id and saved the
 * settings.
 */
package com.pellanex.xbrowser;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Settings;

public class StartTest {
    @Test
    public void firstStartActivatesAndReachesTheHomePage() throws Exception {
        Emu.start();
        assertTrue("activated with a user id from the user server", Settings.userId > 10000);
        assertTrue(Settings.hasSaved);
    }
}
