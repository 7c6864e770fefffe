/*
 * Runs the browser home page. The constructor builds a search bar, a link bar filled from
 * UpdateChecker's keyword store, a three-tab site list, a five-icon shortcut strip on a bar image,
 * a footer and an address popup. show() lays these out and installs the home menus. Focus moves
 * through four states (search, link bar, sites, shortcuts) via setState, which stores the focused
 * panel as keyHandler; the key methods ask that handler first and otherwise use up/down to change
 * state. show() saves TextItem's static text style and hide() restores it, so the two calls must
 * pair. Popup and dialog results return through onWidgetEvent.
 */
package com.pellanex.xbrowser;

import unnamed.ActionBar;
import unnamed.CandidateList;
import unnamed.ContentPage;
import unnamed.DisplayManager;
import unnamed.HelpDialog;
import unnamed.KeyHandler;
import unnamed.MessageBox;
import unnamed.Platform;
import unnamed.PopupDialog;
import unnamed.Selectable;
import unnamed.TextItem;
import unnamed.UpdateChecker;
import unnamed.Widget;
import unnamed.WidgetListener;

public final class HomeScreen extends Screen implements WidgetListener {
   /**
    * Receives key input while the focus state is 0; setState makes it the keyHandler.
    */
   private UrlBarScreen searchPanel;
   private SiteLinkBar widgetPanel;
   private SiteListPanel sitePanel;
   private unnamed.SpriteWrapper barShortcut;
   /**
    * Horizontal strip of five icon items. Its selected index picks the screen that the fire key
    * opens in the shortcuts state.
    */
   private CandidateList shortcutMenu;
   private WeatherClockWidget footer;
   /**
    * Popup holding a URL field. Enter events from that field come back to onWidgetEvent because
    * this screen is its listener. Its idle state decides which list the alert popup acts on.
    */
   private UrlPanel addressBar;
   /**
    * Set only while the exit confirmation is open; onWidgetEvent clears it once an answer arrives.
    */
   private PopupDialog exitDialog;
   private unnamed.TitleBar titleLabel;
   /**
    * Focus-state numbers, ordered top to bottom on screen. The up and down keys step through them
    * in this order. Several places compare against the literal 0 in place of stateSearch, so the
    * values must stay as they are.
    */
   private int stateSearch = 0;
   private int stateWidget = 1;
   private int stateSites = 2;
   private int stateShortcuts = 3;
   /**
    * The saved fields hold the TextItem statics as they were before show(), so hide() can restore
    * them for other screens.
    */
   private int savedBackColor;
   private int savedFontColor;
   private int savedFontSize;
   private boolean savedFlagA;
   private boolean savedFlagB;
   /**
    * Index of the focused state; it is -1 between a rebuild and the first setState.
    */
   private int currentState;
   /**
    * Panel that gets first refusal on key events. It is null in the shortcuts state, so keys there
    * fall through to this screen's own left/right/fire handling.
    */
   private KeyHandler keyHandler = null;

