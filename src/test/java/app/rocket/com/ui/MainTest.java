package app.rocket.com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.HashMap;

import app.api.ApiManager;
import app.api.Prefs;
import app.api.RequestHelper;
import app.config.ServerConfig;
import app.model.LoginData;
import app.network.callback.ResponseCallback;
import app.rocket.com.R;
import app.rocket.com.ui.auth.AuthActivity;
import app.rocket.com.ui.login.LoginActivity;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.handlers.TradeSessionRepository;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class MainTest extends Stub {

    /** The main screen shows the index strip and re-checks the session; one the server ended logs out. */
    @Test
    public void sessionKeepAlive() throws Exception {
        MainActivity main = logIn("RK1001", "Rocket@123");
        assertEquals(4, ((LinearLayout) main.findViewById(R.id.ind)).getChildCount());
        String key = LoginData.getInstance(app).userInfo.clientName;
        waitFor(() -> server.market.session(key) != null && Prefs.getString2(app, "version_domain").equals(server.baseUrl()));
        server.market.newSession("RK1001"); // a login elsewhere ends this session
        // 15 s later (the check's own throttle reads the wall clock)
        ((TradeSessionRepository) main.mainView).lastSessionCheckTime -= 15000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        awaitStarted(LoginActivity.class);
        assertEquals("", Prefs.getString2(app, "LOGIN_DATA"));
    }

    /** Logging out ends the session on the server and on the device, and opens the login screen. */
    @Test
    public void logout() throws Exception {
        MainActivity main = logIn("RK1001", "Rocket@123");
        String key = LoginData.getInstance(app).userInfo.clientName;
        HashMap<String, String> params = new HashMap<>();
        params.put("login_token", key);
        params.put("device", "android");
        String[] reply = new String[1];
        new ApiManager(app, new RequestHelper()).postStringRequest(params, ServerConfig.logoutUrl, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                reply[0] = response.optString("data");
            }

            @Override
            public void onError(String message) {
            }
        });
        waitFor(() -> reply[0] != null);
        main.logEvent("USER", "Done by user");
        awaitStarted(LoginActivity.class);
        assertNull(server.market.session(key));
        assertEquals("", Prefs.getString2(app, "LOGIN_DATA"));
        assertTrue(Prefs.getString2(app, "LOG_ANALYTICS").contains("Done by user"));
    }

    /** A stored session reopened with an access code set passes the app lock first. */
    @Test
    public void appLockOnReopen() throws Exception {
        logIn("RK1001", "Rocket@123");
        Prefs.putString(app, "ACCESS_AUTH", "2580");
        open(MainActivity.class, new Intent().putExtra("FOR_LOGIN", "TRUE"));
        awaitStarted(AuthActivity.class);
    }
}
