/*
 * Receives the reply to one request on behalf of a WatchlistManager, logging it against the
 * option-chain URL constant with the request parameters. A response is logged with its elapsed
 * time when AppFlags.enabled is set, then parsed by owner.parseOptionChain. An error is logged the
 * same way and shown on owner.view if that exists. A status goes to logErrorApi with the session's
 * client code and name.
 */
package app.order.ui;

import app.config.AppFlags;
import app.config.ServerConfig;
import app.network.callback.ResponseCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestCallback extends ResponseCallback {
    public final WatchlistManager owner;
    /**
     * Milliseconds value subtracted from System.currentTimeMillis to log the elapsed time.
     */
    public final long startTime;
    public final HashMap requestParams;

    public RequestCallback(WatchlistManager watchlist, long startTime, HashMap requestParams) {
        this.owner = watchlist;
        this.startTime = startTime;
        this.requestParams = requestParams;
    }

    @Override
    public void onStatus(String status) {
        try {
            owner.store.logErrorApi(owner.store.getSessionData().userInfo.clientCode, owner.store.getSessionData().userInfo.clientName,
                    ServerConfig.getOptionChainNewUrl, requestParams.toString(), status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        if (AppFlags.enabled)
            owner.store.logDatedEvent(ServerConfig.getOptionChainNewUrl, 1, startTime, System.currentTimeMillis() - startTime,
                    requestParams.toString(), response.toString());

        owner.parseOptionChain(response);
    }

    @Override
    public void onError(String error) {
        if (AppFlags.enabled)
            owner.store.logDatedEvent(ServerConfig.getOptionChainNewUrl, 0, startTime, System.currentTimeMillis() - startTime,
                    requestParams.toString(), error);

        if (owner.view == null) return;

        // An empty error only hides the progress view; any other text is shown as a message.
        if (error.isEmpty())
            owner.view.hideProgress();
        else
            owner.view.showMessage(error);
    }
}
