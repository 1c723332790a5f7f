/*
 * Parses the login response JSON into one object of parsed lists, feature flags and configuration
 * strings, with a lazily built shared copy in the static instance. The constructor walks the
 * numbered record arrays in a fixed order, then the optional flag and URL keys, then, only when an
 * order table is present, wraps each trading table in a ParsedTable and hands it to a parse method
 * that replaces one list field. A missing required record throws JSONException out of the
 * constructor. Failures inside the nested helper classes and parse methods are logged and leave
 * partial or empty results.
 */
package app.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.Prefs;
import app.config.ServerConfig;

public class LoginData {

    /**
     * Filled by getInstance and null until the first successful parse; assigning null makes the
     * next getInstance call parse the stored JSON again.
     */
    public static LoginData instance;

    // ---- Parsed data collections ----
    public ArrayList<String> alerts = new ArrayList<>();
    public ArrayList<String> categories = new ArrayList<>();
    public ArrayList<String> tags = new ArrayList<>();
    public ArrayList<PositionItem> quoteRows;
    /**
     * Holds record26 as strings; elements that toStringList cannot read are skipped, so positions
     * may not match record26 indices.
     */
    public ArrayList<String> record26Values = new ArrayList<>();
    /**
     * Starts empty, so it stays non-null when the JSON has no margin table; parseMargins replaces
     * the whole list.
     */
    public ArrayList<OrderRecord2> margins = new ArrayList<>();
    /**
     * The three ItemEntry lists are filled from record3 by group value; only typeOneItems is
     * sorted afterwards.
     */
    public ArrayList<ItemEntry> typeTwoItems;
    public ArrayList<ItemEntry> typeThreeItems;
    public ArrayList<ItemEntry> typeOneItems;
    /**
     * These lists stay null until their parse method runs, which happens only when the login JSON
     * has an order key and the table's own key.
     */
    public ArrayList<OrderRow> activities;
    public ArrayList<PositionRow> positions;
    public ArrayList<StockHolding> holdings;
    public ArrayList<TradeBookRow> orders;
    public ArrayList<TradeRow> parseSummaries;
    public ArrayList<TradeBookRow> amoOrders;

    // ---- Feature flags ----
    public boolean hasMargin = false;
    /**
     * Each flag keeps its false default unless the constructor finds its key in the login JSON.
     */
    public boolean newChart = false;
    public boolean toolsEnabled = false;
    public boolean foEnabled = false;
    public boolean backOfficeEnabled = false;
    public boolean withdrawEnabled = false;
    public boolean addFundEnabled = false;
    public boolean dprEnabled = false;

    // ---- Configuration strings ----
    public String chartUrl = "";
    /**
     * Strings default to empty; the constructor overwrites one only when its key is present.
     */
    public String toolsUrl = "";
    public String dbUrl = "";
    public String foJson = "";
    public String supportUrl = "";
    public String phoneEditUrl = "";
    public String emailEditUrl = "";
    public String bankEditUrl = "";
    public String defaultText = "";
    public String parseHoldings = "";
    /**
     * Set from the second comma-separated part of nsdl_check, and only when that value splits into
     * exactly three parts.
     */
    public String nsdlCheckCode = "";
    /**
     * When read, this value is also passed to ServerConfig.setBaseUrl.
     */
    public String endDomain = "";
    public String nsdlDomain = "";
    public String shareText = "";
    public String marketMojoMobileUrl = "";
    public String knowMoreUrl = "";
    public String eqMargin = "";
    public String curMargin = "";
    public String eqFut = "";
    public String comMargin = "";
    public String holdingSupport = "";
    public String withdrawUrl = "";
    public String addMoneyUrl = "";

    /**
     * Defaults to true; a three-part nsdl_check value sets it true only when the first part is
     * "1", otherwise false.
     */
    public boolean nsdlCheckEnabled = true;
    // ---- Additional flags ----
    public boolean nsdlConfig = false;
    public boolean marketMojoEnabled = false;

