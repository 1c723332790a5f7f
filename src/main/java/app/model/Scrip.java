package app.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instrument with its quote. Text fields start as "" (no value). Prices and quantities are
 * kept as the text the server or the feed sent.
 */
public class Scrip {

    /**
     * The watch list row (list_market_watch.php, and the cached copy written by toJsonArray):
     * the field each column holds, by column index; null columns are not kept. Columns 7-13 and
     * 47-56 follow the live feed message.
     */
    public static final String[] COLUMNS = new String[77];

    static {
        String[] names = {"exchange", "segment", "symbol", "series", "token", "scripName", "displayName",
                "lastTradeTime", "ltp", "netChangeIndicator", "change", "changePercent", "bidPrice", "askPrice",
                "instrumentType", "expiryDate", "strikePrice", "optionType", "alias", "typeLabel", "isin",
                "boardLot", "tickSize", "exchangeCode", "segmentId", "marketType", "avgTradePrice", "yearHigh",
                "yearLow", "upperCircuit", "lowerCircuit", "lastTradeQty"};
        System.arraycopy(names, 0, COLUMNS, 0, names.length);
        String[] feed = {"open", "close", "high", "low", "volume", "openInterest", "bidQty", "askQty",
                "totalBuyQty", "totalSellQty"};
        System.arraycopy(feed, 0, COLUMNS, 47, feed.length);
    }

    // identity
    public String token = "", symbol = "", symbolName = "", scripName = "", displayName = "", alias = "",
            description = "", shortName = "", companyName = "", typeLabel = "", isin = "", sector = "",
            exchange = "", exchangeCode = "", source = "", market = "", marketCode = "", marketType = "",
            segment = "", segmentId = "", series = "", instrumentType = "", expiryDate = "", strikePrice = "",
            optionType = "", nseToken = "", bseToken = "", bseSymbol = "", bseGroup = "", symbolToken = "",
            securityKey = "", scripKey = "", altKey = "", quoteData = "", feedType = "", orderStatus = "",
            boardLot = "", tickSize = "", multiplier = "", pqFactor = "", tradingUnit = "", daysToExpiry = "",
            settlementType = "", securityType = "", underlyingAsset = "", repoTenure = "", transferable = "";
    // quote
    public String ltp = "", price = "", change = "", changePercent = "", netChangeIndicator = "",
            open = "", high = "", low = "", close = "", yearHigh = "", yearLow = "", volume = "",
            valueTradedToday = "", numberOfTradesToday = "", avgTradePrice = "", lastTradeQty = "",
            lastTradeTime = "", lastUpdateTime = "", exchangeTime = "", bidPrice = "", askPrice = "",
            bidQty = "", askQty = "", totalBuyQty = "", totalSellQty = "", openInterest = "",
            openInterestHigh = "", openInterestLow = "", upperCircuit = "", lowerCircuit = "",
            upperBand = "", lowerBand = "", circuitLimit = "", dprRange = "", buyExchange = "",
            sellExchange = "", underlyingLtp = "", futureLtp = "", borrowAmt = "", borrowRate = "",
            lendAmt = "", lendRate = "", lastTradeRate = "", lastTradeAmt = "";

    public boolean isNew, isWeekly, symbolChanged, fromHolding, loaded, active, needsDetails, placeholder;
    public int selectedIndex;
    /**
     * The watch list row this scrip belongs to.
     */
    public FiveStringRecord record;
    /**
     * Carried along by the screens as the same reference.
     */
    public Object meta;

    public Scrip() {
    }

    /**
     * Builds a scrip from a watch list row: columns 0-57 and 65-76 (columns 58-64 are not
     * passed), laid out as COLUMNS says.
     */
    public Scrip(String... row) {
        for (int i = 0; i < row.length; i++) {
            String name = COLUMNS[i < 58 ? i : i + 7];
            if (name != null) set(name, row[i]);
        }
    }

    /**
     * The row again, 77 columns, "" where COLUMNS keeps nothing.
     */
    public JSONArray toJsonArray() throws JSONException {
        JSONArray row = new JSONArray();
        for (int i = 0; i < COLUMNS.length; i++) {
            row.put(i, COLUMNS[i] == null ? "" : get(COLUMNS[i]));
        }
        return row;
    }

    /**
     * True for a price that carries no value: empty, or zero (what a missing price becomes).
     */
    public boolean isEmptyValue(String price) {
        try {
            return price.isEmpty() || Double.parseDouble(price) == 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Copies every field of other, the references (record, meta) as they are.
     */
    public void copyFrom(Scrip other) {
        try {
            for (Field field : Scrip.class.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) field.set(this, field.get(other));
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges a newer quote in place: every text field that other has a value for replaces this
     * one's; the rest is kept.
     */
    public void updateFrom(Scrip other) {
        for (Field field : textFields()) {
            String value = other.get(field.getName());
            if (value != null && !value.isEmpty()) set(field.getName(), value);
        }
    }

    /**
     * The text fields that have a value, as a JSON object; parse reads it back.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            for (Field field : textFields()) {
                String value = get(field.getName());
                if (value != null && !value.isEmpty()) json.put(field.getName(), value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Reads what toString wrote. Text that is not such an object gives the fields read so far.
     */
    public static Scrip parse(String text) {
        Scrip scrip = new Scrip();
        try {
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                scrip.set(key, json.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return scrip;
    }

    public static java.util.ArrayList<Field> textFields() {
        java.util.ArrayList<Field> fields = new java.util.ArrayList<>();
        for (Field field : Scrip.class.getFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) fields.add(field);
        }
        return fields;
    }

    public String get(String name) {
        try {
            return (String) Scrip.class.getField(name).get(this);
        } catch (Exception e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    public void set(String name, String value) {
        try {
            Scrip.class.getField(name).set(this, value);
        } catch (NoSuchFieldException e) {
            // a key this version does not keep
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(name, e);
        }
    }
}
