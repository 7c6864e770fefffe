/*
 * Plays a timed, two-scene animated ad. The constructor builds a sky-blue scene of image sprites,
 * each moved by a tween set as its overlay, and schedules a repeating Dispatcher callback to this
 * listener. onEvent moves through the stages by index: index 2 slides the scenery away and
 * schedules index 3. Index 3 clears every sprite and builds a second scene on white. Sprites,
 * pictures and effects live in fixed parallel arrays, and the stored slot indexes stay valid only
 * until resetSprites runs again. A key press cancels the scheduled callbacks and ends the
 * transition.
 */
package unnamed;

public final class AdScreen extends AbstractWidget implements EventListener {

	private int screenWidth, screenHeight;
	private int viewWidth, viewHeight;
	private int offsetX, offsetY;
	/**
	 * Parallel arrays: sprites and images share the slot number that addSprite returns, while
	 * effects keep their own counter.
	 */
	private Picture images[];
	private AlphaImageView sprites[];
	private Tween effects[];
	private int effectCount;
	private int spriteCount;
	private int footerHeight;
	/**
	 * Slot numbers from addSprite point into the current arrays and refer to different sprites
	 * after resetSprites.
	 */
	private int ncIndex;
	private int tree1Index;
	private int tree2Index;
	private int tree3Index;
	private int tree4Index;
	private int cloud1Index;
	private int cloud2Index;
	private int text1Index;
	private int geIndex;
	private int fly1Index;
	private int fly2Index;
	private int fly3Index;
	private int sunflowerIndex;
	private int leftManIndex;
	private int rightManIndex;
	private int text2Index;
	private int buttonIndex;
	private int xianIndex;
	private int xian3Index;
	private int lightIndex;

