/*
 * Base for card pages: a WidgetContainer that also handles keys, with empty hooks, key handlers
 * that consume nothing and abstract startUpdate and stopUpdate.
 */
package unnamed;

public abstract class BaseWidget extends WidgetContainer 
    implements Lifecycle, KeyHandler{

    protected Picture backgroundImage;
    
    protected BaseWidget(int i)
    {
        super(1, 0, 0, 0, i);
    }

    /**
     * Makes this page the buffer's key owner while shown, and onHide clears it; both do nothing
     * without a buffer.
     */
    public void onShow()
    {
        if (buffer != null)
        {
            buffer.setOwner((KeyHandler) this);
        }
    }

    public void onHide()
    {
        if (buffer != null)
        {
            buffer.setOwner((KeyHandler) null);
        }
    }

    public boolean onKeyPress(int i)
    {
        return false;
    }

    public boolean onKeyUp(int i)
    {
        return false;
    }

    public boolean onKeyDown(int i)
    {
        return false;
    }

    public void onEnter()
    {
	}

    public void onLeave()
    {
	}

    public String getTitle()
    {
        return "";
    }

    public String getSubtitle()
    {
        return "";
    }

    public abstract void startUpdate();

    public abstract void stopUpdate();

}
