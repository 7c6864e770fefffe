/*
 * Lazily builds a Picture from a copied source: setSource stores a copy and drops the cache, and
 * getCache then calls createValue once, until the next setSource.
 */
package unnamed;

public abstract class CachedModel
{
    protected Picture source = null;
    private Picture cache = null;

    public final void setSource( Picture source )
    {
        if ( source == null )
        {
            throw Exceptions.illegalArg;
        }
        this.source = new Picture( source );
        this.cache = null;
    }

    public final Picture getCache()
    {
        if ( cache == null )
        {
            // If createValue returns null, it runs again on every later call.
            cache = createValue();
        }
        return cache;
    }

    protected abstract Picture createValue();
}
