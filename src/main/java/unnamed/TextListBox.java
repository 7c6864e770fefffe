/*
 * Lays out and paints a list box with two modes. In text mode, computeColumns packs the texts
 * array into lines no wider than maxLineWidth. paintItems then draws two lines per page, with the
 * selected text inverted over a highlight box, and moveCursor moves that box within and between
 * lines. Otherwise layoutItems packs itemList into lines, and paintItems draws the current line
 * with a bracket under selectedIndex, followed by a page of charList characters treated as equal
 * width. The layout methods have to run before painting or moving, because paintItems and
 * moveCursor index the arrays they build.
 */
package unnamed;

public final class TextListBox extends DictionaryLoader {
   /**
    * Pixel width a packed line may reach; an item is wrapped once the running width plus spacing
    * exceeds it.
    */
   private int maxLineWidth = 210;
   private TextMetrics font;
   private TextMetrics charFont;
   private int textColor;

   private int foreColor;
   private int firstX;
   private int firstY;
   private int itemSpacing;
   private int startX;
   private int startY;
   private int charSpacing;
   private int textX;
   private int textY;
   private int rowSpacing;

   private Picture scrollbarImage;
   private int charWidth;   //按“啊”的宽度计算，所有字符视为等宽
   /**
    * Last itemList index on each line, built by layoutItems; the final entry is always the last
    * item.
    */
   private int[] lineBreaks;
   /**
    * Index into lineBreaks of the line of items being shown; updateCursorLine moves it to the line
    * that holds selectedIndex.
    */
   private int currentLine;
   /**
    * Measured pixel width of each itemList entry, used to space items and to size the bracket
    * under the selection.
    */
   private int[] itemWidths;

   /**
    * Last texts index on each line, built by computeColumns; the final entry is always
    * texts.length - 1.
    */
   private int[] lineEnds;
   private int currentPage;
   /**
    * Top-left corner of the highlight box for the selected text, and that text's width;
    * computeColumns and moveCursor keep these in step with the selection.
    */
   private int cursorX;
   private int cursorY;
   private int cursorWidth;

   public TextListBox(int x, int y, int width, int height, int style,
                      TextMetrics font, TextMetrics charFont, int textColor, int foreColor, int firstX, int firstY,
                      int itemSpacing, int startX, int startY, int charSpacing, int textX, int textY, int rowSpacing,
                      Picture scrollbarImage) {
      super(x, 24, width, height);

      this.font = font;
      this.charFont = charFont;

      this.textColor = textColor;
      this.foreColor = 0;
      this.firstX = 17;
      this.firstY = 11;
      this.itemSpacing = 8;
      this.startX = 16;
      this.startY = 39;
      this.charSpacing = 9;
      this.textX = 16;
      this.textY = 12;
      this.rowSpacing = 6;
      this.scrollbarImage = scrollbarImage;

      this.charWidth = charFont.charWidth('啊');
      // Number of character cells per page of charList: a char width of 12 and spacing of 9 give
      // 210 / 21 = 10 cells.
      this.charsPerPage = 210 / (this.charWidth + this.charSpacing);
   }

   protected final boolean isSelectable() {
      boolean selectable = false;
      return selectable;
   }

   protected final boolean isScrollable() {
      boolean scrollable = false;
      return scrollable;
   }

