/*
 * Handles the reply to the profile segment request. Each outcome is logged with its timing against
 * ServerConfig.profileSegmentGetUrl when AppFlags.enabled is set, and errors go on to the
 * presenter's view. On success the "data" value is parsed as a JSON array, which is shown in the
 * view, passed to updateFcmToken and saved through saveSegDetail. onStatus reports its message
 * through logErrorApi with the session's client type and code.
 */
package app.account.settings;

import app.config.AppFlags;
import app.config.ServerConfig;
import app.network.callback.ResponseCallback;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataArrayRequest extends ResponseCallback {
    public final ProfilePresenter presenter;
    public final long startTime;
    public final HashMap params;

    public DataArrayRequest(ProfilePresenter presenter, long startTime, HashMap params) {

        this.presenter = presenter;
        this.startTime = startTime;
        this.params = params;
    }

    @Override
    public void onStatus(String message) {
        try {
            presenter.apiService.logErrorApi(presenter.apiService.getSessionData().userInfo.clientType, presenter.apiService.getSessionData().userInfo.clientCode, ServerConfig.profileSegmentGetUrl, params.toString(), message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String message) {
        if (AppFlags.enabled) {
            // onError passes 0 and onResponse passes 1 as the second argument; the duration is now
            // minus startTime in milliseconds.
            presenter.apiService.logDatedEvent(ServerConfig.profileSegmentGetUrl, 0, startTime, System.currentTimeMillis() - startTime, params.toString(), message);
        }
        SupportCallback view = presenter.view;
        if (view == null) return;
        view.onError(message);
    }

    @Override
    public void onResponse(JSONObject response) {
        try {

            if (AppFlags.enabled) {
                presenter.apiService.logDatedEvent(ServerConfig.profileSegmentGetUrl, 1, startTime, System.currentTimeMillis() - startTime, params.toString(), response.toString());
            }
            SupportCallback view = presenter.view;
            // With no view attached, handling ends before parsing, so neither the token update nor
            // the save happens.
            if (view == null) return;
            // A missing "data" key or text that is not a JSON array throws, and the catch only
            // prints it, so nothing is shown or saved.
            JSONArray jsonArray = new JSONArray(response.getString("data"));
            presenter.view.showDataArray(jsonArray);
            presenter.apiService.updateFcmToken(jsonArray);
            presenter.apiService.saveSegDetail(jsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
