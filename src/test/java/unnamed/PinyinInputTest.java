package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.pellanex.xbrowser.BrowserCanvas;
import com.pellanex.xbrowser.Emu;
import com.pellanex.xbrowser.UiTheme;

/** Chinese input in the address bar: '#' to the pinyin mode, digit keys spell, the panel offers. */
public class PinyinInputTest {
    private static final int CLEAR = -8;

    /** Opens the stand-in's web page, then the URL editor (menu, first item) and empties it. */
    @BeforeClass
    public static void openTheUrlEditor() throws Exception {
        Emu.start();
        Emu.key(Emu.SOFT_RIGHT); // closes the first-visit help tip
        ((BrowserCanvas) DisplayManager.getCurrentScreen()).openUrl(false, "http://www.example.com/", 0);
        // The page has settled once the bar is idle, not animating and showing the address.
        Emu.waitFor("the page", () -> UiTheme.contentPanel.isIdle() && !UiTheme.contentPanel.isAnimating() && "http://www.example.com/".equals(UiTheme.contentPanel.getInput()));
        Emu.key(Emu.SOFT_LEFT);
        Emu.key(Emu.FIRE);
        Emu.waitFor("the URL editor", () -> !UiTheme.contentPanel.isIdle());
        // holding clear empties the field (once the bar has slid in and takes keys)
        Emu.waitFor("an empty field", () -> {
            // A key repeat stands for holding clear. It is sent on every poll until the sliding
            // bar takes keys and the field is empty.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyRepeated(CLEAR);
            return UiTheme.contentPanel.getInput().length() == 0;
        });
        Emu.keys("####"); // abc, Abc, ABC, 123, pinyin
        assertEquals("", UiTheme.contentPanel.getInput());
    }

    private static TextListBox panel() {
        // The candidate panel, when open, is one of the screen's floating widgets. The method
        // gives null once the panel closes.
        ObjectList shown = DisplayManager.getCurrentScreen().floatingWidgets;
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i) instanceof TextListBox) {
                return (TextListBox) shown.get(i);
            }
        }
        return null;
    }

    private static String list(ObjectList items) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            text.append(items.get(i)).append(' ');
        }
        // Items are joined by single spaces, e.g. "中 种 重".
        return text.toString().trim();
    }

    @Test
    public void pinyinKeysSpellAWordAndTheChosenCharacterLandsInTheField() throws Exception {
        // On the keypad, 9 4 6 6 4 spells z h o n g.
        Emu.keys("94664");
        assertEquals("zhong", list(panel().itemList));
        assertEquals("中 种 重", list(panel().charList));
        // RIGHT moves from 中 to 种 in the character row.
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        assertEquals("种", UiTheme.contentPanel.getInput());
        assertNull("no phrase goes on from 种: the panel closes", panel());

        Emu.keys("94664");
        // FIRE takes the first character, 中. The panel then stays open with the phrases that go on
        // from it.
        Emu.key(Emu.FIRE);
        assertEquals("种中", UiTheme.contentPanel.getInput());
        assertEquals("phrases that go on from 中", "[国, 文, 心]", Arrays.asList(panel().texts).toString());
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        assertEquals("种中文", UiTheme.contentPanel.getInput());
        assertNull(panel());

        // a key that fits no spelling is dropped; clear takes back one key, and closes on the last
        Emu.keys("947");
        // The 7 fitted no spelling after 9 4, so only the spellings of 9 4 are listed.
        assertEquals("xi yi zh zi", list(panel().itemList));
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        assertEquals("a part-typed spelling offers its first word's characters", "站 战", list(panel().charList));
        // One clear takes back the 4, since the 7 was never kept. That leaves the letters of 9.
        Emu.key(CLEAR);
        assertEquals("w x y z", list(panel().itemList));
        Emu.key(CLEAR);
        assertNull(panel());
        // A fresh key opens the panel again, so the soft key can be tried on it.
        Emu.keys("2");
        Emu.key(Emu.SOFT_RIGHT);
        assertNull("the right soft key ends the composition", panel());
        assertEquals("种中文", UiTheme.contentPanel.getInput());
        assertTrue("the bar is still editing", !UiTheme.contentPanel.isIdle());
    }
}
