/*
 * On click, resets the tab activity's navigator and then dismisses the dialog, so the reset has
 * already run when the dialog closes.
 */
package app.rocket.com.ui.main.handlers;

import android.app.Dialog;
import android.view.View;

import app.rocket.com.ui.main.MainActivityTab;

public class ConfirmDismissListener implements View.OnClickListener {
    public final MainActivityTab tab;
    public final Dialog dialog;

    public ConfirmDismissListener(MainActivityTab tab, Dialog dialog) {
        this.tab = tab;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        tab.navigator.reset();
        dialog.dismiss();
    }
}
