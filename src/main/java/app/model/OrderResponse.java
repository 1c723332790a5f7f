package app.model;

/**
 * Holds the reply to an order request: its id, client reference, remarks and numeric code.
 */
public class OrderResponse {
    public boolean success;
    public String orderId, clientRef, remarks;
    public int code;
    public Scrip status;

    public OrderResponse(String successStr, String id, String ref, int code, String remarks) {
        this.orderId = id;
        this.clientRef = ref;
        this.remarks = remarks;
        this.code = code;
    }
}
