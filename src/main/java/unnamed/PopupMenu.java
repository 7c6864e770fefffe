/*
 * Implements a numbered pop-up menu widget whose rows are CandidateWord entries, where a code of
 * -1 marks a separator row. Callers fill it with addItem and size it with layoutItems, which also
 * records the anchor point and opening direction. When hasPendingTransition runs, it places the
 * menu on screen, builds the cached translucent images, starts the reveal motion and selects the
 * first enabled row. onTick advances the reveal and row-scroll motions and finishes showing or
 * hiding, while onKeyPress moves the selection, opens submenus, activates rows by key or digit,
 * and starts the closing motion. Selection changes, submenu openings and activations are reported
 * through listener2 as numbered events, and submenus link back through parent2 so that activating
 * a leaf row hides the whole chain.
 */
package unnamed;

public final class PopupMenu extends AbstractWidget
{
    /**
     * Rows in display order, each a CandidateWord; a row whose code is -1 is a separator with no
     * text, shortcut or submenu.
     */
    private ObjectList items;

    /**
     * Menu that lists this one as a submenu, set by that menu's addItem; closeSubmenu climbs these
     * links.
     */
    private PopupMenu parent2;

    /**
     * Number printed before the first non-separator row and matched against digit keys.
     */
    private int baseNumber;

    /**
     * Count of non-separator rows, used to number the next label.
     */
    private int itemCount;

    /**
     * Index of the committed selected row.
     */
    private int selected;

    /**
     * Target row of a selection move; while scroller runs it differs from selected, and
     * paintContent uses it for the inverted colours.
     */
    private int nextIndex;

    /**
     * Animates selectedOffset from the old row's offset to the new row's offset when wrapAround is
     * false; null when no scroll is running.
     */
    private SplineMotion scroller;

    /**
     * When true, selection moves jump at once; it also selects motion mode 1 instead of 7 for the
     * reveal animation.
     */
    private boolean wrapAround;

    private int paddingX = 8;

    private int paddingY = 4;

    private int itemGap = 6;

    private int columnGap = 6;

    private int arrowWidth = 6;

    private TextMetrics font;

    private TextMetrics markFont;

    private int selectedColor;

    private int markColor;

    /**
     * When true, the row at nextIndex is drawn in the inverted colour instead of colouring rows by
     * their enabled state.
     */
    private boolean highlightSelected;

    /**
     * Values strictly between 0 and 100 draw the background from a cached translucent image; any
     * other value fills it solid.
     */
    private byte backgroundAlpha = 66;

    private int backgroundColor;

    private int borderColor5;

    /**
     * Cached translucent background built in hasPendingTransition; it is cleared whenever rows
     * change, so it is rebuilt at the new size.
     */
    private Picture backgroundImage2;

    private Picture header;

    private byte overlayAlpha = 66;

    private int overlayColor;

    /**
     * Cached translucent bar drawn behind the selected row, 8 pixels narrower than the menu and 2
     * pixels shorter than a row.
     */
    private Picture overlay2;

    private int separatorColor = 8421504;

    private int textColor = 12763842;

    /**
     * Vertical distance in pixels from the first row's top to the selected row, taken from
     * itemOffset or, while it runs, from scroller.
     */
    private int selectedOffset;

    /**
     * X of the shortcut box column relative to the menu's left edge; layoutItems sets it only when
     * some row has a shortcut.
     */
    private int markOffset;

    /**
     * Side length of a shortcut box: the mark font's height plus 2.
     */
    private int markSize;

    /**
     * X of the submenu arrow relative to the menu's left edge.
     */
    private int arrowX;

    private int anchorX;

    private int anchorY;

    /**
     * Opening direction: 8193 opens above the anchor, 8194 below it, 8195 to its left and 8196 to
     * its right; hasPendingTransition may flip it to the opposite side when the menu does not fit.
     */
    private int state8;

    /**
     * Reveal motion for opening or closing; its current X or Y gives how much of the menu is
     * visible. It is null once finished.
     */
    private SplineMotion highlight;

    /**
     * True while highlight is an opening motion and false for a closing one; onTick uses it to
     * choose between showing and hiding.
     */
    private boolean highlightActive;

