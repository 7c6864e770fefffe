/*
 * ScrollablePanel whose key callbacks are final and always return false, so no subclass can handle
 * keys.
 */
package unnamed;

public abstract class KeyIgnoringScreen extends ScrollablePanel {
	protected KeyIgnoringScreen(int mode, int width, int height, boolean spare) {
		super(mode, width, height, spare);
	}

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
