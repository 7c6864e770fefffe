package unnamed;

/**
 * A wrapper widget that container of <code>CarouselView</code>'s items.
 */
public final class CarouselView extends Widget {
	/** number of items in <code>CarouselView</code>. */
	private int count;

	/** image for selected items. */
	private Picture selectedImage;
	
	/** use covert selected image in default to draw normal items. */
	private Picture normalImage;

	/** intrinsic width of each <code>CarouselView</code> item. */
	private int itemSize;
	
	/** horizontal gap between <code>CarouselView</code> items. */
	private int gap;
	
	/** place columns or rows? */
	private boolean horizontal;

	/** currently selected item. */
	private int selectedIndex;
	
	/**
	 * show images or color rectangles on each Carousel.<br>
	 * if <code>false</code>, black fill rectangle will show instead.
	 */
	private boolean showImages;
	
	/** right pointer to next item in <code>CarouselView</code>. */
	private Picture nextIcon;

	/** mirror of right pointer to next item in <code>CarouselView</code>. */
	private Picture nextIconRight;

	/** slider moving animation. */
	private SplineMotion moveAnim;

	/**
	 * Construct a new <code>CarouselView</code> layout group.
	 * 
	 * @param itemCount number of Carousel items in this container.
	 * @param column not used, items are always placed in a horizontal row.
	 * @param gap gap between each Carousel item.
	 * @param selectedImage image for selected items in this carousel container.
	 * @param showImages show the next and previous arrow icons?
	 */
	public CarouselView(int itemCount, boolean column, int gap, Picture selectedImage, boolean showImages) {
		super(1, 0, 0, 0, 0);
		this.selectedImage = selectedImage;
		// Normal items are a copy of the selected image with alpha 128*4/5 = 102 out of 255, about
		// 40% opacity.
		this.normalImage = new Picture(selectedImage).setAlpha(128 * 4 / 5).applyTransforms();
		this.count = itemCount;
		this.horizontal = true;	// force to horizontal.
		this.gap = gap;
		this.itemSize = selectedImage.getWidth();
		this.setItemCount(itemCount);
		
		if (showImages) {
			this.nextIcon = Picture.loadImage("/settings/icon_next.png");
			this.nextIconRight = Picture.cropImage(this.nextIcon, 0, 0, this.nextIcon.getWidth(), this.nextIcon.getHeight(), 2);	// mirrored.
		}
		// Always true, whatever the showImages argument is; the argument only decides whether the
		// arrow icons are loaded.
		this.showImages = true;
		this.selectedIndex = 0;
	}
	
	/**
	 * Specify total number of image stripes and calcluate their positions.
	 * 
	 * @param slots number of items.
	 */
	public void setItemCount(int slots) {
		this.count = slots;
		
		// reset size of carousel layout container.
		if (this.horizontal) {
			// Width = count*itemSize + (count-1)*gap. For example, 3 items of 40 with gap 8 give
			// 136. The view is then centred on screen. A count of 0 gives width -gap.
			this.setSize((this.count - 1) * (this.itemSize + this.gap) + this.itemSize, this.itemSize);
			this.posX = (DisplayManager.getWidth() - this.width) / 2;
		} else {
			this.setSize(this.itemSize, (this.count - 1) * (this.itemSize + this.gap) + this.itemSize);
		}
		
		// re-create slider moving animation.
		this.removeChild(this.moveAnim);
		this.moveAnim = null;
		// With one item or none there is nothing to slide to, so no looping animation is created.
		if (this.count > 1) {
			this.moveAnim = new SplineMotion(5, 1, 0, 0, 0, 0, 7, 1.5f, 0.0f);
			this.moveAnim.start(true);
			this.addChild(this.moveAnim);
		}
	}
	
	/**
	 * Move the selection and make title change.
	 * 
	 * @param index selected index of <code>CarouselView</code>.
	 */
	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}

	protected boolean onTick() {
		boolean redraw = false;
		
		return redraw;
	}
	
	protected void paintContent(GraphicsContext g) {
		for (int index = 0; index < this.count; index++) {
			int x = this.horizontal ? index * (this.itemSize + this.gap) : 0;
			int y = this.horizontal ? 0 : index * (this.itemSize + this.gap);
			if (this.showImages) {
				Picture image = (index == this.selectedIndex) ? this.selectedImage : this.normalImage;
				image.draw(g, x, y, 20);	// left, top.
			} else {	// just show hard color rectangle instead of images.
				g.setColor(0x000000);
				g.fillRect(x, y, this.itemSize, this.itemSize);
			}
		}

		if (this.nextIconRight != null && this.nextIcon != null) {
			// The animation's x value is added to the 4 pixel gap, which makes the arrows
			// pulse outwards.
			int offset = 4 + (this.moveAnim != null ? this.moveAnim.getCurrentX() : 0);
			int yOffset = - this.height / 2;
			// The left arrow appears only when an item exists before the selection, and the right
			// arrow only when one exists after it.
			if (this.selectedIndex >= 1) {
				this.nextIconRight.draw(g, - offset, - yOffset, 10);	// right, vertical center.
			}
			if (this.selectedIndex <= this.count - 2) {
				this.nextIcon.draw(g, this.width + offset, - yOffset, 6);	// left, vertical center.
			}
		}
	}
}
