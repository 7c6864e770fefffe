/*
 * A widget that shows a copy of the source picture scaled to 70% and given flip mode 2, with a
 * nine-patch border. A 200x150 source becomes 140x105, and the widget sizes itself to match. With
 * a null source it stays 0x0 and paints nothing. onTick always returns false and the lifecycle
 * hooks are empty.
 */
package com.pellanex.xbrowser;

import unnamed.GraphicsContext;
import unnamed.Lifecycle;
import unnamed.Picture;
import unnamed.Widget;

final class ThumbnailImage extends Widget implements Lifecycle {
   private Picture image;

   private ThumbnailImage(TabBrowserScreen screen, Picture source) {
      super(1, 0, 0, 0, 0);
      if(source != null) {
         this.image = source.setSize(source.getWidth() * 70 / 100, source.getHeight() * 70 / 100).setFlipMode(2).applyTransforms();
         this.setSize(this.image.getWidth(), this.image.getHeight());
      }

   }

   protected final boolean onTick() {
      return false;
   }

   protected final void paintContent(GraphicsContext graphics) {
      if(this.image != null) {
         this.image.draw(graphics, 0, 0, 20);
         WebUtils.drawNinePatch(graphics, 0, 0, this.width, this.height, false, UiTheme.borderFrames, 100);
      }

   }

   public final void onHide() {
   }

   public final void onShow() {
   }

   public final void onEnter() {
   }

   public final void onLeave() {
   }

   ThumbnailImage(TabBrowserScreen screen, Picture source, AccessTag marker) {
      this(screen, source);
   }
}
