/*
 * Draws the history screen's date icon as its background, sized to that icon, with optional text
 * centred horizontally at y 12 in the colour held by the theme index. setText only stores the text
 * for the next paint.
 */
package com.pellanex.xbrowser;

import unnamed.GraphicsContext;
import unnamed.Widget;

final class TitleLabel extends Widget {

    private final HistoryScreen owner;
    private String text;

    private TitleLabel(HistoryScreen screen) {
        super(1,
            0, 0,
            HistoryScreen.getDateIcon(screen).getWidth(),
            HistoryScreen.getDateIcon(screen).getHeight());
        owner = screen;
    }

    protected final boolean onTick() {
        return false;
    }

    protected final void paintContent(GraphicsContext g) {
        HistoryScreen.getDateIcon(owner).draw(g, 0, 0, 20);
        g.setColor(UiTheme.themeIndex);
        if (text != null) {
            UiTheme.tileSlot0Mode8.drawString2(g, text, width / 2, 12, 3);
        }
    }

    static void setText(TitleLabel label, String value) {
        label.text = value;
    }

    TitleLabel(HistoryScreen screen, EmptyMarker2 marker) {
        this(screen);
    }
}
