/*
 * Parses each reply as JSON and hands the resulting object to the ResponseCallback without
 * inspecting any status field.
 */
package app.api;

import app.network.callback.ResponseCallback;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseListener implements Response.Listener<String> {
    public final ResponseCallback callback;

    @Override
    public void onResponse(String response) {
        try {
            JSONObject resp = new JSONObject(response);
            callback.onResponse(resp);
        } catch (JSONException e) {
            // On text that is not JSON, the callback gets onError with an empty message and then a
            // status that begins "200 - " followed by the exception text.
            e.printStackTrace();
            callback.onError("");
            callback.onStatus("200 - " + e.toString());
        }
    }

    public JsonResponseListener(ApiManager apiManager, ResponseCallback callback) {
        this.callback = callback;
    }
}
