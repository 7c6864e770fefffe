package unnamed;

/**
 * A simple horizontal or vertical text label with scrolling support.
 */
public final class ScrollingLabel extends Widget {
    private boolean vertical;

    /**
     * The text to show.
     */
    private String text;

    private String[] lines;

    private ObjectList listModel;

    private TextMetrics font;

    private int textColor;

    private int lineHeight;

    private int scrollMode;

    private int contentLength;

    private int tick, textLength;

    private int alignment, offset, viewLength;

    private int scrollDelay;

    private int firstIndexOffset, scrollStep;

    private int direction;

    private int firstIndex, padding, rightPadding, lineSpacing;

    private boolean needsScroll;

    private int lineTotal;

    /**
     * Creates a new <code>ScrollingLabel</code> instance.
     *
     * @param type
     * @param x
     * @param y
     * @param width
     * @param height
     * @param vertical
     * @param text
     * @param lines
     *            Not used; the label starts without lines
     * @param listModel
     * @param font
     * @param alignment
     * @param scrollMode
     * @param paddingLeft
     *            Not used
     * @param paddingRight
     *            Not used
     * @param lineSpacing
     *            Not used
     */
    public ScrollingLabel(int type, int x, int y, int width, int height, boolean vertical, String text,
            String[] lines, ObjectList listModel, TextMetrics font,
            int alignment, int scrollMode, int paddingLeft, int paddingRight,
            int lineSpacing) {
        super(type, x, y, width, height);

        if (font == null) {
            throw Exceptions.illegalArg;
        }

        this.vertical = vertical;
        this.text = text;
        // The lines argument is ignored, so horizontal labels draw only from listModel.
        this.lines = null;
        this.listModel = listModel;
        this.font = font;
        this.alignment = alignment;
        this.scrollMode = scrollMode;
        this.padding = 0;
        this.rightPadding = 0;
        this.lineSpacing = 0;
        this.textColor = 0;

        if (scrollMode == 2) {
            // In bounce mode the pause at each end is the type multiplied by 20 ticks, for example
            // type 2 gives 40 ticks.
            this.scrollDelay = type * 20;
        } else {
            this.scrollDelay = 0;
        }

        this.scrollStep = 1;
        // The value from font.getWidth is used as the line height, and recalculate uses the same
        // value as the per-line advance.
        this.lineHeight = font.getWidth();

        setSize(width, height);
    }

    /**
     * {@inheritDoc}
     */
    public final void setSize(int width, int height) {
        super.setSize(width, height);

        if (vertical) {
            // In this class the vertical flag means a single line of text scrolling along the x
            // axis, so the view is the width minus the padding.
            this.viewLength = width - padding - rightPadding;
            // Without text nothing can be measured, and recalculate would fail on a null string.
            if (text == null) {
                return;
            }
        } else {
            this.viewLength = height - padding - rightPadding;
            // Lines are never set by the constructor or by setListModel, so listModel must not be
            // null when recalculate runs.
            if (lines == null && listModel == null) {
                return;
            }
        }

        recalculate();
    }

