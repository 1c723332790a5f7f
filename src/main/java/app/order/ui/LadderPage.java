/*
 * Shows a 21-row price ladder centred on the scrip's last traded price, with buy and sell
 * quantities placed on rows whose formatted price matches a feed price. Feed data arrives as a
 * JSONArray through setLadderData and updateLadder, or as a split comma-separated line through
 * applyUpdate. Both reach LadderAdapter.buildRows, which expects five buy and five sell entries at
 * indices 15–44. onPriceChanged sets the row step and the decimals that buildRows formats with.
 * The adapter exists only after setOrder runs with a non-null order once the view is inflated.
 */
package app.order.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.market.dialog.OrderFragment;
import app.market.dialog.OrderTabListener;
import app.model.Scrip;
import app.rocket.com.R;
import androidx.fragment.app.Fragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class LadderPage extends Fragment {

    /**
     * Set in onCreateView; while it is null the update methods skip the list.
     */
    public View rootView;
    public Scrip order;
    public RecyclerView recyclerView;
    public OrderTabListener tradeHandler;
    public Context context;
    public LadderAdapter adapter;
    /**
     * Last non-null feed from setLadderData, reused when setOrder rebuilds the adapter and passed
     * on when a cell is clicked.
     */
    public JSONArray ladderData;
    /**
     * Gap between adjacent ladder rows, derived in onPriceChanged and reset to zero in onDestroy;
     * at zero every row shows the same price.
     */
    public double priceStep;
    /**
     * Kept so setOrder can reapply it through onPriceChanged once the adapter exists.
     */
    public String priceText;
    /**
     * Stays false until onPriceChanged gets a price with an order set; while false, onViewCreated
     * hides the list behind the progress bar.
     */
    public boolean hasPrice = false;
    /**
     * Fraction digits of row prices: 2 by default, 4 for FUTCUR and OPTCUR. Feed prices must use
     * the same digits to match a row.
     */
    public int decimals = 2;
    public View progressBar;
    /**
     * When set, cell clicks go here; otherwise tradeHandler must be an
     * OrderFragment.OrderPagerAdapter and dialog must be non-null, since it is dismissed.
     */
    public RefreshablePortfolio.QuoteActions orderCallback;
    public Dialog dialog;

    public static LadderPage newInstance() {
        LadderPage fragment = new LadderPage();
        Bundle b = new Bundle();
        fragment.setArguments(b);
        return fragment;
    }

    public LadderPage() {
    }

    /**
     * A null array or one of 45 entries or fewer falls back to populateAdapter's all-zero line;
     * longer arrays are repacked here. Exceptions, including a null adapter when no order was set,
     * are caught and printed.
     */
    public void updateLadder(Scrip scrip, JSONArray ladderData) {

        if (ladderData == null) {
            populateAdapter(scrip, ladderData);
            return;
        }
        if (rootView == null)
            return;
        try {
            if (ladderData.length() <= 45) {
                populateAdapter(scrip, ladderData);
            } else {
                // copy the bid and ask entries into the feed layout
                String[] jsonStringsL = new String[60];

                // The loop runs five times (i = 21, 24, 27, 30, 33) and copies the first two
                // entries of each source triple. Source 21 and 22 go to 15 and 16; sell source 36
                // and 37 go 15 slots further, to 30 and 31. The third slot of each target triple
                // stays null, and buildRows never reads it.
                int i = 21;
                int n = 15;
                int sellIndex = 36;
                while (i <= 35) {
                    jsonStringsL[n] = ladderData.getString(i);
                    jsonStringsL[n + 1] = ladderData.getString(i + 1);
                    jsonStringsL[n + 15] = ladderData.getString(sellIndex);
                    jsonStringsL[n + 16] = ladderData.getString(sellIndex + 1);
                    i = i + 3;
                    sellIndex = sellIndex + 3;
                    n = n + 3;
                }
                // setup adapter

                adapter.buildRows(jsonStringsL);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike updateLadder, this accepts a null scrip and checks both rootView and adapter before
     * touching them.
     */
    public final void populateAdapter(Scrip scrip, JSONArray ladderData) {
        StringBuilder ladderSplitGen = new StringBuilder();
        // default feed line: the scrip's token and zero quantities
        String open = scrip == null ? "" : scrip.token;
        // Split on commas, this line has 65 entries: four zeros, the token at index 4 (where
        // applyUpdate looks for it), ten zeros, ten "0,0.00,0" triples filling 15–44, then twenty
        // zeros. Every buy and sell key is therefore "0.00" with quantity 0, so only a row priced
        // "0.00" shows a quantity.
        String lower = "0,0,0,0," + open + ",0,0,0,0,0,0,0,0,0,0,";
        for (int i = 0; i < 10; i++) {
            lower += "0,0.00,0,";
        }
        lower += "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";
        String ladderSplit[];

        // Same 45-entry threshold as updateLadder, so a short array shows the placeholder instead
        // of reading past its end.
        if (ladderData == null || ladderData.length() <= 45) {
            ladderSplitGen.append(lower);
            ladderSplit = ladderSplitGen.toString().split(",");
            if (rootView != null && adapter != null) {
                adapter.buildRows(ladderSplit);
                adapter.notifyDataSetChanged();
            }
            return;
        }
        String[] jsonStringsL = new String[60];

        // Same five-step repacking as updateLadder; a JSONException stops it and leaves the
        // adapter unchanged.
        int i = 21;
        int n = 15;
        int sellIndex = 36;
        while (i <= 35) {
            try {
                jsonStringsL[n] = ladderData.getString(i);
                jsonStringsL[n + 1] = ladderData.getString(i + 1);
                jsonStringsL[n + 15] = ladderData.getString(sellIndex);
                jsonStringsL[n + 16] = ladderData.getString(sellIndex + 1);
                i = i + 3;
                sellIndex = sellIndex + 3;
                n = n + 3;
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
        if (rootView != null && adapter != null) {
            adapter.buildRows(jsonStringsL);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A fresh adapter is created only once the view exists, because buildRows reads order.ltp. The
     * stored feed goes in first, then the stored price.
     */
    public void setOrder(Scrip order) {
        this.order = order;

        if (order != null && rootView != null) {

            adapter = new LadderAdapter();

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(adapter);
            // Starts the list at row 5 rather than at the lowest price.
            recyclerView.getLayoutManager().scrollToPosition(5);
            populateAdapter(order, ladderData);
            // Shows the list if a price was already stored.
            onPriceChanged(priceText);
        }
    }

    /**
     * Null arrays are ignored so the last good feed is kept.
     */
    public void setLadderData(JSONArray ladderData) {
        if (ladderData == null)
            return;
        this.ladderData = ladderData;

        updateLadder(order, ladderData);
    }

    /**
     * Called to do initial creation of a fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used by onCreateView's inflate and the adapter's LayoutInflater.
        context = getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // rootView is the same view onCreateView returned.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        progressBar = rootView.findViewById(R.id.progress_bar);
        if (!hasPrice) {
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        // setOrder can build the adapter now that recyclerView is found; updateLadder then
        // reapplies any stored feed.
        setOrder(order);
        updateLadder(order, ladderData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment attaches the returned view.
        rootView = View.inflate(context, R.layout.fragment_ladder, null);
        return rootView;
    }

    /**
     * Called when the view created by onCreateView() has been detached
     * from the fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Holds 21 rows of {price, bid quantity, ask quantity}: row 0 is the lowest price, row 10 the
     * last traded price and row 20 the highest.
     */
    public class LadderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public String[][] data = new String[21][];
        /**
         * Is the item count: 21 after each buildRows.
         */
        public int mOldRowCount = 0;

        /**
         * Builds the same placeholder as populateAdapter so the list has 21 rows before feed data
         * arrives.
         */
        public LadderAdapter() {

            StringBuilder ladderSplitGen = new StringBuilder();
            String open = order == null ? "" : order.token;
            String lower = "0,0,0,0," + open + ",0,0,0,0,0,0,0,0,0,0,";
            for (int i = 0; i < 10; i++) {
                lower += "0,0.00,0,";
            }
            lower += "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";
            String ladderSplit[];
            ladderSplitGen.append(lower);
            ladderSplit = ladderSplitGen.toString().split(",");
            buildRows(ladderSplit);
        }

        /**
         * Indices 15–44 of ladder hold five buy and five sell entries, each a quantity followed by
         * its price, three slots apart. A null or unparsable ltp leaves it at 0, so the rows
         * centre on zero.
         */
        public final void buildRows(String[] ladder) {
            String ltpText = order.ltp;
            double ltp = 0;
            try {
                ltp = Double.parseDouble(ltpText);
            } catch (Exception e) {
                e.printStackTrace();
            }

            double increase = priceStep;
            double decrease = priceStep;
            // quantity by price, buy side from index 15, sell side from index 30
            HashMap<String, Integer> buy = new HashMap<>();
            HashMap<String, Integer> sell = new HashMap<>();
            int n = 30;
            for (int i = 15; i < 30; i += 3) {
                int buyQty = 0;
                try {
                    buyQty = Integer.parseInt(ladder[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                buy.put(ladder[i + 1], buyQty);
                int sellQty = 0;
                try {
                    sellQty = Integer.parseInt(ladder[n]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sell.put(ladder[n + 1], sellQty);
                n += 3;
            }

            mOldRowCount = 0;
            // Example: ltp 100, priceStep 0.5 and decimals 2 give rows 95.00 to 105.00, and a buy
            // price "99.50" fills the bid of row 9. Rows with no matching price keep null
            // quantities.
            for (int i = 0; i < 21; i++) {
                data[i] = new String[3];
                if (i < 10) {
                    // Below row 10 the price drops one step per row; above it, it rises one step
                    // per row.
                    data[mOldRowCount][0] = String.format("%." + decimals + "f", (ltp - ((10 - i) * decrease)));

                } else if (i > 10) {
                    data[mOldRowCount][0] = String.format("%." + decimals + "f", (((i - 10) * increase) + ltp));
                } else {
                    data[mOldRowCount][0] = String.format("%." + decimals + "f", (ltp));

                }
                if (buy.containsKey(data[mOldRowCount][0])) {
                    data[mOldRowCount][1] = buy.get(data[mOldRowCount][0]) + "";
                }
                if (sell.containsKey(data[i][0])) {
                    data[mOldRowCount][2] = sell.get(data[mOldRowCount][0]) + "";
                }
                mOldRowCount++;
            }
        }

        public class CellViewHolder extends RecyclerView.ViewHolder {

            public TextView bid;
            public TextView ask;
            public TextView priceRange;
            public View divider;

            public CellViewHolder(View view) {
                super(view);
                bid = view.findViewById(R.id.bid);
                ask = view.findViewById(R.id.ask);
                priceRange = view.findViewById(R.id.priceRange);
                divider = view.findViewById(R.id.line);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout params, but not attached.
            CellViewHolder mViewHolder = new CellViewHolder(LayoutInflater.from(context).inflate(R.layout.heat_item, parent, false));
            return mViewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ((CellViewHolder) (holder)).priceRange.setText(data[position][0]);

            // Null means no feed price matched this row; both branches set text and background
            // because holders are recycled.
            if (data[position][1] == null) {
                ((CellViewHolder) (holder)).bid.setText("");
                setCellBackground(((CellViewHolder) (holder)).bid, R.drawable.draw_grn_normal);
            } else {
                ((CellViewHolder) (holder)).bid.setText(data[position][1]);
                setCellBackground(((CellViewHolder) (holder)).bid, R.drawable.draw_grn_qty);
            }

            if (data[position][2] == null) {
                ((CellViewHolder) (holder)).ask.setText("");
                setCellBackground(((CellViewHolder) (holder)).ask, R.drawable.draw_red_normal);
            } else {
                ((CellViewHolder) (holder)).ask.setText(data[position][2]);
                setCellBackground(((CellViewHolder) (holder)).ask, R.drawable.draw_red_qty);
            }

            // Row 10, the last traded price, gets the divider and a yellow highlight; other rows
            // get black. Both branches set visibility and colours so that a recycled view drops
            // its old state.
            if (position != 10) {
                ((CellViewHolder) (holder)).divider.setVisibility(View.GONE);
                setCellBackground(((CellViewHolder) (holder)).priceRange, R.drawable.draw_black);
                ((CellViewHolder) (holder)).priceRange.setTextColor(getResources().getColor(R.color.white_bg));
            } else {
                ((CellViewHolder) (holder)).divider.setVisibility(View.VISIBLE);
                setCellBackground(((CellViewHolder) (holder)).priceRange, R.drawable.draw_yellow);
                ((CellViewHolder) (holder)).priceRange.setTextColor(getResources().getColor(R.color.tBlk));
            }

            ((CellViewHolder) (holder)).bid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Scrip order = new Scrip();
                    order.copyFrom(LadderPage.this.order);
                    order.price = ((CellViewHolder) (holder)).priceRange.getText().toString();

                    if (orderCallback != null) {
                        // true marks the buy side; the ask listener passes false.
                        orderCallback.placeOrderWithTag(order, ladderData, true, data[position][2]);
                    } else {
                        ((OrderFragment.OrderPagerAdapter) tradeHandler).showOrderDetail(order, ladderData, true, data[position][2]);
                        // Dismissed only on the tradeHandler path.
                        dialog.dismiss();
                    }
                }
            });

            ((CellViewHolder) (holder)).ask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Scrip order = new Scrip();
                    order.copyFrom(LadderPage.this.order);
                    order.price = ((CellViewHolder) (holder)).priceRange.getText().toString();

                    if (orderCallback != null) {
                        orderCallback.placeOrderWithTag(order, ladderData, false, data[position][2]);
                    } else {
                        ((OrderFragment.OrderPagerAdapter) tradeHandler).showOrderDetail(order, ladderData, false, data[position][2]);
                        dialog.dismiss();
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return mOldRowCount;
        }

        /**
         * setBackgroundResource can replace the view's padding with the drawable's, so the padding
         * is saved first and restored afterwards.
         */
        public final void setCellBackground(TextView tv, int resourceId) {
            int left = tv.getPaddingLeft();
            int top = tv.getPaddingTop();
            int right = tv.getPaddingRight();
            int bottom = tv.getPaddingBottom();
            tv.setBackgroundResource(resourceId);
            tv.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Parts lines with fewer than 45 entries are ignored, and index 4 must equal the order's
     * token. Non-empty fields overwrite the order's quotes; the extended block is read only when
     * there are more than 60 parts. The same array then goes to buildRows, which reads its entries
     * at 15–44.
     */
    public void applyUpdate(String[] parts) {

        try {
            if (parts.length < 45) {
                return;
            }
            if (order != null && order.token.equals(parts[4])) {
                try {
                    if (!parts[8].isEmpty())
                        order.price = parts[8];
                    if (!parts[12].isEmpty())
                        order.bidPrice = parts[12];
                    if (!parts[13].isEmpty())
                        order.askPrice = parts[13];

                    if (parts.length > 60) {
                        if (!parts[47].isEmpty())
                            order.open = parts[47];
                        if (!parts[48].isEmpty())
                            order.close = parts[48];
                        if (!parts[49].isEmpty())
                            order.high = parts[49];
                        if (!parts[50].isEmpty())
                            order.low = parts[50];
                        if (!parts[51].isEmpty())
                            order.volume = parts[51];
                        if (!parts[52].isEmpty())
                            order.openInterest = parts[52];
                        if (!parts[53].isEmpty())
                            order.bidQty = parts[53];
                        if (!parts[54].isEmpty())
                            order.askQty = parts[54];
                        if (!parts[59].isEmpty())
                            order.lastTradeQty = parts[59];
                        if (!parts[55].isEmpty())
                            order.totalBuyQty = parts[55];
                        if (!parts[56].isEmpty())
                            order.totalSellQty = parts[56];
                        if (!parts[62].isEmpty())
                            order.lastUpdateTime = parts[62];
                        if (!parts[64].isEmpty());
                    }
                } catch (Exception e) {
                    // A failure while copying quote fields keeps the fields already copied, and
                    // the ladder is still rebuilt below.
                    e.printStackTrace();
                }
            }

            // The token check above only gated the field copy, so it is repeated before the
            // rebuild.
            if (rootView == null || order == null || !order.token.equals(parts[4]))
                return;
            // setup adapter

            if (rootView != null && adapter != null) {
                adapter.buildRows(parts);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        priceStep = 0.000;
    }

    /**
     * FUTCUR and OPTCUR divide the price by 10,000,000 and use four decimals; other instruments
     * divide by 100 and use two. Example: "250" gives a step of 2.50, and "800000" on FUTCUR gives
     * 0.0800. An unparsable price gives step 0; a null price or order only stores the text.
     */
    public void onPriceChanged(String priceText) {
        this.priceText = priceText;
        if (priceText != null && order != null) {
            if (order.instrumentType.equals("FUTCUR") || order.instrumentType.equals("OPTCUR")) {
                double dPrice = 0.000;
                try {
                    dPrice = Double.parseDouble(priceText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                priceStep = dPrice / 10000000;
                decimals = 4;
            } else {
                double dPrice = 0.00;
                try {
                    dPrice = Double.parseDouble(priceText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                priceStep = dPrice / 100;
                decimals = 2;
            }
            hasPrice = true;
            // This only rebinds the existing rows; the new step and decimals take effect at the
            // next buildRows.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                // Reveals the list that onViewCreated hid while no price was known.
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
