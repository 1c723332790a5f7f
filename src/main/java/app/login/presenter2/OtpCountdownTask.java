/*
 * Self-reposting one-second tick for the OTP resend countdown on LoginActivity. Each run shows the
 * prefix plus the two-digit count, decrements activity.resendCountdown and reposts itself on
 * activity.handler. When the count drops below 0 it sets resendEnabled, clears the message and
 * re-enables the sendAgain button.
 */
package app.login.presenter2;

import android.view.View;
import android.widget.TextView;

import app.rocket.com.R;
import app.rocket.com.ui.login.LoginActivity;
import app.rocket.com.util.MyLoadingButton;

public class OtpCountdownTask implements Runnable {
    public final LoginActivity activity;
    public final String prefix;

    public OtpCountdownTask(LoginActivity activity, String prefix) {
        this.activity = activity;
        this.prefix = prefix;
    }

    @Override
    public void run() {
        try {
            // Setting resendEnabled elsewhere stops the loop, because the task then returns
            // without reposting.
            if (this.activity.resendEnabled) {
                return;
            }
            this.activity.forgotPasswordView.setVisibility(View.GONE);
            TextView textView = (TextView) this.activity.findViewById(R.id.otpMessage);
            StringBuilder sb = new StringBuilder();
            sb.append(this.prefix);
            sb.append(" ");
            // The count is shown before it is decremented. Starting at 2 shows 02, 01 and 00, then
            // enables resend, so a start of N gives N+1 ticks.
            sb.append(String.format("%02d", new Object[]{Integer.valueOf(this.activity.resendCountdown)}));
            textView.setText(sb.toString());
            this.activity.findViewById(R.id.otpMessage).setVisibility(View.VISIBLE);
            this.activity.resendCountdown--;
            if (this.activity.resendCountdown < 0) {
                this.activity.resendEnabled = true;
                ((TextView) this.activity.findViewById(R.id.otpMessage)).setText("");
                this.activity.findViewById(R.id.sendAgain).setEnabled(true);
                ((MyLoadingButton) this.activity.findViewById(R.id.sendAgain)).setDefaultBackground();
                return;
            }
            this.activity.handler.postDelayed(this, 1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
