/*
 * Shows one instrument's quote detail: open and close, day and 52-week range bars, a daily price
 * range bar, trade stats, and a five-level bid/offer depth table. Data comes in three ways.
 * setData passes a JSONArray that bindData reads by fixed indices. The host activity's depthMap
 * supplies a pipe-split string, routed through fillFallbackData, parseAndBind and populateDepth.
 * Scrip or MarketDepth objects go through bindQuote or bindDetailedQuote. The fields quote, mDept
 * and actions are read in onViewCreated, and every binder returns early while rootView is null. A
 * shimmer placeholder covers the depth table until real depth arrives.
 */
package app.order.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.model.MarketDepth;
import app.model.Scrip;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.rocket.com.util.RangeBar;

import com.facebook.shimmer.ShimmerFrameLayout;

import org.json.JSONArray;

public class DetailFragment extends Fragment {

    public View rootView;
    /**
     * Instrument on screen; its token is matched against field 4 in parseAndBind, and its
     * marketType alone decides whether open interest is shown.
     */
    public Scrip quote;
    public Context context;
    /**
     * Last array given to setData, bound again by onViewCreated so data set before the view exists
     * is not lost.
     */
    public JSONArray mDept;
    public RangeBar weekRangeBar, dayRangeBar, dprRangeBar;
    /**
     * Gives the spot status per token and handles spot clicks; the click handlers call it without
     * a null check, so it must be set before the user can tap.
     */
    public RefreshablePortfolio.QuoteActions actions;
    public ShimmerFrameLayout shimmerView;
    public LinearLayout sellValues, buyValues;
    public TextView totalBuy, totalSell;
    /**
     * Kept from onCreateView for createRow, so rows cannot be built before the view is created.
     */
    public LayoutInflater inflater;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity; fillFallbackData and parseAndBind cast it to MainActivityTab when
        // isTablet is set and to MainActivity otherwise, so the host type must match that flag.
        context = getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = View.inflate(context, R.layout.fragment_watch, null);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Reads from rootView rather than the view argument; both are the object returned by
        // onCreateView.
        buyValues = rootView.findViewById(R.id.buy_values);
        sellValues = rootView.findViewById(R.id.sell_values);
        totalBuy = rootView.findViewById(R.id.total_buy);
        totalSell = rootView.findViewById(R.id.total_sell);

        shimmerView = rootView.findViewById(R.id.shimmer_view_container);

        weekRangeBar = rootView.findViewById(R.id.highRangeBar);
        dayRangeBar = rootView.findViewById(R.id.lowRangeBar);
        dprRangeBar = rootView.findViewById(R.id.dprRange);

        dayRangeBar.setCenterTxt("Day's Range");
        weekRangeBar.setCenterTxt("52WK Range");
        dprRangeBar.setCenterTxt("Daily Price Range");

