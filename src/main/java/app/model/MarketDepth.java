package app.model;

/**
 * The latest market snapshot of one instrument, kept by the host screen per token. The names are
 * those of Scrip; text fields start as "" (no value).
 */
public class MarketDepth {
    public String ltp = "", change = "", changePercent = "", netChangeIndicator = "", open = "", high = "",
            low = "", close = "", yearHigh = "", yearLow = "", volume = "", avgTradePrice = "",
            lastTradeQty = "", lastTradeTime = "", openInterest = "", dprRange = "";
    /** The last tick as the feed sent it ('^'-separated). */
    public String record = "";

    /** The last tick's fields joined by '|', which the quote sheets split when they open. */
    @Override
    public String toString() {
        return record.replace('^', '|');
    }
}
