/*
 * A character trie read from a DataInputStream in preorder. Each node stores its character, an
 * optional char array and its children, and attaches itself to its parent when constructed.
 * getChild finds a direct child by character with a linear scan. getPrefix walks the parent links
 * to build the string from the root down, including the root's own character. getFirstTerminal
 * searches depth-first for the first node that has chars or has no children.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TrieNode {
    private char ch;
    private char[] chars;
    private TrieNode parent;
    private ObjectList children;

    private TrieNode(char ch2, TrieNode parent2) {
        this.ch = ch2;
        this.parent = parent2;
        this.children = new ObjectList();
        if (parent2 != null) {
            parent2.children.add(this);
        }
    }

    public final TrieNode getChild(char key) {
        if (this.children == null) {
            return null;
        }
        for (int i = 0; i < this.children.size(); i++) {
            TrieNode child = (TrieNode) this.children.get(i);
            if (child.ch == key) {
                return child;
            }
        }
        return null;
    }

    public final TrieNode getFirstTerminal() {
        // A node with chars, or a leaf, ends the search; children are tried in stored order.
        if (this.children.size() == 0 || this.chars != null) {
            return this;
        }
        TrieNode term = null;
        int i = 0;
        while (true) {
            if (i >= this.children.size()) {
                break;
            }
            term = ((TrieNode) this.children.get(i)).getFirstTerminal();
            if (term != null) {
                break;
            }
            i++;
        }
        return term;
    }

    public final char getChar() {
        return this.ch;
    }

    public final char[] getChars() {
        return this.chars;
    }

    public final String getPrefix() {
        // Characters are collected from this node up to the root and then reversed, so the root's
        // character comes first.
        StringBuffer buf = new StringBuffer();
        for (TrieNode node = this; node != null; node = node.parent) {
            buf.append(node.ch);
        }
        buf.reverse();
        return buf.toString();
    }

    /** Reads a node and, recursively, its whole subtree. */
    public static TrieNode readNode(DataInputStream in, TrieNode parent2) throws IOException {
        // Record layout: a char, an int length, that many chars, an int child count, then each
        // child's record in turn.
        char ch2 = in.readChar();
        TrieNode node = new TrieNode(ch2, parent2);
        int length = in.readInt();
        // A zero or negative length leaves chars null, which getFirstTerminal treats as no data.
        if (length > 0) {
            node.chars = new char[length];
            for (int i = 0; i < length; i++) {
                node.chars[i] = in.readChar();
            }
        }
        int numChildren = in.readInt();
        if (numChildren > 0) {
            for (int i2 = 0; i2 < numChildren; i2++) {
                // Each child adds itself to node in its constructor, so the return value can be
                // ignored.
                readNode(in, node);
            }
        }
        return node;
    }
}
