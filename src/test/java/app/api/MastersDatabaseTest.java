/*
 * Tests MastersDatabase's symbol search and quote building against a small masters file built
 * before each test. The setup writes four tables into Masters3.DB at the app's database path,
 * closes that connection, and then opens MastersDatabase on the app. Stocks are found by symbol or
 * name; options are narrowed by strike, option type and expiry; and the currency option's stored
 * strike must come back unscaled in both the quote message and the order parameters.
 */
package app.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.config.ServerConfig;
import app.model.LinkItem;

/** Symbol search of the downloaded masters file (Masters3.DB), used by the search screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MastersDatabaseTest {
    private MastersDatabase masters;

    @Before
    public void buildMasters() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Masters3.DB"), null);
        // Only NCNExpiryDate has a declared type. Under SQLite's INTEGER affinity the expiry
        // strings inserted below are stored as numbers, while every other column keeps the text it
        // was given.
        db.execSQL("CREATE TABLE Securities (SCID, SCSymbol, SCSeries, SCCompanyName, BSCScripCode, NSCToken,"
                + " BSCBoardLot, BSCTickSize, NSCTickSize, ISIN, Exchange)");
        db.execSQL("CREATE TABLE Contracts (NCNID, NCNToken, NCNName, NCNInstrumentName, NCNSymbol, NCNStrikePrice,"
                + " NCNOptionType, NCNBoardLotQuantity, NCNTickSize, NCNSCID, NCNExpiryDate INTEGER, DisplayExpiryDate,"
                + " Contract, ContractTime, Exchange)");
        db.execSQL("CREATE TABLE NseCurrencyContracts (NCCID, NCCSYMBOL, NseName, NCCCONTRACTTOKEN, NCCINSTRUMENT,"
                + " NCCSTRIKEPRICE, NCCOPTIONTYPE, NCCBOARDLOTQTY, NCCTICKSIZE, NCCEXPIRYDATE, NCCDISPLAYEXPIRYDATE,"
                + " Contract, ContractTime, Exchange)");
        db.execSQL("CREATE TABLE MCXContracts (MCID, MCToken, MCInstrumentName, MCContractCode, MCStrikePrice,"
                + " MCOptionType, MCBoardLot, MCPriceTick, McxName, MCExpiryDate, MCDisplayExpiryDate,"
                + " Contract, ContractTime, Exchange)");
        insert(db, "Securities", "SCID", "11", "SCSymbol", "RELIANCE", "SCSeries", "EQ",
                "SCCompanyName", "RELIANCE INDUSTRIES", "NSCToken", "2885", "Exchange", "NSE");
        insert(db, "Securities", "SCID", "12", "SCSymbol", "TCS", "SCSeries", "EQ",
                "SCCompanyName", "TATA CONSULTANCY", "NSCToken", "11536", "Exchange", "NSE");
        // Expiry dates count seconds from 1 January 1980.
        long now = System.currentTimeMillis() / 1000 - 315532800L;
        // Rows 21 to 23 expire a day after now and row 24 a day before. Searching NIFTY 18000 CE
        // keeps only 21: 22 is a PE, 23 has a different strike, and 24 has expired. The typed
        // 18000 matches the stored 1800000, which is 100 times larger.
        contract(db, "21", "NIFTY", "1800000", "CE", now + 86400);
        contract(db, "22", "NIFTY", "1800000", "PE", now + 86400);
        contract(db, "23", "NIFTY", "1810000", "CE", now + 86400);
        contract(db, "24", "NIFTY", "1800000", "CE", now - 86400);
        // Currency strikes are stored times 10000.
        insert(db, "NseCurrencyContracts", "NCCID", "31", "NCCSYMBOL", "USDINR", "NseName", "USDINR OPT 83.25CE",
                "NCCSTRIKEPRICE", "832500", "NCCOPTIONTYPE", "CE", "NCCEXPIRYDATE", "" + (now + 86400));
        db.close();
        masters = new MastersDatabase(app);
    }

    /**
     * Every contract gets the name SYMBOL OPT TYPE and the same display expiry; the expiry is
     * passed as a string like the other values.
     */
    private static void contract(SQLiteDatabase db, String id, String symbol, String strike, String type, long expiry) {
        insert(db, "Contracts", "NCNID", id, "NCNSymbol", symbol, "NCNName", symbol + " OPT " + type,
                "NCNStrikePrice", strike, "NCNOptionType", type, "NCNExpiryDate", "" + expiry,
                "DisplayExpiryDate", "JAN 30 2031");
    }

    /**
     * The arguments alternate column name and value. An odd count fails at pairs[i + 1], and
     * columns that are not named stay NULL.
     */
    private static void insert(SQLiteDatabase db, String table, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        db.insert(table, null, values);
    }

    @Test
    public void wordFindsTheEquityBySymbolOrName() throws Exception {
        // The lower-case word still matches the upper-case symbol, and tata matches only the
        // company name. The result's searchvalue joins the exchange and the symbol.
        JSONArray found = masters.searchSecurities("reliance");
        assertEquals(1, found.length());
        assertEquals("11", found.getJSONObject(0).getString("id"));
        assertEquals("EQ", found.getJSONObject(0).getString("type"));
        assertEquals("NSE RELIANCE", found.getJSONObject(0).getString("searchvalue"));
        assertEquals(1, masters.searchSecurities("tata").length());
    }

    @Test
    public void strikeAndOptionTypeNarrowToLiveContracts() throws Exception {
        JSONArray found = masters.searchSecurities("NIFTY 18000 CE");
        assertEquals(1, found.length());
        assertEquals("21", found.getJSONObject(0).getString("id"));
        // Rows from the Contracts table are reported with type NSEDER.
        assertEquals("NSEDER", found.getJSONObject(0).getString("type"));
    }

    @Test
    public void currencyOptionQuoteAndSearchKeepTheRealStrike() throws Exception {
        // The stored strike 832500 divided by 10000 gives 83.25 in the quote's OEStrikePrice.
        JSONObject quote = new JSONObject(masters.buildQuoteMessage("31", "NSECUR"));
        assertEquals("83.25", quote.getString("OEStrikePrice"));
        JSONObject found = masters.searchSecurities("USDINR").getJSONObject(0);
        HashMap<String, String> params = new HashMap<>();
        // The search result's fields are rebuilt into a LinkItem the way the search screen passes
        // them on. The strike_price parameter must also read 83.25, not the stored figure.
        ServerConfig.putInstrumentParams(new LinkItem(found.getString("id"), found.getString("label"),
                found.getString("type"), found.getString("value"), found.getJSONObject("data")), params);
        assertEquals("83.25", params.get("strike_price"));
    }
}
