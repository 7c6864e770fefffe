/*
 * Keeps one shared, ordered list of site records, each marked by bit 0x1, bit 0x2 or both, with a
 * running count per bit. addTypeOne and addTypeTwo either set the bit on a record that findIndex
 * matches by title or keyword or append a new record; trimRecords then takes the bit from the
 * oldest holder once a count passes its limit. A record leaves the list when removeFlag or
 * trimRecords clears its last bit. write and read turn one record into a binary stream and back in
 * the same field order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 站点纪录，包含站点的各种信息
 * 包括图标、优先级等信息
 *
 */
public final class SiteRecord{

    /**
     * Bit 0x1 marks type one and bit 0x2 type two.
     */
    private int flags;
    private long time;
    public String url;
    public String keyword;
    public Picture icon;
    public String title;
    public String category;
    public String description;
    public String footer;
    public int priority;
    static ObjectList records = new ObjectList();
    /**
     * Counts of records carrying bit 0x2 and bit 0x1, raised by the add methods and lowered by
     * removeFlag and trimRecords; trimRecords caps them at 50 and 30. New records are appended, so
     * lower indices in records are older.
     */
    static int typeTwoCount;
    static int typeOneCount;
    public ByteArrayOutputStream buffer;
    public ObjectList cache;
    public int cachePos;
    public boolean hidden;
    public int listIndex;
    public int rowIndex;

    /**
     * Used only by read, which fills the persisted fields; hidden stays false, and listIndex and
     * rowIndex stay 0 rather than the -1 the full constructor sets.
     */
    private SiteRecord() {
        this.buffer = null;
        this.cache = null;
        this.cachePos = 0;
    }
 
