/*
 * Wraps an LCDUI Image together with pending alpha, target size, rotation and flip settings that
 * are applied only when drawn. Static factories build pictures from resource paths, from streams
 * (xmg, GIF, PNG, JPEG), from raw RGB arrays or as blank mutable images, and record in kind how
 * each was made. The draw methods use the platform image directly when alpha is full and size and
 * rotation are unchanged. Otherwise applyTransforms bakes the settings into a new RGB picture,
 * which is kept in cachedImage when caching is on and rebuilt only after a setter or getGraphics
 * marks it dirty. The alpha, size, rotation and flip setters return this.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Picture {

	public static Picture loadImage(String path)
	{
		if(path == null)
			throw Exceptions.illegalArg;
		// The extension is the text after the last dot, compared case-insensitively. For example,
		// "pics/a.XMG" gives "XMG" and goes to the xmg decoder, and a path with no dot uses the
		// whole path. Other paths go to Image.createImage, and any failure there yields null.
		String ext = path.substring(path.lastIndexOf('.') + 1);
		Picture img = null;
		if(ext.toLowerCase().equals("xmg"))
		{
			// A missing resource gives a null stream, which makes decodeTypedRegion throw
			// illegalArg instead of returning null.
			InputStream is = ext.getClass().getResourceAsStream(path);
			img = decodeTyped(is, "image/xmg", true);
		}
		else
			try
			{
				Image _img = Image.createImage(path);
				img = new Picture(_img);
			}
			catch(Exception e) { }
		return img;
	}

	public static Picture decodeImage(InputStream is)
	{
		if(is == null)
			throw Exceptions.illegalArg;
		Picture img = null;
		try
		{
			// Any decoding exception is swallowed and null is returned.
			Image _img = Image.createImage(is);
			img = new Picture(_img);
		}
		catch(Exception e) { }
		return img;
	}

	public static Picture createBlankImage(int w, int h)
	{
		Picture img = new Picture();
		// Kind 1 marks a mutable image, the only kind getGraphics will hand out graphics for.
		img.kind = 1;
		img.image = Image.createImage(w, h);
		img.scaledWidth = w;
		img.width = w;
		img.scaledHeight = h;
		img.height = h;
		return img;
	}

	public static Picture createFromRgb(int rgb[], int w, int h, int processAlpha, boolean grayscale)
	{
		if(rgb == null)
			throw Exceptions.illegalArg;
		if(w <= 0 || h <= 0)
			throw Exceptions.illegalArg;
		// Requires at least w*h entries, for example 6 for a 3 by 2 picture.
		if(rgb.length < w * h)
			throw Exceptions.indexOutOfBounds;
		Picture img = null;
		img = new Picture();
		img.kind = 3;
		img.scaledWidth = w;
		img.width = w;
		img.scaledHeight = h;
		img.height = h;
		// The flag named grayscale is handed to createRGBImage as its processAlpha argument, so
		// true keeps each pixel's top byte as alpha.
		img.image = Image.createRGBImage(rgb, w, h, grayscale);
		return img;
	}

	public static Picture decodeTyped(InputStream is, String s, boolean flag)
	{
		return decodeTypedRegion(is, s, flag, 0, 0);
	}

	public static Picture decodeTypedRegion(InputStream is, String mimetype, boolean first_frame, int x, int y)
	{
		if(is == null)
			throw Exceptions.illegalArg;
		// Only the five listed types are accepted, compared case-insensitively; anything else
		// throws illegalArg. Any exception during decoding is swallowed, and the picture built so
		// far, usually null, is returned.
		if(mimetype.toLowerCase().equals("image/gif") || mimetype.toLowerCase().equals("image/png") || mimetype.toLowerCase().equals("image/jpeg") || mimetype.toLowerCase().equals("image/jpg") || mimetype.toLowerCase().equals("image/xmg"))
		{
			Picture img = null;
			try
			{
				if(mimetype.toLowerCase().equals("image/xmg"))
				{
					ImageLoader2 loader = new ImageLoader2(new DataInputStream(is));
					// Only the first pixel plane is used, with the loader's hasAlpha deciding
					// alpha processing; a failed load leaves the result null.
					if(loader.load())
						return createFromRgb(loader.pixels[0], loader.width, loader.height, 0, loader.hasAlpha);
				} else
				if(mimetype.toLowerCase().equals("image/gif"))
				{
					// With first_frame set, GifDecoder must report 0 from read before frame 0 is
					// returned, otherwise the result stays null. Without first_frame, the platform
					// decoder reads the stream.
					if(first_frame)
					{
						GifDecoder gif = new GifDecoder();
						if(gif.read(is) == 0)
							return gif.getFrame(0);
					} else
					{
						return decodeImage(is);
					}
				} else
				if(mimetype.toLowerCase().equals("image/jpeg") || mimetype.toLowerCase().equals("image/jpg"))
				{
					Image _img = null;
					// The platform decoder is tried only for offset 0,0. The stream is marked
					// first so a failed attempt can rewind it for the fallback decoder; if reset
					// itself fails, the outer catch returns null.
					if(x == 0 && y == 0)
						try
						{
							is.mark(Integer.MAX_VALUE);
							_img = Image.createImage(is);
							img = new Picture(_img);
						}
						catch(IllegalArgumentException e) { is.reset(); }
						catch(IOException e) { is.reset(); }
					if(_img == null)
					{
						// One-slot array that decode fills with the pixel data, used as an output
						// parameter.
						int blobId[][] = new int[1][];
						ArrayUtil jpegDecoder = new ArrayUtil(is);
						blobId[0] = null;
						if(jpegDecoder.decode(blobId, x, y) && blobId[0] != null)
						{
							img = createFromRgb(blobId[0], jpegDecoder.getWidth(), jpegDecoder.getHeight(), 0, false);
						}
					}
				} else
				{
					// PNG streams reach this branch.
					img = decodeImage(is);
				}
			}
			catch(Exception e) { }
			return img;
		} else
		{
			throw Exceptions.illegalArg;
		}
	}

	public static Picture cropImage(Picture src, int x, int y, int width, int height, int transform)
	{
		if(src == null || src.image == null)
			throw Exceptions.illegalArg;
		// The crop is a fresh kind 2 picture at full alpha and its own size; src's alpha, scaling,
		// rotation and flip are not carried over.
		Image cropped = Image.createImage(src.image, x, y, width, height, transform);
		Picture crop = new Picture(cropped);
		return crop;
	}

	public final Picture applyTransforms()
	{
		if(kind == 0 || image == null)
			throw Exceptions.illegalState;
		Picture newImage = null;
		// Nothing to bake: return a copy that shares the same Image.
		if(rotation == 0 && scaledWidth == width && scaledHeight == height && alpha == 255)
			return new Picture(this);
		if(rotation != 0)
		{
			// Rotation works on the full source pixels; rotateImage sizes its result and reports
			// that width and height through imgsize.
			int newRGB[] = null;
			int pixels[] = null;
			int imgsize[] = new int[2];
			pixels = new int[width * height];
			getPixels(pixels, 0, width, 0, 0, width, height);
			if(alpha < 255 && alpha > 0)
			{
				// Partial alpha becomes a percentage for the table, for example alpha 128 gives
				// 128*100/255 = 50, and the remapper built from it is passed into the rotation.
				int alpha_table[] = ImageOps.buildAlphaTable(alpha * 100 / 255);
				IndexRemapper remapper = new IndexRemapper(-16777216, alpha_table);
				newRGB = ImageOps.rotateImage(pixels, width, height, scaledWidth, scaledHeight, rotation, flipMode, remapper, imgsize);
			} else
			{
				newRGB = ImageOps.rotateImage(pixels, width, height, scaledWidth, scaledHeight, rotation, flipMode, null, imgsize);
			}
			newImage = createFromRgb(newRGB, imgsize[0], imgsize[1], 0, true);
		} else
		{
			if(scaledWidth == width && scaledHeight == height)
			{
				// Same size, no rotation and alpha below 255: every pixel is remapped through the
				// alpha table.
				if(alpha < 255 && alpha > 0)
				{
					int newRGB[] = null;
					int pixels[] = new int[width * height];
					getPixels(pixels, 0, width, 0, 0, width, height);
					int alpha_table[] = ImageOps.buildAlphaTable(alpha * 100 / 255);
					IndexRemapper remapper = new IndexRemapper(-16777216, alpha_table);
					for(int i = 0; i < pixels.length; i++)
						pixels[i] = remapper.remap(pixels[i]);

					newImage = createFromRgb(pixels, width, height, 0, true);
				} else
				{
					// Only alpha 0 gets here, since alpha 255 at this size already returned a copy
					// above; no image is built.
					return null;
				}
				return newImage;
			}
			int pixels[] = null;
			int newRGB[] = null;
			pixels = new int[width * height];
			getPixels(pixels, 0, width, 0, 0, width, height);
			if(alpha < 255 && alpha > 0)
			{
				int alpha_table[] = ImageOps.buildAlphaTable(alpha * 100 / 255);
				IndexRemapper remapper = new IndexRemapper(-16777216, alpha_table);
				// Scaling without a flip resamples directly; with a flip, rotateImage at angle 0
				// does the scaling and the flip together.
				if(flipMode == 0)
				{
					newRGB = new int[scaledWidth * scaledHeight];
					ImageOps.resampleMapped(pixels, width, height, newRGB, scaledWidth, scaledHeight, remapper);
				} else
				{
					newRGB = ImageOps.rotateImage(pixels, width, height, scaledWidth, scaledHeight, 0.0D, flipMode, remapper, null);
				}
			} else
			if(flipMode == 0)
			{
				newRGB = new int[scaledWidth * scaledHeight];
				ImageOps.resampleNearest(pixels, width, height, newRGB, scaledWidth, scaledHeight);
			} else
			{
				newRGB = ImageOps.rotateImage(pixels, width, height, scaledWidth, scaledHeight, 0.0D, flipMode, null, null);
			}
			newImage = createFromRgb(newRGB, scaledWidth, scaledHeight, 0, true);
		}
		return newImage;
	}

	private Picture()
	{
		// Kind 0 marks a picture no factory has filled in yet; the size, alpha, rotation and
		// graphics accessors reject it.
		kind = 0;
		image = null;
		alpha = 255;
		cacheEnabled = false;
		cacheDirty = false;
		cachedImage = null;
	}

	private Picture(Image image)
	{
		// Wraps a decoded or cropped platform image as kind 2, with the target size equal to its
		// real size.
		kind = 2;
		this.image = image;
		alpha = 255;
		width = image.getWidth();
		height = image.getHeight();
		scaledWidth = width;
		scaledHeight = height;
		cacheEnabled = false;
		cacheDirty = false;
		cachedImage = null;
	}

	public Picture(Picture image)
	{
		// Shares the source's Image rather than copying pixels, and starts with caching off and no
		// cached picture.
		kind = image.kind;
		width = image.width;
		height = image.height;
		this.image = image.image;
		alpha = image.alpha;
		scaledWidth = image.scaledWidth;
		scaledHeight = image.scaledHeight;
		rotation = image.rotation;
		cacheEnabled = false;
		cacheDirty = false;
		cachedImage = null;
	}

	public final int getWidth()
	{
		if(kind == 0)
			throw Exceptions.illegalState;
		else
			return width;
	}

	public final int getHeight()
	{
		if(kind == 0)
			throw Exceptions.illegalState;
		else
			return height;
	}

	public final Picture setAlpha(int newalpha)
	{
		if(kind == 0)
			throw Exceptions.illegalState;
		// Alpha must be 0 to 255; setting an unchanged value leaves the cache alone.
		if(newalpha < 0 || newalpha > 255)
			throw Exceptions.illegalArg;
		if(alpha == newalpha)
			return this;
		alpha = newalpha;
		if(cacheEnabled)
		{
			cacheDirty = true;
			cachedImage = null;
		}
		return this;
	}

	public final int getAlpha()
	{
		if(kind == 0)
			throw Exceptions.illegalState;
		else
			return alpha;
	}

	public final Picture setSize(int width, int height)
	{
		if(kind == 0)
			throw Exceptions.illegalState;
		if(width <= 0 || height <= 0)
			throw Exceptions.illegalArg;
		// Only the target size changes; width and height keep the source size that baking reads
		// from.
		if(scaledWidth == width && scaledHeight == height)
			return this;
		scaledWidth = width;
		scaledHeight = height;
		if(cacheEnabled)
		{
			cacheDirty = true;
			cachedImage = null;
		}
		return this;
	}

	public final int getScaledWidth()
	{
		if(kind == 0)
			throw Exceptions.illegalState;
		else
			return scaledWidth;
	}

	public final int getScaledHeight()
	{
		if(kind == 0)
			throw Exceptions.illegalState;
		else
			return scaledHeight;
	}

	public final Picture setRotation(int angle)
	{
		if(kind == 0)
			throw Exceptions.illegalState;
		// Java's remainder keeps the sign, so 450 becomes 90 and -90 stays -90; a changed angle
		// invalidates the cache.
		angle %= 360;
		if(rotation == angle)
		{
			return this;
		} else
		{
			rotation = angle;
			if(cacheEnabled)
			{
				cacheDirty = true;
				cachedImage = null;
			}
			return this;
		}
	}

	public final int getRotation()
	{
		if(kind == 0)
			throw Exceptions.illegalState;
		else
			return rotation;
	}

	public final GraphicsContext getGraphics()
	{
		if(kind == 0)
			throw Exceptions.illegalState;
		// Drawing into the image changes its pixels, so any cached result is discarded first; this
		// happens even when the kind check below then throws.
		if(cacheEnabled)
		{
			cacheDirty = true;
			cachedImage = null;
		}
		if(kind == 1)
			return new GraphicsContext(image.getGraphics());
		else
			throw Exceptions.illegalState;
	}

	public final void getPixels(int rgb[], int processAlpha, int scanlength, int x, int y, int width, int height)
	{
		if(kind == 0 || image == null)
		{
			throw Exceptions.illegalState;
		} else
		{
			// Reads through Image.getRGB into rgb from index 0, with rows scanlength apart; the
			// callers in this class ask for the whole image.
			image.getRGB(rgb, 0, scanlength, 0, y, width, height);
			return;
		}
	}

	public final void draw(GraphicsContext graphics, int x, int y, int anchor)
	{
		drawTransformed(graphics, x, y, 0, anchor);
	}

	public final void drawTransformed(GraphicsContext graphics, int x, int y, int transform, int anchor)
	{
		// A fully transparent picture draws nothing.
		if(alpha <= 0)
			return;
		// Fast path: full alpha, unscaled and unrotated. A transform of 0 draws the image as is;
		// any other transform goes through drawRegion over the whole image.
		if(alpha >= 255 && scaledWidth == width && scaledHeight == height && rotation == 0)
		{
			if(image != null)
				if(transform == 0)
					graphics.getGraphics().drawImage(image, x, y, anchor);
				else
					graphics.getGraphics().drawRegion(image, 0, 0, width, height, transform, x, y, anchor);
		} else
		if(cacheEnabled)
		{
			// The cache is rebuilt only when marked dirty. The baked picture has plain settings,
			// so the recursive call takes the fast path.
			if(cacheDirty)
			{
				cachedImage = applyTransforms();
				cacheDirty = false;
			}
			cachedImage.drawTransformed(graphics, x, y, transform, anchor);
		} else
		{
			// Without caching, the settings are baked again on every draw.
			Picture preparedImage = applyTransforms();
			preparedImage.drawTransformed(graphics, x, y, transform, anchor);
		}
	}

	public final void drawRegion2(GraphicsContext graphics, int x, int y, int width, int height, int transform, int destx, int desty, int anchor)
	{
		if(alpha <= 0 || image == null)
			return;
		if(alpha >= 255 && scaledWidth == this.width && scaledHeight == this.height && rotation == 0)
		{
			graphics.getGraphics().drawRegion(image, x, y, width, height, transform, destx, desty, anchor);
		} else
		if(cacheEnabled)
		{
			if(cacheDirty)
			{
				cachedImage = applyTransforms();
				cacheDirty = false;
			}
			// Region coordinates are scaled into the baked picture. For example, with width 100
			// scaled to 200, x 10 and width 20 become 20 and 40.
			cachedImage.drawRegion2(graphics, x * scaledWidth / this.width, y * scaledHeight / this.height, width * scaledWidth / this.width, height * scaledHeight / this.height, transform, destx, desty, anchor);
		} else
		{
			// Without caching, only the requested region is cropped and baked, and its size is
			// scaled by the same ratio.
			Picture preparedImage = new Picture();
			preparedImage.kind = kind;
			preparedImage.image = Image.createImage(image, x, y, width, height, 0);
			preparedImage.width = width;
			preparedImage.height = height;
			preparedImage.rotation = rotation;
			preparedImage.flipMode = flipMode;
			preparedImage.setAlpha(alpha);
			preparedImage.setSize(width * scaledWidth / this.width, height * scaledHeight / this.height);
			preparedImage = preparedImage.applyTransforms();
			preparedImage.drawTransformed(graphics, destx, desty, transform, anchor);
		}
	}

	public final void setCacheEnabled(boolean enable)
	{
		// Enabling marks the cache dirty so the next transformed draw builds it; either way the
		// old cached picture is dropped.
		if(enable)
		{
			cacheEnabled = true;
			cacheDirty = true;
		} else
		{
			cacheEnabled = false;
			cacheDirty = false;
		}
		cachedImage = null;
	}

	public final boolean isCacheEnabled()
	{
		return cacheEnabled;
	}

	public final Picture setFlipMode(int flip)
	{
		// Only flip modes 0, 1 and 2 are accepted; the cache is dropped only when the mode
		// actually changes.
		if(flip != 0 && flip != 1 && flip != 2)
		{
			throw Exceptions.illegalArg;
		} else
		{
			if(cacheEnabled && flipMode != flip)
			{
				cacheDirty = true;
				cachedImage = null;
			}
			flipMode = flip;
			return this;
		}
	}

	public final int getFlipMode()
	{
		return flipMode;
	}

	/**
	 * 0 until a factory sets it; 1 is a blank mutable image, 2 a wrapped platform image, 3 a
	 * picture built from RGB.
	 */
	private int kind;
	private Image image;
	private int alpha;
	/**
	 * Source size of image; scaledWidth and scaledHeight hold the size it is drawn at.
	 */
	private int width;
	private int height;
	private int scaledWidth;
	private int scaledHeight;
	private int rotation;
	private boolean cacheEnabled;
	/**
	 * True when cachedImage no longer matches the settings and must be rebuilt before it is drawn.
	 */
	private boolean cacheDirty;
	private Picture cachedImage;
	private int flipMode;
}
