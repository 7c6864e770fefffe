/*
 * Wraps a MIDP Font to supply the TextMetrics drawing and measuring calls, using the proportional
 * face. Before drawing, each drawing call sets the font on the underlying Graphics. A
 * vertical-centre anchor, which MIDP text drawing rejects, becomes a top anchor shifted by a
 * baseline offset that is computed once per size. setWidth and setHeight rebuild the Font when the
 * style or size changes.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextFont extends TextMetrics
{
    /**
     * Face passed to Font.getFont when the style or size changes; 64 is Font.FACE_PROPORTIONAL.
     */
    private int face = 64;

    private Font font;

    /**
     * Vertical shift used for VCENTER requests: minus half the font height, so a TOP-anchored draw
     * at y plus this offset is centred on y, plus a per-size adjustment from Platform.
     */
    private int baselineOffset;

    public TextFont(int face, int style, int size)
    {
        super(style, size);
        font = Font.getFont(64, style, size);
        // Sizes 8, 0 and 16 are Font.SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE, and each adds its own
        // Platform value; a medium font 14 pixels high gets -7 + Platform.keyDown.
        if (size == 8)
        {
            baselineOffset = -font.getHeight() / 2 + Platform.keyUp;
            return;
        }
        if (size == 0)
        {
            baselineOffset = -font.getHeight() / 2 + Platform.keyDown;
            return;
        }
        if (size == 16)
        {
            baselineOffset = -font.getHeight() / 2 + Platform.keyFire;
            return;
        }
        baselineOffset = -font.getHeight() / 2;
    }

    protected final void setWidth(int style)
    {
        // Accepts plain (0) or any combination of bold (1), italic (2) and underlined (4);
        // anything else throws.
        if (style != 0 && style != 1 && style != 2 && style != 4 && style != 3 && style != 5 && style != 6 && style != 7)
        {
            throw Exceptions.illegalArg;
        }
        else
        {
            // The size argument comes from the inherited height field.
            font = Font.getFont(face, style, height);
            return;
        }
    }

    protected final void setHeight(int size)
    {
        if (size != 8 && size != 0 && size != 16)
        {
            throw Exceptions.illegalArg;
        }
        else
        {
            // The style argument comes from the inherited width field.
            font = Font.getFont(face, width, size);
            return;
        }
    }

    public final void drawChar2(GraphicsContext graphics, char ch, int x, int y, int anchor)
    {
        if (graphics == null)
        {
            throw Exceptions.illegalArg;
        }
        else
        {
            graphics.getGraphics().setFont(font);
            // Anchor bit 2 is Graphics.VCENTER; it is swapped for TOP (16) and y is moved by
            // baselineOffset, so anchor 6 is drawn as LEFT with TOP.
            if ((anchor & 2) != 0)
            {
                graphics.getGraphics().drawChar(ch, x, y + baselineOffset, anchor ^ 2 | 16);
            }
            else
            {
                graphics.getGraphics().drawChar(ch, x, y, anchor);
            }
            return;
        }
    }

    public final void drawString2(GraphicsContext graphics, String text, int x, int y, int anchor)
    {
        if (graphics == null)
        {
            throw Exceptions.illegalArg;
        }
        else
        {
            graphics.getGraphics().setFont(font);
            if ((anchor & 2) != 0)
            {
                graphics.getGraphics().drawString(text, x, y + baselineOffset, anchor ^ 2 | 16);
            }
            else
            {
                graphics.getGraphics().drawString(text, x, y, anchor);
            }
            return;
        }
    }

    public final void drawStringBox(GraphicsContext graphics, String text, int offset, int length, int x, int y, int anchor)
    {
        if (graphics == null)
        {
            throw Exceptions.illegalArg;
        }
        else
        {
            graphics.getGraphics().setFont(font);
            if ((anchor & 2) != 0)
            {
                graphics.getGraphics().drawSubstring(text, offset, length, x, y + baselineOffset, anchor ^ 2 | 16);
            }
            else
            {
                graphics.getGraphics().drawSubstring(text, offset, length, x, y, anchor);
            }
            return;
        }
    }

    public final int charWidth(char ch)
    {
        return font.charWidth(ch);
    }

    public final int stringWidth(String text)
    {
        return font.stringWidth(text);
    }

    public final int stringWidthRange(String text, int offset, int length)
    {
        return font.substringWidth(text, offset, length);
    }

    public final int getWidth()
    {
        // Returns the font's line height, which PopupMenu uses as its row height.
        return font.getHeight();
    }
}
