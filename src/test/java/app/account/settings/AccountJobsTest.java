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

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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

/** The account side's jobs (theme, funds, call numbers, profile edits, apps), from the login screen on. */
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
        account.recyclerView.measure(0, 0);
        account.recyclerView.layout(0, 0, 1080, 10000);
        for (int i = 0; i < account.accountItems.size(); i++)
            if (account.accountItems.get(i).side.equals(screen))
                account.recyclerView.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.cover).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.screen1);
    }

    static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /**
     * P2 J24, P1 J25: the switch rebuilds the screen dark with the settings shown again and the
     * switch on; the next launch, the device now in night mode, opens the app dark.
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
}
