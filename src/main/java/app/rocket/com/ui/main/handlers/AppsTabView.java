/*
 * Operations a screen implements so other code can drive its display: enabling it, showing or
 * hiding progress, warnings, titles and status text, and filling, clearing or refreshing its
 * lists.
 */
package app.rocket.com.ui.main.handlers;

import app.account.settings.AccountDetails;
import app.model.Notification2;
import app.model.ParsedTable;
import app.model.Scrip;
import app.model.StockQuote;

import java.util.ArrayList;

import org.json.JSONArray;

public interface AppsTabView {
    void setEnabled(boolean enabled);
    void showProgress();
    void showRow(AccountDetails instance, int position);
    void showWarning(String string);
    void hideProgress();
    void showIndices(ArrayList<StockQuote> quotes);
    void showTitle(String name);
    void showJsonList(JSONArray response);
    void clearList();
    /**
     * Takes seven parsed tables in a fixed order plus a totals string, so callers must pass them
     * in that same order.
     */
    void showQuotes(ParsedTable parsedTable, ParsedTable parsedTable1, ParsedTable parsedTable2, ParsedTable parsedTable3, ParsedTable parsedTable4, ParsedTable parsedTable5, ParsedTable parsedTable6, String totals);
    void showBalance(double amountList, int position);
    void showService(Scrip o);
    void showOrderSummary(String i, int instrumentToken, String position, String avgPrice, String currentPrice);
    void showRecords(ArrayList<Notification2> caArray);
    void showStatus(String text);
    void showPair(String left, String right);
    void refreshList();
}
