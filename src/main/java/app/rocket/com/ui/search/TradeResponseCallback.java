/*
 * Handles a reply from mbpUrl when isBuy is true and from mbp1Url otherwise. It logs timing and
 * success, then passes two arrays from the reply's data to the view. The start time and parameters
 * captured at construction give the elapsed time and the logged request text, and the same URL
 * choice is repeated in every log call.
 */
package app.rocket.com.ui.search;

import java.util.HashMap;

import app.config.AppFlags;
import app.config.ServerConfig;
import app.network.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class TradeResponseCallback extends ResponseCallback {
    public final WatchlistPresenter owner;
    public final boolean isBuy;
    public final long startTime;
    public final HashMap params;

    public TradeResponseCallback(WatchlistPresenter watchlistPresenter, boolean buy, long startTime, HashMap map) {
        owner  = watchlistPresenter;
        isBuy = buy;
        this.startTime = startTime;
        params = map;
    }

    @Override
    public void onError(String error) {
        // Logged with status 0 before the view check, so a failure is recorded even when there is
        // no view.
        if (AppFlags.enabled) {
            owner.dataStore.logDatedEvent((this.isBuy ? ServerConfig.mbpUrl : ServerConfig.mbp1Url), 0, this.startTime, System.currentTimeMillis() - this.startTime, this.params.toString(), error);
        }
        if (owner.view == null) {
            return;
        }
        owner.view.showToast(error);
    }

    @Override
    public void onStatus(String status) {
        try {
            owner.dataStore.logErrorApi(owner.dataStore.getSessionData().userInfo.clientCode, owner.dataStore.getSessionData().userInfo.clientType, this.isBuy ? ServerConfig.mbpUrl : ServerConfig.mbp1Url, this.params.toString(), status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        if (AppFlags.enabled) {
            owner.dataStore.logDatedEvent((this.isBuy ? ServerConfig.mbpUrl : ServerConfig.mbp1Url), 1, this.startTime, System.currentTimeMillis() - this.startTime, this.params.toString(), response.toString());
        }
        try {
            // Success is also reported through logApiCall with the part of clientType before the
            // first hyphen; for example, "ABC-1" gives "ABC". This happens before the view check.
            owner.dataStore.logApiCall(owner.dataStore.getSessionData().userInfo.clientType.split("-")[0], this.startTime, System.currentTimeMillis() - this.startTime, this.isBuy ? ServerConfig.mbpUrl : ServerConfig.mbp1Url, this.params.toString(), "Success");
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        if (owner.view == null) {
            return;
        }
        try {
            // data must be an array of arrays. The string at index 1 of its first array decides
            // the outcome: a logged-off message shows a toast and opens the menu with the URL and
            // the raw reply.
            if (response.getJSONArray("data").getJSONArray(0).getString(1).contains("User has been logged off")) {
                if (this.isBuy) {
                    String str = ServerConfig.mbpUrl;
                } else {
                    String str2 = ServerConfig.mbp1Url;
                }
                this.params.toString();
                response.toString();
                owner.view.showToast("User has been logged off");
                owner.view.openMenu(this.isBuy ? ServerConfig.mbpUrl : ServerConfig.mbp1Url, response.toString());
            } else {
                        // Otherwise the arrays at indexes 5 and 1 of data are passed to
                        // updateQuotes, in that order.
                        owner.view.updateQuotes(response.getJSONArray("data").getJSONArray(5), response.getJSONArray("data").getJSONArray(1));
            }
        } catch (Exception e3) {
            // A missing index or a value that is not an array lands here, and the quotes are
            // cleared with nulls.
            e3.printStackTrace();
            owner.view.updateQuotes(null, null);
        }
    }
}
