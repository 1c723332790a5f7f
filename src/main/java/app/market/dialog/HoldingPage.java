/*
 * Shows the market-depth page for one trade row: the trade's own details, five bid and five offer
 * levels with their totals, open and close, and range bars for the day, the 52 weeks and the daily
 * price range. The caller sets the public quote, and optionally rawData, before the view is
 * created; onViewCreated then calls bindQuote. bindQuote resolves a Scrip for the quote's token
 * and sends rawData either to updateData, which reads fixed indices of a JSON array, or to
 * showCachedData. showCachedData splits the activity's cached depth entry on '|' and passes it to
 * renderDepth. The hosting activity is cast to MainActivityTab when MainActivityTab.isTablet is
 * set and to MainActivity otherwise, and its scripCache and depthMap are looked up by token.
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

import androidx.fragment.app.Fragment;

import app.model.MarketDepth;
import app.model.Scrip;
import app.model.TradeRow;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.rocket.com.util.RangeBar;

import com.facebook.shimmer.ShimmerFrameLayout;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The page takes no fragment arguments. All of its input comes through the public fields, and all
 * of its views are looked up from rootView.
 */
public class HoldingPage extends Fragment {

    /**
     * Set in onCreate from getActivity(). Every cache lookup casts it to one of the two main
     * activity types.
     */
    public Context activity;
    public View rootView;
    public LayoutInflater inflater;
    public LinearLayout buyValues;
    public LinearLayout sellValues;
    public RangeBar highRangeBar;
    public RangeBar lowRangeBar;
    public RangeBar dprRangeBar;
    public TextView totalBuy;
    public TextView totalSell;
    /**
     * Holds the last array passed to updateData, so a later bindQuote can show it again.
     */
    public JSONArray rawData;
    /**
     * Scrip for quote.token. bindQuote only ever replaces it, never clears it, and renderDepth
     * ignores any depth message whose token differs from it.
     */
    public Scrip detail = null;
    public ShimmerFrameLayout shimmerView;
    public TradeRow quote;

