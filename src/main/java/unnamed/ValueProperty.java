/*
 * Binds a content page to a name resolved against the page's base URL and to an accessor prefix
 * that defaults to "get". It also keeps a list of keyed events added through postEvent.
 */
package unnamed;

import com.pellanex.xbrowser.WebUtils;

public final class ValueProperty {
    public String label;
    public String accessorPrefix;
    public boolean changed;
    public ObjectList events;
    public KeyedValue pendingEvent;
    private final ContentPage owner;

    private ValueProperty(ContentPage c, String name, String prefix) {
        this.owner = c;
        this.label = WebUtils.resolveUrl(name, ContentPage.baseUrlOf(c));
        if (prefix == null) {
            this.accessorPrefix = "get";
        } else {
            this.accessorPrefix = prefix;
        }
        this.events = new ObjectList();
    }

    /**
     * Package-level constructor; the tag argument only selects this overload.
     */
    ValueProperty(ContentPage c, String name, String prefix, EmptyHolder2 tag) {
        this(c, name, prefix);
    }

    static void postEvent(ValueProperty property, String key, Object value) {
        // Each event is wrapped with the owning page and appended in arrival order.
        property.events.add(new KeyedValue(property.owner, key, value, null));
    }
}
