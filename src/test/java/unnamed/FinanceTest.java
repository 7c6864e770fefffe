/*
 * Opens the finance tile, picks the second index from its menu, and waits until the quotes and the
 * chart are stored. It checks the stored news item, chart URL and quote fields, the tile's
 * selected index, status text, chart list and picture. It then moves down to the news item and
 * fires it to open the linked page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.pellanex.xbrowser.Emu;

public class FinanceTest {
    @Test
    public void anIndexPickedFromTheMenuGetsItsQuotesChartAndNews() throws Exception {
        AppsPage.open();
        FinanceWidget finance = AppsPage.tile(FinanceWidget.class);
        Emu.key(Emu.FIRE); // the index name opens the menu of seven indices
        // One DOWN from the menu's first entry picks the second, so selectedIndex reads 1
        // afterwards.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE); // 深指, code sz
        // Done once the chart record exists and spinnerFrame is back at -1.
        Emu.waitFor("the quotes and the chart", () -> AppsPage.record("X_FINANCE_PIC") != null
                && Emu.field(finance, "spinnerFrame").equals(-1));

        FinanceStore store = FinanceStore.load();
        assertEquals(1, store.count);
        // The url field holds the news headline and the text field holds its link.
        assertEquals("深指小幅下跌", store.accounts[0].url);
        assertEquals("http://www.example.com/", store.accounts[0].text);
        assertEquals("http://www.example.com/img/chart.png", store.baseCurrency);
        assertEquals(1, store.recordCount);
        ItemRecord quote = store.records[0];
        // The quote's fields in order are the code, the name, the now, yesterday, open, high and
        // low prices.
        assertEquals(Arrays.asList("399001", "深证成指", "10000.50", "10050.00", "10040.00", "10080.00", "9980.00"),
                Arrays.asList(quote.stockId, quote.stockName, quote.nowPrice, quote.yesToday, quote.openPrice,
                        quote.maxPrice, quote.minPrice));

        assertEquals(1, Emu.field(finance, "selectedIndex"));
        // The status text shows the quote's now price.
        assertEquals("10000.50", Emu.field(finance, "statusText"));
        ContentPage chart = (ContentPage) Emu.field(finance, "chart");
        assertEquals(Arrays.asList("深指小幅下跌 -> http://www.example.com/"), AppsPage.texts(chart));
        ImageBlock picture = (ImageBlock) Emu.field(finance, "chartSnapshot");
        Emu.waitFor("the chart in the list", () -> picture.getWidth() > 0 && picture.getHeight() > 0);

        Emu.key(Emu.DOWN); // into the list
        // After the first DOWN into the list, up to three more presses until the title shows the
        // news headline.
        for (int i = 0; i < 3 && !"深指小幅下跌".equals(finance.getTitle()); i++) {
            Emu.key(Emu.DOWN);
        }
        assertEquals("深指小幅下跌", finance.getTitle());
        Emu.key(Emu.FIRE);
        // Firing the headline opens its link; the page's title confirms that the right page
        // loaded.
        Emu.waitFor("the news page", () -> "Example 示例".equals(AppsPage.pageTitle()));
    }
}
