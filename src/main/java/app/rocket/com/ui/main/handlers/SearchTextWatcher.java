/*
 * Filters the index list after each edit of the search field. It collects the items whose name
 * contains the typed text, ignoring case, builds a new IndicesAdapter from them and installs it
 * both on the list view and in tab.indicesAdapter.
 */
package app.rocket.com.ui.main.handlers;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ListView;

import app.model.StockQuote;
import app.rocket.com.ui.main.MainActivityTab;

import java.util.ArrayList;

public class SearchTextWatcher implements TextWatcher {
    public final MainActivityTab tab;
    public final EditText searchField;
    public final ArrayList allItems;
    public final ArrayList selectedItems;
    public final LayoutInflater inflater;
    public final ListView listView;

    public SearchTextWatcher(MainActivityTab tab, EditText searchField, ArrayList allItems, ArrayList selectedItems, LayoutInflater inflater, ListView listView) {

        this.tab = tab;
        this.searchField = searchField;
        this.allItems = allItems;
        this.selectedItems = selectedItems;
        this.inflater = inflater;
        this.listView = listView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        ArrayList<StockQuote> filtered = new ArrayList<>();
        String text = searchField.getText().toString().toLowerCase();
        // Empty text keeps every item; otherwise matching is a lowercase substring test on name,
        // so "ban" matches "Bank Index".
        if (text.isEmpty()) {
            filtered.addAll(allItems);
        } else {
            for (StockQuote stockQuote : ((ArrayList<StockQuote>) allItems)) {
                if (stockQuote.name.toLowerCase().contains(text)) filtered.add(stockQuote);
            }
        }

        // The shared selected list is reset to the tab's selectedIndices before the new adapter is
        // built with it.
        selectedItems.clear();
        selectedItems.addAll(tab.selectedIndices);
        // ConciseIndexItemClickListener reads tab.indicesAdapter, so after this, tapped positions
        // refer to the filtered list.
        tab.indicesAdapter = new IndicesAdapter(inflater, filtered, selectedItems);
        listView.setAdapter(tab.indicesAdapter);
    }
}