    /**
     * Each getJSONArray on a record key throws JSONException if the key is missing, aborting
     * construction, so records 1 to 3, 7 to 22 and 24 to 28 are required, while record6, socket
     * and the flag keys are optional.
     */
    public LoginData(JSONObject jsonObject) throws JSONException {

        // record1: configuration/check block
        new ConfigCheck(jsonObject.getJSONArray("record1"));

        // record2: client information
        userInfo = new UserInfo(jsonObject.getJSONArray("record2"));

        // record3: ItemEntry groups (Type One / Two / Three)
        JSONArray record3 = jsonObject.getJSONArray("record3");
        // Created before the try so all three lists are non-null even if record3 parsing fails
        // partway.
        typeTwoItems = new ArrayList<>();
        typeThreeItems = new ArrayList<>();
        typeOneItems = new ArrayList<>();
        try {
            // Element 0 is the entry count and the triples start at index 1, so the loop stops
            // before 1 + count * 3; for a count of 2, end is 7 and the triples start at 1 and 4.
            int count = record3.getInt(0);
            int end = 1 + count * 3;
            // The extra reads start at count + 1 and advance two per entry; for a count of 2 they
            // read indices 3 to 6 and throw if any is out of range.
            int flagIdx = count + 1;

            for (int idx = 1; idx < end; idx += 3) {
                ItemEntry entry = new ItemEntry(
                        record3.getString(idx),
                        record3.getString(idx + 1),
                        record3.getString(idx + 2)
                );
                // Two extra values per entry are read but not kept
                record3.getString(flagIdx++);
                record3.getString(flagIdx++);

                // Entries whose group is not "1", "2" or "3" are dropped.
                if (entry.group.equals("1")) {
                    typeOneItems.add(entry);
                } else if (entry.group.equals("2")) {
                    typeTwoItems.add(entry);
                } else if (entry.group.equals("3")) {
                    typeThreeItems.add(entry);
                }
            }
            // The comparator receives this LoginData, which is still being constructed at this
            // point.
            Collections.sort(typeOneItems, new QuoteComparator(this));
        } catch (JSONException e) {
            // A bad count or missing element stops the loop; entries added before the failure stay
            // in their lists and construction continues.
            e.printStackTrace();
        }

        // record6: optional
        if (jsonObject.has("record6")) {
            // The reads inside the try store nothing and their failures are ignored, but a record6
            // value that is not an array still throws here.
            JSONArray arr = jsonObject.getJSONArray("record6");
            try {
                arr.getString(0);
                arr.getString(1);
            } catch (JSONException e) {
            }
        }

        // record7: BlockHeader
        new BlockHeader(jsonObject.getJSONArray("record7"));

        // records 8-11: RowGroup sets
        new RowGroup(jsonObject.getJSONArray("record8"));
        // The RowGroup objects are discarded; a missing record key throws here, while bad elements
        // are logged inside RowGroup.
        new RowGroup(jsonObject.getJSONArray("record9"));
        new RowGroup(jsonObject.getJSONArray("record10"));
        new RowGroup(jsonObject.getJSONArray("record11"));

        // records 12-14: string lists
        alerts.addAll(toStringList(jsonObject.getJSONArray("record12")));
        // addAll appends to lists that each new LoginData starts empty, so they hold only this
        // response's values.
        categories.addAll(toStringList(jsonObject.getJSONArray("record13")));
        tags.addAll(toStringList(jsonObject.getJSONArray("record14")));

        // records 15-22: parallel arrays, one PositionItem per index
        JSONArray rec15 = jsonObject.getJSONArray("record15");
        JSONArray rec16 = jsonObject.getJSONArray("record16");
        JSONArray rec17 = jsonObject.getJSONArray("record17");
        JSONArray rec18 = jsonObject.getJSONArray("record18");
        JSONArray rec19 = jsonObject.getJSONArray("record19");
        JSONArray rec20 = jsonObject.getJSONArray("record20");
        JSONArray rec21 = jsonObject.getJSONArray("record21");
        JSONArray rec22 = jsonObject.getJSONArray("record22");
        quoteRows = new ArrayList<>();
        // Records 15 to 22 are parallel arrays read at the same index; record15's length drives
        // the loop, so any of the other seven with fewer elements makes getString throw and aborts
        // construction.
        for (int idx = 0; idx < rec15.length(); idx++) {
            quoteRows.add(new PositionItem(
                    rec15.getString(idx), rec16.getString(idx), rec17.getString(idx),
                    rec18.getString(idx), rec19.getString(idx), rec20.getString(idx),
                    rec21.getString(idx), rec22.getString(idx))
            );
        }

        // records 24-28
        JSONArray rec24 = jsonObject.getJSONArray("record24");
        // Reads from records 24, 25, 27 and 28 store nothing; they sit outside any try block, so a
        // missing element aborts construction.
        rec24.getString(0);
        rec24.getString(1);

        jsonObject.getJSONArray("record25").getString(0);
        record26Values.addAll(toStringList(jsonObject.getJSONArray("record26")));
        jsonObject.getJSONArray("record27").getString(0);
        jsonObject.getJSONArray("record28").getString(0);

        // socket configuration block
        if (jsonObject.has("socket")) {
            // The socket object must hold type, url and port; a missing one throws out of the
            // constructor.
            socket = new PortfolioEntry(
                    jsonObject.getJSONObject("socket").getString("type"),
                    jsonObject.getJSONObject("socket").getString("url"),
                    jsonObject.getJSONObject("socket").getString("port")
            );
            // ltpsocket_url2 is read whenever ltpsocket_url1 is present, so the second key must
            // then exist too.
            if (jsonObject.has("ltpsocket_url1")) {
                socket.notes = jsonObject.getString("ltpsocket_url1");
                socket.memo = jsonObject.getString("ltpsocket_url2");
            }
            // fosocket is checked on its own and needs neither ltpsocket key.
            if (jsonObject.has("fosocket")) {
                socket.reference = jsonObject.getString("fosocket");
            }
        }

        // ---- Optional flags / strings ----
        if (jsonObject.has("withdraw")) withdrawEnabled = jsonObject.getBoolean("withdraw");
        // Each key is copied only when present; getBoolean throws out of the constructor for a
        // value it cannot read as a boolean.
        if (jsonObject.has("dpr")) dprEnabled = jsonObject.getBoolean("dpr");
        if (jsonObject.has("addfund")) addFundEnabled = jsonObject.getBoolean("addfund");
        if (jsonObject.has("hasMargin")) hasMargin = jsonObject.getBoolean("hasMargin");
        if (jsonObject.has("nsdl_config")) nsdlConfig = jsonObject.getBoolean("nsdl_config");
        if (jsonObject.has("market_mojo")) marketMojoEnabled = jsonObject.getBoolean("market_mojo");
        if (jsonObject.has("back_office")) backOfficeEnabled = jsonObject.getBoolean("back_office");
        if (jsonObject.has("tools_status")) toolsEnabled = jsonObject.getBoolean("tools_status");
        if (jsonObject.has("fo_status")) foEnabled = jsonObject.getBoolean("fo_status");

        // An absent key leaves the empty default; a present key must be readable as a string or
        // construction fails.
        if (jsonObject.has("toolsUrl")) toolsUrl = jsonObject.getString("toolsUrl");
        if (jsonObject.has("support")) supportUrl = jsonObject.getString("support");
        if (jsonObject.has("sharetext")) shareText = jsonObject.getString("sharetext");
        if (jsonObject.has("withdraw_url")) withdrawUrl = jsonObject.getString("withdraw_url");
        if (jsonObject.has("addfund_url")) addMoneyUrl = jsonObject.getString("addfund_url");
        if (jsonObject.has("nsdl_domain")) nsdlDomain = jsonObject.getString("nsdl_domain");
        if (jsonObject.has("end_domain")) {
            endDomain = jsonObject.getString("end_domain");
            // Construction therefore changes ServerConfig's base URL, and does so before the order
            // tables below are parsed.
            ServerConfig.setBaseUrl(endDomain);
        }
        if (jsonObject.has("phone_edit")) phoneEditUrl = jsonObject.getString("phone_edit");
        if (jsonObject.has("marketmojo_mob_url")) marketMojoMobileUrl = jsonObject.getString("marketmojo_mob_url");
        if (jsonObject.has("email_edit")) emailEditUrl = jsonObject.getString("email_edit");
        if (jsonObject.has("bank_edit")) bankEditUrl = jsonObject.getString("bank_edit");
        if (jsonObject.has("dburl")) dbUrl = jsonObject.getString("dburl");
        if (jsonObject.has("fo_json")) foJson = jsonObject.getString("fo_json");
        if (jsonObject.has("newChart")) newChart = jsonObject.getBoolean("newChart");
        if (jsonObject.has("chartUrl")) chartUrl = jsonObject.getString("chartUrl");
        if (jsonObject.has("know_more")) knowMoreUrl = jsonObject.getString("know_more");
        if (jsonObject.has("eq_margin")) eqMargin = jsonObject.getString("eq_margin");
        if (jsonObject.has("cur_margin")) curMargin = jsonObject.getString("cur_margin");
        if (jsonObject.has("eq_fut")) eqFut = jsonObject.getString("eq_fut");
        if (jsonObject.has("com_margin")) comMargin = jsonObject.getString("com_margin");
        if (jsonObject.has("holding_support")) holdingSupport = jsonObject.getString("holding_support");

        // ---- Orders / trades / positions / holdings / margins ----
        if (jsonObject.has("order")) {
            // All table parsing depends on the order key: without it orders, amoOrders,
            // parseSummaries, activities, positions and holdings stay null and margins stays
            // empty.
            orders = TradeBookRow.fromTable(new ParsedTable(jsonObject.getJSONArray("order"), false));
            if (jsonObject.has("amoorder")) {
                amoOrders = TradeBookRow.fromTable(new ParsedTable(jsonObject.getJSONArray("amoorder"), false));
            }
            if (jsonObject.has("trade")) {
                parseSummaries(new ParsedTable(jsonObject.getJSONArray("trade"), false));
            }
            if (jsonObject.has("activity")) {
                parseActivities(new ParsedTable(jsonObject.getJSONArray("activity"), false));
            }
            if (jsonObject.has("netposition")) {
                // Positions pass true as the second ParsedTable argument and margins add a third
                // argument, unlike the other tables.
                parsePositions(new ParsedTable(jsonObject.getJSONArray("netposition"), true));
            }
            if (jsonObject.has("stock")) {
                parseHoldings(new ParsedTable(jsonObject.getJSONArray("stock"), false));
            }
            if (jsonObject.has("margin")) {
                parseMargins(new ParsedTable(jsonObject.getJSONArray("margin"), false, true));
            }
        }

        // ---- Final NSDL check flag ----
        if (jsonObject.has("nsdl_check")) {
            String raw = jsonObject.getString("nsdl_check");
            // String.split drops trailing empty parts, so "1,7," gives two parts and is ignored,
            // while "1,7,0" gives three, setting nsdlCheckEnabled true and nsdlCheckCode "7"; the
            // third part is not kept.
            String[] parts = raw.split(",");
            if (parts.length == 3) {
                nsdlCheckEnabled = parts[0].equals("1");
                nsdlCheckCode = parts[1];
            }
        }
    }

