/*
 * Sends order-screen requests through ApiManager and reports each result to the PanelCallbacks
 * held in listener. Each request method builds a string parameter map, notes the start time and
 * posts it with an anonymous ResponseCallback. That callback logs the call: a dated event when
 * AppFlags.enabled, an API-call record on success where shown, and an error record on status. It
 * then updates the listener, skipping it when null. cancelOrder and sendOrderDetails call the
 * listener before posting, so callers must set it first. OrderResponseHandler reads apiClient and
 * listener from this class in the same way.
 */
package app.panel;

import app.api.ApiManager;
import app.config.AppFlags;
import app.config.ServerConfig;
import app.model.PositionRow;
import app.network.callback.ResponseCallback;
import app.util.ParamMap;

import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderService implements PanelHost {

    /**
     * Set once through injection and also used by OrderResponseHandler for its logging.
     */
    public ApiManager apiClient;
    @Inject
    public OrderService(ApiManager api) {
        this.apiClient = api;
    }
    /**
     * Assigned by the caller after construction. Every callback reads it when the reply arrives,
     * so replacing or clearing it while a request is in flight redirects or drops that reply's
     * updates.
     */
    public PanelCallbacks listener;
    /**
     * Adds device, lMobileMode and LIMIT to the caller's own map, so the map passed in is changed
     * and its logged toString includes them. onStatus reads user_id and user_name from the same
     * map, so without them null is passed to logErrorApi.
     */
    public void requestSettings(HashMap<String, String> params) {
        try {
            params.put("device", "android");
            params.put("lMobileMode","3");
            params.put("LIMIT","LIMIT");
            long startTime = System.currentTimeMillis();
            apiClient.postWithParams(params, ServerConfig.editOrderUrl, new ResponseCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    if(AppFlags.enabled){
                        apiClient.logDatedEvent(ServerConfig.editOrderUrl,1,startTime, System.currentTimeMillis()-startTime ,params.toString(), response.toString());
                    }
                    try {
                        apiClient.logApiCall(apiClient.getSessionData().userInfo.clientCode.split("-")[0],
                                startTime, System.currentTimeMillis()-startTime, ServerConfig.editOrderUrl, params.toString(), "Success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (listener == null) return;
                    try{
                        listener.clearList();
                        String msg=response.getString("data");
                        // Only the exact reply 0||1~ sets mode 1. Any other reply sets mode -1
                        // unless it reports a logged-off user.
                        if(msg.equals("0||1~")){
                            listener.setMode(1);
                        }
                        else{
                            if(msg.contains("User has been logged off")){
                                // The whole data string, pipes included, goes to showMessage,
                                // unlike the title branch below.
                                listener.showMessage(ServerConfig.editOrderUrl,msg);
                            }
                            else{
                                listener.setMode(-1);
                                // Takes the text between the first and second pipe. A reply with
                                // no pipe throws here and the catch only prints it, so the
                                // listener ends up cleared and in mode -1 with no title.
                                msg= msg.split("\\|")[1];
                                listener.showTitle(msg);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                @Override public void onError(String error) {
                    if(AppFlags.enabled){
                        apiClient.logDatedEvent(ServerConfig.editOrderUrl,0,startTime, System.currentTimeMillis()-startTime ,params.toString(), error);
                    }
                    if (listener == null) return;
                    listener.clearList();
                    // A transport error resets mode to -1 before either the message or
                    // hideProgress, matching the failed-reply path above.
                    listener.setMode(-1);
                    if(error.isEmpty()){
                        listener.hideProgress();
                    }
                    else {
                        listener.showError(error);
                    }
                }
                @Override public void onStatus(String error) {
                    apiClient.logErrorApi(params.get("user_id"), params.get("user_name"),
                            ServerConfig.editOrderUrl, params.toString(),
                            error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads a value stored locally under key through the database helper; storeValue writes it.
     */
    public String getStoredValue(String key) {
        return apiClient.getDbHelper().getDpr(key);
    }

    public void storeValue(String key, String val) {
        apiClient.getDbHelper().saveDpr(key, val);
    }

    /**
     * When apiClient reports its file as downloaded, shows the locally stored value for token as a
     * toast and returns without contacting the server. Any exception there is printed and the
     * request below goes out instead; a null listener throws a NullPointerException here and is
     * handled the same way. The server's data string is then shown as a toast.
     */
    public void fetchSecurityKey(String token) {
        if (apiClient.isFileDownloaded()) {
            try {
                listener.showToast(apiClient.getPrefsHelper().getTickSize(token));
                return;
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        // Falls back to the server when the stored key could not be delivered
        long startTime = System.currentTimeMillis();
        HashMap<String,String> params=ParamMap.paramsOf("SecurityKey", token, "device", "android");
        apiClient.postStringRequest(params,
                ServerConfig.getTickSizeUrl, new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(AppFlags.enabled){
                            apiClient.logDatedEvent(ServerConfig.getTickSizeUrl,1,startTime, System.currentTimeMillis()-startTime ,params.toString(), response.toString());
                        }
                        if (listener == null) return;
                        try {
                            listener.showToast(response.getString("data"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A failed request is only logged; the listener receives nothing on this path.
                    @Override public void onError(String error) {
                        if(AppFlags.enabled){
                            apiClient.logDatedEvent(ServerConfig.getTickSizeUrl,0,startTime, System.currentTimeMillis()-startTime ,params.toString(), error);
                        }
                    }
                    @Override public void onStatus(String error) {
                        try {
                            apiClient.logErrorApi(apiClient.getSessionData().userInfo.clientCode, apiClient.getSessionData().userInfo.clientCode,
                                    ServerConfig.getTickSizeUrl, params.toString(), error);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
    /**
     * Posts the record's symbolToken, exchange and market to mbpUrl when isBuy is true, otherwise
     * to mbp1Url, and passes parts of the reply to showBook. Fields the OrderRecord did not fill
     * are sent as "" or null.
     */
    public void placeOrder(OrderRecord record, String loginToken, boolean isBuy, String deviceType
                           ) {
        HashMap<String, String> params = new HashMap<>();
        params.put("login_token", loginToken);
        params.put("symbol_token", record.symbolToken);
        params.put("exchange", record.exchange);
        params.put("segment", record.market);
        params.put("device", "android");
        long startTime=System.currentTimeMillis();
        apiClient.postJsonArray(params, isBuy ? ServerConfig.mbpUrl :
                ServerConfig.mbp1Url, new ResponseCallback() {
            @Override public void onResponse(JSONObject response) {
                if(AppFlags.enabled){
                    apiClient.logDatedEvent(isBuy ? ServerConfig.mbpUrl :
                            ServerConfig.mbp1Url,1,startTime, System.currentTimeMillis()-startTime ,params.toString(), response.toString());
                }
                try {
                    apiClient.logApiCall(apiClient.getSessionData().userInfo.clientCode.split("-")[0], startTime, System.currentTimeMillis()-startTime, isBuy ? ServerConfig.mbpUrl :
                            ServerConfig.mbp1Url, params.toString(), "Success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener == null) return;
                try {
                    JSONArray data = response.getJSONArray("data");
                    // The first entry of data must be an array whose element 1 holds status text.
                    // A logged-off reply shows that text as an error, then passes the whole
                    // response to showMessage.
                    if(response.getJSONArray("data").getJSONArray(0).getString(1).contains("User has been logged off")){
                        listener.showError(response.getJSONArray("data").getJSONArray(0).getString(1));
                        listener.showMessage(isBuy ? ServerConfig.mbpUrl :
                                ServerConfig.mbp1Url,response.toString());
                    }
                    else {
                        // Otherwise elements 5 and 1 of data go to showBook. A shorter array or a
                        // non-array entry throws and is only printed, leaving the listener as it
                        // was; this method never calls clearList.
                        listener.showBook(data.getJSONArray(5),
                                data.getJSONArray(1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override public void onError(String error) {
                if(AppFlags.enabled){
                    apiClient.logDatedEvent(isBuy ? ServerConfig.mbpUrl :
                            ServerConfig.mbp1Url,0,startTime, System.currentTimeMillis()-startTime ,params.toString(), error);
                }
                if (listener == null) return;
                // Unlike the other methods, an empty error is still passed to showError rather
                // than hiding progress.
                listener.showError(error);
            }
            @Override public void onStatus(String error) {
                try {
                    apiClient.logErrorApi(apiClient.getSessionData().userInfo.clientCode,
                            apiClient.getSessionData().userInfo.clientCode, isBuy ? ServerConfig.mbpUrl :
                                    ServerConfig.mbp1Url, params.toString(), error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends loginToken, and token as order_id, to preEditOrderUrl, then shows the returned data
     * through showTrades. setLoading(true) is called on listener before posting, without a null
     * check, so listener must already be set.
     */
    public void cancelOrder(String token, String loginToken, String reason) {
        HashMap<String,String> params=ParamMap.paramsOf("login_token", loginToken, "order_id", token);
        params.put("device", "android");
            params.put("lMobileMode","3");
            params.put("LIMIT","LIMIT");
        listener.setLoading(true);
        long startTime = System.currentTimeMillis();
        apiClient.postJsonArray(params,
                ServerConfig.preEditOrderUrl, new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(AppFlags.enabled){
                            apiClient.logDatedEvent(ServerConfig.preEditOrderUrl,1,startTime, System.currentTimeMillis()-startTime ,params.toString(), response.toString());
                        }
                        try {
                            apiClient.logApiCall(apiClient.getSessionData().userInfo.clientCode.split("-")[0], startTime, System.currentTimeMillis()-startTime, ServerConfig.preEditOrderUrl, params.toString(), "Success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (listener == null) return;
                        listener.clearList();
                        try {
                            JSONArray data = response.getJSONArray("data");
                            // Same logged-off check as in placeOrder, on element 1 of the first
                            // entry of data.
                            if(response.getJSONArray("data").getJSONArray(0).getString(1).contains("User has been logged off")){
                                listener.showError(response.getJSONArray("data").getJSONArray(0).getString(1));
                                listener.showMessage(ServerConfig.preEditOrderUrl,response.toString());
                            }
                            else {
                                listener.showTrades(data);
                            }
                        } catch (Exception e) {
                            // Unlike in placeOrder, a parse failure here turns loading off and
                            // shows the exception text.
                            e.printStackTrace();
                            listener.setLoading(false);
                            listener.showError(e.toString());
                        }
                    }
                    @Override public void onError(String error) {
                        if(AppFlags.enabled){
                            apiClient.logDatedEvent(ServerConfig.preEditOrderUrl,0,startTime, System.currentTimeMillis()-startTime ,params.toString(), error);
                        }
                        if (listener == null) return;
                        listener.clearList();
                        // goBack is called before progress is hidden or the error is shown.
                        listener.goBack();
                        if(error.isEmpty()){
                            listener.hideProgress();
                        }
                        else {
                            listener.showError(error);
                        }
                    }
                    @Override public void onStatus(String error) {
                        try {
                            apiClient.logErrorApi(apiClient.getSessionData().userInfo.clientCode, apiClient.getSessionData().userInfo.clientCode,
                                    ServerConfig.preEditOrderUrl, params.toString(), error);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }                    }
                });
    }
    /**
     * Calls listener.refresh before anything else, so listener must be set. Then posts the
     * position's select, exch, market and intraCncFlag values to
     * preEditChangeMarginForDeliveryUrl. On success the reply is stored on this same PositionRow,
     * which is handed back through showOrder.
     */
    public void sendOrderDetails(String user_id, String loginToken, PositionRow record) {
        listener.refresh();

        HashMap<String,String> params=new HashMap<>();
        params.put("login_token", loginToken);
        params.put("user_id", user_id);
        params.put("token", record.select);
        params.put("dest", record.exch);
        params.put("market", record.market);
        params.put("margin", record.intraCncFlag);
        params.put("device", "android");
            params.put("lMobileMode","3");
            params.put("LIMIT","LIMIT");
        long startTime=System.currentTimeMillis();
        apiClient.postStringRequest(params, ServerConfig.preEditChangeMarginForDeliveryUrl
                , new ResponseCallback() {
                    @Override public void onResponse(JSONObject response) {
                        if(AppFlags.enabled){
                            apiClient.logDatedEvent(ServerConfig.preEditChangeMarginForDeliveryUrl,1,startTime, System.currentTimeMillis()-startTime ,params.toString(), response.toString());
                        }
                        try {
                            apiClient.logApiCall(apiClient.getSessionData().userInfo.clientCode.split("-")[0], startTime, System.currentTimeMillis()-startTime, ServerConfig.preEditChangeMarginForDeliveryUrl, params.toString(), "Success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (listener == null) return;
                        listener.clearList();
                        try {
                            String msg = response.getString("data");
                            // indexOf == 0 is a prefix test: 0|abc passes and is stored whole,
                            // pipes included, in unusedText. OrderResponseHandler instead requires
                            // data to equal 0| exactly.
                            if (msg.indexOf("0|") == 0) {
                                record.unusedText = msg;
                                listener.showOrder(record);
                            }
                            else {
                                // Failure text follows the first pipe. A logged-off message goes
                                // to showMessage without calling showOrder, while any other error
                                // also calls showOrder(null). Data with no pipe throws here and is
                                // only printed.
                                msg = msg.split("\\|")[1];
                                if (msg.contains("User has been logged off")) {
                                    listener.showMessage(ServerConfig.preEditChangeMarginForDeliveryUrl, msg);
                                }
                                else {
                                    listener.showError(msg);
                                    listener.showOrder(null);
                                }
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                    @Override public void onError(String error) {
                        if(AppFlags.enabled){
                            apiClient.logDatedEvent(ServerConfig.preEditChangeMarginForDeliveryUrl,0,startTime, System.currentTimeMillis()-startTime ,params.toString(), error);
                        }
                        if (listener == null) return;
                        listener.clearList();
                        if(error.isEmpty()){
                            listener.hideProgress();
                        }
                        else {
                            listener.showError(error);
                        }
                    }
                    @Override public void onStatus(String error) {
                        // The user_id parameter fills both user arguments; the session's client
                        // code is not read here.
                        apiClient.logErrorApi(user_id, user_id, ServerConfig.preEditChangeMarginForDeliveryUrl, params.toString(), error);
                    }
                });

    }

}
