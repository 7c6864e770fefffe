/*
 * Builds a tinted copy of the source picture's pixels. Mode 1 blends each opaque pixel toward the
 * flat tintColor. Mode 2 first shades the tint by the pixel's own channel values and then blends
 * toward that result. Strength 0 to 100 becomes a 0 to 255 blend weight. blendPixel hands its
 * result back through the outRed, outGreen and outBlue fields, which the caller reads right after
 * each call. Pixels with a zero alpha byte are left untouched, and every other pixel keeps its
 * alpha.
 */
package unnamed;

public final class TintEffect extends CachedModel
{
    private int mode;
    private int tintColor;
    private int strength;
    private int outRed;
    private int outGreen;
    private int outBlue;

    public TintEffect(int mode, int tintColor, int strength)
    {
        // Only modes 1 and 2 and a strength from 0 to 100 are accepted; anything else throws.
        if (mode != 1 && mode != 2 || strength < 0 || strength > 100)
            throw Exceptions.illegalArg;
        this.mode = mode;
        this.tintColor = tintColor;
        this.strength = strength;
        return;
    }

    /**
     * Blends color toward target by alpha percent without touching instance state, and the first
     * parameter is never read. A color with a zero alpha byte returns 0. For example, red 200
     * toward 0 at alpha 50 gives blend 127 and (200*128) >>> 8 = 100.
     */
    public static int blendColor(int ignored, int color, int target, int alpha)
    {
        if (alpha < 0 || alpha > 100)
            throw Exceptions.illegalArg;
        if (alpha == 0)
            return color;
        int c = color & 0xFF000000;
        if (c == 0)
            return 0;
        int b = color & 0xff;
        int g = color >>> 8 & 0xff;
        int r = color >>> 16 & 0xff;
        int bb = target & 0xff;
        int gg = target >>> 8 & 0xff;
        int rr = target >>> 16 & 0xff;
        int blend = alpha * 255 / 100;
        // The >>> 8 divides by 256 rather than 255, so full blend is special-cased to return the
        // target channel exactly.
        int r1 = blend == 255 ? rr : (r * (255 - blend) + rr * blend) >>> 8;
        int g1 = blend == 255 ? gg : (g * (255 - blend) + gg * blend) >>> 8;
        int b1 = blend == 255 ? bb : (b * (255 - blend) + bb * blend) >>> 8;
        return c | r1 << 16 | g1 << 8 | b1;
    }

    protected final Picture createValue()
    {
        int w = source.getWidth();
        int h = source.getHeight();
        int pixels[] = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // Strength 0 skips tinting and returns an unchanged copy of the source pixels.
        if (strength > 0)
        {
            int b = tintColor & 0xff;
            int g = tintColor >>> 8 & 0xff;
            int r = tintColor >>> 16 & 0xff;
            // For example, strength 40 gives 255*40/100 = 102.
            int blend = 255 * strength / 100;
            int i;
            int argb;
            if (mode == 1)
            {
                for (int p[] = pixels, _i = 0, l = p.length; _i < l; _i++)
                {
                    i = p[_i];
                    if ((argb = i & 0xFF000000) != 0)
                    {
                        blendPixel(i >>> 16 & 0xff, i >>> 8 & 0xff, i & 0xff, blend, r, g, b);
                        p[_i] = argb | outRed << 16 | outGreen << 8 | outBlue;
                    }
                }

            }
            else
            if (mode == 2)
            {
                for (int p[] = pixels, _i = 0, l = p.length; _i < l; _i++)
                {
                    i = p[_i];
                    if ((argb = i & 0xFF000000) != 0)
                    {
                        int si = i & 0xff;
                        int sg = i >>> 8 & 0xff;
                        int sr = i >>> 16 & 0xff;
                        // dark channels scale the tint down, light channels push it toward white
                        int r1 = sr > 128 ? r + ((255 - r) * (sr - 128) >> 7) : r * sr >> 7;
                        int g1 = sg > 128 ? g + ((255 - g) * (sg - 128) >> 7) : g * sg >> 7;
                        int b1 = si > 128 ? b + ((255 - b) * (si - 128) >> 7) : b * si >> 7;
                        blendPixel(sr, sg, si, blend, r1, g1, b1);
                        p[_i] = argb | outRed << 16 | outGreen << 8 | outBlue;
                    }
                }
            }
        }
        // The pixel buffer was read with scan length w, matching the width passed here.
        return Picture.createFromRgb(pixels, source.getWidth(), source.getHeight(), 0, true);
    }

    /**
     * Writes three results into fields instead of returning them. With alpha 255 the target is
     * copied exactly. Otherwise, for example, alpha 102 with target 255 and source 0 gives 26010
     * >>> 8 = 101.
     */
    private void blendPixel(int sr, int sg, int sb, int alpha, int tr, int tg, int tb)
    {
        if (alpha == 255)
        {
            outRed = tr;
            outGreen = tg;
            outBlue = tb;
        } else
        {
            outRed = (alpha * tr + (255 - alpha) * sr) >>> 8;
            outGreen = (alpha * tg + (255 - alpha) * sg) >>> 8;
            outBlue = (alpha * tb + (255 - alpha) * sb) >>> 8;
        }
    }

}
