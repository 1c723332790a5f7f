/*
 * Forwards every response string to the wrapped listener. The trial JSON parse has no effect: its
 * result and any JSONException are discarded, so invalid JSON is passed on too.
 */
package app.api;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCheckListener implements Response.Listener<String> {
    public final RequestHelper helper;
    public final Response.Listener<String> listener;

    @Override
    public void onResponse(String response) {
        try {
            new JSONObject(response);
        } catch (JSONException ignored) {
        }
        String tag = helper.TAG;
        listener.onResponse(response);
    }

    public JsonCheckListener(RequestHelper requestHelper, Response.Listener<String> listener) {
        this.helper = requestHelper;
        this.listener = listener;
    }
}
