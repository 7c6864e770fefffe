/*
 * Paints one download-history row built from an UpdateInfo entry: the file name from the entry's
 * summary, a type icon chosen by extension, a status icon and a detail line. The detail line is
 * formatted by DownloadScreen from the entry's timestamp. All images come from the owning
 * DownloadScreen, and the row is exactly as large as its highlight image. The Lifecycle callbacks
 * drive the pressed flag, which switches background and text colour in paintContent. Static
 * helpers let other classes swap the status icon and read the icons and entry.
 */
package com.pellanex.xbrowser;

import unnamed.GraphicsContext;
import unnamed.Lifecycle;
import unnamed.Picture;
import unnamed.TextUtil;
import unnamed.UpdateInfo;
import unnamed.WidgetContainer;

final class HistoryEntryItem extends WidgetContainer implements Lifecycle {

    private final DownloadScreen owner;                     // 外部类引用
    private String title;                // 文件名称
    private String detailText;           // 详细信息
    private UpdateInfo entry;                 // 条目信息
    private Picture typeIcon;           // 类型图标
    private Picture statusIcon;         // 状态图标
    private boolean pressed;            // 选中状态
    private HistoryEntryItem(DownloadScreen news, UpdateInfo newsEntry) {
        // Taking the highlight image's size makes the row match either background drawn in
        // paintContent.
        super(1, 0, 0, DownloadScreen.getHighlightImage(news).getWidth(), DownloadScreen.getHighlightImage(news).getHeight());
        this.owner = news;
        this.pressed = false;
        this.entry = newsEntry;

        // Each row starts with the start icon until setStatusIcon replaces it. The name below is
        // the text after the last '/', or the whole summary when there is none ("a/b/song.mp3"
        // gives "song.mp3"), cut to the image width minus 60.
        this.statusIcon = DownloadScreen.getStartIcon(news);

        // 文件名取最后一个 '/' 之后的部分
        final String newsHistoryEntry = newsEntry.summary.substring(newsEntry.summary.lastIndexOf('/') + 1);

        // 缩短文件名以适配宽度
        this.title = TextUtil.ellipsize(UiTheme.tileSlot1Mode0, newsHistoryEntry,
            DownloadScreen.getHighlightImage(news).getWidth() - 36 - 24, "..");

        // 根据扩展名设置类型图标
        String s = this.entry.summary.toLowerCase();
        // The extension is compared in lower case, so "clip.3GP" counts as video; with no '.' the
        // whole lower-cased summary is compared and normally falls through to the other icon.
        String ext = s.substring(s.lastIndexOf('.') + 1);

        if (ext.equals("mpg") || ext.equals("rmvb") || ext.equals("avi")
            || ext.equals("mov") || ext.equals("3gp")) {
            this.typeIcon = DownloadScreen.getVideoIcon(news);                       // 视频
        } else if (ext.equals("mp3") || ext.equals("wav") || ext.equals("mid")
            || ext.equals("wma")) {
            this.typeIcon = DownloadScreen.getMusicIcon(news);                       // 音频
        } else if (ext.equals("jpeg") || ext.equals("jpg") || ext.equals("bmp")
            || ext.equals("png") || ext.equals("gif")) {
            this.typeIcon = DownloadScreen.getPicIcon(news);                       // 图片
        } else if (ext.equals("exe") || ext.equals("app") || ext.equals("sis")
            || ext.equals("sisx") || ext.equals("jar")) {
            this.typeIcon = DownloadScreen.getAppIcon(news);                       // 应用
        } else {
            this.typeIcon = DownloadScreen.getOtherIcon(news);                      // 其他
        }

        // The detail line comes from DownloadScreen.formatSize applied to the entry's timestamp.
        this.detailText = DownloadScreen.formatSize(news, newsEntry.timestamp);
    }

    /**
     * Pressed rows use the background image with black text, others the highlight image with white
     * text; the title, detail and both icons sit at fixed offsets, with the status icon at x 162
     * whatever the row width.
     */
    protected final void paintContent(GraphicsContext canvas) {
        // 绘制背景（根据选中状态）
        if (pressed) {
            DownloadScreen.getBgImage(owner).draw(canvas, 0, 0, 20);
        } else {
            DownloadScreen.getHighlightImage(owner).draw(canvas, 0, 0, 20);
        }

        // 设置文字颜色：选中时黑色，否则白色
        canvas.setColor(pressed ? 0 : 0xFFFFFF);

        // 绘制文件名
        if (this.title != null) {
            UiTheme.tileSlot1Mode0.drawString2(canvas, title, 36, 6, 0x14);
        }

        // 绘制详细信息
        if (this.detailText != null) {
            UiTheme.tileSlot0Mode8.drawString2(canvas, detailText, width - 8, height - 7, 0x28);
        }

        // 绘制类型图标
        if (this.typeIcon != null) {
            typeIcon.draw(canvas, 14, 16, 3);
        }

        // 绘制状态图标
        if (this.statusIcon != null) {
            statusIcon.draw(canvas, 162, 6, 3);
        }
    }

    /**
     * onShow marks the row pressed and onHide clears it, so the look in paintContent follows these
     * two callbacks; onEnter and onLeave change nothing.
     */
    @Override
    public final void onHide() {
        this.pressed = false;
    }

    @Override
    public final void onShow() {
        this.pressed = true;
    }

    @Override
    public final void onEnter() {
    }

    @Override
    public final void onLeave() {
    }

    /**
     * Package-visible entry point; the EmptyMarker2 argument is not used.
     */
    HistoryEntryItem(DownloadScreen news, UpdateInfo newsEntry, EmptyMarker2 access) {
        this(news, newsEntry);
    }

    /**
     * Returns its argument so a caller can store and pass on the same icon in one expression.
     */
    static Picture setStatusIcon(HistoryEntryItem item, Picture statusIcon) {
        item.statusIcon = statusIcon;
        return statusIcon;
    }

    static Picture getTypeIcon(HistoryEntryItem item) {
        return item.typeIcon;
    }

    static Picture getStatusIcon(HistoryEntryItem item) {
        return item.statusIcon;
    }

    static UpdateInfo getEntry(HistoryEntryItem item) {
        return item.entry;
    }
}
