/*
 * Drives a security search and watch-list screen: it runs searches against a downloaded local
 * securities store on a background task or against the server, fetches tick sizes, adds watch-list
 * entries, and splits an option-chain reply into futures and per-expiry, per-strike option pairs.
 * Results and loading states flow back through the view field, which the network callbacks check
 * for null before use because a reply can outlive the screen. A cached watch list, read and saved
 * through dataStore under a list key, is kept in step with server adds and deletes by the two
 * static helpers. Those helpers rely on a layout in which row 2 and a later header row each hold a
 * row count at element 2. Search, add and tick-size requests use loading states 0, 1 and 3.
 */
package app.rocket.com.ui.search;

import android.os.AsyncTask;

import app.api.ApiManager;
import app.config.AppFlags;
import app.config.ServerConfig;
import app.model.LinkItem;
import app.model.QuotePair;
import app.network.callback.ResponseCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchlistPresenter implements SearchPresenterMarker {
    /**
     * Injected data layer used for network posts, logging, session data and the cached watch lists
     * read by getSymbol and written by saveSymbol.
     */
    public ApiManager dataStore;
    /**
     * Latest local search task; fetch cancels it before starting another, and a cancelled
     * AsyncTask skips onPostExecute, so a superseded search never reaches the view.
     */
    public LoadFromDbTask loadTask;
    /**
     * Screen callbacks; when null, replies are still logged but nothing is shown.
     */
    public SearchView view;
    /**
     * Cleared at the end of parseResponse whether or not parsing succeeded.
     */
    public boolean loading = false;

    // Inserts a row after the counted section of the cached watchlist, increments that section's
    // count and appends the second row at the end.
    public static void addEntry(WatchlistPresenter presenter, JSONArray eq, JSONArray nse, String watchId) {
        // Holding the presenter's monitor keeps two addEntry calls on one presenter from reading
        // the same stored list and overwriting each other's save.
        synchronized (presenter) {
            try {
                // Unreadable stored text throws and is caught below, leaving the stored list
                // unchanged because saving is the last step.
                JSONArray loadedArray = new JSONArray(presenter.dataStore.getSymbol(watchId));

                // Element 2 of row 2 counts the rows after it, so the second header sits at that
                // count plus 3: with a count of 2, rows 3 and 4 follow and the header is row 5.
                int eqIndex = loadedArray.getJSONArray(2).getInt(2), eqOffset = 3;
                int nseIndex = loadedArray.getJSONArray(eqIndex + eqOffset).getInt(2);
                JSONArray nseArr = loadedArray.getJSONArray(eqIndex + eqOffset);
                // Raises the header's count in place; loadedArray holds this same JSONArray
                // object, so the copy built below carries the new count.
                nseArr.put(2, nseIndex + 1);

                JSONArray newArr = new JSONArray();
                // Once eq is placed, j runs one ahead of i, so every later old row shifts down by
                // one. Example: header at 5 with count 3 puts eq at index 9, and old row 9 moves
                // to 10.
                for (int i = 0, j = 0; i < loadedArray.length(); i++,j++) {
                    if (j == (eqIndex + eqOffset + nseIndex + 1)) {
                        newArr.put(j, eq);
                        j++;
                    }
                    newArr.put(j, loadedArray.getJSONArray(i));
                }
                newArr.put(newArr.length(), nse);
                String modifiedString = newArr.toString();
                presenter.dataStore.saveSymbol(modifiedString, watchId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Decrements the counted section of the cached watchlist and drops the rows matching the given keys.
    public static void removeEntry(WatchlistPresenter presenter, String dataKey, String SCID, String watchId) {
        try {
            // Same layout as addEntry: the header row at eqIndex+3 holds at element 2 the count of
            // section rows that follow it.
            JSONArray loadedArray = new JSONArray(presenter.dataStore.getSymbol(watchId));

            int eqIndex = loadedArray.getJSONArray(2).getInt(2), eqOffset = 3;
            int nseIndex = loadedArray.getJSONArray(eqIndex + eqOffset).getInt(2);

            JSONArray nseArr = loadedArray.getJSONArray(eqIndex + eqOffset);

            JSONArray newArr = new JSONArray();
            int newInd = 0;
            int removed = 0;
            for (int i = 0; i < loadedArray.length(); i++) {
                // A row is dropped only when it lies after the header and is not the row right
                // after the section; a section row then drops if its element 4 equals dataKey, and
                // a later row drops if its element 0 equals SCID. Example: header 5 with count 3
                // checks rows 6 to 8 against dataKey, always keeps row 9, checks rows 10 onward
                // against SCID, and keeps every row up to 5.
                if (!(eqIndex + eqOffset < i
                        && eqIndex + eqOffset + nseIndex + 1 != i
                        && (eqIndex + eqOffset + nseIndex < i || loadedArray.getJSONArray(i).getString(4).equals(dataKey))
                        && (eqIndex + eqOffset + nseIndex + 1 >= i || loadedArray.getJSONArray(i).getString(0).equals(SCID)))) {
                    newArr.put(newInd, loadedArray.getJSONArray(i));
                    newInd++;
                } else if (i <= eqIndex + eqOffset + nseIndex) {
                    removed++;
                }
            }
            // The count drops by the number of section rows the filter removed, including none.
            nseArr.put(2, nseIndex - removed);

            // The count change made after the copy still reaches this text because newArr holds
            // the header row object itself.
            presenter.dataStore.saveSymbol(newArr.toString(), watchId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The injector supplies the data layer; view starts null and must be set before any fetch,
     * since the request methods call it before sending.
     */
    @Inject
    public WatchlistPresenter(ApiManager repo) {
        dataStore = repo;
    }

    /**
     * Type 0 searches use the local store once its file is downloaded; every other type, and type
     * 0 before the download, goes to the server.
     */
    public void fetch(String searchText, int searchType) {
        if (dataStore.isFileDownloaded() && searchType == 0) {
            if (loadTask != null) loadTask.cancel(true);
            loadTask = new LoadFromDbTask(searchText);
            loadTask.execute();
        } else fetchFromApi(searchText, searchType);
    }

    /**
     * Type 0 sends the text as 'term'; other types split it on '<>' into 'symbol' and an optional
     * 'type', so 'ABC<>XYZ' sends symbol ABC and type XYZ, and text without '<>' sends only
     * symbol.
     */
    public final void fetchFromApi(final String searchText, int searchType) {
        HashMap<String, String> params = new HashMap<>();
        if (searchType == 0) {
            params.put("term", searchText);
        } else {
            String[] parts = searchText.split("<>");
            params.put("symbol", parts[0]);
            if (parts.length > 1) {
                params.put("type", parts[1]);
            }
        }
        params.put("device", "android");
        // Signals search state 0 to the view before the request; the callbacks close it with
        // onLoadingState(0).
        view.onEmptyState(0);
        final long startTime = System.currentTimeMillis();
        dataStore.postJsonArray(params,
                (searchType == 0 ? ServerConfig.searchUrl : ServerConfig.getOptionChainUrl), new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Each log records the URL, 1 for a reply or 0 for an error, the start
                        // time, elapsed millis, parameters and reply text.
                        if (AppFlags.enabled )
                            dataStore.logDatedEvent( (searchType == 0 ? ServerConfig.searchUrl : ServerConfig.getOptionChainUrl),1,startTime,System.currentTimeMillis()-startTime,params.toString(),response.toString());

                        if (view == null) return;
                        try {
                            JSONArray items = new JSONArray(response.getString("data"));
                            // A single-element reply may be a logged-off notice shaped as an array
                            // whose element 1 is the message. An ordinary single result is an
                            // object, so getJSONArray throws, the inner catch swallows it and
                            // parsing continues.
                            if (items.length() == 1) {
                                try {
                                    if (items.getJSONArray(0).getString(1).contains("User has been logged ")) {
                                        view.showToast(items.getJSONArray(0).getString(1));
                                        // Returns before onLoadingState(0), leaving the logged-off
                                        // handling to the menu.
                                        view.openMenu(ServerConfig.getOptionChainUrl, response.toString());
                                        return;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            ArrayList<LinkItem> results = new ArrayList<>();
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                JSONObject itemData = item.getJSONObject("data");
                                // Each item needs id, label, type, value and a data object;
                                // getString throws on a missing field, which abandons the whole
                                // list.
                                LinkItem link = new LinkItem(
                                        item.getString("id"),
                                        item.getString("label"),
                                        item.getString("type"),
                                        item.getString("value"),
                                        itemData
                                );
                                // For non-search types an item is kept only if filterResult
                                // accepts its data; search results are all kept.
                                if (searchType != 0 && !filterResult(searchType, itemData)) continue;
                                results.add(link);
                            }
                            view.showResults(results, searchText);
                            if (AppFlags.enabled)
                                view.showToast("From api");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached after success or after a parse failure, so the loading state
                        // ends even when no results were shown.
                        view.onLoadingState(0);
                    }

                    @Override
                    public void onStatus(String response) {
                        // Only logs the status; the view is not touched.
                        try {
                            dataStore.logErrorApi(dataStore.getSessionData().userInfo.clientType,dataStore.getSessionData().userInfo.clientCode, (searchType == 0 ? ServerConfig.searchUrl : ServerConfig.getOptionChainUrl),params.toString(),response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (AppFlags.enabled )
                            dataStore.logDatedEvent( (searchType == 0 ? ServerConfig.searchUrl : ServerConfig.getOptionChainUrl),0,startTime,System.currentTimeMillis()-startTime,params.toString(),message);

                        if (view == null) return;
                        view.onLoadingState(0);
                        if (message.isEmpty()) {
                            view.openSearch();
                        } else {
                            view.showToast(message);
                        }
                    }
                });
    }

    /**
     * Type 1 accepts option and future instruments; any other type accepts only futures. Data
     * without NCNInstrumentName is rejected, as is data that throws while being read. Membership
     * is a substring test on the '<>'-joined text, so a name that is part of it, such as 'STK',
     * also matches.
     */
    private boolean filterResult(int searchType, JSONObject data) {
        try {
            if (searchType != 1 || !data.has("NCNInstrumentName")
                    || !("OPTIDX<>OPTSTK<>OPTCUR<>OPTCOM").contains(data.getString("NCNInstrumentName"))) {
                if (!data.has("NCNInstrumentName")) {
                    return false;
                } else {
                    return ("FUTIDX<>FUTSTK<>FUTCUR<>FUTCOM").contains(data.getString("NCNInstrumentName"));
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns an empty string for a missing key, so the local search keeps items with absent
     * fields instead of throwing as the server path's getString does.
     */
    public String optString(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.has(key) ? jsonObject.getString(key) : "";
    }

    public void fetchByKey(final String queryString) {
        // With the local file present the tick size comes from stored preferences and the method
        // returns; if that read throws, it falls through to the server request.
        if (dataStore.isFileDownloaded()) {
            try {
                String tickSize = dataStore.getPrefsHelper().getTickSize(queryString);
                view.onOrderResult(tickSize, queryString);
                view.onLoadingState(3);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("SecurityKey", queryString);
        params.put("device", "android");
        // State 3 is shown here and closed by onLoadingState(3) in both the error and reply
        // callbacks.
        view.onEmptyState(3);
        final long startTime = System.currentTimeMillis();
        dataStore.postStringRequest(params, ServerConfig.getTickSizeUrl, new ResponseCallback() {
            @Override
            public void onError(String message) {
                if (AppFlags.enabled)
                    dataStore.logDatedEvent(ServerConfig.getTickSizeUrl, 0, startTime, System.currentTimeMillis() - startTime, params.toString(), message);
                if (view == null) return;
                view.onLoadingState(3);
                view.showToast(message);
            }

            @Override
            public void onStatus(String message) {
                try {
                    dataStore.logErrorApi(dataStore.getSessionData().userInfo.clientType, dataStore.getSessionData().userInfo.clientCode, ServerConfig.getTickSizeUrl, params.toString(), message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                if (AppFlags.enabled)
                    dataStore.logDatedEvent(ServerConfig.getTickSizeUrl, 1, startTime, System.currentTimeMillis() - startTime, params.toString(), response.toString());
                if (view == null) return;
                try {
                    // The reply's data string goes to the view unchanged as the tick size.
                    String tickSize = response.getString("data");
                    view.onOrderResult(tickSize, queryString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                view.onLoadingState(3);
            }
        });
    }

    /**
     * params must carry 'watch_id' for the cache update and 'dummyToken', which is passed back in
     * the list event; 'device' is added in place, so the caller's map changes.
     */
    public void addToWatch(HashMap<String, String> params) {
        view.onEmptyState(1);
        final String value = params.get("dummyToken");
        params.put("device", "android");
        final long startTime = System.currentTimeMillis();
        dataStore.postStringRequest(params, ServerConfig.addMarketWatchTokensUrl, new ResponseCallback() {
            @Override
            public void onError(String message) {
                if (AppFlags.enabled )
                    dataStore.logDatedEvent(ServerConfig.addMarketWatchTokensUrl,0,startTime,System.currentTimeMillis()-startTime,params.toString(),message);
                if (view == null) return;
                view.onLoadingState(1);
                if(message.isEmpty()){
                    view.openSearch();
                }else {
                    view.showToast(message);
                }
            }

            @Override
            public void onStatus(String message) {
                try {
                    dataStore.logErrorApi(dataStore.getSessionData().userInfo.clientType,dataStore.getSessionData().userInfo.clientCode, ServerConfig.addMarketWatchTokensUrl,params.toString(),message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                if (AppFlags.enabled )
                    dataStore.logDatedEvent(ServerConfig.addMarketWatchTokensUrl,1,startTime,System.currentTimeMillis()-startTime,params.toString(),response.toString());
                try {
                    // Logs only the part of the client code before the first '-'.
                    dataStore.logApiCall(dataStore.getSessionData().userInfo.clientCode.split("-")[0],startTime,System.currentTimeMillis()-startTime,ServerConfig.addMarketWatchTokensUrl, params.toString(),"Success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String message;
                try {
                    message = response.getString("data");
                    // Any data starting with '0|' counts as success here, unlike the delete reply,
                    // which needs one exact string.
                    if (message.startsWith("0|")) {
                        try {
                            // Fields 1 and 3 of the '~' split are each split on '|' into a
                            // JSONArray of strings: '0|r~a|b~x~c|d' gives equity [a, b], inserted
                            // after the section, and nse [c, d], appended at the end.
                            String[] tokens = message.split("~");
                            JSONArray equity = new JSONArray(Arrays.asList(tokens[1].split("\\|")));
                            JSONArray nse = new JSONArray(Arrays.asList(tokens[3].split("\\|")));
                            addEntry(WatchlistPresenter.this, equity, nse, params.get("watch_id"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (view == null) return;
                            view.onLoadingState(1);
                            view.onListEvent(0, value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (view == null) return;
                        view.onLoadingState(1);
                        // Keeps the second '|'-separated field as the message shown to the user.
                        message = message.split("\\|")[1];
                        if (message.contains("User has been logged off")) {
                            view.openMenu(ServerConfig.addMarketWatchTokensUrl, message);
                            return;
                        }
                        view.showToast(message);
                        // -1 signals a failed add for the dummy token, the same code the delete
                        // path uses when a delete fails.
                        view.onListEvent(-1, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs the local securities search off the main thread and delivers the result on it; being
     * inner, it uses the presenter's dataStore, view and fetchFromApi.
     */
    public class LoadFromDbTask extends AsyncTask<Void, Void, ArrayList<LinkItem>> {
        public String term;

        public LoadFromDbTask(String term) {
            this.term = term;
        }

        @Override
        protected ArrayList<LinkItem> doInBackground(Void... voids) {
            ArrayList<LinkItem> results;
            try {
                JSONArray items = dataStore.getPrefsHelper().searchSecurities(term);
                results = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONObject itemData = item.getJSONObject("data");
                    results.add(new LinkItem(
                            optString(item, "id"),
                            optString(item, "label"),
                            optString(item, "type"),
                            optString(item, "value"),
                            itemData
                    ));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // null marks failure, which onPostExecute turns into a server search; a successful
                // search with no matches returns an empty list and is shown as is.
                results = null;
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<LinkItem> results) {
            super.onPostExecute(results);
            if (view == null) return;
            if (results != null) {
                view.showResults(results, term);
                if (AppFlags.enabled)
                    view.showToast("From db");
                view.onLoadingState(0);
            } else {
                // Falls back to a type 0 server search with the same term.
                fetchFromApi(term, 0);
            }
        }
    }

    /**
     * Expects 'expiry' (a list of dates), 'SCID' and 'res'; each item in 'res' is routed by its
     * type to the field names that hold its expiry, strike and option side.
     */
    public final void parseResponse(JSONObject response) {
        try {
            HashMap<String, HashMap<String, QuotePair>> options = new HashMap<>();
            ArrayList<LinkItem> futures = new ArrayList<>();
            ArrayList<String> dates = new ArrayList<>();
            JSONArray exp_list = response.getJSONArray("expiry");
            for (int i = 0; i < exp_list.length(); i++) {
                // Every listed expiry gets an empty strike map up front so options.get(expiry)
                // finds a group; a non-future item with an unlisted expiry gets null, throws, and
                // the catch abandons the parse without calling updateGroups.
                options.put(exp_list.getString(i), new HashMap<>());
                dates.add(exp_list.getString(i));
            }
            String parentSCID = response.getString("SCID");

            JSONArray jsonArray = response.getJSONArray("res");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                String expiry = "", strikePrice = "", type = "NCNOptionType", optionGroup = "";

                // EQ items with BSCScripCode '-1' are grouped by exact name match; other EQ items
                // and the BSEDER, BSECOM and BSECUR branches set no group, so they always land in
                // the options map.
                if ((item.getString("type").equals("EQ"))
                        && (item.getJSONObject("data").getString("BSCScripCode").equals("-1"))) {
                    expiry = item.getJSONObject("data").getString("DisplayExpiryDate");
                    strikePrice = item.getJSONObject("data").getString("NCNStrikePrice");
                    type = "NCNOptionType";
                    if (item.getJSONObject("data").getString("NCNInstrumentName").equals("OPTIDX")
                            || item.getJSONObject("data").getString("NCNInstrumentName").equals("OPTSTK")
                            || item.getJSONObject("data").getString("NCNInstrumentName").equals("OPTCUR")
                            || item.getJSONObject("data").getString("NCNInstrumentName").equals("OPTCOM"))
                        optionGroup = "option";
                    else if (item.getJSONObject("data").getString("NCNInstrumentName").equals("FUTIDX")
                            || item.getJSONObject("data").getString("NCNInstrumentName").equals("FUTSTK")
                            || item.getJSONObject("data").getString("NCNInstrumentName").equals("FUTCUR")
                            || item.getJSONObject("data").getString("NCNInstrumentName").equals("FUTCOM"))
                        optionGroup = "future";
                } else if (item.getString("type").equals("EQ")) {
                    expiry = item.getJSONObject("data").getString("DisplayExpiryDate");
                    strikePrice = item.getJSONObject("data").getString("NCNStrikePrice");
                    type = "NCNOptionType";
                } else if (item.getString("type").equals("BSEDER")) {
                    expiry = item.getJSONObject("data").getString("BCNDisplayExpiryDate");
                    strikePrice = item.getJSONObject("data").getString("BCNStrikePrice");
                    type = "BCNOptionStyle";
                } else if (item.getString("type").equals("NSEDER")) {
                    expiry = item.getJSONObject("data").getString("DisplayExpiryDate");
                    strikePrice = item.getJSONObject("data").getString("NCNStrikePrice");
                    type = "NCNOptionType";
                    // These branches test the instrument name by substring of the joined list
                    // instead of exact equality.
                    if ("OPTIDX<>OPTSTK<>OPTCUR<>OPTCOM".contains(item.getJSONObject("data").getString("NCNInstrumentName")))
                        optionGroup = "option";
                    else if ("FUTIDX<>FUTSTK<>FUTCUR<>FUTCOM".contains(item.getJSONObject("data").getString("NCNInstrumentName")))
                        optionGroup = "future";
                } else if (item.getString("type").equals("BSECOM")) {
                    expiry = item.getJSONObject("data").getString("BCCDisplayExpiryDate");
                    strikePrice = item.getJSONObject("data").getString("BCCStrikePrice");
                    type = "BCCOptionType";
                } else if (item.getString("type").equals("BSECUR")) {
                    expiry = item.getJSONObject("data").getString("NTACCDisplayExpiryDate");
                    strikePrice = item.getJSONObject("data").getString("NTACCStrikePrice");
                    type = "NTACCOptionStyle";
                } else if (item.getString("type").equals("NSECUR")) {
                    expiry = item.getJSONObject("data").getString("NCCDISPLAYEXPIRYDATE");
                    strikePrice = item.getJSONObject("data").getString("NCCSTRIKEPRICE");
                    type = "NCCOPTIONTYPE";
                    if ("OPTIDX<>OPTSTK<>OPTCUR<>OPTCOM".contains(item.getJSONObject("data").getString("NCCINSTRUMENT")))
                        optionGroup = "option";
                    else if ("FUTIDX<>FUTSTK<>FUTCUR<>FUTCOM".contains(item.getJSONObject("data").getString("NCCINSTRUMENT")))
                        optionGroup = "future";
                } else if (item.getString("type").equals("MCXCOM")) {
                    expiry = item.getJSONObject("data").getString("MCDisplayExpiryDate");
                    strikePrice = item.getJSONObject("data").getString("MCStrikePrice");
                    type = "MCOptionType";
                    if ("OPTIDX<>OPTSTK<>OPTCUR<>OPTCOM".contains(item.getJSONObject("data").getString("MCInstrumentName")))
                        optionGroup = "option";
                    else if ("FUTIDX<>FUTSTK<>FUTCUR<>FUTCOM".contains(item.getJSONObject("data").getString("MCInstrumentName")))
                        optionGroup = "future";
                }
                LinkItem linkItem = new LinkItem(item.getString("id"), item.getString("label"), item.getString("type"), item.getString("value"), item.getJSONObject("data"));
                // Futures keep their expiry only in this tag, since they are not keyed by date.
                linkItem.tag = expiry;
                // Items of unlisted types reach here with empty expiry and strike and read their
                // side from 'NCNOptionType'.
                if (optionGroup.equals("future")) {
                    futures.add(linkItem);
                } else {
                    HashMap<String, QuotePair> group = options.get(expiry);
                    if (!group.containsKey(strikePrice)) group.put(strikePrice, new QuotePair());
                    // 'CE' fills bidDepth and any other side value fills askDepth; a later item
                    // with the same expiry, strike and side replaces the earlier one. Example: a
                    // BSEDER item with BCNOptionStyle 'CE', expiry E1 and strike 100 becomes
                    // options[E1][100].bidDepth.
                    if (item.getJSONObject("data").getString(type).equals("CE"))
                        group.get(strikePrice).bidDepth = linkItem;
                    else group.get(strikePrice).askDepth = linkItem;
                }
            }

            // Passes the futures list, the expiry-to-strike map, the dates in reply order and the
            // reply's SCID to the view.
            view.updateGroups(futures, options, dates, parentSCID);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so a failed parse also clears the flag.
        loading = false;
    }
}