   protected final void paintItems(GraphicsContext graphics) {
      // Text mode paints the packed texts; the other mode paints the item line and the character
      // page.
      if (super.isTextMode()) {
         if (this.texts != null && this.texts.length > 0) {
            graphics.setColor(this.foreColor) ;
            int line;
            // The highlight box is drawn first, 2 pixels larger on each side, so the selected text
            // painted over it stays readable; charFont.getWidth() serves as the row height here
            // and below.
            graphics.fillRect(this.cursorX - 2, this.cursorY - 2, this.cursorWidth + 4, this.charFont.getWidth() + 4);

            for (int row = 0; row < 2 && (line = (this.currentPage / 2 << 1) + row) < this.lineEnds.length; ++row) {
               //每页最多绘制2行
               int first = line <= 0 ? 0 : this.lineEnds[line - 1] + 1;
               int last = this.lineEnds[line];
               int drawX = this.textX;
               // The second row sits one font height plus rowSpacing below the first.
               int drawY = this.textY + (this.charFont.getWidth() + this.rowSpacing) * row;

               for (int index = first; index <= last; ++index) {
                  String text = this.texts[index];
                  if (index == this.selectedItem) {
                     // Subtracting from 0xFFFFFF inverts each RGB channel, so the selected text
                     // contrasts with the highlight box filled in foreColor.
                     graphics.setColor(16777215 - this.foreColor);
                  } else {
                     graphics.setColor(this.foreColor);
                  }
                  //逐条绘制，选中项用反色
                  this.charFont.drawString2(graphics, text, drawX, drawY, 20);
                  // The advance uses the fixed character width, matching how computeColumns
                  // measured the line.
                  drawX += text.length() * this.charWidth + this.charSpacing;
               }
            }

            // The page number is shown only when there are more than two lines, that is, more than
            // one page.
            if (this.lineEnds.length > 2) {
               this.paintScrollbar(graphics, this.width - 20, this.textY + (this.charFont.getWidth() << 1) + this.rowSpacing - 9, this.foreColor, this.currentPage / 2 + 1);
            }
         }
      } else {
         if (this.itemList.size() > 0) {
            graphics.setColor(this.textColor);
            int first = this.currentLine <= 0 ? 0 : this.lineBreaks[this.currentLine - 1] + 1;
            int last = this.lineBreaks[this.currentLine];
            int drawX = this.firstX;
            int selectedX = 0;

            for (int index = first; index <= last; ++index) {
               //遍历当前行所有栏目名称
               String item = (String) this.itemList.get(index);
               this.font.drawString2(graphics, item, drawX, this.firstY + this.font.getWidth() / 2, 6);
               if (index == this.selectedIndex) {
                  selectedX = drawX;//栏目选中后水平位置
               }

               drawX += this.itemWidths[index] + this.itemSpacing;
            }

            // The line number is shown only when the items wrap onto more than one line.
            if (this.lineBreaks.length > 1) {
               this.paintScrollbar(graphics, this.width - 20, this.firstY + this.font.getWidth() - 7, this.textColor, this.currentLine + 1);
            }

            //指示线
            int lineY = this.firstY + this.font.getWidth();
            // The bracket spans the selected item's width, plus 4 pixels on the left and 3 on the
            // right, with 3-pixel ticks rising at each end; selectedX stays 0 when selectedIndex
            // is not on the current line.
            graphics.drawLine(selectedX - 4, lineY, selectedX + this.itemWidths[this.selectedIndex] + 3, lineY);
            graphics.drawLine(selectedX - 4, lineY, selectedX - 4, lineY - 3);
            graphics.drawLine(selectedX + this.itemWidths[this.selectedIndex] + 3, lineY, selectedX + this.itemWidths[this.selectedIndex] + 3, lineY - 3);
         }

         if (this.charList.size() > 0) {
            // The page start rounds the cursor down to a multiple of charsPerPage: cursorIndex 23
            // with 10 per page shows characters 20 to 29, or fewer on the last page.
            int pageStart = this.cursorIndex / this.charsPerPage * this.charsPerPage;
            int pageEnd = Math.min(this.charList.size(), pageStart + this.charsPerPage) - 1;
            int drawX = this.startX;
            graphics.setColor(this.foreColor);
            //绘制光标
            graphics.fillRect(this.startX + (this.charWidth + this.charSpacing) * (this.cursorIndex - pageStart) - 2, this.startY - 2, this.charWidth + 4, this.charFont.getWidth() + 4);

            //绘制所有字符
            for (int index = pageStart; index <= pageEnd; ++index) {
               char ch = ((Character) this.charList.get(index)).charValue();
               if (index == this.cursorIndex) {
                  graphics.setColor(16777215 - this.foreColor);
               } else {
                  graphics.setColor(this.foreColor);
               }

               this.charFont.drawChar2(graphics, ch, drawX, this.startY, 20);
               drawX += this.charWidth + this.charSpacing;
            }

            // The page number appears only when the characters span more than one page.
            if (this.charList.size() > this.charsPerPage) {
               this.paintScrollbar(graphics, this.width - 20, this.startY + this.charFont.getWidth() - 7, this.foreColor, this.cursorIndex / this.charsPerPage + 1);
            }
         }
      }

   }

