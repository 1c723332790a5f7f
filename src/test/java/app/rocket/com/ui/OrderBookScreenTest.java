package app.rocket.com.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.OrderDesk;
import app.market.dialog.OrderFragment;
import app.market.dialog.OrdersFragment;
import app.model.LoginData;
import app.model.PositionRow;
import app.model.StockHolding;
import app.model.TradeBookRow;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;

/** J14, J16, J17: the bottom bar's order book and portfolio show what the server's books hold. */
@RunWith(RobolectricTestRunner.class)
public class OrderBookScreenTest extends Stub {

    static ArrayList<?> rows(OrderFragment section, int page) {
        if (section.pagerAdapter == null) return null;
        OrdersFragment p = section.pagerAdapter.pages.get(page);
        return p.ordersAdapter == null ? null : p.ordersAdapter.items;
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

        main.tabBar.findViewById(R.id.holdings).performClick();
        waitFor(() -> rows(main.secondHoldingsFragment, 0) != null && rows(main.secondHoldingsFragment, 0).size() > 1);
        assertEquals("GLOBEX", ((StockHolding) rows(main.secondHoldingsFragment, 0).get(1)).getStockName());
        main.secondHoldingsFragment.selectTab(1);
        waitFor(() -> rows(main.secondHoldingsFragment, 1) != null && !rows(main.secondHoldingsFragment, 1).isEmpty());
        assertEquals("2", ((PositionRow) rows(main.secondHoldingsFragment, 1).get(0)).getCfQty());
    }
}
