package unnamed;

/**
 * Receives events from another listener.
 */
public interface Listener {
	/**
	 * The source is passed along so that a listener of several objects can tell which one raised
	 * the event.
	 */
	public void onEvent(Listener source, int event);
}
