package app.panel;

import app.model.PositionRow;

import org.json.JSONArray;

/**
 * Operations a panel offers for order results, errors, progress, messages, order book and trade
 * data.
 */
public interface PanelCallbacks {
    void showOrderResponse(PositionRow response);

    void showError(String message);

    void hideProgress();

    void reloadPositions();

    void showMessageWithTitle(String title, String message);

    void clearPositions();

    void showOrderbook(JSONArray buyData, JSONArray sellData);

    void setBuySellMode(int mode);

    void goBack();

    void showDialogTitle(String title);

    void setProgressGone(boolean gone);

    void showToast(String message);

    void showTrades(JSONArray trades);
}
