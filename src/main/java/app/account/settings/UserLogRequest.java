/*
 * Handles the reply to the user log request. Each outcome is logged with its timing when
 * AppFlags.enabled is set, and status messages are reported through logErrorApi. Errors go on to
 * the view, and a successful reply stores and shows the last login as an IP and a time.
 */
package app.account.settings;

import app.api.Prefs;
import app.config.AppFlags;
import app.network.callback.ResponseCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLogRequest extends ResponseCallback {
    public final ProfilePresenter presenter;
    public final String baseUrl;
    public final String username;
    public final long startTime;
    public final HashMap params;

    public UserLogRequest(ProfilePresenter presenter, String baseUrl, String username, long startTime, HashMap params) {

        this.presenter = presenter;
        this.baseUrl = baseUrl;
        this.username = username;
        this.startTime = startTime;
        this.params = params;
    }

    @Override
    public void onError(String message) {
        if (AppFlags.enabled) {
            StringBuilder stringBuilder = new StringBuilder();
            // The logged URL is baseUrl + "/api/get_user_log.php?site=rocket&uname=" + username,
            // so base "B" and user "ab" give "B/api/get_user_log.php?site=rocket&uname=ab".
            stringBuilder.append(baseUrl).append("/api/").append("get_user_log.php?site=rocket").append("&uname=");
            presenter.apiService.logDatedEvent(stringBuilder.append(username).toString(), 0, startTime, System.currentTimeMillis() - startTime, params.toString(), message);
        }

        SupportCallback view = presenter.view;
        if (view == null) return;
        view.onError(message);
    }

    @Override
    public void onStatus(String message) {
        try {
            // Unlike the timed log, this report names only the relative path, with no baseUrl or
            // username.
            presenter.apiService.logErrorApi(presenter.apiService.getSessionData().userInfo.clientType, presenter.apiService.getSessionData().userInfo.clientCode, "get_user_log.php?site=rocket", params.toString(), message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        // The response is logged before the view check, so it is recorded even when no view is
        // attached.
        if (AppFlags.enabled) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(baseUrl).append("/api/").append("get_user_log.php?site=rocket").append("&uname=");
            presenter.apiService.logDatedEvent(stringBuilder.append(username).toString(), 1, startTime, System.currentTimeMillis() - startTime, params.toString(), response.toString());
        }

        try {
            if (presenter.view == null) return;
            // A status of 0 means nothing is stored or shown; a missing status key throws and is
            // printed by the catch.
            if (response.getInt("status") == 0) return;
            JSONObject msg = response.getJSONObject("msg");
            // The info string is the IP, a newline, then the datetime in parentheses, so ip "X"
            // and datetime "D" give "X\n(D)".
            String info = msg.getString("ip") + "\n(" + msg.getString("datetime") + ")";
            // The text is saved under the key "USERLOGIN" before it is shown, so it can be read
            // later from Prefs.
            Prefs.putString(presenter.apiService.context, "USERLOGIN", info);
            this.presenter.view.showLoginInfo(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
