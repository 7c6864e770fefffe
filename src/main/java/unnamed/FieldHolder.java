/*
 * Pairs a text input field with an index. Both values are set by the constructor and read back
 * through the static accessors, and the package-visible constructor is the only way to build one.
 */
package unnamed;

/**
 * 字段容器
 */
final class FieldHolder {
    /** 输入项 */
    private TextInputField field;
    /** 索引 */
    private int index;

    /**
     * 取得输入项
     */
    static TextInputField getField(FieldHolder v) {
        return v.field;
    }

    /**
     * 索引
     */
    static int getIndex(FieldHolder v) {
        return v.index;
    }

    /**
     * 構造函數
     */
    private FieldHolder(ChoiceDialog widget3, int index3, TextInputField field3) {
        this.index = index3;
        this.field = field3;
    } //# FieldHolder()

    FieldHolder(ChoiceDialog widget3, int index3, TextInputField field3, EmptyHolder2 access) {
        this(widget3, index3, field3);
    }

}
