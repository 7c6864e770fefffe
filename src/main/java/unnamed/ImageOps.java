/*
 * Static helpers over packed ARGB ints, with alpha in the top byte and blue in the low byte: a
 * faded reflection strip, point rotation, opacity fills, nearest-neighbour resampling with an
 * optional remapper, scaled rotation onto a new canvas, an alpha lookup table and source-over
 * blending. rotateImage rotates three source corners with rotatePoint to size its canvas. It then
 * maps every output pixel back into the source with the fixed-point sine and cosine tables and
 * reads it through samplePixel. The two tables are shared class state, filled once by the static
 * initializer and only read afterwards.
 */
package unnamed;

public final class ImageOps {
    /**
     * Sine of each whole degree 0 to 359, times 1024 and rounded, so 30 degrees holds 512.
     */
    private static int[] sinTable = null;
    /**
     * Cosine on the same 1024 scale, so 0 degrees holds 1024.
     */
    private static int[] cosTable = null;

    /**
     * Flips the bottom rows of the image, at most 60, upside down, so the lowest source row
     * becomes the top row. Colour is kept and alpha is faded per row: with 60 rows the mirrored
     * top row uses 204 and the last uses 204 - 204*59/60 = 4.
     */
    public static Picture reflect(Picture image, int x, int y) {
        int rows = image.getHeight() < 60 ? image.getHeight() : 60;
        int width = image.getWidth();
        int[] source = new int[width * rows];
        image.getPixels(source, 0, width, 0, image.getHeight() - rows, width, rows);
        int[] mirrored = new int[width * rows];

        for(int row = 0; row < rows; ++row) {
            // Alpha factor is 204 on the mirrored top row and fades towards 0 further down
            int fade = 204 - 204 * (rows - row - 1) / rows;

            for(int col = 0; col < width; ++col) {
                // Keeps the low 24 colour bits and replaces alpha with fade*alpha/255, so an
                // opaque pixel at fade 204 ends with alpha 204.
                mirrored[(rows - row - 1) * width + col] = (source[row * width + col] & 16777215) + (fade * ((source[row * width + col] & -16777216) >>> 24) / 255 << 24);
            }
        }

        return Picture.createFromRgb(mirrored, width, rows, 0, true);
    }

    /**
     * Rotates point by degrees about the origin, then scales each axis, rounding half up with
     * floor(v + 0.5); (10, 0) at 90 degrees and scale 1 gives (0, 10). Any exception, such as from
     * a short array, is swallowed and leaves out as far as it was written.
     */
    public static void rotatePoint(int[] point, int[] out, double scaleX, double scaleY, double degrees) {
        try {
            double sin = Math.sin(degrees * 3.141592653589793D / 180.0D);
            double cos = Math.cos(degrees * 3.141592653589793D / 180.0D);
            out[0] = (int)Math.floor(scaleX * (cos * (double)point[0] - sin * (double)point[1]) + 0.5D);
            out[1] = (int)Math.floor(scaleY * (sin * (double)point[0] + cos * (double)point[1]) + 0.5D);
        } catch (Exception e) {
        }

    }

    /**
     * Opacity is a percentage: outside 0..100 throws, 0 returns null and 100 returns the opaque
     * fill. Values in between set alpha to opacity*255/100, so 50 gives 127, and the result of
     * applyTransforms replaces the image.
     */
    public static Picture createFilled(int width, int height, int color, int opacity) {
        if (opacity >= 0 && opacity <= 100) {
            if (opacity == 0) {
                return null;
            } else {
                Picture image = Picture.createBlankImage(width, height);
                GraphicsContext graphics = image.getGraphics();
                graphics.setColor(color);
                graphics.fillRect(0, 0, width, height);
                if (opacity < 100) {
                    image.setAlpha(opacity * 255 / 100);
                    image = image.applyTransforms();
                }

                return image;
            }
        } else {
            throw Exceptions.illegalArg;
        }
    }

