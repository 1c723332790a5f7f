package app.account.settings;

import app.config.AppFlags;
import app.config.ServerConfig;
import app.network.callback.ResponseCallback;

import org.json.JSONObject;

/**
 * Callback for the best-effort server logout. The local logout does not wait for it, so the reply
 * is only logged with its timing when AppFlags.enabled is set.
 */
public class LogoutRequest extends ResponseCallback {
    public final ProfilePresenter presenter;
    public final long startTime = System.currentTimeMillis();

    public LogoutRequest(ProfilePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onError(String error) {
        if (AppFlags.enabled) {
            presenter.apiService.logDatedEvent(ServerConfig.logoutUrl, 0, startTime, System.currentTimeMillis() - startTime, "", error);
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        if (AppFlags.enabled) {
            presenter.apiService.logDatedEvent(ServerConfig.logoutUrl, 1, startTime, System.currentTimeMillis() - startTime, "", response.toString());
        }
    }
}
