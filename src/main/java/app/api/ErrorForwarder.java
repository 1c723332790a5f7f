/*
 * Passes each Volley error unchanged to the wrapped listener. The tag string stored at
 * construction does not change what is forwarded or to whom.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ErrorForwarder implements Response.ErrorListener {
    public final RequestHelper helper;
    public final String tag;
    public final Response.ErrorListener listener;

    @Override
    public void onErrorResponse(VolleyError error) {
        String helperTag = helper.TAG;
        listener.onErrorResponse(error);
    }

    public ErrorForwarder(RequestHelper requestHelper, String tag, Response.ErrorListener listener) {
        this.helper = requestHelper;
        this.tag = tag;
        this.listener = listener;
    }
}
