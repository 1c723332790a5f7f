/*
 * Callback surface through which presenter results reach the holdings screen: loading state,
 * positions with quotes, tick sizes, order removal and updates, titles, bottom bar, edit requests,
 * messages and symbol data.
 */
package app.market.dialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.model.Holding;
import app.model.PositionRow;
import app.model.QuoteRow;
import app.model.Scrip;

/**
 * Receives presenter results. SecurityCallback calls onLoadComplete before showMessage on error, and
 * onSymbolUpdate before onLoadComplete on success.
 */
public interface HoldingsView {
    void showDialog();
    void onPositionsReceived(JSONArray positions, JSONArray quotes);
    void setTickSizes(ArrayList<QuoteRow> list);
    void onOrderRemoved(String oeId);
    void onOrderUpdated(Scrip scrip);
    void notifyActivity(String mainTitle, String secTitle);
    void showBottomBar(Scrip scrip);
    void showEditPosition(PositionRow selectedPosition, String edit);
    void showMessage(String msg);
    void onLoadComplete();
    void onDataLoaded(HashMap<String, Holding> data);
    void onLoading();
    /**
     * In SecurityCallback, scripInfo is the response's "data" string and key is the stream key the
     * callback was built with.
     */
    void onSymbolUpdate(String scripInfo, String key);
}
