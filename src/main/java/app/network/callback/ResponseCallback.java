/*
 * Request callback: subclasses handle error text and JSON responses, and onStatus does nothing
 * unless overridden.
 */
package app.network.callback;

import org.json.JSONObject;

public abstract class ResponseCallback {
    public abstract void onError(String response);

    public abstract void onResponse(JSONObject response);

    public void onStatus(String status) {
    }
}
