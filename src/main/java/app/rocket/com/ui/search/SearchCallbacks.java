/*
 * Each action reaches the search screen through outer.fragment and casts its presenter to
 * WatchlistPresenter. For data requests it prefers the downloaded contract file through
 * getPrefsHelper, and falls back to a POST through the presenter's dataStore when the file is
 * absent or the local read throws. Navigation calls go to MainActivityTab or MainActivity, as
 * MainActivityTab.isTablet selects. State is shared with other classes through the presenter's
 * loading flag and the fragment's ordered, dataLoaded and childView fields.
 */
package app.rocket.com.ui.search;

import app.api.ApiManager;
import app.api.Prefs;
import app.chart.ui.OrderFragment;
import app.config.ServerConfig;
import app.model.LinkItem;
import app.model.LoginData;
import app.model.Scrip;
import app.order.ui.RefreshablePortfolio;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Actions from a RefreshablePortfolio opened from search, routed to the WatchlistPresenter or the
 * host activity.
 */
public class SearchCallbacks implements RefreshablePortfolio.QuoteActions {

    /**
     * Gives access to the search fragment, its context, mode, watch list and presenter.
     */
    public final SearchAdapterCallback outer;
    /**
     * Session whose userInfo.clientName is sent as login_token and whose typeOneItems supply the
     * watch id.
     */
    public final LoginData session;

    public SearchCallbacks(SearchAdapterCallback outer, LoginData loginData) {
        this.outer = outer;
        this.session = loginData;
    }

