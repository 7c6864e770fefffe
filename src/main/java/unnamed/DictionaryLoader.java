package unnamed;

import java.io.DataInputStream;

/**
 * Pinyin input engine of the candidate panel (TextListBox). Digit keys 2-9, or letters on a
 * keyboard, spell pinyin; the panel offers the spellings that fit the keys, the characters of the
 * selected spelling, and after a character the phrases that go on from it. The choice goes to the
 * listener with event 259: a char in param when data is null, otherwise a String. The panel closes
 * itself through onTransitionEnd, which also drops the listener.
 */
public abstract class DictionaryLoader extends AbstractWidget {
    /** The letters a to z on the phone keys. */
    private static final String letterKeys = "22233344455566677778889999";
    /** One trie per initial letter, from pinyin.dat; a node's chars are its spelling's characters. */
    private static TrieNode[] roots;
    /** Phrases, from cizu.dat. */
    private static String[] words;

    private StringBuffer keys = new StringBuffer();
    private ObjectList nodes = new ObjectList();
    private boolean textMode;

    /** Phrase continuations shown in text mode. */
    protected String[] texts;
    /** Spellings (String) that fit the keys typed. */
    protected ObjectList itemList = new ObjectList();
    /** Characters (Character) of the selected spelling. */
    protected ObjectList charList = new ObjectList();
    protected int selectedIndex;
    protected int selectedItem;
    protected int cursorIndex;
    protected int charsPerPage = 1;

    protected DictionaryLoader(int x, int y, int width, int height) {
        // Not focusable: the text box that owns the composition hands the keys on.
        super(1, x, y, width, height, false);
    }

    /** pinyin.dat: s4 count, then count TrieNode trees, one per initial letter. */
    public static void load(DataInputStream in) {
        try {
            // Read into a local first, so a failure partway keeps the previous table, or none.
            TrieNode[] read = new TrieNode[in.readInt()];
            for (int i = 0; i < read.length; i++) {
                read[i] = TrieNode.readNode(in, null);
            }
            roots = read;
        } catch (Exception e) {
            // a missing or broken table leaves the panel without spellings
        }
    }

    /** cizu.dat: s4 count, then count UTF phrases. */
    public static void loadWords(DataInputStream in) {
        try {
            // As in load, the previous phrases stay when reading fails.
            String[] read = new String[in.readInt()];
            for (int i = 0; i < read.length; i++) {
                read[i] = in.readUTF();
            }
            words = read;
        } catch (Exception e) {
            // no phrases are offered then
        }
    }

    protected final boolean isTextMode() {
        return this.textMode;
    }

    /** Whether the digit keys 1-9 pick the character with that number on the page. */
    protected abstract boolean isSelectable();

    /** Whether moving past either end of a list wraps around. */
    protected abstract boolean isScrollable();

    protected abstract void paintItems(GraphicsContext g);

    /** true: measure itemList after it changed; false: a key fitted no spelling. */
    protected abstract void layoutItems(boolean measure);

    /** Lays out texts after they changed, with the cursor on item 0. */
    protected abstract void computeColumns();

    /** Brings the spelling line of selectedIndex into view. */
    protected abstract void updateCursorLine();

    /** Moves the phrase cursor by lines or items and returns the new selectedItem. */
    protected abstract int moveCursor(int lineDelta, int itemDelta);

    public boolean onKeyPress(int keyCode) {
        int action = Platform.mapKey(keyCode);
        // Codes 49-57 are '1'-'9'. The digit picks on the page that holds the cursor: with 6 per
        // page, cursor 8 and '3' give 6 + 2 = 8.
        if (isSelectable() && !this.textMode && keyCode >= 49 && keyCode <= 57) {
            int index = this.cursorIndex / this.charsPerPage * this.charsPerPage + keyCode - 49;
            if (index < this.charList.size()) {
                this.cursorIndex = index;
                choose();
            }
        } else if (keyCode >= 50 && keyCode <= 57 || keyCode >= 97 && keyCode <= 122 || keyCode >= 65 && keyCode <= 90) {
            // a key after the phrases starts a new spelling
            this.textMode = false;
            // Lowered because fits maps only 'a'-'z'.
            this.keys.append(Character.toLowerCase((char) keyCode));
            if (!match()) {
                // A key that fits nothing is dropped again; if it was the only key, the panel
                // closes.
                this.keys.setLength(this.keys.length() - 1);
                if (this.keys.length() == 0) {
                    onTransitionEnd();
                } else {
                    layoutItems(false);
                }
            }
        } else if (keyCode == TextInputBox.clearKeyCode || keyCode == Platform.softKeyRight) {
            // Otherwise one key is taken back. The shorter keys matched before, so match finds
            // spellings again.
            if (this.textMode || keyCode == Platform.softKeyRight || this.keys.length() <= 1) {
                onTransitionEnd();
            } else {
                this.keys.setLength(this.keys.length() - 1);
                match();
            }
        } else if (this.textMode) {
            if (action == 2 || action == 5) {
                // Actions 2 and 5 move by item, 1 and 6 by line.
                this.selectedItem = moveCursor(0, action == 2 ? -1 : 1);
            } else if (action == 1 || action == 6) {
                this.selectedItem = moveCursor(action == 1 ? -1 : 1, 0);
            } else if (action == 8) {
                send(this.texts[this.selectedItem], 0);
                onTransitionEnd();
            }
        } else if (action == 2 || action == 5) {
            this.cursorIndex = step(this.cursorIndex, action == 2 ? -1 : 1, this.charList.size());
        } else if (action == 1 || action == 6) {
            // Changing the spelling refills the characters with the cursor on 0.
            this.selectedIndex = step(this.selectedIndex, action == 1 ? -1 : 1, this.itemList.size());
            updateCursorLine();
            fillChars();
        } else if (action == 8 && this.charList.size() > 0) {
            choose();
        }
        // While composing every key belongs to the panel.
        return true;
    }

