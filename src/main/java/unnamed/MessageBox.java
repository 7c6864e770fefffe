/*
 * Shows a centered popup whose size comes from a themed background image, with the message wrapped
 * into a ScrollingLabel inset inside it. show builds the popup, splits the text into lines to fit
 * the label width, centers the popup on the display and attaches it to the current screen. The
 * transition hooks hide the label while the popup animates and reveal it once it is shown.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;

public final class MessageBox extends AbstractWidget
{

    private ScrollingLabel content;
    private TextMetrics font;

    private MessageBox(Picture bgImage, int textColor)
    {
        super(1, 0, 0, 0, 0, false);
        font = UiTheme.tileSlot0Mode8;
        disableClipping(false);
        setBackgroundImage(bgImage);
        setSize(bgImage.getWidth(), bgImage.getHeight());
        setFade(true, textColor);
        // An 11-pixel margin is kept on every side; a 200x100 background gives a label at (11,11)
        // measuring 178x78.
        content = new ScrollingLabel(1, 11, 11, bgImage.getWidth() - 11 - 11,
                bgImage.getHeight() - 11 - 11, false, null, null, null, font, 1, 2, 0, 0, 0);
        content.setOffset(0xffffff);
        content.setScrollDelay(30);
        addChild(content);
    }

    public static void show(String text, int textColor)
    {
        MessageBox popup = new MessageBox(UiTheme.infoPopupBg, textColor);
        // Lines are broken against the label's inner width, not the popup's, so wrapped text stays
        // inside the margins.
        ObjectList lines = TextUtil.lineRanges(popup.font, text, popup.content.getWidth(), -1);
        popup.content.setListModel(lines);

        // Centering example: a 240-pixel display and a 200-pixel popup give posX = 120 - 100 = 20.
        popup.posX = DisplayManager.getWidth() / 2 - popup.getWidth() / 2;
        popup.posY = DisplayManager.getHeight() / 2 - popup.getHeight() / 2;
        popup.attachTo(DisplayManager.getCurrentScreen(), false, false);
    }

    /**
     * The label is hidden and false is returned, so the text only appears once onShown runs.
     */
    protected final boolean hasPendingTransition()
    {
        content.setVisible(false);
        return false;
    }

    protected final void onShown()
    {
        content.setVisible(true);
    }

    protected final void onHideStart()
    {
        content.setVisible(false);
    }

    protected final void onHidden()
    {
    }

    protected final void drawContent(GraphicsContext g)
    {
        paintChildren(g);
    }

}
