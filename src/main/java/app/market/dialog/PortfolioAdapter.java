package app.market.dialog;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Holding;
import app.model.LogEntry;
import app.model.LoginData;
import app.model.MarketDepth;
import app.model.OrderCache;
import app.model.OrderRecord2;
import app.model.OrderRow;
import app.model.PositionRow;
import app.model.Scrip;
import app.model.StockHolding;
import app.model.TradeBookRow;
import app.model.TradeRow;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Adapter for the trade book, trade, order, journal, holding, position and margin lists.
 * The view type given to the constructor selects the row layout, the binding and the click action.
 */
public class PortfolioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Label for the summed position profit. It is set through setTotalView and written by
     * updateTotal, which skips it while it is null.
     */
    public TextView totalView;
    /**
     * Quotes keyed by instrument token. Every lookup checks this map before quotesByToken, so a
     * token present in both takes its prices from here.
     */
    public HashMap<String, Scrip> holdingsByToken;
    /**
     * Second quote source keyed by token, consulted only when holdingsByToken has no entry for the
     * token.
     */
    public HashMap<String, MarketDepth> quotesByToken;
    public final Context context;
    public final LayoutInflater inflater;
    /**
     * Row objects whose class must match viewType: TradeBookRow for 0, TradeRow for 1, OrderRow
     * for 2, LogEntry for 3, StockHolding for 4, PositionRow for 5 and OrderRecord2 for 6. A
     * mismatch throws ClassCastException in the casts below.
     */
    public ArrayList<?> items = null;
    public ProgressBar progressBar;
    /**
     * progressValue is drawn on the progress bar of the row at selectedPosition when that row is
     * bound. Every other holding row is reset to 0, and the starting -1 matches no row.
     */
    public int progressValue = 0;
    public int selectedPosition = -1;
    public Handler handler;
    /**
     * mode changes the position formulas: 1 matters in computeSummaryAndPL and 2 in binding.
     * viewType picks the list kind, 0 to 6.
     */
    public int mode, viewType;
    /**
     * Supplies average buy prices for holdings, looked up by stock name. While it is null, every
     * holding's percent and average stay 0.
     */
    public OrderCache holdingsSummary;
    public ItemActionListener listener;
    public Runnable updateRunnable;

    /**
     * Sets state in an order the later steps rely on. viewType and items must be in place before
     * getItemCount drives the empty view and the precompute loop, and quotesByToken must be set
     * before computeSummaryAndPL reads it.
     */
    public PortfolioAdapter(int viewType, Context context, ArrayList<?> items, HashMap<String, Scrip> holdingsByToken, View emptyView, int mode) {
        this.mode = mode;
        this.viewType = viewType;
        this.holdingsByToken = holdingsByToken;
        this.items = items;
        // Quotes come from whichever activity is running, so context must be a MainActivityTab
        // when isTablet is set and a MainActivity otherwise. The map is held by reference, so
        // updates made to it there show at the next bind.
        if (MainActivityTab.isTablet) {
            this.quotesByToken = ((MainActivityTab) context).depthMap;
        } else {
            this.quotesByToken = ((MainActivity) context).depthMap;
        }
        float density = context.getResources().getDisplayMetrics().density;
        this.context = context;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The empty view shows only while the counted rows are fewer than one. For the types that
        // drop the last element, a one-element list therefore still shows it.
        emptyView.setVisibility(getItemCount() < 1 ? View.VISIBLE : View.GONE);
        // The no-argument Handler binds to the looper of the thread running the constructor.
        handler = new Handler();

        // Holdings and positions need their profit fields filled before the first bind, because
        // binding and updateTotal only read them.
        if (viewType == 4 || viewType == 5) {
            for (int i = 0; i < getItemCount(); ++i) {
                computeSummaryAndPL(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Journal, order and margin lists count every element. The other types count one fewer, so
        // their last element is never bound, summed or computed. An empty list in those types
        // gives -1, so loops over getItemCount do nothing.
        return this.viewType == 2 || this.viewType == 3 || this.viewType == 6 ? this.items.size() : this.items.size() - 1;
    }

    /**
     * The view is cast to TextView, so any other view class throws ClassCastException. The current
     * total is shown at once.
     */
    public void setTotalView(View totalView) {
        this.totalView = (TextView) totalView;
        this.updateTotal();
    }

    /**
     * Sums the amount that computeSummaryAndPL stored on each counted row, casting each row to
     * PositionRow, so it fits only position lists after that has run. Example: amounts 55.0 and
     * -80.0 give "₹ -25.00" in red. A total of zero counts as non-negative and shows green.
     */
    public final void updateTotal() {
        double total = 0.0;
        for (int i = 0; i < this.getItemCount(); ++i) {
            total += ((PositionRow) this.items.get(i)).amount;
        }
        if (this.totalView != null) {
            this.totalView.setText("₹ " + String.format("%.2f", total) + "");
            if (total < 0.0) {
                this.totalView.setTextColor(this.context.getResources().getColor(R.color.txtRed));
            } else {
                this.totalView.setTextColor(this.context.getResources().getColor(R.color.txtGrn));
            }
        }
    }

    /**
     * Fills the derived profit fields of one row in place: the amount for positions, and four
     * StockHolding fields for holdings. Other view types do nothing. Prices come from
     * holdingsByToken first, then quotesByToken.
     */
    public final void computeSummaryAndPL(int i) {

        if (this.viewType == 5) {// profit and loss of position
            PositionRow row = (PositionRow) this.items.get(i);
            // The previous close defaults to "0.00", and an empty close from either map is also
            // treated as zero.
            String prevClose = "0.00";
            if (holdingsByToken.containsKey(row.select)) {
                Scrip scrip = holdingsByToken.get(row.select);
                prevClose = scrip.close;
            } else if (quotesByToken.containsKey(row.select)) {
                MarketDepth depth = quotesByToken.get(row.select);
                prevClose = depth.close;
            }
            prevClose = prevClose.isEmpty() ? "0.00" : prevClose;
            double price = toDouble(prevClose);
            // A zero close falls back to the row's cmp.
            if (price == 0.0)
                price = toDouble(row.cmp);
            // Segment "4" rows are scaled by 1000 and MCX rows by their market lot. That lot is
            // parsed without a guard, so a non-numeric lot throws out of this method and out of
            // the constructor loop.
            int multiplier;
            if (row.segment.equals("4")) {
                multiplier = 1000;
            } else {
                multiplier = 1;
            }
            int lot;
            if (row.exchange.equals("MCX")) {
                lot = Integer.parseInt(row.marketLot);
            } else {
                lot = 1;
            }
            double pnl;
            // In mode 1 with any bought or sold quantity, only the movement since brought-forward
            // counts. Example: close 100, cfQty 15, bfQty 5, cfValue 1400 and bfValue 480, with
            // both scales at 1, give 100*10 - 920 = 80.
            if (mode == 1 && (toInt(row.buyQty) != 0 || toInt(row.sellQty) != 0)) {
                int netQty = toInt(row.cfQty) - toInt(row.bfQty);
                double netValue = toDouble(row.cfValue) - toDouble(row.bfValue);
                pnl = (price * (double) netQty) * multiplier * lot - netValue;
            } else {
                double quantity = (double) (toInt(row.cfQty) * lot * multiplier);
                pnl = price * quantity - toDouble(row.cfValue);
            }
            // A flat row, whose cfQty parses to zero, reports the row's own profitLoss unchanged.
            if (toDouble(row.cfQty) == 0.0) pnl = toDouble(row.profitLoss);
            double[] profitLoss = {pnl, pnl - toDouble(row.profitLoss)};
            // This amount is what updateTotal sums and what the position row displays with four
            // decimals.
            row.amount = profitLoss[0];
        } else if (this.viewType == 4) {// profit and loss of holding
            double avgPrice = 0.0, invested = 0.0, profit = 0.0, percent;
            StockHolding holding = (StockHolding) this.items.get(i);
            // Starts from the holding's own currValue and replaces it when a quote exists. The
            // quantity stays 0 if netAvailable does not parse.
            String currentValue = holding.currValue;
            int quantity = 0;
            try {
                quantity = toInt(holding.netAvailable);
            } catch (Exception e) {
            }
            if (holdingsByToken.containsKey(holding.token)) {
                Scrip scrip = holdingsByToken.get(holding.token);
                // The current value is close times quantity: a close of 150 and 20 shares give
                // "3000.0".
                currentValue = toDouble(scrip.close) * quantity + "";
            } else if (quotesByToken.containsKey(holding.token)) {
                MarketDepth depth = quotesByToken.get(holding.token);
                currentValue = toDouble(depth.close) * quantity + "";
            }

            // avgPrice is read from the tradeId of the trade stored under the stock name. Example:
            // avgPrice 120 and 20 shares invest 2400, and against 3000 that is a profit of 600, or
            // 25 percent. A zero average leaves profit and invested at 0.
            if (holdingsSummary != null && holdingsSummary.trades != null && holdingsSummary.trades.containsKey(holding.stockName)) {
                try {
                    avgPrice = toDouble(holdingsSummary.trades.get(holding.stockName).tradeId);
                    if (avgPrice == 0.0) {
                        percent = 0.0;
                    } else {
                        invested = avgPrice * (double) toInt(holding.netAvailable);
                        profit = toDouble(currentValue) - invested;
                        percent = profit / invested * 100.0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    percent = 0.0;
                }
            } else {
                percent = 0.0;
            }

            // value holds the profit, availableAmount the percent, price the average and
            // sellAmount the invested amount. The holding binding and computeSummary read them
            // under these names.
            holding.value = profit;
            holding.availableAmount = percent;
            holding.price = avgPrice;
            holding.sellAmount = invested;
        }

    }

    /**
     * Totals the holding list into six figures on the listener's fragment. It must run after
     * computeSummaryAndPL has filled each holding, and only with an OrdersFragmentSearchListener
     * set. For each counted holding, the first map with a quote wins; with no quote, its stored
     * currValue is used.
     */
    public void computeSummary() {
        double invested = 0, current = 0, todPl = 0, todPer, costs = 0, tPL = 0, tPLPer;
        for (int i = 0; i < this.getItemCount(); ++i) {
            StockHolding holding = (StockHolding) this.items.get(i);
            try {
                // Day figures use every quoted holding, but the invested, current and total profit
                // sums take only holdings with a nonzero average (price). Example: ltp 155, close
                // 150 and 20 shares add 3100 to costs and 100 to day profit, about 3.23 percent.
                Scrip scrip = this.holdingsByToken.get(holding.token);
                if (scrip != null) {
                    int netQty = toInt(holding.netAvailable);
                    costs += toDouble(scrip.ltp) * netQty;
                    todPl += (toDouble(scrip.ltp) - toDouble(scrip.close)) * netQty;
                    if (holding.price != 0.0) {
                        current += (toDouble(scrip.close) * netQty);
                        tPL += holding.value;
                        invested += holding.sellAmount;
                    }
                    // continue keeps a token found in both maps from being counted twice.
                    continue;
                }
                MarketDepth depth = this.quotesByToken.get(holding.token);
                if (depth != null) {
                    int netQty = toInt(holding.netAvailable);
                    costs += toDouble(depth.ltp) * netQty;
                    todPl += (toDouble(depth.ltp) - toDouble(depth.close)) * netQty;
                    if (holding.price != 0.0) {
                        current += (toDouble(depth.close) * netQty);
                        tPL += holding.value;
                        invested += holding.sellAmount;
                    }
                    continue;
                }
                // Unquoted holdings add nothing to the day figures and are skipped entirely when
                // they have no average.
                if (holding.price == 0.0)
                    continue;
                current += toDouble(holding.currValue);
                tPL += holding.value;
                invested += holding.sellAmount;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each percentage falls back to 0 when its amount is zero, total percent also when
        // invested is zero and day percent when costs is zero. Day percent is measured against
        // costs, the last-traded value of the quoted holdings.
        tPLPer = (tPL != 0 && invested != 0) ? ((tPL / invested) * 100) : 0;
        todPer = (todPl != 0 && costs != 0) ? (todPl / costs) * 100 : 0;
        OrdersFragmentSearchListener presenter = (OrdersFragmentSearchListener) listener;
        presenter.fragment.setAmountText(R.id.invested, invested, false);
        presenter.fragment.setAmountText(R.id.current, current, false);
        presenter.fragment.setAmountText(R.id.totalHolding, tPL, true);
        presenter.fragment.setAmountText(R.id.toPLpercent, tPLPer, true);
        presenter.fragment.setAmountText(R.id.tod_pl, todPl, true);
        presenter.fragment.setAmountText(R.id.tod_per, todPer, true);
    }

    // every row has its own view type, so each holder knows the position it was created for
    @Override
    public int getItemViewType(int pos) {
        return pos;
    }

    /**
     * Each branch casts the holder and the row to the classes its viewType needs. The whole body
     * sits in one try, so any exception, including an arithmetic one from a zero divisor, stops
     * binding that row and leaves the fields already set in place.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            int viewType = this.viewType;
            // Types 0 to 2 share one layout. Each branch only gathers eight strings, which the
            // common code below writes.
            if (viewType < 3) {
                TradeViewHolder itemHolder = (TradeViewHolder) holder;
                String symbolText = "--";
                String topText, middleText, bottomLeftText, priceText, typeText, orderTypeText, otypeText, timeText;
                if (viewType == 0) {// BOOK
                    TradeBookRow itemRow = (TradeBookRow) this.items.get(position);
                    topText = itemRow.getBuySell().toUpperCase();
                    middleText = itemRow.getSymbol();
                    // Pending and total quantities are shown in units of the version number, with
                    // integer division. Example: pending 50, quantity 100 and version 25 show " 2
                    // / 4 ". A zero or non-numeric version throws ArithmeticException.
                    bottomLeftText = " " + toInt(itemRow.getPendingQuantity()) / toInt(itemRow.getVersion()) + " / " + toInt(itemRow.getQuantity()) / toInt(itemRow.getVersion()) + " ";
                    priceText = "\u20B9 " + itemRow.getPrice();
                    typeText = itemRow.getIntraCnc();
                    // The book row's market value is the token key for the live price. "--" shows
                    // when neither map has it.
                    if (holdingsByToken.containsKey(itemRow.getMarket())) {
                        symbolText = holdingsByToken.get(itemRow.getMarket()).ltp;
                    } else if (quotesByToken.containsKey(itemRow.getMarket())) {
                        symbolText = quotesByToken.get(itemRow.getMarket()).ltp;
                    }
                    itemHolder.percentText.setText(symbolText);
                    orderTypeText = itemRow.getExchange();
                    otypeText = itemRow.getBook();
                    // A positive trigger price is appended to the book text, so book B with
                    // trigger 101.5 reads "B (101.5)". A non-numeric trigger throws here.
                    if (Double.parseDouble(itemRow.getTriggerPrice()) > 0)
                        otypeText = otypeText + " (" + itemRow.getTriggerPrice() + ")";
                    timeText = itemRow.getEntryDateTime();

                } else if (viewType == 1) {// TRADE
                    TradeRow itemRow = (TradeRow) this.items.get(position);
                    topText = itemRow.getBuySell().toUpperCase();
                    middleText = itemRow.getSymbol();
                    // The quantity is divided by the row's format value with integer division, as
                    // in the book branch.
                    bottomLeftText = context.getString(R.string.qty) + " " + toInt(itemRow.getQuantity()) / toInt(itemRow.getFormat());
                    priceText = "\u20B9 " + itemRow.getPrice();
                    typeText = itemRow.getIntraCnc();
                    orderTypeText = itemRow.getExchange();
                    otypeText = context.getResources().getString(R.string.limitu);
                    timeText = itemRow.getTime();

                } else {
                    OrderRow o = (OrderRow) this.items.get(position);
                    topText = o.getBuySell().toUpperCase();
                    middleText = o.getSymbol();
                    bottomLeftText = context.getString(R.string.qty) + " " + o.getVolume();
                    // Order prices are shown as given, with no rupee sign.
                    priceText = o.getPrice();
                    typeText = o.getIntraCnc();
                    orderTypeText = o.getExchange();
                    otypeText = context.getResources().getString(R.string.limitu);
                    timeText = o.getTime();
                    itemHolder.activeText.setText(o.getActivity());
                }

                SpannableString spannable = new SpannableString(priceText);
                // The digits after the first dot are drawn at 13dp, so "₹ 123.45" shrinks "45".
                // With no dot, indexOf gives -1, so the span starts at 0 and covers the whole
                // text.
                spannable.setSpan(new AbsoluteSizeSpan(13, true), priceText.indexOf(".") + 1, priceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                itemHolder.singleText.setText(topText);
                itemHolder.symbolText.setText(middleText);
                itemHolder.orderSizeText.setText(bottomLeftText);
                itemHolder.valueText.setText(spannable);
                itemHolder.typeText.setText(typeText);
                itemHolder.orderTypeText.setText(orderTypeText);
                itemHolder.otypeText.setText(otypeText);
                itemHolder.timeText.setText(timeText);
                return;
            } else if (viewType == 3) {
                // Journal rows show title, description and timestamp in the source, message and
                // time views.
                JournalViewHolder journalViewHolder = (JournalViewHolder) holder;
                LogEntry d = (LogEntry) this.items.get(position);
                journalViewHolder.sourceText.setText(d.getTitle());
                journalViewHolder.messageText.setText(d.getDescription());
                journalViewHolder.timeText.setText(d.getTimestamp());
                int t;
                // A count of 1 colours the entry red and counts above 1 colour it green; zero or
                // below keeps the layout's colours. Each position has its own view type, so a
                // coloured holder is never rebound to another entry.
                if (d.getCount() > 0) {
                    if (d.getCount() == 1) {
                        t = context.getResources().getColor(R.color.redRnd);
                    } else {
                        t = context.getResources().getColor(R.color.greenRnd);
                    }
                    journalViewHolder.sourceText.setTextColor(t);
                    journalViewHolder.messageText.setTextColor(t);
                    journalViewHolder.timeText.setTextColor(t);
                }
                return;
            }
            HoldingViewHolder holdingHolder = (HoldingViewHolder) holder;
            Scrip scrip;
            MarketDepth depth;
            if (viewType == 4) {// holding
                StockHolding sh = (StockHolding) this.items.get(position);
                String ltpChangeText = "0.00";
                int netAvail = 0;
                try {
                    // The shown quantity is net available in lots. A lot size of zero or bad text
                    // throws inside this try and leaves 0.
                    netAvail = toInt(sh.getNetAvailable()) / toInt(sh.getLotSize());
                } catch (Exception e) {
                }
                holdingHolder.qtyText.setText("" + netAvail);
                holdingHolder.qtyText.setTextColor(context.getResources().getColor(R.color.tClr1));
                holdingHolder.symbolText.setText(sh.getStockName());
                holdingHolder.avgPriceText.setText(sh.getCurrValue());
                holdingHolder.typeText.setText(sh.getStockType());
                String ltpText = sh.getCmp();

                String valueText = sh.getCurrValue();
                // valueText is the market value at the live ltp: 20 lots at an ltp of 155 give
                // "3100.0", shown as "₹ 3100.00". Without a quote, the row's currValue is shown.
                if (this.holdingsByToken.containsKey(sh.getToken())) {
                    scrip = this.holdingsByToken.get(sh.getToken());
                    ltpText = scrip.ltp;
                    ltpChangeText = scrip.changePercent;
                    valueText = (netAvail * toDouble(scrip.ltp)) + "";
                } else if (this.quotesByToken.containsKey(sh.getToken())) {
                    depth = this.quotesByToken.get(sh.getToken());
                    ltpText = depth.ltp;
                    ltpChangeText = depth.changePercent;
                    valueText = (netAvail * toDouble(depth.ltp)) + "";
                }
                setFormattedValue(holdingHolder.valueText, 2, valueText);
                // The ltp is reformatted to two decimals. The change percent is shown as given, in
                // parentheses.
                holdingHolder.ltpText.setText(String.format("%.2f", toDouble(ltpText)));
                holdingHolder.ltpChangeText.setText("(" + ltpChangeText + "%)");
                double cv = sh.getPrice();
                double av = sh.getAvailableAmount();
                double sv = sh.getSellAmount();
                double v = sh.getValue();
                holdingHolder.avgPriceText.setText(String.format("%.2f", cv));
                holdingHolder.priceText.setText(String.format("%.2f", sv));
                // This call only sets the green or red colour from the sign of the percent; the
                // next line replaces its text with profit and percent.
                setFormattedValue(holdingHolder.percentText, 2, av + "");
                holdingHolder.percentText.setText("\u20B9 " + String.format("%.2f", v) + " (" + String.format("%.2f", av) + "%)");
                // The selected row's progress bar is stored in progressBar and shows
                // progressValue. Every other holding row is reset to 0.
                if (selectedPosition == position) {
                    progressBar = holdingHolder.progressBar;
                    progressBar.setProgress(progressValue);
                } else {
                    holdingHolder.progressBar.setProgress(0);
                }

                return;
            }
            if (viewType == 5) {// position
                PositionRow row = (PositionRow) this.items.get(position);
                int lotSize = 1;
                int netQty;
                boolean positive;
                try {
                    // Market "3" and "4" rows count single units; others divide cfQty by the
                    // market lot, so cfQty 150 with a lot of 50 shows 3. A zero or bad lot throws
                    // here and shows 0 in red.
                    if (!row.getMarket().equals("3") && !row.getMarket().equals("4")) {
                        lotSize = toInt(row.getMarketLot());
                    }
                    netQty = toInt(row.getCfQty()) / lotSize;
                    positive = netQty >= 0;
                } catch (Exception e) {
                    netQty = 0;
                    positive = false;
                }
                holdingHolder.qtyText.setText("" + netQty);
                if (positive) {
                    holdingHolder.qtyText.setTextColor(context.getResources().getColor(R.color.txtClr));
                } else {
                    holdingHolder.qtyText.setTextColor(context.getResources().getColor(R.color.txtRed));
                }
                holdingHolder.symbolText.setText(row.getSymbol());
                holdingHolder.avgTxtText.setText(row.getExchange());

                String liveLtp = "0.00", changePercent = "0.00";
                if (holdingsByToken.containsKey(row.getSelect())) {
                    scrip = holdingsByToken.get(row.getSelect());
                    liveLtp = scrip.ltp;
                    changePercent = scrip.changePercent;
                } else if (quotesByToken.containsKey(row.getSelect())) {
                    depth = quotesByToken.get(row.getSelect());
                    liveLtp = depth.ltp;
                    changePercent = depth.changePercent;
                }
                // Empty quote text falls back to "0.00", so an empty quote shows and parses as
                // zero.
                liveLtp = liveLtp.isEmpty() ? "0.00" : liveLtp;
                changePercent = changePercent.isEmpty() ? "0.00" : changePercent;
                holdingHolder.ltpText.setText(liveLtp);
                holdingHolder.ltpChangeText.setText("(" + changePercent + "%)");
                // Shows the amount computed in computeSummaryAndPL with four decimals, coloured by
                // sign.
                setFormattedValue(holdingHolder.valueText, 4, "" + row.getAmount());

                // Every mode other than 2 shows the product ("Intra" shown as "MIS") and the
                // average buy and sell prices, and hides the profit views. Mode 2 swaps these
                // views and computes profit from the row's metrics.
                if (mode != 2) {
                    holdingHolder.percentText.setVisibility(View.GONE);
                    ((FrameLayout) holdingHolder.orderTypeText.getParent()).setVisibility(View.VISIBLE);
                    holdingHolder.avgPriceText.setVisibility(View.GONE);
                    holdingHolder.typeText.setVisibility(View.GONE);
                    holdingHolder.avgPlText.setVisibility(View.GONE);
                    holdingHolder.cpText.setVisibility(View.GONE);
                    holdingHolder.price1Text.setVisibility(View.VISIBLE);
                    holdingHolder.avg1Text.setVisibility(View.VISIBLE);
                    holdingHolder.avg2Text.setText(context.getResources().getString(R.string.avgPe2));
                    holdingHolder.orderTypeText.setText(!row.getIntraCnc().equals("Intra") ? row.getIntraCnc() : "MIS");
                    try {
                        holdingHolder.price1Text.setText("\u20B9 " + row.getAvgBuyPrice());
                        holdingHolder.priceText.setText("\u20B9 " + row.getAvgSellPrice());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                holdingHolder.percentText.setVisibility(View.VISIBLE);
                holdingHolder.avgPriceText.setVisibility(View.VISIBLE);
                ((FrameLayout) holdingHolder.orderTypeText.getParent()).setVisibility(View.GONE);
                holdingHolder.typeText.setText(!row.getIntraCnc().equals("Intra") ? row.getIntraCnc() : "MIS");
                holdingHolder.avg2Text.setText(context.getResources().getString(R.string.invest_sh));
                holdingHolder.typeText.setVisibility(View.VISIBLE);
                holdingHolder.cpText.setVisibility(View.VISIBLE);
                holdingHolder.avgPlText.setVisibility(View.VISIBLE);
                holdingHolder.price1Text.setVisibility(View.GONE);
                holdingHolder.avg1Text.setVisibility(View.GONE);
                Holding metrics = row.getMetrics();
                // MCX amounts are divided by the market lot, or by 1 when the lot does not parse.
                double multiplier = row.getExchange().equals("MCX") ? toIntOrOne(row.getMarketLot()) : 1.0;
                double bfQty = toDouble(row.getBfQty());
                double ltpValue = Double.parseDouble(liveLtp);
                double totalValue, profit;
                // metrics.amount over bfQty is the average price. For side "SELL", profit is
                // totalValue plus ltp times bfQty; otherwise it is ltp times bfQty minus
                // totalValue. Example for a buy: amount 1000, bfQty 10 and ltp 105 give an average
                // of 100 and a profit of 50. A cfQty of zero gives profit 0.
                if (metrics != null) {
                    totalValue = toDouble(metrics.amount) / multiplier;
                    if (metrics.side.equals("SELL")) {
                        Double.parseDouble(row.getAvgBuyPrice());
                        Double.parseDouble(row.getCfQty());
                        if (row.getExchange().equals("MCX"))
                            toIntOrOne(row.getMarketLot());
                        if (Double.parseDouble(row.getCfQty()) != 0) {
                            profit = ((totalValue / bfQty) + ltpValue) * bfQty;
                        } else {
                            profit = 0.0;
                        }
                    } else {
                        Double.parseDouble(row.getBfQty());
                        Double.parseDouble(row.getAvgSellPrice());
                        Double.parseDouble(row.getCfQty());
                        if (row.getExchange().equals("MCX"))
                            toIntOrOne(row.getMarketLot());
                        profit = Double.parseDouble(row.getCfQty()) != 0
                                ? (ltpValue - (totalValue / bfQty)) * bfQty : 0.0;
                    }
                } else {
                    // With no metrics, total and profit are 0, so the average is 0 over bfQty.
                    profit = 0.0;
                    totalValue = 0.0;
                }
                // A bfQty of zero makes avgPrice NaN or infinite rather than throwing. Invested is
                // net lots times average times lot size: 10 lots of 1 at 100 is 1000, so a profit
                // of 50 is 5 percent.
                double avgPrice = totalValue / bfQty;
                double invested = (netQty * avgPrice) * lotSize;
                double percent = invested != 0.0 ? profit / invested * 100.0 : 0.0;
                setFormattedValue(holdingHolder.percentText, 2, "" + profit);
                holdingHolder.percentText.setText(String.format("%.2f", profit) + " (" + String.format("%.2f", percent) + "%)");
                holdingHolder.avgPriceText.setText(String.format("%.2f", avgPrice));
                holdingHolder.priceText.setText(String.format("%.2f", invested));
                return;
            }
            // Any viewType above 6 binds nothing.
            if (viewType != 6) {
                return;
            }
            OrderRecord2 orderRow = (OrderRecord2) this.items.get(position);
            holdingHolder.qtyText.setText(orderRow.getExchange());
            holdingHolder.orderTypeText.setText(orderRow.getIntraCnc());
            holdingHolder.symbolText.setText(orderRow.getSymbol());
            // The cent digits shrink only when the deposit text has a dot; otherwise plain text is
            // set.
            String str = "\u20B9 " + orderRow.getDepositUsed();
            SpannableString spannable = new SpannableString(str);
            spannable.setSpan(new AbsoluteSizeSpan(13, true), str.indexOf(".") + 1, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (str.indexOf(".") != -1)
                holdingHolder.valueText.setText(spannable);
            else
                holdingHolder.valueText.setText("\u20B9 " + orderRow.getDepositUsed());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int newView) {
        if (viewType < 3) {
            return new TradeViewHolder(inflater.inflate(R.layout.trade_item, viewGroup, false), newView);
        }
        if (viewType == 3) {
            return new JournalViewHolder(this.inflater.inflate(R.layout.journal_item, viewGroup, false));
        }
        return new HoldingViewHolder(inflater.inflate(R.layout.holding_item, viewGroup, false), newView);
    }

    /**
     * Returns 0.0 for null or non-numeric text after printing the stack trace, so bad data shows
     * as zero instead of failing.
     */
    public Double toDouble(String val) {
        try {
            return Double.parseDouble(val);
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    /**
     * Works the same for whole numbers. Decimal text such as "10.5" also gives 0.
     */
    public final int toInt(String val) {
        try {
            return Integer.parseInt(val);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Falls back to 1 instead of 0, so a bad lot leaves MCX amounts unscaled rather than dividing
     * by zero. A literal "0" still parses to 0.
     */
    public final int toIntOrOne(String val) {
        try {
            return Integer.parseInt(val);
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * The only callback. Click handlers and computeSummary cast the listener to
     * OrdersFragmentSearchListener to reach its fragment beyond this method.
     */
    public interface ItemActionListener {
        void applySearch(String query);
    }

    public class TradeViewHolder extends RecyclerView.ViewHolder {
        public TextView activeText;
        public View divider1, divider2;
        public TextView typeText;
        public TextView otypeText;
        public TextView orderSizeText;
        public TextView symbolText, orderTypeText, timeText, singleText, valueText, percentText;

        /**
         * position is fixed at creation, and the click handlers read the item at that index in the
         * current items list.
         */
        public TradeViewHolder(View root, int position) {
            super(root);
            singleText = root.findViewById(R.id.single);
            valueText = root.findViewById(R.id.value);
            timeText = root.findViewById(R.id.time);
            symbolText = root.findViewById(R.id.symbol);
            typeText = root.findViewById(R.id.type);
            orderSizeText = root.findViewById(R.id.order_size);
            orderTypeText = root.findViewById(R.id.order_type);
            otypeText = root.findViewById(R.id.otype);
            percentText = root.findViewById(R.id.percent);
            divider1 = root.findViewById(R.id.div1);
            divider2 = root.findViewById(R.id.div2);
            ImageView img = root.findViewById(R.id.img);
            activeText = root.findViewById(R.id.active);
            // Book and trade rows get a History label that searches by order number: the exchange
            // order number for book rows and the order number for trade rows.
            if (viewType <= 1) {
                activeText.setText("  " + context.getResources().getString(R.string.history) + "  ");
                activeText.setOnClickListener(new View.OnClickListener() {// History
                    @Override
                    public void onClick(View view) {
                        String orderNo;
                        if (viewType == 0)
                            orderNo = ((TradeBookRow) items.get(position)).exchangeOrderNo;
                        else
                            orderNo = ((TradeRow) items.get(position)).orderNo;
                        ((OrdersFragmentSearchListener) listener).applySearch(orderNo);
                    }
                });
            }
            if (viewType < 3) {// symbol
                root.findViewById(R.id.cover).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The book sheet opens only while the fragment's mode is 0. The detail
                        // fragment is configured and asked for quotes before it is shown.
                        if (viewType == 0) {// Book
                            TradeBookRow entry = (TradeBookRow) items.get(position);
                            OrdersFragmentSearchListener presenter = (OrdersFragmentSearchListener) listener;
                            if (presenter.fragment.mode == 0) {
                                OrderFragment.ordersChanged = false;
                                presenter.fragment.detailPanel = new QuoteDetailFragment();
                                ((QuoteDetailFragment) presenter.fragment.detailPanel).presenter = presenter.fragment.hostListener;
                                ((QuoteDetailFragment) presenter.fragment.detailPanel).orderInfo = entry;
                                ((QuoteDetailFragment) presenter.fragment.detailPanel).mode = 0;
                                ((QuoteDetailFragment) presenter.fragment.detailPanel).requestQuotes();
                                ((QuoteDetailFragment) presenter.fragment.detailPanel).quoteDialog = new MbpCloseListener(presenter);
                                presenter.fragment.detailPanel.show(presenter.fragment.getActivity().getSupportFragmentManager(), "EditBottomSheetFragment");
                            }
                        } else if (viewType == 1) {// Trade
                            TradeRow entry = (TradeRow) items.get(position);
                            OrdersFragmentSearchListener presenter = (OrdersFragmentSearchListener) listener;
                            // ordersChanged is cleared before the sheet opens. The sheet's
                            // presenter, row, mode and close listener are all set before show.
                            OrderFragment.ordersChanged = false;
                            presenter.fragment.detailPanel = new QuoteDetailFragment();
                            ((QuoteDetailFragment) presenter.fragment.detailPanel).presenter = presenter.fragment.hostListener;
                            ((QuoteDetailFragment) presenter.fragment.detailPanel).account = entry;
                            ((QuoteDetailFragment) presenter.fragment.detailPanel).mode = 1;
                            ((QuoteDetailFragment) presenter.fragment.detailPanel).requestQuotes();
                            ((QuoteDetailFragment) presenter.fragment.detailPanel).quoteDialog = new DismissListener(presenter);
                            presenter.fragment.detailPanel.show(presenter.fragment.getActivity().getSupportFragmentManager(), "TradeBottomSheetFragment");
                        } else {// Order
                            // Order rows use a separate dialog, which showOrder fills before show.
                            OrderRow entry = (OrderRow) items.get(position);
                            OrdersFragmentSearchListener presenter = (OrdersFragmentSearchListener) listener;
                            OrderDetailDialog bottomSheet = new OrderDetailDialog();
                            bottomSheet.order = entry;
                            bottomSheet.showOrder();
                            bottomSheet.show(presenter.fragment.getActivity().getSupportFragmentManager(), "ActivityBottomSheetFragment");
                        }
                    }
                });
            }
            // Types 1 and 2 show the first divider and hide the second. Type 2 also shows
            // activeText, which binding fills with the order's activity.
            if (viewType == 1) {
                divider1.setVisibility(View.VISIBLE);
                divider2.setVisibility(View.GONE);
            } else if (viewType == 2) {
                divider1.setVisibility(View.VISIBLE);
                divider2.setVisibility(View.GONE);
                activeText.setVisibility(View.VISIBLE);
            }
        }
    }

    public class HoldingViewHolder extends RecyclerView.ViewHolder {
        public TextView percentText;
        public TextView avgPriceText;
        public TextView price1Text;
        public TextView valueText, priceText;
        public TextView avgPlText, netText;
        public TextView cpText;
        public TextView qtyText;
        public TextView symbolText;
        public TextView ltpText;
        public TextView ltpChangeText;
        public ProgressBar progressBar;
        public TextView typeText;
        public TextView avgTxtText;
        public TextView avg1Text;
        public TextView avg2Text;
        public TextView orderTypeText;

        /**
         * Adjusts the one shared layout per list kind at creation, so binding only fills text.
         */
        public HoldingViewHolder(View v, int position) {
            super(v);
            symbolText = v.findViewById(R.id.symbol);
            priceText = v.findViewById(R.id.price);
            price1Text = v.findViewById(R.id.price1);
            valueText = v.findViewById(R.id.value);
            qtyText = v.findViewById(R.id.qty);
            ltpText = v.findViewById(R.id.ltp);
            typeText = v.findViewById(R.id.type);
            avg1Text = v.findViewById(R.id.avg1);
            avg2Text = v.findViewById(R.id.avg2);
            avgTxtText = v.findViewById(R.id.avg_txt);
            cpText = v.findViewById(R.id.cp);
            avgPlText = v.findViewById(R.id.avg_pl);
            avgPriceText = v.findViewById(R.id.avg_price);
            percentText = v.findViewById(R.id.percent);
            orderTypeText = v.findViewById(R.id.orderType);
            ltpChangeText = v.findViewById(R.id.ltp_change);
            progressBar = v.findViewById(R.id.my_progressBar);
            netText = v.findViewById(R.id.net);
            // Holding rows hide the order type and its container and label the net column with the
            // net-available string.
            if (viewType == 4) {// holdings
                avg1Text.setVisibility(View.VISIBLE);
                avg1Text.setText("Invest Val ");
                avgTxtText.setVisibility(View.VISIBLE);
                avgPriceText.setVisibility(View.VISIBLE);
                ((View) orderTypeText.getParent()).setVisibility(View.GONE);
                priceText.setVisibility(View.VISIBLE);
                percentText.setVisibility(View.VISIBLE);
                netText.setText(context.getResources().getString(R.string.net_avail));
                orderTypeText.setVisibility(View.GONE);
            } else if (viewType == 6) {
                // Margin rows hide botDet and the net view.
                v.findViewById(R.id.botDet).setVisibility(View.GONE);
                v.findViewById(R.id.net).setVisibility(View.GONE);
            } else {// positions
                // Positions point avg1Text and priceText at avg11 and price2 and hide the original
                // price view, so position bindings write to price2.
                avg1Text = v.findViewById(R.id.avg11);
                avg1Text.setVisibility(View.VISIBLE);
                priceText.setVisibility(View.GONE);
                priceText = v.findViewById(R.id.price2);
                priceText.setVisibility(View.VISIBLE);
                avg2Text.setVisibility(View.VISIBLE);
                price1Text.setVisibility(View.VISIBLE);
                typeText.setVisibility(View.GONE);
                avgTxtText.setVisibility(View.VISIBLE);
            }
            v.findViewById(R.id.cover).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A holding click clears ordersChanged and marks the fragment for refresh. It
                    // then configures a mode 2 detail sheet with the holding and holdingsSummary,
                    // shows it, and asks the host adapter for the symbol's info.
                    if (viewType == 4) {
                        OrdersFragmentSearchListener presenter = (OrdersFragmentSearchListener) listener;
                        // Holding Layout

                        StockHolding sh = (StockHolding) items.get(position);

                        OrderCache holdingsSummary = PortfolioAdapter.this.holdingsSummary;
                        OrderFragment.ordersChanged = false;
                        presenter.fragment.detailPanel = new QuoteDetailFragment();
                        presenter.fragment.pendingRefresh = true;
                        ((QuoteDetailFragment) presenter.fragment.detailPanel).mode = 2;
                        ((QuoteDetailFragment) presenter.fragment.detailPanel).presenter = presenter.fragment.hostListener;
                        ((QuoteDetailFragment) presenter.fragment.detailPanel).holdingInfo = sh;
                        ((QuoteDetailFragment) presenter.fragment.detailPanel).segmentInfo = holdingsSummary;
                        // fundamentalPage is refreshed only when both it and rootView are set.
                        if (((QuoteDetailFragment) presenter.fragment.detailPanel).rootView != null && ((QuoteDetailFragment) presenter.fragment.detailPanel).fundamentalPage != null)
                            ((QuoteDetailFragment) presenter.fragment.detailPanel).fundamentalPage.refreshAll();
                        ((QuoteDetailFragment) presenter.fragment.detailPanel).requestQuotes();
                        ((QuoteDetailFragment) presenter.fragment.detailPanel).quoteDialog = new ResetAndNotifyDismiss(presenter);
                        presenter.fragment.detailPanel.show(presenter.fragment.getActivity().getSupportFragmentManager(), "HoldingBottomSheetFragment");

                        // The request map carries login_token from clientName, user_id from
                        // clientCode and symbol_token from the holding. hostListener must be an
                        // OrderFragment.OrderPagerAdapter here.
                        HashMap<String, String> map = new HashMap<>();
                        try {
                            LoginData.UserInfo info = LoginData.getInstance(presenter.fragment.context).userInfo;
                            map.put("login_token", info.clientName);
                            map.put("user_id", info.clientCode);
                            Scrip sct = new Scrip();
                            sct.token = sh.token;
                            sct.scripName = sh.stockName;
                            sct.symbol = sh.stockName; // the sheet's title and its pages take the symbol
                            sct.fromHolding = true;

                            map.put("symbol_token", sh.token);
                            OrderFragment.OrderPagerAdapter adapter = (OrderFragment.OrderPagerAdapter) presenter.fragment.hostListener;
                            adapter.fetchSymbolInfo(map, sct);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (viewType == 5) {
                        OrdersFragmentSearchListener presenter = (OrdersFragmentSearchListener) listener;
                        //Position Layout

                        PositionRow pos = (PositionRow) items.get(position);
                        OrderFragment.ordersChanged = false;
                        presenter.fragment.detailPanel = new QuoteDetailFragment();
                        OrderTabListener tabListener = presenter.fragment.hostListener;
                        // On a position click, the fragment's positionFilter becomes the sheet's
                        // subMode, alongside mode 3 and the row.
                        int positionType = presenter.fragment.positionFilter;
                        ((QuoteDetailFragment) presenter.fragment.detailPanel).mode = 3;
                        ((QuoteDetailFragment) presenter.fragment.detailPanel).presenter = tabListener;
                        ((QuoteDetailFragment) presenter.fragment.detailPanel).positionInfo = pos;
                        ((QuoteDetailFragment) presenter.fragment.detailPanel).subMode = positionType;
                        if (((QuoteDetailFragment) presenter.fragment.detailPanel).rootView != null && ((QuoteDetailFragment) presenter.fragment.detailPanel).fundamentalPage != null)
                            ((QuoteDetailFragment) presenter.fragment.detailPanel).positionPage.refreshPosition();
                        ((QuoteDetailFragment) presenter.fragment.detailPanel).requestQuotes();
                        ((QuoteDetailFragment) presenter.fragment.detailPanel).quoteDialog = new CloseAndNotifyDismiss(presenter);

                        presenter.fragment.detailPanel.show(presenter.fragment.getActivity().getSupportFragmentManager(), "PositionBottomSheetFragment");

                    } else {
                        OrdersFragmentSearchListener presenter = (OrdersFragmentSearchListener) listener;
                        //MTF Layout
                        OrderRecord2 record = (OrderRecord2) items.get(position);
                        // Margin rows open a different sheet. The fragment records the clicked
                        // index, and bindOrderData runs after the record is set and before show.
                        presenter.fragment.detailPanel = new HoldingDetailSheet();
                        presenter.fragment.selectedIndex = position;
                        HoldingDetailSheet sheet = (HoldingDetailSheet) presenter.fragment.detailPanel;
                        sheet.order = record;
                        sheet.bindOrderData();
                        ((HoldingDetailSheet) presenter.fragment.detailPanel).sheet = new ResetDismiss(presenter);
                        presenter.fragment.detailPanel.show(presenter.fragment.getActivity().getSupportFragmentManager(), "MarginBottomSheetFragment");
                    }

                }
            });
        }
    }

    public class JournalViewHolder extends RecyclerView.ViewHolder {
        public TextView sourceText, messageText, timeText;

        public JournalViewHolder(View root) {
            super(root);
            sourceText = root.findViewById(R.id.source);
            messageText = root.findViewById(R.id.msg);
            timeText = root.findViewById(R.id.time);
        }
    }

    /**
     * Writes "₹" plus the value with indic decimals, green at zero or above and red below. Only
     * the view with id value gets the smaller span after the dot. Example: indic 4 and "-12.5"
     * give "₹ -12.5000" in red, and non-numeric text shows zero in green.
     */
    public void setFormattedValue(TextView v, int indic, String value) {
        double val = toDouble(value);
        if (v.getId() == R.id.value) {
            String valStr = "\u20B9 " + String.format("%." + indic + "f", val);
            SpannableString spannable = new SpannableString(valStr);
            spannable.setSpan(new AbsoluteSizeSpan(13, true), valStr.indexOf(".") + 1, valStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            v.setText(spannable);
        } else {
            v.setText("\u20B9 " + String.format("%." + indic + "f", val));
        }
        v.setTextColor(context.getResources().getColor(val >= 0 ? R.color.txtGrn : R.color.txtRed));
    }

}
