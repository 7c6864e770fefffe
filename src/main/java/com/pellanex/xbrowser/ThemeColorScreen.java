/*
 * Lets the user pick a theme colour from two four-colour palettes or from red, green and blue
 * sliders, shown over a sliding preview panel. The constructor loads every image and builds the
 * widgets. onShow lays them out and adds them in a fixed order that selectTube relies on, and
 * seeds each slider from one byte of UiTheme.themeIndex. Key presses move a single selection
 * across five widgets, and the right soft key hides them and slides the preview back. onHide drops
 * every image and widget reference and asks XBrowser to clean up the previous screen.
 */
package com.pellanex.xbrowser;

import unnamed.ActionBar;
import unnamed.DisplayManager;
import unnamed.Picture;
import unnamed.Platform;
import unnamed.Widget;
import unnamed.WidgetContainer2;

public final class ThemeColorScreen extends WidgetContainer2
{
	private Picture palette1Image = Picture.loadImage("/settings/theme_color/palette1.png"),
		palette2Image = Picture.loadImage("/settings/theme_color/palette2.png"),
		paletteSelectorImage = Picture.loadImage("/settings/theme_color/palette_selector.png"),
		palette1LabelImage = Picture.loadImage("/settings/theme_color/palette1_label.png"),
		palette2LabelImage = Picture.loadImage("/settings/theme_color/palette2_label.png"),
		tubeImage = Picture.loadImage("/settings/theme_color/tube.png"),
		tubeBottomImage = Picture.loadImage("/settings/theme_color/tube_bottom.png"),
		redTubeImage = Picture.loadImage("/settings/theme_color/red_tube.png"),
		redTubeTopImage = Picture.loadImage("/settings/theme_color/red_tube_top.png"),
		greenTubeImage = Picture.loadImage("/settings/theme_color/green_tube.png"),
		greenTubeTopImage = Picture.loadImage("/settings/theme_color/green_tube_top.png"),
		blueTubeImage = Picture.loadImage("/settings/theme_color/blue_tube.png"),
		blueTubeTopImage = Picture.loadImage("/settings/theme_color/blue_tube_top.png"),
		bgMask1Image = Picture.loadImage("/settings/theme_color/bg_mask1.png"),
		bgMask2Image = Picture.loadImage("/settings/theme_color/bg_mask2.png");

	/**
	 * Entries are 0x00RRGGBB values, so the top byte is zero in each.
	 */
	private static final int[] palette1Colors =
	{
		0x00f21e32,
		0x00ff5a32,
		0x00ff9600,
		0x008cc823
	};

	private static final int[] palette2Colors =
	{
		0x000ab9d7,
		0x002579da,
		0x00b464d2,
		0x00ff5aa0
	};

	private SlidePanel previewPanel;
	private ColorPicker palette1Panel, palette2Panel;
	private ColorSlider[] tubes;
	/**
	 * Position among the five selectable widgets: 0 is palette1Panel, 1 to 3 are the red, green
	 * and blue sliders, and 4 is palette2Panel. After onShow it is -1, meaning nothing is
	 * expanded.
	 */
	private int selectedIndex;

	public ThemeColorScreen(Picture fromImage, Picture toImage)
	{
		super(30);
		super.setEnabled(false);

		// A mask narrower than the display is replaced by a copy scaled to the display width,
		// keeping its height, so it spans the full screen.
		if(bgMask1Image.getWidth() < DisplayManager.getWidth())
			bgMask1Image = new Picture(bgMask1Image).setSize(DisplayManager.getWidth(), bgMask1Image.getHeight()).applyTransforms();

		previewPanel = new SlidePanel(this, fromImage, toImage);
		palette1Panel = new ColorPicker(this, palette1Image, paletteSelectorImage, palette1LabelImage, palette1Colors);
		palette2Panel = new ColorPicker(this, palette2Image, paletteSelectorImage, palette2LabelImage, palette2Colors);

		// The red, green, blue order matches the byte shifts used in onShow.
		tubes = new ColorSlider[3];
		tubes[0] = new ColorSlider(this, redTubeImage, redTubeTopImage);
		tubes[1] = new ColorSlider(this, greenTubeImage, greenTubeTopImage);
		tubes[2] = new ColorSlider(this, blueTubeImage, blueTubeTopImage);
	}

