/*
 * Interprets a server JSON reply by its record1 status code and routes it to a ResponseCallback as
 * a success or an error message. On codes 5 and 25 it also updates the server settings.
 */
package app.api;

import app.config.ServerConfig;
import app.network.callback.ResponseCallback;

import com.android.volley.Response;

import org.json.JSONObject;

public class ResponseHandler implements Response.Listener<String> {
    public final ApiManager sessionManager;
    public final ResponseCallback callback;

    @Override
    public void onResponse(String response) {
        try {
            JSONObject resp = new JSONObject(response);
            if (resp.getJSONArray("record1").getInt(0) == 0) {
                callback.onResponse(resp);
            } else if (resp.has("record6")) {
                callback.onError(resp.getJSONArray("record6").getString(1));
            } else if (resp.getJSONArray("record1").getString(0).equals("5") || resp.getJSONArray("record1").getString(0).equals("25")) {
                if (resp.has("end_domain")) ServerConfig.setBaseUrl(resp.getString("end_domain"));
                if (resp.has("version_domain"))
                    sessionManager.saveVersionDomain(resp.getString("version_domain"));
                callback.onError(resp.getJSONArray("record1").getString(0) + "<<->>" + resp.getJSONArray("record1").getString(1));
            } else {
                callback.onError(resp.getJSONArray("record1").getString(1));
            }
        } catch (Exception e) {
            // Reached on malformed JSON or a missing record1, and also when the callback's own
            // methods throw; the callback then gets onError("") and a status text.
            e.printStackTrace();
            callback.onError("");
            callback.onStatus("200 - " + e.toString());
        }
    }

    public ResponseHandler(ApiManager apiManager, ResponseCallback callback) {
        this.sessionManager = apiManager;
        this.callback = callback;
    }
}
