/*
 * Volley string request that sends a JSONObject as its JSON body and delivers the reply to its
 * listener as a string.
 */
package app.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

public class JsonObjectBodyRequest extends StringRequest {
    public final JSONObject body;

    @Override
    public byte[] getBody() throws AuthFailureError {
        // getBytes uses the platform default charset, which is UTF-8 on Android, matching the
        // declared content type; body must be non-null by the time Volley sends.
        return body.toString().getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    public JsonObjectBodyRequest(RequestHelper requestHelper, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, JSONObject body) {
        super(method, url, listener, errorListener);
        this.body = body;
    }
}
