package unnamed;

import com.pellanex.xbrowser.UiTheme;

/**
 * URL建议框
 */
public final class UrlSuggestBox extends WidgetContainer implements WidgetListener {
    /** 候选列表 */
    private CandidateList candidateList;
    /** 滚动条 */
    private ScrollBar scrollBar;
    /** 列表宽度 */
    private int listWidth;
    /** 行高 */
    private int rowHeight;
    /** 最大高度 */
    private int maxHeight;

    /**
     * 構造函數
     */
    public UrlSuggestBox(int x, int y, int width) {
        super(1, x, y, width, 0);
        // The list width leaves 12 pixels for the border and the scroll bar.
        this.listWidth = width - 1 - 5 - 6;
        // 列表行高
        this.rowHeight = (UiTheme.tileSlot0Mode8.getWidth() << 1) + 7;
        // Three rows plus a 2-pixel border at the top and bottom; with 23-pixel rows this is 73.
        this.maxHeight = 3 * rowHeight + 2 + 2;
        // 候选列表，(2,2)为左上角
        this.candidateList = new CandidateList(2, 2, width - 2 - 2, rowHeight,
                false, false, 1);
        // The list is built with a 2-pixel inset on all sides, and the scroll bar is placed on the
        // right.
        this.candidateList.setWrap(false);
        this.candidateList.setListener(this);
        this.candidateList.setMargins(0, 10, 10, 0, 0);
        addChild(candidateList);
        // 滚动条
        this.scrollBar = new ScrollBar(width - 8, 1, 7, rowHeight - 2, false,
                UiTheme.scrollTop, UiTheme.scrollBottom, UiTheme.scrollMiddle);
        this.scrollBar.setVisible(false);
        addChild(scrollBar);
        // 添加默认提示项
        addDefaultHints();
    } //# UrlSuggestBox()

    /**
     * 増加一行项目
     */
    private void addEntry(String title, String url, Picture icon, int tag) {
        LinkItem item = new LinkItem(this, title, url, icon, tag, null);
        this.candidateList.addChild(item);
        item.onHide();
        // Adds the top and bottom borders to the content height. For example, content of 50 gives
        // 54, while content of 100 is capped at maxHeight.
        int h = this.candidateList.getContentHeight() + 4;
        if (h != this.height) {
            this.setSize(this.width, Math.min(h, maxHeight));
        }
    } //# addEntry()

    /**
     * 取得当前文本
     */
    public final String getSelectedText() {
        String s = null;
        // Always reads entry 0, whatever is highlighted, and returns null when the list is empty.
        if (this.candidateList.getChildCount() != 0) {
            LinkItem item = (LinkItem) this.candidateList.getChild(0);
            s = LinkItem.getUrl(item);
        }
        return s;
    } //# getSelectedText()

    /**
     * 为空吗?
     */
    public final boolean isEmpty() {
        boolean is = false;
        if (this.candidateList.getChildCount() == 0) {
            is = true;
        }
        return is;
    } //# isEmpty()

    /**
     * 联想URL
     */
    public final void suggest(String urlHead) {
        candidateList.removeAllChildren();
        if (urlHead != null && urlHead.length() > 0) {
            // 增加.com~
            int i = urlHead.lastIndexOf('.');
            // The prefix ends with a dot when the last dot is its final character. For example,
            // "sina." gets com, net, cn and com.cn. "abc.com." contains "com" and no "cn", so it
            // gets only cn and net.
            if (i == urlHead.length() - 1) {
                if (urlHead.indexOf("com") != -1 && urlHead.indexOf("com.cn") == -1
                        && urlHead.indexOf("cn") == -1) {
                    addEntry(null, urlHead + "cn", UiTheme.pageIcon, 0);
                    addEntry(null, urlHead + "net", UiTheme.pageIcon, 0);
                } else {
                    addEntry(null, urlHead + "com", UiTheme.pageIcon, 0);
                    addEntry(null, urlHead + "net", UiTheme.pageIcon, 0);
                    addEntry(null, urlHead + "cn", UiTheme.pageIcon, 0);
                    addEntry(null, urlHead + "com.cn", UiTheme.pageIcon, 0);
                }
            }
            // 增加www~
            if (urlHead.startsWith("w") && urlHead.length() < 2) {
                addEntry(null, "www.", UiTheme.pageIcon, 0);
                addEntry(null, "wap.", UiTheme.pageIcon, 0);
            }
            if (urlHead.startsWith("ww") && urlHead.length() <= 3) {
                addEntry(null, "www.", UiTheme.pageIcon, 0);
            }
            if ((urlHead.startsWith("www") && urlHead.length() == 3)
                    || (urlHead.startsWith("www.") && urlHead.length() == 4)) {
                addEntry(null, "www.", UiTheme.pageIcon, 0);
            }
            // 增加搜索建议的项
            int[][] result = SiteRecord.search(urlHead);
            if (result != null) {
                for (i = 0; i < result.length; i++) {
                    SiteRecord r = SiteRecord.getRecord(result[i][0]);
                    addEntry(r.getUrl(), r.getKeyword(), r.getIcon() == null ? UiTheme.pageIcon
                            : r.getIcon(), r.getFlags());
                }
            }
        } // if
        // The hints are appended on every call, including for null or empty input, after all other
        // entries.
        addDefaultHints();
    } //# suggest()

