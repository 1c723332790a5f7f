/*
 * On click, closes the dialog first and then finishes the main activity, so one tap both dismisses
 * the prompt and ends the screen.
 */
package app.rocket.com.ui.main.handlers;

import android.app.Dialog;
import android.view.View;

import app.rocket.com.ui.main.MainActivity;

public class DismissAndFinishListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Dialog dialog;

    public DismissAndFinishListener(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.finish();
    }
}
