package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Overlay that shows one picture in the middle of the screen, shrunk to fit the screen when it is
 * larger. The right soft key or fire closes it, and the listener then gets event 258.
 */
public final class ImageView extends AbstractWidget
{
    private Picture picture;

    public ImageView(Picture picture)
    {
        super(1, 0, 0, 0, 0);
        this.picture = picture;
        int w = picture.getWidth();
        int h = picture.getHeight();
        // Keeps the aspect ratio: a 640x480 picture on a 240x320 screen is shown at 240x180.
        if (w > DisplayManager.getWidth() || h > DisplayManager.getHeight())
        {
            // Comparing by cross-multiplying avoids fractions: a picture that is wider than the
            // screen in proportion is fitted to the width.
            if (w * DisplayManager.getHeight() > h * DisplayManager.getWidth())
            {
                // Math.max keeps a very thin picture at least 1 pixel high.
                h = Math.max(1, h * DisplayManager.getWidth() / w);
                w = DisplayManager.getWidth();
            } else
            {
                w = Math.max(1, w * DisplayManager.getHeight() / h);
                h = DisplayManager.getHeight();
            }
            // Only a picture that is too large is resized; a smaller one keeps its size and is
            // only centred.
            picture.setSize(w, h);
        }
        setSize(w, h);
        posX = (DisplayManager.getWidth() - w) / 2;
        // 240x180 on a 240x320 screen gives posY 70.
        posY = (DisplayManager.getHeight() - h) / 2;
    }

    protected final boolean hasPendingTransition()
    {
        return false;
    }

    protected final void drawContent(GraphicsContext g)
    {
        picture.draw(g, 0, 0, 20);
    }

    protected final void onShown()
    {
    }

    protected final void onHideStart()
    {
    }

    protected final void onHidden()
    {
    }

    /**
     * Takes every key while shown, so nothing reaches the screen beneath.
     */
    public final boolean onKeyPress(int keyCode)
    {
        if (keyCode == Platform.softKeyRight || Platform.getGameAction2(keyCode) == Canvas.FIRE)
        {
            onTransitionEnd();
        }
        return true;
    }

    public final boolean onKeyUp(int keyCode)
    {
        return true;
    }

    public final boolean onKeyDown(int keyCode)
    {
        // Held keys are taken too, like presses and releases.
        return true;
    }
}
