package unnamed;

/**
 * Widget that draws its own copy of a Picture, and keeps the widget and picture sizes equal.
 */
public class SpriteWrapper extends Widget {
	protected Picture sprite;

	/**
	 * instance
	 * @param id
	 * @param p
	 */
	public SpriteWrapper(int id, Picture p) {
		super(id, 0, 0, 0, 0);
		if (p == null) {
			throw Exceptions.illegalArg;
		}
		// Draws a copy, so later changes to the caller's picture do not affect this widget.
		sprite = new Picture(p);
		setSize(p.getWidth(), p.getHeight());
	}

	/**
	 * sets size
	 * @param width the width to be used
	 * @param height the height to be used
	 */
	public final void setSize(int width, int height) {
		super.setSize(width, height);
		sprite.setSize(width, height);
	}

	/**
	 * Creates picture
	 * @return sprite snapshot
	 */
	public final Picture createSnapshot() {
		return sprite.applyTransforms();
	}

	protected boolean onTick() {
		return false;
	}

	/**
	 * draws content
	 */
	protected final void paintContent(GraphicsContext g) {
		// Drawn at the widget centre, using anchor 3.
		sprite.draw(g, width / 2, height / 2, 3);
	}
}
