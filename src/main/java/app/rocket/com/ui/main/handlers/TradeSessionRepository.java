/*
 * Serves the main screen's interface by reading and writing small flags and values in Prefs
 * through sessionStore.context, and by sending form requests through ApiManager whose callbacks
 * update stored data and then call the view. Request methods build a HashMap of parameters, note a
 * start time so the callbacks can log the elapsed time when AppFlags.enabled is set, and most of
 * them send device=android. Several methods first show cached data (user details, notifications,
 * segment detail, a locally built quote) and skip the network or request only when that cache is
 * missing. Boolean request flags and a time stamp, shared with the callbacks, stop a second
 * request while one is still running. Order responses go to OrderParseTask, which parses them on a
 * background thread and hands the tables to the view on the UI thread.
 */
package app.rocket.com.ui.main.handlers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.api.ApiManager;
import app.api.Prefs;
import app.config.AppFlags;
import app.config.ServerConfig;
import app.model.LoginData;
import app.model.Notification2;
import app.model.ParsedTable;
import app.model.Scrip;
import app.model.StockQuote;
import app.model.TradeRecord;
import app.network.callback.ResponseCallback;
import app.account.settings.AccountDetails;
import app.util.AppActions;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backs the main screen interface with small getters and setters over Prefs, plus network
 * calls whose callbacks report to view. Several callbacks return early when view is null.
 */
public class TradeSessionRepository implements MainActivityView {

   /**
    * Receives every result. Set by the constructor, and many callbacks return early when it is
    * null.
    */
   public AppsTabView view;
   /**
    * Set to true by the first showDialogMessage call and never reset within this class.
    */
   public boolean watchlistRequested = false;
   /**
    * Reset to false by both the error and the response callback of validateSession.
    */
   public boolean loggingIn;
   /**
    * Gives the Prefs context, the database helper, the HTTP calls, stored session strings and the
    * logging calls that every method here relies on.
    */
   public ApiManager sessionStore;
   /**
    * Stops openWebView from sending a second margin request. It is cleared in onError and
    * onResponse but not in onStatus.
    */
   public boolean marginRequestActive;
   /**
    * Stops openUrl from sending a second holding request. It is cleared in that request's onError
    * and onResponse.
    */
   public boolean holdingRequestActive;
   /**
    * Stops openOrderScreen from overlapping with itself. It is cleared when the login check
    * returns with an error or a response.
    */
   public boolean versionRequestActive = false;
   /**
    * Time in milliseconds of the last login check that openOrderScreen let through. Zero means no
    * check has run yet, and later calls within 15000 ms of it do nothing.
    */
   public long lastSessionCheckTime = 0;
   /**
    * Stops placeTrade from overlapping with itself. It is cleared on error, on response, and
    * before the cached details are parsed.
    */
   public boolean userDetailRequestActive;

   /**
    * Both dependencies are injected, and the view is kept as given so it can later be compared
    * with null.
    */
   @Inject
   public TradeSessionRepository(AppsTabView view, ApiManager sessionStore) {
      this.sessionStore = sessionStore;
      this.view = view;
   }

   @Override
   public void showTradeResult(boolean first, Scrip service) {
      // Stores the scrip's string form under SPOT1 when first is true, otherwise under SPOT2, so
      // the two slots never overwrite each other.
      Prefs.putString(sessionStore.context, first ? "SPOT1" : "SPOT2", service.toString());
   }

   @Override
   public ArrayList<TradeRecord> getApiHistory() {
      // Reads every row of the API table into TradeRecords. The list is built by inserting at
      // index 0, so it comes out in reverse cursor order; for rows A, B, C the result is C, B, A.
      SQLiteDatabase database = sessionStore.getDbHelper().getReadableDatabase();

      ArrayList<TradeRecord> tradeRecords;

      // The query has no ORDER BY, so the base order is whatever SQLite returns, and the reversal
      // below is applied to that order.
      Cursor c = database.rawQuery("Select * from API", null);
      // The return value of moveToFirst is ignored, and the getCount check below is what keeps an
      // empty table from being read. An empty table gives an empty list.
      c.moveToFirst();
      tradeRecords = new ArrayList<>();
      int api = c.getColumnIndex("api");
      int status = c.getColumnIndex("status");
      int datetime = c.getColumnIndex("datetime");
      int apiTime = c.getColumnIndex("apitime");
      int request = c.getColumnIndex("request");
      int response = c.getColumnIndex("response");
      if (c.getCount() > 0) {
         do {
            // Each getter uses the column index found above. A missing column gives index -1, and
            // the cursor getter then fails for that column.
            tradeRecords.add(0, new TradeRecord(c.getString(api), c.getInt(status), c.getString(datetime), c.getLong(apiTime), c.getString(request), c.getString(response)));
         } while (c.moveToNext());
      }
      // The cursor is closed before the database, and both are closed on every normal return. An
      // exception thrown while reading skips both closes.
      c.close();
      database.close();
      return tradeRecords;
   }

   @Override
   public void clearOrderInput() {
      // Writes the same dontShowAgain key that isConnected reads, so isConnected returns true
      // after this call.
      Prefs.putBoolean(sessionStore.context, "dontShowAgain", true);
   }

   @Override
   public boolean isLoggedIn() {
      // Returns the PRICE_FLICKER flag, which setBusy writes.
      return Prefs.getBoolean2(sessionStore.context, "PRICE_FLICKER");
   }

   /**
    * Translates id first, then picks the output by pos. -999 returns the URL-encoded translation
    * alone. 0 returns the first login address with the raw id, and any other pos below 2 (1, or a
    * negative other than -999) returns the second address with the raw id. pos 2 or more returns
    * the third address with the encoded translation appended. For example, pos = -5 gives the
    * second address.
    */
   @Override
   public String getLocalizedString(int pos, String id) {
      String output = "";
      byte[] bytes = id.getBytes();

      try {
         // This runs before the branch on pos, so a failing translation also ends the pos 0 and
         // pos 1 cases in the catch block, which return an empty string.
         String translated = AppActions.translate(sessionStore.context, id).trim();
         if (pos == -999)
            return URLEncoder.encode(translated, "utf-8");
         else
            if (pos < 2)
                return pos == 0 ? "https://smp.broker.example/login.aspx?ClientCode=" + id : "https://mf.broker.example/GetUccLogin.aspx?ClientUcc=" + id;
            else
                output = "https://www.broker.example/TestSmpSession.aspx?serviceid=IPO&jsucc=" + URLEncoder.encode(translated, "utf-8");
      } catch (Exception ex) {
         // Every path that sets a value returns it at once, so any exception leaves the result as
         // the empty string.
         ex.printStackTrace();
      }

      return output;
   }

   @Override
   public void setLoadingState(boolean active, String tag) {
      // Only the active flag is stored, under DARK_THEME; tag plays no part.
      Prefs.putBoolean(sessionStore.context, "DARK_THEME", active);
   }

