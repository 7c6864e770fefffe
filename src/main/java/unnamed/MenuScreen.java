/*
 * Shows a single row of SelectableItem children with one selected position, slides and fades them
 * with a SplineMotion, and draws the selected item's name above it on a three-patch background.
 * addItem rejects duplicate indices and reflows the whole row. Each frame, onTick drives the
 * animator. When the animator finishes, a positive current x shows the menu with the label
 * enabled, and any other value hides it. Key presses move the selection, reopen the menu, or close
 * it and send event 259 carrying the selected item's index to listener2.
 */
package unnamed;

import com.pellanex.xbrowser.WebUtils;

public final class MenuScreen extends AbstractWidget
{

    /**
     * backgroundColor is kept as the label text colour used in paintContent, and selection starts
     * at the first position.
     */
    public MenuScreen(TextMetrics textRender, int backgroundColor, Picture cursor, Picture bgParts[])
    {
        super(1, 0, 0, 0, 0);
        textRenderer = textRender;
        highlightColor = backgroundColor;
        setCursor(cursor, bgParts);
        selectedIndex = 0;
    }

    /**
     * Both pictures are stored only when picture is non-null, so a null picture keeps the previous
     * pair even if pictures is given. In paintContent, the frames are the three-patch pieces
     * behind the label, and the height of frame 0 sets its vertical offset.
     */
    public final void setCursor(Picture picture, Picture pictures[])
    {
        if (picture == null)
        {
            return;
        } else
        {
            cursorFrames = pictures;
            cursorIcon = picture;
            return;
        }
    }

    /**
     * After the duplicate check, every item is laid out left to right with a 15 px gap. For
     * example, widths 30 and 40 give posX 0 and 45 and a total width of 30 + 15 + 40 = 85. The
     * height is taken from the last item, which the loop leaves in item.
     */
    public final void addItem(int index, String text, Picture picture)
    {
        int selected = -1;
        int _i = 0;
        for (int l = children2.size(); _i < l; _i++)
            if (SelectableItem.getIndex((SelectableItem)children2.get(_i)) == index)
            {
                selected = _i;
                break;
            }

        if (selected != -1)
            throw Exceptions.illegalArg;
        SelectableItem item = new SelectableItem(this, index, text, picture, null);
        addChild(item);
        // lay the items out in a row, 15 pixels apart
        int offset = 0;
        _i = 0;
        for (int l = children2.size(); _i < l; _i++)
        {
            item = (SelectableItem)children2.get(_i);
            item.posX = offset;
            item.posY = 0;
            offset += item.getWidth() + 15;
        }

        // offset includes a trailing gap after the last item, so 15 is taken back off.
        setSize(offset - 15, item.getHeight());
    }

    /**
     * selectedIndex returns to 0, so at least one item must be added again before layoutText or
     * the label painting runs.
     */
    public final void reset2()
    {
        removeAllChildren();
        selectedIndex = 0;
    }

    /**
     * Returns the index the caller gave in addItem, not the item's position in the row.
     */
    public final int layoutText()
    {
        return SelectableItem.getIndex((SelectableItem)children2.get(selectedIndex));
    }

    /**
     * The label is switched off and any running animator is replaced. With true, a new
     * SplineMotion starts and onTick drives it; with false, the menu hides at once with no
     * animation.
     */
    public final void setAnimating(boolean visible)
    {
        showDetail = false;
        removeChild(animator);
        if (visible)
        {
            animator = new SplineMotion(1, 0, -1, 0, -1, -15, 5, 0.0F, 0.0F);
            addChild(animator);
        } else
        {
            hide();
        }
    }

    /**
     * Every item is reset to 15 px above its rest row and made fully transparent before the new
     * animator starts, so onTick can move and fade them from there. Always reports a pending
     * transition.
     */
    protected final boolean hasPendingTransition()
    {
        for (int _i = 0; _i < children2.size(); _i++)
        {
            SelectableItem itemComp = (SelectableItem)children2.get(_i);
            itemComp.posY = -15;
            SelectableItem.getImage(itemComp).setAlpha(0);
        }

        removeChild(animator);
        animator = new SplineMotion(1, 2, 1, -15, 1, 0, 8, 0.0F, 3.75F);
        addChild(animator);
        showDetail = false;
        return true;
    }

