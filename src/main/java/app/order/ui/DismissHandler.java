/*
 * Runs when the quote list's bottom sheet is dismissed. It drops the fragment's bottomSheet
 * reference, sends the CLOSEMBP, CloseFut and CloseIndices commands to the hosting activity chosen
 * by the tablet flag, and clears the activity's selectedSymbol.
 */
package app.order.ui;

import app.market.dialog.Dismissible;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

public class DismissHandler implements Dismissible {
    public final QuoteListFragment dialog;

    public DismissHandler(QuoteListFragment fragment) {
        this.dialog = fragment;
    }

    @Override
    public void dismiss() {
        dialog.bottomSheet = null;
        if (MainActivityTab.isTablet) {
            // CLOSEMBP is skipped while the fragment's sheetPending is set. The other two commands
            // and the symbol reset run every time.
            if (!dialog.sheetPending)
                ((MainActivityTab) dialog.context).sendCommand("CLOSEMBP", "");
            ((MainActivityTab) dialog.context).sendCommand("CloseFut", "");
            ((MainActivityTab) dialog.context).sendCommand("CloseIndices", "");
            ((MainActivityTab) dialog.context).selectedSymbol = "";
        } else {
            if (!dialog.sheetPending)
                ((MainActivity) dialog.context).sendCommand("CLOSEMBP", "");
            ((MainActivity) dialog.context).sendCommand("CloseFut", "");
            ((MainActivity) dialog.context).sendCommand("CloseIndices", "");
            ((MainActivity) dialog.context).selectedSymbol = "";
        }
    }
}
