/*
 * Holds one order's identity, symbol, side, kind, venue, status, quantity, market flag and remark
 * as public fields set by the constructor. Fields the constructor does not assign keep their
 * declared defaults, empty text or null.
 */
package app.model;

public class OrderRecord {
    public String orderId;
    public String reference = "";
    public String symbol;
    public int quantity;
    public String side;
    public String kind;
    public String venue;
    public String status;
    public String note;
    public String batch = "";
    public String remark = "";
    public boolean market;

    public OrderRecord(String orderId, String symbol, String side, String kind, String venue, String reference, String status, int quantity, boolean market, String remark) {
        this.orderId = orderId;
        this.symbol = symbol;
        this.side = side;
        this.kind = kind;
        this.venue = venue;
        this.status = status;
        this.quantity = quantity;
        this.market = market;
        this.remark = remark;
    }
}
