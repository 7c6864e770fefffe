/*
 * Rebuilds a saved finance snapshot from the "X_FINANCE_DATA" record, which WebUtils.readRecord
 * fetches. The bytes hold, in order: an account count, a text/url pair for each account, the
 * base-currency string, a record count, and seven strings for each record. The constructor fills
 * every array slot with an empty object, so load only overwrites fields and never allocates
 * entries. Any failure while decoding gives null instead of a partial store.
 */
package unnamed;

import com.pellanex.xbrowser.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class FinanceStore
{

    // members
    public int count;
    public String baseCurrency;
    public NewsEntry[] accounts;
    public int recordCount;
    public ItemRecord[] records;

    public FinanceStore()
    {
        count = 0;
        baseCurrency = null;
        // Six account slots: load accepts an account count of 0 to 6 against this size.
        accounts = new NewsEntry[6];
        recordCount = 0;
        // Two record slots are preallocated, and load writes into them by index.
        records = new ItemRecord[2];

        int i;
        for (i = 0; i < accounts.length; i++)
        {
            accounts[i] = new NewsEntry(this);
        }

        for (i = 0; i < records.length; i++)
        {
            records[i] = new ItemRecord();
        }
    }

    public static FinanceStore load()
    {
        // deserialize the contents
        try
        {
            // fetch the stored record
            byte[] arr = WebUtils.readRecord("X_FINANCE_DATA", false);
            // No stored record means there is nothing to restore, so the caller gets null rather
            // than an empty store.
            if (null == arr)
            {
                return null;
            }
            // create store
            FinanceStore parser = new FinanceStore();
            // decode bytes
            ByteArrayInputStream byteInput = new ByteArrayInputStream(arr);
            DataInputStream cInput = new DataInputStream(byteInput);

            // read accounts
            int i;
            parser.count = cInput.readInt();
            // The count is checked before the loop so that a corrupt value such as -1 or 9 never
            // indexes past the six preallocated accounts.
            if (parser.count < 0 || parser.count > 6)
            {
                return null;
            }
            for (i = 0; i < parser.count; i++)
            {
                // Each readUTF call consumes a two-byte length followed by modified UTF-8 bytes,
                // so the fields must be read in exactly the order they were written.
                parser.accounts[i].text = cInput.readUTF();
				parser.accounts[i].url = cInput.readUTF();
            }
            // read base currency
            parser.baseCurrency = cInput.readUTF();
            // read records
            parser.recordCount = cInput.readInt();
            // For example, a recordCount of 1 reads seven strings into records[0] and leaves
            // records[1] as constructed.
            for (i = 0; i < parser.recordCount; i++)
            {
                parser.records[i].stockId = cInput.readUTF();
                parser.records[i].stockName = cInput.readUTF();
                parser.records[i].nowPrice = cInput.readUTF();
                parser.records[i].yesToday = cInput.readUTF();
				parser.records[i].openPrice
					= cInput.readUTF();
                parser.records[i].maxPrice = cInput.readUTF();
                parser.records[i].minPrice = cInput.readUTF();
            }
            // garbage collect
            System.gc();
            // all done
            return parser;
        }
        catch (Exception e)
        {
            // Truncated data shows up as an EOFException from DataInputStream, and that case also
            // ends here with null.
            return null;
        }
    }

}
