/*
 * Draws an owning TextItem's text as a widget whose width is the given size and whose height is
 * the owner's row height, reading the selection, color, font and hint state through TextItem. When
 * the owner is selected, it first paints a padded highlight. For hinted owners with divider style
 * 0 or 1, it also draws an underline whose stroke depends on the style.
 */
package unnamed;

final class MenuItem extends Widget
{
    private int column;
    private int row;
    private int size;
    private final TextItem owner;
    
    private MenuItem(final TextItem owner, final int n, final int n2, final int n3) {
        super(0, 0, 0, 0, 0);
        this.owner = owner;
        this.column = n;
        this.row = n2;
        // size is also kept as the length of the hint underline drawn in paintContent.
        this.setSize(this.size = n3, TextItem.getRowHeight(owner));
    }
    
    protected final boolean onTick() {
        return false;
    }
    
    protected final void paintContent(final GraphicsContext graphicsContext) {
        if (TextItem.isSelected(this.owner)) {
            graphicsContext.setColor(TextItem.selectedColor);
            // Style 1 pads the highlight by one pixel on each side, and style 2 pads it by two
            // with rounded corners.
            if (TextItem.shadowStyle == 1) {
                graphicsContext.fillRect(-1, -1, this.width + 2, this.height + 2);
            }
            else if (TextItem.shadowStyle == 2) {
                graphicsContext.fillRoundRect(-2, -2, this.width + 4, this.height + 4, 4, 4);
            }
        }
        // When selected, defaultColor is drawn on the highlight. Otherwise, with both
        // altColorEnabled and Settings.nightMode set, one of two fixed colors is chosen by hasHint.
        final int color = TextItem.isSelected(this.owner) ? TextItem.defaultColor : (TextItem.altColorEnabled && Settings.nightMode) ? (TextItem.hasHint(this.owner) ? 2638950 : 4147541) : TextItem.getTextColor(this.owner);
        graphicsContext.setColor(color);
        TextItem.getFont(this.owner).drawStringBox(graphicsContext, TextItem.getText(this.owner), this.column, this.row, 0, 0, 20);
        if (TextItem.showHint && (TextItem.dividerStyle == 0 || TextItem.dividerStyle == 1) && TextItem.hasHint(this.owner)) {
            graphicsContext.setColor(color);
            graphicsContext.setStrokeStyle((TextItem.dividerStyle == 0) ? 0 : 1);
            graphicsContext.drawLine(0, this.owner.getRowHeight() + 1, this.size, TextItem.getRowHeight(this.owner) + 1);
            graphicsContext.setStrokeStyle(0);
        }
    }
    
    /**
     * Forwards to the private constructor; the Sentinel argument is not used.
     */
    MenuItem(final TextItem textItem, final int n, final int n2, final int n3, final Sentinel sentinel) {
        this(textItem, n, n2, n3);
    }
}
