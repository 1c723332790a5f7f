/*
 * Places, cancels and trades orders on the stub server, then runs
 * TradeSessionRepository.validateSession and captures the tables its view receives through
 * showQuotes. A dynamic proxy stands in for AppsTabView: it keeps the first seven showQuotes
 * arguments as ParsedTables and returns null for every call. LoginData's parsers then read the
 * tables by index: 0 order book, 2 trade summaries, 3 positions, 4 activity log, 5 holdings and 6
 * margins.
 */
package app.market.dialog;

import static app.OrderDesk.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.OrderDesk;
import app.api.ApiManager;
import app.model.LoginData;
import app.model.ParsedTable;
import app.model.TradeBookRow;
import app.rocket.com.ui.main.handlers.AppsTabView;
import app.rocket.com.ui.main.handlers.TradeSessionRepository;

/**
 * The order book, trade book and activity log, positions and margin rows, as
 * orders.php sends them to the main screen and the order pages read them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrderBookTest {

    @Test
    public void booksShowWhatTheOrdersDid() throws Exception {
        ApiManager api = OrderDesk.login();
        // Three orders give each book something to show: an open buy, a sell on token 13 that is
        // cancelled next, and a traded intraday buy of 2.
        String open = OrderDesk.order("11", true, "LIMIT", 5, "1100", "CNC");
        String cancelled = OrderDesk.order("13", false, "LIMIT", 10, "900", "CNC");
        OrderDesk.post("delete_order.php", "login_token=" + OrderDesk.loginKey + "&order_id=" + cancelled);
        OrderDesk.order("11", true, "MARKET", 2, "0", "MIS");

        // A one-element holder, because the lambda can only capture effectively final locals but
        // must publish the tables.
        ParsedTable[][] tables = new ParsedTable[1][];
        AppsTabView view = (AppsTabView) Proxy.newProxyInstance(AppsTabView.class.getClassLoader(), new Class<?>[]{AppsTabView.class},
                (proxy, method, args) -> {
                    // Copying as ParsedTable[] requires each argument to be a ParsedTable;
                    // otherwise the copy throws ArrayStoreException.
                    if (method.getName().equals("showQuotes")) tables[0] = java.util.Arrays.copyOf(args, 7, ParsedTable[].class);
                    return null;
                });
        new TradeSessionRepository(view, api).validateSession("RK1001", "RK1001-T6341", OrderDesk.loginKey, false, "order");
        // Blocks until the proxy has seen showQuotes.
        await(() -> tables[0] != null);

        LoginData data = LoginData.getInstance(RuntimeEnvironment.getApplication());
        java.util.ArrayList<TradeBookRow> orders = TradeBookRow.fromTable(tables[0][0]);
        assertEquals(2, orders.size()); // the open order and the total row
        assertEquals(open, orders.get(0).oeId);
        assertEquals("1100.00", orders.get(0).getPrice());
        data.parseSummaries(tables[0][2]);
        // The quantity 2 comes from the intraday market buy, the only order that traded.
        assertEquals("2", data.parseSummaries.get(0).getQuantity());
        data.parseActivities(tables[0][4]);
        // The activity log lists the trade at index 0 and the cancellation at index 2.
        assertEquals("Order Traded", data.activities.get(0).activity);
        assertEquals("Order Cancelled GLOBEX", data.activities.get(2).activity + " " + data.activities.get(2).symbol);
        data.parsePositions(tables[0][3]);
        assertEquals("2", data.positions.get(0).getCfQty());
        // The traded order was placed with product MIS, so the position reads MIS with 2 carried.
        assertEquals("MIS", data.positions.get(0).getIntraCnc());
        data.parseMargins(tables[0][6]);
        assertEquals("ACME", data.margins.get(0).getSymbol());
        data.parseHoldings(tables[0][5]);
        // The holdings come from the stub account rather than from the orders placed here: GLOBEX
        // is second, with 100 available.
        assertEquals("GLOBEX", data.holdings.get(1).getStockName());
        assertEquals("100", data.holdings.get(1).getNetAvailable());
    }
}
