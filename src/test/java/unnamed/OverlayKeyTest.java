/*
 * Checks how keys are routed between a screen and its floating overlays in the running emulator.
 * The focused overlay, screen.getOwner(), is offered each key first, and the screen sees the key
 * only when the overlay returns false. Whether the screen saw '#' is read from
 * UiTheme.menuPopup.getBuffer(), which is non-null once the screen's command popup is open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pellanex.xbrowser.Emu;
import com.pellanex.xbrowser.UiTheme;

public class OverlayKeyTest {
    /** An overlay that takes '#' only while take is set, and counts the keys it is offered. */
    static final class Probe extends AbstractWidget {
        /**
         * Set by the test and read or counted in onKeyPress; volatile makes each write visible
         * across threads.
         */
        volatile boolean take;
        volatile int offered;

        Probe() {
            super(1, 0, 0, 20, 20);
        }

        public boolean onKeyPress(int key) {
            // Keys the base widget consumes are not counted, so offered counts only the keys that
            // reach this probe's own logic.
            if (super.onKeyPress(key)) {
                return true;
            }
            offered++;
            return take && key == '#';
        }

        protected boolean hasPendingTransition() {
            return false;
        }

        protected void drawContent(GraphicsContext g) {
        }

        protected void onShown() {
        }

        protected void onHideStart() {
        }

        protected void onHidden() {
        }
    }

    @Test
    public void keysGoToTheFocusedOverlayFirstAndToTheScreenOnlyWhenItDeclines() throws Exception {
        Emu.start();
        final WidgetContainer2 screen = DisplayManager.getCurrentScreen();
        final KeyHandler tip = screen.getOwner();
        assertTrue("the first-visit tip has the focus", tip instanceof HelpDialog);
        // the tip takes '#', so the home screen does not open its command popup
        Emu.key('#');
        assertNull(UiTheme.menuPopup.getBuffer());
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor("the tip to close", () -> screen.getOwner() != tip);
        KeyHandler home = screen.getOwner();

        Probe probe = new Probe();
        // Attaching makes the probe the owner, stacked above the screen's own key handler.
        probe.attachTo(screen, false, false);
        assertSame(probe, screen.getOwner());
        probe.take = true;
        Emu.key('#');
        assertEquals(1, probe.offered);
        assertNull("a key the overlay takes never reaches the screen", UiTheme.menuPopup.getBuffer());
        probe.take = false;
        Emu.key('#');
        assertEquals(2, probe.offered);
        // The declined '#' opens the command popup, and the popup's buffer holds the screen it was
        // opened on.
        assertSame("the declined key reached the screen", screen, UiTheme.menuPopup.getBuffer());
        assertSame(UiTheme.menuPopup, screen.getOwner());

        // closing the popup gives the focus back to the overlay below it, hiding that to the screen
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor("the popup to close", () -> UiTheme.menuPopup.getBuffer() == null);
        assertSame(probe, screen.getOwner());
        // The SOFT_RIGHT press went to the popup, not to the probe, so the count is still 2.
        assertEquals(2, probe.offered);
        probe.hide();
        // Hiding the probe gives focus back to the handler that owned the screen before the probe
        // was attached.
        assertSame(home, screen.getOwner());
    }
}
