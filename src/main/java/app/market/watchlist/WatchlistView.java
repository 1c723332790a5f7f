/*
 * Callbacks the presenter makes into the watch list screen after server replies.
 */
package app.market.watchlist;

public interface WatchlistView {

    void reload();

    void showMessage(String message);

    void openAddDialog();

    void openTrade(String resultSelectedSymbol, String resultSelectedExc);
}
