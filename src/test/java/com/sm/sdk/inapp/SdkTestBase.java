package com.sm.sdk.inapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ReplacementServer;

/**
 * Runs each test in the app that Robolectric builds from the manifest, against the replacement
 * server in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Comes back as cid in hits and as deviceId in registrations.
     */
    static final String DEVICE_ID = "device-42";
    static final String PACKAGE = "com.velletec.altpsd";

    Application app;
    ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before any SDK code runs, because the SDK reads ANDROID_ID for its hits.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // A fresh server per test that serves files from stubs/files; it is stopped after each
        // test.
        server = new ReplacementServer(new File("stubs/files")).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; background threads are real. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Every wait has a ten-second limit.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            // Gives the SDK's background threads time to progress between polls.
            Thread.sleep(20);
        }
        idle();
    }

    /** Runs what the main looper holds, delayed posts included. */
    static void idle() {
        // 200 ms of looper time also runs posts delayed by up to that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