    /**
     * Key that closes the menu, shared by all instances.
     */
    public static int selectKey = Platform.softKeyLeft;

    public PopupMenu(int baseNumber, TextMetrics font, TextMetrics markFont, int selectedColor, int markColor, boolean highlightSelected, boolean wrapAround, int backgroundColor, int borderColor, byte backgroundAlpha, int overlayColor, byte overlayAlpha, Picture header, int paddingX, int paddingY, int itemGap, int columnGap, int arrowWidth, int separatorColor)
    {
        super(1, 0, 0, 0, 0);
        // Only some of the style arguments are applied; the others get fixed values.
        this.baseNumber = baseNumber;
        this.font = font;
        this.markFont = markFont;
        this.selectedColor = 0;
        this.markColor = 0;
        this.highlightSelected = false;
        this.wrapAround = true;
        this.backgroundColor = backgroundColor;
        borderColor5 = borderColor;
        this.backgroundAlpha = 100;
        this.overlayColor = overlayColor;
        this.overlayAlpha = 100;
        this.header = null;
        this.paddingX = 8;
        this.paddingY = 2;
        this.itemGap = 2;
        this.columnGap = 2;
        this.arrowWidth = arrowWidth;
        this.separatorColor = separatorColor;
        items = new ObjectList();
        itemCount = 0;
        parent2 = null;
        nextIndex = 0;
        selected = 0;
        // The menu opens above the anchor until layoutItems sets another direction.
        state8 = 8193;
    }

    public final void addItem(int code, String text, int weight, PopupMenu menu, boolean flag)
    {
        CandidateWord item;
        int index;
        // A real row must have text that no existing row has and, unless its weight is -1, a
        // shortcut weight that no existing row uses; either clash throws.
        if (code != -1)
        {
            index = 0;
            while (index < items.size() && (CandidateWord.peekCode(item = (CandidateWord)items.get(index)) == -1 || !CandidateWord.peekText(item).equals(text)))
            {
                ++index;
            }
            index = (index == items.size() ? -1 : index);
            if (index != -1)
            {
                throw Exceptions.illegalArg;
            }
            index = 0;
            if (weight == -1)
            {
                index = -1;
            }
            else 
            {
                while (index < items.size() && (CandidateWord.peekCode(item = (CandidateWord)items.get(index)) == -1 || CandidateWord.peekWeight(item) != weight))
                {
                    ++index;
                }
                index = (index == items.size() ? -1 : index);
            }
            if (index != -1)
            {
                throw Exceptions.illegalArg;
            }
            if (menu != null)
            {
                // Linking the submenu back to this menu lets activating a leaf row in the submenu
                // close this menu too.
                menu.parent2 = this;
            }
            // Labels are prefixed with their number: with baseNumber 1 and two numbered rows
            // already present, the text Save becomes 3.Save.
            text = (new StringBuffer()).append(Integer.toString(baseNumber + itemCount)).append(".").append(text).toString();
        }
        else
        {
            // A separator keeps no text, shortcut, submenu or flag.
            text = null;
            weight = -1;
            menu = null;
            flag = false;
        }
        CandidateWord entry = new CandidateWord(this, code, text, weight, menu, flag, null);
        items.add(entry);
        if (code != -1)
        {
            ++itemCount;
        }
        // Dropping the cached images makes hasPendingTransition rebuild them at the size the next
        // layout produces.
        backgroundImage2 = null;
        overlay2 = null;
    }

    public final void clearItems()
    {
        items.clear();
        // Numbering restarts, so the next row is numbered from baseNumber again.
        itemCount = 0;
        backgroundImage2 = null;
        overlay2 = null;
    }

