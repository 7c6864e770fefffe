/*
 * Builds the browser's start screen, which shows five content tiles and one ad tile side by side
 * in a wrapping CandidateList, with a CarouselView (created with 6) kept on the same index. show()
 * saves the global TextItem text style and applies its own. It then adds the list and indicator to
 * the app and fills the soft-key and popup menus. hide() stops tile updates, restores the saved
 * style, detaches everything and clears the shared static images. Key handlers move between tiles,
 * refresh the selected tile, open bookmarks, URL entry or an ad screen, and build a per-tile
 * action popup. onWidgetEvent routes events by their source: event 259 with a String param opens
 * that URL, and a recommendation dialog built from the selected tile sends its two texts on a
 * worker thread.
 */
package com.pellanex.xbrowser;

import unnamed.AdScreen;
import unnamed.AdScreen2;
import unnamed.AdWidget;
import unnamed.AstroPage;
import unnamed.BaseWidget;
import unnamed.CandidateList;
import unnamed.CarouselView;
import unnamed.ConfirmBar;
import unnamed.DisplayManager;
import unnamed.FinanceWidget;
import unnamed.HelpDialog;
import unnamed.KeyHandler;
import unnamed.MessageBox;
import unnamed.NewsWidget;
import unnamed.Picture;
import unnamed.Platform;
import unnamed.Settings;
import unnamed.SmsSender;
import unnamed.ActionBar;
import unnamed.TextInputField;
import unnamed.TextItem;
import unnamed.TintEffect;
import unnamed.TitleBar;
import unnamed.UpdateScreen;
import unnamed.WeatherWidget;
import unnamed.Widget;
import unnamed.WidgetListener;

public final class BrowserScreen extends Screen implements WidgetListener
{
	// Image frames
	public static Picture[] frameImages;
	/**
	 * Cached result of a TintEffect with white at strength 100 applied to UiTheme.searchIcon; it
	 * is set in the constructor and cleared in hide.
	 */
	public static Picture adImage;
	
	/**
	 * Title bar with empty text, as wide as one frame strip, with clipping disabled; it is static
	 * and is nulled in hide.
	 */
	public static TitleBar banner;
	
	// Background color of tiles
	public static int backgroundColor;
	// Theme color blended with white
	public static int shadeLow;
	/**
	 * Same blend as shadeLow but with weight 80 instead of 70; UiTheme.themeIndex is treated as an
	 * RGB colour and forced opaque by OR-ing 0xff000000 before blending.
	 */
	public static int shadeHigh;
	// Text settings saved while this screen is shown
	private static int savedColor;
	/**
	 * Holds TextItem.defaultColor, captured in the constructor and in show and written back in
	 * hide.
	 */
	private static int savedOffset;
	/**
	 * Assigned only in the constructor, to true, and never recaptured in show, so hide always sets
	 * TextItem.useShadow back to true.
	 */
	private static boolean savedUseShadow;
	private static boolean savedShowHint;
	/**
	 * Captured only in show, so hide restores the value that was current when show last ran.
	 */
	private static boolean savedAltColorEnabled;
	
	/**
	 * Recommendation dialog built on action 29; the right soft key closes it while it is not idle,
	 * and its event 258 triggers the SMS send.
	 */
	private ConfirmBar friendDialog;
	private TextInputField friendNameField;
	private TextInputField friendMessageField;
	
	/**
	 * menuA is the only one of the five tiles with no listener set here; menuA and menuB are
	 * nulled in hide.
	 */
	private WeatherWidget menuA;
	private AstroPage menuB;
	private FinanceWidget menuC;
	private UpdateScreen menuD;
	private NewsWidget menuE;
	/**
	 * The order of addChild calls fixes the indices: menuA 0, menuE 1, menuC 2, menuB 3, menuD 4
	 * and the ad tile 5; several handlers test index > 4 or the last two indices.
	 */
	private CandidateList pageList;
	/**
	 * Page indicator whose selection is copied from pageList when the list reports event 261 with
	 * action -1.
	 */
	private CarouselView dialog;
	/**
	 * Cleared, and the garbage collector requested, when event 258 arrives from a null source.
	 */
	private AdScreen2 pendingDialog;
	/**
	 * AdScreen opened by the fire action on the last two tiles; it is cleared on its own event 258
	 * or closed in hide.
	 */
	private AdScreen loadingDialog;
  
