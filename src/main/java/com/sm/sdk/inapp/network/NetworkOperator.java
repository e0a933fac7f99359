/*
 * Sends the SDK's HTTP calls through one shared Volley queue: registering a push id, fetching
 * location data, fetching local push messages and reporting an install referrer. A single instance
 * comes from getInstance, and init must be called on it before any request method, because init
 * supplies the context and the queue that those methods use. Each request method builds its form
 * parameters, wraps them in an SMGetRequest or SMPostRequest, and enqueues it; results reach the
 * caller only through the listener and error listener passed in.
 */
package com.sm.sdk.inapp.network;

import android.content.Context;

import com.sm.sdk.inapp.SmInAppSDK;
import com.sm.sdk.inapp.util.SMDeviceHelper;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class NetworkOperator {

    private static final String TAG = NetworkOperator.class.getSimpleName();
    private static NetworkOperator defaultInstance;
    private Context context;
    private RequestQueue requestQueue;

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, so later
     * calls return the same object without synchronizing.
     */
    public static NetworkOperator getInstance() {
        if (defaultInstance == null) {
            synchronized (NetworkOperator.class) {
                if (defaultInstance == null) {
                    defaultInstance = new NetworkOperator();
                }
            }
        }
        return defaultInstance;
    }

    public NetworkOperator init(Context context) {
        this.context = context;
        // SMVolley.init must have run first; otherwise getRequestQueue throws
        // IllegalStateException and this instance keeps no queue.
        requestQueue = SMVolley.getRequestQueue();
        return this;
    }

    public void sendRegId(String reg_id, Listener<JSONObject> listener, ErrorListener errorListener) {
        // The registration post carries the id, this app's package, the username from SmInAppSDK
        // and the device id built in getSendRegParam.
        SMPostRequest request = new SMPostRequest(context, Method.POST, "http://tool.portal-one.example/push-sdk/gcm.php?registerId=1", getSendRegParam(reg_id), listener, errorListener);
        requestQueue.add(request);
    }

    private List<BasicNameValuePair> getSendRegParam(String reg_id) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("gcmId", reg_id));
        params.add(new BasicNameValuePair("packageName", context.getPackageName()));
        params.add(new BasicNameValuePair("dealerId", SmInAppSDK.getUsername()));
        params.add(new BasicNameValuePair("deviceId", SMDeviceHelper.getDeviceId(context)));
        return params;
    }
    
    public void getLang(Listener<JSONObject> listener, ErrorListener errorListener) {
        // A GET with null parameters; the JSON reply goes to the listener, which can use it to
        // pick the country code passed to getPushLocal.
        SMGetRequest request = new SMGetRequest(context, "http://api-ip-global.geo-four.example/json", null, listener,
                errorListener);
        requestQueue.add(request);
    }
    
    /**
     * Posts the package, the given country code and the device language, and hands the JSON reply
     * to the listener.
     */
    public void getPushLocal(String countryCode, Listener<JSONObject> listener, ErrorListener errorListener) {
        SMPostRequest request = new SMPostRequest(context, Method.POST, "http://api.push-two.example/push/get_local_message",
                getPushParams(countryCode), listener, errorListener);
        requestQueue.add(request);
    }
    
    private List<BasicNameValuePair> getPushParams(String countryCode) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("package_name", context.getPackageName()));
        params.add(new BasicNameValuePair("countrycode", countryCode));
        // Send language
        String lang_locale = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
        // Lower-casing with Locale.ENGLISH keeps the result free of the device's own casing rules;
        // a default locale of English yields "en".
        params.add(new BasicNameValuePair("lang", lang_locale));
        return params;
    }

    /**
     * Posts the referrer as source together with this app's package name.
     */
    public void sendReferrer(String referrer, Listener<JSONObject> listener, ErrorListener errorListener) {
        SMPostRequest request = new SMPostRequest(context, Method.POST, "http://api.promo-three.example/app/inapp_sdk/cross_promotion.php",
                getReferrerParams(referrer), listener, errorListener);
        requestQueue.add(request);
    }
    
    private List<BasicNameValuePair> getReferrerParams(String referrer) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("source", referrer));
        params.add(new BasicNameValuePair("package_name", context.getPackageName()));
        return params;
    }
}
