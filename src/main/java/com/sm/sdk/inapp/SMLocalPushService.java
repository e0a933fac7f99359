/*
 * Posts a scheduled local notification each time it is started, then stops. On each start
 * checkTimeLimit reads the current hour and minute and looks up the stored title, content and link
 * for that slot through smPushHelper. push then builds a notification that opens that link. The
 * starts come from the daily repeating alarms that SmInAppSDK.pushLocal sets, one for each stored
 * time.
 */
package com.sm.sdk.inapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.sm.sdk.inapp.database.SMPushHelper;

import java.util.Calendar;

import sm.android.support.v4.app.NotificationCompat;

public final class SMLocalPushService extends Service {
    /**
     * Opened in onCreate and closed in onDestroy, so it lasts exactly as long as the service
     * instance.
     */
    private SMPushHelper smPushHelper;
    private String title = "";
    private String content = "";
    /**
     * The link stored with the push, parsed as the URI the notification opens.
     */
    private String schema = "";

    @Override
    public void onCreate() {
        super.onCreate();
        smPushHelper = new SMPushHelper(getApplicationContext());
        smPushHelper.getReadableDatabase();
        smPushHelper.getWritableDatabase();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // checkTimeLimit has to run first, since it fills title, content and schema with the
        // values that are passed to push.
        if (checkTimeLimit()) {
            push(title, content, schema);
        }


        // Nothing is left to do, so the service stops until the next alarm starts it.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        smPushHelper.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Loads the stored push for the current time; true if one was found.
     */
    private boolean checkTimeLimit() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int min = now.get(Calendar.MINUTE);
        title = smPushHelper.getTitle(hour, min);
        content = smPushHelper.getContent(hour, min);
        schema = smPushHelper.getSchema(hour, min);
        // TextUtils.isEmpty counts null as empty, and the push is skipped only when all three are
        // empty, so a slot with only a title still notifies. For example, an alarm at 08:15 reads
        // hour 8 and minute 15 and looks up that slot.
        if ((TextUtils.isEmpty(title)) && (TextUtils.isEmpty(content)) && (TextUtils.isEmpty(schema))) {
            return false;
        }
        return true;
    }

    public void push(String title, String content, String schema) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(schema));
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Bitmap myicon = null;
        try {
            // The app's own launcher icon serves as the large icon; if the package is not found,
            // myicon stays null and the notification still posts.
            Drawable myDrawable = this.getPackageManager().getApplicationIcon(getPackageName());
            // Only a bitmap launcher icon is used as the large icon; other drawables leave it out.
            if (myDrawable instanceof BitmapDrawable) {
                myicon = ((BitmapDrawable) myDrawable).getBitmap();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The millisecond clock cast to int gives a fresh id each time, so an earlier notification
        // stays visible.
        final int NOTIFICATION_ID = (int) System.currentTimeMillis();

        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(
                getApplicationContext())
                .setSmallIcon(android.R.drawable.btn_star)
                .setLargeIcon(myicon).setAutoCancel(true)
                .setContentTitle(title).setContentText(content)
                .setContentIntent(intent)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL);

        notificationCompat.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        mNotificationManager.notify(NOTIFICATION_ID,
                notificationCompat.build());

    }
}
