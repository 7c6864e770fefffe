package unnamed;

/**
 * Host an alpha animated image.
 */
public final class AlphaImageView extends WidgetContainer implements EventListener {
	/** image of this alpha animated image view. */
	private Picture image;
	
	/** current alpha percentage [0, 100]. */
	private int alpha = 100;
	
	/** animatior for alpha changing. */
	private SplineMotion alphaAnim;

	public AlphaImageView(int w, int h, Picture image) {
		super(1, w, h, 0, 0);
		this.setImage(image);
	}
	
	/**
	 * Use new image for alpha animated image view.
	 * 
	 * @param image new icon image.
	 */
	public void setImage(Picture image) {
		if (image == null) {
			this.image = null;
			return;
		}
		// A copy is taken, so the alpha, size and rotation changes below never alter the caller's
		// picture.
		this.image = new Picture(image);
		this.setSize(image.getWidth(), image.getHeight());
		int oldValue = this.alpha;
		// setAlpha returns early when the value is unchanged, so alpha is forced to 100 to make
		// the old value apply to the new copy.
		this.alpha = 100;	// force modify.
		this.setAlpha(oldValue);
	}

	/**
	 * Inserting slide moving layout animation to this container.
	 * 
	 * @param anim motion type.
	 * @param startX start x value.
	 * @param startY start y value.
	 * @param endX end x value.
	 * @param endY end y value.
	 * @param duration animation duration ticks.
	 * @param speed initial speed factor.
	 * @param easing how many ticks easing taked.
	 */
	public void moveTo(int anim, int startX, int startY, int endX, int endY, int duration, float speed, int easing) {
		this.posX = startX;
		this.posY = startY;
		SplineMotion move = new SplineMotion(1, anim, startX, startY, endX, endY, duration, (endX - startX) * speed, (endY - startY) * speed);
		move.start2(2, easing);
		move.setListener(this);
		this.setOverlay(move);
	}

	/**
	 * Fade in or fade out this image.
	 * 
	 * @param fadeIn <code>true</code> to fade in, <code>false</code> to fade out.
	 * @param targetValue target alpha percentage.
	 * @param duration animation duration ticks.
	 * @param easing how many odd ticks easing taked.
	 */
	public void fadeTo(boolean fadeIn, int targetValue, int duration, int easing) {
		if (this.image == null) return;
		int oldValue = this.alpha;
		this.removeChild(this.alphaAnim);
		// When duration is 0 or less, it becomes 5 alpha points per tick. For example, going from
		// 100 to 20 takes 16 ticks.
		this.alphaAnim = new SplineMotion(1, 0, fadeIn ? 1 : 2, oldValue, fadeIn ? 1 : 2, targetValue, (duration <= 0) ? Math.abs(targetValue - oldValue) / 5 : duration, 0.0f, 0.0f);
		this.alphaAnim.start2(2, easing);
		this.addChild(this.alphaAnim);
	}
	
	public void setAlpha(int alpha) {
		if (this.image == null) return;
		if (this.alpha == alpha) return;
		this.alpha = alpha;
		
		// Converts a percentage to 0..255; 50 gives 127.
		this.image.setAlpha(255 * this.alpha / 100);
	}

	protected boolean onTick() {
		boolean redraw = false;
		
		if (this.alphaAnim != null) {	// this view is in animation.
			int type = this.alphaAnim.getCurrentX();
			// Listeners get event 16385 with the finished motion type, so they can tell a fade end
			// from a move end, which sends 0.
			if (this.alphaAnim.isDone()) {	// animation end.
				this.removeChild(this.alphaAnim);
				this.alphaAnim = null;
				if (super.listener2 != null) {
					super.listener2.onWidgetEvent(this, 16385, null, type);
				}
			} else {
				if (type == 1 || type == 2) {	// fade in or fade out.
					this.setAlpha(this.alphaAnim.getCurrentY());
				} else if (type == 3 || type == 4) {	// scale.
					// check scale percentage of clipping height and width.
					int percentage = this.alphaAnim.getCurrentY();
					if (percentage > 0) {
						int rotate = 0;
						// A percentage of 100 gives scale 1.0. Sizes are computed from the
						// picture's current size, so the scaling compounds on each tick.
						float scale = 0.0f + 1.0f * percentage / 100f;
						this.image.setRotation(rotate).setSize(RandomHolder.round(this.image.getWidth() * scale), RandomHolder.round(this.image.getHeight() * scale)).setAlpha(percentage * 255 / 100);
					}
				} else if (type == 5) {	// rotation.
					int degree = this.alphaAnim.getCurrentY();
					this.image.setRotation(degree);
				} else if (type == 6) {	// size.
					int newWidth = this.alphaAnim.getCurrentX();
					int newHeight = this.alphaAnim.getCurrentY();
					this.image.setSize(newWidth, newHeight);
				}
			}
			redraw = true;
		}
		
		return redraw;
	}

	protected void paintContent(GraphicsContext g) {
		if (this.image != null) {
			this.image.draw(g, this.width / 2, this.height / 2, 3);	// horizontal and vertical center.
		}
	}

	public void onActionEvent(Ticker ticker) {
		if (ticker == super.getOverlay()) {	// move animation finished.
			if (super.listener2 != null) {
				super.listener2.onWidgetEvent(this, 16385, null, 0);
			}
		}
	}
}
