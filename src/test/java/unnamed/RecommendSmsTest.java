package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

import com.pellanex.xbrowser.BrowserCanvas;
import com.pellanex.xbrowser.Emu;
import com.pellanex.xbrowser.UiTheme;

/**
 * The OK/Cancel dialogs with two fields (ConfirmBar) that send a text message through SmsSender:
 * "recommend to a friend" (menu) and "send this URL" (key 1 on a page). The phone's SMS service is
 * the stand-in org.microemu.cldc.sms.Connection, which keeps every message sent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first test starts on the home page
public class RecommendSmsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        Emu.key(Emu.SOFT_RIGHT); // closes the first-visit help tip
    }

    /**
     * Only a dialog that is not idle counts, so a closed ConfirmBar still among the floating
     * widgets is skipped.
     */
    private static ConfirmBar dialog() {
        ObjectList shown = DisplayManager.getCurrentScreen().floatingWidgets;
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i) instanceof ConfirmBar && !((ConfirmBar) shown.get(i)).isIdle()) {
                return (ConfirmBar) shown.get(i);
            }
        }
        return null;
    }

    /** Home menu: the first item is "enter URL"; two to the left is "recommend to a friend". */
    private static ConfirmBar openRecommend() throws Exception {
        Emu.key(Emu.SOFT_LEFT);
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);
        Emu.key(Emu.FIRE);
        Emu.waitFor("the recommend dialog", () -> dialog() != null);
        Emu.keys("###"); // the recipient field: abc, Abc, ABC, 123
        return dialog();
    }

    /** Moves down from the fields onto the OK/Cancel row. */
    private static void toChoices(ConfirmBar bar) throws Exception {
        // Presses DOWN at most six times. expanded is set once the OK/Cancel row is reached.
        for (int i = 0; i < 6 && !bar.expanded; i++) {
            Emu.key(Emu.DOWN);
        }
        assertTrue(bar.expanded);
    }

    /**
     * Gives the latest message as {address, text}. lastElement throws when nothing has been sent.
     */
    private static String[] lastSms() {
        return (String[]) Connection.sent.lastElement();
    }

    @Test
    public void recommendSendsWhatWasTypedOnOkAndNothingOnCancel() throws Exception {
        ConfirmBar bar = openRecommend();
        Emu.keys("13800138000");
        Emu.key(Emu.DOWN); // the message field, its text ready to send
        Emu.keys("4666"); // two keys, so no multi-tap wait between the letters
        // 4 and 666 give g and o, and button 3's text ends with them after the fixed recommend
        // text.
        assertTrue(bar.getButtonById(3).getText().endsWith("go"));
        toChoices(bar);
        Emu.key(Emu.FIRE);
        // The test waits for the message rather than checking right after the key press.
        Emu.waitFor("the message", () -> Connection.sent.size() == 1);
        assertEquals("sms://13800138000", lastSms()[0]);
        assertTrue(lastSms()[1], lastSms()[1].startsWith("手机上网够酷够炫！") && lastSms()[1].endsWith("免费下载go"));

        bar = openRecommend();
        Emu.keys("555");
        toChoices(bar);
        Emu.key(Emu.RIGHT);
        assertEquals("Cancel selected", 2, bar.layoutText());
        Emu.key(Emu.FIRE);
        Emu.waitFor("the dialog closed", () -> dialog() == null);
        bar = openRecommend();
        Emu.keys("555");
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor("the dialog closed", () -> dialog() == null);
        // This gives a late send time to arrive, so the count below would catch it.
        Thread.sleep(500);
        assertEquals("Cancel and the right soft key send nothing", 1, Connection.sent.size());
    }

    @Test
    public void sendThisUrlBySms() throws Exception {
        ((BrowserCanvas) DisplayManager.getCurrentScreen()).openUrl(false, "http://www.example.com/", 0);
        PinyinInputScreen bar = UiTheme.contentPanel;
        Emu.waitFor("the page", () -> "http://www.example.com/".equals(bar.getInput()) && !bar.isAnimating() && bar.isIdle());
        // The count is taken from here, since the first test has already sent one message.
        int sent = Connection.sent.size();
        Emu.keys("191"); // link menu, 9 "send URL", 1 "this page"
        Emu.waitFor("the send dialog", () -> dialog() != null);
        Emu.keys("###55501");
        toChoices(dialog());
        Emu.key(Emu.FIRE);
        Emu.waitFor("the message", () -> Connection.sent.size() == sent + 1);
        assertEquals("sms://55501", lastSms()[0]);
        assertTrue(lastSms()[1], lastSms()[1].indexOf("http://www.example.com/") >= 0);
    }
}
