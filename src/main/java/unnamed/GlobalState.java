/*
 * Holds one static ObjectReader, built with a null argument at class load.
 */
package unnamed;

final class GlobalState
{

    public static ObjectReader defaultState;

    private GlobalState() { }

    static 
    {
        defaultState = new ObjectReader(null);
    }
}
