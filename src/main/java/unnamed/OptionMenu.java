/*
 * Implements a drop-down selector: a one-row box shows the current label, and a separate MenuPanel
 * list opens beneath it. setItems sizes the box on first use and rebuilds the list from the
 * labels. The list reports back through onWidgetEvent: a selection is forwarded to listener2, and
 * a change recomputes the ellipsized footer text that paintContent draws. onKeyPress opens the
 * list next to the box, and setSelected switches to the tinted frames and closes an open list.
 * values and hints are looked up with the list's selected index, so they must line up with labels.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;

public final class OptionMenu extends WidgetContainer implements WidgetListener, KeyHandler,
										 Selectable
{

    private static Picture[] icons;
    /**
     * Tinted frames are built only when the theme supplies dropdown frames at class load;
     * otherwise icons stays null, and paintContent then never reads it.
     */
    static
    {
        if (UiTheme.dropdownFrames != null)
        {
            if (icons == null)
            {
                icons = new Picture[3];
            }
            TintEffect dropdownTint = new TintEffect(1, 0, 10);
            // build tinted icons from the dropdown frames
            for (int i = 0; i < 3; i++)
            {
                dropdownTint.setSource(UiTheme.dropdownFrames[i]);
                icons[i] = dropdownTint.getCache();
            }
        }
    }

    private static int bgColor;
    private static int topColor;
    private static int midColor;
    private static int lowColor;
    private static int borderColor3;
    private static int originOffset;
    private static int padding;
    private static int spacing;
    private boolean useIcons;

    private String title;
    private String[] values;
    private String[] labels;
    private String[] hints;
    private TextMetrics font;
    private MenuPanel list;
    private String footer;
    private int maxWidth;

    static
    {
        bgColor = 0xefefef;
        topColor = 0xe6e6e6;
        midColor = 0x6fff57;
        lowColor = 0x36ff15;
        borderColor3 = 0x2cdb0f;
        originOffset = 0;
        padding = 6;
        spacing = 4;
    }

    public OptionMenu(String title, String[] values, String[] labels, String[] hints,
					  int selectedIndex, TextMetrics font, int maxWidth)
    {
        super(1, 0, 0, 0, 0);
        // flags
        useIcons = false;
        // ensure that labels have been specified
        if (labels == null || labels.length == 0)
        {
            // An empty menu is rejected because the sizing step and the list both index labels[0]
            // and upward.
            throw Exceptions.illegalArg;
        }

        // initialize simple members
        this.title = title;
        this.hints = hints;
        this.font = font;
        this.maxWidth = maxWidth;

        // initialize complex members
        setItems(values, labels, selectedIndex);
    }

    /**
     * Size is computed only while width is 0, so later calls keep the first size. The list,
     * however, is always rebuilt.
     */
    public final void setItems(String[] values, String[] labels, int selectedIndex)
    {
        // store input lists
        this.values = values;
        this.labels = labels;

        // set default size
        if (width == 0)
        {
            // The row is the font value plus spacing on both sides; this same value is also used
            // as the width of the square button area on the right.
            int rowHeight = font.getWidth() + spacing + spacing;

            // compute the maximum label length and its index
            int maxLength = Integer.MIN_VALUE;
            int maxIndex = 0;
            for (int i = 0; i < labels.length; i++)
            {
                // The longest label is chosen by character count, not pixel width; for
                // {"Yes","Cancel"} index 1 is measured.
                if (labels[i].length() > maxLength)
                {
                    maxLength = labels[i].length();
                    maxIndex = i;
                }
            }
            // label width plus leading and trailing padding plus the button area, capped by the maximum width
            int newWidth = Math.min(font.stringWidth(labels[maxIndex]) + padding + padding + rowHeight, maxWidth);
            // set size
            super.setSize(newWidth, rowHeight);
        }

        // discard a previously created list
        if (list != null)
        {
            // The old list is told its transition ended before it is dropped, so a list that is
            // still open is closed first.
            list.onTransitionEnd();
            list = null;
        }

        // create list
        list = new MenuPanel(width, Math.min((font.getWidth() + 4) * labels.length + 4, 100), font);
        list.setListener(this);
        // append list items
        for (int i = 0; i < labels.length; i++)
        {
            list.addItem(labels[i]);
        }
        // select the specified item
        list.selectIndex(selectedIndex);
    }

    public final String getSelectedValue()
    {
        // Precondition: values must be non-null and at least as long as labels, since it is
        // indexed by the list position.
        return values[list.getSelectedIndex()];
    }

    public final String getSelectedHint()
    {
        // Hints are optional; a null or empty array gives null instead of an index error.
        return (hints == null || hints.length == 0) ? null : hints[list.getSelectedIndex()];
    }

    public final void onWidgetEvent(Widget source, int type, Object param1, int param2)
    {
        if (source == list)
        {
            // Event 259 from the list is re-emitted to this menu's own listener as event 260, with
            // this menu as the source.
            if (type == 259)
            {
                // handle selection
                if (listener2 != null)
                {
                    listener2.onWidgetEvent(this, 260, null, 0);
                }
            }
            else
            if (type == 260)
            {
                int idx = list.getSelectedIndex();
                String text = labels[idx];
                // perform ellipsization if necessary
                footer = TextUtil.ellipsize(font, text, width - padding - padding - height, "..");
            }
        }
    }

    public final void setSize(int width, int height)
    {
        super.setSize(width, height);
    }

    protected final void paintContent(GraphicsContext g)
    {
        if (UiTheme.dropdownFrames != null)
        {

        int dropHeight = UiTheme.dropdownFrames[0].getHeight();
        int dropY = (height - dropHeight) / 2;

        // When the menu is selected, the tinted copies built in the static block are drawn instead
        // of the plain theme frames.
        WebUtils.drawThreePatch(g, 0, dropY,
                                width, useIcons ? icons
						: UiTheme.dropdownFrames, true);

        }
        else
        {

        // Fallback drawing: a square button of side height sits on the right, and both halves are
        // split into top and bottom bands.
        int splitY = height / 2;
        int splitX = height;

        // top-left color
        g.setColor(bgColor);
        g.fillRect(0, 0, width - splitX, splitY);
        // bottom-left color
        g.setColor(topColor);
        g.fillRect(0, splitY, width - splitX, height - splitY);
        // top-right color
        g.setColor(midColor);
        g.fillRect(width - splitX, 0, splitX, splitY);
        // bottom-right color
        g.setColor(lowColor);
        g.fillRect(width - splitX, splitY, splitX, height - splitY);

        // border color
        g.setColor(borderColor3);
        // draw frame
        g.drawRect(0, 0, width, height);

        // draw divisor
        g.drawLine(width - splitX, 0, width - splitX, height - 1);

        }

        // draw selection if applicable
        if (footer != null)
        {
            g.setColor(0);
            // The footer is drawn at padding, vertically centered, using anchor 6.
            font.drawString2(g, footer, padding, height / 2, 6);
        }
    }

    public final String getLabel()
    {
        return title;
    }

    /**
     * Sets whether the menu is selected.
     *
     * @param selected indicates whether the menu is selected
     */
    public final void setSelected(boolean selected)
    {
        useIcons = selected;
        // Losing or gaining selection closes a list that is still open, so it does not stay
        // attached after focus moves.
        if (!list.isIdle())
        {
            list.onTransitionEnd();
        }
    }

    public final boolean onKeyPress(int key)
    {
        boolean handled = false;
        int gameAction = Platform.mapKey(key);
        // Opens on code 8 from Platform.mapKey or on the raw key code 53, which is
        // Canvas.KEY_NUM5.
        if (gameAction == 8 || key == 53)
        {
            // open the list if it is not shown yet
            if (list.getBuffer() == null)
            {
                list.posX = getX();
                int y = getY();

                if (parent != null && parent instanceof ContentPage)
                {
                    ContentPage parent2 = (ContentPage)parent;
                    // Inside a scrolling ContentPage, the scroll offset turns content coordinates
                    // into screen coordinates.
                    y -= parent2.getScrollOffset();
                }

                list.posY = y + getHeight() + 2;
                // ensure it doesn't go below view area by moving it up if necessary
                if (list.posY + list.getHeight() > DisplayManager.getHeight())
                {
                    // Flip example: y=250, height 20, list 84, screen 320 gives 272 + 84 = 356 >
                    // 320, so the list moves to 250 - 84 - 2 = 164.
                    list.posY = y - list.getHeight() - 2;
                }
                list.attachTo(buffer, false, false);
            }
            // The key counts as handled even when the list is already open, so it does not travel
            // further.
            handled = true;
        }
        return handled;
    }

    public final boolean onKeyUp(int key)
    {
        // the event is not handled
        return false;
    }

    public final boolean onKeyDown(int key)
    {
        // the event is not handled
        return false;
    }
}
