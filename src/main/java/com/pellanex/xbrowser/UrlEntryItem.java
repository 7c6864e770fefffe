/*
 * One bookmark row: an icon, a scrolling title label and a scrolling URL label below it. The row
 * also keeps its site record and an initial letter derived from the URL. onShow and onHide switch
 * the row between two looks: label colour, label scrolling state and icon alpha. The row's shared
 * icon and colours come from the owning screen.
 */
package com.pellanex.xbrowser;

import unnamed.DisplayManager;
import unnamed.GraphicsContext;
import unnamed.Lifecycle;
import unnamed.Picture;
import unnamed.ScrollingLabel;
import unnamed.SiteRecord;
import unnamed.WidgetContainer;

/**
 * 地址簿条目组件。
 */
final class UrlEntryItem extends WidgetContainer implements Lifecycle {
    private final BookmarkScreen owner;

    private char initial;
    private Picture background;
    private ScrollingLabel titleField;
    private ScrollingLabel urlField;
    private SiteRecord record;

    // 构造方法。
    private UrlEntryItem(BookmarkScreen screen, Picture icon, String title, String url, SiteRecord siteRecord) {
        super(1, 0, 0, 0, 0);

        owner = screen;

        // 创建背景。
        background = new Picture(icon);
        background.setCacheEnabled(true);

        // 计算宽度和高度，并创建标签。
        setSize(DisplayManager.getWidth() - 22, UiTheme.tileSlot0Mode0.getWidth() + UiTheme.tileSlot0Mode8.getWidth() + 12);
        titleField = new ScrollingLabel(1, 8 + icon.getWidth(), 4, getWidth() - 8 - icon.getWidth(), UiTheme.tileSlot0Mode0.getWidth(), true, null, null, null, UiTheme.tileSlot0Mode0, 0, 2, 0, 0, 0);
        urlField = new ScrollingLabel(1, 4, titleField.posY + titleField.getHeight() + 4, getWidth() - 8, UiTheme.tileSlot0Mode8.getWidth(), true, null, null, null, UiTheme.tileSlot0Mode8, 0, 2, 0, 0, 0);

        // 更新内容并添加标签。
        setContent(title, url, siteRecord);
        addChild(titleField);
        addChild(urlField);

        // Calling onHide last gives a new row the highlight colour, reset labels and icon alpha
        // 150.
        onHide();
    }

    // 更新内容。
    static void updateContent(UrlEntryItem item, String title, String url, SiteRecord siteRecord) {
        item.setContent(title, url, siteRecord);
    }

    // 获取首字母。
    static char getInitial(UrlEntryItem item) {
        return item.initial;
    }

    // 获取站点记录。
    static SiteRecord getListener(UrlEntryItem item) {
        return item.record;
    }

    // 更新内容。
    private void setContent(String title, String url, SiteRecord siteRecord) {
        record = siteRecord;

        titleField.setText(title);
        urlField.setText(url);

        initial = '\0';
        String str = url.toLowerCase();
        if (str.length() > 0) {
            int i = str.indexOf("://");
            if (i != -1) str = str.substring(i + 3);
            if (str.startsWith("www") || str.startsWith("wap")) str = str.substring(Math.min(4, str.length()));
            if (str.length() > 0) initial = str.charAt(0);
        }
    }

    // 绘制内容。
    protected final void paintContent(GraphicsContext g) {
        // The owner's empty icon is drawn behind the row only after onShow has set full alpha.
        if (background.getAlpha() == 255) {
            BookmarkScreen.getEmptyIcon(owner).draw(g, 0, 0, 20);
        }
        background.draw(g, 4, 4 + UiTheme.tileSlot0Mode0.getWidth() / 2, 6);
        paintChild(g, titleField);
        paintChild(g, urlField);
    }

    // 隐藏时执行动作。
    public final void onHide() {
        titleField.setColor(BookmarkScreen.getHighlightColor(owner));
        titleField.recalculate();
        titleField.reset();

        urlField.setColor(BookmarkScreen.getHighlightColor(owner));
        urlField.recalculate();
        urlField.reset();

        background.setAlpha(150);
    }

    // 显示时执行动作。
    public final void onShow() {
        titleField.setColor(BookmarkScreen.getBackColor(owner));
        titleField.pause();

        urlField.setColor(BookmarkScreen.getBackColor(owner));
        urlField.pause();

        background.setAlpha(255);
    }

    // 进入时执行动作。
    public final void onEnter() {
    }

    // 离开时执行动作。
    public final void onLeave() {
    }

    UrlEntryItem(BookmarkScreen screen, Picture icon, String title, String url, SiteRecord siteRecord, EmptyMarker2 marker) {
        this(screen, icon, title, url, siteRecord);
    }
}
