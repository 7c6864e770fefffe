/*
 * A selectable button widget that shows either ellipsized text on a three-part frame or an icon.
 * Mapped key 8, or raw key code 53, starts a Wobbler overlay and reports event 0x103 with the
 * label to listener2. setSelected switches between the theme frames and the focused frames, which
 * are tinted copies made once in the static block. setIcon can resize the widget to fit the icon
 * and reports the height change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuItem2 extends WidgetContainer implements KeyHandler, Lifecycle2, Selectable {
    private static int paddingNone = 0;

    /**
     * Horizontal padding on each side of the text; paddingSmall is the vertical padding.
     */
    private static int paddingLarge = 12;

    private static int paddingSmall = 5;

    private static Picture focusedIcons[];

    private int id;

    private String label;

    private String wrappedText;

    private String hint;

    private int maxHeight;

    private TextMetrics fontMetrics;

    private Picture icon;

    private boolean focused;

    public MenuItem2(int id_, String label_, String text, String hint_,
                     TextMetrics font, int width_) {
        super(1, 0, 0, 0, 0);
        focused = false;
        if (text == null) {
            // Text is required here; the other constructor leaves wrappedText null, and
            // paintContent relies on that to choose icon drawing.
            throw Exceptions.illegalArg;
        }
        id = id_;
        label = label_;
        hint = hint_;
        fontMetrics = font;
        // Text is cut to the width left after both paddings, so width_ 100 leaves 76 pixels; the
        // final width is the cut text's width plus 24, not width_ itself.
        wrappedText = TextUtil.ellipsize(font, text, width_ - MenuItem2.paddingLarge - MenuItem2.paddingLarge, "..");
        int width = font.stringWidth(wrappedText) + MenuItem2.paddingLarge + MenuItem2.paddingLarge;
        int height = font.getWidth() + MenuItem2.paddingSmall + MenuItem2.paddingSmall;
        super.setSize(width, height);
    }

    public MenuItem2(int id_, String label_, String hint_, int width, int height,
                     int paddingRight) {
        super(1, 0, 0, 0, 0);
        focused = false;
        id = id_;
        label = label_;
        hint = hint_;
        // paddingRight is stored in maxHeight and later returned by getPriority; a value of
        // 0x7fffffff stops setIcon from resizing.
        maxHeight = paddingRight;
        // Non-positive sizes fall back to 40×24.
        if (height <= 0) {
            height = 24;
        }
        if (width <= 0) {
            width = 40;
        }
        super.setSize(width, height);
    }

    public final int getId() {
        return id;
    }

    public final String getWrappedText() {
        return wrappedText;
    }

    public final String getHint() {
        return hint;
    }

    public final void setIcon(Picture icon_) {
        icon = icon_;
        // Resizes only when the icon's size differs from the widget's; the listener then gets
        // event 0x3001 with the height change, for example 8 when going from 24 to 32.
        if (maxHeight != 0x7fffffff && icon != null
                && (icon.getWidth() != width || icon.getHeight() != height)) {
            int prevHeight = height;
            super.setSize(icon.getWidth(), icon.getHeight());
            if (listener2 != null) {
                listener2.onWidgetEvent(this, 0x3001, null, height - prevHeight);
            }
        }
    }

    public final void setSize(int width_, int height_) {
        super.setSize(width_, height_);
    }

    protected final void paintContent(GraphicsContext graphics) {
        if (icon == null) {
            // Without an icon, the frame is centred vertically using the height of the first theme
            // frame.
            int frameHeight = com.pellanex.xbrowser.UiTheme.buttonFrames[0].getHeight();
            com.pellanex.xbrowser.WebUtils.drawThreePatch(graphics, 0, (height - frameHeight) / 2,
                    width, focused ? focusedIcons
                            : com.pellanex.xbrowser.UiTheme.buttonFrames,
                    true);
        }
        // Text takes precedence: the icon is drawn only when there is no text, and only then does
        // focus add a nine-patch border.
        if (wrappedText != null) {
            graphics.setColor(0);
            fontMetrics.drawString2(graphics, wrappedText, width / 2, height / 2, 3);
        } else if (icon != null) {
            icon.draw(graphics, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            if (focused) {
                com.pellanex.xbrowser.WebUtils.drawNinePatch(graphics, 0, 0, width, height, false,
                        com.pellanex.xbrowser.UiTheme.imageBorderFrames, 100);
            }
        }
    }

    public final String getLabel() {
        return label;
    }

    public final void setSelected(boolean flag) {
        focused = flag;
        if (!flag) {
            // Losing selection cancels any running overlay animation.
            setOverlay((Tween) null);
        }
    }

    public final boolean onKeyPress(int keyCode) {
        boolean flag = false;
        int key;
        // Any other key returns false so it can be handled elsewhere.
        if ((key = Platform.mapKey(keyCode)) != 8 && keyCode != 53) {
            return flag;
        }
        // A press while an overlay is still attached is consumed but neither restarts the
        // animation nor sends another event.
        if (getOverlay() == null) {
            setOverlay(new Wobbler(1, posX, posY, 6, 2, 0));
            if (listener2 != null) {
                listener2.onWidgetEvent(this, 0x103, label, 0);
            }
        }
        flag = true;
        return flag;
    }

    public final boolean onKeyUp(int ignored) {
        return false;
    }

    public final boolean onKeyDown(int ignored) {
        return false;
    }

    public final void dismiss() {
    }

    public final int getPriority() {
        return maxHeight;
    }

    public final void onClose() {
    }

    /**
     * Null is ignored, so setImage cannot clear an icon.
     */
    public final void setImage(Picture image) {
        if (image != null) {
            setIcon(image);
        }
    }

    static {
        // Without theme frames, focusedIcons stays null. Otherwise each of the three frames passes
        // through one TintEffect and its cached result is stored.
        if (com.pellanex.xbrowser.UiTheme.buttonFrames != null) {
            if (MenuItem2.focusedIcons == null) {
                MenuItem2.focusedIcons = new Picture[3];
            }
            TintEffect tint = new TintEffect(1, 0, 30);
            for (int i = 0; i < 3; i++) {
                tint.setSource(com.pellanex.xbrowser.UiTheme.buttonFrames[i]);
                MenuItem2.focusedIcons[i] = tint.getCache();
            }
        }
    }
}
