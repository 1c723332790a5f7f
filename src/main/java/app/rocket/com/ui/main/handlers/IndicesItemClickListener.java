/*
 * Handles a tap on an index row. toggleIndex updates the adapter's selection, then the list is
 * rebuilt or a limit message is shown. After that the tapped symbol is sent to the server and the
 * selection is saved and handed back to the activity.
 */
package app.rocket.com.ui.main.handlers;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;

public class IndicesItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final LayoutInflater inflater;

    public IndicesItemClickListener(MainActivity activity, LinearLayout layout, LayoutInflater inflater) {
        this.activity = activity;
        this.layout = layout;
        this.inflater = inflater;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int status = this.activity.indicesAdapter.toggleIndex(position);
        // Both -1 and 1 mean the selection changed; 0 means the limit of four blocked the add.
        if (status == 1 || status == -1) {
            this.activity.buildIndicesList(this.layout, this.inflater);
        } else if (status == 0) {
            this.activity.showMessage(this.activity.getString(R.string.error_max), false);
        }
        try {
            // Sent on every tap, including removals and the limit case, as
            // OPENCONCISEINDEX|clientId|loginToken|symbol (clientName holds the login token).
            this.activity.sendCommand("OPENCONCISEINDEX" + "|" + this.activity.getSession().userInfo.clientCode + "|" + this.activity.getSession().userInfo.clientName + "|" + this.activity.indicesAdapter.indices.get(position).symbol);
            // Each tap appends "~" and the symbol, whether or not the index stayed selected, so
            // tapping A then B on an empty string gives "~A~B".
            this.activity.indexSelection += "~" + this.activity.indicesAdapter.indices.get(position).symbol;
            activity.mainView.saveIndices(this.activity.indicesAdapter.selected, activity.getSession().userInfo.clientCode);
            this.activity.selectedIndices = this.activity.indicesAdapter.selected;
            this.activity.refreshIndexList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
