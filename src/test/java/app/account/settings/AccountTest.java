/*
 * Drives the account page of the logged-in main screen against the stub server and checks what the
 * client sees, what is saved in Prefs and what the server records. Each test logs in through
 * account() or logIn. It then taps rows with tapRow or views directly, and waits with waitFor on
 * state that Volley replies fill in later. The field main holds the screen under test for the
 * helpers. resetNightMode is needed around the theme tests because AppCompat keeps its night mode
 * and its list of activities in static fields shared by every test in the sandbox.
 */
package app.account.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import app.api.Prefs;
import app.config.ServerConfig;
import app.model.OrderRecord;
import app.rocket.com.R;
import app.rocket.com.ui.Stub;
import app.rocket.com.ui.login.LoginActivity;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.util.MyLoadingButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account page and what it opens, used as a logged-in client would. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Stub {
    MainActivity main;

    /**
     * Logs in, opens the account tab and blocks until both the account data and at least one menu
     * item have arrived, since both come from asynchronous replies and tapRow needs the items.
     */
    MainActivity account(String id, String password) throws Exception {
        main = logIn(id, password);
        main.findViewById(R.id.account).performClick();
        waitFor(() -> main.accountFragment.account != null && main.accountFragment.accountItems.size() > 0);
        return main;
    }

    /** Taps the menu row whose screen (or, for a group header, group) is the given one. */
    public static void tapRow(MainActivity main, String screen) {
        // The list is measured and laid out 10000 px tall so that every row gets a view holder; a
        // row left off screen would make findViewHolderForAdapterPosition return null here.
        RecyclerView list = main.accountFragment.recyclerView;
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        // The loop does not stop at a match: a row whose side equals screen is tapped on its
        // cover, otherwise one whose reference equals it is tapped on its rootTitle header, and
        // every matching row is tapped.
        for (int i = 0; i < main.accountFragment.accountItems.size(); i++) {
            OrderRecord item = main.accountFragment.accountItems.get(i);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (item.side.equals(screen)) row.findViewById(R.id.cover).performClick();
            else if (item.reference.equals(screen)) row.findViewById(R.id.rootTitle).performClick();
        }
        // Runs what the clicks posted to the main looper, such as fragment transactions and
        // dialogs, so the caller can read the result at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The server's menu lists its visible items; clear cache acts and says so. */
    @Test
    public void accountMenu() throws Exception {
        account("RK1001", "Rocket@123");
        assertEquals("Asha Rao", text(main.accountFragment.rootView, R.id.name));
        // The server's menu for RK1001 gives seven visible items.
        assertEquals(7, main.accountFragment.accountItems.size());
        tapRow(main, "clear_cache");
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
    }

    /** The profile shows the client's details, bank account, segments and last login. */
    @Test
    public void profile() throws Exception {
        // Fixes the last-login time on the server before logging in, so the profile and the
        // account header can be compared against a known value.
        server.market.account("RK1001").login = "01-01-2025 10:00:00";
        account("RK1001", "Rocket@123");
        main.accountFragment.rootView.findViewById(R.id.profile).performClick();
        // The profile loads asynchronously; the test waits for its view and for exactly one bank
        // account row.
        waitFor(() -> main.profileFragment.rootView != null && main.profileFragment.bankAccountContainer.getChildCount() == 1);
        View profile = main.profileFragment.rootView;
        assertEquals("XXXXXX234K", text(profile, R.id.pan));
        assertEquals("01-01-2025 10:00:00", text(profile, R.id.last_login));
        assertEquals("NSE - Equity, BSE - Equity, NSE - F&O, NSE - CDS, MCX", text(profile, R.id.segment));
        assertEquals("Example Bank", text(main.profileFragment.bankAccountContainer, R.id.bank_name));
        // The header's filter text is the client's address as the local stub server sees it, then
        // the last login in parentheses on a new line.
        waitFor(() -> main.accountFragment.filterText.equals("127.0.0.1\n(01-01-2025 10:00:00)"));
    }

    /** The funds summary, then the withdraw page for its balance, which moves the money. */
    @Test
    public void funds() throws Exception {
        account("RK1001", "Rocket@123");
        main.accountFragment.rootView.findViewById(R.id.funds).performClick();
        // The opening balance is 500000, shown with the rupee sign and two decimals.
        waitFor(() -> main.portfolioView.view != null && text(main.portfolioView.view, R.id.margin_avail).equals("\u20b9 500000.00"));
        main.portfolioView.view.findViewById(R.id.withdraw).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String page = shadowOf(main.chartFragment.webView).getLastLoadedUrl();
        // The withdraw page is opened in the app's web view with the client's details in the
        // query; the name's space is encoded as %20.
        assertTrue(page, page.startsWith(server.baseUrl() + "withdraw_wallet.php?site=rocket&card_type=1&user_name=RK1001&"));
        assertTrue(page, page.endsWith("&segment=EQ&dep_email=asha.rao@example.com&deposit_email=asha.rao@example.com&dep_name=Asha%20Rao"
                + "&dep_mobile=9800000001&available_balance=500000.00"));
        // Fetching the page's URL with amount appended sends the page's form directly; 500000
        // minus 1000 leaves 499000.00.
        java.net.URLConnection form = new java.net.URL(page + "&amount=1000").openConnection();
        assertTrue(new String(form.getInputStream().readAllBytes()).contains("Withdrawal of Rs 1000.00 requested; balance Rs 499000.00"));
    }

    /** A ticket without a subject shows the form's error; a full one reaches support. */
    @Test
    public void supportTicket() throws Exception {
        account("RK1001", "Rocket@123");
        // The ticket endpoint is pointed at the stub server before the form opens, so the submit
        // reaches it.
        ServerConfig.supportTicketsUrl = server.baseUrl() + "api/support_call.php?site=rocket";
        tapRow(main, "contactus_rocket");
        android.app.Dialog form = main.accountFragment.dialog;
        ((Spinner) form.findViewById(R.id.spinner)).setSelection(1);
        press(form, R.id.submit);
        assertEquals(View.VISIBLE, form.findViewById(R.id.errorSubject).getVisibility());
        ((TextView) form.findViewById(R.id.subject)).setText("Pay-in not shown");
        ((TextView) form.findViewById(R.id.message)).setText("Paid 5000 today");
        press(form, R.id.submit);
        // The dialog closes only once the server has accepted the ticket.
        waitFor(() -> !form.isShowing());
        assertTrue(server.market.account("RK1001").notes.toString().contains("Ticket #1 received"));
    }

    /**
     * Clicks go to the buttonLayout inside MyLoadingButton, the same way changePassword presses
     * its button.
     */
    static void press(android.app.Dialog d, int id) {
        ((MyLoadingButton) d.findViewById(id)).buttonLayout.performClick();
    }

    /** The bottom bar's labels and the settings' order type buttons show whole words on the phone form. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void labelsBreakOnlyBetweenWords() throws Exception {
        account("RK1001", "Rocket@123");
        // Waits for the inbox label to get its count in parentheses, so it is checked with its
        // final text.
        waitFor(() -> ((TextView) main.findViewById(R.id.inbox)).getText().toString().contains("("));
        tapRow(main, "settings");
        View settings = main.getSupportFragmentManager().findFragmentById(R.id.screen1).getView();
        for (int id : new int[]{R.id.watch, R.id.orders, R.id.holdings, R.id.tools, R.id.account, R.id.inbox})
            wholeWords(main.findViewById(id));
        for (int id : new int[]{R.id.market, R.id.limit, R.id.sl, R.id.slm}) wholeWords(settings.findViewById(id));
    }

    static void wholeWords(TextView label) {
        // NATIVE graphics mode gives real line breaking; for each line after the first, the
        // character just before its start must be a space. A one-line label passes with nothing to
        // check.
        Layout lines = label.getLayout();
        for (int i = 1; i < lines.getLineCount(); i++)
            assertEquals(label.getText().toString(), ' ', label.getText().charAt(lines.getLineStart(i) - 1));
    }

    /** Order defaults and the price flicker are kept; a dark theme goes to the server. */
    @Test
    public void settings() throws Exception {
        // forgets earlier tests' activities, not this one's: the night mode rebuilds the screen
        int nightMode = resetNightMode(AppCompatDelegate.getDefaultNightMode());
        account("RK1001", "Rocket@123");
        tapRow(main, "settings");
        View settings = main.getSupportFragmentManager().findFragmentById(R.id.screen1).getView();
        settings.findViewById(R.id.market).performClick();
        settings.findViewById(R.id.price_flickerEnable).performClick();
        // After one tap each, the market button stores ORDER_TYPE 1 and the flicker switch turns
        // PRICE_FLICKER on.
        assertEquals(1, Prefs.getInt2(main, "ORDER_TYPE"));
        assertTrue(Prefs.getBoolean2(main, "PRICE_FLICKER"));
        settings.findViewById(R.id.themeEnable).performClick();
        // The dark theme is sent to the server, which stores it as "2".
        waitFor(() -> "2".equals(server.market.account("RK1001").theme));
        resetNightMode(nightMode);
    }

    /**
     * A night-mode change recreates every activity AppCompat has seen in this sandbox, also those of
     * earlier tests; it is made to forget them, and the mode is put back for the tests after.
     */
    static int resetNightMode(int mode) throws Exception {
        // Clears AppCompat's private static set of activity delegates, so a mode change cannot
        // recreate activities left over from earlier tests.
        java.lang.reflect.Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        // Sets the default night mode directly, without applying it. The mode given is returned,
        // so settings() saves the current mode on the way in and passes it back at the end.
        java.lang.reflect.Field current = AppCompatDelegate.class.getDeclaredField("sDefaultNightMode");
        current.setAccessible(true);
        current.setInt(null, mode);
        return mode;
    }

    /** A wrong old password gets the server's message; the right one changes it. */
    @Test
    public void changePassword() throws Exception {
        account("RK1001", "Rocket@123");
        tapRow(main, "settings");
        main.getSupportFragmentManager().findFragmentById(R.id.screen1).getView().findViewById(R.id.changepwd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View form = main.changePasswordFragment.rootView;
        ((TextView) form.findViewById(R.id.pwd)).setText("Wrong@123");
        ((TextView) form.findViewById(R.id.npwd)).setText("Better@2025");
        ((TextView) form.findViewById(R.id.cpwd)).setText("Better@2025");
        ((MyLoadingButton) form.findViewById(R.id.registration)).buttonLayout.performClick();
        waitFor(() -> "Old password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) form.findViewById(R.id.pwd)).setText("Rocket@123");
        ((MyLoadingButton) form.findViewById(R.id.registration)).buttonLayout.performClick();
        waitFor(() -> "Better@2025".equals(server.password("RK1001")));
    }

    /** Invite shares the app's message. */
    @Test
    public void invite() throws Exception {
        account("RK1001", "Rocket@123");
        main.accountFragment.rootView.findViewById(R.id.invite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.getSupportFragmentManager().findFragmentById(R.id.screen1).getView().findViewById(R.id.share).performClick();
        // Share starts a chooser; the intent being shared is its EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the sent_msg string, a space and the broker's site.
        assertEquals(main.getString(R.string.sent_msg) + " https://www.broker.example", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Logout ends the session on the server and opens the login screen. */
    @Test
    public void logout() throws Exception {
        account("RK1001", "Rocket@123");
        // The client name is the key the server keeps the session under.
        String key = main.getSession().userInfo.clientName;
        tapRow(main, "Logout");
        // Confirms the logout dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        awaitStarted(LoginActivity.class);
        waitFor(() -> server.market.session(key) == null);
        // Logout leaves LOGIN_DATA stored as an empty string.
        assertEquals("", Prefs.getString2(main, "LOGIN_DATA"));
    }

    /** The inbox shows the server's notifications; opening one marks it read, here and on the server. */
    @Test
    public void notifications() throws Exception {
        main = logIn("RK1001", "Rocket@123");
        TextView tab = main.findViewById(R.id.inbox);
        waitFor(() -> tab.getText().toString().equals("Notifications (2)"));
        tab.performClick();
        waitFor(() -> main.notificationFragment.listView != null && main.notificationFragment.listView.getAdapter() != null);
        android.widget.ListView list = main.notificationFragment.listView;
        // Builds the first row straight from the adapter with no recycled view, then taps it
        // without laying the list out.
        list.getAdapter().getView(0, null, list).findViewById(R.id.cover).performClick();
        // The tab's count drops from 2 to 1 straight after the tap, before anything comes back
        // from the server.
        assertEquals("Notifications (1)", tab.getText().toString());
        assertEquals("Welcome", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        // The read ids kept in NOTIFICATION_ID include "1" in quotes.
        assertTrue(Prefs.getString2(main, "NOTIFICATION_ID").contains("\"1\""));
        // The server's first note has read_status "1" once its mark-read request lands.
        waitFor(() -> server.market.account("RK1001").notes.optJSONObject(0).optString("read_status").equals("1"));
    }
}
