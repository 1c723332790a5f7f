package app.chart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.api.Prefs;
import app.order.ui.QuotesAdapter;
import app.rocket.com.R;
import app.rocket.com.ui.Stub;
import app.rocket.com.ui.main.MainActivity;
import stub.server.Trading;

/**
 * The order screen opened from the app's own buttons: its checks, then a limit buy from a watchlist row with the
 * app's result message and journal entry, and a holding sold at market. OrderJobsTest uses the helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderScreenTest extends Stub {

    /** Logs in with the price feed service bound and waits for the first watchlist page's rows. */
    static MainActivity watchlist(Stub t) throws Exception {
        t.bindFeed();
        return watchlistWithoutFeed(t);
    }

    /** The same while the price feed is not up: the screens get their quotes from the server's replies only. */
    static MainActivity watchlistWithoutFeed(Stub t) throws Exception {
        MainActivity main = t.logIn("RK1001", "Rocket@123");
        waitFor(() -> main.watchlistFragment.pagerAdapter != null && main.watchlistFragment.pagerAdapter.fragments.get(0).adapter != null);
        return main;
    }

    /** A watchlist row (0 ACME, 1 GLOBEX), opened to show its buttons. */
    static QuotesAdapter.QuoteViewHolder row(MainActivity main, int i) {
        QuotesAdapter.QuoteViewHolder row = (QuotesAdapter.QuoteViewHolder) main.watchlistFragment.pagerAdapter.fragments.get(0)
                .recyclerView.findViewHolderForAdapterPosition(i);
        row.coverView.performClick();
        return row;
    }

    /** The order screen once its form is shown. */
    static OrderFragment ready(MainActivity main) throws Exception {
        OrderFragment order = main.orderFragment;
        waitFor(() -> order.isAdded() && order.rootView.findViewById(R.id.data2).getVisibility() == View.VISIBLE);
        return order;
    }

    static String shown(OrderFragment order, int id) {
        TextView v = order.rootView.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    /** The price the screen shows, n ticks away. */
    static String ticks(OrderFragment order, int n) {
        BigDecimal ltp = new BigDecimal(((TextView) order.rootView.findViewById(R.id.price)).getText().toString().replaceAll("[^0-9.]", ""));
        return ltp.add(BigDecimal.valueOf(order.tickSize).multiply(BigDecimal.valueOf(n))).setScale(2).toPlainString();
    }

    /** Swipes to place: the checks run, and when they pass the confirmation's OK sends the order. */
    static boolean swipe(OrderFragment order, boolean buy) {
        if (!order.confirmOrder(buy)) return false;
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.ok).performClick();
        return true;
    }

    /** Places the order on the screen; the server takes it, the screen closes and the app says so. */
    static Trading.Order place(Stub t, OrderFragment order) throws Exception {
        java.util.List<Trading.Order> orders = t.server.trading.book("RK1001").orders;
        int before = orders.size();
        assertTrue(swipe(order, order.buy));
        waitFor(() -> orders.size() > before);
        Trading.Order placed = orders.get(before);
        assertEquals(placed.error, "", placed.error);
        waitFor(() -> !order.isAdded() && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Your order has been taken"));
        return placed;
    }

    static String describe(Trading.Order o) {
        return o.side + " " + o.type + " " + o.product + " " + o.qty + (o.disclosed > 0 ? " disc " + o.disclosed : "") + (o.amo ? " AMO" : "");
    }

    /** With no feed the price band comes from the depth reply (mbp). */
    @Test
    public void limitBuyFromARowIsCheckedThenPlaced() throws Exception {
        MainActivity main = watchlistWithoutFeed(this);
        row(main, 0).buyView.performClick();
        OrderFragment order = ready(main);
        assertEquals(0.05, order.tickSize, 1e-9);
        order.priceEdit.setText("1100.03");
        assertFalse(swipe(order, true));
        assertEquals(main.getString(R.string.msg_price_mul) + " 0.05", shown(order, R.id.errorPrice));
        order.priceEdit.setText("3000.00");
        assertFalse(swipe(order, true));
        assertTrue(shown(order, R.id.errorPrice).startsWith(main.getString(R.string.msg_price_range)));
        order.priceEdit.setText("1100.00");
        order.qtyEdit.setText("");
        assertFalse(swipe(order, true));
        assertEquals(main.getString(R.string.msg_qty_empty), shown(order, R.id.errorQty));
        order.qtyEdit.setText("5");
        assertTrue(order.confirmOrder(true)); // the confirmation names the exchange
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.desc)).getText().toString().endsWith("@ 1100.00 in NSE?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        Trading.Order placed = place(this, order);
        assertEquals("open LIMIT Buy 5 @ 1100.0", placed.status + " " + placed.type + " " + placed.side + " " + placed.qty + " @ " + placed.price);
        assertTrue(Prefs.getString2(main, "JOURNAL").contains(main.getString(R.string.neworder) + "<<>>Your order has been taken"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h914dp") // a phone tall enough to show the holdings under their totals
    public void holdingSoldAtMarketLeavesTheDematAccount() throws Exception {
        MainActivity main = watchlist(this);
        main.tabBar.findViewById(R.id.holdings).performClick();
        waitFor(() -> main.secondHoldingsFragment.pagerAdapter != null);
        app.market.dialog.OrdersFragment holdings = main.secondHoldingsFragment.pagerAdapter.pages.get(0);
        waitFor(() -> holdings.ordersAdapter != null && holdings.ordersAdapter.items.size() > 1
                && holdings.recyclerView.findViewHolderForAdapterPosition(1) != null);
        holdings.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cover).performClick(); // GLOBEX
        waitFor(() -> holdings.detailPanel != null && holdings.detailPanel.getDialog() != null);
        holdings.detailPanel.getDialog().findViewById(R.id.sell).performClick();
        OrderFragment order = ready(main);
        assertEquals("100", order.qtyEdit.getText().toString());
        order.performClickById(R.id.market);
        order.qtyEdit.setText("10");
        place(this, order);
        waitFor(() -> !server.trading.book("RK1001").trades.isEmpty());
        assertEquals(90, server.trading.book("RK1001").holdings.get("13").qty);
    }
}
