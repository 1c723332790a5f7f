/*
 * Handles the holding-data reply for one Scrip on behalf of a HoldingsPresenter. A non-empty data
 * string is parsed as a JSON object and copied onto the scrip by applyQuoteJson, which also shows
 * it. An empty string sends null to onOrderUpdated. Whenever a view is attached, the callback then
 * chains requestQuote for the same scrip in market-by-price mode.
 */
package app.market.dialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppFlags;
import app.config.ServerConfig;
import app.model.Scrip;
import app.network.callback.ResponseCallback;

public class QuoteDetailCallback extends ResponseCallback {
    public final HoldingsPresenter presenter;
    public final long startTime;
    public final HashMap<String, String> requestParams;
    public final Scrip quote;

    public QuoteDetailCallback(HoldingsPresenter presenter, long startTime, HashMap<String, String> requestParams, Scrip quote) {
        this.presenter = presenter;
        this.startTime = startTime;
        this.requestParams = requestParams;
        this.quote = quote;
    }

    @Override
    public void onError(String message) {
        if (AppFlags.enabled) {
            this.presenter.api.logDatedEvent(ServerConfig.holdingDataUrl, 0, this.startTime, System.currentTimeMillis() - this.startTime, this.requestParams.toString(), message);
        }
        HoldingsPresenter holdingsPresenter = this.presenter;
        if (holdingsPresenter.view == null) {
            return;
        }
        // onError shows the message, but it makes no follow-up request and never calls
        // onLoadComplete.
        presenter.view.showMessage(message);

    }

    @Override
    public void onStatus(String message) {
        try {
            HoldingsPresenter holdingsPresenter = this.presenter;
            holdingsPresenter.api.logErrorApi(holdingsPresenter.api.getSessionData().userInfo.clientCode, holdingsPresenter.api.getSessionData().userInfo.clientType, ServerConfig.holdingDataUrl, this.requestParams.toString(), message);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(final JSONObject response) {
        if (AppFlags.enabled) {
            this.presenter.api.logDatedEvent(ServerConfig.holdingDataUrl, 1, this.startTime, System.currentTimeMillis() - this.startTime, this.requestParams.toString(), response.toString());
        }
        if (this.presenter.view == null) {
            return;
        }

        // Parse or copy failures are only printed, and the follow-up request below still runs.
        try {
            String data = response.getString("data");
            if (!data.isEmpty()) {
                JSONObject netData = new JSONObject(data);
                presenter.applyQuoteJson(netData, this.quote);

            } else {
                this.presenter.view.onOrderUpdated(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The login token is taken back out of the original request parameters, so the chained
        // request uses the same session.
        try {
            // Follow up with the market-by-price request for the same scrip
            this.presenter.requestQuote(quote, requestParams.get("login_token"), true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
