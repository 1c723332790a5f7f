package app.order.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import app.api.Prefs;
import app.config.ServerConfig;
import app.model.LoginData;

import org.json.JSONObject;

import stub.server.StubServer;

/** Logs the seed client in on the stub server as the login screen leaves it: LOGIN_DATA with the session key. */
final class StubLogin {
    static final String CLIENT = "RK1001";

    static void logIn(StubServer server, Context context) throws Exception {
        ServerConfig.setBaseUrl(server.baseUrl());
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/login.php?site=rocket").openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("user_name=" + CLIENT + "&password=" + server.password(CLIENT)).getBytes(StandardCharsets.UTF_8));
        }
        JSONObject login = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        login.getJSONArray("record2").put(1, server.market.newSession(CLIENT));
        Prefs.putString(context, "LOGIN_DATA", login.toString());
        LoginData.instance = null;
    }

    /** Runs the main looper until the condition holds (server replies come in on Volley's threads). */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
