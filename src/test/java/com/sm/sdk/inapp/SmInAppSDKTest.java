/*
 * Checks what SmInAppSDK sends and keeps. init sends a "start" screenview hit with the app label,
 * package and Android id, and onDestroy sends an "end" hit. init also asks GCM for an id, which is
 * posted to the server with retries and kept for later starts. The shared Volley image loader
 * caches the bitmaps it loads. The replacement server records every hit, registration and served
 * file, and can be told to fail a number of registration posts.
 */
package com.sm.sdk.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.sm.sdk.inapp.network.SMVolley;
import com.velletec.altpsd.MyApplication;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SmInAppSDKTest extends SdkTestBase {

    @Test
    public void initSendsTheStartHit() throws Exception {
        // The app is built from the manifest as MyApplication, whose label is expected in the "an"
        // field.
        assertTrue(app instanceof MyApplication);
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        await(() -> !server.hits.isEmpty());
        Map<String, String> hit = server.hits.get(0);
        // Hit fields: t is the type, sc the screen, an the app name, aid the package, cid the
        // client id.
        assertEquals("screenview", hit.get("t"));
        assertEquals("start", hit.get("sc"));
        assertEquals("Altpsd", hit.get("an"));
        assertEquals(PACKAGE, hit.get("aid"));
        assertEquals(DEVICE_ID, hit.get("cid"));
    }

    @Test
    public void onDestroySendsTheEndHit() throws Exception {
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        game.destroy();
        // Index 1, because the end hit follows the start hit sent by setup.
        await(() -> server.hits.size() == 2);
        Map<String, String> hit = server.hits.get(1);
        assertEquals("end", hit.get("sc"));
        assertEquals("Altpsd", hit.get("an"));
        assertEquals(PACKAGE, hit.get("aid"));
    }

    @Test
    public void registrationIsPostedRetriedAndKept() throws Exception {
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        // init asks GCM for an id by starting its REGISTER service with the sender id.
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));

        // The next two posts fail, so the third attempt succeeds and leaves the counter at zero.
        server.failingRegistrations.set(2);
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-7"));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SCMService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run the started service, so it is run here.
        Robolectric.buildService(SCMService.class, started).create().startCommand(0, 1);
        await(() -> !server.registrations.isEmpty());
        assertEquals(0, server.failingRegistrations.get());
        Map<String, String> registration = server.registrations.get(0);
        assertEquals("reg-7", registration.get("gcmId"));
        assertEquals(PACKAGE, registration.get("packageName"));
        assertEquals("dealer", registration.get("dealerId"));
        assertEquals(DEVICE_ID, registration.get("deviceId"));

        // A second start finds the kept id and starts no new REGISTER service.
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        assertEquals("reg-7", SmInAppSDK.getGcmid());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void registrationIsRetriedOnlyThreeTimes() throws Exception {
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        // Ten failures queued; the first post plus three retries use four, leaving 10 - 4 = 6.
        server.failingRegistrations.set(10);
        Intent registered = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-8");
        Robolectric.buildService(SCMService.class, registered).create().startCommand(0, 1);
        await(() -> server.failingRegistrations.get() <= 6);
        // Time for a fifth attempt, had one been sent.
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(20);
        }
        // Still six, so no fifth post was sent.
        assertEquals(6, server.failingRegistrations.get());
        assertTrue(server.registrations.isEmpty());
    }

    @Test
    public void imageLoaderCachesWhatItLoaded() throws Exception {
        // The loader is a static field that outlives each test, so it is cleared to check the
        // state before init.
        Field loader = SMVolley.class.getDeclaredField("mImageLoader");
        loader.setAccessible(true);
        loader.set(null, null);
        try {
            SMVolley.getImageLoader();
            fail("no ImageLoader before init");
        } catch (IllegalStateException expected) {
        }

        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        String url = "http://api.sdkhost.example/icon.png";
        AtomicReference<Bitmap> loaded = new AtomicReference<>();
        SMVolley.getImageLoader().get(url, listener(loaded));
        await(() -> loaded.get() != null);
        // Decoded from the served icon, which is 64 pixels wide.
        assertEquals(64, loaded.get().getWidth());

        AtomicReference<Bitmap> cached = new AtomicReference<>();
        // A cache hit is delivered inside get itself, so no await is needed.
        SMVolley.getImageLoader().get(url, listener(cached));
        assertNotNull(cached.get());
        // One file served, so the second get never reached the network.
        assertEquals(1, server.filesServed.size());
        assertTrue(server.filesServed.contains("/icon.png"));
    }

    private static ImageLoader.ImageListener listener(AtomicReference<Bitmap> bitmap) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // ImageLoader first calls back with a null bitmap while it loads, so only a real
                // bitmap is kept.
                if (response.getBitmap() != null) {
                    bitmap.set(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                fail(String.valueOf(error));
            }
        };
    }
}
