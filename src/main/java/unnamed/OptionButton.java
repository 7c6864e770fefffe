/*
 * A read-only text field drawn as a button: a three-part image frame for single-line fields, or a
 * two-band filled box otherwise, swapped for tinted versions while selected. The static block
 * prepares the tinted default frames and tinted band colors once for the class. The constructor
 * picks normal and tinted frames for each instance and sizes the field from the frame height.
 * While not editing, only a few keys are taken and the rest are left to the surrounding container;
 * while editing, keys go to the base field first. An optional hint is drawn centered while the
 * field is empty and not being edited.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;

public final class OptionButton extends TextInputField implements KeyHandler, Selectable {
    private static int colorTop = 15724527;
    private static int colorMid = 15132390;
    private static int colorBottom = 11579568;
    private static int colorFocusTop = 15724527;
    private static int textColor2 = 6316128;
    private static int shadowSize = 0;
    private static int pressedTop;
    private static int pressedMid;
    private static int pressedBottom;
    private static int paddingLarge = 5;
    private static int padding = 4;
    private static int spacing = 1;
    private Picture[] icons;
    private Picture[] pressedIcons;
    private static Picture[] defaultIcons;
    private String hint;
    private String actionName;
    private boolean pressed2;

    static {
        // Default tinted frames exist only when the theme supplies input box frames; otherwise
        // defaultIcons stays null.
        if (UiTheme.inputBoxFrames != null) {
            defaultIcons = new Picture[3];
            TintEffect e = new TintEffect(1, 0, 20);
            for (int i = 0; i < 3; i++) {
                e.setSource(UiTheme.inputBoxFrames[i]);
                defaultIcons[i] = e.getCache();
            }
        }
        // Tinted band colors are derived once from the normal colors, using the same tint
        // parameters as the default frames.
        pressedTop = TintEffect.blendColor(1, colorTop | -16777216, 0, 20);
        pressedMid = TintEffect.blendColor(1, colorMid | -16777216, 0, 20);
        pressedBottom = TintEffect.blendColor(1, colorBottom | -16777216, 0, 20);
    }

    public OptionButton(String label, String name, TextMetrics textMetrics, int innerWidth, int maxLines, int w, int h, Picture[] icons2) {
        // The base height is maxLines rows of textMetrics.getWidth() each, plus spacing between
        // rows, plus padding above and below; for example a size of 12, maxLines 2, spacing 1 and
        // padding 4 give 24 + 1 + 8 = 33. The base is also told whether maxLines exceeds one.
        super(1, innerWidth, ((maxLines - 1) * spacing) + (textMetrics.getWidth() * maxLines) + (padding << 1), name, textMetrics, w, h, maxLines > 1, spacing);
        // The width must exceed twice the large padding, so with paddingLarge 5 it must be at
        // least 11.
        if (textMetrics == null || innerWidth <= (paddingLarge << 1)) {
            throw Exceptions.illegalArg;
        }
        // Only single-line fields get frame images. Frames from the caller are used first, then
        // the theme's input box frames; if those are null too, the filled-box look is used.
        if (maxLines == 1) {
            Picture[] pictureArr = icons2;
            if (icons2 == null) {
                pictureArr = UiTheme.inputBoxFrames;
            }
            this.icons = pictureArr;
        }
        // Frames from the caller get their own tinted copies with tint strength 10. Theme frames
        // reuse the shared defaults, which were built with strength 20.
        if (this.icons != null) {
            if (icons2 != null) {
                this.pressedIcons = new Picture[3];
                TintEffect e = new TintEffect(1, 0, 10);
                for (int i = 0; i < 3; i++) {
                    e.setSource(icons2[i]);
                    this.pressedIcons[i] = e.getCache();
                }
            } else {
                this.pressedIcons = defaultIcons;
            }
            // With frames, the height is the frame image height plus 2. The width passed to
            // setBounds is reduced by twice the frame width and increased by 4. Without frames,
            // the computed height is kept.
            super.setSize(innerWidth, this.icons[0].getHeight() + 2);
            super.setBounds(1, (innerWidth - (this.icons[0].getWidth() << 1)) + 2 + 2, this.height - 2 - 2, spacing);
        } else {
            super.setSize(innerWidth, this.height);
        }
        this.actionName = label;
        super.setReadOnly(true);
        super.setTextColor(0);
        super.setCaretColor(0);
        super.setButtonColors(colorFocusTop, textColor2);
        super.setButtonTextColor(0);
        super.setSelection(colorTop, 0);
    }

    public final String moveUp() {
        return getText();
    }

    public final void setSize(int width, int height) {
        super.setSize(width, height);
    }

    public final void setHint(String text) {
        this.hint = text;
    }

    protected final void drawContent(GraphicsContext g) {
        if (this.icons != null) {
            // pressed2 comes from setSelected, so selection swaps in the tinted frames or the
            // tinted band colors.
            WebUtils.drawThreePatch(g, 0, 1, this.width, this.pressed2 ? this.pressedIcons : this.icons, true);
        } else {
            // Without frames, the upper and lower halves are filled in separate colors and an
            // outline is drawn in the third color; with an odd height the lower half gets the
            // extra row.
            int mid = this.height / 2;
            g.setColor(this.pressed2 ? pressedTop : colorTop);
            g.fillRect(0, 0, this.width, mid);
            g.setColor(this.pressed2 ? pressedMid : colorMid);
            g.fillRect(0, mid, this.width, this.height - mid);
            g.setColor(this.pressed2 ? pressedBottom : colorBottom);
            g.drawRect(0, 0, this.width, this.height);
        }
        super.drawContent(g);
        // Hint text is shown only while the field is empty and not being edited
        if (this.hint != null && !isEditing() && (getText() == null || getText().length() == 0)) {
            g.setColor(10658466);
            // The hint is drawn at the field's center point, one pixel down.
            this.font.drawString2(g, this.hint, this.width / 2, (this.height / 2) + 1, 3);
        }
    }

    public final String getLabel() {
        return this.actionName;
    }

    public final void setSelected(boolean z) {
        this.pressed2 = z;
    }

    public final boolean onKeyPress(int key) {
        int action = Platform.mapKey(key);
        // Key 53 outside editing calls activate(true) directly without asking the base field.
        if (!super.isEditing() && key == 53) {
            activate(true);
            return true;
        }
        // Outside editing, every key except action 8 is refused, leaving it to the container.
        if (!super.isEditing() && action != 8 && key != 53) {
            return false;
        }
        // The base field gets the key first; only keys it refuses reach the toggles below.
        if (super.onKeyPress(key)) {
            return true;
        }
        if (action == 8) {
            // Action 8 flips the editing state through activate.
            activate(!super.isEditing());
            return true;
        }
        if (key == Platform.softKeyRight) {
            activate(false);
            return true;
        }
        // Once past the early refusal, every key is reported as handled, even when nothing reacted
        // to it.
        return true;
    }

    public final boolean onKeyUp(int key) {
        boolean result = false;
        // These events reach the base only while editing, and they are reported handled only then.
        if (super.isEditing()) {
            super.onKeyUp(key);
            result = true;
        }
        return result;
    }

    public final boolean onKeyDown(int key) {
        boolean result = false;
        if (super.isEditing()) {
            super.onKeyDown(key);
            result = true;
        }
        return result;
    }
}
