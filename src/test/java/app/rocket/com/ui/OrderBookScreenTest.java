package app.rocket.com.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import app.OrderDesk;
import app.market.dialog.OrderFragment;
import app.market.dialog.OrdersFragment;
import app.market.dialog.PortfolioAdapter;
import app.model.OrderRecord2;
import app.model.OrderRow;
import app.model.Scrip;
import app.model.LoginData;
import app.model.PositionRow;
import app.model.StockHolding;
import app.model.TradeBookRow;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;

/**
 * The bottom bar's order book (search, activity log) and portfolio (square off, day/carried filter, margin rows)
 * show what the server's books hold; then the P&L rules of the positions' day and net views.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderBookScreenTest extends Stub {

    static ArrayList<?> rows(OrderFragment section, int page) {
        if (section.pagerAdapter == null) return null;
        OrdersFragment p = section.pagerAdapter.pages.get(page);
        return p.ordersAdapter == null ? null : p.ordersAdapter.items;
    }

    /** OrderDesk's other users start their own server; this one closes with the test. */
    @After
    public void leaveDesk() {
        OrderDesk.server = null;
    }

    @Test
    public void orderBookAndPortfolio() throws Exception {
        MainActivity main = logIn("RK1001", "Rocket@123");
        OrderDesk.server = server;
        OrderDesk.loginKey = LoginData.getInstance(app).userInfo.clientName;
        String open = OrderDesk.order("11", true, "LIMIT", 5, "1100", "CNC");
        OrderDesk.order("11", true, "MARKET", 2, "0", "MIS");

        main.tabBar.findViewById(R.id.orders).performClick(); // the bottom bar's (section pages reuse the ids)
        waitFor(() -> rows(main.holdingsFragment, 0) != null && !rows(main.holdingsFragment, 0).isEmpty());
        assertEquals(open, ((TradeBookRow) rows(main.holdingsFragment, 0).get(0)).oeId);
        OrdersFragment book = main.holdingsFragment.pagerAdapter.pages.get(0);
        book.searchText = open; // an order id finds its order; the total row stays last
        assertEquals(2, book.filterBySearch(rows(main.holdingsFragment, 0)).size());
        book.searchText = "no such scrip";
        assertEquals(1, book.filterBySearch(rows(main.holdingsFragment, 0)).size());
        main.holdingsFragment.selectTab(2); // the activity log
        waitFor(() -> rows(main.holdingsFragment, 2) != null && !rows(main.holdingsFragment, 2).isEmpty());
        assertEquals("Order Traded", ((OrderRow) rows(main.holdingsFragment, 2).get(0)).activity);

        main.tabBar.findViewById(R.id.holdings).performClick();
        waitFor(() -> rows(main.secondHoldingsFragment, 0) != null && rows(main.secondHoldingsFragment, 0).size() > 1);
        assertEquals("GLOBEX", ((StockHolding) rows(main.secondHoldingsFragment, 0).get(1)).getStockName());
        main.secondHoldingsFragment.selectTab(1);
        waitFor(() -> rows(main.secondHoldingsFragment, 1) != null && !rows(main.secondHoldingsFragment, 1).isEmpty());
        assertEquals("2", ((PositionRow) rows(main.secondHoldingsFragment, 1).get(0)).getCfQty());
        OrdersFragment net = main.secondHoldingsFragment.pagerAdapter.pages.get(1);
        PositionRow mis = (PositionRow) net.dataList.get(0);
        String[] tick = new String[51];
        java.util.Arrays.fill(tick, "1");
        tick[4] = mis.select;
        main.onFeedMessage(String.join("^", java.util.Arrays.copyOf(tick, 48))); // a short tick is passed over
        tick[10] = "0";
        tick[50] = "1200"; // a feed tick moves the position's P&L (2 x 1200 - cf value)
        main.onFeedMessage(String.join("^", tick));
        assertEquals(2400 - Double.parseDouble(mis.cfValue), mis.amount, 0.001);
        // a row opens its sheet; its SQ button opens the order screen for that position
        waitFor(() -> net.recyclerView.findViewHolderForAdapterPosition(0) != null);
        net.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cover).performClick();
        waitFor(() -> net.detailPanel != null && net.detailPanel.getDialog() != null);
        net.detailPanel.getDialog().findViewById(R.id.buy).performClick();
        waitFor(() -> main.orderFragment.isAdded());
        assertEquals(mis.select, main.orderFragment.position.select);
        main.navigator.navigate(2, null);
        net.positionFilter = 1; // day positions: the MIS buy and the total row
        assertEquals(2, net.filterNonZeroQty(net.dataList).size());
        net.positionFilter = 2; // carried forward: none
        assertEquals(1, net.filterNonZeroQty(net.dataList).size());
        main.secondHoldingsFragment.selectTab(2); // the margin rows
        waitFor(() -> rows(main.secondHoldingsFragment, 2) != null && !rows(main.secondHoldingsFragment, 2).isEmpty());
        assertEquals("ACME", ((OrderRecord2) rows(main.secondHoldingsFragment, 2).get(0)).getSymbol());

        // P&L rules: a position's is price x carried-forward qty - cf value (previous close, else cmp)
        PortfolioAdapter positions = main.secondHoldingsFragment.pagerAdapter.pages.get(1).ordersAdapter;
        PositionRow p = (PositionRow) positions.items.get(0);
        p.cfQty = "10"; p.cfValue = "1500"; p.bfQty = "4"; p.bfValue = "400"; p.buyQty = "6"; p.segment = "1"; p.exchange = "NSE";
        Scrip quote = new Scrip();
        quote.close = quote.ltp = "105";
        positions.holdingsByToken.put(p.select, quote);
        positions.mode = 0;
        positions.computeSummaryAndPL(0);
        assertEquals(-450, p.amount, 0.001);
        positions.mode = 1; // the day's view leaves the brought-forward part out: 6 x 105 - 1100
        positions.computeSummaryAndPL(0);
        assertEquals(-470, p.amount, 0.001);
    }
}
