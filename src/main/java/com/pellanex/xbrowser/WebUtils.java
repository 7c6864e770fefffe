/*
 * Stateless static helpers for key setup, URL checks, percent-encoding, relative URL resolution,
 * frame drawing from image patches, sound and vibration, colour comparison, single-record
 * RecordStore persistence, stream reading, id generation and directory creation. Only backKey is
 * fixed data, chosen once at class load from the platform id. playSound, readRecord, writeRecord,
 * createDirectories and encodeUrl swallow their exceptions and report failure through null, false
 * or nothing. readFully alone lets its IOException propagate. Callers must therefore check results
 * rather than rely on catching errors.
 */
package com.pellanex.xbrowser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import unnamed.GraphicsContext;
import unnamed.GraphicsUtil;
import unnamed.MessageBox;
import unnamed.Picture;
import unnamed.Platform;
import unnamed.RandomHolder;
import unnamed.TextInputBox;
import unnamed.UrlValidator;

public final class WebUtils {
    /**
     * Platform id 4101 uses the right soft key as back; every other platform uses key code -8.
     */
    public static final int backKey = Platform.getPlatform() == 4101
            ? Platform.softKeyRight : -8;

    public static void dispatchBackKey() {
        // Passes backKey to TextInputBox so text entry uses the same back key chosen above.
        TextInputBox.configureKeys(backKey, false, 0, 0);
    }

