/*
 * Mutable state made of a position, four lengths, four distances and a 4 by 64 table. The
 * constructor allocates the arrays once, and reset clears them in place so the same object can be
 * reused.
 */
package unnamed;

/**
 * ModelState
 */
final class ModelState {

    public int position;

    public int[] lengths;

    public int[] distances;

    public int[][] table;

    /**
     * 構造函數
     */
    public ModelState(ArrayUtil owner) {
        this.lengths = new int[4];
        this.distances = new int[4];
        this.table = new int[4][64];
        this.reset();
    } //# ModelState()

    /**
     * reset: clears all fields
     */
    public final void reset() {
        int i;

        this.position = 0;
        ArrayUtil.clear(this.lengths);
        ArrayUtil.clear(this.distances);
        i = 0;
        // Each of the four rows is cleared separately, because clearing the outer array would not
        // touch the ints inside the rows.
        while (i < this.table.length) {
            ArrayUtil.clear(this.table[i]);
            i++;
        }
    } //# reset()

} //# ModelState
