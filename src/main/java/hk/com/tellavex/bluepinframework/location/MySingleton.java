package hk.com.tellavex.bluepinframework.location;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, for the profile and the position log.
 */
public class MySingleton {

    private static MySingleton instance;
    private final RequestQueue requestQueue;

    private MySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized MySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new MySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    /**
     * Cancels what is queued, stops the queue and drops the instance, so the next getInstance
     * starts afresh.
     */
    public void clearSingleton() {
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
        synchronized (MySingleton.class) {
            instance = null;
        }
    }
}
