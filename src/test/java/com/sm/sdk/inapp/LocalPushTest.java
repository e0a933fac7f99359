/*
 * Checks the SDK's local push schedule end to end. Starting the example activity fetches the
 * entries the replacement server holds for the package and "VN", stores one row per hour and
 * minute through SMPushHelper, and sets a daily repeating alarm for each. A later start replaces
 * the rows, or clears them and the alarms when the server has none. The service tests write rows
 * into SMPushHelper directly, then start SMLocalPushService, which must post a notification only
 * for a row that matches the current minute.
 */
package com.sm.sdk.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.sm.sdk.inapp.database.SMPushHelper;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.ReplacementServer;

public class LocalPushTest extends SdkTestBase {

    private static JSONObject entry(int hour, int minute, String title) throws Exception {
        return new JSONObject().put("hour", hour).put("minute", minute).put("title", title)
                .put("content", title + " text").put("link", "http://game.example/" + title);
    }

    @Test
    public void scheduleIsStoredReplacedAndCleared() throws Exception {
        // The server looks entries up by this key, so the SDK's request must name the same package
        // and country for them to be found.
        String key = ReplacementServer.key(PACKAGE, "VN");
        SMPushHelper rows = new SMPushHelper(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Midnight has passed today, so its first alarm is tomorrow's.
        server.localMessages.put(key, new JSONArray().put(entry(0, 0, "midnight")).put(entry(20, 5, "evening")));
        long start = System.currentTimeMillis();
        // Each setup runs onCreate, so init starts a new fetch, which finishes asynchronously,
        // hence the await.
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        await(() -> "evening".equals(rows.getTitle(20, 5)));
        assertEquals("midnight", rows.getTitle(0, 0));
        assertEquals("midnight text", rows.getContent(0, 0));
        assertEquals("http://game.example/midnight", rows.getSchema(0, 0));
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        Set<Integer> times = new HashSet<>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            // One day in milliseconds, so each alarm repeats daily.
            assertEquals(86400000, alarm.getIntervalMs());
            // Every first trigger falls within the next 24 hours, so midnight, already past today,
            // triggers tomorrow at 00:00.
            assertTrue(alarm.getTriggerAtMs() > start && alarm.getTriggerAtMs() <= start + 86400000);
            assertEquals(SMLocalPushService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            Calendar trigger = Calendar.getInstance();
            trigger.setTimeInMillis(alarm.getTriggerAtMs());
            // Minutes of the day: 20:05 gives 20 * 60 + 5 = 1205, and midnight gives 0.
            times.add(trigger.get(Calendar.HOUR_OF_DAY) * 60 + trigger.get(Calendar.MINUTE));
        }
        assertEquals(Set.of(0, 20 * 60 + 5), times);

        server.localMessages.put(key, new JSONArray().put(entry(9, 0, "nine")).put(entry(21, 0, "night")));
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        await(() -> "night".equals(rows.getTitle(21, 0)));
        // A time with no row reads as an empty string, so the first schedule's rows are gone.
        assertEquals("", rows.getTitle(0, 0));
        assertEquals("", rows.getTitle(20, 5));
        assertEquals("nine", rows.getTitle(9, 0));

        // With no schedule on the server, the next start must delete every row and cancel every
        // alarm.
        server.localMessages.remove(key);
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        await(() -> rows.getTitle(21, 0).isEmpty());
        assertEquals("", rows.getTitle(9, 0));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void serviceShowsThePushStoredForNow() throws Exception {
        SMPushHelper rows = new SMPushHelper(app);
        Calendar now = Calendar.getInstance();
        // The row is stored for this minute and the next, in case the clock turns in between.
        for (int i = 0; i < 2; i++) {
            // The arguments after hour and minute are link, title and content, matching getSchema,
            // getTitle and getContent.
            rows.addPush(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), "http://game.example/now", "Bonus", "Spin the wheel");
            now.add(Calendar.MINUTE, 1);
        }
        // Launcher icons on current devices are often not bitmaps.
        shadowOf(app.getPackageManager()).setApplicationIcon(PACKAGE, new ColorDrawable(0xFF2196F3));
        // The notification is checked right after startCommand with no await, so the service must
        // post it before startCommand returns.
        Robolectric.buildService(SMLocalPushService.class).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Two rows exist, but only the one for the minute the service reads from the clock is
        // shown.
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Bonus", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Spin the wheel", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content is also set as the expanded big-text style.
        assertEquals("Spin the wheel", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("http://game.example/now", tap.getDataString());
    }

    @Test
    public void serviceShowsNothingWithoutAPushForNow() throws Exception {
        Calendar later = Calendar.getInstance();
        // Two hours ahead, so no row matches the minute the service reads.
        later.add(Calendar.HOUR_OF_DAY, 2);
        new SMPushHelper(app).addPush(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE), "http://game.example/later", "Later", "Not now");
        Robolectric.buildService(SMLocalPushService.class).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
