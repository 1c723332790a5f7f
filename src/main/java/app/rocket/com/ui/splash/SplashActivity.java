/*
 * Runs the launch screen: it matches the night mode to a stored theme flag, forces landscape on
 * tablets, and then takes one of two paths. A launch carrying data while a login is stored goes
 * straight to the main screen. Otherwise it shows the splash image, sends an address request,
 * decides whether to start DownloadService, checks a stored login with the server, and opens the
 * login screen 2.3 seconds later. State carries over between launches through Prefs keys such as
 * PDARK_THEME, ORIENTATION, FILE_DOWNLOADED and FILE_DOWNLOADED_STARTED. Network replies go to
 * listener objects that are given this activity.
 */
package app.rocket.com.ui.splash;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.rocket.com.R;
import app.rocket.com.data.DownloadService;
import app.rocket.com.ui.login.LoginActivity;
import app.rocket.com.ui.login.LoginActivityTab;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

import app.api.RequestHelper;
import app.api.Prefs;
import app.api.ApiManager;
import app.config.ServerConfig;
import app.model.LoginData;
import app.rocket.com.ui.splash.tasks.ImageFrameAnimator;
import app.rocket.com.ui.splash.tasks.IpAddressListener;
import app.rocket.com.ui.splash.tasks.VersionResponseListener;
import app.rocket.com.ui.splash.tasks.VolleyErrorHandler;
import app.rocket.com.ui.splash.tasks.VolleyErrorListener;

