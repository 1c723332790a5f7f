/*
 * Closes the specific dialog passed in at construction, not the fragment's dialog field.
 */
package app.account.settings;

import android.app.Dialog;
import android.view.View;

public class DismissSupportDialogListener implements View.OnClickListener {
    public final Dialog dialog;

    public DismissSupportDialogListener(AccountFragment fragment, Dialog dialog) {

        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
    }
}
