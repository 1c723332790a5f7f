/*
 * On any successful reply, whatever its content, records FCM_UPDATED as true through Prefs,
 * passing the held messaging service.
 */
package app.api;

import app.rocket.com.data.FCMFirebaseMessagingService;

import com.android.volley.Response;

public class FcmUpdateListener implements Response.Listener<String> {
    public final FCMFirebaseMessagingService service;

    @Override
    public void onResponse(String response) {
        Prefs.putBoolean(service, "FCM_UPDATED", true);
    }

    public FcmUpdateListener(FCMFirebaseMessagingService fcmFirebaseMessagingService) {
        this.service = fcmFirebaseMessagingService;
    }
}
