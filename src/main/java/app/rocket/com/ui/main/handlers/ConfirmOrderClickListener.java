/*
 * Confirms the index choice: it saves the adapter's selected indices for the current client code,
 * points the tab's selectedIndices at them, refreshes the index list and closes the dialog.
 */
package app.rocket.com.ui.main.handlers;

import android.app.Dialog;
import android.view.View;

import app.rocket.com.ui.main.MainActivityTab;

public class ConfirmOrderClickListener implements View.OnClickListener {
    public final MainActivityTab tab;
    public final Dialog dialog;

    public ConfirmOrderClickListener(MainActivityTab tab, Dialog dialog) {

        this.tab = tab;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        tab.mainView.saveIndices(tab.indicesAdapter.selected, tab.getSession().userInfo.clientCode);
        tab.selectedIndices = tab.indicesAdapter.selected;
        tab.refreshIndexList();
        dialog.dismiss();
    }
}
