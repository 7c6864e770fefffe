/*
 * A one-row home-screen bar of text links, followed by a button image at the right edge. `addLink`
 * appends shortened titles from left to right and tracks the width used in `scrollOffset` until
 * the row is full. Actions 2 and 5 move the selection across the links plus one extra slot for the
 * button. Action 8 opens the selected link through `owner.app.openUrl`, or the bookmark screen
 * when the button is selected.
 */
package com.pellanex.xbrowser;

import unnamed.DisplayManager;
import unnamed.GraphicsContext;
import unnamed.KeyHandler;
import unnamed.ObjectList;
import unnamed.Picture;
import unnamed.Platform;
import unnamed.TextUtil;
import unnamed.WidgetContainer;

final class SiteLinkBar extends WidgetContainer implements KeyHandler {

    private final HomeScreen owner;
    private Picture normalImage;
    private Picture highlightImage;
    private Picture currentImage;
    /**
     * Width taken by the links added so far; it is set to the full width once the row is full, so
     * that later adds return at once.
     */
    private int scrollOffset;
    private ObjectList linkList;
    /**
     * Ranges over 0..linkList.size(), and the value size() means the button is selected.
     */
    private int selectedIndex;
    private boolean focused;

    private SiteLinkBar(HomeScreen homescreen) {
        super(1, 0, 0, 0, 0);
        owner = homescreen;
        normalImage = Picture.loadImage("/homepage/search_btn.png");
        highlightImage = Picture.loadImage("/homepage/search_btn_hl.png");
        // Tall enough for both the text tile and the highlighted button image.
        setSize(DisplayManager.getWidth(), Math.max(UiTheme.tileSlot0Mode8.getWidth(), highlightImage.getHeight()));
        linkList = new ObjectList();
        selectedIndex = 0;
        currentImage = normalImage;
        scrollOffset = 0;
    }

    protected void paintContent(GraphicsContext g) {
        int i = 4;
        for (int j = 0; j < linkList.size(); j++) {
            String as[] = (String[]) linkList.get(j);
            // Each link advances the pen by its text width plus 4, starting at x 4; the selected
            // link gets a white rounded box with black text while the bar is focused.
            int k = UiTheme.tileSlot0Mode8.stringWidth(as[0]);
            int l = UiTheme.tileSlot0Mode8.getWidth();
            if (focused && j == selectedIndex) {
                g.setColor(0xffffff);
                g.fillRoundRect(i - 2, (height - l) / 2 - 2, k + 4, l + 4, 4, 4);
                g.setColor(0);
            } else {
                g.setColor(0xffffff);
            }
            UiTheme.tileSlot0Mode8.drawString2(g, as[0], i, height / 2, 6);
            i += k + 4;
        }

        // The button is centred 4 pixels in from the right edge, measured by the width of the
        // normal image.
        currentImage.draw(g, width - 4 - normalImage.getWidth() / 2, height / 2, 3);
    }

    protected boolean onTick() {
        return false;
    }

    static void addLink(SiteLinkBar sitelinkbar, String s, String s1) {
        // Room left for links after 4-pixel margins and the button; for a width of 240 and a
        // 40-pixel button that is 192.
        int i = sitelinkbar.width - 4 - 4 - sitelinkbar.normalImage.getWidth();
        if (sitelinkbar.scrollOffset >= i) {
            return;
        }
        // If less than the width of "a.." remains, the row is marked full and this link is
        // dropped.
        if (i - sitelinkbar.scrollOffset < UiTheme.tileSlot0Mode8.stringWidth("a..")) {
            sitelinkbar.scrollOffset = sitelinkbar.width;
            return;
        }
        String s2 = TextUtil.ellipsize(UiTheme.tileSlot0Mode8, s, i - sitelinkbar.scrollOffset, "..");
        // A title that fits whole advances the offset by its width plus 4; a shortened one is
        // still added but marks the row full, and a null result adds nothing.
        if (s2 != null && s2.equals(s)) {
            sitelinkbar.scrollOffset += UiTheme.tileSlot0Mode8.stringWidth(s) + 4;
        } else {
            sitelinkbar.scrollOffset = sitelinkbar.width;
        }
        if (s2 != null) {
            String as[] = {
                s2, s1
            };
            sitelinkbar.linkList.add(as);
        }
    }

    public boolean onKeyPress(int i) {
        boolean flag = false;
        int j = Platform.getGameAction2(i);
        if (j == 2 || j == 5) {
            selectedIndex += j != 5 ? -1 : 1;
            // Clamps to 0..size, where the top value selects the button.
            selectedIndex = Math.max(0, Math.min(linkList.size(), selectedIndex));
            if (selectedIndex == linkList.size()) {
                currentImage = highlightImage;
            } else {
                currentImage = normalImage;
            }

            flag = true;
        } else if (j == 8) {
            if (selectedIndex >= linkList.size()) {
                XBrowser.self.gotoBookmarkScreen();
            } else {
                String as[] = (String[]) linkList.get(selectedIndex);
                // A link stored without a URL consumes the key but opens nothing.
                if (as[1] != null) {
                    owner.app.openUrl(false, as[1], 0);
                }
            }
            flag = true;
        } else if (i == 49) {
            if (selectedIndex >= 0 && selectedIndex < linkList.size()) {
                UiTheme.centerPopup(UiTheme.alertPopup, 8193);
                flag = true;
            }
        }
        return flag;
    }

    public boolean onKeyDown(int i) {
        return false;
    }

    public boolean onKeyUp(int i) {
        return false;
    }

    /**
     * Losing focus always shows the normal button image; regaining it restores the highlight only
     * when the button slot is selected.
     */
    static void setFocused(SiteLinkBar sitelinkbar, boolean flag) {
        sitelinkbar.focused = flag;
        if (!flag) {
            sitelinkbar.currentImage = sitelinkbar.normalImage;
            return;
        }

        if (sitelinkbar.selectedIndex == sitelinkbar.linkList.size()) {
            sitelinkbar.currentImage = sitelinkbar.highlightImage;
        }
    }

    SiteLinkBar(HomeScreen homescreen, EmptyMarker2 emptymarker2) {
        this(homescreen);
    }
}
