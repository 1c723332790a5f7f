/*
 * On click, closes the dialog first and then finishes the tab activity, so one tap both dismisses
 * the prompt and ends the screen.
 */
package app.rocket.com.ui.main.handlers;

import android.app.Dialog;
import android.view.View;

import app.rocket.com.ui.main.MainActivityTab;

public class DismissAndFinishTabListener implements View.OnClickListener {
    public final MainActivityTab tab;
    public final Dialog dialog;

    public DismissAndFinishTabListener(MainActivityTab tab, Dialog dialog) {
        this.tab = tab;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        tab.finish();
    }
}
