/*
 * Runs the app's update check against the stub server's feed and APK folder. The tests cover the
 * check on start and its skip choice, the manual check sent as an app-update-check message, the
 * install-permission step before any download, and the refusals when an APK or a feed fails
 * verification. Each step waits on updateManager.busy and then reads the newest dialog or toast.
 * Tests that swap the server's folder or key restore it in finally, so later tests see the normal
 * feed.
 */
package com.calrinor.suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends WithStubServer {

    /** Waits for the running check or download to end and returns the newest dialog. */
    private static AlertDialog settle(SuitePage page) {
        // Runs the main looper until updateManager.busy drops. The returned dialog can be one
        // shown earlier: a check that shows nothing leaves the previous dialog as the result, or
        // null if no dialog has been shown.
        SuitePage.await(() -> !page.activity.updateManager.busy);
        SuitePage.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void checkManually(SuitePage page, RoboWebMessagePort port) throws Exception {
        JSONObject reply = page.ask(port, new JSONObject().put("id", "u").put("type", "app-update-check"));
        // The reply's value is true when the check was accepted; the reply text is used as the
        // failure message.
        assertTrue(reply.toString(), reply.getBoolean("value"));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        SuitePage.idle();
    }

    @Test
    public void startOffersTheNewerSignedVersionAndASkippedOneStaysQuietUntilAskedFor() throws Exception {
        SuitePage page = SuitePage.start();
        AlertDialog offer = settle(page);
        assertTrue(offer.isShowing());
        assertEquals("Example Suite · 1.5.0", shadowOf(offer).getTitle().toString());
        click(offer, AlertDialog.BUTTON_NEGATIVE);
        // Declining records the offered version under skip-mrtech_suite in the mrtech-updates
        // preferences.
        assertEquals("1.5.0", page.activity.getSharedPreferences("mrtech-updates", Context.MODE_PRIVATE)
                .getString("skip-mrtech_suite", null));

        SuitePage next = SuitePage.start();
        // The newest dialog is still the first page's offer, so the second start's automatic check
        // showed no dialog for the skipped 1.5.0.
        assertSame("the automatic check stays quiet about the skipped version", offer, settle(next));

        RoboWebMessagePort port = next.connectSuite();
        checkManually(next, port);
        // A manual check announces itself with a toast and offers the skipped version anyway.
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());
        AlertDialog asked = settle(next);
        assertNotSame(offer, asked);
        assertTrue(asked.isShowing());
    }

    @Test
    public void updateAsksForInstallPermissionThenDownloadsAndTheSignerCheckRefuses() throws Exception {
        SuitePage page = SuitePage.start();
        click(settle(page), AlertDialog.BUTTON_POSITIVE);
        AlertDialog allow = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow this update", shadowOf(allow).getTitle().toString());
        // Without the install permission, accepting the offer only opens the system settings for
        // this package, and no download starts.
        click(allow, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.calrinor.suite", settings.getDataString());
        assertFalse("nothing downloads without the permission", page.activity.updateManager.busy);

        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        RoboWebMessagePort port = page.connectSuite();
        // Once the permission is granted, a manual check brings the offer back.
        checkManually(page, port);
        click(settle(page), AlertDialog.BUTTON_POSITIVE);
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Downloading update", shadowOf(download).getTitle().toString());
        ProgressBar progress = (ProgressBar) shadowOf(download).getView();

        settle(page);
        // The download reaches 100 before the check refuses it, and the refused file does not
        // remain in app-updates.
        assertEquals("every byte arrived before the verification", 100, progress.getProgress());
        assertEquals("The update could not be verified or downloaded. Your current version is unchanged.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(download.isShowing());
        assertEquals(0, new File(page.activity.getCacheDir(), "app-updates").list().length);
        assertNull("no installer is opened", shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void manualCheckSaysWhenNothingIsNewerAndRefusesABadSignature() throws Exception {
        Path only = Files.createTempDirectory("apks");
        // Only the older 1.4.3 APK is served, so neither the automatic nor the manual check finds
        // a newer version.
        Files.copy(StubServer.apks.resolve("example-suite-1.4.3-release.apk"), only.resolve("example-suite-1.4.3-release.apk"));
        Path apks = StubServer.apks;
        StubServer.apks = only;
        SuitePage page;
        RoboWebMessagePort port;
        try {
            page = SuitePage.start();
            assertNull("the automatic check finds nothing newer", settle(page));
            port = page.connectSuite();
            checkManually(page, port);
            assertNull(settle(page));
            assertEquals("You have the latest version.", ShadowToast.getTextOfLatestToast());
        } finally {
            StubServer.apks = apks;
        }

        PrivateKey publisher = StubServer.publisherKey;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The feed is now signed with a fresh RSA key, so it fails verification and the manual
        // check ends in the could-not-check toast.
        StubServer.publisherKey = generator.generateKeyPair().getPrivate();
        try {
            checkManually(page, port);
            assertNull("a feed signed by another key is never offered", settle(page));
            assertEquals("Could not check updates. Please try again later.", ShadowToast.getTextOfLatestToast());
        } finally {
            StubServer.publisherKey = publisher;
        }
    }
}
