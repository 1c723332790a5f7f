/*
 * Holds a stock's display values as text. formattedPrice is kept as a two-decimal string through
 * formatTwoDecimals, and updateChange stores a new price and derives changePercent and
 * gainPositive by comparing it with formattedPrice, so setPrice has to run before updateChange
 * when both change.
 */
package app.model;

import java.util.Locale;

public class StockQuote {
    public String symbol;
    public String name;
    public String lastPrice;
    public String changePercent;
    public boolean gainPositive;
    public String formattedPrice = "0.00";
    public int sequence=0;

    public StockQuote(String symbol, String name, String lastPrice, String changePercent, boolean gainPositive) {
        this.symbol = symbol;
        this.name = name;
        // Must be set before updateChange runs, since the percent is computed against it.
        this.formattedPrice = formatTwoDecimals(lastPrice);
        this.gainPositive = gainPositive;
        updateChange(changePercent);
    }

    public String formatTwoDecimals(String value) {
        double num = parseNumber(value);
        // A "." separator whatever the default locale, as parseNumber reads it back; "7" gives "7.00".
        return String.format(Locale.US, "%.2f", num);
    }

    // Unparsable values count as 0
    public final Double parseNumber(String value) {
        double num = 0;
        try{
            num = Double.parseDouble(value);
        }catch(Exception e){
            e.printStackTrace();
        }
        return Double.valueOf(num);
    }

    public void updateChange(String lastPrice) {
        // An empty argument is stored as "0.00" but still parsed as given, so it counts as 0 and
        // skips the calculation.
        this.lastPrice = lastPrice.isEmpty() ? "0.00" : lastPrice;
        Double num1 = parseNumber(lastPrice);
        Double num2 = parseNumber(this.formattedPrice);

        Double result = Double.valueOf(0.0);
        // If either value is 0, including unparsable text, the result stays 0, which counts as a
        // gain.
        if (num1 != 0.0 && num2 != 0.0) {
            // With lastPrice 100 and formattedPrice 110 this gives 100 / 10 * 100 = 1000.00; with
            // 90 instead it gives -1000.00 and gainPositive becomes false; equal values divide by
            // zero and give "Infinity".
            result = Double.valueOf((num1.doubleValue() / (num2.doubleValue() - num1.doubleValue())) * 100.0);
        }
        this.gainPositive = result.doubleValue() >= 0.0;
        this.changePercent = formatTwoDecimals("" + result);
    }

    /**
     * Takes raw text and stores it rounded to two decimals; unparsable text becomes "0.00".
     */
    public void setPrice(String formattedPrice) {
        this.formattedPrice = formatTwoDecimals(formattedPrice);
    }
}
