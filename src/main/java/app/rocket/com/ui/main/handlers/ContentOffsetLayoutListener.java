/*
 * Measures the main activity's tab bar and screen height after a layout pass and stores both in
 * the activity. It then pulls the content view up by the tab bar height using a negative top
 * margin.
 */
package app.rocket.com.ui.main.handlers;

import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;

public class ContentOffsetLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;

    public ContentOffsetLayoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // Removing this listener first keeps the new layout pass that setLayoutParams requests
        // below from calling it again through the account view's observer.
        activity.findViewById(R.id.account).getViewTreeObserver().removeOnGlobalLayoutListener(this);
        activity.tabHeight = activity.tabBar.getHeight();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        activity.screenHeight = displayMetrics.heightPixels;
        // shift the content up by the measured tab bar height
        int offset = activity.tabHeight;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) activity.contentView.getLayoutParams();
        // For a 96-pixel tab bar the margin becomes -96, so the content starts 96 pixels higher.
        // The cast above requires the content view's parent to be a LinearLayout.
        params.topMargin = -offset;
        activity.contentView.setLayoutParams(params);
        activity.findViewById(R.id.account).getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
