/*
 * Calls a search screen receives. SearchFragment implements them: it acts in onEmptyState only on
 * state 0 and in onLoadingState only on 0 or 3, and it forwards quote, group and order calls to an
 * open sheet.
 */
package app.rocket.com.ui.search;

import app.model.LinkItem;
import app.model.QuotePair;
import app.model.Scrip;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public interface SearchView {

    public void showToast(String message);
    public void onOrderResult(String status, String message);

    void openSearch();
    void showResults(ArrayList<LinkItem> listItem, String text);
    void openMenu(String symbol, String logintoken);
    void updateQuotes(JSONArray quotes, JSONArray extraQuotes);
    void updateGroups(ArrayList<LinkItem> strikePrices, HashMap<String, HashMap<String, QuotePair>> optionData, ArrayList<String> watchListSymbolTokens, String receivedJson);
    void onListEvent(int event, String symbolToken);
    void onItemSelected(Scrip scrip);
    void onEmptyState(int state);
    void onLoadingState(int state);

}
