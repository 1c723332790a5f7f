/*
 * Shows one position row: average prices, quantities in lots, P&L, a five-level buy/sell depth
 * ladder, and day, 52-week and daily-price range bars. onCreate captures the hosting activity as
 * context, onCreateView inflates the layout, and onViewCreated binds the views before calling
 * refreshPosition. refreshPosition needs the public position field (and reads dataMode) to already
 * be set, resolves quote from the activity's scripCache, and then renders depth. Later updates go
 * through updateDepth, updateFromQuote, updateFromDepth and bindDepthRecord, which all write into
 * the same TextViews and range bars; each update method returns early while rootView is still
 * null.
 */
package app.market.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Holding;
import app.model.MarketDepth;
import app.model.PositionRow;
import app.model.Scrip;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.rocket.com.util.RangeBar;

import com.facebook.shimmer.ShimmerFrameLayout;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The view fields stay null until onViewCreated runs, so every update path depends on rootView
 * having been set first.
 */
public class PositionPage extends Fragment {

    /**
     * Kept from onCreateView so that createDepthRow can inflate ladder rows later.
     */
    public LayoutInflater inflater;
    public View rootView;
    /**
     * The hosting activity, set in onCreate; it is cast to MainActivityTab or MainActivity
     * depending on MainActivityTab.isTablet.
     */
    public Context context;

    public LinearLayout buyValuesLayout;
    public LinearLayout sellValuesLayout;
    public TextView totalBuyText;
    public TextView totalSellText;
    public RangeBar highRangeBar;
    public RangeBar lowRangeBar;
    public RangeBar dprRange;
    /**
     * Shown and animated while no depth data is available; hideShimmer and showEmptyState toggle
     * it against the R.id.tot block.
     */
    public ShimmerFrameLayout shimmerContainer;

    public PositionRow position;
    /**
     * When this equals 1 and the position traded today, updatePnl measures P&L on the day's
     * quantity only, net of brought-forward quantity.
     */
    public int dataMode;
    public Holding lastOrder;
    /**
     * The last array passed to updateDepth, kept even before the view exists so that
     * refreshPosition can render it afterwards.
     */
    public JSONArray depth;
    /**
     * Resolved in refreshPosition; bindDepthRecord only accepts records whose token matches
     * quote.token.
     */
    public Scrip quote;

