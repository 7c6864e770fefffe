package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.pellanex.xbrowser.Emu;

public class PictureDecodeTest {
    private static byte[] encode(String format, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Color left = y < height / 2 ? Color.RED : Color.GREEN;
                image.setRGB(x, y, x < width / 2 ? left.getRGB() : Color.BLUE.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** The colour at (x, y) with each channel rounded to 0 or 0xff (JPEG is lossy). */
    private static int pixel(Picture picture, int x, int y) {
        int[] rgb = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(rgb, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        int c = rgb[y * picture.getWidth() + x];
        return ((c >> 16 & 0xff) > 0x80 ? 0xff0000 : 0) | ((c >> 8 & 0xff) > 0x80 ? 0xff00 : 0) | ((c & 0xff) > 0x80 ? 0xff : 0);
    }

    @Test
    public void aGifAndAJpegDecodeToPicturesOfTheirSize() throws Exception {
        Emu.start();
        // a GIF's first frame goes through the browser's own GIF decoder
        Picture gif = Picture.decodeTyped(new ByteArrayInputStream(encode("gif", 13, 7)), "image/gif", true);
        assertEquals(13, gif.getWidth());
        assertEquals(7, gif.getHeight());
        assertEquals(0xff0000, pixel(gif, 1, 1));
        assertEquals(0x00ff00, pixel(gif, 1, 5));
        assertEquals(0x0000ff, pixel(gif, 11, 6));

        byte[] jpeg = encode("jpeg", 40, 30);
        Picture whole = Picture.decodeTyped(new ByteArrayInputStream(jpeg), "image/jpeg", true);
        assertEquals(40, whole.getWidth());
        assertEquals(30, whole.getHeight());
        // with a size limit the JPEG decoder of its own shrinks it by whole factors to fit
        Picture fitted = Picture.decodeTypedRegion(new ByteArrayInputStream(jpeg), "image/jpeg", false, 25, 25);
        assertEquals(20, fitted.getWidth());
        assertEquals(15, fitted.getHeight());
        assertEquals(0xff0000, pixel(fitted, 3, 2));
        assertEquals(0x00ff00, pixel(fitted, 3, 12));
        assertEquals(0x0000ff, pixel(fitted, 17, 7));
    }

    /** What the picture draws onto a blank 16x2 picture, through a plain draw or through a region draw of the whole. */
    private static int[] drawn(Picture picture, boolean region) {
        Picture canvas = Picture.createBlankImage(16, 2);
        if (region) {
            picture.drawRegion2(canvas.getGraphics(), 0, 0, 4, 2, 0, 0, 0, 20);
        } else {
            picture.draw(canvas.getGraphics(), 0, 0, 20);
        }
        int[] rgb = new int[32];
        canvas.getPixels(rgb, 0, 16, 0, 0, 16, 2);
        return rgb;
    }

    private static Picture redBlue() {
        int r = 0xffff0000, b = 0xff0000ff;
        return Picture.createFromRgb(new int[] {r, r, b, b, r, r, b, b}, 4, 2, 0, true).setSize(16, 2);
    }

    @Test
    public void theSmoothScalingModeReachesCachedAndRegionDraws() throws Exception {
        Emu.start();
        int[] nearest = drawn(redBlue(), false);
        int[] smooth = drawn(redBlue().setFlipMode(2), false);
        assertFalse(Arrays.equals(nearest, smooth));

        // a cached picture drawn once, then set to mode 2, draws smoothly
        Picture cached = redBlue();
        cached.setCacheEnabled(true);
        assertArrayEquals(nearest, drawn(cached, false));
        cached.setFlipMode(2);
        assertArrayEquals(smooth, drawn(cached, false));

        // without the cache, a region draw scales the cropped region in the picture's mode
        assertArrayEquals(smooth, drawn(redBlue().setFlipMode(2), true));
    }
}
