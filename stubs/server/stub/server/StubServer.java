// Stands in for the broker's trading server (app/config/ServerConfig.java's baseUrl and the URLs
// built from it): the HTTP calls of the start and login jobs, the master archive and the price
// feeds, on 127.0.0.1 only. Every answer is computed from the Market's state and the request.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer implements AutoCloseable {

    public final Market market;
    public final Feeds feeds;
    public final Trading trading;
    public final Quotes quotes;
    /** "ws" or "tcp": which main price feed the login data names (SocketService takes either). */
    public String socketType = "ws";
    /** FCM token per device id (save-fcm) or per client code (fcm_token_update). */
    public final Map<String, String> fcmTokens = new HashMap<>();
    /** Usage analytics received (save_analytics): entries per log section (login, order, sock_broke...). */
    public final Map<String, Integer> analytics = new HashMap<>();
    final HttpServer http;
    final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-ticker");
        t.setDaemon(true);
        return t;
    });

    /** Starts on the given port of 127.0.0.1; 0 picks a free one. */
    public static StubServer start(int port) throws Exception {
        return new StubServer(port);
    }

    StubServer(int port) throws Exception {
        market = new Market(new File(System.getProperty("basedir", System.getProperty("user.dir")), "stubs/server/seed.json"));
        feeds = new Feeds(market);
        trading = new Trading(market);
        quotes = new Quotes(market);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        ticker.scheduleAtFixedRate(() -> {
            try {
                market.move();
                trading.match();
                feeds.tick();
            } catch (RuntimeException e) {
                e.printStackTrace(); // keep ticking
            }
        }, 1, 1, TimeUnit.SECONDS);
        System.out.println("[stub server] listening at " + baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /**
     * The URL to give ServerConfig.setBaseUrl. Its path names the main server, so the app builds
     * every URL (images, version, navigation) from it rather than from its external CDN.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/main-server.example/";
    }

    public String lastOtp(String clientId) {
        return market.lastOtp(clientId);
    }

    public String password(String clientId) {
        synchronized (market) {
            return market.account(clientId).password;
        }
    }

    /** The text of a QR code that logs the client in once: "<file>|<host>". */
    public String qrCode(String clientId) {
        return market.newQrFile(clientId) + "|" + baseUrl().substring(0, baseUrl().length() - 1);
    }

    @Override
    public void close() throws Exception {
        ticker.shutdownNow();
        http.stop(0);
        feeds.close();
    }

    void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                AccountCalls.parseMultipart(type, form, p);
                form = "";
            }
            // Some calls (ApiManager.postWithParams) send their parameters as a JSON object
            boolean json = form.startsWith("{");
            JSONObject fields = json ? new JSONObject(form) : new JSONObject();
            for (java.util.Iterator<String> k = fields.keys(); k.hasNext(); ) {
                String key = k.next();
                p.put(key, fields.getString(key));
            }
            for (String query : new String[] {ex.getRequestURI().getRawQuery(), json ? null : form})
                if (query != null && !query.isEmpty())
                    for (String pair : query.split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
            System.out.println("[stub server] " + ex.getRequestMethod() + " " + path);
            Object body;
            synchronized (market) {
                body = answer(path.substring(path.lastIndexOf('/') + 1), p, form, ex);
            }
            byte[] bytes = body == null ? ("no such call: " + path).getBytes(StandardCharsets.UTF_8)
                : body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "application/x-7z-compressed"
                : body != null && body.toString().startsWith("<!doctype html>") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
            ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    /** The reply to one call, by the file name the app asks for; null when it is not served. */
    Object answer(String file, Map<String, String> p, String form, HttpExchange ex) throws Exception {
        String base = baseUrl();
        Object quote = quotes.answer(file, p);
        if (quote != null) return quote;
        switch (file) {
            case "ip.php":
                return ex.getRemoteAddress().getAddress().getHostAddress();
            case "version.json": // [0] latest version, [1] forced-update flag, [4] API root, [5] account opening page
                return new JSONArray().put(market.version.getDouble(0)).put(market.version.getInt(1)).put("").put("")
                    .put(base).put(base + "ekyc/");
            case "mobile-navigation.json":
                return market.navigation;
            case "fo.json": {
                LinkedHashSet<String> symbols = new LinkedHashSet<>();
                for (Market.Instrument in : market.instruments) if (in.seg.equals("NFO")) symbols.add(in.symbol);
                return new JSONArray(symbols);
            }
            case "Masters3-1.7z":
                return Masters.archive(market);
            case "login.php": {
                Market.Account a = market.account(p.get("user_name"));
                if (a == null || !a.password.equals(p.get("password")))
                    return new JSONObject().put("record1", new JSONArray().put("1").put("Invalid user id or password"));
                return loginData(a);
            }
            case "newuser_check.php": {
                Market.Account a = market.account(p.get("uname"));
                String msg = a == null ? "Invalid user id" : !a.isNew ? "Account already activated, please login with your password"
                    : !a.password.equals(p.get("pwd")) ? "Invalid user id or password" : "";
                return new JSONObject().put("status", msg.isEmpty() ? 1 : 0).put("msg", msg);
            }
            case "otp-request.php": {
                Market.Account a = market.account(p.get("user_name"));
                if (a == null || !a.password.equals(p.get("password"))) return "1|Invalid user id or password";
                market.newOtp(a.id);
                return "0|OTP sent to your registered mobile number ******" + a.mobile.substring(a.mobile.length() - 4);
            }
            case "otp-verify.php": {
                Market.Account a = market.account(p.get("user_name"));
                if (a == null || !a.password.equals(p.get("password"))) return "1|Invalid user id or password";
                String key = market.verifyOtp(a.id, p.get("otp"));
                return key == null ? "1|Issue in OTP verification, kindly regenerate" : key.isEmpty() ? "1|Invalid OTP" : "0|" + key;
            }
            case "change_password.php": {
                Market.Account a = market.session(p.get("login_token"));
                if (a == null) return "1|Session expired, please login again";
                if (!a.password.equals(p.get("old_password"))) return "1|Old password is incorrect";
                if (!String.valueOf(p.get("new_password")).equals(p.get("confirm_password")))
                    return "1|New password and confirm password do not match";
                a.password = p.get("new_password");
                a.isNew = a.mustChange = false;
                return "0|Password changed successfully";
            }
            case "forget_password.php": {
                Market.Account a = market.account(p.get("login_id"));
                if (a == null) return "1|Invalid user id";
                market.resetPassword(a);
                return "0|A new password has been sent to your registered mobile number";
            }
            case "check_login.php": {
                Market.Account a = market.session(p.get("sessionkey"));
                String user = String.valueOf(p.get("user_id")).toUpperCase().split("-")[0];
                if (a == null || !a.id.equals(user)) return new JSONObject().put("0", 1).put("1", "Session expired, please login again");
                JSONObject socket = socket().put("analytics_url", base.substring(0, base.length() - 1))
                    .put("ltpsocket_url1", ltpUrl()).put("ltpsocket_url2", ltpUrl()).put("fosocket", ltpUrl());
                return new JSONObject().put("0", 0).put("dburl", base).put("fo_json", base + "fo.json").put("version_domain", base).put("socket", socket);
            }
            case "logout.php": {
                Market.Account a = market.session(p.get("login_token"));
                if (a == null) return "1|Session expired, please login again";
                market.endSession(p.get("login_token"));
                return "0|Logged out successfully";
            }
            case "save-fcm.php":
                fcmTokens.put(p.get("deviceid"), p.get("fcmtoken"));
                return new JSONObject().put("status", true);
            case "fcm_token_update.php":
                fcmTokens.put(p.get("clientcode"), p.get("fcmtoken"));
                return new JSONObject().put("status", true);
            case "save_analytics.php": { // a JSON body: the app's LOG_ANALYTICS sections plus "ucc"
                JSONObject log = new JSONObject(form);
                for (String section : log.keySet()) {
                    Object v = log.get(section);
                    if (!section.equals("ucc")) analytics.merge(section, v instanceof JSONArray ? ((JSONArray) v).length() : 1, Integer::sum);
                }
                return new JSONObject().put("status", true);
            }
            case "otp_tracking.php":
                return new JSONObject().put("tracking_id", Integer.toHexString(market.random.nextInt() & 0xffffff));
            case "txt_to_data.php": {
                String name = String.valueOf(p.get("filename"));
                Market.Account a = market.takeQrFile(name.endsWith(".txt") ? name.substring(0, name.length() - 4) : name);
                if (a == null) return new JSONObject().put("status", false);
                JSONObject login = loginData(a).put("LoginKey", market.newSession(a.id));
                return new JSONObject().put("status", true).put("response", login.toString());
            }
            default:
                Object reply = AccountCalls.answer(this, file, p);
                if (reply == null) reply = trading.answer(file, p);
                if (reply == null) System.out.println("[stub server] not served: " + file);
                return reply;
        }
    }

    String ltpUrl() {
        return "ws://127.0.0.1:" + feeds.getPort() + "/ltp";
    }

    JSONObject socket() throws Exception {
        boolean tcp = socketType.equals("tcp");
        return new JSONObject().put("type", socketType).put("url", tcp ? "127.0.0.1" : "ws://127.0.0.1:" + feeds.getPort() + "/feed")
            .put("port", "" + (tcp ? feeds.tcpPort() : feeds.getPort()));
    }

    static JSONArray blanks(int n, String... first) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < n; i++) a.put(i < first.length ? first[i] : "");
        return a;
    }

    /**
     * The login reply that app/model/LoginData.java parses: record1 [0] 0 = success; record2 the
     * client (LoginData.UserInfo reads [0] the client id, [1] the session key, which the app puts
     * there, and [4] the ucc "<id>-T6341"); record6 [0] "14" = password must be changed;
     * records 3-28 as LoginData reads them; the socket, domains, master file and analytics URLs.
     */
    JSONObject loginData(Market.Account a) throws Exception {
        String base = baseUrl();
        JSONObject o = new JSONObject()
            .put("record1", blanks(28, "0", "Login Success"))
            .put("record2", blanks(16, a.id, "", a.name, a.type, a.id + "-T6341", a.mobile, a.email))
            .put("record3", quotes.record3(a.id))
            .put("record6", a.mustChange ? blanks(2, "14", "Please change your password to continue") : blanks(2, "0", "Login Success"))
            .put("record7", blanks(4));
        for (int r = 8; r <= 11; r++) o.put("record" + r, blanks(1));
        for (int r = 12; r <= 22; r++) o.put("record" + r, new JSONArray());
        o.put("record24", blanks(2)).put("record25", blanks(1)).put("record26", new JSONArray()).put("record27", blanks(1))
            .put("record28", blanks(1));
        return o.put("socket", socket()).put("ltpsocket_url1", ltpUrl()).put("ltpsocket_url2", ltpUrl()).put("fosocket", ltpUrl())
            .put("back_office", a.ledger < 0) // the back office has a notice for a client in debit
            .put("analytics_url", base.substring(0, base.length() - 1)).put("end_domain", base).put("version_domain", base)
            .put("dburl", base).put("fo_json", base + "fo.json").put("hasMargin", true)
            // the profile's change-request pages (AccountCalls, edit_request.php)
            .put("phone_edit", base + "edit_request.php?field=phone&client=" + a.id)
            .put("email_edit", base + "edit_request.php?field=email&client=" + a.id)
            .put("bank_edit", base + "edit_request.php?field=bank&client=" + a.id)
            .put("tools_status", true).put("toolsUrl", base + "tools/"); // the tools page (AccountCalls, index.html)
    }
}
