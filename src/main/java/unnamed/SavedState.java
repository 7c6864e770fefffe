/*
 * Snapshot of position and length copied from the top of a WmlLoader's stack, or zeros when that
 * stack is empty; label starts empty.
 */
package unnamed;

final class SavedState {
	public int position;
	public int length;
	public String label = "";

	private SavedState(WmlLoader loader) {
		if (!WmlLoader.getStack(loader).empty()) {
			SavedState top;
			this.length = (top = (SavedState) WmlLoader.getStack(loader).peek()).length;
			this.position = top.position;
		}
	}

	/**
	 * The tag argument is ignored.
	 */
	SavedState(WmlLoader loader, EmptyHolder2 tag) {
		this(loader);
	}
}
