/*
 * Offers one static helper, never instantiated, that reads the Android id from secure settings
 * through the context's content resolver.
 */
package com.sm.sdk.inapp.util;

import android.content.Context;
import android.provider.Settings;

public final class SMDeviceHelper {

    private SMDeviceHelper() {
    }

    /**
     * The device's Android id.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
