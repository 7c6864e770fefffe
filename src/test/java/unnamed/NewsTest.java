/*
 * Fires the news tile's empty list to fetch the feed and waits until the feed and its picture are
 * stored. It checks the stored sections, the list texts and the picture. It then opens the second
 * headline in the background through the item menu, checks that the home screen's active tab is on
 * that link, and opens the first headline directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.pellanex.xbrowser.BrowserCanvas;
import com.pellanex.xbrowser.Emu;
import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.XBrowser;

public class NewsTest {
    @Test
    public void theFeedFillsTheThreeSectionsAHeadlineOpensInTheBackgroundAndOpens() throws Exception {
        AppsPage.open();
        NewsWidget news = AppsPage.tile(NewsWidget.class);
        Emu.key(Emu.FIRE); // the empty list fetches
        // Done once the picture record exists and animFrame is back at -1.
        Emu.waitFor("the news and its picture", () -> AppsPage.record("X_NEWS_PIC") != null
                && Emu.field(news, "animFrame").equals(-1));

        NewsData data = NewsData.load();
        // The headline field holds the picture's URL.
        assertEquals("http://www.example.com/img/logo.png", data.headline);
        assertEquals(2, data.topNews.count);
        assertEquals("WAP 新闻", data.topNews.titles[1]);
        assertEquals("http://wap.example.com/", data.topNews.urls[1]);
        assertEquals(1, data.localNews.count);
        assertEquals("频道新闻", data.localNews.keys[0]);
        assertEquals(1, data.hotNews.count);
        assertEquals("示例网站", data.hotNews.names[0]);
        ContentPage list = (ContentPage) Emu.field(news, "list");
        // Each section header is followed by its items, shown as "title -> url".
        assertEquals(Arrays.asList("头条新闻", "头条：示例新闻 -> http://www.example.com/", "WAP 新闻 -> http://wap.example.com/",
                "图片新闻", "图片新闻 -> http://www.example.com/", "新闻频道", "频道新闻 -> http://www.example.com/",
                "导航", "示例网站 -> http://www.example.com/"), AppsPage.texts(list));
        ImageBlock picture = (ImageBlock) Emu.field(news, "imageView");
        Emu.waitFor("the picture in the list", () -> picture.getWidth() > 0 && picture.getHeight() > 0);

        // The widget title follows the focused item, which starts on the first headline.
        assertEquals("the first headline has the focus", "头条：示例新闻", news.getTitle());
        Emu.key(Emu.DOWN);
        Emu.key('1'); // the item's menu: open in the background
        // The menu is ready for keys only once the alert popup owns the screen.
        Emu.waitFor("the item menu", () -> DisplayManager.getCurrentScreen().getOwner() == UiTheme.alertPopup);
        // The second menu entry is the background open.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        // The private browserScreen field is read through Emu.field; its home screen's active tab
        // shows the link opened in the background.
        BrowserCanvas browser = (BrowserCanvas) Emu.field(XBrowser.self, "browserScreen");
        Emu.waitFor("a tab on the item's link", () -> "http://wap.example.com/".equals(
                ((PageController) Emu.field(browser.homeScreen, "activeTab")).getCurrentUrl()));
        // Back to the first headline; firing it opens its page directly, checked by the page
        // title.
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.waitFor("the headline's page", () -> "Example 示例".equals(AppsPage.pageTitle()));
    }
}
