package app.order.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import app.rocket.com.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.Market;

/** The watchlist rows, their quote sheets, the header spots and the row's depth ladder, with the feed on. */
@RunWith(RobolectricTestRunner.class)
public class QuoteJobsTest extends WatchlistStub {
    /** The server's last price of an instrument, as it sends it. */
    String price(String id) {
        Market.Instrument in = server.market.find(id);
        return in.price(in.price);
    }

    /** The server's day change and percent, as "change (percent%)". */
    String change(String id) {
        Market.Instrument in = server.market.find(id);
        return in.price(in.price - in.open) + " (" + String.format(Locale.ROOT, "%.2f", (in.price - in.open) * 100 / in.open) + "%)";
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A row's big figure is the last traded price, moving with the feed; the change and percent beside it. */
    @Test
    public void rowShowsTheMovingLastPrice() throws Exception {
        openWatchlist();
        String first = row(0).valueView.getText().toString();
        waitFor(() -> !row(0).valueView.getText().toString().equals(first)
                && row(0).valueView.getText().toString().equals(price("11"))
                && row(0).percentView.getText().toString().equals(change("11")));
    }

    /** Ticks for the other rows leave an open quote sheet's header on its own scrip. */
    @Test
    public void quoteSheetHeaderShowsItsOwnScrip() throws Exception {
        openWatchlist();
        RefreshablePortfolio sheet = openSheet(0);
        for (int i = 0; i < 2; i++) {
            String last = row(3).percentView.getText().toString();
            waitFor(() -> !row(3).percentView.getText().toString().equals(last));
            assertEquals("ACME", text(sheet.rootView, R.id.symbol));
        }
        waitFor(() -> text(sheet.rootView, R.id.price).equals("+" + price("11")) && text(sheet.rootView, R.id.percent).equals(change("11")));
    }

    /** The quote sheet's depth puts each level's quantity under Qty and its order count under Orders. */
    @Test
    public void quoteSheetDepthColumns() throws Exception {
        openWatchlist();
        RefreshablePortfolio sheet = openSheet(0);
        ViewGroup bids = sheet.detailFragment.buyValues, offers = sheet.detailFragment.sellValues;
        waitFor(() -> {
            for (int i = 1; i <= 5; i++)
                if (!text(bids.getChildAt(i), R.id.orders).equals("" + i) || !text(bids.getChildAt(i), R.id.qty).equals("" + (4 + i))
                        || !text(offers.getChildAt(i), R.id.orders).equals("" + i) || !text(offers.getChildAt(i), R.id.qty).equals("" + (3 + i)))
                    return false;
            return true;
        });
    }

    /** A scrip pinned to the header's second spot stays there and follows its price; the first spot keeps its scrip. */
    @Test
    public void pinnedSpotStays() throws Exception {
        openWatchlist();
        RefreshablePortfolio sheet = openSheet(1);
        ((View) sheet.detailFragment.rootView.findViewById(R.id.spot2).getParent()).performClick();
        String pinned = text(main.getWindow().getDecorView(), R.id.spot2);
        assertEquals("GLOBEX", pinned.split(" ")[0]);
        assertEquals("ACME", text(main.getWindow().getDecorView(), R.id.spot1).split(" ")[0]);
        waitFor(() -> !text(main.getWindow().getDecorView(), R.id.spot2).equals(pinned)
                && text(main.getWindow().getDecorView(), R.id.spot2).equals("GLOBEX  " + price("13")));
    }

    /** The row's ladder icon shows the ladder (not a spinner), its rows a tick (0.05) apart, its last price following the feed. */
    @Test
    public void rowLadderRowsAreATickApart() throws Exception {
        openWatchlist();
        row(0).coverView.performClick();
        row(0).ladderView.performClick();
        waitFor(() -> page.bottomSheet instanceof QuoteDetailSheet && ((QuoteDetailSheet) page.bottomSheet).rootView != null
                && ((QuoteDetailSheet) page.bottomSheet).ladderList.getChildCount() > 1);
        QuoteDetailSheet ladder = (QuoteDetailSheet) page.bottomSheet;
        assertEquals(View.VISIBLE, ladder.ladderList.getVisibility());
        assertEquals(View.GONE, ladder.progressBar.getVisibility());
        double top = Double.parseDouble(text(ladder.ladderList.getChildAt(0), R.id.priceRange));
        double next = Double.parseDouble(text(ladder.ladderList.getChildAt(1), R.id.priceRange));
        assertEquals(0.05, next - top, 1e-6);
        // the last-price row follows the feed
        String shown = text(ladder.ladderList.getChildAt(0), R.id.priceRange);
        waitFor(() -> !text(ladder.ladderList.getChildAt(0), R.id.priceRange).equals(shown)
                && text(ladder.ladderList.getChildAt(0), R.id.priceRange).equals(price("11")));
    }

    /** A detail page handed its depth (none yet) before its view exists binds it later. */
    @Test
    public void depthBeforeTheDetailPageHasItsView() {
        new DetailFragment().setData(null);
    }
}
