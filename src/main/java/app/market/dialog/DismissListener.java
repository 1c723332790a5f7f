/*
 * Closes the order detail panel. It clears the owning fragment's detailPanel, then sends CLOSEMBP
 * and CloseFut to the host activity, which is cast to MainActivityTab or MainActivity according to
 * MainActivityTab.isTablet. A failing cast or command propagates to the caller.
 */
package app.market.dialog;

import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

public class DismissListener implements Dismissible {
    public final OrdersFragmentSearchListener owner;

    public DismissListener(OrdersFragmentSearchListener owner) {
        this.owner = owner;
    }

    @Override
    public void dismiss() {
        this.owner.fragment.detailPanel = null;
        if (MainActivityTab.isTablet) {
            ((MainActivityTab)this.owner.fragment.context).sendCommand("CLOSEMBP", "");
            ((MainActivityTab)this.owner.fragment.context).sendCommand("CloseFut", "");
        } else {
            ((MainActivity)this.owner.fragment.context).sendCommand("CLOSEMBP", "");
            ((MainActivity)this.owner.fragment.context).sendCommand("CloseFut", "");
        }

    }
}
