/*
 * Runs once an order has been taken. It clears the activity's pending message and status text,
 * shows an alert and a notice with the success message, and stops the "order" and "trade" refresh
 * timers.
 */
package app.rocket.com.ui.main.handlers;

import app.rocket.com.R;
import app.util.AppActions;
import app.rocket.com.ui.main.MainActivity;

public class OrderSuccessTask implements Runnable {
    public final MainActivity activity;

    public OrderSuccessTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.pendingMessage = "";
        activity.statusText = "";
        String message = "Your order has been taken successfully, please check Orders / Trades screen for the order status.";
        AppActions.showAlert(activity, null, message);
        // The notice joins the title, the message and the current time in milliseconds with "<<>>"
        // separators.
        activity.mainView.showNotice(activity.getString(R.string.neworder) + "<<>>" + message + "<<>>" + System.currentTimeMillis());
        activity.refreshTimers.get("order").stop();
        activity.refreshTimers.get("trade").stop();
    }
}
