package app.panel;

import app.model.LoginData;

/**
 * While the panel has not received a price yet, passes its order info, the
 * login token and the client's code prefix to the presenter.
 */
public class ReconnectRunnable implements Runnable {
  public final EditOrderFragment panel;

  public ReconnectRunnable(EditOrderFragment panel) {
    this.panel = panel;
  }

  @Override
  public void run() {
    // Does nothing once a price has arrived, so later runs are harmless.
    if (!panel.priceReceived) {
      // Any exception, such as missing login data, is printed and swallowed, so run never throws.
      try {
        ((OrderService) panel.presenter).placeOrder(panel.orderInfo,
            LoginData.getInstance(panel.context).userInfo.clientName, true,
            LoginData.getInstance(panel.context).userInfo.clientCode.split("-")[0]);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