    public final void layoutItems(int x, int y, int direction)
    {
        CandidateWord item;
        // Stores the direction and anchor that hasPendingTransition uses to place the menu.
        state8 = direction;
        anchorX = x;
        anchorY = y;
        int textWidth = 0;
        // Starts with the top and bottom padding plus, when a header exists, its height, one
        // itemGap above and one below the separator line, and the line's single pixel.
        int totalHeight = (paddingY << 1) + (header == null ? 0 : header.getHeight() + (itemGap << 1) + 1);
        boolean hasShortcut = false;
        boolean hasWideShortcut = false;
        boolean hasSubmenu = false;
        markSize = markFont.getWidth() + 2;
        for (int index = 0; index < items.size(); ++index)
        {
            if (CandidateWord.peekCode(item = (CandidateWord)items.get(index)) == -1)
            {
                // A separator takes 3 pixels, the same step that itemOffset and paintContent use.
                totalHeight += 3;
                continue;
            }
            // A real row takes the font height plus itemGap.
            totalHeight += font.getWidth() + itemGap;
            if (font.stringWidth(CandidateWord.peekText(item)) > textWidth)
            {
                textWidth = font.stringWidth(CandidateWord.peekText(item));
            }
            if (CandidateWord.peekWeight(item) != -1)
            {
                hasShortcut = true;
                // A weight with any of its upper 16 bits set needs a second box, which
                // paintContent fills with a # ahead of the character box.
                if ((CandidateWord.peekWeight(item) & -65536) != 0)
                {
                    hasWideShortcut = true;
                }
            }
            if (CandidateWord.peekSource(item) != null)
            {
                hasSubmenu = true;
            }
        }
        // Width example: textWidth 60, paddingX 8, markSize 10, columnGap 2, one plain shortcut
        // and a submenu with arrowWidth 6 give 60 + 16 + 12 + 8 = 96.
        int totalWidth = textWidth + (paddingX << 1) + (hasShortcut ? (hasWideShortcut ? 2 : 1) * (markSize + columnGap) : 0) + (hasSubmenu ? arrowWidth + columnGap : 0);
        if (header != null)
        {
            totalWidth = Math.max(totalWidth, header.getWidth() + paddingX + paddingX);
        }
        if (hasShortcut)
        {
            // Shortcut boxes start one column gap after the widest text; with the numbers above,
            // the offset is 8 + 60 + 2 = 70.
            markOffset = paddingX + textWidth + columnGap;
        }
        // The arrow sits against the right padding; with the numbers above, 96 - 8 - 6 = 82.
        arrowX = totalWidth - paddingX - arrowWidth;
        // Height example: paddingY 2, no header, font height 12, itemGap 2, two rows and one
        // separator give 4 + 14 + 14 + 3 = 35.
        setSize(totalWidth, totalHeight);
    }

