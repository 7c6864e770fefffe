/*
 * Holds a title, a url and twenty ConfigEntry slots created up front for the given ListState, with
 * count starting at zero.
 */
package unnamed;

public final class LinkGroup
{
    public int count;
    public ConfigEntry links[];
    public String title;
    public String url;

    public LinkGroup(ListState parent)
    {
        count = 0;
        links = new ConfigEntry[20];
        title = null;
        url = null;
        for (int i = 0; i < links.length; i++)
            links[i] = new ConfigEntry(parent);

    }
}
