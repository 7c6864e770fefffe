/*
 * Follows the link and keyword profiles through two starts. On the first start, the built-in
 * profiles fill the home page's link bar and site list. After activation, the update check writes
 * navlink.profile and keyword.profile. The saved profiles replace the stores in use only after
 * activateProfiles and a new loadDefaultProfiles. Private objects are read by field name through
 * Emu.field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.Test;

import com.pellanex.xbrowser.Emu;

public class ProfileTest {
    @Test
    public void theUpdateChecksProfileIsSavedAndInUseFromTheNextStart() throws Exception {
        Emu.start();
        // first start: the built-in profiles fill the home page's link bar and site list
        assertEquals(Arrays.asList("新闻", "天气", "下载"), Arrays.asList(UpdateChecker.keywordStore.keywords).subList(0, 3));
        assertEquals(3, UpdateChecker.navlinkStore.groupCount);
        // The home page object and its site panel's list are private fields, read by reflection.
        Object home = Emu.field(DisplayManager.getCurrentScreen(), "currentScreen");
        ContentPage siteList = (ContentPage) Emu.field(Emu.field(home, "sitePanel"), "linkList");
        assertEquals(Arrays.asList("首页 -> http://wap.example.com/", "新闻 -> http://www.example.com/",
                "图片 -> http://www.example.com/img/logo.png"), AppsPage.texts(siteList).subList(0, 3));

        // the update check after activation saves the profile of the user server's reply (stand-in nav.txt)
        Emu.waitFor("the saved profiles", () -> NavProfile.load("navlink.profile") != null
                && KeywordStore.load("keyword.profile") != null);
        NavProfile saved = NavProfile.load("navlink.profile");
        assertEquals("23", saved.name);
        assertEquals(3, saved.groupCount);
        ListState tab = saved.groups[0];
        assertEquals("首页", tab.name);
        // In ListState, urls holds the link labels and titles holds the addresses, as these
        // asserts show. index is the number of links filled.
        assertEquals(Arrays.asList("Example", "WAP Example"), Arrays.asList(tab.urls).subList(0, tab.index));
        assertEquals("http://wap.example.com/", tab.titles[1]);
        assertEquals("更多", tab.history.title);
        assertEquals(1, tab.history.count);
        assertEquals("网站", tab.history.links[0].label);
        assertEquals(2, tab.history.links[0].count);
        assertEquals("WAP Example", tab.history.links[0].labels[1]);
        assertEquals("首页", UpdateChecker.navlinkStore.groups[0].urls[0]); // not in use before the next start

        // what the exit and the next start's splash screen do
        UpdateChecker.activateProfiles();
        new UpdateChecker().loadDefaultProfiles();
        assertEquals(3, UpdateChecker.navlinkStore.groupCount);
        assertEquals("Example", UpdateChecker.navlinkStore.groups[0].urls[0]);
        assertEquals("http://www.example.com/login.html", UpdateChecker.navlinkStore.groups[2].titles[0]);
        assertEquals(2, UpdateChecker.keywordStore.count);
        assertEquals("示例", UpdateChecker.keywordStore.keywords[0]);
        assertNotNull(UpdateChecker.keywordStore.descriptions[1]);
    }
}
