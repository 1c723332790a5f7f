/*
 * Filters the index list on every edit of the search box and installs a new IndicesAdapter for the
 * matches, carrying over the activity's current selection. The new adapter also replaces
 * activity.indicesAdapter, so the click and confirm handlers that read it act on the list being
 * shown.
 */
package app.rocket.com.ui.main.handlers;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ListView;

import app.model.StockQuote;
import app.rocket.com.ui.main.MainActivity;

import java.util.ArrayList;

public class IndicesSearchWatcher implements TextWatcher {
    public final EditText searchBox;
    public final ArrayList allIndices;
    public final ArrayList selectedIndices;
    public final LayoutInflater inflater;
    public final ListView listView;
    public final MainActivity activity;

    public IndicesSearchWatcher(MainActivity activity, EditText searchBox, ArrayList allIndices, ArrayList selectedIndices, LayoutInflater inflater, ListView listView) {
        this.searchBox = searchBox;
        this.allIndices = allIndices;
        this.selectedIndices = selectedIndices;
        this.inflater = inflater;
        this.listView = listView;
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        ArrayList filterList = new ArrayList();
        // Matching is a case-insensitive substring test on the name: the query "bank" keeps "Bank
        // Index" and "Private BANK". An empty query keeps every index.
        String query = searchBox.getText().toString().toLowerCase();
        if (query.isEmpty()) {
            filterList.addAll(allIndices);
        } else {
            for (StockQuote item : ((ArrayList<StockQuote>) allIndices)) {
                if (item.name.toLowerCase().contains(query)) {
                    filterList.add(item);
                }
            }
        }
        // The caller's selection list is refilled in place from activity.selectedIndices, so
        // toggles made in the old adapter carry over only if they were already saved there.
        selectedIndices.clear();
        selectedIndices.addAll(activity.selectedIndices);
        activity.indicesAdapter = new IndicesAdapter(inflater, filterList, selectedIndices);
        listView.setAdapter(activity.indicesAdapter);
    }
}
