package app.rocket.com.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.config.ServerConfig;
import app.login.presenter2.LoginPresenterImpl;
import app.rocket.com.R;
import app.rocket.com.data.SocketService;
import app.rocket.com.ui.login.LoginActivity;
import app.model.LoginData;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.util.MyLoadingButton;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

/**
 * Runs each test against its own stub server on loopback, with the app pointed at it through its
 * own settings; helpers act as the user would and wait, bounded, for the server's replies.
 */
public abstract class Stub {
    public StubServer server;
    public Application app;

    @Before
    public void startServer() throws Exception {
        // The app's static state outlives a test in the same sandbox
        MainActivity.isStarted = false;
        LoginData.instance = null;
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // The device's id, which a device always has
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ServerConfig.setBaseUrl(server.baseUrl());
        app.getSharedPreferences(ServerConfig.siteName, 0).edit().putString("SETDBURL", server.baseUrl()).commit();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** Binds the price feed service in-process, as the main screen binds it on a device. */
    public SocketService bindFeed() {
        SocketService feed = Robolectric.buildService(SocketService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SocketService.class),
                new ComponentName(app, SocketService.class), feed.onBind(new Intent()));
        return feed;
    }

    /** Runs the main looper (simulated time 50 ms a step) until the condition holds, for up to 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void press(Activity a, int id) {
        View v = a.findViewById(id);
        if (v instanceof MyLoadingButton) ((MyLoadingButton) v).buttonLayout.performClick();
        else v.performClick();
    }

    /** Waits until the app starts the given screen; returns the intent it used. */
    public Intent awaitStarted(Class<? extends Activity> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The login screen, once its version check has found the API domain. */
    public static LoginActivity loginScreen() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent());
        waitFor(() -> !((LoginPresenterImpl) login.presenter).baseUrl.isEmpty());
        return login;
    }

    /** Types the id and password, accepts the terms and presses LOGIN. */
    public static void submit(LoginActivity login, String id, String password) {
        type(login, R.id.userName, id);
        type(login, R.id.pwd, password);
        login.termsCheckBox.setChecked(true);
        press(login, R.id.registration);
    }

    /**
     * After the password is accepted the screen asks the device for the phone number (hint picker,
     * the device's part: here the user dismisses it), then requests the OTP.
     */
    public static void awaitOtpScreen(LoginActivity login) throws Exception {
        waitFor(() -> !((LoginPresenterImpl) login.presenter).loginResponse.isEmpty());
        login.onActivityResult(1, Activity.RESULT_CANCELED, null);
        waitFor(() -> login.step == 1);
    }

    /** Types the OTP the server sent and presses VERIFY. */
    public void verifyOtp(LoginActivity login, String id) throws Exception {
        awaitOtpScreen(login);
        type(login, R.id.otp, server.lastOtp(id));
        press(login, R.id.registration);
    }

    /** Logs in as a user would and opens the main screen the login started. */
    public MainActivity logIn(String id, String password) throws Exception {
        LoginActivity login = loginScreen();
        submit(login, id, password);
        verifyOtp(login, id);
        return open(MainActivity.class, awaitStarted(MainActivity.class));
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
