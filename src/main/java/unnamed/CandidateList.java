package unnamed;

/**
 * Scrolling list of widgets laid out one after another, down or (horizontal) across, with one
 * selected item that is kept in view.
 * <p>
 * Events to the listener: 261 with param -1 when the selection changes and 261 with the scroll
 * offset (0 or more) while the list scrolls, 260 when a move has finished scrolling, and 16385
 * on the next tick after items are added or removed.
 */
public class CandidateList extends WidgetContainer {
    private boolean horizontal;
    private boolean wrap;
    private int scrollSteps;
    private int gap;
    private int leadMargin;
    private int leadKeep;
    private int trailMargin;
    private int trailKeep;
    private int selectedIndex = -1;
    private int scrollOffset;
    private SplineMotion scrollMotion;
    private boolean contentChanged;

    /**
     * @param horizontal items run from left to right instead of top to bottom
     * @param wrap       moving past either end goes on at the other end
     * @param steps      ticks a scroll takes to reach its target; 1 is nearly at once
     */
    public CandidateList(int x, int y, int width, int height, boolean horizontal, boolean wrap, int steps) {
        super(1, x, y, width, height);
        this.horizontal = horizontal;
        this.wrap = wrap;
        scrollSteps = Math.max(1, steps);
    }

    /**
     * Sets the gap between items, the margins before the first and after the last item, and how
     * far the selected item is kept from the leading and trailing edge of the view.
     */
    public final void setMargins(int gap, int leadMargin, int leadKeep, int trailMargin, int trailKeep) {
        this.gap = gap;
        this.leadMargin = leadMargin;
        this.leadKeep = leadKeep;
        this.trailMargin = trailMargin;
        this.trailKeep = trailKeep;
        layoutItems();
    }

    public final void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public synchronized void addChild(Widget child) {
        super.addChild(child);
        contentChanged();
    }

    public synchronized void insertChild(Widget child, int index) {
        super.insertChild(child, index);
        // Shifted so that the same widget stays selected; -1 never matches, as index is 0 or more.
        if (selectedIndex >= index) {
            selectedIndex++;
        }
        contentChanged();
    }

    /**
     * Removing the selected item selects the one that takes its place, or the new last one.
     */
    public synchronized void removeChild(Widget child) {
        // Looked up before removal; afterwards the child is no longer found.
        int index = indexOfChild(child);
        super.removeChild(child);
        if (index < selectedIndex) {
            selectedIndex--;
        } else if (index == selectedIndex) {
            // Cleared first, so setSelectedIndex neither returns early on the same index nor calls
            // onHide and onLeave on the removed widget.
            selectedIndex = -1;
            if (getChildCount() > 0) {
                setSelectedIndex(Math.min(index, getChildCount() - 1));
            }
        }
        contentChanged();
    }

    public synchronized void removeAllChildren() {
        // Unlike removeChild, this sends no 16385 event.
        selectedIndex = -1;
        super.removeAllChildren();
        scrollOffset = 0;
        layoutItems();
    }

    /**
     * -1 while nothing is selected.
     */
    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Selects the item, scrolls it into view and tells the old and new item (when they are
     * Lifecycle items) with onHide and onLeave, and onShow and onEnter.
     */
    public final void setSelectedIndex(int index) {
        // -1 throws as well, so this cannot clear the selection.
        if (index < 0 || index >= getChildCount()) {
            throw Exceptions.indexOutOfBounds;
        }
        if (index == selectedIndex) {
            return;
        }
        Widget old = selectedIndex >= 0 ? getChild(selectedIndex) : null;
        // Set before the callbacks, so they already see the new index.
        selectedIndex = index;
        if (old instanceof Lifecycle) {
            ((Lifecycle) old).onHide();
            ((Lifecycle) old).onLeave();
        }
        Widget item = getChild(index);
        if (item instanceof Lifecycle) {
            ((Lifecycle) item).onShow();
            ((Lifecycle) item).onEnter();
        }
        if (listener2 != null) {
            listener2.onWidgetEvent(this, 261, item, -1);
        }
        scrollTo(index);
        releaseBuffer();
    }

