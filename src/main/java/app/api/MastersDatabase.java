/*
 * Reads a prebuilt SQLite masters database of securities and exchange contracts and turns its rows
 * into display names, quote message strings, tick sizes and search results. Scrips come in grouped
 * by exchange and segment and are matched back to rows by token. Free-text searches are split into
 * words that become WHERE fragments for the Securities, Contracts, NseCurrencyContracts and
 * MCXContracts tables, and appendResults turns the rows from any of them into one shared JSON
 * shape. Each method that calls getReadableDatabase closes that database before it returns, so no
 * connection or cursor is kept between calls. The helper never creates or upgrades tables, so the
 * file must already hold them.
 */
package app.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ServerConfig;
import app.model.Scrip;

/**
 * Extends SQLiteOpenHelper only for its file handling: the name and version given to the
 * constructor pick the database, while the empty lifecycle hooks leave the schema to whatever
 * already exists in that file.
 */
public class MastersDatabase extends SQLiteOpenHelper {
    /**
     * Static handle for sharing one helper; it is public and nothing in this class assigns it, so
     * whoever sets it owns its lifetime.
     */
    public static MastersDatabase instance;

    public MastersDatabase(Context context) {
        // Version 1 with no cursor factory; raising the version would route through onUpgrade,
        // which does nothing, so a schema change needs a new file or new code there.
        super(context, "Masters3.DB", null, 1);
    }

    /**
     * SQLiteOpenHelper calls this only when the file has no database yet; since it creates
     * nothing, every query below would then fail on missing tables.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Fills displayName and symbolChanged on each scrip whose token matches a row. Scrips are
     * first sorted into seven lists by exchange and segment, then each non-empty list gets one IN
     * query with a bound ? per token, and applyCursorNames writes the results. applyCursorNames
     * removes matched scrips from the list it receives, and these lists are local, so the caller's
     * list keeps all its entries. Synchronized, so concurrent calls of this method on one helper
     * run one at a time.
     */
    public synchronized void loadDisplayNames(ArrayList<Scrip> scrips) {
        String bseDerivativeIds = "";
        String equityIds = "";
        String nseDerivativeIds = "";
        String nseCurrencyIds = "";
        String mcxIds = "";
        String bseCommodityIds = "";
        String bseCurrencyIds = "";
        ArrayList<Scrip> equityScrips = new ArrayList<>();
        ArrayList<Scrip> bseDerivativeScrips = new ArrayList<>();
        ArrayList<Scrip> nseDerivativeScrips = new ArrayList<>();
        ArrayList<Scrip> mcxScrips = new ArrayList<>();
        ArrayList<Scrip> bseCommodityScrips = new ArrayList<>();
        ArrayList<Scrip> bseCurrencyScrips = new ArrayList<>();
        ArrayList<Scrip> nseCurrencyScrips = new ArrayList<>();
        for (Scrip next : scrips) {
            if (next.exchange.equals("BSE")) {
                if (next.segment.equals("Derivative")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(bseDerivativeIds);
                    // The first token is appended after the empty string and later ones after a
                    // comma, so tokens A then B give "A,B"; the same pattern repeats for every
                    // group below.
                    sb.append(bseDerivativeIds.isEmpty() ? bseDerivativeIds : ",");
                    sb.append(next.token);
                    bseDerivativeIds = sb.toString();
                    bseDerivativeScrips.add(next);
                } else if (next.segment.equals("Commodities")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(bseCommodityIds);
                    sb.append(bseCommodityIds.isEmpty() ? bseCommodityIds : ",");
                    sb.append(next.token);
                    bseCommodityIds = sb.toString();
                    bseCommodityScrips.add(next);
                } else if (next.segment.equals("Currency")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(bseCurrencyIds);
                    sb.append(bseCurrencyIds.isEmpty() ? bseCurrencyIds : ",");
                    sb.append(next.token);
                    bseCurrencyIds = sb.toString();
                    bseCurrencyScrips.add(next);
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(equityIds);
                    sb.append(equityIds.isEmpty() ? equityIds : ",");
                    sb.append(next.token);
                    equityIds = sb.toString();
                    equityScrips.add(next);
                }
            } else if (next.exchange.equals("NSE")) {
                if (next.segment.equals("Derivative")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(nseDerivativeIds);
                    sb.append(nseDerivativeIds.isEmpty() ? nseDerivativeIds : ",");
                    sb.append(next.token);
                    nseDerivativeIds = sb.toString();
                    nseDerivativeScrips.add(next);
                } else if (next.segment.equals("Currency")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(nseCurrencyIds);
                    sb.append(nseCurrencyIds.isEmpty() ? nseCurrencyIds : ",");
                    sb.append(next.token);
                    nseCurrencyIds = sb.toString();
                    nseCurrencyScrips.add(next);
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(equityIds);
                    sb.append(equityIds.isEmpty() ? equityIds : ",");
                    sb.append(next.token);
                    equityIds = sb.toString();
                    equityScrips.add(next);
                }
            } else if (next.exchange.equals("MCX")) {
                StringBuilder sb = new StringBuilder();
                sb.append(mcxIds);
                sb.append(mcxIds.isEmpty() ? mcxIds : ",");
                sb.append(next.token);
                mcxIds = sb.toString();
                mcxScrips.add(next);
            } else {
                // Scrips from any other exchange are only logged; they get no query, so their
                // displayName and symbolChanged stay as they were.
                System.out.println("ELSE " + next.token + " " + next.scripName + " " + next.exchange + next.series + " " + next.toString());
            }
        }
        // One readable database serves all seven lookups and is closed once at the end, after
        // every cursor has been closed.
        SQLiteDatabase readableDatabase = getReadableDatabase();
        if (equityScrips.size() > 0) {
            // placeholders and scripIds walk the same list, so the i-th ? binds the i-th scrip's
            // token; a list of three gives "in (?,?,?)".
            String query = "Select SCCompanyName,SCID from Securities where SCID in (" + placeholders(equityScrips.size()) + ")";
            System.out.println("Query   " + query);
            Cursor cursor = readableDatabase.rawQuery(query, scripIds(equityScrips));
            applyCursorNames(cursor, "SCCompanyName", "SCID", equityScrips, null, null, null, null, null);
            cursor.close();
        }
        if (bseDerivativeScrips.size() > 0) {
            String query = "Select BCNDisplayExpiryDate,BCNID from BSEContracts where BCNID in (" + placeholders(bseDerivativeScrips.size()) + ")";
            System.out.println("Query   " + query);
            Cursor cursor = readableDatabase.rawQuery(query, scripIds(bseDerivativeScrips));
            applyCursorNames(cursor, "BCNDisplayExpiryDate", "BCNID", bseDerivativeScrips, null, null, null, null, null);
            cursor.close();
        }
        if (nseDerivativeScrips.size() > 0) {
            String query = "Select DisplayExpiryDate,ContractTime,NCNID,NCNStrikePrice,NCNOptionType,NCNExpiryDate,NCNName from Contracts where NCNID in (" + placeholders(nseDerivativeScrips.size()) + ")";
            System.out.println("Query   " + query);
            Cursor cursor = readableDatabase.rawQuery(query, scripIds(nseDerivativeScrips));
            // Only this call passes an expiry and a contract-name column, so only NSE derivatives
            // get the name-versus-expiry check; it also passes contract-time, option-type and
            // strike columns so options get their strike and option type in the name.
            applyCursorNames(cursor, "DisplayExpiryDate", "NCNID", nseDerivativeScrips, "ContractTime", "NCNOptionType", "NCNStrikePrice", "DisplayExpiryDate", "NCNName");
            cursor.close();
        }
        if (bseCommodityScrips.size() > 0) {
            String query = "Select BCCDisplayExpiryDate,BCCID from BSECommodityContracts where BCCID in (" + placeholders(bseCommodityScrips.size()) + ")";
            System.out.println("Query   " + query);
            Cursor cursor = readableDatabase.rawQuery(query, scripIds(bseCommodityScrips));
            applyCursorNames(cursor, "BCCDisplayExpiryDate", "BCCID", bseCommodityScrips, null, null, null, null, null);
            cursor.close();
        }
        if (bseCurrencyScrips.size() > 0) {
            String query = "Select NTACCDisplayExpiryDate,NTACCID from NTACurrencyContracts where NTACCID in (" + placeholders(bseCurrencyScrips.size()) + ")";
            System.out.println("Query   " + query);
            Cursor cursor = readableDatabase.rawQuery(query, scripIds(bseCurrencyScrips));
            applyCursorNames(cursor, "NTACCDisplayExpiryDate", "NTACCID", bseCurrencyScrips, null, null, null, null, null);
            cursor.close();
        }
        if (nseCurrencyScrips.size() > 0) {
            String query = "Select NCCDISPLAYEXPIRYDATE,ContractTime,NCCID,NCCOPTIONTYPE,NCCSTRIKEPRICE from NseCurrencyContracts where NCCID in(" + placeholders(nseCurrencyScrips.size()) + ")";
            System.out.println("Query   " + query);
            Cursor cursor = readableDatabase.rawQuery(query, scripIds(nseCurrencyScrips));
            // Passing NCCSTRIKEPRICE as the strike column makes applyCursorNames divide by 10000
            // instead of 100; with no expiry column, matched currency rows get symbolChanged false
            // and only unmatched scrips are flagged.
            applyCursorNames(cursor, "NCCDISPLAYEXPIRYDATE", "NCCID", nseCurrencyScrips, "ContractTime", "NCCOPTIONTYPE", "NCCSTRIKEPRICE", null, null);
            cursor.close();
        }
        if (mcxScrips.size() > 0) {
            String query = "Select MCDisplayExpiryDate,ContractTime,MCID,MCOptionType,MCStrikePrice from MCXContracts where MCID in (" + placeholders(mcxScrips.size()) + ")";
            System.out.println("Query   " + query);
            Cursor cursor = readableDatabase.rawQuery(query, scripIds(mcxScrips));
            // MCX strikes take the 100 divisor, because its strike column name differs from
            // NCCSTRIKEPRICE.
            applyCursorNames(cursor, "MCDisplayExpiryDate", "MCID", mcxScrips, "ContractTime", "MCOptionType", "MCStrikePrice", null, null);
            cursor.close();
        }
        readableDatabase.close();
    }

