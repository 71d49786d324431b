/*
 * Holds the state of native microphone capture. A generation counter invalidates earlier work, a
 * single-thread executor runs queued jobs, and a main-thread handler delivers results.
 * stopRecording bumps the generation and stops the active record, so chunk senders, openRecord
 * attempts and start callbacks tied to an older generation give up. openRecord searches sample
 * rates and audio sources for a working AudioRecord and returns it as a RecordingHandle.
 * listInputDevices reports the input devices as JSON.
 */
package app.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.calrinor.suite.MainActivity;

import app.nativebridge.AudioBridge;
import app.nativebridge.DeferredAction;
import app.nativebridge.ForwardResultListener;
import app.nativebridge.MessageForwarder;
import app.links.AudioInputRouter;
import app.links.RecordCallback;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Recorder {

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final MainActivity activity;
    /**
     * LivePcmSender checks isReady on it before sending each chunk.
     */
    public final DeferredAction bridge;
    public final int permissionRequestCode;
    /**
     * Its activity is cast to AudioBridge to send live-pcm and live-ended events.
     */
    public final MessageForwarder host;

    /**
     * stopRecording stops this record but leaves it in place and does not release it.
     */
    public volatile AudioRecord activeRecord;
    /**
     * Once set, stopRecording answers done callbacks directly, and openRecord, PcmChunker and
     * LivePcmSender abandon their work.
     */
    public volatile boolean stopped;

    public boolean recording;
    public boolean finishing;
    public boolean busy;
    /**
     * Incremented by every stopRecording. Captured copies in chunkers, senders and openRecord are
     * compared with it, and volatile makes the increment visible to reads on other threads.
     */
    public volatile long generation;
    public ForwardResultListener startCallback;
    public String sessionToken = "";
    public String deviceId = "";

    public Recorder(MainActivity activity, DeferredAction bridge, MessageForwarder host) {
        this.activity = activity;
        this.bridge = bridge;
        permissionRequestCode = 47;
        this.host = host;
    }

    public void stopRecording(RecordCallback done) {
        // The generation is bumped first, so in-flight work is already invalid when the start
        // callback below runs.
        generation++;
        recording = false;
        finishing = false;
        busy = false;
        ForwardResultListener pendingCallback = startCallback;
        startCallback = null;
        // A waiting start callback is cleared and then failed with recording_interrupted.
        if (pendingCallback != null) pendingCallback.onResult("recording_interrupted", null);
        AudioRecord current = activeRecord;
        if (current != null) {
            try {
                // Failures from stop, for example on a record that never started, are ignored so
                // the reset still completes.
                current.stop();
            } catch (Exception ignored) {
            }
        }
        if (done == null) {
            return;
        }
        // Once stopped, done fails with recording_interrupted right away instead of going through
        // the executor.
        if (stopped) {
            done.onResult("recording_interrupted", null);
        } else {
            // Going through the single-thread executor lets jobs already queued there run first.
            // UiTask action 1 then posts a CallbackTask to the main thread.
            executor.execute(new UiTask(this, done, 1));
        }
    }

    /**
     * Stops without a done callback and, only if a recording was live, tells the page through a
     * live-ended event carrying recording_interrupted.
     */
    public void abortRecording() {
        // This must be read before stopRecording, which clears recording.
        boolean wasRecording = recording;
        stopRecording(null);
        if (wasRecording) {
            AudioBridge.sendEvent((AudioBridge) host.activity, "live-ended", sessionToken, null, "recording_interrupted");
        }
    }

    public JSONArray listInputDevices() {
        JSONArray inputs = new JSONArray();
        try {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                // Each input source becomes {deviceId: "native:<id>", kind: audioinput, label:
                // product name}. Any exception ends the scan and returns the devices collected so
                // far, possibly none.
                if (device.isSource()) {
                    inputs.put(new JSONObject()
                            .put("deviceId", "native:" + device.getId())
                            .put("kind", "audioinput")
                            .put("label", device.getProductName().toString()));
                }
            }
        } catch (Exception ignored) {
        }
        return inputs;
    }

    // Tries each sample rate and audio source until one records; a SecurityException is rethrown
    @SuppressLint("MissingPermission")
    public RecordingHandle openRecord(long expectedGeneration, AudioInputRouter router) throws IOException {
        // Tries 16 kHz with voice communication, voice recognition and then plain mic, then the
        // same three sources at 44.1 kHz and 48 kHz: up to nine attempts in that order.
        for (int sampleRate : new int[]{16_000, 44_100, 48_000}) {
            int minimumBuffer = AudioRecord.getMinBufferSize(
                    sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // A non-positive minimum means AudioRecord rejects this rate for mono 16-bit capture,
            // so the whole rate is skipped.
            if (minimumBuffer <= 0) continue;
            for (int source : new int[]{MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    MediaRecorder.AudioSource.MIC}) {
                AudioRecord created = null;
                boolean handedOff = false;
                // Checked before each attempt, so a stop during the search ends it with
                // recording_interrupted.
                if (expectedGeneration != generation || stopped) {
                    throw new IOException("recording_interrupted");
                }
                try {
                    created = new AudioRecord(
                            source, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, Math.max(8_192, minimumBuffer));
                    // continue still runs the finally block, which stops and releases this failed
                    // record before the next source is tried.
                    if (created.getState() != AudioRecord.STATE_INITIALIZED) continue;
                    router.attachRecord(created);
                    created.startRecording();
                    if (created.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) continue;
                    // A stop that arrived while the record was starting makes the search discard
                    // the record that just started.
                    if (expectedGeneration != generation || stopped) {
                        throw new IOException("recording_interrupted");
                    }
                    // Marking the handoff keeps the finally block from releasing the record that
                    // the caller now owns.
                    handedOff = true;
                    return new RecordingHandle(created, sampleRate);
                } catch (SecurityException e) {
                    // A permission denial is rethrown instead of moving on to the next source;
                    // argument and state errors only move to the next attempt.
                    throw e;
                } catch (IllegalArgumentException | IllegalStateException ignored) {
                } finally {
                    if (created != null && !handedOff) {
                        try {
                            created.stop();
                        } catch (Exception ignored) {
                        }
                        created.release();
                    }
                }
            }
        }
        // Reached only when every rate and source combination failed.
        throw new IOException("native_capture_unavailable");
    }
}
