package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.pellanex.xbrowser.BrowserCanvas;
import com.pellanex.xbrowser.Emu;

/** A password field of a page (the stand-in's login.html) shows the mask, not what is typed. */
public class MaskedFieldTest {
    /**
     * Scans the screen's widgets by index until getWidget throws past the end. Returns the visible
     * page titled Login, or null when there is none.
     */
    private static ContentPage page() {
        WidgetContainer2 screen = DisplayManager.getCurrentScreen();
        try {
            for (int i = 0;; i++) {
                Widget w = screen.getWidget(i);
                if (w instanceof ContentPage && w.isVisible() && "Login".equals(((ContentPage) w).getTitle())) {
                    return (ContentPage) w;
                }
            }
        } catch (RuntimeException e) { // past the last widget of the screen
            return null;
        }
    }

    @Test
    public void aMaskedFieldShowsTheMask() throws Exception {
        Emu.start();
        Emu.key(Emu.SOFT_RIGHT); // closes the first-visit help tip
        ((BrowserCanvas) DisplayManager.getCurrentScreen()).openUrl(false, "http://www.example.com/login.html", 0);
        Emu.waitFor("the login page", () -> page() != null);
        // Moves the focus down at most five times, stopping on a field whose constraints are
        // 65536. If none is reached, the cast below fails.
        for (int i = 0; i < 5 && !(page().getFocusedWidget() instanceof OptionButton
                && ((OptionButton) page().getFocusedWidget()).getConstraints() == 65536); i++) {
            Emu.key(Emu.DOWN);
        }
        OptionButton field = (OptionButton) page().getFocusedWidget();
        Emu.key(Emu.FIRE);
        Emu.keys("2");
        assertEquals("the letter just typed stays readable while its key may still change it", "a", field.displayText);
        Emu.waitFor("the mask", () -> "*".equals(field.displayText));
        Emu.keys("33");
        assertEquals("*e", field.displayText);
        Emu.waitFor("the mask", () -> "**".equals(field.displayText));
        Emu.keys("23"); // two keys: after the pause the next 3 is a new letter
        Emu.waitFor("the mask", () -> "****".equals(field.displayText));
        Emu.keys("3");
        Emu.waitFor("the mask", () -> "*****".equals(field.displayText));
        Emu.key(Emu.FIRE); // editing ends
        assertEquals("*****", field.displayText);
        // The keys typed were 2, 33, 2, 3, 3, which give a, e, a, d, d.
        assertEquals("aeadd", field.getText());
    }
}
