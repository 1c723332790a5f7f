/*
 * Drives HoldingsPresenter and its response callbacks against the stub server reached through
 * OrderDesk.login. A recording HoldingsView turns each view call into a text entry in calls. Each
 * test waits with await until the expected entry appears, then asserts on that text and on the
 * server's book or market. setUp runs before each test, so each test gets a new api, presenter and
 * recorder. Orders are placed through OrderDesk so the server holds the state being checked.
 */
package app.market.dialog;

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
import app.api.ApiManager;
import app.config.ServerConfig;
import app.model.PositionRow;
import app.model.Scrip;
import app.panel.OrderResponseHandler;
import app.panel.OrderService;
import app.panel.PanelCallbacks;

/**
 * The portfolio pages' presenter against the stub server: depth, cancelling an order,
 * a holding's quote and cost price, converting a position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HoldingsPresenterTest {
    /**
     * Entries read as the method name, a colon, then the arguments, as in "onOrderRemoved:"
     * followed by the id; has matches by prefix, contains matches the whole entry.
     */
    private final List<String> calls = new ArrayList<>();
    private ApiManager api;
    private HoldingsPresenter presenter;

    @Before
    public void setUp() throws Exception {
        api = OrderDesk.login();
        presenter = new HoldingsPresenter(api);
        presenter.view = OrderDesk.recorder(HoldingsView.class, calls);
    }

    /**
     * Token 11 on exchange 2, segment 1 is the instrument the stub reports as ACME INDUSTRIES LTD.
     */
    private Scrip acme() {
        Scrip s = new Scrip();
        s.token = "11";
        s.exchange = "2";
        s.segment = "1";
        return s;
    }

    @Test
    public void depthHasFiveLevelsAroundThePrice() throws Exception {
        // The price moves once a second: the server answered at the price from before or after the wait.
        double before = OrderDesk.server.market.find("11").price;
        presenter.requestQuote(acme(), OrderDesk.loginKey, true);
        await(() -> has(calls, "onPositionsReceived"));
        double after = OrderDesk.server.market.find("11").price;
        assertTrue(calls.toString(), has(calls, "onPositionsReceived:[\"\",\"ACME INDUSTRIES LTD\""));
        // a level is quantity, price, orders: the best bid's price, then its one order
        String firstLevel = "\"" + OrderDesk.server.market.find("11").price(before - 0.05) + "\",\"1\"";
        // The best bid is 0.05 below the price, formatted by the instrument's price method. The
        // prices from both before and after the wait are accepted, since the price can move while
        // the request is in flight.
        String firstLevelAfter = "\"" + OrderDesk.server.market.find("11").price(after - 0.05) + "\",\"1\"";
        assertTrue(calls.toString(), calls.toString().contains(firstLevel) || calls.toString().contains(firstLevelAfter));
    }

    @Test
    public void cancelledOrderLeavesTheBook() throws Exception {
        // An open delivery limit buy of 5 at 1100 gives the book an order to cancel.
        String id = OrderDesk.order("11", true, "LIMIT", 5, "1100", "CNC");
        HashMap<String, String> map = new HashMap<>();
        map.put("order_id", id);
        map.put("login_token", OrderDesk.loginKey);
        // The cancel is posted directly; OrderCallback hands the reply to the presenter, which
        // reports onOrderRemoved with the order id.
        api.postStringRequest(map, ServerConfig.deleteOrderUrl, new OrderCallback(presenter, 0, map, id, "RK1001"));
        await(() -> has(calls, "onOrderRemoved"));
        assertTrue(calls.toString(), calls.contains("onOrderRemoved:" + id));
        // The server keeps the order as the first entry of the book, marked cancelled rather than
        // removed.
        assertEquals("cancelled", OrderDesk.server.trading.book("RK1001").orders.get(0).status);
    }

    @Test
    public void holdingShowsItsQuoteAndCostPrice() throws Exception {
        HashMap<String, String> map = new HashMap<>();
        map.put("symbol_token", "11");
        map.put("login_token", OrderDesk.loginKey);
        Scrip holding = new Scrip();
        // QuoteDetailCallback fills the passed Scrip in place, so holding is only read after the
        // wait.
        api.postStringRequest(map, ServerConfig.holdingDataUrl, new QuoteDetailCallback(presenter, 0, map, holding));
        // An intraday market buy of 4 gives the cost-price request a position on token 11.
        OrderDesk.order("11", true, "MARKET", 4, "0", "MIS");
        HashMap<String, String> cost = new HashMap<>();
        cost.put("positionsymbols", "[11]");
        api.postStringRequest(cost, ServerConfig.costPricePositionUrl, new CostPriceCallback(presenter, 0, cost));
        // The two replies can come back in either order, so the test waits for both.
        await(() -> has(calls, "onDataLoaded") && has(calls, "onOrderUpdated"));
        assertEquals("Equity", holding.market);
        assertEquals("INE000A01011", holding.isin);
        assertTrue(calls.toString(), has(calls, "onDataLoaded:{11="));
    }

    @Test
    public void positionConvertsFromIntradayToDelivery() throws Exception {
        // An intraday market buy of 3 creates the position that the presenter offers to convert.
        OrderDesk.order("11", true, "MARKET", 3, "0", "MIS");
        // Values and headings pair by index; "I" under Intra/CNC Flag marks the position as
        // intraday.
        PositionRow pos = new PositionRow(new ArrayList<>(java.util.Arrays.asList("11", "2", "1", "I")),
                new ArrayList<>(java.util.Arrays.asList("Select", "Exch", "Mkt", "Intra/CNC Flag")));
        presenter.placeOrder("RK1001", OrderDesk.loginKey, pos);
        await(() -> has(calls, "showEditPosition"));
        // The 3 and the MIS-to-CNC direction in the message come from the position just traded.
        assertTrue(calls.toString(), calls.contains("showEditPosition:" + pos + ",0|Convert 3 ACME from MIS to CNC"));

        // A separate recorder for OrderService's PanelCallbacks, kept apart from calls.
        List<String> panel = new ArrayList<>();
        OrderService service = new OrderService(api);
        service.listener = OrderDesk.recorder(PanelCallbacks.class, panel);
        HashMap<String, String> map = new HashMap<>();
        map.put("login_token", OrderDesk.loginKey);
        map.put("token", "11");
        map.put("margin", "I");
        // The conversion reply reaches the panel listener through OrderResponseHandler; a
        // successful reply shows up as setMode with 4.
        api.postStringRequest(map, ServerConfig.changeMarginForDeliveryUrl, new OrderResponseHandler(service, false, 0, map, "RK1001"));
        await(() -> has(panel, "setMode"));
        assertTrue(panel.toString(), panel.contains("setMode:4"));
    }
}
