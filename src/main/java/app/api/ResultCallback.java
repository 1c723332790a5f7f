/*
 * Adapts a JSON-object ResponseCallback to Volley listeners, so a response object is passed on in
 * its string form.
 */
package app.api;

import app.network.callback.ResponseCallback;

import com.android.volley.Response;

import org.json.JSONObject;

public class ResultCallback extends ResponseCallback {
    public final RequestHelper helper;
    public final Response.Listener successListener;
    public final Response.ErrorListener errorListener;

    @Override
    public void onResponse(JSONObject response) {
        String tag = helper.TAG;
        response.toString();
        successListener.onResponse(response.toString());
    }

    @Override
    public void onError(String errorMessage) {
        String tag = helper.TAG;
        // The error message is dropped and the listener receives a null VolleyError, so it must
        // handle null.
        errorListener.onErrorResponse(null);
    }

    public ResultCallback(RequestHelper requestHelper, Response.Listener successListener, Response.ErrorListener errorListener) {
        this.helper = requestHelper;
        this.successListener = successListener;
        this.errorListener = errorListener;
    }
}
