/*
 * Handles the server's reply to a request that deletes one entry from a market watch list, logging
 * every outcome through the presenter's data layer. A reply whose data is exactly the deletion
 * confirmation makes the presenter drop the entry from its stored copy and then updates the view.
 * Any other reply, or an error, only resets the loading indicator and reports the message. The
 * constructor values are captured so the callbacks can log timing and parameters and identify the
 * removed entry.
 */
package app.rocket.com.ui.search;

import app.config.AppFlags;
import app.config.ServerConfig;
import app.network.callback.ResponseCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchlistDeleteCallback extends ResponseCallback {
    public final WatchlistPresenter presenter;
    /**
     * Start of the request in epoch millis; each log call subtracts it from the current time to
     * get the elapsed duration.
     */
    public final long startTime;
    public final HashMap params;
    public final String watchId;
    public final String scripCode;
    public final String listKey;

    public WatchlistDeleteCallback(WatchlistPresenter watchlistPresenter, long startTime, HashMap params, String watchId, String scripCode, String listKey) {
        this.presenter = watchlistPresenter;
        this.startTime = startTime;
        this.params = params;

        this.watchId = watchId;
        this.scripCode = scripCode;
        this.listKey = listKey;
    }

    @Override
    public void onError(String message) {
        if (AppFlags.enabled)
            presenter.dataStore.logDatedEvent(ServerConfig.deleteMarketWatchTokenUrl, 0, startTime, System.currentTimeMillis() - startTime, params.toString(), message);
        // The view may be gone by the time the reply arrives, so UI calls stop here while the log
        // above still runs.
        if (presenter.view == null) return;
        presenter.view.onLoadingState(2);
        // An empty message opens the search screen instead of showing a blank toast.
        if (message.isEmpty()) {
            presenter.view.openSearch();
        } else {
            presenter.view.showToast(message);
        }
    }

    @Override
    public void onStatus(String message) {
        try {
            presenter.dataStore.logErrorApi(presenter.dataStore.getSessionData().userInfo.clientType, presenter.dataStore.getSessionData().userInfo.clientCode, ServerConfig.deleteMarketWatchTokenUrl, params.toString(), message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        if (AppFlags.enabled)
            presenter.dataStore.logDatedEvent(ServerConfig.deleteMarketWatchTokenUrl, 1, startTime, System.currentTimeMillis() - startTime, params.toString(), response.toString());
        try {
            // Only the part of the client code before the first '-' is logged; a code without '-'
            // is logged whole.
            presenter.dataStore.logApiCall(presenter.dataStore.getSessionData().userInfo.clientCode.split("-")[0], startTime, System.currentTimeMillis() - startTime, ServerConfig.deleteMarketWatchTokenUrl, params.toString(), "Success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String message;
        try {
            message = response.getString("data");
            // Only this exact data string counts as success; any other reply, including other '0|'
            // replies, takes the failure branch.
            if (message.equals("0|Record Deleted Successfully")) {
                // The cache is rewritten before the view check, so the stored list changes even
                // with no view attached. Arguments map by position: watchId becomes removeEntry's
                // dataKey, scripCode its SCID and listKey the stored list's key.
                WatchlistPresenter.removeEntry(presenter, watchId, scripCode, listKey);
                if (presenter.view == null) return;
                presenter.view.onLoadingState(2);
                presenter.view.onListEvent(1, watchId);
                message = message.split("\\|")[1];
                presenter.view.showToast(message);
            } else {
                if (presenter.view == null) return;
                presenter.view.onLoadingState(2);
                // Keeps the second '|'-separated field; data without a '|' throws here and is
                // caught below, so the loading state resets but no message is shown.
                message = message.split("\\|")[1];
                // A logged-off reply goes to openMenu and skips both the toast and the failure
                // list event.
                if (message.contains("User has been logged off")) {
                    presenter.view.openMenu(ServerConfig.deleteMarketWatchTokenUrl, message);
                    return;
                }
                presenter.view.showToast(message);
                presenter.view.onListEvent(-1, watchId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
