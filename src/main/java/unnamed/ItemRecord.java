package unnamed;

/**
 * One stock record of the finance feed: seven strings, stored in this order.
 */
public final class ItemRecord
{

    /**
     * All prices are kept as text; nothing here parses them to numbers.
     */
    public String stockId;
    public String stockName;
    public String nowPrice;
    public String yesToday;
    public String openPrice;
    public String maxPrice;
    public String minPrice;
}
