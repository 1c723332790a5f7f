package app.rocket.com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import app.api.Prefs;
import app.rocket.com.data.DownloadService;
import app.rocket.com.ui.login.LoginActivity;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.splash.SplashActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends Stub {

    /** The splash stores the device's address and hands on to the login screen. */
    @Test
    public void launchOpensLogin() throws Exception {
        open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        awaitStarted(LoginActivity.class);
        assertEquals("127.0.0.1", Prefs.getString2(app, "SETIPADDRESS"));
    }

    /** A deep link with a stored login goes straight to the main screen, carrying the link. */
    @Test
    public void deepLinkWithLogin() throws Exception {
        Prefs.putString(app, "LOGIN_DATA", loginReply("bogus"));
        open(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("rocket://orders")));
        assertEquals("rocket://orders", awaitStarted(MainActivity.class).getStringExtra("type"));
    }

    /** A stored session the server no longer knows (check_login) is logged out. */
    @Test
    public void endedSessionIsDropped() throws Exception {
        Prefs.putString(app, "LOGIN_DATA", loginReply("ended-session"));
        open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(() -> Prefs.getString2(app, "LOGIN_DATA").isEmpty());
        awaitStarted(LoginActivity.class);
    }

    /** A login reply of the server, with the given session key in it. */
    String loginReply(String key) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/login.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("user_name=RK1001&password=Rocket%40123".getBytes(StandardCharsets.UTF_8));
        }
        JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        reply.getJSONArray("record2").put(1, key);
        return reply.toString();
    }

    /** Whether the splash, with the last download at the given time, starts the master download. */
    boolean downloads(Calendar last) {
        Prefs.putString(app, "FILE_DOWNLOADED", "" + last.getTimeInMillis());
        Prefs.putString(app, "FILE_DOWNLOADED_STARTED", "FINISHED");
        open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent service = shadowOf(app).getNextStartedService();
        return service != null && service.getComponent().getClassName().equals(DownloadService.class.getName());
    }

    /** The daily master download: none yet, another day, or the first start after 08:30. */
    @Test
    public void dailyDownloadRule() {
        Prefs.putString(app, "FILE_DOWNLOADED", "");
        open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertNotNull(shadowOf(app).getNextStartedService());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(true, downloads(yesterday));
        assertEquals(false, downloads(Calendar.getInstance()));
        Calendar early = Calendar.getInstance();
        early.set(Calendar.HOUR_OF_DAY, 8);
        early.set(Calendar.MINUTE, 29);
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) >= 510, downloads(early));
    }
}
