/*
 * Shows the browser history as a list of time-stamped tiles, and lets the user open, delete or
 * recommend an entry or move on to another screen. The constructor reads each SiteRecord carrying
 * flag bit 2 into historyRecords and adds one tile per record in reverse, so list index i maps to
 * record size-1-i throughout. onShow lays out the labels and scroll bar and fills the shared
 * menus. onWidgetEvent keeps labels, date popup and scroll bar in step with the selection and
 * handles menu, dialog and toolbar events. Leaving goes through exitScreen, and pendingCommand is
 * acted on when the toolbar reports event 258; deletions set modified so onHide saves settings.
 */
package com.pellanex.xbrowser;

import java.util.Calendar;
import java.util.Date;

import unnamed.ActionBar;
import unnamed.CandidateList;
import unnamed.ConfirmBar;
import unnamed.DisplayManager;
import unnamed.ImageOps;
import unnamed.ObjectList;
import unnamed.Picture;
import unnamed.PopupDialog;
import unnamed.Platform;
import unnamed.ScrollBar;
import unnamed.Settings;
import unnamed.SiteRecord;
import unnamed.SmsSender;
import unnamed.TextInputField;
import unnamed.TitleBar;
import unnamed.Widget;
import unnamed.WidgetContainer2;
import unnamed.WidgetListener;
import unnamed.HelpDialog;
import unnamed.PopupMenu;

public final class HistoryScreen extends WidgetContainer2 implements WidgetListener {

    private CandidateList historyList;
    private TitleBar titleLabel;           // 上方标签
    private TitleBar dateLabel;            // 下方标签
    private ScrollBar scrollBar;           // 滚动条
    private TitleLabel datePopup;         // 日期标签
    private PopupDialog confirmDialog;     // 删除确认对话框
    private Picture historyIcon;          // 历史记录图标
    private Picture dateIcon;             // 日期图标
    private Picture previewImage;         // 由历史记录图标生成的图片 (60x80)

    private ObjectList historyRecords;     // 带历史标记的记录
    /**
     * Set only when the user picks an entry; the default exit branch hands both to the browser,
     * sending a null URL as an empty string.
     */
    private String selectedUrl;            // 选中的URL
    private int selectedPosition;           // 选中的位置

    private boolean modified = false;      // 是否删除过历史记录
    /**
     * -1 means a plain exit; values below 10000 are menu commands 7 to 10, while 10005 and 10012
     * come from the '0' and '3' keys.
     */
    private int pendingCommand = -1;       // 待处理的命令 ID
    private ConfirmBar recommendDialog;    // 推荐短信弹窗
    private boolean recommendCancelled;    // 右软键关闭推荐弹窗时不发送
    private TextInputField recipientField; // 收件人输入框
    private TextInputField messageField;   // 消息内容输入框

