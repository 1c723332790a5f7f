/*
 * Receives the filter dialog's choices, stores the selected statuses, sort type and sort direction
 * on the OrdersFragment, and then calls refreshList.
 */
package app.market.dialog;

import java.util.ArrayList;

import app.order.ui.FilterDialog;

public class SelectionCallback implements FilterDialog.FilterListener {
    public final OrdersFragment owner;

    public SelectionCallback(OrdersFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onFilterChanged(ArrayList<Integer> selectedStatuses, int sortType, boolean isDescending) {
        this.owner.filterIndices = selectedStatuses;
        this.owner.sortType = sortType;
        this.owner.sortDescending = isDescending;
        // The refresh runs last, so it sees all three new values.
        this.owner.refreshList();
    }
}
