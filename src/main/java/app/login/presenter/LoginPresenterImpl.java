/*
 * Runs the login request for a LoginView after working out which server base URL to use. setServer
 * either takes a given server or, for the default server with none given, starts checkForUpdate;
 * its response goes through applyVersion, which sets and saves baseUrl and may prompt for an
 * update. login posts once a base URL is known or a custom server is chosen; otherwise it sets
 * pendingLogin, and the version-check callbacks or resume reissue it with the stored loginId.
 * baseUrl, pendingLogin, loginId, lastCheckTime and retryCount carry state between these
 * asynchronous callbacks.
 */
package app.login.presenter;

import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiManager;
import app.api.Prefs;
import app.config.ServerConfig;
import app.network.callback.ResponseCallback;
import app.util.ParamMap;

public class LoginPresenterImpl implements LoginPresenter {
    public String baseUrl = "";
    public boolean useDefaultServer = true;
    public String loginId = "";
    public boolean pendingLogin = false;
    public ApiManager session;
    public LoginView view;
    /**
     * Time of the first version check; 0 means none has started yet.
     */
    public long lastCheckTime = 0;
    public int retryCount = 0;

    @Inject
    public LoginPresenterImpl(LoginView view, ApiManager session) {
        this.session = session;
        this.view = view;
    }

    @Override
    public boolean isLoggedIn() {
        return this.session.isDarkTheme();
    }

