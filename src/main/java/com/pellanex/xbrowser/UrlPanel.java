/*
 * Overlay panel holding a scrolling ContentPage of navigation links. loadTabs fills the page from
 * one of the groups in UpdateChecker.navlinkStore. Painting tiles a translucent shadow, draws a
 * nine-patch border and then the page. Keys are forwarded to the page, the right soft key closes
 * the panel, and an unhandled key 49 on a focused http or https link opens the shared alert popup.
 * hasPendingTransition and onHidden both reset the shared TextItem style to white text with a
 * shadow.
 */
package com.pellanex.xbrowser;

import unnamed.AbstractWidget;
import unnamed.ConfigEntry;
import unnamed.ContentPage;
import unnamed.GraphicsContext;
import unnamed.GraphicsUtil;
import unnamed.ImageOps;
import unnamed.LinkGroup;
import unnamed.Picture;
import unnamed.Platform;
import unnamed.Selectable;
import unnamed.TextItem;
import unnamed.UpdateChecker;
import unnamed.Widget;

final class UrlPanel extends AbstractWidget
{
  /**
   * A 10×10 filled image created with 100 as its last argument, tiled across the whole panel
   * behind the border.
   */
  private Picture shadow;
  private ContentPage urlField;
  private int selectedIndex;
  private int selectedTab;
  /**
   * Starts at −1 and is only read by loadTabs, never assigned, so any tabType other than −1
   * rebuilds the page.
   */
  private int currentTab;

  protected final void drawContent(GraphicsContext g)
  {
  }

  protected final void onShown()
  {
  }

  private UrlPanel(HomeScreen h, int w, int h_) {
    super(1, 0, 0, w, h_);
    shadow = ImageOps.createFilled(10, 10, 0, 100);
    selectedIndex = 0;
    selectedTab = 1;
    currentTab = -1;

    urlField = new ContentPage(0, 0, w, h_);
    // The page gets no background of its own (-1), so the shadow and border painted beneath it
    // show through.
    urlField.setBgColor(-1);
    urlField.lineSpacing = 4;
    urlField.setScrollMode(2);
    addChild((Widget) urlField);
  }

  /**
   * The right soft key is checked before the page sees any key. Key 49 is considered only when the
   * page did not consume it.
   */
  public final boolean onKeyPress(int action)
  {
    if (action == Platform.softKeyRight) {
      onTransitionEnd();
      return true;
    }
    else if (urlField != null) {
      boolean ret;
      if (!(ret = urlField.onKeyPress(action))) {
        if (action == 49) {
          Widget focused;
          if ((focused = urlField.getFocusedWidget()) != null && focused instanceof Selectable) {
            String label;
            if ((label = ((Selectable)focused).getLabel()).startsWith("http://") ||
                label.startsWith("https://")) {
              // Only the popup is centred and shown here; its items are whatever it last held.
              UiTheme.centerPopup(UiTheme.alertPopup, 0x2001);
              ret = true;
            }
          }
        }
      }
      return ret;
    }
    else return false;
  }

  public final boolean onKeyDown(int action)
  {
    return urlField != null ? urlField.onKeyDown(action) : false;
  }

  public final boolean onKeyUp(int action)
  {
    return urlField != null ? urlField.onKeyUp(action) : false;
  }

  /**
   * Resets the shared text style on each call and always reports that no transition is pending.
   */
  protected final boolean hasPendingTransition()
  {
    TextItem.selectedColor = 0xffffff;
    TextItem.defaultColor = 0;
    TextItem.useShadow = true;
    return false;
  }

  protected final void onHidden()
  {
    TextItem.selectedColor = 0xffffff;
    TextItem.defaultColor = 0;
    TextItem.useShadow = true;
  }

  protected final void onHideStart()
  {
  }

  protected final boolean onTick()
  {
    return false;
  }

  /**
   * Draws nothing while urlField is null; otherwise it paints the shadow, then the border, then
   * the page on top.
   */
  protected final void paintContent(GraphicsContext g)
  {
    if (urlField == null) {
      return;
    }
    GraphicsUtil.tileImage(g, 0, 0, width, height, shadow);
    WebUtils.drawNinePatch(g, 0, 0, width, height, false, UiTheme.borderFrames, 100);
    paintChild(g, urlField);
  }

  /**
   * tabType 0 reads group 0, a value equal to selectedTab (1 initially) reads group 1, and any
   * other value reads group 2; for example, 3 maps to group 2. The page is cleared before the data
   * checks, so a missing store or an empty group leaves it empty. The first header and each
   * entry's first item get spacing arguments 0 and 4; later ones get 8 and 3.
   */
  static void loadTabs(UrlPanel u, int tabType, String url)
  {
    // If a new tab is selected
    if (u.currentTab != tabType) {
      // Reset field
      u.urlField.clearPage();
      // Table header color is white
      int headerColor = 0xffffff;
      // others are light gray
      int linkColor = 0xe0e0e0;
      // Depending on tab, we choose tab category
      int tabIndex = tabType == 0 ? 0 :
                     (tabType == u.selectedTab ? 1 : 2);
      // Do we have navigation tabs
      if (UpdateChecker.navlinkStore != null) {
        // Do we have tabs for this category
        if (UpdateChecker.navlinkStore.groups != null &&
            UpdateChecker.navlinkStore.groups[tabIndex].history.count > 0) {
          // Page layout data
          LinkGroup linkGroup = UpdateChecker.navlinkStore.groups[tabIndex].history;
          // Loop tabs
          for (int i = 0; i < linkGroup.count; i++) {
            ConfigEntry confItem = linkGroup.links[i];
            // Tab title
            u.urlField.addText(confItem.label, UiTheme.tileSlot0Mode8,
                               headerColor, 16, i == 0 ? 0 : 8,
                               confItem.url);
            // Loop tab items
            for (int j = 0; j < confItem.count; j++) {
              u.urlField.addText(confItem.labels[j], UiTheme.tileSlot0Mode8,
                                 linkColor, 32,
                                 j == 0 ? 4 : 3, confItem.values[j]);
            }
          }
        }
      }
    }
  }

  
  /**
   * Delegates to the private constructor; c is ignored.
   */
  UrlPanel(HomeScreen h, int s0, int s1, EmptyMarker2 c)
  {
    this(h, s0, s1);
  }

  static ContentPage getUrlField(UrlPanel u)
  {
    return u.urlField;
  }

}
