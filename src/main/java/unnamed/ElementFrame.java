/*
 * Per-element formatting state kept on the WmlPageLoader element stack. A new frame copies index,
 * level, indent, flags, margin, pending, spacing, text and a non-negative count from the frame on
 * top of the stack, so a child starts with its parent's settings, while originX and originY come
 * from the constructor. The static accessors read and write fields of a given frame:
 * getColor/setColor use indent, getTag and getCount return originX and originY,
 * getBgColor/setBgColor use tagIndex, and getBackground/setBackground use count.
 */
package unnamed;

final class ElementFrame {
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

    private ElementFrame(WmlPageLoader loader, int x, int y) {
        tagIndex = -1;
        count = -1;
        text = null;
        closed = false;
        originX = x;
        originY = y;
        // Values are inherited only when the stack is non-empty; the first frame keeps zero
        // defaults, with count -1.
        if (!WmlPageLoader.getElementStack(loader).empty()) {
            ElementFrame other = (ElementFrame) WmlPageLoader.getElementStack(loader).peek();
            index = other.index;
            level = other.level;
            indent = other.indent;
            flags = other.flags;
            margin = other.margin;
            pending = other.pending;
            spacing = other.spacing;
            text = other.text;

            // A parent count of -1 means unset, so the child keeps its own -1.
            if (other.count >= 0) {
                count = other.count;
            }
        }
        // tagIndex and closed are never inherited; each frame starts at -1 and false.
        tagIndex = -1;
        closed = false;
    }

    static int getFlags(ElementFrame state) {
        return state.flags;
    }

    static int getMargin(ElementFrame state) {
        return state.margin;
    }

    static int getColor(ElementFrame state) {
        return state.indent;
    }

    static int getBgColor(ElementFrame state) {
        return state.tagIndex;
    }

    static String getText(ElementFrame state) {
        return state.text;
    }

    /**
     * The EmptyHolder argument is unused; this constructor only exposes the private one within the
     * package.
     */
    ElementFrame(WmlPageLoader loader, int x, int y, EmptyHolder holder) {
        this(loader, x, y);
    }

    static int getTag(ElementFrame state) {
        return state.originX;
    }

    static int getCount(ElementFrame state) {
        return state.originY;
    }

    static boolean isClosed(ElementFrame state) {
        return state.closed;
    }

    static int getBackground(ElementFrame state) {
        return state.count;
    }

    static int setMarker(ElementFrame state, int value) {
        state.index = value;
        return value;
    }

    static int setColor(ElementFrame state, int value) {
        state.indent = value;
        return value;
    }

    static int setFlags(ElementFrame state, int value) {
        state.flags = value;
        return value;
    }

    static int setMargin(ElementFrame state, int value) {
        state.margin = value;
        return value;
    }

    /**
     * resetPending and resetLevel both ignore their argument and always store and return zero.
     */
    static int resetPending(ElementFrame state, int ignored) {
        state.pending = 0;
        return 0;
    }

    static int setSpacing(ElementFrame state, int value) {
        state.spacing = value;
        return value;
    }

    static int setBgColor(ElementFrame state, int value) {
        state.tagIndex = value;
        return value;
    }

    static int setBackground(ElementFrame state, int value) {
        state.count = value;
        return value;
    }

    static int addFlags(ElementFrame state, int value) {
        // ORs the value into flags and returns the combined result, so bits accumulate and are
        // never cleared here.
        return state.flags |= value;
    }

    /**
     * Ignores the argument; through these accessors a frame can be marked closed but never
     * reopened.
     */
    static boolean setClosed(ElementFrame state, boolean ignored) {
        state.closed = true;
        return true;
    }

    static String setText(ElementFrame state, String value) {
        state.text = value;
        return value;
    }

    static int incrementIndex(ElementFrame state, int ignored) {
        // Pre-increments, so the returned value is the new index.
        return ++state.index;
    }

    static int resetLevel(ElementFrame state, int ignored) {
        state.level = 0;
        return 0;
    }

    static int getIndex(ElementFrame state) {
        return state.index;
    }

    static int getLevel(ElementFrame state) {
        return state.level;
    }

}
