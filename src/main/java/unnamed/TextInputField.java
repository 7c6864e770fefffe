/*
 * A TextInputBox that draws its own background, border, optional underlines, text, two-pixel caret
 * and an input-mode badge, and can pop up a symbol list. setTextWithPrefix splits a suggestion
 * into prefix and text2, and the single-line view highlights text2. commitInput(true) then
 * replaces the text with whatever insertText stored. While the symbol list opened by showSymbols
 * is up, editing routes keys to it until cancelSymbols removes it. Colour setters only store
 * values that drawContent reads on each repaint.
 */
package unnamed;

public class TextInputField extends TextInputBox {
	private static final TextMetrics symbolFont = new TextFont(64, 1, 8);
	private static final TextMetrics font2 = new TextFont(64, 0, 8);
	/**
	 * The badge is as wide as the sample label in font2 plus 8 pixels of padding, and as tall as
	 * font2's getWidth() plus 4.
	 */
	private static final int hintWidth = font2.stringWidth("拼音") + 8;
	private static final int lineHeight = font2.getWidth() + 4;

	private int textColor;
	private int backColor;
	private int borderColor2;
	private int caretColor;
	private int selStart;
	private int selEnd;
	private int buttonColor;
	private int buttonTextColor;
	private int buttonBorderColor;

	private boolean readOnly = false;
	private boolean hasUnderline = false;
	private int focusLineColor = 0xffffffff;
	private int unfocusLineColor  = 0xffffffff;
	private boolean showButton = true;

	private boolean editing = false;
	private String cachedHint = null;
	private String cachedCaret = null;
	private String cachedSelection = null;
	private ScrollingList inputBox;
	private String iconText = null;

	private String prefix = "";	// prefix of sentence
	private String text2 = ""; // the text suffix after prefix
	private String inputText = ""; // text applied by commitInput
	private int blinkTimer = 0;

	public TextInputField(int contentType, int screenW, int screenH, String caption, TextMetrics font, int constraints, int maxChars, boolean wrapMode, int maxVisibleLines) {
		// The inner text area is the screen size minus 8 horizontally and 4 vertically. setSize
		// reapplies the same insets, so the two must change together.
		super(1, screenW, screenH, caption, font, constraints, maxChars, wrapMode, 1, screenW - 4 - 4, screenH - 2 - 2, maxVisibleLines);

		caretColor = 0;
		textColor = 0;
		backColor = 0;
		selStart = 0;
		selEnd = 0;
		setButtonColors(0, 0);
		buttonTextColor = 0;
	}
	
	public void setSize(int width, int height) {
		super.setSize(width, height);
		this.setBounds(1, width - 4 - 4, height - 2 - 2, 1);
	}
	
	public final void insertText(final String t) {
		inputText = t;
	}
	
	public final void setTextWithPrefix(final String s) {
		try {
			boolean set = false;

			// If s contains the current text past position 0, all of s becomes text2 with no
			// prefix. If s starts with it, for example current "ab" and s "abcd", the prefix is
			// "ab" and text2 is "cd". Otherwise nothing changes. An empty current text matches at
			// 0, so text2 becomes all of s.
			if (s.indexOf(getText()) > 0) {
				text2 = s;
				prefix = "";
				set = true;
			} else if (s.indexOf(getText()) == 0) {
				prefix = getText();
				text2 = s.substring(s.indexOf(prefix) + prefix.length());
				set = true;
			}

			if (set) {
				boolean wasActive = this.isEditing();
				// active is switched off while setText runs and then restored, so setText always
				// sees an inactive field. The caret then moves to the end.
				super.active = false;
				setText(s);
				super.active = wasActive;
				moveToEnd();
			}

		} catch (Exception E) {
			E.printStackTrace();
		}
	}

	public final void setText2(final String s) {
		try {
			text2 = s;
			prefix = "";
			boolean wasActive = this.isEditing();
			super.active = false;
			setText(s);
			super.active = wasActive;
			moveToEnd();
		} catch (Exception E) {
			E.printStackTrace();
		}
	}

