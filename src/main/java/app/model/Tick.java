/*
 * Holds one symbol's value, time and quantity; value is a boxed Long that may be null, unlike the
 * primitive time.
 */
package app.model;

public class Tick {
    public String symbol;
    public Long value;
    public long time;
    public int quantity;

    public Tick(String symbol, Long value, long time, int quantity) {
        this.symbol = symbol;
        this.value = value;
        this.time = time;
        this.quantity = quantity;
    }
}
