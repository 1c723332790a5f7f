/*
 * Declares the calls a screen receives as results and events arrive, from plain messages and
 * progress changes to quote batches, option-chain groups, order outcomes and list changes. It
 * keeps no state and fixes no call order, so each implementer decides how to render what it gets.
 */
package app.order.ui;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.model.LinkItem;
import app.model.QuotePair;
import app.model.Scrip;

public interface ResultCallback {
    void showMessage(String message);

    void refresh();

    void hideProgress();

    void updateQuotes(JSONArray quotesArray, JSONArray whitelistArray);
    void updateGroups(ArrayList<LinkItem> strikePrices, HashMap<String, HashMap<String, QuotePair>> optionData, ArrayList<String> watchListSymbolTokens, String receivedJson);
    void onItemSelected2(Scrip scrip);
    void onOrderResult(String status, String message);
    void onListEvent(int event, String symbolToken);
    void onSymbolAdded();
    void showWatchList(ArrayList<Scrip> quotes, boolean launchChart);
    void showDialog(String title, String message);
}
