/*
 * Holds one navigation list's state: a name, a current index, ten url and title slots with a size
 * counter, twenty ConfigEntry objects created up front, and a LinkGroup history.
 */
package unnamed;

public final class ListState
{

    // members
    public String name;
    public int index;
    public String[] urls;
    public String[] titles;
    public int size;
    public ConfigEntry[] entries;
    public LinkGroup history;

    public ListState(final NavProfile profile)
    {
        name = null;
        index = 0;
        urls = new String[10];
        titles = new String[10];
        size = 0;
        entries = new ConfigEntry[20];
        // Each entry is built with this state as its owner, so no slot is ever null after
        // construction.
        for (int i = 0; i < entries.length; i++)
            entries[i] = new ConfigEntry(this);
        history = new LinkGroup(this);
    }

}
