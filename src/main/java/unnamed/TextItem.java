/*
 * A selectable widget for one string that measures the text at construction and then either paints
 * it directly or, after layout, holds one line child per wrapped segment and paints those. layout
 * and reset3 switch between the two states, which adjustScroll and getBottom depend on. The public
 * static fields are style settings shared by every instance.
 */
package unnamed;

public final class TextItem extends WidgetContainer implements Selectable {
   private String text;
   private TextMetrics font;
   private int textColor;
   private String hint;
   /**
    * defaultColor is the text colour while selected, and selectedColor fills the highlight behind
    * it.
    */
   public static int defaultColor = 16777215;
   public static int selectedColor = 6257621;
   public static boolean useShadow = true;
   public static boolean showHint = true;
   /**
    * dividerStyle 0 or 1 underlines hinted text with stroke style 0 or 1, and other values draw
    * none; shadowStyle 1 highlights with a rectangle, 2 with a rounded one.
    */
   public static int dividerStyle = 2;
   public static int shadowStyle = 1;
   public static boolean altColorEnabled = false;
   /**
    * Line gap from the last layout, reused by adjustScroll and set back to 0 by reset3.
    */
   private int scrollOffset;
   private boolean selected = false;
   /**
    * Measured width, cut short once it reaches the display width.
    */
   private int textWidth;
   private int spaceWidth;
   private int rowHeight;
   private boolean hasHint;

   /**
    * Null text or font throws; the size starts as one row of the measured text.
    */
   public TextItem(String text, TextMetrics font, int textColor, String hint) {
      super(0, 0, 0, 0, 0);
      if (text != null && font != null) {
         this.text = text;
         this.font = font;
         this.textColor = textColor;
         this.hint = hint;
         this.hasHint = hint != null && hint.length() > 0;
         this.spaceWidth = font.charWidth('\u94fe');
         this.rowHeight = font.getWidth();

         for(int i = 0; i < text.length(); ++i) {
            // The high byte selects the rule: 'A' (0x0041) is in page 0 and measured by the font,
            // while a character in page 0x4E takes spaceWidth.
            int page = text.charAt(i) >> 8;
            // Characters outside these pages are measured with the width of a wide glyph
            if (page != 0 && page != 255 && page != 32 && page != 48) {
               this.textWidth += this.spaceWidth;
            } else {
               this.textWidth += font.charWidth(text.charAt(i));
            }
            if (this.textWidth >= DisplayManager.getWidth()) {
               break;
            }
         }

         this.setSize(this.textWidth, this.rowHeight);
      } else {
         throw Exceptions.illegalArg;
      }
   }

   public final String getText() {
      return this.text;
   }

   /**
    * Needs maxWidth > 0 and 0 <= firstLineX < maxWidth. The first segment starts at firstLineX and
    * later ones at x 0, each lineStep lower. With rowHeight 20, lineGap 4 and three lines, y ends
    * at 72 and the height is 68.
    */
   final void layout(int maxWidth, int firstLineX, int lineGap) {
      if (maxWidth > 0 && firstLineX >= 0 && maxWidth > firstLineX) {
         this.scrollOffset = lineGap;
         this.removeAllChildren();
         int lineStep = this.rowHeight + lineGap;

         ObjectList lines;
         // With no segments it returns with the old children already removed and the size
         // unchanged.
         if ((lines = TextUtil.splitLines(this.font, this.text, maxWidth, firstLineX, -1, this.textWidth)).size() < 1) {
            return;
         }

         Segment segment = (Segment)lines.get(0);
         MenuItem item = new MenuItem(this, segment.start, segment.length, segment.width, (Sentinel)null);
         item.posX = firstLineX;
         item.posY = 0;
         int y = lineStep + 0;
         this.addChild(item);

         for(int i = 1; i < lines.size(); ++i) {
            segment = (Segment)lines.get(i);
            item = new MenuItem(this, segment.start, segment.length, segment.width, (Sentinel)null);
            item.posX = 0;
            item.posY = y;
            this.addChild(item);
            y += lineStep;
         }

         this.setSize(maxWidth, y - lineGap);
      } else {
         throw Exceptions.illegalArg;
      }
   }

