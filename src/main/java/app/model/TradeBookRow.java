/*
 * Maps one order book table row to named string fields by matching a fixed list of column names
 * against the header list. fromTable applies the constructor to each row of a ParsedTable and
 * keeps the rows built before any failure. The constructor looks up every column in order, storing
 * some and discarding others, and each lookup returns the cell under the matching header or an
 * empty string when the header is absent. The version, note and quoteData fields are not read from
 * the table and keep their defaults until changed.
 */
package app.model;

import java.util.ArrayList;

public class TradeBookRow {
    public String exchange;
    public String intraCnc;
    public String price;
    public String value;
    public String book;
    public String instType;
    public String market;
    public String quantity;
    public String entryDateTime;
    public String exchangeOrderNo;
    public String pendingQuantity;
    public String triggerPrice;
    public String discloseQty;
    public String symbol;
    public String oeToken;
    public String oeId;
    public String buySell;
    /**
     * Starts at "1" for every row; only setVersion changes it.
     */
    public String version = "1";
    public String clientId;
    /**
     * Not filled from the table; stays empty unless assigned.
     */
    public String note = "";
    /**
     * The last quote message received for this order's instrument.
     */
    public String quoteData = "";
    public String useRetn;
    public String[] columnNames;

    /**
     * Builds one row object per table row with the shared headers; the first row whose constructor
     * throws stops the loop, and the rows built before it are returned. The result is never null.
     */
    public static ArrayList<TradeBookRow> fromTable(ParsedTable data) {
        ArrayList<TradeBookRow> result = new ArrayList<>();
        try {
            for (ArrayList<String> row : data.rows) {
                result.add(new TradeBookRow(row, data.headers));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Discarded lookups still throw when their header sits past the end of the row, so short rows
     * fail here and end fromTable's loop.
     */
    public TradeBookRow(ArrayList<String> data, ArrayList<String> headers) throws Exception {
        // Positions in this array are the indices used by the lookup calls below.
        this.columnNames = new String[] {
                "OEID", "Segment", "Market", "OEToken", "Inst Type", "CP Code", "Custodian", "Symbol", "Expiry Dt", "Strike Price", "OEOptionType", "Book", "Qty", "Total Wt.", "Pending Wt.", "Price", "Value", "Buy/Sell",
                "Pending Qty", "Intra/CNC", "Internal Ref. No.", "Ex. Order No", "Trg Price", "D Qty", "Exch", "Client Id", "User/Admin", "Entry Date Time", "Use Retn", "CAClass", "Int. Remarks", "Amt(in Lacs)", "Pending Amt(in Lacs)", "Repo Rate"
        };
        this.oeId = this.lookup(data, headers, 0);
        this.lookup(data, headers, 1);
        // market takes the "Market" column; "Segment" at index 1 is looked up but not kept.
        this.market = this.lookup(data, headers, 2);
        this.oeToken = this.lookup(data, headers, 3);
        this.instType = this.lookup(data, headers, 4);
        this.lookup(data, headers, 5);
        this.lookup(data, headers, 6);
        this.symbol = this.lookup(data, headers, 7);
        this.lookup(data, headers, 8);
        this.lookup(data, headers, 9);
        this.lookup(data, headers, 10);
        this.book = this.lookup(data, headers, 11);
        this.quantity = this.lookup(data, headers, 12);
        this.lookup(data, headers, 13);
        this.lookup(data, headers, 14);
        this.price = this.lookup(data, headers, 15);
        this.value = this.lookup(data, headers, 16);
        this.buySell = this.lookup(data, headers, 17);
        this.pendingQuantity = this.lookup(data, headers, 18);
        this.intraCnc = this.lookup(data, headers, 19);
        this.lookup(data, headers, 20);
        // exchangeOrderNo comes from "Ex. Order No" and exchange from the "Exch" column.
        this.exchangeOrderNo = this.lookup(data, headers, 21);
        this.triggerPrice = this.lookup(data, headers, 22);
        this.discloseQty = this.lookup(data, headers, 23);
        this.exchange = this.lookup(data, headers, 24);
        this.clientId = this.lookup(data, headers, 25);
        this.lookup(data, headers, 26);
        this.entryDateTime = this.lookup(data, headers, 27);
        // Columns 29 to 33 after this one are read only for the short-row check.
        this.useRetn = this.lookup(data, headers, 28);
        this.lookup(data, headers, 29);
        this.lookup(data, headers, 30);
        this.lookup(data, headers, 31);
        this.lookup(data, headers, 32);
        this.lookup(data, headers, 33);

    }

    public String getVersion() {
        return version;
    }

    public String getBook() {
        return book;
    }

    public String getBuySell() {
        return buySell;
    }

    public String getEntryDateTime() {
        return entryDateTime;
    }

    public String getExchangeOrderNo() {
        return exchangeOrderNo;
    }

    public String getExchange() {
        return exchange;
    }

    public String getIntraCnc() {
        return intraCnc;
    }


    public String getSegment() {
        return market;
    }

    public String getMarket() {
        return oeToken;
    }

    public String getPendingQuantity() {
        return pendingQuantity;
    }

    public String getPrice() {
        return price;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getTriggerPrice() {
        return triggerPrice;
    }

    /**
     * Tries the exact name, then the name with one trailing space, else returns an empty string;
     * indexOf takes the first match, so a duplicated header always resolves to its first position.
     */
    public String lookup(final ArrayList<String> data, final ArrayList<String> headers, final int idx) throws Exception {
        String target_col = "";
        if (headers.contains(this.columnNames[idx])) {
            target_col = this.columnNames[idx];
        }
        else if (headers.contains(this.columnNames[idx] + " ")) {
            target_col = this.columnNames[idx] + " ";
        }
        else {
            return "";
        }
        return data.get(headers.indexOf(target_col));
    }

    /**
     * Overrides the "1" default; nothing in this class resets it.
     */
    public void setVersion(String version) {
        this.version = version;
    }
}
