/*
 * Runs the same close sequence as DismissListener. It clears the fragment's detailPanel, then
 * sends CLOSEMBP and CloseFut to the activity type that MainActivityTab.isTablet selects.
 */
package app.market.dialog;

import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

public class MbpCloseListener implements Dismissible {
    public final OrdersFragmentSearchListener owner;

    public MbpCloseListener(OrdersFragmentSearchListener owner) {
        this.owner = owner;
    }

    @Override
    public void dismiss() {
        // detailPanel is cleared before the try block, so it stays null even when the cast or a
        // command throws. That exception is printed, not passed on.
        this.owner.fragment.detailPanel = null;
        try {
            if (MainActivityTab.isTablet) {
                ((MainActivityTab) this.owner.fragment.context).sendCommand("CLOSEMBP", "");
                ((MainActivityTab) this.owner.fragment.context).sendCommand("CloseFut", "");
            } else {
                ((MainActivity) this.owner.fragment.context).sendCommand("CLOSEMBP", "");
                ((MainActivity) this.owner.fragment.context).sendCommand("CloseFut", "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
