/*
 * Dismisses whichever dialog the fragment's dialog field holds at the moment of the click, not at
 * construction.
 */
package app.account.settings;

import android.view.View;

public class CloseTicketDialogListener implements View.OnClickListener {
    public final AccountFragment fragment;

    public CloseTicketDialogListener(AccountFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.dialog.dismiss();
    }
}
