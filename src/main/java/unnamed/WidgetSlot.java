/*
 * Pairs a TextLabel with its index, read through the static accessors; the dialog argument is not
 * stored.
 */
package unnamed;

final class WidgetSlot {
    private int index;
    private TextLabel widget;

    private WidgetSlot(ChoiceDialog listener, int index2, TextLabel label) {
        this.index = index2;
        this.widget = label;
    }

    /**
     * Package-level constructor; the tag argument only selects this overload.
     */
    WidgetSlot(ChoiceDialog listener, int index2, TextLabel label, EmptyHolder2 tag) {
        this(listener, index2, label);
    }

    static TextLabel getWidget(WidgetSlot slot) {
        return slot.widget;
    }

    static int getIndex(WidgetSlot slot) {
        return slot.index;
    }
}
