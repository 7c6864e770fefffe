package unnamed;

/**
 * Receives events from widgets, such as the resize and press events sent by MenuItem2.
 */
public interface WidgetListener {
    /**
     * 组件事件回调接口。
     *
     * @param widget    触发事件的 Widget
     * @param eventType 事件类型
     * @param payload   携带数据，根据 eventType 不同含义各异
     * @param param     额外参数
     */
    public abstract void onWidgetEvent(Widget widget, int eventType, Object payload, int param);

}
