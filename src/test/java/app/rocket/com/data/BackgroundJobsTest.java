package app.rocket.com.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.account.settings.AccountTest;
import app.api.MastersDatabase;
import app.api.MastersDatabaseHelper;
import app.config.AnalyticsUploader;
import app.market.watchlist.WatchlistFragment;
import app.model.Scrip;
import app.order.ui.QuoteListFragment;
import app.order.ui.QuotesAdapter;
import app.rocket.com.R;
import app.rocket.com.ui.Stub;
import app.rocket.com.ui.login.LoginActivity;
import app.rocket.com.ui.main.MainActivity;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.server.Market;

/**
 * The background hand-offs, from the login screen on: pushes (the host plays the cloud, as the
 * README says), the master download, the push token, the usage log and the price feed.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends Stub {
    FCMFirebaseMessagingService messaging;

    @Before
    public void newProcess() throws Exception {
        freshFirebase();
        MastersDatabase.instance = null;
        MastersDatabaseHelper.instance = null;
        AnalyticsUploader.instance = null;
        messaging = Robolectric.buildService(FCMFirebaseMessagingService.class).create().get();
    }

    @After
    public void endProcess() throws Exception {
        freshFirebase();
    }

    /**
     * Robolectric gives each test a new app, but Firebase keeps its app and its instance-id store
     * (a static) from the test that started it; both start again, as in a new process.
     */
    static void freshFirebase() throws Exception {
        FirebaseApp.clearInstancesForTest();
        for (Field f : FirebaseInstanceId.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()
                    && !f.getType().getName().startsWith("java.")) {
                f.setAccessible(true);
                f.set(null, null);
            }
    }

    /** The cloud issues a token: Firebase starts from its provider, the token is stored as the instance-id service would, then onNewToken. */
    void newToken(String token) throws Exception {
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create("app.rocket.com.firebaseinitprovider");
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + app.getString(R.string.gcm_defaultSenderId) + "|*", new JSONObject()
                        .put("token", token).put("appVersion", "1").put("timestamp", System.currentTimeMillis()).toString())
                .commit();
        messaging.onNewToken(token);
    }

    /** The server adds a notification to the client's inbox and the cloud pushes it. */
    void push(String title, String message) throws Exception {
        String id;
        synchronized (server.market) {
            Market.Account a = server.market.account("RK1001");
            server.market.notify(a, title, message);
            id = a.notes.getJSONObject(a.notes.length() - 1).getString("id");
        }
        messaging.onMessageReceived(data("id", id, "title", title, "message", message, "datatime", "16-12-2026 10:00:00"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the next push comes later
    }

    static RemoteMessage data(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(data);
    }

    /** Taps the notification shown with the given title. */
    void tap(String title) throws Exception {
        for (Notification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (shadowOf(shown).getContentTitle().toString().equals(title)) shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the main screen's inbox shows a notification's message, and returns its title. */
    static String shownMessage(MainActivity main) throws Exception {
        waitFor(() -> main.notificationFragment.detailDialog != null && main.notificationFragment.detailDialog.isShowing());
        return title(main);
    }

    static String title(MainActivity main) {
        return ((TextView) main.notificationFragment.detailDialog.findViewById(R.id.title)).getText().toString();
    }

    /** Logs in and keeps the main screen's controller, to send it to the background. */
    ActivityController<MainActivity> logInKeeping() throws Exception {
        LoginActivity login = loginScreen();
        submit(login, "RK1001", "Rocket@123");
        verifyOtp(login, "RK1001");
        return Robolectric.buildActivity(MainActivity.class, awaitStarted(MainActivity.class)).setup();
    }

    /** The feed service the main screen binds. */
    /**
     * A push tapped with the main screen in front opens the inbox at its own message, also
     * when an earlier one is still unread, and only once.
     */
    @Test
    public void pushTappedInFrontShowsItsOwnMessage() throws Exception {
        newToken("token-1");
        MainActivity main = logIn("RK1001", "Rocket@123");
        push("Dividend declared", "ACME pays 5 per share");
        push("Margin call", "Add funds before 3 PM");
        // the main screen in front shows a push as it comes; the user closes it
        waitFor(() -> main.notificationFragment.detailDialog != null && main.notificationFragment.detailDialog.isShowing()
                && title(main).equals("Margin call"));
        main.notificationFragment.detailDialog.findViewById(R.id.close).performClick();
        tap("Margin call");
        assertEquals("Margin call", shownMessage(main));
        // closed, it stays closed when the inbox is opened again
        main.notificationFragment.detailDialog.findViewById(R.id.close).performClick();
        main.findViewById(R.id.watch).performClick();
        ListView shown = main.notificationFragment.listView;
        main.findViewById(R.id.inbox).performClick();
        waitFor(() -> main.notificationFragment.listView != shown && main.notificationFragment.listView.getAdapter() != null);
        assertEquals(null, main.notificationFragment.detailDialog);
    }

    /**
     * A push tapped with the main screen in the background brings it back at the push's
     * message, once: the screen rebuilt (a rotation, the night mode) does not open it again.
     */
    @Test
    public void pushTappedBehindShowsItsMessage() throws Exception {
        newToken("token-1");
        ActivityController<MainActivity> first = logInKeeping();
        first.pause().stop().saveInstanceState(new Bundle());
        push("Dividend declared", "ACME pays 5 per share");
        tap("Dividend declared");
        // the system's part: CLEAR_TOP ends the old main screen and starts it with the tap's intent
        Intent started = awaitStarted(MainActivity.class);
        first.destroy();
        ActivityController<MainActivity> back = Robolectric.buildActivity(MainActivity.class, started).setup();
        assertEquals("Dividend declared", shownMessage(back.get()));
        back.get().notificationFragment.detailDialog.findViewById(R.id.close).performClick();
        back.get().findViewById(R.id.watch).performClick();
        MainActivity rebuilt = back.recreate().get();
        rebuilt.findViewById(R.id.inbox).performClick();
        waitFor(() -> rebuilt.notificationFragment.listView != null && rebuilt.notificationFragment.listView.getAdapter() != null);
        assertEquals(null, rebuilt.notificationFragment.detailDialog);
    }

    /**
     * A master file downloaded while the main screen is open reaches it: its watchlist loads
     * again, each row found in the new master (none marked "symbol has changed").
     */
    @Test
    public void finishedMasterDownloadReachesTheOpenMainScreen() throws Exception {
        bindFeed();
        newToken("token-1");
        MainActivity main = logIn("RK1001", "Rocket@123");
        WatchlistFragment list = main.watchlistFragment;
        waitFor(() -> list.pagerAdapter != null && list.pagerAdapter.fragments.get(0).adapter != null);
        QuoteListFragment page = list.pagerAdapter.fragments.get(0);
        Scrip listed = page.allQuotes.get(0);
        downloadPush();
        waitFor(() -> !page.allQuotes.isEmpty() && page.allQuotes.get(0) != listed);
        for (Scrip row : page.allQuotes) assertFalse(row.displayName, row.symbolChanged);
    }

    /** The cloud's download push; the system runs the master download it starts. */
    void downloadPush() throws Exception {
        messaging.onMessageReceived(data("download", "1"));
        Intent started;
        do started = shadowOf(app).getNextStartedService(); while (!started.getComponent().getClassName().equals(DownloadService.class.getName()));
        Robolectric.buildIntentService(DownloadService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A token refreshed while logged in replaces the client's token on the server. */
    @Test
    public void tokenRefreshedWhileLoggedInReachesTheServerUnderTheClient() throws Exception {
        newToken("token-1");
        logIn("RK1001", "Rocket@123");
        waitFor(() -> { synchronized (server.market) { return "token-1".equals(server.fcmTokens.get("RK1001")); } });
        newToken("token-2");
        waitFor(() -> { synchronized (server.market) { return "token-2".equals(server.fcmTokens.get("RK1001")); } });
    }

    /** A logout's entry in the usage log reaches save_analytics. */
    @Test
    public void logoutEntryReachesSaveAnalytics() throws Exception {
        MainActivity main = logIn("RK1001", "Rocket@123");
        main.findViewById(R.id.account).performClick();
        waitFor(() -> main.accountFragment.account != null && main.accountFragment.accountItems.size() > 0);
        AccountTest.tapRow(main, "Logout");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        awaitStarted(LoginActivity.class);
        waitFor(() -> { synchronized (server.market) { return server.analytics.containsKey("logout"); } });
    }

    /**
     * When check_login names another feed, the main screen moves to it and back, and every
     * watchlist page ticks on the new feed, also when the old WebSocket's close comes in last.
     */
    @Test
    public void feedFollowsTheServersChange() throws Exception {
        SocketService feed = bindFeed();
        MainActivity main = logIn("RK1001", "Rocket@123");
        waitFor(() -> main.socketReady && feed.webSocketClient != null);
        // a second list, made with the main screen's add button, holding GOLD on the server
        main.findViewById(R.id.add_marketWatch).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        waitFor(() -> main.watchlistFragment.pagerAdapter.getCount() == 2);
        synchronized (server.market) { server.quotes.watches("RK1001").get(1).rows.add(server.market.find("81")); }
        QuoteListFragment second = main.watchlistFragment.pagerAdapter.fragments.get(1);
        pullToRefresh(second);
        WebSocketClient old = feed.webSocketClient;
        moveFeed(main, "tcp", () -> feed.socketClient != null && feed.webSocketClient == null);
        old.onClose(1000, "", true); // the old server's close reply, after the new feed connected
        main.watchlistFragment.pager.setCurrentItem(1);
        pullToRefresh(second);
        ticks(second);
        moveFeed(main, "ws", () -> feed.socketClient == null && feed.webSocketClient != null);
        pullToRefresh(second);
        ticks(second);
    }

    /** The server names the feed; the main screen checks its session every 15 s and connects to it. */
    void moveFeed(MainActivity main, String type, BooleanSupplier moved) throws Exception {
        server.socketType = type;
        for (int i = 0; i < 3 && !moved.getAsBoolean(); i++)
            try {
                waitFor(moved);
            } catch (AssertionError later) {
            }
        waitFor(() -> moved.getAsBoolean() && main.socketReady);
    }

    /** The list page's pull to refresh; waits for the server's list (GOLD) to come back. */
    static void pullToRefresh(QuoteListFragment page) throws Exception {
        Scrip listed = page.allQuotes.isEmpty() ? null : page.allQuotes.get(0);
        page.presenter.loadWatch(page.selectedKey, page.subKey, page.tertiaryKey, true, true);
        waitFor(() -> page.allQuotes.size() == 1 && page.allQuotes.get(0) != listed && gold(page).length() > 0);
    }

    /** Waits for the page's GOLD row to show a new price. */
    static void ticks(QuoteListFragment page) throws Exception {
        String shown = gold(page);
        waitFor(() -> !gold(page).equals(shown));
    }

    static String gold(QuoteListFragment page) {
        RecyclerView.ViewHolder row = page.recyclerView.findViewHolderForAdapterPosition(0);
        return row == null ? "" : ((QuotesAdapter.QuoteViewHolder) row).valueView.getText().toString();
    }
}
