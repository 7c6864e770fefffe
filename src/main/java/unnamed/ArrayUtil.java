package unnamed;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * JPEG decoder for the pictures the platform does not decode; the decoding itself is handed to
 * the JDK's image I/O.
 */
public final class ArrayUtil {
	private InputStream input;
	private int width;
	private int height;

	public ArrayUtil(InputStream input) {
		this.input = input;
	}

	public static void clear(int[] array) {
		for (int i = 0; i < array.length; i++) {
			array[i] = 0;
		}
	}

	/**
	 * Decodes the stream into out[0] as ARGB pixels, row by row. A maxWidth or maxHeight above 0
	 * shrinks the picture by a whole factor until it fits, so 1600x1200 into 640x640 gives 534x400.
	 * Returns false when the stream is no readable JPEG.
	 */
	public final boolean decode(int[][] out, int maxWidth, int maxHeight) {
		ImageInputStream stream = null;
		ImageReader reader = null;
		try {
			stream = ImageIO.createImageInputStream(input);
			Iterator readers = ImageIO.getImageReadersByFormatName("jpeg");
			if (stream == null || !readers.hasNext()) {
				return false;
			}
			reader = (ImageReader) readers.next();
			// Forward-only and without metadata: only image 0 is read, and only once.
			reader.setInput(stream, true, true);
			int step = 1;
			// (size + step - 1) / step is the subsampled size rounded up, because the first pixel
			// of each step is kept; for 1600 wide, step 2 gives 800 and step 3 gives 534.
			while ((maxWidth > 0 && (reader.getWidth(0) + step - 1) / step > maxWidth)
					|| (maxHeight > 0 && (reader.getHeight(0) + step - 1) / step > maxHeight)) {
				step++;
			}
			ImageReadParam param = reader.getDefaultReadParam();
			param.setSourceSubsampling(step, step, 0, 0);
			BufferedImage image = reader.read(0, param);
			width = image.getWidth();
			height = image.getHeight();
			// A scan size of width gives one array of width * height ints, row after row.
			out[0] = image.getRGB(0, 0, width, height, null, 0, width);
			return true;
		} catch (Exception e) {
			// Any failure gives false and leaves width and height as they were.
			return false;
		} finally {
			// Runs on every exit, including the early return when no JPEG reader exists.
			if (reader != null) {
				reader.dispose();
			}
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The size after the last successful decode; 0 before any.
	 */
	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}
}
