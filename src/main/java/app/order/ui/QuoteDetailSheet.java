/*
 * Shows a bottom sheet with a 21-row price ladder centred on a scrip's last price, with bid and
 * ask quantities from a market-depth array placed on the rows whose printed price matches. The
 * host sets stock and listener before the dialog is built. The first setData call stores the
 * primary depth and derives tick size and decimals; any later call is taken as the other
 * exchange's depth and reveals the NSE/BSE tabs. Tab taps change selectedExchange, and
 * getActiveStock and getActiveDepth compare it with segment to pick the primary or alternate pair.
 * Tapping a bid or ask cell hands a copy of the active scrip, priced at that row, to OrderCallback
 * and closes the sheet.
 */
package app.order.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ServerConfig;
import app.market.dialog.Dismissible;
import app.model.Scrip;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivityTab;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class QuoteDetailSheet extends BottomSheetDialogFragment {
    public TextView nseTab, bseTab;
    public View nseIndicator, bseIndicator;

    public RecyclerView ladderList;
    public LadderAdapter adapter;

    public View rootView;
    public View progressBar;
    /**
     * True while the BSE tab is selected; each tab handler uses it to ignore taps on the tab
     * already showing.
     */
    public boolean isBse = false;
    /**
     * Exchange of the primary stock. When selectedExchange equals it the primary pair is active,
     * otherwise the alternate pair is.
     */
    public String segment;
    public Scrip stock, altStock;
    /**
     * Raw depth arrays for the primary and alternate side. Indexes 14 to 17 feed the header and 21
     * to 50 the five bid and five ask levels.
     */
    public JSONArray depthData, altDepthData;
    public OrderCallback listener;
    public Context context;
    public Dialog dialog;

    /**
     * Set when the alternate side is requested before its depth has arrived, so that loadAltDepth
     * draws it on arrival.
     */
    public boolean pendingRefresh = false;
    public boolean dataReady = false;

    public String selectedExchange;
    /**
     * Price step between ladder rows in display units, set in setData; while it is 0 all 21 rows
     * print the same price.
     */
    public double tickSize = 0;
    /**
     * Digits used to print row prices. Because depth levels are matched to rows by text, it also
     * decides which levels can match: 4 for currency instruments, else 2.
     */
    public int decimals = 2;

    /**
     * Receives a separate copy of the active scrip with its price taken from the tapped row, the
     * active depth array and whether the tap was on the bid side.
     */
    public interface OrderCallback {
        void placeOrder(Scrip scrip, JSONArray depth, boolean buy, String series);
    }

    public QuoteDetailSheet() {
    }

    /**
     * Builds the views each time the dialog is set up. stock must already be set, because its
     * exchange seeds segment and selectedExchange and the adapter reads its last price.
     */
    @Override
    public void setupDialog(Dialog insheet, int style) {
        super.setupDialog(insheet, style);

        context = getActivity();
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rootView = View.inflate(getActivity(), R.layout.bottomup_heat, null);
        insheet.setContentView(rootView);
        ((View) rootView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        dialog = insheet;
        nseTab = (TextView) insheet.findViewById(R.id.nse);
        nseIndicator = insheet.findViewById(R.id.nse_bot);
        bseTab = (TextView) insheet.findViewById(R.id.bse);
        bseIndicator = insheet.findViewById(R.id.bse_bot);
        ladderList = (RecyclerView) insheet.findViewById(R.id.recyclerView);
        progressBar = insheet.findViewById(R.id.progress_bar);

        // If setData has not run yet, the list stays hidden behind the progress view; otherwise
        // the stored depth is drawn by the showDepth call at the end.
        if (!dataReady) {
            ladderList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        // This must come before the adapter is created: the adapter constructor calls buildRows,
        // which goes through getActiveStock and calls segment.equals.
        segment = selectedExchange = stock.exchange;

        adapter = new LadderAdapter();
        ladderList.setLayoutManager(new LinearLayoutManager(getActivity()));
        ladderList.setAdapter(adapter);
        // The constructor has already built 21 rows, so rowCount / 2 is 10, the centre row holding
        // the base price.
        ladderList.getLayoutManager().scrollToPosition(adapter.rowCount / 2);

        // Draws placeholder rows and a header from stock's own fields; the closing showDepth call
        // overlays real depth when setData supplied it.
        buildLadder(stock, depthData);

        bindQuote(stock);

        // close sheet on click
        if (MainActivityTab.isTablet) {
            rootView.findViewById(R.id.click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        // The exchange tabs stay hidden until loadAltDepth receives a second depth array.
        insheet.findViewById(R.id.bnparent).setVisibility(View.GONE);
        // Each tab handler runs only when isBse differs from its own exchange, so this reset
        // decides which tab reacts to the first tap.
        isBse = false;

        // Restyles both tabs and redraws from the active pair. If that side's depth has not
        // arrived, getActiveDepth raises pendingRefresh and showDepth falls back to the
        // placeholder ladder.
        bseTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBse) return;
                isBse = true;
                selectedExchange = ("BSE");

                bseTab.setBackgroundResource(R.drawable.but_blue);
                bseTab.setTextColor(getResources().getColor(R.color.white));
                bseIndicator.setVisibility(View.VISIBLE);
                nseTab.setBackgroundResource(R.drawable.but_blue_sel1);
                nseTab.setTextColor(getResources().getColor(R.color.tClr3));
                nseIndicator.setVisibility(View.INVISIBLE);
                showDepth(getActiveStock(), getActiveDepth());
            }
        });
        nseTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBse) return;
                isBse = false;
                selectedExchange = ("NSE");

                nseTab.setBackgroundResource(R.drawable.but_blue);
                nseTab.setTextColor(getResources().getColor(R.color.white));
                nseIndicator.setVisibility(View.VISIBLE);
                bseTab.setBackgroundResource(R.drawable.but_blue_sel1);
                bseTab.setTextColor(getResources().getColor(R.color.tClr3));
                bseIndicator.setVisibility(View.INVISIBLE);
                showDepth(getActiveStock(), getActiveDepth());
            }
        });

        showDepth(stock, depthData);
    }

    /**
     * Returns altStock for the non-primary tab, and altStock stays null until loadAltDepth runs.
     */
    public Scrip getActiveStock() {
        if (segment.equals(selectedExchange))
            return stock;
        else
            return altStock;
    }

    /**
     * Raising pendingRefresh here matters when altDepthData is still null: showDepth only clears
     * the flag for non-null data, so loadAltDepth later sees it set and draws the newly arrived
     * side.
     */
    public JSONArray getActiveDepth() {
        if (segment.equals(selectedExchange))
            return depthData;
        else {
            pendingRefresh = true;
            return altDepthData;
        }
    }

    /**
     * The first call, while depthData is null, stores the primary depth; every later call is
     * routed to loadAltDepth instead.
     */
    public void setData(JSONArray ladder, JSONArray quote) {
        if (depthData != null) {
            loadAltDepth(ladder);
            return;
        }

        depthData = ladder;
        dataReady = true;
        // The row's tick size is in paise (currency: in 10^-7), as the order screen reads it.
        tickSize = ServerConfig.parseDoubleOrZero(stock.tickSize) / (stock.instrumentType.endsWith("CUR") ? 10000000.0 : 100);
        // For example, a tick size field of "5" on an equity gives 5 / 100 = 0.05 with two
        // decimals, while "25000" on a currency row gives 25000 / 10^7 = 0.0025 with four.
        decimals = stock.instrumentType.endsWith("CUR") ? 4 : 2;
        // A BSE primary makes applyQuoteFields label the model as BSE with exchange code 1.
        if (stock.exchange != null && stock.exchange.equals("BSE"))
            isBse = true;
        applyQuoteFields(ladder, stock, isBse);
        showDepth(stock, ladder);
    }

    /**
     * Builds the alternate side from a copy of stock. The local isBse shadows the field and is the
     * opposite of the primary's: when segment is NSE or BSE, a BSE primary yields an NSE copy and
     * an NSE primary a BSE copy.
     */
    public void loadAltDepth(JSONArray ladder) {
        dialog.findViewById(R.id.bnparent).setVisibility(View.VISIBLE);

        altDepthData = ladder;
        altStock = new Scrip();
        altStock.copyFrom(stock);
        altStock.tickSize = stock.tickSize;
        boolean isBse = !altStock.exchange.equals("BSE");

        applyQuoteFields(altDepthData, altStock, isBse);

        // Draws at once only if the user already switched to this side while it was loading.
        if (pendingRefresh) {
            pendingRefresh = false;
            showDepth(altStock, ladder);
        }
    }

    /**
     * Copies quote fields from fixed indexes into model, skipping empty strings so that earlier
     * values survive. Indexes 53 to 56 must also pass isValidNumber. A JSONException, such as one
     * from an array too short for a later index, stops the copying, but the exchange fields below
     * are still set.
     */
    public void applyQuoteFields(JSONArray rawData, Scrip model, boolean bse) {
        // segment is fixed by the first model seen and is never overwritten here.
        if (segment == null)
            segment = model.exchange;

        try {
            if (!rawData.getString(1).isEmpty())
                model.description = rawData.getString(1);

            if (!rawData.getString(4).isEmpty())
                model.token = rawData.getString(4);

            if (!rawData.getString(5).isEmpty())
                model.series = rawData.getString(5);

            if (!rawData.getString(6).isEmpty())
                model.isin = rawData.getString(6);

            if (!rawData.getString(7).isEmpty())
                model.companyName = rawData.getString(7);

            // symbol is filled only when the model has none.
            if (model.symbol.isEmpty() && !rawData.getString(8).isEmpty())
                model.symbol = rawData.getString(8);

            if (!rawData.getString(10).isEmpty())
                model.open = rawData.getString(10);

            if (!rawData.getString(12).isEmpty())
                model.low = rawData.getString(12);

            if (!rawData.getString(13).isEmpty())
                model.close = rawData.getString(13);

            // Chosen from the instrument type suffix; an unmatched type keeps the previous
            // marketType.
            if (model.instrumentType.equals("EQ"))
                model.marketType = "Equity";
            else if (model.instrumentType.endsWith("DER"))
                model.marketType = "Derivative";
            else if (model.instrumentType.endsWith("COM"))
                model.marketType = "Commodities";
            else if (model.instrumentType.endsWith("CUR"))
                model.marketType = "Currency";

            if (!rawData.getString(18).isEmpty())
                model.change = rawData.getString(18);

            if (!rawData.getString(19).isEmpty())
                model.changePercent = rawData.getString(19);

            if (!rawData.getString(20).isEmpty())
                model.volume = rawData.getString(20);

            if (!rawData.getString(53).isEmpty() && isValidNumber(rawData.getString(53)))
                model.high = rawData.getString(53);

            if (!rawData.getString(54).isEmpty() && isValidNumber(rawData.getString(54)))
                model.upperCircuit = rawData.getString(54);

            if (!rawData.getString(55).isEmpty() && isValidNumber(rawData.getString(55)))
                model.lowerCircuit = rawData.getString(55);

            // Index 56 overwrites the volume from index 20 when it holds a usable number.
            if (!rawData.getString(56).isEmpty() && isValidNumber(rawData.getString(56)))
                model.volume = rawData.getString(56);

            if (!rawData.getString(59).isEmpty())
                model.bidPrice = rawData.getString(59);

            if (!rawData.getString(60).isEmpty())
                model.askPrice = rawData.getString(60);

            if (!rawData.getString(61).isEmpty())
                model.bidQty = rawData.getString(61);

            if (!rawData.getString(62).isEmpty())
                model.askQty = rawData.getString(62);

            if (!rawData.getString(68).isEmpty())
                model.lastTradeTime = rawData.getString(68);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String seg = segment, exch, seg_id;

        // For NSE or BSE the bse flag picks the exchange and code (BSE 1, NSE 2); any other
        // segment keeps its own name, with code 5 for MCX and 3 otherwise.
        if (seg.equals("BSE") || seg.equals("NSE")) {
            if (bse) {
                exch = "BSE";
                seg_id = "1";
            } else {
                exch = "NSE";
                seg_id = "2";
            }
        } else {
            exch = seg;
            seg_id = seg.equals("MCX") ? "5" : "3";
        }

        model.exchange = exch;
        model.exchangeCode = seg_id;
        // Example: token 500325 on BSE gives "500325^1^" followed by segmentId.
        model.scripKey = model.token + "^" + model.exchangeCode + "^" + model.segmentId;
    }

    // any value but -2E7 is accepted, unparsable text counts as 0
    public final boolean isValidNumber(String value) {
        if (value == null)
            return false;
        double parsed;
        try {
            parsed = Double.parseDouble(value);
        } catch (Exception e) {
            e.printStackTrace();
            parsed = 0.0;
        }
        // The comparison is exact, so only a value that parses to exactly -20000000.0 is rejected.
        return parsed != -2E07;
    }

    /**
     * Prefixes "+" when the value parses to zero or more, and colours the text green only when
     * signHint is "+". The colour follows the hint, not the value: "3" becomes "+3", "-1.25" stays
     * as it is. Does nothing before the view exists or for empty text.
     */
    public final void setColoredText(int id, String signHint, String rawValue) {
        if (rootView == null) return;

        if (rawValue.isEmpty()) return;

        try {
            TextView target = rootView.findViewById(id);
            double parsed = 0;
            try {
                parsed = Double.parseDouble(rawValue);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            target.setText(parsed >= 0 ? ("+" + rawValue) : rawValue);
            target.setTextColor(signHint.equals("+") ? getResources().getColor(R.color.txtGrn) : getResources().getColor(R.color.txtRed));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Redraws the ladder and header for one side. A null array, or one of 45 elements or fewer,
     * falls back to buildLadder; a longer one has its five bid and five ask levels copied into the
     * slots that buildRows reads.
     */
    public void showDepth(Scrip activeStock, JSONArray levels) {
        if (levels == null)
            buildLadder(activeStock, levels);
        else {
            if (rootView == null) return;
            pendingRefresh = false;
            try {
                int i, k, j;

                if (levels.length() <= 45)
                    buildLadder(activeStock, levels);
                else {
                    String[] orderbook = new String[60];

                    // i runs 21, 24, 27, 30, 33 and j runs 36 to 48. Bid quantity and price land
                    // at 15/16 up to 27/28, and ask quantity and price at 30/31 up to 42/43; the
                    // third element of each level is not copied.
                    for (k = 0 + 15, i = 21, j = 36; i <= 35; i += 3, j += 3, k += 3) {
                        orderbook[k + 0] = levels.getString(i);
                        orderbook[k + 1] = levels.getString(i + 1);
                        orderbook[k + 15] = levels.getString(j);
                        orderbook[k + 16] = levels.getString(j + 1);
                    }

                    adapter.buildRows(orderbook);
                    adapter.notifyDataSetChanged();
                }

                // Element 14 is the printed price, replaced by 0.00 when isValidNumber rejects it;
                // element 15 is the colour hint, and elements 16 and 17 are the change and
                // percent.
                String prevTime = levels.getString(14);
                if (!isValidNumber(prevTime))
                    prevTime = "0.00";

                setColoredText(R.id.price, levels.getString(15), prevTime);
                setText5(R.id.percent, levels.getString(16) + " (" + levels.getString(17) + "%)");
                setText5(R.id.symbol, activeStock.symbol);
                // Either branch prints selectedExchange, since segment is printed only when the
                // two are equal.
                setText5(R.id.type, segment.equals(selectedExchange) ? segment : selectedExchange);

                if (segment.equals("BSE") || segment.equals("NSE")) //bse,nse check
                    setText5(R.id.type, selectedExchange);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a 65-field zero order book: token at index 4, then ten "0,0.00,0" triples from index
     * 15. Passed to buildRows, it prints prices from ltp and tickSize, and only rows printed as
     * "0.00" get a quantity, namely 0 on both sides. Arrays longer than 45 elements take the early
     * return below.
     */
    public final void buildLadder(Scrip activeStock, JSONArray levels) {
        StringBuilder orderbook1 = new StringBuilder();
        orderbook1.append("0,0,0,0,");
        orderbook1.append(activeStock == null ? "" : activeStock.token).append(",");
        orderbook1.append("0,0,0,0,0,0,0,0,0,0,");
        for (int i = 0; i < 10; i++)
            orderbook1.append("0,0.00,0,");
        orderbook1.append("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0");

        if (levels != null && levels.length() > 45) {
            int i = 0, k, j;
            String[] orderbook = new String[60];

            for (k = 0 + 15, i = 21, j = 36; i <= 35; i += 3, j += 3, k += 3) {
                try {
                    orderbook[k + 0] = levels.getString(i);
                    orderbook[k + 1] = levels.getString(i + 1);
                    orderbook[k + 15] = levels.getString(j);
                    orderbook[k + 16] = levels.getString(j + 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
            }
            return;
        }
        String[] orderbook = orderbook1.toString().split(",");

        // Skipped before the view exists; the adapter constructor has already filled the same
        // placeholder rows.
        if (rootView != null) {
            adapter.buildRows(orderbook);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Ignores null text, and looks the view up through dialog, so setupDialog must have run first.
     */
    public void setText5(int id, String txt) {
        if (txt == null)
            return;
        ((TextView) dialog.findViewById(id)).setText(txt);
    }

    /**
     * Fills the header from the scrip before any depth arrives. The colour hint is "+" unless
     * change starts with "-", and a null change counts as "-".
     */
    public final void bindQuote(Scrip s) {//to populate initial
        try {
            if (rootView == null) return;
            if (s == null) return;

            String ltp = s.ltp;
            setColoredText(R.id.price, s.change != null && !s.change.trim().startsWith("-") ? "+" : "-", ltp);
            setText5(R.id.percent, s.change + " (" + s.changePercent + "%)");
            setText5(R.id.symbol, s.symbol);
            setText5(R.id.type, s.exchange);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Holds 21 rows of price, bid quantity and ask quantity text. buildRows replaces every row,
     * and calling notifyDataSetChanged is left to the caller.
     */
    public class LadderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public int rowCount;
        public String[][] cells;

        public LadderAdapter() {
            rowCount = 0;
            cells = new String[21][];

            StringBuilder sb = new StringBuilder();
            sb.append("0,0,0,0,");
            sb.append(stock == null ? "" : stock.token).append(",");
            sb.append("0,0,0,0,0,0,0,0,0,0,");
            for (int i = 0; i < 10; i++)
                sb.append("0,0.00,0,");
            sb.append("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0");
            String[] q = sb.toString().split(",");

            buildRows(q);
        }

        /**
         * Maps each of the five bid and five ask price strings to its quantity; unparsable
         * quantity counts as 0 and a repeated price keeps the last one. It then prints 21 prices
         * around the active stock's ltp and fills a bid or ask cell only where a map key equals
         * the printed text exactly.
         */
        public final void buildRows(String[] q) {
            String ltp = getActiveStock().ltp;
            double basePrice = 0;
            try {
                basePrice = Double.parseDouble(ltp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            double spread = tickSize;
            Map<String, Integer> mapBuy = new HashMap<>();
            Map<String, Integer> mapSell = new HashMap<>();
            int i, j;

            for (i = 15, j = 30; i < 30; i += 3, j += 3) {
                String orderBookPrice = q[i + 1];
                String orderBookQty = q[i];
                int qty;
                try {
                    qty = Integer.parseInt(orderBookQty);
                } catch (Exception e) {
                    e.printStackTrace();
                    qty = 0;
                }
                mapBuy.put(orderBookPrice, qty);

                orderBookPrice = q[j + 1];
                orderBookQty = q[j];
                try {
                    qty = Integer.parseInt(orderBookQty);
                } catch (Exception e) {
                    e.printStackTrace();
                    qty = 0;
                }
                mapSell.put(orderBookPrice, qty);
            }

            rowCount = 0;
            // Rows 0 to 9 sit below the base price, row 10 is the base and rows 11 to 20 sit
            // above. With ltp 100 and step 0.05, row 0 is 99.50, row 10 is 100.00 and row 20 is
            // 100.50.
            for (i = 0; i < 21; i++, rowCount++) {
                cells[rowCount] = new String[3];
                if (i < 10) {
                    cells[rowCount][0] = String.format("%." + decimals + "f", basePrice - (10 - i) * spread);
                } else if (i > 10) {
                    cells[rowCount][0] = String.format("%." + decimals + "f", basePrice + (i - 10) * spread);
                } else {
                    cells[rowCount][0] = String.format("%." + decimals + "f", basePrice);
                }

                // Matching is by string, so a level sent as "100.5" would not match a row printed
                // "100.50"; cells left null show empty.
                if (mapBuy.containsKey(cells[rowCount][0]))
                    cells[rowCount][1] = "" + mapBuy.get(cells[rowCount][0]);
                if (mapSell.containsKey(cells[i][0]))
                    cells[rowCount][2] = "" + mapSell.get(cells[rowCount][0]);
            }
        }

        public class LadderHolder extends RecyclerView.ViewHolder {
            public TextView bidView, askView, priceView;
            public View lineView;

            public LadderHolder(View itemView) {
                super(itemView);
                bidView = itemView.findViewById(R.id.bid);
                askView = itemView.findViewById(R.id.ask);
                priceView = itemView.findViewById(R.id.priceRange);
                lineView = itemView.findViewById(R.id.line);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LadderHolder(LayoutInflater.from(context).inflate(R.layout.heat_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LadderHolder h = (LadderHolder) holder;

            // A null quantity cell shows empty text on the plain background; a filled one gets the
            // highlighted drawable.
            h.priceView.setText(cells[position][0]);

            if (cells[position][1] == null) {
                h.bidView.setText("");
                applyBackground(h.bidView, R.drawable.draw_grn_normal);
            } else {
                h.bidView.setText(cells[position][1]);
                applyBackground(h.bidView, R.drawable.draw_grn_qty);
            }
            if (cells[position][2] == null) {
                h.askView.setText("");
                applyBackground(h.askView, R.drawable.draw_red_normal);
            } else {
                h.askView.setText(cells[position][2]);
                applyBackground(h.askView, R.drawable.draw_red_qty);
            }

            // Row 10 is the base-price row, so only it gets the divider line and the yellow
            // highlight.
            if (position == 10) {
                h.lineView.setVisibility(View.VISIBLE);
                applyBackground(h.priceView, R.drawable.draw_yellow);
                h.priceView.setTextColor(getResources().getColor(R.color.tBlk));
            } else {
                h.lineView.setVisibility(View.GONE);
                applyBackground(h.priceView, R.drawable.draw_black);
                h.priceView.setTextColor(getResources().getColor(R.color.white_bg));
            }

            // Works on a copy, so the sheet's own scrip is not changed. The copy carries the
            // converted tick size as text and the row's printed price before it goes to the
            // listener, which must be set before any tap. The sheet then closes.
            h.bidView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Scrip copy = new Scrip();
                    Scrip activeStock = getActiveStock();
                    copy.copyFrom(activeStock);
                    copy.tickSize = tickSize + "";
                    copy.price = h.priceView.getText().toString();
                    ((OrderCallback) listener).placeOrder(copy, getActiveDepth(), true, cells[position][2]);
                    dismiss();
                }
            });
            // Same as the bid tap, with the buy flag false.
            h.askView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Scrip copy = new Scrip();
                    Scrip activeStock = getActiveStock();
                    copy.copyFrom(activeStock);
                    copy.tickSize = tickSize + "";
                    copy.price = h.priceView.getText().toString();
                    ((OrderCallback) listener).placeOrder(copy, getActiveDepth(), false, cells[position][2]);
                    dismiss();
                }
            });

        }

        /**
         * Saves the padding and restores it after the background change, because setting a
         * drawable background can replace the view's padding with the drawable's own.
         */
        public final void applyBackground(TextView view, int drawableRes) {
            int left = view.getPaddingLeft(), top = view.getPaddingTop(), right = view.getPaddingRight(), bottom = view.getPaddingBottom();
            view.setBackgroundResource(drawableRes);
            view.setPadding(left, top, right, bottom);
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }
    }

    /**
     * Stretches the sheet container to full height and, on tablets, opens it fully expanded. Any
     * failure, such as a missing sheet view, is only logged.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            final Dialog d = getDialog();
            View bottomSheetInternal = d.findViewById(R.id.design_bottom_sheet);
            bottomSheetInternal.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            if (MainActivityTab.isTablet) {
                BottomSheetDialog dialog = (BottomSheetDialog) d;
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheetInternal);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Also closes the host's loading dialog when one was set.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * Optional progress dialog from the host, closed together with this sheet.
     */
    public Dismissible loadingDialog;

    @Override
    public void onDestroy() {
        super.onDestroy();
        tickSize = 0;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // nothing to do on cancel
    }
}
