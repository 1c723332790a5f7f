package app.rocket.com.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.settings.AccountDetails;
import app.api.Prefs;
import app.model.LoginData;
import app.model.Notification2;
import app.model.ParsedTable;
import app.model.Scrip;
import app.model.StockQuote;
import app.rocket.com.R;
import app.rocket.com.base.BaseDaggerActivity;
import app.rocket.com.ui.auth.AuthActivity;
import app.rocket.com.ui.auth.AuthActivityTab;
import app.rocket.com.ui.login.LoginActivity;
import app.rocket.com.ui.login.LoginActivityTab;
import app.rocket.com.ui.main.handlers.AppsTabView;
import app.rocket.com.ui.main.handlers.IndicesAdapter;
import app.rocket.com.ui.main.handlers.MainActivityView;
import app.util.AppActions;

import java.util.ArrayList;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The main screen a login opens (phone form; MainActivityTab, the tablet form, extends it and runs
 * this same code). Header: the two pinned spot symbols (spot1, spot2, from SPOT1/SPOT2) and the
 * index strip (ind, from INDICES); the sections show in screen1. While it is shown the session is
 * re-checked with check_login every 15 s (mainView.openOrderScreen, which itself lets one check
 * through per 15 s); a session the server has ended, or a logout, clears the stored login and opens
 * the login screen. A stored session reopened with an access code set passes the app lock first.
 */
public class MainActivity extends BaseDaggerActivity implements AppsTabView {

    /**
     * Set by the login screens when they open this screen, so it is opened once; cleared when it
     * closes.
     */
    public static boolean isStarted;
    /**
     * Read by NotificationToMain: a running screen gets notifications by broadcast, one in the
     * background is brought forward.
     */
    public static boolean isRunning, isInBackground;