    /**
     * Returns without doing anything until both the view and the position exist.
     */
    public void refreshPosition() {
        if (rootView == null || position == null)
            return;

        int cf = toInt(position.cfQty);
        setTextById(R.id.avg_bprice, position.avgBuyPrice);
        setTextById(R.id.bf_price, position.bfAvgPrice);
        setTextById(R.id.avg_sprice, position.avgSellPrice);
        setTextById(R.id.avg_bvalue, position.buyValue);


        // Markets "3" and "4" show raw quantities; every other market divides by marketLot, which
        // falls back to 1 when unparsable.
        int lotSize = 1;
        if (!position.market.equals("3") && !position.market.equals("4")) {
            lotSize = parseIntOrOne(position.marketLot);
        }

        String blotsize = "";
        setTextById(R.id.bf_value, position.bfValue);
        setTextById(R.id.avg_svalue, position.sellValue);


        // Integer division truncates, so with marketLot 50 a buyQty of 175 shows as 3 lots.
        blotsize = "" + (toInt(position.buyQty) / lotSize);
        setTextById(R.id.avg_bqty, blotsize);

        blotsize = "" + (toInt(position.bfQty) / lotSize);
        setTextById(R.id.bf_qty, blotsize);

        blotsize = "" + (toInt(position.sellQty) / lotSize);
        setTextById(R.id.avg_sqty, blotsize);


        blotsize = "" + (toInt(position.cfQty) / lotSize);
        setTextById(R.id.net_qty, blotsize);
        // Net and carry-forward quantity fields both show the same cf lot count.
        setTextById(R.id.carryQty, blotsize);

        // m2m and pl get the feed's raw values here, but the updatePnl call below overwrites both;
        // dayPL keeps the raw value.
        setTextById(R.id.m2m, "\u20b9 " + position.totalMtm);
        setTextById(R.id.dayPL, "\u20b9 " + position.profitLoss);
        setTextById(R.id.pl, "\u20b9 " + position.mtm);
        updatePnl(toDouble(position.cmp));

        // A quote found in the activity's scripCache is copied in; when none is found, any earlier
        // quote stays. The cast follows isTablet, and a mismatch is caught and leaves quote as it
        // was.
        try {
            if (MainActivityTab.isTablet) {
                if (((MainActivityTab) context).scripCache.containsKey(position.select)) {
                    quote = new Scrip();
                    quote.copyFrom(((MainActivityTab) context).scripCache.get(position.select));
                }
            } else {
                if (((MainActivity) context).scripCache.containsKey(position.select)) {
                    quote = new Scrip();
                    quote.copyFrom(((MainActivity) context).scripCache.get(position.select));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a cached quote, one is built from position.cmpId split on '^': field 1 is the
        // exchange code and field 2 the segment id. For example, "x^2^1" gives exchange NSE with
        // market type Equity.
        if (quote == null) {
            quote = new Scrip();
            quote.symbol = position.symbol;
            quote.token = position.select;

            String[] exch = position.cmpId.split("\\^");

            quote.exchangeCode = exch[1];
            quote.segmentId = exch[2];

            quote.exchange = exch[1].equals("1") ? "BSE" : exch[1].equals("2") ? "NSE" : exch[1].equals("5") ? "MCX" : "";
            quote.marketType = exch[2].equals("1") ? "Equity" : exch[2].equals("2") ? "Derivative" : exch[2].equals("3") ? "Commodities" : exch[2].equals("4") ? "Currency" : "";
        }

        // loadDepth only acts when depth is null, empty or has at most 45 entries, and then reads
        // the activity's depthMap. A longer array is drawn by updateDepth instead.
        loadDepth(depth);
        if (depth != null)
            updateDepth(depth);
        String segment = quote.marketType;
    }

    /**
     * Computes mark-to-market P&L at price CMP and writes it to m2m, writes that figure minus
     * profitLoss to pl, and fills the cost-price fields from position.metrics.
     */
    public final void updatePnl(double CMP) {
        double PL = 0;

        // Market "4" multiplies quantity by 1000. MCX positions also multiply by marketLot.
        int lotSize = position.market.equals("4") ? 1000 : 1;
        int outLots = position.exchange.equals("MCX") ? parseIntOrOne(position.marketLot) : 1;

        // Full-position case: PL = cfQty × multipliers × CMP − cfValue. For example, cfQty 10, CMP
        // 105 and cfValue 1000 give 1050 − 1000 = 50.
        if (dataMode != 1 || (toInt(position.buyQty) == 0 && toInt(position.sellQty) == 0)) {
            PL = (toInt(position.cfQty) * (lotSize * outLots) * CMP) - toDouble(position.cfValue);
        } else {
            // Day-only case: both quantity and value are net of brought-forward. For example, cf
            // 10 and bf 4 give qty 6; cfValue 1000 and bfValue 400 give 600; at CMP 105 that is
            // 630 − 600 = 30.
            int pos_qty = (toInt(position.cfQty) - toInt(position.bfQty));
            double pos_val = (toDouble(position.cfValue) - toDouble(position.bfValue));
            double cmp = CMP;
            PL = (pos_qty * cmp * (double) lotSize * (double) outLots) - pos_val;
        }

        // A flat position (cfQty 0) reports profitLoss directly, so netPL below comes out as 0.
        if (toDouble(position.cfQty) == 0) {
            PL = toDouble(position.profitLoss);
        }
        double netPL = PL - toDouble(position.profitLoss);
        setTextById(R.id.m2m, "\u20b9 " + String.format("%.4f", PL));
        setTextById(R.id.pl, "\u20b9 " + String.format("%.4f", netPL));

        double lotMultiplier = position.exchange.equals("MCX") ? parseIntOrOne(position.marketLot) : 1;

        // Defaults to 1 so that the divisions by multiple below are never by zero when there is no
        // brought-forward quantity.
        double multiple = 1.0;
        double bfQty = toDouble(position.bfQty);
        if (bfQty != 0) {
            multiple = bfQty;
        }

        double costPrice = 0.0;
        double pricePerLot = 0.0;
        lastOrder = position.metrics;

        if (lastOrder != null) {

            // Per-lot price of the order in metrics. For MCX the amount is divided by marketLot;
            // for other exchanges it is used as is.
            pricePerLot = (toDouble(lastOrder.amount)) / lotMultiplier;

            if (!(lastOrder.side.equals("SELL"))) {
                // parsed only so that malformed values throw
                Double.parseDouble(position.bfQty);
                Double.parseDouble(position.avgSellPrice);
                Double.parseDouble(position.cfQty);
                if (position.exchange.equals("MCX")) {
                    parseIntOrOne(position.marketLot);
                }
                if (Double.parseDouble(position.cfQty) != 0.0d) {
                    // Equals CMP × multiple − pricePerLot. For example, CMP 100, amount 900 and
                    // multiple 3 give (100 − 300) × 3 = −600.
                    costPrice = ((CMP - pricePerLot / multiple) * multiple);
                }
            } else {
                // parsed only so that malformed values throw
                Double.parseDouble(position.avgBuyPrice);
                Double.parseDouble(position.cfQty);
                if (position.exchange.equals("MCX")) {
                    parseIntOrOne(position.marketLot);
                }
                if (Double.parseDouble(position.cfQty) != 0.0d) {
                    // Equals pricePerLot + CMP × multiple; both this branch and the one above stay
                    // 0.0 while cfQty is 0.
                    costPrice = (pricePerLot / multiple + CMP) * multiple;
                }
            }
        }

        // Both fields show 0.00 when position.metrics is null.
        setTextById(R.id.costPrice, String.format("%.2f", pricePerLot / multiple));
        setTextById(R.id.real_cost, String.format("%.2f", costPrice));
    }

    /**
     * Fills the market fields from a MarketDepth entry; updateFromQuote does the same from a
     * Scrip.
     */
    public final void updateFromDepth(MarketDepth item) {
        if (rootView == null) return;
        String ltp = item.ltp;
        updatePnl(toDouble(ltp));

        setTextById(R.id.open, item.open);
        setTextById(R.id.close, item.close);

        // Day bar arguments: open, close, low, high, last price, followed by the low and high
        // label strings as received.
        lowRangeBar.setRange(toDouble(item.open), toDouble(item.close), toDouble(item.low), toDouble(item.high),
                toDouble(ltp), item.low, item.high);
        // The 52-week bounds are widened by today's low and high, so the last price stays inside
        // the bar. For example, yearLow 90 with today's low 85 makes 85 the lower bound and its
        // label.
        double low52 = toDouble(item.yearLow);
        String low52Str = item.yearLow;
        if (toDouble(item.low) < low52) {
            low52 = toDouble(item.low);
            low52Str = item.low;
        }
        double high52 = toDouble(item.yearHigh);
        String high52Str = item.yearHigh;
        if (toDouble(item.high) > high52) {
            high52 = toDouble(item.high);
            high52Str = item.high;
        }

        highRangeBar.setRange(toDouble(item.open), toDouble(item.close), low52, high52, toDouble(ltp), low52Str,
                high52Str);

        updatePriceRange(item.dprRange, item.avgTradePrice);

        setTextById(R.id.volume, item.volume);
        setTextById(R.id.avg_tr_price, item.avgTradePrice);
        setTextById(R.id.last_trade_qty, item.lastTradeQty);
        setTextById(R.id.last_trade_at, item.lastTradeTime);
        // Open interest is shown only when the resolved quote is a Derivative; otherwise it shows
        // "0".
        setTextById(R.id.open_int, quote != null && "Derivative".equals(quote.marketType) ? item.openInterest : "0");
    }

    public final void updateFromQuote(Scrip item) {
        if (rootView == null) return;
        String ltp = item.ltp;
        updatePnl(toDouble(ltp));

        setTextById(R.id.open, item.open);
        setTextById(R.id.close, item.close);

        lowRangeBar.setRange(toDouble(item.open), toDouble(item.close), toDouble(item.low), toDouble(item.high),
                toDouble(ltp), item.low, item.high);

        double low52 = toDouble(item.yearLow);
        String low52Str = item.yearLow;
        if (toDouble(item.low) < low52) {
            low52 = toDouble(item.low);
            low52Str = item.low;
        }
        double high52 = toDouble(item.yearHigh);
        String high52Str = item.yearHigh;
        if (toDouble(item.high) > high52) {
            high52 = toDouble(item.high);
            high52Str = item.high;
        }
        highRangeBar.setRange(toDouble(item.open), toDouble(item.close), low52, high52, toDouble(ltp), low52Str,
                high52Str);

        updatePriceRange(item.dprRange, item.avgTradePrice);
        setTextById(R.id.volume, item.volume);
        setTextById(R.id.avg_tr_price, item.avgTradePrice);
        setTextById(R.id.last_trade_qty, item.lastTradeQty);
        setTextById(R.id.last_trade_at, item.lastTradeTime);
        // Unlike updateFromDepth, the Derivative check here uses the incoming item's own
        // marketType.
        setTextById(R.id.open_int, "Derivative".equals(item.marketType) ? item.openInterest : "0");
    }

    /**
     * A null array clears both ladders and shows the shimmer. Arrays of at most 45 entries are
     * handed to loadDepth. Longer arrays are read by fixed index.
     */
    public void updateDepth(JSONArray obj) {
        depth = obj;
        if (rootView == null || quote == null) return;
        if (obj == null) {
            buyValuesLayout.removeAllViews();
            sellValuesLayout.removeAllViews();
            showEmptyState();
        } else {
            try {
                // For arrays this short, the reads from index 54 onward below throw JSONException,
                // which is caught and logged, so the fields keep what loadDepth set.
                if (obj.length() <= (45)) {
                    loadDepth(obj);
                } else {
                    hideShimmer();
                    buyValuesLayout.removeAllViews();
                    sellValuesLayout.removeAllViews();
                    // The header rows have an empty qty, so createDepthRow sets only the plain
                    // "Offer" label and leaves the other cells alone.
                    buyValuesLayout.addView(createDepthRow("", "", "", false));
                    sellValuesLayout.addView(createDepthRow("Offer", "", "", true));
                    // i runs 21, 24 … 33 and j runs 36 … 48, giving five rows per side. In each
                    // triple, entry +1 goes to the bid cell, entry +2 to the orders cell and the
                    // base entry to the qty cell.
                    for (int i = 21, j = 36; i <= 35; i += 3, j += 3) {
                        buyValuesLayout.addView(createDepthRow(obj.getString(i + 1), obj.getString(i + 2), obj.getString(i), false));
                        sellValuesLayout.addView(createDepthRow(obj.getString(j + 1), obj.getString(j + 2), obj.getString(j), true));
                    }
                    totalSellText.setText(obj.getString(52));
                    totalBuyText.setText(obj.getString(51));
                }
                // An open or close that fails isValidPrice is shown as "0.00", but the range bar
                // below still receives the raw value.
                setTextById(R.id.open, !isValidPrice(obj.getString(54)) ? "0.00" : obj.getString(54));
                setTextById(R.id.close, !isValidPrice(obj.getString(53)) ? "0.00" : obj.getString(53));
                lowRangeBar.setRange(toDouble(obj.getString(54)), toDouble(obj.getString(53)),
                        toDouble(obj.getString(56)), toDouble(obj.getString(55)), toDouble(obj.getString(14)),
                        obj.getString(56), obj.getString(55));
                double low52 = toDouble(obj.getString(57));
                String low52Str = obj.getString(57);
                if (toDouble(obj.getString(56)) < low52) {
                    low52 = toDouble(obj.getString(56));
                    low52Str = obj.getString(56);
                }
                double high52 = toDouble(obj.getString(58));
                String high52Str = obj.getString(58);
                if (toDouble(obj.getString(55)) > high52) {
                    high52 = toDouble(obj.getString(55));
                    high52Str = obj.getString(55);
                }
                highRangeBar.setRange(toDouble(obj.getString(54)), toDouble(obj.getString(53)), low52, high52,
                        toDouble(obj.getString(14)), low52Str, high52Str);
                // Index 67 holds the daily price range text, which updatePriceRange parses
                // together with the average trade price at index 20.
                updatePriceRange(obj.getString(67), obj.getString(20));
                setTextById(R.id.volume, obj.getString(13));
                setTextById(R.id.avg_tr_price, obj.getString(20));
                setTextById(R.id.last_trade_qty, obj.getString(18));
                setTextById(R.id.last_trade_at, obj.getString(19));
                setTextById(R.id.open_int, "0");
                setTextById(R.id.open_int, "Derivative".equals(quote.marketType) ? obj.getString(68) : "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The condition below reduces to "obj is null or has at most 45 entries". Only then does this
     * method look up the activity's depthMap entry for position.select and read its toString().
     */
    public final void loadDepth(JSONArray obj) {
        String ob = "0,0,0,0," + position.select + ",0,0,0,0,0,0,0,0,0,0,";
        for (int i = 0; i < 10; i++) {
            ob += "0,0.00,0,";
        }
        if (obj == null || obj.length() == 0 || obj.length() <= 45) {

            String tempObject = "";
            try {
                if (position != null) {
                    if (MainActivityTab.isTablet) {
                        if (((MainActivityTab) context).depthMap.containsKey(position.select)) {
                            tempObject = ((MainActivityTab) context).depthMap.get(position.select).toString();
                        }
                    } else {
                        if (((MainActivity) context).depthMap.containsKey(position.select)) {
                            tempObject = ((MainActivity) context).depthMap.get(position.select).toString();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (tempObject.isEmpty()) {
                buyValuesLayout.removeAllViews();
                sellValuesLayout.removeAllViews();
                showEmptyState();
                return;
            }
            // The cached entry is treated as a '|'-separated record and passed on.
            String[] strng = tempObject.split("\\|");
            bindDepthRecord(strng);
        }
    }


    /**
     * Renders a '|'-split record for the current quote; a record with a different token at index 4
     * is ignored.
     */
    public void bindDepthRecord(String[] strng) {
        try {
            if (quote == null || !quote.token.equals(strng[4])) return;
            if (rootView == null) return;
            // Records need at least 45 fields. Indices 45, 46 and 61 are read after the ladder is
            // drawn, so a shorter record throws there, and the outer catch leaves the totals and
            // the dpr field unchanged.
            if (strng.length >= 45) {
                try {
                    // Before drawing the ladder, the market fields are refreshed from scripCache,
                    // or from depthMap when scripCache has no entry.
                    if (!MainActivityTab.isTablet) {
                        if (((MainActivity) context).scripCache.containsKey(quote.token)) {
                            Scrip item = ((MainActivity) context).scripCache.get(quote.token);
                            updateFromQuote(item);
                        } else {
                            try {
                                if (((MainActivity) context).depthMap.containsKey(quote.token))
                                    updateFromDepth(((MainActivity) context).depthMap.get(quote.token));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (((MainActivityTab) context).scripCache.containsKey(quote.token)) {
                            Scrip item = ((MainActivityTab) context).scripCache.get(quote.token);
                            updateFromQuote(item);
                        } else {
                            try {
                                if (((MainActivityTab) context).depthMap.containsKey(quote.token))
                                    updateFromDepth(((MainActivityTab) context).depthMap.get(quote.token));
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                hideShimmer();
                buyValuesLayout.removeAllViews();
                sellValuesLayout.removeAllViews();
                buyValuesLayout.addView(createDepthRow("", "", "", false));
                sellValuesLayout.addView(createDepthRow("Offer", "", "", true));
                // i runs 15 … 27 and j runs 30 … 42: five buy and five sell levels, with the same
                // cell mapping as in updateDepth.
                for (int i = 15, j = 30; i < 30; i += 3, j += 3) {
                    buyValuesLayout.addView(createDepthRow(strng[i + 1], strng[i + 2], strng[i], false));
                    sellValuesLayout.addView(createDepthRow(strng[j + 1], strng[j + 2], strng[j], true));
                }
                int buyQty = toInt(strng[45]);
                int sellQty = toInt(strng[46]);
                totalBuyText.setText("" + buyQty);
                totalSellText.setText("" + sellQty);
                setTextById(R.id.dpr, strng[61]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Inflates one ladder row without a parent. Sell rows are colored red, buy rows tClr5. When
     * qty is empty, only a non-empty price is written, in the default color, and the orders and
     * qty cells keep their layout text.
     */
    public final View createDepthRow(String price, String qty, String boq, boolean sell) {
        View v = inflater.inflate(R.layout.boq, null);
        TextView bid = (TextView) v.findViewById(R.id.bid);
        if (!qty.isEmpty()) {
            setColoredText(bid, price, sell);
        } else if (qty.isEmpty() && !price.isEmpty()) {
            bid.setText(price);
        }
        bid = (TextView) v.findViewById(R.id.orders);
        if (!qty.isEmpty()) {
            setColoredText(bid, qty, sell);
        }
        bid = (TextView) v.findViewById(R.id.qty);
        if (!qty.isEmpty()) {
            setColoredText(bid, boq, sell);
        }
        return v;
    }

    // -20000000 marks a missing price in the feed
    public final boolean isValidPrice(String price) {
        boolean returnValue = false;
        try {
            if (price != null && (toDouble(price) != -20000000))
                returnValue = true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Returns 0.0 for null or malformed input, logging the exception; callers rely on this to
     * never throw.
     */
    public final double toDouble(String str) {
        double val = 0.0d;
        try {
            val = Double.parseDouble(str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return val;

    }

    /**
     * Returns 0 for null or non-integer text; a decimal string such as "1.5" also yields 0.
     */
    public final int toInt(String str) {
        int val = 0;
        try {
            val = Integer.parseInt(str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return val;

    }

    /**
     * Falls back to 1, so a bad lot size scales quantities by 1.
     */
    public final int parseIntOrOne(String marketLot) {
        int val = 1;
        try {
            val = Integer.parseInt(marketLot);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * Parses a "low-high" text into dprRange, splitting on '-'. "100-120" gives 100 and 120.
     * "-5-10" splits to ["", "5", "10"], giving −5 and 10. "-5--2" splits to ["", "5", "", "2"],
     * giving −5 and −2.
     */
    public final void updatePriceRange(String str, String ltp) {
        try {
            double low = 0.0;
            double high = 0.0;
            String[] array = str.split("-");
            if (array.length == 2) {
                low = toDouble(array[0]);
                high = toDouble(array[1]);
            } else if (!array[0].isEmpty()) {
                low = 0.0;
                high = 0.0;
            } else {
                low = toDouble("-" + array[1]);
                high = toDouble(array[2].isEmpty() ? "-" + array[3] : array[2]);
            }

            dprRange.setRangeWithoutLabels(toDouble(ltp), String.format("%.2f", low).toString(), String.format("%.2f",
                    high).toString(), low, high);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries an empty arguments Bundle; all state is supplied later through the public fields.
     */
    public static PositionPage newInstance() {
        PositionPage fragment = new PositionPage();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Stops the loading animation and reveals the totals block; showEmptyState does the reverse.
     */
    public void hideShimmer() {
        shimmerContainer.stopShimmer();
        shimmerContainer.setVisibility(View.GONE);
        rootView.findViewById(R.id.tot).setVisibility(View.VISIBLE);
    }

    /**
     * Inflates with the activity context and no parent rather than the supplied inflater, and
     * keeps that inflater for the depth rows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return rootView = View.inflate(context, R.layout.fragment_position, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        buyValuesLayout = (LinearLayout) rootView.findViewById(R.id.buy_values);
        sellValuesLayout = (LinearLayout) rootView.findViewById(R.id.sell_values);
        totalBuyText = (TextView) rootView.findViewById(R.id.total_buy);
        totalSellText = (TextView) rootView.findViewById(R.id.total_sell);
        highRangeBar = (RangeBar) rootView.findViewById(R.id.highRangeBar);
        lowRangeBar = (RangeBar) rootView.findViewById(R.id.lowRangeBar);
        dprRange = (RangeBar) rootView.findViewById(R.id.dprRange);
        lowRangeBar.setCenterTxt("Day's Range");
        highRangeBar.setCenterTxt("52WK Range");
        dprRange.setCenterTxt("Daily Price Range");

        // On tablets, the range bars are sized once after the first layout pass: the width of
        // R.id.left minus twice its left offset, so width 800 with left 16 gives 768. The listener
        // then removes itself.
        if (MainActivityTab.isTablet) {
            dprRange.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    View v = rootView.findViewById(R.id.left);
                    dprRange.setScreenWidth(v.getMeasuredWidth() - v.getLeft() * 2);
                    highRangeBar.setScreenWidth(v.getMeasuredWidth() - v.getLeft() * 2);
                    lowRangeBar.setScreenWidth(v.getMeasuredWidth() - v.getLeft() * 2);

                    dprRange.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        shimmerContainer = (ShimmerFrameLayout) rootView.findViewById(R.id.shimmer_view_container);
        ((View) rootView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // Runs last because it writes into the views bound above.
        refreshPosition();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onCreateView, which passes context to View.inflate.
        context = getActivity();
    }

    /**
     * Assumes the id is a TextView inside rootView.
     */
    public void setTextById(int id, String text) {
        ((TextView) rootView.findViewById(id)).setText(text);
    }

    public final void setColoredText(TextView tv, String amount, boolean red) {
        tv.setText(amount);
        // True selects txtRed, used for the sell side; false selects tClr5.
        tv.setTextColor(context.getResources().getColor(red ? R.color.txtRed : R.color.tClr5));
    }

    /**
     * Resets the market fields to zeros or dashes and shows the shimmer in place of the totals.
     * updatePriceRange("0-0") draws a 0-to-0 band.
     */
    public final void showEmptyState() {
        shimmerContainer.startShimmer();
        shimmerContainer.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tot).setVisibility(View.GONE);
        setTextById(R.id.open, "0.00");
        setTextById(R.id.close, "0.00");
        lowRangeBar.setRange(0, 0, 0, 0, 0, "0.00", "0.00");
        highRangeBar.setRange(0, 0, 0.00, 0.00, 0.00, "0.00", "0.00");
        updatePriceRange("0-0", "0.00");
        setTextById(R.id.volume, "-");
        setTextById(R.id.avg_tr_price, "0.00");
        setTextById(R.id.last_trade_qty, "-");
        setTextById(R.id.last_trade_at, "-");
        setTextById(R.id.open_int, "-");
    }

}
