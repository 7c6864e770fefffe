/*
 * Plays a full-screen intro. hasPendingTransition lays a grid of spark positions over the display.
 * Each onTick then pops one random position and drops an orbiting sprite there, so the screen
 * fills in random order. When the grid is nearly used up, one set of sliding ad sprites is added,
 * guarded by adShown. Keys either close the screen at once or wobble the ad sprite. The Wobbler's
 * event comes back through onActionEvent, which hands a link string to listener2 and closes the
 * screen.
 */
package unnamed;

public final class AdScreen2 extends AbstractWidget implements EventListener {
    private Picture[] tileLayers;
    private Picture mapLayer;
    private Picture cloudLayer;
    private Picture skyLayer;
    private Picture groundLayer;
    /**
     * Set once the ad sprites have been added. hasPendingTransition clears it, so each run builds
     * them only once.
     */
    private boolean adShown;
    /**
     * The sprite that onKeyPress wobbles. It is null until the ad sprites are built, and until
     * then that key does nothing.
     */
    private SpriteWrapper adSprite;
    /**
     * Flat list of boxed pairs: an even index holds x and the next index holds its y.
     */
    private ObjectList sparks;

    AdScreen2() {
        super(1, 0, 0, 0, 0);
    }

    /**
     * Fills sparks row by row, from below the bottom edge upwards, and always returns true.
     * Example: a 240x320 display gives x = -40, 0 … 200 (7 columns) and y = 370, 320 … -30 (9
     * rows), which is 63 pairs or 126 entries.
     */
    protected final boolean hasPendingTransition() {
        int width = DisplayManager.getWidth();
        int height = DisplayManager.getHeight();
        sparks = new ObjectList();
        int x = -40;
        for (int y = height + 50; y > -50;) {
            for (; x < width;) {
                sparks.add(new Integer(x));
                sparks.add(new Integer(y));
                x += 40;
            }
            // The inner loop leaves x at the first value past the width, so x must be reset before
            // the next row.
            x = -40;
            y -= 50;
        }
        adShown = false;
        return true;
    }

