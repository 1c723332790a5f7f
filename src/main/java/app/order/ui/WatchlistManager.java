/*
 * Loads, parses and caches market-watch data for a screen and reports the results through the
 * ResultCallback held in view. A watchlist arrives as one JSON array string, cached per watch id
 * through the ApiManager. parseWatchList, updateEntries, insertEntry and removeEntry all find the
 * same block in that string: a header row at index array[2][2] + 3 whose field 2 holds a count z,
 * then z scrip rows, then one more row, then z record rows. loadSymbols, loadWatch, reorderRows
 * and placeOrder each log timing through logDatedEvent when AppFlags.enabled is set, and report
 * status replies through logErrorApi. The class also parses option-chain responses and stores a
 * view-type preference.
 */
package app.order.ui;

import app.api.ApiManager;
import app.api.Prefs;
import app.config.AppFlags;
import app.config.ServerConfig;
import app.model.FiveStringRecord;
import app.model.LinkItem;
import app.model.QuotePair;
import app.model.Scrip;
import app.network.callback.ResponseCallback;
import app.util.ParamMap;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchlistManager implements RowMarker {

    /**
     * Shared data layer: it posts requests, holds the session data and context, and reads and
     * writes the cached watchlist strings.
     */
    public ApiManager store;
    /**
     * Not assigned in this class; several response callbacks return early when it is null, while
     * parseWatchList and the cache path of loadSymbols call it without that check.
     */
    public ResultCallback view;
    /**
     * Cleared at the end of parseOptionChain whatever the outcome; nothing in this class sets it
     * to true.
     */
    public boolean parsing = false;

    @Inject
    public WatchlistManager(ApiManager s) {
        this.store = s;
    }

    /**
     * Gets the tick-size data for one security key and hands it to view.onOrderResult, followed by
     * view.refresh. When the local file is downloaded it reads the data from the prefs helper and
     * returns without a request; if that read throws, it falls through to the network request
     * instead.
     */
    public void loadSymbols(final String secKey) {
        if (store.isFileDownloaded()) {
            try {
                String data = store.getPrefsHelper().getTickSize(secKey);
                view.onOrderResult(data, secKey);
                view.refresh();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final HashMap<String, String> params = ParamMap.paramsOf(
                "SecurityKey",
                secKey, "device", "android");
        // Signals the view before the request starts; this happens only on the network path, never
        // on the cache path above.
        view.onSymbolAdded();
        // Captured by the callbacks so each log entry carries the milliseconds elapsed since just
        // before the request was posted.
        final long startTime = System.currentTimeMillis();
        store.postStringRequest(params, ServerConfig.getTickSizeUrl, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (AppFlags.enabled) {
                    // Status 1 marks a success entry here and 0 an error entry in onError; both
                    // carry the elapsed time, the parameters and the reply.
                    store.logDatedEvent(ServerConfig.getTickSizeUrl, 1, startTime, System.currentTimeMillis() - startTime, params.toString(), response.toString());
                }
                if (view == null) {
                    return;
                }
                try {
                    view.onOrderResult(response.getString("data"), secKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Refresh runs even when reading the data field failed, so every response that
                // reaches this point updates the view.
                view.refresh();
            }

            @Override
            public void onError(String message) {
                if (AppFlags.enabled) {
                    store.logDatedEvent(ServerConfig.getTickSizeUrl, 0, startTime, System.currentTimeMillis() - startTime, params.toString(), message);
                }
                if (view == null) {
                    return;
                }
                // The view is refreshed first and the error message shown after it.
                view.refresh();
                view.showMessage(message);
            }

            @Override
            public void onStatus(String status) {
                try {
                    // Status replies are only logged, with the client code passed twice; the view
                    // is not told.
                    store.logErrorApi(store.getSessionData().userInfo.clientCode, store.getSessionData().userInfo.clientCode, ServerConfig.getTickSizeUrl, params.toString(), status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Shows a watchlist, taking it from the cache unless isRefresh is set. A usable cached string
     * is parsed and shown and no request is made. Otherwise the user id, login token and watch id
     * are posted and the reply is parsed and cached.
     */
    public void loadWatch(final String watchId, String userId, String loginToken, final boolean isVisibleStrategy, final boolean isRefresh) {
        if (!isRefresh) {
            // parseWatchList returns true for any non-empty string that is not a logged-off reply,
            // so only an empty cache or a logged-off entry goes on to the request; on this path
            // the view flag is isVisibleStrategy.
            if (parseWatchList(store.getSymbol(watchId), isVisibleStrategy)) {
                return;
            }
        }
        // paramsOf builds the first two pairs and the rest are added to the same map, which the
        // callbacks also log.
        final HashMap<String, String> params = ParamMap.paramsOf("watch_usid", userId, "login_token", loginToken);
        params.put("watch_id", watchId);
        params.put("device", "android");

        final long startTime = System.currentTimeMillis();
        store.postJsonArray(params, ServerConfig.listMarketWatchUrl, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (AppFlags.enabled) {
                        store.logDatedEvent(ServerConfig.listMarketWatchUrl, 1, startTime, System.currentTimeMillis() - startTime, params.toString(), response.toString());
                    }
                    // The client code is cut at the first hyphen, so "AB1-X" is logged as "AB1";
                    // if this or any other step throws, the rest of the block, parsing included,
                    // is skipped.
                    store.logApiCall(store.getSessionData().userInfo.clientCode.split("-")[0],
                            startTime, System.currentTimeMillis() - startTime, ServerConfig.listMarketWatchUrl, params.toString(), "Success");
                    // The reply is cached only when parseWatchList returns true; on this path the
                    // view flag is isRefresh, not isVisibleStrategy.
                    if (parseWatchList(response.getString("data"), isRefresh)) {
                        store.saveSymbol(response.getString("data"), watchId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {
                if (AppFlags.enabled) {
                    store.logDatedEvent(ServerConfig.listMarketWatchUrl, 0, startTime, System.currentTimeMillis() - startTime, params.toString(), message);
                }
                if (view == null) {
                    return;
                }
                // An empty message only hides the progress indicator; a non-empty one is shown
                // instead.
                if (message.isEmpty())
                    view.hideProgress();
                else view.showMessage(message);
            }

            @Override
            public void onStatus(String status) {
                try {
                    store.logErrorApi(store.getSessionData().userInfo.clientCode,
                            store.getSessionData().userInfo.clientCode, ServerConfig.listMarketWatchUrl, params.toString(), status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Turns a cached or fetched watchlist string into Scrip objects and passes them to
     * view.showWatchList. Returns false for an empty string or a one-row logged-off reply.
     * Otherwise it returns true, even when a JSONException cut parsing short, and then the scrips
     * built so far are shown.
     */
    public final boolean parseWatchList(String json, boolean shouldNotifyView) {
        JSONArray entry;
        if (!json.isEmpty()) {
            final ArrayList<Scrip> list = new ArrayList<>();
            int i, j, symbolStart;
            FiveStringRecord record = null;
            try {
                entry = new JSONArray(json);
                // A one-element array is checked for logged-off text in field 1 of its first row;
                // the message, and a dialog carrying the raw string, go to the view.
                if (entry.length() == 1) {
                    if (entry.getJSONArray(0).getString(1).contains("User has been logged ")) {
                        view.showMessage(entry.getJSONArray(0).getString(1));
                        view.showDialog(ServerConfig.listMarketWatchUrl, json);
                        return false;
                    }
                }
                try {
                    // Example: if entry[2][2] is 5, the header is row 8; if row 8 field 2 is 3,
                    // the scrip rows are 9 to 11, row 12 is passed over and the record rows start
                    // at 13.
                    symbolStart = entry.getJSONArray(2).getInt(2) + 3;
                    int linkEnd = entry.getJSONArray(symbolStart).getInt(2);
                    int linkEndIndex = symbolStart + linkEnd;
                    int indCharBegin = linkEndIndex + 2;
                    // j only counts the z passes of the loop, one per record row; the record row
                    // index advances separately in indCharBegin.
                    j = symbolStart + 1;

                    while (j <= linkEndIndex) {
                        JSONArray quoteRow = entry.getJSONArray(indCharBegin);
                        record = new FiveStringRecord(quoteRow.getString(0), quoteRow.getString(1), quoteRow.getString(2),
                                quoteRow.getString(3), quoteRow.getString(4));

                        // Each record is checked against every scrip row by comparing scrip field
                        // 4 with record.value; the first match wins, and a record with no match
                        // adds no Scrip, so the list can be shorter than z.
                        for (i = symbolStart + 1; i <= linkEndIndex; i++) {
                            JSONArray scripRow = entry.getJSONArray(i);
                            if (scripRow.getString(4).equals(record.value)) {
                                // pad the row so that index 76 exists
                                for (int t = scripRow.length(); t <= 76; t++) {
                                    scripRow.put(t, "");
                                }
                                // Fields 58 to 64 of the row are not passed to the constructor;
                                // index 76 is the last field read.
                                Scrip s = new Scrip(scripRow.getString(0), scripRow.getString(1), scripRow.getString(2),
                                        scripRow.getString(3), scripRow.getString(4), scripRow.getString(5),
                                        scripRow.getString(6), scripRow.getString(7), scripRow.getString(8),
                                        scripRow.getString(9), scripRow.getString(10), scripRow.getString(11),
                                        scripRow.getString(12), scripRow.getString(13), scripRow.getString(14),
                                        scripRow.getString(15), scripRow.getString(16), scripRow.getString(17),
                                        scripRow.getString(18), scripRow.getString(19), scripRow.getString(20),
                                        scripRow.getString(21), scripRow.getString(22), scripRow.getString(23),
                                        scripRow.getString(24), scripRow.getString(25), scripRow.getString(26),
                                        scripRow.getString(27), scripRow.getString(28), scripRow.getString(29),
                                        scripRow.getString(30), scripRow.getString(31), scripRow.getString(32),
                                        scripRow.getString(33), scripRow.getString(34), scripRow.getString(35),
                                        scripRow.getString(36), scripRow.getString(37), scripRow.getString(38),
                                        scripRow.getString(39), scripRow.getString(40), scripRow.getString(41),
                                        scripRow.getString(42), scripRow.getString(43), scripRow.getString(44),
                                        scripRow.getString(45), scripRow.getString(46), scripRow.getString(47),
                                        scripRow.getString(48), scripRow.getString(49), scripRow.getString(50),
                                        scripRow.getString(51), scripRow.getString(52), scripRow.getString(53),
                                        scripRow.getString(54), scripRow.getString(55), scripRow.getString(56),
                                        scripRow.getString(57), scripRow.getString(65), scripRow.getString(66),
                                        scripRow.getString(67), scripRow.getString(68), scripRow.getString(69),
                                        scripRow.getString(70), scripRow.getString(71), scripRow.getString(72),
                                        scripRow.getString(73), scripRow.getString(74), scripRow.getString(75),
                                        scripRow.getString(76));
                                // The matched record stays attached to the scrip; reorderRows
                                // later reads its code and status.
                                s.record = record;
                                list.add(s);
                                break;
                            }
                        }

                        indCharBegin++;
                        j++;
                    }
                    // Display names are filled in only when the local file is present; a failure
                    // there still leaves the list to be shown.
                    if (store.isFileDownloaded()) {
                        try {
                            store.getPrefsHelper().loadDisplayNames(list);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            view.showWatchList(list, shouldNotifyView);
            return true;
        }
        return false;
    }

    /**
     * Sends the new row order of a watchlist to the server and, when the reply is the exact
     * success text, writes the same order into the cached array. The order travels as one query
     * string in which row k of scrips becomes the fields MWTIDk, MWTRowNok and MWTROWSTATEk.
     */
    public void reorderRows(ArrayList<Scrip> scrips, Scrip marker, int markerPos, String watchId, String sessionKey) {
        try {
            FiveStringRecord record;
            String res;
            // For two scrips the string reads
            // ?MWID=<id>&rowcount=2&MWROWSTATE=1&MWTID0=<code>&MWTRowNo0=0&MWTROWSTATE0=<status>&MWTID1=<code>&MWTRowNo1=1&MWTROWSTATE1=<status>,
            // followed by the session key and fixed flags.
            res = "?MWID=" + watchId;
            res += "&rowcount=" + scrips.size();
            res += "&MWROWSTATE=" + 1;
            int loopSize = 0;
            for (int i = 0; i < scrips.size(); i++) {
                // Every scrip needs a record; a null one throws here, the outer catch prints it
                // and no request is sent.
                record = scrips.get(i).record;
                res += "&MWTID" + loopSize + "=" + record.code;
                res += "&MWTRowNo" + loopSize + "=" + loopSize;
                res += "&MWTROWSTATE" + loopSize + "=" + record.status;
                loopSize++;
            }
            res += "&SessionKey=" + sessionKey + "&Thick%20Client=Y&compressed=N";

            // The whole string is URL-encoded as UTF-8 and sent as the single reorder_data
            // parameter of a GET request.
            final String url = ServerConfig.reorderSaveUrl + "&reorder_data=" + URLEncoder.encode(res, "utf-8");
            final long startTime = System.currentTimeMillis();

            store.getRequest(url, new ResponseCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    if (AppFlags.enabled) {
                        store.logDatedEvent(ServerConfig.reorderSaveUrl, 1, startTime, System.currentTimeMillis() - startTime, url, response.toString());
                    }

                    try {
                        store.logApiCall(store.getSessionData().userInfo.clientCode.split("-")[0], startTime, System.currentTimeMillis() - startTime,
                                url, "", "Success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Any other reply text leaves the cache in its old order; the view is not
                        // told in either case.
                        if (response.getString("data").equals("0|Record Updated Successfully"))
                            updateEntries(WatchlistManager.this, scrips, watchId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String message) {
                    // Errors are only logged, and only when the flag is on; the view is not told.
                    if (AppFlags.enabled) {
                        store.logDatedEvent(ServerConfig.reorderSaveUrl, 0, startTime, System.currentTimeMillis() - startTime, url, message);
                    }
                }

                @Override
                public void onStatus(String status) {
                    try {
                        store.logErrorApi(store.getSessionData().userInfo.clientCode,
                                store.getSessionData().userInfo.clientCode, ServerConfig.reorderSaveUrl, url, status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the cached watchlist so its scrip rows and record rows follow the order of scrips,
     * using the same layout as parseWatchList. List position j overwrites scrip row startIndex+1+j
     * and record row endIndex+2+j. The loop stops when either the count or the list runs out, and
     * any further rows keep their old contents. If the cache cannot be parsed, nothing is saved.
     */
    public static void updateEntries(WatchlistManager w, ArrayList<Scrip> scrips, String watchId) {
        JSONArray array;
        try {
            array = new JSONArray(w.store.getSymbol(watchId));
            int startIndex = array.getJSONArray(2).getInt(2) + 3, count, i, endIndex;
            count = array.getJSONArray(startIndex).getInt(2);
            int indCharBegin;
            endIndex = startIndex + count;
            indCharBegin = endIndex + 2;
            i = startIndex + 1;
            // Example: a header at row 8 with count 3 and a list of two scrips writes rows 9 and
            // 10 and records 13 and 14; rows 11 and 15 keep what they held.
            for (int j = 0; i <= endIndex && j < scrips.size(); i++, j++, indCharBegin++) {
                array.put(i, scrips.get(j).toJsonArray());
                array.put(indCharBegin, scrips.get(j).record.toJsonArray());
            }
            w.store.saveSymbol(array.toString(), watchId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts an option-chain response into a futures list and, for each expiry and strike, a
     * QuotePair holding the CE leg in bidDepth and any other leg in askDepth. It then passes all
     * of it to view.updateGroups, together with the expiry list in response order and the SCID
     * value. Each entry's type picks which fields give its expiry, strike and option type. An
     * exception ends the parse before updateGroups, for example when map.get returns null for an
     * expiry not in the list.
     */
    public final void parseOptionChain(JSONObject response) {
        try {
            HashMap<String, HashMap<String, QuotePair>> map = new HashMap<>();
            ArrayList<LinkItem> futures = new ArrayList<>();
            ArrayList<String> groups = new ArrayList<>();
            JSONArray jsonArray = response.getJSONArray("expiry");
            // Every listed expiry gets an empty strike map up front; only these keys can take
            // options below.
            for (int i = 0; i < jsonArray.length(); i++) {
                map.put(jsonArray.getString(i), new HashMap<>());
                groups.add(jsonArray.getString(i));
            }
            String masterSeg = response.getString("SCID");
            JSONArray res = response.getJSONArray("res");
            JSONObject obj;
            String type, expiry = "", strikePrice = "";
            for (int i = 0; i < res.length(); i++) {
                obj = res.getJSONObject(i);
                // This is the default option-type field. NSECUR, MCXCOM and the BSE segments read it
                // under their own names.
                String optType = "NCNOptionType";
                type = "";
                // Only EQ entries whose BSCScripCode is -1 are checked for futures; all other EQ
                // entries are filed as options.
                if (obj.getString("type").equals("EQ") && obj.getJSONObject("data").getString("BSCScripCode").equals("-1")) {
                    expiry = obj.getJSONObject("data").getString("DisplayExpiryDate");
                    strikePrice = obj.getJSONObject("data").getString("NCNStrikePrice");
                    if (obj.getJSONObject("data").getString("NCNInstrumentName").equals("OPTIDX")
                            || obj.getJSONObject("data").getString("NCNInstrumentName").equals("OPTSTK")
                            || obj.getJSONObject("data").getString("NCNInstrumentName").equals("OPTCUR")
                            || obj.getJSONObject("data").getString("NCNInstrumentName").equals("OPTCOM")) {
                        //add in option
                    } else if (obj.getJSONObject("data").getString("NCNInstrumentName").equals("FUTIDX")
                            || obj.getJSONObject("data").getString("NCNInstrumentName").equals("FUTSTK")
                            || obj.getJSONObject("data").getString("NCNInstrumentName").equals("FUTCUR")
                            || obj.getJSONObject("data").getString("NCNInstrumentName").equals("FUTCOM")) {
                        type = "future";
                        //add in futures
                    }
                } else if (obj.getString("type").equals("EQ")) {
                    expiry = obj.getJSONObject("data").getString("DisplayExpiryDate");
                    strikePrice = obj.getJSONObject("data").getString("NCNStrikePrice");
                } else if (obj.getString("type").equals("BSEDER")) {
                    expiry = obj.getJSONObject("data").getString("BCNDisplayExpiryDate");
                    strikePrice = obj.getJSONObject("data").getString("BCNStrikePrice");
                    optType = "BCNOptionStyle";
                } else if (obj.getString("type").equals("NSEDER")) {
                    expiry = obj.getJSONObject("data").getString("DisplayExpiryDate");
                    strikePrice = obj.getJSONObject("data").getString("NCNStrikePrice");
                    // contains tests for a substring of the joined names, so each of the four
                    // instrument names matches.
                    if ("OPTIDX<>OPTSTK<>OPTCUR<>OPTCOM".contains(obj.getJSONObject("data").getString("NCNInstrumentName"))) {
                        //add in option
                    } else if ("FUTIDX<>FUTSTK<>FUTCUR<>FUTCOM".contains(obj.getJSONObject("data").getString("NCNInstrumentName"))) {
                        type = "future";
                        //add in futures
                    }
                } else if (obj.getString("type").equals("BSECOM")) {
                    expiry = obj.getJSONObject("data").getString("BCCDisplayExpiryDate");
                    strikePrice = obj.getJSONObject("data").getString("BCCStrikePrice");
                    optType = "BCCOptionType";
                } else if (obj.getString("type").equals("BSECUR")) {
                    expiry = obj.getJSONObject("data").getString("NTACCDisplayExpiryDate");
                    strikePrice = obj.getJSONObject("data").getString("NTACCStrikePrice");
                    optType = "NTACCOptionStyle";
                } else if (obj.getString("type").equals("NSECUR")) {
                    expiry = obj.getJSONObject("data").getString("NCCDISPLAYEXPIRYDATE");
                    strikePrice = obj.getJSONObject("data").getString("NCCSTRIKEPRICE");
                    optType = "NCCOPTIONTYPE";
                    if ("OPTIDX<>OPTSTK<>OPTCUR<>OPTCOM".contains(obj.getJSONObject("data").getString("NCCINSTRUMENT"))) {
                        //add in option
                    } else if ("FUTIDX<>FUTSTK<>FUTCUR<>FUTCOM".contains(obj.getJSONObject("data").getString("NCCINSTRUMENT"))) {
                        type = "future";
                        //add in futures
                    }
                } else if (obj.getString("type").equals("MCXCOM")) {
                    expiry = obj.getJSONObject("data").getString("MCDisplayExpiryDate");
                    strikePrice = obj.getJSONObject("data").getString("MCStrikePrice");
                    optType = "MCOptionType";
                    if ("OPTIDX<>OPTSTK<>OPTCUR<>OPTCOM".contains(obj.getJSONObject("data").getString("MCInstrumentName"))) {
                        //add in option
                    } else if ("FUTIDX<>FUTSTK<>FUTCUR<>FUTCOM".contains(obj.getJSONObject("data").getString("MCInstrumentName"))) {
                        type = "future";
                        //add in futures
                    }
                } else {
                    // Other types use empty expiry and strike keys; unless the expiry list holds
                    // an empty string, map.get returns null and the parse stops.
                    strikePrice = "";
                    expiry = "";
                }
                LinkItem item = new LinkItem(obj.getString("id"), obj.getString("label"),
                        obj.getString("type"), obj.getString("value"), obj.getJSONObject("data"));
                // Every item keeps its expiry in tag, futures included.
                item.tag = expiry;
                if (type.equals("future")) {
                    futures.add(item);
                } else {
                    HashMap<String, QuotePair> subMap = map.get(expiry);
                    // The first entry at a strike creates its QuotePair and later entries reuse
                    // it, so a second entry of the same option type replaces the first.
                    if (!subMap.containsKey(strikePrice)) {
                        subMap.put(strikePrice, new QuotePair());
                    }
                    if (obj.getJSONObject("data").getString(optType).equals("CE")) {
                        subMap.get(strikePrice).bidDepth = item;
                    } else subMap.get(strikePrice).askDepth = item;
                }
            }
            view.updateGroups(futures, map, groups, masterSeg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        parsing = false;
    }

    /**
     * Requests quote data for one scrip, from mbpUrl when isModify is true and from mbp1Url
     * otherwise, and passes two parts of the reply to view.updateQuotes. The same URL choice is
     * repeated in each log call.
     */
    public void placeOrder(final Scrip scrip, final String loginToken, final boolean isModify, final String ID) {
        final HashMap<String, String> map = new HashMap<>();
        map.put("login_token", loginToken);
        map.put("symbol_token", scrip.token);
        map.put("exchange", scrip.exchange);
        map.put("segment", scrip.segment);
        map.put("device", "android");

        final long startTime = System.currentTimeMillis();
        store.postJsonArray(map, isModify ? ServerConfig.mbpUrl : ServerConfig.mbp1Url, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (AppFlags.enabled) {
                    store.logDatedEvent(isModify ? ServerConfig.mbpUrl : ServerConfig.mbp1Url, 1, startTime, System.currentTimeMillis() - startTime, map.toString(), response.toString());
                }
                try {
                    store.logApiCall(store.getSessionData().userInfo.clientCode.split("-")[0], startTime,
                            System.currentTimeMillis() - startTime, isModify ? ServerConfig.mbpUrl : ServerConfig.mbp1Url, map.toString(), "Success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (view == null) {
                    return;
                }
                try {
                    // Logged-off text in data[0][1] shows the message and a dialog, and skips the
                    // quote update.
                    if (response.getJSONArray("data").getJSONArray(0).getString(1).contains("User has been logged off")) {
                        view.showMessage(response.getJSONArray("data").getJSONArray(0).getString(1));
                        view.showDialog(isModify ? ServerConfig.mbpUrl : ServerConfig.mbp1Url, response.toString());
                        return;
                    }
                    // Row 5 of data is passed first and row 1 second; a missing row throws, and
                    // the catch then passes two nulls instead.
                    view.updateQuotes(response.getJSONArray("data").getJSONArray(5), response.getJSONArray("data").getJSONArray(1));
                } catch (Exception e) {
                    e.printStackTrace();
                    view.updateQuotes(null, null);
                }
            }

            @Override
            public void onError(String message) {
                if (AppFlags.enabled) {
                    store.logDatedEvent(isModify ? ServerConfig.mbpUrl : ServerConfig.mbp1Url, 0, startTime, System.currentTimeMillis() - startTime, map.toString(), message);
                }
                if (view == null) {
                    return;
                }
                // Only an empty error message also clears the quotes; a non-empty one is shown and
                // the quotes are left as they were.
                if (message.isEmpty()) {
                    view.hideProgress();
                    view.updateQuotes(null, null);
                } else {
                    view.showMessage(message);
                }
            }

            @Override
            public void onStatus(String status) {
                try {
                    store.logErrorApi(store.getSessionData().userInfo.clientCode,
                            store.getSessionData().userInfo.clientCode, isModify ? ServerConfig.mbpUrl : ServerConfig.mbp1Url, map.toString(), status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Adds one scrip to the cached watchlist. The count in the header row goes up by one, book is
     * inserted as the new last scrip row, and chartDetail is appended as the new last row, so both
     * land at the end of their blocks. Any failure is printed and nothing is saved.
     */
    public static void insertEntry(WatchlistManager w, JSONArray book, JSONArray chartDetail, String codeId_watchId) {
        try {
            JSONArray master = new JSONArray(w.store.getSymbol(codeId_watchId));
            int startIndex = master.getJSONArray(2).getInt(2) + 3, z, m, i, x;
            z = master.getJSONArray(startIndex).getInt(2);
            master.getJSONArray(startIndex).put(2, z + 1);
            // Example: a header at row 8 with count 3 becomes count 4, book goes to index 12, the
            // old rows from 12 onward move up by one, and chartDetail is appended after them.
            x = startIndex + z + 1;
            m = 0;
            JSONArray temp = new JSONArray();
            // Once book is placed, m runs one ahead of i; book goes in only if the array has a row
            // at index x, and the header is copied by reference, so temp holds the raised count.
            for (i = 0; i < master.length(); i++, m++) {
                if (m == x) {
                    temp.put(m, book);
                    m += 1;
                }
                temp.put(m, master.getJSONArray(i));
            }
            temp.put(temp.length(), chartDetail);
            w.store.saveSymbol(temp.toString(), codeId_watchId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a scrip from the cached array. Scrip rows whose field 4 equals codeId and record
     * rows whose field 0 equals sym are dropped, and the header and the row after the scrips are
     * always kept. The count drops by the number of scrip rows removed, and every matching row
     * goes.
     */
    public static void removeEntry(WatchlistManager wm, String codeId, String sym, String watchId) {
        JSONArray array;
        try {
            array = new JSONArray(wm.store.getSymbol(watchId));
            int z, startIndex = array.getJSONArray(2).getInt(2) + 3;
            z = array.getJSONArray(startIndex).getInt(2);
            JSONArray temp = new JSONArray();
            int removed = 0;
            for (int i = 0, m = 0; i < array.length(); i++, m++) {
                // Rows up to and including the header are always kept. Example: a header at row 8
                // with count 3 tests field 4 of rows 9 to 11, keeps row 12, and tests field 0 of
                // rows 13 onward.
                if (startIndex < i && startIndex + z + 1 != i
                        && (startIndex + z < i || array.getJSONArray(i).getString(4).equals(codeId))
                        && (startIndex + z + 1 >= i || array.getJSONArray(i).getString(0).equals(sym))) {
                    // Stepping m back keeps temp dense, so the next kept row takes the index of
                    // the dropped one.
                    m -= 1;
                    // Only drops inside the scrip block count toward the new header count.
                    if (i <= startIndex + z) removed++;
                } else
                    temp.put(m, array.getJSONArray(i));
            }
            // The header row is shared with temp, so its count can be set after the loop.
            array.getJSONArray(startIndex).put(2, z - removed);
            wm.store.saveSymbol(temp.toString(), watchId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setViewType(int type) {
        // Stored in the app preferences under the key VIEW_TYPE through the ApiManager's context;
        // getViewType reads the same key.
        Prefs.putInt(store.context, "VIEW_TYPE", type);
    }

    public int getViewType() {
        return Prefs.getInt2(store.context, "VIEW_TYPE");
    }
}
