/*
 * A widget that owns an ordered list of child widgets and paints them in list order, each
 * translated to its own position. Adding or inserting a child gives it this container's buffer as
 * owner and this container as parent; children with a positive period are also registered as
 * tickers. Removal undoes the same steps. With clipping on, painting is limited to the container's
 * bounds and children wholly outside them are skipped. The methods that change the list are
 * synchronized on the container.
 */
package unnamed;

public class WidgetContainer extends Widget {
    private boolean clipping;
    protected ObjectList children2 = new ObjectList();

    public WidgetContainer(int x2, int x, int y, int width, int height) {
        super(x2, x, y, width, height);
        clipping = true;
    }

    protected void paintContent(GraphicsContext g) {
        // The caller's clip is saved first and restored after the children, so the container's
        // clip doesn't carry over into later painting.
        int x2 = g.getClipX();
        int y2 = g.getClipY();
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        if (this.clipping) {
            g.clipRect(0, 0, this.width, this.height);
        }
        paintChildren(g);
        if (this.clipping) {
            g.setClip(x2, y2, width, height);
        }
    }

    protected boolean onTick() {
        return false;
    }

    protected final void paintChildren(GraphicsContext g) {
        ObjectList children3 = this.children2;
        GraphicsContext graphicsContext = g;
        WidgetContainer this2 = this;
        ObjectList children = children3;
        for (int i = 0; i < children.size(); i++) {
            this2.paintChild(graphicsContext, (Widget) children.get(i));
        }
    }

    protected final void paintChild(GraphicsContext g, Widget child) {
        // Child positions are in this container's coordinates; the origin is shifted for the child
        // and then shifted back.
        if (child.visible && (!this.clipping || GraphicsUtil.rectsIntersect(0, 0, this.width, this.height, child.posX, child.posY, child.width, child.height))) {
            int x = child.posX;
            int y = child.posY;
            g.translate(x, y);
            child.renderTo(g);
            g.translate(-x, -y);
        }
    }

    public synchronized void addChild(Widget child) {
        if (child == null) {
            throw Exceptions.illegalArg;
        } else if (this.children2.indexOf(child) != -1) {
            throw Exceptions.illegalArg;
        } else {
            this.children2.add(child);
            WidgetContainer2.setOwnerOf(child, this.buffer);
            child.parent = this;
            if (child.getPeriod() > 0) {
                // The cast expects such a child to be a Ticker; addChild(Ticker) is a separate
                // overload, not a recursive call.
                addChild((Ticker) child);
                child.reset();
            }
        }
    }

    public int indexOfChild(Widget child) {
        if (child != null) {
            return this.children2.indexOf(child);
        }
        throw Exceptions.illegalArg;
    }

    public Widget getChild(int index) {
        // Valid indices run from 0 to size - 1, so an empty list rejects every index.
        if (index >= 0 && index <= this.children2.size() - 1) {
            return (Widget) this.children2.get(index);
        }
        throw Exceptions.indexOutOfBounds;
    }

    public synchronized void insertChild(Widget child, int index) {
        if (child == null) {
            throw Exceptions.illegalArg;
        } else if (index < 0 || index > this.children2.size()) {
            throw Exceptions.indexOutOfBounds;
        } else {
            this.children2.insert(child, index);
            WidgetContainer2.setOwnerOf(child, this.buffer);
            child.parent = this;
            if (child.getPeriod() > 0) {
                addChild((Ticker) child);
                child.reset();
            }
        }
    }

    public synchronized void removeChild(Widget child) {
        if (child == null) {
            throw Exceptions.illegalArg;
        }
        int index = this.children2.indexOf(child);
        if (index == -1) {
            throw Exceptions.illegalArg;
        }
        // The child's back-reference is cleared before the child leaves the list, and its ticker
        // is removed only after the list has changed.
        WidgetContainer2.setOwnerOf(child, null);
        child.parent = null;
        this.children2.removeAt(index);
        removeChild((Ticker) child);
    }

    public synchronized void removeAllChildren() {
        int cnt = this.children2.size();
        // The count is taken beforehand and index 0 is removed on each pass, because the list
        // shrinks every time.
        for (int i = 0; i < cnt; i++) {
            removeChild((Widget) this.children2.get(0));
        }
    }

    public int getChildCount() {
        return this.children2.size();
    }

    /** Counts direct children plus the children of nested containers. */
    public final int countAllChildren() {
        // Nested counts are added recursively; for example, 3 children, one of them a container
        // with 2, give 5.
        int cnt = this.children2.size();
        int count = cnt + 0;
        for (int i = 0; i < cnt; i++) {
            Widget w = (Widget) this.children2.get(i);
            if (w instanceof WidgetContainer) {
                count += ((WidgetContainer) w).countAllChildren();
            }
        }
        return count;
    }

    public final void disableClipping(boolean flag) {
        this.clipping = false;
    }

    public final boolean isClipping() {
        return this.clipping;
    }
}
