/*
 * Wraps one shared Volley RequestQueue. intializeManager creates it once. The two
 * perfomJSONObjectRequest overloads, taking the body as a String or a JSONObject, each build a
 * JsonObjectRequest with a 30-second initial timeout and Volley's default retry count and backoff,
 * then enqueue it. Results reach the caller only through the listeners passed in. getErrorMessage
 * turns a VolleyError into display text.
 */
package com.alralor.ajmanproperties.utils;

import android.content.Context;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyRequestManager {
    /**
     * Public and static, so any code can read or replace the queue; it is null until
     * intializeManager runs.
     */
    public static RequestQueue queue;

    /**
     * Must run before any request is made. Until then queue is null, and queue.add throws a
     * NullPointerException. The first call makes the queue; later calls keep it, and its threads.
     */
    public static void intializeManager(Context ctx){
        if (queue == null) {
            queue = Volley.newRequestQueue(ctx);
        }
    }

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
        // The timeout grows by the backoff multiplier on each retry. With the defaults of one
        // retry and a multiplier of 1, the timeout is 30000 ms on the first try and 60000 ms on
        // the retry.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        // add returns at once; the listeners are called later, when Volley delivers the result.
        queue.add(jsonObjectRequest);
    }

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
        // Same retry policy as the String overload, so both kinds of body time out alike.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        queue.add(jsonObjectRequest);
    }

    /**
     * The message a screen shows for a failed request, as AdminDashboardScreen words it: the error
     * type when no answer came, else the server's "message" by status code.
     */
    public static String getErrorMessage(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;
        String errorMessage = "Some unexpected error occurred";
        // networkResponse is null when no HTTP response came back at all, for example after a
        // timeout or with no connection.
        if (networkResponse == null) {
            // The exact class is compared, so subclasses do not match. Any other error with no
            // response keeps the default text.
            if (error.getClass().equals(TimeoutError.class)) {
                errorMessage = "Request timeout";
            } else if (error.getClass().equals(NoConnectionError.class)) {
                errorMessage = "No Internet Connection";
            }
        }
        else {
            // The body bytes are decoded with the platform's default charset.
            String result = new String(networkResponse.data);
            try {
                JSONObject response = new JSONObject(result);
                // Both "status" and "message" are required. If either is missing, or the body is
                // not JSON, the JSONException keeps the default text whatever the status code.
                String status = response.getString("status");
                String message = response.getString("message");

                Log.e("Error Status", status);
                Log.e("Error Message", message);

                // For example, 400 with message "Invalid email" becomes "Invalid email Check your
                // inputs". A 404 ignores the server's message, and other codes such as 403 keep
                // the default text.
                if (networkResponse.statusCode == 404) {
                    errorMessage = "Resource not found";
                } else if (networkResponse.statusCode == 401) {
                    errorMessage = message;
                } else if (networkResponse.statusCode == 400) {
                    errorMessage = message + " Check your inputs";
                } else if (networkResponse.statusCode == 500) {
                    errorMessage = message + " Please try again later";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return errorMessage;
    }
}
