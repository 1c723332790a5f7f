/*
 * Runs the order screen's network calls through ApiManager and reports results to an attached
 * OrderView: placing orders, fetching market-by-price positions, quotes, tick size and margin
 * results. It also reads and writes default settings in Prefs. fetchSymbolData, fetchQuote and
 * requestSecurityInfo call view without a null check, so attachView must come first, while
 * placeOrder and fetchUrlData return early when no view is attached. Each request records its
 * start time so that callbacks can log the elapsed time, and logDatedEvent is called only when
 * AppFlags.enabled.
 */
package app.chart.ui;

import app.api.ApiManager;
import app.api.Prefs;
import app.config.AppFlags;
import app.config.ServerConfig;
import app.model.Scrip;
import app.network.callback.ResponseCallback;
import app.util.ParamMap;

import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class TradePresenter implements OrderPresenter {
    /**
     * The injected API also supplies the context for Prefs and the session data used in error
     * logs.
     */
    public ApiManager api;
    /**
     * This is true while a fetchSymbolData request is pending. It is cleared in that request's
     * onError and onResponse.
     */
    public boolean submitting;
    /**
     * Set by attachView. Callbacks that touch the view check it for null first and skip all UI
     * updates when it is null.
     */
    public OrderView view;

    @Inject
    public TradePresenter(ApiManager api) {
        this.api = api;
    }


    /**
     * Adds fixed fields to the caller's map, which is changed in place even when no view is
     * attached, then posts it to addOrderUrl. Data that is exactly "0|" counts as success: the
     * trade result is shown, the state is set to 0 and a success purchase is logged. Any other
     * data is a failure. Its text after the first '|' is shown, except a logged-off message, which
     * goes to showOrderStatus.
     */
    public void placeOrder(HashMap<String,String> params) {
        params.put("LIMIT", "LIMIT");
        params.put("device", "android");
        params.put("lMobileMode", "3");
        if (view == null) {
            return;
        }
        view.showProgress();
        // The callbacks capture this value to log the elapsed milliseconds and, divided by 1000,
        // the request time in seconds.
        long startTime = System.currentTimeMillis();
        api.postStringRequest(params, ServerConfig.addOrderUrl, new ResponseCallback() {
            @Override
            public void onError(String err) {
                if (AppFlags.enabled) {
                    api.logDatedEvent(ServerConfig.addOrderUrl, 0, startTime, System.currentTimeMillis() - startTime, params.toString(), err);
                }

                if (view == null) {
                    return;
                } else {
                    view.hideProgress();
                    view.setOrderState(-1);
                    // An empty error string is taken as a timeout, and the user is told to check
                    // orders and trades before retrying.
                    if (err.isEmpty()) {
                        view.showMessage("Oops! response timeout. Please check your order/trade tabs before retrying");
                    } else {
                        view.showResponse(err);
                    }
                }
            }


            @Override
            public void onStatus(String err) {
                // Only logs, using the user id and name taken from the request map; progress and
                // order state are left as they are.
                api.logErrorApi(params.get("user_id"), params.get("user_name"), ServerConfig.addOrderUrl, params.toString(), err);

            }

            @Override
            public void onResponse(JSONObject response) {
                String msg = "";
                if (AppFlags.enabled) {
                    api.logDatedEvent(ServerConfig.addOrderUrl, 1, startTime, System.currentTimeMillis() - startTime, params.toString(), response.toString());
                }
                if (view == null) {
                    return;
                }
                view.hideProgress();
                try {
                    msg = response.getString("data");

                    // Data has the form "code|message", and only the exact string "0|" is treated
                    // as success.
                    if (!msg.equals("0|")) {

                        try {
                            // Logged as failed before the message is extracted. buy_sell "1" maps
                            // to Buy and OEFIELD3 "Y" maps to CNC. If a key used here is missing,
                            // the throw is caught below, the logged-off check is skipped and the
                            // full data string is shown.
                            api.logPurchase(params.get("user_id"), params.get("token"), params.get("price"), params.get("market111"), params.get("volume"), "failed", params.get("source111"), params.get("symbol"), "New order", "", System.currentTimeMillis() - startTime, params.get("user_name") , params.get("dqty") , params.get("current_price"), params.get("buy_sell").equals("1") ? "Buy" : "Sell", params.get("tprice"), params.get("OEFIELD3").equals("Y") ? "CNC" : "MIS", params.get("order_type"), params.get("amo_order"), startTime / 1000L);
                            // For example, "1|rejected" becomes "rejected". Data without a '|'
                            // throws here; the throw is caught and the whole string is shown after
                            // "Order Failed : ".
                            msg = msg.split("\\|")[1];
                            if(msg.contains("User has been logged off")){
                                view.showOrderStatus(ServerConfig.addOrderUrl, msg);
                                // Returns without the failure message or setOrderState(-1), so the
                                // view's status handling alone deals with the logged-off case.
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        view.showMessage("Order Failed : " + msg);
                        view.setOrderState(-1);


                    } else {
                        view.showTradeResult(params.get("token") , params.get("volume"));
                        view.setOrderState(0);
                        if (msg.split("\\|").length > 1) {
                            view.showResponse(msg.split("\\|")[1]);
                        }
                        api.logPurchase(params.get("user_id"), params.get("token"), params.get("price"), params.get("market111"), params.get("volume"), "success", params.get("source111"), params.get("symbol"), "New order", "", System.currentTimeMillis() - startTime, params.get("user_name") , params.get("dqty") , params.get("current_price"), params.get("buy_sell").equals("1") ? "Buy" : "Sell", params.get("tprice"), params.get("OEFIELD3").equals("Y") ? "CNC" : "MIS", params.get("order_type"), params.get("amo_order"), startTime / 1000L);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // msg is still "" when reading data failed, so that case reports failure. If
                    // the success branch throws after data read "0|", no failure is shown.
                    if (!msg.equals("0|")) {
                        view.showMessage("Order Failed");
                        view.setOrderState(-1);
                    }
                }


            }
        });
    }

    /**
     * Posts the scrip's token, exchange and segment, with the login token, to mbpUrl, then shows
     * the positions from the response. A call made while an earlier one is still pending returns
     * at once.
     */
    public void fetchSymbolData(Scrip scrip, String loginToken, String userName) {
        if (submitting) return;
        submitting = true;
        HashMap<String, String> params = new HashMap<>();
        // The loginToken argument is sent as login_token. The exchange field comes from the Scrip.
        params.put("login_token", loginToken);
        params.put("symbol_token", scrip.token);
        params.put("exchange", scrip.exchange);
        params.put("segment", scrip.segment);
        params.put("device", "android");
        long startTime = System.currentTimeMillis();
        // view must already be attached here, because this call has no null check.
        view.setLoading(true);
        api.postJsonArray(params, ServerConfig.mbpUrl, new ResponseCallback() {
            @Override
            public void onError(String err) {
                submitting = false;
                if (AppFlags.enabled) {
                    api.logDatedEvent(ServerConfig.mbpUrl, 0, startTime, System.currentTimeMillis() - startTime, params.toString(), err);
                }
                if (view == null) {
                    return;
                } else {
                    view.showResponse(err);
                }
            }


            @Override
            public void onStatus(String err) {
                try {
                    // If reading the session data throws JSONException, only this log entry is
                    // skipped.
                    api.logErrorApi(api.getSessionData().userInfo.clientCode, api.getSessionData().userInfo.clientType, ServerConfig.mbpUrl, params.toString(), err);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                submitting = false;
                if (AppFlags.enabled) {
                    api.logDatedEvent(ServerConfig.mbpUrl, 1, startTime, System.currentTimeMillis() - startTime, params.toString(), response.toString());
                }
                try {
                    // Logs only the part of clientType before the first '-'. For example, "ABC-1"
                    // logs "ABC".
                    api.logApiCall(api.getSessionData().userInfo.clientType.split("-")[0], startTime, System.currentTimeMillis() - startTime, ServerConfig.mbpUrl, params.toString(), "Success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (view == null) {
                    return;
                }
                try {
                    // data[0][1] holds the status text. A logged-off message goes to showResponse
                    // and showOrderStatus; otherwise data[5] is passed as positions and data[1] as
                    // holdings.
                    String msg = response.getJSONArray("data").getJSONArray(0).getString(1);

                    if (msg.contains("User has been logged off")) {
                        view.showResponse(response.getJSONArray("data").getJSONArray(0).getString(1));
                        view.showOrderStatus(ServerConfig.mbpUrl, response.toString());
                    } else {
                        view.showPositions(response.getJSONArray("data").getJSONArray(5), response.getJSONArray("data").getJSONArray(1));
                    }

                } catch (Exception e) {
                    // A missing or short data array is caught here, and the view gets no update.
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * query is appended as a query string. "?" is added when the base URL has none, otherwise
     * "&" is used, so "calc" becomes "calc?a=1" and "calc?v=1" becomes "calc?v=1&a=1".
     */
    public void fetchUrlData(String query) {

        // Only device and lMobileMode go in the body, and query is appended to the URL.
        HashMap<String, String> params = ParamMap.paramsOf(
                "device", "android",
                "lMobileMode", "3");


        // Returns before the URL is built when no view is attached, so no request is sent.
        if (view == null) {
            return;
        }

        long startTime = System.currentTimeMillis();
        String marginCalculationUrl = ServerConfig.marginCalculationUrl;
        String urlBuilder = ParamMap.builder(marginCalculationUrl)
                .append(marginCalculationUrl.contains("?") ? "&" : "?")
                .toString();
        api.postStringRequest(params, ParamMap.join(urlBuilder,query), new ResponseCallback() {
            @Override
            public void onError(String err) {
                // Errors are only logged, and the view is not updated.
                if (AppFlags.enabled) {
                    api.logDatedEvent(ServerConfig.marginCalculationUrl, 0, startTime, System.currentTimeMillis() - startTime, params.toString(), err);
                }
            }


            @Override
            public void onStatus(String err) {
                try {
                    // The query string is logged here instead of the body map.
                    api.logErrorApi(api.getSessionData().userInfo.clientCode, api.getSessionData().userInfo.clientType, ServerConfig.marginCalculationUrl, query, err);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onResponse(JSONObject response) {
                if (AppFlags.enabled) {
                    api.logDatedEvent(ServerConfig.marginCalculationUrl, 1, startTime, System.currentTimeMillis() - startTime, params.toString(), response.toString());
                }

                if (view == null) {
                    return;
                }
                view.hideProgress();
                try {
                    // The data string goes to showResult unchanged. A missing data key is caught
                    // and only printed.
                    String msg = response.getString("data");

                        view.showResult(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Any object that is not an OrderView throws ClassCastException here.
     */
    public void attachView(Object v) {
        view = (OrderView) v;
    }

    /**
     * Returns [product type, order type, save-default] read from Prefs, with 0 replaced by 2. For
     * example, stored values 0, 1 and 0 give [2, 1, 2].
     */
    public int[] getDefaultSettings() {
        int[] pref = new int[3];
        int pType = Prefs.getInt2(api.context, "PRODUCT_TYPE");
        if (pType == 0) pType = 2;
        pref[0] = pType;

        int oType = Prefs.getInt2(api.context, "ORDER_TYPE");
        if (oType == 0) oType = 2;
        pref[1] = oType;

        int sDef = Prefs.getInt2(api.context, "SAVE_DEF");
        if (sDef == 0) sDef = 2;
        pref[2] = sDef;
        return pref;
    }

    /**
     * The key order matches getDefaultSettings: 0 writes the product type, 1 writes the order
     * type, and any other key writes SAVE_DEF. A stored 0 is read back as 2.
     */
    public void setDefaultSetting(int key, int value) {
        if (key == 0) {
            Prefs.putInt(api.context, "PRODUCT_TYPE", value);
        } else if (key == 1) {
            Prefs.putInt(api.context, "ORDER_TYPE", value);
        } else {
            Prefs.putInt(api.context, "SAVE_DEF", value);
        }
    }

    /**
     * When the local file is downloaded, the quote is built from prefs data with no request sent.
     * Type 0 uses buildQuoteMessage with the map's type value, and any other type uses
     * buildEquityMessage. Over the network, type 0 posts to searchBuySellDataUrl, type 1 to
     * symData1Url and any other type to holdingDataUrl. Device is added to the caller's map.
     */
    public void fetchQuote(HashMap<String, String> params, final int type) {

        if (api.isFileDownloaded()) {
            try {
                JSONObject jsonObj = null;
                if (type == 0) {
                    jsonObj = new JSONObject(api.getPrefsHelper().buildQuoteMessage(params.get("symbol_token") , params.get("type")));
                } else if (type == 1) {
                    jsonObj = new JSONObject(api.getPrefsHelper().buildEquityMessage(params.get("symbol_token")));
                } else {
                    jsonObj = new JSONObject(api.getPrefsHelper().buildEquityMessage(params.get("symbol_token")));
                }

                // Any throw in this block, including one from showQuote, falls through to the
                // network request below.
                view.showQuote(jsonObj);

                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // view must be attached, because there is no null check before this call.
        view.showProgress();
        params.put("device", "android");
        long startTime = System.currentTimeMillis();
        api.postJsonObject(params, type == 0 ? ServerConfig.searchBuySellDataUrl : type == 1 ? ServerConfig.symData1Url : ServerConfig.holdingDataUrl, new ResponseCallback() {
            @Override
            public void onError(String err) {
                if (AppFlags.enabled) {
                    api.logDatedEvent(type == 0 ? ServerConfig.searchBuySellDataUrl : type == 1 ? ServerConfig.symData1Url : ServerConfig.holdingDataUrl, 0, startTime, System.currentTimeMillis() - startTime, params.toString(), err);
                }
                if (view == null) {
                    return;
                } else {
                    view.showResponse(err);
                }
            }


            @Override
            public void onStatus(String err) {
                try {
                    api.logErrorApi(api.getSessionData().userInfo.clientCode, api.getSessionData().userInfo.clientType, type == 0 ? ServerConfig.searchBuySellDataUrl : type == 1 ? ServerConfig.symData1Url : ServerConfig.holdingDataUrl, params.toString(), err);
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onResponse(JSONObject response) {
                if (AppFlags.enabled) {
                    api.logDatedEvent(type == 0 ? ServerConfig.searchBuySellDataUrl : type == 1 ? ServerConfig.symData1Url : ServerConfig.holdingDataUrl, 1, startTime, System.currentTimeMillis() - startTime, params.toString(), response.toString());
                }

                try {

                    if (view == null) {
                        return;
                    }
                    view.showQuote(response);
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
    }


    /**
     * Gets the tick size for secKey, from local prefs data when the file is downloaded and
     * otherwise from getTickSizeUrl, whose data string goes to showData. setProgressVisible(true)
     * is called on the local, error and response paths.
     */
    public void requestSecurityInfo(String secKey) {
        System.out.println("return here " +secKey);
        if (api.isFileDownloaded()) {
            try {
                // If reading the local tick size or updating the view throws, the value is
                // requested over the network instead.
                view.showData(api.getPrefsHelper().getTickSize(secKey));
                view.setProgressVisible(true);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        HashMap<String,String> params = ParamMap.paramsOf(
                "SecurityKey",secKey ,
                "device" , "android"
        );
        // Only the network path calls setLoading(true) first.
        view.setLoading(true);
        long startTime = System.currentTimeMillis();
        api.postStringRequest(params, ServerConfig.getTickSizeUrl, new ResponseCallback() {
            @Override
            public void onError(String err) {
                if (AppFlags.enabled) {
                    api.logDatedEvent(ServerConfig.getTickSizeUrl, 0, startTime, System.currentTimeMillis() - startTime, params.toString(), err);
                }
                if (view == null) {
                    return;
                } else {
                    view.setProgressVisible(true);
                    view.showResponse(err);
                }
            }


            @Override
            public void onStatus(String err) {
                try {
                    api.logErrorApi(api.getSessionData().userInfo.clientCode, api.getSessionData().userInfo.clientType, ServerConfig.getTickSizeUrl, params.toString(), err);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onResponse(JSONObject response) {
                if (AppFlags.enabled) {
                    api.logDatedEvent(ServerConfig.getTickSizeUrl, 1, startTime, System.currentTimeMillis() - startTime, params.toString(), response.toString());
                }
                if (view == null) {
                    return;
                } else {
                    try {
                        view.showData(response.getString("data"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    view.setProgressVisible(true);

                }
            }
        });
    }


    /**
     * Only saves the token and dpr through the database helper. No view method is called.
     */
    public void forwardToWebView(String token, String dpr) {
        api.getDbHelper().saveDpr(token, dpr);
    }
}
