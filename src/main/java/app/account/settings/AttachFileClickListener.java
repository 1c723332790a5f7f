/*
 * Handles the attach-file tap on the account screen by enforcing a limit of four attachments and
 * then making sure write access to external storage is granted before opening the file picker. On
 * API 23 and later a missing permission is either requested at once or, when the system says a
 * rationale should be shown, explained in a dialog whose button asks again through
 * PermissionRetryListener. In both of those cases this tap does not open the picker.
 */
package app.account.settings;

import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

import java.util.ArrayList;

public class AttachFileClickListener implements View.OnClickListener {
    public final AccountFragment fragment;

    public AttachFileClickListener(AccountFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // With four or more files already in the fragment's list the tap only reports an error, so
        // size 4 stops here and size 3 goes on.
        if (fragment.attachedFiles.size() >= 4) {
            fragment.onError(fragment.getString(R.string.error_file_limit));
        } else {
            // stays true when the storage permission is already granted
            boolean permissionGranted = true;
            // Below API 23 there is no runtime check here, so the flag stays true and the picker
            // opens directly.
            if (Build.VERSION.SDK_INT >= 23) {
                ArrayList neededPermissions = new ArrayList();
                if (ContextCompat.checkSelfPermission(fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    neededPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
                }
                if (neededPermissions.size() > 0) {
                    // When no rationale is needed the permission is requested at once with request
                    // code 123; otherwise an explanatory dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        ActivityCompat.requestPermissions(fragment.getActivity(), (String[]) neededPermissions.toArray(new String[neededPermissions.size()]), 123);
                    } else {
                        try {
                            // The host is cast to MainActivityTab or MainActivity according to the
                            // static isTablet flag, and the dialog is only built while that
                            // activity is not finishing; any exception here is printed and
                            // swallowed.
                            if (MainActivityTab.isTablet ? !((MainActivityTab) fragment.getActivity()).isFinishing()
                                    : !((MainActivity) fragment.getActivity()).isFinishing()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                                builder.setCancelable(true);
                                builder.setTitle("Permission necessary");
                                builder.setMessage("External storage permission is necessary");
                                builder.setPositiveButton(android.R.string.yes, new PermissionRetryListener(fragment, neededPermissions));
                                builder.create().show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Any missing permission means this tap ends without opening the picker.
                    permissionGranted = false;
                }
            }
            if (permissionGranted) {
                fragment.openFilePicker();
            }
        }
    }
}
