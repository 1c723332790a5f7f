/*
 * Declares what a presenter can ask an order panel's view to do: show an order, errors, messages,
 * toasts, an order book and trades; set mode, title and loading; clear; refresh; or go back.
 */
package app.panel;

import app.model.PositionRow;

import org.json.JSONArray;

public interface PanelCallbacks {
    void showOrder(PositionRow response);

    void showError(String message);

    void hideProgress();

    void refresh();

    void showMessage(String title, String message);

    void clearList();

    void showBook(JSONArray buyData, JSONArray sellData);

    void setMode(int mode);

    void goBack();

    void showTitle(String title);

    void setLoading(boolean loading);

    void showToast(String message);

    void showTrades(JSONArray trades);
}
