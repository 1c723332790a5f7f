/*
 * Empty type the fragment has injected; the fragment's code casts it to WatchlistPresenter.
 */
package app.market.watchlist;

public interface WatchlistPresenterMarker {

}
