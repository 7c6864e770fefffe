/*
 * A panel of three site tabs over a scrolling link list. rebuildLinks fills the list from
 * UpdateChecker's navlink group for the selected tab. The expanded flag decides where keys go:
 * while it is set, left/right switch tabs, fire opens the address popup with the tab's full list,
 * and down hands focus to the list. Otherwise keys go to the list, whose events can return focus
 * to the tabs or pass it to HomeScreen's shortcut state. HomeScreen calls applyState on focus
 * changes.
 */
package com.pellanex.xbrowser;

import unnamed.DisplayManager;
import unnamed.ContentPage;
import unnamed.GraphicsContext;
import unnamed.KeyHandler;
import unnamed.ListState;
import unnamed.Picture;
import unnamed.Platform;
import unnamed.Selectable;
import unnamed.TextItem;
import unnamed.TextMetrics;
import unnamed.TintEffect;
import unnamed.UpdateChecker;
import unnamed.Widget;
import unnamed.WidgetContainer;
import unnamed.WidgetListener;

final class SiteListPanel extends WidgetContainer implements WidgetListener, KeyHandler {
	/**
	 * For each tab: [0] is the label image drawn when selected, [1] is a copy drawn when not
	 * selected, and [2] is the tinted version drawn for the selected tab while the tab row has
	 * focus.
	 */
	private Picture[][] labelImages;
	private Picture background;
	private Picture sideImage;
	private Picture middleImage;
	private ContentPage linkList;
	/**
	 * Selected tab, kept in the range 0 to 2. It also indexes navlinkStore.groups.
	 */
	private int selectedIndex;
	/**
	 * True while the tab row, not the list, owns key input.
	 */
	private boolean expanded;
	private String moreLabel;
	private final HomeScreen home;

	private SiteListPanel(HomeScreen home) {
		super(1, 0, 0, 0, 0);
		this.home = home;
		this.background = unnamed.Picture.loadImage("/homepage/site_bg.png");
		this.sideImage = unnamed.Picture.loadImage("/homepage/site_side.png");
		this.middleImage = unnamed.Picture.loadImage("/homepage/site_middle.png");
		// Height is the header image plus the body background.
		this.setSize(this.background.getWidth(), this.sideImage.getHeight() + this.background.getHeight());
		this.labelImages = new Picture[3][3];
		Picture firstLabel = unnamed.Picture.loadImage("/homepage/lbl_sjkz.png");
		Picture secondLabel = unnamed.Picture.loadImage("/homepage/lbl_hlwkz.png");
		Picture thirdLabel = unnamed.Picture.loadImage("/homepage/lbl_fldq.png");
		this.labelImages[0][0] = firstLabel;
		this.labelImages[1][0] = secondLabel;
		this.labelImages[2][0] = thirdLabel;
		TintEffect tint = new TintEffect(1, 0, 80);

		// per tab: [0] normal, [1] copy, [2] tinted
		for(int i = 0; i < 3; ++i) {
			this.labelImages[i][1] = new Picture(this.labelImages[i][0]);
			tint.setSource(this.labelImages[i][0]);
			this.labelImages[i][2] = tint.getCache();
		}

		System.gc();
		// The list is inset 6 px on each side and starts 9 px above the header's bottom edge.
		this.linkList = new ContentPage(6, this.sideImage.getHeight() - 9, this.width - 6 - 6, this.background.getHeight() + 10, false);
		this.linkList.lineSpacing = 2;
		this.linkList.setListener((WidgetListener)this);
		this.linkList.setBgColor(-1);
		this.linkList.setScrollMode(2);
		this.linkList.setViewportHeight(this.linkList.getHeight() - 8);
		this.addChild((Widget)this.linkList);
		this.expanded = false;
		this.selectedIndex = 0;
		this.moreLabel = "更多 >>";
		this.rebuildLinks();
	}

