/*
 * A widget that paints one solid colour: a one-pixel horizontal line when its height is at most 1,
 * otherwise a filled rectangle over its whole bounds.
 */
package unnamed;

public final class Separator extends Widget {
	private int color3;	// separator line color

	public Separator(int width, int height, int color) {
		super(0, 0, 0, width, height);
		color3 = color;
	}

	protected final void paintContent(GraphicsContext gc) {
		gc.setColor(color3);
		if (height <= 1) {
			gc.drawLine(0, 0, width - 1, 0);
		} else {
			gc.fillRect(0, 0, width, height);
		}
	}

	protected final boolean onTick() {
		return false;
	}
}
