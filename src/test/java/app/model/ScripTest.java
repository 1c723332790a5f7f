/*
 * Tests Scrip's conversions: building from a 70-cell server row, writing a 77-element JSON array
 * and reading it back, merging a tick, and parsing its string form. It also checks StockQuote's
 * change percent under a German locale. The row helper names each cell after the cached column it
 * maps to, so each assertion shows which column a field came from.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The watch list keeps its rows as Scrips: built from the server row, cached, pinned and ticked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScripTest {

    private static String[] row() {
        String[] row = new String[70];
        // Cells 0-57 read c0-c57 and cells 58-69 read c65-c76, matching the cache, which leaves
        // columns 58-64 apart; for example row[58] is "c65".
        for (int i = 0; i < row.length; i++) row[i] = "c" + (i < 58 ? i : i + 7);
        return row;
    }

    @Test
    public void watchListRowSurvivesTheCache() throws Exception {
        // By the markers, token comes from column 4, ltp from 8 and open from 47.
        Scrip scrip = new Scrip(row());
        assertEquals("c4", scrip.token);
        assertEquals("c8", scrip.ltp);
        assertEquals("c47", scrip.open);
        JSONArray cached = scrip.toJsonArray();
        assertEquals(77, cached.length());
        assertEquals("", cached.getString(60)); // columns 58-64 are not passed to Scrip
        String[] again = new String[70];
        // Reverses row()'s mapping, taking cache column i+7 back into cell i for i from 58, so the
        // rebuilt Scrip must serialise identically.
        for (int i = 0; i < 70; i++) again[i] = cached.getString(i < 58 ? i : i + 7);
        assertEquals(cached.toString(), new Scrip(again).toJsonArray().toString());
    }

    @Test
    public void tickMergesWithoutErasing() {
        Scrip row = new Scrip(row());
        Scrip tick = new Scrip();
        tick.token = "c4";
        tick.ltp = "101.5";
        // Only fields set in the tick overwrite the row; the tick's empty fields leave the row's
        // values alone.
        row.updateFrom(tick);
        assertEquals("101.5", row.ltp);
        assertEquals("c2", row.symbol); // empty in the tick, kept
    }

    @Test
    public void pinnedSpotReadsBack() throws Exception {
        Scrip spot = new Scrip(row());
        spot.symbolToken = "500101";
        // toString gives the text parse reads, and symbolToken survives the round trip.
        Scrip read = Scrip.parse(spot.toString());
        assertEquals(spot.toJsonArray().toString(), read.toJsonArray().toString());
        assertEquals("500101", read.symbolToken);
        // Unparseable text yields a Scrip with an empty token instead of an exception.
        assertTrue(Scrip.parse("not json").token.isEmpty());
    }

    @Test
    public void emptyPricesKeepTheOldOne() {
        Scrip scrip = new Scrip();
        assertTrue(scrip.isEmptyValue(""));
        // "0.00" counts as empty, just like "".
        assertTrue(scrip.isEmptyValue("0.00"));
        assertEquals(false, scrip.isEmptyValue("12.50"));
    }

    /** A header index's tick (price, then change) gives the same percent under a decimal comma. */
    @Test
    public void indexChangeUnderADecimalComma() {
        Locale locale = Locale.getDefault();
        // The default locale is global, so it is restored in finally even if an assertion fails.
        Locale.setDefault(Locale.GERMANY);
        try {
            StockQuote index = new StockQuote("NIFTY", "Nifty 50", "0", "0", false);
            index.formattedPrice = index.formatTwoDecimals("110");
            // A change of 10 on a price of 110 means a previous price of 100, so the expected
            // percent is 10.00; the German decimal comma must not change it.
            index.updateChange("10");
            assertEquals("10.00", index.changePercent);
        } finally {
            Locale.setDefault(locale);
        }
    }
}