        // On tablets each bar is sized to the R.id.left panel's measured width minus its left
        // offset on both sides, once the first layout pass has measured it. For example, width 600
        // and left 20 give 560. The listener removes itself so this runs once.
        if (MainActivityTab.isTablet) {
            dprRangeBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View parent = rootView.findViewById(R.id.left);
                    dprRangeBar.setScreenWidth(parent.getMeasuredWidth() - parent.getLeft() * 2);
                    weekRangeBar.setScreenWidth(parent.getMeasuredWidth() - parent.getLeft() * 2);
                    dayRangeBar.setScreenWidth(parent.getMeasuredWidth() - parent.getLeft() * 2);
                    dprRangeBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        // Placeholder or cached depth is drawn first, then spot colors and click handlers, and
        // finally bindQuote and bindData overwrite with real values. If mDept is null, bindData
        // runs the fallback again.
        fillFallbackData(quote, mDept);
        updateSpotColors(quote);

        ((View) rootView.findViewById(R.id.spot1).getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first spot passes true and the second false, and either one then closes
                // through actions.
                actions.setLoading(true, quote);
                actions.close();
            }
        });

        ((View) rootView.findViewById(R.id.spot2).getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actions.setLoading(false, quote);
                actions.close();
            }
        });
        bindQuote(quote);
        bindData(quote, mDept);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Reverses the placeholder state set in fillFallbackData: stops the shimmer and reveals the
     * totals container.
     */
    public void hideShimmer() {
        shimmerView.stopShimmer();
        shimmerView.setVisibility(View.GONE);
        rootView.findViewById(R.id.tot).setVisibility(View.VISIBLE);
    }


    /**
     * Cells are price (bid), orders and quantity. With empty orders only the price cell is filled,
     * uncolored; the header rows rely on this, blank for buys and "Offer" for sells. Non-empty
     * orders color all three cells red for offers and tClr5 for bids.
     */
    public final View createRow(String buy, String orders, String quantity, boolean isOffer) {
        View view = inflater.inflate(R.layout.boq, null);

        TextView tv1 = view.findViewById(R.id.bid);
        if (!orders.isEmpty()) {
            setColoredText(tv1, buy, isOffer);
        } else if (orders.isEmpty() && !buy.isEmpty()) {
            tv1.setText(buy);
        }

        TextView tv2 = view.findViewById(R.id.orders);
        if (!orders.isEmpty())
            setColoredText(tv2, orders, isOffer);

        TextView tv3 = view.findViewById(R.id.qty);
        if (!orders.isEmpty())
            setColoredText(tv3, quantity, isOffer);

        return view;
    }

    /**
     * values uses the pipe-split layout with the token at index 4. Index 15 starts five bid
     * triples of quantity, price and orders, index 30 starts five offer triples, and the totals
     * sit at 45 and 46. x runs 15..27 and z 30..42. A missing total shows as 0.
     */
    public final void populateDepth(String[] values) {
        // x takes 15, 18, 21, 24, 27, giving five bid rows; for x = 15 the price is values[16],
        // the orders values[17] and the quantity values[15]. z covers 30 to 42 the same way,
        // reaching index 44 at most, which parseAndBind guarantees by requiring 45 fields. An
        // index past the end throws into the outer catch, leaving the rows built so far.
        if (rootView == null)
            return;

        try {
            hideShimmer();
            buyValues.removeAllViews();
            sellValues.removeAllViews();
            buyValues.addView(createRow("", "", "", false));
            sellValues.addView(createRow("Offer", "", "", true));
            int x = 15;
            int z = 30;
            while (x < 30) {
                buyValues.addView(createRow(values[x + 1], values[x + 2], values[x], false));
                sellValues.addView(createRow(values[z + 1], values[z + 2], values[z], true));
                x += 3;
                z += 3;
            }

            int total_buy = 0;
            int total_sell = 0;

            // A missing or non-integer total parses to nothing and stays 0.
            String s = values.length > 45 ? values[45] : "";
            try {
                total_buy = Integer.parseInt(s);
            } catch (Exception e) {
                e.printStackTrace();
            }

            s = values.length > 46 ? values[46] : "";
            try {
                total_sell = Integer.parseInt(s);
            } catch (Exception e) {
                e.printStackTrace();
            }

            totalBuy.setText(total_buy+"");
            totalSell.setText(total_sell+"");

            hideShimmer();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void bindQuote(Scrip instrument) {
        // Does nothing for a null instrument or before the view exists.
        if (rootView == null || instrument == null) return;
        try {


            String LTP = instrument.ltp;
            // Day data
            setTextById(R.id.open, instrument.open);
            setTextById(R.id.close, instrument.close);

            // Takes open, close, low, high and ltp as numbers, and passes the raw low and high
            // strings as the end labels.
            dayRangeBar.setRange(parseDouble(instrument.open),
                    parseDouble(instrument.close),
                    parseDouble(instrument.low),
                    parseDouble(instrument.high),
                    parseDouble(LTP), instrument.low, instrument.high);

            // dprRange is a "min-max" string; the average trade price becomes the marker on that
            // bar.
            setRange(instrument.dprRange, instrument.avgTradePrice);

            // 52-week data
            double dayLow = parseDouble(instrument.yearLow);
            String dValue = instrument.yearLow;

            if (parseDouble(instrument.low) < dayLow) {
                dayLow = parseDouble(instrument.low);
                dValue = instrument.low;
            }


            double secondValue = parseDouble(instrument.yearHigh);
            String sValue = instrument.yearHigh;

            if (parseDouble(instrument.high) > secondValue) {
                secondValue = parseDouble(instrument.high);
                sValue = instrument.high;
            }

            weekRangeBar.setRange(parseDouble(instrument.open),
                    parseDouble(instrument.close),
                    dayLow, secondValue, parseDouble(LTP), dValue, sValue);



            // other data
            setTextById(R.id.volume, instrument.volume);
            setTextById(R.id.avg_tr_price, instrument.avgTradePrice);
            setTextById(R.id.last_trade_qty, instrument.lastTradeQty);
            setTextById(R.id.last_trade_at, instrument.lastTradeTime);
            setTextById(R.id.open_int, "0");
            // Market type comes from the field quote, not from the argument; anything other than
            // "Derivative" shows 0.
            setTextById(R.id.open_int, quote != null && "Derivative".equals(quote.marketType) ? instrument.openInterest:"0");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same mapping as bindQuote, fed from a MarketDepth. A null desc throws inside the try and is
     * only logged.
     */
    public final void bindDetailedQuote(MarketDepth desc) {

        try {
            if(rootView == null)return;

            String ltp = desc.ltp;

            setTextById(R.id.open, desc.open);
            setTextById(R.id.close, desc.close);
            dayRangeBar.setRange(parseDouble(desc.open),
                    parseDouble(desc.close),
                    parseDouble(desc.low),
                    parseDouble(desc.high),
                    parseDouble(ltp), desc.low, desc.high);

            setRange(desc.dprRange, desc.avgTradePrice);

            double dayLow = parseDouble(desc.yearLow);
            String dValue = desc.yearLow;

            if (parseDouble(desc.low) < dayLow) {
                dayLow = parseDouble(desc.low);
                dValue = desc.low;
            }

            double secondValue = parseDouble(desc.yearHigh);
            String sValue = desc.yearHigh;

            if (parseDouble(desc.high) > secondValue) {
                secondValue = parseDouble(desc.high);
                sValue = desc.high;
            }



            weekRangeBar.setRange(parseDouble(desc.open),
                            parseDouble(desc.close),
                            dayLow, secondValue, parseDouble(ltp), dValue, sValue);







            setTextById(R.id.volume, desc.volume);
            setTextById(R.id.avg_tr_price, desc.avgTradePrice);
            setTextById(R.id.last_trade_qty, desc.lastTradeQty);
            setTextById(R.id.last_trade_at, desc.lastTradeTime);
            setTextById(R.id.open_int, "0");
            setTextById(R.id.open_int, quote != null && "Derivative".equals(quote.marketType) ? desc.openInterest:"0");


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null array falls back to the activity's cached depth. An empty one only refreshes the spot
     * colors. Otherwise the shimmer is hidden and the header rows are rebuilt before the fields
     * are read.
     */
    public void bindData(Scrip scrip, @Nullable JSONArray values) {

        if (rootView==null)return;

        if (values == null) {
            fillFallbackData(scrip, values);
            return;
        }

        updateSpotColors(scrip);

        if (values.length() == 0)
            return;

        hideShimmer();

        try {
            buyValues.removeAllViews();
            sellValues.removeAllViews();
            buyValues.addView(createRow("", "", "", false));
            sellValues.addView(createRow("Offer", "", "", true));

            if (values.length() <= 45) {
                fillFallbackData(scrip, values);
            } else {
                // In the JSON layout y runs 21 to 33 for five bid triples (quantity at y, price
                // y+1, orders y+2) and x runs 36 to 48 for offers. For y = 21 the price is index
                // 22, the orders 23 and the quantity 21. Totals are read from index 51 for buy and
                // 52 for sell.
                int y = 21;
                int x = 36;

                while (y <= 35) {
                    buyValues.addView(createRow(values.getString(y + 1),values.getString(y + 2),values.getString(y),false));
                    sellValues.addView(createRow(values.getString(x + 1),values.getString(x + 2),values.getString(x),true));
                    y += 3;
                    x += 3;
                }

                totalSell.setText(values.getString(52));
                totalBuy.setText(values.getString(51));

            }

            // Fields used: open 54, close 53, high 55, low 56, year low 57, year high 58, ltp 14,
            // volume 13, last trade quantity 18 and time 19, average price 20, DPR range 67, open
            // interest 68. Only the text cells go through isValidPrice; the range bars get the
            // parsed values unchecked.
            setTextById(R.id.open, isValidPrice(values.getString(54)) ? values.getString(54) : "0.00");
            setTextById(R.id.close, isValidPrice(values.getString(53)) ? values.getString(53) : "0.00");

            dayRangeBar.setRange(parseDouble( values.getString(54)),
                    parseDouble( values.getString(53)),
                    parseDouble( values.getString(56)),
                    parseDouble( values.getString(55)),
                    parseDouble( values.getString(14)),
                    values.getString(56),
                    values.getString(55));


            // Same widening of the 52-week bounds by today's low and high as in bindQuote.
            double dayLow = parseDouble( values.getString(57));
            String dValue = values.getString(57);
            if (parseDouble( values.getString(56)) < dayLow) {
                dayLow = parseDouble( values.getString(56));
                dValue = values.getString(56);
            }

            double secondValue = parseDouble( values.getString(58));
            String sValue = values.getString(58);
            if (parseDouble( values.getString(55)) > secondValue) {
                secondValue = parseDouble( values.getString(55));
                sValue = values.getString(55);
            }


            weekRangeBar.setRange(parseDouble( values.getString(54)),
                    parseDouble( values.getString(53)),
                    dayLow,
                    secondValue,
                    parseDouble( values.getString(14)),
                    dValue,
                    sValue);


            setRange(values.getString(67), values.getString(20));

            // other
            setTextById(R.id.volume, values.getString(13));
            setTextById(R.id.avg_tr_price, values.getString(20));
            setTextById(R.id.last_trade_qty, values.getString(18));
            setTextById(R.id.last_trade_at, values.getString(19));
            setTextById(R.id.open_int, "0");
            setTextById(R.id.open_int, quote != null && "Derivative".equals(quote.marketType) ? values.getString(68):"0");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each spot's parent gets circle_spot when highlighted and gray_circle otherwise; any status
     * outside 0 to 2 turns both gray. A missing actions throws into the catch, leaving colors
     * unchanged.
     */
    public final void updateSpotColors(Scrip instrument) {
        try {
            if (instrument == null) return;

            // 0: first spot highlighted, 1: second spot highlighted, 2: both highlighted
            int status = actions.getStatus(instrument.token);

            if (status == 0 || status == 2) {

                // Padding is saved and put back because setBackgroundResource can replace the
                // view's padding with the drawable's own.
                View child = (View) ((TextView) rootView.findViewById(R.id.spot1)).getParent();
                int paddingLeft = child.getPaddingLeft();
                int paddingTop = child.getPaddingTop();
                int paddingRight = child.getPaddingRight();
                int paddingBottom = child.getPaddingBottom();


                child.setBackgroundResource(R.drawable.circle_spot);
                child.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            } else {


                View child = (View) ((TextView) rootView.findViewById(R.id.spot1)).getParent();
                int paddingLeft = child.getPaddingLeft();
                int paddingTop = child.getPaddingTop();
                int paddingRight = child.getPaddingRight();
                int paddingBottom = child.getPaddingBottom();

                child.setBackgroundResource(R.drawable.gray_circle);
                child.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

            }


            if (status == 1 || status == 2) {

                View child = (View) ((TextView) rootView.findViewById(R.id.spot2)).getParent();
                int paddingLeft = child.getPaddingLeft();
                int paddingTop = child.getPaddingTop();
                int paddingRight = child.getPaddingRight();
                int paddingBottom = child.getPaddingBottom();


                child.setBackgroundResource(R.drawable.circle_spot);
                child.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }else{

                View child = (View) ((TextView) rootView.findViewById(R.id.spot2)).getParent();
                int paddingLeft = child.getPaddingLeft();
                int paddingTop = child.getPaddingTop();
                int paddingRight = child.getPaddingRight();
                int paddingBottom = child.getPaddingBottom();

                child.setBackgroundResource(R.drawable.gray_circle);
                child.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void fillFallbackData(Scrip scrip, JSONArray array) {
        String txt = "0,0,0,0,"+(scrip == null ? "" : scrip.token)+",0,0,0,0,0,0,0,0,0,0,";

        for (int i = 0; i < 10; i++)
            txt = txt + "0,0.00,0,";
        txt = txt + "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";

        // Works only for a null array. It looks the token up in the host's depthMap and splits
        // that entry's string form on "|".
        if (array == null) {
            String fallbackData = "";
            if (scrip != null) {
                if (MainActivityTab.isTablet) {
                    if (((MainActivityTab) context).depthMap.containsKey(scrip.token))
                        fallbackData = ((MainActivityTab) context).depthMap.get(scrip.token).toString();
                } else {
                    if (((MainActivity) context).depthMap.containsKey(scrip.token))
                        fallbackData = ((MainActivity) context).depthMap.get(scrip.token).toString();
                }
            }

            // With no scrip or no cached entry the screen resets to placeholders. The depth rows
            // are cleared, the shimmer shows, the totals hide, the range bars go to zero and the
            // DPR range becomes "0-0".
            if (fallbackData.isEmpty()) {
                buyValues.removeAllViews();
                sellValues.removeAllViews();
                shimmerView.startShimmer();
                shimmerView.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.tot).setVisibility(View.GONE);
                setTextById(R.id.open, "0.00");
                setTextById(R.id.close, "0.00");
                dayRangeBar.setRange(0, 0, 0, 0, 0, "0.00", "0.00");
                weekRangeBar.setRange(0, 0, 0, 0, 0, "0.00", "0.00");
                setRange("0-0", "0.00");
                setTextById(R.id.volume, "-");
                setTextById(R.id.avg_tr_price, "0.00");
                setTextById(R.id.last_trade_qty, "-");
                setTextById(R.id.last_trade_at, "-");
                setTextById(R.id.open_int, "-");
            } else {
                parseAndBind(fallbackData.isEmpty() ? txt.split(",") : fallbackData.split("\\|"));
            }
        }
    }


    /**
     * Needs at least 45 fields. The quote header is rebound only when quote's token equals field
     * 4, preferring the host's scripCache Scrip over its depthMap MarketDepth. The depth table is
     * filled even when the tokens differ.
     */
    public void parseAndBind(String[] values) {

        try {
            if (values.length < 45) return;

            boolean isValid = quote != null;

            if (isValid) {
                isValid = quote.token.equals(values[4]);
                if (isValid) {
                    if (MainActivityTab.isTablet) {
                        if (((MainActivityTab) context).scripCache.containsKey(quote.token)) {
                            bindQuote(((MainActivityTab) context).scripCache.get(quote.token));
                        } else {
                            try {
                                if (((MainActivityTab) context).depthMap.containsKey(quote.token))
                                    bindDetailedQuote(((MainActivityTab) context).depthMap.get(quote.token));
                            } catch (Exception ignored) {
                                // the depth is still populated below
                            }
                        }
                    } else {
                        if (((MainActivity) context).scripCache.containsKey(quote.token)) {
                            bindQuote(((MainActivity) context).scripCache.get(quote.token));
                        } else {
                            try {
                                if (((MainActivity) context).depthMap.containsKey(quote.token))
                                    bindDetailedQuote(((MainActivity) context).depthMap.get(quote.token));
                            } catch (Exception ignored) {
                                // the depth is still populated below
                            }
                        }
                    }
                }
            }


            populateDepth(values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * False for null or a value equal to -2E7. parseDouble catches its own errors, so an
     * unparsable string reads as 0 and counts as valid.
     */
    public final boolean isValidPrice(String price) {
        try {
            if (price == null) return false;

            return parseDouble(price) != -2E7;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns 0 for null or unparsable input instead of throwing; for example, "12.5" gives 12.5
     * and "-" gives 0.
     */
    public final double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }


    /**
     * Before the view exists bindData returns at once, and onViewCreated binds the stored array
     * later.
     */
    public void setData(JSONArray dept) {

        mDept = dept;
        bindData(quote, mDept);
    }

    /**
     * Splitting on "-" handles negative bounds. "5-10" gives min 5 and max 10. "-5-10" splits to
     * ["", "5", "10"], giving -5 and 10. "-5--1" splits to ["", "5", "", "1"], giving -5 and -1.
     * Three or more parts with a non-empty first part, as in "5--1", give 0 and 0. Any exception
     * leaves the bar unchanged.
     */
    public final void setRange(String range, String ltp) {
        try {
            double min, max;
            String[] values = range.split("-");

            if (values.length == 2) {
                min = parseDouble(values[0]);
                max = parseDouble(values[1]);
            } else {
                if (!values[0].isEmpty()) {
                    min = 0;
                    max = 0;
                } else {
                    // the lower bound is negative, e.g. "-5-10" or "-5--1"
                    min = parseDouble("-" + values[1]);

                    String s = values[2];
                    if (s.isEmpty()) {
                        s = "-" + values[3];
                    }

                    max = parseDouble(s);
                }
            }

            // Labels are rounded to two decimals in the default locale; ltp is the marker value.
            dprRangeBar.setRangeWithoutLabels(parseDouble(ltp), String.format("%.2f", min), String.format("%.2f", max), min, max);
        } catch (Exception e) {
        }
    }

    /**
     * A null text keeps the cell's previous value rather than clearing it.
     */
    public void setTextById(int id, String text){
        if(text==null || rootView==null) return;
        ((TextView)rootView.findViewById(id)).setText(text);
    }


    public final void setColoredText(TextView textView, String text, boolean isOffer) {
        textView.setText(text);
        // Offers are red and bids use tClr5, matching the split between the two depth columns.
        int colorId = isOffer ? R.color.txtRed : R.color.tClr5;
        textView.setTextColor(context.getResources().getColor(colorId));
    }
}