    /**
     * Builds the comma-separated ? list for an IN clause: 3 gives "?,?,?" and 0 gives an empty
     * string, which is why callers only query non-empty lists.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Returns tokens in list order so they line up with the placeholders built for the same list
     * size.
     */
    private static String[] scripIds(ArrayList<Scrip> scrips) {
        String[] ids = new String[scrips.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = scrips.get(i).token;
        }
        return ids;
    }

    /**
     * Writes a parenthesised ? list into sb and returns the bind arguments for the whole query.
     * first is kept as argument 0 because sb already holds one ? ahead of the IN list, which is
     * also why a comma is written only once args has more than one entry. Null entries get neither
     * a ? nor an argument, so ["A", null, "B"] yields "(?,?)" with arguments [first, "A", "B"]; an
     * array of only nulls yields "()".
     */
    private static String[] appendInList(StringBuilder sb, String first, JSONArray values) {
        List<String> args = new ArrayList<>();
        args.add(first);
        sb.append("(");
        for (int i = 0; i < values.length(); i++) {
            if (values.isNull(i)) {
                continue;
            }
            if (args.size() > 1) {
                sb.append(",");
            }
            sb.append("?");
            args.add(values.optString(i));
        }
        sb.append(")");
        return args.toArray(new String[0]);
    }

    /**
     * Walks the cursor rows and writes a display name and a symbolChanged flag onto the scrip with
     * the row's id, removing each match from scrips. The name starts from nameColumn; when
     * contractTimeColumn is given, futures get " FUT" and other contracts get the scaled strike
     * with two decimals plus the option type. Passing null for contractTimeColumn or expiryColumn
     * switches those parts off, and their index variables stay 0 and are never read. If the cursor
     * has no rows nothing is written, not even the leftover flag.
     */
    public final void applyCursorNames(Cursor cursor, String nameColumn, String idColumn, ArrayList<Scrip> scrips, String contractTimeColumn, String optionTypeColumn, String strikeColumn, String expiryColumn, String contractNameColumn) {
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(nameColumn);
            int idIndex = cursor.getColumnIndex(idColumn);
            int contractTimeIndex = 0;
            int optionTypeIndex = 0;
            int strikeIndex = 0;
            if (contractTimeColumn != null) {
                contractTimeIndex = cursor.getColumnIndex(contractTimeColumn);
                optionTypeIndex = cursor.getColumnIndex(optionTypeColumn);
                strikeIndex = cursor.getColumnIndex(strikeColumn);
            }
            int expiryIndex = 0;
            int contractNameIndex = 0;
            if (expiryColumn != null) {
                expiryIndex = cursor.getColumnIndex(expiryColumn);
                contractNameIndex = cursor.getColumnIndex(contractNameColumn);
            }
            do {
                String displayName = cursor.getString(nameIndex);
                if (contractTimeColumn != null) {
                    String contractTime = cursor.getString(contractTimeIndex);
                    // Only the exact text FUT counts as a future; any other contract time takes
                    // the strike path.
                    if (contractTime.equals("FUT")) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(displayName);
                        sb.append(" ");
                        sb.append(contractTime);
                        displayName = sb.toString();
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.append(displayName);
                        sb.append(" ");
                        Object[] formatArgs = new Object[1];
                        String strikeText = cursor.getString(strikeIndex);
                        double strike = 0.0;
                        try {
                            // A strike that does not parse is logged and left at 0, so the name
                            // still builds and shows 0.00.
                            strike = Double.parseDouble(strikeText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The divisor is 10000 only for NCCSTRIKEPRICE and 100 otherwise: 825000
                        // there becomes 82.50, while 1750000 under another strike column becomes
                        // 17500.00, so a row named X with option type CE reads "X 17500.00 CE".
                        formatArgs[0] = Double.valueOf(strike / (strikeColumn.equals("NCCSTRIKEPRICE") ? 10000.0d : 100.0d));
                        sb.append(String.format("%.2f", formatArgs));
                        sb.append(" ");
                        sb.append(cursor.getString(optionTypeIndex));
                        displayName = sb.toString();
                    }
                }
                // The contract name should contain the month word of its display expiry date
                boolean nameMismatch = expiryColumn != null && !cursor.getString(contractNameIndex).contains(cursor.getString(expiryIndex).split(" ")[0].toUpperCase());
                // Linear search for the first scrip with this row's id; the break means one row
                // updates one scrip, so two scrips sharing a token need two rows, otherwise the
                // second is left over and flagged below. Removing the match shrinks later searches
                // and marks the scrip as handled.
                for (int position = 0; position < scrips.size(); position++) {
                    if (scrips.get(position).token.equals(cursor.getString(idIndex))) {
                        scrips.get(position).displayName = displayName;
                        scrips.get(position).symbolChanged = nameMismatch;
                        scrips.remove(position);
                        break;
                    }
                }
            } while (cursor.moveToNext());
            // Scrips still in the list had no row with their token, so they are flagged as changed
            // while their displayName is left untouched.
            if (scrips.size() > 0) {
                for (int position = 0; position < scrips.size(); position++) {
                    scrips.get(position).symbolChanged = true;
                }
            }
        }
    }

