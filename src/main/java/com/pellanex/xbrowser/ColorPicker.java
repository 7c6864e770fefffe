/*
 * A widget that shows a framed color strip with an indicator and lets the keys choose one of four
 * entries in `colors`. Each move pushes the chosen color to the owner's preview panel through
 * `SlidePanel.setAlphaOf`, slides the indicator with a `SplineMotion` and fades in a band cropped
 * from `sourceImage`. `onTick` advances the three tweens and drops each one once it finishes,
 * while `paintContent` draws whatever they currently describe. `setExpanded` switches between the
 * collapsed and expanded layouts, either animated or at once, and passes the picker or null to
 * `owner.setOwner`.
 */
package com.pellanex.xbrowser;

import unnamed.DisplayManager;
import unnamed.GraphicsContext;
import unnamed.KeyHandler;
import unnamed.Picture;
import unnamed.Platform;
import unnamed.SplineMotion;
import unnamed.Widget;

final class ColorPicker extends Widget implements KeyHandler {

    private final ThemeColorScreen owner;
    /**
     * Vertical centre of the indicator, with its settled value at 15 + selectedIndex * 21, so
     * index 0 sits at 15 and index 3 at 78.
     */
    private int indicatorY;
    /**
     * Its alpha is animated between 153 when collapsed and 255 when expanded.
     */
    private Picture frameImage;
    private Picture indicatorImage;
    private boolean expanded;
    private Picture sourceImage;
    private Picture sliderImage;
    /**
     * Kept in 0..3 by the bounds in `onKeyPress`, so `colors` needs at least four entries.
     */
    private int selectedIndex;
    private int colors[];
    /**
     * Each tween field is non-null only while that animation runs; `onTick` nulls it once
     * `isDone()` reports true.
     */
    private SplineMotion alphaTween;
    private SplineMotion moveTween;
    private SplineMotion sliderTween;

    ColorPicker(ThemeColorScreen themecolorscreen, Picture picture, Picture picture1, Picture picture2, int ai[]) {
        super(1, 0, 0, 0, 0);
        owner = themecolorscreen;
        frameImage = new Picture(picture);
        frameImage.setCacheEnabled(true);
        indicatorImage = picture1;
        setSize(picture.getWidth(), picture.getHeight());
        sourceImage = picture2;
        colors = ai;
        selectedIndex = 0;
        expanded = false;
    }

    /**
     * Returns true whenever any tween was present on this tick, including the tick on which it is
     * removed.
     */
    protected boolean onTick() {
        boolean flag = false;
        if (alphaTween != null) {
            if (alphaTween.isDone()) {
                this.removeChild(alphaTween);
                alphaTween = null;
            } else {
                // The vertical position follows the tween, which `setExpanded` aims at 30 to
                // expand or 20 to collapse.
                posY = alphaTween.getCurrentY();
                int i = alphaTween.getProgress();
                // Progress 0..100 maps alpha from 153 to 255 when expanding and from 255 to 153
                // when collapsing; at progress 50 both give 153 + 51 = 255 - 51 = 204.
                int j = expanded ? 153 + (i * 102) / 100 : 255 - (i * 102) / 100;
                frameImage.setAlpha(j);
            }
            flag = true;
        }
        if (moveTween != null) {
            if (moveTween.isDone()) {
                this.removeChild(moveTween);
                moveTween = null;
            } else {
                indicatorY = moveTween.getCurrentY();
            }
            flag = true;
        }
        if (sliderTween != null) {
            if (sliderTween.isDone()) {
                this.removeChild(sliderTween);
                sliderTween = null;
            } else {
                // Fades the slider from opaque to invisible; at progress 40 the alpha is 255 * 60
                // / 100 = 153.
                int k = 255 * (100 - sliderTween.getProgress()) / 100;
                sliderImage.setAlpha(k);
            }
            flag = true;
        }
        return flag;
    }

    protected void paintContent(GraphicsContext g) {
        frameImage.draw(g, 0, 0, 20);
        if (expanded) {
            indicatorImage.draw(g, width / 2, indicatorY, 3);
            // The slider is drawn only while its tween runs, so it disappears once the fade ends
            // and `onTick` removes the tween.
            if (sliderImage != null && sliderTween != null) {
                sliderImage.draw(g, sliderTween.getCurrentX(), sliderTween.getCurrentY(), 3);
            }
        }
    }