   public HomeScreen(BrowserCanvas canvas) {
      super(canvas);
      this.searchPanel = new UrlBarScreen(this, null);
      this.widgetPanel = new SiteLinkBar(this, null);
      
      // The keyword store can be null; the link bar is then built with no keyword links. The loop
      // is bounded by the store's count, not by the array lengths.
      if(UpdateChecker.keywordStore != null)
      {
	      for(int i = 0; i < UpdateChecker.keywordStore.count; i++)
	      {
	    	  SiteLinkBar.addLink(this.widgetPanel, UpdateChecker.keywordStore.keywords[i], UpdateChecker.keywordStore.descriptions[i]);
	      }
      }
      
      this.sitePanel = new SiteListPanel(this, null);
      unnamed.Picture barImage = unnamed.Picture.loadImage("/homepage/bar_shortcut.png");
	  this.barShortcut = new unnamed.SpriteWrapper(0, barImage);
      unnamed.Picture widgetIcon = unnamed.Picture.loadImage("/homepage/shortcut_widget.png");
      unnamed.Picture bookmarkIcon = unnamed.Picture.loadImage("/homepage/shortcut_bookmark.png");
      unnamed.Picture historyIcon = unnamed.Picture.loadImage("/homepage/shortcut_history.png");
      unnamed.Picture downloadIcon = unnamed.Picture.loadImage("/homepage/shortcut_download.png");
      unnamed.Picture settingsIcon = unnamed.Picture.loadImage("/homepage/shortcut_settings.png");
      // The strip takes the full screen width and the height of the first icon. It is narrowed
      // once all children are added.
      this.shortcutMenu = new CandidateList(0, 0, DisplayManager.getWidth(), widgetIcon.getHeight(), true, true, 16);
      this.shortcutMenu.disableClipping(false);
      this.shortcutMenu.setListener(this);
      this.shortcutMenu.setMargins(2, 0, 0, 0, 0);
      this.shortcutMenu.addChild(new SearchIconItem(this, widgetIcon, null));
      this.shortcutMenu.addChild(new SearchIconItem(this, bookmarkIcon, null));
      this.shortcutMenu.addChild(new SearchIconItem(this, historyIcon, null));
      this.shortcutMenu.addChild(new SearchIconItem(this, downloadIcon, null));
      this.shortcutMenu.addChild(new SearchIconItem(this, settingsIcon, null));
      // Width becomes the value getContentHeight reports after all five icons are added, so show()
      // can center the strip on the bar image.
      this.shortcutMenu.setSize(this.shortcutMenu.getContentHeight(), this.shortcutMenu.getHeight());
      System.gc();
      this.footer = new WeatherClockWidget(this, null);
      // The address popup is 30 px narrower than the screen and four fifths of its height. On a
      // 240x320 display that gives 210x256.
      this.addressBar = new UrlPanel(this, DisplayManager.getWidth() - 30, 4 * DisplayManager.getHeight() / 5, null);
      UrlPanel.getUrlField(this.addressBar).setListener(this);
      this.titleLabel = new unnamed.TitleBar("", UiTheme.tileSlot1Mode8, DisplayManager.getWidth());
   }

