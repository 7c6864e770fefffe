/*
 * Shows an inline page image as a grey placeholder until a picture arrives, then resizes to that
 * picture and draws it centered, optionally inside a 2-pixel border. A non-negative border color
 * adds 4 to each dimension wherever sizes are computed. setImage and onClose settle the block
 * once, through setImageInternal. That method either resizes at once or starts a transition, which
 * onTick steps through a width phase, a height phase and a fade phase. Every size change goes
 * through setSize, which reports the height difference to listener2 so the surrounding layout can
 * adjust.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;

public final class ImageBlock extends WidgetContainer implements Lifecycle2, Selectable {

    private static final Picture cornerImage = Picture.loadImage("/page/imageblock_corner.png");
    public static final Picture failImage = Picture.loadImage("/page/imageblock_fail.png");
    /**
     * A 1x1 picture; getLabel treats it, like failImage, as no real picture.
     */
    public static final Picture placeholderImage = Picture.createFromRgb(new int[]{0}, 1, 1, 0, true);

    private int imageBorderColor;
    private static final TextMetrics font = UiTheme.tileSlot0Mode8;
    private String displayText;
    private String sourceUrl;
    private int priority;
    private boolean hideText = false;
    private boolean showFrame = false;
    private Picture image;
    private String extension;
    /**
     * -1 means no loading indicator; from 0 to 60 it drives the three-dot animation stepped in
     * onTick.
     */
    private int loadingTick;
    /**
     * The running resize or fade animation: its current x is the phase number and its current y
     * the animated value.
     */
    private SplineMotion transition;
    /**
     * Set once a picture or a failure is applied, so later setImage and onClose calls do nothing
     * until dismiss clears it.
     */
    private boolean imageSet = false;

    /**
     * Wraps a picture that is already loaded; a null picture throws, and priority is set to the
     * largest int.
     */
    public ImageBlock(Picture image, int imageBorderColor, String sourceUrl) {
        super(1, 0, 0, 0, 0);
        if (image == null) {
            throw Exceptions.illegalArg;
        } else {
            this.image = image;
            this.imageBorderColor = imageBorderColor;
            this.sourceUrl = sourceUrl;
            this.priority = 0x7fffffff;
            setSize(image.getWidth() + (imageBorderColor >= 0 ? 4 : 0), image.getHeight() + (imageBorderColor >= 0 ? 4 : 0));
            loadingTick = -1;
        }
    }

    /**
     * Placeholder for a picture still to come: sizes of zero or less default to 80x60, and the
     * label is cut to 10 pixels narrower than the width with a two-dot ellipsis.
     */
    public ImageBlock(int width, int height, int imageBorderColor, String text, int priority, String sourceUrl) {
        super(1, 0, 0, 0, 0);
        this.imageBorderColor = imageBorderColor;
        this.priority = priority;
        this.sourceUrl = sourceUrl;
        if (width <= 0) {
            width = 80;
        }
        if (height <= 0) {
            height = 60;
        }
        setSize(width + (imageBorderColor >= 0 ? 4 : 0), height + (imageBorderColor >= 0 ? 4 : 0));
        if (text != null) {
            displayText = TextUtil.ellipsize(font, text, width - 10, "..");
        }
        loadingTick = -1;
    }

    private synchronized void setImageInternal(Picture image) {
        if (image == null) {
            throw Exceptions.illegalArg;
        } else {
            this.image = image;
            loadingTick = -1;
            // When the new size differs and the block is on screen with animations on, it grows
            // animated width first then height; otherwise it resizes at once.
            int pad = imageBorderColor >= 0 ? 4 : 0;
            if (image.getWidth() + pad != width || image.getHeight() + pad != height) {
                boolean visible = false;
                if (parent != null && parent instanceof ContentPage) {
                    ContentPage page = (ContentPage) parent;
                    // Inside a content page, the block counts as visible when it overlaps the
                    // scrolled viewport; outside one, only when it has a buffer and overlaps the
                    // display.
                    if (GraphicsUtil.rectsIntersect(0, page.getScrollOffset(), page.getWidth(), page.getHeight(), posX, posY, width, height)) {
                        visible = true;
                    }
                } else if (buffer != null && GraphicsUtil.rectsIntersect(0, 0, DisplayManager.getWidth(), DisplayManager.getHeight(), posX, posY, width, height)) {
                    visible = true;
                }
                if (Settings.animations && visible) {
                    removeChild(transition);
                    // Phase 0 moves the width from its current value to the new one; the last
                    // argument is a quarter of the change, so going from 80 to 120 wide gives
                    // 10.0.
                    transition = new SplineMotion(1, 2, 0, width, 0, image.getWidth() + pad, 3, 0.0F, (float) (image.getWidth() + pad - width) * 0.25F);
                    addChild(transition);
                } else {
                    // When off-screen or with animations off, the block jumps straight to the
                    // padded picture size.
                    setSize(image.getWidth() + pad, image.getHeight() + pad);
                }
            }
        }
    }

    /**
     * Keeps everything from the last dot, so a/b.png gives .png; a null URL or one without a dot
     * falls back to .jpg.
     */
    public final void setExtensionFrom(String url) {
        if (url != null && url.lastIndexOf('.') != -1) {
            extension = url.substring(url.lastIndexOf('.'));
        } else {
            extension = ".jpg";
        }
    }

    public final String getExtension() {
        return extension;
    }

    /**
     * Only real changes reach the superclass and the listener; event 12289 carries the height
     * change, so going from 64 to 84 high reports 20, and a width-only change reports 0.
     */
    public final void setSize(int w, int h) {
        if (width != w || height != h) {
            int old = height;
            super.setSize(w, h);
            if (listener2 != null) {
                listener2.onWidgetEvent(this, 12289, null, height - old);
            }
        }
    }

    /**
     * Returns whether a repaint is needed: at loading ticks 0, 20 and 40, and on every tick while
     * a transition runs.
     */
    protected final boolean onTick() {
        boolean needsRepaint = false;
        if (loadingTick >= 0) {
            if (loadingTick % 20 == 0) {
                needsRepaint = true;
            }
            loadingTick++;
            // After tick 60 the counter wraps to 0, so the dot cycle repeats.
            if (loadingTick > 60) {
                loadingTick = 0;
            }
        }
        if (transition != null) {
            if (transition.isDone()) {
                removeChild(transition);
                // When a phase ends, phase 0 hands off to height phase 1, and phase 1 hands off to
                // the fade phase if the block is still visible. Any other ending clears the
                // transition, so paintContent draws the picture normally.
                int t = transition.getCurrentX();
                if (t == 0) {
                    int pad = imageBorderColor >= 0 ? 4 : 0;
                    transition = new SplineMotion(1, 2, 1, height, 1, image.getHeight() + pad, 2, 0.0F, (float) (image.getHeight() + pad - height) * 0.25F);
                    addChild(transition);
                } else if (t == 1) {
                    boolean visible = false;
                    if (parent != null && parent instanceof ContentPage) {
                        ContentPage page = (ContentPage) parent;
                        if (GraphicsUtil.rectsIntersect(0, page.getScrollOffset(), page.getWidth(), page.getHeight(), posX, posY, width, height)) {
                            visible = true;
                        }
                    } else if (buffer != null && GraphicsUtil.rectsIntersect(0, 0, DisplayManager.getWidth(), DisplayManager.getHeight(), posX, posY, width, height)) {
                        visible = true;
                    }
                    if (Settings.animations && visible) {
                        // Phase 2 runs y from 0 to 100, which paintContent reads as the picture's
                        // opacity percentage.
                        transition = new SplineMotion(1, 0, 2, 0, 2, 100, 2, 0.0F, 0.0F);
                        addChild(transition);
                    } else {
                        transition = null;
                    }
                } else {
                    transition = null;
                }
            } else {
                // While a phase runs, its current y drives the width in phase 0 or the height in
                // phase 1; phase 2 changes no size.
                int t = transition.getCurrentX();
                if (t == 0) {
                    setSize(transition.getCurrentY(), height);
                } else if (t == 1) {
                    setSize(width, transition.getCurrentY());
                }
            }
            needsRepaint = true;
        }
        return needsRepaint;
    }

    protected final void paintContent(GraphicsContext g) {
        // The placeholder look stays for the whole transition, so the picture appears only through
        // the fade phase.
        if (image == null || transition != null) {
            int cornerSize = cornerImage.getWidth();
            g.setColor(0xDDDDDD);
            // Two overlapping fills form a cross, and the four rotated corner pictures round off
            // its cut corners.
            g.fillRect(cornerSize, 0, width - cornerSize - cornerSize, height);
            g.fillRect(0, cornerSize, width, height - cornerSize - cornerSize);
            cornerImage.draw(g, 0, 0, 20);
            cornerImage.drawTransformed(g, width - cornerSize, 0, 2, 20);
            cornerImage.drawTransformed(g, width - cornerSize, height - cornerSize, 3, 20);
            cornerImage.drawTransformed(g, 0, height - cornerSize, 1, 20);
            if (displayText != null && font != null && !hideText) {
                g.setColor(0x4C4C4C);
                // The label is centered at the top, just below the corner size, and is hidden
                // after a failure through hideText.
                font.drawString2(g, displayText, width / 2, cornerSize, 17);
            }
            if (image != null && transition != null && transition.getCurrentX() >= 2) {
                // Scales the phase-2 value to 0..255 opacity; a value of 50 gives 127.
                Picture scaled = new Picture(image).setAlpha(255 * transition.getCurrentY() / 100);
                scaled.draw(g, width >> 1, height >> 1, 3);
            }
            // Draws the loading label and up to three dots 5 pixels apart, adding one dot every 20
            // ticks.
            if (loadingTick >= 0) {
                g.setColor(0x4C4C4C);
                int cx = width / 2;
                int cy = height / 2 + 6;
                UiTheme.tileSlot0Mode8.drawString2(g, "\u4e0b\u8f7d\u4e2d", width / 2, cy, 3);
                cy += UiTheme.tileSlot0Mode8.getWidth() / 2 + 3;
                g.fillRect(cx - 5, cy, 2, 2);
                if (loadingTick >= 20) {
                    g.fillRect(cx, cy, 2, 2);
                }
                if (loadingTick >= 40) {
                    g.fillRect(cx + 5, cy, 2, 2);
                }
            }
        } else {
            // In night mode, a white backdrop is filled under the picture.
            if (Settings.nightMode) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, width, height);
            }
            if (imageBorderColor >= 0) {
                g.setColor(imageBorderColor);
                g.drawRect(0, 0, width, height);
            }
            // Saves the current clip, narrows it to the area inside the border so a larger picture
            // is cropped around its center, then restores it.
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            int bx = imageBorderColor >= 0 ? 2 : 0;
            int by = imageBorderColor >= 0 ? 2 : 0;
            g.clipRect(bx, by, width - bx - bx, height - by - by);
            image.draw(g, width >> 1, height >> 1, 3);
            g.setClip(cx, cy, cw, ch);
        }
        // The selection frame is drawn over both the placeholder and the picture.
        if (showFrame) {
            WebUtils.drawNinePatch(g, 0, 0, width, height, false, UiTheme.imageBorderFrames, 100);
        }
    }

    /**
     * Returns the source URL when there is one. Otherwise it returns a fixed marker for a real
     * picture at least 128 pixels on one side with a known extension, and null in all other cases.
     */
    public final String getLabel() {
        if (sourceUrl != null) return sourceUrl;
        if (image != null && image != placeholderImage && image != failImage
                && (image.getWidth() >= 128 || image.getHeight() >= 128)
                && extension != null) {
            return "||imagedownloadable||";
        }
        return null;
    }

    public final void setSelected(boolean selected) {
        showFrame = selected;
    }

    /**
     * Returns to the loading state: indicator on from tick 0, no picture, the padded 80x60 default
     * size, and imageSet cleared so a new picture can be applied.
     */
    public final void dismiss() {
        loadingTick = 0;
        image = null;
        transition = null;
        setSize(80 + (imageBorderColor >= 0 ? 4 : 0), 60 + (imageBorderColor >= 0 ? 4 : 0));
        imageSet = false;
    }

    public final int getPriority() {
        return priority;
    }

    /**
     * Only the first result counts; a null picture is handled as a failure through onClose.
     */
    public final void setImage(Picture img) {
        if (imageSet) return;
        if (img != null) {
            setImageInternal(img);
        } else {
            onClose();
            return;
        }
        imageSet = true;
    }

    /**
     * Sizing to the failure picture first means setImageInternal finds no size difference, so the
     * failure icon appears without animation and without the label.
     */
    public final void onClose() {
        if (imageSet) return;
        loadingTick = -1;
        hideText = true;
        setSize(failImage.getWidth() + (imageBorderColor >= 0 ? 4 : 0), failImage.getHeight() + (imageBorderColor >= 0 ? 4 : 0));
        setImageInternal(failImage);
        imageSet = true;
    }
}
