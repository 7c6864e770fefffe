/*
 * Reads a binary, tree-shaped page description from a DataInputStream and builds text, images,
 * form controls, script actions and navigation callbacks on a ContentPage. parsePage checks a
 * header of attribute nodes, then calls readCard once per top-level block. readCard and
 * readNestedElement each push an ElementFrame, apply its attributes in applyElement, and read its
 * children through readElement. They then pop the frame and restore font, colours and link target
 * from the parent. Layout and style state live in fields shared by all these methods, so calls
 * must follow stream order on one thread. In paginated mode only the content of the block at
 * pageIndex reaches the screen, and page controls are appended at the end.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

/**
 * Runs parsePage on whatever thread starts it, and abort may be called meanwhile. readElement,
 * readNestedElement, applyElement and readCard check the aborted flag on entry. Widget and request
 * calls are skipped because they test the screen and loader fields that abort nulls.
 */
public final class WmlPageLoader implements Runnable
{
    /**
     * Receives navigation actions through setCallback slots 0, 1 and 2, or the slot held in
     * navigationKind, and timer delays through setPendingDelay. It is also handed to every
     * LinkAction and new ImageLoader created here.
     */
    private PageController            pageListener;
    private DataInputStream         input;
    /**
     * Queue for image and prefetch requests, each added with an id, a URL and the widget to
     * update. It starts as the last loader in pageList and may be replaced per block by readCard.
     * It is null while a paginated block is hidden, so requests made for hidden blocks are
     * dropped.
     */
    private ImageLoader          resourceLoader;
    /**
     * Ordered ImageLoader list shared with the caller. The constructor uses its last entry, and
     * readCard appends a fresh loader for following blocks when not paginated, so in that case the
     * last entry is the one in use.
     */
    private ObjectList                pageList;
    /**
     * Widget sink, checked for null before widget calls. It is null after abort, after parsePage
     * ends, and in paginated mode while any block other than the one at pageIndex is read.
     */
    private ContentPage              screen;
    /**
     * Receives progress through onParserEvent. Event 1 comes after the header with the page title.
     * Event 3 comes after each block in paginated mode, with an int[1] for the controller to fill.
     * Event 2 comes when parsing ends. It is cleared by abort.
     */
    private PageController            controller = null;

    /**
     * Stack of ElementFrame. parsePage pushes a root frame first, so after any nested frame is
     * popped, peek still finds a parent whose font, colours and target are copied back into the
     * fields below.
     */
    private Stack  elementStack;
    private String baseUrl;
    private boolean aborted;
    private String currentTarget;

    /**
     * Layout mode passed to each add call, either 16 or 32. With 16 the current yOffset is passed
     * as the gap argument; otherwise the fixed value 2 is passed. It becomes 32 after a leaf emits
     * a widget, and returns to 16 at block starts, after types 5 and 23, and whenever blockEnded
     * is set.
     */
    private int        textMode;
    private int        textColor;
    private int        backgroundColor;
    private int        alignAttr;
    /**
     * Vertical gap used while textMode is 16. It is reset to 4 after each emitted leaf, increased
     * by lineSpacing for frame type 6, set to lineSpacing for frame type 19, and grown by leaf
     * type 38.
     */
    private int        yOffset;
    /**
     * Extra gap added for frame type 6 and used as the gap for frame type 19. parsePage derives it
     * from Settings.fontSize: 0 gives 14, 1 gives 10, and anything else gives 6.
     */
    private int        lineSpacing = 12;
    /**
     * Font for the current nesting level, looked up by fontFor from the top frame's flags and
     * size. Leaf types may pick a variant for a single widget without changing this field.
     */
    private TextMetrics   currentFont;
    /**
     * Style values from the last parseStyleAttrs call, where -1 means the attribute was absent.
     * Numeric colours are masked to 24 bits, so a colour that is present is never negative and the
     * >= 0 tests below are enough.
     */
    private int        fgColorAttr;
    private int        bgColorAttr;
    private int        attrValue;
    /**
     * Set by leaf type 38 and by frames 6 and 19 so that consecutive breaks accumulate gap instead
     * of resetting yOffset to 4. It is cleared after each emitted leaf.
     */
    private boolean    newlinePending;
    /**
     * Input attributes from the last parseInputAttrs call. They are reset to null or -1 before
     * each parse, so values never carry from one element to the next. readElement may then give
     * elementName a default.
     */
    private String     elementName;
    private String     elementValue;
    private String     actionUrl;
    private String     inputFormat;
    private int        inputType;
    private int        widthChars;
    private int        maxChars;
    private int        formIndex;
    private boolean    multiple;
    private int        rows;
    /**
     * Pending select state. Frame type 10 sets the name, the initial value and three arrays sized
     * to its child count. Leaf type 24 fills one slot per option and emits the select when the
     * arrays are full, then clears all of it. While selectName is null, type 24 leaves do nothing.
     */
    private String     selectName;
    private String     selectValue;
    private String[]   optionValues;
    private String[]   optionTexts;
    private String[]   optionSelected;
    private int        optionCount;
    private int        selectedIndex;
    /**
     * Value of style attribute 50. In applyElement, 0, 1 and 2 are passed to addFlags; text leaves
     * use 1 and 2 for a one-widget font variant. Starting at -1 means no variant applies before
     * the first style parse.
     */
    private int        fontStyleMode = -1;

    /**
     * True from the opening to the closing of a type 102 frame. While it is set, links, go
     * actions, images and type 110 leaves are routed to screen scripts instead of pageListener
     * callbacks.
     */
    private boolean    wmlMode;
    /**
     * Set by list frames 13 and 14 and by the first item of a type 16 frame, and consumed by the
     * next type 16 frame, which then skips inline spacing. It is cleared when a 13 or 14 frame
     * closes.
     */
    private boolean    pendingLineBreak = false;
    /**
     * Set after a block-level frame closes, after leaf types 5 and 23, when a frame opens a
     * background colour, and after the pagination controls. While it is true, the next leaf starts
     * with textMode 16.
     */
    private boolean    blockEnded = false;

    private boolean    paginated;
    /**
     * Holds one Integer per block read in paginated mode: the value the controller wrote into the
     * event 3 array. Its size is the page count used for the controls and selects.
     */
    private ObjectList   pages;
    /**
     * Zero-based index of the block to render. Blocks before and after it are still read, but with
     * screen and resourceLoader set to null.
     */
    private int        pageIndex;
    /**
     * Real screen and loader kept aside while the live fields are nulled for hidden blocks.
     * readCard swaps them back in when the number of finished blocks reaches pageIndex.
     */
    private ContentPage savedScreen;
    private ImageLoader savedLoader;
    private OptionMenu  topSelect;
    /**
     * Page select added with the bottom controls. updatePagination replaces its single item with
     * one item per page.
     */
    private OptionMenu  bottomSelect;

    /**
     * Passed to each new ImageLoader. When it is null, readCard starts the loader thread itself
     * after a block with a timer path.
     */
    private String ownerId;
    private String cacheKey;
    /**
     * Link action most recently sent by a type 8 or 106 frame outside script mode. Later type 110
     * leaves append name and value parameters to it.
     */
    private LinkAction lastRequest;
    /**
     * Callback slot for the next link or prev/refresh action: 0, 1 or 2 as set by frames 104 and
     * 109, or 3, which makes leaf types 112 and 113 send nothing. Leaf type 106 resets it to 0.
     */
    private int navigationKind;

    /**
     * Requires a non-null input and screen and throws the shared illegal-argument exception
     * otherwise. pageList may be null or empty, which leaves no resource loader. pageIndex only
     * matters when paginated is true.
     */
    public WmlPageLoader(DataInputStream input, PageController pageListener, ContentPage screen,
                         ObjectList pageList, String ownerId, String cacheKey,
                         PageController controller, boolean paginated, int pageIndex)
    {
        if (input == null || screen == null)
            throw Exceptions.illegalArg;

        this.input     = input;
        this.screen    = screen;
        this.pageListener = pageListener;
        this.pageList = pageList;

        // 使用页面列表中的最后一个加载器
        if (this.pageList != null && this.pageList.size() > 0) {
            this.resourceLoader = (ImageLoader)this.pageList.get(this.pageList.size() - 1);
        } else {
            this.resourceLoader = null;
        }

        this.ownerId   = ownerId;
        this.cacheKey  = cacheKey;

        this.controller = controller;
        this.paginated = paginated;
        this.pageIndex = pageIndex;

        elementStack = new Stack();
    }

    /**
     * Entry point for a worker thread. Any exception from parsing, including malformed input and
     * IO errors, is printed and swallowed. A failed parse therefore never sends controller event
     * 2.
     */
    public final void run()
    {
        try {
        	this.parsePage();
        }
        catch (Exception exceptn) {
            exceptn.printStackTrace();
        }
    }

    /**
     * Marks the parse as stopped and drops the screen, loaders and controller, so no further
     * widgets, requests or events are produced. The input stream is left open; it only stops being
     * read when a read method next checks the flag.
     */
    public final void abort() {
        aborted = true;
        screen = null;
        resourceLoader = null;
        savedScreen = null;
        savedLoader = null;
        controller = null;

        return;
    }

    public final boolean isAborted() {
        return aborted;
    }

