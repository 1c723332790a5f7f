package app.order.ui;

import static org.junit.Assert.assertFalse;

import android.view.View;

import app.rocket.com.R;
import app.rocket.com.ui.search.SearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.Market;

/** The search's add and remove and the header's indices, from the login screen on, with the feed running. */
@RunWith(RobolectricTestRunner.class)
public class ChainIndexJobsTest extends WatchlistStub {
    /** A scrip added from a search is taken out again by its tick in the same search. */
    @Test
    public void scripAddedInASearchIsRemovedInIt() throws Exception {
        openWatchlist();
        page.rootView.findViewById(R.id.search).performClick();
        SearchFragment search = main.searchFragment;
        waitFor(() -> search.searchEdit != null);
        search.searchEdit.setText("GLOBEX");
        waitFor(() -> search.adapter != null && search.adapter.getCount() == 2);
        int bse = search.adapter.items.get(0).type.equals("14") ? 0 : 1;
        search.adapter.getView(bse, null, search.listView).findViewById(R.id.add).performClick();
        waitFor(() -> search.adapter.knownTokens.contains("14"));
        View row = search.adapter.getView(bse, null, search.listView);
        row.findViewById(R.id.added).performClick();
        waitFor(() -> !serverRows().contains("14"));
        waitFor(() -> !search.adapter.addedTokens.contains("14"));
        assertFalse(search.adapter.knownTokens.contains("14"));
    }

    /** The header's four indices move with the feed from the start, each with its own price. */
    @Test
    public void headerIndicesMoveFromTheStart() throws Exception {
        openWatchlist();
        android.widget.LinearLayout strip = main.findViewById(R.id.ind);
        waitFor(() -> {
            for (int i = 0; i < 4; i++) {
                app.model.StockQuote index = main.selectedIndices.get(i);
                Market.Instrument in = server.market.find(index.symbol);
                if (!((android.widget.TextView) strip.getChildAt(i)).getText().toString().equals(index.name + "\n" + in.price(in.price))) return false;
            }
            return true;
        });
    }
}
