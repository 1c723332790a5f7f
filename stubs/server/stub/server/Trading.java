// Stands in for the trading server's order desk: order entry, modification and cancellation, the
// order, trade, position, holding and margin books (orders.php), depth (mbp.php), quote and tick
// data for the order screens, cost prices, board lots, product conversion and funds. Orders are
// checked against the server's own rules, a market order fills at the instrument's current price,
// a limit or stop order waits until the moving price reaches it, and every fill moves positions,
// holdings and funds. Reply layouts are those the app's parsers read.
package stub.server;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Trading {

    /** Intraday (MIS) and derivative positions block this share of their value. */
    public static final double MARGIN_RATE = 0.2;

    public static class Order {
        public String id, exchangeNo, clientId, side, type, product, validity, status = "open", error = "";
        public Market.Instrument in;
        public int qty, pending, disclosed;
        public double price, trigger;
        public boolean amo, triggered;
        public String time;
    }

    public static class Trade {
        public String no;
        public Order order;
        public int qty;
        public double price;
        public String time;
    }

    public static class Holding {
        public Market.Instrument in;
        public int qty, todaySell;
        public double avg;
    }

    /** One account's book. */
    public static class Book {
        public final List<Order> orders = new ArrayList<>();
        public final List<Trade> trades = new ArrayList<>();
        public final List<String[]> activity = new ArrayList<>();
        public final Map<String, Holding> holdings = new LinkedHashMap<>();
        /** Product of a position after a conversion, by token and original product. */
        public final Map<String, String> converted = new LinkedHashMap<>();
        public double realised;
    }

    final Market market;
    public final Map<String, Book> books = new LinkedHashMap<>();
    int nextId = 1;

    public Trading(Market market) {
        this.market = market;
    }

    public synchronized Book book(String clientId) {
        Book b = books.get(clientId);
        if (b == null) {
            books.put(clientId, b = new Book());
            // The demat account starts with the holdings seed.json gives the client.
            JSONArray seed = market.account(clientId).holdings;
            for (int i = 0; seed != null && i < seed.length(); i++) {
                JSONObject o = seed.optJSONObject(i);
                Holding h = new Holding();
                h.in = market.find(o.optString("id"));
                h.qty = o.optInt("qty");
                h.avg = o.optDouble("avg");
                b.holdings.put(h.in.id, h);
            }
        }
        return b;
    }

    /** The client a request belongs to: its session key, else its ucc or user id. */
    Market.Account account(Map<String, String> p) {
        Market.Account a = market.session(p.get("login_token"));
        if (a == null && p.get("ucc") != null) a = market.account(p.get("ucc").split("-")[0]);
        if (a == null && p.get("user_id") != null) a = market.account(p.get("user_id").split("-")[0]);
        if (a == null && p.get("userid") != null) a = market.account(p.get("userid"));
        return a;
    }

    /** The reply to one call, or null when it is not one of these. */
    public synchronized Object answer(String file, Map<String, String> p) throws Exception {
        switch (file) {
            case "mbp.php":
            case "mbp-1.php": {
                Market.Instrument in = market.find(p.get("symbol_token"));
                if (in == null) return new JSONArray().put(new JSONArray().put("1").put("Invalid scrip"));
                JSONArray row = depthRow(in);
                return new JSONArray().put(new JSONArray().put("0").put("Success")).put(row).put(new JSONArray())
                    .put(new JSONArray()).put(new JSONArray()).put(row);
            }
            case "search_buy_sell_data.php":
            case "sym-data-1.php":
            case "holding-data.php": {
                Market.Instrument in = market.find(p.get("symbol_token") != null ? p.get("symbol_token")
                    : p.get("ncnid") != null ? p.get("ncnid") : p.get("mcid"));
                return in == null ? "" : quote(in).toString();
            }
            case "boardlot_get.php": {
                JSONArray rows = new JSONArray();
                for (String s : String.valueOf(p.get("symarray")).split("~")) {
                    Market.Instrument in = market.find(s.substring(s.indexOf('^') + 1));
                    if (in != null) rows.put(new JSONObject().put("id", in.id).put("BSETickSize", in.seg.equals("BSE") ? "" + in.tick : "")
                        .put("TickSize", "" + in.tick).put("BoardLot", "" + in.lot).put("NSEBoardLot", "" + in.lot));
                }
                return new JSONObject().put("response", rows);
            }
            case "margin_calculation.php": {
                Market.Instrument in = market.find(p.get("symbol"));
                double qty = num(p.get("quantity")) * Math.max(1, num(p.get("lotsize")));
                double price = num(p.get("price")) == 0 && in != null ? in.price : num(p.get("price"));
                double value = qty * price, rate = "CNC".equals(p.get("product")) && "cash".equals(p.get("type")) && "no".equals(p.get("of")) ? 1 : MARGIN_RATE;
                return "<html><body><table><tr><td>Order value</td><td>" + money(value) + "</td></tr><tr><td>Margin required</td><td>"
                    + money(value * rate) + "</td></tr></table></body></html>";
            }
        }
        Market.Account a = account(p);
        if (a == null) return file.equals("orders.php") || file.equals("list_margin.php") ? loggedOff(file)
            : file.equals("pre_edit_order.php") ? new JSONArray().put(new JSONArray().put("1").put("User has been logged off"))
            : "1|User has been logged off";
        Book b = book(a.id);
        switch (file) {
            case "addorder.php":
                return addOrder(a, b, p);
            case "delete_order.php": {
                String reply = "0|";
                for (String id : String.valueOf(p.get("order_id")).split(",")) {
                    Order o = order(b, id);
                    if (o == null || !o.status.equals("open")) reply = "1|Order " + id + " is not open";
                    else {
                        o.status = "cancelled";
                        log(b, o, "Order Cancelled", "");
                    }
                }
                return reply;
            }
            case "pre_edit_order.php": {
                Order o = order(b, p.get("order_id"));
                if (o == null || !o.status.equals("open")) return new JSONArray().put(new JSONArray().put("1").put("Order is not open"));
                String[] names = {"OEID", "OESource", "OEMarket", "OEToken", "OEInstrumentType", "OESymbol", "OEBookType",
                    "OEBuySellIndicator", "OEVolume", "OEDisclosedVolume", "OEPrice", "OETriggerPrice", "OEFIELD3", "BoardLot"};
                String[] values = {o.id, exchange(o.in), marketCode(o.in), o.in.id, o.in.type, o.in.symbol, o.type,
                    o.side.equals("Buy") ? "1" : "2", "" + o.pending, "" + o.disclosed, price(o.in, o.price), price(o.in, o.trigger),
                    o.product.equals("CNC") ? "Y" : "N", "" + o.in.lot};
                return new JSONArray().put(new JSONArray().put("0").put("Success")).put(new JSONArray())
                    .put(new JSONArray(names)).put(new JSONArray(values));
            }
            case "edit_order.php": {
                Order o = order(b, p.get("order_id"));
                if (o == null || !o.status.equals("open")) return "1|Order is not open";
                Order n = new Order();
                n.in = o.in;
                n.side = o.side;
                n.type = o.type;
                n.product = o.product;
                n.qty = (int) num(p.get("volume"));
                n.price = num(p.get("price"));
                n.trigger = num(p.get("tprice"));
                n.disclosed = (int) num(p.get("dqty"));
                String error = check(a, b, n, o);
                if (!error.isEmpty()) return "1|" + error;
                o.qty = o.qty - o.pending + n.qty;
                o.pending = n.qty;
                o.price = n.price;
                o.trigger = n.trigger;
                o.disclosed = n.disclosed;
                log(b, o, "Order Modified", "");
                match(b, o);
                return "0||1~";
            }
            case "orders.php":
                return books(a, b);
            case "costprice_position.php": {
                JSONArray rows = new JSONArray();
                for (Object[] pos : positions(b)) {
                    Market.Instrument in = (Market.Instrument) pos[0];
                    int net = (int) pos[2] - (int) pos[4];
                    double avg = net >= 0 ? ((double) pos[3]) / Math.max(1, (int) pos[2]) : ((double) pos[5]) / Math.max(1, (int) pos[4]);
                    rows.put(new JSONObject().put("symbol_token", in.id).put("costprice", price(in, avg)).put("buy_sell", net >= 0 ? "1" : "2"));
                }
                return rows.toString();
            }
            case "dp_holding_api.php": {
                JSONArray t1 = new JSONArray(), cost = new JSONArray();
                for (Trade t : b.trades)
                    if (t.order.product.equals("CNC") && t.order.side.equals("Buy") && t.order.in.seg.matches("NSE|BSE"))
                        t1.put(new JSONObject().put("symbol", t.order.in.symbol).put("type", "T1").put("qty", "" + t.qty));
                for (Holding h : b.holdings.values())
                    cost.put(new JSONObject().put("syn_id", h.in.id).put("symbol", h.in.symbol).put("type", "DP").put("qty", "" + h.qty)
                        .put("cost_price", price(h.in, h.avg)));
                return new JSONObject().put("status", true).put("msg", new JSONObject().put("t1_holding", t1).put("cost_price", cost));
            }
            case "PreEditChangeMarginForDelivery.php": {
                Object[] pos = position(b, p.get("token"), p.get("margin"));
                if (pos == null) return "1|No open position to convert";
                int net = Math.abs((int) pos[2] - (int) pos[4]);
                return "0|Convert " + net + " " + ((Market.Instrument) pos[0]).symbol + " from " + pos[1] + " to "
                    + (pos[1].equals("CNC") ? "MIS" : "CNC");
            }
            case "ChangeMarginForDelivery.php":
            case "ChangeMarginForSODDelivery.php": {
                Object[] pos = position(b, p.get("token"), p.get("margin"));
                if (pos == null) return "1|No open position to convert";
                String to = pos[1].equals("CNC") ? "MIS" : "CNC";
                Market.Instrument in = (Market.Instrument) pos[0];
                if (to.equals("CNC") && (int) pos[2] - (int) pos[4] > 0
                    && funds(a, b)[3] < ((int) pos[2] - (int) pos[4]) * in.price * (1 - MARGIN_RATE))
                    return "1|Insufficient funds to convert to delivery";
                b.converted.put(in.id + "|" + pos[1], to);
                return "0|";
            }
            case "list_margin.php": {
                double[] f = funds(a, b);
                String[] head = {"Id", "KEYIDENTIFIER", "KEYVALUE", "User", "Category", "Exchange", "Market", "Product", "Eff. Deposit",
                    "Ledger Deposit", "Adhoc Deposit", "Equity Collateral", "Derivatives Collateral", "Commodities Collateral",
                    "Currency Collateral", "P/L_Margin", "MTM_Margin", "Eq. Sales", "Used Margin", "Dep. Remaining"};
                String[] row = {"1", "CLIENT", a.id, a.id, "Equity", "ALL", "Equity", "ALL", money(a.ledger + a.payin), money(a.ledger), money(a.payin),
                    "0.00", "0.00", "0.00", "0.00", money(f[0]), money(f[1]), money(f[4]), money(f[2]), money(f[3])};
                return new JSONObject().put("margin", table(1, head, java.util.Collections.singletonList(row)));
            }
            default:
                return null;
        }
    }

    /** Checks an order against the rules below; "" when it may go to the exchange. */
    String check(Market.Account a, Book b, Order o, Order replacing) {
        Market.Instrument in = o.in;
        boolean limit = o.type.equals("LIMIT") || o.type.equals("SL");
        boolean stop = o.type.startsWith("SL");
        if (o.qty <= 0) return "Quantity should be greater than zero";
        if (o.qty % Math.max(1, lotOf(in)) != 0) return "Quantity should be a multiple of the lot size " + lotOf(in);
        if (o.disclosed != 0 && (o.disclosed < Math.ceil(o.qty / 10.0) || o.disclosed > o.qty))
            return "Disclosed quantity should be between 10% of the quantity and the quantity";
        double lo = band(in, false), hi = band(in, true);
        if (limit && (o.price <= 0 || !onTick(in, o.price))) return "Price should be a multiple of the tick size " + price(in, in.step());
        if (limit && (o.price < lo || o.price > hi)) return "Price is outside the daily price range " + price(in, lo) + "-" + price(in, hi);
        if (stop && (o.trigger <= 0 || !onTick(in, o.trigger))) return "Trigger price should be a multiple of the tick size " + price(in, in.step());
        if (stop && o.side.equals("Buy") && o.trigger < in.price) return "Trigger price of a buy stop order should be above the last traded price";
        if (stop && o.side.equals("Sell") && o.trigger > in.price) return "Trigger price of a sell stop order should be below the last traded price";
        if (o.type.equals("SL") && o.side.equals("Buy") && o.price < o.trigger) return "Limit price of a buy stop order should not be below the trigger price";
        if (o.type.equals("SL") && o.side.equals("Sell") && o.price > o.trigger) return "Limit price of a sell stop order should not be above the trigger price";
        if (o.side.equals("Sell") && o.product.equals("CNC") && in.seg.matches("NSE|BSE")) {
            int free = freeQty(b, in) + (replacing == null ? 0 : replacing.pending);
            if (o.qty > free) return "Insufficient holdings: " + free + " available to sell";
        }
        if (o.side.equals("Buy")) {
            double need = (limit ? o.price : in.price) * o.qty * rate(o) - (replacing == null ? 0 : blocked(replacing));
            if (need > funds(a, b)[3]) return "Insufficient funds: required " + money(need) + ", available " + money(funds(a, b)[3]);
        }
        return "";
    }

    String addOrder(Market.Account a, Book b, Map<String, String> p) {
        Order o = new Order();
        o.in = market.find(p.get("token"));
        if (o.in == null || o.in.seg.equals("IDX")) return "1|Invalid scrip";
        o.id = "" + (100000 + nextId);
        o.exchangeNo = "1100000" + (100000 + nextId++);
        o.clientId = a.id;
        o.side = "1".equals(p.get("buy_sell")) ? "Buy" : "Sell";
        o.type = String.valueOf(p.get("order_type"));
        o.product = "Y".equals(p.get("OEFIELD3")) ? "CNC" : "MIS";
        o.validity = "1".equals(p.get("ioc")) ? "IOC" : "DAY";
        o.qty = o.pending = (int) num(p.get("volume"));
        o.disclosed = (int) num(p.get("dqty"));
        o.price = o.type.equals("MARKET") || o.type.equals("SL-M") ? 0 : num(p.get("price"));
        o.trigger = o.type.startsWith("SL") ? num(p.get("tprice")) : 0;
        o.amo = "true".equals(p.get("amo_order"));
        o.time = now();
        String error = check(a, b, o, null);
        b.orders.add(o);
        if (!error.isEmpty()) {
            o.status = "rejected";
            o.error = error;
            log(b, o, "Order Rejected", error);
            return "1|" + error;
        }
        log(b, o, "Order Entry", "");
        if (!o.amo) match(b, o);
        return "0|";
    }

    /** Fills what the current prices allow, for every client; the server's ticker calls it. */
    public synchronized void match() {
        for (Book b : books.values())
            for (Order o : new ArrayList<>(b.orders)) if (o.status.equals("open") && !o.amo) match(b, o);
    }

    void match(Book b, Order o) {
        Market.Instrument in = o.in;
        boolean buy = o.side.equals("Buy");
        if (o.type.startsWith("SL") && !o.triggered) {
            if (buy ? in.price < o.trigger : in.price > o.trigger) return;
            o.triggered = true;
            log(b, o, "Order Triggered", "");
        }
        double at;
        if (o.price == 0) at = in.price;
        else if (buy ? in.price <= o.price : in.price >= o.price) at = o.type.equals("LIMIT") ? in.price : o.price;
        else {
            if (o.validity.equals("IOC")) {
                o.status = "cancelled";
                log(b, o, "Order Cancelled", "IOC order not filled");
            }
            return;
        }
        Trade t = new Trade();
        t.no = "" + (500001 + b.trades.size());
        t.order = o;
        t.qty = o.pending;
        t.price = at;
        t.time = now();
        b.trades.add(t);
        o.pending = 0;
        o.status = "filled";
        log(b, o, "Order Traded", "");
        // A delivery sale takes the shares out of the demat account the same day.
        Holding h = b.holdings.get(in.id);
        if (!buy && o.product.equals("CNC") && h != null) {
            int from = Math.min(h.qty, t.qty);
            h.qty -= from;
            h.todaySell += from;
            b.realised += (at - h.avg) * from;
        }
    }

    /** Shares the client may still sell for delivery: demat holdings plus today's delivery buys, less what is sold or on sale. */
    int freeQty(Book b, Market.Instrument in) {
        Holding h = b.holdings.get(in.id);
        int free = h == null ? 0 : h.qty + h.todaySell;
        for (Trade t : b.trades)
            if (t.order.in == in && t.order.product.equals("CNC")) free += t.order.side.equals("Buy") ? t.qty : -t.qty;
        for (Order o : b.orders)
            if (o.in == in && o.status.equals("open") && o.side.equals("Sell") && o.product.equals("CNC")) free -= o.pending;
        return free;
    }

    double rate(Order o) {
        return o.product.equals("CNC") && o.in.seg.matches("NSE|BSE") ? 1 : MARGIN_RATE;
    }

    double blocked(Order o) {
        return o.side.equals("Buy") ? (o.price == 0 ? o.in.price : o.price) * o.pending * rate(o) : 0;
    }

    /** {realised P&L, open (mark to market) P&L, used margin, cash available, sales today}. */
    double[] funds(Market.Account a, Book b) {
        double used = 0, mtm = 0, sales = 0, realised = b.realised;
        for (Object[] pos : positions(b)) {
            Market.Instrument in = (Market.Instrument) pos[0];
            int bq = (int) pos[2], sq = (int) pos[4];
            double bv = (double) pos[3], sv = (double) pos[5];
            int net = bq - sq;
            double closed = Math.min(bq, sq);
            if (closed > 0) realised += (sv / sq - bv / bq) * closed;
            boolean delivery = pos[1].equals("CNC") && in.seg.matches("NSE|BSE");
            sales += delivery ? sv : 0;
            // A delivery sale out of the demat account blocks nothing; its profit is in b.realised.
            if (delivery && net < 0) continue;
            double avg = net > 0 ? bv / bq : net < 0 ? sv / sq : 0;
            mtm += (in.price - avg) * net;
            used += Math.abs(net) * avg * (delivery ? 1 : MARGIN_RATE);
        }
        for (Order o : b.orders) if (o.status.equals("open")) used += blocked(o);
        return new double[] {realised, mtm, used, a.ledger + a.payin + realised - used, sales};
    }

    /** Net positions: {instrument, product, buy qty, buy value, sell qty, sell value}, by first trade. */
    List<Object[]> positions(Book b) {
        Map<String, Object[]> map = new LinkedHashMap<>();
        for (Trade t : b.trades) {
            String product = b.converted.getOrDefault(t.order.in.id + "|" + t.order.product, t.order.product);
            Object[] pos = map.get(t.order.in.id + "|" + product);
            if (pos == null) map.put(t.order.in.id + "|" + product, pos = new Object[] {t.order.in, product, 0, 0.0, 0, 0.0});
            int i = t.order.side.equals("Buy") ? 2 : 4;
            pos[i] = (int) pos[i] + t.qty;
            pos[i + 1] = (double) pos[i + 1] + t.qty * t.price;
        }
        return new ArrayList<>(map.values());
    }

    Object[] position(Book b, String token, String flag) {
        for (Object[] pos : positions(b))
            if (((Market.Instrument) pos[0]).id.equals(token) && flag(String.valueOf(pos[1])).equals(flag) && (int) pos[2] != (int) pos[4]) return pos;
        return null;
    }

    JSONObject books(Market.Account a, Book b) throws Exception {
        String[] orderHead = {"OEID", "Segment", "Market", "OEToken", "Inst Type", "Symbol", "Expiry Dt", "Strike Price", "OEOptionType",
            "Book", "Qty", "Price", "Value", "Buy/Sell", "Pending Qty", "Intra/CNC", "Ex. Order No", "Trg Price", "D Qty", "Exch",
            "Client Id", "Entry Date Time", "Use Retn"};
        List<String[]> open = new ArrayList<>(), amo = new ArrayList<>();
        for (Order o : b.orders) {
            if (!o.status.equals("open")) continue;
            Market.Instrument in = o.in;
            (o.amo ? amo : open).add(new String[] {o.id, in.seg, market(in), in.id, in.type, in.symbol, in.month > 0 || !in.type.isEmpty() ? in.expiry().toString() : "",
                price(in, in.strike), in.opt, o.type, "" + o.qty, price(in, o.price), price(in, o.price * o.qty), o.side, "" + o.pending,
                o.product, o.exchangeNo, price(in, o.trigger), "" + o.disclosed, exchange(in), o.clientId, o.time, o.validity});
        }
        String[] tradeHead = {"TRID", "Symbol", "Qty", "Price", "Value", "Buy/Sell", "Intra/CNC", "Market", "Ord. No", "Trd No.", "Exch",
            "ClientId", "Time", "Token", "Inst Type", "Segment", "MarketLot", "Unique Identifier"};
        List<String[]> trades = new ArrayList<>();
        for (Trade t : b.trades) {
            Market.Instrument in = t.order.in;
            trades.add(new String[] {t.no, in.symbol, "" + t.qty, price(in, t.price), price(in, t.price * t.qty), t.order.side,
                t.order.product, market(in), t.order.exchangeNo, t.no, exchange(in), a.id, t.time, in.id, in.type, in.seg, "" + in.lot,
                t.no + "^" + key(in) + "^" + t.order.exchangeNo});
        }
        String[] posHead = {"Select", "Client", "CMP Identifier", "Symbol", "B/F Qty", "B/F Av Pr", "B/F Val", "B. Qty", "Av B. Pr", "B. Val",
            "S. Qty.", "Av S. Pr", "S. Val", "C/F Qty", "C/F Val", "CMP", "M2M", "P/L", "Exchange", "M2M+PL", "Intra/CNC", "Intra/CNC Flag",
            "Exch", "Mkt", "MarketLot"};
        List<String[]> positions = new ArrayList<>();
        for (Object[] pos : positions(b)) {
            Market.Instrument in = (Market.Instrument) pos[0];
            int bq = (int) pos[2], sq = (int) pos[4], net = bq - sq;
            double bv = (double) pos[3], sv = (double) pos[5];
            double booked = Math.min(bq, sq) == 0 ? 0 : (sv / sq - bv / bq) * Math.min(bq, sq);
            double mtm = net * in.price - (net > 0 ? bv / bq : net < 0 ? sv / sq : 0) * net;
            positions.add(new String[] {in.id, a.id, key(in), in.symbol, "0", "0.00", "0.00", "" + bq, price(in, bq == 0 ? 0 : bv / bq),
                money(bv), "" + sq, price(in, sq == 0 ? 0 : sv / sq), money(sv), "" + net, money(bv - sv), price(in, in.price), money(mtm),
                money(booked), exchange(in), money(mtm + booked), (String) pos[1], flag((String) pos[1]), exchangeCode(in),
                marketCode(in), "" + in.lot});
        }
        String[] stockHead = {"Select", "User", "Stock Name", "DP/Pool", "StockType", "Today Sell", "Net Available", "CMP", "CURR. VALUE", "Token"};
        List<String[]> stock = new ArrayList<>();
        String types = "";
        double total = 0;
        for (Holding h : b.holdings.values()) {
            stock.add(new String[] {h.in.id, a.id, h.in.symbol, "DP", "Free", "" + h.todaySell, "" + h.qty, price(h.in, h.in.price),
                money(h.qty * h.in.price), h.in.id});
            total += h.qty * h.in.price;
            types += (types.isEmpty() ? "" : ",") + "1";
        }
        // The holdings table ends with the total row, a spare row and one market type per holding.
        stock.add(new String[] {"", a.id, "", "", "", "", "", "", money(total), ""});
        stock.add(new String[] {"", "", "", "", "", "", "", "", "", ""});
        stock.add(types.isEmpty() ? new String[0] : types.split(","));
        String[] actHead = {"Exchange", "Symbol", "Series", "Order No", "Volume", "Price", "B/S", "Disclosed Volume Remaining",
            "Trig/Stp Price", "Activity", "Time", "Intra/CNC", "User", "Remaining Volume", "Token", "Account", "Error", "Book Type",
            "Duration", "Market"};
        String[] marginHead = {"KEYVALUE", "Exchange", "User", "Symbol", "Buy Ord Qty", "Buy Ord Val", "Sell Ord Qty", "Sell Ord Val",
            "Intra/CNC", "Net Traded Qty", "Net Traded Val", "Total Turnover", "Deposit Used"};
        List<String[]> margin = new ArrayList<>();
        for (Object[] pos : positions(b)) {
            Market.Instrument in = (Market.Instrument) pos[0];
            int bq = (int) pos[2], sq = (int) pos[4];
            double bv = (double) pos[3], sv = (double) pos[5];
            if (pos[1].equals("CNC")) continue;
            margin.add(new String[] {key(in), exchange(in), a.id, in.symbol, "" + bq, money(bv), "" + sq, money(sv), (String) pos[1],
                "" + (bq - sq), money(bv - sv), money(bv + sv), money(Math.abs(bv - sv) * MARGIN_RATE)});
        }
        return new JSONObject().put("order", table(open.size(), orderHead, withTotal(open, orderHead.length)))
            .put("amoorder", table(amo.size(), orderHead, withTotal(amo, orderHead.length)))
            .put("trade", table(trades.size(), tradeHead, withTotal(trades, tradeHead.length)))
            .put("netposition", table(positions.size(), posHead, withTotal(positions, posHead.length)))
            .put("activity", table(b.activity.size(), actHead, b.activity))
            .put("stock", table(b.holdings.size(), stockHead, stock))
            .put("margin", table(margin.size(), marginHead, margin));
    }

    static List<String[]> withTotal(List<String[]> rows, int width) {
        List<String[]> all = new ArrayList<>(rows);
        all.add(new String[width]);
        java.util.Arrays.fill(all.get(all.size() - 1), "");
        return all;
    }

    /** A table as the app's ParsedTable reads it: status and row count, headers, three spare rows, data rows. */
    static JSONArray table(int count, String[] head, List<String[]> rows) throws Exception {
        JSONArray t = new JSONArray().put(new JSONArray().put("0").put("Success").put(count)).put(new JSONArray(head))
            .put(new JSONArray()).put(new JSONArray()).put(new JSONArray());
        for (String[] r : rows) t.put(new JSONArray(r));
        return t;
    }

    static JSONObject loggedOff(String file) throws Exception {
        JSONArray off = new JSONArray().put(new JSONArray().put("1").put("User has been logged off"));
        JSONObject o = new JSONObject();
        for (String s : file.equals("orders.php") ? new String[] {"order", "amoorder", "trade", "netposition", "activity", "stock", "margin"}
            : new String[] {"margin"}) o.put(s, off);
        return o;
    }

    void log(Book b, Order o, String activity, String error) {
        Market.Instrument in = o.in;
        b.activity.add(0, new String[] {exchange(in), in.symbol, in.seg.matches("NSE|BSE") ? "EQ" : in.type, o.exchangeNo, "" + o.qty,
            price(in, o.price), o.side, "" + o.disclosed, price(in, o.trigger), activity, now(), o.product, o.clientId, "" + o.pending,
            in.id, o.clientId, error, o.type, o.validity, market(in)});
    }

    static Order order(Book b, String id) {
        for (Order o : b.orders) if (o.id.equals(id)) return o;
        return null;
    }

    /** The depth row of mbp.php: quote fields and five bid and five offer levels around the price (quantity, price, orders). */
    JSONArray depthRow(Market.Instrument in) throws Exception {
        String[] f = new String[70];
        java.util.Arrays.fill(f, "");
        double change = in.price - in.open;
        f[1] = in.name;
        f[4] = in.id;
        f[5] = now();
        f[7] = in.symbol;
        f[8] = in.symbol;
        f[13] = "" + in.volume;
        f[14] = price(in, in.price);
        f[15] = change >= 0 ? "+" : "-";
        f[16] = price(in, change);
        f[17] = String.format(Locale.ROOT, "%.2f", change * 100 / in.open);
        f[18] = "" + in.lot;
        f[19] = now();
        f[20] = price(in, (in.high + in.low) / 2);
        int buyTotal = 0, sellTotal = 0;
        for (int i = 0; i < 5; i++) {
            int bq = in.lot * (10 + (in.id.hashCode() + i * 7) % 40), sq = in.lot * (12 + (in.id.hashCode() + i * 5) % 37);
            f[21 + i * 3] = "" + bq;
            f[22 + i * 3] = price(in, in.price - (i + 1) * in.step());
            f[23 + i * 3] = "" + (1 + i);
            f[36 + i * 3] = "" + sq;
            f[37 + i * 3] = price(in, in.price + (i + 1) * in.step());
            f[38 + i * 3] = "" + (2 + i);
            buyTotal += bq;
            sellTotal += sq;
        }
        f[51] = "" + buyTotal;
        f[52] = "" + sellTotal;
        f[53] = price(in, in.open);
        f[54] = price(in, in.open);
        f[55] = price(in, in.high);
        f[56] = price(in, in.low);
        f[57] = price(in, in.low * 0.8);
        f[58] = price(in, in.high * 1.2);
        f[59] = f[21];
        f[60] = f[36];
        f[61] = price(in, band(in, true));
        f[62] = price(in, band(in, false));
        f[67] = price(in, band(in, false)) + "-" + price(in, band(in, true));
        f[68] = in.type.isEmpty() ? "" : in.expiry().toString();
        return new JSONArray(f);
    }

    /** The quote object of search_buy_sell_data.php, sym-data-1.php and holding-data.php. */
    JSONObject quote(Market.Instrument in) throws Exception {
        double change = in.price - in.open;
        return new JSONObject().put("Source", exchange(in)).put("Market", market(in)).put("Symbol", in.symbol)
            .put("NSETOKEN", in.seg.equals("BSE") ? "0" : in.token).put("BSETOKEN", in.seg.equals("BSE") ? in.token : "0")
            .put("VolumeTradedToday", "" + in.volume).put("LastTradedPrice", price(in, in.price)).put("NetChangeIndicator", change >= 0 ? "+" : "-")
            .put("NetChange", price(in, change)).put("NetChangePercentage", String.format(Locale.ROOT, "%.2f", change * 100 / in.open))
            .put("ClosePrice", price(in, in.open)).put("OpenPrice", price(in, in.open)).put("HighPrice", price(in, in.high))
            .put("LowPrice", price(in, in.low)).put("UpperCircuit", price(in, band(in, true))).put("LowerCircuit", price(in, band(in, false)))
            .put("Series", in.seg.matches("NSE|BSE") ? "EQ" : in.type).put("InstrumentType", in.type)
            .put("OEExpiryDate", in.type.isEmpty() ? "0" : in.expiry().toString()).put("OEStrikePrice", price(in, in.strike))
            .put("OEOptionType", in.opt).put("ISINNumber", in.isin).put("BSESymbol", "").put("BoardLot", "" + lotOf(in))
            .put("SecurityKey", key(in));
    }

    /** Circuit limits: 20% either side of the day's opening price, on the tick. */
    static double band(Market.Instrument in, boolean upper) {
        double v = in.open * (upper ? 1.2 : 0.8);
        return Math.round(v / in.step()) * in.step();
    }

    static boolean onTick(Market.Instrument in, double price) {
        double n = price / in.step();
        return Math.abs(n - Math.round(n)) < 1e-6;
    }

    /** Lot of an order's quantity: the exchange lot for derivatives, one share for equity. */
    static int lotOf(Market.Instrument in) {
        return in.seg.matches("NSE|BSE") ? 1 : in.lot;
    }

    static String market(Market.Instrument in) {
        return in.seg.matches("NSE|BSE") ? "Equity" : in.seg.equals("NFO") ? "Derivative" : in.seg.equals("MCFO") ? "Commodities" : "Currency";
    }

    static String marketCode(Market.Instrument in) {
        return in.seg.matches("NSE|BSE") ? "1" : in.seg.equals("NFO") ? "2" : in.seg.equals("MCFO") ? "3" : "4";
    }

    static String exchange(Market.Instrument in) {
        return in.seg.equals("BSE") ? "BSE" : in.seg.equals("MCFO") ? "MCX" : "NSE";
    }

    static String exchangeCode(Market.Instrument in) {
        return in.seg.equals("BSE") ? "1" : in.seg.equals("MCFO") ? "5" : "2";
    }

    /** The app's security key: id^exchange code^market code. */
    static String key(Market.Instrument in) {
        return in.id + "^" + exchangeCode(in) + "^" + marketCode(in);
    }

    static String flag(String product) {
        return product.equals("CNC") ? "C" : "I";
    }

    static String price(Market.Instrument in, double v) {
        return in.price(v);
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    static String now() {
        return LocalDateTime.now(ZoneId.of("Asia/Kolkata")).format(DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss", Locale.ROOT));
    }
}
