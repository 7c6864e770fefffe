/*
 * Runs a tabbed browsing screen that keeps up to eight PageController tabs, shows the current
 * tab's page and routes keys and widget events to tabs, menus and dialogs. The fields activeTab,
 * activeView and currentIndex always describe the selected entry of tabList, and selectTab and
 * removeTab are the only places that change them. show attaches the pages and rebuilds the three
 * shared UiTheme popups with this screen as listener, and hide detaches them again, so the two are
 * called in pairs. A thumbnail grid (tabMenu with tabBar as indicator) lets the user pick or
 * delete tabs. While it is open, key handling and selectTab behave differently. Other actions come
 * back through onWidgetEvent and are told apart by widget, event type and the item id in param.
 */
package com.pellanex.xbrowser;

import unnamed.ActionBar;
import unnamed.CarouselView;
import unnamed.ConfirmBar;
import unnamed.ContentPage;
import unnamed.DisplayManager;
import unnamed.DownloadManager;
import unnamed.HelpDialog;
import unnamed.ImageBlock;
import unnamed.MessageBox;
import unnamed.ObjectList;
import unnamed.Picture;
import unnamed.PopupDialog;
import unnamed.PopupMenu;
import unnamed.Platform;
import unnamed.PageController;
import unnamed.Selectable;
import unnamed.Settings;
import unnamed.SiteRecord;
import unnamed.SmsSender;
import unnamed.TextInputField;
import unnamed.TextItem;
import unnamed.Widget;
import unnamed.WidgetListener;
import unnamed.CandidateList;

/**
 * Implements WidgetListener so the shared popups, the grid, the delete confirmation, the
 * navigation panel and the recommendation dialog can all report back through onWidgetEvent.
 */
public final class TabBrowserScreen extends Screen implements WidgetListener {

	/**
	 * Page of activeTab. It is set together with activeTab in selectTab and is briefly null inside
	 * removeTab while a new tab is picked.
	 */
	private ContentPage activeView;

	/**
	 * Thumbnail grid of all tabs. Its children exist only while it is visible, and its selected
	 * index matches tabList positions.
	 */
	private CandidateList tabMenu;

	/**
	 * Position indicator under the grid. Its item count and selection are copied from tabMenu
	 * whenever the grid changes.
	 */
	private CarouselView tabBar;

	/**
	 * 确认删除窗口对话框
	 */
	private PopupDialog confirmDialog;

	/**
	 * Centered panel shown after a tab switch. A new one replaces any old one, and the field is
	 * cleared when it reports event 258.
	 */
	private IconStripPanel navigationPanel;

	/**
	 * Counter popup showing current index and tab count. It is closed and rebuilt on every tab
	 * creation and tab switch.
	 */
	private TabCounterPopup pagePreview;

	/**
	 * Created lazily on the first showMessage call and reused afterwards.
	 */
	private PageStatusScreen messageBox = null;

	private PageController activeTab;

	/**
	 * Holds PageController objects in tab order. createTab caps it at 8 entries, and removeTab
	 * never lets it drop below 1.
	 */
	private ObjectList tabList;

	/**
	 * Index into tabList of activeTab. It is -1 only between removeTab clearing it and selectTab
	 * setting the replacement.
	 */
	private int currentIndex;

	/**
	 * When true, closing the recommendation dialog does not send the message. showRecommendation
	 * resets it to false on each new dialog.
	 */
	private boolean recommendPending = false;

	private ConfirmBar recommendDialog;

	private TextInputField recipientField;

	private TextInputField messageField;

	/**
	 * Starts with a single tab that becomes current at index 0, so tabList is never empty.
	 */
	public TabBrowserScreen(BrowserCanvas host) {
		super(host);
		activeTab = new PageController(host, this);
		activeView = activeTab.getPage();
		tabList = new ObjectList();
		tabList.add(activeTab);
		currentIndex = 0;
		// Grid height is 70% of the screen plus 20, e.g. 320 px high gives 320*70/100+20 = 244.
		tabMenu = new CandidateList(0, 60, DisplayManager.getWidth(), DisplayManager.getHeight() * 70
				/ 100 + 20, true, false, 2);
		// Side padding centres cells 70% as wide as the page, e.g. menu width 240 and page width
		// 240 give (240-168)/2 = 36.
		int padding = (tabMenu.getWidth() - activeView.getWidth() * 70 / 100) / 2;
		tabMenu.setMargins(26, padding, padding, padding, padding);
		tabMenu.setVisible(false);
		tabBar = new CarouselView(0, true, 2, UiTheme.indicatorImage, true);
		// Anchors the indicator 4 px above the bottom edge of the screen.
		tabBar.posY = DisplayManager.getHeight() - tabBar.getHeight() - 4;
	}

