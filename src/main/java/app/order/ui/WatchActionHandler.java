/*
 * Carries out the watchlist row actions by working on QuoteListFragment's state, its
 * WatchlistManager presenter and that presenter's store, and on whichever main activity hosts the
 * fragment (tablet or phone, chosen by isTablet). The lookups try the downloaded local contract
 * data first. When it is absent or throws, they fall back to a server request or to stored JSON.
 * The chart, order and spot actions each finish by dismissing any open bottom sheet and stopping
 * the adapter's progress indicator.
 */
package app.order.ui;

import app.api.Prefs;
import app.config.ServerConfig;
import app.model.LinkItem;
import app.model.LoginData;
import app.model.Scrip;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.util.ParamMap;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class WatchActionHandler implements RefreshablePortfolio.QuoteActions {

    public final QuoteListFragment listFragment;
    public final LoginData loginData;

    public WatchActionHandler(QuoteListFragment fragment, LoginData loginData) {
        this.listFragment = fragment;
        this.loginData = loginData;
    }

    @Override
    public void close() {
        // Only the reference is dropped, so the later null checks skip dismissing it.
        listFragment.bottomSheet = null;
    }

    @Override
    public void onPositionUpdate(LinkItem item) {
        HashMap<String, String> postData = new HashMap<>();
        // The watch id comes from the typeOneItems entry at the fragment's sourceIndex. row_no is
        // the current quote count, so 12 quotes sends "12".
        postData.put("watch_id", loginData.typeOneItems.get(listFragment.sourceIndex).id);
        postData.put("row_no", listFragment.allQuotes.size() + "");
        postData.put("login_token", loginData.userInfo.clientName);
        postData.put("dummyToken", item.type);
        ServerConfig.putInstrumentParams(item, postData);
        WatchlistManager presenter = listFragment.presenter;
        // Read back from the map after putInstrumentParams, so the callback gets whatever value
        // was actually posted.
        String dummyToken = postData.get("dummyToken");
        postData.put("device", "android");
        long startTime = System.currentTimeMillis();
        // The start time and the posted map go to PositionCallback together with the presenter.
        presenter.store.postStringRequest(postData,
                ServerConfig.addMarketWatchTokensUrl,
                new PositionCallback(presenter, startTime, postData, dummyToken));
    }

    @Override
    public void refreshQuote(Scrip data, boolean buy) {
        listFragment.selectedItem = data;
        WatchlistManager presenter = listFragment.presenter;
        LoginData.UserInfo userInfo = loginData.userInfo;
        String clientName = userInfo.clientName;
        // The segment is the text before the first hyphen, so "AB-CD" gives "AB". A clientType
        // with no hyphen is used whole.
        String segment = userInfo.clientType.split("-")[0];
        presenter.placeOrder(data, clientName, buy, segment);
    }

    @Override
    public void openChart(Scrip scrip, JSONArray watchListScrips) {
        if (MainActivityTab.isTablet) {
            ((MainActivityTab) listFragment.context).openChart(scrip, watchListScrips, 4);
        } else {
            ((MainActivity) listFragment.context).openChart(scrip, watchListScrips, 4);
        }
        if (listFragment.bottomSheet != null) {
            listFragment.bottomSheet.dismiss();
        }
        listFragment.adapter.stopProgress();
    }

    @Override
    public void placeOrder(Scrip selectedScrip, JSONArray watchListScrips, boolean buy) {
        // sheetPending is set before the order screen opens.
        listFragment.sheetPending = true;
        if (MainActivityTab.isTablet) {
            ((MainActivityTab) listFragment.context).openOrder(selectedScrip, watchListScrips, false, buy);
        } else {
            ((MainActivity) listFragment.context).openOrder(selectedScrip, watchListScrips, false, buy);
        }
        if (listFragment.bottomSheet != null) {
            listFragment.bottomSheet.dismiss();
        }
        listFragment.adapter.stopProgress();
    }


    /**
     * Same as placeOrder, except that it also switches liveFeed on for the activity's
     * orderFragment right after openOrder. The tag argument is not read.
     */
    @Override
    public void placeOrderWithTag(Scrip selectedScrip, JSONArray watchListScrips, boolean buy, String tag) {
        listFragment.sheetPending = true;
        if (MainActivityTab.isTablet) {
            ((MainActivityTab) listFragment.context).openOrder(selectedScrip, watchListScrips, false, buy);
            ((MainActivityTab) listFragment.context).orderFragment.liveFeed = true;
        } else {
            ((MainActivity) listFragment.context).openOrder(selectedScrip, watchListScrips, false, buy);
            ((MainActivity) listFragment.context).orderFragment.liveFeed = true;
        }

        if (listFragment.bottomSheet != null) {
            listFragment.bottomSheet.dismiss();
        }
        listFragment.adapter.stopProgress();
    }

    @Override
    public void saveLastKey(String optionChainSymbol) {
        listFragment.presenter.loadSymbols(optionChainSymbol);
    }

    @Override
    public void subscribeSymbol(String symbol, String type) {
        WatchlistManager presenter = listFragment.presenter;
        // The parsing flag is set before any work, so repeated calls do nothing while it stays
        // true.
        if (!presenter.parsing) {
            presenter.parsing = true;
            // Read from the local copy when available, otherwise ask the server
            if (presenter.store.isFileDownloaded()) {
                // A successful local parse returns early. An exception falls through to the server
                // request below.
                try {
                    presenter.parseOptionChain(presenter.store.getPrefsHelper().getSymbolContracts(symbol, type));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            HashMap<String, String> params = ParamMap.paramsOf(
                    "symbol", symbol,
                    "type", type
            );
            long startTime = System.currentTimeMillis();
            // The start time and the request params go to RequestCallback with the presenter.
            presenter.store.postJsonObject(params,
                    ServerConfig.getOptionChainNewUrl,
                    new RequestCallback(presenter, startTime, params));
        }
    }

    @Override
    public void registerQuote(Scrip data) {
        String loginToken = loginData.userInfo.clientName;
        WatchlistManager presenter = listFragment.presenter;
        // Same local-first pattern: the security is resolved from local data and selected
        // directly, and the server is asked only if that is unavailable or fails.
        if (presenter.store.isFileDownloaded()) {
            try {
                presenter.store.getPrefsHelper().resolveSecurity(data);
                presenter.view.onItemSelected2(data);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("login_token", loginToken);
        params.put("symbol_token", data.token);
        params.put("exchange", data.exchange);
        params.put("segment", data.segment);
        params.put("device", "android");
        params.put("isin", data.isin);
        params.put("token_type", data.exchange);
        // utype is the other exchange: "BSE" gives "NSE" and any other exchange gives "BSE".
        // token_type simply repeats the exchange.
        params.put("utype", data.exchange.equals("BSE") ? "NSE" : "BSE");

        presenter.store.postJsonObject(params,
                ServerConfig.bsenseChangeUrl,
                new TokenRequestCallback(presenter, data, params));
    }

    @Override
    public void updateTag(String tag, String token) {
        // The tag and token pair is written straight to the local database helper.
        listFragment.presenter.store.getDbHelper().saveDpr(tag, token);
    }

    @Override
    public void setLoading(boolean isBuy, Scrip data) {
        WatchlistManager presenter = listFragment.presenter;
        try {
            String value = data.toString();
            // isBuy picks the SPOT1 or SPOT2 key. A failure here is only logged, and the spots are
            // refreshed anyway.
            Prefs.putString(presenter.store.context, isBuy ? "SPOT1" : "SPOT2", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (MainActivityTab.isTablet) {
            ((MainActivityTab) listFragment.context).refreshSpots();
        } else {
            ((MainActivity) listFragment.context).refreshSpots();
        }
        if (listFragment.bottomSheet != null) {
            listFragment.bottomSheet.dismiss();
        }
        listFragment.adapter.stopProgress();
    }

    @Override
    public int getStatus(String token) {
        WatchlistManager presenter = listFragment.presenter;
        // -1: no match, 0: first spot, 1: second spot, 2: both
        int index = -1;
        String buyJson = presenter.store.getSpotSymbol(true);
        // An empty stored string is skipped before parsing, so an unset spot never matches.
        if (!buyJson.isEmpty() && Scrip.parse(buyJson).token.equals(token)) {
            index = 0;
        }
        String sellJson = presenter.store.getSpotSymbol(false);
        if (!sellJson.isEmpty() && Scrip.parse(sellJson).token.equals(token)) {
            // For example, a token matching both spots moves 0 to 2, while a token matching only
            // the second gives 1.
            index = index == 0 ? 2 : 1;
        }
        return index;
    }

    @Override
    public boolean hasSymbol(String token) {
        WatchlistManager presenter = listFragment.presenter;
        if (presenter.store.isFileDownloaded()) {
            try {
                // A local count above zero means the symbol exists. An exception falls through to
                // the stored FO_JSON list instead.
                return presenter.store.getPrefsHelper().countContractsBySymbol(token) > 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        JSONArray foTokens = null;
        try {
            // Each array element is compared to the token with equals, so ["123","456"] with token
            // "456" returns true. Unparseable JSON is logged and the method returns false.
            foTokens = new JSONArray(Prefs.getString2(presenter.store.context, "FO_JSON"));
            for (int i = 0; i < foTokens.length(); i++) {
                if (foTokens.get(i).equals(token)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isWeekly(String token) {
        WatchlistManager presenter = listFragment.presenter;
        boolean flag = false;
        try {
            // The result is true only when local data is downloaded and isNameMismatched reports
            // true. Missing data or an exception leaves it false.
            if (presenter.store.isFileDownloaded() &&
                    presenter.store.getPrefsHelper().isNameMismatched(token)) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }
}
