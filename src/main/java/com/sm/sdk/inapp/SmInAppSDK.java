/*
 * Sets up the SDK singleton and schedules daily local notifications fetched from the server. init
 * wires up the network layer, opens the push store, checks the GCM setup and registers when the
 * device has no id yet, then starts an update task and calls getLang. The country code in
 * getLang's response goes to getPushLocal, whose response replaces the stored schedule: cancelPush
 * and clearPush remove the old entries, then pushLocal stores each new entry and sets a daily
 * alarm that starts SMLocalPushService. The statics gcmid and username hold the values last set by
 * init or by the setters.
 */
package com.sm.sdk.inapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.sm.sdk.inapp.database.SMPushHelper;
import com.sm.sdk.inapp.network.NetworkOperator;
import com.sm.sdk.inapp.network.SMVolley;
import com.sm.sdk.inapp.tracking.SMStartTracking;
import com.sm.sdk.inapp.util.SMEndTracking;
import com.sm.sdk.inapp.util.SMUpdate;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SmInAppSDK {
    private static SmInAppSDK defaultInstance;
    private Context context;
    private SMStartTracking startTracking;
    private SMEndTracking endTracking;
    private NetworkOperator networkOperator;
    public static String gcmid = "";
    public static String username = "";
    private SMPushHelper smPushHelper;

    public static String getUsername() {
        return username;
    }

    public static void setUsername(String username) {
        SmInAppSDK.username = username;
    }

    public static String getGcmid(){
        return gcmid;
    }

    public static void setGcmid(String gcmid){
        SmInAppSDK.gcmid = gcmid;
    }
    /**
     * The unlocked check skips the lock once the instance exists, and the second check inside the
     * lock keeps two threads that both saw null from each creating an instance.
     */
    public static SmInAppSDK getInstance() {
        if (defaultInstance == null) {
            synchronized (SmInAppSDK.class) {
                if (defaultInstance == null) {
                    defaultInstance = new SmInAppSDK();
                }
            }
        }
        return defaultInstance;
    }

    /**
     * Must run before onDestroy and before any network reply arrives, because they use the
     * context, networkOperator and smPushHelper set here.
     */
    public SmInAppSDK init(Context context, String username) {
        this.context = context;
        SMVolley.init(context);
        networkOperator = NetworkOperator.getInstance().init(context);
        smPushHelper = new SMPushHelper(context);
        smPushHelper.getWritableDatabase();
        smPushHelper.getReadableDatabase();
        startTracking = new SMStartTracking(this.context);
        SmInAppSDK.username = username;
        GCMRegistrar.checkDevice(this.context);
        GCMRegistrar.checkManifest(this.context);
        final String regId = GCMRegistrar.getRegistrationId(
                this.context);
        // An empty id means the device is not registered yet; register starts that, and the id
        // arrives later in SCMService.onRegistered.
        if (regId.equals("")) {
            GCMRegistrar.register(this.context, "YOUR_GCM_SENDER_ID");
        } else {
            if (GCMRegistrar.isRegisteredOnServer(this.context)) {
            }
        }
        // Stores regId as read above, so on a first run gcmid is still empty at this point.
        setGcmid(regId);
        SMUpdate smUpdate = new SMUpdate(this.context, username);
        smUpdate.execute();
        getLang();
        return this;
    }

    /**
     * Uses the context saved by init.
     */
    public void onDestroy() {
        endTracking = new SMEndTracking(context);
    }

    private void getLang() {
        networkOperator.getLang(getLangSuccess(), getLangError());
    }

    private Response.Listener<JSONObject> getLangSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A response without countryCode is caught below, and no schedule is fetched.
                    String country_code = response.getString("countryCode");
                    getPushLocal(country_code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener getLangError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };
    }

    private void getPushLocal(String countrycode) {
        networkOperator.getPushLocal(countrycode, getPushSuccess(), getPushError());
    }

    private Response.Listener<JSONObject> getPushSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    // Old alarms and stored rows are removed before status is read, so a non-zero
                    // status or a missing key leaves no local pushes scheduled.
                    cancelPush();
                    smPushHelper.clearPush();
                    int status = response.getInt("status");
                    if(status == 0){
                        JSONArray jsonArray = response.getJSONArray("content");
                        // The array index becomes the alarm request code, so the ids run from 0 to
                        // length-1 with no gaps, and cancelPush's loop relies on that. A JSON
                        // error part way through keeps the entries already scheduled.
                        for(int i = 0; i<jsonArray.length();i++){
                            JSONObject content = jsonArray.getJSONObject(i);
                            int hour = content.getInt("hour");
                            int minute = content.getInt("minute");
                            String title = content.getString("title");
                            String contenttext = content.getString("content");
                            String schema = content.getString("link");
                            pushLocal(title,contenttext,schema,hour,minute,i);
                        }
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener getPushError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };
    }

    private void pushLocal(String title, String content, String schema, int hour, int min, int id){
        smPushHelper.addPush(hour,min,schema,title,content);
        Intent intent = new Intent(context, SMLocalPushService.class);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The request code keeps each entry's PendingIntent distinct; the intents are otherwise
        // equal, so a shared code would make the entries overwrite one another.
        PendingIntent pendingIntent = PendingIntent.getService(context,id, intent, 0);
        Calendar calendar = Calendar.getInstance();
        // If the time of day has already passed today, the first trigger is tomorrow.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND,0);
        // For example, at 21:00 an entry for 20:30 gives today at 20:30:00, which has already
        // passed, so the first alarm is tomorrow at 20:30 and then every 24 hours.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    private void cancelPush(){
        Intent intent = new Intent(context, SMLocalPushService.class);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Cancels every request code given by pushLocal, 0 upwards, until none is left.
        PendingIntent pendingIntent;
        for (int id = 0; (pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_NO_CREATE)) != null; id++) {
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself makes FLAG_NO_CREATE return null for it
            // afterwards, so the next call stops where the schedule set after this one ends.
            pendingIntent.cancel();
        }
    }
}
