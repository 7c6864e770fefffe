/*
 * Shares one preallocated instance of each common runtime exception, thrown as is; their stack
 * traces record where they were created, not where they are thrown.
 */
package unnamed;

public final class Exceptions
{

    public static final IllegalArgumentException illegalArg = new IllegalArgumentException();
    public static final IllegalStateException illegalState = new IllegalStateException();
    public static final RuntimeException runtimeError = new RuntimeException();
    public static final IndexOutOfBoundsException indexOutOfBounds = new IndexOutOfBoundsException();

}
