/*
 * Handles the reply to a request sent to one of two ServerConfig URLs, chosen by sodDelivery for
 * every log entry and message. Each outcome is logged first: a dated event when AppFlags.enabled
 * is set, and an API-call record on success. Only then is the OrderService's listener updated, and
 * only if the service has one. Elapsed times are measured from the startTime given to the
 * constructor.
 */
package app.panel;

import app.config.AppFlags;
import app.config.ServerConfig;
import app.network.callback.ResponseCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderResponseHandler extends ResponseCallback {
    public final OrderService service;
    public final boolean sodDelivery;
    public final long startTime;
    /**
     * params is used only through toString, for the log entries.
     */
    public final HashMap params;
    public final String userId;

    public OrderResponseHandler(OrderService orderService, boolean sodDelivery, long startTime, HashMap params, String userId) {
        this.service = orderService;
        this.sodDelivery = sodDelivery;
        this.startTime = startTime;
        this.params = params;
        this.userId = userId;
    }

    @Override
    public void onResponse(JSONObject response) {
        if (AppFlags.enabled) {
            this.service.apiClient.logDatedEvent(this.sodDelivery ? 
                    ServerConfig.changeMarginForSodDeliveryUrl : ServerConfig.changeMarginForDeliveryUrl, 1, this.startTime, System.currentTimeMillis() - this.startTime, this.params.toString(), response.toString());
        }
        try {
            // The client code is cut at its first hyphen, so AB12-01 logs as AB12. A JSONException
            // from reading session data is printed, and the listener is still updated afterwards.
            this.service.apiClient.logApiCall(this.service.apiClient.getSessionData().userInfo.clientCode.split("-")[0], this.startTime, System.currentTimeMillis() - this.startTime, this.sodDelivery ? ServerConfig.changeMarginForSodDeliveryUrl :  ServerConfig.changeMarginForDeliveryUrl, this.params.toString(), "Success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (this.service.listener != null) {
            this.service.listener.clearList();
            String msg;
            try {
                msg = response.getString("data");
                // Only the exact reply 0| switches the listener to mode 4. A reply such as 0|x
                // falls through and shows x as an error.
                if (msg.equals("0|")) {
                    this.service.listener.setMode(4);
                    return;
                }
                // Takes the text between the first and second pipe, so 1|some text yields "some
                // text". Data with no pipe makes index 1 out of range, and the catch below turns
                // that into hideProgress.
                msg = msg.split("\\|")[1];
                if (msg.contains("User has been logged off")) {
                    String url;
                    if (this.sodDelivery) {
                        url = ServerConfig.changeMarginForSodDeliveryUrl;
                    } else {
                        url = ServerConfig.changeMarginForDeliveryUrl;
                    }
                    this.params.toString();
                    response.toString();
                    this.service.listener.showMessage(this.sodDelivery ? ServerConfig.changeMarginForSodDeliveryUrl : ServerConfig.changeMarginForDeliveryUrl, msg);
                    return;
                }
                this.service.listener.showError(msg);
            } catch (Exception e2) {
                e2.printStackTrace();
                this.service.listener.hideProgress();
            }
        }
    }

    @Override
    public void onError(String error) {
        if (AppFlags.enabled) {
            this.service.apiClient.logDatedEvent(this.sodDelivery ? ServerConfig.changeMarginForSodDeliveryUrl : ServerConfig.changeMarginForDeliveryUrl, 0, this.startTime, System.currentTimeMillis() - this.startTime, this.params.toString(), error);
        }
        if (this.service.listener != null) {
            this.service.listener.clearList();
            // An empty error string hides the progress indicator without showing any message.
            if (error.isEmpty()) {
                this.service.listener.hideProgress();
            } else {
                this.service.listener.showError(error);
            }
        }
    }

    @Override
    public void onStatus(String error) {
        String user = this.userId;
        String url = this.sodDelivery ? ServerConfig.changeMarginForSodDeliveryUrl : ServerConfig.changeMarginForDeliveryUrl;
        // userId fills both user arguments of the error log.
        this.service.apiClient.logErrorApi(user, user, url, this.params.toString(), error);
    }
}
