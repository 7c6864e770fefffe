/*
 * A list row that paints a background chosen by the owner's state and this row's focus, an
 * optional icon, a title, an "index/total" counter at the right edge, and a scrolling label child.
 * onShow and onHide toggle focus and restart or pause the label. The painted title comes only from
 * setTitle; the constructor's title goes to the label.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;

final class NewsItem extends WidgetContainer implements Lifecycle {

    private Picture icon;

    private ScrollingLabel titleText;

    private int index, total;
    
    private String title;

    private boolean focused;

    private final WeatherWidget owner;

    private NewsItem(WeatherWidget owner, int width, Picture icon, String title,
            int idx, int total) {
        super(1, 0, 0, 0, 0);
        this.owner = owner;

        this.icon = icon;

        this.index = idx;
        this.total = total;

        setSize(width, UiTheme.tileSlot0Mode8.getWidth() + 12);

        // Positions scale from a 240-pixel design width: x = 110 * screenWidth / 240, so a
        // 480-wide screen gives 220.
        titleText = new ScrollingLabel(1, 110 * DisplayManager.getWidth()
                / 240, 6, 0, 0, true, title, null,
                null,UiTheme.tileSlot0Mode8, 1,
                2, 0, 0, 0);
        titleText.setOffset(0xFFFFFF);
        // The label's width comes from a fixed two-character sample string, not from the title.
        int blankW = UiTheme.tileSlot0Mode8.stringWidth("\u4E00\u4E8C");
        titleText.setSize(blankW, UiTheme.tileSlot0Mode8.getWidth());
        addChild(titleText);
        focused = false;
    }

    protected final void paintContent(GraphicsContext g) {
        // The header image is used only for the focused row while the owner's state is 2.
        Picture bg = (focused && WeatherWidget.getState(owner) == 2) ? WeatherWidget
                .getHeaderImage(owner)
                : WeatherWidget.getFooterImage(owner);
        bg.draw(g, 0, 0, 20);

        g.setColor(0xFFFFFF);

        if (icon != null)
            icon.draw(g, 24 * DisplayManager.getWidth() / 240,
                    height / 2, 3);
        UiTheme.tileSlot0Mode8.drawString2(g, (null != title) ? title : "-", 72 * DisplayManager.getWidth()
                / 240, height / 2,
                3);

        StringBuffer content = new StringBuffer();
        content.append(index);
        content.append('/');
        content.append(total);

        UiTheme.tileSlot0Mode8.drawString2(g, content.toString(), width, height / 2, 10);
        
        paintChild(g, titleText);
    }

    protected final boolean onTick() {
        return false;
    }

    public final void onEnter() {

    }

    public final void onLeave() {

    }

    public final void onShow() {
        focused = true;
        titleText.reset();
    }

    public final void onHide() {
        focused = false;
        titleText.pause();
    }
    
    
	NewsItem(WeatherWidget col5, int j, Picture image, String text,
			int i, int length, EmptyHolder2 builder) {
		this(col5, j, image, text, i, length);
	}


	static void setTitle(NewsItem columnInfoItem, String string) {
		columnInfoItem.title = string;		
	}
}
