/*
 * Draws a scroll bar as a start arrow, an end arrow and a tiled track between them, sized and
 * placed from a content range and a view offset, and fades it with a SplineMotion. setRange fixes
 * the range and the bar's length and then calls updateOffset, which maps a content offset to a
 * pixel position; paintContent reads both. startTransition attaches the animation, onTick hides
 * the bar and drops the animation once it is done, and stopTransition cancels it and leaves the
 * bar visible. When vertical is set, the bar's length runs along width (x) and the images pass
 * through cropImage with mode 6; otherwise it runs along height.
 */
package unnamed;

// scroll bar
public final class ScrollBar extends Widget {

    private boolean vertical;
    private int max;
    private int size;
    private int offset;
    private SplineMotion animation;
    private Picture startArrow;
    private Picture endArrow;
    private Picture track;

    private int arrowLength;

    public ScrollBar(int x, int y, int width, int height, boolean vertical, Picture start, Picture end, Picture track) {
        super(1, x, y, width, height);
        this.vertical = vertical;

        if (vertical) {
          this.startArrow = Picture.cropImage(start, 0, 0, start.getWidth(), start.getHeight(), 6);
          this.endArrow = Picture.cropImage(end, 0, 0, end.getWidth(), end.getHeight(), 6);
          this.track = Picture.cropImage(track, 0, 0, track.getWidth(), track.getHeight(), 6);
          // arrowLength is both arrows' extent along the length axis, used as the minimum bar
          // length.
          arrowLength = this.startArrow.getWidth() + this.endArrow.getWidth();
        } else {
          startArrow = start;
          endArrow = end;
          this.track = track;
          arrowLength = this.startArrow.getHeight() + endArrow.getHeight();
        }

        setVisible(false);
    }

    // set range, page size and offset.
    public final void setRange(int range, int slot, int offset) {
        // For a range of zero or less, size and offset keep their previous values, and painting
        // and offset updates are skipped.
        max = range;
        if (max > 0) {
            // Clamped so both arrows always fit; for example, slot 10 with two 8-pixel arrows
            // gives size 16.
            size = Math.max(slot, arrowLength);
            // Auto update offset info.
            updateOffset(offset);
        }
    }

    // set view offset.
    public final void updateOffset(int offset) {
        if (max <= 0) {
            return;
        }
        int h = vertical ? width : height;
        // Scales the content offset to the free pixel span; for example, h=200, size=40, max=400,
        // offset=200 gives 200*160/400 = 80, then the result is clamped to 0..h-size.
        this.offset = offset * (h - size) / max;
        if(this.offset < 0) {
            this.offset = 0;
        } else if(this.offset > (h - size)) {
          this.offset = (h - size);
        }
    }

    // get view offset.
    public final int getOffset() {
        return offset;
    }

    // get view size.
    public final int getSize() {
        return size;
    }

    // cancel animation.
    public final void stopTransition() {
        removeChild(animation);
        animation = null;
        setVisible(true);
    }

    // start the transition animation.
    public final void startTransition(boolean show) {
        removeChild(animation);
        // Animates x from 0 to 100; paintContent reads this value as the alpha percentage.
        animation = new SplineMotion(1, 0, 100, 0, 0, 0, 4, 0.0F, 0.0F);
        addChild(animation);
    }

    // get state.
    public final boolean isIdle() {
        return isVisible() && null == animation;
    }

    // Frame tick.
    protected final boolean onTick() {
        boolean needPaint = false;
        if (animation != null) {
            if (animation.isDone()) {
                // When the animation finishes the bar ends up hidden, so a completed transition
                // always hides it.
                setVisible(false);
                removeChild(animation);
                animation = null;
            }
            // A repaint is requested on every tick while an animation exists, including the tick
            // that removes it.
            needPaint = true;
        }
        return needPaint;
    }

    // Paints the arrows and the track.
    protected final void paintContent(GraphicsContext g) {
        if (max <= 0) {
            return;
        }

        // The alphas are saved so that the fade applies only to this draw and is undone at the
        // end.
        final int sA = startArrow.getAlpha();
        final int eA = endArrow.getAlpha();
        final int tA = track.getAlpha();
        if (animation != null) {
            final int a = animation.getCurrentX();
            // Maps 0..100 to 0..255; for example, 50 gives 127.
            startArrow.setAlpha(a * 255 / 100);
            endArrow.setAlpha(a * 255 / 100);
            track.setAlpha(a * 255 / 100);
        }

        // start-arrow
        startArrow.draw(
            g,
            vertical ? offset : 0,
            vertical ? 0 : offset,
            20);

        // end-arrow
        endArrow.draw(
            g,
            vertical ? offset + size - endArrow.getWidth() : 0,
            vertical ? 0 : offset + size - endArrow.getHeight(),
            20);

        // track
        GraphicsUtil.tileImage(
            g,
            vertical ? (offset + startArrow.getWidth()) : 0,
            vertical ? 0 : (offset + startArrow.getHeight()),
            vertical ? (size - startArrow.getWidth() -
                endArrow.getWidth()) : width,
            vertical ? height : (size - startArrow.getHeight() -
                endArrow.getHeight()),
            track);

        // Restores the saved alphas, so any later draw of these Pictures uses their own values.
        startArrow.setAlpha(sA);
        endArrow.setAlpha(eA);
        track.setAlpha(tA);
    }

}