   final void reset3() {
      this.scrollOffset = 0;
      this.removeAllChildren();
      this.setSize(this.textWidth, this.rowHeight);
   }

   final boolean hasChildren() {
      return this.children2.size() > 0;
   }

   final int getRowHeight() {
      return this.rowHeight;
   }

   /**
    * Height becomes (n-1)*(rowHeight + gap) - gap + extra, and the last line moves to the new
    * bottom; three lines, rowHeight 20, gap 4 and extra 20 give 64, with the last line at y 44.
    */
   final void adjustScroll(int extra) {
      if (this.children2.size() > 0) {
         this.setSize(this.width, (this.children2.size() - 1) * (this.rowHeight + this.scrollOffset) - this.scrollOffset + extra);
         ((Widget)this.children2.get(this.children2.size() - 1)).posY = this.height - this.rowHeight;
      }

   }

   final int getBottom() {
      return this.children2.size() > 0 ? ((Widget)this.children2.get(this.children2.size() - 1)).getWidth() : this.width;
   }

   final boolean isDragBeyond(int distance) {
      if (distance <= 0) {
         return false;
      } else {
         // Returns false when text has at least 4 characters and distance is at most twice
         // spaceWidth, or at most 4 and distance is below textWidth; with spaceWidth 12 and ten
         // characters, 24 gives false and 25 true.
         return this.text.length() >= 4 && distance <= this.spaceWidth * 2 || this.text.length() <= 4 && distance < this.textWidth ? false : true;
      }
   }

   protected final void paintContent(GraphicsContext graphics) {
      if (this.children2.size() == 0) {
         // The highlight is painted before the text and reaches one or two pixels past the bounds.
         if (this.selected) {
            graphics.setColor(selectedColor);
            if (shadowStyle == 1) {
               graphics.fillRect(-1, -1, this.width + 2, this.height + 2);
            } else if (shadowStyle == 2) {
               graphics.fillRoundRect(-2, -2, this.width + 4, this.height + 4, 4, 4);
            }
         }

         int color;
         if (this.selected) {
            color = defaultColor;
         } else if (altColorEnabled && Settings.nightMode) {
            color = this.hasHint ? 2638950 : 4147541;
         } else {
            color = this.textColor;
         }

         graphics.setColor(color);
         this.font.drawString2(graphics, this.text, 0, 0, 20);
         if (showHint && (dividerStyle == 0 || dividerStyle == 1) && this.hasHint) {
            graphics.setColor(color);
            graphics.setStrokeStyle(dividerStyle == 0 ? 0 : 1);
            graphics.drawLine(0, this.rowHeight + 1, this.textWidth, this.rowHeight + 1);
            graphics.setStrokeStyle(0);
         }
      } else {
         // Each line child is painted only where it meets the current clip.
         int count = this.children2.size();

         for(int i = 0; i < count; ++i) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            Widget child = (Widget)this.children2.get(i);
            if (GraphicsUtil.rectsIntersect(clipX, clipY, clipWidth, clipHeight, child.posX, child.posY, child.getWidth(), child.getHeight())) {
               child.paintAt(graphics, child.posX, child.posY);
            }
         }
      }

   }

   public final String getLabel() {
      return this.hint;
   }

   public final void setSelected(boolean selected) {
      this.selected = selected;
   }

   static int getRowHeight(TextItem item) {
      return item.rowHeight;
   }

   static boolean isSelected(TextItem item) {
      return item.selected;
   }

   static boolean hasHint(TextItem item) {
      return item.hasHint;
   }

   static int getTextColor(TextItem item) {
      return item.textColor;
   }

   static String getText(TextItem item) {
      return item.text;
   }

   static TextMetrics getFont(TextItem item) {
      return item.font;
   }
}
