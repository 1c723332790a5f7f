/*
 * Uploads a stored analytics log on a repeating timer. A Handler re-posts flushTask every
 * intervalMs (five minutes by default), and each run reads the log from analyticsService, parses
 * it as JSON and sends it with saveAnalytics. The stored log is blanked only in the success
 * callback, so a failed upload is retried on a later tick. The sending flag stops uploads from
 * overlapping, and paused ends the loop; analyticsService must be set before the first tick runs.
 */
package app.config;

import android.os.Handler;

import app.api.ApiManager;
import app.api.Prefs;
import app.network.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsUploader
{
    private static final long DEFAULT_INTERVAL_MS = 5 * 60 * 1000L; // 5 minutes
    public boolean paused = false;
    public boolean sending = false;

    public long intervalMs = DEFAULT_INTERVAL_MS;
    public Handler handler;
    public Runnable flushTask;



    public static AnalyticsUploader instance;
    public ApiManager analyticsService;
    public AnalyticsUploader() {
        restart();
    }

    public void restart()
    {
        stop();
        paused = false;
        handler = new Handler();
        flushTask = new Runnable() {
            @Override
            public void run() {
                if (paused) return;
                sendPending();
                handler.postDelayed(flushTask, intervalMs);
            }
        };
        handler.postDelayed(flushTask, intervalMs);
    }



    public final void sendPending() {
        // The flag is cleared in both callbacks and on a parse error, so skipped ticks resume once
        // a request answers.
        if (sending) return;

        final String log = analyticsService.getAnalyticsLog();
        if (log.isEmpty()) return;

        sending = true;
        try {
            JSONObject json = new JSONObject(log);
        analyticsService.saveAnalytics(json, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // on success, clear the queue
                Prefs.putString(analyticsService.context,"LOG_ANALYTICS", "");
                sending = false;
            }

            @Override
            public void onError(String message) {
                // keep the log for the next attempt
                sending = false;
            }
        });
        } catch (JSONException e) {
            e.printStackTrace();
            sending = false;
        }
    }

    public void stop()
    {
        paused = true;
        if(handler != null)
        {
            handler.removeCallbacks(flushTask);
            handler = null;
            flushTask = null;
            // One last upload attempt is made after the timer is cancelled, since sendPending does
            // not check paused.
            sendPending();
        }

    }
}