   final void show(boolean rebuild) {
      // Input is disabled while widgets and menus are rebuilt, and re-enabled near the end of
      // show().
      this.app.setEnabled(false);
      this.savedBackColor = TextItem.selectedColor;
      this.savedFontColor = TextItem.defaultColor;
      this.savedFontSize = TextItem.shadowStyle;
      this.savedFlagA = TextItem.showHint;
      this.savedFlagB = TextItem.altColorEnabled;
      // Home style is a white (0xFFFFFF) selected color and black default text, with shadow style
      // 2 and no hint or alternate color.
      TextItem.selectedColor = 16777215;
      TextItem.defaultColor = 0;
      TextItem.shadowStyle = 2;
      TextItem.showHint = false;
      TextItem.altColorEnabled = false;
      if(rebuild) {
         // Centers horizontally. With a 240 px screen and a 200 px panel, posX = 20.
         this.searchPanel.posX = (DisplayManager.getWidth() - this.searchPanel.getWidth()) / 2;
         this.searchPanel.posY = 4;
         this.widgetPanel.posX = 4;
         // Each panel is placed relative to the one above it, so a change in one height shifts
         // everything below. The site panel is the exception: it sits at a fixed y of 60.
         this.widgetPanel.posY = this.searchPanel.posY + this.searchPanel.getHeight() + 2;
         this.app.addWidget((Widget)this.widgetPanel);
         this.sitePanel.posX = (DisplayManager.getWidth() - this.sitePanel.getWidth()) / 2;
         this.sitePanel.posY = 60;
         this.app.addWidget((Widget)this.sitePanel);
         this.barShortcut.posX = (DisplayManager.getWidth() - this.barShortcut.getWidth()) / 2;
         // The bar image starts 2 px above the site panel's bottom edge, so the two overlap
         // slightly.
         this.barShortcut.posY = this.sitePanel.posY + this.sitePanel.getHeight() - 2;
         this.app.addWidget(this.barShortcut);
         // The shortcut strip is centered both ways inside the bar image.
         this.shortcutMenu.posX = this.barShortcut.posX + (this.barShortcut.getWidth() - this.shortcutMenu.getWidth()) / 2;
         this.shortcutMenu.posY = this.barShortcut.posY + (this.barShortcut.getHeight() - this.shortcutMenu.getHeight()) / 2;
         this.app.addWidget(this.shortcutMenu);
         // Title label sits 8 px above the shortcut strip. It starts hidden.
         this.titleLabel.posY = this.shortcutMenu.posY - this.titleLabel.getHeight() - 8;
         this.titleLabel.setVisible(false);
         this.app.addWidget(this.titleLabel);
         this.footer.posX = (DisplayManager.getWidth() - this.footer.getWidth()) / 2;
         // Footer is centered with 2 px of space above the bottom of the screen.
         this.footer.posY = DisplayManager.getHeight() - this.footer.getHeight() - 2;
         this.app.addWidget(this.footer);
         this.app.addWidget((Widget)this.searchPanel);
         this.keyHandler = null;
         // With -1 stored, setState's leave step matches no state, so no panel is unfocused before
         // the sites panel gains focus.
         this.currentState = -1;
         this.setState(this.stateSites);
      }

      UiTheme.contentPanel.hide();
      UiTheme.menuHandler.show(this.app, ActionBar.menuIcon, ActionBar.closeIcon);
      // The UiTheme popups are shared objects. Each show clears them and refills them with the
      // home entries; the first argument is the id that later arrives as the param in
      // onWidgetEvent.
      UiTheme.popupMenu.clearItems();
      UiTheme.popupMenu.addItem(13, UiTheme.menuLabels[13][0], UiTheme.menuIcons[13]);
      UiTheme.popupMenu.addItem(11, UiTheme.menuLabels[11][0], UiTheme.menuIcons[11]);
      UiTheme.popupMenu.addItem(1, UiTheme.menuLabels[1][0], UiTheme.menuIcons[1]);
      UiTheme.popupMenu.addItem(4, UiTheme.menuLabels[4][0], UiTheme.menuIcons[4]);
      UiTheme.popupMenu.addItem(10, UiTheme.menuLabels[10][0], UiTheme.menuIcons[10]);
      UiTheme.popupMenu.addItem(7, UiTheme.menuLabels[7][0], UiTheme.menuIcons[7]);
      UiTheme.popupMenu.addItem(8, UiTheme.menuLabels[8][0], UiTheme.menuIcons[8]);
      // Adds the sub-entries 102 and 103 under item 8.
      UiTheme.popupMenu.updateItem(8, 102, UiTheme.menuLabels[8][1], UiTheme.subMenuIcons[2]);
      UiTheme.popupMenu.updateItem(8, 103, UiTheme.menuLabels[8][2], UiTheme.subMenuIcons[3]);
      UiTheme.popupMenu.addItem(12, UiTheme.menuLabels[12][0], UiTheme.menuIcons[12]);
      UiTheme.popupMenu.addItem(9, UiTheme.menuLabels[9][0], UiTheme.menuIcons[9]);
      UiTheme.popupMenu.addItem(15, UiTheme.menuLabels[15][0], UiTheme.menuIcons[15]);
      UiTheme.popupMenu.addItem(14, UiTheme.menuLabels[14][0], UiTheme.menuIcons[14]);
      UiTheme.popupMenu.setOpacityInternal(13);
      UiTheme.menuPopup.clearItems();
      UiTheme.menuPopup.addItem(5, UiTheme.commandLabels[5], -1, null, true);
      UiTheme.menuPopup.addItem(6, UiTheme.commandLabels[6], -1, null, true);
      UiTheme.menuPopup.addItem(7, UiTheme.commandLabels[7], -1, null, true);
      UiTheme.menuPopup.addItem(8, UiTheme.commandLabels[8], -1, null, true);
      UiTheme.menuPopup.addItem(4, UiTheme.commandLabels[4], -1, null, false);
      UiTheme.menuPopup.addItem(9, UiTheme.commandLabels[9], -1, null, true);
      UiTheme.menuPopup.addItem(1, UiTheme.commandLabels[1], -1, null, false);
      UiTheme.menuPopup.addItem(10, UiTheme.commandLabels[10], -1, null, true);
      UiTheme.menuPopup.addItem(24, UiTheme.commandLabels[24], -1, null, true);
      // Both popups report to this screen. hide() removes this listener again.
      UiTheme.menuPopup.setListener(this);
      UiTheme.alertPopup.clearItems();
      UiTheme.alertPopup.addItem(0, UiTheme.commandLabels[0], -1, null, true);
      UiTheme.alertPopup.addItem(3, UiTheme.commandLabels[3], -1, null, true);
      UiTheme.alertPopup.setListener(this);
      this.app.setEnabled(true);
      // The passed 2 and 1073741824 select which help shows; their meaning lives in HelpDialog.
      HelpDialog.showHelp(this.app, 2, 1073741824); //help that are about to show on home screen
      
      // The update check is skipped on the first run.
      if(!unnamed.Settings.firstRun)
      {
    	  UpdateChecker updateCheck = new UpdateChecker();
    	  updateCheck.checkUpdate();
      }
      
   }

