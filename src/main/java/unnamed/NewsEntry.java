/*
 * Pairs a text string with a url; both start as null.
 */
package unnamed;

public final class NewsEntry
{

    public String text;
    public String url;

    public NewsEntry(FinanceStore financestore)
    {
        text = null;
        url = null;
    }
}
