/*
 * A row of the URL suggestion list in UrlSuggestBox, sized to the owner's list width and row
 * height, showing a title line, a URL line, an optional icon and bookmark and history markers. The
 * texts are shortened once in the constructor, and onShow and onHide switch the text colour.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;

final class LinkItem extends Widget implements Lifecycle {

	private int flags;
	private String titleText;
	private String urlText;
	private Picture icon;
	private String url;
	private int textColor;
	private final UrlSuggestBox owner;

	private LinkItem(final UrlSuggestBox owner, final String s, final String s2, final Picture icon, final int n) {
		super(1, 0, 0, UrlSuggestBox.getListWidth(owner), UrlSuggestBox.getRowHeight(owner));
		this.owner = owner;
		this.url = s2;
		this.icon = icon;
		this.flags = n;
		if (s == null || s.length() == 0) {
			this.titleText = "<空>";
		} else {
			// The title gives up 65 px for the right-hand markers as well as the 20 px left inset,
			// while the URL below loses only the inset.
			this.titleText = TextUtil.ellipsize(UiTheme.tileSlot0Mode8, s, this.width - 65 - 20, "..");
		}
		if (s2 == null || s2.length() == 0) {
			this.urlText = "<空>";
		} else {
			this.urlText = TextUtil.ellipsize(UiTheme.tileSlot0Mode8, s2, this.width - 20, "..");
		}
	}

	protected final boolean onTick() {
		return false;
	}

	protected final void paintContent(final GraphicsContext ctx) {
		if (this.icon != null) {
			this.icon.draw(ctx, 9, this.height >> 1, 3);
		}
		ctx.setColor(this.textColor);
		// Vertical cursor: the title is at 2, the URL one getWidth() line plus 1 lower, and the
		// separator a further line plus 3 down; with getWidth() at 12 that gives 2, 15 and 30.
		int n = 2;
		UiTheme.tileSlot0Mode8.drawString2(ctx, this.titleText, 20, n, 20);
		UiTheme.tileSlot0Mode8.drawString2(ctx, this.urlText, 20, n += UiTheme.tileSlot0Mode8.getWidth() + 1, 20);
		n += UiTheme.tileSlot0Mode8.getWidth() + 3;
		// Bit 0x1 puts the bookmark marker at the right edge and bit 0x2 the history marker 20 px
		// to its left; both can show.
		if ((this.flags & 0x1) != 0x0) {
			UiTheme.bookmarkIcon.draw(ctx, this.width - 16, 2, 20);
		}
		if ((this.flags & 0x2) != 0x0) {
			UiTheme.historyIcon.draw(ctx, this.width - 20 - 16, 2, 20);
		}
		// Every row except the last child of the candidate list gets a two-tone separator at its
		// bottom.
		if (UrlSuggestBox.getCandidateList(this.owner).indexOfChild(this) < UrlSuggestBox
				.getCandidateList(this.owner).getChildCount() - 1) {
			ctx.setColor(13421772);
			ctx.drawLine(0, n, this.width - 1, n);
			ctx.setColor(15658734);
			ctx.drawLine(0, n - 1, this.width - 1, n - 1);
		}
	}

	public final void onShow() {
		this.textColor = 0;
	}

	public final void onHide() {
		this.textColor = 13421772;
	}

	/**
	 * Forwards to the private constructor; the extra argument is ignored.
	 */
	LinkItem(final UrlSuggestBox urlSuggestBox, final String s, final String s2,
			final Picture picture, final int n, final EmptyHolder2 access) {
		this(urlSuggestBox, s, s2, picture, n);
	}

	/**
	 * Returns the full URL as given, not the shortened display text.
	 */
	static String getUrl(final LinkItem linkItem) {
		return linkItem.url;
	}

    public final void onEnter() {} // Vacuous method with no effect.
    public final void onLeave() {}
}