    public HistoryScreen() {
        super(30);
        this.historyIcon = Picture.loadImage("/history_bookmark/icon_history.png");
        this.dateIcon = Picture.loadImage("/history_bookmark/date.png");
        this.previewImage = null;
        super.setEnabled(false);

        this.historyRecords = new ObjectList();
        int index = 0;
        SiteRecord record;
        // Reads records by index until the first null, so the scan stops at the first missing
        // index.
        while ((record = SiteRecord.getRecord(index++)) != null) {
            // 只保留带历史标记的记录
            if ((record.getFlags() & 2) == 2) {
                this.historyRecords.add(record);
            }
        }

        this.pendingCommand = -1;
        this.selectedPosition = 0;

        // The list starts at 90/320 of the screen height: 90 on a 320-pixel screen, 67 on a
        // 240-pixel one.
        int topY = 90 * DisplayManager.getHeight() / 320;
        int listHeight = DisplayManager.getHeight() - topY;
        this.historyList = new CandidateList(0, topY, DisplayManager.getWidth(), listHeight, true, false, 16);
        this.historyList.setListener(this);

        // padding is (list width - 128) / 2, for example 56 on a 240-pixel list, and is passed to
        // setMargins together with 50.
        int padding = (this.historyList.getWidth() - 128) / 2;
        this.historyList.setMargins(50, padding, padding, padding, padding);

        // 逆序添加历史记录项
        Calendar calendar = Calendar.getInstance();
        // Iterates backwards so the last stored record becomes list item 0; every lookup below
        // undoes this with getChildCount()-1-selectedIndex.
        for (int i = this.historyRecords.size() - 1; i >= 0; i--) {
            record = (SiteRecord) this.historyRecords.get(i);
            calendar.setTime(new Date(record.getTime2()));
            // Tile text is hour of day and minute without zero padding, so 9:05 gives "9时5分".
            ShortcutTile item = new ShortcutTile(this, null,
                new StringBuffer().append("").append(calendar.get(11)).append("时").append(calendar.get(12)).append("分").toString(), null);
            this.historyList.addChild(item);
        }

        if (this.historyList.getChildCount() > 0) {
            this.historyIcon = Picture.loadImage("/history_bookmark/icon_history.png");
        }

        if (this.historyIcon != null) {
            // The preview is the history icon passed through ImageOps.reflect at 60 by 80; without
            // an icon it stays null.
            this.previewImage = ImageOps.reflect(this.historyIcon, 60, 80);
        }

        // 创建标题标签
        this.titleLabel = new TitleBar("", UiTheme.tileSlot0Mode8, DisplayManager.getWidth() - 30);
        this.dateLabel = new TitleBar("", UiTheme.tileSlot0Mode8, DisplayManager.getWidth() - 30);

        // 创建滚动条
        this.scrollBar = new ScrollBar(10, 0, DisplayManager.getWidth() - 20, 7, true,
            UiTheme.scrollTop, UiTheme.scrollBottom, UiTheme.scrollMiddle);

        // 根据列表大小设置滚动条
        if (this.historyList.getContentHeight() <= this.historyList.getWidth()) {
            this.scrollBar.setRange(this.scrollBar.getWidth(), this.scrollBar.getWidth(), 0);
        } else {
            this.scrollBar.setRange(this.historyList.getContentHeight() - this.historyList.getWidth(),
                this.scrollBar.getWidth() * this.historyList.getWidth() / this.historyList.getContentHeight(), 0);
        }

        // 创建日期标签
        this.datePopup = new TitleLabel(this, null);
    }

