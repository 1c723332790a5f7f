/*
 * Callbacks that the presenter's view implements. DataArrayRequest and UserLogRequest call
 * onError, showDataArray and showLoginInfo on it after a null check.
 */
package app.account.settings;

import java.util.ArrayList;

import app.model.MaskedAccount;
import app.model.OrderRecord;

import org.json.JSONArray;

public interface SupportCallback {
    void showTickets(ArrayList<MaskedAccount> tickets);

    void showLoginInfo(String loginInfo);

    void onError(String error);

    void showTrades(ArrayList<OrderRecord> trades);

    void showDataArray(JSONArray jsonArray);

    void setLoading(boolean isLoading);
}
