/*
 * Exits from the home page through the exit question, then checks that the exit writes the
 * USERINFO record store, whose record 1 begins with the activated user id as an int.
 */
package com.pellanex.xbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.DisplayManager;
import unnamed.PopupDialog;
import unnamed.Settings;

public class ExitTest {
    @Test
    public void exitFromTheHomePageSavesTheSettingsWithTheUserId() throws Exception {
        Emu.startHome();
        assertNull("nothing saved before the exit", userInfo());
        Emu.key(Emu.SOFT_RIGHT); // asks whether to exit
        Emu.waitFor("the exit question", () -> DisplayManager.getCurrentScreen().getOwner() instanceof PopupDialog);
        Emu.key(Emu.LEFT); // yes
        Emu.key(Emu.FIRE);
        Emu.waitFor("the settings record", () -> userInfo() != null);

        // readInt takes the first four bytes of the record.
        int userId = new DataInputStream(new ByteArrayInputStream(userInfo())).readInt();
        assertTrue("the activated user id", userId > 10000);
        assertEquals(Settings.userId, userId);
    }

    /**
     * Opens the store without creating it and returns record 1, or null when any step fails, for
     * example while the store does not exist yet.
     */
    private static byte[] userInfo() {
        try {
            RecordStore store = RecordStore.openRecordStore("USERINFO", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Exception none) {
            return null;
        }
    }
}