    protected final boolean hasPendingTransition()
    {
        // A menu with no items cannot be shown; findEnabledIndex needs at least one enabled
        // item.
        if (items.size() == 0)
        {
            throw Exceptions.illegalArg;
        }
        else if (buffer != null)
        {
            // Placement runs only when buffer is set; the cached images, reveal motion and
            // selection below are prepared either way.
            switch (state8)
            {
            case 8193: 
                // Opening above: with anchorY 100 and height 35 the top is at 65; with anchorY 20
                // there is no room, so the menu flips to open downward from the anchor.
                if ((anchorY - height) < 0)
                {
                    state8 = 8194;
                    posY = anchorY;
                }
                else
                {
                    posY = (anchorY - height);
                }
                // The menu extends right from the anchor unless that would pass the display's
                // right edge; in that case it extends left.
                posX = ((anchorX + width) > DisplayManager.getWidth() ? (anchorX - width) : anchorX);
                break;

            case 8194: 
                if ((anchorY + height) > DisplayManager.getHeight())
                {
                    state8 = 8193;
                    posY = (anchorY - height);
                }
                else
                {
                    posY = anchorY;
                }
                posX = ((anchorX + width) > DisplayManager.getWidth() ? (anchorX - width) : anchorX);
                break;

            case 8195: 
                // When the menu does not fit to the left of the anchor it switches to opening
                // right.
                if ((anchorX - width) < 0)
                {
                    state8 = 8196;
                    posX = anchorX;
                }
                else
                {
                    posX = (anchorX - width);
                }
                // Sideways menus put the anchor at the middle of the first row, and are pulled up
                // to 5 pixels above the bottom edge when they would overflow it.
                posY = anchorY - (itemGap + font.getWidth()) / 2;
                if ((posY + height) > DisplayManager.getHeight())
                {
                    posY = (DisplayManager.getHeight() - height - 5);
                }
                break;

            case 8196: 
                if ((anchorX + width) > DisplayManager.getWidth())
                {
                    // When the menu is too wide to open right, an anchor in the right half flips
                    // it to open left, kept at least 5 pixels from the left edge; any other anchor
                    // pins it 5 pixels from the right edge.
                    if (anchorX > (DisplayManager.getWidth() / 2))
                    {
                        state8 = 8195;
                        posX = Math.max(5, anchorX - width);
                    }
                    else
                    {
                        posX = (DisplayManager.getWidth() - width - 5);
                    }
                }
                else
                {
                    posX = anchorX;
                }
                posY = anchorY - (itemGap + font.getWidth()) / 2;
                if ((posY + height) > DisplayManager.getHeight())
                {
                    posY = (DisplayManager.getHeight() - height - 5);
                }
                break;
            }
        }
        // Translucent images are built once per size and reused until addItem or clearItems drops
        // them.
        if (backgroundAlpha > 0 && backgroundAlpha < 100 && backgroundImage2 == null)
        {
            backgroundImage2 = ImageOps.createFilled(width, height, backgroundColor, backgroundAlpha);
        }
        if (overlayAlpha > 0 && overlayAlpha < 100 && overlay2 == null)
        {
            overlay2 = ImageOps.createFilled(width - 8, font.getWidth() + itemGap - 2, overlayColor, overlayAlpha);
        }
        // Any unfinished reveal is replaced, so reopening restarts the animation from zero.
        removeChild(highlight);
        // The opening animation grows from zero to the full height for vertical menus or the full
        // width for sideways ones; onKeyPress runs the same motion in reverse to close.
        highlight = new SplineMotion(1, 0, 0, 0, ((state8 == 8195 || state8 == 8196) ? width : 0), ((state8 == 8193 || state8 == 8194) ? height : 0), wrapAround ? 1 : 7, 0.0F, 0.0F);
        addChild(highlight);
        highlightActive = true;
        // Both selected and nextIndex start at the first enabled row, because searching forward
        // from -1 checks row 0 first.
        selected = (nextIndex = findEnabledIndex(-1, true));
        selectedOffset = itemOffset(selected);
        return true;
    }

