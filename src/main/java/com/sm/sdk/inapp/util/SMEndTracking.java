/*
 * Sends one Google Analytics "screenview" hit with session control "end", keyed by this device's
 * ID, each time an instance is constructed. The constructor builds a collect URL with parameters
 * in its query string, then starts an inner AsyncTask that POSTs a form-encoded parameter set to
 * that URL on a background thread. The task reads the outer fields directly, and a network failure
 * is only printed.
 */
package com.sm.sdk.inapp.util;

import android.content.Context;
import android.os.AsyncTask;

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

public final class SMEndTracking {
	
	private Context	context;
	private String	deviceId;
	private String	endpoint;
	
	public SMEndTracking(final Context context) {
		this.context 	= context;
		// Looked up once here so the query string and the POST body carry the same client ID.
		this.deviceId	= SMDeviceHelper.getDeviceId(context);
		String base 	= "http://www.google-analytics.com/collect?v=1";
		String tid		= "&tid=UA-XXXXXXXX-X";
		String cid		= "&cid=" + this.deviceId;
		String t		= "&t=screenview";
		String sc		= "&sc=end";
		String an		= "&an=" + "abc";
		String av		= "&av=" + "1.0";
		String aid		= "&aid=" + "abc";
		String aiid		= "&aiid=" + "com.android.vending";
		String cd		= "&cd=" + "abc";
		
		// Must be assigned before the task on the next line is created, because the task's field
		// initializers read it.
		this.endpoint 	= base + tid + cid + t + sc + an + av + aid + aiid + cd;
		new HttpRequest().execute();
	}
	
	private class HttpRequest extends AsyncTask<Void, Void, Void> {
		/**
		 * Field initializers run on the constructing thread when the task object is created; only
		 * doInBackground runs off the main thread.
		 */
		HttpClient	httpclient	= new DefaultHttpClient();
		HttpPost	httppost	= new HttpPost(endpoint);
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("v", "1"));
				nameValuePairs.add(new BasicNameValuePair("tid", "UA-XXXXXXXX-X"));
				nameValuePairs.add(new BasicNameValuePair("cid", deviceId));
				nameValuePairs.add(new BasicNameValuePair("t", "screenview"));
				// The body carries the real app name and package name, while the query string
				// above carries fixed values.
				nameValuePairs.add(new BasicNameValuePair("an", SMUtil.getApplicationName(context)));
				nameValuePairs.add(new BasicNameValuePair("av", "1.0"));
				nameValuePairs.add(new BasicNameValuePair("aid", context.getPackageName()));
				nameValuePairs.add(new BasicNameValuePair("aiid", "googleplay"));
				nameValuePairs.add(new BasicNameValuePair("cd", context.getPackageName()));
				nameValuePairs.add(new BasicNameValuePair("sc", "end"));
				
				// The UrlEncodedFormEntity constructor can throw UnsupportedEncodingException,
				// which the IOException handler below catches.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				//Execute HTTP Post Request
				httpclient.execute(httppost);
			} 
			catch (ClientProtocolException e) {
				// The response and any failure are discarded, so the caller gets no sign whether
				// the hit arrived.
				e.printStackTrace();
			} catch (IOException e) {
			    e.printStackTrace();
			}
			return null;
		}
	}
}
