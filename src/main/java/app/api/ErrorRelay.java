/*
 * Relays each Volley error unchanged to the error listener supplied at construction, adding no
 * handling, filtering or conversion of its own.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ErrorRelay implements Response.ErrorListener {
    public final RequestHelper helper;
    public final Response.ErrorListener errorListener;

    @Override
    public void onErrorResponse(VolleyError error) {
        String tag = helper.TAG;
        errorListener.onErrorResponse(error);
    }

    public ErrorRelay(RequestHelper requestHelper, Response.ErrorListener errorListener) {
        this.helper = requestHelper;
        this.errorListener = errorListener;
    }
}
