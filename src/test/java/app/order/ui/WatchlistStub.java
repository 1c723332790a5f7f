package app.order.ui;

import java.util.ArrayList;
import java.util.List;

import app.market.watchlist.WatchlistFragment;
import app.rocket.com.ui.Stub;
import app.rocket.com.ui.main.MainActivity;

import stub.server.Market;

/** The watchlist tests' start: the seed client logged in with the price feed bound, on the first list page. */
public abstract class WatchlistStub extends Stub {
    MainActivity main;
    QuoteListFragment page;

    /** Logs in with the price feed service bound, and waits for the first watchlist page's rows. */
    void openWatchlist() throws Exception {
        bindFeed();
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

    /** Opens a row's quote sheet (its info button) and waits for its market depth. */
    RefreshablePortfolio openSheet(int i) throws Exception {
        row(i).coverView.performClick();
        row(i).infoView.performClick();
        RefreshablePortfolio sheet = (RefreshablePortfolio) page.bottomSheet;
        waitFor(() -> sheet.detailFragment != null && sheet.detailFragment.buyValues != null && sheet.detailFragment.buyValues.getChildCount() == 6);
        return sheet;
    }
}
