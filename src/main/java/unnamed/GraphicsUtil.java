package unnamed;

public final class GraphicsUtil {
	public static void tileImage(GraphicsContext g, int x, int y, int width, int height, Picture image) {
		int w = image.getWidth();
		int h = image.getHeight();

		// Ceiling division, so a partial tile covers the remainder. For example, a width of 50
		// with 16-pixel tiles gives 3 + 1 = 4 columns; the clip trims the overhang.
		int hTileCount = width / w + (width % w == 0 ? 0 : 1);
		int vTileCount = height / h + (height % h == 0 ? 0 : 1);

		// The caller's clip is saved and restored afterwards, because clipRect only narrows the
		// existing clip.
		int crx = g.getClipX();
		int cry = g.getClipY();
		int crw = g.getClipWidth();
		int crh = g.getClipHeight();
		g.clipRect(x, y, width, height);

		for (int i = 0; i < hTileCount; ++i)
			for (int j = 0; j < vTileCount; ++j) {
				image.draw(g, x + i * w, y + j * h, 20);
			}

		g.setClip(crx, cry, crw, crh);
	}

	public static boolean rectsIntersect(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		// Get the maximum x and y coords for each rectangle
		int rx1, rx2, ry1, ry2;

		// rx1/ry1 are the far edges of the combined box and rx2/ry2 the near edges. Rectangles
		// that only touch give a span equal to the sum of sizes, so they do not count as
		// intersecting.
		rx1 = (x1 + w1) >= (x2 + w2) ? (x1 + w1) : (x2 + w2);
		rx2 = x1 <= x2 ? x1 : x2;
		ry1 = (y1 + h1) >= (y2 + h2) ? (y1 + h1) : (y2 + h2);
		ry2 = y1 <= y2 ? y1 : y2;
		/**
		 * If the total width is less than the sum of all widths then
		 * there is an intersection.
		 */
		if ((rx1 - rx2 < (w1 + w2)) && ((ry1 - ry2 < (h1 + h2)))) {
			return true;
		}
		// If not then return false.
		return false;
	}

	/**
	 * alpha is the background share in percent (0..100): 100 gives backColor and 0 gives
	 * foreColor. For example, alpha 25 with red channels 200 and 100 gives 50 + 75 = 125. The
	 * result carries no alpha byte.
	 */
	public static int blendColor(int backColor, int alpha, int foreColor) {
		int br = backColor >>> 16 & 0xFF;
		int bg = backColor >>> 8 & 0xFF;
		int bb = backColor & 0xFF;

		int fr = foreColor >>> 16 & 0xFF;
		int fg = foreColor >>> 8 & 0xFF;
		int fb = foreColor & 0xFF;

		return (br * alpha / 100 + fr * (100 - alpha) / 100) << 16 |
				(bg * alpha / 100 + fg * (100 - alpha) / 100) << 8 |
				(bb * alpha / 100 + fb * (100 - alpha) / 100);
	}
}
