/*
 * Handles the server's reply to a request to delete a token from a market watch list, on behalf of
 * WatchlistManager. Every reply is first logged against the delete URL, with its duration measured
 * from startTime. Only the exact data "0|Record Deleted Successfully" removes the entry identified
 * by orderId, tradingSymbol and orderType and reports it to the view. Any other reply shows the
 * server text that follows the '|', or shows a dialog when the session was logged off. A null
 * presenter.view means no screen is attached, so the UI steps are skipped.
 */
package app.order.ui;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppFlags;
import app.config.ServerConfig;
import app.network.callback.ResponseCallback;

public class OrderCallback extends ResponseCallback {

    public final WatchlistManager presenter;
    public final long startTime;
    public final HashMap params;
    public final String orderId;
    public final String tradingSymbol;
    public final String orderType;

    public OrderCallback(WatchlistManager presenter, long startTime, HashMap params, String orderId,
                  String tradingSymbol, String orderType) {
        this.presenter = presenter;
        this.startTime = startTime;
        this.params = params;
        this.orderId = orderId;
        this.tradingSymbol = tradingSymbol;
        this.orderType = orderType;
    }

    @Override
    public void onStatus(String status) {
        try {
            // The status is recorded against the delete URL, and the client code is passed for
            // both user fields.
            presenter.store.logErrorApi(presenter.store.getSessionData().userInfo.clientCode,
                    presenter.store.getSessionData().userInfo.clientCode, ServerConfig.deleteMarketWatchTokenUrl,
                    params.toString(), status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String error) {
        // logDatedEvent gets 0 on failure and 1 on success. The duration is measured from startTime.
        if (AppFlags.enabled)
            presenter.store.logDatedEvent(ServerConfig.deleteMarketWatchTokenUrl
                    , 0, startTime
                    , System.currentTimeMillis() - startTime, params.toString(), error);

        // Logging runs before this check, so failures are recorded even when no view is attached.
        if (presenter.view == null) return;

        // An empty error string only hides the progress indicator; a non-empty one is shown to the
        // user.
        if (!error.isEmpty()){
            presenter.view.showMessage(error);
        }else {
            presenter.view.hideProgress();
        }
    }

    @Override
    public void onResponse(JSONObject response) {

        if (AppFlags.enabled)
            presenter.store.logDatedEvent(ServerConfig.deleteMarketWatchTokenUrl
                    , 1, startTime, System.currentTimeMillis() - startTime
                    , params.toString(), response.toString());

        try {
            // Only the part of clientCode before the first '-' is logged; for example, "AB12-X"
            // logs "AB12".
            presenter.store.logApiCall(presenter.store.getSessionData().userInfo.clientCode.split("-")[0],
                    startTime, System.currentTimeMillis() - startTime,
                    ServerConfig.deleteMarketWatchTokenUrl, params.toString(), "Success");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String data = response.getString("data");
            // Success needs this exact string, so any other reply, even one that starts with "0|",
            // takes the failure branch.
            if (data.equals("0|Record Deleted Successfully")) {

                // The local entry is removed before the view check, so the list follows the server
                // even when no view is attached.
                WatchlistManager.removeEntry(presenter, orderId, tradingSymbol, orderType);

                if (presenter.view == null) return;

                // The view receives 1 for orderId here, and PositionCallback sends -1 when an add
                // fails.
                presenter.view.onListEvent(1, orderId);

                // The message is the text after the first '|'; here it is "Record Deleted
                // Successfully".
                String message = data.split("\\|")[1];
                presenter.view.showMessage(message);
            } else {

                if (presenter.view == null) return;

                // Data without a '|' throws at this index, and the outer catch only prints the
                // trace, so the view gets no message.
                String message = data.split("\\|")[1];

                // A logged-off reply opens a dialog naming the URL instead of showing a plain
                // message.
                if (message.contains("User has been logged off")){
                    String url = ServerConfig.deleteMarketWatchTokenUrl;
                    params.toString();
                    response.toString();

                    presenter.view.showDialog(ServerConfig.deleteMarketWatchTokenUrl,
                            message);
                    return;
                }
                presenter.view.showMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