   final void hide() {
      this.app.setEnabled(false);
      // Restores the TextItem statics saved by show(). If show() never ran, they are set to zeros
      // and false.
      TextItem.selectedColor = this.savedBackColor;
      TextItem.defaultColor = this.savedFontColor;
      TextItem.shadowStyle = this.savedFontSize;
      TextItem.showHint = this.savedFlagA;
      TextItem.altColorEnabled = this.savedFlagB;
      UiTheme.menuHandler.hide();
      this.addressBar.hide();
      // The exit dialog exists only while a confirmation is open.
      if(this.exitDialog != null) {
         this.exitDialog.hide();
      }

      this.app.removeWidget(this.searchPanel);
      this.app.removeWidget(this.widgetPanel);
      this.app.removeWidget(this.sitePanel);
      this.app.removeWidget(this.barShortcut);
      this.app.removeWidget(this.shortcutMenu);
      this.app.removeWidget(this.titleLabel);
      this.app.removeWidget(this.footer);
      // Removes the icon items from the strip before the reference to it is dropped.
      this.shortcutMenu.removeAllChildren();
      this.searchPanel = null;
      this.widgetPanel = null;
      this.sitePanel = null;
      this.barShortcut = null;
      this.shortcutMenu = null;
      this.footer = null;
      this.addressBar = null;
      this.exitDialog = null;
      // Detaches the shared popups so later popup events no longer reach this hidden screen.
      UiTheme.alertPopup.setListener((WidgetListener)null);
      UiTheme.menuPopup.setListener((WidgetListener)null);
      UiTheme.alertPopup.onTransitionEnd();
      UiTheme.menuPopup.onTransitionEnd();
      UiTheme.contentPanel.onTransitionEnd();
      HelpDialog.hideHelp();
   }

   final boolean handleSelect(int command) {
      // Command 13 is the first entry show() puts in the popup menu; choosing it moves focus to
      // the search bar.
      if(command == 13) {
         this.setState(0);
         return true;
      } else {
         return false;
      }
   }

