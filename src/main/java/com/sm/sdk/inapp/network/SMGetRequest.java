package com.sm.sdk.inapp.network;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Gets a URL and parses the answer as a JSON object.
 */
public final class SMGetRequest extends JsonObjectRequest {
    public SMGetRequest(Context context, String url, JSONObject jsonRequest,
                        Listener<JSONObject> listener, ErrorListener errorListener) {
        // Failures, including a reply that is not a JSON object, reach errorListener rather than
        // listener.
        super(Method.GET, url, jsonRequest, listener, errorListener);
    }
}
