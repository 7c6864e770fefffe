/*
 * Builds a PopupMenu in the browser's command-popup style with five entries: a (id 10, enabled), b
 * (11, disabled), a separator (id -1, null text), c (12, enabled) and d (13, disabled). It
 * attaches the menu to the home screen and drives it with keys. The listener copies the event and
 * code of events 259 and 260 into last, so each assertion reads the item id the menu reported most
 * recently.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.pellanex.xbrowser.Emu;
import com.pellanex.xbrowser.UiTheme;

public class PopupMenuTest {
    @Test
    public void theSelectionSkipsDisabledItemsAndSeparators() throws Exception {
        Emu.start();
        final WidgetContainer2 screen = DisplayManager.getCurrentScreen();
        final KeyHandler tip = screen.getOwner();
        // The tip must close first so the menu, once attached, becomes the key owner.
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor("the tip to close", () -> screen.getOwner() != tip);

        // the style of the browser's own command popup (UiTheme)
        PopupMenu menu = new PopupMenu(1, UiTheme.tileSlot1Mode8, UiTheme.tileSlot0Mode8, 0, 0, false, true,
                0xffffff, 0xb0b0b0, (byte) 100, 0xd0d0d0, (byte) 100, null, 8, 2, 2, 2, 4, 0xc0c0c0);
        menu.addItem(10, "a", -1, null, true);
        menu.addItem(11, "b", -1, null, false);
        menu.addItem(-1, null, -1, null, false);
        menu.addItem(12, "c", -1, null, true);
        menu.addItem(13, "d", -1, null, false);
        // An array, so the anonymous listener can write into a final local.
        final int[] last = {0, 0};
        menu.setListener(new WidgetListener() {
            public void onWidgetEvent(Widget source, int event, Object item, int code) {
                if (event == 260 || event == 259) {
                    last[0] = event;
                    last[1] = code;
                }
            }
        });
        menu.layoutItems(20, 20, 8194);
        menu.attachTo(screen, false, false);

        Emu.key(Emu.DOWN);
        assertEquals("b and the separator are skipped", 12, last[1]);
        // From c, going down passes the disabled d and wraps back to a.
        Emu.key(Emu.DOWN);
        assertEquals("d is skipped on the way round", 10, last[1]);
        Emu.key(Emu.UP);
        assertEquals(12, last[1]);
        Emu.key(Emu.DOWN);
        // Number keys count items but not the separator: '2' is b, which is disabled, and '3' is
        // c.
        Emu.key('2');
        assertEquals("the number of a disabled item picks nothing", 10, last[1]);
        Emu.key('3');
        assertEquals(259, last[0]);
        assertEquals(12, last[1]);
        // Picking c closes the menu; its buffer becomes null once the close has finished.
        Emu.waitFor("the menu to close", () -> menu.getBuffer() == null);
        assertNull(UiTheme.menuPopup.getBuffer());
    }
}
