/*
 * Holds one candidate entry: its code, text, weight, user-word flag and source menu, all set by
 * the constructor. Code elsewhere in the package creates entries through the package-private
 * constructor and reads every field through the static peek accessors. Only the code and the
 * user-word flag also have public getters.
 */
package unnamed;

/**
 * 候选字
 */
public final class CandidateWord {
    /** 词条编码 */
    private int code;
    /** 词条文本 */
    private String text;
    /** 使用频率 */
    private int weight;
    /** 是否是用户词汇表中的词 */
    private boolean userWord;
    /** 来源菜单 */
    private PopupMenu source;

    /**
     * 构造函数
     */
    private CandidateWord(PopupMenu menu3, int code3, String text3, int weight3,
            PopupMenu source3, boolean userWord3) {
        this.code = code3;
        this.text = text3;
        this.weight = weight3;
        this.userWord = userWord3;
        this.source = source3;
    } //# CandidateWord()

    /**
     * 取得文本是否是用户词条
     */
    public final boolean isUserWord() {
        return this.userWord;
    }

    /**
     * 取得词条的编码
     */
    public final int getCode() {
        return this.code;
    }

    /**
     * This is the package-visible way to reach the private constructor, so instances can only be
     * created from inside the package.
     */
    CandidateWord(PopupMenu menu3, int code3, String text3, int weight3,
            PopupMenu source3, boolean userWord3, EmptyHolder2 access) {
        this(menu3, code3, text3, weight3, source3, userWord3);
    }

    static int peekCode(CandidateWord v) {
        return v.code;
    }

    static String peekText(CandidateWord v) {
        return v.text;
    }

    static int peekWeight(CandidateWord v) {
        return v.weight;
    }

    static PopupMenu peekSource(CandidateWord v) {
        return v.source;
    }

    static boolean peekUserWord(CandidateWord v) {
        return v.userWord;
    }

}
