/*
 * An abstract widget base. paintContent hands off to drawContent, onTick reports no change, and
 * subclasses supply the drawing and the key handlers. When the parent is a Pane, getX and getY
 * subtract the pane's scroll offsets, and getScrollBar returns that pane.
 */
package unnamed;

public abstract class ScrollablePanel
extends Widget
{
    protected boolean enabled;
    protected boolean pressed;
    private int scrollOffset;

    protected ScrollablePanel( int mode, int width, int height, boolean spare )
    {
        super( mode, 0, 0, width, height );
        enabled = true;
        pressed = false;
        scrollOffset = 0;
    }

    protected void paintContent( GraphicsContext g )
    {
        drawContent( g );
    }

    protected boolean onTick()
    {
        return false;
    }

    public final int getX()
    {
        // A widget at x 100 in a Pane scrolled by 30 reports 70.
        int x = 0;
        if ( parent != null && parent instanceof Pane )
        {
            x = -((Pane) parent).getOffsetX();
        }
        return x + super.getX();
    }

    public final int getY()
    {
        int y = 0;
        if ( parent != null && parent instanceof Pane )
        {
            y = -((Pane) parent).getOffsetY();
        }
        return y + super.getY();
    }

    public final Pane getScrollBar()
    {
        WidgetContainer p;
        if ( ((p = getParent()) instanceof Pane) )
        {
            return (Pane) p;
        }
        return null;
    }

    protected abstract void drawContent( GraphicsContext g );

    public abstract boolean onKeyPress( int keyCode );

    public abstract boolean onKeyUp( int keyCode );

    public abstract boolean onKeyDown( int keyCode );
}
