/*
 * Holds a low and a high bound, a size and an initially empty item list; the static accessors read
 * these fields from the given instance.
 */
package unnamed;

public final class Bucket
{

    public Bucket(int i, int j, int k)
    {
        low = i;
        high = j;
        size = k;
        items = new ObjectList();
    }

    static int getSize(Bucket bucket)
    {
        return bucket.size;
    }

    static int getHigh(Bucket bucket)
    {
        return bucket.high;
    }

    static int getLow(Bucket bucket)
    {
        return bucket.low;
    }

    static ObjectList getItems(Bucket bucket)
    {
        return bucket.items;
    }

    private int low;
    private int high;
    private int size;
    private ObjectList items;
}