    public boolean onKeyUp(int keyCode) {
        return true;
    }

    /** Held arrow keys keep moving; other held keys do nothing more. */
    public boolean onKeyDown(int keyCode) {
        int action = Platform.mapKey(keyCode);
        if (action == 1 || action == 2 || action == 5 || action == 6) {
            onKeyPress(keyCode);
        }
        return true;
    }

    protected final boolean hasPendingTransition() {
        return false;
    }

    protected final void drawContent(GraphicsContext g) {
        paintItems(g);
    }

    protected final void onShown() {
    }

    /** Closing ends the composition and frees the panel for the next one. */
    protected final void onHideStart() {
        // The owner has to set the listener again for the next composition.
        setListener((WidgetListener) null);
        this.keys.setLength(0);
        this.itemList.clear();
        this.charList.clear();
        this.texts = null;
        this.textMode = false;
    }

    protected final void onHidden() {
    }

    /** Collects the trie nodes whose spelling fits the keys; false when none does. */
    private boolean match() {
        ObjectList found = new ObjectList();
        // Without a loaded table no spelling fits, and the key is refused.
        for (int i = 0; roots != null && i < roots.length; i++) {
            if (fits(roots[i].getChar(), this.keys.charAt(0))) {
                // The root stands for the first key, so matching goes on at depth 1.
                collect(roots[i], 1, found);
            }
        }
        if (found.size() == 0) {
            return false;
        }
        // Replaced only when something fits, so a refused key leaves the previous lists as shown.
        this.nodes = found;
        this.itemList.clear();
        for (int i = 0; i < found.size(); i++) {
            this.itemList.add(((TrieNode) found.get(i)).getPrefix());
        }
        this.selectedIndex = 0;
        layoutItems(true);
        fillChars();
        return true;
    }

    private void collect(TrieNode node, int depth, ObjectList found) {
        if (depth == this.keys.length()) {
            found.add(node);
            return;
        }
        // A digit fits several letters, so every child letter is tried; each digit key can widen
        // the matches.
        for (char c = 'a'; c <= 'z'; c++) {
            TrieNode child;
            if (fits(c, this.keys.charAt(depth)) && (child = node.getChild(c)) != null) {
                collect(child, depth + 1, found);
            }
        }
    }

    /** A letter fits a key that is the letter itself or the digit it sits on. */
    private static boolean fits(char letter, char key) {
        // The range test keeps the letterKeys index inside 'a'-'z'.
        return letter == key || letter >= 'a' && letter <= 'z' && letterKeys.charAt(letter - 'a') == key;
    }

    /** A spelling typed only in part shows the characters of its first full spelling. */
    private void fillChars() {
        this.charList.clear();
        char[] chars = ((TrieNode) this.nodes.get(this.selectedIndex)).getFirstTerminal().getChars();
        for (int i = 0; chars != null && i < chars.length; i++) {
            this.charList.add(new Character(chars[i]));
        }
        this.cursorIndex = 0;
    }

    private int step(int index, int delta, int size) {
        index += delta;
        if (index < 0) {
            return isScrollable() ? size - 1 : 0;
        }
        if (index >= size) {
            return isScrollable() ? 0 : size - 1;
        }
        return index;
    }

    /** Sends the character, then offers the phrases that go on from it, or closes. */
    private void choose() {
        char ch = ((Character) this.charList.get(this.cursorIndex)).charValue();
        // The character goes out before any phrases are offered.
        send(null, ch);
        ObjectList found = new ObjectList();
        for (int i = 0; words != null && i < words.length; i++) {
            // One-character phrases are skipped; what is offered is the phrase without its first
            // character.
            if (words[i].length() > 1 && words[i].charAt(0) == ch) {
                found.add(words[i].substring(1));
            }
        }
        if (found.size() == 0) {
            onTransitionEnd();
            return;
        }
        // Cleared so that the next letter starts a new spelling.
        this.keys.setLength(0);
        this.texts = new String[found.size()];
        for (int i = 0; i < this.texts.length; i++) {
            this.texts[i] = (String) found.get(i);
        }
        this.selectedItem = 0;
        this.textMode = true;
        computeColumns();
    }

    private void send(String text, int ch) {
        if (this.listener2 != null) {
            // Either a String with char 0, or null with the character.
            this.listener2.onWidgetEvent(this, 259, text, ch);
        }
    }
}
