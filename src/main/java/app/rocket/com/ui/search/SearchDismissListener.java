/*
 * Runs when the search result sheet is dismissed. It clears the fragment's dataLoaded flag and
 * childView, so later quote, group and order updates are no longer forwarded to a sheet. It then
 * sends the CLOSEMBP and CloseFut commands and empties selectedSymbol on the host activity chosen
 * by MainActivityTab.isTablet.
 */
package app.rocket.com.ui.search;

import android.content.Context;

import app.market.dialog.Dismissible;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

public class SearchDismissListener implements Dismissible {

    public final SearchAdapterCallback callback;

    public SearchDismissListener(SearchAdapterCallback callback) {
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        SearchFragment fragment = this.callback.fragment;
        fragment.dataLoaded = false;
        fragment.childView = null;
        Context context = fragment.context;
        if (MainActivityTab.isTablet) {
            ((MainActivityTab)context).sendCommand("CLOSEMBP", "");
            ((MainActivityTab)this.callback.fragment.context).sendCommand("CloseFut", "");
            ((MainActivityTab)this.callback.fragment.context).selectedSymbol = "";
        } else {
            ((MainActivity)context).sendCommand("CLOSEMBP", "");
            ((MainActivity)this.callback.fragment.context).sendCommand("CloseFut", "");
            ((MainActivity)this.callback.fragment.context).selectedSymbol = "";
        }
    }

}
