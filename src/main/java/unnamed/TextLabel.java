/*
 * A text widget that lays out its text once in layoutText and paints the stored result. Depending
 * on lineCount and maxWidth, it keeps a single string, a list of line ranges from
 * TextUtil.lineRanges, or line ranges with an ellipsized last line. setText reruns the layout with
 * the last parameters, and each setSize reapplies the stored alignment, so the anchor point and
 * draw flags follow the size. The first entry of the line list is skipped both when painting and
 * when counting height.
 */
package unnamed;

public final class TextLabel extends Widget {
    private String text;
    private TextMetrics font;
    private int color4;
    private ObjectList lines;
    private String lastLine;
    private int lineCount;
    private int maxWidth;
    private int alignment;
    private int drawFlags;
    private int textX;
    private int textY;

    public TextLabel(int x2, String text2, TextMetrics textMetrics, int i) {
        super(x2, 0, 0, 0, 0);
        this.text = text2;
        // -1 for both means no line limit, so the constructor's first layout keeps the text on a
        // single line.
        this.lineCount = -1;
        this.maxWidth = -1;
        setFont(textMetrics);
        this.color4 = i;
        releaseBuffer();
        // Alignment 20 is applied after layout, because the setSize inside layout reapplies
        // whatever alignment was stored before.
        applyAlignment(20);
    }

    public final void setText(String str) {
        if (str == null) {
            throw Exceptions.illegalArg;
        }
        this.text = str;
        setFont(this.font);
    }

    private void setFont(TextMetrics textMetrics) {
        if (textMetrics == null) {
            throw Exceptions.illegalArg;
        }
        this.font = textMetrics;
        layoutText(this.lineCount, this.maxWidth, null);
    }

    public final void layoutText(int lineCount2, int maxWidth2, String dots) {
        this.lineCount = lineCount2;
        this.maxWidth = maxWidth2;
        this.lines = null;
        this.lastLine = null;
        // lineCount of zero or less: the whole text forms one line, sized to its string width.
        if (lineCount2 <= 0) {
            this.lastLine = this.text;
            setSize(this.font.stringWidth(this.lastLine), this.font.getWidth());
        } else if (maxWidth2 == Integer.MAX_VALUE) {
            // Integer.MAX_VALUE as width breaks lines with no width limit (-1), and the height
            // counts every range after the first.
            this.lines = TextUtil.lineRanges(this.font, this.text, lineCount2, -1);
            int height = (this.lines.size() - 1) * this.font.getWidth();
            setSize(lineCount2, height);
        } else if (maxWidth2 > 0) {
            // maxWidth is divided by getWidth() before it goes to lineRanges; for example, 120 /
            // 12 gives 10.
            int maxWidth3 = maxWidth2 / this.font.getWidth();
            this.lines = TextUtil.lineRanges(this.font, this.text, lineCount2, maxWidth3);
            if (dots != null && dots.length() > 0) {
                int[] lastLine2 = (int[]) this.lines.get(this.lines.size() - 1);
                String lastLineText = this.text.substring(lastLine2[0], lastLine2[0] + lastLine2[1]);
                // With dots, the last range is cut from the text and ellipsized to one pixel under
                // its own full width.
                this.lastLine = TextUtil.ellipsize(this.font, lastLineText, this.font.stringWidth(lastLineText) - 1, dots);
            }
            setSize(lineCount2, maxWidth2);
        } else {
            // This branch covers a positive lineCount with zero or negative maxWidth: lineCount is
            // used as the ellipsis width, and dots defaults to empty.
            if (dots == null) {
                dots = "";
            }
            this.lastLine = TextUtil.ellipsize(this.font, this.text, lineCount2, dots);
            setSize(lineCount2, this.font.getWidth());
        }
        releaseBuffer();
    }

    public final void setSize(int width, int height) {
        super.setSize(width, height);
        applyAlignment(this.alignment);
    }

    private void applyAlignment(int a) {
        this.alignment = a;
        this.drawFlags = a;
        this.textX = 0;
        this.textY = 0;
        // Bit 8 puts x at the right edge, bit 1 at the middle; otherwise x stays at 0.
        if ((a & 8) == 8) {
            this.textX = this.width;
        } else if ((a & 1) == 1) {
            this.textX = this.width / 2;
        }
        // Bottom and vertical-center alignment are turned into top alignment with an offset
        if ((a & 32) == 32) {
            // Text height is getWidth() times the ranges after the first, or one row when there is
            // no list. For example, 3 ranges, size 12 and height 40 give textY = 40 - 24 = 16
            // here, or (40 - 24) / 2 = 8 in the bit-2 case.
            int totalHeight = this.font.getWidth() * (this.lines != null ? this.lines.size() - 1 : 1);
            this.textY = this.height - totalHeight;
            this.drawFlags = (a ^ 32) | 16;
        } else if ((a & 2) == 2) {
            int totalHeight2 = this.font.getWidth() * (this.lines != null ? this.lines.size() - 1 : 1);
            this.textY = (this.height - totalHeight2) / 2;
            this.drawFlags = (a ^ 2) | 16;
        }
    }

    protected final boolean onTick() {
        return false;
    }

    protected final void paintContent(GraphicsContext g) {
        g.setColor(this.color4);
        if (this.lines != null) {
            int ofs = 0;
            // When lastLine is set, it replaces the final range, so the loop stops one earlier;
            // ranges start at index 1, matching the height counts.
            int lineCount2 = this.lastLine == null ? this.lines.size() : this.lines.size() - 1;
            for (int i = 1; i < lineCount2; i++) {
                int[] line = (int[]) this.lines.get(i);
                this.font.drawString2(g, this.text.substring(line[0], line[0] + line[1]), this.textX, this.textY + ofs, this.drawFlags);
                ofs += this.font.getWidth();
            }
            if (this.lastLine != null) {
                this.font.drawString2(g, this.lastLine, this.textX, this.textY + ofs, this.drawFlags);
                return;
            }
            return;
        }
        // Single-line case with no ranges.
        if (this.lastLine != null) {
            this.font.drawString2(g, this.lastLine, this.textX, this.textY, this.drawFlags);
        }
    }
}
