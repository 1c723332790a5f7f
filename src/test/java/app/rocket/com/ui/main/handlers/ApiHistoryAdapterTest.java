/*
 * Checks that API calls logged through ApiManager come back from TradeSessionRepository's history
 * newest first, and that ApiHistoryAdapter renders each row with its endpoint, its duration and a
 * status colour. It also checks that the history is empty after stopPolling. A real ApiManager is
 * built on the Robolectric application, one successful and one failed call are logged, and the
 * rows are read by position.
 */
package app.rocket.com.ui.main.handlers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.api.ApiManager;
import app.api.DprDatabaseHelper;
import app.api.RequestHelper;
import app.model.TradeRecord;
import app.rocket.com.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each logged API call is listed newest first, a failed one in red; clearing empties the list. */
@RunWith(RobolectricTestRunner.class)
public class ApiHistoryAdapterTest {

    @Test
    public void loggedCallsAreListedNewestFirst() {
        Application app = RuntimeEnvironment.getApplication();
        DprDatabaseHelper.instance = null; // one per process: this test's app
        ApiManager api = new ApiManager(app, new RequestHelper());
        api.logDatedEvent("get_ticksize.php", 1, System.currentTimeMillis(), 120, "{}", "{\"data\":\"5\"}");
        // Logged second with status 0, so under newest-first ordering this failed call should take
        // position 0.
        api.logDatedEvent("list_market_watch.php", 0, System.currentTimeMillis(), 15000, "{}", "TimeoutError");
        TradeSessionRepository history = new TradeSessionRepository(null, api);

        ArrayList<TradeRecord> calls = history.getApiHistory();
        ApiHistoryAdapter adapter = new ApiHistoryAdapter(app, LayoutInflater.from(app), calls);
        View failed = adapter.getView(0, null, null);
        assertEquals("list_market_watch.php", ((TextView) failed.findViewById(R.id.login_api)).getText().toString());
        // The duration is shown with " ms" appended: 15000 becomes "15000 ms".
        assertEquals("15000 ms", ((TextView) failed.findViewById(R.id.login_time)).getText().toString());
        assertEquals(app.getColor(R.color.red_normal), ((TextView) failed.findViewById(R.id.login_time)).getCurrentTextColor());
        View ok = adapter.getView(1, null, null);
        // Position 1 is the earlier call, logged with status 1, whose time is drawn in green
        // instead of red.
        assertEquals(app.getColor(R.color.grn_normal), ((TextView) ok.findViewById(R.id.login_time)).getCurrentTextColor());

        history.stopPolling();
        assertEquals(0, history.getApiHistory().size());
    }
}