    @Override
    public void subscribeSymbol(String symbol, String type) {
        WatchlistPresenter watchlistPresenter = (WatchlistPresenter)this.outer.fragment.presenter;
        // The loading flag stops a second chain request while one is in progress; it is set here
        // and not cleared in this method.
        if (watchlistPresenter.loading) return;
        watchlistPresenter.loading = true;

        if (watchlistPresenter.dataStore.isFileDownloaded()) {
            try {
                // On success the local contracts are parsed and no network request is made; an
                // exception falls through to the POST below.
                watchlistPresenter.parseResponse(watchlistPresenter.dataStore.getPrefsHelper().getSymbolContracts(symbol, type));
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("symbol", symbol);
        params.put("type", type);
        // The request start time and the params are handed to RequestCallback together with the
        // presenter.
        long requestTime = System.currentTimeMillis();
        watchlistPresenter.dataStore.postJsonObject(params, ServerConfig.getOptionChainNewUrl, new RequestCallback(watchlistPresenter, requestTime, params));
    }

    @Override
    public void onPositionUpdate(LinkItem linkItem) {
        HashMap params = new HashMap<>();
        // The watch id comes from the session entry at the fragment's mode index, and row_no is
        // the current watchList size, e.g. "5" when five rows are listed.
        params.put("watch_id", this.session.typeOneItems.get(this.outer.fragment.mode).id);
        params.put("row_no", "" + this.outer.fragment.watchList.size());
        params.put("login_token", this.session.userInfo.clientName);
        params.put("dummyToken", linkItem.type);
        // ServerConfig adds the instrument's own fields to the same map before it goes to
        // addToWatch.
        ServerConfig.putInstrumentParams(linkItem, params);
        ((WatchlistPresenter)this.outer.fragment.presenter).addToWatch(params);
    }

    @Override
    public void updateTag(String symbol, String flag) {
        WatchlistPresenter watchlistPresenter = ((WatchlistPresenter)this.outer.fragment.presenter);
        watchlistPresenter.dataStore.getDbHelper().saveDpr(symbol, flag);
    }

    @Override
    public void refreshQuote(Scrip scrip, boolean isSpot) {
        SearchPresenterMarker searchPresenter = this.outer.fragment.presenter;
        String logintoken = this.session.userInfo.clientName;
        WatchlistPresenter watchlistPresenter = (WatchlistPresenter)searchPresenter;

        // `throw null` raises a NullPointerException, so a missing presenter fails here before any
        // params are built.
        if (watchlistPresenter == null) throw null;
        HashMap<String, String> params = new HashMap<>();
        params.put("login_token", logintoken);
        params.put("symbol_token", scrip.token);
        params.put("exchange", scrip.exchange);
        params.put("segment", scrip.segment);
        params.put("device", "android");

        TradeResponseCallback tradeResponseCallback;
        String url;

        long requestTime = System.currentTimeMillis();

        // isSpot picks both the endpoint (mbpUrl or mbp1Url) and the flag TradeResponseCallback is
        // built with; the params are identical in both cases.
        if (isSpot) {
            tradeResponseCallback = new TradeResponseCallback(watchlistPresenter, true, requestTime, params);
            url = ServerConfig.mbpUrl;
        } else {
            tradeResponseCallback = new TradeResponseCallback(watchlistPresenter, false, requestTime, params);
            url = ServerConfig.mbp1Url;
        }

        watchlistPresenter.dataStore.postJsonArray(params, url, tradeResponseCallback);
    }

    @Override
    public boolean isWeekly(String symbol) {
        WatchlistPresenter watchlistPresenter = (WatchlistPresenter)this.outer.fragment.presenter;

        if (watchlistPresenter == null) throw null;
        boolean weekly = false;

        // True only when the contract file is downloaded and the name check matches; with no file,
        // or on any exception, the answer is false.
        try {
            if (watchlistPresenter.dataStore.isFileDownloaded() && watchlistPresenter.dataStore.getPrefsHelper().isNameMismatched(symbol)) weekly = true;
        } catch (Exception e) {e.printStackTrace();}

        return weekly;
    }

    @Override
    public void placeOrderWithTag(Scrip scrip, JSONArray summaryMatchParams, boolean isSpot, String tag) {
        // Opens the order screen with the third argument false, unlike placeOrder, does not set
        // the fragment's ordered flag, and then sets liveFeed on the orderFragment the activity
        // holds after openOrder returns.
        OrderFragment orderFragment;
        if (MainActivityTab.isTablet) {
            ((MainActivityTab)this.outer.fragment.context).openOrder(scrip, summaryMatchParams, false, isSpot);
            orderFragment = ((MainActivityTab)this.outer.fragment.context).orderFragment;
        } else {
            ((MainActivity)this.outer.fragment.context).openOrder(scrip, summaryMatchParams, false, isSpot);
            orderFragment = ((MainActivity)this.outer.fragment.context).orderFragment;
        }
        orderFragment.liveFeed = true;
    }

    @Override
    public void registerQuote(Scrip scrip) {
        SearchPresenterMarker searchPresenter = this.outer.fragment.presenter;
        String loginToken = this.session.userInfo.clientName;

        WatchlistPresenter watchlistPresenter = (WatchlistPresenter)searchPresenter;
        // With the contract file present, the Scrip is resolved locally and handed straight to the
        // view's onItemSelected; a failure falls through to the network request.
        if (watchlistPresenter.dataStore.isFileDownloaded()) {
            try {
                watchlistPresenter.dataStore.getPrefsHelper().resolveSecurity(scrip);
                watchlistPresenter.view.onItemSelected(scrip);

                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("login_token", loginToken);
        params.put("symbol_token", scrip.token);
        params.put("exchange", scrip.exchange);
        params.put("segment", scrip.segment);
        params.put("device", "android");
        params.put("isin", scrip.isin);
        params.put("token_type", scrip.exchange);
        // utype is the opposite exchange: "BSE" gives "NSE", and any other value, "NSE" included,
        // gives "BSE".
        params.put("utype", scrip.exchange.equals("BSE") ? "NSE" : "BSE");
        watchlistPresenter.dataStore.postJsonObject(params, ServerConfig.bsenseChangeUrl, new TokenCallback(watchlistPresenter, scrip, params));
    }

    @Override
    public void setLoading(boolean isSpot, Scrip spotItem) {
        ApiManager dataStore = ((WatchlistPresenter)this.outer.fragment.presenter).dataStore;
        // The Scrip's toString form is stored under SPOT1 for the first spot or SPOT2 for the
        // second; only the tablet layout is told to refresh its spot display.
        String symbol = spotItem.toString();
        Prefs.putString(dataStore.context, isSpot ? "SPOT1" : "SPOT2", symbol);
        if (MainActivityTab.isTablet) {
            ((MainActivityTab)this.outer.fragment.context).refreshSpots();
        }
    }

    /**
     * The key is not stored here; it is passed straight to the presenter's fetchByKey.
     */
    @Override
    public void saveLastKey(String key) {
        ((WatchlistPresenter) this.outer.fragment.presenter).fetchByKey(key);
    }

    @Override
    public void openChart(Scrip scrip, JSONArray slideLongApi) {

        // Both layouts open the chart with a final argument of 0.
        if (MainActivityTab.isTablet) {
            ((MainActivityTab)this.outer.fragment.context).openChart(scrip, slideLongApi, 0);
        } else {
            ((MainActivity)this.outer.fragment.context).openChart(scrip, slideLongApi, 0);
        }
    }

    // 0 when the token is the first spot symbol, 1 when it is the second, -1 otherwise
    @Override
    public int getStatus(String symbolToken) {
        WatchlistPresenter watchlistPresenter = ((WatchlistPresenter)this.outer.fragment.presenter);
        String spotSymbol = watchlistPresenter.dataStore.getSpotSymbol(true);
        int status = 0;
        // The first spot is checked first. An empty stored value skips Scrip.parse, and only an
        // empty or mismatched first spot leads to the second check. Example: if the second spot's
        // token equals symbolToken and the first differs, the result is 1.
        if (spotSymbol.isEmpty() || !Scrip.parse(spotSymbol).token.equals(symbolToken)) {
            spotSymbol = watchlistPresenter.dataStore.getSpotSymbol(false);
            status = spotSymbol.isEmpty() || !Scrip.parse(spotSymbol).token.equals(symbolToken) ? -1 : 1;
        }
        return status;
    }

    @Override
    public boolean hasSymbol(String symbol) {
        WatchlistPresenter watchlistPresenter = (WatchlistPresenter)this.outer.fragment.presenter;
        if (watchlistPresenter.dataStore.isFileDownloaded()) {
            try {
                // Any non-zero count means the symbol is present; an exception here falls back to
                // the FO_JSON list below.
                return watchlistPresenter.dataStore.getPrefsHelper().countContractsBySymbol(symbol) != 0;
            } catch (Exception e) {e.printStackTrace();}
        }

        try {
            JSONArray symbols = new JSONArray(Prefs.getString2(watchlistPresenter.dataStore.context, "FO_JSON"));
            for (int i = 0; i < symbols.length(); i++) {
                // Elements are compared with equals, so only an element that is a String matching
                // symbol exactly counts; an FO_JSON value that cannot be parsed yields false.
                if (symbols.get(i).equals(symbol)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void close() {
        SearchFragment fragment = this.outer.fragment;
        // dataLoaded is cleared and the open sheet dismissed; this method does not null childView
        // itself.
        fragment.dataLoaded = false;
        com.google.android.material.bottomsheet.BottomSheetDialogFragment childView = fragment.childView;
        if (childView != null) {
            childView.dismiss();
        }

        // Only the tablet layout also pops back.
        if (MainActivityTab.isTablet) {
            ((MainActivityTab)this.outer.fragment.context).onBackPressed();
        }
    }

    @Override
    public void placeOrder(Scrip scrip, JSONArray summaryMatchParams, boolean isSpot) {
        SearchFragment fragment = this.outer.fragment;
        // ordered makes SearchFragment.onViewStateRestored keep the search text on return from the
        // order screen; the third openOrder argument is true here and false in placeOrderWithTag.
        fragment.ordered = true;
        if (MainActivityTab.isTablet) {
            ((MainActivityTab)fragment.context).openOrder(scrip, summaryMatchParams, true, isSpot);
        } else {
            ((MainActivity)fragment.context).openOrder(scrip, summaryMatchParams, true, isSpot);
        }
    }
}
