package unnamed;

/**
 * Inherited layout state for one open element during page parsing; static accessors let the loader
 * read and change it.
 */
final class ParseState {
    private int originX;

    private int originY;

    private int indent;

    private int margin;

    private int flags;

    private int pending;

    private int index;

    private int level;

    private int spacing;

    private int tagIndex;

    private int count;

    private String text;

    private boolean closed;

    /**
     * A new state copies its values from the top of the loader's element stack, so children
     * inherit indent, flags, margin and text; count is taken over only when the parent's is set
     * (not negative).
     */
    private ParseState(WmlPageLoader loader, int x, int y) {
        tagIndex = -1;
        count = -1;
        text = null;
        closed = false;
        originX = x;
        originY = y;
        if (!WmlPageLoader.getElementStack(loader).empty()) {
            ParseState other = (ParseState) WmlPageLoader.getElementStack(loader).peek();
            index = other.index;
            level = other.level;
            indent = other.indent;
            flags = other.flags;
            margin = other.margin;
            pending = other.pending;
            spacing = other.spacing;
            text = other.text;

            if (other.count >= 0) {
                count = other.count;
            }
        }
        // tagIndex and closed are always fresh per element, never inherited.
        tagIndex = -1;
        closed = false;
    }

    static int getFlags(ParseState state) {
        return state.flags;
    }

    static int getMargin(ParseState state) {
        return state.margin;
    }

    static int getIndent(ParseState state) {
        return state.indent;
    }

    static int getTagIndex(ParseState state) {
        return state.tagIndex;
    }

    static String getText(ParseState state) {
        return state.text;
    }

    /**
     * The holder argument only selects this constructor.
     */
    ParseState(WmlPageLoader loader, int x, int y, EmptyHolder holder) {
        this(loader, x, y);
    }

    static int getOriginX(ParseState state) {
        return state.originX;
    }

    static int getOriginY(ParseState state) {
        return state.originY;
    }

    static boolean isClosed(ParseState state) {
        return state.closed;
    }

    static int getCount(ParseState state) {
        return state.count;
    }

    /**
     * Setters return the stored value so they can be used inside expressions.
     */
    static int setIndex(ParseState state, int value) {
        state.index = value;
        return value;
    }

    static int setIndent(ParseState state, int value) {
        state.indent = value;
        return value;
    }

    static int setFlags(ParseState state, int value) {
        state.flags = value;
        return value;
    }

    static int setMargin(ParseState state, int value) {
        state.margin = value;
        return value;
    }

    /**
     * The argument is ignored; pending always becomes 0.
     */
    static int resetPending(ParseState state, int ignored) {
        state.pending = 0;
        return 0;
    }

    static int setSpacing(ParseState state, int value) {
        state.spacing = value;
        return value;
    }

    static int setTagIndex(ParseState state, int value) {
        state.tagIndex = value;
        return value;
    }

    static int setCount(ParseState state, int value) {
        state.count = value;
        return value;
    }

    /**
     * Returns the combined flags after OR-ing in value.
     */
    static int addFlags(ParseState state, int value) {
        return state.flags |= value;
    }

    static boolean close(ParseState state, boolean ignored) {
        state.closed = true;
        return true;
    }

    static String setText(ParseState state, String value) {
        state.text = value;
        return value;
    }

    static int incrementIndex(ParseState state, int ignored) {
        return ++state.index;
    }

    static int resetLevel(ParseState state, int ignored) {
        state.level = 0;
        return 0;
    }

    static int getIndex(ParseState state) {
        return state.index;
    }

    static int getLevel(ParseState state) {
        return state.level;
    }

}
