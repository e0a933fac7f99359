package com.sm.sdk.inapp;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Receiver for Broadcast Messages sent by GCM
 */
public final class SMReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // Fully qualified name of the service that handles messages delivered to this receiver; it
        // has to be kept in step with the class if the class is renamed or moved.
        return "com.sm.sdk.inapp.SCMService";
    }
}
