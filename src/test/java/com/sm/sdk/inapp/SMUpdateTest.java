/*
 * Checks the update offer that init triggers. A release with version code 2 on the replacement
 * server brings a non-cancelable dialog; release 1 brings none. For a release on the store the
 * positive button opens the download link in a viewer. Otherwise it downloads the apk with a
 * progress dialog, keeps the file only if its signing certificates can be read and match the
 * app's, and then asks to install it. The negative button closes the dialog, or finishes the game
 * when the server's oldest allowed version is 2.
 */
package com.sm.sdk.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.File;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SMUpdateTest extends SdkTestBase {
    /**
     * The file name SdkApp.apk is also the name the download is saved under.
     */
    private static final String DOWNLOAD = "http://api.sdkhost.example/SdkApp.apk";

    private ExampleGameActivity startWithUpdate(boolean onStore) throws Exception {
        // Version code 2, name 1.1; onStore chooses between opening the link and downloading the
        // file.
        server.addRelease(PACKAGE, 2, "1.1", onStore, DOWNLOAD, "Version 1.1 is out");
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        // The check runs in the background, so the dialog appears only after its answer reaches
        // the main looper.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return game;
    }

    @Test
    public void newerVersionOffersUpdateThatOpensTheStore() throws Exception {
        ExampleGameActivity game = startWithUpdate(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(dialog).getTitle());
        assertEquals("Version 1.1 is out", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(DOWNLOAD, market.getDataString());
    }

    @Test
    public void optionalUpdateCancelKeepsTheGame() throws Exception {
        ExampleGameActivity game = startWithUpdate(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(game.isFinishing());
    }

    @Test
    public void forcedUpdateCancelFinishesTheGame() throws Exception {
        // The oldest allowed version is 2, which makes the update forced.
        server.oldestAllowed.put(PACKAGE, 2);
        ExampleGameActivity game = startWithUpdate(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The forced dialog's negative label differs from the optional dialog's "Cancel".
        assertEquals("Hủy", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void noNewerVersionShowsNoDialog() throws Exception {
        server.addRelease(PACKAGE, 1, "1.0", true, DOWNLOAD, "Current");
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        // Start tracking, the update check and end tracking share one serial executor.
        game.destroy();
        // Once the end hit is recorded, the update check queued before it has finished.
        await(() -> server.hits.size() == 2);
        idle();
        // A release with version code 1 offers nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private File downloadFromTheDialog() throws Exception {
        // Made up front; the download is expected in the external storage's Download folder.
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        startWithUpdate(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog is dismissed once the download and the signature check are over.
        await(() -> shadowOf(progress).hasBeenDismissed());
        assertTrue(server.filesServed.contains("/SdkApp.apk"));
        return new File(downloads, "SdkApp.apk");
    }

    @Test
    public void downloadedApkWhoseSignatureCannotBeReadIsDeleted() throws Exception {
        // The app is given the archive's own certificates, so a comparison would match if the
        // archive's signatures could be read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures = signaturesOf(new File("stubs/files/SdkApp.apk"));
        File apk = downloadFromTheDialog();
        // Robolectric reads the archive's package name, but not its signatures.
        assertFalse(apk.exists());
        // Without the shadow, asking for signatures gives null, so the SDK cannot compare
        // certificates and deletes the file.
        assertNull(app.getPackageManager().getPackageArchiveInfo("stubs/files/SdkApp.apk", PackageManager.GET_SIGNATURES));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @Config(shadows = ShadowSignedArchives.class)
    public void downloadedApkSignedLikeThisAppIsOfferedForInstall() throws Exception {
        // ShadowSignedArchives supplies the archive's verified certificates, which here equal the
        // app's.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures = signaturesOf(new File("stubs/files/SdkApp.apk"));
        File apk = downloadFromTheDialog();
        assertTrue(apk.exists());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the saved file by a file URI.
        assertEquals("file://" + apk.getAbsolutePath(), install.getDataString());
    }

    /** The signing certificates of a v1-signed archive, read and verified by the JDK. */
    static Signature[] signaturesOf(File apk) throws Exception {
        // Opening with verification on makes the JDK check each entry against the signature files
        // as it is read.
        try (JarFile jar = new JarFile(apk, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            // A JarEntry's certificates are known only after its data has been read to the end.
            jar.getInputStream(manifest).readAllBytes();
            Certificate[] certificates = manifest.getCertificates();
            Signature[] signatures = new Signature[certificates.length];
            for (int i = 0; i < certificates.length; i++) {
                // Each certificate's DER encoding becomes one Android Signature.
                signatures[i] = new Signature(certificates[i].getEncoded());
            }
            return signatures;
        }
    }
}
