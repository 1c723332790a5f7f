/*
 * Toggles an index in the tablet's concise index picker when a row is tapped. It then sends an
 * OPENCONCISEINDEX command for that symbol and appends the symbol to the tab's selection string.
 * Finally it saves the adapter's selected set for the client and refreshes the index list.
 */
package app.rocket.com.ui.main.handlers;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivityTab;

public class ConciseIndexItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivityTab tab;
    public final LinearLayout layout;
    public final LayoutInflater inflater;

    public ConciseIndexItemClickListener(MainActivityTab tab, LinearLayout layout, LayoutInflater inflater) {

        this.tab = tab;
        this.layout = layout;
        this.inflater = inflater;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int status = tab.indicesAdapter.toggleIndex(position);
        // toggleIndex's result picks the reaction: 1 or -1 rebuild the list into the layout, 0
        // shows the error_max message, and any other value does neither.
        if (status == 1 || status == -1) {
            tab.buildIndicesList(layout, inflater);
        } else if (status == 0) {
            tab.showMessage(tab.getString(R.string.error_max), false);
        }

        try {

            // The command is pipe separated as OPENCONCISEINDEX|clientCode|clientName|symbol; a
            // failure here is printed and the steps below still run.
            tab.sendCommand("OPENCONCISEINDEX|" + tab.getSession().userInfo.clientCode + "|" + tab.getSession().userInfo.clientName + "|" + tab.indicesAdapter.indices.get(position).symbol);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The symbol is appended with a leading "~" on every tap, whatever toggleIndex returned,
        // so tapping "A" then "B" turns "" into "~A~B".
        tab.indexSelection += "~" + tab.indicesAdapter.indices.get(position).symbol;
        tab.mainView.saveIndices(tab.indicesAdapter.selected, tab.getSession().userInfo.clientCode);
        tab.selectedIndices = tab.indicesAdapter.selected;
        tab.refreshIndexList();
    }
}
