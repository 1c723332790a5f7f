/*
 * Wraps a string listener and passes each response to it unchanged, with no parsing, filtering or
 * conversion.
 */
package app.api;

import com.android.volley.Response;

public class StringResponseForwarder implements Response.Listener<String> {
    public final RequestHelper helper;
    public final Response.Listener<String> listener;

    @Override
    public void onResponse(String response) {
        String tag = helper.TAG;
        listener.onResponse(response);
    }

    public StringResponseForwarder(RequestHelper requestHelper, Response.Listener<String> listener) {
        this.helper = requestHelper;
        this.listener = listener;
    }
}