    /**
     * Arguments are an empty Bundle. quote and rawData must be assigned on the returned instance.
     */
    public static HoldingPage newInstance() {
        final HoldingPage depthPage = new HoldingPage();
        Bundle args = new Bundle();
        depthPage.setArguments(args);
        return depthPage;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inflated with the activity context and no parent. The inflater parameter is stored, then
        // replaced in onViewCreated.
        rootView = View.inflate(activity, R.layout.fragment_trade, null);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        buyValues = (LinearLayout) rootView.findViewById(R.id.buy_values);
        sellValues = (LinearLayout) rootView.findViewById(R.id.sell_values);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        totalBuy = (TextView) rootView.findViewById(R.id.total_buy);
        totalSell = (TextView) rootView.findViewById(R.id.total_sell);
        highRangeBar = (RangeBar) rootView.findViewById(R.id.highRangeBar);
        lowRangeBar = (RangeBar) rootView.findViewById(R.id.lowRangeBar);
        dprRangeBar = (RangeBar) rootView.findViewById(R.id.dprRange);
        lowRangeBar.setCenterTxt("Day's Range");
        highRangeBar.setCenterTxt("52WK Range");
        dprRangeBar.setCenterTxt("Daily Price Range");
        // On tablets the bars take their width from the "left" column once it has been measured.
        // For example, a measured width of 600 with a left offset of 20 gives 600 - 40 = 560.
        if (MainActivityTab.isTablet) {
            dprRangeBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View leftView = rootView.findViewById(R.id.left);
                    dprRangeBar.setScreenWidth(leftView.getMeasuredWidth() - (leftView.getLeft() * 2));
                    highRangeBar.setScreenWidth(leftView.getMeasuredWidth() - (leftView.getLeft() * 2));
                    lowRangeBar.setScreenWidth(leftView.getMeasuredWidth() - (leftView.getLeft() * 2));
                    // Removing the listener makes the width calculation run only on the first
                    // layout pass.
                    dprRangeBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        shimmerView = (ShimmerFrameLayout) rootView.findViewById(R.id.shimmer_view_container);

        // rootView's parent is the container the fragment was attached to, and its background is
        // made transparent.
        View parentLayout = (View) rootView.getParent();
        parentLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // Runs last, so a quote set before attachment is drawn once every view field is assigned.
        bindQuote();

    }

    /**
     * Returns without doing anything until both the view and a quote exist. It fills the trade
     * fields, finds or builds detail, then shows rawData.
     */
    public final void bindQuote() {
        if ((rootView == null) || (quote == null)) {
            return;
        }

        int i;

        setTextById(R.id.otype, quote.price);
        setTextById(R.id.price, "\u20b9 " + quote.price);
        setTextById(R.id.avg_price, "\u20b9 " + quote.value);

        // The quantity is divided by the quote's format value using integer division. For example,
        // "150" with format "50" shows 3, and "75" with "50" shows 1. A format that does not parse
        // leaves the divisor at 1.
        int fstr;
        int divby = 1;
        fstr = parseIntSafe(quote.quantity);
        try {
            divby = Integer.parseInt(quote.format);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setTextById(R.id.fill_qty, fstr / divby + "");
        setTextById(R.id.prod, quote.userRemarks + "/" + quote.intraCnc.toUpperCase());
        setTextById(R.id.user, quote.clientId);

        setTextById(R.id.time, quote.time);
        setTextById(R.id.exc_time, quote.time);
        setTextById(R.id.order_id, quote.orderNo);
        setTextById(R.id.exch_id, quote.tradeNo);

        // A cached scrip is copied into a new Scrip, so later changes to detail do not reach the
        // cache entry.
        if (MainActivityTab.isTablet) {
            if (((MainActivityTab) activity).scripCache.containsKey(quote.token)) {
                detail = new Scrip();
                detail.copyFrom(((MainActivityTab) activity).scripCache.get(quote.token));
            }
        } else {
            if (((MainActivity) activity).scripCache.containsKey(quote.token)) {
                detail = new Scrip();
                detail.copyFrom(((MainActivity) activity).scripCache.get(quote.token));
            }
        }
        ;
        String exchange = quote.exchange;
        String market = quote.market;
        // Without a cached scrip, the codes come from the names. BSE, NSE and MCX map to 1, 2 and
        // 5, and any other exchange maps to 3.
        if (detail == null) {
            // no cached scrip: build a minimal one from the trade row
            detail = new Scrip();
            detail.token = quote.token;
            detail.symbol = quote.symbol;

            if (exchange.equals("BSE")) {
                i = 1;
            } else if (exchange.equals("NSE")) {
                i = 2;
            } else if (exchange.equals("MCX")) {
                i = 5;
            } else {
                i = 3;
            }
            detail.exchangeCode = i + "";

            // Equity, Derivative, Commodities and Currency map to 1 to 4. Any other market leaves
            // 0.
            i = 0;
            if (market.equals("Equity")) {
                i = 1;
            } else if (market.equals("Derivative")) {
                i = 2;
            } else if (market.equals("Commodities")) {
                i = 3;
            } else if (market.equals("Currency")) {
                i = 4;
            }

            detail.marketCode = i + "";
            detail.active = true;
            detail.market = market;
            detail.exchange = exchange;
        }

        // Only an array longer than 45 entries holds the full depth layout. A shorter or null
        // array falls back to the activity's cached depth.
        if (rawData != null && rawData.length() > 45) {
            updateData(rawData);
        } else {
            showCachedData(rawData);
        }

    }

    /**
     * Any failure, including null or text that is not a number, returns 0.
     */
    public final int parseIntSafe(final String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Never throws. Any value that does not parse returns 0.0.
     */
    public final double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0.0;
    }

    /**
     * -20000000.0 marks a missing price and is rejected, as is null. Text that does not parse
     * becomes 0.0 through parseDouble, so it still passes.
     */
    public final boolean isValidPrice(String val) {
        try {
            return val != null && parseDouble(val) != -20000000.0;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * bid gets buyValue, orders gets buyQty and qty gets sellValue. When buyQty is empty the row
     * is a header: only a non-empty buyValue is written, uncoloured, as in the "Offer" caption.
     */
    public final View createRow(String buyValue, String buyQty, String sellValue, boolean sell) {
        View layout = inflater.inflate(R.layout.boq, null);
        TextView buyOrder = (TextView) layout.findViewById(R.id.bid);
        if (!buyQty.isEmpty())
            setColoredText(buyOrder, buyValue, sell);
        else if (buyQty.isEmpty() && !buyValue.isEmpty())
            buyOrder.setText(buyValue);
        TextView buyOrders = (TextView) layout.findViewById(R.id.orders);
        if (!buyQty.isEmpty())
            setColoredText(buyOrders, buyQty, sell);
        TextView buyQtys = (TextView) layout.findViewById(R.id.qty);
        if (!buyQty.isEmpty())
            setColoredText(buyQtys, sellValue, sell);
        return layout;
    }

    /**
     * Offer-side text is red (txtRed) and bid-side text uses tClr5.
     */
    public final void setColoredText(TextView text, String value, boolean sell) {
        text.setText(value);
        text.setTextColor(activity.getResources().getColor((sell ? R.color.txtRed : R.color.tClr5)));
    }

    /**
     * The id must name a TextView inside rootView.
     */
    public void setTextById(int id, String str) {
        ((TextView) rootView.findViewById(id)).setText(str);
    }

    // str is "low-high"; either bound may itself be negative
    public final void updatePriceRange(final String str, final String avg) {
        // Any exception, such as an index past the split array, is caught and leaves the bar as it
        // was.
        try {
            double pl = 0;
            double ph = 0;
            // Splitting on '-' also splits minus signs. For example, "100.5-120" gives
            // ["100.5","120"], and "-5-10" gives ["","5","10"].
            String[] line = str.split("-");
            if (line.length == 2) {
                pl = parseDouble(line[0]);
                ph = parseDouble(line[1]);
            } else if (line[0].isEmpty()) {
                pl = parseDouble("-" + line[1]);
                ph = parseDouble(line[2].isEmpty() ? "-" + line[3] : line[2]);
            }

            // The bar is positioned at the average price and labelled with both bounds to two
            // decimals.
            dprRangeBar.setRangeWithoutLabels(parseDouble(avg), String.format("%.2f", pl),
                    String.format("%.2f", ph), pl, ph);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the loading shimmer for the totals block "tot". It is the reverse of
     * resetToPlaceholder.
     */
    public void hideShimmer() {
        shimmerView.stopShimmer();
        shimmerView.setVisibility(View.GONE);
        rootView.findViewById(R.id.tot).setVisibility(View.VISIBLE);
    }

    /**
     * Restarts the shimmer, hides the totals and zeroes every market field. Passing "0-0" to
     * updatePriceRange gives a 0 to 0 bar.
     */
    public final void resetToPlaceholder() {
        shimmerView.startShimmer();
        shimmerView.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tot).setVisibility(View.GONE);
        setTextById(R.id.open, "0.00");
        setTextById(R.id.close, "0.00");
        lowRangeBar.setRange(0, 0, 0, 0, 0, "0.00", "0.00");
        highRangeBar.setRange(0, 0, 0, 0, 0, "0.00", "0.00");
        updatePriceRange("0-0", "0.00");
        setTextById(R.id.volume, "-");
        setTextById(R.id.avg_tr_price, "0.00");
        setTextById(R.id.last_trade_qty, "-");
        setTextById(R.id.last_trade_at, "-");
        setTextById(R.id.open_int, "-");
    }

    /**
     * Stores the array before the guard, so data that arrives before the view or detail exists is
     * kept for bindQuote.
     */
    public void updateData(JSONArray data) {
        rawData = data;
        // Uses a local copy, so the null check and the rest of the method see the same scrip.
        Scrip detail = this.detail;
        if (rootView == null || detail == null) {
            return;
        }
        if (data == null) {
            buyValues.removeAllViews();
            sellValues.removeAllViews();
            resetToPlaceholder();
        } else {
            try {
                // Arrays of 45 entries or fewer go to showCachedData. The reads below them then go
                // past the end, and the JSONException that follows ends the update.
                if (data.length() > 45) {
                    hideShimmer();
                    buyValues.removeAllViews();
                    sellValues.removeAllViews();
                    buyValues.addView(createRow("", "", "", false));
                    sellValues.addView(createRow("Offer", "", "", true));
                    // Five bid rows read indices 21, 24, 27, 30 and 33, and five offer rows read
                    // 36 to 48. Each row puts i+1 in bid, i+2 in orders and i in qty.
                    int buyIndex = 21;
                    int sellIndex = 36;
                    while (buyIndex <= 35) {
                        buyValues.addView(createRow(data.getString(buyIndex + 1), data.getString(buyIndex + 2), data.getString(buyIndex), false));
                        sellValues.addView(createRow(data.getString(sellIndex + 1), data.getString(sellIndex + 2), data.getString(sellIndex), true));
                        buyIndex += 3;
                        sellIndex += 3;
                    }
                    // Index 51 is the buy total and 52 is the sell total.
                    totalSell.setText(data.getString(52));
                    totalBuy.setText(data.getString(51));
                } else {
                    showCachedData(data);
                }
                // Indices 53 and 54 fill close and open. A missing-price sentinel shows as "0.00".
                setTextById(R.id.open, isValidPrice(data.getString(54)) ? data.getString(54) : "0.00");
                setTextById(R.id.close, isValidPrice(data.getString(53)) ? data.getString(53) : "0.00");
                // The argument order matches bindDetail: open, close, low (56), high (55), then
                // index 14 in the slot bindDetail fills with ltp.
                lowRangeBar.setRange(parseDouble(data.getString(54)), parseDouble(data.getString(53)),
                        parseDouble(data.getString(56)), parseDouble(data.getString(55)), parseDouble(data.getString(14)),
                        data.getString(56), data.getString(55));
                // The 52-week bounds (57 and 58) are widened to include today's range. For
                // example, a year low of 90 with a day low of 85 shows 85.
                double w_l = parseDouble(data.getString(57));
                String wl = data.getString(57);
                if (parseDouble(data.getString(56)) < w_l) {
                    wl = data.getString(56);
                    w_l = parseDouble(data.getString(56));
                }
                double w_h = parseDouble(data.getString(58));
                String wh = data.getString(58);
                if (parseDouble(data.getString(55)) > w_h) {
                    wh = data.getString(55);
                    w_h = parseDouble(data.getString(55));
                }
                highRangeBar.setRange(parseDouble(data.getString(54)), parseDouble(data.getString(53)),
                        w_l, w_h, parseDouble(data.getString(14)), wl, wh);
                // Index 67 is the "low-high" text for the daily price range, and index 20 is the
                // average price it is centred on.
                updatePriceRange(data.getString(67), data.getString(20));
                setTextById(R.id.volume, data.getString(13));
                setTextById(R.id.avg_tr_price, data.getString(20));
                setTextById(R.id.last_trade_qty, data.getString(18));
                setTextById(R.id.last_trade_at, data.getString(19));
                setTextById(R.id.open_int, "0");
                // Open interest (index 68) is shown only for Derivative quotes. Every other market
                // shows "0".
                setTextById(R.id.open_int, quote != null && "Derivative".equals(quote.market) ? data.getString(68) : "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Only acts when data is null or has 45 entries or fewer. It then renders the activity's
     * depthMap entry for quote.token, or resets to placeholders when there is none.
     */
    public final void showCachedData(JSONArray data) {
        String cachedData = "0,0,0,0,";
        cachedData += quote.token + ",0,0,0,0,0,0,0,0,0,0,";
        for (int idx = 0; idx < 10; idx++) {
            cachedData += "0,0.00,0,";
        }
        // The first condition catches null. An empty array also falls under the length limit.
        if (data == null || data.length() == 0 || data.length() <= 45) {
            String depthCache = "";

            if (quote != null) {
                if (MainActivityTab.isTablet) {
                    if (!((MainActivityTab) activity).depthMap.containsKey(quote.token)) {
                        depthCache = "";
                    } else {
                        depthCache = ((MainActivityTab) activity).depthMap.get(quote.token).toString();
                    }

                } else {

                    if (!((MainActivity) activity).depthMap.containsKey(quote.token)) {
                        depthCache = "";
                    } else {
                        depthCache = ((MainActivity) activity).depthMap.get(quote.token).toString();
                    }

                }
            } else
                depthCache = "";

            if (depthCache.isEmpty()) {
                buyValues.removeAllViews();
                sellValues.removeAllViews();
                resetToPlaceholder();
            } else {
                // The cached entry's toString() is read as '|'-separated fields.
                renderDepth(depthCache.split("\\|"));
            }
        }
    }

    /**
     * Applies a split depth message. It returns early when the token in field 4 does not match
     * detail, or when the view is missing or has fewer than 45 fields.
     */
    public void renderDepth(String[] data) {
        try {
            if (detail == null || !detail.token.equals(data[4])) {
                return;
            }
            if (rootView == null || data.length < 45)
                return;
            // Prefers the cached Scrip for the price fields. A MarketDepth snapshot is used only
            // when the scrip is absent, and a failure there is swallowed.
            if (MainActivityTab.isTablet) {
                if (((MainActivityTab) activity).scripCache.containsKey(detail.token)) {
                    bindDetail(((MainActivityTab) activity).scripCache.get(detail.token));
                } else {
                    try {
                        if (((MainActivityTab) activity).depthMap.containsKey(detail.token)) {
                            bindSnapshot(((MainActivityTab) activity).depthMap.get(detail.token));
                        }
                    } catch (Exception ignored) {
                        // a failed snapshot does not stop the depth rows below
                    }
                }
            } else {
                if (((MainActivity) activity).scripCache.containsKey(detail.token)) {
                    bindDetail(((MainActivity) activity).scripCache.get(detail.token));
                } else {
                    try {
                        if (((MainActivity) activity).depthMap.containsKey(detail.token)) {
                            bindSnapshot(((MainActivity) activity).depthMap.get(detail.token));
                        }
                    } catch (Exception ignored) {
                        // a failed snapshot does not stop the depth rows below
                    }
                }
            }
            ;
            // The depth rows use the same column mapping as updateData, but start at index 15 for
            // bids and 30 for offers.
            hideShimmer();
            buyValues.removeAllViews();
            sellValues.removeAllViews();
            buyValues.addView(createRow("", "", "", false));
            sellValues.addView(createRow("Offer", "", "", true));
            // five bid rows from index 15 and five offer rows from index 30, three fields each
            int iPos = 15;
            int sPos = 30;
            while (iPos < 30) {
                buyValues.addView(createRow(data[iPos + 1], data[iPos + 2], data[iPos], false));
                sellValues.addView(createRow(data[sPos + 1], data[sPos + 2], data[sPos], true));
                iPos += 3;
                sPos += 3;
            }
            // The counters are reused for the totals at fields 45 and 46. A non-numeric total
            // shows as 0.
            iPos = parseIntSafe(data[45]);
            sPos = parseIntSafe(data[46]);
            totalBuy.setText(iPos + "");
            totalSell.setText(sPos + "");
            // Field 61 is read last. If it fails, the exception is caught after the rows and
            // totals are already drawn.
            setTextById(R.id.dpr, data[61]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the same fields as bindDetail, but from a MarketDepth snapshot. It returns early if
     * the view does not exist.
     */
    public final void bindSnapshot(final MarketDepth snap) {
        if (rootView == null) {
            return;
        }
        final String ltpDefault = snap.ltp;

        setTextById(R.id.open, snap.open);
        setTextById(R.id.close, snap.close);
        lowRangeBar.setRange(parseDouble(snap.open), parseDouble(snap.close),
                parseDouble(snap.low), parseDouble(snap.high), parseDouble(ltpDefault),
                snap.low, snap.high);

        // The 52-week bounds are widened by today's low and high, as in updateData.
        double w_l = parseDouble(snap.yearLow);
        String wl = snap.yearLow;
        if (parseDouble(snap.low) < w_l) {
            wl = snap.low;
            w_l = parseDouble(snap.low);
        }
        double w_h = parseDouble(snap.yearHigh);
        String wh = snap.yearHigh;
        if (parseDouble(snap.high) > w_h) {
            wh = snap.high;
            w_h = parseDouble(snap.high);
        }
        highRangeBar.setRange(parseDouble(snap.open), parseDouble(snap.close),
                w_l, w_h, parseDouble(ltpDefault), wl, wh);

        updatePriceRange(snap.dprRange, snap.avgTradePrice);
        setTextById(R.id.volume, snap.volume);
        setTextById(R.id.avg_tr_price, snap.avgTradePrice);
        setTextById(R.id.last_trade_qty, snap.lastTradeQty);
        setTextById(R.id.last_trade_at, snap.lastTradeTime);
        setTextById(R.id.open_int, quote != null && "Derivative".equals(quote.market) ? snap.openInterest : "0");
    }

    /**
     * Fills the same fields from a Scrip. The parameter shadows the detail field, so only the
     * passed scrip is read.
     */
    public final void bindDetail(final Scrip detail) {
        if (rootView == null) {
            return;
        }
        final String ltpDefault = detail.ltp;

        setTextById(R.id.open, detail.open);
        setTextById(R.id.close, detail.close);
        lowRangeBar.setRange(parseDouble(detail.open), parseDouble(detail.close),
                parseDouble(detail.low), parseDouble(detail.high), parseDouble(ltpDefault),
                detail.low, detail.high);

        double w_l = parseDouble(detail.yearLow);
        String wl = detail.yearLow;
        if (parseDouble(detail.low) < w_l) {
            wl = detail.low;
            w_l = parseDouble(detail.low);
        }
        double w_h = parseDouble(detail.yearHigh);
        String wh = detail.yearHigh;
        if (parseDouble(detail.high) > w_h) {
            wh = detail.high;
            w_h = parseDouble(detail.high);
        }
        highRangeBar.setRange(parseDouble(detail.open), parseDouble(detail.close),
                w_l, w_h, parseDouble(ltpDefault), wl, wh);

        updatePriceRange(detail.dprRange, detail.avgTradePrice);
        setTextById(R.id.volume, detail.volume);
        setTextById(R.id.avg_tr_price, detail.avgTradePrice);
        setTextById(R.id.last_trade_qty, detail.lastTradeQty);
        setTextById(R.id.last_trade_at, detail.lastTradeTime);
        setTextById(R.id.open_int, quote != null && "Derivative".equals(quote.market) ? detail.openInterest : "0");
    }

}
