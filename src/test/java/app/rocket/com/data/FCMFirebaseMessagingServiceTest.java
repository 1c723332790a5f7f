/*
 * Drives FCMFirebaseMessagingService by calling its callbacks directly, then checks what they
 * leave behind. A new token is sent to a stub server and stored there under the device's
 * ANDROID_ID. A plain data push posts a notification whose saved tap intent, sent through
 * NotificationToMain, opens LoginActivity carrying the push id. A push with a download key deletes
 * Masters3.DB, starts DownloadService and posts nothing. The test's application and service are
 * fields, and JUnit makes a new instance for each test, so each test gets its own copy of both.
 */
package app.rocket.com.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import app.api.Prefs;
import app.config.ServerConfig;
import app.rocket.com.R;
import app.rocket.com.ui.login.LoginActivity;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.rocket.com.util.NotificationToMain;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

/** The push token is registered with the server; a push is shown, opened, or starts the master download. */
@RunWith(RobolectricTestRunner.class)
public class FCMFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built once per test instance and bound to that test's application.
     */
    private final FCMFirebaseMessagingService service = Robolectric.buildService(FCMFirebaseMessagingService.class).create().get();

    /** A data message as the cloud delivers it. */
    private static RemoteMessage push(String... pairs) {
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(data);
    }

    @Test
    public void newTokenIsSavedWithTheServer() throws Exception {
        try (StubServer stub = StubServer.start(0)) {
            // Points the app's server calls at the stub for this test.
            ServerConfig.setBaseUrl(stub.baseUrl());
            // The host's part: the device id, Firebase started from the manifest's provider, and the
            // cloud's token in the instance-id store (keyed by the sender id) before onNewToken.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            Robolectric.buildContentProvider(FirebaseInitProvider.class).create("app.rocket.com.firebaseinitprovider");
            app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                    .putString("|T|" + app.getString(R.string.gcm_defaultSenderId) + "|*", new JSONObject()
                            .put("token", "token-1").put("appVersion", "1").put("timestamp", System.currentTimeMillis()).toString())
                    .commit();
            // Called directly, as the cloud would; registration then finishes asynchronously,
            // which is why the loop below waits.
            service.onNewToken("token-1");
            // Up to 100 rounds of 50 ms, about 5 s. Each round idles the main looper so work
            // posted there can run. The loop stops as soon as FCM_UPDATED is set.
            for (int i = 0; i < 100 && !Prefs.getBoolean2(app, "FCM_UPDATED"); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(Prefs.getBoolean2(app, "FCM_UPDATED"));
            // The token map is read under the market's monitor. Its key is the ANDROID_ID written
            // above, so the test expects the server to hold the token per device id.
            synchronized (stub.market) {
                assertEquals("token-1", stub.fcmTokens.get("a1b2c3d4e5f60718"));
            }
        }
    }

    @Test
    public void pushIsShownAndOpensTheLoginScreen() {
        // No main screen is open (the app's static flags outlive another test's activity).
        MainActivity.isRunning = MainActivityTab.isRunning = false;
        Prefs.putString(app, "FCM", "token-1");
        service.onMessageReceived(push("id", "7", "title", "Market update", "message", "NIFTY <b>up</b>"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) throws if nothing was posted, so a missing notification fails here.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Market update", shadowOf(shown).getContentTitle().toString());
        // The tap is delivered by hand: the PendingIntent's saved intent is handed straight to
        // NotificationToMain.onReceive, without sending the PendingIntent.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        new NotificationToMain().onReceive(app, tap);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        // The push's id of 7 must travel through the tap into the started screen's ID extra.
        assertEquals("7", opened.getStringExtra("ID"));
    }

    @Test
    public void downloadPushRestartsTheMasterDownload() throws Exception {
        Prefs.putString(app, "FCM", "token-1");
        File masters = app.getDatabasePath("Masters3.DB");
        masters.getParentFile().mkdirs();
        // An existing masters file is made so that its deletion by the download push can be seen.
        masters.createNewFile();
        service.onMessageReceived(push("download", "1"));

        assertFalse(masters.exists());
        // getNextStartedService returns the first service started, so DownloadService must be the
        // first.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
