/*
 * Loads notifications for NotificationView and records closed ones. fetchFromServer first shows
 * the last cached reply from Prefs, or the shimmer if there is none, then posts to the analytics
 * base URL; a successful reply is cached and parsed again. parseNotifications turns the reply's
 * data array into Notification2 items, forcing readStatus to "1" for ids in ApiManager's stored
 * closed list, and hands them to the view. closeNotification adds the id to that stored list and
 * posts it to the server. view must be set before fetchFromServer, which calls it synchronously.
 */
package app.notification.journal;

import app.api.ApiManager;
import app.api.Prefs;
import app.config.AppFlags;
import app.config.ServerConfig;
import app.model.Notification2;
import app.network.callback.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPresenterImpl implements NotificationPresenter {

    /**
     * Set by NotificationFragment; the network callbacks return early while it is null.
     */
    public NotificationView view;
    public ApiManager dataSource;

    @Inject
    public NotificationPresenterImpl(ApiManager apiManager) {
        this.dataSource = apiManager;
    }

    public void fetchFromServer(final String loginId, final String loginToken) {
        final long startTime = System.currentTimeMillis() / 1000;

        final HashMap<String, String> params = new HashMap<>();
        params.put("loginid", loginId);
        params.put("login_token", loginToken);
        params.put("device", "android");

        // The cached copy of the last server reply is shown right away; the shimmer is shown only
        // when there is none.
        String res = Prefs.getString2(dataSource.context, "notification");
        if (!res.isEmpty()) {
            try {
                parseNotifications(new JSONObject(res));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            view.showLoading();
        }

        final long requestStart = System.currentTimeMillis();
        String baseUrl = dataSource.getSetAnalytics();
        // Without a base URL no request is made, and any cached list already shown stays.
        if (baseUrl.isEmpty()) {
            view.hideLoading();
            return;
        }

        // The path joins the base URL, "/api/" and ServerConfig.getNotificationPath.
        dataSource.postStringRequest(params, baseUrl + "/api/" + ServerConfig.getNotificationPath,
                new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (AppFlags.enabled) {
                            // Logged with status 1 on success and 0 on error, along with the
                            // request start time and the elapsed milliseconds.
                            dataSource.logDatedEvent(ServerConfig.getNotificationPath, 1, requestStart,
                                    System.currentTimeMillis() - requestStart, params.toString(), response.toString());
                        }

                        if (view == null) {
                            return;
                        }

                        view.hideLoading();
                        try {
                            // Cached before parsing, so the reply is kept for next time even if
                            // parsing throws.
                            Prefs.putString(dataSource.context, "notification", response.toString());
                            parseNotifications(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // Status replies are reported through logErrorApi with the request params; the
                    // view is not updated.
                    @Override
                    public void onStatus(String responseStr) {
                        try {
                            dataSource.logErrorApi(dataSource.getSessionData().userInfo.clientCode,
                                    dataSource.getSessionData().userInfo.clientCode,
                                    ServerConfig.getNotificationPath, params.toString(), responseStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (AppFlags.enabled) {
                            dataSource.logDatedEvent(ServerConfig.getNotificationPath, 0, requestStart,
                                    System.currentTimeMillis() - requestStart, params.toString(), errorMessage);
                        }

                        if (view == null) {
                            return;
                        }

                        view.hideLoading();
                        view.onError(errorMessage);
                    }
                });
    }

    /**
     * Builds the list in server order and passes it to view.showNotifications, even when it is
     * empty. A JSONException on the data field or on any item drops the whole update.
     */
    public void parseNotifications(JSONObject response) {
        ArrayList<Notification2> items = new ArrayList<>();

        try {
            JSONArray closeNotifications = new JSONArray();
            try {
                // The stored closed ids come as a JSON array string; if it is unreadable, the list
                // stays empty and the server's read_status values stand.
                closeNotifications = new JSONArray(dataSource.getNotificationIds());
            } catch (JSONException e) {
            }

            // data is read as a string and parsed again, so it may hold either a nested array or a
            // string that contains one.
            JSONArray data = new JSONArray(response.getString("data"));
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);

                String id = getStringOrEmpty(item, "id");
                String title = getStringOrEmpty(item, "title");
                String message = getStringOrEmpty(item, "message");
                // The reply's date key is "datatime", spelled exactly as here.
                String datetime = getStringOrEmpty(item, "datatime");

                String readStatus = getStringOrEmpty(item, "read_status");
                // A locally closed id overrides the server value: with stored ids ["7"], item "7"
                // with read_status "0" becomes "1". The match is exact and case-sensitive.
                for (int j=0; j<closeNotifications.length(); j++) {
                    try {
                        if (closeNotifications.getString(j).equals(id)) {
                            readStatus = "1";

                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Notification2 model = new Notification2(id, title, message, datetime, readStatus);

                model.imageUrl = getStringOrEmpty(item, "image_url");
                model.hypertextUrl = getStringOrEmpty(item, "hypertext_url");
                model.hypertext = getStringOrEmpty(item, "hypertext");

                items.add(model);
            }

            view.showNotifications(items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the key is absent or reading fails, so the model fields are never null.
     */
    public String getStringOrEmpty(JSONObject jsonObject, String key) {
        String value = "";

        try {
            if (jsonObject.has(key)) {
                value = jsonObject.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    public void closeNotification(String id) {
        // Non-empty ids are remembered locally as closed, and the server is told as well
        if (!id.isEmpty()) {
            dataSource.addNotificationId(id);
        }

        final long startTime = System.currentTimeMillis() / 1000;

        final HashMap<String, String> params = new HashMap<>();
        // The close request is sent even for an empty id; only the local record skips it.
        params.put("close_id", id);
        params.put("device", "android");

        // A successful reply is ignored; errors go to the view if one is set.
        dataSource.postStringRequest(params, ServerConfig.updateNotificationUrl, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {

            }

            @Override
            public void onError(String errorMessage) {
                if (view == null) {
                    return;
                }

                view.onError(errorMessage);
            }

        });
    }


}
