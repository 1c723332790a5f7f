package app.chart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.model.Scrip;
import app.rocket.com.R;
import app.rocket.com.ui.Stub;
import app.rocket.com.ui.main.MainActivity;
import stub.server.Trading;

/** J11 the order screen: its own checks, then a limit buy placed and a holding sold at market (J16). */
@RunWith(RobolectricTestRunner.class)
public class OrderScreenTest extends Stub {

    private static Scrip scrip(String token, String symbol) {
        Scrip s = new Scrip();
        s.token = s.symbolToken = token;
        s.symbol = s.displayName = symbol;
        s.exchange = s.source = "NSE";
        s.market = "Equity";
        s.exchangeCode = "2";
        s.segment = s.marketCode = "1";
        s.securityKey = token + "^2^1";
        s.boardLot = "1";
        return s;
    }

    private OrderFragment open(MainActivity main, Scrip scrip, boolean buy) throws Exception {
        main.openOrder(scrip, new JSONArray(), false, buy);
        OrderFragment order = main.orderFragment;
        waitFor(() -> order.rootView != null && order.rootView.findViewById(R.id.data2).getVisibility() == View.VISIBLE);
        return order;
    }

    private static String shown(OrderFragment order, int id) {
        TextView v = order.rootView.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    /** Swipes to place: the checks run, and when they pass the confirmation's OK sends the order. */
    private static boolean swipe(OrderFragment order, boolean buy) {
        if (!order.confirmOrder(buy)) return false;
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.ok).performClick();
        return true;
    }

    @Test
    public void limitBuyIsCheckedThenPlaced() throws Exception {
        MainActivity main = logIn("RK1001", "Rocket@123");
        OrderFragment order = open(main, scrip("11", "ACME"), true);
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
        assertTrue(swipe(order, true));
        waitFor(() -> server.trading.book("RK1001").orders.size() == 1);
        Trading.Order placed = server.trading.book("RK1001").orders.get(0);
        assertEquals("open LIMIT Buy 5 @ 1100.0", placed.status + " " + placed.type + " " + placed.side + " " + placed.qty + " @ " + placed.price);
    }

    @Test
    public void holdingSoldAtMarketLeavesTheDematAccount() throws Exception {
        MainActivity main = logIn("RK1001", "Rocket@123");
        app.model.StockHolding holding = new app.model.StockHolding(new java.util.ArrayList<>(java.util.Arrays.asList("13", "100")),
                new java.util.ArrayList<>(java.util.Arrays.asList("Token", "Net Available")));
        main.orderFragment.holding = holding;
        main.orderFragment.addMore = false;
        OrderFragment order = open(main, scrip("13", "GLOBEX"), false);
        assertEquals("100", order.qtyEdit.getText().toString());
        order.performClickById(R.id.market);
        order.qtyEdit.setText("10");
        assertTrue(swipe(order, false));
        waitFor(() -> !server.trading.book("RK1001").trades.isEmpty());
        assertEquals(90, server.trading.book("RK1001").holdings.get("13").qty);
    }
}
