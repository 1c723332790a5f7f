/*
 * Sends form-encoded POST requests through the shared Volley queue and forwards each response
 * string or error to the caller's listeners.
 */
package app.api;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

import javax.inject.Inject;

public class RequestHelper {
    public final String TAG = RequestHelper.class.getSimpleName();

    @Inject
    public RequestHelper() {
    }

    public void sendRequest(Context context, String url, final Map<String, String> params,
                            final Response.Listener<String> listener, final Response.ErrorListener errorListener) {


        // Adds the current time in milliseconds under refTime, which modifies the caller's map.
        // The map must therefore be mutable, and because this runs before the try, a failure here
        // reaches the caller.
        params.put("refTime", "" + System.currentTimeMillis());
        params.toString();
        params.toString();
        try {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String tag = TAG;
                        listener.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String tag = TAG;
                        errorListener.onErrorResponse(error);
                    }
                }) {
                    @Override
                    public Map<String, String> getParams() throws AuthFailureError {
                        // Volley reads this when it builds the body at send time, so the caller's
                        // own map is returned rather than a copy.
                        return params;
                    }
                };

        // A LIMIT key selects the isLogin policy in VolleyQueueManager: a 30 s timeout instead of
        // 15 s, with no retries in either case.
        VolleyQueueManager.getInstance(context).enqueue(stringRequest, params.containsKey("LIMIT"));
        }catch (Exception e){e.printStackTrace();}
    }

}
