package app.model;

public class MarketQuote {
    /**
     * Quote prices start as "" until update(); open, high, low, ltp and volume start null.
     */
    public String bidPrice = "", askPrice = "", bidQty = "", askQty = "", tradeValue = "", lastUpdate = "", open, high, low, ltp, volume;

    public String getAsk() {
        // A null or empty ask gives "0.00", as after the constructor, which leaves askPrice as "".
        return (askPrice != null && !askPrice.isEmpty()) ? askPrice : "0.00";
    }


    public double lastPrice,change;
    public long lastTradeTime;
    /**
     * Option greeks as display text, set by AppActions.computeGreeks.
     */
    public String callDelta, putDelta, gamma, vega, theta;

    public MarketQuote() {
    }

    /**
     * Replaces only the live quote fields; open, high, low, ltp and volume stay as constructed.
     * The option chain (FutOptFragment) keeps its own values in these slots: bid = IV text,
     * ask = LTP, bidQty = change, askQty = open interest, value = volume, lastUpdate = change in
     * OI, lastPrice = strike, lastTradeTime = days to expiry, change = IV.
     */
    public void update(String bid, String ask, String bidQty, String askQty, String value, String lastUpdate, double lastPrice, long lastTradeTime, double change) {
        this.bidPrice = bid;
        this.askPrice = ask;
        this.bidQty = bidQty;
        this.lastUpdate = lastUpdate;
        this.askQty = askQty;
        this.tradeValue = value;
        this.lastPrice=lastPrice;
        this.lastTradeTime=lastTradeTime;
        this.change=change;
    }


    // Every value is checked for "NaN", but only open, high, low, ltp and volume are kept
    public MarketQuote(String bid, String ask,String o,String h,String l, String close, String ltp,String ltt,String chng, String vol) {
        // Every string argument must be non-null, since equals is called on each.
        if (o.equals("NaN"))
            o = "-";
        if (h.equals("NaN"))
            h = "-";
        if (l.equals("NaN"))
            l = "-";
        if (close.equals("NaN"))
            close = "-";
        String str1=bid.equals("NaN")?"-":bid;
        String str2=ask.equals("NaN")?"-":ask;

        open = o;
        high = h;
        low = l;
        if (ltp.equals("NaN"))
            ltp = "-";
        this.ltp = ltp;
        String str3=ltt.equals("NaN")?"-":ltt;
        if (chng.equals("NaN"))
            chng = "-";
        vol = vol.equals("NaN") ? "-" : vol;



        volume = vol;
    }

}