    /**
     * Recalculates the label settings to update the scrolling state and the text coordinates, using
     * the current configuration.
     */
    public final synchronized void recalculate() {
        if (vertical) {
            // Calculate the string width.
            contentLength =
                    font.stringWidth(text);
            textLength = text.length();
        } else {
            if (lines != null) {
                // Calculate the number of lines.
                lineTotal = lines.length;
            } else {
                // Calculate the number of lines.
                lineTotal = listModel.size() - 1;
            }

            // Calculate the content length.
            contentLength =
                    lineTotal * (font.getWidth() + lineSpacing) - lineSpacing;

        }

        if (contentLength > viewLength) {
            needsScroll = true;
        } else {
            needsScroll = false;
        }

        if (needsScroll) {
            // Mode 1 starts the content just past the far edge of the view so that it scrolls in.
            // Other modes start at offset 0.
            if (scrollMode != 0 && scrollMode == 1) {
                offset = viewLength;
                firstIndex = 0;
                firstIndexOffset = 0;
                direction = -1;
            } else {
                offset = 0;
                firstIndex = 0;
                firstIndexOffset = 0;
                direction = -1;
            }

            // Restarting the tick count applies the scroll delay again before movement begins.
            tick = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    protected final boolean advance() {
        boolean modified = super.advance();

        // Count ticks until the delay runs out.
        if (tick != -1) {
            // Update the tick count.
            tick++;
        }

        return modified;
    }

    /**
     * {@inheritDoc}
     */
    protected final boolean onTick() {
        boolean modified = false;

        // Check if the delay is over and we need to scroll.
        if (needsScroll) {
            // Scrolling moves one step per tick once the delay has elapsed, or at once if tick is
            // already -1.
            if (tick == -1 || tick >= scrollDelay) {
                // Remove the delay.
                if (tick >= scrollDelay) {
                    tick = -1;
                }

                // Update the offset.
                offset += scrollStep * direction;

                if (scrollMode == 2) {
                    // Bounce back and forth between both ends.
                    if (direction == -1) {
                        // This detects when the end of the content reaches the far edge of the
                        // view. offset is clamped to viewLength - contentLength and the pause
                        // restarts.
                        if (contentLength - -offset <= viewLength) {
                            offset = viewLength - contentLength;
                            tick = 0;
                            direction = 1;
                        }
                    } else {
                        if (offset >= 0) {
                            offset = 0;
                            tick = 0;
                            direction = -1;

                            // Reached beginning of text.
                            if (listener2 != null) {
                                // call the listener
                                listener2.onWidgetEvent(this,
                                        513,
                                        null, 0);
                            }
                        }
                    }
                } else {
                    // When the content has scrolled fully out, it restarts from the far edge,
                    // which gives a continuous wrap.
                    if (-offset >= contentLength) {
                        offset = viewLength;
                        firstIndex = 0;
                        firstIndexOffset = 0;

                        // Reached ending of text.
                        if (listener2 != null) {
                            listener2.onWidgetEvent(this,
                                    513,
                                    null, 0);
                        }
                    }
                }

                // Skip the characters or lines that have scrolled out of view.
                if (offset <= 0) {
                    if (direction == -1) {
                        int step =
                                vertical ? font.charWidth(
                                        text.charAt(firstIndex)) :
                                        (font.getWidth() + lineSpacing);

                        // A unit is skipped only when it is wholly past the edge. Only one unit
                        // moves per tick, which keeps up because each step is one pixel.
                        if (firstIndexOffset + step - 1 < -offset) {
                            firstIndex++;
                            firstIndexOffset += step;
                        }
                    } else {
                        if (direction == 1) {
                            if (firstIndex > 0) {
                                int step =
                                        vertical ? font.charWidth(
                                                text.charAt(firstIndex - 1)) :
                                                (font.getWidth() +
                                                        lineSpacing);

                                // When scrolling back, the previous unit is restored once the view
                                // reaches it again.
                                if (firstIndexOffset > -offset) {
                                    firstIndex--;
                                    firstIndexOffset -= step;
                                }
                            }
                        }
                    }
                }

                // Something was modified.
                modified = true;
            }
        }
        return modified;
    }

    /**
     * {@inheritDoc}
     */
    protected final void paintContent(GraphicsContext g) {
        if (needsScroll) {
            int oldX = g.getClipX();
            int oldY = g.getClipY();
            int oldWidth = g.getClipWidth();
            int oldHeight = g.getClipHeight();

            g.setColor(textColor);

            if (vertical) {
                // Let the clipping do the other part of the text string.
                g.clipRect(padding, 0, viewLength, height);

                // Drawing begins at firstIndex. Adding firstIndexOffset back makes the first
                // character land where it would be if the full string were drawn.
                font.drawStringBox(g, text, firstIndex, textLength - firstIndex,
                        offset +
                        padding + firstIndexOffset,
                        height / 2, 6);
            } else {
                // Let the clipping do the other part of the text string.
                g.clipRect(0, padding, width, viewLength);

                // Set color and font.
                g.setColor(textColor);

                // Iterate all modes of text alignment to set it up.
                int drawX, drawAlign;

                switch (alignment) {
                case 0:
                    drawX = 0;
                    drawAlign = 20;
                    break;
                case 1:
                    drawX = width / 2;
                    drawAlign = 17;
                    break;
                default:
                    drawX = width;
                    drawAlign = 24;
                    break;
                }

                if (lines != null) {
                    for (int i = firstIndex; i < lineTotal; i++) {
                        font.drawString2(g,
                                lines[i], drawX, offset +
                                padding + firstIndexOffset +
                                (lineHeight + lineSpacing) * (i - firstIndex),
                                drawAlign);
                    }
                } else {
                    // Element 0 is the shared string, and each following entry selects a slice of
                    // it for one line.
                    String string = (String) listModel.get(0);

                    for (int i = firstIndex; i < lineTotal; i++) {
                        int[] item = (int[]) listModel.get(i + 1);

                        font.drawStringBox(g, string, item[0],
                                item[1], drawX, offset +
                                padding + firstIndexOffset +
                                (lineHeight + lineSpacing) * (i - firstIndex),
                                drawAlign);
                    }
                }
            }

            // The caller's clip is restored so that the narrowed clip does not leak into later
            // painting.
            g.setClip(oldX, oldY, oldWidth, oldHeight);
        } else {
            int oldX = g.getClipX();
            int oldY = g.getClipY();
            int oldWidth = g.getClipWidth();
            int oldHeight = g.getClipHeight();

            // Skip paddings
            if (vertical) {
                g.clipRect(padding, 0, viewLength, height);
                // The translation is undone after drawing, so these two always come as a pair.
                g.translate(padding, 0);
            } else {
                g.clipRect(0, padding, width, viewLength);
                g.translate(0, padding);
            }

            // Set color and font.
            g.setColor(textColor);

            // Iterate all modes of text alignment to draw the text.
            if (vertical) {
                if (text != null) {
                    switch (alignment) {
                    case 0:
                        font.drawString2(g,
                                text, 0, height / 2,
                                6);
                        break;

                    case 1:
                        font.drawString2(g,
                                text, width / 2, height / 2,
                                3);
                        break;

                    default:
                        font.drawString2(g,
                                text, width - rightPadding, height / 2,
                                10);
                        break;
                    }
                }
            } else {
                int drawX, drawAlign, drawY = 0;

                switch (alignment) {
                case 0:
                    drawX = 0;
                    drawAlign = 20;
                    drawY = padding;
                    break;
                case 1:
                    drawX = width / 2;
                    drawAlign = 17;
                    // Centred content is offset by half the leftover height, which can be negative
                    // if the content is taller than the label.
                    drawY = (height - contentLength) / 2;
                    break;

                default:
                    drawX = width;
                    drawAlign = 24;
                    drawY = height - rightPadding - contentLength;
                    break;
                }

                if (lines != null) {
                    for (int line = 0; line < lines.length; line++) {
                        font.drawString2(g,
                                lines[line], drawX, drawY + line * (lineHeight + lineSpacing),
                                drawAlign);
                    }
                } else {
                    if (listModel != null) {
                        String string = (String) listModel.get(0);

                        for (int line = 1; line < listModel.size(); line++) {
                            int[] item = (int[]) listModel.get(line);

                            font.drawStringBox(g, string, item[0], item[1],
                                    drawX, drawY + (line - 1) * (lineHeight + lineSpacing), drawAlign);
                        }
                    }
                }
            }

            if (vertical) {
                g.translate(-padding, 0);
            } else {
                g.translate(0, -padding);
            }

            g.setClip(oldX, oldY, oldWidth, oldHeight);
        }
    }

    /**
     * Sets the value for the text color property, which is the newTextColor argument.
     *
     * @param newTextColor The new value for the text color property.
     */
    public final void setOffset(int newTextColor) {
        this.textColor = newTextColor;
    }

    /**
     * @return the font
     */
    public final TextMetrics getFont() {
        return font;
    }

    /**
     * Sets the value for the text property, which is the newText argument.
     *
     * @param newText The new value for the text property.
     */
    public final void setText(String newText) {
        if (!vertical) {
            throw Exceptions.illegalState;
        }

        pause();
        text = newText;

        if (text != null) {
            recalculate();
        } else {
            needsScroll = false;
        }
        reset();
    }

    /**
     * Sets the value for the listModel property, which is the newListModel argument.
     *
     * @param newListModel The new value for the listModel property.
     */
    public final void setListModel(ObjectList newListModel) {
        if (vertical) {
            throw Exceptions.illegalState;
        }

        pause();
        this.listModel = newListModel;
        this.lines = null;

        if (listModel != null) {
            recalculate();
        } else {
            needsScroll = false;
        }
        reset();
    }

    /**
     * Sets the value for the scrollDelay property, which is the newScrollDelay argument.
     *
     * @param newScrollDelay The new value for the scrollDelay property.
     */
    public final void setScrollDelay(int newScrollDelay) {
        // Negative delays are rejected. Zero means scrolling starts on the first tick.
        if (newScrollDelay < 0) {
            throw Exceptions.illegalArg;
        }

        this.scrollDelay = newScrollDelay;
    }
}
