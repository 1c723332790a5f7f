/*
 * Logs the user out from a confirmation dialog. It posts the login token and device "android" to
 * the logout URL with a LogoutRequest callback, records a "USER" event on the host activity,
 * resets the host's navigator and closes the dialog.
 */
package app.account.settings;

import android.app.Dialog;
import android.view.View;

import app.config.ServerConfig;
import app.model.LoginData;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

import java.util.HashMap;

public class LogoutClickListener implements View.OnClickListener {
    public final AccountFragment fragment;
    public final Dialog dialog;

    public LogoutClickListener(AccountFragment fragment, Dialog dialog) {

        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {

        // A failure while building or posting the request is only printed, so the local logout
        // steps below still run.
        try {
            LoginData loginData = LoginData.getInstance(fragment.activity);
            ProfilePresenter presenter = (ProfilePresenter) fragment.presenter;
            // The value sent as login_token is read from userInfo.clientName.
            String logoutToken = loginData.userInfo.clientName;
            HashMap<String, String> params = new HashMap<>();
            params.put("login_token", logoutToken);
            params.put("device", "android");
            presenter.apiService.postStringRequest(params, ServerConfig.logoutUrl, new LogoutRequest(presenter));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The host's class depends on tabMode. Each kind logs the user-initiated logout, whose
        // analytics entry goes out as the uploader stops, and then resets its own coordinator.
        if (MainActivityTab.isTablet) {
            ((MainActivityTab) fragment.activity).logEvent("USER", "Done by user");
            ((MainActivityTab) fragment.activity).navigator.reset();

        } else {
            ((MainActivity) fragment.activity).logEvent("USER", "Done by user");
            ((MainActivity) fragment.activity).navigator.reset();
        }
        // The dialog is dismissed last, after the host activity has been reset.
        dialog.dismiss();
    }
}
