package app.model;

/**
 * Two quote-and-link pairs, the call (bid) and the put (ask) of one strike; all four fields start
 * null and are unchecked.
 */
public class QuotePair {
    public MarketQuote bidQuote;
    public LinkItem bidDepth;
    public MarketQuote askQuote;
    public LinkItem askDepth;
}
