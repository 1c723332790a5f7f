package app.market.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.OrderDesk;
import app.model.LoginData;
import app.model.TradeBookRow;
import app.order.ui.LadderPage;
import app.panel.EditOrderFragment;
import app.rocket.com.R;
import app.rocket.com.ui.Stub;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.util.MyLoadingButton;
import app.rocket.com.util.RangeBar;
import stub.server.Market;

/**
 * The order book and the portfolio as a user moves through them: the Trades page, both
 * sections after another screen, convert after the modify panel, the holdings' cost
 * price and P&L.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen, tall enough for the holdings' rows
public class PortfolioJobsTest extends Stub {

    /** OrderDesk's other users start their own server; this one closes with the test. */
    @After
    public void leaveDesk() {
        OrderDesk.server = null;
    }

    private MainActivity logInWithOrders() throws Exception {
        MainActivity main = logIn("RK1001", "Rocket@123");
        OrderDesk.server = server;
        OrderDesk.loginKey = LoginData.getInstance(app).userInfo.clientName;
        OrderDesk.order("11", true, "LIMIT", 5, "1100", "CNC"); // stays open
        OrderDesk.order("11", true, "MARKET", 3, "0", "MIS"); // traded: a trade and an intraday position
        return main;
    }

    /** The list the section's pager shows on that page, as on screen; null while none is shown. */
    static RecyclerView shown(OrderFragment section, int page) {
        View pager = section.getView() == null ? null : section.getView().findViewById(R.id.pager);
        View pageView = section.pagerAdapter == null ? null : section.pagerAdapter.pages.get(page).getView();
        if (pager == null || pageView == null || pageView.getParent() != pager) return null;
        RecyclerView list = pageView.findViewById(R.id.recyclerView);
        return list.getAdapter() == null || list.getVisibility() != View.VISIBLE ? null : list;
    }

    /** The symbol the shown row at that position reads; null while it is not shown. */
    static String symbol(OrderFragment section, int page, int position) {
        RecyclerView list = shown(section, page);
        RecyclerView.ViewHolder row = list == null ? null : list.findViewHolderForAdapterPosition(position);
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.symbol)).getText().toString();
    }

    public static void tapTab(OrderFragment section, int tabsId, int index) {
        com.google.android.material.tabs.TabLayout tabs = section.getView().findViewById(tabsId);
        tabs.getTabAt(index).view.performClick();
    }

    @Test
    public void bookAndPortfolioShowTheirRowsAfterAnotherScreen() throws Exception {
        MainActivity main = logInWithOrders();
        main.tabBar.findViewById(R.id.orders).performClick();
        waitFor(() -> "ACME".equals(symbol(main.holdingsFragment, 0, 0)));
        tapTab(main.holdingsFragment, R.id.tabs, 1); // the Trades page
        waitFor(() -> "ACME".equals(symbol(main.holdingsFragment, 1, 0)));

        main.findViewById(R.id.inbox).performClick(); // another screen, then back to the book
        waitFor(() -> main.notificationFragment.isResumed());
        main.tabBar.findViewById(R.id.orders).performClick();
        waitFor(() -> "ACME".equals(symbol(main.holdingsFragment, 1, 0)));
        assertEquals(View.VISIBLE, main.holdingsFragment.getView().findViewById(R.id.tabs).getVisibility());
        tapTab(main.holdingsFragment, R.id.tabs, 0);
        waitFor(() -> "ACME".equals(symbol(main.holdingsFragment, 0, 0)));

        main.tabBar.findViewById(R.id.holdings).performClick(); // the portfolio, the same way
        waitFor(() -> "GLOBEX".equals(symbol(main.secondHoldingsFragment, 0, 1)));
        main.findViewById(R.id.inbox).performClick();
        waitFor(() -> main.notificationFragment.isResumed());
        main.tabBar.findViewById(R.id.holdings).performClick();
        waitFor(() -> "GLOBEX".equals(symbol(main.secondHoldingsFragment, 0, 1)));
        assertEquals(View.VISIBLE, main.secondHoldingsFragment.getView().findViewById(R.id.tabLayout).getVisibility());
    }

    /** Opens the sheet of the shown row at that position; returns the page. */
    static OrdersFragment openRow(OrderFragment section, int page, int position) throws Exception {
        OrdersFragment p = section.pagerAdapter.pages.get(page);
        waitFor(() -> shown(section, page) != null && shown(section, page).findViewHolderForAdapterPosition(position) != null);
        shown(section, page).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cover).performClick();
        waitFor(() -> p.detailPanel != null && p.detailPanel.getDialog() != null);
        return p;
    }

    @Test
    public void convertAfterTheModifyPanel() throws Exception {
        MainActivity main = logInWithOrders();
        EditOrderFragment panel = main.editOrderFragment;
        main.tabBar.findViewById(R.id.orders).performClick();
        OrdersFragment book = openRow(main.holdingsFragment, 0, 0);
        book.detailPanel.getDialog().findViewById(R.id.buy).performClick(); // modify the open order
        waitFor(() -> panel.isResumed() && panel.orderInfo != null);
        panel.rootView.findViewById(R.id.back).performClick();
        waitFor(() -> !panel.isAdded());

        main.tabBar.findViewById(R.id.holdings).performClick();
        tapTab(main.secondHoldingsFragment, R.id.tabLayout, 1); // positions
        OrdersFragment net = openRow(main.secondHoldingsFragment, 1, 0);
        ((MyLoadingButton) net.detailPanel.getDialog().findViewById(R.id.conv_posi)).buttonLayout.performClick();
        waitFor(() -> panel.isResumed() && panel.selectedPosition != null);
        assertEquals("Positions - ACME", ((TextView) panel.getView().findViewById(R.id.symbol)).getText().toString());
        assertEquals("3", ((TextView) panel.getView().findViewById(R.id.qty)).getText().toString());
        waitFor(() -> panel.centerX > 0);
        long t = android.os.SystemClock.uptimeMillis(); // the user swipes the strip across
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, panel.centerX}, {MotionEvent.ACTION_UP, panel.centerX}})
            panel.movementView.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], step[1], 0, 0));
        waitFor(() -> !server.trading.book("RK1001").converted.isEmpty());
        assertEquals("CNC", server.trading.book("RK1001").converted.get("11|MIS"));
    }

    @Test
    public void holdingsShowTheirCostPriceAndProfit() throws Exception {
        MainActivity main = logIn("RK1001", "Rocket@123");
        waitFor(() -> !main.getSharedPreferences("rocket", 0).getString("tp_holding", "").isEmpty()); // the DP holdings came in
        main.tabBar.findViewById(R.id.holdings).performClick();
        waitFor(() -> "ACME".equals(symbol(main.secondHoldingsFragment, 0, 0)) && !"0.00".equals(text(main, R.id.avg_price)));
        assertEquals("1180.50", text(main, R.id.avg_price)); // the server's cost price, 40 held
        assertEquals("47220.00", text(main, R.id.price)); // Invest Val
        app.model.StockHolding acme = (app.model.StockHolding) main.secondHoldingsFragment.pagerAdapter.pages.get(0).ordersAdapter.items.get(0);
        // current value: the quoted close x qty, else the book's current value
        double current = main.scripCache.containsKey(acme.token) ? Double.parseDouble(main.scripCache.get(acme.token).close) * 40
                : Double.parseDouble(acme.currValue);
        assertEquals(current - 47220, acme.value, 0.001); // P&L: the current value less what was invested
        assertEquals(String.format("\u20B9 %.2f (%.2f%%)", acme.value, acme.value / 47220 * 100), text(main, R.id.percent));
    }

    /** The day's P&L with the feed up: the holdings' last prices less the previous close, times the quantity held. */
    @Test
    public void holdingsShowTheirDayProfit() throws Exception {
        bindFeed();
        server.market.find("11").open -= 50; // both held stocks closed lower yesterday: a day's gain
        server.market.find("13").open -= 20;
        MainActivity main = logIn("RK1001", "Rocket@123");
        main.tabBar.findViewById(R.id.holdings).performClick();
        java.util.function.Supplier<String> dayPl = () -> ((TextView) main.secondHoldingsFragment.getView().findViewById(R.id.tod_pl)).getText().toString();
        waitFor(() -> main.depthMap.containsKey("11") && main.depthMap.containsKey("13") && dayPl.get().startsWith("\u20B9") && !dayPl.get().endsWith(" 0.00"));
        double day = 0;
        for (String[] held : new String[][] {{"11", "40"}, {"13", "100"}}) { // the quotes the stub fed
            app.model.Scrip q = main.scripCache.get(held[0]);
            String ltp = q != null ? q.ltp : main.depthMap.get(held[0]).ltp, close = q != null ? q.close : main.depthMap.get(held[0]).close;
            day += (Double.parseDouble(ltp) - Double.parseDouble(close)) * Integer.parseInt(held[1]);
        }
        assertTrue(day > 0);
        assertEquals(String.format("\u20B9 %.2f", day), dayPl.get());
    }

    /** Cancelling one of two open orders from its sheet: its row leaves the book, the other stays. */
    @Test
    public void cancelledOrderLeavesTheList() throws Exception {
        MainActivity main = logInWithOrders();
        OrderDesk.order("13", true, "LIMIT", 10, "800", "CNC"); // a second open order
        main.tabBar.findViewById(R.id.orders).performClick();
        OrdersFragment book = openRow(main.holdingsFragment, 0, 0);
        TradeBookRow first = (TradeBookRow) book.ordersAdapter.items.get(0), other = (TradeBookRow) book.ordersAdapter.items.get(1);
        book.detailPanel.getDialog().findViewById(R.id.sell).performClick(); // cancel the order, then confirm
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(() -> book.rootView.findViewById(R.id.inner).getVisibility() == View.VISIBLE); // the server confirmed
        assertEquals("cancelled", server.trading.book("RK1001").orders.stream().filter(o -> o.id.equals(first.oeId)).findFirst().get().status);
        waitFor(() -> symbol(main.holdingsFragment, 0, 0) != null);
        assertEquals(other.symbol, symbol(main.holdingsFragment, 0, 0));
        assertEquals(1, shown(main.holdingsFragment, 0).getAdapter().getItemCount());
    }

    /** A position's sheet with the feed up: the daily price range from the server's depth reply, then the last price as the feed moves it. */
    @Test
    public void positionSheetShowsItsPriceRangeAndLastPrice() throws Exception {
        bindFeed();
        MainActivity main = logInWithOrders();
        main.tabBar.findViewById(R.id.holdings).performClick();
        tapTab(main.secondHoldingsFragment, R.id.tabLayout, 1); // positions
        QuoteDetailFragment sheet = (QuoteDetailFragment) openRow(main.secondHoldingsFragment, 1, 0).detailPanel;
        String band = ((JSONArray) server.trading.answer("mbp.php", Map.of("symbol_token", "11"))).getJSONArray(5).getString(67);
        RangeBar dpr = sheet.positionPage.dprRange;
        waitFor(() -> band.equals(dpr.lowValue + "-" + dpr.highValue));
        TextView price = sheet.dialog.findViewById(R.id.price), percent = sheet.dialog.findViewById(R.id.percent);
        String last = percent.getText().toString();
        waitFor(() -> !percent.getText().toString().equals(last)); // a tick
        Market.Instrument acme = server.market.find("11");
        waitFor(() -> price.getText().toString().equals("+" + acme.price(acme.price)));
    }

    /** The order book's sheet: a tap on its ladder's sell side opens a sell order at that row's price. */
    @Test
    public void bookSheetLadderSellOpensASellOrder() throws Exception {
        MainActivity main = logInWithOrders();
        main.tabBar.findViewById(R.id.orders).performClick();
        QuoteDetailFragment sheet = (QuoteDetailFragment) openRow(main.holdingsFragment, 0, 0).detailPanel;
        sheet.pager.setCurrentItem(1); // the ladder
        LadderPage ladder = sheet.ladderPage;
        waitFor(() -> ladder.recyclerView != null && ladder.recyclerView.getChildCount() > 1);
        LadderPage.LadderAdapter.CellViewHolder cell = (LadderPage.LadderAdapter.CellViewHolder) ladder.recyclerView.getChildViewHolder(ladder.recyclerView.getChildAt(1));
        String tapped = cell.priceRange.getText().toString();
        cell.ask.performClick();
        app.chart.ui.OrderFragment order = main.orderFragment;
        waitFor(() -> order.isAdded() && order.rootView.findViewById(R.id.data2).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.sell), ((TextView) order.sellButton).getText().toString()); // the slide reads SELL
        assertEquals(tapped, order.priceEdit.getText().toString());
    }

    /** A view's text in the first shown holding row. */
    static String text(MainActivity main, int id) {
        RecyclerView.ViewHolder holder = shown(main.secondHoldingsFragment, 0).findViewHolderForAdapterPosition(0);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }
}
