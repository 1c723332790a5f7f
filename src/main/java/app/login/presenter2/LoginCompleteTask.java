/*
 * Runnable that fills the activity's OTP field with the given message, shows loading on the login
 * button and then calls LoginActivity.submit. Any exception is printed and swallowed, so the later
 * steps are skipped.
 */
package app.login.presenter2;

import app.rocket.com.ui.login.LoginActivity;

public class LoginCompleteTask implements Runnable {
    public final LoginActivity activity;
    public final String message;

    public LoginCompleteTask(LoginActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            this.activity.otpInput.setText(this.message);
            this.activity.loginButton.showLoading();
            LoginActivity.submit(this.activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
