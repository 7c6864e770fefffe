/*
 * Shows the saved bookmarks as a scrollable list next to a 26-letter index column and drives
 * everything the user can do with them. The constructor keeps only site records whose flag bit 1
 * is set, wraps each in a UrlEntryItem and sorts the items by initial letter. Key presses and
 * widget events from the list, the rotary menu, two shared popups, a confirmation dialog and three
 * input forms all meet in onKeyPressed and onWidgetEvent. Leaving always goes through goBack; the
 * toolbar's finish event then reads pendingAction, currentUrl and selectedPriority to pick the
 * next screen. Changes set dirty, and onHide saves settings only when it is set; bookmarks can
 * also be exported to and imported from one file under Settings.basePath.
 */
package com.pellanex.xbrowser;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.ActionBar;
import unnamed.CandidateList;
import unnamed.ConfirmBar;
import unnamed.DisplayManager;
import unnamed.ObjectList;
import unnamed.PopupDialog;
import unnamed.PopupMenu;
import unnamed.Picture;
import unnamed.Platform;
import unnamed.RotaryMenu;
import unnamed.ScrollBar;
import unnamed.Settings;
import unnamed.SiteRecord;
import unnamed.SmsSender;
import unnamed.TextInputField;
import unnamed.TintEffect;
import unnamed.Widget;
import unnamed.WidgetContainer;
import unnamed.WidgetContainer2;
import unnamed.WidgetListener;
import unnamed.ImageOps;
import unnamed.MessageBox;
import unnamed.HelpDialog;

/**
 * The screen is both the container of its widgets and the listener for every one of them, so each
 * source is told apart in onWidgetEvent by comparing references.
 */
