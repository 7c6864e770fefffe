/*
 * Implements an abstract text-editing widget for MIDP phones that turns key presses into text by
 * multi-tap on the keypad, by a shared predictor, by raw character codes in latinMode, or by
 * handing the text to a native lcdui TextBox. onKeyPress is the main path: it sends a key to the
 * system box, the predictor, the multi-tap or '*'/'0'/'#' logic, and then to cursor movement.
 * onTick's timers end a multi-tap sequence 800 ms after the last press and turn a key held past
 * 700 ms into its long-press action. Each edit rebuilds the line layout with updateLayout, reports
 * growth with notifyTextSize and re-places the cursor with scrollToCursor. The per-platform key
 * roles, the predictor and the system TextBox are static, so all instances share them, and
 * listener2 receives events 513 (text changed), 514 and 515 (editing on and off) and 516 (more
 * height needed).
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public abstract class TextInputBox extends ScrollablePanel implements WidgetListener, CommandListener {
    /**
     * Key code that deletes the character before the cursor; onKeyDown also counts its repeats and
     * deletes two characters per event from the fourth held repeat on.
     */
    static int clearKeyCode = -8;
    /**
     * When true, key codes are read as character codes: 10 and 13 insert a newline, 32 to 126
     * insert that character, and onTick skips its multi-tap and long-press timers.
     */
    static boolean latinMode = false;
    /**
     * Compared in latinMode for mode cycling and the symbol chooser; configureKeys sets both this
     * and symbolKeyCode to 0.
     */
    private static int modeKeyCode;
    private static int symbolKeyCode;
    /**
     * Indexed by inputMode: 0 lower case, 1 capitalised, 2 upper case, 3 digits, 4 keys go to the
     * predictor with full-width punctuation on key 1, 5 digit keys open the system TextBox.
     */
    protected static final String[] inputModeNames = {
        "abc", // 0
        "Abc", // 1
        "ABC", // 2
        "123", // 3
        "拼音", // 4
        "系统" // 5
    };
    /**
     * Horizontal offset that scrollToCursor adds to the cursor's x when checking whether it has
     * run past innerWidth.
     */
    private int left;
    protected int innerWidth;
    protected int innerHeight;
    /**
     * Extra pixels per row; the row height used by linesPerPage and notifyTextSize is
     * font.getWidth() + gap.
     */
    protected int gap;
    /**
     * Real content; displayText may differ from it, being masked for passwords or cut with "..."
     * when not wrapping.
     */
    private String text;
    protected TextMetrics font;
    /**
     * -1 means no limit; otherwise new characters are refused once text reaches it, except a
     * multi-tap repeat, which replaces the pending character instead of adding one.
     */
    private int maxLength;
    /**
     * MIDP TextField constraint values, also passed to the native TextBox: 0 any, 1 email, 2
     * numeric, 3 phone, 4 URL, 5 decimal, 65536 password; they pick the start mode, the key-1
     * characters and the symbol set.
     */
    private int constraints;
    protected boolean wrapText;
    private Object layoutHelper;
    private boolean composing;
    private char maskChar;
    protected String displayText;
    /**
     * Wrapped layout from TextUtil.lineRanges, or null when not wrapping or text is empty; from
     * index 1 on each entry is int[]{start, length} of a row, so row i sits at index i+1 and the
     * row count is size()-1.
     */
    protected ObjectList textLayout;
    protected boolean active;
    /**
     * Horizontal pixel offset of the single-line text, kept at 0 or below and moved in steps of 30
     * by scrollToCursor.
     */
    protected int scrollX;
    /**
     * First visible row of the wrapped layout; cursorLine counts from it, so the cursor's absolute
     * row is topLine + cursorLine.
     */
    protected int topLine;
    protected boolean cursorVisible;
    /**
     * Index into text where the next character goes; during a multi-tap sequence the pending
     * character sits at cursorPos - 1.
     */
    protected int cursorPos;
    protected int cursorLine;
    /**
     * Visible rows, innerHeight / (font.getWidth() + gap); only computed when wrapText is set.
     */
    private int linesPerPage;
    /**
     * Counts onTick calls; the cursor visibility flips every sixth tick.
     */
    private int blinkCounter;
    private int inputMode;
    /**
     * Makes mode 1 upper-case the next letter; set on each mode change and cleared by any text
     * change.
     */
    private boolean autoCapitalize = true;
    /**
     * Multi-tap state: repeatingKey marks that the next press of lastKey replaces the character at
     * cursorPos - 1, repeatIndex picks it from currentChars, and lastKey 0 means no sequence is
     * open.
     */
    private boolean repeatingKey = false;
    private int repeatIndex;
    private int lastKey;
    /**
     * Press time for long-press detection; onKeyUp sets it to -1, so the 700 ms branch in onTick
     * fires only while a key is still held.
     */
    private long lastKeyTime;
    /**
     * Press time for ending a multi-tap sequence; onTick resets key state 800 ms after it.
     */
    private long lastInputTime;
    /**
     * True while the subclass is showing a symbol chooser; key input and cursor moves are blocked
     * until it is cancelled.
     */
    protected boolean symbolsPending = false;
    /**
     * Characters cycled by the current multi-tap key; onTick's long-press branch uses its last
     * entry.
     */
    private char[] currentChars;
    /**
     * Characters for key 1, chosen by constraints on activation and swapped for fullWidthPunct in
     * mode 4.
     */
    private char[] modeChars;
    private char[] symbolChars;
    /**
     * Each digit key's multi-tap letters; the last entry is the digit itself, which mode 3 inserts
     * directly and a long press swaps in.
     */
    private static final char[] keyChars2 = new char[]{'a', 'b', 'c', '2'};
    private static final char[] keyChars3 = new char[]{'d', 'e', 'f', '3'};
    private static final char[] keyChars4 = new char[]{'g', 'h', 'i', '4'};
    private static final char[] keyChars5 = new char[]{'j', 'k', 'l', '5'};
    private static final char[] keyChars6 = new char[]{'m', 'n', 'o', '6'};
    private static final char[] keyChars7 = new char[]{'p', 'q', 'r', 's', '7'};
    private static final char[] keyChars8 = new char[]{'t', 'u', 'v', '8'};
    private static final char[] keyChars9 = new char[]{'w', 'x', 'y', 'z', '9'};
    /**
     * Key-1 set for constraint 0, ending in '1' so mode 3 and long press give the digit.
     */
    private static final char[] punctuationChars = new char[]{'.', ',', '!', '?', ':', '/', '@', '_', '-', '+', '1'};
    private static final char[] digitOnlyChars = new char[]{'1'};
    /**
     * Same array as digitOnlyChars; decimal fields use it for key 1.
     */
    private static final char[] digitChars = digitOnlyChars;
    private static final char[] emailSymbols = new char[]{'@', '.', '-', '_', '1'};
    private static final char[] urlSymbols = new char[]{'/', ':', '.', '-', '_', '@', '1'};
    private static final char[] ipSymbols = new char[]{'-', '_', '1'};
    private static final char[] phoneSymbols = new char[]{'+', 'p', 'w', '*', '1'};
    /**
     * Moved into modeChars when entering mode 4; the previous key-1 set is kept in savedChars and
     * restored on leaving.
     */
    private static final char[] fullWidthPunct = new char[]{'，', '。', '！', '？', '（', '）', '：', '；', '＂', '～', '％', '＃'};
    private static final char[] asciiPunct = new char[]{'.', '?', '!', ',', ':', ';', '-', '_', '\'', '\"', '/', '(', ')', '+', '*', '=', '\\', '@', '&', '%', '<', '>', '[', ']', '{', '}', '#', '$'};
    /**
     * Same as asciiPunct with U+2029 in front; insertSymbols offers this set to wrapped fields
     * with constraint 0.
     */
    private static final char[] asciiPunctMulti = new char[]{'\u2029', '.', '?', '!', ',', ':', ';', '-', '_', '\'', '\"', '/', '(', ')', '+', '*', '=', '\\', '@', '&', '%', '<', '>', '[', ']', '{', '}', '#', '$'};
    private static final char[] signChars = new char[]{'-', '+'};
    private static final char[] signDotChars = new char[]{'-', '+', '.'};
    private static final char[] emailPunct = new char[]{'@', '.', '-', '_'};
    private static final char[] urlPunct = new char[]{'/', ':', '.', '-', '_', '@'};
    private static final char[] dashUnderscore = new char[]{'-', '_'};
    private static final char[] phoneSymbolsShort = new char[]{'+', 'p', 'w', '*'};
    private static final char[] zeroChar = new char[]{'0'};
    private static final char[] spaceZero = new char[]{' ', '0'};
    private static final char[] zeroPlus = new char[]{'0', '+'};
    private static final char[] spaceHashStar = new char[]{' ', '#', '*'};
    private static final char[] spaceHashStarAlt = new char[]{' ', '#', '*'};
    private static final char[] zeroPlusAlt = new char[]{'0', '+'};
    /**
     * Role of the '*', '0' and '#' keys (slots 0, 1 and 2): 0 none, 1 toggles the symbol chooser,
     * 2 goes to the next input mode, 3 multi-taps through modeCharSets.
     */
    private static int[] modeTypes = new int[]{0, 0, 0};
    /**
     * Long-press role per slot, checked in onTick: 1 shows the symbol chooser, 2 goes to the next
     * mode; 3 also allows multi-tap, and any non-zero value makes the key count as lastKey.
     */
    private static int[] modeSubtypes = new int[]{0, 0, 0};
    /**
     * Multi-tap characters per slot, null where the slot does not insert text.
     */
    private static char[][] modeCharSets = new char[3][];
    /**
     * Slot of the '*', '0' or '#' key being handled, or -1; it stays set after the press so onTick
     * can apply that slot's long-press role.
     */
    private int activeSlot = -1;
    /**
     * Slot-1 characters for the current platform and constraints, put back after leaving mode 3,
     * where slot 1 gives only '0'.
     */
    private static char[] lastModeChars;
    /**
     * Static, so the key-1 set saved on entering mode 4 is shared by all instances.
     */
    private static char[] savedChars;
    /**
     * Set by setActive; while true the select key does not toggle editing and up/down move between
     * rows, while false up/down are swallowed without moving.
     */
    private boolean canToggle = false;
    /**
     * onKeyDown repeat count for left, right and clear, reset on key release.
     */
    private int repeatCount = 0;
    /**
     * Shared predictor; in mode 4 it takes keys while its listener is set and sends back text
     * through event 259.
     */
    private static DictionaryLoader predictor;
    /**
     * Command types 4 and 2 are MIDP's Command.OK and Command.BACK; commandAction handles both the
     * same way.
     */
    private static final Command confirmCommand = new Command("确认", 4, 1);
    private static final Command backCommand = new Command("返回", 2, 1);
    /**
     * Native TextBox shown for mode 5, shared by all instances and cleared when a command returns
     * from it.
     */
    private static TextBox systemTextBox = null;
    /**
     * listener2 saved while the system TextBox is on screen, put back by commandAction.
     */
    private WidgetListener returnTarget = null;

    public static void setPredictor(DictionaryLoader p) {
        predictor = p;
    }

    /**
     * Only clearKey is kept; latinMode goes to false and the mode and symbol key codes to 0, and
     * hasPredictor, modeKey and symbolKey are not read.
     */
    public static void configureKeys(int clearKey, boolean hasPredictor, int modeKey, int symbolKey) {
        clearKeyCode = clearKey;
        latinMode = false;
        modeKeyCode = 0;
        symbolKeyCode = 0;
    }

    /**
     * Builds the box with its first platform key roles, leaving it not editing with the cursor at
     * 0; password constraints (65536) with wrapping throw illegalArg.
     */
    protected TextInputBox(int x, int y, int priority, String initialText, TextMetrics font, int maxLength, int constraints, boolean wrap, int extra, int width, int height, int gap) {
        super(x, y, priority, true);
        if (constraints == 65536 && wrap) {
            throw Exceptions.illegalArg;
        } else {
            // Runs while font is still null, so it only stores sizes; wrapText is set before
            // setFont because setFont computes linesPerPage only for wrapped boxes, and setText
            // then builds the layout.
            this.setBounds(1, width, height, gap);
            this.maskChar = '*';
            this.wrapText = wrap;
            this.constraints = constraints;
            this.maxLength = maxLength;
            this.setFont(font);
            this.setText(initialText);
            this.layoutHelper = null;
            this.composing = false;
            this.active = false;
            this.scrollX = 0;
            this.cursorPos = 0;
            this.cursorLine = 0;
            this.topLine = 0;
            this.scrollToCursor(0);
            // per-platform roles of the '*', '0' and '#' keys
            if (modeTypes[0] == 0) {
                int platform;
                // The tables are static and filled only while modeTypes[0] is 0, so the first box
                // built picks slot 1 from its constraints and setConstraints refreshes it later;
                // on platforms not listed every role stays 0 and this block reruns harmlessly each
                // time.
                if ((platform = Platform.getPlatform()) != 4098 && platform != 4099 && platform != 4100 && platform != 4101 && platform != 4097) {
                    if (platform != 4102 && platform != 4104) {
                        if (platform == 4103) {
                            modeTypes[0] = 3;
                            modeSubtypes[0] = 3;
                            modeCharSets[0] = spaceHashStarAlt;
                            modeTypes[1] = 3;
                            modeSubtypes[1] = 2;
                            // Numeric, phone and decimal fields (2, 3, 5) get only '0' on the '0'
                            // key; other fields also get '+' or a space.
                            if (constraints != 5 && constraints != 2 && constraints != 3) {
                                modeCharSets[1] = zeroPlusAlt;
                            } else {
                                modeCharSets[1] = zeroChar;
                            }

                            modeTypes[2] = 2;
                            modeSubtypes[2] = 0;
                            modeCharSets[2] = null;
                        }
                    } else {
                        // On these platforms '*' cycles modes, '0' multi-taps and on long press
                        // opens symbols, and '#' multi-taps space, '#' and '*'.
                        modeTypes[0] = 2;
                        modeSubtypes[0] = 0;
                        modeCharSets[0] = null;
                        modeTypes[1] = 3;
                        modeSubtypes[1] = 1;
                        if (constraints != 5 && constraints != 2 && constraints != 3) {
                            modeCharSets[1] = zeroPlus;
                        } else {
                            modeCharSets[1] = zeroChar;
                        }

                        modeTypes[2] = 3;
                        modeSubtypes[2] = 3;
                        modeCharSets[2] = spaceHashStar;
                    }
                } else {
                    // On these platforms '*' toggles symbols, '0' multi-taps space and '0', and
                    // '#' cycles modes.
                    modeTypes[0] = 1;
                    modeSubtypes[0] = 0;
                    modeCharSets[0] = null;
                    modeTypes[1] = 3;
                    modeSubtypes[1] = 3;
                    if (constraints != 5 && constraints != 2 && constraints != 3) {
                        modeCharSets[1] = spaceZero;
                    } else {
                        modeCharSets[1] = zeroChar;
                    }

                    modeTypes[2] = 2;
                    modeSubtypes[2] = 0;
                    modeCharSets[2] = null;
                }

                lastModeChars = modeCharSets[1];
            }

        }
    }

    /**
     * Throws illegalState while editing; when a font is set it re-lays out the text at the new
     * width.
     */
    protected final synchronized void setBounds(int left, int width, int height, int gap) {
        if (this.active) {
            throw Exceptions.illegalState;
        } else {
            this.left = left;
            this.innerWidth = width;
            this.innerHeight = height;
            this.gap = gap;
            if (this.font != null) {
                // listener2 is detached while setText runs, so the relayout's notifyTextSize sends
                // no 516 event, then put back.
                WidgetListener saved = this.listener2;
                this.listener2 = null;
                this.setText(this.text);
                this.listener2 = saved;
                if (this.wrapText) {
                    // Example: height 60, font.getWidth() 12, gap 3 gives 60 / 15 = 4 visible
                    // rows.
                    this.linesPerPage = height / (this.font.getWidth() + gap);
                }

            }
        }
    }

    /**
     * For an active single-line box, displayText is refreshed from text before the superclass
     * draws it; wrapped boxes draw from textLayout.
     */
    protected final void paintContent(GraphicsContext g) {
        if (!this.wrapText && this.active) {
            if (this.constraints == 65536 && this.text.length() > 0) {
                this.displayText = "";
                if (this.text.length() > 1) {
                    this.displayText = TextUtil.repeat(this.maskChar, this.text.length() - 1);
                }

                // A password shows all masks unless a keystroke is still pending: for "abc" right
                // after a press, displayText is "**c"; once the 800 ms timer resets key state, it
                // becomes "***".
                if (this.lastInputTime <= 0L && (!this.repeatingKey || this.lastKey <= 0)) {
                    this.displayText = this.displayText + this.maskChar;
                } else {
                    this.displayText = this.displayText + this.text.charAt(this.text.length() - 1);
                }
            } else {
                this.displayText = this.text;
            }
        }

        super.paintContent(g);
    }

    /**
     * Returns true when a repaint is needed: after a cursor blink flip, a multi-tap timeout or a
     * long-press action.
     */
    protected final boolean onTick() {
        boolean result = false;
        if (this.active && ++this.blinkCounter == 6) {
            this.blinkCounter = 0;
            this.cursorVisible = !this.cursorVisible;
            result = true;
        }

        if (!latinMode) {
            long now = System.currentTimeMillis();
            // 800 ms after the last press the multi-tap sequence ends, so the next press of the
            // same key inserts a new character.
            if (this.lastInputTime > 0L && now - this.lastInputTime > 800L) {
                this.resetKeyState();

                result = true;
            }

            // The key is still held 700 ms after its press, because onKeyUp would have cleared
            // lastKeyTime; this branch runs the long-press action.
            if (this.lastKeyTime > 0L && now - this.lastKeyTime > 700L) {
                if (this.activeSlot >= 0 && modeSubtypes[this.activeSlot] == 1) {
                    this.insertSymbols();
                    if (modeTypes[this.activeSlot] == 3) {
                        // When the slot also multi-taps, the press already inserted a character,
                        // which is removed so the long press only opens the symbols.
                        this.deleteChar();
                    }

                    this.resetKeyState();
                } else if (this.activeSlot >= 0 && modeSubtypes[this.activeSlot] == 2) {
                    this.nextInputMode();
                    if (modeTypes[this.activeSlot] == 3) {
                        this.deleteChar();
                    }

                    this.resetKeyState();
                } else if (this.repeatingKey && this.lastKey > 0) {
                    // key held: replace the pending character with the key's last character
                    try {
                        // If cursorPos is 0 the substring throws and the catch leaves text and key
                        // state as they are.
                        char nextChar = this.currentChars[this.currentChars.length - 1];
                        if (this.cursorPos < this.text.length()) {
                            this.text = this.text.substring(0, this.cursorPos - 1) + nextChar + this.text.substring(this.cursorPos);
                        } else {
                            this.text = this.text.substring(0, this.cursorPos - 1) + nextChar;
                        }

                        this.updateLayout();
                        this.notifyTextSize();
                        this.resetKeyState();
                    } catch (IndexOutOfBoundsException ignored) {
                    }
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Returns true when the key is used; throws illegalState if the widget has no buffer. Text
     * keys are handled first, then keys not used for text go to deletion, cursor moves or the
     * editing toggle.
     */
    public boolean onKeyPress(int keyCode) {
        if (this.buffer == null) {
            throw Exceptions.illegalState;
        } else {
            Platform.mapKey(keyCode);
            // In mode 5 a text key moves editing to the native TextBox, seeded with the current
            // text; this box is made inactive and listener-less until commandAction returns.
            if (this.active && this.inputMode == 5) {
                System.out.println("system input ");
                boolean openSystemInput = false;
                if (latinMode && (keyCode == 13 || keyCode == 10 || keyCode >= 32 && keyCode <= 126)) {
                    openSystemInput = true;
                } else if (!latinMode && keyCode >= 48 && keyCode <= 57) {
                    openSystemInput = true;
                }

                if (openSystemInput) {
                    try {
                        // lcdui TextBox needs a positive maximum size, so an unlimited or zero
                        // maxLength becomes 255 here and stays that way.
                        if (this.maxLength <= 0) {
                            this.maxLength = 255;
                        }

                        systemTextBox = new TextBox("系统输入", "", this.maxLength, this.constraints);
                        systemTextBox.addCommand(confirmCommand);
                        systemTextBox.addCommand(backCommand);
                        systemTextBox.setCommandListener(this);
                        systemTextBox.setString(this.text);
                        this.returnTarget = this.listener2;
                        this.setListener((WidgetListener) null);
                        this.active = false;
                        DisplayManager.getDisplay().setCurrent(systemTextBox);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }
            }

            this.activeSlot = -1;
            boolean consumed = false;
            boolean textChanged = false;
            boolean shouldDispatchKey = true;
            // In mode 4 the predictor starts a session on digits 2 to 9, or on letters in
            // latinMode, and then gets every key until its listener is cleared; keys it uses end
            // handling here.
            if (predictor != null && this.inputMode == 4) {
                if (predictor.getListener2() == null && (!latinMode && keyCode >= 50 && keyCode <= 57 || latinMode && (keyCode >= 97 && keyCode <= 122 || keyCode >= 65 && keyCode <= 90))) {
                    predictor.setListener((WidgetListener) this);
                    predictor.attachTo(this.buffer, false, false);
                    consumed = predictor.onKeyPress(keyCode);
                } else if (predictor.getListener2() != null) {
                    consumed = predictor.onKeyPress(keyCode);
                }

                if (consumed) {
                    return true;
                }
            }

            // Both timers restart on each press that is not already handled by the system box or
            // the predictor.
            this.lastKeyTime = System.currentTimeMillis();
            this.lastInputTime = this.lastKeyTime;
            if (latinMode) {
                // Keys that are not characters can only be the mode or symbol key here; others
                // fall through to the movement handling below.
                if (keyCode != 13 && keyCode != 10 && (keyCode < 32 || keyCode > 126)) {
                    if (keyCode == modeKeyCode) {
                        this.nextInputMode();
                        this.resetKeyState();
                        consumed = true;
                    } else if (keyCode == symbolKeyCode || keyCode == Platform.softKeyRight) {
                        if (this.symbolsPending) {
                            this.cancelSymbols();
                            this.symbolsPending = false;
                        } else {
                            this.insertSymbols();
                        }

                        this.resetKeyState();
                        consumed = true;
                    }
                } else {
                    shouldDispatchKey = false;
                    consumed = true;
                    // Input stops while symbols are pending, while not editing, or when text is
                    // full; the key is still used.
                    if (this.symbolsPending || !this.active || this.maxLength != -1 && this.text.length() >= this.maxLength && !this.repeatingKey) {
                        this.resetKeyState();
                        return true;
                    }

                    char newChar;
                    if (keyCode != 13 && keyCode != 10) {
                        newChar = (char) keyCode;
                    } else {
                        newChar = '\n';
                    }

                    if (this.cursorPos < this.text.length()) {
                        this.text = this.text.substring(0, this.cursorPos) + newChar + this.text.substring(this.cursorPos);
                    } else {
                        this.text = this.text + newChar;
                    }

                    // scrollToCursor is given cursorPos + 1 so it can scroll, and in wrapped mode
                    // it may move cursorPos to a row boundary; setting prevPos + 1 afterwards
                    // keeps the cursor just after the new character.
                    int prevPos = this.cursorPos;
                    this.updateLayout();
                    this.notifyTextSize();
                    ++this.cursorPos;
                    this.scrollToCursor(1);
                    this.cursorPos = prevPos + 1;
                    textChanged = true;
                }
            } else if (keyCode != 49 && keyCode != 50 && keyCode != 51 && keyCode != 52 && keyCode != 53 && keyCode != 54 && keyCode != 55 && keyCode != 56 && keyCode != 57) {
                if (keyCode == 48 || keyCode == 42 || keyCode == 35) {
                    if (!this.active) {
                        this.resetKeyState();
                        return true;
                    }

                    // '*' is slot 0, '0' slot 1, '#' slot 2.
                    if (keyCode == 42) {
                        this.activeSlot = 0;
                    } else if (keyCode == 48) {
                        this.activeSlot = 1;
                    } else {
                        this.activeSlot = 2;
                    }

                    shouldDispatchKey = false;
                    consumed = true;
                    // A symbol-toggle slot, or one whose long press opens symbols, closes an open
                    // chooser; otherwise the first matching role below runs.
                    if (this.symbolsPending && (modeTypes[this.activeSlot] == 1 || modeSubtypes[this.activeSlot] == 1)) {
                        this.cancelSymbols();
                        this.symbolsPending = false;
                        this.resetKeyState();
                    } else if (!this.symbolsPending && modeTypes[this.activeSlot] == 1) {
                        this.insertSymbols();
                        this.resetKeyState();
                    } else if (modeTypes[this.activeSlot] == 2) {
                        this.nextInputMode();
                        this.resetKeyState();
                    } else if (modeCharSets[this.activeSlot] != null && (modeTypes[this.activeSlot] == 3 || modeSubtypes[this.activeSlot] == 3)) {
                        if (this.symbolsPending || this.maxLength != -1 && this.text.length() >= this.maxLength && !this.repeatingKey) {
                            this.resetKeyState();
                            return true;
                        }

                        this.currentChars = modeCharSets[this.activeSlot];
                        // Same key as before: move to the next character, wrapping to 0. A
                        // different key starts at 0, and only a first press after a reset (lastKey
                        // 0) counts as repeating, so a quick switch between keys inserts instead
                        // of replacing.
                        if (this.lastKey == keyCode) {
                            this.repeatingKey = true;
                            ++this.repeatIndex;
                            if (this.repeatIndex == this.currentChars.length) {
                                this.repeatIndex = 0;
                            }
                        } else {
                            if (this.lastKey != 0) {
                                this.repeatingKey = false;
                            } else {
                                this.repeatingKey = true;
                            }

                            this.repeatIndex = 0;
                        }

                        char newChar = this.currentChars[this.repeatIndex];
                        boolean inserted = false;
                        // A repeat replaces the pending character before the cursor and the cursor
                        // does not move; otherwise the character is inserted and the cursor
                        // advances.
                        if (this.repeatingKey && this.lastKey > 0) {
                            if (this.cursorPos < this.text.length()) {
                                this.text = this.text.substring(0, this.cursorPos - 1) + newChar + this.text.substring(this.cursorPos);
                            } else {
                                this.text = this.text.substring(0, this.cursorPos - 1) + newChar;
                            }
                        } else {
                            if (this.cursorPos < this.text.length()) {
                                this.text = this.text.substring(0, this.cursorPos) + newChar + this.text.substring(this.cursorPos);
                            } else {
                                this.text = this.text + newChar;
                            }

                            inserted = true;
                        }

                        int prevPos = this.cursorPos;
                        this.updateLayout();
                        this.notifyTextSize();
                        if (inserted) {
                            ++this.cursorPos;
                            this.scrollToCursor(1);
                            this.cursorPos = prevPos + 1;
                        }

                        textChanged = true;
                        this.lastKey = keyCode;
                    }

                    // Slots with a long-press role keep lastKey so onTick can act on them and a
                    // second press counts as a repeat.
                    if (this.activeSlot >= 0 && modeSubtypes[this.activeSlot] != 0) {
                        this.lastKey = keyCode;
                    }
                }
            } else {
                // Digit keys 1 to 9: multi-tap over modeChars for key 1 or the letter tables for 2
                // to 9.
                shouldDispatchKey = false;
                consumed = true;
                if (this.symbolsPending || !this.active || this.maxLength != -1 && this.text.length() >= this.maxLength && !this.repeatingKey) {
                    this.resetKeyState();
                    return true;
                }

                this.currentChars = null;
                switch (keyCode) {
                    case 49:
                        this.currentChars = this.modeChars;
                        break;
                    case 50:
                        this.currentChars = keyChars2;
                        break;
                    case 51:
                        this.currentChars = keyChars3;
                        break;
                    case 52:
                        this.currentChars = keyChars4;
                        break;
                    case 53:
                        this.currentChars = keyChars5;
                        break;
                    case 54:
                        this.currentChars = keyChars6;
                        break;
                    case 55:
                        this.currentChars = keyChars7;
                        break;
                    case 56:
                        this.currentChars = keyChars8;
                        break;
                    case 57:
                        this.currentChars = keyChars9;
                        break;
                    default:
                        break;
                }

                // Example: pressing 7 three times quickly gives 'p', then 'q' replaces it, then
                // 'r'; the fifth press gives '7' and the sixth wraps to 'p'.
                if (this.lastKey == keyCode) {
                    this.repeatingKey = true;
                    ++this.repeatIndex;
                    if (this.repeatIndex == this.currentChars.length) {
                        this.repeatIndex = 0;
                    }
                } else {
                    if (this.lastKey != 0) {
                        this.repeatingKey = false;
                    } else {
                        this.repeatingKey = true;
                    }

                    this.repeatIndex = 0;
                }

                char newChar = '\0';
                if (this.inputMode == 0) {
                    newChar = this.currentChars[this.repeatIndex];
                } else if (this.inputMode == 1) {
                    // capitalise at the start and after a sentence end
                    char prev1 = this.cursorPos - 1 >= 0 ? this.text.charAt(this.cursorPos - 1) : '\0';
                    char prev2 = this.cursorPos - 2 >= 0 ? this.text.charAt(this.cursorPos - 2) : '\0';
                    char prev3 = this.cursorPos - 3 >= 0 ? this.text.charAt(this.cursorPos - 3) : '\0';
                    // Example: text "Hi. " with cursorPos 4 and a fresh press of 2 (lastKey 0):
                    // prev1 is ' ' and prev2 is '.', so 'A' is inserted; when that press is
                    // repeated, prev2 and prev3 are checked instead because the pending 'A' sits
                    // at prev1.
                    if (this.cursorPos == 1 || this.cursorPos > 2 && (this.lastKey == 0 && prev1 == ' ' && (prev2 == '.' || prev2 == '!' || prev2 == '?') || this.lastKey > 0 && prev2 == ' ' && (prev3 == '.' || prev3 == '!' || prev3 == '?'))) {
                        newChar = Character.toUpperCase(this.currentChars[this.repeatIndex]);
                    } else if (this.autoCapitalize) {
                        newChar = Character.toUpperCase(this.currentChars[this.repeatIndex]);
                    } else {
                        newChar = this.currentChars[this.repeatIndex];
                    }
                } else if (this.inputMode == 2) {
                    newChar = Character.toUpperCase(this.currentChars[this.repeatIndex]);
                } else if (this.inputMode == 3) {
                    // Digit mode skips cycling and always takes the last entry, e.g. '5' for key 5
                    // or '1' for key 1.
                    newChar = this.currentChars[this.currentChars.length - 1];
                } else if (this.inputMode == 4) {
                    newChar = this.currentChars[this.repeatIndex];
                }

                boolean inserted = false;
                if (this.repeatingKey && this.lastKey > 0) {
                    if (this.cursorPos < this.text.length()) {
                        this.text = this.text.substring(0, this.cursorPos - 1) + newChar + this.text.substring(this.cursorPos);
                    } else {
                        this.text = this.text.substring(0, this.cursorPos - 1) + newChar;
                    }
                } else {
                    if (this.cursorPos < this.text.length()) {
                        this.text = this.text.substring(0, this.cursorPos) + newChar + this.text.substring(this.cursorPos);
                    } else {
                        this.text = this.text + newChar;
                    }

                    inserted = true;
                }

                int prevPos = this.cursorPos;
                this.updateLayout();
                this.notifyTextSize();
                if (inserted) {
                    ++this.cursorPos;
                    this.scrollToCursor(1);
                    this.cursorPos = prevPos + 1;
                }

                textChanged = true;
                this.lastKey = keyCode;
            }

            // Only keys not used as text reach this step; it always ends by resetting key state,
            // so a cursor move also closes any multi-tap sequence.
            if (shouldDispatchKey) {
                if (this.active && keyCode == clearKeyCode) {
                    this.deleteChar();
                    textChanged = true;
                    consumed = true;
                } else {
                    // Action codes 1, 2, 5, 6 and 8 are handled here as up, left, right, down and
                    // select.
                    switch (Platform.mapKey(keyCode)) {
                        case 1:
                            if (this.active && this.wrapText) {
                                // Row moves happen only after setActive(true) set canToggle;
                                // otherwise, or while symbols are open, up and down are swallowed.
                                if (!this.symbolsPending && this.canToggle) {
                                    consumed = this.moveLineUp();
                                } else {
                                    consumed = true;
                                }
                            }
                            break;
                        case 2:
                            if (this.active) {
                                if (!this.symbolsPending) {
                                    this.moveLeft();
                                }

                                consumed = true;
                            }
                            break;
                        case 5:
                            if (this.active) {
                                // Right is ignored while a multi-tap sequence is open, so the
                                // pending character is not skipped.
                                if (!this.symbolsPending && !this.repeatingKey) {
                                    this.moveRight();
                                }

                                consumed = true;
                            }
                            break;
                        case 6:
                            if (this.active && this.wrapText) {
                                if (!this.symbolsPending && this.canToggle) {
                                    consumed = this.moveLineDown();
                                } else {
                                    consumed = true;
                                }
                            }
                            break;
                        // Select toggles editing only when editing was not started through
                        // setActive; turning it on sets the mode and key-1 characters from
                        // constraints, and turning it off commits pending input and re-lays out
                        // the text.
                        case 8:
                            if (!this.canToggle) {
                                this.active = !this.active;
                                if (this.active) {
                                    this.moveToEnd();
                                    this.blinkCounter = 0;
                                    this.cursorVisible = true;
                                    switch (this.constraints) {
                                        case 0:
                                            this.inputMode = 0;
                                            this.modeChars = punctuationChars;
                                            break;
                                        case 1:
                                            this.inputMode = 0;
                                            this.modeChars = emailSymbols;
                                            break;
                                        case 2:
                                            this.inputMode = 3;
                                            this.modeChars = digitOnlyChars;
                                            break;
                                        case 3:
                                            this.inputMode = 3;
                                            this.modeChars = phoneSymbols;
                                            break;
                                        case 4:
                                            this.inputMode = 0;
                                            this.modeChars = urlSymbols;
                                            break;
                                        case 5:
                                            this.inputMode = 3;
                                            this.modeChars = digitChars;
                                            break;
                                        case 65536:
                                            this.inputMode = 0;
                                            this.modeChars = ipSymbols;
                                            break;
                                        default:
                                            break;
                                    }

                                    this.onModeChanged(this.inputMode);
                                    if (this.listener2 != null) {
                                        this.listener2.onWidgetEvent(this, 514, (Object) null, 0);
                                    }
                                } else {
                                    this.commitPending();
                                    this.cursorVisible = false;
                                    // active is already false here, so setText, which throws while
                                    // editing, can refresh displayText.
                                    this.setText(this.text);
                                    this.topLine = 0;
                                    if (this.listener2 != null) {
                                        this.listener2.onWidgetEvent(this, 515, (Object) null, 0);
                                    }
                                }

                                consumed = true;
                            }
                            break;
                        default:
                            break;
                    }
                }

                this.resetKeyState();
            }

            // A used key that changed text also stops the first-letter upper-casing and sends
            // event 513 with the key code.
            if (consumed) {
                if (textChanged) {
                    this.autoCapitalize = false;
                    if (this.listener2 != null) {
                        this.listener2.onWidgetEvent(this, 513, (Object) null, keyCode);
                    }
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * A held multi-tap key is released, so its long-press timer stops; in digit mode the sequence
     * ends too, so each press adds a new digit. Never uses the key.
     */
    public boolean onKeyUp(int keyCode) {
        if (this.buffer == null) {
            throw Exceptions.illegalState;
        } else {
            if (this.lastKey > 0) {
                this.lastKeyTime = -1L;
                if (this.inputMode == 3) {
                    this.resetKeyState();
                }
            }

            this.repeatCount = 0;
            return false;
        }
    }

    /**
     * Handles held-key repeats: forwards to an active predictor session, and for left, right and
     * clear calls onKeyPress once per repeat, or twice from the fourth repeat (repeatCount > 3) to
     * speed up.
     */
    public boolean onKeyDown(int keyCode) {
        if (this.buffer == null) {
            throw Exceptions.illegalState;
        } else {
            if (predictor != null && this.inputMode == 4 && predictor.getListener2() != null) {
                predictor.onKeyDown(keyCode);
                return true;
            }

            int action = Platform.mapKey(keyCode);
            if (this.active && (action == 2 || action == 5 || keyCode == clearKeyCode)) {
                ++this.repeatCount;
                if (this.repeatCount > 3) {
                    // The clear key deletes two characters directly and sends event 513 itself,
                    // since it bypasses onKeyPress.
                    if (action != 2 && action != 5) {
                        this.deleteChar();
                        this.deleteChar();
                        if (this.listener2 != null) {
                            this.listener2.onWidgetEvent(this, 513, (Object) null, 0);
                        }
                    } else {
                        this.onKeyPress(keyCode);
                        this.onKeyPress(keyCode);
                    }

                    return true;
                }

                return this.onKeyPress(keyCode);
            }

            return false;
        }
    }

    /**
     * A null widget with event 513 scrolls the wrapped rows by param; event 259 from the predictor
     * inserts its output at the cursor.
     */
    public final void onWidgetEvent(Widget w, int event, Object data, int param) {
        if (w == null) {
            switch (event) {
                case 513:
                    // topLine is clamped to 0 .. size() - 2, the last row index; e.g. with 5 rows
                    // (size 6) and topLine 3, param +4 gives 4.
                    this.topLine += param;
                    if (param < 0) {
                        if (this.topLine < 0) {
                            this.topLine = 0;
                        }
                    } else if (param > 0 && this.topLine > this.textLayout.size() - 2) {
                        this.topLine = this.textLayout.size() - 2;
                    }
                    break;
                default:
                    break;
            }
        }

        if (w == predictor && event == 259) {
            if (data == null) {
                this.insertChar((char) param);
            } else {
                this.insertText((String) data);
            }
        }

    }

    /**
     * Removes the character before the cursor and moves the cursor back one; does nothing at
     * position 0 or when cursorPos is past the end of text.
     */
    private synchronized void deleteChar() {
        try {
            if (this.cursorPos > 0) {
                // Called only for its bounds check: if cursorPos is beyond text, charAt throws and
                // the catch leaves text untouched.
                this.text.charAt(this.cursorPos - 1);
                if (this.cursorPos < this.text.length()) {
                    this.text = this.text.substring(0, this.cursorPos - 1) + this.text.substring(this.cursorPos);
                } else {
                    this.text = this.text.substring(0, this.cursorPos - 1);
                }

                if (this.cursorPos - 1 >= 0) {
                    // Same cursor handling as on insert: scrollToCursor sees pos - 1, then
                    // cursorPos is set to pos - 1 again in case a row boundary moved it.
                    int pos = this.cursorPos;
                    this.updateLayout();
                    --this.cursorPos;
                    this.scrollToCursor(-1);
                    this.cursorPos = pos - 1;
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            return;
        }
    }

    /**
     * At position 0 the cursor wraps to the end of the text.
     */
    private synchronized void moveLeft() {
        if (this.cursorPos - 1 < 0) {
            this.moveToEnd();
        } else {
            --this.cursorPos;
            this.scrollToCursor(-1);
        }
    }

    /**
     * In wrapped mode the cursor wraps to the start one step early: with length 5, cursorPos 3
     * moves to 4, but from 4 the check 4 + 2 > 5 sends it to 0.
     */
    private synchronized void moveRight() {
        if (this.cursorPos + (this.wrapText ? 2 : 1) > this.text.length()) {
            this.moveToStart();
        } else {
            ++this.cursorPos;
            this.scrollToCursor(1);
        }
    }

    private synchronized void moveToStart() {
        if (!this.wrapText) {
            this.cursorPos = 0;
        } else {
            this.cursorPos = 0;
            this.cursorLine = 0;
            this.topLine = 0;
        }

        this.scrollToCursor(-1);
    }

    /**
     * Wrapped example: 5 rows (size 6, last 5), linesPerPage 3 gives topLine 2 and cursorLine 2,
     * so row 4 is shown at the bottom and cursorPos is that row's start plus length.
     */
    protected final synchronized void moveToEnd() {
        if (!this.wrapText) {
            this.cursorPos = this.text.length();
        } else if (this.text.length() == 0) {
            this.cursorPos = 0;
            this.cursorLine = 0;
            this.topLine = 0;
        } else {
            int last = this.textLayout.size() - 1;
            int[] range = (int[]) this.textLayout.get(last);
            this.cursorPos = range[0] + range[1];
            this.topLine = Math.max(0, last - this.linesPerPage);
            this.cursorLine = last - this.topLine - 1;
        }

        this.scrollToCursor(1);
    }

    /**
     * Moves to the previous row, scrolling when the cursor is on the top visible row; returns
     * false with no layout, with a single row, or at the first row.
     */
    private synchronized boolean moveLineUp() {
        if (this.textLayout == null) {
            return false;
        } else if (this.textLayout.size() - 1 == 1) {
            return false;
        } else if (this.cursorLine - 1 < 0 && this.topLine - 1 < 0) {
            return false;
        } else {
            boolean scroll = this.cursorLine - 1 < 0;
            int idx = this.topLine + this.cursorLine;
            int[] previous = (int[]) this.textLayout.get(idx + 1);
            if (scroll) {
                --this.topLine;
            } else {
                --this.cursorLine;
            }

            idx = this.topLine + this.cursorLine;
            int[] current = (int[]) this.textLayout.get(idx + 1);
            // Keeps the column, cut to the new row's length: from row start 10 with cursorPos 14
            // (column 4) to a row starting at 0 with length 3, cursorPos becomes 3.
            this.cursorPos = current[0] + Math.min(this.cursorPos - previous[0], current[1]);
            return true;
        }
    }

    /**
     * Moves to the next row in the same way, returning false with no layout, with a single row, or
     * on the last row.
     */
    private synchronized boolean moveLineDown() {
        if (this.textLayout == null) {
            return false;
        } else {
            int last;
            if ((last = this.textLayout.size() - 1) == 1) {
                return false;
            } else if (this.topLine + this.cursorLine + 1 > last - 1) {
                return false;
            } else {
                boolean scroll = false;
                // Scrolls instead of moving the cursor row once the cursor is on the last visible
                // row, or the last row when fewer rows than a page exist.
                if (this.cursorLine + 1 > Math.min(last - 1, this.linesPerPage - 1)) {
                    scroll = true;
                }

                int idx = this.topLine + this.cursorLine;
                int[] previous = (int[]) this.textLayout.get(idx + 1);
                if (scroll) {
                    ++this.topLine;
                } else {
                    ++this.cursorLine;
                }

                idx = this.topLine + this.cursorLine;
                int[] current = (int[]) this.textLayout.get(idx + 1);
                this.cursorPos = current[0] + Math.min(this.cursorPos - previous[0], current[1]);
                return true;
            }
        }
    }

    /**
     * Only wrapped boxes keep a layout; rows are broken at innerWidth and the list is null for
     * empty text.
     */
    private synchronized void updateLayout() {
        if (this.wrapText) {
            if (this.textLayout != null) {
                this.textLayout = null;
            }

            if (this.text.length() != 0) {
                this.textLayout = TextUtil.lineRanges(this.font, this.text, this.innerWidth, -1);
            } else {
                this.textLayout = null;
            }
        }

    }

    /**
     * direction -1 means the cursor moved back, 1 forward, 0 no scroll; single-line boxes change
     * only scrollX, wrapped ones change cursorLine and topLine and may move cursorPos to a row
     * boundary.
     */
    private synchronized void scrollToCursor(int direction) {
        int idx;
        if (!this.wrapText) {
            // Cursor x in pixels before scrolling: the width of text before cursorPos.
            int textWidth = this.font.stringWidthRange(this.text, 0, this.cursorPos);
            switch (direction) {
                case -1:
                    // Moving back: scroll right 30 pixels at a time until the cursor is visible,
                    // never past 0.
                    for (idx = this.scrollX + textWidth; idx < 0; idx = this.scrollX + textWidth) {
                        this.scrollX += 30;
                        if (this.scrollX > 0) {
                            this.scrollX = 0;
                        }
                    }
                    break;
                case 1:
                    // Example: innerWidth 100, left 1, textWidth 150, scrollX 0: 150 > 99 so -30,
                    // 120 > 99 so -60, then 90 fits and scrollX stays -60.
                    for (idx = this.scrollX + textWidth; idx + this.left - 1 > this.innerWidth - 1; idx = this.scrollX + textWidth) {
                        this.scrollX -= 30;
                        if (this.scrollX < -textWidth) {
                            this.scrollX = -textWidth;
                        }
                    }
                    break;
                default:
                    break;
            }

        } else if (this.textLayout != null) {
            try {
                // The cursor row is past the last row (index size() - 2), so it goes back to the
                // end of the last row, scrolling up if it was at the top.
                if ((idx = this.topLine + this.cursorLine) > this.textLayout.size() - 2) {
                    int[] range = (int[]) this.textLayout.get(idx + 1 - 1);
                    --this.cursorLine;
                    this.cursorPos = range[0] + range[1];
                    if (this.cursorLine < 0) {
                        ++this.cursorLine;
                        --this.topLine;
                    }
                } else {
                    int[] range = (int[]) this.textLayout.get(idx + 1);
                    int[] otherRange;
                    // Past the end of its row the cursor moves to the start of the next row,
                    // scrolling when that row is below the page; if there is no next row the get
                    // throws and the catch leaves the state as is.
                    if (this.cursorPos > range[0] + range[1]) {
                        otherRange = (int[]) this.textLayout.get(idx + 1 + 1);
                        ++this.cursorLine;
                        this.cursorPos = otherRange[0];
                        if (this.cursorLine > this.linesPerPage - 1) {
                            --this.cursorLine;
                            ++this.topLine;
                        }
                    } else if (this.cursorPos < range[0]) {
                        // Before the start of its row the cursor moves to the end of the previous
                        // row, except on the first row.
                        if (idx != 0) {
                            otherRange = (int[]) this.textLayout.get(idx + 1 - 1);
                            --this.cursorLine;
                            this.cursorPos = otherRange[0] + otherRange[1];
                            if (this.cursorLine < 0) {
                                ++this.cursorLine;
                                --this.topLine;
                            }
                        }

                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                return;
            }
        }
    }

    /**
     * Ends any multi-tap sequence and long-press tracking; the next key press starts fresh.
     */
    private void resetKeyState() {
        this.lastKeyTime = -1L;
        this.lastInputTime = -1L;
        this.lastKey = 0;
        this.repeatingKey = false;
        this.repeatIndex = 0;
        this.activeSlot = -1;
    }

    /**
     * Only any, email, URL and password fields (0, 1, 4, 65536) cycle 0 → 1 → 2 → 3 → 4 → 5 → 0;
     * numeric, phone and decimal fields keep their mode.
     */
    private void nextInputMode() {
        switch (this.constraints) {
            case 0:
            case 1:
            case 4:
            case 65536:
                if (this.inputMode == 0) {
                    this.inputMode = 1;
                } else if (this.inputMode == 1) {
                    this.inputMode = 2;
                } else if (this.inputMode == 2) {
                    this.inputMode = 3;
                } else if (this.inputMode == 3) {
                    this.inputMode = 4;
                    savedChars = this.modeChars;
                    this.modeChars = fullWidthPunct;
                } else if (this.inputMode == 4) {
                    // Leaving predictor mode ends an open predictor session before key-1
                    // characters are restored.
                    if (predictor != null && predictor.getListener2() != null) {
                        predictor.onTransitionEnd();
                    }

                    this.inputMode = 5;
                    this.modeChars = savedChars;
                } else if (this.inputMode == 5) {
                    this.inputMode = 0;
                }

                // The '0' slot gives only '0' in digit mode and its platform set otherwise.
                if (this.inputMode == 3) {
                    modeCharSets[1] = zeroChar;
                } else if (lastModeChars != null) {
                    modeCharSets[1] = lastModeChars;
                }

                this.onInputModeChanged(this.inputMode);
                this.autoCapitalize = true;
                break;
            default:
                break;
        }
    }

    /**
     * Picks the symbol set for the constraints and asks the subclass to show it; a set of one
     * character or fewer is not shown and symbolsPending stays false.
     */
    private void insertSymbols() {
        switch (this.constraints) {
            case 0:
                this.symbolChars = this.wrapText ? asciiPunctMulti : asciiPunct;
                break;
            case 1:
                this.symbolChars = emailPunct;
                break;
            case 2:
                this.symbolChars = signChars;
                break;
            case 3:
                this.symbolChars = phoneSymbolsShort;
                break;
            case 4:
                this.symbolChars = urlPunct;
                break;
            case 5:
                this.symbolChars = signDotChars;
                break;
            case 65536:
                this.symbolChars = dashUnderscore;
                break;
            default:
                break;
        }

        if (this.symbolChars != null && this.symbolChars.length > 1) {
            this.showSymbols(this.symbolChars);
            this.symbolsPending = true;
        }

    }

    /**
     * Sends event 516 with the shortfall when the rows need more than innerHeight: 4 rows with
     * font.getWidth() 12 and gap 2 need 56, so with innerHeight 40 the event carries 16.
     */
    private void notifyTextSize() {
        if (this.textLayout != null && this.textLayout.size() > 1 && this.listener2 != null) {
            int neededSize;
            if ((neededSize = (this.textLayout.size() - 1) * (this.font.getWidth() + this.gap)) > this.innerHeight) {
                this.listener2.onWidgetEvent(this, 516, (Object) null, neededSize - this.innerHeight);
            }
        }

    }

    /**
     * Inserts a string at the cursor, moving the cursor past it and sending event 513; null throws
     * illegalArg.
     */
    private void insertText(String txt) {
        if (txt == null) {
            throw Exceptions.illegalArg;
        } else if (this.maxLength != -1 && this.text.length() + txt.length() > this.maxLength) {
            // Too-long text is cut to the space left and inserted through this method again:
            // maxLength 10, text of 8 and "abcd" inserts "ab".
            this.insertText(txt.substring(0, this.maxLength - this.text.length()));
        } else {
            try {
                if (this.cursorPos < this.text.length()) {
                    this.text = this.text.substring(0, this.cursorPos) + txt + this.text.substring(this.cursorPos);
                } else {
                    this.text = this.text.substring(0, this.cursorPos) + txt;
                }

                this.updateLayout();
                this.notifyTextSize();

                // The cursor moves one character at a time so wrapped mode crosses row boundaries
                // one step at a time.
                for (int i = 0; i < txt.length(); ++i) {
                    int pos = this.cursorPos;
                    ++this.cursorPos;
                    this.scrollToCursor(1);
                    this.cursorPos = pos + 1;
                }

                this.autoCapitalize = false;
                WidgetListener wl;
                if ((wl = this.getListener2()) != null) {
                    wl.onWidgetEvent(this, 513, (Object) null, 0);
                }
            } catch (IndexOutOfBoundsException ex) {
                return;
            }
        }
    }

    /**
     * Throws illegalState while editing and illegalArg on null; otherwise recomputes linesPerPage
     * and re-lays out the text.
     */
    public void setFont(TextMetrics f) {
        if (this.active) {
            throw Exceptions.illegalState;
        } else if (f == null) {
            throw Exceptions.illegalArg;
        } else {
            this.font = f;
            if (this.wrapText) {
                this.linesPerPage = this.innerHeight / (f.getWidth() + this.gap);
            }

            this.setText(this.text);
        }
    }

    /**
     * Throws illegalState while editing; null becomes "", text longer than maxLength is cut, and
     * the cursor and horizontal scroll go back to the start while topLine is left as is.
     */
    public final void setText(String txt) {
        if (this.active) {
            throw Exceptions.illegalState;
        } else {
            this.text = txt;
            if (txt == null) {
                txt = "";
                this.text = "";
            }

            // An empty numeric field shows "0"; only the local copy changes, so text stays "".
            if (this.constraints == 2 && txt.equals("")) {
                txt = "0";
            }

            if (this.maxLength != -1 && txt.length() > this.maxLength) {
                this.text = txt.substring(0, this.maxLength);
                txt = this.text;
            }

            // Passwords show one maskChar per character, e.g. "abc" with '*' shows "***".
            if (this.constraints == 65536) {
                txt = TextUtil.repeat(this.maskChar, txt.length());
            }

            if (!this.wrapText) {
                this.displayText = TextUtil.ellipsize(this.font, txt, this.innerWidth, "...");
            } else {
                // The layout is built from text, not from the masked or "0" copy.
                this.updateLayout();
                this.notifyTextSize();
            }

            this.scrollX = 0;
            this.cursorLine = 0;
            this.cursorPos = 0;
        }
    }

    public final String getText() {
        return this.text;
    }

    public final int getConstraints() {
        return this.constraints;
    }

    /**
     * Updates only the slot-1 ('0' key) characters for the new constraints, with the same platform
     * rules as the constructor, and keeps them as lastModeChars.
     */
    public final void setConstraints(int newConstraints) {
        this.constraints = newConstraints;
        int platform;
        if ((platform = Platform.getPlatform()) != 4098 && platform != 4099 && platform != 4100 && platform != 4101 && platform != 4097) {
            if (platform != 4102 && platform != 4104) {
                if (platform == 4103) {
                    if (newConstraints != 5 && newConstraints != 2 && newConstraints != 3) {
                        modeCharSets[1] = zeroPlusAlt;
                    } else {
                        modeCharSets[1] = zeroChar;
                    }
                }
            } else if (newConstraints != 5 && newConstraints != 2 && newConstraints != 3) {
                modeCharSets[1] = zeroPlus;
            } else {
                modeCharSets[1] = zeroChar;
            }
        } else if (newConstraints != 5 && newConstraints != 2 && newConstraints != 3) {
            modeCharSets[1] = spaceZero;
        } else {
            modeCharSets[1] = zeroChar;
        }

        lastModeChars = modeCharSets[1];
    }

    public final boolean isEditing() {
        return this.active;
    }

    /**
     * Starts or stops editing; the two boolean options after the first are not read. Starting
     * picks the mode and key-1 characters from constraints and sends event 514; stopping ends the
     * predictor session, commits pending input, closes symbols and sends 515.
     */
    public final void setActive(boolean activate, boolean animated, boolean smooth) {
        // canToggle follows activate, so a box started here ignores the select key's toggle and
        // allows up/down row moves.
        this.canToggle = activate;
        this.active = activate;
        if (activate) {
            this.moveToEnd();
            this.blinkCounter = 0;
            this.cursorVisible = true;
            switch (this.constraints) {
                case 0:
                    this.inputMode = 0;
                    this.modeChars = punctuationChars;
                    break;
                case 1:
                    this.inputMode = 0;
                    this.modeChars = emailSymbols;
                    break;
                case 2:
                    this.inputMode = 3;
                    this.modeChars = digitOnlyChars;
                    break;
                case 3:
                    this.inputMode = 3;
                    this.modeChars = phoneSymbols;
                    break;
                case 4:
                    this.inputMode = 0;
                    this.modeChars = urlSymbols;
                    break;
                case 5:
                    this.inputMode = 3;
                    this.modeChars = digitChars;
                    break;
                case 65536:
                    this.inputMode = 0;
                    this.modeChars = ipSymbols;
                    break;
                default:
                    break;
            }

            this.setConstraints(this.constraints);
            this.onModeChanged(this.inputMode);
            if (this.listener2 != null) {
                this.listener2.onWidgetEvent(this, 514, (Object) null, 0);
            }
        } else {
            if (predictor != null && predictor.getListener2() != null) {
                predictor.onTransitionEnd();
            }

            this.commitPending();
            this.cancelSymbols();
            this.symbolsPending = false;
            this.cursorVisible = false;
            // active is already false, so setText does not throw; wrapped boxes keep their layout
            // as is.
            if (!this.wrapText) {
                this.setText(this.text);
            }

            this.topLine = 0;
            if (this.listener2 != null) {
                this.listener2.onWidgetEvent(this, 515, (Object) null, 0);
            }
        }

        this.resetKeyState();
    }

    public final void activate(boolean activate) {
        this.setActive(activate, true, false);
    }

    protected abstract void onModeChanged(int mode);

    protected abstract void commitPending();

    protected abstract void onInputModeChanged(int mode);

    protected abstract void showSymbols(char[] symbols);

    protected abstract void cancelSymbols();

    /**
     * Inserts one character unless text is at maxLength, moving the cursor past it and sending
     * event 513.
     */
    protected final void insertChar(char ch) {
        if (this.maxLength == -1 || this.text.length() < this.maxLength) {
            try {
                if (this.cursorPos < this.text.length()) {
                    this.text = this.text.substring(0, this.cursorPos) + ch + this.text.substring(this.cursorPos);
                } else {
                    this.text = this.text.substring(0, this.cursorPos) + ch;
                }

                if (ch == '\n') {
                    this.updateLayout();
                    this.notifyTextSize();
                    int idx = this.topLine + this.cursorLine;
                    int[] range;
                    // After a newline the cursor goes to the start of the next row; if that row
                    // has length 0 it goes one past its start, and it scrolls when the new row is
                    // below the page.
                    if ((range = (int[]) this.textLayout.get(idx + 2))[1] == 0) {
                        this.cursorPos = range[0] + 1;
                    } else {
                        this.cursorPos = range[0];
                    }

                    ++this.cursorLine;
                    if (this.cursorLine > this.linesPerPage - 1) {
                        ++this.topLine;
                        --this.cursorLine;
                    }
                } else {
                    int pos = this.cursorPos;
                    this.updateLayout();
                    this.notifyTextSize();
                    ++this.cursorPos;
                    this.scrollToCursor(1);
                    this.cursorPos = pos + 1;
                }

                this.autoCapitalize = false;
                WidgetListener wl;
                if ((wl = this.getListener2()) != null) {
                    wl.onWidgetEvent(this, 513, (Object) null, 0);
                }
            } catch (IndexOutOfBoundsException ex) {
                return;
            }
        }
    }

    /**
     * Both commands return from the native TextBox the same way: the edited string replaces text,
     * listener2 comes back and editing resumes at the end of the text on the previous displayable.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == confirmCommand) {
            this.setListener(this.returnTarget);
            // setText runs before active is set true because setText throws while editing.
            this.setText(systemTextBox.getString());
            systemTextBox = null;
            this.active = true;
            this.moveToEnd();
            DisplayManager.getDisplay().setCurrent(DisplayManager.getDisplayable());
            this.setVisible(true);
            this.releaseBuffer();
        } else if (c == backCommand) {
            this.setListener(this.returnTarget);
            this.setText(systemTextBox.getString());
            systemTextBox = null;
            this.active = true;
            this.moveToEnd();
            DisplayManager.getDisplay().setCurrent(DisplayManager.getDisplayable());
            this.setVisible(true);
            this.releaseBuffer();
        }

    }
}
