/*
 * Base class for drawable widgets driven by Ticker ticks. A widget has a position relative to its
 * parent, a size, an optional background fill and border, and an optional Tween overlay that moves
 * it while the tween runs. drawWidget fills the background, calls the subclass's paintContent,
 * then draws the border. Changes that affect appearance call releaseBuffer, which marks the owning
 * WidgetContainer2 dirty when that container is current.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * UI 视图组件基类
 */
public abstract class Widget extends Ticker {
    /**
     * Relative to the parent; getX and getY add the parent's absolute position.
     */
    public int posX;
    public int posY;

    protected int width;
    protected int height;

    protected WidgetContainer2 buffer;

    protected WidgetContainer parent;

    protected boolean visible;

    protected WidgetListener listener2;

    /**
     * A negative value means no background fill.
     */
    protected int color;

    private Tween overlay;

    private int borderDepth;

    private int borderColor;

    public Widget(int i, int x, int y, int width_, int height_) {
        super(i);
        posX = x;
        posY = y;
        width = width_;
        height = height_;
        visible = true;
        buffer = null;
        parent = null;
        color = -1;
        listener2 = null;
        borderDepth = 0;
        borderColor = 0;
    }

    protected final boolean tick() {
        if (visible) {
            // Invisible widgets skip the Ticker tick and report false.
            return super.tick();
        }
        return false;
    }

    protected boolean advance() {
        boolean advance = super.advance();
        // While the overlay runs, its current point overwrites posX and posY on each step. Once
        // done, it is removed only if isStarted is false. advance returns true whenever an overlay
        // is attached.
        if (overlay != null) {
            if (overlay.isDone()) {
                if (!overlay.isStarted()) {
                    removeChild(overlay);
                    overlay = null;
                }
            } else {
                posX = overlay.getCurrentX();
                posY = overlay.getCurrentY();
            }
            advance = true;
        }
        return advance;
    }

    final void renderTo(GraphicsContext graphics) {
        drawWidget(graphics);
    }

    private final void drawWidget(GraphicsContext graphics) {
        if (color >= 0) {
            graphics.setColor(color);
            graphics.fillRect(0, 0, width, height);
        }
        paintContent(graphics);
        if (borderDepth > 0) {
            graphics.setColor(borderColor);
            graphics.setStrokeStyle(Graphics.SOLID);
            // Each pass draws one pixel further in; depth 2 on 10×10 would draw 10×10 at 0 and
            // then 8×8 at 1. setBorder always sets depth 1.
            for (int i = 0; i < borderDepth; i++) {
                graphics.drawRect(i, i, width - i - i, height - i - i);
            }
        }
    }

    public final void setListener(WidgetListener listener) {
        this.listener2 = listener;
    }

    public final WidgetListener getListener2() {
        return listener2;
    }

    public final void releaseBuffer() {
        if (buffer != null && buffer.isCurrent()) {
            DisplayManager.markDirty(buffer);
        }
    }

    public Picture createSnapshot() {
        Picture image = Picture.createBlankImage(width, height);
        // The image's own graphics start at the widget's top-left, so no translation is needed.
        drawWidget(image.getGraphics());
        return image;
    }

    public final void setOverlay(Tween tween) {
        if (overlay != null) {
            removeChild(overlay);
            overlay = null;
        }
        if (tween != null) {
            overlay = tween;
            addChild(tween);
            // The widget jumps to the tween's current point immediately, before the next tick.
            posX = tween.getCurrentX();
            posY = tween.getCurrentY();
        }
        releaseBuffer();
    }

    public final Tween getOverlay() {
        return overlay;
    }

    public final void paintAt(GraphicsContext graphics, int i, int j) {
        graphics.translate(i, j);
        drawWidget(graphics);
        graphics.translate(-i, -j);
    }

    public void setVisible(boolean flag) {
        visible = flag;
        releaseBuffer();
    }

    public final boolean isVisible() {
        return visible;
    }

    public void setColor(int i) {
        color = i;
    }

    public void setBorder(int ignored, int i) {
        borderDepth = 1;
        borderColor = i;
    }

    public int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    public void setSize(int i, int j) {
        // Only stores the size; it neither calls releaseBuffer nor notifies listeners.
        if (width != i || height != j) {
            width = i;
            height = j;
        }
    }

    protected abstract void paintContent(GraphicsContext graphics);

    public final WidgetContainer2 getBuffer() {
        return buffer;
    }

    public final WidgetContainer getParent() {
        return parent;
    }

    public int getX() {
        // The absolute position is defined only once a buffer is attached; otherwise
        // Exceptions.illegalState is thrown.
        if (buffer == null) {
            throw Exceptions.illegalState;
        }
        if (parent != null) {
            return parent.getX() + posX;
        } else {
            return posX;
        }
    }

    public int getY() {
        if (buffer == null) {
            throw Exceptions.illegalState;
        }
        if (parent != null) {
            return parent.getY() + posY;
        } else {
            return posY;
        }
    }
}
