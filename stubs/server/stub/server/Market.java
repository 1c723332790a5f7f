// Stands in for the broker's back office behind the trading server: client accounts, their sessions
// and OTPs, and the instruments with prices that move while the server runs. Seeded from
// stubs/server/seed.json.
package stub.server;

import java.io.File;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Market {

    public static class Account {
        public String id, password, name, type, mobile, email;
        public boolean isNew, mustChange;
        public JSONArray segments, banks, holdings;
        public String pan, theme = "1", login = "", lastLogin = "", lastIp = "";
        /** Funds in rupees: the ledger (cash before today's trades) and today's pay-in (added money). */
        public double ledger, payin;
        /** Notifications as get_notification.php sends them. */
        public final JSONArray notes = new JSONArray();
    }

    public static class Instrument {
        public String id, seg, symbol, name, isin, token, type, opt;
        public double price, open, high, low, strike;
        public int tick, lot, month;
        public long volume;

        /** Price step in rupees: currency ticks are in 1/10,000,000, the others in paise. */
        public double step() {
            return tick / (seg.equals("CNFO") ? 10000000.0 : 100.0);
        }

        public String price(double value) {
            return String.format(Locale.ROOT, seg.equals("CNFO") ? "%.4f" : "%.2f", value);
        }

        /** Expiry day: a last Thursday of a month, counted from the first one after today. */
        public LocalDate expiry() {
            LocalDate today = LocalDate.now(ZoneId.of("Asia/Kolkata"));
            LocalDate last = today.with(TemporalAdjusters.lastInMonth(DayOfWeek.THURSDAY));
            if (!last.isAfter(today)) last = today.plusMonths(1).with(TemporalAdjusters.lastInMonth(DayOfWeek.THURSDAY));
            return last.plusMonths(month).with(TemporalAdjusters.lastInMonth(DayOfWeek.THURSDAY));
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final List<Instrument> instruments = new ArrayList<>();
    public final JSONArray version;
    public final JSONObject navigation;
    final Map<String, String> otps = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>(); // session key -> client id
    final Map<String, String> qrFiles = new HashMap<>();  // QR file name -> client id
    final Random random = new Random();
    int tickets, noteIds;

    public Market(File seed) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(seed.toPath()), "UTF-8"));
        version = json.getJSONArray("version");
        navigation = json.getJSONObject("navigation");
        JSONArray list = json.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Account a = new Account();
            a.id = o.getString("id");
            a.password = o.getString("password");
            a.name = o.getString("name");
            a.type = o.getString("type");
            a.mobile = o.getString("mobile");
            a.email = o.getString("email");
            a.isNew = a.mustChange = o.optBoolean("new");
            a.segments = o.getJSONArray("segments");
            a.banks = o.getJSONArray("banks");
            a.pan = o.getString("pan");
            a.ledger = o.getDouble("ledger");
            a.holdings = o.optJSONArray("holdings");
            accounts.put(a.id, a);
        }
        list = json.getJSONArray("notifications");
        for (int i = 0; i < list.length(); i++)
            for (Account a : accounts.values()) notify(a, list.getJSONObject(i).getString("title"), list.getJSONObject(i).getString("message"));
        list = json.getJSONArray("instruments");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Instrument in = new Instrument();
            in.id = o.getString("id");
            in.seg = o.getString("seg");
            in.symbol = o.getString("symbol");
            in.name = o.optString("name", in.symbol);
            in.isin = o.optString("isin");
            in.token = o.getString("token");
            in.type = o.optString("type");
            in.opt = o.optString("opt");
            in.strike = o.optDouble("strike", 0);
            in.month = o.optInt("month");
            in.price = in.open = in.high = in.low = o.getDouble("price");
            in.tick = o.getInt("tick");
            in.lot = o.optInt("lot", 1);
            instruments.add(in);
        }
    }

    public synchronized Account account(String id) {
        return accounts.get(id == null ? null : id.toUpperCase(Locale.ROOT));
    }

    /** A new six-digit OTP for the client, printed as the SMS would carry it. */
    public synchronized String newOtp(String clientId) {
        String otp = String.format("%06d", random.nextInt(1000000));
        otps.put(clientId, otp);
        System.out.println("[stub server] OTP for " + clientId + ": " + otp);
        return otp;
    }

    public synchronized String lastOtp(String clientId) {
        return otps.get(clientId);
    }

    /** Null when no OTP is pending, "" when it does not match, else the new session key. */
    public synchronized String verifyOtp(String clientId, String otp) {
        String pending = otps.get(clientId);
        if (pending == null) return null;
        if (!pending.equals(otp)) return "";
        otps.remove(clientId);
        return newSession(clientId);
    }

    /** One session per client: a new one ends the old. */
    public synchronized String newSession(String clientId) {
        sessions.values().remove(clientId);
        Account a = accounts.get(clientId);
        a.lastLogin = a.login;
        a.lastIp = a.login.isEmpty() ? "" : "127.0.0.1"; // the server only listens on loopback
        a.login = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"));
        String key = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        sessions.put(key, clientId);
        return key;
    }

    public synchronized void endSession(String key) {
        sessions.remove(key);
    }

    /** Adds an unread notification for the client. */
    public synchronized void notify(Account a, String title, String message) throws org.json.JSONException {
        a.notes.put(new JSONObject().put("id", String.valueOf(++noteIds)).put("title", title).put("message", message)
            .put("datatime", java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")))
            .put("read_status", "0").put("image_url", "").put("hypertext_url", "").put("hypertext", ""));
    }

    /** The client the session key belongs to, or null. */
    public synchronized Account session(String key) {
        String id = key == null ? null : sessions.get(key);
        return id == null ? null : accounts.get(id);
    }

    public synchronized String newQrFile(String clientId) {
        String file = "qr" + Integer.toHexString(random.nextInt() & 0xfffffff);
        qrFiles.put(file, clientId);
        return file;
    }

    public synchronized Account takeQrFile(String file) {
        String id = qrFiles.remove(file);
        return id == null ? null : accounts.get(id);
    }

    /** A new password for a client who forgot it; it has to be changed at the next login. */
    public synchronized String resetPassword(Account a) {
        a.password = "Tmp" + String.format("%05d", random.nextInt(100000)) + "@";
        a.mustChange = true;
        System.out.println("[stub server] new password for " + a.id + ": " + a.password);
        return a.password;
    }

    public synchronized Instrument find(String idOrTokenOrSymbol) {
        for (Instrument in : instruments)
            if (in.id.equals(idOrTokenOrSymbol) || in.token.equals(idOrTokenOrSymbol) || in.symbol.equals(idOrTokenOrSymbol)) return in;
        return null;
    }

    /** One price step: each price moves up to two ticks either way, never below one tick. */
    public synchronized void move() {
        for (Instrument in : instruments) {
            double next = in.price + (random.nextInt(5) - 2) * in.step();
            in.price = Math.max(in.step(), Math.round(next / in.step()) * in.step());
            in.high = Math.max(in.high, in.price);
            in.low = Math.min(in.low, in.price);
            in.volume += in.lot * (1 + random.nextInt(10));
        }
    }
}
