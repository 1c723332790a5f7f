package app.config;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the Google Play Store for this app when a button is clicked.
 * This class:
 * <ul>
 *   <li>Dismisses the specified {@link android.app.Dialog}.</li>
 *   <li>Attempts to launch the Google Play Store app using a market:// URI.</li>
 *   <li>Uses the provided {@link android.content.Context} to start the activity.</li>
 * </ul>
 */
public final class MarketClickListener implements View.OnClickListener {

    /**
     * Dialog that should be dismissed before opening the Play Store.
     */
    public final Dialog dialog;

    /**
     * Context used to launch the Play Store activity.
     */
    public final Context context;

    /**
     Creates a new MarketClickListener.

     @param dialog the dialog to dismiss when the click occurs.
     @param context the context to start the Play Store activity.
     */
    public MarketClickListener(Dialog dialog, Context context) {
        // Store the dialog reference so we can close it.
        this.dialog = dialog;
        // Store the context to launch the intent.
        this.context = context;
    }

    /**
     * Called when the view is clicked.
     *      Closes the dialog.
     *      Starts an intent to open the Google Play Store page
     *       for this app's package name.
     * @param v the clicked view (the button that triggers opening
     *          the Play Store).
     */
    @Override
    public void onClick(View v) {
        // Close the dialog immediately.
        this.dialog.dismiss();
        // Create a new VIEW intent with the Play Store URI:
        // "market://details?id=" + app's packageName.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        // Launch the Play Store activity.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app on the device can handle the market link.
        }
    }
}
