package app.rocket.com.ui.splash.tasks;

import com.android.volley.Response;

import app.api.ApiManager;
import app.api.RequestHelper;
import app.config.ServerConfig;
import app.rocket.com.ui.splash.SplashActivity;

import org.json.JSONObject;

/**
 * The splash's check_login reply, read as the main screen reads it
 * (TradeSessionRepository.openOrderScreen): a version_domain is saved, and a status other than 0
 * under key "0" means the stored session has ended, so it is logged out before the login screen
 * opens.
 */
public class VersionResponseListener implements Response.Listener<String> {
    public final SplashActivity activity;

    public VersionResponseListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        try {
            ApiManager session = new ApiManager(activity, new RequestHelper());
            JSONObject statusData = new JSONObject(response);
            if (statusData.has("version_domain")) {
                session.saveVersionDomain(statusData.getString("version_domain"));
            }
            if (statusData.getInt("0") != 0) {
                session.logout(ServerConfig.checkLoginUrl, response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
