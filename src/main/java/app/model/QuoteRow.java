/*
 * Keeps a symbol's bid (s) and ask (noData1), each replaced by its fallback, noData or noData2,
 * when empty or "-1".
 */
package app.model;

public class QuoteRow {
    public String bid;
    public String symbol;
    public String ask;

    public QuoteRow(String symbol, String s, String noData, String noData1, String noData2) {
        this.symbol = symbol;

        bid = s.isEmpty() || s.equals("-1") ? noData : s;
        ask = noData1.isEmpty() || noData1.equals("-1") ? noData2 : noData1;
    }
}
