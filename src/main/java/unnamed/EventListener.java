package unnamed;

/**
 * Receives the end of a tween or other ticker.
 */
public interface EventListener {
	/**
	 * Gets the ticker that ended, so one listener can serve several tickers.
	 */
	public void onActionEvent(Ticker source);
}
