/*
 * Runs the login screen's network flow against an ApiManager and reports each outcome to a
 * LoginTabViewContract. showProgress fetches a version JSON that sets baseUrl. showDialog and
 * showStatus post credentials to that base; while it is still empty they park the attempt in
 * pendingLogin or pendingUserLogin, to be replayed by the version reply, its final failure or
 * showOtpInput. startOtpTimer patches the login reply kept in loginResponse with the OTP token,
 * showLoginResult reads that token back, and the reply is saved as session data. Timing fields
 * gathered along the way are reported through logLogin.
 */
package app.login.presenter2;

import android.provider.Settings;

import app.api.ApiManager;
import app.api.ResponseHandler;
import app.api.SessionErrorListener;
import app.api.Prefs;
import app.config.AppFlags;
import app.config.ServerConfig;
import app.model.LoginData;
import app.network.callback.ResponseCallback;
import app.util.AppActions;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginPresenterImpl implements LoginViewContract {

    /**
     * Each callback that updates the view checks this for null first, so a cleared view makes late
     * replies return without effect.
     */
    public LoginTabViewContract loginView;
    public ApiManager sessionManager;
    /**
     * Set by showDialog and showStatus and replaced by the reply's clientType in setLoginId. It is
     * reused by the OTP, tracking and password-change requests, where the ucc field is this value
     * plus "-T6341".
     */
    public String userName = "";
    public String password;
    /**
     * Raw login reply JSON, emptied at the start of each showDialog or showStatus attempt.
     * startOtpTimer reads and patches its record2 array and showLoginResult takes record2[1] as
     * the login token, so both fail to parse it while it is empty.
     */
    public String loginResponse;
    /**
     * API base for login calls, empty until applyInitData, the version-request fallback or
     * showDialog's 10-second fallback fills it. When applyInitData sets it, it always ends in
     * "api/".
     */
    public String baseUrl = "";
    /**
     * Millisecond timestamps and durations reported through logLogin. requestStartTime marks the
     * login or new-user post and is sent divided by 1000. Each duration is reply time minus its
     * request time, and otpRequestTime is stamped when the OTP-request reply arrives so
     * startOtpTimer can measure otpWaitDuration.
     */
    public long requestStartTime = 0L;
    public long otpRequestDuration = 0L;
    public long otpVerifyDuration = 0L;
    public long loginDuration = 0L;
    public long otpRequestTime = 0L;
    public long otpWaitDuration = 0L;
    /**
     * Set only on the first showProgress call, and retries keep it. If showProgress never ran it
     * stays 0, so showDialog's 10-second test passes at once.
     */
    public long firstInitTime = 0L;
    /**
     * Filled by TrackingCallback from the reply to the otp-request tracking post and sent with the
     * later otp-verify post.
     */
    public String trackingId = "";
    /**
     * These flags mark a login whose credentials arrived before baseUrl was known; the target
     * method clears its own flag once it goes ahead with the request.
     */
    public boolean pendingLogin = false;
    public boolean pendingUserLogin = false;
    /**
     * Counts failed version requests and is never reset in this class, so after the third failure
     * every later failure skips the retry.
     */
    public int initRetryCount = 0;

    @Inject
    public LoginPresenterImpl(LoginTabViewContract loginView, ApiManager sessionManager) {
        this.sessionManager = sessionManager;
        this.loginView = loginView;
    }

    @Override
    public boolean isOtpVisible() {
        return sessionManager.isDarkTheme();
    }

    /**
     * Replays a login parked while baseUrl was empty, preferring the showDialog path when both
     * flags are set. If baseUrl is still empty, showStatus parks again, and showDialog does too
     * unless its 10-second fallback applies.
     */
    @Override
    public void showOtpInput() {
        if (pendingLogin) {
            showDialog(userName, password);
            return;
        }
        if (pendingUserLogin) {
            showStatus(userName, password);
            return;
        }
    }

    /**
     * Posts the stored credentials to the OTP-request URL and splits the reply's data on "|".
     * "0|abc" sets status 0 and passes "abc" to showLoginToken, while "1|text" shows "text" as an
     * error. A reply without "|" throws at parts[1], and that exception is only printed after
     * loading was already hidden.
     */
    @Override
    public void clearFields() {
        Map map = new HashMap();
        map.put("user_name", this.userName);
        map.put("password", this.password);
        map.put("device", "android");
        map.put("ucc", this.userName + "-T6341");
        loginView.showLoading();
        // Captured before the post, so otpRequestDuration covers the whole round trip; it is only
        // assigned when the reply parses.
        long _request_time = System.currentTimeMillis();
        sessionManager.postStringRequest(map, ServerConfig.otpRequestUrl, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                LoginTabViewContract view = loginView;
                if (view == null) {
                    return;
                }
                view.hideLoading();
                // Stamped as soon as any reply arrives, success or not, and read by startOtpTimer
                // to compute otpWaitDuration.
                otpRequestTime = System.currentTimeMillis();
                try {
                    // An empty session key makes trackOtp log an otp-request event, whose reply
                    // stores trackingId; it runs before the reply is checked.
                    trackOtp("");
                    String[] parts = response.getString("data").split("\\|");
                    if (parts[0].equals("0")) {
                        loginView.setStatus(0);
                        loginView.showLoginToken(parts[1]);
                    } else {
                        loginView.showError(parts[1]);
                    }
                    otpRequestDuration = System.currentTimeMillis() - _request_time;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMsg) {
                LoginTabViewContract view = loginView;
                if (view == null) {
                    return;
                }
                if (errorMsg.isEmpty()) {
                    loginView.showNoData();
                } else {
                    loginView.showError(errorMsg);
                }
                loginView.hideLoading();
            }
        });
    }

    @Override
    public void showProgress() {
        if (firstInitTime == 0L) {
            firstInitTime = System.currentTimeMillis();
        }
        // Builds the version URL from the saved version domain. "d" becomes "d/", then
        // "d/images/rocket/" unless it contains the fixed host tested below, and finally
        // "d/images/rocket/version.json". An empty domain uses ServerConfig.versionUrl instead.
        String url = sessionManager.getVersionDomain();
        if (!url.isEmpty()) {
            if (url.lastIndexOf("/") != url.length() - 1)
                url = url + "/";
            if (!url.contains("app.broker.example")) {
                // Splitting "?site=rocket" on "?site=" gives ["", "rocket"], so siteParam is
                // always "rocket".
                String siteParam = "?site=rocket".split("\\?site=")[1];
                url = url + "images/" + siteParam + "/";
            }
        }
        if (url.isEmpty())
            url = ServerConfig.versionUrl;
        else
            url = url + "version.json";
        sessionManager.getRequest(url, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // If the view is gone the reply is dropped, so applyInitData never runs and parked
                // logins stay parked.
                LoginTabViewContract view = loginView;
                if (view == null) {
                    return;
                }
                try {
                    String data = response.getString("data");
                    applyInitData(data);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMsg) {
                // The first and second failures retry (count 1 and 2). From the third on, a parked
                // login is replayed against the saved old login domain or ServerConfig.apiUrl;
                // with nothing parked, the failure is silent.
                initRetryCount++;
                if (initRetryCount < 3) {
                    showProgress();
                } else if (pendingLogin) {
                    baseUrl = sessionManager.getOldLoginDomain();
                    if (baseUrl.isEmpty()) baseUrl = ServerConfig.apiUrl;
                    showDialog(userName, password);
                } else if (pendingUserLogin) {
                    baseUrl = sessionManager.getOldLoginDomain();
                    if (baseUrl.isEmpty()) baseUrl = ServerConfig.apiUrl;
                    showStatus(userName, password);
                }
            }
        });
    }

    /**
     * Parses the version data as a JSON array. Element 5 is saved via saveLoginInitKyc, element 4
     * becomes baseUrl, and elements 0 and 1 drive the update prompt.
     */
    private void applyInitData(String data) {
        try {
            JSONArray _data = new JSONArray(data);
            sessionManager.saveLoginInitKyc(_data.getString(5));
            baseUrl = _data.getString(4);
            // Normalises the root so "srv" and "srv/" both become "srv/api/". The result is saved
            // as the old login domain that later fallbacks read.
            if (baseUrl.lastIndexOf("/") != baseUrl.length() - 1) {
                baseUrl = baseUrl + "/";
            }
            baseUrl = baseUrl + "api/";
            sessionManager.saveOldLoginDomain(baseUrl);
            // An update prompt is shown when element 1 equals 1 or the raw data differs from the
            // saved old version, and in that case no parked login is replayed.
            if (_data.getInt(1) == 1 || !data.equals(sessionManager.getOldVersion())) {
                loginView.showUpdate(_data.getDouble(0), _data.getInt(1));
            } else if (pendingLogin) {
                showDialog(userName, password);
            } else if (pendingUserLogin) {
                showStatus(userName, password);
            }
            // Written after the comparison above, so that check sees the earlier value. An array
            // shorter than six elements fails at the first read, leaving baseUrl and this
            // preference unchanged.
            Prefs.putString(sessionManager.context, "OLD_VERSION", data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the same PDARK_THEME preference that setRememberLogin writes.
     */
    @Override
    public boolean isBiometricEnabled() {
        boolean darkMode = Prefs.getBoolean2(sessionManager.context, "PDARK_THEME");
        return darkMode;
    }

    @Override
    public void setRememberLogin(boolean rememberLogin) {
        Prefs.putBoolean(sessionManager.context, "PDARK_THEME", rememberLogin);
    }

    /**
     * Registers the stored FCM token with this device's ANDROID_ID. With no token nothing is sent,
     * and ucc is added only once a user name is known. Success sets FCM_UPDATED; failures are
     * ignored.
     */
    @Override
    public void hideOtpInput() {
        String deviceId = Settings.Secure.getString(sessionManager.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String fcmToken = Prefs.getString2(sessionManager.context, "FCM");
        if (fcmToken.isEmpty())
            return;
        Map map = new HashMap();
        map.put("fcmtoken", fcmToken);
        map.put("deviceid", deviceId);
        map.put("device_type", "1");
        map.put("device", "android");
        if (!this.userName.isEmpty())
            map.put("ucc", this.userName + "-T6341");
        sessionManager.postJsonObject(map, ServerConfig.saveFcmUrl, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                Prefs.putBoolean(sessionManager.context, "FCM_UPDATED", true);
            }

            @Override
            public void onError(String errorMsg) {
            }
        });
    }

    @Override
    public boolean isTimerRunning() {
        boolean isSmsSent = Prefs.getBoolean2(sessionManager.context, "isAlreadySMS");
        return isSmsSent;
    }

    /**
     * Expects userId as "name|host": "abc|srv" posts filename "abc.txt" to
     * "srv/hostdata/txt_to_data.php?site=rocket". Input without "|" resets the tabs without any
     * request, and parts after the second are ignored.
     */
    @Override
    public void setLoginId(String userId) {
        String deviceId = Settings.Secure.getString(sessionManager.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String[] parts = userId.split("\\|");
        if (parts.length <= 1) {
            loginView.resetTabs();
            return;
        }
        Map map = new HashMap();
        map.put("filename", parts[0] + ".txt");
        map.put("deviceid", deviceId);
        map.put("device_type", "1");
        map.put("device", "android");
        loginView.showLoading();
        long _request_time = System.currentTimeMillis();
        String validateUrl = parts[1] + "/" + "hostdata/txt_to_data.php?site=rocket";
        sessionManager.postJsonObject(map, validateUrl, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                LoginTabViewContract view = loginView;
                if (view == null) {
                    return;
                }
                try {
                    boolean status = response.getBoolean("status");
                    // A false status resets the tabs. A true status means "response" holds login
                    // JSON, whose LoginKey is copied into record2[1], the slot startOtpTimer fills
                    // with the OTP token. The field loginResponse keeps the unpatched text; only
                    // the saved copy carries LoginKey.
                    if (!status) {
                        loginView.resetTabs();
                    } else {
                        loginResponse = response.getString("response");
                        JSONObject obj = new JSONObject(loginResponse);
                        JSONArray _record2 = obj.getJSONArray("record2");
                        String _kyc = obj.getString("LoginKey");
                        _record2.put(1, _kyc);
                        String _loginResponse = obj.toString();
                        String _set_analytics = obj.getString("analytics_url");
                        sessionManager.saveSetAnalytics(_set_analytics);
                        sessionManager.saveLoginData(_loginResponse);
                        // LoginData.instance is cleared before getSessionData, the same order used
                        // after each saveLoginData in this class.
                        LoginData.instance = null;
                        LoginData _loginData = sessionManager.getSessionData();
                        loadDomainData(_loginData.foJson);
                        LoginData.UserInfo _userInfo = _loginData.userInfo;
                        // From here the reply's clientType replaces the typed name for saveCode2,
                        // setNewUserCode and later requests.
                        userName = _userInfo.clientType;
                        long _complete_request_time = System.currentTimeMillis();
                        long _diff = _complete_request_time - _request_time;
                        // The start time goes in seconds (ms / 1000) and the duration in ms. -1
                        // fills the OTP and password-change slots this path skips.
                        sessionManager.logLogin(_userInfo.clientType, _userInfo.clientType, _request_time / 1000, _diff, -1, -1, -1, otpWaitDuration);
                        loginView.setStatus(1);
                        sessionManager.saveJournal("Admin<<>>Login Success<<>>" + System.currentTimeMillis());
                        sessionManager.saveCode2(userName);
                        sessionManager.setNewUserCode(userName);
                        Prefs.putString(sessionManager.context, "END_DOMAIN", _loginData.endDomain);
                    }
                } catch (Exception ex) {
                    // Any missing key or bad JSON resets the tabs; loading is hidden afterwards in
                    // both outcomes.
                    loginView.resetTabs();
                }
                loginView.hideLoading();
            }

            @Override
            public void onError(String errorMsg) {
                LoginTabViewContract view = loginView;
                if (view == null) {
                    return;
                }
                loginView.hideLoading();
                loginView.resetTabs();
                if (errorMsg.isEmpty()) {
                    loginView.showNoData();
                } else {
                    loginView.showMessage(errorMsg);
                }
            }
        });
    }

    @Override
    public String getUserId() {
        String userId = Prefs.getString2(sessionManager.context, "LoginInit_kyc");
        return userId;
    }

    @Override
    public String getPassword() {
        String password = Prefs.getString2(sessionManager.context, "CODE1");
        return password;
    }

    @Override
    public String getOtp() {
        String otp = Prefs.getString2(sessionManager.context, "CODE2");
        return otp;
    }

    /**
     * With login data already stored, only the empty tab state is shown. Otherwise the navigation
     * config is requested for ConfigCallback to store, and the tab panel is shown without waiting
     * for that reply.
     */
    @Override
    public void onOtpSent() {
        if (!sessionManager.getLoginData().isEmpty()) {
            loginView.showTabsEmpty();
            return;
        }
        sessionManager.getRequest(ServerConfig.mobileNavigationUrl, new ConfigCallback(this));
        loginView.showTabsPanel();
    }

    /**
     * Stores the credentials in the fields first, so a parked attempt can later be replayed with
     * them.
     */
    @Override
    public void showDialog(String userName, String password) {
        Map map = new HashMap();
        map.put("user_name", userName);
        map.put("ucc", userName + "-T6341");
        map.put("password", password);
        map.put("device", "android");
        this.userName = userName;
        this.password = password;
        loginView.showLoading();
        long _now = System.currentTimeMillis();
        int _init_wait_max = 10 * 1000;
        // after waiting for the version check, fall back to the stored login domain
        if (_now - firstInitTime >= _init_wait_max) {
            // Example: firstInitTime 1000 and now 12000 give 11000 ≥ 10000, so an empty baseUrl
            // takes the old login domain or ServerConfig.apiUrl; a baseUrl already set is kept.
            if (baseUrl.isEmpty()) {
                baseUrl = sessionManager.getOldLoginDomain();
                if (baseUrl.isEmpty()) {
                    baseUrl = ServerConfig.apiUrl;
                }
            }
        }
        // Before the 10 seconds pass, an unresolved base parks the attempt, and loading stays
        // shown until a replay.
        if (baseUrl.isEmpty()) {
            pendingLogin = true;
            return;
        }
        pendingLogin = false;
        // Emptied so an OTP verify or password change arriving before this reply cannot reuse an
        // earlier attempt's response.
        loginResponse = "";
        requestStartTime = System.currentTimeMillis();
        String _url = baseUrl + "login.php?site=rocket";
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                LoginTabViewContract view = loginView;
                if (view == null) {
                    return;
                }
                loginView.hideLoading();
                try {
                    // The whole reply becomes loginResponse and status 555 goes to the view. When
                    // present, end_domain replaces ServerConfig's base URL, and version_domain is
                    // saved for the next showProgress URL. Any exception is printed and shows the
                    // no-data state.
                    loginResponse = response.toString();
                    loginView.setStatus(555);
                    loginDuration = System.currentTimeMillis() - requestStartTime;
                    LoginData.instance = null;
                    if (response.has("end_domain")) {
                        ServerConfig.setBaseUrl(response.getString("end_domain"));
                    }
                    if (response.has("version_domain")) {
                        sessionManager.saveVersionDomain(response.getString("version_domain"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    loginView.showNoData();
                }
            }

            @Override
            public void onError(String errorMsg) {
                LoginTabViewContract view = loginView;
                if (view == null) {
                    return;
                }
                loginView.hideLoading();
                // Empty messages show the no-data state, messages containing "<<->>" become status
                // -999, and all others go to setMessage.
                if (errorMsg.isEmpty()) {
                    loginView.showNoData();
                } else {
                    if (errorMsg.contains("<<->>")) {
                        loginView.setStatus(-999);
                    } else {
                        loginView.setMessage(errorMsg);
                    }
                }
            }
        };
        // These fields join the map after the callback is built but before sending, and
        // AppActions.beforeLogin runs first. Unlike the other requests here, this one goes through
        // httpClient, with ResponseHandler and SessionErrorListener wrapping the callback.
        map.put("App_Version", sessionManager.getAppVersion());
        map.put("BOW_API_VERSION", "1.0.4");
        map.put("IP_ADDRESS", sessionManager.getIpAddress());
        map.put("pna", sessionManager.packageName);
        AppActions.beforeLogin(sessionManager.context, sessionManager.packageName);
        sessionManager.httpClient.sendRequest(sessionManager.context, _url, map,
                new ResponseHandler(sessionManager, callback), new SessionErrorListener(sessionManager, callback));
    }

    @Override
    public void goBack() {
        Prefs.putBoolean(sessionManager.context, "REQUEST", true);
    }

    /**
     * Posts the OTP with the stored credentials. otpWaitDuration runs from the OTP-request reply
     * to now; if no such reply came, otpRequestTime is 0 and the value equals the current epoch
     * milliseconds.
     */
    @Override
    public void startOtpTimer(String otp, final boolean skipCheck) {
        Map map = new HashMap();
        map.put("user_name", this.userName);
        map.put("password", this.password);
        map.put("ucc", this.userName + "-T6341");
        map.put("otp", otp);
        map.put("device", "android");
        otpWaitDuration = System.currentTimeMillis() - otpRequestTime;
        loginView.showLoading();
        final long _request_time = System.currentTimeMillis();
        sessionManager.postStringRequest(map, ServerConfig.otpVerifyUrl, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                LoginTabViewContract view = loginView;
                if (view == null) {
                    return;
                }
                try {
                    // On "0|token" the token is written into record2[1] of a copy parsed from
                    // loginResponse. An empty loginResponse throws here and ends in the no-data
                    // state.
                    String[] parts = response.getString("data").split("\\|");
                    if (parts[0].equals("0")) {
                        JSONObject _loginData = new JSONObject(loginResponse);
                        JSONArray _loginKey = _loginData.getJSONArray("record2");
                        _loginKey.put(1, parts[1]);
                        // AppFlags.enabled is set when the name contains any of these markers.
                        // Only the "ERROR" test ignores case, and nothing here clears the flag.
                        if (userName.toUpperCase().contains("ERROR") || userName.contains("10000001") || userName.contains("SAMPLEID4") || userName.contains("XYZ00001")) {
                            AppFlags.enabled = true;
                        }
                        String debugMsg = response.toString();
                        JSONArray _status = _loginData.getJSONArray("record6");
                        otpVerifyDuration = System.currentTimeMillis() - _request_time;
                        // record6[0] equal to "14", or skipCheck, stops before the session is
                        // saved. The patched JSON goes back into loginResponse for
                        // showLoginResult, status 2 is set and record6[1] is shown.
                        if (_status.getString(0).equals("14") || skipCheck) {
                            loginView.hideLoading();
                            loginResponse = _loginData.toString();
                            loginView.setStatus(2);
                            loginView.showError(_status.getString(1));
                            return;
                        }
                        // This local shadows the field, so on the full path the field keeps the
                        // unpatched reply.
                        String loginResponse = _loginData.toString();
                        String _set_analytics = _loginData.getString("analytics_url");
                        sessionManager.saveSetAnalytics(_set_analytics);
                        // The analytics URL is saved just before, so this otp-verify tracking post
                        // uses the URL from this login's reply.
                        trackOtp(parts[1]);
                        sessionManager.saveLoginData(loginResponse);
                        LoginData.instance = null;
                        LoginData _loginData2 = sessionManager.getSessionData();
                        loadDomainData(_loginData2.foJson);
                        Prefs.putString(sessionManager.context, "END_DOMAIN", _loginData2.endDomain);
                        Prefs.putString(sessionManager.context, "SETDBURL", _loginData2.dbUrl);
                        // Sends the login time in seconds plus the login, OTP-request and verify
                        // durations; -1 fills the password-change slot.
                        sessionManager.logLogin(_loginData2.userInfo.clientType, _loginData2.userInfo.clientType, requestStartTime / 1000, loginDuration, otpRequestDuration, otpVerifyDuration, -1, otpWaitDuration);
                        loginView.setStatus(1);
                        sessionManager.saveJournal(sessionManager.getDefaultUsers() + System.currentTimeMillis());
                        sessionManager.saveCode2(userName);
                        sessionManager.setNewUserCode(userName);
                        sessionManager.saveCode1(password);
                    } else {
                        loginView.hideLoading();
                        // Exactly "Issue in OTP verification, kindly regenerate" maps to status
                        // -556 and any other failure text to -555; the text is also passed to
                        // setMessage.
                        loginView.setStatus(parts[1].equals("Issue in OTP verification, kindly regenerate") ? -556 : -555);
                        loginView.setMessage(parts[1]);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    loginView.hideLoading();
                    loginView.showNoData();
                }
            }

            @Override
            public void onError(String errorMsg) {
                LoginTabViewContract view = loginView;
                if (view == null) {
                    return;
                }
                if (errorMsg.isEmpty()) {
                    loginView.showNoData();
                } else {
                    loginView.showError(errorMsg);
                }
                loginView.hideLoading();
            }
        });
    }

    /**
     * Posts an OTP event to the saved analytics URL plus "/otp_tracking.php?site=rocket", and
     * sends nothing when none is saved. An empty key marks an otp-request event with an empty
     * tracking_id. A non-empty key marks otp-verify and carries the trackingId from the earlier
     * request's reply.
     */
    private void trackOtp(final String sessionKey) {
        Map _params = new HashMap();
        _params.put("user_name", this.userName);
        _params.put("ucc", this.userName + "-T6341");
        _params.put("type", sessionKey.isEmpty() ? "otp-request" : "otp-verify");
        _params.put("session_key", sessionKey);
        _params.put("tracking_id", sessionKey.isEmpty() ? "" : trackingId);
        _params.put("device", "android");
        String _set_url = sessionManager.getSetAnalytics();
        if (_set_url.isEmpty())
            return;
        String _url = _set_url + "/" + "otp_tracking.php?site=rocket";
        sessionManager.postStringRequest(_params, _url, new TrackingCallback(this, sessionKey));
    }

    /**
     * Posts to the foJson URL with "?site=rocket" appended; FoDataCallback stores the reply under
     * FO_JSON.
     */
    private void loadDomainData(String foJson) {
        Map params = new HashMap<String, String>();
        params.put("device", "android");
        sessionManager.postStringRequest(params, foJson + "?site=rocket", new FoDataCallback(this));
    }

    /**
     * Runs a new-user check before login, parked through pendingUserLogin like showDialog but
     * without the 10-second fallback. Data status 1 hands the same credentials to showDialog with
     * loading still shown, which also resets requestStartTime; any other status shows data.msg.
     */
    @Override
    public void showStatus(String name, String password) {
        Map<String, String> requestData = new HashMap<>();
        requestData.put("uname", name);
        requestData.put("pwd", password);
        requestData.put("ucc", name + "-T6341");
        requestData.put("device", "android");
        this.userName = name;
        this.password = password;
        loginView.showLoading();
        if (baseUrl.isEmpty()) {
            pendingUserLogin = true;
            return;
        }
        pendingUserLogin = false;
        loginResponse = "";
        requestStartTime = System.currentTimeMillis();
        String url = ServerConfig.newUserCheckPath;
        sessionManager.postStringRequest(requestData, baseUrl + url, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (loginView == null) {
                    return;
                }
                try {
                    JSONObject data = new JSONObject(response.getString("data"));
                    if (data.getInt("status") == 1)
                        showDialog(name, password);
                    else {
                        loginView.hideLoading();
                        loginView.setMessage(data.getString("msg"));
                    }
                } catch (JSONException e) {
                    // A reply that does not parse only hides loading, with no message.
                    e.printStackTrace();
                    loginView.hideLoading();
                }
            }

            @Override
            public void onError(String errorMsg) {
                LoginTabViewContract view = loginView;
                if (view == null) {
                    return;
                }
                loginView.hideLoading();
                if (errorMsg.isEmpty()) {
                    loginView.showNoData();
                } else {
                    // Same mapping as showDialog's error path: "<<->>" gives status -999, and
                    // other text goes to setMessage.
                    if (errorMsg.contains("<<->>")) {
                        loginView.setStatus(-999);
                        String detail = errorMsg.split("<<->>", -1)[1];
                    } else {
                        loginView.setMessage(errorMsg);
                    }
                }
            }
        });
    }

    /**
     * Changes the password, sending record2[1] of loginResponse (the OTP token that startOtpTimer
     * stored) as login_token. If loginResponse does not parse, the error is printed and the
     * request goes without login_token.
     */
    @Override
    public void showLoginResult(String old, String newPassword, String confirmPassword) {
        Map params = new HashMap();
        try {
            JSONObject loginDetails = new JSONObject(loginResponse);
            JSONArray loginToken = loginDetails.getJSONArray("record2");
            params.put("login_token", loginToken.getString(1));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        params.put("old_password", old);
        params.put("new_password", newPassword);
        params.put("confirm_password", confirmPassword);
        params.put("device", "android");
        params.put("ucc", this.userName + "-T6341");
        loginView.showLoading();
        final long _request_time = System.currentTimeMillis();
        sessionManager.postStringRequest(params, ServerConfig.changePasswordUrl, new ResponseCallback() {

            @Override
            public void onResponse(JSONObject response) {
                LoginTabViewContract view = loginView;
                if (view == null) {
                    return;
                }
                try {
                    String[] parts = response.getString("data").split("\\|");
                    // On "0|..." the login JSON is saved as session data and logged with every
                    // stage, including this request's duration, then status 1 is set. Otherwise
                    // parts[1] is shown as an error.
                    if (parts[0].equals("0")) {
                        JSONObject _loginData = new JSONObject(loginResponse);
                        String _set_analytics = _loginData.getString("analytics_url");
                        sessionManager.saveSetAnalytics(_set_analytics);
                        sessionManager.saveLoginData(_loginData.toString());
                        LoginData.instance = null;
                        LoginData _loginData2 = sessionManager.getSessionData();
                        long _complete_request_time = System.currentTimeMillis();
                        sessionManager.logLogin(_loginData2.userInfo.clientType, _loginData2.userInfo.clientType, requestStartTime / 1000, loginDuration, otpRequestDuration, otpVerifyDuration, _complete_request_time - _request_time, otpWaitDuration);
                        loginView.setStatus(1);
                        sessionManager.saveJournal(sessionManager.getDefaultUsers() + System.currentTimeMillis());
                    } else {
                        loginView.showError(parts[1]);
                        loginView.hideLoading();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    loginView.hideLoading();
                }
            }

            @Override
            public void onError(String errorMsg) {
                LoginTabViewContract view = loginView;
                if (view == null) {
                    return;
                }
                if (errorMsg.isEmpty()) {
                    loginView.showNoData();
                } else {
                    loginView.showError(errorMsg);
                }
                loginView.hideLoading();
            }
        });
    }

    /**
     * Returns the current API base URL, empty until resolved.
     */
    @Override
    public String getMobile() {
        return baseUrl;
    }


}
