/*
 * Volley string request whose body is the given map turned into a JSON object, so a map with key a
 * and string value 1 is sent as {"a":"1"}.
 */
package app.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

import org.json.JSONObject;

public class MapBodyRequest extends StringRequest {
    public final Map params;

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The JSON is rebuilt on each getBody call, so it reflects the map's contents at the
        // moment Volley sends.
        return (new JSONObject(this.params)).toString().getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    public MapBodyRequest(RequestHelper requestHelper, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Map params) {
        super(method, url, listener, errorListener);
        this.params = params;
    }
}
