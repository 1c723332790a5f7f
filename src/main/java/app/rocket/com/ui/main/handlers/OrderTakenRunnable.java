package app.rocket.com.ui.main.handlers;

import app.rocket.com.ui.main.MainActivityTab;

import app.util.AppActions;

/**
 * Clears the pending order and trade ids, shows a confirmation, then refreshes the order and trade
 * tabs.
 */
public class OrderTakenRunnable implements Runnable {
    public final MainActivityTab tab;

    public OrderTakenRunnable(MainActivityTab tab) {
        this.tab = tab;
    }

    @Override
    public void run() {
        tab.pendingOrderId = "";
        tab.pendingTradeId = "";
        AppActions.showAlert(tab, null, "Your order has been taken successfully, please check Orders / Trades screen for the order status.");
        // tabViews must hold both "order" and "trade" keys, or get returns null and this throws.
        tab.tabViews.get("order").refresh();
        tab.tabViews.get("trade").refresh();
    }
}