    /**
     * Widgets are added only when there is history, so an empty screen shows just the background,
     * toolbar and menus.
     */
    public final void onShow() {
        setBackground(UiTheme.backgroundImage, 4098);

        // 添加历史记录列表
        if (this.historyList.getChildCount() > 0) {
            addWidget(this.historyList);

            this.titleLabel.posX = (DisplayManager.getWidth() - this.titleLabel.getWidth()) / 2;
            this.titleLabel.posY = UiTheme.toolbar.getHeight() + 6;

            // 滚动条在底部，日期标签和下方标签依次在其上方
            this.scrollBar.posY = DisplayManager.getHeight() - 12;
            this.datePopup.posY = this.scrollBar.posY - this.datePopup.getHeight() - 5;
            this.dateLabel.posY = this.datePopup.posY - this.dateLabel.getHeight() - 6;

            addWidget(this.titleLabel);
            this.dateLabel.posX = (DisplayManager.getWidth() - this.titleLabel.getWidth()) / 2;
            addWidget(this.dateLabel);

            this.datePopup.posX = 19;
            addWidget(this.datePopup);
            addWidget(this.scrollBar);

            // Starts on item 0, which holds the last stored record.
            this.historyList.setSelectedIndex(0);
        }

        UiTheme.toolbar.setTitle("历史");
        UiTheme.toolbar.show(this, false);

        // Menu items are registered by command id; onWidgetEvent acts on ids 7 to 10, 21, 0, 24
        // and 29 when a popup reports them with event 259.
        UiTheme.menuHandler.show(this, null, ActionBar.closeIcon);
        UiTheme.menuPopup.clearItems();
        UiTheme.menuPopup.addItem(5, UiTheme.commandLabels[5], -1, null, false);
        UiTheme.menuPopup.addItem(6, UiTheme.commandLabels[6], -1, null, false);
        UiTheme.menuPopup.addItem(7, UiTheme.commandLabels[7], -1, null, true);
        UiTheme.menuPopup.addItem(8, UiTheme.commandLabels[8], -1, null, true);
        UiTheme.menuPopup.addItem(4, UiTheme.commandLabels[4], -1, null, false);
        UiTheme.menuPopup.addItem(9, UiTheme.commandLabels[9], -1, null, true);
        UiTheme.menuPopup.addItem(1, UiTheme.commandLabels[1], -1, null, false);
        UiTheme.menuPopup.addItem(10, UiTheme.commandLabels[10], -1, null, true);
        UiTheme.menuPopup.addItem(24, UiTheme.commandLabels[24], -1, null, true);
        UiTheme.menuPopup.setListener(this);

        // 设置弹出菜单
        UiTheme.alertPopup.clearItems();
        UiTheme.alertPopup.addItem(0, UiTheme.commandLabels[0], -1, null, true);
        UiTheme.alertPopup.addItem(21, UiTheme.commandLabels[21], -1, null, true);
        UiTheme.alertPopup.addItem(29, UiTheme.commandLabels[29], -1, null, true);
        UiTheme.alertPopup.setListener(this);

        // Input is enabled only now that all widgets and menus are in place; the constructor left
        // it disabled.
        super.setEnabled(true);
    }

    /**
     * Detaches the shared popups first so they stop calling back into this screen. Widget
     * references are then dropped, so showing history again needs a new HistoryScreen.
     */
    public final void onHide() {
        UiTheme.alertPopup.setListener((WidgetListener) null);
        UiTheme.menuPopup.setListener((WidgetListener) null);

        // 清理引用
        historyList = null;
        titleLabel = null;
        dateLabel = null;
        scrollBar = null;
        datePopup = null;
        confirmDialog = null;
        historyIcon = null;
        dateIcon = null;
        previewImage = null;

        // Settings are written only if an entry was deleted.
        if (modified) {
            Settings.save();
        }
        XBrowser.self.CleanupPrevScreen();
    }

    public final void onKeyPressed(int code) {
        // 推荐对话框未关闭时，右软键将其关闭
        if (code == Platform.softKeyRight && recommendDialog != null && !recommendDialog.isIdle()) {
            recommendCancelled = true;
            recommendDialog.onTransitionEnd();
            return;
        }

        int gameAction = Platform.getGameAction2(code);

        // The right soft key exits with pendingCommand unchanged, normally -1, which opens the
        // selected URL or an empty one; '0' and '3' set 10005 and 10012 first.
        if (code == Platform.softKeyRight || code == '0' || code == '3') {
            if (code == '0') {
                this.pendingCommand = 10005;
            } else if (code == '3') {
                this.pendingCommand = 10012;
            }
            exitScreen();
        } else if (code == WebUtils.backKey) {
            if (this.historyRecords.size() > 0) {
                this.confirmDialog = PopupDialog.create("确认从历史记录中删除此项么?", 1,
                    "删除", 2, "取消", 2, this, null, false);
            }
        } else if (gameAction == 8) {
            // 打开选中的历史记录
            if (this.historyRecords.size() > 0) {
                // Maps the list index back to the record: with 5 records, item 0 is record 4. The
                // keyword is used as the URL to open and priority as the position.
                SiteRecord record = (SiteRecord) this.historyRecords.get(this.historyList.getChildCount() - 1 - this.historyList.getSelectedIndex());
                this.selectedUrl = record.getKeyword();
                this.selectedPosition = record.priority;
                exitScreen();
            }
        } else if (gameAction == 2 || gameAction == 5) {
            // Action 5 passes true to moveSelection and action 2 passes false.
            this.historyList.moveSelection(gameAction == 5);
        } else if (code == '#') {
            UiTheme.centerPopup(UiTheme.menuPopup, 8193);
        } else if (code == '1' && this.historyList != null && this.historyList.getChildCount() > 0) {
            // The action popup opens only when the list has items, since its delete and recommend
            // entries read the selected record.
            UiTheme.centerPopupOffset(UiTheme.alertPopup, 8193, 50);
        }
    }

