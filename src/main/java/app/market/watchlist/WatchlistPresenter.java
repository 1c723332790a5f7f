/*
 * Keeps the user's watch lists in preferences as one delimited string and creates new lists
 * through a server request. getWatchItems parses that string into ItemEntry objects. addWatchItem
 * posts the create request; on a success reply it appends the new entry to the string and asks the
 * view to reload, which reads the list back through getWatchItems. The view field is set and
 * cleared by the fragment, so each callback checks it for null before use.
 */
package app.market.watchlist;

import app.api.ApiManager;
import app.api.Prefs;
import app.config.AppFlags;
import app.config.ServerConfig;
import app.model.ItemEntry;
import app.network.callback.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchlistPresenter implements WatchlistPresenterMarker {
    public ApiManager dataManager;
    public WatchlistView view;

    @Inject
    public WatchlistPresenter(ApiManager dataManager) {
        this.dataManager = dataManager;
    }

    // Stored as "<<>>"-separated entries, each with "<>"-separated fields.
    public ArrayList<ItemEntry> getWatchItems() {
        ArrayList<ItemEntry> itemList = new ArrayList<>();
        String data = Prefs.getString2(this.dataManager.context, "market_watch");
        // An empty stored value yields an empty list; each entry must split into at least three
        // fields, or subList[2] throws.
        if (!data.isEmpty()) {
            String[] list = data.split("<<>>");
            for (int i = 0; i < list.length; i++) {
                String[] subList = list[i].split("<>");
                itemList.add(new ItemEntry(subList[0], subList[1], subList[2]));
            }
        }
        return itemList;
    }

    public void addWatchItem(final int i, final String userId, final String loginToken) {
        // Send time in whole seconds; on success it is appended to the stored entry's third field.
        final String t = (System.currentTimeMillis() / 1000) + "";
        // Random suffix from 1 to 999: with i = 2 and log = 57, the name sent is "357".
        int log = new Random().nextInt(999) + 1;
        final HashMap params = new HashMap();
        params.put("user_id", userId);
        params.put("login_token", loginToken);
        params.put("market_watch_name", (i + 1) + "" + log);
        params.put("device", "android");
        // Milliseconds; the durations logged below are differences from this value.
        long tStamp = System.currentTimeMillis();
        dataManager.postStringRequest(params, ServerConfig.addMarketWatch1Url, new ResponseCallback() {
            @Override
            public void onStatus(String body) {
                try {
                    dataManager.logErrorApi(dataManager.getSessionData().userInfo.clientType, dataManager.getSessionData().userInfo.clientCode, ServerConfig.addMarketWatch1Url, params.toString(), body);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                if (AppFlags.enabled) {
                    dataManager.logDatedEvent(ServerConfig.addMarketWatch1Url, 0, tStamp, System.currentTimeMillis() - tStamp, params.toString(), error);
                }
                if (view != null) {
                    // An empty error text opens the add dialog instead of a message.
                    if (error.isEmpty()) {
                        view.openAddDialog();
                    } else {
                        view.showMessage(error);
                    }
                }
            }

            @Override
            public void onResponse(JSONObject result) {
                try {
                    if (AppFlags.enabled) {
                        dataManager.logDatedEvent(ServerConfig.addMarketWatch1Url, 1, tStamp, System.currentTimeMillis() - tStamp, params.toString(), result.toString());
                    }
                    try {
                        dataManager.logApiCall(dataManager.getSessionData().userInfo.clientCode.split("-")[0], tStamp, System.currentTimeMillis() - tStamp, ServerConfig.addMarketWatch1Url, params.toString(), "Success");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String data = result.getString("data");
                    // A reply starting with "0|" means the watch list was created.
                    if (data.indexOf("0|") == 0) {
                        // Field 3 must exist and contain a '~'; the text between its first and
                        // second '~' becomes the stored entry's id.
                        String[] datas = data.split("\\|");
                        ApiManager apiManager = dataManager;
                        // The first entry is written bare and later ones are joined with "<<>>".
                        // For i = 0, t = 1234 and id 42, the entry is "42<>1<>11234", which
                        // getWatchItems reads back as three fields.
                        Prefs.putString(apiManager.context, "market_watch", Prefs.getString2(apiManager.context, "market_watch").isEmpty() ? datas[3].split("~")[1] + "<>1<>" + (i + 1) + t : Prefs.getString2(dataManager.context, "market_watch") + "<<>>" + datas[3].split("~")[1] + "<>1<>" + (i + 1) + t);
                        if (view != null) {
                            view.reload();
                        }
                    } else if (view != null) {
                        String error = data;
                        // For a reply containing a '|', only the text after the first '|' is
                        // shown; a logged-off notice goes to openTrade instead of a message.
                        if (error.split("\\|").length > 1) {
                            error = error.split("\\|")[1];
                            if (error.contains("User has been logged off")) {
                                view.openTrade(ServerConfig.addMarketWatch1Url, error);
                                return;
                            }
                        }
                        if (view != null) {
                            view.showMessage(error);
                        }
                    }
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        });
    }
}
