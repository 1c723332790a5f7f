/*
 * Shows one trading order together with live market depth, day and 52-week ranges and the daily
 * price range for that order's instrument. The caller sets order (and optionally jsonData) before
 * the view exists; onViewCreated binds the widgets and calls bindOrder, which fills the order
 * fields, builds quote and then replays market data. Market data arrives either as a long
 * JSONArray read at fixed indices in setMarketData, or as a '|'-separated string taken from the
 * host activity's depthMap and read in bindSplitValues. Both paths end in the same widgets, and a
 * shimmer placeholder covers the totals until real depth rows are drawn. The host context is cast
 * to MainActivityTab or MainActivity depending on MainActivityTab.isTablet.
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
import app.model.TradeBookRow;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.rocket.com.util.RangeBar;

import com.facebook.shimmer.ShimmerFrameLayout;

import org.json.JSONArray;
import org.json.JSONException;

public class InfoPage extends Fragment {

    public Context context;
    public LayoutInflater inflater;
    public View rootView;
    public LinearLayout buyValuesLayout, sellValuesLayout;
    public TextView totalBuyView, totalSellView;
    /**
     * Last array given to setMarketData, kept even when the view or quote is not ready yet so
     * bindOrder can replay it.
     */
    public JSONArray jsonData;
    /**
     * Order whose details are shown; bindOrder does nothing while it is null, and its segment
     * decides whether open interest is displayed.
     */
    public TradeBookRow order;
    /**
     * Instrument being displayed; setMarketData and bindSplitValues return early while it is null,
     * and bindSplitValues draws only data whose token matches quote.token.
     */
    public Scrip quote;
    public RangeBar highRangeBar, lowRangeBar, dprRange;
    public ShimmerFrameLayout shimmerContainer;


    /**
     * Creates a new instance of this fragment with an empty argument bundle.
     *
     * @return A new instance of fragment InfoPage.
     */
    public static InfoPage newInstance() {
        InfoPage fragment = new InfoPage();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity, later cast to MainActivityTab or MainActivity when reading depthMap
        // and scripCache.
        context = getActivity();
    }

    /**
     * Relies on shimmerContainer and rootView, which are assigned in onCreateView and
     * onViewCreated, so it must not run before the view exists.
     */
    public void stopShimmer() {
        shimmerContainer.stopShimmer();
        shimmerContainer.setVisibility(View.GONE);
        rootView.findViewById(R.id.tot).setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inflated without a parent; onViewCreated reads rootView.getParent(), which is available
        // only once the fragment container has attached this view.
        rootView = View.inflate(context, R.layout.fragment_bottomup_order, null);
        return rootView;
    }

    /**
     * Column mapping is bid ← quote, orders ← rate, qty ← rank, coloured by side; when rate is
     * empty no column is coloured and only a non-empty quote is shown as plain text, so
     * createRow("Offer", "", "", true) yields a header row and createRow("", "", "", false) yields
     * a blank header row.
     */
    public final View createRow(String quote, String rate, String rank, boolean isOffer) {
        View view = inflater.inflate(R.layout.boq, null);

        TextView buySide = view.findViewById(R.id.bid);
        if (!rate.isEmpty()) {
            setColoredText(buySide, quote, isOffer);
        } else if (rate.isEmpty() && !quote.isEmpty()) {
            buySide.setText(quote);
        }

        TextView orders = view.findViewById(R.id.orders);
        if (!rate.isEmpty())
            setColoredText(orders, rate, isOffer);

        TextView price = view.findViewById(R.id.qty);
        if (!rate.isEmpty())
            setColoredText(price, rank, isOffer);
        return view;
    }

    /**
     * Returns false for null or for the value -2E+7; text parseDouble cannot read becomes 0 and so
     * passes.
     */
    public final boolean isValidPrice(String price) {
        try {
            if (price != null) {
                double val = parseDouble(price);
                return val != -2E+7;
            } else return false;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Falls back to 0 for null or unparsable text, which is why callers can feed raw JSON strings
     * into range bars without their own checks.
     */
    public double parseDouble(String val) {
        try {
            return Double.parseDouble(val);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public final int parseInt(String val) {
        try {
            return Integer.parseInt(val);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Unlike parseInt, the fallback is 1, because bindOrder uses this value as the divisor for
     * every quantity it shows.
     */
    public final int parseQuantity(String qty) {
        try {
            return Integer.parseInt(qty);
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Splits on '-', whose trailing empty pieces are dropped: "100-110" gives min 100, max 110;
     * "-5-3" gives ["", "5", "3"], so min -5, max 3; "-5--3" gives ["", "5", "", "3"], so min -5,
     * max -3; a single piece like "10" gives 0 and 0.
     */
    public final void bindPriceRange(String range, String avg) {
        double min = 0d;
        double max = 0d;
        try {
            String[] dpr = range.split("-");
            if (dpr.length == 2) {
                min = parseDouble(dpr[0]);
                max = parseDouble(dpr[1]);
            } else {
                if (!dpr[0].isEmpty()) {
                    min = 0;
                    max = 0;
                } else {
                    min = parseDouble("-" + dpr[1]);
                    max = parseDouble(dpr[2].isEmpty() ? "-" + dpr[3] : dpr[2]);
                }
            }
            // The avg value is the marker on the bar and both end labels are formatted to two
            // decimals; any exception from the split indexing is caught and leaves the bar
            // unchanged.
            dprRange.setRangeWithoutLabels(parseDouble(avg), String.format("%.2f", min),
                    String.format("%.2f", max), min, max);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTextById(int id, String text) {
        ((TextView) rootView.findViewById(id)).setText(text);
    }

    /**
     * Offer (sell) side text is red; bid side uses tClr5.
     */
    public final void setColoredText(TextView buySide, String s, boolean isOffer) {
        buySide.setText(s);
        buySide.setTextColor(context.getResources().getColor(isOffer ? R.color.txtRed : R.color.tClr5));
    }


    /**
     * Placeholder state shown while no depth is available: shimmer running, totals hidden, prices
     * "0.00", text fields "-", and "0-0" makes the price range span 0 to 0.
     */
    public final void resetViews() {
        shimmerContainer.startShimmer();
        shimmerContainer.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tot).setVisibility(View.GONE);
        setTextById(R.id.open, "0.00");
        setTextById(R.id.close, "0.00");
        lowRangeBar.setRange(0.00, 0.00, 0.00, 0.00, 0.00, "0.00", "0.00");
        highRangeBar.setRange(0.00, 0.00, 0.00, 0.00, 0.00, "0.00", "0.00");
        setTextById(R.id.volume, "-");
        bindPriceRange("0-0", "0.00");
        setTextById(R.id.avg_tr_price, "0.00");
        setTextById(R.id.last_trade_qty, "-");
        setTextById(R.id.last_trade_at, "-");
        setTextById(R.id.open_int, "-");
    }

    /**
     * Stores the array before the readiness check, so data arriving before onViewCreated or before
     * quote exists is replayed later by bindOrder.
     */
    public void setMarketData(JSONArray marketData) {
        jsonData = marketData;
        if (rootView == null || quote == null) return;
        if (marketData == null) {
            buyValuesLayout.removeAllViews();
            sellValuesLayout.removeAllViews();
            resetViews();
        } else {
            try {
                // Arrays of 45 or fewer elements are not read by index here; updateFromArray draws
                // from the cached depth string instead, and the index reads below then throw
                // JSONException, which the catch absorbs.
                if (marketData.length() <= 45)
                    updateFromArray(marketData);
                else {
                    stopShimmer();
                    buyValuesLayout.removeAllViews();
                    sellValuesLayout.removeAllViews();
                    buyValuesLayout.addView(createRow("", "", "", false));
                    sellValuesLayout.addView(createRow("Offer", "", "", true));
                    // Five levels per side: i runs 21, 24, 27, 30, 33 for bids and c runs 36 to 48
                    // for offers; in each triple [n] goes to the qty column, [n+1] to bid and
                    // [n+2] to orders. Totals follow at 51 (buy) and 52 (sell).
                    for (int i = 21, c = 36; i <= 35; i += 3, c += 3) {
                        buyValuesLayout.addView(createRow(marketData.getString(i + 1), marketData.getString(i + 2), marketData.getString(i), false));
                        sellValuesLayout.addView(createRow(marketData.getString(c + 1), marketData.getString(c + 2), marketData.getString(c), true));
                    }
                    totalSellView.setText(marketData.getString(52));
                    totalBuyView.setText(marketData.getString(51));
                }
                // Index 54 feeds the open field and 53 the close field, replaced by "0.00" when
                // isValidPrice rejects them.
                String open = marketData.getString(54);
                setTextById(R.id.open, isValidPrice(open) ? open : "0.00");
                String close = marketData.getString(53);
                setTextById(R.id.close, isValidPrice(close) ? close : "0.00");


                // Day's range bar: open 54, close 53, low 56, high 55 and marker 14, with 56 and
                // 55 also used as the end labels.
                lowRangeBar.setRange(
                        parseDouble(marketData.getString(54)),
                        parseDouble(marketData.getString(53)),
                        parseDouble(marketData.getString(56)),
                        parseDouble(marketData.getString(55)),
                        parseDouble(marketData.getString(14)),
                        marketData.getString(56),
                        marketData.getString(55)
                );

                // The 52-week bounds from 57 and 58 are widened to include today's low and high,
                // so a 52-week low of 90 with a day low of 85 gives a bar starting at 85 labelled
                // with index 56's text.
                double low52W = parseDouble(marketData.getString(57));
                String ltpLow52W = marketData.getString(57);
                double high52W = parseDouble(marketData.getString(58));
                String ltpHigh52W = marketData.getString(58);

                if (parseDouble(marketData.getString(56)) < low52W) {
                    low52W = parseDouble(marketData.getString(56));
                    ltpLow52W = marketData.getString(56);
                }

                if (parseDouble(marketData.getString(55)) > high52W) {
                    high52W = parseDouble(marketData.getString(55));
                    ltpHigh52W = marketData.getString(55);
                }

                highRangeBar.setRange(
                        parseDouble(marketData.getString(54)),
                        parseDouble(marketData.getString(53)),
                        low52W,
                        high52W,
                        parseDouble(marketData.getString(14)),
                        ltpLow52W,
                        ltpHigh52W
                );


                // Index 67 is the range string parsed by bindPriceRange and 20 is its marker, also
                // shown as the average trade price.
                bindPriceRange(marketData.getString(67), marketData.getString(20));

                setTextById(R.id.volume, marketData.getString(13));
                setTextById(R.id.avg_tr_price, marketData.getString(20));
                setTextById(R.id.last_trade_qty, marketData.getString(18));
                setTextById(R.id.last_trade_at, marketData.getString(19));
                setTextById(R.id.open_int, "0");

                // Open interest from index 68 appears only for Derivative orders; otherwise "0".
                setTextById(R.id.open_int, order != null && "Derivative".equals(order.getSegment()) ? marketData.getString(68) : "0");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public final void updateFromArray(JSONArray marketData) {
        // The context must be MainActivityTab when isTablet is set and MainActivity otherwise,
        // because every map lookup below casts on that flag.
        String depth = ("0,0,0,0," + order.getMarket() + ",0,0,0,0,0,0,0,0,0,0,");
        for (int i = 0; i < 10; i++)
            depth = depth + "0,0.00,0,";
        // Only null, empty or short arrays reach the cache lookup; the depthMap entry for
        // order.getMarket() is turned into text with toString, and a missing order or entry gives
        // an empty string.
        if (marketData == null || marketData.length() == 0 || marketData.length() <= 45) {
            String values = order != null ?
                    (MainActivityTab.isTablet ? (((MainActivityTab) context).depthMap.containsKey(order.getMarket()) ?
                            ((MainActivityTab) context).depthMap.get(order.getMarket()).toString() : "") :
                            ((MainActivity) context).depthMap.containsKey(order.getMarket()) ?
                                    ((MainActivity) context).depthMap.get(order.getMarket()).toString() : "") : "";

            // With nothing cached the depth rows are cleared and the placeholder state is
            // restored.
            if (values.isEmpty()) {
                buyValuesLayout.removeAllViews();
                sellValuesLayout.removeAllViews();
                resetViews();
            } else {
                // The pipe is escaped because split takes a regex in which '|' means alternation.
                String[] data = values.split("\\|");
                bindSplitValues(data);
            }
        }
    }

    /**
     * Field 4 must equal quote.token, so depth for another instrument is ignored; a field list
     * shorter than 5 throws on data[4] and is absorbed by the outer catch.
     */
    public void bindSplitValues(String[] data) {
        try {
            if (quote == null || !quote.token.equals(data[4]) || rootView == null) return;
            // Summary fields come from the activity's scripCache entry via bindQuote when present,
            // otherwise from its depthMap entry via bindSnapshot; either way the rows below come
            // from this split string.
            if (data.length >= 45) {
                if (MainActivityTab.isTablet) {
                    if (((MainActivityTab) context).scripCache.containsKey(quote.token))
                        bindQuote(((MainActivityTab) context).scripCache.get(quote.token));
                    else {
                        try {
                            if (((MainActivityTab) context).depthMap.containsKey(quote.token))
                                bindSnapshot(((MainActivityTab) context).depthMap.get(quote.token));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (((MainActivity) context).scripCache.containsKey(quote.token))
                        bindQuote(((MainActivity) context).scripCache.get(quote.token));
                    else {
                        try {
                            if (((MainActivity) context).depthMap.containsKey(quote.token))
                                bindSnapshot(((MainActivity) context).depthMap.get(quote.token));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                stopShimmer();
                buyValuesLayout.removeAllViews();
                sellValuesLayout.removeAllViews();
                buyValuesLayout.addView(createRow("", "", "", false));
                sellValuesLayout.addView(createRow("Offer", "", "", true));
                // Five levels per side: i runs 15, 18, 21, 24, 27 for bids and c runs 30 to 42 for
                // offers, with the same triple order as setMarketData.
                for (int i = 15, c = 30; i < 30; i += 3, c += 3) {
                    buyValuesLayout.addView(createRow(data[i + 1], data[i + 2], data[i], false));
                    sellValuesLayout.addView(createRow(data[c + 1], data[c + 2], data[c], true));
                }

                // Totals pass through parseInt, so unparsable counts are shown as "0".
                int buyOrders = parseInt(data[45]);
                int sellOrders = parseInt(data[46]);
                totalBuyView.setText("" + buyOrders);
                totalSellView.setText("" + sellOrders);

                // Field 61 is the daily price range text; a list with fewer than 62 fields throws
                // here after rows and totals are drawn, and the outer catch absorbs it.
                setTextById(R.id.dpr, data[61]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the same summary widgets as setMarketData's JSON path, reading Scrip fields instead of
     * array indices, including the 52-week widening by the day's low and high.
     */
    public final void bindQuote(Scrip scrip) {
        if (rootView == null) return;
        String ltp = scrip.ltp;
        setTextById(R.id.open, scrip.open);
        setTextById(R.id.close, scrip.close);

        lowRangeBar.setRange(
                parseDouble(scrip.open),
                parseDouble(scrip.close),
                parseDouble(scrip.low),
                parseDouble(scrip.high),
                parseDouble(ltp),
                scrip.low,
                scrip.high
        );

        bindPriceRange(scrip.dprRange, scrip.avgTradePrice);

        double low52W = parseDouble(scrip.yearLow);
        String ltpLow52W = scrip.yearLow;
        double high52W = parseDouble(scrip.yearHigh);
        String ltpHigh52W = scrip.yearHigh;

        if (parseDouble(scrip.low) < low52W) {
            low52W = parseDouble(scrip.low);
            ltpLow52W = scrip.low;
        }

        if (parseDouble(scrip.high) > high52W) {
            high52W = parseDouble(scrip.high);
            ltpHigh52W = scrip.high;
        }

        highRangeBar.setRange(
                parseDouble(scrip.open),
                parseDouble(scrip.close),
                low52W,
                high52W,
                parseDouble(ltp),
                ltpLow52W,
                ltpHigh52W
        );

        setTextById(R.id.volume, scrip.volume);
        setTextById(R.id.avg_tr_price, scrip.avgTradePrice);
        setTextById(R.id.last_trade_qty, scrip.lastTradeQty);
        setTextById(R.id.last_trade_at, scrip.lastTradeTime);
        setTextById(R.id.open_int, order != null && "Derivative".equals(order.getSegment()) ? scrip.openInterest : "0");

    }

    /**
     * Same binding as bindQuote, driven by a MarketDepth snapshot from depthMap when scripCache
     * has no entry for the token.
     */
    public final void bindSnapshot(MarketDepth depth) {
        if (rootView == null) return;
        String ltp = depth.ltp;

        setTextById(R.id.open, depth.open);
        setTextById(R.id.close, depth.close);

        lowRangeBar.setRange(
                parseDouble(depth.open),
                parseDouble(depth.close),
                parseDouble(depth.low),
                parseDouble(depth.high),
                parseDouble(ltp),
                depth.low,
                depth.high
        );

        bindPriceRange(depth.dprRange, depth.avgTradePrice);

        double low52W = parseDouble(depth.yearLow);
        String ltpLow52W = depth.yearLow;
        double high52W = parseDouble(depth.yearHigh);
        String ltpHigh52W = depth.yearHigh;

        if (parseDouble(depth.low) < low52W) {
            low52W = parseDouble(depth.low);
            ltpLow52W = depth.low;
        }

        if (parseDouble(depth.high) > high52W) {
            high52W = parseDouble(depth.high);
            ltpHigh52W = depth.high;
        }

        highRangeBar.setRange(
                parseDouble(depth.open),
                parseDouble(depth.close),
                low52W,
                high52W,
                parseDouble(ltp),
                ltpLow52W,
                ltpHigh52W
        );

        setTextById(R.id.volume, depth.volume);
        setTextById(R.id.avg_tr_price, depth.avgTradePrice);
        setTextById(R.id.last_trade_qty, depth.lastTradeQty);
        setTextById(R.id.last_trade_at, depth.lastTradeTime);
        setTextById(R.id.open_int, order != null && "Derivative".equals(order.getSegment()) ? depth.openInterest : "0");

    }


    /**
     * Widget lookups must finish before bindOrder, because bindOrder can reach setMarketData,
     * resetViews and stopShimmer, which use these fields and shimmerContainer.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        buyValuesLayout = rootView.findViewById(R.id.buy_values);
        sellValuesLayout = rootView.findViewById(R.id.sell_values);
        totalBuyView = rootView.findViewById(R.id.total_buy);
        totalSellView = rootView.findViewById(R.id.total_sell);
        highRangeBar = rootView.findViewById(R.id.highRangeBar);
        lowRangeBar = rootView.findViewById(R.id.lowRangeBar);
        dprRange = rootView.findViewById(R.id.dprRange);

        lowRangeBar.setCenterTxt("Day's Range");
        highRangeBar.setCenterTxt("52WK Range");
        dprRange.setCenterTxt("Daily Price Range");


        // On tablets each bar's width is set after the first layout pass to the left pane's
        // measured width minus twice its left offset, for example 600 - 2 * 20 = 560; the listener
        // removes itself so this runs once.
        if(MainActivityTab.isTablet) {
            dprRange.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View left = rootView.findViewById(R.id.left);
                    dprRange.setScreenWidth(left.getMeasuredWidth() - left.getLeft() * 2);
                    highRangeBar.setScreenWidth(left.getMeasuredWidth() - left.getLeft() * 2);
                    lowRangeBar.setScreenWidth(left.getMeasuredWidth() - left.getLeft() * 2);
                    dprRange.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        shimmerContainer = rootView.findViewById(R.id.shimmer_view_container);

        // Clears the background of the container that holds this view.
        View parent = (View) rootView.getParent();
        parent.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        bindOrder();
    }

    /**
     * Shown quantities are divided by parseQuantity(order.version): quantity "150", pending "50"
     * and version "25" give a fill text of "2/6".
     */
    public final void bindOrder() {
        if (rootView == null || order == null) return;
        setTextById(R.id.otype, order.book);
        setTextById(R.id.oprice, "₹ " + order.price);

        setTextById(R.id.avg_price, order.value);


        setTextById(R.id.disc_qty, "" + (parseInt(order.discloseQty) / parseQuantity(order.version)));
        setTextById(R.id.fill_qty, (parseInt(order.pendingQuantity) / parseQuantity(order.version)) + "/" + (parseInt(order.quantity) / parseQuantity(order.version)));

        // The trigger price row's parent is hidden when the trigger price parses to 0, which
        // includes unparsable text.
        if (parseDouble(order.triggerPrice) != 0)
            setTextById(R.id.tr_price, order.triggerPrice);
        else
            ((View) rootView.findViewById(R.id.tr_price).getParent()).setVisibility(View.GONE);
        setTextById(R.id.prod, order.useRetn + "/" + order.intraCnc.toUpperCase());
        setTextById(R.id.user, order.clientId);
        setTextById(R.id.time, order.entryDateTime);
        setTextById(R.id.exc_time, order.entryDateTime);

        setTextById(R.id.order_id, order.oeId);
        setTextById(R.id.exch_id, order.exchangeOrderNo);
        // When scripCache holds the order's market key, quote becomes a new Scrip filled by
        // copyFrom from that entry.
        if (MainActivityTab.isTablet) {
            if (((MainActivityTab) context).scripCache.containsKey(order.getMarket())) {
                quote = new Scrip();
                quote.copyFrom(((MainActivityTab) context).scripCache.get(order.getMarket()));
            }
        } else {
            if (((MainActivity) context).scripCache.containsKey(order.getMarket())) {
                quote = new Scrip();
                quote.copyFrom(((MainActivity) context).scripCache.get(order.getMarket()));
            }
        }

        String exchange = this.order.exchange;
        String instrument = this.order.getSegment();

        // Without a cached entry a minimal Scrip is built from the order: exchange BSE gives "1",
        // NSE "2", MCX "5", any other "3"; segment Equity gives "1", Derivative "2", Commodities
        // "3", Currency "4", any other "0".
        if (quote == null) {
            quote = new Scrip();
            quote.symbol = order.symbol;
            quote.token = order.getMarket();
            quote.exchangeCode = exchange.equals("BSE") ? "1" :
                    exchange.equals("NSE") ? "2" :
                            exchange.equals("MCX") ? "5" : "3";

            quote.instrumentType = instrument.equals("Equity") ? "1" :
                    instrument.equals("Derivative") ? "2" :
                            instrument.equals("Commodities") ? "3" : instrument.equals("Currency") ? "4" : "0";

            quote.loaded = true;
        }

        // Replays an array that arrived before the view was ready; otherwise draws from the cached
        // depth string, or resets to placeholders if none exists.
        if (jsonData != null)
            setMarketData(jsonData);
        else
            updateFromArray(jsonData);

        String ts = quote.lastUpdateTime;

    }

}