    /**
     * 移动选择
     */
    public final boolean navigate(boolean direction) {
        boolean is = false;
        // Moving back is refused at index 0 and returns false, which PinyinInputScreen uses to
        // close the box. Moving forward is always attempted.
        if (direction || candidateList.getSelectedIndex() > 0) {
            candidateList.moveSelection(direction ? true : false);
            is = true;
        }
        return is;
    } //# navigate()

    /**
     * 当前文本
     */
    public final String getCurrentText() {
        LinkItem item = (LinkItem) candidateList.getChild(candidateList.getSelectedIndex());
        return LinkItem.getUrl(item);
    } //# getCurrentText()

    /**
     * 设置尺寸
     */
    public final void setSize(int width3, int height3) {
        super.setSize(width3, height3);
        // The list is inset 2 pixels at the top and bottom, and the scroll bar is 2 pixels shorter
        // than the box.
        this.candidateList.setSize(this.candidateList.getWidth(), height3 - 2 - 2);
        this.scrollBar.setSize(this.scrollBar.getWidth(), height3 - 2);
        // 滚动条
        int contentHeight = this.candidateList.getContentHeight();
        if (contentHeight <= this.candidateList.getHeight()) {
            this.scrollBar.setRange(this.scrollBar.getHeight(), this.scrollBar.getHeight(), 0);
        } else {
            // The bar share follows the visible fraction of the content. For example, with a
            // 69-pixel list, a 71-pixel bar and 138 pixels of content, the share is 69 * 71 / 138
            // = 35 and the range is 69.
            int scrollHeight = this.candidateList.getHeight() * this.scrollBar.getHeight()
                    / contentHeight;
            this.scrollBar.setRange(contentHeight - this.candidateList.getHeight(), scrollHeight, 0);
        }
        // The scroll bar transition is restarted after every resize.
        this.scrollBar.stopTransition();
        this.scrollBar.startTransition(true);
    } //# setSize()

    /**
     * 监听器接口实现
     */
    public final void onWidgetEvent(Widget widget, int event, Object data, int tag) {
        if (widget == this.candidateList) {
            if (event == 261) {
               this.scrollBar.stopTransition();
               // A non-negative tag is a scroll offset for the bar. Tag -1 is passed on to the
               // listener as event 261 without data. Event 260 restarts the bar transition.
               if (tag >= 0) {
                   this.scrollBar.updateOffset(tag);
               }
               if (listener2 != null && tag == -1) {
                   // 通知宿主
                   this.listener2.onWidgetEvent(this, 261, null, 0);
                   return;
               }
           } else if (event == 260) {
               this.scrollBar.startTransition(true);
           }
       } //# if
    } //# onWidgetEvent()

    /**
     * 绘制本控件的边框
     */
    protected final void paintContent(GraphicsContext g) {
        g.setColor(0xffffff);
        // The white fill uses a corner radius of 20, and the grey outline drawn over it uses 18.
        // The children are drawn last.
        g.fillRoundRect(0, 0, width, height, 20, 20);
        g.setColor(0xAAAAAA);
        g.drawRoundRect(0, 0, width, height, 18, 18);
        super.paintContent(g);
    } //# paintContent()

    /**
     * 节拍处理
     */
    protected final boolean onTick() {
        // The box never asks for further ticks.
        return false;
    } //# onTick()

    /**
     * 增加默认提示
     */
    private void addDefaultHints() {
        // 互联网网站
        addEntry("互联网网站", "www.", UiTheme.searchIcon, 0);
        // 手机网站
        addEntry("手机网站", "wap.", UiTheme.searchIcon, 0);
    } //# addDefaultHints()

    /**
     * 列表宽度
     */
    static int getListWidth(UrlSuggestBox v) {
        return v.listWidth;
    }

    /**
     * 行高
     */
    static int getRowHeight(UrlSuggestBox v) {
        return v.rowHeight;
    }

    /**
     * 候选列表
     */
    static CandidateList getCandidateList(UrlSuggestBox v) {
        return v.candidateList;
    }

}
