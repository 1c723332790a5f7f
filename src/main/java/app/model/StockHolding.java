/*
 * Builds a holding from one table row by matching fixed column titles against the row's headers.
 * findColumn looks up a title, also accepting it with one trailing space, and returns the cell at
 * the same position, or an empty string when the title is absent. The constructor does not set
 * price, value, availableAmount or sellAmount, so they start at 0.0.
 */
package app.model;

import java.util.ArrayList;

public class StockHolding {
    public double availableAmount;
    public String cmp;
    public String netAvailable;
    public double price;
    public double sellAmount;
    public String stockName;
    public String currValue;
    public String dpPool;
    public String token;
    public String user;
    public String todaySell;
    public String stockType;
    public String[] columnHeaders = {"Select", "User", "Stock Name", "DP/Pool", "StockType", "Today Sell", "Net Available", "CMP", "CURR. VALUE", "Token", "USerID", "P. Sett."};
    /**
     * Defaults of '1' that the constructor does not change.
     */
    public String lotSize = "1";
    public String marketType = "1";
    public double value;

    public StockHolding(ArrayList<String> columns, ArrayList<String> headers) throws Exception {
        findColumn(columns, headers, 0);
        this.user = findColumn(columns, headers, 1);
        this.stockName = findColumn(columns, headers, 2);
        this.dpPool = findColumn(columns, headers, 3);
        this.stockType = findColumn(columns, headers, 4);
        this.todaySell = findColumn(columns, headers, 5);
        this.netAvailable = findColumn(columns, headers, 6);
        this.cmp = findColumn(columns, headers, 7);
        this.currValue = findColumn(columns, headers, 8);
        this.token = findColumn(columns, headers, 9);
        findColumn(columns, headers, 10);
        findColumn(columns, headers, 11);
    }

    public double getPrice() {
        return this.price;
    }

    public String getLotSize() {
        return this.lotSize;
    }

    public String getMarketType() {
        return this.marketType;
    }

    public String getCmp() {
        return this.cmp;
    }

    public String getCurrValue() {
        return this.currValue;
    }

    public double getValue() {
        return this.value;
    }

    public String getNetAvailable() {
        return this.netAvailable;
    }

    public double getAvailableAmount() {
        return this.availableAmount;
    }

    public double getSellAmount() {
        return this.sellAmount;
    }

    public String getStockType() {
        return this.stockType;
    }

    public String getStockName() {
        return this.stockName;
    }

    public String getToken() {
        return this.token;
    }

    public String findColumn(ArrayList<String> columns, ArrayList<String> headers, int index) throws Exception {
        String columnName;
        // Example: with headers User and 'Stock Name ' and cells u1 and X, index 2 misses 'Stock
        // Name', matches it with the trailing space at position 1, and returns X.
        if (headers.contains(this.columnHeaders[index])) {
            columnName = this.columnHeaders[index];
        } else {
            if (!headers.contains(this.columnHeaders[index] + " ")) {
                return "";
            }
            columnName = this.columnHeaders[index] + " ";
        }
        // columns must reach the matched header position; otherwise ArrayList.get throws, and the
        // exception propagates out of the constructor.
        return columns.get(headers.indexOf(columnName));
    }
}
