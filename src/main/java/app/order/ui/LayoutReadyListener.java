/*
 * Once the quote list's view tree has been laid out, refreshes the list adapter and hands the
 * list, search bar, filter button and first row to the hosting activity's positionViews. The phone
 * or tablet activity is picked by MainActivityTab.isTablet. The listener then unregisters itself,
 * so each registration runs this just once.
 */
package app.order.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

public class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final QuoteListFragment state;

    public LayoutReadyListener(QuoteListFragment fragment) {
        state = fragment;
    }

    @Override
    public void onGlobalLayout() {
        state.adapter.notifyDataSetChanged();
        // Stays null so that an empty adapter passes null as the first-row view, because there is
        // no child at position 0 to read.
        View view = null;
        // The context is cast to the activity matching isTablet, so a mismatched host activity
        // throws ClassCastException here.
        if (MainActivityTab.isTablet) {
            ((MainActivityTab) state.context).positionViews(
                    state.rootView.findViewById(R.id.recyclerView),
                    state.rootView.findViewById(R.id.searchParent),
                    state.rootView.findViewById(R.id.filter_id),
                    state.adapter.getItemCount() > 0 ? state.recyclerView.getLayoutManager().getChildAt(0) : view);
        } else {
            ((MainActivity) state.context).positionViews(
                    state.rootView.findViewById(R.id.recyclerView),
                    state.rootView.findViewById(R.id.searchParent),
                    state.rootView.findViewById(R.id.filter_id),
                    state.adapter.getItemCount() > 0 ? state.recyclerView.getLayoutManager().getChildAt(0) : view
            );
        }
        // Removing itself matters because global layout fires on every layout pass, and
        // positionViews would otherwise run again each time.
        state.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
