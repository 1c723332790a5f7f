package app.rocket.com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import app.api.Prefs;
import app.config.LinkSpan;
import app.rocket.com.ui.forgot.ForgotActivity;
import app.rocket.com.R;
import app.rocket.com.ui.login.LoginActivity;
import app.rocket.com.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.dm7.barcodescanner.zbar.Result;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Stub {

    void awaitMain() throws Exception {
        awaitStarted(MainActivity.class);
    }

    /** Id, password and the server's OTP lead to the main screen, with the session stored. */
    @Test
    public void logInWithOtp() throws Exception {
        LoginActivity login = loginScreen();
        submit(login, "rk1001", "Rocket@123");
        verifyOtp(login, "RK1001");
        awaitMain();
        assertTrue(Prefs.getString2(app, "LOGIN_DATA").contains("RK1001-T6341"));
        assertEquals("RK1001", Prefs.getString2(app, "CODE2"));
    }

    /** The OTP SMS, read with the user's consent, fills in and submits the code. */
    @Test
    public void otpFromSms() throws Exception {
        LoginActivity login = loginScreen();
        submit(login, "RK1003", "Trade#2024");
        awaitOtpScreen(login);
        Intent sms = new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your OTP for login is " + server.lastOtp("RK1003") + ". Do not share it.");
        login.onActivityResult(2, Activity.RESULT_OK, sms);
        awaitMain();
    }

    /** A wrong password shows the server's message; an empty field shows the screen's own. */
    @Test
    public void wrongPasswordAndEmptyField() throws Exception {
        LoginActivity login = loginScreen();
        submit(login, "RK1001", "wrong");
        waitFor(() -> ((TextView) login.findViewById(R.id.msg2)).getText().length() > 0);
        assertEquals("Invalid user id or password", ((TextView) login.findViewById(R.id.msg2)).getText().toString());
        submit(login, "", "Rocket@123");
        assertEquals(View.VISIBLE, login.findViewById(R.id.errorUsername).getVisibility());
    }

    /** Types the old, new and confirmed password at the change-password step and submits. */
    static void changePassword(LoginActivity login, String old, String password) throws Exception {
        waitFor(() -> login.step == 2);
        type(login, R.id.pwd, old);
        type(login, R.id.npwd, password);
        type(login, R.id.cpwd, password);
        press(login, R.id.registration);
    }

    /** A password that must be changed leads to the change step; a weak one is refused there. */
    @Test
    public void forcedPasswordChange() throws Exception {
        server.market.account("RK1003").mustChange = true;
        LoginActivity login = loginScreen();
        submit(login, "RK1003", "Trade#2024");
        verifyOtp(login, "RK1003");
        changePassword(login, "Trade#2024", "weakpass");
        assertEquals(login.getString(R.string.error_vpwd), ((TextView) login.findViewById(R.id.errornPassword)).getText().toString());
        changePassword(login, "Trade#2024", "Better@2025");
        awaitMain();
        assertEquals("Better@2025", server.password("RK1003"));
    }

    /** Activating a new account: the default password, the OTP, then a password of one's own. */
    @Test
    public void activateNewAccount() throws Exception {
        LoginActivity login = loginScreen();
        press(login, R.id.newAcc);
        type(login, R.id.userName, "rk1002-T6341"); // typed with the suffix the screen shows
        login.termsCheckBox.setChecked(true);
        press(login, R.id.registration);
        verifyOtp(login, "RK1002");
        changePassword(login, "", "Rk1002@new");
        awaitMain();
        assertEquals("Rk1002@new", server.password("RK1002"));
    }

    /** A scanned QR code logs in; one that is not a login code is refused. */
    @Test
    public void logInByQrCode() throws Exception {
        LoginActivity login = loginScreen();
        Result scan = new Result();
        scan.setContents("not a login code");
        login.handleResult(scan);
        assertEquals("Invalid QR code", ShadowToast.getTextOfLatestToast());
        scan.setContents(server.qrCode("RK1001"));
        login.handleResult(scan);
        awaitMain();
        assertEquals("RK1001-T6341", Prefs.getString2(app, "CODE2"));
    }

    /** Forgot password: the server's answer is shown; an empty id shows the screen's message. */
    @Test
    public void forgotPassword() throws Exception {
        LoginActivity login = loginScreen();
        press(login, R.id.forgotPassword);
        ForgotActivity forgot = open(ForgotActivity.class, awaitStarted(ForgotActivity.class));
        press(forgot, R.id.submit);
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.errorUsername).getVisibility());
        type(forgot, R.id.userName, "rk1003");
        press(forgot, R.id.submit);
        waitFor(() -> forgot.messageView.getText().length() > 0);
        assertEquals("A new password has been sent to your registered mobile number", forgot.messageView.getText().toString());
        assertTrue(server.market.account("RK1003").mustChange);
    }

    /** A newer version marked forced gives an update dialog that cannot be put off. */
    @Test
    public void forcedUpdate() throws Exception {
        server.market.version.put(0, 2.0).put(1, 1);
        loginScreen();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=app.rocket.com", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** Help, account opening (the page version.json names) and the terms dialog. */
    @Test
    public void links() throws Exception {
        LoginActivity login = loginScreen();
        press(login, R.id.needHelp);
        assertEquals("http://support.brokerage.example/support/home", shadowOf(app).getNextStartedActivity().getDataString());
        press(login, R.id.noAcc1);
        assertEquals(server.baseUrl() + "ekyc/", shadowOf(app).getNextStartedActivity().getDataString());
        TextView terms = login.findViewById(R.id.terms1);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), LinkSpan.class)[0].onClick(terms);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.webview) != null);
    }
}
