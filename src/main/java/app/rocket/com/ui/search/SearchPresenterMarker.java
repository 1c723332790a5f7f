/*
 * Empty marker type; every shown use casts it to WatchlistPresenter.
 */
package app.rocket.com.ui.search;

public interface SearchPresenterMarker {
}