	protected final void paintContent(GraphicsContext graphics) {
		// The header art follows the tab: the side image for tab 0, the middle image for tab 1,
		// and the side image drawn with transform 2 for tab 2.
		if(this.selectedIndex == 0) {
			this.sideImage.draw(graphics, 0, 0, 20);
		} else if(this.selectedIndex == 1) {
			this.middleImage.draw(graphics, 0, 0, 20);
		} else {
			this.sideImage.drawTransformed(graphics, 0, 0, 2, 20);
		}

		this.background.draw(graphics, 0, this.sideImage.getHeight(), 20);

		for(int i = 0; i < 3; ++i) {
			Picture labelImage;
			if(this.expanded) {
				labelImage = i == this.selectedIndex?this.labelImages[i][2]:this.labelImages[i][1];
			} else {
				labelImage = i == this.selectedIndex?this.labelImages[i][0]:this.labelImages[i][1];
			}

			// Tab 1 is centered. Tabs 0 and 2 sit 28 px in from their edge when selected and 33 px
			// when not; with a 220 px width, a selected tab 2 is at x 192. A selected tab is drawn
			// 1 px higher.
			labelImage.draw(graphics, i == 1?this.width / 2 : (i == 0?(i == this.selectedIndex?28:33):(i == this.selectedIndex?this.width - 28:this.width - 33)), i == this.selectedIndex?13:14, 3);
		}

		this.paintChild(graphics, this.linkList);
	}

	public final boolean onKeyPress(int keyCode) {
		boolean handled = false;
		int action;
		int index;
		if(this.expanded) {
			if((action = Platform.getGameAction2(keyCode)) == 2 || action == 5) {
				index = this.selectedIndex;
				this.selectedIndex += action == 5?1:-1;
				// The index is clamped, so right on tab 2 stays at 2 and skips the rebuild.
				this.selectedIndex = Math.min(2, Math.max(0, this.selectedIndex));
				if(this.selectedIndex != index) {
					this.rebuildLinks();
				}

				handled = true;
			} else if(action == 6) {
				this.expanded = false;
				// Down leaves the tab row. If toggling focus into the list does not take the key,
				// the list is given the key itself.
				if(!this.linkList.toggleFocus(false)) {
					this.linkList.onKeyPress(keyCode);
				}

				handled = true;
			} else if(action == 8) {
				// Fire opens the address popup with the whole list for this tab and slides it up
				// to 10 px above the screen bottom.
				index = this.selectedIndex;
				UrlPanel.loadTabs(HomeScreen.getAddressBar(this.home), index + 0, null);
				HomeScreen.getAddressBar(this.home).setAnimatedPosition(4098, new int[]{(DisplayManager.getWidth() - HomeScreen.getAddressBar(this.home).getWidth()) / 2, DisplayManager.getHeight() - HomeScreen.getAddressBar(this.home).getHeight() - 10, 4132});
				HomeScreen.getAddressBar(this.home).attachTo(this.home.app, false, false);
				handled = true;
			}
		} else {
			// Key code 49 on a focused http or https link opens the shared alert popup, whose
			// actions HomeScreen handles.
			if(!(handled = this.linkList.onKeyPress(keyCode)) && keyCode == 49) {
				Widget focused;
				String label;
				if((focused = this.linkList.getFocusedWidget()) != null && focused instanceof Selectable && ((label = ((Selectable)focused).getLabel()).startsWith("http://") || label.startsWith("https://"))) {
					UiTheme.centerPopup(UiTheme.alertPopup, 8193);
					handled = true;
				}
			}
		}

		return handled;
	}

	public final boolean onKeyDown(int keyCode) {
		// Repeats while the tab row has focus act like presses, so held left/right keep switching
		// tabs.
		return this.expanded?this.onKeyPress(keyCode):this.linkList.onKeyDown(keyCode);
	}

	public final boolean onKeyUp(int keyCode) {
		return this.expanded?false:this.linkList.onKeyUp(keyCode);
	}

