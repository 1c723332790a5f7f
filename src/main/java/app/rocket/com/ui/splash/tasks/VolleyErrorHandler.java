package app.rocket.com.ui.splash.tasks;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.rocket.com.ui.splash.SplashActivity;

/**
 * A session check that cannot reach the server keeps the stored login; the error is only logged.
 */
public class VolleyErrorHandler implements Response.ErrorListener {
    public final SplashActivity activity;

    public VolleyErrorHandler(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
    }
}
