package app.order.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.api.Prefs;
import app.rocket.com.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.server.Market;

/** The watchlist jobs, from the login screen on, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class WatchlistJobsTest extends WatchlistStub {
    List<String> rows() {
        return new ArrayList<>(page.adapter.symbols);
    }

    String texts() {
        String all = "";
        for (int i = 0; i < page.adapter.getItemCount(); i++) all += row(i).valueView.getText() + " " + row(i).percentView.getText() + ";";
        return all;
    }

    /** The watchlist shows the client's scrips with prices that move with the feed; a new list can be made. */
    @Test
    public void pricesMoveAndANewListIsCreated() throws Exception {
        openWatchlist();
        assertEquals(List.of("11", "13", "51", "82"), rows());
        String shown = texts();
        waitFor(() -> !texts().equals(shown));
        main.findViewById(R.id.add_marketWatch).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        waitFor(() -> main.watchlistFragment.pagerAdapter.getCount() == 2);
        assertEquals(2, server.quotes.watches("RK1001").size());
    }

    /** A search finds the server's instruments; one added shows in the list, also after a reload. */
    @Test
    public void searchedScripIsAddedAndStaysAfterAReload() throws Exception {
        openWatchlist();
        page.rootView.findViewById(R.id.search).performClick();
        app.rocket.com.ui.search.SearchFragment search = main.searchFragment;
        waitFor(() -> search.searchEdit != null);
        search.searchEdit.setText("GLOBEX");
        waitFor(() -> search.adapter != null && search.adapter.getCount() == 2);
        int bse = search.adapter.items.get(0).type.equals("14") ? 0 : 1;
        android.view.View item = search.adapter.getView(bse, null, search.listView);
        item.findViewById(R.id.add).performClick();
        waitFor(() -> search.adapter.knownTokens.contains("14"));
        assertTrue(serverRows().contains("14"));
        main.onBackPressed();
        waitFor(() -> main.watchlistFragment.pagerAdapter.fragments.get(0).adapter != null
                && main.watchlistFragment.pagerAdapter.fragments.get(0).adapter.symbols.contains("14"));
        // pulled to refresh: the list comes from the server again
        page = main.watchlistFragment.pagerAdapter.fragments.get(0);
        page.adapter.symbols.remove("14");
        page.presenter.loadWatch(page.selectedKey, page.subKey, page.tertiaryKey, true, true);
        waitFor(() -> page.adapter.symbols.contains("14"));
        assertEquals(List.of("11", "13", "51", "82", "14"), rows());
    }

    /** A row's delete button removes the scrip from the list and the server. */
    @Test
    public void deletedScripLeavesTheList() throws Exception {
        openWatchlist();
        row(1).coverView.performClick();
        row(1).deleteView.performClick();
        waitFor(() -> page.adapter.getItemCount() == 3);
        assertEquals(List.of("11", "51", "82"), rows());
        assertEquals(List.of("11", "51", "82"), serverRows());
    }

    /** A row dragged to another place keeps it on the server. */
    @Test
    public void draggedRowKeepsItsPlace() throws Exception {
        openWatchlist();
        OptionSwipeHelper drag = (OptionSwipeHelper) page.itemTouchCallback;
        drag.onMove(page.recyclerView, row(0), row(1));
        drag.clearView(page.recyclerView, row(1));
        assertEquals(List.of("13", "11", "51", "82"), rows());
        waitFor(() -> serverRows().equals(List.of("13", "11", "51", "82")));
    }

    /** The list switches to cards and back; the filter sheet filters by exchange and sorts. */
    @Test
    public void viewSwitchFilterAndSort() throws Exception {
        openWatchlist();
        page.rootView.findViewById(R.id.switch_view).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.card_view).performClick();
        waitFor(() -> page.adapter != null && page.adapter.viewType == 1);
        page.rootView.findViewById(R.id.switch_view).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.list_view).performClick();
        waitFor(() -> page.adapter != null && page.adapter.viewType == 0);
        page.showFilterSheet();
        waitFor(() -> page.filterSheet.dialog != null);
        page.filterSheet.dialog.findViewById(R.id.a2z).performClick();
        page.filterSheet.dialog.findViewById(R.id.a2z).performClick();
        waitFor(() -> rows().equals(List.of("51", "13", "82", "11")));
        page.filterSheet.filtersLayout.getChildAt(1).findViewById(R.id.nse).performClick(); // MCX
        waitFor(() -> rows().equals(List.of("82")));
    }

    /** The quote sheet shows the depth, switches to the BSE listing, pins a spot, loads the analysis page. */
    @Test
    public void quoteSheetDepthExchangeSwitchSpotAndAnalysis() throws Exception {
        openWatchlist();
        RefreshablePortfolio sheet = openSheet(0);
        assertNotEquals("", sheet.detailFragment.totalBuy.getText().toString());
        waitFor(() -> sheet.bseItem != null && sheet.bseItem.token.equals("12")
                && sheet.dialog.findViewById(R.id.bnparent).getVisibility() == android.view.View.VISIBLE);
        sheet.bseButton.setChecked(true);
        waitFor(() -> sheet.bseUpdated);
        assertEquals("12", sheet.getActiveQuote().token);
        // the change line is the BSE listing's change and percent
        Market.Instrument bse = server.market.find("12");
        waitFor(() -> ((TextView) sheet.rootView.findViewById(R.id.percent)).getText().toString().equals(bse.price(bse.price - bse.open)
                + " (" + String.format(java.util.Locale.ROOT, "%.2f", (bse.price - bse.open) * 100 / bse.open) + "%)"));
        assertTrue(((android.webkit.WebView) sheet.chartFragment.webView) != null
                && shadowOf(sheet.chartFragment.webView).getLastLoadedUrl().contains("analysis.php?site=rocket&symbol=ACME&source=NSE"));
        ((android.view.View) sheet.detailFragment.rootView.findViewById(R.id.spot1).getParent()).performClick();
        assertTrue(Prefs.getString2(main, "SPOT1").contains("\"token\":\"12\""));
        assertTrue(((TextView) main.findViewById(R.id.spot1)).getText().toString().startsWith("ACME"));
    }

    /** A future's F&O page lists the option chain by expiry and strike, and its LTP tab streams prices. */
    @Test
    public void optionChainAndItsPriceStream() throws Exception {
        openWatchlist();
        RefreshablePortfolio sheet = openSheet(2);
        FutOptFragment chain = sheet.marketDepthFragment;
        waitFor(() -> chain.recyclerView != null && chain.recyclerView.getAdapter() != null && chain.recyclerView.getAdapter().getItemCount() == 2);
        assertEquals(2, chain.expiryDates.size());
        waitFor(() -> chain.chainByExpiry.get(chain.expiryDates.get(0)).get("2400000").bidQuote != null);
        chain.rootView.findViewById(R.id.ltp).performClick();
        // the 24000 call's row (LTP column) shows the stub's last price of that option
        Market.Instrument call = server.market.find("53");
        waitFor(() -> ((FutOptFragment.OptionChainAdapter) chain.recyclerView.getAdapter()).contractMap.get("2400000").bidQuote.getAsk().equals(call.price(call.price)));
    }

    /** The price ladder steps by the scrip's tick; a bid tapped opens the order screen at that price. */
    @Test
    public void ladderTapOpensTheOrderScreen() throws Exception {
        openWatchlist();
        RefreshablePortfolio sheet = openSheet(0);
        sheet.pager.setCurrentItem(1);
        LadderPage ladder = sheet.optionChainFragment;
        waitFor(() -> ladder.priceStep > 0 && ladder.recyclerView.getChildCount() > 1);
        LadderPage.LadderAdapter.CellViewHolder cell = (LadderPage.LadderAdapter.CellViewHolder) ladder.recyclerView.getChildViewHolder(ladder.recyclerView.getChildAt(0));
        LadderPage.LadderAdapter.CellViewHolder next = (LadderPage.LadderAdapter.CellViewHolder) ladder.recyclerView.getChildViewHolder(ladder.recyclerView.getChildAt(1));
        double step = Double.parseDouble(cell.priceRange.getText().toString()) - Double.parseDouble(next.priceRange.getText().toString());
        assertEquals(0.05, Math.abs(step), 1e-6);
        cell.bid.performClick();
        waitFor(() -> main.orderFragment.isAdded());
        assertTrue(main.orderFragment.liveFeed);
    }

    /** The header strip opens the chooser with the server's indices; a fifth is refused, one dropped makes room, the new one moves. */
    @Test
    public void indexChooser() throws Exception {
        openWatchlist();
        main.findViewById(R.id.ind).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.listView) != null
                && ((android.widget.ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).getCount() == 5);
        android.app.Dialog chooser = ShadowDialog.getLatestDialog();
        android.widget.ListView list = chooser.findViewById(R.id.listView);
        android.widget.EditText search = chooser.findViewById(R.id.searchEdTxt);
        search.setText("50");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // NIFTY 50: four are shown already
        assertEquals(4, main.selectedIndices.size());
        search.setText("bank");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // Nifty Bank leaves
        search.setText("50");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        chooser.findViewById(R.id.done).performClick();
        assertTrue(Prefs.getString2(main, "INDICES").contains("NIFTY 50") && !Prefs.getString2(main, "INDICES").contains("Nifty Bank"));
        android.widget.LinearLayout strip = main.findViewById(R.id.ind);
        assertEquals(4, strip.getChildCount());
        Market.Instrument nifty = server.market.find("NIFTY");
        waitFor(() -> ((TextView) strip.getChildAt(3)).getText().toString().equals("NIFTY 50\n" + nifty.price(nifty.price)));
    }
}