	public final void onShow()
	{
		setBackground(Picture.loadImage("/theme/bg2.png"), 4098);

		SlidePanel.startSlide(previewPanel, false);
		addWidget(previewPanel);

		ColorPicker.setExpanded(palette1Panel, false, false);
		ColorPicker.setExpanded(palette2Panel, false, false);

		palette1Panel.setVisible(false);
		palette2Panel.setVisible(false);

		palette1Panel.posX = 4;
		palette1Panel.posY = 20;
		// Right-aligns the second palette with the same 4-pixel margin as the first. On a
		// 240-pixel display with a 100-pixel panel, posX is 136.
		palette2Panel.posX= DisplayManager.getWidth() - 4 - palette2Panel.getWidth();
		palette2Panel.posY = 20;

		// The add order fixes the widget indices: preview 0, palette1 1, sliders 2 to 4, palette2
		// 5. This is why selectTube reads getWidget(index + 1).
		addWidget(palette1Panel);

		for(int i = 0; i < 3; i++)
		{
			tubes[i].posX = 27 + (i * 48);
			tubes[i].posY = 120;
			// Slider i takes byte 2 - i of themeIndex. For 0x00FF5A32, red gets 0xFF (255), green
			// 0x5A (90) and blue 0x32 (50). The sliders sit at x 27, 75 and 123.
			ColorSlider.setValue(tubes[i], (UiTheme.themeIndex >> (8 * (2 - i))) & 0xFF);
			tubes[i].setVisible(false);
			addWidget(tubes[i]);
		}
		addWidget(palette2Panel);
		// With -1, the first key with action 5 selects index 0. Action 2 does nothing until
		// something is selected.
		selectedIndex = -1;
		UiTheme.menuHandler.show(this, null, ActionBar.closeIcon);
	}

	public final void onHide()
	{
		// Releases every image and widget so they can be collected; after this the static getters
		// return null.
		palette1Image = palette2Image = null;
		paletteSelectorImage = null;
		palette1LabelImage = palette2LabelImage = null;
		tubeImage = tubeBottomImage = null;
		redTubeImage = redTubeTopImage = null;
		greenTubeImage = greenTubeTopImage = null;
		blueTubeImage = blueTubeTopImage = null;
		bgMask1Image = bgMask2Image = null;

		previewPanel = null;
		palette1Panel = palette2Panel = null;
		tubes [0]= tubes [1]= tubes[2] = null;

		// Clears XBrowser's reference to the screen that was shown before this one.
		XBrowser.self.CleanupPrevScreen();
	}

	public final void onKeyPressed(int keyCode)
	{
		int action = Platform.mapKey(keyCode);

		// The screen is disabled and the palettes and sliders are hidden before the preview slides
		// with true, reversing the slide that onShow started with false.
		if(keyCode == Platform.softKeyRight)
		{
			ThemeColorScreen screen = this;
			
			screen.setEnabled(false);

			UiTheme.menuHandler.onTransitionEnd();
			screen.palette1Panel.setVisible(false);
			screen.palette2Panel.setVisible(false);

			for(int i = 0; i < 3; i++)
				screen.tubes[i].setVisible(false);

			SlidePanel.startSlide(screen.previewPanel, true);
		}
		else if(action == 2)
		{
			// Together with the bound on action 5, this keeps the index within 0 to 4, the five
			// selectable widgets.
			if(selectedIndex > 0)
				selectTube(selectedIndex - 1);
		}
		else if(action == 5)
		{
			if(selectedIndex < 4)
				selectTube(selectedIndex + 1);
		}
	}

	private void selectTube(int index)
	{
		// The previously selected widget is collapsed or slid out first, then the new one is
		// expanded or slid in. The instanceof checks choose the call because palettes and sliders
		// share one index range.
		int activeIndex = selectedIndex;

		if(activeIndex >= 0)
		{
			Widget widget;
			if((widget = getWidget(activeIndex + 1)) instanceof ColorPicker)
				ColorPicker.setExpanded((ColorPicker) widget, false, true);
			else if(widget instanceof ColorSlider)
				ColorSlider.startSlide((ColorSlider) widget, false);
		}

		selectedIndex = index;

		Widget widget;
		if((widget = getWidget(index + 1)) instanceof ColorPicker)
			ColorPicker.setExpanded((ColorPicker) widget, true, true);
		else if(widget instanceof ColorSlider)
			ColorSlider.startSlide((ColorSlider) widget, true);
	}

	/**
	 * Package-level static accessors give other classes in the package read access to this
	 * screen's private widgets and images; each returns null after onHide.
	 */
	static SlidePanel getPreviewPanel(ThemeColorScreen screen)
	{
		return screen.previewPanel;
	}

	static ColorSlider[] getTubes(ThemeColorScreen screen)
	{
		return screen.tubes;
	}

	static Picture getTubeImage(ThemeColorScreen screen)
	{
		return screen.tubeImage;
	}

	static Picture getBgMask2Image(ThemeColorScreen screen)
	{
		return screen.bgMask2Image;
	}

	static Picture getTubeBottomImage(ThemeColorScreen screen)
	{
		return screen.tubeBottomImage;
	}

	static ColorPicker getPalette1Panel(ThemeColorScreen screen)
	{
		return screen.palette1Panel;
	}

	static ColorPicker getPalette2Panel(ThemeColorScreen screen)
	{
		return screen.palette2Panel;
	}

	// Always selects the first entry, whatever value is passed.
	static int initSelection(ThemeColorScreen screen, int selection)
	{
		// The argument is ignored. Index 1 maps to getWidget(2), the red slider, and no expand or
		// slide starts here, so the next move key acts relative to that slider.
		screen.selectedIndex = 1;
		return 1;
	}

	static Picture getBgMask1Image(ThemeColorScreen screen)
	{
		return screen.bgMask1Image;
	}
}
