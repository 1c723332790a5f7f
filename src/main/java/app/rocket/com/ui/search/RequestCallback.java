/*
 * Receives the reply to an option-chain request made for a WatchlistPresenter, logs the round
 * trip, and routes the outcome back to the presenter and its view. The presenter, start time and
 * request parameters are captured at construction and read by the callbacks, so elapsed time runs
 * from when the request was created to when the reply arrives.
 */
package app.rocket.com.ui.search;

import app.config.AppFlags;
import app.config.ServerConfig;
import app.network.callback.ResponseCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the reply from getOptionChainNewUrl. When AppFlags.enabled, timings are logged with
 * status 0 for an error and 1 for a success.
 */
public class RequestCallback extends ResponseCallback {
    public final WatchlistPresenter owner;
    public final long startTime;
    public final HashMap params;

    public RequestCallback(WatchlistPresenter watchlistPresenter, long startTime, HashMap map) {
        owner = watchlistPresenter;
        this.startTime = startTime;
        params = map;
    }

    @Override
    public void onError(String error) {
        // The timing is logged before the view check, so an error is still recorded after the view
        // has gone.
        if (AppFlags.enabled) {
            owner.dataStore.logDatedEvent(ServerConfig.getOptionChainNewUrl, 0, this.startTime, System.currentTimeMillis() - this.startTime, this.params.toString(), error);
        }
        if (owner.view == null) {
            return;
        }
        // An empty error message reopens search rather than showing a blank toast.
        if (error.isEmpty()) {
            owner.view.openSearch();
        } else {
            owner.view.showToast(error);
        }
    }

    @Override
    public void onStatus(String status) {
        // The status is reported with the client's code and type from the session. A JSONException
        // raised while building this report is only printed, so onStatus never throws.
        try {
            owner.dataStore.logErrorApi(owner.dataStore.getSessionData().userInfo.clientCode, owner.dataStore.getSessionData().userInfo.clientType, ServerConfig.getOptionChainNewUrl, params.toString(), status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        if (AppFlags.enabled) {
            // Status 1 marks success, and the whole reply text is logged along with the
            // parameters.
            owner.dataStore.logDatedEvent(ServerConfig.getOptionChainNewUrl, 1, this.startTime, System.currentTimeMillis() - this.startTime, this.params.toString(), response.toString());
        }
        // Unlike onError, this step does not check whether view is null first.
        owner.parseResponse(response);
    }
}
