package app.rocket.com.ui.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.account.settings.AccountDetails;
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
     * Every index the chooser has sent to the feed, "~"-separated.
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
                handler.post(openWatchlist);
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
            if (parts.length < 45) continue;
            Scrip tick = new Scrip();
            tick.token = parts[4];
            tick.lastTradeTime = parts[7];
            tick.ltp = parts[8];
            tick.change = parts[10];
            tick.changePercent = parts[11];
            tick.netChangeIndicator = parts[10].startsWith("-") ? "-" : "+";
            tick.volume = parts[12];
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
            depth.volume = tick.volume;
            depth.open = tick.open;
            depth.high = tick.high;
            depth.low = tick.low;
            depth.close = tick.close;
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
            if (searchFragment != null) searchFragment.scrollToItem(tick);
        }
    }

    /**
     * Sends "command|message" to the price feed, e.g. OPEN with the watchlist's scrips.
     */
    public void sendCommand(String command, String message) {
        sendCommand(command + "|" + message);
    }

    public void sendCommand(String line) {
        try {
            if (feed != null) feed.sendMessage(line);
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
     * Once the watchlist is laid out, until the tour has been seen (dontShowAgain), walks the app
     * tour over its search bar, filter bar and list; each stop's button moves on.
     */
    public void positionViews(View list, View search, View filter, View firstRow) {
        if (tour != null || mainView.isConnected()) return;
        tour = new TourController(this, findViewById(R.id.screen).getHeight(), 0);
        tour.parentView = findViewById(R.id.screen1);
        tour.steps = new ArrayList<>();
        for (View target : new View[]{search, filter, firstRow == null ? list : firstRow}) {
            Button next = new Button(this);
            next.setText(R.string.contin);
            next.setOnClickListener(v -> tour.next());
            tour.steps.add(new TourStep(target, next, TourStep.Shape.RECTANGLE));
        }
        tour.listener = () -> mainView.clearOrderInput();
        tour.show(list);
    }

    public void showMessage(String message, boolean longer) {
        if (ToastManager.isContextActive(this, null))
            ToastManager.showToast(this, message, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }
}
