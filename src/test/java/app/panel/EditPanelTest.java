/*
 * Drives the edit panel inside a logged-in MainActivity against the stub server. The order helper
 * first places a real order in the stub's book, so the panel has something to load. The modify
 * tests select that order and wait until its values and price are in. They then change the fields
 * and submit, either directly or through a simulated slide, and check the stub's order. The
 * conversion test gives the panel a position instead and checks that the stub records it as moved
 * from MIS to CNC.
 */
package app.panel;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.ServerConfig;
import app.model.LoginData;
import app.model.PositionRow;
import app.model.TradeBookRow;
import app.rocket.com.ui.Stub;
import app.rocket.com.ui.main.MainActivity;
import stub.server.Trading;

/** The edit panel: an open order modified, an intraday position converted to delivery. */
@RunWith(RobolectricTestRunner.class)
public class EditPanelTest extends Stub {

    /**
     * Posts the form straight to addorder.php with the client's login token prepended; setDoOutput
     * makes HttpURLConnection send a POST. The reply body is returned but the tests ignore it.
     */
    private String order(String form) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(ServerConfig.apiUrl + "addorder.php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("login_token=" + LoginData.getInstance(app).userInfo.clientName + "&" + form).getBytes());
        return new String(c.getInputStream().readAllBytes());
    }

    /**
     * The copy into a new ArrayList gives a growable list, since Arrays.asList is fixed-size.
     */
    private static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** Logs in, places an open limit order for 5 ACME at 1100 and opens the modify panel on it once its values are in. */
    private EditOrderFragment modifyPanel() throws Exception {
        MainActivity main = logIn("RK1001", "Rocket@123");
        order("token=11&buy_sell=1&order_type=LIMIT&volume=5&price=1100&OEFIELD3=Y");
        EditOrderFragment panel = main.editOrderFragment;
        // TradeBookRow takes parallel lists: the values (the stub's first order id and "ACME") and
        // their column names ("OEID", "Symbol").
        panel.selectedOrder = new TradeBookRow(list(server.trading.book("RK1001").orders.get(0).id, "ACME"), list("OEID", "Symbol"));
        main.showSection(panel, "editOrderFragment");
        // Both orderInfo and priceReceived must be set before the test reads the quantity field or
        // overwrites it.
        waitFor(() -> panel.orderInfo != null && panel.priceReceived);
        return panel;
    }

    @Test
    public void openOrderIsModified() throws Exception {
        EditOrderFragment panel = modifyPanel();
        Trading.Order open = server.trading.book("RK1001").orders.get(0);
        assertEquals("5", panel.qtyEdit.getText().toString());
        panel.qtyEdit.setText("8");
        panel.priceEdit.setText("1105.50");
        panel.validateAndSubmit();
        waitFor(() -> open.pending == 8);
        // The entered "1105.50" must reach the stub as exactly 1105.5, with a delta of 0.
        assertEquals(1105.5, open.price, 0);
    }

    /** A slide past half that ends in a cancel (the system took the gesture) sends nothing; the next full slide sends the form. */
    @Test
    public void cancelledSlideDoesNotModify() throws Exception {
        EditOrderFragment panel = modifyPanel();
        Trading.Order open = server.trading.book("RK1001").orders.get(0);
        // centerX is the x coordinate the slide moves to, so the test waits until the panel has a
        // positive value for it.
        waitFor(() -> panel.centerX > 0);
        panel.qtyEdit.setText("8");
        slide(panel, MotionEvent.ACTION_CANCEL);
        panel.qtyEdit.setText("9");
        slide(panel, MotionEvent.ACTION_UP);
        waitFor(() -> !panel.isAdded()); // "Order modified" closes the panel
        // Only the second value, 9, ends up pending on the order.
        assertEquals(9, open.pending);
    }

    /** The user swipes the strip across; the gesture ends with the given action. */
    private static void slide(EditOrderFragment panel, int end) {
        long t = android.os.SystemClock.uptimeMillis();
        // The three events share one down time and event time t: down at x 0, a move to centerX,
        // then the given end action there, all at y 0.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, panel.centerX}, {end, panel.centerX}})
            panel.movementView.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], step[1], 0, 0));
    }

    @Test
    public void intradayPositionBecomesDelivery() throws Exception {
        MainActivity main = logIn("RK1001", "Rocket@123");
        order("token=11&buy_sell=1&order_type=MARKET&volume=3&price=0&OEFIELD3=N");
        EditOrderFragment panel = main.editOrderFragment;
        // Values and column names are parallel lists: token 11, ACME, 3 carried forward, 0 brought
        // forward, product MIS with flag I.
        PositionRow pos = new PositionRow(list("11", "ACME", "3", "0", "MIS", "I"), list("Select", "Symbol", "C/F Qty", "B/F Qty", "Intra/CNC", "Intra/CNC Flag"));
        pos.unusedText = "0|Convert 3 ACME from MIS to CNC";
        panel.selectedPosition = pos;
        // Only the position is set; any order left on the panel is cleared.
        panel.selectedOrder = null;
        main.showSection(panel, "editNetPositionFragment");
        waitFor(() -> panel.rootView != null);
        assertEquals("3", panel.qtyEdit.getText().toString());
        panel.validateAndSubmit();
        waitFor(() -> !server.trading.book("RK1001").converted.isEmpty());
        // The stub's converted map is keyed by "token|old product" and holds the new product.
        assertEquals("CNC", server.trading.book("RK1001").converted.get("11|MIS"));
    }
}