    /**
     * Resample src into dst using nearest-neighbour interpolation.
     * When source and destination sizes are equal, dst is left untouched.
     */
    public static final void resampleNearest(int[] src, int srcW, int srcH, int[] dst, int dstW, int dstH) {
        // dst must hold dstW*dstH pixels and src srcW*srcH.
        if (srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0) {
            throw Exceptions.illegalArg;
        }
        if (srcW == dstW && srcH == dstH) {
            return;
        }
        int[] xMap = new int[dstW];
        for (int x = 0; x < dstW; x++) {
            // Works out to floor((x*srcW + 2)/dstW); upscaling 3 columns to 6 maps them to
            // 0,0,1,1,2,2, e.g. (5*3 + 2)*4 = 68, 68/6 = 11, 11 >>> 2 = 2.
            xMap[x] = ((x * srcW + 2) << 2) / dstW >>> 2;
        }
        for (int y = 0; y < dstH; y++) {
            // Start of the source row, by the same mapping on heights times srcW; equal heights
            // map rows one to one.
            int srcRow = (srcH == dstH) ? (y * srcW) : (((y * srcH + 2) << 2) / dstH >>> 2) * srcW;
            int dstRow = y * dstW;
            if (srcW == dstW) {
                // Equal widths with differing heights copy the mapped source row whole.
                System.arraycopy(src, srcRow, dst, dstRow, srcW);
            } else {
                for (int x = 0; x < dstW; x++) {
                    dst[dstRow + x] = src[srcRow + xMap[x]];
                }
            }
        }
    }

    /**
     * Resample src into dst using nearest-neighbour, applying a palette remapper
     * to each source pixel as it is written to the destination.
     */
    public static final void resampleMapped(int[] src, int srcW, int srcH, int[] dst, int dstW, int dstH, IndexRemapper remapper) {
        // Same checks and mapping as resampleNearest, but each written pixel goes through
        // remapper, so remapper must not be null.
        if (srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0) {
            throw Exceptions.illegalArg;
        }
        if (srcW == dstW && srcH == dstH) {
            // Unlike resampleNearest, equal sizes still fill dst, remapping every pixel.
            for (int i = 0; i < srcW * srcH; i++) {
                dst[i] = remapper.remap(src[i]);
            }
            return;
        }
        int[] xMap = new int[dstW];
        for (int x = 0; x < dstW; x++) {
            xMap[x] = ((x * srcW + 2) << 2) / dstW >>> 2;
        }
        for (int y = 0; y < dstH; y++) {
            int srcRow = (srcH == dstH) ? (y * srcW) : (((y * srcH + 2) << 2) / dstH >>> 2) * srcW;
            int dstRow = y * dstW;
            for (int x = 0; x < dstW; x++) {
                dst[dstRow + x] = remapper.remap(src[srcRow + xMap[x]]);
            }
        }
    }