   final boolean handleKeyPressed(int inputKey) {
	  int gameKey;
	  boolean eventConsumed = false;
	  
      // The focused panel sees the key first. Only when it returns false does the screen-level
      // handling below run.
      if (this.keyHandler != null && this.keyHandler.onKeyPress(inputKey)) {
         return true;
      } else {
    	  eventConsumed = false;
    	  gameKey = Platform.getGameAction2(inputKey);

	      // The right soft key opens a yes/no exit dialog. Its answer comes back as event 258 in
	      // onWidgetEvent. The key itself is reported as not consumed.
	      if (inputKey == Platform.softKeyRight) { //is right soft key de press ?
	         this.exitDialog = PopupDialog.create("是否退出程序?", 1, "是", 2, "否", 2, this, null, false);
	      } else if (gameKey == 1 || gameKey == 6) {
	         if (this.currentState == 0) {
	            this.setState(gameKey == 6?this.stateWidget:0);//up key : down key
	         } else if (this.currentState == this.stateWidget) {
	            this.setState(gameKey == 6?this.stateSites:0);
	         } else if (this.currentState == this.stateSites) {
	            this.setState(gameKey == 6?this.stateShortcuts:this.stateWidget);
	         } else if (this.currentState == this.stateShortcuts) {
	            this.setState(gameKey == 6?this.stateShortcuts:this.stateSites);
	         }
	         eventConsumed = true;
	      } else {
	         // Left and right (2 and 5) are always consumed but only move the shortcut selection.
	         // Right (5) moves forward.
	         if(gameKey != 2 && gameKey != 5) {//right key : left key
	            if(gameKey == 8) {//Fire key
	               // Fire in the shortcuts state maps icon index 0 to 4 onto a target screen. An
	               // empty selection does nothing.
	               if(this.currentState == this.stateShortcuts) {
	                  int selected;
	                  if((selected = this.shortcutMenu.getSelectedIndex()) == 0) {
	                     this.app.showPageScreen();
	                  } else if (selected == 1) {
	                     XBrowser.self.gotoAboutScreen();
	                  } else if (selected == 2) {
	                     XBrowser.self.gotoHelpScreen();
	                  } else if (selected == 3) {
	                     XBrowser.self.gotoHistoryScreen();
	                  } else if (selected == 4) {
	                     XBrowser.self.gotoSettingsScreen(true);
	                  }
	               }
	            } else if (inputKey == 51) {
	               this.app.openUrl(false, null, 0);
	               eventConsumed = true;
	            }
	         } else {
	            if (this.currentState == this.stateShortcuts) {
	               this.shortcutMenu.moveSelection(gameKey == 5);
	            }
	            eventConsumed = true;
	         }
	      }
	      
	      return eventConsumed;
      }
   }

   final boolean handleKeyRepeated(int keyCode) {
      // Repeats go to the focused panel first. Otherwise only held left/right in the shortcuts
      // state repeat, by reusing handleKeyPressed.
      if(this.keyHandler != null && this.keyHandler.onKeyDown(keyCode)) {
         return true;
      } else {
         boolean handled = false;
         int gameKey = Platform.getGameAction2(keyCode);
         if(this.currentState == this.stateShortcuts && (gameKey == 2 || gameKey == 5)) {
            handled = this.handleKeyPressed(keyCode);
         }

         return handled;
      }
   }

   final boolean handleKeyReleased(int keyCode) {
      // Releases are only forwarded; with no focused panel they are reported as unhandled.
      return this.keyHandler != null && this.keyHandler.onKeyUp(keyCode)?true:false;
   }

   public final void onWidgetEvent(Widget source, int event, Object arg, int param) {
      Widget focused;

      // Event 258 is the exit dialog's answer. Selection 1 is the first option passed to
      // PopupDialog.create and shuts the browser down; any other answer just closes the dialog.
      if (source == exitDialog && event == 258) { //对话框 ---退出窗口 对话框
    	 if (exitDialog.getSelected() == 1) {
             XBrowser.self.shutdown();
          }
    	  
    	 this.exitDialog = null;
      } else {
    	 if (source == UrlPanel.getUrlField(this.addressBar) && event == 259) {
               // Enter in the address field opens the typed text. The mode is 2 when the first
               // site tab is selected and 1 otherwise, matching SiteListPanel's direct link
               // opening.
               this.app.openUrl(false, (String)arg, SiteListPanel.getSelectedIndex(this.sitePanel) == 0?2:1);
         } else if(source instanceof unnamed.PopupMenu) {
            // For popup events, param is the item id given to addItem in show().
            if (event == 259) {
               if (param == 5) {
                  this.setState(0);
                  return;
               }
               if(param == 9) {
                  XBrowser.self.gotoBookmarkScreen();
                  return;
               }
               
               if(param == 7) { //bookmark
                  XBrowser.self.gotoAboutScreen();
                  return;
               }
               
               if(param == 10) { //download
                  XBrowser.self.gotoHistoryScreen();
                  return;
               }
               
               if(param == 8) {
                  this.app.openUrl(true, null, 0);
                  return;
               }
               if(param == 6) //创建新页面, 即 创建 Tab
               {
                  BrowserCanvas canvas;
                  (canvas = this.app).homeScreen.tryNewTab();
                  this.app.openUrl(false, null, 0);
                  return;
               }
               
               // Ids 0 and 3 are the alert popup's entries. They act on the focused item of the
               // open address popup, or of the site list when that popup is idle. Only labels that
               // WebUtils.isLocalFile accepts are used: 0 opens the label in a tab and 3 shows it
               // in a message box for 5000.
               if(param == 0 || param == 3) {

                  ContentPage list;
                  // Which list supplies the focused item depends on whether the address bar
                  // popup is shown.
                  if(!this.addressBar.isIdle()) {
                     list = UrlPanel.getUrlField(this.addressBar);
                  } else {
                     list = SiteListPanel.getLinkList(this.sitePanel);
                  }

                  if((focused = list.getFocusedWidget()) != null && focused instanceof Selectable) {
                     String label;
                     if(WebUtils.isLocalFile(label = ((Selectable)focused).getLabel())) {
                        if(param == 0) {
                           BrowserCanvas canvas;
                           (canvas = this.app).homeScreen.openTab(label, null);
                           return;
                        }

                        if(param == 3) {
                           MessageBox.show(label, 5000);
                        }
                     }
                  }
               } else {
                  if(param == 24) {
                     HelpDialog.showHelp(this.app, 1, 0);
                     return;
                  }
               }
            } else if(event == 257) {
               UiTheme.menuHandler.show(this.app, ActionBar.selectIcon, ActionBar.closeIcon);
            } else if(event == 16385) {
               UiTheme.menuHandler.show(this.app, ActionBar.menuIcon, ActionBar.closeIcon);
            }

         }
      }
   }

