/*
 * Decodes a GIF stream into full-canvas Pictures, one per image, each paired with its display
 * delay. read parses the header and the global color table, then readContents walks the block
 * stream. A graphic control extension sets the disposal, transparency and delay for the next
 * image. An image descriptor triggers LZW decoding into index pixels, followed by drawFrame, which
 * composites them over the canvas left by the previous frame. The low-level readers report trouble
 * by setting status, and the loops stop as soon as hasError sees it. currentFrame and
 * previousFrame are static, so they are shared by every instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class GifDecoder - 读取GIF图像数据，解码全部帧并记录每帧延迟值
 */
public final class GifDecoder {
    private DataInputStream input;
    // 0: 正常, 1: 格式错误, 2: 无法打开
    private int status;
    private int width;
    private int height;
    private boolean hasColorTable;
    private int colorTableSize;
    private int[] globalColorTable;
    private int[] localColorTable;
    private int[] activeColorTable;
    private boolean hasLocalTable;
    private boolean interlaced;
    private int bgColorIndex;
    private int bgColor;
    private int previousBgColor;
    private int localTableSize;
    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;
    private int saveX;
    private int saveY;
    private int saveWidth;
    private int saveHeight;
    /**
     * Static fields: currentFrame is the latest composed frame and previousFrame is the canvas
     * drawFrame builds on; both are shared across instances.
     */
    private static Picture currentFrame;
    private static Picture previousFrame;
    private byte[] blockBuffer = new byte[256];
    private int blockSize = 0;
    /**
     * Disposal method from the latest graphic control extension, where 0 is turned into 1;
     * previousDisposal holds the value that belonged to the frame drawn last.
     */
    private int disposal = 0;
    private int previousDisposal = 0;
    private boolean isTransparent = false;
    /**
     * Frame delay in milliseconds, which is the GIF hundredths value times 10.
     */
    private int delay = 0;
    private int transparentIndex;
    private short[] prefix;
    private byte[] suffix;
    private byte[] pixelStack;
    private byte[] pixels;
    private int[] framePixels;
    private int[] prevPixels;
    /**
     * Each element is an Object[2] holding the composed Picture and its delay as an Integer.
     */
    private ObjectList frames;
    private int frameCount;

