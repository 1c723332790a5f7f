/*
 * Holds the search fragment and session data; SearchCallbacks and SearchDismissListener reach both
 * through its public fields.
 */
package app.rocket.com.ui.search;

import app.model.LoginData;

public class SearchAdapterCallback implements SearchAdapter.SearchListener {

    public final SearchFragment fragment;
    public final LoginData loginData;

    public SearchAdapterCallback(SearchFragment fragment, LoginData loginData) {
        this.fragment = fragment;
        this.loginData = loginData;
    }

}
