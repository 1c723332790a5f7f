package app.model;

/**
 * Cost price of one position from costprice_position.php: amount is the cost price and side the
 * trade side ("BUY" or "SELL"). The symbol token is the key of the map the rows are put in.
 */
public class Holding {
    public String amount;
    public String side;

    public Holding(String amount, String symbolToken, String side) {
        this.amount = amount;
        this.side = side;
    }
}