    /**
     * Scale src to dstW x dstH and rotate it by angle degrees onto a new canvas.
     * interpolation: 0 = nearest, 1 = 2x2 average, 2 = bilinear
     * remapper: null = no colour remap
     * outSize[0]=outW, outSize[1]=outH (optional, pass null)
     */
    public static final int[] rotateImage(int[] src, int srcW, int srcH, int dstW, int dstH,
            double angle, int interpolation, IndexRemapper remapper, int[] outSize) {
        if (srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0
                || !(interpolation == 0 || interpolation == 1 || interpolation == 2)) {
            throw Exceptions.illegalArg;
        }
        // Per-axis scale factors; srcW 100 to dstW 200 gives 2.0.
        double hScale = (double) dstW * 1.0D / (double) srcW;
        double vScale = (double) dstH * 1.0D / (double) srcH;
        // Compute bounding box of rotated corners
        int[] pt = new int[2];
        int[][] corners = new int[4][2];
        // Corner (0,0) stays at the origin, so only three corners are rotated and the min/max
        // seeds of 0 already include it, which is why the loop starts at 1.
        corners[0][0] = 0; corners[0][1] = 0;
        pt[0] = 0; pt[1] = srcH;
        rotatePoint(pt, corners[1], hScale, vScale, angle);
        pt[0] = srcW; pt[1] = srcH;
        rotatePoint(pt, corners[2], hScale, vScale, angle);
        pt[0] = srcW; pt[1] = 0;
        rotatePoint(pt, corners[3], hScale, vScale, angle);
        int minX = 0, maxX = 0, minY = 0, maxY = 0;
        for (int i = 1; i < 4; i++) {
            if (minX > corners[i][0]) minX = corners[i][0];
            if (maxX < corners[i][0]) maxX = corners[i][0];
            if (minY > corners[i][1]) minY = corners[i][1];
            if (maxY < corners[i][1]) maxY = corners[i][1];
        }
        // Canvas size is the span of the rotated corners: a 10x10 source at scale 1 rotated 90
        // degrees has corners (0,0), (-10,0), (-10,10), (0,10), giving 10x10.
        int outW = maxX - minX;
        int outH = maxY - minY;
        int[] result = new int[outW * outH];
        if (outSize != null) { outSize[0] = outW; outSize[1] = outH; }
        // Inverse rotation, normalised to a table index in [0, 360)
        double correctedAngle = -angle;
        // Rounds half away from zero to a whole degree and adds 360 to negatives: angle 30 gives
        // -30, then 330. The modulo folds values past a full turn, so angle -725 gives 725, then
        // 5.
        int lookupAngle = correctedAngle >= 0.0D
                ? (int)(correctedAngle + 0.5D)
                : (int)(correctedAngle - 0.5D) + 360;
        lookupAngle = (lookupAngle % 360 + 360) % 360;
        int halfSrcW10 = srcW << 9;    // srcW/2 in fixed-point
        int halfSrcH10 = srcH << 9;
        int maxFpX = srcW << 10;       // srcW * (1<<10)
        int maxFpY = srcH << 10;
        for (int y = 0; y < outH; y++) {
            // Offset from the canvas centre in 10-bit fixed point; outH 10 and y 0 give -5 << 10 =
            // -5120.
            int centredY = (y - (outH >> 1)) << 10;
            int rowOffset = y * outW;
            for (int x = 0; x < outW; x++) {
                int centredX = (x - (outW >> 1)) << 10;
                int ca = lookupAngle;
                // Inverse scale in fixed point: hScale 2.0 gives 512, so each output step covers
                // half a source pixel.
                int pfrX = (int)(1024.0D / hScale);
                int pfrY = (int)(1024.0D / vScale);
                int sin = sinTable[ca];
                int cos = cosTable[ca];
                // Map the output pixel back to source coordinates relative to the source centre.
                pt[0] = pfrX * ((cos * centredX >> 10) - (sin * centredY >> 10)) >> 10;
                pt[1] = pfrY * ((sin * centredX >> 10) + (cos * centredY >> 10)) >> 10;
                // Adding half the source size moves the origin from the source centre to its
                // top-left pixel.
                int fpX = pt[0] + halfSrcW10;
                int fpY = pt[1] + halfSrcH10;
                // Positions outside the source become a fully transparent 0.
                if (fpX < 0 || fpX >= maxFpX || fpY < 0 || fpY >= maxFpY) {
                    result[rowOffset + x] = 0;
                } else {
                    // The remapper sees the sampled, possibly blended value, not the raw source
                    // pixels.
                    int px = samplePixel(src, srcW, fpX, fpY, interpolation);
                    if (remapper != null) {
                        px = remapper.remap(px);
                    }
                    result[rowOffset + x] = px;
                }
            }
        }
        return result;
    }

    /**
     * Scales each value 0..255 by percent and clamps to 0..255: percent 50 maps 255 to 127,
     * percent 200 maps 200 to 255, and a negative percent yields all zeros.
     */
    public static final int[] buildAlphaTable(int percent) {
        int[] table = new int[256];

        for(int i = 0; i < 256; ++i) {
            int scaled = i * percent / 100;
            table[i] = Math.max(Math.min(scaled, 255), 0);
        }

        return table;
    }

