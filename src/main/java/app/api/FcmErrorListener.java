/*
 * Error listener that ignores every Volley error; the service passed to its constructor is not
 * kept.
 */
package app.api;

import app.rocket.com.data.FCMFirebaseMessagingService;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class FcmErrorListener implements Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError error) {
    }

    public FcmErrorListener(FCMFirebaseMessagingService fcmFirebaseMessagingService) {
    }
}
