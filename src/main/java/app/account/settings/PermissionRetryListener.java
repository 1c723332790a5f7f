/*
 * Positive-button handler for the storage permission rationale dialog. It asks the system again
 * for the permission list it was built with, using request code 123 as AttachFileClickListener
 * does, so both requests report back under the same code.
 */
package app.account.settings;

import android.annotation.TargetApi;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

public class PermissionRetryListener implements DialogInterface.OnClickListener {
    public final AccountFragment fragment;
    public final List permissions;

    public PermissionRetryListener(AccountFragment fragment, List permissions) {

        this.fragment = fragment;
        this.permissions = permissions;
    }

    @TargetApi(16)
    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = fragment.getActivity();
        ActivityCompat.requestPermissions(activity, (String[]) permissions.toArray(new String[permissions.size()]), 123);
    }
}
