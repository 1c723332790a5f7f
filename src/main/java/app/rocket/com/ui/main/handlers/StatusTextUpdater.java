/*
 * Writes the connection count and status text into the nss view, adding "-Stopped" when the socket
 * service is not running. For count 3, status "Live" and a stopped service, it shows "(3)
 * Live-Stopped". Any exception is swallowed.
 */
package app.rocket.com.ui.main.handlers;

import android.widget.TextView;

import app.rocket.com.R;
import app.rocket.com.data.SocketService;
import app.rocket.com.ui.main.MainActivity;

public class StatusTextUpdater implements Runnable {
    public final MainActivity activity;

    public StatusTextUpdater(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            TextView nssView = activity.findViewById(R.id.nss);
            nssView.setText("(" + activity.connectionCount + ") "
                    + activity.statusText
                    + (activity.isServiceRunning(SocketService.class) ? "" : "-Stopped"));
        } catch (Exception e) {
        }
    }
}
