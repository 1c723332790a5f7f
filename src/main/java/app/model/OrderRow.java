/*
 * Builds one order-book row from a table row and its header list, matching columns by header name
 * rather than position. The constructor walks the headers array in order, passing a running index
 * to lookupField, which finds the source column whose header equals that entry and returns its
 * cell. Columns missing from the header list become empty strings, so the source may order columns
 * freely or add extra ones.
 */
package app.model;

import java.util.ArrayList;

public class OrderRow {
        public String exchange;
        public String symbol;
        public String orderNo;
        public String buySell;
        public String bookType;
        public String activity;
        public String account;
        public String volume;
        public String price;
        public String error;
        public String time;
        public String triggerPrice;
        public String intraCnc;
        public String duration;
        public String token;
        /**
         * The constructor reads these by position 0 to 27, so adding, removing or moving a name
         * here must be matched in the sequence of lookupField calls below.
         */
        public String headers[] = {"Exchange", "Symbol", "Series", "Order No", "Volume", "Price", "B/S", "Disclosed Volume Remaining", "Trig/Stp Price", "Activity", "Time", "Intra/CNC",
                "User", "Remaining Volume", "Last Update Time", "Segment", "N Token", "Token", "Volume Filled Today", "Expiry Date", "Strike Price", "Option Type", "Account", "Error",
                "Admin", "Book Type", "Duration", "Market"};

        /**
         * Throws IndexOutOfBoundsException when a header is present but row holds fewer cells than
         * that header's position.
         */
        public OrderRow(ArrayList<String> row, ArrayList<String> headerArray) throws Exception {
            // index rises by one per call, so each call reads headers[index] for its place; for
            // example the fourth call, index 3, reads the "Order No" column.
            int index=0;
            exchange = lookupField(row, headerArray, index++);
            symbol = lookupField(row, headerArray, index++);
            String series = lookupField(row,headerArray,index++);
            orderNo = lookupField(row, headerArray, index++);
            volume = lookupField(row, headerArray, index++);
            price = lookupField(row, headerArray, index++);
            buySell = lookupField(row, headerArray, index++);
            String disclosedVol = lookupField(row, headerArray, index++);
            triggerPrice = lookupField(row, headerArray, index++);
            activity = lookupField(row, headerArray, index++);
            time = lookupField(row, headerArray, index++);
            intraCnc = lookupField(row, headerArray, index++);
            String user = lookupField(row, headerArray, index++);
            String remainingVol = lookupField(row, headerArray, index++);
            String lastUpdateTime = lookupField(row, headerArray, index++);
            String segment = lookupField(row, headerArray, index++);
            String nToken = lookupField(row, headerArray, index++);
            token = lookupField(row, headerArray, index++);
            String volumeFilled = lookupField(row, headerArray, index++);
            String expiry = lookupField(row, headerArray, index++);
            String strikePrice = lookupField(row, headerArray, index++);
            String optionType = lookupField(row, headerArray, index++);
            account = lookupField(row, headerArray, index++);
            error = lookupField(row, headerArray, index++);
            String admin = lookupField(row, headerArray, index++);
            bookType = lookupField(row, headerArray, index++);
            duration = lookupField(row, headerArray, index++);
            String market = lookupField(row, headerArray, index++);
        }

        // Accepts the header with or without a trailing space; missing headers give ""
        public String lookupField(ArrayList<String> row,ArrayList<String> headerArray,int index) throws Exception{
            String headerName;
            // contains and indexOf compare with equals, so matching is exact and case-sensitive:
            // "Order No " matches the second branch but " Order No" matches neither and gives "".
            if (headerArray.contains(headers[index]))
                headerName = headers[index];
            else if (headerArray.contains(headers[index] + " " ))
                headerName = headers[index] + " ";
            else
                return "";
            // If the header list repeats a name, indexOf returns the first, so the leftmost such
            // column is used.
            return row.get(headerArray.indexOf(headerName));
        }

        public String getSymbol() {
            return symbol;
        }

        public String getActivity() {
            return activity;
        }

        public String getVolume() {
            return volume;
        }

        public String getPrice() {
            return price;
        }

        public String getTime() {
            return time;
        }

        public String getExchange() {
            return exchange;
        }

        public String getBuySell() {
            return buySell;
        }

        public String getIntraCnc() {
            return intraCnc;
        }

    }