	/**
	 * Widget input is disabled for the whole rebuild and re-enabled at the end. When the flag is
	 * true, the grid, the indicator and every tab's page are added to the app; otherwise they are
	 * assumed to be attached already.
	 */
	final void show(boolean allowAnimation) {
		TabBrowserScreen me = this;
		int i;
		app.setEnabled(false);

		// These static TextItem settings are shared by all pages, so they are reapplied from
		// Settings each time the screen is shown.
		TextItem.selectedColor = Settings.nightMode ? 2508917 : 6257621;
		TextItem.defaultColor = Settings.nightMode ? 4491491 : 16777215;
		TextItem.shadowStyle = 1;
		TextItem.showHint = true;
		TextItem.altColorEnabled = true;
		TextItem.dividerStyle = Settings.linkUnderline;

		if (allowAnimation) {
			tabMenu.setVisible(false);
			tabBar.setVisible(false);
			app.addWidget(tabMenu);
			app.addWidget(tabBar);
			for (i = 0; i < tabList.size(); i++) {
				ContentPage page = ((PageController) tabList.get(i)).getPage();
				app.addWidget(page);
			}
		}

		UiTheme.contentPanel.setTitle(me.activeView.getTitle());
		UiTheme.contentPanel.setInput(me.activeTab.getCurrentUrl());
		// A zero high byte of loadState means the tab has no loading phase, so the panel is put in
		// its idle mode and the menu soft keys are hidden.
		if ((me.activeTab.loadState & 0xff00) == 0) {
			UiTheme.contentPanel.setMode(false, false);
			// An empty page leaves the panel unlocked and attaches it if it is not shown; a page
			// with content locks the panel and closes it unless the grid is open.
			if (me.activeView.getContentHeight() <= 0) {
				if (!me.tabMenu.isVisible()) {
					UiTheme.contentPanel.setLocked(false);
				}

				if (UiTheme.contentPanel.isIdle()) {
					UiTheme.contentPanel.attachTo(me.app, false, false);
				}
			} else {
				UiTheme.contentPanel.setLocked(true);
				if (!me.tabMenu.isVisible()) {
					UiTheme.contentPanel.onTransitionEnd();
				}
			}

			UiTheme.menuHandler.hide();
		} else {
			UiTheme.contentPanel.setMode(true, true);
			// The low byte of loadState gives the opacity, e.g. loadState 0x0140 has phase 0x0100
			// (256), so the size is set to (20, 10) with opacity 64.
			UiTheme.contentPanel.setOpacityInternal(255 & me.activeTab.loadState);
			if ((me.activeTab.loadState & 0xff00) == 256) {
				UiTheme.contentPanel.setSizeInternal(20, 10);
			} else {
				UiTheme.contentPanel.setSizeInternal(1, 100);
			}

			UiTheme.menuHandler.show(me.app, ActionBar.menuIcon, ActionBar.closeIcon);
		}

		// Item 2 and item 6 take the same slot. handleSelect and selectTab swap them with
		// replaceItem, so item 2 is shown only while the bookmark indicator is active.
		UiTheme.popupMenu.clearItems();
		UiTheme.popupMenu.addItem(13, UiTheme.menuLabels[13][0], UiTheme.menuIcons[13]);
		UiTheme.popupMenu.addItem(0, UiTheme.menuLabels[0][0], UiTheme.menuIcons[0]);
		if (UiTheme.contentPanel.isAnimating()) {
			UiTheme.popupMenu.addItem(2, UiTheme.menuLabels[2][0], UiTheme.menuIcons[2]);
		} else {
			UiTheme.popupMenu.addItem(6, UiTheme.menuLabels[6][0], UiTheme.menuIcons[6]);
		}

		UiTheme.popupMenu.addItem(3, UiTheme.menuLabels[3][0], UiTheme.menuIcons[3]);
		UiTheme.popupMenu.addItem(5, UiTheme.menuLabels[5][0], UiTheme.menuIcons[5]);
		UiTheme.popupMenu.addItem(11, UiTheme.menuLabels[11][0], UiTheme.menuIcons[11]);
		UiTheme.popupMenu.addItem(1, UiTheme.menuLabels[1][0], UiTheme.menuIcons[1]);
		// Sub-items 100 and 101 go under item 1, and 102 and 103 go under item 8. handleSelect
		// handles 100, 102 and 103.
		UiTheme.popupMenu.updateItem(1, 100, UiTheme.menuLabels[1][1], UiTheme.subMenuIcons[0]);
		UiTheme.popupMenu.updateItem(1, 101, UiTheme.menuLabels[1][2], UiTheme.subMenuIcons[1]);
		UiTheme.popupMenu.addItem(4, UiTheme.menuLabels[4][0], UiTheme.menuIcons[4]);
		UiTheme.popupMenu.addItem(10, UiTheme.menuLabels[10][0], UiTheme.menuIcons[10]);
		UiTheme.popupMenu.addItem(7, UiTheme.menuLabels[7][0], UiTheme.menuIcons[7]);
		UiTheme.popupMenu.addItem(8, UiTheme.menuLabels[8][0], UiTheme.menuIcons[8]);
		UiTheme.popupMenu.updateItem(8, 102, UiTheme.menuLabels[8][1], UiTheme.subMenuIcons[2]);
		UiTheme.popupMenu.updateItem(8, 103, UiTheme.menuLabels[8][2], UiTheme.subMenuIcons[3]);
		UiTheme.popupMenu.addItem(9, UiTheme.menuLabels[9][0], UiTheme.menuIcons[9]);
		UiTheme.popupMenu.addItem(15, UiTheme.menuLabels[15][0], UiTheme.menuIcons[15]);
		UiTheme.popupMenu.addItem(14, UiTheme.menuLabels[14][0], UiTheme.menuIcons[14]);
		UiTheme.popupMenu.setOpacityInternal(13);

		// menuPopup, alertPopup and confirmPopup are shared UiTheme objects, so each is cleared
		// and refilled here and pointed at this screen. hide removes the listeners again.
		UiTheme.menuPopup.clearItems();
		UiTheme.menuPopup.addItem(5, UiTheme.commandLabels[5], -1, null, true);
		UiTheme.menuPopup.addItem(6, UiTheme.commandLabels[6], -1, null, true);
		UiTheme.menuPopup.addItem(7, UiTheme.commandLabels[7], -1, null, true);
		UiTheme.menuPopup.addItem(8, UiTheme.commandLabels[8], -1, null, true);
		UiTheme.menuPopup.addItem(4, UiTheme.commandLabels[4], -1, null, true);
		UiTheme.menuPopup.addItem(9, UiTheme.commandLabels[9], -1, null, true);
		UiTheme.menuPopup.addItem(1, UiTheme.commandLabels[1], -1, null, true);
		UiTheme.menuPopup.addItem(10, UiTheme.commandLabels[10], -1, null, true);
		UiTheme.menuPopup.addItem(24, UiTheme.commandLabels[24], -1, null, true);
		UiTheme.menuPopup.setListener(me);

		UiTheme.alertPopup.clearItems();
		UiTheme.alertPopup.addItem(0, UiTheme.commandLabels[0], -1, null, true);
		UiTheme.alertPopup.addItem(1, UiTheme.commandLabels[1], 2293814, null, true);
		// Entries with id -1, no label and false as last argument act as separators between
		// groups.
		UiTheme.alertPopup.addItem(-1, null, -1, null, false);
		UiTheme.alertPopup.addItem(3, UiTheme.commandLabels[3], -1, null, true);
		UiTheme.alertPopup.addItem(2, UiTheme.commandLabels[2], -1, null, true);
		UiTheme.alertPopup.addItem(12, UiTheme.commandLabels[12], -1, null, true);
		UiTheme.alertPopup.addItem(-1, null, -1, null, false);
		UiTheme.alertPopup.addItem(4, UiTheme.commandLabels[4], 2293812, null, true);
		// Items 13, 25 and 29 carry confirmPopup as their sub-popup. onWidgetEvent fills it with
		// the matching entries when event 16386 arrives.
		UiTheme.alertPopup.addItem(13, UiTheme.commandLabels[13], -1, UiTheme.confirmPopup, true);
		UiTheme.alertPopup.addItem(25, UiTheme.commandLabels[25], -1, UiTheme.confirmPopup, true);
		UiTheme.alertPopup.addItem(29, UiTheme.commandLabels[29], -1, UiTheme.confirmPopup, true);
		UiTheme.alertPopup.setListener(me);

		UiTheme.confirmPopup.setListener(me);

		app.setEnabled(true);
		return;

	}

