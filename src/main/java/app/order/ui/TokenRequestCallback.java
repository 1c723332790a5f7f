/*
 * Handles the reply to a token lookup for one Scrip sent to bsenseChangeUrl. A reply with
 * MessageType 61 has its TOKEN copied into that Scrip, which is then handed to
 * view.onItemSelected2. Other message types are ignored. A parsing failure calls
 * updateQuotes(null, null) on the view.
 */
package app.order.ui;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.ServerConfig;
import app.model.Scrip;
import app.network.callback.ResponseCallback;

public class TokenRequestCallback extends ResponseCallback {
    public final WatchlistManager presenter;
    public final Scrip tokenRequest;
    public final HashMap params;

    public TokenRequestCallback(WatchlistManager presenter, Scrip tokenRequest, HashMap params) {
        this.presenter = presenter;
        this.tokenRequest = tokenRequest;
        this.params = params;
    }

    @Override
    public void onStatus(String status) {
        try {
            presenter.store.logErrorApi(presenter.store.getSessionData().userInfo.clientCode,
                    presenter.store.getSessionData().userInfo.clientCode, ServerConfig.bsenseChangeUrl,
                    params.toString(), status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response) {

        ResultCallback view = presenter.view;

        // With no view attached the reply is dropped, and tokenRequest keeps its previous token.
        if (view == null) {
            return;
        }

        try {
            if (response.has("MessageType")) {
                int type = response.getInt("MessageType");
                if (type == 61) {
                    // The Scrip given at construction is changed in place before it is passed on.
                    tokenRequest.token = response.getString("TOKEN");
                    view.onItemSelected2(tokenRequest);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A missing TOKEN or a non-integer MessageType also lands here.
            view.updateQuotes(null, null);
        }
    }

    @Override
    public void onError(String message) {
        ResultCallback view = presenter.view;
    }
}
