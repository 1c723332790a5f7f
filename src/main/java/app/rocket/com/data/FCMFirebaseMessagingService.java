/*
 * Handles Firebase Cloud Messaging callbacks: a changed registration token is stored in Prefs and
 * reported to the server, and each data message either triggers a control action or becomes a
 * system notification. onNewToken chooses between a plain token registration sent to saveFcmUrl
 * and sendSegments, which sends the token with the stored client code and segment list to
 * fcmTokenUpdateUrl. onMessageReceived parses the data map and posts a notification made by
 * buildNotification, either at once or, when an image URL is given, after NotificationImageTask
 * has downloaded the picture. The "FCM" pref written by onNewToken gates all message handling, and
 * "FCM_UPDATED" is set false on each token change and true when the segment update succeeds.
 */
package app.rocket.com.data;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;

import app.rocket.com.R;
import app.rocket.com.util.NotificationToMain;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import androidx.core.app.NotificationCompat;

import app.api.FcmErrorListener;
import app.api.FcmUpdateListener;
import app.api.Prefs;
import app.api.RequestHelper;
import app.config.ServerConfig;
import app.model.Notification2;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMFirebaseMessagingService extends FirebaseMessagingService {

    public FCMFirebaseMessagingService() {
    }

    /**
     * The token compared and stored is the one FirebaseInstanceId returns at this moment, checked
     * against the copy kept under "FCM"; when they match, nothing is written and no request is
     * sent, so a repeated callback for the same token costs nothing.
     */
    @Override
    public void onNewToken(String fb_token) {

        String novo = FirebaseInstanceId.getInstance().getToken();
        String old = Prefs.getString2(FCMFirebaseMessagingService.this, "FCM");

        if (!old.equals(novo)) {

            // Store the new token and mark it as not yet sent
            Prefs.putBoolean(FCMFirebaseMessagingService.this, "FCM_UPDATED", false);

            Prefs.putString(getApplicationContext(), "FCM", novo);
            String userID = Prefs.getString2(this, "USERID");

            // With no USERID stored, only the token and device identity go to saveFcmUrl, and
            // FcmUpdateListener and FcmErrorListener handle the reply; otherwise sendSegments
            // sends the token with the client code and segments, and it sends nothing while that
            // data is missing.
            if (userID.isEmpty()) {
                HashMap<String, String> params = new HashMap<>();
                params.put("fcmtoken", novo);
                params.put("deviceid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("device_type", "1");
                params.put("device", "android");
                RequestHelper requestHelper = new RequestHelper();
                requestHelper.sendRequest(this, ServerConfig.saveFcmUrl, params, new FcmUpdateListener(this), new FcmErrorListener(this));
            }
            // Update Segments
            else {
                // A malformed SEG_DETAIL pref, or an entry without a "system" key, throws
                // JSONException here; it is only printed, so FCM_UPDATED stays false.
                try {
                    sendSegments(novo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * Builds but does not post the notification; as a side effect it may also send an in-app
     * broadcast carrying the same id and payload. The tap opens NotificationToMain through a
     * broadcast PendingIntent whose extras hold the id, the raw payload and, for a logged-in user,
     * a LOGIN entry.
     */
    public Notification buildNotification(Notification2 notification, boolean isUserLoggedin, String payload,
                                          Bitmap bitmap) {
        Context context = getApplicationContext();

        String channelId = ServerConfig.notificationChannelId;
        // The builder and the channel created below both use the literal "rocket_channel_01", so
        // the two must stay equal for the notification to appear on API 26 and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "rocket_channel_01");

        Intent resultIntent = new Intent(FCMFirebaseMessagingService.this,
                NotificationToMain.class);

        String site_name = ServerConfig.siteName;

        resultIntent.setAction("app.rocket.com.NOTIFICATION_TO_MAIN1");
        String notifyAction = NotificationToMain.notificationAction;

        Intent notiReceiver = new Intent(notifyAction);

        Bundle broadcastExtras = new Bundle();
        String transRef = notification.id;
        // The live broadcast is sent only when the id does not contain "ID": an id of "1234" is
        // broadcast with ID, TRANS_REF and MSG extras, while "ID_5" is shown as a notification
        // only.
        if (!transRef.contains("ID")) {
            broadcastExtras.putString("ID", notification.id);
            broadcastExtras.putString("TRANS_REF", notification.id);
            broadcastExtras.putString("MSG", payload);
            notiReceiver.putExtras(broadcastExtras);
            sendBroadcast(notiReceiver);
        }

        Bundle tapExtras = new Bundle();
        tapExtras.putString("ID", notification.id);

        tapExtras.putString("MSG", payload);
        // LOGIN is added only when isUserLoggedin is true, and its value is the notification id.
        if (isUserLoggedin) {
            tapExtras.putString("LOGIN", notification.id);
        }
        resultIntent.putExtras(tapExtras);

        // FLAG_ONE_SHOT lets the tap intent fire only once. A request code of its own keeps an
        // earlier notification's unused tap intent, and its extras, from being reused.
        PendingIntent resultPendingIntent = PendingIntent
                .getBroadcast(FCMFirebaseMessagingService.this, (int) System.currentTimeMillis(), resultIntent,
                        PendingIntent.FLAG_ONE_SHOT);


        // Below Lollipop the launcher icon serves as the small icon; from Lollipop on, the
        // status-bar icon is used along with an opaque ARGB accent colour.
        int icon = R.mipmap.ic_launcher;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(0xFF168CDC);
            icon = R.drawable.ic_stat_notify_icon;
        }

        notificationBuilder.setSmallIcon(icon);

        // The large icon is always the bundled large_icon resource, decoded again on every call.
        Bitmap bigLargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.large_icon);
        notificationBuilder.setLargeIcon(bigLargeIcon);

        notificationBuilder.setContentTitle(notification.title);
        // The message is parsed as HTML, so markup in it is shown as styled text rather than as
        // literal tags.
        notificationBuilder.setContentText(Html.fromHtml(notification.message));
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        // A downloaded picture is shown with BigPictureStyle when the notification is expanded; a
        // null bitmap leaves a plain text notification.
        if (bitmap != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(bitmap);
            notificationBuilder.setStyle(style);

        }
        //set this notification to be cancelable by the user
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later a notification whose channel is not registered is not shown; calling
        // createNotificationChannel again with the same ID does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+
            String name = ServerConfig.notificationChannelId;
            CharSequence channelName = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel("rocket_channel_01", channelName, importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(mChannel);
            notificationBuilder.setChannelId("rocket_channel_01");
        }


        return notificationBuilder.build();

    }

    /**
     * Checks run in a fixed order: with no token stored under "FCM" the message is dropped; a
     * "download" key triggers clearDatabaseAndDownload; an "account_json" key only raises
     * ACCOUNT_JSON_CHANGE; anything else becomes a notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        System.out.println(remoteMessage.getData().toString());
        String userID = Prefs.getString2(this, "FCM");
        if (userID.isEmpty()) {
            return;
        }
        try {

            boolean isUserLoggedin = false;

            String journal = Prefs.getString2(this, "JOURNAL");

            // The data map holds only string values, so every field read below comes back as a
            // string.
            JSONObject jsonObject = new JSONObject(remoteMessage.getData());
            if (jsonObject.has("download")) {
                clearDatabaseAndDownload();
                return;
            }

            if (jsonObject.has("account_json")) {
                Prefs.putBoolean(this, "ACCOUNT_JSON_CHANGE", true);
                return;
            }
            // isUserLoggedin becomes true only when the JOURNAL pref is empty; it decides whether
            // the tap intent carries LOGIN.
            if (journal.isEmpty()) {
                isUserLoggedin = true;

            }
            try {
                // Missing keys become empty strings through getJsonString, so a message without a
                // title still builds a Notification2; the last argument is always "0".
                Notification2 notification = new Notification2(getJsonString(jsonObject, "id"), getJsonString(jsonObject, "title"), getJsonString(jsonObject, "message"), getJsonString(jsonObject, "datatime"), "0");

                String link = getJsonString(jsonObject, "hypertext_url");

                // Without image_url the notification is posted right away. Its ID is the low 32
                // bits of the current time in milliseconds, so two notifications posted in the
                // same millisecond share an ID and the second replaces the first.
                if (getJsonString(jsonObject, "image_url").isEmpty()) {
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    notificationManager.notify((int) System.currentTimeMillis() /* ID of notification */,
                            buildNotification(notification, isUserLoggedin, jsonObject.toString(), null));
                } else {
                    // With an image URL the download runs on AsyncTask's background executor, and
                    // onPostExecute posts the notification on the main thread once it finishes,
                    // whether or not a picture was obtained.
                    NotificationImageTask task = new NotificationImageTask(notification, getJsonString(jsonObject, "image_url"), jsonObject, isUserLoggedin, link);
                    task.execute();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns "" for an absent key instead of throwing, so callers can test a value with isEmpty.
     */
    public String getJsonString(JSONObject respJSON, String key) throws JSONException {
        if (respJSON.has(key)) {
            return respJSON.getString(key);
        } else {
            return "";

        }
    }

    /**
     * Sends nothing unless both CODE2 and SEG_DETAIL are stored and SEG_DETAIL holds at least one
     * entry. A stored code of "AB12-XY" gives clientcode "AB12" while ucc keeps the whole
     * "AB12-XY"; a code without '-' is used whole for both.
     */
    public void sendSegments(String fcmToken) throws JSONException {
        HashMap<String, String> params = new HashMap<>();
        String json = Prefs.getString2(this, "CODE2");
        String seg_json = Prefs.getString2(this, "SEG_DETAIL");
        if (json.isEmpty()) {
            return;
        }
        if (seg_json.isEmpty()) {
            return;
        }

        final String[] data = json.split("-");
        params.put("clientcode", data[0]);
        params.put("ucc", json);
        params.put("fcmtoken", fcmToken);
        params.put("device_type", "1");
        params.put("device", "android");
        JSONArray jsonArray = new JSONArray(seg_json);
        if (jsonArray.length() == 0) {
            return;
        }
        String segments = "";
        String segmentsValues = "";
        // Each "system" value is trimmed and mapped to a segment name; unknown codes are skipped.
        // For [" NSE ", "MCFO", "XYZ"] the loop yields segments "nse_equity, mcx", with the
        // separator added only after the first match.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            String seg = obj.getString("system");

            seg = seg.trim();


            String segValue = "";
            String segName = "";
            boolean valid;
            valid = true;
            if (seg.equals("NSE")) {
                segValue = "NSE - Equity";
                segName = "nse_equity";
            } else if (seg.equals("NFO")) {
                segValue = "NSE - F&O";
                segName = "nse_fo";
            } else if (seg.equals("BSE")) {
                segValue = "BSE - Equity";
                segName = "bse_equity";
            } else if (seg.equals("CNFO")) {
                segValue = "NSE - CDS";
                segName = "nse_cds";
            } else if (seg.equals("MCFO")) {
                segValue = "MCX";
                segName = "mcx";
            } else {
                valid = false;
            }
            if (valid) {
                segmentsValues = new StringBuilder().append(segmentsValues).append(segmentsValues.isEmpty() ?
                        "" : ", ").append(segValue).toString();
                segments = new StringBuilder().append(segments).append(segments.isEmpty() ?
                        "" : ", ").append(segName).toString();
            }

        }


        // When no entry maps to a known code, segments is sent as an empty string.
        params.put("segments", segments);


        RequestHelper requestHelper = new RequestHelper();
        // Only a successful response sets FCM_UPDATED to true; an error reply is ignored, so the
        // flag keeps the false value written in onNewToken.
        requestHelper.sendRequest(this, ServerConfig.fcmTokenUpdateUrl, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Prefs.putBoolean(FCMFirebaseMessagingService.this, "FCM_UPDATED", true);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });


    }

    /**
     * Deletes the local Masters3.DB database and starts DownloadService, then records
     * FILE_DOWNLOADED_STARTED as "TRUE"; if any step throws, FILE_DOWNLOADED is cleared instead
     * and the started flag is not written.
     */
    public void clearDatabaseAndDownload() {

        try {
            File filed = getDatabasePath("Masters3.DB");
            if (filed.exists()) {
                filed.delete();

            }


            Intent mServiceIntent = new Intent(FCMFirebaseMessagingService.this, DownloadService.class);
            startService(mServiceIntent);

            Prefs.putString(FCMFirebaseMessagingService.this, "FILE_DOWNLOADED_STARTED",
                    "TRUE");

        } catch (Exception ex) {
            ex.printStackTrace();
            Prefs.putString(FCMFirebaseMessagingService.this, "FILE_DOWNLOADED",
                    "");

        }
    }

    /**
     * Downloads the notification picture off the main thread and then posts the notification; the
     * fields hold the data captured in onMessageReceived.
     */
    public class NotificationImageTask extends AsyncTask<String, Integer, Bitmap> {
        public String imageUrl;
        public Notification2 notificationData;
        public JSONObject payload;
        public boolean isUserLoggedin;
        public String hypertextUrl;

        public NotificationImageTask(Notification2 notificationData, String imageUrl,
                                     JSONObject payload, boolean isUserLoggedin, String hypertextUrl) {
            this.imageUrl = imageUrl;
            this.notificationData = notificationData;
            this.payload = payload;
            this.isUserLoggedin = isUserLoggedin;
            this.hypertextUrl = hypertextUrl;

        }

        /**
         * The varargs are unused; the URL comes from imageUrl. The result is null on a malformed
         * URL, a network error, or data BitmapFactory cannot decode, and the inner finally blocks
         * close the stream before disconnecting.
         */
        @Override
        public Bitmap doInBackground(String... strings) {

            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    try {
                        return BitmapFactory.decodeStream(input);
                    } finally {
                        input.close();
                    }
                } finally {
                    connection.disconnect();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread with the downloaded bitmap or null, and posts the notification
         * either way, using the same millisecond-based ID scheme as the direct path.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            System.out.println("notificationgot " + String.valueOf(bitmap != null));

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify((int) System.currentTimeMillis() /* ID of notification */,
                    buildNotification(notificationData, isUserLoggedin, payload.toString(), bitmap));


        }
    }
}
