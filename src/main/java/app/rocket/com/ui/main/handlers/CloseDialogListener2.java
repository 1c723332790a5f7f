/*
 * Closes the specific dialog passed at construction when its view is clicked, independent of any
 * state on the tab.
 */
package app.rocket.com.ui.main.handlers;

import android.app.Dialog;
import android.view.View;

import app.rocket.com.ui.main.MainActivityTab;

public class CloseDialogListener2 implements View.OnClickListener{
    public final Dialog dialog;

    public CloseDialogListener2(MainActivityTab tab, Dialog dialog) {

        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
