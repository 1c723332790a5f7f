/*
 * Builds one trade-book row from a table row and its header list, matching columns by header name
 * instead of position. The constructor steps through the headers array with a running index, and
 * lookupField returns the cell under the matching source header. Headers missing from the source
 * give empty strings, so column order and extra columns in the source do not matter.
 */
package app.model;

import java.util.ArrayList;

public class TradeRow {
        public String time;
        public String symbol;
        public String quantity;
        public String buySell;
        public String intraCnc;
        public String exchange;
        public String price;
        /**
         * Defaults to "1" and is never filled from the row; only setFormat changes it.
         */
        public String format = "1";
        public String clientId;
        public String uniqueId;
        public String value;
        public String tradeNo;
        public String token;
        public String orderNo;
        public String market;
        public String userRemarks;
        public String segment;
        /**
         * Read by position 0 to 25 in the constructor, so any change here must be matched in the
         * sequence of lookupField calls. "User/Admin " already ends in a space, so only
         * "User/Admin " or "User/Admin" followed by two spaces matches it, never plain
         * "User/Admin".
         */
        public String headers[] = {"TRID","Symbol","Qty","Price","Value","Buy/Sell","Intra/CNC","Market","Remarks","Ord. No","Internal Ref. No.","Trd No.","Exch","ClientId","User/Admin ","Time","Token",
                "LogTime","Inst Type","Segment","UserRemarks","Total Wt.","MarketLot","Unique Identifier","Amt(in Lacs)","Repo Rate"};

        /**
         * Throws IndexOutOfBoundsException when a matched header's position lies beyond the end of
         * row.
         */
        public TradeRow(ArrayList<String> row, ArrayList<String> headerArray) throws Exception {
            // Each call uses index and then adds one, so the first call reads "TRID" and the
            // thirteenth, index 12, reads "Exch" into exchange.
            int index = 0;
            String tradeId = lookupField(row, headerArray, index++);
            symbol = lookupField(row, headerArray, index++);
            quantity = lookupField(row, headerArray, index++);
            price = lookupField(row, headerArray, index++);
            value = lookupField(row, headerArray, index++);
            buySell = lookupField(row, headerArray, index++);
            intraCnc = lookupField(row, headerArray, index++);
            market = lookupField(row, headerArray, index++);
            String remarks = lookupField(row, headerArray, index++);
            orderNo = lookupField(row, headerArray, index++);
            String internalRefNo = lookupField(row, headerArray, index++);
            tradeNo = lookupField(row, headerArray, index++);
            exchange = lookupField(row, headerArray, index++);
            clientId = lookupField(row, headerArray, index++);
            String userAdmin = lookupField(row, headerArray, index++);
            time = lookupField(row, headerArray, index++);
            token = lookupField(row, headerArray, index++);
            String logTime = lookupField(row, headerArray, index++);
            String instType = lookupField(row, headerArray, index++);
            segment = lookupField(row, headerArray, index++);
            userRemarks = lookupField(row, headerArray, index++);
            String totalWt = lookupField(row, headerArray, index++);
            String marketLot = lookupField(row, headerArray, index++);
            uniqueId = lookupField(row, headerArray, index++);
            String amt = lookupField(row, headerArray, index++);
            String repoRate = lookupField(row, headerArray, index++);
        }

        // Accepts the header with or without a trailing space; missing headers give ""
        public String lookupField (ArrayList<String> row,ArrayList<String> headerArray,int i) throws Exception{
            String headerName;
            // Both lookups use equals, so matching is exact and case-sensitive; a leading space or
            // different case makes the field "".
            if (headerArray.contains(headers[i]))
                headerName = headers[i];
            else if (headerArray.contains(headers[i] + " " ))
                headerName = headers[i] + " ";
            else
                return "";
            // With a repeated header name, indexOf picks the first, so the leftmost such column
            // supplies the value.
            return row.get(headerArray.indexOf(headerName));
        }

        public String getSymbol() {
            return symbol;
        }

        public String getQuantity() {
            return quantity;
        }

        public String getPrice() {
            return price;
        }

        public String getUniqueId() {
            return uniqueId;
        }

        public String getTime() {
            return time;
        }

        public String getBuySell() {
            return buySell;
        }

        public String getExchange() {
            return exchange;
        }

        public String getIntraCnc() {
            return intraCnc;
        }

        public String getFormat() {
            return format;
        }

        /**
         * Overwrites the default "1" with any text, null included.
         */
        public void setFormat(String value) {
            this.format = value;
        }

        public String getToken() {
            return token;
        }
    }