    /**
     * Moves the selection one item forward (down or right) or back; at the ends it wraps or stays.
     */
    public final void moveSelection(boolean forward) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        int index = selectedIndex + (forward ? 1 : -1);
        // With nothing selected, both directions pick item 0.
        if (selectedIndex < 0) {
            index = 0;
        } else if (index < 0 || index >= count) {
            if (!wrap) {
                return;
            }
            index = forward ? 0 : count - 1;
        }
        setSelectedIndex(index);
    }

    /**
     * Length of all items with gaps and margins along the list's direction.
     */
    public final int getContentHeight() {
        // The margins count once and the gap only between items: 3 items of 40 with gap 5 and
        // margins 10 + 10 give 150.
        int length = leadMargin + trailMargin;
        for (int i = 0; i < children2.size(); i++) {
            Widget item = (Widget) children2.get(i);
            length += (horizontal ? item.getWidth() : item.getHeight()) + (i > 0 ? gap : 0);
        }
        return length;
    }

    public final int getScrollOffset() {
        return scrollOffset;
    }

    protected boolean onTick() {
        boolean changed = false;
        if (scrollMotion != null) {
            // The offset is taken from the motion before layoutItems below places the items with
            // it.
            if (scrollMotion.getCurrentX() != scrollOffset) {
                scrollOffset = scrollMotion.getCurrentX();
                if (listener2 != null) {
                    listener2.onWidgetEvent(this, 261, null, scrollOffset);
                }
            }
            if (scrollMotion.isDone()) {
                // 260 comes after the last 261 offset event of this scroll.
                removeChild((Ticker) scrollMotion);
                scrollMotion = null;
                if (listener2 != null) {
                    listener2.onWidgetEvent(this, 260, null, 0);
                }
            }
            changed = true;
        }
        if (layoutItems()) {
            changed = true;
        }
        if (contentChanged) {
            contentChanged = false;
            if (listener2 != null) {
                listener2.onWidgetEvent(this, 16385, null, 0);
            }
        }
        return changed;
    }

    private int viewLength() {
        return horizontal ? width : height;
    }

    /**
     * Starts scrolling so that the item keeps its distances from the edges of the view.
     */
    private void scrollTo(int index) {
        int start = leadMargin;
        for (int i = 0; i < index; i++) {
            Widget item = (Widget) children2.get(i);
            start += (horizontal ? item.getWidth() : item.getHeight()) + gap;
        }
        Widget item = (Widget) children2.get(index);
        int end = start + (horizontal ? item.getWidth() : item.getHeight());
        int target = scrollOffset;
        // Moves only as far as needed: with a view of 100, offset 0, an item from 250 to 290 and
        // trailKeep 10, the target is 200.
        if (start - leadKeep < target) {
            target = start - leadKeep;
        } else if (end + trailKeep > target + viewLength()) {
            target = end + trailKeep - viewLength();
        }
        // When the content is shorter than the view, this gives 0.
        target = Math.max(0, Math.min(target, getContentHeight() - viewLength()));
        // A running scroll is dropped; the new one starts from the current offset, so nothing
        // jumps.
        if (scrollMotion != null) {
            removeChild((Ticker) scrollMotion);
            scrollMotion = null;
        }
        if (target != scrollOffset) {
            scrollMotion = new SplineMotion(1, 2, scrollOffset, 0, target, 0, scrollSteps, 0.0F, 0.0F);
            addChild((Ticker) scrollMotion);
        } else if (listener2 != null) {
            listener2.onWidgetEvent(this, 260, null, 0);
        }
    }

    private void contentChanged() {
        layoutItems();
        contentChanged = true;
    }

    /**
     * Places the items along the list's direction at the current scroll offset; returns whether
     * any item moved.
     */
    private boolean layoutItems() {
        // Not clamped while scrolling, so a running motion is not cut short; the first layout
        // after it ends clamps.
        if (scrollMotion == null) {
            scrollOffset = Math.max(0, Math.min(scrollOffset, getContentHeight() - viewLength()));
        }
        boolean moved = false;
        // Only the coordinate along the list is set; the other one is left as it is.
        int pos = leadMargin - scrollOffset;
        for (int i = 0; i < children2.size(); i++) {
            Widget item = (Widget) children2.get(i);
            if (horizontal) {
                moved |= item.posX != pos;
                item.posX = pos;
                pos += item.getWidth() + gap;
            } else {
                moved |= item.posY != pos;
                item.posY = pos;
                pos += item.getHeight() + gap;
            }
        }
        return moved;
    }
}
