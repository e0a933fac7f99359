/*
 * Asks a remote server whether a newer build of the host app exists and, if so, prompts the user
 * to update. doInBackground POSTs the dealer ID, installed version code and package name, then
 * parses the JSON reply into fields. onPostExecute reads those fields on the main thread to build
 * a dialog. Choosing Update either opens the download link with ACTION_VIEW, or starts
 * DownloadGame. DownloadGame saves the APK to the external Download folder with progress, then
 * launches the installer only when the file's package name and signatures match the running app.
 */
package com.sm.sdk.inapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.sm.sdk.inapp.SmInAppSDK;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields hold the server reply parsed in doInBackground; onPostExecute and DownloadGame read
 * them later, so they are meaningful only after a successful check.
 */
public final class SMUpdate extends AsyncTask<Void, Void, Boolean> {
	private HttpClient 				httpclient;
	private HttpPost   				httppost;
	private boolean 				has_update;
	private boolean  				force_update;
	private boolean 				on_store;
	private String 					version;
	private int					    code;
	private String 					download;
	private String					message;
	private Context 				context;
	private String 					dealer_id;
	private String 					username;
	
	private AlertDialog.Builder  dialog;
	
	public SMUpdate(final Context context, String username) {
		this.httpclient	= new DefaultHttpClient();
		// Fixed update-check endpoint; every check POSTs here.
		this.httppost 	= new HttpPost("http://api.sdkhost.example/app/inapp_sdk/app_check_update.php");
		this.context    = context;
		this.username   = username;
		// Built in the constructor, so the context must still be able to show dialogs when
		// onPostExecute runs.
		this.dialog = new AlertDialog.Builder(context);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		// result is false after any caught failure or when the server reports no update, and then
		// nothing is shown.
		if (result) {
			if (force_update) {
				// Not cancelable, and the negative button finishes the activity, so the user can
				// only update or leave.
				this.dialog.setCancelable(false);
				this.dialog.setTitle("Update");
                this.dialog.setMessage(message);

                this.dialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {
                		// When on_store is true, download is opened as a link by any matching
                		// viewer. When it is false, download is a direct APK URL that DownloadGame
                		// fetches.
                		if (on_store) {
                			Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(download));
                			context.startActivity(goToMarket);
                		} else {
                			dialog.dismiss();
                			new DownloadGame(context).execute();
                		}
                	}
                });

