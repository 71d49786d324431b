/*
 * Robolectric tests that drive the audio service through the page's message port and check its
 * public fields, notification, media session and audio focus handling. Setup signs account 42 in,
 * configures its access and waits for the first access check to finish; most tests then play a
 * two-item queue that the service splits into three chunks. A media info provider gives each
 * cached WAV a duration read from its own header, so the shadow player finishes chunks in step
 * with the looper clock that run() advances. Crediting, queue events and acks are checked against
 * the stub server and the state messages the page receives.
 */
package com.calrinor.suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;

import com.calrinor.englishmaster.AudioService;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ListeningTest extends WithStubServer {
    /**
     * Account id used in the queue JSON, in the cache path and for the stub server's epoch and
     * credit lookups.
     */
    static final String ACCOUNT = "42";
    /** Item a is two chunks (346 + 14 characters: the cut at 350 falls on a space), item b one. */
    static final String LONG_TEXT = "Words" + " word".repeat(71);

    SuitePage page;
    RoboWebMessagePort port;
    AudioService service;

    /** The English tool's page signed in as the account, its access configured. */
    @Before
    public void openEnglishTool() throws Exception {
        page = SuitePage.start();
        page.connectSuite();
        port = page.connectAudio();
        service = page.service;
        // Per-account cache directory that the media info provider scans to match a player's data
        // source to a WAV file.
        File cache = new File(service.getFilesDir(), "audio/" + ACCOUNT + "/cache");
        // As a device's decoder would: a cached WAV's duration comes from its header and size.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Each cached file is compared with the requested source; a source that matches no
            // cached file gets no media info.
            for (File wav : cache.listFiles()) {
                if (!DataSource.toDataSource(wav.getAbsolutePath()).equals(source)) continue;
                try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
                    // Bytes 28 to 31 of a canonical WAV header hold the byte rate, little-endian,
                    // so readInt's big-endian result is byte-reversed.
                    file.seek(28);
                    int byteRate = Integer.reverseBytes(file.readInt());
                    // Duration in ms is the data after the 44-byte header divided by the byte
                    // rate, e.g. 64 044 bytes at 32 000 bytes/s gives 64 000 × 1000 / 32 000 =
                    // 2000 ms.
                    return new ShadowMediaPlayer.MediaInfo((int) ((wav.length() - 44) * 1000 / byteRate), 0);
                } catch (Exception unreadable) {
                    // A file that cannot be read gives no media info instead of failing the
                    // provider.
                    return null;
                }
            }
            return null;
        });
        // The account must be set before access is configured; the access message then starts the
        // checks that lastCheckTime records.
        page.ask(port, AudioChannelTest.message("a", "account", ACCOUNT));
        page.ask(port, AudioChannelTest.access("b", 42, AudioChannelTest.API));
        run(() -> service.lastCheckTime > 0);
    }

    /** Runs the app, its clock moving while no access check is on the wire, until the condition holds. */
    void run(BooleanSupplier condition) {
        SuitePage.await(() -> {
            // While a check is pending the clock is left alone and only the condition is polled,
            // so no playback time passes until the check's reply arrives.
            if (!service.requestPending) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * One queue item with a single English segment.
     */
    static JSONObject item(String key, String text) throws Exception {
        return new JSONObject().put("key", key).put("segments", new JSONArray()
                .put(new JSONObject().put("text", text).put("lang", "en")));
    }

    /**
     * The learning epoch comes from the stub server for the same account, so the queue matches
     * what the server expects.
     */
    static String queue(JSONObject... items) throws Exception {
        return new JSONObject().put("accountId", ACCOUNT).put("sessionId", "lesson-1")
                .put("learningEpoch", StubServer.learningEpoch(ACCOUNT)).put("items", new JSONArray(items)).toString();
    }

    void play() throws Exception {
        // The play reply's value must be true before the test waits for audio to start.
        assertEquals(true, send("play", queue(item("a", LONG_TEXT), item("b", "And this is item two."))).get("value"));
        run(() -> service.playing);
    }

    JSONObject send(String type, Object value) throws Exception {
        // The message type doubles as its id.
        return page.ask(port, AudioChannelTest.message(type, type, value));
    }

    String position() {
        return service.state + "@" + service.playlist.itemIndex + "." + service.playlist.chunkIndex;
    }

    @Test
    public void queueOfTwoItemsPlaysThroughAndItsTimeIsCredited() throws Exception {
        play();
        // Playing must also have started AudioService with the "foreground" action.
        assertTrue("the page's play keeps the service running", shadowOf(RuntimeEnvironment.getApplication())
                .getAllStartedServices().stream().anyMatch(started -> "foreground".equals(started.getAction())
                        && AudioService.class.getName().equals(started.getComponent().getClassName())));
        List<String> seen = new ArrayList<>();
        run(() -> {
            // Each distinct position is recorded once while playing, until the queue ends, so the
            // order of chunks is captured.
            if (service.playing && !seen.contains(position())) seen.add(position());
            return service.ended;
        });
        assertEquals("[playing@0.0, playing@0.1, playing@1.0]", seen.toString());
        File[] cached = new File(service.store.accountDir(), "cache").listFiles();
        // One WAV per chunk: two for item a and one for item b.
        assertEquals(3, cached.length);
        for (File wav : cached) {
            // Names are 64 lowercase hex digits, the length of a SHA-256 hex digest, and each file
            // begins with the ASCII "RIFF" tag.
            assertTrue(wav.getName().matches("[0-9a-f]{64}\\.wav"));
            try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
                assertEquals(0x52494646, file.readInt());
            }
        }
        // About 26 s of speech: the stand-in speaks 70 ms per character.
        run(() -> StubServer.creditedMs(ACCOUNT) >= 25000 && !service.requestPending);
        // 360 + 21 characters at 70 ms each is 26 670 ms, which lies inside the 25 000 to 28 000
        // window.
        assertTrue(StubServer.creditedMs(ACCOUNT) <= 28000);
        // Everything listened to has been reported, so nothing is left over for a later check.
        assertEquals(0, service.unreportedMs);

        send("refresh", null);
        // Refresh answers with a state message whose queue lists one event per played item.
        JSONArray events = SuitePage.lastOfType(port, "state").getJSONArray("queue");
        assertEquals(2, events.length());
        assertTrue(events.getJSONObject(0).getBoolean("completed") && events.getJSONObject(1).getBoolean("completed"));
        // Acking the first event's id answers true and removes it, leaving one event in the next
        // state.
        assertEquals(true, send("ack", new JSONArray().put(events.getJSONObject(0).getString("id")).toString()).get("value"));
        assertEquals(1, SuitePage.lastOfType(port, "state").getJSONArray("queue").length());
    }

    @Test
    public void pageTransportControlsActOnPlayback() throws Exception {
        play();
        send("pause", null);
        assertEquals("paused", service.state);
        assertFalse(service.playing);
        assertEquals("paused", SuitePage.lastOfType(port, "state").getJSONObject("status").getString("status"));
        send("resume", null);
        run(() -> service.playing);
        send("next", null);
        run(() -> service.playing);
        assertEquals("playing@1.0", position());
        send("previous", null);
        run(() -> service.playing);
        assertEquals("playing@0.0", position());
        // Stop clears the playlist, so a later resume has nothing to resume and reports
        // playlist_required.
        send("stop", null);
        assertEquals("idle", service.state);
        assertEquals(null, service.playlist);
        send("resume", null);
        assertEquals("playlist_required", SuitePage.lastOfType(port, "state").getJSONObject("status").getString("error"));
    }

    @Test
    public void notificationAndMediaSessionActOnPlayback() throws Exception {
        play();
        Notification notification = shadowOf((android.app.NotificationManager) service
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        for (Notification.Action action : notification.actions) {
            // The notification's "next" action is found by its saved intent's action, and that
            // intent is handed to onStartCommand as the system would deliver it.
            if ("next".equals(shadowOf(action.actionIntent).getSavedIntent().getAction())) {
                service.onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 1);
            }
        }
        run(() -> service.playing);
        assertEquals("playing@1.0", position());
        service.onStartCommand(new Intent("pause"), 0, 2);
        assertEquals("paused", service.state);

        // The callback the service registered, as the system's media buttons reach it.
        MediaSession.Callback session = ReflectionHelpers.getField(
                ReflectionHelpers.getField(service.mediaSession, "mCallback"), "mCallback");
        session.onSkipToPrevious();
        run(() -> service.playing);
        assertEquals("playing@0.0", position());
        session.onPause();
        // Session callbacks are checked only after idling, unlike the direct onStartCommand calls,
        // which are asserted at once.
        SuitePage.idle();
        assertEquals("paused", service.state);
        session.onPlay();
        run(() -> service.playing);
        session.onStop();
        SuitePage.idle();
        assertEquals(null, service.playlist);
    }

    @Test
    public void sessionRefusedByTheServerStopsPlayBeforeAnyAudio() throws Exception {
        JSONObject access = AudioChannelTest.access("c", 42, AudioChannelTest.API);
        // A CSRF value that does not match the session makes the server refuse the access check.
        access.getJSONObject("value").put("csrf", "not-the-session-token");
        page.ask(port, access);
        run(() -> !service.requestPending);
        // Play itself still answers true; the refusal shows up afterwards as the service's error
        // state.
        assertEquals(true, send("play", queue(item("a", "Hi."))).get("value"));
        run(() -> "error".equals(service.state));
        assertEquals("audio_access_configuration_required", service.error);
        assertEquals(null, service.player);
        // No player is created and no WAV is cached, so no audio was made for the refused session.
        assertEquals(0, new File(service.store.accountDir(), "cache").list().length);
    }

    @Test
    public void focusLossAndUnpluggedHeadphonesPause() throws Exception {
        play();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) service
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Transient focus loss pauses and a later gain resumes playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("paused", service.state);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        run(() -> service.playing);

        // The becoming-noisy broadcast pauses playback as if headphones were unplugged.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        SuitePage.idle();
        assertEquals("paused", service.state);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        SuitePage.idle();
        assertEquals("a pause by unplugging is not undone by focus", "paused", service.state);
    }
}
