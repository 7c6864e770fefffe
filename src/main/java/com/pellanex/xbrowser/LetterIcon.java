/*
 * Widget that shows one letter cut from BookmarkScreen's alphabet image, a vertical strip of 26
 * equal cells. The glyph is dimmed to alpha 150 when it is created and on onHide, and set to full
 * alpha on onShow.
 */
package com.pellanex.xbrowser;

import unnamed.GraphicsContext;
import unnamed.Lifecycle;
import unnamed.Picture;
import unnamed.Widget;

final class LetterIcon extends Widget implements Lifecycle
{
  private Picture glyph;


  private LetterIcon(BookmarkScreen a, char c)
  {
    super(0 , 0, 0, 0, 0);
    // Crops the glyph of a single letter from the alphabet image
    int iconWidth = BookmarkScreen.getAlphabetIcon(a).getWidth();
    int iconHeight = BookmarkScreen.getAlphabetIcon(a).getHeight() / 26;
    setSize(iconWidth, iconHeight);
    // c is expected to be in 'a'..'z'; with a 520-high strip each cell is 20 high, so 'c' starts
    // at y 40.
    int srcY = (c - 'a') * iconHeight;
    glyph = Picture.cropImage(BookmarkScreen.getAlphabetIcon(a), 0, srcY, iconWidth, iconHeight, 0);
    glyph.setCacheEnabled(true);
    onHide();
  }

  protected final void paintContent(GraphicsContext g)
  {
    glyph.draw(g, 0, 0, 20);
  }

  public final void onEnter()
  {
  }

  public final void onHide()
  {
    glyph.setAlpha(150);
  }

  public final void onLeave()
  {
  }

  public final void onShow()
  {
    glyph.setAlpha(255);
  }

  protected final boolean onTick()
  {
    return false;
  }

  
  LetterIcon(BookmarkScreen a, char c, Placeholder d)
  {
    this(a, c);
  }
}
