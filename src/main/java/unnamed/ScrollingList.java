/*
 * A one-axis carousel that keeps the selected item centred between two shaded edge bands and
 * animates towards a target index. up and down set targetIndex and scrollDirection; onTick then
 * moves offset each tick, updating selectedIndex, until the target sits in the centre slot, and
 * reports event 260 to listener2. setColorFade derives edgeSize, the width of each band, so it
 * runs again whenever the size changes.
 */
package unnamed;

/**
 * 滚动列表，可以上下或者左右滚动
 */
public final class ScrollingList extends Widget {

    /**
     * 0 lays items out left to right; any other value lays them top to bottom.
     */
    private int orientation;
    private int itemSize;
    private TextMetrics font;
    private boolean useFadeImage;
    private int textColor;
    /**
     * Percentage from 0 to 100 applied to baseShadeColor; shadeColor holds the scaled result when
     * no fade image is used.
     */
    private byte shadePercent;
    private int shadeColor;
    private int baseShadeColor;
    private ObjectList items;
    private Picture edgeImage;
    private int edgeSize;
    private int selectedIndex;
    private int targetIndex;
    /**
     * -1 while moving towards lower indices, 1 towards higher ones, 0 when idle.
     */
    private int scrollDirection;
    /**
     * Position of item 0 along the axis; item i starts at offset + i * itemSize, and item k is
     * centred when offset equals edgeSize - k * itemSize.
     */
    private int offset;
    private int fadeStep;

    public ScrollingList(final int id, final int n, final int n2, final int n3, final int n4, final int orientation, final int itemSize, final TextMetrics font, final boolean b) {
        // 除字体外，其余参数均使用固定值
        this(1, 0, 0, 20, 20, 0, 15, font, false, 0, (byte)80);
    }

    private ScrollingList(final int n, final int n2, final int n3, final int n4, final int n5, final int orientation, final int itemSize, final TextMetrics font, final boolean useFadeImage, final int n6, final byte b) {
        super(n, n2, n3, n4, n5);
        this.orientation = orientation;
        this.itemSize = itemSize;
        this.font = font;
        this.useFadeImage = useFadeImage;
        this.textColor = 16777215;
        // Runs after orientation and itemSize are set because edgeSize is derived from them; with
        // the fixed 20 px size and 15 px items, edgeSize becomes (20 - 15) / 2 = 2.
        this.setColorFade(0, (byte)80);
        this.items = new ObjectList();
        this.targetIndex = -1;
        this.selectedIndex = -1;
        this.scrollDirection = 0;
        this.offset = this.edgeSize;
        this.fadeStep = 6;
    }

    public final void setSize(final int n, final int n2) {
        super.setSize(n, n2);
        // Passes the unscaled base colour so the shading is not applied twice, and recomputes
        // edgeSize and the edge image for the new size.
        this.setColorFade(this.baseShadeColor, this.shadePercent);
    }

    protected final boolean onTick() {
        if (this.scrollDirection == -1) {
            // The step is fadeStep pixels with a fade image, otherwise one whole item per tick.
            this.offset += (this.useFadeImage ? this.fadeStep : this.itemSize);
            // The target has arrived once its start reaches the edge band; the offset is then
            // snapped so any overshoot is removed.
            if (this.offset + this.targetIndex * this.itemSize >= this.edgeSize) {
                this.offset = this.edgeSize - this.targetIndex * this.itemSize;
                this.scrollDirection = 0;
                this.selectedIndex = this.targetIndex;
                if (this.listener2 != null) {
                    this.listener2.onWidgetEvent(this, 260, null, this.selectedIndex);
                }
            }
            else {
                // Rounds up while moving towards lower indices: with edgeSize 2, itemSize 15 and
                // offset -7 this is 9 / 15 = 0 plus 1, so item 1 stays selected until the offset
                // reaches 2.
                this.selectedIndex = (this.edgeSize - this.offset) / this.itemSize + (((this.edgeSize - this.offset) % this.itemSize == 0) ? 0 : 1);
            }
            return true;
        }
        if (this.scrollDirection == 1) {
            this.offset -= (this.useFadeImage ? this.fadeStep : this.itemSize);
            // Simplifies to offset + targetIndex * itemSize <= edgeSize, the same arrival point as
            // above, approached from the other side.
            if (this.offset + this.targetIndex * this.itemSize + this.itemSize - 1 <= this.edgeSize + this.itemSize - 1) {
                this.offset = this.edgeSize + this.itemSize - 1 - (this.targetIndex * this.itemSize + this.itemSize - 1);
                this.scrollDirection = 0;
                this.selectedIndex = this.targetIndex;
                if (this.listener2 != null) {
                    this.listener2.onWidgetEvent(this, 260, null, this.selectedIndex);
                }
            }
            else {
                // Rounds down here, so the selection switches as soon as the next item's start
                // reaches the edge band.
                this.selectedIndex = (this.edgeSize - this.offset) / this.itemSize;
            }
            return true;
        }
        return false;
    }