   /**
    * With measure true, packs itemList into lines and returns to the first line; with measure
    * false, only installs an overlay at the widget's position and leaves the layout unchanged.
    */
   protected final void layoutItems(boolean measure) {
      if (measure) {
         if (this.itemList.size() > 0) {
            this.itemWidths = new int[this.itemList.size()];
            ObjectList breaks = new ObjectList();
            int lineWidth = 0;
            int atLineStart = 1;

            for (int index = 0; index < this.itemList.size(); ++index) {
               String item = (String) this.itemList.get(index);
               this.itemWidths[index] = this.font.stringWidth(item);
               if ((lineWidth += this.itemWidths[index] + this.itemSpacing) > this.maxLineWidth && atLineStart == 0) {
                  breaks.add(new Integer(index - 1));
                  lineWidth = 0;
                  atLineStart = 1;
                  --index;
               } else {
                  atLineStart = 0;
               }
            }

            this.lineBreaks = new int[breaks.size() + 1];

            for (int index = 0; index < breaks.size(); ++index) {
               this.lineBreaks[index] = (Integer) breaks.get(index);
            }

            // The last line always ends at the final item, so lineBreaks has at least one entry.
            this.lineBreaks[breaks.size()] = this.itemList.size() - 1;
            this.currentLine = 0;
         }
      } else {
         this.setOverlay(new Wobbler(1, this.posX, this.posY, 10, 2, 0));
      }

   }

   /**
    * Packs texts into lines by the same overflow rule, measuring each text as its length times
    * charWidth plus charSpacing. It then puts the highlight on texts[0] at the top of the first
    * page.
    */
   protected final void computeColumns() {
      if (this.texts != null && this.texts.length > 0) {
         ObjectList breaks = new ObjectList();
         int lineWidth = 0;
         int atLineStart = 1;

         for (int index = 0; index < this.texts.length; ++index) {
            if ((lineWidth += this.texts[index].length() * this.charWidth + this.charSpacing) > this.maxLineWidth && atLineStart == 0) {
               breaks.add(new Integer(index - 1));
               lineWidth = 0;
               atLineStart = 1;
               --index;
            } else {
               atLineStart = 0;
            }
         }

         this.lineEnds = new int[breaks.size() + 1];

         for (int index = 0; index < breaks.size(); ++index) {
            this.lineEnds[index] = (Integer) breaks.get(index);
         }

         this.lineEnds[breaks.size()] = this.texts.length - 1;
         this.currentPage = 0;
         this.cursorX = this.textX;
         this.cursorY = this.textY;
         this.cursorWidth = this.texts[0].length() * this.charWidth;
      }

   }

   /**
    * Sets currentLine to the first line whose last index is at or after selectedIndex; with a
    * single line, currentLine is left as it is.
    */
   protected final void updateCursorLine() {
      if (this.lineBreaks.length > 1) {
         for (int line = 0; line < this.lineBreaks.length; ++line) {
            if (this.selectedIndex <= this.lineBreaks[line]) {
               this.currentLine = line;
               break;
            }
         }
      }

   }

