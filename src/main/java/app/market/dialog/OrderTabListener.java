/*
 * Operations a quote detail sheet hands to its host: order detail and preview for a scrip with its
 * JSON data, closing and editing orders, placing an order for a position, and quote requests,
 * subscriptions and security lookups.
 */
package app.market.dialog;

import org.json.JSONArray;

import app.model.PositionRow;
import app.model.Scrip;
import app.model.TradeBookRow;

/**
 * What a quote detail sheet asks of the order pages that opened it (OrderFragment.OrderPagerAdapter).
 */
public interface OrderTabListener {
    void showOrderDetail(Scrip scripData, JSONArray jsonArray, boolean showEdit, String source);

    void showOrderPreview(Scrip scripData, JSONArray jsonArray, int requestType);

    void showCloseOrderDialog(String scriptName, String orderId);

    void fetchSecurityInfo(String permitToken);

    boolean isValidScrip(String token);

    void placeOrder(PositionRow pos);

    void requestQuote(Scrip scrip, boolean isMbp);

    void subscribeScrip(Scrip scrip);

    void editOrder(TradeBookRow order, JSONArray quote);
}