   /**
    * Runs in two steps: first the old state's panel loses focus, then the new one gains it and
    * becomes keyHandler. Leaving the shortcuts state calls onHide on the selected icon, if there
    * is one.
    */
   private void setState(int newState) {
      int previousState = this.currentState;
      this.currentState = newState;
      this.keyHandler = null;
      if(previousState == 0) {
         UrlBarScreen.setEditMode(this.searchPanel, false);
      } else if(previousState == this.stateWidget) {
         SiteLinkBar.setFocused(this.widgetPanel, false);
      } else if(previousState == this.stateSites) {
         SiteListPanel.applyState(this.sitePanel, false, false);
      } else if(previousState == this.stateShortcuts && this.shortcutMenu.getSelectedIndex() >= 0) {
         ((SearchIconItem)this.shortcutMenu.getChild(this.shortcutMenu.getSelectedIndex())).onHide();
      }

      if(newState == 0) {
         UrlBarScreen.setEditMode(this.searchPanel, true);
         this.keyHandler = this.searchPanel;
      } else if(newState == this.stateWidget) {
         SiteLinkBar.setFocused(this.widgetPanel, true);
         this.keyHandler = this.widgetPanel;
      } else if(newState == this.stateSites) {
         // Entering the sites state opens the tab row, except when focus comes back up from the
         // shortcuts. In that case the list keeps focus.
         SiteListPanel.applyState(this.sitePanel, true, previousState != this.stateShortcuts);
         this.keyHandler = this.sitePanel;
      } else if(newState == this.stateShortcuts) {
         // Entering the shortcuts state re-shows the selected icon. If nothing is selected, the
         // first icon is selected instead.
         if(this.shortcutMenu.getSelectedIndex() >= 0) {
            ((SearchIconItem)this.shortcutMenu.getChild(this.shortcutMenu.getSelectedIndex())).onShow();
         } else {
            this.shortcutMenu.setSelectedIndex(0);
         }
      }

   }

   /**
    * These static accessors let the panels reach private members. SiteListPanel uses them to open
    * the address popup and to move focus to the shortcuts.
    */
   static unnamed.TitleBar getTitleLabel(HomeScreen home) {
      return home.titleLabel;
   }

   static CandidateList getShortcutMenu(HomeScreen home) {
      return home.shortcutMenu;
   }

   static UrlPanel getAddressBar(HomeScreen home) {
      return home.addressBar;
   }

   static int getShortcutsState(HomeScreen home) {
      return home.stateShortcuts;
   }

   static void setStateOf(HomeScreen home, int state) {
      home.setState(state);
   }
}