    public boolean onKeyPress(int i) {
        boolean flag = false;
        int j = Platform.mapKey(i);
        if (j == 1) {
            if (selectedIndex > 0) {
                // Starts from the settled position of the current index, not the animated one;
                // from index 2 the indicator moves from 57 to 36.
                int k = 15 + selectedIndex * 21;
                selectedIndex--;
                SlidePanel.setAlphaOf(ThemeColorScreen.getPreviewPanel(owner), colors[selectedIndex]);
                // Drops any running move so that only one tween drives `indicatorY`.
                this.removeChild(moveTween);
                moveTween = new SplineMotion(1, 2, 0, k, 0, k - 21, 10, 0.0F, -6.3F);
                this.addChild(moveTween);
                rebuildSlider();
            }
            // The key counts as handled even at the first entry, where nothing moves.
            flag = true;
        } else if (j == 6) {
            // The upper bound is fixed at 3, whatever the length of `colors`.
            if (selectedIndex < 3) {
                int l = 15 + selectedIndex * 21;
                selectedIndex++;
                SlidePanel.setAlphaOf(ThemeColorScreen.getPreviewPanel(owner), colors[selectedIndex]);
                this.removeChild(moveTween);
                moveTween = new SplineMotion(1, 2, 0, l, 0, l + 21, 10, 0.0F, 6.3F);
                this.addChild(moveTween);
                rebuildSlider();
            }
            flag = true;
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
     * Crops band `selectedIndex` of four equal bands from `sourceImage`; for a height of 80 each
     * band is 20 rows and index 2 takes rows 40 to 59. The tween starts at the screen centre,
     * converted to this widget's coordinates, and rises by one band height while `onTick` fades
     * the band out.
     */
    private void rebuildSlider() {
        this.removeChild(sliderTween);
        int i = sourceImage.getHeight() / 4;
        int j = DisplayManager.getWidth() / 2 - getX();
        int k = DisplayManager.getHeight() / 2 - getY();
        sliderImage = Picture.cropImage(sourceImage, 0, selectedIndex * i, sourceImage.getWidth(), i, 0);
        sliderTween = new SplineMotion(1, 0, j, k, j, k - i, 15, 0.0F, 0.0F);
        this.addChild(sliderTween);
    }

    /**
     * The first flag sets the expanded state and the second chooses animation; without animation
     * the final alpha and position are applied directly.
     */
    static void setExpanded(ColorPicker colorpicker, boolean flag, boolean flag1) {
        colorpicker.expanded = flag;
        colorpicker.removeChild(colorpicker.alphaTween);
        if (flag) {
            if (flag1) {
                colorpicker.alphaTween = new SplineMotion(1, 0, colorpicker.posX, colorpicker.posY, colorpicker.posX, 30, 5, 0.0F, 0.0F);
                colorpicker.addChild(colorpicker.alphaTween);
                colorpicker.rebuildSlider();
            } else {
                colorpicker.frameImage.setAlpha(255);
                colorpicker.posY = 30;
            }
            // Expanding always puts the indicator back at the settled spot for the current index.
            colorpicker.indicatorY = 15 + colorpicker.selectedIndex * 21;
            colorpicker.owner.setOwner(colorpicker);
            SlidePanel.setAlphaOf(ThemeColorScreen.getPreviewPanel(colorpicker.owner), colorpicker.colors[colorpicker.selectedIndex]);
        } else {
            colorpicker.owner.setOwner(null);
            if (flag1) {
                colorpicker.alphaTween = new SplineMotion(1, 0, colorpicker.posX, colorpicker.posY, colorpicker.posX, 20, 5, 0.0F, 0.0F);
                colorpicker.addChild(colorpicker.alphaTween);
                // Only an animated collapse resets the preview, to an opaque color built from the
                // three slider values; values 255, 128 and 0 give 0xffff8000.
                SlidePanel.setAlphaOf(ThemeColorScreen.getPreviewPanel(colorpicker.owner), 0xff000000 | ColorSlider.getValue(ThemeColorScreen.getTubes(colorpicker.owner)[0]) << 16 | ColorSlider.getValue(ThemeColorScreen.getTubes(colorpicker.owner)[1]) << 8 | ColorSlider.getValue(ThemeColorScreen.getTubes(colorpicker.owner)[2]));
            } else {
                colorpicker.frameImage.setAlpha(153);
                colorpicker.posY = 20;
            }
        }
    }

    /**
     * Delegates unchanged; the marker argument is ignored.
     */
    ColorPicker(ThemeColorScreen themecolorscreen, Picture picture, Picture picture1, Picture picture2, int ai[], EmptyMarker2 synthmarker) {
        this(themecolorscreen, picture, picture1, picture2, ai);
    }
}