    /**
     * Pointer moves reuse the key mapping, so only actions 2 and 5 change the selection.
     */
    public final void onPointerMoved(int code) {
        int gameAction = Platform.getGameAction2(code);
        if (gameAction == 2 || gameAction == 5) {
            this.historyList.moveSelection(gameAction == 5);
        }
    }

    public final void onWidgetEvent(Widget sender, int event, Object data, int param) {
        if (sender == this.historyList) {
            // Event 261 carries either a scroll offset (param 0 or more) or -1 for a new
            // selection.
            if (event == 261) {
                this.scrollBar.stopTransition();
                if (param >= 0) {
                    this.scrollBar.updateOffset(param);
                    // Centres the date popup over the thumb: bar at x 10, offset 40, thumb 55 and
                    // popup 50 wide give x 52.
                    this.datePopup.posX = this.scrollBar.posX + this.scrollBar.getOffset() + this.scrollBar.getSize() / 2 - this.datePopup.getWidth() / 2;
                }
                if (param == -1) {
                    // For the new selection, the upper label shows the record's URL, the lower
                    // label its keyword and the popup its month and day.
                    SiteRecord record = (SiteRecord) this.historyRecords.get(this.historyList.getChildCount() - 1 - this.historyList.getSelectedIndex());
                    this.titleLabel.setText(record.getUrl());
                    this.titleLabel.posX = (DisplayManager.getWidth() - this.titleLabel.getWidth()) / 2;
                    this.dateLabel.setText(record.getKeyword());
                    this.dateLabel.posX = (DisplayManager.getWidth() - this.dateLabel.getWidth()) / 2;

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date(record.getTime2()));
                    // get(Calendar.MONTH) 返回 0-11，加 1 得到月份
                    TitleLabel.setText(this.datePopup, new StringBuffer().append("").append(calendar.get(2) + 1).append("月").append(calendar.get(5)).append("日").toString());
                }
            } else {
                if (event == 260) {
                    this.scrollBar.startTransition(true);
                } else if (event == 16385) {
                    // 滚动条更新
                    this.scrollBar.setRange(this.historyList.getContentHeight() - this.historyList.getWidth(),
                        this.scrollBar.getWidth() * this.historyList.getWidth() / this.historyList.getContentHeight(),
                        this.historyList.getScrollOffset());
                }
            }
        } else if (sender == UiTheme.toolbar && event == 258) {
            // The toolbar listener is removed first so later toolbar events do not reach this
            // screen; each branch then opens one screen and returns.
            UiTheme.toolbar.setListener((WidgetListener) null);
            // 根据待处理的命令 ID 跳转到相应页面
            if (this.pendingCommand < 10000) {
                if (this.pendingCommand == 8) {
                    XBrowser.self.gotoBrowserScreen(4, null, 0);
                    return;
                } else if (this.pendingCommand == 7) {
                    XBrowser.self.gotoAboutScreen();
                    return;
                } else if (this.pendingCommand == 9) {
                    XBrowser.self.gotoBookmarkScreen();
                    return;
                } else if (this.pendingCommand == 10) {
                    XBrowser.self.gotoHistoryScreen();
                    return;
                } else {
                    // Default path, including -1: opens the browser on selectedUrl, or an empty
                    // string when none was chosen, at selectedPosition.
                    XBrowser.self.gotoBrowserScreen(0, this.selectedUrl == null ? "" : this.selectedUrl, this.selectedPosition);
                    return;
                }
            } else if (this.pendingCommand - 10000 == 5) {
                XBrowser.self.gotoBrowserScreen(1, null, 0);
                return;
            } else if (this.pendingCommand - 10000 == 12) {
                XBrowser.self.gotoBrowserScreen(3, null, 0);
                return;
            }
        } else {
            if (sender == this.confirmDialog && event == 258) {
                // 删除确认对话框
                if (this.confirmDialog.getSelected() == 1) {
                    // The list item at pos and the record at count-1-pos are removed together so
                    // both keep the same reversed order. Clearing flag 2 stops the constructor
                    // filter from picking the record up as history again.
                    int pos = this.historyList.getSelectedIndex();
                    int idx = this.historyList.getChildCount() - pos - 1;
                    SiteRecord r = (SiteRecord) this.historyRecords.get(idx);
                    SiteRecord.removeFlag(r, 2);
                    this.historyRecords.removeAt(idx);
                    this.historyList.removeChild(this.historyList.getChild(pos));
                    // With no records left, both labels are hidden.
                    if (this.historyRecords.size() == 0) {
                        this.titleLabel.setVisible(false);
                        this.dateLabel.setVisible(false);
                    }
                    this.modified = true;
                }
                // The dialog reference is dropped whichever button was chosen.
                this.confirmDialog = null;
                return;
            }
            if (sender == this.recommendDialog && event == 258) {
                // 短信对话框确认事件
                if (!this.recommendCancelled && this.recommendDialog.layoutText() == 1) {
                    SmsSender smsTask = new SmsSender(recommendDialog.getButtonById(8193).getText(), recommendDialog.getButtonById(3).getText());
                    new Thread(smsTask).start();
                }
                this.recommendDialog = null;
                return;
            }
            if (sender instanceof PopupMenu) {
                if (event == 259) {
                    // 菜单项事件 (param = 菜单项命令ID)
                    if (param == 7 || param == 8 || param == 9 || param == 10) {
                        this.pendingCommand = param;
                        exitScreen();
                        return;
                    } else if (param == 21) {
                        // 删除历史记录
                        if (this.historyRecords.size() > 0) {
                            this.confirmDialog = PopupDialog.create("确认从历史记录中删除此项么?",
                                1, "删除", 2, "取消", 2,
                                this, null, false);
                        }
                    } else if (param == 0) {
                        if (this.historyRecords.size() > 0) {
                            SiteRecord r = (SiteRecord) this.historyRecords.get(this.historyList.getChildCount() - 1 - this.historyList.getSelectedIndex());
                            String u = r.getKeyword();
                            // Only entries that WebUtils.isLocalFile accepts are opened, in a new
                            // tab of the browser's home screen; the rest are ignored.
                            if (WebUtils.isLocalFile(u)) {
                                BrowserCanvas gp = XBrowser.self.getBrowserScreen();
                                gp.homeScreen.openTab(u, null);
                            }
                        }
                    } else if (param == 24) {
                        HelpDialog.showHelp(this, 1, 0);
                    } else if (param == 29) {
                        // 好友推荐
                        SiteRecord r = (SiteRecord) this.historyRecords.get(this.historyList.getChildCount() - 1 - this.historyList.getSelectedIndex());
                        if (r != null) {
                            String u = r.getUrl();
                            String t = r.getKeyword();
                            // The dialog is nine tenths of the screen width and 200 high;
                            // recommendCancelled is reset so this new dialog can send.
                            this.recommendDialog = new ConfirmBar(DisplayManager.getWidth() * 9 / 10, 200,
                                "好友推荐", UiTheme.tileSlot1Mode8, null, false, 8, 0xFFFFFF);
                            this.recommendDialog.setListener(this);
                            this.recommendCancelled = false;
                            this.recommendDialog.setColor(0);
                            // 收件人
                            this.recommendDialog.addEditField(0, 4, UiTheme.tileSlot1Mode8.getWidth() + 10, 50, "收件人");
                            this.recipientField = this.recommendDialog.getButtonById(8193);
                            // The recipient field sits at x 60 and is 70 pixels narrower than the
                            // dialog; the message field below spans the recipient width plus 60
                            // from x 4, 8 pixels under it.
                            this.recipientField.setSize(this.recommendDialog.getWidth() - 70, this.recipientField.getHeight());
                            this.recipientField.posX = 60;
                            this.recipientField.posY = UiTheme.tileSlot1Mode8.getWidth() + 10;
                            applyStyle(this.recipientField, false);
                            // 消息内容
                            String msg = null;
                            // StringBuffer 拼接推荐短信内容
                            StringBuffer sb = new StringBuffer();
                            // The message is the prefix, URL, keyword and suffix joined with no
                            // separators.
                            sb.append("【网址推荐】");
                            sb.append(u);
                            sb.append(t);
                            sb.append("（来自GO浏览器）");
                            msg = sb.toString();
                            this.recommendDialog.addButton(3, 60, 100, true, msg);
                            this.messageField = this.recommendDialog.getButtonById(3);
                            this.messageField.setSize(this.recipientField.getWidth() + 60, 100);
                            this.messageField.posX = 4;
                            this.messageField.posY = this.recipientField.posY + this.recipientField.getHeight() + 8;
                            applyStyle(this.messageField, true);
                            // 居中显示
                            this.recommendDialog.setAnimatedPosition(4098,
                                new int[]{(DisplayManager.getWidth() - this.recommendDialog.getWidth()) / 2,
                                         (DisplayManager.getHeight() - this.recommendDialog.getHeight()) / 2,
                                         4131});
                            this.recommendDialog.attachTo(this, false, false);
                        }
                    }
                } else if (event == 257) {
                    // Event 257 adds the select icon to the action bar; 16385 returns it to the
                    // close icon alone.
                    UiTheme.menuHandler.show(this, ActionBar.selectIcon, ActionBar.closeIcon);
                } else if (event == 16385) {
                    UiTheme.menuHandler.show(this, null, ActionBar.closeIcon);
                }
            }
        }
    }

    /**
     * Callers set pendingCommand or selectedUrl before calling this. The toolbar's 258 event,
     * which reaches onWidgetEvent once this screen is its listener, dispatches on them. The list
     * is paused and widgets removed before the slide starts.
     */
    private void exitScreen() {
        UiTheme.menuHandler.hide();
        removeAllWidgets();
        this.historyList.pause();
        UiTheme.toolbar.setListener(this);
        UiTheme.toolbar.slideOut(true);
    }

    /**
     * Shared look for both dialog fields; only the message field, passed with f true, gets an
     * underline.
     */
    private static void applyStyle(TextInputField field, boolean f) {
        field.setButtonColors(0xF2F2F2, 0xA0A0A0);
        field.setTextColor(0xFFFFFF);
        field.setButtonTextColor(0xA0A0A0);
        field.setBorderColors(0x202020, 0x404040);
        field.setCaretColor(0xFFFFFF);
        field.setSelection(UiTheme.themeIndex, 0);
        if (f) {
            field.setUnderline(true, 0x303030, 0x303030);
        }
    }

    /**
     * Package access to the icons; after onHide these return null.
     */
    static Picture getHistoryIcon(HistoryScreen screen) { return screen.historyIcon; }
    static Picture getPreviewImage(HistoryScreen screen) { return screen.previewImage; }
    static Picture getDateIcon(HistoryScreen screen) { return screen.dateIcon; }
}