    /**
     * Returns true while the screen still changes: on each tick that places a spark, and on the
     * single tick that adds the ad sprites.
     */
    protected final boolean onTick() {
    	
        boolean changed = false;
        SpriteWrapper sprite;
        SpriteWrapper glow;

        if (sparks.size() > 0) {
            if (sparks.size() > 0) {
                AdScreen2 screen = this;
                // The index picked here is the x entry of a pair and idx + 1 its y; the two
                // removals at that index drop both.
                int idx = RandomHolder.random.nextInt(sparks.size() / 2) * 2;
                // Each coordinate gets a random 0–19 px offset, so the sparks do not sit on a
                // visible grid.
                int x = ((Integer)sparks.get(idx)).intValue() + RandomHolder.random.nextInt(20);
                int y = ((Integer)sparks.get(idx + 1)).intValue() + RandomHolder.random.nextInt(20);
                int frame = RandomHolder.random.nextInt(((Object[])null).length);
                sprite = new SpriteWrapper(1, null);
                sprite.posX = x;
                sprite.posY = y;
                // The orbit is centred 3 px to the right of and below the spark's position.
                OrbitSprite orbit = new OrbitSprite(1, x + 3, y + 3, x, y, 15, 360);
                orbit.start(true);
                sprite.setOverlay(orbit);
                addChild(sprite);
                sparks.removeAt(idx);
                sparks.removeAt(idx);
            }
            changed = true;
            
        }

        // The ad appears while up to five pairs (ten entries) are still pending, so it slides in
        // over the last sparks.
        if (sparks.size() <= 10 && !adShown) {
            // Both layouts pin one sprite 8 px from the right edge and 5 px from the bottom. They
            // differ in how the other sprites enter.
            if (((String) null).equals("widget_ad_wow")) {
                sprite = new SpriteWrapper(1, null);
                sprite.posX = width - sprite.getWidth() - 8;
                sprite.posY = height - sprite.getHeight() - 5;
                adSprite = new SpriteWrapper(1, null);
                // The ad sprite starts fully off the left edge and 100 px below its resting
                // height. It follows a spline to x = -60, which leaves part of it off screen.
                adSprite.posX = -adSprite.getWidth();
                adSprite.posY = height - adSprite.getHeight() + 100;
                SplineMotion motion = new SplineMotion(1, 2, adSprite.posX, adSprite.posY, -60,height - adSprite.getHeight(), 18, (-60 - adSprite.posX) * 0.2F, -20.0F);
                adSprite.setOverlay(motion);
                glow = new SpriteWrapper(1, null);
                // The glow starts 30 px above its own height off the top and bounces down to y =
                // 0.
                glow.posY = -glow.getHeight() - 30;
                BounceAnimation bounce = new BounceAnimation(1, glow.posX, glow.posY, glow.posX, 0,30);
                bounce.start2(2, 20L);
                glow.setOverlay(bounce);
                SpriteWrapper icon = new SpriteWrapper(1, null);
                // The icon starts just past the right edge and slides left to x = 52.
                icon.posX = width;
                icon.posY = height - icon.getHeight() - 14;
                SplineMotion slide = new SplineMotion(1, 2, icon.posX, icon.posY, 52,icon.posY, 15, (52 - icon.posX) * 0.4F, 0.0F);
                slide.start2(2, 60L);
                icon.setOverlay(slide);
                addChild(glow);
                addChild(adSprite);
                addChild(icon);
                addChild(sprite);
            } else {
                sprite = new SpriteWrapper(1, null);
                sprite.posX = width - sprite.getWidth() - 8;
                sprite.posY = height - sprite.getHeight() - 5;
                adSprite = new SpriteWrapper(1, null);
                // Here the ad sprite enters from the right edge and settles elastically at width -
                // its width + 10, leaving 10 px of it clipped on the right.
                adSprite.posX = width;
                adSprite.posY = 0;
                ElasticMover mover = new ElasticMover(1, adSprite.posX, adSprite.posY,width - adSprite.getWidth() + 10, adSprite.posY, 30, 0.5D, 15.0D);
                adSprite.setOverlay(mover);
                glow = new SpriteWrapper(1, null);
                glow.posX = width;
                glow.posY = 73;
                SplineMotion leftSlide = new SplineMotion(1, 2, glow.posX,glow.posY, 12, height - glow.getHeight() - 24, 20,(12 - glow.posX) * 0.3F, 0.0F);
                leftSlide.start2(2, 40L);
                glow.setOverlay(leftSlide);
                // The bar mirrors the glow's vertical path: the glow goes from y = 73 down to near
                // the bottom, and the bar goes from that bottom position up to y = 73. The two
                // swap heights while both slide left.
                SpriteWrapper bar = new SpriteWrapper(1, null);
                bar.posX = width;
                bar.posY = height - glow.getHeight() - 24;
                SplineMotion barSlide = new SplineMotion(1, 2, bar.posX, bar.posY,8, 73, 20, (8 - bar.posX) * 0.3F, 0.0F);
                barSlide.start2(2, 40L);
                bar.setOverlay(barSlide);
                addChild(adSprite);
                addChild(glow);
                addChild(bar);
                addChild(sprite);
            }

            adShown = true;
            changed = true;
        }

        return changed;
    }

    protected final void paintContent(GraphicsContext graphics) {
        paintChildren(graphics);
    }

    /**
     * Always returns true, so every key is consumed while this screen is up. The soft key is
     * matched on the raw code, and the other case on the mapped action.
     */
    public final boolean onKeyPress(int keyEvent) {
        int action = Platform.mapKey(keyEvent);
        if (keyEvent == Platform.softKeyRight) {
            onTransitionEnd();
            
        } else if (action == 8 && adSprite != null) {
            // Registering this screen as the listener routes the Wobbler's event to onActionEvent.
            Wobbler overlay = new Wobbler(1, adSprite.posX, adSprite.posY, 10, 0,4);
            overlay.setListener(this);
            adSprite.setOverlay(overlay);
        }
        return true;
    }

    public final boolean onKeyUp(int arg) { return true; }

    public final boolean onKeyDown(int arg) {
        return true;
    }

    /**
     * sparks is not cleared here; hasPendingTransition replaces it.
     */
    protected final void onHidden() {
        removeAllChildren();
        tileLayers = null;
        mapLayer = null;
        cloudLayer = null;
        skyLayer = null;
        groundLayer = null;
    }

    protected final void onShown() {}
    protected final void onHideStart() {}
    protected final void drawContent(GraphicsContext g) {}
    
    /**
     * Only Wobbler events count. When listener2 is set, a link string goes to it with event code
     * 259. The screen then closes whether or not a listener exists.
     */
    public final void onActionEvent(Ticker event) {
    	if (event instanceof Wobbler) {
    		if (listener2 != null) {
    			String url;
    			if (((String) null).equals("widget_ad_wow")) {
    				url = "http://www.game-ad.example/";
    			} else {
    				url = "http://sports.sina.com.cn/";
    			}
    			listener2.onWidgetEvent(this, 259, url, 0);
    		}
    		onTransitionEnd();
    	}
    }
}
