/*
 * Hosts the browser's screens on one canvas and switches between a tab screen, a bookmark screen
 * and a page screen, keeping exactly one as current. The tab screen is built once in the
 * constructor and kept; the other two are created on each switch and dropped by releaseScreen. Key
 * presses go to the current screen first, and only keys it does not consume open the popup menu or
 * the centred menu popup. Events from the shared UiTheme widgets and the recommendation dialog
 * come back through onWidgetEvent, which turns typed input into a URL, dispatches menu commands
 * and may send the recommendation message.
 */
package com.pellanex.xbrowser;

import unnamed.ActionBar;
import unnamed.ConfirmBar;
import unnamed.DisplayManager;
import unnamed.HelpDialog;
import unnamed.Platform;
import unnamed.MessageBox;
import unnamed.PageController;
import unnamed.Settings;
import unnamed.SmsSender;
import unnamed.TextInputField;
import unnamed.TextItem;
import unnamed.UrlValidator;
import unnamed.Widget;
import unnamed.WidgetContainer2;
import unnamed.WidgetListener;

public final class BrowserCanvas extends WidgetContainer2 implements WidgetListener {
    public TabBrowserScreen homeScreen;
    private HomeScreen bookmarkScreen;
    private BrowserScreen pageScreen;
    /**
     * Either null or one of the three screen fields; every switch clears it through releaseScreen
     * before assigning the new screen.
     */
    private Screen currentScreen;
    private ConfirmBar recommendDialog;
    private TextInputField recipientField;
    private TextInputField messageField;
    /**
     * Set when the right soft key closes the recommendation dialog, so the close event that
     * follows sends nothing; cleared each time the dialog is built.
     */
    private boolean backPressed = false;

    public BrowserCanvas() {
        super(30);
        // The canvas stays disabled until onShow enables it as its last step.
        super.setEnabled(false);
        homeScreen = new TabBrowserScreen(this);
    }

