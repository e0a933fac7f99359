/*
 * Replaces getPackageArchiveInfo for tests that enable it. Robolectric parses the archive without
 * the signature flag, then the certificates verified by SMUpdateTest.signaturesOf are attached if
 * signatures were asked for. An archive whose certificates cannot be read gives null.
 */
package com.sm.sdk.inapp;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric cannot read an archive's signatures; this shadow adds the ones the JDK verifies.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSignedArchives extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        // Cleared because Robolectric gives null when signatures are requested.
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
            try {
                info.signatures = SMUpdateTest.signaturesOf(new File(archiveFilePath));
            } catch (Exception e) {
                return null;
            }
        }
        return info;
    }
}
