/*
 * A modal two-button popup with a wrapped, scrolling message and an optional check row. create
 * wraps the text and grows the height, then centres the popup 20 pixels above the screen bottom
 * and attaches it to the current screen. selected is -1 while the check row or nothing has focus;
 * otherwise it is okIndex or cancelIndex. Every key handler returns true, so no key passes
 * through.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;

public final class PopupDialog extends AbstractWidget{

	private ScrollingLabel titleField;
	private ScrollingLabel hintField;
	private static final Picture[] bgSlices;
	private static final Picture buttonImage = Picture.loadImage("/theme/qpopup_button.png");
	/**
	 * The same button image at alpha 110, drawn for buttons without focus.
	 */
	private static final Picture dimButtonImage = (new Picture(buttonImage)).setAlpha(110).applyTransforms();
	private TextMetrics font = UiTheme.tileSlot1Mode8;
	private int okIndex;
	private int cancelIndex;
	private String okLabel;
	private String cancelLabel;
	private int selected;
	private boolean toggled;
	
	static{
		
		// Splits the background into three equal horizontal strips for drawThreePatch; a 30-pixel
		// image gives strips 10 high, and rows left over by the division are dropped.
		bgSlices = new Picture[3];
		Picture picture = Picture.loadImage("/theme/qpopup_bg.png");
		int i = picture.getHeight() / 3;
		bgSlices[0] = Picture.cropImage(picture, 0, 0, picture.getWidth(), i, 0);
		bgSlices[1] = Picture.cropImage(picture, 0, i, picture.getWidth(), i, 0);
		bgSlices[2] = Picture.cropImage(picture, 0, i + i, picture.getWidth(), i, 0); 
        
	}
	
	/**
	 * Base size is the background width by 72; create adds to the height.
	 */
	private PopupDialog()
	{
		super(1, 0, 0, 0, 0, true);
		disableClipping(false);
		setSize(bgSlices[0].getWidth(), 72);
        
		titleField = new ScrollingLabel(1, 7, 8, width - 7 - 7, 42, false, null, null, null, font, 1, 2, 0, 0, 0);
        titleField.setOffset(0xffffff);
		titleField.setScrollDelay(30);
		addChild(titleField);
		selected = -1;
		toggled = false;
	}
	
	/**
	 * s is the message, s1 and s2 the button labels, k the first selection and s3 the optional
	 * check row text. The check row is as wide as its text, at most the dialog width minus 39, and
	 * is centred below the title.
	 */
	public static PopupDialog create(String s, int i, String s1, int j, String s2, int k, WidgetListener widgetlistener, String s3, boolean flag){
		
		PopupDialog popupdialog = new PopupDialog();
		popupdialog.setListener(widgetlistener);
		ObjectList arraylist = TextUtil.lineRanges(popupdialog.font, s, popupdialog.titleField.getWidth(), -1);
		popupdialog.titleField.setListModel(arraylist);
		
		popupdialog.okIndex = 1;
		popupdialog.cancelIndex = 2;
		
		popupdialog.okLabel = s1; 
		popupdialog.cancelLabel = s2;
		popupdialog.selected = k;
		if(s3 != null){
			popupdialog.toggled = false;
			int i1 = popupdialog.getWidth() - 32 - 7;
			int j1 = popupdialog.font.stringWidth(s3);
			popupdialog.hintField = new ScrollingLabel(1, 0, popupdialog.titleField.posY + popupdialog.titleField.getHeight() + 2, Math.min(i1, j1), popupdialog.font.getWidth(), true, s3, null, null, popupdialog.font, 0, 2, 0, 0, 0);
			popupdialog.hintField.posX = (popupdialog.getWidth() - popupdialog.hintField.getWidth()) / 2;
			popupdialog.hintField.setOffset(0x9c9c9c);
			popupdialog.hintField.setScrollDelay(30);
			popupdialog.addChild(popupdialog.hintField);
			// With a check row the height grows by the font's getWidth() value plus 16, without
			// one by that value plus 6.
			popupdialog.setSize(popupdialog.getWidth(), popupdialog.getHeight() + popupdialog.font.getWidth() + 16);
		}else{
			popupdialog.setSize(popupdialog.getWidth(), popupdialog.getHeight() + popupdialog.font.getWidth() + 6);
		}
		
		int ai[] = {
		(DisplayManager.getWidth() - popupdialog.getWidth()) / 2, DisplayManager.getHeight() - popupdialog.getHeight() - 20, 0x1024
		};
		popupdialog.setAnimatedPosition(0x1002, ai);
		popupdialog.attachTo(DisplayManager.getCurrentScreen(), false, false);
		return popupdialog;
	}
	
	public final int getSelected(){
		return selected;
	}
	
	public final boolean isToggled(){
		return toggled;
	}
	
	protected final boolean hasPendingTransition(){
		return false;
	}
	
	/**
	 * Fire toggles the box while the check row has focus and otherwise closes through
	 * onTransitionEnd; the right soft key closes with selected at -1. Codes 6 and 1 move focus
	 * from the check row to OK and back, dimming the row text while a button has focus. Codes 2
	 * and 5 pick OK or cancel only after a button has focus.
	 */
	public final boolean onKeyPress(int i){
		
		int j = Platform.getGameAction2(i);
		if(i == Platform.softKeyRight){
			selected = -1;
			onTransitionEnd();
		}else if(j == 8){
			if(hintField != null && selected == -1){
				toggled = !toggled;
			}else{
				onTransitionEnd();
			}
		}else if(j != 2 && j != 5){
			if((j == 1 || j == 6) && hintField != null){
				if(selected == -1 && j == 6){
					selected = okIndex;
					hintField.setOffset(0x9c9c9c);
				}else if(selected != -1 && j == 1){
					selected = -1;
					hintField.setOffset(0xffffff);
				}
			}
		}else if(selected != -1){
			selected = j == 2 ? okIndex : cancelIndex;
		}
		
		return true;
	}
	
	public final boolean onKeyDown(int i){
		return true;
	}
	
	public final boolean onKeyUp(int i){
		return true;
	}
	
	protected final void drawContent(GraphicsContext g){
	}
	
	/**
	 * The check icon uses the check-box pictures while the row has focus and the ToggleButton
	 * icons otherwise. The focused button gets the full image and white text, and the other gets
	 * the dimmed copy and grey text.
	 */
	protected final void paintContent(GraphicsContext g){
		
		 WebUtils.drawThreePatch(g, 0, 0, height, bgSlices, false);
         paintChild(g, titleField);
        
         if(hintField != null){
            paintChild(g, hintField);
            Picture _img;
            
            if(selected == -1){
                _img = toggled ? UiTheme.checkOn : UiTheme.checkOff;
            }else{
                _img = toggled ? ToggleButton.normalIcon : ToggleButton.selectedIcon;
            }
            
            _img.draw(g, (hintField.posX - 10), (hintField.posY + hintField.getHeight() / 2), 3); 
        } 
		
		Picture img;
		int i = buttonImage.getWidth();
		int j = buttonImage.getHeight();
		img = selected != -1 && selected == okIndex ? buttonImage : dimButtonImage;
		img.draw(g, 7, height - 4, 36);
		g.setColor(selected != -1 && selected == okIndex ? 0xffffff : 0x9c9c9c);
		font.drawString2(g, okLabel, 7 + i / 2, height - 4 - j / 2, 3);
		img = selected != -1 && selected == cancelIndex ? buttonImage : dimButtonImage;
		img.draw(g, width - 7, height - 4, 40);
		g.setColor(selected != -1 && selected == cancelIndex ? 0xffffff : 0x9c9c9c);
		font.drawString2(g, cancelLabel, (width - 7) - i / 2, height - 4 - j / 2, 3);
		
        
	}
	
	protected final void onShown(){
	}
	
	protected final void onHideStart(){
	}
	
	protected final void onHidden(){
	}
	
	
}
