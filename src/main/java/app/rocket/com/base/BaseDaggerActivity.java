package app.rocket.com.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import dagger.android.support.DaggerAppCompatActivity;

public class BaseDaggerActivity extends DaggerAppCompatActivity {

    /** Registers a receiver for the app's own broadcasts: not exported where the system allows the flag (Android 13 on). */
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
}
