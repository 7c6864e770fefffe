/*
 * Moves the apps carousel to the ad tile and plays its animation with FIRE, checking the play
 * count and the sprites. The right soft key then returns to the tile.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.pellanex.xbrowser.Emu;

public class AdTest {
    @Test
    public void fireOnTheAdTilePlaysTheAnimationUntilTheRightSoftKey() throws Exception {
        AppsPage.open();
        Emu.key(Emu.LEFT); // the carousel wraps round to the ad, its last tile
        Emu.waitFor("the ad tile", () -> AppsPage.current() instanceof AdWidget);
        // The play count sits in bits 8 to 15, so stars of 0x0305 gives 3.
        int plays = Settings.stars >> 8 & 0xff;
        Emu.key(Emu.FIRE);
        Emu.waitFor("the animation", () -> AppsPage.current() instanceof AdScreen);
        AdScreen ad = (AdScreen) AppsPage.current();
        assertEquals("counted in bits 8..15 of the stars", plays + 1, Settings.stars >> 8 & 0xff);
        Emu.waitFor("its scene on white, nine sprites", () -> Emu.field(ad, "spriteCount").equals(9));
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor("the ad tile again", () -> AppsPage.current() instanceof AdWidget);
    }
}
