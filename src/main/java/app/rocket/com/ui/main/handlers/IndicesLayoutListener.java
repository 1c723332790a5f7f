/*
 * Builds the index list once the layout has been laid out, then unregisters itself from that
 * layout's observer so later layout passes do not rebuild it.
 */
package app.rocket.com.ui.main.handlers;

import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import app.rocket.com.ui.main.MainActivity;

public class IndicesLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final LayoutInflater inflater;

    public IndicesLayoutListener(MainActivity activity, LinearLayout layout, LayoutInflater inflater) {
        this.activity = activity;
        this.layout = layout;
        this.inflater = inflater;
    }

    @Override
    public void onGlobalLayout() {
        activity.buildIndicesList(layout, inflater);
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