    @Override
    public void login(final String loginId) {
        this.loginId = loginId;
        HashMap hashMap = ParamMap.paramsOf("login_id", loginId, "login_token", "");
        hashMap.put("device", "android");
        hashMap.put("ucc", loginId + "-T6341");
        this.view.showLoading();
        // Once 10 s have passed since the first check with no base URL, login falls back to the
        // saved login domain or ServerConfig.apiUrl. Example: with the check at t, a login at t+3
        // s is deferred and a login at t+12 s falls back. With lastCheckTime at 0 the gap is the
        // whole clock value, so the fallback is immediate.
        if (System.currentTimeMillis() - this.lastCheckTime >= 10000 && this.baseUrl.isEmpty()) {
            this.baseUrl = this.session.getOldLoginDomain();
            this.baseUrl = this.baseUrl.isEmpty() ? ServerConfig.apiUrl : this.baseUrl;
        }
        // A custom server always posts to ServerConfig.forgetPasswordUrl. The default server needs
        // baseUrl and appends ServerConfig.pathForgetPass to it.
        if (!this.useDefaultServer || !this.baseUrl.isEmpty()) {
            this.pendingLogin = false;
            this.session.postStringRequest(hashMap, this.useDefaultServer ? this.baseUrl + ServerConfig.pathForgetPass
                    : ServerConfig.forgetPasswordUrl, new ResponseCallback() {
                        @Override
                        public void onError(String error) {
                            if (LoginPresenterImpl.this.view == null) {
                                return;
                            }
                            if (!error.isEmpty()) {
                                LoginPresenterImpl.this.view.showError(error);
                            } else {
                                LoginPresenterImpl.this.view.showNoData();
                            }
                            LoginPresenterImpl.this.view.hideLoading();
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            LoginView loginView = LoginPresenterImpl.this.view;
                            if (loginView == null) {
                                return;
                            }
                            loginView.hideLoading();
                            try {
                                // Example: data '0|abc' gives status 0 and token abc, and '1|text'
                                // shows text as an error. Data without '|' fails on mRes[1] and
                                // ends in showNoData.
                                String[] mRes = response.getString("data").split("\\|");
                                if (mRes[0].equals("0")) {
                                    LoginPresenterImpl.this.view.setStatus(0);
                                    LoginPresenterImpl.this.view.showLoginToken(mRes[1]);
                                } else {
                                    LoginPresenterImpl.this.view.showError(mRes[1]);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LoginPresenterImpl.this.view.showNoData();
                            }
                        }
                    });
        } else {
            // Server not resolved yet; login is retried once the version check finishes.
            this.pendingLogin = true;
        }
    }

    @Override
    public void resume() {
        // pendingLogin is cleared only when login actually posts, so resume retries the stored
        // loginId until then.
        if (pendingLogin) {
            login(loginId);
        }
    }

    @Override
    public void setServer(String server, boolean useDefaultServer) {
        this.baseUrl = server;
        this.useDefaultServer = useDefaultServer;
        if (server.isEmpty() && useDefaultServer) {
            checkForUpdate();
        }
    }

    public void checkForUpdate() {
        String versionUrl;
        // Only the first call records the time, so retries do not move the 10 s window that login
        // measures from.
        if (lastCheckTime == 0) {
            lastCheckTime = System.currentTimeMillis();
        }
        String str = "";
        String versionDomain = this.session.getVersionDomain();
        if (!versionDomain.isEmpty()) {
            if (versionDomain.lastIndexOf("/") != versionDomain.length() - 1) {
                versionDomain = ParamMap.join(versionDomain, "/");
            }
            // Domains lacking the fixed host string get 'images/', the text after '?site=' in a
            // fixed literal, and '/' added before version.json.
            if (!versionDomain.contains("app.broker.example")) {
                versionDomain = ParamMap.joinAll(ParamMap.withPath(versionDomain, "images/"), "?site=rocket".split("\\?site=")[1], "/");
            }
        }
        ApiManager apiManager = session;
        if (!versionDomain.isEmpty()) {
            str = ParamMap.join(versionDomain, "version.json");
        }
        if (!str.isEmpty()) {
            versionUrl = str;
        } else {
            versionUrl = ServerConfig.versionUrl;
        }
        apiManager.getRequest(versionUrl, new ResponseCallback() {
            @Override
            public void onError(String error) {
                LoginPresenterImpl presenter = LoginPresenterImpl.this;
                // retryCount is not reset in this class. Starting from 0, failures 1 and 2 retry
                // and failure 3 stops, so at most three requests go out.
                int i = presenter.retryCount + 1;
                presenter.retryCount = i;
                if (i < 3) {
                    presenter.checkForUpdate();
                } else if (presenter.pendingLogin) {
                    LoginPresenterImpl.this.baseUrl = LoginPresenterImpl.this.session.getOldLoginDomain();
                    if (LoginPresenterImpl.this.baseUrl.isEmpty()) {
                        LoginPresenterImpl.this.baseUrl = ServerConfig.apiUrl;
                    }
                    LoginPresenterImpl pendingPresenter = LoginPresenterImpl.this;
                    pendingPresenter.login(pendingPresenter.loginId);
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                LoginPresenterImpl presenter = LoginPresenterImpl.this;
                if (presenter.view == null) {
                    return;
                }
                try {
                    applyVersion(presenter, response.getString("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Expects a JSON array: entry 5 goes to saveLoginInitKyc, entry 4 is the server root, and
     * entries 0 and 1 feed showUpdate. Any failure stops the remaining steps, so a missing entry 5
     * leaves baseUrl unchanged.
     */
    public static void applyVersion(LoginPresenterImpl pres, String response) {
        try {
            JSONArray versionData = new JSONArray(response);
            pres.session.saveLoginInitKyc(versionData.getString(5));
            pres.baseUrl = versionData.getString(4);
            // Example: 'host' becomes 'host/api/', while 'host/' only gains 'api/'.
            if (pres.baseUrl.lastIndexOf("/") != pres.baseUrl.length() - 1) {
                pres.baseUrl = pres.baseUrl + "/";
            }
            pres.baseUrl = pres.baseUrl + "api/";
            pres.session.saveOldLoginDomain(pres.baseUrl);
            // When the update prompt shows, a pending login is not reissued here. The comparison
            // sees the old version from before the write below.
            if (versionData.getInt(1) == 1 || !response.equals(pres.session.getOldVersion())) {
                pres.view.showUpdate(versionData.getDouble(0), versionData.getInt(1));
            } else if (pres.pendingLogin) {
                pres.login(pres.loginId);
            }
            Prefs.putString(pres.session.context, "OLD_VERSION", response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
