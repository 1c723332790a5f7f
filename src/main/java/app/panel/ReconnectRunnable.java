package app.panel;

import app.model.LoginData;

/**
 * While the panel has not received a price yet, passes its order info and the
 * logged-in client's id and code prefix to the presenter.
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
        ((PanelPresenter) panel.presenter).placeSymbolOrder(panel.orderInfo,
            LoginData.getInstance(panel.context).userInfo.clientCode, true,
            LoginData.getInstance(panel.context).userInfo.clientCode.split("-")[0]);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
