/*
 * Presenter behind the account settings screens. It fetches data through ApiManager and hands
 * results to view, a SupportCallback that may be null, so most paths check it first. Support
 * tickets go out on a TicketUploadThread. Segment info, bank details and the user log are read
 * from local caches first and requested from the server only when the cache is empty, or
 * unreadable for segment info and bank details; bank details are also refetched when fetch is
 * true. Callbacks log timing through logDatedEvent when AppFlags.enabled is set and report
 * statuses through logErrorApi. parseMenuItems is driven by UserDataCallback.
 */
package app.account.settings;

import app.api.ApiManager;
import app.api.JsonResponseListener;
import app.api.RequestHelper;
import app.api.ResultCallback;
import app.api.SessionFailureListener;
import app.api.Prefs;
import app.config.AppFlags;
import app.config.ServerConfig;
import app.config.TicketUploadThread;
import app.model.MaskedAccount;
import app.model.OrderRecord;
import app.network.callback.ResponseCallback;

import app.util.AppActions;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePresenter implements SupportListener {
    public ApiManager apiService;
    /**
     * Set from outside. While it is null, results are dropped.
     */
    public SupportCallback view;

    /**
     * Sends a support ticket, with any attachments, on its own upload thread. Both outcomes go
     * through view.setLoading: false on failure and true on success. params is changed in place when
     * it has no "ucc".
     */
    public void submitFeedback(HashMap<String, String> params, ArrayList<File> files) {
        // Captured once, so each log entry records when the request started and how long it took.
        long startTime = System.currentTimeMillis();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onError(String error) {
                if (AppFlags.enabled) {
                    apiService.logDatedEvent(ServerConfig.supportTicketsUrl, 0, startTime,
                            System.currentTimeMillis() - startTime, params.toString(), error);
                }
                if (view != null) {
                    view.setLoading(false);
                }
            }

            @Override
            public void onStatus(String status) {
                // onStatus only reports to logErrorApi; it neither logs timing nor touches the
                // view.
                try {
                    apiService.logErrorApi(apiService.getSessionData().userInfo.clientType,
                            apiService.getSessionData().userInfo.clientName,
                            ServerConfig.supportTicketsUrl,
                            params.toString(), status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(JSONObject responseString) {
                if (AppFlags.enabled) {
                    apiService.logDatedEvent(ServerConfig.supportTicketsUrl, 1, startTime,
                            System.currentTimeMillis() - startTime, params.toString(), responseString.toString());
                }
                if (view != null) {
                    view.setLoading(true);
                }
            }
        };
        // Fills in ucc from the session's client type when the caller left it out. If the session
        // read throws, ucc stays absent and the upload receives null for it. The callbacks above
        // print params later, so their logs include the added value.
        if (!params.containsKey("ucc")) {
            try {
                params.put("ucc", apiService.getSessionData().userInfo.clientType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        RequestHelper requestHelper = apiService.httpClient;
        JsonResponseListener responseListener = new JsonResponseListener(apiService, callback);
        SessionFailureListener failureListener = new SessionFailureListener(apiService, callback);
        // The thread gets the url, the email, subject, description, tag and ucc values, and the
        // files. Its ResultCallback is built from the shared HTTP client and two listeners, each
        // of which wraps the callback above.
        new TicketUploadThread(ServerConfig.supportTicketsUrl, params.get("email"), params.get("subject"),
                params.get("description"), params.get("tag"), params.get("ucc"), files,
                new ResultCallback(requestHelper, responseListener, failureListener)).start();
    }

    @Override
    public void loadBankDetails(String ucc, String usessionToken, boolean fetch) {
        // Two independent loads happen in turn: segment info, then bank details. The labeled block
        // lets usable cached segment info skip the segment request while still going on to the
        // bank step.
        String info = apiService.getSegDetail();
        segmentInfo:
        {
            // if user segment info exists
            if (!info.isEmpty()) {
                try {
                    if (view != null) {
                        view.showDataArray(new JSONArray(info));
                    }
                    // Leaves the block whether or not a view is attached, so a non-empty,
                    // parseable cache never leads to a segment request.
                    break segmentInfo;
                } catch (JSONException e) {
                    // unreadable cached info falls through to the API call
                    e.printStackTrace();
                }
            }
            // API call to get user segment info
            long startTime = System.currentTimeMillis();
            HashMap<String, String> segmentParams = new HashMap<>();
            // Only the part of ucc before the first '-' is sent: "AB12-3" becomes "AB12", and a
            // ucc without '-' is sent whole.
            segmentParams.put("ucc", ucc.split("-")[0]);
            segmentParams.put("device", "android");
            // DataArrayRequest is given this presenter, the start time and the params.
            apiService.postStringRequest(segmentParams, ServerConfig.profileSegmentGetUrl, new DataArrayRequest(this, startTime, segmentParams));
        }
        // api call to get user bank details
        final HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("user_id", ucc.split("-")[0]);
        hashMap.put("login_token", usessionToken);
        hashMap.put("device", "android");
        String bankDetail = Prefs.getString2(apiService.context, "BANKDETAIL");
        // The stored bank list is used unless fetch is true or the list is empty. If it fails to
        // parse, the code goes on to the network request.
        if (!fetch && !bankDetail.isEmpty()) {
            try {
                parseBankAccounts(new JSONArray(bankDetail));
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        long startTime = System.currentTimeMillis();
        apiService.postStringRequest(hashMap, ServerConfig.wsdlUrl, new ResponseCallback() {

            @Override
            public void onError(String error) {
                if (AppFlags.enabled) {
                    apiService.logDatedEvent(ServerConfig.wsdlUrl, 0, startTime,
                            System.currentTimeMillis() - startTime, hashMap.toString(), error);
                }
                // Errors reach the view only when one is attached.
                if (view == null) {
                    return;
                }
                view.onError(error);
            }

            @Override
            public void onStatus(String status) {
                try {
                    apiService.logErrorApi(apiService.getSessionData().userInfo.clientType,
                            apiService.getSessionData().userInfo.clientName,
                            ServerConfig.wsdlUrl,
                            hashMap.toString(), status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (AppFlags.enabled) {
                        apiService.logDatedEvent(ServerConfig.wsdlUrl, 1, startTime,
                                System.currentTimeMillis() - startTime, hashMap.toString(), response.toString());
                    }
                    // data arrives as a JSON string that is parsed a second time, and the accounts
                    // sit under its profile array. Any failure, including a missing key, is
                    // printed, and nothing reaches the view or the cache.
                    JSONObject jData = new JSONObject(response.getString("data"));
                    JSONArray bankDetails = jData.getJSONArray("profile");
                    parseBankAccounts(bankDetails);
                    // Stored after parseBankAccounts has rewritten each entry's Acc with the
                    // MaskedAccount's accountNumber, so the cached list holds those values.
                    Prefs.putString(apiService.context, "BANKDETAIL", bankDetails.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void loadUserLog(String ucc, String token, String uname) {
        // Does nothing without a view. A stored login record is shown as it is. Otherwise a
        // request goes to the analytics domain, and nothing happens when that domain is empty.
        // Unlike loadBankDetails, user_id carries the whole ucc.
        HashMap<String, String> hashParams = new HashMap<>();
        hashParams.put("user_id", ucc);
        hashParams.put("login_token", token);
        hashParams.put("device", "android");
        if (view != null) {
            String info = Prefs.getString2(apiService.context, "USERLOGIN");
            if (!info.isEmpty()) {
                view.showLoginInfo(info);
            } else {
                String analyticsDomain = apiService.getSetAnalytics();
                if (!analyticsDomain.isEmpty()) {
                    hashParams.put("uname", uname);
                    long startTime = System.currentTimeMillis();
                    // uname is sent both in the posted params and in the query string.
                    apiService.postJsonObject(hashParams, analyticsDomain + "/api/get_user_log.php?site=rocket&uname=" + uname,
                            new UserLogRequest(this, analyticsDomain, uname, startTime,hashParams));
                }
            }
        }
    }

    @Override
    public String getEncodedUserId() {
        try {
            // Takes the client type up to the first '-', maps it through AppActions.translate,
            // then trims and URL-encodes it as UTF-8. Any failure, such as a session read error,
            // gives an empty string.
            String userId = apiService.getSessionData().userInfo.clientType.split("-")[0];
            return URLEncoder.encode(AppActions.translate(apiService.context, userId).trim(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Inject
    public ProfilePresenter(ApiManager apiService) {
        this.apiService = apiService;
    }

    /**
     * Returns "" when the key is absent or getString throws, so callers can trim and compare
     * without null checks.
     */
    public final String getJsonString(JSONObject json, String key) {
        try {
            if (json.has(key)) {
                return (json.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds one MaskedAccount per entry from the trimmed Acc, bankname and ifsc values, then
     * writes item.accountNumber back into the entry, so the passed array is changed in place. An
     * entry that fails is skipped and the rest still load. An empty array still sends an empty
     * list to showTickets.
     */
    public final void parseBankAccounts(JSONArray accounts){
        ArrayList<MaskedAccount> maskedAccounts = new ArrayList<>();
        for (int i = 0; i < accounts.length(); i++) {
            try {
                JSONObject accountObject = accounts.getJSONObject(i);
                MaskedAccount item = new MaskedAccount(getJsonString(accountObject, "Acc").trim(),
                        getJsonString(accountObject, "bankname").trim(),
                        getJsonString(accountObject, "ifsc").trim());
                maskedAccounts.add(item);
                accountObject.put("Acc", item.accountNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (view != null) {
            view.showTickets(maskedAccounts);
        }
    }

    /**
     * Flattens every group in nav, each a group name mapped to an array of entries, into one list
     * of OrderRecords. Each record keeps its group name in reference, support_number2 in note and
     * any preceding heading in batch. encrypt defaults to 0, and an entry is kept only when its
     * visible field is true.
     */
    public final void parseMenuItems(JSONObject nav) {
        ArrayList<OrderRecord> rowArray = new ArrayList<>();
        JSONArray menu;
        try {
            Iterator<String> keys = nav.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                menu = nav.getJSONArray(key);
                for (int i = 0; i < menu.length(); i++) {
                    JSONObject submenu = menu.getJSONObject(i);
                    boolean rootMenu = false;
                    String heading = getJsonString(submenu, "root_subtitle");
                    // a heading entry is merged into the item that follows it
                    if (!heading.isEmpty()) {
                        // Example: in group Help holding [{root_subtitle: Contact}, {title: Call},
                        // {title: Email}], the first entry is used up as a heading. Call becomes a
                        // root item with batch Contact, and Email is an ordinary item with an
                        // empty batch. A heading that is the group's last entry is dropped.
                        if (++i < menu.length()) {
                            submenu = menu.getJSONObject(i);
                            rootMenu = true;
                        } else continue;
                    }
                    String title = getJsonString(submenu, "title");
                    String subtitle = getJsonString(submenu, "subtitle");
                    String screen = getJsonString(submenu, "screen");
                    String target = getJsonString(submenu, "target");
                    String targetUrl = getJsonString(submenu, "target_url");
                    String share = getJsonString(submenu, "share_earn");
                    String number = getJsonString(submenu, "support_number");
                    String number2 = getJsonString(submenu, "support_number2");
                    String svg = getJsonString(submenu, "svg");
                    int encrypt = 0;
                    try {
                        if (submenu.has("encrypt_with_userid")) {
                            encrypt = submenu.getInt("encrypt_with_userid");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // item after a heading, item titled like its group, or first item of the group
                    rootMenu = rootMenu || title.equals(key) || i == 0;
                    boolean visible = false;
                    try {
                        if (submenu.has("visible")) {
                            visible = submenu.getBoolean("visible");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    OrderRecord item = new OrderRecord(title, subtitle, screen, target, targetUrl,
                            share, number, encrypt, rootMenu, svg);
                    item.reference = key;
                    item.note = number2;
                    item.batch = heading;
                    if (visible) {
                        rowArray.add(item);
                    }
                }
            }

        } catch (JSONException e) {
            // A JSONException outside the guarded field reads, such as a group value that is not
            // an array, ends parsing. The items gathered so far are still shown.
            e.printStackTrace();
        }
        try {
            // There is no null check on view here; a failure is caught and printed instead.
            view.showTrades(rowArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
