/*
 * Dismiss callback that clears the owning fragment's detail panel and sends closing commands to
 * the hosting activity. It sends CLOSEMBP only when OrderFragment.ordersChanged is set, and
 * CloseFut on every call.
 */
package app.market.dialog;

import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

public class CloseAndNotifyDismiss implements Dismissible {
    public final OrdersFragmentSearchListener owner;

    public CloseAndNotifyDismiss(OrdersFragmentSearchListener ordersFragmentSearchListener) {
        this.owner = ordersFragmentSearchListener;
    }

    @Override
    public void dismiss() {
        // Cleared before the casts below, so the fragment drops the panel even if a cast throws.
        this.owner.fragment.detailPanel = null;
        // The activity is cast by mode, so its real type must match MainActivityTab.isTablet.
        if (MainActivityTab.isTablet) {
            if (OrderFragment.ordersChanged) {
                ((MainActivityTab) this.owner.fragment.context).sendCommand("CLOSEMBP", "");
            }
            ((MainActivityTab) this.owner.fragment.context).sendCommand("CloseFut", "");
            return;
        }
        if (OrderFragment.ordersChanged) {
            ((MainActivity) this.owner.fragment.context).sendCommand("CLOSEMBP", "");
        }
        ((MainActivity) this.owner.fragment.context).sendCommand("CloseFut", "");
    }
}