	public final void onWidgetEvent(Widget source, int event, Object arg, int param) {
		if(source == this.linkList) {
			// For list event 16388, a negative param returns focus to the tab row; any other value
			// moves HomeScreen to its shortcuts state.
			if(event == 16388) {
				if(param < 0) {
					this.expanded = true;
					this.linkList.toggleFocus(true);
				} else {
					HomeScreen.setStateOf(this.home, HomeScreen.getShortcutsState(this.home));
				}

			} else if(event == 259) {
				String link;
				// Web addresses open directly. The "even more" tag opens the full tab list. A
				// label in square brackets opens that list with the label passed along. Anything
				// else is ignored.
				if(!(link = (String)arg).startsWith("http://") && !link.startsWith("https://")) {
					if(link.equals("even more")) {
						int tabIndex = this.selectedIndex;
						UrlPanel.loadTabs(HomeScreen.getAddressBar(this.home), tabIndex + 0, null);
						HomeScreen.getAddressBar(this.home).setAnimatedPosition(4098, new int[]{(DisplayManager.getWidth() - HomeScreen.getAddressBar(this.home).getWidth()) / 2, DisplayManager.getHeight() - HomeScreen.getAddressBar(this.home).getHeight() - 10, 4132});
						HomeScreen.getAddressBar(this.home).attachTo(this.home.app, false, false);
					}
					else if(link.startsWith("[") && link.endsWith("]")) {
						int tabIndex = this.selectedIndex;
						UrlPanel.loadTabs(HomeScreen.getAddressBar(this.home), tabIndex + 0, link);
						HomeScreen.getAddressBar(this.home).setAnimatedPosition(4098, new int[]{(DisplayManager.getWidth() - HomeScreen.getAddressBar(this.home).getWidth()) / 2, DisplayManager.getHeight() - HomeScreen.getAddressBar(this.home).getHeight() - 10, 4132});
						HomeScreen.getAddressBar(this.home).attachTo(this.home.app, false, false);
					}
				} else {
					this.home.app.openUrl(false, link, this.selectedIndex == 0?2:1);
				}

			}
		}
	}

	private void rebuildLinks() {
		// A missing store is only logged. The list then holds just the spacer and the more link.
		this.linkList.clearPage();
		if(UpdateChecker.navlinkStore == null)
		{
			System.out.println("home link load fail.....");
		}
		if(null != UpdateChecker.navlinkStore && null != UpdateChecker.navlinkStore.groups && UpdateChecker.navlinkStore.groups[this.selectedIndex].index > 0) {
			ListState links;
			// at most five links per tab
			int count = (links = UpdateChecker.navlinkStore.groups[this.selectedIndex]).index > 5?5:links.index;

			for(int i = 0; i < count; ++i) {
				ContentPage list = this.linkList;
				String text = links.urls[i];
				TextMetrics font = UiTheme.tileSlot0Mode8;
				int anchor = i % 5 == 0?16:32;
				int gap = i == 0?0:4;
				list.addText(text, font, 16777215, anchor, gap, links.titles[i]);
			}
		}

		// An empty spacer whose gap is the list height minus 8, minus the font's getWidth value,
		// minus the current content height. It pushes the more link toward the bottom whatever the
		// number of links.
		this.linkList.addText("", UiTheme.tileSlot0Mode8, 16777215, 16, this.linkList.getHeight() - 8 - UiTheme.tileSlot0Mode8.getWidth() - this.linkList.getContentHeight(), null);
		// Right-aligns the more label. With a 208 px list and a 40 px label, x = 208 - 8 - 40 - 8
		// = 152.
		int moreX = this.linkList.getWidth() - 8 - UiTheme.tileSlot0Mode8.stringWidth(this.moreLabel) - 8;
		this.linkList.addText(this.moreLabel, UiTheme.tileSlot0Mode8, 16777215, 32, moreX, "even more");
		this.linkList.toggleFocus(true);
	}

	SiteListPanel(HomeScreen home, EmptyMarker marker) {
		this(home);
	}

	static int getSelectedIndex(SiteListPanel panel) {
		return panel.selectedIndex;
	}

	static ContentPage getLinkList(SiteListPanel panel) {
		return panel.linkList;
	}

	/**
	 * Activating applies the home text style and sets expanded to the given value before passing
	 * it to toggleFocus. Deactivating clears expanded and passes true.
	 */
	static void applyState(SiteListPanel panel, boolean active, boolean expand) {
		if(active) {
			panel.expanded = expand;
			TextItem.selectedColor = 16777215;
			TextItem.defaultColor = 0;
			TextItem.useShadow = true;
			TextItem.shadowStyle = 2;
			panel.linkList.toggleFocus(expand);
		} else {
			panel.expanded = false;
			panel.linkList.toggleFocus(true);
		}
	}
}
