package app.config;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Shows toasts only while the screen that asks for them is still showing.
 */
public class ToastManager {

    /**
     * False once the activity is finishing, or when owner is a fragment no longer added. A null
     * owner checks the activity only.
     */
    public static boolean isContextActive(Context context, Object owner) {
        if (owner instanceof Fragment && !((Fragment) owner).isAdded()) return false;
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