	/**
	 * Undoes show: it detaches the grid, the indicator and all pages, and drops references to the
	 * delete confirmation and navigation panel.
	 */
	final void hide() {
		this.app.setEnabled(false);
		this.app.removeWidget(this.tabMenu);
		this.app.removeWidget(this.tabBar);

		for (int i = 0; i < this.tabList.size(); ++i) {
			ContentPage page = ((PageController) this.tabList.get(i)).getPage();
			this.app.removeWidget(page);
		}

		this.confirmDialog = null;
		if (this.navigationPanel != null) {
			this.navigationPanel.hide();
		}

		this.navigationPanel = null;
		// Listeners are cleared before the shared popups are closed, so closing them cannot call
		// back into this screen.
		UiTheme.alertPopup.setListener((WidgetListener) null);
		UiTheme.confirmPopup.setListener((WidgetListener) null);
		UiTheme.menuPopup.setListener((WidgetListener) null);
		UiTheme.alertPopup.onTransitionEnd();
		UiTheme.confirmPopup.onTransitionEnd();
		UiTheme.menuPopup.onTransitionEnd();
	}

	/**
	 * Handles ids from the popup menu and its sub-items. It returns true for every id it acts on
	 * and false otherwise, e.g. id 101 falls through and returns false.
	 */
	final boolean handleSelect(int key) {
		boolean handled = false;
		if (key == 2) {
			// Puts item 6 back in slot 2, then drops the loading state and stops the current tab's
			// load.
			UiTheme.popupMenu.replaceItem(2, 6, UiTheme.menuLabels[6][0], UiTheme.menuIcons[6]);
			if (UiTheme.contentPanel.isAnimating()) {
				UiTheme.contentPanel.setMode(false, false);
			}

			UiTheme.menuHandler.hide();
			UiTheme.contentPanel.onTransitionEnd();
			this.activeTab.stopLoading();
			handled = true;
		} else if (key != 3 && key != 0 && key != 6) {
			if (key == 103) {
				if (this.activeView.isVisible()) {
					// The new tab is created hidden, so selectTab must show it. A null result
					// means the 8-tab limit was reached, and only a message is shown.
					if (this.createTab(false) != null) {
						this.selectTab(this.tabList.size() - 1, true, false);
						UiTheme.contentPanel.setLocked(false);
					} else {
						String message = "\u6700\u591a\u6253\u5f008\u4e2a\u7a97\u53e3\uff0c\u8bf7\u5173\u95ed\u4e00\u4e9b\u7a97\u53e3\u5e76\u5c1d\u8bd5\u518d\u6b21\u6253\u5f00\u3002";
						MessageBox.show(
								"\u6700\u591a\u6253\u5f008\u4e2a\u7a97\u53e3\uff0c\u8bf7\u5173\u95ed\u4e00\u4e9b\u7a97\u53e3\u5e76\u5c1d\u8bd5\u518d\u6b21\u6253\u5f00\u3002",
								2000);
					}
				}

				handled = true;
			} else if (key == 102) {
				if (!this.tabMenu.isVisible()) {
					this.toggleTabGrid(true);
				}

				handled = true;
			} else if (key == 100) {
				this.activeTab.addBookmark();
				handled = true;
			}
		} else {
			// Maps ids to directions: 6 gives 0, 3 gives 1 and 0 gives -1, the same directions
			// used for keys 42, 57 and 55.
			this.navigateHistory(key == 6 ? 0 : (key == 3 ? 1 : -1));
			handled = true;
		}

		return handled;
	}

	/**
	 * Checks in priority order: the recommendation dialog, then the open grid, then the page
	 * itself, and only then the screen's own key bindings.
	 */
	@Override
	final boolean handleKeyPressed(int key) {
		boolean handled = false;

		// The right soft key on an open recommendation dialog cancels it. recommendPending must be
		// set before onTransitionEnd(), because closing fires the event that would otherwise send
		// the message.
		if (this.recommendDialog != null && !this.recommendDialog.isIdle()
				&& key == Platform.softKeyRight) {
			this.recommendPending = true;
			this.recommendDialog.onTransitionEnd();
			return true;
		} else if (tabMenu.isVisible()) {
			// While the grid is open every key is consumed, so none reaches the page or the
			// bindings below.
			int action = Platform.getGameAction2(key);
			if (key == WebUtils.backKey) {
				// Deleting is offered only when more than one thumbnail exists, so the last tab
				// cannot be closed from the grid.
				if (this.tabMenu.getChildCount() > 1) {
					this.confirmDialog = PopupDialog.create(
							"\u786e\u8ba4\u5220\u9664\u6b64\u7a97\u53e3\u4e48?", 1,
							"\u5220\u9664", 2, "\u53d6\u6d88", 2, this, null, false);
				}
			} else if (action == 2 || action == 5) {
				this.tabMenu.moveSelection(action == 5);
			} else if (action == 8) {
				// The index is read before closing the grid, because closing removes all
				// thumbnails and their selection.
				int selectedIndex = this.tabMenu.getSelectedIndex();
				this.toggleTabGrid(false);
				this.selectTab(selectedIndex, true, false);
			} else if (key == Platform.softKeyRight) {
				this.toggleTabGrid(false);
			}

			return true;
		} else if (this.activeView.onKeyPress(key)) {
			return true;
		}

		if (key == Platform.softKeyRight) {
			if (this.tabMenu.isVisible()) {
				this.toggleTabGrid(false);
			} else if (this.activeTab.hasPendingDownloads()) {
				UiTheme.popupMenu.replaceItem(2, 6, UiTheme.menuLabels[6][0], UiTheme.menuIcons[6]);
				UiTheme.contentPanel.setMode(false, false);
				UiTheme.menuHandler.hide();
				UiTheme.contentPanel.onTransitionEnd();
				this.activeTab.stopLoading();
			} else if (!this.navigateHistory(-1)) {
				this.app.showBookmarks();
			}

			handled = true;
		} else if (key == 49) {
			if (activeView.isVisible() && UiTheme.alertPopup.isIdle()) {
				Widget focusedWidget = this.activeView.getFocusedWidget();
				if (focusedWidget != null) {
					focusedWidget.getY();
					DisplayManager.getHeight();
				}

				// The alert popup opens only while the page is shown and the popup is not already
				// up, and the soft keys switch to select and close.
				UiTheme.centerPopup(UiTheme.alertPopup, 8193);
				UiTheme.menuHandler.show(this.app, ActionBar.selectIcon, ActionBar.closeIcon);
			}

			handled = true;
		} else if (key == 51) {
			if (this.tabList.size() > 1) {
				// Cycles forward and wraps, e.g. index 2 of 3 tabs gives (2+1)%3 = 0. With one tab
				// nothing happens.
				this.selectTab((this.currentIndex + 1) % this.tabList.size(), true, false);
			}

			handled = true;
		} else if (key == 42) {
			this.navigateHistory(0);
			handled = true;
		} else if (key == 55) {
			this.navigateHistory(-1);
			handled = true;
		} else if (key == 57) {
			this.navigateHistory(1);
			handled = true;
		} else if (key == 48) {
			this.app.showBookmarks();
			handled = true;
		} else if (key == WebUtils.backKey) {
			// Closes the current tab. removeTab ignores this when only one tab is left.
			this.removeTab(this.currentIndex, true);
			handled = true;
		} else if (key == 52 || key == 54) {
			// Key 52 passes -2 and key 54 passes -1 to jumpToPage.
			this.activeTab.jumpToPage(key == 52 ? -2 : -1);
			handled = true;
		}

		return handled;
	}

