/*
 * Thin wrapper that forwards each call to an MIDP Graphics. The outline calls (drawRect, drawArc,
 * drawRoundRect) subtract one from width and height, because Graphics outlines extend one pixel
 * past their size; an outline of w×h therefore covers the same w×h area as the matching fill.
 * Fills and all other calls pass their values unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsContext {
    private Graphics graphics;

    /**
     * Package-private, so only code in this package can wrap a Graphics; the wrapped object cannot
     * be replaced afterward.
     */
    GraphicsContext(Graphics g) {
        graphics = g;
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void setStrokeStyle(int style) {
        graphics.setStrokeStyle(style);
    }

    /**
     * setClip replaces the clip, while clipRect intersects the new rectangle with the current
     * clip.
     */
    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public final void clipRect(int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    public final int getClipX() {
        return graphics.getClipX();
    }

    public final int getClipY() {
        return graphics.getClipY();
    }

    public final int getClipWidth() {
        return graphics.getClipWidth();
    }

    public final int getClipHeight() {
        return graphics.getClipHeight();
    }

    /**
     * Translation accumulates on the underlying Graphics, so callers undo it with the negated
     * offsets, as Widget.paintAt does.
     */
    public final void translate(int x, int y) {
        graphics.translate(x, y);
    }

    public final int getTranslateX() {
        return graphics.getTranslateX();
    }

    public final int getTranslateY() {
        return graphics.getTranslateY();
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int width, int height) {
        // For example, drawRect(0,0,10,10) calls Graphics.drawRect(0,0,9,9), which touches pixels
        // 0 through 9, the same area fillRect(0,0,10,10) covers.
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // Position and angles are passed through; sizes as in drawRect.
        graphics.drawArc(x, y, width - 1, height - 1, startAngle, arcAngle);
    }

    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        // Position and arc sizes are passed through; sizes as in drawRect.
        graphics.drawRoundRect(x, y, width - 1, height - 1, arcWidth, arcHeight);
    }

    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // Like drawArc, position and angles are passed through.
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
}
