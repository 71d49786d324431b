/*
 * Robolectric tests of the main WebView's chrome client and related page handling, each on a
 * freshly started SuitePage. Fakes supply what the framework would: MediaRequest records grant and
 * deny, PICK builds a plain get-content intent, and the shadow activity captures started intents
 * and permission requests so the test can answer them. Chooser answers travel back through request
 * 40 and onActivityResult, and camera or microphone requests through request 42 and
 * onRequestPermissionsResult.
 */
package com.calrinor.suite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.nativebridge.DialogWebChromeClient;
import app.nativebridge.OAuthWebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** MainChromeClient: file chooser, page permissions and the sign-in popup; page downloads and external links. */
@RunWith(RobolectricTestRunner.class)
public class ChromeClientTest {

    /** The WebView's media request, as the page's getUserMedia raises it. */
    static final class MediaRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        /**
         * granted stays null unless grant is called, and denied stays false unless deny is.
         */
        String[] granted;
        boolean denied;

        MediaRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] allowed) { granted = allowed; }
        public void deny() { denied = true; }
    }

    /**
     * Multiple selection of any type; createIntent is what onShowFileChooser launches.
     */
    static final WebChromeClient.FileChooserParams PICK = new WebChromeClient.FileChooserParams() {
        public int getMode() { return MODE_OPEN_MULTIPLE; }
        public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"); }
    };

    /**
     * Reads the client installed on the activity's WebView, so the tests exercise that one rather
     * than a new instance.
     */
    static WebChromeClient chrome(SuitePage page) {
        return shadowOf(page.activity.webView).getWebChromeClient();
    }

    static void answerChooser(SuitePage page, int result, Intent data) {
        // Takes the oldest unanswered started intent and checks that it was launched as a chooser
        // before delivering the result.
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(40, started.requestCode);
        shadowOf(page.activity).receiveResult(started.intent, result, data);
    }

    @Test
    public void fileChooserIsAnsweredWithTheChosenFilesOrNull() {
        SuitePage page = SuitePage.start();
        page.connectSuite();
        List<Uri[]> answers = new ArrayList<>();
        Uri first = Uri.parse("content://media/1"), second = Uri.parse("content://media/2");
        // Returns true because the client keeps the callback; answers::add records each answer in
        // order.
        assertTrue(chrome(page).onShowFileChooser(page.activity.webView, answers::add, PICK));
        Intent several = new Intent();
        // Two ClipData items make a multiple-choice result; answers[0] holds both URIs in order.
        several.setClipData(new ClipData("files", new String[] {"*/*"}, new ClipData.Item(first)));
        several.getClipData().addItem(new ClipData.Item(second));
        answerChooser(page, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[] {first, second}, answers.get(0));

        chrome(page).onShowFileChooser(page.activity.webView, answers::add, PICK);
        // A single pick arrives as the intent's data rather than as ClipData.
        answerChooser(page, Activity.RESULT_OK, new Intent().setData(first));
        assertArrayEquals(new Uri[] {first}, answers.get(1));

        // A chooser left open gets null when the page opens another; a cancelled one gets null.
        chrome(page).onShowFileChooser(page.activity.webView, answers::add, PICK);
        // Opening another chooser answers the third callback with null at once, which gives
        // answers[2].
        chrome(page).onShowFileChooser(page.activity.webView, answers::add, PICK);
        assertNull(answers.get(2));
        // Two intents are pending; the first cancel answers the chooser that is current, which
        // gives answers[3].
        answerChooser(page, Activity.RESULT_CANCELED, null);
        answerChooser(page, Activity.RESULT_CANCELED, null);
        // Exactly four answers: the second cancel finds no callback left to answer.
        assertEquals(4, answers.size());
        assertNull(answers.get(3));
    }

    @Test
    public void pageCameraRequestIsAskedOfTheSystemAndOnlyWhatIsHeldIsGranted() {
        SuitePage page = SuitePage.start();
        page.connectSuite();
        // Both capture resources are requested from the site's origin; neither permission is held
        // yet, so the system is asked for both.
        MediaRequest both = new MediaRequest(SuitePage.SITE + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome(page).onPermissionRequest(both);
        // The request is handled on a later main-looper turn, so the looper runs before anything
        // is inspected.
        SuitePage.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        // 42 is the request code that onRequestPermissionsResult is called with below.
        assertEquals(42, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // Only CAMERA is actually granted to the app, matching the results {0, -1} passed next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.activity.onRequestPermissionsResult(42, asked.requestedPermissions, new int[] {0, -1});
        // With results {0, -1} for {CAMERA, RECORD_AUDIO}, only RESOURCE_VIDEO_CAPTURE is granted;
        // the audio resource is left out rather than the whole request being refused.
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, both.granted);

        // Held already: granted without asking.
        MediaRequest camera = new MediaRequest(SuitePage.SITE + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome(page).onPermissionRequest(camera);
        SuitePage.idle();
        // CAMERA was granted above, so this request completes without a new permission request.
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, camera.granted);

        // Refused: another origin, no capture resource, the microphone refused, a page that navigates.
        MediaRequest foreign = new MediaRequest("https://other.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        MediaRequest midi = new MediaRequest(SuitePage.SITE + "/", PermissionRequest.RESOURCE_MIDI_SYSEX);
        MediaRequest microphone = new MediaRequest(SuitePage.SITE + "/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // foreign has another origin, midi asks for no camera or microphone resource, and
        // microphone needs RECORD_AUDIO, which is still not held.
        for (MediaRequest request : new MediaRequest[] {foreign, midi, microphone}) chrome(page).onPermissionRequest(request);
        SuitePage.idle();
        // The system refuses the microphone, so the microphone request that is still pending is
        // denied.
        page.activity.onRequestPermissionsResult(42, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {-1});
        MediaRequest navigated = new MediaRequest(SuitePage.SITE + "/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome(page).onPermissionRequest(navigated);
        SuitePage.idle();
        // Navigating away while navigated is still pending must deny it.
        page.open(SuitePage.SITE + "/BuildYourBusiness/account.php?suite=1");
        // None of the four is granted anything, not even in part.
        for (MediaRequest request : new MediaRequest[] {foreign, midi, microphone, navigated}) {
            assertTrue(request.denied);
            assertNull(request.granted);
        }
    }

    @Test
    public void progressBarFollowsThePage() {
        SuitePage page = SuitePage.start();
        // onPageStarted shows the bar; progress changes only set its value.
        shadowOf(page.activity.webView).getWebViewClient().onPageStarted(page.activity.webView, page.url(), null);
        chrome(page).onProgressChanged(page.activity.webView, 60);
        assertEquals(View.VISIBLE, page.activity.progressBar.getVisibility());
        assertEquals(60, page.activity.progressBar.getProgress());
        // Finishing the load hides the bar again.
        page.finishLoad();
        assertEquals(View.GONE, page.activity.progressBar.getVisibility());
    }

    static WebView.WebViewTransport openPopup(SuitePage page) {
        WebView.WebViewTransport transport = page.activity.webView.new WebViewTransport();
        // The transport travels as the message's obj, as WebView passes it for window.open;
        // onCreateWindow sends the message and idle() delivers it.
        assertTrue(chrome(page).onCreateWindow(page.activity.webView, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 1, transport)));
        SuitePage.idle();
        return transport;
    }

    @Test
    public void popupWindowOpensInADialogThatItsPageCloses() {
        SuitePage page = SuitePage.start();
        page.connectSuite();
        WebView first = openPopup(page).getWebView();
        Dialog firstDialog = page.activity.dialog;
        assertTrue(firstDialog.isShowing());
        // The popup gets the sign-in WebViewClient and a chrome client that is given its dialog.
        assertTrue(shadowOf(first).getWebViewClient() instanceof OAuthWebViewClient);
        assertTrue(shadowOf(first).getWebChromeClient() instanceof DialogWebChromeClient);

        // A second popup replaces the first, whose WebView is destroyed.
        WebView second = openPopup(page).getWebView();
        // Opening a second popup dismisses the first dialog and destroys its WebView.
        assertFalse(firstDialog.isShowing());
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertTrue(page.activity.dialog.isShowing());

        // The popup page's window.close reaches onCloseWindow; within 250 ms on the main looper
        // the dialog is gone, activity.dialog is null and the WebView is destroyed.
        shadowOf(second).getWebChromeClient().onCloseWindow(second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertNull(page.activity.dialog);
        assertTrue(shadowOf(second).wasDestroyCalled());
    }


    @Test
    public void pageDownloadsAreRefusedAndOnlyHttpsTelAndMailtoLinksLeaveTheApp() {
        SuitePage page = SuitePage.start();
        page.connectSuite();
        // The download is not handed to the system; a toast points the user to the authorized
        // export instead.
        shadowOf(page.activity.webView).getDownloadListener().onDownloadStart(SuitePage.SITE + "/report.pdf", "agent", "attachment", "application/pdf", 10);
        assertEquals("Use the authorized export action inside the app.", ShadowToast.getTextOfLatestToast());

        WebViewClient client = shadowOf(page.activity.webView).getWebViewClient();
        // Plain http, https with user info, javascript: and intent: links are all overridden, and
        // no activity is started for any of them.
        String[] ignored = {"http://other.example/", "https://user@other.example/", "javascript:alert(1)", "intent://x#Intent;end"};
        for (String link : ignored) assertTrue(client.shouldOverrideUrlLoading(page.activity.webView, SuitePage.request(link, true, true)));
        // The same https link that opens externally below starts nothing when request's last flag
        // is false.
        assertTrue(client.shouldOverrideUrlLoading(page.activity.webView, SuitePage.request("https://other.example/page", true, false)));
        assertNull(shadowOf(page.activity).getNextStartedActivity());

        // Each pair is a link and the action of the intent it must start: tel: opens the dialer
        // with ACTION_DIAL, and the others use ACTION_VIEW, including the site's own root
        // requested this way.
        String[][] opened = {{"https://other.example/page", Intent.ACTION_VIEW}, {"tel:+15550100", Intent.ACTION_DIAL},
                {"mailto:info@other.example", Intent.ACTION_VIEW}, {SuitePage.SITE + "/", Intent.ACTION_VIEW}};
        for (String[] link : opened) {
            assertTrue(client.shouldOverrideUrlLoading(page.activity.webView, SuitePage.request(link[0], true, true)));
            Intent started = shadowOf(page.activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        // With no application for the link, a toast says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes starting an intent with no matching activity fail, so the
        // link cannot open and the toast is shown.
        client.shouldOverrideUrlLoading(page.activity.webView, SuitePage.request("https://other.example/page", true, true));
        assertEquals("No application can open this link.", ShadowToast.getTextOfLatestToast());
    }
}