	/**
	 * Held keys move through the grid or go to the page. Holding key 51 opens the grid, while a
	 * single press of that key cycles tabs.
	 */
	@Override
	final boolean handleKeyRepeated(int key) {
		if (this.tabMenu.isVisible()) {
			int action;
			if ((action = Platform.getGameAction2(key)) == 2 || action == 5) {
				this.tabMenu.moveSelection(action == 5);
			}

			return true;
		} else if (this.activeView.onKeyDown(key)) {
			return true;
		} else if (key == 51) {
			this.toggleTabGrid(true);
			return true;
		} else {
			return false;
		}
	}

	@Override
	final boolean handleKeyReleased(int key) {
		return this.activeView.onKeyUp(key);
	}

	/**
	 * Dispatches by source. Popup menus send event 259 with the chosen item id in param, the grid
	 * sends 261, and the dialogs send 258 when they close. flag is an out parameter for
	 * addDownload.
	 */
	public final void onWidgetEvent(final Widget widget, int eventType, Object arg, int param) {
		PageController tabContent;
		ImageBlock imageBlock;
		boolean[] flag = new boolean[1];
		if (widget instanceof PopupMenu) {
			if (eventType == 259) {
				// These ids act on the focused widget, and only if it implements Selectable. Any
				// other focus returns without action.
				if (param == 0 || param == 2 || param == 3 || param == 12 || param == 31
						|| param == 30) {
					Widget w;
					if ((w = this.activeView.getFocusedWidget()) != null) {
						if (w instanceof Selectable) {
							String label = ((Selectable) w).getLabel();
							String url = activeView.getBaseUrl();
							String contentUrl = activeView.getUrl();
							String errorMessage;

							if (param == 12) {
								// Id 12 needs an image block and queues it as a download, with a
								// different message for failure and for success.
								if (!(w instanceof ImageBlock)) {
									return;
								}
								imageBlock = (ImageBlock) w;
								if (!this.activeTab.downloadImage(imageBlock)) {
									errorMessage = "\u6dfb\u52a0\u4e0b\u8f7d\u4efb\u52a1\u5931\u8d25\u3002";
									MessageBox.show(
											"\u6dfb\u52a0\u4e0b\u8f7d\u4efb\u52a1\u5931\u8d25\u3002",
											2000);
									return;
								}

								errorMessage = "\u5df2\u52a0\u5165\u5230\u4e0b\u8f7d\u4efb\u52a1\u4e2d\uff0c\u53ef\u8fdb\u5165\uff3b\u4e0b\u8f7d\u7ba1\u7406\uff3d\u67e5\u770b\u3002";
								MessageBox.show(
										"\u5df2\u52a0\u5165\u5230\u4e0b\u8f7d\u4efb\u52a1\u4e2d\uff0c\u53ef\u8fdb\u5165\uff3b\u4e0b\u8f7d\u7ba1\u7406\uff3d\u67e5\u770b\u3002",
										2000);
								return;
							} else {
								// The label is compared to this exact marker, and every id except
								// 30 is refused for such a widget.
								if (label.equals("||imagedownloadable||") && param != 30) {
									errorMessage = "\u6b64\u56fe\u4e0d\u5305\u542b\u8fde\u63a5\uff0c\u53ef\u4ee5\u9009\u62e9\uff3b\u4e0b\u8f7d\u539f\u56fe\uff3d\u4fdd\u5b58\u539f\u5c3a\u5bf8\u56fe\u7247\u3002";
									MessageBox
											.show("\u6b64\u56fe\u4e0d\u5305\u542b\u8fde\u63a5\uff0c\u53ef\u4ee5\u9009\u62e9\uff3b\u4e0b\u8f7d\u539f\u56fe\uff3d\u4fdd\u5b58\u539f\u5c3a\u5bf8\u56fe\u7247\u3002",
													2000);
									return;
								}

								// The label is resolved against the page's base URL, and the link
								// actions below run only when WebUtils.isLocalFile returns true
								// for the result.
								if (WebUtils.isLocalFile(url = WebUtils.resolveUrl(label, url))) {
									if (param == 0) {
										// Id 0 opens the link in a new hidden tab without
										// switching to it, so the current page stays on screen.
										if ((tabContent = this.createTab(false)) == null) {
											errorMessage = "\u6700\u591a\u6253\u5f008\u4e2a\u7a97\u53e3\uff0c\u8bf7\u5173\u95ed\u4e00\u4e9b\u7a97\u53e3\u5e76\u5c1d\u8bd5\u518d\u6b21\u6253\u5f00\u3002";
											MessageBox
													.show("\u6700\u591a\u6253\u5f008\u4e2a\u7a97\u53e3\uff0c\u8bf7\u5173\u95ed\u4e00\u4e9b\u7a97\u53e3\u5e76\u5c1d\u8bd5\u518d\u6b21\u6253\u5f00\u3002",
															2000);
											return;
										}

										TabBrowserScreen.loadUrlInTab(tabContent, url, contentUrl, 0);
									} else if (param == 2) {
										// A non-null result means the download was queued.
										// Otherwise flag[0] lets addDownload report a second
										// failure case, which gets its own message before the
										// generic failure message.
										if (null != DownloadManager.getInstance().addDownload(flag,
												url, contentUrl, null, true, true)) {
											errorMessage = "\u5df2\u52a0\u5165\u5230\u4e0b\u8f7d\u4efb\u52a1\u4e2d\uff0c\u53ef\u8fdb\u5165\uff3b\u4e0b\u8f7d\u7ba1\u7406\uff3d\u67e5\u770b\u3002";
											MessageBox
													.show("\u5df2\u52a0\u5165\u5230\u4e0b\u8f7d\u4efb\u52a1\u4e2d\uff0c\u53ef\u8fdb\u5165\uff3b\u4e0b\u8f7d\u7ba1\u7406\uff3d\u67e5\u770b\u3002",
															2000);
											return;
										}

										if (flag[0]) {
											errorMessage = "\u4e0b\u8f7d\u4efb\u52a1\u5df2\u5b58\u5728\uff0c\u53ef\u8fdb\u5165\uff3b\u4e0b\u8f7d\u7ba1\u7406\uff3d\u67e5\u770b\u3002";
											MessageBox
													.show("\u4e0b\u8f7d\u4efb\u52a1\u5df2\u5b58\u5728\uff0c\u53ef\u8fdb\u5165\uff3b\u4e0b\u8f7d\u7ba1\u7406\uff3d\u67e5\u770b\u3002",
															2000);
											return;
										}

										errorMessage = "\u6dfb\u52a0\u4e0b\u8f7d\u4efb\u52a1\u5931\u8d25\u3002";
										MessageBox.show(
												"\u6dfb\u52a0\u4e0b\u8f7d\u4efb\u52a1\u5931\u8d25\u3002",
												2000);
									} else {
										if (param == 3) {
											// Id 3 shows the resolved URL for 5000 ms, longer than
											// the 2000 ms used for the other messages.
											MessageBox.show(url, 5000);
											return;
										}

										if (param == 31) {
											String keyword = "\u94fe\u63a5";
											// The recommendation keyword defaults to a fixed
											// string, is replaced by the link text for a TextItem,
											// and by another fixed string for an image.
											if (w != null && w instanceof TextItem) {
												keyword = ((TextItem) w).getText();
											} else if (w != null && w instanceof ImageBlock) {
												keyword = "\u56fe\u7247\u94fe\u63a5";
											}

											showRecommendation(keyword, url);
											return;
										}

										SiteRecord record;
										// Id 30 recommends the current history entry instead of
										// the link, using its keyword or its title when the
										// keyword is empty.
										if (param == 30
												&& (record = this.activeTab.getCurrentEntry()) != null) {
											this.showRecommendation(record.getUrl(), record
													.getKeyword().length() == 0 ? record.getTitle()
													: record.getKeyword());
											return;
										}
									}
								}
							}
						}
					}

					return;
				} else if (param == 1) {
					this.removeTab(this.currentIndex, true);
					return;
				} else if (param == 15) {
					this.navigateHistory(0);
					return;
				} else if (param == 14) {
					this.activeTab.startDownloads();
					return;
				} else if (param == 5) {
					UiTheme.contentPanel.reset(false, null);
					return;
				} else if (param == 6) {
					// Same path as handleSelect id 103: the new tab is created hidden and then
					// selected. Nothing happens while the page is hidden by the grid.
					if (this.activeView.isVisible()) {
						if (this.createTab(false) != null) {
							this.selectTab(this.tabList.size() - 1, true, false);
							UiTheme.contentPanel.setLocked(false);
							return;
						}

						String message = "\u6700\u591a\u6253\u5f008\u4e2a\u7a97\u53e3\uff0c\u8bf7\u5173\u95ed\u4e00\u4e9b\u7a97\u53e3\u5e76\u5c1d\u8bd5\u518d\u6b21\u6253\u5f00\u3002";
						MessageBox
								.show("\u6700\u591a\u6253\u5f008\u4e2a\u7a97\u53e3\uff0c\u8bf7\u5173\u95ed\u4e00\u4e9b\u7a97\u53e3\u5e76\u5c1d\u8bd5\u518d\u6b21\u6253\u5f00\u3002",
										2000);
					}

					return;
				} else if (param == 4) {
					this.activeTab.addBookmark();
					return;
				} else if (param == 7) {
					XBrowser.self.gotoAboutScreen();
					return;
				} else {
					if (param != 8) {
						if (param == 9) {
							XBrowser.self.gotoBookmarkScreen();
							return;
						} else if (param == 10) {
							XBrowser.self.gotoHistoryScreen();
							return;
						} else if (param == 11) {
							// Type 2 is neither 0 nor 1, so showMessage shows page info for the
							// current page.
							this.showMessage(2, this.activeView.getTitle(), this.activeView.getUrl(),
									this.activeView.getCharset());
							return;
						} else {
							if (param == 16 || param == 17) {
								this.navigateHistory(param == 16 ? -1 : 1);
								return;
							} else {
								if (param == 18 || param == 19) {
									// Id 18 scrolls to x 0 and id 19 to Integer.MAX_VALUE, both
									// with Integer.MAX_VALUE as the second argument.
									this.activeView.scrollAndFocus(param == 18 ? 0 : Integer.MAX_VALUE,
											Integer.MAX_VALUE);
									return;
								}

								if (param == 24) {
									HelpDialog.showHelp(this.app, 1, 0);
									return;
								}

								if (param == 26 || param == 27 || param == 28) {
									// Params 26, 27 and 28 set Settings.fontSize to 0, 1 and 2, and
									// the page is reloaded so the new level applies.
									Settings.fontSize = param == 26 ? 0 : (param == 27 ? 1 : 2);
									this.navigateHistory(0);
									return;
								}

								if (param == 31) {
									SiteRecord record;
									if ((record = this.activeTab.getCurrentEntry()) != null) {
										this.showRecommendation(record.getUrl(), record.getKeyword()
												.length() == 0 ? record.getTitle() : record
												.getKeyword());
									}

									return;
								}

								return;
							}
						}
					} else if (!this.tabMenu.isVisible()) {
						this.toggleTabGrid(true);
						return;
					}

				}
			} else {
				// Event 257 from any popup except confirmPopup switches the soft keys to select
				// and close.
				if (eventType == 257 && widget != UiTheme.confirmPopup) {
					UiTheme.menuHandler.show(this.app, ActionBar.selectIcon, ActionBar.closeIcon);
					return;
				} else if (eventType != 16385 || widget == UiTheme.confirmPopup) {
					// Event 16386 from alertPopup with confirmPopup as arg means a sub-menu item
					// was opened. confirmPopup is refilled for that item id each time, so it only
					// ever holds one group.
					if (eventType == 16386 && widget == UiTheme.alertPopup
							&& arg == UiTheme.confirmPopup) {
						UiTheme.confirmPopup.clearItems();
						if (param == 13) {
							UiTheme.confirmPopup.addItem(14, UiTheme.commandLabels[14], -1, null,
									true);
							// The third argument pairs items 15, 16 and 17 with keys 42, 55 and
							// 57, which handleKeyPressed maps to the same navigateHistory
							// directions 0, -1 and 1 used for these ids.
							UiTheme.confirmPopup.addItem(15, UiTheme.commandLabels[15], 42, null,
									true);
							UiTheme.confirmPopup.addItem(16, UiTheme.commandLabels[16], 55, null,
									true);
							UiTheme.confirmPopup.addItem(17, UiTheme.commandLabels[17], 57, null,
									true);
							UiTheme.confirmPopup.addItem(18, UiTheme.commandLabels[18], -1, null,
									true);
							UiTheme.confirmPopup.addItem(19, UiTheme.commandLabels[19], -1, null,
									true);
							UiTheme.confirmPopup.addItem(11, UiTheme.commandLabels[11], -1, null,
									true);
						} else if (param == 25) {
							// Each font size item gets false as last argument when it matches the
							// current level, e.g. with Settings.fontSize 1 only item 27 gets
							// false.
							UiTheme.confirmPopup.addItem(26, UiTheme.commandLabels[26], -1, null,
									Settings.fontSize != 0);
							UiTheme.confirmPopup.addItem(27, UiTheme.commandLabels[27], -1, null,
									Settings.fontSize != 1);
							UiTheme.confirmPopup.addItem(28, UiTheme.commandLabels[28], -1, null,
									Settings.fontSize != 2);
						} else if (param == 29) {
							UiTheme.confirmPopup.addItem(30, UiTheme.commandLabels[30], -1, null,
									true);
							UiTheme.confirmPopup.addItem(31, UiTheme.commandLabels[31], -1, null,
									true);
						}

						UiTheme.confirmPopup.setListener(this);
						return;
					}
				} else {
					// Event 16385 from a popup other than confirmPopup restores the soft keys:
					// menu and close while hasPendingDownloads is true, none otherwise.
					if (widget != UiTheme.confirmPopup) {
						if (this.activeTab.hasPendingDownloads()) {
							UiTheme.menuHandler.show(this.app, ActionBar.menuIcon,
									ActionBar.closeIcon);
						} else {
							UiTheme.menuHandler.hide();
						}

						return;
					}
				}
			}
		} else if (widget == this.tabMenu) {
			// Event 261 with param -1 follows a grid selection change. The panel shows the
			// selected tab's title and URL and the indicator moves, but no tab is switched until
			// the grid is confirmed.
			if (eventType == 261 && param == -1) {
				int selectedIndex;
				ContentPage contentPage = (tabContent = (PageController) this.tabList
						.get(selectedIndex = this.tabMenu.getSelectedIndex())).getPage();
				UiTheme.contentPanel.setTitle(contentPage.getTitle());
				UiTheme.contentPanel.setInput(tabContent.getCurrentUrl());
				UiTheme.contentPanel.setLocked(true);
				if (UiTheme.contentPanel.isIdle()) {
					UiTheme.contentPanel.attachTo(this.app, false, false);
				}

				this.tabBar.setSelectedIndex(selectedIndex);
				return;
			}
		} else {
			if (widget == this.confirmDialog && eventType == 258) {
				// The thumbnail is removed first so the grid picks the next selection. That index
				// is then used to select a tab once the controller is gone. removeTab gets true
				// so that a removed current tab is let go; the page stays hidden while the grid is open.
				if (this.confirmDialog.getSelected() == 1) {
					int currentIndex = this.tabMenu.getSelectedIndex();
					this.tabMenu.removeChild(this.tabMenu.getChild(currentIndex));
					int newIndex = this.tabMenu.getSelectedIndex();
					this.tabBar.setItemCount(this.tabMenu.getChildCount());
					this.tabBar.setSelectedIndex(this.tabMenu.getSelectedIndex());
					this.removeTab(currentIndex, true);
					this.selectTab(newIndex, false, false);
				}

				this.confirmDialog = null;
				return;
			}

			if (widget == this.navigationPanel && eventType == 258) {
				this.navigationPanel = null;
				return;
			}

			// Closing the recommendation dialog sends its text only when the right soft key did
			// not set recommendPending and layoutText returns 1. Sending runs on a new thread so
			// the UI does not wait for it.
			if (widget == this.recommendDialog && eventType == 258 && !this.recommendPending) {
				if (this.recommendDialog.layoutText() == 1) {
					// Ids 8193 and 3 are the recipient and message fields created in
					// showRecommendation.
					SmsSender sender = new SmsSender(this.recommendDialog.getButtonById(8193)
							.getText(), this.recommendDialog.getButtonById(3).getText());
					(new Thread(sender)).start();
				}

				return;
			}
		}

		return;
	}