public final class BookmarkScreen extends WidgetContainer2 implements
		WidgetListener {
	/**
	 * Opened with the left soft key; its item ids 16 to 20 are read back through layoutText when
	 * it reports event 259.
	 */
	private RotaryMenu menu;
	/**
	 * Keyword of the bookmark picked with the select key, handed to the browser screen once the
	 * toolbar has slid out; null there becomes an empty string.
	 */
	private String currentUrl;
	/**
	 * Priority of that same bookmark, passed to the browser screen together with currentUrl.
	 */
	private int selectedPriority = 0;
	/**
	 * Holds one UrlEntryItem per bookmark, in initial-letter order after construction; most
	 * methods index the selected record through it.
	 */
	private CandidateList bookmarkList;
	/**
	 * Holds 26 LetterIcon children, so an index of 0 to 25 stands for 'a' to 'z'.
	 */
	private CandidateList letterList;
	private WidgetContainer sideBar;
	private ScrollBar letterScrollBar;
	/**
	 * Stays -1 unless popup action 8, 9 or 10 is chosen; the toolbar finish event uses it to
	 * choose the target screen.
	 */
	private int pendingAction; 



	private boolean isEditingItem = false;
	private Picture defaultBookmarkIcon = Picture
			.loadImage("/history_bookmark/default.png"); 
	private Picture alphabetIcon = Picture
			.loadImage("/history_bookmark/alphabet.png"); 

	private int backColor = 0xffffff; 
	/**
	 * Theme colour blended with backColor; item classes read it through getHighlightColor.
	 */
	private int highlightColor = TintEffect.blendColor(1,
			0xff000000 | UiTheme.themeIndex, backColor, 40); 
	/**
	 * Built in the constructor to the size of the last item; stays null when there are no
	 * bookmarks.
	 */
	private Picture emptyIcon = null; 
	private PopupDialog deleteDialog;
	private ConfirmBar addForm;
	private ConfirmBar editForm;
	private TextInputField titleField;
	private TextInputField urlField;
	/**
	 * The right soft key sets it and opening a form clears it; a closing form applies its fields
	 * only while it is false.
	 */
	private boolean formCancelled = false; 
	/**
	 * Set by delete, add, edit and import so that onHide calls Settings.save only after a change.
	 */
	private boolean dirty = false; 
	/**
	 * Multi-tap state: the last digit key code and how many times in a row it has been pressed,
	 * starting at 0.
	 */
	private int lastKeyCode = -1; 
	private int keyPressCount = 0; 

	private ConfirmBar shareForm; 
	private TextInputField recipientField; 
	private TextInputField messageField; 

	/**
	 * Builds all widgets but adds none to the screen; onShow adds them only when at least one
	 * bookmark exists.
	 */
	public BookmarkScreen() {
		super(30); 
		// Input stays off until onShow has set up the toolbar and popups.
		super.setEnabled(false); 
		ObjectList bookmarkRecords = new ObjectList(); 

		int index;
		SiteRecord record;
		// Reads records by increasing index until getRecord returns null; the index is
		// post-incremented inside the condition.
		for (index = 0, record = null; (record = SiteRecord.getRecord(index++)) != null;) {
			// Only records with flag bit 1 count as bookmarks; deleting clears that same bit.
			if ((record.getFlags() & 1) == 1) {
				bookmarkRecords.add(record);
			}
		}
		pendingAction = -1;
		selectedPriority = 0;

		bookmarkList = new CandidateList(0, 0,
				DisplayManager.getWidth() - 20, DisplayManager.getHeight(),
				false, true, 4);
		bookmarkList.setWrap(false); 
		bookmarkList.setListener(this); 
		bookmarkList.setMargins(1, UiTheme.toolbar.getHeight() - 6, 2,
				UiTheme.toolbar.getHeight() - 6, 2); 
	
		ObjectList urlItems = new ObjectList(); 



		UrlEntryItem urlItem = null;
		for (int i = 0; i < bookmarkRecords.size(); ++i) {
			SiteRecord site = (SiteRecord) bookmarkRecords.get(i);
			// urlItem is left pointing at the last item created, which the emptyIcon sizing below
			// relies on.
			urlItem = new UrlEntryItem(this, defaultBookmarkIcon, site.getUrl(),
					site.getKeyword(), site, null);
			urlItems.add(urlItem);
		}

		int i;
		// With no bookmarks urlItem is null and no icon is created.
		if (emptyIcon == null && urlItem != null) {
			emptyIcon = ImageOps.createFilled(urlItem.getWidth(), urlItem.getHeight(),
					backColor, 30);
		}

		ObjectList sortedItems = urlItems;
		BookmarkScreen screen = this;

		// Sort the items by their initial letter
		for (i = 0; i < sortedItems.size(); ++i) {
			// For each position i, every later item with a smaller initial is swapped into i and
			// becomes the new current, so i ends holding the minimum. Example with initials c, a,
			// b: at i=0 'a' swaps in, giving a, c, b; at i=1 'b' swaps with 'c', giving a, b, c.
			UrlEntryItem current = (UrlEntryItem) sortedItems.get(i);

			for (int j = i + 1; j < sortedItems.size(); ++j) {
				UrlEntryItem candidate;
				if (UrlEntryItem.getInitial(candidate = (UrlEntryItem) sortedItems.get(j)) < UrlEntryItem.getInitial(current)) {
					sortedItems.set(candidate, i);
					sortedItems.set(current, j);
					current = candidate;
				}
			}
		}

		for (i = 0; i < sortedItems.size(); ++i) {
			screen.bookmarkList.addChild((UrlEntryItem) sortedItems.get(i));
		}

		// Placed at y equal to the screen height, the bottom edge of the display.
		menu = new RotaryMenu(0, DisplayManager.getHeight(),
				DisplayManager.getWidth(), 120, 180, 45,
				UiTheme.tileSlot1Mode8, backColor, null, null, null);
		menu.setBackground(UiTheme.menuItemBg, UiTheme.menuSubItemBg,
				UiTheme.labelFrames);
		// Each item id matches a branch in onWidgetEvent: 16 add, 17 edit, 18 delete, 20 import,
		// 19 export, 14 help; labels are indexed by the same id.
		menu.addItem(16, UiTheme.menuLabels[16][0], Picture
				.loadImage("/icon/menu/item_add.png"));
		menu.addItem(17, UiTheme.menuLabels[17][0], Picture
				.loadImage("/icon/menu/enterurl.png"));
		menu.addItem(18, UiTheme.menuLabels[18][0], Picture
				.loadImage("/icon/menu/close.png"));
		menu.addItem(20, UiTheme.menuLabels[20][0], Picture
				.loadImage("/icon/menu/import.png"));
		menu.addItem(19, UiTheme.menuLabels[19][0], Picture
				.loadImage("/icon/menu/export.png"));
		menu.addItem(14, UiTheme.menuLabels[14][0], Picture
				.loadImage("/icon/menu/help.png"));
		menu.setOpacityInternal(17);
		menu.setListener(this);
		// A 20-pixel strip at the right edge, the same width taken off the bookmark list, which
		// holds the letter column.
		sideBar = new WidgetContainer(0, DisplayManager.getWidth() - 20, -1, 20,
				DisplayManager.getHeight() + 2);
		sideBar.setColor(0);
		sideBar.setBorder(1, backColor);
		letterList = new CandidateList(DisplayManager.getWidth() - 20, 0, 20,
				DisplayManager.getHeight(), false, false, 1);
		letterList.setMargins(1, UiTheme.toolbar.getHeight() - 2, 25, UiTheme.toolbar
				.getHeight() - 2, 25); 

		// Letters are 97 + index, which is 'a' through 'z' in ASCII.
		for (int letterIndex = 0; letterIndex < 26; ++letterIndex) {
			LetterIcon letterIcon = new LetterIcon(this,
					(char) (97 + letterIndex), null);
			letterList.addChild(letterIcon);
		}

		letterScrollBar = new ScrollBar(letterList.posX - 10, UiTheme.toolbar
				.getHeight() - 6, 7, DisplayManager.getHeight()
				- UiTheme.toolbar.getHeight() + 4, false, UiTheme.scrollTop,
				UiTheme.scrollBottom, UiTheme.scrollMiddle);
		// When the content fits, both range and thumb equal the track height. Otherwise the range
		// is the overflow and the thumb is proportional: content 600, list 300, bar 200 gives
		// range 300 and thumb 200*300/600 = 100.
		if (bookmarkList.getContentHeight() <= bookmarkList.getHeight()) {
			letterScrollBar.setRange(letterScrollBar.getHeight(),
					letterScrollBar.getHeight(), 0);
		} else {
			letterScrollBar.setRange(bookmarkList.getContentHeight()
					- bookmarkList.getHeight(), letterScrollBar
					.getHeight()
					* bookmarkList.getHeight()
					/ bookmarkList.getContentHeight(), 0);
		}

		System.gc();
	}

	/**
	 * Runs each time the screen appears: it fills the shared toolbar, menu handler and both popups
	 * with this screen's commands, then enables input last so no key arrives before the listeners
	 * are set.
	 */
	public final void onShow() {
		this.setBackground(UiTheme.backgroundImage, 4098); 
		// With no bookmarks only the background and toolbar show, so list-based key handling finds
		// an empty list.
		if (this.bookmarkList.getChildCount() > 0) {
			this.addWidget(this.bookmarkList); 
			this.addWidget(this.sideBar);
			this.addWidget(this.letterList); 
			this.addWidget(this.letterScrollBar); 
			this.bookmarkList.setSelectedIndex(0); 
		}

		UiTheme.toolbar.setTitle("书签");
		UiTheme.toolbar.show(this, false); 
		UiTheme.menuHandler.show(this, ActionBar.menuIcon,
				ActionBar.closeIcon); 
		UiTheme.menuPopup.clearItems();

		// Command ids are matched by actionId in onWidgetEvent; of these, 8, 9, 10 and 24 have
		// branches there.
		UiTheme.menuPopup.addItem(5, UiTheme.commandLabels[5], -1, null,
				false); 
		UiTheme.menuPopup.addItem(6, UiTheme.commandLabels[6], -1, null,
				false); 
		UiTheme.menuPopup.addItem(7, UiTheme.commandLabels[7], -1, null,
				false); 
		UiTheme.menuPopup.addItem(8, UiTheme.commandLabels[8], -1, null,
				true); 
		UiTheme.menuPopup.addItem(4, UiTheme.commandLabels[4], -1, null,
				false); 
		UiTheme.menuPopup.addItem(9, UiTheme.commandLabels[9], -1, null,
				true); 
		UiTheme.menuPopup.addItem(1, UiTheme.commandLabels[1], -1, null,
				false); 
		UiTheme.menuPopup.addItem(10, UiTheme.commandLabels[10], -1, null,
				true); 
		UiTheme.menuPopup.addItem(24, UiTheme.commandLabels[24], -1, null,
				true); 
		UiTheme.menuPopup.setListener(this);
		
		UiTheme.alertPopup.clearItems();
		// Per-bookmark commands: 0 opens a local file, 20 edits, 21 deletes, 29 shares; this popup
		// is opened with the '1' key only when a bookmark is selected.
		UiTheme.alertPopup.addItem(0, UiTheme.commandLabels[0], -1, null, true); 
		UiTheme.alertPopup.addItem(20, UiTheme.commandLabels[20], -1, null, true); 
		UiTheme.alertPopup.addItem(21, UiTheme.commandLabels[21], -1, null, true); 
		UiTheme.alertPopup.addItem(29, UiTheme.commandLabels[29], -1, null, true); 
		UiTheme.alertPopup.setListener(this);
		super.setEnabled(true); 

		HelpDialog.showHelp(this, 2, 536870912); 
	}

	/**
	 * The popups are shared through UiTheme, so their listeners are cleared here to stop them
	 * calling back into this screen after it is gone.
	 */
	public final void onHide() {
		UiTheme.alertPopup.setListener((WidgetListener) null);
		UiTheme.menuPopup.setListener((WidgetListener) null);
		this.deleteDialog = null;
		this.addForm = null;
		this.editForm = null;
		this.bookmarkList = null;
		this.letterList = null;
		this.menu = null;
		// Deletions and edits change records in memory; they are saved only when something was
		// marked dirty.
		if (this.dirty) {
			Settings.save();
		}
		XBrowser.self.CleanupPrevScreen();
		HelpDialog.hideHelp();
	}

	public final void onKeyPressed(int keyCode) {
		int mappedKey;
		mappedKey = Platform.mapKey(keyCode);
		// The right soft key first closes whichever form is open and only leaves the screen when
		// none is open. It also sets formCancelled so that a form closing now does not apply its
		// contents.
		if (keyCode == Platform.softKeyRight) { 
			this.formCancelled = true;
			if (this.addForm != null && !this.addForm.isIdle()) {
				this.addForm.onTransitionEnd();
				return;
			}
			if (this.editForm != null && !this.editForm.isIdle()) {
				this.editForm.onTransitionEnd();
				return;
			}
			if (this.shareForm != null && !this.shareForm.isIdle()) {
				this.shareForm.onTransitionEnd();
				return;
			}
			goBack();
			return;
		} 
		// While a dialog or the add or edit form is held, all other keys are ignored;
		// onWidgetEvent clears these references when their close event arrives.
		if (this.deleteDialog != null || this.addForm != null
				|| this.editForm != null) {
			return; 
		} 

		if (keyCode == Platform.softKeyLeft) {
			// The menu is shown only when idle, so a repeated press while it is open or moving
			// does nothing.
			if (this.menu.isIdle()) {
				this.menu.show(this);
			}
			return;
		} 

		if (keyCode == WebUtils.backKey) {
			// The dialog's answer comes back as event 258 from deleteDialog; button 1 deletes.
			if (this.bookmarkList.getChildCount() > 0) {
				this.deleteDialog = PopupDialog.create("确认删除此书签么?", 1, "删除", 2,
						"取消", 2, this, null, false);
			}

			return;
		} 

		SiteRecord selectedBookmark;
		// Mapped key 8 picks the selected bookmark. It stores its keyword and priority and leaves;
		// the browser screen opens with them once the toolbar has slid out.
		if (mappedKey == 8) {
			if ((selectedBookmark = this.getSelectedBookmark()) != null) {
				this.currentUrl = selectedBookmark.getKeyword();
				this.selectedPriority = selectedBookmark.priority;
				goBack();
			}

			return;
		} 

		// These directions move the selection one item up or down.
		if (mappedKey == 1 || mappedKey == 6) {
			this.bookmarkList.moveSelection(mappedKey == 6);
			return;
		} 

		// Mapped keys 2 and 5 skip this block and reach the paging code at the end.
		if (mappedKey != 2 && mappedKey != 5) {
			// Key code 35 is '#' and 49 is '1' in the standard MIDP numbering; they open the
			// general and the per-bookmark popups.
			if (keyCode == 35) {
				UiTheme.centerPopup(UiTheme.menuPopup,
						8193);
				return;
			} 
			if (keyCode == 49) {
				if ((selectedBookmark = this.getSelectedBookmark()) != null) {
					UiTheme
							.centerPopup(
									UiTheme.alertPopup,
									8193);
				}
				return;
			} 

			// Multi-tap: repeated presses of the same digit key cycle through its letters
			int defaultLetter = 0;
			int letter;
			// A new key restarts at its first letter; the same key advances modulo 3, or 4 for
			// keys 7 (55) and 9 (57). Pressing 7 five times gives counts 0, 1, 2, 3, 0, i.e. p, q,
			// r, s, p.
			if (keyCode != this.lastKeyCode) {
				this.lastKeyCode = keyCode;
				this.keyPressCount = 0;
			} else {
				this.keyPressCount = (this.keyPressCount + 1)
						% (keyCode != 55 && keyCode != 57 ? 3 : 4);
			}

			// Keys 2 to 9 (codes 50 to 57) map to letters as on a phone keypad; any other key
			// leaves letter as 0.
			if (keyCode == 50) {
				letter = this.keyPressCount == 0 ? 97
						: (this.keyPressCount == 1 ? 98 : 99); 
			} else if (keyCode == 51) {
				letter = this.keyPressCount == 0 ? 100
						: (this.keyPressCount == 1 ? 101 : 102); 
			} else if (keyCode == 52) {
				letter = this.keyPressCount == 0 ? 103
						: (this.keyPressCount == 1 ? 104 : 105); 
			} else if (keyCode == 53) {
				letter = this.keyPressCount == 0 ? 106 : (this.keyPressCount == 1 ? 107
						: 108); 
			} else if (keyCode == 54) {
				letter = this.keyPressCount == 0 ? 109 : (this.keyPressCount == 1 ? 110
						: 111); 
			} else if (keyCode == 55) {
				letter = this.keyPressCount == 0 ? 112
						: (this.keyPressCount == 1 ? 113 : (this.keyPressCount == 2 ? 114
								: 115)); 
			} else if (keyCode == 56) {
				letter = this.keyPressCount == 0 ? 116
						: (this.keyPressCount == 1 ? 117 : 118); 
			} else if (keyCode == 57) {
				letter = this.keyPressCount == 0 ? 119
						: (this.keyPressCount == 1 ? 120 : (this.keyPressCount == 2 ? 121
								: 122)); 
			} else {
				letter = defaultLetter;
			}

			BookmarkScreen screen = this;
			// Selects the first item in list order whose initial matches; when none matches the
			// selection stays where it was.
			if (this.bookmarkList.getChildCount() != 0) {
				char lowerLetter = Character.toLowerCase((char) letter);

				for (int i = 0; i < screen.bookmarkList.getChildCount(); ++i) {
					UrlEntryItem entry = (UrlEntryItem) screen.bookmarkList
							.getChild(i);
					if (UrlEntryItem.getInitial(entry) == lowerLetter) {
						screen.bookmarkList.setSelectedIndex(i);
						return;
					}
				}
			}

			return;
		} 
		// Pages by a screenful and clamps to the list bounds. The first child's height is used for
		// every row: list height 300 and item height 29 give 300/30 - 1 = 9 rows, so index 4 with
		// key 2 goes to -5, clamped to 0.
		if (this.bookmarkList.getChildCount() > 0) {
			UrlEntryItem item = (UrlEntryItem) this.bookmarkList
					.getChild(0); 
			int itemHeight = item.getHeight();
			int itemsPerPage = this.bookmarkList.getHeight()
					/ (itemHeight + 1) - 1;
			mappedKey = this.bookmarkList.getSelectedIndex() + itemsPerPage
					* (mappedKey == 2 ? -1 : 1);
			this.bookmarkList.setSelectedIndex(Math.max(0, Math.min(this.bookmarkList
					.getChildCount() - 1, mappedKey)));
		}
	}

	/**
	 * Only codes that map to 1, 6, 2 or 5 are passed on to onKeyPressed, so only moving and paging
	 * happen here; every other code is ignored.
	 */
	public final void onPointerMoved(int pointerId) {
		int keyCode;
		if (((keyCode = Platform.mapKey(pointerId)) == 1 || keyCode == 6)
				|| (keyCode == 2 || keyCode == 5)) {
			onKeyPressed(pointerId);
		}
	}

	public final void onKeyReleased(int pointerId) {
	}

	/**
	 * Each branch identifies its source by reference and event number and returns once handled;
	 * form and dialog branches also null their field, which unblocks onKeyPressed.
	 */
	public final void onWidgetEvent(Widget widget, int event, Object eventData,
			int actionId) {
		SiteRecord site;
		// Event 258 from the toolbar follows the slide-out started in goBack. The listener is
		// removed first so later toolbar events do not come back here. Then pendingAction picks
		// the target, and otherwise the browser screen gets currentUrl, or "" when none was
		// chosen, for example after the right soft key.
		if (widget == UiTheme.toolbar && event == 258) {
			UiTheme.toolbar.setListener((WidgetListener) null);
			if (this.pendingAction == 8) {
				XBrowser.self.gotoBrowserScreen(4, (String) null, 0);
				return;
			}

			if (this.pendingAction == 9) {
				XBrowser.self.gotoBookmarkScreen();
				return;
			}

			if (this.pendingAction == 10) {
				XBrowser.self.gotoHistoryScreen();
				return;
			}

			XBrowser.self.gotoBrowserScreen(0, this.currentUrl == null ? ""
					: this.currentUrl, this.selectedPriority);
			return;
		}

		if (widget == this.deleteDialog && event == 258) {
			SiteRecord selectedBookmark;
			// Button 1 is the delete choice passed to PopupDialog.create. Clearing flag bit 1
			// keeps the record out of the list the next time the screen is built.
			if (this.deleteDialog.getSelected() == 1
					&& (selectedBookmark = this.getSelectedBookmark()) != null) {
				SiteRecord.removeFlag(selectedBookmark, 1);
				UrlEntryItem selectedItem = (UrlEntryItem) this.bookmarkList
						.getChild(this.bookmarkList.getSelectedIndex());
				this.bookmarkList.removeChild(selectedItem);
				this.dirty = true;
			}

			this.deleteDialog = null;
			return;
		}

		if (widget == this.menu && event == 259) {
			// layoutText returns the id of the chosen menu item.
			if (this.menu.layoutText() == 16) {
				BookmarkScreen screen = this;
				this.addForm = new ConfirmBar(
						DisplayManager.getWidth() * 9 / 10, 170, "添加书签",
						UiTheme.tileSlot1Mode8, null, false, 8, backColor);
				this.addForm.setListener(this);
				this.addForm.setColor(0);
				this.addForm.addEditField(0, 4, (UiTheme.tileSlot1Mode8
						.getWidth())
						+ 10, 40, "标题");
				this.addForm.addEditField(1, 4,
						(UiTheme.tileSlot1Mode8.getWidth() << 1) + 25, 40,
						"网址");

				this.titleField = this.addForm
						.getButtonById(8193);
				this.titleField.setSize(this.addForm.getWidth() - 60,
						this.titleField.getHeight());
				this.titleField.posX = 50;
				this.titleField.posY = UiTheme.tileSlot1Mode8
						.getWidth()
						+ 10;
				styleField(this.titleField, false);
				this.addForm.addButton(3, 100, 100, true, "http://");
				this.urlField = this.addForm.getButtonById(3);
				this.urlField.setSize(this.titleField.getWidth(), 60);
				this.urlField.posX = 50;
				this.urlField.posY = this.titleField.posY
						+ this.titleField.getHeight() + 8;
				styleField(this.urlField, true);
				this.addForm
						.setAnimatedPosition(4098, new int[] {
								(DisplayManager.getWidth() - this.addForm
										.getWidth()) / 2,
								(DisplayManager.getHeight() - this.addForm
										.getHeight()) / 2, 4131 });
				this.addForm.attachTo(screen, false, false);
				this.formCancelled = false;
				return;
			}

			if (this.menu.layoutText() == 18) {
				if (this.bookmarkList.getChildCount() > 0) {
					this.deleteDialog = PopupDialog
							.create("确认删除此书签么?", 1, "删除", 2, "取消", 2, this, null, false);
					return;
				}
			} else {
				if (this.menu.layoutText() == 17) {
					this.editBookmark();
					return;
				}

				// Export and import each show their outcome in a message box for 2000
				// milliseconds.
				if (this.menu.layoutText() == 19) {
					String message;
					if (this.exportBookmarks()) {
						message = "书签已导出";
						MessageBox.show("书签已导出", 2000);
					} else {
						message = "书签导出失败";
						MessageBox.show("书签导出失败", 2000);
					}

					return;
				}

				if (this.menu.layoutText() == 20) {
					String message;
					if (this.importBookmarks()) {
						message = "书签已导入";
						MessageBox.show("书签已导入", 2000);
					} else {
						message = "书签导入失败";
						MessageBox.show("书签导入失败", 2000);
					}

					return;
				}

				// Help is matched through actionId here, not through layoutText.
				if (actionId == 14) {
					HelpDialog.showHelp(this, 1, 0);
					return;
				}
			}

		} else {
			UrlEntryItem item;
			if (widget == this.addForm && event == 258) {
				// A bookmark is added only if the form was not cancelled, button 1 closed it, both
				// texts are non-null and SiteRecord.addTypeOne returned a record.
				if (!this.formCancelled && this.addForm.layoutText() == 1
						&& this.titleField.getText() != null
						&& this.urlField.getText() != null
						&& (site = SiteRecord.addTypeOne(
								this.titleField.getText(),
								this.urlField.getText(),
								this.defaultBookmarkIcon, null, null, null,
								null, 0)) != null) {
					UrlEntryItem addedItem = new UrlEntryItem(this,
							this.defaultBookmarkIcon, site.getUrl(), site
									.getKeyword(), site, null);
					if (this.bookmarkList == null
							|| this.bookmarkList.getChildCount() == 0) {
						// The new item goes at the current selection, or at 0 in an empty list,
						// not at its letter's place.
						this.bookmarkList.insertChild(addedItem, 0);
					} else {
						this.bookmarkList
								.insertChild(addedItem, this.bookmarkList
										.getSelectedIndex());
					}

					this.dirty = true;
				}

				this.addForm = null;
				return;
			}

			if (widget == this.editForm && event == 258) {
				if (!this.formCancelled && this.editForm.layoutText() == 1
						&& (site = this.getSelectedBookmark()) != null) {
					// The title field text goes into url and the URL field text into keyword, the
					// reverse of how editBookmark filled them from getUrl and getKeyword, so the
					// values round-trip.
					site.url = this.titleField.getText();
					site.keyword = this.urlField.getText();
					UrlEntryItem.updateContent(
							item = (UrlEntryItem) this.bookmarkList
									.getChild(this.bookmarkList
											.getSelectedIndex()), site.getUrl(),
							site.getKeyword(), site);
					this.dirty = true;
				}

				this.editForm = null;
				return;
			}

			if (widget == this.shareForm && event == 258) {
				if (!this.formCancelled && this.shareForm.layoutText() == 1) {
					// The recipient text (field 8193) and message text (field 3) go to an
					// SmsSender run on a new thread rather than inside this callback.
					SmsSender sender = new SmsSender(this.shareForm
							.getButtonById(8193).getText(), this.shareForm
							.getButtonById(3).getText());
					(new Thread(sender)).start();
				}
				this.shareForm = null;
				return;
			}

			if (widget == this.bookmarkList) {
				if (event == 261) {
					this.letterScrollBar.stopTransition();
					// A non-negative actionId is passed on to the scroll bar as the list's scroll
					// offset; -1 instead syncs the letter column.
					if (actionId >= 0) {
						this.letterScrollBar.updateOffset(actionId);
					}

					if (actionId == -1) {
						item = (UrlEntryItem) this.bookmarkList
								.getChild(this.bookmarkList.getSelectedIndex());
						// Index is the initial minus 97, clamped to 0..25: initial 'c' (99) gives
						// 2, and any initial below 'a' gives 0.
						this.letterList
								.setSelectedIndex(Math.max(
										0,
										Math
												.min(
														25,
														UrlEntryItem
																.getInitial(item)
																- 97)));
						return;
					}

				} else {
					if (event == 260) {
						this.letterScrollBar.startTransition(true);
						return;
					}

					// Recomputes the scroll bar as in the constructor, but from the list's current
					// scroll offset.
					if (event == 16385) {
						this.letterScrollBar
								.setRange(
										this.bookmarkList.getContentHeight()
												- this.bookmarkList
														.getHeight(),
										this.letterScrollBar.getHeight()
												* this.bookmarkList
														.getHeight()
												/ this.bookmarkList
														.getContentHeight(),
										this.bookmarkList.getScrollOffset());
						return;
					}

				}
			} else if (widget instanceof PopupMenu) {
				if (event == 259) {
					// Navigation actions only record the target and leave; the toolbar finish
					// event performs the switch.
					if (actionId == 8 || actionId == 9 || actionId == 10) {
						this.pendingAction = actionId;
						goBack();
						return;
					}

					if (actionId == 20) {
						editBookmark();
						return;
					}

					if (actionId == 21) {
						if (this.bookmarkList.getChildCount() > 0) {
							this.deleteDialog = PopupDialog
									.create("确认删除此书签么?", 1, "删除", 2, "取消", 2, this, null, false);
							return;
						}
					} else {
						if (actionId == 0) {
							SiteRecord selectedBookmark;
							if ((selectedBookmark = this.getSelectedBookmark()) != null) {
								String keyword = selectedBookmark.getKeyword();
								// Only a keyword that WebUtils.isLocalFile accepts is opened in a
								// new tab of the browser's home screen; anything else does
								// nothing.
								if (WebUtils.isLocalFile(keyword)) {
									BrowserCanvas browser = XBrowser.self
											.getBrowserScreen();
									browser.homeScreen.openTab(keyword, null);
								}
							}

							return;
						}

						if (actionId == 29) {
							SiteRecord selectedBookmark;
							if ((selectedBookmark = this.getSelectedBookmark()) != null) {
								String keyword = selectedBookmark.getKeyword();
								String title = selectedBookmark.getUrl();
								String sharedKeyword = keyword;
								String sharedTitle = title;
								BookmarkScreen screen = this;
								// The share form has a recipient field and a 100-pixel-high
								// message field prefilled with the bookmark's getUrl and
								// getKeyword values between fixed prefix and suffix texts.
								this.shareForm = new ConfirmBar(
										DisplayManager.getWidth() * 9 / 10, 200,
										"好友推荐", UiTheme.tileSlot1Mode8, null,
										false, 8, backColor);
								this.shareForm.setListener(this);
								this.shareForm.setColor(0);
								this.shareForm.addEditField(0, 4, (UiTheme.tileSlot1Mode8
										.getWidth())
										+ 10, 50, "收件人");
								this.recipientField = this.shareForm
										.getButtonById(8193);
								this.recipientField.setSize(this.shareForm.getWidth() - 70,
										this.recipientField.getHeight());
								this.recipientField.posX = 60;
								this.recipientField.posY = UiTheme.tileSlot1Mode8
										.getWidth()
										+ 10;
								styleField(this.recipientField, false);
								Object extraData = null;
								StringBuffer buffer = new StringBuffer();
								buffer.append("【网址推荐】");
								buffer.append(sharedTitle);
								buffer.append(sharedKeyword);
								buffer.append("（来自GO浏览器）");
								String message = buffer.toString();
								this.shareForm.addButton(3, 60, 100, true, message);
								this.messageField = this.shareForm
										.getButtonById(3);
								this.messageField.setSize(this.recipientField
										.getWidth() + 60, 100);
								this.messageField.posX = 4;
								this.messageField.posY = this.recipientField.posY
										+ this.recipientField.getHeight() + 8;
								styleField(this.messageField, true);
								this.shareForm
										.setAnimatedPosition(4098, new int[] {
												(DisplayManager.getWidth() - this.shareForm
														.getWidth()) / 2,
												(DisplayManager.getHeight() - this.shareForm
														.getHeight()) / 2, 4131 });
								this.shareForm.attachTo(screen, false, false);
								this.formCancelled = false;
							}

							return;
						}

						if (actionId == 24) {
							HelpDialog.showHelp(this, 1, 0);
							return;
						}
					}
				} else {
					// Events 257 and 16385 from a popup switch the left action-bar icon to the
					// select icon and back to the menu icon.
					if (event == 257) {
						UiTheme.menuHandler.show(this, ActionBar.selectIcon,
								ActionBar.closeIcon);
						return;
					}

					if (event == 16385) {
						UiTheme.menuHandler.show(this, ActionBar.menuIcon,
								ActionBar.closeIcon);
						return;
					}
				}
			}
		}
	}

	/**
	 * Leaves the screen in steps: input is disabled and widgets are removed, then the toolbar
	 * slides out with this screen as its listener so its finish event drives navigation.
	 */
	private void goBack() {
		this.setEnabled(false); 
		UiTheme.menuHandler.hide(); 
		this.removeAllWidgets(); 
		// The listener must be set before slideOut, otherwise the finish event that drives
		// navigation would not reach onWidgetEvent.
		UiTheme.toolbar.setListener(this); 
		UiTheme.toolbar.slideOut(true); 
	}

	/**
	 * Writes an int count and then, per list item in order, six UTF strings and an int priority.
	 * With two bookmarks that is one int followed by two blocks of six strings and an int. Any
	 * exception gives false, and both stream and connection are closed in finally.
	 */
	private boolean exportBookmarks() {
		DataOutputStream out = null;
		FileConnection connection = null;

		// The base path is initialised on first use so the file name is not built from a null
		// prefix.
		if (Settings.basePath == null) {
			Settings.initPaths();
		}

		String fileName = Settings.basePath + "bookmark.export.j2me";

		try {
			int sitesCount;
			// The file is created only when missing, then written from the start.
			connection = (FileConnection) Connector.open(fileName,
					Connector.READ_WRITE);
			if (!connection.exists()) {
				connection.create();
			}

			out = connection.openDataOutputStream();
			sitesCount = this.bookmarkList.getChildCount();
			out.writeInt(sitesCount); 

			for (int i = 0; i < sitesCount; i++) {
				UrlEntryItem item = (UrlEntryItem) this.bookmarkList.getChild(i);
				SiteRecord site = UrlEntryItem.getListener(item);

				// writeUTF cannot take null, so null fields are written as empty strings and come
				// back as "" on import.
				out.writeUTF(site.url == null ? "" : site.url);
				out.writeUTF(site.keyword == null ? "" : site.keyword);
				out.writeUTF(site.title == null ? "" : site.title);
				out.writeUTF(site.category == null ? "" : site.category);
				out
						.writeUTF(site.description == null ? ""
								: site.description);
				out.writeUTF(site.footer == null ? "" : site.footer);
				out.writeInt(site.priority);
			}

			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignore) {
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * Reads the layout exportBookmarks writes, field for field in the same order. Each record goes
	 * through addTypeOne and is appended at the end of the list. A missing file leaves in null, so
	 * reading it throws and the method returns false. If reading fails partway, records read so
	 * far stay added.
	 */
	private boolean importBookmarks() {
		DataInputStream in = null;
		FileConnection connection = null;

		if (Settings.basePath == null) {
			Settings.initPaths();
		}
		String fileName = Settings.basePath + "bookmark.export.j2me";

		try {
			connection = (FileConnection) Connector.open(fileName,
					Connector.READ_WRITE);
			if (connection.exists()) {
				in = connection.openDataInputStream();
			}

			int sitesCount = in.readInt();

			for (int i = 0; i < sitesCount; i++) {
				String url = in.readUTF();
				String keyword = in.readUTF();
				String title = in.readUTF();
				String category = in.readUTF();
				String description = in.readUTF();
				String footer = in.readUTF();
				int priority = in.readInt();
				// Arguments follow the export order; the icon is null here, unlike the add form,
				// which passes defaultBookmarkIcon.
				SiteRecord rec = SiteRecord.addTypeOne(url, keyword, null,
						title, category, description, footer, priority);
				if (rec != null) {
					UrlEntryItem item = new UrlEntryItem(this,
							this.defaultBookmarkIcon, rec.getUrl(), rec
									.getKeyword(), rec, null);
					this.bookmarkList.addChild(item);
					this.dirty = true;
				}
			}

			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignore) {
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * Does nothing without a selected bookmark. Otherwise it builds the same layout as the add
	 * form, with the caption and title from getUrl and the URL field from getKeyword, and resets
	 * formCancelled so the close event can apply.
	 */
	private void editBookmark() {
		SiteRecord site;
		(site) = this.getSelectedBookmark();
		if (site != null) {
			this.editForm = new ConfirmBar(DisplayManager.getWidth() * 9 / 10,
					170, "编辑书签", UiTheme.tileSlot1Mode8, site
							.getUrl(), false, 8, backColor);
			this.editForm.setColor(0);
			this.editForm.setListener(this);
			this.editForm.addEditField(0, 4, (UiTheme.tileSlot1Mode8
					.getWidth())
					+ 10, 40, "标题");
			this.editForm.addEditField(1, 4,
					(UiTheme.tileSlot1Mode8.getWidth() << 1) + 25, 40,
					"网址");
			this.titleField = this.editForm
					.getButtonById(8193);
			this.titleField.setSize(this.editForm.getWidth() - 60,
					this.titleField.getHeight());
			this.titleField.posX = 50;
			this.titleField.posY = UiTheme.tileSlot1Mode8.getWidth()
					+ 10;
			styleField(this.titleField, false);
			this.editForm.addButton(3, 100, 100, true, site
					.getKeyword());
			this.urlField = this.editForm.getButtonById(3);
			this.urlField.setSize(this.titleField.getWidth(), 60);
			this.urlField.posX = 50;
			this.urlField.posY = this.titleField.posY
					+ this.titleField.getHeight() + 8;
			styleField(this.urlField, true);
			this.editForm.setAnimatedPosition(4098, new int[] {
					(DisplayManager.getWidth() - this.editForm.getWidth()) / 2,
					(DisplayManager.getHeight() - this.editForm.getHeight()) / 2,
					4131 });
			this.editForm.attachTo(this, false, false);
			this.formCancelled = false;
		}
	}


	/**
	 * Fixed input colours with the theme index as selection; underline is passed only for the
	 * multi-line URL and message fields.
	 */
	private static void styleField(TextInputField field, boolean underline) {
		field.setButtonColors(15921906, 10526880); 
		field.setCaretColor(16777215); 
		field.setButtonTextColor(10526880); 
		field.setBorderColors(2105376, 4210752); 
		field.setTextColor(16777215); 
		field.setSelection(UiTheme.themeIndex, 0); 
		if (underline) {
			field.setUnderline(true, 3158064, 3158064); 
		}
	}

	/**
	 * Returns the record behind the selected item, or null when the list is empty or already
	 * released by onHide.
	 */
	private SiteRecord getSelectedBookmark() {
		if (this.bookmarkList != null && this.bookmarkList.getChildCount() != 0) {
			int index = this.bookmarkList.getSelectedIndex();
			UrlEntryItem item;
			return UrlEntryItem
					.getListener(item = (UrlEntryItem) this.bookmarkList
							.getChild(index));
		} else {
			return null;
		}
	}

	/**
	 * Static accessors taking the screen, for the item classes that are handed this screen in
	 * their constructors.
	 */
	static Picture getEmptyIcon(BookmarkScreen screen) {
		return screen.emptyIcon;
	}

	static int getHighlightColor(BookmarkScreen screen) {
		return screen.highlightColor;
	}

	static int getBackColor(BookmarkScreen screen) {
		return screen.backColor;
	}

	static Picture getAlphabetIcon(BookmarkScreen screen) {
		return screen.alphabetIcon;
	}
}
