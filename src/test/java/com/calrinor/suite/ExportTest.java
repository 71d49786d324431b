/*
 * Robolectric tests of the suite channel's three export paths: saving chunks into a picked
 * document, fetching a site file into one, and printing. The stub server authorizes each against a
 * fresh output receipt. Before each test the account is signed in, its cookie set and its CSRF
 * token kept; the test then activates a non-demo docx workspace and drives the flow with JSON
 * messages on the port. Pickers are answered through request 41, writes are captured by registered
 * streams or a test provider, and print jobs are captured by a shadowed PrintManager.
 */
package com.calrinor.suite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** Saves, url exports and print on the suite channel, each authorized by the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExportTest.PrintSpooler.class)
public class ExportTest extends WithStubServer {
    /**
     * Used both to sign in and as account_id in every authorization.
     */
    static final long ACCOUNT = 7;

    /** The device's print spooler: takes the job that reaches PrintManager. */
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        /**
         * Static because the framework creates the shadow instance; openLauncher resets adapter so
         * a job from an earlier test cannot satisfy the wait.
         */
        static PrintDocumentAdapter adapter;
        static PrintAttributes attributes;

        @Implementation
        protected android.print.PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
            adapter = documentAdapter;
            attributes = printAttributes;
            // Returning null is enough here; the tests inspect only the captured adapter and
            // attributes.
            return null;
        }
    }

    /** A device's documents provider: as on Android 10 and later, mode "w" writes without truncating. */
    public static class Documents extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Each file lives in the app's cache directory under the URI's last segment. Only a
            // mode containing "t" truncates, so a writer opening with plain "w" leaves older
            // trailing bytes in place.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                            | (mode.contains("t") ? ParcelFileDescriptor.MODE_TRUNCATE : 0));
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }

    SuitePage page;
    RoboWebMessagePort port;
    String csrf;

    @Before
    public void openLauncher() {
        // session[0] is the cookie and session[1] the CSRF token later placed in authorizations.
        String[] session = StubServer.signIn(ACCOUNT);
        CookieManager.getInstance().setCookie(SuitePage.SITE, session[0]);
        csrf = session[1];
        PrintSpooler.adapter = null;
        page = SuitePage.start();
        // connectSuite returns the suite channel's port, and every message in these tests goes
        // through it.
        port = page.connectSuite();
    }

    static JSONObject message(String id, String type) throws Exception {
        return new JSONObject().put("id", id).put("type", type);
    }

    void activateWorkspace() throws Exception {
        // Until this non-demo state arrives, prepare is refused with demo_export_blocked, as the
        // last test checks first.
        page.ask(port, message("state", "state").put("language", "en").put("demo", false).put("tool", "docx"));
    }

    /** What the page sends as outputAuthorization: a fresh receipt for the signed-in account. */
    JSONObject authorization(String token) throws Exception {
        // 32 random bytes become a 64-character hex receipt, fresh on each call.
        byte[] receipt = new byte[32];
        new SecureRandom().nextBytes(receipt);
        StringBuilder hex = new StringBuilder();
        // & 0xff turns a byte such as -1 into 255, printed as "ff", so every byte gives exactly
        // two hex digits.
        for (byte part : receipt) hex.append(String.format("%02x", part & 0xff));
        return new JSONObject().put("app", "docx").put("receipt", hex).put("csrf", token).put("account_id", ACCOUNT);
    }

    void post(JSONObject message) {
        port.postMessage(new WebMessage(message.toString()));
        // Runs the main looper so the posted message is handled before the test continues.
        SuitePage.idle();
    }

    JSONObject reply(String id) {
        JSONObject[] found = new JSONObject[1];
        SuitePage.await(() -> {
            // Every poll scans all received messages and keeps the last one with the id, so a
            // later reply with the same id wins.
            for (JSONObject json : SuitePage.received(port)) if (id.equals(json.optString("id"))) found[0] = json;
            return found[0] != null;
        });
        return found[0];
    }

    /** A document the user may pick: a content Uri whose writes land in the given stream. */
    Uri document(ByteArrayOutputStream content) {
        // A random UUID makes each document URI distinct, so registered streams never collide
        // between calls.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + UUID.randomUUID());
        // Writes that the app makes to this URI through the content resolver land in the given
        // stream.
        shadowOf(page.activity.getContentResolver()).registerOutputStream(uri, content);
        return uri;
    }

    /** Answers the document picker (request 41) as the user would, with the given document or a cancel. */
    Intent answerPicker(Uri document) {
        ShadowActivity.IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
        assertNotNull("the document picker opens", picker);
        assertEquals(41, picker.requestCode);
        // A null document is answered as a cancel with no data, as when the user backs out of the
        // picker.
        shadowOf(page.activity).receiveResult(picker.intent, document == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                document == null ? null : new Intent().setData(document));
        return picker.intent;
    }

    /** prepare, pick the document, begin and send the bytes in chunks: the ticket, ready to finish. */
    String upload(Uri document, byte[]... chunks) throws Exception {
        // prepare opens the picker; the reply carrying the ticket is read only after the picker
        // has been answered.
        post(message("prepare", "prepare").put("name", "report.txt").put("mime", "text/plain"));
        Intent picker = answerPicker(document);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/plain", picker.getType());
        String ticket = reply("prepare").getJSONObject("value").getString("ticket");
        int size = 0;
        for (byte[] chunk : chunks) size += chunk.length;
        // begin declares the total byte count, summed from the chunks above.
        assertTrue(page.ask(port, message("begin", "begin").put("ticket", ticket).put("size", size)).has("value"));
        for (byte[] chunk : chunks) {
            // Each chunk goes as Base64 without line breaks; a reply without value fails the test
            // with the reply's text.
            JSONObject sent = page.ask(port, message("chunk", "chunk").put("ticket", ticket)
                    .put("data", Base64.encodeToString(chunk, Base64.NO_WRAP)));
            assertTrue(sent.toString(), sent.has("value"));
        }
        return ticket;
    }

    @Test
    public void savedChunksLandInThePickedDocument() throws Exception {
        activateWorkspace();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // "quarterly " is 10 bytes and "report" is 6, so begin declares 16 and finish reports 16.
        String ticket = upload(document(saved), "quarterly ".getBytes(StandardCharsets.UTF_8), "report".getBytes(StandardCharsets.UTF_8));
        JSONObject finished = page.ask(port, message("finish", "finish").put("ticket", ticket)
                .put("outputAuthorization", authorization(csrf)));
        assertEquals(finished.toString(), 16, finished.getJSONObject("value").getInt("bytes"));
        assertEquals("quarterly report", saved.toString("UTF-8"));
        // The stub server records each authorized export as account/app/action, here
        // "7/docx/save".
        assertTrue(StubServer.authorizedExports().contains(ACCOUNT + "/docx/save"));
    }

    @Test
    public void urlExportFetchesTheSiteFileIntoThePickedDocument() throws Exception {
        activateWorkspace();
        // The user picks a document that already holds more bytes than the site file.
        Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
        // With the provider registered for this authority, the picked URI is served by Documents
        // instead of a registered stream.
        File saved = new File(page.activity.getCacheDir(), "usage-report.csv");
        // The assertion at the end compares exact bytes, so it fails if any of these 555 zero
        // bytes remain past the fetched file's length.
        Files.write(saved.toPath(), new byte[555]);
        post(message("url", "url").put("name", "usage-report.csv").put("outputAuthorization", authorization(csrf))
                .put("url", SuitePage.SITE + "/BuildYourBusiness/files/usage-report.csv"));
        // The picked URI's last segment names the cache file prefilled above.
        answerPicker(Uri.parse("content://com.android.externalstorage.documents/document/usage-report.csv"));
        JSONObject done = reply("url");
        // The stub server's copy of the file on disk is the expected content.
        byte[] expected = Files.readAllBytes(Paths.get("stubs/server/site/BuildYourBusiness/files/usage-report.csv"));
        assertEquals(done.toString(), expected.length, done.getJSONObject("value").getLong("bytes"));
        assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void printReachesThePrintManagerAndThePageHearsItFinish() throws Exception {
        activateWorkspace();
        // Paper size in millimetres, 210 by 297.
        post(message("print", "print").put("paperWidth", 210).put("paperHeight", 297)
                .put("outputAuthorization", authorization(csrf)));
        SuitePage.await(() -> PrintSpooler.adapter != null);
        // In thousandths of an inch: 210 / 25.4 × 1000 ≈ 8267.7, rounded to 8268; 297 gives
        // 11692.9, rounded to 11693.
        assertEquals(8268, PrintSpooler.attributes.getMediaSize().getWidthMils());
        assertEquals(11693, PrintSpooler.attributes.getMediaSize().getHeightMils());
        try {
            // onFinish ends the job; the page's print reply and the afterprint script follow it.
            PrintSpooler.adapter.onFinish();
        } catch (NullPointerException noRenderer) {
            // Robolectric's WebView renders no pages, so the wrapped document adapter is null.
        }
        JSONObject finished = reply("print");
        assertEquals(finished.toString(), "os_print_finished", finished.getJSONObject("value").getString("stage"));
        // The page learns that printing ended through an afterprint event evaluated in the
        // WebView.
        assertTrue(shadowOf(page.activity.webView).getLastEvaluatedJavascript().contains("afterprint"));
    }

    @Test
    public void exportsAreRefusedOutsideTheirRules() throws Exception {
        // Before any state message, prepare is refused as a demo export.
        assertEquals("demo_export_blocked", page.ask(port, message("early", "prepare")).optString("error"));
        activateWorkspace();
        post(message("first", "prepare").put("name", "a.txt"));
        // A second prepare is refused while the first picker is still open; the first prepare
        // keeps waiting.
        assertEquals("save_picker_busy", page.ask(port, message("second", "prepare")).optString("error"));
        answerPicker(null);
        // Cancelling the picker answers the first prepare with cancelled:true, not with an error.
        assertTrue(reply("first").getJSONObject("value").getBoolean("cancelled"));
        // A file URL on another host is refused with download_url_blocked.
        assertEquals("download_url_blocked", page.ask(port, message("elsewhere", "url")
                .put("url", "https://files.example/BuildYourBusiness/files/usage-report.csv")).optString("error"));

        post(message("kept", "prepare"));
        answerPicker(document(new ByteArrayOutputStream()));
        String discarded = reply("kept").getJSONObject("value").getString("ticket");
        // After discard, the ticket is dead: beginning it gives save_context_changed.
        assertTrue(page.ask(port, message("discard", "discard").put("ticket", discarded)).getJSONObject("value").getBoolean("ok"));
        assertEquals("save_context_changed", page.ask(port, message("late", "begin").put("ticket", discarded).put("size", 1)).optString("error"));

        // The count of authorized exports before the refused attempts, compared at the end to show
        // that none is added.
        int granted = StubServer.authorizedExports().size();
        // A valid CSRF token, but for account 8, while the authorization's account_id still says
        // 7.
        String otherAccountsToken = StubServer.signIn(ACCOUNT + 1)[1];
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        String ticket = upload(document(kept), "secret".getBytes(StandardCharsets.UTF_8));
        JSONObject denied = page.ask(port, message("finish", "finish").put("ticket", ticket)
                .put("outputAuthorization", authorization(otherAccountsToken)));
        // The server refuses, finish reports save_failed, and none of the uploaded bytes reach the
        // document.
        assertEquals("save_failed", denied.optString("error"));
        assertEquals(0, kept.size());
        // print with the same mismatched authorization is refused with its own code.
        JSONObject print = page.ask(port, message("print", "print").put("outputAuthorization", authorization(otherAccountsToken)));
        assertEquals("output_authorization_denied", print.optString("error"));
        assertEquals(granted, StubServer.authorizedExports().size());
    }
}
