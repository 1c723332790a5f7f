/*
 * Receives SMS Retriever results and forwards them to an optional OtpListener: the message text
 * with a fixed prefix removed on success, or a timeout call.
 */
package app.rocket.com.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class SmsBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set by the owner before messages arrive; while it is null, results are dropped.
     */
    public OtpListener listener = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            // Status codes other than success and timeout are ignored.
            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:

                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);

                    if(listener != null) {
                        // Only that exact prefix is removed; any other message text reaches
                        // onCodeReceived whole.
                        message = message.replace("<#> Your otp code is : ","");
                        listener.onCodeReceived(message);
                    }
                    break;
                case CommonStatusCodes.TIMEOUT:
                    if(listener != null)
                        listener.onTimeout();
                    break;
            }
        }
    }

    public interface OtpListener {
        void onCodeReceived(String code);

        void onTimeout();
    }

}
