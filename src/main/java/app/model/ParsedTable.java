/*
 * Turns a JSON array of arrays into a header list and lists of row strings. In plain mode each row
 * is copied whole. In enrich mode repeated header names are dropped, and every row keeps only the
 * columns of the first occurrence of each name, as recorded in columnIndexes.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ParsedTable {
    public ArrayList<String> headers;
    public ArrayList<ArrayList<String>> rows;
    /**
     * Positions in the header row of each kept header; set only in enrich mode.
     */
    public ArrayList<Integer> columnIndexes;

    public ParsedTable(JSONArray data, boolean enrich, boolean dropDuplicates) {
        parseRows(data, enrich);
    }

    public ParsedTable(JSONArray data, boolean enrich) {
        parseRows(data, enrich);
    }

    // Header row is at index 1, data rows start at index 5.
    public final void parseRows(JSONArray rows, boolean enrich) {
        this.rows = new ArrayList<>();
        // A one-element input leaves headers null and rows empty. Inputs of two to five elements
        // yield headers but no rows.
        if (rows.length() == 1) {
            return;
        }
        try {
            int startIndex = 5;
            if (!enrich) {
                this.headers = LoginData.toStringList(rows.getJSONArray(1));
                for (int i = startIndex; i < rows.length(); i++) {
                    this.rows.add(LoginData.toStringList(rows.getJSONArray(i)));
                }
                return;
            }
            this.headers = new ArrayList<>();
            this.columnIndexes = new ArrayList<>();
            JSONArray headerRow = rows.getJSONArray(1);
            // Example: headers A, B, A, C give headers A, B, C and columnIndexes 0, 1, 3, so row
            // 1, 2, 3, 4 becomes 1, 2, 4.
            for (int j = 0; j < headerRow.length(); j++) {
                try {
                    // A header cell that fails to read is skipped, so its column is left out of
                    // every row.
                    if (!this.headers.contains(headerRow.getString(j))) {
                        this.headers.add(headerRow.getString(j));
                        this.columnIndexes.add(new Integer(j));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            int k = startIndex;
            while (k < rows.length()) {
                JSONArray row = rows.getJSONArray(k);
                ArrayList<String> filtered = new ArrayList<>();
                int m = 0;
                while (m < this.columnIndexes.size()) {
                    try {
                        // A cell that fails to read is stored as an empty string, so the row keeps
                        // one entry per header.
                        filtered.add(row.getString(this.columnIndexes.get(m).intValue()));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        filtered.add("");
                    }
                    m++;
                }
                this.rows.add(filtered);
                k++;
            }
        } catch (JSONException e3) {
            // A failure reading the header row or a whole row stops parsing, and the rows added so
            // far are kept.
            e3.printStackTrace();
        }
    }
}