                this.dialog.setNegativeButton("Hủy", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    	// Requires the context to be an Activity; any other Context makes this
                    	// cast throw.
                    	Activity activity = (Activity) context;
           		        activity.finish();
                    }
                });
                this.dialog.create().show();
                
			} else {
				// Optional update: still not dismissible with Back, but Cancel simply closes the
				// dialog.
				this.dialog.setCancelable(false);
				this.dialog.setTitle("Update");
                this.dialog.setMessage(message);

                this.dialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {
                		if (on_store) {
                			Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(download));
                			context.startActivity(goToMarket);
                		} else {
                			dialog.dismiss();
                			new DownloadGame(context).execute();
                		}
                	}
                });

                this.dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    	dialogInterface.dismiss();
                    }
                });
                this.dialog.create().show();
			}
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int version_code = pInfo.versionCode;
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// dealer_id is taken from SmInAppSDK.getUsername(), not from this object's username
			// field.
			nameValuePairs.add(new BasicNameValuePair("dealer_id",      SmInAppSDK.getUsername()));
			nameValuePairs.add(new BasicNameValuePair("version_code",   "" + version_code));
			nameValuePairs.add(new BasicNameValuePair("package_name",   context.getPackageName()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			//Execute HTTP Post Request
			HttpResponse response 	= httpclient.execute(httppost);
			String json 			= EntityUtils.toString(response.getEntity());
			JSONObject data			= new JSONObject(json);
			// Each getter throws JSONException if its key is missing or has the wrong type. That
			// aborts the whole check with false, so all eight keys must be present.
			has_update 		        = data.getBoolean("has_update");
			force_update            = data.getBoolean("force_update");
			version 	            = data.getString("version");
			on_store 	            = data.getBoolean("on_store");
			code    	            = data.getInt("version_code");
			download                = data.getString("download");
			message                 = data.getString("message");
			dealer_id               = data.getString("dealer_id");
			
			return has_update;
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached after any caught network, package or JSON failure.
		return false;
	}

	/**
	 * Downloads the APK at download into the public Download folder while showing a 0–100 progress
	 * dialog, then passes it to the installer after a signature check.
	 */
	private class DownloadGame extends AsyncTask<Void, String, Void>{
		private Context			context;
		/**
		 * Shadows the outer builder named dialog; inside this class, dialog is the progress
		 * dialog.
		 */
		private ProgressDialog 	dialog;
		
		public DownloadGame(Context context){
			this.context = context;
			this.dialog = new ProgressDialog(this.context);
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			
			dialog.setMessage("Loading...");
			dialog.setIndeterminate(false);
			// A max of 100 matches the whole-percent strings that downloadFile publishes.
			dialog.setMax(100);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Cancelling only hides the dialog; the task has no cancel hook and keeps downloading.
			dialog.setCancelable(true);
			dialog.show();
		}
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
				
			dialog.dismiss();
			
			// Runs even if downloadFile failed. "SdkApp.apk" must match the "SdkApp" + ".apk" name
			// written there.
			restoreApp(context, "SdkApp.apk");
		}
		
		protected void onProgressUpdate(String...value) {
			super.onProgressUpdate(value);
			// value[0] is a whole percentage string such as "50".
			dialog.setProgress(Integer.parseInt(value[0]));			
		}
		
		protected Void doInBackground(Void... voids) {
			downloadFile(download, "SdkApp");
			
			return null;
		}
		
		public void downloadFile (String path, String app_name) {
			try {					
				URL url = new URL(path);
				URLConnection connection = url.openConnection();
				connection.connect();
				// Returns -1 when the server sends no length; then no progress is published and
				// the bar stays at 0.
				int lengthOfFile = connection.getContentLength();

				String sdCardRoot = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Download/";
				File file = new File(sdCardRoot + app_name + ".apk");
				// Opens a second connection for the body; the first one is used only to read the
				// length.
				InputStream input = new BufferedInputStream(
						url.openStream(), 8192);

				OutputStream output = new FileOutputStream(file);

				byte data[] = new byte[1024];
				// long keeps total * 100 from overflowing on large files
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					if (lengthOfFile > 0) {
						// For example, a 5,000,000-byte file with 2,500,000 bytes read gives
						// 250,000,000 / 5,000,000 = 50.
						publishProgress("" + (int) ((total * 100) / lengthOfFile));
					}
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		private void restoreApp(Context context, String apk) {
			
			// Must resolve to the same path downloadFile wrote to: the external storage root plus
			// /Download/.
			File file =new File(Environment.getExternalStorageDirectory().toString()
		            + "/Download/" + apk);
			// A missing, unparsable or mismatched file is deleted, and nothing is installed.
			if (!isSignedLikeThisApp(context, file)) {
				file.delete();
				return;
			}
		    Intent promptInstall = new Intent(Intent.ACTION_VIEW);
		    // Opens the APK with the package-archive MIME type, which brings up the system install
		    // prompt.
		    promptInstall.setDataAndType(Uri.parse("file://" + file), "application/vnd.android.package-archive");
		    context.startActivity(promptInstall);
		}

		private boolean isSignedLikeThisApp(Context context, File file) {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// Rejects an archive that can't be parsed, carries no signatures, or belongs to
			// another package.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			try {
				PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				// Arrays.equals compares the signature arrays element by element in order.
				// Installed [A] with archive [A] passes, while archive [B] or [A, B] fails.
				return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return false;
			}
		}
	} 
}
