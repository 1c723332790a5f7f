package app.rocket.com.ui.splash.tasks;

import com.android.volley.Response;

import app.api.Prefs;
import app.rocket.com.ui.splash.SplashActivity;

/**
 * ip.php answers with the device's public address as plain text; it is kept in SETIPADDRESS,
 * which every later POST sends as IP_ADDRESS.
 */
public class IpAddressListener implements Response.Listener<String> {
    public final SplashActivity activity;

    public IpAddressListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        Prefs.putString(activity, "SETIPADDRESS", response);
    }
}
