/*
 * One-shot layout listener. On the first global layout pass it builds the indices list into the
 * layout, then unregisters itself so later layout passes do not build it again.
 */
package app.rocket.com.ui.main.handlers;

import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import app.rocket.com.ui.main.MainActivityTab;

public class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivityTab tab;
    public final LinearLayout layout;
    public final LayoutInflater inflater;

    public LayoutReadyListener(MainActivityTab tab, LinearLayout layout, LayoutInflater inflater) {

        this.tab = tab;
        this.layout = layout;
        this.inflater = inflater;
    }

    @Override
    public void onGlobalLayout() {

        tab.buildIndicesList(layout, inflater);
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
