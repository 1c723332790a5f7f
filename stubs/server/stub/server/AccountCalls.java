// Stands in for the account side of the broker's trading server: user details, segments, bank
// accounts, the login log, the add / withdraw money pages (Trading keeps the funds), the profile's
// change-request pages, the tools page, support tickets, the theme, notifications and the
// back-office check. Every answer is computed from the Market's accounts; the wire formats are the
// ones the app's parsing code reads.
package stub.server;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountCalls {

    static final String LOGGED_OFF = "User has been logged off";

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** The client a call is about: by session key when one is sent, else by a client code ("RK1001-T6341" or "RK1001"). */
    static Market.Account who(Market m, Map<String, String> p, String... codeKeys) {
        Market.Account a = m.session(p.get("login_token"));
        for (String k : codeKeys) if (a == null && p.get(k) != null) a = m.account(p.get(k).split("-")[0]);
        return a;
    }

    /** The reply to one account call, or null when the file is not one of them. */
    static Object answer(StubServer s, String file, Map<String, String> p) throws Exception {
        Market m = s.market;
        switch (file) {
            case "get_user_detailsn.php": { // postJsonArray: [status row, -, -, the 28-entry detail row]
                Market.Account a = m.session(p.get("login_token"));
                if (a == null) return new JSONArray().put(new JSONArray().put("1").put(LOGGED_OFF));
                String[] n = a.name.split(" ");
                JSONArray row = StubServer.blanks(28, a.id, n[0], n.length > 2 ? n[1] : "", n.length > 1 ? n[n.length - 1] : "",
                    a.email, a.mobile, a.pan, a.lastLogin, "BO" + a.id);
                return new JSONArray().put(new JSONArray().put("0").put("Success")).put(new JSONArray()).put(new JSONArray()).put(row);
            }
            case "profile_segment_get.php": { // the segments, as {system, co}
                Market.Account a = who(m, p, "ucc", "user_name");
                JSONArray out = new JSONArray();
                if (a != null) for (int i = 0; i < a.segments.length(); i++)
                    out.put(new JSONObject().put("system", a.segments.getString(i)).put("co", a.segments.getString(i).toLowerCase(Locale.ROOT)));
                return out;
            }
            case "wsdl.php": { // bank accounts: {"profile": [{Acc, bankname, ifsc}]}
                Market.Account a = who(m, p, "user_id");
                return new JSONObject().put("profile", a == null ? new JSONArray() : a.banks);
            }
            case "get_user_log.php": { // the login before this session
                Market.Account a = who(m, p, "user_id", "uname");
                if (a == null || a.lastLogin.isEmpty()) return new JSONObject().put("status", 0).put("msg", "No login found");
                return new JSONObject().put("status", 1).put("msg", new JSONObject().put("ip", a.lastIp).put("datetime", a.lastLogin));
            }
            case "add_wallet.php":
            case "withdraw_wallet.php":
                return moneyPage(m, file.startsWith("add"), p);
            case "edit_request.php": { // the page where a client asks to change the phone, email or bank account
                Market.Account a = m.account(String.valueOf(p.get("client")));
                String field = p.getOrDefault("field", "");
                String now = a == null ? null : field.equals("phone") ? a.mobile : field.equals("email") ? a.email : field.equals("bank")
                    && a.banks.length() > 0 ? a.banks.getJSONObject(0).getString("bankname") + " " + a.banks.getJSONObject(0).getString("Acc") : null;
                if (now == null) return null;
                String asked = p.getOrDefault("value", "").trim();
                if (!asked.isEmpty()) m.notify(a, "Change request", "Your request to change your " + field + " to " + asked + " is received");
                return page("Change " + field, "<p>" + esc(a.name) + " (" + a.id + ")</p><p id=current>Now: " + esc(now) + "</p><p id=msg>"
                    + (asked.isEmpty() ? "" : "Request received") + "</p><form><input type=hidden name=field value='" + esc(field)
                    + "'><input type=hidden name=client value='" + a.id + "'><input name=value> <button>Request change</button></form>");
            }
            case "index.html":
            case "index_dark.html": // the tools page (toolsUrl), light or dark: its Apps button opens the app's apps list
                return page("Tools", "<style>body{" + (file.contains("dark") ? "background:#121212;color:#e0e0e0" : "background:#fff;color:#212121")
                    + "}</style><button onclick='Android.openApps()'>Apps</button> <button onclick='Android.openNotification()'>Notifications</button>");
            case "support_call.php": { // multipart: email, subject, description, tag, ucc, attachments[]
                Market.Account a = who(m, p, "ucc");
                if (a == null || p.getOrDefault("subject", "").trim().isEmpty()) return null;
                int id = ++m.tickets;
                m.notify(a, "Ticket #" + id + " received", "We received your " + p.get("tag") + " ticket \"" + p.get("subject") + "\" with "
                    + p.getOrDefault("files", "0") + " attachment(s).");
                return new JSONObject().put("ticket_id", id).put("status", "open");
            }
            case "theme_change.php": {
                Market.Account a = who(m, p, "clientcode");
                if (a == null) return "1|Invalid client code";
                a.theme = p.get("theme");
                return "0|Theme saved";
            }
            case "get_notification.php": { // [{id, title, message, datatime, read_status, image_url, hypertext_url, hypertext}]
                Market.Account a = who(m, p, "loginid");
                return a == null ? new JSONArray() : a.notes;
            }
            case "update_notification.php": { // marks close_id read; an empty id marks all of the client's notifications read
                Market.Account a = who(m, p, "ucc");
                if (a != null) for (int i = 0; i < a.notes.length(); i++) {
                    JSONObject n = a.notes.getJSONObject(i);
                    if (p.getOrDefault("close_id", "").isEmpty() || n.getString("id").equals(p.get("close_id"))) n.put("read_status", "1");
                }
                return "0|Updated";
            }
            case "Backoffice": { // {"BackofficeResult": "{ResponseCode, ResponseText}"}
                Market.Account a = m.account(String.valueOf(p.get("ClientCode")));
                JSONObject r = a == null ? new JSONObject().put("ResponseCode", 1).put("ResponseText", "Client not found in back office")
                    : a.ledger < 0 ? new JSONObject().put("ResponseCode", 2).put("ResponseText", "Your ledger is in debit by Rs " + money(-a.ledger) + "; please add funds")
                    : new JSONObject().put("ResponseCode", 0).put("ResponseText", "");
                return new JSONObject().put("BackofficeResult", r.toString());
            }
            default:
                return null;
        }
    }

    /**
     * The add-money / withdraw page the app opens in its web view. Without an amount it shows the
     * client, the segment and the balance with a form; the form sends the amount back here, which
     * moves the money.
     */
    static String moneyPage(Market m, boolean add, Map<String, String> p) throws Exception {
        Market.Account a = m.session(p.get("login_session_key"));
        if (a == null) return page("Session expired", "<p>" + LOGGED_OFF + "</p>");
        String title = add ? "Add funds" : "Withdraw funds";
        String amount = p.getOrDefault("amount", "");
        String msg = "";
        if (!amount.isEmpty()) {
            double v = Double.parseDouble(amount);
            if (v <= 0) msg = "Enter an amount above zero";
            else if (!add && v > a.ledger + a.payin) msg = "Amount is more than the available balance of Rs " + money(a.ledger + a.payin);
            else {
                if (add) a.payin += v;
                else { // today's pay-in goes out first, then the ledger
                    a.ledger -= Math.max(0, v - a.payin);
                    a.payin = Math.max(0, a.payin - v);
                }
                msg = (add ? "Rs " + money(v) + " added" : "Withdrawal of Rs " + money(v) + " requested") + "; balance Rs " + money(a.ledger + a.payin);
                m.notify(a, title, msg);
            }
        }
        StringBuilder hidden = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet())
            if (!e.getKey().equals("amount")) hidden.append("<input type=hidden name='").append(esc(e.getKey())).append("' value='").append(esc(e.getValue())).append("'>");
        return page(title, "<p>" + esc(a.name) + " (" + a.id + "), segment " + esc(p.getOrDefault("segment", "")) + "</p><p id=balance>Balance Rs "
            + money(a.ledger + a.payin) + "</p><p id=msg>" + esc(msg) + "</p><form>" + hidden + "<input name=amount type=number step=0.01> <button>"
            + title + "</button></form>");
    }

    static String page(String title, String body) {
        return "<!doctype html><html><head><meta name=viewport content='width=device-width'><title>" + title + "</title></head><body><h3>"
            + title + "</h3>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    /** Puts the fields of a multipart/form-data body into p; file parts are counted under "files". */
    static void parseMultipart(String contentType, String body, Map<String, String> p) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int files = 0;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) continue;
            if (part.substring(0, head).contains("filename=")) files++;
            else p.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(head + 4, part.length() - 2));
        }
        p.put("files", String.valueOf(files));
    }
}
