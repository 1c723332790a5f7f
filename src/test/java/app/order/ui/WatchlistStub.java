package app.order.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import app.market.watchlist.WatchlistFragment;
import app.rocket.com.data.SocketService;
import app.rocket.com.ui.Stub;
import app.rocket.com.ui.main.MainActivity;

import org.robolectric.Robolectric;

import stub.server.Market;

/** The watchlist tests' start: the seed client logged in with the price feed bound, on the first list page. */
public abstract class WatchlistStub extends Stub {
    MainActivity main;
    QuoteListFragment page;

    /** Logs in with the price feed service bound, and waits for the first watchlist page's rows. */
    void openWatchlist() throws Exception {
        SocketService feed = Robolectric.buildService(SocketService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SocketService.class),
                new ComponentName(app, SocketService.class), feed.onBind(new Intent()));
        main = logIn("RK1001", "Rocket@123");
        WatchlistFragment list = main.watchlistFragment;
        waitFor(() -> list.pagerAdapter != null && list.pagerAdapter.fragments.get(0).adapter != null);
        page = list.pagerAdapter.fragments.get(0);
    }

    List<String> serverRows() {
        List<String> ids = new ArrayList<>();
        for (Market.Instrument in : server.quotes.watches("RK1001").get(0).rows) ids.add(in.id);
        return ids;
    }

    QuotesAdapter.QuoteViewHolder row(int i) {
        return (QuotesAdapter.QuoteViewHolder) page.recyclerView.findViewHolderForAdapterPosition(i);
    }
}
