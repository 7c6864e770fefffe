package com.pellanex.xbrowser;

import unnamed.AbstractWidget;
import unnamed.DisplayManager;
import unnamed.GraphicsContext;
import unnamed.Picture;

// Popup in the bottom-right corner showing the current tab number and the tab count as "N/M".
final class TabCounterPopup extends AbstractWidget
{
	private final TabBrowserScreen owner;
	private Picture tabInfoImage;
	private String counterText;

	/**
	 * @param tabIndex       zero-based current tab index
	 * @param tabCount       total tab count
	 */
	TabCounterPopup(TabBrowserScreen owner, int tabIndex, int tabCount)
	{
		super(1, 0, 0, 0, 0, false);

		this.owner = owner;
		tabInfoImage = Picture.loadImage("/page/tabinfo.png");
		// Shown one-based, so tabIndex 0 with 3 tabs reads "1/3".
		counterText = Integer.toString(tabIndex + 1) + "/" + Integer.toString(tabCount);

		setBackgroundImage(tabInfoImage);
		setSize(tabInfoImage.getWidth(), tabInfoImage.getHeight());

		// Anchored to the bottom-right corner by subtracting the image size from the display size.
		posX = DisplayManager.getWidth() - width;
		posY = DisplayManager.getHeight() - height;
		// The popup fades out after 5000 ms.
		setFade(true, 5000L);
	}

	@Override
	protected boolean hasPendingTransition()
	{
		return false;
	}

	@Override
	protected void drawContent(GraphicsContext g)
	{
		g.setColor(0x00FFFFFF);
		UiTheme.tileSlot0Mode8.drawString2(g, counterText, 0x0F, 0x12, 3);
	}

	@Override
	protected void onShown()
	{
	}

	@Override
	protected void onHideStart()
	{
	}

	@Override
	protected void onHidden()
	{
	}

	// Attaches the popup to the owner's screen once it has a width.
	static void dismissIfExpired(TabCounterPopup popup)
	{
		// width stays 0 until setSize has run with the loaded image's size.
		if(popup.width > 0)
			popup.attachTo(popup.owner.app, false, false);
	}

	TabCounterPopup(TabBrowserScreen owner, int tabIndex, int tabCount, EmptyMarker2 marker)
	{
		this(owner, tabIndex, tabCount);
	}
}
