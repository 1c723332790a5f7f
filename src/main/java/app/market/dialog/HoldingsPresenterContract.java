/*
 * Presenter calls for quote and detail requests keyed by a login token, placing an order for a
 * position, and reading a JSON string by key.
 */
package app.market.dialog;

import org.json.JSONObject;

import app.model.PositionRow;
import app.model.Scrip;

/**
 * What HoldingsPresenter offers its view.
 */
public interface HoldingsPresenterContract {
    void requestQuote(Scrip quote, String loginToken, boolean isMbp);
    void fetchDetails(Scrip quote, String loginToken);
    void placeOrder(String userCode, String loginToken, PositionRow pos);
    String getJsonString(JSONObject obj, String key);
}
