/*
 * Pairs an integer id with a name, read through static accessors; the constructor taking an
 * EmptyHolder2 ignores that argument and forwards to the private one.
 */
package unnamed;

public final class TaggedValue {
	
    private int id;
    private String name;

    private TaggedValue(final int id, final String name) {
        this.id = id;
        this.name = name;
    }

    static String getName(final TaggedValue taggedValue) {
        return taggedValue.name;
    }

    static int getId(final TaggedValue taggedValue) {
        return taggedValue.id;
    }

    TaggedValue(final int n, final String s, final EmptyHolder2 access) {
        this(n, s);
    }
}
