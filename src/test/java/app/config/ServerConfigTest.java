/*
 * Checks ServerConfig.putInstrumentParams, which fills a request map from a LinkItem's segment and
 * its JSON data. The params helper builds one item per case. The tests cover the equity exchange
 * choice, derivative strike scaling and an unrecognised segment.
 */
package app.config;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.model.LinkItem;

/** Adding a searched scrip to a watch list sends the fields putInstrumentParams reads per segment. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerConfigTest {

    /**
     * Only the segment and the JSON vary; id, label and value are fixed. The JSON text relies on
     * org.json accepting unquoted keys and values.
     */
    private static HashMap<String, String> params(String segment, String data) throws Exception {
        HashMap<String, String> map = new HashMap<>();
        ServerConfig.putInstrumentParams(new LinkItem("1", "label", segment, "v", new JSONObject(data)), map);
        return map;
    }

    @Test
    public void equityTakesNseTickUnlessNseTokenIsMissing() throws Exception {
        // An NSE token is present, so the token comes from SCID, the exchange is 2 and the tick is
        // NSCTickSize 5; the BSE code '-1' is ignored.
        HashMap<String, String> nse = params("EQ", "{SCSymbol:ACME,SCID:11,NSCToken:1001,BSCScripCode:'-1',NSCTickSize:5,BSCTickSize:1}");
        assertEquals("11", nse.get("token"));
        assertEquals("2", nse.get("exchange_id"));
        assertEquals("5", nse.get("tick_price"));
        assertEquals("Equity", nse.get("marketValue"));
        // NSCToken '-1' switches to BSE: exchange 1 and BSCTickSize 1.
        HashMap<String, String> bse = params("EQ", "{SCID:12,NSCToken:'-1',BSCScripCode:500101,BSCTickSize:1}");
        assertEquals("1", bse.get("exchange_id"));
        assertEquals("1", bse.get("tick_price"));
    }

    @Test
    public void nseDerivativeStrikeIsScaledBy100() throws Exception {
        // The strike is divided by 100: 2400000 / 100 gives "24000.0".
        HashMap<String, String> map = params("NSEDER", "{NCNID:53,NCNStrikePrice:2400000,NCNOptionType:CE}");
        assertEquals("24000.0", map.get("strike_price"));
        assertEquals("2", map.get("segment_id"));
        assertEquals("Derivative", map.get("marketValue"));
    }

    @Test
    public void unknownSegmentSendsDefaults() throws Exception {
        // For an unknown segment the SCID is not used: the token is empty and the segment and
        // quantity are 0.
        HashMap<String, String> map = params("XYZ", "{SCID:1}");
        assertEquals("", map.get("token"));
        assertEquals("0", map.get("segment_id"));
        assertEquals("0", map.get("qty"));
    }
}
