package unnamed;

/**
 * Base for screens that consume no keys; every handler reports the key as unhandled.
 */
public abstract class KeyIgnoringScreen extends ScrollablePanel {
	public final boolean onKeyPress(int keyCode) {
		return false;
	}

	public final boolean onKeyUp(int keyCode) {
		return false;
	}

	public final boolean onKeyDown(int keyCode) {
		return false;
	}
}
