/*
 * Robolectric tests of recorded speech. The app intercepts WebView fetches under the
 * speech-recorded path and serves the bundled pack from its assets; the per-text manifest is
 * addressed by the SHA-256 of the text. The tests sign the account in, read a recording's entry
 * from that manifest and use it in play and speech-prepare messages, checking playback,
 * cancellation and refusal of recordings that do not fit. A last test checks the licences dialog.
 */
package com.calrinor.suite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.audio.RecordingCache;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecordedSpeechTest extends WithStubServer {
    static final String ACCOUNT = "1201";
    /**
     * URL prefix of the recorded pack; the files fetched below are paths relative to it.
     */
    static final String RECORDED = SuitePage.SITE + "/BuildYourBusiness/assets/english-master/speech-recorded/";
    static final String TEXT = "Good morning.";
    static final String VOICE = "MrTech English B (M1)";

    SuitePage page;
    RoboWebMessagePort port;

    /** The English tool's page with the account signed in and its access granted by the server. */
    void signIn() throws Exception {
        page = SuitePage.start();
        port = page.connectAudio();
        page.ask(port, AudioChannelTest.message("a", "account", ACCOUNT));
        JSONObject access = page.ask(port, AudioChannelTest.access("b", Long.parseLong(ACCOUNT), AudioChannelTest.API));
        assertTrue(access.toString(), access.has("value"));
        // Waits for a finished access check or an error, whichever comes first, then requires that
        // there is no error.
        SuitePage.await(() -> page.service.lastCheckTime > 0 || !page.service.error.isEmpty());
        assertEquals("", page.service.error);
    }

    /** A file of the speech-recorded folder as the WebView fetches it: answered by the app, or null. */
    byte[] fetch(String file) throws Exception {
        Uri url = Uri.parse(RECORDED + file);
        // The WebViewClient is called directly with a minimal GET request; a null response means
        // the app leaves the request to the network.
        WebResourceResponse response = shadowOf(page.activity.webView).getWebViewClient()
                .shouldInterceptRequest(page.activity.webView, new WebResourceRequest() {
                    public Uri getUrl() { return url; }
                    public boolean isForMainFrame() { return false; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return false; }
                    public String getMethod() { return "GET"; }
                    public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
                });
        return response == null ? null : response.getData().readAllBytes();
    }

    byte[] asset(String name) throws Exception {
        try (InputStream input = page.activity.getAssets().open(name)) { return input.readAllBytes(); }
    }

    static String sha256(byte[] bytes) throws Exception {
        // Hex of the digest, formatted by the same RecordingCache.toHex helper the app code
        // provides.
        return RecordingCache.toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** The recording of TEXT in VOICE, from the manifest that the app serves to the page. */
    JSONObject recording() throws Exception {
        // The content key is the hex SHA-256 of the text's UTF-8 bytes; the manifest lists entries
        // by that key, then by voice name.
        String content = sha256(TEXT.getBytes(StandardCharsets.UTF_8));
        JSONObject manifest = new JSONObject(new String(fetch("v1/" + content + "/manifest.json"), StandardCharsets.UTF_8));
        return manifest.getJSONObject("entries").getJSONObject(content).getJSONObject(VOICE);
    }

    JSONObject segment(String text, JSONObject recording) throws Exception {
        return new JSONObject().put("text", text).put("lang", "en").put("voice", VOICE).put("recording", recording);
    }

    @Test
    public void recordedItemPlaysFromTheBundledPackServedToThePage() throws Exception {
        signIn();
        assertArrayEquals(asset("speech-recorded/manifest.json"), fetch("manifest.json"));
        assertArrayEquals(asset("speech-recorded/words-ready.json"), fetch("words-ready.json"));
        JSONObject recording = recording();
        // The player is handed the recording's bytes: the media is known by the SHA-256 of the slice it reads.
        long size = recording.getLong("bytes");
        // Each file-descriptor source becomes "sha256:" plus the hash of the recording-sized slice
        // at its offset, so the media is identified by its content, whichever file and offset the
        // player is given.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                ByteBuffer slice = ByteBuffer.allocate((int) size);
                new FileInputStream(fd).getChannel().read(slice, offset);
                return "sha256:" + sha256(slice.array());
            } catch (Exception e) {
                // A failed read fails the test instead of leaving the source unnamed.
                throw new AssertionError(e);
            }
        });
        // The recording's hash gets a 300 ms duration, which the playing status later reports as
        // durationMs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("sha256:" + recording.getString("sha256")),
                new ShadowMediaPlayer.MediaInfo(300, 0));

        JSONObject queue = new JSONObject().put("accountId", ACCOUNT).put("sessionId", "lesson-1")
                .put("learningEpoch", StubServer.learningEpoch(ACCOUNT))
                .put("items", new JSONArray().put(new JSONObject().put("key", "greeting")
                        .put("segments", new JSONArray().put(segment(TEXT, recording)))));
        JSONObject reply = page.ask(port, new JSONObject().put("id", "p").put("type", "play").put("value", queue.toString()));
        assertTrue(reply.toString(), reply.has("value"));
        // Waiting for either playing or error lets a refused play end the wait so its error can be
        // asserted.
        SuitePage.await(() -> page.service.playing || "error".equals(page.service.state));
        assertEquals("", page.service.error);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(page.service.player).getState());
        JSONObject status = SuitePage.lastOfType(port, "state").getJSONObject("status");
        assertEquals("playing", status.getString("phase"));
        assertEquals(300, status.getInt("durationMs"));
    }

    @Test
    public void prepareOfARecordedSegmentAnswersTrueAndCancelWithdrawsIt() throws Exception {
        signIn();
        JSONObject prepare = new JSONObject().put("accountId", ACCOUNT)
                .put("learningEpoch", StubServer.learningEpoch(ACCOUNT))
                .put("segments", new JSONArray().put(segment(TEXT, recording())));
        // Cancelled while the recording is still being checked: the prepare answers false.
        port.postMessage(new WebMessage(new JSONObject().put("id", "1").put("type", "speech-prepare").put("value", prepare).toString()));
        // The cancel is sent right after the unanswered prepare; cancel answers true, and the
        // pending prepare then answers false.
        JSONObject cancel = page.ask(port, new JSONObject().put("id", "2").put("type", "speech-prepare-cancel"));
        assertEquals(Boolean.TRUE, cancel.get("value"));
        assertEquals(reply("1").toString(), Boolean.FALSE, reply("1").opt("value"));

        // A fresh prepare that is not cancelled answers true.
        assertEquals(Boolean.TRUE, page.ask(port, new JSONObject().put("id", "3").put("type", "speech-prepare")
                .put("value", prepare)).get("value"));
    }

    @Test
    public void recordingThatFitsNeitherTheTextNorTheLibraryIsRefused() throws Exception {
        signIn();
        JSONObject prepare = new JSONObject().put("accountId", ACCOUNT)
                .put("learningEpoch", StubServer.learningEpoch(ACCOUNT));
        // The recording of "Good morning." attached to different text is refused as a content
        // mismatch.
        prepare.put("segments", new JSONArray().put(segment("Good evening.", recording())));
        assertEquals("recording_content_mismatch", page.ask(port, new JSONObject().put("id", "1")
                .put("type", "speech-prepare").put("value", prepare)).getString("error"));
        // An entry whose hash is changed to that of a single byte names no recording in the
        // library.
        JSONObject forged = recording().put("sha256", sha256(new byte[] {1}));
        prepare.put("segments", new JSONArray().put(segment(TEXT, forged)));
        assertEquals("recording_not_in_library", page.ask(port, new JSONObject().put("id", "2")
                .put("type", "speech-prepare").put("value", prepare)).getString("error"));
    }

    @Test
    public void speechLicensesShowTheBundledLicenceTexts() throws Exception {
        // No sign-in is made: the licences message is answered without an account.
        page = SuitePage.start();
        port = page.connectAudio();
        JSONObject reply = page.ask(port, new JSONObject().put("id", "l").put("type", "speech-licenses"));
        assertEquals(Boolean.TRUE, reply.get("value"));
        SuitePage.idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(dialog);
        assertEquals("Speech licenses · تراخيص النطق", dialog.getTitle().toString());
    }

    /**
     * Finds the page's received message with the given id, failing the test when there is none.
     */
    JSONObject reply(String id) {
        for (JSONObject message : SuitePage.received(port)) {
            if (id.equals(message.optString("id", null))) return message;
        }
        throw new AssertionError("no reply " + id);
    }
}
