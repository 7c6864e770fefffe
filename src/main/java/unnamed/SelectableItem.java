/*
 * Menu item widget whose picture is the menu cursor with the item's own image alpha-blended into
 * its centre, built once in the constructor. The widget size equals the cursor size. Selecting
 * attaches a Wobbler child whose current y shifts the drawing. onTick drops the wobbler once it
 * reports done, and deselecting removes it at once.
 */
package unnamed;

/**
 * 可选择的项目
 */
final class SelectableItem
        extends Widget {
    /** 索引 */
    private int index;
    /** 名称 */
    private String name;
    /** 图片 */
    private Picture image;
    /** 摇晃 */
    private Wobbler animation;

    /**
     * 構造函數
     */
    private SelectableItem(MenuScreen menu, int index3, String name3, Picture image3) {
        super(1, 0, 0, 0, 0);
        this.index = index3;
        this.name = name3;
        // The cursor pixels are read into a new width × height array. The blend below writes into
        // this array, and the item picture is then built from it.
        int[] cursorPixels = new int[MenuScreen.getCursor(menu).getWidth() * MenuScreen.getCursor(menu).getHeight()];
        MenuScreen.getCursor(menu).getPixels(cursorPixels, 0, MenuScreen.getCursor(menu).getWidth(), 0, 0,
                MenuScreen.getCursor(menu).getWidth(), MenuScreen.getCursor(menu).getHeight());
        int[] imagePixels = new int[image3.getWidth() * image3.getHeight()];
        image3.getPixels(imagePixels, 0, image3.getWidth(), 0, 0, image3.getWidth(), image3
                .getHeight());
        // These offsets centre the image on the cursor; for a 40 by 40 cursor and a 24 by 24
        // image, the image lands at (8, 8).
        ImageOps.alphaBlend(imagePixels, 0, 0, image3.getWidth(), image3.getHeight(), image3
                .getWidth(), cursorPixels, (MenuScreen.getCursor(menu).getWidth() - image3.getWidth()) / 2,
                (MenuScreen.getCursor(menu).getHeight() - image3.getHeight()) / 2, MenuScreen.getCursor(menu).getWidth());
        this.image = Picture.createFromRgb(cursorPixels, MenuScreen.getCursor(menu).getWidth(),
                MenuScreen.getCursor(menu).getHeight(), 0, true);
        setSize(this.image.getWidth(), this.image.getHeight());
    } //# SelectableItem()

    SelectableItem(MenuScreen menu, int index3, String name3, Picture image3, EmptyHolder2 access) {
        this(menu, index3, name3, image3);
    }

    /**
     * 选中
     */
    static void setSelected(SelectableItem v, boolean selected3) {
        if (selected3) {
            // Any earlier wobbler is removed first, so selecting again restarts the animation
            // instead of adding a second child.
            v.removeChild(v.animation);
            v.animation = new Wobbler(1, v.posX, v.posY,
                    8, 0, 2);
            v.addChild(v.animation);
        } else {
            v.removeChild(v.animation);
            v.animation = null;
        }
    } //# setSelected()

    /**
     * 节拍处理
     */
    protected final boolean onTick() {
        boolean active = false;
        if (this.animation != null) {
            if (this.animation.isDone()) {
                removeChild(this.animation);
                this.animation = null;
            }
            // Returns true while a wobbler exists, including the tick on which it is removed.
            active = true;
        }
        return active;
    } //# onTick()

    /**
     * 绘制
     */
    protected final void paintContent(GraphicsContext g) {
        int dy = 0;
        if (this.animation != null) {
            // The wobbler was created at the item's posX and posY, so its current y minus posY is
            // the vertical shake. Without a wobbler the offset is 0.
            dy += this.animation.getCurrentY() - this.posY;
        }
        this.image.draw(g, this.width / 2, this.height / 2 + dy, 3);
    } //# paintContent()

    /**
     * 圖片
     */
    static Picture getImage(SelectableItem v) {
        return v.image;
    }

    /**
     * 名字
     */
    static String getName(SelectableItem v) {
        return v.name;
    }

    /**
     * 索引
     */
    static int getIndex(SelectableItem v) {
        return v.index;
    }

}
