/*
 * Keeps an id, a name, a full-size copy of a picture and a smaller, flipped version built from it,
 * plus an optional loader list. Instances are made only through the package constructor. Other
 * code reads and writes the fields through static accessors that take the node as an argument.
 * initImagesOf rebuilds both pictures from a new source.
 */
package unnamed;

/**
 * Holds a full-size image and its scaled thumbnail.
 */
final class ThumbnailHolder {

    private int id;
    private String name;
    private Picture originalImage;
    private Picture thumbnail;   // 3/4 scale of original

    /**
     * Stays null until setLoader is called; the constructor does not set it.
     */
    private ObjectList loader;

    private ThumbnailHolder(RotaryMenu outer, int id, String name, Picture image) {
        this.id = id;
        this.name = name;
        initImages(image);
    }

    /**
     * Both pictures come from the given source; multiplying before dividing keeps precision, so
     * 100x60 gives 75x45, and a width of 101 gives 303/4 = 75.
     */
    private void initImages(Picture image) {
        int w = image.getWidth();
        int h = image.getHeight();
        originalImage = new Picture(image);         // full-size copy
        thumbnail = new Picture(image)
                .setSize(w * 3 / 4, h * 3 / 4)
                .setFlipMode(2)
                .applyTransforms();
    }

    /**
     * Package-level constructor that delegates to the private one; the marker is not used.
     */
    ThumbnailHolder(RotaryMenu outer, int id, String name, Picture image, EmptyHolder2 marker) {
        this(outer, id, name, image);
    }

    /**
     * Static accessors for RotaryMenu.
     */
    static int getId(ThumbnailHolder node) {
        // Each accessor takes the node explicitly and does no null check on it.
        return node.id;
    }

    static void setId(ThumbnailHolder node, int id) {
        node.id = id;
    }

    static String getName(ThumbnailHolder node) {
        return node.name;
    }

    static void setName(ThumbnailHolder node, String name) {
        node.name = name;
    }

    static Picture getOriginalImage(ThumbnailHolder node) {
        return node.originalImage;
    }

    static Picture getThumbnail(ThumbnailHolder node) {
        return node.thumbnail;
    }

    static ObjectList getLoader(ThumbnailHolder node) {
        return node.loader;
    }

    static void setLoader(ThumbnailHolder node, ObjectList loader) {
        node.loader = loader;
    }

    /**
     * Replaces both the full-size copy and the smaller version in one call.
     */
    static void initImagesOf(ThumbnailHolder node, Picture image) {
        node.initImages(image);
    }
}