    /**
     * Parses one whole page and returns null on every path. It resets the stack and style state,
     * checks the header, reports page info, reads blocks until readCard returns false, adds
     * pagination controls, refreshes the page selects and signals the controller. A bad header
     * throws IllegalArgumentException, and stream errors or a bad block status throw IOException.
     */
    public final byte[] parsePage()
        throws IOException
    {
        if (aborted)
            return null;
        // Clearing first lets the same instance parse again. The root frame pushed next must stay
        // at the bottom, because every pop is followed by a peek.
        elementStack.removeAllElements();
        ElementFrame bodyFrame;
        int mode1 = Settings.fontSize;
        // Root frame: tag 20, count 1, marker 0, colour 0, no font flags and spacing 16. Its size
        // follows Settings.fontSize: 0 maps to 16, 1 to 0, and anything else to 8, which fontFor
        // turns into table offsets 0, 8 and 16.
        ElementFrame.setMarker(bodyFrame = new ElementFrame(this, 20, 1, null), 0);
        ElementFrame.setColor(bodyFrame, 0);
        ElementFrame.setFlags(bodyFrame, 0);
        ElementFrame.setMargin(bodyFrame, (mode1 == 0) ? 16 : (mode1 == 1) ? 0 : 8);
        ElementFrame.resetPending(bodyFrame, 0);
        ElementFrame.setSpacing(bodyFrame, 16);
        ElementFrame frame1 = bodyFrame;
        elementStack.push(frame1);
        textMode        = 16;
        yOffset         = 0;
        lineSpacing = (mode1 == 0) ? 14 : (mode1 == 1) ? 10 : 6;

        wmlMode         = false;
        newlinePending  = false;
        blockEnded      = false;
        pendingLineBreak = false;
        // Example: with Settings.fontSize 1 the root size is 0 and its flags are 0, so currentFont
        // is tileSlots[8].
        currentFont     = fontFor(ElementFrame.getFlags(frame1), ElementFrame.getMargin(frame1));
        textColor       = ElementFrame.getColor(frame1);
        backgroundColor = ElementFrame.getBgColor(frame1);
        currentTarget   = ElementFrame.getText(frame1);
        baseUrl  = "";
        selectName    = null;
        selectValue   = null;
        optionCount   = 0;
        selectedIndex = 0;
        optionValues  = null;
        optionTexts   = null;
        optionSelected = null;

        aborted         = false;

        // The first byte is skipped unread. The next one must be 1, or an IllegalArgumentException
        // ends the parse.
        input.readByte();
        byte readByte;
        DataInputStream pageInput = input;
        if (!aborted) {
			if ((readByte = pageInput.readByte()) != 1) {
				throw new IllegalArgumentException("非法的<header>标签");
			}

			// The header node's own type byte is checked only after its optional name and both
			// node lists are read. The second list is discarded.
			byte nodeHeader = pageInput.readByte();
			readOptionalString();
			ObjectList paramNodes = readNodeList();
			readNodeList();

            if (nodeHeader != 1) {
                throw new IllegalArgumentException("非法的<header>标签");
            }

			String pageTitle = null;
			String key = null;
			String value = null;
			String refreshInterval = null;
			baseUrl = "";

			// Header parameters by kind: 96 is the title, 97 a value passed second to setPageInfo,
			// 98 a URL reduced to its directory, 99 the baseUrl for later resource URLs, 93 the
			// host stored in Settings.primaryHost, and 14 the refresh interval. NumberNodes and
			// other kinds are ignored, and a repeated kind keeps its last value.
			for (int i = 0; i <  paramNodes.size(); i++) {
				Object nodeObj;
				if ( (nodeObj = paramNodes.get(i)) instanceof TextNode) {
					TextNode attrNode;

					if ( TextNode.getKind(attrNode = (TextNode) nodeObj) == 96) {
						pageTitle = TextNode.getText(attrNode);
					} else if ( TextNode.getKind(attrNode) == 97) {
						value = TextNode.getText(attrNode);
					} else if ( TextNode.getKind(attrNode) == 98) {
						String s = key = TextNode.getText(attrNode);

						// 取地址中最后一个 '/' 之前的部分作为目录
						if (null == s || "".equals(s)) {
							key = "";
						} else if (s.startsWith("http://")) {
							s = s.substring("http://".length());

							if (s.indexOf('?') > 0) {
								s = s.substring(0, s.indexOf('?'));
							}

							int j = s.lastIndexOf('/');

							if (j < 0) {
								key = new StringBuffer().append("http://").append(s).append("/").toString();
							} else {
								key = new StringBuffer().append("http://").append(s.substring(0, j)).append("/").toString();
							}
						} else {
							key = "";
						}
					} else if ( TextNode.getKind(attrNode) == 99) {
						baseUrl = TextNode.getText(attrNode);
					} else if ( TextNode.getKind(attrNode) == 93) {
						Settings.primaryHost = TextNode.getText(attrNode);
					} else if ( TextNode.getKind(attrNode) == 14) {
						refreshInterval = TextNode.getText(attrNode);
					}
				}
			}

			if (screen != null) {
				// Page info reaches the screen before any block is read, even in paginated mode
				// where the screen is then nulled for hidden blocks.
				screen.setPageInfo(pageTitle, value, key, refreshInterval, null);
			}

			if (!aborted && controller != null) {
				// Event 1 carries the title. It is skipped once abort has cleared the controller.
				controller.onParserEvent(this, 1, pageTitle);
			}

            // In paginated mode, pages collects one entry per block. For a pageIndex above 0, the
            // real screen and loader are parked so the first blocks render nowhere. For pageIndex
            // 0 they stay active until readCard nulls them after the first block.
            if (paginated) {
                pages = new ObjectList();
                savedScreen = screen;
                if (pageIndex > 0) {
                    savedLoader = resourceLoader;
                    screen = null;
                    resourceLoader = null;
                }
            }
		}

        // Each call reads one block. The loop ends when a block is marked last, a tag is not a
        // block tag, or the parse was aborted.
        while (readCard()) {
        }

        // 多页时在页尾加入翻页控件
        if (paginated && pages != null && pages.size() > 1) {
            // readCard leaves screen null after every block except the one just before pageIndex,
            // so this normally falls back to savedScreen.
            ContentPage controlPanel = (screen != null ? screen : savedScreen);

            if (controlPanel != null) {
                controlPanel.addSeparator(100, 2, 0xc0c0c0, 4);

                // Example with 3 pages: pageIndex 0 gets only the next link, 1 gets previous and
                // next, and 2 gets only previous. Each link carries a fixed marker string as its
                // target.
                if (pages == null || pageIndex < pages.size() - 1) {

                    if (pageIndex > 0) {

                        controlPanel.addText("上一页", com.pellanex.xbrowser.UiTheme.tileSlot0Mode8, 0xff, 16,
                                4, "#@[pagination-prev]@#");
                        controlPanel.addText("下一页", com.pellanex.xbrowser.UiTheme.tileSlot0Mode8, 0xff, 32,
                                8, "#@[pagination-next]@#");
                    } else {

                        controlPanel.addText("下一页", com.pellanex.xbrowser.UiTheme.tileSlot0Mode8, 0xff, 32,
                                8, "#@[pagination-next]@#");
                    }
                } else {

                    controlPanel.addText("上一页", com.pellanex.xbrowser.UiTheme.tileSlot0Mode8, 0xff, 16,
                            4, "#@[pagination-prev]@#");
                }

                // The select starts with one entry for the current page: the value is the
                // zero-based pageIndex and the label number is pageIndex + 1. updatePagination
                // later replaces these items with the full page list.
                String pageValues[] = new String[1];
                String pageLabels[] = new String[1];
                pageValues[0] = Integer.toString(pageIndex);
                pageLabels[0] = new StringBuffer().append("第").append(Integer
                        .toString(pageIndex + 1)).append("页")
                        .toString();

                // The select and the go item are created between beginScript and clearScripts and
                // are registered as script variables under marker names, so both belong to that
                // script scope.
                controlPanel.beginScript(null, "#@[pagination-goto]@#");

                OptionMenu selectWidget = controlPanel.addSelect("#@[pagination-select]@#",
                    pageValues, pageLabels, null, 0, com.pellanex.xbrowser.UiTheme.tileSlot0Mode8, 16, 4
                );

                bottomSelect = selectWidget;
                controlPanel.setScriptVariable("#@[pagination-select]@#", selectWidget);
                controlPanel.setScriptVariable("#@[pagination-go]@#",
                        controlPanel.addMenuItem(4, "#@[pagination-go]@#", "跳转",
                                null, com.pellanex.xbrowser.UiTheme.tileSlot0Mode8, 0, 0,
                                2147483647, 32, 8));

                controlPanel.clearScripts();

                blockEnded = true;
            }

        }

        // Runs even with one page or none; updatePagination returns early when pages is null or
        // empty.
        updatePagination();

        if (!aborted && controller != null)
            controller.onParserEvent(this, 2, null);

        // Drops the frame stack and the screen. savedScreen, savedLoader and pages stay set, so
        // getPages still works after the parse.
        elementStack.removeAllElements();
        screen = null;

        return null;
    }

    /**
     * Path prefix from header kind 99, placed between the host and each relative resource path. It
     * is empty until a header supplies it.
     */
    public final String getBaseUrl()
    {
        return baseUrl;
    }

    /**
     * Page entries collected in paginated mode. It is null when not paginated or before a parse.
     */
    public final ObjectList getPages()
    {
        return pages;
    }

