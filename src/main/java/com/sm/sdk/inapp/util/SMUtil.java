/*
 * Offers one static helper, never instantiated, that reads the application's label through the
 * package manager and returns it as a plain String.
 */
package com.sm.sdk.inapp.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class SMUtil {

    private SMUtil() {
    }

    /**
     * The application's label as the launcher shows it.
     */
    public static String getApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
