/*
 * Animates the theme colour screen's preview image between a 100x134 thumbnail and full size. The
 * image is drawn framed by a nine-patch, with a copy of its bottom rows below it and the screen's
 * mask over that copy. startSlide(panel, true) grows the tinted target image; when that ends, the
 * theme is applied and the settings screen opens. startSlide(panel, false) shrinks the source
 * image; when that ends, it switches to the tinted thumbnail and shows and enables the screen's
 * controls. updateAlpha re-tints the thumbnail, and it runs only when the value changes.
 */
package com.pellanex.xbrowser;

import unnamed.DisplayManager;
import unnamed.GraphicsContext;
import unnamed.TintEffect;
import unnamed.Picture;
import unnamed.SplineMotion;
import unnamed.Widget;

final class SlidePanel extends Widget {

    private final ThemeColorScreen owner;

    private Picture fromImage;
    private Picture toImage;
    private Picture currentImage;
    private Picture baseImage;
    private Picture[] shadowImages;
    private SplineMotion animation;
    private boolean movingOut;
    private int targetAlpha;
    private int offsetX;
    private int offsetY;

    SlidePanel(ThemeColorScreen owner,
        Picture fromImg, Picture toImg) {
        super(1,
            0, 0, DisplayManager.getWidth(),
            DisplayManager.getHeight());
        this.owner = owner;
        shadowImages = UiTheme.borderFrames;
        fromImage = fromImg;
        toImage = toImg;
        // The thumbnail is a 100x134 copy of the target image. targetAlpha starts at the current
        // theme index, and it is this value that applyTheme later receives.
        baseImage = new Picture(toImg).setSize(100, 134)
            .setFlipMode(2).applyTransforms();
        targetAlpha = UiTheme.themeIndex;
    }

    protected final boolean onTick() {
        boolean active = false;
        if (animation != null) {
            if (animation.isDone()) {
                removeChild(animation);
                animation = null;
                if (movingOut) {
                    UiTheme.applyTheme(targetAlpha);
                    XBrowser.self.gotoSettingsScreen(false);
                } else {
                    fromImage = null;
                    // Setting -1 makes the following updateAlpha rebuild the tinted thumbnail,
                    // unless the theme index is itself -1.
                    targetAlpha = -1;
                    updateAlpha(UiTheme.themeIndex);
                    for (int i = 0; i < 3; i++) {
                        ThemeColorScreen.getTubes(owner)[i]
                            .setVisible(true);
                    }
                    ThemeColorScreen.getPalette1Panel(owner)
                        .setVisible(true);
                    ThemeColorScreen.getPalette2Panel(owner)
                        .setVisible(true);
                    ColorSlider.startSlide(
                        ThemeColorScreen.getTubes(owner)[0], true);
                    ThemeColorScreen.initSelection(owner, 1);
                    owner.setEnabled(true);
                }
            } else {
                currentImage.setSize(animation.getCurrentX(),
                    animation.getCurrentY());
                // prog runs from 0 to 100 when moving out and from 100 to 0 when moving in. The
                // offsets are 40 - prog * 40 / 100 and 24 - prog * 24 / 100, so prog 50 gives (20,
                // 12); the image ends at (0, 0) going out and at (40, 24) coming in.
                int prog = movingOut
                    ? animation.getProgress()
                    : (100 - animation.getProgress());
                offsetX = 40 - prog * 40 / 100;
                offsetY = 24 - prog * 24 / 100;
            }
            active = true;
        }
        return active;
    }

    protected final void paintContent(GraphicsContext g) {
        int imgW = currentImage.getScaledWidth();
        int imgH = currentImage.getScaledHeight();
        // The bottom 80 rows are drawn with transform 1, seven pixels below the image, and get
        // their own frame. The mask comes next so it covers this copy but not the main image drawn
        // last.
        currentImage.drawRegion2(g, 0,
            currentImage.getHeight() - 80,
            currentImage.getWidth(), 80,
            1, offsetX, offsetY + imgH + 7, 20);
        WebUtils.drawNinePatch(g, offsetX, offsetY + imgH + 7,
            imgW, imgH, false, shadowImages, 100);
        ThemeColorScreen.getBgMask1Image(owner).draw(g, 0,
            getHeight()
            - ThemeColorScreen.getBgMask1Image(owner).getHeight(),
            20);
        currentImage.draw(g, offsetX, offsetY, 20);
        WebUtils.drawNinePatch(g, offsetX, offsetY, imgW, imgH,
            false, shadowImages, 100);
    }

    static void setAlphaOf(SlidePanel panel, int value) {
        panel.updateAlpha(value);
    }

    private void updateAlpha(int value) {
        // Nothing is rebuilt for an unchanged value; otherwise the thumbnail is tinted again and
        // replaces the current picture.
        if (targetAlpha == value) {
            return;
        }
        targetAlpha = value;
        TintEffect tint = new TintEffect(2, value, 100);
        tint.setSource(baseImage);
        currentImage = tint.getCache();
    }

    static void startSlide(SlidePanel panel, boolean directionIn) {
        // Only one motion drives the size: any earlier one is removed before the new one is added.
        panel.movingOut = directionIn;
        panel.removeChild(panel.animation);
        if (directionIn) {
            panel.baseImage = null;
            TintEffect tint = new TintEffect(2,
                panel.targetAlpha, 100);
            tint.setSource(panel.toImage);
            panel.currentImage = tint.getCache();
            panel.currentImage.setCacheEnabled(true);
            panel.currentImage.setSize(100, 134);
            panel.animation = new SplineMotion(
                1, 0, 100, 134,
                panel.currentImage.getWidth(),
                panel.currentImage.getHeight(),
                5, 0.0F, 0.0F);
        } else {
            panel.currentImage = new Picture(panel.fromImage);
            panel.currentImage.setCacheEnabled(true);
            panel.animation = new SplineMotion(
                1, 0,
                panel.currentImage.getWidth(),
                panel.currentImage.getHeight(),
                100, 134, 5, 0.0F, 0.0F);
        }
        panel.addChild(panel.animation);
    }
}