    /**
     * Reads one child record. Marker 0x01 introduces a leaf: a type byte, optional text, parameter
     * nodes and style nodes, turned into at most one widget or action. Marker 0x02 hands off to
     * readNestedElement. Any other marker byte consumes nothing more. After most leaves the layout
     * fields are updated for the next sibling.
     */
    private void readElement()
        throws IOException
    {
        if (aborted)
            return;

        byte elementType;
        if ((elementType = input.readByte()) == 0x01) {
            if (!aborted) {
                byte readByte1 = input.readByte();

                String s = readOptionalString();

                ObjectList paramNodes = readNodeList();
                ObjectList attributes = readNodeList();

                // The type is boxed as a Byte and compared by unboxing in each branch below.
                Object dataElementInfo = readByte1;

                if (!aborted) {

                    // Type 38 emits nothing and only adjusts the gap. Example with a font width of
                    // 12: a first break sets yOffset to 4; a second break, with one pending, finds
                    // 4 < 12 and adds 16, giving 20; a third leaves 20 unchanged. It returns
                    // early, skipping the layout update at the end of this method.
                    if ( (Byte) dataElementInfo == 38) {
                        textMode = 16;
                        if (newlinePending) {
                            if (yOffset < currentFont.getWidth()) {
                                yOffset += currentFont.getWidth() + 4;
                            }
                        } else {
                            yOffset = 4;
                        }

                        newlinePending = true;
                        return;
                    }

                    Object textWidget = null;

                    // After a block, the next leaf starts in mode 16 with the current gap.
                    if (blockEnded) {
                        textMode = 16;
                    }

                    // Types 20, 7 and 37 share the text branch at the end, and the chain below
                    // handles the other known types. An unknown type returns before any layout
                    // change.
                    if ( (Byte) dataElementInfo != 20 && (Byte) dataElementInfo != 7 && (Byte) dataElementInfo != 37) {
                        // Type 21 is text whose target is its first parameter. Unlike other text,
                        // its colour defaults to 255 rather than textColor. Style 50 values 1 and
                        // 2 add font flag 1 or 2 to the current frame's flags for this widget
                        // only.
                        if ( (Byte) dataElementInfo == 21) {
                            String s1 = TextNode.getText( (TextNode) paramNodes.get(0));
                            int b = 255;
                            parseStyleAttrs(attributes);
                            Object dataFont = currentFont;
                            if (fontStyleMode >= 0) {
                                ElementFrame styleAttr;
                                styleAttr = (ElementFrame) elementStack.peek();
                                if (fontStyleMode == 1) {
                                    dataFont = fontFor(ElementFrame.getFlags(styleAttr) | 0x1, ElementFrame.getMargin(styleAttr));
                                } else if (fontStyleMode == 2) {
                                    dataFont = fontFor(ElementFrame.getFlags(styleAttr) | 0x2, ElementFrame.getMargin(styleAttr));
                                }
                            }

                            if (fgColorAttr >= 0) {
                                b = fgColorAttr;
                            }

                            // Contrast rule used for every text kind: a background of -1 counts as
                            // 0xffffff. If the text colour is too close to the background, it
                            // becomes the background's bitwise complement, so on 0xffffff it
                            // becomes 0x000000 and on 0x000000 it becomes 0xffffff.
                            int j = backgroundColor == -1 ? 0xffffff : backgroundColor;
                            if (com.pellanex.xbrowser.WebUtils.isSimilarColor(b, j)) {
                                b = 0xffffff ^ j;
                            }

                            //文本信息
                            if (screen != null &&  s != null && s.length() > 0) {
                                // Empty or absent text produces no widget, leaving textWidget
                                // null, so the mode stays 16 for the next leaf.
                                textWidget = screen.addText(s, (TextMetrics) dataFont, b, textMode,
                                        textMode == 16 ? yOffset : 2, s1);
                            }

                        } else if ( (Byte) dataElementInfo == 22) {
                            // Type 22: the first parameter must be a NumberNode, and its amount is
                            // passed to the widget and used as the loader request id. Text kinds
                            // 2, 3 and 4 give the alternate text, the target (defaulting to
                            // currentTarget) and the resource path.
                            int amount = NumberNode.getAmount( (NumberNode) paramNodes.get(0));
                            String elementInfo = null;
                            String paramLevelStr = currentTarget;
                            String param = null;

                            for (int k = 1; paramNodes != null && k < paramNodes.size(); k++) {
                                Object obj2;

                                if ( (obj2 = paramNodes.get(k)) instanceof TextNode) {
                                    TextNode paramData;
                                    if (TextNode.getKind(paramData = (TextNode) obj2) == 2) {
                                        elementInfo = TextNode.getText(paramData);
                                    } else if (TextNode.getKind(paramData) == 3) {
                                        paramLevelStr = TextNode.getText(paramData);
                                    } else if (TextNode.getKind(paramData) == 4) {
                                        param = TextNode.getText(paramData);
                                    }
                                }
                            }

                            String file = new StringBuffer().append("http://").append(Settings.primaryHost)
                                    .append(baseUrl).append(param).toString();

                            if (screen != null) {
                                // In script mode with no target, the image is created as a kind 3
                                // menu item instead. It is registered with a null name and under
                                // the submit marker, and the screen becomes its listener.
                                if (wmlMode && (paramLevelStr == null || paramLevelStr.length() == 0)) {
                                    MenuItem2 obj9 = screen.addMenuItem(3, null, "",
                                            paramLevelStr == null ? null : paramLevelStr, currentFont, 0, 0,
                                            amount, textMode, textMode == 16 ? yOffset : 2);

                                    // With Settings.imageQuality 3 or more, the fixed fail image
                                    // is shown but the request is still queued here. The image
                                    // block branch below queues nothing at that setting.
                                    if (Settings.imageQuality >= 3)
                                        obj9.setIcon(ImageBlock.failImage);

                                    textWidget = obj9;

                                    screen.setScriptVariable(null, textWidget);
                                    obj9.setListener((WidgetListener) screen);

                                    if (resourceLoader != null) {
                                        resourceLoader.addRequest(amount, file, obj9);
                                    }

                                    screen.setScriptVariable("#@[wml_submit]@#", textWidget);
                                } else {
                                    ImageBlock inputWidget;
                                    if (Settings.imageQuality < 3) {
                                        inputWidget = screen.addImageBlock(elementInfo == null ? "" : elementInfo,
                                                amount, 0, 0, textMode, textMode == 16 ? yOffset : 2, -1,
                                                paramLevelStr);
                                    } else {
                                        inputWidget = screen.addImageBlock(ImageBlock.failImage, textMode,
                                                textMode == 16 ? yOffset : 2, -1, paramLevelStr);
                                    }

                                    textWidget = inputWidget;

                                    if (Settings.imageQuality < 3) {
                                        inputWidget.setListener((WidgetListener) screen);

                                        if (resourceLoader != null) {
                                            resourceLoader.addRequest(amount, file, inputWidget);
                                        }
                                    }

                                    // setExtensionFrom receives the full resource URL at every
                                    // quality setting.
                                    inputWidget.setExtensionFrom(file);
                                }
                            }
                        } else if ( (Byte) dataElementInfo == 5) {
                            // Type 5 draws text with font flag 1 and a size set by the level in
                            // its first parameter: 5 or more uses size 8, 3 or 4 size 0, and lower
                            // levels size 16, matching frame type 5 in applyElement. The target is
                            // currentTarget and the colour defaults to textColor.
                            int level = NumberNode.getAmount( (NumberNode) paramNodes.get(0));
                            TextMetrics font = (level >= 5) ? fontFor(1, 8) : (level >= 3) ? fontFor(1, 0) : fontFor(1, 16);
                            int j = textColor;
                            parseStyleAttrs(attributes);
                            if (fgColorAttr >= 0) {
                                j = fgColorAttr;
                            }

                            int k = backgroundColor == -1 ? 0xffffff : backgroundColor;
                            if (com.pellanex.xbrowser.WebUtils.isSimilarColor(j, k)) {
                                j = 0xffffff ^ k;
                            }

                            if (screen != null &&  s != null && s.length() > 0) {
                                textWidget = screen.addText(s, font, j, textMode,
                                        textMode == 16 ? yOffset : 2, currentTarget);
                            }
                        } else if ((Byte) dataElementInfo >= 30
                                  && (Byte) dataElementInfo <= 36) {
                            // Types 30 to 36 pick a one-widget font variant from the top frame: 30
                            // and 34 add flag 1, 31 and 35 flag 2, and 36 flag 4, while 32 sets
                            // size 16 and 33 size 8. applyElement maps the same types onto the
                            // frame itself.
                            TextMetrics font = null;
                            ElementFrame styleAttr = (ElementFrame) elementStack.peek();

                            if ( (Byte) dataElementInfo != 30 && (Byte) dataElementInfo != 34) {
                                if ( (Byte) dataElementInfo == 31 || (Byte) dataElementInfo == 35) {
                                    font = fontFor(ElementFrame.getFlags(styleAttr) | 0x2, ElementFrame.getMargin(styleAttr));
                                } else if ( (Byte) dataElementInfo == 36) {
                                    font = fontFor(ElementFrame.getFlags(styleAttr) | 0x4, ElementFrame.getMargin(styleAttr));
                                } else if ( (Byte) dataElementInfo == 32) {
                                    font = fontFor(ElementFrame.getFlags(styleAttr), 16);
                                } else if ( (Byte) dataElementInfo == 33) {
                                    font = fontFor(ElementFrame.getFlags(styleAttr), 8);
                                }
                            } else {
                                font = fontFor(ElementFrame.getFlags(styleAttr) | 0x1, ElementFrame.getMargin(styleAttr));
                            }

                            int j = textColor;

                            parseStyleAttrs(attributes);

                            if (fgColorAttr >= 0) {
                                j = fgColorAttr;
                            }

                            int k = backgroundColor == -1 ? 0xffffff : backgroundColor;
                            if (com.pellanex.xbrowser.WebUtils.isSimilarColor(j, k)) {
                                j = 0xffffff ^ k;
                            }

                            if (screen != null &&  s != null && s.length() > 0) {
                                textWidget = screen.addText(s, font, j, textMode,
                                        textMode == 16 ? yOffset : 2, currentTarget);
                            }
                        } else if ((Byte) dataElementInfo == 9) {
                            // Type 9 dispatches on inputType from number kind 27: 0 and 1 give a
                            // text box, 5, 6 and 10 give buttons, 4 a radio option, 3 a toggle, 9
                            // an image item, and 8 a plain value. Any other value adds nothing.
                            parseInputAttrs(paramNodes);
                            if (inputType != 0 && inputType != 1) {
                                if (inputType == 5 || inputType == 6 || inputType == 10) {
                                    String s5;

                                    if (inputType == 10) {
                                        s5 = "null";
                                    } else if (inputType == 5) {
                                        s5 = "submit";
                                    } else {
                                        s5 = "reset";
                                    }

                                    // A missing name defaults to "submit" for type 5, "reset" for
                                    // type 6 and "null" for type 10, and the item kind passed is
                                    // 1, 2 or 4 respectively. The value 2147483647 passed below is
                                    // Integer.MAX_VALUE.
                                    elementName = elementName == null ? s5 : elementName;
                                    if (screen != null) {
                                        int buttonKind = inputType == 10 ? 4 : inputType == 5 ? 1 : 2;
                                        textWidget = screen.addMenuItem(buttonKind, elementName,
                                                elementValue == null ? "" : elementValue,
                                                inputFormat, currentFont, 0, 0,
                                                2147483647, textMode, textMode == 16 ? yOffset : 2);
                                        screen.setScriptVariable(elementName, textWidget);
                                    }
                                } else if (inputType == 4) {
                                    elementName = elementName == null ? "null" : elementName;
                                    if (screen != null) {
                                        textWidget = screen.addRadioOption(elementName,
                                                elementValue == null ? "" : elementValue, multiple,
                                                textMode, textMode == 16 ? yOffset : 2);
                                        // The radio option widget itself is not registered; its
                                        // name is mapped to the screen's cookie jar object
                                        // instead.
                                        screen.setScriptVariable(elementName, screen.getCookieJar());
                                    }
                                } else if (inputType == 3) {
                                    elementName = elementName == null ? "null" : elementName;
                                    if (screen != null) {
                                        textWidget = screen.addToggleButton(elementName, elementValue,
                                                multiple, textMode, textMode == 16 ? yOffset : 2);
                                        screen.setScriptVariable(elementName, textWidget);
                                    }
                                } else if (inputType == 9) {
                                    elementName = elementName == null ? "null" : elementName;
                                    // The image URL is built the same way as for type 22, from
                                    // actionUrl (text kind 4). formIndex (number kind 60) becomes
                                    // the request id.
                                    actionUrl = new StringBuffer()
                                            .append("http://").append(Settings.primaryHost)
                                            .append(baseUrl).append(actionUrl).toString();

                                    if (screen != null) {
                                        MenuItem2 obj2 = screen.addMenuItem(3, elementName,
                                                elementValue == null ? "" : elementValue, inputFormat,
                                                currentFont, 0, 0, formIndex, textMode,
                                                textMode == 16 ? yOffset : 2);

                                        if (Settings.imageQuality >= 3)
                                            obj2.setIcon(ImageBlock.failImage);

                                        textWidget = obj2;

                                        screen.setScriptVariable(elementName, textWidget);
                                        obj2.setListener((WidgetListener) screen);

                                        if (resourceLoader != null) {
                                            resourceLoader.addRequest(formIndex, actionUrl, obj2);
                                        }
                                    }
                                } else if (inputType == 8) {
                                    if (screen != null) {
                                        // Type 8 stores the value string directly as a script
                                        // variable without creating a widget, so textWidget stays
                                        // null.
                                        screen.setScriptVariable(elementName, (Object) elementValue);
                                    }
                                }
                            } else {
                                elementName = elementName == null ? "null" : elementName;
                                if (screen != null) {
                                    int i1 = 0;

                                    // 按字符数估算输入框宽度
                                    if (widthChars > 0) {
                                        // Width example: widthChars 10 with a character width of
                                        // 12 and no frame images gives 10 × 12 + 12 = 132. With
                                        // frame images, the padding is twice the first frame's
                                        // width. Without widthChars the box spans the screen
                                        // width. Type 1 passes flag 65536 and type 0 passes 0.
                                        i1 = widthChars * currentFont.charWidth('\u554a')
                                                + ((com.pellanex.xbrowser.UiTheme.inputBoxFrames == null) ? 12
                                                : com.pellanex.xbrowser.UiTheme.inputBoxFrames[0].getWidth() << 1);
                                    } else {
                                        i1 = screen.getWidth();
                                    }

                                    textWidget = screen.addButton(elementName,
                                            elementValue, currentFont, i1, 1, maxChars,
                                            inputType == 1 ? 65536 : 0,
                                            textMode == 16 ? yOffset : 2);
                                    screen.setScriptVariable(elementName, textWidget);
                                }
                            }
                        } else if ( (Byte) dataElementInfo == 24) {
                            // Type 24: each option stores its leaf text as the value, kind 8 text
                            // as its label and kind 122 text in the third array. NumberNode type
                            // 30, or a kind 8 text equal to the select's initial value, makes it
                            // the selected index. A missing kind 8 or 122 entry is stored as "".
                            if (selectName != null) {
                                optionValues[optionCount] = s;
                                boolean flag = true;
                                boolean flag1 = true;

                                for (int k = 0; paramNodes != null && k < paramNodes.size(); k++) {
                                    Object obj2;
                                    if ( (obj2 = paramNodes.get(k)) instanceof NumberNode) {
                                        NumberNode paramData;
                                        if (NumberNode.getType(paramData = (NumberNode) obj2) == 30) {
                                            selectedIndex = optionCount;
                                        }
                                    } else if (obj2 instanceof TextNode) {
                                        TextNode paramData;
                                        if (TextNode.getKind(paramData = (TextNode) obj2) == 8) {
                                            optionTexts[optionCount] = TextNode.getText(paramData);
                                            if (selectValue != null
                                                    && TextNode.getText(paramData).equals(selectValue)) {
                                                selectedIndex = optionCount;
                                            }
                                            flag = false;
                                        } else if (TextNode.getKind(paramData) == 122) {
                                            optionSelected[optionCount] = TextNode.getText(paramData);
                                            flag1 = false;
                                        }
                                    }
                                }

                                if (flag) {
                                    optionTexts[optionCount] = "";
                                }

                                if (flag1) {
                                    optionSelected[optionCount] = "";
                                }

                                optionCount++;

                                // The select is emitted once optionCount reaches the array length,
                                // which is the child count of the enclosing type 10 frame. A frame
                                // with 3 children yields the widget on its third option, after
                                // which all select state is cleared.
                                if (optionCount >= optionValues.length) {

                                    if (screen != null) {
                                        textWidget = screen.addSelect(selectName, optionTexts,
                                                optionValues, optionSelected, selectedIndex, currentFont,
                                                textMode, textMode == 16 ? yOffset : 2);
                                        screen.setScriptVariable(selectName, textWidget);
                                    }

                                    selectName = null;
                                    optionCount = 0;
                                    selectedIndex = 0;
                                    optionValues = null;
                                    optionTexts = null;
                                    optionSelected = null;
                                }
                            }
                        } else if ( (Byte) dataElementInfo == 26) {
                            // Type 26 creates a multi-line box filled with the leaf text, at full
                            // screen width, with rows from number kind 68 or 5 when that is
                            // absent.
                            parseInputAttrs(paramNodes);
                            elementName = elementName == null ? "null" : elementName;

                            if (screen != null) {
                                int i1 = screen.getWidth();

                                int rowCount = rows > 0 ? rows : 5;

                                textWidget = screen.addButton(elementName, s, currentFont,
                                        i1, rowCount, maxChars, 0,
                                        textMode == 16 ? yOffset : 2);
                                screen.setScriptVariable(elementName, textWidget);
                            }
                        } else if ((Byte) dataElementInfo == 103) {
                            // Type 103: text kinds 121, 120 and 123 become link actions in
                            // callback slots 0, 1 and 2, each resolved against the screen's base
                            // URL, or "" without a screen. Number type 134 sets a pending delay.
                            // Frame type 103 in applyElement does the same.
                            if (null != paramNodes && paramNodes.size() > 0) {
                                for (int i1 = 0; i1 < paramNodes.size(); i1++) {
                                    Object obj3;

                                    if ( (obj3 = paramNodes.get(i1)) instanceof TextNode) {
                                        TextNode navData;

                                        if (TextNode.getKind(navData = (TextNode) obj3) == 121) {
                                            if (null != TextNode.getText(navData)) {
                                                LinkAction navRequest = new LinkAction(pageListener, 0,
                                                        screen != null ? screen.getBaseUrl() : "", TextNode.getText(navData));
                                                pageListener.setCallback(0, navRequest);
                                            }
                                        } else if (TextNode.getKind(navData) == 123) {
                                            if (TextNode.getText(navData) != null) {
                                                LinkAction navRequest = new LinkAction(pageListener, 0,
                                                        screen != null ? screen.getBaseUrl() : "", TextNode.getText(navData));
                                                pageListener.setCallback(2, navRequest);
                                            }
                                        } else if (TextNode.getKind(navData) == 120 && null != TextNode.getText(navData)) {
                                            LinkAction navRequest = new LinkAction(pageListener, 0,
                                                    screen != null ? screen.getBaseUrl() : "", TextNode.getText(navData));
                                            pageListener.setCallback(1, navRequest);
                                        }
                                    } else {
                                        NumberNode paramData;

                                        if (obj3 instanceof NumberNode && NumberNode.getType(paramData = (NumberNode) obj3) == 134) {
                                            pageListener.setPendingDelay(NumberNode.getAmount(paramData));
                                        }
                                    }
                                }
                            }
                        } else if (((Byte) dataElementInfo).byteValue() == 110) {
                            //若目前处于WML模式，则尝试获取变量
                            if (wmlMode && ElementFrame.getTag((ElementFrame) elementStack.peek()) == 106) {
                                // The value is stored as a script variable. A value "$x" or "$(x)"
                                // is replaced by the String held in variable x: in "$(user)", "("
                                // is at index 1 and ")" is last, so the name is "user". A missing
                                // or non-String variable keeps the literal text.
                                parseInputAttrs(paramNodes);
                                if (screen != null) {
                                    String s3 = elementValue;
                                    //判断变量相关
                                    if (elementValue != null && elementValue.startsWith("$")) {
                                        String s4;
                                        if (elementValue.indexOf("(") == 1 && elementValue.indexOf(")") == elementValue.length() - 1) {
                                            s4 = elementValue.substring(2, elementValue.length() - 1);
                                        } else {
                                            s4 = elementValue.substring(1);
                                        }

                                        KeyedValue variableVar;

                                        if ( (variableVar = screen.findVariable(s4)) != null && variableVar.value instanceof String) {
                                            s3 = (String) variableVar.value;
                                        }
                                    }

                                    screen.setScriptVariable(elementName == null ? null : elementName, (Object) s3);

                                    textWidget = elementName;
                                }
                            } else if (!wmlMode) {
                                // Outside script mode, kind 9 and kind 8 give a name and a value
                                // that are appended as a parameter to lastRequest. Both must be
                                // present, and a request must already exist.
                                String gotoStr = null;
                                String preStr = null;

                                if (paramNodes != null && paramNodes.size() > 0) {
                                    for (int i1 = 0; i1 < paramNodes.size(); i1++) {
                                        Object obj4;
                                        if ( (obj4 = paramNodes.get(i1)) instanceof TextNode) {
                                            TextNode paramData;
                                            if (TextNode.getKind(paramData = (TextNode) obj4) == 9) {
                                                gotoStr = TextNode.getText(paramData);
                                            } else if (TextNode.getKind(paramData) == 8) {
                                                preStr = TextNode.getText(paramData);
                                            }
                                        }
                                    }
                                }

                                if (gotoStr != null && preStr != null && lastRequest != null)
                                    lastRequest.addParam(gotoStr, preStr);
                            }
                        } else if (((Byte) dataElementInfo) == 112
                                   || (Byte) dataElementInfo == 113) {
                            // In script mode, types 112 and 113 become "prev" and "refresh" go
                            // actions. Otherwise a LinkAction of kind 1 or 2 goes to the
                            // navigationKind slot, unless that slot is 3.
                            if (wmlMode) {
                                if (screen != null) {
                                    screen.addGo("", (Byte) dataElementInfo == 112 ? "prev" : "refresh", false);
                                }
                            } else if (navigationKind != 3) {
                                LinkAction navRequest;
                                navRequest = new LinkAction(pageListener, (Byte) dataElementInfo == 112 ? 1 : 2, "", null);
                                pageListener.setCallback(navigationKind, navRequest);
                            }
                        } else if ((Byte) dataElementInfo == 106) {
                            // Type 106 takes its method from kind 71 and its href from kind 70 or
                            // 3, and the inner scan stops after two matches. Outside script mode
                            // with an href, it sends a kind 3 link action to slot 0 and resets
                            // navigationKind. Otherwise a "get" go action is added to the screen.
                            String href = null;
                            String method = null;
                            if (null != paramNodes && paramNodes.size() > 0) {
                                for (int i1 = 0; i1 < paramNodes.size(); i1++) {
                                    int found = 0;
                                    for (int i2 = 0; i2 < paramNodes.size(); i2++) {
                                        Object obj6;
                                        if ( (obj6 = paramNodes.get(i2)) instanceof TextNode) {
                                            TextNode paramData;
                                            if (TextNode.getKind(paramData = (TextNode) obj6) == 71) {
                                                method = TextNode.getText(paramData);
                                                found++;
                                            } else if (TextNode.getKind(paramData) == 70 || TextNode.getKind(paramData) == 3) {
                                                href = TextNode.getText(paramData);
                                                found++;
                                            }
                                            if (found >= 2) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if (!wmlMode && href != null) {
                                LinkAction navRequest = new LinkAction(pageListener, 3,
                                        screen != null ? screen.getBaseUrl() : "", href);
                                if (method != null) {
                                    navRequest.setMethod(method);
                                }
                                navigationKind = 0;
                                pageListener.setCallback(navigationKind, navRequest);
                            } else if (screen != null) {
                                screen.addGo(href == null ? "" : href, "get", false);
                            }
                        } else if ((Byte) dataElementInfo == 115) {
                            // Type 115: the amount of number type 8 becomes the pending delay, or
                            // 0 if it is absent. Text parameters are skipped, and any other
                            // parameter is cast to NumberNode.
                            int newYOffset = 0;
                            if (paramNodes != null && paramNodes.size() > 0) {
                                for (int l1 = 0; l1 < paramNodes.size(); l1++) {
                                    Object obj5;

                                    if      ( (obj5 = paramNodes.get(l1)) instanceof TextNode) {
                                    } else if (NumberNode.getType( (NumberNode) obj5) == 8) {
                                        newYOffset = NumberNode.getAmount( (NumberNode) obj5);
                                    }
                                }
                            }
                            pageListener.setPendingDelay(newYOffset);
                        } else if (((Byte) dataElementInfo) == 23) {
                            if (screen != null) {
                                // The type 23 separator uses the current gap. Like type 5, it
                                // keeps the mode at 16 and sets blockEnded.
                                screen.addSeparator(100, 1, 0xc0c0c0, yOffset);
                            }
                        } else {
                            return;
                        }
                    } else {
                        // Text branch for types 20, 7 and 37. The target is currentTarget, or the
                        // submit marker in script mode, where the widget is also registered under
                        // that marker. Text with a non-null target while textColor is 0, and all
                        // text in script mode, is drawn in 255.
                        String src = currentTarget;

                        if (wmlMode) {
                            src = "#@[wml_submit]@#";
                        }

                        int ir = textColor;

                        parseStyleAttrs(attributes);

                        Object obj7 = currentFont;
                        if (fontStyleMode >= 0) {
                            ElementFrame obj4;
                            obj4 = (ElementFrame) elementStack.peek();
                            if (fontStyleMode == 1) {
                                obj7 = fontFor(ElementFrame.getFlags(obj4) | 0x1, ElementFrame.getMargin(obj4));
                            } else if (fontStyleMode == 2) {
                                obj7 = fontFor(ElementFrame.getFlags(obj4) | 0x2, ElementFrame.getMargin(obj4));
                            }
                        }

                        if (fgColorAttr >= 0) {
                            ir = fgColorAttr;
                        }

                        if ( (src != null && textColor == 0) || wmlMode) {
                            ir = 255;
                        }

                        int ib = backgroundColor == -1 ? 0xffffff : backgroundColor;
                        if (com.pellanex.xbrowser.WebUtils.isSimilarColor(ir, ib)) {
                            ir = 0xffffff ^ ib;
                        }

                        if (screen != null &&  s != null && s.length() > 0) {
                            textWidget = screen.addText(s, (TextMetrics) obj7, ir, textMode,
                                    textMode == 16 ? yOffset : 2, src);

                            if (wmlMode) {
                                screen.setScriptVariable("#@[wml_submit]@#", textWidget);
                            }
                        }
                    }

                    // Layout after the leaf: a widget from any type other than 5 and 23 switches
                    // to mode 32 for the next sibling, and everything else resets to 16. The gap
                    // returns to 4 and the pending break is cleared.
                    if ( (Byte) dataElementInfo != 5 && (Byte) dataElementInfo != 23
                            && textWidget != null) {
                        textMode = 32;
                    } else {
                        textMode = 16;
                    }

                    newlinePending = false;
                    yOffset = 4;

                    if ( (Byte) dataElementInfo == 5 || (Byte) dataElementInfo == 23) {
                        blockEnded = true;
                    } else {
                        blockEnded = false;
                    }
                }
            }
        } else if (elementType == 0x02) {
            readNestedElement();
        }
    }

    /**
     * Reads a frame record (tag byte, little-endian child count, optional name, parameter nodes
     * and style nodes) and then its children. All header fields are consumed before the early
     * return, so skipped frames leave the stream aligned.
     */
    private void readNestedElement()
        throws IOException
    {
        if (aborted)
            return;

        byte frameHead    = input.readByte();
        int childCount = readLittleEndianInt(input);
        readOptionalString();
        ObjectList nodes = readNodeList();
        ObjectList frameAttrs = readNodeList();

        // Frames with no children are dropped without touching any state, except types 8, 106 and
        // 103. Their attributes still open a script scope, add a go action or set navigation even
        // when the frame is empty.
        if (!(childCount > 0 || frameHead == 8 || frameHead == 106 || frameHead == 103))
            return;

        ElementFrame elementAttr = new ElementFrame(this, frameHead, childCount, null);

        applyElement(elementAttr, frameHead, nodes, frameAttrs);

        elementStack.push(elementAttr);
        // Children are read until the count is reached or abort is called. readElement itself also
        // returns at once after abort.
        for (int i = 0; i < childCount && !aborted; i++)
            readElement();

        // List frames 13 and 14 close their list and drop any pending item break.
        if ((ElementFrame.getTag(elementAttr) == 13) || (ElementFrame.getTag(elementAttr) == 14)) {
            if (screen != null)
                screen.endList();

            this.pendingLineBreak = false;
        }

        // Closing any of these block-level frames, or a type 16 or 43 frame with at least 3
        // children, makes the next leaf start in mode 16.
        if (((ElementFrame.getTag(elementAttr) == 4) || (ElementFrame.getTag(elementAttr) == 5)
                || (ElementFrame.getTag(elementAttr) == 19) || (ElementFrame.getTag(elementAttr) == 42)
                || (ElementFrame.getTag(elementAttr) == 15) || (ElementFrame.getTag(elementAttr) == 53)
                || (ElementFrame.getTag(elementAttr) == 54)
                || (ElementFrame.getTag(elementAttr) == 59)
                || (ElementFrame.getTag(elementAttr) == 13) || (ElementFrame.getTag(elementAttr) == 14)
                || (ElementFrame.getTag(elementAttr) == 16 && ElementFrame.getCount(elementAttr) >= 3)
                || (ElementFrame.getTag(elementAttr) == 43 && ElementFrame.getCount(elementAttr) >= 3)
                || (ElementFrame.getTag(elementAttr) == 46))) {
            this.blockEnded = true;
        }

        // An expandable region opened in applyElement is closed before the background capture,
        // reversing the order in which applyElement opened them.
        if (ElementFrame.isClosed(elementAttr) && screen != null) {
            screen.endCapture();
        }

        // In this class setBgColor is called only right after beginCapture, so each popCapture
        // pairs with one beginCapture.
        if (ElementFrame.getBgColor(elementAttr) >= 0 && screen != null) {
            screen.popCapture();
        }

        // Closing a type 102 frame ends script mode and clears the screen's scripts.
        if (ElementFrame.getTag(elementAttr) == 102) {
            this.wmlMode = false;
            if (screen != null) {
                screen.clearScripts();
            }
        }

        // After the pop, font, colour, background and target are reloaded from the parent, so
        // siblings after this frame use the parent's style. A negative parent background is stored
        // as -1.
        elementStack.pop();

        // 恢复父元素的样式
        ElementFrame pAttr = (ElementFrame) elementStack.peek();
        this.currentFont = fontFor(ElementFrame.getFlags(pAttr), ElementFrame.getMargin(pAttr));
        textColor = ElementFrame.getColor(pAttr);
        if (ElementFrame.getBackground(pAttr) >= 0) {
            this.backgroundColor = ElementFrame.getBackground(pAttr);
        } else {
            this.backgroundColor = -1;
        }
        currentTarget    = ElementFrame.getText(pAttr);

    }

    /**
     * Reads a one-byte presence flag. 0x02 is followed by a length-prefixed string; 0x01 and any
     * other value mean no string, and nothing more is read.
     */
    private String readOptionalString()
        throws IOException
    {
        String locale = null;

        byte b;
        if ((b = input.readByte()) != 0x01) {
            if (b == 0x02) {
                locale = readString(input);

            } else {
                locale = null;
            }
        }
        return locale;
    }

    /**
     * Reads a little-endian count, then that many nodes. Each node is a tag byte, a type byte and
     * a value: 0x01 means a little-endian int wrapped in a NumberNode, and 0x02 a string wrapped
     * in a TextNode. A count of zero or less gives an empty list, and any other type byte throws.
     */
    private ObjectList readNodeList() throws IOException {
    	ObjectList nodeList = new ObjectList();

        int nodeAmount;
        if ((nodeAmount = readLittleEndianInt(input)) > 0) {
            for (int li = 0; li < nodeAmount; li++) {

            	byte childTagNum       = input.readByte();
            	byte childNodeCapacity;
            	Object node;

            	if ((childNodeCapacity = input.readByte()) == 0x01) {
            		int v = readLittleEndianInt(input);
            		node = new NumberNode(this, childTagNum, v, null);
            	} else if (childNodeCapacity == 0x02) {
            		String v = readString(input);
            		node = new TextNode(this, childTagNum, v, null);
            	} else {
            		throw Exceptions.illegalArg;
            	}

            	nodeList.add(node);
            }

        }

        return nodeList;
    }

    /**
     * Applies a frame's attributes before its children are read. Style nodes apply first:
     * background capture, text colour and font flags. Then the frame tag picks one handler that
     * updates the frame, the shared layout fields, select state, scripts or navigation callbacks.
     * Block-level tags take the final branch.
     */
    private void applyElement(ElementFrame eleMode, int eleFlag,
                              ObjectList pNodeList, ObjectList pEle) {
        if (aborted)
            return;

        this.parseStyleAttrs(pEle);

        // A background opens a capture on the screen and is stored in the frame, so it is restored
        // for children and popped on close. blockEnded is set even without a screen.
        if (bgColorAttr >= 0) {
            if (screen != null) {
                screen.beginCapture(bgColorAttr);
            	backgroundColor = ElementFrame.setBackground(eleMode, ElementFrame.setBgColor(eleMode, bgColorAttr));
            }
            blockEnded = true;
        }

        if (fgColorAttr >= 0) {
            textColor = ElementFrame.setColor(eleMode, fgColorAttr);
        }

        // Style 50 values 0, 1 and 2 are passed to addFlags as they are, and the font is rebuilt
        // from the frame. Other values change nothing here.
        if (fontStyleMode >= 0) {
            if (fontStyleMode == 0) {
            	ElementFrame.addFlags(eleMode, 0);
            } else if (fontStyleMode == 1) {
            	ElementFrame.addFlags(eleMode, 1);
            } else if (fontStyleMode == 2) {
            	ElementFrame.addFlags(eleMode, 2);
            }
            currentFont = fontFor(ElementFrame.getFlags(eleMode),
                                               ElementFrame.getMargin(eleMode));
        }

        // Tags 4, 19, 42, 15, 53, 54, 59 and 46 are block-level and go to the final branch. The
        // same tags, together with 5, 13, 14 and the counted 16 and 43, set blockEnded when their
        // frame closes.
        if (eleFlag != 4 && eleFlag != 19 && eleFlag != 42
            && eleFlag != 15 && eleFlag != 53 && eleFlag != 54 && eleFlag != 59 && eleFlag != 46) {
            // Types 7 and 18 read a colour from text kind 20 using its last six hex digits:
            // "#ff8800" gives 0xff8800, while "red" is too short, so substring throws and the
            // colour stays -1. A parameter that is neither node type throws.
            if (eleFlag == 7 || eleFlag == 18) {
                fgColorAttr = -1;

                for (int i = 0; pNodeList != null && i < pNodeList.size(); ++i) {
                    Object obj;
                    if (! ( (obj = pNodeList.get(i)) instanceof NumberNode)) {
                        if (! (obj instanceof TextNode)) {
                            throw Exceptions.illegalArg;
                        } else if (TextNode.getKind((TextNode) obj) == 20) {
                            TextNode ttn;

                            try {
                                ttn = (TextNode) obj;
                                fgColorAttr = Integer.parseInt(TextNode.getText(ttn).substring(
                                        TextNode.getText(ttn).length() - 6), 16);
                            }
                            catch (Exception e) {
                                fgColorAttr = -1;
                            }
                        }
                    }
                }

                if (fgColorAttr >= 0) {
                    textColor = ElementFrame.setColor(eleMode, fgColorAttr);
                    return;
                }
            } else if (eleFlag == 21) {
                // Type 21 stores its first parameter as the link target for all text inside the
                // frame. With no parameters the target is set to null, hiding any outer target.
                if (pNodeList != null && pNodeList.size() > 0) {
                    String s = TextNode.getText((TextNode) pNodeList.get(0));
                    currentTarget = ElementFrame.setText(eleMode, s);
                    ElementFrame.setText(eleMode, s);
                    return;
                }
                currentTarget = ElementFrame.setText(eleMode, null);
                return;
            } else if (eleFlag >= 30 && eleFlag <= 36) {
                // Same variant mapping as leaf types 30 to 36, but written into the frame, so it
                // lasts for the whole subtree and is undone when the frame pops.
                if (eleFlag != 30 && eleFlag != 34) {
                    if (eleFlag == 31 || eleFlag == 35) {
                        ElementFrame.addFlags(eleMode, 2);
                    } else if (eleFlag == 36) {
                        ElementFrame.addFlags(eleMode, 4);
                    } else if (eleFlag == 32) {
                        ElementFrame.setMargin(eleMode, 16);
                    } else if (eleFlag == 33) {
                        ElementFrame.setMargin(eleMode, 8);
                    }
                } else {
                    ElementFrame.addFlags(eleMode, 1);
                }

                this.currentFont = fontFor(ElementFrame.getFlags(eleMode),
                                                    ElementFrame.getMargin(eleMode));
                return;
            } else if (eleFlag == 5) {
                // Type 5 replaces the frame flags with 1 and sets the size by level: 1 or 2 gives
                // size 16, 3 or 4 size 0, and 5 or more size 8. A missing level counts as 0, which
                // also gives size 16.
                int headingLevel = 0;
                if (pNodeList != null && pNodeList.size() > 0) {
                    headingLevel = NumberNode.getAmount( (NumberNode) pNodeList.
                                                          get(0));
                }

                ElementFrame.setFlags(eleMode, 1);

                if (headingLevel >= 5) {
                    ElementFrame.setMargin(eleMode, 8);
                } else if (headingLevel >= 3) {
                    ElementFrame.setMargin(eleMode, 0);
                } else {
                    ElementFrame.setMargin(eleMode, 16);
                }
                currentFont = fontFor(ElementFrame.getFlags(eleMode),
                                                   ElementFrame.getMargin(eleMode));

                textMode = ElementFrame.setSpacing(eleMode, 16);
                return;
            } else if (eleFlag == 6) {
                // Type 6 adds lineSpacing to the gap, so with Settings.fontSize 0 each such frame
                // adds 14, and it marks a break pending.
                textMode       = ElementFrame.setSpacing(eleMode, 16);
                yOffset        += lineSpacing;
                newlinePending = true;
                return;
            } else if (eleFlag == 10) {
                // Type 10 begins a select: the name comes from kind 9 and the initial value from
                // kind 8. Three arrays sized to the frame's child count are created for type 24
                // leaves to fill.
                selectName = null;
                selectValue = null;
                for (int i = 0; pNodeList != null && i < pNodeList.size(); ++i) {
                    Object obj;
                    if ( (obj = pNodeList.get(i)) instanceof TextNode) {
                        TextNode tn;
                        if (TextNode.getKind(tn = (TextNode) obj) == 9) {
                            selectName = TextNode.getText(tn);
                        } else if (TextNode.getKind(tn) == 8) {
                            selectValue = TextNode.getText(tn);
                        }
                    }
                }
                optionValues = new String[ElementFrame.getCount(eleMode)];
                optionTexts = new String[ElementFrame.getCount(eleMode)];
                optionSelected = new String[ElementFrame.getCount(eleMode)];
                optionCount = 0;
                selectedIndex = 0;
                return;
            } else if (eleFlag == 13 || eleFlag == 14) {
                // List frames increment their index, reset their level, add a divider and set a
                // pending break for the first item.
                ElementFrame.incrementIndex(eleMode, 1);
                ElementFrame.resetLevel(eleMode, 0);
                pendingLineBreak = true;

                if (screen != null) {
                    screen.addDivider(0, 1, 0);
                    return;
                }
            } else if (eleFlag == 16) {
                // Type 16: with no break pending and a frame index of 0, it marks both itself and
                // its parent and sets a pending break. Style 58 equal to 20 with style 43 equal to
                // 1 keeps the item inline in mode 32 when no break or block end is pending.
                // Otherwise, for frames with children, an index above 0 with a non-zero level
                // starts a list item in mode 32, else mode 16.
                if (!pendingLineBreak) {
                	if (ElementFrame.getIndex(eleMode) == 0) {
                    	ElementFrame parent = (ElementFrame) elementStack.peek();
                    	ElementFrame.setMarker(parent, 1);
                    	ElementFrame.setMarker(eleMode, 1);
                    	ElementFrame.resetLevel(eleMode, 0);
                    	pendingLineBreak = true;
                	}
                }

                if ((!blockEnded && !pendingLineBreak
                     && (attrValue == 20 && alignAttr == 1))) {
                    textMode = ElementFrame.setSpacing(eleMode, 32);
                    blockEnded = false;
                    return;
                }

                if (ElementFrame.getCount(eleMode) > 0) {
                    if (ElementFrame.getIndex(eleMode) > 0 && ElementFrame.getLevel(eleMode) != 0) {
                        if (screen != null) {
                            screen.startListItem();
                        }
                        textMode = ElementFrame.setSpacing(eleMode, 32);
                    } else {
                        textMode = ElementFrame.setSpacing(eleMode, 16);
                    }
                }

                if (pendingLineBreak) {
                    pendingLineBreak = false;
                    return;
                }
            } else if (eleFlag == 8 || eleFlag == 106) {
                // Types 8 and 106 take the href from kind 70 or 3, the method from kind 71, and a
                // cache flag from kind 127 equal to "true" in any letter case. The scan stops at
                // the first number node, and nothing happens without a screen.
                String href = null;
                String prevStr = null;
                boolean bCache = false;
                for (int i = 0;
                             pNodeList != null && i < pNodeList.size(); i++) {
                    if ( !
                        (pNodeList.get(i) instanceof TextNode)) {
                        break;
                    }
                    TextNode tn = (TextNode)
                                  pNodeList.get(i);
                    if (TextNode.getKind(tn) == 71) {
                        prevStr = TextNode.getText(tn);
                    } else if (TextNode.getKind(tn) == 70 ||
                               TextNode.getKind(tn) == 3) {
                        href = TextNode.getText(tn);
                    } else if (TextNode.getKind(tn) == 127) {
                        if (TextNode.getText(tn) != null &&
                            TextNode.getText(tn).equalsIgnoreCase("true")) {
                            bCache = true;
                        }
                    }
                }
                if (this.screen != null) {
                    // Type 8 opens a script scope with the href and method. Type 106 adds a go
                    // action in script mode; otherwise it sends a kind 3 link action to the
                    // navigationKind slot, which becomes lastRequest for later type 110
                    // parameters.
                    if (eleFlag == 8) {
                        this.screen.beginScript(href, prevStr);
                    } else if (wmlMode){
                    	this.screen.addGo(href == null ? "" : href, prevStr == null ? "" : prevStr, bCache);
                    } else {
                        if (null != href) {
                            final LinkAction request = new LinkAction(pageListener, 3,
                            		this.screen != null ? this.screen.getBaseUrl() : "", href);

                            if (null != prevStr) {
                                request.setMethod(prevStr);
                            }

							request.setCache(bCache);

                            this.pageListener.setCallback(this.navigationKind, request);
                            this.lastRequest = request;
                        }
                    }
                }
                return;
            } else if (eleFlag == 102) {
                // Type 102 turns on script mode until the frame closes and opens an unnamed script
                // scope.
                wmlMode = true;
                if (this.screen != null) {
                    this.screen.beginScript( (String) null, (String) null);
                    return;
                }
            } else if (eleFlag == 103) {
                // Same navigation mapping as leaf type 103. A frame with no parameters falls
                // through and does nothing more.
                if (null != pNodeList && pNodeList.size() > 0) {
                    for (int i = 0; i < pNodeList.size(); i++) {
                        Object obj;
                        if ((obj = pNodeList.get(i)) instanceof TextNode) {
                            TextNode navData;

                            if (TextNode.getKind(navData = (TextNode) obj) == 121) {
                                if (null != TextNode.getText(navData)) {
                                    LinkAction navRequest = new LinkAction(pageListener, 0,
                                            screen != null ? screen.getBaseUrl() : "", TextNode.getText(navData));
                                    pageListener.setCallback(0, navRequest);
                                }
                            } else if (TextNode.getKind(navData) == 123) {
                                if (null != TextNode.getText(navData)) {
                                    LinkAction navRequest = new LinkAction(pageListener, 0,
                                            screen != null ? screen.getBaseUrl() : "", TextNode.getText(navData));
                                    pageListener.setCallback(2, navRequest);
                                }
                            } else if (TextNode.getKind(navData) == 120 && null != TextNode.getText(navData)) {
                                LinkAction navRequest = new LinkAction(pageListener, 0,
                                        screen != null ? screen.getBaseUrl() : "", TextNode.getText(navData));
                                pageListener.setCallback(1, navRequest);
                            }
                        } else {
                            NumberNode paramData;

                            if (obj instanceof NumberNode && NumberNode.getType(paramData = (NumberNode) obj) == 134) {
                                pageListener.setPendingDelay(NumberNode.getAmount(paramData));
                            }
                        }
                    }
                    return;
                }
            } else if ((eleFlag == 104 || eleFlag == 109) && null != pNodeList && pNodeList.size() > 0) {
                // Types 104 and 109: the first text of kind 27 sets the slot by substring.
                // "onenterforward" gives 0, "ontimer" 2, "onenterbackward" 1, and anything else 3.
                // The checks run in that order, and the first match wins. A null text returns
                // without changing the slot.
                for (int i = 0; i < pNodeList.size(); i++) {
                	Object obj;
                    TextNode navData;
                    if ((obj = pNodeList.get(i)) instanceof TextNode
                            && TextNode.getKind(navData = (TextNode) obj) == 27) {
                        if (null != TextNode.getText(navData)) {
                        	if (TextNode.getText(navData).indexOf("onenterforward") != -1) {
                        		navigationKind = 0;
                        	} else if (TextNode.getText(navData).indexOf("ontimer") != -1) {
                        		navigationKind = 2;
                        	} else if (TextNode.getText(navData).indexOf("onenterbackward") != -1) {
                        		navigationKind = 1;
                        	} else {
                        		navigationKind = 3;
                        	}
                        }
                        return;
                    }
                }
                return;
            }
        } else {
            // Block-level branch: the block uses mode 16. Frame type 19 sets the gap to
            // lineSpacing and marks a break pending; other blocks reset the gap to 4 unless a
            // break is already pending.
            if (eleFlag == 41) {
            	ElementFrame.setFlags(eleMode, 1);
            }
            textMode = ElementFrame.setSpacing(eleMode, 16);

            if (eleFlag == 19) {
                yOffset        = lineSpacing;
                newlinePending = true;
            } else if (!newlinePending) {
                yOffset = 4;
            }

            // A type 4 frame whose first parameter is a number node of type 101 with amount 1 is
            // marked closed and opens an expandable region at the current font and gap. readCard
            // and readNestedElement end that region when the frame closes.
            if (eleFlag == 4 && pNodeList != null && pNodeList.size() > 0) {
                Object obj;
                NumberNode nd;
                if ( (obj = pNodeList.get(0)) instanceof NumberNode
                        && NumberNode.getType(nd = (NumberNode) obj) == 101
                        && NumberNode.getAmount(nd) == 1) {
                    ElementFrame.setClosed(eleMode, true);
                    if (screen != null) {
                        screen.beginExpandable(currentFont, yOffset);
                    }
                }
                return;
            }

        }

    }

    /**
     * Maps font flags and size to a slot in the UiTheme table: size 16 uses the flags directly,
     * size 0 adds 8, and any other size adds 16. Example: flags 1 with size 0 give slot 9. With
     * only the bits 1, 2 and 4 that this class adds, the index reaches at most 7 + 16 = 23.
     */
    private static TextMetrics fontFor(int fontStyle, int fontSize) {
        if (fontSize == 16) {
            return com.pellanex.xbrowser.UiTheme.tileSlots[fontStyle];
        } else if (fontSize == 0) {
            return com.pellanex.xbrowser.UiTheme.tileSlots[fontStyle + 8];
        }
        else {
            return com.pellanex.xbrowser.UiTheme.tileSlots[fontStyle + 16];
        }
    }

    /**
     * Resets all input fields, then fills them from the node list. Later duplicates overwrite
     * earlier ones, number kinds 28 and 66 are ignored, and a null list leaves only the defaults.
     * An entry that is neither node type throws.
     */
    private void parseInputAttrs(ObjectList children) {
        inputType = -1;
        elementName = null;
        elementValue = null;
        actionUrl = null;
        inputFormat = null;
        widthChars = -1;
        maxChars = -1;
        formIndex = -1;
        multiple = false;
        rows = -1;

        for (int i = 0; children != null && i < children.size(); i++) {
            Object obj;

            if ( (obj = children.get(i)) instanceof NumberNode) {
                NumberNode paramData;

                if (NumberNode.getType(paramData = (NumberNode) obj) == 27) {
                    inputType = NumberNode.getAmount(paramData);
                } else if (NumberNode.getType(paramData) == 61) {
                    widthChars = NumberNode.getAmount(paramData);
                } else if (NumberNode.getType(paramData) == 62) {
                    maxChars = NumberNode.getAmount(paramData);
                } else if (NumberNode.getType(paramData) == 15) {
                    multiple = NumberNode.getAmount(paramData) > 0;
                } else if (NumberNode.getType(paramData) == 28 || NumberNode.getType(paramData) == 66) {
                    // 忽略
                } else if (NumberNode.getType(paramData) == 68) {
                    rows = NumberNode.getAmount(paramData);
                } else if (NumberNode.getType(paramData) == 60) {
                    formIndex = NumberNode.getAmount(paramData);
                }
            } else if (obj instanceof TextNode) {
                TextNode paramData;

                if (TextNode.getKind(paramData = (TextNode) obj) == 8) {
                    elementValue = TextNode.getText(paramData);
                } else if (TextNode.getKind(paramData) == 9) {
                    elementName = TextNode.getText(paramData);
                } else if (TextNode.getKind(paramData) == 4) {
                    actionUrl = TextNode.getText(paramData);
                } else if (TextNode.getKind(paramData) == 3) {
                    inputFormat = TextNode.getText(paramData);
                }
            } else {
                throw Exceptions.illegalArg;
            }
        }
    }

    /**
     * Resets every style field to -1, then reads two colours, two layout values and the font
     * style. Numeric colours keep only their low 24 bits, so 0xff123456 becomes 0x123456 and is
     * never mistaken for the -1 absent value. Text colours use the last six hex digits and fall
     * back to -1 if they cannot be parsed.
     */
    private void parseStyleAttrs(ObjectList children) {
        fgColorAttr   = -1;
        bgColorAttr   = -1;
        attrValue     = -1;
        alignAttr     = -1;
        fontStyleMode = -1;

        for (int i = 0; children != null && i < children.size(); i++) {
        	Object obj;

            if ((obj = children.get(i)) instanceof NumberNode) {
            	NumberNode paramData;

                if (NumberNode.getType(paramData = (NumberNode) obj) == 35) {
                	fgColorAttr = NumberNode.getAmount(paramData) & 0x00ffffff;
                } else if (NumberNode.getType(paramData) == 3) {
                    bgColorAttr = NumberNode.getAmount(paramData) & 0x00ffffff;
                } else if (NumberNode.getType(paramData) == 58) {
                    attrValue = NumberNode.getAmount(paramData);
                } else if (NumberNode.getType(paramData) == 43) {
                    alignAttr = NumberNode.getAmount(paramData);
                } else if (NumberNode.getType(paramData) == 50) {
                    fontStyleMode = NumberNode.getAmount(paramData);
                }
            } else if (obj instanceof TextNode) {
            	TextNode paramData;

                if (TextNode.getKind(paramData = (TextNode) obj) == 20) {
                    try { // 取颜色字符串最后 6 位按十六进制解析
                        fgColorAttr = Integer.parseInt(TextNode.getText(paramData).substring(
                                TextNode.getText(paramData).length() - 6), 16);
                    }
                    catch (Exception e) {
                        fgColorAttr = -1;
                    }
                }
            } else {
                throw Exceptions.illegalArg;
            }
        }
    }

    /**
     * Reads one top-level block. It returns false without reading the node lists when the tag is
     * not 3, 56 or 117, and false after the block when it is marked last, either of which stops
     * parsePage's loop. Otherwise it reads a status and, outside paginated mode, may prepare a new
     * loader for the next block.
     */
    private boolean readCard() throws IOException {
        if (aborted)
            return false;

        // The first byte of each block is skipped unread, and so is the block's optional name.
        input.readByte();
        byte tag = input.readByte();
        int childCount = readLittleEndianInt(input);
        readOptionalString();
        if (tag != 3 && tag != 56 && tag != 117)
            return false;

        ObjectList children = readNodeList();
        ObjectList attrs = readNodeList();

        boolean more = true;
        // NumberNode type 100 with amount 1 marks this block as the last, so no status int follows
        // it.
        for (int i = 0; i < children.size(); i++) {
        	Object obj;
        	NumberNode paramData;
        	if ( (obj = children.get(i)) instanceof NumberNode
        			&& NumberNode.getType(paramData = (NumberNode) obj) == 100
        			&& NumberNode.getAmount(paramData) == 1) {
        		more = false;
        		break;
        	}
        }

        String onTimerUrl = null;
        Object second;
        // A text of kind 95 in the second parameter is a path prefetched with request id -1 and no
        // widget, using the same host and baseUrl rule as images. It also decides whether a loader
        // thread is started and a new loader prepared below.
        if (children.size() >= 2 && (second = children.get(1)) instanceof TextNode
            && TextNode.getKind((TextNode) second) == 95) {
            onTimerUrl =
                    new StringBuffer().append("http://").append(
                    Settings.primaryHost).append(
                    baseUrl).append(
                    TextNode.getText((TextNode) second)).toString();
            if (resourceLoader != null) {
                resourceLoader.addRequest( -1, onTimerUrl, null);
            }
        }

        ElementFrame elementAttr = new ElementFrame(this, tag, childCount, null);

        applyElement(elementAttr, tag, children, attrs);
        elementStack.push(elementAttr);

        // Unlike readNestedElement, this loop has no abort check of its own; each readElement call
        // returns at once after abort.
        for (int i = 0; i < childCount; i++)
            readElement();

        if (ElementFrame.isClosed(elementAttr) && screen != null) {
            screen.endCapture();
        }

        if (ElementFrame.getBgColor(elementAttr) >= 0 && screen != null) {
            screen.popCapture();
        }

        elementStack.pop();

        ElementFrame parentAttr = (ElementFrame) elementStack.peek();
        this.currentFont = fontFor(ElementFrame.getFlags(parentAttr), ElementFrame.getMargin(parentAttr));
        this.textColor = ElementFrame.getColor(parentAttr);
        if (ElementFrame.getBackground(parentAttr) >= 0) {
            backgroundColor = ElementFrame.getBackground(parentAttr);
        } else {
            backgroundColor = -1;
        }
        this.currentTarget    = ElementFrame.getText(parentAttr);

        // With no ownerId, the loader is started on its own thread after a block with a timer
        // path, unless it is already running.
        if (ownerId == null && onTimerUrl != null && resourceLoader != null && !resourceLoader.isRunning()) {
            new Thread(resourceLoader).start();
        }

        // In paginated mode the controller fills head[0] with a per-block value, which is recorded
        // in pages. Example with pageIndex 2: after the second block pages has size 2, so screen
        // and loader come back for the third block and are nulled again after it.
        if (paginated) {
            int[] head = new int[1];
            if (controller != null)
                controller.onParserEvent(this, 3, head);

            if (pages != null) {
                pages.add(new Integer(head[0]));
            }

            // 只保留当前页的内容
            if (pageIndex > 0 && pages.size() == pageIndex) {
                this.screen = savedScreen;
                this.resourceLoader = savedLoader;
            } else {
                this.screen = null;
                this.resourceLoader = null;
            }
        }

        if (aborted)
            return false;

        // Blocks not marked last are followed by a little-endian status. Any value other than 200
        // and 210 ends the parse with an IOException such as "cgi: 404".
        if (more) {
            int status = readLittleEndianInt(input);
            if (status != 200 && status != 210) {
                throw new IOException(new StringBuffer().append(
                        "cgi: ").append(Integer.toString(status)).toString());
            }
            if (!paginated) {
	            // When not paginated and this block had a timer path, a new loader is created for
	            // the next block with the first loader's referer. It is appended to pageList, so
	            // later requests go to it.
	            if (this.pageList != null && onTimerUrl != null) {
	            	String referer = null;

	            	if (pageList.size() > 0) {
	            		ImageLoader loader;

	            		loader = (ImageLoader)this.pageList.get(0);
	            		referer = loader.getReferer();
	            	}

	                resourceLoader = new ImageLoader(ownerId, cacheKey, this.pageListener);
	                resourceLoader.setReferer(referer);
	                pageList.add(resourceLoader);
	            }
            }
        }

        return more;
    }

    /**
     * Fills both page selects with one entry per page, with pageIndex selected. Values run from
     * "0" to "n-1" and label numbers from 1 to n. With more than one page, scroll lock is enabled
     * on the active or saved screen.
     */
    private void updatePagination() {
        if (aborted || pages == null || pages.size() <= 0)
            return;

        String[] pageValues = new String[pages.size()];
        String[] pageLabels = new String[pages.size()];

        for (int i = 0; i < pageValues.length; i++) {

        	pageValues[i] = Integer.toString(i);
        	pageLabels[i] = new StringBuffer().append("第").append(Integer.toString(i + 1))
        			.append("页").toString();
        }

        if (topSelect != null) {
            topSelect.setItems(pageValues, pageLabels, pageIndex);
        }

        if (bottomSelect != null) {
            bottomSelect.setItems(pageValues, pageLabels, pageIndex);
        }

        if (pageValues.length > 1) {
        	ContentPage screen = (this.screen == null) ? savedScreen : this.screen;

        	if (screen != null) {
        		screen.enableScrollLock();
        	}
        }
    }

    // 读取按小端字节序存放的 int
    static int readLittleEndianInt(DataInputStream dis)
        throws IOException
    {
        // Example: bytes 01 00 00 00 read big-endian give 0x01000000; the top byte moves to the
        // bottom and the middle bytes swap, giving 1. Bytes 10 27 00 00 give 0x2710, which is
        // 10000.
        int readInt = dis.readInt();
        int i = (readInt & 0xff000000) >>> 24;
        int j = readInt & 0x000000ff;
        int result = (j << 24) | ((readInt >>> 8  & 0xff) << 16) | ((readInt >>> 16 & 0xff) << 8) | i ;
        return result;
    }

    // 先按 utf-8 解码，失败时依次尝试 gb2312 和默认编码
    private static String readString(DataInputStream dis)
        throws IOException
    {
    	String s = null;
        // A negative length throws before any allocation. String(byte[], String) replaces
        // malformed bytes rather than throwing, so the gb2312 and default fallbacks run only if a
        // charset name is unsupported.
        int length = readLittleEndianInt(dis);
        if (length < 0) {
            throw new IOException("invalid string length: " + length);
        }
        byte[] pg = readBytes(dis, length);
        try {
            s = new String(pg, "utf-8");
        } catch (Exception e) {
            try {
                s = new String(pg, "gb2312");
            } catch (Exception e1) {
                s = new String(pg);
            }
        }
        return s;
    }

    // 分块读取，缓冲区只随实际收到的数据增长
    private static byte[] readBytes(DataInputStream dis, int length)
        throws IOException
    {
        // Example: a length of 10000 reads 4096, 4096 and then 1808 bytes, and a length of 0
        // returns an empty array without reading. readFully throws EOFException if the stream ends
        // first, so an oversized declared length fails before that many bytes are ever held.
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            dis.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Package-level access to a loader's frame stack, for package code that holds a loader.
     * ElementFrame instances are built with a reference to their loader.
     */
    static Stack getElementStack(WmlPageLoader elementData) {
    	return elementData.elementStack;
    }
}
