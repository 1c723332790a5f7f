package app.rocket.com.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import app.api.Prefs;
import app.chart.ui.ChartFragment;
import app.config.ServerConfig;
import app.model.Scrip;
import app.order.ui.BrowseFragment;
import app.rocket.com.R;
import app.rocket.com.ui.Stub;
import app.rocket.com.ui.main.handlers.ShareScreenshotListener;
import app.rocket.com.util.tour.TourView;
import app.ui.helpers.tour.TourController;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The main screen's own account jobs, as a logged-in client meets them. */
@RunWith(RobolectricTestRunner.class)
public class MainAccountTest extends Stub {

    /** A client in debit gets the back office's warning; public IP and DP holdings are kept. */
    @Test
    public void backOfficeAlertAndIp() throws Exception {
        server.market.account("RK1001").ledger = -500;
        ServerConfig.backOfficeUrl = server.baseUrl() + "Backoffice";
        MainActivity main = logIn("RK1001", "Rocket@123");
        String warning = "Your ledger is in debit by Rs 500.00; please add funds";
        waitFor(() -> warning.equals(Prefs.getString2(main, "BACKOFFICE")));
        assertTrue(ShadowToast.showedToast(warning));
        waitFor(() -> "127.0.0.1".equals(Prefs.getString2(main, "SETIPADDRESS"))); // its own request, which may answer later
        waitFor(() -> Prefs.getString2(main, "tp_holding").contains("\"cost_price\":\"1180.50\""));
    }

    /** A scrip's chart loads the chart page and takes the quotes pushed to it. */
    @Test
    public void chart() throws Exception {
        MainActivity main = logIn("RK1001", "Rocket@123");
        Scrip acme = Scrip.parse("{\"token\":\"1001\",\"symbol\":\"ACME\",\"exchange\":\"NSE\",\"exchangeCode\":\"1\"}");
        main.openChart(acme, new JSONArray(), 4);
        shadowOf(Looper.getMainLooper()).idle();
        String page = shadowOf(main.chartFragment.webView).getLastLoadedUrl();
        assertTrue(page, page.startsWith("file:///android_asset/index.html?symbol=ACME&chart_symbol=1_NSE_1001&theme="));
        acme.price = "1250.50";
        acme.lastTradeTime = "10:15:00";
        main.chartFragment.pushQuote(acme);
        assertTrue(shadowOf(main.chartFragment.webView).getLastLoadedUrl().contains("onMessagechart('(1_NSE_1001:1250.50,1250.49"));
        // the indicator search: the row found shows, and adds, its own indicator
        main.chartFragment.rootView.findViewById(R.id.indicators).performClick();
        ListView indicators = main.chartFragment.dialog.findViewById(R.id.listView1);
        ((EditText) main.chartFragment.dialog.findViewById(R.id.indicatorSearch)).setText("Stoch");
        waitFor(() -> indicators.getAdapter().getCount() == 1);
        assertEquals("Stochastic", ((TextView) indicators.getAdapter().getView(0, null, indicators).findViewById(R.id.textView)).getText().toString());
        shadowOf(indicators).performItemClick(0);
        assertTrue(shadowOf(main.chartFragment.webView).getLastLoadedUrl().endsWith("createStudy('Stochastic', false, false)"));
    }

    /**
     * The chart page's back button calls Android.goBack, on the bridge's own thread, and leaves the
     * chart; a page the chart's links lead to elsewhere gets no answer.
     */
    @Test
    public void chartPageBack() throws Exception {
        MainActivity main = logIn("RK1001", "Rocket@123");
        main.openChart(Scrip.parse("{\"token\":\"1001\",\"symbol\":\"ACME\",\"exchange\":\"NSE\",\"exchangeCode\":\"1\"}"), new JSONArray(), 4);
        shadowOf(Looper.getMainLooper()).idle();
        ChartFragment chart = main.chartFragment;
        chart.webView.loadUrl("https://elsewhere.example/");
        Thread bridge = new Thread(chart::goBack);
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chart.isAdded());
        chart.loadChart();
        bridge = new Thread(chart::goBack);
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chart.isAdded());
    }

    /**
     * The Tools tab opens the tools page; its Apps button (the page calls the app's
     * Android.openApps, run here as the page's script would) shows the apps list, whose rows open
     * the client's sign-on services in the app's web view.
     */
    @Test
    public void apps() throws Exception {
        MainActivity main = logIn("RK1001", "Rocket@123");
        assertEquals(View.VISIBLE, main.findViewById(R.id.tools).getVisibility());
        main.findViewById(R.id.tools).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BrowseFragment tools = main.toolsFragment;
        String index = shadowOf(tools.webView).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "tools/index.html", index);
        assertTrue(new String(new java.net.URL(index).openStream().readAllBytes()).contains("onclick='Android.openApps()'"));
        ((BrowseFragment) shadowOf(tools.webView).getJavascriptInterface("Android")).openApps();
        assertEquals(View.VISIBLE, tools.rootView.findViewById(R.id.container).getVisibility());
        ((LinearLayout) ((ScrollView) main.appsFragment.getView()).getChildAt(0)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChartFragment page = (ChartFragment) main.getSupportFragmentManager().findFragmentById(R.id.screen1);
        assertEquals("https://smp.broker.example/login.aspx?ClientCode=RK1001", shadowOf(page.webView).getLastLoadedUrl());
    }

    /** The app tour walks over the watchlist once; the settings' App tour brings it back. */
    @Test
    public void tour() throws Exception {
        TourController.tourViewRef = null;
        MainActivity main = logIn("RK1001", "Rocket@123");
        waitFor(() -> TourController.tourViewRef != null && TourController.tourViewRef.get().getChildCount() == 1);
        TourView tour = TourController.tourViewRef.get();
        for (int step = 0; step < 3; step++) tour.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(tour.isAttachedToWindow());
        assertTrue(Prefs.getBoolean2(main, "INTRO"));
        main.openSettings();
        shadowOf(Looper.getMainLooper()).idle();
        main.getSupportFragmentManager().findFragmentById(R.id.screen1).getView().findViewById(R.id.appTour).performClick();
        assertFalse(Prefs.getBoolean2(main, "INTRO"));
    }

    /** The congrats view is shared as a picture through the app's file provider. */
    @Test
    public void shareCongrats() throws Exception {
        logIn("RK1001", "Rocket@123");
        MainActivityTab tab = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        Dialog dialog = new Dialog(tab);
        View congrats = new View(tab);
        congrats.setId(R.id.congrats);
        congrats.layout(0, 0, 200, 100);
        dialog.setContentView(congrats);
        dialog.show();
        new ShareScreenshotListener(tab, dialog, "500").onClick(congrats);
        Intent share = shadowOf(tab).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://app.rocket.com.fileprovider/files/screenshot.png"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("\u20b9 500. \u20b90 brokerage"));
        assertTrue(new File(tab.getFilesDir(), "screenshot.png").length() > 0);
    }
}
