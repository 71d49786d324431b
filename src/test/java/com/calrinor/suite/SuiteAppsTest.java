/*
 * Exercises the launcher messages of the suite port and the package content providers against
 * StubServer, whose signed release feed, publisherKey and apks folder the tests read. Each test
 * starts the app, connects the suite port and sends messages built by message, waiting on replies
 * by id. Installs report progress events whose request_id joins the activity's saveGeneration to
 * the message id, and they leave install-packages in the cache empty when they fail or are
 * cancelled. Launcher messages are answered only on the launcher page, and an install needs a
 * catalog fetched first.
 */
package com.calrinor.suite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.WebMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SuiteAppsTest extends WithStubServer {

    private static JSONObject message(String id, String type, String app) throws Exception {
        // org.json drops a key put with a null value, so a null app leaves it out of the message.
        return new JSONObject().put("id", id).put("type", type).put("app", app);
    }

    @Test
    public void catalogComesFromTheSignedFeedAndAnInstallIsRefusedByTheFixedSigner() throws Exception {
        // English Master is on the device, signed by a key other than the suite's.
        PackageInfo foreign = new PackageInfo();
        foreign.packageName = "com.calrinor.englishmaster";
        foreign.versionName = "3.0.0";
        foreign.setLongVersionCode(300);
        foreign.signatures = new Signature[] {new Signature("30820101")};
        SuitePage page = SuitePage.start();
        shadowOf(page.activity.getPackageManager()).installPackage(foreign);
        RoboWebMessagePort port = page.connectSuite();

        JSONObject catalog = page.ask(port, message("c1", "launcher-catalog", null)).getJSONObject("value");
        assertEquals("android", catalog.getString("platform"));
        JSONArray packages = catalog.getJSONArray("packages");
        assertEquals(2, packages.length());
        for (int index = 0; index < packages.length(); index++) {
            JSONObject entry = packages.getJSONObject(index);
            String apk = entry.getString("id").equals("english_master") ? "english-master-3.0.1.apk" : "mustamsakati-2.1.0.apk";
            assertEquals(entry.getString("id").equals("english_master") ? "3.0.1" : "2.1.0", entry.getString("version"));
            // Each entry's byte count must equal the size of the matching APK in the stub server's
            // folder.
            assertEquals(new File("stubs/server/apks", apk).length(), entry.getLong("bytes"));
            assertFalse("an app signed by another key is no update target", entry.getBoolean("update"));
        }
        assertEquals("another signer counts as not installed", 0, catalog.getJSONArray("installed").length());

        JSONObject install = page.ask(port, message("i1", "launcher-install", "english_master"));
        assertEquals(install.toString(), "package_signature_invalid", install.getString("error"));
        List<String> phases = new ArrayList<>();
        for (JSONObject event : SuitePage.received(port)) {
            // Only progress events for this install are kept; the first must be download, and
            // verify must appear before the signer check refuses the package.
            if ((page.activity.saveGeneration + ":i1").equals(event.optString("request_id"))) {
                assertEquals("english_master", event.getString("package"));
                phases.add(event.getString("phase"));
            }
        }
        assertEquals("download", phases.get(0));
        assertTrue("the download ran to its verification: " + phases, phases.contains("verify"));
        assertEquals(0, new File(page.activity.getCacheDir(), "install-packages").list().length);

        // With nothing installed under the suite's signer, open and uninstall are refused. A
        // cancel with nothing running still answers ok, an id outside the launcher's apps is
        // invalid_application for open, and no activity is started.
        assertEquals("application_not_installed",
                page.ask(port, message("o1", "launcher-open", "english_master")).getString("error"));
        assertEquals("application_not_installed",
                page.ask(port, message("u1", "launcher-uninstall", "english_master")).getString("error"));
        assertTrue(page.ask(port, message("x1", "launcher-cancel", null)).getJSONObject("value").getBoolean("ok"));
        assertEquals("invalid_application",
                page.ask(port, message("o2", "launcher-open", "docx")).getString("error"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void installNeedsTheCatalogRunsOneAtATimeAndABadFeedKeepsThePreviousCatalog() throws Exception {
        SuitePage page = SuitePage.start();
        RoboWebMessagePort port = page.connectSuite();
        // No catalog fetched yet, so the install has no release to take.
        assertEquals("release_unavailable",
                page.ask(port, message("i0", "launcher-install", "mustamsakati")).getString("error"));
        page.ask(port, message("c1", "launcher-catalog", null));

        PrivateKey publisher = StubServer.publisherKey;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A fresh 2048-bit key signs the feed so it fails verification; the finally restores the
        // key so later tests get a valid feed.
        StubServer.publisherKey = generator.generateKeyPair().getPrivate();
        try {
            assertEquals("release_feed_unavailable",
                    page.ask(port, message("c2", "launcher-catalog", null)).getString("error"));
        } finally {
            StubServer.publisherKey = publisher;
        }

        // The install is taken from the catalog fetched before; while it runs, open is refused.
        port.postMessage(new WebMessage(message("i1", "launcher-install", "mustamsakati").toString()));
        assertEquals("download_busy", page.ask(port, message("o1", "launcher-open", "mustamsakati")).getString("error"));
        JSONObject[] install = new JSONObject[1];
        SuitePage.await(() -> {
            for (JSONObject reply : SuitePage.received(port)) if ("i1".equals(reply.optString("id"))) install[0] = reply;
            return install[0] != null;
        });
        // The install uses the catalog fetched before the bad feed, and its package then fails the
        // signer check.
        assertEquals("package_signature_invalid", install[0].getString("error"));
    }

    @Test
    public void cancelDuringTheDownloadRepliesCancelledNotFailed() throws Exception {
        SuitePage page = SuitePage.start();
        RoboWebMessagePort port = page.connectSuite();
        page.ask(port, message("c1", "launcher-catalog", null));
        // The download is held back, as a slow network would, until the user has cancelled.
        CountDownLatch network = new CountDownLatch(1);
        // A task blocked on the latch is queued on the bridge's executor ahead of the install, so
        // the cancel is handled before the download can run.
        page.activity.launcherBridge.executor.execute(() -> {
            try { network.await(); } catch (InterruptedException ignored) { }
        });
        port.postMessage(new WebMessage(message("i1", "launcher-install", "mustamsakati").toString()));
        assertTrue(page.ask(port, message("x1", "launcher-cancel", null)).getJSONObject("value").getBoolean("ok"));
        network.countDown();
        JSONObject[] install = new JSONObject[1];
        SuitePage.await(() -> {
            for (JSONObject reply : SuitePage.received(port)) if ("i1".equals(reply.optString("id"))) install[0] = reply;
            return install[0] != null;
        });
        // A cancelled install answers with ok false and cancelled true rather than an error, and
        // its partial download is removed.
        assertFalse(install[0].toString(), install[0].has("error"));
        assertFalse(install[0].getJSONObject("value").getBoolean("ok"));
        assertTrue(install[0].getJSONObject("value").getBoolean("cancelled"));
        assertEquals(0, new File(page.activity.getCacheDir(), "install-packages").list().length);
    }

    @Test
    public void shortcutsToggleTheAppsAliasAndPinAWebShortcut() throws Exception {
        SuitePage page = SuitePage.start();
        RoboWebMessagePort port = page.connectSuite();
        ComponentName alias = new ComponentName(page.activity, "com.calrinor.suite.workspace.docx");
        PackageManager packages = page.activity.getPackageManager();

        // The shortcut state is the enabled setting of the app's alias component, off to start
        // with, and setting it changes what the package manager reports for the alias.
        assertFalse(page.ask(port, message("s1", "launcher-shortcut-state", "docx")).getJSONObject("value").getBoolean("enabled"));
        assertTrue(page.ask(port, message("s2", "launcher-shortcuts", "docx").put("enabled", true))
                .getJSONObject("value").getBoolean("enabled"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(alias));
        assertTrue(page.ask(port, message("s3", "launcher-shortcut-state", "docx")).getJSONObject("value").getBoolean("enabled"));
        assertEquals("invalid_application",
                page.ask(port, message("s4", "launcher-shortcuts", "nope").put("enabled", true)).getString("error"));

        // The title's trailing newline is trimmed in the pinned label; the shortcut's id is "web-"
        // plus the app id, and its intent carries the app id.
        JSONObject pin = page.ask(port, message("p1", "launcher-pin", "docx").put("title", "Docs\n")).getJSONObject("value");
        assertTrue(pin.getBoolean("requested"));
        assertEquals("web_shortcut", pin.getString("kind"));
        ShortcutManager shortcuts = page.activity.getSystemService(ShortcutManager.class);
        assertEquals("web-docx", shortcuts.getPinnedShortcuts().get(0).getId());
        assertEquals("Docs", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());
        assertEquals("docx", shortcuts.getPinnedShortcuts().get(0).getIntent().getStringExtra("mrtech_shortcut_app"));

        // Away from the launcher page the launcher messages are refused.
        page.open(SuitePage.SITE + "/BuildYourBusiness/tools/docx.php");
        // The new page's bridge script is answered so its port exists; that port comes from the
        // tool page, so launcher messages on it are refused.
        page.answerScript("true");
        RoboWebMessagePort toolPort = page.pagePort();
        assertEquals("launcher_page_required",
                page.ask(toolPort, message("s5", "launcher-shortcuts", "docx").put("enabled", false)).getString("error"));
    }

    @Test
    public void providerServesOnlyDownloadedPackagesReadOnly() throws Exception {
        SuitePage page = SuitePage.start();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        byte[] apk = Files.readAllBytes(new File("stubs/server/apks/mustamsakati-2.1.0.apk").toPath());
        // Each authority serves its own cache folder: install-packages takes 32-hex names ending
        // .apk, and app-updates takes "update-" plus a UUID with the same ending.
        File packages = new File(page.activity.getCacheDir(), "install-packages");
        File updates = new File(page.activity.getCacheDir(), "app-updates");
        packages.mkdirs();
        updates.mkdirs();
        Files.write(new File(packages, "0123456789abcdef0123456789abcdef.apk").toPath(), apk);
        Files.write(new File(updates, "update-01234567-89ab-cdef-0123-456789abcdef.apk").toPath(), apk);
        Files.write(new File(packages, "other.apk").toPath(), apk);

        for (Uri uri : new Uri[] {Uri.parse("content://com.calrinor.suite.packages/0123456789abcdef0123456789abcdef.apk"),
                Uri.parse("content://com.calrinor.suite.updates/update-01234567-89ab-cdef-0123-456789abcdef.apk")}) {
            assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                // The display name is the same fixed name for either file, and the size is the
                // file's length.
                assertEquals("Example-verified.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(apk.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            }
            // The stream closes the descriptor itself: ParcelFileDescriptor.close needs java.io opened to Robolectric.
            try (FileInputStream input = new FileInputStream(resolver.openFileDescriptor(uri, "r").getFileDescriptor())) {
                assertArrayEquals(apk, input.readAllBytes());
            }
        }
        // Refused: a name not of the form, an update name under the packages authority, a missing
        // file, and a query parameter on a valid name.
        for (String refused : new String[] {"content://com.calrinor.suite.packages/other.apk",
                "content://com.calrinor.suite.packages/update-01234567-89ab-cdef-0123-456789abcdef.apk",
                "content://com.calrinor.suite.packages/ffffffffffffffffffffffffffffffff.apk",
                "content://com.calrinor.suite.packages/0123456789abcdef0123456789abcdef.apk?x=1"}) {
            assertNull(refused, resolver.query(Uri.parse(refused), null, null, null, null));
        }
        try {
            // Asking for write access fails with FileNotFoundException, so only reading is served.
            resolver.openFileDescriptor(Uri.parse("content://com.calrinor.suite.packages/0123456789abcdef0123456789abcdef.apk"), "rw");
            fail("write access");
        } catch (FileNotFoundException expected) {
        }
    }
}