    protected final void paintContent(GraphicsContext graphics)
    {
        if (this.items.size() == 0)
        {
            return;
        }
        graphics.setStrokeStyle(0);
        int visibleHeight;
        int visibleWidth;
        int left;
        int top;
        // While a reveal motion runs, only part of the menu is drawn.
        if (highlight != null)
        {
            if (state8 != 8195 && state8 != 8196)
            {
                visibleHeight = Math.min(highlight.getCurrentY(), height);
                visibleWidth = width;
                left = 0;
                // A menu opening upward reveals from its bottom edge, so its visible part grows
                // upward; a downward menu grows from its top. Example: height 35 and motion Y 10
                // give a top of 25.
                if (state8 == 8193)
                {
                    top = height - visibleHeight;
                }
                else
                {
                    top = 0;
                }
            }
            else
            {
                visibleHeight = height;
                visibleWidth = Math.min(highlight.getCurrentX(), width);
                // A left-opening menu grows from its right edge in the same way.
                left = state8 == 8195 ? width - visibleWidth : 0;
                top = 0;
            }
            if (backgroundAlpha > 0 && backgroundAlpha < 100)
            {
                backgroundImage2.drawRegion2(graphics, 0, 0, visibleWidth, visibleHeight, 0, left, top, 20);
            }
            else
            {
                graphics.setColor(backgroundColor);
                graphics.fillRect(left, top, visibleWidth, visibleHeight);
            }
        }
        else
        {
            left = 0;
            top = 0;
            visibleWidth = width;
            visibleHeight = height;
            if (backgroundAlpha > 0 && backgroundAlpha < 100)
            {
                backgroundImage2.draw(graphics, 0, 0, 20);
            }
            else
            {
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 0, visibleWidth, visibleHeight);
            }
        }
        graphics.setColor(borderColor5);
        graphics.drawRect(left, top, Math.max(1, visibleWidth), Math.max(1, visibleHeight));
        // The clip is saved so that the inner clip set during the reveal can be undone at the end.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (highlight != null)
        {
            // During the reveal, rows are clipped to the visible part, 2 pixels inside the border,
            // so text past the revealed edge is hidden.
            graphics.clipRect(left + 2, top + 2, Math.max(0, visibleWidth - 2 - 2), Math.max(0, visibleHeight - 2 - 2));
        }
        int textX = left + paddingX;
        int rowY = top + paddingY;
        if (header != null)
        {
            header.draw(graphics, textX, rowY, 20);
            graphics.setColor(separatorColor);
            // The header is followed by itemGap, a separator line and another itemGap, which
            // matches the header height that layoutItems adds.
            int lineY = rowY + (header.getHeight() + itemGap);
            graphics.drawLine(4, lineY, width - 4, lineY);
            rowY = lineY + (1 + itemGap);
        }
        int rowHeight = itemGap + font.getWidth();
        // The selection bar is drawn before the rows, so the text lands on top of it; the bar sits
        // 1 pixel below the row top at selectedOffset.
        if (overlayAlpha > 0 && overlayAlpha < 100)
        {
            overlay2.draw(graphics, left + 4, rowY + selectedOffset + 1, 20);
        }
        else
        {
            graphics.setColor(overlayColor);
            graphics.fillRect(left + 4, rowY + selectedOffset + 1, width - 8, rowHeight - 2);
        }
        int arrowHeight = arrowWidth << 1;
        for (int index = 0; index < items.size(); ++index)
        {
            CandidateWord item = (CandidateWord)items.get(index);
            int itemX = textX;
            int itemY = rowY;
            if (CandidateWord.peekCode(item) == -1)
            {
                graphics.setColor(separatorColor);
                graphics.drawLine(left + 4, rowY + 1, width - 5, rowY + 1);
                rowY += 3;
            }
            else
            {
                if (highlightSelected)
                {
                    // Subtracting a colour from 16777215 inverts each 8-bit channel; this marks
                    // the row at nextIndex.
                    graphics.setColor(index == nextIndex ? (16777215 - selectedColor) : selectedColor);
                }
                else
                {
                    // Without highlightSelected, enabled rows use selectedColor and all other rows
                    // use textColor.
                    graphics.setColor(CandidateWord.peekUserWord(item) ? selectedColor : textColor);
                }
                // Anchor 6 is Graphics LEFT with VCENTER, so the text is centred on the row's
                // middle.
                font.drawString2(graphics, CandidateWord.peekText(item), itemX, itemY + rowHeight / 2, 6);
                if (CandidateWord.peekWeight(item) != -1)
                {
                    int markX = left + markOffset;
                    // Boxes are centred vertically in the row; for example, rowHeight 14 and
                    // markSize 10 place the box 2 pixels down.
                    int markY = rowY + (rowHeight - markSize) / 2;
                    int color = highlightSelected ? (index == nextIndex ? (16777215 - markColor) : markColor) : markColor;
                    // A weight with its upper bits set first gets a box holding #, and the
                    // character box then moves one column to the right.
                    if ((CandidateWord.peekWeight(item) & -65536) != 0)
                    {
                        graphics.setColor(color);
                        graphics.fillRect(markX, markY, markSize, markSize);
                        graphics.setColor(16777215 - color);
                        markFont.drawChar2(graphics, '#', markX + markSize / 2, rowY + rowHeight / 2, 3);
                        markX += markSize + columnGap;
                    }
                    graphics.setColor(color);
                    graphics.fillRect(markX, markY, markSize, markSize);
                    graphics.setColor(16777215 - color);
                    // The character drawn is the weight's low 16 bits, centred in its box in the
                    // inverted colour.
                    markFont.drawChar2(graphics, (char)CandidateWord.peekWeight(item), markX + markSize / 2, rowY + rowHeight / 2, 3);
                }
                if (CandidateWord.peekSource(item) != null)
                {
                    if (highlightSelected)
                    {
                        graphics.setColor(index == nextIndex ? (16777215 - selectedColor) : selectedColor);
                    }
                    else
                    {
                        graphics.setColor(selectedColor);
                    }
                    // Draws a right-pointing triangle arrowWidth wide and twice as tall, centred
                    // on the row's middle.
                    graphics.fillTriangle(left + arrowX, rowY + rowHeight / 2 - arrowHeight / 2, left + arrowX + arrowWidth, rowY + rowHeight / 2, left + arrowX, rowY + rowHeight / 2 - arrowHeight / 2 + arrowHeight);
                }
                rowY += font.getWidth() + itemGap;
            }
        }
        if (highlight != null)
        {
            // Restores the clip saved before the rows were drawn.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    protected final boolean onTick()
    {
        if (items.size() == 0)
        {
            return false;
        }
        boolean animating = false;
        if (highlight != null)
        {
            // A finished opening motion shows the menu; a finished closing motion hides it.
            if (highlight.isDone())
            {
                removeChild(highlight);
                highlight = null;
                if (highlightActive)
                {
                    onShown();
                    show();
                }
                else
                {
                    WidgetContainer2 screen = buffer;
                    hide();
                    if (parent2 != null)
                    {
                        DisplayManager.markDirty(screen);
                    }
                }
            }
            animating = true;
        }
        if (scroller != null)
        {
            if (scroller.isDone())
            {
                removeChild(scroller);
                scroller = null;
                // When the scroll ends, the move is committed and reported as event 260, here with
                // -1 as the last argument instead of the row's code.
                selected = nextIndex;
                if (listener2 != null)
                {
                    listener2.onWidgetEvent(this, 260, items.get(selected), -1);
                }
            }
            else
            {
                // Until then, the selection bar follows the motion's Y.
                selectedOffset = scroller.getCurrentY();
            }
            animating = true;
        }
        // The result is true while any motion is running.
        return animating;
    }

    public final boolean onKeyPress(int key)
    {
        int action = Platform.mapKey(key);
        // The select soft key or action 2 starts the closing motion and reports event 16385; the
        // other key branches below are then skipped.
        if (key == selectKey || action == 2)
        {
            removeChild(highlight);
            highlight = new SplineMotion(1, 0, (state8 == 8195 || state8 == 8196) ? width : 0, (state8 == 8193 || state8 == 8194) ? height : 0, 0, 0, wrapAround ? 1 : 7, 0.0F, 0.0F);
            addChild(highlight);
            highlightActive = false;
            if (listener2 != null)
            {
                listener2.onWidgetEvent(this, 16385, null, 0);
            }
        }
        else if (action == 1)
        {
            // A scroll that is still running is finished at once and reported, so the search below
            // starts from the row it was heading to.
            if (scroller != null)
            {
                selected = nextIndex;
                removeChild(scroller);
                scroller = null;
                if (listener2 != null)
                {
                    listener2.onWidgetEvent(this, 260, items.get(selected), CandidateWord.peekCode((CandidateWord)items.get(selected)));
                }
            }
            // Action 1 searches backward. A result above selected means the search wrapped past
            // the first row, and the jump is immediate; for example, with enabled rows 0, 2 and 3
            // and selected 0, the result is 3.
            nextIndex = findEnabledIndex(selected, false);
            if (nextIndex > selected)
            {
                selected = nextIndex;
                selectedOffset = itemOffset(selected);
                if (listener2 != null)
                {
                    listener2.onWidgetEvent(this, 260, items.get(selected), CandidateWord.peekCode((CandidateWord)items.get(selected)));
                }
            }
            else if (nextIndex < selected)
            {
                // A normal step back jumps when wrapAround is true and otherwise animates with
                // scroller, which commits in onTick; equal indices mean there is no other enabled
                // row, so nothing changes.
                if (wrapAround)
                {
                    selected = nextIndex;
                    selectedOffset = itemOffset(selected);
                    if (listener2 != null)
                    {
                        listener2.onWidgetEvent(this, 260, items.get(selected), CandidateWord.peekCode((CandidateWord)items.get(selected)));
                    }
                }
                else
                {
                    scroller = new SplineMotion(1, 0, 0, itemOffset(selected), 0, itemOffset(nextIndex), 3, 0.0F, 0.0F);
                    addChild(scroller);
                }
            }
        }
        else if (action == 6)
        {
            if (scroller != null)
            {
                selected = nextIndex;
                removeChild(scroller);
                scroller = null;
                if (listener2 != null)
                {
                    listener2.onWidgetEvent(this, 260, items.get(selected), CandidateWord.peekCode((CandidateWord)items.get(selected)));
                }
            }
            // Action 6 mirrors action 1 but searches forward; a result below selected means the
            // search wrapped past the last row.
            nextIndex = findEnabledIndex(selected, true);
            if (nextIndex < selected)
            {
                selected = nextIndex;
                selectedOffset = itemOffset(selected);
                if (listener2 != null)
                {
                    listener2.onWidgetEvent(this, 260, items.get(selected), CandidateWord.peekCode((CandidateWord)items.get(selected)));
                }
            }
            else if (nextIndex > selected)
            {
                if (wrapAround)
                {
                    selected = nextIndex;
                    selectedOffset = itemOffset(selected);
                    if (listener2 != null)
                    {
                        listener2.onWidgetEvent(this, 260, items.get(selected), CandidateWord.peekCode((CandidateWord)items.get(selected)));
                    }
                }
                else
                {
                    scroller = new SplineMotion(1, 0, 0, itemOffset(selected), 0, itemOffset(nextIndex), 3, 0.0F, 0.0F);
                    addChild(scroller);
                }
            }
        }
        else if (action == 5)
        {
            // Action 5 opens the selected row's submenu the same way activateItem does, but does
            // nothing for a leaf row.
            if (CandidateWord.peekSource((CandidateWord)items.get(selected)) != null)
            {
                PopupMenu submenu = CandidateWord.peekSource((CandidateWord)items.get(selected));
                if (listener2 != null)
                {
                    listener2.onWidgetEvent(this, 16386, submenu, ((CandidateWord)items.get(selected)).getCode());
                }
                submenu.layoutItems(getX() + width - paddingX + 3, getY() + selectedOffset + (itemGap + font.getWidth()) / 2 - 5, 8196);
                submenu.attachTo(DisplayManager.getCurrentScreen(), true, false);
            }
        }
        else if (action == 8 || key == Platform.softKeyLeft)
        {
            // Because selectKey starts as Platform.softKeyLeft, that key reaches this branch only
            // after selectKey has been changed.
            activateItem(selected);
        }
        else
        {
            // For other keys, codes 48 to 57 select the numbered row equal to that digit.
            if (setOpacityInternal(key) != -1)
            {
                try
                {
                    int found = -1;
                    // Example: baseNumber 1 and key 50 give digit 2, which matches the second
                    // non-separator row; rows numbered above 9 cannot be reached by key.
                    int number = baseNumber;
                    int digit = setOpacityInternal(key);
                    CandidateWord item = null;
                    // Items are numbered from baseNumber, separators are skipped
                    for (int index = 0; index < items.size(); index++)
                    {
                        if (CandidateWord.peekCode(item = (CandidateWord)items.get(index)) != -1)
                        {
                            if (number == digit)
                            {
                                found = index;
                                break;
                            }
                            ++number;
                        }
                    }
                    // Only an enabled row is activated, and the selection moves to it first with
                    // event 260.
                    if (found != -1 && item != null && item.isUserWord())
                    {
                        if (selected != found)
                        {
                            selected = found;
                            selectedOffset = itemOffset(selected);
                            if (listener2 != null)
                            {
                                listener2.onWidgetEvent(this, 260, items.get(selected), CandidateWord.peekCode((CandidateWord)items.get(selected)));
                            }
                        }
                        activateItem(found);
                    }
                    // Digit keys are consumed even when no row matches.
                    return true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Every key is reported as handled.
        return true;
    }

    public final boolean onKeyUp(int number)
    {
        return true;
    }

    public final boolean onKeyDown(int number)
    {
        // Key-down events take the same path as onKeyPress.
        return onKeyPress(number);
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

    private void closeSubmenu(PopupMenu menu)
    {
        // Hides the given menu and then each ancestor through parent2, reporting 16385 for each
        // ancestor on this menu's listener; the chain stops at a menu with no parent.
        menu.hide();
        if (menu.parent2 != null)
        {
            if (listener2 != null)
            {
                listener2.onWidgetEvent(menu.parent2, 16385, null, 0);
            }
            closeSubmenu(menu.parent2);
        }
    }

    private int itemOffset(int number)
    {
        // Sums the heights of the rows before number, using the same steps as layoutItems. Example
        // with font height 12, itemGap 2 and rows item, separator, item: itemOffset(2) is 14 + 3 =
        // 17.
        int offset = 0;
        CandidateWord item;
        for (int index = 0; index < number; ++index)
        {
            if (CandidateWord.peekCode(item = (CandidateWord)items.get(index)) == -1)
            {
                offset += 3;
            }
            else
            {
                offset += font.getWidth() + itemGap;
            }
        }
        return offset;
    }

    /**
     * Finds the next enabled, non-separator item in the given direction, wrapping at both ends. If
     * no item is enabled, this throws an illegal argument exception.
     */
    private int findEnabledIndex(int number, boolean forward)
    {
        // Checking first ensures the recursion finds a row within one pass and ends.
        if (!hasEnabledItem())
        {
            throw Exceptions.illegalArg;
        }
        int next;
        // Wrapping puts next one step outside the list, so the recursive call lands on the other
        // end; for example, forward from the last row sets -1, so row 0 is checked next.
        if (forward && number == items.size() - 1)
        {
            next = -1;
        }
        else if (!forward && number == 0)
        {
            next = items.size();
        }
        else
        {
            next = number + (forward ? 1 : -1);
            if (CandidateWord.peekCode((CandidateWord)items.get(next)) != -1 && CandidateWord.peekUserWord((CandidateWord)items.get(next)))
            {
                return next;
            }
        }
        return findEnabledIndex(next, forward);
    }

    private boolean hasEnabledItem()
    {
        for (int index = 0; index < items.size(); ++index)
        {
            CandidateWord item = (CandidateWord)items.get(index);
            // A row counts as enabled when it is not a separator and its user-word flag is set.
            if (CandidateWord.peekCode(item) != -1 && CandidateWord.peekUserWord(item))
            {
                return true;
            }
        }
        return false;
    }

    private static int setOpacityInternal(int number)
    {
        // Maps key codes 48 to 57 to the digits 0 to 9 and any other code to -1.
        return (number == 48) ? 0 : ((number == 49) ? 1 : ((number == 50) ? 2 : ((number == 51) ? 3 : ((number == 52) ? 4 : ((number == 53) ? 5 : ((number == 54) ? 6 : ((number == 55) ? 7 : ((number == 56) ? 8 : ((number == 57) ? 9 : -1)))))))));
    }

    private void activateItem(int number)
    {
        // A row with a submenu opens it to the right of this menu, anchored near this menu's right
        // edge and level with the selected row.
        if (CandidateWord.peekSource((CandidateWord)items.get(number)) != null)
        {
            PopupMenu submenu = CandidateWord.peekSource((CandidateWord)items.get(number));
            if (listener2 != null)
            {
                listener2.onWidgetEvent(this, 16386, submenu, ((CandidateWord)items.get(number)).getCode());
            }
            // Example anchor: a menu at x 10 with width 96 and paddingX 8 gives x = 10 + 96 - 8 +
            // 3 = 101.
            submenu.layoutItems(getX() + width - paddingX + 3, getY() + selectedOffset + (itemGap + font.getWidth()) / 2 - 5, 8196);
            submenu.attachTo(DisplayManager.getCurrentScreen(), true, false);
        }
        else
        {
            // A leaf row reports 16385, hides this menu and its ancestors at once without the
            // closing motion, and then reports 259 with the row and its code.
            if (listener2 != null)
            {
                listener2.onWidgetEvent(this, 16385, null, 0);
            }
            closeSubmenu(this);
            if (listener2 != null)
            {
                listener2.onWidgetEvent(this, 259, items.get(number), CandidateWord.peekCode((CandidateWord)items.get(number)));
            }
        }
    }
}
