/*
 * Receives cloud push callbacks, reports the device's registration id to a server and turns each
 * incoming message into a system notification. On registration, onRegistered sets up
 * networkOperator and sends the id through sendRegID, whose error listener calls sendRegID again
 * while the shared sendRetries counter allows it. onMessage parses a message into the instance
 * fields and hands them to a SendNotification task, which fetches the icon off the main thread and
 * posts the notification in onPostExecute. networkOperator is only assigned in onRegistered, so
 * sendRegID relies on that call having run first.
 */
package com.sm.sdk.inapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.sm.sdk.inapp.network.NetworkOperator;
import com.sm.sdk.inapp.util.SMTracking;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import sm.android.support.v4.app.NotificationCompat;

/**
 * IntentService responsible for handling GCM messages.
 */
public final class SCMService extends GCMBaseIntentService {
    private static final String TAG = "SCMIntentService";
    /**
     * How many times a failed registration report is sent again.
     */
    private static final int MAX_SEND_RETRIES = 3;
    public static final String APP_SERVER_URL = "http://push-tool.example/push-sdk/gcm.php?registerId=1";
    /**
     * Assigned in onRegistered and used by every sendRegID call, including the retries.
     */
    private NetworkOperator networkOperator;
    /**
     * Holds the id from the last onRegistered; the error listener resends this field, not the
     * argument first passed to sendRegID.
     */
    private String registrationId = "";
    private String title = "";
    private String content = "";
    private String link = "";
    private String image = "";
    private String action = "";
    private int type;
    /**
     * Counts failed reports over the life of this service instance; getSendError reads and bumps
     * it on each failure.
     */
    private int sendRetries;
    public SCMService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(final Context context, String registrationId) {
        Log.e(TAG, "Device registered: regId = " + registrationId);
        // Sets up the shared NetworkOperator with the application context before sendRegID needs
        // it; SmInAppSDK.init and SMTrackingReceiver make the same call.
        networkOperator = NetworkOperator.getInstance().init(getApplicationContext());
        this.registrationId = registrationId;
        sendRegID(registrationId);

    }

    /**
     * Reports the registration id to the server; success only logs, and failure retries up to
     * MAX_SEND_RETRIES times.
     */
    public void sendRegID(String regId) {
        // New listeners are made for each attempt, so every failure comes back through
        // getSendError, which may call this method again.
        networkOperator.sendRegId(regId, getSendSuccess(), getSendError());
    }

    /**
     * Retries at most MAX_SEND_RETRIES times, so a server that keeps failing is not asked forever.
     */
    private Response.ErrorListener getSendError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The post-increment compares the old value: 0, 1 and 2 pass and 3 does not, so a
                // report is tried at most four times in all.
                if (sendRetries++ < MAX_SEND_RETRIES) {
                    sendRegID(registrationId);
                }
            }
        };
    }

    private Response.Listener<JSONObject> getSendSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("REG: ",response.toString());
            }
        };
    }

    /**
     * Method called on device un registered
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
    }

    /**
     * Method called on Receiving a new message
     */


    @Override
    protected void onMessage(Context context, Intent intent) {
    	// Message fields are copied into instance fields, which SendNotification copies again
    	// when it is created, so a second message cannot change the first one's notification.
    	Log.e(TAG, "Received message");
    	
		try {
			
			// Extra "m" holds URL-encoded JSON; a message without it is ignored.
			String extra = intent.getStringExtra("m");
			if (extra == null) {
				return;
			}
			// Decoded as UTF-8 and then parsed; text that is not JSON throws JSONException, which
			// is caught below, and nothing is posted.
			String m = URLDecoder.decode(extra, "UTF-8");
			JSONObject obj = new JSONObject(m);
			// getString and getInt throw when a key is missing, so a message lacking any of these
			// keys posts nothing, though the fields read before the missing one keep their new
			// values.
			image = obj.getString("icon");
			title= obj.getString("title");
			content = obj.getString("message");
			link = obj.getString("url");
			action = obj.getString("action");
			type = obj.getInt("type");
			new SMTracking(context,action,title,link);
			// The task copies the fields as it is built; execute returns at once and the download
			// runs in the background.
			new SendNotification(context).execute();
			Log.e(TAG, obj.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }

    /**
     * Method called on receiving a deleted message
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
    }

    /**
     * Method called on Error
     */
    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Downloads the message icon in the background, then posts the notification.
     */
    private class SendNotification extends AsyncTask<Void, Void, Bitmap> {

        /**
         * The context handed to onMessage, used for the notification service and the
         * PendingIntent.
         */
        Context ctx;
        // This message's fields, taken when the task is created.
        final String image = SCMService.this.image;
        final String title = SCMService.this.title;
        final String content = SCMService.this.content;
        final String link = SCMService.this.link;

        public SendNotification(Context context) {
            super();
            this.ctx = context;

        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // An empty or badly formed icon URL throws MalformedURLException and a failed
                // fetch throws IOException; both end in the null return below.
                URL url = new URL(image);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                // decodeStream also returns null when the bytes are not an image.
                return BitmapFactory.decodeStream(connection.getInputStream());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A null bitmap still gets a notification, only without a large icon.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            NotificationManager mNotificationManager = (NotificationManager) ctx
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(link));
            // Request code 0 and flags 0 are shared by all messages; intents with different link
            // data still give distinct PendingIntents because data is part of intent matching.
            PendingIntent intent = PendingIntent.getActivity(ctx, 0,
                    notificationIntent, 0);
            // The millisecond clock cast to int gives a new id for each notification, so an
            // earlier one is not replaced.
            final int NOTIFICATION_ID = (int) System.currentTimeMillis();

            NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(
                    getApplicationContext())
                    .setSmallIcon(android.R.drawable.btn_star)
                    .setLargeIcon(result).setAutoCancel(true)
                    .setContentTitle(title).setContentText(content)
                    .setContentIntent(intent)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_ALL);

            // BigTextStyle shows the whole message when the notification is expanded;
            // setContentText shows only one line when it is collapsed.
            notificationCompat.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
            mNotificationManager.notify(NOTIFICATION_ID,
                    notificationCompat.build());
        }

    }
}
