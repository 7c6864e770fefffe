/*
 * Base for the browser's screens. It keeps the canvas they draw on and declares the show/hide,
 * select and key hooks that each screen, such as HomeScreen, implements.
 */
package com.pellanex.xbrowser;

abstract class Screen
{
    protected BrowserCanvas app;

    Screen(final BrowserCanvas app) {
        this.app = app;
    }

    abstract void show(final boolean p0);

    abstract void hide();

    abstract boolean handleSelect(final int p0);

    abstract boolean handleKeyPressed(final int p0);

    abstract boolean handleKeyReleased(final int p0);

    abstract boolean handleKeyRepeated(final int p0);
}
