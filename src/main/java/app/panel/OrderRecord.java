/*
 * Holds one order row received as JSON and builds a display contract name from it. The constructor
 * reads a header row of column names and a matching value row. It fills the public fields by
 * looking names from fieldNames up through getFieldValue, so values are matched by column name,
 * not by position. getContractName later parses the stored expiry and strike strings, so it relies
 * on the constructor having filled exchange, symbol and the instrument fields first.
 * getBuySellIndicator returns the stored side as received.
 */
package app.panel;

import app.config.ServerConfig;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class OrderRecord {
    /**
     * Column names the constructor asks for, addressed by index: fieldNames[3] feeds exchange,
     * [12] symbol, [83] boardLot and so on. Inserting or reordering entries therefore shifts which
     * column lands in which field. The order here does not have to match the column order of the
     * incoming data.
     */
    public String[] fieldNames = {"OEID", "OETableName", "OEDirection", "OESource",
            "OEDestination", "OEMarket", "OESegment", "OENSEToken", "OEBSEToken", "OEToken",
            "OEISIN", "OEInstrumentType", "OESymbol", "OESeries", "OEExpiryDate", "OEStrikePrice", "OEOptionType", "OEMessageType", "OEType", "OETimestamp", "OELogTime", "OEAlphaChar",
            "OETransactionCode", "OEErrorCode", "OETimestamp1", "OETimestamp2", "OEUSID", "OEUSLOGINID", "OESubmitStatus", "OEOrderNumber", "OEBookType", "OEBuySellIndicator",
            "OEVolume", "OEVolumeRemaining", "OEDisclosedVolume", "OEDisclosedVolumeRemaining", "OEMinimumVolume", "OEVolumeFilledToday", "OEPrice",
            "OETriggerPrice", "OEFlags", "OEBroker", "OETraderId", "OEBranchId", "OERemarks", "OEEntryDateTime", "OELastModifiedDateTime", "OEParticipantType", "OECompetitorPeriod", "OESolicitorPeriod",
            "OEModifiedCancelledBy", "OEReasonCode", "OEAuctionNumber", "OECounterPartyBroker", "OESuspendedSecurity", "OEGoodTillDate", "OESettlor", "OEProClientIndicator", "OESettlementPeriod",
            "OECALevel", "OEOpenClose", "OECoverUnCover", "OEGiveUpFlag", "OEPurpose", "OEAdminUSID", "OEReason", "OEStatus", "OEExpectedApproverID", "OEActualApproverId", "OEApproverRemarks", "OECreatedBy", "OECreatedAt", "OELastUpdatedBy", "OELastUpdatedAt", "OEFIELD1", "OEFIELD2", "OEFIELD3", "OEFIELD4", "OEROWSTATE", "OEUSBackOfficeId", "GTC", "USLOGINID", "OEIntuitionalClient", "BoardLot"};
    
    /**
     * Each field holds the raw text of its column. A column missing from the header, or one
     * getString rejects, leaves "" here. A JSONException thrown before a field's turn in the
     * constructor leaves it null.
     */
    public String  exchange;
    public String symbol;
    public String symbolToken;
    public String expiryDate;
    public String strikePrice;
    public String instrumentType;
    public String optionType;
    public String bookType;
    public String price;
    public String  volume;
    public String triggerPrice;
    public String  disclosedVolume;
    public String field3;
    public String  buySellIndicator;
    public String boardLot;
    public String market;

    /**
     * Builds a contract name for MCX rows and returns symbol unchanged for every other exchange.
     * exchange must be non-null because equals is called on it, and for MCX so must
     * instrumentType.
     */
    public String getContractName() {
        if (this.exchange.equals("MCX")) {
            long time;
            Calendar calendar = Calendar.getInstance();
            try {
                // expiryDate is read as seconds since the epoch and scaled to milliseconds below.
                // Text that does not parse falls back to 0, which yields the epoch date.
                time = Long.parseLong(this.expiryDate);
            } catch (Exception e) {
                e.printStackTrace();
                time = 0;
            }
            // Calendar.getInstance uses the device's default time zone, so the day and month taken
            // from this instant depend on that zone.
            calendar.setTimeInMillis(time * 1000);
            StringBuilder stringBuilder;
            String suffix;
            // Futures get symbol, two-digit day, month short name, then FUT. For example, symbol
            // GOLD with an expiry on the 5th gives GOLD05, then the month entry, then FUT.
            // monthShortNames is indexed by Calendar.MONTH, which runs from 0 to 11.
            if (this.instrumentType.equals("FUTCOM")) {
                stringBuilder = new StringBuilder();
                stringBuilder.append(this.symbol);
                stringBuilder.append(String.format("%02d", Integer.valueOf(calendar.get(Calendar.DAY_OF_MONTH))));
                stringBuilder.append(ServerConfig.monthShortNames[calendar.get(Calendar.MONTH)]);
                suffix = "FUT";
            } else {
                int strikePrice;
                stringBuilder = new StringBuilder();
                stringBuilder.append(this.symbol);
                stringBuilder.append(ServerConfig.monthShortNames[calendar.get(Calendar.MONTH)]);
                try {
                    strikePrice = Integer.parseInt(this.strikePrice);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    strikePrice = 0;
                }
                // Integer division drops the last two digits: a strikePrice of 520050 appends
                // 5200, and an unparsable strike appends 0.
                stringBuilder.append(strikePrice / 100);
                suffix = this.optionType;
            }
            stringBuilder.append(suffix);
            return stringBuilder.toString();
        }
        return this.symbol;
    }
    /**
     * Expects element 2 of array to be the list of column names and element 3 the row of values;
     * elements 0 and 1 are not read. The names are copied into a list first so each lookup can
     * find a column index by name. A JSONException while reading either element or a name is
     * printed and not rethrown, leaving every field assigned after that point null.
     */
    public OrderRecord(JSONArray array) {
        ArrayList<String> columnNames = new ArrayList<>();
        try {
            JSONArray names = array.getJSONArray(2);
            for (int i = 0; i < names.length(); i++) {
                columnNames.add(names.getString(i));
            }
            array = array.getJSONArray(3);
            getFieldValue(columnNames, array, fieldNames[0]);
            getFieldValue(columnNames, array, this.fieldNames[1]);
            getFieldValue(columnNames, array, this.fieldNames[2]);
            // Only the results assigned to fields are kept. For example, header [OESource,
            // OESymbol] with row [MCX, GOLD] gives exchange MCX, symbol GOLD and "" for the other
            // assigned fields.
            this.exchange = getFieldValue(columnNames, array, this.fieldNames[3]);
            getFieldValue(columnNames, array, this.fieldNames[4]);
            this.market = getFieldValue(columnNames, array, this.fieldNames[5]);
            getFieldValue(columnNames, array, this.fieldNames[6]);
            getFieldValue(columnNames, array, this.fieldNames[7]);
            getFieldValue(columnNames, array, this.fieldNames[8]);
            this.symbolToken = getFieldValue(columnNames, array, this.fieldNames[9]);
            getFieldValue(columnNames, array, this.fieldNames[10]);
            this.instrumentType = getFieldValue(columnNames, array, this.fieldNames[11]);
            this.symbol = getFieldValue(columnNames, array, this.fieldNames[12]);
            getFieldValue(columnNames, array, this.fieldNames[13]);
            this.expiryDate = getFieldValue(columnNames, array, this.fieldNames[14]);
            this.strikePrice = getFieldValue(columnNames, array, this.fieldNames[15]);
            this.optionType = getFieldValue(columnNames, array, this.fieldNames[16]);
            getFieldValue(columnNames, array, this.fieldNames[17]);
            getFieldValue(columnNames, array, this.fieldNames[18]);
            getFieldValue(columnNames, array, this.fieldNames[19]);
            getFieldValue(columnNames, array, this.fieldNames[20]);
            getFieldValue(columnNames, array, this.fieldNames[21]);
            getFieldValue(columnNames, array, this.fieldNames[22]);
            getFieldValue(columnNames, array, this.fieldNames[23]);
            getFieldValue(columnNames, array, this.fieldNames[24]);
            getFieldValue(columnNames, array, this.fieldNames[25]);
            getFieldValue(columnNames, array, this.fieldNames[26]);
            getFieldValue(columnNames, array, this.fieldNames[27]);
            getFieldValue(columnNames, array, this.fieldNames[28]);
            getFieldValue(columnNames, array, this.fieldNames[29]);
            this.bookType = getFieldValue(columnNames, array, this.fieldNames[30]);
            this.buySellIndicator = getFieldValue(columnNames, array, this.fieldNames[31]);
            this.volume = getFieldValue(columnNames, array, this.fieldNames[32]);
            getFieldValue(columnNames, array, this.fieldNames[33]);
            this.disclosedVolume = getFieldValue(columnNames, array, this.fieldNames[34]);
            getFieldValue(columnNames, array, this.fieldNames[35]);
            getFieldValue(columnNames, array, this.fieldNames[36]);
            getFieldValue(columnNames, array, this.fieldNames[37]);
            this.price = getFieldValue(columnNames, array, this.fieldNames[38]);
            this.triggerPrice = getFieldValue(columnNames, array, this.fieldNames[39]);
            getFieldValue(columnNames, array, this.fieldNames[40]);
            getFieldValue(columnNames, array, this.fieldNames[41]);
            getFieldValue(columnNames, array, this.fieldNames[42]);
            getFieldValue(columnNames, array, this.fieldNames[43]);
            getFieldValue(columnNames, array, this.fieldNames[44]);
            getFieldValue(columnNames, array, this.fieldNames[45]);
            getFieldValue(columnNames, array, this.fieldNames[46]);
            getFieldValue(columnNames, array, this.fieldNames[47]);
            getFieldValue(columnNames, array, this.fieldNames[48]);
            getFieldValue(columnNames, array, this.fieldNames[49]);
            getFieldValue(columnNames, array, this.fieldNames[50]);
            getFieldValue(columnNames, array, this.fieldNames[51]);
            getFieldValue(columnNames, array, this.fieldNames[52]);
            getFieldValue(columnNames, array, this.fieldNames[53]);
            getFieldValue(columnNames, array, this.fieldNames[54]);
            getFieldValue(columnNames, array, this.fieldNames[55]);
            getFieldValue(columnNames, array, this.fieldNames[56]);
            getFieldValue(columnNames, array, this.fieldNames[57]);
            getFieldValue(columnNames, array, this.fieldNames[58]);
            getFieldValue(columnNames, array, this.fieldNames[59]);
            getFieldValue(columnNames, array, this.fieldNames[60]);
            getFieldValue(columnNames, array, this.fieldNames[61]);
            getFieldValue(columnNames, array, this.fieldNames[62]);
            getFieldValue(columnNames, array, this.fieldNames[63]);
            getFieldValue(columnNames, array, this.fieldNames[64]);
            getFieldValue(columnNames, array, this.fieldNames[65]);
            getFieldValue(columnNames, array, this.fieldNames[66]);
            getFieldValue(columnNames, array, this.fieldNames[67]);
            getFieldValue(columnNames, array, this.fieldNames[68]);
            getFieldValue(columnNames, array, this.fieldNames[69]);
            getFieldValue(columnNames, array, this.fieldNames[70]);
            getFieldValue(columnNames, array, this.fieldNames[71]);
            getFieldValue(columnNames, array, this.fieldNames[72]);
            getFieldValue(columnNames, array, this.fieldNames[73]);
            getFieldValue(columnNames, array, this.fieldNames[74]);
            getFieldValue(columnNames, array, this.fieldNames[75]);
            this.field3 = getFieldValue(columnNames, array, this.fieldNames[76]);
            getFieldValue(columnNames, array, this.fieldNames[77]);
            getFieldValue(columnNames, array, this.fieldNames[78]);
            getFieldValue(columnNames, array, this.fieldNames[79]);
            getFieldValue(columnNames, array, this.fieldNames[80]);
            getFieldValue(columnNames, array, this.fieldNames[81]);
            getFieldValue(columnNames, array, this.fieldNames[82]);
            this.boardLot = getFieldValue(columnNames, array, this.fieldNames[83]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getBuySellIndicator() {
        return this.buySellIndicator;
    }

    /**
     * Returns the value at the first position where name occurs in columnNames, so a duplicated
     * column name always resolves to its first copy. A missing name gives "" instead of an
     * exception. So does a value row shorter than the header, or a value getString rejects. Each
     * call scans the list twice, once in contains and once in indexOf, so constructor cost grows
     * with header length times the number of lookups.
     */
    public final String getFieldValue(ArrayList<String> columnNames, JSONArray array, String name) {
        if (columnNames.contains(name)) {
            try {
                return array.getString(columnNames.indexOf(name));
            } catch (JSONException e) {
                return "";
            }
        } else {
            return "";
        }
    }
}
