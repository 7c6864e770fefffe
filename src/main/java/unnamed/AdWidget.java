package unnamed;

/**
 * The last tile of the apps carousel: it only shows one image. There is nothing to fetch, so
 * startUpdate and stopUpdate do nothing.
 */
public final class AdWidget extends BaseWidget
{

    public AdWidget(int width, int height, String path)
    {
        super(height);
        setSize(width, height);
        // Loaded once, when the widget is built; painting only reuses it.
        backgroundImage = Picture.loadImage(path);
    }

    public final void startUpdate()
    {
    }

    public final void stopUpdate()
    {
    }

    protected final void paintContent(GraphicsContext g)
    {
        // Drawn at the centre point, half the width and half the height.
        backgroundImage.draw(g, width / 2, height / 2, 3);
    }
}