	private int unusedCount;
	/**
	 * Decides what the right soft key does: 12 opens URL entry, 5 shows bookmarks, and any other
	 * value still consumes the key without action.
	 */
	private int mode;
	
	static
	{
		// White background tile
		backgroundColor = 0xffffff;
	}
	
	/**
	 * Loads and splits the frame image, prepares the tinted icon and theme shades, captures the
	 * current text settings and builds the tiles. If any tile constructor throws, the message is
	 * shown for 2000 and the fields after the failing step stay null.
	 */
	public BrowserScreen(BrowserCanvas a, int mode)
	{
		super(a);
		pendingDialog = null;
		loadingDialog = null;
		unusedCount = 0;
		// A tile frame line.
		Picture frameImage;
		// frameImages is reassigned only when the image loads; otherwise it keeps its previous
		// value.
		if ((frameImage = Picture.loadImage("/widget/frame.png")) != null) {
			frameImages = new Picture[3];
			// Split the frame image into three equal horizontal strips
			int frameHeight = frameImage.getHeight() / 3;
			frameImages[0] = Picture.cropImage(frameImage, 0, 0, frameImage.getWidth(), frameHeight, 0);
			frameImages[1] = Picture.cropImage(frameImage, 0, frameHeight, frameImage.getWidth(), frameHeight, 0);
			// The third strip starts at 2 × frameHeight; for a 91-pixel image the strips begin at
			// 0, 30 and 60, each 30 high, and the last row is left out.
			frameImages[2] = Picture.cropImage(frameImage, 0, frameHeight + frameHeight, frameImage.getWidth(), frameHeight, 0);
		}
		
		TintEffect effect = new TintEffect(1, 0xffffff, 100);
        effect.setSource(UiTheme.searchIcon);
        adImage = effect.getCache();
		
		// Creates background tiles with theme color
		shadeLow = TintEffect.blendColor(1, 0xff000000 | UiTheme.themeIndex, 0xffffff, 70);
		shadeHigh = TintEffect.blendColor(1, 0xff000000 | UiTheme.themeIndex, 0xffffff, 80);
		
		savedColor = TextItem.selectedColor;
		savedOffset = TextItem.defaultColor;
		savedUseShadow = true;
		savedShowHint = TextItem.showHint;
		
		// Create title background
		int tileWidth = frameImages[0].getWidth();
		(banner = new TitleBar("", UiTheme.tileSlot0Mode8, tileWidth)).disableClipping(false);
		
		this.mode = mode;
		try {
			// Every tile receives 192, the same value the ad tile gets as its second size argument
			// and that the list position subtracts from the screen height.
			menuA = new WeatherWidget(192);
			menuB = new AstroPage(192);
			menuB.setListener(this);
			menuC = new FinanceWidget(192);
			menuC.setListener(this);
			menuD = new UpdateScreen(192);
			menuD.setListener(this);
			menuE = new NewsWidget(192);
			menuE.setListener(this);
			AdWidget adScreen = new AdWidget(tileWidth, 192, "/ad.png");
			
			// tileHeight is used as the list's y position: the 192-high tiles are centred
			// vertically and then moved up 14, so a 320-high screen gives (320 − 192) / 2 − 14 =
			// 50.
			int tileHeight = (DisplayManager.getHeight() - 192) / 2 - 14;
			pageList = new CandidateList(0, tileHeight, DisplayManager.getWidth(), 212, true, false, 2);
			pageList.setListener(this);
			// The first margin is 30 and the other four each take half of the width left beside
			// one tile; for example, a 240-wide screen with 200-wide frames gives 20.
			pageList.setMargins(30, (DisplayManager.getWidth() - tileWidth) / 2, 
				(DisplayManager.getWidth() - tileWidth) / 2, (DisplayManager.getWidth() - tileWidth) / 2, (DisplayManager.getWidth() - tileWidth) / 2);
			// Wrap makes moving past the last tile return to the first, and the reverse.
			pageList.setWrap(true);
			pageList.addChild((Widget)menuA);
			pageList.addChild((Widget)menuE);
			pageList.addChild((Widget)menuC);
			pageList.addChild((Widget)menuB);
			pageList.addChild((Widget)menuD);
			pageList.addChild(adScreen); 
			// Created with 6, matching the six children added above.
			dialog = new CarouselView(6, true, 2, UiTheme.indicatorImage, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String errorTxt = e.getMessage();
			MessageBox.show(errorTxt, 2000);
		}
	}
	
	/**
	 * Input is disabled while the shared text style is swapped and the widgets are attached, and
	 * enabled again at the end. The list and indicator are added to the app only when isNew is
	 * true, so a later call with false expects them to be attached already.
	 */
	final void show(boolean isNew)
	{
		app.setEnabled(false);
		// The current style is captured before it is overwritten, so hide can put it back.
		savedColor = TextItem.selectedColor;
    	savedOffset = TextItem.defaultColor;
    	savedShowHint = TextItem.showHint;
    	savedAltColorEnabled = TextItem.altColorEnabled;
    	TextItem.selectedColor = 0xffffff;
    	TextItem.defaultColor = 0;
    	// shadowStyle is overwritten without being saved, so hide leaves it at 2.
    	TextItem.shadowStyle = 2;
    	TextItem.useShadow = true;
    	TextItem.showHint = true;
    	TextItem.altColorEnabled = false;
    	if (isNew) {
    		// The indicator is centred horizontally and placed 2 pixels above the bottom; a
    		// 240×320 screen with an 80×10 indicator gives x 80, y 308.
    		dialog.posX = (DisplayManager.getWidth() - dialog.getWidth()) / 2;
    		dialog.posY = DisplayManager.getHeight() - dialog.getHeight() - 2;
    		app.addWidget(dialog);
    		app.addWidget(pageList);
    	}
    	setupToolbar();
    	// Each show starts on the first tile, index 0.
    	pageList.setSelectedIndex(0);
    	app.setEnabled(true);
    	HelpDialog.showHelp(app, 2, 67108864);
	}
	
	/**
	 * Clears key ownership and disables input first, so no key or tick reaches the tiles while
	 * they are stopped and released. It then restores the text style saved by show, drops the
	 * static images and closes the menus and any open ad screen. Finally it detaches and empties
	 * the list and unregisters from the shared popup.
	 */
	final void hide()
	{
		app.setOwner((KeyHandler)null);
	    app.setEnabled(false);
	    // Only children that are BaseWidget instances have their updates stopped; any other child
	    // is skipped.
	    for (int i = 0; i < pageList.getChildCount(); ++i) {
	    	Widget child = (Widget)pageList.getChild(i);
	    	if(child instanceof BaseWidget) ((BaseWidget)child).stopUpdate();
	    }
	    menuA = null;
	    menuB = null;
	    TextItem.selectedColor = savedColor;
	    TextItem.defaultColor = savedOffset;
	    TextItem.useShadow = savedUseShadow;
	    TextItem.showHint = savedShowHint;
	    TextItem.altColorEnabled = savedAltColorEnabled;
	    frameImages = null;
	    adImage = null;
	    banner = null;
	    UiTheme.menuHandler.hide();
	    if (app.getCurrentScreen() == this) app.setOwner((KeyHandler)null);
	    if (loadingDialog != null) {
	    	loadingDialog.onTransitionEnd();
	    	loadingDialog = null;
	    }
	    // The list and indicator are removed from the app before the list is emptied and both
	    // references are dropped.
	    app.removeWidget(dialog);
	    app.removeWidget(pageList);
	    pageList.removeAllChildren();
	    pageList = null;
	    dialog = null;
	    friendDialog = null;
	    friendNameField = null;
	    friendMessageField = null;
	    // setupToolbar registered this screen on the shared menuPopup, so the registration is
	    // removed here to keep events from reaching a hidden screen.
	    UiTheme.menuPopup.setListener((WidgetListener)null);
	    UiTheme.menuPopup.onTransitionEnd();
	    UiTheme.contentPanel.onTransitionEnd();
	    HelpDialog.hideHelp();
	}
	
	/**
	 * Sets the soft-key icons, then rebuilds both shared menus from scratch so items from another
	 * screen never remain. popupMenu takes labels from menuLabels[id][0] and icons from
	 * menuIcons[id]. menuPopup takes its labels from commandLabels[id], and its ids come back as
	 * the action values tested in onWidgetEvent. Finally it resets the shared content panel's
	 * title, input and buffer.
	 */
	private void setupToolbar()
	{
		/* set left & right soft key */
		UiTheme.menuHandler.show(app, ActionBar.menuIcon, ActionBar.closeIcon);
		/* clear page menu and add every page action in page menu */
		UiTheme.popupMenu.clearItems();
		UiTheme.popupMenu.addItem(13, UiTheme.menuLabels[13][0], 
                            UiTheme.menuIcons[13]);
		UiTheme.popupMenu.addItem(6, UiTheme.menuLabels[6][0], 
                            UiTheme.menuIcons[6]);
		UiTheme.popupMenu.addItem(5, UiTheme.menuLabels[5][0], 
                            UiTheme.menuIcons[5]);
		UiTheme.popupMenu.addItem(1, UiTheme.menuLabels[1][0], 
                            UiTheme.menuIcons[1]);
		UiTheme.popupMenu.addItem(4, UiTheme.menuLabels[4][0], 
                            UiTheme.menuIcons[4]);
		UiTheme.popupMenu.addItem(10, UiTheme.menuLabels[10][0], 
                            UiTheme.menuIcons[10]);
		UiTheme.popupMenu.addItem(7, UiTheme.menuLabels[7][0], 
                            UiTheme.menuIcons[7]);
		UiTheme.popupMenu.addItem(8, UiTheme.menuLabels[8][0], 
                            UiTheme.menuIcons[8]);
		// Item 8 gets two sub-entries, ids 0x66 and 0x67, labelled from menuLabels[8][1] and
		// [8][2].
		UiTheme.popupMenu.updateItem(8, 0x66, 
                            UiTheme.menuLabels[8][1], UiTheme.subMenuIcons[2]);
		UiTheme.popupMenu.updateItem(8, 0x67, 
                            UiTheme.menuLabels[8][2], UiTheme.subMenuIcons[3]);
		UiTheme.popupMenu.addItem(12, UiTheme.menuLabels[12][0], 
                            UiTheme.menuIcons[12]);
		UiTheme.popupMenu.addItem(9, UiTheme.menuLabels[9][0], 
                            UiTheme.menuIcons[9]);
		UiTheme.popupMenu.addItem(14, UiTheme.menuLabels[14][0], 
                            UiTheme.menuIcons[14]);
		UiTheme.popupMenu.setOpacityInternal(6);
		/* add every page action in popup page menu */
		UiTheme.menuPopup.clearItems();
		UiTheme.menuPopup.addItem(5, UiTheme.commandLabels[5],-1, null,true);
		UiTheme.menuPopup.addItem(6, UiTheme.commandLabels[6],-1, null,true);
		UiTheme.menuPopup.addItem(7, UiTheme.commandLabels[7],-1, null, true);
		UiTheme.menuPopup.addItem(8, UiTheme.commandLabels[8],-1, null, true);
		UiTheme.menuPopup.addItem(4, UiTheme.commandLabels[4],-1, null, false);
		UiTheme.menuPopup.addItem(9, UiTheme.commandLabels[9],-1, null, true);
		UiTheme.menuPopup.addItem(1, UiTheme.commandLabels[1],-1, null, false);
		UiTheme.menuPopup.addItem(10, UiTheme.commandLabels[10],-1, null, true);
		UiTheme.menuPopup.addItem(24, UiTheme.commandLabels[24],-1, null, true);
		// Registered after the items are added; hide clears this listener again.
		UiTheme.menuPopup.setListener((WidgetListener)this);
		
		UiTheme.contentPanel.setMode(false, false);
		UiTheme.contentPanel.setTitle("GO\u6d4f\u89c8\u5668");
		UiTheme.contentPanel.setInput("");
		UiTheme.contentPanel.releaseBuffer();
	}

  // Event handler
  final boolean handleSelect(int keyCode) {
    boolean isHandled = false;
    if (keyCode == 6) {
      // Request for update menu item
      int newsIndex = pageList.getSelectedIndex();
      Widget widget;
      if ((widget = (Widget) pageList.getChild(newsIndex)) instanceof BaseWidget) {
        ((BaseWidget) widget).startUpdate();
      }
      isHandled = true;
    }
    return isHandled;
  }

  final boolean handleKeyPressed(int keyCode) {
    // Right soft key closes an open recommendation dialog
    if (friendDialog != null && !friendDialog.isIdle() &&
        keyCode == Platform.softKeyRight) {
      friendDialog.onTransitionEnd();
      return true;
    }
    boolean isHandled = false;
    // Game action 5 passes true to moveSelection and 2 passes false; handleKeyRepeated uses the
    // same mapping, so holding the key keeps moving.
    int gameAction = Platform.getGameAction2(keyCode);
    if (keyCode == Platform.softKeyRight) {
      if (this.mode == 12) {
        app.openUrl(false, null, 0);
      } else if (this.mode == 5) {
        app.showBookmarks();
      }
      isHandled = true;
    } else if (keyCode == 48) {
      try {
        app.showBookmarks();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      isHandled = true;
    } else if (keyCode == 51) {
      app.openUrl(false, null, 0);
      isHandled = true;
    } else if (gameAction == 2 || gameAction == 5) {
      pageList.moveSelection(gameAction == 5);
      isHandled = true;
    } else if (gameAction == 8) {
      // Fires only on the last two tiles; with six children that means index 5 or 4, the ad tile
      // and menuD.
      if (pageList.getSelectedIndex() == pageList.getChildCount() -
          1 ||
          pageList.getSelectedIndex() == pageList.getChildCount() -
          2) {
        // A collection is requested before the AdScreen is allocated; if creating or attaching it
        // throws, the stack trace is printed and the key still counts as handled.
        Runtime.getRuntime().gc();
        try {
          (loadingDialog = new AdScreen()).
              setListener(this);
          loadingDialog.attachTo(this.app, false, false);
          // The counter is kept in bits 8–15 of Settings.stars and the other bits are left intact;
          // for example 0x0305 gives 3 + 1 = 4, which is stored as 0x0405. Once the counter
          // reaches 255 it stays there.
          int max = Math.max(0, Math.min(Settings.stars / 256 + 1, 255));
          Settings.stars = Settings.stars & ~0xff00 | max << 8;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      isHandled = true;
    } else if (keyCode == 42) {
      handleSelect(6);
      isHandled = true;
    } else if (keyCode == 49) {
      UiTheme.alertPopup.setListener((WidgetListener) null);
      UiTheme.alertPopup.clearItems();
      String subTitle;
      BaseWidget selectedWidget;
      if ((selectedWidget = (BaseWidget) pageList.getChild(
          pageList.getSelectedIndex())) != null) {
        if (pageList.getSelectedIndex() > 4) {
          UiTheme.alertPopup.addItem(15, "播放", -1, null, true);
        } else {
          UiTheme.alertPopup.addItem(15, UiTheme.commandLabels[15], -1, null, true);
          if ((subTitle = selectedWidget.getTitle()).length() > 0) {
            UiTheme.alertPopup.addItem(0, UiTheme.commandLabels[0], -1, null, true);
            UiTheme.alertPopup.addItem(3, UiTheme.commandLabels[3], -1, null, true);
            UiTheme.alertPopup.addItem(29, UiTheme.commandLabels[29], -1, null, true);
          }
        }
      }
      UiTheme.alertPopup.setListener(this);
      UiTheme.centerPopup(UiTheme.alertPopup, 0x2001);
      isHandled = true;
    }
    return isHandled;
  }

  /**
   * Repeats move the selection in the same way as presses, so holding a direction key scrolls
   * through the tiles.
   */
  final boolean handleKeyRepeated(int i) {
    boolean flag = false;
    int gameAction;

    if ((gameAction = Platform.getGameAction2(i)) == 2 ||
        gameAction == 5) {
      pageList.moveSelection(gameAction == 5);
      flag = true;
    }
    return flag;
  }

  final boolean handleKeyReleased(int i) {
    return false;
  }

  // Widget event handler.
  public final void onWidgetEvent(Widget source, int event, Object param, int
                                  action) {
    String url;
    if (source instanceof BaseWidget) {
      if (event == 259) {
        url = (String) param;
        app.openUrl(false, url, 0);
      }
    } else if (source == this.pageList) {
      if (event == 261) {
        // Only action −1 copies the list index to the indicator.
        if (action == -1) {
          this.dialog.setSelectedIndex(pageList.getSelectedIndex());
        }
      }
    } else if (source == null) {
      if (event == 258) {
        this.pendingDialog = null;
        System.gc();
      } else if (event == 259) {
        url = (String) param;
        app.openUrl(false, url, 0);
      }
    } else if (source == loadingDialog) {
      if (event == 258) {
        loadingDialog = null;
        Runtime.getRuntime().gc();
      } else if (event == 259) {
        url = (String) param;
        app.openUrl(false, url, 0);
      }
    } else if (source == UiTheme.menuPopup || source == UiTheme.alertPopup) {
      if (event == 259) { // Menu action selected
        // Action 5 switches the shared content panel to URL entry with a fresh state.
        if (action == 5) {
          UiTheme.contentPanel.setTitle("\u8f93\u5165\u7f51\u5740");
          UiTheme.contentPanel.reset(false, null);

        } else if (action == 9) {
          XBrowser.self.gotoBookmarkScreen();

        } else if (action == 7) {
          XBrowser.self.gotoAboutScreen();

        } else if (action == 10) {
          XBrowser.self.gotoHistoryScreen();

        } else if (action == 8) {
          this.app.openUrl(true, null, 0);

        } else if (action == 6) {
          // Action 6 asks the home screen for a new tab before opening URL entry.
          app.homeScreen.tryNewTab();
          this.app.openUrl(false, null, 0);

        } else if (action == 24) {
          HelpDialog.showHelp(this.app, 1, 0);

        } else if (action == 15) {
          // Action 15 refreshes only the five content tiles; on the ad tile (index 5) it does
          // nothing here.
          if (pageList.getSelectedIndex() <= 4) {
            handleSelect(6);
          }

        } else if (action == 0 || action == 3 || action == 29) {
          BaseWidget selectedWidget;
          if ((selectedWidget = (BaseWidget) pageList.getChild(pageList.getSelectedIndex())) != null) {
            String subTitle;
            // The subtitle is the link target; when it equals the marker string a notice is shown,
            // but processing continues to the isLocalFile check below.
            if ("||imagedownloadable||".equals(subTitle = selectedWidget.getSubtitle())) {
              MessageBox.show("\u6b64\u56fe\u4e0d\u5305\u542b\u8fde\u63a5\uff0c\u53ef\u4ee5\u9009\u62e9\uff3b\u4e0b\u8f7d\u539f\u56fe\uff3d\u4fdd\u5b58\u539f\u5c3a\u5bf8\u56fe\u7247\u3002", 2000);
            }
            // Actions 0, 3 and 29 all require WebUtils.isLocalFile to accept the subtitle;
            // otherwise nothing happens.
            if (WebUtils.isLocalFile(subTitle)) {
              String title;
              if (action == 0) {
                this.app.homeScreen.openTab(subTitle, null);
              } else if (action == 3) {
                MessageBox.show(subTitle, 5000);
              } else if (action == 29) {
                title = selectedWidget.getTitle();
                String url1 = subTitle;
                String title1 = title;

                // The dialog is 9/10 of the screen width and 200 high; a 240-wide screen gives
                // 216.
                friendDialog = new ConfirmBar(DisplayManager.getWidth() * 9 / 10, 200, "\u597d\u53cb\u63a8\u8350", UiTheme.tileSlot1Mode8, null, false, 8, 0xffffff);
                friendDialog.setListener(this);
                friendDialog.setColor(0);
                friendDialog.addEditField(0, 4, UiTheme.tileSlot1Mode8.getWidth() + 10, 50, "\u6536\u4ef6\u4eba");
                // The edit field added above is looked up by id 8193 and the message field by id
                // 3; the close handler reads the texts back through the same two ids.
                friendNameField = friendDialog.getButtonById(8193);
                // The name field is 70 narrower than the dialog and starts at x 60; with a
                // 216-wide dialog it is 146 wide.
                friendNameField.setSize(friendDialog.getWidth() - 70, friendNameField.getHeight());
                friendNameField.posX = 60;
                friendNameField.posY = UiTheme.tileSlot1Mode8.getWidth() + 10;
                styleField(friendNameField, false);
                StringBuffer buffer;
                String s3;
                (buffer = new StringBuffer()).append("\u3010\u7f51\u5740\u63a8\u8350\u3011");
                buffer.append(title1);
                buffer.append(url1);
                buffer.append("（来自GO浏览器）");
                s3 = buffer.toString();
                friendDialog.addButton(3, 60, 100, true, s3);
                friendMessageField = friendDialog.getButtonById(3);
                // Width is the name field width plus 60, at x 4, which is 10 less than the dialog
                // width (206 for a 216-wide dialog); it sits 8 pixels below the name field.
                friendMessageField.setSize(friendNameField.getWidth() + 60, 100);
                friendMessageField.posX = 4;
                friendMessageField.posY = friendNameField.posY +
                    friendNameField.getHeight() + 8;
                styleField(friendMessageField, true);
                // The dialog animates to the screen centre.
                friendDialog.setAnimatedPosition(4098,
                    new int[] { (DisplayManager.getWidth() -
                                 friendDialog.getWidth()) / 2,
                    (DisplayManager.getHeight() - friendDialog.getHeight()) / 2,
                    4131});
                friendDialog.attachTo(app, false, false);
              }
            }
          }
        }
      } else if (event == 257) {
        // Event 257 switches the left soft key to the select icon, and event 16385 switches it
        // back to the menu icon.
        UiTheme.menuHandler.show(this.app, ActionBar.selectIcon, ActionBar.closeIcon);
      } else if (event == 16385) {
        UiTheme.menuHandler.show(this.app, ActionBar.menuIcon, ActionBar.closeIcon);
      }
    } else if (source == friendDialog) {
      // The SMS is sent only when the dialog closes and layoutText() returns 1; it runs on a new
      // Thread so the event handler returns at once.
      if (event == 258 && this.friendDialog.layoutText() == 1) {
        SmsSender sender = new SmsSender(this.friendDialog.getButtonById(8193).getText(), this.friendDialog.getButtonById(3).getText());
        new Thread(sender).start();
      }
    }
  }

  /**
   * Applies the common colour scheme to both recommendation fields; only the multiline message
   * field also gets an underline.
   */
  private static void styleField(TextInputField textInputField,
                                 boolean multiline) {
    textInputField.setButtonColors(0xf2f2f2, 0xa0a0a0);
    textInputField.setCaretColor(0xffffff);
    textInputField.setButtonTextColor(0xa0a0a0);
    textInputField.setBorderColors(0x202020, 0x404040);
    textInputField.setTextColor(0xffffff);
    textInputField.setSelection(
        UiTheme.themeIndex, 0);
    if (multiline) {
      textInputField.setUnderline(true, 0x303030, 0x303030);
    }

  }
}
