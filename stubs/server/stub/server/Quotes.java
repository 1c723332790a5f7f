// Stands in for the trading server's market-watch and quote calls: each client's watchlists
// (list_market_watch, add_market_watch-1, add_market_watch_tokens, delete_market_watch_token,
// reorder_save), quotes (the MessageType 61 quote calls; depth is the order desk's), the other
// exchange's listing (bsense_change), tick sizes, search, the indices and the option chains, all computed from
// the Market's instruments and their moving prices.
package stub.server;

import java.net.URLDecoder;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Quotes {

    public static class Watch {
        public final String id, name;
        public final List<Market.Instrument> rows = new ArrayList<>();

        Watch(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final String LOGGED_OFF = "User has been logged off. Please login again";
    final Market market;
    /** Client id -> its watchlists, in creation order. */
    public final Map<String, List<Watch>> watches = new LinkedHashMap<>();
    int nextId = 101;

    public Quotes(Market market) {
        this.market = market;
    }

    /** The client's watchlists; a new account starts with one holding three instruments. */
    public List<Watch> watches(String clientId) {
        return watches.computeIfAbsent(clientId, k -> {
            List<Watch> list = new ArrayList<>();
            Watch w = new Watch("" + nextId++, "1");
            for (String id : new String[] {"11", "13", "51", "82"}) if (market.find(id) != null) w.rows.add(market.find(id));
            list.add(w);
            return list;
        });
    }

    Watch watch(String id) {
        for (List<Watch> list : watches.values())
            for (Watch w : list) if (w.id.equals(id)) return w;
        return null;
    }

    /** LoginData's record3: the count, then id, group "1", label for each of the client's lists. */
    public JSONArray record3(String clientId) {
        JSONArray r = new JSONArray().put("" + watches(clientId).size());
        for (Watch w : watches(clientId)) r.put(w.id).put("1").put(w.name);
        return r;
    }

    /** The reply to one call, or null when it is not one of these. */
    public Object answer(String file, Map<String, String> p) throws Exception {
        if (file.startsWith("option-chain-")) return exchangeChain(p.get("symbol"));
        switch (file) {
            case "add_market_watch-1.php": {
                Market.Account a = market.session(p.get("login_token"));
                if (a == null || !a.id.equals(p.get("user_id"))) return "1|" + LOGGED_OFF;
                if (watches(a.id).size() >= 5) return "1|Only 5 market watches are allowed";
                Watch w = new Watch("" + nextId++, "" + (watches(a.id).size() + 1));
                watches(a.id).add(w);
                return "0|Market Watch Created|" + p.get("market_watch_name") + "|x~" + w.id;
            }
            case "list_market_watch.php": {
                Market.Account a = market.session(p.get("login_token"));
                Watch w = watch(p.get("watch_id"));
                if (a == null || w == null || !watches(a.id).contains(w))
                    return new JSONArray().put(new JSONArray().put("1").put(LOGGED_OFF));
                // rows 0-2 (row 2 [2] + 3 = the header row), the header with the count, the
                // scrip rows, one row between, then one record row per scrip
                JSONArray list = new JSONArray().put(new JSONArray().put("MW").put(w.id).put(a.id))
                    .put(new JSONArray().put(w.name)).put(new JSONArray().put("").put("").put(0))
                    .put(new JSONArray().put(w.id).put(w.name).put(w.rows.size()));
                for (Market.Instrument in : w.rows) list.put(scripRow(in));
                list.put(new JSONArray().put(""));
                for (Market.Instrument in : w.rows) list.put(record(in));
                return list;
            }
            case "get_indices_json.php": { // the indices the header can show, [type, token, name] as MainActivity.openIndexChooser reads them
                JSONArray list = new JSONArray();
                for (Market.Instrument in : market.instruments) if (in.seg.equals("IDX")) list.put(new JSONArray().put("2").put(in.token).put(in.name));
                return list;
            }
            case "add_market_watch_tokens.php": {
                Market.Account a = market.session(p.get("login_token"));
                Watch w = watch(p.get("watch_id"));
                if (a == null || w == null || !watches(a.id).contains(w)) return "1|" + LOGGED_OFF;
                Market.Instrument in = market.find(String.valueOf(p.get("token")));
                if (in == null) return "1|Scrip not found";
                if (w.rows.contains(in)) return "1|Scrip already exists in market watch";
                if (w.rows.size() >= 20) return "1|Only 20 scrips are allowed in a market watch";
                w.rows.add(in);
                return "0|Scrip Added Successfully~" + join(scripRow(in)) + "~x~" + join(record(in));
            }
            case "delete_market_watch_token.php": {
                Market.Account a = market.session(p.get("login_token"));
                if (a == null) return "1|" + LOGGED_OFF;
                for (Watch w : watches(a.id))
                    for (Market.Instrument in : w.rows)
                        if (in.id.equals(p.get("script_id")) && in.id.equals(p.get("rowid"))) {
                            w.rows.remove(in);
                            return "0|Record Deleted Successfully";
                        }
                return "1|Record not found";
            }
            case "reorder_save.php": {
                // reorder_data is "?MWID=..&rowcount=n&MWTID<i>=<row id>&MWTRowNo<i>=<i>..."
                Map<String, String> q = new LinkedHashMap<>();
                for (String pair : String.valueOf(p.get("reorder_data")).replaceFirst("^\\?", "").split("&"))
                    if (pair.indexOf('=') > 0) q.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
                Watch w = watch(q.get("MWID"));
                if (w == null) return "1|Market watch not found";
                List<Market.Instrument> order = new ArrayList<>();
                for (int i = 0; q.containsKey("MWTID" + i); i++) {
                    Market.Instrument in = market.find(q.get("MWTID" + i));
                    if (in == null || !w.rows.contains(in) || order.contains(in)) return "1|Invalid row order";
                    order.add(in);
                }
                if (order.size() != w.rows.size()) return "1|Invalid row order";
                w.rows.clear();
                w.rows.addAll(order);
                return "0|Record Updated Successfully";
            }
            case "bsense_change.php": {
                Market.Instrument in = market.find(String.valueOf(p.get("symbol_token")));
                String other = "BSE".equals(p.get("utype")) ? "BSE" : "NSE";
                if (in != null)
                    for (Market.Instrument o : market.instruments)
                        if (o.seg.equals(other) && o != in && o.isin.equals(in.isin) && !in.isin.isEmpty())
                            return new JSONObject().put("MessageType", 61).put("TOKEN", o.id);
                return new JSONObject().put("MessageType", 0);
            }
            case "get_ticksize.php": {
                Market.Instrument in = market.find(String.valueOf(p.get("SecurityKey")).split("\\^")[0]);
                return in == null ? "" : "" + in.tick;
            }
            case "search_buy_sell_data.php":
            case "sym-data-1.php":
            case "holding-data.php": {
                Market.Instrument in = null;
                for (String key : new String[] {"symbol_token", "token", "ncnid", "mcid"})
                    if (in == null && p.get(key) != null) in = market.find(p.get(key));
                return in == null ? new JSONObject().put("MessageType", 0) : quoteMessage(in);
            }
            case "search.php": {
                String term = String.valueOf(p.get("term")).toUpperCase(Locale.ROOT);
                JSONArray found = new JSONArray();
                for (Market.Instrument in : market.instruments)
                    if (!in.seg.equals("IDX") && (in.symbol.contains(term) || in.name.toUpperCase(Locale.ROOT).contains(term)))
                        found.put(item(in));
                return found;
            }
            case "get_option_chain.php": {
                JSONArray found = new JSONArray();
                for (Market.Instrument in : market.instruments)
                    if (in.symbol.equals(p.get("symbol")) && !in.type.isEmpty()
                        && (p.get("type") == null || in.type.equals(p.get("type")))) found.put(item(in));
                return found;
            }
            case "get_option_chain_new.php": {
                JSONArray expiries = new JSONArray(), res = new JSONArray();
                String scId = "";
                for (Market.Instrument in : market.instruments) {
                    if (!in.symbol.equals(p.get("symbol"))) continue;
                    if (in.seg.equals("NSE")) scId = in.id;
                    if (in.type.isEmpty() || !segmentType(p.get("type")).equals(segment(in))) continue;
                    String day = Masters.display(in);
                    if (!expiries.toString().contains("\"" + day + "\"")) expiries.put(day);
                    res.put(item(in));
                }
                return new JSONObject().put("expiry", expiries).put("SCID", scId).put("res", res);
            }
            // Gives a fixed page that only repeats the symbol, source, name and colour theme from
            // the request and computes no analysis, unlike a live analysis page.
            case "analysis.php":
                return "<html><body><h3>" + p.get("symbol") + " (" + p.get("source") + ")</h3><p>Analysis for "
                    + p.get("name") + ", " + p.get("colorTheme") + " theme</p></body></html>";
            default:
                return null;
        }
    }

    static String join(JSONArray row) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.length(); i++) sb.append(i == 0 ? "" : "|").append(row.opt(i));
        return sb.toString();
    }

    static String exchange(Market.Instrument in) {
        return in.seg.equals("BSE") ? "BSE" : in.seg.equals("MCFO") ? "MCX" : "NSE";
    }

    /** The search and option-chain segment code: EQ, NSEDER, NSECUR or MCXCOM. */
    static String segment(Market.Instrument in) {
        return in.seg.equals("NFO") ? "NSEDER" : in.seg.equals("CNFO") ? "NSECUR" : in.seg.equals("MCFO") ? "MCXCOM" : "EQ";
    }

    /** The option-chain request's type (EQ, DR, CUR, COM) as a segment code. */
    static String segmentType(String type) {
        return "CUR".equals(type) ? "NSECUR" : "COM".equals(type) ? "MCXCOM" : "NSEDER";
    }

    static String marketType(Market.Instrument in) {
        return in.seg.equals("NFO") ? "Derivative" : in.seg.equals("CNFO") ? "Currency" : in.seg.equals("MCFO") ? "Commodities" : "Equity";
    }

    /** A search or option-chain item: {id, label, type, value, data} with the master DB columns. */
    JSONObject item(Market.Instrument in) throws Exception {
        JSONObject data = Masters.columns(market, in);
        String label = segment(in).equals("EQ") ? in.symbol : data.getString(segment(in).equals("NSECUR") ? "NseName"
            : segment(in).equals("MCXCOM") ? "McxName" : "NCNName");
        return new JSONObject().put("id", in.id).put("label", label).put("type", segment(in)).put("value", label).put("data", data);
    }

    /** A watchlist scrip row: the 77 columns app/model/Scrip.java's COLUMNS names. */
    JSONArray scripRow(Market.Instrument in) {
        String[] f = new String[77];
        java.util.Arrays.fill(f, "");
        double change = in.price - in.open;
        boolean eq = segment(in).equals("EQ");
        f[0] = exchange(in);
        f[1] = marketType(in); // the market (Equity, Derivative, ...) the app groups a list's rows by
        f[2] = in.symbol;
        f[3] = eq ? "EQ" : "";
        f[4] = in.id;
        f[5] = in.symbol;
        f[6] = eq ? in.symbol : Masters.contractName(in);
        f[7] = time();
        f[8] = in.price(in.price);
        f[9] = change >= 0 ? "+" : "-";
        f[10] = in.price(change);
        f[11] = String.format(Locale.ROOT, "%.2f", change * 100 / in.open);
        f[12] = in.price(in.price - in.step());
        f[13] = in.price(in.price + in.step());
        f[14] = eq ? "EQ" : in.type;
        f[15] = eq ? "" : Masters.display(in);
        f[16] = in.strike == 0 ? "" : "" + in.strike;
        f[17] = in.opt;
        f[19] = exchange(in) + " " + marketType(in);
        f[20] = in.isin;
        f[21] = "" + in.lot;
        f[22] = "" + in.tick;
        f[23] = in.seg.equals("BSE") ? "1" : in.seg.equals("MCFO") ? "5" : "2";
        f[24] = eq ? "1" : in.seg.equals("NFO") ? "2" : in.seg.equals("CNFO") ? "4" : "3";
        f[25] = marketType(in);
        f[26] = in.price((in.open + in.price) / 2);
        f[27] = in.price(in.open * 1.5);
        f[28] = in.price(in.open * 0.6);
        f[29] = in.price(in.open * 1.2);
        f[30] = in.price(in.open * 0.8);
        f[31] = "" + in.lot;
        f[47] = f[48] = in.price(in.open);
        f[49] = in.price(in.high);
        f[50] = in.price(in.low);
        f[51] = "" + in.volume;
        f[52] = "0";
        f[53] = f[54] = "" + in.lot * 10;
        f[55] = f[56] = "" + in.volume / 2;
        return new JSONArray(java.util.Arrays.asList(f));
    }

    /** The record row after the scrips: row id, name, type, scrip id, state; the row id is the scrip id. */
    static JSONArray record(Market.Instrument in) {
        return new JSONArray().put(in.id).put(in.symbol).put(segment(in)).put(in.id).put("1");
    }

    /** A MessageType 61 quote, in the keys app/api/MastersDatabase.buildEquityMessage writes. */
    JSONObject quoteMessage(Market.Instrument in) throws Exception {
        // In this stub, the close, the yearly range, the circuit limits and the average price all
        // come from the day's open. The close equals the open, the yearly low and high are 0.6 and
        // 1.5 times the open, and the circuits are 0.8 and 1.2 times it. Open interest is always
        // "0". A live feed instead carries the exchange's own figures for these fields.
        double change = in.price - in.open;
        Market.Instrument nse = in, bse = null;
        for (Market.Instrument o : market.instruments)
            if (!in.isin.isEmpty() && o.isin.equals(in.isin)) {
                if (o.seg.equals("NSE")) nse = o;
                if (o.seg.equals("BSE")) bse = o;
            }
        String exchangeCode = in.seg.equals("BSE") ? "1" : in.seg.equals("MCFO") ? "5" : "2";
        String segmentId = segment(in).equals("EQ") ? "1" : in.seg.equals("NFO") ? "2" : in.seg.equals("CNFO") ? "4" : "3";
        return new JSONObject().put("MessageType", "61").put("Source", exchange(in)).put("Market", marketType(in))
            .put("TOKEN", in.id).put("NSETOKEN", nse.seg.equals("NSE") ? nse.token : "0").put("BSETOKEN", bse == null ? "0" : bse.token)
            .put("VolumeTradedToday", "" + in.volume).put("LastTradedPrice", in.price(in.price))
            .put("NetChangeIndicator", change >= 0 ? "+" : "-").put("NetChange", in.price(Math.abs(change)))
            .put("NetChangePercentage", String.format(Locale.ROOT, "%.2f", Math.abs(change) * 100 / in.open))
            .put("ABSOLUTEDIFF", in.price(change)).put("PERCENTAGEDIFF", String.format(Locale.ROOT, "%.2f", change * 100 / in.open))
            .put("LastTradeQuantity", "" + in.lot).put("LastTradeTime", time()).put("AverageTradePrice", in.price((in.open + in.price) / 2))
            .put("TotalBuyQuantity", "" + in.volume / 2).put("TotalSellQuantity", "" + in.volume / 2)
            .put("ClosePrice", in.price(in.open)).put("OpenPrice", in.price(in.open)).put("HighPrice", in.price(in.high))
            .put("LowPrice", in.price(in.low)).put("YearlyLow", in.price(in.open * 0.6)).put("YearlyHigh", in.price(in.open * 1.5))
            .put("UpperCircuit", in.price(in.open * 1.2)).put("LowerCircuit", in.price(in.open * 0.8)).put("Symbol", in.symbol)
            .put("Series", segment(in).equals("EQ") ? "EQ" : "").put("InstrumentType", in.type)
            .put("OEStrikePrice", in.strike == 0 ? "0.00" : "" + in.strike).put("OEOptionType", in.opt).put("ISINNumber", in.isin)
            .put("BoardLot", "" + in.lot).put("OpenInterest", "0").put("SecurityKey", in.id + "^" + exchangeCode + "^" + segmentId)
            .put("Expirydate", in.type.isEmpty() ? "" : Masters.display(in)).put("UnderlyingAsset", in.symbol);
    }

    /**
     * The exchange site's option chain (records.data[], one row per expiry and strike with CE and
     * PE), for the option-chain instruments of the symbol; expiryDate as dd-MMM-yyyy.
     */
    JSONObject exchangeChain(String symbol) throws Exception {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        double spot = 0;
        for (Market.Instrument in : market.instruments)
            if (in.symbol.equals(symbol) && (in.seg.equals("IDX") || in.seg.equals("NSE"))) spot = in.price;
        for (Market.Instrument in : market.instruments) {
            if (!in.symbol.equals(symbol) || in.opt.isEmpty()) continue;
            String[] d = Masters.display(in).split(" ");
            String expiry = d[1] + "-" + d[0] + "-" + d[2];
            JSONObject row = rows.computeIfAbsent(expiry + in.strike, k -> new JSONObject());
            row.put("expiryDate", expiry).put("strikePrice", in.strike);
            // In this stub, implied volatility is 15 plus the strike modulo 7, open interest is
            // volume divided by lot, and the change in open interest is one lot. A live option
            // chain carries the exchange's values for these fields.
            row.put(in.opt, new JSONObject().put("underlyingValue", spot).put("strikePrice", in.strike)
                .put("impliedVolatility", 15 + in.strike % 7).put("openInterest", in.volume / in.lot)
                .put("totalTradedVolume", in.volume).put("lastPrice", in.price).put("change", in.price - in.open)
                .put("changeinOpenInterest", in.lot));
        }
        return new JSONObject().put("records", new JSONObject().put("data", new JSONArray(rows.values())));
    }

    static String time() {
        return LocalTime.now(ZoneId.of("Asia/Kolkata")).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }
}