    public static boolean isLocalFile(String string) {
        if (string == null || string.length() == 0) {
            return false;
        }
        final String lower = string.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("www")
                || lower.startsWith("/") || lower.startsWith("./")
                || lower.startsWith("../")) {
            return true ;
        } 
        	return UrlValidator.isValidUrl(string);
    }

    public static boolean hasEnoughMemory() {
        // The threshold is 10000 bytes of currently free heap; total heap size is not considered.
        if ((Runtime.getRuntime().freeMemory()) >= 10000l) {
            return true;
        }
        return false;
    }

    /**
     * Draws only the border of a box from eight patches, clockwise from top-left: 0 corner, 1 top
     * edge, 2 corner, 3 right edge, 4 corner, 5 bottom edge, 6 corner, 7 left edge. The interior
     * is not filled, and the given rectangle is the inner area.
     */
    public static void drawNinePatch(GraphicsContext graphicsContext, int n,
            int n2, int width, int height, boolean nestPatch,
            Picture[] picturePatches, int paintAlign) {
        // Outer size grows by corner 0 plus corner 4, and the origin moves up-left by corner 0.
        // For example, inner 100x50 at (10,20) with 8x8 corners gives a 116x66 frame at (2,12),
        // whose top edge is tiled 100 wide from x 8.
        int n3 = picturePatches[0].getWidth() + picturePatches[4].getWidth();
        width += n3;
        int n4 = picturePatches[0].getHeight() + picturePatches[4].getHeight();
        height += n4;
        n -= picturePatches[0].getWidth();
        n2 -= picturePatches[0].getHeight();
        graphicsContext.translate(n, n2);
        picturePatches[0].draw(graphicsContext, 0, 0, 20);
        GraphicsUtil.tileImage(graphicsContext, picturePatches[0]
                .getWidth(), 0, (width - picturePatches[0].getWidth())
                - picturePatches[2].getWidth(), picturePatches[1]
                .getHeight(), picturePatches[1]);
        picturePatches[2].draw(graphicsContext, width
                - picturePatches[2].getWidth(), 0, 20);
        GraphicsUtil.tileImage(graphicsContext, width
                - picturePatches[3].getWidth(), picturePatches[2].getHeight(),
                picturePatches[3].getWidth(), (height - picturePatches[2]
                        .getHeight())
                        - picturePatches[4]
                                .getHeight(), picturePatches[3]);
        picturePatches[4].draw(graphicsContext, width
                - picturePatches[4].getWidth(), height
                - picturePatches[4].getHeight(), 20);
        GraphicsUtil.tileImage(graphicsContext, picturePatches[6]
                .getWidth(), height - picturePatches[5].getHeight(), (width
                - picturePatches[6].getWidth())
                - picturePatches[4].getWidth(),
                picturePatches[5].getHeight(), picturePatches[5]);
        picturePatches[6].draw(graphicsContext, 0, height
                - picturePatches[6].getHeight(), 20);
        GraphicsUtil.tileImage(graphicsContext, 0,
                picturePatches[0].getHeight(),
                picturePatches[7].getWidth(), (height - picturePatches[0]
                        .getHeight())
                        - picturePatches[6].getHeight(),
                picturePatches[7]);
        // Undoing the translation restores the caller's origin; without it everything drawn
        // afterwards would be shifted.
        graphicsContext.translate(-n, -n2);
    }

    /**
     * Draws a cap, a tiled middle and a cap along length n3. It runs horizontally when nestPatch
     * is true, subtracting the widths of patches 0 and 2, and vertically otherwise, subtracting
     * their heights. The end cap is placed flush at n+n3 or n2+n3.
     */
    public static void drawThreePatch(GraphicsContext graphicsContext, int n,
            int n2, int n3, Picture[] picturePatches, boolean nestPatch) {
        picturePatches[0].draw(graphicsContext, n, n2, 20);
        if (nestPatch) {
            GraphicsUtil.tileImage(graphicsContext, n
                    + picturePatches[0].getWidth(), n2, (n3
                    - picturePatches[0].getWidth())
                    - picturePatches[2].getWidth(), picturePatches[1]
                    .getHeight(), picturePatches[1]);
            picturePatches[2].draw(graphicsContext, (n
                    + n3)
                    - picturePatches[2].getWidth(), n2, 20);
        }
        else {
            GraphicsUtil.tileImage(graphicsContext, n, n2
                    + picturePatches[0].getHeight(), picturePatches[1]
                    .getWidth(), (n3 - picturePatches[0]
                    .getHeight())
                    - picturePatches[2].getHeight(), picturePatches[1]);
            picturePatches[2].draw(graphicsContext, n, (n2
                    + n3)
                    - picturePatches[2].getHeight(), 20);
        }
    }

    /**
     * Letters, digits and - _ . ~ / are kept; a space becomes '+' and other bytes become %xx in
     * lowercase hex. A null or
     * empty charset means utf-8, and an unsupported one falls back to the platform default. A null
     * string throws.
     */
    public static String formEncode(final String string,
            String charset) {
        byte[] bytes = null;
        if (charset == null || charset.length() == 0) {
            charset = "utf-8";
        }
        try {
            bytes = string.getBytes(charset);
        }
        catch (final UnsupportedEncodingException ex) {
            bytes = string.getBytes();
        }
        // Three characters per byte is the worst case of %xx, so the buffer never needs to grow.
        final StringBuffer stringBuffer = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; ++i) {
            final byte b = bytes[i];
            // Bytes are signed, so every non-ASCII byte is negative and lands in the escape
            // branch. Masking with 0xFF prints its unsigned value, so e-acute in utf-8 becomes
            // %c3%a9.
            if ((b < 65 || b > 90) && (b < 97 || b > 122)
                    && (b < 48 || b > 57)) {
                if (b == 45 || b == 95 || b == 46 || b == 126
                        || b == 47) {
                    stringBuffer.append((char) b);
                }
                else if (b == 32) {
                    stringBuffer.append('+');
                }
                else {
                    stringBuffer.append('%');
                    // Pads to two hex digits because toHexString drops leading zeros, so a tab (9)
                    // becomes %09, not %9.
                    if ((b & 0xFF) < 0x10) {
                        stringBuffer.append('0');
                    }
                    stringBuffer.append(Integer
                            .toHexString(b & 0xFF));
                }
            }
            else {
                stringBuffer.append((char) b);
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Escapes only bytes outside letters, digits and the punctuation listed below, using uppercase
     * hex; a space becomes %20. The list includes %, so existing escapes are not double-encoded. A
     * null string returns null, and an empty charset means utf-8. A null charset raises an
     * exception that is caught and also yields null.
     */
    public static String encodeUrl(final String string,
            final String charset) {
        String encodeString;
        try {
            if (string == null) {
                return null;
            }
            byte[] bytes;
            try {
                bytes = string
                        .getBytes(charset.length() != 0
                                ? charset : "utf-8");
            }
            catch (final UnsupportedEncodingException ex) {
                bytes = string.getBytes();
            }
            final StringBuffer stringBuffer = new StringBuffer(bytes.length * 3);
            for (int i = 0; i < bytes.length; ++i) {
                final byte b = bytes[i];
                // Kept punctuation: . - % _ ! ~ * ' ( ) = # ? / $ , + : ; & and backslash.
                if (((b < 65 || b > 90) && (b < 97 || b > 122)
                        && (b < 48 || b > 57) && b != 46
                        && b != 45 && b != 37 && b != 95
                        && b != 33 && b != 126 && b != 42
                        && b != 39 && b != 40 && b != 41
                        && b != 61 && b != 35 && b != 63
                        && b != 47 && b != 36 && b != 44
                        && b != 43 && b != 58 && b != 59
                        && b != 38 && b != 92)) {
                    stringBuffer.append('%');
                    if ((b & 0xFF) < 0x10) {
                        stringBuffer.append('0');
                    }
                    stringBuffer
                            .append(Integer
                                    .toHexString(b & 0xFF)
                                    .toUpperCase());
                }
                else {
                    stringBuffer.append((char) b);
                }
            }
            encodeString = stringBuffer.toString();
        }
        catch (final Exception ex2) {
            return null;
        }
        return encodeString;
    }

    public static String resolveUrl(final String string, String string2) {
        if (string.startsWith("http://")
                || string.startsWith("https://") || string2 == null) {
            return string;
        }
        if (string2.lastIndexOf(47) != string2.length() - 1) {
            string2 = new StringBuffer().append(string2).append("/").toString();
        }
        if (string.startsWith("/")) {
            // Root-relative path: keeps the base up to and including the first slash after the
            // scheme, searching from 7 or 8. For a scheme-less base it keeps up to the first
            // slash.
            String substring;
            if (string2.startsWith("http://")) {
                substring = string2.substring(0, string2
                        .indexOf(47, 7) + 1);
            }
            else if (string2.startsWith("https://")) {
                substring = string2.substring(0, string2
                        .indexOf(47, 8) + 1);
            }
            else {
                substring = string2.substring(0, string2
                        .indexOf(47) + 1);
            }
            return new StringBuffer().append(substring).append(string.substring(1)).toString();
        }
        if (string.startsWith("./")) {
            return new StringBuffer().append(string2).append(string.substring(2)).toString();
        }
        if (string.startsWith("../")) {
            final int lastIndex = string2.lastIndexOf(
                    47, string2.length() - 2);
            if (lastIndex > (string2.startsWith("https://") ? 7 : 6)) {
                return resolveUrl(string.substring(3), string2.substring(0,
                                lastIndex + 1));
            }
            return new StringBuffer().append(string2).append(string.substring(3)).toString();
        }
        else {
            // Any other relative form, including a bare name, is appended to the base directory.
            return new StringBuffer().append(string2).append(string).toString();
        }
    }

    public static void playSound(final String locator,
            final int length) {
        try {
            if (locator != null) {
                InputStream inputStream = null;
                // The MIME type comes from the locator's case-insensitive ending: WAV and MID are
                // recognised, and anything else is treated as MPEG audio.
                String format = "audio/mpeg";
                if (locator.toUpperCase().endsWith("WAV")) {
                    format = "audio/x-wav";
                }
                else if (locator.toUpperCase().endsWith("MID")) {
                    format = "audio/midi";
                }
                // The resource is looked up through the String class, so a locator without a
                // leading slash would resolve against that class's package rather than the
                // application root.
                inputStream = format.getClass()
                        .getResourceAsStream(locator);
                final Player player = Manager.createPlayer(inputStream,
                        format);
                // The player must be realized before getControl can return the volume control,
                // which is then set to 100, the maximum level.
                player.realize();
                final VolumeControl volumeControl = (VolumeControl) player
                        .getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(100);
                }
                player.start();
            }
            // Vibration runs even when there is no sound. Any failure in the sound path jumps to
            // the catch and skips it, and all exceptions are dropped silently.
            if (length != 0) {
                new VibrateThread(length).start();
            }
        }
        catch (final Exception ex) {}
    }

    public static boolean isSimilarColor(final int n,
            final int n2) {
        // Compares each channel separately, with tolerances of 24 for red, 16 for green and 64 for
        // blue. For example, 0x102030 and 0x203040 differ by 16 in each channel and match. Blues
        // of 0x00 and 0x50 differ by 80 and do not.
        if (Math.abs((n >> 16 & 0xFF)
                - (n2 >> 16 & 0xFF)) <= 24
                && Math.abs((n >> 8 & 0xFF)
                        - (n2 >> 8 & 0xFF)) <= 16
                && Math.abs((n & 0xFF)
                        - (n2 & 0xFF)) <= 64) {
            return true;
        }
        return false;
    }

    /**
     * Reads record 1 of store s, creating the store when b is true. Any failure, including a
     * missing or empty store, returns null. The store is closed in finally on both paths.
     */
    public static byte[] readRecord(final String s,
            final boolean b) {
        Object o = null;
        Object record;
        try {
            o = (record = RecordStore.openRecordStore(
                    s, b));
            record = ((RecordStore) o).getRecord(1);
        }
        catch (final Throwable ex) {
            record = null;
            return (byte[]) record;
        }
        finally {
            try {
                if (o != null) {
                    ((RecordStore) o).closeRecordStore();
                }
            }
            catch (final Exception ex4) {}
        }
        return (byte[]) record;
    }

    /**
     * Copies one byte at a time until end of stream; the caller keeps ownership of inputStream and
     * must close it.
     */
    public static byte[] readFully(final InputStream inputStream)
            throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int read;
        while ((read = inputStream.read()) != -1) {
            byteArrayOutputStream.write(read);
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        return byteArray;
    }

    /**
     * Treats the store as a single slot: the first write adds a record and later writes overwrite
     * record 1, matching readRecord. Errors, including a null array, are ignored. The store is
     * closed in finally whenever it was opened.
     */
    public static void writeRecord(final String s,
            final byte[] array, final boolean b) {
        Object o = null;
        try {
            o = RecordStore.openRecordStore(s, b);
            if (((RecordStore) o).getNumRecords() == 0) {
                ((RecordStore) o).addRecord(array, 0,
                        array.length);
            }
            else {
                ((RecordStore) o).setRecord(1, array, 0,
                        array.length);
            }
        }
        catch (final Exception ex) {
        }
        finally {
            try {
                if (o != null) {
                    ((RecordStore) o).closeRecordStore();
                }
            }
            catch (final Exception ex4) {}
        }
    }

    /**
     * Builds JS1, then the current milliseconds, then a prefix of 100 plus a draw below 99, then a
     * serial of 100000000 plus a draw below 99999999. For non-negative draws the prefix and serial
     * print at a fixed three and nine digits.
     */
    public static String generateUniqueId() {
        final long currentTimeMillis = System.currentTimeMillis();
        final int serial = Math.abs(RandomHolder.random.nextInt()) % 99999999;
        final int prefix = Math.abs(RandomHolder.random.nextInt()) % 99;
        return new StringBuffer().append("JS1")
                .append(currentTimeMillis)
                .append(String.valueOf(prefix + 100))
                .append(String.valueOf(serial + 100000000))
                .toString();
    }

    public static boolean createDirectories(String string) {
        try {
            string = string.replace('\\', '/');
            if (string.startsWith("file:///")) {
                string = string.substring("file:///".length());
            }
            if (!string.endsWith("/")) {
                string = new StringBuffer().append(string).append("/").toString();
            }
            // The root marker itself is not created; the walk starts at the first slash after it.
            final int index = string.indexOf(":/");
            if (index < 0) {
                return false;
            }
            int indexOf;
            // Each pass opens the prefix up to the current slash in read-write mode. For example,
            // E:/a/b/ opens E:/a, then E:/a/b, and stops when no further slash is found.
            for (int indexOf2 = indexOf = string.indexOf(47, index
                    + 2); indexOf2 > 0; indexOf = indexOf2) {
                final FileConnection fileConnection = (FileConnection) Connector
                        .open(new StringBuffer().append("file:///").append(string.substring(0,
                                        indexOf2)).toString(), 3);
                if (!fileConnection.exists()
                        || !fileConnection.isDirectory()) {
                    // mkdir is attempted both when the path is missing and when it exists but is
                    // not a directory.
                    fileConnection.mkdir();
                }
                fileConnection.close();
                indexOf2 = string.indexOf(47, indexOf + 1);
            }
            return true;
        }
        catch (final Exception ex) {
            MessageBox.show(
                    "\u6587\u4ef6\u8bbf\u95ee\u6743\u9650\u53d7\u4fdd\u62a4",
                    2000);
            return false;
        }
    }
}
