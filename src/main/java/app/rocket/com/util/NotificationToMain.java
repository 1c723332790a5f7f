/*
 * Routes a notification tap to the app's main screen. When a main activity is running in the
 * foreground, the ID and MSG extras are broadcast under notificationAction for it to handle. When
 * one is running in the background, that activity is started again with new-task and clear-top
 * flags. When neither is running, a saved TABLET flag picks the tablet or phone screens, and a
 * LOGIN extra picks the login screen over the main one.
 */
package app.rocket.com.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.rocket.com.ui.login.LoginActivity;
import app.rocket.com.ui.login.LoginActivityTab;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

import app.api.Prefs;
import app.config.ServerConfig;

public class NotificationToMain extends BroadcastReceiver {

    public final static String notificationAction;

    static {
        String siteName = ServerConfig.siteName;
        notificationAction = "app.rocket.com.NOTIFICATION_TO_MAIN";
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent targetIntent;

        if (MainActivity.isRunning || MainActivityTab.isRunning) {
            targetIntent = new Intent(notificationAction);
            if (MainActivity.isInBackground)
                targetIntent = new Intent(context, MainActivity.class);
            else if (MainActivityTab.isInBackground)
                targetIntent = new Intent(context, MainActivityTab.class);

            Bundle bundle = new Bundle();
            bundle.putString("ID", intent.getStringExtra("ID"));
            bundle.putString("MSG", intent.getStringExtra("MSG"));

            targetIntent.putExtra("ID", intent.getStringExtra("ID"));
            targetIntent.putExtra("MSG", intent.getStringExtra("MSG"));
            targetIntent.putExtras(bundle);

            // If neither activity is in the background, the broadcast intent built above is kept
            // and sent instead of starting an activity.
            if (MainActivity.isInBackground || MainActivityTab.isInBackground)
                targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            else {
                context.sendBroadcast(targetIntent);
                return;
            }
        } else {
            // Falls back to the phone screens when the TABLET preference was never stored.
            boolean isTab = context.getSharedPreferences(Prefs.prefsName, Context.MODE_PRIVATE).getBoolean("TABLET", false);

            if (isTab) {
                if (!intent.hasExtra("LOGIN"))
                    targetIntent = new Intent(context, MainActivityTab.class);
                else
                    targetIntent = new Intent(context, LoginActivityTab.class);
            } else {
                if (!intent.hasExtra("LOGIN"))
                    targetIntent = new Intent(context, MainActivity.class);
                else
                    targetIntent = new Intent(context, LoginActivity.class);
            }


            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            targetIntent.putExtra("ID", intent.getStringExtra("ID"));
            targetIntent.putExtra("MSG", intent.getStringExtra("MSG"));
        }
        context.startActivity(targetIntent);
    }
}