    @Inject
    public MainActivityView mainView;
    public ArrayList<StockQuote> selectedIndices = new ArrayList<>();
    public IndicesAdapter indicesAdapter;
    public final Handler handler = new Handler();
    public final Runnable sessionCheck = new Runnable() {
        @Override
        public void run() {
            LoginData session = getSession();
            if (session != null) {
                mainView.openOrderScreen(session.userInfo.clientCode, session.userInfo.clientName, session.socket == null ? "" : session.socket.accountName, 0);
            }
            handler.postDelayed(this, 15000);
        }
    };
    /**
     * What the sections show, as the main screen last received it (user details, margins, the
     * order book tables, a quote, notifications, the change-password result).
     */
    public AccountDetails accountDetails;
    public JSONArray marginList;
    public ParsedTable[] orderTables;
    public Scrip quoteScrip;
    public ArrayList<Notification2> notifications = new ArrayList<>();
    public boolean passwordChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRunning(true, false);
        if ("TRUE".equals(getIntent().getStringExtra("FOR_LOGIN")) && !Prefs.getString2(this, "ACCESS_AUTH").isEmpty()) {
            startActivityForResult(new Intent(this, this instanceof MainActivityTab ? AuthActivityTab.class : AuthActivity.class), 102);
        }
        LoginData session = getSession();
        if (session != null) {
            mainView.showMessage(session.userInfo.clientCode);
        }
        mainView.refreshAccount();
        mainView.setNavigationVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setRunning(true, false);
        refreshSpots();
        handler.post(sessionCheck);
    }

    @Override
    public void onPause() {
        super.onPause();
        setRunning(true, true);
        handler.removeCallbacks(sessionCheck);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(sessionCheck);
        setRunning(false, false);
        isStarted = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The app lock was left without unlocking
        if (requestCode == 102 && resultCode != RESULT_OK) {
            finish();
        }
    }

    /**
     * MainActivityTab keeps its own flags.
     */
    public void setRunning(boolean running, boolean background) {
        isRunning = running;
        isInBackground = background;
    }

    /**
     * The stored login, or null when it is missing or does not parse.
     */
    public LoginData getSession() {
        try {
            return LoginData.getInstance(this);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void refreshSpots() {
        Scrip[] spots = mainView.getServiceArray();
        ((TextView) findViewById(R.id.spot1)).setText(spots[0] == null ? "" : spots[0].symbol + "  " + spots[0].ltp);
        ((TextView) findViewById(R.id.spot2)).setText(spots[1] == null ? "" : spots[1].symbol + "  " + spots[1].ltp);
    }

    /**
     * Redraws the index strip from selectedIndices: name and last price of each.
     */
    public void refreshIndexList() {
        LinearLayout strip = findViewById(R.id.ind);
        strip.removeAllViews();
        for (StockQuote quote : selectedIndices) {
            TextView item = (TextView) getLayoutInflater().inflate(R.layout.index_strip_item, strip, false);
            item.setText(quote.name + "\n" + quote.formattedPrice);
            strip.addView(item);
        }
    }

    /**
     * Logs out on this device (ApiManager.logout through mainView.showError: the stored login,
     * journal and session data are cleared, the "logout" analytics entry keeps from and reason)
     * and opens the login screen.
     */
    public void logEvent(String from, String reason) {
        mainView.showError(from, reason);
        Intent intent = new Intent(this, this instanceof MainActivityTab ? LoginActivityTab.class : LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void showProgress() {
        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        findViewById(R.id.progressBar1).setVisibility(View.GONE);
    }

    @Override
    public void showTitle(String name) {
        hideProgress();
        if (!name.isEmpty()) {
            AppActions.showAlert(this, null, name);
        }
    }

    @Override
    public void showWarning(String string) {
        AppActions.showAlert(this, null, string);
    }

    @Override
    public void showIndices(ArrayList<StockQuote> quotes) {
        selectedIndices = quotes;
        refreshIndexList();
    }

    /**
     * The server answered a call with an ended session: left is the call, right its reply.
     */
    @Override
    public void showPair(String left, String right) {
        logEvent(left, right);
    }

    /**
     * The version file on the main screen asks for a forced update.
     */
    @Override
    public void showBalance(double amountList, int position) {
        AppActions.checkUpdate(this, amountList, position, null);
    }

    /**
     * check_login named another price feed; the stored login already holds it (socket type, url,
     * port and the option-chain feeds), so the session read from it is dropped and read again.
     */
    @Override
    public void showOrderSummary(String i, int instrumentToken, String position, String avgPrice, String currentPrice) {
        LoginData.instance = null;
    }

    @Override
    public void showRow(AccountDetails instance, int position) {
        accountDetails = instance;
    }

    @Override
    public void showJsonList(JSONArray response) {
        marginList = response;
    }

    @Override
    public void showQuotes(ParsedTable parsedTable, ParsedTable parsedTable1, ParsedTable parsedTable2, ParsedTable parsedTable3, ParsedTable parsedTable4, ParsedTable parsedTable5, ParsedTable parsedTable6, String totals) {
        orderTables = new ParsedTable[]{parsedTable, parsedTable1, parsedTable2, parsedTable3, parsedTable4, parsedTable5, parsedTable6};
        hideProgress();
    }

    @Override
    public void showService(Scrip o) {
        quoteScrip = o;
        hideProgress();
    }

    @Override
    public void showRecords(ArrayList<Notification2> caArray) {
        notifications = caArray;
    }

    @Override
    public void setEnabled(boolean enabled) {
        passwordChanged = enabled;
        hideProgress();
    }

    @Override
    public void clearList() {
        hideProgress();
    }

    @Override
    public void showStatus(String text) {
        hideProgress();
    }

    @Override
    public void refreshList() {
        hideProgress();
    }

    // [Orders and trading] What the order, order book, holdings and position screens call on their host.

    public app.chart.ui.OrderFragment orderFragment;
    public app.panel.EditOrderFragment editOrderFragment;
    /**
     * Quotes and market depths the feed has sent, by token; tokens and tick sizes by security code.
     */
    public java.util.HashMap<String, Scrip> scripCache = new java.util.HashMap<>();
    public java.util.HashMap<String, app.model.MarketDepth> depthMap = new java.util.HashMap<>();
    public final java.util.HashMap<String, String> tokenMap = new java.util.HashMap<>(), tickSizeMap = new java.util.HashMap<>();
    /**
     * One refresh timer per order book section (the orders.php section names); a section asks the
     * server again only after its reply has stopped its timer (showStatus).
     */
    public final java.util.HashMap<String, app.model.Stopwatch> refreshTimers = new java.util.HashMap<>();
    {
        for (String section : new String[]{"order", "trade", "activity", "amoorder", "stock", "netposition", "margin"})
            refreshTimers.put(section, new app.model.Stopwatch());
    }
    public boolean pendingRefresh, webPageOpened, panelOpen, editPanelVisible;
    public int panelState, panelType;
    /**
     * The feed command waiting for the price feed (PendingOpenTask sends it once the feed is up).
     */
    public String pendingCommand = "";
    /**
     * The last order result the feed announced (with its time), the one waiting to be shown and the
     * task that shows it.
     */
    public String lastOrderScrip = "", lastOrderResult = "", pendingOrderScrip = "", pendingOrderResult = "", pendingMessage = "", statusText = "";
    public long lastOrderTime;
    public Handler orderHandler;
    public Runnable orderRunnable;

    /**
     * Opens the order screen for a scrip, to buy or to sell; labels is its quote row when known.
     */
    public void openOrder(Scrip scrip, JSONArray labels, boolean restore, boolean buy) {
        orderFragment.liveFeed = false;
        orderFragment.setOrderDetailsFrom(scrip, labels, buy);
        showSection(orderFragment, "orderFragment");
    }

    /**
     * Shows a section in screen1 on top of the one shown; back returns to it.
     */
    public void showSection(androidx.fragment.app.Fragment section, String name) {
        getSupportFragmentManager().beginTransaction().replace(R.id.screen1, section).addToBackStack(name).commit();
    }

    /**
     * The in-app web page (ChartFragment's "NULL" page): title and url.
     */
    public void openWebPage(String title, String url, boolean landscape) {
        Bundle args = new Bundle();
        args.putString("param1", "NULL");
        args.putString("param2", new JSONArray().put(title).put(url).toString());
        args.putString("param3", title);
        args.putString("param31", "");
        showSection(androidx.fragment.app.Fragment.instantiate(this, "app.chart.ui.ChartFragment", args), "webPage");
    }

    /**
     * The chart page of a scrip (ChartFragment), keyed exchange:symbol:exchange:token.
     */
    public void openChart(Scrip scrip, JSONArray labels, int type) {
        Bundle args = new Bundle();
        args.putString("param1", scrip.exchangeCode + ":" + scrip.symbol + ":" + scrip.exchange + ":" + scrip.token);
        args.putString("param2", (labels == null ? new JSONArray() : labels).toString());
        args.putString("param3", scrip.symbol);
        args.putString("param31", scrip.displayName);
        showSection(androidx.fragment.app.Fragment.instantiate(this, "app.chart.ui.ChartFragment", args), "chart");
    }

    /**
     * A command to the price feed, "COMMAND|data"; it waits in pendingCommand for the feed.
     */
    public void sendCommand(String command, String data) {
        pendingCommand = command + "|" + data;
    }

    /**
     * The market depth of one scrip; key is token^exchange code^market code.
     */
    public void subscribeQuote(String token, String key) {
        sendCommand("OPENMBP", key);
    }

    public void sendGetHistory(String token, String key) {
        sendCommand("GETHISTORY", key);
    }

    public void sendFeedRequest(String command, String keys) {
        sendCommand(command, keys);
    }

    public void setNavigationVisible(boolean visible) {
        findViewById(R.id.ind).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            ((android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
