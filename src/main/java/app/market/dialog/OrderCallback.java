/*
 * Handles the reply to a delete-order request for a HoldingsPresenter and logs every outcome
 * against deleteOrderUrl. On success, token identifies the order the view should drop. key fills
 * both identity arguments of the onStatus error log. When a view is attached, response and error
 * close the loading indicator with onLoadComplete, while the presenter's loading flag is left
 * unchanged.
 */
package app.market.dialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppFlags;
import app.config.ServerConfig;
import app.network.callback.ResponseCallback;

public class OrderCallback extends ResponseCallback {
    public final HoldingsPresenter presenter;
    public final long startTime;
    public final HashMap<String, String> requestParams;
    /**
     * Passed to onOrderRemoved when the server accepts the delete.
     */
    public final String token;
    public final String key;

    public OrderCallback(HoldingsPresenter presenter, long startTime, HashMap<String, String> requestParams, String token, String key) {
        this.presenter = presenter;
        this.startTime = startTime;
        this.requestParams = requestParams;
        this.token = token;
        this.key = key;
    }

    @Override
    public void onError(String message) {
        if (AppFlags.enabled) {
            this.presenter.api.logDatedEvent(ServerConfig.deleteOrderUrl, 0, this.startTime, System.currentTimeMillis() - this.startTime, this.requestParams.toString(), message);
        }
        HoldingsPresenter holdingsPresenter = this.presenter;
        if (holdingsPresenter.view == null) {
            return;
        }
        holdingsPresenter.view.onLoadComplete();
        // An empty error message shows the generic dialog instead of blank text.
        if (message.isEmpty()) {
            presenter.view.showDialog();
        } else {
            presenter.view.showMessage(message);
        }

    }

    @Override
    public void onStatus(String message) {
        HoldingsPresenter holdingsPresenter = this.presenter;
        holdingsPresenter.api.logErrorApi(this.key, this.key, ServerConfig.deleteOrderUrl, this.requestParams.toString(), message);

    }

    @Override
    public void onResponse(JSONObject response) {
        if (AppFlags.enabled) {
            this.presenter.api.logDatedEvent(ServerConfig.deleteOrderUrl, 1, this.startTime, System.currentTimeMillis() - this.startTime, this.requestParams.toString(), response.toString());
        }
        try {
            this.presenter.api.logApiCall(this.presenter.api.getSessionData().userInfo.clientType.split("-")[0], this.startTime, System.currentTimeMillis() - this.startTime, ServerConfig.deleteOrderUrl, this.requestParams.toString(), "Success");
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        if (this.presenter.view == null) {
            return;
        }
        this.presenter.view.onLoadComplete();
        try {
            // Only data equal to exactly "0|" counts as removed. A reply such as "0|x" takes the
            // message branch and shows "x".
            if (response.getString("data").equals("0|")) {
                this.presenter.view.onOrderRemoved(this.token);
            } else {
                // The text after the first "|" is shown; for example "1|Order not found" gives
                // "Order not found". If there is no "|", the index throws and the exception is
                // printed, so neither the message nor the logged-off check runs.
                this.presenter.view.showMessage(response.getString("data").split("\\|")[1]);
                // The logged-off test checks the whole data string and forwards the full response
                // to the activity.
                if (response.getString("data").contains("User has been logged off")) {
                    presenter.view.notifyActivity(ServerConfig.deleteOrderUrl, response.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
