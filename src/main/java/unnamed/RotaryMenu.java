/*
 * Shows items on an arc of slot positions with the current item in the middle slot, its name in a
 * bar above the widget and an indicator near the bottom. Left and right start six OrbitSprite
 * children that turn the visible items one slot step; onTick removes each finished sprite and,
 * once the last is gone, commits the new current index and tells listener2 with event 260. Fire or
 * the left soft key either reports the current item with event 259 or, when updateItem gave it
 * sub-items, fills the MenuScreen popup with them and forwards that popup's own 259 event.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;

public final class RotaryMenu extends AbstractWidget implements WidgetListener {
    private ObjectList items;

    private int radius;
	private int angle;
    private TextMetrics textRenderer;
    private int popupWidth;
    
    private Picture selectedIcon;
    private Picture highlightIcon;
    private Picture[] ringIcons;
    
    private int currentIndex;
    /**
     * Holds an item id, not a list position, to select on the next show; -1 keeps the current
     * item.
     */
    private int pendingIndex;
    
    /**
     * Six x,y offsets from the arc centre: slots 0 to 4 are drawn, and slot 5 is only a starting
     * point for a sprite sliding in.
     */
    private int[][] slotOffsets;

    private CarouselView indicator;
    private MenuScreen popup;
    
    /**
     * Entry i of slideAnimations and of animSlots belong together, a sprite and the item index it
     * carries; animCount counts sprites still running and is 0 when idle.
     */
    private OrbitSprite[] slideAnimations;
    private int[] animSlots;
    private int animCount;
    
    private int animDirection;

    public RotaryMenu(int id, int x, int y, int size, int radius, int angle, TextMetrics textRenderer, int popupWidth, Picture selectedIcon, Picture highlightIcon, Picture[] ringIcons) {
        super(1, 0, x, y, size);

        this.radius = radius;
        this.angle = angle;
        this.textRenderer = textRenderer;
        this.popupWidth = popupWidth;
        
        currentIndex = 0;
        pendingIndex = -1;
        
        animCount = 0;

        items = new ObjectList();
        
        slotOffsets = new int[6][2];

        float[] src = new float[2];
        float[] dst = new float[2];
        for (int i = 0; i < 6; i++) {
            src[0] = 0f;
            src[1] = -radius;

            // Slot i turns by -90 + angle + i * (180 - 2 * angle) / 4 degrees; with angle 30 the
            // step is 30, giving -60, -30, 0, 30, 60 and 90, and slot 2 works out to exactly 0 for
            // every angle, so the centre slot lies at (0, -radius).
            ImageOps.rotatePointF(src, dst, 1f, 1f, -90 + angle + i * (180 - angle - angle) / 4);

            slotOffsets[i][0] = RandomHolder.round(dst[0]);
            slotOffsets[i][1] = RandomHolder.round(dst[1]);
        }
        // Slots 4 and 3 mirror slots 0 and 1 across the vertical axis
        for (int i = 0; i < 2; i++) {
            // Overwriting the computed values keeps the right side an exact mirror of the left,
            // whatever the rounding of each rotated point.
            slotOffsets[4 - i][0] = -slotOffsets[i][0];
            slotOffsets[4 - i][1] = slotOffsets[i][1];
        }

    	indicator = new CarouselView(0, true, 1, UiTheme.indicatorImage, false);
    	addChild(indicator);
    	indicator.setVisible(false);
    	
    	popup = new MenuScreen(textRenderer, popupWidth, null, null);
        popup.setListener(this);

        // With a null background this returns at once, so setBackground must be called again with
        // a real picture before the first paint, which reads highlightIcon.
        setBackground(null, null, null);
    }
    
    public final void setBackground(Picture carouselBg, Picture carouselSeparator, Picture[] popupBg) {
    	if (carouselBg == null)
    		return;
    	
    	ringIcons = popupBg;

        int carouselBgWidth = carouselBg.getWidth();
        int carouselBgHeight = carouselBg.getHeight(); 
        	
    	selectedIcon = new Picture(carouselBg);
    	// Side slots use a three-quarter copy with flip mode 2; a 64 by 48 background gives 48 by
    	// 36.
    	highlightIcon = new Picture(carouselBg).setSize(carouselBgWidth * 3 / 4, carouselBgHeight * 3 / 4).setFlipMode(2).applyTransforms();

		popup.setCursor(carouselSeparator, popupBg);
    }

	public final void addItem(int id, String label, Picture thumbnail) {
    	if (findItemIndex(id) != -1)
    		throw Exceptions.illegalArg;
    	
    	ThumbnailHolder node = new ThumbnailHolder(this, id, label, thumbnail, null);
        items.add(node);
    }

    /**
     * Appends a sub-item (id, label, picture) to the item's list, created on first use; an item
     * with such a list opens the popup on fire instead of reporting itself.
     */
    public final void updateItem(int id, int itemId, String itemLabel, Picture itemThumbnail) {
    	int index;
    	if ((index = findItemIndex(id)) == -1) 
    		throw Exceptions.illegalArg;

    	ThumbnailHolder node = (ThumbnailHolder)items.get(index);
    	if (ThumbnailHolder.getLoader(node) == null)
    		ThumbnailHolder.setLoader(node, new ObjectList());

        Object[] item = new Object[] { new Integer(itemId), itemLabel, itemThumbnail };
        ThumbnailHolder.getLoader(node).add(item);
    }
    
    public final void replaceItem(int oldId, int newId, String label, Picture thumbnail) {
    	int index;
    	// An unknown oldId returns before the equality check, so only a known id reused as its own
    	// replacement throws.
    	if ((index = findItemIndex(oldId)) == -1) return;
    	else if (oldId == newId) throw Exceptions.illegalArg;

    	ThumbnailHolder node = (ThumbnailHolder)items.get(index);
    	
    	ThumbnailHolder.setId(node, newId);
    	ThumbnailHolder.setName(node, label);
    	
        ThumbnailHolder.initImagesOf(node, thumbnail);
    }
    
    public final void clearItems() {
    	items.clear();

    	currentIndex = 0;
        pendingIndex = -1;

        animCount = 0;
    }

    /**
     * Returns the id of the item in the centre slot, the value sent with events 259 and 260.
     */
    public final int layoutText() {
    	return ThumbnailHolder.getId((ThumbnailHolder)items.get(currentIndex));
    }

    public final void setOpacityInternal(int itemId) {
    	pendingIndex = itemId;
    }
    
    public final void show(WidgetContainer2 buffer) {
    	// The id stays set, so every later show reselects that item; an id no longer present
    	// throws Exceptions.illegalArg.
    	if (pendingIndex != -1) {
    		int index;
    		if ((index = findItemIndex(pendingIndex)) == -1)
                throw Exceptions.illegalArg;

            cancelAnimations();
            currentIndex = index;
    	}

    	setTransitions(
    			new SplineMotion(1, 2, posX, posY, posX, DisplayManager.getHeight() - getHeight(), 4, 0f, (DisplayManager.getHeight() - getHeight() - posY) * .4f), null, 
	    		null, 0, null);
    	super.attachTo(buffer, false, false);
    }
    
    /**
     * true installs a hide transition that moves the widget down to the screen height; false drops
     * it and places the widget at the screen height at once. Either way onTransitionEnd runs next.
     */
    private void setPopupVisible(boolean visible) {
		if (!popup.isIdle())
    		popup.setAnimating(visible);
		if (visible)
    		setHideTransitions(new SplineMotion(1, 1, posX, posY, posX, DisplayManager.getHeight(), 4, 0f, 0f), null, null, 0, null);
		else {
			setHideTransitions(null, null, null, 0, null);
	        posY = DisplayManager.getHeight();
		}
		super.onTransitionEnd();
    }

    protected final boolean hasPendingTransition() {
        cancelAnimations();
        return false;
    }
    
    protected final boolean onTick() {
        boolean changed = false;

        if (animCount > 0) {
        	for (int i = 0; i < slideAnimations.length; i++) {
        		// A finished sprite's entry becomes null, so paintContent draws its item at the
        		// fixed slot i until the others finish.
        		if (slideAnimations[i] != null && slideAnimations[i].isDone()) {
                    removeChild(slideAnimations[i]);
                    slideAnimations[i] = null;
                    
        			animCount--;
        		}
        	}

        	if (animCount == 0) {
                // The move is committed only after all six sprites end, so the centre item and its
                // name change once per step.
                int prevIndex = currentIndex;

                if (animDirection == 0)
                	currentIndex = wrapIndex(currentIndex + 1);
                else if (animDirection == 1)
                	currentIndex = wrapIndex(currentIndex - 1);

                if (prevIndex != currentIndex && listener2 != null)
                	listener2.onWidgetEvent(this, 260, null, layoutText());
            	
                cancelAnimations();
                
                slideAnimations = null;
                animSlots = null;
        	}
        	changed = true;
        }
        return changed;
    }
    
    protected final void paintContent(GraphicsContext g) {
    	int hCenter = width / 2;
    	// Offsets are taken from a centre radius below the middle, so slot 2 at (0, -radius) lands
    	// at height / 2 less half the side-slot picture height.
    	int vCenter = radius + height / 2 - highlightIcon.getHeight() / 2;

        if (animCount == 0) {
	    	for (int i = 0; i < 5; i++) {
	    		int slotIndex;
	
	    		// Positions that wrap back onto the current item are skipped, so with a single
	    		// item only the centre slot is drawn.
	    		if ((slotIndex = wrapIndex((currentIndex - 2) + i)) != currentIndex) {
	    			highlightIcon.draw(g, hCenter + slotOffsets[i][0], vCenter + slotOffsets[i][1], Graphics.VCENTER|Graphics.HCENTER);
	
	    			ThumbnailHolder node = (ThumbnailHolder)items.get(slotIndex);
	    			ThumbnailHolder.getThumbnail(node).draw(g, hCenter + slotOffsets[i][0], vCenter + slotOffsets[i][1], Graphics.VCENTER|Graphics.HCENTER);
	    		}
	    	}
	
    		selectedIcon.draw(g, hCenter + slotOffsets[2][0], vCenter + slotOffsets[2][1], Graphics.VCENTER|Graphics.HCENTER);

    		ThumbnailHolder node = (ThumbnailHolder)items.get(currentIndex);
    		ThumbnailHolder.getOriginalImage(node).draw(g, hCenter + slotOffsets[2][0], vCenter + slotOffsets[2][1], Graphics.VCENTER|Graphics.HCENTER);
        }
        else if (animCount > 0) {
        	for (int i = 0; i < slideAnimations.length; i++) {
        		int thumbIndex = animSlots[i];
	           
        		ThumbnailHolder node = (ThumbnailHolder)items.get(thumbIndex);
        		
        		if (slideAnimations[i] == null) {
            		highlightIcon.draw(g, hCenter + slotOffsets[i][0], vCenter + slotOffsets[i][1], Graphics.VCENTER|Graphics.HCENTER);
            		ThumbnailHolder.getThumbnail(node).draw(g, hCenter + slotOffsets[i][0], vCenter + slotOffsets[i][1], Graphics.VCENTER|Graphics.HCENTER);
        		}
        		else {
            		highlightIcon.draw(g, hCenter + slideAnimations[i].getCurrentX(), vCenter + slideAnimations[i].getCurrentY(), Graphics.VCENTER|Graphics.HCENTER);
            		ThumbnailHolder.getThumbnail(node).draw(g, hCenter + slideAnimations[i].getCurrentX(), vCenter + slideAnimations[i].getCurrentY(), Graphics.VCENTER|Graphics.HCENTER);
        		}
        	}
        }
        
    	ThumbnailHolder node = (ThumbnailHolder)items.get(currentIndex);
    	if (textRenderer != null && ThumbnailHolder.getName(node) != null) {
            int textWidth = textRenderer.stringWidth(ThumbnailHolder.getName(node)) + 40;
            
            // The name bar sits at y -25, above the widget's own top edge, and is 40 pixels wider
            // than the text.
            WebUtils.drawThreePatch(g, hCenter - textWidth / 2, -25 - ringIcons[0].getHeight() / 2, textWidth, ringIcons, true);
            
            g.setColor(popupWidth);
    	    
            textRenderer.drawString2(g, ThumbnailHolder.getName(node), hCenter, -25, Graphics.VCENTER|Graphics.HCENTER);
    	}    

    	super.paintChildren(g);
    }

    public final boolean onKeyPress(int key) {
    	if (super.onKeyPress(key))
    		return true;

		int action = Platform.getGameAction2(key);
		if (key == Platform.softKeyRight) {
			setPopupVisible(true);
        }
        else {
        	if (action == Canvas.LEFT || action == Canvas.RIGHT) {
    		    // Removes the running sprites; if a slide was still going, its index change is
    		    // committed here at once, so a quick second press carries on from where the first
    		    // would have ended.
    		    cancelAnimations();

                if (animCount > 0) {
                    animCount = 0;

                    int prevIndex = currentIndex;

                    if (animDirection == 0)
                    	currentIndex = wrapIndex(currentIndex + 1);
                    else if (animDirection == 1)
                    	currentIndex = wrapIndex(currentIndex - 1);

                    if (prevIndex != currentIndex && listener2 != null)
                    	listener2.onWidgetEvent(this, 260, null, layoutText());
                	
                    slideAnimations = null;
                    animSlots = null;
                }

                // Right uses offset 0 and carries items currentIndex - 2 to + 3, each sprite
                // starting at its own slot; left uses offset -1, carrying items currentIndex - 3
                // to + 2, each starting one slot earlier. With five items, current 2 and a right
                // press, animSlots is 0, 1, 2, 3, 4, 0 and the last sprite enters from slot 5.
                animDirection = action == Canvas.RIGHT ? 0 : 1;
        		int index = action == Canvas.RIGHT ? 0 : -1;
                animCount = 6; 
                animSlots = new int[animCount];
                slideAnimations = new OrbitSprite[animCount];
                for (int i = 0; i < animCount; i++) {
                    int slotIndex = wrapIndex((currentIndex - 2) + i + index);
                    animSlots[i] = slotIndex;

                    // The sprite entering from the edge starts at the hidden sixth slot
                    if (action == Canvas.RIGHT && i == animCount - 1) {
                        slideAnimations[i] = new OrbitSprite(1, slotOffsets[5][0], slotOffsets[5][1], 0, 0, 2, -(180 - angle - angle) / 4);
                    }
                    else if (action == Canvas.LEFT && i == 0) {
                        slideAnimations[i] = new OrbitSprite(1, -slotOffsets[5][0], slotOffsets[5][1], 0, 0, 2, (180 - angle - angle) / 4);
                    }
                    else {
                        slideAnimations[i] = new OrbitSprite(1, slotOffsets[i + index][0], slotOffsets[i + index][1], 0, 0, 2, (action == Canvas.RIGHT ? -1 : 1) * (180 - angle - angle) / 4);
                    }
                    addChild(slideAnimations[i]);
                }

            	indicator.setSelectedIndex(wrapIndex(currentIndex + (action == Canvas.RIGHT ? 1 : -1)));
        	}
        	else if (action == Canvas.FIRE || key == Platform.softKeyLeft) {
        		// Ignored while a slide runs, so the reported id always matches the item shown in
        		// the centre.
        		if (animCount == 0) {
            		ThumbnailHolder node = (ThumbnailHolder)items.get(currentIndex);
    	            if (ThumbnailHolder.getLoader(node) == null) {
    	            	setPopupVisible(false);

    	            	if (listener2 != null)
	    	            	listener2.onWidgetEvent(this, 259, null, layoutText());
    	            }
    	            else {
    	                // Rebuilds the popup from the sub-items in the order updateItem added
    	                // them, centred horizontally with its top at this widget's vertical
    	                // middle.
    	                popup.reset2();
    	                
    	                Object[] item;
	    	            for (int i = 0; i < ThumbnailHolder.getLoader(node).size(); i++) {
		    	            item = (Object[])ThumbnailHolder.getLoader(node).get(i);
		    	            popup.addItem(((Integer)item[0]).intValue(), (String)item[1], (Picture)item[2]);
	    	            }

    	            	popup.posX = (width - popup.getWidth()) / 2;
    	            	popup.posY = getY() + height / 2;

                        popup.attachTo(getBuffer(), false, false);
    	            }
    			}
        	}
        }
        // Every key ends up consumed, including ones that did nothing.
        return true;
    }
    
    /**
     * Keys other than left and right are consumed here. Left and right repeat through onKeyPress.
     */
    public final boolean onKeyDown(int key) {
    	boolean handled;
        if (handled = super.onKeyDown(key)) return true;
        
		int action;
		if ((action = Platform.getGameAction2(key)) != Canvas.LEFT && action != Canvas.RIGHT)
            return true;
		
        return onKeyPress(key);
    }
    
	public final boolean onKeyUp(int key) {
		return true;
	}
	
	public final void onWidgetEvent(Widget source, int eventType, Object data, int value) {
     	// Only event 259 from the popup is handled; it forwards the popup's layoutText() value in
     	// place of this widget's own.
     	if (source == popup && eventType == 259) {
			setPopupVisible(false);

        	if (listener2 != null)
            	listener2.onWidgetEvent(this, 259, null, popup.layoutText());
        }
    }
	
	protected final void onShown() {
		indicator.setItemCount(items.size());
    	indicator.setSelectedIndex(currentIndex);
    	indicator.posX = (width - indicator.getWidth()) / 2;
    	indicator.posY = height - indicator.getHeight() - 5;
    	indicator.setVisible(true);
	}
	
	protected final void onHideStart() {
		cancelAnimations();
		indicator.setVisible(false);			
	}
	
	protected final void onHidden() {
	}
	
	protected final void drawContent(GraphicsContext g) {
	}
	
	/**
	 * Wraps any number of laps either way, so even a list of one or two items maps every index
	 * back into range.
	 */
	private int wrapIndex(int index) {
		int value = index;
		int size = items.size();
        if (size > 0) {
        	value %= size;
        	if (value < 0)
        		value += size;
        }
        
        return value;
	}

	private int findItemIndex(int id) {
    	int index = -1;
        for (int i = 0; i < items.size(); i++) {
        	if (ThumbnailHolder.getId((ThumbnailHolder)items.get(i)) == id) {
             	index = i;
                break;
            }
        }
        return index;
	}
	
	/**
	 * Only the children are removed; the arrays and animCount stay for the caller to reset, which
	 * lets onKeyPress commit an interrupted slide.
	 */
	private void cancelAnimations() {
        if (slideAnimations != null) {
        	for (int i = 0; i < slideAnimations.length; i++)
                removeChild(slideAnimations[i]);
        }
	}
}
