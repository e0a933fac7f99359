/*
 * Sends one Google Analytics hit of type "push" with category "push" when constructed, carrying
 * the caller's action, title and url as event action, label and value. The constructor fixes a
 * collect URL, then an inner AsyncTask POSTs the form-encoded parameters to it off the main thread
 * and logs the HTTP status code.
 */
package com.sm.sdk.inapp.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public final class SMTracking {
	
	private Context	context;
	private String	deviceId;
	private String	endpoint;
	private String	action;
	private String	title;
	private String	url;
	
	public SMTracking(final Context context, String action, String title, String url) {
		this.context 	= context;
		// Read once so the query string and the body share the same client ID.
		this.deviceId	= SMDeviceHelper.getDeviceId(context);
		this.action		= action;
		this.title		= title;
		this.url		= url;
		String base 	= "http://www.google-analytics.com/collect?v=1";
		String tid		= "&tid=UA-XXXXXXXX-X";
		String cid		= "&cid=" + this.deviceId;
		String t		= "&t=push";
		String ec		= "&ec=push";
		String ea		= "&ea=" + "abc";
		String el		= "&el=" + "abc";
		String ev		= "&ev=" + "abc";
		
		// The query string carries fixed values for ea, el and ev; the body built below carries
		// the constructor's real action, title and url.
		this.endpoint 	= base + tid + cid + t + ec + ea + el + ev;
		// Must follow the endpoint assignment, since the task's HttpPost is built from endpoint
		// when the task object is created.
		new HttpRequest().execute();
	}
	
	private class HttpRequest extends AsyncTask<Void, Void, Void> {
		HttpClient	httpclient	= new DefaultHttpClient();
		HttpPost	httppost	= new HttpPost(endpoint);
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("v", "1"));
				nameValuePairs.add(new BasicNameValuePair("tid", "UA-XXXXXXXX-X"));
				nameValuePairs.add(new BasicNameValuePair("cid", deviceId));
				nameValuePairs.add(new BasicNameValuePair("t", "push"));
				nameValuePairs.add(new BasicNameValuePair("ec", "push"));
				// action, title and url come straight from the constructor and are sent without
				// any checks.
				nameValuePairs.add(new BasicNameValuePair("ea", action));
				nameValuePairs.add(new BasicNameValuePair("el", title));
				nameValuePairs.add(new BasicNameValuePair("ev", url));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				//Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				int status_code = response.getStatusLine().getStatusCode();
				// Logged at error level under tag "Status" even on success, for example "200"; no
				// code triggers a retry.
				Log.e("Status", status_code + "");
			} 
			catch (ClientProtocolException e) {
				// Failures are printed only; the caller is never told.
				e.printStackTrace();
			} catch (IOException e) {
			    e.printStackTrace();
			}
			return null;
		}
	}
}