   @Override
   public void showMessage(String userId) {
      // An empty stored list is replaced by the same built-in four-entry list that buildIndexList
      // falls back to.
      String panels = Prefs.getString2(sessionStore.context, "INDICES");
      if (panels.isEmpty()) panels = "[[\"2\",\"2272\",\"S&P BSE BSE100\"],[\"2\",\"80997\",\"Nifty Bank\"],[\"2\",\"9074\",\"Nifty Energy\"],[\"2\",\"1\",\"S&P BSE SENSEX\"]]";

      if (panels.isEmpty()) {
         HashMap<String, String> params = new HashMap<>();
         params.put("UserId", userId);
         params.put("device", "android");
         sessionStore.postStringRequest(params, ServerConfig.indicesUrl, new ResponseCallback() {
            @Override
            public void onError(String reason) {

            }

            @Override
            public void onResponse(JSONObject response) {
               try {
                  // The data field holds the index list as JSON text. It is stored back under
                  // INDICES before the list is rebuilt from Prefs.
                  JSONArray array = new JSONArray(response.getString("data"));
                  Prefs.putString(sessionStore.context, "INDICES", array.toString());
                  buildIndexList();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         });
      }
      else {
         buildIndexList();
      }
   }

   @Override
   public boolean isConnected() {
      // Reads the dontShowAgain flag that clearOrderInput sets.
      return Prefs.getBoolean2(sessionStore.context, "dontShowAgain");
   }

   @Override
   public boolean isTradeEnabled() {
      // True only when the stored text is exactly FINISHED. An empty or any other value gives
      // false.
      return Prefs.getString2(sessionStore.context, "FILE_DOWNLOADED_STARTED").equals("FINISHED");
   }

   @Override
   public boolean isDemoMode() {
      // Reads XY_POS. setTabPosition sets it to true, and getIndexIds sets it back to false.
      return Prefs.getBoolean2(sessionStore.context, "XY_POS");
   }

   @Override
   public void setBusy(boolean active) {
      // Writes the PRICE_FLICKER flag that isLoggedIn returns.
      Prefs.putBoolean(sessionStore.context, "PRICE_FLICKER", active);
   }

   /**
    * Every call also sets isAlreadySMS to true, even when no session data can be read. The method
    * returns null when getSessionData throws a JSONException.
    */
   @Override
   public LoginData getAccountInfo() {
      Prefs.putBoolean(sessionStore.context, "isAlreadySMS", true);
      try {
         return sessionStore.getSessionData();
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return null;
   }

   @Override
   public boolean consumeSettingsFlag() {
      // Reads the flag and clears it: after resetSession the first call returns true, and a second
      // call returns false until resetSession runs again.
      boolean value = Prefs.getBoolean2(sessionStore.context, "IN_SETTINGS");

      if (value)
         Prefs.putBoolean(sessionStore.context, "IN_SETTINGS", false);
      return value;
   }

   @Override
   public void resetSession() {
      // Arms the one-time flag that consumeSettingsFlag reads and clears.
      Prefs.putBoolean(sessionStore.context, "IN_SETTINGS", true);
   }

   @Override
   public int[] getIndexIds() {
      HashMap<String, String> params = new HashMap<>();
      try {
         // If the session data can't be read, clientcode is left out but the request is still
         // sent.
         params.put("clientcode", sessionStore.getSessionData().userInfo.clientCode.split("-")[0]);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      // isReady reflects the theme state, so 2 is sent for dark and 1 otherwise.
      params.put("theme", isReady() ? "2" : "1");
      params.put("nav_pos", "-1");
      params.put("device", "android");
      sessionStore.postStringRequest(params, ServerConfig.themeChangeUrl, new ResponseCallback() {
         @Override
         public void onError(String response) {

         }

         @Override
         public void onResponse(JSONObject response) {

         }
      });
      // Clearing XY_POS makes isDemoMode false until setTabPosition stores a new position.
      Prefs.putBoolean(sessionStore.context, "XY_POS", false);
      return new int[]{Prefs.getInt2(sessionStore.context, "X_POS"), Prefs.getInt2(sessionStore.context, "Y_POS")};
   }

   @Override
   public void saveIndices(ArrayList<StockQuote> quoteList, String userId) {
      HashMap<String, String> params = new HashMap<>();
      params.put("UserId", userId);
      params.put("indices_type", "2");
      params.put("device", "android");
      JSONArray indices = new JSONArray();
      int argIndex = 0;
      for (StockQuote stockQuote : quoteList) {
         JSONArray item = new JSONArray();
         item.put("2");
         item.put(stockQuote.symbol);
         item.put(stockQuote.name);
         indices.put(item);
         params.put("get_val[" + argIndex + "]", stockQuote.symbol + "|" + stockQuote.name);
         argIndex++;
      }
      Prefs.putString(sessionStore.context, "INDICES", indices.toString());
   }

   @Override
   public boolean isActive() {
      // Reads PDARK_THEME, which setRefreshing writes.
      return Prefs.getBoolean2(sessionStore.context, "PDARK_THEME");
   }

   @Override
   public boolean isSocketConnected() {
      // Reads INTRO, which setSoundEnabled writes.
      return Prefs.getBoolean2(sessionStore.context, "INTRO");
   }

   @Override
   public void sendOrder(String userId, String token, String tag) {

      HashMap<String, String> params = new HashMap<>();
      params.put("loginid", userId);
      params.put("login_token", token);
      params.put("device", "android");
      String notice = Prefs.getString2(sessionStore.context, "notification");
      try {
         // Cached notifications are parsed only when present. A malformed cache is caught here and
         // does not stop the request.
         if (!notice.isEmpty()) parseNotifications(new JSONObject(notice));
      } catch (JSONException e) {
         e.printStackTrace();
      }
      String path = sessionStore.getSetAnalytics();
      // With no analytics base path stored, no request is sent and showDialogMessage is not
      // reached.
      if (path.isEmpty()) return;

      sessionStore.postStringRequest(params, path + "/api/" + ServerConfig.getNotificationPath, new ResponseCallback() {
         @Override
         public void onError(String response) {
            if (view == null) return;
            showDialogMessage(userId, tag, false);
         }

         @Override
         public void onResponse(JSONObject response) {
            try {
               // The raw response is cached before it is parsed, so the next call shows it first
               // even if parsing fails now.
               Prefs.putString(sessionStore.context, "notification", response.toString());
               parseNotifications(response);
            } catch (Exception e) {
               e.printStackTrace();
            }
            showDialogMessage(userId, tag, false);
         }

         @Override
         public void onStatus(String status) {
            try {
               // The client code is passed in both identity arguments of the error log.
               sessionStore.logErrorApi(sessionStore.getSessionData().userInfo.clientCode, sessionStore.getSessionData().userInfo.clientCode, ServerConfig.getNotificationPath, params.toString(), status);
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      });
   }

   @Override
   public void showNotice(String message) {
      // Appends message to the stored journal, adding the <#-#> separator only when the journal
      // already has text: "" plus "a" gives "a", and "a" plus "b" gives "a<#-#>b".
      String journal = sessionStore.getJournal();
      journal = journal.isEmpty() ? journal : journal + "<#-#>";
      journal = journal + message;
      sessionStore.saveJournal(journal);
   }

   @Override
   public void refreshTabs() {
      // Clears both stored codes and ACCESS_AUTH, and resets USER_AUTH to 0, which getUserAuth
      // then returns.
      sessionStore.saveCode2("");
      Prefs.putString(sessionStore.context, "CODE1", "");
      Prefs.putInt(sessionStore.context, "USER_AUTH", 0);
      Prefs.putString(sessionStore.context, "ACCESS_AUTH", "");
   }

   @Override
   public String getSelectedSymbol() {
      // Returns the stored login data string as it is.
      return sessionStore.getLoginData();
   }

   @Override
   public void openWebView(String userId, String token, String userName) {
      // Only one margin request runs at a time: a call made while one is in flight returns at
      // once, and the flag is cleared again in onError and onResponse.
      if (marginRequestActive) return;
      marginRequestActive = true;
      HashMap<String, String> params = new HashMap<>();
      params.put("user_id", userId);
      params.put("login_token", token);
      params.put("user_name", userName);
      params.put("device", "android");
      final long apiTime = System.currentTimeMillis();
      sessionStore.postJsonObject(params, ServerConfig.listMarginUrl, new ResponseCallback() {
         @Override
         public void onError(String response) {
            marginRequestActive = false;
            // Each logDatedEvent call gets the URL, 0 for failure or 1 for success, the start
            // time, the elapsed milliseconds, the parameters and the body.
            if (AppFlags.enabled)
               sessionStore.logDatedEvent(ServerConfig.listMarginUrl, 0, apiTime, (System.currentTimeMillis() - apiTime), params.toString(), response);
            if (view == null) return;
            view.showTitle(response);
         }

         @Override
         public void onStatus(String status) {
            try {
               sessionStore.logErrorApi(sessionStore.getSessionData().userInfo.clientCode, sessionStore.getSessionData().userInfo.clientCode, ServerConfig.listMarginUrl, params.toString(), status);
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }

         @Override
         public void onResponse(JSONObject response) {
            marginRequestActive = false;
            if (AppFlags.enabled)
               sessionStore.logDatedEvent(ServerConfig.listMarginUrl, 1, apiTime, (System.currentTimeMillis() - apiTime), params.toString(), response.toString());
            try {
               // margin holds a JSON array as text. Its first row's second cell is checked for the
               // logged-off message before the whole list is shown.
               JSONArray marginList = new JSONArray(response.getString("margin"));

               // An empty margin array makes this call throw. The exception is caught, and the
               // flag has already been cleared above.
               String msg = marginList.getJSONArray(0).getString(1);
               // When the message says the user has been logged out, the text is shown as the
               // title and the URL and response are sent to showPair, and the list is not shown.
               if (msg.contains("User has been logged")) {
                  String url = ServerConfig.listMarginUrl;
                  params.toString();
                  response.toString();
                  view.showTitle("" + marginList.getJSONArray(0).getString(1));
                  view.showPair(ServerConfig.listMarginUrl, response.toString());
                  return;
               }
               view.showJsonList(marginList);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
   }

   @Override
   public void refreshAccount() {
      HashMap<String, String> params = new HashMap<>();

      sessionStore.postStringRequest(params, ServerConfig.ipUrl, new ResponseCallback() {
         @Override
         public void onError(String response) {

         }

         @Override
         public void onResponse(JSONObject response) {
            try {
               String ip = response.getString("data");
               Prefs.putString(sessionStore.context, "SETIPADDRESS", ip);

            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
   }

   @Override
   public Scrip[] getServiceArray() {
      String data = sessionStore.getSpotSymbol(true);
      Scrip[] symbols = new Scrip[]{null, null};
      if (!data.isEmpty())
         symbols[0] = Scrip.parse(data);
      data = sessionStore.getSpotSymbol(false);
      if (!data.isEmpty())
         symbols[1] = Scrip.parse(data);
      return symbols;
   }

   @Override
   public void sendRequest(HashMap<String, String> args, int type, Scrip service) {

      if (sessionStore.isFileDownloaded()) {
         try {
            JSONObject json = new JSONObject(type == 0 ? sessionStore.getPrefsHelper().buildQuoteMessage(args.get("symbol_token"), args.get("type")) : sessionStore.getPrefsHelper().buildEquityMessage(args.get("symbol_token")));
            parseQuote(json, type, service);
            return;
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      final long apiTime = System.currentTimeMillis();
      // view is used here before any null check, so it must be set when the network path is
      // reached.
      view.showProgress();
      // args is changed in place, so the caller's map keeps the device entry afterwards.
      args.put("device", "android");
      // Type 0 picks the buy/sell search URL, 1 picks symData1, and any other value picks holding
      // data. The same choice is repeated in each callback, so all four places must change
      // together.
      sessionStore.postJsonObject(args, type == 0 ? ServerConfig.searchBuySellDataUrl : (type == 1 ? ServerConfig.symData1Url : ServerConfig.holdingDataUrl), new ResponseCallback() {
         @Override
         public void onError(String message) {
            if (AppFlags.enabled)
               sessionStore.logDatedEvent(type == 0 ? ServerConfig.searchBuySellDataUrl : (type == 1 ? ServerConfig.symData1Url : ServerConfig.holdingDataUrl), 0, apiTime, (System.currentTimeMillis() - apiTime), args.toString(), message);
            if (view == null) return;
            view.showTitle(message);
         }

         @Override
         public void onStatus(String status) {
            try {
               sessionStore.logErrorApi(sessionStore.getSessionData().userInfo.clientCode, sessionStore.getSessionData().userInfo.clientCode, type == 0 ? ServerConfig.searchBuySellDataUrl : (type == 1 ? ServerConfig.symData1Url : ServerConfig.holdingDataUrl), args.toString(), status);
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }

         @Override
         public void onResponse(JSONObject data) {
            if (AppFlags.enabled)
               sessionStore.logDatedEvent(type == 0 ? ServerConfig.searchBuySellDataUrl : (type == 1 ? ServerConfig.symData1Url : ServerConfig.holdingDataUrl), 1, apiTime, (System.currentTimeMillis() - apiTime), args.toString(), data.toString());
            if (view == null)
               return;

            try {
               // Parses the reply into the same scrip the caller passed in, and parseQuote then
               // hands it to the view.
               parseQuote(data, type, service);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
   }

   @Override
   public void setNavigationVisible(boolean state) {
      if (state) return;
      String endDomain = sessionStore.getVersionDomain();
      if (!endDomain.isEmpty()) {
         // Adds a trailing slash when one is missing. The empty case never gets here, so the empty
         // domain stays empty and picks the default URL.
         if (endDomain.lastIndexOf("/") != endDomain.length() - 1)
            endDomain = endDomain + "/";
         if (!endDomain.contains("app.broker.example")) {
            // For domains other than the main app host, the split leaves "rocket", so the domain D
            // becomes D/images/rocket/ and the request goes to D/images/rocket/version.json.
            endDomain = endDomain + "images/" + "?site=rocket".split("\\?site=")[1] + "/";
         }
      }

      sessionStore.getRequest(endDomain.isEmpty() ? ServerConfig.versionUrl : endDomain + "version.json", new ResponseCallback() {
         @Override
         public void onError(String s) {

         }

         @Override
         public void onResponse(JSONObject response) {
            if (view == null) return;
            try {
               // The data field is JSON array text, which applyVersionJson reads by position.
               applyVersionJson(TradeSessionRepository.this, response.getString("data"), false);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
   }

   @Override
   public void openOrderScreen(String id, String token, String uid, int status) {
      if (versionRequestActive) return;
      if (lastSessionCheckTime != 0)
         if (System.currentTimeMillis() - lastSessionCheckTime < 15000) return;
      // The time is stored before the request is sent, so a failed check still blocks new checks
      // for the next 15 seconds.
      lastSessionCheckTime = System.currentTimeMillis();
      versionRequestActive = true;
      HashMap<String, String> params = new HashMap<>();
      params.put("user_id", id);
      params.put("sessionkey", token);
      params.put("device", "android");
      final long startTime = System.currentTimeMillis();
      sessionStore.postStringRequest(params, ServerConfig.checkLoginUrl, new ResponseCallback() {
         @Override
         public void onError(String response) {
            if (AppFlags.enabled)
               sessionStore.logDatedEvent(ServerConfig.checkLoginUrl, 0, startTime, (System.currentTimeMillis() - startTime), params.toString(), response);
            versionRequestActive = false;
            if (view == null) return;
            view.showTitle(response);
         }

         @Override
         public void onStatus(String status) {
            try {
               sessionStore.logErrorApi(sessionStore.getSessionData().userInfo.clientCode, sessionStore.getSessionData().userInfo.clientCode, ServerConfig.checkLoginUrl, params.toString(), status);
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }

         @Override
         public void onResponse(JSONObject response) {
            try {
               if (AppFlags.enabled)
                  sessionStore.logDatedEvent(ServerConfig.checkLoginUrl, 1, startTime, (System.currentTimeMillis() - startTime), params.toString(), response.toString());
               versionRequestActive = false;
               // data is a JSON object sent as text. Its key "0" holds the status, and 0 means the
               // session is valid.
               JSONObject statusData = new JSONObject(response.getString("data"));
               System.out.println("TESTROCKET " + response.getString("data"));
               if (statusData.getInt("0") == 0) {
                  // Each optional key found is copied into this stored login JSON and into the
                  // object returned by getAccountInfo. The JSON is saved only at the end of this
                  // branch.
                  JSONObject loginData = new JSONObject(sessionStore.getLoginData());
                  System.out.println("TESTROCKET " + (statusData.has("newChart") ? statusData.getBoolean("newChart") : "no "));
                  if (statusData.has("newChart")) {
                     loginData.put("newChart", statusData.getBoolean("newChart"));
                     // Every getAccountInfo call in this block also sets the isAlreadySMS flag
                     // again.
                     getAccountInfo().newChart = statusData.getBoolean("newChart");
                  }
                  if (statusData.has("version_domain")) {
                     // This domain is what setNavigationVisible later reads to build the
                     // version.json address.
                     sessionStore.saveVersionDomain(statusData.getString("version_domain"));
                  }
                  if (statusData.has("dburl")) {
                     // dburl goes into the account info and Prefs (SETDBURL) but is not added to
                     // loginData.
                     getAccountInfo().dbUrl = statusData.getString("dburl");
                     Prefs.putString(sessionStore.context, "SETDBURL", getAccountInfo().dbUrl);
                  }
                  if (statusData.has("fo_json")) {
                     loginData.put("fo_json", statusData.getString("fo_json"));
                     getAccountInfo().foJson = statusData.getString("fo_json");
                  }
                  if (statusData.has("nsdl_domain")) {
                     loginData.put("nsdl_domain", statusData.getString("nsdl_domain"));
                     getAccountInfo().nsdlDomain = statusData.getString("nsdl_domain");
                  }
                  if (statusData.has("toolsUrl")) {
                     loginData.put("toolsUrl", statusData.getString("toolsUrl"));
                     getAccountInfo().toolsUrl = statusData.getString("toolsUrl");
                  }

                  if (statusData.has("back_office")) {
                     loginData.put("back_office", statusData.getBoolean("back_office"));
                     getAccountInfo().backOfficeEnabled = statusData.getBoolean("back_office");
                  }
                  if (statusData.has("tools_status")) {
                     loginData.put("tools_status", statusData.getBoolean("tools_status"));
                     getAccountInfo().toolsEnabled = statusData.getBoolean("tools_status");
                  }
                  if (statusData.has("phone_edit")) {
                     loginData.put("phone_edit", statusData.getString("phone_edit"));
                     getAccountInfo().phoneEditUrl = statusData.getString("phone_edit");
                  }
                  if (statusData.has("email_edit")) {
                     loginData.put("email_edit", statusData.getString("email_edit"));
                     getAccountInfo().emailEditUrl = statusData.getString("email_edit");
                  }
                  if (statusData.has("bank_edit")) {
                     loginData.put("bank_edit", statusData.getString("bank_edit"));
                     getAccountInfo().bankEditUrl = statusData.getString("bank_edit");
                  }
                  if (statusData.has("fo_status")) {
                     loginData.put("fo_status", statusData.getBoolean("fo_status"));
                     getAccountInfo().foEnabled = statusData.getBoolean("fo_status");
                  }
                  if (statusData.has("dpr")) {
                     loginData.put("dpr", statusData.getBoolean("dpr"));
                     getAccountInfo().dprEnabled = statusData.getBoolean("dpr");
                  }
                  if (statusData.has("hasMargin")) {
                     loginData.put("hasMargin", statusData.getBoolean("hasMargin"));
                     getAccountInfo().hasMargin = statusData.getBoolean("hasMargin");
                     System.out.println("TESTROCKET " + statusData.getBoolean("hasMargin"));
                  }
                  if (statusData.has("support")) {
                     loginData.put("support", statusData.getString("support"));
                     getAccountInfo().supportUrl = statusData.getString("support");
                  }
                  if (statusData.has("know_more")) {
                     loginData.put("know_more", statusData.getString("know_more"));
                     getAccountInfo().knowMoreUrl = statusData.getString("know_more");
                  }
                  if (statusData.has("eq_margin")) {
                     loginData.put("eq_margin", statusData.getString("eq_margin"));
                     getAccountInfo().eqMargin = statusData.getString("eq_margin");
                  }
                  if (statusData.has("cur_margin")) {
                     loginData.put("cur_margin", statusData.getString("cur_margin"));
                     getAccountInfo().curMargin = statusData.getString("cur_margin");
                  }
                  if (statusData.has("eq_fut")) {
                     loginData.put("eq_fut", statusData.getString("eq_fut"));
                     getAccountInfo().eqFut = statusData.getString("eq_fut");
                  }
                  if (statusData.has("com_margin")) {
                     loginData.put("com_margin", statusData.getString("com_margin"));
                     getAccountInfo().comMargin = statusData.getString("com_margin");
                  }
                  if (statusData.has("holding_support")) {
                     loginData.put("holding_support", statusData.getString("holding_support"));
                     getAccountInfo().holdingSupport = statusData.getString("holding_support");
                  }
                  if (statusData.has("withdraw_url")) {
                     loginData.put("withdraw_url", statusData.getString("withdraw_url"));
                     getAccountInfo().defaultText = statusData.getString("withdraw_url");
                  }
                  if (statusData.has("addfund_url")) {
                     loginData.put("addfund_url", statusData.getString("addfund_url"));
                     getAccountInfo().parseHoldings = statusData.getString("addfund_url");
                  }
                  if (statusData.has("withdraw")) {
                     loginData.put("withdraw", statusData.getBoolean("withdraw"));
                     getAccountInfo().withdrawEnabled = statusData.getBoolean("withdraw");
                  }
                  if (statusData.has("addfund")) {
                     loginData.put("addfund", statusData.getBoolean("addfund"));
                     getAccountInfo().addFundEnabled = statusData.getBoolean("addfund");
                  }
                  if (statusData.has("chartUrl")) {
                     loginData.put("chartUrl", statusData.getString("chartUrl"));
                     getAccountInfo().chartUrl = statusData.getString("chartUrl");
                  }
                  if (statusData.has("sharetext")) {
                     loginData.put("sharetext", statusData.getString("sharetext"));
                     getAccountInfo().shareText = statusData.getString("sharetext");
                  }
                  if (statusData.has("end_domain")) {
                     loginData.put("end_domain", statusData.getString("end_domain"));
                     getAccountInfo().endDomain = statusData.getString("end_domain");
                     // The new end domain is also handed to ServerConfig.setBaseUrl as soon as it
                     // arrives.
                     ServerConfig.setBaseUrl(getAccountInfo().endDomain);
                  }
                  if (statusData.has("marketmojo_mob_url")) {
                     loginData.put("marketmojo_mob_url", statusData.getString("marketmojo_mob_url"));
                     getAccountInfo().marketMojoMobileUrl = statusData.getString("marketmojo_mob_url");
                  }
                  // socket is required: if it is missing this throws, and the catch block skips
                  // saveLoginData, so the keys merged above are not saved.
                  JSONObject socketJson = statusData.getJSONObject("socket");
                  // uid is compared with the socket URL, and the socket settings are rewritten
                  // only when they differ.
                  if (!uid.equals(socketJson.getString("url"))) {
                     // The stored login data must already hold a socket object, or this throws
                     // before the save.
                     loginData.getJSONObject("socket").put("type", socketJson.getString("type"));
                     loginData.getJSONObject("socket").put("url", socketJson.getString("url"));
                     loginData.getJSONObject("socket").put("port", socketJson.getString("port"));
                     sessionStore.saveSetAnalytics(socketJson.getString("analytics_url"));
                     String ltpSocketUrlValue1 = "", ltpSocketUrlValue2 = "", fo_socket = "";
                     // Only ltpsocket_url1 is checked, so ltpsocket_url2 and fosocket must come
                     // with it. Without these keys, empty strings go to the view.
                     if (socketJson.has("ltpsocket_url1")) {
                        ltpSocketUrlValue1 = socketJson.getString("ltpsocket_url1");
                        ltpSocketUrlValue2 = socketJson.getString("ltpsocket_url2");
                        fo_socket = socketJson.getString("fosocket");
                        loginData.put("fosocket", fo_socket);
                        loginData.put("ltpsocket_url1", ltpSocketUrlValue1);
                        loginData.put("ltpsocket_url2", ltpSocketUrlValue2);

                     }
                     // non-tcp sockets get -100 as port
                     view.showOrderSummary(socketJson.getString("url"), socketJson.getString("type").equals("tcp") ? socketJson.getInt("port") : -100, ltpSocketUrlValue1, ltpSocketUrlValue2, fo_socket);

                  }
                  // Saved only when status 0 is handled without an exception, including when the
                  // socket URL was unchanged.
                  sessionStore.saveLoginData(loginData.toString());
               } else {
                  // For any other status the version domain is still saved when present, and the
                  // data text goes to showPair.
                  if (statusData.has("version_domain")) {
                     sessionStore.saveVersionDomain(statusData.getString("version_domain"));
                  }
                  String url = ServerConfig.getUserDetailsUrl;
                  params.toString();
                  response.toString();
                  view.showPair(ServerConfig.checkLoginUrl, response.getString("data"));
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
   }

   @Override
   public void logout() {
      // Stops the session manager and changes no stored data here.
      sessionStore.sessionManager.stop();
   }

   @Override
   public void placeTrade(String userId, String token, int value, String tag) {
      if (userDetailRequestActive) return;
      userDetailRequestActive = true;
      HashMap<String, String> params = new HashMap<>();
      params.put("user_id", userId);
      params.put("login_token", token);
      params.put("device", "android");
      String details = Prefs.getString2(sessionStore.context, "USERDETAIL");
      JSONArray otherListArray = null;
      if (!details.isEmpty()) {
         try {
            // Cleared first because the cached path returns without any callback that would clear
            // it.
            userDetailRequestActive = false;
            otherListArray = new JSONArray(details);
            parseUserDetails(otherListArray, value);
            return;
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }
      final long apiTime = System.currentTimeMillis();
      sessionStore.postJsonArray(params, ServerConfig.getUserDetailsUrl, new ResponseCallback() {
         @Override
         public void onError(String message) {
            userDetailRequestActive = false;
            if (AppFlags.enabled)
               sessionStore.logDatedEvent(ServerConfig.getUserDetailsUrl, 0, apiTime, (System.currentTimeMillis() - apiTime), params.toString(), message);
            if (view == null) {
               return;
            }
            view.showTitle(message);
         }

         @Override
         public void onStatus(String status) {
            try {
               sessionStore.logErrorApi(sessionStore.getSessionData().userInfo.clientCode, sessionStore.getSessionData().userInfo.clientCode, ServerConfig.getUserDetailsUrl, params.toString(), status);
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }

         @Override
         public void onResponse(JSONObject response) {
            try {
               userDetailRequestActive = false;
               if (AppFlags.enabled)
                  sessionStore.logDatedEvent(ServerConfig.getUserDetailsUrl, 1, apiTime, (System.currentTimeMillis() - apiTime), params.toString(), response.toString());
               JSONArray json = new JSONArray(response.getString("data"));
               // A one-row reply is checked for the logged-out message, which is sent to showPair,
               // and the method stops there.
               if (json.length() == 1) {
                  try {
                     String errString = json.getJSONArray(0).getString(1);
                     if (errString.contains("User has been logged ")) {
                        String url = ServerConfig.getUserDetailsUrl;
                        params.toString();
                        response.toString();
                        view.showPair(ServerConfig.getUserDetailsUrl, response.toString());
                        return;
                     }
                  } catch (JSONException e) {
                     e.printStackTrace();
                  }
               }
               // The details are the fourth element of the data array; a shorter array throws and
               // is caught.
               JSONArray result = json.getJSONArray(3);
               if (response.equals(result.toString())) {
                  return;
               }
               parseUserDetails(result, value);
               // Cached only after a successful parse. While this cache parses, later calls don't
               // request the details again.
               Prefs.putString(sessionStore.context, "USERDETAIL", result.toString());
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
   }

   @Override
   public void showPopup(String foJson) {
      // Stores the given text as LOGIN_DATA as it is.
      Prefs.putString(sessionStore.context, "LOGIN_DATA", foJson);
   }

   @Override
   public void showError(String userId, String token) {
      // Hands the user id and token to sessionStore.logout.
      sessionStore.logout(userId, token);
   }

   @Override
   public void storePreference(String userId, String clientCode) {
      String json = Prefs.getString2(sessionStore.context, "BACKOFFICE");
      HashMap<String, String> params = new HashMap<>();
      params.put("user_id", userId);
      params.put("device", "android");
      params.put("ClientCode", clientCode.split("-T6341")[0]);
      final long apiTime = System.currentTimeMillis();
      sessionStore.postWithParams(params, ServerConfig.backOfficeUrl, new ResponseCallback() {
         @Override
         public void onError(String message) {
            if (AppFlags.enabled)
               sessionStore.logDatedEvent(ServerConfig.backOfficeUrl, 0, apiTime, (System.currentTimeMillis() - apiTime), params.toString(), message);
            if (view == null) return;
            view.showTitle(message);
         }

         @Override
         public void onStatus(String status) {
            try {
               sessionStore.logErrorApi(sessionStore.getSessionData().userInfo.clientCode, sessionStore.getSessionData().userInfo.clientCode, ServerConfig.backOfficeUrl, params.toString(), status);
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }

         @Override
         public void onResponse(JSONObject json) {
            if (AppFlags.enabled)
               sessionStore.logDatedEvent(ServerConfig.backOfficeUrl, 1, apiTime, (System.currentTimeMillis() - apiTime), params.toString(), json.toString());
            try {
               // Both data and BackofficeResult are JSON objects sent as text, so each is parsed
               // in turn.
               JSONObject data = new JSONObject(json.getString("data"));
               JSONObject backOfficeResult = new JSONObject(data.getString("BackofficeResult"));
               if (backOfficeResult.getInt("ResponseCode") == 0) return;
               String message = backOfficeResult.getString("ResponseText");
               Prefs.putString(sessionStore.context, "BACKOFFICE", message);
               view.showWarning(message);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
   }

   @Override
   public int[] getPortfolioIds() {
      int[] values = new int[3];
      int val = Prefs.getInt2(sessionStore.context, "PRODUCT_TYPE");
      values[0] = val == 0 ? 2 : val;
      val = Prefs.getInt2(sessionStore.context, "ORDER_TYPE");
      values[1] = val == 0 ? 2 : val;
      val = Prefs.getInt2(sessionStore.context, "SAVE_DEF");
      values[2] = val == 0 ? 2 : val;

      return values;
   }

   @Override
   public void setTabPosition(int x, int y) {
      // Stores the position and sets XY_POS, which makes isDemoMode true until getIndexIds clears
      // it.
      Prefs.putInt(sessionStore.context, "X_POS", x);
      Prefs.putInt(sessionStore.context, "Y_POS", y);
      Prefs.putBoolean(sessionStore.context, "XY_POS", true);
   }

   @Override
   public boolean validateSession(String userId, String userName, String token, boolean showDialog, String s) {
      HashMap<String, String> params = new HashMap<>();
      params.put("user_name", userName);
      params.put("user_id", userId);
      params.put("login_token", token);
      params.put("device", "android");
      params.put("lMobileMode", "3");
      if (!s.isEmpty())
         params.put("s", s);
      else {
         if (Prefs.getBoolean2(sessionStore.context, "LOG_INIT_DATA")) return false;
         else
            Prefs.putBoolean(sessionStore.context, "LOG_INIT_DATA", true);
      }
      // A progress indicator is shown only on request, and the error callback later hides it or
      // replaces it with a title.
      if (showDialog) view.showProgress();
      final long apiTime = System.currentTimeMillis();
      sessionStore.postJsonObject(params, ServerConfig.ordersUrl, new ResponseCallback() {
         @Override
         public void onError(String message) {
            if (AppFlags.enabled)
               sessionStore.logDatedEvent(ServerConfig.ordersUrl, 0, apiTime, (System.currentTimeMillis() - apiTime), params.toString(), message);
            loggingIn = false;
            if (view == null) return;
            view.refreshList();
            if (message.isEmpty())
               view.hideProgress();
            else
               view.showTitle(message);
            view.showStatus(s);
         }

         @Override
         public void onStatus(String status) {
            // This log takes its identity from the request parameters, not from the session data
            // used elsewhere.
            sessionStore.logErrorApi(params.get("user_id"), params.get("user_name"), ServerConfig.ordersUrl, params.toString(), status);
         }

         @Override
         public void onResponse(JSONObject response) {
            if (AppFlags.enabled)
               sessionStore.logDatedEvent(ServerConfig.ordersUrl, 1, apiTime, (System.currentTimeMillis() - apiTime), params.toString(), response.toString());
            try {
               // A success log entry with the client code cut at its first dash is written,
               // whether or not AppFlags is set.
               sessionStore.logApiCall(sessionStore.getSessionData().userInfo.clientCode.split("-")[0], apiTime, (System.currentTimeMillis() - apiTime), ServerConfig.ordersUrl, params.toString(), "Success");
            } catch (JSONException e) {
               e.printStackTrace();
            }
            loggingIn = false;
            if (view == null) return;
            view.refreshList();
            try {
               // The list is read under order when s is empty, otherwise under the key s itself,
               // so s names a response section.
               JSONArray json = response.getJSONArray(s.isEmpty() ? "order" : s);
               // A single row whose second cell says the user was logged off is sent to showPair
               // and shown as the title. This path returns before showStatus.
               if (json.length() == 1) {
                  String errString = json.getJSONArray(0).getString(1);
                  if (errString.contains("User has been logged off")) {
                     String url = ServerConfig.ordersUrl;
                     params.toString();
                     response.toString();
                     view.showPair(ServerConfig.ordersUrl, response.toString());
                     view.showTitle("" + json.getJSONArray(0).getString(1));
                     return;
                  }
               }
               // Hands the whole response to OrderParseTask, with s as the section string later
               // passed to showQuotes.
               sendJson(s, response);
            } catch (Exception e) {
               e.printStackTrace();
               // On a parse failure the view gets all empty tables, and showStatus still follows.
               view.showQuotes(null, null, null, null, null, null, null, s);
            }
            view.showStatus(s);
         }
      });
      return true;
   }

   @Override
   public void logEvent(String userId, String title, String token, String tooltip, String trade, String content, long duration) {
      String logs = sessionStore.getAnalyticsLog();
      try {
         JSONObject data = new JSONObject();
         data.put("user_id", title);
         data.put("uid", userId);
         data.put("chart_view_time", duration / 1000);
         data.put("token", token);
         data.put("symbol", content);
         data.put("market", tooltip);
         data.put("exchange", trade);
         // An empty log starts a new object. A malformed stored log throws, and this event is
         // dropped.
         JSONObject json = logs.isEmpty() ? new JSONObject() : new JSONObject(logs);
         JSONArray array = new JSONArray();
         int pos = 0;
         if (json.has("chart")) {
            array = json.getJSONArray("chart");
            pos = array.length();
         }
         // pos equals the current length, so the record is added at the end.
         array.put(pos, data);
         json.put("chart", array);
         sessionStore.saveAnalyticsLog(json.toString());
      } catch (JSONException ex) {
         ex.printStackTrace();
      }
   }

   @Override
   public int getUserAuth() {
      return Prefs.getInt2(sessionStore.context, "USER_AUTH");
   }

   @Override
   public boolean isOnline() {
      // True while no holding response is stored under tp_holding, which openUrl sets on every
      // response.
      return Prefs.getString2(sessionStore.context, "tp_holding").isEmpty();
   }

   @Override
   public void stopPolling() {
      // Deletes all rows of the API table, so getApiHistory returns an empty list afterwards.
      SQLiteDatabase db = sessionStore.getDbHelper().getWritableDatabase();
      db.delete("API", null, null);
      db.close();
   }

   @Override
   public String getPayload() throws JSONException {
      String detail = sessionStore.getSegDetail();
      if (detail.isEmpty()) return "";
      JSONArray segDetail = new JSONArray(detail);
      return sessionStore.buildSegments(segDetail, false);
   }

   @Override
   public void setSoundEnabled(boolean value) {
      // Writes the INTRO flag that isSocketConnected reads.
      Prefs.putBoolean(sessionStore.context, "INTRO", value);
   }

   /**
    * Returns an empty string for a missing key or a value that can't be read, so parseQuote and
    * parseNotifications never fail on a single field.
    */
   public String getJsonString(JSONObject json, String key) {
      String output = "";
      try {
         if (json.has(key))
            output = json.getString(key);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return output;
   }

   @Override
   public void updateSelection(int pos, int status) {
      if (pos == 0) {
         Prefs.putInt(sessionStore.context, "PRODUCT_TYPE", status);
      } else {
         if (pos == 1)
            Prefs.putInt(sessionStore.context, "ORDER_TYPE", status);
         else
            Prefs.putInt(sessionStore.context, "SAVE_DEF", status);
      }
   }

   @Override
   public void openUrl(String id) {
      if (holdingRequestActive) return;
      holdingRequestActive = true;
      String userId = id.split("-")[0];
      HashMap<String, String> params = new HashMap<>();
      params.put("user_id", userId);
      params.put("device", "android");
      final long apiTime = System.currentTimeMillis();
      String url = new StringBuilder().append(ServerConfig.dpHoldingApiUrl).append(userId).toString();
      sessionStore.postJsonObject(params, url, new ResponseCallback() {
         @Override
         public void onError(String response) {
            holdingRequestActive = false;
            if (AppFlags.enabled)
               sessionStore.logDatedEvent(ServerConfig.dpHoldingApiUrl, 0, apiTime, (System.currentTimeMillis() - apiTime), params.toString(), response);
            if (view == null) return;
            view.showTitle(response);
         }

         @Override
         public void onStatus(String status) {
            try {
               sessionStore.logErrorApi(sessionStore.getSessionData().userInfo.clientCode, sessionStore.getSessionData().userInfo.clientCode, ServerConfig.dpHoldingApiUrl, params.toString(), status);
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }

         @Override
         public void onResponse(JSONObject response) {
            holdingRequestActive = false;
            if (AppFlags.enabled)
               sessionStore.logDatedEvent(ServerConfig.dpHoldingApiUrl, 1, apiTime, (System.currentTimeMillis() - apiTime), params.toString(), response.toString());
            try {
               // The raw response is cached before msg is checked, so even a reply without msg
               // makes isOnline false.
               Prefs.putString(sessionStore.context, "tp_holding", response.toString());
               JSONObject apiMsg = response.getJSONObject("msg");
               // The list is cleared when either t1_holding or cost_price has at least one entry.
               if (apiMsg.getJSONArray("t1_holding").length() > 0 || apiMsg.getJSONArray("cost_price").length() > 0)
                  view.clearList();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
   }

   /**
    * Builds at most four StockQuotes from INDICES, or from the built-in list when nothing is
    * stored. Each entry is read as [type, symbol, name], with both prices set to "0".
    */
   public final void buildIndexList() {
      try {
         ArrayList<StockQuote> list = new ArrayList<>();

         String quotes = Prefs.getString2(sessionStore.context, "INDICES");
         if (quotes.isEmpty())
            quotes = "[[\"2\",\"2272\",\"S&P BSE BSE100\"],[\"2\",\"80997\",\"Nifty Bank\"],[\"2\",\"9074\",\"Nifty Energy\"],[\"2\",\"1\",\"S&P BSE SENSEX\"]]";
         JSONArray data = new JSONArray(quotes);
         for (int i = 0; i < data.length(); ++i) {
            // Entries after the fourth are ignored, so a stored list of six shows four.
            if (i >= 4) break;
            // An entry that is not an array or has fewer than three elements throws, and the view
            // gets no list at all.
            JSONArray item = data.getJSONArray(i);
            StockQuote quote = new StockQuote(item.getString(1), item.getString(2), "0", "0", false);
            list.add(quote);
         }
         view.showIndices(list);
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   @Override
   public boolean isReady() {
      // This is the value that getIndexIds sends as theme 2 when true and 1 when false.
      return sessionStore.isDarkTheme();
   }

   @Override
   public void setRefreshing(boolean aBoolean) {
      // Writes PDARK_THEME, which isActive reads.
      Prefs.putBoolean(sessionStore.context, "PDARK_THEME", aBoolean);
   }

   /**
    * In the background it merges each order section into the stored login JSON and builds one
    * ParsedTable per section. It then saves the merged JSON and gives the seven tables to
    * view.showQuotes on the UI thread.
    */
   public class OrderParseTask extends AsyncTask {
      /**
       * Holds the section string given to sendJson, which showQuotes receives as its last
       * argument.
       */
      public String userId;
      public JSONObject response;

      public OrderParseTask(String userId, JSONObject response) {
         this.userId = userId;
         this.response = response;
      }

      @Override
      public Object doInBackground(Object[] objects) {
         ArrayList<ParsedTable> tableData = new ArrayList<>();
         try {
            // If the stored login data is not JSON, the whole result is dropped and nothing is
            // saved or shown.
            JSONObject orderJson = new JSONObject(sessionStore.getLoginData());
            // The seven slots always keep this order: order, amoorder, trade, netposition,
            // activity, stock, margin. A missing section adds null, so the indices still match
            // showQuotes.
            if (response.has("order")) {
               JSONArray json = response.getJSONArray("order");
               tableData.add(new ParsedTable(json, false));
               orderJson.put("order", json);
            } else tableData.add(null);
            if (response.has("amoorder")) {
               JSONArray array = response.getJSONArray("amoorder");
               tableData.add(new ParsedTable(array, false));
               orderJson.put("amoorder", array);
            } else tableData.add(null);
            if (response.has("trade")) {
               JSONArray array2 = response.getJSONArray("trade");
               tableData.add(new ParsedTable(array2, false));
               orderJson.put("trade", array2);
            } else tableData.add(null);
            if (response.has("netposition")) {
               JSONArray array3 = response.getJSONArray("netposition");
               // Only netposition passes true as the second argument, and only margin below uses
               // the three-argument constructor.
               tableData.add(new ParsedTable(array3, true));
               orderJson.put("netposition", array3);
            } else tableData.add(null);
            if (response.has("activity")) {
               JSONArray array4 = response.getJSONArray("activity");
               tableData.add(new ParsedTable(array4, false));
               orderJson.put("activity", array4);
            } else tableData.add(null);
            if (response.has("stock")) {
               JSONArray array5 = response.getJSONArray("stock");
               orderJson.put("stock", array5);
               tableData.add(new ParsedTable(array5, false));
            } else tableData.add(null);
            if (response.has("margin")) {
               JSONArray array6 = response.getJSONArray("margin");
               orderJson.put("margin", array6);
               tableData.add(new ParsedTable(array6, false, true));
            } else tableData.add(null);
            // The merged JSON replaces the response so that onPostExecute saves login data with
            // the new sections.
            response = orderJson;
         } catch (JSONException e) {
            e.printStackTrace();
            // An empty list signals failure, and onPostExecute then neither saves nor updates the
            // view.
            tableData = new ArrayList<>();
         }
         return tableData;
      }

      @Override
      public void onPostExecute(Object object) {
         ArrayList<ParsedTable> tableData = (ArrayList<ParsedTable>) object;
         super.onPostExecute(tableData);
         // Any list that is not empty has exactly seven entries, because each section adds a table
         // or a null.
         if (tableData.size() == 0) return;
         sessionStore.saveLoginData(response.toString());
         try {
            view.showQuotes(tableData.get(0), tableData.get(1), tableData.get(2), tableData.get(3), tableData.get(4), tableData.get(5), tableData.get(6), userId);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   // -2E07 marks a missing price
   public final String sanitizePrice(String last) {
       // Returns "0.00" for null, for text that is not a number, and for the marker value. Any
       // other text is returned unchanged: "12.5" stays "12.5", "" becomes "0.00", and "-20000000"
       // becomes "0.00".
       if (last != null) {
          try {
             if (Double.parseDouble(last) != -2E07) {
                return last;
             }
          } catch (Exception e) {
             e.printStackTrace();
          }
       }
       return "0.00";
   }

   public final void parseQuote(JSONObject json, int type, Scrip scrip) {

      // Only type 2 replies set source, market and the derived codes. Other types leave those
      // scrip fields as they were.
      if(type == 2){
         String segCode = getJsonString(json, "Source");
         String market =  getJsonString(json, "Market");
         scrip.source = segCode;
         scrip.market = market;
         String segment;

         // Source BSE gives exchange code 1, NSE gives 2, MCX gives 5, and anything else,
         // including a missing source, gives 3.
         if(segCode.equals("BSE"))
            segment = "" + 1;
         else {
            if (segCode.equals("NSE"))
               segment = "" + 2;
            else {
               if (segCode.equals("MCX"))
                  segment = "" + 5;
               else {
                  segment = "" + 3;
               }
            }
         }
         scrip.exchangeCode = segment;

         // Market Equity gives segment 1, Derivative 2, Commodities 3 and Currency 4. Any other or
         // missing market keeps the 0 set here.
         segment = "" + 0;
         if(market.equals("Equity"))
            segment = "" + 1;
         else {
            if (market.equals("Derivative"))
               segment = "" + 2;
            else {
               if (market.equals("Commodities"))
                  segment = "" + 3;
               else
               if(market.equals("Currency"))
                    segment = "" + 4;
            }
         }

         scrip.segment = segment;
      }

      System.out.println(json.toString());

      // Fields copied with getJsonString become empty strings when their key is missing, which
      // replaces any earlier value.
      scrip.symbol = getJsonString(json, "Symbol");
      scrip.nseToken = getJsonString(json, "NSETOKEN");
      scrip.bseToken = getJsonString(json, "BSETOKEN");
      scrip.volume = getJsonString(json, "VolumeTradedToday");

      String last = getJsonString(json, "LastTradedPrice");
      scrip.ltp = last;

      scrip.netChangeIndicator = getJsonString(json, "NetChangeIndicator");
      scrip.change = getJsonString(json, "NetChange");

      scrip.changePercent = getJsonString(json, "NetChangePercentage");

      scrip.lastTradeQty = getJsonString(json, "LastTradeQuantity");
      scrip.lastTradeTime = getJsonString(json, "LastTradeTime");
      scrip.avgTradePrice = getJsonString(json, "AverageTradePrice");
      scrip.totalBuyQty = getJsonString(json, "TotalBuyQuantity");
      scrip.totalSellQty = getJsonString(json, "TotalSellQuantity");

      // The close, open, high and low prices pass through sanitizePrice and are written only when
      // isEmptyValue rejects the result, so otherwise the earlier values stay.
      last = getJsonString(json, "ClosePrice");
      last = sanitizePrice(last);

      if(!scrip.isEmptyValue(last)) scrip.close = last;
      last = getJsonString(json, "OpenPrice");

      last = sanitizePrice(last);
      if (!scrip.isEmptyValue(last))
         scrip.open = last;
      last = getJsonString(json, "HighPrice");

      last = sanitizePrice(last);
      if (!scrip.isEmptyValue(last))
         scrip.high = last;
      last = getJsonString(json, "LowPrice");

      last = sanitizePrice(last);
      if (!scrip.isEmptyValue(last))
         scrip.low = last;
      scrip.yearLow = getJsonString(json, "YearlyLow");
      scrip.yearHigh = getJsonString(json, "YearlyHigh");
      scrip.valueTradedToday = getJsonString(json, "ValueTradedToday");
      scrip.numberOfTradesToday = getJsonString(json, "NumberOfTradesToday");

      scrip.upperCircuit = getJsonString(json, "UpperCircuit");

      scrip.lowerCircuit = getJsonString(json, "LowerCircuit");

      scrip.buyExchange = getJsonString(json, "BuyExchange");

      scrip.sellExchange = getJsonString(json, "SellExchange");

      // When present, the absolute and percentage differences replace the net change values read
      // above.
      if (json.has("ABSOLUTEDIFF"))
         scrip.change = getJsonString(json, "ABSOLUTEDIFF");

      if (json.has("PERCENTAGEDIFF"))
         scrip.changePercent = getJsonString(json, "PERCENTAGEDIFF");

      scrip.underlyingLtp = getJsonString(json, "UNDERLYINGLTP");

      scrip.lastUpdateTime = getJsonString(json, "LastUpdateTime");
      scrip.series = getJsonString(json, "Series");

      scrip.instrumentType = getJsonString(json, "InstrumentType");

      scrip.expiryDate = getJsonString(json, "OEExpiryDate");
      scrip.strikePrice = getJsonString(json, "OEStrikePrice");
      scrip.optionType = getJsonString(json, "OEOptionType");
      scrip.isin = getJsonString(json, "ISINNumber");
      scrip.bseGroup = getJsonString(json, "BSEGroup");
      scrip.bseSymbol = getJsonString(json, "BSESymbol");
      scrip.boardLot = getJsonString(json, "BoardLot");
      scrip.daysToExpiry = getJsonString(json, "DaysToExpiry");
      scrip.multiplier = getJsonString(json, "Multiplier");
      scrip.pqFactor = getJsonString(json, "PQFactor");
      scrip.tradingUnit = getJsonString(json, "TradingUnit");

      scrip.expiryDate = getJsonString(json, "Expirydate");

      scrip.openInterest = getJsonString(json, "OpenInterest");
      scrip.openInterestHigh = getJsonString(json, "openInterestHigh");
      scrip.openInterestLow = getJsonString(json, "openInterestLow");
      scrip.securityKey = getJsonString(json, "SecurityKey");

      scrip.settlementType = getJsonString(json, "SettlementType");

      scrip.underlyingAsset = getJsonString(json, "UnderlyingAsset");
      scrip.repoTenure = getJsonString(json, "RepoTenure");

      scrip.securityType = getJsonString(json, "SecurityType");

      scrip.transferable = getJsonString(json, "Transferable");

      scrip.futureLtp = getJsonString(json, "FutureLTP");
      scrip.borrowAmt = getJsonString(json, "BorrowAMT");
      scrip.borrowRate = getJsonString(json, "BorrowRate");
      scrip.lendAmt = getJsonString(json, "LendAMT");
      scrip.lendRate = getJsonString(json, "LendRATE");
      scrip.lastTradeRate = getJsonString(json, "LastTradeRate");
      scrip.lastTradeAmt = getJsonString(json, "LastTradeAMT");

      // The filled scrip goes to the view once every field has been copied.
      view.showService(scrip);
   }

   @Override
   public void submitForm(String oldpsw, String newpsw, String confirmpsw, String token) {
      HashMap<String, String> params = new HashMap<>();
      params.put("login_token", token);
      params.put("old_password", oldpsw);
      params.put("new_password", newpsw);
      params.put("confirm_password", confirmpsw);
      params.put("device", "android");
      // passwords are masked in everything that gets logged
      HashMap<String, String> loggedParams = new HashMap<>(params);
      loggedParams.put("old_password", "***");
      loggedParams.put("new_password", "***");
      loggedParams.put("confirm_password", "***");
      final long apiTime = System.currentTimeMillis();
      sessionStore.postStringRequest(params, ServerConfig.changePasswordUrl, new ResponseCallback() {
         @Override
         public void onError(String message) {
            if (AppFlags.enabled)
               sessionStore.logDatedEvent(ServerConfig.changePasswordUrl, 0, apiTime, (System.currentTimeMillis() - apiTime), loggedParams.toString(), message);
            if (view == null) return;
            if (message.isEmpty())
               view.hideProgress();
            else
               view.showTitle(message);
         }

         @Override
         public void onStatus(String status) {
            try {
               sessionStore.logErrorApi(sessionStore.getSessionData().userInfo.clientCode, sessionStore.getSessionData().userInfo.clientCode, ServerConfig.changePasswordUrl, loggedParams.toString(), status);
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }

         @Override
         public void onResponse(JSONObject response) {
            if (AppFlags.enabled)
               sessionStore.logDatedEvent(ServerConfig.changePasswordUrl, 1, apiTime, (System.currentTimeMillis() - apiTime), loggedParams.toString(), response.toString());
            if (view == null) return;
            try {
               String stringData = response.getString("data");
               // A nonzero code with no "|" makes arrData[1] throw. The exception is caught after
               // setEnabled(false) has run, so no title is shown.
               String[] arrData = stringData.split("\\|");
               if (arrData[0].equals("0")) {
                  view.setEnabled(true);
               } else {
                  view.setEnabled(false);
                  view.showTitle(arrData[1]);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
   }

   @Override
   public void sendJson(String section, JSONObject response) {
      new TradeSessionRepository.OrderParseTask(section, response).execute(new Void[0]);
   }

   /**
    * Builds Notification2 items from the data array and shows them all at once. An item whose id
    * appears in the stored read-id list gets read_status "1" whatever the server sent; for
    * example, id "7" with read ids ["3","7"] becomes "1".
    */
   public void parseNotifications(JSONObject response) {
      try {
         JSONArray readIds = new JSONArray();
         try {
            // A missing or malformed read-id list leaves the empty array, so items keep their
            // server read status.
            String clicked = sessionStore.getNotificationIds();
            readIds = new JSONArray(clicked);
         } catch (JSONException e) {
            e.printStackTrace();
         }

         ArrayList<Notification2> notifications = new ArrayList<>();
         // A response without a valid data array throws before the view is called, so the previous
         // list stays on screen.
         JSONArray data = new JSONArray(response.getString("data"));
         for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            String id = getJsonString(item, "id");
            String subject = getJsonString(item, "title");
            String description = getJsonString(item, "message");
            String time = getJsonString(item, "datatime");
            String newId = getJsonString(item, "id");
            String readStatus = getJsonString(item, "read_status");
            for (int j = 0; j < readIds.length(); j++) {
               try {
                  String readId = readIds.getString(j);
                  if (readId.equals(newId)) {
                     readStatus = "1";
                     break;
                  }
               } catch (JSONException e) {
                  e.printStackTrace();
               }
            }
            Notification2 notification = new Notification2(id, subject, description, time, readStatus);
            notification.imageUrl = getJsonString(item, "image_url");
            notification.hypertextUrl = getJsonString(item, "hypertext_url");
            notification.hypertext = getJsonString(item, "hypertext");
            notifications.add(notification);
         }
         view.showRecords(notifications);
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   @Override
   public void showDialogMessage(String clientCode, String userId, boolean finish) {
      if (!watchlistRequested) {
         watchlistRequested = true;
      }
      if (!finish) {
         String data = sessionStore.getSegDetail();
         if (!data.isEmpty()) return;
      }
      HashMap<String, String> params = new HashMap<>();
      // The client code is sent as user_name or ucc depending on ServerConfig.isExternalHost.
      params.put(ServerConfig.isExternalHost ? "user_name" : "ucc", clientCode);

      params.put("device", "android");
      final long apiTime = System.currentTimeMillis();
      sessionStore.postStringRequest(params, ServerConfig.profileSegmentGetUrl, new ResponseCallback() {
         @Override
         public void onError(String message) {
            if (AppFlags.enabled)
               sessionStore.logDatedEvent(ServerConfig.profileSegmentGetUrl, 0, apiTime, (System.currentTimeMillis() - apiTime), params.toString(), message);
            if (view == null) return;
         }

         @Override
         public void onStatus(String status) {
            try {
               sessionStore.logErrorApi(sessionStore.getSessionData().userInfo.clientCode, sessionStore.getSessionData().userInfo.clientCode, ServerConfig.profileSegmentGetUrl, params.toString(), status);
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }

         @Override
         public void onResponse(JSONObject response) {
            if (AppFlags.enabled)
               sessionStore.logDatedEvent(ServerConfig.profileSegmentGetUrl, 1, apiTime, (System.currentTimeMillis() - apiTime), params.toString(), response.toString());
            try {
               JSONArray data = new JSONArray(response.getString("data"));
               sessionStore.updateFcmToken(data);
               sessionStore.saveSegDetail(data.toString());
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
   }

   /**
    * The array must hold at least 28 elements, at indices 0 to 27. A shorter array throws before
    * the view is called, and the error is only printed.
    */
   public final void parseUserDetails(JSONArray array, int value) {
      try {
         AccountDetails details = new AccountDetails(array.getString(0), array.getString(1),
               array.getString(2), array.getString(3), array.getString(4), array.getString(5),
               array.getString(6), array.getString(7), array.getString(8), array.getString(9),
               array.getString(10), array.getString(11), array.getString(12), array.getString(13),
               array.getString(14), array.getString(15), array.getString(16), array.getString(17),
               array.getString(18), array.getString(19), array.getString(20), array.getString(21),
               array.getString(22), array.getString(23), array.getString(24),
               array.getString(25), array.getString(26), array.getString(27));
         view.showRow(details, value);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads a positional JSON array. Index 5 is saved as login-init KYC data, and index 4 is saved
    * as the old login domain with "api/" added. The whole text is compared with OLD_VERSION, and
    * only changed text with index 1 equal to 1 reaches view.showBalance.
    */
   public static void applyVersionJson(TradeSessionRepository session, String data, boolean silent) {
      JSONArray json = null;
      try {
         json = new JSONArray(data);
         session.sessionStore.saveLoginInitKyc(json.getString(5));
         String domain = json.getString(4);
         // "d" becomes "d/api/" and "d/" stays "d/api/". An empty domain gives -1 on both sides of
         // the check, so it becomes "api/".
         domain = domain.lastIndexOf("/") == domain.length() - 1 ? domain : domain + "/";
         domain = domain + "api/";
         session.sessionStore.saveOldLoginDomain(domain);
         String oldVersionValue = session.sessionStore.getOldVersion();

         if (!oldVersionValue.equals(data)) {
            if (json.getInt(1) == 1)
               session.view.showBalance(json.getDouble(0), json.getInt(1));

            // The new text is stored even when the balance is not shown, so the same payload is
            // not acted on again. An exception before this point leaves OLD_VERSION unchanged.
            Prefs.putString(session.sessionStore.context, "OLD_VERSION", data);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }
}
