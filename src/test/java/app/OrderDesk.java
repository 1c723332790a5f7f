package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import app.api.ApiManager;
import app.api.RequestHelper;
import app.config.ServerConfig;
import app.model.LoginData;
import stub.server.StubServer;

/**
 * For the order tests: one stub server for the run, and RK1001 logged in on it the way the login
 * screen leaves things (OTP verified, the login key at record2[1], LOGIN_DATA saved).
 */
public class OrderDesk {
    public static StubServer server;
    public static String loginKey;

    public static ApiManager login() throws Exception {
        if (server == null) server = StubServer.start(0);
        server.trading.books.remove("RK1001");
        ServerConfig.setBaseUrl(server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        ApiManager api = new ApiManager(app, new RequestHelper());
        String login = post("login.php", "user_name=RK1001&password=Rocket@123");
        post("otp-request.php", "user_name=RK1001&password=Rocket@123");
        loginKey = post("otp-verify.php", "user_name=RK1001&password=Rocket@123&otp=" + server.lastOtp("RK1001")).split("\\|")[1];
        JSONObject data = new JSONObject(login);
        data.getJSONArray("record2").put(1, loginKey);
        api.saveLoginData(data.toString());
        LoginData.instance = null;
        return api;
    }

    /** One call to the server, as a plain form POST. */
    public static String post(String file, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ServerConfig.apiUrl + file).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Places an order for RK1001 straight on the server (set-up); returns its id, or the server's refusal. */
    public static String order(String token, boolean buy, String type, int qty, String price, String product) throws Exception {
        String reply = post("addorder.php", "login_token=" + loginKey + "&token=" + token + "&buy_sell=" + (buy ? 1 : 2)
                + "&order_type=" + type + "&volume=" + qty + "&price=" + price + "&OEFIELD3=" + (product.equals("CNC") ? "Y" : "N"));
        java.util.List<stub.server.Trading.Order> orders = server.trading.book("RK1001").orders;
        return reply.equals("0|") ? orders.get(orders.size() - 1).id : reply;
    }

    /** A view or listener that writes each call as "name:arg,arg" into calls. */
    public static <T> T recorder(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            StringBuilder call = new StringBuilder(method.getName()).append(':');
            for (int i = 0; args != null && i < args.length; i++) call.append(i > 0 ? "," : "").append(args[i]);
            synchronized (calls) {
                calls.add(call.toString());
            }
            return method.getReturnType() == boolean.class ? false : null;
        }));
    }

    /** Runs the main looper (where Volley answers) until done, for at most ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static boolean has(List<String> calls, String start) {
        synchronized (calls) {
            for (String c : new ArrayList<>(calls)) if (c.startsWith(start)) return true;
        }
        return false;
    }
}
