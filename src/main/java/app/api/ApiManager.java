/*
 * Central client for the app's HTTP calls, its local analytics log and its preference-backed
 * state. Each post method stamps the caller's parameter map with the app version, API version, IP
 * address, package name and, when absent, the client type as "ucc", then sends it and reports back
 * to a ResponseCallback: onResponse with a JSONObject on success, or onError("") followed by
 * onStatus with a status text on failure. The log methods keep one JSON string under
 * LOG_ANALYTICS. Order, error and call entries are appended to arrays, a logout replaces one key,
 * and a login replaces the whole log. Most other methods are thin getters and setters over Prefs
 * keys, and logout blanks the session keys that the login-time setters fill.
 */
package app.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatDelegate;

import app.rocket.com.R;

import app.util.AppActions;
import app.network.callback.ResponseCallback;
import app.config.AnalyticsTracker;
import app.config.AnalyticsUploader;
import app.config.ServerConfig;
import app.model.LoginData;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager {
    /**
     * Injected helper. Its send path is used directly by postJsonArray, postJsonObject and
     * postStringRequest, and it is handed to the request and listener wrappers of the queued
     * requests.
     */
    public RequestHelper httpClient;
    public Context context;
    /**
     * Stays empty when the package lookup in the constructor fails. It is sent as "pna" on every
     * post.
     */
    public String packageName = "";
    private AnalyticsTracker analyticsTracker;
    /**
     * Holds the shared AnalyticsUploader instance, which logLogin restarts and logout stops.
     */
    public AnalyticsUploader sessionManager;

    @Inject
    public ApiManager(Context context, RequestHelper httpClient) {
        this.context = context;
        this.httpClient = httpClient;
        // The lookup only confirms that the package is known. On NameNotFoundException,
        // packageName keeps its empty default.
        try {
            context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            packageName = this.context.getPackageName();
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The uploader is a process-wide singleton created lazily. Each new ApiManager re-points
        // its analyticsService at itself, so the uploader refers to the last manager constructed.
        if (AnalyticsUploader.instance == null) {
            AnalyticsUploader.instance = new AnalyticsUploader();
        }
        AnalyticsUploader uploader = AnalyticsUploader.instance;
        uploader.analyticsService = this;
        sessionManager = uploader;
        analyticsTracker = new AnalyticsTracker(context);
    }

    public MastersDatabase getPrefsHelper() {
        // Created on first use with this manager's context, then reused by every later caller.
        if (MastersDatabase.instance == null) {
            MastersDatabase.instance = new MastersDatabase(context);
        }
        return MastersDatabase.instance;
    }

    /**{@link ApiManager http requests calls related methods}*/
    public void postWithParams(Map<String, String> postParams, String apiUrl, ResponseCallback listener) {
        // Writes into the caller's map, not a copy, so values the caller set under these names are
        // overwritten; "ucc" is the exception.
        postParams.put("App_Version", getAppVersion());
        postParams.put("BOW_API_VERSION", "1.0.4");
        postParams.put("IP_ADDRESS", getIpAddress());
        postParams.put("pna", packageName);
        AppActions.resolvePnaEn(context,packageName);
        // A caller-supplied "ucc" is kept. Otherwise the session's client type is used, and if
        // reading the session throws JSONException the request goes out without "ucc".
        if (!postParams.containsKey("ucc")) {
            try {
                postParams.put("ucc", getSessionData().userInfo.clientType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Request time in epoch milliseconds; only this method adds it.
        postParams.put("refTime", ""+System.currentTimeMillis());

        // The raw response is wrapped as {"data": response} rather than parsed, so callers read
        // the body from the "data" key.
        MapBodyRequest request = new MapBodyRequest(httpClient, Request.Method.POST, apiUrl, new JsonValidatingListener(httpClient, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject cacheRes = new JSONObject();
                    cacheRes.put("data", response);
                    listener.onResponse(cacheRes);
                } catch (JSONException e) {
                    // The status text starts with "200 - " because the HTTP call itself succeeded
                    // and only the wrapping failed.
                    e.printStackTrace();
                    listener.onError("");
                    listener.onStatus("200 - " + e.toString());
                }
            }
        }), new ErrorDelegate(httpClient, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError("");
                try {
                    // An exception thrown by handleError or by the listener's onStatus is only
                    // printed.
                    handleError(ApiManager.this, error, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }), postParams);
        // Requests carrying "LIMIT" are queued as trading requests
        VolleyQueueManager.getInstance(context).enqueue(request, postParams.containsKey("LIMIT"));
    }

    /**
     * Expects the body as a String holding a JSON array, which is wrapped as {"data": [...]}. A
     * body that is not a JSON array goes down the same onError plus "200 - " status path as a
     * wrapping failure.
     */
    public void postJsonArray(Map<String, String> postParams, String apiUrl, ResponseCallback listener) {
        postParams.put("App_Version", getAppVersion());
        postParams.put("BOW_API_VERSION", "1.0.4");
        postParams.put("IP_ADDRESS", getIpAddress());
        postParams.put("pna", packageName);
        AppActions.resolvePnaEn(context,packageName);
        if (!postParams.containsKey("ucc")) {
            try {
                postParams.put("ucc", getSessionData().userInfo.clientType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Sent through the injected helper directly rather than through VolleyQueueManager, so the
        // "LIMIT" queue choice does not apply here.
        httpClient.sendRequest(context, apiUrl, postParams, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONArray array = new JSONArray((String) response);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("data", array);
                    listener.onResponse(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError("");
                    listener.onStatus("200 - " + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError("");
                try {
                    handleError(ApiManager.this, error, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Parses the body as a JSON object and hands it to the listener as is, without the "data"
     * wrapper the other methods add. It does not call AppActions.resolvePnaEn.
     */
    public void postJsonObject(Map<String, String> postParams, String apiUrl, ResponseCallback listener) {
        postParams.put("App_Version", getAppVersion());
        postParams.put("BOW_API_VERSION", "1.0.4");
        postParams.put("IP_ADDRESS", getIpAddress());
        postParams.put("pna", packageName);
        if (!postParams.containsKey("ucc")) {
            try {
                postParams.put("ucc", getSessionData().userInfo.clientType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        httpClient.sendRequest(context, apiUrl, postParams, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                try {
                    // A body that is a JSON array or plain text fails here and is reported as
                    // onError("") plus "200 - " and the parse exception.
                    JSONObject jsonObject = new JSONObject((String) response);
                    listener.onResponse(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError("");
                    listener.onStatus("200 - " + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError("");
                try {
                    handleError(ApiManager.this, error, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same stamping as postWithParams but without "refTime". Here resolvePnaEn runs after the
     * "ucc" step, and the response is wrapped under "data".
     */
    public void postStringRequest(Map<String, String> postParams, String apiUrl, ResponseCallback listener) {
        postParams.put("App_Version", getAppVersion());
        postParams.put("BOW_API_VERSION", "1.0.4");
        postParams.put("IP_ADDRESS", getIpAddress());
        postParams.put("pna", packageName);
        if (!postParams.containsKey("ucc")) {
            try {
                postParams.put("ucc", getSessionData().userInfo.clientType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AppActions.resolvePnaEn(context,packageName);
        httpClient.sendRequest(context, apiUrl, postParams, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject cacheRes = new JSONObject();
                    cacheRes.put("data", response);
                    listener.onResponse(cacheRes);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError("");
                    listener.onStatus("200 - " + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError("");
                try {
                    handleError(ApiManager.this, error, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Plain GET: nothing is stamped onto the URL, and success and failure are reported the same
     * way as in the POST methods.
     */
    public void getRequest(String url, ResponseCallback listener) {
        StringRequest request = new StringRequest(Request.Method.GET, url, new StringResponseForwarder(httpClient, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject cacheRes = new JSONObject();
                    cacheRes.put("data", response);
                    listener.onResponse(cacheRes);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError("");
                    listener.onStatus("200 - " + e.toString());
                }
            }
        }), new ErrorForwarder(httpClient, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError("");
                try {
                    handleError(ApiManager.this, error, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
        // false selects the same queue as a POST map without "LIMIT".
        VolleyQueueManager.getInstance(context).enqueue(request, false);
    }

    /**
     * Records a login both in Firebase Analytics and in the local log. ordType is stored as
     * "user_id" and ucc as "uid".
     */
    public void logLogin(String ordType, String ucc, long loginStart, long loginApi, long otpReqApi, long otpVerApi, long changepwdApi, long capturingOtpTime) {
        Bundle loginBundle = new Bundle();
        loginBundle.putString("user_id", ucc);
        loginBundle.putString("method", "login");
        analyticsTracker.firebaseAnalytics.setUserId(ucc);
        // A token refreshed while logged in is sent with the client's segments (onNewToken)
        Prefs.putString(context, "USERID", ucc);
        analyticsTracker.firebaseAnalytics.logEvent("login", loginBundle);
        // Collection is enabled after the event is logged. The session settings are in
        // milliseconds: a 20000 ms minimum duration and a 500 ms timeout.
        analyticsTracker.firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        analyticsTracker.firebaseAnalytics.setMinimumSessionDuration(20000L);
        analyticsTracker.firebaseAnalytics.setSessionTimeoutDuration(500L);
        JSONObject jsonObject = new JSONObject();
        JSONObject orderObj = new JSONObject();
        try {
            // Restarts the shared uploader before the log is rewritten.
            sessionManager.restart();
            orderObj.put("user_id", ordType);
            orderObj.put("uid", ucc);
            orderObj.put("login_start_time", loginStart);
            orderObj.put("login_api", loginApi);
            orderObj.put("otp_request_api", otpReqApi);
            orderObj.put("otp_gen_time", capturingOtpTime);
            orderObj.put("otp_verify_api", otpVerApi);
            orderObj.put("change_pwd_api", changepwdApi);
            // The login entry goes into a brand-new object, so saving it replaces the whole stored
            // log and drops any earlier order, errorAPI, allAPI or logout sections.
            jsonObject.put("login", orderObj);
            saveAnalyticsLog(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logPurchase(String ucc, String price, String cnc, String exchange, String qty, String type, String symbol, String turn, String trade,
                            String bracket, long startTime, String branch, String point, String limit, String ord_type, String profit, String loss,
                            String cover, String tag, long order_api) {
        // The Firebase half and the local-log half run in separate try blocks, so a failure in the
        // first does not stop the log entry.
        try {
            Bundle item = new Bundle();
            item.putString("item_id", price);
            item.putString("item_name", turn);
            item.putString("item_category", exchange);
            item.putString("item_brand", symbol);
            double value = 0.0;
            double itemPrice;
            // A non-numeric cnc is printed and treated as 0.0 rather than aborting the event.
            try {
                itemPrice = Double.parseDouble(cnc);
            } catch (Exception e) {
                e.printStackTrace();
                itemPrice = 0.0;
            }
            item.putDouble("price", itemPrice);
            item.putString("currency", "INR");
            item.putLong("index", 1L);
            // The quantity goes on a copy of the item bundle. A qty that is not a whole number
            // makes parseLong throw; the outer catch absorbs it, and no purchase event is logged.
            Bundle itemWithQuantity = new Bundle(item);
            itemWithQuantity.putLong("quantity", Long.parseLong(qty));
            Bundle purchase = new Bundle();
            // The transaction ID is ucc followed by the current epoch milliseconds, so two
            // purchases by the same user in the same millisecond share an ID.
            purchase.putString("transaction_id", ucc + System.currentTimeMillis());
            try {
                // Repeats the price parse for the event value; on failure value keeps its 0.0
                // initial value.
                value = Double.parseDouble(cnc);
            } catch (Exception e) {
                e.printStackTrace();
            }
            purchase.putDouble("value", value);
            purchase.putString("currency", "INR");
            Parcelable[] items = new Parcelable[1];
            items[0] = itemWithQuantity;
            purchase.putParcelableArray("items", items);
            analyticsTracker.firebaseAnalytics.setUserId(ucc);
            analyticsTracker.firebaseAnalytics.logEvent("purchase", purchase);
            analyticsTracker.firebaseAnalytics.setAnalyticsCollectionEnabled(true);
            analyticsTracker.firebaseAnalytics.setMinimumSessionDuration(20000L);
            analyticsTracker.firebaseAnalytics.setSessionTimeoutDuration(500L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Read after the Firebase block, so the log entry is written even when that block failed.
        String str = getAnalyticsLog();
        JSONObject jsonObject;
        JSONObject orderObj = new JSONObject();
        try {
            orderObj.put("user_id", branch);
            orderObj.put("uid", ucc);
            orderObj.put("order_start_time", order_api);
            orderObj.put("order_api", startTime);
            orderObj.put("token", price);
            orderObj.put("symbol", turn);
            orderObj.put("market", exchange);
            orderObj.put("exchange", symbol);
            orderObj.put("price", cnc);
            orderObj.put("volume", qty);
            orderObj.put("current_price", limit);
            orderObj.put("type", ord_type);
            orderObj.put("trigger_price", profit);
            orderObj.put("disc_qty", point);
            orderObj.put("mis_cnc", loss);
            orderObj.put("order_type", cover);
            orderObj.put("amo_order", tag);
            // An empty stored log starts a new object. A stored string that is not valid JSON
            // throws JSONException, and nothing is saved.
            jsonObject = str.isEmpty() ? new JSONObject() : new JSONObject(str);
            JSONArray array = new JSONArray();
            int i = 0;
            if (jsonObject.has("order")) {
                array = jsonObject.getJSONArray("order");
                i = array.length();
            }
            // The index equals the current length, so this appends: an "order" array of 2 entries
            // gets the new one at index 2. If "order" exists but is not an array, getJSONArray
            // throws and nothing is saved.
            array.put(i, orderObj);
            jsonObject.put("order", array);

            saveAnalyticsLog(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a JSON body to the analytics endpoint stored under "setAnalytics". With no endpoint
     * stored, it returns without calling the listener.
     */
    public void saveAnalytics(final JSONObject jsonObject, ResponseCallback listener){
        try{
            String setAnalytics = getSetAnalytics();
            if(setAnalytics.isEmpty()){
                return;
            }

            // Adds a trailing slash when one is missing: "host/path" becomes
            // "host/path/save_analytics.php?site=rocket", while "host/path/" only gets the suffix.
            if(setAnalytics.lastIndexOf("/")!=setAnalytics.length()-1){
                setAnalytics = setAnalytics+"/";
            }
            setAnalytics = setAnalytics+"save_analytics.php?site=rocket";

            // Adds "ucc" to the caller's object itself, not a copy. If the session cannot be read,
            // the body is sent without it.
            if (!jsonObject.has("ucc")) {
                try {
                    jsonObject.put("ucc", getSessionData().userInfo.clientType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JsonObjectBodyRequest request = new JsonObjectBodyRequest(httpClient, Request.Method.POST, setAnalytics, new JsonCheckListener(httpClient, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    try {
                        JSONObject cacheRes = new JSONObject();
                        cacheRes.put("data", response);
                        listener.onResponse(cacheRes);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError("");
                        listener.onStatus("200 - " + e.toString());
                    }
                }
            }), new ErrorRelay(httpClient, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onError("");
                    try {
                        handleError(ApiManager.this, error, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }), jsonObject);
            // The queue choice uses the "LIMIT" key of the JSON body, mirroring postWithParams.
            VolleyQueueManager.getInstance(context).enqueue(request, jsonObject.has("LIMIT"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Appends one failed-call record to the "errorAPI" array of the stored log, creating the array
     * or the log when absent. reqTime is in epoch seconds: milliseconds divided by 1000,
     * truncated.
     */
    public void logErrorApi(String uid, String userId, String api, String params, String response){
        String str = getAnalyticsLog();
        JSONObject jsonObject;
        try{
            JSONObject orderObj = new JSONObject();
            orderObj.put("user_id", userId);
            orderObj.put("uid", uid);
            orderObj.put("api", api);
            orderObj.put("param", params);
            orderObj.put("response", response);
            orderObj.put("reqTime", System.currentTimeMillis() / 1000);

            jsonObject = str.isEmpty() ? new JSONObject() : new JSONObject(str);
            JSONArray array = new JSONArray();
            int i = 0;
            if (jsonObject.has("errorAPI")) {
                array = jsonObject.getJSONArray("errorAPI");
                i = array.length();
            }
            array.put(i, orderObj);
            jsonObject.put("errorAPI", array);
            saveAnalyticsLog(jsonObject.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole stored log string. A caller adding one section must first read and
     * rebuild the full object, as the log methods here do.
     */
    public void saveAnalyticsLog(String data) {
        Prefs.putString(context, "LOG_ANALYTICS", data);
    }

    public String getAnalyticsLog() {
        return Prefs.getString2(context, "LOG_ANALYTICS");
    }

    public String getSetAnalytics() {
        return Prefs.getString2(context, "setAnalytics");
    }

    /**
     * Clears the API table, records a logout entry, then drops the session state. The logout
     * record is built before LoginData.instance and LOGIN_DATA are cleared, because it reads the
     * client type and client code from the session.
     */
    public void logout(String from, String reason) {
        try{
            SQLiteDatabase db = getDbHelper().getWritableDatabase();
            db.delete("API", null, null);
            db.close();
            LoginData sessionData = getSessionData();
            // Every occurrence of the base URL and of "api/" is removed; for example, the base URL
            // plus "api/logout.php" becomes "logout.php".
            from = from.replace(ServerConfig.baseUrl,"").replace("api/","");
            JSONObject logoutObj = new JSONObject();
            logoutObj.put("user_id", sessionData.userInfo.clientType);
            logoutObj.put("uid", sessionData.userInfo.clientCode);
            logoutObj.put("from", from);
            logoutObj.put("reason", reason);
            logoutObj.put("logout_time", System.currentTimeMillis() / 1000);
            String str = getAnalyticsLog();
            JSONObject jsonObject = str.isEmpty() ? new JSONObject() : new JSONObject(str);
            // Unlike the array sections, "logout" holds one object, so a new logout replaces the
            // previous one while the other sections stay.
            jsonObject.put("logout", logoutObj);
            saveAnalyticsLog(jsonObject.toString());
        }catch (Exception e){
            e.printStackTrace();
        }

        // These steps run whatever happened above, so a logout ends with the singleton cleared,
        // the uploader stopped and the listed keys blanked or set to false.
        LoginData.instance = null;
        sessionManager.stop();
        Prefs.putString(context, "LOGIN_DATA", "");
        Prefs.putString(context, "JOURNAL", "");
        Prefs.putString(context, "USERDETAIL", "");
        Prefs.putString(context, "SET_NSDL", "");
        Prefs.putString(context, "tp_holding", "");
        Prefs.putString(context, "USERLOGIN", "");
        Prefs.putString(context, "BANKDETAIL", "");
        Prefs.putString(context, "SEG_DETAIL", "");
        Prefs.putString(context, "USERID", "");
        Prefs.putBoolean(context, "LOG_INIT_DATA", false);
    }

    /**
     * Stores one API timing row in the database. The start time is rendered in the device's
     * default time zone as month/day/year, a space, then hours:minutes:seconds:milliseconds.
     */
    public void logDatedEvent(String api,int status, long startTime, long apiTime, String request, String response){
        // A new formatter on each call means no SimpleDateFormat instance is shared across
        // threads; that class is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy' 'HH:mm:ss:SSS");
        String startDate = format.format(new Date(startTime));
        getDbHelper().insertApiLog(api, status, startDate, apiTime, request, response);
    }

    /**
     * Appends one call record to the "allAPI" array of the stored log. start_time and api_time are
     * stored as passed, with no unit conversion.
     */
    public void logApiCall(String userId, long startTime, long apiTime, String api, String request, String status){
        JSONObject apiObj = new JSONObject();
        try{
            apiObj.put("user_id", userId);
            apiObj.put("start_time", startTime);
            apiObj.put("api_time", apiTime);
            apiObj.put("request", request);
            apiObj.put("api", api);
            apiObj.put("status", status);
            String str = getAnalyticsLog();
            JSONObject jsonObject = str.isEmpty() ? new JSONObject() : new JSONObject(str);
            JSONArray array = new JSONArray();
            int i = 0;
            if (jsonObject.has("allAPI")) {
                array = jsonObject.getJSONArray("allAPI");
                i = array.length();
            }
            array.put(i, apiObj);
            jsonObject.put("allAPI", array);
            saveAnalyticsLog(jsonObject.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the value differs from the stored one and was written. An equal value
     * leaves prefs untouched and returns false.
     */
    public boolean setAccountPage(String data) {
        if (!getAccountPage().equals(data)) {
            Prefs.putString(context, "ACC_PAGE_DET", data);
            return true;
        }
        return false;
    }

    public String getAccountPage() {
        return Prefs.getString2(context, "ACC_PAGE_DET");
    }

    /**Theme Data Related methods*/
    public boolean isDarkTheme() {
        return Prefs.getBoolean2(context, "DARK_THEME");
    }

    /**
     * Until GET_DEFAULT is set (saveCode2 sets it), DARK_THEME is recomputed on each call: true
     * when AppCompat's default night mode is MODE_NIGHT_YES or the current configuration's UI mode
     * is night. After that, the stored value is returned unchanged. Mode 0 is MODE_PRIVATE.
     */
    public static boolean resolveDarkTheme(Context context) {
        if (!context.getSharedPreferences(Prefs.prefsName, 0).getBoolean("GET_DEFAULT", false))
            Prefs.putBoolean(context, "DARK_THEME", AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES ? true : (((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) ? true : false));
        return context.getSharedPreferences(Prefs.prefsName, 0).getBoolean("DARK_THEME", false);
    }

    /**Data save related methods*/
    public void setNewUserCode(String clientCode) {
        // A client code different from the last stored one clears user-scoped prefs before the new
        // code is recorded; the same code skips the reset.
        if (!clientCode.equals(Prefs.getString2(context, "CODE2NEW_USER"))) {
            Prefs.clearKeys(context);
            Prefs.putString(context, "market_watch", "");
            // Appends an empty-string entry to the stored notification ID array.
            addNotificationId("");
            Prefs.putString(context, "BACKOFFICE", "");
        }
        // Written on every call, so the next call compares against this code.
        Prefs.putString(context, "CODE2NEW_USER", clientCode);
    }

    public void saveVersionDomain(String versionDomain) {
        // Ensures a trailing slash, so "a/b" is stored as "a/b/". An empty string stays empty,
        // because lastIndexOf returns -1, which equals length - 1.
        if (versionDomain.lastIndexOf("/") != versionDomain.length() - 1)
            versionDomain = versionDomain + "/";
        Prefs.putString(context, "version_domain", versionDomain);
    }

    public void saveLoginInitKyc(String jsonString) {
        Prefs.putString(context, "LoginInit_kyc", jsonString);
    }

    public void saveLoginData(String jsonData) {
        Prefs.putString(context, "LOGIN_DATA", jsonData);
    }

    public void saveSetAnalytics(String jsonData) {
        Prefs.putString(context, "setAnalytics", jsonData);
    }

    public void saveJournal(String journal) {
        Prefs.putString(context, "JOURNAL", journal);
    }

    public void saveOldLoginDomain(String oldDomain) {
        Prefs.putString(context, "old_login_domain", oldDomain);
    }

    /**Data get related methods*/
    public boolean isFileDownloaded() {
        // Any non-empty value counts as downloaded.
        return !Prefs.getString2(context, "FILE_DOWNLOADED").isEmpty();
    }

    public DprDatabaseHelper getDbHelper() {
        return DprDatabaseHelper.getInstance(context);
    }

    public String getIpAddress() {
        return Prefs.getString2(context, "SETIPADDRESS");
    }

    public String getJournal() {
        return Prefs.getString2(context, "JOURNAL");
    }

    public String getLoginData() {
        return Prefs.getString2(context, "LOGIN_DATA");
    }

    public String getOldLoginDomain() {
        return Prefs.getString2(context, "old_login_domain");
    }

    /**
     * Declares the JSONException that LoginData.getInstance can throw. The post methods catch it
     * and send without "ucc".
     */
    public LoginData getSessionData() throws JSONException {
        return LoginData.getInstance(context);
    }

    public String getNotificationIds() {
        String ids = Prefs.getString2(context, "NOTIFICATION_ID");
        // An empty preference is reported as an empty JSON array, so addNotificationId starts from
        // "[]".
        return ids.isEmpty() ? "[]" : ids;
    }

    /**
     * Appends without checking for duplicates. If the stored string is not a JSON array, it is
     * replaced by a new array holding only this entry.
     */
    public void addNotificationId(String segs) {
        JSONArray notificationIds = new JSONArray();
        try {
            notificationIds = new JSONArray(getNotificationIds());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notificationIds.put(segs);
        Prefs.putString(context, "NOTIFICATION_ID", notificationIds.toString());
    }

    public void saveCode1(String code1) {
        Prefs.putString(context, "CODE1", code1);
    }

    public void saveSegDetail(String segs) {
        Prefs.putString(context, "SEG_DETAIL", segs);
    }

    public String getSegDetail() {
        return Prefs.getString2(context, "SEG_DETAIL");
    }

    /**
     * Registers the FCM token with the server. It skips when an earlier update succeeded and the
     * segment array matches SEG_DETAIL, or when CODE2 is empty.
     */
    public void updateFcmToken(JSONArray array) {
        if (Prefs.getBoolean2(context, "FCM_UPDATED") && getSegDetail().equals(array.toString()))
            return;
        HashMap<String, String> postParams = new HashMap<>();
        String code = Prefs.getString2(context, "CODE2");
        if(code.isEmpty()) return;
        // An empty segment array sends no "segments" key at all.
        if (array.length() != 0) postParams.put("segments", buildSegments(array, true));
        // Only the part before the first dash is sent: "ABC-1" gives "ABC", and a code without a
        // dash is sent whole.
        postParams.put("clientcode", code.split("-")[0]);
        postParams.put("fcmtoken", Prefs.getString2(context, "FCM"));
        postParams.put("device_type", "1");
        postParams.put("device", "android");
        postParams.put("pna", this.packageName);
        postParams.put("pna_en", AppActions.resolvePnaEn(context,this.packageName));
        // Uses a fresh RequestHelper rather than the injected one. FCM_UPDATED is set only on
        // success and errors are ignored, so the next call tries again.
        new RequestHelper().sendRequest(context, ServerConfig.fcmTokenUpdateUrl, postParams, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                Prefs.putBoolean(context, "FCM_UPDATED", true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Joins segment codes with commas and no spaces. With onlyMarket, each entry's trimmed
     * "system" is mapped to a fixed code and unknown systems are skipped; otherwise the trimmed
     * "co" value is used as is. For example, systems NSE, XYZ and MCFO give "nse_equity,mcx". An
     * entry missing the key is skipped after its JSONException is printed, and an empty list gives
     * "".
     */
    public String buildSegments(JSONArray segmentList, boolean onlyMarket) {
        String marketDetail = "";
        String segments = "";
        String market;
        for (int i = 0; i < segmentList.length(); i++) {
            try {
                JSONObject segmentDetail = segmentList.getJSONObject(i);
                if (onlyMarket) {
                    String system = segmentDetail.getString("system").trim();
                    boolean processed = true;

                    String code;
                    if (system.equals("NSE")) {
                        market = "NSE - Equity";
                        code = "nse_equity";
                    } else if (system.equals("NFO")) {
                        market = "NSE - F&O";
                        code = "nse_fo";
                    } else if (system.equals("BSE")) {
                        market = "BSE - Equity";
                        code = "bse_equity";
                    } else if (system.equals("CNFO")) {
                        market = "NSE - CDS";
                        code = "nse_cds";
                    } else if (system.equals("MCFO")) {
                        market = "MCX";
                        code = "mcx";
                    } else {
                        market = "";
                        code = "";
                        processed = false;
                    }

                    if (processed) {
                        marketDetail = marketDetail + (marketDetail.isEmpty() ? "" : ", ") + market;
                        segments = segments + (segments.isEmpty() ? "" : ",") + code;
                    }
                } else {
                    String code = segmentDetail.getString("co").trim();
                    segments = segments + (segments.isEmpty() ? "" : ",") + code;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return segments;
    }

    /**
     * Stores the data under "SYMBOL_" plus the key and keeps an index of stored keys in MY_KEYS,
     * separated by "<<>>".
     */
    public void saveSymbol(String data, String key) {
        key = "SYMBOL_" + key;
        Prefs.putString(context, key, data);
        String myKeys = Prefs.getString2(context, "MY_KEYS");
        // Wrapping both strings in the separator makes the match whole-key. With MY_KEYS
        // "SYMBOL_12<<>>SYMBOL_5", saving key "1" looks for "<<>>SYMBOL_1<<>>", finds no match,
        // and appends it.
        if (!("<<>>" + myKeys + "<<>>").contains("<<>>" + key + "<<>>")){
            myKeys = myKeys.isEmpty() ? key : myKeys + "<<>>" + key;
            Prefs.putString(context, "MY_KEYS", myKeys);
        }
    }

    public void saveCode2(String clientCode) {
        Prefs.putString(context, "CODE2", clientCode);
        // Setting GET_DEFAULT stops resolveDarkTheme from recomputing DARK_THEME from the system
        // mode.
        Prefs.putBoolean(context, "GET_DEFAULT", true);
    }

    public String getSpotSymbol(boolean isNSE) {
        // true reads SPOT1, false reads SPOT2.
        return Prefs.getString2(context, isNSE ? "SPOT1" : "SPOT2");
    }

    public String getDefaultUsers() {
        // Two resource strings, each followed by the same "<<>>" separator used in MY_KEYS.
        return context.getString(R.string.admin) + "<<>>" + context.getString(R.string.login_su) + "<<>>";
    }

    public String getSymbol(String exchangeToken) {
        return Prefs.getString2(context, "SYMBOL_" + exchangeToken);
    }

    /**
     * Returns the package's versionName, or "" when the package lookup fails.
     */
    public String getAppVersion() {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        return version;
    }

    public String getVersionDomain() {
        return Prefs.getString2(context, "version_domain");
    }

    public String getOldVersion() {
        return Prefs.getString2(context, "OLD_VERSION");
    }

    // Reports "<status code> - <response body>", or "TimeOutError - " when there is no network response
    public static void handleError(ApiManager activeObj, VolleyError error, ResponseCallback listener) throws Exception {
        // The defaults hold when there is no network response. Reading statusCode then throws, the
        // exception is printed, and the listener receives "TimeOutError - ".
        String code = "TimeOutError", message = "";
        try {
            code = error.networkResponse.statusCode + "";
            // A response with a code but no body gives "<code> - ". A body is decoded as UTF-8.
            if (error.networkResponse.data != null) {
                try {
                    message = new String(error.networkResponse.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        listener.onStatus(code + " - " + message);
    }
}
