package com.alralor.ajmanproperties.utils;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * Static helper that sends JSON requests through one shared Volley queue.
 */
public class VolleyRequestManager {
    public static RequestQueue queue;

    /**
     * Must run before any request is made. Until then queue is null, and queue.add throws a
     * NullPointerException.
     */
    public static void intializeManager(Context ctx){
        queue = Volley.newRequestQueue(ctx);
    }

    /**
     * body is sent as the raw request body string. Callers pass "" for a GET.
     */
    public static void perfomJSONObjectRequest(
            int requestType,
            String url,
            String body,
            Response.Listener<JSONObject> successListener,
            Response.ErrorListener errorListener
    ) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                requestType,
                url,
                body,
                successListener,
                errorListener
        );
        // Each attempt times out after 30000 ms. Volley's default retry count and backoff
        // multiplier are kept.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        queue.add(jsonObjectRequest);
    }

    /**
     * Same as the String overload, but the body is given as a JSONObject.
     */
    public static void perfomJSONObjectRequest(
            int requestType,
            String url,
            JSONObject body,
            Response.Listener<JSONObject> successListener,
            Response.ErrorListener errorListener
    ) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                requestType,
                url,
                body,
                successListener,
                errorListener
        );
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        queue.add(jsonObjectRequest);
    }
}
