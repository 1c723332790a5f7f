/*
 * Handles a Volley error for a ResponseCallback in two steps. The callback first gets onError with
 * an empty message, then ApiManager.handleError runs with the session, error and callback, and any
 * exception it throws is printed and swallowed.
 */
package app.api;

import app.network.callback.ResponseCallback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class SessionErrorListener implements Response.ErrorListener {
    public final ApiManager session;
    public final ResponseCallback callback;

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.onError("");

        try {
            ApiManager.handleError(session, error, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public SessionErrorListener(ApiManager apiManager, ResponseCallback callback) {
        this.session = apiManager;
        this.callback = callback;
    }
}
