/*
 * Value object of five strings. It serialises to a positional JSON array or to a '<<>>'-separated
 * string, both in constructor order: code, name, type, value, status.
 */
package app.model;

import org.json.JSONArray;

public class FiveStringRecord {
    public String code;
    public String name;
    public String status;
    public String type;
    public String value;

    public FiveStringRecord(String code, String name, String type, String value, String status) {
        this.code = code;
        this.name = name;
        this.type = type;
        this.value = value;
        this.status = status;
    }

    public JSONArray toJsonArray() {
        try {
            JSONArray result = new JSONArray();
            result.put(0, this.code);
            result.put(1, this.name);
            result.put(2, this.type);
            result.put(3, this.value);
            result.put(4, this.status);
            return result;
        } catch (Exception e) {
            // On any failure an empty array is returned rather than a partial one.
            e.printStackTrace();
            return new JSONArray();
        }
    }

    @Override
    public String toString() {
        // Example: fields A to E give 'A<<>>B<<>>C<<>>D<<>>E', and a null field appears as 'null'.
        return this.code + "<<>>" + this.name + "<<>>" + this.type + "<<>>" + this.value + "<<>>" + this.status;
    }
}
