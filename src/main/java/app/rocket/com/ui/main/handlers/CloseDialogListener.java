/*
 * Click handler that does nothing on a click except dismiss the dialog given to its constructor.
 */
package app.rocket.com.ui.main.handlers;

import android.app.Dialog;
import android.view.View;

import app.rocket.com.ui.main.MainActivity;

public class CloseDialogListener implements View.OnClickListener {
    public final Dialog dialog;

    public CloseDialogListener(MainActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
