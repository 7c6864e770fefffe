/*
 * Keeps four reusable ImageHeader slots and a count of those in use; clear resets the count and
 * zeroes each slot's width, height and depth instead of reallocating.
 */
package unnamed;

final class FeedBuffer
{

    public FeedBuffer(ArrayUtil arrayutil)
    {
        count = 0;
        entries = new ImageHeader[4];
        for(int i = 0; i < entries.length; i++)
        {
            entries[i] = new ImageHeader(arrayutil);
        }

        clear();
    }

    public final void clear()
    {
        count = 0;
        for(int i = 0; i < entries.length; i++)
        {
            ImageHeader imageheader;
            (imageheader = entries[i]).width = 0;
            imageheader.height = 0;
            imageheader.depth = 0;
        }

    }

    public int count;
    public ImageHeader entries[];
}
