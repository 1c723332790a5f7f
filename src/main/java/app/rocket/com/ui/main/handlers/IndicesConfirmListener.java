/*
 * On confirm, saves the adapter's current selection under the session's client code and makes that
 * same list object the activity's selected indices. It then redraws the index list and closes the
 * dialog.
 */
package app.rocket.com.ui.main.handlers;

import android.app.Dialog;
import android.view.View;

import app.rocket.com.ui.main.MainActivity;

public class IndicesConfirmListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Dialog dialog;

    public IndicesConfirmListener(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        activity.mainView.saveIndices(activity.indicesAdapter.selected, activity.getSession().userInfo.clientCode);
        activity.selectedIndices = activity.indicesAdapter.selected;
        activity.refreshIndexList();
        dialog.dismiss();
    }
}
