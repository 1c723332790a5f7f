/*
 * Dismiss callback that only clears the fragment's detail panel and sets its selected index to -1,
 * sending nothing to the activity.
 */
package app.market.dialog;

public class ResetDismiss implements Dismissible {
    public final OrdersFragmentSearchListener owner;

    public ResetDismiss(OrdersFragmentSearchListener ordersFragmentSearchListener) {
        this.owner = ordersFragmentSearchListener;
    }

    @Override
    public void dismiss() {
        this.owner.fragment.detailPanel = null;
        this.owner.fragment.selectedIndex = -1;
    }
}
