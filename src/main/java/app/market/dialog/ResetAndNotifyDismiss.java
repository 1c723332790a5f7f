/*
 * Dismiss callback that clears the fragment's detail panel and resets its selection to -1. It then
 * sends CLOSEMBP followed by CloseFut on every call, to whichever activity type
 * MainActivityTab.isTablet selects.
 */
package app.market.dialog;

import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

public class ResetAndNotifyDismiss implements Dismissible {
    public final OrdersFragmentSearchListener owner;

    public ResetAndNotifyDismiss(OrdersFragmentSearchListener ordersFragmentSearchListener) {
        this.owner = ordersFragmentSearchListener;
    }

    @Override
    public void dismiss() {
        this.owner.fragment.detailPanel = null;
        // Reset here, unlike CloseAndNotifyDismiss, which leaves the selected index as it was.
        this.owner.fragment.selectedIndex = -1;
        if (MainActivityTab.isTablet) {
            ((MainActivityTab) this.owner.fragment.context).sendCommand("CLOSEMBP", "");
            ((MainActivityTab) this.owner.fragment.context).sendCommand("CloseFut", "");
            return;
        }
        ((MainActivity) this.owner.fragment.context).sendCommand("CLOSEMBP", "");
        ((MainActivity) this.owner.fragment.context).sendCommand("CloseFut", "");
    }
}
