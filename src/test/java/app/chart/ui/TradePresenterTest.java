/*
 * Tests order placement and the margin calculator through TradePresenter against the stub server.
 * Each test logs in through OrderDesk and attaches a recorder standing in for OrderView; the
 * recorder adds entries to calls, read as method:arguments such as setOrderState:0. The presenter
 * works asynchronously, so each test waits for a given view call before checking the recorded
 * calls and the server's order book.
 */
package app.chart.ui;

import static app.OrderDesk.await;
import static app.OrderDesk.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.OrderDesk;

/** Placing an order and the margin calculator, through TradePresenter and the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TradePresenterTest {
    private final List<String> calls = new ArrayList<>();
    private TradePresenter presenter;

    @Before
    public void setUp() throws Exception {
        // The view is attached before any request, so every result the presenter reports lands in
        // calls.
        presenter = new TradePresenter(OrderDesk.login());
        presenter.attachView(OrderDesk.recorder(OrderView.class, calls));
    }

    /**
     * Only the order type, price and volume vary. Token 11, buy side 1, zero trigger price and
     * zero disclosed quantity are the same for every order.
     */
    private HashMap<String, String> order(String type, String price, String volume) {
        HashMap<String, String> p = new HashMap<>();
        p.put("login_token", OrderDesk.loginKey);
        p.put("user_id", "RK1001");
        p.put("token", "11");
        p.put("buy_sell", "1");
        p.put("order_type", type);
        p.put("price", price);
        p.put("tprice", "0.00");
        p.put("volume", volume);
        p.put("dqty", "0");
        p.put("ioc", "0");
        p.put("OEFIELD3", "Y");
        p.put("amo_order", "false");
        return p;
    }

    @Test
    public void marketOrderFillsAtTheServersPrice() throws Exception {
        presenter.placeOrder(order("MARKET", "0.00", "5"));
        // The wait ends at the first setOrderState call, which both order tests take as the end of
        // placement. Passing calls.toString() as the assertion message prints everything recorded
        // if the check fails.
        await(() -> has(calls, "setOrderState"));
        // State 0 marks a filled order; the rejected order in the next test gets -1.
        assertTrue(calls.toString(), calls.contains("setOrderState:0"));
        assertTrue(calls.contains("showTradeResult:11,5"));
        assertEquals(1, OrderDesk.server.trading.book("RK1001").trades.size());
    }

    @Test
    public void rejectedOrderShowsTheServersReason() throws Exception {
        // 1100.03 / 0.05 = 22000.6, which is not a whole number of ticks, so the server rejects
        // the price and the presenter shows its reason.
        presenter.placeOrder(order("LIMIT", "1100.03", "5"));
        await(() -> has(calls, "setOrderState"));
        assertTrue(calls.toString(), calls.contains("showMessage:Order Failed : Price should be a multiple of the tick size 0.05"));
        assertTrue(calls.contains("setOrderState:-1"));
    }

    @Test
    public void marginCalculatorShowsTheServersPage() throws Exception {
        // Ten shares at 1000.00 make the 10000.00 order value. The page is also expected to
        // contain 2000.00, a fifth of that value.
        presenter.fetchUrlData("exchange=NSE&symbol=ACME&bs=Buy&product=MIS&of=no&type=cash&lotsize=1&quantity=10&price=1000.00");
        await(() -> has(calls, "showResult"));
        assertTrue(calls.toString(), has(calls, "showResult:<html><body><table><tr><td>Order value</td><td>10000.00"));
        assertTrue(has(calls, "showResult") && calls.toString().contains("<td>2000.00"));
    }
}
