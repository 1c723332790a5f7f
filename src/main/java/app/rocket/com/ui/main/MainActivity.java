package app.rocket.com.ui.main;

import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import android.app.AlertDialog;
import android.app.ActivityManager;
import android.app.Dialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.account.settings.AccountDetails;
import app.account.settings.AccountFragment;
import app.account.settings.ChangePasswordFragment;
import app.account.settings.ProfileFragment;
import app.account.settings.SettingsFragment;
import app.chart.ui.ChartFragment;
import app.config.RotationListener;
import app.config.ServerConfig;
import app.equity.summary.PortfolioView;
import app.market.dialog.OrderFragment;
import app.model.MaskedAccount;
import app.model.Stopwatch;
import app.notification.journal.NotificationFragment;
import app.order.ui.BrowseFragment;
import app.panel.EditOrderFragment;
import app.rocket.com.ui.main.handlers.ApiHistoryAdapter;
import app.rocket.com.ui.main.handlers.StatusTextUpdater;
import app.rocket.com.ui.main.handlers.StatusTextUpdater2;
import app.rocket.com.ui.main.handlers.PendingOpenTask;
import app.rocket.com.ui.main.handlers.SocketReconnectTask;
import app.rocket.com.ui.main.handlers.IndicesConfirmListener;
import app.rocket.com.ui.main.handlers.IndicesItemClickListener;
import app.rocket.com.ui.main.handlers.IndicesLayoutListener;
import app.rocket.com.ui.main.handlers.IndicesSearchWatcher;
import app.api.Prefs;
import app.config.RemoteService;
import app.config.SocketCallback;
import app.config.ToastManager;
import app.market.watchlist.WatchlistFragment;
import app.model.MarketDepth;
import app.model.LoginData;
import app.model.Notification2;
import app.model.ParsedTable;
import app.model.Scrip;
import app.model.StockQuote;
import app.rocket.com.R;
import app.rocket.com.base.BaseDaggerActivity;
import app.rocket.com.data.DownloadService;
import app.rocket.com.data.SocketService;
import app.rocket.com.ui.auth.AuthActivity;
import app.rocket.com.ui.auth.AuthActivityTab;
import app.rocket.com.ui.login.LoginActivity;
import app.rocket.com.ui.login.LoginActivityTab;
import app.rocket.com.ui.main.handlers.AppsTabView;
import app.rocket.com.ui.main.handlers.IndicesAdapter;
import app.rocket.com.ui.main.handlers.MainActivityView;
import app.rocket.com.ui.main.handlers.TradeSessionRepository;
import app.rocket.com.ui.search.SearchFragment;
import app.ui.helpers.tour.TourController;
import app.ui.helpers.tour.TourStep;
import app.rocket.com.util.NotificationToMain;
import android.widget.Button;
import app.network.callback.ResponseCallback;
import app.util.AppActions;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
        // the sections are built anew for each screen (injected, the watchlist shown, the settings
        // reopened after a theme change): the old screen's fragments and back stack are not restored
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        tabBar = findViewById(R.id.tabs);
        contentView = findViewById(R.id.screen1);
        setRunning(true, false);
        registerReceiver(notificationReceiver, new IntentFilter(NotificationToMain.notificationAction));
        if ("TRUE".equals(getIntent().getStringExtra("FOR_LOGIN")) && !Prefs.getString2(this, "ACCESS_AUTH").isEmpty()) {
            startActivityForResult(new Intent(this, this instanceof MainActivityTab ? AuthActivityTab.class : AuthActivity.class), 102);
        }
        LoginData session = getSession();
        if (session != null) {
            mainView.showMessage(session.userInfo.clientCode);
        }
        mainView.refreshAccount();
        mainView.setNavigationVisible(false);
        onCreateAccount(session);
        showWatchlist();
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
        unbindFeed();
        unregisterReceiver(notificationReceiver);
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
        for (int i = 0; i < 2; i++) if (spots[i] != null) pinnedScrips[i] = spots[i];
        refreshPinned(true);
        refreshPinned(false);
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
        for (StockQuote quote : quotes) indexSelection += "~" + quote.symbol;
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
     * check_login named another price feed: url i, the TCP port or -100 for a WebSocket. The
     * stored login holds it (socket type, url, port and the option-chain feeds), so the session
     * read from it is dropped and read again, and the feed service leaves the old feed for it.
     */
    @Override
    public void showOrderSummary(String i, int instrumentToken, String position, String avgPrice, String currentPrice) {
        LoginData.instance = null;
        try {
            if (feed != null) {
                feed.disconnect();
                feed.sendMessageWithPriority(i, instrumentToken);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showRow(AccountDetails instance, int position) {
        accountDetails = instance;
        if (accountFragment != null && accountFragment.rootView != null) accountFragment.bindAccount(instance);
        else if (accountFragment != null) accountFragment.account = instance;
    }

    @Override
    public void showJsonList(JSONArray response) {
        marginList = response;
        if (portfolioView != null) {
            portfolioView.summaryData = response;
            portfolioView.rows.clear();
            portfolioView.updateSummary();
        }
    }

    @Override
    public void showQuotes(ParsedTable parsedTable, ParsedTable parsedTable1, ParsedTable parsedTable2, ParsedTable parsedTable3, ParsedTable parsedTable4, ParsedTable parsedTable5, ParsedTable parsedTable6, String totals) {
        orderTables = new ParsedTable[]{parsedTable, parsedTable1, parsedTable2, parsedTable3, parsedTable4, parsedTable5, parsedTable6};
        for (OrderFragment section : new OrderFragment[]{holdingsFragment, secondHoldingsFragment})
            if (section != null) section.updateOrderData(parsedTable, parsedTable1, parsedTable2, parsedTable3, parsedTable4, parsedTable5, parsedTable6);
        hideProgress();
    }

    @Override
    public void showService(Scrip scrip) {
        quoteScrip = scrip;
        hideProgress();
    }

    @Override
    public void showRecords(ArrayList<Notification2> caArray) {
        notifications.clear();
        notifications.addAll(caArray);
        refreshNotificationCount();
    }

    @Override
    public void setEnabled(boolean enabled) {
        passwordChanged = enabled;
        if (changePasswordFragment != null) changePasswordFragment.resetFields(enabled);
        hideProgress();
    }

    @Override
    public void clearList() {
        // the DP holdings' cost prices came in (pref tp_holding): the portfolio's holdings use them
        if (secondHoldingsFragment != null) secondHoldingsFragment.updateHoldings();
        hideProgress();
    }

    @Override
    public void showStatus(String text) {
        // text is the order book section asked for; its timer lets the next refresh through
        if (refreshTimers.containsKey(text)) refreshTimers.get(text).stop();
        hideProgress();
    }

    @Override
    public void refreshList() {
        hideProgress();
    }

    // The account, funds, profile, settings, notification and chart screens: the members they call.

    public AccountFragment accountFragment;
    public AppsFragment appsFragment;
    public BrowseFragment toolsFragment;
    public NotificationFragment notificationFragment;
    public ProfileFragment profileFragment;
    public ChangePasswordFragment changePasswordFragment;
    public PortfolioView portfolioView;
    public ChartFragment chartFragment;
    public final HashMap<String, Stopwatch> stopwatches = new HashMap<>();
    public RotationListener orientationListener;
    public boolean changePasswordFlag, authRequested, authChanged, inviteShown, editOrderActive;
    /**
     * The scrip the chart shows, for its buy and sell buttons.
     */
    public Scrip orderContainer;
    public int currentScreen, inviteMode, connectionCount;
    /**
     * The header's feed status: the client code, the connections made and the feed service state.
     */
    public String userLabel = "";
    public final Navigator navigator = new Navigator();

    /**
     * After a login: the bottom bar, the user details, the notification inbox (with the segments),
     * the DP holdings and cost prices, the back-office check where the login enables it, and the
     * theme the settings changed before a recreate.
     */
    public void onCreateAccount(LoginData session) {
        stopwatches.put("funds", new Stopwatch());
        orientationListener = new RotationListener(this) {
        };
        findViewById(R.id.watch).setOnClickListener(v -> navigator.navigate(0, null));
        findViewById(R.id.orders).setOnClickListener(v -> navigator.navigate(1, null));
        findViewById(R.id.holdings).setOnClickListener(v -> navigator.navigate(2, null));
        findViewById(R.id.account).setOnClickListener(v -> navigator.navigate(3, null));
        // the second history section is the portfolio: holdings, positions and margins
        if (secondHoldingsFragment != null) secondHoldingsFragment.mainTabsLayout = false;
        findViewById(R.id.inbox).setOnClickListener(v -> openNotifications());
        findViewById(R.id.ind).setOnClickListener(v -> openIndexChooser());
        if (session == null) return;
        // the tools page (BrowseFragment's mode -1), with the apps list it opens, where the login enables it
        toolsFragment = BrowseFragment.newInstance("", "", -1, mainView.isReady(), "");
        findViewById(R.id.tools).setVisibility(session.toolsEnabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.tools).setOnClickListener(v -> navigator.navigate(4, null));
        userLabel = session.userInfo.clientCode;
        mainView.placeTrade(session.userInfo.clientCode, session.userInfo.clientName, -999, session.userInfo.clientCode);
        mainView.sendOrder(session.userInfo.clientCode, session.userInfo.clientName, session.userInfo.clientType);
        mainView.openUrl(session.userInfo.clientCode);
        if (session.backOfficeEnabled) mainView.storePreference(session.userInfo.clientCode, session.userInfo.clientType);
        if (mainView.isDemoMode()) mainView.getIndexIds();
        // after showWatchlist's commit: the settings come back over the account page they are opened from
        if (mainView.consumeSettingsFlag()) handler.post(() -> { navigator.navigate(3, null); openSettings(); });
    }

    /**
     * The main screen's sections, kept in screen1 and shown one at a time (a section learns it is
     * shown again through onHiddenChanged): 0 is the watchlists, 1 the order book, 2 the
     * portfolio, 3 the account page, 4 the tools page. reset()
     * empties screen1 and stops the session work before a logout.
     */
    public class Navigator {
        public void navigate(int section, JSONArray data) {
            Fragment target = section == 4 ? toolsFragment : section == 3 ? accountFragment : section == 1 ? holdingsFragment : section == 2 ? secondHoldingsFragment : watchlistFragment;
            FragmentManager manager = getSupportFragmentManager();
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (!target.isAdded()) manager.beginTransaction().add(R.id.screen1, target).hide(target).commitNow();
            FragmentTransaction transaction = manager.beginTransaction();
            for (Fragment shown : manager.getFragments()) transaction.hide(shown);
            transaction.show(target).commit();
        }

        public void reset() {
            handler.removeCallbacks(sessionCheck);
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mainView.logout();
        }
    }

    public static Bundle params(String param1, String param2) {
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        return args;
    }

    public void openProfile(AccountDetails account, ArrayList<MaskedAccount> items) {
        profileFragment = new ProfileFragment();
        profileFragment.setArguments(params("", ""));
        profileFragment.profileData = account;
        profileFragment.bankAccounts = items;
        showSection(profileFragment, "ProfileFragment");
    }

    /**
     * The funds summary: the margin list is requested again, and the last one shows meanwhile.
     */
    public void openFunds(AccountDetails account) {
        portfolioView = new PortfolioView();
        portfolioView.setArguments(params("EQ", ""));
        portfolioView.tradeSheetCallback = account;
        portfolioView.summaryData = marginList;
        showSection(portfolioView, "PortfolioView");
    }

    /**
     * The add-money or withdraw page for the funds summary's segment and available balance.
     */
    public void openFundsSheet(boolean withdraw, AccountDetails account) {
        String balance = ((TextView) portfolioView.view.findViewById(R.id.margin_avail)).getText().toString().replace("\u20b9 ", "");
        chartFragment = ChartFragment.newInstance(withdraw ? "WITHDRAW" : "ADDMONEY", new JSONArray().put(portfolioView.exchangeType).put(balance),
                getString(withdraw ? R.string.withdraw : R.string.add_funds), "");
        chartFragment.depositDetails = account;
        showSection(chartFragment, "ChartFragment");
    }

    public void openSettings() {
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(params("", ""));
        showSection(fragment, "SettingsFragment");
    }

    /**
     * A partner service signed on with the client: encoded adds the client's encoded name to the url.
     */
    public void openService(String name, String url, boolean encoded) {
        openWebPage(name, encoded ? url + mainView.getLocalizedString(-999, getSession().userInfo.clientCode) : url, false);
    }

    /**
     * -3, -4 and -5 open the SMP, mutual fund and IPO sign-on pages; the others the API call history.
     */
    public void openSection(String title, JSONArray data, int code) {
        String clientCode = getSession().userInfo.clientCode;
        if (code == -3) openWebPage("SMP", mainView.getLocalizedString(0, clientCode), false);
        else if (code == -4) openWebPage("Mutual fund", mainView.getLocalizedString(1, clientCode), false);
        else if (code == -5) openWebPage("IPO", mainView.getLocalizedString(2, clientCode), false);
        else new AlertDialog.Builder(this).setAdapter(new ApiHistoryAdapter(this, getLayoutInflater(), mainView.getApiHistory()), null).show();
    }

    /**
     * The chart of a scrip: key "exchange code:symbol:exchange:token" (a BSE key opens the BSE chart).
     */
    public void openChart(Scrip scrip, JSONArray params, int mode) {
        orderContainer = scrip;
        chartFragment = ChartFragment.newInstance(scrip.exchangeCode + ":" + scrip.symbol + ":" + scrip.exchange + ":" + scrip.token, params, scrip.symbol, scrip.toString());
        chartFragment.selectedKey = scrip.token;
        showSection(chartFragment, "ChartFragment");
    }

    public boolean isServiceRunning(Class<?> service) {
        for (ActivityManager.RunningServiceInfo info : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE))
            if (service.getName().equals(info.service.getClassName())) return true;
        return false;
    }

    /**
     * Leaving the chart for the order screen: the chart no longer follows the device's rotation.
     */
    public void prepareOrder() {
        orientationListener.disable();
    }

    public void openNotifications() {
        showSection(notificationFragment, "NotificationFragment");
    }

    /**
     * What NotificationToMain and DownloadService send the open main screen (notificationAction).
     */
    public final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNotification(intent);
        }
    };

    /**
     * A push tapped while this screen was in the background starts it again with the push's ID;
     * the screen rebuilt from its saved state (a rotation, the night mode) keeps that intent and
     * does not open the push again.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null) onNotification(getIntent());
    }

    /**
     * A finished master download (UPDATE_WATCH_DB): the watchlists load again, with the new
     * master's names. A push (ID): the inbox opens and loads again, to show its message, unless
     * this screen has saved its state.
     */
    public void onNotification(Intent intent) {
        if (intent.hasExtra("UPDATE_WATCH_DB")) {
            if (watchlistFragment != null) watchlistFragment.refreshPages();
        } else if (intent.hasExtra("ID") && !getSupportFragmentManager().isStateSaved()) {
            notificationFragment.highlight(intent.getStringExtra("ID"), true);
            openNotifications();
            notificationFragment.fetchNotifications();
        }
    }

    public void refreshNotificationCount() {
        int unread = 0;
        for (Notification2 item : notifications) if (!item.readStatus.equals("1")) unread++;
        ((TextView) findViewById(R.id.inbox)).setText(unread == 0 ? getString(R.string.notifications) : getString(R.string.notifications) + " (" + unread + ")");
    }

    /**
     * Clear cache removed the scrip master: it is downloaded again.
     */
    public void onCacheCleared() {
        Prefs.putString(this, "FILE_DOWNLOADED", "");
        startService(new Intent(this, DownloadService.class));
    }

    public void setInviteVisible(boolean visible) {
        findViewById(R.id.tabs).setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    public void setChangePasswordMode(boolean on) {
        findViewById(R.id.tabs).setVisibility(on ? View.GONE : View.VISIBLE);
    }

    /**
     * Leaving the invite or change-password screen brings the bottom bar back; back on the account
     * page goes to the watchlists.
     */
    @Override
    public void onBackPressed() {
        if (inviteShown) setInviteVisible(inviteShown = false);
        if (changePasswordFlag) setChangePasswordMode(changePasswordFlag = false);
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && accountFragment.isVisible()) navigator.navigate(0, null);
        else super.onBackPressed();
    }

    /**
     * After a theme change: the settings screen comes back and the theme goes to the server once
     * the screen is rebuilt; the night mode the settings set rebuilds it (AppCompat recreates its
     * activities), so a second recreate here would rebuild it twice and lose the settings.
     */
    public void recreateActivity(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        mainView.setTabPosition(xy[0], xy[1]);
        mainView.resetSession();
    }

    // [Orders and trading] What the order, order book, holdings and position screens call on their host.

    public app.chart.ui.OrderFragment orderFragment;
    public EditOrderFragment editOrderFragment;
    /**
     * The order book (orders, trades, activity, journal) and the portfolio (holdings, positions,
     * margins): the two history sections the component builds.
     */
    public OrderFragment holdingsFragment, secondHoldingsFragment;
    /**
     * Tokens and tick sizes by security code.
     */
    public final HashMap<String, String> tokenMap = new HashMap<>(), tickSizeMap = new HashMap<>();
    /**
     * One refresh timer per order book section (the orders.php section names); a section asks the
     * server again only after its reply has stopped its timer (showStatus).
     */
    public final HashMap<String, Stopwatch> refreshTimers = new HashMap<>();
    {
        for (String section : new String[]{"order", "trade", "activity", "amoorder", "stock", "netposition", "margin"})
            refreshTimers.put(section, new Stopwatch());
    }
    public boolean pendingRefresh, webPageOpened, panelOpen, editPanelVisible;
    public int panelState, panelType;
    /**
     * The feed command waiting for the price feed (PendingOpenTask sends it once the feed is up).
     */
    public String pendingCommand = "";
    /**
     * What a new feed connection sends again (PendingOpenTask, SocketReconnectTask): the last OPEN
     * and OPENFut lists, the commands sent before the feed was up, and whether one was sent.
     */
    public String openUrlParam = "", openFutParam = "", pendingUrl = "";
    public final ArrayList<String> pendingOpens = new ArrayList<>();
    public boolean ready, refreshPending;
    public int loadingState;
    /**
     * The bottom bar and screen1, and their measures (ContentOffsetLayoutListener).
     */
    public View tabBar, contentView;
    public int tabHeight, screenHeight;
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
        scrip.needsDetails = scrip.securityKey.isEmpty(); // the order screen asks for its quote (security key, source, market)
        if (scrip.displayName.isEmpty()) scrip.displayName = scrip.symbol; // a sheet's placeholder scrip has only its symbol
        orderFragment.setOrderDetailsFrom(scrip, labels, buy);
        showSection(orderFragment, "orderFragment");
    }

    /**
     * Shows a section in screen1 on top of the one shown; back returns to it.
     */
    public void showSection(Fragment section, String name) {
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
        showSection(Fragment.instantiate(this, "app.chart.ui.ChartFragment", args), "webPage");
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
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
    // The members below are what the watchlist, quote sheet and search screens (app.order.ui,
    // app.market.watchlist, app.rocket.com.ui.search) and the index chooser call.

    public WatchlistFragment watchlistFragment;
    public SearchFragment searchFragment;
    /**
     * The latest quote of each token shown, as the watchlist first listed it; the feed's ticks
     * update it.
     */
    public HashMap<String, Scrip> scripCache = new HashMap<>();
    /**
     * The latest snapshot of each token the feed has ticked.
     */
    public HashMap<String, MarketDepth> depthMap = new HashMap<>();
    /**
     * Index quotes by token, and the index the option chain follows.
     */
    public HashMap<String, StockQuote> indicesMap = new HashMap<>();
    public String selectedIndexToken = "";
    /**
     * The scrips in the header's two spots: the stored ones (SPOT1/SPOT2), else the first the
     * watchlist lists.
     */
    public Scrip[] pinnedScrips;
    public final PinnedPanel pinnedPanel = new PinnedPanel();
    /**
     * The token whose quote sheet is open; "" when none is.
     */
    public String selectedSymbol = "";
    public boolean socketReady, searchMode, searchShown;
    public int screenDepth;
    /**
     * The option-chain price feed's two addresses (ltpsocket_url1 and ltpsocket_url2).
     */
    public String socketCredential = "", socketSession = "";
    /**
     * Every index opened on the feed (the strip's at start, then each the chooser sent), "~"-separated.
     */
    public String indexSelection = "";
    public RemoteService feed;

    /**
     * Shows the watchlists in screen1, binds the price feed, and puts the stored spots in the
     * header.
     */
    public void showWatchlist() {
        pinnedScrips = mainView.getServiceArray();
        if (watchlistFragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.screen1, watchlistFragment).commit();
        }
        bindService(new Intent(this, SocketService.class), feedConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindFeed() {
        handler.removeCallbacks(openWatchlist);
        try {
            if (feed != null) feed.unregisterCallback(feedCallback);
            unbindService(feedConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects the feed to the socket the login data names: a WebSocket (-100) or a TCP port.
     */
    public final ServiceConnection feedConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            feed = RemoteService.Stub.asInterface(service);
            LoginData session = getSession();
            if (feed == null || session == null || session.socket == null) return;
            socketCredential = session.socket.notes;
            socketSession = session.socket.memo;
            try {
                feed.registerCallback(feedCallback);
                feed.sendMessageWithPriority(session.socket.accountName,
                        session.socket.accountId.equals("tcp") ? Integer.parseInt(session.socket.token) : -100);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            feed = null;
            socketReady = false;
        }
    };

    public final SocketCallback.Stub feedCallback = new SocketCallback.Stub() {
        @Override
        public void onStatusChanged(String message) {
            runOnUiThread(() -> onFeedMessage(message));
        }

        @Override
        public void onError(String message) {
            socketReady = false;
        }

        @Override
        public void onConnected() {
            runOnUiThread(() -> {
                socketReady = true;
                connectionCount++;
                openIndices();
                handler.post(MainActivity.this instanceof MainActivityTab ? new StatusTextUpdater2((MainActivityTab) MainActivity.this) : new StatusTextUpdater(MainActivity.this));
                // a reconnect sends the open lists again; the first connection opens the watchlist
                handler.post(connectionCount == 1 ? openWatchlist : MainActivity.this instanceof MainActivityTab ? new SocketReconnectTask((MainActivityTab) MainActivity.this) : new PendingOpenTask(MainActivity.this));
            });
        }

        @Override
        public void disconnect() {
            socketReady = false;
        }

        @Override
        public void onUpdate(String attempt) {
            socketReady = false;
        }

        @Override
        public void onDisconnected() {
            socketReady = false;
        }
    };

    /**
     * Subscribes the watchlist page on screen once the feed is up; while that page's list has not
     * come in yet it tries again every half second.
     */
    public final Runnable openWatchlist = new Runnable() {
        @Override
        public void run() {
            WatchlistFragment list = watchlistFragment;
            if (list == null || list.pagerAdapter == null || list.pagerAdapter.getCount() == 0 || list.pagerAdapter.fragments.get(list.pager.getCurrentItem()).allQuotes.isEmpty()) {
                if (socketReady) handler.postDelayed(this, 500);
                return;
            }
            list.refreshCurrentPage();
        }
    };

    /**
     * Each line of a feed message is a caret-separated tick: 4 token, 5 exchange token, 7 time,
     * 8 last price, 10 change, 11 change %, 12 volume, 47-50 open, high, low, close. A tick updates
     * the cached quote and snapshot, the header's spots and indices, and the screens showing it.
     */
    public void onFeedMessage(String message) {
        for (String line : message.split("\n")) {
            String[] parts = line.split("\\^");
            if (parts.length < 51) continue;
            Scrip tick = new Scrip();
            tick.token = parts[4];
            tick.lastTradeTime = parts[7];
            tick.ltp = parts[8];
            tick.change = parts[10];
            tick.changePercent = parts[11];
            tick.netChangeIndicator = parts[10].startsWith("-") ? "-" : "+";
            tick.open = parts[47];
            tick.high = parts[48];
            tick.low = parts[49];
            tick.close = parts[50];
            // The watchlist gets whole quotes: the cached one with the tick merged in
            Scrip cached = scripCache.get(tick.token);
            if (cached != null) cached.updateFrom(tick);
            MarketDepth depth = depthMap.get(tick.token);
            if (depth == null) depthMap.put(tick.token, depth = new MarketDepth());
            depth.ltp = tick.ltp;
            depth.change = tick.change;
            depth.changePercent = tick.changePercent;
            depth.netChangeIndicator = tick.netChangeIndicator;
            depth.open = tick.open;
            depth.high = tick.high;
            depth.low = tick.low;
            depth.close = tick.close;
            depth.record = line;
            for (int i = 0; pinnedScrips != null && i < 2; i++) {
                if (pinnedScrips[i] != null && pinnedScrips[i].token.equals(tick.token)) {
                    pinnedScrips[i].updateFrom(tick);
                    refreshPinned(i == 0);
                }
            }
            for (StockQuote index : selectedIndices) {
                if (index.symbol.equals(parts[4]) || index.symbol.equals(parts[5])) {
                    index.formattedPrice = index.formatTwoDecimals(tick.ltp);
                    index.updateChange(tick.changePercent);
                    indicesMap.put(index.symbol, index);
                    if (watchlistFragment != null) watchlistFragment.forwardOrder(index);
                    refreshIndexList();
                }
            }
            if (watchlistFragment != null) {
                watchlistFragment.updateSymbols(parts);
                if (cached != null) watchlistFragment.forwardTick(cached);
            }
            // the order book and portfolio: the open quote panel, and the rows' P&L and totals
            for (OrderFragment section : new OrderFragment[]{holdingsFragment, secondHoldingsFragment}) {
                if (section == null) continue;
                section.onTickUpdate(parts, true);
                section.removeItem(tick);
            }
            if (orderFragment != null && orderFragment.isAdded()) orderFragment.updateQuoteParts(parts);
            if (searchFragment != null) searchFragment.scrollToItem(tick);
            if (chartFragment != null) {
                tick.price = tick.ltp;
                chartFragment.pushQuote(tick);
            }
        }
    }

    /**
     * Sends "command|message" to the price feed, e.g. OPEN with the watchlist's scrips.
     */
    public void sendCommand(String command, String message) {
        if (command.equals("OPEN")) openUrlParam = message;
        else if (command.equals("OPENFut")) openFutParam = message;
        sendCommand(command + "|" + message);
    }

    public void sendCommand(String line) {
        try {
            if (feed != null) feed.sendMessage(line);
            else pendingOpens.add(line);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the feed for the market depth of the scrip whose sheet opens (key: token^exchange^segment).
     */
    public void subscribeQuote(String token, String key) {
        selectedSymbol = token;
        sendCommand("OPENMBP", key);
    }

    /**
     * Fetches an exchange option chain (the address FutOptFragment builds) for the listener.
     */
    public void loadOptionChain(String url, OptionChainListener listener) {
        ((TradeSessionRepository) mainView).sessionStore.getRequest(url, new ResponseCallback() {
            @Override
            public void onError(String message) {
                showStatus(message);
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    listener.onOptionChain(new JSONObject(response.getString("data")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * What loadOptionChain reports to.
     */
    public interface OptionChainListener {
        void onOptionChain(JSONObject chain);
    }

    /**
     * Search shows without the header's spots and index strip.
     */
    public void setSearchVisible(boolean visible) {
        searchMode = visible;
        ((View) findViewById(R.id.spot1).getParent()).setVisibility(visible ? View.GONE : View.VISIBLE);
        ((View) findViewById(R.id.ind).getParent()).setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Search opening or closing; when it closes after a scrip was added or removed the watchlist
     * pages reload their lists.
     */
    public void setSearchMode(boolean open, boolean changed) {
        if (changed) searchShown = true;
        if (!open) {
            setSearchVisible(false);
            screenDepth = 0;
            if (searchShown && watchlistFragment != null) watchlistFragment.refreshPages();
            searchShown = false;
        }
    }

    /**
     * Puts a scrip in header spot 1 (first) or 2.
     */
    public class PinnedPanel {
        public void setPinned(boolean first, Scrip scrip) {
            pinnedScrips[first ? 0 : 1] = scrip;
        }
    }

    public void refreshPinned(boolean first) {
        Scrip scrip = pinnedScrips[first ? 0 : 1];
        ((TextView) findViewById(first ? R.id.spot1 : R.id.spot2)).setText(scrip == null ? "" : scrip.symbol + "  " + scrip.ltp);
    }

    /**
     * Opens the header's indices on the feed (each connection), as the chooser opens one it adds.
     */
    public void openIndices() {
        LoginData session = getSession();
        if (session != null && !indexSelection.isEmpty())
            sendCommand("OPENCONCISEINDEX" + "|" + session.userInfo.clientCode + "|" + session.userInfo.clientName + "|" + indexSelection);
    }

    /**
     * The index chooser, from the strip: the server's list of indices (get_indices_json).
     */
    public void openIndexChooser() {
        HashMap<String, String> params = new HashMap<>();
        params.put("UserId", userLabel);
        params.put("device", "android");
        ((TradeSessionRepository) mainView).sessionStore.postStringRequest(params, ServerConfig.indicesUrl, new ResponseCallback() {
            @Override
            public void onError(String message) {
                showStatus(message);
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray data = new JSONArray(response.getString("data"));
                    ArrayList<StockQuote> all = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++)
                        all.add(new StockQuote(data.getJSONArray(i).getString(1), data.getJSONArray(i).getString(2), "0", "0", false));
                    showIndexChooser(all);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The chosen ones on top, a search box, the list: a tap picks or drops an index (four at most),
     * and the strip follows; DONE saves and closes.
     */
    public void showIndexChooser(ArrayList<StockQuote> all) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_indices);
        LinearLayout chosen = dialog.findViewById(R.id.selected);
        ListView list = dialog.findViewById(R.id.listView);
        EditText search = dialog.findViewById(R.id.searchEdTxt);
        indicesAdapter = new IndicesAdapter(getLayoutInflater(), all, selectedIndices);
        list.setAdapter(indicesAdapter);
        list.setOnItemClickListener(new IndicesItemClickListener(this, chosen, getLayoutInflater()));
        search.addTextChangedListener(new IndicesSearchWatcher(this, search, all, new ArrayList(), getLayoutInflater(), list));
        dialog.findViewById(R.id.done).setOnClickListener(new IndicesConfirmListener(this, dialog));
        chosen.getViewTreeObserver().addOnGlobalLayoutListener(new IndicesLayoutListener(this, chosen, getLayoutInflater()));
        dialog.show();
    }

    /**
     * Redraws the chooser's row of chosen indices.
     */
    public void buildIndicesList(LinearLayout layout, LayoutInflater inflater) {
        layout.removeAllViews();
        for (StockQuote quote : indicesAdapter.selected) {
            TextView item = (TextView) inflater.inflate(R.layout.index_strip_item, layout, false);
            item.setText(quote.name);
            layout.addView(item);
        }
    }

    public TourController tour;

    /**
     * Once the watchlist is laid out, until the tour has been seen (INTRO, which the settings' App
     * tour clears), walks the app tour over its search bar, filter bar and list; each stop's button
     * moves on.
     */
    public void positionViews(View list, View search, View filter, View firstRow) {
        if (tour != null || mainView.isSocketConnected()) return;
        tour = new TourController(this, findViewById(R.id.screen).getHeight(), 0);
        tour.parentView = findViewById(R.id.screen1);
        tour.steps = new ArrayList<>();
        for (View target : new View[]{search, filter, firstRow == null ? list : firstRow}) {
            Button next = new Button(this);
            next.setText(R.string.contin);
            next.setOnClickListener(v -> tour.next());
            tour.steps.add(new TourStep(target, next, TourStep.Shape.RECTANGLE));
        }
        tour.listener = () -> {
            mainView.setSoundEnabled(true);
            tour = null;
        };
        tour.show(list);
    }

    public void showMessage(String message, boolean longer) {
        if (ToastManager.isContextActive(this, null))
            ToastManager.showToast(this, message, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }
}
