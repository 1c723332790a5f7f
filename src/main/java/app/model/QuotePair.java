package app.model;

/**
 * Two quote-and-link pairs; all four fields start null and are unchecked.
 */
public class QuotePair {
    public MarketQuote mq1;
    public LinkItem link1;
    public MarketQuote mq2;
    public LinkItem link2;
}
