package app.chart.ui;

import static app.chart.ui.OrderScreenTest.describe;
import static app.chart.ui.OrderScreenTest.place;
import static app.chart.ui.OrderScreenTest.ready;
import static app.chart.ui.OrderScreenTest.row;
import static app.chart.ui.OrderScreenTest.shown;
import static app.chart.ui.OrderScreenTest.ticks;
import static app.chart.ui.OrderScreenTest.watchlist;
import static app.market.dialog.PortfolioJobsTest.tapTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.market.dialog.OrdersFragment;
import app.order.ui.LadderPage;
import app.order.ui.QuoteListFragment;
import app.order.ui.RefreshablePortfolio;
import app.rocket.com.R;
import app.rocket.com.ui.Stub;
import app.rocket.com.ui.main.MainActivity;
import stub.server.Trading;

/** Orders from each of the app's other order buttons, with the order types the screen offers; the order screen's depth. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest extends Stub {

    /** A row's SELL places a stop-loss sale of shares the client holds. */
    @Test
    public void rowSellStopLoss() throws Exception {
        MainActivity main = watchlist(this);
        row(main, 1).sellView.performClick(); // GLOBEX
        OrderFragment order = ready(main);
        order.performClickById(R.id.sl);
        order.triggerEdit.setText(ticks(order, -20));
        String price = ticks(order, -30);
        order.priceEdit.setText(price);
        order.qtyEdit.setText("5");
        Trading.Order placed = place(this, order);
        assertEquals("Sell SL CNC 5", describe(placed));
        assertEquals(Double.parseDouble(price), placed.price, 0.001); // read once: the shown price follows the feed
    }

    /** Opens a row's quote sheet (its info button) once its market depth is in. */
    static RefreshablePortfolio sheet(MainActivity main, int i) throws Exception {
        row(main, i).infoView.performClick();
        QuoteListFragment page = main.watchlistFragment.pagerAdapter.fragments.get(0);
        waitFor(() -> page.bottomSheet instanceof RefreshablePortfolio && ((RefreshablePortfolio) page.bottomSheet).detailFragment != null
                && ((RefreshablePortfolio) page.bottomSheet).detailFragment.buyValues != null
                && ((RefreshablePortfolio) page.bottomSheet).detailFragment.buyValues.getChildCount() == 6);
        return (RefreshablePortfolio) page.bottomSheet;
    }

    /** The quote sheet's BUY: an after-market order (with the AMO hint) at a price tapped in the screen's depth, which follows the feed. */
    @Test
    public void quoteSheetBuyAfterMarketAtADepthPrice() throws Exception {
        MainActivity main = watchlist(this);
        sheet(main, 0).dialog.findViewById(R.id.buy).performClick(); // ACME
        OrderFragment order = ready(main);
        order.performClickById(R.id.amio);
        assertTrue(shown(order, R.id.amo_msg).startsWith("AMO orders can be placed after 6.00 p.m."));
        order.rootView.findViewById(R.id.edit).performClick();
        TriggerSheetFragment depth = (TriggerSheetFragment) order.triggerSheet;
        waitFor(() -> depth.buyValues != null && depth.buyValues.getChildCount() == 6);
        String bid = bidPrice(depth);
        waitFor(() -> !bidPrice(depth).equals(bid) && Double.parseDouble(bidPrice(depth)) > 0); // a feed tick moves it
        String tapped = bidPrice(depth);
        depth.buyValues.getChildAt(1).findViewById(R.id.bid).performClick();
        assertEquals(tapped, order.priceEdit.getText().toString());
        order.qtyEdit.setText("2");
        Trading.Order placed = place(this, order);
        assertEquals("Buy LIMIT CNC 2 AMO", describe(placed));
        assertEquals(Double.parseDouble(tapped), placed.price, 0.001);
    }

    static String bidPrice(TriggerSheetFragment depth) {
        return String.valueOf(((TextView) depth.buyValues.getChildAt(1).findViewById(R.id.bid)).getText());
    }

    /** The ladder's price tap opens the screen at that price; an order with a disclosed quantity goes through. */
    @Test
    public void ladderTapWithDisclosedQuantity() throws Exception {
        MainActivity main = watchlist(this);
        RefreshablePortfolio sheet = sheet(main, 0);
        sheet.pager.setCurrentItem(1);
        LadderPage ladder = sheet.optionChainFragment;
        waitFor(() -> ladder.recyclerView.getChildCount() > 1);
        LadderPage.LadderAdapter.CellViewHolder cell = (LadderPage.LadderAdapter.CellViewHolder) ladder.recyclerView.getChildViewHolder(ladder.recyclerView.getChildAt(1));
        String tapped = cell.priceRange.getText().toString();
        cell.bid.performClick();
        OrderFragment order = ready(main);
        assertEquals(tapped, order.priceEdit.getText().toString());
        order.qtyEdit.setText("20");
        order.discQtyEdit.setText("5");
        Trading.Order placed = place(this, order);
        assertEquals("Buy LIMIT CNC 20 disc 5", describe(placed));
        assertEquals(Double.parseDouble(tapped), placed.price, 0.001);
    }

    /** A market MIS buy from a row makes a position; its sheet's SQ squares it off with a stop-loss market order. */
    @Test
    public void positionSquaredOffWithStopLossMarket() throws Exception {
        MainActivity main = watchlist(this);
        row(main, 0).buyView.performClick();
        OrderFragment order = ready(main);
        order.performClickById(R.id.mis_root);
        order.performClickById(R.id.market);
        order.qtyEdit.setText("3");
        assertEquals("Buy MARKET MIS 3", describe(place(this, order)));

        main.tabBar.findViewById(R.id.holdings).performClick();
        waitFor(() -> main.secondHoldingsFragment.pagerAdapter != null);
        tapTab(main.secondHoldingsFragment, R.id.tabLayout, 1); // positions
        OrdersFragment net = main.secondHoldingsFragment.pagerAdapter.pages.get(1);
        waitFor(() -> net.ordersAdapter != null && !net.ordersAdapter.items.isEmpty() && net.recyclerView.findViewHolderForAdapterPosition(0) != null);
        net.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cover).performClick();
        waitFor(() -> net.detailPanel != null && net.detailPanel.getDialog() != null);
        net.detailPanel.getDialog().findViewById(R.id.buy).performClick();
        order = ready(main);
        assertEquals(main.getString(R.string.sq_off) + " - ACME", shown(order, R.id.symbol));
        assertEquals("3", order.qtyEdit.getText().toString());
        order.performClickById(R.id.slm);
        order.triggerEdit.setText(ticks(order, -20));
        assertEquals("Sell SL-M MIS 3", describe(place(this, order)));
    }

    /** A shown row's text in the order book page (0 orders, 3 journal), once the page shows rows. */
    static String bookRow(MainActivity main, int page, int id) throws Exception {
        tapTab(main.holdingsFragment, R.id.tabs, page);
        OrdersFragment p = main.holdingsFragment.pagerAdapter.pages.get(page);
        waitFor(() -> p.recyclerView.getVisibility() == android.view.View.VISIBLE && p.recyclerView.findViewHolderForAdapterPosition(0) != null);
        return ((TextView) p.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(id)).getText().toString();
    }

    /** A holding's A buys more; the order book lists the open order, and the journal (the book's page, the inbox's tab) the app's entry. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h914dp")
    public void holdingAddMoreShowsInTheBookAndTheJournal() throws Exception {
        MainActivity main = watchlist(this);
        main.tabBar.findViewById(R.id.holdings).performClick();
        waitFor(() -> main.secondHoldingsFragment.pagerAdapter != null);
        OrdersFragment holdings = main.secondHoldingsFragment.pagerAdapter.pages.get(0);
        waitFor(() -> holdings.ordersAdapter != null && holdings.recyclerView.findViewHolderForAdapterPosition(0) != null);
        holdings.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cover).performClick(); // ACME
        waitFor(() -> holdings.detailPanel != null && holdings.detailPanel.getDialog() != null);
        TextView title = holdings.detailPanel.getDialog().findViewById(R.id.symbol);
        waitFor(() -> "ACME".equals(title.getText().toString())); // the sheet names the holding once its quote is in
        holdings.detailPanel.getDialog().findViewById(R.id.buy).performClick(); // A
        OrderFragment order = ready(main);
        assertEquals(main.getString(R.string.add) + "- ACME", shown(order, R.id.symbol));
        order.priceEdit.setText(ticks(order, -40)); // below the market: stays open
        order.qtyEdit.setText("2");
        assertEquals("Buy LIMIT CNC 2", describe(place(this, order)));

        main.tabBar.findViewById(R.id.orders).performClick();
        waitFor(() -> main.holdingsFragment.pagerAdapter != null);
        assertEquals("ACME", bookRow(main, 0, R.id.symbol));
        String entry = main.getString(R.string.neworder);
        assertEquals(entry, bookRow(main, 3, R.id.source));
        main.findViewById(R.id.inbox).performClick();
        waitFor(() -> main.notificationFragment.isResumed());
        main.notificationFragment.rootView.findViewById(R.id.journal1).performClick();
        androidx.recyclerview.widget.RecyclerView journal = main.notificationFragment.rootView.findViewById(R.id.recyclerView);
        waitFor(() -> journal.findViewHolderForAdapterPosition(0) != null);
        assertEquals(entry, ((TextView) journal.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.source)).getText().toString());
    }
}