    /**
     * Builds the quote message string for one Securities row, or returns "" when the SCID is not
     * found. An NSCToken of -1 is read as not listed on NSE: Source becomes BSE and the
     * SecurityKey exchange part 1, otherwise NSE and 2; either token is written as 0 when it is
     * -1. Only the source, tokens, symbol, ISIN and key come from the row; every price and volume
     * field is a fixed literal.
     */
    public String buildEquityMessage(String scId) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery("SELECT SCID,NSCToken,BSCScripCode,SCSymbol,ISIN FROM Securities where SCID=?", new String[]{scId});
        cursor.moveToFirst();
        String message = "";
        if (cursor.getCount() > 0) {
            int nseToken = cursor.getInt(cursor.getColumnIndex("NSCToken"));
            String id = cursor.getString(cursor.getColumnIndex("SCID"));
            int bseCode = cursor.getInt(cursor.getColumnIndex("BSCScripCode"));
            String symbol = cursor.getString(cursor.getColumnIndex("SCSymbol"));
            String isin = cursor.getString(cursor.getColumnIndex("ISIN"));
            // Example: NSCToken 22 gives Source NSE and a SecurityKey of id^2^1, which getTickSize
            // later maps to the NSCTickSize column of Securities.
            int exchangeCode = nseToken == -1 ? 1 : 2;
            StringBuilder sb = new StringBuilder();
            sb.append("{\"MessageType\":\"61\",\"LogTime\":\"\",\"Source\":\"");
            sb.append(nseToken != -1 ? "NSE" : "BSE");
            sb.append("\",\"Market\":\"Equity\",\"TOKEN\":\"");
            sb.append(id);
            sb.append("\",\"NSETOKEN\":\"");
            sb.append(nseToken == -1 ? 0 : nseToken);
            sb.append("\",\"BSETOKEN\":\"");
            sb.append(bseCode == -1 ? 0 : bseCode);
            sb.append("\",\"VolumeTradedToday\":\"0\",\"LastTradedPrice\":\"0\",\"NetChangeIndicator\":\"-\",\"NetChange\":\"0\",\"NetChangePercentage\":\"0.00\",\"LastTradeQuantity\":\"0\",\"LastTradeTime\":\"0\",\"AverageTradePrice\":\"0\",\"NumberofBuyOrdersQuantity1\":\"0\",\"PriceofBuyOrdersQuantity1\":\"0\",\"TotalBuyQuantity\":\"0\",\"NumberofSellOrdersQuantity6\":\"0\",\"PriceofBuyOrdersQuantity6\":\"0.00\",\"TotalSellQuantity\":\"0\",\"ClosePrice\":\"0\",\"OpenPrice\":\"0\",\"HighPrice\":\"0\",\"LowPrice\":\"0\",\"YearlyLow\":\"0\",\"YearlyHigh\":\"0\",\"ValueTradedToday\":\"0\",\"NumberOfTradesToday\":\"0\",\"UpperCircuit\":\"0\",\"LowerCircuit\":\"0\",\"BuyExchange\":\"0\",\"SellExchange\":\"0\",\"ABSOLUTEDIFF\":\"0\",\"PERCENTAGEDIFF\":\" \",\"UNDERLYINGLTP\":\"0.00\",\"LastUpdateTime\":\"\",\"Symbol\":\"");
            sb.append(symbol);
            sb.append("\",\"Series\":\"EQ\",\"InstrumentType\":\"\",\"OEExpiryDate\":\"0\",\"OEStrikePrice\":\"0.00\",\"OEOptionType\":\"\",\"ISINNumber\":\"");
            sb.append(isin);
            sb.append("\",\"BSEGroup\":\"A\",\"BSESymbol\":\"\",\"BoardLot\":\"1\",\"DaysToExpiry\":\"0.00\",\"Multiplier\":\"\",\"PQFactor\":\"\",\"TradingUnit\":\"\",\"Expirydate\":\"\",\"OpenInterest\":\"3136000\",\"openInterestHigh\":\"\",\"openInterestLow\":\"\",\"SecurityKey\":\"");
            sb.append(id);
            sb.append("^");
            sb.append(exchangeCode);
            sb.append("^1\",\"Filler\":\"\",\"UnderlyingAsset\":\"\",\"SettlementType\":\"\",\"RepoTenure\":\"\",\"SecurityType\":\"\",\"Transferable\":\"\",\"FutureLTP\":\"\",\"BorrowAMT\":\"0.00\",\"BorrowRate\":\"\",\"LendAMT\":\"\",\"LendRATE\":\"\",\"LastTradeRate\":\"\",\"LastTradeAMT\":\"\",\"SYMdata\":\"\",\"SYMdata1\":[\"0\",\"2\",\"1\",\"0\",\"0\",\"\"]}");
            message = sb.toString();
        }
        cursor.close();
        readableDatabase.close();
        return message;
    }

    /**
     * Dispatches on type: EQ delegates to buildEquityMessage, while NSEDER, NSECUR and MCXCOM each
     * read one row from their contracts table, and any other type or a missing row returns "". The
     * SecurityKey suffixes written here, ^2^2, ^2^4 and ^5^3, are the combinations getTickSize
     * maps back to Contracts, NseCurrencyContracts and MCXContracts.
     */
    public String buildQuoteMessage(String id, String type) {
        String message = "";
        if (type.equals("EQ")) {
            return buildEquityMessage(id);
        }
        if (type.equals("NSEDER")) {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            Cursor cursor = readableDatabase.rawQuery("SELECT NCNID,NCNInstrumentName,NCNSymbol,NCNOptionType,NCNStrikePrice,NCNBoardLotQuantity,NCNToken,NCNName,NCNExpiryDate FROM Contracts where NCNID=?", new String[]{id});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                int token = cursor.getInt(cursor.getColumnIndex("NCNToken"));
                double strike = cursor.getDouble(cursor.getColumnIndex("NCNStrikePrice"));
                String contractId = cursor.getString(cursor.getColumnIndex("NCNID"));
                String instrument = cursor.getString(cursor.getColumnIndex("NCNInstrumentName"));
                String symbol = cursor.getString(cursor.getColumnIndex("NCNSymbol"));
                String name = cursor.getString(cursor.getColumnIndex("NCNName"));
                String expiry = cursor.getString(cursor.getColumnIndex("NCNExpiryDate"));
                String optionType = cursor.getString(cursor.getColumnIndex("NCNOptionType"));
                String boardLot = cursor.getString(cursor.getColumnIndex("NCNBoardLotQuantity"));
                StringBuilder sb = new StringBuilder();
                sb.append("{\"MessageType\":\"61\",\"LogTime\":\"\",\"Source\":\"NSE\",\"Market\":\"Equity\",\"TOKEN\":\"");
                sb.append(contractId);
                sb.append("\",\"NSETOKEN\":\"");
                // A token of -1 is written as 0, as in the equity message.
                sb.append(token == -1 ? 0 : token);
                sb.append("\",\"BSETOKEN\":\"0\",\"VolumeTradedToday\":\"0\",\"LastTradedPrice\":\"0\",\"NetChangeIndicator\":\"-\",\"NetChange\":\"0\",\"NetChangePercentage\":\"0.00\",\"LastTradeQuantity\":\"0\",\"LastTradeTime\":\"0\",\"AverageTradePrice\":\"0\",\"NumberofBuyOrdersQuantity1\":\"0\",\"PriceofBuyOrdersQuantity1\":\"0\",\"TotalBuyQuantity\":\"0\",\"NumberofSellOrdersQuantity6\":\"0\",\"PriceofBuyOrdersQuantity6\":\"0.00\",\"TotalSellQuantity\":\"0\",\"ClosePrice\":\"0\",\"OpenPrice\":\"0\",\"HighPrice\":\"0\",\"LowPrice\":\"0\",\"YearlyLow\":\"0\",\"YearlyHigh\":\"0\",\"ValueTradedToday\":\"0\",\"NumberOfTradesToday\":\"0\",\"UpperCircuit\":\"0\",\"LowerCircuit\":\"0\",\"BuyExchange\":\"0\",\"SellExchange\":\"0\",\"ABSOLUTEDIFF\":\"0\",\"PERCENTAGEDIFF\":\" \",\"UNDERLYINGLTP\":\"0.00\",\"LastUpdateTime\":\"\",\"Symbol\":\"");
                sb.append(name);
                sb.append("\",\"Series\":\"EQ\",\"InstrumentType\":\"");
                sb.append(instrument);
                sb.append("\",\"OEExpiryDate\":\"");
                sb.append(expiry);
                sb.append("\",\"OEStrikePrice\":\"");
                // Appending a double uses Java's default number text, so a stored strike of
                // 1750000 becomes "17500.0" here, not the two-decimal form used in display names.
                sb.append(strike / 100.0d);
                sb.append("\",\"OEOptionType\":\"");
                sb.append(optionType);
                sb.append("\",\"ISINNumber\":\"\",\"BSEGroup\":\"A\",\"BSESymbol\":\"");
                sb.append(symbol);
                sb.append("\",\"BoardLot\":\"");
                sb.append(boardLot);
                sb.append("\",\"DaysToExpiry\":\"0.00\",\"Multiplier\":\"\",\"PQFactor\":\"\",\"TradingUnit\":\"\",\"Expirydate\":\"\",\"OpenInterest\":\"3136000\",\"openInterestHigh\":\"\",\"openInterestLow\":\"\",\"SecurityKey\":\"");
                sb.append(contractId);
                sb.append("^2^2\",\"Filler\":\"\",\"UnderlyingAsset\":\"\",\"SettlementType\":\"\",\"RepoTenure\":\"\",\"SecurityType\":\"\",\"Transferable\":\"\",\"FutureLTP\":\"\",\"BorrowAMT\":\"0.00\",\"BorrowRate\":\"\",\"LendAMT\":\"\",\"LendRATE\":\"\",\"LastTradeRate\":\"\",\"LastTradeAMT\":\"\",\"SYMdata\":\"\",\"SYMdata1\":[\"0\",\"2\",\"1\",\"0\",\"0\",\"\"]}");
                message = sb.toString();
            }
            cursor.close();
            readableDatabase.close();
            return message;
        } else if (type.equals("NSECUR")) {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            Cursor cursor = readableDatabase.rawQuery("SELECT NCCID,NCCCONTRACTTOKEN,NCCSYMBOL,NCCOPTIONTYPE,NCCSTRIKEPRICE,NCCINSTRUMENT,NCCEXPIRYDATE,NseName FROM NseCurrencyContracts where NCCID=?", new String[]{id});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                double strike = cursor.getDouble(cursor.getColumnIndex("NCCSTRIKEPRICE"));
                String contractId = cursor.getString(cursor.getColumnIndex("NCCID"));
                String token = cursor.getString(cursor.getColumnIndex("NCCCONTRACTTOKEN"));
                String instrument = cursor.getString(cursor.getColumnIndex("NCCINSTRUMENT"));
                String expiry = cursor.getString(cursor.getColumnIndex("NCCEXPIRYDATE"));
                String symbol = cursor.getString(cursor.getColumnIndex("NCCSYMBOL"));
                String name = cursor.getString(cursor.getColumnIndex("NseName"));
                String optionType = cursor.getString(cursor.getColumnIndex("NCCOPTIONTYPE"));
                StringBuilder sb = new StringBuilder();
                sb.append("{\"MessageType\":\"61\",\"LogTime\":\"\",\"Source\":\"NSE\",\"Market\":\"Equity\",\"TOKEN\":\"");
                sb.append(contractId);
                sb.append("\",\"NSETOKEN\":\"");
                // The one contract token fills both NSETOKEN and BSETOKEN for currency contracts.
                sb.append(token);
                sb.append("\",\"BSETOKEN\":\"");
                sb.append(token);
                sb.append("\",\"VolumeTradedToday\":\"0\",\"LastTradedPrice\":\"0\",\"NetChangeIndicator\":\"-\",\"NetChange\":\"0\",\"NetChangePercentage\":\"0.00\",\"LastTradeQuantity\":\"0\",\"LastTradeTime\":\"0\",\"AverageTradePrice\":\"0\",\"NumberofBuyOrdersQuantity1\":\"0\",\"PriceofBuyOrdersQuantity1\":\"0\",\"TotalBuyQuantity\":\"0\",\"NumberofSellOrdersQuantity6\":\"0\",\"PriceofBuyOrdersQuantity6\":\"0.00\",\"TotalSellQuantity\":\"0\",\"ClosePrice\":\"0\",\"OpenPrice\":\"0\",\"HighPrice\":\"0\",\"LowPrice\":\"0\",\"YearlyLow\":\"0\",\"YearlyHigh\":\"0\",\"ValueTradedToday\":\"0\",\"NumberOfTradesToday\":\"0\",\"UpperCircuit\":\"0\",\"LowerCircuit\":\"0\",\"BuyExchange\":\"0\",\"SellExchange\":\"0\",\"ABSOLUTEDIFF\":\"0\",\"PERCENTAGEDIFF\":\" \",\"UNDERLYINGLTP\":\"0.00\",\"LastUpdateTime\":\"\",\"Symbol\":\"");
                sb.append(name);
                sb.append("\",\"Series\":\"EQ\",\"InstrumentType\":\"");
                sb.append(instrument);
                sb.append("\",\"OEExpiryDate\":\"");
                sb.append(expiry);
                sb.append("\",\"OEStrikePrice\":\"");
                // Currency strikes use the 10000 divisor, as in applyCursorNames, so 825000
                // becomes 82.5.
                sb.append(strike / 10000.0d);
                sb.append("\",\"OEOptionType\":\"");
                sb.append(optionType);
                sb.append("\",\"ISINNumber\":\"\",\"BSEGroup\":\"A\",\"BSESymbol\":\"");
                sb.append(symbol);
                sb.append("\",\"BoardLot\":\"1\",\"DaysToExpiry\":\"0.00\",\"Multiplier\":\"\",\"PQFactor\":\"\",\"TradingUnit\":\"\",\"Expirydate\":\"\",\"OpenInterest\":\"3136000\",\"openInterestHigh\":\"\",\"openInterestLow\":\"\",\"SecurityKey\":\"");
                sb.append(contractId);
                sb.append("^2^4\",\"Filler\":\"\",\"UnderlyingAsset\":\"\",\"SettlementType\":\"\",\"RepoTenure\":\"\",\"SecurityType\":\"\",\"Transferable\":\"\",\"FutureLTP\":\"\",\"BorrowAMT\":\"0.00\",\"BorrowRate\":\"\",\"LendAMT\":\"\",\"LendRATE\":\"\",\"LastTradeRate\":\"\",\"LastTradeAMT\":\"\",\"SYMdata\":\"\",\"SYMdata1\":[\"0\",\"2\",\"1\",\"0\",\"0\",\"\"]}");
                message = sb.toString();
            }
            cursor.close();
            readableDatabase.close();
            return message;
        } else if (type.equals("MCXCOM")) {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            Cursor cursor = readableDatabase.rawQuery("SELECT MCID,MCStrikePrice,MCInstrumentName,MCExpiryDate,MCContractCode,McxName,MCExpiryDate,MCOptionType FROM MCXContracts where MCID=?", new String[]{id});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                double strike = cursor.getDouble(cursor.getColumnIndex("MCStrikePrice"));
                String contractId = cursor.getString(cursor.getColumnIndex("MCID"));
                String instrument = cursor.getString(cursor.getColumnIndex("MCInstrumentName"));
                String expiry = cursor.getString(cursor.getColumnIndex("MCExpiryDate"));
                String contractCode = cursor.getString(cursor.getColumnIndex("MCContractCode"));
                String name = cursor.getString(cursor.getColumnIndex("McxName"));
                String optionType = cursor.getString(cursor.getColumnIndex("MCOptionType"));
                StringBuilder sb = new StringBuilder();
                // MCX messages leave NSETOKEN empty and BSETOKEN 0, and put the contract code in
                // the BSESymbol field.
                sb.append("{\"MessageType\":\"61\",\"LogTime\":\"\",\"Source\":\"MCX\",\"Market\":\"Equity\",\"TOKEN\":\"");
                sb.append(contractId);
                sb.append("\",\"NSETOKEN\":\"\",\"BSETOKEN\":\"0\",\"VolumeTradedToday\":\"0\",\"LastTradedPrice\":\"0\",\"NetChangeIndicator\":\"-\",\"NetChange\":\"0\",\"NetChangePercentage\":\"0.00\",\"LastTradeQuantity\":\"0\",\"LastTradeTime\":\"0\",\"AverageTradePrice\":\"0\",\"NumberofBuyOrdersQuantity1\":\"0\",\"PriceofBuyOrdersQuantity1\":\"0\",\"TotalBuyQuantity\":\"0\",\"NumberofSellOrdersQuantity6\":\"0\",\"PriceofBuyOrdersQuantity6\":\"0.00\",\"TotalSellQuantity\":\"0\",\"ClosePrice\":\"0\",\"OpenPrice\":\"0\",\"HighPrice\":\"0\",\"LowPrice\":\"0\",\"YearlyLow\":\"0\",\"YearlyHigh\":\"0\",\"ValueTradedToday\":\"0\",\"NumberOfTradesToday\":\"0\",\"UpperCircuit\":\"0\",\"LowerCircuit\":\"0\",\"BuyExchange\":\"0\",\"SellExchange\":\"0\",\"ABSOLUTEDIFF\":\"0\",\"PERCENTAGEDIFF\":\" \",\"UNDERLYINGLTP\":\"0.00\",\"LastUpdateTime\":\"\",\"Symbol\":\"");
                sb.append(name);
                sb.append("\",\"Series\":\"EQ\",\"InstrumentType\":\"");
                sb.append(instrument);
                sb.append("\",\"OEExpiryDate\":\"");
                sb.append(expiry);
                sb.append("\",\"OEStrikePrice\":\"");
                sb.append(strike / 100.0d);
                sb.append("\",\"OEOptionType\":\"");
                sb.append(optionType);
                sb.append("\",\"ISINNumber\":\"\",\"BSEGroup\":\"A\",\"BSESymbol\":\"");
                sb.append(contractCode);
                sb.append("\",\"BoardLot\":\"1\",\"DaysToExpiry\":\"0.00\",\"Multiplier\":\"\",\"PQFactor\":\"\",\"TradingUnit\":\"\",\"Expirydate\":\"\",\"OpenInterest\":\"3136000\",\"openInterestHigh\":\"\",\"openInterestLow\":\"\",\"SecurityKey\":\"");
                sb.append(contractId);
                sb.append("^5^3\",\"Filler\":\"\",\"UnderlyingAsset\":\"\",\"SettlementType\":\"\",\"RepoTenure\":\"\",\"SecurityType\":\"\",\"Transferable\":\"\",\"FutureLTP\":\"\",\"BorrowAMT\":\"0.00\",\"BorrowRate\":\"\",\"LendAMT\":\"\",\"LendRATE\":\"\",\"LastTradeRate\":\"\",\"LastTradeAMT\":\"\",\"SYMdata\":\"\",\"SYMdata1\":[\"0\",\"2\",\"1\",\"0\",\"0\",\"\"]}");
                message = sb.toString();
            }
            cursor.close();
            readableDatabase.close();
        }
        return message;
    }

    /**
     * Splits the key into id, exchange and segment, then picks the table and tick-size column from
     * them. Segment 1 is tested first, so such a key always reads Securities and only then looks
     * at the exchange; apart from that, exchange 5 reads MCXContracts whatever its segment.
     * Example: "77^2^4" reads NCCTICKSIZE from NseCurrencyContracts for NCCID 77. A key with fewer
     * than three parts throws before any query runs, and a missing row returns "".
     */
    public String getTickSize(String securityKey) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        // Key layout: id^exchange^segment
        String[] parts = securityKey.split("\\^");
        String query;
        String column;
        // Only the id is bound; the other two parts just choose the query.
        String[] args = new String[]{parts[0]};
        if (parts[2].equals("1")) {
            if (parts[1].equals("2")) {
                query = "SELECT * FROM Securities where SCID=?";
                column = "NSCTickSize";
            } else {
                query = "SELECT * FROM Securities where SCID=?";
                column = "BSCTickSize";
            }
        } else if (parts[1].equals("2") && (parts[2].equals("2") || parts[2].equals("3"))) {
            query = "SELECT * FROM Contracts where NCNID=?";
            column = "NCNTickSize";
        } else if (parts[1].equals("2") && parts[2].equals("4")) {
            query = "SELECT * FROM NseCurrencyContracts where NCCID=?";
            column = "NCCTICKSIZE";
        } else if (parts[1].equals("5")) {
            query = "SELECT * FROM MCXContracts where MCID=?";
            column = "MCPriceTick";
        } else {
            query = "";
            column = "";
            args = null;
        }
        Cursor cursor = readableDatabase.rawQuery(query, args);
        cursor.moveToFirst();
        String tickSize = cursor.getCount() > 0 ? cursor.getString(cursor.getColumnIndex(column)) : "";
        cursor.close();
        readableDatabase.close();
        return tickSize;
    }

    /**
     * Returns {"expiry": distinct display expiries, "SCID": the NSE equity id for the symbol or
     * "", "res": contract rows in appendResults form} for unexpired contracts of one symbol.
     * Segment EQ or DR reads Contracts, CUR reads NseCurrencyContracts and COM reads MCXContracts.
     * The symbol is bound to LIKE, so % and _ in it act as wildcards, and SQLite's default LIKE
     * ignores ASCII case.
     */
    public JSONObject getSymbolContracts(String symbol, String segment) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        // Current time in seconds since 1 January 1980
        long now = (System.currentTimeMillis() / 1000) - 315532800;
        JSONArray expiries = new JSONArray();
        String[] labelColumns = new String[0];
        String[] dataColumns = new String[0];
        String contractsQuery = "";
        String[] contractsArgs = null;
        String type = "";
        Cursor cursor = null;
        if (segment.equals("EQ") || segment.equals("DR")) {
            // The expiry cut-off is concatenated as a number while the symbol is bound; rows
            // expiring at or before now are left out.
            cursor = readableDatabase.rawQuery("select * from Contracts where NCNSymbol like ? AND NCNExpiryDate>" + now, new String[]{symbol});
            if (cursor.getCount() > 0) {
                try {
                    // Adds each distinct display expiry to expiries, which becomes the result's
                    // expiry array, and returns the same values for the IN list.
                    JSONArray distinctExpiries = collectDistinct(cursor, "DisplayExpiryDate", expiries);
                    StringBuilder sb = new StringBuilder();
                    sb.append("SELECT * FROM Contracts where  NCNSymbol LIKE ?");
                    sb.append(" AND NCNExpiryDate>");
                    sb.append(now);
                    sb.append(" AND DisplayExpiryDate IN ");
                    // The symbol becomes argument 0 for the LIKE ?, followed by one argument per
                    // expiry. Because the expiries come from the rows just read with the same
                    // symbol and cut-off, this second query returns those rows again, minus any
                    // with a null display expiry, now ordered by strike.
                    contractsArgs = appendInList(sb, symbol, distinctExpiries);
                    sb.append(" order by NCNStrikePrice ");
                    contractsQuery = sb.toString();
                    labelColumns = new String[]{"NCNID", "NCNName"};
                    dataColumns = new String[]{"NCNID", "NCNToken", "NCNInstrumentName", "NCNSymbol", "NCNStrikePrice", "NCNOptionType", "NCNBoardLotQuantity", "NCNTickSize", "NCNName", "NCNSCID", "NCNExpiryDate", "DisplayExpiryDate"};
                } catch (Exception e) {
                    contractsQuery = "";
                    contractsArgs = null;
                }
            }
            // type is the label appendResults stamps on each row, and its CUR or COM part picks
            // how that method builds the label.
            type = "NSEDER";
        }
        if (segment.equals("CUR")) {
            cursor = readableDatabase.rawQuery("select * from NseCurrencyContracts where NCCSYMBOL like ? AND NCCEXPIRYDATE>" + now, new String[]{symbol});
            if (cursor.getCount() > 0) {
                try {
                    JSONArray distinctExpiries = collectDistinct(cursor, "NCCDISPLAYEXPIRYDATE", expiries);
                    StringBuilder sb = new StringBuilder();
                    sb.append("SELECT * FROM NseCurrencyContracts where  NCCSYMBOL LIKE ?");
                    sb.append(" AND NCCEXPIRYDATE>");
                    sb.append(now);
                    sb.append(" AND NCCDISPLAYEXPIRYDATE IN ");
                    contractsArgs = appendInList(sb, symbol, distinctExpiries);
                    sb.append(" order by NCCSTRIKEPRICE ");
                    contractsQuery = sb.toString();
                    labelColumns = new String[]{"NCCID", "NCCSYMBOL", "NseName"};
                    dataColumns = new String[]{"NCCID", "NCCCONTRACTTOKEN", "NCCINSTRUMENT", "NCCSYMBOL", "NCCSTRIKEPRICE", "NCCOPTIONTYPE", "NCCBOARDLOTQTY", "NCCTICKSIZE", "NseName", "NCCEXPIRYDATE", "NCCDISPLAYEXPIRYDATE"};
                } catch (Exception e) {
                }
            }
            type = "NSECUR";
        }
        if (segment.equals("COM")) {
            cursor = readableDatabase.rawQuery("select * from MCXContracts where MCContractCode like ? AND MCExpiryDate>" + now, new String[]{symbol});
            if (cursor.getCount() > 0) {
                try {
                    JSONArray distinctExpiries = collectDistinct(cursor, "MCDisplayExpiryDate", expiries);
                    StringBuilder sb = new StringBuilder();
                    sb.append("SELECT * FROM MCXContracts where MCContractCode LIKE ?");
                    sb.append(" AND MCExpiryDate>");
                    sb.append(now);
                    sb.append(" AND MCDisplayExpiryDate IN ");
                    contractsArgs = appendInList(sb, symbol, distinctExpiries);
                    sb.append(" order by MCStrikePrice ");
                    contractsQuery = sb.toString();
                    labelColumns = new String[]{"MCID", "MCContractCode"};
                    dataColumns = new String[]{"MCID", "MCToken", "MCInstrumentName", "MCContractCode", "MCStrikePrice", "MCOptionType", "MCBoardLot", "MCPriceTick", "McxName", "MCExpiryDate", "MCDisplayExpiryDate"};
                } catch (Exception e) {
                }
            }
            type = "MCXCOM";
        }
        cursor.close();
        // Looks up the equity row with exactly this symbol, listed on NSE (NSCToken not -1) and in
        // the EQ series; only the first match is used and "" means none.
        Cursor securityCursor = readableDatabase.rawQuery("SELECT SCID FROM Securities  where  SCSymbol=? AND NSCToken!='-1' AND SCSeries='EQ'", new String[]{symbol});
        securityCursor.moveToFirst();
        String scId = securityCursor.getCount() > 0 ? securityCursor.getString(securityCursor.getColumnIndex("SCID")) : "";
        securityCursor.close();
        // "SELECT NULL WHERE 0" yields a cursor with no rows, so appendResults runs the same way
        // whether or not a contracts query was built and simply adds nothing.
        Cursor contractsCursor = readableDatabase.rawQuery(contractsQuery.isEmpty() ? "SELECT NULL WHERE 0" : contractsQuery, contractsQuery.isEmpty() ? null : contractsArgs);
        JSONObject result = new JSONObject();
        try {
            result.put("expiry", expiries);
            result.put("SCID", scId);
            JSONArray contracts = new JSONArray();
            appendResults(contractsCursor, labelColumns, dataColumns, type, contracts);
            result.put("res", contracts);
        } catch (JSONException e) {
        }
        contractsCursor.close();
        readableDatabase.close();
        System.out.println(result.toString());
        return result;
    }

    /**
     * Looks for a Securities row with the same ISIN as the scrip's SCID whose code on the scrip's
     * exchange is -1 (BSCScripCode for BSE, NSCToken otherwise). On a hit it rewrites the scrip's
     * token, both exchange codes and exchangeCode ("2" for BSE, "1" otherwise) from the first such
     * row and returns true; with no hit the scrip is left unchanged and false is returned.
     */
    public boolean resolveSecurity(Scrip scrip) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT SCID,BSCScripCode,NSCToken FROM Securities where ISIN=(SELECT ISIN FROM Securities where SCID=?");
        sb.append(") and ");
        // Only this exchange-dependent condition is concatenated; the SCID is bound to the inner
        // query's ?.
        sb.append(scrip.exchange.equals("BSE") ? "BSCScripCode='-1'" : "NSCToken='-1'");
        Cursor cursor = readableDatabase.rawQuery(sb.toString(), new String[]{scrip.token});
        cursor.moveToFirst();
        int count = cursor.getCount();
        if (count > 0) {
            scrip.token = cursor.getString(cursor.getColumnIndex("SCID"));
            scrip.bseToken = cursor.getString(cursor.getColumnIndex("BSCScripCode"));
            scrip.nseToken = cursor.getString(cursor.getColumnIndex("NSCToken"));
            scrip.exchangeCode = scrip.exchange.equals("BSE") ? "2" : "1";
        }
        cursor.close();
        readableDatabase.close();
        return count > 0;
    }

    // Largest number among the words, or 0 unless the maximum was raised more than once
    public int maxNumericValue(String[] words) {
        // Words that do not parse count as -1 and never raise the maximum, nor do zero or negative
        // numbers. ["NIFTY", "25", "17500"] raises twice and returns 17500; ["NIFTY", "25"] raises
        // once and returns 0; ["17500", "25"] also returns 0 because 25 never beats 17500, so word
        // order matters.
        int increases = 0;
        int max = 0;
        for (int index = 0; index < words.length; index++) {
            String word = words[index];
            int value = -1;
            try {
                value = Integer.parseInt(word);
            } catch (Exception e) {
            }
            if (value > max) {
                increases++;
                max = value;
            }
        }
        return increases > 1 ? max : 0;
    }

    // Returns the number when it is a month number from 1 to 12, else -1
    public int parseMonth(String text) {
        // Integer.parseInt accepts a leading zero or plus sign, so "07" gives 7 and "+3" gives 3,
        // while "0", "13" and non-numbers give -1.
        int month = -1;
        try {
            int value = Integer.parseInt(text);
            if (value > 0 && value <= 12) {
                month = value;
            }
        } catch (Exception e) {
        }
        return month;
    }

    /**
     * Turns a free-text query into SQL filters and returns up to 100 matches from Securities,
     * Contracts, NseCurrencyContracts and MCXContracts, in that order, each row in appendResults
     * form. Every word is classed as an exchange, a contract type, an option type, a month, a
     * number or free text, and each class adds a fragment to the filter strings of the tables it
     * concerns; the seen flags make most classes apply only once. An exchange word also limits
     * which tables are queried at all, and each later query's LIMIT is 100 minus the rows already
     * collected.
     */
    public JSONArray searchSecurities(String searchText) {
        // Words are upper-cased so they compare with the upper-case exchange and type lists, and
        // each single quote is doubled so a word can sit inside the single-quoted SQL literals
        // built below; splitting on one space means two spaces in a row produce an empty word.
        String[] words = searchText.toUpperCase().replace("'", "''").split(" ");
        List<String> exchanges = Arrays.asList("BSE", "NSE", "MCX");
        List<String> contractTypes = Arrays.asList("STK", "IDX", "CUR", "COM", "FUT", "OPT", "UND", "INDEX", "IRC");
        List<String> optionTypes = Arrays.asList("CE", "PE");
        List<String> shortMonths = Arrays.asList(ServerConfig.monthShortNames);
        List<String> longMonths = Arrays.asList(ServerConfig.monthLongNames);
        SQLiteDatabase readableDatabase = getReadableDatabase();
        // Current time in seconds since 1 January 1980
        long now = System.currentTimeMillis() / 1000L - 315532800L;
        // [0] exchange, [1] contract type, [2] option type, [4] expiry day, [5] strike price, [6] name filter
        boolean[] seen = {false, false, false, false, false, false, false};
        String contractFilter = "";
        boolean skipEquity = false;
        boolean monthMatched = false;
        boolean previousWasWord = false;
        boolean filterApplied = false;
        String securitiesFilter = "";
        String exchangeFilter = "";
        String currencyFilter = "";
        String mcxFilter = "";
        String mcxNameFilter = "";
        String currencyNameFilter = "";
        String exchange = "";
        String contractNameFilter = "";
        for (int index = 0; index < words.length; index++) {
            String word = words[index];
            // Conditions join with AND by default; the text branches switch to OR when the
            // previous word was not free text, so separate terms widen the Securities match while
            // adjacent free words narrow it.
            String connector = "AND";
            if (exchanges.contains(word)) {
                if (!seen[0]) {
                    seen[0] = true;
                    exchange = word;
                    // A lone exchange word is searched as a symbol or company name rather than as
                    // an exchange, so the query "NSE" still finds securities by name; with more
                    // words it restricts Exchange, while still letting company names containing
                    // the word through.
                    if (words.length == 1) {
                        exchangeFilter = prefixClause(exchangeFilter, "AND") + " (SCSymbol LIKE '" + word + "' OR SCCompanyName LIKE '%" + word + "%') ";
                    } else {
                        exchangeFilter = prefixClause(exchangeFilter, "AND") + "(Exchange='" + word + "' OR SCCompanyName LIKE '%" + word + "%') ";
                    }
                    // The contract tables get a plain Exchange condition, and exchange is kept to
                    // decide later which tables are queried: BSE or NSE allows Securities, NSE
                    // allows the two NSE contract tables, and MCX allows only MCXContracts.
                    contractFilter = prefixClause(contractFilter, "AND") + " Exchange='" + word + "' ";
                    currencyFilter = prefixClause(currencyFilter, "AND") + " Exchange='" + word + "' ";
                    mcxFilter = prefixClause(mcxFilter, "AND") + " Exchange='" + word + "' ";
                }
                previousWasWord = false;
            } else if (contractTypes.contains(word)) {
                if (!seen[1]) {
                    seen[1] = true;
                    if (!skipEquity) {
                        // In a multi-word query a contract type rules out plain securities, so
                        // "RELIANCE FUT" skips the Securities query, while a lone "FUT" leaves
                        // this flag unset.
                        skipEquity = words.length > 1;
                    }
                    contractFilter = prefixClause(contractFilter, "AND") + " (Contract='" + word + "' OR ContractTime='" + word + "') ";
                    currencyFilter = prefixClause(currencyFilter, "AND") + " (Contract='" + word + "' OR ContractTime='" + word + "') ";
                    String mcxContract;
                    // MCX uses its own contract names: COM stays COM, FUT becomes FUTCOM, OPT
                    // becomes OPTCOM, and other types add no MCX condition.
                    if (word.equals("COM")) {
                        mcxContract = "COM";
                    } else if (word.equals("FUT")) {
                        mcxContract = "FUTCOM";
                    } else if (word.equals("OPT")) {
                        mcxContract = "OPTCOM";
                    } else {
                        mcxContract = "";
                    }
                    if (!mcxContract.isEmpty()) {
                        mcxFilter = prefixClause(mcxFilter, "AND") + " (Contract='" + mcxContract + "' OR ContractTime='" + mcxContract + "' OR MCInstrumentName='" + mcxContract + "') ";
                    }
                    if (!previousWasWord) {
                        connector = "OR";
                    }
                    // After a free-text word the type word may match anywhere in the name through
                    // a leading %; otherwise it must start the symbol, the company name or a later
                    // word of the company name.
                    String wildcard = previousWasWord ? "%" : "";
                    securitiesFilter = prefixClause(securitiesFilter, connector) + " (SCSymbol like '" + wildcard + word + "%' OR SCCompanyName like '" + wildcard + word + "%' OR SCCompanyName like '% " + wildcard + word + "%') ";
                    // Clearing exchangeFilter drops the exchange restriction on Securities once a
                    // contract, number or option word appears.
                    exchangeFilter = "";
                    filterApplied = true;
                }
            } else if (!optionTypes.contains(word)) {
                // A word is month-like when it is in either month-name list or is a number from 1
                // to 12; only the first month-like word takes this branch, and later ones are
                // handled as numbers or free text.
                boolean isMonth = shortMonths.contains(word) || longMonths.contains(word) || parseMonth(word) != -1;
                if (isMonth && !monthMatched) {
                    boolean numeric = false;
                    try {
                        Integer.parseInt(word);
                        numeric = true;
                    } catch (Exception e) {
                    }
                    if (numeric) {
                        int month = parseMonth(word);
                        // Finds the first month-like word anywhere in the query; the current word
                        // is itself month-like, so the search stops at or before it.
                        int monthWordIndex = -1;
                        for (int position = 0; position < words.length; position++) {
                            if (shortMonths.contains(words[position]) || longMonths.contains(words[position]) || parseMonth(words[position]) != -1) {
                                monthWordIndex = position;
                                break;
                            }
                        }
                        if (month > 0 && monthWordIndex != -1) {
                            // Example: for "NIFTY 6 CE" maxNumericValue returns 0, so 6 may also
                            // be a strike and seen[5] is set; for "NIFTY 6 17500" it returns
                            // 17500, so 6 gets only expiry conditions and 17500 is later taken as
                            // the strike. A strike already chosen forces 1 here, which suppresses
                            // the strike alternative.
                            int strikeCandidate = maxNumericValue(words);
                            if (seen[5]) {
                                strikeCandidate = 1;
                            }
                            if (strikeCandidate == 0) {
                                seen[5] = true;
                            }
                            boolean laterMonth = false;
                            for (int next = index + 1; next < words.length; next++) {
                                if (parseMonth(words[next]) > 0) {
                                    laterMonth = true;
                                    break;
                                }
                            }
                            // Without a later month number this number may also be the expiry day
                            boolean matchDay = !laterMonth;
                            // Month numbers map to the short-name list by position, so 6 uses its
                            // sixth entry, and the expiry must then start with that name.
                            String monthName = shortMonths.get(month - 1);
                            // With strikeCandidate 0 and no later month number the fragment reads
                            // (expiry starts with the month name OR strike starts with the word OR
                            // expiry contains the word).
                            contractFilter = prefixClause(contractFilter, "AND") + " (DisplayExpiryDate like '" + monthName + "%'"
                                    + (strikeCandidate == 0 ? " OR NCNStrikePrice like '" + word + "%'" : "")
                                    + (matchDay ? " OR DisplayExpiryDate like '%" + word + "%'" : "") + ") ";
                            currencyFilter = prefixClause(currencyFilter, "AND") + " (NCCDISPLAYEXPIRYDATE like '" + monthName + "%'"
                                    + (strikeCandidate == 0 ? " OR NCCSTRIKEPRICE like '" + word + "%'" : "")
                                    + (matchDay ? " OR NCCDISPLAYEXPIRYDATE like '%" + word + "%'" : "") + ") ";
                            mcxFilter = prefixClause(mcxFilter, "AND") + " (MCDisplayExpiryDate like '" + monthName + "%'"
                                    + (strikeCandidate == 0 ? " OR MCStrikePrice like '" + word + "%'" : "")
                                    + (matchDay ? " OR MCDisplayExpiryDate like '%" + word + "%'" : "") + ") ";
                            monthMatched = true;
                        } else {
                            contractFilter = prefixClause(contractFilter, "AND") + " ("
                                    + (month > 0 ? " (DisplayExpiryDate like '%" + word + "%' OR" : "")
                                    + " NCNStrikePrice like '" + word + "%') ";
                            currencyFilter = prefixClause(currencyFilter, "AND") + " ("
                                    + (month > 0 ? " (NCCDISPLAYEXPIRYDATE like '%" + word + "%' OR" : "")
                                    + " NCCSTRIKEPRICE like '" + word + "%') ";
                            mcxFilter = prefixClause(mcxFilter, "AND") + " ("
                                    + (month > 0 ? " (MCDisplayExpiryDate like '%" + word + "%' OR" : "")
                                    + " MCStrikePrice like '" + word + "%') ";
                            if (month > 0) {
                                seen[4] = true;
                            }
                            seen[5] = true;
                        }
                    } else {
                        // Long month names are looked up only when the short list has no match,
                        // and the position found is used in the short list, which needs both lists
                        // to hold the months in the same order.
                        int monthIndex = shortMonths.indexOf(word);
                        if (monthIndex == -1) {
                            monthIndex = longMonths.indexOf(word);
                        }
                        contractFilter = prefixClause(contractFilter, "AND") + " (DisplayExpiryDate like '" + shortMonths.get(monthIndex) + "%') ";
                        currencyFilter = prefixClause(currencyFilter, "AND") + " (NCCDISPLAYEXPIRYDATE like '" + shortMonths.get(monthIndex) + "%') ";
                        mcxFilter = prefixClause(mcxFilter, "AND") + " (MCDisplayExpiryDate like '" + shortMonths.get(monthIndex) + "%') ";
                        monthMatched = true;
                    }
                } else {
                    boolean numeric = false;
                    try {
                        Integer.parseInt(word);
                        numeric = true;
                    } catch (Exception e) {
                    }
                    // Every free word adds a name condition for Securities, but only the first one
                    // adds the symbol-and-name condition to the three contract tables. The
                    // continue skips the flag updates at the end of this branch, so free words
                    // never set skipEquity or clear the exchange filter. Example: "TATA MOTORS"
                    // builds (SCSymbol like 'TATA%' ...) AND (SCSymbol like '%MOTORS%' ...),
                    // because the second word follows a free word.
                    if (!numeric) {
                        if (!previousWasWord) {
                            connector = "OR";
                        }
                        String wildcard = previousWasWord ? "%" : "";
                        securitiesFilter = prefixClause(securitiesFilter, connector) + " (SCSymbol like '" + wildcard + word + "%' OR SCCompanyName like '" + wildcard + word + "%' OR SCCompanyName like '% " + wildcard + word + "%') ";
                        if (!seen[6]) {
                            seen[6] = true;
                            contractNameFilter = prefixClause(contractNameFilter, "OR") + " (NCNSymbol like '%" + word + "%' AND NCNName like '%" + word + "%') ";
                            currencyNameFilter = prefixClause(currencyNameFilter, "OR") + " (NseName like '%" + word + "%' AND NCCSYMBOL like '%" + word + "%') ";
                            mcxNameFilter = prefixClause(mcxNameFilter, "OR") + " (MCContractCode like '%" + word + "%' AND McxName like '%" + word + "%') ";
                        }
                        previousWasWord = true;
                        continue;
                    }
                    // A one- or two-digit number, while no day has been taken, becomes an
                    // expiry-day condition, with the same strike alternative as a month number
                    // when maxNumericValue gives 0.
                    if (!seen[4] && word.length() <= 2) {
                        int day = -1;
                        try {
                            day = Integer.parseInt(word);
                        } catch (Exception e) {
                        }
                        if (day < 32) {
                            int strikeCandidate = maxNumericValue(words);
                            if (seen[5]) {
                                strikeCandidate = 1;
                            }
                            if (strikeCandidate == 0) {
                                seen[5] = true;
                            }
                            contractFilter = prefixClause(contractFilter, "AND") + " (DisplayExpiryDate like '%" + word + "%'"
                                    + (strikeCandidate == 0 ? " OR NCNStrikePrice like '" + word + "%'" : "") + ") ";
                            currencyFilter = prefixClause(currencyFilter, "AND") + " (NCCDISPLAYEXPIRYDATE like '%" + word + "%'"
                                    + (strikeCandidate == 0 ? " OR NCCSTRIKEPRICE like '" + word + "%'" : "") + ") ";
                            mcxFilter = prefixClause(mcxFilter, "AND") + " (MCDisplayExpiryDate like '%" + word + "%'"
                                    + (strikeCandidate == 0 ? " OR MCStrikePrice like '" + word + "%'" : "") + ") ";
                            seen[4] = true;
                        }
                    }
                    // A number not already used as the strike sets it: the largest number in the
                    // query when maxNumericValue finds one, else this word itself. In "NIFTY
                    // 17500" maxNumericValue gives 0, so 17500 matches strikes starting with
                    // 17500.
                    if (!seen[5]) {
                        int strike = maxNumericValue(words);
                        if (strike == 0) {
                            strike = Integer.parseInt(word);
                        }
                        contractFilter = prefixClause(contractFilter, "AND") + " (NCNStrikePrice like '" + strike + "%') ";
                        currencyFilter = prefixClause(currencyFilter, "AND") + " (NCCSTRIKEPRICE like '" + strike + "%') ";
                        mcxFilter = prefixClause(mcxFilter, "AND") + " (MCStrikePrice like '" + strike + "%') ";
                        seen[5] = true;
                    }
                }
                // Reaching here means a month, day or strike word was seen, so plain securities
                // are no longer searched and the exchange restriction on Securities is dropped.
                skipEquity = true;
                previousWasWord = false;
                exchangeFilter = "";
                filterApplied = true;
            } else if (!seen[2]) {
                seen[2] = true;
                if (!skipEquity) {
                    skipEquity = words.length > 1;
                }
                contractFilter = prefixClause(contractFilter, "AND") + " (NCNOptionType='" + word + "') ";
                currencyFilter = prefixClause(currencyFilter, "AND") + " (NCCOptionType='" + word + "') ";
                mcxFilter = prefixClause(mcxFilter, "AND") + " (MCOptionType='" + word + "') ";
                securitiesFilter = prefixClause(securitiesFilter, "OR") + " (SCSymbol like '" + word + "%' OR SCCompanyName like '" + word + "%') ";
                exchangeFilter = "";
                filterApplied = true;
            }
        }
        String securitiesQueryFilter;
        if (exchangeFilter.isEmpty()) {
            securitiesQueryFilter = securitiesFilter;
        } else {
            // exchangeFilter survives only when no contract, number or option word followed the
            // exchange word, and it is then AND-ed to the text filter.
            securitiesQueryFilter = prefixClause(securitiesFilter, "AND") + exchangeFilter;
        }
        if (!contractFilter.isEmpty()) {
            // Contract conditions are AND-ed after the name condition, giving for example
            // (NCNSymbol like '%NIFTY%' AND NCNName like '%NIFTY%') AND (NCNOptionType='CE'); with
            // no name word, prefixClause returns empty and the contract conditions stand alone.
            contractNameFilter = prefixClause(contractNameFilter, "AND") + contractFilter;
        }
        if (!currencyFilter.isEmpty()) {
            currencyNameFilter = prefixClause(currencyNameFilter, "AND") + currencyFilter;
        }
        String mcxQueryFilter = !mcxFilter.isEmpty() ? prefixClause(mcxNameFilter, "AND") + mcxFilter : mcxNameFilter;
        String[] labelColumns = new String[0];
        String[] dataColumns = new String[0];
        JSONArray results = new JSONArray();
        Cursor cursor;
        String type;
        // Securities are searched only when there is a filter, when any contract, number or option
        // word came with a text condition too, when nothing set skipEquity, and when the exchange
        // is blank, BSE or NSE. ORDER BY Exchange DESC sorts on the Exchange text in descending
        // order.
        if (!securitiesQueryFilter.isEmpty() && (!filterApplied || !securitiesFilter.isEmpty()) && !skipEquity
                && (exchange.isEmpty() || (exchange.equals("BSE") || exchange.equals("NSE")))) {
            cursor = readableDatabase.rawQuery("SELECT SCID,SCSymbol,SCSeries,SCCompanyName,BSCScripCode,NSCToken,BSCBoardLot,BSCTickSize,NSCTickSize,ISIN FROM Securities "
                    + "WHERE " + securitiesQueryFilter + "  ORDER BY Exchange DESC LIMIT 100", null);
            labelColumns = new String[]{"SCID", "SCSymbol", "NSCToken"};
            dataColumns = new String[]{"SCID", "SCSymbol", "SCSeries", "SCCompanyName", "BSCScripCode", "NSCToken",
                    "BSCBoardLot", "BSCTickSize", "NSCTickSize", "ISIN"};
            type = "EQ";
        } else {
            cursor = null;
            type = "";
        }
        if (!type.isEmpty()) {
            appendResults(cursor, labelColumns, dataColumns, type, results);
        }
        if (!contractNameFilter.isEmpty() && (exchange.isEmpty() || exchange.equals("NSE"))) {
            // The previous cursor is closed only now, after appendResults has copied its rows into
            // results.
            if (cursor != null) {
                cursor.close();
            }
            cursor = readableDatabase.rawQuery("SELECT NCNID,NCNToken,NCNName,NCNInstrumentName,NCNSymbol,NCNStrikePrice,NCNOptionType,NCNBoardLotQuantity,NCNTickSize,NCNSCID,NCNExpiryDate,DisplayExpiryDate FROM Contracts where NCNExpiryDate>"
                    + now + " and " + contractNameFilter + " LIMIT " + (100 - results.length()), null);
            labelColumns = new String[]{"NCNID", "NCNName"};
            dataColumns = new String[]{"NCNID", "NCNToken", "NCNInstrumentName", "NCNSymbol", "NCNStrikePrice", "NCNOptionType",
                    "NCNBoardLotQuantity", "NCNTickSize", "NCNName", "NCNSCID", "NCNExpiryDate", "DisplayExpiryDate"};
            type = "NSEDER";
        } else {
            type = "";
        }
        if (!type.isEmpty()) {
            appendResults(cursor, labelColumns, dataColumns, type, results);
        }
        if (!currencyNameFilter.isEmpty() && (exchange.isEmpty() || exchange.equals("NSE"))) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = readableDatabase.rawQuery("SELECT NCCID,NCCSYMBOL,NseName,NCCCONTRACTTOKEN,NCCINSTRUMENT,NCCSTRIKEPRICE,NCCOPTIONTYPE,NCCBOARDLOTQTY, NCCTICKSIZE,NCCEXPIRYDATE,NCCDISPLAYEXPIRYDATE FROM NseCurrencyContracts where NCCEXPIRYDATE>"
                    + now + " and " + currencyNameFilter + " LIMIT " + (100 - results.length()), null);
            labelColumns = new String[]{"NCCID", "NCCSYMBOL", "NseName"};
            dataColumns = new String[]{"NCCID", "NCCCONTRACTTOKEN", "NCCINSTRUMENT", "NCCSYMBOL", "NCCSTRIKEPRICE",
                    "NCCOPTIONTYPE", "NCCBOARDLOTQTY", "NCCTICKSIZE", "NseName", "NCCEXPIRYDATE",
                    "NCCDISPLAYEXPIRYDATE"};
            type = "NSECUR";
        } else {
            type = "";
        }
        if (!type.isEmpty()) {
            appendResults(cursor, labelColumns, dataColumns, type, results);
        }
        if (!mcxQueryFilter.isEmpty() && (exchange.isEmpty() || exchange.equals("MCX"))) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = readableDatabase.rawQuery("SELECT MCID,MCToken,MCInstrumentName,MCContractCode,MCStrikePrice,MCOptionType,MCBoardLot,MCPriceTick,McxName,MCExpiryDate,MCDisplayExpiryDate FROM MCXContracts where MCExpiryDate>"
                    + now + " and " + mcxQueryFilter + " LIMIT " + (100 - results.length()), null);
            System.out.println("SELECT * FROM MCXContracts where MCExpiryDate>" + now + " and " + mcxQueryFilter);
            labelColumns = new String[]{"MCID", "MCContractCode"};
            dataColumns = new String[]{"MCID", "MCToken", "MCInstrumentName", "MCContractCode", "MCStrikePrice", "MCOptionType",
                    "MCBoardLot", "MCPriceTick", "McxName", "MCExpiryDate", "MCDisplayExpiryDate"};
            type = "MCXCOM";
        } else {
            type = "";
        }
        if (!type.isEmpty()) {
            appendResults(cursor, labelColumns, dataColumns, type, results);
        }
        if (cursor != null) {
            cursor.close();
        }
        readableDatabase.close();
        return results;
    }

    /**
     * Appends one object per cursor row to results and returns that same array. id comes from
     * labelColumns[0] and label from labelColumns[1]; for CUR types the label gains the currency
     * display expiry and value comes from labelColumns[2], for COM types the label gains the MCX
     * display expiry, and otherwise value equals the base label. searchvalue is the label prefixed
     * with "NSE ", except for equity columns ending in NSCToken, where a token of -1 gives "BSE ".
     * data copies every dataColumns value as a string.
     */
    public final JSONArray appendResults(Cursor cursor, String[] labelColumns, String[] dataColumns, String type, JSONArray results) {
        // Column positions are looked up once before the loop; a name the cursor lacks gives -1.
        int[] dataIndexes = new int[dataColumns.length];
        for (int position = 0; position < dataColumns.length; position++) {
            dataIndexes[position] = cursor.getColumnIndex(dataColumns[position]);
        }
        // An empty cursor leaves results untouched, which is how the empty fallback cursor in
        // getSymbolContracts ends with an empty res.
        if (cursor.getCount() == 0) {
            return results;
        }
        cursor.moveToFirst();
        do {
            try {
                JSONObject item = new JSONObject();
                String label = cursor.getString(cursor.getColumnIndex(labelColumns[1]));
                String value;
                if (type.contains("CUR")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(label);
                    sb.append(" ");
                    sb.append(cursor.getString(cursor.getColumnIndex("NCCDISPLAYEXPIRYDATE")));
                    label = sb.toString();
                    value = cursor.getString(cursor.getColumnIndex(labelColumns[2]));
                } else {
                    value = label;
                }
                if (type.contains("COM")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(label);
                    sb.append(" ");
                    sb.append(cursor.getString(cursor.getColumnIndex("MCDisplayExpiryDate")));
                    label = sb.toString();
                }
                item.put("id", cursor.getString(cursor.getColumnIndex(labelColumns[0])));
                item.put("label", label);
                item.put("type", type);
                item.put("value", value);
                if (labelColumns.length != 3 || !labelColumns[2].equals("NSCToken")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("NSE ");
                    sb.append(label);
                    item.put("searchvalue", sb.toString());
                } else {
                    int nseToken = cursor.getInt(cursor.getColumnIndex(labelColumns[2]));
                    StringBuilder sb = new StringBuilder();
                    sb.append(nseToken == -1 ? "BSE " : "NSE ");
                    sb.append(label);
                    item.put("searchvalue", sb.toString());
                }
                JSONObject data = new JSONObject();
                for (int position = 0; position < dataColumns.length; position++) {
                    data.put(dataColumns[position], cursor.getString(dataIndexes[position]));
                }
                item.put("data", data);
                results.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (cursor.moveToNext());
        return results;
    }

    /**
     * Takes entries of the form TYPE^ID joined by ~, for example "EQ^101~MCXCOM^55", and returns
     * {"response": [...]} with board lot and tick size for each found row, in input order. Unknown
     * types and ids with no row add nothing, so the array can be shorter than the input, and an
     * entry without ^ throws. Non-equity entries set BSETickSize to "" so that key is present for
     * every type; only equity adds NSEBoardLot.
     */
    public JSONObject getDetailsByTokens(String tokens) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        JSONArray details = new JSONArray();
        String[] entries = tokens.split("~");
        for (int position = 0; position < entries.length; position++) {
            String type = entries[position].split("\\^")[0];
            String id = entries[position].split("\\^")[1];
            if (type.equals("EQ")) {
                // IN (?) binds a single id, so each entry looks up one id and only the first row
                // is read.
                Cursor cursor = readableDatabase.rawQuery("SELECT * FROM Securities where SCID IN  (?)", new String[]{id});
                JSONObject detail = new JSONObject();
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    try {
                        detail.put("id", cursor.getString(cursor.getColumnIndex("SCID")));
                        detail.put("BoardLot", cursor.getString(cursor.getColumnIndex("BSCBoardLot")));
                        detail.put("NSEBoardLot", cursor.getString(cursor.getColumnIndex("NSCBoardLotQuantity")));
                        detail.put("BSETickSize", cursor.getString(cursor.getColumnIndex("BSCTickSize")));
                        detail.put("TickSize", cursor.getString(cursor.getColumnIndex("NSCTickSize")));
                        details.put(detail);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
            if (type.equals("NSEDER")) {
                Cursor cursor = readableDatabase.rawQuery("SELECT * FROM Contracts where NCNID IN  (?)", new String[]{id});
                JSONObject detail = new JSONObject();
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    try {
                        detail.put("id", cursor.getString(cursor.getColumnIndex("NCNID")));
                        detail.put("BoardLot", cursor.getString(cursor.getColumnIndex("NCNBoardLotQuantity")));
                        detail.put("TickSize", cursor.getString(cursor.getColumnIndex("NCNTickSize")));
                        detail.put("BSETickSize", "");
                        details.put(detail);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
            if (type.equals("NSECUR")) {
                Cursor cursor = readableDatabase.rawQuery("SELECT * FROM NseCurrencyContracts where NCCID IN  (?)", new String[]{id});
                JSONObject detail = new JSONObject();
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    try {
                        detail.put("id", cursor.getString(cursor.getColumnIndex("NCCID")));
                        detail.put("BoardLot", cursor.getString(cursor.getColumnIndex("NCCBOARDLOTQTY")));
                        detail.put("TickSize", cursor.getString(cursor.getColumnIndex("NCCTICKSIZE")));
                        detail.put("BSETickSize", "");
                        details.put(detail);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
            if (type.equals("MCXCOM")) {
                Cursor cursor = readableDatabase.rawQuery("SELECT * FROM MCXContracts where MCID IN  (?)", new String[]{id});
                JSONObject detail = new JSONObject();
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    try {
                        detail.put("id", cursor.getString(cursor.getColumnIndex("MCID")));
                        detail.put("BoardLot", cursor.getString(cursor.getColumnIndex("MCBoardLot")));
                        detail.put("TickSize", cursor.getString(cursor.getColumnIndex("MCPriceTick")));
                        detail.put("BSETickSize", "");
                        details.put(detail);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
        }
        JSONObject response = new JSONObject();
        try {
            response.put("response", details);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        readableDatabase.close();
        return response;
    }

    /**
     * Reads column from every row starting at the first, so the cursor must hold at least one row;
     * the callers check getCount first. Values pass through a HashSet, so duplicates collapse and
     * the output follows the set's iteration order, not the cursor's. Each distinct value is
     * appended both to allValues and to the returned array.
     */
    public JSONArray collectDistinct(Cursor cursor, String column, JSONArray allValues) {
        cursor.moveToFirst();
        JSONArray distinctValues = new JSONArray();
        int columnIndex = cursor.getColumnIndex(column);
        HashSet<String> values = new HashSet<>();
        do {
            values.add(cursor.getString(columnIndex));
        } while (cursor.moveToNext());
        for (String value : values) {
            distinctValues.put(value);
            allValues.put(value);
        }
        return distinctValues;
    }

    /**
     * Groups by the exact symbol it filters on, so the cursor has at most one row and the result
     * is 1 when any contract has that symbol, 0 when none does, and -1 if the query throws.
     */
    public int countContractsBySymbol(String symbol) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        int count;
        try {
            Cursor cursor = readableDatabase.rawQuery("SELECT NCNID FROM Contracts where NCNSymbol=? GROUP by NCNSymbol", new String[]{symbol});
            cursor.moveToFirst();
            count = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            count = -1;
        }
        readableDatabase.close();
        return count;
    }

    /**
     * Takes ids already formatted as a comma-separated SQL list and places them in the IN clause
     * as they are. Only the first returned row is checked: true when its name lacks the
     * upper-cased first word of its display expiry. No rows, or any exception, gives false.
     */
    public boolean isNameMismatched(String ids) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        String query = "Select DisplayExpiryDate,NCNName from Contracts where NCNID in (" + ids + ")";
        System.out.println("Query   " + query);
        boolean mismatched = false;
        try {
            Cursor cursor = readableDatabase.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int expiryIndex = cursor.getColumnIndex("DisplayExpiryDate");
                mismatched = !cursor.getString(cursor.getColumnIndex("NCNName"))
                        .contains(cursor.getString(expiryIndex).split(" ")[0].toUpperCase());
            }
            cursor.close();
        } catch (Exception e) {
        }
        readableDatabase.close();
        return mismatched;
    }

    // Appends the connector to a non-empty clause so the next condition can follow it
    public String prefixClause(String clause, String connector) {
        // Clauses built above end with a space, so " (A) " with AND becomes " (A) AND" and the
        // next fragment's leading space separates the two; an empty clause stays empty, so the
        // first condition never starts with a connector.
        if (clause.isEmpty()) {
            return clause;
        }
        return clause + connector;
    }
}