	/**
	 * Returns the current tab's controller, not the list of tabs.
	 */
	final PageController getTabList() {
		return this.activeTab;
	}

	/**
	 * Stops any running load and asks for garbage collection before navigating, so two pages are
	 * not loading at once.
	 */
	static void loadUrlInTab(PageController tab, String url, String baseUrl, int arg) {
		tab.stopLoading();
		System.gc();
		tab.navigate(url, baseUrl, arg, false, true);
	}

	/**
	 * The tab is created without adding its page to the app, and selectTab is called with
	 * forceRefresh true, so the panel and navigation panel are left as they are. The URL is then
	 * loaded with a null base URL.
	 */
	final void openTab(String url, String baseUrl) {
		PageController tab;
		if ((tab = this.createTab(true)) != null) {
			this.selectTab(this.tabList.size() - 1, true, true);
			TabBrowserScreen.loadUrlInTab(tab, url, null, 0);
		} else {
			String message = "\u6700\u591a\u6253\u5f008\u4e2a\u7a97\u53e3\uff0c\u8bf7\u5173\u95ed\u4e00\u4e9b\u7a97\u53e3\u5e76\u5c1d\u8bd5\u518d\u6b21\u6253\u5f00\u3002";
			MessageBox.show("\u6700\u591a\u6253\u5f008\u4e2a\u7a97\u53e3\uff0c\u8bf7\u5173\u95ed\u4e00\u4e9b\u7a97\u53e3\u5e76\u5c1d\u8bd5\u518d\u6b21\u6253\u5f00\u3002",
					2000);
		}
	}

