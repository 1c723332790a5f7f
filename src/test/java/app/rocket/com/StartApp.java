package app.rocket.com;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stub.server.StubServer;

/**
 * The start command: {@code mvn -q test -Dtest=StartApp} (add {@code -Dtablet=true} for the tablet
 * form: the {@code sw600dp} qualifier, on a 600x960 dp screen). It starts the stub server, points the app at it
 * through the app's own settings, lets Robolectric start the app as a launcher tap would, runs
 * until the first real screen, prints what that screen shows and saves it as target/start.png.
 */
public class StartApp {

    @Test
    public void start() throws Exception {
        Result result;
        try (StubServer server = StubServer.start(0)) {
            System.setProperty("stub.baseUrl", server.baseUrl());
            result = new JUnitCore().run(Launch.class);
        }
        for (Failure f : result.getFailures()) {
            Throwable t = f.getException();
            while (t.getCause() != null) t = t.getCause();
            fail("StartApp: the app did not start: " + t);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {

        @Test
        public void launch() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            if (Boolean.parseBoolean(System.getProperty("tablet"))) RuntimeEnvironment.setQualifiers("sw600dp-w600dp-h960dp");
            // The app's own settings: the server's base URL, and the master file URL it reads from prefs
            String base = System.getProperty("stub.baseUrl");
            Class<?> config = Class.forName("app.config.ServerConfig");
            config.getMethod("setBaseUrl", String.class).invoke(null, base);
            app.getSharedPreferences((String) config.getField("siteName").get(null), 0).edit().putString("SETDBURL", base).commit();

            show(run(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        }

        /** Starts the intent's activity and each one it hands on to; returns the last, settled one. */
        static Activity run(Application app, Intent intent) throws Exception {
            ActivityController<? extends Activity> screen = start(intent);
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Simulated time runs 100 ms a step (the splash hands on after 2300 ms); real time
            // gives the stub server's replies room to come in. Runs 8 s past the last screen change.
            for (int step = 0, settled = 0; settled < 80 && step < 600; step++, settled++) {
                Configuration now = app.getResources().getConfiguration();
                if (screen.get().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        && now.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    // What the system does when an activity asks for another orientation
                    RuntimeEnvironment.setQualifiers("+land");
                    screen.configurationChange(app.getResources().getConfiguration());
                    settled = 0;
                }
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) {
                    screen = start(next);
                    settled = 0;
                }
                for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
                    System.out.println("StartApp: the app started service " + service.getComponent().getClassName() + " (not run here)");
                main.idleFor(Duration.ofMillis(100));
                Thread.sleep(25);
            }
            return screen.get();
        }

        static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("StartApp: starting " + type.getName());
            return Robolectric.buildActivity(type, intent).setup();
        }

        static void show(Activity activity) throws Exception {
            System.out.println("StartApp: screen " + activity.getClass().getName() + ", title \"" + activity.getTitle() + "\"");
            View decor = activity.getWindow().getDecorView();
            if (decor.getWidth() == 0) {
                DisplayMetrics m = activity.getResources().getDisplayMetrics();
                decor.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, m.widthPixels, m.heightPixels);
            }
            printTexts(decor);
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("basedir", "."), "target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("StartApp: saved " + png);
        }

        static void printTexts(View view) {
            if (!view.isShown()) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                System.out.println("  " + ((TextView) view).getText());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