    /**
     * Returns true only while an animator exists; the animator is removed and nulled before show()
     * or hide() runs.
     */
    protected final boolean onTick()
    {
        boolean handled = false;
        if (animator != null)
        {
            if (animator.isDone())
            {
                boolean enter = animator.getCurrentX() > 0;
                removeChild(animator);
                animator = null;
                if (enter)
                {
                    showDetail = true;
                    show();
                } else
                {
                    hide();
                }
            } else
            {
                // slide the items and fade them in or out
                boolean enter = animator.getCurrentX() > 0;
                for (int _i = 0; _i < children2.size(); _i++)
                {
                    SelectableItem itemComp = (SelectableItem)children2.get(_i);
                    itemComp.posY = animator.getCurrentY();
                    // On entry the fade completes at 70 percent progress and is capped at 255, so
                    // progress 35 gives 255*35/70 = 127. On exit the fade is linear, so progress
                    // 40 gives 255*60/100 = 153.
                    if (enter)
                        SelectableItem.getImage(itemComp).setAlpha(Math.min(255, (255 * animator.getProgress()) / 70));
                    else
                        SelectableItem.getImage(itemComp).setAlpha((255 * (100 - animator.getProgress())) / 100);
                }

            }
            handled = true;
        }
        return (boolean) (handled);
    }

    /**
     * The label is drawn only after an entrance has finished. Its bubble is 40 px wider than the
     * name, centred horizontally over the selected item and vertically on y = -15, with the name
     * drawn at that same point.
     */
    protected final void paintContent(GraphicsContext g)
    {
        paintChildren(g);
        if (showDetail)
        {
            SelectableItem itemComp = (SelectableItem)children2.get(selectedIndex);
            if (textRenderer != null && SelectableItem.getName(itemComp) != null)
            {
                int labelWidth = textRenderer.stringWidth(SelectableItem.getName(itemComp)) + 40;
                WebUtils.drawThreePatch(g, itemComp.posX + itemComp.getWidth() / 2 - labelWidth / 2, -15 - cursorFrames[0].getHeight() / 2, labelWidth, cursorFrames, true);
                g.setColor(highlightColor);
                textRenderer.drawString2(g, SelectableItem.getName(itemComp), itemComp.posX + itemComp.getWidth() / 2, -15, 3);
            }
        }
    }

    /**
     * Once the base widget declines a key, this method returns true for every key, so no key
     * passes beyond the menu.
     */
    public final boolean onKeyPress(int keyCode)
    {
        boolean handled = super.onKeyPress(keyCode);
        if (handled)
            return handled;
        int gameAction = Platform.getGameAction2(keyCode);
        if (keyCode == Platform.softKeyRight)
        {
            // The right soft key reopens the menu unless isIdle reports true.
            if (!(boolean) (isIdle()))
                setAnimating(true);
        } else
        if (gameAction == 2)
        {
            // The old item is deselected before the position moves, and nothing happens at the
            // first position.
            if (selectedIndex > 0)
            {
                SelectableItem.setSelected((SelectableItem)children2.get(selectedIndex), false);
                selectedIndex--;
                SelectableItem.setSelected((SelectableItem)children2.get(selectedIndex), true);
            }
        } else
        if (gameAction == 5)
        {
            // Stops at the last position, so the selection never wraps.
            if (selectedIndex < children2.size() - 1)
            {
                SelectableItem.setSelected((SelectableItem)children2.get(selectedIndex), false);
                selectedIndex++;
                SelectableItem.setSelected((SelectableItem)children2.get(selectedIndex), true);
            }
        } else
        if (gameAction == 8)
        {
            // The hide starts before the listener hears of it, and the event carries the
            // caller-assigned index of the selected item.
            setAnimating(false);
            if (listener2 != null)
                listener2.onWidgetEvent(this, 259, null,  layoutText());
        }
        return true;
    }

    public final boolean onKeyDown(int keyCode)
    {
        boolean handled = super.onKeyDown(keyCode);
        if (handled)
            return handled;
        // Only keys that Platform.mapKey turns into 2 or 5 are passed on to onKeyPress; all others
        // are swallowed here.
        int mapped = Platform.mapKey(keyCode);
        if (mapped == 2 || mapped == 5)
            return onKeyPress(keyCode);
        else
            return true;
    }

    public final boolean onKeyUp(int keyCode)
    {
        // Every key release is consumed.
        return true;
    }

    protected final void onShown()
    {
    }

    protected final void onHideStart()
    {
    }

    protected final void onHidden()
    {
    }

    protected final void drawContent(GraphicsContext graphics)
    {
    }

    static Picture getCursor(MenuScreen screen)
    {
        // Gives package code access to the private cursor icon.
        return screen.cursorIcon;
    }

    private TextMetrics textRenderer;
    private int highlightColor;
    private Picture cursorIcon;
    private Picture cursorFrames[];
    /**
     * Position in children2, used as the row position rather than as the item's own index.
     */
    private int selectedIndex;
    private SplineMotion animator;
    /**
     * Set only when an entrance animation finishes, and it gates the label drawing in
     * paintContent.
     */
    private boolean showDetail;
}
