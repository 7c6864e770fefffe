/*
 * A two-button confirmation bar built on ChoiceDialog. Key handling defers to the superclass.
 * drawContent paints the children, then two centred button icons with their labels, then a border
 * frame. A button is drawn bright only when expanded is set and layoutText() returns its index (1
 * or 2); otherwise it uses the dimmed copy of the icon and grey text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 确认栏类
 *
 * @see ChoiceDialog
 * @see Picture
 * @see TextMetrics
 */
public final class ConfirmBar extends ChoiceDialog {

    private static final Picture buttonIcon = Picture.loadImage("/theme/qpopup_button.png");
    /**
     * A copy of buttonIcon with alpha set to 120, built once at class load. It relies on
     * buttonIcon being initialised first, which the declaration order ensures.
     */
    private static final Picture dimmedButtonIcon = new Picture(ConfirmBar.buttonIcon).setAlpha(120).applyTransforms();

    public ConfirmBar(int x, int y, String title, TextMetrics font, String text,
                      boolean flag, int reserved, int padding) {
        // The reserved argument is ignored; the superclass always receives 8 in that position.
        super(x, y, title, font, text, flag, 8, padding);
    }

    public final boolean onKeyPress(int index) {
        super.onKeyPress(index);
        // Returns false only for the right soft key, so that key is reported as not consumed even
        // though the superclass still saw it.
        return index != Platform.softKeyRight;
    }

    public final boolean onKeyDown(int index) {
        super.onKeyDown(index);
        return true;
    }

    public final boolean onKeyUp(int index) {
        super.onKeyUp(index);
        return true;
    }

    protected final String getLabel(int index) {
        switch (index) {
            case 1:
                return "\u786e\u5b9a";

            case 2:
                return "\u53d6\u6d88";
        }
        // Indexes other than 1 and 2 have no label.
        return null;
    }

    protected final void drawContent(GraphicsContext graphics) {
        paintChildren(graphics);
        ConfirmBar.buttonIcon.getWidth();
        int iconHeight = ConfirmBar.buttonIcon.getHeight();
        Picture rightIcon;
        if (expanded && layoutText() == 1) {
            rightIcon = ConfirmBar.buttonIcon;
        } else {
            rightIcon = ConfirmBar.dimmedButtonIcon;
        }
        // Button 1 is centred at width/3 − 10 and button 2 at the mirrored point width − rightX;
        // for example, width 240 gives centres at 70 and 170.
        int rightX = width / 3 - 10;
        rightIcon.draw(graphics, rightX, height - 6, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(expanded && layoutText() == 1 ? 0xffffff : 0x9c9c9c);
        com.pellanex.xbrowser.UiTheme.tileSlot0Mode8
                .drawString2(graphics, getLabel(1), rightX, height - 6 - iconHeight / 2, 3);
        Picture leftIcon;
        if (expanded && layoutText() == 2) {
            leftIcon = ConfirmBar.buttonIcon;
        } else {
            leftIcon = ConfirmBar.dimmedButtonIcon;
        }
        leftIcon.draw(graphics, width - rightX, height - 6, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(expanded && layoutText() == 2 ? 0xffffff : 0x9c9c9c);
        com.pellanex.xbrowser.UiTheme.tileSlot0Mode8
                .drawString2(graphics, getLabel(2), width - rightX, height - 6 - iconHeight / 2, 3);
        // The border is drawn last so it lies over the buttons.
        com.pellanex.xbrowser.WebUtils.drawNinePatch(graphics, 0, 0, width, height, false,
                com.pellanex.xbrowser.UiTheme.borderFrames, 100);
    }
}