	public AdScreen() {
		super(1, 0, 0, 0, 0);
		effectCount = 0;
		screenWidth = DisplayManager.getWidth();
		screenHeight = DisplayManager.getHeight();
		if (screenWidth > 240) {
			viewWidth = 320;
			viewHeight = 240;
		} else {
			viewWidth = 240;
			viewHeight = 320;
		}
		// The display size replaces the layout chosen just above, so the view fills the screen and
		// both offsets computed below are zero.
		viewWidth = DisplayManager.getWidth();
		viewHeight = DisplayManager.getHeight();
		setSize(viewWidth, viewHeight);
		offsetX = (screenWidth - viewWidth) / 2;
		offsetY = (screenHeight - viewHeight) / 2;
		posX = offsetX;
		posY = offsetY;
		// The footer band scales with the width at 47/176; for a 240-wide view, 240*47/176 = 64.
		footerHeight = (viewWidth * 47) / 176;
		setColor(0x78C8FA);
		// If an image fails to load, the stack trace is printed and the scene stays partly built,
		// with no callback scheduled.
		try {
			// Allocates fresh 25-slot arrays, so one scene may hold at most 25 sprites and 25
			// effects.
			resetSprites();
			// Puts the strip right above the footer; for 240x320 that is 320-64-38+2 = 220, where
			// 38 is 240*28/176.
			ncIndex = addSprite("nc.png", true, 0, (viewHeight - footerHeight) - (viewWidth * 28) / 176 + 2);
			sprites[geIndex].setSize(viewWidth, (viewWidth * 65) / 176);
			// Clouds start off-screen at y 500 until their overlays carry them into view.
			cloud1Index = addSprite("cloud.png", true, 0, 500);
			addSlideEffect(sprites[cloud1Index], 2, 10, viewHeight / 2 - 50, 450, viewHeight / 2 - 50, 10, 800);
			cloud2Index = addSprite("cloud.png", true, 0, 500);
			addSlideEffect(sprites[cloud2Index], 2, 140, 20, 450, 20, 10, 800);
			fly1Index = addSprite("fly.png", true, viewWidth / 2, viewHeight / 2 + 20);
			fly2Index = addSprite("fly.png", true, viewWidth / 2, viewHeight / 2 + 20);
			fly3Index = addSprite("fly.png", true, viewWidth / 2, viewHeight / 2 + 20);
			// The three flies share a start point and differ only in their vertical value and last
			// argument, so each follows its own path.
			addFadeEffect(sprites[fly1Index], 1, viewWidth / 2, viewHeight / 2 + 20, viewWidth / 2, -100, 60, 60);
			addFadeEffect(sprites[fly2Index], 1, viewWidth / 2, viewHeight / 2 + 20, viewWidth / 2, -20, 60, 90);
			addFadeEffect(sprites[fly3Index], 1, viewWidth / 2, viewHeight / 2 + 20, viewWidth / 2, -60, 60, 120);
			tree1Index = addSprite("tree1.png", true, 0, 500);
			// Trees rise from y 300 and settle with their bottom 10 pixels inside the footer band;
			// the target uses the loaded picture height, so the sprite must exist before this
			// call.
			addSlideEffect(sprites[tree1Index], 2, 0, 300, 0, (viewHeight - footerHeight) - sprites[tree1Index].getHeight() + 10, 10, 15);
			tree2Index = addSprite("tree2.png", true, 0, 500);
			// tree2 is forced to 40x60, which is why its target below uses the literal 60 and not
			// the picture height.
			sprites[tree2Index].setSize(40, 60);
			addSlideEffect(sprites[tree2Index], 2, 30, 300, 30, (viewHeight - footerHeight) - 60 + 10, 1, 15);
			tree3Index = addSprite("tree3.png", true, 0, 500);
			addSlideEffect(sprites[tree3Index], 2, viewWidth - 100, 300, viewWidth - 100, ((viewHeight - (footerHeight + 49)) + 10), 10, 15);
			tree4Index = addSprite("tree2.png", true, 0, 500);
			addSlideEffect(sprites[tree4Index], 2, viewWidth - 50, 300, viewWidth - 50, (viewHeight - (footerHeight + 54)) + 10, 5, 15);
			// The title starts off-screen at x -300, and an ElasticMover brings it to the
			// horizontal center at y 60.
			text1Index = addSprite("text1.png", true, -300, 11);
			addScaleEffect(sprites[text1Index], 1, -300, 250, (viewWidth - sprites[text1Index].getWidth()) / 2, 60, 20, 0.0D, 20);
			// The footer is added after the rest of the scene and stretched to the full width and
			// the footer band height.
			geIndex = addSprite("ge.png", true, 0, (viewHeight - footerHeight) + 2);
			sprites[geIndex].setSize(viewWidth, footerHeight);
			// Starts the repeating callback that onEvent treats as index 2, the cue for the second
			// stage.
			Dispatcher.schedule(2, 2, 60L, true, this);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Loads a picture from the ad resource folder, wraps it in a view at (x, y), attaches it as a
	 * child and returns its slot, which counts up from 0 after each reset.
	 */
	private int addSprite(String fileName, boolean visible, int x, int y) {
		images[spriteCount] = Picture.loadImage("/widget/ad/" + fileName);
		sprites[spriteCount] = new AlphaImageView(x, y, images[spriteCount]);
		addChild(sprites[spriteCount]);
		sprites[spriteCount].setVisible(visible);
		spriteCount++;
		return spriteCount - 1;
	}

	/**
	 * Makes a SplineMotion from start to end, starts it with flag as the second start2 argument
	 * and sets it as the target's overlay; a later call on the same sprite replaces that overlay,
	 * which is how onEvent redirects the scenery.
	 */
	private void addSlideEffect(Widget target, int type, int startX, int startY, int endX, int endY, int flag, int speed) {
		effects[effectCount] = new SplineMotion(1, 2, startX, startY, endX, endY, speed, 0.0F, 0.0F);
		effects[effectCount].start2(2, flag);
		target.setOverlay(effects[effectCount]);
		effectCount++;
	}

	/**
	 * Works like addSlideEffect but uses an ElasticMover, and start2 receives speed.
	 */
	private void addScaleEffect(Widget target, int type, int startX, int startY, int endX, int endY, int flag, double ratio, int speed) {
		effects[effectCount] = new ElasticMover(1, startX, startY, endX, endY, 20, 0.0D);
		effects[effectCount].start2(2, speed);
		target.setOverlay(effects[effectCount]);
		effectCount++;
	}

	/**
	 * Sets an OrbitSprite as the target's overlay; unlike the other helpers, it makes no start2
	 * call.
	 */
	private void addFadeEffect(Widget target, int type, int centerX, int centerY, int radiusX, int radiusY, int flag, int speed) {
		effects[effectCount] = new OrbitSprite(1, centerX, centerY, radiusX, radiusY, 60, speed);
		target.setOverlay(effects[effectCount]);
		effectCount++;
	}

	/**
	 * Detaches every child and swaps in new 25-slot arrays with both counters at zero, so slot
	 * numbering restarts at 0.
	 */
	private void resetSprites() {
		removeAllChildren();
		sprites = null;
		spriteCount = 0;
		effects = null;
		effectCount = 0;
		images = null;
		sprites = new AlphaImageView[25];
		effects = new Tween[25];
		images = new Picture[25];
	}

	/**
	 * Moves the ad forward for each scheduled callback index; calls with a null listener do
	 * nothing.
	 */
	public final void onEvent(Listener listener, int index) {
		if (listener != null) {
			if (index == 2) {
				// Second stage: the scenery slides off the screen
				addSlideEffect(sprites[ncIndex], 2, 0, (viewHeight - footerHeight) - (viewWidth * 28) / 176 + 2, 0, 300, 10, 20);
				addSlideEffect(sprites[tree1Index], 2, 0, (viewHeight - footerHeight) - sprites[tree1Index].getHeight() + 10, 0, 300, 10, 20);
				addSlideEffect(sprites[tree2Index], 2, 30, (viewHeight - footerHeight) - 60 + 10, 30, 300, 10, 20);
				// Trees 3 and 4 leave from wherever they are now, so their exit starts from their
				// current spot even if the rise has not finished.
				int tempY = sprites[tree3Index].posY;
				addSlideEffect(sprites[tree3Index], 2, viewWidth - 100, tempY, viewWidth - 100, 300, 10, 20);
				tempY = sprites[tree4Index].posY;
				addSlideEffect(sprites[tree4Index], 2, viewWidth - 50, tempY, viewWidth - 50, 300, 10, 20);
				// Both values are current x positions, so each cloud exits straight up from where
				// it stands.
				int targetY = sprites[cloud1Index].posX;
				int cloudX = sprites[cloud2Index].posX;
				addSlideEffect(sprites[cloud1Index], 2, targetY, viewHeight / 2 - 50, targetY, -100, 10, 40);
				addSlideEffect(sprites[cloud2Index], 2, cloudX, 20, cloudX, -120, 10, 40);
				// The title is set to alpha 100 and then faded out by fadeTo.
				sprites[text1Index].setAlpha(100);
				sprites[text1Index].fadeTo(false, 0, 10, 10);
				// Cancelling index 2 before scheduling 3 makes this stage run only once, even
				// though the callback repeats.
				Dispatcher.cancel(this, 2);
				Dispatcher.schedule(2, 3, 40L, true, this);
				return;
			}
			if (index == 3) {
				// Third stage: a new scene on a white background
				setColor(0xFFFFFF);
				// Clears the first scene; every slot index from before now points into the new
				// arrays.
				resetSprites();
				// Fading sprites are added hidden, set to alpha 0 and only then shown, so none
				// flashes at full opacity.
				xianIndex = addSprite("xian.png", false, -5, 35);
				sprites[xianIndex].setAlpha(0);
				sprites[xianIndex].setVisible(true);
				sprites[xianIndex].fadeTo(true, 100, 10, 0);
				sprites[xianIndex].setVisible(true);
				lightIndex = addSprite("light.png", true, -200, 50);
				// The light sweeps across at y 50, from x -200 to the view width.
				sprites[lightIndex].moveTo(0, -200, 50, viewWidth, 50, 50, 2.0F, 20);
				xian3Index = addSprite("xian3.png", false, 75, 0);
				sprites[xian3Index].setAlpha(0);
				sprites[xian3Index].setVisible(true);
				sprites[xian3Index].fadeTo(true, 100, 10, 0);
				sprites[xian3Index].setVisible(true);
				sunflowerIndex = addSprite("sunflower.png", false, viewWidth - 50, (viewHeight - footerHeight) - 65);
				sprites[sunflowerIndex].setAlpha(0);
				sprites[sunflowerIndex].fadeTo(true, 100, 10, 15);
				sprites[sunflowerIndex].setVisible(true);
				text2Index = addSprite("text2.png", false, (viewWidth - 171) / 2, viewHeight / 2 - 70);
				sprites[text2Index].setAlpha(0);
				sprites[text2Index].fadeTo(true, 100, 10, 10);
				sprites[text2Index].setVisible(true);
				// The button starts above the screen, and its mover drops it to just above the
				// center.
				buttonIndex = addSprite("button.png", true, viewWidth / 2 - 20, -100);
				addScaleEffect(sprites[buttonIndex], 1, viewWidth / 2 - 20, -40, viewWidth / 2 - 20, viewHeight / 2 - 30, 20, 0.0D, 15);
				// The two figures enter from opposite bottom corners and stop standing on the
				// footer band.
				leftManIndex = addSprite("leftman.png", true, viewWidth, viewHeight);
				sprites[leftManIndex].moveTo(0, viewWidth, viewHeight, -10, (viewHeight - footerHeight) - 81, 20, 0.0F, 20);
				rightManIndex = addSprite("rightman.png", true, 0, viewHeight);
				sprites[rightManIndex].moveTo(0, 0, viewHeight, viewWidth - 90, (viewHeight - footerHeight) - 80, 20, 0.0F, 20);
				// The footer is added again last in the new scene, sized as in the constructor.
				geIndex = addSprite("ge.png", true, 0, (viewHeight - footerHeight) + 2);
				sprites[geIndex].setSize(viewWidth, footerHeight);
				// This stage also cancels itself and schedules index 4, which no onEvent branch
				// handles; onKeyPress cancels it when the ad closes.
				Dispatcher.cancel(this, 3);
				Dispatcher.schedule(2, 4, 10L, true, this);
			}
		}
	}

	protected final boolean hasPendingTransition() {
		return false;
	}

	/**
	 * All drawing is left to the child sprites.
	 */
	protected final void paintContent(GraphicsContext gc) {
		paintChildren(gc);
	}

	protected final void drawContent(GraphicsContext gc) {
	}

	protected final void onShown() {
	}

	protected final void onHideStart() {
	}

	/**
	 * Releases children and arrays; onEvent reads these arrays, so callbacks need to be cancelled
	 * before this point.
	 */
	protected final void onHidden() {
		removeAllChildren();
		sprites = null;
		spriteCount = 0;
		effects = null;
		effectCount = 0;
		images = null;
	}

	public final void onActionEvent(Ticker evt) {
	}

	/**
	 * Every key is reported as handled by returning true.
	 */
	public final boolean onKeyPress(int index) {
		int type = Platform.mapKey(index);
		// The right soft key closes the ad; key type 8 opens its page first, then closes
		if (index != Platform.softKeyRight) {
			if (type != 8) {
				return true;
			}
			String url = "http://promo.example/ad/";

			// Event 259 carries the address as its payload; with no listener2 attached, nothing is
			// sent but the ad still closes.
			if (listener2 != null) {
				listener2.onWidgetEvent(this, 259, url, 0);
			}
		}
		// Cancels all three callback indexes the stages may have scheduled, so no stage runs after
		// the ad closes.
		Dispatcher.cancel(this, 2);
		Dispatcher.cancel(this, 3);
		Dispatcher.cancel(this, 4);
		onTransitionEnd();
		return true;
	}

	/**
	 * Both key hooks report every key as handled.
	 */
	public final boolean onKeyUp(int x) {
		return true;
	}

	public final boolean onKeyDown(int idx) {
		return true;
	}

}
