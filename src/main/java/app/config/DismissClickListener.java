package app.config;

import android.app.Dialog;
import android.view.View;

/**
 Closes a dialog and performs an optional post-dismiss action.
 If a callback is provided, its onAction() method is invoked after
 the dialog has been dismissed.
 */
public final class DismissClickListener implements View.OnClickListener {

    /**
     * The dialog to be dismissed.
     */
    public final Dialog dialog;

    /**
     * Optional callback invoked after the dialog is dismissed.
     */
    public final OnActionListener callback;

    /**
     Creates a new DismissClickListener.

     @param dialog the dialog to be closed when clicked.
     @param callback an optional callback to run after dismissal, or null.
     */
    public DismissClickListener(Dialog dialog, OnActionListener callback) {
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // Dismiss runs first, so the callback always sees a dismissed dialog. With a null callback
        // the click only closes it.
        this.dialog.dismiss();
        if (this.callback != null) {
            this.callback.onAction();
        }
    }
}
