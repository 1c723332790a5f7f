/*
 * Checks that a logged API error waits in the LOG_ANALYTICS preference until five minutes of
 * main-looper time pass, then reaches the stub server and the preference is emptied. The test
 * points the analytics URL at a fresh stub and advances Robolectric's paused main looper. It then
 * polls, because the upload completes after the timer fires.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.api.ApiManager;
import app.api.Prefs;
import app.api.RequestHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

/** The usage log (LOG_ANALYTICS) goes to save_analytics every 5 minutes and is cleared once sent. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploaderTest {

    @Test
    public void logIsUploadedEveryFiveMinutes() throws Exception {
        // Try-with-resources closes the stub even when an assertion fails.
        try (StubServer stub = StubServer.start(0)) {
            Application app = RuntimeEnvironment.getApplication();
            // Cleared so no uploader instance from an earlier test in the same JVM carries over
            // into this one.
            AnalyticsUploader.instance = null;
            ApiManager api = new ApiManager(app, new RequestHelper());
            // The stored URL is the stub's base URL with its final character removed.
            api.saveSetAnalytics(stub.baseUrl().substring(0, stub.baseUrl().length() - 1)); // the login's analytics_url
            api.logErrorApi("ORDER", "AB12", "place_order.php", "qty=1", "timeout");

            // Four minutes is still short of the period, so nothing may have arrived yet; the next
            // minute crosses it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
            assertTrue(stub.analytics.isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            // Polls for at most 100 rounds of 50 ms, idling the looper each round so posted work
            // runs, until the log is empty.
            for (int i = 0; i < 100 && !Prefs.getString2(app, "LOG_ANALYTICS").isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("", Prefs.getString2(app, "LOG_ANALYTICS"));
            // One logged error and one upload give an errorAPI count of exactly 1.
            synchronized (stub.market) {
                assertEquals(Integer.valueOf(1), stub.analytics.get("errorAPI"));
            }
        }
    }
}
