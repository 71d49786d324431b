/*
 * Drives the microphone clip and live-stream requests through the tool page's audio port, with a
 * Microphone source given to Robolectric's ShadowAudioRecord, so every sample the app captures is
 * one the test queued. Before each test, openToolPage installs the source, grants RECORD_AUDIO,
 * connects the audio port and requires an account message to be accepted; quietMicrophone removes
 * the source afterwards. Requests are sent by ask or post as {id, type, fields} JSON. Replies are
 * matched by id, and pushed events by type, among the port's received messages. Expected bytes
 * come from pcm and are compared with the app's decoded Base64.
 */
package com.calrinor.suite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Base64;
import android.webkit.WebMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 14 and 15: a clip and a live stream from the microphone, asked for by the English tool page. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Used both to grant or deny the permission and as the permission names in the dialog result
     * that answer builds.
     */
    private static final String[] MIC = {Manifest.permission.RECORD_AUDIO};

    /** The microphone: what it hears is read once, and then it has nothing until it hears more. */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Synchronized because the app's capture thread reads while the test thread adds samples.
         */
        private final ArrayDeque<Short> heard = new ArrayDeque<>();

        synchronized void hear(short[] samples) {
            for (short sample : samples) heard.add(sample);
        }

        /**
         * True once the app has read every queued sample; tests wait on it before stopping so the
         * clip holds all of them.
         */
        synchronized boolean drained() {
            return heard.isEmpty();
        }

        @Override
        public synchronized int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            int count = 0;
            while (count < size && !heard.isEmpty()) buffer[offset + count++] = heard.poll();
            return count;
        }
    }

    private final Microphone microphone = new Microphone();
    private SuitePage page;
    private RoboWebMessagePort port;

    /**
     * The source is set before the page starts so any recorder the app makes reads from it, and
     * the permission is granted so record-start does not open the dialog.
     */
    @Before
    public void openToolPage() throws Exception {
        ShadowAudioRecord.setSource(microphone);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        page = SuitePage.start();
        port = page.connectAudio();
        assertFalse(ask("account", "value", "1001").has("error"));
    }

    @After
    public void quietMicrophone() {
        // The source is static in ShadowAudioRecord, so it is cleared to keep it from reaching
        // later tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void clipIsReturnedAsPcmAt16kHz() throws Exception {
        // 8000 samples are half a second at 16 kHz.
        short[] voice = voice(8000, 3);
        assertEquals(16000, ask("record-start").getJSONObject("value").getInt("sampleRate"));
        microphone.hear(voice);
        SuitePage.await(microphone::drained);

        JSONObject clip = ask("record-stop").getJSONObject("value");
        assertEquals(16000, clip.getInt("sampleRate"));
        assertArrayEquals(pcm(voice), Base64.decode(clip.getString("pcm16Base64"), Base64.NO_WRAP));
    }

    @Test
    public void liveCaptureListsInputsStreamsPcmAndStops() throws Exception {
        // Two inputs with port ids 3 and 7; the listing shows each as "native:" plus the id, kind
        // audioinput and the product name as label.
        AudioManager audio = (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setInputDevices(Arrays.asList(
                input(AudioDeviceInfo.TYPE_BUILTIN_MIC, 3, "Built-in"),
                input(AudioDeviceInfo.TYPE_WIRED_HEADSET, 7, "Headset")));
        JSONArray inputs = ask("live-devices").getJSONArray("value");
        assertEquals("native:3 audioinput Built-in", describe(inputs.getJSONObject(0)));
        assertEquals("native:7 audioinput Headset", describe(inputs.getJSONObject(1)));

        String session = "page-session-0001";
        // The samples are queued before live-start so the first reads already find data; the test
        // expects them as exactly four live-pcm events, each tagged with the session.
        short[] voice = voice(4096, 5);
        microphone.hear(voice);
        JSONObject started = ask("live-start", "session", session, "deviceId", "native:7").getJSONObject("value");
        assertEquals(16000, started.getInt("sampleRate"));
        assertEquals(session, started.getString("session"));
        SuitePage.await(() -> events("live-pcm").size() == 4);
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        for (JSONObject event : events("live-pcm")) {
            assertEquals(session, event.getString("session"));
            streamed.write(Base64.decode(event.getString("value"), Base64.NO_WRAP));
        }
        assertArrayEquals(pcm(voice), streamed.toByteArray());
        // Choosing deviceId native:7 routes capture to the input named Headset, which the app
        // reports in a live-route event.
        assertEquals("Headset", SuitePage.lastOfType(port, "live-route").getString("value"));

        assertFalse(ask("live-stop").has("error"));
        // New samples after the stop, a pause for any capture thread still running and a looper
        // idle to deliver its messages; the event count must stay at four.
        microphone.hear(voice(4096, 1));
        Thread.sleep(200);
        SuitePage.idle();
        assertEquals("no chunk after live-stop", 4, events("live-pcm").size());
        assertNull(page.activity.suiteBridge.speechController.activeRecord);
    }

    @Test
    public void cancelShortClipAndPermissionRules() throws Exception {
        ask("record-start");
        assertFalse(ask("record-cancel").has("error"));
        // Cancelling sends a recording-cancelled event, and a stop with no capture left is refused
        // with recording_required.
        assertEquals("recording_interrupted", SuitePage.lastOfType(port, "recording-cancelled").getString("error"));
        assertEquals("recording_required", ask("record-stop").getString("error"));

        ask("record-start");
        // 1000 samples, 62.5 ms at 16 kHz, are refused as too short.
        microphone.hear(voice(1000, 1));
        SuitePage.await(microphone::drained);
        assertEquals("recording_too_short", ask("record-stop").getString("error"));

        // Asked for and refused: record-stop may not end a capture that is still waiting for permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(MIC);
        // Posted rather than asked, since no reply comes until the dialog is answered and ask
        // would wait until it timed out.
        post("record-start", "c1");
        Intent asked = permissionRequest(46);
        assertEquals("recording_required", ask("record-stop").getString("error"));
        answer(asked, PackageManager.PERMISSION_DENIED);
        assertEquals("microphone_denied", reply("c1").getString("error"));

        post("live-start", "l1", "session", "page-session-0002");
        answer(permissionRequest(47), PackageManager.PERMISSION_DENIED);
        assertEquals("microphone_denied", reply("l1").getString("error"));

        // As on a device, the dialog pauses the app and the grant arrives before onResume, which starts the capture.
        post("record-start", "c2");
        // Request code 46 is the clip's and 47 the live stream's; the reply to c2 is held back
        // until resume.
        asked = permissionRequest(46);
        page.controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        answer(asked, PackageManager.PERMISSION_GRANTED);
        assertNull(find("c2"));
        page.controller.resume();
        assertEquals(16000, reply("c2").getJSONObject("value").getInt("sampleRate"));
    }

    /** The system's permission dialog that the app opened, with the request code it asked under. */
    private Intent permissionRequest(int code) {
        // Waits because the request may be started after the message is handled; get then takes
        // that request so the next call sees a new one.
        SuitePage.await(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(code, request.requestCode);
        return request.intent;
    }

    /** The user's answer in that dialog, returned to the app as the system returns it. */
    private void answer(Intent request, int result) {
        // The result carries the names and results extras that the system's permission request
        // returns, so the activity's result handling reads them as a real answer.
        shadowOf(page.activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", MIC)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        SuitePage.idle();
    }

    /**
     * The type doubles as the id; page.ask only looks at messages that arrive after the post, so
     * repeating an id is harmless.
     */
    private JSONObject ask(String type, String... fields) throws Exception {
        return page.ask(port, message(type, type, fields));
    }

    private void post(String type, String id, String... fields) throws Exception {
        port.postMessage(new WebMessage(message(type, id, fields).toString()));
    }

    /**
     * Fields come in name, value pairs; for example ("live-start", "l1", "session", "s") gives
     * {"id":"l1","type":"live-start","session":"s"}. An odd count throws.
     */
    private static JSONObject message(String type, String id, String... fields) throws Exception {
        JSONObject message = new JSONObject().put("id", id).put("type", type);
        for (int index = 0; index < fields.length; index += 2) message.put(fields[index], fields[index + 1]);
        return message;
    }

    /**
     * Waits for the reply, then looks it up again, because the wait only reports whether it was
     * found.
     */
    private JSONObject reply(String id) {
        SuitePage.await(() -> find(id) != null);
        return find(id);
    }

    private JSONObject find(String id) {
        // The first message with that id wins; messages without an id get a null from optString
        // and are skipped.
        for (JSONObject message : SuitePage.received(port)) if (id.equals(message.optString("id", null))) return message;
        return null;
    }

    private List<JSONObject> events(String type) {
        // received builds a new list, so removeIf leaves the port's messages alone.
        List<JSONObject> events = SuitePage.received(port);
        events.removeIf(event -> !type.equals(event.optString("type")));
        return events;
    }

    private static String describe(JSONObject input) throws Exception {
        return input.getString("deviceId") + " " + input.getString("kind") + " " + input.getString("label");
    }

    /** An input as the audio service lists it: a source port with its id and product name. */
    private static AudioDeviceInfo input(int type, int id, String name) {
        // The builder sets only the type, so role, name and handle id are written into the
        // device's port fields by reflection.
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(port, "mRole", 1);
        ReflectionHelpers.setField(port, "mName", name);
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return device;
    }

    /**
     * Sample i is i times step times 97 minus 12000, cut to a short; with step 3, samples start at
     * -12000 and -11709, and larger values wrap around.
     */
    private static short[] voice(int count, int step) {
        short[] samples = new short[count];
        for (int index = 0; index < count; index++) samples[index] = (short) (index * step * 97 - 12000);
        return samples;
    }

    /**
     * Low byte first, as 16-bit little-endian PCM: -12000 is 0xD120 and gives 0x20 then 0xD1.
     */
    private static byte[] pcm(short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int index = 0; index < samples.length; index++) {
            bytes[index * 2] = (byte) samples[index];
            bytes[index * 2 + 1] = (byte) (samples[index] >> 8);
        }
        return bytes;
    }
}
