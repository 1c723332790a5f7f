package app.market.dialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.model.Holding;
import app.model.PositionRow;
import app.model.QuoteRow;
import app.model.Scrip;

/**
 * Receives presenter results. SecurityCallback calls onComplete before onFailure on error, and
 * onDataReceived before onComplete on success.
 */
public interface HoldingsView {
    void onStart();
    void onFinish();
    void onFailure(String err);
    void onComplete();
    void onDataReceived(String symbol, String data);
    void onQuoteUpdate(String symbol, String data);
    void onDepthUpdate(JSONArray bids, JSONArray asks);
    void onMessage(String msg);
    void onQuoteSelected(Scrip quote);
    void onHoldingsUpdate(HashMap<String, Holding> data);
    void onTickUpdate(Scrip data);
    void onOrderList(ArrayList<QuoteRow> quotes);
    void onTradeUpdate(PositionRow tradeDetail, String orderNumber);
}