	/**
	 * On low memory the new tab stays in tabList but is not selected, and the current tab's load
	 * is stopped.
	 */
	final void tryNewTab() {
		if (this.createTab(true) != null) {
			if (!WebUtils.hasEnoughMemory()) {
				String message = "内存不足，请减少标签页数量以继续浏览";
				MessageBox.show("内存不足，请减少标签页数量以继续浏览", 2000);
				this.activeTab.stopLoading();
			} else {
				this.selectTab(this.tabList.size() - 1, true, true);
				UiTheme.contentPanel.setLocked(false);
			}
		} else {
			String message = "\u6700\u591a\u6253\u5f008\u4e2a\u7a97\u53e3\uff0c\u8bf7\u5173\u95ed\u4e00\u4e9b\u7a97\u53e3\u5e76\u5c1d\u8bd5\u518d\u6b21\u6253\u5f00\u3002";
			MessageBox.show("\u6700\u591a\u6253\u5f008\u4e2a\u7a97\u53e3\uff0c\u8bf7\u5173\u95ed\u4e00\u4e9b\u7a97\u53e3\u5e76\u5c1d\u8bd5\u518d\u6b21\u6253\u5f00\u3002",
					2000);
		}

	}

	/**
	 * Opening hides the current page and builds one snapshot thumbnail per tab in tabList order,
	 * so grid indexes equal tab indexes. Closing removes every thumbnail, forgets any pending
	 * delete confirmation and shows the current page again. Calls that would not change the state
	 * do nothing.
	 */
	final void toggleTabGrid(boolean show) {
		if (show && !tabMenu.isVisible()) {
			activeView.setVisible(false);

			for (int i = 0; i < tabList.size(); i++) {
				PageController controller = (PageController) tabList.get(i);
				Picture thumbImage = controller.getPage().createSnapshot();
				ThumbnailImage thumbnail = new ThumbnailImage(this, thumbImage, null);
				tabMenu.addChild(thumbnail);
			}

			// Selection starts on the current tab, and the indicator is centred horizontally for
			// the new item count.
			tabMenu.setSelectedIndex(currentIndex);
			tabBar.setItemCount(tabList.size());
			tabBar.setSelectedIndex(currentIndex);
			tabBar.posX = (DisplayManager.getWidth() - tabBar.getWidth()) / 2;
			tabMenu.setVisible(true);
			tabBar.setVisible(true);
			tabMenu.setListener(this);
			System.gc();
			// The panel is locked and disabled while the grid has focus. Closing re-enables it but
			// leaves it locked.
			UiTheme.contentPanel.setLocked(true);
			UiTheme.contentPanel.setEnabled(false);
			if (UiTheme.contentPanel.isIdle()) {
				UiTheme.contentPanel.attachTo(app, false, false);
			}
		} else if (!show && tabMenu.isVisible()) {
			tabMenu.setListener((WidgetListener) null);

			while (tabMenu.getChildCount() > 0) {
				ThumbnailImage thumbnail = (ThumbnailImage) tabMenu.getChild(0);
				tabMenu.removeChild(thumbnail);
			}

			tabMenu.removeAllChildren();
			tabMenu.setVisible(false);
			tabBar.setVisible(false);
			UiTheme.contentPanel.setEnabled(true);
			confirmDialog = null;
			System.gc();
			activeView.setVisible(true);
		}

	}

