/*
 * Turns the holdings and quote screens' requests into server calls and feeds the results back
 * through HoldingsView. requestQuote, fetchDetails and placeOrder each build a parameter map, post
 * it through ApiManager and handle the reply in an anonymous ResponseCallback. The package's
 * separate callback classes reach this presenter through its public api and view fields, and
 * CostPriceCallback also uses loading. Each onResponse and onError handler here checks view for
 * null before using it, so once view is cleared a late reply is only logged. applyQuoteJson copies
 * a quote's JSON onto a Scrip and shows it, and getRecentSearches rebuilds the search history from
 * the journal string.
 */
package app.market.dialog;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiManager;
import app.config.AppFlags;
import app.config.ServerConfig;
import app.model.LogEntry;
import app.model.PositionRow;
import app.model.Scrip;
import app.network.callback.ResponseCallback;

public class HoldingsPresenter implements HoldingsPresenterContract{

    /**
     * Callback classes in this package also log through this instance and read session data from
     * it.
     */
    public ApiManager api;
    /**
     * Handlers test this for null, but requestQuote and placeOrder call onLoading on it right
     * away, and fetchDetails may call showBottomBar on it. It must therefore be set before those
     * methods run.
     */
    public HoldingsView view;
    /**
     * CostPriceCallback clears this flag on both response and error, before its view check.
     */
    public boolean loading = false;

    @Inject
    public HoldingsPresenter(ApiManager api) {
        this.api = api;
    }

