/*
 * Draws a label inside a three-patch frame and sizes itself around the label's text. setText
 * measures the text against the given width minus 16 pixels of padding: wider text clips the label
 * to that space and gives the bar the full width, while narrower text shrinks the bar to text
 * width plus 16. The label is then centred, one pixel below the middle.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;

/**
 * 標題
 */
public final class TitleBar extends WidgetContainer {
    private ScrollingLabel label;
    private int width3;

    /**
     * 構造函數
     */
    public TitleBar(String s, TextMetrics fontNormal, int width3) {
        super(1, 0, 0, 0, 0);
        this.width3 = width3;
        this.label = new ScrollingLabel(1, 0, 0, 0, 0, true, s, null, null,
                fontNormal, 1, 2, 0,
                0, 0);
        this.label.setOffset(0xffffff);
        this.label.setScrollDelay(50);
        setText(s);
        addChild(this.label);
    } //# TitleBar()

    /**
     * 设置文本
     */
    public final void setText(String s) {
        TextMetrics font = this.label.getFont();
        this.label.setText(s);
        // For example, with width3 = 200, text wider than 184 pixels gets a 184-pixel label in a
        // 200-pixel bar, while 100-pixel text gives a 116-pixel bar.
        if (font.stringWidth(s) > this.width3 - 8 - 8) {
            this.label.setSize(width3 - 8 - 8, font
                    .getWidth());
            setSize(width3, UiTheme.labelFrames[0].getHeight());
        } else {
            this.label.setSize(font.stringWidth(s), font.getWidth());
            setSize(this.label.getWidth() + 8 + 8,
                    UiTheme.labelFrames[0].getHeight());
        }
        // Centring uses the width and height that setSize just set, so it must come after the
        // sizing branch.
        this.label.posX = (width - this.label.getWidth()) / 2;
        this.label.posY = (height - this.label.getHeight()) / 2 + 1;
    } //# setText()

    /**
     * 绘制本控件的背景
     */
    protected final void paintContent(GraphicsContext g) {
        WebUtils.drawThreePatch(g, 0, 2, width, UiTheme.labelFrames, true);
        this.label.paintAt(g, this.label.posX, this.label.posY);
    } //# paintContent()

}
