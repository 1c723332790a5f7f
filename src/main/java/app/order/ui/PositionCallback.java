/*
 * Handles the server's reply to a request to add tokens to a market watch list. Every reply is
 * logged against the add URL in the same way as OrderCallback. A reply whose data starts with "0|"
 * is split on '~'. Its second and fourth fields, each separated by '|', become two JSON arrays
 * that are inserted into the list named by the watch_id request parameter, and then the view is
 * sent 1 for itemId. Any other reply shows the server text after the '|' and sends -1, or shows a
 * dialog when the session was logged off.
 */
package app.order.ui;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppFlags;
import app.config.ServerConfig;
import app.network.callback.ResponseCallback;

public class PositionCallback extends ResponseCallback {

    public final WatchlistManager presenter;
    public final long startTime;
    public final HashMap params;
    public final String itemId;

    public PositionCallback(WatchlistManager presenter, long startTime, HashMap params, String itemId) {
        this.presenter = presenter;
        this.startTime = startTime;
        this.params = params;
        this.itemId = itemId;
    }

    @Override
    public void onStatus(String status) {
        try {
            presenter.store.logErrorApi(presenter.store.getSessionData().userInfo.clientCode,
                    presenter.store.getSessionData().userInfo.clientCode, ServerConfig.addMarketWatchTokensUrl,
                    params.toString(), status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String errorMessage) {
        // The event is logged with 0 to mark a failure, and the elapsed time runs from startTime.
        if (AppFlags.enabled)
            presenter.store.logDatedEvent(ServerConfig.addMarketWatchTokensUrl
                    , 0, startTime
                    , System.currentTimeMillis() - startTime, params.toString(), errorMessage);

        if (presenter.view == null) return;
        // An empty error only hides the progress indicator; otherwise the text is shown.
        if (!errorMessage.isEmpty())
            presenter.view.showMessage(errorMessage);
        else
            presenter.view.hideProgress();
    }

    @Override
    public void onResponse(JSONObject response) {

        if (AppFlags.enabled)
            presenter.store.logDatedEvent(ServerConfig.addMarketWatchTokensUrl, 1,
                    startTime, System.currentTimeMillis() - startTime,
                    params.toString(), response.toString());

        try {
            presenter.store.logApiCall(presenter.store.getSessionData().userInfo.clientCode.split("-")[0], startTime,
                    System.currentTimeMillis() - startTime,
                    ServerConfig.addMarketWatchTokensUrl, params.toString(), "Success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String data = response.getString("data");
            // Any "0|" prefix counts as success, unlike the delete reply, which must match one
            // exact string.
            if (data.startsWith("0|")) {
                try {
                    // For example, "0|ok~A|B~x~1|2" splits into four fields; field 1 becomes
                    // ["A","B"] and field 3 becomes ["1","2"].
                    String[] tokenDetails = data.split("~");

                    // watch_id is read from the request params and cast to String, so the request
                    // must have stored it as a String.
                    WatchlistManager.insertEntry(presenter, new JSONArray(Arrays.asList(tokenDetails[1].split("\\|"))),
                            new JSONArray(Arrays.asList(tokenDetails[3].split("\\|"))),
                            (String) params.get("watch_id"));

                } catch (Exception e) {
                    // A malformed success reply is caught here, so the view is still sent 1 below.
                    e.printStackTrace();
                }

                if (presenter.view == null) return;
                presenter.view.onListEvent(1, itemId);
            } else {
                if (presenter.view == null) return;

                // The message is the text after the first '|'; data without a '|' ends in the
                // outer catch.
                String message = data.split("\\|")[1];

                if (message.contains("User has been logged off")){
                    String url = ServerConfig.addMarketWatchTokensUrl;
                    params.toString();
                    response.toString();

                    presenter.view.showDialog(ServerConfig.addMarketWatchTokensUrl,
                            message);

                    return;
                }

                presenter.view.showMessage(message);
                // The view is sent -1 for itemId after the message is shown.
                presenter.view.onListEvent(-1, itemId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
