/*
 * Receives the outcome of one HoldingsPresenter request, logs it against
 * ServerConfig.getTickSizeUrl with the request parameters, and passes the result to the
 * presenter's current view. Status reports go to the error log under the session's client code.
 * When AppFlags.enabled is set, errors and responses are also logged with the start time and
 * elapsed milliseconds. On error the view gets onLoadComplete and then the message. On success the
 * response's data string and the stream key go to onSymbolUpdate, followed by onLoadComplete.
 */
package app.market.dialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppFlags;
import app.config.ServerConfig;
import app.network.callback.ResponseCallback;

public class SecurityCallback extends ResponseCallback {

    public final HoldingsPresenter presenter;
    /**
     * Taken from System.currentTimeMillis when the request began; the elapsed time logged is the
     * current time minus this.
     */
    public final long startTime;
    public final HashMap params;
    public final String streamKey;

    public SecurityCallback(HoldingsPresenter presenter, long startTime, HashMap paramsMap, String streamKey) {
        this.presenter = presenter;
        this.startTime = startTime;
        this.params = paramsMap;
        this.streamKey = streamKey;
    }

    @Override
    public void onStatus(String status) {
        try {
            presenter.api.logErrorApi(presenter.api.getSessionData().userInfo.clientCode,
                    presenter.api.getSessionData().userInfo.clientCode,
                    ServerConfig.getTickSizeUrl,
                    params.toString(),
                    status);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String error) {
        if (AppFlags.enabled){
            presenter.api.logDatedEvent(ServerConfig.getTickSizeUrl, 0, startTime, System.currentTimeMillis() - startTime, params.toString(), error);
        }

        // The view is read from the presenter when the callback fires, so a view that has since
        // been cleared to null drops the result.
        HoldingsView view = presenter.view;
        if (view == null) return;

        view.onLoadComplete();
        view.showMessage(error);
    }

    @Override
    public void onResponse(JSONObject data) {
        if (AppFlags.enabled)
            presenter.api.logDatedEvent(ServerConfig.getTickSizeUrl, 1, startTime, System.currentTimeMillis() - startTime, params.toString(), data.toString());

        HoldingsView view = presenter.view;
        if (view == null) return;

        try {
            // A missing "data" key throws here; the catch still lets onLoadComplete run below.
            view.onSymbolUpdate(data.getString("data"), streamKey);
        } catch (Exception e) {e.printStackTrace();}

        view.onLoadComplete();
    }


}
