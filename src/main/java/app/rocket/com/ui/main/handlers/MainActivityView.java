/*
 * Declares what the main screen offers to other code: session and login checks, order placement,
 * messages and popups, preference storage, connection and socket state, and the record list behind
 * ApiHistoryAdapter. In the code here, saveIndices receives a selection list with the session's
 * client code, and showNotice receives text joined by "<<>>".
 */
package app.rocket.com.ui.main.handlers;

import app.model.LoginData;
import app.model.Scrip;
import app.model.StockQuote;
import app.model.TradeRecord;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public interface MainActivityView {
    void setTabPosition(int position, int offset);
    /**
     * IndicesConfirmListener passes IndicesAdapter.selected here, so the implementation gets the
     * same list object that the adapter and activity keep using.
     */
    void saveIndices(ArrayList<StockQuote> stockQuoteList, String clientId);
    boolean isActive();
    String getLocalizedString(int resId, String defaultValue);
    boolean isLoggedIn();
    int[] getIndexIds();
    /**
     * OrderTakenRunnable passes the title, the message and the current time in milliseconds,
     * joined by "<<>>".
     */
    void showNotice(String message);
    boolean validateSession(String username, String password, String accessCode, boolean b, String remarks);
    void setSoundEnabled(boolean b);
    void resetSession();
    void sendOrder(String accountId, String quantity, String price);
    void openWebView(String url, String title, String orderId);
    String getSelectedSymbol();
    void showTradeResult(boolean b, Scrip scrip);
    LoginData getAccountInfo();
    void submitForm(String fields, String key, String value, String type) ;
    void stopPolling();
    void logout();
    /**
     * The only member declared to throw, so callers must handle JSONException.
     */
    String getPayload() throws JSONException;
    void setLoadingState(boolean b, String orderTaken);
    boolean isDemoMode();
    void openOrderScreen(String symbol, String orderType, String type , int index) ;
    int getUserAuth();
    void showDialogMessage(String title, String content, boolean showProgress);
    void showPopup(String content);
    void clearOrderInput();
    void sendRequest(HashMap<String, String> params, int orderId, Scrip scrip);
    void placeTrade(String instrument, String quantity, int orderId, String key);
    void updateSelection(int oldSelection, int newSelection);
    void refreshTabs();
    void showMessage(String message);
    void openUrl(String url);
    void refreshAccount();
    void storePreference(String key, String value);
    void setBusy(boolean status);
    boolean isOnline();
    boolean isConnected();
    void setRefreshing(boolean b);
    void setNavigationVisible(boolean visible);
    boolean isSocketConnected();
    void sendJson(String command, JSONObject data);
    Scrip[] getServiceArray();
    void logEvent(String eventType, String targetId, String targetName, String targetClass, String screen, String opId, long timestamp);
    void showError(String title, String content);
    boolean consumeSettingsFlag();
    boolean isReady();
    /**
     * Returns TradeRecord items, the type ApiHistoryAdapter shows one per row.
     */
    ArrayList<TradeRecord> getApiHistory();
    int[] getPortfolioIds();
    boolean isTradeEnabled();
}
