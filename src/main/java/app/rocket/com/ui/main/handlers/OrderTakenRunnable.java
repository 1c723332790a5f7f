/*
 * Reports an order that was taken. It clears the tab activity's pending message and status text,
 * and shows an alert and a notice with a fixed message. It then stops the order and trade refresh
 * timers.
 */
package app.rocket.com.ui.main.handlers;

import app.rocket.com.ui.main.MainActivityTab;

import app.rocket.com.R;
import app.util.AppActions;

public class OrderTakenRunnable implements Runnable {
    public final MainActivityTab tab;

    public OrderTakenRunnable(MainActivityTab tab) {
        this.tab = tab;
    }

    @Override
    public void run() {
        tab.pendingMessage = "";
        tab.statusText = "";
        String message = "Your order has been taken successfully, please check Orders / Trades screen for the order status.";
        AppActions.showAlert(tab, null, message);
        // The notice text is the new-order title, the message and the current time in
        // milliseconds, separated by "<<>>".
        tab.mainView.showNotice(tab.getString(R.string.neworder) + "<<>>" + message + "<<>>" + System.currentTimeMillis());
        // refreshTimers must hold both "order" and "trade" keys, or get returns null and this throws.
        tab.refreshTimers.get("order").stop();
        tab.refreshTimers.get("trade").stop();
    }
}
