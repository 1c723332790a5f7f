/*
 * Contract between the login logic and its screen. It reads the user id, password, OTP, mobile
 * number and biometric flag, and controls OTP input visibility, the OTP timer, dialogs, status and
 * result display, field clearing and going back.
 */
package app.login.presenter2;

public interface LoginViewContract {

    String getPassword();

    String getUserId();

    String getOtp();

    String getMobile();

    boolean isBiometricEnabled();

    void showProgress();

    void showOtpInput();

    void hideOtpInput();

    boolean isOtpVisible();

    void showLoginResult(String title, String message, String detail);

    void setRememberLogin(boolean remember);

    void startOtpTimer(String message, boolean restart);

    void setLoginId(String loginId);

    void showDialog(String title, String message);

    void clearFields();

    void onOtpSent();

    boolean isTimerRunning();

    void showStatus(String title, String message);

    void goBack();
}
