/*
 * A 128x128 tile container. It draws its scaled image with a nine-patch border or, when it has no
 * image, the owning HistoryScreen's history icon with the preview image below it; a centered title
 * bar child is then painted on top. The four lifecycle hooks are empty. Only the package-visible
 * constructor is reachable, and it delegates to the private one.
 */
package com.pellanex.xbrowser;

import unnamed.DisplayManager;
import unnamed.GraphicsContext;
import unnamed.Lifecycle;
import unnamed.Picture;
import unnamed.TitleBar;
import unnamed.WidgetContainer;

final class ShortcutTile extends WidgetContainer implements Lifecycle {
   private Picture background;
   private TitleBar label;
   private final HistoryScreen owner;

   private ShortcutTile(HistoryScreen owner, Picture image, String title) {
      super(1, 0, 0, 128, 128);
      this.owner = owner;
      if(image != null) {
         // The image is scaled to fill the full 128x128 tile.
         this.background = image.setSize(128, 128).applyTransforms();
      }

      // The title may be up to the screen width minus 30. It is centered horizontally, with its
      // bottom 55 px above the tile's bottom edge.
      this.label = new TitleBar(title, UiTheme.tileSlot0Mode8, DisplayManager.getWidth() - 30);
      this.label.posX = (this.width - this.label.getWidth()) / 2;
      this.label.posY = this.height - this.label.getHeight() - 55;
      this.addChild(this.label);
   }

   protected final void paintContent(GraphicsContext graphics) {
      if(this.background != null) {
         this.background.draw(graphics, 0, 0, 20);
         WebUtils.drawNinePatch(graphics, 0, 0, this.width, this.height, false, UiTheme.borderFrames, 100);
      } else {
         // The fallback draws the icon at x 20 and the preview 2 px below the icon's height.
         if(HistoryScreen.getHistoryIcon(this.owner) != null) {
            HistoryScreen.getHistoryIcon(this.owner).draw(graphics, 20, 0, 20);
         }

         HistoryScreen.getPreviewImage(this.owner).draw(graphics, 20, HistoryScreen.getHistoryIcon(this.owner).getHeight() + 2, 20);
      }

      this.paintChild(graphics, this.label);
   }

   public final void onHide() {
   }

   public final void onShow() {
   }

   public final void onEnter() {
   }

   public final void onLeave() {
   }

   /**
    * Builds a tile from the given image, or from the owner's icon and preview when the image is null.
    */
   ShortcutTile(HistoryScreen owner, Picture image, String title, ReservedMarker marker) {
      this(owner, image, title);
   }
}
