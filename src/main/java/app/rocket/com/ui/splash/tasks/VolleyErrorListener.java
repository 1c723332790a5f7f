package app.rocket.com.ui.splash.tasks;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.rocket.com.ui.splash.SplashActivity;

/**
 * A failed address lookup keeps the stored SETIPADDRESS; the error is only logged.
 */
public class VolleyErrorListener implements Response.ErrorListener {
    public final SplashActivity activity;

    public VolleyErrorListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
    }
}
