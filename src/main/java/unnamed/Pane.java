/*
 * Runs a scrolling, focus-tracking container of ScrollablePanel children. The public
 * child-management methods all throw, so children2 is only filled by code that bypasses them. Key
 * presses go first to the selected child; unhandled UP and DOWN move the selection, raising event
 * 514 on deselect and 513 on select. Repeats reuse onKeyPress through the repeating flag. Painting
 * translates the children by offsetX/offsetY, and getX/getY of nested panes subtract the parent
 * pane's offset so that positions match what is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class Pane extends WidgetContainer implements KeyHandler
{
    private boolean needsLayout;
    private int selectedIndex;
    private ScrollablePanel selected;
    
    private int offsetX;
    private int offsetY;

    private boolean repeating;

    public Pane(int mode, int x, int y, int width, int height) {
        super(mode, x, y, width, height);
    }

    protected final boolean onTick() {
        return false;
    }

    public final void addChild(Widget child) {
        throw Exceptions.runtimeError;
    }
    
    public final int indexOfChild(Widget child) {
        throw Exceptions.runtimeError;
    }
    
    public final Widget getChild(int index) {
        throw Exceptions.runtimeError;
    }
    
    public final void insertChild(Widget child, int index) {
        throw Exceptions.runtimeError;
    }
    
    public final void removeChild(Widget child) {
        throw Exceptions.runtimeError;
    }

    public final void removeAllChildren() {
        throw Exceptions.runtimeError;
    }
    
    public final int getChildCount() {
        throw Exceptions.runtimeError;
    }

    public final int getOffsetX() {
        // The stored offset is a translation, so callers get its negation; offsetX = -30 reads as
        // 30.
        return -offsetX;
    }
    
    public final int getOffsetY() {
        return -offsetY;
    }
    
    public final int getX() {
        int pX = 0;

        // Only a Pane parent contributes a scroll offset; other parents add nothing.
        if (parent != null && parent instanceof Pane) {
            Pane parent0 = (Pane) parent;
            pX = -parent0.offsetX;
        }
        if (parent != null) {
            return pX + super.getX();
        }
        return pX + super.getX();
    }
    
    public final int getY() {
        int pY = 0;
        if (parent != null && parent instanceof Pane) {
            Pane parent0 = (Pane) parent;
            pY = -parent0.offsetY;
        }
        int dy = super.getY();
        return pY + dy;
    }

    public final void setColor(int color) {
        super.setColor(color);
        // Setting a color also clears needsLayout.
        needsLayout = false;
    }
    
    
    private void deselect(ScrollablePanel item) {
        if (item == null) {
            return;
        }
        item.pressed = false;
        // selected is cleared without checking that item is the current selection.
        selected = null;
        if (listener2 != null) {
            listener2.onWidgetEvent(this, 514, item, 0);
        }
    }

    private void select(ScrollablePanel item) {
        if (item == null) {
            return;
        }
        selected = item;
        item.pressed = true;
        if (listener2 != null) {
            listener2.onWidgetEvent(this, 513, item, 0);
        }
    }
    
    /**
     * True while the screen holding this pane ignores input.
     */
    private boolean isInputBlocked() {
        return buffer != null && buffer.ignoreInput;
    }

    /**
     * Despite its name, this moves the selection to the previous enabled child; it is the UP
     * action.
     */
    private void selectNext() {
        ScrollablePanel item;
        
        if (children2.size() == 0) {
            throw Exceptions.illegalState;
        }
        if (selected != null) {
            int newIndex = selectedIndex;
            do {
                // Reaching index -1 leaves the selection unchanged, so the first enabled item
                // stays selected.
                if (--newIndex == -1) {
                    return;
                }
                item = (ScrollablePanel) children2.get(newIndex);
            } while (item.enabled == false && newIndex >= 0);
            
            Pane scrollable1 = selected.getScrollBar();
            Pane scrollable2 = ((ScrollablePanel) children2.get(newIndex)).getScrollBar();
            // When focus leaves a child whose scroll bar differs from the target's, that scrolled
            // bar is reset to offset 0.
            if (scrollable1 != scrollable2 && (-scrollable1.offsetX != 0 || -scrollable1.offsetY != 0)) {
                scrollable1.offsetX = 0;
                scrollable1.offsetY = 0;
            }
            
            deselect(selected);
            selectedIndex = newIndex;
        }
        else {
            // With nothing selected, selection starts at child 0, whether or not it is enabled.
            selectedIndex = 0;
        }
        
        if (selectedIndex > children2.size() - 1) {
            if (parent != null) {
                // An out-of-range index passes the move to the parent, which is cast to Pane, so
                // the parent must be one.
                Pane parentScrollable = (Pane) parent;
                parentScrollable.selectNext();
            }
        }
        else {
            select((ScrollablePanel) children2.get(selectedIndex));
        }
    }
    
    
    public final boolean onKeyPress(int keyCode) {
        // bypass if we're blocked
        if (isInputBlocked()) {
            return false;
        }

        // see if the key is handled by content
        boolean res = false;
        if (selected != null) {
            // While onKeyDown is running, the child receives the repeat as onKeyDown rather than
            // as a fresh press.
            if (!repeating) {
                res = selected.onKeyPress(keyCode);
            }
            else {
                res = selected.onKeyDown(keyCode);
            }
        }
        if (res) {
            return res;
        }
        
        boolean eventHandled = false;
        
        switch (keyCode) {
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM5:
            // Digit keys 2, 4, 5, 6 and 8 are not turned into game actions here, so they never
            // move the selection and return false.
            break;
        default:
            switch (Platform.getGameAction2(keyCode)) {
            case Canvas.UP:
                selectNext();
                eventHandled = true;
                break;
            case Canvas.DOWN:
                if (children2.size() == 0)
                {
                    throw Exceptions.illegalState;
                }
                if (selected != null)
                {
                    int newIndex = selectedIndex;
                    ScrollablePanel item;
                    do
                    {
                        if (++newIndex > children2.size() - 1)
                        {
                            // At the last enabled child, DOWN is still reported as handled even
                            // though nothing changes.
                            return true;
                        }
                        item = (ScrollablePanel) children2.get(newIndex);
                    }
                    while (item.enabled == false && newIndex <= children2.size() - 1);
                    
                    deselect(selected);
                    selectedIndex = newIndex;
                }
                else
                {
                    selectedIndex = 0;
                }
                select((ScrollablePanel) children2.get(selectedIndex));
                eventHandled = true;
                break;
            default:
                eventHandled = false;
                break;
            }
            break;
        }
        return eventHandled;
    }
    
    public final boolean onKeyUp(int keyCode) {
        // bypass if we don't have a buffer or have inputs blocked
        if (isInputBlocked() || buffer == null) {
            return false;
        }

        // query the game action; no control keys are handled here
        boolean res = false;
        // This switch always yields false; only the selected child's result is returned.
        switch (Platform.getGameAction2(keyCode)) {
        default:
            res = false;
            break;
        }

        // see if the key is handled by content
        if (selected != null) {
            res = selected.onKeyUp(keyCode);
        }
        return res;
    }
    
    /**
     * Sets the flag only around the call so onKeyPress routes the repeat to onKeyDown; it must be
     * cleared afterwards or later presses would be treated as repeats.
     */
    public final boolean onKeyDown(int keyCode) {
        // bypass if inputs are blocked
        if (isInputBlocked()) {
            return false;
        }

        // call down-action for repeated keys
        boolean res = false;
        repeating = true;
        res = onKeyPress(keyCode);
        repeating = false;
        return res;
    }

    protected final void paintContent(GraphicsContext g) {
        // Local copies shadow the fields for the clip calls below.
        int width = this.width;
        int height = this.height;
        
        // backup clip
        int cx = g.getClipX(),
        cy = g.getClipY(),
        cw = g.getClipWidth(),
        ch = g.getClipHeight()
        ;
        if (isClipping()) {
            g.clipRect(0, 0, width, height);
        }

        // draw children shifted by the scroll offset
        GraphicsContext g2 = g; Pane p = this;
        int x = 0,
        y = 0,
        w = 0,
        h = 0
        ;
        x = g2.getClipX();
        y = g2.getClipY();
        w = g2.getClipWidth();
        h = g2.getClipHeight();
        if (p.isClipping()) {
            g2.clipRect(0, 0, p.width, p.height);
        }
        // The translation must be undone after painting because g is shared with the caller, and
        // any later drawing would be shifted otherwise.
        g2.translate(p.offsetX, p.offsetY);
        p.paintChildren(g2);
        g2.translate(-p.offsetX, -p.offsetY);
        if (p.isClipping()) {
            g2.setClip(x, y, w, h);
        }

        // restore clip
        if (isClipping()) {
            // Both clip saves are restored, so the caller's clip is unchanged when this returns.
            g.setClip(cx, cy, cw, ch);
        }
    }
    
}
