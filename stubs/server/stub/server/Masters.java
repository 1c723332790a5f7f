// Stands in for the server's daily instrument master archive, Masters3-1.7z: a 7z holding
// Masters3.DB, an SQLite database with the tables and columns that app/api/MastersDatabase.java and
// MastersDatabaseHelper.java read, built from the stub market's instruments.
package stub.server;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

public class Masters {

    static final String[] TABLES = {
        "Securities(SCID,SCSymbol,SCSeries,SCCompanyName,BSCScripCode,NSCToken,BSCBoardLot,NSCBoardLotQuantity,BSCTickSize,NSCTickSize,ISIN,Exchange)",
        "Contracts(NCNID,NCNToken,NCNName,NCNInstrumentName,NCNSymbol,NCNStrikePrice,NCNOptionType,NCNBoardLotQuantity,NCNTickSize,NCNSCID,NCNExpiryDate,DisplayExpiryDate,ContractTime,Contract,Exchange)",
        "NseCurrencyContracts(NCCID,NCCSYMBOL,NseName,NCCCONTRACTTOKEN,NCCINSTRUMENT,NCCSTRIKEPRICE,NCCOPTIONTYPE,NCCBOARDLOTQTY,NCCTICKSIZE,NCCEXPIRYDATE,NCCDISPLAYEXPIRYDATE,ContractTime,Contract,Exchange)",
        "MCXContracts(MCID,MCToken,MCInstrumentName,MCContractCode,MCStrikePrice,MCOptionType,MCBoardLot,MCPriceTick,McxName,MCExpiryDate,MCDisplayExpiryDate,ContractTime,Contract,Exchange)",
        "BSEContracts(BCNID,BCNDisplayExpiryDate)",
        "BSECommodityContracts(BCCID,BCCDisplayExpiryDate)",
        "NTACurrencyContracts(NTACCID,NTACCDisplayExpiryDate)"};

    /** The archive's bytes, stored uncompressed so the download stays over the app's 500 KB check. */
    public static byte[] archive(Market market) throws Exception {
        File dir = Files.createTempDirectory("masters").toFile();
        File db = new File(dir, "Masters3.DB"), z = new File(dir, "Masters3-1.7z");
        try {
            write(market, db);
            try (SevenZOutputFile out = new SevenZOutputFile(z)) {
                out.setContentCompression(SevenZMethod.COPY);
                SevenZArchiveEntry entry = out.createArchiveEntry(db, "Masters3.DB");
                out.putArchiveEntry(entry);
                out.write(Files.readAllBytes(db.toPath()));
                out.closeArchiveEntry();
            }
            return Files.readAllBytes(z.toPath());
        } finally {
            db.delete();
            z.delete();
            dir.delete();
        }
    }

    static void write(Market market, File db) throws Exception {
        try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + db.getPath(), new Properties());
             Statement s = c.createStatement()) {
            // 64 KB pages: the schema and each of the 7 tables take one at least, 512 KB in all, so
            // the file passes the app's check that a whole download is over 500 KB.
            s.execute("PRAGMA page_size=65536");
            for (String t : TABLES) s.execute("CREATE TABLE " + t);
            c.setAutoCommit(false);
            synchronized (market) {
                for (Market.Instrument in : market.instruments) insert(c, market, in);
            }
            c.commit();
        }
    }

    static void insert(Connection c, Market market, Market.Instrument in) throws Exception {
        String[] table = new String[1];
        Object[] row = row(market, in, table);
        if (row == null) return;
        StringBuilder sql = new StringBuilder("INSERT INTO " + table[0] + " VALUES(?");
        for (int i = 1; i < row.length; i++) sql.append(",?");
        try (PreparedStatement p = c.prepareStatement(sql + ")")) {
            for (int i = 0; i < row.length; i++) p.setObject(i + 1, row[i]);
            p.execute();
        }
    }

    /** The instrument's row as the master DB's columns name it (search and option-chain items carry it). */
    public static org.json.JSONObject columns(Market market, Market.Instrument in) throws Exception {
        String[] table = new String[1];
        Object[] row = row(market, in, table);
        org.json.JSONObject data = new org.json.JSONObject();
        for (String t : TABLES)
            if (t.startsWith(table[0] + "(")) {
                String[] names = t.substring(t.indexOf('(') + 1, t.length() - 1).split(",");
                for (int i = 0; i < names.length; i++) data.put(names[i], String.valueOf(row[i]));
            }
        return data;
    }

    /** The expiry as the DB's display columns hold it, e.g. "JAN 29 2026". */
    public static String display(Market.Instrument in) {
        return in.expiry().format(DateTimeFormatter.ofPattern("MMM dd yyyy", Locale.ROOT)).toUpperCase(Locale.ROOT);
    }

    /** A contract's name, e.g. NIFTY26JANFUT or NIFTY26JAN24000CE. */
    public static String contractName(Market.Instrument in) {
        LocalDate day = in.expiry();
        return in.symbol + day.format(DateTimeFormatter.ofPattern("yyMMM", Locale.ROOT)).toUpperCase(Locale.ROOT)
            + (in.type.startsWith("FUT") ? "FUT" : new java.math.BigDecimal(in.strike).stripTrailingZeros().toPlainString() + in.opt);
    }

    /** The table (into table[0]) and values of the instrument's row; null for an index. */
    static Object[] row(Market market, Market.Instrument in, String[] table) {
        Object[] row;
        if (in.seg.equals("NSE") || in.seg.equals("BSE")) {
            boolean nse = in.seg.equals("NSE");
            table[0] = "Securities";
            row = new Object[] {in.id, in.symbol, "EQ", in.name, nse ? "-1" : in.token, nse ? in.token : "-1",
                in.lot, in.lot, in.tick, in.tick, in.isin, in.seg};
        } else if (in.seg.equals("IDX")) {
            return null;
        } else {
            LocalDate day = in.expiry();
            // Expiry columns count seconds from 1980-01-01; the day ends at the 15:30 close.
            long expiry = LocalDateTime.of(day.getYear(), day.getMonth(), day.getDayOfMonth(), 15, 30)
                .atZone(ZoneId.of("Asia/Kolkata")).toEpochSecond() - 315532800L;
            String display = display(in);
            String name = contractName(in);
            String time = in.type.startsWith("FUT") ? "FUT" : "OPT";
            if (in.seg.equals("NFO")) {
                Market.Instrument under = null;
                for (Market.Instrument u : market.instruments) if (u.seg.equals("NSE") && u.symbol.equals(in.symbol)) under = u;
                table[0] = "Contracts";
                row = new Object[] {in.id, in.token, name, in.type, in.symbol, Math.round(in.strike * 100), in.opt, in.lot, in.tick,
                    under == null ? "" : under.id, expiry, display, time, in.type.substring(3), "NSE"};
            } else if (in.seg.equals("CNFO")) {
                table[0] = "NseCurrencyContracts";
                row = new Object[] {in.id, in.symbol, name, in.token, in.type, Math.round(in.strike * 10000), in.opt, in.lot, in.tick,
                    expiry, display, time, "CUR", "NSE"};
            } else {
                table[0] = "MCXContracts";
                row = new Object[] {in.id, in.token, in.type, in.symbol, Math.round(in.strike * 100), in.opt, in.lot, in.tick, name,
                    expiry, display, time, "COM", "MCX"};
            }
        }
        return row;
    }
}
