/*
 * Shows three icons cut from the theme's clock-digit strip side by side, then slides them 20
 * pixels up while fading them out. The constructor crops the pictures and sizes the widget, and
 * showCentered positions and attaches it. hasPendingTransition starts the motion, and onTick
 * copies position and alpha from that motion each frame until it ends and the pictures are
 * released.
 */
package com.pellanex.xbrowser;

import unnamed.DisplayManager;
import unnamed.GraphicsContext;
import unnamed.Picture;
import unnamed.SplineMotion;
import unnamed.AbstractWidget;
import unnamed.WidgetListener;

final class IconStripPanel extends AbstractWidget {

    private final TabBrowserScreen owner;

    private Picture topIcon;
    private Picture bottomIcon;
    private Picture middleIcon;
    private SplineMotion slideAnimation;

    /**
     * The strip is split into 11 equal rows: the top icon is row topIndex + 1, the bottom icon row
     * bottomIndex and the middle icon row 10. Example: a 20x220 strip gives 20-pixel rows, so
     * topIndex 2 crops from y 60, bottomIndex 5 from y 100 and the middle from y 200, and the
     * widget becomes 60x20. Without the strip nothing is cropped and the size stays 0.
     */
    private IconStripPanel(TabBrowserScreen screen, int topIndex,
        int bottomIndex, WidgetListener listener) {
        super(1,
            0, 0, 0, 0, false);
        owner = screen;
        if (UiTheme.clockDigits != null) {
            int homeItemWidth = UiTheme.clockDigits.getWidth();
            int homeItemHeight = UiTheme.clockDigits.getHeight() / 11;
            topIcon = Picture.cropImage(UiTheme.clockDigits, 0,
                (topIndex + 1) * homeItemHeight,
                homeItemWidth,
                homeItemHeight, 0);
            topIcon.setCacheEnabled(true);
            bottomIcon = Picture.cropImage(UiTheme.clockDigits, 0,
                bottomIndex * homeItemHeight,
                homeItemWidth,
                homeItemHeight, 0);
            bottomIcon.setCacheEnabled(true);
            middleIcon = Picture.cropImage(UiTheme.clockDigits, 0,
                homeItemHeight * 10,
                homeItemWidth,
                homeItemHeight, 0);
            middleIcon.setCacheEnabled(true);
            setSize(homeItemWidth * 3, homeItemHeight);
        }
        setListener(listener);
    }

    protected final boolean hasPendingTransition() {
        // The motion runs from the current position to 20 pixels above it, and is added as a child
        // so it advances with this widget.
        slideAnimation = new SplineMotion(1,
            0, posX, posY, posX, posY - 20, 3, 0.0F, 0.0F);
        addChild(slideAnimation);
        return true;
    }

    protected final boolean onTick() {
        if (slideAnimation != null) {
            if (slideAnimation.isDone()) {
                topIcon = null;
                bottomIcon = null;
                middleIcon = null;
                onTransitionEnd();
            } else {
                posX = slideAnimation.getCurrentX();
                posY = slideAnimation.getCurrentY();
                // Alpha falls linearly with progress: at progress 40 each icon gets 255 * 60 / 100
                // = 153.
                topIcon.setAlpha(
                    255 * (100 - slideAnimation.getProgress()) / 100);
                bottomIcon.setAlpha(
                    255 * (100 - slideAnimation.getProgress()) / 100);
                middleIcon.setAlpha(
                    255 * (100 - slideAnimation.getProgress()) / 100);
            }
            return true;
        }
        return false;
    }

    protected final void onShown() {
    }

    protected final void onHideStart() {
    }

    protected final void onHidden() {
    }

    protected final void drawContent(GraphicsContext g) {
    }

    protected final void paintContent(GraphicsContext g) {
        // Icons are drawn left to right in top, middle, bottom order, each starting where the
        // previous one ended, so a released icon leaves no gap.
        int x = 0;
        if (topIcon != null) {
            topIcon.draw(g, 0, 0, 20);
            x += topIcon.getWidth();
        }
        if (middleIcon != null) {
            middleIcon.draw(g, x, 0, 20);
            x += middleIcon.getWidth();
        }
        if (bottomIcon != null) {
            bottomIcon.draw(g, x, 0, 20);
            x += bottomIcon.getWidth();
        }
    }

    // 居中显示并挂到所属界面上
    static void showCentered(IconStripPanel panel) {
        // Only a widget that got its size from the strip is shown. It is placed 20 pixels below
        // the vertical centre, so the upward slide ends centred: a 60x20 panel on a 240x320
        // display gets x 90 and y 170.
        if (panel.width > 0) {
            panel.posX = (DisplayManager.getWidth()
                - panel.width) / 2;
            panel.posY = (DisplayManager.getHeight()
                - panel.height) / 2 + 20;
            panel.attachTo(
                panel.owner.app, false, false);
        }
    }

    IconStripPanel(TabBrowserScreen screen, int topIndex, int bottomIndex,
        WidgetListener listener, EmptyMarker2 marker) {
        this(screen, topIndex, bottomIndex, listener);
    }
}
