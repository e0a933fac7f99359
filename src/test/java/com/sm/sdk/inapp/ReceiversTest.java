/*
 * Drives the SDK's receivers and SCMService as the platform would deliver them. A push broadcast
 * only starts SCMService, so each test runs the service by hand. It then checks the posted
 * notification, its tap intent, the downloaded large icon and the "push" tracking hit the
 * replacement server records. Messages lacking a key are dropped, and an install referrer is
 * forwarded to the server only when the broadcast carries one.
 */
package com.sm.sdk.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ReceiversTest extends SdkTestBase {

    private static Intent pushMessage(JSONObject message) throws Exception {
        // The message is sent as URL-encoded JSON under the extra "m", the form SCMService reads.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("m", URLEncoder.encode(message.toString(), "UTF-8"));
    }

    private static JSONObject message() throws Exception {
        // All six keys; tests remove "type" to make an incomplete message or change the title to
        // tell messages apart.
        return new JSONObject().put("icon", "http://api.sdkhost.example/icon.png").put("title", "New event")
                .put("message", "Double coins today").put("url", "http://game.example/event")
                .put("action", "open").put("type", 1);
    }

    @Test
    public void remotePushIsTrackedAndShown() throws Exception {
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        // init starts services of its own, so these are cleared to make the receiver's service the
        // next one started.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(pushMessage(message()));
        // The broadcast is delivered on the main looper, so idle lets the receiver run.
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SCMService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service, so its intent is replayed into a new
        // SCMService.
        Robolectric.buildService(SCMService.class, started).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New event", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Double coins today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The builder scales the downloaded icon down to the large icon's size.
        Bitmap icon = notification.getLargeIcon().getBitmap();
        assertEquals(0xFFFF9800, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        // The large icon was fetched from the server's file, not drawn locally.
        assertTrue(server.filesServed.contains("/icon.png"));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("http://game.example/event", tap.getDataString());

        // The tracking hit arrives separately from the notification and is awaited on its own; ea,
        // el and ev carry the action, title and url.
        await(() -> server.hits.stream().anyMatch(hit -> "push".equals(hit.get("t"))));
        Map<String, String> hit = server.hits.stream().filter(h -> "push".equals(h.get("t"))).findFirst().get();
        assertEquals("open", hit.get("ea"));
        assertEquals("New event", hit.get("el"));
        assertEquals("http://game.example/event", hit.get("ev"));
    }

    @Test
    public void remotePushMissingAKeyOrTheMessageShowsNothing() throws Exception {
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        JSONObject message = message();
        message.remove("type");
        SCMService service = Robolectric.buildService(SCMService.class).create().get();
        // An intent without "m" and a message without "type" must both be dropped without a
        // notification.
        service.onMessage(app, new Intent("com.google.android.c2dm.intent.RECEIVE"));
        service.onMessage(app, pushMessage(message));
        // A complete message after it: the notifications are posted in order.
        service.onMessage(app, pushMessage(message().put("title", "Complete")));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Only the complete message produced a notification.
        assertEquals(1, shown.size());
        assertEquals("Complete", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void pushesArrivingTogetherEachShowTheirOwnMessage() throws Exception {
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        SCMService service = Robolectric.buildService(SCMService.class).create().get();
        service.onMessage(app, pushMessage(message().put("title", "First")));
        service.onMessage(app, pushMessage(message().put("title", "Second")));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One task at a time, so that the notifications' time-based ids differ.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(notifications).getAllNotifications().size() < 2 && System.currentTimeMillis() < end) {
            // Runs one main-looper task, then sleeps 2 ms so the clock has moved before the next
            // one.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(2);
        }
        Set<String> titles = new HashSet<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            titles.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        // A set, since the order in which the two are posted is not checked.
        assertEquals(Set.of("First", "Second"), titles);
    }

    @Test
    public void installReferrerIsSentOnlyWhenGiven() throws Exception {
        // The first broadcast has no referrer; idle lets it be handled before the second is sent.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        idle();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=partner"));
        await(() -> !server.referrers.isEmpty());
        List<Map<String, String>> referrers = server.referrers;
        // Exactly one report, so the broadcast without a referrer sent nothing.
        assertEquals(1, referrers.size());
        assertEquals("utm_source=partner", referrers.get(0).get("source"));
        assertEquals(PACKAGE, referrers.get(0).get("package_name"));
    }
}