	public final String getText2() {
		return text2;
	}

	public final void commitInput(final boolean setText2) {
		// Only a pending suggestion (non-empty text2) is acted on: true replaces the text with the
		// value from insertText, and false just drops the suggestion.
		if (setText2) {
			if (text2 != null && text2.length() > 0) {
				boolean wasActive = this.isEditing();
				super.active = false;
				setText(inputText);
				super.active = wasActive;
				moveToEnd();
				text2 = "";
			}
		} else {
			if (text2 != null && text2.length() > 0) text2 = "";
		}
	}

	public final void scrollToCursor(int visibleLines) {
		// The argument is ignored. blinkTimer only shifts the mode badge 10 pixels down in
		// drawContent, and nothing else in this class changes it.
		blinkTimer = 10;
	}

	protected synchronized void drawContent(GraphicsContext g) {
		int i, j, k;

		if (cachedHint != null) {
			textColor = 0;
			cachedHint = null;
		}
		if (cachedCaret != null) {
			caretColor = 0;
			cachedCaret = null;
		}
		if (cachedSelection != null) {
			selStart = 0;
			selEnd = 0;
			cachedSelection = null;
		}

		int pivotX, pivotY, textW, textH;
		int[] tl;
		int color;
		int x, y, w, h;
		String text = null;

		// The inner box is centred: width 100 with innerWidth 92 gives pivotX 4.
		pivotX = (width - innerWidth) / 2;
		pivotY = (height - innerHeight) / 2;
		textW = innerWidth;
		textH = innerHeight;
		color = textColor;

		if (!readOnly) {
			// A pressed but inactive field gets a black fill, and its text colour is inverted
			// below so it stays visible.
			if (pressed && active == false) {
				g.setColor(0x000000);
			} else {
				g.setColor(backColor);
			}
			g.fillRect(2, 2, width - 4, height - 4);
			g.setColor(borderColor2);
			g.drawRect(0, 0, width, height);
		}

		if (pressed && active == false) {
			// !active
			color = ~color;
		}

		if (wrapText && textLayout != null
				|| !wrapText && displayText != null) {
			// The caller's clip is saved here and restored after the text, so clipping to the
			// inner box does not leak out.
			x = g.getClipX();
			y = g.getClipY();
			w = g.getClipWidth();
			h = g.getClipHeight();
			g.clipRect(pivotX, pivotY, textW, textH);

			g.setColor(color);
			if (wrapText) {
				if (hasUnderline) {
					// multiline with underline
					int lineCount = height / (font.getWidth() + gap);
					if (pressed) {
						g.setColor(this.focusLineColor);
					} else {
						g.setColor(this.unfocusLineColor);
					}
					for (i = 0; i < lineCount; i++) {
						int clpY = 1 + (i + 1) * (font.getWidth() + gap);
						g.drawLine(pivotX, clpY, pivotX + textW, clpY);
					}
					g.setColor(color);
				}

				// textLayout holds the full string at index 0, then one {start, length} pair per
				// line. Lines from topLine are drawn one line step apart until the offset passes
				// the box height.
				int firstLine = topLine;
				text = (String) textLayout.get(0);
				for (i = firstLine; i < textLayout.size() - 1; i++) {
					j = (i - firstLine) * (font.getWidth() + gap);
					if (j > textH - 1) break;
					tl = (int[]) textLayout.get(1 + i);
					font.drawStringBox(g, text, tl[0], tl[1], pivotX, pivotY + j, 20);
				}
			} else {
				if (hasUnderline) {
					// single line with underline (text field)

					if (pressed) {
						g.setColor(this.focusLineColor);
					} else {
						g.setColor(this.unfocusLineColor);
					}
					int clpY = 2 + font.getWidth() + 1;
					g.drawLine(pivotX, clpY, pivotX + textW, clpY);
					g.setColor(color);
				}

				// single line
				if (active) {
					// A grey band marks the suggested text2, starting after the pixel width of the
					// prefix.
					if (text2 != null && text2.length() > 0) {
						g.setColor(0x00E0E0E0);
						g.fillRect(
								scrollX + pivotX
								+ font.stringWidth(prefix), 0,
								scrollX + pivotX
								+ font.stringWidth(text2), height);
					}
					g.setColor(textColor);
					this.font.drawString2(g, displayText, scrollX
							+ pivotX, height / 2, 6);
				} else {
					this.font.drawString2(g, displayText, pivotX, height / 2, 6);
				}
			}
			g.setClip(x, y, w, h);
		}

		// caret
		if (active && cursorVisible) {
			if (wrapText) {
				if (textLayout != null) {
					try {
						// The caret line is topLine + cursorLine, and an empty line puts it at x
						// 0. If cursorPos falls outside that line's range, the width is measured
						// on the previous line and cursorLine steps back. Any other index error
						// skips the caret for this frame.
						i = topLine + cursorLine;

						tl = (int[]) textLayout.get(i + 1);
						if (tl[1] == 0)
							x = 0;
						else {
							try {
								x = font.stringWidthRange(text, tl[0], cursorPos - tl[0]);
							} catch (StringIndexOutOfBoundsException e) {
								tl = (int[]) textLayout.get(i);
								x = font.stringWidthRange(text, tl[0], cursorPos - tl[0]);
								cursorLine--;
								i--;
							}
						}
						k = i - topLine;
						j = k * (font.getWidth() + gap);

						g.setColor(caretColor);
						// Two adjacent one-pixel lines at x-1 and x form a caret two pixels wide
						// and one glyph tall.
						g.drawLine(scrollX + pivotX + x - 1, j + 3,
								scrollX + pivotX + x - 1,
								j + 3 + font.getWidth() - 1);
						g.drawLine(scrollX + pivotX + x, j + 3,
								scrollX + pivotX + x, j + 3
								+ font.getWidth() - 1);
					} catch (IndexOutOfBoundsException e) {
					}
				} else {
					// textlayout==null
					g.setColor(caretColor);
					g.drawLine(scrollX + pivotX - 1, 3,
							scrollX + pivotX - 1, 3
							+ font.getWidth() - 1);
					g.drawLine(scrollX + pivotX, 3, 
							scrollX + pivotX, 3
							+ font.getWidth() - 1);
				}
			} else {
				if (displayText != null) {
					x = font.stringWidthRange(displayText, 0, cursorPos);

					g.setColor(caretColor);
					// In single-line mode the caret is centred vertically: (height - glyph height)
					// / 2.
					g.drawLine(scrollX + pivotX + x - 1,
							(height - font.getWidth()) / 2,
							scrollX + pivotX + x - 1,
							(height - font.getWidth()) / 2 + font.getWidth() - 1);
					g.drawLine(scrollX + pivotX + x,
							(height - font.getWidth()) / 2,
							scrollX + pivotX + x,
							(height - font.getWidth()) / 2 + font.getWidth() - 1);
				} else {
					// displaytext=null
					g.setColor(caretColor);
					g.drawLine(scrollX + pivotX - 1,
							(height - font.getWidth()) / 2, 
							scrollX + pivotX - 1,
							(height - font.getWidth()) / 2 + font.getWidth() - 1);
					g.drawLine(scrollX + pivotX, (height - font.getWidth()) / 2,
							scrollX + pivotX,
							(height - font.getWidth()) / 2 + font.getWidth() - 1);
				}
			}
		}

		// The mode badge sits at the top-right corner, hintWidth wide, and is shown only while
		// active with a mode name set.
		if (active && iconText != null && showButton) {
			g.setColor(buttonColor);
			g.fillRect(width - hintWidth, -lineHeight + 2 + blinkTimer,
					hintWidth, lineHeight);
			g.setColor(buttonBorderColor);
			g.drawRect(width - hintWidth, -lineHeight + 2 + blinkTimer,
					hintWidth, lineHeight);
			
			g.setColor(buttonTextColor);
			font2.drawString2(g, iconText,
					width - hintWidth / 2,
					2 - (lineHeight + font2.getWidth()) / 2 + blinkTimer,
					17);
		}
	}