    protected final void paintContent(final GraphicsContext graphicsContext) {
        if (!this.useFadeImage) {
            // Without a fade image the two edge bands are filled first so the items paint over
            // them; with one, the image is drawn last, over the items.
            if (this.orientation == 0) {
                graphicsContext.setColor(this.shadeColor);
                graphicsContext.fillRect(0, 0, this.edgeSize, this.height);
                graphicsContext.fillRect(this.width - this.edgeSize, 0, this.edgeSize, this.height);
            }
            else {
                graphicsContext.setColor(this.shadeColor);
                graphicsContext.fillRect(0, 0, this.width, this.edgeSize);
                graphicsContext.fillRect(0, this.height - this.edgeSize, this.width, this.edgeSize);
            }
        }
        for (int i = 0; i < this.items.size(); ++i) {
            final int n = i * this.itemSize;
            if ((this.orientation == 0) ? (this.offset + n + this.itemSize - 1 < 0 || this.offset + n > this.width) : (this.offset + n + this.itemSize - 1 < 0 || this.offset + n > this.height)) {
                continue;
            }
            final Object value;
            // Anything other than a String is drawn as a Picture; addItem only adds Strings.
            if ((value = this.items.get(i)) instanceof String) {
                final String s = (String)value;
                final boolean fadeEnabled = this.useFadeImage;
                graphicsContext.setColor(this.textColor);
                if (this.orientation == 0) {
                    this.font.drawString2(graphicsContext, s, this.offset + n + this.itemSize / 2, (this.height - this.font.getWidth()) / 2, 17);
                }
                else {
                    this.font.drawString2(graphicsContext, s, this.width / 2, this.offset + n + (this.itemSize - this.font.getWidth()) / 2, 17);
                }
            }
            else {
                final Picture picture = (Picture)value;
                if (this.orientation == 0) {
                    picture.draw(graphicsContext, this.offset + n + this.itemSize / 2, this.height / 2, 3);
                }
                else {
                    picture.draw(graphicsContext, this.width / 2, this.offset + n + this.itemSize / 2, 3);
                }
            }
        }
        if (this.useFadeImage) {
            if (this.orientation == 0) {
                this.edgeImage.draw(graphicsContext, 0, 0, 20);
                this.edgeImage.draw(graphicsContext, this.width, 0, 24);
            }
            else {
                this.edgeImage.draw(graphicsContext, 0, 0, 20);
                this.edgeImage.draw(graphicsContext, 0, this.height, 36);
            }
        }
    }

    public final void setColorFade(final int shadeColor, final byte shadePercent) {
        // Rejects percentages outside 0 to 100 before any field changes.
        if (shadePercent < 0 || shadePercent > 100) {
            throw Exceptions.illegalArg;
        }
        this.shadeColor = shadeColor;
        this.baseShadeColor = shadeColor;
        this.shadePercent = shadePercent;
        if (this.useFadeImage) {
            if (this.edgeImage != null) {
                this.edgeImage = null;
                System.gc();
            }
        }
        else {
            // Scales each RGB channel by the percentage: 0xFF8040 at 80 gives 204, 102 and 51,
            // that is 0xCC6633.
            this.shadeColor = ((shadeColor >> 16 & 0xFF) * shadePercent / 100 << 16 | (shadeColor >> 8 & 0xFF) * shadePercent / 100 << 8 | (shadeColor & 0xFF) * shadePercent / 100);
        }
        if (this.orientation == 0) {
            if (this.useFadeImage) {
                this.edgeImage = ImageOps.createFilled((this.width - this.itemSize) / 2, this.height, shadeColor, shadePercent);
            }
            // Each band is half the space left over by one item, which centres the selected slot.
            this.edgeSize = (this.width - this.itemSize) / 2;
        }
        else {
            if (this.useFadeImage) {
                this.edgeImage = ImageOps.createFilled(this.width, (this.height - this.itemSize) / 2, shadeColor, shadePercent);
            }
            this.edgeSize = (this.height - this.itemSize) / 2;
        }
    }

    public final void setTextColor(final int textColor) {
        this.textColor = textColor;
    }

    public final void addItem(final String s) {
        if (this.scrollDirection != 0) {
            throw Exceptions.illegalState;
        }
        if (s == null) {
            throw Exceptions.illegalArg;
        }
        this.items.add(s);
        // Every add resets the view to the first item in the centre slot.
        this.targetIndex = 0;
        this.selectedIndex = 0;
        this.offset = this.edgeSize;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final Object getSelectedItem() {
        if (this.selectedIndex == -1) {
            return null;
        }
        return this.items.get(this.selectedIndex);
    }

    public final synchronized void up() {
        // Reversing mid-scroll retargets the currently selected item and turns round; otherwise
        // the target moves one lower, and at 0 the call does nothing.
        if (this.scrollDirection == 1) {
            this.targetIndex = this.selectedIndex;
        }
        else if (--this.targetIndex < 0) {
            this.targetIndex = 0;
            return;
        }
        this.scrollDirection = -1;
    }

    public final synchronized void down() {
        if (this.scrollDirection == -1) {
            this.targetIndex = this.selectedIndex;
        }
        else if (++this.targetIndex > this.items.size() - 1) {
            this.targetIndex = this.items.size() - 1;
            return;
        }
        this.scrollDirection = 1;
    }
}
