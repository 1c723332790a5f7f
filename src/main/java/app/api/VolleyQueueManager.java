/*
 * Holds one process-wide Volley RequestQueue, backed by a disk cache in the volley folder of the
 * app cache directory and by a HurlStack network. getInstance creates the manager on its first
 * call. enqueue gives each request a timeout policy with no retries and turns off response caching
 * before adding it to the queue.
 */
package app.api;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.lang.ref.WeakReference;

public class VolleyQueueManager {
    public static VolleyQueueManager instance;
    public RequestQueue requestQueue;
    public WeakReference<Context> contextRef;

    public VolleyQueueManager(Context context) {
        contextRef = new WeakReference<>(context);
        // The queue is built in the constructor while the caller still holds the context strongly,
        // since the WeakReference alone would not keep it alive.
        requestQueue = getRequestQueue();
    }

    public static synchronized VolleyQueueManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyQueueManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            Context appContext = contextRef.get().getApplicationContext();

            BasicNetwork stack = new BasicNetwork(new HurlStack());

            // Specify cache location explicitly
            Cache cache = new DiskBasedCache(new File(appContext.getCacheDir(), "volley"));

            requestQueue = new RequestQueue(cache, stack);
            requestQueue.start();
        }
        return requestQueue;
    }

    public <T> void enqueue(Request<T> request, boolean isLogin) {
        int timeout = isLogin ? 15000 : 30 * 1000;
        System.out.println("Delay " + timeout);
        // The timeout is 30000 ms when isLogin is true and 15000 ms otherwise; 0 retries with a
        // backoff of 0 means a single attempt.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(isLogin ? 30000 : 15000, 0, 0.0f);
        request.setShouldCache(false);
        request.setRetryPolicy(retryPolicy);
        getRequestQueue().add(request);
    }
}