	public boolean onKeyPress(int keyCode) {
		if (editing) {
			// 2 and 5 move the symbol selection, 8 picks the selected symbol
			switch (Platform.mapKey(keyCode)) {
			case 2:
				inputBox.up();
				return true;
			case 5:
				inputBox.down();
				return true;
			case 8:
				char c = 0;
				// Key 8 inserts a newline when the field wraps, has constraints 0 and the first
				// list item is selected. Otherwise it inserts the first character of the selected
				// item.
				if (wrapText && getConstraints() == 0 && ((ScrollingList)inputBox).getSelectedIndex() == 0) {
					c = '\n';
				} else {
					c = ((String) ((ScrollingList) inputBox).getSelectedItem()).charAt(0);
				}
				insertChar(c);
				return true;
			}
			if (keyCode == Platform.softKeyRight) {
				cancelSymbols();
				this.symbolsPending = false;
				return true;
			}
		}
		return super.onKeyPress(keyCode);
	}

	protected final void onInputModeChanged(int inputMode) {
		iconText = TextInputBox.inputModeNames[inputMode];
	}
	protected final void onModeChanged(int constraint) {
		iconText = TextInputBox.inputModeNames[constraint];
	}
	protected final void commitPending() {
		iconText = null;
	}

	protected final void showSymbols(final char[] symbols) {
		// A new list is filled with one item per symbol and placed full-width along the bottom of
		// the screen. selStart and selEnd supply its background and text colours.
		inputBox = new ScrollingList(1, 0, 0, 20, 20, 0, 15, symbolFont, false);
		inputBox.setColor(selStart);
		inputBox.setTextColor(selEnd);
		inputBox.setColorFade(selStart, (byte) 80);
		inputBox.posX = 0;
		inputBox.posY = DisplayManager.getHeight() - inputBox.getHeight();
		inputBox.setSize(DisplayManager.getWidth(), inputBox.getHeight());
		for (int i = 0; i < symbols.length; i++)
			inputBox.addItem(String.valueOf(symbols[i]));
		this.buffer.addWidget(inputBox);
		inputBox.setVisible(true);
		editing = true;
	}
	protected final void cancelSymbols() {
		// This does nothing unless the list is still in the buffer, so calling it twice is
		// harmless.
		if (inputBox != null && this.buffer.indexOfWidget(inputBox) != -1) {
			inputBox.setVisible(false);
			this.buffer.removeWidget(inputBox);
			inputBox = null;
			editing = false;
		}
	}
	
	public final void setFont(TextMetrics font) {
		super.setFont(font);
		setCaretColor(caretColor);
	}

	public final void setCaretColor(int color) {
		this.caretColor = color;
		cachedCaret = null;
	}
	public final void setTextColor(int color) {
		this.textColor = color;
		cachedHint = null;
	}
	public final void setBorderColors(int front, int back) {
		// front fills the background and back draws the border.
		this.backColor = front;
		this.borderColor2 = back;
	}
	public final void setSelection(int color1, int color2) {
		this.selStart = color1;
		this.selEnd = color2;
		cachedSelection = null;
	}
	public final void setButtonColors(int backColor, int borderColor) {
		this.buttonColor = backColor;
		this.buttonBorderColor = borderColor;
	}
	public final void setButtonTextColor(int color) {
		this.buttonTextColor = color;
	}
	public final void setReadOnly(boolean readonly) {
		// A read-only field does not draw its background and border.
		this.readOnly = readonly;
	}
	public final void setUnderline(boolean underline, int focusColor, int unfocusColor) {
		// The flag turns underlines on or off.
		this.hasUnderline = underline;
		this.focusLineColor = focusColor;
		this.unfocusLineColor = unfocusColor;
	}
}
