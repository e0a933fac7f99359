/*
 * Reports an app start to Google Analytics' collect endpoint as a single screenview hit.
 * Constructing SMStartTracking reads the device id, builds the endpoint URL and at once starts an
 * AsyncTask that posts the form on a background thread, so each new instance sends one hit. The
 * response is not read, and errors are only printed.
 */
package com.sm.sdk.inapp.tracking;

import android.content.Context;
import android.os.AsyncTask;

import com.sm.sdk.inapp.util.SMDeviceHelper;
import com.sm.sdk.inapp.util.SMUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * SmInApp SDK
 */
public final class SMStartTracking {
    private Context context;
    private String endpoint;
    private String deviceId;

    /**
     * There is no separate send method; the constructor itself fires the request.
     */
    public SMStartTracking(Context context) {
        this.context = context;
        // Get device Id
        deviceId = SMDeviceHelper.getDeviceId(context);
        // Create endpoint
        endpoint = "http://www.google-analytics.com/collect?v=1&tid=UA-XXXXXXXX-X&cid=" + deviceId + "&t=screenview&sc=start&an=abc&av=1.0&aid=abc&aiid=com.android.vending&cd=abc";
        // Must come after endpoint is set, because the task's field initializers read endpoint
        // when the task object is created here on the calling thread.
        new HttpRequest().execute();
    }

    /**
     * The client and the post are created as fields, so they exist before doInBackground runs on
     * the worker thread.
     */
    private class HttpRequest extends AsyncTask<Void, Void, Void> {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(endpoint);

        @Override
        protected Void doInBackground(Void... params) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("v", "1"));
                nameValuePairs.add(new BasicNameValuePair("tid", "UA-XXXXXXXX-X"));
                nameValuePairs.add(new BasicNameValuePair("cid", deviceId));
                nameValuePairs.add(new BasicNameValuePair("t", "screenview"));
                nameValuePairs.add(new BasicNameValuePair("an", SMUtil.getApplicationName(context)));
                nameValuePairs.add(new BasicNameValuePair("av", "1.0"));
                nameValuePairs.add(new BasicNameValuePair("aid", context.getPackageName()));
                nameValuePairs.add(new BasicNameValuePair("aiid", "googleplay"));
                nameValuePairs.add(new BasicNameValuePair("cd", context.getPackageName()));
                nameValuePairs.add(new BasicNameValuePair("sc", "start"));
                // The body repeats the query-string fields with different values for an, aid, aiid
                // and cd; both sets go out in the same request.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httpclient.execute(httppost);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The task's result type is Void, so null is the only possible return.
            return null;
        }
    }
}
