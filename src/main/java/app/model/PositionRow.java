/*
 * Maps one net position table row to named string fields by matching a fixed list of column names
 * against the header list. The constructor looks up all 49 columns in order and stores about half
 * of them; the rest are read and discarded. Each lookup returns the row cell under the matching
 * header, or an empty string when the header is absent, so a table without a column leaves that
 * field empty instead of failing. Row and header lists must line up by position, because the
 * header index is used directly as the row index.
 */
package app.model;

import java.util.ArrayList;

public class PositionRow {
    public Holding metrics;
    public String select;
    public double amount;
    public String cmpId;
    public String symbol;
    public String bfQty;
    public String bfAvgPrice;
    public String bfValue;
    public String buyQty;
    public String avgBuyPrice;
    public String buyValue;
    public String sellQty;
    public String avgSellPrice;
    public String sellValue;
    public String cfQty;
    public String cfValue;
    public String cmp;
    public String mtm;
    public String profitLoss;
    public String exchange;
    public String totalMtm;
    public String intraCnc;
    public String intraCncFlag;
    public String exch;
    public String market;
    public String marketLot;
    public String segment;
    public String unusedText;
    public String[] columnNames;

    /**
     * Even the discarded lookups matter: each one throws when its header is found at a position
     * past the end of the row, so the constructor fails for short rows. LoginData.parsePositions
     * catches that and stops at the row.
     */
    public PositionRow(ArrayList<String> data, ArrayList<String> headers) throws Exception {
        // Array positions are the indices used by the lookup calls below; inserting a name shifts
        // every later index.
        this.columnNames = new String[] { "Select", "Client", "Dealer", "CMP Identifier", "Unique Identifier", "Symbol", "B/F Qty", "B/F Wt.", "B/F Av Pr", "B/F Val", "B. Qty", "B. Wt.", "Av B. Pr", "B. Val", "S. Qty.", "S. Wt.", "Av S. Pr", "S. Val", "C/F Qty", "C/F Wt.", "C/F Av Pr", "C/F Val", "CMP", "M2M", "Dealer Id", "UserId", "P/L", "Exchange", "M2M+PL", "Intra/CNC", "Intra/CNC Flag", "Segment", "Exch", "Seg", "Mkt", "Sell Value", "Buy Value", "Expiry Date", "Strike Price", "Opt. Type", "MarketLot", "Client Name", "SettlementType", "RepoTenor", "SecurityType", "RepoType", "Borrow Amt(in Lacs)", "Lend Amt(in Lacs)", "LT Repo Rate" };
        this.select = this.lookup(data, headers, 0);
        // Client, Dealer and Unique Identifier are looked up but not stored.
        this.lookup(data, headers, 1);
        this.lookup(data, headers, 2);
        this.cmpId = this.lookup(data, headers, 3);
        this.lookup(data, headers, 4);
        this.symbol = this.lookup(data, headers, 5);
        this.bfQty = this.lookup(data, headers, 6);
        this.lookup(data, headers, 7);
        this.bfAvgPrice = this.lookup(data, headers, 8);
        this.bfValue = this.lookup(data, headers, 9);
        this.buyQty = this.lookup(data, headers, 10);
        this.lookup(data, headers, 11);
        this.avgBuyPrice = this.lookup(data, headers, 12);
        this.buyValue = this.lookup(data, headers, 13);
        this.sellQty = this.lookup(data, headers, 14);
        this.lookup(data, headers, 15);
        this.avgSellPrice = this.lookup(data, headers, 16);
        this.sellValue = this.lookup(data, headers, 17);
        this.cfQty = this.lookup(data, headers, 18);
        this.lookup(data, headers, 19);
        this.lookup(data, headers, 20);
        this.cfValue = this.lookup(data, headers, 21);
        this.cmp = this.lookup(data, headers, 22);
        this.mtm = this.lookup(data, headers, 23);
        this.lookup(data, headers, 24);
        // Columns 24 and 25 are read only for the short-row check described on the constructor.
        this.lookup(data, headers, 25);
        this.profitLoss = this.lookup(data, headers, 26);
        this.exchange = this.lookup(data, headers, 27);
        this.totalMtm = this.lookup(data, headers, 28);
        this.intraCnc = this.lookup(data, headers, 29);
        this.intraCncFlag = this.lookup(data, headers, 30);
        this.lookup(data, headers, 31);
        // Two similar pairs map differently: exch takes column "Exch" while exchange takes
        // "Exchange", and segment takes column "Seg" while column "Segment" is discarded.
        this.exch = this.lookup(data, headers, 32);
        this.segment = this.lookup(data, headers, 33);
        // market comes from the "Mkt" column.
        this.market = this.lookup(data, headers, 34);
        this.lookup(data, headers, 35);
        this.lookup(data, headers, 36);
        this.lookup(data, headers, 37);
        this.lookup(data, headers, 38);
        this.lookup(data, headers, 39);
        // marketLot comes from the "MarketLot" column; the remaining columns are read and dropped.
        this.marketLot = this.lookup(data, headers, 40);
        this.lookup(data, headers, 41);
        this.lookup(data, headers, 42);
        this.lookup(data, headers, 43);
        this.lookup(data, headers, 44);
        this.lookup(data, headers, 45);
        this.lookup(data, headers, 46);
        this.lookup(data, headers, 47);
        this.lookup(data, headers, 48);
    }

    public String getAvgBuyPrice() {
        return avgBuyPrice;
    }

    public String getAvgSellPrice() {
        return avgSellPrice;
    }

    public String getBfQty() {
        return bfQty;
    }


    public String getCfQty() {
        return cfQty;
    }

    public String getCmp() {
        return cmp;
    }

    public String getCmpId() {
        return cmpId;
    }

    public Holding getMetrics() {
        return metrics;
    }

    public String getExchange() {
        return exchange;
    }

    public String getIntraCnc() {
        return intraCnc;
    }

    public String getIntraCncFlag() {
        return intraCncFlag;
    }

    public double getAmount() {
        return amount;
    }

    public String getMarketLot() {
        return marketLot;
    }

    public String getMarket() {
        return market;
    }

    public String getSelect() {
        return select;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Returns the row cell under the exact column name, else under the name followed by one space,
     * else an empty string; for headers ["Symbol ", "CMP"] and idx 5, "Symbol" is absent, so the
     * cell at position 0 is returned.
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