    /**
     * Entries are inserted at index 0, so the list comes out in reverse stored order:
     * "a<#-#>b<#-#>c" yields entries for c, b and a. Any exception is printed, and the entries
     * built so far are returned.
     */
    public ArrayList<LogEntry> getRecentSearches() {
        ArrayList<LogEntry> entries = new ArrayList<>();
        try {
            String raw = api.getJournal();
            // The empty case is skipped because splitting "" would still produce one empty item.
            if (!raw.isEmpty()) {
                String[] items = raw.split("<#-#>");
                for (int i = 0; i < items.length; i++) {
                    entries.add(0, new LogEntry(items[i]));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return entries;
    }

    /**
     * Posts the scrip's token, exchange and segment to mbpUrl when isMbp is true, and to mbp1Url
     * otherwise. Every log call repeats the same choice. onLoading runs before the request, and
     * both onResponse and onError call onLoadComplete when a view is still attached.
     */
    @Override
    public void requestQuote(final Scrip quote, final String loginToken, final boolean isMbp) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("login_token", loginToken);
        params.put("symbol_token", quote.token);
        params.put("exchange", quote.exchange);
        params.put("segment", quote.segment);
        params.put("device", "android");
        view.onLoading();
        // Captured just before posting, so the logged duration covers the whole round trip.
        final long startTime = System.currentTimeMillis();
        api.postJsonArray(params, (isMbp ? ServerConfig.mbpUrl : ServerConfig.mbp1Url), new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // Dated logging depends only on AppFlags.enabled. It runs before the view check,
                // so it is recorded even when no screen is attached.
                if (AppFlags.enabled) {
                    api.logDatedEvent((isMbp ? ServerConfig.mbpUrl : ServerConfig.mbp1Url), 1, startTime, System.currentTimeMillis() - startTime, params.toString(), response.toString());
                }
                try {
                    // The first "-"-separated part of the client type is logged; for example "A-B"
                    // logs "A". A JSONException here is printed, and the response is still passed
                    // to the view.
                    api.logApiCall(api.getSessionData().userInfo.clientType.split("-")[0], startTime, System.currentTimeMillis() - startTime, (isMbp ? ServerConfig.mbpUrl : ServerConfig.mbp1Url), params.toString(), "Success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (view == null) return;
                view.onLoadComplete();
                try {
                    // The status text sits at data[0][1] and logged-off is detected by substring.
                    // A missing element throws a JSONException and the no-data dialog is shown.
                    if (response.getJSONArray("data").getJSONArray(0).getString(1).contains("User has been logged off")) {
                        view.showMessage((response.getJSONArray("data").getJSONArray(0).getString(1)));
                        view.notifyActivity(ServerConfig.mbpUrl, response.toString());
                    } else {
                        // On success the view receives element 5 of data, then element 1, in that
                        // order.
                        view.onPositionsReceived(response.getJSONArray("data").getJSONArray(5), response.getJSONArray("data").getJSONArray(1));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    view.showDialog();
                } catch (Exception ex) {
                    // Other failures, such as those thrown by the view, are only printed, and no
                    // dialog is shown.
                    ex.printStackTrace();
                }
            }

            // Only records the message in the error log. Neither the view nor the loading
            // indicator changes.
            @Override
            public void onStatus(String message) {
                try {
                    api.logErrorApi(api.getSessionData().userInfo.clientCode, api.getSessionData().userInfo.clientType, (isMbp ? ServerConfig.mbpUrl : ServerConfig.mbp1Url), params.toString(), message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {
                // When a view is attached, an error always closes the loading indicator and shows
                // the text, even when the text is empty.
                if (AppFlags.enabled) {
                    api.logDatedEvent((isMbp ? ServerConfig.mbpUrl : ServerConfig.mbp1Url), 0, startTime, System.currentTimeMillis() - startTime, params.toString(), message);
                }
                if (view == null) return;
                view.onLoadComplete();
                view.showMessage(message);
            }
        });
    }

    /**
     * When the security file has been downloaded, the prefs helper resolves the quote locally and
     * no request is made. If resolving or showing the bar throws, the code falls through to the
     * network lookup. Unlike requestQuote, this method never calls onLoading.
     */
    @Override
    public void fetchDetails(final Scrip quote, final String loginToken) {
        if (api.isFileDownloaded()) {
            try {
                api.getPrefsHelper().resolveSecurity(quote);
                view.showBottomBar(quote);
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        final HashMap<String, String> params = new HashMap<>();
        params.put("login_token", loginToken);
        params.put("symbol_token", quote.symbolToken);
        params.put("exchange", quote.exchange);
        params.put("segment", quote.segment);
        params.put("device", "android");
        params.put("isin", quote.isin);
        params.put("token_type", quote.source);
        // utype names the other exchange: a "BSE" source asks for "NSE", and any other source, for
        // example "NSE", asks for "BSE".
        params.put("utype", quote.source.equals("BSE") ? "NSE" : "BSE");
        api.postJsonObject(params, ServerConfig.bsenseChangeUrl, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (view == null) return;
                try {
                    // Only MessageType 61 replaces the scrip's symbolToken with the returned TOKEN
                    // and shows the bar. Any other type, or a missing key, leaves the view
                    // unchanged.
                    if (response.has("MessageType") && response.getInt("MessageType") == 61) {
                        quote.symbolToken = response.getString("TOKEN");
                        view.showBottomBar(quote);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The failure reaches the view as onPositionsReceived(null, null), the same
                    // call that onError makes for an empty message.
                    view.onPositionsReceived(null, null);
                }
            }

            @Override
            public void onStatus(String message) {
                try {
                    api.logErrorApi(api.getSessionData().userInfo.clientCode, api.getSessionData().userInfo.clientType, ServerConfig.bsenseChangeUrl, params.toString(), message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {
                if (view == null) return;
                // An empty message shows the generic dialog and sends null positions. A non-empty
                // message is shown as text.
                if (message.isEmpty()) {
                    view.showDialog();
                    view.onPositionsReceived(null, null);
                } else {
                    view.showMessage(message);
                }
            }
        });
    }

    /**
     * Requests the pre-edit margin details for a position and passes the pipe-separated data
     * string to showEditPosition. A "0|" prefix sends the full string together with the position.
     * Any other code sends the rejection text with a null position, unless the reply says the user
     * has been logged off.
     */
    @Override
    public void placeOrder(String userCode, String loginToken, PositionRow pos) {
        view.onLoading();
        String url = ServerConfig.preEditChangeMarginForDeliveryUrl;

        final HashMap<String, String> params = new HashMap<>();
        params.put("login_token", loginToken);
        params.put("user_id", userCode);
        // Token, exchange, market and margin flag come from the position. lMobileMode and LIMIT
        // are sent with the same fixed values on every call.
        params.put("token", pos.select);
        params.put("dest", pos.exch);
        params.put("market", pos.market);
        params.put("margin", pos.intraCncFlag);
        params.put("device", "android");
        params.put("lMobileMode", "3");
        params.put("LIMIT", "LIMIT");

        final long startTime = System.currentTimeMillis();
        api.postStringRequest(params, url, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (AppFlags.enabled) {
                    api.logDatedEvent(ServerConfig.preEditChangeMarginForDeliveryUrl, 1, startTime, System.currentTimeMillis() - startTime, params.toString(), response.toString());
                }
                try {
                    api.logApiCall(api.getSessionData().userInfo.clientType.split("-")[0], startTime, System.currentTimeMillis() - startTime, ServerConfig.preEditChangeMarginForDeliveryUrl, params.toString(), "Success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (view == null) return;
                view.onLoadComplete();
                try {
                    String result = response.getString("data");
                    // indexOf == 0 works as a prefix test: "0|ok" passes, while "10|x" does not.
                    if (result.indexOf("0|") == 0) {
                        // The full reply is stored on the position as well as passed to the view.
                        pos.unusedText = result;
                        view.showEditPosition(pos, result);
                    } else {
                        // Takes the text after the first "|", e.g. "1|Rejected" gives "Rejected".
                        // Without a "|" the index throws and is caught, and the no-data dialog is
                        // shown.
                        String msg = result.split("\\|")[1];
                        // A logged-off reply goes only to notifyActivity. The message is not
                        // shown, and showEditPosition is not called.
                        if (msg.contains("User has been logged off")) {
                            view.notifyActivity(ServerConfig.preEditChangeMarginForDeliveryUrl, msg);
                        } else {
                            view.showMessage(msg);
                            view.showEditPosition(null, msg);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    view.showDialog();
                }
            }

            @Override
            public void onError(String message) {
                if (AppFlags.enabled) {
                    api.logDatedEvent(ServerConfig.preEditChangeMarginForDeliveryUrl, 0, startTime, System.currentTimeMillis() - startTime, params.toString(), message);
                }
                if (view == null) return;
                view.onLoadComplete();
                if (message.isEmpty()) {
                    view.showDialog();
                } else {
                    view.showMessage(message);
                }
            }

            @Override
            public void onStatus(String message) {
                // Logs with the userCode captured by placeOrder instead of session data. No
                // session data is read, so no JSONException handler is needed.
                api.logErrorApi(userCode, userCode, ServerConfig.preEditChangeMarginForDeliveryUrl, params.toString(), message);
            }
        });
    }

    /**
     * Returns the key's value as a string, or "" when the key is absent or reading it throws, so
     * callers never handle JSONException.
     */
    @Override
    public String getJsonString(JSONObject obj, String key) {
        try {
            return obj.has(key) ? obj.getString(key) : "";
        } catch (final JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A null input gives "0.00", and any other input comes back as the same text; for example
     * "101.50" stays "101.50". The only exception is text that parses to exactly -20000000, which
     * gives "0.00" because it matches the starting value.
     */
    public final String formatPrice(final String raw){
        double parsed = -20000000;
        try{
            parsed = Double.parseDouble(raw);
        }catch(Exception e){
            try{
                e.printStackTrace();
                parsed = 0;
            }catch (Exception exp){
                exp.printStackTrace();
                return "0.00";
            }
        }
        if(raw != null && parsed != -20000000){
            return raw;
        }else{
            return "0.00";
        }
    }
    
    /**
     * Copies the quote fields from response onto quote, then shows it. Missing keys become "" and
     * overwrite earlier values, except for the four prices, the two diff keys and "Expirydate"
     * below. It calls the view without a null
     * check, so callers must check first.
     */
    public final void applyQuoteJson(JSONObject response, Scrip quote) {
        String source = getJsonString(response, "Source");
        String modeRaw = getJsonString(response, "Market");
        // Source and Market are stored as they were read, and are then mapped to the numeric
        // exchange and segment codes that requestQuote and fetchDetails send.
        quote.source = source;
        quote.market = modeRaw;

        // Any source not listed maps to 3: "NSE" gives "2", "MCX" gives "5", and "" gives "3".
        int exchIdx = source.equals("BSE") ? 1 : source.equals("NSE") ? 2 : source.equals("MCX") ? 5 : 3;
        quote.exchange = exchIdx + "";

        // Any market not listed maps to 0: "Currency" gives "4", and "" gives "0".
        int segIdx = modeRaw.equals("Equity") ? 1 : modeRaw.equals("Derivative") ? 2 :
                (modeRaw.equals("Commodities") ? 3 : (modeRaw.equals("Currency") ? 4 : 0));
        quote.segment = segIdx + "";

        quote.nseToken = getJsonString(response, "NSETOKEN");
        quote.bseToken = getJsonString(response, "BSETOKEN");
        quote.volume = (getJsonString(response, "VolumeTradedToday"));
        quote.ltp = getJsonString(response, "LastTradedPrice");
        quote.netChangeIndicator = (getJsonString(response,"NetChangeIndicator"));
        // change and changePercent are set here, and are replaced further down only when
        // ABSOLUTEDIFF or PERCENTAGEDIFF is present.
        quote.change = getJsonString(response, "NetChange");
        quote.changePercent = getJsonString(response, "NetChangePercentage");
        quote.lastTradeQty = getJsonString(response, "LastTradeQuantity");
        quote.lastTradeTime = getJsonString(response, "LastTradeTime");
        quote.avgTradePrice = getJsonString(response, "AverageTradePrice");
        quote.totalBuyQty = getJsonString(response, "TotalBuyQuantity");
        quote.totalSellQty = getJsonString(response, "TotalSellQuantity");

        // A missing key reaches formatPrice as "" and comes back as "". Each of the four prices is
        // assigned only when quote.isEmptyValue returns false; otherwise the earlier price stays.
        String priceRaw = getJsonString(response, "ClosePrice");
        priceRaw = formatPrice(priceRaw);
        if(!quote.isEmptyValue(priceRaw)){
            quote.close = priceRaw;
        }

        priceRaw = getJsonString(response, "OpenPrice");
        priceRaw = formatPrice(priceRaw);
        if(!quote.isEmptyValue(priceRaw)){
            quote.open = priceRaw;
        }

        priceRaw = getJsonString(response, "HighPrice");
        priceRaw = formatPrice(priceRaw);
        if(!quote.isEmptyValue(priceRaw)){
            quote.high = priceRaw;
        }

        priceRaw = getJsonString(response, "LowPrice");
        priceRaw = formatPrice(priceRaw);
        if(!quote.isEmptyValue(priceRaw)){
            quote.low = priceRaw;
        }

        quote.yearLow = getJsonString(response, "YearlyLow");
        quote.yearHigh = getJsonString(response, "YearlyHigh");
        quote.valueTradedToday = getJsonString(response, "ValueTradedToday");
        quote.numberOfTradesToday = getJsonString(response, "NumberOfTradesToday");
        quote.upperCircuit = getJsonString(response, "UpperCircuit");
        quote.lowerCircuit = getJsonString(response, "LowerCircuit");
        quote.buyExchange = getJsonString(response, "BuyExchange");
        quote.sellExchange = getJsonString(response, "SellExchange");
        if (response.has("ABSOLUTEDIFF")) {
            quote.change = getJsonString(response, "ABSOLUTEDIFF");
        }
        if (response.has("PERCENTAGEDIFF")) {
            quote.changePercent = getJsonString(response, "PERCENTAGEDIFF");
        }
        quote.underlyingLtp = getJsonString(response, "UNDERLYINGLTP");
        quote.lastUpdateTime = getJsonString(response, "LastUpdateTime");
        quote.series = getJsonString(response, "Series");
        quote.instrumentType = getJsonString(response, "InstrumentType");
        // expiryDate takes OEExpiryDate first. Expirydate overwrites it whenever that key exists,
        // even when its value is empty.
        quote.expiryDate = getJsonString(response, "OEExpiryDate");
        quote.strikePrice = getJsonString(response, "OEStrikePrice");
        quote.optionType = getJsonString(response, "OEOptionType");
        quote.isin = getJsonString(response, "ISINNumber");
        quote.bseGroup = getJsonString(response, "BSEGroup");
        quote.bseSymbol = getJsonString(response, "BSESymbol");
        quote.boardLot = getJsonString(response, "BoardLot");
        quote.daysToExpiry = getJsonString(response, "DaysToExpiry");
        quote.multiplier = getJsonString(response, "Multiplier");
        quote.pqFactor = getJsonString(response, "PQFactor");
        quote.tradingUnit = getJsonString(response, "TradingUnit");
        if (response.has("Expirydate")) {
            quote.expiryDate = getJsonString(response, "Expirydate");
        }
        quote.openInterest = getJsonString(response, "OpenInterest");
        quote.openInterestHigh = getJsonString(response, "openInterestHigh");
        quote.openInterestLow = getJsonString(response, "openInterestLow");
        quote.securityKey = getJsonString(response, "SecurityKey");
        quote.settlementType = getJsonString(response, "SettlementType");
        quote.underlyingAsset = getJsonString(response, "UnderlyingAsset");
        quote.repoTenure = getJsonString(response, "RepoTenure");
        quote.securityType = getJsonString(response, "SecurityType");

        quote.transferable = getJsonString(response, "Transferable");
        quote.futureLtp = getJsonString(response, "FutureLTP");
        quote.borrowAmt = getJsonString(response, "BorrowAMT");
        quote.borrowRate = getJsonString(response, "BorrowRate");
        quote.lendAmt = getJsonString(response, "LendAMT");
        quote.lendRate = getJsonString(response, "LendRATE");
        quote.lastTradeRate = getJsonString(response, "LastTradeRate");
        quote.lastTradeAmt = getJsonString(response, "LastTradeAMT");

        // The view is notified once, after every field has been copied.
        view.onOrderUpdated(quote);
    }
}
