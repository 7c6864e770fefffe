package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.pellanex.xbrowser.Emu;

public class AstroTest {
    @Test
    public void aSignPickedGetsItsReadingAndIsKept() throws Exception {
        AppsPage.open();
        AstroPage astro = AppsPage.tile(AstroPage.class);
        Emu.key(Emu.UP); // from the reading up to the sign
        // Java's % keeps the sign of the left side, so +12 keeps it non-negative; from index 7, (4
        // - 7 + 12) % 12 = 9 presses right.
        int steps = (4 - (Integer) Emu.field(astro, "signIndex") + 12) % 12;
        for (int i = 0; i < steps; i++) {
            Emu.key(Emu.RIGHT); // each press one sign on, round the twelve
        }
        assertEquals("狮子座", ((String[]) Emu.field(astro, "signNames"))[(Integer) Emu.field(astro, "signIndex")]);
        Emu.key(Emu.FIRE); // fetches aid=5
        Emu.waitFor("the reading", () -> AppsPage.record("X_ASTRO_DATA") != null && Emu.field(astro, "animTick").equals(-1));

        AstroData data = AstroData.read();
        // The values are compared in the order of AstroData's fields, whatever their names:
        // version holds the overall index and checksum the summary.
        assertEquals(Arrays.asList("90%", "80%", "85%", "70%", "75%", "金色", "1", "射手座",
                "http://www.example.com/sound/beep.wav", "好运来", "狮子座今日精力充沛。"),
                Arrays.asList(data.version, data.url, data.title, data.author, data.description, data.icon,
                        data.category, data.language, data.region, data.token, data.checksum));
        assertEquals(Arrays.asList("综合指数：90%", "爱情指数：80%", "工作指数：85%", "财运指数：70%", "健康指数：75%",
                "幸运色：\u3000金色", "幸运数字：1", "速配星座：射手座", "开运彩铃：",
                "好运来 -> http://www.example.com/sound/beep.wav", "今日概述：狮子座今日精力充沛。",
                "进入星座频道 -> http://astro.3g.cn/index.aspx?"), AppsPage.texts((ContentPage) Emu.field(astro, "contentPanel")));

        // leaving the apps page keeps the sign; the page built on the next visit starts with it
        Emu.key('3'); // to the browser, with the address input open
        // Closes the address input, so the left soft key opens the main menu.
        Emu.key(Emu.SOFT_RIGHT);
        AppsPage.enterFromMenu();
        // Index 4 is the sign picked above, kept into the page built on this visit.
        assertEquals(4, Emu.field(AppsPage.tile(AstroPage.class), "signIndex"));
    }
}
