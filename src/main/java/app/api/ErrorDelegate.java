/*
 * Error listener that passes each Volley error, unchanged and with no handling of its own, to the
 * listener given at construction.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ErrorDelegate implements Response.ErrorListener {
    public final RequestHelper helper;
    public final Response.ErrorListener listener;

    @Override
    public void onErrorResponse(VolleyError error) {
        String tag = helper.TAG;
        listener.onErrorResponse(error);
    }

    public ErrorDelegate(RequestHelper requestHelper, Response.ErrorListener listener) {
        this.helper = requestHelper;
        this.listener = listener;
    }
}
