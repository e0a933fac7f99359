/*
 * Sends its name-value pairs as form fields and hands the answer, parsed as one JSON object, to a
 * listener. Volley calls getParams when it writes the body, then parseNetworkResponse to decode
 * the bytes with the charset named in the response headers, then deliverResponse with the parsed
 * object. A charset or JSON failure becomes a ParseError, which goes to the error listener instead
 * of the listener.
 */
package com.sm.sdk.inapp.network;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts its name-value pairs as a form and parses the answer as a JSON object.
 */
public final class SMPostRequest extends Request<JSONObject> {
    private final List<BasicNameValuePair> params;
    private final Listener<JSONObject> listener;

    public SMPostRequest(Context context, int method, String url, List<BasicNameValuePair> params,
                         Listener<JSONObject> listener, ErrorListener errorListener) {
        super(method, url, errorListener);
        // The list is kept as given and read only when Volley asks for the body.
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        // Pairs with the same name keep only the last value, since the map holds one value per
        // key.
        Map<String, String> map = new HashMap<String, String>();
        for (BasicNameValuePair param : params) {
            map.put(param.getName(), param.getValue());
        }
        return map;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cache entry is built from the response headers, so Volley may reuse this answer
            // under its own caching rules.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
