package helpers;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.torlevia.pay.TorleviaApp;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// The app's one client for the wallet API: JSON in, JSON out, through Volley
public class ApiClient {
    public static final String BASE_URL = "https://api.wallet.example/API/do/";
    public static final DefaultRetryPolicy RETRY_POLICY = new DefaultRetryPolicy(40000, 0, 1.0F);

    private static RequestQueue queue;
    private static Context queueContext;

    public interface ApiCallback2 {
        void onSuccess(JSONObject response);

        void onError(VolleyError error);
    }

    // POSTs body to the endpoint (a full URL is used as it is); auth adds the user's bearer token
    public static void request(boolean auth, String endpoint, JSONObject body, Context context, ApiCallback2 callback) {
        send(Request.Method.POST, auth, url(endpoint), body, context, callback);
    }

    // The same as a GET, with the body's fields as query parameters
    public static void get(boolean auth, String endpoint, JSONObject body, Context context, ApiCallback2 callback) {
        Uri.Builder uri = Uri.parse(url(endpoint)).buildUpon();
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            uri.appendQueryParameter(key, body.opt(key).toString());
        }
        send(Request.Method.GET, auth, uri.build().toString(), null, context, callback);
    }

    private static String url(String endpoint) {
        return endpoint.startsWith("http") ? endpoint : BASE_URL + endpoint;
    }

    private static void send(int method, boolean auth, String url, JSONObject body, Context context, ApiCallback2 callback) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, body, callback::onSuccess, callback::onError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                if (auth) {
                    headers.put("Authorization", "Bearer " + TorleviaApp.getPref("Token", context));
                }
                return headers;
            }
        };
        request.setRetryPolicy(RETRY_POLICY);
        queue(context).add(request);
    }

    // The app's one request queue, for the requests that are built by hand too
    public static synchronized RequestQueue queue(Context context) {
        Context app = context.getApplicationContext();
        if (queue == null || queueContext != app) {
            if (queue != null) {
                queue.stop();
            }
            queue = Volley.newRequestQueue(app);
            queueContext = app;
        }
        return queue;
    }
}
