/*
 * Runnable that puts the message into the tab's OTP field, shows loading on the login button and
 * calls LoginActivityTab.submitForm. Unlike LoginCompleteTask, it does not catch exceptions.
 */
package app.login.presenter2;

import app.rocket.com.ui.login.LoginActivityTab;

public class TabLoginCompleteTask implements Runnable {
    public final LoginActivityTab tab;
    public final String message;

    public TabLoginCompleteTask(LoginActivityTab tab, String message) {
        this.tab = tab;
        this.message = message;
    }

    @Override
    public void run() {
        this.tab.otpField.setText(this.message);
        this.tab.loginButton.showLoading();
        LoginActivityTab.submitForm(this.tab);
    }
}
