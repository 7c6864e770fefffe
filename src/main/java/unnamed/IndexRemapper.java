/*
 * Replaces the masked bits of a packed int with a table entry, shifted by 24: with mask 0xFF000000
 * and table[2] = 5, 0x02001234 becomes 0x05001234.
 */
package unnamed;

public final class IndexRemapper
{
    private int mask;
    private int inverseMask;
    private int[] table;
    private int shift;

    public IndexRemapper( int mask, int[] table )
    {
        this.mask = mask;
        this.inverseMask = ~mask;
        this.table = table;
        this.shift = 24;
    }

    public final int remap( int packed )
    {
        int slot = ( packed & mask ) >>> shift;
        int index;
        return ( index = table[slot] ) << shift | ( packed & inverseMask );
    }
}
