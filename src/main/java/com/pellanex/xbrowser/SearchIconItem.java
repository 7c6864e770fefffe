/*
 * Home-screen shortcut icon. When shown, it plays an elastic scaling animation and puts the menu
 * label for its position into the home screen's shared title label, horizontally centred on
 * itself. When hidden, it drops the animation and hides that label. onTick applies the animation
 * to the sprite until it finishes.
 */
package com.pellanex.xbrowser;

import unnamed.ElasticMover;
import unnamed.Lifecycle;
import unnamed.Picture;
import unnamed.SpriteWrapper;

final class SearchIconItem extends SpriteWrapper implements Lifecycle {

    private final HomeScreen owner;

    private ElasticMover animation;

    private SearchIconItem(HomeScreen screen, Picture image) {
        super(1, image);
        owner = screen;
        sprite.setCacheEnabled(true);
    }

    protected final boolean onTick() {
        if (animation != null) {
            if (animation.isDone()) {
                removeChild(animation);
                animation = null;
            } else {
                // The mover's x value is used as a percentage of the sprite's size: at 120, a
                // 40x40 sprite is set to 48x48.
                int percent = animation.getCurrentX();
                sprite.setSize(
                    sprite.getWidth() * percent / 100,
                    sprite.getHeight() * percent / 100)
                    .setFlipMode(2);
            }
            return true;
        }
        return false;
    }

    public final void onEnter() {
    }

    public final void onLeave() {
    }

    public final void onHide() {
        removeChild(animation);
        animation = null;
        sprite.setSize(sprite.getWidth(), sprite.getHeight());
        HomeScreen.getTitleLabel(owner).setVisible(false);
    }

    public final void onShow() {
        // Any running mover is removed first, so a repeated show never leaves two movers attached.
        removeChild(animation);
        animation = new ElasticMover(1,
            100, 0, 140, 0, 15, 0.0D);
        addChild(animation);
        int selection = HomeScreen.getShortcutMenu(owner)
            .indexOfChild(this);
        // The title follows the item's position in the shortcut menu: positions 0 to 4 pick menu
        // label rows 11, 1, 4, 10 and 7, and any other position keeps the previous text.
        if (selection == 0) {
            HomeScreen.getTitleLabel(owner)
                .setText(UiTheme.menuLabels[11][0]);
        } else if (selection == 1) {
            HomeScreen.getTitleLabel(owner)
                .setText(UiTheme.menuLabels[1][0]);
        } else if (selection == 2) {
            HomeScreen.getTitleLabel(owner)
                .setText(UiTheme.menuLabels[4][0]);
        } else if (selection == 3) {
            HomeScreen.getTitleLabel(owner)
                .setText(UiTheme.menuLabels[10][0]);
        } else if (selection == 4) {
            HomeScreen.getTitleLabel(owner)
                .setText(UiTheme.menuLabels[7][0]);
        }
        // Centres the label on the item: an item at x 60 with width 40 and a 50-wide label gives
        // 60 + 20 - 25 = 55.
        HomeScreen.getTitleLabel(owner).posX = getX()
            + (width / 2)
            - (HomeScreen.getTitleLabel(owner).getWidth() / 2);
        HomeScreen.getTitleLabel(owner).setVisible(true);
    }

    SearchIconItem(HomeScreen screen, Picture image, EmptyMarker2 marker) {
        this(screen, image);
    }
}
