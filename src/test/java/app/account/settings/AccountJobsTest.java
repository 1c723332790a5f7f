package app.account.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.equity.summary.PortfolioView;
import app.login.presenter2.LoginPresenterImpl;
import app.rocket.com.R;
import app.rocket.com.ui.Stub;
import app.rocket.com.ui.login.LoginActivity;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The account side's jobs (dark theme, funds, call numbers, profile edits), from the login screen on. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends Stub {
    ActivityController<MainActivity> controller;
    MainActivity main;

    /** Logs in; the login screen, which finishes once it opens the main screen, is destroyed as the system would. */
    void logInKeepingScreen(String id, String password) throws Exception {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
        LoginActivity login = screen.get();
        waitFor(() -> !((LoginPresenterImpl) login.presenter).baseUrl.isEmpty());
        submit(login, id, password);
        verifyOtp(login, id);
        Intent started = awaitStarted(MainActivity.class);
        assertTrue(login.isFinishing());
        screen.pause().stop().destroy();
        main = (controller = Robolectric.buildActivity(MainActivity.class, started).setup()).get();
    }

    /** Opens the account page and taps the menu row of the given screen. */
    void tapRow(String screen) throws Exception {
        main.findViewById(R.id.account).performClick();
        AccountFragment account = main.accountFragment;
        waitFor(() -> account.account != null && account.accountItems.size() > 0);
        AccountTest.tapRow(main, screen);
    }

    Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.screen1);
    }

    static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /**
     * The switch rebuilds the screen dark with the settings shown again over the
     * account page and the switch on; the next launch, the device now in night mode, opens the app dark.
     */
    @Test
    public void darkTheme() throws Exception {
        int mode = AccountTest.resetNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        try {
            logInKeepingScreen("RK1001", "Rocket@123");
            tapRow("settings");
            assertEquals(0xFFFFFFFF, background(shown().getView()));
            shown().getView().findViewById(R.id.themeEnable).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotSame(main, main = controller.get());
            assertTrue(shown() instanceof SettingsFragment);
            assertTrue(((SwitchCompat) shown().getView().findViewById(R.id.themeEnable)).isChecked());
            assertEquals(0xFF121212, background(shown().getView()));
            // back to the account page, then the watchlist; the screen holds its own sections only,
            // none restored from the screen before the rebuild
            shown().getView().findViewById(R.id.back).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(main.accountFragment.isVisible());
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(main.watchlistFragment.isVisible());
            assertEquals(java.util.Set.of(main.watchlistFragment, main.accountFragment),
                new java.util.HashSet<>(main.getSupportFragmentManager().getFragments()));
            // a new process, with the device in night mode
            controller.pause().stop().destroy();
            AccountTest.resetNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
            RuntimeEnvironment.setQualifiers("+night");
            SplashActivity splash = open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
            assertEquals(0xFF121212, background(((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)));
            LoginActivity login = open(LoginActivity.class, awaitStarted(LoginActivity.class));
            assertEquals(0xFF121212, background(((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0)));
        } finally {
            AccountTest.resetNightMode(mode);
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The page the app's web view shows, with the client's form filled in and sent; returns the reply. */
    String submitPage(String amount) throws Exception {
        String page = shadowOf(main.chartFragment.webView).getLastLoadedUrl();
        return new String(new java.net.URL(page + "&amount=" + amount).openStream().readAllBytes());
    }

    /**
     * Back from the add-money page the funds show the new balance and when they were
     * updated; a pull shows money credited meanwhile; the withdraw page gets that balance, and
     * back from it the funds show what is left.
     */
    @Test
    public void fundsRefresh() throws Exception {
        logInKeepingScreen("RK1001", "Rocket@123");
        tapRow("funds");
        waitFor(() -> text(main.portfolioView.view, R.id.margin_avail).equals("\u20b9 500000.00"));
        main.portfolioView.view.findViewById(R.id.addfunds).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        submitPage("2500");
        main.onBackPressed();
        PortfolioView funds = main.portfolioView;
        waitFor(() -> text(funds.view, R.id.margin_avail).equals("\u20b9 502500.00"));
        assertTrue(text(funds.view, R.id.LastUpdatetime).matches("\\d\\d/\\d\\d/\\d{4}, .*"));
        synchronized (server.market) {
            server.market.account("RK1001").payin += 1000; // a transfer the broker credits meanwhile
        }
        java.lang.reflect.Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(funds.view.findViewById(R.id.swipeRefresh))).onRefresh();
        waitFor(() -> text(funds.view, R.id.margin_avail).equals("\u20b9 503500.00"));
        funds.view.findViewById(R.id.withdraw).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(main.chartFragment.webView).getLastLoadedUrl().endsWith("&available_balance=503500.00"));
        // more than that balance is refused, quoting it; up to it (more than the ledger alone) goes out
        assertTrue(submitPage("503500.01").contains("Amount is more than the available balance of Rs 503500.00"));
        assertTrue(submitPage("503000").contains("Withdrawal of Rs 503000.00 requested; balance Rs 500.00"));
        main.onBackPressed();
        waitFor(() -> text(funds.view, R.id.margin_avail).equals("\u20b9 500.00"));
    }

    /** Each row of the call-and-trade dialog dials the number it shows. */
    @Test
    public void callNumbers() throws Exception {
        logInKeepingScreen("RK1001", "Rocket@123");
        java.util.Set<String> dialled = new java.util.HashSet<>();
        for (int id : new int[]{R.id.callntrade, R.id.support}) {
            tapRow("call");
            ViewGroup row = main.accountFragment.dialog.findViewById(id);
            String number = ((TextView) row.getChildAt(1)).getText().toString();
            row.performClick();
            Intent dial = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:" + number.replace("+", "").replace(" ", ""), dial.getDataString());
            dialled.add(number);
        }
        assertEquals(java.util.Set.of("+91 22 4000 0001", "+91 22 4000 0002"), dialled);
    }

    /** Each edit request of the profile opens its page, which shows what is to change. */
    @Test
    public void profileEditRequests() throws Exception {
        logInKeepingScreen("RK1001", "Rocket@123");
        String[][] edits = {{"phone", "9800000001"}, {"email", "asha.rao@example.com"}, {"bank", "Example Bank 001234567890"}};
        for (String[] edit : edits) {
            tapRow("personal");
            View button = main.profileFragment.rootView.findViewById(
                edit[0].equals("phone") ? R.id.phone_edit : edit[0].equals("email") ? R.id.email_edit : R.id.bank_edit);
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            String page = shadowOf(((app.chart.ui.ChartFragment) shown()).webView).getLastLoadedUrl();
            assertTrue(page, page.startsWith(server.baseUrl()));
            assertTrue(new String(new java.net.URL(page).openStream().readAllBytes()).contains("Now: " + edit[1]));
            main.onBackPressed();
        }
    }
}