   /**
    * Moves the text-mode selection and returns the new index without storing it in selectedItem; a
    * nonzero lineDelta takes priority over itemDelta.
    */
   protected final int moveCursor(int lineDelta, int itemDelta) {
      int selected = this.selectedItem;
      if (lineDelta != 0) {//非零表示移动
         int oldLine = this.currentPage;
         this.currentPage += lineDelta;
         if (this.currentPage < 0) {//0-1到最后一页
            this.currentPage = this.lineEnds.length - 1;
         } else if (this.currentPage >= this.lineEnds.length) {
            this.currentPage = 0;
         }

         // Keeps the relative position: the offset in the old line is scaled by the new line's
         // item count over the old line's count. So offset 2 of 4 items maps to 2 * 6 / 4 = 3 in a
         // line of 6, and integer division keeps the result below the new count.
         int offset = this.selectedItem - (oldLine == 0 ? 0 : this.lineEnds[oldLine - 1] + 1);
         int oldCount = this.lineEnds[oldLine] - (oldLine == 0 ? -1 : this.lineEnds[oldLine - 1]);
         int newOffset = offset * (this.lineEnds[this.currentPage] - (this.currentPage == 0 ? -1 : this.lineEnds[this.currentPage - 1])) / oldCount;
         int lineStart;
         selected = (lineStart = this.currentPage == 0 ? 0 : this.lineEnds[this.currentPage - 1] + 1) + newOffset;
         this.cursorX = this.textX;
         // Even lines sit in the top row of their page and odd lines one row lower, matching
         // paintItems.
         this.cursorY = this.currentPage % 2 == 0 ? this.textY : this.textY + this.charFont.getWidth() + this.rowSpacing;

         // The cursor x adds the width and spacing of each text before the selection on its line.
         for (int i = 0; i < newOffset; ++i) {
            this.cursorX += this.texts[lineStart + i].length() * this.charWidth + this.charSpacing;
         }

         this.cursorWidth = this.texts[selected].length() * this.charWidth;
      } else if (itemDelta != 0) {
         selected += itemDelta;//左右移动
         // Stepping past either end wraps to the other end of the whole list and its line;
         // otherwise a step that crosses a line boundary moves currentPage by one line.
         if (selected < 0) {
            selected = this.texts.length - 1;
            this.currentPage = this.lineEnds.length - 1;
         } else if (selected >= this.texts.length) {
            selected = 0;
            this.currentPage = 0;
         } else if (this.currentPage > 0 && selected <= this.lineEnds[this.currentPage - 1]) {
            --this.currentPage;
         } else if (selected > this.lineEnds[this.currentPage]) {
            ++this.currentPage;
         }

         this.cursorX = this.textX;
         this.cursorY = this.currentPage % 2 == 0 ? this.textY : this.textY + this.charFont.getWidth() + this.rowSpacing;
         int lineStart = this.currentPage == 0 ? 0 : this.lineEnds[this.currentPage - 1] + 1;

         for (int i = 0; i < selected - lineStart; ++i) {
            int length = this.texts[lineStart + i].length();
            this.cursorX += length * this.charWidth + this.charSpacing;
         }

         this.cursorWidth = this.texts[selected].length() * this.charWidth;
      }

      return selected;
   }

   /**
    * Draws a 3 by 9 bar with a right-pointing triangle at (x, y), then the number taken from
    * scrollbarImage. Digit n is the cell starting at n tenths of the image height. Any tens digit
    * is drawn first, so 12 draws cell 1 and then cell 2 one cell width further right.
    */
   private void paintScrollbar(GraphicsContext graphics, int x, int y, int color, int number) {
      graphics.setColor(color);
      graphics.fillRect(x, y, 3, 9);
      graphics.fillTriangle(x + 3, y, x + 3 + 4, y + 4, x + 3, y + 8);
      if (this.scrollbarImage != null) {//数字的每一位对应图片中的一格
         int tens = number / 10;
         number %= 10;
         int digitWidth = this.scrollbarImage.getWidth();
         int digitHeight = this.scrollbarImage.getHeight() / 10;
         if (tens > 0) {
            this.scrollbarImage.drawRegion2(graphics, 0, tens * digitHeight, digitWidth, digitHeight, 0, x, y - 3, 36);
            x += digitWidth;
         }

         this.scrollbarImage.drawRegion2(graphics, 0, number * digitHeight, digitWidth, digitHeight, 0, x, y - 3, 36);
      }

   }
}