    /**
     * Does nothing if bookmarks are already showing; otherwise a new HomeScreen replaces the
     * current screen, and any exception is only printed.
     */
    public final void showBookmarks() {
        if (currentScreen != null && currentScreen == bookmarkScreen) {
            return;
        }

        try {
            releaseScreen();
            bookmarkScreen = new HomeScreen(this);
            currentScreen = bookmarkScreen;
            currentScreen.show(true);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With freshBlank set, the tab grid is shown and url is ignored; a null or empty url only
     * brings the tab screen forward without loading anything.
     */
    public final void openUrl(boolean freshBlank, String url, int extras) {
        if (currentScreen != homeScreen) {
            releaseScreen();
            currentScreen = homeScreen;
            currentScreen.show(true);
        }

        // Runs on every call, even when the tab screen was already current.
        homeScreen.reattachViews();

        if (freshBlank) {
            homeScreen.toggleTabGrid(true);
            return;
        }

        if (url != null && url.length() > 0) {
            // The page is loaded into the tab list of homeScreen, passing extras through
            // unchanged.
            TabBrowserScreen.loadUrlInTab(homeScreen.getTabList(), url, null, extras);
        }
    }

    public final void showPageScreen() {
        try {
            if (currentScreen != null && currentScreen == pageScreen) {
                return;
            }

            // Records which screen the page screen was opened from, using the same numbers as the
            // popup commands for the tab screen (12) and bookmarks (5); this must be read before
            // releaseScreen clears currentScreen.
            int caller = currentScreen == homeScreen ? 12 : 5;

            releaseScreen();
            pageScreen = new BrowserScreen(this, caller);
            currentScreen = pageScreen;
            currentScreen.show(true);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    final Screen getCurrentScreen() {
        return currentScreen;
    }

    /**
     * True only when this canvas is current, the tab screen is showing and host is that screen's
     * own tab list.
     */
    public final boolean isCurrentPage(PageController host) {
        if (!isCurrent() || currentScreen != homeScreen || homeScreen.getTabList() != host) {
            return false;
        }

        return true;
    }

    /**
     * Shared UiTheme widgets are reused, so showing attaches the content panel only when it is
     * idle, to avoid attaching it twice.
     */
    public final void showLoading(boolean show, String statusText) {
        if (show) {
            UiTheme.contentPanel.setInput(statusText);

            if (UiTheme.contentPanel.isIdle()) {
                UiTheme.contentPanel.attachTo(this, false, false);
            }

            UiTheme.contentPanel.setMode(true, true);
            UiTheme.contentPanel.setSizeInternal(20, 10);
            // Popup item 6 is replaced by item 2 while loading shows; the hide branch swaps it
            // back the other way.
            UiTheme.popupMenu.replaceItem(6, 2, UiTheme.menuLabels[2][0], UiTheme.menuIcons[2]);

            if (UiTheme.menuHandler.isIdle()) {
                UiTheme.menuHandler.show(this, ActionBar.menuIcon, ActionBar.closeIcon);
            }
        } else {
            UiTheme.popupMenu.replaceItem(2, 6, UiTheme.menuLabels[6][0], UiTheme.menuIcons[6]);
            UiTheme.contentPanel.setMode(false, statusText != null);
            UiTheme.menuHandler.hide();
            UiTheme.contentPanel.hide();
        }
    }

    public final void onShow() {
        if (currentScreen == homeScreen) {
            TextItem.dividerStyle = Settings.linkUnderline;
        }

        setBackground(UiTheme.backgroundImage, 4098);
        // The content panel and popup menu are shared, so this canvas claims their listener each
        // time it is shown, sending their events to onWidgetEvent.
        UiTheme.contentPanel.setListener((WidgetListener) this);
        UiTheme.popupMenu.setListener((WidgetListener) this);

        // On the first show there is no screen yet, so bookmarks become the start screen; later
        // shows redisplay the kept screen.
        if (currentScreen == null) {
            showBookmarks();
        } else {
            currentScreen.show(false);

            if (currentScreen == homeScreen) {
                homeScreen.reattachViews();
            }
        }

        super.setEnabled(true);
    }

    public final void onHide() {
        UiTheme.popupMenu.onTransitionEnd();
    }

    public final void onKeyPressed(int key) {
        // While the recommendation dialog is open, the right soft key only closes it and marks the
        // close as cancelled.
        if (recommendDialog != null && !recommendDialog.isIdle() && key == Platform.softKeyRight) {
            this.backPressed = true;
            recommendDialog.hide();
            return;
        }

        // Menus open only for keys the current screen does not consume; with no current screen
        // nothing happens.
        if (currentScreen != null && !currentScreen.handleKeyPressed(key)) {
            Platform.mapKey(key);

            if (key == Platform.softKeyLeft) {
                try {
                    if (UiTheme.popupMenu.isIdle()) {
                        UiTheme.popupMenu.show(this);
                    }

                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (key == 35 && UiTheme.menuPopup.isIdle()) {
                // Items are laid out once at the origin so the popup's size is known before the
                // centring offsets are computed.
                UiTheme.menuPopup.layoutItems(0, 0, 8193);
                // Centres the popup: on a 240-pixel-wide display a 200-pixel popup gets offsetX
                // (240-200)/2 = 20; a 260-pixel popup gives -10, which the sign flip below turns
                // into 10.
                int offsetX = (DisplayManager.getWidth() - UiTheme.menuPopup.getWidth()) / 2;
                int offsetY = (DisplayManager.getHeight() - UiTheme.menuPopup.getHeight()) / 2;

                if (offsetX < 0) {
                    offsetX = -offsetX;
                }

                if (offsetY < 0) {
                    offsetY = -offsetY;
                }

                UiTheme.menuPopup.layoutItems(offsetX, offsetY, 8193);
                UiTheme.menuPopup.attachTo(this, false, false);
                UiTheme.menuHandler.show(this, ActionBar.selectIcon, ActionBar.closeIcon);
            }

            return;
        }
    }

    public final void onPointerMoved(int key) {
        // Repeated keys are only forwarded to the current screen.
        if (currentScreen != null && !currentScreen.handleKeyRepeated(key)) {
            return;
        }
    }

    public final void onKeyReleased(int key) {
        if (currentScreen == null || currentScreen.handleKeyReleased(key)) {
            return;
        }
    }

    public final void onWidgetEvent(Widget widget, int status, Object arg2, int command) {
        if (widget == UiTheme.contentPanel) {
            // Normalises typed text: input without an http or https scheme that contains a dot
            // gets the http scheme prefixed, while text with no dot, for example "weather", is
            // form-encoded in UTF-8 and appended as the search key of the fixed search address.
            if (status == 259) {
                String urlStr = UiTheme.contentPanel.getInput().trim();
                String lowerUrl = urlStr.toLowerCase();

                if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
                    int dotIndex = lowerUrl.lastIndexOf('.');

                    if (dotIndex != -1) {
                        urlStr = "http://" + urlStr;
                    } else {
                        // no dot: treat the input as a search term
                        urlStr = WebUtils.formEncode(urlStr, "utf-8");
                        urlStr = "http://search.example/link2.aspx?id=782&skey=" + urlStr;
                    }
                }

                // Invalid results show an error message for 2000 and reset the panel mode instead
                // of navigating.
                if (!UrlValidator.isValidUrl(urlStr)) {
                    String errorMsg = "［" + urlStr + "］不是合法的地址，无法打开连接";
                    MessageBox.show(errorMsg, 2000);
                    UiTheme.contentPanel.setMode(false, false);
                    return;
                }

                openUrl(false, urlStr, 0);
            }
        } else if (widget == UiTheme.popupMenu) {
            // The current screen gets first chance at every menu command; the checks below run
            // only when it declines.
            if (status == 259 && !currentScreen.handleSelect(command)) {
                if (command == 13) {
                    UiTheme.contentPanel.reset(false, null);
                    return;
                }

                if (command == 7) {
                    XBrowser.self.gotoSettingsScreen(true);
                    return;
                }

                if (command == 5) {
                    showBookmarks();
                    return;
                }

                if (command == 11) {
                    showPageScreen();
                    return;
                }

                if (command == 12) {
                    openUrl(false, null, 0);
                    return;
                }

                if (command == 4) {
                    XBrowser.self.gotoHelpScreen();
                    return;
                }

                // Commands 1 and 101 both lead to the about screen.
                if (command == 1 || command == 101) {
                    XBrowser.self.gotoAboutScreen();
                    return;
                }

                if (command == 10) {
                    XBrowser.self.gotoHistoryScreen();
                    return;
                }

                if (command == 9) {
                    XBrowser.self.shutdown();
                    return;
                }

                if (command == 103) {
                    // Tries to add a tab and then brings the tab screen forward without loading a
                    // URL.
                    homeScreen.tryNewTab();
                    openUrl(false, null, 0);
                    return;
                }

                if (command == 102) {
                    openUrl(false, null, 0);
                    return;
                }

                if (command == 14) {
                    HelpDialog.showHelp(this, 1, 0);
                    return;
                }

                if (command == 15) {
                    BrowserCanvas host = this;
                    // Builds a new recommendation dialog on each use, 9/10 of the display wide,
                    // with a recipient field (id 8193) and a prefilled message field (id 3) placed
                    // below it.
                    host.recommendDialog = new ConfirmBar(DisplayManager.getWidth() * 9 / 10, 200, "好友推荐", UiTheme.tileSlot1Mode8, null, false, 8, 0xFFFFFF);
                    host.recommendDialog.setListener(host);
                    host.recommendDialog.setColor(0);
                    host.recommendDialog.addEditField(0, 4, UiTheme.tileSlot1Mode8.getWidth() + 10, 50, "收件人");
                    host.recipientField = host.recommendDialog.getButtonById(8193);
                    host.recipientField.setSize(host.recommendDialog.getWidth() - 70, host.recipientField.getHeight());
                    host.recipientField.posX = 60;
                    host.recipientField.posY = UiTheme.tileSlot1Mode8.getWidth() + 10;
                    styleDialog(host.recipientField, false);
                    host.recommendDialog.addButton(3, 60, 100, true, "手机上网够酷够炫！我推荐你使用示例公司开发的示例浏览器！手机访问http://download.example免费下载");
                    host.messageField = host.recommendDialog.getButtonById(3);
                    host.messageField.setSize(host.recipientField.getWidth() + 60, 100);
                    host.messageField.posX = 4;
                    host.messageField.posY = host.recipientField.posY + host.recipientField.getHeight() + 8;
                    styleDialog(host.messageField, true);
                    // Target position centres the dialog on the display.
                    int[] anim = {(DisplayManager.getWidth() - host.recommendDialog.getWidth()) / 2, (DisplayManager.getHeight() - host.recommendDialog.getHeight()) / 2, 4131};
                    host.recommendDialog.setAnimatedPosition(4098, anim);
                    host.recommendDialog.attachTo(host, false, false);
                    // Cleared so that a later close not caused by the right soft key can send.
                    host.backPressed = false;
                    return;
                }


            }
        } else if (widget == recommendDialog && status == 258) {
            // Nothing is sent when the dialog was closed with the right soft key.
            if (!backPressed) {
                if (recommendDialog.layoutText() == 1) {
                    // Sends only when layoutText returns 1, reading recipient and message from
                    // fields 8193 and 3, on a new thread so the UI thread is not blocked.
                    SmsSender sender = new SmsSender(
                            recommendDialog.getButtonById(8193).getText(),
                            recommendDialog.getButtonById(3).getText());

                    new Thread(sender).start();
                }
            }
        }
    }

    /**
     * Applies the dialog's shared colour scheme; only the multiline message field also gets an
     * underline.
     */
    private static void styleDialog(TextInputField field, boolean multiline) {
        field.setButtonColors(0xF2F2F2, 0xA0A0A0);
        field.setCaretColor(0xFFFFFF);
        field.setButtonTextColor(0xA0A0A0);
        field.setBorderColors(0x202020, 0x404040);
        field.setTextColor(0xFFFFFF);
        field.setSelection(UiTheme.themeIndex, 0);
        if(multiline)
            field.setUnderline(true, 0x303030, 0x303030);
    }

    /**
     * The tab screen is hidden but kept, so its tabs survive; bookmark and page screens are
     * dropped and rebuilt on their next show.
     */
    private void releaseScreen() {
        if (currentScreen == null) {
            return;
        }

        currentScreen.hide();

        if (currentScreen == bookmarkScreen) {
            bookmarkScreen = null;
        } else if (currentScreen == pageScreen) {
            pageScreen = null;
        }

        currentScreen = null;
        // Asks the VM to reclaim the dropped screen before the next one is built.
        System.gc();
    }
}