import com.android.volley.VolleyLog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class SplashActivity extends AppCompatActivity {
    public ImageView splashImage;
    /**
     * Ten frame drawables in play order. This class only declares them and frameIndex; onCreate
     * passes the activity itself to ImageFrameAnimator.
     */
    public int[] animationFrames = {R.drawable.sequence_15, R.drawable.sequence_16,
            R.drawable.sequence_17, R.drawable.sequence_18,
            R.drawable.sequence_19, R.drawable.sequence_20,
            R.drawable.sequence_21, R.drawable.sequence_22,
            R.drawable.sequence_23, R.drawable.sequence_24};
    public int frameIndex = 0;
    /**
     * Set only when the potrait resource is false; it picks the tablet variants of the main and
     * login screens.
     */
    public boolean isTablet;
    /**
     * Holds the delayed hand-off to the login screen, so onDestroy can cancel it.
     */
    private final Handler handoffHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher tap on an already running task must not open a second splash
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
        // The resolved theme is compared with the PDARK_THEME flag saved on an earlier launch, and
        // a mismatch rewrites the flag and marks reloadScreen. For example, a stored false with a
        // dark theme resolved stores true and sets reloadScreen.
        boolean darkTheme = ApiManager.resolveDarkTheme(SplashActivity.this);
        boolean storedDarkTheme = getSharedPreferences(Prefs.prefsName, Context.MODE_PRIVATE).getBoolean("PDARK_THEME", false);
        boolean reloadScreen = false;
        if (darkTheme) {
            if (!storedDarkTheme) {
                reloadScreen = true;
                Prefs.putBoolean(SplashActivity.this, "PDARK_THEME", true);
            }
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            if (storedDarkTheme) {
                reloadScreen = true;
                Prefs.putBoolean(SplashActivity.this, "PDARK_THEME", false);
            }
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            // Only the light branch applies the status bar theme.
            ServerConfig.applyStatusBarTheme(SplashActivity.this);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        if (reloadScreen) {
            // When the theme changed and GET_DEFAULT is set, onCreate stops here, and this pass
            // sets no layout, sends no requests and schedules no hand-off.
            if (getSharedPreferences(Prefs.prefsName, Context.MODE_PRIVATE).getBoolean("GET_DEFAULT", false)) {
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setExitTransition(null);
        }

        // First pass on a tablet stores ORIENTATION=true, requests landscape and returns unless
        // already landscape. A later onCreate sees the flag and continues; it is cleared after
        // setContentView so the next launch repeats this.
        if (!getResources().getBoolean(R.bool.potrait)) {
            // The static flag on MainActivityTab and the TABLET pref are set as well, so other
            // screens see tablet mode.
            isTablet = true;
            MainActivityTab.isTablet = true;
            Prefs.putBoolean(SplashActivity.this, "TABLET", true);
            boolean orientation = getSharedPreferences(Prefs.prefsName, Context.MODE_PRIVATE).getBoolean("ORIENTATION", false);
            if (!orientation) {
                Prefs.putBoolean(SplashActivity.this, "ORIENTATION", true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // Returning before setContentView leaves ORIENTATION true, so the onCreate after
                // the rotation skips this block.
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    return;
                }
            }
        }

        setContentView(R.layout.activity_splash);
        Prefs.putBoolean(SplashActivity.this, "ORIENTATION", false);

        // Turns off Volley debug logging for the whole process.
        VolleyLog.DEBUG = false;
        // A launch with data while a login is stored skips the splash. The data string travels as
        // the "type" extra, and no animation, request, download check or hand-off takes place.
        if (getIntent() != null && getIntent().getData() != null && !Prefs.getString2(SplashActivity.this, "LOGIN_DATA").isEmpty()) {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            if (isTablet) {
                intent = new Intent(SplashActivity.this, MainActivityTab.class);
            }
            intent.putExtra("type", getIntent().getData().toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            System.out.println(getIntent().getData());
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return;
        }
        splashImage = findViewById(R.id.imageView);
        // Only the app.rocket.com package plays the frame animation, which starts 800 ms later on
        // its own handler; onDestroy does not clear that handler. Other packages show a fixed
        // image.
        if (getPackageName().equals("app.rocket.com")) {
            final Handler splashHandler = new Handler();
            splashHandler.postDelayed(new ImageFrameAnimator(this, splashHandler), 800);
        } else {
            splashImage.setImageResource(R.drawable.tradeplus);
        }

        final HashMap<String, String> params = new HashMap<>();
        // The request body is empty, and the two listeners, both given this activity, handle the
        // reply or the error.
        new RequestHelper().sendRequest(this, ServerConfig.ipUrl, params, new IpAddressListener(this), new VolleyErrorListener(this));
        boolean isDownloadScheduler;
        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentYear = calendar.get(Calendar.YEAR);
        // Minutes since midnight, so 9:05 gives 545. The current date parts are read first because
        // calendar is reused below.
        int timeInMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60;
        timeInMinutes = timeInMinutes + calendar.get(Calendar.MINUTE);
        // Start the file download unless it is running or was already done today (again after 8:30 if the last one was earlier)
        if (!Prefs.getString2(SplashActivity.this, "FILE_DOWNLOADED").isEmpty()) {
            // From here on, calendar holds the last download time. FILE_DOWNLOADED must hold a
            // decimal millisecond count, because parseLong is not guarded.
            calendar.setTimeInMillis(Long.parseLong(Prefs.getString2(SplashActivity.this, "FILE_DOWNLOADED")));
            int oldDay = calendar.get(Calendar.DAY_OF_MONTH);
            int oldMonth = calendar.get(Calendar.MONTH);
            int oldYear = calendar.get(Calendar.YEAR);
            int oldTimeInMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60;
            oldTimeInMinutes = oldTimeInMinutes + calendar.get(Calendar.MINUTE);
            boolean isServicerunning = false;
            {
                try {
                    // Looks for DownloadService among the running services. A SecurityException
                    // leaves isServicerunning false, so the download may be started again.
                    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

                    for (ActivityManager.RunningServiceInfo service : services) {
                        if (DownloadService.class.getName().equals(
                                service.service.getClassName())) {
                            isServicerunning = true;
                        }
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            // A true value means the service start below is skipped.
            isDownloadScheduler = false;
            if (isServicerunning) {
                isDownloadScheduler = true;
            } else {
                // A FAILED marker with 15 minutes passed is cleared and the flag stays false, so
                // the download restarts. Only minutes of the day are compared: a failure at 9:00
                // (540) with the time now 9:20 (560) passes, since 555 <= 560.
                if (Prefs.getString2(SplashActivity.this, "FILE_DOWNLOADED_STARTED").equals("FAILED") && oldTimeInMinutes + 15 <= timeInMinutes) {
                    Prefs.putString(SplashActivity.this, "FILE_DOWNLOADED_STARTED", "");
                } else {
                    // A different date, or crossing 8:30 (510), starts the download again;
                    // anything else skips it. A last run at 8:10 (490) with the time now 9:00
                    // (540) restarts, while a last run at 8:40 (520) on the same day skips.
                    if (!(currentDay == oldDay && currentMonth == oldMonth && currentYear == oldYear) || (timeInMinutes >= 60 * 8 + 30 && oldTimeInMinutes < 60 * 8 + 30)) {
                    } else {
                        isDownloadScheduler = true;
                    }
                }
            }
            if (isDownloadScheduler) {
            } else {
                Prefs.putString(SplashActivity.this, "FILE_DOWNLOADED_STARTED", "TRUE");
                startService(new Intent(SplashActivity.this, DownloadService.class));
            }
        } else {
            // No download has been recorded, so it always starts here.
            Prefs.putString(SplashActivity.this, "FILE_DOWNLOADED_STARTED", "TRUE");
            startService(new Intent(SplashActivity.this, DownloadService.class));
        }
        // With a stored login, its client fields are sent to check_login.php, with a site query
        // added when isExternalHost is set. A JSONException while loading LoginData skips only
        // this request, not the hand-off.
        if (!Prefs.getString2(SplashActivity.this, "LOGIN_DATA").isEmpty()) {
            final HashMap<String, String> sessionParams = new HashMap<>();
            try {
                LoginData loginData = LoginData.getInstance(SplashActivity.this);

                sessionParams.put("user_id", loginData.userInfo.clientCode);
                sessionParams.put("ucc", loginData.userInfo.clientCode);
                sessionParams.put("sessionkey", loginData.userInfo.clientName);
                sessionParams.put("device", "android");
                new RequestHelper().sendRequest(this, ServerConfig.apiUrl + "check_login.php" + (ServerConfig.isExternalHost ? "?site=rocket" : ""), sessionParams, new VersionResponseListener(this), new VolleyErrorHandler(this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // After 2300 ms the login screen replaces the splash, in its tablet variant when isTablet
        // is set. This happens whether or not the requests above have answered, unless onDestroy
        // removed it first.
        handoffHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                if (isTablet) {
                    intent = new Intent(SplashActivity.this, LoginActivityTab.class);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        }, 2300);

    }

    @Override
    public void onDestroy() {
        // Drops the pending hand-off so a destroyed splash never starts the login screen.
        handoffHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
