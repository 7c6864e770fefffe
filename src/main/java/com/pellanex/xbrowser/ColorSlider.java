/*
 * Vertical slider for one colour channel of a ThemeColorScreen; it holds a value from 0 to 255 and
 * draws it as a filled tube. Every change recomposes the full opaque colour from the three sliders
 * returned by getTubes(picker) and passes it to the preview panel. A key press steps the value by
 * 1. Key down starts a velocity that onTick applies with growing speed until key up sets it back
 * to 0. startSlide animates the slider to y 135 and gives it key ownership, or to y 120 and
 * releases ownership.
 */
package com.pellanex.xbrowser;

import unnamed.DisplayManager;
import unnamed.GraphicsContext;
import unnamed.KeyHandler;
import unnamed.Picture;
import unnamed.Platform;
import unnamed.SplineMotion;
import unnamed.Widget;

final class ColorSlider extends Widget implements KeyHandler
{
  private ThemeColorScreen picker;
  private int value;
  private Picture bar;
  private Picture background;
  /**
   * Zero means the slider is idle; the sign gives the direction of the slide.
   */
  private float velocity;

  /**
   * The width comes from the picker's tube image and the height from the fill image.
   */
  ColorSlider(ThemeColorScreen p0, Picture p1, Picture p2)
  {
    super(1, 0, 0, 0, 0);
    picker = p0;
    background = p1;
    bar = p2;
    // Widget size
    setSize(ThemeColorScreen.getTubeImage(picker).getWidth(), background.getHeight());
  }

  /**
   * Clamps the value, so 300 becomes 255 and −3 becomes 0. It then places this slider's value in
   * its own byte of the colour. For example, channel values 0x12, 0x34 and 0x56 give 0xff123456. A
   * slider that is none of the three tubes sends plain 0xff000000.
   */
  private void setChannel(int value)
  {
    this.value = Math.min(255, Math.max(0, value));
    
    int color = 0xff000000;
    // Update slide panel color
    if (this == ThemeColorScreen.getTubes(picker)[0]) {
      color |= ((this.value << 16) |
                (ThemeColorScreen.getTubes(picker)[1].value << 8) |
                ThemeColorScreen.getTubes(picker)[2].value);
    }
    else if (this == ThemeColorScreen.getTubes(picker)[1]) {
      color |= ((ThemeColorScreen.getTubes(picker)[0].value << 16) |
                (this.value << 8) |
                ThemeColorScreen.getTubes(picker)[2].value);
    }
    else if (this == ThemeColorScreen.getTubes(picker)[2]) {
      color |= ((ThemeColorScreen.getTubes(picker)[0].value << 16) |
                (ThemeColorScreen.getTubes(picker)[1].value << 8) |
                this.value);
    }

    SlidePanel.setAlphaOf(ThemeColorScreen.getPreviewPanel(picker), color);

  }

  protected final boolean onTick()
  {
    boolean busy = false;
    if (velocity != 0) {
      // Velocity grows by 0.4 per tick in its own direction, so holding a key accelerates the
      // slide: steps of 1, 1.4, 1.8 and so on, truncated to int.
      setChannel((int) (value + velocity));
      velocity += velocity > 0 ? 0.4f : -0.4f;
      busy = true;
    }
    return busy;
  }

  protected final void paintContent(GraphicsContext g)
  {
    // The fill height is the value scaled to the image height minus 3; with a 103-high image, 255
    // gives 100 and 128 gives 100 × 128 / 255 = 50.
    int barHeight = (background.getHeight() - 3) * value / 255;

    if (barHeight > 0) {
      background.drawRegion2(g, 0, background.getHeight() - 3 - barHeight, background.getWidth(), barHeight + 3, 0, width / 2, 64, 17);
    }
    ThemeColorScreen.getTubeImage(picker).drawTransformed(g, width / 2, 59, 1, 17);
    ThemeColorScreen.getBgMask2Image(picker).draw(g, width / 2, DisplayManager.getHeight() - ThemeColorScreen.getBgMask2Image(picker).getHeight() - getY() + 10, 17);
    ThemeColorScreen.getTubeBottomImage(picker).draw(g, width / 2, 64, 3);
    if (barHeight > 0) {
        background.drawRegion2(g, 0, background.getHeight() - 3 - barHeight, background.getWidth(), barHeight + 3, 0, width / 2, 67, 33);
    }
    // The bar marker rises from y 64 by the fill height, so it tracks the top of the fill.
    bar.draw(g, width / 2, 64 - barHeight, 3);
    ThemeColorScreen.getTubeImage(picker).draw(g, width / 2, 0, 17);
  }

  /**
   * Action 1 increments and action 6 decrements by one; every other key is left to other handlers.
   */
  public final boolean onKeyPress(int keyCode)
  {
    int action = Platform.mapKey(keyCode);
    if (action == 1) {
      setChannel(value + 1);
      return true;
    }
    else if (action == 6) {
      setChannel(value - 1);
      return true;
    }
    return false;
  }

  /**
   * Any key release stops the slide.
   */
  public final boolean onKeyUp(int i)
  {
    velocity = 0;
    return true;
  }

  /**
   * Velocity is set only when it is 0, so repeated key-down events do not reset the acceleration;
   * the method returns true for every key.
   */
  public final boolean onKeyDown(int keyCode)
  {
    int action = Platform.mapKey(keyCode);
    if ((action == 1 || action == 6) && velocity == 0) {
      velocity = (action == 1 ? 1 : -1);
    }
    return true;
  }

  static int getValue(ColorSlider i)
  {
    return i.value;
  }

  /**
   * Writes the value directly, without the clamping or preview update that setChannel performs.
   */
  static int setValue(ColorSlider i, int p1)
  {
    return i.value = p1;
  }

  /**
   * Slides vertically to y 135 and takes key ownership when p1 is true, or slides to y 120 and
   * gives ownership up otherwise; the last argument is a quarter of the distance to travel.
   */
  static void startSlide(ColorSlider p0, boolean p1)
  {
    int p2;
    if (p1) {
      p2 = 135;
      p0.setOverlay(new SplineMotion(1, 2, p0.posX, p0.posY, p0.posX, p2, 10, 0,(p2 - p0.posY) * 0.25F));
      p0.picker.setOwner(p0);
    }
    else {
      p2 = 120;
      p0.setOverlay(new SplineMotion(1, 2, p0.posX, p0.posY, p0.posX, p2, 10, 0,(p2 - p0.posY) * 0.25F));
      p0.picker.setOwner((KeyHandler) null);
    }
  }

  
  /**
   * Delegates to the three-argument constructor; p3 is ignored.
   */
  ColorSlider(ThemeColorScreen p0, Picture p1, Picture p2, ReservedHolder p3)
  {
    this(p0, p1, p2);
  }
}
