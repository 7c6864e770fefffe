/*
 * Draws a full-width bar 36 pixels tall at the top of the screen: a tiled background picture, a
 * white centred title and optional left and right arrow icons with labels. Both arrows move
 * together through arrowEffect, a SplineMotion child whose current x pushes the left arrow left
 * and the right arrow right by the same amount. slideOut hides the bar, optionally sliding it up
 * past the top edge; show puts it back at y 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.pellanex.xbrowser.UiTheme;

public final class TitleBar2 extends AbstractWidget {
    private Picture image;

    private Picture leftIcon;
    private Picture rightIcon;
    private TextMetrics textRenderer;
    
    private String title;
    private String leftLabel;
    private String rightLabel;

    private SplineMotion arrowEffect;
    private SplineMotion slideEffect;

    public TitleBar2(TextMetrics textRenderer) {
    	super(1, 0, 0, 0, 0, false);

        title = "";

    	this.textRenderer = textRenderer;

        setSize(DisplayManager.getWidth(), 36);
        posY = 0;
    }
    
    public final void setImage(Picture image) {
    	// Taller images keep only their bottom part
    	if (image.getHeight() > height)
        	this.image = Picture.cropImage(image, 0, image.getHeight() - height, image.getWidth(), height, 0);
        else
        	this.image = image;
    }
    
    public final void setTitle(String title) {
        // Leaves 8 pixels on each side for the cut title.
        this.title = TextUtil.ellipsize(textRenderer, title, width - 16, "..");
    }

    public final void setButtons(boolean left, String leftLabel, boolean right, String rightLabel) {
	
    	// Removing the old pulse first keeps repeated calls from stacking SplineMotion children.
    	if (arrowEffect != null) {
    		removeChild(arrowEffect);
    		arrowEffect = null;
    	}
    
    	leftIcon = null;
    	rightIcon = null;

    	Picture icons = null;
    	if (left || right) {
	    	// Both arrows come from this one picture: the left is a full-size copy with transform
	    	// 2, the right is used as loaded.
	    	icons = Picture.loadImage("/settings/icon_next.png");
	
	    	arrowEffect = new SplineMotion(5, 1, 0, 0, 0, 0, 7, 1.5f, 0f);
	        arrowEffect.start(true);
	    	addChild(arrowEffect);
    	}

        if (left) {
        	leftIcon = Picture.cropImage(icons, 0, 0, icons.getWidth(), icons.getHeight(), 2);
		}
        if (right) {
        	rightIcon = icons; 
        }

        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
    }

    public final void paint(GraphicsContext g, int x, int y, Picture image) {
    	Picture img = this.image;
    	// A picture other than the stored one is cropped again on every paint, by the same
    	// bottom-part rule as setImage.
    	if (this.image != image) {
		    if (image.getHeight() > height)
		    	img = Picture.cropImage(image, 0, image.getHeight() - height, image.getWidth(), height, 0);
	        else
	        	img = image;
    	}

    	GraphicsUtil.tileImage(g, x, y, width, height, img); 
    
        // With the 36-pixel height the title and icons centre on y + 15.
        int baseline = y + (height / 2) - 3;

        if (title != null) {
    		g.setColor(0xFFFFFF);
 		    textRenderer.drawString2(g, title, x + width / 2, baseline, Graphics.VCENTER|Graphics.HCENTER);
   	    }
    
        if (leftIcon != null) {
            // Icon centres sit 8 pixels in from each edge and move outward by arrowEffect's
            // current x; each label starts 8 pixels inward from its icon centre.
            final int leftPadding = 8 - (arrowEffect == null ? 0 : arrowEffect.getCurrentX());

            leftIcon.draw(g, leftPadding, baseline, Graphics.VCENTER|Graphics.HCENTER);

            if (leftLabel != null)
            	UiTheme.tileSlot0Mode8.drawString2(g, leftLabel, leftPadding + 8, baseline, Graphics.VCENTER|Graphics.LEFT);
        }

        if (rightIcon != null) {
    	    int rightPadding = width - 8 + (arrowEffect == null ? 0 : arrowEffect.getCurrentX());
    	    
            rightIcon.draw(g, rightPadding, baseline, Graphics.VCENTER|Graphics.HCENTER);

            if (rightLabel != null)
            	UiTheme.tileSlot0Mode8.drawString2(g, rightLabel, rightPadding - 8, baseline, Graphics.VCENTER|Graphics.RIGHT);
        }
    }

    public final void show(WidgetContainer2 buffer, boolean animate) {
        // The animate flag is not used; the bar reappears at y 0 without a transition.
        slideEffect = null;

        posY = 0;
        
        super.setTransitions(null, null, null, 0, null);
        super.attachTo(buffer, false, false);
    }
    
    public final void slideOut(boolean animate) {
    	slideEffect = null;
        
        if (animate) {
        	// Targets -height; from y 0 with height 36 the end is -36 and the last argument is -9.
        	slideEffect = new SplineMotion(1, 2, 0, posY, 0, -height, 10, 0f, (-height - posY) * .25f);
        	super.setHideTransitions(slideEffect, null, null, 0, null);
        }
        else {
            super.setHideTransitions(null, null, null, 0, null);
        }
        super.onTransitionEnd();
    }
    
    protected final void onHidden() {
	}
	
    protected final boolean hasPendingTransition() {
		return false;
	}
    
    protected final void drawContent(GraphicsContext g) {
    }
    
    protected final void onShown() {
	}
	
    protected final void onHideStart() {
    }
    
    protected final boolean onTick() {
    	return false;
    }
    
    protected final void paintContent(GraphicsContext g) {
    	paint(g, 0, 0, image); 
    }
}
