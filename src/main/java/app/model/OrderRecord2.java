/*
 * Maps one margin table row to named string fields by looking up fixed column names in the header
 * list. The constructor calls lookup for every column in columnNames order, storing some results
 * and discarding others. Each lookup finds the header's position and returns the cell at that
 * position in the row, or an empty string when the column is absent.
 */
package app.model;

import java.util.ArrayList;

public class OrderRecord2 {
    public String exchange;
    public String intraCnc;
    public String sellValue;
    public String totalTurnover;
    public String sellQty;
    public String netTradedQty;
    public String netTradedValue;
    public String depositUsed;
    public String symbol;
    public String buyQty;
    public String buyValue;
    public String[] columnNames;

    public OrderRecord2(ArrayList<String> data, ArrayList<String> header) throws Exception {
        // The index passed to each lookup below is a position in this array, so reordering it
        // changes which field gets which column.
        this.columnNames = new String[] { "KEYVALUE", "Exchange", "User", "Symbol", "Buy Ord Qty", "Buy Ord Val", "Sell Ord Qty", "Sell Ord Val", "Intra/CNC", "Net Traded Qty", "Net Traded Val", "Total Turnover", "Deposit Used" };
        this.lookup(data, header, 0);
        this.exchange = this.lookup(data, header, 1);
        this.lookup(data, header, 2);
        this.symbol = this.lookup(data, header, 3);
        this.buyQty = this.lookup(data, header, 4);
        this.buyValue = this.lookup(data, header, 5);
        this.sellQty = this.lookup(data, header, 6);
        this.sellValue = this.lookup(data, header, 7);
        this.intraCnc = this.lookup(data, header, 8);
        this.netTradedQty = this.lookup(data, header, 9);
        this.netTradedValue = this.lookup(data, header, 10);
        this.totalTurnover = this.lookup(data, header, 11);
        this.depositUsed = this.lookup(data, header, 12);
    }

    public String getDepositUsed() {
        return depositUsed;
    }

    public String getExchange() {
        return exchange;
    }

    public String getIntraCnc() {
        return intraCnc;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Tries the exact name, then the name with one trailing space, so header "Symbol " matches
     * column "Symbol"; indexOf takes the first matching header. If the header exists but the row
     * is shorter, data.get throws to the caller.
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
}