    /**
     * Resets per-stream state, wraps the stream for byte reads and closes any non-null stream at
     * the end. Returns 0 on success, 1 on bad or truncated data and 2 for a null stream.
     */
    public final int read(final InputStream stream) {
        this.status = 0;
        this.frameCount = 0;
        this.previousDisposal = 0;
        this.frames = new ObjectList();
        this.globalColorTable = null;
        this.localColorTable = null;
        if (stream != null) {
            if (!(stream instanceof DataInputStream)) {
                this.input = new DataInputStream(stream);
            } else {
                this.input = (DataInputStream) stream;
            }
            this.readHeader();
            if (!this.hasError()) {
                this.readContents();
                if (this.frameCount < 0) {
                    this.status = 1;
                }
            }
        } else {
            this.status = 2;
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
            }
        }
        return this.status;
    }

    /**
     * Returns null for any index outside 0 to frameCount-1.
     */
    public final Picture getFrame(final int n) {
        Picture frame = null;
        if (n >= 0 && n < this.frameCount) {
            frame = (Picture) ((Object[]) (Object[]) this.frames.get(n))[0];
        }
        return frame;
    }

    /**
     * 按上一帧的处置方式准备画布，再把当前帧的像素画上去
     */
    private void drawFrame() {
        // Starts from a canvas the size of the logical screen with every pixel 0, which is fully
        // transparent.
        this.framePixels = new int[this.width * this.height];
        if (this.previousDisposal > 0) {
            // 处置方式 3：恢复到更早的一帧
            if (this.previousDisposal == 3) {
                // frameCount already includes the frame being drawn, so n-1 is the frame before
                // the previous one. Drawing the fourth frame (frameCount 4) restores frame index
                // 1; for the second frame n is 0 and the canvas stays blank.
                final int n = this.frameCount - 2;
                if (n > 0) {
                    previousFrame = this.getFrame(n - 1);
                } else {
                    previousFrame = null;
                }
            }
            if (previousFrame != null) {
                try {
                    this.prevPixels = new int[this.width * this.height];
                    // If getPixels throws, prevPixels is still the fresh zero array, so the copy
                    // below leaves a blank canvas.
                    previousFrame.getPixels(this.prevPixels, 0, this.width, 0, 0, this.width, this.height);
                } catch (Exception ex) {
                }
                System.arraycopy(this.prevPixels, 0, this.framePixels, 0, this.width * this.height);
                // 处置方式 2：上一帧区域清为背景
                if (this.previousDisposal == 2) {
                    // Clears the previous frame's rectangle to 0, stopping at the canvas bottom
                    // and cutting each row at the canvas right edge.
                    for (int i = 0; i < this.saveHeight; ++i) {
                        final int row = this.saveY + i;
                        if (row >= this.height) {
                            break;
                        }
                        final int rowEnd = row * this.width + this.width;
                        final int n2 = row * this.width + this.saveX;
                        int n3 = n2 + this.saveWidth;
                        if (rowEnd < n3) {
                            n3 = rowEnd;
                        }
                        for (int j = n2; j < n3; ++j) {
                            this.framePixels[j] = 0;
                        }
                    }
                }
            }
        }
        // Interlace state: n2 is the pass number, n3 the row step and n4 the next output row. The
        // four passes start at rows 0, 4, 2 and 1 with steps 8, 8, 4 and 2. For a 10-row frame the
        // decoded rows land on 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
        int n2 = 1;
        int n3 = 8;
        int n4 = 0;
        for (int i = 0; i < this.frameHeight; ++i) {
            int n5 = i;
            if (this.interlaced) {
                if (n4 >= this.frameHeight) {
                    switch (++n2) {
                    case 2: {
                        n4 = 4;
                        break;
                    }
                    case 3: {
                        n4 = 2;
                        n3 = 4;
                        break;
                    }
                    case 4: {
                        n4 = 1;
                        n3 = 2;
                        break;
                    }
                    default: {
                        break;
                    }
                    }
                }
                n5 = n4;
                n4 += n3;
            }
            // Rows below the canvas are dropped and each row is cut at the canvas right edge; n9
            // walks decoded row i in the source pixels.
            n5 += this.frameY;
            if (n5 < this.height) {
                final int n6 = n5 * this.width;
                int n7 = n6 + this.frameX;
                int n8 = n7 + this.frameWidth;
                if (n6 + this.width < n8) {
                    n8 = n6 + this.width;
                }
                int n9 = i * this.frameWidth;
                for (; n7 < n8; ++n7) {
                    final int n11 = this.pixels[n9++] & 0xFF;
                    final int n12 = this.activeColorTable[n11];
                    // A zero color leaves the canvas pixel underneath untouched. That covers the
                    // transparent index, which readContents zeroes, and any unused slot of the
                    // 256-entry table.
                    if (n12 != 0) {
                        this.framePixels[n7] = n12;
                    }
                }
            }
        }
        currentFrame = Picture.createFromRgb(this.framePixels, this.width, this.height, 0, true);
    }

    private boolean hasError() {
        if (this.status != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 at end of stream without setting an error, and readContents then rejects that
     * value as an unknown block. An IOException sets status 1 and returns 0.
     */
    private int readByte() {
        int read = 0;
        try {
            read = this.input.read();
        } catch (IOException ex) {
            this.status = 1;
        }
        return read;
    }

    /**
     * Reads one length-prefixed sub-block of up to 255 bytes into blockBuffer and returns how many
     * bytes arrived. A size of 0, or -1 at end of stream, reads nothing; a short read sets status
     * 1.
     */
    private int readBlock() {
        this.blockSize = this.readByte();
        int n = 0;
        if (this.blockSize > 0) {
            try {
                int n2 = 0;
                while (n < this.blockSize) {
                    n2 = this.input.read(this.blockBuffer, n, this.blockSize - n);
                    if (n2 == -1) {
                        break;
                    }
                    n += n2;
                }
            } catch (IOException ex) {
            }
            if (n < this.blockSize) {
                this.status = 1;
            }
        }
        return n;
    }

    /**
     * Packs each RGB triple as an opaque ARGB value, so bytes 0x12 0x34 0x56 become 0xFF123456.
     * The table always has 256 slots, so any byte index is in range, and unused slots stay 0. If
     * the stream ends early, readByte throws, status becomes 1 and null is returned.
     */
    private int[] readColorTable(final int colorCount) {
        final int bitDepth = 3 * colorCount;
        int[] colorTable = null;
        final byte[] bytes = new byte[bitDepth];
        int i = 0;
        try {
            for (i = 0; i < bitDepth; ++i) {
                bytes[i] = this.input.readByte();
            }
        } catch (IOException ex) {
        }
        if (i < bitDepth) {
            this.status = 1;
        } else {
            colorTable = new int[256];
            int j = 0;
            int n = 0;
            while (j < colorCount) {
                final int n2 = bytes[n++] & 0xFF;
                final int n3 = bytes[n++] & 0xFF;
                final int n4 = bytes[n++] & 0xFF;
                colorTable[j++] = (0xFF000000 | n2 << 16 | n3 << 8 | n4);
            }
        }
        return colorTable;
    }

    private void readContents() {
        boolean b = false;
        while (!b && !this.hasError()) {
            // Block introducers: 59 ends the stream, 33 starts an extension and 44 an image
            // descriptor. A stray 0 is skipped; anything else, including -1 at end of stream, is
            // an error.
            switch (this.readByte()) {
            case 59: {
                b = true;
                continue;
            }
            case 0: {
                continue;
            }
            case 33: {
                switch (this.readByte()) {
                case 249: {
                    // Skips the block-size byte. The packed byte holds the disposal in bits 2 to 4
                    // and the transparency flag in bit 0.
                    this.readByte();
                    final int byte1 = this.readByte();
                    this.disposal = (byte1 & 0x1C) >> 2;
                    if (this.disposal == 0) {
                        this.disposal = 1;
                    }
                    this.isTransparent = ((byte1 & 0x1) != 0x0);
                    // The delay is stored in hundredths of a second, so 5 becomes 50 ms.
                    this.delay = this.readShort() * 10;
                    this.transparentIndex = this.readByte();
                    // Consumes the block terminator.
                    this.readByte();
                    continue;
                }
                case 255: {
                    // Reads the application identifier block; both branches then skip the
                    // remaining sub-blocks in the same way.
                    this.readBlock();
                    String string = "";
                    for (int i = 0; i < 11; ++i) {
                        string = new StringBuffer().append(string).append((char) this.blockBuffer[i]).toString();
                    }
                    if (string.equals("NETSCAPE2.0")) {
                        this.skipAppData();
                        continue;
                    }
                    this.skipExtension();
                    continue;
                }
                default: {
                    this.skipExtension();
                    continue;
                }
                }
            }
            case 44: {
                this.frameX = this.readShort();
                this.frameY = this.readShort();
                this.frameWidth = this.readShort();
                this.frameHeight = this.readShort();
                // readShort yields -1 at end of stream, so a truncated descriptor fails here, as
                // does a frame whose pixel count would overflow an int.
                if (this.frameX < 0 || this.frameY < 0 || this.frameWidth < 0 || this.frameHeight < 0
                        || (long) this.frameWidth * this.frameHeight > Integer.MAX_VALUE) {
                    this.status = 1;
                    continue;
                }
                final int n3 = this.readByte();
                this.hasLocalTable = ((n3 & 0x80) != 0x0);
                this.interlaced = ((n3 & 0x40) != 0x0);
                // A size field of n gives 2 << n entries, from 2 for 0 up to 256 for 7.
                this.localTableSize = 2 << (n3 & 0x7);
                if (this.hasLocalTable) {
                    this.localColorTable = this.readColorTable(this.localTableSize);
                    this.activeColorTable = this.localColorTable;
                } else {
                    this.activeColorTable = this.globalColorTable;
                    // When the background index equals the transparent index, the background color
                    // becomes 0, which is transparent.
                    if (this.bgColorIndex == this.transparentIndex) {
                        this.bgColor = 0;
                    }
                }
                int n4 = 0;
                // The transparent entry is zeroed only while this frame is decoded and drawn. It
                // is then restored from n4, so later frames that share the global table see the
                // real color.
                final boolean transparent = this.isTransparent && this.activeColorTable != null
                        && this.transparentIndex >= 0 && this.transparentIndex < this.activeColorTable.length;
                if (transparent) {
                    n4 = this.activeColorTable[this.transparentIndex];
                    this.activeColorTable[this.transparentIndex] = 0;
                }
                if (this.activeColorTable == null) {
                    this.status = 1;
                }
                if (this.hasError()) {
                    continue;
                }
                final int n5 = this.frameWidth * this.frameHeight;
                // These buffers are reused across frames and only ever grown; prefix and suffix
                // hold the 4096 codes allowed by 12-bit LZW.
                if (this.pixels == null || this.pixels.length < n5) {
                    this.pixels = new byte[n5];
                }
                if (this.prefix == null) {
                    this.prefix = new short[4096];
                }
                if (this.suffix == null) {
                    this.suffix = new byte[4096];
                }
                if (this.pixelStack == null) {
                    this.pixelStack = new byte[4097];
                }
                // LZW 解码图像数据
                final int byte2 = this.readByte();
                // The limit keeps the starting code width, one more than this value, at 12 bits or
                // less.
                if (byte2 < 0 || byte2 > 11) {
                    this.status = 1;
                    continue;
                }
                // n6 is the clear code, n7 the end code, n8 the next free code, n9 the previous
                // code (-1 right after a clear), n10 the code width and n11 its mask. A minimum
                // size of 8 gives clear 256, end 257, first free 258, width 9 and mask 511.
                final int n6 = 1 << byte2;
                final int n7 = n6 + 1;
                int n8 = n6 + 2;
                int n9 = -1;
                int n10 = byte2 + 1;
                int n11 = (1 << n10) - 1;
                for (int j = 0; j < n6; ++j) {
                    this.prefix[j] = 0;
                    this.suffix[j] = (byte) j;
                }
                // n16 buffers bits and n14 counts them; n12 is the number of bytes left in the
                // current sub-block and n17 the read offset in it. n15 is the pixel stack depth
                // and n18 the first byte of the last string.
                int n12 = 0;
                int n13 = 0;
                int n14 = 0;
                int n15 = 0;
                int n16 = 0;
                int n17 = 0;
                int k = 0;
                int n18 = 0;
                while (k < n5) {
                    if (n15 == 0) {
                        // Bits are fed in least-significant first, one byte at a time, until a
                        // whole code is available; running out of sub-blocks ends decoding.
                        if (n14 < n10) {
                            if (n12 == 0) {
                                n12 = this.readBlock();
                                if (n12 <= 0) {
                                    break;
                                }
                                n17 = 0;
                            }
                            n16 += ((this.blockBuffer[n17] & 0xFF) << n14);
                            n14 += 8;
                            ++n17;
                            --n12;
                            continue;
                        } else {
                            n13 = (n16 & n11);
                            n16 >>= n10;
                            n14 -= n10;
                            // A code beyond the next free one, or the end code, ends decoding.
                            if (n13 > n8 || n13 == n7) {
                                break;
                            }
                            if (n13 == n6) {
                                n10 = byte2 + 1;
                                n11 = (1 << n10) - 1;
                                n8 = n6 + 2;
                                n9 = -1;
                                continue;
                            } else if (n9 == -1) {
                                this.pixelStack[n15++] = this.suffix[n13];
                                n9 = n13;
                                n18 = n13;
                            } else {
                                final int n19 = n13;
                                // A code equal to the next free one is not in the table yet. Its
                                // string is the previous string plus that string's first byte, so
                                // that byte is pushed and the walk starts from the previous code.
                                if (n13 == n8) {
                                    this.pixelStack[n15++] = (byte) n18;
                                    n13 = n9;
                                }
                                // Walks the prefix chain back to a root code, pushing bytes in
                                // reverse order; popping the stack then yields them in forward
                                // order.
                                while (n13 > n6) {
                                    this.pixelStack[n15++] = this.suffix[n13];
                                    n13 = this.prefix[n13];
                                }
                                n18 = (this.suffix[n13] & 0xFF);
                                // Decoding stops once the table is full at 4096 codes.
                                if (n8 >= 4096) {
                                    break;
                                }
                                this.pixelStack[n15++] = (byte) n18;
                                this.prefix[n8] = (short) n9;
                                this.suffix[n8] = (byte) n18;
                                ++n8;
                                // The width grows when the next free code reaches a power of two.
                                // At 512 with mask 511, the width becomes 10 and the mask 1023;
                                // growth stops at 12 bits.
                                if ((n8 & n11) == 0x0 && n8 < 4096) {
                                    ++n10;
                                    n11 += n8;
                                }
                                n9 = n19;
                            }
                        }
                    }
                    // Each trip through the loop outputs one pixel from the top of the stack.
                    --n15;
                    this.pixels[k++] = this.pixelStack[n15];
                }
                // Pixels not reached because the data ended early are filled with index 0.
                for (; k < n5; ++k) {
                    this.pixels[k] = 0;
                }
                // Consumes any remaining sub-blocks and the terminator of the image data.
                this.skipExtension();
                if (this.hasError()) {
                    continue;
                }
                // The count is raised before drawFrame, because drawFrame relies on it including
                // this frame.
                ++this.frameCount;
                this.drawFrame();
                final Object[] array2 = new Object[2];
                array2[0] = currentFrame;
                array2[1] = new Integer(this.delay);
                this.frames.add(array2);
                if (transparent) {
                    this.activeColorTable[this.transparentIndex] = n4;
                }
                // Remembers this frame's disposal and rectangle so that drawFrame can apply them
                // when the next frame is composed.
                this.previousDisposal = this.disposal;
                this.saveX = this.frameX;
                this.saveY = this.frameY;
                this.saveWidth = this.frameWidth;
                this.saveHeight = this.frameHeight;
                previousFrame = currentFrame;
                this.previousBgColor = this.bgColor;
                // A local table applies to one image only.
                this.localColorTable = null;
                continue;
            }
            default: {
                this.status = 1;
                continue;
            }
            }
        }
    }

    /**
     * Only the GIF prefix of the 6-byte signature is checked, not the version.
     */
    private void readHeader() {
        String string = "";
        for (int i = 0; i < 6; ++i) {
            string = new StringBuffer().append(string).append((char) this.readByte()).toString();
        }
        if (!string.startsWith("GIF")) {
            this.status = 1;
            return;
        }
        this.width = this.readShort();
        this.height = this.readShort();
        if (this.width < 0 || this.height < 0 || (long) this.width * this.height > Integer.MAX_VALUE) {
            this.status = 1;
            return;
        }
        final int n = this.readByte();
        this.hasColorTable = ((n & 0x80) != 0x0);
        this.colorTableSize = 2 << (n & 0x7);
        this.bgColorIndex = this.readByte();
        // Skips the pixel aspect ratio byte.
        this.readByte();
        if (this.hasColorTable && !this.hasError()) {
            this.globalColorTable = this.readColorTable(this.colorTableSize);
            if (this.globalColorTable != null && this.bgColorIndex >= 0
                    && this.bgColorIndex < this.globalColorTable.length) {
                this.bgColor = this.globalColorTable[this.bgColorIndex];
            }
        }
    }

    /**
     * Consumes sub-blocks until the zero-length terminator, an error, or end of stream (size -1).
     */
    private void skipAppData() {
        do {
            this.readBlock();
        } while (this.blockSize > 0 && !this.hasError());
    }

    // 小端序读取两个字节
    private int readShort() {
        final int byte1 = this.readByte();
        final int byte2 = this.readByte();
        // Bytes 0x2C 0x01 give 300; at end of stream both bytes are -1 and the result is -1.
        return byte1 | byte2 << 8;
    }

    private void skipExtension() {
        do {
            this.readBlock();
        } while (this.blockSize > 0 && !this.hasError());
    }
}