	/**
	 * Adds any tab page the app does not hold, such as pages of tabs made by createTab(true),
	 * which are never added there.
	 */
	final void reattachViews() {
		for (int i = 0; i < this.tabList.size(); i++) {
			ContentPage page = ((PageController) this.tabList.get(i)).getPage();
			if (this.app.indexOfWidget(page) == -1) {
				this.app.addWidget(page);
			}
		}

	}

	/**
	 * The box is created once and reused. Types 0 and 1 show an error, any other type shows page
	 * info, and nothing is shown while the box is already shown.
	 */
	public final void showMessage(int type, String title, String url, String charset) {
		if (this.messageBox == null) {
			// Sized 30 px narrower than the screen and 40 px plus the panel height shorter than
			// it.
			this.messageBox = new PageStatusScreen(this, DisplayManager.getWidth() - 30,
					DisplayManager.getHeight() - UiTheme.contentPanel.getHeight() - 40, null);
		}

		if (this.messageBox.isIdle()) {
			if (type == 0 || type == 1) {
				PageStatusScreen.showError(this.messageBox, type, title, url);
			} else {
				PageStatusScreen.showPageInfo(this.messageBox, title, url, charset);
			}

			// Centred horizontally and placed 20 px below the vertical centre.
			int[] animValues = { (DisplayManager.getWidth() - this.messageBox.getWidth()) / 2,
					(DisplayManager.getHeight() - this.messageBox.getHeight()) / 2 + 20,
					4132 };
			this.messageBox.setAnimatedPosition(4098, animValues);
			this.messageBox.attachTo(this.app, false, false);
			UiTheme.contentPanel.onTransitionEnd();
		}

	}

	/**
	 * Builds a new dialog on every call. The recipient field sits at x 60 and is 70 px narrower
	 * than the dialog, and the message field starts at x 4 and is 60 px wider than the recipient
	 * field, e.g. a 240 px screen gives a 216 px dialog, a 146 px recipient field and a 206 px
	 * message field.
	 */
	private void showRecommendation(String title, String url) {
		this.recommendDialog = new ConfirmBar(DisplayManager.getWidth() * 9 / 10, 200,
				"\u597d\u53cb\u63a8\u8350", UiTheme.tileSlot1Mode8, null, false, 8, 16777215);
		this.recommendDialog.setListener(this);
		this.recommendDialog.setColor(0);
		this.recommendDialog.addEditField(0, 4,
				UiTheme.tileSlot1Mode8.getWidth() + 10, 50, "\u6536\u4ef6\u4eba");
		this.recipientField = this.recommendDialog.getButtonById(8193);
		this.recipientField.setSize(this.recommendDialog.getWidth() - 70,
				this.recipientField.getHeight());
		this.recipientField.posX = 60;
		this.recipientField.posY = UiTheme.tileSlot1Mode8.getWidth() + 10;
		styleField(this.recipientField, false);
		// The fixed prefix, title, URL and fixed suffix are joined with no separators.
		StringBuffer recommendText = new StringBuffer();
		recommendText.append("网址推荐");
		recommendText.append(title);
		recommendText.append(url);
		recommendText.append("来自GO浏览器");
		String contentRecommend = recommendText.toString();
		this.recommendDialog.addButton(3, 60, 100, true, contentRecommend);
		this.messageField = this.recommendDialog.getButtonById(3);
		this.messageField.setSize(this.recipientField.getWidth() + 60, 100);
		this.messageField.posX = 4;
		this.messageField.posY = this.recipientField.posY + this.recipientField.getHeight() + 8;
		styleField(this.messageField, true);
		int[] animValues = new int[] { (DisplayManager.getWidth() - this.recommendDialog.getWidth()) / 2,
				(DisplayManager.getHeight() - this.recommendDialog.getHeight()) / 2, 4131 };
		this.recommendDialog.setAnimatedPosition(4098, animValues);
		this.recommendDialog.attachTo(this.app, false, false);
		// Cleared last so that only a right soft key press after this point suppresses sending.
		this.recommendPending = false;
	}

	/**
	 * Applies the shared colour scheme to a dialog field. Only the multi-line message field gets
	 * an underline.
	 */
	private static void styleField(TextInputField field, boolean multiLine) {
		field.setButtonColors(15921906, 10526880);
		field.setCaretColor(16777215);
		field.setButtonTextColor(10526880);
		field.setBorderColors(2105376, 4210752);
		field.setTextColor(16777215);
		field.setSelection(UiTheme.themeIndex, 0);
		if (multiLine) {
			field.setUnderline(true, 3158064, 3158064);
		}

	}

