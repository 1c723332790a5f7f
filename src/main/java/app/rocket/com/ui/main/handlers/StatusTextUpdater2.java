/*
 * Rewrites the nss status line as "(userLabel)   statusText", adding "-Stopped" when SocketService
 * is not running, so label "U" and text "Live" give "(U)   Live-Stopped"; errors such as a missing
 * view are printed.
 */
package app.rocket.com.ui.main.handlers;

import android.widget.TextView;

import app.rocket.com.R;
import app.rocket.com.data.SocketService;
import app.rocket.com.ui.main.MainActivityTab;

public class StatusTextUpdater2 implements Runnable{
    public final MainActivityTab tab;

    public StatusTextUpdater2(MainActivityTab tab) {

        this.tab = tab;
    }

    @Override
    public void run() {
        try {
            TextView textView = tab.findViewById(R.id.nss);
            textView.setText("(" + tab.userLabel + ")   " + (tab.statusText) + (tab.isServiceRunning(SocketService.class) ? "" : "-Stopped"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
