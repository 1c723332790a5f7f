/*
 * Takes the result of the filter dialog, stores the chosen triggers, sort mode and direction on
 * the shared QuoteListFragment, and re-runs its sort and filter.
 */
package app.order.ui;

import java.util.ArrayList;

public class SelectionListener implements FilterDialog.FilterListener {
    public final QuoteListFragment state;

    public SelectionListener(QuoteListFragment fragment) {
        state = fragment;
    }

    @Override
    public void onFilterChanged(ArrayList<Integer> selectedTriggers, int selectedSort, boolean ascending) {
        state.selectedFilters = selectedTriggers;
        state.sortMode = selectedSort;
        state.descending = ascending;
        // The adapter reference is cleared before sortAndFilter runs, so sortAndFilter sees no
        // current adapter.
        state.adapter = null;
        state.sortAndFilter();
    }
}