    /**
     * Reads one ARGB pixel at a position with 10 fractional bits, where 1024 is one pixel. Mode 0
     * takes the nearest pixel and mode 1 averages the 2x2 block at the truncated position. Any
     * other mode interpolates bilinearly. Reads past the array end give 0, and any exception, such
     * as a negative index, also returns 0.
     */
    private static int samplePixel(int[] pixels, int width, int fpX, int fpY, int interpolation) {
        try {
            if (interpolation == 0) {
                // Adding 512 rounds to nearest: fpY 1536, which is 1.5 pixels, gives row 2.
                int row = fpY + 512 >> 10;
                int col = fpX + 512 >> 10;
                int index = row * width + col;
                return index >= pixels.length ? 0 : pixels[index];
            }
            if (interpolation == 1) {
                int index = (fpY >> 10) * width + (fpX >> 10);
                if (index + width + 1 < pixels.length && index + width < pixels.length && index + 1 < pixels.length) {
                    int p00 = pixels[index];
                    int p10 = pixels[index + 1];
                    int p01 = pixels[index + width];
                    int p11 = pixels[index + width + 1];
                    int blue00 = p00 & 255;
                    int green00 = p00 >>> 8 & 255;
                    int red00 = p00 >>> 16 & 255;
                    int alpha00 = (p00 & -16777216) >>> 24;
                    int blue10 = p10 & 255;
                    int green10 = p10 >>> 8 & 255;
                    int red10 = p10 >>> 16 & 255;
                    int alpha10 = (p10 & -16777216) >>> 24;
                    int blue01 = p01 & 255;
                    int green01 = p01 >>> 8 & 255;
                    int red01 = p01 >>> 16 & 255;
                    int alpha01 = (p01 & -16777216) >>> 24;
                    int blue11 = p11 & 255;
                    int green11 = p11 >>> 8 & 255;
                    int red11 = p11 >>> 16 & 255;
                    // Unweighted mean of the four alphas; a fully transparent average returns 0
                    // instead of a colour.
                    int alpha = alpha00 + alpha10 + alpha01 + ((p11 & -16777216) >>> 24) >> 2;
                    if (alpha == 0) {
                        return 0;
                    }

                    return alpha << 24 | red00 + red10 + red01 + red11 >> 2 << 16
                            | green00 + green10 + green01 + green11 >> 2 << 8
                            | blue00 + blue10 + blue01 + blue11 >> 2;
                }

                return 0;
            } else {
                int col = fpX >> 10;
                int row = fpY >> 10;
                // Fractions in 1/1024 steps; rotateImage passes only non-negative positions, so %
                // equals the low 10 bits.
                int fracX = fpX % 1024;
                int fracY = fpY % 1024;
                int index = row * width + col;
                if (fracX == 0 && fracY == 0) {
                    return pixels[index];
                }

                if (fracX == 0) {
                    if (index + width >= pixels.length) {
                        return 0;
                    }

                    int top = pixels[index];
                    int bottom = pixels[index + width];
                    int blue0 = top & 255;
                    int green0 = top >>> 8 & 255;
                    int red0 = top >>> 16 & 255;
                    int alpha0 = (top & -16777216) >>> 24;
                    int blue1 = bottom & 255;
                    int green1 = bottom >>> 8 & 255;
                    int red1 = bottom >>> 16 & 255;
                    // Computes v0 + (v1 - v0)*frac/1024: alpha 255 above, 0 below and fracY 512
                    // give (261120 - 130560) >> 10 = 127.
                    int alpha = (alpha0 << 10) + (((bottom & -16777216) >>> 24) - alpha0) * fracY >> 10;
                    if (alpha == 0) {
                        return 0;
                    }

                    int blue = (blue0 << 10) + (blue1 - blue0) * fracY >> 10;
                    int green = (green0 << 10) + (green1 - green0) * fracY >> 10;
                    int red = (red0 << 10) + (red1 - red0) * fracY >> 10;
                    return alpha << 24 | red << 16 | green << 8 | blue;
                }

                // Only a horizontal fraction remains, so the same formula runs along x with the
                // right neighbour.
                if (fracY == 0) {
                    if (index + 1 >= pixels.length) {
                        return 0;
                    }

                    int left = pixels[index];
                    int right = pixels[index + 1];
                    int blue0 = left & 255;
                    int green0 = left >>> 8 & 255;
                    int red0 = left >>> 16 & 255;
                    int alpha0 = (left & -16777216) >>> 24;
                    int blue1 = right & 255;
                    int green1 = right >>> 8 & 255;
                    int red1 = right >>> 16 & 255;
                    int alpha = (alpha0 << 10) + (((right & -16777216) >>> 24) - alpha0) * fracX >> 10;
                    if (alpha == 0) {
                        return 0;
                    }

                    int blue = (blue0 << 10) + (blue1 - blue0) * fracX >> 10;
                    int green = (green0 << 10) + (green1 - green0) * fracX >> 10;
                    int red = (red0 << 10) + (red1 - red0) * fracX >> 10;
                    return alpha << 24 | red << 16 | green << 8 | blue;
                }

                if (index + width + 1 >= pixels.length || index + width >= pixels.length || index + 1 >= pixels.length) {
                    return 0;
                }

                int p00 = pixels[index];
                int p10 = pixels[index + 1];
                int p01 = pixels[index + width];
                int p11 = pixels[index + width + 1];
                int blue00 = p00 & 255;
                int green00 = p00 >>> 8 & 255;
                int red00 = p00 >>> 16 & 255;
                int alpha00 = (p00 & -16777216) >>> 24;
                int blue10 = p10 & 255;
                int green10 = p10 >>> 8 & 255;
                int red10 = p10 >>> 16 & 255;
                int alpha10 = (p10 & -16777216) >>> 24;
                int blue01 = p01 & 255;
                int green01 = p01 >>> 8 & 255;
                int red01 = p01 >>> 16 & 255;
                int alpha01 = (p01 & -16777216) >>> 24;
                int blue11 = p11 & 255;
                int green11 = p11 >>> 8 & 255;
                int red11 = p11 >>> 16 & 255;
                // Bilinear form v00 + (v10-v00)fx + (v01-v00 + (v11+v00-v10-v01)fx)fy, with
                // fractions on the 1024 scale and the whole sum shifted down 10 bits at the end.
                int alpha = (alpha00 << 10) + (alpha10 - alpha00) * fracX
                        + (alpha01 - alpha00 + ((((p11 & -16777216) >>> 24) + alpha00 - alpha10 - alpha01) * fracX >> 10)) * fracY >> 10;
                if (alpha <= 0) {
                    return 0;
                }

                int blue = (blue00 << 10) + (blue10 - blue00) * fracX
                        + (blue01 - blue00 + ((blue11 + blue00 - blue10 - blue01) * fracX >> 10)) * fracY >> 10;
                // Negative channel results are clamped to 0 before packing.
                if (blue < 0) {
                    blue = 0;
                }

                int green = (green00 << 10) + (green10 - green00) * fracX
                        + (green01 - green00 + ((green11 + green00 - green10 - green01) * fracX >> 10)) * fracY >> 10;
                if (green < 0) {
                    green = 0;
                }

                int red = (red00 << 10) + (red10 - red00) * fracX
                        + (red01 - red00 + ((red11 + red00 - red10 - red01) * fracX >> 10)) * fracY >> 10;
                if (red < 0) {
                    red = 0;
                }

                return alpha << 24 | red << 16 | green << 8 | blue;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Float counterpart of rotatePoint: the same rotate-then-scale without rounding, with
     * exceptions likewise swallowed.
     */
    public static void rotatePointF(float[] point, float[] out, float scaleX, float scaleY, float degrees) {
        try {
            float sin = (float)Math.sin((double)degrees * 3.141592653589793D / 180.0D);
            float cos = (float)Math.cos((double)degrees * 3.141592653589793D / 180.0D);
            out[0] = scaleX * (cos * point[0] - sin * point[1]);
            out[1] = scaleY * (sin * point[0] + cos * point[1]);
        } catch (Exception e) {
        }

    }

    static {
        // Runs once at class initialisation, before rotateImage can read the tables; sin 90 is
        // stored as 1024 and cos 60 as 512.
        sinTable = new int[360];
        cosTable = new int[360];

        for(int degree = 0; degree < 360; ++degree) {
            double radians = Math.toRadians((double)degree);
            sinTable[degree] = (int)Math.floor(Math.sin(radians) * 1024.0D + 0.5D);
            cosTable[degree] = (int)Math.floor(Math.cos(radians) * 1024.0D + 0.5D);
        }

    }

    /**
     * Blends a width x height rectangle of src onto dst, each addressed by its own origin and row
     * stride; both rectangles must lie inside their arrays. Source pixels with alpha 0 leave dst
     * unchanged.
     */
    public static void alphaBlend(int[] src, int srcX, int srcY, int width, int height, int srcStride, int[] dst, int dstX, int dstY, int dstStride) {
        for(int row = 0; row < height; ++row) {
            int srcRow = (srcY + row) * srcStride + srcX;
            int dstRow = (dstY + row) * dstStride + dstX;

            for(int col = 0; col < width; ++col) {
                int srcAlpha;
                if ((srcAlpha = (src[srcRow + col] & -16777216) >>> 24) != 0) {
                    int dstPixel = dst[dstRow + col];
                    int srcPixel = src[srcRow + col];
                    int dstAlpha = (dstPixel & -16777216) >>> 24;
                    // Alpha is (sa*255 + da*(255 - sa)) >> 8, and each channel weights source by
                    // sa*255 and destination by da*(255 - sa), shifted down 16. White at sa 128
                    // over opaque black gives alpha 65025 >> 8 = 254 and red 255*128*255 >> 16 =
                    // 127.
                    dst[dstRow + col] = srcAlpha * 255 + dstAlpha * (255 - srcAlpha) >> 8 << 24
                            | (srcPixel >> 16 & 255) * srcAlpha * 255 + (dstPixel >> 16 & 255) * dstAlpha * (255 - srcAlpha) >> 16 << 16
                            | (srcPixel >> 8 & 255) * srcAlpha * 255 + (dstPixel >> 8 & 255) * dstAlpha * (255 - srcAlpha) >> 16 << 8
                            | (srcPixel & 255) * srcAlpha * 255 + (dstPixel & 255) * dstAlpha * (255 - srcAlpha) >> 16;
                }
            }
        }

    }
}
