/*
 * Draws a collapsible group header with a plus or minus toggle and a label built from the texts of
 * the widgets it owns. Widgets passed to addContent are hidden and collected. Pressing fire or the
 * 5 key flips the expanded flag, shows or hides every collected widget to match, and tells
 * listener2 with event 12290, value 1 when expanded and -1 when collapsed. childrenHeight records
 * how far the owned widgets reach below the header.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;

public final class ExpandableItem extends WidgetContainer implements KeyHandler, Selectable {
	private String text;
	private TextMetrics renderer;
	private static int sequence = 0;
	private static int toggleSize = 18;
	private static int textInset = 12;
    private static int padding = 5;
    
    private static Picture[] expandedIcons;
	
	private ObjectList children3;
	private boolean highlighted;
	private boolean expanded;
	private boolean textFull;
	
	private int childrenHeight;

    static {
    	if (UiTheme.expandGroupFrames != null) {
    		if (expandedIcons == null)
    			expandedIcons = new Picture[3];
    		
		    TintEffect tint = new TintEffect(1, 0, 10);
		    for (int i = 0; i < 3; i++) {
		    	tint.setSource(UiTheme.expandGroupFrames[i]);
                expandedIcons[i] = tint.getCache();
		    }
    	}
    }

    public ExpandableItem(int width, TextMetrics renderer) {
		super(0, 0, 0, 0, 0);
		
		children3 = null;

		highlighted = false;
		
		expanded = false;
		textFull = false;
		childrenHeight = 0;
		
		this.renderer = renderer;
		setSize(width, renderer.getWidth() + padding + padding);
	}
	
	final void addContent(Widget widget, String text) {
		widget.setVisible(false);

		if (children3 == null)
			children3 = new ObjectList();
		children3.add(widget);

		// Stop appending once the ellipsized label no longer changes
		if (!textFull && text != null) {
			if (this.text == null)
				this.text = TextUtil.ellipsize(renderer, text, width - toggleSize - textInset, "..");
			else {
				String prevText = this.text;
				// The label area is the width less 18 for the toggle and 12 of inset, so a
				// 200-pixel item cuts its label to 170 pixels.
				this.text = TextUtil.ellipsize(renderer, this.text + ' ' + text, width - toggleSize - textInset, "..");
				if (prevText.equals(this.text)) textFull = true;
			}
		}
		
		// Measured from the header's bottom edge to the new widget's bottom edge and overwritten
		// on each call, so the last added widget decides it: a header at posY 100 with height 30
		// and a widget at 140 with height 20 give 140 + 20 - 130 = 30.
		childrenHeight = widget.posY + widget.getHeight() - (posY + height);
	}
	
	final Widget lastChild() {
		return children3.size() > 0 ? (Widget)children3.get(children3.size() - 1) : null;
	}
	
	final int getChildrenHeight() {
		return childrenHeight;
	}
	
	final void setChildrenHeight(int h) {
		childrenHeight = h;
	}
	
	final boolean isExpanded() {
		return expanded;
	}

	protected final void paintContent(GraphicsContext g) {
		WebUtils.drawThreePatch(g, 0, (height - UiTheme.expandGroupFrames[0].getHeight()) / 2, width, 
				(highlighted ? expandedIcons : UiTheme.expandGroupFrames), true);

		if (text != null) {
			g.setColor(0);
			UiTheme.tileSlot0Mode8.drawChar2(g, (expanded ? '-' : '+'), toggleSize / 2, height / 2, Graphics.VCENTER|Graphics.HCENTER);
			renderer.drawString2(g, text, toggleSize, height / 2, Graphics.VCENTER|Graphics.LEFT);
		}
	}
	
	public final String getLabel() {
		return text;
	}

	public final void setSelected(boolean highlighted) {
        this.highlighted = highlighted;
	}
	
    public final boolean onKeyPress(int key) {
    	boolean handled = false;

    	int action;
    	if ((action = Platform.mapKey(key)) == Canvas.FIRE || key == Canvas.KEY_NUM5) {
    		expanded = !expanded;
    		
	        for (int i = 0; i < children3.size(); i++)
	        	((Widget)children3.get(i)).setVisible(expanded);

	    	if (listener2 != null)
	    		listener2.onWidgetEvent(this, 12290, null, expanded ? 1 : -1);

	    	handled = true;
    	}
    	return handled;
    }
    
    public final boolean onKeyUp(int key) {
        return false;
    }
    
	public final boolean onKeyDown(int key) {
		return false;
	}
}
