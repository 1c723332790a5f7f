/*
 * Callbacks a presenter uses to update an order screen. TradePresenter calls them from its network
 * callbacks to toggle progress and loading, to show quotes, messages, results and positions, and
 * to report order state, which is -1 on failure and 0 on success.
 */
package app.chart.ui;

import org.json.JSONArray;
import org.json.JSONObject;

public interface OrderView {
    public void showData(String data);
    public void setProgressVisible(boolean visible);
    public void showMessage(String msg);
    public void hideProgress();
    public void showProgress();
    public void setLoading(boolean loading);
    public void setOrderState(int state);
    public void showQuote(JSONObject quoteData);

    public void showResult(String response);

    public void showResponse(String response);

    public void showOrderStatus(String tag, String response);

    public void showTradeResult(String symbolToken,String volume);

    public void showPositions(JSONArray positions,JSONArray holdings);
}
