/*
 * Fragment that shows one holding next to live market data. Quantities and value come from a
 * StockHolding. Price ranges and five-level buy and sell depth come from a quote, a depth
 * JSONArray or the host activity's caches. Profit and loss is worked out against an average price
 * from an OrderCache. Data may arrive before the view exists: setDepth and setQuote store it, and
 * onViewCreated caches the widgets and then replays refreshAll and setDepth. bindQuote, bindTick
 * and setDepth's long-array branch write the same price labels and range bars, and each ends in
 * updateProfitLoss. The host activity is cast to MainActivityTab when MainActivityTab.isTablet is
 * set, and to MainActivity otherwise, to read its depthMap and scripCache.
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

import app.model.MarketDepth;
import app.model.OrderCache;
import app.model.Scrip;
import app.model.StockHolding;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.rocket.com.util.RangeBar;

import com.facebook.shimmer.ShimmerFrameLayout;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;

public class FundamentalPage extends Fragment {
    public Context context;
    public View rootView;
    public LayoutInflater inflater;
    /**
     * Scrip being shown. Its symbol must equal field 4 of a cached depth record for
     * renderDepthFromSplit to draw. Its market decides whether open interest is shown, and while
     * it is null setDepth only stores.
     */
    public Scrip quote;
    /**
     * Row containers for the buy and sell depth levels; every render removes all their children
     * and adds them again.
     */
    public LinearLayout buyValues;
    public LinearLayout sellValues;
    public RangeBar highRangeBar;
    public RangeBar lowRangeBar;

    public RangeBar dprRangeBar;
    public TextView totalBuy;
    public TextView totalSell;
    /**
     * Last array passed to setDepth, kept so onViewCreated and refreshAll can render it once the
     * view exists.
     */
    public JSONArray depth;
    /**
     * Holding whose netAvailable, lotSize, token, stockName and dpPool drive the quantity labels,
     * the cache lookups and P/L; refreshAll does nothing while it is null.
     */
    public StockHolding stock;
    /**
     * Optional. Its trades map supplies the average price and its orders map the pending T1
     * quantity, both keyed by stock.stockName.
     */
    public OrderCache portfolio;

    public ShimmerFrameLayout shimmerView;

    /**
     * Public no-argument constructor lets the framework re-create the fragment; newInstance wraps
     * it.
     */
    public FundamentalPage(){}

    /**
     * Writes the holding's own labels, then re-renders depth from the stored array. Any exception
     * is printed and the labels after the failing step keep their old text.
     */
    public void refreshAll() {
        try {
            if (rootView == null || stock == null) return;

            setText3(R.id.dp_pool, stock.dpPool);

            // The shown quantity is whole lots: netAvailable 150 with lotSize 50 gives 3, and 170
            // also gives 3 because integer division drops the remainder. A lot size of 0, which
            // includes unparsable text, makes the division throw, and the catch skips the
            // remaining labels.
            int netAvlInt = safeInt(stock.netAvailable);
            int lotSizeInt = safeInt(stock.lotSize);
            int netAvailableQtyInt= netAvlInt/lotSizeInt;

            setText3(R.id.net_avail, netAvailableQtyInt + "");

            setText3(R.id.tod_sell, stock.todaySell);
            setText3(R.id.user, stock.user);
            // Uses the holding's stored value here; bindQuote and bindTick later overwrite this
            // label with LTP times netAvailable.
            setText3(R.id.cur_val, "₹ " + stock.currValue);
            setText3(R.id.cmp, stock.cmp);

            // Acts only for a null or short array, drawing from the activity cache; longer arrays
            // are drawn by setDepth.
            renderDepthFromArray(depth);

            if (quote != null) {
                String txt = quote.close;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the price labels and the three range bars from a Scrip snapshot, then current value
     * and P/L. It needs the widgets cached in onViewCreated and returns when the view or s is
     * null.
     */
    public final void bindQuote(Scrip s) {
        if (rootView == null || s == null) return;
        String ltpStr = s.ltp;

        setText3(R.id.open, s.open);
        setText3(R.id.close, s.close);

        // The day's range bar is positioned by the numeric open, close, low, high and LTP, and
        // labelled with the raw low and high strings; unparsable values position as 0.
        lowRangeBar.setRange(
                safeDouble(s.open),
                safeDouble(s.close),
                safeDouble(s.low),
                safeDouble(s.high),
                safeDouble(ltpStr),
                s.low,
                s.high
        );

        // The 52-week range is widened to include today. For example, yearLow 100 with today's low
        // 95 gives 95, and the label switches to the day's string too. The high side works the
        // same way.
        double low52 = safeDouble(s.yearLow);
        String showal=s.yearLow;

        if(safeDouble(s.low)<low52)
        {
            low52 = safeDouble(s.low);
            showal=s.low;
        }

        double high52 = safeDouble(s.yearHigh);
        String showah=s.yearHigh;
        if(safeDouble(s.high)>high52)
        {
            high52 = safeDouble(s.high);
            showah=s.high;
        }

        highRangeBar.setRange(
                safeDouble(s.open),
                safeDouble(s.close),
                low52,
                high52,
                safeDouble(ltpStr),
                showal,
                showah
        );

        // dprRange is parsed by bindRange as a low-high string; the average trade price goes in as
        // the bar's first value.
        bindRange(s.dprRange, s.avgTradePrice);

        setText3(R.id.volume, s.volume);
        setText3(R.id.avg_tr_price, s.avgTradePrice);
        setText3(R.id.last_trade_qty, s.lastTradeQty);
        setText3(R.id.last_trade_at, s.lastTradeTime);

        // Open interest only for derivatives
        String openIntVal = quote != null && "Derivative".equals(quote.market) ? s.openInterest : "0";
        setText3(R.id.open_int, openIntVal);

        // Guarded because stock may be null here; the quantity then stays 0. Example: LTP 101.5
        // with 10 shares shows ₹ 1015.00.
        int netAvlInt = 0;
        try {
            netAvlInt = safeInt(stock.netAvailable);
        } catch (Exception ignored) {
        }

        setText3(R.id.cur_val, "₹ " + String.format("%.2f", safeDouble(s.ltp) * netAvlInt));

        updateProfitLoss();
    }

    /* ===========================================================
     * 2)  DEPTH  ↔  UI
     * ======================================================== */
    public void setDepth(JSONArray depth) {
        // The array is always stored first so onViewCreated can replay it later. Drawing needs
        // both quote and the view.
        this.depth = depth;
        if (quote == null) return;

        // If view isn’t ready yet → store only
        if (rootView == null || quote == null) return;

        // We got nothing, fall back to placeholder
        if (depth == null) {
            // Simple reset until data arrives
            buyValues.removeAllViews();
            sellValues.removeAllViews();
            // A null array clears both row lists and restores the shimmer placeholder; P/L is not
            // recalculated on this path.
            showEmptyState();
        }
        else {
            try {
                // Arrays of up to 45 entries take their rows from the activity's cached depth;
                // longer ones carry the full layout read below.
                if(depth.length()<=45) {
                    renderDepthFromArray(depth);
                }
                else{
                    hideShimmer();
                    buyValues.removeAllViews();
                    sellValues.removeAllViews();
                    // Header rows: an empty one on the buy side and an "Offer" label on the sell
                    // side. See createDepthRow for how a row with no order count is drawn.
                    buyValues.addView(createDepthRow("", "", "", false));
                    sellValues.addView(createDepthRow("Offer", "", "", true));

                    // Five levels per side, at buy bases 21, 24, 27, 30, 33 and sell bases 36 to
                    // 48. At each base the price is at base, the quantity at base+1 and the order
                    // count at base+2.
                    for (int i = 21, j = 36; i <= 35; i += 3, j += 3) {
                        buyValues.addView(createDepthRow(depth.getString(i + 1), depth.getString(i + 2), depth.getString(i), false));
                        sellValues.addView(createDepthRow(depth.getString(j + 1), depth.getString(j + 2), depth.getString(j), true));
                    }

                    // The totals come right after the sell levels: index 51 is total buy and 52 is
                    // total sell.
                    totalSell.setText(depth.getString(52));
                    totalBuy.setText(depth.getString(51));
                }
                // Open (54) and close (53) fall back to 0.00 when isValidPrice rejects them. These
                // reads assume the long layout: for an array of 45 entries or fewer, getString
                // throws JSONException here and the catch skips the remaining labels.
                String openStr = (depth!=null && isValidPrice(depth.getString(54))) ? depth.getString(54) : "0.00";
                String closeStr = (depth!=null && isValidPrice(depth.getString(53))) ? depth.getString(53) : "0.00";
                setText3(R.id.open, openStr);
                setText3(R.id.close, closeStr);

                // Day range from index 56 (low) and 55 (high), with LTP at 14.
                lowRangeBar.setRange(
                        safeDouble(depth.getString(54)),
                        safeDouble(depth.getString(53)),
                        safeDouble(depth.getString(56)),
                        safeDouble(depth.getString(55)),
                        safeDouble(depth.getString(14)),
                        depth.getString(56),
                        depth.getString(55)
                );

                // Same widening as in bindQuote, using the 52-week low at 57 and the high at 58.
                double low52 = safeDouble(depth.getString(57));
                String showal=depth.getString(57);

                if(safeDouble(depth.getString(56))<low52)
                {
                    low52 = safeDouble(depth.getString(56));
                    showal=depth.getString(56);
                }

                double high52 = safeDouble(depth.getString(58));
                String showah=depth.getString(58);
                if(safeDouble(depth.getString(55))>high52)
                {
                    high52 = safeDouble(depth.getString(55));
                    showah=depth.getString(55);
                }

                highRangeBar.setRange(
                        safeDouble(depth.getString(54)),
                        safeDouble(depth.getString(53)),
                        low52,
                        high52,
                        safeDouble(depth.getString(14)),
                        showal,
                        showah
                );

                String dprRawA = "67";
                String dprRawTurn = "20";

                // The DPR string is read from index 67 and the average trade price from index 20.
                bindRange(depth.getString(Integer.parseInt(dprRawA)), depth.getString(Integer.parseInt(dprRawTurn)));

                setText3(R.id.volume, depth.getString(13));
                setText3(R.id.avg_tr_price, depth.getString(20));
                setText3(R.id.last_trade_qty, depth.getString(18));
                setText3(R.id.last_trade_at, depth.getString(19));

                // Open interest is first reset to "0" and then read from index 68 only for
                // derivatives; if that read throws, the reset value stays.
                String openInt = "0";
                setText3(R.id.open_int, openInt);

                openInt = quote != null && "Derivative".equals(quote.market) ? depth.getString(68) : "0";
                setText3(R.id.open_int, openInt);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Recalculate P/L after depth changes current value
            updateProfitLoss();
        }
    }

    /**
     * Returns false for null and for exactly -2e7. Anything else counts as valid, including text
     * that safeDouble turns into 0.0.
     */
    public final boolean isValidPrice(String value) {
        try {
            if (value == null) return false;
            double d = safeDouble(value);
            return d!=-2e7;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0.0 for null or unparsable text, so callers cannot tell a real zero from a bad
     * value.
     */
    public final double safeDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0;
        }
    }
    /**
     * Same fallback for integers: null, empty or decimal text such as "12.5" gives 0.
     */
    public final int safeInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Splits a low-high string on '-' and sets the daily price range bar without labels, with both
     * ends formatted to two decimals. For example, "100-120" gives 100.00 to 120.00. Any exception
     * leaves the bar unchanged.
     */
    public final void bindRange(String raw, String turn) {
        try {
            String[] rar = raw.split("-");
            double a, b;

            if (rar.length == 2) {
                a = safeDouble(rar[0]);
                b = safeDouble(rar[1]);
            } else {
                // A single non-empty part, such as "100", gives 0 to 0. An empty first part means
                // the string began with '-', so the low is negative.
                if (!rar[0].isEmpty())
                {
                    a = 0;
                    b = 0;
                }
                else
                {
                    // Example: "-5-10" splits to ["", "5", "10"] and gives -5 to 10. "-5--3"
                    // splits to ["", "5", "", "3"] and gives -5 to -3. An empty raw string has no
                    // second part, so it throws here.
                    double min = safeDouble("-"+rar[1]);
                    b = rar[2].isEmpty() ? safeDouble("-"+rar[3]) : safeDouble(rar[2]);
                    a = min;
                }
            }

            dprRangeBar.setRangeWithoutLabels(
                    safeDouble(turn),
                    String.format("%.2f", a),
                    String.format("%.2f", b),
                    a, b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws depth from the host activity's depthMap entry for stock.token, but only when the given
     * array is null, empty or at most 45 entries long. It needs stock to be non-null and the
     * activity to be the class that matches isTablet.
     */
    public final void renderDepthFromArray(JSONArray depth){
        String defVal = "0.00";

        String marketDepth = "0,"+"0,"+"0,"+"0,"+stock.token+","+"0,"+"0,"+"0,"+"0,"+"0,"+"0,"+"0,"+"0,"+"0,"+"0,";

        for(int i=0;i<10;i++){
            marketDepth = marketDepth+"0,"+defVal+","+"0,";
        }

        if (depth == null||depth.length()==0||depth.length()<=45) {

            String bot = "";
            if(MainActivityTab.isTablet){
                if(! ((MainActivityTab) context).depthMap.containsKey(stock.token)){
                    bot = "";
                }else{
                    bot = ((MainActivityTab)context).depthMap.get(stock.token).toString();
                }
            }else{
                if(! ((MainActivity) context).depthMap.containsKey(stock.token)){
                    bot = "";
                }else{
                    bot = ((MainActivity)context).depthMap.get(stock.token).toString();
                }
            }


            // With no cached entry the rows are cleared and the placeholder shown. Otherwise the
            // entry's toString is split on '|' into fields for renderDepthFromSplit.
            if(bot.isEmpty()){
                buyValues.removeAllViews();
                sellValues.removeAllViews();
                showEmptyState();
            }else{
                String[] trades = bot.split("\\|");
                renderDepthFromSplit(trades);
            }
        }
    }

    /**
     * Draws only when quote is set, field 4 equals quote.symbol, the view exists and there are at
     * least 45 fields. First it refreshes the price labels, from scripCache by symbol or else from
     * depthMap by symbol through bindTick.
     */
    public void renderDepthFromSplit(String[] trades) {
        try {
            if (quote==null || !quote.symbol.equals(trades[4]) || rootView == null || trades.length < 45) return;

            if (MainActivityTab.isTablet) {
                if (((MainActivityTab) context).scripCache.containsKey(quote.symbol)) {
                    bindQuote(((MainActivityTab) context).scripCache.get(quote.symbol));
                } else {
                    try {
                        if (((MainActivityTab) context).depthMap.containsKey(quote.symbol)) {
                            MarketDepth md = ((MainActivityTab) context).depthMap.get(quote.symbol);
                            bindTick(md);
                        }
                    }catch (Exception e){e.printStackTrace();}
                }
            } else {
                if (((MainActivity) context).scripCache.containsKey(quote.symbol)) {
                    bindQuote(((MainActivity) context).scripCache.get(quote.symbol));
                } else {
                    try {
                        if (((MainActivity) context).depthMap.containsKey(quote.symbol)) {
                            MarketDepth md = ((MainActivity) context).depthMap.get(quote.symbol);
                            bindTick(md);
                        }
                    }catch (Exception e){e.printStackTrace();}
                }
            }

            hideShimmer();

            buyValues.removeAllViews();
            sellValues.removeAllViews();

            buyValues.addView(createDepthRow("", "", "", false));
            sellValues.addView(createDepthRow("Offer", "", "", true));

            // Buy bases 15 to 27 and sell bases 30 to 42, with price at base, quantity at base+1
            // and orders at base+2. This is the long array layout shifted down by six.
            for (int i = 15, j = 30; i < 30; i += 3, j += 3) {
                buyValues.addView(createDepthRow(trades[i + 1], trades[i + 2], trades[i], false));
                sellValues.addView(createDepthRow(trades[j + 1], trades[j + 2], trades[j], true));
            }

            // Totals are at fields 45 (buy) and 46 (sell). A record of 45 or 46 fields passes the
            // guard but throws here, after the rows are already drawn.
            int buyQty = safeInt(trades[45]);
            int sellQty = safeInt(trades[46]);
            totalBuy.setText(buyQty+"");
            totalSell.setText(sellQty+"");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores s even when null. A null quote makes setDepth only store, renderDepthFromSplit skip
     * drawing and updateProfitLoss read LTP from depthMap.
     */
    public void setQuote(Scrip s) {
        quote = s;
        if(quote==null) return;
        bindQuote(s);
    }

    /**
     * Looks the label up on every call; it needs rootView, and it throws NullPointerException if
     * the id is not in the layout.
     */
    public void setText3(int resId, String value) {
        TextView tv = rootView.findViewById(resId);
        tv.setText(value);
    }

    /**
     * Red for the sell side, tClr5 for the buy side.
     */
    public final void setRowColor(TextView tv, String value, boolean isRed) {
        tv.setText(value);
        int colorRes = isRed ? R.color.txtRed :R.color.tClr5 ;
        tv.setTextColor(context.getResources().getColor(colorRes));
    }

    /**
     * Recomputes average price, investment, P/L and P/L percent for the held quantity. LTP comes
     * from quote when set, else from depthMap by stock.token, else 0. Example: 10 shares at an
     * average of 100 with LTP 110 give investment 1000.00, P/L 100.00 and 10.00%.
     */
    public void updateProfitLoss() {
        int qty = safeInt(stock.netAvailable);

        double ltpVal = 0;
        if(quote == null){
            if (MainActivityTab.isTablet) {
                if(! ((MainActivityTab) context).depthMap.containsKey(stock.token)){
                    ltpVal = 0;
                }else{
                    ltpVal = safeDouble(((MainActivityTab)context).depthMap.get(stock.token).ltp);
                }
            } else {
                if(! ((MainActivity) context).depthMap.containsKey(stock.token)){
                    ltpVal = 0;
                }else{
                    ltpVal = safeDouble(((MainActivity)context).depthMap.get(stock.token).ltp);
                }
            }
        }else{
            ltpVal = safeDouble(quote.ltp);
        }

        double currValue = ltpVal * qty;

        double avgPrice = 0;
        double investment = 0;
        double pl = 0;
        double plPer = 0;

        if (portfolio != null) {
            // Only look for avg price if the stock is actually in the order list
            if (portfolio.trades.containsKey(stock.stockName)) {
                // The average price is parsed from the trade entry's tradeId field; a value of 0
                // leaves investment, P/L and percent at 0.
                avgPrice = safeDouble(portfolio.trades.get(stock.stockName).tradeId);

                if (avgPrice != 0) {
                    investment = qty * avgPrice;
                    pl = currValue - investment;
                    plPer = investment != 0 ? (pl / investment) * 100 : 0;
                }
            }

            // Prefix the DP pool with the T1 quantity, e.g. "(T1-2) 5"
            if (portfolio.orders.containsKey(stock.stockName)) {
                // dp_pool is rewritten only when a pending order exists; otherwise it keeps the
                // text refreshAll wrote.
                String originalDp = stock.dpPool;
                String sellQtyPending = portfolio.orders.get(stock.stockName).orderId;

                String newDpVisual = "(T1-" + sellQtyPending + ") " + originalDp;

                setText3(R.id.dp_pool, newDpVisual);
            }
        }

        // Display Results
        setText3(R.id.avg_price, String.format("%.2f", avgPrice));
        setText3(R.id.invest, "₹ " + String.format("%.2f", investment));
        setText3(R.id.pl, "₹ " + String.format("%.2f", pl));
        setText3(R.id.pl_per, String.format("%.2f", plPer) + "%");
    }

    /**
     * Same bindings as bindQuote, taken from a MarketDepth tick; tick must be non-null. Volume is
     * set along with open and close, and open interest still depends on quote.market.
     */
    public final void bindTick(MarketDepth tick) {
        if (rootView == null) return;

        String ltpStr = tick.ltp;

        setText3(R.id.open, tick.open);
        setText3(R.id.close, tick.close);
        setText3(R.id.volume, tick.volume);
        lowRangeBar.setRange(
                safeDouble(tick.open),
                safeDouble(tick.close),
                safeDouble(tick.low),
                safeDouble(tick.high),
                safeDouble(ltpStr),
                tick.low,
                tick.high
        );

        double low52 = safeDouble(tick.yearLow);
        String showal=tick.yearLow;

        if(safeDouble(tick.low)<low52)
        {
            low52 = safeDouble(tick.low);
            showal=tick.low;
        }

        double high52 = safeDouble(tick.yearHigh);
        String showah=tick.yearHigh;
        if(safeDouble(tick.high)>high52)
        {
            high52 = safeDouble(tick.high);
            showah=tick.high;
        }

        highRangeBar.setRange(
                safeDouble(tick.open),
                safeDouble(tick.close),
                low52,
                high52,
                safeDouble(ltpStr),
                showal,
                showah
        );

        bindRange(tick.dprRange, tick.avgTradePrice);

        setText3(R.id.avg_tr_price, tick.avgTradePrice);
        setText3(R.id.last_trade_qty, tick.lastTradeQty);
        setText3(R.id.last_trade_at, tick.lastTradeTime);

        // Open interest only for derivatives
        String openIntVal = quote != null && "Derivative".equals(quote.market) ? tick.openInterest : "0";
        setText3(R.id.open_int, openIntVal);

        int netAvlInt = 0;
        try {
            netAvlInt = safeInt(stock.netAvailable);
        } catch (Exception ignored) {
        }

        setText3(R.id.cur_val, "₹ " + String.format("%.2f", safeDouble(tick.ltp) * netAvlInt));

        updateProfitLoss();
    }

    /**
     * Creates the fragment with an empty arguments Bundle; data is supplied afterwards through the
     * setters and public fields.
     */
    public static FundamentalPage newInstance() {
        FundamentalPage fragment = new FundamentalPage();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Reverse of showEmptyState: stops and hides the placeholder and shows the R.id.tot container.
     */
    public void hideShimmer() {
        shimmerView.stopShimmer();
        shimmerView.setVisibility(View.GONE);
        rootView.findViewById(R.id.tot).setVisibility(View.VISIBLE);
    }

    // === ROW BUILDER (uses cached inflater) ===
    public final View createDepthRow(String sellQty, String sellOrders, String price, boolean isRed) {

        // Inflates a fresh row per call, with no parent. The arguments come in the order quantity,
        // order count, price. With an order count, all three cells are set and coloured. Without
        // one, only a non-empty quantity is shown, uncoloured, as in the "Offer" header; a row
        // with both empty stays blank.
        View row = inflater.inflate(R.layout.boq, null);

        TextView tvInterested = row.findViewById(R.id.bid);
        if(!sellOrders.isEmpty()) {
            setRowColor(tvInterested, sellQty, isRed);
        }else if(sellOrders.isEmpty()&& !sellQty.isEmpty()){
            tvInterested.setText(sellQty);
        }

        TextView tvOrders = row.findViewById(R.id.orders);
        if(!sellOrders.isEmpty()) {
            setRowColor(tvOrders, sellOrders, isRed);
        }
        TextView tvPrice = row.findViewById(R.id.qty);
        if(!sellOrders.isEmpty()) {
            setRowColor(tvPrice, price, isRed);
        }

        return row;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is kept as context; later code casts it to MainActivityTab or
        // MainActivity to read its caches.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cache inflater once
        this.inflater = inflater;

        // Inflated from context with no parent; the framework's inflater is kept only for building
        // depth rows.
        rootView = View.inflate(context, R.layout.fragment_holding, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Cache container views once
        buyValues = rootView.findViewById(R.id.buy_values);
        sellValues = rootView.findViewById(R.id.sell_values);
        totalBuy = rootView.findViewById(R.id.total_buy);
        totalSell = rootView.findViewById(R.id.total_sell);

        highRangeBar=rootView.findViewById(R.id.highRangeBar);
        lowRangeBar=rootView.findViewById(R.id.lowRangeBar);
        dprRangeBar=rootView.findViewById(R.id.dprRange);

        // Centre captions for the day's range, 52-week range and daily price range bars.
        lowRangeBar.setCenterTxt("Day's Range");
        highRangeBar.setCenterTxt("52WK Range");
        dprRangeBar.setCenterTxt("Daily Price Range");

        // On tablets a one-shot layout listener sizes all three bars to the left panel's width
        // minus twice its left offset, so 600 wide at offset 20 gives 560. It then removes itself,
        // so it runs only on the first layout pass.
        if(MainActivityTab.isTablet)
            dprRangeBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View leftLayout=rootView.findViewById(R.id.left);

                    dprRangeBar.setScreenWidth(leftLayout.getMeasuredWidth()
                            - (2* leftLayout.getLeft()));
                    highRangeBar.setScreenWidth(leftLayout.getMeasuredWidth()
                            - (2* leftLayout.getLeft()));
                    lowRangeBar.setScreenWidth(leftLayout.getMeasuredWidth()
                            - (2* leftLayout.getLeft()));

                    dprRangeBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        shimmerView=(ShimmerFrameLayout)rootView.findViewById(R.id.shimmer_view_container);

        ((View) rootView.getParent()).setBackgroundColor(getResources().getColor(
                android.R.color.transparent));

        // Replays data set before the view existed. This has to come after all widgets above are
        // cached; refreshAll needs stock and setDepth needs quote.
        refreshAll();
        setDepth(depth);
    }

    /**
     * Uses shimmerView and the range bars, so it works only after onViewCreated has cached them.
     */
    public final void showEmptyState() {
        // 1. Show the shimmer placeholder
        shimmerView.startShimmer();
        shimmerView.setVisibility(View.VISIBLE);

        // 2. Hide the depth details container
        rootView.findViewById(R.id.tot).setVisibility(View.GONE);

        // 3. Reset price labels
        setText3(R.id.open, "0.00");
        setText3(R.id.close, "0.00");

        // 4. Reset range bars to zero
        lowRangeBar.setRange(0, 0, 0, 0, 0, "0.00", "0.00");
        highRangeBar.setRange(0, 0, 0, 0, 0, "0.00", "0.00");

        // 5. Reset ranges and indicators
        bindRange("0-0", "0.00");
        setText3(R.id.volume, "-");
        setText3(R.id.avg_tr_price, "0.00");
        setText3(R.id.last_trade_qty, "-");
        setText3(R.id.last_trade_at, "-");
        setText3(R.id.open_int, "-");
    }
}