	/**
	 * Direction 0 reloads the current entry, -1 goes back and 1 goes forward. The first lookup
	 * with true only checks that an entry with a title exists before the current load is stopped,
	 * and the second with false fetches the record that is used. Returns true only when that entry
	 * was found.
	 */
	public final boolean navigateHistory(int direction) {
		boolean handled = false;
		SiteRecord record;

		if ((record = this.activeTab.getHistoryEntry(direction, true)) != null && record.title != null) {
			this.activeTab.stopLoading();
			System.gc();
			record = this.activeTab.getHistoryEntry(direction, false);
			// Entries without a category are reloaded by URL (title with keyword as base). Entries
			// with one are resent through submitRequest with their footer, description and
			// category.
			if (record.category == null) {
				this.activeTab.navigate(record.title, record.keyword, record.priority, direction != 0, true);
			} else {
				this.activeTab.submitRequest(record.title, record.footer, record.description, record.category,
						record.priority, direction != 0, false);
			}

			if (record.url != null) {
				UiTheme.contentPanel.setTitle(record.url);
			}

			if (record.title != null) {
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Returns null once 8 tabs exist. The new tab is appended but not selected, so currentIndex is
	 * unchanged. With false its page is hidden and added to the app; with true it is not added
	 * here.
	 */
	private PageController createTab(boolean withOpener) {
		if (this.tabList.size() >= 8) {
			return null;
		} else {
			PageController controller = new PageController(this.app, this);
			this.tabList.add(controller);
			if (!withOpener) {
				ContentPage content = controller.getPage();
				content.setVisible(false);
				this.app.addWidget(content);
			}

			if (this.pagePreview != null) {
				this.pagePreview.onTransitionEnd();
			}

			// The counter popup is rebuilt with the new tab count but the unchanged current index.
			this.pagePreview = new TabCounterPopup(this, this.currentIndex, this.tabList.size(),
					null);
			TabCounterPopup.dismissIfExpired(this.pagePreview);
			return controller;
		}
	}

	/**
	 * Does nothing for an index out of range or when only one tab remains. When the current tab is
	 * removed and updateDisplay is true, the references are cleared and currentIndex set to -1 so
	 * selectTab cannot skip the new index as unchanged.
	 */
	private void removeTab(int tabIndex, boolean updateDisplay) {
		if (this.tabList.size() >= 2 && tabIndex >= 0 && tabIndex < this.tabList.size()) {
			PageController controller = (PageController) this.tabList.get(tabIndex);
			ContentPage content = controller.getPage();
			this.tabList.removeAt(tabIndex);
			controller.stopLoading();
			if (this.app.indexOfWidget(content) != -1) {
				this.app.removeWidget(content);
			}

			content.clearPage();
			if (updateDisplay && tabIndex == this.currentIndex) {
				this.activeTab = null;
				this.activeView = null;
				this.currentIndex = -1;
				// Picks the tab now at the same position, or the new last one, e.g. removing index
				// 2 of 3 selects index 1. The page is made visible only while the grid is closed.
				this.selectTab(Math.min(tabIndex, this.tabList.size() - 1), !this.tabMenu.isVisible(),
						false);
			}

			System.gc();
		}
	}

	/**
	 * Ignores the current index and indexes out of range. With forceRefresh true the panel, menu
	 * and navigation panel are left as they are. While the grid is open it stops after switching,
	 * so neither popup appears.
	 */
	private void selectTab(int tabIndex, boolean updateDisplay, boolean forceRefresh) {
		if (tabIndex != this.currentIndex && tabIndex >= 0 && tabIndex < this.tabList.size()) {
			if (this.activeView != null) {
				this.activeView.setVisible(false);
			}

			// loadState keeps the loading phase in the high byte and the progress in the low byte
			if (this.activeTab != null) {
				// & binds tighter than |, so the old phase byte is kept and the panel's progress
				// becomes the low byte, e.g. loadState 0x0230 with progress 0x55 gives 0x0255. A
				// tab whose panel is not animating is stored as 0.
				this.activeTab.loadState = UiTheme.contentPanel.isAnimating() ? this.activeTab.loadState
						& '\uff00' | UiTheme.contentPanel.getProgress()
						: 0;
			}

			this.currentIndex = tabIndex;
			this.activeTab = (PageController) this.tabList.get(this.currentIndex);
			this.activeView = this.activeTab.getPage();
			if (updateDisplay) {
				this.activeView.setVisible(true);
			}

			try {
				if (!forceRefresh) {
					// Restores the new tab's saved loading state the same way show does, and swaps
					// menu slot 2 between items 6 and 2 to match.
					if ((this.activeTab.loadState & 0xff00) == 0) {
						UiTheme.contentPanel.setMode(false, true);
						UiTheme.popupMenu.replaceItem(2, 6, UiTheme.menuLabels[6][0],
								UiTheme.menuIcons[6]);
						UiTheme.menuHandler.hide();
					} else {
						UiTheme.contentPanel.setMode(true, true);
						UiTheme.contentPanel.setOpacityInternal(255 & this.activeTab.loadState);
						if ((this.activeTab.loadState & 0xff00) == 256) {
							UiTheme.contentPanel.setSizeInternal(20, 10);
						} else {
							UiTheme.contentPanel.setSizeInternal(1, 100);
						}

						UiTheme.popupMenu.replaceItem(6, 2, UiTheme.menuLabels[2][0],
								UiTheme.menuIcons[2]);
						UiTheme.menuHandler.show(this.app, ActionBar.menuIcon, ActionBar.closeIcon);
					}

					String url = null;
					String attrName = null;
					SiteRecord record;
					if ((record = this.activeTab.getCurrentEntry()) != null) {
						url = record.getUrl();
						if (record.getKeyword() != null) {
							attrName = record.getKeyword().length() == 0 ? record.getTitle()
									: record.getKeyword();
						}
					}

					// The panel title gets the entry URL, and the input gets the keyword, or the
					// title when the keyword is empty. Both stay null if the tab has no current
					// entry.
					UiTheme.contentPanel.setTitle(url);
					UiTheme.contentPanel.setInput(attrName);
					UiTheme.contentPanel.setLocked(true);
					if (UiTheme.contentPanel.isIdle()) {
						UiTheme.contentPanel.attachTo(this.app, false, false);
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			if (this.tabMenu != null && this.tabMenu.isVisible()) {
				return;
			}

			if (!forceRefresh) {
				if (this.navigationPanel != null) {
					this.navigationPanel.hide();
				}

				// Any old navigation panel is hidden before a new one is shown for the new
				// position and count.
				this.navigationPanel = new IconStripPanel(this, this.currentIndex,
						this.tabList.size(), this, null);
				IconStripPanel.showCentered(this.navigationPanel);
			}

			if (this.pagePreview != null) {
				this.pagePreview.onTransitionEnd();
			}

			this.pagePreview = new TabCounterPopup(this, this.currentIndex, this.tabList.size(),
					null);
			TabCounterPopup.dismissIfExpired(this.pagePreview);
		}
	}
}
