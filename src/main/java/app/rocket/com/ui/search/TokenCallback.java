/*
 * Handles the reply to a request that resolves a token for a chosen Scrip, logged under
 * bsenseChangeUrl. The Scrip given at construction is updated in place with the returned TOKEN and
 * then passed to the view's onItemSelected.
 */
package app.rocket.com.ui.search;

import app.model.Scrip;
import app.config.ServerConfig;
import app.network.callback.ResponseCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenCallback extends ResponseCallback {
    public final WatchlistPresenter owner;
    public final Scrip watchItem;
    public final HashMap params;

    public TokenCallback(WatchlistPresenter watchlistPresenter, Scrip watchItem, HashMap params) {
        this.owner = watchlistPresenter;
        this.watchItem = watchItem;
        this.params = params;
    }

    @Override
    public void onError(String error) {
        if (this.owner.view == null) {
            return;
        }

        // An empty error reopens search and clears the quotes with nulls; a non-empty one is shown
        // as a toast.
        if (error.isEmpty()) {
            owner.view.openSearch();
            owner.view.updateQuotes(null, null);
        } else {
            owner.view.showToast(error);
        }
    }

    @Override
    public void onStatus(String status) {
        try {
            owner.dataStore.logErrorApi(owner.dataStore.getSessionData().userInfo.clientCode, owner.dataStore.getSessionData().userInfo.clientType, ServerConfig.bsenseChangeUrl, params.toString(), status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        if (owner.view == null) {
            return;
        }

        try {
            // Only a reply whose MessageType is 61 is used; any other reply is ignored. A missing
            // TOKEN or a parse failure is printed, and the quotes are cleared with nulls.
            if (response.has("MessageType") && response.getInt("MessageType") == 61) {
                watchItem.token = response.getString("TOKEN");
                owner.view.onItemSelected(watchItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
            owner.view.updateQuotes(null, null);
        }
    }
}
