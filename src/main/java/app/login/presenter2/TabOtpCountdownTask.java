/*
 * Tabbed-screen OTP resend countdown. Each run shows the message plus the two-digit
 * countdownSeconds, decrements it and reposts on timerHandler after 1000 ms. This repeats until
 * the count falls below 0, when canResend is set and the sendAgain button is re-enabled.
 */
package app.login.presenter2;

import android.view.View;
import android.widget.TextView;

import app.rocket.com.R;
import app.rocket.com.ui.login.LoginActivityTab;
import app.rocket.com.util.MyLoadingButton;

public class TabOtpCountdownTask implements Runnable {
    public final LoginActivityTab tab;
    public final String message;

    public TabOtpCountdownTask(LoginActivityTab tab, String message) {
        this.tab = tab;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            // A canResend already set to true ends the loop without reposting.
            if (this.tab.canResend) {
                return;
            }
            this.tab.forgotPasswordView.setVisibility(View.GONE);
            TextView textView = (TextView) this.tab.findViewById(R.id.otpMessage);
            StringBuilder sb = new StringBuilder();
            sb.append(this.message);
            sb.append(" ");
            // %02d pads to two digits, so 5 shows as 05 while 120 stays 120.
            sb.append(String.format("%02d", new Object[]{Integer.valueOf(this.tab.countdownSeconds)}));
            textView.setText(sb.toString());
            this.tab.findViewById(R.id.otpMessage).setVisibility(View.VISIBLE);
            this.tab.countdownSeconds--;
            if (this.tab.countdownSeconds < 0) {
                this.tab.canResend = true;
                ((TextView) this.tab.findViewById(R.id.otpMessage)).setText("");
                this.tab.findViewById(R.id.sendAgain).setEnabled(true);
                ((MyLoadingButton) this.tab.findViewById(R.id.sendAgain)).setDefaultBackground();
                return;
            }
            this.tab.timerHandler.postDelayed(this, 1000L);
        } catch (Exception e) {
            // An exception also ends the loop, because the repost is skipped.
            e.printStackTrace();
        }
    }
}