    /**
     * Copies each element as a string into a new list; an element getString rejects is logged and
     * skipped, so the result can be shorter than arr.
     */
    public static ArrayList<String> toStringList(JSONArray arr) {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            try {
                result.add(arr.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Parses the JSON stored under LOGIN_DATA on the first call and caches it; later calls return
     * the cached object whatever context is passed. A parse failure throws and leaves instance
     * null, so the next call tries again.
     */
    public static LoginData getInstance(Context context) throws JSONException {
        if (instance == null) {
            instance = new LoginData(new JSONObject(Prefs.getString2(context, "LOGIN_DATA")));
        }
        return instance;
    }

    /**
     * Null unless both the order and activity keys were present.
     */
    public ArrayList<OrderRow> getActivities() {
        return activities;
    }

    /**
     * Null unless both the order and netposition keys were present.
     */
    public ArrayList<PositionRow> getPositions() {
        return positions;
    }

    /**
     * Null unless the login JSON had an order key.
     */
    public ArrayList<TradeBookRow> getOrders() {
        return orders;
    }

    /**
     * Assigned in the constructor from record2, so it is non-null on any LoginData that finished
     * construction.
     */
    public UserInfo userInfo;
    /**
     * Null when the login JSON has no socket key.
     */
    public PortfolioEntry socket;

    public UserInfo getUserInfo() {
        return userInfo;
    }


    /**
     * Builds one OrderRow per row only when the table is empty or its first row has at least four
     * cells; a first row of three cells yields an empty list. A row whose OrderRow constructor
     * throws stops the loop, keeping the rows before it.
     */
    public void parseActivities(ParsedTable data) {
        ArrayList<OrderRow> result = new ArrayList<>();
        try {
            if (data.rows.size() <= 0 || data.rows.get(0).size() >= 4) {
                ArrayList<String> headers = data.headers;
                for (ArrayList<String> row : data.rows) {
                    result.add(new OrderRow(row, headers));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.activities = result;
    }

    /**
     * Builds one OrderRecord2 per row using the table's headers; when one throws, the inner catch
     * keeps only the earlier rows, and margins is replaced with that list.
     */
    public void parseMargins(ParsedTable data) {
        try {
            ArrayList<OrderRecord2> result = new ArrayList<>();
            try {
                for (int rIdx = 0; rIdx < data.rows.size(); ++rIdx) {
                    ArrayList<String> row = data.rows.get(rIdx);
                    ArrayList<String> headers = data.headers;
                    result.add(new OrderRecord2(row, headers));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.margins = result;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops at the first row whose PositionRow throws and keeps the rows built before it;
     * positions is assigned even when that list is empty.
     */
    public void parsePositions(ParsedTable data) {
        ArrayList<PositionRow> result = new ArrayList<>();
        try {
            for (int rIdx = 0; rIdx < data.rows.size(); ++rIdx) {
                ArrayList<String> row = data.rows.get(rIdx);
                ArrayList<String> headers = data.headers;
                result.add(new PositionRow(row, headers));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.positions = result;
    }

    /**
     * Builds holdings from every row except the last two, then copies the last row's cells into
     * marketType of the holding at the same index. With five rows, rows 0 to 2 become holdings,
     * row 4 supplies their marketType values and row 3 is not read.
     */
    public void parseHoldings(ParsedTable data) {
        ArrayList<StockHolding> result = new ArrayList<>();
        try {
            int rIdx;
            // On an empty table the bound is -2, so nothing is built, then reading row -1 throws
            // and the outer catch leaves holdings empty.
            for (rIdx = 0; rIdx < data.rows.size() - 2; ++rIdx) {
                ArrayList<String> row = data.rows.get(rIdx);
                ArrayList<String> headers = data.headers;
                result.add(new StockHolding(row, headers));
            }

            // Use last row for updates
            ArrayList<String> lastRow = data.rows.get(data.rows.size() - 1);
            System.out.println(lastRow.size() + " " + lastRow.toString() + " " + result.size());

            try {
                // If the last row has more cells than there are holdings, result.get throws and
                // the copy stops, keeping earlier assignments; fewer cells leave the remaining
                // holdings' marketType unchanged.
                for (rIdx = 0; rIdx < lastRow.size(); ++rIdx) {
                    result.get(rIdx).marketType = lastRow.get(rIdx);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        this.holdings = result;
    }

    /**
     * Builds one TradeRow per row, keeps the rows parsed before any failure, and stores the list
     * in the parseSummaries field.
     */
    public void parseSummaries(ParsedTable data) {
        ArrayList<TradeRow> result = new ArrayList<>();
        try {
            for (ArrayList<String> row : data.rows) {
                result.add(new TradeRow(row, data.headers));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.parseSummaries = result;
    }

    public class UserInfo {
        /**
         * clientCode is the user id, clientName the login token (OTP verification writes the login
         * key into index 1) and clientType the user name with its suffix ("CODE-T6341").
         */
        public String clientCode, clientName, clientType;

        /**
         * Reads indices 0 to 15 in order and keeps 0, 1 and 4. Because each assignment comes
         * before the later reads, a ten-element record2 still sets all three fields before the
         * read at index 10 fails and is logged, while fewer than five elements leaves clientType
         * null.
         */
        public UserInfo(JSONArray record2) {
            try {
                clientCode = record2.getString(0);
                clientName = record2.getString(1);
                record2.getString(2);
                record2.getString(3);
                clientType = record2.getString(4);
                record2.getString(5);
                record2.getString(6);
                record2.getString(7);
                record2.getString(8);
                record2.getString(9);
                record2.getString(10);
                record2.getString(11);
                record2.getString(12);
                record2.getString(13);
                record2.getString(14);
                record2.getString(15);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Only checks that record1 has the listed indices; nothing is stored, and the first missing
     * index is logged, not thrown.
     */
    public class ConfigCheck {
        public ConfigCheck(JSONArray record1) {
            try {
                record1.getString(0);
                record1.getString(16);
                record1.getString(17);
                record1.getString(18);
                record1.getString(25);
                record1.getString(26);
                record1.getString(27);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Keeps the first argument, from record15, as code and the fourth, from record18, as label;
     * the other six values are accepted and dropped.
     */
    public class PositionItem {
        public String code, label;

        public PositionItem(String code, String record16Value, String record17Value, String label, String record19Value, String record20Value, String record21Value, String record22Value) {
            this.code = code;
            this.label = label;
        }
    }

    /**
     * Reads the first four elements of record7 without storing them; a missing one is logged.
     */
    public class BlockHeader {
        public BlockHeader(JSONArray record7) {
            try {
                record7.getString(0);
                record7.getString(1);
                record7.getString(2);
                record7.getString(3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Skips element 0 and splits each later element on '^' into a Row, escaping the caret because
     * split takes a regex; "a^b^c" gives a Row holding b and c. A JSONException stops the loop and
     * is logged, keeping the Rows built before it.
     */
    public class RowGroup {
        public ArrayList<Row> groups = new ArrayList<>();

        public RowGroup(JSONArray record8) {
            try {
                record8.getString(0);
                for (int i = 1; i < record8.length(); ++i) {
                    String entry = record8.getString(i);
                    groups.add(new Row(entry.split("\\^")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public class Row {
        public ArrayList<String> values = new ArrayList<>();

        /**
         * String.split drops trailing empty parts, so "a^b^" gives values [b]. An entry made only
         * of '^' splits to an empty array, and p[0] then throws ArrayIndexOutOfBoundsException,
         * which RowGroup's JSONException handler does not catch.
         */
        public Row(String[] p) {
            // The first part is skipped, but must exist
            String k = p[0];
            for (int i = 1; i < p.length; ++i) {
                values.add(p[i]);
            }
        }
    }

}
