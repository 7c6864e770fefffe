/*
 * Parses a chunked image stream into ARGB pixels. load() calls the readers in a fixed order
 * (header, colour data, optional alpha data, end marker) because each one consumes the stream
 * exactly where the previous one stopped. The first failure makes load() return false and leaves
 * the stream part-read. The header sets width, height and hasAlpha, and each later chunk is
 * checked against them. Each data chunk goes through Image.createImage, or through ArrayUtil for
 * frame type 0 when the platform decoder rejects the bytes, and the result lands row-major in
 * pixels[0].
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader2 {
	private byte[] byteBuf = new byte[1];
	private byte[] intBuf = new byte[4];

	public int width;
	public int height;
	private int frameType = 0;

	public boolean hasAlpha = false;
	/**
	 * After a successful load, pixels[0] holds width*height ARGB values. The one-element wrapper
	 * is the form ArrayUtil.decode fills.
	 */
	public int[][] pixels = new int[1][];
	private DataInputStream input = null;

	public ImageLoader2(DataInputStream input) {
		this.input = input;
	}

	public final boolean load() {
		if (input == null) return false;
		if (!readHeader()) return false;
		if (!readImage()) return false;
		if (true == hasAlpha) if (!readAlphaImage()) return false;

		if (!readEnd()) return false;
		// This runs after every chunk is read, so frame type 1 reports alpha even when the header
		// flag was zero and no alpha chunk was merged.
		if (frameType == 1) hasAlpha = true;
		
		return true;
	}

	private boolean readHeader() {
		try {			
			// Header layout is a tag, length 24, a zero word, width, height, four flag bytes of
			// which only the third is kept, and a closing zero word. An EOF surfaces as an
			// exception and becomes false.
			if (0x58494d47 != readInt()) return false;
			if (24 != readInt()) return false;

			if (0 != readInt()) return false;

			width = readInt();
			height = readInt();
			if (width < 0 || width > 5000) return false;
			if (height < 0 || height > 5000) return false;
			
			readByte();
			readByte();
			hasAlpha = readByte() == 0 ? false : true;
			readByte();

			if (0 != readInt()) return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private boolean readImage() {
		try {
			int type = 0;
			int len = 0;
			if (0x44415441 != readInt()) return false;
			if ((len = readInt()) <= 0) return false;
			if (readInt() < 0) return false;
			if (readInt() < 0) return false;
			if (readInt() < 0) return false;

			int w = readInt();
			int h = readInt();
			if (w != width || h != height) return false;

			readByte();readByte();
			// The third flag byte is the frame type, limited to 0..4. Only type 0 may fall back to
			// ArrayUtil, here and in the alpha chunk.
			frameType = readByte();
			if (frameType < 0 || frameType > 4) return false;
			readByte();

			// len counts the 32 bytes already read for this chunk (tag, length, five ints and four
			// bytes), so the payload is len - 32: len 1032 gives 1000 bytes. A len below 32 gives
			// a negative array size, and the catch turns that exception into false.
			int dataLen = len - 32 - 4 + 4;
			if (dataLen > 5242880) return false;
			byte[] dat = new byte[dataLen];
			input.readFully(dat);
			Image image = null;
			try {
				// All dataLen payload bytes are passed to the decoder.
				image = Image.createImage(dat, 0, dataLen);
			} catch (IllegalArgumentException e) {
				// fall back to ArrayUtil decoding
				if (0 != frameType) {
					System.gc();
					return false;
				} else {
					final ArrayUtil decoder = new ArrayUtil(new ByteArrayInputStream(dat));
					pixels[0] = null;
					if (!decoder.decode(pixels, 0, 0) || pixels[0] == null || decoder.getWidth() != w || decoder.getHeight() != h) {
						pixels[0] = null;
						System.gc();
						return false;
					}
					type = 1;
				}
			}
			
			if (0 == type) {
				if (null == image) {
					pixels[0] = null;
					System.gc();
					return false;
				}
				pixels[0] = new int[w * h];
				image.getRGB(pixels[0], 0, w, 0, 0, w, h);
			}
			System.gc();
			if (0 != readInt()) return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	// reads the alpha frame and merges it into pixels
	private boolean readAlphaImage() {
		try {
			int type = 0;
			int len = 0;
			if (0x54524e53 != readInt()) return false;
			if ((len = readInt()) <= 0) return false;
			if (readInt() < 0) return false;
			if (readInt() < 0) return false;
			if (readInt() < 0) return false;

			int w = readInt();
			int h = readInt();
			if (w != width || h != height) return false;

			readByte();readByte();readByte();readByte();

			int dataLen = len - 32 - 4 + 4;
			if (dataLen > 5242880) return false;
			
			byte[] dat = new byte[dataLen];
			input.readFully(dat);

			final int[][] alpha = new int[1][];
			Image image = null;
			try {
				image = Image.createImage(dat, 0, dataLen);
			} catch (IllegalArgumentException e) {
				if (0 != frameType) {
					System.gc();
					return false;
				} else {
					final ArrayUtil decoder = new ArrayUtil(new ByteArrayInputStream(dat));
					alpha[0] = null;
					if (!decoder.decode(alpha, 0, 0) || alpha[0] == null || decoder.getWidth() != w || decoder.getHeight() != h) {
						alpha[0] = null;
						System.gc();
						return false;
					}
					type = 1;
				}
			}
			
			if (0 == type) {
				if (null == image) {
					alpha[0] = null;
					System.gc();
					return false;
				}
				alpha[0] = new int[w * h];
				image.getRGB(alpha[0], 0, w, 0, 0, w, h);
			}


			// assign alpha
			for (int i = 0; i < w * h; i++) {
				// The colour pixel keeps its RGB and takes its alpha from bits 16–23 of the alpha
				// pixel. For example, alpha pixel 0xFF801020 and colour 0xFF123456 give
				// 0x80123456.
				pixels[0][i] &= 0x00ffffff;
				pixels[0][i] |= (alpha[0][i] & 0x00ff0000) << 8;
			}
			alpha[0] = null;
			System.gc();

			if (0 != readInt()) return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private boolean readEnd() {
		try {
			if (0x454f4620 != readInt()) return false;
			if (8 != readInt()) return false;
			if (0 != readInt()) return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	// byte ordering: big-endian
	private int readInt() throws IOException {
		input.readFully(intBuf);
		// Each signed byte is mapped to 0..255 before shifting, so bytes 00 00 01 2C give 300.
		return ((int)(intBuf[0] >= 0 ? intBuf[0] : 256 + intBuf[0])) << 24
			| ((int)(intBuf[1] >= 0 ? intBuf[1] : 256 + intBuf[1])) << 16
			| ((int)(intBuf[2] >= 0 ? intBuf[2] : 256 + intBuf[2])) << 8
			| (int)(intBuf[3] >= 0 ? intBuf[3] : 256 + intBuf[3]);
	}

	// note: EOF will throw EOFException
	private byte readByte() throws IOException {
		input.readFully(byteBuf);
		return byteBuf[0];
	}
}
