/*
 * Places a LIMIT buy of 5 of token 11 at 1100 through OrderDesk, then drives OrderService on that
 * order. The listener is a recorder that appends one entry per callback, as the method name and a
 * colon followed by the argument. The test first waits for showTrades and parses the order's
 * current values from that entry. It then sends a new volume and price, waits for setMode, and
 * checks the stub's book.
 */
package app.panel;

import static app.OrderDesk.await;
import static app.OrderDesk.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.OrderDesk;

/** Modifying an open order: the pre-edit values, then the modification, through OrderService. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrderServiceTest {

    @Test
    public void openOrderIsReadAndModified() throws Exception {
        List<String> calls = new ArrayList<>();
        OrderService service = new OrderService(OrderDesk.login());
        JSONArray[] trades = new JSONArray[1];
        service.listener = OrderDesk.recorder(PanelCallbacks.class, calls);
        String id = OrderDesk.order("11", true, "LIMIT", 5, "1100", "CNC");

        // The order's current values come back as a showTrades call; the last recorded entry holds
        // a JSON array after its prefix.
        service.cancelOrder(id, OrderDesk.loginKey, "");
        await(() -> has(calls, "showTrades"));
        String reply = calls.get(calls.size() - 1);
        OrderRecord record = new OrderRecord(new JSONArray(reply.substring("showTrades:".length())));
        // The price was placed as "1100" but comes back with two decimals.
        assertEquals("1100.00", record.price);
        assertEquals("5", record.volume);

        HashMap<String, String> params = new HashMap<>();
        params.put("order_id", id);
        params.put("login_token", OrderDesk.loginKey);
        params.put("volume", "8");
        params.put("price", "1105.50");
        service.requestSettings(params);
        await(() -> has(calls, "setMode"));
        // setMode:1 is the reply recorded for the accepted modification; on failure, the message
        // prints all recorded calls.
        assertTrue(calls.toString(), calls.contains("setMode:1"));
        assertEquals(1105.5, OrderDesk.server.trading.book("RK1001").orders.get(0).price, 0);
        assertEquals(8, OrderDesk.server.trading.book("RK1001").orders.get(0).pending);
    }
}
