/*
 * Handles the reply to the cost-price positions request for a HoldingsPresenter, and reads the
 * presenter's api, view and loading fields. Each of the three hooks logs the call through the
 * presenter's api. onResponse and onError clear the loading flag before they check for a view, so
 * the flag resets even after the screen is gone. A successful reply becomes a map from
 * symbol_token to Holding, which the view gets in a single onDataLoaded call.
 */
package app.market.dialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppFlags;
import app.config.ServerConfig;
import app.model.Holding;
import app.network.callback.ResponseCallback;

public class CostPriceCallback extends ResponseCallback {
    public final HoldingsPresenter presenter;
    /**
     * Request start time in milliseconds; every dated log call passes it along with the time
     * elapsed since it.
     */
    public final long startTime;
    public final HashMap<String, String> requestParams;

    public CostPriceCallback(HoldingsPresenter presenter, long startTime, HashMap<String, String> requestParams) {
        this.presenter = presenter;
        this.startTime = startTime;
        this.requestParams = requestParams;
    }

    @Override
    public void onStatus(String message) {
        // onStatus only records the message, together with the client code and type from session
        // data. A JSONException while reading them is printed and dropped, and the view is not
        // touched.
        try {
            HoldingsPresenter holdingsPresenter = this.presenter;

            holdingsPresenter.api.logErrorApi(holdingsPresenter.api.getSessionData().userInfo.clientCode, holdingsPresenter.api.getSessionData().userInfo.clientType, ServerConfig.costPricePositionUrl, this.requestParams.toString(), message);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(final JSONObject response) {
        if (AppFlags.enabled) {
            this.presenter.api.logDatedEvent(ServerConfig.costPricePositionUrl, 1, this.startTime, System.currentTimeMillis() - this.startTime, this.requestParams.toString(), response.toString());
        }
        this.presenter.loading = false;
        if (this.presenter.view == null) {
            return;
        }

        try {
            // "data" holds the array as JSON text inside a string, so it is parsed a second time
            // rather than read with getJSONArray.
            JSONArray prices = new JSONArray(response.getString("data"));
            HashMap<String, Holding> map = new HashMap<>();
            for (int i = 0; i < prices.length(); i++) {
                JSONObject ob = prices.getJSONObject(i);
                // A duplicate symbol_token keeps the last entry. A missing key throws, and the
                // whole map is dropped and an error message is shown instead.
                map.put(ob.getString("symbol_token"), new Holding(ob.getString("costprice"), ob.getString("symbol_token"), ob.getString("buy_sell")));
            }
            // An empty array still reaches the view as an empty map.
            presenter.view.onDataLoaded(map);
        } catch (Exception ex) {
            ex.printStackTrace();
            presenter.view.showMessage(ex.getMessage());
        }
    }

    @Override
    public void onError(String message) {
        if (AppFlags.enabled) {
            this.presenter.api.logDatedEvent(ServerConfig.costPricePositionUrl, 0, this.startTime, System.currentTimeMillis() - this.startTime, this.requestParams.toString(), message);
        }
        HoldingsPresenter holdingsPresenter = this.presenter;
        holdingsPresenter.loading = false;
        if (holdingsPresenter.view == null) {
            return;
        }
        // onError shows the raw message text and never calls onDataLoaded.
        presenter.view.showMessage(message);

    }
}
