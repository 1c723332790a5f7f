/*
 * Handles the navigation-menu response for ProfilePresenter, using the presenter's ApiManager for
 * logging and storage. Errors and statuses are only logged, and the view is not told about them.
 * On success the data string goes to setAccountPage. Only when that returns true is it parsed as a
 * JSON object and passed to parseMenuItems, which builds the list and shows it.
 */
package app.account.settings;

import app.config.AppFlags;
import app.config.ServerConfig;
import app.network.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

// callback to handle API response containing list of menu items
public class UserDataCallback extends ResponseCallback {
    public final ProfilePresenter presenter;
    /**
     * Request start, used for the elapsed time in both timing logs. Params are logged as an empty
     * string.
     */
    public final long startTime;

    public UserDataCallback(ProfilePresenter presenter, long startTime) {
        this.presenter = presenter;
        this.startTime = startTime;
    }

    @Override
    public void onError(String error) {
        if (AppFlags.enabled) {
            presenter.apiService.logDatedEvent(
                    ServerConfig.mobileNavigationUrl,
                    0,
                    startTime,
                    System.currentTimeMillis() - startTime,
                    "",
                    error
            );
        }
    }

    @Override
    public void onStatus(String status) {
        try {
            presenter.apiService.logErrorApi(
                    presenter.apiService.getSessionData().userInfo.clientType,
                    presenter.apiService.getSessionData().userInfo.clientName,
                    ServerConfig.mobileNavigationUrl,
                    "",
                    status
            );
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            if (AppFlags.enabled) {
                presenter.apiService.logDatedEvent(
                        ServerConfig.mobileNavigationUrl,
                        1,
                        startTime,
                        System.currentTimeMillis() - startTime,
                        "",
                        response.toString()
                );
            }
            if (presenter.apiService.setAccountPage(response.getString("data"))) {
                presenter.parseMenuItems(new JSONObject(response.getString("data")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
