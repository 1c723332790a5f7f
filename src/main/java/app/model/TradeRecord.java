/*
 * Holds one trade's name, quantity, type, timestamp, code and status, each set straight from the
 * constructor arguments into public fields that callers may change later.
 */
package app.model;

public class TradeRecord {
    public String name;
    public int quantity;
    public String type;
    public long timestamp;
    public String code;
    public String status;

    public TradeRecord(String name, int quantity, String type, long timestamp, String code, String status) {
        this.name = name;
        this.quantity = quantity;
        this.type = type;
        this.timestamp = timestamp;
        this.code = code;
        this.status = status;
    }
}