    SiteRecord(final int flags, final long time, final String url, final String keyword, final Picture icon, final String title, final String category, final String description, final String footer, final int priority) {
        this.buffer = null;
        this.cache = null;
        this.cachePos = 0;
        this.flags = flags;
        this.time = time;
        this.url = url;
        this.keyword = keyword;
        this.icon = icon;
        this.title = title;
        this.category = category;
        this.description = description;
        this.footer = footer;
        this.priority = priority;
        this.hidden = false;
        this.listIndex = -1;
        this.rowIndex = -1;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final long getTime2() {
        return this.time;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getKeyword() {
        return this.keyword;
    }

    public final Picture getIcon() {
        return this.icon;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getCategory() {
        return this.category;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getFooter() {
        return this.footer;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final void setBuffered(final boolean b) {
        // Any earlier buffer is closed and dropped first, with errors on close ignored, so true
        // yields a fresh empty buffer and false leaves none.
        if (this.buffer != null) {
            try {
                this.buffer.close();
            }
            catch (Exception ex) {}
            this.buffer = null;
        }
        if (b) {
            this.buffer = new ByteArrayOutputStream();
        }
    }

    public final void clearCache() {
        this.cache = null;
        this.cachePos = 0;
    }

    public final void write(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(this.flags);
        dataOutputStream.writeLong(this.time);
        // Null strings are written as empty ones and read turns empty strings back into null, so
        // an empty value comes back as null.
        dataOutputStream.writeUTF((this.url == null) ? "" : this.url);
        dataOutputStream.writeUTF((this.keyword == null) ? "" : this.keyword);
        ObjectReader.getInstance();
        final Picture icon = this.icon;
        // 图标：类型标记、尺寸、像素数据及其余属性
        if (icon == null) {
            // Icon block: a 0 byte for no icon, otherwise byte 8, width, height, byte 1, the pixel
            // count and every pixel, then the drawing attributes. read hands this block to
            // ObjectReader.readObject, so the two must stay in step.
            dataOutputStream.writeByte(0);
        }
        else {
            dataOutputStream.writeByte(8);
            dataOutputStream.writeInt(icon.getWidth());
            dataOutputStream.writeInt(icon.getHeight());
            final int[] pixels = new int[icon.getWidth() * icon.getHeight()];
            // Copies the pixels row by row with a scan length of the width, one int per pixel, so
            // a 16 by 16 icon writes 256 ints.
            icon.getPixels(pixels, 0, icon.getWidth(), 0, 0, icon.getWidth(), icon.getHeight());
            dataOutputStream.writeByte(1);
            dataOutputStream.writeInt(pixels.length);
            for (int i = 0; i < pixels.length; ++i) {
                dataOutputStream.writeInt(pixels[i]);
            }
            dataOutputStream.writeInt(icon.getAlpha());
            dataOutputStream.writeInt(icon.getScaledWidth());
            dataOutputStream.writeInt(icon.getScaledHeight());
            dataOutputStream.writeInt(icon.getRotation());
            dataOutputStream.writeBoolean(icon.isCacheEnabled());
            dataOutputStream.writeInt(icon.getFlipMode());
        }
        dataOutputStream.writeUTF((this.title == null) ? "" : this.title);
        dataOutputStream.writeUTF((this.category == null) ? "" : this.category);
        dataOutputStream.writeUTF((this.description == null) ? "" : this.description);
        dataOutputStream.writeUTF((this.footer == null) ? "" : this.footer);
        dataOutputStream.writeInt(this.priority);
    }



    public static SiteRecord read(final DataInputStream dataInputStream) {
        // 读取错误原样抛出，不在签名中声明
        try {
            SiteRecord siteRecord;
            (siteRecord = new SiteRecord()).flags = dataInputStream.readInt();
            siteRecord.time = dataInputStream.readLong();
            final String utf;
            siteRecord.url = ((utf = dataInputStream.readUTF()).length() == 0) ? null : utf;
            final String utf2;
            siteRecord.keyword = ((utf2 = dataInputStream.readUTF()).length() == 0) ? null : utf2;
            try {
                // A failure other than IOException while decoding the icon is printed and leaves
                // icon null, and reading goes on with the title.
                siteRecord.icon = (Picture)ObjectReader.getInstance().readObject(dataInputStream);
            }
            catch (IOException ex) {
                throw ex;
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
            final String utf3;
            siteRecord.title = ((utf3 = dataInputStream.readUTF()).length() == 0) ? null : utf3;
            final String utf4;
            siteRecord.category = ((utf4 = dataInputStream.readUTF()).length() == 0) ? null : utf4;
            final String utf5;
            siteRecord.description = ((utf5 = dataInputStream.readUTF()).length() == 0) ? null : utf5;
            final String utf6;
            siteRecord.footer = ((utf6 = dataInputStream.readUTF()).length() == 0) ? null : utf6;
            siteRecord.priority = dataInputStream.readInt();
            return siteRecord;
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void clearAll() {
        SiteRecord.records.clear();
        SiteRecord.typeOneCount = 0;
        SiteRecord.typeTwoCount = 0;
    }

    public static void addTypeTwo(final String s, final String s2, final Picture picture, final String s3, final String s4, final String s5, final String s6, final int n) {
        // s3 is required: it becomes the title of a new record and is the key findIndex matches,
        // with s4 as the category.
        if (s3 == null) {
            return;
        }
        int index;
        if ((index = findIndex(s3, s4)) != -1) {
            final SiteRecord siteRecord;
            // An existing match already carrying bit 0x2 is left alone, and the count is not
            // raised.
            if (((siteRecord = (SiteRecord)SiteRecord.records.get(index)).flags & 0x2) == 0x2) {
                return;
            }
            final SiteRecord siteRecord2 = siteRecord;
            siteRecord2.flags |= 0x2;
        }
        else {
            final long time = new Date().getTime();
            // New records take the current time and the arguments in constructor order: url,
            // keyword, icon, title, category, description, footer, priority.
            SiteRecord.records.add(new SiteRecord(2, time, s, s2, picture, s3, s4, s5, s6, n));
        }
        ++SiteRecord.typeTwoCount;
        trimRecords(2);
    }

    public static SiteRecord addTypeOne(final String s, final String s2, final Picture picture, final String title, final String s3, final String s4, final String s5, final int n) {
        // s2 is required: it is the lookup key, the keyword of a new record, and the title when
        // none is given.
        if (s2 == null) {
            return null;
        }
        final int index = findIndex(s2, null);
        SiteRecord siteRecord;
        if (index != -1) {
            // An existing match gets s2 as its title if it had none and takes a new icon when one
            // is given, even if it already carries bit 0x1.
            if ((siteRecord = (SiteRecord)SiteRecord.records.get(index)).title == null) {
                siteRecord.title = s2;
            }
            if (picture != null) {
                siteRecord.icon = picture;
            }
            if ((siteRecord.flags & 0x1) == 0x1) {
                // Already type one: returns null and leaves the count unchanged.
                return null;
            }
            siteRecord.flags |= 0x1;
        }
        else {
            final long time = new Date().getTime();
            SiteRecord.records.add(siteRecord = new SiteRecord(1, time, s, s2, picture, (title == null) ? s2 : title, s3, s4, s5, n));
        }
        ++SiteRecord.typeOneCount;
        trimRecords(1);
        return siteRecord;
    }

    public static SiteRecord getRecord(final int n) {
        if (n >= 0 && n < SiteRecord.records.size()) {
            return (SiteRecord)SiteRecord.records.get(n);
        }
        return null;
    }

    public static boolean removeFlag(final SiteRecord siteRecord, final int n) {
        final int index;
        // A record not in the shared list is left unchanged and gives false.
        if ((index = SiteRecord.records.indexOf(siteRecord)) == -1) {
            return false;
        }
        // Only 1 and 2 are accepted; other values return false with nothing changed.
        if (n == 1) {
            --SiteRecord.typeOneCount;
        }
        else {
            if (n != 2) {
                return false;
            }
            --SiteRecord.typeTwoCount;
        }
        if ((siteRecord.flags & n) == n) {
            siteRecord.flags ^= n;
        }
        // Returns true only when clearing the bit left no flags and the record was removed; flags
        // 0x3 with n = 1 leave 0x2 and return false.
        if (siteRecord.flags == 0) {
            SiteRecord.records.removeAt(index);
            return true;
        }
        return false;
    }

    public static int[][] search(final String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        final ObjectList list = new ObjectList();
        // Each record yields at most one hit: the url is tried first, then the title, then the
        // keyword, all matching case-sensitively.
        for (int i = 0; i < SiteRecord.records.size(); ++i) {
            final SiteRecord siteRecord = (SiteRecord)SiteRecord.records.get(i);
            int n;
            if ((n = -1) == -1 && siteRecord.url != null) {
                n = siteRecord.url.indexOf(s);
                if (n != -1) {
                    // A hit is {record index, field code, position}; code 0 means url and code 1
                    // covers both title and keyword. Searching "ab" in the url "xabc" gives {i, 0,
                    // 1}.
                    list.add(new int[] { i, 0, n });
                }
            }
            int indexOf;
            if (n == -1 && siteRecord.title != null && (indexOf = siteRecord.title.indexOf(s)) != -1) {
                n = indexOf;
                list.add(new int[] { i, 1, n });
            }
            int indexOf2;
            if (n == -1 && siteRecord.keyword != null && (indexOf2 = siteRecord.keyword.indexOf(s)) != -1) {
                n = indexOf2;
                list.add(new int[] { i, 1, n });
            }
        }
        if (list.size() > 0) {
            final int[][] array = new int[list.size()][];
            for (int j = 0; j < list.size(); ++j) {
                array[j] = (int[])list.get(j);
            }
            return array;
        }
        return null;
    }

    public static void initDefaults() {
        // Each call stores its first argument as url and its second as keyword and, since no title
        // is given, as title too; a second initDefaults call finds every entry still listed and
        // leaves it unchanged.
        addTypeOne("示例站点一", "http://site1.example/", null, null, null, null, null, 1);
        addTypeOne("示例站点二", "http://site2.example/", null, null, null, null, null, 1);
        addTypeOne("示例站点三", "http://site3.example/", null, null, null, null, null, 1);
        addTypeOne("示例站点四", "http://site4.example/", null, null, null, null, null, 1);
        addTypeOne("示例站点五", "http://site5.example", null, null, null, null, null, 1);
        addTypeOne("示例站点六", "http://site6.example", null, null, null, null, null, 1);
        addTypeOne("示例站点七", "http://site7.example/", null, null, null, null, null, 1);
        addTypeOne("示例站点八", "http://site8.example/", null, null, null, null, null, 1);
        addTypeOne("示例站点九", "http://site9.example/", null, null, null, null, null, 1);
        addTypeOne("示例站点十", "http://site10.example/", null, null, null, null, null, 1);
    }

    private static int findIndex(final String anotherString, final String anotherString2) {
        int n = -1;
        for (int i = 0; i < SiteRecord.records.size(); ++i) {
            final SiteRecord siteRecord;
            // A record matches when its title or keyword equals the first argument ignoring case
            // and, if a category is given, its category equals that ignoring case; a null category
            // never matches a given one.
            if ((((siteRecord = (SiteRecord)SiteRecord.records.get(i)).title != null && siteRecord.title.equalsIgnoreCase(anotherString)) || (siteRecord.keyword != null && siteRecord.keyword.equalsIgnoreCase(anotherString))) && (anotherString2 == null || anotherString2.equalsIgnoreCase(siteRecord.category))) {
                n = i;
                break;
            }
        }
        return n;
    }

    /**
     * Beyond 30 type-1 or 50 type-2 entries, clears that flag on the oldest record carrying it and
     * removes the record if no flags remain. The count for that type is lowered accordingly.
     */
    private static void trimRecords(final int n) {
        if (n == 1 && SiteRecord.typeOneCount <= 30) {
            return;
        }
        if (n == 2 && SiteRecord.typeTwoCount <= 50) {
            return;
        }
        int i;
        SiteRecord siteRecord;
        // Scans from index 0, the oldest record, and clears one bit per call, so the 31st type-one
        // add brings the count back to 30.
        for (i = 0; i < SiteRecord.records.size(); ++i) {
            if (((siteRecord = (SiteRecord)SiteRecord.records.get(i)).flags & n) != 0x0) {
                final SiteRecord siteRecord2 = siteRecord;
                siteRecord2.flags ^= n;
                if (n == 1) {
                    --SiteRecord.typeOneCount;
                }
                else {
                    --SiteRecord.typeTwoCount;
                }
                if (siteRecord.flags == 0) {
                    SiteRecord.records.removeAt(i);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Lets read rethrow any Throwable, checked ones included, without declaring it: the generic
     * cast is erased, so nothing is checked, and the RuntimeException return type only lets
     * callers write throw sneakyThrow(...); the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
