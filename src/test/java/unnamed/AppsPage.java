package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import com.pellanex.xbrowser.Emu;
import com.pellanex.xbrowser.WebUtils;

/** Test support for the apps page: reaches it from the home page by keys, as a user does. */
final class AppsPage {
    /** Starts the browser, closes the home page's help tip and enters the apps page. */
    static void open() throws Exception {
        Emu.startHome();
        enter();
    }

    /** From the home page: down to the shortcuts, shortcut 0. */
    static void enter() throws Exception {
        // Three presses take the focus from the home page's start to the shortcut row; a change to
        // the home layout changes this count.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        arrive();
    }

    /** From a page in the browser: the main menu's sixth item, apps. */
    static void enterFromMenu() throws Exception {
        Emu.key(Emu.SOFT_LEFT);
        // Five presses from the menu's first item reach the sixth.
        for (int i = 0; i < 5; i++) {
            Emu.key(Emu.RIGHT);
        }
        Emu.key(Emu.FIRE);
        arrive();
    }

    /** Closes the apps page's help tip and waits for the first tile. */
    private static void arrive() throws Exception {
        // The help tip may or may not show, so either the tip or the weather tile can come first.
        Emu.waitFor("the apps page", () -> current() instanceof HelpDialog || current() instanceof WeatherWidget);
        if (current() instanceof HelpDialog) {
            Emu.key(Emu.SOFT_RIGHT);
        }
        Emu.waitFor("the weather tile", () -> current() instanceof WeatherWidget);
    }

    /** The tile that has the keys. */
    static KeyHandler current() {
        return DisplayManager.getCurrentScreen().getOwner();
    }

    /** Moves right along the carousel to the tile of the given class. */
    static <T> T tile(Class<T> type) throws Exception {
        // The cap of six steps bounds the search; if the tile is never reached, cast throws
        // ClassCastException instead of the loop running on.
        for (int i = 0; i < 6 && !type.isInstance(current()); i++) {
            Emu.key(Emu.RIGHT);
        }
        return type.cast(current());
    }

    static DataInputStream record(String name) {
        byte[] data = WebUtils.readRecord(name, false);
        // Null when there is no such record yet, so callers can poll for its arrival.
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    /** The text items of a list, each as "text" or "text -> link". */
    static java.util.List<String> texts(ContentPage list) {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChild(i) instanceof TextItem) {
                TextItem item = (TextItem) list.getChild(i);
                texts.add(item.getText() + (item.getLabel() == null ? "" : " -> " + item.getLabel()));
            }
        }
        return texts;
    }

    /** The title of the page shown in the browser's current tab, once it has loaded; else null. */
    static String pageTitle() {
        try {
            PageController tab = ConvertedPageTest.tab();
            // Null while loading, so a poll does not match the title of the page being replaced.
            return tab.isLoading() ? null : tab.getPage().getTitle();
        } catch (RuntimeException e) { // no tab shown yet
            // tab() has no end condition of its own and stops only by finding a tab or by an
            // exception.
            return null;
        }
    }

}
